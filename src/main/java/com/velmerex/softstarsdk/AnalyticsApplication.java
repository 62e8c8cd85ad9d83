package com.velmerex.softstarsdk;

import android.app.Application;
import android.content.SharedPreferences;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

/**
 * The host app's Application: holds the AppsFlyer key, the suffix of every broadcast action and
 * the server flag (true: test hosts, false: production hosts); starts AppsFlyer and keeps its
 * conversion data (media source, campaign) for the login requests.
 */
public class AnalyticsApplication extends Application {
    public static final String APP_KEY = "APPSFLYER_DEV_KEY_PLACEHOLDER";
    // Keeps the SDK's broadcast actions apart from those of another game on the same device.
    public static final String actionSuffix = "com.velmerex.softstarsdk";
    /**
     * Screens copy this flag into fields when they are created, so a change here affects only
     * screens created later.
     */
    public static boolean testMode = false;

    public static boolean isTestServer() { return testMode; }

    public final AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
        @Override
        public void onConversionDataSuccess(Map<String, Object> data) {
            SharedPreferences.Editor editor = getSharedPreferences("Preference", MODE_PRIVATE).edit();
            // Only keys that are present are written; a missing key leaves the earlier stored
            // value in place.
            if (data.get("media_source") != null) editor.putString("mediasource", String.valueOf(data.get("media_source")));
            if (data.get("campaign") != null) editor.putString("campaign", String.valueOf(data.get("campaign")));
            // apply() saves in the background; the login requests read the values from the same
            // preferences.
            editor.apply();
        }

        @Override
        public void onConversionDataFail(String error) {}

        @Override
        public void onAppOpenAttribution(Map<String, String> data) {}

        @Override
        public void onAttributionFailure(String error) {}
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // init must come before start so the conversion listener is registered.
        AppsFlyerLib.getInstance().init(APP_KEY, conversionListener, this);
        AppsFlyerLib.getInstance().start(this);
    }
}
