// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClientStateListener (the Play Store is not here).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
