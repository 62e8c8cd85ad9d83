// Stand-in for the Play Store's billing service, which is not here (part of the Google Play Billing
// stand-in). It is unpaid: no products, no owned purchases, the connection succeeds and a billing
// flow ends USER_CANCELED. Only a test's own calls below change that; reset() restores it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStore {
    static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    static Integer payState;
    static BillingResult flowError;
    static int connectionCode = BillingClient.BillingResponseCode.OK;
    private static int orders;

    private PlayStore() {}

    /** Offers a product; type is BillingClient.ProductType.INAPP or SUBS. */
    public static void addProduct(String productId, String type, String formattedPrice, String currencyCode) {
        ProductDetails.OneTimePurchaseOfferDetails offer = BillingClient.ProductType.INAPP.equals(type)
                ? new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, currencyCode) : null;
        products.put(productId, new ProductDetails(productId, type, offer));
    }

    /** Makes the user own a purchase (of an offered product's type, else a one-time product). */
    public static void addOwnedPurchase(String productId, String purchaseToken, int purchaseState) {
        ProductDetails p = products.get(productId);
        newPurchase(productId, p != null ? p.getProductType() : BillingClient.ProductType.INAPP, purchaseToken, purchaseState);
    }

    /** The next billing flow is paid: it delivers OK with a new PURCHASED purchase, owned until consumed. */
    public static void payNextFlow() { payNextFlow(Purchase.PurchaseState.PURCHASED); }

    /** As payNextFlow(), with the given Purchase.PurchaseState (PENDING, UNSPECIFIED_STATE…). */
    public static void payNextFlow(int purchaseState) { payState = purchaseState; }

    /** The next billing flow ends with this BillingResponseCode and debug message instead. */
    public static void failNextFlow(int responseCode, String debugMessage) { flowError = new BillingResult(responseCode, debugMessage); }

    /** Connections made from now on finish with this BillingResponseCode instead of OK. */
    public static void failConnection(int responseCode) { connectionCode = responseCode; }

    public static List<Purchase> ownedPurchases() { return new ArrayList<>(owned.values()); }

    public static void reset() {
        products.clear();
        owned.clear();
        payState = null;
        flowError = null;
        connectionCode = BillingClient.BillingResponseCode.OK;
    }

    static BillingResult ok() { return new BillingResult(BillingClient.BillingResponseCode.OK, ""); }

    static boolean owns(String productId) {
        for (Purchase p : owned.values()) if (p.getProducts().get(0).equals(productId)) return true;
        return false;
    }

    static Purchase newPurchase(String productId, String type, String token, int state) {
        orders++;
        Purchase p = new Purchase(productId, type, token != null ? token : UUID.randomUUID().toString(),
                String.format("GPA.3300-0000-0000-%05d", orders), state, System.currentTimeMillis(), false, null);
        owned.put(p.purchaseToken, p);
        return p;
    }
}
