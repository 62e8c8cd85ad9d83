/*
 * Tests phone-number login by driving the real screens against GameServer, which keeps every SMS
 * code it sends in server.sms. phoneScreen goes through the terms and login screens to PhoneLogin
 * and types a number without the country code, and sendCode clicks verify and waits for the next
 * SMS and its dialog. The tests cover the 120-second resend countdown, which is driven by
 * advancing the main looper's clock, the login request and stored preferences for type 7, reuse of
 * the saved login as type 3, refusals, and the "G." Guid prefix for games outside PhoneLogin's
 * list.
 */
package com.velmerex.softstarsdk;

import static com.velmerex.softstarsdk.LoginTest.TO_UNITY;
import static com.velmerex.softstarsdk.LoginTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.velmerex.softstarsdk.server.GameServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

public class PhoneLoginTest extends SdkTestBase {
    /** Send a code, resending is refused for 120 s and works after; the code signs in (type 7); the next start reuses it (sent as type 3). */
    @Test
    public void phoneCodeCountdownLoginAndReuse() {
        PhoneLogin phone = phoneScreen();
        sendCode(phone, 1);
        // The server receives the number with country code 886 in front, joined by "-".
        assertEquals("886-912345678", server.sms.get(0).phone);
        assertEquals("驗證碼已發送至 912345678，請輸入簡訊中的驗證碼", text(ShadowDialog.getLatestDialog(), "textmessage"));
        ShadowDialog.getLatestDialog().dismiss();
        click(phone, "verify");
        // Right after a code is sent, a second tap is refused with a toast giving 119 seconds
        // left. After 118 more seconds of looper time it gives 1.
        assertEquals("請等待119秒後再獲取驗證碼", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(118));
        click(phone, "verify");
        assertEquals("請等待1秒後再獲取驗證碼", ShadowToast.getTextOfLatestToast());
        settle();
        // Only one SMS went out, so the taps that were refused sent no request.
        assertEquals(1, server.sms.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten more seconds bring the countdown to 0, after which verify sends a new code.
        assertEquals(0, phone.countdownSeconds);
        sendCode(phone, 2);

        ((EditText) view(phone, "typeverification")).setText(server.sms.get(1).code);
        click(phone, "phonelogin");
        waitUntil("the phone login", () -> received("LoginEventSuccess"));
        // The login request carried type "7", the number without country code, and the second
        // code. That code is the one still valid.
        Map<String, String> p = LoginTest.assertLogin(server, "7", 7, "912345678", server.sms.get(1).code, "");
        // The country code travels separately, as JSON in Desc.
        assertEquals("{\"Codes\":886}", p.get("Desc"));
        GameServer.Account a = server.accounts.values().iterator().next();
        assertEquals("886-912345678", a.phone);
        assertEquals(TO_UNITY + "LoginEventSuccess/" + a.guid + "/" + a.token, lastMessage());
        SharedPreferences prefs = app.getSharedPreferences("Preference", 0);
        assertEquals(7, prefs.getInt("LoginType", 0));
        // The saved keys end in the login type, 7.
        assertEquals(a.accId, prefs.getString("AccID_7", null));
        assertEquals(a.token, prefs.getString("Token_7", null));
        assertTrue(phone.isFinishing());

        kit.sdk_login();
        open(sdk_login.class);
        // The next sdk_login uses the saved AccID and Token without any screen, so the test waits
        // for a second success message.
        waitUntil("the saved phone login", () -> count("LoginEventSuccess") == 2);
        // This time the request carries type "3" with the saved AccID and token, while the stored
        // login type stays 7.
        LoginTest.assertLogin(server, "3", 7, a.accId, a.token, "");
        assertEquals(TO_UNITY + "LoginEventSuccess/" + a.guid + "/" + a.token, lastMessage());
        assertEquals(7, kit.sdk_getLoginType());
    }

    /** A code request lost on the network is shown; a wrong code: Unity gets the stand-in's refusal and the dialog shows it. */
    @Test
    public void wrongCodeIsRefusedAndShown() {
        PhoneLogin phone = phoneScreen();
        // Without the route, Ion cannot resolve the SDK's hosts, so the code request fails and
        // shows an error dialog.
        offline();
        click(phone, "verify");
        waitUntil("the failure", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("錯誤:驗證碼發送錯誤", text(ShadowDialog.getLatestDialog(), "textmessage"));
        ShadowDialog.getLatestDialog().dismiss();
        online();
        sendCode(phone, 1);
        String code = server.sms.get(0).code;
        ((EditText) view(phone, "typeverification")).setText(code.equals("000000") ? "000001" : "000000");
        click(phone, "phonelogin");
        waitUntil("the refusal", () -> received("LoginEventError"));
        assertEquals(TO_UNITY + "LoginEventError/驗證碼錯誤或已失效", lastMessage());
        assertEquals("驗證碼錯誤或已失效", text(ShadowDialog.getLatestDialog(), "textmessage"));
        // A refused code creates no account on the server.
        assertTrue(server.accounts.isEmpty());
    }

    /** PhoneLogin's own game list: a game not on it gets "G." before its Guid. */
    @Test
    public void unlistedGameGetsPrefixedGuid() {
        // The TST_G kit is unregistered before a kit for ABC_G takes its place.
        kit.unregisterReceiver();
        kit = new softstarCoreKit(unity, "ABC_G");
        PhoneLogin phone = phoneScreen();
        sendCode(phone, 1);
        ((EditText) view(phone, "typeverification")).setText(server.sms.get(0).code);
        click(phone, "phonelogin");
        waitUntil("the phone login", () -> received("LoginEventSuccess"));
        GameServer.Account a = server.accounts.values().iterator().next();
        assertEquals(TO_UNITY + "LoginEventSuccess/G." + a.guid + "/" + a.token, lastMessage());
        // The prefixed Guid is both sent to Unity and stored under Guid_7.
        assertEquals("G." + a.guid, app.getSharedPreferences("Preference", 0).getString("Guid_7", null));
    }

    PhoneLogin phoneScreen() {
        kit.sdk_login();
        sdk_login terms = open(sdk_login.class);
        // performClick toggles the agree box on; click then presses login.
        view(terms, "agree").performClick();
        click(terms, "login");
        sdk_login login = open(sdk_login.class);
        click(login, "btnPhoneLogin");
        PhoneLogin phone = open(PhoneLogin.class);
        ((EditText) view(phone, "phonefield")).setText("912345678");
        return phone;
    }

    void sendCode(PhoneLogin phone, int codes) {
        click(phone, "verify");
        // Waits until the server holds exactly codes SMS messages and a dialog is showing. A count
        // of codes - 1 means the request has not arrived yet.
        waitUntil("code " + codes, () -> server.sms.size() == codes && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
    }
}
