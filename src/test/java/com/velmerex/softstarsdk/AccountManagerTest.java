/*
 * Drives the account screen under Robolectric after a guest login: logging out through its
 * confirmation dialog, binding a phone number through the phone screen with a texted code, and
 * deleting the account through a screen whose button unlocks after a delay. Each test finds views
 * by resource name and reads the most recent dialog. It checks results in three places: the
 * server's accounts and sms lists, the SDK_LOGIN flag in the Preference store, and the last
 * message sent to Unity. Network results arrive asynchronously, so each network step is followed
 * by waitUntil on its visible outcome.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velmerex.softstarsdk.server.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class AccountManagerTest extends SdkTestBase {
    private GameServer.Account account;
    private AccountManager manager;

    /**
     * Every test starts from a fresh guest account with the account screen open. The account field
     * holds the server's own record, so later assertions see changes the server makes to it, such
     * as the bound phone.
     */
    @Before
    public void openAccountManager() {
        account = guestLogin();
        kit.sdk_account();
        manager = open(AccountManager.class);
    }

    /**
     * Mode 0 is the private mode; this is the store whose SDK_LOGIN flag and Token_0 value the
     * tests read and change.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("Preference", 0);
    }

    private static String dialogText(String id) {
        return text(ShadowDialog.getLatestDialog(), id);
    }

    /**
     * Clicks a view of the latest dialog by resource name. performClick returns false when no
     * click listener ran, and the assertion then fails the test.
     */
    private static void clickDialog(String id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(dialog.getContext().getResources()
                .getIdentifier(id, "id", dialog.getContext().getPackageName())).performClick());
    }

    /** The account screen shows the Uid; cancel only closes the dialog, log out tells Unity and closes. */
    @Test
    public void logoutThroughDialog() {
        assertEquals(account.uid, ((TextView) view(manager, "accUid")).getText().toString());
        click(manager, "accLogout");
        // Cancel comes first: the dialog closes, but the activity stays and the login flag is
        // still true.
        clickDialog("negativecancel");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(manager.isFinishing());
        assertTrue(prefs().getBoolean("SDK_LOGIN", false));

        // A second logout click builds a new dialog, so getLatestDialog now refers to that one.
        click(manager, "accLogout");
        assertEquals("確定要登出目前的帳號嗎？", dialogText("textmessage"));
        clickDialog("negativeok");
        // The Unity message marks the end of logout; the flag and finishing checks only hold after
        // it.
        waitUntil("the logout message", () -> received("LogoutEventResult"));
        assertEquals("VelmerexSDK/SDKMessage/LogoutEventResult/Success", lastMessage());
        assertFalse(prefs().getBoolean("SDK_LOGIN", true));
        assertTrue(manager.isFinishing());
    }

    /** Bind mode sends an AccBind code; a wrong code shows the refusal, the right one binds; back returns. */
    @Test
    public void bindPhone() {
        click(manager, "accBindPhone");
        // The account screen starts PhoneLogin in bind mode for the current game.
        PhoneLogin phone = open(PhoneLogin.class);
        assertEquals("TST", phone.getIntent().getStringExtra("GameID"));
        assertTrue(phone.getIntent().getBooleanExtra("Bind", false));
        ((EditText) view(phone, "phonefield")).setText("912345678");
        click(phone, "verify");
        // Both conditions are needed: the server has recorded the SMS and a dialog has appeared.
        // Dismissing that dialog lets the next wait, which tests isShowing, see only later
        // dialogs.
        waitUntil("the code", () -> !server.sms.isEmpty() && ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().dismiss();
        GameServer.Sms sms = server.sms.get(0);
        assertEquals("AccBind", sms.type);
        // The national number 912345678 is stored with the 886 prefix and a dash.
        assertEquals("886-912345678", sms.phone);

        ((EditText) view(phone, "typeverification")).setText(sms.code.equals("111111") ? "222222" : "111111");
        click(phone, "phonelogin");
        waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("驗證碼錯誤或已失效", dialogText("textmessage"));
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) view(phone, "typeverification")).setText(sms.code);
        click(phone, "phonelogin");
        // account.phone is set on the same server record the test took in setup.
        waitUntil("the binding", () -> account.phone != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("886-912345678", account.phone);
        assertEquals("手機門號綁定成功", dialogText("textmessage"));
        clickDialog("negativeok");
        assertTrue(phone.isFinishing());

        // Back from the finished phone screen must land on the account screen again, which open
        // then finds.
        phone.onBackPressed();
        open(AccountManager.class);
    }

    /** The delete button waits 10 s; the account goes from the server and confirming tells Unity. */
    @Test
    public void deleteAccount() {
        click(manager, "accDelete");
        DeleteAccount delete = open(DeleteAccount.class);
        // The button starts disabled. It is still off at 9 s of main-looper time and on by 11 s,
        // which brackets the 10 s delay.
        assertFalse(view(delete, "delete_ok").isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(view(delete, "delete_ok").isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(view(delete, "delete_ok").isEnabled());

        click(delete, "delete_ok");
        waitUntil("the done panel", () -> view(delete, "conslayout_delete_ok").getVisibility() == View.VISIBLE);
        assertFalse(server.accounts.containsKey(account.uid));
        // The done panel replaces the confirmation panel once the server has removed the account.
        assertEquals(View.GONE, view(delete, "conslayout_delete").getVisibility());
        // Only this second OK logs out: it sends the Unity message, clears the flag and finishes
        // the screen.
        click(delete, "delete_ok_2");
        waitUntil("the logout message", () -> received("LogoutEventResult"));
        assertEquals("VelmerexSDK/SDKMessage/LogoutEventResult/Success", lastMessage());
        assertFalse(prefs().getBoolean("SDK_LOGIN", true));
        assertTrue(delete.isFinishing());
    }

    /** A refusal, or a request lost on the network, is shown, and its OK sends the deletion again. */
    @Test
    public void deleteRefusedThenRetried() {
        // Saves the real Token_0 value and swaps in a bad one, so the server refuses the first
        // deletion and the account stays.
        String token = prefs().getString("Token_0", "");
        prefs().edit().putString("Token_0", "stale").apply();
        click(manager, "accDelete");
        DeleteAccount delete = open(DeleteAccount.class);
        click(delete, "delete_ok");
        waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("刪除帳號", dialogText("texttitle"));
        // Only checks that some refusal text is shown, not its wording.
        assertTrue(dialogText("textmessage").length() > 0);
        assertTrue(server.accounts.containsKey(account.uid));

        // With the token restored before the retry, only the network stands in the way.
        prefs().edit().putString("Token_0", token).apply();
        offline();
        // OK on the refusal dialog sends the deletion again; offline, it fails and the connection
        // message appears.
        clickDialog("negativeok");
        waitUntil("the failure", () -> dialogText("textmessage").equals("連線失敗，請確認您的網路狀態再重新嘗試"));
        assertTrue(server.accounts.containsKey(account.uid));
        // Back online, OK on the failure dialog retries, and this time the server removes the
        // account.
        online();
        clickDialog("negativeok");
        waitUntil("the done panel", () -> view(delete, "conslayout_delete_ok").getVisibility() == View.VISIBLE);
        assertFalse(server.accounts.containsKey(account.uid));
    }
}
