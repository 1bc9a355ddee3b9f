/*
 * Fetches the server's stored playback progress for one playback session over a locked-down HTTP
 * client and checks the reply strictly before returning it as a ViewerProgress. read() is the
 * entry point. It builds the request, runs it, and checks the JSON envelope and data field by
 * field, turning every problem into a ViewerPlaybackClient.Failure of a specific Kind. Between
 * steps it calls guard() repeatedly. guard() ties the whole exchange to one token pair: the pair's
 * hash must match the caller's binding, and the pair must stay the same from first sight to the
 * end. Any session change or close() cancels the in-flight call and reports SESSION_CHANGED.
 */
package com.drabedex.viewer.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerApiAddress;
import com.drabedex.viewer.security.ViewerSessionOwner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ViewerProgressClient implements AutoCloseable {
    /**
     * Limit on the response body in bytes, which is 32768. It is checked against the declared
     * length and again while streaming.
     */
    private static final int MAX = 32 * 1024;
    /**
     * One client is shared by every instance. It keeps no cookies, does not answer auth
     * challenges, follows no redirects, does not retry, uses no cache, and gives up on each whole
     * call after five seconds.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE).followRedirects(false)
            .followSslRedirects(false).retryOnConnectionFailure(false)
            .cache(null).connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS).writeTimeout(3, TimeUnit.SECONDS)
            .callTimeout(5, TimeUnit.SECONDS).build();
    private final FavoriteAccountPager.SessionSource sessions;
    private final ViewerPlaybackClient playback;
    private final String base;
    /**
     * Snapshot of the session-pair revision taken at construction. Any later mismatch means the
     * session changed under this client.
     */
    private final long revision = SessionPairChanges.revision();
    private final AutoCloseable observation;
    /**
     * First token pair accepted by guard(). Every later guard() call must see exactly the same
     * access and refresh tokens. It is only written inside guard(), which only the synchronized
     * read() reaches.
     */
    private FavoriteAccountPager.Tokens captured;
    /**
     * The call currently executing, kept so close() can cancel it from another thread.
     */
    private volatile Call active;
    private volatile boolean closed;

    public ViewerProgressClient(String apiBaseUrl,
            FavoriteAccountPager.SessionSource sessions) {
        this(apiBaseUrl, sessions, null);
    }

    /**
     * Registers close() as the change callback before re-checking the revision. A change that
     * lands between the field snapshot and the registration still closes the client. A bad URL
     * leaves base null, so read() fails with CONFIG instead of the constructor throwing.
     */
    public ViewerProgressClient(String apiBaseUrl,
            FavoriteAccountPager.SessionSource sessions,
            ViewerPlaybackClient playback) { this.playback = playback; base = base(apiBaseUrl); this.sessions = sessions; observation = SessionPairChanges.observe(this::close); if (revision != SessionPairChanges.revision()) close();
    }

    public synchronized ViewerProgress read(ViewerPlayback.Session expected,
            String binding) throws ViewerPlaybackClient.Failure {
        // The binding must be 64 lowercase hex characters, the same shape hash() produces.
        if (expected == null || binding == null || !binding.matches("[0-9a-f]{64}")
                || base == null || sessions == null) {
            throw failure(ViewerPlaybackClient.Kind.CONFIG);
        }
        FavoriteAccountPager.Tokens pair = guard(binding);
        JsonObject body = new JsonObject();
        body.addProperty("playback_session_id", expected.playbackSessionID);
        String rid = "VPR-" + UUID.randomUUID();
        Request.Builder builder = new Request.Builder()
                .url(base + "/v1/viewer/playback/progress")
                .header("Authorization", "Bearer " + pair.access)
                .header("X-Request-ID", rid).header("Cache-Control", "no-store")
                .header("Pragma", "no-cache").post(RequestBody.create(
                        MediaType.get("application/json; charset=utf-8"),
                        body.toString()));
        // Sessions whose delivery carries access need the current playback token too. That token
        // is only taken from a playback client bound to the same token pair.
        if (expected.delivery.access != null) {
            if (playback == null || !binding.equals(playback.binding())) {
                throw failure(ViewerPlaybackClient.Kind.CONFIG);
            }
            ViewerPlayback.Access current = playback.currentAccess(
                    expected.playbackSessionID);
            if (current == null) throw failure(ViewerPlaybackClient.Kind.CONFIG);
            // Re-checks the session after currentAccess(), so a token fetched across a session
            // change is never sent.
            guard(binding);
            builder.header("X-Playback-Protocol", "2").header(
                    "X-Playback-Token", current.playbackToken);
        }
        Request request = builder.build();
        try {
            guard(binding);
            Call call = HTTP.newCall(request);
            active = call;
            // close() may have run before the call became visible to it
            if (closed) {
                call.cancel();
                throw failure(ViewerPlaybackClient.Kind.SESSION_CHANGED);
            }
            try (Response response = call.execute()) {
                guard(binding);
                ResponseBody responseBody = response.body();
                valid(responseBody != null && responseBody.contentType() != null
                        && "application".equals(responseBody.contentType().type())
                        && "json".equals(responseBody.contentType().subtype()));
                valid(single(response, "Cache-Control", "no-store")
                        && single(response, "Pragma", "no-cache")
                        && single(response, "X-Content-Type-Options", "nosniff")
                        && single(response, "X-Request-ID", rid));
                // A negative length means the server did not declare one. In that case the
                // streaming check below enforces the cap.
                valid(responseBody.contentLength() < 0 || responseBody.contentLength() <= MAX);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                try (InputStream stream = responseBody.byteStream()) {
                    for (int n; (n = stream.read(buffer)) != -1;) {
                        // Checked before writing, so a body of exactly 32768 bytes passes and one
                        // of 32769 fails on the read that would cross the limit.
                        valid(out.size() + n <= MAX);
                        out.write(buffer, 0, n);
                    }
                }
                guard(binding);
                JsonObject envelope = object(parse(out.toByteArray()));
                // The envelope must have exactly these seven keys, no more and no fewer.
                exact(envelope, "success", "code", "message", "message_key",
                        "timestamp", "request_id", "data");
                // The envelope timestamp may carry up to nine fractional-second digits, while
                // as_of below allows only three.
                date(text(envelope, "timestamp"), 9);
                valid(rid.equals(text(envelope, "request_id")));
                boolean success = bool(envelope, "success");
                long code = number(envelope, "code", 0);
                if (!success) {
                    // An error envelope must carry null data and an identical message and
                    // message_key. Only then is the status, code and key triple mapped to a Kind.
                    valid(envelope.get("data").isJsonNull()
                            && text(envelope, "message").equals(
                                    text(envelope, "message_key")));
                    throw failure(error(response.code(), code,
                            text(envelope, "message_key")));
                }
                valid(response.code() == 200 && code == 10000
                        && "Success".equals(text(envelope, "message"))
                        && "SUCCESS".equals(text(envelope, "message_key")));
                JsonObject data = object(envelope.get("data"));
                exact(data, "playback_session_id", "episode_id",
                        "content_version_id", "position_ms", "duration_ms",
                        "completed", "state", "as_of");
                String state = text(data, "state"), asOf = text(data, "as_of");
                long position = number(data, "position_ms", 0);
                // A minimum of 1 keeps duration nonzero, and position may not exceed it. For
                // example, position 5000 with duration 4000 is rejected.
                long duration = number(data, "duration_ms", 1);
                boolean completed = bool(data, "completed");
                valid(expected.playbackSessionID.equals(
                        text(data, "playback_session_id"))
                        && expected.episodeID.equals(text(data, "episode_id"))
                        && expected.contentVersionID.equals(
                                text(data, "content_version_id"))
                        && duration == expected.durationMs
                        && position <= duration);
                valid(one(state, "NEW", "SAME_MASTER", "MASTER_RESET",
                        "TIMELINE_RESET", "LEGACY_UNKNOWN"));
                // Every state other than SAME_MASTER must report position 0, and a NEW state can
                // never be marked completed.
                valid(("SAME_MASTER".equals(state) || position == 0)
                        && (!"NEW".equals(state) || !completed));
                date(asOf, 3);
                guard(binding);
                return new ViewerProgress(expected.playbackSessionID,
                        expected.episodeID, expected.contentVersionID, position,
                        duration, completed, state, asOf);
            }
        } catch (ViewerPlaybackClient.Failure error) {
            // A failure raised while the session was changing or the client was closing is
            // reported as SESSION_CHANGED, whatever its own kind was.
            if (closed || revision != SessionPairChanges.revision()) {
                throw failure(ViewerPlaybackClient.Kind.SESSION_CHANGED);
            }
            throw error;
        } catch (Exception transport) {
            // close() cancelling the call makes execute() throw here. guard() then sees the closed
            // flag and throws SESSION_CHANGED. Only when the session is still intact does a
            // transport or parse error become INVALID_RESPONSE.
            guard(binding);
            throw failure(ViewerPlaybackClient.Kind.INVALID_RESPONSE);
        } finally {
            active = null;
        }
    }

    /**
     * Every failure path closes the client first, so once guard() rejects anything the instance is
     * finished and later reads fail with SESSION_CHANGED.
     */
    private FavoriteAccountPager.Tokens guard(String binding)
            throws ViewerPlaybackClient.Failure {
        if (closed || revision != SessionPairChanges.revision()) {
            close();
            throw failure(ViewerPlaybackClient.Kind.SESSION_CHANGED);
        }
        try {
            FavoriteAccountPager.Tokens pair = sessions.current();
            if (pair == null) {
                close();
                throw failure(ViewerPlaybackClient.Kind.UNAUTHENTICATED);
            }
            // The constructed object is discarded. If constructing it throws, the generic catch
            // below closes the client and reports UNAUTHENTICATED.
            new ViewerSessionOwner.Pair(pair.access, pair.refresh);
            // Checks again after sessions.current(), because a change may have arrived during that
            // call. The pair must hash to the caller's binding and, once captured, must equal the
            // captured pair.
            if (closed || revision != SessionPairChanges.revision()
                    || !binding.equals(hash(pair))
                    || captured != null && (
                            !captured.access.equals(pair.access)
                            || !captured.refresh.equals(pair.refresh))) {
                close();
                throw failure(ViewerPlaybackClient.Kind.SESSION_CHANGED);
            }
            if (captured == null) captured = pair;
            return pair;
        } catch (ViewerPlaybackClient.Failure error) {
            throw error;
        } catch (Exception error) {
            close();
            throw failure(ViewerPlaybackClient.Kind.UNAUTHENTICATED);
        }
    }

    /**
     * SHA-256 over a fixed label and the access and refresh tokens, separated by NUL characters.
     * The result is formatted as 64 lowercase hex digits to compare with the binding.
     */
    private static String hash(FavoriteAccountPager.Tokens pair) throws Exception {
        byte[] value = MessageDigest.getInstance("SHA-256").digest(
                ("viewer-playback-pair:v1\0" + pair.access + "\0"
                        + pair.refresh).getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder(64);
        for (byte item : value) output.append(String.format(
                Locale.ROOT, "%02x", item & 255));
        return output.toString();
    }

    @Override
    public void close() {
        closed = true;
        Call call = active;
        if (call != null) call.cancel();
        try { observation.close(); } catch (Exception error) { }
    }

    /**
     * Returns null for anything unusable, which read() reports as CONFIG. Plain http is accepted
     * only for the three listed hosts.
     */
    private static String base(String apiBaseUrl) {
        try {
            URI uri = new URI(apiBaseUrl);
            if (uri.getHost() == null || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || !ViewerApiAddress.validBasePath(uri)) return null;
            if (!"https".equals(uri.getScheme()) && !("http".equals(
                    uri.getScheme()) && one(uri.getHost(), "127.0.0.1",
                    "localhost", "10.0.2.2"))) return null;
            // Drops one trailing slash so that appending the endpoint path does not produce a
            // double slash.
            return apiBaseUrl.endsWith("/")
                    ? apiBaseUrl.substring(0, apiBaseUrl.length() - 1)
                    : apiBaseUrl;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * The header must appear exactly once and equal the expected value exactly.
     */
    private static boolean single(Response r, String name, String value) {
        return r.headers(name).size() == 1 && value.equals(r.header(name));
    }
    /**
     * Only these exact status, code and key combinations map to a Kind. Any other error reply
     * throws INVALID_RESPONSE from here, and that failure propagates out of read().
     */
    private static ViewerPlaybackClient.Kind error(int status, long code,
            String key) throws ViewerPlaybackClient.Failure {
        if (status == 401 && code == 10101
                && "ACCESS_TOKEN_INVALID_OR_EXPIRED".equals(key)) {
            return ViewerPlaybackClient.Kind.UNAUTHENTICATED;
        }
        if (status == 403 && code == 10321 && "CONTENT_REGION_UNAVAILABLE".equals(key)) return ViewerPlaybackClient.Kind.DENIED;
        if (status == 404 && code == 10390
                && "VIEWER_PLAYBACK_RECEIPT_NOT_FOUND".equals(key)) {
            return ViewerPlaybackClient.Kind.NOT_FOUND;
        }
        if (status == 400 && code == 10201 && "INVALID_REQUEST".equals(key)) return ViewerPlaybackClient.Kind.DENIED;
        if (status == 409 && code == 10003
                && "IDEMPOTENCY_PAYLOAD_CONFLICT".equals(key)) {
            return ViewerPlaybackClient.Kind.DENIED;
        }
        if (status == 503 && ((code == 10002 && "SERVICE_UNAVAILABLE".equals(key))
                || (code == 10102 && "AUTH_SERVICE_UNAVAILABLE".equals(key)))) return ViewerPlaybackClient.Kind.UNKNOWN;
        throw failure(ViewerPlaybackClient.Kind.INVALID_RESPONSE);
    }
    private static ViewerPlaybackClient.Failure failure(ViewerPlaybackClient.Kind kind) { return new ViewerPlaybackClient.Failure(kind); }
    private static void valid(boolean value) throws ViewerPlaybackClient.Failure { if (!value) throw failure(ViewerPlaybackClient.Kind.INVALID_RESPONSE); }
    private static boolean one(String value, String... expected) {
        for (String item : expected) if (item.equals(value)) return true;
        return false;
    }
    private static JsonObject object(JsonElement value)
            throws ViewerPlaybackClient.Failure {
        valid(value != null && value.isJsonObject());
        return value.getAsJsonObject();
    }
    private static void exact(JsonObject object, String... names)
            throws ViewerPlaybackClient.Failure {
        valid(object.size() == names.length);
        for (String name : names) valid(object.has(name));
    }
    private static String text(JsonObject object, String name)
            throws ViewerPlaybackClient.Failure {
        JsonElement value = object.get(name);
        valid(value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString());
        return value.getAsString();
    }
    private static boolean bool(JsonObject object, String name)
            throws ViewerPlaybackClient.Failure {
        JsonElement value = object.get(name);
        valid(value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isBoolean());
        return value.getAsBoolean();
    }
    /**
     * Accepts only plain non-negative integers with no sign, fraction, exponent or leading zero.
     * The ten-digit pattern alone would allow 9999999999, so the range check caps values at
     * 4294967295.
     */
    private static long number(JsonObject object, String name, long minimum)
            throws ViewerPlaybackClient.Failure {
        JsonElement value = object.get(name);
        valid(value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isNumber());
        String raw = value.getAsString();
        valid(raw.matches("0|[1-9][0-9]{0,9}"));
        long number = Long.parseLong(raw);
        valid(number >= minimum && number <= 4294967295L);
        return number;
    }
    /**
     * The fraction argument sets how many fractional-second digits are allowed. Those digits are
     * matched but never given to the calendar.
     */
    private static void date(String value, int fraction)
            throws ViewerPlaybackClient.Failure {
        Matcher matcher = Pattern.compile("([1-9][0-9]{3})-([0-9]{2})-([0-9]{2})"
                + "T([0-9]{2}):([0-9]{2}):([0-9]{2})(?:\\.([0-9]{1,"
                + fraction + "}))?Z").matcher(value);
        valid(matcher.matches());
        try {
            GregorianCalendar calendar = new GregorianCalendar(
                    TimeZone.getTimeZone("UTC"), Locale.ROOT);
            // Moving the Julian-to-Gregorian change to the earliest possible date makes every year
            // use Gregorian rules.
            calendar.setGregorianChange(new Date(Long.MIN_VALUE));
            calendar.clear();
            calendar.setLenient(false);
            calendar.set(Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)) - 1,
                    Integer.parseInt(matcher.group(3)),
                    Integer.parseInt(matcher.group(4)),
                    Integer.parseInt(matcher.group(5)),
                    Integer.parseInt(matcher.group(6)));
            // With leniency off, this is where fields out of range throw. For example,
            // 2023-02-30T00:00:00Z matches the pattern but fails here.
            calendar.getTimeInMillis();
        } catch (Exception error) {
            throw failure(ViewerPlaybackClient.Kind.INVALID_RESPONSE);
        }
    }
    private static JsonElement parse(byte[] bytes) throws Exception {
        // Decodes in REPORT mode, so malformed UTF-8 throws. read() then reports it as
        // INVALID_RESPONSE instead of silently replacing the bytes.
        String raw = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        try (JsonReader reader = new JsonReader(new StringReader(raw))) {
            reader.setLenient(false);
            JsonElement value = read(reader, 0);
            // Requires the document to end after one value, so trailing content is rejected.
            valid(reader.peek() == JsonToken.END_DOCUMENT); return value;
        }
    }
    private static JsonElement read(JsonReader reader, int depth)
            throws Exception {
        // The top-level value is depth 0, so values nested eight or more object levels deep are
        // rejected.
        valid(depth < 8);
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                JsonObject value = new JsonObject(); Set<String> names = new HashSet<>();
                reader.beginObject();
                // Duplicate names and objects with more than 16 names are rejected. Names pass the
                // same surrogate check as string values.
                while (reader.hasNext()) { String name = reader.nextName(); scalar(name); valid(names.add(name) && names.size() <= 16); value.add(name, read(reader, depth + 1)); }
                reader.endObject(); return value;
            case STRING: String text = reader.nextString(); scalar(text); return new JsonPrimitive(text);
            // Numbers are kept as their literal text, so number() sees exactly what the server
            // sent.
            case NUMBER: String raw = reader.nextString(); valid(raw.matches("0|[1-9][0-9]{0,9}")); return new JsonPrimitive(new BigDecimal(raw));
            case BOOLEAN: return new JsonPrimitive(reader.nextBoolean());
            case NULL: reader.nextNull(); return JsonNull.INSTANCE;
            // Arrays, along with any other token, always fail, because no field in this reply may
            // be an array.
            default: throw failure(ViewerPlaybackClient.Kind.INVALID_RESPONSE);
        }
    }
    private static void scalar(String value) throws ViewerPlaybackClient.Failure {
        for (int i = 0; i < value.length(); i++) {
            char item = value.charAt(i);
            // A high surrogate must be followed by a low surrogate. The pre-increment consumes
            // that low surrogate so it is not checked again as a lone one.
            valid(!Character.isHighSurrogate(item) || i + 1 < value.length() && Character.isLowSurrogate(value.charAt(++i)));
            // Any low surrogate reached here had no high surrogate before it and is rejected.
            valid(!Character.isLowSurrogate(item));
        }
    }
}
