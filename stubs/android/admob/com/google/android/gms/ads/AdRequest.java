/*
 * Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdRequest. No ad is ever
 * served here, so the network extras the app adds (the non-personalised ads flag) have nothing to
 * act on.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
