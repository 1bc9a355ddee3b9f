/*
 * Throws IllegalArgumentException for any argument, null included.
 */
package com.drabedex.viewer.publicregistration;

final class IllegalArgumentThrower {
    static void fail(Object resource) {
        throw new IllegalArgumentException();
    }
}
