/*
 * Stand-in for Google's User Messaging Platform com.google.android.ump.ConsentForm: only its
 * dismissal listener, which the app passes as a lambda.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
