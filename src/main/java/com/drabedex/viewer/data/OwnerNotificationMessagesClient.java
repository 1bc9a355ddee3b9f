/*
 * Fetches localized notification titles and bodies for notification IDs the owner has already
 * seen, and hands results to the UI only while the session that asked is still current. query
 * validates the input, then sends the IDs in chunks of 50. It checks the session identity before
 * and after each chunk. Each reply is parsed strictly into Items. The permit counter, guarded by
 * lock, ties every request and Result to one generation, so close or a newer query makes older
 * work come back CANCELLED. presentIfCurrent lets callers show a Result only if it is still the
 * latest for a live client.
 */
package com.drabedex.viewer.data;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.drabedex.viewer.BuildConfig;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Instances are built with a read permit and register their own close with it through attach, and
 * close removes it again with detach.
 */
public final class OwnerNotificationMessagesClient implements AutoCloseable {
    /**
     * Shared across all instances, so request IDs from concurrent clients differ in their counter
     * suffix.
     */
    private static final AtomicLong REQUESTS = new AtomicLong();
    private final String base;
    private final OwnerNotificationsPager.ReadPermit metadata;
    private final Object lock = new Object();
    private final AtomicBoolean busy = new AtomicBoolean();
    private final Runnable retire = this::close;
    private boolean active = true;
    /**
     * Generation counter: query and close each increment it, so a request captured as 3 fails live
     * once permit becomes 4.
     */
    private long permit;
    private Result current;

    OwnerNotificationMessagesClient(String base, OwnerNotificationsPager.ReadPermit metadata) {
        this.base = base;
        this.metadata = metadata;
        metadata.attach(retire);
    }

    @Override public void close() {
        synchronized (lock) {
            active = false;
            current = null;
            ++permit;
        }
        metadata.detach(retire);
    }

    /**
     * Combines the client's own state with the permit's current flag and thread interruption, so
     * cancelling the worker thread also stops the request.
     */
    private boolean live(long request) {
        synchronized (lock) {
            return active && permit == request && metadata.current() && !Thread.currentThread().isInterrupted();
        }
    }

    /**
     * Checks liveness on both sides of requirePair, since that call may block while the client is
     * closed or replaced.
     */
    private void requireCurrent(long request) throws Exception {
        if (!live(request)) throw invalid();
        metadata.requirePair();
        if (!live(request)) throw invalid();
    }

    /**
     * Restores the session with the pair's tokens and closes the whole client if the restored user
     * or session ID differs from the metadata. The token supplier re-checks liveness, so a stale
     * request cannot hand out tokens.
     */
    private void context(long request) throws Exception {
        requireCurrent(request);
        ViewerSessionOwner.Pair pair = metadata.pair();
        CurrentSessionRestoreClient.Identity identity = new CurrentSessionRestoreClient(base, () -> {
            requireCurrent(request);
            return new FavoriteAccountPager.Tokens(pair.accessToken, pair.refreshToken);
        }).restore();
        if (!metadata.userID().equals(identity.publicUserID) || !metadata.sessionID().equals(identity.sessionID)) {
            close();
            throw invalid();
        }
        requireCurrent(request);
    }

    /**
     * Publishes under lock so a close racing the last step still yields CANCELLED instead of
     * storing a result for a dead generation.
     */
    private Result complete(long request, Status status, List<Item> items, String locale) {
        synchronized (lock) {
            if (!live(request)) return detached(Status.CANCELLED);
            current = new Result(status, items, locale, request);
            return current;
        }
    }

    /**
     * Detached results are never stored in current and carry permit -1, so presentIfCurrent always
     * refuses them.
     */
    private static Result detached(Status status) {
        return new Result(status, java.util.Collections.<Item>emptyList(), null, -1);
    }

    /**
     * Runs the presentation while holding lock, so close cannot interleave between the check and
     * the UI update.
     */
    public boolean presentIfCurrent(Result result, Runnable presentation) {
        if (presentation == null) throw new IllegalArgumentException("missing presentation");
        synchronized (lock) {
            if (!active || result == null || current != result || result.permit != permit || !metadata.current()) return false;
            presentation.run();
            return true;
        }
    }

    /**
     * Only one query runs at a time; an overlapping call gets BUSY without touching permit.
     * Starting a query clears current, so a previous Result can no longer be presented.
     */
    public Result query(List<String> requested, String locale) {
        long request;
        synchronized (lock) {
            if (!active || !metadata.current()) return detached(Status.CANCELLED);
            if (!busy.compareAndSet(false, true)) return detached(Status.BUSY);
            request = ++permit;
            current = null;
        }
        try {
            // Any locale outside these four, including null, ends as ERROR through the generic
            // catch.
            if (!java.util.Arrays.asList("en-US", "zh-CN", "es", "pt-BR").contains(locale) || requested == null) {
                throw invalid();
            }
            // Copies the caller's list so later changes to it cannot alter the chunks; IDs must be
            // 1 to 48 safe characters and distinct.
            List<String> ids = new ArrayList<>(requested);
            Set<String> unique = new HashSet<>();
            for (String id : ids) {
                if (id == null || !id.matches("[A-Za-z0-9_-]{1,48}") || !unique.add(id)) throw invalid();
            }
            if (!metadata.observed(ids)) throw invalid();
            List<Item> all = new ArrayList<>();
            // With no IDs the loop never runs, so the session is still verified before an empty
            // READY result is returned.
            if (ids.isEmpty()) { context(request); context(request); }
            // For 120 IDs the offsets are 0, 50 and 100, giving chunks of 50, 50 and 20 IDs, each
            // sent as its own request.
            for (int offset = 0; offset < ids.size(); offset += 50) {
                List<String> chunk = ids.subList(offset, Math.min(ids.size(), offset + 50));
                context(request);
                URI origin = new URI(base);
                String host = origin.getHost();
                // An absent port is -1, which passes the port range test.
                String path = origin.getRawPath();
                // Only a bare https origin (or plain http to a local emulator host) is accepted
                if (host == null || origin.getRawUserInfo() != null || origin.getRawQuery() != null || origin.getRawFragment() != null || (path != null && !path.isEmpty() && !"/".equals(path) && !ViewerApiAddress.isDeployedPrefix(origin)) || origin.getPort() == 0 || origin.getPort() > 65535 || (!"https".equals(origin.getScheme()) && !("dev".equals(BuildConfig.FLAVOR) && "http".equals(origin.getScheme()) && ("127.0.0.1".equals(host) || "10.0.2.2".equals(host))))) throw invalid();
                StringWriter out = new StringWriter();
                JsonWriter w = new JsonWriter(out);
                w.beginObject().name("notification_ids").beginArray();
                for (String id : chunk) w.value(id);
                w.endArray().name("locale").value(locale).endObject();
                w.close();
                // The ID joins base-36 nanoTime with the global counter. parse requires the reply
                // to echo it exactly.
                String rid = "VA_MSG_" + Long.toString(System.nanoTime(), 36) + "_" + REQUESTS.incrementAndGet();
                requireCurrent(request);
                BearerJsonTransport.Reply reply = BearerJsonTransport.postStrictNotifications(new URL(origin.toString().replaceAll("/+$", "") + "/v1/notifications/messages/query"), metadata.pair().accessToken, out.toString().getBytes(StandardCharsets.UTF_8), 64 * 1024, rid);
                requireCurrent(request);
                // Malformed or unmappable UTF-8 throws instead of being replaced, which ends the
                // query as ERROR.
                String json = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(reply.body)).toString();
                all.addAll(parse(json, reply.status, rid, chunk, locale));
                // Re-verifying identity after each chunk means a session switch mid-query discards
                // everything gathered so far.
                context(request);
            }
            requireCurrent(request);
            return complete(request, Status.READY, all, locale);
        } catch (Refusal rejected) {
            return complete(request, Status.REJECTED, java.util.Collections.<Item>emptyList(), null);
        } catch (Exception ignored) {
            return complete(request, Status.ERROR, java.util.Collections.<Item>emptyList(), null);
        } finally {
            busy.set(false);
        }
    }

    /**
     * Every one of the seven top-level fields must appear exactly once, since field rejects
     * repeats and the size check rejects gaps. Success needs HTTP 200, code 10000 and items. A
     * refusal needs a matching status and code pair, for example 404 with 10382, plus a null data
     * field and message and message_key both equal to the expected key.
     */
    private static List<Item> parse(String json, int status, String rid, List<String> ids, String locale) throws IOException {
        JsonReader r = new JsonReader(new StringReader(json));
        r.setLenient(false); require(r, JsonToken.BEGIN_OBJECT); r.beginObject();
        Set<String> seen = new HashSet<>(); Boolean success = null; String code = null, message = null, key = null; List<Item> items = null; boolean nullData = false;
        while (r.hasNext()) switch (field(r, seen)) {
            case "success": require(r, JsonToken.BOOLEAN); success = r.nextBoolean(); break;
            case "code": require(r, JsonToken.NUMBER); code = r.nextString(); break;
            case "message": message = text(r); break;
            case "message_key": key = text(r); break;
            case "request_id": if (!rid.equals(text(r))) throw invalid(); break;
            case "timestamp": if (!isUtc(text(r))) throw invalid(); break;
            // A null data field is recorded separately so that a success reply cannot carry null
            // data and a refusal cannot carry items.
            case "data": if (r.peek() == JsonToken.NULL) { r.nextNull(); nullData = true; } else items = data(r, ids, locale); break;
            default: throw invalid();
        }
        r.endObject(); require(r, JsonToken.END_DOCUMENT);
        if (seen.size() != 7 || success == null) throw invalid();
        if (status == 200 && success && "10000".equals(code) && "Success".equals(message) && "SUCCESS".equals(key) && !nullData && items != null) return items;
        String expected = status == 400 && "10201".equals(code) ? "INVALID_REQUEST" : status == 401 && "10101".equals(code) ? "ACCESS_TOKEN_INVALID_OR_EXPIRED" : status == 404 && "10382".equals(code) ? "USER_NOTIFICATION_NOT_FOUND" : null;
        if (!success && nullData && items == null && expected != null && expected.equals(message) && expected.equals(key)) throw new Refusal();
        throw invalid();
    }

    /**
     * Items are matched by position, so the nth item must carry the nth requested ID, and the
     * count must equal the chunk size. The one as_of timestamp is then copied onto every item.
     */
    private static List<Item> data(JsonReader r, List<String> ids, String locale) throws IOException {
        require(r, JsonToken.BEGIN_OBJECT); r.beginObject(); Set<String> seen = new HashSet<>(); String asOf = null; List<Item> items = new ArrayList<>();
        while (r.hasNext()) switch (field(r, seen)) {
            case "locale": if (!locale.equals(text(r))) throw invalid(); break;
            // Requires millisecond UTC form such as 2000-01-01T00:00:00.000Z, then a second
            // calendar check through isUtc.
            case "as_of": asOf = text(r); if (!asOf.matches("[1-9][0-9]{3}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z") || !isUtc(asOf)) throw invalid(); break;
            case "items": require(r, JsonToken.BEGIN_ARRAY); r.beginArray(); while (r.hasNext()) { if (items.size() >= ids.size() || items.size() >= 50) throw invalid(); items.add(item(r, ids.get(items.size()))); } r.endArray(); break;
            default: throw invalid();
        }
        r.endObject(); if (seen.size() != 3 || asOf == null || items.size() != ids.size()) throw invalid();
        List<Item> stamped = new ArrayList<>(); for (Item i : items) stamped.add(new Item(i.notificationID, i.title, i.body, asOf)); return stamped;
    }

    /**
     * A null message is allowed and leaves title and body null. A present message must hold
     * exactly title and body.
     */
    private static Item item(JsonReader r, String expected) throws IOException {
        require(r, JsonToken.BEGIN_OBJECT); r.beginObject(); Set<String> seen = new HashSet<>(); String id = null, title = null, body = null;
        while (r.hasNext()) switch (field(r, seen)) {
            case "notification_id": id = text(r); break;
            case "message":
                if (r.peek() == JsonToken.NULL) { r.nextNull(); break; }
                require(r, JsonToken.BEGIN_OBJECT); r.beginObject(); Set<String> copy = new HashSet<>();
                while (r.hasNext()) switch (field(r, copy)) {
                    case "title": title = plain(r, 256); break;
                    case "body": body = plain(r, 4096); break;
                    default: throw invalid();
                }
                r.endObject(); if (copy.size() != 2 || title == null || body == null) throw invalid(); break;
            default: throw invalid();
        }
        r.endObject(); if (seen.size() != 2 || !expected.equals(id)) throw invalid();
        return new Item(id, title, body, null);
    }

    /**
     * The limit is in UTF-8 bytes, so a 100-character Chinese title takes 300 bytes and fails the
     * 256 limit.
     */
    private static String plain(JsonReader r, int max) throws IOException {
        String s = text(r);
        if (s.isEmpty() || s.getBytes(StandardCharsets.UTF_8).length > max || s.indexOf(0) >= 0 || s.indexOf('<') >= 0 || s.indexOf('>') >= 0) throw invalid();
        return s;
    }

    /**
     * Rejects unpaired surrogates: a high surrogate must be followed directly by a low one, and a
     * lone low surrogate fails at once.
     */
    private static String text(JsonReader r) throws IOException {
        require(r, JsonToken.STRING); String s = r.nextString();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (++i >= s.length() || !Character.isLowSurrogate(s.charAt(i))) throw invalid();
            } else if (Character.isLowSurrogate(c)) {
                throw invalid();
            }
        }
        return s;
    }
    /**
     * Shared by every object level to reject a repeated key in the same object.
     */
    private static String field(JsonReader r, Set<String> seen) throws IOException { String s = r.nextName(); if (!seen.add(s)) throw invalid(); return s; }
    private static boolean isUtc(String s) {
        return OwnerProfileClient.utc(s);
    }
    private static void require(JsonReader r, JsonToken t) throws IOException { if (r.peek() != t) throw invalid(); }
    /**
     * Every validation failure uses the same message, so callers learn nothing about which check
     * failed.
     */
    private static IOException invalid() { return new IOException("notification text unavailable"); }

    /**
     * BUSY and CANCELLED come only from detached results; READY, ERROR and REJECTED come from
     * complete.
     */
    public enum Status { READY, ERROR, REJECTED, CANCELLED, BUSY }

    public static final class Result {
        public final Status status;
        public final List<Item> items;
        public final String locale;
        private final long permit;

        private Result(Status status, List<Item> items, String locale, long permit) {
            this.status = status;
            // Copies the items into an unmodifiable list, so callers cannot change a published
            // Result.
            this.items = java.util.Collections.unmodifiableList(new ArrayList<>(items));
            this.locale = locale;
            this.permit = permit;
        }
    }

    public static final class Item {
        public final String notificationID;
        public final String title;
        public final String body;
        public final String asOf;

        /**
         * asOf is null until data stamps the response's as_of value onto each item.
         */
        private Item(String id, String title, String body, String asOf) {
            this.notificationID = id;
            this.title = title;
            this.body = body;
            this.asOf = asOf;
        }
    }

    /**
     * Marks a well-formed error reply from the server, mapped to REJECTED instead of ERROR.
     */
    private static final class Refusal extends IOException {}
}
