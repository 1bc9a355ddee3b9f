/*
 * Narrows a DeviceProofMessage to a login proof. The constructor rejects any message without
 * LOGIN_PROOF purpose, with approval or session fields set, or with a trusted source not in the
 * android, name and sha256 form. It also rejects unpaired surrogates and expiries that overflow
 * milliseconds, and it keeps copies of the canonical bytes and the credential digest. The
 * accessors return fresh clones.
 */
package com.drabedex.viewer.security;

final class AndroidLoginProofMessage {

    private static final int MAX_BYTES = 2_048;

    final String environment;
    final long accountId;
    final String deviceId;
    final String requestId;
    final long expiresAtUnixMilli;
    final String trustedSource;
    final long candidateVersion;
    private final byte[] digest;
    private final byte[] canonical;

    AndroidLoginProofMessage(DeviceProofMessage original) {
        if (original == null
                || original.purpose != DeviceProofMessage.Purpose.LOGIN_PROOF
                || !original.initiatingSessionId.isEmpty()
                || !original.approverDeviceId.isEmpty()
                || !original.approverSessionId.isEmpty()
                || !original.approvalDecision.isEmpty()
                || !original.trustedSource.matches(
                        "android:[A-Za-z0-9_.]+:sha256:[0-9a-f]{64}")) {
            throw invalid();
        }
        unicode(original.environment);
        unicode(original.deviceId);
        unicode(original.requestId);
        try {
            // multiplyExact throws for expiries above Long.MAX_VALUE / 1000 seconds; the overflow
            // is rethrown as the same IllegalArgumentException.
            expiresAtUnixMilli = Math.multiplyExact(original.expiresAtEpochSeconds, 1000L);
        } catch (ArithmeticException failure) {
            throw invalid();
        }
        byte[] bytes = original.canonicalBytes();
        // The canonical encoding must be between 1 and 2,048 bytes long.
        if (bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw invalid();
        }
        environment = original.environment;
        accountId = original.accountId;
        deviceId = original.deviceId;
        requestId = original.requestId;
        trustedSource = original.trustedSource;
        candidateVersion = original.candidateVersion;
        digest = original.credentialDigest();
        canonical = bytes.clone();
    }

    byte[] credentialDigest() { return digest.clone(); }
    byte[] canonicalBytes() { return canonical.clone(); }

    @Override
    public String toString() {
        return "AndroidLoginProofMessage{redacted}";
    }

    private static void unicode(String value) {
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isHighSurrogate(character)) {
                index++;
                if (index >= value.length()
                        || !Character.isLowSurrogate(value.charAt(index))) {
                    throw invalid();
                }
            } else if (Character.isLowSurrogate(character)) {
                throw invalid();
            }
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("invalid original Android login proof");
    }
}
