/*
 * Stand-in for Google Play Billing's com.android.billingclient.api.QueryProductDetailsResult.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;
    private final List<QueryProductDetailsParams.Product> unfetchedProductList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList,
            List<QueryProductDetailsParams.Product> unfetchedProductList) {
        this.productDetailsList = Collections.unmodifiableList(productDetailsList);
        this.unfetchedProductList = Collections.unmodifiableList(unfetchedProductList);
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }

    public List<QueryProductDetailsParams.Product> getUnfetchedProductList() {
        return unfetchedProductList;
    }
}
