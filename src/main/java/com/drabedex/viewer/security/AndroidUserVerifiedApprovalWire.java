package com.drabedex.viewer.security;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/** Strict validation for the Android user-verified native-device approval contract. */
final class AndroidUserVerifiedApprovalWire {
    private static final byte[] DOMAIN =
            "drabeDex:native-device-approval:v2\u0000".getBytes(StandardCharsets.US_ASCII);

    private AndroidUserVerifiedApprovalWire() {
    }

    /** Exact current-session context for an approval issue. */
    static final class ExpectedSession {
        final String uid;
        final String sid;
        final String deviceId;
        final String candidateDeviceId;

        ExpectedSession(String uid, String sid, String deviceId,
                String candidateDeviceId) {
            try {
                publicId(uid);
                publicId(sid);
                publicId(deviceId);
                webCandidate(candidateDeviceId);
                NativeAuthWire.check(!deviceId.equals(candidateDeviceId));
            } catch (RuntimeException error) {
                throw invalid();
            }
            this.uid = uid;
            this.sid = sid;
            this.deviceId = deviceId;
            this.candidateDeviceId = candidateDeviceId;
        }

        @Override public String toString() {
            return "ApprovalExpectedSession[redacted]";
        }
    }

    /** Issue context bound to the session it was decoded for. */
    static final class Context {
        final String httpRequestId;
        final String uid;
        final String sid;
        final String candidateDeviceId;
        final String signerDeviceId;
        final long candidateCredentialId;
        final long signerCredentialId;
        private final ExpectedSession originalSession;

        private Context(NativeAuthWire.Envelope envelope, ExpectedSession expected,
                long candidate, long signer) {
            httpRequestId = envelope.httpRequestId;
            uid = expected.uid;
            sid = expected.sid;
            candidateDeviceId = expected.candidateDeviceId;
            signerDeviceId = expected.deviceId;
            candidateCredentialId = candidate;
            signerCredentialId = signer;
            originalSession = expected;
        }

        boolean belongsTo(ExpectedSession expected) {
            return expected == originalSession;
        }

        @Override public String toString() {
            return "ApprovalContext[redacted]";
        }
    }

    /** Exact expectations for this Android device before signing a challenge. */
    static final class ExpectedSigner {
        final String environment;
        final String policyVersion;
        final String trustedSource;
        private final byte[] digest;

        ExpectedSigner(String environment, String policyVersion, String trustedSource,
                byte[] digest) {
            try {
                NativeAuthWire.label(environment, 32);
                NativeAuthWire.label(policyVersion, 64);
                NativeAuthWire.label(trustedSource, 512);
                NativeAuthWire.check(trustedSource.matches(
                        "android:[A-Za-z0-9_.]+:sha256:[0-9a-f]{64}"));
                NativeAuthWire.nonzero32(digest);
            } catch (RuntimeException error) {
                throw invalid();
            }
            this.environment = environment;
            this.policyVersion = policyVersion;
            this.trustedSource = trustedSource;
            this.digest = digest.clone();
        }

        byte[] credentialDigest() {
            return digest.clone();
        }

        @Override public String toString() {
            return "ApprovalExpectedSigner[redacted]";
        }
    }

    /** Exact issue data; the original message retains the decision and expected signer. */
    static final class Issue {
        final String httpRequestId;
        final String requestId;
        final String challenge;
        final long expiresAtUnixMilli;
        final NativeApprovalV2Message signableMessage;
        private final Context originalContext;
        private final byte[] signingBytes;

        private Issue(NativeAuthWire.Envelope envelope, Context context, String challenge,
                NativeApprovalV2Message message, byte[] signingBytes) {
            httpRequestId = envelope.httpRequestId;
            requestId = message.requestId;
            this.challenge = challenge;
            expiresAtUnixMilli = message.expiresAtUnixMilli;
            signableMessage = message;
            originalContext = context;
            this.signingBytes = signingBytes.clone();
        }

        byte[] signingBytes() {
            return signingBytes.clone();
        }

        boolean belongsTo(Context expected) {
            return expected == originalContext;
        }

        @Override public String toString() {
            return "ApprovalIssue[redacted]";
        }
    }

    /** Redacted view of a recorded approval decision. */
    static final class Receipt {
        final String httpRequestId;
        final String requestId;
        final String decision;
        final long decisionId;
        final long trustVersion;
        final long recordedAtUnixMilli;
        private final Issue originalIssue;

        private Receipt(NativeAuthWire.Envelope envelope, Issue issue,
                long decisionId, long trustVersion, long recordedAtUnixMilli) {
            httpRequestId = envelope.httpRequestId;
            requestId = issue.requestId;
            decision = issue.signableMessage.decision;
            this.decisionId = decisionId;
            this.trustVersion = trustVersion;
            this.recordedAtUnixMilli = recordedAtUnixMilli;
            originalIssue = issue;
        }

        boolean belongsTo(Issue expected) {
            return expected == originalIssue;
        }

        @Override public String toString() {
            return "ApprovalReceipt[redacted]";
        }
    }

    static Context decodeContext(byte[] envelope, ExpectedSession expected) {
        try {
            NativeAuthWire.check(expected != null);
            NativeAuthWire.Envelope wire = NativeAuthWire.success(envelope);
            Map<String, String> fields = wire.data;
            NativeAuthWire.exactKeys(fields,
                    "uid", "sid", "candidate_device_id", "candidate_credential_id",
                    "signer_device_id", "signer_credential_id");
            NativeAuthWire.check(expected.uid.equals(fields.get("uid"))
                    && expected.sid.equals(fields.get("sid"))
                    && expected.deviceId.equals(fields.get("signer_device_id"))
                    && expected.candidateDeviceId.equals(fields.get("candidate_device_id")));
            long candidate = NativeAuthWire.positive(fields.get("candidate_credential_id"));
            long signer = NativeAuthWire.positive(fields.get("signer_credential_id"));
            NativeAuthWire.check(candidate != signer);
            return new Context(wire, expected, candidate, signer);
        } catch (RuntimeException error) {
            throw invalid();
        }
    }

    static Issue decodeIssue(byte[] envelope, Context context,
            ExpectedSigner expectedSigner, String decision) {
        try {
            NativeAuthWire.check(context != null && expectedSigner != null);
            NativeAuthWire.check("GRANT".equals(decision) || "DENY".equals(decision));
            NativeAuthWire.Envelope wire = NativeAuthWire.success(envelope);
            Map<String, String> fields = wire.data;
            NativeAuthWire.exactKeys(fields,
                    "challenge", "challenge_request_id", "expires_at", "signing_bytes");
            String requestId = fields.get("challenge_request_id");
            NativeAuthWire.check(wire.httpRequestId.equals(requestId));
            byte[] nonce = NativeAuthWire.base64(fields.get("challenge"), true, 32);
            NativeAuthWire.nonzero32(nonce);
            long expires = NativeAuthWire.time(fields.get("expires_at"), 3);
            NativeAuthWire.check(expires > 0);
            byte[] signingWire = NativeAuthWire.base64(fields.get("signing_bytes"), true, 2048);
            Parsed parsed = message(signingWire);
            NativeApprovalV2Message message = parsed.message;
            NativeAuthWire.check(message.environment.equals(expectedSigner.environment)
                    && message.policyVersion.equals(expectedSigner.policyVersion)
                    && message.signer.trustedSource.equals(expectedSigner.trustedSource)
                    && Arrays.equals(message.signer.credentialDigest(),
                            expectedSigner.digest)
                    && message.requestId.equals(requestId)
                    && message.expiresAtUnixMilli == expires
                    && message.decision.equals(decision)
                    && message.candidate.devicePublicId.equals(context.candidateDeviceId)
                    && message.candidate.credentialId == context.candidateCredentialId
                    && originalCandidateFamily(message.candidate)
                    && message.signer.devicePublicId.equals(context.signerDeviceId)
                    && message.signer.credentialId == context.signerCredentialId
                    && message.signer.sessionId.equals(context.sid)
                    && "ANDROID".equals(message.signer.platform)
                    && "ANDROID_KEYSTORE_EC_P256".equals(
                            message.signer.credentialType));
            NativeAuthWire.check(Arrays.equals(message.canonicalBytes(), signingWire));
            NativeAuthWire.check(Arrays.equals(parsed.challenge, nonce));
            return new Issue(wire, context, fields.get("challenge"), message, signingWire);
        } catch (RuntimeException error) {
            throw invalid();
        }
    }

    private static boolean originalCandidateFamily(NativeApprovalV2Message.Candidate candidate) {
        if (candidate == null || !NativeApprovalForms.validCandidate(candidate.devicePublicId)) {
            return false;
        }
        if (candidate.devicePublicId.startsWith("DEV_")) {
            return "WEB".equals(candidate.platform)
                    && "WEB_AUTHN".equals(candidate.credentialType);
        }
        return candidate.devicePublicId.startsWith("NND-")
                && ("ANDROID".equals(candidate.platform)
                        && "ANDROID_KEYSTORE_EC_P256".equals(candidate.credentialType)
                        || "IOS".equals(candidate.platform)
                        && "IOS_APP_ATTEST".equals(candidate.credentialType));
    }

    static Receipt decodeRecord(byte[] envelope, Issue issue) {
        try {
            NativeAuthWire.check(issue != null);
            NativeAuthWire.Envelope wire = NativeAuthWire.success(envelope);
            Map<String, String> fields = wire.data;
            NativeAuthWire.exactKeys(fields,
                    "decision_id", "decision", "request_id", "trust_version", "recorded_at");
            NativeAuthWire.check(issue.requestId.equals(fields.get("request_id"))
                    && issue.signableMessage.decision.equals(fields.get("decision")));
            long decisionId = NativeAuthWire.positive(fields.get("decision_id"));
            long trustVersion = NativeAuthWire.positive(fields.get("trust_version"));
            NativeAuthWire.check(issue.signableMessage.trustVersion < Long.MAX_VALUE
                    && trustVersion == issue.signableMessage.trustVersion + 1);
            long recordedAt = NativeAuthWire.time(fields.get("recorded_at"), 3);
            NativeAuthWire.check(recordedAt > 0);
            return new Receipt(wire, issue, decisionId, trustVersion, recordedAt);
        } catch (RuntimeException error) {
            throw invalid();
        }
    }

    private static Parsed message(byte[] signingBytes) {
        Reader reader = new Reader(signingBytes);
        NativeAuthWire.check(Arrays.equals(reader.bytes(DOMAIN.length), DOMAIN)
                && reader.byteValue() == 2);
        NativeAuthWire.check("DEVICE_APPROVAL".equals(reader.label(32)));
        String environment = reader.label(32);
        long accountId = reader.positive();
        long candidateVersion = reader.positive();
        long trustVersion = reader.positive();
        String requestId = reader.label(128);
        long expires = reader.positive();
        byte[] nonce = reader.digest();
        NativeApprovalV2Message.Candidate candidate = new NativeApprovalV2Message.Candidate(
                reader.positive(), reader.positive(), reader.positive(),
                reader.label(128), reader.label(32), reader.label(64), reader.digest(),
                reader.positive());
        NativeApprovalV2Message.Signer signer = new NativeApprovalV2Message.Signer(
                reader.positive(), reader.positive(), reader.positive(),
                reader.label(128), reader.label(32), reader.label(64),
                reader.digest(), reader.label(128), reader.label(512));
        String decision = reader.label(32);
        String policyVersion = reader.label(64);
        // Trailing bytes are not allowed.
        NativeAuthWire.check(reader.offset == signingBytes.length);
        return new Parsed(new NativeApprovalV2Message(environment, accountId,
                candidateVersion, trustVersion, requestId, expires, nonce, candidate, signer,
                decision, policyVersion), nonce);
    }

    private static void publicId(String value) {
        NativeAuthWire.check(value != null && value.matches("[A-Za-z0-9_-]{1,48}"));
    }

    private static void webCandidate(String value) {
        publicId(value);
        NativeAuthWire.check(NativeApprovalForms.validCandidate(value));
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("invalid Android approval response");
    }

    private static final class Reader {
        private final byte[] wire;
        private int offset;

        Reader(byte[] wire) { this.wire = wire; }

        byte[] bytes(int count) {
            NativeAuthWire.check(count >= 0 && count <= wire.length - offset);
            byte[] result = Arrays.copyOfRange(wire, offset, offset + count);
            offset += count;
            return result;
        }

        int byteValue() {
            NativeAuthWire.check(offset < wire.length);
            return wire[offset++] & 0xff;
        }

        long positive() {
            NativeAuthWire.check(wire.length - offset >= Long.BYTES);
            long result = 0;
            for (int index = 0; index < Long.BYTES; index++) {
                result = result << 8 | byteValue();
            }
            NativeAuthWire.check(result > 0);
            return result;
        }

        String label(int maximum) {
            int length = (byteValue() << 8) | byteValue();
            NativeAuthWire.check(length > 0 && length <= maximum);
            String result = NativeAuthWire.utf8(bytes(length));
            NativeAuthWire.label(result, maximum);
            return result;
        }

        byte[] digest() {
            byte[] value = bytes(32);
            NativeAuthWire.nonzero32(value);
            return value;
        }
    }

    private static final class Parsed {
        final NativeApprovalV2Message message;
        final byte[] challenge;
        Parsed(NativeApprovalV2Message message, byte[] challenge) {
            this.message = message;
            this.challenge = challenge;
        }
    }
}
