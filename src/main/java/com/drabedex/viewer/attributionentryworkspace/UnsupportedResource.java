/*
 * Rejects a resource whose type has no release rule.
 */
package com.drabedex.viewer.attributionentryworkspace;

public final class UnsupportedResource {
	static void reject(Object resource) {
		// Throws with no message and never reads the resource.
		throw new IllegalArgumentException();
	}
}
