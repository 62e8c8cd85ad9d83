/*
 * Exercises the kit's core entry points on the instance the base class starts. The tests cover the
 * values it keeps in the "Preference" shared preferences, the relay of SDK broadcasts to Unity and
 * to host listeners, settings and queries, the game log sent to the test server, and the server
 * list. Results are read back through prefs(), UnityPlayer.messages or a list that listener
 * lambdas fill. The @After method clears every listener the tests set, so none carries over into
 * the next test.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;
import com.velmerex.softstarsdk.server.GameServer;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SoftstarCoreKitTest extends SdkTestBase {
    /**
     * Mode 0 is Context.MODE_PRIVATE. The name must match the file the kit writes, or every
     * getString below returns its null default.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("Preference", 0);
    }

    @After
    public void dropListeners() {
        // Listeners stay on kit between tests otherwise; this nulls all seven setters the class's
        // tests use.
        kit.setOnBuyEvent(null);
        kit.setOnLoginEvent(null);
        kit.setOnLogoutEvent(null);
        kit.setOnCheckPurchaseEvent(null);
        kit.setOnPaymentCurrencyEventEvent(null);
        kit.setOnGetServerListEvent(null);
        kit.setOnVersionEvent(null);
    }

    /** The start saves the game id, pay tag and version. */
    @Test
    public void startSavesGameIdPayTagAndVersion() {
        SharedPreferences prefs = prefs();
        assertEquals("TST", prefs.getString("GameID", null));
        assertEquals("G", prefs.getString("PayTag", null));
        // The Version key holds the same string sdk_version() returns in
        // settingsQueriesAndGameLog.
        assertEquals("Ver:4.0.13_2023/05/29", prefs.getString("Version", null));
    }

    /** A game id without a pay tag is kept whole. */
    @Test
    public void startWithoutPayTagKeepsWholeGameId() {
        kit.unregisterReceiver();
        kit = new softstarCoreKit(unity, "NBJ");
        assertEquals("NBJ", prefs().getString("GameID", null));
        // gameId is static, so it is read through the class and holds what the latest start set,
        // here the new "NBJ" kit's.
        assertEquals("NBJ", softstarCoreKit.gameId);
    }

    /** Each broadcast the SDK's screens and services send reaches Unity and the host's listener. */
    @Test
    public void everySdkBroadcastReachesUnityAndTheHostListener() {
        // Each listener appends a tagged line, so heard records both which listener fired and in
        // what order.
        List<String> heard = new ArrayList<>();
        kit.setOnLoginEvent(new softstarCoreKit.OnLoginEvent() {
            public void onSuccess(String guid, String token) { heard.add("login " + guid + " " + token); }
            public void onError(String error) { heard.add("login error " + error); }
        });
        kit.setOnBuyEvent(r -> heard.add("buy " + r));
        kit.setOnCheckPurchaseEvent(r -> heard.add("check " + r));
        kit.setOnLogoutEvent(r -> heard.add("logout " + r));
        kit.setOnVersionEvent(r -> heard.add("version " + r));
        kit.setOnPaymentCurrencyEventEvent(r -> heard.add("currency " + r));

        // Both assertions below compare ordered lists, so a broadcast handled out of order fails
        // just as a missing one does. A PhoneLogin error goes to the same OnLoginEvent as an
        // sdk_login success.
        send(sdk_login.ACTION_LOGIN_SUCCESS, "Guid", "g1", "Token", "t1");
        send(PhoneLogin.LOGIN_ERROR_ACTION, "desc", "bad");
        send(softstarPayment.resultAction, "RESULT", "paid");
        send(CheckPurchase.RESULT_ACTION, "RESULT", "credited");
        send(AccountManager.logoutAction, "LogOut", "Success");
        send(softstarCoreKit.sdkVersionCheckAction, "RESULT", "Version Check OK");
        send(PaymentCurrency.purchaseResultAction, "RESULT", "TWD");
        // Waits for at least seven messages; the exact list comparison below then also rejects an
        // eighth.
        waitUntil("seven messages", () -> UnityPlayer.messages.size() >= 7);
        settle();

        // Each Unity message is this prefix, the event name, then the values joined by "/". For
        // example, Guid g1 and Token t1 become LoginEventSuccess/g1/t1.
        String p = "VelmerexSDK/SDKMessage/";
        assertEquals(Arrays.asList(p + "LoginEventSuccess/g1/t1", p + "LoginEventError/bad", p + "PaymentEventResult/paid",
                p + "CheckpurchasedEventResult/credited", p + "LogoutEventResult/Success",
                p + "SDKVersionCheckEventResult/Version Check OK", p + "PaymentCurrencyEventError/TWD"), UnityPlayer.messages);
        assertEquals(Arrays.asList("login g1 t1", "login error bad", "buy paid", "check credited", "logout Success",
                "version Version Check OK", "currency TWD"), heard);
    }

    /**
     * Extras come as key, value pairs of Strings; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private void send(String action, String... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
    }

    /** Settings are saved, the login type and Guid are answered (-1 for a type it doesn't know) and the game log reaches the server. */
    @Test
    public void settingsQueriesAndGameLog() {
        kit.setServerID("2");
        kit.setChaname("勇者");
        assertEquals("2", prefs().getString("server_id", null));
        assertEquals("勇者", prefs().getString("chaname", null));
        assertEquals("Ver:4.0.13_2023/05/29", kit.sdk_version());

        GameServer.Account account = guestLogin();
        assertEquals(0, kit.sdk_getLoginType());
        assertEquals(account.guid, kit.getGuid());
        // The server logs uid/game/server id. The 2 is the server id set at the top, so
        // setServerID must run before doGameLog.
        kit.doGameLog();
        waitUntil("the login log", () -> !server.loginLog.isEmpty());
        assertEquals(account.uid + "/TST/2", server.loginLog.get(0));
        // apply() updates the in-memory preferences at once, so the next line already reads 5, a
        // type the kit doesn't know.
        prefs().edit().putInt("LoginType", 5).apply();
        assertEquals(-1, kit.sdk_getLoginType());
    }

    /** The server list the stand-in answers goes to Unity and to the host's listener. */
    @Test
    public void serverListReachesUnityAndListener() {
        guestLogin();
        List<String> heard = new ArrayList<>();
        kit.setOnGetServerListEvent(heard::add);
        kit.getServerList();
        waitUntil("the server list", () -> received("SDKServiceListEventResult"));
        // Strips the fixed prefix so list is just the payload, which must equal the single string
        // the listener got.
        String list = lastMessage().substring("VelmerexSDK/SDKMessage/SDKServiceListEventResult/".length());
        // Passing list as the message prints the whole payload when a check fails.
        assertTrue(list, list.contains("\"auth\":\"1\"") && list.contains("測試一服") && list.contains("測試二服"));
        assertEquals(Arrays.asList(list), heard);
    }
}
