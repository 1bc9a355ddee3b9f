package com.drabedex.viewer.playback;

/** Rejects objects that have no known close or release call. */
public final class IllegalResource {
  /** Throws IllegalArgumentException for an object of no known type. */
  public static void fail(Object obj) {
    // Thrown without a message, whatever object is passed.
    throw new IllegalArgumentException();
  }
}
