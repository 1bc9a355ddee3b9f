/*
 * Sends JSON POST requests to a fixed set of authentication endpoints under one checked HTTPS
 * origin, and strictly validates each reply before classifying it. `post` builds the request with
 * `request`, runs it on a shared client that has no cookies, redirects, retries or cache, then
 * passes the response to `receive`. `receive` checks headers, reads a body of at most 32 KiB and
 * hands it to `envelope`, which parses the JSON into an `Outcome`. Every validation, I/O or
 * runtime error becomes the same `Failure` with a fixed message. A caller-supplied `Current` is
 * polled between steps and during reads, so a caller that stops being current aborts the exchange.
 */
package com.drabedex.viewer.security;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.drabedex.viewer.network.ViewerHttp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

final class NativeAuthHttpGateway {
    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");
    /**
     * One cap of 32768 bytes used in three places: each field value, the whole serialized request
     * body, and the response body.
     */
    private static final int MAX_BYTES = 32 * 1024;
    /**
     * Shared by all instances. With redirects off, a 3xx response comes back as is and `receive`
     * rejects it. The connect, read, write and whole-call phases are each limited to 5 seconds.
     */
    private static final OkHttpClient CLIENT = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .cache(null)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .callTimeout(5, TimeUnit.SECONDS)
            .build();
    /**
     * Held without a trailing slash so that each `Command.path`, which starts with '/', can be
     * appended directly.
     */
    private final String origin;

    /**
     * Accepts only an https origin that has a host and no user info, query or fragment, and whose
     * path is either empty or a prefix that `ViewerApiAddress.isDeployedPrefix` accepts. The input
     * must already be in `URI`'s ASCII form. Any problem, including a parse exception, becomes
     * `IllegalArgumentException` with a fixed message and no cause.
     */
    NativeAuthHttpGateway(String apiOrigin) {
        try {
            URI uri = new URI(apiOrigin);
            // `getPort` returns -1 when no port is given, so an absent port passes, while an
            // explicit port 0 or a port above 65535 fails.
            check("https".equals(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null
                    && ("".equals(uri.getRawPath())
                    || ViewerApiAddress.isDeployedPrefix(uri))
                    && uri.getPort() != 0
                    && uri.getPort() <= 65_535
                    && uri.toASCIIString().equals(apiOrigin));
            // Only a prefix origin loses a trailing slash; an origin with an empty path is kept
            // exactly as given.
            String normalized = ViewerApiAddress.isDeployedPrefix(uri)
                    && apiOrigin.endsWith("/")
                    ? apiOrigin.substring(0, apiOrigin.length() - 1)
                    : apiOrigin;
            HttpUrl parsed = HttpUrl.get(normalized);
            String expected = ViewerApiAddress.isDeployedPrefix(uri)
                    ? normalized : normalized + "/";
            // Requires `java.net.URI` and OkHttp's `HttpUrl` to agree on the origin character for
            // character; any normalisation difference fails construction.
            check(parsed.toString().equals(expected));
            origin = normalized;
        } catch (Exception error) {
            throw new IllegalArgumentException("invalid native origin");
        }
    }

    /**
     * `current` is checked before building, before executing and after the response arrives. The
     * blocking `execute` itself is bounded by the client's timeouts, not by `current`.
     * try-with-resources closes the response on every path. Any exception from the inner calls,
     * including a `Failure`, is replaced by a new `Failure`.
     */
    Reply post(
            Command command,
            Map<String, String> fields,
            List<String> chain,
            String accessToken,
            Current current
    ) throws NativeAuthHttpGateway.Failure {
        try {
            current(current);
            Request request =
                    request(command, fields, chain, accessToken);
            current(current);
            try (Response response = CLIENT.newCall(request).execute()) {
                current(current);
                return receive(command, response, current);
            }
        } catch (RuntimeException | IOException error) {
            throw new NativeAuthHttpGateway.Failure();
        }
    }

    Request request(
            Command command,
            Map<String, String> inputFields,
            List<String> inputChain,
            String accessToken
    ) throws NativeAuthHttpGateway.Failure {
        // Only these three finish commands may carry a certificate chain. The `==` comparisons are
        // safe even when `command` is null, which is rejected just below.
        boolean completionShape = command == Command.FIRST_FINISH
                || command == Command.NEW_FINISH
                || command == Command.RECOVERY_CANDIDATE_FINISH;
        check(command != null
                && inputFields != null);
        // Copies are validated and serialized, so a caller changing its map or list mid-call
        // cannot make the sent values differ from the checked ones.
        HashMap<String, String> fields = new HashMap<>(inputFields);
        List<String> chain = inputChain == null
                ? null : new ArrayList<>(inputChain);
        // The keys must equal the command's field set exactly, with none extra and none missing.
        // Authorized commands need a token that matches the pattern; other commands must pass
        // null. Both login commands require account_type "EMAIL". A chain is allowed only for
        // completion commands, with 2 to 8 entries. Example: `FIRST_FINISH` with a one-entry chain
        // fails, and `NEW_ISSUE` with any chain, even an empty one, fails.
        check(new HashSet<>(command.fields).equals(fields.keySet())
                && (command.authorized
                ? accessToken != null
                && accessToken.matches(
                "at_[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]")
                : accessToken == null)
                && ((command != Command.LOGIN
                && command != Command.LOGIN_CHALLENGE)
                || "EMAIL".equals(fields.get("account_type")))
                && (chain == null ? !completionShape
                : completionShape && chain.size() >= 2
                && chain.size() <= 8));
        try {
            // Null values are rejected here, since the key-set check above allows a key mapped to
            // null.
            for (String value : fields.values()) {
                boundedString(value);
            }
            if (chain != null) {
                for (String certificate : chain) {
                    boundedString(certificate);
                }
            }

            StringWriter output = new StringWriter();
            try (JsonWriter json = new JsonWriter(output)) {
                json.beginObject();
                // Keys are written in the enum's declared order, not `HashMap` order, so the body
                // layout is the same for a given command.
                for (String name : command.fields) {
                    json.name(name).value(fields.get(name));
                }
                if (chain != null) {
                    // The chain is written under the key "android_chain" for all three completion
                    // commands, including `RECOVERY_CANDIDATE_FINISH`.
                    json.name("android_chain").beginArray();
                    for (String certificate : chain) {
                        json.value(certificate);
                    }
                    json.endArray();
                }
                json.endObject();
            }
            byte[] body = output.toString()
                    .getBytes(StandardCharsets.UTF_8);
            // Each field passes `boundedString` on its own, but their combined encoded JSON must
            // still fit in `MAX_BYTES`.
            check(body.length > 0 && body.length <= MAX_BYTES);
            Request.Builder request = new Request.Builder()
                    .url(origin + command.path)
                    .header("Accept", "application/json")
                    .header("Accept-Encoding", "identity")
                    .header("Cache-Control", "no-store")
                    .post(new OneShotBody(body));
            // By the check above, a token is non-null only for authorized commands, so only those
            // send a Bearer header.
            if (accessToken != null) {
                request.header("Authorization", "Bearer " + accessToken);
            }
            return request.build();
        } catch (RuntimeException | IOException error) {
            throw new NativeAuthHttpGateway.Failure();
        }
    }

    /**
     * Static, so it depends only on its arguments and can run on any `Response`. Header checks
     * come before any body read, and the body is read under a byte cap before any parsing.
     */
    static NativeAuthHttpGateway.Reply receive(
            Command command, Response response, Current current
    ) throws NativeAuthHttpGateway.Failure {
        try {
            current(current);
            // `isRedirect` covers the redirect status codes that OkHttp would otherwise follow;
            // such a response is never accepted.
            check(command != null && response != null && !response.isRedirect());
            // `one` requires exactly one header value. The content type is compared as an exact
            // string, so "application/json;charset=utf-8" without the space, or in upper case,
            // fails.
            String contentType = one(response, "Content-Type");
            check("application/json".equals(contentType)
                    || "application/json; charset=utf-8".equals(contentType));
            check("no-store".equals(one(response, "Cache-Control"))
                    && "no-cache".equals(one(response, "Pragma"))
                    && "nosniff".equals(
                            one(response, "X-Content-Type-Options")));
            // Exactly 64 lowercase hex characters; `envelope` later requires the body's request_id
            // to equal this header.
            String requestId = one(response, "X-Request-ID");
            check(requestId.matches("[0-9a-f]{64}"));
            List<String> lengths = response.headers().values("Content-Length");
            List<String> transfers =
                    response.headers().values("Transfer-Encoding");
            List<String> encodings =
                    response.headers().values("Content-Encoding");
            // At most one framing header, and only absent/identity content coding.
            check(lengths.size() <= 1 && transfers.size() <= 1
                    && (lengths.isEmpty() || transfers.isEmpty())
                    && (transfers.isEmpty() || "chunked".equals(transfers.get(0)))
                    && (encodings.isEmpty() || encodings.size() == 1
                    && "identity".equals(encodings.get(0))));
            // -1 marks "no Content-Length". The pattern forbids signs and leading zeros. A
            // 19-digit value above `Long.MAX_VALUE` makes `parseLong` throw, and that exception is
            // caught and turned into `Failure`.
            long declaredLength = -1;
            if (!lengths.isEmpty()) {
                check(lengths.get(0).matches("0|[1-9][0-9]{0,18}"));
                declaredLength = Long.parseLong(lengths.get(0));
                check(declaredLength <= MAX_BYTES);
            }
            ResponseBody body = response.body();
            check(body != null);

            byte[] bounded;
            // Reads in 4096-byte chunks and polls `current` around every read. A zero-byte read
            // fails, and the running total may not pass `MAX_BYTES`: a body of exactly 32768 bytes
            // is accepted, and one more byte fails.
            try (InputStream stream = body.byteStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                while (true) {
                    current(current);
                    int count = stream.read(buffer);
                    current(current);
                    if (count < 0) {
                        break;
                    }
                    check(count != 0 && output.size() + count <= MAX_BYTES);
                    output.write(buffer, 0, count);
                }
                // An empty body fails. When Content-Length was given, it must equal the number of
                // bytes actually read.
                check(output.size() > 0
                        && (declaredLength < 0
                        || declaredLength == output.size()));
                bounded = output.toByteArray();
            }
            current(current);
            NativeAuthHttpGateway.Outcome outcome =
                    envelope(
                            command, response.code(), requestId, bounded
                    );
            current(current);
            // The `Reply` keeps the raw bytes that were validated, so callers parse the same body
            // that `envelope` checked.
            return new NativeAuthHttpGateway.Reply(
                    response.code(), requestId, outcome, bounded);
        } catch (RuntimeException | IOException error) {
            throw new NativeAuthHttpGateway.Failure();
        }
    }

    /**
     * The body is decoded and screened by `NativeAuthWire` before strict, non-lenient parsing. The
     * top level must hold exactly seven distinct names. The `default` branch rejects any other
     * name, so a size of 7 means every known key appeared once.
     */
    private static NativeAuthHttpGateway.Outcome envelope(
            Command command,
            int status,
            String headerRequestId,
            byte[] body
    ) throws IOException {
        String json = NativeAuthWire.utf8(body);
        NativeAuthWire.checkJsonStrings(json);
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            reader.setLenient(false);
            check(reader.peek() == JsonToken.BEGIN_OBJECT);
            reader.beginObject();
            HashSet<String> names = new HashSet<>();
            Boolean success = null;
            String code = null;
            String message = null;
            String messageKey = null;
            boolean objectData = false;
            while (reader.hasNext()) {
                String name = reader.nextName();
                // A repeated top-level name fails even if both values agree.
                check(names.add(name));
                switch (name) {
                    case "success":
                        check(reader.peek() == JsonToken.BOOLEAN);
                        success = reader.nextBoolean();
                        break;
                    case "code":
                        // The number is read as text, so code must be spelled exactly as expected:
                        // 1e4 or 10000.0 would not equal "10000".
                        check(reader.peek() == JsonToken.NUMBER);
                        code = reader.nextString();
                        break;
                    case "message":
                        message = NativeAuthWire.string(reader);
                        break;
                    case "message_key":
                        messageKey = NativeAuthWire.string(reader);
                        break;
                    case "timestamp":
                        // The timestamp string is passed to `NativeAuthWire.time` with 9 and the
                        // result is not kept. Any exception it raises fails the reply.
                        NativeAuthWire.time(
                                NativeAuthWire.string(reader),
                                9
                        );
                        break;
                    case "request_id":
                        check(headerRequestId.equals(
                                NativeAuthWire.string(reader)));
                        break;
                    case "data":
                        // data must be an object or null. `value` walks it for structure only; its
                        // contents stay in the raw body returned in `Reply`.
                        objectData = reader.peek() == JsonToken.BEGIN_OBJECT;
                        check(objectData
                                || reader.peek() == JsonToken.NULL);
                        value(reader, 0);
                        break;
                    default:
                        throw new NativeAuthHttpGateway.Failure();
                }
            }
            reader.endObject();
            // `END_DOCUMENT` after `endObject` rejects trailing content after the envelope.
            check(names.size() == 7
                    && reader.peek() == JsonToken.END_DOCUMENT
                    && success != null);
            if (success) {
                // Success requires status 200, the code 10000, matching message texts and an
                // object for data. A success flag with any other combination fails.
                check(status == 200
                        && "10000".equals(code)
                        && "Success".equals(message)
                        && "SUCCESS".equals(messageKey)
                        && objectData);
                return NativeAuthHttpGateway.Outcome.SUCCESS;
            }
            // Every error envelope must have null data and a message equal to its message_key.
            check(!objectData && message != null && message.equals(messageKey));
            // Code 10101 counts as `REJECTED` only for authorized commands. For example, `LOGIN`
            // receiving 401/10101 falls through to `Failure`.
            if ((status == 400 && "10201".equals(code)
                    && "INVALID_REQUEST".equals(messageKey))
                    || (status == 401 && "10100".equals(code)
                    && "LOGIN_FAILED".equals(messageKey))
                    || (command.authorized && status == 401
                    && "10101".equals(code)
                    && "ACCESS_TOKEN_INVALID_OR_EXPIRED"
                    .equals(messageKey))) {
                return NativeAuthHttpGateway.Outcome.REJECTED;
            }
            if (status == 503 && "10102".equals(code)
                    && "AUTH_SERVICE_UNAVAILABLE".equals(messageKey)) {
                return NativeAuthHttpGateway.Outcome.UNAVAILABLE;
            }
            // Each throttle key is valid only for its own commands. `LOGIN` answered with
            // `ENROLLMENT_THROTTLED`, or `NEW_ISSUE` answered with any 429, ends in `Failure`.
            boolean enrollmentThrottle = command == Command.FIRST_ISSUE
                    || command == Command.FIRST_FINISH
                    || command == Command.FIRST_ACTIVATION_ISSUE
                    || command == Command.FIRST_ACTIVATION_FINISH
                    || command == Command.SECURITY_TOTP_BEGIN
                    || command == Command.SECURITY_TOTP_CONFIRM;
            boolean loginThrottle = command == Command.LOGIN_CHALLENGE
                    || command == Command.LOGIN;
            if (status == 429 && "10106".equals(code) && (enrollmentThrottle
                    && "ENROLLMENT_THROTTLED".equals(messageKey)
                    || loginThrottle
                    && "LOGIN_THROTTLED".equals(messageKey))) {
                return NativeAuthHttpGateway.Outcome.THROTTLED;
            }
            // Any other error pair fails, including success=false with status 200.
            throw new NativeAuthHttpGateway.Failure();
        }
    }

    /**
     * Consumes one JSON value recursively. data enters at depth 0, and any value at depth 9 or
     * deeper fails. Object names pass `NativeAuthWire.unicode` and must be unique, and each array
     * holds at most 1024 elements.
     */
    private static void value(JsonReader reader, int depth) throws IOException {
        check(depth <= 8);
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                reader.beginObject();
                HashSet<String> names = new HashSet<>();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    NativeAuthWire.unicode(name);
                    check(names.add(name));
                    value(reader, depth + 1);
                }
                reader.endObject();
                break;
            case BEGIN_ARRAY:
                reader.beginArray();
                int count = 0;
                while (reader.hasNext()) {
                    check(++count <= 1024);
                    value(reader, depth + 1);
                }
                reader.endArray();
                break;
            case STRING:
                String string = reader.nextString();
                // A high surrogate must be followed directly by a low surrogate, and a low
                // surrogate may not appear alone.
                for (int index = 0; index < string.length(); index++) {
                    char unit = string.charAt(index);
                    if (Character.isHighSurrogate(unit)) {
                        index++;
                        check(index < string.length()
                                && Character.isLowSurrogate(string.charAt(index)));
                    } else {
                        check(!Character.isLowSurrogate(unit));
                    }
                }
                break;
            case NUMBER:
                // Re-checks the number's text against JSON grammar: "01" and "1." fail, while
                // "-0.5e+3" passes.
                check(reader.nextString()
                        .matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"));
                break;
            case BOOLEAN:
                reader.nextBoolean();
                break;
            case NULL:
                reader.nextNull();
                break;
            default:
                throw new NativeAuthHttpGateway.Failure();
        }
    }

    /**
     * Both a missing header and a repeated header fail.
     */
    private static String one(
            Response response,
            String name
    ) throws NativeAuthHttpGateway.Failure {
        List<String> values = response.headers().values(name);
        check(values.size() == 1);
        return values.get(0);
    }

    /**
     * The character count is checked first as a cheap bound. UTF-8 can take up to three bytes per
     * char, so the encoded length is checked again: 20000 chars of a three-byte character encode
     * to 60000 bytes and fail.
     */
    private static void boundedString(
            String value
    ) throws NativeAuthHttpGateway.Failure {
        check(value != null && value.length() <= MAX_BYTES);
        for (int index = 0; index < value.length(); index++) {
            char unit = value.charAt(index);
            if (Character.isHighSurrogate(unit)) {
                index++;
                check(index < value.length()
                        && Character.isLowSurrogate(value.charAt(index)));
            } else {
                check(!Character.isLowSurrogate(unit));
            }
        }
        check(value.getBytes(StandardCharsets.UTF_8).length <= MAX_BYTES);
    }

    /**
     * A null `Current` fails the same way as one that is no longer current.
     */
    private static void current(
            Current current
    ) throws NativeAuthHttpGateway.Failure {
        check(current != null && current.isCurrent());
    }

    /**
     * Every rule in this class funnels through here, so all rejections produce the same `Failure`.
     */
    private static void check(boolean condition)
            throws NativeAuthHttpGateway.Failure {
        if (!condition) {
            throw new NativeAuthHttpGateway.Failure();
        }
    }

    @Override
    public String toString() {
        return "NativeAuthHttpGateway[redacted]";
    }

    /**
     * Each constant pairs a path with a flag for whether a Bearer token is required, and lists the
     * exact field names the request must carry.
     */
    enum Command {
        FIRST_ISSUE(
                "/v1/auth/native/first/issue",
                false,
                "email,password,totp_code,install_id,idempotency_key"
        ),
        FIRST_FINISH(
                "/v1/auth/native/first/finish",
                false,
                "email,password,install_id,idempotency_key,nonce"
        ),
        FIRST_ACTIVATION_ISSUE(
                "/v1/auth/native/first/activation/issue",
                false,
                "email,password,install_id,enrollment_idempotency_key,activation_idempotency_key"
        ),
        FIRST_ACTIVATION_FINISH(
                "/v1/auth/native/first/activation/finish",
                false,
                "email,password,install_id,enrollment_idempotency_key,"
                        + "activation_idempotency_key,challenge,android_message,"
                        + "android_signature"
        ),
        NEW_ISSUE(
                "/v1/auth/native/new/issue",
                false,
                "email,password,totp_code,install_id,idempotency_key"
        ),
        NEW_FINISH(
                "/v1/auth/native/new/finish",
                false,
                "email,password,install_id,idempotency_key,nonce"
        ),
        NEW_ACTIVATION_ISSUE(
                "/v1/auth/native/new/activation/issue",
                false,
                "email,password,install_id,enrollment_idempotency_key,activation_idempotency_key"
        ),
        NEW_ACTIVATION_FINISH(
                "/v1/auth/native/new/activation/finish",
                false,
                "email,password,install_id,enrollment_idempotency_key,"
                        + "activation_idempotency_key,challenge,android_message,"
                        + "android_signature"
        ),
        RECOVERY_EMAIL(
                "/v1/auth/recovery/email/issue",
                false,
                "email,purpose,case_id,idempotency_key"
        ),
        RECOVERY_OPEN(
                "/v1/auth/recovery/open",
                false,
                "email,email_proof,idempotency_key,factor_type,factor_code,material"
        ),
        RECOVERY_OPEN_RECEIPT(
                "/v1/auth/recovery/open-receipt",
                false,
                "email,email_proof,idempotency_key"
        ),
        RECOVERY_CANDIDATE_ISSUE(
                "/v1/auth/recovery/candidate/issue",
                false,
                "case_id,email,email_proof,install_id,platform,factor_type,factor_code,idempotency_key"
        ),
        RECOVERY_CANDIDATE_RECEIPT(
                "/v1/auth/recovery/candidate/receipt",
                false,
                "case_id,email,email_proof,idempotency_key,install_id"
        ),
        RECOVERY_CANDIDATE_FINISH(
                "/v1/auth/recovery/candidate/finish",
                false,
                "case_id,email,email_proof,device_id,platform,nonce,ios_key_id,ios_object,idempotency_key"
        ),
        RECOVERY_RECEIPT(
                "/v1/auth/recovery/receipt",
                false,
                "case_id,email,email_proof"
        ),
        RECOVERY_ACTIVATION_ISSUE(
                "/v1/auth/recovery/activation/issue",
                false,
                "case_id,email,email_proof,activation_idempotency_key"
        ),
        RECOVERY_ACTIVATION_RECEIPT(
                "/v1/auth/recovery/activation/receipt",
                false,
                "case_id,email,email_proof,activation_idempotency_key"
        ),
        RECOVERY_ACTIVATION_FINISH(
                "/v1/auth/recovery/activation/finish",
                false,
                "case_id,email,email_proof,activation_idempotency_key,"
                        + "challenge,android_message,android_signature"
        ),
        RECOVERY_WITHDRAW_EMAIL(
                "/v1/auth/recovery/withdrawal/issue",
                false,
                "case_id,email,email_proof"
        ),
        RECOVERY_WITHDRAW(
                "/v1/auth/recovery/withdraw",
                false,
                "case_id,proof"
        ),
        LOGIN_CHALLENGE(
                "/v1/auth/native/login/challenge",
                false,
                "account_type,account,password,device_id"
        ),
        LOGIN(
                "/v1/auth/login",
                false,
                "account_type,account,password,device_id,device_proof,app_version,device_name,challenge_request_id"
        ),
        SECURITY_TOTP_BEGIN(
                "/v1/account/security/totp/begin",
                true,
                "email,password,install_id"
        ),
        SECURITY_TOTP_CONFIRM(
                "/v1/account/security/totp/confirm",
                true,
                "email,password,install_id,enrollment_token,code"
        ),
        APPROVAL_CONTEXT(
                "/v1/auth/native/approval/context",
                true,
                "candidate_device_id"
        ),
        APPROVAL_ISSUE(
                "/v1/auth/native/approval/issue",
                true,
                "candidate_credential_id,signer_credential_id,decision"
        ),
        APPROVAL_RECORD(
                "/v1/auth/native/approval/record",
                true,
                "candidate_credential_id,signer_credential_id,decision,challenge,"
                        + "challenge_request_id,signing_bytes,android_signature"
        );

        final String path;
        final boolean authorized;
        final List<String> fields;

        /**
         * The split does not trim, so names in the list must not contain spaces. The list is
         * wrapped as unmodifiable so that the shared enum data cannot be changed.
         */
        Command(String path, boolean authorized, String fields) {
            this.path = path;
            this.authorized = authorized;
            this.fields = Collections.unmodifiableList(
                    Arrays.asList(fields.split(",")));
        }
    }

    /**
     * Classifies a well-formed server envelope only; transport and validation problems surface as
     * `Failure`, never as an `Outcome`.
     */
    enum Outcome {
        SUCCESS,
        REJECTED,
        THROTTLED,
        UNAVAILABLE
    }

    /**
     * Polled repeatedly during an exchange; returning false at any poll aborts with `Failure`.
     */
    interface Current {
        boolean isCurrent();
    }

    /**
     * The private constructor means only this class creates it. It extends `IOException`, carries
     * the same message for every cause, and attaches no cause.
     */
    static final class Failure extends IOException {
        private Failure() {
            super("native authentication delivery unavailable");
        }
    }

    static final class Reply {
        final int status;
        final String httpRequestId;
        final NativeAuthHttpGateway.Outcome outcome;
        /**
         * Copied on the way in and on each read, so neither the creator nor callers of `body()`
         * share the stored array.
         */
        private final byte[] body;

        private Reply(int status, String id,
                      NativeAuthHttpGateway.Outcome outcome, byte[] body) {
            this.status = status;
            this.httpRequestId = id;
            this.outcome = outcome;
            this.body = body.clone();
        }

        byte[] body() {
            return body.clone();
        }

        @Override
        public String toString() {
            return "NativeAuthReply[redacted]";
        }
    }

    /**
     * `isOneShot` tells OkHttp the body must not be written again. After the first write, the
     * bytes are zeroed even if the write throws, and a second `writeTo` fails.
     */
    private static final class OneShotBody extends RequestBody {
        private final byte[] bytes;
        private boolean consumed;

        private OneShotBody(byte[] bytes) {
            this.bytes = bytes.clone();
        }

        @Override
        public MediaType contentType() {
            return NativeAuthHttpGateway.JSON;
        }

        @Override
        public long contentLength() {
            // Still reports the original length after the bytes have been zeroed.
            return bytes.length;
        }

        @Override
        public boolean isOneShot() {
            return true;
        }

        /**
         * Synchronized, so two concurrent writes cannot both see `consumed` as false.
         */
        @Override
        public synchronized void writeTo(BufferedSink sink)
                throws IOException {
            check(!consumed);
            consumed = true;
            try {
                sink.write(bytes);
            } finally {
                Arrays.fill(bytes, (byte) 0);
            }
        }
    }
}
