/*
 * Calls session-workspace endpoints with a bearer token and turns each reply into an immutable
 * value object only after strict checks. The methods info, list and revoke all go through post.
 * post checks the token format and sends the request with a fresh request id. It then checks the
 * response headers, body size and JSON envelope, and hands the inner data map to the Info, Page or
 * Item constructors, which check each field. The JSON is parsed by a small strict walker into
 * maps, lists, strings, Booleans and Numeric digit strings. Validation failures surface as a
 * generic IOException from bad(), and non-success envelopes as Refused.
 */
package com.drabedex.viewer.sessionworkspace;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.security.ViewerApiAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class SessionWorkspaceClient {

    /**
     * One client is shared by every instance. Cookies, auth challenges, redirects, retries and
     * caching are all switched off, so each call is a single request and response, and each phase
     * is capped at five seconds.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
        .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE).followRedirects(false)
        .followSslRedirects(false).retryOnConnectionFailure(false).cache(null)
        .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS).callTimeout(5, TimeUnit.SECONDS).build();

    /**
     * Origin with trailing slashes removed; each endpoint path starting with "/" is appended to it
     * directly.
     */
    private final String base;

    public SessionWorkspaceClient(String origin) {
        // The catch also traps the bad() thrown inside, so every failure, including
        // URISyntaxException, becomes the same IllegalArgumentException.
        try {
            URI u = new URI(origin);
            // Plain http is only accepted for local emulator hosts in the "dev" flavor
            if (u.getHost() == null || u.getRawUserInfo() != null
                || u.getRawQuery() != null || u.getRawFragment() != null
                || !ViewerApiAddress.validBasePath(u)
                || (!"https".equals(u.getScheme()) && (!"dev".equals(BuildConfig.FLAVOR)
                || !"http".equals(u.getScheme())
                || (!u.getHost().equals("127.0.0.1") && !u.getHost().equals("10.0.2.2")))))
                throw bad();
            base = origin.replaceAll("/+$", "");
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Session origin unavailable");
        }
    }

    public Info info(String access) throws IOException {
        return new Info(post("/v1/auth/session-workspace/query", access, "{}"));
    }

    /**
     * Fetches the first page, with no cursor.
     */
    public Page list(String access, String currentSID) throws IOException {
        return list(access, currentSID, null);
    }

    public Page list(String access, String currentSID, String cursor)
        throws IOException {
        // The cursor pattern is checked before JSONObject.quote, so only the same shape the server
        // must return in next_cursor can be sent back.
        if (cursor != null && !cursor.matches("[A-Za-z0-9_-]{1,128}")) throw bad();
        String body = cursor == null ? "{\"limit\":50}"
            : "{\"limit\":50,\"cursor\":" + JSONObject.quote(cursor) + "}";
        // currentSID is passed through so Page can check each item's current flag against it.
        return new Page(post("/v1/auth/sessions/list", access, body), currentSID);
    }

    public void revoke(String access, String target) throws IOException {
        // id() limits target to letters, digits, '_' and '-', so it can be placed inside the JSON
        // string literal without escaping.
        id(target);
        var response = post("/v1/auth/sessions/revoke", access,
            "{\"session_id\":\"" + target + "\"}");
        // The data object must hold only "revoked", and it must be exactly Boolean true; any other
        // value counts as failure.
        exact(response, "revoked");
        if (!Boolean.TRUE.equals(response.get("revoked"))) throw bad();
    }

    private Map<String, Object> post(String path, String access, String body)
        throws IOException {
        // The token is checked locally before any network traffic, so a malformed token never
        // leaves the device.
        if (access == null || !access.matches("at_[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]"))
            throw bad();
        // A UUID without dashes gives 32 hex characters after the prefix. The server must echo it
        // in both the X-Request-ID header and the body's request_id.
        String rid = "VA_SW_" + UUID.randomUUID().toString().replace("-", "");
        // Accept-Encoding identity asks for an uncompressed body, which the Content-Encoding check
        // below enforces.
        Request request = new Request.Builder().url(base + path)
            .header("Authorization", "Bearer " + access).header("Accept", "application/json")
            .header("Accept-Encoding", "identity").header("X-Request-ID", rid)
            .post(RequestBody.create(body.getBytes(StandardCharsets.UTF_8),
                MediaType.get("application/json"))).build();
        // Declared outside the try so the finally block can wipe it even if parsing throws.
        byte[] raw = null;
        try (var response = HTTP.newCall(request).execute()) {
            // These header checks run before the status code is looked at, so an error reply with
            // wrong headers fails with bad(), not Refused.
            if (!one(response, "Cache-Control", "no-store")
                || !one(response, "Pragma", "no-cache")
                || !one(response, "X-Content-Type-Options", "nosniff")
                || !one(response, "X-Request-ID", rid)
                || response.headers().values("Content-Type").size() != 1
                || !"application/json".equalsIgnoreCase(response.header("Content-Type", "")
                    .split(";", 2)[0].trim())
                || response.headers().values("Content-Encoding").size() > 1
                || (response.header("Content-Encoding") != null
                && !response.header("Content-Encoding").equalsIgnoreCase("identity"))
                || response.body() == null) throw bad();
            var length = response.headers().values("Content-Length");
            var transfer = response.headers().values("Transfer-Encoding");
            // A reply may carry Content-Length or chunked Transfer-Encoding, but not both and
            // neither more than once.
            if (length.size() > 1 || transfer.size() > 1
                || (!length.isEmpty() && !transfer.isEmpty())
                || (!transfer.isEmpty() && !"chunked".equalsIgnoreCase(transfer.get(0))))
                throw bad();
            long declared = -1;
            if (!length.isEmpty()) {
                // At most nine digits, so parseLong cannot overflow. The value must then be at
                // most 1 << 17, which is 131072 bytes.
                if (!length.get(0).matches("0|[1-9][0-9]{0,8}")) throw bad();
                declared = Long.parseLong(length.get(0));
                if (declared > (1 << 17)) throw bad();
            }
            try (var input = response.body().byteStream();
                 var out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                // The same 131072-byte cap is applied while reading, which also bounds chunked
                // bodies that declare no length.
                for (int n; (n = input.read(buffer)) != -1; ) {
                    if (out.size() + n > (1 << 17)) throw bad();
                    out.write(buffer, 0, n);
                }
                raw = out.toByteArray();
            }
            // A body shorter or longer than its declared length is rejected.
            if (declared >= 0 && declared != raw.length) throw bad();
            Map<String, Object> json = parse(raw);
            // The envelope must have exactly these seven keys. Its request_id must match rid, and
            // its timestamp must be a valid UTC instant, whether or not the call succeeded.
            exact(json, "success", "code", "message", "message_key", "data",
                "timestamp", "request_id");
            if (!rid.equals(json.get("request_id"))) throw bad();
            utc(json.get("timestamp"));
            // Success requires status 200, success true, code 10000 (compared as the digit string
            // via Numeric) and the exact message strings.
            if (response.code() != 200 || !Boolean.TRUE.equals(json.get("success"))
                || !number(json.get("code"), "10000") || !"Success".equals(json.get("message"))
                || !"SUCCESS".equals(json.get("message_key"))) {
                // known is true only for the two recognized error shapes. Both need success false,
                // null data and message equal to message_key: 400 with 10201/INVALID_REQUEST, or
                // 401 with 10101/ACCESS_TOKEN_INVALID_OR_EXPIRED.
                boolean known = Boolean.FALSE.equals(json
                        .get("success"))
                    && json.get("data") == null
                    && Objects.equals(json.get("message"), json.get("message_key"))
                    && ((response.code() == 400
                        && number(json.get("code"), "10201")
                        && "INVALID_REQUEST".equals(json.get("message_key")))
                    || (response.code() == 401
                        && number(json.get("code"), "10101")
                        && "ACCESS_TOKEN_INVALID_OR_EXPIRED".equals(json
                        .get("message_key"))));
                // accessExpired can only be true for the recognized 401 shape. Unrecognized
                // refusals carry false for both flags.
                throw new Refused(known, known && response.code() == 401);
            }
            return map(json.get("data"));
        } finally {
            // Zeroes the raw response bytes after success, refusal or exception alike.
            if (raw != null) Arrays.fill(raw, (byte) 0);
        }
    }

    /**
     * Numbers are compared as their exact digit text, so for example 10000 matches only the
     * literal "10000".
     */
    private static boolean number(Object value, String expected) {
        return value instanceof Numeric && expected.equals(((Numeric) value).value);
    }

    /**
     * Requires the header to appear exactly once with a case-sensitive exact value.
     */
    private static boolean one(Response response, String name, String expected) {
        var values = response.headers().values(name);
        return values.size() == 1 && expected.equals(values.get(0));
    }

    /**
     * A single generic message is used for every validation failure.
     */
    static IOException bad() { return new IOException("Session source unavailable"); }

    /**
     * Any parse failure, including a null argument, is turned into bad().
     */
    static long millis(String utc) throws IOException {
        try { return Instant.parse(utc).toEpochMilli(); }
        catch (Exception ignored) { throw bad(); }
    }

    /**
     * Allows only non-empty printable ASCII from '!' to '~', so spaces are rejected as well as
     * control characters.
     */
    static String device(Object o) throws IOException {
        String s = text(o, 255);
        if (s.isEmpty()) throw bad();
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) < '!' || s.charAt(i) > '~') throw bad();
        return s;
    }

    /**
     * The byte limit in text() and the pattern both cap the length at 48.
     */
    static String id(Object o) throws IOException {
        String s = text(o, 48);
        if (!s.matches("[A-Za-z0-9_-]{1,48}")) throw bad();
        return s;
    }

    static String nullable(Object o, int max) throws IOException {
        return o == null ? null : text(o, max);
    }

    /**
     * The limit counts UTF-8 bytes, not chars: "é" uses 2 of max. C0 controls and DEL are
     * rejected, and so is any surrogate that is not part of a high-low pair.
     */
    static String text(Object o, int max) throws IOException {
        if (!(o instanceof String)) throw bad();
        String s = (String) o;
        if (s.getBytes(StandardCharsets.UTF_8).length > max) throw bad();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == 0x7f) throw bad();
            // The index is advanced past the low half so a valid pair is checked as a unit.
            if (Character.isHighSurrogate(c)) {
                if (++i >= s.length() || !Character.isLowSurrogate(s.charAt(i)))
                    throw bad();
            } else if (Character.isLowSurrogate(c)) throw bad();
        }
        return s;
    }

    /**
     * The pattern requires a literal 'Z' suffix and at most nine fraction digits. millis() then
     * rejects values that fit the pattern but are not real instants, such as month 13.
     */
    static String utc(Object o) throws IOException {
        String s = text(o, 40);
        if (!s.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}"
            + "(\\.[0-9]{1,9})?Z")) throw bad();
        millis(s);
        return s;
    }

    /**
     * Map keys are unique, so equal size plus containsAll means the map has exactly these keys and
     * no extras.
     */
    static void exact(Map<String, Object> o, String... keys) throws IOException {
        if (o.size() != keys.length || !o.keySet().containsAll(Arrays.asList(keys)))
            throw bad();
    }

    /**
     * Unchecked cast; value() only ever builds maps with String keys.
     */
    static Map<String, Object> map(Object o) throws IOException {
        if (!(o instanceof Map)) throw bad();
        return (Map<String, Object>) o;
    }

    private static Map<String, Object> parse(byte[] bytes) throws IOException {
        // Invalid UTF-8 is reported as an error instead of being replaced, and then becomes an
        // IOException.
        String s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString();
        JsonReader reader = new JsonReader(new StringReader(s));
        reader.setLenient(false);
        Object value = value(reader, 0);
        // Trailing content after the first value is rejected, so the body must be one JSON
        // document.
        if (reader.peek() != JsonToken.END_DOCUMENT) throw bad();
        return map(value);
    }

    /**
     * Builds plain Java values: LinkedHashMap, ArrayList, String, Boolean, null or Numeric. The
     * top value is at depth 0, and anything nested deeper than 12 levels is rejected.
     */
    private static Object value(JsonReader reader, int depth) throws IOException {
        if (depth > 12) throw bad();
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                Map<String, Object> m = new LinkedHashMap<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    String k = reader.nextName();
                    // Duplicate keys fail instead of letting a later value overwrite an earlier
                    // one.
                    if (m.containsKey(k)) throw bad();
                    m.put(k, value(reader, depth + 1));
                }
                reader.endObject();
                return m;
            case BEGIN_ARRAY:
                List<Object> items = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    // The size check runs before each element is added, capping array length.
                    if (items.size() > 100) throw bad();
                    items.add(value(reader, depth + 1));
                }
                reader.endArray();
                return items;
            case STRING:
                return reader.nextString();
            case NUMBER:
                String n = reader.nextString();
                // Only non-negative integers without leading zeros and up to 20 digits pass.
                // Decimals, exponents and negatives are rejected.
                if (!n.matches("0|[1-9][0-9]{0,19}")) throw bad();
                return new Numeric(n);
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return null;
            default:
                throw bad();
        }
    }

    /**
     * Keeps a JSON number as its original digit string so it is never rounded.
     */
    private static final class Numeric {
        final String value;
        Numeric(String v) { value = v; }
    }

    public static final class Info {
        public final String userID;
        public final String sessionID;
        public final String deviceID;
        public final String asOf;
        public final String accessEnd;
        public final String refreshEnd;

        /**
         * The access expiry must be strictly after as_of. refresh_absolute_expires_at is checked
         * only for format.
         */
        Info(Map<String, Object> fields) throws IOException {
            exact(fields, "user_id", "session_id", "device_id", "as_of",
                "access_expires_at", "refresh_absolute_expires_at");
            userID = id(fields.get("user_id"));
            sessionID = id(fields.get("session_id"));
            deviceID = device(fields.get("device_id"));
            asOf = utc(fields.get("as_of"));
            accessEnd = utc(fields.get("access_expires_at"));
            refreshEnd = utc(fields.get("refresh_absolute_expires_at"));
            if (millis(accessEnd) <= millis(asOf)) throw bad();
        }

        /**
         * The split uses limit -1 so trailing empty parts still count. Exactly six lines are
         * required, and each is checked again through the constructor.
         */
        static Info decode(String raw) throws IOException {
            String[] parts = raw.split("\n", -1);
            if (parts.length != 6) throw bad();
            Map<String, Object> m = new LinkedHashMap<>();
            String[] keys = {"user_id", "session_id", "device_id", "as_of",
                "access_expires_at", "refresh_absolute_expires_at"};
            for (int i = 0; i < keys.length; i++) m.put(keys[i], parts[i]);
            return new Info(m);
        }

        /**
         * Round-trips with decode because every field passes text(), which rejects '\n', so no
         * field can contain the separator.
         */
        String encode() {
            return userID + "\n" + sessionID + "\n" + deviceID + "\n" + asOf
                + "\n" + accessEnd + "\n" + refreshEnd;
        }

        /**
         * Compares identity only; the timestamps may differ.
         */
        boolean sameOwner(Info other) {
            return userID.equals(other.userID) && sessionID.equals(other.sessionID)
                && deviceID.equals(other.deviceID);
        }
    }

    public static final class Item {
        public final String sessionID;
        public final String name;
        public final String platform;
        public final String version;
        public final String login;
        public final String lastActive;
        public final String region;
        public final boolean current;

        /**
         * device_name, app_version, region and last_active_at may be JSON null. platform must be
         * ANDROID, IOS or WEB, and current must be a real Boolean.
         */
        Item(Map<String, Object> fields) throws IOException {
            exact(fields, "session_id", "device_name", "platform", "app_version",
                "login_time", "last_active_at", "region", "current");
            sessionID = id(fields.get("session_id"));
            name = nullable(fields.get("device_name"), 255);
            platform = text(fields.get("platform"), 16);
            if (!Arrays.asList("ANDROID", "IOS", "WEB").contains(platform)) throw bad();
            version = nullable(fields.get("app_version"), 64);
            login = utc(fields.get("login_time"));
            lastActive = fields.get("last_active_at") == null ? null
                : utc(fields.get("last_active_at"));
            region = nullable(fields.get("region"), 64);
            if (!(fields.get("current") instanceof Boolean)) throw bad();
            current = (Boolean) fields.get("current");
        }
    }

    public static final class Page {
        public final List<Item> items;
        public final boolean hasMore;
        public final String asOf;
        public final String nextCursor;

        /**
         * At most 50 sessions are allowed, matching the requested limit, and session ids must not
         * repeat. Each item's current flag must equal whether its id equals currentSID, so a null
         * currentSID requires every flag to be false.
         */
        Page(Map<String, Object> fields, String currentSID) throws IOException {
            exact(fields, "sessions", "has_more", "as_of", "next_cursor");
            if (!(fields.get("sessions") instanceof List)
                || !(fields.get("has_more") instanceof Boolean)) throw bad();
            List<?> raw = (List<?>) fields.get("sessions");
            if (raw.size() > 50) throw bad();
            ArrayList<Item> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (Object o : raw) {
                Item item = new Item(map(o));
                if (!seen.add(item.sessionID)
                    || item.current != item.sessionID.equals(currentSID)) throw bad();
                out.add(item);
            }
            items = Collections.unmodifiableList(out);
            hasMore = (Boolean) fields.get("has_more");
            asOf = utc(fields.get("as_of"));
            nextCursor = fields.get("next_cursor") == null ? null
                : text(fields.get("next_cursor"), 128);
            if (nextCursor != null && !nextCursor.matches("[A-Za-z0-9_-]{1,128}"))
                throw bad();
            // has_more must be true exactly when a cursor is present; for example has_more false
            // with a cursor is rejected.
            if (hasMore != (nextCursor != null && !nextCursor.isEmpty())) throw bad();
        }
    }

    public static final class Refused extends IOException {
        /**
         * Set from post's known flag: true only for the two recognized error shapes.
         */
        public final boolean noWrite;
        public final boolean accessExpired;
        Refused(boolean noWrite, boolean accessExpired) {
            super("Session unavailable");
            this.noWrite = noWrite;
            this.accessExpired = accessExpired;
        }
    }
}
