/*
 * Always throws IllegalArgumentException without using its argument.
 */
package com.drabedex.viewer.guestconsentmanagement;

public final class IllegalArgumentThrower {
    public static void fail(Object object) {
        throw new IllegalArgumentException();
    }
}
