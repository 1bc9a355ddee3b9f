/*
 * Stand-in for Google's User Messaging Platform com.google.android.ump.FormError (the stand-in
 * never reports one).
 */
package com.google.android.ump;

public final class FormError {
    private FormError() {
    }
}
