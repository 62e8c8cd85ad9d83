/*
 * Checks sdk_versioncheck() against the GameNo the test server holds for the game. A passing app
 * reports "Version Check OK" to Unity with no dialog. An outdated app, an unreachable server and
 * an unknown game each show an AlertDialog instead, and nothing more happens until its OK is
 * pressed. After OK, an outdated app opens its Play Store page, through the market URI or, when
 * nothing can handle that, the web page. In each failing case the host activity finishes.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class VersionCheckTest extends SdkTestBase {
    private static final String STORE = "details?id=com.velmerex.softstarsdk";

    /** Waits for the version dialog, checks its text and presses its OK. */
    private void pressOk(String message) {
        waitUntil("the version dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // Checked while the dialog is still up, so a result sent to Unity on a failing path fails
        // here.
        assertFalse(received("SDKVersionCheckEventResult"));
        // OK is the dialog's neutral button.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
    }

    /** An app above the server's GameNo passes and Unity hears it. */
    @Test
    public void currentAppPasses() {
        kit.sdk_versioncheck();
        waitUntil("the version result", () -> received("SDKVersionCheckEventResult"));
        assertEquals("VelmerexSDK/SDKMessage/SDKVersionCheckEventResult/Version Check OK", lastMessage());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void outdatedAppOpensStoreAndCloses() throws Exception {
        // Sets the server's GameNo for TST so this app counts as outdated.
        server.setGameNo("TST", 1);
        kit.sdk_versioncheck();
        pressOk("目前版本需要更新，將至Google Play下載更新版");
        // With checkActivities off, the Robolectric default, the market intent is recorded even
        // though no app handles it.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://" + STORE, store.getDataString());
        assertTrue(unity.isFinishing());
    }

    @Test
    public void withoutStoreAppOpensWebStore() throws Exception {
        server.setGameNo("TST", 5);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/" + STORE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        kit.sdk_versioncheck();
        pressOk("目前版本需要更新，將至Google Play下載更新版");
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(unity.isFinishing());
    }

    @Test
    public void unreachableServerFailsTheCheckAndCloses() {
        offline();
        kit.sdk_versioncheck();
        pressOk("版本檢查失敗");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(unity.isFinishing());
    }

    @Test
    public void unknownGameShowsServerAnswerAndCloses() {
        // A second kit started on "XYZ_G", a game the server does not know, so the dialog shows
        // the server's own answer.
        softstarCoreKit other = new softstarCoreKit(unity, "XYZ_G");
        // getNextStartedActivity removes what it returns. This drains what the new kit's start
        // queued, so the assertNull below only sees what the check opens.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        other.sdk_versioncheck();
        pressOk("查無此遊戲，還請至粉絲團私訊中心進行諮詢，謝謝。");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(unity.isFinishing());
    }
}
