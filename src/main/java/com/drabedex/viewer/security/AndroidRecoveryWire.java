package com.drabedex.viewer.security;

import java.nio.ByteBuffer;

final class AndroidRecoveryWire {
    static java.util.Map<String, String> receipt(byte[] body, String expectedCase) {
        java.util.Map<String, String> data = NativeAuthWire.success(body).data;
        exact(data, new String[] {"case_id", "status", "next_action"}, "withdraw_until");
        NativeAuthWire.positive(data.get("case_id"));
        sameCase(data, expectedCase);
        NativeAuthWire.check(java.util.Arrays.asList("PENDING_REVIEW", "APPROVED", "ENROLLED", "DENIED",
                "WITHDRAWN").contains(data.get("status")));
        NativeAuthWire.check(java.util.Arrays.asList("ATTEST_CANDIDATE", "WAIT_REVIEW",
                "WAIT_WITHDRAWAL_WINDOW", "RECOVERY_ENROLL_PROOF", "FRESH_LOGIN_PROOF",
                "CLOSED").contains(data.get("next_action")));
        if (data.containsKey("withdraw_until")) NativeAuthWire.time(data.get("withdraw_until"), 3);
        return data;
    }

    static java.util.Map<String, String> candidate(byte[] body, String expectedCase) {
        java.util.Map<String, String> data = NativeAuthWire.success(body).data;
        exact(data, new String[] {"case_id", "device_id", "state", "expires_at"},
                "nonce", "credential_digest");
        sameCase(data, expectedCase);
        NativeAuthWire.label(data.get("device_id"), 128);
        NativeAuthWire.time(data.get("expires_at"), 3);
        switch (data.get("state")) {
            case "ISSUED":
                NativeRecoveryRecord.secret(data.get("nonce"));
                NativeAuthWire.check(!data.containsKey("credential_digest"));
                break;
            case "ATTESTED":
                NativeAuthWire.check(data.containsKey("credential_digest")
                    && data.get("credential_digest").matches("[0-9a-f]{64}")
                    && !data.containsKey("nonce"));
                break;
            case "EXPIRED":
                NativeAuthWire.check(!data.containsKey("nonce") && !data.containsKey("credential_digest"));
                break;
            default:
                throw new IllegalArgumentException("invalid recovery candidate state");
        }
        return data;
    }

    static void candidateDigest(java.util.Map<String, String> data, NativeRecoveryRecord record) {
        StringBuilder expected = new StringBuilder();
        for (byte value : record.digest()) {
            expected.append("0123456789abcdef".charAt((value & 0xFF) >>> 4))
                .append("0123456789abcdef".charAt(value & 0x0F));
        }
        NativeAuthWire.check("ATTESTED".equals(data.get("state"))
            && record.get("device_id").equals(data.get("device_id"))
            && expected.toString().equals(data.get("credential_digest")));
    }

    static final class Activation {
        final java.util.Map<String, String> data;
        final AndroidFirstActivationMessage message;
        Activation(java.util.Map<String, String> data, AndroidFirstActivationMessage message) {
            this.data = data;
            this.message = message;
        }
    }

    static Activation activation(
            byte[] body, NativeRecoveryRecord record, String expectedEnvironment, String trustedSource, boolean enrollment) {
        java.util.Map<String, String> data = NativeAuthWire.success(body).data;
        exact(data, new String[] {"case_id", "request_id", "device_id", "state", "next_action", "expires_at"},
                "recorded_at", "challenge", "message");
        sameCase(data, record.get("case_id"));
        NativeAuthWire.check(record.get("device_id").equals(data.get("device_id")));
        NativeAuthWire.label(data.get("request_id"), 128);
        long expires = NativeAuthWire.time(data.get("expires_at"), 3);
        String state = data.get("state");
        NativeAuthWire.check(java.util.Arrays.asList("ISSUED", "EXPIRED", "ACTIVATED").contains(state));
        NativeAuthWire.check(
                ("ISSUED".equals(state) && "SIGN_RECOVERY_PROOF".equals(data.get("next_action")))
                    || ("EXPIRED".equals(state) && "EXPLICIT_NEW_ACTIVATION".equals(data.get("next_action")))
                    || ("ACTIVATED".equals(state) && "FRESH_LOGIN_PROOF".equals(data.get("next_action")))
        );
        NativeAuthWire.check(data.containsKey("recorded_at") == "ACTIVATED".equals(state));
        if (data.containsKey("recorded_at")) {
            long recordedAt = NativeAuthWire.time(data.get("recorded_at"), 3);
            NativeAuthWire.check(recordedAt < expires);
        }
        NativeAuthWire.check(data.containsKey("challenge") == data.containsKey("message"));
        AndroidFirstActivationMessage parsed = null;
        if (data.containsKey("message")) {
            NativeAuthWire.check(enrollment && "ISSUED".equals(state));
            byte[] challenge = NativeRecoveryRecord.secret(data.get("challenge"));
            byte[] raw = NativeAuthWire.base64(data.get("message"), false, 2_048);
            parsed = binary(raw, challenge, record, expectedEnvironment, trustedSource, data.get("request_id"), expires);
        }
        if (!record.get("activation_request").isEmpty()) {
            NativeAuthWire.check(record.get("activation_request").equals(data.get("request_id")));
        }
        return new Activation(data, parsed);
    }

    private static AndroidFirstActivationMessage binary(
            byte[] encoded,
            byte[] challenge,
            NativeRecoveryRecord record,
            String expectedEnvironment,
            String trustedSource,
            String requestId,
            long expires) {
        ByteBuffer buffer = ByteBuffer.wrap(encoded);
        byte[] domain = "drabeDex:android-device-proof:v1\u0000".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        NativeAuthWire.check(java.util.Arrays.equals(bytes(buffer, domain.length), domain) && buffer.get() == 1);
        String environment = field(buffer, 32);
        NativeAuthWire.check("RECOVERY_ENROLL".equals(field(buffer, 32)));
        long account = buffer.getLong();
        String deviceId = field(buffer, 128);
        NativeAuthWire.check("ANDROID".equals(field(buffer, 16)));
        NativeAuthWire.check("ANDROID_KEYSTORE_EC_P256".equals(field(buffer, 64)));
        byte[] digest = bytes(buffer, 32);
        String signedRequestId = field(buffer, 128);
        NativeAuthWire.check(field(buffer, 128).isEmpty());
        String source = field(buffer, 512);
        long candidateVersion = buffer.getLong();
        NativeAuthWire.check(field(buffer, 128).isEmpty());
        NativeAuthWire.check(field(buffer, 128).isEmpty());
        NativeAuthWire.check(field(buffer, 16).isEmpty());
        long expiresSeconds = buffer.getLong();
        byte[] signedChallenge = bytes(buffer, 32);
        NativeAuthWire.check(!buffer.hasRemaining()
            && environment.equals(expectedEnvironment)
            && source.equals(trustedSource)
            && deviceId.equals(record.get("device_id"))
            && signedRequestId.equals(requestId)
            && candidateVersion > 0
            && account > 0
            && expiresSeconds == expires / 1_000
            && java.util.Arrays.equals(signedChallenge, challenge)
            && java.util.Arrays.equals(digest, record.digest()));
        if (!record.get("candidate_version").isEmpty()) {
            NativeAuthWire.check(candidateVersion == NativeAuthWire.positive(record.get("candidate_version")));
        }
        DeviceProofMessage message = new DeviceProofMessage(
            environment,
            DeviceProofMessage.Purpose.RECOVERY_ENROLL,
            account, deviceId,
            digest,
            signedRequestId,
            "", source, candidateVersion, "", "", "", expiresSeconds, signedChallenge);
        NativeAuthWire.check(java.util.Arrays.equals(encoded, message.canonicalBytes()));
        return AndroidFirstActivationMessage.recovery(message);
    }

    private static void sameCase(java.util.Map<String, String> data, String expectedCase) {
        if (expectedCase != null && !expectedCase.isEmpty()) {
            NativeAuthWire.check(expectedCase.equals(data.get("case_id")));
        }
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

    private static void exact(java.util.Map<String, String> data, String[] required, String... optional) {
        java.util.Set<String> names = new java.util.HashSet<>(data.keySet());
        for (String name : required) NativeAuthWire.check(names.remove(name));
        for (String name : optional) names.remove(name);
        NativeAuthWire.check(names.isEmpty());
    }
}
