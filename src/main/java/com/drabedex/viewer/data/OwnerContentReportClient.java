/*
 * Submits and looks up user content reports against the viewer API, tying every step to a cycle
 * number so that work from a stopped or superseded cycle is discarded. activate() opens a cycle
 * and returns its number, and prepare, submit and recover all run through operate. operate
 * resolves the caller's identity (a signed-in session pair or a device report capability), loads
 * or stores the pending report under that owner scope, posts JSON through BearerJsonTransport and
 * parses the reply strictly. The cycle fields and the latest result are guarded by lock, while
 * busy lets only one operate run at a time. A confirmed Result can then be cleared from local
 * storage or turned into an outcome reader bound to the same cycle and identity.
 */
package com.drabedex.viewer.data;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.contentinvestigation.ContentInvestigationOutcomeClient;
import com.drabedex.viewer.security.ViewerApiAddress;
import com.drabedex.viewer.security.ViewerSessionOwner;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import okio.ByteString;

public final class OwnerContentReportClient {
    /**
     * Only operate sets this flag; a concurrent call gets UNAVAILABLE at once instead of waiting.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private final Object lock = new Object();
    private final String base;
    private final ViewerSessionOwner.AtomicPairStore source;
    private final LocalStore local;
    private final LongSupplier revision;
    private boolean active;
    /**
     * A cycle is current only while active is true, cycle equals the caller's number and the
     * revision supplier still returns the value captured by activate, so a revision change ends
     * the cycle without stop being called.
     */
    private long cycle, startedRevision;
    /**
     * Holds the latest Result that complete produced for the current cycle; presentIfCurrent,
     * clearConfirmed and outcomeReader compare by reference, so only that exact object is
     * accepted.
     */
    private Result result;

    public OwnerContentReportClient(String base, ViewerSessionOwner.AtomicPairStore source, LocalStore local, LongSupplier revision) {
        if (base == null || source == null || local == null || revision == null) throw new IllegalArgumentException();
        this.base = base; this.source = source; this.local = local; this.revision = revision;
    }

    /**
     * The cycle is bumped before it is returned, so a caller holding 3 gets 4 and any work still
     * running under 3 now completes as CANCELLED.
     */
    public long activate() { synchronized (lock) { active = true; result = null; startedRevision = revision.getAsLong(); return ++cycle; } }
    /**
     * Bumping cycle as well as clearing active makes in-flight operations fail their next require
     * even if activate runs again right away.
     */
    public void stop() { synchronized (lock) { active = false; result = null; ++cycle; } }

    public boolean presentIfCurrent(Result r, Runnable action) {
        // A null result maps to -1, which never matches, because activate increments before
        // returning. The action runs under lock, so stop or activate cannot interleave with it.
        synchronized (lock) { if (!current(r == null ? -1 : r.cycle) || result != r) return false; action.run(); return true; }
    }

    /**
     * Only reads the stored pending report and returns READY, with no network call.
     */
    public Result prepare(long c) { return operate(c, null, false, false); }
    public Result submit(long c, Input input) { return operate(c, input, true, false); }
    /**
     * Queries the server for a report already pending locally; with nothing pending the result is
     * NOT_FOUND.
     */
    public Result recover(long c) { return operate(c, null, false, true); }

    public void clearConfirmed(long c, Result expected) throws Exception {
        // Only the exact latest CONFIRMED result of the current cycle is accepted; saving null
        // then drops the pending record for that owner scope, outside the lock.
        synchronized (lock) { if (!current(c) || result != expected || expected.status != Status.CONFIRMED) throw new IOException(); }
        local.save(expected.pending.ownerScope, null);
    }

    private Result operate(long c, Input in, boolean write, boolean read) {
        if (!busy.compareAndSet(false, true)) return complete(c, Status.UNAVAILABLE, null, null);
        boolean sent = false;
        Pending pending = null;
        try {
            // require runs around every slow step (identity lookup, storage read), so a cycle
            // ended meanwhile aborts before anything further happens.
            require(c);
            Identity identity = identity(c);
            pending = local.pending(identity.scope);
            require(c);
            // A stored record must belong to this scope, hold valid input and carry the case ID
            // derived from scope and request key; otherwise nothing is sent and the result is
            // UNAVAILABLE.
            if (pending != null && (!identity.scope.equals(pending.ownerScope) || pending.input == null || !pending.input.valid() || !pending.caseID.equals(caseID(identity.scope, pending.input.requestKey)))) return complete(c, Status.UNAVAILABLE, null, null);
            if (!write && !read) return complete(c, Status.READY, pending, null);
            if (write) {
                if (in == null || !in.valid()) return complete(c, Status.REJECTED, pending, null);
                // A resubmit must repeat the pending input field for field, so the request key and
                // derived case ID keep describing the same report.
                if (pending != null && !same(pending.input, in)) return complete(c, Status.REJECTED, pending, null);
                // The pending record is saved before the network call, so a submit whose outcome
                // is lost can later be looked up through recover.
                if (pending == null) { pending = new Pending(identity.scope, caseID(identity.scope, in.requestKey), in); local.save(identity.scope, pending); }
            }
            if (pending == null) return complete(c, Status.NOT_FOUND, null, null);
            check(c, identity);
            // A fresh request ID for each call; parse requires the reply to echo it back.
            String requestID = "VA_CR_" + newKey();
            URL url = endpoint(write ? "/v1/content-reports/submit" : "/v1/content-reports/query");
            // A submit carries the full input, while a query carries only case_id.
            byte[] body = body(pending.input, write ? null : pending.caseID);
            check(c, identity);
            // The flag is raised only after the final local check, so failures before the post
            // still count as UNAVAILABLE.
            sent = write;
            // A session caller passes its access token and a device caller passes the capability;
            // the other argument is null.
            BearerJsonTransport.Reply reply = BearerJsonTransport.postContentReport(
                    url, identity.pair != null ? identity.pair.accessToken : null, identity.cap, body, 65536, requestID);
            check(c, identity);
            Case report = parse(reply, requestID, pending);
            check(c, identity);
            return complete(c, Status.CONFIRMED, pending, report);
        } catch (Refused refused) {
            // Refused carries the service's known error replies: not-found maps to NOT_FOUND and
            // the other recognized refusals map to REJECTED.
            return complete(c, refused.notFound ? Status.NOT_FOUND : Status.REJECTED, pending, null);
        } catch (Exception failure) {
            // Once a submit went out its outcome is unknown; otherwise the service was simply unavailable.
            return complete(c, sent ? Status.UNKNOWN : Status.UNAVAILABLE, pending, null);
        } finally { busy.set(false); }
    }

    /**
     * Both inputs have passed valid(), so no field is null here.
     */
    private static boolean same(Input a, Input b) {
        return a.requestKey.equals(b.requestKey) && a.dramaID.equals(b.dramaID)
                && a.episodeID.equals(b.episodeID) && a.playbackSessionID.equals(b.playbackSessionID)
                && a.reasonCode.equals(b.reasonCode) && a.note.equals(b.note);
    }

    /**
     * Picks the session pair when one exists, else the device capability, and builds the owner
     * scope that keys local storage and case IDs.
     */
    private Identity identity(long c) throws Exception {
        require(c);
        ViewerSessionOwner.Record record = source.read();
        require(c);
        Identity value = new Identity();
        if (record != null && record.pair != null) {
            // A fenced record is treated as a failure and is not used as an anonymous device.
            if (record.refreshFenced) throw new IOException();
            value.pair = record.pair;
            // The token supplier rechecks the pair before each hand-out. The scope is built from
            // the public user ID, so different sessions of the same user share one pending report.
            CurrentSessionDeviceContextClient.DeviceContext context = new CurrentSessionDeviceContextClient(base,
                    () -> { checkPair(c, value.pair); return new FavoriteAccountPager.Tokens(value.pair.accessToken, value.pair.refreshToken); }).query();
            value.scope = "user:" + context.publicUserID;
            check(c, value);
            return value;
        }
        // Without a session, the device capability must be a canonical 32-byte key, and the scope
        // uses its SHA-256 hex instead of the raw value.
        value.cap = local.reportCapability();
        if (!validKey(value.cap)) throw new IOException();
        value.scope = "report-device:" + hash(value.cap);
        check(c, value);
        return value;
    }

    /**
     * A null pair means the identity was anonymous, so a session appearing since then fails. A
     * non-null pair fails if the record is gone, fenced or holds a different pair. Each failure,
     * including a read error, calls stop, which ends the cycle for every caller.
     */
    private void checkPair(long c, ViewerSessionOwner.Pair pair) throws Exception {
        require(c); ViewerSessionOwner.Record now; try { now = source.read(); } catch (Exception e) { stop(); throw e; } require(c);
        if (pair == null ? (now != null && now.pair != null) : (now == null || now.refreshFenced || !pair.equals(now.pair))) { stop(); throw new IOException(); }
    }

    /**
     * Adds to checkPair that an anonymous identity still finds the same capability in local
     * storage; a change or a storage error also calls stop.
     */
    private void check(long c, Identity v) throws Exception {
        checkPair(c, v.pair);
        try {
            if (v.pair == null && !v.cap.equals(local.reportCapability())) {
                stop();
                throw new IOException();
            }
        } catch (Exception e) {
            stop();
            throw e;
        }
        require(c);
    }
    private boolean current(long c) { return active && cycle == c && startedRevision == revision.getAsLong(); }
    private void require(long c) throws IOException { synchronized (lock) { if (!current(c)) throw new IOException(); } }
    /**
     * Stores the result only while the cycle is current; otherwise it returns an unstored
     * CANCELLED result that presentIfCurrent will reject.
     */
    private Result complete(long c, Status s, Pending p, Case r) { synchronized (lock) { return current(c) ? (result = new Result(s, p, r, c)) : new Result(Status.CANCELLED, null, null, c); } }

    /**
     * Accepts only the latest CONFIRMED result with both a pending record and a parsed report.
     */
    public ContentInvestigationOutcomeClient outcomeReader(long c, Result expected) throws Exception {
        synchronized (lock) { if (!current(c) || result != expected || expected.status != Status.CONFIRMED || expected.pending == null || expected.report == null) throw new IOException(); }
        // Identity is resolved again now and must give the same scope and the same case ID as when
        // the report was confirmed.
        Identity captured = identity(c);
        Pending original = expected.pending;
        if (!captured.scope.equals(original.ownerScope) || !original.caseID.equals(caseID(captured.scope, original.input.requestKey))
                || !original.caseID.equals(expected.report.caseID)) throw new IOException();
        check(c, captured);
        // This query body is fixed here; read rejects any request whose bytes differ from it.
        byte[] exactBody = body(original.input, original.caseID);
        return new ContentInvestigationOutcomeClient(original.caseID, new ContentInvestigationOutcomeClient.OriginalReportChannel() {
            // Valid only while the cycle is current and the confirmed result is still the latest
            // one.
            @Override public boolean current() { synchronized (lock) { return OwnerContentReportClient.this.current(c) && result == expected; } }
            @Override public boolean authenticated() { return captured.pair != null; }
            @Override public boolean presentIfCurrent(Runnable action) {
                synchronized (lock) {
                    if (!OwnerContentReportClient.this.current(c) || result != expected)
                        return false;
                    action.run();
                    return true;
                }
            }
            @Override public ContentInvestigationOutcomeClient.Reply read(byte[] request, String requestID)
                    throws Exception {
                if (!current() || !Arrays.equals(request, exactBody)) throw new IOException();
                check(c, captured);
                BearerJsonTransport.Reply reply = BearerJsonTransport.postContentReport(endpoint("/v1/content-reports/outcome"),
                        captured.pair == null ? null : captured.pair.accessToken, captured.cap, request, 16384, requestID);
                check(c, captured);
                // If the cycle ended during the call, the reply bytes are zeroed before failing,
                // so stale data is not kept.
                if (!current()) { if (reply.body != null) Arrays.fill(reply.body, (byte) 0); throw new IOException(); }
                return new ContentInvestigationOutcomeClient.Reply(reply.status, reply.body);
            }
        });
    }

    /**
     * 32 random bytes encoded as unpadded base64url give a 43-character key.
     */
    public static String newKey() { byte[] b = new byte[32]; new SecureRandom().nextBytes(b); return ByteString.of(b).base64Url().replace("=", ""); }
    /**
     * Decoding and re-encoding must reproduce the input exactly, so padded, standard-alphabet or
     * wrong-length forms are rejected.
     */
    public static boolean validKey(String s) { try { ByteString b = ByteString.decodeBase64(s); return b != null && b.size() == 32 && b.base64Url().replace("=", "").equals(s); } catch (Exception e) { return false; } }
    /**
     * The NUL separator keeps owner "a" with key "bc" distinct from "ab" with "c". The result is
     * "CR_" plus the first 40 of 64 hex digits, 43 characters in all.
     */
    public static String caseID(String owner, String key) { return "CR_" + hash(owner + "\0" + key).substring(0, 40); }
    /**
     * Lowercase hex of SHA-256, 64 characters; a missing algorithm surfaces as
     * IllegalStateException.
     */
    private static String hash(String value) { try { byte[] b = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder s = new StringBuilder(); for (byte v : b) s.append(String.format(Locale.ROOT, "%02x", v & 255)); return s.toString(); } catch (Exception e) { throw new IllegalStateException(); } }

    private static boolean isValidId(String s) { return s != null && s.matches("[A-Za-z0-9_-]{1,48}"); }
    /**
     * The base address is validated again on every call: it needs a host, no user info, query or
     * fragment, a port in range and a base path accepted by ViewerApiAddress.
     */
    private URL endpoint(String path) throws Exception {
        URI u = new URI(base);
        if (u.getHost() == null || u.getRawUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null
                || u.getPort() == 0 || u.getPort() > 65535 || !ViewerApiAddress.validBasePath(u)) throw new IOException();
        // Plain HTTP is accepted only for the local development hosts.
        if (!"https".equals(u.getScheme()) && !("dev".equals(BuildConfig.FLAVOR) && "http".equals(u.getScheme())
                && ("10.0.2.2".equals(u.getHost()) || "127.0.0.1".equals(u.getHost()))))
            throw new IOException();
        return new URL(base.replaceAll("/+$", "") + path);
    }
    /**
     * A non-null caseID produces the query or outcome body {"case_id":...}; null produces the
     * submit body with all six input fields.
     */
    private static byte[] body(Input in, String caseID) throws IOException {
        StringWriter output = new StringWriter(); JsonWriter w = new JsonWriter(output); w.beginObject();
        if (caseID != null) w.name("case_id").value(caseID);
        else w.name("request_key").value(in.requestKey).name("drama_id").value(in.dramaID).name("episode_id").value(in.episodeID)
                .name("playback_session_id").value(in.playbackSessionID).name("reason_code").value(in.reasonCode).name("note").value(in.note);
        w.endObject(); w.close(); return output.toString().getBytes(StandardCharsets.UTF_8);
    }
    private static Case parse(BearerJsonTransport.Reply reply, String requestID, Pending expected) throws IOException {
        if (reply.body == null) throw new IOException();
        // Decoding reports malformed UTF-8 as an error instead of substituting replacement
        // characters.
        String json = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(reply.body)).toString();
        JsonReader r = new JsonReader(new StringReader(json)); r.setLenient(false); r.beginObject();
        String code = null, message = null, messageKey = null; Boolean success = null;
        Map<String, String> data = null; Set<String> seen = new HashSet<>();
        while (r.hasNext()) { String f = r.nextName(); if (!seen.add(f)) throw new IOException();
            // Each top-level field may appear only once, and any unknown name fails the whole
            // reply.
            switch (f) {
                case "success": if (r.peek() != JsonToken.BOOLEAN) throw new IOException(); success = r.nextBoolean(); break;
                // code must be a JSON number, but it is read as text, so 10000 compares equal to
                // "10000".
                case "code": if (r.peek() != JsonToken.NUMBER) throw new IOException(); code = r.nextString(); break;
                case "message": message = text(r); break;
                case "message_key": messageKey = text(r); break;
                case "timestamp": if (!OwnerProfileClient.utc(text(r))) throw new IOException(); break;
                case "request_id": if (!requestID.equals(text(r))) throw new IOException(); break;
                case "data": if (r.peek() == JsonToken.NULL) r.nextNull(); else data = data(r); break;
                default: throw new IOException();
            } }
        // Exactly seven distinct names are allowed and all seven must appear, with nothing after
        // the closing brace.
        r.endObject(); if (r.peek() != JsonToken.END_DOCUMENT || seen.size() != 7 || success == null) throw new IOException();
        if (reply.status == 200 && success && "10000".equals(code) && "Success".equals(message) && "SUCCESS".equals(messageKey) && data != null) {
            Case v = new Case(data); Input in = expected.input;
            // The server's case must echo the expected case ID and every input field. RESOLVED
            // requires a valid resolved_at, and the other statuses require it to be null.
            if (!expected.caseID.equals(v.caseID) || !in.dramaID.equals(v.dramaID)
                    || !in.episodeID.equals(v.episodeID) || !in.playbackSessionID.equals(v.playbackSessionID)
                    || !in.reasonCode.equals(v.reasonCode) || !in.note.equals(v.note)
                    || !Arrays.asList("RECEIVED", "IN_REVIEW", "RESOLVED").contains(v.status)
                    || !OwnerProfileClient.utc(v.createdAt)
                    || ("RESOLVED".equals(v.status) ? (v.resolvedAt == null || !OwnerProfileClient.utc(v.resolvedAt)) : v.resolvedAt != null)) throw new IOException();
            return v;
        }
        // A refusal needs success false, null data and message equal to message_key; only the
        // listed status and code pairs count as refusals.
        if (!success && data == null && message != null && message.equals(messageKey)) {
            if (reply.status == 404 && "10384".equals(code) && "USER_CONTENT_REPORT_NOT_FOUND".equals(messageKey)) throw new Refused(true);
            if ((reply.status == 400 && "10201".equals(code) && "INVALID_REQUEST".equals(messageKey))
                    || (reply.status == 401 && "10101".equals(code) && "ACCESS_TOKEN_INVALID_OR_EXPIRED".equals(messageKey))
                    || (reply.status == 409 && "10003".equals(code) && "IDEMPOTENCY_PAYLOAD_CONFLICT".equals(messageKey))
                    || (reply.status == 429 && "10385".equals(code) && "USER_CONTENT_REPORT_DAILY_LIMIT".equals(messageKey))
                    || (reply.status == 404 && "10341".equals(code) && "VIEWER_DRAMA_NOT_FOUND".equals(messageKey))) throw new Refused(false);
        }
        // Any other reply becomes a plain failure, which operate reports as UNKNOWN after a submit
        // and UNAVAILABLE otherwise.
        throw new IOException();
    }
    /**
     * Exactly the nine listed keys, each once; only resolved_at may be JSON null, and every other
     * value must be a string.
     */
    private static Map<String, String> data(JsonReader r) throws IOException { Map<String, String> out = new HashMap<>(); Set<String> keys = new HashSet<>(Arrays.asList("case_id", "drama_id", "episode_id", "playback_session_id", "reason_code", "note", "status", "created_at", "resolved_at"));
        r.beginObject(); while (r.hasNext()) { String f = r.nextName(); if (!keys.contains(f) || out.containsKey(f)) throw new IOException(); String s; if ("resolved_at".equals(f) && r.peek() == JsonToken.NULL) { r.nextNull(); s = null; } else s = text(r); out.put(f, s); } r.endObject(); if (out.size() != 9) throw new IOException(); return out; }
    /**
     * Accepts only a string token and rejects unpaired surrogates, so later comparisons and
     * storage see well-formed text.
     */
    private static String text(JsonReader r) throws IOException { if (r.peek() != JsonToken.STRING) throw new IOException(); String s = r.nextString();
        for (int i = 0; i < s.length(); i++) { char c = s.charAt(i); if (Character.isHighSurrogate(c)) { if (++i >= s.length() || !Character.isLowSurrogate(s.charAt(i))) throw new IOException(); } else if (Character.isLowSurrogate(c)) throw new IOException(); } return s; }

    public static final class Input { public final String requestKey, dramaID, episodeID, playbackSessionID, reasonCode, note;
        public Input(String key, String drama, String episode, String playback, String reason, String note) { requestKey = key; dramaID = drama; episodeID = episode; playbackSessionID = playback; reasonCode = reason; this.note = note; }
        /**
         * episodeID may be empty. playbackSessionID may be empty, but a non-empty one requires a
         * non-empty episode. note is capped at 2000 code points and 6000 UTF-8 bytes.
         */
        public boolean valid() { if (!(validKey(requestKey) && isValidId(dramaID) && episodeID != null && (episodeID.isEmpty() || isValidId(episodeID))
                && playbackSessionID != null && (playbackSessionID.isEmpty() || (isValidId(playbackSessionID) && !episodeID.isEmpty()))
                && Arrays.asList("COPYRIGHT", "ILLEGAL_HARMFUL", "SEXUAL_VIOLENCE", "FRAUD_MISLEADING", "OTHER").contains(reasonCode)
                && note != null && note.codePointCount(0, note.length()) <= 2000
                && note.getBytes(StandardCharsets.UTF_8).length <= 6000)) return false;
            // Reject control characters (except newline and tab) and unpaired surrogates.
            for (int i = 0; i < note.length(); i++) { char c = note.charAt(i); if (c < 32 && c != 10 && c != 9 || c == 127) return false;
                if (Character.isHighSurrogate(c)) { if (++i >= note.length() || !Character.isLowSurrogate(note.charAt(i))) return false; } else if (Character.isLowSurrogate(c)) return false; }
            return true; }
    }
    /**
     * reportCapability supplies the device key for anonymous callers; pending and save read and
     * replace the one record per owner scope, and null clears it.
     */
    public interface LocalStore { String reportCapability() throws Exception; Pending pending(String ownerScope) throws Exception; void save(String ownerScope, Pending value) throws Exception; }
    public static final class Pending { public final String ownerScope, caseID; public final Input input; public Pending(String owner, String caseID, Input input) { ownerScope = owner; this.caseID = caseID; this.input = input; } }
    /**
     * CANCELLED comes only from complete, when the cycle was no longer current.
     */
    public enum Status { READY, CONFIRMED, NOT_FOUND, REJECTED, UNKNOWN, UNAVAILABLE, CANCELLED }
    public static final class Result { public final Status status; public final Pending pending; public final Case report; private final long cycle;
        private Result(Status s, Pending p, Case r, long c) { status = s; pending = p; report = r; cycle = c; }
        /**
         * Lets callers check whether a result came from a given activate cycle.
         */
        public boolean belongsTo(long value) { return cycle == value; } }
    /**
     * Built only by parse after every field is checked; resolvedAt is null unless status is
     * RESOLVED.
     */
    public static final class Case { public final String caseID, dramaID, episodeID, playbackSessionID, reasonCode, note, status, createdAt, resolvedAt;
        private Case(Map<String, String> v) { caseID = v.get("case_id"); dramaID = v.get("drama_id"); episodeID = v.get("episode_id"); playbackSessionID = v.get("playback_session_id");
            reasonCode = v.get("reason_code"); note = v.get("note"); status = v.get("status"); createdAt = v.get("created_at"); resolvedAt = v.get("resolved_at"); } }
    /**
     * notFound separates the report-not-found reply from the other recognized refusals.
     */
    private static final class Refused extends IOException { final boolean notFound; Refused(boolean n) { notFound = n; } }
    /**
     * pair is set for a signed-in caller and cap for a device caller; scope is derived from
     * whichever is used.
     */
    private static final class Identity { ViewerSessionOwner.Pair pair; String cap, scope; }
}
