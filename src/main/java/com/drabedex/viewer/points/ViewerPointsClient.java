/*
 * Talks to a viewer points service over HTTP: it fetches a points snapshot, sends claim, exchange
 * and expire commands, and rejects any response whose shape, headers or values depart from one
 * strict form. The network operations call guard before and after their work, so a changed stored
 * token pair, a new session revision, a false activity check or close stops them with
 * SESSION_CHANGED. verify pins the server identity on its first call. snapshot, execute and
 * receipt each finish by recording a lease from as_of and valid_until, which fresh then checks.
 * Errors surface as Failure, whose kind and sent flag tell callers whether a write may have
 * reached the server.
 */
package com.drabedex.viewer.points;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.ViewerReward;
import com.drabedex.viewer.data.ViewerRewardClient;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.playback.ViewerPlaybackJournal;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.SessionPairStore;
import com.drabedex.viewer.security.ViewerApiAddress;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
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

public final class ViewerPointsClient implements AutoCloseable {
    /**
     * One client is shared by all instances. It keeps no cookies, answers no auth challenges,
     * follows no redirects, caches nothing and does not retry failed connections, so each request
     * is attempted once. callTimeout caps the whole exchange at 10 seconds, whatever the per-phase
     * timeouts allow.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
        .cookieJar(CookieJar.NO_COOKIES)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .cache(null)
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .writeTimeout(4, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build();
    /**
     * These are the only operation values that command and parseDelivery accept; any other value
     * fails validation.
     */
    private static final String CLAIM = "CLAIM", EXCHANGE = "EXCHANGE", EXPIRE = "EXPIRE";
    private final String base;
    /**
     * Taken once at construction. guard compares it with the live revision, so any session pair
     * change after this object exists makes every later guarded step fail.
     */
    private final long revision = SessionPairChanges.revision();
    private final BooleanSupplier current;
    private final AndroidSessionStore.CurrentPairReader pairs;
    private final ViewerRewardClient identity;
    private final AutoCloseable observer;
    private volatile boolean closed;
    private volatile Call active;
    /**
     * Set by the first successful verify. Later verifies must return the same user, session and
     * device IDs.
     */
    private ViewerReward.Identity owner;
    /**
     * The token pair seen by the first successful guard. Later reads must match it exactly.
     */
    private SessionPairStore.SessionPair captured;
    /**
     * wall and mono record when the last lease was taken, on the wall clock and the monotonic
     * clock. budget is the lease length in milliseconds.
     */
    private long wall, mono, budget;
    /**
     * Stays false until the first lease, and fresh then only requires the client to be open.
     */
    private boolean leased;

    /**
     * Rejects the base URL before building anything. If the first guard fails, close releases the
     * reward client and the change observer before the error is rethrown.
     */
    public ViewerPointsClient(Context context, String baseUrl, BooleanSupplier activity) throws Exception {
        var uri = new URI(baseUrl);
        // Plain http is accepted only for the listed local addresses. Every other host must use
        // https, and the URL may carry no user info, query or fragment.
        valid(uri.getHost() != null && uri.getRawUserInfo() == null && uri.getRawQuery() == null
            && uri.getRawFragment() == null && ViewerApiAddress.validBasePath(uri)
            && ("https".equals(uri.getScheme())
            || "http".equals(uri.getScheme())
            && List.of("10.0.2.2", "127.0.0.1", "localhost").contains(uri.getHost())));
        base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        current = activity;
        var store = new AndroidSessionStore(context);
        pairs = store.currentPairReader();
        // The reward client's activity check also reads closed, so closing this client stops its
        // identity lookups as well.
        identity = new ViewerRewardClient(baseUrl, store.favoriteSessionProvider(), () -> !closed && activity.getAsBoolean());
        // close is handed to SessionPairChanges.observe. The returned handle is released in close.
        observer = SessionPairChanges.observe(this::close);
        // guard here captures the token pair that every later call must match.
        try {
            guard();
        } catch (Exception error) {
            close();
            throw error;
        }
    }

    /**
     * With a lease, both clocks must have advanced by zero or more and stay under budget, so a
     * wall clock moved backwards or forwards past the budget ends freshness. Without a lease, only
     * closed matters.
     */
    public boolean fresh() {
        long wallDelta = System.currentTimeMillis() - wall, monoDelta = System.nanoTime() - mono;
        return !closed && (!leased || wallDelta >= 0 && monoDelta >= 0 && wallDelta < budget && monoDelta < TimeUnit.MILLISECONDS.toNanos(budget));
    }

    /**
     * guard runs on both sides of the remote call, so a session change during the lookup is caught
     * before the identity is trusted or stored.
     */
    public ViewerReward.Identity verify() throws Exception {
        guard();
        var server = identity.verify();
        guard();
        // A mismatch in any one of the three IDs counts as a session change rather than a new
        // owner.
        if (owner != null && (!owner.userID.equals(server.userID) || !owner.sessionID.equals(server.sessionID)
            || !owner.deviceID.equals(server.deviceID))) throw new Failure(Kind.SESSION_CHANGED, false);
        return owner = server;
    }

    /**
     * Goes through guard, so it throws instead of returning a binding for a pair other than the
     * captured one.
     */
    public String binding() throws Exception {
        var pair = guard();
        return ViewerPlaybackJournal.pairBinding(pair.accessToken, pair.refreshToken);
    }

    /**
     * Fails with UNAVAILABLE when the lease has run out, and with SESSION_CHANGED when guard does.
     */
    public void checkLocalCurrent() throws Exception {
        guard();
        valid(fresh());
    }

    /**
     * A null cursor is sent as an explicit JSON null before_id. Otherwise it is the next_before_id
     * from a previous page.
     */
    public JsonObject snapshot(String cursor) throws Exception {
        verify();
        var body = new JsonObject();
        nullable(body, "before_id", cursor);
        var data = request("snapshot", body, false);
        parseSnapshot(data);
        // The second verify confirms the identity did not change while the request was in flight,
        // before the lease is renewed.
        verify();
        lease(data);
        return data;
    }

    /**
     * Errors are sorted by how far the command got. Anything before sending becomes REJECTED with
     * sent false. Anything after a reply arrives but fails checking becomes UNKNOWN with sent
     * true.
     */
    public JsonObject execute(JsonObject command, String expectedOwner) throws Exception {
        try {
            command(command);
            // The caller's expected owner must equal the verified user ID. A mismatch is reported
            // as REJECTED with sent false.
            valid(verify().userID.equals(expectedOwner));
        } catch (Exception error) {
            throw new Failure(Kind.REJECTED, false);
        }
        JsonObject data;
        try {
            data = request("command", command, true);
        } catch (Failure transport) {
            // A transport failure that was never sent is definitely not applied, so it is turned
            // into REJECTED. Sent failures keep the kind that request chose.
            if (!transport.sent) throw new Failure(Kind.REJECTED, false);
            throw transport;
        }
        try {
            parseDelivery(data, command, expectedOwner);
            verify();
            lease(data);
            return data;
        } catch (Exception invalid) {
            // The server answered success, but the receipt failed checking or the session changed
            // afterwards, so whether the command took effect cannot be known.
            throw new Failure(Kind.UNKNOWN, true);
        }
    }

    /**
     * Posts the same command body to the receipt operation as a read. Failures keep their own
     * kinds, for example NOT_FOUND for a 404 with POINTS_RECEIPT_NOT_FOUND.
     */
    public JsonObject receipt(JsonObject command, String expectedOwner) throws Exception {
        command(command);
        valid(verify().userID.equals(expectedOwner));
        var data = request("receipt", command, false);
        parseDelivery(data, command, expectedOwner);
        verify();
        lease(data);
        return data;
    }

    private JsonObject request(String operation, JsonObject body, boolean write) throws Exception {
        var pair = guard();
        // A fresh ID per attempt. The response must echo it in the X-Request-ID header and in
        // request_id.
        var requestID = "VPT-" + UUID.randomUUID();
        byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
        // The request body is capped at 32768 UTF-8 bytes before anything is built.
        valid(raw.length <= 32768);
        var request = new Request.Builder().url(base + "/v1/viewer/points/" + operation)
            .header("Authorization", "Bearer " + pair.accessToken).header("X-Request-ID", requestID)
            .header("Cache-Control", "no-store").header("Pragma", "no-cache")
            .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), raw)).build();
        Call call;
        boolean sent = false;
        try {
            // Checked again just before the call is created, because building the request can race
            // with close or a session change.
            guard();
            call = HTTP.newCall(request);
            // active is published before closed is read. A concurrent close either sees the call
            // and cancels it, or this check sees closed.
            active = call;
            if (closed) {
                call.cancel();
                throw new Failure(Kind.SESSION_CHANGED, false);
            }
            // Set just before execute. From here on a write counts as possibly delivered, and
            // later errors for it become UNKNOWN unless they are a definitive rejection.
            sent = true;
            try (var response = call.execute()) {
                guard();
                // Only the media type and subtype are compared, so parameters such as charset are
                // allowed.
                var type = response.body() != null && response.body().contentType() != null
                    && "application".equals(response.body().contentType().type())
                    && "json".equals(response.body().contentType().subtype());
                valid(type);
                // Each header must appear exactly once with exactly this value. A repeated header
                // fails even if one of its copies matches.
                valid(single(response, "Cache-Control", "no-store") && single(response, "Pragma", "no-cache")
                    && single(response, "X-Content-Type-Options", "nosniff")
                    && single(response, "X-Request-ID", requestID));
                // A declared length over 65536 fails early. The read loop still enforces the same
                // cap for chunked or unknown-length bodies.
                valid(response.body().contentLength() < 0 || response.body().contentLength() <= 65536);
                var output = new ByteArrayOutputStream();
                var buffer = new byte[2048];
                try (var input = response.body().byteStream()) {
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Checked before each write, so the buffer never grows past 65536 bytes.
                        valid(output.size() + count <= 65536);
                        output.write(buffer, 0, count);
                    }
                }
                var envelope = object(ViewerRewardClient.parse(output.toByteArray()));
                // The envelope must have exactly these seven keys, no more and no fewer.
                exact(envelope, "success", "code", "message", "message_key", "timestamp", "request_id", "data");
                utc(text(envelope, "timestamp"));
                valid(requestID.equals(text(envelope, "request_id")));
                long code = number(envelope, "code");
                // Success requires status 200, code 10000 and both fixed message strings. A
                // success flag with any other status or code fails validation.
                if (bool(envelope, "success")) {
                    valid(response.code() == 200 && code == 10000 && "Success".equals(text(envelope, "message"))
                        && "SUCCESS".equals(text(envelope, "message_key")));
                    var result = object(envelope.get("data"));
                    guard();
                    return result;
                }
                // On failure the data field must be JSON null, and message must equal message_key.
                valid(envelope.get("data").isJsonNull());
                String key = text(envelope, "message_key");
                valid(key.equals(text(envelope, "message")));
                // Only exact status, code and key combinations map to a specific kind. Anything
                // else stays UNAVAILABLE.
                var kind = Kind.UNAVAILABLE;
                if (response.code() == 404 && code == 10462 && "POINTS_RECEIPT_NOT_FOUND".equals(key)) kind = Kind.NOT_FOUND;
                else if (response.code() == 409 && (code == 10461 && "POINTS_COMMAND_CONFLICT".equals(key)
                    || code == 10463 && "POINTS_TASK_NOT_CLAIMABLE".equals(key)
                    || code == 10464 && "POINTS_INSUFFICIENT".equals(key)
                    || code == 10465 && "POINTS_UNCONFIGURED".equals(key))) kind = Kind.REJECTED;
                else if (response.code() == 401 && code == 10101
                    && "ACCESS_TOKEN_INVALID_OR_EXPIRED".equals(key)) kind = Kind.SESSION_CHANGED;
                // For a write, only a REJECTED kind with a code other than 10461 keeps its kind.
                // For example, 409 with 10464 POINTS_INSUFFICIENT stays REJECTED, while 409 with
                // 10461 POINTS_COMMAND_CONFLICT, a 401 or an unknown error becomes UNKNOWN. Reads
                // keep whatever kind was matched.
                boolean unauthenticatedWrite = write && kind == Kind.REJECTED && code != 10461;
                throw new Failure(write && !unauthenticatedWrite ? Kind.UNKNOWN : kind, write && sent);
            } catch (Failure error) {
                throw error;
            } catch (Exception error) {
                // Any non-Failure error after sending, such as a parse or I/O error, is
                // UNAVAILABLE for reads and UNKNOWN for writes.
                throw new Failure(write && sent ? Kind.UNKNOWN : Kind.UNAVAILABLE, write && sent);
            }
        } catch (Failure error) {
            // Once a write has gone out, anything but a definitive rejection leaves its outcome unknown.
            Failure representative = error;
            throw write && sent && representative.kind != Kind.REJECTED ? new Failure(Kind.UNKNOWN, true)
                : new Failure(representative.kind, write && sent);
        } catch (Exception error) {
            // Reached by errors from the call setup or response handling that are not Failure.
            // sent decides the same way as above.
            throw new Failure(write && sent ? Kind.UNKNOWN : Kind.UNAVAILABLE, write && sent);
        } finally {
            // Cleared on every exit path so close never cancels a finished call.
            active = null;
        }
    }

    /**
     * Every step must succeed for the stored pair to be returned. The first success also captures
     * that pair for all later calls.
     */
    private SessionPairStore.SessionPair guard() throws Exception {
        if (closed || revision != SessionPairChanges.revision() || !current.getAsBoolean())
            throw new Failure(Kind.SESSION_CHANGED, false);
        // A missing stored pair counts as a session change.
        var stored = pairs.read();
        if (stored == null) throw new Failure(Kind.SESSION_CHANGED, false);
        if (captured != null && (!stored.accessToken.equals(captured.accessToken)
            || !stored.refreshToken.equals(captured.refreshToken))) throw new Failure(Kind.SESSION_CHANGED, false);
        // Repeated after reading the store, since closing, a revision bump or a change in activity
        // may happen while read runs.
        if (closed || revision != SessionPairChanges.revision() || !current.getAsBoolean())
            throw new Failure(Kind.SESSION_CHANGED, false);
        if (captured == null) captured = stored;
        return stored;
    }

    /**
     * Example: as_of 1000, valid_until 31000 and now 6000 give a budget of min(30000, 25000) =
     * 25000 ms. fresh then allows 25 seconds on both clocks.
     */
    private void lease(JsonObject data) throws Exception {
        long created = utc(text(data, "as_of")), expires = utc(text(data, "valid_until")), now = System.currentTimeMillis();
        // An already-expired or inverted window fails validation and leaves the previous lease in
        // place.
        valid(expires > created && expires > now);
        wall = now;
        mono = System.nanoTime();
        budget = Math.min(expires - created, expires - now);
        leased = true;
    }

    @Override
    public void close() {
        closed = true;
        var call = active;
        if (call != null) call.cancel();
        identity.close();
        try {
            observer.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Absent fields are written as explicit JSON nulls, so command's exact key check passes.
     */
    public static JsonObject newCommand(String operation, String taskVersionID, String exchangeCode, String policyVersionID) {
        var command = new JsonObject();
        command.addProperty("operation", operation);
        nullable(command, "task_version_id", taskVersionID);
        nullable(command, "exchange_code", exchangeCode);
        nullable(command, "policy_version_id", policyVersionID);
        // The UUID's lowercase hex without dashes gives exactly the 32 characters that command's
        // PIK pattern requires.
        command.addProperty("idempotency_key", "PIK-" + UUID.randomUUID().toString().replace("-", ""));
        return command;
    }

    /**
     * Fails with UNAVAILABLE unless the key set is exact and the operation's field pattern holds.
     * CLAIM needs a task and a policy, EXCHANGE needs an exchange code and a policy, and EXPIRE
     * needs all three to be null.
     */
    public static void command(JsonObject command) throws Exception {
        exact(command, "operation", "task_version_id", "exchange_code", "policy_version_id", "idempotency_key");
        valid(text(command, "idempotency_key").matches("PIK-[0-9a-f]{32}"));
        switch (text(command, "operation")) {
            case CLAIM -> valid(id(nullable(command, "task_version_id"))
                && nullable(command, "exchange_code") == null && id(nullable(command, "policy_version_id")));
            case EXCHANGE -> valid(nullable(command, "task_version_id") == null
                && id(nullable(command, "exchange_code")) && id(nullable(command, "policy_version_id")));
            case EXPIRE -> valid(nullable(command, "task_version_id") == null
                && nullable(command, "exchange_code") == null && nullable(command, "policy_version_id") == null);
            default -> valid(false);
        }
    }

    /**
     * Checks a snapshot page in full and throws UNAVAILABLE at the first violation. It returns
     * nothing.
     */
    private static void parseSnapshot(JsonObject data) throws Exception {
        exact(data, "status", "policy", "balance", "available", "expired_pending", "tasks", "exchanges", "ledger",
            "next_before_id", "as_of", "valid_until");
        valid(List.of("UNCONFIGURED", "DISABLED", "PUBLISHED").contains(text(data, "status")));
        String balance = amount(data, "balance"), available = amount(data, "available"), pending = amount(data, "expired_pending");
        // The balance must equal available plus expired_pending. For example, available 70 and
        // pending 30 require a balance of 100.
        valid(new BigInteger(available).add(new BigInteger(pending)).equals(new BigInteger(balance)));
        utc(text(data, "as_of"));
        utc(text(data, "valid_until"));
        var policy = data.get("policy");
        // Policy is null exactly when the status is UNCONFIGURED. Otherwise it must be a complete
        // object whose effective window has a positive length.
        if ("UNCONFIGURED".equals(text(data, "status"))) valid(policy.isJsonNull());
        else {
            var object = object(policy);
            exact(object, "version_id", "publication_id", "payload_sha256", "effective_from", "effective_to");
            valid(id(text(object, "version_id")) && id(text(object, "publication_id"))
                && hash(text(object, "payload_sha256")));
            valid(utc(text(object, "effective_to")) > utc(text(object, "effective_from")));
        }
        var tasks = array(data, "tasks");
        var exchanges = array(data, "exchanges");
        var ledger = array(data, "ledger");
        valid(tasks.size() <= 64 && exchanges.size() <= 64 && ledger.size() <= 50);
        // Only PUBLISHED snapshots may list tasks or exchanges.
        if (!"PUBLISHED".equals(text(data, "status"))) valid(tasks.size() == 0 && exchanges.size() == 0);
        var taskIDs = new HashSet<String>();
        for (var element : tasks) {
            var task = object(element);
            exact(task, "task_version_id", "task_type", "definition_sha256", "period_key", "points", "progress",
                "required", "state", "expire_after_days");
            // taskIDs.add returns false on a repeat, so two tasks sharing a task_version_id fail
            // the page.
            valid(id(text(task, "task_version_id")) && taskIDs.add(text(task, "task_version_id"))
                && hash(text(task, "definition_sha256"))
                && List.of("CHECK_IN", "WATCH", "REWARD_AD", "PROFILE", "CREATOR_MILESTONE")
                    .contains(text(task, "task_type")));
            valid(List.of("CHECK_IN_AVAILABLE", "IN_PROGRESS", "CLAIMABLE", "CLAIMED", "CLOSED")
                .contains(text(task, "state")));
            valid(text(task, "period_key").length() <= 32);
            positive(task, "points");
            amount(task, "progress");
            positive(task, "required");
            days(task, "expire_after_days");
        }
        var exchangeCodes = new HashSet<String>();
        for (var element : exchanges) {
            var exchange = object(element);
            exact(exchange, "code", "points", "promo_coins", "promo_coins_expire_after_days");
            valid(id(text(exchange, "code")) && exchangeCodes.add(text(exchange, "code")));
            positive(exchange, "points");
            positive(exchange, "promo_coins");
            days(exchange, "promo_coins_expire_after_days");
        }
        // The start value is 2^64. The first entry ID must be below it, and each later ID must be
        // strictly smaller than the one before, so the page runs newest first with no duplicates.
        var previous = new BigInteger("18446744073709551616");
        for (var element : ledger) {
            var entry = object(element);
            exact(entry, "entry_id", "kind", "delta", "source_type", "recorded_at", "expires_at");
            var id = text(entry, "entry_id");
            valid(id.matches("[1-9][0-9]{0,19}"));
            var current = new BigInteger(id);
            valid(current.compareTo(previous) < 0);
            previous = current;
            valid(text(entry, "kind").matches("[A-Z][A-Z0-9_]{0,63}")
                && text(entry, "source_type").matches("[A-Z][A-Z0-9_]{0,63}"));
            var delta = text(entry, "delta");
            // bitLength below 64 keeps the signed delta within the long range.
            valid(delta.matches("0|-?[1-9][0-9]{0,18}") && new BigInteger(delta).bitLength() < 64);
            utc(text(entry, "recorded_at"));
            var expiry = nullable(entry, "expires_at");
            if (expiry != null) utc(expiry);
        }
        var cursor = nullable(data, "next_before_id");
        // A cursor is allowed only on a full page of 50 entries, and it must equal the last
        // entry's ID.
        valid(cursor == null || ledger.size() == 50
            && cursor.equals(text(object(ledger.get(49)), "entry_id")));
    }

    /**
     * The receipt must echo the exact command sent, checked both structurally and by SHA-256 of
     * the command's serialized text. The amounts must match what the operation can produce.
     */
    private static void parseDelivery(JsonObject delivery, JsonObject command, String owner) throws Exception {
        exact(delivery, "receipt", "as_of", "valid_until");
        utc(text(delivery, "as_of"));
        utc(text(delivery, "valid_until"));
        var receipt = object(delivery.get("receipt"));
        exact(receipt, "receipt_id", "command", "command_sha256", "owner_id", "points_granted", "points_spent",
            "points_expired", "balance_after", "claim_id", "promo_coin_lot_id", "promo_coins", "recorded_at");
        // JsonObject equality is structural, so every field, including the idempotency key, must
        // match the sent command.
        valid(text(receipt, "receipt_id").matches("PPR-[0-9a-f]{32}") && owner.equals(text(receipt, "owner_id"))
            && object(receipt.get("command")).equals(command));
        command(object(receipt.get("command")));
        valid(sha(command.toString().getBytes(StandardCharsets.UTF_8)).equals(text(receipt, "command_sha256")));
        amount(receipt, "points_granted");
        amount(receipt, "points_spent");
        amount(receipt, "points_expired");
        amount(receipt, "balance_after");
        amount(receipt, "promo_coins");
        utc(text(receipt, "recorded_at"));
        String claim = nullable(receipt, "claim_id"), lot = nullable(receipt, "promo_coin_lot_id");
        boolean compatible;
        String operation = text(command, "operation");
        valid(claim == null || id(claim));
        valid(lot == null || lot.matches("PCL-[0-9a-f]{32}"));
        // For example, a CLAIM receipt needs a claim_id, no lot, and "0" for both points_spent and
        // promo_coins. An EXCHANGE receipt needs a lot with non-zero spend and coins.
        switch (operation) {
            case CLAIM -> compatible = claim != null && lot == null && "0".equals(text(receipt, "points_spent"))
                && "0".equals(text(receipt, "promo_coins"));
            case EXCHANGE -> compatible = claim == null && lot != null && !"0".equals(text(receipt, "points_spent"))
                && !"0".equals(text(receipt, "promo_coins"));
            case EXPIRE -> compatible = claim == null && lot == null && "0".equals(text(receipt, "points_granted"))
                && "0".equals(text(receipt, "points_spent")) && "0".equals(text(receipt, "promo_coins"));
            default -> compatible = false;
        }
        valid(compatible);
    }

    /**
     * Each of these helpers throws UNAVAILABLE through valid when a value is missing or has the
     * wrong JSON type.
     */
    public static JsonObject object(JsonElement value) throws Exception { valid(value != null && value.isJsonObject()); return value.getAsJsonObject(); }
    public static JsonArray array(JsonObject object, String name) throws Exception { valid(object.get(name) != null && object.get(name).isJsonArray()); return object.getAsJsonArray(name); }
    public static String text(JsonObject object, String name) throws Exception {
        var value = object.get(name);
        valid(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString());
        return value.getAsString();
    }
    /**
     * The key must be present. An explicit JSON null gives Java null, and any other non-string
     * value fails.
     */
    public static String nullable(JsonObject object, String name) throws Exception {
        valid(object.has(name));
        return object.get(name).isJsonNull() ? null : text(object, name);
    }
    public static void nullable(JsonObject object, String name, String value) { if (value == null) object.add(name, JsonNull.INSTANCE); else object.addProperty(name, value); }
    /**
     * The size and presence checks together require exactly the listed keys.
     */
    public static void exact(JsonObject object, String... names) throws Exception { valid(object.size() == names.length); for (var name : names) valid(object.has(name)); }
    /**
     * Every validation failure anywhere in this class is reported as UNAVAILABLE with sent false,
     * unless a caller maps it to another kind.
     */
    public static void valid(boolean condition) throws Exception { if (!condition) throw new Failure(Kind.UNAVAILABLE, false); }
    /**
     * Returns 64 lowercase hex characters, the same form that hash accepts.
     */
    public static String sha(byte[] bytes) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        var text = new StringBuilder();
        for (var value : digest) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }

    private static long utc(String value) throws Exception { return ViewerRewardClient.utc(value, false); }
    /**
     * Null returns false, so optional fields read through nullable fail these checks when absent.
     */
    private static boolean id(String value) { return value != null && value.matches("[A-Za-z0-9_-]{1,64}"); }
    private static boolean hash(String value) { return value != null && value.matches("[0-9a-f]{64}"); }
    private static String amount(JsonObject object, String name) throws Exception {
        var text = text(object, name);
        // A string of up to 19 digits with no leading zeros, capped at Long.MAX_VALUE. For
        // example, "9223372036854775808" fails.
        valid(text.matches("0|[1-9][0-9]{0,18}") && new BigInteger(text).compareTo(BigInteger.valueOf(Long.MAX_VALUE)) <= 0);
        return text;
    }
    private static void positive(JsonObject object, String name) throws Exception { valid(!"0".equals(amount(object, name))); }
    /**
     * Null means no expiry. Otherwise the value must be an integer from 1 to 36500.
     */
    private static void days(JsonObject object, String name) throws Exception {
        valid(object.has(name));
        if (!object.get(name).isJsonNull()) {
            var number = number(object, name);
            valid(number >= 1 && number <= 36500);
        }
    }
    private static long number(JsonObject object, String name) throws Exception {
        var value = object.get(name);
        // The raw text must be a plain non-negative integer of at most 10 digits, so forms such as
        // 1.0 or 1e3 fail.
        valid(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
            && value.getAsString().matches("0|[1-9][0-9]{0,9}"));
        return value.getAsLong();
    }
    private static boolean bool(JsonObject object, String name) throws Exception {
        valid(object.get(name) != null && object.get(name).isJsonPrimitive() && object.getAsJsonPrimitive(name).isBoolean());
        return object.get(name).getAsBoolean();
    }
    /**
     * Fails when the header is absent or repeated, even if one of its copies has the expected
     * value.
     */
    private static boolean single(Response response, String name, String expected) {
        return response.headers(name).size() == 1 && expected.equals(response.header(name));
    }

    public enum Kind { UNAVAILABLE, SESSION_CHANGED, NOT_FOUND, REJECTED, UNKNOWN }

    public static final class Failure extends Exception {
        public final Kind kind;
        /**
         * True only for a write whose request reached the execute step, meaning the server may
         * have received it.
         */
        public final boolean sent;
        Failure(Kind kind, boolean sent) { super("Points: " + kind); this.kind = kind; this.sent = sent; }
    }
}
