/*
 * Builds the insertion-ordered string maps posted for native device approval. context carries only
 * the candidate identifier, issue carries the intent fields, and record checks a signed proof
 * against the issued signing bytes before adding the transcript to those fields. Every validation
 * failure surfaces as the same IllegalArgumentException message, and every temporary byte array is
 * zeroed in a finally block, on both success and failure.
 */
package com.drabedex.viewer.security;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Typed approval form values. */
final class NativeApprovalForms {
    private NativeApprovalForms() {}

    /** Validates an opaque web or native candidate identifier. */
    static boolean validCandidate(String candidateDeviceId) {
        byte[] decoded = null;
        try {
            // The 48-character cap covers both shapes: "DEV_" plus 43 characters is 47, and "NND-"
            // plus 32 is 36.
            require(candidateDeviceId != null && candidateDeviceId.length() <= 48);
            boolean web = candidateDeviceId.matches("DEV_[A-Za-z0-9_-]{43}");
            boolean nativeDevice = candidateDeviceId.matches("NND-[A-Za-z0-9_-]{32}");
            require(web || nativeDevice);
            // Expected decoded size follows from six bits per character: 43 characters give 258
            // bits, so 32 whole bytes, and 32 characters give exactly 24 bytes.
            int length = web ? 32 : 24;
            decoded = NativeAuthWire.base64(candidateDeviceId.substring(4), true, length);
            // A decode of the wrong size or one that is entirely zero bytes is rejected.
            require(decoded.length == length && !Arrays.equals(decoded, new byte[length]));
            return true;
        } catch (RuntimeException invalid) {
            return false;
        } finally {
            if (decoded != null) Arrays.fill(decoded, (byte) 0);
        }
    }

    static Map<String, String> context(AndroidUserVerifiedApprovalWire.ExpectedSession expected) {
        // Only a candidate identifier that passes validCandidate produces a form; otherwise the
        // generic invalid exception is thrown.
        require(expected != null && validCandidate(expected.candidateDeviceId));
        Map<String, String> form = new LinkedHashMap<>();
        form.put("candidate_device_id", expected.candidateDeviceId);
        return form;
    }

    /** Intent fields only; no signing bytes or signature. */
    static Map<String, String> issue(AndroidUserVerifiedApprovalWire.Context context,
                                     ViewerNativeApprovalRuntime.Decision decision) {
        require(context != null && decision != null);
        // The decision's name() must be GRANT or DENY, which intent enforces along with distinct
        // positive credential ids.
        return intent(context.candidateCredentialId, context.signerCredentialId, decision.name());
    }

    /** Checks the proof against the issued signing bytes and wipes all copies afterwards. */
    static Map<String, String> record(AndroidUserVerifiedApprovalWire.Context context,
                                      AndroidUserVerifiedApprovalWire.Issue issue,
                                      AndroidUserVerifiedDeviceProof.SignedApproval proof) {
        byte[] verifierSigningBytes = null;
        byte[] recordSigningBytes = null;
        byte[] recordSignature = null;
        try {
            // The issue must belong to this context, and the proof must name the same request id
            // and decision before any bytes are compared.
            require(context != null && issue != null && proof != null
                    && issue.belongsTo(context) && issue.requestId.equals(proof.requestId)
                    && issue.signableMessage.decision.equals(proof.decision));
            verifierSigningBytes = proof.canonicalBytes();
            recordSigningBytes = issue.signingBytes();
            recordSignature = proof.signatureDer();
            // The proof's canonical bytes must equal the issued signing bytes byte for byte, so a
            // proof over any other message is refused.
            require(java.util.Arrays.equals(verifierSigningBytes, recordSigningBytes));
            // recordValues encodes the arrays into strings, so the returned form stays usable
            // after the finally block zeroes the arrays.
            return recordValues(context.candidateCredentialId, context.signerCredentialId,
                    issue.signableMessage.decision, issue.challenge, issue.requestId,
                    verifierSigningBytes, recordSignature);
        } catch (RuntimeException malformed) { throw invalid(); }
        finally {
            wipe(verifierSigningBytes);
            wipe(recordSigningBytes);
            wipe(recordSignature);
        }
    }

    /** Validates the signed transcript and adds it to the intent fields. */
    static Map<String, String> recordValues(long candidate, long signer, String decision,
                                            String canonicalChallenge, String requestId,
                                            byte[] signingBytes, byte[] signatureDer) {
        byte[] challenge = null;
        try {
            Map<String, String> form = intent(candidate, signer, decision);
            // The request id is checked through NativeAuthWire.label with a 128 limit.
            NativeAuthWire.label(requestId, 128);
            // The challenge is decoded only to check its size and nonzero content; the form stores
            // the original string.
            challenge = NativeAuthWire.base64(canonicalChallenge, true, 32);
            NativeAuthWire.nonzero32(challenge);
            // Signing bytes must be 1 to 2048 bytes and the DER signature 8 to 80 bytes.
            require(signingBytes != null && signingBytes.length > 0 && signingBytes.length <= 2048
                    && signatureDer != null && signatureDer.length >= 8 && signatureDer.length <= 80);
            form.put("challenge", canonicalChallenge);
            form.put("challenge_request_id", requestId);
            form.put("signing_bytes", NativeFirstKeyRecord.rawUrl(signingBytes));
            form.put("android_signature", NativeFirstKeyRecord.rawUrl(signatureDer));
            return form;
        } catch (RuntimeException malformed) { throw invalid(); }
        finally {
            if (challenge != null) Arrays.fill(challenge, (byte) 0);
        }
    }

    static Map<String, String> intent(long candidate, long signer, String decision) {
        // Both ids must be positive and different, and the decision must be exactly GRANT or DENY;
        // a LinkedHashMap keeps the field order fixed.
        require(candidate > 0 && signer > 0 && candidate != signer
                && ("GRANT".equals(decision) || "DENY".equals(decision)));
        Map<String, String> form = new LinkedHashMap<>();
        form.put("candidate_credential_id", Long.toString(candidate));
        form.put("signer_credential_id", Long.toString(signer));
        form.put("decision", decision);
        return form;
    }

	    /**
	     * Because failures throw this exception, callers that catch RuntimeException rethrow the
	     * same generic message.
	     */
	    private static void require(boolean valid) { if (!valid) throw invalid(); }
	    private static IllegalArgumentException invalid() { return new IllegalArgumentException("invalid native approval form"); }
	    private static void wipe(byte[] value) { if (value != null) Arrays.fill(value, (byte) 0); }
}
