/*
 * Sends add and remove favorite commands as JSON POST requests and turns every outcome into a
 * single Failure value. add and remove validate their arguments and build the body. change then
 * resolves the endpoint from the configured base, captures the current session tokens and posts
 * through BearerJsonTransport. It accepts a reply only if the status is 200 and the body matches
 * one exact success shape. The session tokens are read again just before sending and again after
 * the reply, so a session that changes mid-command never has a result credited to it. Once the
 * request has been handed over, any failure is reported as OUTCOME_UNKNOWN, because the server may
 * already have applied it.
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
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public final class FavoriteCommandClient {
    /**
     * Failure kinds exposed to callers; OUTCOME_UNKNOWN means the change may or may not have been
     * applied on the server.
     */
    public enum Failure {
        CONFIGURATION,
        UNAUTHENTICATED,
        INVALID_REQUEST,
        NOT_FOUND,
        UNAVAILABLE,
        OUTCOME_UNKNOWN,
    }

    /**
     * Only failure carried by add and remove; the message is just the enum name, so callers should
     * branch on the failure field.
     */
    public static final class CommandException extends Exception {
        public final Failure failure;

        CommandException(Failure failure) {
            super(failure.name());
            this.failure = failure;
        }
    }

    /**
     * Response cap handed to the transport: 1024 * 1024 = 1,048,576 bytes.
     */
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    private final String baseUrl;
    private final FavoriteAccountPager.SessionSource sessions;

    /**
     * Nothing is checked here. A null baseUrl surfaces later as CONFIGURATION from endpoint, and a
     * null session source makes every command fail with UNAUTHENTICATED.
     */
    public FavoriteCommandClient(String baseUrl, FavoriteAccountPager.SessionSource sessions) {
        this.baseUrl = baseUrl;
        this.sessions = sessions;
    }

    /**
     * The validators only admit letters, digits, underscore and hyphen, so plain concatenation
     * always yields well-formed JSON; for example, ID ab1, market US and locale es become
     * {"drama_id":"ab1","market_code":"US","locale":"es"}.
     */
    public void add(String dramaID, String marketCode, String locale) throws CommandException {
        if (!validID(dramaID) || !validMarket(marketCode) || !validLocale(locale)) {
            throw new CommandException(Failure.INVALID_REQUEST);
        }
        change("add",
                "{\"drama_id\":\"" + dramaID
                        + "\",\"market_code\":\"" + marketCode
                        + "\",\"locale\":\"" + locale + "\"}",
                true);
    }

    /**
     * Passes add = false, so a 404 maps to OUTCOME_UNKNOWN, and a valid reply must report
     * favorited as false.
     */
    public void remove(String dramaID) throws CommandException {
        if (!validID(dramaID)) {
            throw new CommandException(Failure.INVALID_REQUEST);
        }
        change("remove", "{\"drama_id\":\"" + dramaID + "\"}", false);
    }

    private void change(String action, String json, boolean add) throws CommandException {
        // Resolved before any session is read, so a bad base URL reports CONFIGURATION even when
        // nobody is signed in.
        URL endpoint = endpoint(action);
        FavoriteAccountPager.Tokens captured = current(Failure.UNAUTHENTICATED);
        if (captured == null) {
            throw new CommandException(Failure.UNAUTHENTICATED);
        }
        BearerJsonTransport.Reply reply;
        // Once the request is handed to the transport, a failure can no longer prove it was not applied.
        boolean requestMayHaveCrossedBoundary = false;
        try {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // Re-reads the session right before sending; if the tokens rotated since capture, the
            // command stops while nothing has been sent yet.
            if (!same(captured, current(Failure.UNAUTHENTICATED))) {
                throw new CommandException(Failure.UNAUTHENTICATED);
            }
            // Set before post is called, so an IOException thrown from inside post is treated as a
            // possibly applied request.
            requestMayHaveCrossedBoundary = true;
            reply = BearerJsonTransport.post(
                    endpoint, captured.access, body, MAX_RESPONSE_BYTES);
            Failure httpFailure = statusFailure(reply.status, add);
            String result = null;
            if (httpFailure == null) {
                try {
                    // REPORT makes malformed UTF-8 throw instead of being silently replaced, so a
                    // corrupted body cannot pass the success check.
                    CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT);
                    result = decoder.decode(ByteBuffer.wrap(reply.body)).toString();
                } catch (CharacterCodingException invalidBody) {
                    throw new InvalidBody();
                }
                // A 200 whose body is not the exact success shape is not taken as success, since
                // the change cannot be confirmed.
                if (!validSuccess(result, add)) {
                    httpFailure = Failure.OUTCOME_UNKNOWN;
                }
            }
            // Checked after the reply and before any HTTP failure is raised, so a session change
            // while in flight takes precedence as OUTCOME_UNKNOWN.
            if (!same(captured, current(Failure.OUTCOME_UNKNOWN))) {
                throw new CommandException(Failure.OUTCOME_UNKNOWN);
            }
            if (httpFailure != null) {
                throw new CommandException(httpFailure);
            }
        } catch (InvalidBody failure) {
            if (!same(captured, current(Failure.OUTCOME_UNKNOWN))) {
                throw new CommandException(Failure.OUTCOME_UNKNOWN);
            }
            throw new CommandException(Failure.OUTCOME_UNKNOWN);
        } catch (IOException failure) {
            throw new CommandException(requestMayHaveCrossedBoundary
                    ? Failure.OUTCOME_UNKNOWN
                    : Failure.UNAVAILABLE);
        }
    }

    /**
     * The parameter picks which failure to report if the session source throws, so a failure after
     * sending can report OUTCOME_UNKNOWN instead of UNAUTHENTICATED.
     */
    private FavoriteAccountPager.Tokens current(Failure unavailable)
            throws CommandException {
        try {
            return sessions == null ? null : sessions.current();
        } catch (Exception failure) {
            throw new CommandException(unavailable);
        }
    }

    /**
     * A null on either side never matches, so a signed-out session always counts as changed; both
     * the access and refresh tokens must be equal.
     */
    private static boolean same(
            FavoriteAccountPager.Tokens first,
            FavoriteAccountPager.Tokens second) {
        return first != null && second != null
                && first.access.equals(second.access)
                && first.refresh.equals(second.refresh);
    }

    /**
     * Only 200 counts as success. A 404 is NOT_FOUND only for add; for remove, and for any other
     * status such as 500, the result is OUTCOME_UNKNOWN.
     */
    private static Failure statusFailure(int status, boolean add) {
        if (status == 200) {
            return null;
        }
        if (status == 401) {
            return Failure.UNAUTHENTICATED;
        }
        if (status == 400) {
            return Failure.INVALID_REQUEST;
        }
        if (add && status == 404) {
            return Failure.NOT_FOUND;
        }
        return Failure.OUTCOME_UNKNOWN;
    }

    /**
     * The base must have a host and no user info, query or fragment, must pass
     * ViewerApiAddress.validBasePath, and must use https unless the dev-only local rule applies.
     */
    private URL endpoint(String action) throws CommandException {
        try {
            URI base = new URI(baseUrl);
            String scheme = base.getScheme();
            String host = base.getHost();
            // Plain HTTP is only accepted for the emulator host or loopback in the dev environment.
            boolean local = "dev".equals(BuildConfig.FLAVOR)
                    && "http".equals(scheme)
                    && ("10.0.2.2".equals(host) || "127.0.0.1".equals(host));
            if (host == null || base.getUserInfo() != null
                    || base.getRawQuery() != null || base.getRawFragment() != null
                    || !ViewerApiAddress.validBasePath(base)
                    || (!"https".equals(scheme) && !local)) {
                throw new CommandException(Failure.CONFIGURATION);
            }
            // Strips every trailing slash, so a base ending in "//" still yields a single slash
            // before the fixed favorites path.
            return new URL(base.toString().replaceAll("/+$", "")
                    + "/v1/viewer/favorites/" + action);
        } catch (URISyntaxException
                | MalformedURLException
                | NullPointerException failure) {
            throw new CommandException(Failure.CONFIGURATION);
        }
    }

    /**
     * Accepts only one JSON object holding exactly the seven names success, code, data, message,
     * message_key, timestamp and request_id, each once and in any order. success must be true,
     * code must be the number 10000, and data must hold only favorited, equal to add. message must
     * be Success and message_key must be SUCCESS.
     */
    private static boolean validSuccess(String json, boolean add) {
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            reader.setLenient(false);
            reader.beginObject();
            Set<String> seen = new HashSet<>();
            boolean fixedFields = false;
            boolean favorited = false;
            boolean code = false;
            boolean data = false;
            while (reader.hasNext()) {
                String name = reader.nextName();
                // A repeated name rejects the reply, so a later duplicate cannot override an
                // earlier value.
                if (!seen.add(name)) {
                    return false;
                }
                if ("success".equals(name)) {
                    if (reader.peek() != JsonToken.BOOLEAN) {
                        return false;
                    }
                    // Stores the boolean itself, so success:false leaves fixedFields false and
                    // fails the final check.
                    fixedFields = reader.nextBoolean();
                } else if ("code".equals(name)) {
                    // nextString on a number token returns its literal text, so 10000.0 or 1e4 are
                    // rejected even though they are numerically equal.
                    if (reader.peek() != JsonToken.NUMBER
                            || !"10000".equals(reader.nextString())) {
                        return false;
                    }
                    code = true;
                } else if ("data".equals(name)) {
                    reader.beginObject();
                    if (!reader.hasNext()
                            || !"favorited".equals(reader.nextName())
                            || reader.peek() != JsonToken.BOOLEAN) {
                        return false;
                    }
                    favorited = reader.nextBoolean();
                    // data is true only when favorited matches the command and no other field
                    // follows; an extra field then also makes endObject throw, which the catch
                    // turns into false.
                    data = add == favorited && !reader.hasNext();
                    reader.endObject();
                } else if ("message".equals(name) || "message_key".equals(name)
                        || "timestamp".equals(name) || "request_id".equals(name)) {
                    if (reader.peek() != JsonToken.STRING) {
                        return false;
                    }
                    String value = reader.nextString();
                    if (("message".equals(name) && !"Success".equals(value))
                            || ("message_key".equals(name)
                            && !"SUCCESS".equals(value))
                            || ("timestamp".equals(name)
                            && !validUTCTime(value))
                            || ("request_id".equals(name)
                            && !validRequestID(value))) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            reader.endObject();
            // END_DOCUMENT rejects trailing content. Because unknown names are already rejected, a
            // count of 7 means every expected name appeared.
            return reader.peek() == JsonToken.END_DOCUMENT
                    && seen.size() == 7 && fixedFields && code && data;
        } catch (IOException | IllegalStateException
                 | NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * One to 48 ASCII letters, digits, underscores or hyphens; null or empty fails.
     */
    private static boolean validID(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,48}");
    }

    /**
     * Exactly two uppercase ASCII letters.
     */
    private static boolean validMarket(String value) {
        return value != null && value.matches("[A-Z]{2}");
    }

    /**
     * Exact, case-sensitive match against four tags; en-us or null fails.
     */
    private static boolean validLocale(String value) {
        return "en-US".equals(value) || "zh-CN".equals(value)
                || "es".equals(value) || "pt-BR".equals(value);
    }

    /**
     * Must be non-empty and free of control, whitespace and space characters, and must be 1 to 128
     * bytes in UTF-8. For example, 43 three-byte characters make 129 bytes and fail. The REPORT
     * encoder also rejects unpaired surrogates.
     */
    private static boolean validRequestID(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int index = 0; index < value.length(); index += 1) {
            char part = value.charAt(index);
            if (Character.isISOControl(part) || Character.isWhitespace(part)
                    || Character.isSpaceChar(part)) {
                return false;
            }
        }
        try {
            CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT);
            int bytes = encoder.encode(CharBuffer.wrap(value)).remaining();
            return 1 <= bytes && bytes <= 128;
        } catch (CharacterCodingException ignored) {
            return false;
        }
    }

    private static boolean validUTCTime(String value) {
        if (value == null || !value.matches(
                "[0-9]{4}-[0-9]{2}-[0-9]{2}T"
                        + "[0-9]{2}:[0-9]{2}:[0-9]{2}"
                        + "(?:\\.[0-9]{1,9})?Z")) {
            return false;
        }
        // Values longer than 20 characters carry a fraction. The first 19 characters plus Z are
        // checked, so the formatter never has to parse the fraction, which the regex already
        // constrained.
        String validatable = value.length() > 20
                ? value.substring(0, 19) + "Z"
                : value;
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        // Non-lenient parsing makes out-of-range fields such as hour 25 fail instead of rolling
        // over.
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        // The index check ensures the whole string was consumed, not just a valid prefix.
        return format.parse(validatable, position) != null
                && position.getIndex() == validatable.length();
    }

    /**
     * Marks an undecodable reply body; it has its own catch clause so it is handled apart from
     * transport errors.
     */
    private static final class InvalidBody extends IOException {}
}
