/*
 * Runs one in-game purchase as a full-screen Activity: it asks the payment server for an order,
 * buys the product through Google Play Billing, has the server verify the purchase, then consumes
 * it and logs revenue. onCreate reads the order extras, starts the billing connection and calls
 * requestPayment. handleAuthResponse stores the server's order fields and queries product details,
 * and launchPurchaseFlow either sends a matching unconsumed purchase to verification or opens the
 * billing flow. Results reach onPurchasesUpdated, then verifyPurchase, whose server reply lands in
 * handleBillingResponse. Outcomes are broadcast in-package under resultAction as a RESULT JSON
 * string, and any message dialog finishes the activity when confirmed.
 */
package com.velmerex.softstarsdk;

import app.floating.MessageDialog;
import app.floating.PurchaseDialog;
import app.floating.PurchaseHistoryListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.crashlytics.internal.model.ImmutableList;
import com.koushikdutta.ion.Ion;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own PurchasesUpdatedListener, so results of launchBillingFlow arrive in
 * onPurchasesUpdated; as the MessageDialog callback it lets every shown message close the
 * activity.
 */
public class IngamePayment extends Activity implements MessageDialog.Callback, PurchasesUpdatedListener, PurchaseDialog.PurchaseDialogListener {
   /**
    * Every broadcast here also calls setPackage, so only this app's package receives the RESULT
    * extra, a JSON string with auth and desc fields.
    */
   public static final String resultAction = "com.softstarSDK.SDK_PAYMENT_RESULT_" + AnalyticsApplication.actionSuffix;
   public BillingClient billingClient;
   /**
    * Holds the auth field of the last order reply as a string; handleAuthResponse parses it and
    * acts only on 1 or 0.
    */
   public String authCode = "";
   public String purchaseToken;
   /**
    * orderId, uid and purchaseToken are overwritten from the order reply in handleAuthResponse;
    * verifyPurchase signs with this server orderId, not the Google order id it reads from the
    * purchase.
    */
   public String orderId;
   public String uid;
   public String productId;
   public String facPayId;
   /**
    * A default only: onCreate replaces it with the PayTag extra, which is null if that extra is
    * absent. "G" leads to Play billing, "A" only broadcasts and shows the server reply.
    */
   public String payTag = "G";
   public String gameId;
   public LinearLayout loadingLayout;
   public TextView titleText;
   public String serverId;
   public String chaName;
   public String cardPayId;
   public PurchaseDialog loadingDialog;
   /**
    * Fixed when the activity is constructed; selects the test or live host in both requestPayment
    * and verifyPurchase.
    */
   public final boolean useTestServer = AnalyticsApplication.isTestServer();
   public String requestUrl;
   public MessageDialog messageDialog;
   public AppEventsLogger eventLogger;

   /**
    * Handles the server's verification reply. The raw response is broadcast before parsing, so
    * receivers get it even when it is not valid JSON. auth 1 consumes the purchase and logs
    * revenue, auth 0 shows desc, and any other auth value or any parse exception is ignored. error
    * is not read; only response decides the outcome.
    */
   private void handleBillingResponse(List purchases, Exception error, String response) {
      if (loadingLayout != null) {
         loadingLayout.setVisibility(View.INVISIBLE);
      }
      Intent intent1 = new Intent();
      intent1.putExtra("RESULT", response);
      intent1.setAction(resultAction);
      intent1.setPackage(getPackageName());
      sendBroadcast(intent1);

      try {
         JSONObject json = new JSONObject(response);
         String auth = json.getString("auth");
         if (Integer.parseInt(auth) == 1) {
            String desc = json.getString("desc");
            loadingDialog = new PurchaseDialog(this);
            loadingDialog.dialogListener = this;
            loadingDialog.show();
            // Consumption lets the product be bought again. Details are then fetched only for the
            // first purchase's first product, so purchases must not be empty here.
            handlePurchases(purchases);
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.from(QueryProductDetailsParams.Product.newBuilder().setProductId(((Purchase) purchases.get(0)).getProducts().get(0)).setProductType(BillingClient.ProductType.INAPP).build());
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
               @Override
               public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                  if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                     // Stays 0.0 when the formatted price contains no "$".
                     double revenue = 0.0;
                     String formattedPrice = Objects.requireNonNull(list.get(0).getOneTimePurchaseOfferDetails()).getFormattedPrice();
                     String priceCurrencyCode = Objects.requireNonNull(list.get(0).getOneTimePurchaseOfferDetails()).getPriceCurrencyCode();
                     // The numeric amount follows the "$" sign; thousands separators are stripped before parsing.
                     String[] parts = formattedPrice.split("\\$");
                     // For example "NT$1,290.00" splits into "NT" and "1,290.00", giving 1290.0; a
                     // price such as "€5" yields one part, so revenue stays 0.0.
                     if (parts.length > 1) {
                        parts[1] = parts[1].replace(",", "");
                        revenue = Double.parseDouble(parts[1]);
                     }
                     // Facebook receives the store's currency code, while AppsFlyer is always
                     // given TWD with the same parsed amount, whatever priceCurrencyCode is.
                     eventLogger.logPurchase(BigDecimal.valueOf(revenue), Currency.getInstance(priceCurrencyCode));
                     AppsFlyerLib.getInstance().setCurrencyCode("TWD");
                     Map<String, Object> eventValues = new HashMap<>();
                     eventValues.put(AFInAppEventParameterName.REVENUE, (float) revenue);
                     eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, list.get(0).getProductType());
                     eventValues.put(AFInAppEventParameterName.CONTENT_ID, productId);
                     eventValues.put(AFInAppEventParameterName.CURRENCY, "TWD");
                     AppsFlyerLib.getInstance().logEvent(IngamePayment.this, AFInAppEventType.PURCHASE, eventValues);
                     // The same values are logged twice: once as the standard purchase event and
                     // once with the product id as the event name.
                     AppsFlyerLib.getInstance().logEvent(IngamePayment.this, productId, eventValues);
                  }
               }
            });
         } else if (Integer.parseInt(auth) == 0) {
            // auth 0 means the server rejected verification; desc is shown, and confirming the
            // dialog finishes the activity.
            String desc = json.getString("desc");
            showDialog("遊戲儲值", desc);
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Reads the order extras, shows the loading view and starts billing. getExtras() must not
    * return null, or the first getString call throws before any view is set.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      Window window = getWindow();
      window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      View decorView = getWindow().getDecorView();
      decorView.setSystemUiVisibility(5894);
      Intent intent = getIntent();
      Bundle bundle = intent.getExtras();
      payTag = bundle.getString("PayTag");
      gameId = bundle.getString("GAME_ID");
      // LoginType picks the uid key: 4 reads "Uid", 7 reads "Uid_7", 10 reads "Uid_10", and any
      // other value, including the default 0, reads "Uid_0". A missing key gives an empty uid.
      SharedPreferences preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
      int loginType = preferences.getInt("LoginType", 0);
      String key = "Uid_0";
      if (loginType == 4) {
         key = "Uid";
      } else if (loginType == 7) {
         key = "Uid_7";
      } else if (loginType == 10) {
         key = "Uid_10";
      }
      uid = preferences.getString(key, "");
      serverId = bundle.getString("server_id");
      chaName = bundle.getString("chaname");
      eventLogger = AppEventsLogger.newLogger(this);
      cardPayId = bundle.getString("item_id");
      // Ids are looked up by name at run time, so the host app must ship layout sdk_custom with
      // progressBar, loadingTitle and loadinglayout; a missing name yields 0 and setContentView or
      // the view calls below fail.
      int layoutId = getResources().getIdentifier("sdk_custom", "layout", getPackageName());
      int progressBarId = getResources().getIdentifier("progressBar", "id", getPackageName());
      int titleTextId = getResources().getIdentifier("loadingTitle", "id", getPackageName());
      int loadingLayoutId = getResources().getIdentifier("loadinglayout", "id", getPackageName());
      setContentView(layoutId);
      loadingLayout = findViewById(loadingLayoutId);
      ProgressBar progressBar = findViewById(progressBarId);
      titleText = findViewById(titleTextId);
      progressBar.setVisibility(View.VISIBLE);
      titleText.setText("建立訂單中");
      loadingLayout.setVisibility(View.VISIBLE);
      setFinishOnTouchOutside(false);

      // The billing library requires enablePendingPurchases before build; passing this as listener
      // routes purchase updates to onPurchasesUpdated.
      billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
      // Only a failed setup is acted on; success does nothing here because the order request is
      // sent separately below.
      final BillingClientStateListener clientListener = new BillingClientStateListener() {
         private void hideLoading() {
            loadingLayout.setVisibility(View.INVISIBLE);
         }

         private void showConnectionError() {
            showDialog("儲值錯誤", "請檢查網路連線或付款帳戶是否登入。");
         }

         @Override
         public void onBillingServiceDisconnected() {
         }

         @Override
         public void onBillingSetupFinished(BillingResult billingResult) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
               runOnUiThread(() -> hideLoading());
               Intent intent = new Intent();
               // A fixed auth 0 result is broadcast before the connection error dialog appears.
               intent.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"\\u7db2\\u8def\\u6216\\u4ed8\\u6b3e\\u5e33\\u6236\\u7570\\u5e38\"}");
               intent.setAction(resultAction);
               intent.setPackage(getPackageName());
               sendBroadcast(intent);
               runOnUiThread(() -> showConnectionError());
            }
         }
      };

      billingClient.startConnection(clientListener);

      // The order request goes out at once, without waiting for setup; billing is first used only
      // from its response callback.
      requestPayment();
   }

   /**
    * Hides the loading view if it still exists, then shows a message whose confirmation runs
    * onConfirm. Each call replaces messageDialog, so onConfirm dismisses only the latest one.
    */
   public final void showDialog(String title, String message) {
      if (loadingLayout != null) {
         loadingLayout.setVisibility(View.INVISIBLE);
      }
      messageDialog = new MessageDialog(this, title, message);
      messageDialog.callback = this;
      messageDialog.show();
   }

   /**
    * Returns the lowercase hex MD5 of input's bytes in the platform default charset; the 16 digest
    * bytes become 32 characters. Any exception yields an empty string.
    */
   public static String md5(String input) {
      try {
         MessageDigest digest = MessageDigest.getInstance("md5");
         digest.update(input.getBytes());
         byte[] hash = digest.digest();

         StringBuilder hexString = new StringBuilder();
         for (byte b : hash) {
            // %02X keeps a leading zero, so byte 0x0A becomes "0A", and later "0a".
            hexString.append(String.format("%02X", b));
         }
         return hexString.toString().toLowerCase();
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * Appends the billing library's debug message to the fixed error text.
    */
   private void showErrorDialog(BillingResult billingResult) {
      showDialog("儲值錯誤", "儲值異常,請回報客服協助處理。" + billingResult.getDebugMessage());
   }

   /**
    * Called with details for productId. A non-OK result or an empty list stops silently and leaves
    * the loading view up. Before launching it checks owned in-app purchases, so an unconsumed copy
    * is verified instead of bought again.
    */
   private void launchPurchaseFlow(BillingResult billingResult, List<ProductDetails> productDetails) {
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
         if (productDetails != null && productDetails.size() > 0) {
            // Only the first entry is used, matching the single product queried in
            // handleAuthResponse.
            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.from(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails.get(0)).build());
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
            String packageName = getPackageName();
            long timeStamp = System.currentTimeMillis() / 1000L;
            JSONObject purchaseObject = new JSONObject();
            try {
               purchaseObject.put("orderId", orderId);
               purchaseObject.put("packageName", packageName);
               purchaseObject.put("productId", productId);
               purchaseObject.put("purchaseTime", String.valueOf(timeStamp));
               purchaseObject.put("purchaseState", "0");
               purchaseObject.put("developerPayload", productId);
               purchaseObject.put("purchaseToken", purchaseToken);
            } catch (JSONException ex) {
               ex.printStackTrace();
            }
            QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            PurchasesResponseListener listener = new PurchasesResponseListener() {
               @Override
               public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                  // Only the first owned purchase and its first product are compared with
                  // productId; a non-OK query does nothing.
                  if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                     // An unconsumed purchase of the same product is verified instead of starting a new flow.
                     if (purchases.size() > 0 && purchases.get(0).getProducts().get(0).equals(productId)) {
                        verifyPurchase(purchases);
                        // Once verification has started, owned purchases are queried again and
                        // handed to PurchaseHistoryListener with this activity.
                        queryPurchases();
                     } else {
                        // The outcome of a new purchase arrives in onPurchasesUpdated, not in this
                        // listener.
                        billingClient.launchBillingFlow(IngamePayment.this, flowParams);
                     }
                  }
               }

               private void queryPurchases() {
                  QueryPurchasesParams queryParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                  billingClient.queryPurchasesAsync(queryParams, new PurchaseHistoryListener(IngamePayment.this));
               }
            };
            billingClient.queryPurchasesAsync(queryParams, listener);
         }
      }
   }

   /**
    * Parses the reply to requestPayment. auth 1 with PayTag G stores the order fields and queries
    * product details, leading to launchPurchaseFlow. With PayTag A the reply is broadcast and desc
    * shown, and auth 0 shows desc. Any exception, such as a non-JSON reply, a missing field or a
    * null payTag, finishes the activity without a broadcast.
    */
   private void handleAuthResponse(Exception error, String response) {
      try {
         JSONObject json = new JSONObject(response);
         authCode = json.getString("auth");
         if (Integer.parseInt(authCode) == 1) {
            if (payTag.equals("G")) {
               JSONObject desc = json.getJSONObject("desc");
               // This id is queried in Play and later matched against purchases, so the server's
               // FacPayID must be the Play product id.
               productId = desc.getString("FacPayID");
               facPayId = productId;
               orderId = desc.getString("OrderID");
               // Replaces the uid read from preferences, so verifyPurchase signs with the server's
               // value.
               uid = desc.getString("Uid");
               purchaseToken = desc.getString("GoogleKey");
               ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.from(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
               QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
               billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetails) -> launchPurchaseFlow(billingResult, productDetails));
            } else if (payTag.equals("A")) {
               Intent intent = new Intent();
               intent.putExtra("RESULT", response);
               intent.setAction(resultAction);
               intent.setPackage(getPackageName());
               sendBroadcast(intent);
               showDialog("遊戲儲值", json.getString("desc"));
            }
         } else if (Integer.parseInt(authCode) == 0) {
            showDialog("遊戲儲值", json.getString("desc"));
         }
      } catch (Exception ex) {
         finish();
      }
   }

   /**
    * Re-shows the loading view with a processing title during verification; verifyPurchase posts
    * it through runOnUiThread because it touches views.
    */
   private void showProcessing() {
      loadingLayout.setVisibility(View.VISIBLE);
      titleText.setText("訂單處理中");
   }

   @Override
   public void onConfirm() {
      // Dismissing before finish keeps the dialog window from staying attached to a finishing
      // activity.
      messageDialog.dismiss();
      finish();
   }

   /**
    * Consumes each purchase whose first product equals productId and whose state is PURCHASED.
    * Pending purchases and other products are left alone, a null productId consumes nothing, and
    * consume results are ignored.
    */
   public void handlePurchases(List<Purchase> purchases) {
      for (Purchase purchase : purchases) {
         if (productId != null && productId.equals(purchase.getProducts().get(0)) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(consumeParams, (billingResult, token) -> {
            });
         }
      }
   }

   /**
    * Sends the first purchase to the server for verification, so purchases must not be empty. Desc
    * carries that purchase's package, Google order id, token and product, while OrderID and the
    * sign use the server order id in this.orderId; the local variables shadow the fields.
    */
   public final void verifyPurchase(List<Purchase> purchases) {
      runOnUiThread(() -> showProcessing());

      String packageName = purchases.get(0).getPackageName();
      String orderId = purchases.get(0).getOrderId();
      String purchaseToken = purchases.get(0).getPurchaseToken();
      String productId = purchases.get(0).getProducts().get(0);
      JSONObject verifyJson = new JSONObject();
      try {
         verifyJson.put("PackageName", packageName);
         verifyJson.put("FacOid", orderId);
         verifyJson.put("FacToken", purchaseToken);
         verifyJson.put("FacPayID", productId);
      } catch (JSONException ex) {
         ex.printStackTrace();
      }
      // Seconds since the epoch, also sent as timecall.
      long timestamp = System.currentTimeMillis() / 1000L;
      // The sign is the md5 of uid, a fixed key, gameId, the timestamp and the server order id,
      // joined in that order; the server must rebuild the same string, so the order cannot change.
      String sign = md5(uid + "SIGN_KEY_PLACEHOLDER" + gameId + timestamp + this.orderId);
      String urlParams = "?Uid=" + uid + "&GameID=" + gameId + "&OrderID=" + this.orderId + "&PaySite=Mobile&timecall=" + timestamp + "&ServerID=" + serverId;
      urlParams = urlParams + "&sign=" + sign + "&Desc=" + verifyJson.toString();
      requestUrl = useTestServer ? "https://mpay-ts.payments.example/pay/google/verify/" : "https://mpay.payments.example/pay/google/verify/";
      Ion.with(this).load("POST", requestUrl + urlParams).asString().setCallback((error, response) -> handleBillingResponse(purchases, error, response));
   }

   /**
    * Asks the payment server to create an order for this player, channel, server and item, sent as
    * form fields, with the reply handled by handleAuthResponse. Here the sign ends with payTag:
    * uid "u1", gameId "g", time 100 and payTag "G" hash "u1" + key + "g100G".
    */
   public final void requestPayment() {
      long timestamp = System.currentTimeMillis() / 1000L;
      String sign = md5(uid + "SIGN_KEY_PLACEHOLDER" + gameId + timestamp + payTag);
      requestUrl = useTestServer ? "https://mpay-ts.payments.example/mobile_main/api_askpay/" : "https://mpay.payments.example/mobile_main/api_askpay/";
      Ion.with(this).load("POST", requestUrl).setBodyParameter("Uid", uid).setBodyParameter("ChannelID", payTag).setBodyParameter("GameID", gameId).setBodyParameter("timecall", String.valueOf(timestamp)).setBodyParameter("ServerID", serverId).setBodyParameter("sign", sign).setBodyParameter("chaname", chaName).setBodyParameter("CardPayID", cardPayId).asString().setCallback((error, response) -> handleAuthResponse(error, response));
   }

   /**
    * Closes the billing connection and drops the views; an IllegalArgumentException from
    * endConnection is ignored. The loadingLayout null checks elsewhere let late callbacks run
    * after this without touching a released view.
    */
   @Override
   public void onDestroy() {
      super.onDestroy();
      if (billingClient != null) {
         try {
            billingClient.endConnection();
         } catch (IllegalArgumentException ex) {
            String message = Objects.requireNonNull(ex.getMessage());
         }
      }
      billingClient = null;
      if (loadingLayout != null) {
         loadingLayout.setVisibility(View.INVISIBLE);
         loadingLayout = null;
      }
   }

   /**
    * Receives the billing flow outcome. OK with a list goes to verification. USER_CANCELED
    * broadcasts a fixed auth 0 result and finishes at once. Every other case, including OK with a
    * null list, broadcasts another fixed auth 0 result and shows the error dialog, which finishes
    * on confirm.
    */
   @Override
   public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
      // Hidden first; verifyPurchase shows it again with the processing title.
      if (loadingLayout != null) {
         loadingLayout.setVisibility(View.INVISIBLE);
      }
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
         verifyPurchase(purchases);
      } else {
         int responseCode = billingResult.getResponseCode();
         if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Intent intent = new Intent();
            intent.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}");
            intent.setAction(resultAction);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            finish();
         } else {
            Intent intent = new Intent();
            intent.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u7570\\u5e38\\u8acb\\u56de\\u5831\\u5ba2\\u670d\"}");
            intent.setAction(resultAction);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            runOnUiThread(() -> showErrorDialog(billingResult));
         }
      }
   }
}
