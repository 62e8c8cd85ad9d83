/*
 * Tests login through the real screens against a simulated game server and Facebook Graph server.
 * It covers the terms screen, guest, recovery, Facebook and Google sign-in, a refused saved token,
 * and the fields each auth_game request carries. Each test asks the kit for sdk_login and then
 * opens the activity the kit started. The helpers chain these steps: loginScreen agrees to the
 * terms, and guest creates and confirms a new guest. The tests read the saved Preference file, the
 * Unity message list and server.logins. assertLogin checks the newest request's login type,
 * account, URL-encoded password, email and MD5 sign.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.velmerex.softstarsdk.facebook.FacebookGraph;
import com.velmerex.softstarsdk.server.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;

import app.floating.FacebookLoginCallback;
import app.floating.PolicyDialog;

public class LoginTest extends SdkTestBase {
    /**
     * Every message the SDK sends to Unity starts with this prefix. count and the exact-message
     * checks rely on it.
     */
    static final String TO_UNITY = "VelmerexSDK/SDKMessage/";

    /** Both policies open; agreeing is refused until the box is ticked; agreeing reopens the login screen. */
    @Test
    public void termsScreenShowsPoliciesAndNeedsTheTick() {
        kit.sdk_login();
        sdk_login terms = open(sdk_login.class);
        click(terms, "button_user");
        // Each policy button opens a PolicyDialog, read here as the latest dialog shown.
        PolicyDialog contract = (PolicyDialog) ShadowDialog.getLatestDialog();
        assertTrue(contract.isShowing());
        assertEquals(terms.getString(id("contract1", "string")), text(contract, "text_message"));
        contract.okButton.performClick();
        assertFalse(contract.isShowing());
        click(terms, "button_privacy");
        PolicyDialog privacy = (PolicyDialog) ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        assertEquals(terms.getString(id("privacy", "string")), text(privacy, "text_message"));

        // Until the box is ticked, login only shows a toast. No activity starts, and firstRun
        // stays at its default of true.
        click(terms, "login");
        assertEquals("請同意以上條款後進行登入", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(prefs().getBoolean("firstRun", true));

        view(terms, "agree").performClick();   // ticks the box (a CheckBox has no click listener)
        click(terms, "login");
        // Agreeing clears firstRun and finishes the terms screen. It also starts a new sdk_login,
        // which now shows the login buttons.
        assertTrue(terms.isFinishing());
        assertFalse(prefs().getBoolean("firstRun", true));
        sdk_login login = open(sdk_login.class);
        assertTrue(view(login, "btnSDKLogin").isEnabled());
        assertEquals("TST", login.gameId);
    }

    /** A new guest (type 0) sees Uid and RecoveryID, confirms, Unity gets the login; the next start, and the button after a logout, sign in with the saved token (type 3). */
    @Test
    public void newGuestThenReturningGuest() {
        sdk_login login = loginScreen();
        click(login, "btnSDKLogin");
        // The button turns off while a login is running, so a second tap can't send another
        // request.
        assertFalse(view(login, "btnSDKLogin").isEnabled());
        InstantLogin shown = nextInstantLogin();
        GameServer.Account a = server.accounts.values().iterator().next();
        // A new guest sends type 0 with an empty account, password and email, and it is signed
        // with type 0 as well.
        assertLogin("0", 0, "", "", "");
        assertEquals(a.uid, text(shown, "instantUid"));
        assertEquals(a.recoveryId, text(shown, "instantRecovery"));
        // Unity hears nothing until the player confirms the InstantLogin screen.
        assertFalse(received("LoginEvent"));
        click(shown, "instantConfirm");
        waitUntil("the login to reach Unity", () -> received("LoginEventSuccess"));
        // The success message is the prefix, the event, the Guid and the token, separated by
        // slashes.
        assertEquals(TO_UNITY + "LoginEventSuccess/" + a.guid + "/" + a.token, lastMessage());

        // A second start with a saved guest signs in by itself as type 3. It sends the account's
        // accId and its token as the password, and no InstantLogin is shown.
        kit.sdk_login();
        open(sdk_login.class);
        waitUntil("the second login", () -> count("LoginEventSuccess") == 2);
        assertLogin("3", 3, a.accId, a.token, "");
        assertEquals(TO_UNITY + "LoginEventSuccess/" + a.guid + "/" + a.token, lastMessage());
        // loggedOutScreen sets SDK_LOGIN to false so nothing signs in by itself. The guest button
        // then still uses the saved keys.
        click(loggedOutScreen(), "btnSDKLogin");   // after a logout the button signs in with the saved keys too
        waitUntil("the login after a logout", () -> count("LoginEventSuccess") == 3);
        assertLogin("3", 3, a.accId, a.token, "");
    }

    /** Recovery login with account and password (type 6); a password not 6-16 long is refused on the spot. */
    @Test
    public void recoveryLoginOnAnotherDevice() {
        GameServer.Account a = guest();
        // Unregistering the old kit's receiver and clearing the preferences before building a new
        // kit makes this start look like a new device.
        kit.unregisterReceiver();   // another device: no saved preferences, a new start
        prefs().edit().clear().commit();
        kit = new softstarCoreKit(unity, "TST_G");
        // Drains the activities that the new kit started, so open() and nextInstantLogin see only
        // later starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        sdk_login login = loginScreen();
        click(login, "btnRecover");
        ((EditText) view(login, "typeAccount")).setText(a.uid);
        // Lengths 5 and 17 lie just outside 6 to 16. Each is refused by a toast without sending a
        // request.
        for (String tooShortOrLong : new String[]{"12345", "12345678901234567"}) {
            ((EditText) view(login, "typePwd")).setText(tooShortOrLong);
            click(login, "findaccountlogin");
            assertEquals("請確認密碼長度正確", ShadowToast.getTextOfLatestToast());
        }
        // settle lets pending work finish, so a login count of one, the guest's own, proves
        // neither refused password was sent.
        settle();
        assertEquals(1, server.logins.size());
        ((EditText) view(login, "typePwd")).setText(a.recoveryId);
        click(login, "findaccountlogin");
        waitUntil("the recovered login", () -> count("LoginEventSuccess") == 2);
        // Recovery sends the uid as the account and the recovery id as the password, with type 6
        // both sent and signed. The token is then saved under Token_0.
        assertLogin("6", 6, a.uid, a.recoveryId, "");
        assertEquals(TO_UNITY + "LoginEventSuccess/" + a.guid + "/" + a.token, lastMessage());
        assertEquals(6, prefs().getInt("LoginType", 0));
        assertEquals(a.token, prefs().getString("Token_0", null));
    }

    /** The button starts Facebook's login; its cancel and errors (Graph's too) turn the buttons back on; its success asks Graph for
     *  the profile and signs in as type 4 with keys of its own: InstantLogin the first time only, then reused as type 3. */
    @Test
    public void facebookLoginAnswers() throws Exception {
        GameServer.Account guest = guest();
        // The local Graph server answers a profile request only for a token put into profiles. The
        // fb-token profile supplies the id and email that are sent later.
        FacebookGraph graph = new FacebookGraph().start();
        graph.profiles.put("fb-token", new JSONObject().put("id", "fb-1").put("name", "Player").put("email", "p@fb.example"));
        try {
            sdk_login login = loggedOutScreen();
            ShadowActivity.IntentForResult fb = facebookLogin(login);
            assertEquals(FacebookActivity.class.getName(), fb.intent.getComponent().getClassName());
            assertEquals(64206, fb.requestCode);
            // A cancelled Facebook result turns the login buttons back on without showing a
            // dialog.
            shadowOf(login).receiveResult(fb.intent, Activity.RESULT_CANCELED, null);
            assertTrue(view(login, "btnSDKLogin").isEnabled());

            fb = facebookLogin(login);
            LoginClient.Request request = fb.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
            shadowOf(login).receiveResult(fb.intent, Activity.RESULT_OK, new Intent().putExtra(LoginFragment.RESULT_KEY,
                    LoginClient.Result.createErrorResult(request, "OAuthException", "Invalid key hash. It does not match")));
            assertTrue(view(login, "btnFBLogin").isEnabled());
            assertEquals("錯誤: key hash 錯誤", text(ShadowDialog.getLatestDialog(), "textmessage"));
            ShadowDialog.getLatestDialog().dismiss();

            fb = facebookLogin(login);
            shadowOf(login).receiveResult(fb.intent, Activity.RESULT_OK, new Intent().putExtra(LoginFragment.RESULT_KEY,
                    LoginClient.Result.createErrorResult(request, "NetworkError", null)));
            assertTrue(view(login, "btnGoogleLogin").isEnabled());
            assertEquals("錯誤:NetworkError", text(ShadowDialog.getLatestDialog(), "textmessage"));
            ShadowDialog.getLatestDialog().dismiss();
            // Calling onError directly with an exception that has no message still shows the
            // dialog titled for Facebook login.
            new FacebookLoginCallback(login).onError(new FacebookException());
            assertEquals("Facebook登入", text(ShadowDialog.getLatestDialog(), "texttitle"));
            ShadowDialog.getLatestDialog().dismiss();

            // Graph refuses this token. The buttons come back with an error, and the login count
            // stays at one, so no auth_game request was sent.
            facebookSignIn(login, "unknown-token");   // Graph refuses the profile
            waitUntil("the Graph error", () -> view(login, "btnFBLogin").isEnabled());
            assertTrue(text(ShadowDialog.getLatestDialog(), "textmessage").startsWith("錯誤:"));
            assertEquals(1, server.logins.size());

            facebookSignIn(login, "fb-token");
            // After a Facebook success the buttons stay off while Graph and the game server
            // answer.
            assertFalse(view(login, "btnFBLogin").isEnabled());
            InstantLogin shown = nextInstantLogin();
            // Facebook login sends type 4 with the Graph id as the account, an empty password and
            // the Graph email.
            assertLogin("4", 4, "fb-1", "", "p@fb.example");
            // The account shown on InstantLogin is looked up by the Uid extra in its intent.
            GameServer.Account a = server.accounts.get(shown.getIntent().getStringExtra("Uid"));
            assertEquals("fb-1", a.fbId);
            click(shown, "instantConfirm");
            waitUntil("the Facebook login", () -> count("LoginEventSuccess") == 2);
            assertEquals(TO_UNITY + "LoginEventSuccess/" + a.guid + "/" + a.token, lastMessage());
            // The Facebook keys are saved under Token and AccID, while the guest's Token_0 is
            // kept. From here the kit reports the Facebook account's Guid and type 4.
            assertFalse(prefs().getBoolean("firstRunFB", true));
            assertEquals(a.token, prefs().getString("Token", null));
            assertEquals(a.accId, prefs().getString("AccID", null));
            assertEquals(guest.token, prefs().getString("Token_0", null));
            assertEquals(a.guid, kit.getGuid());
            assertEquals(4, kit.sdk_getLoginType());

            // The next start signs in by itself as type 3 with the saved Facebook keys.
            kit.sdk_login();
            open(sdk_login.class);
            waitUntil("the saved Facebook login", () -> count("LoginEventSuccess") == 3);
            assertLogin("3", 3, a.accId, a.token, "");

            // With firstRunFB already cleared, a later Facebook login reaches Unity without
            // starting InstantLogin again.
            facebookSignIn(loggedOutScreen(), "fb-token");
            waitUntil("a later Facebook login", () -> count("LoginEventSuccess") == 4);
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            // This runs in finally, so a failed assertion can't leave a token or a running Graph
            // server behind for later tests.
            LoginManager.getInstance().logOut();   // Facebook keeps its token in statics
            graph.stop();
        }
    }

    /** Google's sign-in result signs in as type 10 (InstantLogin on the first Google login); an error result is shown;
     *  a later start without Google's account leaves the buttons on. */
    @Test
    public void googleSignInResult() throws Exception {
        sdk_login login = loginScreen();
        click(login, "btnGoogleLogin");
        // The Google button starts sign-in for a result. resolveActivity checks that the merged
        // manifest declares an activity that takes the intent.
        ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(30678, google.requestCode);
        assertNotNull("no activity takes Google's sign-in intent", app.getPackageManager().resolveActivity(google.intent, 0));
        // A cancelled result carrying a status shows a dialog whose message starts with the status
        // code, and it turns the buttons back on.
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertTrue(view(login, "btnGoogleLogin").isEnabled());
        assertEquals("Google登入", text(ShadowDialog.getLatestDialog(), "texttitle"));
        assertTrue(text(ShadowDialog.getLatestDialog(), "textmessage").startsWith("登入錯誤12501"));
        ShadowDialog.getLatestDialog().dismiss();

        click(login, "btnGoogleLogin");
        google = shadowOf(login).getNextStartedActivityForResult();
        // Builds a signed-in account from JSON. Its id g-1 and its email become the account and
        // the email in the request.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"g-1\",\"tokenId\":\"t\",\"email\":\"p@mail.example\","
                + "\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"o\",\"grantedScopes\":[\"email\"]}");
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        InstantLogin shown = nextInstantLogin();
        // Google login sends and signs type 10 with the Google id as the account and an empty
        // password.
        assertLogin("10", 10, "g-1", "", "p@mail.example");
        GameServer.Account a = server.accounts.values().iterator().next();
        assertEquals("g-1", a.googleId);
        click(shown, "instantConfirm");
        waitUntil("the Google login", () -> received("LoginEventSuccess"));
        assertEquals(TO_UNITY + "LoginEventSuccess/" + a.guid + "/" + a.token, lastMessage());
        // The first Google login clears firstRunGoogle and saves the token under Token_10, the key
        // for type 10.
        assertFalse(prefs().getBoolean("firstRunGoogle", true));
        assertEquals(a.token, prefs().getString("Token_10", null));

        kit.sdk_login();
        sdk_login again = open(sdk_login.class);
        // With no last signed-in Google account, the new screen doesn't sign in by itself.
        assertNull(GoogleSignIn.getLastSignedInAccount(again));
        assertTrue(view(again, "btnGoogleLogin").isEnabled());
    }

    /** A returning guest whose saved token the server no longer takes: Unity gets the refusal, the dialog shows it, the buttons come back. */
    @Test
    public void refusedSavedTokenReachesUnityAndPlayer() {
        GameServer.Account a = guest();
        // Changing the server's token makes the saved one fail on the automatic type 3 login that
        // the next start sends.
        a.token = "revoked";
        kit.sdk_login();
        sdk_login login = open(sdk_login.class);
        waitUntil("the refusal", () -> received("LoginEventError"));
        // The error message is the prefix, LoginEventError, then the server's own message text.
        assertEquals(TO_UNITY + "LoginEventError/帳號或密碼錯誤", lastMessage());
        assertEquals("平台登入", text(ShadowDialog.getLatestDialog(), "texttitle"));
        assertEquals("帳號或密碼錯誤", text(ShadowDialog.getLatestDialog(), "textmessage"));
        assertTrue(view(login, "btnSDKLogin").isEnabled() && view(login, "btnPhoneLogin").isEnabled());
        // The refusal sets SDK_LOGIN to false, the same state loggedOutScreen sets, in which no
        // saved login is sent.
        assertFalse(prefs().getBoolean("SDK_LOGIN", true));
    }

    /** Guid gets "G." except for the listed games; requests carry SdkNo, ApkNo and AppsFlyer's conversion data. */
    @Test
    public void guidPrefixAndRequestFields() {
        ((AnalyticsApplication) app).conversionListener.onConversionDataSuccess(Map.of("media_source", "fb_ads", "campaign", "spring"));
        // The conversion data has already gone to the application's listener. The kit is rebuilt
        // with ABC_G, which sends GameID ABC, a game that gets the G. prefix.
        kit.unregisterReceiver();
        kit = new softstarCoreKit(unity, "ABC_G");
        GameServer.Account a = guest();
        // The prefix appears both in the message to Unity and in the saved Guid_0, but the
        // server's own guid has none.
        assertEquals(TO_UNITY + "LoginEventSuccess/G." + a.guid + "/" + a.token, lastMessage());
        assertEquals("G." + a.guid, prefs().getString("Guid_0", null));
        Map<String, String> p = assertLogin("0", 0, "", "", "");
        assertEquals("ABC", p.get("GameID"));
        // The SDK and APK numbers are sent with a G_ prefix, and Platform is sent as 1.
        assertEquals("G_4.0.13", p.get("SdkNo"));
        assertEquals("G_1", p.get("ApkNo"));
        assertEquals("1", p.get("Platform"));
        assertEquals("fb_ads", p.get("AppsflyerMediaSource"));
        assertEquals("spring", p.get("AppsflyerCampaign"));
    }

    // --- helpers ---

    SharedPreferences prefs() {
        // Opens the Preference file in private mode (0), where the SDK keeps its saved login keys
        // and flags.
        return app.getSharedPreferences("Preference", 0);
    }

    int id(String name, String type) {
        // Looks a resource up by name and type; the result is 0 when none matches.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    static long count(String prefix) {
        // Reads under the list's lock, as the other readers do, because messages can arrive while
        // waitUntil is polling.
        synchronized (com.unity3d.player.UnityPlayer.messages) {
            return com.unity3d.player.UnityPlayer.messages.stream().filter(m -> m.startsWith(TO_UNITY + prefix)).count();
        }
    }

    /** The first run of sdk_login: ticks the terms box, agrees, returns the login screen it reopens. */
    sdk_login loginScreen() {
        kit.sdk_login();
        sdk_login terms = open(sdk_login.class);
        // The CheckBox is ticked with performClick, because click is for views that have a
        // listener.
        view(terms, "agree").performClick();   // ticks the box (a CheckBox has no click listener)
        click(terms, "login");
        // Agreeing finishes the terms screen and starts a fresh sdk_login, which is the one
        // returned.
        return open(sdk_login.class);
    }

    /** The login screen after a logout (LogoutDialog leaves SDK_LOGIN false): no saved login is sent. */
    sdk_login loggedOutScreen() {
        // apply writes asynchronously, but the in-memory value is visible at once to the kit in
        // the same process.
        prefs().edit().putBoolean("SDK_LOGIN", false).apply();
        kit.sdk_login();
        sdk_login login = open(sdk_login.class);
        // settle followed by an enabled button proves that opening the screen sent no saved login.
        settle();
        assertTrue(view(login, "btnSDKLogin").isEnabled());
        return login;
    }

    InstantLogin nextInstantLogin() {
        // InstantLogin starts only after the server answers, so this waits for a queued start.
        // peek leaves it in the queue for open to take.
        waitUntil("InstantLogin", () -> shadowOf(app).peekNextStartedActivity() != null);
        return open(InstantLogin.class);
    }

    /** A new guest through the screens, confirmed and reported to Unity. */
    GameServer.Account guest() {
        // The confirmed guest is looked up by the uid shown on InstantLogin.
        click(loginScreen(), "btnSDKLogin");
        InstantLogin shown = nextInstantLogin();
        click(shown, "instantConfirm");
        waitUntil("the guest login", () -> received("LoginEventSuccess"));
        return server.accounts.get(text(shown, "instantUid"));
    }

    ShadowActivity.IntentForResult facebookLogin(sdk_login login) {
        click(login, "btnFBLogin");
        assertFalse(view(login, "btnSDKLogin").isEnabled());
        // One click records the start twice, once on the application and once on the activity for
        // its result. Taking the application's copy keeps later open calls from reading it.
        shadowOf(app).getNextStartedActivity();   // the same start, as the application saw it
        return shadowOf(login).getNextStartedActivityForResult();
    }

    /** Plays Facebook's screen: the login that the button started signs in with the token. */
    void facebookSignIn(sdk_login login, String token) {
        ShadowActivity.IntentForResult fb = facebookLogin(login);
        // The request is read back from the started intent, so the built result answers that exact
        // request.
        LoginClient.Request request = fb.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // A token for this app's id and user fb-1, carrying the permissions the button asked for.
        AccessToken t = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-1", request.getPermissions(),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        shadowOf(login).receiveResult(fb.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, t)));
        // Checks that the login result installed the token as Facebook's current token before the
        // SDK goes on to Graph.
        assertEquals(t, AccessToken.getCurrentAccessToken());
    }

    /** The newest auth_game request as the server got it, its sign checked (sign type may differ from the sent type). */
    Map<String, String> assertLogin(String sentType, int signedType, String accId, String pwd, String email) {
        return assertLogin(server, sentType, signedType, accId, pwd, email);
    }

    static Map<String, String> assertLogin(GameServer server, String sentType, int signedType, String accId, String pwd, String email) {
        // Reads the newest login, so each call checks only the request sent just before it.
        Map<String, String> p = server.logins.get(server.logins.size() - 1);
        assertEquals(sentType, p.get("LoginType"));
        assertEquals(accId, p.get("AccID"));
        // The server records the password URL-encoded. For example, an empty password stays empty,
        // while a token is compared in its encoded form.
        assertEquals(URLEncoder.encode(pwd), p.get("Pwd"));
        assertEquals(email, p.get("Email"));
        // The sign is MD5 over accId, the encoded Pwd, timecall, GameID, the constant and the
        // signed type. For a new guest that is empty, empty, the timecall, TST, the constant and
        // 0.
        assertEquals(md5(accId + p.get("Pwd") + p.get("timecall") + p.get("GameID") + "SIGN_SECRET_PLACEHOLDER" + signedType), p.get("sign"));
        return p;
    }

    static String md5(String s) {
        try {
            // %032x pads the hex to 32 characters when the digest has leading zero bytes. A signum
            // of 1 keeps the number positive. getBytes uses the platform charset.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
        } catch (Exception e) {
            // Any failure to hash becomes a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }
}
