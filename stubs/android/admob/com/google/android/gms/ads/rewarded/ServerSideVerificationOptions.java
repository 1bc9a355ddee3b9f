/*
 * Stand-in for the Google Mobile Ads SDK's ServerSideVerificationOptions (no ad loads here, so
 * nothing is verified).
 */
package com.google.android.gms.ads.rewarded;

public final class ServerSideVerificationOptions {
    private ServerSideVerificationOptions() {
    }

    public static final class Builder {
        public Builder setCustomData(String customData) {
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions();
        }
    }
}
