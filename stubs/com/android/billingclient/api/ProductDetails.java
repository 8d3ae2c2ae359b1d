package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/*
 * Stand-in for Google Play Billing (billing is not rebuilt here): the members the purchase library
 * calls. It answers unpaid: a billing flow ends cancelled and nothing is owned, unless a test pays
 * through PlayStore. Its products come from catalogue.json.
 */
public final class ProductDetails {

    public static final class OneTimePurchaseOfferDetails {
        private final ProductDetails product;

        OneTimePurchaseOfferDetails(ProductDetails product) {
            this.product = product;
        }

        public String getFormattedPrice() {
            return product.formattedPrice;
        }

        public long getPriceAmountMicros() {
            return product.priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return product.priceCurrencyCode;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }

    private final String productId;
    private final String productType;
    final String formattedPrice;
    final long priceAmountMicros;
    final String priceCurrencyCode;
    private final String offerToken;

    ProductDetails(String productId, String productType, String formattedPrice,
                   long priceAmountMicros, String priceCurrencyCode, String offerToken) {
        this.productId = productId;
        this.productType = productType;
        this.formattedPrice = formattedPrice;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.offerToken = offerToken;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /** One-time products only. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(productType) ? new OneTimePurchaseOfferDetails(this) : null;
    }

    /** Subscriptions only. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        // Each subscription gets one offer that holds only its token, whereas Play Billing's
        // offers also carry a base plan, tags and pricing phases.
        return BillingClient.ProductType.SUBS.equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails(offerToken)) : null;
    }
}
