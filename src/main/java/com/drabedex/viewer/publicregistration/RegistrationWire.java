/*
 * Sends registration requests over HTTPS and strictly validates both the responses and the local
 * records. post checks the path against an allow-list, sends a JSON body, and accepts only a
 * single-Content-Type JSON envelope with an exact key set. It returns the envelope's data object,
 * or throws Rejected, ChallengeExhausted or a generic IOException. Only one call can be active at
 * a time; close marks the instance closed and cancels that call from another thread. The static
 * validators (parse, object, integer, secret, id, digest, time) are shared with the journal so
 * that disk and network data pass the same checks.
 */
package com.drabedex.viewer.publicregistration;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.security.ViewerApiAddress;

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
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class RegistrationWire implements AutoCloseable {
    /**
     * A caller-supplied check that post polls before sending, after sending and after parsing;
     * returning false aborts with an IOException.
     */
    interface Current {
        boolean current();
    }

    /**
     * A definite refusal by the server, kept distinct from the generic IOException that require
     * throws. ChallengeExhausted narrows it to the single 429 case that post recognises.
     */
    static class Rejected extends IOException {
        Rejected() {
            super("Registration rejected");
        }
    }

    static final class ChallengeExhausted extends Rejected {
    }

    /**
     * No cookies, no authenticator retries and no redirects, so the response must come from
     * exactly the requested URL. Connection retry is off, so the client does not resend a POST on
     * its own. callTimeout bounds the whole call at 60 seconds.
     */
    private final OkHttpClient http = ViewerHttp.clientBuilder()
        .cookieJar(CookieJar.NO_COOKIES)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(60, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build();
    /**
     * Guards active and the handoff between post and close.
     */
    private final Object callLock = new Object();

    final String origin;
    /**
     * Volatile so that the checks in post made outside callLock see a close from another thread.
     */
    private volatile boolean closed;
    private Call active;

    /**
     * The origin must be https with a non-empty host and no user info, query or fragment. Its path
     * must be empty or a deployed prefix, and the string must already equal its ASCII form. For a
     * deployed prefix, a trailing slash is stripped so that origin + path does not produce "//".
     */
    RegistrationWire(String origin) throws Exception {
        URI uri = new URI(origin);
        require("https".equals(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty()
            && uri.getRawUserInfo() == null
            && uri.getRawQuery() == null && uri.getRawFragment() == null
            && (uri.getRawPath() == null || uri.getRawPath().isEmpty() || ViewerApiAddress.isDeployedPrefix(uri))
            && uri.toASCIIString().equals(origin));
        this.origin = ViewerApiAddress.isDeployedPrefix(uri) && origin.endsWith("/")
            ? origin.substring(0, origin.length() - 1) : origin;
    }

    /**
     * Every validation failure throws the same message, so callers cannot tell which check failed.
     */
    static void require(boolean value) throws IOException {
        if (!value) throw new IOException("Registration unavailable");
    }

    /**
     * Turns 32 random bytes into 64 lowercase hex characters, which matches the shape secret()
     * requires.
     */
    static String random() {
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        String result = hex(value);
        Arrays.fill(value, (byte) 0);
        return result;
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff makes a negative byte print as two digits; for example, -1 becomes
        // "ff".
        for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    static String sha(String value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    static boolean id(Object value) {
        // Accepts 1 to 48 characters drawn from letters, digits, underscore and hyphen.
        return value instanceof String && ((String) value).matches("[A-Za-z0-9_-]{1,48}");
    }

    static boolean secret(Object value) {
        // Accepts 64 lowercase hex characters, but not all zeros.
        return value instanceof String && ((String) value).matches("[0-9a-f]{64}")
            && !((String) value).matches("0+");
    }

    static boolean digest(Object value) {
        // The same shape as secret, except that all zeros are allowed.
        return value instanceof String && ((String) value).matches("[0-9a-f]{64}");
    }

    /**
     * Accepts only a UTC timestamp with exactly three fraction digits. A non-lenient parse
     * followed by reformatting rejects out-of-range fields and any text that would not reproduce
     * itself.
     */
    static boolean time(Object value) {
        if (!(value instanceof String)
            || !((String) value).matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")) {
            return false;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            return format.format(format.parse((String) value)).equals(value);
        } catch (Exception throwable) {
            return false;
        }
    }

    static boolean anyTime(Object value) {
        if (!(value instanceof String)
            || !((String) value).matches(
                "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:"
                    + "[0-9]{2}(\\.[0-9]{1,9})?Z")) {
            return false;
        }
        int dot = ((String) value).indexOf('.');
        // The fraction is cut or zero-padded to milliseconds before time() checks it: ".5" becomes
        // "500", ".123456789" becomes "123", and no fraction becomes "000".
        String fraction = dot < 0 ? "" : ((String) value).substring(dot + 1, ((String) value).length() - 1);
        String millis = (fraction + "000").substring(0, 3);
        return time(((String) value).substring(0, 19) + "." + millis + "Z");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value, String fields) throws IOException {
        require(value instanceof Map);
        Map<String, Object> map = (Map<String, Object>) value;
        // The key set must equal the listed fields exactly; missing or extra keys both fail.
        require(map.keySet().equals(new HashSet<>(Arrays.asList(fields.split(",")))));
        return map;
    }

    static String text(Map<String, Object> value, String field) throws IOException {
        require(value.get(field) instanceof String);
        return (String) value.get(field);
    }

    /**
     * Accepts only a BigDecimal from parse. intValueExact rejects values such as 1.5 or values
     * beyond the int range, but accepts 2.0; that ArithmeticException is rethrown as an
     * IOException.
     */
    static int integer(Object value, int min, int max) throws IOException {
        require(value instanceof BigDecimal);
        try {
            int result = ((BigDecimal) value).intValueExact();
            require(result >= min && result <= max);
            return result;
        } catch (ArithmeticException error) {
            throw new IOException("Invalid registration number");
        }
    }

    static Map<String, Object> parse(byte[] bytes) throws Exception {
        // Malformed UTF-8 is rejected rather than replaced. Content after the first JSON value
        // fails the END_DOCUMENT check, and the top level must be an object.
        String text = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString();
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setLenient(false);
        Object value = value(reader, 0);
        require(reader.peek() == JsonToken.END_DOCUMENT);
        reader.close();
        require(value instanceof Map);
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) value;
        return result;
    }

    /**
     * Nesting is capped at 12 levels and duplicate keys are rejected. Numbers are kept as
     * BigDecimal built from their text, so no precision is lost. Arrays and any other token fall
     * to default and are rejected.
     */
    private static Object value(JsonReader reader, int depth) throws Exception {
        require(depth <= 12);
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                Map<String, Object> object = new LinkedHashMap<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    require(!object.containsKey(key));
                    object.put(key, value(reader, depth + 1));
                }
                reader.endObject();
                return object;
            case STRING:
                return reader.nextString();
            case NUMBER:
                return new BigDecimal(reader.nextString());
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return null;
            default:
                throw new IOException("Invalid registration JSON");
        }
    }

    Map<String, Object> post(
        String path,
        Map<String, String> inputBody,
        Current current
    ) throws Exception {
        return post(path, inputBody, current, null);
    }

    Map<String, Object> post(
        String path,
        Map<String, String> inputBody,
        Current current,
        String authorization
    ) throws Exception {
        // A bearer token is allowed only for the policy-documents path. Every other path must
        // match the registration or TOTP allow-list.
        boolean policyDocuments = "/v1/viewer/policy-documents/query".equals(path);
        require(authorization == null || policyDocuments);
        require(!closed && current.current()
            && (policyDocuments
            || path.matches("/v1/auth/(public-registration/viewer/"
                + "(policy|challenge|challenge-receipt|complete|receipt)"
                + "|native/totp/(begin|confirm))")));
        String json = new JSONObject(inputBody).toString();
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // The request body is capped at 8192 bytes of UTF-8.
        require(body.length <= 8192);
        Request.Builder builder = new Request.Builder();
        if (authorization != null) {
            builder.header("Authorization", "Bearer " + authorization);
        }
        Call call = http.newCall(builder
            .url(origin + path)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .post(RequestBody.create(body, MediaType.get("application/json; charset=utf-8")))
            .build());
        try {
            // A second concurrent post fails instead of queuing, and once closed is set no new
            // call can register.
            synchronized (callLock) {
                require(!closed && active == null);
                active = call;
            }
            // Rechecked after registering the call, so a stale caller does not send a request.
            require(!closed && current.current());
            try (Response response = call.execute()) {
                // The final request URL must equal the one requested and be https. There must be
                // exactly one Content-Type header, and it must be JSON.
                require(!closed && current.current()
                    && response.request().url().toString().equals(origin + path)
                    && response.request().isHttps()
                    && response.body() != null
                    && response.headers("Content-Type").size() == 1
                    && response.header("Content-Type", "")
                    .toLowerCase(Locale.ROOT).startsWith("application/json"));
                ByteArrayOutputStream buffered = new ByteArrayOutputStream();
                try (InputStream input = response.body().byteStream()) {
                    byte[] chunk = new byte[4096];
                    int count;
                    while ((count = input.read(chunk)) != -1) {
                        // The size is checked before each chunk is appended, so the buffer never
                        // exceeds 512 KiB.
                        require(buffered.size() + count <= 512 * 1024);
                        buffered.write(chunk, 0, count);
                    }
                    Arrays.fill(chunk, (byte) 0);
                }
                byte[] responseBytes = buffered.toByteArray();
                Map<String, Object> envelope;
                try {
                    // The envelope must have exactly these seven keys, and the raw bytes are wiped
                    // whether or not parsing succeeded.
                    envelope = object(parse(responseBytes),
                    "success,code,message,message_key,data,timestamp,request_id");
                } finally {
                    Arrays.fill(responseBytes, (byte) 0);
                }
                require(!closed && current.current()
                    && envelope.get("success") instanceof Boolean
                    && envelope.get("code") instanceof BigDecimal
                    && envelope.get("message") instanceof String
                    && envelope.get("message_key") instanceof String
                    && envelope.get("request_id") instanceof String
                    && anyTime(envelope.get("timestamp")));
                // Success requires HTTP 200, success true, code 10000 and an object as data.
                if (response.code() == 200 && Boolean.TRUE.equals(envelope.get("success"))
                    && ((BigDecimal) envelope.get("code")).intValueExact() == 10000) {
                    require(envelope.get("data") instanceof Map);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = (Map<String, Object>) envelope.get("data");
                    return data;
                }
                // Tested before the generic branch below, because that branch also matches 429 and
                // would otherwise turn this case into a plain Rejected.
                if (response.code() == 429 && Boolean.FALSE.equals(envelope.get("success"))
                    && envelope.get("data") == null
                    && ((BigDecimal) envelope.get("code")).intValueExact() == 10107
                    && "REGISTRATION_CHALLENGE_EXHAUSTED".equals(envelope.get("message_key"))) {
                    throw new ChallengeExhausted();
                }
                if ((response.code() == 400 || response.code() == 401 || response.code() == 429)
                    && Boolean.FALSE.equals(envelope.get("success")) && envelope.get("data") == null) {
                    throw new Rejected();
                }
                // Any other combination of status, success flag and data is treated as an unknown
                // outcome, not a refusal.
                throw new IOException("Registration result unconfirmed");
            }
        } finally {
            Arrays.fill(body, (byte) 0);
            // Clears active only if it still holds this call, so a later call's registration is
            // never erased.
            synchronized (callLock) {
                if (active == call) active = null;
            }
        }
    }

    /**
     * Sets closed and takes the active call under the lock, then cancels it outside the lock; the
     * thread blocked in execute then gets an exception. Calling close more than once is harmless.
     */
    @Override
    public void close() {
        Call call;
        synchronized (callLock) {
            closed = true;
            call = active;
        }
        if (call != null) call.cancel();
    }
}
