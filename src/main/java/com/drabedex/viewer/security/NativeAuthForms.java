/*
 * Assembles the form fields for native first enrollment, activation and email login, and encodes
 * attestation certificates and signed proofs as text. The proof methods first check that the
 * signed message matches the expected one by request id, device id and canonical bytes, and only
 * then add it to the form. Every map comes from fields, which rejects nulls and duplicate keys.
 * Byte arrays taken from key material and proofs are zeroed in finally blocks after encoding.
 */
package com.drabedex.viewer.security;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Endpoint-specific field names and signed proof fields for native auth. */
final class NativeAuthForms {
    private NativeAuthForms() {}

    /**
     * The enrollment key is sent as idempotency_key here, while activation sends it under a
     * separate name alongside the activation key.
     */
    static Map<String, String> first(String email, String password, NativeFirstKeyRecord material) {
        return fields("email", email, "password", password,
            "install_id", material.installId, "idempotency_key", material.enrollmentKey);
    }

    static Map<String, String> activation(String email, String password, NativeFirstKeyRecord material) {
        return fields("email", email, "password", password, "install_id", material.installId,
            "enrollment_idempotency_key", material.enrollmentKey,
            "activation_idempotency_key", material.activationKey);
    }

    /**
     * account_type is fixed to EMAIL, and a null email, password or device id makes fields throw.
     */
    static Map<String, String> loginChallenge(String email, String password, String deviceId) {
        return fields("account_type", "EMAIL", "account", email, "password", password,
            "device_id", deviceId);
    }

    static List<String> chain(NativeFirstKeyRecord material) {
        List<byte[]> originals = material.attestationChain();
        List<String> encoded = new ArrayList<>(originals.size());
        try {
            for (byte[] certificate : originals) encoded.add(standard(certificate));
        } finally { for (byte[] certificate : originals) Arrays.fill(certificate, (byte) 0); }
        return encoded;
    }

    /** Adds the signed first-activation proof fields to the form. */
    static void firstProof(Map<String, String> form,
                           AndroidFirstActivationMessage expected,
                           AndroidUserVerifiedDeviceProof.SignedFirstActivation signed) {
        byte[] message = signed.canonicalBytes();
        byte[] signature = signed.signatureDer();
        try {
            require(expected.requestId.equals(signed.requestId)
                && expected.deviceId.equals(signed.deviceId)
                && Arrays.equals(expected.canonicalBytes(), message));
            // The challenge is the last 32 bytes of the message; for a 100-byte message that is
            // bytes 68 to 99. A message shorter than 32 bytes makes copyOfRange throw.
            form.put("challenge", NativeFirstKeyRecord.rawUrl(
                java.util.Arrays.copyOfRange(message, message.length - 32, message.length)));
            // The message and signature use padded standard Base64, unlike the raw URL-safe
            // challenge.
            form.put("android_message", standard(message));
            form.put("android_signature", standard(signature));
        } finally { Arrays.fill(message, (byte) 0); Arrays.fill(signature, (byte) 0); }
    }

    static String loginProof(AndroidNativeEmailLoginWire.Challenge challenge,
                             AndroidUserVerifiedDeviceProof.SignedLoginProof signed) {
        byte[] message = signed.canonicalBytes();
        byte[] signature = signed.signatureDer();
        try {
            require(challenge.requestId.equals(signed.requestId)
                && challenge.message.deviceId.equals(signed.deviceId)
                && Arrays.equals(challenge.message.canonicalBytes(), message));
            return proofJson(challenge.challenge, signature);
        } finally { Arrays.fill(message, (byte) 0); Arrays.fill(signature, (byte) 0); }
    }

    static String proofJson(String challenge, byte[] signature) {
        // The signature must be 1 to 80 bytes; the challenge string is passed through unchanged.
        require(challenge != null && signature != null && signature.length > 0 && signature.length <= 80);
        StringWriter out = new StringWriter();
        try (JsonWriter json = new JsonWriter(out)) {
            json.beginObject()
                .name("challenge").value(challenge)
                .name("signature").value(NativeFirstKeyRecord.rawUrl(signature))
                .endObject();
        } catch (IOException impossible) { throw new IllegalArgumentException("invalid native form"); }
        return out.toString();
    }

    /**
     * Takes alternating keys and values, so the count must be even; fields("a","1","a","2") fails
     * on the repeated key.
     */
    static Map<String, String> fields(String... values) {
        require(values != null && values.length % 2 == 0);
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            require(values[i] != null && values[i + 1] != null && !out.containsKey(values[i]));
            out.put(values[i], values[i + 1]);
        }
        return out;
    }

    static String standard(byte[] value) {
        require(value != null);
        final String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        // Four characters per started 3-byte group: 5 bytes reserve (5+2)/3*4 = 8.
        StringBuilder out = new StringBuilder((value.length + 2) / 3 * 4);
        for (int offset = 0; offset < value.length; offset += 3) {
            // Packs up to three bytes into 24 bits; missing bytes stay zero and their characters
            // become '='. One byte 0x4D gives indices 19 and 16, so "TQ==".
            int block = (value[offset] & 0xff) << 16;
            if (offset + 1 < value.length) block |= (value[offset + 1] & 0xff) << 8;
            if (offset + 2 < value.length) block |= value[offset + 2] & 0xff;
            out.append(table.charAt(block >>> 18)).append(table.charAt(block >>> 12 & 63))
                .append(offset + 1 < value.length ? table.charAt(block >>> 6 & 63) : '=')
                .append(offset + 2 < value.length ? table.charAt(block & 63) : '=');
        }
        return out.toString();
    }

    private static void require(boolean valid) { if (!valid) throw new IllegalArgumentException("invalid native form"); }
}
