/*
 * Decodes standard-alphabet base64 only in its canonical form, checking length, alphabet and
 * unused padding bits before handing the string to Okio, then bounding the decoded size; every
 * rejection is the same detail-free IOException.
 */
package com.drabedex.viewer.security;

import java.io.IOException;

import okio.ByteString;

/**
 * Strict standard base64 decoder for HLS protection values that rejects
 * non-canonical padding bits.
 */
final class CanonicalMediaBase64 {
    private CanonicalMediaBase64() {
    }

    static byte[] decode(String value, int maximumBytes) throws IOException {
        // The length cap is computed in long so a large maximumBytes cannot overflow; for example
        // maximumBytes 32 allows (32 + 2) / 3 * 4 = 44 characters.
        if (value == null || maximumBytes <= 0 || value.isEmpty() || value.length() % 4 != 0
                || value.length() > ((long) maximumBytes + 2L) / 3L * 4L) {
            throw invalid();
        }
        int padding = value.charAt(value.length() - 1) == '=' ? 1 : 0;
        if (padding == 1 && value.charAt(value.length() - 2) == '=') {
            padding = 2;
        }
        int dataLength = value.length() - padding;
        // Only the non-padding characters are scanned, so an '=' anywhere but the last one or two
        // positions fails here.
        for (int index = 0; index < dataLength; index++) {
            if (digit(value.charAt(index)) < 0) {
                throw invalid();
            }
        }
        // The last data character carries bits no output byte uses, and they must be zero: "QQ=="
        // passes because Q is 16, while "QR==" fails because R is 17.
        if ((padding == 2 && (digit(value.charAt(dataLength - 1)) & 0x0f) != 0)
                || (padding == 1 && (digit(value.charAt(dataLength - 1)) & 0x03) != 0)) {
            throw invalid();
        }
        ByteString decoded = ByteString.decodeBase64(value);
        // The size check is still needed after the length cap: 44 characters with no padding
        // decode to 33 bytes, which exceeds a maximum of 32.
        if (decoded == null || decoded.size() == 0 || decoded.size() > maximumBytes) {
            throw invalid();
        }
        return decoded.toByteArray();
    }

    private static int digit(char value) {
        if (value >= 'A' && value <= 'Z') return value - 'A';
        if (value >= 'a' && value <= 'z') return value - 'a' + 26;
        if (value >= '0' && value <= '9') return value - '0' + 52;
        if (value == '+') return 62;
        if (value == '/') return 63;
        return -1;
    }

    private static IOException invalid() {
        return new IOException("HLS response unavailable");
    }
}
