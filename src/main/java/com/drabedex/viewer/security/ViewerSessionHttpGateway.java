/*
 * Turns an auth base URL into fixed refresh and logout endpoints, then runs token refresh and
 * logout over HTTP, accepting a reply only when it matches an exact JSON envelope. Refresh goes
 * through prepare, which checks the token's shape and requires the bound device ID to equal the
 * current device identity before handing off to ViewerPasswordSessionGateway; rotate turns any
 * failure there into an unknown reply. revoke posts an empty JSON object with the access token and
 * succeeds only on a strictly parsed logout acknowledgement. parse reads the envelope once with a
 * non-lenient JsonReader and picks the expected shape of the data field by Kind.
 */
package com.drabedex.viewer.security;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.drabedex.viewer.BuildConfig;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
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

/** Auth refresh and logout gateway with strict response validation. */
public final class ViewerSessionHttpGateway
        implements ViewerSessionOwner.RefreshGateway, ViewerSessionOwner.LogoutGateway {

    /**
     * Supplies the current device ID; the public constructor uses ViewerDeviceProof::deviceId,
     * while this package-private seam lets another source be passed in.
     */
    interface DeviceIdentity { String current() throws Exception; }
    /**
     * Chooses what parse expects under data: a token pair, a revoked acknowledgement, or JSON
     * null.
     */
    private enum Kind { REFRESH, LOGOUT, ERROR }

    /**
     * Result of a successful parse; pair is set only for refresh replies and is null for error
     * envelopes.
     */
    private static final class Parsed {
        final ViewerSessionOwner.Pair pair; final int code; final String messageKey;
        Parsed(ViewerSessionOwner.Pair pair, int code, String messageKey) {
            this.pair = pair; this.code = code; this.messageKey = messageKey;
        }
    }
    private final URL refreshEndpoint, logoutEndpoint;
    private final DeviceIdentity deviceIdentity;

    public ViewerSessionHttpGateway(String baseUrl) { this(baseUrl, ViewerDeviceProof::deviceId); }

    /**
     * Rejects a base URL with no host, user info, query, fragment, a non-root path that
     * ViewerApiAddress.isDeployedPrefix does not accept, or a non-https scheme outside local dev.
     * Every failure, including URI or URL syntax errors, surfaces as the same
     * IllegalArgumentException.
     */
    ViewerSessionHttpGateway(String baseUrl, DeviceIdentity deviceIdentity) {
        if (deviceIdentity == null) throw new IllegalArgumentException("missing device identity");
        this.deviceIdentity = deviceIdentity;
        try {
            URI uri = new URI(baseUrl);
            String scheme = uri.getScheme(), host = uri.getHost(), path = uri.getRawPath();
            // Plain HTTP is allowed only in the dev flavor, for loopback and emulator hosts.
            boolean localDev = "dev".equals(BuildConfig.FLAVOR)
                    && "http".equals(scheme) && ("127.0.0.1".equals(host) || "10.0.2.2".equals(host));
            if (host == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || (path != null && !path.isEmpty() && !"/".equals(path) && !ViewerApiAddress.isDeployedPrefix(uri))
                    || (!"https".equals(scheme) && !localDev)) {
                throw new IllegalArgumentException("invalid auth origin");
            }
            String normalized = uri.toString().replaceAll("/+$", "");
            refreshEndpoint = new URL(normalized + "/v1/auth/refresh");
            logoutEndpoint = new URL(normalized + "/v1/auth/logout");
        } catch (Exception exception) { throw new IllegalArgumentException("invalid auth origin"); }
    }

    @Override
    public ViewerSessionOwner.PreparedRefresh prepare(String refreshToken, String boundDeviceID) throws Exception {
        // The token must be "rt_", 42 URL-safe characters and a final character drawn from 16
        // specific symbols, 46 characters in all; the device ID must pass validDeviceID.
        if (refreshToken == null || !refreshToken.matches("rt_[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]") ||
                !validDeviceID(boundDeviceID)) throw new IllegalArgumentException();
        // Tokens bound to a device ID other than the current one cannot be refreshed from this device.
        if (!boundDeviceID.equals(deviceIdentity.current())) throw new IllegalArgumentException();
        // Recovers the validated origin by removing the refresh suffix from refreshEndpoint. Any
        // exception from deviceIdentity.current() above propagates to the caller.
        return new ViewerPasswordSessionGateway(refreshEndpoint.toString().replaceFirst("/v1/auth/refresh$", ""))
                .prepareRefresh(refreshToken, boundDeviceID);
    }
    @Override
    public ViewerSessionOwner.RefreshReply rotate(String refreshToken, String boundDeviceID) {
        // Bad input, a device mismatch, an identity lookup error or a send failure all become
        // RefreshReply.unknown, so this path never reports a rejection for them.
        try { return prepare(refreshToken, boundDeviceID).send(); } catch (Exception exception) {
            return ViewerSessionOwner.RefreshReply.unknown();
        }
    }

    /**
     * Posts the token and device ID as JSON without a bearer token. A 200 with a valid refresh
     * envelope gives success with the new pair; a 400, 401 or 409 with a matching error envelope
     * gives rejected; every other outcome, including undecodable bodies, gives unknown.
     */
    private ViewerSessionOwner.RefreshReply rotateLegacy(String token, String deviceID) {
        try {
            StringWriter buffer = new StringWriter(); JsonWriter out = new JsonWriter(buffer);
            out.beginObject(); out.name("refresh_token").value(token);
            out.name("device_id").value(deviceID); out.endObject(); out.close();
            SessionHttpTransport.Reply reply = SessionHttpTransport.post(
                    refreshEndpoint, null, buffer.toString().getBytes(StandardCharsets.UTF_8));
            // Invalid UTF-8 throws CharacterCodingException, an IOException, which ends in
            // unknown.
            String text = strictUTF8(reply.body);
            if (reply.status == 200) {
                Parsed success = parse(text, Kind.REFRESH);
                return success == null ? ViewerSessionOwner.RefreshReply.unknown()
                        : ViewerSessionOwner.RefreshReply.success(success.pair);
            }
            // Other statuses are not parsed at all and fall through to unknown.
            Parsed error = reply.status == 400 || reply.status == 401 || reply.status == 409
                    ? parse(text, Kind.ERROR, reply.status) : null;
            // Only a well-formed error envelope for these statuses counts as a rejection.
            if (error != null) return ViewerSessionOwner.RefreshReply.rejected();
        } catch (IOException | IllegalStateException | IllegalArgumentException ignored) {}
        return ViewerSessionOwner.RefreshReply.unknown();
    }

    @Override
    public boolean revoke(String accessToken) {
        // Same shape check as refresh tokens but with an "at_" prefix; a bad token returns false
        // without any network call.
        if (accessToken == null || !accessToken.matches("at_[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]")) return false;
        try {
            // The request body is the two bytes of "{}".
            SessionHttpTransport.Reply reply = SessionHttpTransport.post(logoutEndpoint, accessToken, new byte[] {'{','}'});
            return reply.status == 200 && parse(strictUTF8(reply.body), Kind.LOGOUT) != null;
        } catch (IOException | IllegalStateException | IllegalArgumentException ignored) { return false; }
    }

    private static Parsed parse(String text, Kind kind) {
        return parse(text, kind, 200);
    }

    /**
     * Returns null on any deviation. Unknown and duplicate names fail immediately, so a count of
     * seven names means success, code, message, message_key, timestamp, request_id and data each
     * appeared exactly once. status matters only for Kind.ERROR.
     */
    private static Parsed parse(String text, Kind kind, int status) {
        try {
            JsonReader root = new JsonReader(new StringReader(text)); root.setLenient(false);
            Boolean success = null; Integer code = null; String message = null, key = null;
            Set<String> names = new HashSet<>(); boolean dataSeen = false;
            ViewerSessionOwner.Pair parsedPair = null;
            root.beginObject();
            while (root.hasNext()) {
                String name = root.nextName(); if (!names.add(name)) return null;
                if ("success".equals(name)) {
                    if (root.peek() != JsonToken.BOOLEAN) return null;
                    success = root.nextBoolean();
                } else if ("code".equals(name)) {
                    if (root.peek() != JsonToken.NUMBER) return null;
                    // On a NUMBER token nextString yields its literal text, so the pattern checks
                    // the lexical form: "10000" passes, while "010000", "1e4" and "-5" fail, and
                    // six digits at most keep parseInt from overflowing.
                    String raw = root.nextString();
                    if (!raw.matches("[1-9][0-9]{0,5}")) return null;
                    code = Integer.parseInt(raw);
                } else if ("message".equals(name)) {
                    message = string(root);
                    if (message == null) return null;
                } else if ("message_key".equals(name)) {
                    key = string(root);
                    if (key == null) return null;
                } else if ("timestamp".equals(name)) {
                    // timestamp and request_id are only checked, never stored. If string returns
                    // null without consuming a non-string value, the next nextName call throws
                    // IllegalStateException, which the catch turns into null.
                    if (!validUTCTime(string(root))) return null;
                } else if ("request_id".equals(name)) {
                    if (!validRequestID(string(root))) return null;
                } else if ("data".equals(name)) {
                    dataSeen = true;
                    if (kind == Kind.REFRESH) {
                        parsedPair = refreshData(root); if (parsedPair == null) return null;
                    } else if (kind == Kind.LOGOUT) {
                        if (!logoutData(root)) return null;
                    } else {
                        // Error envelopes must carry an explicit null here.
                        if (root.peek() != JsonToken.NULL) return null; root.nextNull();
                    }
                } else return null;
            }
            root.endObject();
            // Any content after the closing brace rejects the reply.
            if (root.peek() != JsonToken.END_DOCUMENT) return null;
            if (names.size() != 7 || !dataSeen || success == null || code == null
                    || message == null || key == null) return null;
            if (kind == Kind.ERROR) {
                // Both message and message_key must equal the key for this status and code, and
                // success must be false; e.g. status 401 with code 10105 needs
                // "REFRESH_TOKEN_REPLAYED" in both.
                String expected = errorKey(status, code);
                return !Boolean.TRUE.equals(success) && expected != null &&
                        expected.equals(message) && expected.equals(key)
                        ? new Parsed(null, code, key) : null;
            }
            return Boolean.TRUE.equals(success) && code == 10000 && "Success".equals(message) &&
                    "SUCCESS".equals(key) ? new Parsed(parsedPair, code, key) : null;
        } catch (IOException | IllegalStateException | IllegalArgumentException ignored) { return null; }
    }

    /**
     * Accepts only an object whose six fields are each present once; any other name or a repeated
     * name returns null.
     */
    private static ViewerSessionOwner.Pair refreshData(JsonReader root) throws IOException {
        Set<String> names = new HashSet<>();
        String type = null, access = null, refresh = null, session = null;
        Long accessTTL = null, refreshTTL = null;
        if (root.peek() != JsonToken.BEGIN_OBJECT) return null;
        root.beginObject();
        while (root.hasNext()) {
            String name = root.nextName(); if (!names.add(name)) return null;
            // string returns null for a non-string value without consuming it; the following
            // nextName then throws IllegalStateException, which parse catches and treats as a
            // failed reply.
            if ("token_type".equals(name)) type = string(root);
            else if ("access_token".equals(name)) access = string(root);
            else if ("refresh_token".equals(name)) refresh = string(root);
            else if ("expires_in".equals(name)) accessTTL = positiveSeconds(root);
            else if ("refresh_expires_in".equals(name)) refreshTTL = nonnegativeSeconds(root);
            else if ("session_id".equals(name)) session = string(root);
            else return null;
        }
        root.endObject();
        // A size of six with no unknown names means every field was seen; expires_in must lie in
        // 1..7200 and refresh_expires_in in 0..2592000.
        if (names.size() != 6 || !"Bearer".equals(type) || accessTTL == null || refreshTTL == null
                || session == null || !session.matches("[A-Za-z0-9_-]{1,128}")) return null;
        return new ViewerSessionOwner.Pair(access, refresh);
    }
    /**
     * data must be exactly {"revoked": true}; false, an empty object or any extra field returns
     * false.
     */
    private static boolean logoutData(JsonReader root) throws IOException {
        if (root.peek() != JsonToken.BEGIN_OBJECT) return false;
        root.beginObject();
        if (!root.hasNext() || !"revoked".equals(root.nextName()) ||
                root.peek() != JsonToken.BOOLEAN || !root.nextBoolean() || root.hasNext()) return false;
        root.endObject(); return true;
    }
    /**
     * Only these four status and code pairs name an expected key; any other pair yields null, so
     * parse rejects the envelope.
     */
    private static String errorKey(int status, int code) {
        if (status == 400 && code == 10201) return "INVALID_REQUEST";
        if (status == 401 && code == 10103) return "REFRESH_TOKEN_INVALID_OR_EXPIRED";
        if (status == 401 && code == 10105) return "REFRESH_TOKEN_REPLAYED";
        if (status == 409 && code == 10104) return "REFRESH_CONFLICT";
        return null;
    }
    private static Long positiveSeconds(JsonReader root) throws IOException {
        if (root.peek() != JsonToken.NUMBER) return null;
        String raw = root.nextString();
        // Up to 19 digits can still exceed Long.MAX_VALUE; parseLong then throws
        // NumberFormatException, an IllegalArgumentException that parse catches.
        if (!raw.matches("[1-9][0-9]{0,18}")) return null;
        long value = Long.parseLong(raw);
        return value > 0 && value <= 7200 ? value : null;
    }
    private static Long nonnegativeSeconds(JsonReader root) throws IOException {
        if (root.peek() != JsonToken.NUMBER) return null;
        String raw = root.nextString();
        if (!raw.matches("0|[1-9][0-9]{0,18}")) return null;
        // The ceiling is 30 days, 30 × 24 × 60 × 60 = 2,592,000 seconds.
        long value = Long.parseLong(raw); return value <= 30L * 24L * 60L * 60L ? value : null;
    }
    private static String string(JsonReader root) throws IOException {
        return root.peek() == JsonToken.STRING ? root.nextString() : null;
    }
    /**
     * REPORT makes malformed or unmappable bytes throw instead of being replaced with U+FFFD.
     */
    private static String strictUTF8(byte[] body) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString();
    }
    /**
     * Accepts 1 to 255 characters, each printable ASCII from 0x21 to 0x7e, so spaces and non-ASCII
     * characters fail.
     */
    private static boolean validDeviceID(String value) {
        if (value == null || value.isEmpty() || value.length() > 255) return false;
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index); if (c < 0x21 || c > 0x7e) return false;
        }
        return true;
    }
    /**
     * Rejects control, whitespace and space-separator characters, then requires 1 to 128 bytes
     * once encoded as UTF-8; an unpaired surrogate fails to encode and returns false, and 43
     * three-byte characters, at 129 bytes, are too long.
     */
    private static boolean validRequestID(String value) {
        if (value == null || value.isEmpty()) return false;
        for (int index = 0; index < value.length(); index++) {
            char c = value.charAt(index);
            if (Character.isISOControl(c) || Character.isWhitespace(c) || Character.isSpaceChar(c)) return false;
        }
        try {
            int bytes = StandardCharsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(value)).remaining();
            return bytes >= 1 && bytes <= 128;
        } catch (CharacterCodingException ignored) { return false; }
    }
    /**
     * The pattern fixes the layout and allows 1 to 9 fraction digits before Z.
     */
    private static boolean validUTCTime(String value) {
        if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]{1,9})?Z")) {
            return false;
        }
        // A value longer than 20 characters carries a fraction, which is cut off so the date
        // format without millis can read the first 19 characters plus "Z".
        String candidate = value.length() > 20 ? value.substring(0, 19) + "Z" : value;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        // Non-lenient parsing in UTC rejects out-of-range fields such as month 13 or hour 25 that
        // the pattern alone lets through.
        format.setLenient(false); format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        // Requiring the parse position to reach the end ensures the whole candidate was consumed.
        return format.parse(candidate, position) != null && position.getIndex() == candidate.length();
    }
}
