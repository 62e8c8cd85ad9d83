/*
 * Runs one Google Play Billing flow inside a full-screen activity. onCreate reads the purchase
 * extras, shows a progress dialog and starts a billing connection whose result goes to
 * SubscriptionSetupListener. Purchase updates arrive in onPurchasesUpdated, which acknowledges
 * matching purchased items through PurchaseAcknowledgeListener, broadcasts the outcome on
 * resultAction and shows a message dialog on failure. Confirming any dialog closes the activity;
 * the OK and user-cancel paths also finish it directly.
 */
package com.velmerex.softstarsdk;

import app.floating.MessageDialog;
import app.floating.PurchaseAcknowledgeListener;
import app.floating.SubscriptionSetupListener;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class Subscription extends Activity implements MessageDialog.Callback, PurchasesUpdatedListener {
    public ProgressDialog progressDialog;
    public MessageDialog dialog;
    public BillingClient billingClient;
    public int layoutId;
    /**
     * Receivers must listen for this exact action, whose suffix comes from AnalyticsApplication,
     * to get the RESULT extra.
     */
    public static final String resultAction = "com.softstarSDK.SDK_PAYMENT_RESULT_" + AnalyticsApplication.actionSuffix;
    /**
     * Product id taken from the item_id extra; onPurchasesUpdated compares it with each purchase's
     * first product.
     */
    public String itemId;

    @Override
    public void onConfirm()
    {
        this.dialog.dismiss();
        this.finish();
    }

    public final void showDialog(String title, String message)
    {
        this.dialog = new MessageDialog(this, title, message);
        this.dialog.callback = this;
        this.dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Precondition: the intent carries extras; getExtras returns null otherwise.
        Bundle params = getIntent().getExtras();

        String paytag = params.getString("PayTag");
        String gameId = params.getString("GAME_ID");
        SharedPreferences settings = this.getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = settings.getInt("LoginType", 0);
        String keyName = "Uid_0";
        String result = "";

        // Uses the same LoginType-to-key choice as RewardPage.getUid: 0, 7 and 10 add a suffix, 4
        // uses the bare key, and other types fall back to Uid_0.
        switch (loginType)
        {
            case 0:
                keyName = "Uid_0";
                break;
            case 4:
                keyName = "Uid";
                break;
            case 7:
                keyName = "Uid_7";
                break;
            case 10:
                keyName = "Uid_10";
                break;
            default:
                break;
        }
        String uid = settings.getString(keyName, result);

        loginType = settings.getInt("LoginType", 0);
        keyName = "Token_0";
        result = "";
        // The token key is chosen the same way; unset keys give empty strings.
        switch (loginType)
        {
            case 0:
                keyName = "Token_0";
                break;
            case 4:
                keyName = "Token";
                break;
            case 7:
                keyName = "Token_7";
                break;
            case 10:
                keyName = "Token_10";
                break;
            default:
                break;
        }
        String token = settings.getString(keyName, result);

        String serverId = params.getString("server_id");
        String characterName = params.getString("chaname");
        this.itemId = params.getString("item_id");

        int ingamepayResId = getResources().getIdentifier(
                "ingamepay", "layout", getPackageName());
        this.layoutId = getResources().getIdentifier(
                "sdk_custom", "layout", getPackageName());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(this.layoutId);
        this.progressDialog = ProgressDialog.show(this, "儲值中", "請稍候");
        // Outside touches can neither cancel the progress dialog nor close the activity, so the
        // flow stays open until a result arrives.
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.setFinishOnTouchOutside(false);
        // enablePendingPurchases lets pending purchases reach onPurchasesUpdated in the PENDING
        // state; this activity is the update listener.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this).build();
        billingClient.startConnection(new SubscriptionSetupListener(this));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Only OK with a non-null list is handled as a purchase. Each other listed code shows a
        // dialog whose text ends in a short numeric tag for that code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

            for (Purchase purchase : purchases) {
                // Only the first product of each purchase is compared, so a multi-product purchase
                // matches on its first id alone.
                if (this.itemId.equals(purchase.getProducts().get(0)) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        // Unacknowledged purchases are acknowledged through
                        // PurchaseAcknowledgeListener; Play refunds purchases that stay
                        // unacknowledged for three days.
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new PurchaseAcknowledgeListener(this));
                    }
                    else {
                        // An already acknowledged match recreates the activity, which reruns
                        // onCreate and opens a new billing connection.
                        recreate();
                    }

                }
                else if (this.itemId.equals(purchase.getProducts().get(0)) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    showDialog("handlePurchases",  "購買未完成,請完成交易");
                }
                else if (this.itemId.equals(purchase.getProducts().get(0)) && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    showDialog("handlePurchases",  "購買狀態未知,請聯繫客服");
                }

            }
            progressDialog.dismiss();
            String message = billingResult.getDebugMessage();
            String orderId = purchases.get(0).getOrderId();
            String packageName = purchases.get(0).getPackageName();
            long purchaseTime = purchases.get(0).getPurchaseTime();
            int purchaseState = purchases.get(0).getPurchaseState();
            String DevelopPayload = purchases.get(0).getDeveloperPayload();
            String PurchaseToken = purchases.get(0).getPurchaseToken();
            boolean autoRenewing = purchases.get(0).isAutoRenewing();

            // The broadcast carries only the billing debug message as RESULT, not the purchase
            // details.
            Intent intent = new Intent();
            intent.putExtra("RESULT", billingResult.getDebugMessage());
            intent.setAction(resultAction);
            sendBroadcast(intent);

        }
        else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            showDialog("遊戲儲值", billingResult.getDebugMessage() + "3");
            return;
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // The cancel dialog is shown, and the finish() below then closes the activity at once.
            showDialog("遊戲儲值", billingResult.getDebugMessage() + "1");
            Intent intent = new Intent();
            // Cancellation broadcasts a fixed JSON result in the auth/desc shape with auth set to
            // 0.
            intent.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}");
            intent.setAction(resultAction);
            sendBroadcast(intent);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
            showDialog("遊戲儲值", billingResult.getDebugMessage() + "-3");
            return;
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            showDialog("遊戲儲值", billingResult.getDebugMessage() + "2");
            return;
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            showDialog("遊戲儲值", billingResult.getDebugMessage() + "-1");
            return;
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            showDialog("遊戲儲值", billingResult.getDebugMessage() + "-2");
            return;
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            showDialog("遊戲儲值", billingResult.getDebugMessage() + "4");
            return;
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            showDialog("遊戲儲值", billingResult.getDebugMessage() + "5");
            return;
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
            showDialog("遊戲儲值", "Google儲值出現錯誤，請洽客服" + billingResult.getDebugMessage() + "6");
            return;
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            showDialog("遊戲儲值", billingResult.getDebugMessage() + "8");
            return;
        }
        else {
            return;
        }
        // Reached only from the OK and USER_CANCELED branches; every other branch returns first.
        finish();
    }



}
