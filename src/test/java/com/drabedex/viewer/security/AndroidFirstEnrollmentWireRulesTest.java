/*
 * Checks AndroidFirstEnrollmentWire's decoders on receipts built by receipt(). decodeIssue needs
 * an ISSUED status carrying exactly a nonce and expires_at. decodeNewIssue accepts only a
 * candidate-style device id. decodeFirstRecovery checks an ENROLLED receipt against a
 * NativeFirstKeyRecord. decodeNewFinish checks a finish against the Receipt its issue produced.
 * Each refused case varies one field or status from an accepted reply.
 */
package com.drabedex.viewer.security;

import static com.drabedex.viewer.security.NativeAuthWireRulesTest.refused;
import static com.drabedex.viewer.security.NativeAuthWireRulesTest.reply;
import static com.drabedex.viewer.security.NativeFirstKeyRecordRulesTest.filled;
import static com.drabedex.viewer.security.NativeFirstKeyRecordRulesTest.keyed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Enrollment replies: exactly the fields of their status, and only for this install's enrollment. */
public final class AndroidFirstEnrollmentWireRulesTest {
    private static final String NONCE = NativeFirstKeyRecord.rawUrl(filled(32, 4));
    private static final String EXPIRES = "2030-01-02T03:04:05.678Z";
    /**
     * A 36-character device id: "NND-", then 31 'A's and a final 'B'.
     */
    private static final String CANDIDATE = "NND-" + "A".repeat(31) + "B";

    /** A receipt for candidate version 7 with the fields of its status. */
    private static byte[] receipt(String status, String device, String request, String... more) throws Exception {
        // Copies the extra key/value strings to the front of an array 8 longer, then places
        // status, device_id, request_id and candidate_version "7" after them. With 4 extras, the
        // 12 strings hold the extras at 0 to 3 and the fixed pairs at 4 to 11.
        String[] all = java.util.Arrays.copyOf(more, more.length + 8);
        System.arraycopy(new String[] {"status", status, "device_id", device, "request_id", request,
            "candidate_version", "7"}, 0, all, more.length, 8);
        return reply(all);
    }

    private static byte[] issued(String device) throws Exception {
        // ISSUED for request-1, with the nonce and expiry that status needs.
        return receipt("ISSUED", device, "request-1", "nonce", NONCE, "expires_at", EXPIRES);
    }

    @Test
    public void eachStatusCarriesExactlyItsFields() throws Exception {
        AndroidFirstEnrollmentWire.Receipt issue = AndroidFirstEnrollmentWire.decodeIssue(issued("device-1"));
        // The nonce decodes back to the 32 bytes it was encoded from.
        assertArrayEquals(filled(32, 4), issue.nonce());
        // The expiry string converts to 1893553445678 Unix milliseconds, keeping its .678
        // fraction.
        assertEquals(Long.valueOf(1893553445678L), issue.expiresAtUnixMilli);
        // A recorded_at field on an ISSUED receipt is one field too many.
        refused(() -> AndroidFirstEnrollmentWire.decodeIssue(receipt("ISSUED", "device-1", "request-1", "nonce", NONCE,
            "expires_at", EXPIRES, "recorded_at", EXPIRES)));
        refused(() -> AndroidFirstEnrollmentWire.decodeIssue(receipt("ISSUED", "device-1", "request-1",
            "nonce", NativeFirstKeyRecord.rawUrl(new byte[32]), "expires_at", EXPIRES)));
        // PENDING, with no extra fields, is refused by decodeIssue.
        refused(() -> AndroidFirstEnrollmentWire.decodeIssue(receipt("PENDING", "device-1", "request-1")));
        // A NEW device is named as a native approval candidate.
        refused(() -> AndroidFirstEnrollmentWire.decodeNewIssue(issued("device-1")));
    }

    @Test
    public void aFinishForAnotherEnrollmentIsRefused() throws Exception {
        NativeFirstKeyRecord record = keyed();
        // An ENROLLED receipt for this record's device and request is accepted.
        assertEquals("ENROLLED", AndroidFirstEnrollmentWire.decodeFirstRecovery(
            receipt("ENROLLED", "device-1", "request-1", "recorded_at", EXPIRES), record).status);
        // The same receipt naming device-2 is refused.
        refused(() -> AndroidFirstEnrollmentWire.decodeFirstRecovery(
            receipt("ENROLLED", "device-2", "request-1", "recorded_at", EXPIRES), record));
        // decodeFirstRecovery refuses an ISSUED receipt.
        refused(() -> AndroidFirstEnrollmentWire.decodeFirstRecovery(issued("device-1"), record));
        // The identical ENROLLED receipt is refused against the record returned by enroll(), so
        // acceptance depends on the record's state as well as on the reply.
        refused(() -> AndroidFirstEnrollmentWire.decodeFirstRecovery(
            receipt("ENROLLED", "device-1", "request-1", "recorded_at", EXPIRES), record.enroll()));
        // The Receipt from this issue is the reference each new-device finish is checked against.
        AndroidFirstEnrollmentWire.Receipt issue = AndroidFirstEnrollmentWire.decodeNewIssue(issued(CANDIDATE));
        // EXPIRED with its expires_at is a valid finish for the same candidate and request.
        assertEquals("EXPIRED", AndroidFirstEnrollmentWire.decodeNewFinish(
            receipt("EXPIRED", CANDIDATE, "request-1", "expires_at", EXPIRES), issue).status);
        // A finish for request-2 does not belong to the issue for request-1.
        refused(() -> AndroidFirstEnrollmentWire.decodeNewFinish(
            receipt("ENROLLED", CANDIDATE, "request-2", "recorded_at", EXPIRES), issue));
    }
}
