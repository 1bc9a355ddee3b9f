/*
 * Runs account deletion against the catalog API through one HTTP client with redirects, retries,
 * cookies and caching turned off. Every call goes through post, which sends JSON, requires strict
 * response headers and a strictly parsed envelope, and turns any error into a Failure whose flags
 * say whether a dispatched write may have taken effect. The constructor records the stored session
 * pair and its change revision, and current() ties every later step to that snapshot, to close()
 * and to the grant's time window. A deletion grant comes either from the signed-in proof flow
 * (factor, recoverFactor, finishProof) or from the signed-out email flow (issueEmail,
 * completeEmail, recoverEmail). submit then uses that grant, and read, receipt and statusOnly
 * follow the request afterwards.
 */
package com.drabedex.viewer.accountdeletion;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.CurrentSessionRestoreClient;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.SessionPairStore;
import com.drabedex.viewer.security.ViewerApiAddress;
import com.drabedex.viewer.security.ViewerSessionOwner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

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
 * Implements AutoCloseable so that closing cancels any call in flight and drops the grant. After
 * close() the instance stays unusable, because current() returns false from then on.
 */
public final class AccountDeletionClient implements AutoCloseable {
    private static final String BASE_URL = BuildConfig.CATALOG_API_BASE_URL;
    /**
     * Caps a response body at 262,144 bytes. The cap is checked while the body is read, so an
     * oversized body is abandoned before it is fully buffered.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    /**
     * Limits for the recursive reader in value. Nesting more than 20 levels below the top value
     * fails, and so does an array that grows past the size checked there.
     */
    private static final int MAX_JSON_DEPTH = 20;
    private static final int MAX_ARRAY_ITEMS = 4096;
    /**
     * Each token pattern is a fixed prefix plus 43 base64url characters. That is the unpadded
     * length of 32 random bytes: 256 bits at 6 bits per character, rounded up, which is also the
     * shape key() produces.
     */
    private static final String STATUS_PATTERN = "ads_[A-Za-z0-9_-]{43}";
    private static final String GRANT_PATTERN = "ad_[A-Za-z0-9_-]{43}";
    private static final String EMAIL_PATTERN = "ade_[A-Za-z0-9_-]{43}";
    private static final String EMAIL_ATTEMPT_PATTERN = "EDA-[A-Za-z0-9_-]{43}";
    /**
     * Shared by every instance. It sends no cookies, answers no auth or proxy-auth challenges,
     * follows no redirects, never retries, and caps each whole call at 30 seconds.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false).cache(null)
            .callTimeout(30L, TimeUnit.SECONDS).build();
    /**
     * Static, so the proof flows in factor, abandonFactorRecovery and recoverFactor run one at a
     * time across all instances.
     */
    private static final Object FACTOR_LOCK = new Object();

    private final AndroidSessionStore secure;
    private final AndroidSessionStore.CurrentPairReader source;
    /**
     * SessionPairChanges.revision() as read at construction. Any later change makes current()
     * false for good.
     */
    private final long revision;
    /**
     * Null when no session pair was stored. Null leads to the signed-out email flow, and a stored
     * pair leads to the bearer and proof flows.
     */
    private final SessionPairStore.SessionPair original;
    private final String base;
    private volatile boolean closed;
    /**
     * Validity window of the most recent authorized response: a wall-clock end, a monotonic start
     * and a budget in milliseconds. Zero means no window has been set yet.
     */
    private volatile long displayEnd;
    private volatile long displayMono;
    private volatile long displayBudget;
    /**
     * Validity window of the installed grant, kept the same way as the display window.
     */
    private volatile long grantEnd;
    private volatile long grantMono;
    private volatile long grantBudget;
    /**
     * Deletion token used for the AccountDeletion authorization scheme, and the public user ID it
     * is bound to. Both are null until a grant or bearer identity is installed, and again after
     * close().
     */
    private String grant;
    private String owner;
    /**
     * The call currently executing, published under the instance lock so that close() can cancel
     * it.
     */
    private Call flight;
    /**
     * Pending email-attempt state shared by all instances and guarded by the class lock. Because
     * it outlives a single instance, a repeated issue for the same email reuses the same request
     * key.
     */
    private static MailPending MAIL;

    /**
     * Reads the revision on both sides of source.read(). If the revision changes mid-read, the
     * pair may not belong to one revision, so construction fails.
     */
    public AccountDeletionClient(Context context) throws Exception {
        secure = new AndroidSessionStore(context);
        source = secure.currentPairReader();
        long before = SessionPairChanges.revision();
        original = source.read();
        revision = SessionPairChanges.revision();
        if (before != revision) throw new Failure(false);
        URI endpoint = new URI(BASE_URL);
        // The base address must use https, have a host, carry no query, fragment or user info, and
        // have a base path that ViewerApiAddress accepts.
        if (!"https".equals(endpoint.getScheme()) || endpoint.getHost() == null
                || endpoint.getRawQuery() != null || endpoint.getRawFragment() != null
                || endpoint.getUserInfo() != null || !ViewerApiAddress.validBasePath(endpoint)) {
            throw new Failure(false);
        }
        // Strips trailing slashes so that base + path joins with exactly one slash; a base path of
        // /api// becomes /api.
        base = endpoint.toString().replaceAll("/+$", "");
    }

    /**
     * True only while open, with the revision unchanged and the live pair equal to the snapshot:
     * both absent, or the same access and refresh tokens. Any read error counts as not current.
     */
    public synchronized boolean current() {
        try {
            SessionPairStore.SessionPair live = source.read();
            if (closed || revision != SessionPairChanges.revision()
                    || (original == null ? live != null
                    : live == null || !live.accessToken.equals(original.accessToken)
                    || !live.refreshToken.equals(original.refreshToken))) return false;
            // Since && binds tighter than ||, this reads as: no grant, or both clocks inside the
            // grant window. Checking the monotonic clock as well means moving the device clock
            // cannot extend a grant.
            return grant == null || System.currentTimeMillis() < grantEnd
                    && SystemClock.elapsedRealtime() - grantMono < grantBudget;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Not synchronized; it reads only volatile fields. A window counts only once its end is above
     * zero, and expiry by either the wall clock or the monotonic clock ends it.
     */
    public boolean displayExpired() {
        return (displayEnd > 0 && (System.currentTimeMillis() >= displayEnd
                || SystemClock.elapsedRealtime() - displayMono >= displayBudget))
                || (grantEnd > 0 && (System.currentTimeMillis() >= grantEnd
                || SystemClock.elapsedRealtime() - grantMono >= grantBudget));
    }

    public synchronized String owner() {
        return owner;
    }

    /**
     * When signed in, a restore round trip must succeed and the pair must still be current
     * afterwards. When signed out, only current() is checked.
     */
    private void requireSession() throws Exception {
        if (!current()) throw new Failure(false);
        if (original != null) {
            secure.currentSessionRestore(base).restore();
            if (!current()) throw new Failure(false);
        }
    }

    /**
     * Also requires an owner recorded earlier by auth() or a grant, and, when signed in, a restore
     * that returns that same public user ID.
     */
    public void requireBoundOwner() throws Exception {
        if (!current() || owner == null) throw new Failure(false);
        if (original != null) {
            CurrentSessionRestoreClient.Identity bound =
                    secure.currentSessionRestore(base).restore();
            if (!current() || !owner.equals(bound.publicUserID)) {
                throw new Failure(false);
            }
        }
    }

    /**
     * Checks a user ID proposed by a server grant before it is installed. When signed out there is
     * no identity to compare it with, so only current() is checked.
     */
    private void checkGrantOwner(String proposed) throws Exception {
        if (!current()) throw new Failure(false);
        if (original != null) {
            CurrentSessionRestoreClient.Identity bound =
                    secure.currentSessionRestore(base).restore();
            if (!current() || !proposed.equals(bound.publicUserID)) {
                throw new Failure(false);
            }
        }
    }

    /**
     * Goes through current(), so an expired or stale grant reads as absent.
     */
    public synchronized boolean hasDeletionGrant() {
        return grant != null && current();
    }

    @Override
    public synchronized void close() {
        // Set first so that every later current() check, including those inside a post that is
        // being cancelled, fails.
        closed = true;
        if (flight != null) flight.cancel();
        grant = null;
        owner = null;
    }

    /**
     * Each call draws 32 fresh random bytes and returns "ADC-" plus 43 characters.
     */
    public static String key() {
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        return "ADC-" + encode(value);
    }

    /**
     * URL-safe alphabet with no padding and no line breaks, so the output stays within
     * [A-Za-z0-9_-].
     */
    private static String encode(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Prefers the grant. Without one it needs a stored session, and it records the owner from
     * restore so that requireBoundOwner can compare against it later.
     */
    private String auth() throws Exception {
        if (!current()) throw new Failure(false);
        if (grant != null) return "AccountDeletion " + grant;
        if (original == null) throw new Failure(false);
        CurrentSessionRestoreClient.Identity identity =
                secure.currentSessionRestore(base).restore();
        if (!current()) throw new Failure(false);
        owner = identity.publicUserID;
        return "Bearer " + original.accessToken;
    }

    /**
     * Sends one POST and returns the verified envelope. completion marks a write whose uncertain
     * outcome must surface as Failure.unknown.
     */
    private JsonObject post(String path, JsonObject value,
                            String authorization, boolean completion) throws Exception {
        // sending turns true once the call is published for execution. sent turns true only when
        // the reply is a definite rejection.
        boolean sending = false;
        boolean sent = false;
        // Captured before the request is built, so the elapsed time subtracted from a budget
        // covers the whole round trip.
        long sentMono = SystemClock.elapsedRealtime();
        try {
            if (!current()) throw new Failure(false);
            Request.Builder builder = new Request.Builder()
                    .url(base + path)
                    .header("Accept", "application/json")
                    .header("Accept-Encoding", "identity")
                    .post(RequestBody.create(value.toString(), MediaType.get("application/json")));
            if (authorization != null) {
                builder.header("Authorization", authorization);
                // Calls authorized by the grant also carry the session bearer token when a session
                // exists, so the server receives both.
                if (original != null && authorization.startsWith("AccountDeletion ")) {
                    builder.header("X-VD-Session-Authorization",
                            "Bearer " + original.accessToken);
                }
            } else if (original != null && (path.equals(
                    "/v1/auth/account-deletion/android/challenge")
                    || path.equals("/v1/auth/account-deletion/android/complete")
                    || path.equals("/v1/auth/account-deletion/android/recover"))) {
                builder.header("Authorization", "Bearer " + original.accessToken);
            }
            Call call = HTTP.newCall(builder.build());
            // Checks and publishes under the instance lock, so close() either sees the call and
            // cancels it or has already made current() false.
            synchronized (this) {
                if (!current()) throw new Failure(false);
                flight = call;
                sending = true;
            }
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                if (body == null || !current() || !"no-store".equals(response.header("Cache-Control"))
                        || !"no-cache".equals(response.header("Pragma"))
                        || !"nosniff".equals(response.header("X-Content-Type-Options"))
                        || response.header("Content-Type") == null
                        || !response.header("Content-Type")
                        .toLowerCase(Locale.ROOT).startsWith("application/json")) {
                    throw new Failure(completion);
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream stream = body.byteStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        // The size is checked before each write. Holding 260,000 bytes, an
                        // 8192-byte read would reach 268,192, which exceeds 262,144 and aborts.
                        // current() is also checked per chunk, so close() stops a download in
                        // progress.
                        if (bytes.size() + read > MAX_RESPONSE_BYTES || !current()) {
                            throw new Failure(completion);
                        }
                        bytes.write(buffer, 0, read);
                    }
                }
                // A strict decoder: malformed or unmappable UTF-8 throws instead of being replaced
                // with substitute characters.
                String text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes.toByteArray()))
                        .toString();
                JsonObject envelope = parse(text);
                // The envelope must have exactly these seven keys, no more and no fewer.
                keys(envelope, "success", "code", "message", "message_key",
                        "timestamp", "request_id", "data");
                String id = string(envelope, "request_id");
                // request_id must be 32 lowercase hex characters and equal the X-Request-ID
                // header.
                if (!id.matches("[a-f0-9]{32}") || !id.equals(response.header("X-Request-ID"))
                        || !current()) throw new Failure(completion);
                // Numbers are parsed as BigDecimal, so the text must be 1 to 8 plain digits for
                // getAsInt to fit an int. A code written as 1e4 turns into "1E+4" and fails.
                if (!envelope.get("code").isJsonPrimitive()
                        || !envelope.get("code").getAsJsonPrimitive().isNumber()
                        || !envelope.get("code").getAsString().matches("[0-9]{1,8}")) {
                    throw new Failure(completion);
                }
                int code = envelope.get("code").getAsInt();
                if (!envelope.get("success").isJsonPrimitive()
                        || !envelope.get("success").getAsJsonPrimitive().isBoolean()) {
                    throw new Failure(completion);
                }
                boolean success = envelope.get("success").isJsonPrimitive()
                        && envelope.get("success").getAsJsonPrimitive().isBoolean()
                        && envelope.get("success").getAsBoolean();
                // Success needs HTTP 200, success true, code 10000, message_key SUCCESS and
                // message Success. Anything else falls through to the rejection checks.
                if (response.code() == 200 && success && code == 10000
                        && "SUCCESS".equals(string(envelope, "message_key"))
                        && "Success".equals(string(envelope, "message"))) {
                    // Only calls authorized with Bearer, AccountDeletion or DeletionStatus set the
                    // display window. A missing or malformed authority header fails the call.
                    if (authorization != null && (authorization.startsWith("Bearer ")
                            || authorization.startsWith("AccountDeletion ")
                            || authorization.startsWith("DeletionStatus "))) {
                        long expires = utc(response.header("X-VD-Authority-Expires-At"));
                        long atUtc = utc(response.header("X-VD-Authority-As-Of"));
                        displayEnd = expires;
                        displayMono = SystemClock.elapsedRealtime();
                        // With expiry 30,000 ms after the server's as-of time and 400 ms elapsed
                        // since sending, the budget is 29,600 ms. Zero or less fails.
                        displayBudget = expires - atUtc - (displayMono - sentMono);
                        if (displayBudget <= 0) {
                            throw new Failure(completion);
                        }
                    }
                    return envelope;
                }
                // A definite server rejection means the write was not applied.
                sent = !success && envelope.get("data").isJsonNull()
                        && ((response.code() == 400 && code == 10201)
                        || (response.code() == 401 && code == 10101)
                        || (response.code() == 403 && code == 10202)
                        || (response.code() == 409 && code == 10003));
                // Unknown only for a completion write that got no definite rejection.
                throw new Failure(completion && !sent);
            }
        } catch (Exception ex) {
            // A dispatched write without a definite rejection has an unknown outcome.
            if (completion && sending && !sent) throw new Failure(true);
            // Failures raised before dispatch, or by calls other than completions, keep their own
            // flags. Any other exception, such as an I/O error or a JSON type error, becomes
            // Failure(false).
            if (ex instanceof Failure) throw (Failure) ex;
            throw new Failure(false);
        } finally {
            // Cleared after every call, so a later close() does not cancel a call that has already
            // finished.
            synchronized (this) {
                flight = null;
            }
        }
    }

    /**
     * auth() is evaluated before the request is sent. Null data means there is no current deletion
     * request, and it is returned as null.
     */
    public JsonObject read() throws Exception {
        JsonElement data = post("/v1/account/deletion/current", new JsonObject(), auth(), false)
                .get("data");
        if (data.isJsonNull()) return null;
        JsonObject status = data.getAsJsonObject();
        status(status);
        return status;
    }

    /**
     * Needs a live grant bound to the recorded owner. Any malformed reply to this completion write
     * becomes Failure(true), because the request may already have been recorded.
     */
    public JsonObject submit(String requestKey) throws Exception {
        requireBoundOwner();
        if (!hasDeletionGrant()) throw new Failure(false);
        JsonObject value = new JsonObject();
        value.addProperty("request_key", requestKey);
        value.addProperty("confirm", true);
        JsonObject data = post("/v1/account/deletion/request", value, auth(), true)
                .getAsJsonObject("data");
        // The catch turns the Failure(false) thrown by keys, status or utc into Failure(true).
        try {
            keys(data, "status", "status_token", "status_expires_at");
            status(data.getAsJsonObject("status"));
            if (!string(data, "status_token").matches(STATUS_PATTERN)) {
                throw new Failure(true);
            }
            utc(string(data, "status_expires_at"));
        } catch (Exception ex) {
            throw new Failure(true);
        }
        return data;
    }

    /**
     * Looks up an earlier request by its key. It is not a completion write, so its failures are
     * not flagged unknown.
     */
    public JsonObject receipt(String requestKey) throws Exception {
        JsonObject value = new JsonObject();
        value.addProperty("request_key", requestKey);
        JsonObject data = post("/v1/account/deletion/receipt", value, auth(), false)
                .getAsJsonObject("data");
        keys(data, "found", "request_key", "request_id", "accepted_at",
                "status_token", "status_expires_at");
        // The server must echo the same request key, and found must be a boolean.
        if (!requestKey.equals(string(data, "request_key"))
                || !data.get("found").getAsJsonPrimitive().isBoolean()) {
            throw new Failure(false);
        }
        // When found, the status token and both timestamps must be valid. When not found, the
        // other four fields must all be JSON null.
        if (data.get("found").getAsBoolean()) {
            if (!string(data, "status_token").matches(STATUS_PATTERN)) throw new Failure(false);
            utc(string(data, "accepted_at"));
            utc(string(data, "status_expires_at"));
        } else for (String key : new String[]{
                "request_id", "accepted_at", "status_token", "status_expires_at"}) {
            if (!data.get(key).isJsonNull()) throw new Failure(false);
        }
        return data;
    }

    /**
     * The token format is checked locally before anything is sent. The call uses the
     * DeletionStatus scheme, so post also sets the display window for it.
     */
    public JsonObject statusOnly(String token) throws Exception {
        if (!token.matches(STATUS_PATTERN)) throw new Failure(false);
        JsonObject data = post("/v1/account/deletion/status", new JsonObject(),
                "DeletionStatus " + token, false).getAsJsonObject("data");
        status(data);
        return data;
    }

    /**
     * Only acts on a validated COMPLETED status. It returns the snapshot revision when the session
     * is left alone, or the value from clearIfCurrent when the pair is cleared.
     */
    public long retireRevokedSession(JsonObject status) throws Exception {
        status(status);
        if (!"COMPLETED".equals(string(status, "status")) || !current()) {
            throw new Failure(false);
        }
        // With no stored session there is nothing to retire.
        if (original == null) return revision;
        try {
            secure.currentSessionRestore(base).restore();
            if (!current()) throw new Failure(false);
            return revision;
        } catch (CurrentSessionRestoreClient.RestoreException ex) {
            if (!current()) throw new Failure(false);
            // A restore failure other than UNAUTHENTICATED leaves the stored pair untouched.
            if (ex.failure != CurrentSessionRestoreClient.Failure.UNAUTHENTICATED) {
                return revision;
            }
            // The callback permits the clear at most once, and never after close().
            AtomicBoolean once = new AtomicBoolean(true);
            long cleared = secure.clearIfCurrent(new ViewerSessionOwner.Pair(
                    original.accessToken, original.refreshToken), revision,
                    () -> !closed && once.compareAndSet(true, false));
            // A negative result from clearIfCurrent is treated as not cleared.
            if (cleared < 0) throw new Failure(false);
            return cleared;
        }
    }

    /**
     * Proof flow: build the proof body, get a challenge, add the factor, then finish through
     * finishProof. It accepts only the TOTP and RECOVERY_CODE factor types.
     */
    public void factor(Context context, String email, String password, String factor,
                       String factorType) throws Exception {
        synchronized (FACTOR_LOCK) {
            requireSession();
            if (!"TOTP".equals(factorType) && !"RECOVERY_CODE".equals(factorType)) {
                throw new Failure(false);
            }
            JsonObject body = proof(email, password, "FACTOR");
            body.addProperty("factor_type", factorType);
            AccountDeletionProofJournal journal = null;
            JsonObject retained = null;
            // When signed in, a journal keyed by user ID and access token supplies a retained
            // client_instance_id and recovery_secret. These replace the random client_instance_id
            // from proof.
            if (original != null) {
                CurrentSessionRestoreClient.Identity identity =
                        secure.currentSessionRestore(base).restore();
                if (!current()) throw new Failure(false);
                journal = new AccountDeletionProofJournal(
                        context, identity.publicUserID, original.accessToken);
                retained = journal.prepare(email);
                body.addProperty("client_instance_id",
                        string(retained, "client_instance_id"));
                body.addProperty("recovery_secret",
                        string(retained, "recovery_secret"));
            }
            try {
                JsonObject issue = post("/v1/auth/account-deletion/android/challenge",
                        body, null, true).getAsJsonObject("data");
                // The challenge reply must have exactly these three keys and a parsable expiry.
                keys(issue, "attempt_id", "challenge", "expires_at");
                utc(string(issue, "expires_at"));
                String attemptId = string(issue, "attempt_id");
                body.addProperty("attempt_id", attemptId);
                body.addProperty("challenge", string(issue, "challenge"));
                body.addProperty("factor", factor);
                // Records the attempt ID in the journal before the complete call is sent.
                if (journal != null) {
                    if (!current()) throw new Failure(false);
                    journal.markComplete(retained, attemptId);
                }
                try {
                    finishProof(body);
                } catch (Failure ex) {
                    // The journal marks the attempt rejected only on a definite failure. If the
                    // call or proof outcome is unknown, the record is kept.
                    if (journal != null && !ex.unknown && !ex.proofUnknown) {
                        journal.rejected(attemptId);
                    }
                    throw ex;
                }
            } finally {
                // Blanks the secrets in the body object whatever the outcome.
                body.addProperty("password", "");
                body.addProperty("factor", "");
                body.addProperty("recovery_secret", "");
            }
        }
    }

    /**
     * Requires a stored session, since the journal is keyed by its user ID and access token.
     */
    public void abandonFactorRecovery(Context context, String email) throws Exception {
        synchronized (FACTOR_LOCK) {
            requireSession();
            if (original == null) throw new Failure(false);
            CurrentSessionRestoreClient.Identity identity =
                    secure.currentSessionRestore(base).restore();
            if (!current()) throw new Failure(false);
            new AccountDeletionProofJournal(context, identity.publicUserID,
                    original.accessToken).abandon(email);
        }
    }

    /**
     * Resends the retained client_instance_id, attempt_id and recovery_secret to the recover
     * endpoint. A grant in the reply is installed the same way as in finishProof.
     */
    public void recoverFactor(Context context, String email,
                              String password) throws Exception {
        synchronized (FACTOR_LOCK) {
            requireSession();
            if (original == null) throw new Failure(false);
            CurrentSessionRestoreClient.Identity owner =
                    secure.currentSessionRestore(base).restore();
            if (!current()) throw new Failure(false);
            AccountDeletionProofJournal journal = new AccountDeletionProofJournal(
                    context, owner.publicUserID, original.accessToken);
            JsonObject retained = journal.recovery(email);
            JsonObject body = proof(email, password, "FACTOR");
            body.addProperty("client_instance_id",
                    string(retained, "client_instance_id"));
            body.addProperty("attempt_id", string(retained, "attempt_id"));
            body.addProperty("recovery_secret", string(retained, "recovery_secret"));
            long sent = SystemClock.elapsedRealtime();
            try {
                JsonObject envelope = post("/v1/auth/account-deletion/android/recover",
                        body, null, true);
                installProofGrant(envelope, sent);
            } finally {
                body.addProperty("password", "");
                body.addProperty("recovery_secret", "");
            }
        }
    }

    /**
     * Static synchronized, so it holds the class lock that also guards MAIL elsewhere.
     */
    private static synchronized JsonObject mailBody(String email, String password,
                                                    String locale) throws Exception {
        // Keys the pending state by the SHA-256 of the trimmed, lowercased email, so emails that
        // differ only in case or surrounding spaces share one attempt.
        String input = email.trim().toLowerCase(Locale.ROOT);
        String hash = encode(MessageDigest.getInstance("SHA-256")
                .digest(input.getBytes(StandardCharsets.UTF_8)));
        // A new pending state is created only when none exists or the email differs. Otherwise the
        // request key, client ID and first locale are reused.
        if (MAIL == null || !hash.equals(MAIL.emailHash)) {
            MAIL = new MailPending();
            MAIL.emailHash = hash;
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            MAIL.key = "ADE-" + encode(key);
            new SecureRandom().nextBytes(key);
            MAIL.client = encode(key);
            MAIL.locale = locale;
        }
        JsonObject body = new JsonObject();
        body.addProperty("email", input);
        body.addProperty("password", password);
        body.addProperty("client_instance_id", MAIL.client);
        body.addProperty("request_key", MAIL.key);
        body.addProperty("ui_locale", MAIL.locale);
        // Starts as "" and afterwards holds the last attempt ID the server reported.
        body.addProperty("attempt_id", MAIL.attempt);
        body.addProperty("email_token", "");
        return body;
    }

    /**
     * Validates an email-flow reply, records its attempt and state, and installs the grant when
     * the state is READY. Any malformed shape becomes Failure(true).
     */
    private String acceptMail(JsonObject envelope, long sent) throws Exception {
        JsonObject data = envelope.getAsJsonObject("data");
        keys(data, "attempt_id", "state", "expires_at", "grant", "as_of");
        utc(string(data, "as_of"));
        String state = string(data, "state");
        if (!java.util.Arrays.asList("NOT_FOUND", "DELIVERY_UNCONFIRMED",
                "EMAIL_ACCEPTED", "CONSUMED", "EXPIRED", "SOURCE_CHANGED",
                "READY").contains(state)) throw new Failure(true);
        String attempt = data.get("attempt_id").getAsString();
        // Only NOT_FOUND skips the attempt-ID format check and the expiry check.
        if (!"NOT_FOUND".equals(state)) {
            if (!attempt.matches(EMAIL_ATTEMPT_PATTERN)) throw new Failure(true);
            utc(string(data, "expires_at"));
        }
        // Stores the latest attempt and state so that the next issueEmail chooses between querying
        // and issuing.
        synchronized (AccountDeletionClient.class) {
            if (MAIL != null) {
                MAIL.attempt = attempt;
                MAIL.state = state;
            }
        }
        if ("READY".equals(state)) {
            JsonObject grantJson = data.getAsJsonObject("grant");
            keys(grantJson, "authority_type", "deletion_token", "expires_at", "user_id");
            if (!"DELETE_REQUEST_ONLY".equals(string(grantJson, "authority_type"))
                    || !string(grantJson, "deletion_token").matches(EMAIL_PATTERN)) {
                throw new Failure(true);
            }
            long expires = utc(string(grantJson, "expires_at"));
            long atUtc = utc(string(data, "as_of"));
            long arrivedMono = SystemClock.elapsedRealtime();
            // With expiry 60,000 ms after as_of and 1,200 ms elapsed since sending, the budget is
            // 58,800 ms.
            long budget = expires - atUtc - (arrivedMono - sent);
            // Failures from here on also set proofUnknown.
            if (!current() || budget <= 0) throw new Failure(true, true);
            try {
                checkGrantOwner(string(grantJson, "user_id"));
            } catch (Exception ignored) {
                throw new Failure(true, true);
            }
            grant = string(grantJson, "deletion_token");
            owner = string(grantJson, "user_id");
            grantEnd = expires;
            grantMono = arrivedMono;
            grantBudget = budget;
        } else if (!data.get("grant").isJsonNull()) {
            throw new Failure(true);
        }
        return state;
    }

    /**
     * Works only while signed out. The pending state decides whether to issue a new attempt or
     * query an existing one.
     */
    public String issueEmail(String email, String password, String locale) throws Exception {
        requireSession();
        if (original != null) throw new Failure(false);
        JsonObject body = mailBody(email, password, locale);
        synchronized (AccountDeletionClient.class) {
            // Any state other than NEW, EXPIRED, CONSUMED, NOT_FOUND or SOURCE_CHANGED means an
            // attempt may exist, so its status is queried with an empty token instead of issuing
            // again.
            if (!"NEW".equals(MAIL.state) && !"EXPIRED".equals(MAIL.state)
                    && !"CONSUMED".equals(MAIL.state)
                    && !"NOT_FOUND".equals(MAIL.state)
                    && !"SOURCE_CHANGED".equals(MAIL.state)) {
                return recoverEmail(email, password, "", locale);
            }
            // A finished attempt resets MAIL and recurses. mailBody then creates a fresh key and
            // client ID, and the recursion sees NEW.
            if ("EXPIRED".equals(MAIL.state) || "CONSUMED".equals(MAIL.state)
                    || "SOURCE_CHANGED".equals(MAIL.state)) {
                MAIL = null;
                return issueEmail(email, password, locale);
            }
            // Set to UNKNOWN before sending, so if this issue is interrupted the next call queries
            // status instead of issuing again.
            MAIL.state = "UNKNOWN";
        }
        long sent = SystemClock.elapsedRealtime();
        try {
            return acceptMail(post("/v1/auth/account-deletion/email/android/issue", body,
                    null, true), sent);
        } finally {
            body.addProperty("password", "");
        }
    }

    /**
     * Needs a pending attempt from issueEmail. An unknown outcome is rethrown with proofUnknown
     * set as well.
     */
    public String completeEmail(String email, String password, String token,
                                String locale) throws Exception {
        requireSession();
        if (original != null) throw new Failure(false);
        synchronized (AccountDeletionClient.class) {
            if (MAIL == null) throw new Failure(false);
        }
        JsonObject body = mailBody(email, password, locale);
        body.addProperty("email_token", token);
        long sent = SystemClock.elapsedRealtime();
        try {
            return acceptMail(post("/v1/auth/account-deletion/email/android/complete", body,
                    null, true), sent);
        } catch (Failure ex) {
            if (ex.unknown) throw new Failure(true, true);
            throw ex;
        } finally {
            body.addProperty("password", "");
            body.addProperty("email_token", "");
        }
    }

    /**
     * Queries the email attempt through the status endpoint. It is not a completion write, so post
     * does not flag its failures unknown.
     */
    public String recoverEmail(String email, String password, String token,
                               String locale) throws Exception {
        requireSession();
        if (original != null) throw new Failure(false);
        synchronized (AccountDeletionClient.class) {
            if (MAIL == null) throw new Failure(false);
        }
        JsonObject body = mailBody(email, password, locale);
        body.addProperty("email_token", token);
        long sent = SystemClock.elapsedRealtime();
        try {
            return acceptMail(post("/v1/auth/account-deletion/email/android/status", body,
                    null, false), sent);
        } finally {
            body.addProperty("password", "");
            body.addProperty("email_token", "");
        }
    }

    /**
     * Presets all sixteen keys to empty strings, so every proof body has the same key set. It
     * fills three of them and adds a fresh "CI_" client_instance_id.
     */
    public static JsonObject proof(String email, String password, String kind) {
        JsonObject value = new JsonObject();
        for (String key : new String[]{"proof_kind", "email", "password",
                "device_id", "client_instance_id", "attempt_id", "factor_type",
                "factor", "type", "credential_id", "client_data_json",
                "authenticator_data", "signature", "user_handle", "challenge",
                "recovery_secret"}) value.addProperty(key, "");
        value.addProperty("proof_kind", kind);
        value.addProperty("email", email);
        value.addProperty("password", password);
        byte[] stable = new byte[32];
        new SecureRandom().nextBytes(stable);
        value.addProperty("client_instance_id", "CI_" + encode(stable));
        return value;
    }

    /**
     * Passes body to the challenge endpoint as a completion write and returns its data unchecked.
     */
    public JsonObject challengeKey(JsonObject body) throws Exception {
        requireSession();
        return post("/v1/auth/account-deletion/android/challenge", body, null, true)
                .getAsJsonObject("data");
    }

    /**
     * A failed post is rethrown with proofUnknown equal to unknown. After a reply, the password
     * and factor are blanked before the grant is installed.
     */
    public void finishProof(JsonObject body) throws Exception {
        long sent = SystemClock.elapsedRealtime();
        JsonObject envelope;
        try {
            envelope = post("/v1/auth/account-deletion/android/complete", body,
                    null, true);
        } catch (Failure ex) {
            throw new Failure(ex.unknown, ex.unknown);
        }
        body.addProperty("password", "");
        body.addProperty("factor", "");
        installProofGrant(envelope, sent);
    }

    /**
     * Times the grant from the envelope timestamp. That timestamp is parsed with Instant.parse,
     * without utc's format check.
     */
    private void installProofGrant(JsonObject envelope, long sentMono)
            throws Exception {
        try {
            JsonObject grantJson = envelope.getAsJsonObject("data");
            keys(grantJson, "authority_type", "deletion_token", "expires_at", "user_id");
            if (!"DELETE_REQUEST_ONLY".equals(string(grantJson, "authority_type"))
                    || !string(grantJson, "deletion_token").matches(GRANT_PATTERN)) {
                throw new Failure(true);
            }
            long expires = utc(string(grantJson, "expires_at"));
            long atUtc = java.time.Instant.parse(string(envelope, "timestamp")).toEpochMilli();
            // An expiry at or before the server timestamp is rejected.
            if (!current() || expires <= atUtc) throw new Failure(true);
            checkGrantOwner(string(grantJson, "user_id"));
            grant = string(grantJson, "deletion_token");
            owner = string(grantJson, "user_id");
            grantEnd = expires;
            grantMono = SystemClock.elapsedRealtime();
            grantBudget = expires - atUtc - (grantMono - sentMono);
            // The grant fields are assigned before this check, so a spent budget sets them back to
            // null.
            if (grantBudget <= 0) {
                grant = null;
                owner = null;
                throw new Failure(true);
            }
        } catch (Exception ex) {
            throw new Failure(true, true);
        }
    }

    /**
     * Accepts only UTC with exactly three fractional digits and a Z. A value with no fraction or
     * with an offset fails.
     */
    private static long utc(String value) throws Exception {
        if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}"
                + "\\.[0-9]{3}Z")) throw new Failure(false);
        return java.time.Instant.parse(value).toEpochMilli();
    }

    /**
     * Checks a deletion status object for exactly these nine keys and valid contents. It throws
     * Failure(false) on any mismatch.
     */
    public static void status(JsonObject value) throws Exception {
        keys(value, "request_id", "status", "requested_at", "completed_at", "revision",
                "blocks", "policy_version", "as_of", "subscription_management_required");
        string(value, "request_id");
        if (!java.util.Arrays.asList("REQUESTED", "WAITING", "IN_REVIEW", "APPROVED_FINAL",
                "READY_FINAL", "COMPLETED").contains(string(value, "status"))
                || !string(value, "revision").matches("[1-9][0-9]*")) throw new Failure(false);
        utc(string(value, "requested_at"));
        utc(string(value, "as_of"));
        if (!value.get("completed_at").isJsonNull()) utc(string(value, "completed_at"));
        if (!value.get("policy_version").isJsonNull()) string(value, "policy_version");
        // subscription_management_required is accepted only as the boolean true, and blocks must
        // be an array.
        if (!value.get("subscription_management_required").getAsJsonPrimitive().isBoolean()
                || !value.get("subscription_management_required").getAsBoolean()
                || !value.get("blocks").isJsonArray()) throw new Failure(false);
        for (JsonElement element : value.getAsJsonArray("blocks")) {
            JsonObject block = element.getAsJsonObject();
            keys(block, "code", "until");
            string(block, "code");
            if (!block.get("until").isJsonNull()) utc(string(block, "until"));
        }
    }

    /**
     * Returns a value only if it is a non-empty JSON string. A missing key, null, number or ""
     * fails.
     */
    public static String string(JsonObject object, String key) throws Exception {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isString()
                || value.getAsString().isEmpty()) throw new Failure(false);
        return value.getAsString();
    }

    /**
     * The key set must match exactly, so an extra key fails as surely as a missing one. A null
     * object also fails.
     */
    private static void keys(JsonObject object, String... expected) throws Exception {
        if (object == null
                || !object.keySet().equals(new HashSet<>(java.util.Arrays.asList(expected)))) {
            throw new Failure(false);
        }
    }

    /**
     * Non-lenient reading. The top value must be an object, and nothing may follow it.
     */
    private static JsonObject parse(String text) throws Exception {
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setLenient(false);
            JsonElement value = value(reader, 0);
            if (reader.peek() != JsonToken.END_DOCUMENT || !value.isJsonObject()) {
                throw new Failure(false);
            }
            return value.getAsJsonObject();
        }
    }

    // Strict recursive reader: bounded depth and array size, no duplicate keys.
    private static JsonElement value(JsonReader reader, int depth) throws Exception {
        // The top value is depth 0, so an object nested 21 levels below it fails.
        if (depth > MAX_JSON_DEPTH) throw new Failure(false);
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                JsonObject object = new JsonObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    // Rejects duplicate keys, which JsonObject.add would otherwise silently
                    // overwrite.
                    if (object.has(key)) throw new Failure(false);
                    object.add(key, value(reader, depth + 1));
                }
                reader.endObject();
                return object;
            case BEGIN_ARRAY:
                JsonArray array = new JsonArray();
                reader.beginArray();
                while (reader.hasNext()) {
                    // Checked before each element is added, so the throw fires once the array
                    // already holds more than MAX_ARRAY_ITEMS elements.
                    if (array.size() > MAX_ARRAY_ITEMS) {
                        throw new Failure(false);
                    }
                    array.add(value(reader, depth + 1));
                }
                reader.endArray();
                return array;
            case STRING:
                return new JsonPrimitive(reader.nextString());
            case NUMBER:
                // Read as text and kept as BigDecimal, so numbers are not rounded through double.
                String text = reader.nextString();
                return new JsonPrimitive(new BigDecimal(text));
            case BOOLEAN:
                return new JsonPrimitive(reader.nextBoolean());
            case NULL:
                reader.nextNull();
                return JsonNull.INSTANCE;
            default:
                throw new Failure(false);
        }
    }

    /**
     * unknown means a completion write may have been applied, and proofUnknown means the proof or
     * grant outcome is unknown. The fixed message carries no details.
     */
    public static final class Failure extends Exception {
        public final boolean unknown;
        public final boolean proofUnknown;
        Failure(boolean unknown) {
            this(unknown, false);
        }
        Failure(boolean unknown, boolean proofUnknown) {
            super("account deletion unavailable");
            this.unknown = unknown;
            this.proofUnknown = proofUnknown;
        }
    }

    /**
     * Per-email attempt state. A new instance starts with no attempt and state NEW.
     */
    private static final class MailPending {
        String emailHash;
        String key;
        String client;
        String locale;
        String attempt = "";
        String state = "NEW";
    }

    @Override
    public String toString() {
        // Returns a fixed string, so no token or email ever appears in logs.
        return "AccountDeletionClient[redacted]";
    }
}
