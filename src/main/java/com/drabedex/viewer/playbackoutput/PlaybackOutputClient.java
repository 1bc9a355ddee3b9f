/*
 * Fetches a playback output policy from the viewer API under one of three authorities: a USER
 * bearer token (optionally with a protocol-2 playback token), a legacy Guest lease header, or a
 * Guest proof that is fetched, checked against the captured Guest state and signed with an
 * AndroidKeyStore key before the policy request. Every request goes through post, which runs a
 * per-path guard before the call, after publishing it, on each read chunk and before parsing. The
 * client is bound to the session-pair revision read at construction, and a revision change or
 * close() retires it and cancels the in-flight call.
 */
package com.drabedex.viewer.playbackoutput;

import android.os.SystemClock;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.data.GuestPlaybackClient;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.GuestIdentityKeyStore;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.SessionPairStore;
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Requests the playback output policy for a USER pair, a legacy Guest lease or a signed Guest proof.
 */
public final class PlaybackOutputClient implements AutoCloseable {
    /**
     * Media type of every request body; the bytes themselves come from
     * GuestIdentityProtocol.canonical.
     */
    private static final MediaType JSON = MediaType.parse("application/json");
    /**
     * Response bodies are capped at 64 KiB (65,536 bytes), checked against the declared
     * Content-Length and again while reading.
     */
    private static final int MAXIMUM_BYTES = 64 * 1024;

    /**
     * One client shared by all instances: no cookies, no re-authentication, no redirects, no
     * silent retry and no cache, so each request goes once to the configured origin; connect 5 s,
     * read and write 8 s, the whole call 12 s.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .cache(null)
            .connectTimeout(5L, TimeUnit.SECONDS)
            .readTimeout(8L, TimeUnit.SECONDS)
            .writeTimeout(8L, TimeUnit.SECONDS)
            .callTimeout(12L, TimeUnit.SECONDS)
            .build();

    /**
     * A check that throws to stop a request; the client chains these so that an owner, pair or
     * lease change aborts work in progress.
     */
    public interface Guard {
        void current() throws Exception;
    }

    /**
     * Snapshot of the Guest identity for the proof flow; guest(...) compares these fields against
     * the ticket context, and current is the caller's check, run by every lease check.
     */
    public static final class GuestCapture {
        final String guest;
        final String device;
        final String session;
        final String sessionRevision;
        final String credentialRevision;
        final String capability;
        final String access;
        final GuestIdentityKeyStore key;
        final Guard current;

        public GuestCapture(String guest, String device, String session,
                String sessionRevision, String credentialRevision, String capability,
                String access, GuestIdentityKeyStore key, Guard current) {
            this.guest = guest;
            this.device = device;
            this.session = session;
            this.sessionRevision = sessionRevision;
            this.credentialRevision = credentialRevision;
            this.capability = capability;
            this.access = access;
            this.key = key;
            this.current = current;
        }

        /**
         * Keeps tokens and identifiers out of any string form of the capture.
         */
        @Override public String toString() { return "GuestOutputCapture[redacted]"; }
    }

    /**
     * API origin with trailing slashes removed; request paths are appended directly.
     */
    private final String base;
    private final Guard owner;
    /**
     * Pair revision at construction; the field never updates, so once the revision moves guard()
     * fails for every later call.
     */
    private final long revision = SessionPairChanges.revision();
    private final AutoCloseable observation;
    /**
     * The call in flight, published so that close() on another thread can cancel it.
     */
    private volatile Call call;
    private volatile boolean closed;

    /**
     * The base URL is validated first, so a bad origin throws before the owner is checked or any
     * observation is registered.
     */
    public PlaybackOutputClient(String apiBase, Guard owner) {
        this.base = base(apiBase);
        this.owner = owner;
        if (owner == null) throw new IllegalArgumentException();
        // Subscribes close to pair changes; the revision check after it catches a change made
        // between reading revision and subscribing.
        observation = SessionPairChanges.observe(this::close);
        if (SessionPairChanges.revision() != revision) close();
    }

    /**
     * Checks closed and the revision, runs the owner check, then checks again so a close or
     * revision change during the owner check is still caught.
     */
    private void guard() throws Exception {
        if (closed || revision != SessionPairChanges.revision()) {
            throw new IOException("Original output owner retired");
        }
        owner.current();
        if (closed || revision != SessionPairChanges.revision()) {
            throw new IOException("Original output owner retired");
        }
    }

    /** Requests the output policy under the current USER session pair. */
    public PlaybackOutputPolicy user(
            AndroidSessionStore orientationSessions,
            String playbackSessionID
    ) throws Exception {
        // Null access sends only the bearer token.
        return user(orientationSessions, playbackSessionID, null);
    }

    /** Same as above; with access, the playback token is sent as protocol 2. */
    public PlaybackOutputPolicy user(
            AndroidSessionStore orientationSessions,
            String playbackSessionID,
            ViewerPlayback.Access access
    ) throws Exception {
        guard();
        // The tokens of this snapshot are the ones sent; pairCurrent rejects the request if either
        // token later differs, so a refresh mid-request aborts it.
        SessionPairStore.SessionPair original = orientationSessions.read();
        if (original == null) throw new IOException("Original USER pair unavailable");
        Guard pairCurrent = () -> {
            guard();
            SessionPairStore.SessionPair current = orientationSessions.read();
            if (current == null
                    || !original.accessToken.equals(current.accessToken)
                    || !original.refreshToken.equals(current.refreshToken)) {
                throw new IOException("Original pair changed");
            }
        };
        // Insertion order is kept when post applies these headers.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + original.accessToken);
        if (access != null) {
            // A present Access with a null or empty token fails instead of being sent as protocol
            // 1.
            if (access.playbackToken == null || access.playbackToken.isEmpty()) {
                throw new IOException("Original playback access absent");
            }
            headers.put("X-Playback-Protocol", "2");
            headers.put("X-Playback-Token", access.playbackToken);
        }
        // Elapsed-realtime is read before the round trip and passed with the session ID to
        // PlaybackOutputPolicy.parse.
        long clock = SystemClock.elapsedRealtime();
        // The request ID is a random UUID without dashes, that is 32 hex characters.
        return PlaybackOutputPolicy.parse(post(
                "/v1/viewer/playback/output/policy",
                GuestIdentityProtocol.object("playback_session_id", playbackSessionID),
                UUID.randomUUID().toString().replace("-", ""),
                headers,
                pairCurrent
        ), playbackSessionID, clock);
    }

    /** Requests the output policy under a legacy Guest playback lease. */
    public PlaybackOutputPolicy legacy(
            GuestPlaybackClient.Admission admission,
            String playbackSessionID
    ) throws Exception {
        guard();
        // Capability and binding are captured once; the lease check aborts if the admission is no
        // longer current or either value is replaced.
        final String capability = admission.capability();
        final String binding = admission.binding();
        Guard lease = () -> {
            guard();
            if (!admission.current()
                    || !capability.equals(admission.capability())
                    || !binding.equals(admission.binding())) {
                throw new IOException("Original Guest lease changed");
            }
        };
        long clock = SystemClock.elapsedRealtime();
        // The legacy flow sends the capability in X-Guest-Playback and needs no signing.
        return PlaybackOutputPolicy.parse(post(
                "/v1/viewer/guest/playback/output/policy",
                GuestIdentityProtocol.object("playback_session_id", playbackSessionID),
                UUID.randomUUID().toString().replace("-", ""),
                Collections.singletonMap("X-Guest-Playback", capability),
                lease
        ), playbackSessionID, clock);
    }

    /** Fetches a proof ticket, signs it with the Guest key, then requests the output policy. */
    public PlaybackOutputPolicy guest(
            GuestCapture capture,
            String playbackSessionID
    ) throws Exception {
        guard();
        // A capture without key or checker, or whose tokens lack the gca_ and gpt_ prefixes, fails
        // before any network use.
        if (capture == null || capture.key == null || capture.current == null
                || capture.capability == null
                || !capture.capability.startsWith("gca_")
                || capture.access == null
                || !capture.access.startsWith("gpt_")) {
            throw new IOException("Original Guest output source absent");
        }
        Guard lease = () -> {
            guard();
            capture.current.current();
        };
        // A stale capture fails before the body is built or a proof is requested.
        lease.current();
        JsonObject body = GuestIdentityProtocol.object(
                "playback_session_id", playbackSessionID);
        // This ID must come back as context.request_id and is reused as X-Request-ID of the final
        // policy call, while the proof call uses its own random ID.
        String request = GuestIdentityProtocol.random("REQ");
        Map<String, String> authority = new LinkedHashMap<>();
        authority.put("Authorization", "Bearer " + capture.capability);
        authority.put("X-Guest-Playback-Access", capture.access);
        JsonObject ticket = post(
                "/v1/viewer/guest/output/proof",
                GuestIdentityProtocol.object(
                        "guest_id", capture.guest,
                        "request_id", request,
                        "payload", body),
                GuestIdentityProtocol.random("REQ"),
                authority,
                lease);
        // Validation happens before signing, so the key signs only a context that names this
        // request, body, guest and tokens.
        checkTicket(capture, ticket, body, request);
        // The lease is checked on both sides of signing so that a lost lease stops the proof from
        // being sent.
        lease.current();
        String signature = sign(capture.key, ticket);
        lease.current();
        // The final call keeps the bearer and access headers and adds the proof ID and the
        // signature.
        authority.put("X-Guest-Proof-ID", GuestIdentityProtocol.text(ticket, "proof_id"));
        authority.put("X-Guest-Proof", signature);
        long clock = SystemClock.elapsedRealtime();
        // The same body object whose hash the ticket bound is posted under request, so both match
        // the signed context.
        return PlaybackOutputPolicy.parse(post(
                "/v1/viewer/guest/output/policy",
                body,
                request,
                authority,
                lease
        ), playbackSessionID, clock);
    }

    /**
     * Accepts the ticket only with exactly the expected fields, a GPN- ID of 32 lowercase hex
     * digits, a 32-byte nonce, a lifetime of exactly 120,000 ms, and a context that binds this
     * environment, action, method, path, request, body, key, Guest identity, revisions and token
     * hashes, with every foreign authority field null.
     */
    private static void checkTicket(
            GuestCapture capture,
            JsonObject ticket,
            JsonObject body,
            String request
    ) throws Exception {
        GuestIdentityProtocol.exact(ticket,
                "proof_id", "nonce", "context", "issued_at", "expires_at");
        if (!GuestIdentityProtocol.text(ticket, "proof_id")
                .matches("GPN-[a-f0-9]{32}")) {
            throw new IOException("Output proof ID");
        }
        // Decoded only to require valid Base64 of 32 bytes; sign decodes it again.
        GuestIdentityKeyStore.decodeURL(GuestIdentityProtocol.text(ticket, "nonce"), 32);
        long issued = GuestIdentityProtocol.time(
                GuestIdentityProtocol.text(ticket, "issued_at"));
        long expiry = GuestIdentityProtocol.time(
                GuestIdentityProtocol.text(ticket, "expires_at"));
        // For example, issued 1,000,000 and expires 1,120,000 pass, while any other span, negative
        // ones included, fails.
        if (expiry - issued != 120_000L) {
            throw new IOException("Output proof expiry");
        }
        JsonObject context = ticket.getAsJsonObject("context");
        GuestIdentityProtocol.exact(context,
                "environment", "action", "method", "path", "request_id", "body_sha256",
                "key_sha256", "command_key", "registration_id", "guest_id", "device_id",
                "credential_revision", "session_id", "session_revision", "capability_sha256",
                "playback_session_id", "playback_access_sha256", "source_sha256",
                "license_request_id", "license_challenge_sha256", "handoff_id",
                "user_id", "user_session_id", "user_device_id", "user_access_sha256");
        if ("production".isEmpty()
                || !"production".equals(GuestIdentityProtocol.text(context, "environment"))
                || !"PLAYBACK_OUTPUT_V1".equals(GuestIdentityProtocol.text(context, "action"))
                || !"POST".equals(GuestIdentityProtocol.text(context, "method"))
                || !"/v1/viewer/guest/output/policy".equals(GuestIdentityProtocol.text(context, "path"))
                || !request.equals(GuestIdentityProtocol.text(context, "request_id"))
                || !GuestIdentityProtocol.hash(body).equals(GuestIdentityProtocol.text(context, "body_sha256"))
                || !capture.key.digest().equals(GuestIdentityProtocol.text(context, "key_sha256"))
                || !capture.guest.equals(GuestIdentityProtocol.text(context, "guest_id"))
                || !capture.device.equals(GuestIdentityProtocol.text(context, "device_id"))
                || !capture.credentialRevision.equals(GuestIdentityProtocol.text(context, "credential_revision"))
                || !capture.session.equals(GuestIdentityProtocol.text(context, "session_id"))
                || !capture.sessionRevision.equals(GuestIdentityProtocol.text(context, "session_revision"))
                || !GuestIdentityProtocol.hash(capture.capability.getBytes(StandardCharsets.US_ASCII))
                .equals(GuestIdentityProtocol.text(context, "capability_sha256"))
                || !GuestIdentityProtocol.text(body, "playback_session_id")
                .equals(GuestIdentityProtocol.text(context, "playback_session_id"))
                || !GuestIdentityProtocol.hash(capture.access.getBytes(StandardCharsets.US_ASCII))
                .equals(GuestIdentityProtocol.text(context, "playback_access_sha256"))
                || !GuestIdentityProtocol.text(context, "source_sha256")
                .matches("[a-f0-9]{64}")) {
            throw new IOException("Original output proof tuple mismatch");
        }
        // exact has ensured these fields exist; each must be JSON null, so a ticket carrying USER,
        // license or command authority is never signed here.
        for (String field : new String[] {
                "command_key", "registration_id", "license_request_id",
                "license_challenge_sha256", "handoff_id", "user_id", "user_session_id",
                "user_device_id", "user_access_sha256"
        }) {
            if (!context.get(field).isJsonNull()) {
                throw new IOException("Foreign authority in output proof");
            }
        }
    }

    /**
     * Frames the ticket, signs the frame with the Guest EC key held in AndroidKeyStore, and
     * returns 64 raw bytes as unpadded URL-safe Base64.
     */
    private static String sign(
            GuestIdentityKeyStore key,
            JsonObject ticket
    ) throws Exception {
        JsonObject context = ticket.getAsJsonObject("context");
        // Catches a key replaced between checkTicket and signing.
        if (!key.digest().equals(GuestIdentityProtocol.text(context, "key_sha256"))) {
            throw new IOException("Original key changed");
        }
        byte[] canonical = GuestIdentityProtocol.canonical(context);
        byte[] nonce = GuestIdentityKeyStore.decodeURL(GuestIdentityProtocol.text(ticket, "nonce"), 32);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream frame = new DataOutputStream(bytes);
        // Frame layout is the ASCII label, bytes 0 and 1, a 4-byte big-endian context length, the
        // context, the 32-byte nonce, then issued and expires as 8-byte big-endian longs; the
        // length prefix fixes where the context ends.
        frame.write("drabeDex:guest-proof:v1".getBytes(StandardCharsets.US_ASCII));
        frame.writeByte(0);
        frame.writeByte(1);
        frame.writeInt(canonical.length);
        frame.write(canonical);
        frame.write(nonce);
        frame.writeLong(GuestIdentityProtocol.time(
                GuestIdentityProtocol.text(ticket, "issued_at")));
        frame.writeLong(GuestIdentityProtocol.time(
                GuestIdentityProtocol.text(ticket, "expires_at")));
        frame.flush();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The private key is looked up by alias inside AndroidKeyStore, with no password.
        PrivateKey original = (PrivateKey) store.getKey(key.alias(), null);
        if (original == null) throw new GeneralSecurityException("Original output key absent");
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(original);
        signer.update(bytes.toByteArray());
        byte[] der = signer.sign();
        // Convert the DER signature into raw 32-byte r || s with a low s (P-256 order).
        if (der.length < 8 || der.length > 72 || der[0] != 0x30 || (der[1] & 0xff) != der.length - 2) {
            throw new GeneralSecurityException();
        }
        // After the SEQUENCE header (0x30 and a length), each INTEGER has tag 2 and a one-byte
        // length of at most 33, which leaves room for a leading zero sign byte on a 32-byte value.
        int offset = 2;
        if (der[offset++] != 2) throw new GeneralSecurityException();
        int rl = der[offset++] & 0xff;
        // Room must remain for the tag and length bytes of s.
        if (rl < 1 || rl > 33 || offset + rl + 2 > der.length) {
            throw new GeneralSecurityException();
        }
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(der, offset, offset + rl));
        offset += rl;
        if (der[offset++] != 2) throw new GeneralSecurityException();
        int sl = der[offset++] & 0xff;
        // s must end exactly at the buffer end, so trailing bytes fail.
        if (sl < 1 || sl > 33 || offset + sl != der.length) {
            throw new GeneralSecurityException();
        }
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(der, offset, offset + sl));
        BigInteger n = new BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16);
        // Both values must lie in 1 to n-1.
        if (r.signum() <= 0 || r.compareTo(n) >= 0
                || s.signum() <= 0 || s.compareTo(n) >= 0) {
            throw new GeneralSecurityException();
        }
        // For s above n/2, n - s is used instead; for example s = n - 5 becomes 5.
        if (s.compareTo(n.shiftRight(1)) > 0) s = n.subtract(s);
        byte[] raw = new byte[64];
        fixed(r, raw, 0);
        fixed(s, raw, 32);
        return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Writes value right-aligned into a 32-byte big-endian field; a 33-byte toByteArray result
     * drops its leading sign zero, and a 31-byte value lands at offset+1 with offset left zero
     * from the fresh array.
     */
    private static void fixed(BigInteger value, byte[] out, int offset) {
        byte[] bytes = value.toByteArray();
        int start = bytes.length == 33 ? 1 : 0;
        System.arraycopy(bytes, start, out, offset + 32 - (bytes.length - start), bytes.length - start);
    }

    /**
     * Sends one canonical JSON POST, accepts only an echoed, non-cacheable UTF-8 JSON envelope
     * with success true, code 10000 and an object data, and returns a copy of data.
     */
    private JsonObject post(
            String path,
            JsonObject body,
            String request,
            Map<String, String> headers,
            Guard requestGuard
    ) throws Exception {
        // Checked before any request is built.
        requestGuard.current();
        Request.Builder builder = new Request.Builder()
                .url(base + path)
                .header("Content-Type", "application/json")
                .header("X-Request-ID", request)
                .post(RequestBody.create(GuestIdentityProtocol.canonical(body), JSON));
        // header() replaces, so caller headers applied last override any same-named default set
        // above.
        for (Map.Entry<String, String> item : headers.entrySet()) {
            builder.header(item.getKey(), item.getValue());
        }
        Call created = HTTP.newCall(builder.build());
        // Once published, the call can be cancelled by close() before execute starts.
        call = created;
        // Re-check the owner once the call is published, before it executes.
        requestGuard.current();
        JsonObject result = null;
        try (Response response = created.execute()) {
            // The envelope headers must echo the request ID and forbid caching and sniffing before
            // any body is read.
            if (!request.equals(response.header("X-Request-ID"))
                    || !"no-store".equalsIgnoreCase(response.header("Cache-Control"))
                    || !"no-cache".equalsIgnoreCase(response.header("Pragma"))
                    || !"nosniff".equalsIgnoreCase(response.header("X-Content-Type-Options"))
                    || !jsonType(response.header("Content-Type"))
                    || response.body() == null
                    || response.body().contentLength() > MAXIMUM_BYTES) {
                throw new IOException("Output envelope unavailable");
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = response.body().byteStream()) {
                // Reads in 2 KiB chunks and runs the guard after each one, so a retirement stops
                // the transfer mid-stream.
                byte[] bytes = new byte[2048];
                int count;
                while ((count = input.read(bytes)) != -1) {
                    requestGuard.current();
                    // Actual bytes are counted because Content-Length can be absent (-1) or wrong.
                    if (buffer.size() + count > MAXIMUM_BYTES) {
                        throw new IOException("Output body bound");
                    }
                    buffer.write(bytes, 0, count);
                }
            }
            // Re-check the owner before the body is parsed.
            requestGuard.current();
            // A declared length must equal the bytes read; -1 means unknown and skips the check,
            // e.g. declared 500 but 480 read fails.
            if (response.body().contentLength() >= 0
                    && response.body().contentLength() != buffer.size()) {
                throw new IOException("Incomplete output response");
            }
            JsonObject envelope = GuestIdentityProtocol.parse(buffer.toByteArray());
            GuestIdentityProtocol.exact(envelope,
                    "success", "code", "message", "message_key", "data",
                    "timestamp", "request_id");
            // The body must echo the same request ID as the header.
            if (!request.equals(GuestIdentityProtocol.text(envelope, "request_id"))) {
                throw new IOException();
            }
            // Parsed only to reject a malformed timestamp; the value is discarded.
            GuestIdentityProtocol.time(GuestIdentityProtocol.text(envelope, "timestamp"));
            if (response.code() != 200
                    || !GuestIdentityProtocol.bool(envelope, "success")
                    || GuestIdentityProtocol.uint(envelope, "code") != 10000
                    || !envelope.get("data").isJsonObject()) {
                throw new IOException("Output policy unconfirmed");
            }
            // The copy detaches data from the parsed envelope.
            result = envelope.getAsJsonObject("data").deepCopy();
        } finally {
            // The published call is cleared only if no later post has replaced it.
            if (call == created) call = null;
        }
        return result;
    }

    /**
     * Requires application/json in UTF-8; a missing charset counts as UTF-8, so plain
     * application/json passes, while another charset or an unparseable value fails.
     */
    private static boolean jsonType(String value) {
        try {
            MediaType mediaType = value == null ? null : MediaType.parse(value);
            return mediaType != null
                    && "application".equals(mediaType.type())
                    && "json".equals(mediaType.subtype())
                    && StandardCharsets.UTF_8.equals(mediaType.charset(StandardCharsets.UTF_8));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static String base(String value) {
        try {
            URI uri = new URI(value);
            // Plain HTTP is allowed only for local hosts in debug builds.
            boolean emulatorLoopback = BuildConfig.DEBUG && "dev".equals(BuildConfig.FLAVOR)
                    && "http".equals(uri.getScheme())
                    && ("10.0.2.2".equals(uri.getHost()) || "127.0.0.1".equals(uri.getHost()));
            if (!("https".equals(uri.getScheme()) || emulatorLoopback)
                    || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || !ViewerApiAddress.validBasePath(uri)) throw new IllegalArgumentException();
            return value.replaceAll("/+$", "");
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Output API origin unavailable");
        }
    }

    /**
     * Sets closed first so every guard fails, cancels the in-flight call so a blocked execute
     * throws, then stops observing pair changes.
     */
    @Override public void close() {
        closed = true;
        Call current = call;
        if (current != null) current.cancel();
        try {
            PlaybackOutputResourceCloser.closeResource(observation);
        } catch (Exception ignored) {
            // The client stays closed either way.
        }
    }
}
