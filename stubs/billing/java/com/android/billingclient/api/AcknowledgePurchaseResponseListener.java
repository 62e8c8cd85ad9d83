// Stand-in for Google Play Billing's com.android.billingclient.api.AcknowledgePurchaseResponseListener (the Play Store is not here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
