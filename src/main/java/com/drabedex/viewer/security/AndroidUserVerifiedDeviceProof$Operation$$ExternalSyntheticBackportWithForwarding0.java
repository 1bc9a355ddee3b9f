/*
 * Declares an empty final class with no fields or methods, so it holds no state.
 */
package com.drabedex.viewer.security;

public final /* synthetic */ class AndroidUserVerifiedDeviceProof$Operation$$ExternalSyntheticBackportWithForwarding0 {
}
