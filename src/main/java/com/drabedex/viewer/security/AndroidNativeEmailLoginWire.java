package com.drabedex.viewer.security;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Strict successful-delivery decoder for the native EMAIL login transaction. */
final class AndroidNativeEmailLoginWire {
    private static final byte[] DOMAIN =
        "drabeDex:android-device-proof:v1\u0000".getBytes(StandardCharsets.US_ASCII);

    private AndroidNativeEmailLoginWire() {}

    /** Verified origin fields that the server cannot override. */
    static final class Expected {
        final String environment;
        final String trustedSource;
        final String deviceId;
        final long candidateVersion;
        private final byte[] digest;

        Expected(
                String environment,
                String trustedSource,
                String deviceId,
                long candidateVersion,
                byte[] credentialDigest) {
            NativeAuthWire.label(environment, 32);
            NativeAuthWire.label(trustedSource, 512);
            NativeAuthWire.label(deviceId, 128);
            check(trustedSource.matches("android:[A-Za-z0-9_.]+:sha256:[0-9a-f]{64}")
                && candidateVersion > 0);
            NativeAuthWire.nonzero32(credentialDigest);
            this.environment = environment;
            this.trustedSource = trustedSource;
            this.deviceId = deviceId;
            this.candidateVersion = candidateVersion;
            this.digest = credentialDigest.clone();
        }

        byte[] credentialDigest() {
            return digest.clone();
        }

        @Override
        public String toString() {
            return "AndroidNativeLoginExpected[redacted]";
        }
    }

    /** One login proof challenge bound to the expectation it was decoded for. */
    static final class Challenge {
        final String httpRequestId;
        final String requestId;
        final String challenge;
        final long expiresAtUnixMilli;
        final AndroidLoginProofMessage message;
        private final Expected owner;

        private Challenge(
                NativeAuthWire.Envelope envelope,
                Expected expected,
                long expiry,
                AndroidLoginProofMessage message) {
            httpRequestId = envelope.httpRequestId;
            requestId = envelope.data.get("challenge_request_id");
            challenge = envelope.data.get("challenge");
            expiresAtUnixMilli = expiry;
            this.message = message;
            owner = expected;
        }

        boolean belongsTo(Expected delivery) {
            return delivery != null && owner == delivery;
        }

        @Override
        public String toString() {
            return "AndroidNativeLoginChallenge[redacted]";
        }
    }

    /** One fully decoded delivery. */
    static final class Login {
        final String httpRequestId;
        final String tokenType;
        final String sessionId;
        final String userId;
        final String displayName;
        final String creatorStatus;
        final String promoterStatus;
        final List<String> roles;
        final ViewerSessionOwner.Pair pair;
        final long accessExpiresInSeconds;
        final long refreshExpiresInSeconds;
        private final Challenge owner;

        private Login(String httpRequestId, Data data, Challenge challenge) {
            this.httpRequestId = httpRequestId;
            tokenType = data.type;
            sessionId = data.session;
            userId = data.user.id;
            displayName = data.user.display;
            creatorStatus = data.user.creator;
            promoterStatus = data.user.promoter;
            roles = Collections.unmodifiableList(new ArrayList<>(data.user.roles));
            pair = new ViewerSessionOwner.Pair(data.access, data.refresh);
            accessExpiresInSeconds = data.accessSeconds;
            refreshExpiresInSeconds = data.refreshSeconds;
            owner = challenge;
        }

        boolean belongsTo(Challenge challenge) {
            return challenge != null && owner == challenge;
        }

        @Override
        public String toString() {
            return "AndroidNativeLoginDelivery[redacted]";
        }
    }

    static Challenge decodeChallenge(byte[] raw, Expected expected) {
        try {
            check(expected != null);
            NativeAuthWire.Envelope envelope = NativeAuthWire.success(raw);
            NativeAuthWire.exactKeys(
                envelope.data,
                "challenge",
                "challenge_request_id",
                "expires_at",
                "signing_bytes");
            String requestId = envelope.data.get("challenge_request_id");
            // The payload and HTTP correlation IDs must be the same value.
            check(envelope.httpRequestId.equals(requestId));
            byte[] challenge = NativeAuthWire.base64(envelope.data.get("challenge"), true, 32);
            NativeAuthWire.nonzero32(challenge);
            long expiry = NativeAuthWire.time(envelope.data.get("expires_at"), 3);
            byte[] signingBytes = NativeAuthWire.base64(
                envelope.data.get("signing_bytes"),
                true,
                16384);
            // Keep parsed crypto inputs bounded before constructing the binary view.
            check(signingBytes.length <= 2048);
            AndroidLoginProofMessage message =
                binary(signingBytes, challenge, expected, requestId, expiry);
            return new Challenge(envelope, expected, expiry, message);
        } catch (RuntimeException redacted) {
            throw invalid();
        }
    }

    static Login decodeLogin(byte[] response, Challenge challenge) {
        try {
            check(challenge != null && response != null
                && response.length > 0 && response.length <= 32768);
            String raw = NativeAuthWire.utf8(response.clone());
            NativeAuthWire.checkJsonStrings(raw);
            try (JsonReader reader = new JsonReader(new StringReader(raw))) {
                reader.setLenient(false);
                check(reader.peek() == JsonToken.BEGIN_OBJECT);
                reader.beginObject();
                Set<String> names = new HashSet<>();
                boolean success = false;
                String message = null;
                String messageKey = null;
                String requestId = null;
                Data data = null;
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    NativeAuthWire.unicode(name);
                    check(names.add(name));
                    switch (name) {
                        case "success":
                            check(reader.peek() == JsonToken.BOOLEAN);
                            success = reader.nextBoolean();
                            break;
                        case "code":
                            check(reader.peek() == JsonToken.NUMBER && "10000".equals(reader.nextString()));
                            break;
                        case "message":
                            message = NativeAuthWire.string(reader);
                            break;
                        case "message_key":
                            messageKey = NativeAuthWire.string(reader);
                            break;
                        case "request_id":
                            requestId = NativeAuthWire.string(reader);
                            check(requestId.matches("[0-9a-f]{64}"));
                            break;
                        case "timestamp":
                            NativeAuthWire.time(NativeAuthWire.string(reader), 9);
                            break;
                        case "data":
                            data = data(reader);
                            break;
                        default:
                            throw invalid();
                    }
                }
                reader.endObject();
                check(names.size() == 7 && success
                    && "Success".equals(message) && "SUCCESS".equals(messageKey)
                    && requestId != null && data != null && reader.peek() == JsonToken.END_DOCUMENT);
                return new Login(requestId, data, challenge);
            }
        } catch (IOException | RuntimeException redacted) {
            throw invalid();
        }
    }

    private static final class Data {
        String type;
        String access;
        String refresh;
        String session;
        long accessSeconds;
        long refreshSeconds;
        User user;
    }

    private static final class User {
        String id;
        String display;
        String creator;
        String promoter;
        List<String> roles;
    }

    private static Data data(JsonReader reader) throws IOException {
        check(reader.peek() == JsonToken.BEGIN_OBJECT);
        reader.beginObject();
        Set<String> names = new HashSet<>();
        Data data = new Data();
        while (reader.hasNext()) {
            String name = reader.nextName();
            NativeAuthWire.unicode(name);
            check(names.add(name));
            switch (name) {
                case "token_type":
                    data.type = NativeAuthWire.string(reader);
                    break;
                case "access_token":
                    data.access = token(NativeAuthWire.string(reader), "at_");
                    break;
                case "refresh_token":
                    data.refresh = token(NativeAuthWire.string(reader), "rt_");
                    break;
                case "session_id":
                    data.session = token(NativeAuthWire.string(reader), "SES-");
                    break;
                case "expires_in":
                    data.accessSeconds = seconds(reader, 1, 7_200);
                    break;
                case "refresh_expires_in":
                    data.refreshSeconds = seconds(reader, 0, 2_592_000);
                    break;
                case "user":
                    data.user = user(reader);
                    break;
                default:
                    throw invalid();
            }
        }
        reader.endObject();
        check(names.size() == 7 && "Bearer".equals(data.type) && data.user != null
            && !data.access.substring(3).equals(data.refresh.substring(3)));
        return data;
    }

    private static User user(JsonReader reader) throws IOException {
        check(reader.peek() == JsonToken.BEGIN_OBJECT);
        reader.beginObject();
        Set<String> names = new HashSet<>();
        User user = new User();
        while (reader.hasNext()) {
            String name = reader.nextName();
            NativeAuthWire.unicode(name);
            check(names.add(name));
            switch (name) {
                case "user_id":
                    user.id = text(reader);
                    serverLabel(user.id, 255, false);
                    break;
                case "display_name":
                    user.display = text(reader);
                    check(user.display.codePointCount(0, user.display.length()) <= 120);
                    break;
                case "creator_status":
                    user.creator = text(reader);
                    serverLabel(user.creator, 64, true);
                    break;
                case "promoter_status":
                    user.promoter = text(reader);
                    serverLabel(user.promoter, 64, true);
                    break;
                case "roles":
                    user.roles = roles(reader);
                    break;
                default:
                    throw invalid();
            }
        }
        reader.endObject();
        check(names.size() == 5);
        return user;
    }

    private static List<String> roles(JsonReader reader) throws IOException {
        check(reader.peek() == JsonToken.BEGIN_ARRAY);
        reader.beginArray();
        List<String> roles = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        while (reader.hasNext()) {
            String role = text(reader);
            serverLabel(role, 256, false);
            check(role.codePointCount(0, role.length()) <= 64 && seen.add(role));
            roles.add(role);
        }
        reader.endArray();
        check(!roles.isEmpty());
        return roles;
    }

    private static String text(JsonReader reader) throws IOException {
        check(reader.peek() == JsonToken.STRING);
        String value = reader.nextString();
        // Lone surrogates are not valid server text even when the stream decoder lets them through.
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (Character.isHighSurrogate(current)) {
                index++;
                check(index < value.length() && Character.isLowSurrogate(value.charAt(index)));
            } else {
                check(!Character.isLowSurrogate(current));
            }
        }
        return value;
    }

    private static void serverLabel(String value, int bytes, boolean blankAllowed) {
        check((blankAllowed || !value.isEmpty())
            && value.getBytes(StandardCharsets.UTF_8).length <= bytes
            && value.indexOf('\u0000') < 0 && value.indexOf('\r') < 0 && value.indexOf('\n') < 0);
        if (!value.isEmpty()) {
            check(!space(value.codePointAt(0)) && !space(value.codePointBefore(value.length())));
        }
    }

    private static boolean space(int code) {
        return code == ' ' || (code >= '\t' && code <= '\r') || code == 0x85 || code == 0xA0
            || code == 0x1680
            || (code >= 0x2000 && code <= 0x200A)
            || code == 0x2028 || code == 0x2029 || code == 0x202F || code == 0x205F
            || code == 0x3000;
    }

    private static String token(String value, String prefix) {
        check(value.startsWith(prefix));
        check(NativeAuthWire.base64(value.substring(prefix.length()), true, 32).length == 32);
        return value;
    }

    private static long seconds(JsonReader reader, long min, long max) throws IOException {
        check(reader.peek() == JsonToken.NUMBER);
        String raw = reader.nextString();
        check(raw.matches("0|[1-9][0-9]{0,18}"));
        long value = Long.parseLong(raw);
        check(value >= min && value <= max);
        return value;
    }

    private static AndroidLoginProofMessage binary(
            byte[] encoded,
            byte[] challenge,
            Expected expected,
            String requestId,
            long expiryMillis) {
        ByteBuffer buffer = ByteBuffer.wrap(encoded);
        check(Arrays.equals(bytes(buffer, DOMAIN.length), DOMAIN) && buffer.get() == 1);
        String environment = field(buffer, 32);
        check("LOGIN_PROOF".equals(field(buffer, 32)));
        long account = buffer.getLong();
        String device = field(buffer, 128);
        check("ANDROID".equals(field(buffer, 16))
            && "ANDROID_KEYSTORE_EC_P256".equals(field(buffer, 64)));
        byte[] digest = bytes(buffer, 32);
        String signedRequest = field(buffer, 128);
        check(field(buffer, 128).isEmpty());
        String source = field(buffer, 512);
        long candidate = buffer.getLong();
        check(field(buffer, 128).isEmpty() && field(buffer, 128).isEmpty()
            && field(buffer, 16).isEmpty());
        long expiry = buffer.getLong();
        byte[] signedChallenge = bytes(buffer, 32);
        check(!buffer.hasRemaining() && account > 0 && candidate == expected.candidateVersion
            && expiry > 0 && expiry == expiryMillis / 1_000
            && environment.equals(expected.environment)
            && device.equals(expected.deviceId)
            && source.equals(expected.trustedSource)
            && signedRequest.equals(requestId)
            && Arrays.equals(digest, expected.digest)
            && Arrays.equals(signedChallenge, challenge));
        NativeAuthWire.nonzero32(digest);
        NativeAuthWire.nonzero32(signedChallenge);
        DeviceProofMessage message = new DeviceProofMessage(
            environment,
            DeviceProofMessage.Purpose.LOGIN_PROOF,
            account,
            device,
            digest,
            signedRequest,
            "",
            source,
            candidate,
            "",
            "",
            "",
            expiry,
            signedChallenge);
        check(Arrays.equals(encoded, message.canonicalBytes()));
        return new AndroidLoginProofMessage(message);
    }

    private static byte[] bytes(ByteBuffer buffer, int count) {
        check(count >= 0 && buffer.remaining() >= count);
        byte[] value = new byte[count];
        buffer.get(value);
        return value;
    }

    private static String field(ByteBuffer buffer, int maximum) {
        int length = buffer.getShort() & 0xFFFF;
        check(length <= maximum);
        return NativeAuthWire.utf8(bytes(buffer, length));
    }

    private static void check(boolean condition) {
        if (!condition) {
            throw invalid();
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("invalid native EMAIL delivery");
    }
}
