package com.drabedex.viewer.playback;

/** Rejects objects that have no known close or release call. */
public final class GuestIdentityMediaSession$$ExternalSyntheticThrowIAE2 {
  /** An exception thrower class for IllegalArgumentException. */
  public static void m(Object obj) {
    // Thrown without a message, whatever object is passed.
    throw new IllegalArgumentException();
  }
}
