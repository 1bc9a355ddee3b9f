/*
 * Fetches and validates a consent snapshot, submits consent commands and looks up their receipts
 * through the account consent endpoints under a checked base URL. Every request is tied to the
 * session token pair seen on the first guard and to the user id returned by the first verify.
 * Public operations call verify before and after the network step, and post repeats guard around
 * the HTTP call itself. The static validators reject any response whose keys, types, formats or
 * ranges differ from the expected shape, always with the same IOException from valid. A
 * session-pair change, or an explicit close, cancels the in-flight call and closes the helper
 * clients.
 */
package com.drabedex.viewer.consentmanagement;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.data.ViewerRewardClient;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.SessionPairStore;
import com.drabedex.viewer.security.ViewerApiAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class ConsentManagementClient implements AutoCloseable {
    /**
     * Shared client that sends no cookies, answers no auth challenges, follows no redirects, does
     * not retry and keeps no cache. A 3xx reply therefore comes back as it is and then fails the
     * code-200 check in post. The timeouts are 5 s to connect, 8 s per read and 12 s for the whole
     * call.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .cache(null)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build();
    private final String base;
    private final AndroidSessionStore.CurrentPairReader pairs;
    private final ViewerRewardClient original;
    private final AutoCloseable observer;
    private final BooleanSupplier current;
    /**
     * The revision is read once, at construction, so any session-pair change after that makes
     * every later guard fail for the life of this instance.
     */
    private final long revision = SessionPairChanges.revision();
    private volatile boolean closed;
    /**
     * Volatile so that close, which may run on another thread through the observer, can see and
     * cancel the request in flight.
     */
    private volatile Call active;
    /**
     * Set by the first successful guard; later guards compare the stored tokens with those just
     * read.
     */
    private SessionPairStore.SessionPair captured;
    /**
     * User id pinned by the first verify; a later verify that returns a different id throws.
     */
    private String owner;
    /**
     * Only this exact object instance, paired with snapshotStart, is accepted by remaining.
     */
    private JsonObject actualSnapshot;
    private long snapshotStart;

    public ConsentManagementClient(Context context, String mainBase, BooleanSupplier currentPage) throws Exception {
        URI uri = new URI(mainBase);
        // The base URL must have a host and no user info, query or fragment, and must pass the
        // base-path check. It must use https, or plain http only for the loopback or emulator
        // hosts listed.
        valid(uri.getHost() != null && uri.getRawUserInfo() == null && uri.getRawQuery() == null
                && uri.getRawFragment() == null && ViewerApiAddress.validBasePath(uri)
                && (uri.getScheme().equals("https") || (uri.getScheme().equals("http")
                && Arrays.asList("10.0.2.2", "127.0.0.1", "localhost").contains(uri.getHost()))));
        base = mainBase.endsWith("/") ? mainBase.substring(0, mainBase.length() - 1) : mainBase;
        current = currentPage;
        AndroidSessionStore store = new AndroidSessionStore(context);
        pairs = store.currentPairReader();
        // The reward client gets the untrimmed base and a liveness check that turns false once
        // this client closes or the page stops being current.
        original = new ViewerRewardClient(mainBase, store.favoriteSessionProvider(),
                () -> !closed && currentPage.getAsBoolean());
        // The observer is registered before the first guard so a change during construction
        // already closes this instance; the catch below releases it if guard fails.
        observer = SessionPairChanges.observe(this::close);
        try {
            guard();
        } catch (Exception error) {
            close();
            throw error;
        }
    }

    // Fails unless this client is open, the page is current and the session pair is unchanged.
    private SessionPairStore.SessionPair guard() throws Exception {
        valid(!closed && current.getAsBoolean() && revision == SessionPairChanges.revision());
        SessionPairStore.SessionPair pair = pairs.read();
        valid(pair != null);
        // The first caller to reach this point fixes the pair; later token changes in the store
        // are rejected even when the store revision did not change.
        if (captured == null) {
            captured = pair;
        }
        valid(pair.accessToken.equals(captured.accessToken) && pair.refreshToken.equals(captured.refreshToken));
        return pair;
    }

    /**
     * Gets the user id from the reward client between two guards, so a session that changes while
     * that call runs is rejected. The first id becomes owner, and any later mismatch throws before
     * owner is overwritten.
     */
    public String verify() throws Exception {
        guard();
        String userId = original.verify().userID;
        guard();
        if (owner != null) {
            valid(owner.equals(userId));
        }
        owner = userId;
        return userId;
    }

    /**
     * Runs the local guard only, with no network call, and turns failure into false.
     */
    public boolean localCurrent() {
        try {
            guard();
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    public JsonObject snapshot() throws Exception {
        String userId = verify();
        // The start time is taken before the request, so elapsed time in remaining also counts
        // network time and the result errs toward less time left.
        long started = System.nanoTime();
        JsonObject response = post("current", new JsonObject());
        parseSnapshot(response, userId);
        verify();
        // The snapshot and its start time are stored only after parsing and the second verify
        // succeed.
        actualSnapshot = response;
        snapshotStart = started;
        return response;
    }

    /**
     * The command is checked before sending, and the acknowledgement must match the pinned owner
     * and a hash of this exact command object.
     */
    public JsonObject execute(JsonObject command) throws Exception {
        command(command);
        verify();
        JsonObject response = post("command", command);
        ack(response, owner, command);
        verify();
        return response;
    }

    /**
     * Looks up an earlier command by its request_key. It returns null when the server reports
     * found=false, and then ack must be JSON null. Otherwise the embedded ack gets the same checks
     * as in execute.
     */
    public JsonObject receipt(JsonObject command) throws Exception {
        command(command);
        verify();
        JsonObject request = new JsonObject();
        request.addProperty("request_key", str(command, "request_key"));
        JsonObject response = post("receipt", request);
        exact(response, "found", "request_key", "ack");
        valid(str(response, "request_key").equals(str(command, "request_key"))
                && response.get("found").isJsonPrimitive()
                && response.getAsJsonPrimitive("found").isBoolean());
        if (!response.get("found").getAsBoolean()) {
            valid(response.get("ack").isJsonNull());
            verify();
            return null;
        }
        JsonObject ack = obj(response.get("ack"));
        ack(ack, owner, command);
        verify();
        return ack;
    }

    /**
     * Returns the milliseconds left as the earlier of effective_to and source_valid_until, minus
     * as_of, minus the time since the request began, and never less than 0. For example, with
     * effective_to at as_of+600000, source_valid_until at as_of+300000 and 1000 ms elapsed, the
     * result is 299000. A null policy gives 0.
     */
    public long remaining(JsonObject snapshot) throws Exception {
        valid(snapshot == actualSnapshot && snapshotStart > 0 && System.nanoTime() >= snapshotStart);
        if (snapshot.get("policy").isJsonNull()) {
            return 0;
        }
        long expires = Math.min(
                ViewerRewardClient.utc(str(obj(snapshot.get("policy")), "effective_to"), false),
                ViewerRewardClient.utc(str(snapshot, "source_valid_until"), true));
        long asOf = ViewerRewardClient.utc(str(snapshot, "as_of"), true);
        long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - snapshotStart);
        long value = expires - asOf - elapsed;
        return Math.max(0, value);
    }

    private JsonObject post(String action, JsonObject body) throws Exception {
        SessionPairStore.SessionPair pair = guard();
        // A random request id is sent and must come back both as the single X-Request-ID header
        // and as request_id in the envelope.
        String request = UUID.randomUUID().toString();
        Request httpRequest = new Request.Builder()
                .url(base + "/v1/account/consent/" + action)
                .header("Authorization", "Bearer " + pair.accessToken)
                .header("X-Request-ID", request)
                .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"),
                        body.toString().getBytes(StandardCharsets.UTF_8)))
                .build();
        Call call = HTTP.newCall(httpRequest);
        // active is published before the next guard. If close runs before this line, that guard
        // sees closed and throws; if close runs after it, close cancels this call.
        active = call;
        guard();
        try {
            try (Response response = call.execute()) {
                guard();
                // The type must be application/json; parameters such as charset are not checked.
                valid(response.body() != null && response.body().contentType() != null
                        && response.body().contentType().type().equals("application")
                        && response.body().contentType().subtype().equals("json"));
                // Each listed header must occur exactly once, with exactly the given value.
                for (String[] header : new String[][] {{"Cache-Control", "no-store"},
                        {"Pragma", "no-cache"}, {"X-Content-Type-Options", "nosniff"},
                        {"X-Request-ID", request}}) {
                    valid(response.headers(header[0]).size() == 1
                            && header[1].equals(response.header(header[0])));
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] temporary = new byte[4096];
                try (InputStream input = response.body().byteStream()) {
                    int read;
                    while ((read = input.read(temporary)) != -1) {
                        // The body is read in 4 KB chunks and capped at 3 MiB (3,145,728 bytes).
                        // The cap is checked before each write, so an oversized body is rejected
                        // partway through the read.
                        valid(buffer.size() + read <= 3 * 1024 * 1024);
                        buffer.write(temporary, 0, read);
                    }
                }
                JsonObject outer = GuestIdentityProtocol.parse(buffer.toByteArray());
                // The envelope must have exactly these seven keys, no more and no fewer.
                exact(outer, "success", "code", "message", "message_key", "timestamp",
                        "request_id", "data");
                valid(str(outer, "request_id").equals(request));
                // The timestamp only has to parse; its value is discarded.
                ViewerRewardClient.utc(str(outer, "timestamp"), false);
                // The HTTP status must be 200 and success must be true. code must be a JSON number
                // whose string form is exactly "10000", so a form such as 10000.0 is rejected.
                valid(response.code() == 200 && outer.get("success").isJsonPrimitive()
                        && outer.getAsJsonPrimitive("success").isBoolean()
                        && outer.get("success").getAsBoolean()
                        && outer.get("code").isJsonPrimitive()
                        && outer.getAsJsonPrimitive("code").isNumber()
                        && outer.get("code").getAsString().equals("10000")
                        && str(outer, "message_key").equals("SUCCESS")
                        && str(outer, "message").equals("Success"));
                guard();
                return obj(outer.get("data"));
            }
        } finally {
            // Cleared on every exit path so close never cancels a finished call.
            active = null;
        }
    }

    /**
     * Builds a command from a snapshot. It takes the revision of the named purpose and of the "*"
     * row from states, with "0" when a row is absent, and the last match wins. For purpose "*" the
     * policy fields are empty. Otherwise a null policy makes obj throw. The result is checked by
     * command(JsonObject) before it is returned.
     */
    public static JsonObject command(JsonObject current, String purpose, String operation) throws Exception {
        String revision = "0";
        String globalRevision = "0";
        for (JsonElement element : array(current, "states")) {
            JsonObject state = obj(element);
            if (str(state, "purpose_code").equals(purpose)) {
                revision = str(state, "revision");
            }
            if (str(state, "purpose_code").equals("*")) {
                globalRevision = str(state, "revision");
            }
        }
        boolean global = purpose.equals("*");
        JsonObject policy = global ? null : obj(current.get("policy"));
        JsonObject command = new JsonObject();
        command.addProperty("purpose_code", purpose);
        command.addProperty("operation", operation);
        command.addProperty("policy_version", global ? ""
                : str(obj(policy.get("policy")), "policy_version"));
        command.addProperty("publication_id", global ? "" : str(policy, "publication_id"));
        command.addProperty("expected_revision", revision);
        command.addProperty("expected_global_revision", globalRevision);
        // "CNS-" plus a UUID gives a 40-character key that matches the request_key pattern.
        command.addProperty("request_key", "CNS-" + UUID.randomUUID());
        command.addProperty("confirm", true);
        command(command);
        return command;
    }

    /**
     * Throws unless the snapshot matches the expected shape, belongs to userId, and has every time
     * ordered against as_of.
     */
    public static void parseSnapshot(JsonObject response, String userId) throws Exception {
        exact(response, "user_id", "as_of", "source_valid_until", "policy",
                "facts", "states", "source_sha256");
        valid(str(response, "user_id").equals(userId) && hash(str(response, "source_sha256")));
        long asOf = ViewerRewardClient.utc(str(response, "as_of"), true);
        // source_valid_until must be strictly later than as_of, which also keeps the expiry math
        // in remaining positive before elapsed time is subtracted.
        valid(ViewerRewardClient.utc(str(response, "source_valid_until"), true) > asOf);
        JsonElement policyValue = response.get("policy");
        if (!policyValue.isJsonNull()) {
            JsonObject publication = obj(policyValue);
            exact(publication, "publication_id", "payload_sha256", "effective_from",
                    "effective_to", "policy");
            valid(id(str(publication, "publication_id"))
                    && hash(str(publication, "payload_sha256")));
            // as_of must lie in the half-open window from effective_from up to, but not including,
            // effective_to.
            valid(ViewerRewardClient.utc(str(publication, "effective_from"), false) <= asOf
                    && asOf < ViewerRewardClient.utc(str(publication, "effective_to"), false));
            JsonObject policy = obj(publication.get("policy"));
            exact(policy, "schema_version", "policy_version", "purposes");
            valid(str(policy, "schema_version").equals("CONSENT_POLICY_V1")
                    && str(policy, "policy_version").length() <= 64);
            JsonArray purposes = array(policy, "purposes");
            valid(purposes.size() >= 1 && purposes.size() <= 32);
            String previous = "";
            for (JsonElement element : purposes) {
                JsonObject purpose = obj(element);
                exact(purpose, "purpose_code", "category", "title", "description");
                String code = str(purpose, "purpose_code");
                // Purpose codes must be strictly ascending by String.compareTo, which also rules
                // out duplicates and an empty first code, since only a non-empty string compares
                // above "".
                valid(code.length() <= 64 && code.compareTo(previous) > 0
                        && category(str(purpose, "category")));
                previous = code;
                for (String field : new String[] {"title", "description"}) {
                    JsonObject strings = obj(purpose.get(field));
                    exact(strings, "en-US", "zh-CN", "es", "pt-BR");
                    for (String locale : new String[] {"en-US", "zh-CN", "es", "pt-BR"}) {
                        // Each localized text must be non-empty and at most 4096 code points; code
                        // points are counted, not UTF-16 units.
                        valid(str(strings, locale).length() > 0 && str(strings, locale)
                                .codePointCount(0, str(strings, locale).length()) <= 4096);
                    }
                }
            }
        }
        JsonArray facts = array(response, "facts");
        JsonArray states = array(response, "states");
        valid(facts.size() <= 4096 && states.size() <= 4096);
        for (JsonElement element : facts) {
            JsonObject fact = obj(element);
            exact(fact, "purpose_code", "policy_version", "status", "granted_at",
                    "denied_at", "withdrawn_at", "updated_at");
            valid(str(fact, "purpose_code").length() <= 64
                    && str(fact, "policy_version").length() <= 64
                    && str(fact, "status").length() <= 32);
            for (String field : new String[] {"granted_at", "denied_at",
                    "withdrawn_at", "updated_at"}) {
                // Null timestamps are allowed; any present timestamp must not be later than as_of.
                if (!fact.get(field).isJsonNull()) {
                    valid(ViewerRewardClient.utc(str(fact, field), true) <= asOf);
                }
            }
        }
        Set<String> purposes = new HashSet<>();
        for (JsonElement element : states) {
            JsonObject state = obj(element);
            exact(state, "purpose_code", "category", "revision", "status",
                    "policy_version", "publication_id", "optional_enabled", "recorded_at");
            // add returns false on a repeated purpose code, so duplicates fail. The revision must
            // be a non-zero unsigned 64-bit value, and ALL_OPTIONAL is accepted as a category in
            // addition to the three listed in category.
            valid(purposes.add(str(state, "purpose_code")) && uint(str(state, "revision"))
                    && !str(state, "revision").equals("0")
                    && (category(str(state, "category"))
                    || str(state, "category").equals("ALL_OPTIONAL"))
                    && Arrays.asList("GRANTED", "DENIED", "WITHDRAWN")
                    .contains(str(state, "status"))
                    && state.get("optional_enabled").isJsonPrimitive()
                    && state.getAsJsonPrimitive("optional_enabled").isBoolean()
                    && ViewerRewardClient.utc(str(state, "recorded_at"), true) <= asOf);
        }
    }

    public static void command(JsonObject command) throws Exception {
        exact(command, "purpose_code", "operation", "policy_version", "publication_id",
                "expected_revision", "expected_global_revision", "request_key", "confirm");
        // request_key is 1 to 80 characters and starts with a letter or digit. The expected
        // revisions must be unsigned 64-bit strings, and confirm must be the boolean true.
        valid(str(command, "request_key").matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,79}")
                && uint(str(command, "expected_revision"))
                && uint(str(command, "expected_global_revision"))
                && command.get("confirm").isJsonPrimitive()
                && command.getAsJsonPrimitive("confirm").isBoolean()
                && command.get("confirm").getAsBoolean());
        String action = str(command, "operation");
        valid(Arrays.asList("GRANT", "DENY", "WITHDRAW", "WITHDRAW_ALL").contains(action));
        // WITHDRAW_ALL requires purpose "*" and empty policy fields. The other three operations
        // require a non-empty purpose and policy version and an id-shaped publication id.
        valid(action.equals("WITHDRAW_ALL") ? str(command, "purpose_code").equals("*")
                && str(command, "policy_version").isEmpty()
                && str(command, "publication_id").isEmpty()
                : !str(command, "purpose_code").isEmpty()
                && !str(command, "policy_version").isEmpty()
                && id(str(command, "publication_id")));
    }

    /**
     * The receipt must echo the command's four identity fields and come from userId. Its
     * command_sha256 must equal the SHA-256 of command.toString(), so the hash depends on the
     * object's key order as serialized by Gson.
     */
    public static void ack(JsonObject ack, String userId, JsonObject command) throws Exception {
        exact(ack, "receipt_id", "user_id", "purpose_code", "operation", "policy_version",
                "publication_id", "revision", "status", "recorded_at", "command_sha256");
        valid(id(str(ack, "receipt_id")) && str(ack, "user_id").equals(userId)
                && uint(str(ack, "revision")) && !str(ack, "revision").equals("0")
                && str(ack, "command_sha256").equals(sha(command.toString()
                .getBytes(StandardCharsets.UTF_8))));
        for (String field : new String[] {"purpose_code", "operation",
                "policy_version", "publication_id"}) {
            valid(str(ack, field).equals(str(command, field)));
        }
        valid(Arrays.asList("GRANTED", "DENIED", "WITHDRAWN").contains(str(ack, "status")));
        ViewerRewardClient.utc(str(ack, "recorded_at"), true);
    }

    static boolean category(String value) {
        return Arrays.asList("PERSONALIZED_ADVERTISING",
                "PERSONALIZED_RECOMMENDATIONS", "MARKETING_ATTRIBUTION").contains(value);
    }

    /**
     * Exactly 64 lowercase hex digits; uppercase is rejected.
     */
    static boolean hash(String value) {
        return value.matches("[0-9a-f]{64}");
    }

    /**
     * 1 to 48 characters from letters, digits, underscore and hyphen.
     */
    static boolean id(String value) {
        return value.matches("[A-Za-z0-9_-]{1,48}");
    }

    /**
     * Decimal with no leading zeros, at most 20 digits, and fitting in 64 unsigned bits. For
     * example, 18446744073709551615 has bitLength 64 and passes, while 18446744073709551616 has 65
     * and fails.
     */
    static boolean uint(String value) {
        return value.matches("0|[1-9][0-9]{0,19}")
                && new BigInteger(value).bitLength() <= 64;
    }

    public static JsonArray array(JsonObject object, String field) throws Exception {
        valid(object.get(field) != null && object.get(field).isJsonArray());
        return object.getAsJsonArray(field);
    }

    /**
     * The object's key count must equal the number of names given, and each name must be present,
     * so extra keys are rejected.
     */
    public static void exact(JsonObject object, String... fields) throws Exception {
        valid(object.size() == fields.length);
        for (String field : fields) {
            valid(object.has(field));
        }
    }

    public static JsonObject obj(JsonElement element) throws Exception {
        valid(element != null && element.isJsonObject());
        return element.getAsJsonObject();
    }

    /**
     * Lowercase hex of the SHA-256 digest, two digits per byte, 64 characters in all.
     */
    public static String sha(byte[] value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) {
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return hex.toString();
    }

    /**
     * Accepts only JSON strings; numbers, booleans, null or a missing key fail.
     */
    public static String str(JsonObject object, String field) throws Exception {
        valid(object.get(field) != null && object.get(field).isJsonPrimitive()
                && object.getAsJsonPrimitive(field).isString());
        return object.get(field).getAsString();
    }

    /**
     * Every failed check raises the same IOException message, so callers cannot tell which check
     * failed.
     */
    public static void valid(boolean value) throws Exception {
        if (!value) {
            throw new IOException("Consent source unavailable");
        }
    }

    @Override
    public void close() {
        // closed is set before the cancel, so any guard running on another thread fails from this
        // point on.
        closed = true;
        Call value = active;
        if (value != null) {
            value.cancel();
        }
        original.close();
        try {
            observer.close();
        } catch (Exception ignored) {
        }
    }
}
