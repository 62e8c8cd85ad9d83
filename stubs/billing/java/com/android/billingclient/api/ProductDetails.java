// Stand-in for Google Play Billing's com.android.billingclient.api.ProductDetails (the Play Store is
// not here): a product PlayStore offers.
package com.android.billingclient.api;

public final class ProductDetails {
    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice, currencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, String currencyCode) {
            this.formattedPrice = formattedPrice;
            this.currencyCode = currencyCode;
        }

        public String getFormattedPrice() { return formattedPrice; }

        public String getPriceCurrencyCode() { return currencyCode; }
    }

    /** A subscription's offer: the token a billing flow for it must carry. */
    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) { this.offerToken = offerToken; }

        public String getOfferToken() { return offerToken; }
    }

    private final String productId, productType;
    private final OneTimePurchaseOfferDetails oneTimeOffer;

    ProductDetails(String productId, String productType, OneTimePurchaseOfferDetails oneTimeOffer) {
        this.productId = productId;
        this.productType = productType;
        this.oneTimeOffer = oneTimeOffer;
    }

    public String getProductId() { return productId; }

    public String getProductType() { return productType; }

    /** Null for a subscription, as in the real library. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTimeOffer; }

    /** Null for a one-time product; a subscription has one base offer. */
    public java.util.List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // Always one offer with a made-up token; the library lists every offer Play has for the
        // subscription.
        return oneTimeOffer != null ? null : java.util.Collections.singletonList(new SubscriptionOfferDetails("offer-" + productId));
    }

    @Override
    public String toString() {
        return "ProductDetails{productId='" + productId + "', productType='" + productType + "'"
                + (oneTimeOffer == null ? "" : ", price='" + oneTimeOffer.formattedPrice + "' " + oneTimeOffer.currencyCode) + "}";
    }
}
