/*
 * Always throws IllegalArgumentException, ignoring the object passed in.
 */
package com.drabedex.viewer.accountdeletion;

final class IllegalResource {
	static void fail(Object o) {
		throw new IllegalArgumentException();
	}
}
