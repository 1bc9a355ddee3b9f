/*
 * Extends a protocol catalog JSON object in place for the guest HLS_NEXT call and returns the same
 * object. It expects the source to already contain schemas with ProofContext
 * (properties.action.enum, properties.path.enum and allOf) and ProofIssueRequest.oneOf, plus a
 * top-level operations array. Request and result schemas are stored under fixed names, which the
 * proof-issue alternative and the operation entry then reference. Each call appends again to the
 * enums and arrays, while the two schema entries are simply overwritten.
 */
package com.drabedex.viewer.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Adds the guest HLS_NEXT request, result, proof binding and operation to the protocol catalog. */
final class GuestHlsNextProtocol {
    static final String ACTION = "HLS_NEXT";

    private static final String PATH = "/v1/viewer/guest/playback/hls-next";
    private static final String REQUEST = "GuestHLSNextRequest";
    private static final String RESULT = "GuestHLSNextResult";

    private GuestHlsNextProtocol() {}

    static JsonObject extend(JsonObject source) {
        JsonObject schemas = source.getAsJsonObject("schemas");
        // Same character rule as the drama IDs checked by FavoriteCommandClient: one to 48
        // letters, digits, underscores or hyphens.
        JsonObject identifier = string("^[A-Za-z0-9_-]{1,48}$");
        schemas.add(REQUEST, fields(GuestIdentityProtocol.object(
                "playback_session_id", ref("PBSID"),
                "next_episode_id", identifier,
                "segment_index", GuestIdentityProtocol.object(
                        "type", "integer", "minimum", 0, "maximum", 1))));
        // HKI- followed by exactly 32 lowercase hexadecimal digits.
        JsonObject callerHmac = string("^HKI-[0-9a-f]{32}$");
        // Accepts, for example, segment-00000.ts or segment-720-00001.ts; any quality part must be
        // one of the listed five.
        JsonObject segmentName = string(
                "^segment-((360|480|720|1080|source)-)?0000[01]\\.ts$");
        // Standard base64 alphabet with at most two padding characters, and a length bounded by
        // the minimum and maximum given.
        JsonObject key = GuestIdentityProtocol.object("type", "string",
                "minLength", 24, "maxLength", 2_796_204,
                "pattern", "^[A-Za-z0-9+/]+={0,2}$");
        schemas.add(RESULT, fields(GuestIdentityProtocol.object(
                "episode_id", identifier,
                "content_version_id", identifier,
                "market_publish_version_id", identifier,
                "key_id", callerHmac,
                "name", segmentName,
                "data_base64", key)));

        JsonObject proof = schemas.getAsJsonObject("ProofContext");
        JsonObject bindings = proof.getAsJsonObject("properties");
        // Adds HLS_NEXT and its path to the proof's allowed values, so the generic enums admit
        // them before the conditional below narrows them.
        bindings.getAsJsonObject("action").getAsJsonArray("enum").add(ACTION);
        bindings.getAsJsonObject("path").getAsJsonArray("enum").add(PATH);
        JsonArray all = proof.getAsJsonArray("allOf");
        JsonArray required = new JsonArray();
        required.add("action");
        // When action is HLS_NEXT, path must be this endpoint, and the proof binds the playback
        // session and three hashes.
        all.add(GuestIdentityProtocol.object(
                "if", GuestIdentityProtocol.object(
                        "properties", GuestIdentityProtocol.object(
                                "action", GuestIdentityProtocol.object("const", ACTION)),
                        "required", required),
                "then", GuestIdentityProtocol.object("properties",
                        GuestIdentityProtocol.object(
                                "path", GuestIdentityProtocol.object("const", PATH),
                                "playback_session_id", ref("PBSID"),
                                "source_sha256", ref("Hash"),
                                "capability_sha256", ref("Hash"),
                                "playback_access_sha256", ref("Hash")))));

        // Lets a proof be issued for a guest HLS_NEXT call, with the request schema above as its
        // payload.
        schemas.getAsJsonObject("ProofIssueRequest").getAsJsonArray("oneOf").add(
                fields(GuestIdentityProtocol.object(
                        "guest_id", ref("GuestID"),
                        "action", GuestIdentityProtocol.object("const", ACTION),
                        "request_id", ref("RequestID"),
                        "payload", ref(REQUEST))));
        source.getAsJsonArray("operations").add(GuestIdentityProtocol.object(
                "path", PATH,
                "action", ACTION,
                "request", REQUEST,
                "result", RESULT,
                "auth", "ACTIVE",
                "playback", "ACTIVE"));
        return source;
    }

    /**
     * Every listed property becomes required and no others are allowed; for the request, the
     * required list is playback_session_id, next_episode_id and segment_index.
     */
    private static JsonObject fields(JsonObject properties) {
        JsonArray required = new JsonArray();
        properties.keySet().forEach(required::add);
        return GuestIdentityProtocol.object("type", "object",
                "additionalProperties", false, "required", required,
                "properties", properties);
    }

    private static JsonObject string(String pattern) {
        return GuestIdentityProtocol.object("type", "string", "pattern", pattern);
    }

    /**
     * Builds a JSON reference to a named entry under components/schemas.
     */
    private static JsonObject ref(String name) {
        return GuestIdentityProtocol.object("$ref",
                "#/components/schemas/" + name);
    }
}
