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
    public BillingClient billingClient;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String queryId = intent.getStringExtra("QUERY_ID");
        if (billingClient != null) billingClient.endConnection();
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener((result, purchases) -> {}).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
                            QueryProductDetailsParams.Product.newBuilder().setProductId(queryId).setProductType(BillingClient.ProductType.INAPP).build())).build();
                    billingClient.queryProductDetailsAsync(params, new ProductQueryListener(PaymentCurrency.this));
                } else {
                    Intent result = new Intent(purchaseResultAction);
                    result.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"無法連線Google Play：" + billingResult.getResponseCode() + "\"}");
                    result.setPackage(getPackageName());
                    sendBroadcast(result);
                    stopSelf();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                stopSelf();
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (billingClient != null) billingClient.endConnection();
        billingClient = null;
    }
}
