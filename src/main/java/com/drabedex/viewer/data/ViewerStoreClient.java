/*
 * Sends store requests over HTTP to a configured API base and checks every body and reply field by
 * field, turning any mismatch into a typed Failure. Each public operation calls verify, directly
 * or through verifyOwner, so the server-reported user, session and device must match the first
 * ones seen. guard and requestRaw both recheck that the client is open, the session-pair revision
 * is unchanged, the scope supplier still returns true, and the token pair equals the one captured
 * on first use. The writes map lets a checkout key go out once per instance; a payment key is sent
 * again only during recovery, with the same body hash. close can be triggered by revision
 * notifications, scope loss or identity mismatch, and cancels the in-flight call.
 */
package com.drabedex.viewer.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.playback.ViewerPlaybackJournal;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerApiAddress;
import com.drabedex.viewer.security.ViewerSessionOwner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Fail-closed native store client. */
public final class ViewerStoreClient implements AutoCloseable {
    /**
     * CONFIG comes from input, which checks caller-side and local preconditions, and
     * INVALID_RESPONSE comes from valid, which checks server replies. UNAUTHENTICATED and
     * SESSION_CHANGED also come from guard and the identity checks. Most other kinds come only
     * from error(), which maps known server refusals; UNKNOWN also replaces a malformed or lost
     * reply to a dispatched write.
     */
    public enum Kind {
        CONFIG, UNAUTHENTICATED, SESSION_CHANGED, DENIED, CHANGED, EXPIRED,
        BOUND_OTHER_OWNER, OTHER_STORE, NOT_ELIGIBLE, PRODUCT_UNAVAILABLE,
        CONFLICT, NOT_FOUND, INVALID_RESPONSE, UNKNOWN
    }
    /** The closed failure envelope. */
    public static final class Failure extends Exception {
        /** Normalized failure kind. */
        public final Kind kind;
        /** True when a write may have left this device. */
        public final boolean writeDispatched;
        /** True when the server refused a dispatched checkout. */
        public final boolean checkoutRefused;
        /**
         * The public constructor always leaves checkoutRefused false. Only checkout() sets it,
         * through the private constructor, and afterWrite carries it forward.
         */
        public Failure(Kind kind, boolean dispatched) {
            this(kind, dispatched, false);
        }
        private Failure(Kind kind, boolean dispatched, boolean checkoutRefused) {
            super("Store operation: " + kind);
            this.kind = kind;
            writeDispatched = dispatched;
            this.checkoutRefused = checkoutRefused;
        }
    }

    /**
     * Upper bound for amount strings, the largest unsigned 64-bit value. It is held as a
     * BigInteger so twenty-digit values beyond long range can still be compared.
     */
    private static final BigInteger MAX = new BigInteger("18446744073709551615");
    /**
     * Shared by every instance. There are no cookies, no authenticator retries, no redirects and
     * no automatic retry on connection failure, so each execute sends a write at most once. There
     * is no cache. Connect, read and write each time out after 5 seconds and a whole call after
     * 10.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false).cache(null)
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS).callTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * Normalized base with one trailing slash removed, or null when base() rejects apiBase. When
     * it is null, requestRaw fails every call with CONFIG before building a request.
     */
    private final String base;
    private final FavoriteAccountPager.SessionSource sessions;
    private final BooleanSupplier scope;
    /**
     * Snapshot taken at construction. guard closes the client as soon as
     * SessionPairChanges.revision() reports any other value.
     */
    private final long revision = SessionPairChanges.revision();
    private final AutoCloseable observation;
    /**
     * Maps "OPERATION:idempotencyKey" to the request SHA-256 of each write attempted here. Entries
     * are added before sending and never removed, so even a failed or timed-out write blocks a
     * plain second send of the same key.
     */
    private final Map<String, String> writes = new HashMap<>();
    /**
     * The call now executing, published so close() can cancel it from another thread. It is
     * volatile because close is not synchronized, and requestRaw resets it to null in its finally
     * block.
     */
    private volatile Call active;
    private volatile boolean closed;
    /**
     * Token pair from the first successful guard. Every later guard requires identical access and
     * refresh strings, or it closes with SESSION_CHANGED.
     */
    private FavoriteAccountPager.Tokens captured;
    /**
     * Identity from the first successful verify. Later verifies must reproduce its user, session
     * and device IDs.
     */
    private ViewerStore.Identity identity;

    /** Creates a store client that closes on session pair changes or when the scope ends. */
    public ViewerStoreClient(
            String apiBase, FavoriteAccountPager.SessionSource sessions,
            BooleanSupplier scope) {
        base = base(apiBase);
        this.sessions = sessions;
        this.scope = scope;
        // The observer is registered before the revision is compared again. A change that lands
        // between field initialization and registration is then still caught, and the client
        // starts out closed.
        observation = SessionPairChanges.observe(this::close);
        if (revision != SessionPairChanges.revision()) close();
    }

    /** Creates a store client with an always-current scope. */
    public ViewerStoreClient(
            String apiBase, FavoriteAccountPager.SessionSource sessions) {
        this(apiBase, sessions, () -> true);
    }

    /** Computes the value-free pair binding only while the captured pair is current. */
    public synchronized String binding() throws Failure {
        // guard runs before and after computing the value, so it is returned only if the pair
        // stayed current throughout. Any non-Failure exception from pairBinding is reported as
        // CONFIG.
        FavoriteAccountPager.Tokens pair = guard();
        try {
            String value = ViewerPlaybackJournal.pairBinding(pair.access, pair.refresh);
            guard();
            return value;
        } catch (Failure expected) {
            throw expected;
        } catch (Exception invalidPair) {
            throw fail(Kind.CONFIG, false);
        }
    }

    /** Verifies the session and device identity and rejects any change of it. */
    public synchronized ViewerStore.Identity verify() throws Failure {
        // The context request is a read with no native-header check. exact then requires precisely
        // these seven keys, so one missing or extra key fails.
        JsonObject context = request("/v1/auth/session_context", new JsonObject(), false, false);
        exact(context, "user_id", "session_id", "account_status", "roles", "permissions",
                "creator_status", "promoter_status");
        String user = text(context, "user_id"), session = text(context, "session_id");
        // User and session must be 1 to 128 characters from letters, digits, underscore and dash,
        // and account_status must be exactly ACTIVE.
        valid(id(user, 128) && id(session, 128) && "ACTIVE".equals(text(context, "account_status")));
        // A pinned identity is compared before the device request. A changed user or session then
        // closes the client without a second round trip.
        if (identity != null && (!identity.userID.equals(user) || !identity.sessionID.equals(session))) {
            close(); throw fail(Kind.SESSION_CHANGED, false);
        }
        // Roles must be a non-empty list of distinct upper-case tokens; permissions follow the
        // same rules but may be empty.
        tokens(context.get("roles"), true); tokens(context.get("permissions"), false);
        for (String status : new String[]{"creator_status", "promoter_status"}) {
            // Each status is either JSON null or an ID of at most 64 characters. Numbers or
            // booleans fail inside text.
            if (!context.get(status).isJsonNull()) valid(id(text(context, status), 64));
        }
        JsonObject device = request("/v1/auth/session_device_context", new JsonObject(), false, false);
        exact(device, "user_id", "session_id", "device_id");
        String deviceID = text(device, "device_id"); valid(id(deviceID, 48));
        // The device reply must echo the user and session from the first reply. A mismatch is
        // treated as a session change, not as a malformed response.
        if (!user.equals(text(device, "user_id")) || !session.equals(text(device, "session_id"))) {
            close(); throw fail(Kind.SESSION_CHANGED, false);
        }
        // After the first verify, the device ID is pinned as well.
        if (identity != null && (!identity.userID.equals(user)
                || !identity.sessionID.equals(session) || !identity.deviceID.equals(deviceID))) {
            close(); throw fail(Kind.SESSION_CHANGED, false);
        }
        identity = new ViewerStore.Identity(user, session, deviceID);
        // A final guard makes sure the token pair was not replaced while the two requests ran.
        guard();
        return identity;
    }

    /** Fetches and strictly validates the composite catalog. */
    public synchronized ViewerStore.Catalog catalog() throws Failure {
        // verify runs on both sides of the fetch, so a catalog fetched across a session or device
        // change is never returned. The native-header flag makes the reply carry a single nosniff
        // header.
        verify();
        ViewerStore.Catalog value = parseCatalog(request(
                "/v1/viewer/store/catalog", body("store", "GOOGLE"), false, true));
        verify();
        return value;
    }

    /** Prepares one fresh checkout and refuses any later checkout SIK replay. */
    public synchronized ViewerStore.Checkout checkout(ViewerStore.Command command, String owner)
            throws Failure {
        // Only CHECKOUT commands are accepted. The owner is verified before once() reserves the
        // key, so an owner mismatch leaves the key unreserved. Once reserved, any second checkout
        // with that key fails CONFIG before the network is touched.
        input(command != null && "CHECKOUT".equals(command.operation));
        verifyOwner(owner); once(command);
        JsonObject data;
        try { data = requestRaw("/v1/viewer/store/checkout",
                command.bytes(), true, true); } catch (Failure rejected) {
            // A NOT_ELIGIBLE or OTHER_STORE refusal of a dispatched checkout is rebuilt with
            // checkoutRefused set. afterWrite then marks this and every other failure from this
            // point as dispatched.
            if (rejected.writeDispatched && (rejected.kind == Kind.NOT_ELIGIBLE
                    || rejected.kind == Kind.OTHER_STORE)) {
                throw afterWrite(new Failure(rejected.kind, true, true));
            }
            throw afterWrite(rejected);
        }
        try {
            // parseCheckout binds the reply to this exact command. The owner is checked again
            // afterwards, so a result that outlived its session is not returned.
            ViewerStore.Checkout value = parseCheckout(data, command);
            verifyOwner(owner);
            return value;
        } catch (Failure failure) { throw afterWrite(failure); }
    }

    /** Submits one VERIFY or RESTORE command. */
    public synchronized ViewerStore.Grant submit(
            ViewerStore.Command command, ViewerStore.Checkout checkout, String owner) throws Failure {
        // Plain submission with no dispatch callback and no recovery allowance, so the key must
        // not have been used by this instance.
        return submitPayment(command, checkout, owner, false, null);
    }

    /** Submits one prepared payment command once the dispatch callback allows it. */
    public synchronized ViewerStore.Grant submitPreparedPayment(
            ViewerStore.Command command, ViewerStore.Checkout checkout, String owner,
            BooleanSupplier markWriteDispatched) throws Failure {
        // The callback is required here. submitPayment runs it after the duplicate-key check and
        // before recording the key; if it returns false, nothing is recorded or sent.
        input(markWriteDispatched != null);
        return submitPayment(command, checkout, owner, false, markWriteDispatched);
    }

    /** Looks up the receipt of a payment command and resubmits the same command when none exists. */
    public synchronized ViewerStore.Receipt recoverPayment(
            ViewerStore.Command command, ViewerStore.Checkout checkout, String owner,
            BooleanSupplier originalStillWritable) throws Failure {
        // The receipt is looked up first. Only NOT_FOUND leads to a resubmission, made in recovery
        // mode with originalStillWritable as the dispatch callback. The resulting Receipt uses the
        // grant status as its state and carries no checkout.
        requirePayment(command, checkout); input(originalStillWritable != null);
        verifyOwner(owner);
        JsonObject data;
        try { data = receiptData(command); } catch (Failure expected) {
            if (expected.kind != Kind.NOT_FOUND) throw expected;
            ViewerStore.Grant grant = submitPayment(command,
                    checkout, owner, true, originalStillWritable);
            return new ViewerStore.Receipt(grant.grantStatus, null, grant);
        }
        ViewerStore.Receipt value = parseReceipt(data, command, checkout); verifyOwner(owner);
        return value;
    }

    /**
     * Shared by submit, submitPreparedPayment and recoverPayment. The steps are: validate the
     * command and checkout binding, verify the owner, check and record the key, send to the
     * operation's route, parse the grant, and verify the owner again.
     */
    private ViewerStore.Grant submitPayment(
            ViewerStore.Command command, ViewerStore.Checkout checkout, String owner,
            boolean recovery, BooleanSupplier markWriteDispatched) throws Failure {
        requirePayment(command, checkout);
        verifyOwner(owner);
        // Uses the same key format as once(), so checkout and payment reservations share one map
        // without colliding across operations.
        String scoped = command.operation + ":" + command.idempotencyKey;
        String previous = writes.get(scoped);
        // Because && binds tighter than ||, a first send needs no entry, while recovery also
        // accepts an entry whose hash matches. For example, a VERIFY key first sent with hash h
        // may go again in recovery only with hash h. Any other hash, or a non-recovery call, fails
        // CONFIG.
        input(previous == null || recovery && previous.equals(command.requestSHA256));
        input(markWriteDispatched == null || markWriteDispatched.getAsBoolean());
        // The key is recorded before the request, so a timeout or exception still counts as an
        // attempt.
        writes.put(scoped, command.requestSHA256);
        try {
            // The route is the operation lower-cased with the root locale, so VERIFY posts to
            // /v1/viewer/store/verify and RESTORE to /v1/viewer/store/restore.
            ViewerStore.Grant value = parseGrant(requestRaw("/v1/viewer/store/"
                    + command.operation.toLowerCase(Locale.ROOT), command.bytes(), true, true),
                    command, checkout);
            verifyOwner(owner);
            return value;
        } catch (Failure failure) { throw afterWrite(failure); }
    }

    /**
     * Fails CONFIG unless the command revalidates, is VERIFY or RESTORE, and agrees with
     * checkoutBound about the checkout.
     */
    private static void requirePayment(ViewerStore.Command command, ViewerStore.Checkout checkout)
            throws Failure {
        input(validCommand(command)
                && one(command.operation, "VERIFY", "RESTORE")
                && checkoutBound(command, checkout));
    }

    /** Fetches the exact receipt and reconciles it against either the command or at most one checkout. */
    public synchronized ViewerStore.Receipt receipt(
            ViewerStore.Command command, ViewerStore.Checkout checkout, String owner) throws Failure {
        // Accepts any valid operation, CHECKOUT included. A null checkout is allowed; parseReceipt
        // decides whether that is acceptable for the returned state.
        input(validCommand(command)); verifyOwner(owner);
        ViewerStore.Receipt value = parseReceipt(receiptData(command), command, checkout);
        verifyOwner(owner); return value;
    }
    /**
     * Sent as a read, so failures never report writeDispatched. The command is identified by its
     * operation, idempotency key and body hash.
     */
    private JsonObject receiptData(ViewerStore.Command command) throws Failure {
        return request("/v1/viewer/store/receipt", body("operation", command.operation,
                "idempotency_key", command.idempotencyKey, "request_sha256", command.requestSHA256),
                false, true);
    }
    /**
     * The owner must be an ID of at most 128 characters and equal the freshly verified user. A
     * mismatch closes the client, since later calls would act for another account.
     */
    private void verifyOwner(String owner) throws Failure {
        input(id(owner, 128));
        ViewerStore.Identity current = verify();
        if (!owner.equals(current.userID)) { close(); throw fail(Kind.SESSION_CHANGED, false); }
    }

    /**
     * Used only for checkouts. A repeated key fails CONFIG even when the body hash is identical,
     * because no recovery path exists here.
     */
    private void once(ViewerStore.Command command) throws Failure {
        input(validCommand(command));
        String key = command.operation + ":" + command.idempotencyKey;
        input(!writes.containsKey(key)); writes.put(key, command.requestSHA256);
    }

    /**
     * RESTORE must come without a checkout. Any other operation is read as a VERIFY body, whose
     * checkout_id and request_checkout_sha256 must equal the checkout's. A null checkout, missing
     * fields or a parse error yields false instead of throwing.
     */
    private static boolean checkoutBound(
            ViewerStore.Command command, ViewerStore.Checkout checkout) {
        try {
            if ("RESTORE".equals(command.operation)) return checkout == null;
            JsonObject body = object(parse(command.bytes()));
            return checkout != null && checkout.checkoutID.equals(text(body, "checkout_id"))
                    && checkout.requestSHA256.equals(text(body, "request_checkout_sha256"));
        } catch (Exception mismatch) { return false; }
    }

    /**
     * Once a write may have left the device, a malformed reply no longer proves it had no effect.
     * INVALID_RESPONSE therefore becomes UNKNOWN, writeDispatched is forced true, and
     * checkoutRefused is kept.
     */
    private static Failure afterWrite(Failure expected) {
        return new Failure(expected.kind == Kind.INVALID_RESPONSE ? Kind.UNKNOWN : expected.kind, true, expected.checkoutRefused);
    }

    /** Builds one operation command from a canonical checked body. */
    public static ViewerStore.Command command(String operation, JsonObject body) throws Failure {
        // The bytes come from Gson's serialization of the caller's object. Its property order
        // therefore fixes both the sent body and its SHA-256.
        return original(operation, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Builds a command from the exact body bytes after validating them for the operation. */
    public static ViewerStore.Command original(String operation, byte[] body) throws Failure {
        try {
            // The 32 KiB cap is the same limit requestRaw enforces on outgoing bodies.
            input(body != null && body.length <= 32 * 1024
                    && one(operation, "CHECKOUT", "VERIFY", "RESTORE"));
            // Structural faults found by parse, object or text surface as INVALID_RESPONSE through
            // the catch below. Rule failures checked by input surface as CONFIG. The key must be
            // SIK- followed by 32 lowercase hex digits.
            JsonObject object = object(parse(body)); String id = text(object, "idempotency_key");
            input(typed(id, "SIK-"));
            switch (operation) {
                // A checkout body has exactly four keys. The product code is checked by product
                // and the store product ID by token, with a 160-byte limit.
                case "CHECKOUT": exact(object, "store", "product_code",
                        "store_product_id", "idempotency_key");
                    input("GOOGLE".equals(text(object, "store"))
                            && product(text(object, "product_code"))
                            && token(text(object, "store_product_id"), 160)); break;
                // A verify body names its checkout as SCO- plus 32 lowercase hex digits, and
                // carries that checkout's request hash as 64 lowercase hex digits.
                case "VERIFY": exact(object, "checkout_id", "idempotency_key",
                        "transaction_evidence", "request_checkout_sha256");
                    input(typed(text(object, "checkout_id"), "SCO-")
                            && hash(text(object, "request_checkout_sha256")));
                    evidence(text(object, "transaction_evidence")); break;
                // Reached only by RESTORE, because the operation was limited to three values
                // above.
                default: exact(object, "store", "idempotency_key", "transaction_evidence");
                    input("GOOGLE".equals(text(object, "store")));
                    evidence(text(object, "transaction_evidence")); break;
            }
            // The hash is taken over the exact bytes received, not a re-serialization. Any
            // non-Failure exception, such as a bad UTF-8 sequence, becomes CONFIG.
            return new ViewerStore.Command(operation, id, body, sha256(body));
        } catch (Failure expected) { throw expected; }
        catch (Exception invalid) { throw fail(Kind.CONFIG, false); }
    }

    /** Revalidates a command's body hash and idempotency key. */
    public static boolean validCommand(ViewerStore.Command command) {
        // The stored hash is recomputed and the body is fully re-run through original. The key
        // parsed from the bytes must equal the command's field. Any exception or mismatch yields
        // false.
        try {
            return command != null
                    && sha256(command.bytes()).equals(command.requestSHA256)
                    && original(command.operation, command.bytes())
                    .idempotencyKey.equals(command.idempotencyKey);
        } catch (Exception rejected) { return false; }
    }
    /**
     * Evidence must be non-empty and at most 24 KiB when encoded as UTF-8.
     */
    private static void evidence(String data) throws Failure {
        input(!data.isEmpty()
                && data.getBytes(StandardCharsets.UTF_8).length <= 24 * 1024);
    }
    /** Lowercase SHA-256 of exact bytes. */
    public static String sha256(byte[] bytes) throws Exception {
        // Each digest byte is masked with 0xff so negative bytes print as 00 to ff. The result is
        // always 64 lowercase hex characters, which is the form hash() accepts.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Serializes with Gson before sending; used for reads built by body() or empty objects.
     */
    private JsonObject request(String route, JsonObject body, boolean write, boolean nativeHeaders)
            throws Failure {
        return requestRaw(route, body.toString().getBytes(StandardCharsets.UTF_8), write, nativeHeaders);
    }

    private JsonObject requestRaw(String route, byte[] body, boolean write, boolean nativeHeaders)
            throws Failure {
        // This first guard supplies the token pair used in the bearer header.
        FavoriteAccountPager.Tokens peek = guard();
        input(base != null && body.length <= 32 * 1024);
        // A fresh ID per call; the reply must echo it both in a header and in the envelope.
        String requestID = "VST-" + UUID.randomUUID();
        Request.Builder requestBuilder = new Request.Builder().url(base + route)
                .header("Authorization", "Bearer " + peek.access)
                .header("X-Request-ID", requestID)
                .header("Cache-Control", "no-store").header("Pragma", "no-cache")
                .post(RequestBody.create(
                        MediaType.get("application/json; charset=utf-8"), body));
        // The catalog version header is sent only on the catalog and checkout routes.
        if ("/v1/viewer/store/catalog".equals(route) || "/v1/viewer/store/checkout".equals(route)) {
            requestBuilder.header("X-VD-Store-Catalog-Version", "3");
        }
        Request request = requestBuilder.build();
        boolean dispatched = false;
        try {
            // The call is published to active before closed is read. A close racing from another
            // thread either sees the call and cancels it, or has already set closed, which is
            // caught here.
            guard(); Call owned = HTTP.newCall(request); active = owned;
            if (closed) { owned.cancel(); throw fail(Kind.SESSION_CHANGED, false); }
            // dispatched turns true only for writes and only after the closed check. A failure
            // before this point reports the write as not sent.
            dispatched = write;
            try (Response response = owned.execute()) {
                guard();
                ResponseBody responseBody = response.body();
                // The reply must declare an application/json media type; parameters such as
                // charset are not checked.
                valid(responseBody != null && responseBody.contentType() != null
                        && "application".equals(responseBody.contentType().type())
                        && "json".equals(responseBody.contentType().subtype()));
                // Each header must appear exactly once with exactly this value. A repeated or
                // missing header fails.
                valid(single(response, "Cache-Control", "no-store")
                        && single(response, "Pragma", "no-cache")
                        && single(response, "X-Request-ID", requestID)
                        && (!nativeHeaders || single(response,
                        "X-Content-Type-Options", "nosniff")));
                // A length of -1 means unknown and is allowed, but the read loop still enforces
                // the cap.
                valid(responseBody.contentLength() < 0
                        || responseBody.contentLength() <= 64 * 1024);
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                try (InputStream in = responseBody.byteStream()) {
                    byte[] buffer = new byte[2048]; int count;
                    while ((count = in.read(buffer)) != -1) {
                        // The cap is checked before each chunk is kept. With 64,512 bytes read, a
                        // further 2,048-byte chunk would reach 66,560 and fail.
                        valid(raw.size() + count <= 64 * 1024); raw.write(buffer, 0, count);
                    }
                }
                JsonObject envelope = object(parse(raw.toByteArray()));
                // Exactly seven envelope keys are allowed.
                exact(envelope, "success", "code", "message", "message_key",
                        "timestamp", "request_id", "data");
                // The envelope timestamp may carry 0 to 9 fraction digits. It is validated only;
                // its value is not used.
                utc(text(envelope, "timestamp"), false);
                valid(requestID.equals(text(envelope, "request_id")));
                long complete = number(envelope, "code");
                // A failure envelope must have null data and a message equal to its message_key.
                // error() maps the HTTP status, numeric code and key together, and any combination
                // it does not know throws INVALID_RESPONSE.
                if (!bool(envelope, "success")) {
                    valid(envelope.get("data").isJsonNull());
                    String code = text(envelope, "message_key");
                    valid(code.equals(text(envelope, "message")));
                    throw fail(error(response.code(), complete, code), write && dispatched);
                }
                // A success envelope must come with HTTP 200 and these exact code, message and key
                // values.
                valid(response.code() == 200 && complete == 10_000
                        && "Success".equals(text(envelope, "message"))
                        && "SUCCESS".equals(text(envelope, "message_key")));
                // A last guard after reading means data is returned only if the session stayed
                // current for the whole call.
                JsonObject data = object(envelope.get("data")); guard(); return data;
            }
        } catch (Failure failure) {
            // Any failure while closed, or after a revision change, is reported as
            // SESSION_CHANGED, keeping the dispatched flag for writes.
            if (closed || revision != SessionPairChanges.revision()) {
                throw fail(Kind.SESSION_CHANGED, write && dispatched);
            }
            // A malformed reply to a dispatched write becomes UNKNOWN, because the server may
            // already have applied it.
            if (write && dispatched && failure.kind == Kind.INVALID_RESPONSE) {
                throw fail(Kind.UNKNOWN, true);
            }
            // Other failures pass through as they are; those built from error() already carry
            // write && dispatched.
            throw failure;
        }
        catch (Exception failure) {
            // Covers I/O errors, cancellation and parse exceptions. guard runs first, so a cancel
            // caused by close() is reported with guard's kind.
            try { guard(); } catch (Failure typed) {
                throw fail(typed.kind, write && dispatched);
            }
            // Otherwise a dispatched write is UNKNOWN, and anything else is INVALID_RESPONSE.
            throw fail(write && dispatched ? Kind.UNKNOWN : Kind.INVALID_RESPONSE, write && dispatched);
        } finally { active = null; }
    }

    /**
     * The order is: open, revision and scope checks; then the current pair; then the same checks
     * again plus equality with the captured pair. The first failure closes the client.
     */
    private FavoriteAccountPager.Tokens guard() throws Failure {
        if (closed || revision != SessionPairChanges.revision() || !scopeCurrent()) {
            close(); throw fail(Kind.SESSION_CHANGED, false);
        }
        try {
            FavoriteAccountPager.Tokens peek =
                    sessions == null ? null : sessions.current();
            // No session source, or no current pair, is UNAUTHENTICATED.
            if (peek == null) { close(); throw fail(Kind.UNAUTHENTICATED, false); }
            // The constructed Pair is discarded. If it or current() throws anything other than a
            // Failure, the client closes and reports UNAUTHENTICATED.
            new ViewerSessionOwner.Pair(peek.access, peek.refresh);
            // State is rechecked after current() returns, because close() or a revision change can
            // happen while it runs. Pairs are compared by string value.
            if (closed || revision != SessionPairChanges.revision() || !scopeCurrent()
                    || captured != null && (!captured.access.equals(peek.access)
                    || !captured.refresh.equals(peek.refresh))) {
                close(); throw fail(Kind.SESSION_CHANGED, false);
            }
            // Only the first successful guard captures the pair; later calls just compare against
            // it.
            if (captured == null) captured = peek; return peek;
        } catch (Failure propagated) {
            throw propagated;
        } catch (Exception stale) {
            close(); throw fail(Kind.UNAUTHENTICATED, false);
        }
    }
    /**
     * A null scope, or a supplier that throws, counts as ended.
     */
    private boolean scopeCurrent() {
        try { return scope != null && scope.getAsBoolean(); }
        catch (Exception rejected) { return false; }
    }
    /**
     * Not synchronized, so it can interrupt a synchronized operation running on another thread.
     * Repeat calls set the flag again and close the observation again, and any exception from that
     * is ignored.
     */
    @Override public void close() {
        closed = true; Call call = active; if (call != null) call.cancel();
        try { observation.close(); } catch (Exception ignored) { }
    }

    /**
     * Status, numeric code and key must all match a row. For example, 409 with 10502 and
     * PURCHASE_BOUND_TO_OTHER_USER gives BOUND_OTHER_OWNER, but 409 with 10502 and any other key
     * throws INVALID_RESPONSE.
     */
    private static Kind error(int http, long code, String key) throws Failure {
        if (http == 401 && code == 10101 && "ACCESS_TOKEN_INVALID_OR_EXPIRED".equals(key)) return Kind.UNAUTHENTICATED;
        if (http == 400 && code == 10201 && "INVALID_REQUEST".equals(key)) return Kind.DENIED;
        if (http == 409 && code == 10003 && "IDEMPOTENCY_PAYLOAD_CONFLICT".equals(key)) return Kind.CONFLICT;
        if (http == 422 && code == 10501 && "STORE_TRANSACTION_INVALID".equals(key)) return Kind.DENIED;
        if (http == 409 && code == 10502 && "PURCHASE_BOUND_TO_OTHER_USER".equals(key)) return Kind.BOUND_OTHER_OWNER;
        if (http == 422 && code == 10503 && "PRODUCT_NOT_FOUND".equals(key)) return Kind.PRODUCT_UNAVAILABLE;
        if (http == 409 && code == 10504 && "VIP_ALREADY_ACTIVE_OTHER_STORE".equals(key)) return Kind.OTHER_STORE;
        if (http == 409 && code == 10505 && "STORE_TRANSACTION_FACT_CONFLICT".equals(key)) return Kind.CONFLICT;
        if (http == 409 && code == 10530 && "STORE_CHECKOUT_EXPIRED".equals(key)) return Kind.EXPIRED;
        if (http == 409 && code == 10531 && "STORE_CHECKOUT_CHANGED".equals(key)) return Kind.CHANGED;
        if (http == 404 && code == 10532 && "STORE_RECEIPT_NOT_FOUND".equals(key)) return Kind.NOT_FOUND;
        if (http == 403 && code == 10534 && "STORE_PURCHASE_NOT_ELIGIBLE".equals(key)) return Kind.NOT_ELIGIBLE;
        // Only these two 503 combinations give UNKNOWN.
        if (http == 503 && ((code == 10002 && "SERVICE_UNAVAILABLE".equals(key))
                || code == 10102 && "AUTH_SERVICE_UNAVAILABLE".equals(key))) return Kind.UNKNOWN;
        throw fail(Kind.INVALID_RESPONSE, false);
    }
    /**
     * Non-empty, at most max UTF-8 bytes, and free of space, ASCII control characters and DEL, so
     * values cannot carry whitespace.
     */
    private static boolean token(String data, int max) {
        if (data == null || data.isEmpty() || data.getBytes(StandardCharsets.UTF_8).length > max) return false;
        for (char value : data.toCharArray()) if (value <= 0x20 || value == 0x7f) return false;
        return true;
    }
    /**
     * 1 to 128 characters from letters, digits, underscore, dot and dash.
     */
    private static boolean product(String value) { return value != null && value.matches("[A-Za-z0-9_.-]{1,128}"); }

    /** Parses the catalog body and rejects every malformed field. */
    public static ViewerStore.Catalog parseCatalog(JsonObject data) throws Failure {
        // The catalog must carry exactly six keys.
        exact(data, "store", "provider_app_namespace", "provider_environment",
                "products", "active_vip", "as_of");
        valid("GOOGLE".equals(text(data, "store"))
                && token(text(data, "provider_app_namespace"), 255)
                && token(text(data, "provider_environment"), 32));
        // as_of must have exactly three fraction digits. The product list may hold at most 128
        // entries.
        long asOf = utc(text(data, "as_of"), true); valid(data.get("products").isJsonArray()
                && data.getAsJsonArray("products").size() <= 128);
        List<ViewerStore.Product> products = new ArrayList<>(); Set<String> skus = new HashSet<>();
        // The first product decides whether purchase_allowed appears. Every later product must
        // follow it, so a list where only the second item has the field fails.
        Boolean withPurchaseAllowed = null;
        for (JsonElement value : data.getAsJsonArray("products")) {
            JsonObject item = object(value);
            boolean withField = item.has("purchase_allowed");
            if (withPurchaseAllowed != null) valid(withPurchaseAllowed == withField);
            else withPurchaseAllowed = withField;
            if (withField) {
                // exactCatalogProduct strips the drama-only extras before the exact key check.
                exactCatalogProduct(item, "product_code", "store_product_id", "product_type",
                        "market_code", "total_coins", "subscription_period",
                        "purchase_allowed");
                bool(item, "purchase_allowed");
            } else exactCatalogProduct(item, "product_code", "store_product_id", "product_type",
                    "market_code", "total_coins", "subscription_period");
            String code = text(item, "product_code");
            String type = text(item, "product_type");
            String period = nullable(item, "subscription_period");
            String market = nullable(item, "market_code");
            String coins = amount(item, "total_coins");
            // Store product IDs must be unique across the list. A market code, when present, is an
            // upper-case code of 1 to 16 characters.
            valid(product(code) && token(text(item, "store_product_id"), 160)
                    && skus.add(text(item, "store_product_id"))
                    && (market == null || market.matches("[A-Z][A-Z0-9_]{0,15}")));
            // DRAMA items may use any valid code except the two fixed ones, with "0" coins and no
            // period. vd.coins.usd20 must be COINS with "380" coins and no period.
            // vd.vip.monthly.usd20 must be VIP with "0" coins and period P1M. Any other code
            // fails.
            valid("DRAMA".equals(type) ? wholeCode(code) && "0".equals(coins) && period == null
                    : "vd.coins.usd20".equals(code) ? "COINS".equals(type)
                    && "380".equals(coins) && period == null
                    : "vd.vip.monthly.usd20".equals(code) && "VIP".equals(type)
                    && "0".equals(coins) && "P1M".equals(period));
            products.add(new ViewerStore.Product(item));
        }
        // active_vip is either JSON null or an object of four keys whose expiry falls strictly
        // after the catalog's as_of.
        if (!data.get("active_vip").isJsonNull()) {
            JsonObject vip = object(data.get("active_vip"));
            exact(vip, "store", "expires_at", "store_product_id", "provider_app_namespace");
            String store = text(vip, "store");
            String product = nullable(vip, "store_product_id");
            String namespace = nullable(vip, "provider_app_namespace");
            valid(one(store, "GOOGLE", "APPLE") && utc(text(vip, "expires_at"), true) > asOf
                    && (product == null || token(product, 160))
                    && (namespace == null || token(namespace, 255)));
        }
        return new ViewerStore.Catalog(data, products);
    }

    /** Rejects every response field that does not exactly bind the fresh command. */
    public static ViewerStore.Checkout parseCheckout(JsonObject data, ViewerStore.Command command)
            throws Failure {
        // exactProduct uses product_type to decide whether drama_id is an extra required key; the
        // listed keys must then match exactly.
        valid(validCommand(command) && "CHECKOUT".equals(command.operation));
        exactProduct(data, "product_type", "checkout_id", "idempotency_key",
                "request_sha256", "store", "product_code", "store_product_id",
                "product_type", "store_account_binding", "provider_app_namespace",
                "provider_environment", "created_at", "expires_at", "as_of");
        // The request bytes are parsed again so the reply's product code and store product ID can
        // be compared with what was actually sent.
        JsonObject request; try { request = object(parse(command.bytes())); }
        catch (Exception stale) { throw fail(Kind.INVALID_RESPONSE, false); }
        String code = text(data, "product_code");
        long created = utc(text(data, "created_at"), true);
        long expires = utc(text(data, "expires_at"), true);
        long asOf = utc(text(data, "as_of"), true);
        // The account binding must be lowercase version-4 UUID text. The lifetime must be positive
        // and at most 120,000 ms: created 12:00:00.000 with expiry 12:02:00.000 passes, but
        // 12:02:00.001 fails. as_of may not precede created_at.
        valid(typed(text(data, "checkout_id"), "SCO-")
                && command.idempotencyKey.equals(text(data, "idempotency_key"))
                && command.requestSHA256.equals(text(data, "request_sha256"))
                && "GOOGLE".equals(text(data, "store"))
                && text(request, "product_code").equals(code)
                && text(request, "store_product_id").equals(text(data, "store_product_id"))
                && binding(code, text(data, "product_type"))
                && text(data, "store_account_binding").matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                && token(text(data, "provider_app_namespace"), 255)
                && token(text(data, "provider_environment"), 32)
                && expires > created && expires - created <= 120_000 && asOf >= created);
        // The expiry in epoch milliseconds is passed separately, alongside the raw object.
        return new ViewerStore.Checkout(data, expires);
    }

    /** Reconciles a VERIFY or RESTORE grant against its command and checkout. */
    public static ViewerStore.Grant parseGrant(
            JsonObject data, ViewerStore.Command command, ViewerStore.Checkout checkout) throws Failure {
        // The command and checkout must satisfy the same binding rules submitPayment checked
        // before sending.
        valid(validCommand(command) && one(command.operation, "VERIFY", "RESTORE")
                && checkoutBound(command, checkout));
        exactProduct(data, "grant_type", "operation", "idempotency_key",
                "request_sha256", "checkout_id", "store", "product_code",
                "store_product_id", "provider_transaction_id", "order_id",
                "grant_type", "grant_id", "grant_status", "coins_granted",
                "vip_period_start", "vip_period_end", "granted_at",
                "completion_action");
        // checkout_id is null for RESTORE, and grant_id is null for payment conflicts.
        String checkoutID = nullable(data, "checkout_id"), code = text(data, "product_code");
        String type = text(data, "grant_type"), grantID = nullable(data, "grant_id");
        String start = nullable(data, "vip_period_start"), end = nullable(data, "vip_period_end");
        String status = text(data, "grant_status"), action = text(data, "completion_action");
        // granted_at is validated for format only.
        String coins = amount(data, "coins_granted"); utc(text(data, "granted_at"), true);
        // The reply must echo the command's operation, key and hash. Transaction and order IDs
        // must be IDs of at most 48 characters, and binding() ties the grant type to the product
        // code.
        valid(command.operation.equals(text(data, "operation"))
                && command.idempotencyKey.equals(text(data, "idempotency_key"))
                && command.requestSHA256.equals(text(data, "request_sha256"))
                && "GOOGLE".equals(text(data, "store")) && product(code)
                && token(text(data, "store_product_id"), 160)
                && id(text(data, "provider_transaction_id"), 48)
                && id(text(data, "order_id"), 48) && binding(code, type));
        // For VERIFY, the checkout ID, product code, store product ID and drama ID must all match
        // the checkout, with drama_id treated as null when absent. For RESTORE, checkout_id must
        // be null.
        valid("VERIFY".equals(command.operation) ? checkout != null
                && checkout.checkoutID.equals(checkoutID)
                && checkout.productCode.equals(code)
                && checkout.storeProductID.equals(text(data, "store_product_id"))
                && Objects.equals(checkout.dramaID, data.has("drama_id")
                ? text(data, "drama_id") : null)
                : checkoutID == null);
        // PAYMENT_CONFLICT is allowed only for VIP, with no grant ID, "0" coins, no period and
        // action NONE. Otherwise the status must be GRANTED with a grant ID. COINS then needs
        // "380" coins and the consume action; DRAMA needs "0" coins. VIP needs a start strictly
        // before its end.
        if ("PAYMENT_CONFLICT".equals(status)) valid("VIP".equals(type)
                && grantID == null && "0".equals(coins)
                && start == null && end == null && "NONE".equals(action));
        else { valid("GRANTED".equals(status) && id(grantID, 48)); valid("COINS".equals(type)
                ? "380".equals(coins) && start == null && end == null
                && "GOOGLE_CONSUME".equals(action)
                : "DRAMA".equals(type) ? "0".equals(coins) && start == null && end == null
                && one(action, "GOOGLE_ACK", "NONE")
                : "0".equals(coins) && start != null && end != null
                && utc(start, true) < utc(end, true)
                && one(action, "GOOGLE_ACK", "NONE")); }
        return new ViewerStore.Grant(data);
    }

    /** Parses a PENDING, OWNER_CONFLICT, REFUNDED, checkout, or grant receipt strictly. */
    public static ViewerStore.Receipt parseReceipt(
            JsonObject data, ViewerStore.Command command, ViewerStore.Checkout expected) throws Failure {
        // The receipt must echo the command's operation, key and hash. Its state then decides
        // which of checkout and grant may be non-null.
        exact(data, "operation", "idempotency_key", "request_sha256", "state", "checkout", "grant");
        valid(command.operation.equals(text(data, "operation"))
                && command.idempotencyKey.equals(text(data, "idempotency_key"))
                && command.requestSHA256.equals(text(data, "request_sha256")));
        String state = text(data, "state");
        // PENDING carries neither a checkout nor a grant.
        if ("PENDING".equals(state)) {
            valid(data.get("checkout").isJsonNull() && data.get("grant").isJsonNull());
            return new ViewerStore.Receipt(state, null, null);
        }
        // OWNER_CONFLICT and REFUNDED are accepted only for RESTORE commands with no expected
        // checkout.
        if (one(state, "OWNER_CONFLICT", "REFUNDED")) {
            valid("RESTORE".equals(command.operation) && expected == null
                    && data.get("checkout").isJsonNull() && data.get("grant").isJsonNull());
            return new ViewerStore.Receipt(state, null, null);
        }
        // A CHECKOUT receipt must be PREPARED. When an expected checkout is given, its JSON must
        // equal the returned one exactly.
        if ("CHECKOUT".equals(command.operation)) {
            valid("PREPARED".equals(state) && data.get("grant").isJsonNull());
            ViewerStore.Checkout checkout = parseCheckout(object(data.get("checkout")), command);
            if (expected != null) valid(expected.json().equals(checkout.json()));
            return new ViewerStore.Receipt(state, checkout, null);
        }
        // A payment receipt must be GRANTED or PAYMENT_CONFLICT, and that state must equal the
        // status inside the grant.
        valid(one(state, "GRANTED", "PAYMENT_CONFLICT") && data.get("checkout").isJsonNull());
        ViewerStore.Grant grant = parseGrant(object(data.get("grant")), command, expected);
        valid(state.equals(grant.grantStatus));
        return new ViewerStore.Receipt(state, null, grant);
    }

    /**
     * The array must be present and hold at most 128 distinct strings, each an upper-case token of
     * at most 64 characters. requireOne additionally forbids an empty list.
     */
    private static void tokens(JsonElement value, boolean requireOne) throws Failure {
        valid(value != null && value.isJsonArray() && value.getAsJsonArray().size() <= 128);
        Set<String> values = new HashSet<>();
        for (JsonElement item : value.getAsJsonArray()) {
            valid(item.isJsonPrimitive() && item.getAsJsonPrimitive().isString());
            String text = item.getAsString();
            valid(text.matches("[A-Z][A-Z0-9_]{0,63}") && values.add(text));
        } valid(!requireOne || !values.isEmpty());
    }
    /**
     * A host is required, with no user info, query or fragment, and the path must pass
     * ViewerApiAddress.validBasePath. https is always allowed; http only for three local hosts.
     * One trailing slash is removed, so a path ending "/api/" becomes "/api".
     */
    private static String base(String data) {
        try { URI uri = new URI(data);
            if (uri.getHost() == null || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || !ViewerApiAddress.validBasePath(uri)) return null;
            if (!"https".equals(uri.getScheme()) && !("http".equals(uri.getScheme())
                    && one(uri.getHost(), "localhost", "127.0.0.1", "10.0.2.2"))) return null;
            return data.endsWith("/") ? data.substring(0, data.length() - 1) : data;
        } catch (Exception invalid) { return null; }
    }
    /**
     * The header must occur exactly once with exactly this value.
     */
    private static boolean single(Response response, String name, String value) {
        return response.headers(name).size() == 1 && value.equals(response.header(name));
    }
    /**
     * Arguments are read as key and value pairs, so callers pass an even count.
     */
    private static JsonObject body(String... values) {
        JsonObject result = new JsonObject();
        for (int i = 0; i < values.length; i += 2) result.addProperty(values[i], values[i + 1]);
        return result;
    }
    private static Failure fail(Kind kind, boolean dispatched) { return new Failure(kind, dispatched); }
    /**
     * Caller-side and local precondition failures are reported as CONFIG.
     */
    private static void input(boolean valid) throws Failure { if (!valid) throw fail(Kind.CONFIG, false); }
    /**
     * Server-reply checks report INVALID_RESPONSE; the same helper also checks local bodies inside
     * parse and text.
     */
    private static void valid(boolean value) throws Failure { if (!value) throw fail(Kind.INVALID_RESPONSE, false); }
    /**
     * max is placed in the pattern's bound, so id(value, 48) accepts 1 to 48 characters.
     */
    private static boolean id(String value, int max) { return value != null && value.matches("[A-Za-z0-9_-]{1," + max + "}"); }
    /**
     * The prefix must be followed by exactly 32 lowercase hex digits.
     */
    private static boolean typed(String value, String prefix) { return value != null && value.matches(prefix + "[0-9a-f]{32}"); }
    private static boolean hash(String value) { return value != null && value.matches("[0-9a-f]{64}"); }
    /**
     * A null value never matches, because each allowed value is compared against it.
     */
    private static boolean one(String value, String... values) {
        for (String allowed : values) if (allowed.equals(value)) return true;
        return false;
    }
    private static JsonObject object(JsonElement value) throws Failure {
        valid(value != null && value.isJsonObject()); return value.getAsJsonObject();
    }
    /**
     * Any valid product code except the two fixed coin and VIP codes.
     */
    private static boolean wholeCode(String code) {
        return product(code) && !one(code, "vd.coins.usd20", "vd.vip.monthly.usd20");
    }
    /**
     * DRAMA accepts codes that wholeCode allows; COINS and VIP each accept one fixed code; any
     * other type is false.
     */
    private static boolean binding(String code, String type) {
        return "DRAMA".equals(type) ? wholeCode(code)
                : "COINS".equals(type) ? "vd.coins.usd20".equals(code)
                : "VIP".equals(type) && "vd.vip.monthly.usd20".equals(code);
    }
    /**
     * A title must be non-empty, at most 1,020 UTF-8 bytes, and free of ISO control characters.
     */
    private static boolean displayTitle(String value) {
        if (value == null || value.isEmpty()
                || value.getBytes(StandardCharsets.UTF_8).length > 1020) return false;
        for (char character : value.toCharArray()) if (Character.isISOControl(character)) return false;
        return true;
    }
    /**
     * DRAMA items also carry drama_title and owned. If owned is true, purchase_allowed must be
     * present and false. Both extras are removed from a deep copy, so the caller's object is
     * unchanged, and exactProduct then removes drama_id.
     */
    private static void exactCatalogProduct(JsonObject source, String... keys) throws Failure {
        JsonObject product = source;
        if ("DRAMA".equals(text(source, "product_type"))) {
            valid(displayTitle(text(source, "drama_title"))); bool(source, "owned");
            valid(!source.get("owned").getAsBoolean() || (source.has("purchase_allowed")
                    && !source.get("purchase_allowed").getAsBoolean()));
            product = source.deepCopy(); product.remove("drama_title"); product.remove("owned");
        }
        exactProduct(product, "product_type", keys);
    }
    /**
     * For DRAMA, drama_id must be an ID of at most 48 characters and is the one extra key allowed
     * beyond keys.
     */
    private static void exactProduct(JsonObject source, String typeField, String... keys) throws Failure {
        if ("DRAMA".equals(text(source, typeField))) {
            valid(id(text(source, "drama_id"), 48));
            JsonObject copy = source.deepCopy(); copy.remove("drama_id"); exact(copy, keys);
        } else exact(source, keys);
    }
    /**
     * Matching the size and then checking each key's presence means no extra keys are allowed,
     * provided the listed keys are distinct.
     */
    private static void exact(JsonObject object, String... keys) throws Failure {
        valid(object.size() == keys.length);
        for (String key : keys) valid(object.has(key));
    }
    /**
     * Only JSON strings are accepted, and scalar then rejects unpaired surrogates.
     */
    private static String text(JsonObject object, String key) throws Failure {
        JsonElement value = object.get(key);
        valid(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString());
        String text = value.getAsString(); scalar(text); return text;
    }
    /**
     * The key must exist. JSON null gives null; anything else must be a string.
     */
    private static String nullable(JsonObject object, String key) throws Failure {
        valid(object.has(key)); return object.get(key).isJsonNull() ? null : text(object, key);
    }
    private static boolean bool(JsonObject object, String key) throws Failure {
        JsonElement value = object.get(key);
        valid(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean());
        return value.getAsBoolean();
    }
    /**
     * Allows up to 10 digits, with no sign, fraction or leading zero, and a value no larger than
     * 4,294,967,295. For example, "4294967296" passes the pattern but fails the bound.
     */
    private static long number(JsonObject object, String key) throws Failure {
        JsonElement value = object.get(key);
        valid(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                && value.getAsString().matches("0|[1-9][0-9]{0,9}"));
        long parsed = value.getAsLong(); valid(parsed <= 4_294_967_295L); return parsed;
    }
    /**
     * Up to 20 digits with no leading zero. "18446744073709551616" passes the pattern but exceeds
     * MAX.
     */
    private static String amount(JsonObject object, String key) throws Failure {
        String value = text(object, key);
        valid(value.matches("0|[1-9][0-9]{0,19}") && new BigInteger(value).compareTo(MAX) <= 0);
        return value;
    }
    /** Parses only strict service UTC instants and returns epoch milliseconds. */
    public static long utc(String text, boolean milliseconds) throws Failure {
        // Years run from 1000 to 9999. With milliseconds set, exactly three fraction digits are
        // required; otherwise 1 to 9 are allowed and cut or padded to three, so ".5" gives 500 ms
        // and ".123456" gives 123. The non-lenient calendar throws on values such as month 13,
        // which becomes INVALID_RESPONSE.
        valid(text != null);
        Matcher m = Pattern.compile("([1-9][0-9]{3})-([0-9]{2})-([0-9]{2})T([0-9]{2}):([0-9]{2}):([0-9]{2})"
                + (milliseconds ? "\\.([0-9]{3})" : "(?:\\.([0-9]{1,9}))?") + "Z").matcher(text);
        valid(m.matches()); try {
            GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
            // Moving the Gregorian change to the earliest date makes the calendar apply Gregorian
            // rules to every year. clear() resets any fields the matcher does not supply.
            c.setGregorianChange(new Date(Long.MIN_VALUE)); c.clear(); c.setLenient(false);
            c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
            String fraction = m.group(7);
            if (fraction != null) c.set(Calendar.MILLISECOND, Integer.parseInt((fraction + "000").substring(0, 3)));
            return c.getTimeInMillis();
        } catch (Exception invalid) { throw fail(Kind.INVALID_RESPONSE, false); }
    }
    /** Parses one strict UTF-8 JSON document with a bounded depth and duplicate-key rejection. */
    public static JsonElement parse(byte[] body) throws Exception {
        // Malformed or unmappable UTF-8 throws a CharacterCodingException; the calling code maps
        // it to its own failure kind. Content after the first value fails the END_DOCUMENT check.
        valid(body != null && body.length <= 64 * 1024);
        String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(body)).toString();
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setLenient(false); JsonElement value = read(reader, 0);
            valid(reader.peek() == JsonToken.END_DOCUMENT); return value;
        }
    }
    /**
     * depth must stay below 8, so values nest at most eight levels. Objects may hold at most 24
     * distinct keys and arrays at most 128 elements. A duplicate key fails instead of overwriting.
     */
    private static JsonElement read(JsonReader reader, int depth) throws Exception {
        valid(depth < 8); switch (reader.peek()) {
            case BEGIN_OBJECT: reader.beginObject(); JsonObject object = new JsonObject(); Set<String> keys = new HashSet<>();
                while (reader.hasNext()) { String key = reader.nextName(); scalar(key); valid(keys.add(key) && keys
                        .size() <= 24); object.add(key, read(reader, depth + 1)); } reader.endObject(); return object;
            case BEGIN_ARRAY: reader.beginArray(); JsonArray array = new JsonArray(); while (reader.hasNext()) {
                valid(array.size() < 128); array.add(read(reader, depth + 1)); } reader.endArray(); return array;
            case STRING: String text = reader.nextString(); scalar(text); return new JsonPrimitive(text);
            // Numbers must be non-negative integers of up to 10 digits, and are stored as
            // BigDecimal so no precision is lost.
            case NUMBER: String number = reader.nextString(); valid(number.matches("0|[1-9][0-9]{0,9}"));
                return new JsonPrimitive(new BigDecimal(number)); case BOOLEAN: return new JsonPrimitive(reader.nextBoolean());
            case NULL: reader.nextNull(); return JsonNull.INSTANCE; default: throw fail(Kind.INVALID_RESPONSE, false); }
    }
    /**
     * Each high surrogate must be followed by a low one, and a lone low surrogate fails. Text
     * therefore always forms valid UTF-16.
     */
    private static void scalar(String text) throws Failure {
        for (int i = 0; i < text.length();) { char value = text.charAt(i);
            if (Character.isHighSurrogate(value)) { valid(i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))); i += 2; }
            else { valid(!Character.isLowSurrogate(value)); i += 1; } }
    }
}
