/*
 * Empty implementation of the billing purchases-response callback. The constructor keeps no
 * reference to the IngamePayment it is given, and a response, successful or not, changes no state
 * and starts no further calls.
 */
package app.floating;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.velmerex.softstarsdk.IngamePayment;

import java.util.List;

/**
 * Purchase query listener that does nothing with the answer.
 */
public class PurchaseHistoryListener implements PurchasesResponseListener {
    public PurchaseHistoryListener(IngamePayment ingamePayment) {
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
    }
}
