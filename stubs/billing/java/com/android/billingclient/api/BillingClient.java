// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient. The Play Store's
// billing service is not here: this client talks to the in-process PlayStore instead, which is
// unpaid unless a test has put products, owned purchases or a paying answer into it. As with the
// real client, every answer is posted to the main thread, and calls made while not connected
// answer SERVICE_DISCONNECTED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        Builder(Context context) { this.context = context; }

        public Builder enablePendingPurchases() { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(context.getPackageName(), listener);
        }
    }

    private static final BillingResult DISCONNECTED = new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String packageName;
    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready, ended;

    private BillingClient(String packageName, PurchasesUpdatedListener purchasesListener) {
        this.packageName = packageName;
        this.purchasesListener = purchasesListener;
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    /**
     * This stub never calls onBillingServiceDisconnected, unlike the real client, which calls it
     * when the connection to Google Play is lost.
     */
    public void startConnection(BillingClientStateListener listener) {
        int code = PlayStore.connectionCode;
        ended = false;
        main.post(() -> {
            // A connection ended before its setup finished is not made.
            int answer = ended ? BillingResponseCode.SERVICE_DISCONNECTED : code;
            ready = answer == BillingResponseCode.OK;
            listener.onBillingSetupFinished(new BillingResult(answer, ready ? "" : "Billing service setup failed."));
        });
    }

    public void endConnection() {
        ready = false;
        ended = true;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        boolean on = ready;
        List<Purchase> list = new ArrayList<>();
        if (on) {
            for (Purchase p : PlayStore.owned.values()) {
                if (p.type.equals(params.productType)) list.add(p.copy(packageName, p.acknowledged));
            }
        }
        main.post(() -> listener.onQueryPurchasesResponse(on ? PlayStore.ok() : DISCONNECTED, list));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        boolean on = ready;
        List<ProductDetails> list = new ArrayList<>();
        if (on) {
            for (QueryProductDetailsParams.Product asked : params.productList) {
                ProductDetails p = PlayStore.products.get(asked.productId);
                if (p != null && p.getProductType().equals(asked.productType)) list.add(p);
            }
        }
        main.post(() -> listener.onProductDetailsResponse(on ? PlayStore.ok() : DISCONNECTED, list));
    }

    /** Shows the purchase screen; the buyer's answer (PlayStore's, cancel by default) reaches the listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            main.post(() -> purchasesListener.onPurchasesUpdated(DISCONNECTED, null));
            return DISCONNECTED;
        }
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        Integer pay = PlayStore.payState;
        BillingResult error = PlayStore.flowError;
        PlayStore.payState = null;
        PlayStore.flowError = null;
        BillingResult result;
        List<Purchase> bought = null;
        if (error != null) {
            result = error;
        } else if (PlayStore.owns(product.getProductId())) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
        } else if (pay == null) {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase.");
        } else {
            Purchase p = PlayStore.newPurchase(product.getProductId(), product.getProductType(), null, pay);
            bought = Collections.singletonList(p.copy(packageName, false));
            result = PlayStore.ok();
        }
        List<Purchase> purchases = bought;
        main.post(() -> purchasesListener.onPurchasesUpdated(result, purchases));
        return PlayStore.ok();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.purchaseToken;
        BillingResult result = !ready ? DISCONNECTED : PlayStore.owned.remove(token) != null ? PlayStore.ok()
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        main.post(() -> listener.onConsumeResponse(result, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase p = ready ? PlayStore.owned.get(params.purchaseToken) : null;
        if (p != null) PlayStore.owned.put(p.purchaseToken, p.copy(p.packageName, true));
        BillingResult result = !ready ? DISCONNECTED : p != null ? PlayStore.ok()
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        main.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }
}
