/*
 * Calls GuestIdentityProtocol's static rules directly, with no network. parse turns UTF-8 bytes
 * into exactly one JsonObject and refuses anything lenient, and canonical turns an object back
 * into bytes matching that wire form. validate checks a value against a named schema, and action
 * and path look up catalogue operations. time and random produce the timestamp and identifier
 * formats those schemas accept. Every rejection here surfaces as IllegalArgumentException.
 */
package com.drabedex.viewer.data;

import static com.drabedex.viewer.data.GuestIdentityProtocol.object;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;

/**
 * The rules of the guest protocol that every guest client rests on: the strict parse of envelopes
 * and journals, the canonical bytes that are sent and hashed into proofs, the catalogue's schemas
 * and operations with their extensions, and the formats of fresh keys.
 */
public final class GuestIdentityProtocolRulesTest {
    /**
     * HASH is 64 lowercase hex characters and HEX is 32, the lengths used below for hash members
     * and for the hex tail of identifiers.
     */
    private static final String HASH = "ab".repeat(32);
    private static final String HEX = "0f".repeat(16);

    /**
     * Text cases go through this overload; the byte overload also carries the malformed UTF-8
     * cases.
     */
    private static void refused(String json) {
        refused(json.getBytes(UTF_8));
    }

    private static void refused(byte[] bytes) {
        // The input becomes the assertion message, so a failing case names itself.
        assertThrows(new String(bytes, UTF_8), IllegalArgumentException.class,
                () -> GuestIdentityProtocol.parse(bytes));
    }

    @Test
    public void parseRefusesARepeatedNameAtAnyDepth() {
        // Both nested objects may hold a member named b, because a duplicate only counts within
        // one object. The root parses with 2 members, a and c.
        assertEquals(2, GuestIdentityProtocol.parse("{\"a\":{\"b\":1},\"c\":{\"b\":2}}".getBytes(UTF_8)).size());
        refused("{\"a\":1,\"a\":1}");
        // The repeat sits inside an object that is an array element, so the check reaches nested
        // objects in arrays too.
        refused("{\"a\":[{\"b\":1,\"b\":2}]}");
    }

    @Test
    public void parseRefusesLenientSyntaxAndAnythingButOneObject() {
        // Each case breaks one strict-JSON rule: single quotes, an unquoted name, trailing commas,
        // a semicolon or equals sign as separator, a comment, NaN, a raw tab, the \' escape,
        // trailing data, or a root that is not an object.
        refused("{'a':1}");
        refused("{a:1}");
        refused("{\"a\":1,}");
        refused("{\"a\":[1,]}");
        refused("{\"a\":1;\"b\":2}");
        refused("{\"a\"=1}");
        refused("{\"a\":1}/*x*/");
        refused("{\"a\":NaN}");
        refused("{\"a\":\"tab\there\"}");
        refused("{\"a\":\"\\'\"}");
        refused("{\"a\":1}{\"b\":2}");
        refused("[{\"a\":1}]");
        refused("\"a\"");
    }

    @Test
    public void parseTakesIntegersOnly() {
        // -123456789012345678 parses as a long. 1234567890123456789 is refused even though it is
        // below Long.MAX_VALUE, so parse bounds integers more tightly than the long range.
        assertEquals(-123456789012345678L,
                GuestIdentityProtocol.parse("{\"a\":-123456789012345678}".getBytes(UTF_8)).get("a").getAsLong());
        refused("{\"a\":1.0}");
        refused("{\"a\":1e3}");
        // Fraction, exponent and leading-zero forms are refused, so each accepted number has one
        // spelling.
        refused("{\"a\":01}");
        refused("{\"a\":1234567890123456789}");
    }

    @Test
    public void parseRefusesMalformedUtf8() {
        // C3 A9 is the two-byte UTF-8 form of é and decodes. The refused cases are a lone lead
        // byte, an overlong encoding and an encoded surrogate.
        assertEquals("\u00e9", GuestIdentityProtocol.parse(new byte[] {
            '{', '"', 'a', '"', ':', '"', (byte) 0xC3, (byte) 0xA9, '"', '}'}).get("a").getAsString());
        refused(new byte[] {'{', '"', 'a', '"', ':', '"', (byte) 0xC3, '"', '}'});
        refused(new byte[] {'{', '"', 'a', '"', ':', '"', (byte) 0xC0, (byte) 0xAF, '"', '}'});
        refused(new byte[] {'{', '"', 'a', '"', ':', '"', (byte) 0xED, (byte) 0xA0, (byte) 0x80, '"', '}'});
    }

    @Test
    public void parseRefusesMoreBytesThanItsBound() {
        // The 6 prefix bytes, 3,145,720 x's and 2 closing bytes make 3,145,728 bytes (3 MiB). That
        // size parses by default and with an equal bound but fails with a bound one smaller. One
        // more x fails by default, so the default bound is exactly 3,145,728.
        byte[] json = ("{\"a\":\"" + "x".repeat(3_145_720) + "\"}").getBytes(UTF_8);
        assertEquals(3_145_728, json.length);
        GuestIdentityProtocol.parse(json);
        GuestIdentityProtocol.parse(json, json.length);
        assertThrows(IllegalArgumentException.class, () -> GuestIdentityProtocol.parse(json, json.length - 1));
        byte[] over = ("{\"a\":\"" + "x".repeat(3_145_721) + "\"}").getBytes(UTF_8);
        assertThrows(IllegalArgumentException.class, () -> GuestIdentityProtocol.parse(over));
    }

    @Test
    public void canonicalKeepsMemberOrderNullsAndCharactersAsTheyAre() {
        // The wire text puts z before a, holds nulls, has no spaces and leaves <, é, =, ' and &
        // unescaped. Getting the same bytes back shows canonical neither sorts members, drops
        // nulls nor escapes these characters.
        String wire = "{\"z\":null,\"a\":[1,{\"y\":\"<\u00e9='&'>\",\"b\":null}],\"m\":true}";
        assertArrayEquals(wire.getBytes(UTF_8),
                GuestIdentityProtocol.canonical(GuestIdentityProtocol.parse(wire.getBytes(UTF_8))));
        // object takes alternating names and values; a Java null becomes a JSON null and stays in
        // the output.
        assertArrayEquals("{\"z\":null,\"a\":2}".getBytes(UTF_8),
                GuestIdentityProtocol.canonical(object("z", null, "a", 2)));
    }

    @Test
    public void validateRefusesUnknownOrMissingMembersAndWrongTypes() {
        String session = "PBS-" + HEX;
        GuestIdentityProtocol.validate("StartRequest", object("playback_session_id", session, "position_ms", 0));
        // 4,294,967,295 is 2^32 − 1 and is accepted, while 4,294,967,296 and −1 below are refused,
        // so position_ms is held to the unsigned 32-bit range.
        GuestIdentityProtocol.validate("StartRequest",
                object("playback_session_id", session, "position_ms", 4_294_967_295L));
        // The refused cases, in order: an unknown member, a missing member, a string, a fraction,
        // a negative value, an out-of-range value, uppercase hex, and null for a member that may
        // not be null.
        for (JsonObject wrong : new JsonObject[] {
            object("playback_session_id", session, "position_ms", 0, "extra", 1),
            object("playback_session_id", session),
            object("playback_session_id", session, "position_ms", "0"),
            object("playback_session_id", session, "position_ms", 1.5),
            object("playback_session_id", session, "position_ms", -1),
            object("playback_session_id", session, "position_ms", 4_294_967_296L),
            object("playback_session_id", "PBS-" + HEX.toUpperCase(), "position_ms", 0),
            object("playback_session_id", null, "position_ms", 0),
        }) {
            assertThrows(wrong.toString(), IllegalArgumentException.class,
                    () -> GuestIdentityProtocol.validate("StartRequest", wrong));
        }
        // A member that may be null takes null or its schema, nothing else.
        GuestIdentityProtocol.validate("ProgressRequest", object("playback_session_id", session, "local_candidate", null));
        // An empty object is neither null nor a valid local_candidate, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> GuestIdentityProtocol.validate("ProgressRequest",
                object("playback_session_id", session, "local_candidate", new JsonObject())));
        // An unknown schema name throws rather than passing the value.
        assertThrows(IllegalArgumentException.class, () -> GuestIdentityProtocol.validate("NoSuchSchema", new JsonObject()));
    }

    @Test
    public void catalogueFindsEachOperationByActionAndByPath() {
        // An Operation carries its path, request schema, action, auth mode and result schema.
        GuestIdentityProtocol.Operation license = GuestIdentityProtocol.action("LICENSE");
        assertEquals("/v1/viewer/guest/playback/license", license.path);
        assertEquals("LicenseRequest", license.request);
        // Looking up by path returns an Operation equal to the one found by action.
        assertEquals(license, GuestIdentityProtocol.path("/v1/viewer/guest/playback/license"));
        // Operations sent without a proof have no action and are found by path alone.
        assertNull(GuestIdentityProtocol.path("/v1/viewer/guest/registration/issue").action);
        assertEquals("NONE", GuestIdentityProtocol.path("/v1/viewer/guest/age/policy").auth);
        // An unknown action, a null action and an unknown path all throw rather than returning
        // null.
        assertThrows(IllegalArgumentException.class, () -> GuestIdentityProtocol.action("NO_SUCH_ACTION"));
        assertThrows(IllegalArgumentException.class, () -> GuestIdentityProtocol.action(null));
        assertThrows(IllegalArgumentException.class, () -> GuestIdentityProtocol.path("/v1/viewer/guest/nothing"));
    }

    @Test
    public void catalogueHoldsTheOperationsAndTicketsOfItsExtensions() {
        // CATALOG_QUERY's path lies outside the /v1/viewer/guest prefix the other operations here
        // share.
        assertEquals("/v1/viewer/guest/playback/hls-next", GuestIdentityProtocol.action("HLS_NEXT").path);
        assertEquals("PLAYBACK_PULSE_RESULT",
                GuestIdentityProtocol.path("/v1/viewer/guest/playback/pulse/result").action);
        assertEquals("/v1/viewer/dramas/query", GuestIdentityProtocol.action("CATALOG_QUERY").path);
        // These calls pass only if the actions exist, since action throws on unknown names.
        GuestIdentityProtocol.action("RECOMMENDATIONS_QUERY");
        GuestIdentityProtocol.action("CONTENT_SHARE_QUERY");
        // Each action is proved by the ticket of the issuer GuestIdentityClient asks.
        assertEquals(GuestIdentityProtocol.path("/v1/viewer/guest/catalog/Query/proof").result,
                GuestIdentityProtocol.proofTicketSchema("CATALOG_QUERY"));
        // RECOMMENDATIONS_QUERY and the other query actions are proved by the result schema of
        // their own issuer path, not the general ProofTicket that HLS_NEXT uses.
        assertEquals(GuestIdentityProtocol.path("/v1/viewer/guest/recommendations/proofs/issue").result,
                GuestIdentityProtocol.proofTicketSchema("RECOMMENDATIONS_QUERY"));
        assertEquals(GuestIdentityProtocol.path("/v1/viewer/guest/content-share/proofs/issue").result,
                GuestIdentityProtocol.proofTicketSchema("CONTENT_SHARE_QUERY"));
        assertNotEquals("ProofTicket", GuestIdentityProtocol.proofTicketSchema("RECOMMENDATIONS_QUERY"));
        assertEquals("ProofTicket", GuestIdentityProtocol.proofTicketSchema("HLS_NEXT"));
    }

    @Test
    public void aProofTicketForAnExtensionActionMustNameItsPath() {
        // For an extension action, the ticket is valid only when its context names that action's
        // own path. Another operation's path or an unknown action fails.
        GuestIdentityProtocol.validate("ProofTicket", ticket("HLS_NEXT", "/v1/viewer/guest/playback/hls-next"));
        assertThrows(IllegalArgumentException.class, () -> GuestIdentityProtocol.validate("ProofTicket",
                ticket("HLS_NEXT", "/v1/viewer/guest/playback/hls-media")));
        assertThrows(IllegalArgumentException.class, () -> GuestIdentityProtocol.validate("ProofTicket",
                ticket("NO_SUCH_ACTION", "/v1/viewer/guest/playback/hls-next")));
    }

    /**
     * Builds a full ProofTicket whose context lists every member, most of them null, with fixed
     * hashes, identifiers and a 43-character nonce. Only action and path vary between calls.
     */
    private static JsonObject ticket(String action, String path) {
        JsonObject context = object("environment", "production", "action", action, "method", "POST",
                "path", path, "request_id", "REQ-" + HEX, "body_sha256", HASH, "command_key", null,
                "registration_id", null, "guest_id", "G1", "device_id", null, "credential_revision", null,
                "key_sha256", HASH, "session_id", null, "session_revision", null, "capability_sha256", HASH,
                "playback_session_id", "PBS-" + HEX, "playback_access_sha256", HASH, "source_sha256", HASH,
                "license_request_id", null, "license_challenge_sha256", null, "handoff_id", null,
                "user_id", null, "user_session_id", null, "user_device_id", null, "user_access_sha256", null);
        return object("proof_id", "P1", "nonce", "n".repeat(43), "context", context,
                "issued_at", "2025-01-01T00:00:00Z", "expires_at", "2025-01-01T00:05:00Z");
    }

    @Test
    public void timeIsAStrictUtcCalendarTimeTruncatedToMilliseconds() {
        // 2000-02-29 is a real leap day, and its midnight is 951,782,400 s after the epoch (11,016
        // days). The nine fraction digits .123999999 are truncated, not rounded, giving 123 ms.
        assertEquals(951_782_400_123L, GuestIdentityProtocol.time("2000-02-29T00:00:00.123999999Z"));
        // These are refused for, in order: a non-leap February 29, hour 24, an offset instead of
        // Z, ten fraction digits, and a space instead of T.
        for (String wrong : new String[] {"2001-02-29T00:00:00Z", "2000-01-01T24:00:00Z",
            "2000-01-01T00:00:00+00:00", "2000-01-01T00:00:00.1234567890Z", "2000-01-01 00:00:00Z"}) {
            assertThrows(wrong, IllegalArgumentException.class, () -> GuestIdentityProtocol.time(wrong));
        }
    }

    @Test
    public void randomKeysAreFreshAndFitTheSchemasTheyFill() {
        // random joins the tag, a hyphen and 32 lowercase hex characters, and two calls differ.
        // The result validates as RequestID, and a GCK key validates as Key.
        String request = GuestIdentityProtocol.random("REQ");
        assertTrue(request, request.matches("REQ-[0-9a-f]{32}"));
        assertNotEquals(request, GuestIdentityProtocol.random("REQ"));
        GuestIdentityProtocol.validate("RequestID", new JsonPrimitive(request));
        GuestIdentityProtocol.validate("Key", new JsonPrimitive(GuestIdentityProtocol.random("GCK")));
    }
}
