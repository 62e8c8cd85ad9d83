/*
 * Tests the reward web view screen. openHami starts it with a game id and a server id. One test
 * checks that the page URL is built from the signed-in guest's Guid, the server and the character
 * name, and that only the result page closes the screen. The other checks that cancel closes it
 * with RESULT_OK.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HamiWebviewTest extends SdkTestBase {
    private HamiWebview openHami() {
        Intent start = new Intent(unity, HamiWebview.class).putExtra("GAME_ID", "TST").putExtra("server_id", "2");
        // setup() takes the activity through its creation steps, so the web view has already
        // loaded its first URL when the test reads it.
        return Robolectric.buildActivity(HamiWebview.class, start).setup().get();
    }

    /** The reward page is loaded for the signed-in guest, server and character; the result page closes it. */
    @Test
    public void loadsRewardPageAndClosesOnResult() {
        guestLogin();
        kit.setChaname("Hero");

        HamiWebview hami = openHami();
        WebView page = (WebView) view(hami, "mWebview");
        // guestLogin makes exactly one account, so the first value in server.accounts is that
        // guest.
        String guid = server.accounts.values().iterator().next().guid;
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith(
                "/ExternalReward/Hami/index/TST?Guid=" + guid + "&ServerID=2&ChaID=Hero"));
        // A finished page at any other URL leaves the screen open. The next call, with a URL
        // ending in result.html, is what closes it.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://hami.example/reward/done");
        assertFalse(hami.isFinishing());
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://checkout.example/result.html");
        assertTrue(hami.isFinishing());
    }

    @Test
    public void cancelClosesWithOk() {
        HamiWebview hami = openHami();
        click(hami, "btnCancel");
        assertTrue(hami.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(hami).getResultCode());
    }
}
