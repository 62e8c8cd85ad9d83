package com.velmerex.softstarsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import app.floating.FeedbackFragment;
import app.floating.HistoryDetailFragment;
import app.floating.MessageDialog;

import com.koushikdutta.async.http.*;
import com.koushikdutta.async.http.body.*;
import com.koushikdutta.ion.Ion;
import com.velmerex.softstarsdk.server.GameServer;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** sdk_service's new question and history, against the server stand-in. */
public class CustomerServiceTest extends SdkTestBase {
    /**
     * These bytes are written into gallery files; an uploaded picture is later downloaded and
     * compared with them byte for byte.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * Filled from the HTTP client's request callbacks while the test thread reads it, hence a
     * concurrent map.
     */
    final Map<String, Map<String, String>> sent = new ConcurrentHashMap<>();
    AsyncHttpClientMiddleware recorder;

    /** The gallery: content://gallery/<name> answers the MediaStore DATA column of a file in the cache dir. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{new File(getContext().getCacheDir(), uri.getLastPathSegment()).getPath()});
            return c;
        }
        /**
         * Every URI claims image/png.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void removeRecorder() {
        if (recorder != null) Ion.getDefault(app).getHttpClient().getMiddleware().remove(recorder);
    }

    /** A question with its type, subject and two gallery pictures becomes a ticket carrying both. */
    @Test
    public void newQuestionIsPostedWithItsPictures() throws Exception {
        // signIn also registers the gallery and installs the recorder.
        GameServer.Account player = signIn();
        sdk_service service = openService();
        // With the media permission granted up front, the send goes through without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ((Spinner) view(service, "questionspinner")).setSelection(3);
        type(service, "edTitle", "無法登入");
        type(service, "edContent", "登入時畫面停住");
        click(service, "annex");
        pick(service, image("a.png", PNG), image("b.png", PNG));
        // The picked names are listed one per line, each followed by a newline.
        assertEquals("a.png\nb.png\n", text(service, "showFilename"));
        click(service, "sendQuestion");
        waitFor("the answer", () -> messageShown("問題已送出，客服人員將盡快回覆"));

        GameServer.Ticket t = server.tickets.get(0);
        // All four ticket fields are checked in one string so a failure shows them together;
        // serverId 1 comes from openService's setServerID.
        assertEquals("無法登入/帳號相關/1/" + player.uid, t.subject + "/" + t.sortName + "/" + t.serverId + "/" + t.uid);
        assertEquals(2, t.messages.get(0).images.size());
        // The second stored image URL is fetched; its bytes must equal PNG, which shows the upload
        // carried the file's content.
        try (InputStream in = new URL(t.messages.get(0).images.get(1)).openStream()) { assertArrayEquals(PNG, in.readAllBytes()); }
        // A successful send clears both fields and hides the file list.
        assertEquals("", text(service, "edTitle") + text(service, "edContent"));
        assertEquals(View.GONE, view(service, "showFilename").getVisibility());
        // A new question posts to service_new with -1 in the path; a reply to ticket 1 has 1 there
        // instead. UploadImg[] lists the file names in send order.
        Map<String, String> f = signed("/auth_sdk/service_new/-1/", "SIGN_KEY_PLACEHOLDER", player);
        assertEquals("3/登入時畫面停住/a.png,b.png", f.get("Sort") + "/" + f.get("Content") + "/" + f.get("UploadImg[]"));
        assertEquals("4.0.13", f.get("SdkNo"));

        // When offline, the send fails and the typed subject is not cleared.
        type(service, "edTitle", "斷線時的問題");
        offline();
        click(service, "sendQuestion");
        waitFor("the failure", () -> messageShown("錯誤:問題送出失敗"));
        assertEquals("斷線時的問題", text(service, "edTitle"));
    }

    /** New question rules: subject required, at most 4 pictures (a single pick counts one), at most 5 MB in bytes, 清除 resets them,
     *  the media permission asked first, and a denial the system gives without asking leads to the settings. */
    @Test
    public void questionRulesRefuseWithTheirMessages() throws Exception {
        signIn();
        sdk_service service = openService();
        // An empty subject is refused before any other check.
        click(service, "sendQuestion");
        assertEquals("主旨不得為空", ShadowToast.getTextOfLatestToast());

        type(service, "edTitle", "太多圖片");
        click(service, "annex");
        // Five picks exceed the limit of four. The toast shows, the list stays hidden, and sending
        // is refused with the same message until a new pick replaces them.
        String[] five = new String[5];
        for (int i = 0; i < 5; i++) five[i] = image(i + ".png", PNG);
        pick(service, five);
        assertEquals("選取檔案請勿超過4個", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(service, "showFilename").getVisibility());
        // reset forgets the latest toast, so the next assertion sees only new ones.
        ShadowToast.reset();
        click(service, "sendQuestion");
        assertEquals("選取檔案請勿超過4個", ShadowToast.getTextOfLatestToast());
        click(service, "annex");
        // A single pick comes back through getData rather than ClipData and still counts as one
        // file.
        pick(service, "0.png");
        assertEquals("0.png", text(service, "showFilename"));
        ShadowToast.reset();
        click(service, "sendQuestion");
        // No toast means the send got past the form checks.
        assertNull(ShadowToast.getTextOfLatestToast());
        // resolveFilePath returns null for an https URI.
        assertNull(FeedbackFragment.resolveFilePath(app, Uri.parse("https://gallery.example/0.png")));

        click(service, "annex");
        // Together the two files are 5800 KB, above the 5120 KB of 5 MB; counting whole megabytes
        // would give only 4.
        pick(service, sized("big1.png"), sized("big2.png"));
        assertEquals("選取檔案已超過5MB", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        click(service, "sendQuestion");
        assertEquals("選取檔案已超過5MB", ShadowToast.getTextOfLatestToast());

        // 清除 drops the picked files, so once a new subject is typed the size error no longer
        // applies.
        click(service, "clearContent");
        type(service, "edTitle", "清除後");
        ShadowToast.reset();
        click(service, "sendQuestion");
        assertNull(ShadowToast.getTextOfLatestToast());
        // Without the media permission, the send stops at an explanation dialog and no ticket is
        // created.
        assertTrue(messageShown("您必須同意此權限才能提交照片並向客服人員發送問題。"));
        settle();
        assertTrue(server.tickets.isEmpty());
        ((MessageDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(service).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, asked.requestedPermissions);
        // The denial is fed straight to the callback; the alert it leads to is read through its
        // shadow.
        service.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("您曾拒絕此權限申請，您需要在手機設置中手動啟用權限。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The history lists the tickets; a row opens its thread, and a reply with a picture reaches the ticket. */
    @Test
    public void historyOpensThreadAndReplyReachesTicket() throws Exception {
        GameServer.Account player = signIn();
        sdk_service service = openService();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // This creates three tickets, tickets.get(0) to get(2) in creation order, and only the
        // first has pictures.
        ask(service, "有圖的問題", image("x.png", PNG), image("y.png", PNG), image("z.png", PNG));
        ask(service, "已結案的問題");
        ask(service, "等待中的問題");
        assertTrue(server.tickets.get(1).messages.get(0).images.isEmpty());
        // staffReply numbers tickets from 1. Here 1 is the picture ticket, answered and left open,
        // and 2 is the second ticket, answered and closed.
        server.staffReply(1, "請重新安裝遊戲", false);
        server.staffReply(2, "問題已解決", true);

        click(service, "serviceTabHistory");
        RecyclerView list = (RecyclerView) view(service, "serviceList");
        waitFor("the ticket list", () -> list.getChildCount() == 3);
        // Rows are newest first, each showing subject then status: waiting, closed, replied.
        assertEquals("等待中的問題 待回覆|已結案的問題 已結案|有圖的問題 已回覆", rows(service, list));
        // Child 2 is the oldest ticket, the one with pictures.
        list.getChildAt(2).performClick();
        HistoryDetailFragment detail = detail(service);
        LinearLayout thread = detail.answerContainer;
        // The thread's views are addressed by numeric ids: 2 is the question text, 1006 the staff
        // answer, 101 to 105 the picture slots.
        waitFor("the thread", () -> thread.findViewById(1006) != null);
        assertEquals("有圖的問題", detail.subjectText.getText().toString());
        TextView asked = thread.findViewById(2), answer = thread.findViewById(1006);
        assertEquals("有圖的問題的內容", asked.getText().toString());
        // Player and staff text are told apart by colour.
        assertEquals(Color.BLACK, asked.getCurrentTextColor());
        assertEquals("請重新安裝遊戲", answer.getText().toString());
        assertEquals(Color.parseColor("#e05f0a"), answer.getCurrentTextColor());
        // Three pictures fill slots 101, 102 and 104 and slot 105 stays empty; Picasso delivers
        // the images through delayed results, hence waitFor.
        ImageView[] thumbs = {thread.findViewById(101), thread.findViewById(102), thread.findViewById(104), thread.findViewById(105)};
        waitFor("the thumbnails", () -> thumbs[0].getDrawable() != null && thumbs[1].getDrawable() != null && thumbs[2].getDrawable() != null);
        assertNull(thumbs[3].getDrawable());
        // Both the thread query and the list request must have been sent with a valid sign.
        signed("/auth_sdk/service_query/", "YOUR_SIGN_KEY", player);
        signed("/auth_sdk/service_list/", "YOUR_SIGN_KEY", player);

        // A reply with one picture becomes the ticket's third message (index 2), and afterwards
        // the ticket's status reads "0".
        reply(service, detail, "還是不行", image("r.png", PNG));
        waitFor("the reloaded thread", () -> thread.findViewById(10) != null);
        assertEquals("還是不行", ((TextView) thread.findViewById(10)).getText().toString());
        assertEquals(1, server.tickets.get(0).messages.get(2).images.size());
        assertEquals("0", server.tickets.get(0).status);
        // The reloaded thread holds 9 child views for its three messages and their pictures.
        assertEquals(9, thread.getChildCount());
        assertEquals("r.png", signed("/auth_sdk/service_new/1/", "YOUR_SIGN_KEY", player).get("UploadImg[]"));

        // showDetails is fed one message with Flag "0" and an empty ImgUrl; its text must still
        // land in view 2.
        detail.showDetails(Map.of(0, Map.of("Flag", "0", "Content", "沒有圖", "ImgUrl", "")));
        assertEquals("沒有圖", ((TextView) thread.findViewById(2)).getText().toString());
        // When offline, the reply fails and the typed text stays in the field.
        offline();
        detail.contentEdit.setText("斷線時的回覆");
        detail.againButton.performClick();
        waitFor("the failure", () -> messageShown("錯誤:回覆送出失敗"));
        assertEquals("斷線時的回覆", detail.contentEdit.getText().toString());
    }

    /** Reply rules: a closed ticket and one with three player messages take no more replies. */
    @Test
    public void replyFormHiddenWhenClosedOrAfterThreeQuestions() throws Exception {
        signIn();
        sdk_service service = openService();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ask(service, "問題一");
        ask(service, "問題二");
        // Ticket 1, the first one asked, is answered and closed.
        server.staffReply(1, "已處理", true);
        click(service, "serviceTabHistory");
        RecyclerView list = (RecyclerView) view(service, "serviceList");
        // Newest first, so child 1 is the closed ticket and child 0 the open one.
        waitFor("the ticket list", () -> list.getChildCount() == 2);
        list.getChildAt(1).performClick();
        HistoryDetailFragment closed = detail(service);
        waitFor("the closed thread", () -> closed.answerContainer.findViewById(1006) != null);
        // A closed thread hides the reply button.
        assertEquals(View.GONE, closed.editButton.getVisibility());

        click(service, "serviceTabHistory");
        // Going back to the history reloads the list, so the wait needs it visible with both rows
        // again.
        waitFor("the ticket list", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        HistoryDetailFragment open = detail(service);
        waitFor("the thread", () -> open.answerContainer.findViewById(2) != null);
        open.accessoryButton.performClick();
        // Two 2900 KB files are refused on the reply form too, before a valid reply goes through.
        pick(service, sized("big1.png"), sized("big2.png"));
        assertEquals("選取檔案已超過5MB", ShadowToast.getTextOfLatestToast());
        reply(service, open, "補充一", image("p.png", PNG));
        // After the second question, view 6 appears and the button is still offered; after the
        // third, at view 10, the button and the form are gone.
        waitFor("the second question", () -> open.answerContainer.findViewById(6) != null);
        assertEquals(View.VISIBLE, open.editButton.getVisibility());
        reply(service, open, "補充二");
        waitFor("the third question", () -> open.answerContainer.findViewById(10) != null);
        assertEquals(View.GONE, open.editButton.getVisibility());
        assertEquals(View.GONE, open.requestLayout.getVisibility());
        // The third message was sent without pictures and carries none, so the picture picked for
        // the second reply is not sent again.
        assertTrue(server.tickets.get(1).messages.get(2).images.isEmpty());
        assertNull(HistoryDetailFragment.getFilePathFromUri(app, Uri.parse("https://gallery.example/p.png")));
    }

    // --- helpers ---

    GameServer.Account signIn() {
        // The gallery is registered under authority gallery before anything picks from it, and the
        // recorder is installed before the login runs.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        recorder = record(app, sent);
        return guestLogin();
    }

    /** Records the fields of each request Ion sends, by path (the last one wins). */
    static AsyncHttpClientMiddleware record(android.app.Application app, Map<String, Map<String, String>> sent) {
        AsyncHttpClientMiddleware m = new SimpleMiddleware() {
            @Override public void onRequest(OnRequestData data) {
                Map<String, String> f = new HashMap<>();
                Object body = data.request.getBody();
                // Form-encoded bodies map each name straight to its value.
                if (body instanceof UrlEncodedFormBody) for (NameValuePair p : ((UrlEncodedFormBody) body).get()) f.put(p.getName(), p.getValue());
                // Text parts give their value and file parts their file name; merge joins repeated
                // names with commas, so two UploadImg[] parts become a.png,b.png.
                if (body instanceof MultipartFormDataBody) for (Part p : ((MultipartFormDataBody) body).getParts())
                    f.merge(p.getName(), p instanceof StringPart ? ((StringPart) p).getValue() : p.getFilename(), (x, y) -> x + "," + y);
                // Keyed by URI path only, so repeated posts to one path keep just the last.
                sent.put(data.request.getUri().getPath(), f);
            }
        };
        Ion.getDefault(app).getHttpClient().insertMiddleware(m);
        return m;
    }

    sdk_service openService() {
        // The server id is set before opening; it is sent with each new ticket.
        kit.setServerID("1");
        kit.sdk_service();
        sdk_service service = open(sdk_service.class);
        // The form is ready once the activity's container holds a FeedbackFragment.
        waitFor("the form", () -> service.getSupportFragmentManager().findFragmentById(service.containerId) instanceof FeedbackFragment);
        return service;
    }

    /** The request's fields as sent: Uid/Token of the player, GameID, and sign = md5(AccID + Uid + key + timecall + Token). */
    Map<String, String> signed(String path, String key, GameServer.Account player) {
        // Fails when nothing has been posted to the path yet.
        Map<String, String> f = sent.get(path);
        assertNotNull(path + " not sent", f);
        assertEquals(player.uid + "/" + player.token + "/TST/" + player.accId, f.get("Uid") + "/" + f.get("Token") + "/" + f.get("GameID") + "/" + f.get("AccID"));
        // The timestamp comes from the recorded request, so the check does not depend on when it
        // runs.
        assertEquals(PhoneLogin.md5(f.get("AccID") + f.get("Uid") + key + f.get("timecall") + f.get("Token")), f.get("sign"));
        return f;
    }

    void ask(sdk_service service, String subject, String... pictures) {
        click(service, "serviceTabNew");
        // Runs the tab's fragment transaction at once so the form's views exist before typing.
        service.getSupportFragmentManager().executePendingTransactions();
        type(service, "edTitle", subject);
        type(service, "edContent", subject + "的內容");
        if (pictures.length > 0) {
            click(service, "annex");
            pick(service, pictures);
        }
        // The wait needs exactly one new ticket and the success dialog; OK then closes that dialog
        // so later messageShown checks do not match it.
        int before = server.tickets.size();
        click(service, "sendQuestion");
        waitFor("the ticket", () -> server.tickets.size() == before + 1 && messageShown("問題已送出，客服人員將盡快回覆"));
        ((MessageDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
    }

    void reply(sdk_service service, HistoryDetailFragment detail, String content, String... pictures) {
        // The edit button must open the reply form before content can be typed.
        detail.editButton.performClick();
        assertEquals(View.VISIBLE, detail.requestLayout.getVisibility());
        detail.contentEdit.setText(content);
        if (pictures.length > 0) {
            detail.accessoryButton.performClick();
            pick(service, pictures);
        }
        detail.againButton.performClick();
        waitFor("the reply", () -> messageShown("回覆已送出"));
        ((MessageDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
    }

    HistoryDetailFragment detail(sdk_service service) {
        waitFor("the thread screen", () -> service.getSupportFragmentManager().findFragmentById(service.containerId) instanceof HistoryDetailFragment);
        return (HistoryDetailFragment) service.getSupportFragmentManager().findFragmentById(service.containerId);
    }

    /**
     * Joins each row's subject and status with a space, and rows with a bar.
     */
    String rows(Activity a, RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            b.append(i > 0 ? "|" : "").append(text(row, a, "serviceSubject")).append(' ').append(text(row, a, "serviceStatus"));
        }
        return b.toString();
    }

    /** Plays the gallery picker: answers the screen's pick request with content URIs of the named files (one in getData). */
    void pick(Activity a, String... names) {
        // The pick intent sits inside the started chooser's EXTRA_INTENT.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, ((Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // All names go into one ClipData. With a single name only its URI is set as data, the
        // other form a picker answers with.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://gallery/" + names[0]));
        for (int i = 1; i < names.length; i++) clip.addItem(new ClipData.Item(Uri.parse("content://gallery/" + names[i])));
        Intent result = new Intent();
        if (names.length == 1) result.setData(clip.getItemAt(0).getUri());
        else result.setClipData(clip);
        // receiveResult delivers the answer to the screen's result callback; settle then runs what
        // it posted.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, result);
        settle();
    }

    String image(String name, byte[] bytes) throws Exception {
        Files.write(new File(app.getCacheDir(), name).toPath(), bytes);
        return name;
    }

    /** A 2900 KB picture: whole megabytes count it as 2, two of them are over 5 MB. */
    String sized(String name) throws Exception {
        // setLength gives a 2,969,600-byte file without writing its content.
        try (RandomAccessFile r = new RandomAccessFile(new File(app.getCacheDir(), name), "rw")) { r.setLength(2900L * 1024); }
        return name;
    }

    void type(Activity a, String id, String value) {
        ((TextView) view(a, id)).setText(value);
    }

    /**
     * Looks up a view inside a list row by resource name, resolved through the activity's package.
     */
    static CharSequence text(View row, Activity a, String id) {
        return ((TextView) row.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()))).getText();
    }

    /**
     * Only a MessageDialog that is still showing and whose message equals the text counts;
     * dismissed ones are ignored.
     */
    static boolean messageShown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MessageDialog && d.isShowing() && message.equals(((MessageDialog) d).message)) return true;
        }
        return false;
    }

    /** Like waitUntil, but lets the main looper's clock run (layout passes, Picasso's delayed results). */
    void waitFor(String what, BooleanSupplier cond) {
        waitUntil(what, () -> {
            // Each poll advances the main looper's clock by 20 ms before testing, so delayed posts
            // come due while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); return cond.getAsBoolean();
        });
    }
}
