/*
 * Runs as a started service. onStartCommand stores the game, server and channel extras and the uid
 * of the current login type, then builds a billing client and connects it through BillingTask; the
 * setup listener later calls handlePurchase. handlePurchase signs a verify request, posts it,
 * broadcasts the raw answer and consumes the purchase only when auth is "1". The service stops on
 * either path, and onDestroy closes the client and clears the field that the consume step checks.
 */
package com.velmerex.softstarsdk;

import app.floating.BillingSetupListener;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restores an owned, unconsumed one-time purchase: asks the server to credit it, consumes it
 * once credited and reports the server's answer.
 */
public class CheckPurchase extends Service {
    public static final String RESULT_ACTION = softstarCoreKit.sdkCheckPurchasedAction;
    public final boolean useTestServer = AnalyticsApplication.isTestServer();
    /**
     * Shared by BillingTask, handlePurchase and onDestroy, and null after destruction.
     */
    public BillingClient billingClient;
    public String gameId, serverId, payTag, uid;

    /** Connects billing; BillingSetupListener then hands the first owned purchase to the owner. */
    public static class BillingTask implements Runnable {
        public final CheckPurchase owner;

        public BillingTask(CheckPurchase owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.billingClient.startConnection(new BillingSetupListener(this));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        gameId = extras.getString("GAME_ID");
        serverId = extras.getString("server_id");
        payTag = extras.getString("PayTag");
        SharedPreferences preferences = getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = preferences.getInt("LoginType", 0);
        uid = preferences.getString(loginType == 4 ? "Uid" : loginType == 7 ? "Uid_7" : loginType == 10 ? "Uid_10" : "Uid_0", "");
        // Purchases made meanwhile belong to the payment screens, not to this check.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener((result, purchases) -> {}).build();
        // run() is called directly, so the connection starts on the thread that delivered this
        // command.
        new BillingTask(this).run();
        // The system does not recreate this service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    public final void handlePurchase(Purchase purchase) {
        JSONObject desc = new JSONObject();
        try {
            desc.put("PackageName", purchase.getPackageName());
            desc.put("FacOid", purchase.getOrderId());
            desc.put("FacToken", purchase.getPurchaseToken());
            desc.put("FacPayID", purchase.getProducts().get(0));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        long timestamp = System.currentTimeMillis() / 1000L;
        // No order of ours stands behind a restored purchase: the channel takes the order's place.
        String sign = IngamePayment.md5(uid + "SIGN_KEY_PLACEHOLDER" + gameId + timestamp + payTag);
        String urlParams = "?Uid=" + uid + "&GameID=" + gameId + "&ChannelID=" + payTag + "&PaySite=Mobile&timecall=" + timestamp
                + "&ServerID=" + serverId + "&sign=" + sign + "&Desc=" + URLEncoder.encode(desc.toString());
        String url = useTestServer ? "https://mpay-ts.payments.example/pay/google/verify/" : "https://mpay.payments.example/pay/google/verify/";
        Ion.with(this).load("POST", url + urlParams).asString().setCallback((e, result) -> {
            Intent intent = new Intent(RESULT_ACTION);
            intent.putExtra("RESULT", result);
            intent.setPackage(getPackageName());
            // The answer is broadcast before the auth check, so listeners get failures too. On a
            // network error result is null, and so is the extra.
            sendBroadcast(intent);
            // billingClient is null once onDestroy has run, so a late answer skips consuming.
            if (result != null && "1".equals(authOf(result)) && billingClient != null) {
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // The service stops only after the consume answer arrives, whatever its outcome.
                billingClient.consumeAsync(params, (billingResult, token) -> stopSelf());
            } else {
                stopSelf();
            }
        });
    }

    /**
     * Returns the answer's auth field, or null when the text is not JSON or has no auth string.
     */
    private static String authOf(String result) {
        try {
            return new JSONObject(result).getString("auth");
        } catch (JSONException ex) {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null) billingClient.endConnection();
        billingClient = null;
    }
}
