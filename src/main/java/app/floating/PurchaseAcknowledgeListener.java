package app.floating;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.velmerex.softstarsdk.Subscription;

/**
 * Handles the result of acknowledging a purchase, whether or not it succeeded.
 */
public class PurchaseAcknowledgeListener implements AcknowledgePurchaseResponseListener {

    public final Subscription subscription;

    public PurchaseAcknowledgeListener(Subscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
        // Recreate runs before the dialog is shown, and the dialog gets the billing debug message
        // for every response code.
        subscription.recreate();
        subscription.showDialog("handlePurchases", billingResult.getDebugMessage());
    }
}
