/*
 * Runs the viewer's support-ticket API calls: context checks, a two-step support sign-in, ticket
 * queries and detail pages, idempotent writes, receipt lookups and evidence downloads. Every call
 * goes through wire(), which sends a JSON POST, checks the response headers and the exact
 * envelope, and returns its data object; decodeDetail, decodeReceipt and the small validators then
 * reject any field that is not in the expected shape. The client is tied to the session pair and
 * pair revision it captured at construction, and guard() re-checks both, plus closure and the
 * support-token deadline, before and after each network step. Public operations call context()
 * before and after their work, so the user id and the authority hash must stay the same across the
 * whole operation.
 */
package com.drabedex.viewer.supporttickets;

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
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.SessionPairStore;
import com.drabedex.viewer.security.ViewerApiAddress;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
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

public final class SupportTicketClient implements AutoCloseable {
    /**
     * One shared client for every call: no cookies, no credential retries, no redirects, no
     * connection retries and no cache, so each request is sent at most once, exactly as built; the
     * call timeout limits the whole exchange to 25 seconds.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .cache(null)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .build();

    /**
     * Every operation failure that wire() reports is this type. unknown means a write was sent and
     * its commit state cannot be known; noCommit means the server proved the write was not
     * committed. Both false means a plain failure.
     */
    public static final class Failure extends Exception {
        public final boolean unknown;
        public final boolean noCommit;

        Failure(boolean u, boolean n) {
            super("Support operation unavailable");
            unknown = u;
            noCommit = n;
        }
    }

    /**
     * Holds everything complete() must send back after challenge() succeeds, including the
     * password, so toString hides all of it.
     */
    public static final class Proof {
        final String email;
        final String password;
        final String client;
        final String attempt;
        final String challenge;
        /**
         * Deadline on the SystemClock.elapsedRealtime() scale, so wall-clock changes on the device
         * do not move it.
         */
        final long end;

        Proof(String e, String p, String c, String a, String ch, long end) {
            email = e;
            password = p;
            client = c;
            attempt = a;
            challenge = ch;
            this.end = end;
        }

        public boolean expired() {
            return SystemClock.elapsedRealtime() >= end;
        }

        @Override
        public String toString() {
            return "SupportProof[redacted]";
        }
    }

    /**
     * A validated ticket view. The constructor only reads fields; decodeDetail must have checked
     * the object first, or str/obj throw.
     */
    public static final class Detail {
        public final JsonObject value;
        public final String ticket;
        public final String status;
        public final String revision;
        public final String next;

        Detail(JsonObject v) {
            value = v;
            ticket = str(v, "ticket_id");
            JsonObject s = obj(v.get("state"));
            status = str(s, "status");
            revision = str(s, "revision");
            next = nullable(v, "next_event_cursor");
        }

        @Override
        public String toString() {
            return "SupportDetail[redacted]";
        }
    }

    /**
     * A validated write result, built only after decodeReceipt has checked the object.
     */
    public static final class Receipt {
        public final String id;
        public final String ticket;
        public final String action;
        public final String status;

        Receipt(JsonObject v) {
            id = str(v, "receipt_id");
            ticket = str(v, "ticket_id");
            action = str(v, "action");
            status = str(obj(v.get("state")), "status");
        }
    }

    private final String base;
    /**
     * The session pair read at construction, or null when no one is signed in; guard() requires
     * the stored pair to keep the same tokens.
     */
    private final SessionPairStore.SessionPair captured;
    private final AutoCloseable observer;
    /**
     * The SessionPairChanges revision seen at construction; any later change makes guard() fail
     * and also triggers close() through the observer.
     */
    private final long pairRevision;
    private final AndroidSessionStore.CurrentPairReader pairs;
    private volatile boolean closed;
    /**
     * The call in progress, kept so close() can cancel it from another thread while a synchronized
     * method is blocked in execute().
     */
    private volatile Call flight;
    /**
     * Expiry of the support token on the elapsed-realtime scale. It stays at Long.MAX_VALUE until
     * complete() sets it, so only support-token sessions expire.
     */
    private volatile long deadline = Long.MAX_VALUE;
    private volatile String user;
    private volatile String token;
    /**
     * The authority_sha256 first returned by context(); a different value later closes the client.
     */
    private volatile String lease;
    /**
     * serverAt and elapsed come from the latest response: the server's envelope timestamp and the
     * round-trip time in milliseconds. challenge() and complete() use them to turn server expiry
     * times into local durations.
     */
    private long serverAt;
    private long elapsed;

    public SupportTicketClient(Context c) throws Exception {
        pairs = new AndroidSessionStore(c).currentPairReader();
        // The revision is read before and after the pair; requiring them to match means the
        // captured pair belongs to pairRevision and was not changed during the read.
        long r0 = SessionPairChanges.revision();
        captured = pairs.read();
        pairRevision = SessionPairChanges.revision();
        require(r0 == pairRevision);
        URI u = new URI(BuildConfig.CATALOG_API_BASE_URL);
        require("https".equals(u.getScheme()) && u.getHost() != null
                && u.getRawUserInfo() == null && u.getRawQuery() == null
                && u.getRawFragment() == null && ViewerApiAddress.validBasePath(u));
        // Trailing slashes are removed so that endpoint paths, which start with "/", never produce
        // a double slash.
        base = u.toString().replaceAll("/+$", "");
        // A later pair change closes this client, which cancels any call in flight and clears its
        // credentials.
        observer = SessionPairChanges.observe(this::close);
        try {
            guard();
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    /**
     * A quick check without reading the store; current() does the full guard(), including the
     * token comparison.
     */
    public boolean fastCurrent() {
        return !closed && SessionPairChanges.revision() == pairRevision
                && SystemClock.elapsedRealtime() < deadline;
    }

    public boolean current() {
        try {
            guard();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The cheap checks run first. The stored pair is then read and compared token by token with
     * the captured one, and closure and revision are checked again because either can change while
     * that read runs.
     */
    private void guard() throws Exception {
        if (closed || SessionPairChanges.revision() != pairRevision
                || SystemClock.elapsedRealtime() >= deadline)
            throw new Failure(false, false);
        SessionPairStore.SessionPair p = pairs.read();
        require(captured == null ? p == null
                : p != null && captured.accessToken.equals(p.accessToken)
                && captured.refreshToken.equals(p.refreshToken));
        if (closed || SessionPairChanges.revision() != pairRevision)
            throw new Failure(false, false);
    }

    public String user() {
        return user;
    }

    /**
     * True only when there is neither an ordinary session pair nor a support token, so challenge()
     * and complete() are needed before any authorized call.
     */
    public synchronized boolean needsAuthorization() throws Exception {
        guard();
        return captured == null && token == null;
    }

    /**
     * Asks the server who the current authority is and pins the answer. The authority type must be
     * SUPPORT_ONLY when a support token is held and ORDINARY_SESSION otherwise, the user id may
     * never change once set, and the returned hash is the authority the caller is working under.
     */
    public synchronized String context() throws Exception {
        JsonObject v = wire("/v1/support_tickets/context", new JsonObject(), true, false);
        exact(v, "user_id", "authority_type", "authority_sha256", "channel");
        String u = str(v, "user_id"), l = str(v, "authority_sha256");
        require(id(u) && hex(l) && "VIEWER".equals(str(v, "channel"))
                && (token == null ? "ORDINARY_SESSION" : "SUPPORT_ONLY")
                .equals(str(v, "authority_type")) && (user == null || user.equals(u)));
        user = u;
        // If the authority hash changes between calls, the client closes for good instead of
        // continuing under a different authority.
        if (lease != null && !lease.equals(l)) {
            close();
            throw new Failure(false, false);
        }
        lease = l;
        guard();
        return l;
    }

    /**
     * First sign-in step; allowed only while no support token is held. The server sends back an
     * attempt id and challenge that complete() must echo back.
     */
    public synchronized Proof challenge(String email, String password) throws Exception {
        require(token == null);
        JsonObject q = new JsonObject();
        // A fresh random client instance id: the first 40 characters of the 32-byte Base64 value,
        // after the prefix.
        String c = "SC-" + random().substring(0, 40);
        q.addProperty("email", email);
        q.addProperty("password", password);
        q.addProperty("client_instance_id", c);
        JsonObject v = wire("/v1/auth/support/challenge", q, false, true);
        exact(v, "attempt_id", "challenge", "expires_at");
        String a = str(v, "attempt_id"), ch = str(v, "challenge");
        require(a.matches("SAR-[A-Za-z0-9_-]{43}") && key(ch));
        // Remaining lifetime = server expiry − server timestamp − round trip. For example,
        // expires_at 120000 ms after the timestamp with a 300 ms round trip gives 119700 ms;
        // anything ≤ 0 or over five minutes is rejected.
        long l = utc(str(v, "expires_at")) - serverAt - elapsed;
        require(l > 0 && l <= 300000);
        return new Proof(email, password, c, a, ch, SystemClock.elapsedRealtime() + l);
    }

    /**
     * Second sign-in step. It needs an unexpired Proof and a TOTP or recovery-code factor, and it
     * installs the returned support token, which wire() then sends as "Support <token>".
     */
    public synchronized void complete(Proof p, String type, String factor) throws Exception {
        require(p != null && !p.expired()
                && Arrays.asList("TOTP", "RECOVERY_CODE").contains(type));
        JsonObject q = new JsonObject();
        q.addProperty("email", p.email);
        q.addProperty("password", p.password);
        q.addProperty("client_instance_id", p.client);
        q.addProperty("attempt_id", p.attempt);
        q.addProperty("challenge", p.challenge);
        q.addProperty("factor_type", type);
        q.addProperty("factor", factor);
        JsonObject v = wire("/v1/auth/support/complete", q, false, true);
        exact(v, "authority_type", "support_token", "expires_at", "user_id");
        String t = str(v, "support_token"), u = str(v, "user_id");
        require("SUPPORT_ONLY".equals(str(v, "authority_type"))
                && t.matches("sp_[A-Za-z0-9_-]{43}") && id(u));
        // Same derivation as in challenge(), but the token may live for at most fifteen minutes.
        long l = utc(str(v, "expires_at")) - serverAt - elapsed;
        require(l > 0 && l <= 900000);
        token = t;
        user = u;
        deadline = SystemClock.elapsedRealtime() + l;
        // Confirms the new token at once; the token was just set, so context() now requires
        // SUPPORT_ONLY authority and the same user id.
        context();
    }

    /**
     * Returns one page of at most 20 tickets after the given cursor; a null cursor is sent as an
     * empty string for the first page.
     */
    public synchronized JsonObject query(String after) throws Exception {
        context();
        JsonObject q = new JsonObject();
        q.addProperty("after_id", after == null ? "" : after);
        JsonObject v = wire("/v1/support_tickets/query", q, true, false);
        exact(v, "items", "next_cursor");
        // Each item is fully validated with decodeDetail and must have a unique ticket id, so a
        // page that repeats a ticket is rejected as a whole.
        require(v.get("items").isJsonArray() && v.getAsJsonArray("items").size() <= 20);
        Set<String> ids = new HashSet<>();
        for (JsonElement e : v.getAsJsonArray("items")) {
            Detail d = decodeDetail(obj(e));
            require(ids.add(d.ticket));
        }
        String n = nullable(v, "next_cursor");
        // A next cursor is accepted only on a full page of 20; a short page must end the list with
        // null.
        require(n == null || id(n) && v.getAsJsonArray("items").size() == 20);
        // The second context() call confirms that the authority did not change while the page was
        // fetched; the same pattern closes every public operation.
        context();
        return v;
    }

    /**
     * Without before, fetches the current detail; with before, fetches the timeline page before
     * that revision. Either way the returned ticket id must be the one asked for.
     */
    public synchronized Detail detail(String ticket, String before) throws Exception {
        require(id(ticket));
        context();
        JsonObject q = new JsonObject();
        q.addProperty("ticket_id", ticket);
        if (before != null) {
            // Rejects a malformed or out-of-range revision before it reaches the request.
            revision(before);
            q.addProperty("before_revision", before);
        }
        Detail d = decodeDetail(wire("/v1/support_tickets/"
                + (before == null ? "detail" : "timeline"), q, true, false));
        require(ticket.equals(d.ticket));
        context();
        return d;
    }

    /**
     * Sends an idempotent write. The journal intent must belong to the current user, name the same
     * action and carry a well-formed request key, so a retry with the same intent reuses the same
     * key.
     */
    public synchronized Receipt write(String action, JsonObject q, SupportTicketJournal.Intent i)
            throws Exception {
        require(i != null && i.user.equals(user) && i.action.equals(action) && key(i.key));
        context();
        // This modifies the caller's object by adding the request key to q.
        q.addProperty("request_key", i.key);
        // OPEN goes to create, ATTACH to evidence_upload and every other action to command.
        // outcome=true makes a sent request with no proof of non-commit fail as unknown.
        Receipt r = decodeReceipt(wire("/v1/support_tickets/"
                + (action.equals("OPEN") ? "create"
                : action.equals("ATTACH") ? "evidence_upload" : "command"), q, true, true));
        // When the intent already names a ticket, the receipt must be for that ticket; for OPEN
        // intents the ticket is null and any new id is accepted.
        require(action.equals(r.action)
                && (i.ticket == null || i.ticket.equals(r.ticket)));
        context();
        return r;
    }

    /**
     * Looks up the receipt for an intent's request key, the same key write() sends, and applies
     * the same action and ticket checks. It is a read, so its failures are never marked unknown.
     */
    public synchronized Receipt receipt(SupportTicketJournal.Intent i) throws Exception {
        require(i.user.equals(user));
        context();
        JsonObject q = new JsonObject();
        q.addProperty("request_key", i.key);
        Receipt r = decodeReceipt(wire("/v1/support_tickets/receipt", q, true, false));
        require(i.action.equals(r.action)
                && (i.ticket == null || i.ticket.equals(r.ticket)));
        context();
        return r;
    }

    /**
     * Downloads one PNG evidence item and checks it against the receipt, the byte limits and the
     * SHA-256 checksum the server sent.
     */
    public synchronized byte[] evidence(String ticket, String receipt) throws Exception {
        require(id(ticket) && hex(receipt));
        context();
        JsonObject q = new JsonObject();
        q.addProperty("ticket_id", ticket);
        q.addProperty("evidence_receipt", receipt);
        JsonObject v = wire("/v1/support_tickets/evidence", q, true, false);
        exact(v, "receipt", "checksum", "mime_type", "content_base64");
        require(receipt.equals(str(v, "receipt")) && hex(str(v, "checksum"))
                && "image/png".equals(str(v, "mime_type")));
        String e = str(v, "content_base64");
        // 22369624 is the Base64 length of the 16777216-byte limit (4 × ceil(16777216 / 3)), so
        // oversized text is rejected before decoding.
        require(e.length() <= 22369624);
        byte[] b = Base64.decode(e, Base64.NO_WRAP);
        try {
            // Re-encoding must reproduce the exact input, which rejects non-canonical Base64, and
            // the lower-case hex SHA-256 of the bytes must equal the checksum.
            require(b.length > 0 && b.length <= 16777216
                    && Base64.encodeToString(b, Base64.NO_WRAP).equals(e)
                    && hexBytes(MessageDigest.getInstance("SHA-256").digest(b))
                    .equals(str(v, "checksum")));
            context();
            return b;
        } catch (Exception x) {
            // Decoded bytes are zeroed on any failure, including a failing final context() call.
            Arrays.fill(b, (byte) 0);
            throw x;
        }
    }

    /**
     * auth chooses whether to send Authorization; outcome marks a write whose commit state matters
     * when the exchange fails after sending.
     */
    private JsonObject wire(String path, JsonObject q, boolean auth, boolean outcome)
            throws Exception {
        guard();
        String rid = "ST-" + UUID.randomUUID();
        String h = null;
        // A support token takes priority; otherwise the captured ordinary access token is used,
        // and an authorized call with neither fails before sending.
        if (auth) {
            if (token != null) {
                h = "Support " + token;
            } else {
                require(captured != null);
                h = "Bearer " + captured.accessToken;
            }
        }
        Request.Builder b = new Request.Builder()
                .url(base + path)
                .header("X-Request-ID", rid)
                .header("Cache-Control", "no-store")
                .header("Pragma", "no-cache")
                .header("Accept-Encoding", "identity")
                .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), q.toString()));
        if (h != null) b.header("Authorization", h);
        boolean sent = false;
        boolean no = false;
        long started = SystemClock.elapsedRealtime();
        try {
            // flight is published before the second guard(): if close() ran earlier, guard() fails
            // here; if it runs later, it cancels this call. sent becomes true only after that
            // check.
            Call call = HTTP.newCall(b.build());
            flight = call;
            guard();
            sent = true;
            try (Response r = call.execute()) {
                guard();
                ResponseBody body = r.body();
                // A declared body length over 25165824 bytes is rejected at once; an unknown
                // length (negative) is limited while reading.
                require(body != null
                        && (body.contentLength() < 0 || body.contentLength() <= 25165824));
                MediaType m = body.contentType();
                require(m != null && m.type().equals("application")
                        && m.subtype().equals("json"));
                // Each header must occur exactly once with this exact value, and X-Request-ID must
                // echo this request's own id.
                header(r, "Cache-Control", "no-store");
                header(r, "Pragma", "no-cache");
                header(r, "X-Content-Type-Options", "nosniff");
                header(r, "X-Request-ID", rid);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = body.byteStream()) {
                    byte[] chunk = new byte[8192];
                    // Reads in 8 KB chunks, re-checking guard() for each chunk so closure or a
                    // pair change stops a long download, and keeps the total within the same byte
                    // limit.
                    for (int n; (n = in.read(chunk)) != -1; ) {
                        guard();
                        require(out.size() + n <= 25165824);
                        out.write(chunk, 0, n);
                    }
                    Arrays.fill(chunk, (byte) 0);
                }
                byte[] bytes = out.toByteArray();
                JsonObject env;
                try {
                    // The raw bytes are zeroed once parsed, even when parsing throws.
                    env = obj(parse(bytes));
                } finally {
                    Arrays.fill(bytes, (byte) 0);
                }
                exact(env, "success", "code", "message", "message_key", "timestamp",
                        "request_id", "data");
                require(rid.equals(str(env, "request_id")));
                // The timing sample is taken before success is checked, so error responses also
                // update serverAt and elapsed.
                serverAt = utc(str(env, "timestamp"));
                elapsed = SystemClock.elapsedRealtime() - started;
                String code = integer(env, "code"), msg = str(env, "message"), key = str(env, "message_key");
                boolean ok = bool(env, "success");
                if (!ok) {
                    // An error is accepted only as one of these HTTP status and code pairs with
                    // null data; any other shape fails through require().
                    require(env.get("data").isJsonNull() && msg.equals(key)
                            && ((r.code() == 400 && code.equals("10201"))
                            || (r.code() == 401 && Arrays.asList("10101", "11203").contains(code))
                            || (r.code() == 403 && Arrays.asList("10202", "11204", "11205").contains(code))
                            || (r.code() == 409 && Arrays.asList("10003", "10004").contains(code))
                            || (r.code() == 503 && Arrays.asList("10002", "10102", "11206").contains(code))));
                    // The server proves a write was not committed only through this single header.
                    no = r.headers("X-Support-Commit").size() == 1
                            && "NOT_ATTEMPTED".equals(r.header("X-Support-Commit"));
                    throw new Failure(outcome && !no, no);
                }
                // Success needs status 200, code 10000 and the fixed message and key.
                require(r.code() == 200 && code.equals("10000")
                        && msg.equals("Success") && key.equals("SUCCESS"));
                guard();
                return obj(env.get("data"));
            }
        } catch (Exception e) {
            // A sent write without a no-commit proof has an unknown outcome.
            if (outcome && sent && !no) throw new Failure(true, false);
            // Failures that come from reading or network errors become plain failures, keeping the
            // no-commit flag if it was set.
            if (e instanceof Failure) throw e;
            throw new Failure(false, no);
        } finally {
            flight = null;
        }
    }

    /**
     * Validates a ticket object completely, with the exact key set, owner, channel, case type,
     * state, timestamps and every event, before a Detail is built.
     */
    private Detail decodeDetail(JsonObject v) {
        exact(v, "ticket_id", "owner_id", "channel", "case_type", "order_id", "state",
                "created_at", "as_of", "events", "next_event_cursor");
        // The owner must be the user pinned by context(), so a ticket belonging to anyone else is
        // rejected.
        require(id(str(v, "ticket_id")) && user != null && user.equals(str(v, "owner_id"))
                && Arrays.asList("VIEWER", "CREATOR", "PROMOTER").contains(str(v, "channel"))
                && type(str(v, "case_type"))
                && (nullable(v, "order_id") == null || id(nullable(v, "order_id"))));
        state(obj(v.get("state")));
        utc(str(v, "created_at"));
        utc(str(v, "as_of"));
        require(v.get("events").isJsonArray() && v.getAsJsonArray("events").size() <= 50);
        // Event revisions must rise strictly and never pass the state revision. With state
        // revision 5, events 2, 3, 5 pass; 3, 3 or 6 fail.
        BigInteger last = BigInteger.ZERO;
        BigInteger current = revision(str(obj(v.get("state")), "revision"));
        for (JsonElement e : v.getAsJsonArray("events")) {
            JsonObject o = obj(e);
            exact(o, "revision", "receipt_id", "action", "actor_kind", "reason_code",
                    "recorded_at", "body", "evidence_receipt");
            BigInteger r = revision(str(o, "revision"));
            require(r.compareTo(last) > 0 && r.compareTo(current) <= 0
                    && id(str(o, "receipt_id")) && action(str(o, "action"))
                    && Arrays.asList("USER", "ADMIN").contains(str(o, "actor_kind"))
                    && str(o, "reason_code").matches("[A-Z][A-Z0-9_]{0,95}"));
            last = r;
            utc(str(o, "recorded_at"));
            String h = nullable(o, "evidence_receipt");
            require(h == null || hex(h));
            // A body is optional, but if present its subject may be empty while its message may
            // not.
            if (!o.get("body").isJsonNull()) {
                JsonObject b = obj(o.get("body"));
                exact(b, "subject", "message", "claimed_transaction_id");
                require(text(str(b, "subject"), 240, true)
                        && text(str(b, "message"), 8192, false));
                String t = nullable(b, "claimed_transaction_id");
                require(t == null || text(t, 256, false));
            }
        }
        String n = nullable(v, "next_event_cursor");
        if (n != null) revision(n);
        return new Detail(v);
    }

    /**
     * Checks the receipt's exact key set, ids, action, state and timestamp; it does not depend on
     * the signed-in user.
     */
    private static Receipt decodeReceipt(JsonObject v) {
        exact(v, "receipt_id", "ticket_id", "action", "state", "recorded_at");
        require(id(str(v, "receipt_id")) && id(str(v, "ticket_id")) && action(str(v, "action")));
        state(obj(v.get("state")));
        utc(str(v, "recorded_at"));
        return new Receipt(v);
    }

    /**
     * Checks the exact key set, status, queue and optional assignee. A resolution code must be
     * present exactly when the status is RESOLVED and must come from the fixed list.
     */
    private static void state(JsonObject s) {
        exact(s, "status", "queue", "assignee_id", "revision", "resolution_code");
        String status = str(s, "status"), assignee = nullable(s, "assignee_id"),
                resolution = nullable(s, "resolution_code");
        require(Arrays.asList("OPEN", "IN_REVIEW", "ESCALATED", "RESOLVED").contains(status)
                && Arrays.asList("SUPPORT", "PAYMENT", "RISK", "CONTENT", "PRIVACY")
                .contains(str(s, "queue")) && (assignee == null || id(assignee))
                && ("RESOLVED".equals(status) == (resolution != null))
                && (resolution == null || Arrays.asList(
                "INFORMATION_PROVIDED",
                "REFERRED_TO_FORMAL_PROCESS",
                "NO_ACCOUNT_CHANGE")
                .contains(resolution)));
        revision(str(s, "revision"));
    }

    /**
     * Ids are 1 to 48 characters of letters, digits, underscore or hyphen.
     */
    public static boolean id(String v) {
        return v != null && v.matches("[A-Za-z0-9_-]{1,48}");
    }

    /**
     * Accepts only 43-character strings that decode to exactly 32 bytes and encode back to the
     * same text, so each key has one accepted spelling; decoding errors return false.
     */
    static boolean key(String v) {
        try {
            return v != null && v.matches("[A-Za-z0-9_-]{43}")
                    && Base64.decode(v, 11).length == 32
                    && Base64.encodeToString(Base64.decode(v, 11), 11).equals(v);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean action(String v) {
        return Arrays.asList("OPEN", "REPLY", "NOTE", "ASSIGN", "ESCALATE",
                "RESOLVE", "REOPEN", "ATTACH").contains(v);
    }

    /**
     * Exactly 64 lower-case hex digits, the form hexBytes gives for a SHA-256 digest.
     */
    static boolean hex(String v) {
        return v != null && v.matches("[0-9a-f]{64}");
    }

    public static boolean type(String v) {
        return Arrays.asList("PURCHASE_CREDIT_MISSING", "RESTORE_ACCOUNT_CONFLICT",
                "VIP_DUPLICATE_STORE", "REWARD_DELAYED", "PLAYBACK_AVAILABILITY",
                "ACCOUNT_ACCESS", "OTHER").contains(v);
    }

    /**
     * 32 fresh random bytes, Base64-encoded; the byte array is zeroed after encoding.
     */
    static String random() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        String s = Base64.encodeToString(b, 11);
        Arrays.fill(b, (byte) 0);
        return s;
    }

    /**
     * Two lower-case hex digits per byte; the & 255 stops negative bytes from sign-extending.
     */
    static String hexBytes(byte[] b) {
        var s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02x", x & 255));
        return s.toString();
    }

    /**
     * Checks user text: at most max UTF-8 bytes, an empty string allowed only when empty is true,
     * and at least one visible character. For example, " \n" fails because it has no visible
     * character.
     */
    static boolean text(String v, int max, boolean empty) {
        if (v == null || v.getBytes(StandardCharsets.UTF_8).length > max) return false;
        if (v.isEmpty()) return empty;
        boolean visible = false;
        for (int i = 0; i < v.length(); ) {
            int c = v.codePointAt(i);
            i += Character.charCount(c);
            // Rejects unpaired surrogates (codePointAt returns them as single values), the
            // replacement character, format characters and control characters other than newline
            // and tab.
            if (c >= 0xD800 && c <= 0xDFFF || c == 0xFFFD || Character.getType(c) == Character.FORMAT
                    || Character.isISOControl(c) && c != '\n' && c != '\t') return false;
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) visible = true;
        }
        return visible;
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        require(e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean());
        return e.getAsBoolean();
    }

    /**
     * The object must have exactly these keys: the size check rejects extra keys and the has check
     * rejects missing ones.
     */
    static void exact(JsonObject o, String... keys) {
        require(o.size() == keys.length);
        for (String k : keys) require(o.has(k));
    }

    /**
     * Returned as a string because parse() stores numbers as BigInteger; the pattern keeps only
     * canonical non-negative integers.
     */
    static String integer(JsonObject o, String k) {
        JsonElement e = o.get(k);
        require(e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                && e.getAsString().matches("0|[1-9][0-9]{0,19}"));
        return e.getAsString();
    }

    /**
     * The key must be present; JSON null becomes Java null, and anything else must be a string.
     */
    static String nullable(JsonObject o, String k) {
        require(o.has(k));
        return o.get(k).isJsonNull() ? null : str(o, k);
    }

    static JsonObject obj(JsonElement e) {
        require(e != null && e.isJsonObject());
        return e.getAsJsonObject();
    }

    /**
     * Every validation failure throws the same message, so responses never reveal which check
     * failed.
     */
    static void require(boolean v) {
        if (!v) throw new IllegalStateException("Support source unavailable");
    }

    /**
     * A revision is a positive decimal with no leading zero; 20-digit values must still be at most
     * 18446744073709551615, the largest unsigned 64-bit value.
     */
    static BigInteger revision(String v) {
        require(v.matches("[1-9][0-9]{0,19}"));
        BigInteger n = new BigInteger(v);
        require(n.compareTo(new BigInteger("18446744073709551615")) <= 0);
        return n;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        require(e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString());
        return e.getAsString();
    }

    /**
     * Parses UTC timestamps of the form yyyy-MM-ddTHH:mm:ss[.fraction]Z; the non-lenient calendar
     * makes out-of-range fields such as month 13 throw.
     */
    static long utc(String v) {
        Matcher m = Pattern.compile("([1-9][0-9]{3})-([0-9]{2})-([0-9]{2})T"
                + "([0-9]{2}):([0-9]{2}):([0-9]{2})(?:\\.([0-9]{1,9}))?Z").matcher(v);
        require(m.matches());
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        // Moving the Gregorian change point to the earliest date makes every date use Gregorian
        // rules.
        c.setGregorianChange(new Date(Long.MIN_VALUE));
        c.clear();
        c.setLenient(false);
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        String f = m.group(7);
        // The fraction is padded and cut to milliseconds: ".5" gives 500, and ".123456" gives 123.
        c.set(Calendar.MILLISECOND, f == null ? 0 : Integer.parseInt((f + "000").substring(0, 3)));
        return c.getTimeInMillis();
    }

    private static void header(Response r, String n, String v) {
        require(r.headers(n).size() == 1 && v.equals(r.header(n)));
    }

    /**
     * Bytes must be well-formed UTF-8. The reader is strict and must reach the end of the document
     * after one value, so trailing data is rejected.
     */
    static JsonElement parse(byte[] b) throws Exception {
        CharBuffer s = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(b));
        try (JsonReader r = new JsonReader(new StringReader(s.toString()))) {
            r.setLenient(false);
            JsonElement v = read(r, 0);
            require(r.peek() == JsonToken.END_DOCUMENT);
            return v;
        }
    }

    /**
     * Builds the tree by hand to enforce limits: nesting depth at most 16, at most 2000 array
     * elements, unique object keys and no prototype-style key names.
     */
    private static JsonElement read(JsonReader r, int depth) throws Exception {
        require(depth <= 16);
        switch (r.peek()) {
            case BEGIN_OBJECT -> {
                r.beginObject();
                JsonObject o = new JsonObject();
                Set<String> keys = new HashSet<>();
                while (r.hasNext()) {
                    String k = r.nextName();
                    scalar(k);
                    require(!Arrays.asList("__proto__", "constructor", "prototype").contains(k)
                            && keys.add(k));
                    o.add(k, read(r, depth + 1));
                }
                r.endObject();
                return o;
            }
            case BEGIN_ARRAY -> {
                r.beginArray();
                JsonArray a = new JsonArray();
                while (r.hasNext()) {
                    require(a.size() < 2000);
                    a.add(read(r, depth + 1));
                }
                r.endArray();
                return a;
            }
            case STRING -> {
                String value = r.nextString();
                scalar(value);
                return new JsonPrimitive(value);
            }
            case NUMBER -> {
                String n = r.nextString();
                // Only non-negative integers of up to 20 digits are allowed; fractions, exponents
                // and negatives are rejected.
                require(n.matches("0|[1-9][0-9]{0,19}"));
                return new JsonPrimitive(new BigInteger(n));
            }
            case BOOLEAN -> {
                return new JsonPrimitive(r.nextBoolean());
            }
            case NULL -> {
                r.nextNull();
                return JsonNull.INSTANCE;
            }
            default -> throw new IllegalStateException("Support JSON unavailable");
        }
    }

    /**
     * Requires every surrogate in a string or key to be part of a proper high–low pair.
     */
    private static void scalar(String v) {
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            boolean ok;
            if (Character.isHighSurrogate(c)) {
                i++;
                ok = i < v.length() && Character.isLowSurrogate(v.charAt(i));
            } else ok = !Character.isLowSurrogate(c);
            require(ok);
        }
    }

    /**
     * Not synchronized, so it can run while another thread is blocked inside wire(); cancelling
     * the flight makes that call fail, and the credentials are cleared. Errors from closing the
     * observer are ignored.
     */
    @Override
    public void close() {
        closed = true;
        Call c = flight;
        if (c != null) c.cancel();
        token = null;
        user = null;
        lease = null;
        try {
            observer.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public String toString() {
        return "SupportTicketClient[redacted]";
    }
}
