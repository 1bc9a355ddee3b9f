package com.drabedex.viewer.security;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Canonical encoder for v2 device approval messages. */
final class NativeApprovalV2Message {
    final static class Candidate {
        final long userId, trustAccountId, credentialId;
        final String devicePublicId, platform, credentialType;
        private final byte[] credentialDigest;
        final long credentialVersion;
        Candidate(long userId, long accountId, long credentialId, String publicId,
                  String platform, String type, byte[] digest, long version) {
            this.userId = positive(userId); this.trustAccountId = positive(accountId);
            this.credentialId = positive(credentialId); this.devicePublicId = label(publicId, 128);
            this.platform = candidatePlatform(platform, type); this.credentialType = type;
            this.credentialDigest = digest(digest); this.credentialVersion = positive(version);
        }
        byte[] credentialDigest() { return credentialDigest.clone(); }
        }

    final static class Signer {
        final long userId, trustAccountId, credentialId;
        final String devicePublicId, platform, credentialType, sessionId, trustedSource;
        private final byte[] credentialDigest;
        Signer(long userId, long accountId, long credentialId, String publicId,
               String platform, String type, byte[] digest, String sessionId, String source) {
            this.userId = positive(userId); this.trustAccountId = positive(accountId);
            this.credentialId = positive(credentialId); this.devicePublicId = label(publicId, 128);
            this.platform = nativePlatform(platform, type); this.credentialType = type;
            this.credentialDigest = digest(digest);
            this.sessionId = label(sessionId, 128); this.trustedSource = label(source, 512);
            if (("ANDROID".equals(platform) && !source.matches("android:[A-Za-z0-9_.]+:sha256:[0-9a-f]{64}"))
                    || ("IOS".equals(platform) && !source.matches("ios:[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)+")))
                throw new IllegalArgumentException("signer source mismatch");
        }
        byte[] credentialDigest() { return credentialDigest.clone(); }
        }

    private static final byte[] DOMAIN =
        "drabeDex:native-device-approval:v2\u0000".getBytes(StandardCharsets.US_ASCII);
    private static final int MAX_BYTES = 2048;
    private static final String ANDROID_TYPE = "ANDROID_KEYSTORE_EC_P256";
    private static final String IOS_TYPE = "IOS_APP_ATTEST";

    final String environment;
    final long userId, trustAccountId, trustVersion, expiresAtUnixMilli;
    final String requestId;
    private final byte[] challenge;
    final Candidate candidate;
    final Signer signer;
    final String decision, policyVersion;

    NativeApprovalV2Message(String environment, long userId, long accountId, long version,
                            String requestId, long expiresAtUnixMilli, byte[] challenge,
                            Candidate candidate, Signer signer, String decision, String policy) {
        this.environment = label(environment, 32);
        this.userId = positive(userId); this.trustAccountId = positive(accountId);
        this.trustVersion = positive(version); this.requestId = label(requestId, 128);
        this.expiresAtUnixMilli = positive(expiresAtUnixMilli); this.challenge = digest(challenge);
        if (candidate == null || signer == null || candidate.userId != userId
                || signer.userId != userId || candidate.trustAccountId != accountId
                || signer.trustAccountId != accountId || candidate.credentialId == signer.credentialId
                || Arrays.equals(candidate.credentialDigest, signer.credentialDigest)
                || candidate.devicePublicId.equals(signer.devicePublicId))
            throw new IllegalArgumentException("candidate/signer binding mismatch");
        this.candidate = candidate; this.signer = signer;
        if (!"GRANT".equals(decision) && !"DENY".equals(decision)) throw new IllegalArgumentException("decision");
        this.decision = decision; this.policyVersion = label(policy, 64);
    }

    byte[] canonicalBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(DOMAIN); out.writeByte(2); field(out, "DEVICE_APPROVAL"); field(out, environment);
            out.writeLong(userId); out.writeLong(trustAccountId); out.writeLong(trustVersion);
            field(out, requestId); out.writeLong(expiresAtUnixMilli); out.write(challenge);
            out.writeLong(candidate.userId); out.writeLong(candidate.trustAccountId);
            out.writeLong(candidate.credentialId); field(out, candidate.devicePublicId);
            field(out, candidate.platform); field(out, candidate.credentialType);
            out.write(candidate.credentialDigest); out.writeLong(candidate.credentialVersion);
            out.writeLong(signer.userId); out.writeLong(signer.trustAccountId);
            out.writeLong(signer.credentialId); field(out, signer.devicePublicId);
            field(out, signer.platform); field(out, signer.credentialType); out.write(signer.credentialDigest);
            field(out, signer.sessionId); field(out, signer.trustedSource); field(out, decision);
            field(out, policyVersion); out.flush();
            byte[] wire = bytes.toByteArray();
            if (wire.length > MAX_BYTES) throw new IllegalArgumentException("approval message too long");
            return wire;
        } catch (IOException impossible) { throw new AssertionError(impossible); }
    }

    private static void field(DataOutputStream out, String value) throws IOException {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(encoded.length); out.write(encoded);
    }

    private static long positive(long value) {
        if (value <= 0) throw new IllegalArgumentException("invalid numeric context");
        return value;
    }

    private static String nativePlatform(String platform, String type) {
        if (("ANDROID".equals(platform) && ANDROID_TYPE.equals(type))
                || ("IOS".equals(platform) && IOS_TYPE.equals(type))) return platform;
        throw new IllegalArgumentException("native credential mismatch");
    }

    private static String candidatePlatform(String platform, String type) {
        if (("WEB".equals(platform) && "WEB_AUTHN".equals(type))) return platform;
        return nativePlatform(platform, type);
    }

    private static byte[] digest(byte[] value) {
        if (value == null || value.length != 32 || Arrays.equals(value, new byte[32]))
            throw new IllegalArgumentException("invalid digest/challenge");
        return value.clone();
    }

    private static String label(String value, int maxBytes) {
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("missing label");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == 0x7f) throw new IllegalArgumentException("control in label");
            if (Character.isHighSurrogate(c)) {
                if (++i >= value.length() || !Character.isLowSurrogate(value.charAt(i)))
                    throw new IllegalArgumentException("unpaired surrogate");
            } else if (Character.isLowSurrogate(c)) throw new IllegalArgumentException("unpaired surrogate");
        }
        int first = value.codePointAt(0);
        int last = value.codePointBefore(value.length());
        if (space(first) || space(last) || value.getBytes(StandardCharsets.UTF_8).length > maxBytes)
            throw new IllegalArgumentException("invalid label");
        return value;
    }

    private static boolean space(int c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == 0x85;
    }
}
