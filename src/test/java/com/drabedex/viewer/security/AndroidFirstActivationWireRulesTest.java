/*
 * Checks how AndroidFirstActivationWire decodes activation replies against a fixed Expected made
 * of "production", SOURCE, device-1, candidate version 7, trust version 1 and DIGEST. An issue
 * reply carries the message to sign in Base64 and its challenge through rawUrl. decodeIssue
 * accepts it only when that message rebuilds to exactly GOOD's canonical bytes. decodeFinish
 * accepts only an ACTIVATED reply one trust version up that was recorded before its expiry. Each
 * refused case changes a single field of an accepted one.
 */
package com.drabedex.viewer.security;

import static com.drabedex.viewer.security.NativeAuthWireRulesTest.refused;
import static com.drabedex.viewer.security.NativeAuthWireRulesTest.reply;
import static com.drabedex.viewer.security.NativeFirstKeyRecordRulesTest.SOURCE;
import static com.drabedex.viewer.security.NativeFirstKeyRecordRulesTest.filled;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.drabedex.viewer.security.DeviceProofMessage.Purpose;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

/** Activation replies: only for the enrolled key of this install, its message rebuilt byte for byte. */
public final class AndroidFirstActivationWireRulesTest {
    private static final byte[] DIGEST = filled(32, 8);
    private static final byte[] CHALLENGE = filled(32, 9);
    private static final AndroidFirstActivationWire.Expected EXPECTED =
        new AndroidFirstActivationWire.Expected("production", SOURCE, "device-1", 7, 1, DIGEST);

    /**
     * The one message an issue reply may carry: FIRST_ENROLL for device-1 with DIGEST, request
     * activation-1 and CHALLENGE.
     */
    private static final byte[] GOOD = message(Purpose.FIRST_ENROLL, "device-1", DIGEST, "activation-1", CHALLENGE);

    /**
     * All other DeviceProofMessage fields are fixed, so two messages built here differ only in
     * these five arguments, and canonicalBytes() gives the exact bytes that are compared.
     */
    private static byte[] message(Purpose purpose, String device, byte[] digest, String request, byte[] challenge) {
        return new DeviceProofMessage("production", purpose, 42, device, digest, request, "", SOURCE, 7,
            "", "", "", 1893553445L, challenge).canonicalBytes();
    }

    /**
     * The reply's own fields always name activation-1, candidate 7, trust 1 and CHALLENGE; only
     * device_id and the embedded message vary.
     */
    private static byte[] issued(String device, byte[] message) throws Exception {
        return reply("state", "ISSUED", "request_id", "activation-1", "device_id", device,
            "candidate_version", "7", "trust_version", "1", "expires_at", "2030-01-02T03:04:05.678Z",
            "challenge", NativeFirstKeyRecord.rawUrl(CHALLENGE), "message", Base64.getEncoder().encodeToString(message));
    }

    private static AndroidFirstActivationWire.Receipt issue(String device, byte[] message) throws Exception {
        return AndroidFirstActivationWire.decodeIssue(issued(device, message), EXPECTED);
    }

    /** The finish reply: ACTIVATED at the given trust version and time. */
    private static AndroidFirstActivationWire.Receipt activated(String trust, String recordedAt) throws Exception {
        return AndroidFirstActivationWire.decodeFinish(reply("state", "ACTIVATED", "request_id", "activation-1",
            "device_id", "device-1", "candidate_version", "7", "trust_version", trust,
            "expires_at", "2030-01-02T03:04:05.678Z", "recorded_at", recordedAt), EXPECTED);
    }

    @Test
    public void theMessageToSignMustBeThisInstallsEnrollment() throws Exception {
        // Round trip: the decoded message encodes back to exactly the bytes sent.
        assertArrayEquals(GOOD, issue("device-1", GOOD).signableMessage.canonicalBytes());
        // device-2 in both the reply and the message still fails, because Expected names device-1.
        refused(() -> issue("device-2", message(Purpose.FIRST_ENROLL, "device-2", DIGEST, "activation-1", CHALLENGE)));
        // A digest built from 7 instead of 8 does not match Expected's DIGEST.
        refused(() -> issue("device-1", message(Purpose.FIRST_ENROLL, "device-1", filled(32, 7), "activation-1", CHALLENGE)));
        // Only the FIRST_ENROLL purpose is accepted here.
        refused(() -> issue("device-1", message(Purpose.NEW_DEVICE_ENROLL, "device-1", DIGEST, "activation-1", CHALLENGE)));
        // The message's request activation-2 disagrees with the reply's activation-1.
        refused(() -> issue("device-1", message(Purpose.FIRST_ENROLL, "device-1", DIGEST, "activation-2", CHALLENGE)));
        // The message's challenge differs from the reply's challenge field.
        refused(() -> issue("device-1", message(Purpose.FIRST_ENROLL, "device-1", DIGEST, "activation-1", filled(32, 7))));
        // One extra zero byte after a valid message is refused, so the whole payload must be the
        // canonical encoding.
        refused(() -> issue("device-1", Arrays.copyOf(GOOD, GOOD.length + 1)));
    }

    @Test
    public void aFinishActivatesOneTrustVersionUpBeforeItsExpiry() throws Exception {
        // Trust version 2 is one above Expected's 1, and recorded_at falls 678 ms before
        // expires_at, so the finish is accepted.
        assertEquals(2, activated("2", "2030-01-02T03:04:05.000Z").trustVersion);
        // Trust version 1 does not advance, so it is refused.
        refused(() -> activated("1", "2030-01-02T03:04:05.000Z"));
        // A recorded_at equal to expires_at is refused, so recording must come strictly before
        // expiry.
        refused(() -> activated("2", "2030-01-02T03:04:05.678Z"));
        // A finish never hands out a new message to sign.
        refused(() -> AndroidFirstActivationWire.decodeFinish(issued("device-1", GOOD), EXPECTED));
    }
}
