package com.drabedex.viewer.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.playback.HlsAesPlaylist;
import com.drabedex.viewer.playback.HlsSegmentPrefetch;
import com.drabedex.viewer.playback.TestClearPlayback;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerApiAddress;
import com.drabedex.viewer.security.ViewerSessionOwner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.EventListener;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.ByteString;

public final class ViewerPlaybackClient implements AutoCloseable {
    public enum Kind {UNAUTHENTICATED, DENIED, UNKNOWN, NOT_FOUND, CONFIG, INVALID_RESPONSE, SESSION_CHANGED}
    public static final class Failure extends Exception {
        public final Kind kind;
        public final boolean certainFreshAuthorizationRejection;
        public final boolean certainFreshAuthorizationNotDispatched;
        private final String authorizationEpisode;
        private final String authorizationDRM;
        private final String authorizationKey;
        Failure(Kind kind) { this(kind, false, false, null, null, null); }
        private Failure(
                Kind kind,
                boolean certainFreshAuthorizationRejection,
                boolean certainFreshAuthorizationNotDispatched,
                String authorizationEpisode,
                String authorizationDRM,
                String authorizationKey) {
            super("Playback request: " + kind);
            this.kind = kind;
            this.certainFreshAuthorizationRejection = certainFreshAuthorizationRejection;
            this.certainFreshAuthorizationNotDispatched = certainFreshAuthorizationNotDispatched;
            this.authorizationEpisode = authorizationEpisode;
            this.authorizationDRM = authorizationDRM;
            this.authorizationKey = authorizationKey;
        }

        public boolean rejectsAuthorization(String episodeID, String drmType, String idempotencyKey) {
            return certainFreshAuthorizationRejection
                    && matchesAuthorization(episodeID, drmType, idempotencyKey);
        }

        public boolean didNotDispatchAuthorization(String episodeID, String drmType, String idempotencyKey) {
            return certainFreshAuthorizationNotDispatched
                    && matchesAuthorization(episodeID, drmType, idempotencyKey);
        }

        private boolean matchesAuthorization(String episodeID, String drmType, String idempotencyKey) {
            return episodeID != null
                    && episodeID.equals(authorizationEpisode)
                    && drmType != null
                    && drmType.equals(authorizationDRM)
                    && idempotencyKey != null
                    && idempotencyKey.equals(authorizationKey);
        }
    }

    public ViewerPlaybackClient(String base, FavoriteAccountPager.SessionSource sessions, String market) {
        this.sessions = sessions;
        this.base = validBase(base);
        this.market = market == null || !market.matches("[A-Z]{2}") ? null : market;
        observation = SessionPairChanges.observe(this::close);
        if (SessionPairChanges.revision() != revision) close();
    }
    public ViewerPlaybackClient(String base, FavoriteAccountPager.SessionSource sessions) { this(base, sessions, null); }

    public String binding() throws Failure {
        FavoriteAccountPager.Tokens pair = guard();
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((
                    "viewer-playback-pair:v1\u0000" + pair.access + "\u0000" + pair.refresh
            ).getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder(64);
            for (byte item : hash) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            guard();
            return value.toString();
        } catch (Failure error) {
            throw error;
        } catch (Exception error) {
            throw new Failure(Kind.CONFIG);
        }
    }

    public synchronized ViewerPlayback.Session authorize(String episodeID, String drmType, String idempotencyKey)
            throws Failure {
        return authorize(episodeID, drmType, idempotencyKey, null);
    }

    public synchronized ViewerPlayback.Session receipt(String episodeID, String drmType, String idempotencyKey)
            throws Failure {
        return receipt(episodeID, drmType, idempotencyKey, null);
    }

    public synchronized ViewerPlayback.Session authorize(
            String episodeID,
            String drmType,
            String idempotencyKey,
            String releaseLanguage) throws Failure {
        return authorization("authorize", episodeID, drmType, idempotencyKey, releaseLanguage, true);
    }

    public synchronized ViewerPlayback.Session receipt(
            String episodeID,
            String drmType,
            String idempotencyKey,
            String releaseLanguage) throws Failure {
        return authorization("receipt", episodeID, drmType, idempotencyKey, releaseLanguage, false);
    }

    private ViewerPlayback.Session authorization(
            String path,
            String episodeID,
            String drmType,
            String idempotencyKey,
            String releaseLanguage,
            boolean writes) throws Failure {
        input(publicID(episodeID)
                && drm(drmType)
                && (!"CLEAR".equals(drmType)
                || (TestClearPlayback.allows(episodeID) && TestClearPlayback.matchesOrigin(base)))
                && matches(idempotencyKey, "PSK-[0-9a-f]{32}"));
        JsonObject body = body("episode_id", episodeID, "drm_type", drmType, "idempotency_key", idempotencyKey);
        if (releaseLanguage != null && !releaseLanguage.isEmpty()) {
            input(CatalogClient.validReleaseLanguage(releaseLanguage));
            body.addProperty("release_language", releaseLanguage);
        }
        return operation(path, body, writes, data -> {
            exact(data, "playback_session_id", "episode_id", "content_version_id", "market_publish_version_id",
                    "playback_region", "entitlement_type", "drm_type", "status", "duration_ms", "expires_at",
                    "created_at", "delivery");
            String id = text(data, "playback_session_id");
            String expiresAt = text(data, "expires_at");
            String createdAt = text(data, "created_at");
            valid(matches(id, "PBS-[0-9a-f]{32}")
                    && episodeID.equals(text(data, "episode_id"))
                    && drmType.equals(text(data, "drm_type"))
                    && publicID(text(data, "content_version_id"))
                    && publicID(text(data, "market_publish_version_id"))
                    && matches(text(data, "playback_region"), "[A-Z]{2}")
                    && one(text(data, "entitlement_type"), "VIP", "COIN_UNLOCK", "DRAMA_PURCHASE",
                    "FREE", "REWARD_AD")
                    && "ACTIVE".equals(text(data, "status")));
            long expires = date(expiresAt);
            long created = date(createdAt);
            valid(expires > created && expires - created <= 600_000L);
            ViewerPlayback.Delivery delivery = delivery(object(data.get("delivery")), expires, drmType);
            valid(delivery.expiresAtMillis > created
                    && delivery.expiresAtMillis - created <= 30_000L);

            ViewerPlayback.Session result = new ViewerPlayback.Session(
                    id, episodeID, text(data, "content_version_id"),
                    text(data, "market_publish_version_id"), text(data, "playback_region"),
                    text(data, "entitlement_type"), drmType, "ACTIVE",
                    number(data, "duration_ms", 1), expiresAt, expires, createdAt, delivery);
            ViewerPlayback.Session prior = known.get(id);
            if (prior != null) valid(sameSession(prior, result));
            known.put(id, result);
            if (delivery.access != null) liveAccess.put(id, delivery.access);
            return result;
        });
    }

    public synchronized ViewerPlayback.Pulse start(String playbackSessionID, long positionMillis) throws Failure {
        return pulse("start", playbackSessionID, 0, positionMillis);
    }

    public synchronized ViewerPlayback.Pulse heartbeat(
            String playbackSessionID, long sequenceNumber, long positionMillis) throws Failure {
        input(sequenceNumber > 0);
        return pulse("heartbeat", playbackSessionID, sequenceNumber, positionMillis);
    }

    private ViewerPlayback.Pulse pulse(
            String path, String playbackSessionID, long sequenceNumber, long position) throws Failure {
        input(matches(playbackSessionID, "PBS-[0-9a-f]{32}") && uint(position) && uint(sequenceNumber));
        ViewerPlayback.Session session = known.get(playbackSessionID);
        input(session != null);
        JsonObject body = body("playback_session_id", playbackSessionID);
        body.addProperty("position_ms", position);
        if ("heartbeat".equals(path)) body.addProperty("sequence_no", sequenceNumber);
        return operation(path, body, true, data -> {
            exact(data, "playback_session_id", "sequence_no", "position_ms", "status", "as_of",
                    "expires_at", "delivery");
            String expiresAt = text(data, "expires_at");
            String asOf = text(data, "as_of");
            long expires = date(expiresAt);
            long observed = date(asOf);
            valid(playbackSessionID.equals(text(data, "playback_session_id"))
                    && sequenceNumber == number(data, "sequence_no", 0)
                    && position == number(data, "position_ms", 0)
                    && "ACTIVE".equals(text(data, "status"))
                    && session.expiresAt.equals(expiresAt));
            ViewerPlayback.Delivery delivery = delivery(object(data.get("delivery")), expires, session.drmType);
            valid(sameSource(session.delivery, delivery) && delivery.expiresAtMillis > observed
                    && delivery.expiresAtMillis - observed <= 30_000L);
            if (delivery.access != null) liveAccess.put(playbackSessionID, delivery.access);
            return new ViewerPlayback.Pulse(playbackSessionID, sequenceNumber, position, "ACTIVE",
                    asOf, expiresAt, expires, delivery);
        });
    }

    public synchronized ViewerPlayback.License license(
            String playbackSessionID, String requestID, String drmType, byte[] challenge) throws Failure {
        input(matches(playbackSessionID, "PBS-[0-9a-f]{32}")
                && matches(requestID, "PLK-[0-9a-f]{32}")
                && one(drmType, "WIDEVINE", "FAIRPLAY")
                && challenge != null && challenge.length > 0 && challenge.length <= 262_144);
        ViewerPlayback.Session session = known.get(playbackSessionID);
        input(session != null && session.drmType.equals(drmType));
        JsonObject body = body(
                "playback_session_id", playbackSessionID,
                "request_id", requestID,
                "drm_type", drmType,
                "challenge_base64", ByteString.of(challenge.clone()).base64());
        return operation("license", body, true, data -> licenseData(
                data, playbackSessionID, requestID, drmType));
    }

    public synchronized ViewerPlayback.License licenseReceipt(
            String playbackSessionID, String requestID) throws Failure {
        input(matches(playbackSessionID, "PBS-[0-9a-f]{32}")
                && matches(requestID, "PLK-[0-9a-f]{32}"));
        ViewerPlayback.Session session = known.get(playbackSessionID);
        return operation("license/receipt", body(
                "playback_session_id", playbackSessionID,
                "request_id", requestID), false, data -> licenseData(
                data, playbackSessionID, requestID,
                session == null ? "WIDEVINE" : session.drmType));
    }

    private ViewerPlayback.License licenseData(
            JsonObject data, String playbackSessionID, String requestID, String drmType) throws Failure {
        exact(data, "playback_session_id", "request_id", "drm_type", "license_base64", "created_at");
        valid(playbackSessionID.equals(text(data, "playback_session_id"))
                && requestID.equals(text(data, "request_id"))
                && drmType.equals(text(data, "drm_type")));
        String createdAt = text(data, "created_at");
        date(createdAt);
        return new ViewerPlayback.License(playbackSessionID, requestID, drmType, createdAt,
                base64(text(data, "license_base64")));
    }

    public synchronized ViewerPlayback.Access currentAccess(String playbackSessionID) throws Failure {
        guard();
        ensureAccess(playbackSessionID, false);
        return liveAccess.get(playbackSessionID);
    }

    public synchronized byte[] hlsKey(String playbackSessionID, String keyID) throws Failure {
        ViewerPlayback.Session session = known.get(playbackSessionID);
        input(session != null
                && "HLS_AES_128".equals(session.drmType)
                && session.delivery != null
                && keyID != null
                && keyID.equals(session.delivery.hlsKeyID));
        FavoriteAccountPager.Tokens pair = guard();
        ensureAccess(playbackSessionID, true);
        ViewerPlayback.Access access = liveAccess.get(playbackSessionID);
        input(base != null && access != null);
        String requestID = "VP-" + UUID.randomUUID();
        byte[] payload = body(
                "playback_session_id", playbackSessionID,
                "key_id", keyID).toString().getBytes(StandardCharsets.UTF_8);
        Request.Builder builder = new Request.Builder()
                .url(base + ROOT + "hls-key")
                .header("Authorization", "Bearer " + pair.access)
                .header("X-Playback-Protocol", "2")
                .header("X-Playback-Token", access.playbackToken)
                .header("X-Playback-License-Token", access.licenseRequestToken)
                .header("X-Request-ID", requestID)
                .header("Cache-Control", "no-store")
                .header("Pragma", "no-cache");
        if (market != null) builder.header("X-Viewer-Market", market);
        Request http = builder
                .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), payload))
                .build();
        try {
            guard();
            Call call = HTTP.newCall(http);
            active = call;
            if (closed) {
                call.cancel();
                throw new Failure(Kind.SESSION_CHANGED);
            }
            try (Response response = call.execute()) {
                guard();
                ResponseBody body = response.body();
                valid(response.code() == 200
                        && body != null
                        && body.contentLength() == 16
                        && body.contentType() != null
                        && "application".equals(body.contentType().type())
                        && "octet-stream".equals(body.contentType().subtype())
                        && response.headers("Cache-Control").size() == 1
                        && "no-store".equalsIgnoreCase(response.header("Cache-Control"))
                        && response.headers("Pragma").size() == 1
                        && "no-cache".equalsIgnoreCase(response.header("Pragma"))
                        && response.headers("X-Content-Type-Options").size() == 1
                        && "nosniff".equalsIgnoreCase(response.header("X-Content-Type-Options")));
                byte[] key = body.bytes();
                if (key.length != 16) {
                    java.util.Arrays.fill(key, (byte) 0);
                    throw new Failure(Kind.INVALID_RESPONSE);
                }
                try {
                    guard();
                } catch (Failure changed) {
                    java.util.Arrays.fill(key, (byte) 0);
                    throw changed;
                }
                return key;
            }
        } catch (Failure error) {
            throw error;
        } catch (Exception ignored) {
            throw new Failure(Kind.UNKNOWN);
        } finally {
            active = null;
        }
    }

    public byte[] hlsMedia(String playbackSessionID, String fileName) throws Failure {
        return hlsMedia(playbackSessionID, fileName, 64 * 1024 * 1024 + 16, null);
    }

    public byte[] prefetchHlsFragment(
            String playbackSessionID,
            String fileName,
            int responseLimitBytes,
            HlsSegmentPrefetch.Cancellation cancellation) throws Failure {
        input(HlsAesPlaylist.isVideoSegment(fileName));
        return hlsMedia(playbackSessionID, fileName, responseLimitBytes, cancellation);
    }

    private byte[] hlsMedia(
            String playbackSessionID,
            String fileName,
            int videoResponseLimitBytes,
            HlsSegmentPrefetch.Cancellation cancellation) throws Failure {
        if (fileName != null && fileName.endsWith(".ts")) {
            Request fragmentRequest;
            synchronized (this) {
                if (hlsFragmentsRetired) throw new Failure(Kind.SESSION_CHANGED);
                fragmentRequest = hlsMediaRequest(playbackSessionID, fileName);
            }
            java.util.function.BooleanSupplier stopped = () -> closed
                    || hlsFragmentsRetired
                    || (cancellation != null && cancellation.cancelled());
            byte[] bytes = null;
            try {
                bytes = HlsFragmentParts.download(stopped, (part, abort) -> {
                    Request partRequest = fragmentRequest.newBuilder()
                            .header("X-Request-ID", "VP-" + UUID.randomUUID())
                            .header("X-HLS-Fragment-Part", Integer.toString(part))
                            .build();
                    Call call = HLS_FRAGMENT_HTTP.newCall(partRequest);
                    hlsFragments.add(call);
                    abort.accept(call::cancel);
                    try {
                        guard();
                        if (stopped.getAsBoolean()) throw new Failure(Kind.SESSION_CHANGED);
                        try (Response response = call.execute()) {
                            validateHlsMediaHeaders(response, "video/mp2t", 206);
                            HlsFragmentParts.Part received = HlsFragmentParts.readResponse(
                                    response, part, videoResponseLimitBytes);
                            try {
                                guard();
                            } catch (Failure changed) {
                                java.util.Arrays.fill(received.bytes, (byte) 0);
                                throw changed;
                            }
                            return received;
                        }
                    } finally {
                        hlsFragments.remove(call);
                    }
                }, completed -> {
                    if (completed == 4 && cancellation != null) cancellation.nearingCompletion();
                });
                guard();
                if (stopped.getAsBoolean()) throw new Failure(Kind.SESSION_CHANGED);
                return bytes;
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new Failure(Kind.SESSION_CHANGED);
            } catch (Exception ignored) {
                if (bytes != null) java.util.Arrays.fill(bytes, (byte) 0);
            }

            // The split download failed: fall back to one whole-fragment request.
            if (stopped.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                throw new Failure(Kind.SESSION_CHANGED);
            }
            guard();
            Call call = HLS_FRAGMENT_HTTP.newCall(fragmentRequest);
            hlsFragments.add(call);
            try {
                if (cancellation != null) cancellation.attach(call::cancel);
                if (stopped.getAsBoolean()) {
                    call.cancel();
                    throw new Failure(Kind.SESSION_CHANGED);
                }
                return readHlsMedia(call, fileName, true, videoResponseLimitBytes,
                        cancellation != null);
            } finally {
                hlsFragments.remove(call);
            }
        }
        Request request;
        synchronized (this) { request = hlsMediaRequest(playbackSessionID, fileName); }
        Call call = HTTP.newCall(request);
        hlsFragments.add(call);
        try {
            if (closed) {
                call.cancel();
                throw new Failure(Kind.SESSION_CHANGED);
            }
            return readHlsMedia(call, fileName, false, videoResponseLimitBytes, false);
        } finally {
            hlsFragments.remove(call);
        }
    }

    private Request hlsMediaRequest(String playbackSessionID, String fileName) throws Failure {
        ViewerPlayback.Session session = known.get(playbackSessionID);
        input(session != null
                && "HLS_AES_128".equals(session.drmType)
                && matches(playbackSessionID, "PBS-[0-9a-f]{32}")
                && ("index.m3u8".equals(fileName)
                || "master.m3u8".equals(fileName)
                || "video.m3u8".equals(fileName)
                || HlsAesPlaylist.isVariant(fileName)
                || HlsAesPlaylist.isVideoSegment(fileName)
                || matches(fileName, "subtitle-[0-9]{5}\\.(?:m3u8|vtt)")
                || matches(fileName, "audio-00000(?:\\.m3u8|-[0-9]{5}\\.ts)")));
        FavoriteAccountPager.Tokens pair = guard();
        ensureAccess(playbackSessionID, true);
        ViewerPlayback.Access access = liveAccess.get(playbackSessionID);
        input(base != null && access != null);
        Request.Builder builder = new Request.Builder()
                .url(base + ROOT + "hls-media/" + playbackSessionID + "/" + fileName)
                .header("Authorization", "Bearer " + pair.access)
                .header("X-Playback-Protocol", "2")
                .header("X-Playback-Token", access.playbackToken)
                .header("X-Playback-License-Token", access.licenseRequestToken)
                .header("X-Request-ID", "VP-" + UUID.randomUUID())
                .header("Cache-Control", "no-store")
                .header("Pragma", "no-cache")
                .header("Accept-Encoding", "identity");
        if (market != null) builder.header("X-Viewer-Market", market);
        return builder
                .get()
                .build();
    }

    private byte[] readHlsMedia(
            Call call,
            String fileName,
            boolean videoSegment,
            int videoResponseLimitBytes,
            boolean singleBoundedFragment) throws Failure {
        try {
            guard();
            if (closed || (videoSegment && hlsFragmentsRetired)) {
                call.cancel();
                throw new Failure(Kind.SESSION_CHANGED);
            }
            try (Response response = call.execute()) {
                guard();
                ResponseBody body = response.body();
                String expectedType = fileName.endsWith(".m3u8")
                        ? "application/vnd.apple.mpegurl"
                        : fileName.endsWith(".vtt") ? "text/vtt" : "video/mp2t";
                validateHlsMediaHeaders(response, expectedType, 200);
                int limit = fileName.endsWith(".m3u8")
                        ? 256 * 1024
                        : fileName.endsWith(".vtt") ? 4 * 1024 * 1024 : videoResponseLimitBytes;
                valid(body.contentLength() < 0 || body.contentLength() <= limit);
                if (singleBoundedFragment) {
                    long expected = body.contentLength();
                    valid(expected > 0 && expected <= limit);
                    byte[] bytes = body.bytes();
                    valid(bytes.length == expected);
                    guard();
                    if (hlsFragmentsRetired) throw new Failure(Kind.SESSION_CHANGED);
                    return bytes;
                }
                java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                try (java.io.InputStream stream = body.byteStream()) {
                    for (int read; (read = stream.read(chunk)) != -1; ) {
                        valid(buffer.size() <= limit - read);
                        buffer.write(chunk, 0, read);
                    }
                }
                guard();
                if (videoSegment && hlsFragmentsRetired) {
                    throw new Failure(Kind.SESSION_CHANGED);
                }
                byte[] output = buffer.toByteArray();
                valid(output.length > 0);
                return output;
            }
        } catch (Failure error) {
            throw error;
        } catch (Exception ignored) {
            throw new Failure(closed || (videoSegment && hlsFragmentsRetired)
                    ? Kind.SESSION_CHANGED : Kind.UNKNOWN);
        }
    }

    private static void validateHlsMediaHeaders(
            Response response, String expectedType, int expectedCode) throws Failure {
        ResponseBody body = response.body();
        valid(response.code() == expectedCode
                && body != null
                && body.contentType() != null
                && expectedType.equals(body.contentType().type() + "/" + body.contentType().subtype())
                && response.headers("Cache-Control").size() == 1
                && "no-store".equalsIgnoreCase(response.header("Cache-Control"))
                && response.headers("Pragma").size() == 1
                && "no-cache".equalsIgnoreCase(response.header("Pragma"))
                && response.headers("X-Content-Type-Options").size() == 1
                && "nosniff".equalsIgnoreCase(response.header("X-Content-Type-Options"))
                && (response.header("Content-Encoding") == null
                || "identity".equalsIgnoreCase(response.header("Content-Encoding"))));
    }

    public synchronized ViewerPlayback.Delivery access(String playbackSessionID) throws Failure {
        ViewerPlayback.Session session = known.get(playbackSessionID);
        input(session != null && session.delivery.access != null);
        return refreshDelivery("access", session);
    }

    public synchronized ViewerPlayback.Delivery unstartedRewardDelivery(
            String playbackSessionID) throws Failure {
        ViewerPlayback.Session session = known.get(playbackSessionID);
        input(session != null && "REWARD_AD".equals(session.entitlementType));
        return refreshDelivery("delivery", session);
    }

    private ViewerPlayback.Delivery refreshDelivery(
            String path, ViewerPlayback.Session session) throws Failure {
        String playbackSessionID = session.playbackSessionID;
        JsonObject body = body("playback_session_id", playbackSessionID);
        return operation(path, body, true, data -> {
            exact(data, "playback_session_id", "as_of", "expires_at", "delivery");
            valid(playbackSessionID.equals(text(data, "playback_session_id"))
                    && session.expiresAt.equals(text(data, "expires_at")));
            long asOf = date(text(data, "as_of"));
            ViewerPlayback.Delivery fresh =
                    delivery(object(data.get("delivery")), session.expiresAtMillis, session.drmType);
            valid(sameSource(session.delivery, fresh)
                    && fresh.expiresAtMillis > asOf
                    && fresh.expiresAtMillis - asOf <= 30_000L
                    && (fresh.access == null) == (session.delivery.access == null)
                    && (fresh.access == null || fresh.access.issuedAtMillis == asOf));
            if (fresh.access != null) {
                liveAccess.put(playbackSessionID, fresh.access);
            }
            return fresh;
        });
    }

    private void ensureAccess(
            String playbackSessionID, boolean forLicense) throws Failure {
        ViewerPlayback.Session session = known.get(playbackSessionID);
        if (session == null || session.delivery.access == null) return;
        ViewerPlayback.Access access = liveAccess.get(playbackSessionID);
        long now = System.currentTimeMillis();
        boolean missing = access == null;
        boolean aboutToExpire = access != null && (access.expiresAtMillis - now <= 5_000
                || (forLicense && access.licenseExpiresAtMillis - now <= 5_000));
        if (missing || aboutToExpire) access(playbackSessionID);
    }

    private interface Decoder<T> {T decode(JsonObject data) throws Failure;}

    private <T> T operation(String path, JsonObject body, boolean writeSideEffect, Decoder<T> decoder)
            throws Failure {
        FavoriteAccountPager.Tokens pair = guard();
        if (base == null) throw new Failure(Kind.CONFIG);
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        input(payload.length <= REQUEST);
        String requestID = "VP-" + UUID.randomUUID();
        String playbackSessionID = body.has("playback_session_id")
                ? text(body, "playback_session_id") : null;
        if (playbackSessionID != null && !"access".equals(path)) {
            ensureAccess(playbackSessionID, "license".equals(path));
        }
        Request.Builder request = new Request.Builder()
                .url(base + ROOT + path)
                .header("Authorization", "Bearer " + pair.access)
                .header("X-Playback-Protocol", "2")
                .header("X-Request-ID", requestID)
                .header("Cache-Control", "no-store")
                .header("Pragma", "no-cache");
        if (market != null) request.header("X-Viewer-Market", market);
        AuthorizationSend authorizationSend = "authorize".equals(path)
            ? new AuthorizationSend() : null;
        if (authorizationSend != null) {
            request.tag(AuthorizationSend.class, authorizationSend)
                    .tag(ViewerHttp.DispatchObserver.class, authorizationSend);
        }
        ViewerPlayback.Access liveAccess =
                playbackSessionID == null ? null : this.liveAccess.get(playbackSessionID);
        if (liveAccess != null) {
            request.header("X-Playback-Token", liveAccess.playbackToken);
            if ("license".equals(path)) {
                request.header("X-Playback-License-Token", liveAccess.licenseRequestToken);
            }
        }
        Request http = request
                .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), payload))
                .build();
        boolean dispatched = false;
        boolean certainRejection = false;
        try {
            guard();
            Call call = (("license".equals(path)) ? LICENSE_HTTP : HTTP).newCall(http);
            active = call;
            if (closed) {
                call.cancel();
                throw new Failure(Kind.SESSION_CHANGED);
            }
            dispatched = true;
            Response response = call.execute();
            try (Response ignored = response) {
                guard();
                MediaType type = response.body() == null ? null : response.body().contentType();
                valid(type != null && "application".equals(type.type()) && "json".equals(type.subtype()));
                valid(response.headers("Cache-Control").size() == 1
                        && "no-store".equalsIgnoreCase(response.header("Cache-Control"))
                        && response.headers("Pragma").size() == 1
                        && "no-cache".equalsIgnoreCase(response.header("Pragma"))
                        && response.headers("X-Content-Type-Options").size() == 1
                        && "nosniff".equalsIgnoreCase(response.header("X-Content-Type-Options"))
                        && response.headers("X-Request-ID").size() == 1
                        && requestID.equals(response.header("X-Request-ID")));

                ResponseBody raw = response.body();
                valid(raw != null && (raw.contentLength() < 0 || raw.contentLength() <= RESPONSE));
                java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                try (java.io.InputStream stream = raw.byteStream()) {
                    for (int count; (count = stream.read(chunk)) != -1; ) {
                        valid(buffer.size() + count <= RESPONSE);
                        buffer.write(chunk, 0, count);
                    }
                }
                guard();
                JsonObject envelope = object(parse(buffer.toByteArray()));
                exact(envelope, "success", "code", "message", "message_key", "timestamp", "request_id", "data");
                date(text(envelope, "timestamp"));
                valid(requestID.equals(text(envelope, "request_id")));
                boolean success = bool(envelope, "success");
                long code = number(envelope, "code", 0);
                if (!success) {
                    valid(envelope.get("data").isJsonNull()
                            && text(envelope, "message").equals(text(envelope, "message_key")));
                    Kind failure = error(response.code(), code, text(envelope, "message_key"));
                    certainRejection = "authorize".equals(path)
                            && ((response.code() == 403
                                    && code == 10_321
                                    && "CONTENT_REGION_UNAVAILABLE".equals(
                                            text(envelope, "message_key")))
                                    || (response.code() == 400
                                            && code == 10_201
                                            && "INVALID_REQUEST".equals(
                                                    text(envelope, "message_key"))));
                    throw new Failure(failure);
                }
                valid(response.code() == 200
                        && code == 10_000
                        && "Success".equals(text(envelope, "message"))
                        && "SUCCESS".equals(text(envelope, "message_key")));
                T decoded = decoder.decode(object(envelope.get("data")));
                guard();
                return decoded;
            }
        } catch (Failure error) {
            if (closed || SessionPairChanges.revision() != revision) {
                throw new Failure(Kind.SESSION_CHANGED);
            }
            if (certainRejection && error.kind == Kind.DENIED) {
                guard();
                throw authorizationFailure(error.kind, true, body);
            }
            if (writeSideEffect && dispatched && error.kind == Kind.INVALID_RESPONSE) {
                throw new Failure(Kind.UNKNOWN);
            }
            throw error;
        } catch (Exception error) {
            guard();
            if (error instanceof IOException
                    && authorizationSend != null && !authorizationSend.headersStarted) {
                throw authorizationFailure(Kind.UNKNOWN, false, body);
            }
            throw new Failure(writeSideEffect && dispatched
                ? Kind.UNKNOWN : Kind.INVALID_RESPONSE);
        } finally {
            active = null;
        }
    }

    private static Failure authorizationFailure(
            Kind kind, boolean rejected, JsonObject body) {
        return new Failure(
                kind,
                rejected,
                !rejected,
                body.get("episode_id").getAsString(),
                body.get("drm_type").getAsString(),
                body.get("idempotency_key").getAsString());
    }

    private FavoriteAccountPager.Tokens guard() throws Failure {
        synchronized (pairGuard) {
            if (closed || SessionPairChanges.revision() != revision) {
                close();
                throw new Failure(Kind.SESSION_CHANGED);
            }
            if (sessions == null) throw new Failure(Kind.CONFIG);
            try {
                FavoriteAccountPager.Tokens pair = sessions.current();
                if (pair == null) {
                    close();
                    throw new Failure(Kind.UNAUTHENTICATED);
                }
                new ViewerSessionOwner.Pair(pair.access, pair.refresh);
                if (closed || SessionPairChanges.revision() != revision
                        || (captured != null && (!captured.access.equals(pair.access)
                        || !captured.refresh.equals(pair.refresh)))) {
                    close();
                    throw new Failure(Kind.SESSION_CHANGED);
                }
                if (captured == null) captured = pair;
                return pair;
            } catch (Failure error) {
                throw error;
            } catch (Exception ignored) {
                close();
                throw new Failure(Kind.UNAUTHENTICATED);
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        retireHlsFragments();
        Call current = active;
        if (current != null) current.cancel();
        try {
            observation.close();
        } catch (Exception ignored) {
        }
    }

    public void retireHlsFragments() {
        hlsFragmentsRetired = true;
        for (Call call : hlsFragments) call.cancel();
    }

    private static Kind error(int status, long code, String key) throws Failure {
        if (status == 401 && code == 10_101 && "ACCESS_TOKEN_INVALID_OR_EXPIRED".equals(key)) return Kind.UNAUTHENTICATED;
        if (status == 403 && code == 10_321 && "CONTENT_REGION_UNAVAILABLE".equals(key)) return Kind.DENIED;
        if (status == 404 && code == 10_390 && "VIEWER_PLAYBACK_RECEIPT_NOT_FOUND".equals(key)) return Kind.NOT_FOUND;
        if (status == 409 && code == 10_003 && "IDEMPOTENCY_PAYLOAD_CONFLICT".equals(key)) return Kind.DENIED;
        if (status == 400 && code == 10_201 && "INVALID_REQUEST".equals(key)) return Kind.DENIED;
        if (status == 503 && ((code == 10_002 && "SERVICE_UNAVAILABLE".equals(key))
                || (code == 10_102 && "AUTH_SERVICE_UNAVAILABLE".equals(key)))) return Kind.UNKNOWN;
        throw new Failure(Kind.INVALID_RESPONSE);
    }

    private static ViewerPlayback.Delivery delivery(
            JsonObject data, long sessionExpiresAt, String drmType) throws Failure {
        Set<String> names = new HashSet<>(Arrays.asList(
                "manifest_url", "cookies", "license_path", "certificate_base64", "expires_at"));
        for (String name : new String[]{
                "original_audio", "access", "selected_tracks", "protection_type", "hls_key_id",
                "hls_key_path"}) {
            if (data.has(name)) names.add(name);
        }
        exact(data, names.toArray(new String[0]));
        ViewerPlayback.OriginalAudio original = null;
        if (data.has("original_audio")) {
            JsonObject audio = object(data.get("original_audio"));
            exact(audio, "format_id", "language");
            String audioFormat = text(audio, "format_id");
            String audioLanguage = text(audio, "language");
            valid(audioFormat.getBytes(StandardCharsets.UTF_8).length >= 1
                    && audioFormat.getBytes(StandardCharsets.UTF_8).length <= 128
                    && !edgeSpace(audioFormat)
                    && matches(audioLanguage,
                    "[a-z]{2,3}(?:-[A-Z][a-z]{3})?(?:-(?:[A-Z]{2}|[0-9]{3}))?")
                    && audioLanguage.length() <= 16);
            for (int offset = 0; offset < audioFormat.length();) {
                int code = audioFormat.codePointAt(offset);
                valid(!Character.isISOControl(code));
                offset += Character.charCount(code);
            }
            if ("FAIRPLAY".equals(drmType)) {
                String[] parts = audioFormat.split(":", -1);
                valid(parts.length == 2
                        && !parts[0].isEmpty()
                        && !parts[1].isEmpty()
                        && !edgeSpace(parts[0])
                        && !edgeSpace(parts[1]));
            }
            original = new ViewerPlayback.OriginalAudio(audioFormat, audioLanguage);
        }
        String manifest = text(data, "manifest_url");
        String licensePath = text(data, "license_path");
        String expiresAt = text(data, "expires_at");
        long expires = date(expiresAt);
        boolean hlsAes = "HLS_AES_128".equals(drmType);
        String protectionType =
                data.has("protection_type") ? text(data, "protection_type") : null;
        String hlsKeyID = data.has("hls_key_id") ? text(data, "hls_key_id") : null;
        String hlsKeyPath = data.has("hls_key_path") ? text(data, "hls_key_path") : null;
        valid(secureManifest(manifest)
                && (hlsAes
                ? "HLS_AES_128".equals(protectionType)
                && matches(hlsKeyID, "HKI-[0-9a-f]{32}")
                && (ROOT + "hls-key").equals(hlsKeyPath)
                && licensePath.isEmpty()
                : hlsKeyID == null && hlsKeyPath == null
                && (protectionType == null || drmType.equals(protectionType))
                && ("CLEAR".equals(drmType)
                ? TestClearPlayback.enabled() && licensePath.isEmpty()
                : (ROOT + "license").equals(licensePath)))
                && expires <= sessionExpiresAt);

        JsonObject rawCookies = object(data.get("cookies"));
        if (hlsAes) {
            exact(rawCookies);
        } else {
            exact(rawCookies, "CloudFront-Policy", "CloudFront-Signature",
                    "CloudFront-Key-Pair-Id", "CloudFront-Hash-Algorithm");
        }
        Map<String, String> cookies = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : rawCookies.entrySet()) {
            String value = text(rawCookies, entry.getKey());
            valid(value.length() > 0
                    && value.length() <= 16 * 1024
                    && matches(value, "[A-Za-z0-9_~+./=\\-]+"));
            cookies.put(entry.getKey(), value);
        }
        valid(hlsAes
                || "SHA256".equals(cookies.get("CloudFront-Hash-Algorithm")));

        String certificate = data.get("certificate_base64").isJsonNull()
                ? null : text(data, "certificate_base64");
        if ("WIDEVINE".equals(drmType) || "CLEAR".equals(drmType) || hlsAes) {
            valid(certificate == null);
        } else {
            valid(certificate != null);
            base64(certificate);
        }

        ViewerPlayback.Access access = null;
        if (data.has("access")) {
            JsonObject rawAccess = object(data.get("access"));
            exact(rawAccess, "playback_token", "license_request_token", "issued_at",
                    "expires_at", "license_expires_at");
            String playbackToken = text(rawAccess, "playback_token");
            String licenseRequestToken = text(rawAccess, "license_request_token");
            long issuedAt = date(text(rawAccess, "issued_at"));
            long accessExpiresAt = date(text(rawAccess, "expires_at"));
            long licenseExpiresAt = date(text(rawAccess, "license_expires_at"));
            valid(matches(playbackToken, "[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")
                    && matches(licenseRequestToken, "[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")
                    && playbackToken.length() <= 4096
                    && licenseRequestToken.length() <= 4096
                    && accessExpiresAt > issuedAt
                    && accessExpiresAt - issuedAt <= 300_000L
                    && licenseExpiresAt > issuedAt
                    && licenseExpiresAt - issuedAt <= 120_000L
                    && licenseExpiresAt <= accessExpiresAt
                    && accessExpiresAt <= sessionExpiresAt);
            access = new ViewerPlayback.Access(
                    playbackToken, licenseRequestToken, issuedAt,
                    accessExpiresAt, licenseExpiresAt);
        }

        List<ViewerPlayback.SelectedTrack> selectedTracks = null;
        if (data.has("selected_tracks")) {
            valid(data.get("selected_tracks").isJsonArray());
            JsonArray rawTracks = data.getAsJsonArray("selected_tracks");
            valid(rawTracks.size() <= 64);
            selectedTracks = new ArrayList<>();
            Set<String> formats = new HashSet<>();
            Set<String> languages = new HashSet<>();
            for (JsonElement item : rawTracks) {
                JsonObject track = object(item);
                exact(track, "kind", "asset_id", "sha256", "language", "format_id");
                String kind = text(track, "kind");
                String asset = text(track, "asset_id");
                String sha256 = text(track, "sha256");
                String language = text(track, "language");
                String format = text(track, "format_id");
                valid(one(kind, "SUBTITLE", "AUDIO")
                        && publicID(asset)
                        && matches(sha256, "[a-f0-9]{64}")
                        && matches(language,
                        "[a-z]{2,3}(?:-[A-Z][a-z]{3})?(?:-(?:[A-Z]{2}|[0-9]{3}))?")
                        && language.length() <= 16
                        && !edgeSpace(format)
                        && format.getBytes(StandardCharsets.UTF_8).length > 0
                        && format.getBytes(StandardCharsets.UTF_8).length <= 128
                        && formats.add(kind + ":" + format)
                        && languages.add(kind + ":" + language));
                for (int offset = 0; offset < format.length();) {
                    int code = format.codePointAt(offset);
                    valid(!Character.isISOControl(code));
                    offset += Character.charCount(code);
                }
                selectedTracks.add(new ViewerPlayback.SelectedTrack(
                        kind, asset, sha256, language, format));
            }
        }
        valid(!hlsAes || access != null);
        return new ViewerPlayback.Delivery(manifest, cookies, licensePath, certificate, expiresAt,
                expires, original, access, selectedTracks, protectionType, hlsKeyID, hlsKeyPath);
    }

    private static boolean edgeSpace(String value) {
        if (value.isEmpty()) return false;
        int first = value.codePointAt(0);
        int last = value.codePointBefore(value.length());
        return Character.isWhitespace(first)
                || Character.isSpaceChar(first)
                || Character.isWhitespace(last)
                || Character.isSpaceChar(last)
                || first == 0x85
                || last == 0x85;
    }

    private static boolean sameSource(
            ViewerPlayback.Delivery left, ViewerPlayback.Delivery right) {
        return left.manifestUrl.equals(right.manifestUrl)
                && left.licensePath.equals(right.licensePath)
                && java.util.Objects.equals(left.protectionType, right.protectionType)
                && java.util.Objects.equals(left.hlsKeyID, right.hlsKeyID)
                && java.util.Objects.equals(left.hlsKeyPath, right.hlsKeyPath)
                && java.util.Objects.equals(left.certificateBase64, right.certificateBase64)
                && java.util.Objects.equals(left.originalAudio, right.originalAudio)
                && java.util.Objects.equals(left.selectedTracks, right.selectedTracks);
    }

    private static boolean sameSession(
            ViewerPlayback.Session left, ViewerPlayback.Session right) {
        return left.episodeID.equals(right.episodeID)
                && left.contentVersionID.equals(right.contentVersionID)
                && left.marketPublishVersionID.equals(right.marketPublishVersionID)
                && left.playbackRegion.equals(right.playbackRegion)
                && left.entitlementType.equals(right.entitlementType)
                && left.drmType.equals(right.drmType)
                && left.durationMs == right.durationMs
                && left.expiresAt.equals(right.expiresAt)
                && left.createdAt.equals(right.createdAt)
                && sameSource(left.delivery, right.delivery)
                && left.delivery.cookies.equals(right.delivery.cookies)
                && left.delivery.expiresAt.equals(right.delivery.expiresAt);
    }

    private static boolean secureManifest(String manifest) {
        try {
            URI uri = new URI(manifest);
            String path = uri.getRawPath();
            return "https".equals(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null
                    && path != null
                    && path.startsWith("/")
                    && path.lastIndexOf('/') > 0
                    && !path.contains("%")
                    && !path.contains("\\")
                    && !path.contains("//")
                    && !path.contains("/../")
                    && !path.contains("/./")
                    && !path.endsWith("/..")
                    && !path.endsWith("/.");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String validBase(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            return uri.getHost() == null
                    || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || (!"https".equals(scheme)
                    && !("http".equals(scheme)
                    && one(uri.getHost(), "127.0.0.1", "localhost", "10.0.2.2")))
                    || (uri.getPath() != null && !ViewerApiAddress.validBasePath(uri))
                    ? null : (value.endsWith("/") ? value.substring(0, value.length() - 1) : value);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static byte[] base64(String value) throws Failure {
        valid(value.length() >= 4
                && value.length() <= 349_528
                && matches(value, "(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?"));
        ByteString decoded = ByteString.decodeBase64(value);
        valid(decoded != null && decoded.size() > 0 && decoded.size() <= 262_144
                && decoded.base64().equals(value));
        return decoded.toByteArray();
    }

    private static JsonObject body(String... pairs) {
        JsonObject object = new JsonObject();
        for (int index = 0; index < pairs.length; index += 2) object.addProperty(pairs[index], pairs[index + 1]);
        return object;
    }

    private static void input(boolean value) throws Failure { if (!value) throw new Failure(Kind.CONFIG); }

    private static void valid(boolean value) throws Failure { if (!value) throw new Failure(Kind.INVALID_RESPONSE); }
    private static boolean matches(String value, String pattern) { return value != null && value.matches(pattern); }
    private static boolean publicID(String value) { return matches(value, "[A-Za-z0-9_-]{1,48}"); }
    private static boolean drm(String value) {
        return one(value, "WIDEVINE", "FAIRPLAY", "HLS_AES_128")
                || ("CLEAR".equals(value) && TestClearPlayback.enabled());
    }
    private static boolean uint(long value) { return value >= 0 && value <= 0xffff_ffffL; }
    private static boolean one(String value, String... choices) {
        for (String choice : choices) if (choice.equals(value)) return true;
        return false;
    }

    private static JsonObject object(JsonElement value) throws Failure {
        valid(value != null && value.isJsonObject());
        return value.getAsJsonObject();
    }

    private static void exact(JsonObject object, String... names) throws Failure {
        valid(object.size() == names.length);
        for (String name : names) valid(object.has(name));
    }

    private static String text(JsonObject object, String name) throws Failure {
        JsonElement value = object.get(name);
        valid(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString());
        return value.getAsString();
    }

    private static boolean bool(JsonObject object, String name) throws Failure {
        JsonElement value = object.get(name);
        valid(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean());
        return value.getAsBoolean();
    }

    private static long number(JsonObject object, String name, long minimum) throws Failure {
        JsonElement value = object.get(name);
        valid(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber());
        String raw = value.getAsString();
        valid(raw.matches("0|[1-9][0-9]{0,9}"));
        long number = Long.parseLong(raw);
        valid(number >= minimum && uint(number));
        return number;
    }

    private static long date(String value) throws Failure {
        Matcher matcher = Pattern.compile(
                        "([1-9][0-9]{3})-([0-9]{2})-([0-9]{2})T([0-9]{2}):([0-9]{2}):([0-9]{2})"
                                + "(?:\\.([0-9]{1,9}))?Z")
                .matcher(value);
        valid(matcher.matches());
        try {
            GregorianCalendar calendar =
                    new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
            calendar.setGregorianChange(new Date(Long.MIN_VALUE));
            calendar.clear();
            calendar.setLenient(false);
            calendar.set(
                    Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)) - 1,
                    Integer.parseInt(matcher.group(3)),
                    Integer.parseInt(matcher.group(4)),
                    Integer.parseInt(matcher.group(5)),
                    Integer.parseInt(matcher.group(6)));
            String fraction = matcher.group(7);
            calendar.set(Calendar.MILLISECOND,
                    fraction == null ? 0 : Integer.parseInt((fraction + "000").substring(0, 3)));
            return calendar.getTimeInMillis();
        } catch (Exception ignored) {
            throw new Failure(Kind.INVALID_RESPONSE);
        }
    }

    private static JsonElement parse(byte[] bytes) throws Exception {
        String decoded = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        try (JsonReader reader = new JsonReader(new StringReader(decoded))) {
            reader.setLenient(false);
            JsonElement value = read(reader, 0);
            valid(reader.peek() == JsonToken.END_DOCUMENT);
            return value;
        }
    }

    private static JsonElement read(JsonReader reader, int depth) throws Exception {
        valid(depth < 16);
        switch (reader.peek()) {
            case BEGIN_OBJECT: {
                reader.beginObject();
                JsonObject object = new JsonObject();
                Set<String> names = new HashSet<>();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    scalar(name);
                    valid(names.add(name));
                    object.add(name, read(reader, depth + 1));
                }
                reader.endObject();
                return object;
            }
            case BEGIN_ARRAY: {
                reader.beginArray();
                JsonArray array = new JsonArray();
                while (reader.hasNext()) {
                    valid(array.size() < 128);
                    array.add(read(reader, depth + 1));
                }
                reader.endArray();
                return array;
            }
            case STRING: {
                String value = reader.nextString();
                scalar(value);
                return new JsonPrimitive(value);
            }
            case NUMBER: {
                String raw = reader.nextString();
                valid(raw.matches("0|[1-9][0-9]{0,9}"));
                return new JsonPrimitive(new BigDecimal(raw));
            }
            case BOOLEAN:
                return new JsonPrimitive(reader.nextBoolean());
            case NULL:
                reader.nextNull();
                return JsonNull.INSTANCE;
            default:
                throw new Failure(Kind.INVALID_RESPONSE);
        }
    }

    private static void scalar(String value) throws Failure {
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            boolean valid ;
            if (Character.isHighSurrogate(character)) { valid = index + 1 < value.length()
                    && Character.isLowSurrogate(value.charAt(++index)); }
            else {valid = !Character.isLowSurrogate(character);
            }
            valid(valid);
        }
    }

    private static final String ROOT = "/v1/viewer/playback/";
    private static final int REQUEST = 512 * 1024;
    private static final int RESPONSE = 3 * 1024 * 1024;
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .cache(null)
            .eventListenerFactory(call -> {
                AuthorizationSend send = call.request().tag(AuthorizationSend.class);
                return send == null ? EventListener.NONE : send;
            })
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build();
    private static final OkHttpClient LICENSE_HTTP = HTTP.newBuilder()
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .build();
    private static final OkHttpClient HLS_FRAGMENT_HTTP = HTTP.newBuilder()
            .callTimeout(45, TimeUnit.SECONDS)
            .build();
    private final FavoriteAccountPager.SessionSource sessions;
    private final String base;
    private final String market;
    private final long revision = SessionPairChanges.revision();
    private final AutoCloseable observation;
    private final Set<Call> hlsFragments = ConcurrentHashMap.newKeySet();
    private final Object pairGuard = new Object();
    private final Map<String, ViewerPlayback.Session> known = new HashMap<>();
    private final Map<String, ViewerPlayback.Access> liveAccess = new HashMap<>();
    private volatile boolean closed;
    private volatile boolean hlsFragmentsRetired;
    private volatile Call active;
    private FavoriteAccountPager.Tokens captured;

    private static final class AuthorizationSend extends EventListener
            implements ViewerHttp.DispatchObserver {
        private volatile boolean headersStarted;

        @Override
        public void requestHeadersStart(Call call) {
            starting();
        }

        @Override
        public void starting() {
            headersStarted = true;
        }
    }
}
