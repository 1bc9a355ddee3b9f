package com.drabedex.viewer.security;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/** Compares a size-bounded journal stream with expected bytes. */
final class GuestIdentityJournalRawMatch {
  private GuestIdentityJournalRawMatch() {
  }

  /**
   * Returns true only when the stream holds exactly the expected bytes. Runs
   * beforeBoundFailure and throws when the stream exceeds maximum bytes.
   */
  static boolean matches(InputStream input, byte[] expected, int maximum,
      Runnable beforeBoundFailure) throws IOException {
    Objects.requireNonNull(input);
    Objects.requireNonNull(beforeBoundFailure);
    if (maximum < 0) {
      throw new IllegalArgumentException("Negative journal bound");
    }
    // 64 << 10 = 65536 bytes per read.
    byte[] block = new byte[64 << 10];
    int bytes = 0;
    // A null expected never matches, but the stream is still read and bounded.
    boolean match = expected != null;
    int length;
    while ((length = input.read(block)) != -1) {
      // Subtracting avoids int overflow, since bytes never exceeds maximum.
      if (length > maximum - bytes) {
        beforeBoundFailure.run();
        throw new IOException("Guest journal bound");
      }
      if (match) {
        // After a mismatch, reading continues so the bound still covers the whole stream.
        if (length > expected.length - bytes) {
          match = false;
        } else {
          for (int i = 0; i < length; i++) {
            if (block[i] != expected[bytes + i]) {
              match = false;
              break;
            }
          }
        }
      }
      bytes += length;
    }
    // A shorter stream fails here. The input is not closed.
    return match && bytes == expected.length;
  }
}
