package com.drabedex.viewer.security;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable, fully validated first-key (or new-device key) enrollment state. Every path through
 * the constructor checks each field against the rules of its state; a field the state does not
 * use must be empty.
 */
final class NativeFirstKeyRecord {
    /**
     * Declaration order matters: the constructor compares ordinals, so moving a constant changes
     * which fields are required.
     */
    enum State { PREPARED, ISSUED, KEY_CREATED, ENROLLED, ACTIVATED }

    static final String[] FIELDS = { "state", "install_id", "enrollment_key", "activation_key",
        "device_id", "request_id", "candidate_version", "nonce", "expires_at", "alias", "source",
        "spki", "digest", "chain", "trust_version" };
    /** Same bound as the sealed blob's clear text. */
    private static final int MAX_ENCODED = 256 * 1024;
    private static final int MAX_CERTIFICATE = 16 * 1024;

    final State state;
    final String installId;
    final String enrollmentKey;
    final String activationKey;
    /** Set from ISSUED on; null before. */
    final String deviceId;
    final String requestId;
    /** Positive from ISSUED on; 0 before. */
    final long candidateVersion;
    /** The enrollment expiry, held only while ISSUED or KEY_CREATED. */
    final Long expiresAtUnixMilli;
    private final Map<String, String> values;

    private NativeFirstKeyRecord(Map<String, String> input) {
        NativeAuthWire.exactKeys(input, FIELDS);
        Map<String, String> copy = new LinkedHashMap<>();
        for (String field : FIELDS) {
            String value = input.get(field);
            NativeAuthWire.unicode(value);
            copy.put(field, value);
        }
        // An unknown state name throws IllegalArgumentException.
        state = State.valueOf(copy.get("state"));
        for (String field : new String[] { "install_id", "enrollment_key", "activation_key" }) {
            require(copy.get(field).matches("[A-Za-z0-9_-]{43}"));
        }
        boolean issued = at(State.ISSUED);
        boolean keyed = at(State.KEY_CREATED);
        boolean pending = state == State.ISSUED || state == State.KEY_CREATED;
        if (issued) {
            label(copy.get("device_id"), 128);
            label(copy.get("request_id"), 128);
            NativeAuthWire.positive(copy.get("candidate_version"));
        } else {
            empty(copy, "device_id", "request_id", "candidate_version");
        }
        // The nonce and expiry of the enrollment issue live only until the finish is recorded.
        if (pending) {
            wipe(secret(copy.get("nonce")));
            NativeAuthWire.positive(copy.get("expires_at"));
        } else {
            empty(copy, "nonce", "expires_at");
        }
        if (keyed) {
            label(copy.get("alias"), 512);
            label(copy.get("source"), 512);
            require(copy.get("source").matches("android:[A-Za-z0-9_.]+:sha256:[0-9a-f]{64}"));
            byte[] spki = NativeAuthWire.base64(copy.get("spki"), true, MAX_CERTIFICATE);
            byte[] digest = secret(copy.get("digest"));
            try {
                // The commitment is the SHA-256 of the public key, as the registration made it.
                require(MessageDigest.isEqual(digest, MessageDigest.getInstance("SHA-256").digest(spki)));
            } catch (java.security.NoSuchAlgorithmException impossible) {
                throw new IllegalArgumentException("invalid FIRST key record");
            } finally {
                wipe(spki);
                wipe(digest);
            }
            String[] chain = copy.get("chain").split("\\.", -1);
            require(chain.length >= 2 && chain.length <= 8);
            for (String certificate : chain) wipe(NativeAuthWire.base64(certificate, true, MAX_CERTIFICATE));
        } else {
            empty(copy, "alias", "source", "spki", "digest", "chain");
        }
        if (state == State.ACTIVATED) {
            require(NativeAuthWire.positive(copy.get("trust_version")) > 1);
        } else {
            empty(copy, "trust_version");
        }
        values = Collections.unmodifiableMap(copy);
        installId = copy.get("install_id");
        enrollmentKey = copy.get("enrollment_key");
        activationKey = copy.get("activation_key");
        deviceId = issued ? copy.get("device_id") : null;
        requestId = issued ? copy.get("request_id") : null;
        candidateVersion = issued ? Long.parseLong(copy.get("candidate_version")) : 0L;
        expiresAtUnixMilli = pending ? Long.valueOf(copy.get("expires_at")) : null;
    }

    private boolean at(State minimum) { return state.ordinal() >= minimum.ordinal(); }

    /** A new installation: every field empty except the state and the three random keys. */
    static NativeFirstKeyRecord prepared(String installId, String enrollmentKey, String activationKey) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String field : FIELDS) m.put(field, "");
        m.put("state", State.PREPARED.name());
        m.put("install_id", installId);
        m.put("enrollment_key", enrollmentKey);
        m.put("activation_key", activationKey);
        return new NativeFirstKeyRecord(m);
    }

    /** PREPARED to ISSUED: the server's device, request, candidate version, nonce and expiry. */
    NativeFirstKeyRecord issue(String deviceId, String requestId, long candidateVersion,
                               byte[] nonce, Long expiresAtUnixMilli) {
        require(state == State.PREPARED && nonce != null && expiresAtUnixMilli != null
            && candidateVersion > 0 && expiresAtUnixMilli > 0);
        return change(State.ISSUED, "device_id", deviceId, "request_id", requestId,
            "candidate_version", Long.toString(candidateVersion), "nonce", rawUrl(nonce),
            "expires_at", Long.toString(expiresAtUnixMilli));
    }

    /** ISSUED to KEY_CREATED: the attested key generated for the issued nonce. */
    NativeFirstKeyRecord key(String alias, String trustedSource, byte[] publicKeySpki,
                             byte[] credentialDigest, List<byte[]> chain) {
        require(state == State.ISSUED && publicKeySpki != null && credentialDigest != null
            && chain != null && !chain.isEmpty());
        StringBuilder joined = new StringBuilder();
        for (byte[] certificate : chain) {
            if (joined.length() > 0) joined.append('.');
            joined.append(rawUrl(certificate));
        }
        return change(State.KEY_CREATED, "alias", alias, "source", trustedSource,
            "spki", rawUrl(publicKeySpki), "digest", rawUrl(credentialDigest), "chain", joined.toString());
    }

    /** KEY_CREATED to ENROLLED; the spent nonce and the enrollment expiry are dropped. */
    NativeFirstKeyRecord enroll() {
        require(state == State.KEY_CREATED);
        return change(State.ENROLLED, "nonce", "", "expires_at", "");
    }

    /** ENROLLED to ACTIVATED at the trust version the server recorded. */
    NativeFirstKeyRecord activate(long trustVersion) {
        require(state == State.ENROLLED && trustVersion > 1);
        return change(State.ACTIVATED, "trust_version", Long.toString(trustVersion));
    }

    /** Stays ENROLLED with a fresh activation key, after the server expired the activation. */
    NativeFirstKeyRecord renewActivation(String activationKey) {
        require(state == State.ENROLLED && !activationKey.equals(this.activationKey));
        return change(State.ENROLLED, "activation_key", activationKey);
    }

    private NativeFirstKeyRecord change(State next, String... pairs) {
        require(pairs.length % 2 == 0);
        Map<String, String> m = new LinkedHashMap<>(values);
        m.put("state", next.name());
        for (int i = 0; i < pairs.length; i += 2) {
            require(m.containsKey(pairs[i]) && pairs[i + 1] != null);
            m.put(pairs[i], pairs[i + 1]);
        }
        return new NativeFirstKeyRecord(m);
    }

    /** The issued enrollment nonce, or null outside ISSUED and KEY_CREATED. */
    byte[] nonce() {
        String value = values.get("nonce");
        return value.isEmpty() ? null : secret(value);
    }

    /** Null before KEY_CREATED. */
    String keyAlias() { return empty("alias") ? null : values.get("alias"); }

    String trustedSource() { return empty("source") ? null : values.get("source"); }

    byte[] credentialDigest() { return empty("digest") ? null : secret(values.get("digest")); }

    /** Fresh copies that the caller may wipe; empty before KEY_CREATED. */
    List<byte[]> attestationChain() {
        List<byte[]> chain = new ArrayList<>();
        if (empty("chain")) return chain;
        for (String certificate : values.get("chain").split("\\.", -1)) {
            chain.add(NativeAuthWire.base64(certificate, true, MAX_CERTIFICATE));
        }
        return chain;
    }

    private boolean empty(String field) { return values.get(field).isEmpty(); }

    /** Writes every field in FIELDS order as a JSON object of strings. */
    byte[] encode() throws Exception {
        StringWriter out = new StringWriter();
        try (JsonWriter w = new JsonWriter(out)) {
            w.beginObject();
            for (String field : FIELDS) w.name(field).value(values.get(field));
            w.endObject();
        }
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        require(b.length <= MAX_ENCODED);
        return b;
    }

    static NativeFirstKeyRecord decode(byte[] wire) throws Exception {
        require(wire != null && wire.length > 0 && wire.length <= MAX_ENCODED);
        String text = NativeAuthWire.utf8(wire);
        NativeAuthWire.checkJsonStrings(text);
        Map<String, String> m = new LinkedHashMap<>();
        try (JsonReader r = new JsonReader(new StringReader(text))) {
            r.setLenient(false);
            require(r.peek() == JsonToken.BEGIN_OBJECT);
            r.beginObject();
            while (r.hasNext()) {
                String key = r.nextName();
                // A repeated key would silently replace the earlier value, so it is refused.
                require(!m.containsKey(key));
                m.put(key, NativeAuthWire.string(r));
            }
            r.endObject();
            require(r.peek() == JsonToken.END_DOCUMENT);
        }
        return new NativeFirstKeyRecord(m);
    }

    static void require(boolean valid) {
        if (!valid) throw new IllegalArgumentException("invalid FIRST key record");
    }

    static void label(String value, int max) {
        try {
            NativeAuthWire.label(value, max);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("invalid FIRST key record");
        }
    }

    /** Exactly length bytes, not all zero. */
    static void nonzero(byte[] value, int length) {
        require(value != null && value.length == length && !Arrays.equals(value, new byte[length]));
    }

    /** Unpadded base64url; 32 bytes give 43 characters. */
    static String rawUrl(byte[] value) {
        require(value != null);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    static void wipe(byte[] value) {
        if (value != null) Arrays.fill(value, (byte) 0);
    }

    private static byte[] secret(String value) {
        byte[] b = NativeAuthWire.base64(value, true, 32);
        nonzero(b, 32);
        return b;
    }

    private static void empty(Map<String, String> m, String... fields) {
        for (String field : fields) require(m.get(field).isEmpty());
    }

    /** Keeps keys, nonces and device data out of logs. */
    @Override public String toString() { return "NativeFirstKeyRecord[redacted]"; }
}
