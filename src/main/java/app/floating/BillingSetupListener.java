/*
 * Reacts to the outcome of connecting a billing client. On success it asks which in-app purchases
 * the user already owns and passes one of them to the owner for handling. Otherwise it broadcasts
 * a failure result. The owner, reached through callback.owner, supplies the billing client, the
 * purchase handling and stopSelf. Every path that ends without handing on a purchase calls
 * stopSelf.
 */
package app.floating;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.velmerex.softstarsdk.CheckPurchase;

import java.util.List;

public class BillingSetupListener implements BillingClientStateListener {
    public final CheckPurchase.BillingTask callback;

    public BillingSetupListener(CheckPurchase.BillingTask callback) {
        this.callback = callback;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Only a successful setup goes on to query purchases; any other response code goes to the
        // failure broadcast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            QueryPurchasesParams queryPurchase = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            // 一次性商品查詢是否有回應.
            callback.owner.billingClient.queryPurchasesAsync(queryPurchase, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    // Only list.get(0) is handed on; an empty list stops the owner at once.
                    if (list.size() > 0) {
                        callback.owner.handlePurchase(list.get(0));
                    } else {
                        callback.owner.stopSelf();
                    }
                }
            });
        } else {
            Intent PostCallBack = new Intent();
            // The JSON is built by concatenating fixed text, so nothing in it needs escaping; auth
            // "0" marks the failure for receivers of RESULT_ACTION.
            PostCallBack.putExtra("RESULT", "{\"auth\":\"" + "0" + "\",\"desc\":\"" + "無使用Goole帳號登入,無法自動補儲" + "\"}");
            PostCallBack.setAction(CheckPurchase.RESULT_ACTION);
            callback.owner.sendBroadcast(PostCallBack);
            callback.owner.stopSelf();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // A lost connection ends the work with no broadcast, so receivers of RESULT_ACTION get no
        // result in that case.
        callback.owner.stopSelf();
    }
}
