/*
 * Declares an empty public final class with no declared fields or methods.
 */
package com.drabedex.viewer.security;

public final class AndroidAccountDeletionProofMessage$$ExternalSyntheticBackport0 {}
