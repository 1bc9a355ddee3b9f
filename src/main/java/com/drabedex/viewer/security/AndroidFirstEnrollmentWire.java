package com.drabedex.viewer.security;

import java.util.Arrays;
import java.util.Map;

/**
 * Strict decoders for the FIRST and NEW device enrollment replies
 * (/v1/auth/native/{first,new}/issue and /finish). Both carry one enrollment receipt: ISSUED with
 * a nonce and expiry, ENROLLED with the recorded time, or EXPIRED with the expiry.
 */
final class AndroidFirstEnrollmentWire {
    private AndroidFirstEnrollmentWire() {}

    /** Redacted view of one decoded enrollment receipt. */
    static final class Receipt {
        final String status;
        final String deviceId;
        final String requestId;
        final long candidateVersion;
        /** Set for ISSUED and EXPIRED. */
        final Long expiresAtUnixMilli;
        /** Set for ENROLLED. */
        final Long recordedAtUnixMilli;
        private final byte[] nonce;

        private Receipt(Map<String, String> data, byte[] nonce) {
            status = data.get("status");
            deviceId = data.get("device_id");
            requestId = data.get("request_id");
            candidateVersion = NativeAuthWire.positive(data.get("candidate_version"));
            expiresAtUnixMilli = data.containsKey("expires_at")
                ? NativeAuthWire.time(data.get("expires_at"), 3) : null;
            recordedAtUnixMilli = data.containsKey("recorded_at")
                ? NativeAuthWire.time(data.get("recorded_at"), 3) : null;
            this.nonce = nonce;
        }

        /** A copy of the enrollment nonce, or null when the receipt is not ISSUED. */
        byte[] nonce() { return nonce == null ? null : nonce.clone(); }

        @Override public String toString() { return "FirstEnrollmentReceipt[redacted]"; }
    }

    static Receipt decodeIssue(byte[] body) {
        return decode(body, false);
    }

    static Receipt decodeNewIssue(byte[] body) {
        return decode(body, true);
    }

    /** A NEW finish must name the device, request and candidate version of its issue. */
    static Receipt decodeNewFinish(byte[] body, Receipt issue) {
        try {
            NativeAuthWire.check(issue != null);
            Receipt finish = decode(body, true);
            NativeAuthWire.check(!"ISSUED".equals(finish.status) && same(finish, issue.deviceId,
                issue.requestId, issue.candidateVersion));
            return finish;
        } catch (RuntimeException error) {
            throw invalid();
        }
    }

    /**
     * A FIRST finish, checked against the stored KEY_CREATED record, so it also decodes the reply
     * of a finish resumed after a restart.
     */
    static Receipt decodeFirstRecovery(byte[] body, NativeFirstKeyRecord record) {
        try {
            NativeAuthWire.check(record != null && record.state == NativeFirstKeyRecord.State.KEY_CREATED);
            Receipt finish = decode(body, false);
            NativeAuthWire.check(!"ISSUED".equals(finish.status) && same(finish, record.deviceId,
                record.requestId, record.candidateVersion));
            return finish;
        } catch (RuntimeException error) {
            throw invalid();
        }
    }

    private static boolean same(Receipt receipt, String deviceId, String requestId, long candidateVersion) {
        return receipt.deviceId.equals(deviceId) && receipt.requestId.equals(requestId)
            && receipt.candidateVersion == candidateVersion;
    }

    /**
     * The data holds status, device_id, request_id and candidate_version, plus exactly the fields
     * of its status: nonce and expires_at for ISSUED, recorded_at for ENROLLED, expires_at for
     * EXPIRED. A NEW device id must be a valid native approval candidate (NND-...).
     */
    private static Receipt decode(byte[] body, boolean newDevice) {
        byte[] nonce = null;
        try {
            Map<String, String> data = NativeAuthWire.success(body).data;
            String status = data.get("status");
            if ("ISSUED".equals(status)) {
                NativeAuthWire.exactKeys(data, "status", "device_id", "request_id",
                    "candidate_version", "nonce", "expires_at");
                nonce = NativeAuthWire.base64(data.get("nonce"), true, 32);
                NativeAuthWire.nonzero32(nonce);
            } else if ("ENROLLED".equals(status)) {
                NativeAuthWire.exactKeys(data, "status", "device_id", "request_id",
                    "candidate_version", "recorded_at");
            } else {
                NativeAuthWire.check("EXPIRED".equals(status));
                NativeAuthWire.exactKeys(data, "status", "device_id", "request_id",
                    "candidate_version", "expires_at");
            }
            NativeAuthWire.label(data.get("device_id"), 128);
            NativeAuthWire.label(data.get("request_id"), 128);
            NativeAuthWire.check(!newDevice || NativeApprovalForms.validCandidate(data.get("device_id")));
            Receipt receipt = new Receipt(data, nonce);
            nonce = null;
            return receipt;
        } catch (RuntimeException error) {
            throw invalid();
        } finally {
            if (nonce != null) Arrays.fill(nonce, (byte) 0);
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("invalid native enrollment response");
    }
}
