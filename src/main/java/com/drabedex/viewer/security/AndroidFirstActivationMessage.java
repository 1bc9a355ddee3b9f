/*
 * Takes a DeviceProofMessage of one enrollment purpose and keeps a checked copy of its identity
 * fields, credential digest and canonical bytes. The package constructor expects FIRST_ENROLL,
 * newDevice expects NEW_DEVICE_ENROLL and recovery expects RECOVERY_ENROLL. Each path checks that
 * the message has no session or approver fields, has an Android source identity and has canonical
 * bytes of 1 to 2048 bytes, and it converts expiry from seconds to milliseconds.
 */
package com.drabedex.viewer.security;

/** Validated copy of the original FIRST enrollment context. */
final class AndroidFirstActivationMessage {
    /**
     * Upper bound on the canonical message length; an empty message is rejected as well.
     */
    private static final int MAX_BYTES = 2048;
    final DeviceProofMessage.Purpose purpose;
    final String environment, deviceId, requestId, trustedSource;
    final long accountId, candidateVersion, expiresAtUnixMilli;
    private final byte[] digest, canonical;

    AndroidFirstActivationMessage(DeviceProofMessage original) {
        this(original, DeviceProofMessage.Purpose.FIRST_ENROLL);
    }

    static AndroidFirstActivationMessage newDevice(DeviceProofMessage original) {
        return new AndroidFirstActivationMessage(
                original, DeviceProofMessage.Purpose.NEW_DEVICE_ENROLL);
    }

    static AndroidFirstActivationMessage recovery(DeviceProofMessage original) {
        return new AndroidFirstActivationMessage(
                original, DeviceProofMessage.Purpose.RECOVERY_ENROLL);
    }

    private AndroidFirstActivationMessage(
            DeviceProofMessage original, DeviceProofMessage.Purpose expected) {
        // The purpose must match the factory used, and the initiating session, approver device,
        // approver session and approval decision must all be empty strings.
        if (original == null || original.purpose != expected
                || !original.initiatingSessionId.isEmpty()
                || !original.approverDeviceId.isEmpty()
                || !original.approverSessionId.isEmpty()
                || !original.approvalDecision.isEmpty())
            throw new IllegalArgumentException("original FIRST context without Session or approver required");
        // Same shape that AndroidDeviceProof.sourceIdentity produces: package name, then 64
        // lowercase hex digits.
        if (!original.trustedSource.matches("android:[A-Za-z0-9_.]+:sha256:[0-9a-f]{64}"))
            throw new IllegalArgumentException("Android source required");
        try {
            // Seconds to milliseconds, for example 120 becomes 120000; a value too large to fit a
            // long as milliseconds is rethrown as IllegalArgumentException.
            expiresAtUnixMilli = Math.multiplyExact(original.expiresAtEpochSeconds, 1_000L);
        } catch (ArithmeticException overflow) {
            throw new IllegalArgumentException("FIRST expiry overflows milliseconds", overflow);
        }
        byte[] source = original.canonicalBytes();
        if (source.length == 0 || source.length > MAX_BYTES)
            throw new IllegalArgumentException("FIRST canonical message size");
        purpose = expected; environment = original.environment;
        accountId = original.accountId; deviceId = original.deviceId;
        requestId = original.requestId; trustedSource = original.trustedSource;
        candidateVersion = original.candidateVersion;
        // The digest comes from the original's accessor and the canonical bytes are cloned again;
        // both accessors below return fresh copies on each call.
        digest = original.credentialDigest(); canonical = source.clone();
    }

    byte[] credentialDigest() { return digest.clone(); }
    byte[] canonicalBytes() { return canonical.clone(); }
}
