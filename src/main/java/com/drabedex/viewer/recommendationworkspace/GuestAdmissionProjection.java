/*
 * Checks a guest admission journal and derives a projection of it. authority runs validateJournal,
 * then edits a deep copy of the root: it removes the local section, a checked playback retirement
 * barrier and the checked playback records, and rebuilds commands without those that localPlayback
 * accepts. Structural failures in authority throw IllegalArgumentException, while any failure
 * inside localPlayback only returns false, which keeps that command.
 */
package com.drabedex.viewer.recommendationworkspace;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.security.GuestDeferredPlaybackCompletion;
import com.drabedex.viewer.security.GuestLocalContext;

import java.util.Map;

public final class GuestAdmissionProjection {
    private GuestAdmissionProjection() {}

    /**
     * The root's expected key list depends on whether install_age_source is present; when it is,
     * its three text fields are checked too. The version must be 1, commands an object and
     * archives an array.
     */
    public static void validateJournal(JsonObject root) {
        if (root.has("install_age_source")) {
            GuestIdentityProtocol.exact(
                root,
                "version",
                "identity",
                "commands",
                "local",
                "archives",
                "install_age_source"
            );
            JsonObject source = root.getAsJsonObject("install_age_source");
            GuestIdentityProtocol.exact(source, "alias", "guest_id", "age_fact_id");
            GuestIdentityProtocol.text(source, "alias");
            GuestIdentityProtocol.text(source, "guest_id");
            GuestIdentityProtocol.text(source, "age_fact_id");
        } else {
            GuestIdentityProtocol.exact(root, "version", "identity", "commands", "local", "archives");
        }
        if (GuestIdentityProtocol.uint(root, "version") != 1
            || !root.get("commands").isJsonObject()
            || !root.get("archives").isJsonArray()) {
            throw new IllegalArgumentException("Admission journal");
        }
    }

    public static JsonObject authority(JsonObject root) {
        // The journal is validated before anything is copied, so a malformed root throws before
        // any output exists.
        validateJournal(root);
        GuestLocalContext.copy(root.getAsJsonObject("local"));
        JsonObject out = root.deepCopy();
        out.remove("local");
        // A JSON null identity becomes Java null, which skips every identity step below and makes
        // localPlayback return false for each command, so all commands are kept.
        JsonObject identity = root.get("identity").isJsonNull() ? null : root.getAsJsonObject("identity");
        if (identity != null) {
            GuestDeferredPlaybackCompletion.omitFromAdmission(identity, out.getAsJsonObject("identity"));
        }
        if (identity != null && identity.has("playback_retirement")) {
            // A FINAL_PENDING barrier is checked against a field list that adds sequence_no and
            // position_ms; any other state gets the shorter list and must be PREPARED or MAY_PLAY.
            JsonObject barrier = identity.getAsJsonObject("playback_retirement");
            String retirementState = GuestIdentityProtocol.text(barrier, "state");
            if ("FINAL_PENDING".equals(retirementState)) {
                GuestIdentityProtocol.exact(
                    barrier,
                    "guest_id",
                    "session_id",
                    "playback_session_id",
                    "episode_id",
                    "content_version_id",
                    "state",
                    "sequence_no",
                    "position_ms"
                );
                long sequence = GuestIdentityProtocol.uint(barrier, "sequence_no");
                // The sequence must lie in 1..4294967295 (0xffff_ffff), so 0 or 4294967296 throws.
                if (sequence == 0L || sequence > 0xffff_ffffL) {
                    throw new IllegalArgumentException("Retirement sequence");
                }
            } else {
                GuestIdentityProtocol.exact(
                    barrier,
                    "guest_id",
                    "session_id",
                    "playback_session_id",
                    "episode_id",
                    "content_version_id",
                    "state"
                );
                if (!java.util.Arrays.asList("PREPARED", "MAY_PLAY").contains(retirementState)) {
                    throw new IllegalArgumentException("Retirement state");
                }
            }
            // The barrier must belong to the current registration's guest and the current session.
            if (!GuestIdentityProtocol.text(barrier, "guest_id")
                .equals(GuestIdentityProtocol.text(identity.getAsJsonObject("registration"), "guest_id"))
                || !GuestIdentityProtocol.text(barrier, "session_id")
                .equals(GuestIdentityProtocol.text(identity.getAsJsonObject("session"), "session_id"))) {
                throw new IllegalArgumentException("Retirement owner changed");
            }
            // The retirement must point at a known original playback record.
            String pbs = GuestIdentityProtocol.text(barrier, "playback_session_id");
            JsonObject plays = identity.getAsJsonObject("playbacks");
            // The id must be PBS- followed by 32 lowercase hex digits and be a key in playbacks;
            // plays is null when identity has no playbacks member.
            if (!pbs.matches("PBS-[0-9a-f]{32}") || plays == null || !plays.has(pbs)) {
                throw new IllegalArgumentException("Retirement original PBS");
            }
            JsonObject playback = plays.getAsJsonObject(pbs);
            GuestIdentityProtocol.validate("GuestPlaybackResult", playback);
            // Position may equal the duration but not exceed it: 5000 against a 4000 duration
            // throws.
            if ("FINAL_PENDING".equals(retirementState)
                && GuestIdentityProtocol.uint(barrier, "position_ms")
                > GuestIdentityProtocol.uint(playback, "duration_ms")) {
                throw new IllegalArgumentException("Retirement position");
            }
            // The record stored under the id must name the same session, episode and content
            // version as the barrier.
            if (!pbs.equals(GuestIdentityProtocol.text(playback, "playback_session_id"))
                || !GuestIdentityProtocol.text(barrier, "episode_id")
                .equals(GuestIdentityProtocol.text(playback, "episode_id"))
                || !GuestIdentityProtocol.text(barrier, "content_version_id")
                .equals(GuestIdentityProtocol.text(playback, "content_version_id"))) {
                throw new IllegalArgumentException("Retirement source changed");
            }
            out.getAsJsonObject("identity").remove("playback_retirement");
        }
        if (identity != null && identity.has("playbacks")) {
            // Each schema-valid playback record must match its key before the records
            // are dropped from the projection.
            if (!identity.get("playbacks").isJsonObject()) {
                throw new IllegalArgumentException("Admission playback shape");
            }
            // Every record is schema-checked here, including one the barrier check already
            // validated; a key that differs from its record's playback_session_id throws.
            for (Map.Entry<String, JsonElement> playback : identity.getAsJsonObject("playbacks").entrySet()) {
                GuestIdentityProtocol.validate("GuestPlaybackResult", playback.getValue());
                if (!playback.getKey().equals(GuestIdentityProtocol.text(
                    playback.getValue().getAsJsonObject(),
                    "playback_session_id"
                ))) {
                    throw new IllegalArgumentException("Admission original PBS");
                }
            }
            out.getAsJsonObject("identity").remove("playbacks");
        }
        JsonObject commands = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("commands").entrySet()) {
            JsonObject c = entry.getValue().getAsJsonObject();
            // A command stored under a key other than its own key field throws and fails the whole
            // projection, unlike the checks inside localPlayback.
            if (!entry.getKey().equals(GuestIdentityProtocol.text(c, "key"))) {
                throw new IllegalArgumentException("Admission command key");
            }
            // Commands that localPlayback accepts are dropped; everything else, including
            // malformed ones, is kept as a deep copy.
            if (!localPlayback(identity, c)) commands.add(entry.getKey(), c.deepCopy());
        }
        out.add("commands", commands);
        return out;
    }

    /**
     * Returns true only for a fully consistent local playback command of the registered guest,
     * running field and label tests before schema and cross-record comparisons.
     */
    private static boolean localPlayback(JsonObject identity, JsonObject c) {
        try {
            if (identity == null || !identity.has("registration")) return false;
            String guest = GuestIdentityProtocol.text(identity.getAsJsonObject("registration"), "guest_id");
            String action = GuestIdentityProtocol.text(c, "action");
            String state = GuestIdentityProtocol.text(c, "state");
            if (!java.util.Arrays.asList("PENDING", "UNKNOWN", "CONFIRMED", "REJECTED").contains(state)) {
                return false;
            }
            // Any field outside this set rejects the command; receipt and receipt_body are allowed
            // only for authorization and license.
            java.util.Set<String> allowed = new java.util.HashSet<>(java.util.Arrays.asList(
                "key", "label", "action", "body", "state", "result"
            ));
            boolean receipt = action.equals("PLAYBACK_AUTHORIZE") || action.equals("LICENSE");
            if (receipt) {
                allowed.add("receipt");
                allowed.add("receipt_body");
            }
            if (!allowed.containsAll(c.keySet())) return false;
            JsonObject body = c.getAsJsonObject("body");
            String label = GuestIdentityProtocol.text(c, "label");
            String key = GuestIdentityProtocol.text(c, "key");
            // Labels are namespaced by guest: for guest G1 every expected label starts with
            // GUEST:G1:.
            String prefix = "GUEST:" + guest + ":";
            String expected;
            switch (action) {
                case "PLAYBACK_AUTHORIZE":
                    expected = prefix + "AUTHORIZE:" + GuestIdentityProtocol.text(body, "episode_id");
                    // An authorization's key must equal the body's idempotency_key, and its
                    // receipt body must equal the request body exactly.
                    if (!key.equals(GuestIdentityProtocol.text(body, "idempotency_key"))
                        || !"PLAYBACK_RECEIPT".equals(GuestIdentityProtocol.text(c, "receipt"))
                        || !body.equals(c.get("receipt_body"))) return false;
                    break;
                case "LICENSE":
                    expected = prefix + "LICENSE:" + GuestIdentityProtocol.text(body, "playback_session_id");
                    // A license's key must equal the body's request_id, and its receipt body must
                    // be exactly an object of the session id and that key.
                    if (!key.equals(GuestIdentityProtocol.text(body, "request_id"))
                        || !"LICENSE_RECEIPT".equals(GuestIdentityProtocol.text(c, "receipt"))
                        || !GuestIdentityProtocol.object(
                            "playback_session_id",
                            GuestIdentityProtocol.text(body, "playback_session_id"),
                            "request_id",
                            key
                        ).equals(c.get("receipt_body"))) return false;
                    break;
                case "PLAYBACK_START":
                case "PLAYBACK_HEARTBEAT":
                    // For session P with sequence_no 3 the key must be GPULSE:P:3 and the label
                    // GUEST:G1:GPULSE:P:3; a body without sequence_no uses 0.
                    String pulse = "GPULSE:" + GuestIdentityProtocol.text(body, "playback_session_id")
                        + ":" + (body.has("sequence_no") ? GuestIdentityProtocol.uint(body, "sequence_no") : 0);
                    expected = prefix + pulse;
                    if (!key.equals(pulse)) return false;
                    break;
                case "PLAYBACK_REFRESH":
                    expected = prefix + "OUTPUT_REFRESH:" + GuestIdentityProtocol.text(body, "playback_session_id");
                    if (!key.equals(GuestIdentityProtocol.text(body, "idempotency_key"))) return false;
                    break;
                default:
                    return false;
            }
            if (!label.equals(expected)) return false;
            // The body is schema-checked against the request type that
            // GuestIdentityProtocol.action gives for this action.
            GuestIdentityProtocol.Operation op = GuestIdentityProtocol.action(action);
            GuestIdentityProtocol.validate(op.request, body);
            // Commands other than authorization must refer to a known original playback session.
            if (!action.equals("PLAYBACK_AUTHORIZE")) {
                String pbs = GuestIdentityProtocol.text(body, "playback_session_id");
                JsonObject plays = identity.getAsJsonObject("playbacks");
                // The referenced session must be a playbacks key whose record names the same
                // session id.
                if (plays == null || !plays.has(pbs)) return false;
                JsonObject original = plays.getAsJsonObject(pbs);
                if (!pbs.equals(GuestIdentityProtocol.text(original, "playback_session_id"))) return false;
                if (action.equals("LICENSE")) {
                    // A license must ask for the same DRM type as the original playback record.
                    String bodyType = GuestIdentityProtocol.text(body, "drm_type");
                    String originalType = GuestIdentityProtocol.text(original, "drm_type");
                    if (!bodyType.equals(originalType)) return false;
                }
            }
            // Only CONFIRMED commands may carry a result, and they must; any other state with a
            // result is rejected.
            if ("CONFIRMED".equals(state)) {
                if (!c.has("result")) return false;
                JsonObject result = c.getAsJsonObject("result");
                boolean stateChangingPulse = action.equals("PLAYBACK_START")
                    || action.equals("PLAYBACK_HEARTBEAT");
                // A start or heartbeat result whose status is COMMITTED is read with
                // GuestPulseResultRead; every other result uses the operation's result schema.
                GuestIdentityProtocol.validate(stateChangingPulse
                        && "COMMITTED".equals(GuestIdentityProtocol.nullable(result, "status"))
                    ? "GuestPulseResultRead" : op.result, result);
                // Authorization results must echo the body's episode and DRM type; every other
                // action's result must echo its session id.
                if (action.equals("PLAYBACK_AUTHORIZE")) {
                    if (!GuestIdentityProtocol.text(body, "episode_id")
                        .equals(GuestIdentityProtocol.text(result, "episode_id"))
                        || !GuestIdentityProtocol.text(body, "drm_type")
                        .equals(GuestIdentityProtocol.text(result, "drm_type"))) return false;
                } else if (!GuestIdentityProtocol.text(body, "playback_session_id")
                    .equals(GuestIdentityProtocol.text(result, "playback_session_id"))) return false;
                // A confirmed pulse must report the body's sequence (0 when absent) and position:
                // a body at sequence 3, position 9000 needs exactly those values back.
                if (stateChangingPulse
                    && (GuestIdentityProtocol.uint(result, "sequence_no")
                        != (body.has("sequence_no") ? GuestIdentityProtocol.uint(body, "sequence_no") : 0)
                        || GuestIdentityProtocol.uint(result, "position_ms") != GuestIdentityProtocol.uint(body, "position_ms"))) {
                    return false;
                }
                if (action.equals("LICENSE")) {
                    String result_request = GuestIdentityProtocol.text(result, "request_id");
                    // The license result must echo the request id used as the command key and the
                    // requested DRM type.
                    if (!key.equals(result_request)
                        || !GuestIdentityProtocol.text(body, "drm_type")
                        .equals(GuestIdentityProtocol.text(result, "drm_type"))) return false;
                }
            } else if (c.has("result")) {
                return false;
            }
            return true;
        } catch (RuntimeException error) {
            return false;
        }
    }
}
