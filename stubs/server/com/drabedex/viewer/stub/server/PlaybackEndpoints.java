/*
 * Part of the viewer backend stand-in (see ViewerStubServer): member playback (data.ViewerPlaybackClient,
 * ViewerProgressClient, playbackoutput.PlaybackOutputClient, playbackrisk.PlaybackRiskClient) —
 * authorization of an episode the member may watch (free or unlocked), start and heartbeat pulses
 * that save the position, the progress read, the output policy, the episode's encrypted HLS
 * (master, three variants, key, segments in five ranged parts), and the concurrency check with
 * the retirement of a session. Nothing is decoded; the media come from StubCatalog.
 */
package com.drabedex.viewer.stub.server;

import static com.drabedex.viewer.stub.server.GuestEndpoints.object;
import static com.drabedex.viewer.stub.server.GuestEndpoints.text;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class PlaybackEndpoints {
    private PlaybackEndpoints() {}

    private static final String ROOT = "/v1/viewer/playback/";
    /** Video rungs of every episode: short edge, width, bandwidth. */
    static final int[][] RUNGS = {{360, 640, 800_000}, {720, 1280, 2_000_000}, {1080, 1920, 4_000_000}};
    /** The rungs, and the dub's audio playlist (rung 0) of an episode with a second language. */
    private static final int[][] AUDIO_RUNG = {RUNGS[0], RUNGS[1], RUNGS[2], {0, 0, 0}};

    static void register(Routes routes) {
        routes.post(ROOT + "authorize", call -> authorization(call, true));
        routes.post(ROOT + "receipt", call -> authorization(call, false));
        routes.post(ROOT + "start", call -> pulse(call, false));
        routes.post(ROOT + "heartbeat", call -> pulse(call, true));
        routes.post(ROOT + "access", PlaybackEndpoints::access);
        routes.post(ROOT + "delivery", PlaybackEndpoints::access);
        routes.post(ROOT + "progress", PlaybackEndpoints::progress);
        routes.post(ROOT + "output/policy", call -> {
            Member member = member(call, false);
            return StubReply.ok(outputPolicy(member.play.playbackSessionId));
        });
        routes.post(ROOT + "hls-key", call -> {
            Member member = member(call, true);
            if (!member.play.hlsKeyId.equals(text(call.json(), "key_id"))) throw notFound();
            return StubReply.bytes(200, "application/octet-stream", call.state.catalog.mediaKey(member.play.episode));
        });
        routes.prefix("GET", ROOT + "hls-media/", PlaybackEndpoints::media);
        routes.post(ROOT + "risk/query", PlaybackEndpoints::risk);
        routes.post(ROOT + "risk/retire", call -> retirement(call, true));
        routes.post(ROOT + "risk/retire/receipt", call -> retirement(call, false));
        GuestPlaybackEndpoints.register(routes);
        UnlockEndpoints.register(routes);
    }

    /** A member's request about one of their own live sessions, its playback token checked. */
    private static final class Member {
        final StubState.Account account;
        final PlaybackState.Play play;

        Member(StubState.Account account, PlaybackState.Play play) {
            this.account = account;
            this.play = play;
        }
    }

    private static Member member(StubCall call, boolean license) {
        return member(call, text(call.json(), "playback_session_id"), license);
    }

    private static Member member(StubCall call, String playbackSessionId, boolean license) {
        StubState.Account account = call.account();
        PlaybackState.Play play = PlaybackState.of(call.state).play(playbackSessionId);
        long now = System.currentTimeMillis();
        if (play == null || !play.owner.equals(account.userId) || !play.active(now)) throw notFound();
        if (!play.tokenValid(call.header("X-Playback-Token"), now)
                || (license && !play.tokenValid(call.header("X-Playback-License-Token"), now))) {
            throw StubReply.refuse(401, 10101, "ACCESS_TOKEN_INVALID_OR_EXPIRED");
        }
        return new Member(account, play);
    }

    // ---------------------------------------------------------------- authorization

    /**
     * authorize opens a session for an episode the member may watch (free or unlocked; a locked
     * one is refused 403 10321) and keeps it under the idempotency key; receipt repeats it.
     */
    private static StubReply authorization(StubCall call, boolean authorize) {
        StubState.Account account = call.account();
        JsonObject body = call.json();
        String idempotencyKey = text(body, "idempotency_key");
        if (!idempotencyKey.matches("PSK-[0-9a-f]{32}")) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        String key = account.userId + "\n" + idempotencyKey;
        PlaybackState playback = PlaybackState.of(call.state);
        synchronized (playback) {
            PlaybackState.Play known = playback.authorizations.get(key);
            if (known != null) {
                if (!playback.authorizationBodies.get(key).equals(body)) {
                    throw StubReply.refuse(409, 10003, "IDEMPOTENCY_PAYLOAD_CONFLICT");
                }
                return StubReply.ok(known.result.deepCopy());
            }
            if (!authorize) throw notFound();
            StubCatalog.Episode episode = call.state.catalog.episode(text(body, "episode_id"));
            if (episode == null || !"HLS_AES_128".equals(text(body, "drm_type"))) {
                throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            }
            String entitlement = playback.entitlement(account.userId, episode);
            if (entitlement == null) throw StubReply.refuse(403, 10321, "CONTENT_REGION_UNAVAILABLE");
            PlaybackState.Play play = playback.open(idempotencyKey, account.userId, episode, entitlement, episode.drama.marketCode);
            play.result = object("playback_session_id", play.playbackSessionId, "episode_id", episode.episodeId,
                    "content_version_id", play.contentVersionId(), "market_publish_version_id",
                    "mpv_" + episode.drama.marketCode + "_1", "playback_region", play.region,
                    "entitlement_type", entitlement, "drm_type", "HLS_AES_128", "status", "ACTIVE",
                    "duration_ms", episode.durationMs, "expires_at", StubReply.time(play.expiresAt),
                    "created_at", StubReply.time(play.createdAt),
                    "delivery", delivery(call, play, play.createdAt));
            playback.authorizations.put(key, play);
            playback.authorizationBodies.put(key, body.deepCopy());
            return StubReply.ok(play.result.deepCopy());
        }
    }

    /** The member delivery: the session's HLS under the /api media base, its key, a fresh access. */
    static JsonObject delivery(StubCall call, PlaybackState.Play play, long now) {
        String token = play.issueToken("vpt_", now);
        String license = play.issueToken("vlt_", now);
        JsonObject access = object("playback_token", token, "license_request_token", license,
                "issued_at", StubReply.time(now), "expires_at", StubReply.time(Math.min(play.expiresAt, now + PlaybackState.ACCESS_MS)),
                "license_expires_at", StubReply.time(Math.min(play.expiresAt, now + PlaybackState.LICENSE_MS)));
        return tracks(call, play, object("manifest_url", manifest(call, play),
                "cookies", new JsonObject(), "license_path", "", "certificate_base64", null,
                "expires_at", StubReply.time(Math.min(play.expiresAt, now + PlaybackState.DELIVERY_MS)),
                "protection_type", "HLS_AES_128", "hls_key_id", play.hlsKeyId, "hls_key_path", ROOT + "hls-key",
                "access", access));
    }

    /** index.m3u8, or master.m3u8 when the episode has a dub and subtitles. */
    static String manifest(StubCall call, PlaybackState.Play play) {
        return mediaBase(call) + ROOT + "hls-media/" + play.playbackSessionId
                + (languages(play.episode) == null ? "/index.m3u8" : "/master.m3u8");
    }

    /**
     * A drama released in a second language has its original audio, a dub and subtitles in that
     * language: {original, second}; otherwise null.
     */
    static String[] languages(StubCatalog.Episode episode) {
        String original = episode.drama.json.get("original_language").getAsString();
        for (com.google.gson.JsonElement release : episode.drama.json.getAsJsonArray("release_languages")) {
            if (!release.getAsString().equals(original)) return new String[] {original, release.getAsString()};
        }
        return null;
    }

    /** Adds the original audio and the selected dub and subtitles to a delivery of such an episode. */
    static JsonObject tracks(StubCall call, PlaybackState.Play play, JsonObject delivery) {
        String[] languages = languages(play.episode);
        if (languages == null) return delivery;
        delivery.add("original_audio", object("format_id", "aud:original", "language", languages[0]));
        com.google.gson.JsonArray selected = new com.google.gson.JsonArray();
        selected.add(object("kind", "AUDIO", "asset_id", "aud_" + play.episode.episodeId, "sha256",
                GuestState.hex(StubState.sha256(hls(call, play, "audio-00000.m3u8"))), "language", languages[1],
                "format_id", "aud:audio-00000"));
        selected.add(object("kind", "SUBTITLE", "asset_id", "sub_" + play.episode.episodeId, "sha256",
                GuestState.hex(StubState.sha256(hls(call, play, "subtitle-00000.vtt"))), "language", languages[1],
                "format_id", "subs:subtitle-00000"));
        delivery.add("selected_tracks", selected);
        return delivery;
    }

    /** Where the app expects HLS objects: this host under /api (playback.HlsAesPlaylist.mediaBase). */
    static String mediaBase(StubCall call) {
        return "https://" + call.header("Host") + "/api";
    }

    // ---------------------------------------------------------------- pulses and progress

    /** start (sequence 0) and heartbeat save the position and record the play in the history. */
    private static StubReply pulse(StubCall call, boolean heartbeat) {
        Member member = member(call, false);
        JsonObject body = call.json();
        long position = body.get("position_ms").getAsLong();
        long sequence = heartbeat ? body.get("sequence_no").getAsLong() : 0L;
        if (position < 0 || (heartbeat && sequence < 1)) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        PlaybackState.of(call.state).save(member.play, position);
        AccountState.of(call.state).recordPlay(member.account.userId, member.play.episode.episodeId);
        long now = System.currentTimeMillis();
        return StubReply.ok(object("playback_session_id", member.play.playbackSessionId, "sequence_no", sequence,
                "position_ms", position, "status", "ACTIVE", "as_of", StubReply.time(now),
                "expires_at", StubReply.time(member.play.expiresAt), "delivery", delivery(call, member.play, now)));
    }

    /** access and delivery: the same source with a fresh access issued at as_of. */
    private static StubReply access(StubCall call) {
        StubState.Account account = call.account();
        PlaybackState.Play play = PlaybackState.of(call.state).play(text(call.json(), "playback_session_id"));
        long now = System.currentTimeMillis();
        if (play == null || !play.owner.equals(account.userId) || !play.active(now)) throw notFound();
        return StubReply.ok(object("playback_session_id", play.playbackSessionId, "as_of", StubReply.time(now),
                "expires_at", StubReply.time(play.expiresAt), "delivery", delivery(call, play, now)));
    }

    /** The saved position of the session's episode: NEW before any, SAME_MASTER after. */
    private static StubReply progress(StubCall call) {
        Member member = member(call, false);
        PlaybackState.Play play = member.play;
        PlaybackState.Point point = PlaybackState.of(call.state).point(play.owner, play.episode.episodeId);
        boolean same = point != null && point.contentVersionId.equals(play.contentVersionId());
        return StubReply.ok(object("playback_session_id", play.playbackSessionId, "episode_id", play.episode.episodeId,
                "content_version_id", play.contentVersionId(), "position_ms", same ? point.positionMs : 0L,
                "duration_ms", play.episode.durationMs, "completed", same && point.completed,
                "state", same ? "SAME_MASTER" : "NEW", "as_of", StubReply.time(System.currentTimeMillis())));
    }

    /** Protected output: secure window and surface, no insecure external display, watermark. */
    static JsonObject outputPolicy(String playbackSessionId) {
        long now = System.currentTimeMillis();
        return object("playback_session_id", playbackSessionId, "trace_id", GuestState.id("WMT"),
                "policy_version", "opv_2026_01", "policy_sha256", GuestState.hex(StubState.sha256("opv_2026_01:HIGH")),
                "protection_level", "HIGH", "secure_window", true, "secure_surface", true,
                "block_insecure_external", true, "capture_action", "PAUSE", "watermark_required", true,
                "slice_seconds", 10, "as_of", StubReply.time(now), "expires_at", StubReply.time(now + 300_000L));
    }

    // ---------------------------------------------------------------- media

    /** GET hls-media/<session>/<file>: the master, a variant, or a segment (whole, or one of five parts). */
    private static StubReply media(StubCall call) {
        String[] parts = call.path.substring((ROOT + "hls-media/").length()).split("/", -1);
        if (parts.length != 2) throw notFound();
        Member member = member(call, parts[0], true);
        byte[] bytes = hls(call, member.play, parts[1]);
        return parts[1].endsWith(".ts") ? fragment(call, bytes, "video/mp2t")
                : StubReply.bytes(200, parts[1].endsWith(".vtt") ? "text/vtt" : "application/vnd.apple.mpegurl", bytes);
    }

    /**
     * One HLS object of the play: index.m3u8 (a master of three rungs), variant-<rung>.m3u8 (one
     * key line per segment, under the /api media base), or segment-<rung>-<n>.ts.
     */
    static byte[] hls(StubCall call, PlaybackState.Play play, String file) {
        StubCatalog.Episode episode = play.episode;
        String[] languages = languages(episode);
        if (file.equals(languages == null ? "index.m3u8" : "master.m3u8")) {
            StringBuilder master = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
            String groups = "";
            if (languages != null) {
                master.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"original\",LANGUAGE=\"").append(languages[0])
                        .append("\",DEFAULT=YES,AUTOSELECT=YES\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"audio-00000\",")
                        .append("LANGUAGE=\"").append(languages[1]).append("\",DEFAULT=NO,AUTOSELECT=YES,URI=\"audio-00000.m3u8\"\n")
                        .append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"subtitle-00000\",LANGUAGE=\"")
                        .append(languages[1]).append("\",DEFAULT=NO,AUTOSELECT=YES,URI=\"subtitle-00000.m3u8\"\n");
                groups = ",AUDIO=\"aud\",SUBTITLES=\"subs\"";
            }
            for (int[] rung : RUNGS) {
                master.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(rung[2]).append(",RESOLUTION=")
                        .append(rung[1]).append('x').append(rung[0]).append(groups)
                        .append("\nvariant-").append(rung[0]).append(".m3u8\n");
            }
            return master.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (languages != null && file.startsWith("subtitle-00000.")) {
            long seconds = (episode.durationMs + 999) / 1000;
            String text = file.endsWith(".m3u8")
                    ? String.format(Locale.ROOT, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:%d\n"
                            + "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:%.3f,\nsubtitle-00000.vtt\n"
                            + "#EXT-X-ENDLIST\n", seconds, episode.durationMs / 1000.0)
                    : "WEBVTT\n\n00:00:00.000 --> 00:00:05.000\n" + episode.drama.title + " (" + languages[1] + ")\n";
            return text.getBytes(StandardCharsets.UTF_8);
        }
        for (int[] rung : languages == null ? RUNGS : AUDIO_RUNG) {
            if (file.equals(rung[0] == 0 ? "audio-00000.m3u8" : "variant-" + rung[0] + ".m3u8")) {
                StringBuilder variant = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                        .append(StubCatalog.SEGMENT_MS / 1000).append("\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
                for (int index = 0; index < episode.segments(); index++) {
                    long length = Math.min(StubCatalog.SEGMENT_MS, episode.durationMs - index * StubCatalog.SEGMENT_MS);
                    variant.append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(mediaBase(call)).append(ROOT)
                            .append("hls-key/").append(play.hlsKeyId).append("\",IV=0x")
                            .append(String.format(Locale.ROOT, "%032x", index)).append('\n')
                            .append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n", length / 1000.0))
                            .append(rung[0] == 0 ? String.format(Locale.ROOT, "audio-00000-%05d.ts\n", index)
                                    : String.format(Locale.ROOT, "segment-%d-%05d.ts\n", rung[0], index));
                }
                return variant.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
            }
            String prefix = rung[0] == 0 ? "audio-00000-" : "segment-" + rung[0] + "-";
            if (file.startsWith(prefix) && file.matches("(segment-[0-9]+|audio-00000)-[0-9]{5}\\.ts")) {
                byte[] segment = call.state.catalog.segment(episode, Integer.parseInt(file.substring(prefix.length(), prefix.length() + 5)));
                if (segment == null) throw notFound();
                return segment;
            }
        }
        throw notFound();
    }

    /** The whole segment, or the part X-HLS-Fragment-Part names (bytes p*n/5 .. (p+1)*n/5-1, 206). */
    static StubReply fragment(StubCall call, byte[] segment, String type) {
        String part = call.header("X-HLS-Fragment-Part");
        if (part == null) return StubReply.bytes(200, type, segment);
        int index = Integer.parseInt(part);
        if (index < 0 || index > 4) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        int start = index * segment.length / 5;
        int end = (index + 1) * segment.length / 5;
        return StubReply.bytes(206, type, java.util.Arrays.copyOfRange(segment, start, end))
                .header("Content-Range", "bytes " + start + "-" + (end - 1) + "/" + segment.length);
    }

    // ---------------------------------------------------------------- restriction

    /** CONCURRENCY_LIMIT while the member has more live sessions than the limit allows. */
    private static StubReply risk(StubCall call) {
        StubState.Account account = call.account();
        boolean limited = PlaybackState.of(call.state).active(account.userId).size() > PlaybackState.CONCURRENT_STREAMS;
        long now = System.currentTimeMillis();
        return StubReply.ok(object("state", limited ? "CONCURRENCY_LIMIT" : "NOT_BLOCKED_BY_CONCURRENCY",
                "public_reason_code", limited ? "PLAYBACK_CONCURRENCY_LIMIT" : null, "account_help_available", true,
                "as_of", StubReply.time(now), "expires_at", StubReply.time(now + 60_000L)));
    }

    /** retire ends one of the member's sessions; its receipt reads that retirement back. */
    private static StubReply retirement(StubCall call, boolean retire) {
        StubState.Account account = call.account();
        PlaybackState.Play play = PlaybackState.of(call.state).play(text(call.json(), "playback_session_id"));
        if (play == null || !play.owner.equals(account.userId) || (!retire && !play.retired)) throw notFound();
        synchronized (play) {
            if (!play.retired) {
                play.retired = true;
                play.retiredAt = System.currentTimeMillis();
            }
        }
        return StubReply.ok(object("playback_session_id", play.playbackSessionId, "retired", true,
                "retired_at", StubReply.time(play.retiredAt)));
    }

    static StubReply.Refusal notFound() {
        return StubReply.refuse(404, 10390, "VIEWER_PLAYBACK_RECEIPT_NOT_FOUND");
    }
}
