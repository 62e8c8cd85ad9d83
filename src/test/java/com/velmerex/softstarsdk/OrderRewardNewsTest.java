/*
 * Tests the order records, reward center, news page and fan page screens, driven through
 * softstarCoreKit against the local GameServer, and checks both what the screens show and the form
 * fields the SDK posted. Before each test a middleware from CustomerServiceTest.record is put on
 * Ion's client; it stores each request's fields in sent by path, and it is removed after the test.
 * Most waits use waitFor, which moves the main looper's clock forward in 20 ms steps so that
 * delayed work also runs. pay and post make paid orders on the server directly with Ion, skipping
 * the screens, before the order list is opened.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.*;
import static com.velmerex.softstarsdk.CustomerServiceTest.messageShown;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import app.floating.MessageDialog;

import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.velmerex.softstarsdk.server.GameServer;

import org.json.JSONObject;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Order records, reward center, news and fan page, against the server stand-in. */
public class OrderRewardNewsTest extends SdkTestBase {
    /**
     * The desc the server sends when the request has no valid login. Tests that run before any
     * sign-in wait for a dialog with this text.
     */
    static final String EXPIRED = "登入資訊已失效，請重新登入";
    /**
     * Maps a request path to the form fields of that request, as filled by the recorder. It is
     * concurrent because the recorder can write from Ion's threads while the test thread reads.
     * orderRecordsRefusalAndEmptyList clears it so that a later wait sees only requests made after
     * sign-in.
     */
    final Map<String, Map<String, String>> sent = new ConcurrentHashMap<>();
    AsyncHttpClientMiddleware recorder;

    @Before
    public void recordRequests() {
        // The recorder is kept so removeRecorder can take exactly this middleware off the client
        // again.
        recorder = CustomerServiceTest.record(app, sent);
    }

    @After
    public void removeRecorder() {
        Ion.getDefault(app).getHttpClient().getMiddleware().remove(recorder);
    }

    /** The player's paid orders are listed, newest first, with amount and server name. */
    @Test
    public void orderRecordsListThePlayersOrders() throws Exception {
        // Two paid orders are made before the list opens: 60 on server 1 and then 300 on server 2.
        GameServer.Account player = signIn();
        pay(player, "TST_G60", "1");
        pay(player, "TST_G300", "2");
        kit.sdk_order();
        OrderRecords records = open(OrderRecords.class);
        ListView list = (ListView) view(records, "orderList");
        // Waits until both rows have been laid out, not only until the adapter holds data, because
        // row reads the child views.
        waitFor("the orders", () -> list.getChildCount() == 2);
        GameServer.Order first = server.orders.get(0), second = server.orders.get(1);
        // Newest first: server.orders.get(1), the 300 order on server 2, is child 0. A row reads
        // as orderId/date/amount/server name, for example "id2/date2/300/測試二服".
        assertEquals(second.orderId + "/" + second.date + "/300/測試二服", row(records, list.getChildAt(0)));
        assertEquals(first.orderId + "/" + first.date + "/60/測試一服", row(records, list.getChildAt(1)));
        assertEquals(View.GONE, view(records, "orderEmpty").getVisibility());
        Map<String, String> f = sent.get("/pay/order_list/");
        assertEquals(player.uid + "/" + player.token + "/TST", f.get("Uid") + "/" + f.get("Token") + "/" + f.get("GameID"));
        // The list request is signed as md5(Uid + key + GameID + timecall + Token), so the check
        // rebuilds it from the fields that were actually sent.
        assertEquals(IngamePayment.md5(f.get("Uid") + "SIGN_KEY_PLACEHOLDER" + f.get("GameID") + f.get("timecall") + f.get("Token")), f.get("sign"));
    }

    /** Signed out the server refuses and its desc is shown; a player without orders sees the empty note. */
    @Test
    public void orderRecordsRefusalAndEmptyList() {
        // No one is signed in yet, so the server answers the list request with the EXPIRED desc.
        kit.sdk_order();
        OrderRecords refused = open(OrderRecords.class);
        waitFor("the refusal", () -> messageShown(EXPIRED));
        okLatest();
        // Pressing OK on the refusal dialog leaves the activity open.
        assertTrue(!refused.isFinishing());

        signIn();
        sent.clear();
        kit.sdk_order();
        OrderRecords records = open(OrderRecords.class);
        // An empty list gives no change to wait on, so the test waits for the request and then
        // lets its answer settle before it checks the empty note.
        waitFor("the request", () -> sent.containsKey("/pay/order_list/"));
        settle();
        assertEquals(View.VISIBLE, view(records, "orderEmpty").getVisibility());
        assertEquals(0, ((ListView) view(records, "orderList")).getCount());
        assertTrue(!messageShown(EXPIRED));
    }

    /** Events are listed, choosing one shows its memo, get code shows the serial number, copy puts it on the clipboard. */
    @Test
    public void rewardCenterGivesAndCopiesSerialNumber() {
        GameServer.Account player = signIn();
        kit.setServerID("1");
        kit.sdk_reward();
        RewardPage reward = open(RewardPage.class);
        Spinner events = (Spinner) view(reward, "rewardspinner");
        // The events are ready once the adapter exists and Content shows the memo of event 0,
        // which is selected by default.
        waitFor("the events", () -> events.getAdapter() != null && text(reward, "Content").startsWith("新加入的玩家"));
        assertEquals("新手禮包", events.getAdapter().getItem(0));
        // Because the base class sets robolectric.useRealSpinnerSelection, this selection reaches
        // the listener only when the looper runs the layout. waitFor drives that layout.
        events.setSelection(1);
        waitFor("the memo", () -> text(reward, "Content").equals("感謝追蹤粉絲團：鑽石 50。"));

        click(reward, "btnGetcode");
        waitFor("the serial number", () -> messageShown("序號領取成功，請至遊戲內輸入序號"));
        String serial = text(reward, "serialNumber");
        // A serial is "FAN" followed by ten capital letters or digits. The message text passed to
        // assertTrue is the serial itself.
        assertTrue(serial, serial.matches("FAN[A-Z0-9]{10}"));
        okLatest();
        click(reward, "btnCopycode");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(serial, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Map<String, String> f = sent.get("/auth_sdk/GetSerNum/");
        assertEquals("102/1/" + player.uid + "/" + player.token + "/TST", f.get("SerID") + "/" + f.get("ServerID") + "/"
                + f.get("Uid") + "/" + f.get("Token") + "/" + f.get("GameID"));
        // Both reward endpoints use the same signature, md5(AccID + Uid + key + timecall + Token).
        // It differs from the order list's signature in both its fields and their order.
        for (String path : new String[]{"/auth_sdk/GetSerNum/", "/auth_sdk/SerEvent/"}) {
            Map<String, String> r = sent.get(path);
            assertEquals(RewardPage.md5(r.get("AccID") + r.get("Uid") + "SIGN_KEY_PLACEHOLDER" + r.get("timecall") + r.get("Token")), r.get("sign"));
        }
    }

    /** The server's refusals are shown as their desc (get code then has no event to ask for); a second get code shows the same number. */
    @Test
    public void rewardCenterShowsRefusals() {
        kit.sdk_reward();
        RewardPage refused = open(RewardPage.class);
        waitFor("the refusal", () -> messageShown(EXPIRED));
        // The events request was refused, so no event is loaded. The click still has to show a
        // MessageDialog.
        click(refused, "btnGetcode");
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);

        GameServer.Account player = signIn();
        kit.sdk_reward();
        RewardPage reward = open(RewardPage.class);
        waitFor("the events", () -> !text(reward, "Content").isEmpty());
        click(reward, "btnGetcode");
        waitFor("the serial number", () -> !text(reward, "serialNumber").isEmpty());
        okLatest();
        String serial = text(reward, "serialNumber");
        click(reward, "btnGetcode");
        // A second request for the same event gets the "already claimed" desc, and the serial
        // field keeps its earlier value.
        waitFor("the second answer", () -> messageShown("您已領取過此活動序號"));
        assertEquals(serial, text(reward, "serialNumber"));
        okLatest();
        // Deleting the account from the server invalidates the token the SDK holds, so the next
        // request is refused with EXPIRED and the shown serial stays as it was.
        server.accounts.remove(player.uid);
        click(reward, "btnGetcode");
        waitFor("the refusal", () -> messageShown(EXPIRED));
        assertEquals(serial, text(reward, "serialNumber"));
    }

    /** The news page shows the game's news; the fan page flag shows the URL the server names. */
    @Test
    public void newsPageShowsNewsOrFanPage() {
        kit.sdk_newspage();
        NewsPage news = open(NewsPage.class);
        // With no fansflag extra, the WebView loads the server's news path for the game ID TST.
        assertEquals("https://mmm.gameportal.example/auth_sdk/News/TST", shadowOf((WebView) view(news, "newsWebView")).getLastLoadedUrl());

        // The activity is started directly with GAME_ID and the fansflag extra. The fan page URL
        // comes from the server's answer, so the test waits for the load.
        Intent fans = new Intent(unity, NewsPage.class).putExtra("GAME_ID", "TST").putExtra("fansflag", "fansflag");
        WebView page = (WebView) view(Robolectric.buildActivity(NewsPage.class, fans).setup().get(), "newsWebView");
        waitFor("the fan page", () -> "https://fans.tst-game.example/".equals(shadowOf(page).getLastLoadedUrl()));
    }

    /** sdk_fanpage opens the fan page in the Facebook app when it is installed, else in the browser. */
    @Test
    public void fanPageOpensInFacebookAppOrBrowser() {
        kit.sdk_fanpage();
        // peek leaves the intent in the queue, and the get on the next line then takes it. This
        // way the Facebook check later in the test sees only its own intent.
        waitFor("the browser", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://fans.tst-game.example/", browser.getAction() + " " + browser.getDataString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        kit.sdk_fanpage();
        waitFor("the Facebook app", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("fb://facewebmodal/f?href=https://fans.tst-game.example/", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** For a game the server does not know, its desc is shown and nothing is opened. */
    @Test
    public void unknownGameShowsServerDesc() {
        // A kit for game ZZZ_G, which the server does not know. sdk_fanpage then shows the
        // server's desc as a toast.
        new softstarCoreKit(unity, "ZZZ_G").sdk_fanpage();
        waitFor("the toast", () -> "查無此遊戲".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing was started: no browser and no Facebook app.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        Intent fans = new Intent(unity, NewsPage.class).putExtra("GAME_ID", "ZZZ").putExtra("fansflag", "fansflag");
        NewsPage page = Robolectric.buildActivity(NewsPage.class, fans).setup().get();
        waitFor("the refusal", () -> messageShown("查無此遊戲"));
        okLatest();
        // For an unknown game, pressing OK on the refusal finishes NewsPage. After a refusal in
        // the order list, the activity stays open.
        assertTrue(page.isFinishing());
    }

    // --- helpers ---

    GameServer.Account signIn() {
        // The guest login from the base class; it returns the server's account for the new guest.
        return guestLogin();
    }

    /** A paid order made on the stand-in as the payment flow makes it: askpay, then the store's verify. */
    void pay(GameServer.Account player, String cardPayId, String serverId) throws Exception {
        // timecall is in whole seconds since the epoch. The same value is used in both requests
        // and their signatures.
        String time = String.valueOf(System.currentTimeMillis() / 1000L);
        // askpay is signed as md5(Uid + key + GameID + timecall + "1"). Its desc carries the
        // OrderID and FacPayID that verify needs.
        JSONObject order = new JSONObject(post("mobile_main/api_askpay/", "Uid", player.uid, "ChannelID", "1", "GameID", "TST",
                "ServerID", serverId, "chaname", "勇者", "CardPayID", cardPayId, "timecall", time,
                "sign", IngamePayment.md5(player.uid + "SIGN_KEY_PLACEHOLDER" + "TST" + time + "1"))).getJSONObject("desc");
        String id = order.getString("OrderID");
        // Desc is itself a JSON string. Its FacToken "token-" + OrderID gives each order its own
        // purchase token.
        String desc = new JSONObject().put("FacToken", "token-" + id).put("FacPayID", order.getString("FacPayID")).toString();
        // verify is signed with the OrderID where askpay had "1". auth "1" means the server
        // credited the order.
        assertEquals("1", new JSONObject(post("pay/google/verify/", "GameID", "TST", "Uid", player.uid, "OrderID", id, "Desc", desc,
                "timecall", time, "sign", IngamePayment.md5(player.uid + "SIGN_KEY_PLACEHOLDER" + "TST" + time + id))).getString("auth"));
    }

    /**
     * kv holds alternating names and values. At least one pair is needed, because kv[0] and kv[1]
     * are read unconditionally, and an odd count throws on the last kv[i + 1].
     */
    String post(String path, String... kv) {
        AtomicReference<String> answer = new AtomicReference<>();
        Builders.Any.U body = Ion.with(app).load("POST", "https://pay.example/" + path).setBodyParameter(kv[0], kv[1]);
        for (int i = 2; i < kv.length; i += 2) body = body.setBodyParameter(kv[i], kv[i + 1]);
        // If the request fails, the error's text is stored in place of a body. The wait still
        // ends, and the caller's JSON parsing then fails on that text.
        body.asString().setCallback((e, s) -> answer.set(s == null ? String.valueOf(e) : s));
        waitUntil(path, () -> answer.get() != null);
        return answer.get();
    }

    static String row(OrderRecords a, View row) {
        StringBuilder b = new StringBuilder();
        // Joins the four cells with "/"; the length check keeps a "/" from coming before the first
        // cell.
        for (String id : new String[]{"orderNumber", "orderDate", "orderAmount", "orderServername"})
            b.append(b.length() > 0 ? "/" : "").append(CustomerServiceTest.text(row, a, id));
        return b.toString();
    }


    static void okLatest() {
        // Presses OK on every MessageDialog still showing, not only the newest. This clears any
        // refusals that piled up.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof MessageDialog && d.isShowing()) ((MessageDialog) d).okButton.performClick();
    }

    void waitFor(String what, BooleanSupplier cond) {
        waitUntil(what, () -> {
            // idleFor advances the clock as well as running tasks, so delayed posts come due.
            // waitUntil's idle() alone would run only tasks already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); return cond.getAsBoolean();
        });
    }
}
