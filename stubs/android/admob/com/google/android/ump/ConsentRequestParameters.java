/*
 * Stand-in for Google's User Messaging Platform com.google.android.ump.ConsentRequestParameters.
 */
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    /**
     * Holds no settings, unlike the real builder.
     */
    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
