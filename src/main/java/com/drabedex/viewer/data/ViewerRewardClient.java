/*
 * Talks to a reward backend for one viewer session pair: it confirms the session identity, reads
 * episode offers, creates one reward intent, reads receipts, and drives test-ad start and finish
 * calls. Every network step goes through request(), which calls guard() before and after the
 * exchange. guard() confirms the client is open, the pair revision is unchanged, the scope still
 * holds and the token pair equals the first one captured. Responses pass a bounded, strict JSON
 * reader and an exact envelope check, then the static parsers check offer, intent and receipt
 * shapes field by field. Public operations are synchronized; close() is not, so another thread or
 * the revision observer can cancel the in-flight call.
 */
package com.drabedex.viewer.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.playback.ViewerPlaybackJournal;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerApiAddress;
import com.drabedex.viewer.security.ViewerSessionOwner;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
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

/**
 * Reward-ad facade for one authenticated viewer session pair.
 * Session owner, API base, generation, and caller scope are captured once and
 * checked before/after every I/O step. The intent write is emitted at most
 * once per client.
 */
public final class ViewerRewardClient implements AutoCloseable {

    /**
     * Result categories carried by Failure: input() raises CONFIG for bad caller input, valid()
     * raises INVALID_RESPONSE for malformed server data, and error() maps recognised server error
     * triples to the rest.
     */
    public enum Kind {
        CONFIG,
        UNAUTHENTICATED,
        SESSION_CHANGED,
        DENIED,
        CHANGED,
        EXPIRED,
        DAILY_LIMIT,
        NOT_ELIGIBLE,
        CONFLICT,
        NOT_FOUND,
        RECEIPT_UPGRADE_REQUIRED,
        INVALID_RESPONSE,
        UNKNOWN
    }

    /**
     * Thrown for every failed operation; writeDispatched is true when a write request had reached
     * execute(), so the server may have applied it.
     */
    public static final class Failure extends Exception {
        public final Kind kind;
        public final boolean writeDispatched;

        public Failure(Kind kind, boolean writeDispatched) {
            super("Reward operation: " + kind);
            this.kind = kind;
            this.writeDispatched = writeDispatched;
        }

        /**
         * True only for a dispatched write that the server answered with an offer-changed or
         * offer-expired error (409 with 10440 or 10441 in error()).
         */
        public boolean certainRollback() {
            return writeDispatched && (kind == Kind.CHANGED || kind == Kind.EXPIRED);
        }
    }

    /**
     * The receipt route sends this header with value net-v1, and the response must echo it exactly
     * once when the outcome carries net_compensation and must omit it otherwise.
     */
    private static final String RECEIPT_ROUTE = "/v1/viewer/reward/receipt";
    private static final String RECEIPT_PROTOCOL_HEADER = "X-Viewer-Reward-Receipt";
    private static final String RECEIPT_NET_V1 = "net-v1";
    /**
     * 2^64 - 1, the inclusive upper bound for the decimal coin amounts checked by amount() and
     * validateNetCompensation().
     */
    private static final BigInteger MAX = new BigInteger("18446744073709551615");
    /**
     * Shared client with no cookies, no auth retry, no redirects, no connection retry and no
     * cache, so each request is one attempt; each phase may take 3 seconds and the whole call 5
     * seconds.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE).followRedirects(false)
            .followSslRedirects(false).retryOnConnectionFailure(false).cache(null)
            .connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS).callTimeout(5, TimeUnit.SECONDS).build();

    /**
     * Normalised by base(); null when the address was rejected, which request() turns into CONFIG
     * on first use rather than failing construction.
     */
    private final String base;
    private final FavoriteAccountPager.SessionSource sessions;
    private final BooleanSupplier scope;
    /**
     * Captured at field initialisation; any later change of the global revision makes guard()
     * close the client and report SESSION_CHANGED.
     */
    private final long revision = SessionPairChanges.revision();
    /**
     * Registration returned by SessionPairChanges.observe(this::close); released by close().
     */
    private final AutoCloseable observation;
    // Allows a single intent write per client.
    private final AtomicBoolean writeUsed = new AtomicBoolean(false);
    /**
     * First token pair seen by guard(); every later pair must match it exactly in both access and
     * refresh token.
     */
    private FavoriteAccountPager.Tokens captured;
    /**
     * Set by verify(); later verify() calls must report the same user, session and device or the
     * client closes.
     */
    private ViewerReward.Identity identity;
    /**
     * Call currently executing, volatile so close() on another thread can see and cancel it.
     */
    private volatile Call active;
    /**
     * Once set it is never cleared, so every later guard() fails with SESSION_CHANGED.
     */
    private volatile boolean closed;

    public static boolean usesTestPlacement(String provider, String placement) {
        return false;
    }

    static boolean routesToTestProvider(String base, String route, String session) {
        return false;
    }

    /**
     * Accepts only ca-app-pub- followed by 16 digits, a tilde and 10 digits; null gives false.
     */
    public static boolean adMobConfigured(String appID) {
        return appID != null && appID.matches("ca-app-pub-[0-9]{16}~[0-9]{10}");
    }

    /**
     * Requires both the provider and the placement literal; parseOffer uses it only when recorded
     * test offers are allowed, and parseIntent uses it to pick the expected ad unit.
     */
    private static boolean isTestPlacement(String provider, String placement) {
        return "TEST_REWARD".equals(provider)
                && "OVH_ANDROID_TEST_REWARD".equals(placement);
    }

    /** Starts a test ad for an intent; only usable against the test backend. */
    public synchronized String startTestAd(ViewerReward.Intent intent) throws Failure {
        // Rejected intents fail with CONFIG before any network traffic.
        requireTestIntent(intent);
        // Sent as a write so a failure after dispatch reports writeDispatched, and nosniff is
        // required on the response.
        JsonObject d = request("/v1/viewer/reward/test-ad/start",
                body("custom_data", intent.customData), true, true);
        exact(d, "challenge", "duration_seconds");
        String challenge = text(d, "challenge");
        // The challenge must be 1 to 2048 printable ASCII characters with no space, and the
        // advertised duration exactly 5 seconds.
        valid(challenge.matches("[!-~]{1,2048}")
                && number(d, "duration_seconds") == 5);
        return challenge;
    }

    public synchronized void finishTestAd(ViewerReward.Intent intent,
                                          String challenge) throws Failure {
        requireTestIntent(intent);
        // The same challenge pattern is enforced on the caller's value, so a bad challenge is
        // CONFIG here rather than INVALID_RESPONSE.
        input(challenge != null && challenge.matches("[!-~]{1,2048}"));
        JsonObject d = request("/v1/viewer/reward/test-ad/finish",
                body("custom_data", intent.customData, "challenge", challenge),
                true, true);
        exact(d, "completed");
        // A well-formed reply with completed false is still treated as INVALID_RESPONSE.
        valid(bool(d, "completed"));
    }

    private void requireTestIntent(ViewerReward.Intent intent) throws Failure {
        // Compares against the normalised base, so the test calls run only when this client was
        // built for the configured catalog address.
        input(BuildConfig.CATALOG_API_BASE_URL.equals(base)
                && intent != null && intent.unexpired()
                && usesTestPlacement(intent.provider, intent.placementID)
                && "OVH_TEST_REWARDED".equals(intent.adUnitID));
    }

    /** No independent scope. */
    public ViewerRewardClient(String base, FavoriteAccountPager.SessionSource sessions) {
        // Scope check that never ends the client.
        this(base, sessions, () -> true);
    }

    /**
     * @param scope checked before and after every I/O step; once it reports
     *              false, the client closes.
     */
    public ViewerRewardClient(String base,
                              FavoriteAccountPager.SessionSource sessions,
                              BooleanSupplier scope) {
        // An invalid address yields null here; construction still succeeds and the first request
        // fails with CONFIG.
        this.base = base(base);
        this.sessions = sessions;
        this.scope = scope;
        // Registered after revision was captured, so the check on the next line closes the client
        // if the pair changed in between and the observer missed it.
        observation = SessionPairChanges.observe(this::close);
        if (revision != SessionPairChanges.revision()) close();
    }

    /**
     * Exact account/session binding computed by the playback journal's own
     * pair-binding primitive.
     */
    public synchronized String binding() throws Failure {
        // The first guard() captures or checks the pair; the second confirms the pair did not
        // change while the binding was computed. A Failure passes through unchanged and any other
        // exception becomes CONFIG with no write.
        FavoriteAccountPager.Tokens pair = guard();
        try {
            String value = ViewerPlaybackJournal.pairBinding(pair.access, pair.refresh);
            guard();
            return value;
        } catch (Failure failure) { throw failure; }
        catch (Exception impossible) { throw fail(Kind.CONFIG, false); }
    }

    /** Read-only full authenticator plus device preflight for one session pair. */
    public synchronized ViewerReward.Identity verify() throws Failure {
        // Read-only call: empty JSON body, not a write, and nosniff not required.
        JsonObject context = request("/v1/auth/session_context",
                new JsonObject(), false, false);
        exact(context, "user_id", "session_id", "account_status", "roles", "permissions",
                "creator_status", "promoter_status");
        String userID = text(context, "user_id");
        String sessionID = text(context, "session_id");
        // User and session IDs are 1 to 128 safe characters, and the account must be ACTIVE or the
        // response is INVALID_RESPONSE.
        valid(id(userID, 128) && id(sessionID, 128)
                && "ACTIVE".equals(text(context, "account_status")));
        // A different user or session from an earlier verify() means the pair now belongs to
        // someone else, so the client closes for good.
        if (identity != null && (!identity.userID.equals(userID)
                || !identity.sessionID.equals(sessionID))) {
            close();
            throw fail(Kind.SESSION_CHANGED, false);
        }
        // Roles and permissions are only shape-checked; their values are not used here.
        tokens(context.get("roles"), true);
        // Roles must be non-empty, while permissions may be an empty array.
        tokens(context.get("permissions"), false);
        // Each status may be JSON null; when present it must be an ID of at most 64 characters.
        for (String key : new String[] {"creator_status", "promoter_status"}) {
            if (!context.get(key).isJsonNull()) valid(id(text(context, key), 64));
        }
        JsonObject device = request("/v1/auth/session_device_context",
                new JsonObject(), false, false);
        exact(device, "user_id", "session_id", "device_id");
        String deviceID = text(device, "device_id");
        valid(id(deviceID, 48));
        // The two responses must name the same user and session; a mismatch counts as a session
        // change, not a malformed reply.
        if (!userID.equals(text(device, "user_id"))
                || !sessionID.equals(text(device, "session_id"))) {
            close();
            throw fail(Kind.SESSION_CHANGED, false);
        }
        // Repeats the earlier-identity check now that the device ID is known as well.
        if (identity != null && (!identity.userID.equals(userID)
                || !identity.sessionID.equals(sessionID)
                || !identity.deviceID.equals(deviceID))) {
            close();
            throw fail(Kind.SESSION_CHANGED, false);
        }
        identity = new ViewerReward.Identity(userID, sessionID, deviceID);
        // Final guard so an identity is returned only while the pair is still current.
        guard();
        return identity;
    }

    /** Reads the current reward offer for an episode. */
    public synchronized ViewerReward.Offer offer(String episodeID) throws Failure {
        // Drops the fresh-attempt flag that readOffer computes.
        return readOffer(episodeID).offer;
    }

    /** An offer plus whether the backend advertised a fresh attempt for it. */
    public static final class OfferReading {
        public final ViewerReward.Offer offer;
        /** Set when the retry header was advertised and the offer is available. */
        public final boolean freshAttemptAllowed;
        OfferReading(ViewerReward.Offer offer, boolean fresh) {
            this.offer = offer;
            freshAttemptAllowed = fresh;
        }
    }

    public synchronized OfferReading readOffer(String episodeID) throws Failure {
        // A bad episode ID is CONFIG and sends nothing.
        input(id(episodeID, 48));
        verify();
        // One-element array used as an out-parameter that request() fills from the retry header.
        boolean[] retryAdvertised = new boolean[1];
        JsonObject d = request("/v1/viewer/reward/offer",
                body("episode_id", episodeID), false, true, retryAdvertised);
        ViewerReward.Offer candidate = parseOffer(d, episodeID);
        // The session must still be current before the retry capability is copied out.
        verify();
        // Both conditions are needed: with the header present but state PLAYABLE, the result is
        // false.
        boolean freshAttemptAllowed =
                retryAdvertised[0] && "REWARD_AVAILABLE".equals(candidate.state);
        return new OfferReading(candidate, freshAttemptAllowed);
    }

    /** Creates the reward intent; the write is sent at most once per client. */
    public synchronized ViewerReward.Intent intent(ViewerReward.Offer offer,
                                                   ViewerReward.Command command,
                                                   String expectedUserID) throws Failure {
        // The caller's offer must be REWARD_AVAILABLE and fresh, and the command must name the
        // same episode, offer ID and offer hash.
        input(commandValid(command) && offer != null
                && "REWARD_AVAILABLE".equals(offer.state) && offer.fresh()
                && matchesOffer(offer, command));
        input("ADMOB".equals(offer.provider)
                || usesTestPlacement(offer.provider, offer.placementID));
        // A null expectedUserID never equals the verified user ID, so it also closes the client
        // with SESSION_CHANGED.
        ViewerReward.Identity current = verify();
        if (!current.userID.equals(expectedUserID)) {
            close();
            throw fail(Kind.SESSION_CHANGED, false);
        }
        // Freshness is checked again because the two verify() round trips may have outlasted the
        // offer.
        input(offer.fresh());
        // Taken before sending and never released, so any second call on this client fails with
        // CONFIG even if the first failed; a retry needs a new client.
        if (!writeUsed.compareAndSet(false, true)) throw fail(Kind.CONFIG, false);
        try {
            JsonObject d = request("/v1/viewer/reward/intent",
                    commandBody(command), true, true);
            ViewerReward.Intent result = parseIntent(d, offer, command);
            // A session change detected here, after the intent exists on the server, leaves
            // through the catch below with writeDispatched true.
            verify();
            return result;
        } catch (Failure failure) {
            // Failures already marked dispatched pass through; every other failure is rebuilt with
            // writeDispatched true, and INVALID_RESPONSE becomes UNKNOWN.
            if (failure.kind != Kind.INVALID_RESPONSE && failure.writeDispatched) {
                throw failure;
            }
            throw failure.kind == Kind.INVALID_RESPONSE
                    ? fail(Kind.UNKNOWN, true)
                    : fail(failure.kind, true);
        }
    }

    /** Reads the backend receipt for a command. */
    public synchronized ViewerReward.Receipt receipt(ViewerReward.Offer offer,
                                                     ViewerReward.Command command,
                                                     String expectedUserID) throws Failure {
        // Unlike intent(), the offer's state and freshness are not required; parseReceipt still
        // checks that the command matches the offer.
        input(commandValid(command) && offer != null);
        ViewerReward.Identity current = verify();
        if (!current.userID.equals(expectedUserID)) {
            close();
            throw fail(Kind.SESSION_CHANGED, false);
        }
        // Not a write; request() adds the receipt protocol header for this route.
        JsonObject d = request(RECEIPT_ROUTE, commandBody(command), false, true);
        ViewerReward.Receipt receipt = parseReceipt(d, offer, command);
        verify();
        return receipt;
    }

    private JsonObject request(String route, JsonObject body, boolean write,
                              boolean enforcePublicHeaders) throws Failure {
        // Passes no retry holder, so the retry header is ignored.
        return request(route, body, write, enforcePublicHeaders, null);
    }

    private JsonObject request(String route, JsonObject body, boolean write,
                              boolean enforcePublicHeaders,
                              boolean[] retryAdvertised) throws Failure {
        // Runs outside the try below, so an UNAUTHENTICATED or SESSION_CHANGED failure here is
        // thrown as is, and the access token in the header comes from this validated pair.
        FavoriteAccountPager.Tokens pair = guard();
        // Random request ID that the response must echo both in a header and in the envelope.
        String rid = "VRW-" + UUID.randomUUID();
        input(base != null);
        byte[] bodyBytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // Serialised bodies over 32768 UTF-8 bytes are CONFIG and are never sent.
        input(bodyBytes.length <= 32768);
        Request.Builder builder = new Request.Builder()
                .url(base + route)
                .header("Authorization", "Bearer " + pair.access)
                .header("X-Request-ID", rid)
                .header("Cache-Control", "no-store")
                .header("Pragma", "no-cache")
                .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"),
                        bodyBytes));
        if (RECEIPT_ROUTE.equals(route)) {
            builder.header(RECEIPT_PROTOCOL_HEADER, RECEIPT_NET_V1);
        }
        // Marks requests routed to the test provider.
        if (routesToTestProvider(base, route,
                identity == null ? null : identity.userID)) {
            builder.header("X-OVH-Test-Reward", "1");
        }
        Request req = builder.build();
        // Set only just before execute(), so any failure before that reports writeDispatched
        // false.
        boolean sent = false;
        try {
            // Rechecked right before the call is created, because building the request took time
            // in which the pair could change.
            guard();
            Call call = HTTP.newCall(req);
            // active is published before closed is read, so a concurrent close() either sees this
            // call and cancels it or has already set closed, which this check sees.
            active = call;
            if (closed) {
                call.cancel();
                throw fail(Kind.SESSION_CHANGED, false);
            }
            sent = true;
            try (Response response = call.execute()) {
                // A pair change while the call was in flight rejects the response even if it
                // arrived intact.
                guard();
                ResponseBody raw = response.body();
                // The body must be present and typed application/json; parameters such as charset
                // are not checked.
                valid(raw != null && raw.contentType() != null
                        && "application".equals(raw.contentType().type())
                        && "json".equals(raw.contentType().subtype()));
                // Each header must appear exactly once with the exact value; a duplicated header
                // fails even if both copies match.
                boolean cache = single(response, "Cache-Control", "no-store")
                        && single(response, "Pragma", "no-cache")
                        && single(response, "X-Request-ID", rid);
                if (enforcePublicHeaders) {
                    cache &= single(response, "X-Content-Type-Options", "nosniff");
                }
                valid(cache);
                // This is an early rejection only; the stream limit below is
                // still authoritative because a proxy may omit or understate it.
                valid(raw.contentLength() < 0 || raw.contentLength() <= 65536);
                // Reads in 2 KB chunks and fails before writing a chunk that would pass 65536
                // bytes; for example 65000 bytes read plus 2048 more fails.
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                try (java.io.InputStream in = raw.byteStream()) {
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        valid(bytes.size() + read <= 65536);
                        bytes.write(buffer, 0, read);
                    }
                }
                // The envelope must have exactly these seven keys, no more and no fewer.
                JsonObject envelope = object(parse(bytes.toByteArray()));
                exact(envelope, "success", "code", "message", "message_key",
                        "timestamp", "request_id", "data");
                // Only the format of the timestamp is checked, with optional fractional seconds;
                // its value is not used.
                utc(text(envelope, "timestamp"), false);
                valid(rid.equals(text(envelope, "request_id")));
                long code = number(envelope, "code");
                // Error envelopes must carry null data and identical message and message_key;
                // error() maps the triple or raises INVALID_RESPONSE for an unknown one.
                if (!bool(envelope, "success")) {
                    valid(envelope.get("data").isJsonNull());
                    String key = text(envelope, "message_key");
                    valid(key.equals(text(envelope, "message")));
                    throw fail(error(response.code(), code, key), write && sent);
                }
                // Success needs HTTP 200, code 10000 and the exact literal message and
                // message_key.
                valid(response.code() == 200 && code == 10000
                        && "Success".equals(text(envelope, "message"))
                        && "SUCCESS".equals(text(envelope, "message_key")));
                JsonObject result = object(envelope.get("data"));
                // Final check before returning so that data is handed out only while the pair is
                // still current.
                guard();
                if (RECEIPT_ROUTE.equals(route)) {
                    // Fails INVALID_RESPONSE when outcome is not an object; the presence of the
                    // net_compensation key decides whether the protocol header is required or
                    // forbidden.
                    boolean netCompensation = object(result.get("outcome")).has("net_compensation");
                    valid(netCompensation
                            ? single(response, RECEIPT_PROTOCOL_HEADER, RECEIPT_NET_V1)
                            : response.headers(RECEIPT_PROTOCOL_HEADER).isEmpty());
                }
                if (retryAdvertised != null) {
                    // True only when the header appears once with value quota-v1.
                    retryAdvertised[0] = single(response, "X-Viewer-Reward-Retry",
                            "quota-v1");
                }
                return result;
            }
        } catch (Failure failure) {
            // While the client is open and the revision unchanged, the failure propagates, except
            // that a malformed reply to a sent write becomes UNKNOWN with writeDispatched true.
            // Otherwise it is reported as SESSION_CHANGED, including guard() failures that closed
            // the client.
            if (!closed && revision == SessionPairChanges.revision()) {
                if (write && sent && failure.kind == Kind.INVALID_RESPONSE) {
                    throw fail(Kind.UNKNOWN, true);
                }
                throw failure;
            }
            throw fail(Kind.SESSION_CHANGED, write && sent);
        } catch (Exception failure) {
            try {
                guard();
                throw fail(write && sent ? Kind.UNKNOWN : Kind.INVALID_RESPONSE, write && sent);
            } catch (Failure changed) {
                throw fail(changed.kind, write && sent);
            }
        } finally {
            // Cleared on every path so a later close() never cancels a finished call.
            active = null;
        }
    }

    /**
     * Returns the current token pair after checking closed, revision and scope both before and
     * after reading the source. The second check catches a change that happened during the read. A
     * missing pair or one rejected by ViewerSessionOwner.Pair is UNAUTHENTICATED; any mismatch
     * with the captured pair is SESSION_CHANGED. Every failure closes the client.
     */
    private FavoriteAccountPager.Tokens guard() throws Failure {
        if (closed || revision != SessionPairChanges.revision() || !scopeCurrent()) {
            close();
            throw fail(Kind.SESSION_CHANGED, false);
        }
        try {
            FavoriteAccountPager.Tokens current = sessions == null ? null : sessions.current();
            if (current == null) {
                close();
                throw fail(Kind.UNAUTHENTICATED, false);
            }
            // Built only for its validation; the instance is discarded and any exception it throws
            // maps to UNAUTHENTICATED below.
            new ViewerSessionOwner.Pair(current.access, current.refresh);
            if (closed || revision != SessionPairChanges.revision() || !scopeCurrent()
                    || (captured != null && (!captured.access.equals(current.access)
                    || !captured.refresh.equals(current.refresh)))) {
                close();
                throw fail(Kind.SESSION_CHANGED, false);
            }
            // The first successful call fixes the pair that all later calls must match.
            if (captured == null) captured = current;
            return current;
        } catch (Failure failure) {
            throw failure;
        } catch (Exception invalid) {
            close();
            throw fail(Kind.UNAUTHENTICATED, false);
        }
    }

    /**
     * A null scope or a supplier that throws counts as out of scope.
     */
    private boolean scopeCurrent() {
        try { return scope != null && scope.getAsBoolean(); }
        catch (Exception invalid) { return false; }
    }

    /**
     * Not synchronized, so it can run while a synchronized operation is blocked on the network and
     * cancel that call; repeated calls are harmless, and errors from releasing the observer are
     * ignored.
     */
    @Override
    public void close() {
        closed = true;
        Call call = active;
        if (call != null) call.cancel();
        try { observation.close(); } catch (Exception ignored) { }
    }

    /**
     * All three of HTTP status, numeric code and key must match one row. For example, 409 with
     * 10441 and REWARD_OFFER_EXPIRED gives EXPIRED, but 409 with 10441 and any other key raises
     * INVALID_RESPONSE.
     */
    private static Kind error(int status, long code, String key) throws Failure {
        if (status == 401 && code == 10101
                && "ACCESS_TOKEN_INVALID_OR_EXPIRED".equals(key)) {
            return Kind.UNAUTHENTICATED;
        }
        if (status == 403 && code == 10321
                && "CONTENT_REGION_UNAVAILABLE".equals(key)) {
            return Kind.DENIED;
        }
        if (status == 400 && code == 10201 && "INVALID_REQUEST".equals(key)) {
            return Kind.DENIED;
        }
        if (status == 409 && code == 10440 && "REWARD_OFFER_CHANGED".equals(key)) {
            return Kind.CHANGED;
        }
        if (status == 409 && code == 10441 && "REWARD_OFFER_EXPIRED".equals(key)) {
            return Kind.EXPIRED;
        }
        if (status == 404 && code == 10442 && "REWARD_RECEIPT_NOT_FOUND".equals(key)) {
            return Kind.NOT_FOUND;
        }
        if (status == 409 && code == 10443 && "REWARD_COMMAND_CONFLICT".equals(key)) {
            return Kind.CONFLICT;
        }
        if (status == 426 && code == 10444
                && "REWARD_RECEIPT_UPGRADE_REQUIRED".equals(key)) {
            return Kind.RECEIPT_UPGRADE_REQUIRED;
        }
        if (status == 429 && code == 10604 && "REWARD_DAILY_LIMIT_REACHED".equals(key)) {
            return Kind.DAILY_LIMIT;
        }
        if (status == 422 && code == 10605 && "REWARD_EPISODE_NOT_ELIGIBLE".equals(key)) {
            return Kind.NOT_ELIGIBLE;
        }
        if (status == 503 && ((code == 10002 && "SERVICE_UNAVAILABLE".equals(key))
                || (code == 10102 && "AUTH_SERVICE_UNAVAILABLE".equals(key)))) {
            return Kind.UNKNOWN;
        }
        throw fail(Kind.INVALID_RESPONSE, false);
    }

    // -- data-only parsers ----------------------------------------------------

    public static ViewerReward.Offer parseOffer(JsonObject d, String episode) throws Failure {
        // Public form: test placements are never accepted for a REWARD_AVAILABLE offer.
        return parseOffer(d, episode, false);
    }

    /** Like parseOffer, but also accepts the test reward placement. */
    public static ViewerReward.Offer parseRecordedOffer(JsonObject d,
                                                       String episode) throws Failure {
        return parseOffer(d, episode, true);
    }

    private static ViewerReward.Offer parseOffer(JsonObject d, String episode,
                                                boolean allowRecordedTest) throws Failure {
        // Exactly these nineteen keys; the instants below must carry exactly three fraction
        // digits.
        exact(d, "offer_id", "offer_sha256", "episode_id", "content_version_id",
                "market_publish_version_id", "playback_region", "state",
                "entitlement_type", "provider", "placement_id", "opportunity_id",
                "daily_count", "daily_limit", "day_utc", "resets_at",
                "rights_expires_at", "playable_until", "offer_expires_at", "as_of");
        // The region is two capital letters other than ZZ.
        valid(id(episode, 48) && episode.equals(text(d, "episode_id"))
                && id(text(d, "content_version_id"), 48)
                && id(text(d, "market_publish_version_id"), 48)
                && country(text(d, "playback_region")));
        String state = text(d, "state");
        String entitlementType = nullable(d, "entitlement_type");
        String offerID = nullable(d, "offer_id");
        String offerSHA = nullable(d, "offer_sha256");
        String provider = nullable(d, "provider");
        String placementID = nullable(d, "placement_id");
        String opportunityID = nullable(d, "opportunity_id");
        long asOf = utc(text(d, "as_of"), true);
        long playableUntil = utc(text(d, "playable_until"), true);
        long rightsExpire = utc(text(d, "rights_expires_at"), true);
        long offerExpire = utc(text(d, "offer_expires_at"), true);
        long reset = utc(text(d, "resets_at"), true);
        long daily = number(d, "daily_count");
        // The instants must satisfy as_of < offer_expires_at <= playable_until <=
        // rights_expires_at, the offer window may last at most 120000 ms, and the daily limit must
        // be exactly 200.
        valid(daily <= 200 && number(d, "daily_limit") == 200
                && playableUntil > asOf && playableUntil <= rightsExpire
                && offerExpire > asOf && offerExpire <= playableUntil
                && offerExpire - asOf <= 120000);
        String day = text(d, "day_utc");
        valid(day.matches("[1-9][0-9]{3}-[0-9]{2}-[0-9]{2}"));
        long dayStart = utc(day + "T00:00:00.000Z", true);
        // as_of must fall inside day_utc, and resets_at must be the next UTC midnight; for example
        // 23:59:59.999 on that day passes, while midnight of the next day fails.
        valid(asOf >= dayStart && asOf < dayStart + 86400000L
                && reset == dayStart + 86400000L);
        // REWARD_AVAILABLE needs offer ID, hash, provider and placement but no entitlement or
        // opportunity, and daily_count below 200. PLAYABLE needs none of the offer fields and one
        // of five entitlement types, with an opportunity only for REWARD_AD. Any other state must
        // be one of three literals with every optional field null, and DAILY_LIMIT also requires
        // daily_count 200.
        if ("REWARD_AVAILABLE".equals(state)) {
            valid(typed(offerID, "ROF-") && hash(offerSHA)
                    && ("ADMOB".equals(provider)
                    || (allowRecordedTest && isTestPlacement(provider, placementID)))
                    && id(placementID, 48) && entitlementType == null
                    && opportunityID == null && daily < 200);
        } else if ("PLAYABLE".equals(state)) {
            valid(offerID == null && offerSHA == null
                    && provider == null && placementID == null && one(entitlementType,
                    "FREE", "VIP", "COIN_UNLOCK", "DRAMA_PURCHASE", "REWARD_AD")
                    && ("REWARD_AD".equals(entitlementType)
                    ? id(opportunityID, 48) : opportunityID == null));
        } else {
            valid(one(state, "DAILY_LIMIT", "REWARD_DISABLED", "PROVIDER_UNAVAILABLE")
                    && offerID == null && offerSHA == null && provider == null
                    && placementID == null && entitlementType == null
                    && opportunityID == null
                    && (!"DAILY_LIMIT".equals(state) || daily == 200));
        }
        // The Offer keeps the whole validated object plus the two derived instants.
        return new ViewerReward.Offer(d, offerExpire, asOf);
    }

    private static boolean hasWhitespace(String value) {
        for (int n = 0; n < value.length(); n++) {
            if (value.charAt(n) <= ' ' || value.charAt(n) == '\u007f') {
                return true;
            }
        }
        return false;
    }

    private static boolean country(String value) {
        return value != null && value.matches("[A-Z]{2}") && !"ZZ".equals(value);
    }

    /**
     * Assumes a command whose fields are non-null, which callers ensure with commandValid first.
     */
    private static boolean matchesOffer(ViewerReward.Offer offer,
                                        ViewerReward.Command command) {
        return command.episodeID.equals(offer.episodeID)
                && command.offerID.equals(offer.offerID)
                && command.offerSHA256.equals(offer.offerSHA256);
    }

    public static ViewerReward.Intent parseIntent(JsonObject d, ViewerReward.Offer offer,
                                                  ViewerReward.Command command) throws Failure {
        // Caller-side mismatches are INVALID_RESPONSE here, which intent() reports as UNKNOWN with
        // writeDispatched true.
        valid(commandValid(command) && offer != null && matchesOffer(offer, command));
        exact(d, "idempotency_key", "intent_id", "episode_id", "offer_id", "offer_sha256",
                "provider", "placement_id", "ad_unit_id", "custom_data", "issued_at",
                "expires_at", "playback_region", "content_version_id", "market_publish_version_id");
        valid(command.idempotencyKey.equals(text(d, "idempotency_key"))
                && command.episodeID.equals(text(d, "episode_id"))
                && command.offerID.equals(text(d, "offer_id"))
                && command.offerSHA256.equals(text(d, "offer_sha256"))
                && typed(text(d, "intent_id"), "RIN-")
                && text(d, "provider").equals(offer.provider));
        String adUnitID = text(d, "ad_unit_id");
        // A test placement expects its literal unit, ADMOB expects ca-app-pub- plus 16 digits, a
        // slash and 10 digits, and any other provider fails.
        boolean expectedUnit = isTestPlacement(offer.provider, offer.placementID)
                ? "OVH_TEST_REWARDED".equals(adUnitID)
                : "ADMOB".equals(offer.provider)
                && adUnitID.matches("ca-app-pub-[0-9]{16}/[0-9]{10}");
        valid(offer.placementID != null
                && offer.placementID.equals(text(d, "placement_id"))
                && expectedUnit
                && offer.playbackRegion.equals(text(d, "playback_region"))
                && offer.contentVersionID.equals(text(d, "content_version_id"))
                && offer.marketPublishVersionID.equals(text(d, "market_publish_version_id")));
        String customData = text(d, "custom_data");
        // custom_data is two non-empty URL-safe base64 alphabet segments joined by a dot, at most
        // 2048 bytes.
        valid(!customData.isEmpty()
                && customData.getBytes(StandardCharsets.UTF_8).length <= 2048
                && customData.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"));
        long issued = utc(text(d, "issued_at"), true);
        long expires = utc(text(d, "expires_at"), true);
        // The intent lifetime must be exactly 1800000 ms, and its issue time must lie in the
        // offer's window from as_of up to but not including offer_expires_at.
        valid(expires - issued == 1800000 && issued >= utc(offer.asOf, true)
                && issued < utc(offer.offerExpiresAt, true));
        return new ViewerReward.Intent(d);
    }

    public static ViewerReward.Receipt parseReceipt(JsonObject d,
                                                    ViewerReward.Offer offer,
                                                    ViewerReward.Command command) throws Failure {
        // The receipt is exactly an intent and an outcome, and the intent is checked against the
        // caller's offer and command as in intent().
        exact(d, "intent", "outcome");
        ViewerReward.Intent intent = parseIntent(object(d.get("intent")), offer, command);
        JsonObject outcome = object(d.get("outcome"));
        JsonObject networkCompensation = null;
        // The two allowed outcome key sets differ only by net_compensation.
        if (outcome.has("net_compensation")) {
            exact(outcome, "state", "reward_id", "opportunity_id",
                    "playback_session_id", "coins_refunded",
                    "compensated_spend_id", "verified_at", "consumed_at",
                    "daily_count", "as_of", "net_compensation");
            networkCompensation = object(outcome.get("net_compensation"));
        } else {
            exact(outcome, "state", "reward_id", "opportunity_id",
                    "playback_session_id", "coins_refunded",
                    "compensated_spend_id", "verified_at", "consumed_at",
                    "daily_count", "as_of");
        }
        String state = text(outcome, "state");
        String rewardID = nullable(outcome, "reward_id");
        String opportunityID = nullable(outcome, "opportunity_id");
        String sessionID = nullable(outcome, "playback_session_id");
        String coinsRefunded = nullable(outcome, "coins_refunded");
        String compensatedSpendID = nullable(outcome, "compensated_spend_id");
        String verifiedAt = nullable(outcome, "verified_at");
        String consumedAt = nullable(outcome, "consumed_at");
        long asOf = utc(text(outcome, "as_of"), true);
        long issued = utc(intent.issuedAt, true);
        // The outcome snapshot may not predate the intent.
        valid(asOf >= issued);
        valid(networkCompensation == null || "COIN_COMPENSATED".equals(state));
        // A pending outcome must have every optional field null, including daily_count.
        if ("PENDING_PROVIDER".equals(state)) {
            valid(rewardID == null && opportunityID == null && sessionID == null
                    && coinsRefunded == null && compensatedSpendID == null
                    && verifiedAt == null && consumedAt == null
                    && outcome.get("daily_count").isJsonNull());
        } else {
            // Settled outcomes need a reward ID, verified_at between the intent's issue time and
            // as_of, and daily_count from 1 to 200.
            valid(id(rewardID, 48) && verifiedAt != null
                    && utc(verifiedAt, true) >= utc(intent.issuedAt, true)
                    && utc(verifiedAt, true) <= asOf
                    && number(outcome, "daily_count") >= 1
                    && number(outcome, "daily_count") <= 200);
            // Also rejects a null coins_refunded, because text() requires a string.
            amount(outcome, "coins_refunded");
            if ("COIN_COMPENSATED".equals(state)) {
                // Without net_compensation the refund must be non-zero; with it, the breakdown is
                // checked instead.
                valid(id(compensatedSpendID, 48) && opportunityID == null
                        && sessionID == null && consumedAt == null);
                if (networkCompensation == null) {
                    valid(!"0".equals(coinsRefunded));
                } else {
                    validateNetCompensation(coinsRefunded, networkCompensation);
                }
            } else {
                // Any state other than GRANTED or CONSUMED fails here. Both need an opportunity
                // and a zero refund, and the playback session, when present, must be PBS- plus 32
                // hex characters.
                valid(one(state, "GRANTED", "CONSUMED")
                        && id(opportunityID, 48)
                        && "0".equals(coinsRefunded) && compensatedSpendID == null
                        && (sessionID == null || typed(sessionID, "PBS-")));
                // CONSUMED needs a session and consumed_at between verified_at and as_of; GRANTED
                // must have no consumed_at.
                valid("CONSUMED".equals(state)
                        ? sessionID != null && consumedAt != null
                        && utc(consumedAt, true) >= utc(verifiedAt, true)
                        && utc(consumedAt, true) <= asOf : consumedAt == null);
            }
        }
        return new ViewerReward.Receipt(intent, new ViewerReward.Outcome(outcome));
    }

    /**
     * All inputs are decimal strings already bounded by amount(). Restored coins may not exceed
     * the refund, and refund + debt_cleared + already_recovered must be positive and at most MAX;
     * for example a refund of 5 with debt 3 and recovery 0 gives 8, so restored may be at most 5.
     */
    private static void validateNetCompensation(String spendableSource,
                                               JsonObject d) throws Failure {
        exact(d, "debt_cleared", "new_source_coins_restored", "already_recovered");
        BigInteger spendable = new BigInteger(spendableSource);
        BigInteger debtCleared = new BigInteger(amount(d, "debt_cleared"));
        BigInteger restored = new BigInteger(amount(d, "new_source_coins_restored"));
        BigInteger recovered = new BigInteger(amount(d, "already_recovered"));
        BigInteger highestDebt = spendable.add(debtCleared).add(recovered);
        valid(restored.compareTo(spendable) <= 0
                && highestDebt.signum() > 0
                && highestDebt.compareTo(MAX) <= 0);
    }

    public static JsonObject commandBody(ViewerReward.Command command) {
        return body("episode_id", command.episodeID, "offer_id", command.offerID,
                "offer_sha256", command.offerSHA256,
                "idempotency_key", command.idempotencyKey);
    }

    /**
     * Checks the shapes only: episode ID up to 48 characters, ROF- and RIK- IDs with 32 lowercase
     * hex characters, and a 64-hex hash.
     */
    public static boolean commandValid(ViewerReward.Command command) {
        return command != null && id(command.episodeID, 48)
                && typed(command.offerID, "ROF-") && hash(command.offerSHA256)
                && typed(command.idempotencyKey, "RIK-");
    }

    /**
     * The array holds at most 128 unique strings, each a capital letter followed by up to 63
     * capitals, digits or underscores; for example a duplicated VIEWER fails, and an empty roles
     * array fails.
     */
    private static void tokens(JsonElement value, boolean roles) throws Failure {
        valid(value != null && value.isJsonArray()
                && value.getAsJsonArray().size() <= 128);
        Set<String> seen = new HashSet<>();
        for (JsonElement item : value.getAsJsonArray()) {
            valid(item.isJsonPrimitive() && item.getAsJsonPrimitive().isString());
            String token = item.getAsString();
            valid(token.matches("[A-Z][A-Z0-9_]{0,63}") && seen.add(token));
        }
        valid(!(roles && seen.isEmpty()));
    }

    /**
     * Requires a host and no user info, query or fragment, and the path must pass validBasePath.
     * https is accepted for any host; http only for the three loopback and emulator hosts. One
     * trailing slash is dropped so joining with a route starting with a slash yields a single
     * slash, and any parse error gives null.
     */
    private static String base(String value) {
        try {
            URI uri = new URI(value);
            if (uri.getHost() == null || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null
                    || !ViewerApiAddress.validBasePath(uri)) {
                return null;
            }
            if ("https".equals(uri.getScheme())
                    || ("http".equals(uri.getScheme())
                    && ("localhost".equals(uri.getHost())
                    || "127.0.0.1".equals(uri.getHost())
                    || "10.0.2.2".equals(uri.getHost())))) {
                return value.endsWith("/")
                        ? value.substring(0, value.length() - 1) : value;
            }
            return null;
        } catch (Exception invalid) {
            return null;
        }
    }

    private static boolean single(Response response, String name, String expected) {
        return response.headers(name).size() == 1 && expected.equals(response.header(name));
    }

    /**
     * Reads the arguments as name, value pairs, so callers must pass an even count.
     */
    private static JsonObject body(String... fields) {
        JsonObject d = new JsonObject();
        for (int i = 0; i < fields.length; i += 2) d.addProperty(fields[i], fields[i + 1]);
        return d;
    }

    private static Failure fail(Kind kind, boolean written) {
        return new Failure(kind, written);
    }

    private static void input(boolean condition) throws Failure {
        if (!condition) throw fail(Kind.CONFIG, false);
    }

    private static void valid(boolean condition) throws Failure {
        if (!condition) throw fail(Kind.INVALID_RESPONSE, false);
    }

    /**
     * 1 to max characters from letters, digits, underscore and hyphen; null gives false.
     */
    private static boolean id(String value, int max) {
        return value != null && value.matches("[A-Za-z0-9_-]{1," + max + "}");
    }

    /**
     * The prefix goes into the regex unescaped; the prefixes used here contain only letters and a
     * hyphen.
     */
    private static boolean typed(String value, String prefix) {
        return value != null && value.matches(prefix + "[0-9a-f]{32}");
    }

    private static boolean hash(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    private static boolean one(String value, String... allowed) {
        for (String item : allowed) if (item.equals(value)) return true;
        return false;
    }

    private static JsonObject object(JsonElement value) throws Failure {
        valid(value != null && value.isJsonObject());
        return value.getAsJsonObject();
    }

    /**
     * Equal size plus presence of every listed key means no extra and no missing keys.
     */
    private static void exact(JsonObject d, String... fields) throws Failure {
        valid(d.size() == fields.length);
        for (String field : fields) valid(d.has(field));
    }

    /**
     * Only JSON strings are accepted; numbers, booleans and null are INVALID_RESPONSE, and lone
     * surrogates are rejected.
     */
    private static String text(JsonObject d, String field) throws Failure {
        JsonElement value = d.get(field);
        valid(value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString());
        String result = value.getAsString();
        scalar(result);
        return result;
    }

    /**
     * The key must exist; an explicit JSON null maps to null, and anything else must be a string.
     */
    private static String nullable(JsonObject d, String field) throws Failure {
        valid(d.has(field));
        return d.get(field).isJsonNull() ? null : text(d, field);
    }

    private static boolean bool(JsonObject d, String field) throws Failure {
        JsonElement value = d.get(field);
        valid(value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isBoolean());
        return value.getAsBoolean();
    }

    /**
     * Plain non-negative integers of up to 10 digits, additionally capped at 4294967295 because
     * ten digits can reach 9999999999.
     */
    private static long number(JsonObject d, String field) throws Failure {
        JsonElement value = d.get(field);
        valid(value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isNumber()
                && value.getAsString().matches("0|[1-9][0-9]{0,9}"));
        long result = value.getAsLong();
        valid(result <= 4294967295L);
        return result;
    }

    /**
     * Decimal string with no sign or leading zeros, up to 20 digits and at most MAX.
     */
    private static String amount(JsonObject d, String field) throws Failure {
        String value = text(d, field);
        valid(value.matches("0|[1-9][0-9]{0,19}")
                && new BigInteger(value).compareTo(MAX) <= 0);
        return value;
    }

    /**
     * With milliseconds true, exactly three fraction digits are required. Otherwise the fraction
     * is optional, has 1 to 9 digits and is cut to milliseconds, so .5 becomes 500 ms and
     * .123456789 becomes 123 ms.
     */
    public static long utc(String value, boolean milliseconds) throws Failure {
        valid(value != null);
        Matcher matcher = Pattern.compile(
                "([1-9][0-9]{3})-([0-9]{2})-([0-9]{2})T([0-9]{2}):([0-9]{2}):"
                        + "([0-9]{2})" + (milliseconds ? "\\.([0-9]{3})" : "(?:\\.([0-9]{1,9}))?")
                        + "Z").matcher(value);
        valid(matcher.matches());
        try {
            GregorianCalendar calendar = new GregorianCalendar(
                    TimeZone.getTimeZone("UTC"), Locale.ROOT);
            // Uses Gregorian rules for every year, so the 1000 to 9999 years the regex admits are
            // all computed the same way.
            calendar.setGregorianChange(new java.util.Date(Long.MIN_VALUE));
            calendar.clear();
            // Non-lenient fields make impossible values such as month 13 or second 60 throw in
            // getTimeInMillis, which becomes INVALID_RESPONSE.
            calendar.setLenient(false);
            calendar.set(
                    Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)) - 1,
                    Integer.parseInt(matcher.group(3)),
                    Integer.parseInt(matcher.group(4)),
                    Integer.parseInt(matcher.group(5)),
                    Integer.parseInt(matcher.group(6)));
            String fraction = matcher.group(7);
            if (fraction != null) {
                calendar.set(GregorianCalendar.MILLISECOND,
                        Integer.parseInt((fraction + "000").substring(0, 3)));
            }
            return calendar.getTimeInMillis();
        } catch (Exception invalid) {
            throw fail(Kind.INVALID_RESPONSE, false);
        }
    }

    /**
     * Malformed UTF-8 throws a coding exception, and any content after the first value is rejected
     * because the reader must reach END_DOCUMENT.
     */
    public static JsonElement parse(byte[] bytes) throws Exception {
        valid(bytes != null && bytes.length <= 65536);
        String text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setLenient(false);
            JsonElement result = read(reader, 0);
            valid(reader.peek() == JsonToken.END_DOCUMENT);
            return result;
        }
    }

    /**
     * Nesting is limited to depth 0 through 7, objects to 24 distinct names with duplicate names
     * rejected, and arrays to 128 items. Numbers must be unsigned integers of up to 10 digits, so
     * -1, 1.0 and 1e3 all fail.
     */
    private static JsonElement read(JsonReader reader, int depth) throws Exception {
        valid(depth < 8);
        switch (reader.peek()) {
            case BEGIN_OBJECT: {
                reader.beginObject();
                JsonObject object = new JsonObject();
                Set<String> names = new HashSet<>();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    scalar(name);
                    valid(names.add(name) && names.size() <= 24);
                    object.add(name, read(reader, depth + 1));
                }
                reader.endObject();
                return object;
            }
            case BEGIN_ARRAY: {
                reader.beginArray();
                JsonArray array = new JsonArray();
                while (reader.hasNext()) {
                    valid(array.size() < 128);
                    array.add(read(reader, depth + 1));
                }
                reader.endArray();
                return array;
            }
            case STRING: {
                String value = reader.nextString();
                scalar(value);
                return new JsonPrimitive(value);
            }
            case NUMBER: {
                String value = reader.nextString();
                valid(value.matches("0|[1-9][0-9]{0,9}"));
                return new JsonPrimitive(new BigDecimal(value));
            }
            case BOOLEAN:
                return new JsonPrimitive(reader.nextBoolean());
            case NULL:
                reader.nextNull();
                return JsonNull.INSTANCE;
            default:
                throw fail(Kind.INVALID_RESPONSE, false);
        }
    }

    /**
     * A high surrogate must be followed by a low one, which is consumed with it, and a low
     * surrogate alone fails; for example a high surrogate followed by the letter A is rejected.
     */
    private static void scalar(String value) throws Failure {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean paired;
            if (Character.isHighSurrogate(c)) {
                paired = i + 1 < value.length()
                        && Character.isLowSurrogate(value.charAt(++i));
            } else {
                paired = !Character.isLowSurrogate(c);
            }
            valid(paired);
        }
    }
}
