package com.android.billingclient.api;

/*
 * Stand-in for Google Play Billing (billing is not rebuilt here): the members the purchase library
 * calls. It answers unpaid: a billing flow ends cancelled and nothing is owned, unless a test pays
 * through PlayStore. Its products come from catalogue.json.
 */
public final class QueryPurchasesParams {

    final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }
}
