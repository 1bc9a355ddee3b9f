/*
 * Runs a viewer's coin-unlock, receipt, wallet and purchase-history calls against a JSON HTTP API,
 * for one session. Each public operation is synchronized and funnels through request(), which
 * posts a size-capped JSON body with the bearer token and a fresh request id. It then checks the
 * reply's headers, size, envelope and echoed id strictly, before any per-call parser sees the
 * data. Before every network step, guard() confirms that the session-pair revision, the caller's
 * scope and the captured token pair are unchanged, and closes the client for good on any mismatch.
 * Most operations call verify() before and after their request, so the user, session and device
 * identity must stay the same across the whole exchange. Only one unlock write is allowed per
 * instance, and every failure records whether that write may have reached the server.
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
import java.util.Calendar;
import java.util.Date;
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
 * Instances are single-session and, once closed, only fail; close() may come from another thread,
 * through the session-change observer, while a synchronized call is in flight.
 */
public final class ViewerCoinUnlockClient implements AutoCloseable {
    /**
     * CONFIG covers local precondition or input failures; INVALID_RESPONSE covers replies that
     * break the expected shape; UNKNOWN covers outcomes the client cannot decide, such as a
     * dispatched write with an unreadable reply, or a 503 service error.
     */
    public enum Kind { CONFIG, UNAUTHENTICATED, SESSION_CHANGED, DENIED, CHANGED, EXPIRED,
        INSUFFICIENT, DEBT, CONFLICT, NOT_FOUND, INVALID_RESPONSE, UNKNOWN }

    /**
     * writeDispatched is true when a write request may have reached the server, so its effect on
     * coins cannot be ruled out from the failure alone.
     */
    public static final class Failure extends Exception {
        public final Kind kind;
        public final boolean writeDispatched;
        public Failure(Kind kind, boolean writeDispatched) {
            super("Coin operation: " + kind);
            this.kind = kind;
            this.writeDispatched = writeDispatched;
        }
        /**
         * True only for a dispatched write refused with one of the four server rejections that
         * error() maps to CHANGED, EXPIRED, INSUFFICIENT or DEBT. CONFLICT, UNKNOWN,
         * SESSION_CHANGED and every undispatched failure return false.
         */
        public boolean certainRollback() {
            return writeDispatched && (kind == Kind.CHANGED || kind == Kind.EXPIRED
                || kind == Kind.INSUFFICIENT || kind == Kind.DEBT);
        }
    }

    /**
     * 2^64 - 1, the largest unsigned 64-bit value; amount() rejects any decimal string above it.
     */
    private static final BigInteger MAX = new BigInteger("18446744073709551615");
    /**
     * Shared by all instances: no cookies, no auth challenge replies, no redirects, no automatic
     * retry and no cache, so a write is sent at most once by the library. Each connect, read and
     * write phase gets 3 seconds, and the whole call gets 5.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
        .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).cache(null)
        .connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).writeTimeout(3, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.SECONDS).build();

    /**
     * Revision at construction; any later change makes guard() close the client and fail with
     * SESSION_CHANGED.
     */
    private final long revision = SessionPairChanges.revision();
    private final String releaseLanguage;
    private final String base;
    private final FavoriteAccountPager.SessionSource sessions;
    private final BooleanSupplier scope;
    /**
     * Registration returned by SessionPairChanges.observe; released in close().
     */
    private final AutoCloseable observation;
    /**
     * Set by the first unlock() whatever its outcome, so a second unlock on the same instance
     * fails with CONFIG.
     */
    private final AtomicBoolean writeUsed = new AtomicBoolean();
    /**
     * The call in flight, kept so close() can cancel it without taking the monitor; volatile
     * because close() is not synchronized.
     */
    private volatile Call active;
    private volatile boolean closed;
    /**
     * Token pair seen by the first successful guard(); every later guard() must see exactly this
     * access and refresh pair.
     */
    private FavoriteAccountPager.Tokens captured;
    /**
     * Set by the first successful verify(); later verifies must return the same user, session and
     * device ids.
     */
    private ViewerCoinUnlock.Identity identity;

    public ViewerCoinUnlockClient(String apiBase, FavoriteAccountPager.SessionSource sessions) {
        // A scope that always reports current, so only the revision and token checks can end the
        // session.
        this(apiBase, sessions, () -> true);
    }
    public ViewerCoinUnlockClient(String apiBase, FavoriteAccountPager.SessionSource sessions, BooleanSupplier current) {
        this(apiBase, sessions, current, null);
    }
    /**
     * base becomes null for an unusable apiBase, and every request then fails with CONFIG. The
     * revision is compared again after observe() registers close, so a change that lands between
     * field setup and registration still closes the client.
     */
    public ViewerCoinUnlockClient(String apiBase, FavoriteAccountPager.SessionSource sessions,
                                  BooleanSupplier current, String releaseLanguage) {
        this.releaseLanguage = releaseLanguage;
        base = base(apiBase);
        this.sessions = sessions;
        scope = current;
        observation = SessionPairChanges.observe(this::close);
        if (revision != SessionPairChanges.revision()) close();
    }
    /**
     * Derives a binding from the current token pair, then guards again so the value is never
     * returned after the pair changed mid-derivation. Any non-Failure exception from the
     * derivation becomes CONFIG.
     */
    public synchronized String binding() throws Failure {
        FavoriteAccountPager.Tokens pair = guard();
        try {
            String value = ViewerPlaybackJournal.pairBinding(pair.access, pair.refresh);
            guard();
            return value;
        } catch (Failure failure) {
            throw failure;
        } catch (Exception exception) {
            throw fail(Kind.CONFIG, false);
        }
    }
    /**
     * Reads session context and then device context, and both must describe one user and session.
     * Session context needs exactly seven keys, ids of 1 to 128 characters, status ACTIVE, a
     * non-empty roles list and a possibly empty permissions list. The identity is stored only
     * after both reads pass. Any mismatch with a stored identity closes the client with
     * SESSION_CHANGED.
     */
    public synchronized ViewerCoinUnlock.Identity verify() throws Failure {
        JsonObject c = request("/v1/auth/session_context", new JsonObject(), false, false);
        exact(c, "user_id", "session_id", "account_status", "roles", "permissions", "creator_status", "promoter_status");
        String userId = text(c, "user_id"), sessionId = text(c, "session_id");
        valid(id(userId, 128) && id(sessionId, 128) && "ACTIVE".equals(text(c, "account_status")));
        // Early comparison, before the second request, so a changed user or session stops at once.
        if (identity != null && (!identity.userID.equals(userId) || !identity.sessionID.equals(sessionId))) {
            close(); throw fail(Kind.SESSION_CHANGED, false);
        }
        tokens(c.get("roles"), true); tokens(c.get("permissions"), false);
        for (String key : new String[]{"creator_status", "promoter_status"}) {
            // get() cannot return null here because exact() already required the key; only JSON
            // null or a short id string is accepted.
            if (!c.get(key).isJsonNull()) valid(id(text(c, key), 64));
        }
        JsonObject d = request("/v1/auth/session_device_context", new JsonObject(), false, false);
        exact(d, "user_id", "session_id", "device_id");
        String deviceId = text(d, "device_id"); valid(id(deviceId, 48));
        if (!userId.equals(text(d, "user_id")) || !sessionId.equals(text(d, "session_id"))) {
            close(); throw fail(Kind.SESSION_CHANGED, false);
        }
        // The stored device id must match too, which the first comparison could not check yet.
        if (identity != null && (!identity.userID.equals(userId) || !identity.sessionID.equals(sessionId) || !identity.deviceID.equals(deviceId))) {
            close(); throw fail(Kind.SESSION_CHANGED, false);
        }
        identity = new ViewerCoinUnlock.Identity(userId, sessionId, deviceId);
        guard();
        return identity;
    }
    /**
     * The episode id and optional release language are checked locally and fail with CONFIG.
     * Identity is verified on both sides of the offer request, so the offer is tied to one
     * unchanged session.
     */
    public synchronized ViewerCoinUnlock.Offer offer(String episodeID) throws Failure {
        input(id(episodeID, 48));
        JsonObject body = body("episode_id", episodeID);
        if (releaseLanguage != null) {
            input(CatalogClient.validReleaseLanguage(releaseLanguage));
            body.addProperty("release_language", releaseLanguage);
        }
        verify();
        ViewerCoinUnlock.Offer offer = parseOffer(request("/v1/viewer/coin_unlock/offer", body, false, true), episodeID);
        verify(); return offer;
    }
    /**
     * Spends coins once per instance. The command must name exactly the offer's episode, offer id
     * and hash, and the offer must be COIN_REQUIRED and fresh.
     */
    public synchronized ViewerCoinUnlock.Result unlock(
            ViewerCoinUnlock.Offer offer, ViewerCoinUnlock.Command command, String expectedUserID) throws Failure {
        input(commandValid(command) && offer != null && "COIN_REQUIRED".equals(offer.state) && offer.fresh()
            && command.episodeID.equals(offer.episodeID) && command.offerID.equals(offer.offerID)
            && command.offerSHA256.equals(offer.offerSHA256));
        ViewerCoinUnlock.Identity current = verify();
        if (!current.userID.equals(expectedUserID)) { close(); throw fail(Kind.SESSION_CHANGED, false); }
        // Checked again because verify() made two network calls since the first check, and the
        // offer may have expired during them.
        input(offer.fresh());
        // Claimed before the request, so even a failed attempt uses up this instance's single
        // write.
        if (!writeUsed.compareAndSet(false, true)) throw fail(Kind.CONFIG, false);
        try {
            ViewerCoinUnlock.Result result = parseResult(
                request("/v1/viewer/coin_unlock/unlock", commandBody(command), true, true), offer, command);
            verify(); return result;
        } catch (Failure failure) {
            if (failure.kind == Kind.INVALID_RESPONSE) throw fail(Kind.UNKNOWN, true);
            if (failure.writeDispatched) throw failure;
            throw fail(failure.kind, true);
        }
    }
    /**
     * Read-only lookup of the result for a command, with no freshness or single-use rule, so it
     * can be repeated after an unlock whose outcome is UNKNOWN; a 404 with code 10432 maps to
     * NOT_FOUND.
     */
    public synchronized ViewerCoinUnlock.Result receipt(
            ViewerCoinUnlock.Offer offer, ViewerCoinUnlock.Command command, String expectedUserID) throws Failure {
        input(commandValid(command) && offer != null);
        ViewerCoinUnlock.Identity current = verify();
        if (!current.userID.equals(expectedUserID)) { close(); throw fail(Kind.SESSION_CHANGED, false); }
        ViewerCoinUnlock.Result result = parseResult(
            request("/v1/viewer/coin_unlock/receipt", commandBody(command), false, true), offer, command);
        verify(); return result;
    }
    /**
     * A null asset reads current balances; a non-null asset reads history pages of 20, with the
     * cursor capped at 2048 characters and sent as JSON null when absent. workspace_id is always
     * sent as JSON null. The returned data is only checked to be an object.
     */
    public synchronized JsonObject walletRead(String scopeKind, String asset, String cursor) throws Failure {
        input(one(scopeKind, "VIEWER", "CREATOR", "PROMOTER"));
        verify();
        JsonObject s = body("kind", scopeKind); s.add("workspace_id", JsonNull.INSTANCE);
        JsonObject b = new JsonObject(); b.add("scope", s);
        String route = "current";
        if (asset != null) {
            input(one(asset, "COINS", "POINTS", "CREATOR_CREDITS", "EARNINGS") && (cursor == null || cursor.length() <= 2048));
            route = "history"; b.addProperty("asset", asset); b.addProperty("cursor", cursor); b.addProperty("page_size", 20);
        }
        JsonObject result = request("/v1/viewer/wallet-assets/" + route, b, false, true);
        verify(); return result;
    }
    public synchronized JsonObject purchaseHistory(String cursor) throws Failure {
        // The cursor must be present and either empty or an id of up to 48 characters.
        input(cursor != null && (cursor.isEmpty() || id(cursor, 48)));
        verify();
        JsonObject result = request("/v1/viewer/refund-history/query", body("cursor", cursor), false, true);
        verify(); return result;
    }
    public synchronized JsonObject purchaseDetail(String historyID) throws Failure {
        input(id(historyID, 48));
        verify();
        JsonObject result = request("/v1/viewer/refund-history/detail", body("provider_transaction_id", historyID), false, true);
        verify(); return result;
    }

    /**
     * Shared transport for every operation. The token pair is captured first and used for the
     * Authorization header, and the body is capped at 32 KiB. write marks the unlock call, which
     * changes how failures are labelled; requireCSP adds the nosniff header check. Every response
     * check failure is an INVALID_RESPONSE Failure, later relabelled by the catch blocks below.
     */
    private JsonObject request(String path, JsonObject body, boolean write, boolean requireCSP) throws Failure {
        FavoriteAccountPager.Tokens captured = guard();
        input(base != null);
        String requestID = "VCU-" + UUID.randomUUID();
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        input(bytes.length <= 32768);
        Request request = new Request.Builder().url(base + path)
            .header("Authorization", "Bearer " + captured.access).header("X-Request-ID", requestID)
            .header("Cache-Control", "no-store").header("Pragma", "no-cache")
            .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), bytes)).build();
        boolean dispatched = false;
        try {
            guard();
            Call call = HTTP.newCall(request);
            // active is published before closed is read, and close() sets closed before reading
            // active, so either this code sees closed or close() sees and cancels this call.
            active = call;
            if (closed) {
                call.cancel();
                throw fail(Kind.SESSION_CHANGED, false);
            }
            // From here on, a write may have reached the server.
            dispatched = true;
            try (Response response = call.execute()) {
                guard();
                ResponseBody streamedBody = response.body();
                valid(streamedBody != null && streamedBody.contentType() != null
                    && "application".equals(streamedBody.contentType().type()) && "json".equals(streamedBody.contentType().subtype()));
                // Each header must appear exactly once with the exact value, and the reply must
                // echo this call's request id.
                boolean secure = single(response, "Cache-Control", "no-store") && single(response, "Pragma", "no-cache")
                    && single(response, "X-Request-ID", requestID)
                    && (!requireCSP || single(response, "X-Content-Type-Options", "nosniff"));
                valid(secure);
                // The declared length is checked first, and the loop below enforces the same 64
                // KiB limit on bytes actually read, for replies with unknown length.
                valid(streamedBody.contentLength() < 0 || streamedBody.contentLength() <= 65536);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[2048];
                try (InputStream input = streamedBody.byteStream()) {
                    for (int read; (read = input.read(chunk)) != -1;) {
                        valid(buffer.size() + read <= 65536); buffer.write(chunk, 0, read);
                    }
                }
                JsonObject envelope = object(parse(buffer.toByteArray()));
                // Exactly these seven keys; the envelope timestamp may carry 0 to 9 fraction
                // digits, unlike the 3 required in data fields.
                exact(envelope, "success", "code", "message", "message_key", "timestamp", "request_id", "data");
                utc(text(envelope, "timestamp"), false); valid(requestID.equals(text(envelope, "request_id")));
                long code = number(envelope, "code");
                // Error envelopes must have null data and identical message and message_key. The
                // HTTP status, numeric code and key together pick the Kind, and an unlisted triple
                // fails as INVALID_RESPONSE.
                if (!bool(envelope, "success")) {
                    valid(envelope.get("data").isJsonNull());
                    String key = text(envelope, "message_key"); valid(key.equals(text(envelope, "message")));
                    throw fail(error(response.code(), code, key), write && dispatched);
                }
                // Success needs all four markers at once: HTTP 200, code 10000, message "Success"
                // and key "SUCCESS".
                valid(response.code() == 200 && code == 10000 && "Success".equals(text(envelope, "message"))
                    && "SUCCESS".equals(text(envelope, "message_key")));
                JsonObject data = object(envelope.get("data"));
                guard();
                return data;
            }
        } catch (Failure failure) {
            if (!closed && revision == SessionPairChanges.revision()) {
                if (write && dispatched && failure.kind == Kind.INVALID_RESPONSE) throw fail(Kind.UNKNOWN, true);
                throw failure;
            }
            throw fail(Kind.SESSION_CHANGED, write && dispatched);
        } catch (Exception exception) {
            try { guard(); }
            catch (Failure changed) { throw fail(changed.kind, write && dispatched); }
            throw fail(write && dispatched ? Kind.UNKNOWN : Kind.INVALID_RESPONSE, write && dispatched);
        } finally {
            active = null;
        }
    }

    /**
     * Every failure path closes the client, so later calls fail quickly with SESSION_CHANGED. The
     * closed, revision and scope test runs twice because sessions.current() and the Pair
     * constructor can run while another thread closes the client.
     */
    private FavoriteAccountPager.Tokens guard() throws Failure {
        if (closed || revision != SessionPairChanges.revision() || !scopeCurrent()) {
            close(); throw fail(Kind.SESSION_CHANGED, false);
        }
        try {
            FavoriteAccountPager.Tokens now = sessions == null ? null : sessions.current();
            if (now == null) { close(); throw fail(Kind.UNAUTHENTICATED, false); }
            // Result discarded; any exception from the constructor ends in UNAUTHENTICATED through
            // the catch below.
            new ViewerSessionOwner.Pair(now.access, now.refresh);
            if (closed || revision != SessionPairChanges.revision() || !scopeCurrent()
                || captured != null && (!captured.access.equals(now.access) || !captured.refresh.equals(now.refresh))) {
                close(); throw fail(Kind.SESSION_CHANGED, false);
            }
            // The first pair seen becomes the reference for this instance.
            if (captured == null) captured = now;
            return now;
        } catch (Failure failure) {
            throw failure;
        } catch (Exception exception) {
            close(); throw fail(Kind.UNAUTHENTICATED, false);
        }
    }
    private boolean scopeCurrent() {
        // A null supplier or one that throws counts as out of scope.
        try { return scope != null && scope.getAsBoolean(); }
        catch (Exception exception) { return false; }
    }
    /**
     * Safe to call repeatedly and from any thread; cancels an in-flight call and ignores errors
     * from releasing the observer.
     */
    @Override public void close() {
        closed = true; Call value = active; if (value != null) value.cancel();
        try { observation.close(); } catch (Exception ignored) {}
    }
    private static Failure fail(Kind kind, boolean write) { return new Failure(kind, write); }
    private static void input(boolean ok) throws Failure { if (!ok) throw fail(Kind.CONFIG, false); }
    private static void valid(boolean ok) throws Failure { if (!ok) throw fail(Kind.INVALID_RESPONSE, false); }

    /**
     * Requires a host and no user info, query or fragment, plus a base path accepted by
     * ViewerApiAddress. Because && binds tighter than ||, https is allowed for any host and http
     * only for the three listed hosts. One trailing slash is removed, so paths starting with "/"
     * join cleanly; anything else returns null.
     */
    private static String base(String value) {
        try {
            URI uri = new URI(value);
            boolean structural = uri.getHost() != null && uri.getRawUserInfo() == null
                && uri.getRawQuery() == null && uri.getRawFragment() == null && ViewerApiAddress.validBasePath(uri);
            boolean scheme = "https".equals(uri.getScheme()) || "http".equals(uri.getScheme())
                && one(uri.getHost(), "localhost", "127.0.0.1", "10.0.2.2");
            return structural && scheme ? value.endsWith("/") ? value.substring(0, value.length() - 1) : value : null;
        } catch (Exception exception) { return null; }
    }
    private static boolean single(Response response, String name, String expected) {
        // Absent or repeated headers fail, as does any value other than the expected one.
        return response.headers(name).size() == 1 && expected.equals(response.header(name));
    }
    /**
     * Arguments alternate name, value; a null value becomes JSON null.
     */
    private static JsonObject body(String... pairs) {
        JsonObject result = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) result.addProperty(pairs[i], pairs[i + 1]);
        return result;
    }

    /**
     * Each Kind needs the HTTP status, numeric code and message key to match together; for
     * example, a 409 with code 10431 and the expired key gives EXPIRED, but the same key with code
     * 10430 is INVALID_RESPONSE.
     */
    private static Kind error(int status, long code, String key) throws Failure {
        if (status == 401 && code == 10101 && "ACCESS_TOKEN_INVALID_OR_EXPIRED".equals(key))
            return Kind.UNAUTHENTICATED;
        if ((status == 403 && code == 10321 && "CONTENT_REGION_UNAVAILABLE".equals(key))
            || (status == 400 && code == 10201 && "INVALID_REQUEST".equals(key))) return Kind.DENIED;
        if (status == 409 && code == 10430 && "VIEWER_COIN_OFFER_CHANGED".equals(key)) return Kind.CHANGED;
        if (status == 409 && code == 10431 && "VIEWER_COIN_OFFER_EXPIRED".equals(key)) return Kind.EXPIRED;
        if (status == 404 && code == 10432 && "VIEWER_COIN_RECEIPT_NOT_FOUND".equals(key)) return Kind.NOT_FOUND;
        if (status == 409 && code == 10433 && "VIEWER_COIN_COMMAND_CONFLICT".equals(key)) return Kind.CONFLICT;
        if (status == 422 && code == 10401 && "WALLET_INSUFFICIENT_COINS".equals(key)) return Kind.INSUFFICIENT;
        if (status == 409 && code == 10402 && "COIN_DEBT_BLOCKED".equals(key)) return Kind.DEBT;
        if (status == 503 && ((code == 10002 && "SERVICE_UNAVAILABLE".equals(key))
            || (code == 10102 && "AUTH_SERVICE_UNAVAILABLE".equals(key)))) return Kind.UNKNOWN;
        throw fail(Kind.INVALID_RESPONSE, false);
    }

    /**
     * Needs exactly these fifteen keys and four timestamps with exactly three fraction digits, and
     * they must order as now < expires ≤ playable ≤ rights. PLAYABLE has no offer id or hash and a
     * price of 0. COIN_REQUIRED has a COF- id, a hash and zero debt; COIN_DEBT_BLOCKED has no id
     * or hash and nonzero debt. Both non-playable states need entitlement NONE and a nonzero
     * price.
     */
    public static ViewerCoinUnlock.Offer parseOffer(JsonObject data, String expectedEpisode) throws Failure {
        exact(data, "offer_id", "episode_id", "content_version_id", "market_publish_version_id", "playback_region", "state",
            "entitlement_type", "coin_price", "wallet_available_coins", "unrecovered_coin_debt", "rights_expires_at",
            "playable_until", "offer_expires_at", "offer_sha256", "as_of");
        String state = text(data, "state"), entitlement = text(data, "entitlement_type");
        String coinPrice = amount(data, "coin_price"), wallet = amount(data, "wallet_available_coins");
        String debt = amount(data, "unrecovered_coin_debt");
        String offerID = nullable(data, "offer_id"), offerSHA = nullable(data, "offer_sha256");
        String asOf = text(data, "as_of"), offerExpires = text(data, "offer_expires_at");
        String rights = text(data, "rights_expires_at"), playable = text(data, "playable_until");
        long now = utc(asOf, true), expires = utc(offerExpires, true), playableAt = utc(playable, true);
        long rightsAt = utc(rights, true);
        valid(id(expectedEpisode, 48) && expectedEpisode.equals(text(data, "episode_id"))
            && id(text(data, "content_version_id"), 48) && id(text(data, "market_publish_version_id"), 48)
            && text(data, "playback_region").matches("[A-Z]{2}") && !"ZZ".equals(text(data, "playback_region")));
        // The offer window is capped at two minutes of server time: an expiry 90000 ms after as_of
        // passes, and one 120001 ms after fails.
        valid(playableAt <= rightsAt && playableAt > now && expires > now && expires <= playableAt
            && expires - now <= 120_000);
        if ("PLAYABLE".equals(state)) {
            valid(offerID == null && offerSHA == null && "0".equals(coinPrice)
                && one(entitlement, "FREE", "VIP", "COIN_UNLOCK", "DRAMA_PURCHASE"));
        } else {
            valid(one(state, "COIN_REQUIRED", "COIN_DEBT_BLOCKED") && "NONE".equals(entitlement) && !"0".equals(coinPrice));
            if ("COIN_REQUIRED".equals(state)) valid(typed(offerID, "COF-") && hash(offerSHA) && "0".equals(debt));
            else valid(offerID == null && offerSHA == null && !"0".equals(debt));
        }
        // The remaining lifetime from the server's own two timestamps is stored in nanoseconds
        // along with the local System.nanoTime() taken at parse time.
        return new ViewerCoinUnlock.Offer(offerID, expectedEpisode, text(data, "content_version_id"),
            text(data, "market_publish_version_id"), text(data, "playback_region"), state, entitlement, coinPrice, wallet, debt,
            rights, playable, offerExpires, offerSHA, asOf, expires, System.nanoTime(),
            TimeUnit.MILLISECONDS.toNanos(expires - now));
    }
    /**
     * Every echoed field must match the command and the offer, and creation must come before the
     * offer's playable_until. CHARGED needs coins_spent equal to the nonzero price and a spend id.
     * ALREADY_ENTITLED needs 0 spent and no spend id, and any other status is INVALID_RESPONSE.
     */
    public static ViewerCoinUnlock.Result parseResult(
            JsonObject data, ViewerCoinUnlock.Offer offer, ViewerCoinUnlock.Command command) throws Failure {
        valid(commandValid(command) && offer != null);
        exact(data, "idempotency_key", "offer_id", "episode_id", "content_version_id", "market_publish_version_id",
            "playback_region", "coin_price", "playable_until", "entitlement_id", "spend_id", "coins_spent",
            "wallet_available_coins", "status", "created_at");
        String spent = amount(data, "coins_spent"), price = amount(data, "coin_price"), wallet = amount(data, "wallet_available_coins");
        String status = text(data, "status"), spendID = nullable(data, "spend_id"), createdAt = text(data, "created_at");
        valid(utc(createdAt, true) < utc(offer.playableUntil, true));
        valid(command.idempotencyKey.equals(text(data, "idempotency_key")) && command.offerID.equals(text(data, "offer_id"))
            && command.episodeID.equals(text(data, "episode_id")) && command.episodeID.equals(offer.episodeID)
            && command.offerID.equals(offer.offerID) && command.offerSHA256.equals(offer.offerSHA256));
        valid(offer.contentVersionID.equals(text(data, "content_version_id"))
            && offer.marketPublishVersionID.equals(text(data, "market_publish_version_id"))
            && offer.playbackRegion.equals(text(data, "playback_region")) && offer.coinPrice.equals(price)
            && offer.playableUntil.equals(text(data, "playable_until")) && id(text(data, "entitlement_id"), 48));
        // Comparing amounts as strings is exact because amount() allows only canonical decimals
        // with no leading zeros, so equal values always have equal text.
        if ("CHARGED".equals(status)) valid(!"0".equals(spent) && spent.equals(price) && id(spendID, 48));
        else if ("ALREADY_ENTITLED".equals(status)) valid("0".equals(spent) && spendID == null);
        else throw fail(Kind.INVALID_RESPONSE, false);
        return new ViewerCoinUnlock.Result(command.idempotencyKey, command.offerID, command.episodeID,
            offer.contentVersionID, offer.marketPublishVersionID, offer.playbackRegion, price, offer.playableUntil,
            text(data, "entitlement_id"), spendID, spent, wallet, status, createdAt);
    }
    /**
     * Writes the same fifteen keys parseOffer() requires, with amounts as strings and a missing
     * offer id or hash as JSON null.
     */
    public static JsonObject offerJSON(ViewerCoinUnlock.Offer offer) {
        JsonObject result = body("episode_id", offer.episodeID, "content_version_id", offer.contentVersionID,
            "market_publish_version_id", offer.marketPublishVersionID, "playback_region", offer.playbackRegion,
            "state", offer.state, "entitlement_type", offer.entitlementType, "coin_price", offer.coinPrice,
            "wallet_available_coins", offer.walletAvailableCoins, "unrecovered_coin_debt", offer.unrecoveredCoinDebt,
            "rights_expires_at", offer.rightsExpiresAt, "playable_until", offer.playableUntil,
            "offer_expires_at", offer.offerExpiresAt, "as_of", offer.asOf);
        result.addProperty("offer_id", offer.offerID); result.addProperty("offer_sha256", offer.offerSHA256); return result;
    }
    public static JsonObject resultJSON(ViewerCoinUnlock.Result result) {
        // Keys follow the order of the Result constructor arguments in parseResult(); fields()
        // must return values in that order.
        String[] keys = {"idempotency_key", "offer_id", "episode_id", "content_version_id", "market_publish_version_id",
            "playback_region", "coin_price", "playable_until", "entitlement_id", "spend_id", "coins_spent",
            "wallet_available_coins", "status", "created_at"};
        JsonObject data = new JsonObject(); String[] values = result.fields();
        for (int i = 0; i < keys.length; ++i) data.addProperty(keys[i], values[i]); return data;
    }
    public static JsonObject commandBody(ViewerCoinUnlock.Command command) {
        return body("episode_id", command.episodeID, "offer_id", command.offerID, "offer_sha256", command.offerSHA256,
            "idempotency_key", command.idempotencyKey);
    }
    /**
     * Rejects input over 64 KiB, invalid UTF-8 sequences, and any content after the first JSON
     * value. read() applies the depth, size, number and surrogate limits while building the tree.
     */
    public static JsonElement parse(byte[] bytes) throws Exception {
        valid(bytes != null && bytes.length <= 65536);
        String text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setLenient(false);
            JsonElement result = read(reader, 0);
            valid(reader.peek() == JsonToken.END_DOCUMENT); return result;
        }
    }
    public static boolean commandValid(ViewerCoinUnlock.Command command) {
        // Lowercase hex only: the offer and idempotency ids are a prefix plus 32 hex digits, and
        // the hash is 64 hex digits.
        return command != null && id(command.episodeID, 48) && typed(command.offerID, "COF-") && hash(command.offerSHA256)
            && typed(command.idempotencyKey, "CUK-");
    }
    private static void exact(JsonObject value, String... names) throws Failure {
        // A matching size plus the presence of every name means exactly these keys, since read()
        // already rejected duplicate names.
        valid(value.size() == names.length); for (String name : names) valid(value.has(name));
    }
    private static JsonObject object(JsonElement value) throws Failure {
        valid(value != null && value.isJsonObject()); return value.getAsJsonObject();
    }
    private static String text(JsonObject value, String key) throws Failure {
        JsonElement element = value.get(key);
        // Only JSON strings pass; a number or boolean with the same text fails.
        valid(element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString());
        return element.getAsString();
    }
    private static String nullable(JsonObject value, String key) throws Failure {
        // The key must exist, holding either JSON null or a string.
        valid(value.has(key)); return value.get(key).isJsonNull() ? null : text(value, key);
    }
    private static boolean bool(JsonObject value, String key) throws Failure {
        JsonElement element = value.get(key);
        valid(element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean());
        return element.getAsBoolean();
    }
    private static long number(JsonObject value, String key) throws Failure {
        JsonElement element = value.get(key);
        valid(element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
            && element.getAsString().matches("0|[1-9][0-9]{0,9}"));
        long result = element.getAsLong(); valid(result <= 4294967295L); return result;
    }
    private static String amount(JsonObject value, String key) throws Failure {
        String result = text(value, key);
        // Amounts arrive as strings. "18446744073709551616" has 20 digits and passes the regex,
        // but fails the comparison with MAX.
        valid(result.matches("0|[1-9][0-9]{0,19}") && new BigInteger(result).compareTo(MAX) <= 0);
        return result;
    }
    /**
     * Years 1000 to 9999 in UTC with a Z suffix; milliseconds mode needs exactly three fraction
     * digits, and otherwise 1 to 9 are optional. The calendar is proleptic Gregorian and
     * non-lenient, so an out-of-range day, hour or a 60th second fails as INVALID_RESPONSE.
     */
    public static long utc(String value, boolean milliseconds) throws Failure {
        valid(value != null);
        Matcher matcher = Pattern.compile("([1-9][0-9]{3})-([0-9]{2})-([0-9]{2})T([0-9]{2}):"
            + "([0-9]{2}):([0-9]{2})" + (milliseconds ? "\\.([0-9]{3})" : "(?:\\.([0-9]{1,9}))?") + "Z").matcher(value);
        valid(matcher.matches());
        try {
            GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
            calendar.setGregorianChange(new Date(Long.MIN_VALUE)); calendar.clear(); calendar.setLenient(false);
            calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1, Integer.parseInt(matcher.group(3)),
                Integer.parseInt(matcher.group(4)), Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)));
            String fraction = matcher.group(7);
            // Fraction padded then cut to three digits: "5" gives 500 ms and "123456789" gives 123
            // ms.
            if (fraction != null) calendar.set(Calendar.MILLISECOND, Integer.parseInt((fraction + "000").substring(0, 3)));
            return calendar.getTimeInMillis();
        } catch (Exception exception) { throw fail(Kind.INVALID_RESPONSE, false); }
    }
    /**
     * The top-level value is depth 0, and any value at depth 8 fails. Objects allow at most 16
     * distinct names and arrays at most 128 items. Numbers must be unsigned integers of up to ten
     * digits and are kept as exact BigDecimal values, so floats and negatives fail.
     */
    private static JsonElement read(JsonReader reader, int depth) throws Exception {
        valid(depth < 8);
        switch (reader.peek()) {
            case BEGIN_OBJECT: {
                reader.beginObject(); JsonObject value = new JsonObject(); Set<String> names = new HashSet<>();
                while (reader.hasNext()) {
                    String name = reader.nextName(); scalar(name); valid(names.add(name) && names.size() <= 16);
                    value.add(name, read(reader, depth + 1));
                }
                reader.endObject(); return value;
            } case BEGIN_ARRAY: {
                reader.beginArray(); JsonArray value = new JsonArray();
                while (reader.hasNext()) { valid(value.size() < 128); value.add(read(reader, depth + 1)); }
                reader.endArray(); return value;
            } case STRING: {
                String value = reader.nextString(); scalar(value); return new JsonPrimitive(value);
            } case NUMBER: {
                String lexeme = reader.nextString(); valid(lexeme.matches("0|[1-9][0-9]{0,9}"));
                return new JsonPrimitive(new BigDecimal(lexeme));
            } case BOOLEAN: return new JsonPrimitive(reader.nextBoolean());
            case NULL: reader.nextNull(); return JsonNull.INSTANCE;
            default: throw fail(Kind.INVALID_RESPONSE, false);
        }
    }
    /**
     * Names and string values must not contain a lone surrogate: a high surrogate needs a low one
     * right after it, and a low surrogate may only appear as that partner.
     */
    private static void scalar(String value) throws Failure {
        for (int i = 0; i < value.length(); ++i) {
            char character = value.charAt(i); boolean ok;
            if (Character.isHighSurrogate(character)) ok = i + 1 < value.length() && Character.isLowSurrogate(value.charAt(++i));
            else ok = !Character.isLowSurrogate(character);
            valid(ok);
        }
    }
    private static boolean id(String value, int maximum) { return value != null && value.matches("[A-Za-z0-9_-]{1," + maximum + "}"); }
    private static boolean typed(String value, String prefix) { return value != null && value.matches(prefix + "[0-9a-f]{32}"); }
    private static boolean hash(String value) { return value != null && value.matches("[0-9a-f]{64}"); }
    /**
     * Up to 128 distinct uppercase tokens of 1 to 64 characters that start with a letter; required
     * additionally forbids an empty list.
     */
    private static void tokens(JsonElement value, boolean required) throws Failure {
        valid(value != null && value.isJsonArray() && value.getAsJsonArray().size() <= 128);
        Set<String> names = new HashSet<>();
        for (JsonElement item : value.getAsJsonArray()) {
            valid(item.isJsonPrimitive() && item.getAsJsonPrimitive().isString());
            String token = item.getAsString();
            valid(token.matches("[A-Z][A-Z0-9_]{0,63}") && names.add(token));
        }
        valid(!required || !names.isEmpty());
    }
    /**
     * A null value never matches, because equals(null) is false.
     */
    private static boolean one(String value, String... accepted) {
        for (String item : accepted) if (item.equals(value)) return true; return false;
    }
}
