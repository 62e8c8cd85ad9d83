/*
 * Turns a product-details query result into one broadcast on PaymentCurrency.purchaseResultAction
 * carrying a JSON RESULT string, then stops the currency owner. Success reports auth "1" with the
 * currency code of the first product's one-time offer. A failed query or an empty list reports
 * auth "0" with a fixed message.
 */
package app.floating;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.velmerex.softstarsdk.PaymentCurrency;

import java.util.List;
import java.util.Objects;

public class ProductQueryListener implements ProductDetailsResponseListener {
    public final PaymentCurrency currency;

    public ProductQueryListener(PaymentCurrency currency) {
        this.currency = currency;
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()){
            // Only the first product is read. requireNonNull throws NullPointerException when it
            // has no one-time purchase offer, and then neither the broadcast nor stopSelf happens.
            String result = "{\"auth\":\"" + "1" + "\",\"desc\":\"" + Objects.requireNonNull(productDetailsList.get(0).getOneTimePurchaseOfferDetails()).getPriceCurrencyCode() + "\"}";
            Intent PostCallBack = new Intent();
            PostCallBack.putExtra("RESULT", result);
            PostCallBack.setAction(PaymentCurrency.purchaseResultAction);
            currency.sendBroadcast(PostCallBack);
            currency.stopSelf();
        }else{
            String result = "{\"auth\":\"" + "0" + "\",\"desc\":\"" + "查詢品項錯誤" + "\"}";
            Intent PostCallBack = new Intent();
            PostCallBack.putExtra("RESULT", result);
            PostCallBack.setAction(PaymentCurrency.purchaseResultAction);
            currency.sendBroadcast(PostCallBack);
            currency.stopSelf();
        }
    }
}
