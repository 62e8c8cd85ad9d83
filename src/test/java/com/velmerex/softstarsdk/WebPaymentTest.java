/*
 * Tests the web payment screen. A buy call opens softstarPayment, whose WebView URL must carry the
 * signed-in player's ids, token, channel, item and an MD5 sign. The page's answer is simulated by
 * calling the "objResult" bridge on its own thread, as a WebView calls JavaScript interfaces. The
 * decoded result goes to Unity and an AlertDialog. On a paid result, channel G keeps the page open
 * and reports nothing, while channels A and M report it. Cancel and a non-JSON answer both close
 * the page.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class WebPaymentTest extends PaymentTestBase {
    /** The payment page hands its result to the screen's JavaScript bridge "objResult", Base64-encoded, on WebView's own thread. */
    private static void pageReports(softstarPayment page, String json) {
        // The cast fails if the object registered under "objResult" is not a ResultBridge.
        softstarPayment.ResultBridge bridge = (softstarPayment.ResultBridge) shadowOf(page.webView).getJavascriptInterface("objResult");
        // The JSON is Base64-encoded from UTF-8 bytes, so the screen must decode it the same way
        // for the Chinese desc to come through intact.
        Thread javaBridge = new Thread(() -> bridge.showResult(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))));
        javaBridge.start();
        // join() makes showResult finish before the test goes on; an interrupt becomes a test
        // failure.
        try { javaBridge.join(); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    private void useChannel(String gameAndChannel) {
        kit.unregisterReceiver();
        kit = new softstarCoreKit(unity, gameAndChannel);
        // getNextStartedActivity removes what it returns; draining leaves no activity from the
        // restart queued.
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The page opens for the signed-in player; its result reaches Unity and the dialog, whose OK closes it. */
    @Test
    public void pageCarriesPlayerAndItsResultReachesUnity() throws Exception {
        signIn();
        kit.sdk_buy_m("TST_G60");
        softstarPayment page = open(softstarPayment.class);
        Uri url = Uri.parse(shadowOf(page.webView).getLastLoadedUrl());
        // Compares only scheme, host and path; the query is checked piece by piece below.
        assertEquals("https://mpay.gamepay.example/mobile_main", url.getScheme() + "://" + url.getHost() + url.getPath());
        // time is read back from the URL because the screen picks timecall itself, and the sign
        // check below needs that same value.
        String token = server.accounts.get(uid).token, time = url.getQueryParameter("timecall");
        // Joining the eight query parameters with "/" checks them in one assertion. Toek must hold
        // the server account's token and CardPayID the item given to sdk_buy_m.
        assertEquals(uid + "/TST/G/1/勇者/Mobile/" + token + "/TST_G60", url.getQueryParameter("Uid") + "/" + url.getQueryParameter("GameID")
                + "/" + url.getQueryParameter("ChannelID") + "/" + url.getQueryParameter("ServerID") + "/" + url.getQueryParameter("chaname")
                + "/" + url.getQueryParameter("PaySite") + "/" + url.getQueryParameter("Toek") + "/" + url.getQueryParameter("CardPayID"));
        // The sign is the MD5 of uid, the sign key, game id, timecall and pay tag, concatenated in
        // that order. %032x prints 32 lowercase hex digits and keeps the leading zeros BigInteger
        // drops.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((uid + "YOUR_PAYMENT_SIGN_KEY" + "TST" + time + "G").getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), url.getQueryParameter("sign"));

        pageReports(page, "{\"auth\":\"0\",\"desc\":\"信用卡授權失敗\"}");
        waitUntil("the payment result", () -> received("PaymentEventResult"));
        // auth 0: Unity hears "0" then the desc, while the dialog shows the desc alone.
        assertEquals("0 信用卡授權失敗", result("PaymentEventResult"));
        assertEquals("信用卡授權失敗", dialogMessage());
        // The negative button is the one that closes the page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(page.isFinishing());
    }

    /** auth 1: channel G keeps the page open and reports nothing; A and M report and show the result. */
    @Test
    public void paidResultByChannel() {
        signIn();
        kit.sdk_buy();
        softstarPayment page = open(softstarPayment.class);
        // sdk_buy() passes no item, so CardPayID arrives as the text "null".
        assertEquals("null", Uri.parse(shadowOf(page.webView).getLastLoadedUrl()).getQueryParameter("CardPayID"));
        // On channel G a paid result carries desc as an object; the screen keeps its FacPayID and
        // stays open without telling Unity.
        pageReports(page, "{\"auth\":\"1\",\"desc\":{\"FacPayID\":\"tst_gem_60\",\"OrderID\":\"TST1\",\"Uid\":\"" + uid + "\",\"GoogleKey\":\"k\"}}");
        settle();
        assertFalse(received("PaymentEventResult"));
        assertFalse(page.isFinishing());
        assertEquals("tst_gem_60", page.facPayId);

        for (String channel : new String[]{"A", "M"}) {
            // Restarts the kit on the channel, so the next buy's URL carries ChannelID A or M.
            useChannel("TST_" + channel);
            kit.sdk_buy_m("TST_G300");
            page = open(softstarPayment.class);
            assertEquals(channel, Uri.parse(shadowOf(page.webView).getLastLoadedUrl()).getQueryParameter("ChannelID"));
            pageReports(page, "{\"auth\":\"1\",\"desc\":\"儲值成功 " + channel + "\"}");
            // Here desc is a plain string; Unity gets it after "1 ", and the dialog gets it alone.
            waitUntil("the payment result", () -> ("1 儲值成功 " + channel).equals(result("PaymentEventResult")));
            assertEquals("儲值成功 " + channel, dialogMessage());
        }
    }

    /** The cancel button reports the cancel and closes; a result that is not JSON closes the page silently. */
    @Test
    public void cancelAndUnreadableResult() {
        signIn();
        kit.sdk_buy_m("TST_G60");
        softstarPayment page = open(softstarPayment.class);
        click(page, "btnCancel");
        waitUntil("the cancel", () -> received("PaymentEventResult"));
        // The cancel button needs no page result; Unity hears auth 0 with a fixed English text.
        assertEquals("0 Payment has been cancelled.", result("PaymentEventResult"));
        assertTrue(page.isFinishing());

        kit.sdk_buy_m("TST_G60");
        page = open(softstarPayment.class);
        pageReports(page, "<html>Service Unavailable</html>");
        settle();
        assertTrue(page.isFinishing());
        // A null latest alert dialog shows that no dialog appeared at any point in this test,
        // including after the cancel.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
