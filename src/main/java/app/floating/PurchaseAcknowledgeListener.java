package app.floating;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.velmerex.softstarsdk.Subscription;

/**
 * Receives the result of acknowledging a purchase. The subscription screen has already reported
 * the purchase and finished, so nothing is relaunched or shown on it.
 */
public class PurchaseAcknowledgeListener implements AcknowledgePurchaseResponseListener {

    public final Subscription subscription;

    public PurchaseAcknowledgeListener(Subscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
    }
}
