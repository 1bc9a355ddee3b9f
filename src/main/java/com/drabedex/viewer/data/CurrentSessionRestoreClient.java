/*
 * Restores the signed-in identity by POSTing an empty JSON object to a session-context path under
 * the configured API base. It accepts only a strictly shaped reply with an active account and at
 * least one role. restore reads tokens from the session source. When that source also implements
 * RefreshableSessionSource, restore may switch to rotated tokens before sending, or retry once
 * after a 401. Comparisons through same tie the returned Identity to the tokens still current at
 * the end. On success, the reply's language and language revision are stored through
 * ViewerLanguageState together with the access token and user id.
 */
package com.drabedex.viewer.data;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.FavoriteAccountPager.SessionSource;
import com.drabedex.viewer.data.FavoriteAccountPager.Tokens;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.preferences.ViewerLanguageState;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public final class CurrentSessionRestoreClient {
    /**
     * restore maps HTTP statuses, transport and decoding errors, and session races onto these five
     * values, as the device-context client does.
     */
    public enum Failure {
        CONFIGURATION, UNAUTHENTICATED, SESSION_CHANGED, UNAVAILABLE,
        INVALID_RESPONSE
    }

    /**
     * Reply size cap for each post: 1 MiB, sixteen times the device-context client's cap.
     */
    private static final int MAX_RESPONSE_BYTES = 1_048_576;

    /**
     * restore calls refreshRead with the tokens it last trusted. It uses the returned pair only if
     * the pair differs from them and equals what current() reports next. An exception or a null
     * return counts as no refresh.
     */
    public interface RefreshableSessionSource extends SessionSource {
        FavoriteAccountPager.Tokens refreshRead(String staleAccess,
                                                String expectedRefresh) throws Exception;
    }

    private final String baseUrl;
    private final SessionSource sessions;

    public CurrentSessionRestoreClient(String baseUrl,
                                       SessionSource sessions) {
        this.baseUrl = baseUrl;
        this.sessions = sessions;
    }

    /**
     * At most two posts are made: the first, and one retry after a 401 when a usable refresh was
     * obtained. The final check compares against the tokens actually used, so after a rotation or
     * refresh the store must still hold the new pair.
     */
    public Identity restore() throws RestoreException {
        URL target = endpoint();
        Tokens account = current(Failure.UNAVAILABLE);
        if (account == null) throw new RestoreException(Failure.UNAUTHENTICATED);
        Identity result = null;
        Failure failure = null;
        String responseLanguage = null, responseRevision = null;
        try {
            // If the session moved on already, only continue with a freshly published rotation of it.
            if (!same(account, current(Failure.UNAVAILABLE))) {
                Tokens rotated = null;
                if (sessions instanceof RefreshableSessionSource) {
                    try {
                        rotated = ((RefreshableSessionSource) sessions)
                                .refreshRead(account.access, account.refresh);
                    } catch (Exception ignored) { }
                }
                // The rotation is refused if refreshRead failed, returned the stale pair
                // unchanged, or no longer matches the store. In each case no request is sent and
                // the outcome is SESSION_CHANGED.
                if (rotated == null || same(account, rotated)
                        || !same(rotated, current(Failure.SESSION_CHANGED))) {
                    throw new RestoreException(Failure.SESSION_CHANGED);
                }
                account = rotated;
            }
            BearerJsonTransport.Reply reply = BearerJsonTransport.post(
                    target, account.access, new byte[]{'{', '}'}, MAX_RESPONSE_BYTES);
            // A 401 gets one retry with refreshed tokens.
            if (reply.status == 401 && sessions instanceof RefreshableSessionSource) {
                Tokens refreshed;
                try {
                    refreshed = ((RefreshableSessionSource) sessions)
                            .refreshRead(account.access, account.refresh);
                } catch (Exception ignored) {
                    refreshed = null;
                }
                // The retry happens only with tokens that differ from the rejected ones and still
                // match the store. Otherwise the original 401 stands and becomes UNAUTHENTICATED
                // below. A 403 is never retried. A failing store read here ends the attempt as
                // SESSION_CHANGED through the catch below.
                if (refreshed != null && !same(account, refreshed)
                        && same(refreshed, current(Failure.SESSION_CHANGED))) {
                    account = refreshed;
                    reply = BearerJsonTransport.post(target, account.access,
                            new byte[]{'{', '}'}, MAX_RESPONSE_BYTES);
                }
            }
            if (reply.status == 401 || reply.status == 403) failure = Failure.UNAUTHENTICATED;
            else if (reply.status != 200) failure = Failure.UNAVAILABLE;
            else {
                String json = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(reply.body)).toString();
                result = parse(json);
                // The language values are taken only from a 200 reply, and they reach
                // ViewerLanguageState only if parsing also succeeded.
                responseLanguage = reply.language;
                responseRevision = reply.languageRevision;
                if (result == null) failure = Failure.INVALID_RESPONSE;
            }
        } catch (RestoreException error) {
            failure = error.failure;
        } catch (BearerJsonTransport.InvalidResponse | CharacterCodingException ignored) {
            failure = Failure.INVALID_RESPONSE;
        } catch (IOException ignored) {
            failure = Failure.UNAVAILABLE;
        }
        // A store read failure here also throws SESSION_CHANGED, and this check takes precedence
        // over any recorded failure.
        Tokens after = current(Failure.SESSION_CHANGED);
        if (!same(account, after)) throw new RestoreException(Failure.SESSION_CHANGED);
        if (failure != null) throw new RestoreException(failure);
        // Reached only with a null failure, which requires a 200 reply that parse accepted, so
        // result is non-null. The access token stored is the one that obtained the reply, which
        // may be a refreshed one.
        ViewerLanguageState.remember(ViewerHttp.applicationContext(),
                account.access, result.publicUserID,
                responseLanguage, responseRevision);
        return result;
    }

    private Tokens current(Failure failure) throws RestoreException {
        try {
            // A null source behaves as signed out; any exception from the source becomes the given
            // failure.
            return sessions == null ? null : sessions.current();
        } catch (Exception ignored) {
            throw new RestoreException(failure);
        }
    }

    private static boolean same(Tokens left, Tokens right) {
        // Both access and refresh must match and neither side may be null, so a sign-out counts as
        // a change.
        return left != null && right != null
                && left.access.equals(right.access) && left.refresh.equals(right.refresh);
    }

    /**
     * The base URL must have a host, no user info, query or fragment, and a path accepted by
     * ViewerApiAddress.validBasePath. It must use https unless the dev exception applies. A null
     * or unparseable base URL gives CONFIGURATION.
     */
    private URL endpoint() throws RestoreException {
        try {
            URI base = new URI(baseUrl);
            String scheme = base.getScheme(), host = base.getHost();
            if (host == null || base.getUserInfo() != null || base.getRawQuery() != null
                    || base.getRawFragment() != null || !ViewerApiAddress.validBasePath(base)) {
                throw new RestoreException(Failure.CONFIGURATION);
            }
            boolean secure = "https".equals(scheme);
            // Plain HTTP is only accepted for the emulator host or loopback in the dev build.
            boolean localDev = "dev".equals(BuildConfig.FLAVOR) && "http".equals(scheme)
                    && ("10.0.2.2".equals(host) || "127.0.0.1".equals(host));
            if (!secure && !localDev) throw new RestoreException(Failure.CONFIGURATION);
            // Trailing slashes are trimmed so that exactly one slash precedes /v1.
            String normalized = base.toString().replaceAll("/+$", "");
            return new URL(normalized + "/v1/auth/session_context");
        } catch (URISyntaxException | MalformedURLException | NullPointerException invalid) {
            throw new RestoreException(Failure.CONFIGURATION);
        }
    }

    /**
     * Returns null at the first bad field instead of collecting flags. success must be true, code
     * the number text 10000, message Success and message_key SUCCESS, and timestamp and request_id
     * must pass their validators. An unknown or repeated name, a missing name (size below 7),
     * trailing content or malformed JSON also gives null.
     */
    private static Identity parse(String json) {
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.setLenient(false);
            reader.beginObject();
            Set<String> top = new HashSet<>();
            boolean success = false;
            Identity data = null;
            while (reader.hasNext()) {
                String field = reader.nextName();
                if (!top.add(field)) return null;
                switch (field) {
                    case "success":
                        if (reader.peek() != JsonToken.BOOLEAN) return null;
                        success = reader.nextBoolean();
                        if (!success) return null;
                        break;
                    case "code":
                        if (reader.peek() != JsonToken.NUMBER || !"10000".equals(reader.nextString()))
                            return null;
                        break;
                    case "message":
                    case "message_key":
                    case "timestamp":
                    case "request_id": {
                        if (reader.peek() != JsonToken.STRING) return null;
                        String value = reader.nextString();
                        if (("message".equals(field) && !"Success".equals(value))
                                || ("message_key".equals(field) && !"SUCCESS".equals(value))
                                || ("timestamp".equals(field) && !validUTCTime(value))
                                || ("request_id".equals(field) && !validRequestID(value)))
                            return null;
                        break;
                    }
                    case "data": data = readIdentity(reader); if (data == null) return null; break;
                    default: return null;
                }
            }
            reader.endObject();
            return success && top.size() == 7 && data != null
                    && reader.peek() == JsonToken.END_DOCUMENT ? data : null;
        } catch (IOException | IllegalStateException | NumberFormatException malformed) {
            return null;
        }
    }

    /**
     * All seven listed names must appear once each, and only user_id, session_id and roles reach
     * the Identity. account_status must equal ACTIVE, and permissions must be a valid but possibly
     * empty list. creator_status and promoter_status may be null or any string. The values of
     * these last four are discarded.
     */
    private static Identity readIdentity(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) return null;
        reader.beginObject();
        Set<String> fields = new HashSet<>();
        String user = null, session = null, status = null;
        List<String> roles = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (!fields.add(name)) return null;
            switch (name) {
                case "user_id": user = identifier(reader); break;
                case "session_id": session = identifier(reader); break;
                case "account_status": status = string(reader); break;
                case "roles": roles = strings(reader, true); break;
                case "permissions": if (strings(reader, false) == null) return null; break;
                case "creator_status": case "promoter_status":
                    if (reader.peek() == JsonToken.NULL) reader.nextNull();
                    else if (string(reader) == null) return null;
                    break;
                default: return null;
            }
        }
        reader.endObject();
        return fields.size() == 7 && user != null && session != null
                && "ACTIVE".equals(status) && roles != null && !roles.isEmpty()
                ? new Identity(user, session, roles) : null;
    }

    private static String string(JsonReader reader) throws IOException {
        return reader.peek() == JsonToken.STRING ? reader.nextString() : null;
    }

    private static String identifier(JsonReader reader) throws IOException {
        String value = string(reader);
        // Identifiers here allow 1 to 128 letters, digits, underscores or hyphens, compared with
        // 48 for the device-context IDs.
        return value != null && value.matches("[A-Za-z0-9_-]{1,128}") ? value : null;
    }

    /**
     * Each element must be a string of an uppercase letter followed by up to 63 uppercase letters,
     * digits or underscores, with no repeats. The size check runs before adding, so a 129th
     * element returns null and at most 128 are kept. With nonEmpty, an empty array also returns
     * null.
     */
    private static List<String> strings(JsonReader reader, boolean nonEmpty) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_ARRAY) return null;
        reader.beginArray();
        List<String> values = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        while (reader.hasNext()) {
            String value = string(reader);
            if (value == null || !value.matches("[A-Z][A-Z0-9_]{0,63}")
                    || !seen.add(value) || values.size() >= 128) return null;
            values.add(value);
        }
        reader.endArray();
        return !nonEmpty || !values.isEmpty() ? values : null;
    }

    /**
     * A request ID needs at least one character, no control, whitespace or space characters, and 1
     * to 128 bytes in UTF-8. An unpaired surrogate makes the encoder report an error and returns
     * false.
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
        // Strict mode rejects values that the pattern allows but the calendar does not, such as
        // day 32 or minute 60.
        parser.setLenient(false);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        return parser.parse(seconds, position) != null && position.getIndex() == seconds.length();
    }

    /**
     * Immutable result. The roles list is copied and wrapped, so later changes to the parsed list
     * do not reach it, and callers cannot modify it.
     */
    public static final class Identity {
        public final String publicUserID;
        public final String sessionID;
        public final List<String> roles;
        private Identity(String publicUserID, String sessionID, List<String> roles) {
            this.publicUserID = publicUserID;
            this.sessionID = sessionID;
            this.roles = Collections.unmodifiableList(new ArrayList<>(roles));
        }
    }

    public static final class RestoreException extends Exception {
        public final Failure failure;
        /**
         * The message is the failure name; callers read the failure field.
         */
        RestoreException(Failure failure) { super(failure.name()); this.failure = failure; }
    }
}
