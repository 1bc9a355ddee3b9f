/*
 * Always throws IllegalArgumentException, whatever the argument, null included.
 */
package com.drabedex.viewer.data;

public final class IllegalResource {
    public static void throwIllegalArgument(Object obj) {
        throw new IllegalArgumentException();
    }
}
