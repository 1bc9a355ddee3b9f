/* Part of the viewer backend stand-in (see ViewerStubServer): playback sessions, progress and unlocks. */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Playback state: the playback sessions of members and guests (with their HLS key and rotating
 * access tokens), the authorizations kept per idempotency key, the saved position of each viewer's
 * episodes, and the episodes a member unlocked (coins or a rewarded ad).
 */
public final class PlaybackState {
    /** A playback session lives ten minutes; a delivery 25 seconds (the app allows 30); an access five minutes. */
    public static final long SESSION_MS = 10L * 60L * 1000L;
    public static final long DELIVERY_MS = 25_000L;
    public static final long ACCESS_MS = 5L * 60L * 1000L;
    public static final long LICENSE_MS = 2L * 60L * 1000L;
    /** More active sessions than this per member is the concurrency limit. */
    public static final int CONCURRENT_STREAMS = 2;

    public static PlaybackState of(StubState state) {
        return state.area(PlaybackState.class, PlaybackState::new);
    }

    public static final class Play {
        /** "PBS-" + the hex of the authorization's "PSK-" idempotency key, as the app's journal expects. */
        public final String playbackSessionId;
        /** The episode's key ID for this viewer, known before the session (HLS_NEXT hands it out). */
        public final String hlsKeyId;
        /** The member's user ID or the guest's guest ID. */
        public final String owner;
        public final StubCatalog.Episode episode;
        public final String entitlement;
        public final String region;
        public final long createdAt = System.currentTimeMillis();
        public final long expiresAt = createdAt + SESSION_MS;
        /** Playback tokens issued so far (each valid until its own expiry). */
        final Map<String, Long> tokens = new ConcurrentHashMap<>();
        /** The authorize result, repeated by a receipt. */
        JsonObject result;
        public volatile boolean retired;
        public volatile long retiredAt;
        /** SHA-256 (hex) of each pulse's raw body by sequence number (the guest pulse result reads them). */
        final Map<Long, String> pulses = new ConcurrentHashMap<>();

        Play(String playbackSessionId, String owner, StubCatalog.Episode episode, String entitlement, String region) {
            this.playbackSessionId = playbackSessionId;
            hlsKeyId = keyId(owner, episode);
            this.owner = owner;
            this.episode = episode;
            this.entitlement = entitlement;
            this.region = region;
        }

        public boolean active(long now) {
            return !retired && now < expiresAt;
        }

        public String contentVersionId() {
            return "cv_" + episode.episodeId;
        }

        /** A fresh playback token, valid five minutes (never past the session). */
        String issueToken(String prefix, long now) {
            String token = prefix + GuestState.hex(StubState.sha256(StubState.token())).substring(0, 24) + "."
                    + StubState.token();
            tokens.put(token, Math.min(expiresAt, now + ACCESS_MS));
            return token;
        }

        boolean tokenValid(String token, long now) {
            Long until = token == null ? null : tokens.get(token);
            return until != null && until > now;
        }
    }

    /** Saved position of one viewer's episode. */
    public static final class Point {
        public final String contentVersionId;
        public final long positionMs;
        public final boolean completed;
        public final long savedAt = System.currentTimeMillis();

        Point(String contentVersionId, long positionMs, boolean completed) {
            this.contentVersionId = contentVersionId;
            this.positionMs = positionMs;
            this.completed = completed;
        }
    }

    final Map<String, Play> plays = new ConcurrentHashMap<>();
    /** owner + "\n" + idempotency key -> the authorize request body and its session. */
    final Map<String, Play> authorizations = new ConcurrentHashMap<>();
    final Map<String, JsonObject> authorizationBodies = new ConcurrentHashMap<>();
    final Map<String, Point> points = new ConcurrentHashMap<>();
    /** owner + "\n" + episode ID of every unlocked episode, with how (COIN_UNLOCK, REWARD_AD). */
    final Map<String, String> unlocks = new ConcurrentHashMap<>();
    final Set<String> retiredByOwner = ConcurrentHashMap.newKeySet();

    /** HKI- and 32 hex digits, fixed for one viewer and episode. */
    static String keyId(String owner, StubCatalog.Episode episode) {
        return "HKI-" + GuestState.hex(StubState.sha256("hki:" + owner + ":" + episode.episodeId)).substring(0, 32);
    }

    public Play play(String playbackSessionId) {
        return playbackSessionId == null ? null : plays.get(playbackSessionId);
    }

    Play open(String idempotencyKey, String owner, StubCatalog.Episode episode, String entitlement, String region) {
        Play play = new Play("PBS-" + idempotencyKey.substring(4), owner, episode, entitlement, region);
        plays.put(play.playbackSessionId, play);
        return play;
    }

    /** The owner's sessions that are neither retired nor expired. */
    public List<Play> active(String owner) {
        long now = System.currentTimeMillis();
        List<Play> out = new ArrayList<>();
        for (Play play : plays.values()) if (play.owner.equals(owner) && play.active(now)) out.add(play);
        return out;
    }

    /** How the owner may play the episode: FREE, an unlock, or null when it is locked. */
    public String entitlement(String owner, StubCatalog.Episode episode) {
        if (episode.free) return "FREE";
        return unlocks.get(owner + "\n" + episode.episodeId);
    }

    public void unlock(String owner, String episodeId, String how) {
        unlocks.putIfAbsent(owner + "\n" + episodeId, how);
    }

    public Point point(String owner, String episodeId) {
        return points.get(owner + "\n" + episodeId);
    }

    /**
     * Keeps a point merged from a guest's progress (LocalPoint: episode_id, content_version_id,
     * position_ms, completed) for the member, unless the member already saved a later one.
     */
    public void importPoint(String owner, JsonObject local) {
        String key = owner + "\n" + local.get("episode_id").getAsString();
        Point point = new Point(local.get("content_version_id").getAsString(), local.get("position_ms").getAsLong(),
                local.get("completed").getAsBoolean());
        points.merge(key, point, (saved, merged) -> saved.positionMs >= merged.positionMs ? saved : merged);
    }

    void save(Play play, long positionMs) {
        long position = Math.max(0, Math.min(positionMs, play.episode.durationMs));
        points.put(play.owner + "\n" + play.episode.episodeId,
                new Point(play.contentVersionId(), position, position >= play.episode.durationMs));
    }
}
