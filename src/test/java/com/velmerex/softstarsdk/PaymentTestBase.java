package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

/** Payments need a signed-in player: a real guest login through the screens, then the game's server. */
public abstract class PaymentTestBase extends SdkTestBase {
    protected String uid;

    protected void signIn() {
        guestLogin();
        SharedPreferences prefs = app.getSharedPreferences("Preference", 0);
        // A guest login keeps its Uid and Token under the suffix _0.
        uid = prefs.getString("Uid_0", null);
        assertEquals(server.accounts.get(uid).token, prefs.getString("Token_0", null));
        // Payment requests send the server id and the character name set here.
        kit.setServerID("1");
        kit.setChaname("勇者");
    }

    /** "auth desc" of the last Unity message of this event, its JSON decoded. */
    protected static String result(String event) {
        String prefix = "VelmerexSDK/SDKMessage/" + event + "/";
        // Holds the list's lock while scanning, as messages may be appended during the read.
        synchronized (UnityPlayer.messages) {
            // Scans from the end so the latest message of the event wins. Returns null if there is
            // none.
            for (int i = UnityPlayer.messages.size() - 1; i >= 0; i--) {
                String m = UnityPlayer.messages.get(i);
                if (!m.startsWith(prefix)) continue;
                try {
                    JSONObject o = new JSONObject(m.substring(prefix.length()));
                    // E.g. {"auth":"1","desc":"TWD"} gives "1 TWD".
                    return o.getString("auth") + " " + o.get("desc");
                } catch (JSONException e) {
                    throw new AssertionError(m, e);
                }
            }
        }
        return null;
    }

    /** Title and message of the SDK's MessageDialog shown last. */
    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return text(d, "texttitle") + ": " + text(d, "textmessage");
    }
}
