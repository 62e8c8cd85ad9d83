/*
 * Each start command builds its own billing client and connects it. Once setup answers OK, it asks
 * for the details of the in-app product named by QUERY_ID and hands the answer to
 * ProductQueryListener along with this service. A failed setup or a disconnect ends the request
 * with no report from this class.
 */
package com.velmerex.softstarsdk;

import app.floating.ProductQueryListener;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;

/**
 * Looks up a one-time product in Google Play; ProductQueryListener reports its currency.
 */
public class PaymentCurrency extends Service {
    public static final String purchaseResultAction = softstarCoreKit.sdkPaymentCurrencyAction;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Each start keeps its own client, so a query still under way keeps its connection. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Product id of a one-time product; it becomes the only entry of the query.
        String queryId = intent.getStringExtra("QUERY_ID");
        BillingClient billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener((result, purchases) -> {}).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any response code other than OK skips the query entirely.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
                            QueryProductDetailsParams.Product.newBuilder().setProductId(queryId).setProductType(BillingClient.ProductType.INAPP).build())).build();
                    billingClient.queryProductDetailsAsync(params, new ProductQueryListener(PaymentCurrency.this));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Not recreated after being killed, so a lost query is not retried.
        return START_NOT_STICKY;
    }
}
