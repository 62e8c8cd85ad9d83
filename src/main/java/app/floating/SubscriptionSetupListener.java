/*
 * Reacts to the end of the billing client's connection setup for a Subscription activity, reading
 * that activity's billingClient, progressDialog and itemId, which must already be set when setup
 * finishes. A failed setup dismisses the progress dialog and shows an error on the UI thread. A
 * successful one queries the item as a subscription product and launches the billing flow with the
 * first product found and the token of its first offer.
 */
package app.floating;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.firebase.crashlytics.internal.model.ImmutableList;
import com.velmerex.softstarsdk.Subscription;

/**
 * Billing connection listener of the subscription screen: once connected it queries the
 * subscription (item_id) and launches its billing flow.
 */
public class SubscriptionSetupListener implements BillingClientStateListener {
    private final Subscription subscription;

    public SubscriptionSetupListener(Subscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // Any response code other than OK counts as a failed setup, and no product query is made.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            subscription.runOnUiThread(() -> {
                subscription.progressDialog.dismiss();
                subscription.showDialog("訂閱錯誤", "請檢查網路連線或付款帳戶是否登入。");
            });
            return;
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.from(
                QueryProductDetailsParams.Product.newBuilder().setProductId(subscription.itemId).setProductType(BillingClient.ProductType.SUBS).build())).build();
        subscription.billingClient.queryProductDetailsAsync(params, (result, details) -> {
            // A non-OK code, a null list or an empty list are all shown as "no such subscription",
            // with the library's debug message appended.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null || details.isEmpty()) {
                subscription.progressDialog.dismiss();
                subscription.showDialog("訂閱錯誤", "查無此訂閱項目。" + result.getDebugMessage());
                return;
            }
            // Only one product id was requested, so the first entry is the one wanted.
            ProductDetails product = details.get(0);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(ImmutableList.from(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product)
                            .setOfferToken(product.getSubscriptionOfferDetails().get(0).getOfferToken()).build())).build();
            // The Subscription activity is the Activity that hosts the billing screen.
            subscription.billingClient.launchBillingFlow(subscription, flowParams);
        });
    }

    /**
     * A lost connection is not retried from here.
     */
    @Override
    public void onBillingServiceDisconnected() {}
}
