/*
 * Fetches the user, session and device identifiers for the current session by POSTing an empty
 * JSON object to a fixed path under the configured API base, signed with the session's access
 * token. query builds and checks the URL through endpoint, then reads tokens from the session
 * source. It compares tokens with same before and after the request, so a reply obtained while the
 * tokens changed is thrown away. The reply is strictly decoded as UTF-8 and handed to parse, which
 * with readData and small validators accepts only one exact envelope shape. Every outcome other
 * than a DeviceContext is reported as a DeviceContextException carrying a Failure.
 */
package com.drabedex.viewer.data;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.security.ViewerApiAddress;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public final class CurrentSessionDeviceContextClient {
    /**
     * query maps HTTP statuses, transport errors, decoding errors and session races onto these
     * five values.
     */
    public enum Failure { CONFIGURATION, UNAUTHENTICATED, SESSION_CHANGED, UNAVAILABLE, INVALID_RESPONSE }
    /**
     * Reply size cap handed to BearerJsonTransport.post on every request (64 KiB).
     */
    private static final int MAX_RESPONSE_BYTES = 65536;

    private final String baseUrl;
    private final FavoriteAccountPager.SessionSource sessions;

    public CurrentSessionDeviceContextClient(String baseUrl, FavoriteAccountPager.SessionSource sessions) {
        this.baseUrl = baseUrl;
        this.sessions = sessions;
    }

    /**
     * The URL is validated before any session read, so a bad base URL reports CONFIGURATION even
     * when signed out. Errors inside the try only record a failure, so the closing session check
     * still runs after any caught error. A SESSION_CHANGED there takes precedence over any
     * recorded failure and over a parsed success.
     */
    public DeviceContext query() throws DeviceContextException {
        URL target = endpoint();
        // An exception from the source here means the session could not be read and is reported as
        // UNAVAILABLE; a null return means no signed-in session.
        FavoriteAccountPager.Tokens tokens = current(Failure.UNAVAILABLE);
        if (tokens == null) throw new DeviceContextException(Failure.UNAUTHENTICATED);
        DeviceContext result = null;
        Failure failure = null;
        try {
            // Second read before sending: if the tokens already differ from the first read, no
            // request is sent.
            if (!same(tokens, current(Failure.UNAVAILABLE))) {
                throw new DeviceContextException(Failure.SESSION_CHANGED);
            }
            BearerJsonTransport.Reply reply = BearerJsonTransport.post(
                    target, tokens.access, new byte[]{'{','}'}, MAX_RESPONSE_BYTES);
            // 401 and 403 both become UNAUTHENTICATED; every other non-200 status, such as a
            // redirect or a 5xx, becomes UNAVAILABLE.
            if (reply.status == 401 || reply.status == 403) failure = Failure.UNAUTHENTICATED;
            else if (reply.status != 200) failure = Failure.UNAVAILABLE;
            else {
                // With REPORT, invalid UTF-8 raises CharacterCodingException, which is caught
                // below as INVALID_RESPONSE, instead of being replaced silently.
                String json = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(reply.body)).toString();
                result = parse(json);
                if (result == null) failure = Failure.INVALID_RESPONSE;
            }
        } catch (DeviceContextException error) {
            failure = error.failure;
        } catch (BearerJsonTransport.InvalidResponse | CharacterCodingException ignored) {
            failure = Failure.INVALID_RESPONSE;
        } catch (IOException ignored) {
            failure = Failure.UNAVAILABLE;
        }
        // The result only counts if the session did not change while the request was running.
        if (!same(tokens, current(Failure.SESSION_CHANGED))) {
            throw new DeviceContextException(Failure.SESSION_CHANGED);
        }
        // Reached only when the tokens still match; a null failure here means a 200 reply that
        // parse accepted, so result is non-null.
        if (failure != null) throw new DeviceContextException(failure);
        return result;
    }

    private FavoriteAccountPager.Tokens current(Failure failure)
            throws DeviceContextException {
        try {
            // A missing source behaves like a signed-out user. Any exception becomes the caller's
            // chosen failure, so the same read maps to UNAVAILABLE before the request and to
            // SESSION_CHANGED after it.
            return sessions == null ? null : sessions.current();
        } catch (Exception ignored) {
            throw new DeviceContextException(failure);
        }
    }

    private static boolean same(FavoriteAccountPager.Tokens left,
                                FavoriteAccountPager.Tokens right) {
        // A null on either side is never the same, so a sign-out during the call counts as a
        // session change.
        return left != null && right != null
                && left.access.equals(right.access) && left.refresh.equals(right.refresh);
    }

    /**
     * Rejects base URLs without a host, with user info, query or fragment, or refused by
     * ViewerApiAddress.validBasePath. A null baseUrl makes new URI throw NullPointerException,
     * which also maps to CONFIGURATION.
     */
    private URL endpoint() throws DeviceContextException {
        try {
            URI base = new URI(baseUrl);
            String scheme = base.getScheme(), host = base.getHost();
            if (host == null || base.getUserInfo() != null || base.getRawQuery() != null
                    || base.getRawFragment() != null || !ViewerApiAddress.validBasePath(base)) {
                throw new DeviceContextException(Failure.CONFIGURATION);
            }
            boolean secure = "https".equals(scheme);
            // Plain HTTP is only accepted for the emulator host or loopback in the dev build.
            boolean localDev = "dev".equals(BuildConfig.FLAVOR) && "http".equals(scheme)
                    && ("10.0.2.2".equals(host) || "127.0.0.1".equals(host));
            if (!secure && !localDev) throw new DeviceContextException(Failure.CONFIGURATION);
            // Trailing slashes are trimmed so the path joins with one slash: a base ending in
            // /api/// yields /api/v1/auth/session_device_context.
            String normalized = base.toString().replaceAll("/+$", "");
            return new URL(normalized + "/v1/auth/session_device_context");
        } catch (URISyntaxException | MalformedURLException | NullPointerException invalid) {
            throw new DeviceContextException(Failure.CONFIGURATION);
        }
    }

    /**
     * Accepts exactly one top-level object with the names success, code, message, message_key,
     * timestamp, request_id and data, each once. An unknown or repeated name, trailing content or
     * malformed JSON yields null. Field checks only set flags, and all of them must be true at the
     * end.
     */
    private static DeviceContext parse(String json) {
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.setLenient(false);
            reader.beginObject();
            boolean success = false, code = false, message = false, key = false;
            boolean timestamp = false, request = false;
            Set<String> fields = new HashSet<>();
            DeviceContext data = null;
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (!fields.add(name)) return null;
                switch (name) {
                    case "success":
                        if (reader.peek() != JsonToken.BOOLEAN) return null;
                        success = reader.nextBoolean();
                        break;
                    case "code":
                        // The number's text must be exactly 10000, so 10000.0 or 1e4 fail. A
                        // non-number value leaves the flag false, and the response is rejected.
                        code = reader.peek() == JsonToken.NUMBER && "10000".equals(reader.nextString());
                        break;
                    case "message":
                        message = "Success".equals(string(reader));
                        break;
                    case "message_key":
                        key = "SUCCESS".equals(string(reader));
                        break;
                    case "timestamp":
                        timestamp = validUTCTime(string(reader));
                        break;
                    case "request_id":
                        request = validRequestID(string(reader));
                        break;
                    case "data": data = readData(reader); if (data == null) return null; break;
                    default: return null;
                }
            }
            reader.endObject();
            // Unknown names return early and repeats are refused, so a size of 7 means every
            // expected name appeared exactly once.
            if (reader.peek() != JsonToken.END_DOCUMENT || fields.size() != 7
                    || !success || !code || !message || !key || !timestamp || !request) return null;
            return data;
        } catch (IOException | IllegalStateException | NumberFormatException malformed) {
            return null;
        }
    }

    /**
     * The data object must hold exactly user_id, session_id and device_id. Each must be an
     * identifier of 1 to 48 letters, digits, underscores or hyphens. Anything else returns null,
     * and parse then rejects the whole response.
     */
    private static DeviceContext readData(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) return null;
        reader.beginObject();
        Set<String> fields = new HashSet<>();
        String user = null, session = null, device = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (!fields.add(name)) return null;
            switch (name) {
                case "user_id": user = identifier(reader); break;
                case "session_id": session = identifier(reader); break;
                case "device_id": device = identifier(reader); break;
                default: return null;
            }
        }
        reader.endObject();
        return fields.size() == 3 && user != null && session != null && device != null
                ? new DeviceContext(user, session, device) : null;
    }

    private static String string(JsonReader reader) throws IOException {
        // A non-string value is left unconsumed and yields null, which every caller treats as a
        // rejection.
        return reader.peek() == JsonToken.STRING ? reader.nextString() : null;
    }

    private static String identifier(JsonReader reader) throws IOException {
        String value = string(reader);
        return value != null && value.matches("[A-Za-z0-9_-]{1,48}") ? value : null;
    }

    /**
     * Rejects control, whitespace and space characters; isSpaceChar also catches no-break spaces
     * that isWhitespace lets through. Length is counted in UTF-8 bytes: 64 two-byte characters
     * give 128 bytes and pass, while 65 give 130 and fail. An unpaired surrogate makes the encoder
     * report an error, which returns false.
     */
    private static boolean validRequestID(String value) {
        if (value == null || value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isISOControl(c) || Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                return false;
            }
        }
        try {
            int bytes = StandardCharsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(value)).remaining();
            return bytes >= 1 && bytes <= 128;
        } catch (CharacterCodingException invalid) {
            return false;
        }
    }

    private static boolean validUTCTime(String value) {
        if (value == null || !value.matches(
                "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{1,9})?Z")) {
            return false;
        }
        // Fractional seconds are dropped before the strict second-precision parse.
        String seconds = value.length() > 20 ? value.substring(0, 19) + "Z" : value;
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        // Non-lenient parsing rejects fields the pattern lets through, such as month 13 or hour
        // 25. The index check requires the whole string to be consumed.
        parser.setLenient(false);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        return parser.parse(seconds, position) != null && position.getIndex() == seconds.length();
    }

    /**
     * Immutable result of a successful query; only readData, through parse, creates it.
     */
    public static final class DeviceContext {
        public final String publicUserID;
        public final String sessionID;
        public final String deviceID;
        private DeviceContext(String publicUserID, String sessionID,
                              String deviceID) {
            this.publicUserID = publicUserID;
            this.sessionID = sessionID;
            this.deviceID = deviceID;
        }
    }

    public static final class DeviceContextException extends Exception {
        public final Failure failure;
        /**
         * The exception message is the failure name; callers branch on the failure field.
         */
        DeviceContextException(Failure failure) { super(failure.name()); this.failure = failure; }
    }
}
