/*
 * Stand-in for Google Play Billing's com.android.billingclient.api.QueryPurchasesParams.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    final String productType;
    final boolean includeSuspended;

    private QueryPurchasesParams(String productType, boolean includeSuspended) {
        this.productType = productType;
        this.includeSuspended = includeSuspended;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String productType;
        private boolean includeSuspended;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder includeSuspendedSubscriptions(boolean include) {
            includeSuspended = include;
            return this;
        }

        public QueryPurchasesParams build() {
            if (productType == null) throw new IllegalArgumentException("Product type must be set");
            return new QueryPurchasesParams(productType, includeSuspended);
        }
    }
}
