/*
 * Stand-in for Google Play Billing's com.android.billingclient.api.BillingConfigResponseListener.
 */
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
