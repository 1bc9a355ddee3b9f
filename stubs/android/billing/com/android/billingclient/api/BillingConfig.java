/*
 * Stand-in for Google Play Billing's com.android.billingclient.api.BillingConfig: the storefront
 * country.
 */
package com.android.billingclient.api;

public final class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
