package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

public class AnalyticsShareTest extends SdkTestBase {
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** J26: the events reach Facebook's and AppsFlyer's loggers with their parameters. */
    @Test
    public void eventsAreLoggedThroughFacebookAndAppsFlyer() {
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        AppsFlyerLib.getInstance().setDebugLog(true);
        kit.setFBEvent("tutorial", "done");
        kit.trackFBLevel("7");
        kit.setAFevent(unity, "af_level", "7");
        waitUntil("the AppsFlyer event", () -> logged("AppsFlyer_6.13.0", "sendTrackingWithEvent: af_level"));
        assertTrue(logged("FacebookSDK.AppEvents", "\"_eventName\":\"tutorial\""));
        assertTrue(logged("FacebookSDK.AppEvents", "\"tutorial_params\":\"done\""));
        assertTrue(logged("FacebookSDK.AppEvents", "\"_eventName\":\"fb_mobile_level_achieved\""));
        assertTrue(logged("FacebookSDK.AppEvents", "\"fb_level\":\"7\""));
    }

    private Intent facebookStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** J27: sharing a link or a picture opens Facebook's share dialog. */
    @Test
    public void sharesOpenFacebookDialog() throws Exception {
        kit.shareLinktoFB("https://fans.tst-game.example/");
        assertTrue(facebookStarted().getExtras().toString().contains("link=https://fans.tst-game.example/"));

        File shot = new File(app.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        kit.shareImagetoFB(shot.getPath());
        facebookStarted();
    }
}
