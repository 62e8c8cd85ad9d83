package com.velmerex.softstarsdk;

import android.widget.CheckBox;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

/**
 * The start: plays Unity's part. The game opens the SDK's login screen, the player agrees to the
 * terms, signs in as a guest and confirms the new account; then every message Unity got is printed.
 */
public class GuestLoginExample extends SdkTestBase {
    @Test
    public void guestLogin() {
        kit.sdk_login();
        sdk_login terms = open(sdk_login.class);
        ((CheckBox) view(terms, "agree")).setChecked(true);
        click(terms, "login");
        sdk_login login = open(sdk_login.class);
        click(login, "btnSDKLogin");
        waitUntil("the new guest account", () -> shadowOf(app).peekNextStartedActivity() != null);
        InstantLogin account = open(InstantLogin.class);
        click(account, "instantConfirm");
        waitUntil("the login to reach Unity", () -> received("LoginEvent"));
        System.out.println("Messages Unity received:");
        synchronized (UnityPlayer.messages) { UnityPlayer.messages.forEach(m -> System.out.println("  " + m)); }
    }

    private static org.robolectric.shadows.ShadowApplication shadowOf(android.app.Application app) {
        return org.robolectric.Shadows.shadowOf(app);
    }
}
