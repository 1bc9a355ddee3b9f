package com.drabedex.viewer.security;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Versioned bytes a Keystore credential signs as device proof. */
public final class DeviceProofMessage {
    private static final byte[] DOMAIN =
            "drabeDex:android-device-proof:v1\u0000".getBytes(StandardCharsets.US_ASCII);

    public static final String PLATFORM = "ANDROID";
    public static final String CREDENTIAL_TYPE = "ANDROID_KEYSTORE_EC_P256";

    public enum Purpose {
        FIRST_ENROLL,
        NEW_DEVICE_ENROLL,
        LOGIN_PROOF,
        RECOVERY_ENROLL,
        DEVICE_APPROVAL
    }

    public final String environment;
    public final Purpose purpose;
    public final long accountId;
    public final String deviceId;
    private final byte[] credentialDigest;
    public final String requestId;
    public final String initiatingSessionId;
    public final String trustedSource;
    public final long candidateVersion;
    public final String approverDeviceId;
    public final String approverSessionId;
    public final String approvalDecision;
    public final long expiresAtEpochSeconds;
    private final byte[] challenge;

    public DeviceProofMessage(String environment, Purpose purpose, long accountId,
            String deviceId, byte[] credentialDigest, String requestId,
            String initiatingSessionId, String trustedSource, long candidateVersion,
            String approverDeviceId, String approverSessionId, String approvalDecision,
            long expiresAtEpochSeconds, byte[] challenge) {
        this.environment = label(environment, 32, false);
        if (purpose == null) throw new IllegalArgumentException("purpose");
        this.purpose = purpose;
        if (accountId <= 0 || candidateVersion <= 0 || expiresAtEpochSeconds <= 0) {
            throw new IllegalArgumentException("invalid numeric context");
        }
        this.accountId = accountId;
        this.deviceId = label(deviceId, 128, false);
        this.credentialDigest = exact(credentialDigest, 32, "credential digest");
        this.requestId = label(requestId, 128, false);
        this.initiatingSessionId = label(initiatingSessionId, 128, true);
        this.trustedSource = label(trustedSource, 512, false);
        this.candidateVersion = candidateVersion;
        this.approverDeviceId = label(approverDeviceId, 128, true);
        this.approverSessionId = label(approverSessionId, 128, true);
        this.approvalDecision = label(approvalDecision, 16, true);
        this.expiresAtEpochSeconds = expiresAtEpochSeconds;
        this.challenge = exact(challenge, 32, "challenge");

        if (purpose == Purpose.DEVICE_APPROVAL) {
            if (this.approverDeviceId.isEmpty() || this.approverSessionId.isEmpty()
                    || this.approverDeviceId.equals(this.deviceId) || (!"GRANT".equals(
                    this.approvalDecision) && !"DENY".equals(this.approvalDecision))) {
                throw new IllegalArgumentException("invalid approval context");
            }
        } else if (!this.approverDeviceId.isEmpty() || !this.approverSessionId.isEmpty()
                || !this.approvalDecision.isEmpty()) {
            throw new IllegalArgumentException("unexpected approval context");
        }
    }

    public byte[] credentialDigest() {
        return credentialDigest.clone();
    }

    public byte[] canonicalBytes() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.write(DOMAIN);
            output.writeByte(1);
            field(output, environment);
            field(output, purpose.name());
            output.writeLong(accountId);
            field(output, deviceId);
            field(output, PLATFORM);
            field(output, CREDENTIAL_TYPE);
            output.write(credentialDigest);
            field(output, requestId);
            field(output, initiatingSessionId);
            field(output, trustedSource);
            output.writeLong(candidateVersion);
            field(output, approverDeviceId);
            field(output, approverSessionId);
            field(output, approvalDecision);
            output.writeLong(expiresAtEpochSeconds);
            output.write(challenge);
            output.flush();
            return buffer.toByteArray();
        } catch (IOException impossible) {
            throw new AssertionError(impossible);
        }
    }

    private static void field(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeShort(bytes.length);
        output.write(bytes);
    }

    private static String label(String value, int maxBytes, boolean emptyAllowed) {
        if (value == null || (!emptyAllowed && value.isEmpty()) || !value.trim().equals(value)
                || value.indexOf('\u0000') >= 0 || value.indexOf('\r') >= 0
                || value.indexOf('\n') >= 0
                || value.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
            throw new IllegalArgumentException("invalid context label");
        }
        return value;
    }

    private static byte[] exact(byte[] value, int bytes, String name) {
        if (value == null || value.length != bytes || Arrays.equals(value, new byte[bytes])) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value.clone();
    }
}
