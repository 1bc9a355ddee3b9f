/*
 * Holds an immutable set of string fields that track a recovery flow through ordered phases, and
 * converts it to and from a JSON object. Every path (begin, change, decode) ends in the
 * constructor. The constructor upgrades records that lack the two activation fields, requires
 * exactly the known keys, and applies checks that grow stricter as the phase ordinal rises. change
 * copies the values, sets a new phase and overrides existing fields, so it returns a new record
 * rather than mutating this one. encode writes the fields in FIELDS order, and decode refuses
 * duplicate keys and trailing content before constructing.
 */
package com.drabedex.viewer.security;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class NativeRecoveryRecord {
    /**
     * The constructor compares ordinals, so inserting or reordering constants changes which fields
     * each phase must carry.
     */
    enum Phase {
        PREPARED, OPEN_SENT, OPENED, NONCE_PENDING, NONCE_ISSUED, KEY_CREATED,
        CANDIDATE_SENT, REGISTERED, ACTIVATION_PENDING, ACTIVATED
    }
    /**
     * This equals FIELDS without its last two entries, and a map with neither activation key must
     * match it exactly.
     */
    static final String[] LEGACY_FIELDS = { "phase", "email", "open_key", "mail_open_key",
        "mail_access_key", "install_id", "activation_key", "case_id", "device_id", "nonce",
        "nonce_expires", "alias", "source", "spki", "digest", "chain", "candidate_version",
        "request_id", "activation_request", "case_status", "candidate_key", "prior_candidate",
        "factor_type" };
    static final String[] FIELDS = { "phase", "email", "open_key", "mail_open_key",
        "mail_access_key", "install_id", "activation_key", "case_id", "device_id", "nonce",
        "nonce_expires", "alias", "source", "spki", "digest", "chain", "candidate_version",
        "request_id", "activation_request", "case_status", "candidate_key", "prior_candidate",
        "factor_type", "activation_issue", "activation_finish_sent" };
    final Phase phase;
    private final Map<String, String> values;

    NativeRecoveryRecord(Map<String, String> input) {
        Map<String, String> normalized = new LinkedHashMap<>(input);
        // The record counts as legacy only when both keys are absent; if just one is present, the
        // FIELDS check below sees the other as missing.
        boolean legacy = !input.containsKey("activation_issue")
            && !input.containsKey("activation_finish_sent");
        if (legacy) {
            NativeAuthWire.exactKeys(input, LEGACY_FIELDS);
            // Filling in empty strings lets every later check treat a legacy record like a current
            // one.
            normalized.put("activation_issue", "");
            normalized.put("activation_finish_sent", "");
        }
        NativeAuthWire.exactKeys(normalized, FIELDS);
        Map<String, String> copy = new LinkedHashMap<>();
        // The map is rebuilt in FIELDS order, and each value is capped in UTF-8 bytes: 190,000
        // ASCII characters pass, but 95,001 two-byte characters (190,002 bytes) do not.
        for (String f: FIELDS) {
            String v = normalized.get(f);
            NativeAuthWire.unicode(v);
            NativeAuthWire.check(v.getBytes(StandardCharsets.UTF_8).length <= 190_000);
            copy.put(f, v);
        }
        // valueOf throws IllegalArgumentException for any unknown name, including an empty one.
        phase = Phase.valueOf(copy.get("phase"));
        // factor_type may stay empty only in PREPARED.
        if (phase.ordinal() >= Phase.OPEN_SENT.ordinal())
            NativeAuthWire.check(copy.get("factor_type").equals("TOTP")
                || copy.get("factor_type").equals("RECOVERY_CODE"));
        // These six keys are checked in every phase because begin fills them at creation; 43
        // URL-safe characters is the unpadded base64url length of 32 bytes.
        for (String f: new String[] { "open_key", "mail_open_key", "mail_access_key",
                "install_id", "activation_key", "candidate_key" })
            NativeAuthWire.check(copy.get(f).matches("[A-Za-z0-9_-]{43}"));
        // length() counts UTF-16 units, not bytes.
        NativeAuthWire.check(copy.get("email").length() > 0
            && copy.get("email").length() <= 320);
        if (phase.ordinal() >= Phase.OPENED.ordinal())
            NativeAuthWire.positive(copy.get("case_id"));
        // NONCE_PENDING is not included, so the device and nonce checks start at NONCE_ISSUED.
        if (phase.ordinal() >= Phase.NONCE_ISSUED.ordinal()) {
            NativeAuthWire.label(copy.get("device_id"), 128);
            secret(copy.get("nonce"));
            NativeAuthWire.positive(copy.get("nonce_expires"));
        }
        if (phase.ordinal() >= Phase.KEY_CREATED.ordinal()) {
            NativeAuthWire.label(copy.get("alias"), 512);
            NativeAuthWire.label(copy.get("source"), 512);
            NativeAuthWire.check(copy.get("digest").matches("[A-Za-z0-9_-]{43}")
                && !copy.get("chain").isEmpty());
        }
        // Only ACTIVATED needs these fields, not ACTIVATION_PENDING.
        if (phase == Phase.ACTIVATED) {
            NativeAuthWire.positive(copy.get("candidate_version"));
            NativeAuthWire.label(copy.get("activation_request"), 128);
        }
        String issue = copy.get("activation_issue");
        String finishSent = copy.get("activation_finish_sent");
        NativeAuthWire.check(finishSent.isEmpty() || "1".equals(finishSent));
        // The activation fields may be non-empty only in ACTIVATION_PENDING, so a change that
        // leaves that phase must clear both in its pairs.
        NativeAuthWire.check((issue.isEmpty() && finishSent.isEmpty())
            || phase == Phase.ACTIVATION_PENDING);
        NativeAuthWire.check(finishSent.isEmpty() || !issue.isEmpty());
        if (!issue.isEmpty()) {
            // The issue is decoded only to validate it, up to 16,384 bytes, and the bytes are
            // zeroed straight away.
            byte[] proof = NativeAuthWire.base64(issue, false, 16_384);
            Arrays.fill(proof, (byte) 0);
        }
        values = Collections.unmodifiableMap(copy);
    }

    /**
     * Every other field starts empty, and the email itself is validated by the constructor.
     */
    static NativeRecoveryRecord begin(String email) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String f: FIELDS) m.put(f, "");
        m.put("phase", "PREPARED");
        m.put("email", email);
        for (String f: new String[] { "open_key", "mail_open_key", "mail_access_key",
                "install_id", "activation_key", "candidate_key" }) m.put(f, random());
        return new NativeRecoveryRecord(m);
    }

    String get(String field) { return values.get(field); }

    /**
     * pairs alternates names and values, so change(Phase.OPENED, "case_id", "7") sets one field; a
     * name outside FIELDS fails the containsKey check.
     */
    NativeRecoveryRecord change(Phase next, String... pairs) {
        NativeAuthWire.check((pairs.length % 2) == 0);
        Map<String, String> m = new LinkedHashMap<>(values);
        m.put("phase", next.name());
        for (int i = 0; i < pairs.length; i += 2) {
            NativeAuthWire.check(m.containsKey(pairs[i]));
            m.put(pairs[i], pairs[i + 1]);
        }
        return new NativeRecoveryRecord(m);
    }

    /**
     * Fields are written in FIELDS order under the same 262,144-byte limit that decode applies.
     */
    byte[] encode() throws Exception {
        StringWriter out = new StringWriter();
        try (JsonWriter w = new JsonWriter(out)) {
            w.beginObject();
            for (String f: FIELDS) w.name(f).value(get(f));
            w.endObject();
        }
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        NativeAuthWire.check(b.length <= 262_144);
        return b;
    }

    static NativeRecoveryRecord decode(byte[] wire) throws Exception {
        NativeAuthWire.check(wire != null && wire.length > 0 && wire.length <= 262_144);
        String text = NativeAuthWire.utf8(wire);
        NativeAuthWire.checkJsonStrings(text);
        Map<String, String> m = new LinkedHashMap<>();
        try (JsonReader r = new JsonReader(new StringReader(text))) {
            r.setLenient(false);
            NativeAuthWire.check(r.peek() == JsonToken.BEGIN_OBJECT);
            r.beginObject();
            while (r.hasNext()) {
                String key = r.nextName();
                // A repeated key fails here instead of the last value winning.
                NativeAuthWire.check(!m.containsKey(key));
                m.put(key, NativeAuthWire.string(r));
            }
            r.endObject();
            NativeAuthWire.check(r.peek() == JsonToken.END_DOCUMENT);
        }
        return new NativeRecoveryRecord(m);
    }

    /**
     * The value must decode to exactly 32 bytes that are not all zero.
     */
    static byte[] secret(String value) {
        byte[] b = NativeAuthWire.base64(value, true, 32);
        NativeAuthWire.check(b.length == 32
            && !java.util.Arrays.equals(b, new byte[32]));
        return b;
    }
    byte[] digest() { return secret(get("digest")); }

    static String random() {
        byte[] b = new byte[32]; new SecureRandom().nextBytes(b);
        // The random buffer is zeroed once it has been encoded.
        try { return NativeFirstKeyRecord.rawUrl(b); } finally { Arrays.fill(b, (byte) 0); }
    }
    /**
     * Field values are kept out of logs and string output.
     */
    @Override public String toString() { return "NativeRecoveryRecord[redacted]"; }
}
