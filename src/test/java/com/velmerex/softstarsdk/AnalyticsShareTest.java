/*
 * Checks that the SDK's analytics and share calls reach the Facebook and AppsFlyer libraries. It
 * reads the libraries' own debug output from Robolectric's captured log and the activities started
 * on the application. The event test turns on the libraries' debug logging first, so their log
 * lines carry the event contents. The share test inspects the next started intent: a link goes to
 * FacebookActivity, and an image goes to the Facebook app, which facebookApp makes appear
 * installed through the shadow package manager and a registered content provider.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.NativeProtocol;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;

public class AnalyticsShareTest extends SdkTestBase {
    /**
     * True when any captured line under the tag contains the text. It is a plain substring test,
     * so fragments of the logged JSON can be matched directly.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /** The events reach Facebook's and AppsFlyer's loggers with their parameters. */
    @Test
    public void eventsAreLoggedThroughFacebookAndAppsFlyer() {
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        AppsFlyerLib.getInstance().setDebugLog(true);
        kit.setFBEvent("tutorial", "done");
        kit.trackFBLevel("7");
        kit.setAFevent(unity, "af_level", "7");
        // The AppsFlyer event is logged asynchronously, so the test waits for it, then checks the
        // Facebook lines directly.
        waitUntil("the AppsFlyer event", () -> logged("AppsFlyer_6.13.0", "sendTrackingWithEvent: af_level"));
        assertTrue(logged("FacebookSDK.AppEvents", "\"_eventName\":\"tutorial\""));
        assertTrue(logged("FacebookSDK.AppEvents", "\"tutorial_params\":\"done\""));
        // trackFBLevel logs the level-achieved event with the level passed as fb_level.
        assertTrue(logged("FacebookSDK.AppEvents", "\"_eventName\":\"fb_mobile_level_achieved\""));
        assertTrue(logged("FacebookSDK.AppEvents", "\"fb_level\":\"7\""));
    }

    /**
     * getNextStartedActivity consumes the intent it returns, so each call sees a later start; this
     * one must target Facebook's activity.
     */
    private Intent facebookStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Sharing a link opens Facebook's share screen; a picture goes to the Facebook app. */
    @Test
    public void sharesOpenFacebookDialog() throws Exception {
        kit.shareLinktoFB("https://fans.tst-game.example/");
        Intent link = facebookStarted();
        // The link travels inside the intent's extras, so a search of their printed form finds it.
        assertTrue(link.getExtras().toString().contains("link=https://fans.tst-game.example/"));
        // Setting up FacebookActivity with that intent must leave its share fragment resumed.
        assertTrue(Robolectric.buildActivity(FacebookActivity.class, link).setup().get().getCurrentFragment().isResumed());

        // The Facebook app is registered before the image share, which then targets its package.
        facebookApp();
        File shot = new File(app.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // A 4 by 4 bitmap saved as PNG gives the share a real image file.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        kit.shareImagetoFB(shot.getPath());
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(NativeProtocol.INTENT_ACTION_PLATFORM_ACTIVITY, share.getAction());
        assertEquals("com.facebook.katana", share.getPackage());
    }

    /** Facebook's app as the package manager shows it, with its share screen and the protocol versions it speaks; on an
     *  emulator (brand generic) with a debuggable app (the one Facebook's SDK keeps: the first test's) it takes it unsigned. */
    private void facebookApp() {
        ComponentName screen = new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyActivity");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(screen);
        // The activity answers Facebook's platform action in the default category, which lets an
        // implicit intent with that action resolve to it.
        IntentFilter f = new IntentFilter(NativeProtocol.INTENT_ACTION_PLATFORM_ACTIVITY);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(screen, f);
        // The provider reports the protocol versions the app speaks. Its query returns two rows, a
        // fixed protocol constant and the latest known version.
        ProviderInfo versions = pm.addProviderIfNotPresent(new ComponentName(screen.getPackageName(), "PlatformProvider"));
        versions.authority = "com.facebook.katana.provider.PlatformProvider";
        ShadowContentResolver.registerProviderInternal(versions.authority, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[]{"version"});
                c.addRow(new Object[]{NativeProtocol.PROTOCOL_VERSION_20140204});
                c.addRow(new Object[]{NativeProtocol.getLatestKnownVersion()});
                return c;
            }
            // Only query carries data here; the other methods return empty values.
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        ShadowBuild.setBrand("generic");
        FacebookSdk.getApplicationContext().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }
}
