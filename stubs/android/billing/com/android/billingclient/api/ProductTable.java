/*
 * Part of the Google Play Billing stand-in: the store's product table, as a Play Console would list
 * it for this app in the US storefront. Only these ids get product details; any other id asked is
 * reported unfetched.
 */
package com.android.billingclient.api;

final class ProductTable {
    static final String COUNTRY = "US";

    // store product id, product type, price in micros, currency, formatted price, billing period
    // (subscriptions only)
    private static final Object[][] ROWS = {
            {"vd.coins.usd20", BillingClient.ProductType.INAPP, 19_990_000L, "USD", "$19.99", null},
            {"vd.vip.monthly.usd20", BillingClient.ProductType.SUBS, 19_990_000L, "USD", "$19.99", "P1M"},
    };

    private ProductTable() {
    }

    static ProductDetails find(String productId, String productType) {
        for (Object[] row : ROWS) {
            if (row[0].equals(productId) && row[1].equals(productType)) {
                return new ProductDetails((String) row[0], (String) row[1], (Long) row[2],
                        (String) row[3], (String) row[4], (String) row[5]);
            }
        }
        return null;
    }
}
