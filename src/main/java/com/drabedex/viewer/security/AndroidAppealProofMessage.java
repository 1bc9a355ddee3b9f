package com.drabedex.viewer.security;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

/** Byte-exact v1 signed reconstruction for an existing Android appeal key. */
final class AndroidAppealProofMessage {
    final long accountId;
    final String environment, deviceId, requestId, trustedSource;
    final long expiresAtUnixMilli, candidateVersion;
    private final byte[] canonical, digest;

    AndroidAppealProofMessage(String nonce, String encoded, String expiresAt,
                              String env, String source, NativeFirstKeyRecord key) {
        try {
            if (key == null || key.state != NativeFirstKeyRecord.State.ACTIVATED
                    || encoded == null || encoded.length() > 2_731)
                throw invalid();
            byte[] bytes = Base64.getUrlDecoder().decode(encoded);
            if (bytes.length < 1 || bytes.length > 2_048
                    || !Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).equals(encoded))
                throw invalid();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            byte[] domain = "drabeDex:android-device-proof:v1\u0000".getBytes(StandardCharsets.UTF_8);
            byte[] actual = new byte[domain.length];
            in.readFully(actual);
            if (!Arrays.equals(domain, actual) || in.readUnsignedByte() != 1) throw invalid();
            environment = field(in, 32);
            if (!environment.equals(env) || !field(in, 32).equals("APPEAL_REAUTH"))
                throw invalid();
            accountId = in.readLong();
            deviceId = field(in, 128);
            if (accountId <= 0L || !deviceId.equals(key.deviceId)
                    || !field(in, 16).equals("ANDROID")
                    || !field(in, 64).equals("ANDROID_KEYSTORE_EC_P256")) throw invalid();
            digest = new byte[32]; in.readFully(digest);
            if (!MessageDigest.isEqual(digest, key.credentialDigest())) throw invalid();
            requestId = field(in, 128);
            if (!opaque(requestId, "AAR-") || !field(in, 128).isEmpty()) throw invalid();
            trustedSource = field(in, 512);
            candidateVersion = in.readLong();
            if (!trustedSource.equals(source) || !trustedSource.equals(key.trustedSource())
                    || candidateVersion != key.candidateVersion || !field(in, 128).isEmpty()
                    || !field(in, 128).isEmpty() || !field(in, 8).isEmpty()) throw invalid();
            expiresAtUnixMilli = Math.multiplyExact(in.readLong(), 1_000L);
            long jwt = NativeAuthWire.time(expiresAt, 3);
            if (jwt < expiresAtUnixMilli || jwt - expiresAtUnixMilli > 999L
                    || expiresAtUnixMilli <= System.currentTimeMillis()
                    || expiresAtUnixMilli > System.currentTimeMillis() + 301_000L) throw invalid();
            byte[] c = new byte[32]; in.readFully(c);
            boolean nonZero = false; for (byte b : c) nonZero |= b != 0;
            if (!nonZero || !Base64.getUrlEncoder().withoutPadding().encodeToString(c).equals(nonce)
                    || in.available() != 0) throw invalid();
            canonical = bytes.clone();
        } catch (Exception e) { throw invalid(); }
    }

    byte[] canonicalBytes() { return canonical.clone(); }
    byte[] credentialDigest() { return digest.clone(); }

    private static boolean opaque(String value, String prefix) {
        try {
            if (!value.startsWith(prefix)) return false;
            byte[] raw = Base64.getUrlDecoder().decode(value.substring(prefix.length()));
            boolean nonZero = false; for (byte b : raw) nonZero |= b != 0;
            return raw.length == 32 && nonZero
                    && (prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(raw)).equals(value);
        } catch (Exception e) { return false; }
    }

    private static String field(DataInputStream in, int max) throws Exception {
        int size = in.readUnsignedShort(); if (size > max) throw invalid();
        byte[] bytes = new byte[size]; in.readFully(bytes);
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("invalid original Android appeal proof");
    }

    @Override public String toString() { return "AndroidAppealProofMessage[redacted]"; }
}
