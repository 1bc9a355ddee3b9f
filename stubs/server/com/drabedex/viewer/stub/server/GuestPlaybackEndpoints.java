/*
 * Part of the viewer backend stand-in (see ViewerStubServer): guest playback over the guest
 * protocol (notes/guest-protocol.md) — PLAYBACK_AUTHORIZE/RECEIPT of free episodes (a locked one
 * asks the guest to sign in: 403 11305), START and HEARTBEAT pulses with their PULSE_RESULT,
 * REFRESH, PROGRESS, HLS_KEY and HLS_MEDIA (the same HLS as members, segments as bytes in five
 * ranged parts), HLS_NEXT (the next free episode's first segments), and the guest output policy
 * behind its own proof (PLAYBACK_OUTPUT_V1).
 */
package com.drabedex.viewer.stub.server;

import static com.drabedex.viewer.stub.server.GuestEndpoints.object;
import static com.drabedex.viewer.stub.server.GuestEndpoints.text;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class GuestPlaybackEndpoints {
    private GuestPlaybackEndpoints() {}

    private static final String OUTPUT_POLICY = "/v1/viewer/guest/output/policy";

    static void register(Routes routes) {
        GuestEndpoints.action(routes, "PLAYBACK_AUTHORIZE", call -> authorization(call, true));
        GuestEndpoints.action(routes, "PLAYBACK_RECEIPT", call -> authorization(call, false));
        GuestEndpoints.action(routes, "PLAYBACK_START", call -> pulse(call, false));
        GuestEndpoints.action(routes, "PLAYBACK_HEARTBEAT", call -> pulse(call, true));
        GuestEndpoints.action(routes, "PLAYBACK_PULSE_RESULT", GuestPlaybackEndpoints::pulseResult);
        GuestEndpoints.action(routes, "PLAYBACK_REFRESH", call -> {
            PlaybackState.Play play = live(call);
            long now = System.currentTimeMillis();
            return StubReply.ok(object("playback_session_id", play.playbackSessionId,
                    "expires_at", StubReply.time(play.expiresAt), "delivery", delivery(call.call, play, now),
                    "playback_access", access(play, now)));
        });
        GuestEndpoints.action(routes, "PLAYBACK_PROGRESS", GuestPlaybackEndpoints::progress);
        GuestEndpoints.action(routes, "HLS_KEY", call -> {
            PlaybackState.Play play = live(call);
            if (!play.hlsKeyId.equals(text(call.json(), "key_id"))) throw PlaybackEndpoints.notFound();
            return StubReply.ok(object("data_base64",
                    Base64.getEncoder().encodeToString(call.call.state.catalog.mediaKey(play.episode))));
        });
        GuestEndpoints.action(routes, "HLS_MEDIA", call -> {
            PlaybackState.Play play = live(call);
            String name = text(call.json(), "name");
            byte[] bytes = PlaybackEndpoints.hls(call.call, play, name);
            return name.endsWith(".ts") ? PlaybackEndpoints.fragment(call.call, bytes, "application/octet-stream")
                    : StubReply.ok(object("data_base64", Base64.getEncoder().encodeToString(bytes)));
        });
        GuestEndpoints.action(routes, "HLS_NEXT", GuestPlaybackEndpoints::next);
        routes.post("/v1/viewer/guest/output/proof", GuestPlaybackEndpoints::outputProof);
        routes.post(OUTPUT_POLICY, GuestPlaybackEndpoints::outputPolicy);
    }

    /** The guest's own live session of the request, its playback access checked. */
    private static PlaybackState.Play live(GuestCall call) {
        PlaybackState.Play play = PlaybackState.of(call.call.state).play(text(call.json(), "playback_session_id"));
        long now = System.currentTimeMillis();
        if (play == null || !play.owner.equals(call.guest.guestId) || !play.active(now)) {
            throw PlaybackEndpoints.notFound();
        }
        if (!play.tokenValid(call.playbackAccess(), now)) throw StubReply.refuse(401, 11302, "GUEST_PROOF_INVALID");
        return play;
    }

    /** Free episodes only: a locked one needs a signed-in member (403 11305). */
    private static StubReply authorization(GuestCall call, boolean authorize) {
        JsonObject body = call.json();
        String idempotencyKey = text(body, "idempotency_key");
        String key = call.guest.guestId + "\n" + idempotencyKey;
        PlaybackState playback = PlaybackState.of(call.call.state);
        synchronized (playback) {
            PlaybackState.Play known = playback.authorizations.get(key);
            if (known != null) {
                if (!playback.authorizationBodies.get(key).equals(body)) {
                    throw StubReply.refuse(409, 10003, "IDEMPOTENCY_PAYLOAD_CONFLICT");
                }
                return StubReply.ok(known.result.deepCopy());
            }
            if (!authorize) throw PlaybackEndpoints.notFound();
            StubCatalog.Episode episode = call.call.state.catalog.episode(text(body, "episode_id"));
            if (episode == null || !"HLS_AES_128".equals(text(body, "drm_type"))) {
                throw StubReply.refuse(403, 10321, "CONTENT_REGION_UNAVAILABLE");
            }
            if (!episode.free) throw StubReply.refuse(403, 11305, "GUEST_LOGIN_REQUIRED");
            PlaybackState.Play play = playback.open(idempotencyKey, call.guest.guestId, episode, "FREE",
                    episode.drama.marketCode);
            long now = play.createdAt;
            play.result = object("playback_session_id", play.playbackSessionId, "episode_id", episode.episodeId,
                    "content_version_id", play.contentVersionId(), "market_publish_version_id",
                    "mpv_" + episode.drama.marketCode + "_1", "playback_region", play.region,
                    "entitlement_type", "FREE", "drm_type", "HLS_AES_128", "status", "ACTIVE",
                    "duration_ms", episode.durationMs, "expires_at", StubReply.time(play.expiresAt),
                    "created_at", StubReply.time(now), "delivery", delivery(call.call, play, now),
                    "playback_access", access(play, now));
            playback.authorizations.put(key, play);
            playback.authorizationBodies.put(key, body.deepCopy());
            return StubReply.ok(play.result.deepCopy());
        }
    }

    /** GuestDelivery: the session's HLS under the /api media base, with its key (and tracks). */
    private static JsonObject delivery(StubCall call, PlaybackState.Play play, long now) {
        return PlaybackEndpoints.tracks(call, play, object("manifest_url", PlaybackEndpoints.manifest(call, play),
                "cookies", new JsonObject(), "license_path", "", "certificate_base64", null,
                "expires_at", StubReply.time(Math.min(play.expiresAt, now + PlaybackState.DELIVERY_MS)),
                "protection_type", "HLS_AES_128", "hls_key_id", play.hlsKeyId,
                "hls_key_path", "/v1/viewer/guest/playback/hls-key"));
    }

    /** A fresh playback access (rotated by every pulse and refresh; earlier ones stay valid until they expire). */
    private static JsonObject access(PlaybackState.Play play, long now) {
        String token = play.issueToken("gpt_", now);
        return object("token", token, "issued_at", StubReply.time(now),
                "expires_at", StubReply.time(Math.min(play.expiresAt, now + PlaybackState.ACCESS_MS)));
    }

    private static StubReply pulse(GuestCall call, boolean heartbeat) {
        PlaybackState.Play play = live(call);
        JsonObject body = call.json();
        long position = body.get("position_ms").getAsLong();
        long sequence = heartbeat ? body.get("sequence_no").getAsLong() : 0L;
        PlaybackState.of(call.call.state).save(play, position);
        play.pulses.put(sequence, GuestState.hex(StubState.sha256(call.call.body)));
        long now = System.currentTimeMillis();
        return StubReply.ok(object("playback_session_id", play.playbackSessionId, "sequence_no", sequence,
                "position_ms", position, "status", "ACTIVE", "as_of", StubReply.time(now),
                "expires_at", StubReply.time(play.expiresAt), "delivery", delivery(call.call, play, now),
                "playback_access", access(play, now)));
    }

    /**
     * One of the first two segments of the following free episode, ahead of its authorization,
     * under the key ID that authorization will carry.
     */
    private static StubReply next(GuestCall call) {
        PlaybackState.Play play = live(call);
        JsonObject body = call.json();
        StubCatalog.Episode next = call.call.state.catalog.episode(text(body, "next_episode_id"));
        int index = body.get("segment_index").getAsInt();
        if (next == null || next.drama != play.episode.drama || next.number != play.episode.number + 1
                || index < 0 || index > 1 || index >= next.segments()) {
            throw StubReply.refuse(403, 10321, "CONTENT_REGION_UNAVAILABLE");
        }
        if (!next.free) throw StubReply.refuse(403, 11305, "GUEST_LOGIN_REQUIRED");
        return StubReply.ok(object("episode_id", next.episodeId, "content_version_id", "cv_" + next.episodeId,
                "market_publish_version_id", "mpv_" + next.drama.marketCode + "_1",
                "key_id", PlaybackState.keyId(play.owner, next),
                "name", "segment-" + PlaybackEndpoints.RUNGS[0][0] + "-0000" + index + ".ts",
                "data_base64", Base64.getEncoder().encodeToString(call.call.state.catalog.segment(next, index))));
    }

    /** Whether a pulse reached the server: its sequence with the same body hash, COMMITTED. */
    private static StubReply pulseResult(GuestCall call) {
        JsonObject body = call.json();
        PlaybackState.Play play = PlaybackState.of(call.call.state).play(text(body, "playback_session_id"));
        long sequence = body.get("sequence_no").getAsLong();
        if (play == null || !play.owner.equals(call.guest.guestId)
                || !text(body, "body_sha256").equals(play.pulses.get(sequence))) {
            throw PlaybackEndpoints.notFound();
        }
        return StubReply.ok(object("playback_session_id", play.playbackSessionId, "sequence_no", sequence,
                "position_ms", body.get("position_ms").getAsLong(), "status", "COMMITTED"));
    }

    /** The saved position of the episode, or the guest's local candidate when that is newer. */
    private static StubReply progress(GuestCall call) {
        PlaybackState.Play play = live(call);
        JsonObject body = call.json();
        PlaybackState state = PlaybackState.of(call.call.state);
        if (body.has("local_candidate") && body.get("local_candidate").isJsonObject()) {
            JsonObject candidate = body.getAsJsonObject("local_candidate");
            PlaybackState.Point saved = state.point(play.owner, play.episode.episodeId);
            if (play.episode.episodeId.equals(text(candidate, "episode_id"))
                    && play.contentVersionId().equals(text(candidate, "content_version_id"))
                    && (saved == null || saved.positionMs < candidate.get("position_ms").getAsLong())) {
                state.save(play, candidate.get("position_ms").getAsLong());
            }
        }
        PlaybackState.Point point = state.point(play.owner, play.episode.episodeId);
        boolean same = point != null && point.contentVersionId.equals(play.contentVersionId());
        return StubReply.ok(object("playback_session_id", play.playbackSessionId, "episode_id", play.episode.episodeId,
                "content_version_id", play.contentVersionId(), "duration_ms", play.episode.durationMs,
                "position_ms", same ? point.positionMs : 0L, "completed", same && point.completed));
    }

    // ---------------------------------------------------------------- output policy

    /**
     * A PLAYBACK_OUTPUT_V1 ticket for the guest's output policy request: bound to the guest's key,
     * active session and capability, the playback session and its access.
     */
    private static StubReply outputProof(StubCall call) {
        JsonObject issue = call.json();
        JsonObject payload = issue.getAsJsonObject("payload");
        GuestState.Guest guest = call.state.guests.guest(text(issue, "guest_id"));
        long now = System.currentTimeMillis();
        GuestState.Session session = guest == null ? null : guest.session();
        if (session == null || !session.capability.equals(call.bearer()) || !session.active(now)) {
            throw StubReply.refuse(401, 11301, "GUEST_CAPABILITY_INVALID");
        }
        PlaybackState.Play play = PlaybackState.of(call.state).play(text(payload, "playback_session_id"));
        String access = call.header("X-Guest-Playback-Access");
        if (play == null || !play.owner.equals(guest.guestId) || !play.tokenValid(access, now)) {
            throw StubReply.refuse(401, 11302, "GUEST_PROOF_INVALID");
        }
        JsonObject context = object("environment", "production", "action", "PLAYBACK_OUTPUT_V1", "method", "POST",
                "path", OUTPUT_POLICY, "request_id", text(issue, "request_id"), "body_sha256", GuestState.hash(payload),
                "key_sha256", guest.registration.keySha256, "command_key", null, "registration_id", null,
                "guest_id", guest.guestId, "device_id", guest.deviceId, "credential_revision", guest.credentialRevision,
                "session_id", session.sessionId, "session_revision", session.revision,
                "capability_sha256", sha256(session.capability), "playback_session_id", play.playbackSessionId,
                "playback_access_sha256", sha256(access), "source_sha256", sha256(play.playbackSessionId),
                "license_request_id", null, "license_challenge_sha256", null, "handoff_id", null, "user_id", null,
                "user_session_id", null, "user_device_id", null, "user_access_sha256", null);
        return StubReply.ok(call.state.guests.issue(context).ticket());
    }

    /** The output policy, once the request shows its unused ticket, capability and access. */
    private static StubReply outputPolicy(StubCall call) {
        String signature = call.header("X-Guest-Proof");
        GuestState.Proof proof = signature != null && signature.matches("[A-Za-z0-9_-]{86}")
                ? call.state.guests.take(call.header("X-Guest-Proof-ID")) : null;
        JsonObject context = proof == null ? null : proof.context;
        String access = call.header("X-Guest-Playback-Access");
        if (context == null || !"PLAYBACK_OUTPUT_V1".equals(text(context, "action"))
                || !call.requestId.equals(text(context, "request_id"))
                || !GuestState.hex(StubState.sha256(call.body)).equals(text(context, "body_sha256"))
                || call.bearer() == null || !sha256(call.bearer()).equals(text(context, "capability_sha256"))
                || access == null || !sha256(access).equals(text(context, "playback_access_sha256"))) {
            throw StubReply.refuse(401, 11302, "GUEST_PROOF_INVALID");
        }
        return StubReply.ok(PlaybackEndpoints.outputPolicy(text(context, "playback_session_id")));
    }

    private static String sha256(String ascii) {
        return GuestState.hex(StubState.sha256(ascii.getBytes(StandardCharsets.US_ASCII)));
    }
}
