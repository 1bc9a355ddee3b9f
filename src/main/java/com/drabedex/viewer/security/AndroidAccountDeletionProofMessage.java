/*
 * Parses a server-issued account-deletion message and checks it against the activated key it will
 * be signed with, keeping the exact bytes only when every field matches. The constructor reads a
 * fixed binary layout in order: prefix, version byte, length-prefixed strings, longs, a 32-byte
 * credential digest and a 32-byte nonce. Each value is compared with the key record, the expected
 * environment and source, the challenge and the clock. Any failure, including truncated input or
 * bad UTF-8, becomes the same IllegalArgumentException. Accessors hand out copies of the stored
 * byte arrays.
 */
package com.drabedex.viewer.security;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

final class AndroidAccountDeletionProofMessage {
    final String environment;
    final long accountId;
    final String deviceId;
    private final byte[] digest;
    final String requestId;
    final String trustedSource;
    final long candidateVersion;
    final long expiresAtUnixMilli;
    private final byte[] canonical;

    AndroidAccountDeletionProofMessage(String challenge, String encoded, String expiresAt,
                                       String expectedEnvironment, String expectedSource,
                                       NativeFirstKeyRecord key) {
        // 2731 is the unpadded base64 length of 2048 bytes: 682 full groups of three give 2728
        // characters, and the two leftover bytes add three more.
        if (key == null || key.state != NativeFirstKeyRecord.State.ACTIVATED
                || encoded == null || encoded.length() > 2731) throw invalid();
        try {
            byte[] value = Base64.getUrlDecoder().decode(encoded);
            // Re-encoding and comparing rejects padded or otherwise non-canonical base64, so one
            // byte sequence has only one accepted text form.
            if (value.length < 1 || value.length > 2048
                    || !Base64.getUrlEncoder().withoutPadding().encodeToString(value)
                    .equals(encoded)) throw invalid();
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(value));
            byte[] prefix = "drabeDex:android-device-proof:v1\0"
                    .getBytes(StandardCharsets.UTF_8);
            byte[] actualPrefix = new byte[prefix.length];
            input.readFully(actualPrefix);
            // The prefix ends with a NUL byte and must be followed by version byte 1.
            if (!Arrays.equals(prefix, actualPrefix)
                    || input.readUnsignedByte() != 1) throw invalid();
            environment = field(input, 32);
            if (!environment.equals(expectedEnvironment)
                    || !field(input, 32).equals("DELETE_REQUEST_KEY")) throw invalid();
            // Fixed 8-byte big-endian account ID, which must be positive.
            accountId = input.readLong();
            deviceId = field(input, 128);
            if (accountId <= 0 || !deviceId.equals(key.deviceId)
                    || !field(input, 16).equals("ANDROID")
                    || !field(input, 64).equals("ANDROID_KEYSTORE_EC_P256"))
                throw invalid();
            digest = new byte[32];
            input.readFully(digest);
            // MessageDigest.isEqual compares the whole digest with the key's credential digest
            // without stopping at the first differing byte.
            if (!MessageDigest.isEqual(digest, key.credentialDigest())) throw invalid();
            this.requestId = field(input, 128);
            // The request ID must be ADR- plus the canonical base64url of 32 bytes that are not
            // all zero, and the field after it must be empty.
            if (!opaque(this.requestId, "ADR-") || !field(input, 128).isEmpty())
                throw invalid();
            trustedSource = field(input, 512);
            candidateVersion = input.readLong();
            // The trusted source must agree with both the caller's expected source and the key
            // record, and the version must equal the key's candidate version. Three trailing
            // fields must be empty.
            if (!trustedSource.equals(expectedSource) || !trustedSource.equals(key.trustedSource())
                    || candidateVersion != key.candidateVersion || !field(input, 128).isEmpty()
                    || !field(input, 128).isEmpty() || !field(input, 8).isEmpty())
                throw invalid();
            // Expiry arrives in whole seconds; multiplyExact throws on overflow, which the catch
            // turns into invalid.
            expiresAtUnixMilli = Math.multiplyExact(input.readLong(), 1000L);
            long serverTime = NativeAuthWire.time(expiresAt, 3);
            // The server's millisecond expiry must fall in the same second as the encoded one:
            // encoded 100 s gives 100000 ms, so 100450 passes and 101000 fails. The expiry must
            // also lie in the future and at most 301 seconds ahead of the device clock.
            if (serverTime < expiresAtUnixMilli || serverTime - expiresAtUnixMilli > 999
                    || expiresAtUnixMilli <= System.currentTimeMillis()
                    || expiresAtUnixMilli > System.currentTimeMillis() + 301_000L)
                throw invalid();
            byte[] nonce = new byte[32];
            input.readFully(nonce);
            boolean nonZero = false;
            for (byte item : nonce) nonZero |= item != 0;
            // The nonce must not be all zeros, must encode exactly to the challenge, and must be
            // the last bytes of the message.
            if (!nonZero || !Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(nonce).equals(challenge) || input.available() != 0)
                throw invalid();
            // Keeps its own copy of the decoded bytes.
            canonical = value.clone();
        } catch (Exception ignored) {
            throw invalid();
        }
    }

    /**
     * Returns false rather than throwing on any decoding problem.
     */
    private static boolean opaque(String value, String prefix) {
        try {
            if (!value.startsWith(prefix)) return false;
            byte[] decoded = Base64.getUrlDecoder().decode(value.substring(prefix.length()));
            boolean nonZero = false;
            for (byte item : decoded) nonZero |= item != 0;
            return decoded.length == 32 && nonZero && (prefix + Base64.getUrlEncoder()
                    .withoutPadding().encodeToString(decoded)).equals(value);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads a two-byte unsigned length, bounded by maximum, then strictly decodes that many bytes
     * as UTF-8. Malformed or unmappable input fails instead of being replaced with substitute
     * characters.
     */
    private static String field(DataInputStream input, int maximum) throws Exception {
        int length = input.readUnsignedShort();
        if (length > maximum) throw invalid();
        byte[] value = new byte[length];
        input.readFully(value);
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(value)).toString();
    }

    byte[] canonicalBytes() {
        // Clones so callers cannot alter the stored message.
        return canonical.clone();
    }

    byte[] credentialDigest() {
        return digest.clone();
    }

    @Override public String toString() {
        return "AndroidAccountDeletionProofMessage[redacted]";
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("invalid original Android deletion proof");
    }
}
