// Stand-in for Google Play Billing's com.android.billingclient.api.Purchase (the Play Store is not
// here): a snapshot of one purchase the user made, as PlayStore records it.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    final String productId, type, purchaseToken, orderId, packageName;
    final int state;
    final long time;
    final boolean acknowledged;

    Purchase(String productId, String type, String purchaseToken, String orderId, int state, long time, boolean acknowledged, String packageName) {
        this.productId = productId;
        this.type = type;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.state = state;
        this.time = time;
        this.acknowledged = acknowledged;
        this.packageName = packageName;
    }

    Purchase copy(String packageName, boolean acknowledged) {
        return new Purchase(productId, type, purchaseToken, orderId, state, time, acknowledged, packageName);
    }

    public List<String> getProducts() { return Collections.singletonList(productId); }

    public int getPurchaseState() { return state; }

    public String getPurchaseToken() { return purchaseToken; }

    public String getOrderId() { return orderId; }

    public String getPackageName() { return packageName; }

    public long getPurchaseTime() { return time; }

    public String getDeveloperPayload() { return ""; }

    /**
     * This stub counts every PURCHASED subscription as auto-renewing; the real library instead
     * reports the autoRenewing field Google Play sends, which turns false once the user cancels.
     */
    public boolean isAutoRenewing() { return BillingClient.ProductType.SUBS.equals(type) && state == PurchaseState.PURCHASED; }

    public boolean isAcknowledged() { return acknowledged; }

    @Override
    public String toString() {
        return "Purchase{productId=" + productId + ", orderId=" + orderId + ", purchaseToken=" + purchaseToken
                + ", purchaseState=" + state + ", acknowledged=" + acknowledged + "}";
    }
}
