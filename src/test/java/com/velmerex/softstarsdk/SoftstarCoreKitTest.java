package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;

public class SoftstarCoreKitTest extends SdkTestBase {
    /** J1: the start saves the game id and pay tag, and its receivers hand a login to Unity. */
    @Test
    public void startSavesGameAndForwardsLoginToUnity() {
        SharedPreferences prefs = app.getSharedPreferences("Preference", 0);
        assertEquals("TST", prefs.getString("GameID", null));
        assertEquals("G", prefs.getString("PayTag", null));
        assertEquals("Ver:4.0.13_2023/05/29", prefs.getString("Version", null));

        Intent login = new Intent(sdk_login.ACTION_LOGIN_SUCCESS).setPackage(app.getPackageName());
        login.putExtra("Guid", "G.guid-1").putExtra("Token", "tok-1");
        app.sendBroadcast(login);
        waitUntil("the login message", () -> received("LoginEventSuccess"));
        assertEquals("VelmerexSDK/SDKMessage/LoginEventSuccess/G.guid-1/tok-1", lastMessage());
    }
}
