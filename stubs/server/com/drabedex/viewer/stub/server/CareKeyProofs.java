/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the device-key proofs of the appeal
 * (APPEAL_REAUTH) and deletion (DELETE_REQUEST_KEY) verifications. The challenge is a device-proof
 * message (NativeAuthEndpoints.proofMessage) for the account's activated device key; the answer
 * is the key's ECDSA signature over it, checked with the key the device enrolled.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;

final class CareKeyProofs {
    private CareKeyProofs() {}

    private static final long TTL_MS = 300_000L;

    /** One issued challenge: what was asked of which device, and the exact bytes to be signed. */
    static final class Attempt {
        final StubState.Account account;
        final AccountState.NativeDevice device;
        final String id, challenge, client;
        final long expiresAt;
        final byte[] message;

        Attempt(StubState.Account account, AccountState.NativeDevice device, String id, String challenge, String client,
                long expiresAt, byte[] message) {
            this.account = account;
            this.device = device;
            this.id = id;
            this.challenge = challenge;
            this.client = client;
            this.expiresAt = expiresAt;
            this.message = message;
        }

        /** {attempt_id, expires_at, proof_options: {challenge, message}}, message as unpadded base64url. */
        JsonObject json() {
            JsonObject options = new JsonObject();
            options.addProperty("challenge", challenge);
            options.addProperty("message", StubState.base64Url(message));
            JsonObject data = new JsonObject();
            data.addProperty("attempt_id", id);
            data.addProperty("expires_at", StubReply.time(expiresAt));
            data.add("proof_options", options);
            return data;
        }

        /** The signature (unpadded base64url DER) verifies over the message with the device's key, in time. */
        boolean signedBy(String signature) {
            try {
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(device.key);
                verifier.update(message);
                return expiresAt > System.currentTimeMillis() && verifier.verify(Base64.getUrlDecoder().decode(signature));
            } catch (Exception invalid) {
                return false;
            }
        }
    }

    /** A challenge for the account's device (refused unless the key is the account's and approved). */
    static Attempt issue(StubState state, StubState.Account account, String deviceId, String client, String purpose,
                         String prefix) throws Exception {
        AccountState accounts = AccountState.of(state);
        AccountState.NativeDevice device = deviceId == null ? null : accounts.devices.get(deviceId);
        if (device == null || device.account != account || "DENY".equals(device.decision)) {
            throw StubReply.refuse(401, 10101, "ACCESS_TOKEN_INVALID_OR_EXPIRED");
        }
        String id = prefix + StubState.base64Url(nonZero(32));
        byte[] challenge = nonZero(32);
        long expiresAt = (System.currentTimeMillis() + TTL_MS) / 1000L * 1000L;
        byte[] message = NativeAuthEndpoints.proofMessage(purpose, accounts.number(account), device, id, expiresAt, challenge);
        return new Attempt(account, device, id, StubState.base64Url(challenge), client, expiresAt, message);
    }

    private static byte[] nonZero(int size) {
        byte[] bytes = new byte[size];
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < size; i++) {
            do {
                bytes[i] = (byte) random.nextInt(256);
            } while (bytes[i] == 0);
        }
        return bytes;
    }
}
