package app.floating;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.velmerex.softstarsdk.Subscription;

/**
 * Billing connection listener whose callbacks take no action; the subscription argument is not
 * kept.
 */
public class BillingSetupListener2 implements BillingClientStateListener {

    public BillingSetupListener2(Subscription subscription) {
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        billingResult.getResponseCode();
    }

    @Override
    public void onBillingServiceDisconnected() {}
}
