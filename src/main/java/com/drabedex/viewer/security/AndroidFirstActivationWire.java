package com.drabedex.viewer.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * Strict decoders for the FIRST and NEW device activation replies
 * (/v1/auth/native/{first,new}/activation/issue and /finish). An ISSUED reply carries the device
 * proof message to sign; ACTIVATED and EXPIRED replies are terminal.
 */
final class AndroidFirstActivationWire {
    private static final byte[] DOMAIN =
        "drabeDex:android-device-proof:v1\u0000".getBytes(StandardCharsets.US_ASCII);

    private AndroidFirstActivationWire() {}

    enum State { ISSUED, EXPIRED, ACTIVATED }

    /** Verified origin fields of the enrolled key that the server cannot override. */
    static final class Expected {
        final String environment;
        final String trustedSource;
        final String deviceId;
        final long candidateVersion;
        /** The trust version before activation; ACTIVATED must report one more. */
        final long trustVersion;
        private final DeviceProofMessage.Purpose purpose;
        private final byte[] digest;

        Expected(String environment, String trustedSource, String deviceId, long candidateVersion,
                 long trustVersion, byte[] credentialDigest) {
            this(environment, trustedSource, deviceId, candidateVersion, trustVersion,
                credentialDigest, DeviceProofMessage.Purpose.FIRST_ENROLL);
        }

        static Expected newDevice(String environment, String trustedSource, String deviceId,
                                  long candidateVersion, long trustVersion, byte[] credentialDigest) {
            return new Expected(environment, trustedSource, deviceId, candidateVersion, trustVersion,
                credentialDigest, DeviceProofMessage.Purpose.NEW_DEVICE_ENROLL);
        }

        private Expected(String environment, String trustedSource, String deviceId,
                         long candidateVersion, long trustVersion, byte[] credentialDigest,
                         DeviceProofMessage.Purpose purpose) {
            try {
                NativeAuthWire.label(environment, 32);
                NativeAuthWire.label(trustedSource, 512);
                NativeAuthWire.label(deviceId, 128);
                NativeAuthWire.check(trustedSource.matches("android:[A-Za-z0-9_.]+:sha256:[0-9a-f]{64}")
                    && candidateVersion > 0 && trustVersion > 0 && trustVersion < Long.MAX_VALUE);
                NativeAuthWire.nonzero32(credentialDigest);
            } catch (RuntimeException error) {
                throw invalid();
            }
            this.environment = environment;
            this.trustedSource = trustedSource;
            this.deviceId = deviceId;
            this.candidateVersion = candidateVersion;
            this.trustVersion = trustVersion;
            this.purpose = purpose;
            this.digest = credentialDigest.clone();
        }

        @Override public String toString() { return "FirstActivationExpected[redacted]"; }
    }

    /** Redacted view of one activation reply. */
    static final class Receipt {
        final State state;
        final String requestId;
        final String deviceId;
        final long candidateVersion;
        final long trustVersion;
        final long expiresAtUnixMilli;
        /** Set for ACTIVATED only. */
        final Long recordedAtUnixMilli;
        /** The message to sign; set for an ISSUED reply to the issue command only. */
        final AndroidFirstActivationMessage signableMessage;

        private Receipt(State state, Map<String, String> data, long expires, Long recordedAt,
                        AndroidFirstActivationMessage message) {
            this.state = state;
            requestId = data.get("request_id");
            deviceId = data.get("device_id");
            candidateVersion = NativeAuthWire.positive(data.get("candidate_version"));
            trustVersion = NativeAuthWire.positive(data.get("trust_version"));
            expiresAtUnixMilli = expires;
            recordedAtUnixMilli = recordedAt;
            signableMessage = message;
        }

        @Override public String toString() { return "FirstActivationReceipt[redacted]"; }
    }

    /** The issue reply: ISSUED with challenge and message, or ACTIVATED, or EXPIRED. */
    static Receipt decodeIssue(byte[] body, Expected expected) {
        return decode(body, expected, true);
    }

    /** The finish reply: ACTIVATED or EXPIRED, never a new message. */
    static Receipt decodeFinish(byte[] body, Expected expected) {
        return decode(body, expected, false);
    }

    private static Receipt decode(byte[] body, Expected expected, boolean issue) {
        try {
            NativeAuthWire.check(expected != null);
            Map<String, String> data = NativeAuthWire.success(body).data;
            State state = State.valueOf(data.get("state"));
            String[] common = { "state", "request_id", "device_id", "candidate_version",
                "trust_version", "expires_at" };
            if (state == State.ISSUED) {
                NativeAuthWire.check(issue);
                NativeAuthWire.exactKeys(data, concat(common, "challenge", "message"));
            } else if (state == State.ACTIVATED) {
                NativeAuthWire.exactKeys(data, concat(common, "recorded_at"));
            } else {
                NativeAuthWire.exactKeys(data, common);
            }
            String requestId = data.get("request_id");
            NativeAuthWire.label(requestId, 128);
            long expires = NativeAuthWire.time(data.get("expires_at"), 3);
            long candidate = NativeAuthWire.positive(data.get("candidate_version"));
            long trust = NativeAuthWire.positive(data.get("trust_version"));
            NativeAuthWire.check(expected.deviceId.equals(data.get("device_id"))
                && candidate == expected.candidateVersion
                && trust == (state == State.ACTIVATED ? expected.trustVersion + 1 : expected.trustVersion));
            Long recordedAt = null;
            if (state == State.ACTIVATED) {
                recordedAt = NativeAuthWire.time(data.get("recorded_at"), 3);
                NativeAuthWire.check(recordedAt < expires);
            }
            AndroidFirstActivationMessage message = null;
            if (state == State.ISSUED) {
                byte[] challenge = NativeAuthWire.base64(data.get("challenge"), true, 32);
                byte[] raw = NativeAuthWire.base64(data.get("message"), false, 2_048);
                try {
                    NativeAuthWire.nonzero32(challenge);
                    message = binary(raw, challenge, expected, requestId, expires);
                } finally {
                    Arrays.fill(challenge, (byte) 0);
                    Arrays.fill(raw, (byte) 0);
                }
            }
            return new Receipt(state, data, expires, recordedAt, message);
        } catch (RuntimeException error) {
            throw invalid();
        }
    }

    /** The signed bytes must rebuild exactly from the expected key and the reply's fields. */
    private static AndroidFirstActivationMessage binary(byte[] encoded, byte[] challenge,
            Expected expected, String requestId, long expiresMillis) {
        ByteBuffer buffer = ByteBuffer.wrap(encoded);
        NativeAuthWire.check(Arrays.equals(bytes(buffer, DOMAIN.length), DOMAIN) && buffer.get() == 1);
        String environment = field(buffer, 32);
        NativeAuthWire.check(expected.purpose.name().equals(field(buffer, 32)));
        long account = buffer.getLong();
        String deviceId = field(buffer, 128);
        NativeAuthWire.check("ANDROID".equals(field(buffer, 16))
            && "ANDROID_KEYSTORE_EC_P256".equals(field(buffer, 64)));
        byte[] digest = bytes(buffer, 32);
        String signedRequestId = field(buffer, 128);
        NativeAuthWire.check(field(buffer, 128).isEmpty());
        String source = field(buffer, 512);
        long candidateVersion = buffer.getLong();
        NativeAuthWire.check(field(buffer, 128).isEmpty() && field(buffer, 128).isEmpty()
            && field(buffer, 16).isEmpty());
        long expiresSeconds = buffer.getLong();
        byte[] signedChallenge = bytes(buffer, 32);
        NativeAuthWire.check(!buffer.hasRemaining()
            && account > 0
            && environment.equals(expected.environment)
            && source.equals(expected.trustedSource)
            && deviceId.equals(expected.deviceId)
            && signedRequestId.equals(requestId)
            && candidateVersion == expected.candidateVersion
            && expiresSeconds == expiresMillis / 1_000
            && Arrays.equals(digest, expected.digest)
            && Arrays.equals(signedChallenge, challenge));
        DeviceProofMessage message = new DeviceProofMessage(environment, expected.purpose, account,
            deviceId, digest, signedRequestId, "", source, candidateVersion, "", "", "",
            expiresSeconds, signedChallenge);
        NativeAuthWire.check(Arrays.equals(encoded, message.canonicalBytes()));
        return expected.purpose == DeviceProofMessage.Purpose.NEW_DEVICE_ENROLL
            ? AndroidFirstActivationMessage.newDevice(message)
            : new AndroidFirstActivationMessage(message);
    }

    private static String[] concat(String[] head, String... tail) {
        String[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    private static byte[] bytes(ByteBuffer buffer, int length) {
        NativeAuthWire.check(length >= 0 && buffer.remaining() >= length);
        byte[] value = new byte[length];
        buffer.get(value);
        return value;
    }

    private static String field(ByteBuffer buffer, int max) {
        int length = buffer.getShort() & 0xFFFF;
        NativeAuthWire.check(length <= max);
        return NativeAuthWire.utf8(bytes(buffer, length));
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("invalid native activation response");
    }
}
