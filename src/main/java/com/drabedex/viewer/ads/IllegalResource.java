/*
 * Throws IllegalArgumentException whatever argument is passed.
 */
package com.drabedex.viewer.ads;

public final class IllegalResource {
    public static void throwIllegalArgument(Object obj) {
        throw new IllegalArgumentException();
    }
}
