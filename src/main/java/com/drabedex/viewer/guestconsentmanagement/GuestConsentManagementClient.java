/*
 * Talks to the Guest consent endpoints in two signed round trips. execute first posts the action
 * and payload to the proof endpoint and verifies the returned ticket against the captured Guest
 * identity. It then signs the ticket context with the device key held in the Android keystore and
 * posts the payload again, with the proof headers, to the action's own endpoint. current turns the
 * reply into a Snapshot whose remaining lifetime shrinks with both monotonic and wall-clock time,
 * while command and receipt check the returned acknowledgement against the sent payload. Guards
 * run between steps, and the client closes itself, cancelling any in-flight call, when
 * SessionPairChanges reports a change.
 */
package com.drabedex.viewer.guestconsentmanagement;

import android.os.SystemClock;
import android.util.Base64;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.security.GuestIdentityKeyStore;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerApiAddress;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Canonical Guest-only consent client with its original proof and monotonic expiry bound. */
public final class GuestConsentManagementClient implements AutoCloseable {
    /**
     * The client treats a throw from current() as a reason to abort, and calls it before and after
     * each network, parsing and signing step.
     */
    public interface Guard { void current() throws Exception; }
    /**
     * Holds the Guest identity, session, capability and key that one request is bound to. execute
     * requires capability to start with "gca_" and key, current and expiresAt to be non-null, and
     * tickets, snapshots and acks are compared field by field against these values.
     */
    public static final class GuestCapture {
        final String guest, device, session, sessionRevision, credentialRevision, capability, expiresAt;
        final GuestIdentityKeyStore key; final Guard current;
        public GuestCapture(String guest, String device, String session, String sessionRevision,
                String credentialRevision, String capability, String expiresAt, GuestIdentityKeyStore key,
                Guard current) {
            this.guest = guest; this.device = device; this.session = session;
            this.sessionRevision = sessionRevision; this.credentialRevision = credentialRevision;
            this.capability = capability; this.expiresAt = expiresAt; this.key = key; this.current = current;
        }
        /**
         * Returns a fixed string so the capability and identity fields never appear in string
         * conversions.
         */
        @Override public String toString() { return "GuestConsentCapture[redacted]"; }
    }
    /**
     * Validated copy of a CURRENT reply: the JSON, the owner hash of the capture, the categories
     * with optional processing enabled, and the lifetime left when parsing finished.
     */
    public static final class Snapshot {
        public final JsonObject value; public final String owner; public final Set<String> categories;
        public final long remaining;
        /**
         * Both clocks are sampled at construction so remainingNow can subtract whichever has
         * advanced more since then.
         */
        final long observedMono = SystemClock.elapsedRealtime(), observedWall = System.currentTimeMillis();
        private Snapshot(JsonObject v, String o, long r, Set<String> c) {
            value = v.deepCopy(); owner = o; remaining = r; categories = Collections.unmodifiableSet(c);
        }
        /**
         * Subtracts the larger of the monotonic and wall elapsed times: remaining 60000 ms with
         * 10000 ms monotonic and 15000 ms wall elapsed gives 45000. If either clock has gone
         * backwards the result is 0.
         */
        public long remainingNow() {
            long mono = SystemClock.elapsedRealtime() - observedMono,
                    wall = System.currentTimeMillis() - observedWall;
            return mono < 0L || wall < 0L ? 0L : Math.max(0L, remaining - Math.max(mono, wall));
        }
        /**
         * began is the elapsedRealtime taken before the request, so network time is charged
         * against the lifetime. The reply must carry exactly the listed keys and name the same
         * guest, device, credential revision, session and session revision as the capture.
         */
        static Snapshot parse(GuestCapture c, JsonObject v, long began) throws Exception {
            GuestIdentityProtocol.exact(v, "guest_id", "device_id", "credential_revision", "session_id",
                    "session_revision", "as_of", "source_valid_until", "policy", "states", "source_sha256");
            if (!c.guest.equals(GuestIdentityProtocol.text(v, "guest_id"))
                    || !c.device.equals(GuestIdentityProtocol.text(v, "device_id"))
                    || !c.credentialRevision.equals(GuestIdentityProtocol.text(v, "credential_revision"))
                    || !c.session.equals(GuestIdentityProtocol.text(v, "session_id"))
                    || !c.sessionRevision.equals(GuestIdentityProtocol.text(v, "session_revision"))
                    || !GuestIdentityProtocol.text(v, "source_sha256").matches("[a-f0-9]{64}")) {
                throw new IOException("Original Guest snapshot changed");
            }
            // The source window must end after as_of and no later than the capture's own
            // expiresAt.
            long asOf = GuestIdentityProtocol.time(GuestIdentityProtocol.text(v, "as_of")),
                    end = GuestIdentityProtocol.time(GuestIdentityProtocol.text(v, "source_valid_until"));
            if (end > GuestIdentityProtocol.time(c.expiresAt) || end <= asOf) {
                throw new IOException("Guest source expired");
            }
            // A JSON null policy is allowed. version, publication and purposes then stay empty, so
            // any state with optional_enabled true fails later because purposes.get returns null.
            JsonObject policy = v.get("policy").isJsonNull() ? null : v.getAsJsonObject("policy");
            Map<String, String> purposes = new HashMap<>();
            String version = "", publication = "";
            if (policy != null) {
                GuestIdentityProtocol.exact(policy, "publication_id", "payload_sha256", "effective_from",
                        "effective_to", "policy");
                publication = GuestIdentityProtocol.text(policy, "publication_id");
                // The policy's validity must cover as_of, with effective_from inclusive and
                // effective_to exclusive, and must not end before the source window does.
                if (!GuestIdentityProtocol.text(policy, "payload_sha256").matches("[a-f0-9]{64}")
                        || asOf < GuestIdentityProtocol.time(GuestIdentityProtocol.text(policy, "effective_from"))
                        || asOf >= GuestIdentityProtocol.time(GuestIdentityProtocol.text(policy, "effective_to"))
                        || end > GuestIdentityProtocol.time(GuestIdentityProtocol.text(policy, "effective_to"))) {
                    throw new IOException();
                }
                JsonObject p = policy.getAsJsonObject("policy");
                GuestIdentityProtocol.exact(p, "schema_version", "policy_version", "purposes");
                // payload_sha256 must equal policyHash of the inner policy, which re-serialises
                // only the known fields in a fixed order.
                if (!"CONSENT_POLICY_V1".equals(GuestIdentityProtocol.text(p, "schema_version"))
                        || !policyHash(p).equals(GuestIdentityProtocol.text(policy, "payload_sha256"))) {
                    throw new IOException();
                }
                version = GuestIdentityProtocol.text(p, "policy_version");
                JsonArray rows = p.getAsJsonArray("purposes"); String previous = "";
                // Allows 1 to 32 purposes. Each code is compared with the previous one, starting
                // from the empty string, so codes must be strictly ascending, which also rules out
                // duplicates.
                if (rows.size() < 1 || rows.size() > 32) throw new IOException();
                for (JsonElement e : rows) {
                    JsonObject q = e.getAsJsonObject();
                    GuestIdentityProtocol.exact(q, "purpose_code", "category", "title", "description");
                    String code = GuestIdentityProtocol.text(q, "purpose_code"),
                            category = GuestIdentityProtocol.text(q, "category");
                    if (!code.matches("[A-Z][A-Z0-9_]{0,63}") || code.compareTo(previous) <= 0
                            || !Arrays.asList("PERSONALIZED_ADVERTISING", "PERSONALIZED_RECOMMENDATIONS",
                            "MARKETING_ATTRIBUTION").contains(category)) throw new IOException();
                    previous = code; purposes.put(code, category);
                    // Each purpose needs a title and a description with exactly these four
                    // locales, all non-empty.
                    for (String n : new String[] {"title", "description"}) {
                        JsonObject words = q.getAsJsonObject(n);
                        GuestIdentityProtocol.exact(words, "en-US", "zh-CN", "es", "pt-BR");
                        for (String l : new String[] {"en-US", "zh-CN", "es", "pt-BR"}) {
                            if (GuestIdentityProtocol.text(words, l).isEmpty()) throw new IOException();
                        }
                    }
                }
            }
            // categories collects the categories of states with optional_enabled true; seenStates
            // rejects a repeated code.
            Set<String> categories = new HashSet<>(), seenStates = new HashSet<>();
            JsonArray states = v.getAsJsonArray("states"); String previous = "";
            for (JsonElement e : states) {
                JsonObject m = e.getAsJsonObject();
                GuestIdentityProtocol.exact(m, "purpose_code", "category", "revision", "status",
                        "policy_version", "publication_id", "optional_enabled", "recorded_at");
                String code = GuestIdentityProtocol.text(m, "purpose_code");
                // States must also be strictly ascending by code, carry a revision accepted by
                // positiveRevision, and be recorded no later than as_of.
                if (seenStates.contains(code) || code.compareTo(previous) <= 0
                        || !positiveRevision(GuestIdentityProtocol.text(m, "revision"))
                        || GuestIdentityProtocol.time(GuestIdentityProtocol.text(m, "recorded_at")) > asOf) {
                    throw new IOException();
                }
                seenStates.add(code); previous = code;
                String status = GuestIdentityProtocol.text(m, "status"),
                        category = GuestIdentityProtocol.text(m, "category");
                // The wildcard code "*" is accepted only with category ALL_OPTIONAL and status
                // WITHDRAWN. Any other code must match the purpose-code pattern and name one of
                // the three categories. Because "*" sorts before every letter, the strict ordering
                // lets it appear only as the first state.
                if (!Arrays.asList("GRANTED", "DENIED", "WITHDRAWN").contains(status)
                        || (code.equals("*") ? !category.equals("ALL_OPTIONAL")
                        || !status.equals("WITHDRAWN") : !code.matches("[A-Z][A-Z0-9_]{0,63}")
                        || !Arrays.asList("PERSONALIZED_ADVERTISING", "PERSONALIZED_RECOMMENDATIONS",
                        "MARKETING_ATTRIBUTION").contains(category))) throw new IOException();
                // An enabled state must be GRANTED and point at the exact policy version,
                // publication and category that the policy lists for that code.
                if (GuestIdentityProtocol.bool(m, "optional_enabled")) {
                    if (!"GRANTED".equals(GuestIdentityProtocol.text(m, "status"))
                            || !version.equals(GuestIdentityProtocol.text(m, "policy_version"))
                            || !publication.equals(GuestIdentityProtocol.text(m, "publication_id"))
                            || !category.equals(purposes.get(code))) throw new IOException();
                    categories.add(category);
                }
            }
            // The lifetime left is the source window minus the time since began: a 300000 ms
            // window with 2000 ms elapsed leaves 298000 ms. A negative elapsed time, or nothing
            // left, throws instead of producing a zero-lifetime snapshot.
            long consumed = SystemClock.elapsedRealtime() - began;
            if (consumed < 0L) throw new IOException();
            long remaining = Math.max(0L, end - asOf - consumed);
            if (remaining <= 0L) throw new IOException("Guest consent observation expired");
            return new Snapshot(v, owner(c), remaining, categories);
        }
    }
    /**
     * Thrown by post only for a 409 whose envelope has success false, code 10971, message key
     * CONSENT_SOURCE_CHANGED and null data, so callers can tell this outcome apart from other
     * IOExceptions.
     */
    public static final class Rejected extends IOException {
        Rejected() { super("Original Guest consent command was rejected before commit"); }
    }
    /**
     * Shared client with cookies, authenticators, redirects, retries and cache turned off, so each
     * call is a single exchange with the configured origin, capped at 12 seconds in total.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder().cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE).followRedirects(false)
            .followSslRedirects(false).retryOnConnectionFailure(false).cache(null).connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS).writeTimeout(8, TimeUnit.SECONDS).callTimeout(12, TimeUnit.SECONDS).build();
    /**
     * revision is the SessionPairChanges revision at construction, and guard compares against it.
     * call holds the in-flight request so close can cancel it from another thread.
     */
    private final String base; private final Guard owner; private final long revision;
    private final AutoCloseable observation; private volatile Call call; private volatile boolean closed;
    /**
     * The base URL is validated first, so an invalid origin throws before anything is registered.
     * The revision is read before observe registers close and re-read afterwards, so a change in
     * between still closes the client.
     */
    public GuestConsentManagementClient(String base, Guard owner) {
        this.base = base(base); this.owner = owner; revision = SessionPairChanges.revision();
        if (owner == null) throw new IllegalArgumentException();
        observation = SessionPairChanges.observe(this::close);
        if (SessionPairChanges.revision() != revision) close();
    }
    /**
     * Checks closed and the revision both before and after the owner callback, so a close or
     * revision change that happens while the callback runs is still caught.
     */
    private void guard() throws Exception {
        if (closed || revision != SessionPairChanges.revision()) throw new IOException("Original Guest consent owner retired");
        owner.current();
        if (closed || revision != SessionPairChanges.revision()) throw new IOException("Original Guest consent owner retired");
    }
    /**
     * Hashes a canonical object of actor kind, guest, device, credential revision and key digest;
     * session fields are not part of it. Snapshot.parse stores the result as the snapshot owner.
     */
    public static String owner(GuestCapture c) throws Exception {
        return GuestIdentityProtocol.hash(GuestIdentityProtocol.object("actor_kind", "GUEST", "guest", c.guest,
                "device", c.device, "credential_revision", c.credentialRevision, "key_sha256", c.key.digest()));
    }
    /**
     * began is taken before both network calls so their time counts against the snapshot lifetime.
     */
    public Snapshot current(GuestCapture c) throws Exception {
        long began = SystemClock.elapsedRealtime(); JsonObject v = execute(c, "CURRENT", new JsonObject());
        return Snapshot.parse(c, v, began);
    }
    /**
     * Returns the acknowledgement only after checkAck confirms that it echoes this payload.
     */
    public JsonObject command(GuestCapture c, JsonObject payload) throws Exception {
        JsonObject out = execute(c, "COMMAND", payload); checkAck(c, out, payload); return out;
    }
    /**
     * Looks up an earlier command by request_key. When found, the ack is checked against lookup,
     * so lookup must carry the original purpose_code, operation, policy_version and
     * publication_id, and its own hash must equal command_sha256. When not found, ack must be JSON
     * null.
     */
    public JsonObject receipt(GuestCapture c, JsonObject lookup) throws Exception {
        JsonObject out = execute(c, "RECEIPT", GuestIdentityProtocol.object("request_key",
                GuestIdentityProtocol.text(lookup, "request_key")));
        GuestIdentityProtocol.exact(out, "found", "request_key", "ack");
        if (!GuestIdentityProtocol.text(lookup, "request_key").equals(GuestIdentityProtocol.text(out, "request_key"))) {
            throw new IOException("Different original Guest consent key");
        }
        boolean found = GuestIdentityProtocol.bool(out, "found"); JsonElement ack = out.get("ack");
        if (found) {
            if (!ack.isJsonObject()) throw new IOException();
            checkAck(c, out.getAsJsonObject("ack"), lookup);
        } else if (!ack.isJsonNull()) throw new IOException();
        return out;
    }
    /**
     * exact combines the client guard with the capture's guard. The proof call gets its own random
     * X-Request-ID, while id is embedded in the proof body and reused as the X-Request-ID of the
     * second call, which checkTicket requires the ticket context to name.
     */
    private JsonObject execute(GuestCapture c, String action, JsonObject payload) throws Exception {
        guard();
        if (c == null || c.key == null || c.current == null || c.capability == null || !c.capability.startsWith("gca_")
                || c.expiresAt == null) throw new IOException("Original active Guest source required");
        Guard exact = () -> { guard(); c.current.current(); }; exact.current();
        String id = GuestIdentityProtocol.random("REQ");
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + c.capability);
        JsonObject ticket = post("/v1/viewer/guest/consent/proof", GuestIdentityProtocol.object("guest_id", c.guest,
                "action", action, "request_id", id, "payload", payload), GuestIdentityProtocol.random("REQ"), headers, exact);
        // checkTicket runs before sign, so only a ticket bound to this request, payload and key
        // gets signed.
        checkTicket(c, ticket, payload, id, action); exact.current();
        String signature = sign(c.key, ticket); exact.current();
        // The second request carries the bearer capability, the proof ID and the signature. Its
        // path is the lower-cased action, so COMMAND goes to /v1/viewer/guest/consent/command,
        // matching the path the ticket names.
        headers.put("X-Guest-Proof-ID", GuestIdentityProtocol.text(ticket, "proof_id"));
        headers.put("X-Guest-Proof", signature);
        return post("/v1/viewer/guest/consent/" + action.toLowerCase(Locale.ROOT), payload, id, headers, exact);
    }
    /**
     * Requires exactly the listed keys, a proof_id of GPN- plus 32 hex digits, a nonce that
     * decodes to 32 bytes, and exactly 120000 ms between issued_at and expires_at.
     */
    private static void checkTicket(GuestCapture c, JsonObject ticket, JsonObject payload, String id, String action) throws Exception {
        GuestIdentityProtocol.exact(ticket, "proof_id", "nonce", "context", "issued_at", "expires_at");
        if (!GuestIdentityProtocol.text(ticket, "proof_id").matches("GPN-[a-f0-9]{32}")) throw new IOException("Guest consent proof ID");
        GuestIdentityKeyStore.decodeURL(GuestIdentityProtocol.text(ticket, "nonce"), 32);
        long issued = GuestIdentityProtocol.time(GuestIdentityProtocol.text(ticket, "issued_at")),
                expires = GuestIdentityProtocol.time(GuestIdentityProtocol.text(ticket, "expires_at"));
        if (expires - issued != 120_000L) throw new IOException("Guest consent proof expiry");
        JsonObject x = ticket.getAsJsonObject("context");
        // The context must name this environment, action, method, path, request id, payload hash,
        // key digest, identity fields and capability hash.
        GuestIdentityProtocol.exact(x, "environment", "action", "method", "path", "request_id", "body_sha256",
                "key_sha256", "command_key", "registration_id", "guest_id", "device_id", "credential_revision",
                "session_id", "session_revision", "capability_sha256", "playback_session_id", "playback_access_sha256",
                "source_sha256", "license_request_id", "license_challenge_sha256", "handoff_id", "user_id",
                "user_session_id", "user_device_id", "user_access_sha256");
        if ("production".isEmpty() || !"production".equals(GuestIdentityProtocol.text(x, "environment"))
                || !("GUEST_CONSENT_" + action + "_V1").equals(GuestIdentityProtocol.text(x, "action"))
                || !"POST".equals(GuestIdentityProtocol.text(x, "method"))
                || !("/v1/viewer/guest/consent/" + action.toLowerCase(Locale.ROOT)).equals(GuestIdentityProtocol.text(x, "path"))
                || !id.equals(GuestIdentityProtocol.text(x, "request_id"))
                || !GuestIdentityProtocol.hash(payload).equals(GuestIdentityProtocol.text(x, "body_sha256"))
                || !c.key.digest().equals(GuestIdentityProtocol.text(x, "key_sha256"))
                || !c.guest.equals(GuestIdentityProtocol.text(x, "guest_id"))
                || !c.device.equals(GuestIdentityProtocol.text(x, "device_id"))
                || !c.credentialRevision.equals(GuestIdentityProtocol.text(x, "credential_revision"))
                || !c.session.equals(GuestIdentityProtocol.text(x, "session_id"))
                || !c.sessionRevision.equals(GuestIdentityProtocol.text(x, "session_revision"))
                || !GuestIdentityProtocol.hash(c.capability.getBytes(StandardCharsets.US_ASCII)).equals(GuestIdentityProtocol.text(x, "capability_sha256"))) {
            throw new IOException("Original Guest consent proof tuple mismatch");
        }
        // Fields that belong to other flows must be present but null, so a proof carrying any of
        // them is rejected.
        for (String n : new String[] {"command_key", "registration_id", "playback_session_id", "playback_access_sha256",
                "source_sha256", "license_request_id", "license_challenge_sha256", "handoff_id", "user_id",
                "user_session_id", "user_device_id", "user_access_sha256"}) {
            if (!x.get(n).isJsonNull()) throw new IOException("Foreign authority in Guest consent proof");
        }
    }
    /**
     * Ties an acknowledgement to the capture's guest, device and credential revision and to the
     * hash of the payload, then requires the four body fields to be echoed unchanged.
     */
    private static void checkAck(GuestCapture c, JsonObject ack, JsonObject payload) throws Exception {
        GuestIdentityProtocol.exact(ack, "receipt_id", "guest_id", "device_id", "credential_revision", "purpose_code",
                "operation", "policy_version", "publication_id", "revision", "status", "recorded_at", "command_sha256");
        if (!GuestIdentityProtocol.text(ack, "receipt_id").matches("GCN-(?!A{43}$)[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]")
                || !c.guest.equals(GuestIdentityProtocol.text(ack, "guest_id"))
                || !c.device.equals(GuestIdentityProtocol.text(ack, "device_id"))
                || !c.credentialRevision.equals(GuestIdentityProtocol.text(ack, "credential_revision"))
                || !GuestIdentityProtocol.hash(payload).equals(GuestIdentityProtocol.text(ack, "command_sha256"))) {
            throw new IOException("Guest consent receipt mismatch");
        }
        for (String n : new String[] {"purpose_code", "operation", "policy_version", "publication_id"}) {
            if (!GuestIdentityProtocol.text(payload, n).equals(GuestIdentityProtocol.text(ack, n))) throw new IOException("Different original consent body");
        }
        // The expected status follows from the operation: GRANT gives GRANTED, DENY gives DENIED,
        // and any other operation gives WITHDRAWN.
        String operation = GuestIdentityProtocol.text(payload, "operation"),
                status = operation.equals("GRANT") ? "GRANTED" : operation.equals("DENY") ? "DENIED" : "WITHDRAWN";
        if (!status.equals(GuestIdentityProtocol.text(ack, "status")) || !positiveRevision(GuestIdentityProtocol.text(ack, "revision"))) throw new IOException();
        GuestIdentityProtocol.time(GuestIdentityProtocol.text(ack, "recorded_at"));
    }
    /**
     * Accepts 1 to 20 decimal digits with no leading zero whose value fits in 64 unsigned bits, so
     * 18446744073709551615 passes and 18446744073709551616 fails.
     */
    private static boolean positiveRevision(String r) { return r.matches("[1-9][0-9]{0,19}") && new BigInteger(r).bitLength() <= 64; }
    /**
     * Rebuilds the policy with keys in a fixed order: schema_version, policy_version, then for
     * each purpose its code, category, title and description with locales en-US, zh-CN, es and
     * pt-BR. It serialises this with HTML escaping off, so characters such as < stay literal, and
     * hashes the UTF-8 bytes. The result must match the server's payload_sha256, so the order and
     * escaping cannot change.
     */
    private static String policyHash(JsonObject p) {
        JsonObject tuple = new JsonObject(); tuple.add("schema_version", p.get("schema_version"));
        tuple.add("policy_version", p.get("policy_version")); JsonArray rows = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("purposes")) {
            JsonObject q = e.getAsJsonObject(), r = new JsonObject();
            r.add("purpose_code", q.get("purpose_code")); r.add("category", q.get("category"));
            for (String n : new String[] {"title", "description"}) {
                JsonObject words = new JsonObject();
                for (String l : new String[] {"en-US", "zh-CN", "es", "pt-BR"}) {
                    words.add(l, q.getAsJsonObject(n).get(l));
                }
                r.add(n, words);
            }
            rows.add(r);
        }
        tuple.add("purposes", rows);
        return GuestIdentityProtocol.hash(new GsonBuilder().disableHtmlEscaping().create().toJson(tuple)
                .getBytes(StandardCharsets.UTF_8));
    }
    /**
     * The signed message is the ASCII label, bytes 0 and 1, the 4-byte big-endian length of the
     * canonical context, the context itself, the 32-byte nonce, then issued_at and expires_at as
     * 8-byte longs.
     */
    private static String sign(GuestIdentityKeyStore key, JsonObject ticket) throws Exception {
        JsonObject context = ticket.getAsJsonObject("context");
        // Rechecks that the ticket names this key before loading the private key from the keystore
        // by its alias.
        if (!key.digest().equals(GuestIdentityProtocol.text(context, "key_sha256"))) throw new IOException("Original key changed");
        byte[] bytes = GuestIdentityProtocol.canonical(context), nonce = GuestIdentityKeyStore.decodeURL(GuestIdentityProtocol.text(ticket, "nonce"), 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream(); DataOutputStream d = new DataOutputStream(out);
        d.write("drabeDex:guest-proof:v1".getBytes(StandardCharsets.US_ASCII)); d.writeByte(0); d.writeByte(1);
        d.writeInt(bytes.length); d.write(bytes); d.write(nonce);
        d.writeLong(GuestIdentityProtocol.time(GuestIdentityProtocol.text(ticket, "issued_at")));
        d.writeLong(GuestIdentityProtocol.time(GuestIdentityProtocol.text(ticket, "expires_at"))); d.flush();
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        PrivateKey original = (PrivateKey) ks.getKey(key.alias(), null);
        if (original == null) throw new GeneralSecurityException("Original consent key absent");
        Signature signature = Signature.getInstance("SHA256withECDSA"); signature.initSign(original);
        signature.update(out.toByteArray()); byte[] der = signature.sign();
        // DER SEQUENCE { INTEGER r, INTEGER s } converted to fixed 64-byte r||s with low-S normalisation
        if (der.length < 8 || der.length > 72 || der[0] != 0x30 || (der[1] & 0xff) != der.length - 2 || der[2] != 2) throw new GeneralSecurityException();
        int r = der[3] & 0xff, i = 4; if (r < 1 || r > 33 || i + r + 2 > der.length) throw new GeneralSecurityException();
        BigInteger a = new BigInteger(1, Arrays.copyOfRange(der, i, i + r)); i += r;
        if (der[i++] != 2) throw new GeneralSecurityException();
        int s = der[i++] & 0xff; if (s < 1 || s > 33 || i + s != der.length) throw new GeneralSecurityException();
        BigInteger b = new BigInteger(1, Arrays.copyOfRange(der, i, i + s)),
                n = new BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);
        // Both values must lie in 1 to n-1, which also keeps each below 32 bytes of magnitude for
        // fixed.
        if (a.signum() <= 0 || a.compareTo(n) >= 0 || b.signum() <= 0 || b.compareTo(n) >= 0) throw new GeneralSecurityException();
        // An s above n/2 is replaced by n - s, so the signature always comes out in the lower
        // half.
        if (b.compareTo(n.shiftRight(1)) > 0) b = n.subtract(b);
        byte[] raw = new byte[64]; fixed(a, raw, 0); fixed(b, raw, 32);
        return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
    private static void fixed(BigInteger n, byte[] out, int off) {
        // toByteArray may add a leading zero sign byte, giving 33 bytes; that byte is dropped.
        // Shorter values are right-aligned, so a 31-byte value fills offsets off+1 to off+31 and
        // off stays zero.
        byte[] b = n.toByteArray(); int start = b.length == 33 ? 1 : 0;
        System.arraycopy(b, start, out, off + 32 - (b.length - start), b.length - start);
    }
    /**
     * Each response must echo id in X-Request-ID and carry no-store, no-cache, nosniff and a UTF-8
     * JSON content type. The body is capped at 3 MiB, both by declared length and while reading.
     */
    private JsonObject post(String path, JsonObject body, String id, Map<String, String> headers, Guard exact) throws Exception {
        exact.current();
        Request.Builder http = new Request.Builder().url(base + path).header("Content-Type", "application/json")
                .header("X-Request-ID", id).post(RequestBody.create(GuestIdentityProtocol.canonical(body),
                        MediaType.parse("application/json")));
        for (Map.Entry<String, String> h : headers.entrySet()) http.header(h.getKey(), h.getValue());
        // call is published before the next guard check, so a close from another thread can cancel
        // the execute that follows.
        Call current = HTTP.newCall(http.build()); call = current; exact.current();
        try (Response response = current.execute()) {
            if (!id.equals(response.header("X-Request-ID")) || !"no-store".equalsIgnoreCase(response.header("Cache-Control"))
                    || !"no-cache".equalsIgnoreCase(response.header("Pragma")) || !"nosniff".equalsIgnoreCase(response.header("X-Content-Type-Options"))
                    || !jsonType(response.header("Content-Type")) || response.body() == null || response.body().contentLength() > 3L * 1024L * 1024L) {
                throw new IOException("Guest consent envelope unavailable");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream stream = response.body().byteStream()) {
                byte[] chunk = new byte[2048]; int r;
                while ((r = stream.read(chunk)) != -1) {
                    // The cap is checked before each write, so a body over 3145728 bytes fails
                    // without being held in full.
                    exact.current(); if (bytes.size() + r > 3 * 1024 * 1024) throw new IOException("Guest consent body bound");
                    bytes.write(chunk, 0, r);
                }
            }
            // When a length was declared, the bytes read must match it exactly; a length of -1
            // means unknown and skips the check.
            exact.current(); if (response.body().contentLength() >= 0 && response.body().contentLength() != bytes.size()) throw new IOException("Incomplete consent response");
            JsonObject envelope = GuestIdentityProtocol.parse(bytes.toByteArray());
            // The envelope must have exactly these keys and echo the same request id.
            GuestIdentityProtocol.exact(envelope, "success", "code", "message", "message_key", "data", "timestamp", "request_id");
            if (!id.equals(GuestIdentityProtocol.text(envelope, "request_id"))) throw new IOException();
            GuestIdentityProtocol.time(GuestIdentityProtocol.text(envelope, "timestamp"));
            if (response.code() == 409 && !GuestIdentityProtocol.bool(envelope, "success")
                    && GuestIdentityProtocol.uint(envelope, "code") == 10971L
                    && "CONSENT_SOURCE_CHANGED".equals(GuestIdentityProtocol.text(envelope, "message_key"))
                    && envelope.get("data").isJsonNull()) throw new Rejected();
            // Anything other than a 200 with success true, code 10000 and object data fails. The
            // returned data is a deep copy.
            if (response.code() != 200 || !GuestIdentityProtocol.bool(envelope, "success")
                    || GuestIdentityProtocol.uint(envelope, "code") != 10000L
                    || !envelope.get("data").isJsonObject()) throw new IOException("Guest consent policy unconfirmed");
            return envelope.getAsJsonObject("data").deepCopy();
        } finally { if (call == current) call = null; }
    }
    /**
     * Accepts application/json whose charset is UTF-8 or absent, because a missing charset
     * defaults to UTF-8 here; a parse failure counts as not JSON.
     */
    private static boolean jsonType(String value) {
        try {
            MediaType t = value == null ? null : MediaType.parse(value);
            return t != null && "application".equals(t.type()) && "json".equals(t.subtype()) && StandardCharsets.UTF_8.equals(t.charset(StandardCharsets.UTF_8));
        } catch (RuntimeException e) { return false; }
    }
    private static String base(String value) {
        try {
            URI u = new URI(value);
            boolean dev = BuildConfig.DEBUG && "dev".equals(BuildConfig.FLAVOR) && "http".equals(u.getScheme())
                    && ("10.0.2.2".equals(u.getHost()) || "127.0.0.1".equals(u.getHost()));
            if ((!"https".equals(u.getScheme()) && !dev) || u.getHost() == null || u.getUserInfo() != null
                    || u.getRawQuery() != null || u.getRawFragment() != null || !ViewerApiAddress.validBasePath(u)) {
                throw new IllegalArgumentException();
            }
            return value.replaceAll("/+$", "");
        } catch (Exception e) { throw new IllegalArgumentException("Guest consent API origin unavailable"); }
    }
    /**
     * Marks the client closed so later guards throw, cancels any in-flight call, and unregisters
     * the observer, ignoring failures from that.
     */
    @Override public void close() {
        closed = true; Call c = call; if (c != null) c.cancel();
        try { observation.close(); } catch (Exception ignored) { }
    }
}
