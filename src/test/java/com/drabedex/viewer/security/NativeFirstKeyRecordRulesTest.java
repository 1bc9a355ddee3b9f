/*
 * Builds NativeFirstKeyRecord values through each enrollment step, from byte arrays filled with
 * one repeated value, and checks through the shared refused helper that calling a step out of
 * order throws IllegalArgumentException. The second test round-trips one record per step through
 * encode and decode byte for byte, then edits the enrolled record's encoded text in five ways and
 * expects decode to refuse each edit.
 */
package com.drabedex.viewer.security;

import static com.drabedex.viewer.security.NativeAuthWireRulesTest.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drabedex.viewer.security.NativeFirstKeyRecord.State;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The first-key enrollment record: steps only in order, and a stored record read back exactly. */
public final class NativeFirstKeyRecordRulesTest {
    static final String SOURCE = "android:com.drabedex.viewer:sha256:" + "0a".repeat(32);
    /**
     * 91 bytes of the value 5, passed to key() as the public key, with its SHA-256 as the
     * commitment that the last tamper case below breaks.
     */
    static final byte[] SPKI = filled(91, 5);
    /**
     * A valid activation key made from 32 bytes of 9, so it differs from the one issued() prepares
     * from 32 bytes of 3 and renewal has something new to install.
     */
    private static final String FRESH = NativeFirstKeyRecord.rawUrl(filled(32, 9));

    static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    static byte[] sha256(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    static NativeFirstKeyRecord issued() {
        // The three prepared keys come from 32-byte arrays of 1, 2 and 3; issue adds device-1,
        // request-1, candidate version 7, a nonce of 32 bytes of 4 and an expiry in Unix
        // milliseconds.
        return NativeFirstKeyRecord.prepared(NativeFirstKeyRecord.rawUrl(filled(32, 1)),
                NativeFirstKeyRecord.rawUrl(filled(32, 2)), NativeFirstKeyRecord.rawUrl(filled(32, 3)))
            .issue("device-1", "request-1", 7, filled(32, 4), 1893553445678L);
    }

    /** KEY_CREATED for device-1, request-1, candidate version 7. */
    static NativeFirstKeyRecord keyed() throws Exception {
        return issued().key("alias-1", SOURCE, SPKI, sha256(SPKI), List.of(filled(40, 6), filled(40, 7)));
    }

    @Test
    public void stepsRunOnlyInOrder() throws Exception {
        NativeFirstKeyRecord issued = issued();
        // A prepared record with the same three keys as issued, so it differs only by the missing
        // issue step.
        NativeFirstKeyRecord prepared = NativeFirstKeyRecord.prepared(issued.installId, issued.enrollmentKey, issued.activationKey);
        NativeFirstKeyRecord keyed = keyed();
        NativeFirstKeyRecord enrolled = keyed.enroll();
        NativeFirstKeyRecord activated = enrolled.activate(2);
        // Each refusal pairs a step with a state it may not follow: keying before issue, issuing
        // twice, enrolling without a key, activating before enrollment.
        refused(() -> prepared.key("alias-1", SOURCE, SPKI, sha256(SPKI), List.of(filled(40, 6), filled(40, 7))));
        refused(() -> issued.issue("device-1", "request-1", 7, filled(32, 4), 1893553445678L));
        refused(issued::enroll);
        refused(() -> keyed.activate(2));
        // activate(1) is refused here, while activate(2) and activate(3) succeed on enrolled
        // records in this class.
        refused(() -> enrolled.activate(1));
        refused(() -> activated.renewActivation(FRESH));
        // Renewal is refused on an activated record and, on an enrolled one, when given the
        // activation key it already holds.
        refused(() -> enrolled.renewActivation(enrolled.activationKey));
        // The spent nonce and the enrollment expiry go with the finish.
        assertNull(enrolled.nonce());
        assertNull(enrolled.expiresAtUnixMilli);
        NativeFirstKeyRecord renewed = enrolled.renewActivation(FRESH);
        assertEquals(State.ENROLLED, renewed.state);
        assertEquals(FRESH, renewed.activationKey);
    }

    @Test
    public void aRecordReadsBackExactlyAndATamperedOneIsRefused() throws Exception {
        NativeFirstKeyRecord enrolled = keyed().enroll();
        for (NativeFirstKeyRecord record : List.of(issued(), keyed(), enrolled, enrolled.activate(3))) {
            // Decoding then re-encoding must give identical bytes, so any field that decode drops
            // or rewrites fails the assertion below.
            NativeFirstKeyRecord again = NativeFirstKeyRecord.decode(record.encode());
            assertEquals(record.state, again.state);
            assertArrayEquals(record.encode(), again.encode());
        }
        String text = new String(enrolled.encode(), StandardCharsets.UTF_8);
        for (String[] tamper : new String[][] {
            {"\"ENROLLED\"", "\"KEY_CREATED\""}, // a step back without its nonce
            {"\"ENROLLED\"", "\"ACTIVATED\""}, // activated without a trust version
            {"\"nonce\":\"\"", "\"nonce\":\"" + NativeFirstKeyRecord.rawUrl(filled(32, 4)) + "\""},
            {"\"trust_version\":\"\"", "\"trust_version\":\"\",\"trust_version\":\"\""},
            // the key's commitment is the SHA-256 of its public key
            {NativeFirstKeyRecord.rawUrl(sha256(SPKI)), NativeFirstKeyRecord.rawUrl(sha256(FRESH.getBytes()))}}) {
            String changed = text.replace(tamper[0], tamper[1]);
            // Proves the replacement matched, so a pattern that finds nothing in the text cannot
            // make the refusal pass with an unchanged record.
            assertEquals(false, changed.equals(text));
            refused(() -> NativeFirstKeyRecord.decode(changed.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
