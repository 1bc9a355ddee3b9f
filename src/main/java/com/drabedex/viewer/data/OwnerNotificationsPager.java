/*
 * Pages through the signed-in owner's notification metadata, twenty items per request, and hands
 * out immutable snapshots that other callers may render or bind clients to only while they stay
 * current. `activate` opens a numbered cycle, and `query` runs one read at a time. Each read
 * checks the locally stored token pair, restores the server identity before and after the POST,
 * strictly parses and validates the reply, and commits it under `presentationLock`. `stop`, a
 * session change or any failure retires earlier snapshots by bumping `cycle` and/or `permit`. A
 * failed read leaves the pager blocked on an ERROR snapshot until the next `activate`.
 */
package com.drabedex.viewer.data;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerApiAddress;
import com.drabedex.viewer.security.ViewerSessionOwner;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pages through the current owner's notification metadata. Each page is
 * committed only after the local pair and the server session have been
 * re-verified and the cursor, scope and item contracts have been checked.
 */
public final class OwnerNotificationsPager {

    /**
     * READY and EMPTY come from a committed page with or without items, and GUEST from a read that
     * found no stored pair. ERROR is the blocked state after any failure. BUSY and EXHAUSTED are
     * detached answers that are never stored as `current`.
     */
    public enum Status { READY, EMPTY, GUEST, ERROR, BUSY, EXHAUSTED }

    public static final class Item {
        public final String notificationID;
        public final String typeCode;
        public final String titleKey;
        public final String bodyKey;
        public final String createdAt;

        private Item(String id, String type, String title, String body, String created) {
            notificationID = id;
            typeCode = type;
            titleKey = title;
            bodyKey = body;
            createdAt = created;
        }
    }

    /**
     * `cycle` and `permit` record the pager counters at creation, so `presentIfCurrent` and the
     * bind methods can tell whether a later change has superseded this snapshot.
     */
    public static final class Snapshot {
        public final Status status;
        public final List<Item> items;
        public final String asOf;
        public final String nextCursor;
        private final long cycle;
        private final long permit;
        public final String userID;
        public final String sessionID;
        private final long sessionRevision;

        private Snapshot(Status status, List<Item> items, String asOf, String nextCursor,
                         long cycle, long permit) {
            this.status = status;
            // The list is copied before it is wrapped, so later changes to the caller's list do
            // not show through the snapshot.
            this.items = Collections.unmodifiableList(new ArrayList<>(items));
            this.asOf = asOf;
            this.nextCursor = nextCursor;
            this.cycle = cycle;
            this.permit = permit;
            this.userID = null;
            this.sessionID = null;
            // This constructor is used for ERROR and detached snapshots. It stamps the revision as
            // of construction and leaves the identity fields null.
            this.sessionRevision = SessionPairChanges.revision();
        }

        private Snapshot(Status status, List<Item> items, String asOf, String nextCursor,
                         long cycle, long permit, String userID, String sessionID,
                         long sessionRevision) {
            this.status = status;
            this.items = Collections.unmodifiableList(new ArrayList<>(items));
            this.asOf = asOf;
            this.nextCursor = nextCursor;
            this.cycle = cycle;
            this.permit = permit;
            this.userID = userID;
            this.sessionID = sessionID;
            this.sessionRevision = sessionRevision;
        }
    }

    private final String baseUrl;
    private final ViewerSessionOwner.AtomicPairStore source;
    private final Object presentationLock = new Object();
    private final AtomicBoolean reading = new AtomicBoolean();

    /**
     * `cycle` is incremented by both `activate` and `stop`, so a cycle id held by a consumer stops
     * being live on either call. `permit` is incremented on every committed or error snapshot as
     * well.
     */
    private boolean active;
    private long cycle;
    private Snapshot current;
    private String cursor = "";
    private boolean exhausted;
    private boolean blocked;
    private long permit;
    private String scope;
    /**
     * Holds every notification id and cursor accepted since the last `activate` across all pages
     * of the chain, not just the latest one. Both are used to reject repeats.
     */
    private final Set<String> ids = new HashSet<>();
    private final Set<String> cursors = new HashSet<>();
    /**
     * Holds the pair and server identity that produced the first committed page. Later pages must
     * match them.
     */
    private ViewerSessionOwner.Pair chainPair;
    private String ownerID;
    private String sessionID;
    private long sessionRevision;
    private final CopyOnWriteArrayList<Runnable> listeners =
            new CopyOnWriteArrayList<>();

    public OwnerNotificationsPager(String baseUrl,
                                   ViewerSessionOwner.AtomicPairStore source) {
        if (source == null) {
            throw new IllegalArgumentException("missing pair source");
        }
        // `baseUrl` is not checked here. An unusable origin is only detected in `endpoint` during
        // a query, where it blocks the pager.
        this.baseUrl = baseUrl;
        this.source = source;
    }

    /** Listeners are local-only and run each time the pager is stopped. */
    public void addInvalidationListener(Runnable listener) {
        if (listener == null) {
            throw new IllegalArgumentException("missing listener");
        }
        // `addIfAbsent` keeps one registration even when the same `Runnable` is added twice.
        listeners.addIfAbsent(listener);
    }

    public void removeInvalidationListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void notifyInvalidated() {
        // Iterating a copy-on-write list means a listener that removes itself during the call does
        // not disturb the loop. An exception from one listener is swallowed so the rest still run.
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Starts a new cycle, clears retained data and returns the cycle id. */
    public long activate() {
        // Resets all chain state and sets `sessionRevision` to the current global revision. Only
        // snapshots and cycle ids created after this call can pass `live`.
        synchronized (presentationLock) {
            active = true; blocked = false; exhausted = false; current = null;
            chainPair = null; ownerID = null; sessionID = null;
            cursor = ""; scope = null; ids.clear(); cursors.clear();
            permit++; sessionRevision = SessionPairChanges.revision();
            return ++cycle;
        }
    }

    /** Pending reads lose apply rights before listeners are notified. */
    public void stop() {
        synchronized (presentationLock) {
            active = false; current = null; chainPair = null; ownerID = null;
            sessionID = null; ids.clear(); cursors.clear(); scope = null;
            cursor = ""; exhausted = false; blocked = false;
            // Bumping `cycle` fails every pending `query` at its next `live` check. Bumping
            // `permit` invalidates the last snapshot for `presentIfCurrent` and `ReadPermit`.
            // Listeners are notified after the lock is released, so they can call back into the
            // pager.
            cycle++; permit++;
        }
        notifyInvalidated();
    }

    /**
     * Every retained value is now non-authoritative; a new query must
     * re-read the local pair.
     */
    public void onSessionChanged() {
        stop();
    }

    /** Reads the next page; any failure blocks the pager with an empty ERROR snapshot. */
    public Snapshot query(long consumerCycle) {
        synchronized (presentationLock) {
            // A null return means the caller's cycle is stale and it should drop the result. A
            // blocked pager keeps returning the same ERROR snapshot without touching the network.
            if (!live(consumerCycle)) return null;
            if (blocked) return current;
            if (exhausted) return detached(Status.EXHAUSTED);
        }
        // Only one read may be in flight. A concurrent caller gets a fresh BUSY snapshot that is
        // never `current`, so it cannot be presented or bound.
        if (!reading.compareAndSet(false, true)) {
            synchronized (presentationLock) {
                return live(consumerCycle) ? detached(Status.BUSY) : null;
            }
        }
        try {
            String requestCursor; String expectedUser; String expectedSession;
            String requestScope;
            ViewerSessionOwner.Pair priorPair;
            // Copies the chain state under the lock. The network work below then runs unlocked and
            // compares against these copies.
            synchronized (presentationLock) {
                if (!live(consumerCycle)) return null;
                requestCursor = cursor; expectedUser = ownerID;
                expectedSession = sessionID; requestScope = scope;
                priorPair = chainPair;
            }
            ViewerSessionOwner.Record before = readRecord(consumerCycle);
            if (before != null && before.pair != null) {
                // Once a chain has started, every later page must come from the same stored pair.
                // A fenced record also aborts, since its tokens are in flux.
                if (before.refreshFenced || (priorPair != null
                        && !priorPair.equals(before.pair))) {
                    throw new IOException("pair changed or fenced");
                }
                final ViewerSessionOwner.Pair pair = before.pair;
                // The token supplier re-reads the stored pair before handing out tokens. If the
                // pair has changed since this read, the restore fails instead of using old tokens.
                CurrentSessionRestoreClient restore =
                        new CurrentSessionRestoreClient(baseUrl,
                                () -> {
                                    requirePair(consumerCycle, pair);
                                    return new FavoriteAccountPager.Tokens(
                                            pair.accessToken, pair.refreshToken);
                                });
                CurrentSessionRestoreClient.Identity identity =
                        restore.restore();
                // On the first page `expectedUser` is null and any identity is accepted. On later
                // pages both the user and the session must equal those recorded by the first
                // commit.
                if (expectedUser != null
                        && (!expectedUser.equals(identity.publicUserID)
                        || !expectedSession.equals(identity.sessionID))) {
                    throw new IOException("chain identity changed");
                }
                requirePair(consumerCycle, pair);
                // The cursor is spliced in without escaping. That works because it is either empty
                // or a server cursor that passed `cursorAnchor`, which allows only letters,
                // digits, '-', '_' and '.'.
                String body = "{\"page_size\":20,\"cursor\":\""
                        + requestCursor + "\"}";
                BearerJsonTransport.Reply reply = BearerJsonTransport.post(
                        endpoint(), pair.accessToken,
                        body.getBytes(StandardCharsets.UTF_8),
                        1_048_576);
                // The pair is rechecked after the network round trip, because the stored tokens
                // may have been replaced while the request was pending.
                requirePair(consumerCycle, pair);
                if (reply.status != 200) {
                    throw new IOException("notification read rejected");
                }
                // Malformed or unmappable UTF-8 throws `CharacterCodingException` rather than
                // being replaced with substitute characters. It then ends in the ERROR path like
                // any other failure.
                CharsetDecoder strict = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT);
                Page page = parse(strict.decode(ByteBuffer.wrap(reply.body))
                        .toString());
                if (page.next != null) {
                    // `parse` has already validated the cursor as `n1.<64 hex>.<payload>`, so
                    // index 1 always exists. The hex segment must not change within a chain.
                    String returnedScope = page.next.split("\\.", -1)[1];
                    if (requestScope != null
                            && !requestScope.equals(returnedScope)) {
                        throw new IOException("cursor scope changed");
                    }
                }
                // A second restore after the read confirms the server still reports the same user
                // and session. This catches a session switch that happened during the POST.
                CurrentSessionRestoreClient.Identity after = restore.restore();
                if (!identity.publicUserID.equals(after.publicUserID)
                        || !identity.sessionID.equals(after.sessionID)) {
                    throw new IOException("server identity changed");
                }
                requirePair(consumerCycle, pair);
                return commit(consumerCycle,
                        page.items.isEmpty() ? Status.EMPTY : Status.READY,
                        page, pair, identity);
            }
            // A chain that had a pair and now finds none is treated as an error, not a silent
            // switch to guest.
            if (priorPair != null) {
                throw new IOException("pair disappeared");
            }
            // The absence is read a second time. If a pair or fence appears between the two reads,
            // the GUEST result is discarded.
            ViewerSessionOwner.Record after = readRecord(consumerCycle);
            if (after != null && (after.pair != null || after.refreshFenced)) {
                throw new IOException("absence changed");
            }
            return commit(consumerCycle, Status.GUEST, null, null, null);
        } catch (Exception ignored) {
            synchronized (presentationLock) {
                if (!live(consumerCycle)) return null;
                blocked = true; exhausted = false; chainPair = null;
                ownerID = null; sessionID = null; cursor = ""; scope = null;
                ids.clear(); cursors.clear();
                // The ERROR snapshot takes a new permit, so any earlier snapshot and its
                // `ReadPermit` stop being current.
                current = new Snapshot(Status.ERROR, Collections.emptyList(),
                        null, null, consumerCycle, ++permit);
                return current;
            }
        } finally {
            reading.set(false);
        }
    }

    private Snapshot detached(Status status) {
        // The -1 cycle and permit never match the pager's counters, and the snapshot is never
        // stored as `current`.
        return new Snapshot(status, Collections.emptyList(),
                null, null, -1, -1);
    }

    private boolean live(long consumerCycle) {
        // A cycle stays live only while the pager is active, no `activate`/`stop` has happened
        // since it was issued, the global session revision is unchanged since `activate`, and the
        // calling thread is not interrupted.
        return active && cycle == consumerCycle
                && sessionRevision == SessionPairChanges.revision()
                && !Thread.currentThread().isInterrupted();
    }

    private void requireLive(long consumerCycle) throws IOException {
        synchronized (presentationLock) {
            if (!live(consumerCycle)) {
                throw new IOException("page closed");
            }
        }
    }

    private ViewerSessionOwner.Record readRecord(long consumerCycle)
            throws Exception {
        requireLive(consumerCycle);
        // `source.read()` runs outside the lock. Liveness is checked on both sides, so a result
        // read across a `stop` is not used.
        ViewerSessionOwner.Record record = source.read();
        requireLive(consumerCycle);
        return record;
    }

    private void requirePair(long consumerCycle,
                             ViewerSessionOwner.Pair expected)
            throws Exception {
        ViewerSessionOwner.Record record = readRecord(consumerCycle);
        // A missing record, a fence, or any difference from the expected pair fails the check. The
        // pair comparison uses `Pair.equals`.
        if (record == null || record.refreshFenced
                || !expected.equals(record.pair)) {
            throw new IOException("pair changed");
        }
    }

    private Snapshot commit(long consumerCycle, Status status, Page page,
                            ViewerSessionOwner.Pair pair,
                            CurrentSessionRestoreClient.Identity identity)
            throws IOException {
        synchronized (presentationLock) {
            if (!live(consumerCycle)) return null;
            // Every check runs before any mutation. A duplicate id or a repeated cursor leaves
            // `ids` and `cursors` untouched, and the exception then blocks the pager through the
            // catch in `query`.
            if (page != null) {
                for (Item item : page.items) {
                    if (ids.contains(item.notificationID)) {
                        throw new IOException("duplicate chain item");
                    }
                }
                if (page.next != null && cursors.contains(page.next)) {
                    throw new IOException("cursor repeated");
                }
                for (Item item : page.items) ids.add(item.notificationID);
                if (page.next != null) {
                    cursors.add(page.next);
                    // The first page that carries a cursor fixes `scope`. `query` compares later
                    // cursors against it.
                    scope = page.next.split("\\.", -1)[1];
                }
                chainPair = pair;
                ownerID = identity.publicUserID;
                sessionID = identity.sessionID;
                // A page without `next_cursor` ends the chain, and the next `query` returns
                // EXHAUSTED.
                exhausted = page.next == null;
                cursor = page.next;
            } else {
                // A guest result is final for this cycle. Further queries return EXHAUSTED until
                // `activate` is called again.
                exhausted = true;
            }
            current = new Snapshot(status, page == null
                    ? Collections.emptyList() : page.items,
                    page == null ? null : page.asOf,
                    page == null ? null : page.next,
                    consumerCycle, ++permit,
                    identity == null ? null : identity.publicUserID,
                    identity == null ? null : identity.sessionID,
                    sessionRevision);
            return current;
        }
    }

    /** Runs the presentation only while the snapshot is still current. */
    public boolean presentIfCurrent(Snapshot snapshot, Runnable presentation) {
        if (presentation == null) {
            throw new IllegalArgumentException("missing presentation");
        }
        synchronized (presentationLock) {
            // The presentation runs only for the exact object currently stored, with matching
            // counters and an unchanged global revision. It runs while holding the lock, so no
            // commit or `stop` can interleave with it.
            if (!active || snapshot == null || current != snapshot
                    || snapshot.cycle != cycle
                    || snapshot.permit != permit
                    || snapshot.sessionRevision != sessionRevision
                    || sessionRevision != SessionPairChanges.revision()) {
                return false;
            }
            presentation.run();
            return true;
        }
    }

    /**
     * Creates a read-state client only while the exact rendered metadata
     * snapshot remains current.
     */
    public OwnerNotificationReadStateClient bindReadState(Snapshot snapshot) {
        synchronized (presentationLock) {
            // Binds only READY or EMPTY snapshots that carry a server identity and an established
            // `chainPair`. The returned client gets a `ReadPermit` that re-verifies these
            // conditions on each use.
            if (active && snapshot != null && current == snapshot
                    && live(snapshot.cycle)
                    && snapshot.permit == permit
                    && snapshot.sessionRevision == sessionRevision
                    && (snapshot.status == Status.READY
                    || snapshot.status == Status.EMPTY)
                    && chainPair != null && snapshot.userID != null
                    && snapshot.sessionID != null) {
                return new OwnerNotificationReadStateClient(baseUrl,
                        new ReadPermit(this, snapshot, chainPair));
            }
            return null;
        }
    }

    /**
     * Creates a messages client bound to the message chain observed by this
     * exact metadata snapshot.
     */
    public OwnerNotificationMessagesClient bindMessages(Snapshot snapshot) {
        synchronized (presentationLock) {
            // Same gate as `bindReadState`, except it does not check `userID`/`sessionID`
            // directly. It relies on READY and EMPTY snapshots, which are only created by `commit`
            // together with an identity.
            if (active && snapshot != null && current == snapshot
                    && live(snapshot.cycle)
                    && snapshot.permit == permit
                    && snapshot.sessionRevision == sessionRevision
                    && chainPair != null
                    && (snapshot.status == Status.READY
                    || snapshot.status == Status.EMPTY)) {
                return new OwnerNotificationMessagesClient(baseUrl,
                        new ReadPermit(this, snapshot, chainPair));
            }
            return null;
        }
    }

    private URL endpoint() throws Exception {
        URI u = new URI(baseUrl);
        String host = u.getHost();
        String path = u.getRawPath();
        // The origin must have a host and no user info, query or fragment. Its path must be empty,
        // "/", or a prefix that `ViewerApiAddress.isDeployedPrefix` accepts.
        if (host == null || u.getRawUserInfo() != null
                || u.getRawQuery() != null || u.getRawFragment() != null
                || (path != null && !path.isEmpty() && !"/".equals(path)
                && !ViewerApiAddress.isDeployedPrefix(u))) {
            throw new IOException("invalid origin");
        }
        // Cleartext is only accepted for local loopback/emulator hosts.
        if (!("https".equals(u.getScheme()) || "dev".equals(BuildConfig.FLAVOR)
                && "http".equals(u.getScheme())
                && ("127.0.0.1".equals(host) || "10.0.2.2".equals(host)))) {
            throw new IOException("invalid origin");
        }
        return new URL(u.toString().replaceAll("/+$", "")
                + "/v1/notifications/query");
    }

    private static final class Page {
        final List<Item> items; final String asOf; final String next;
        Page(List<Item> items, String asOf, String next) {
            this.items = items;
            this.asOf = asOf;
            this.next = next;
        }
    }

    /**
     * Request handle scoped to one accepted metadata snapshot: any newer
     * snapshot, guest/error transition, or close supersedes it.
     */
    static final class ReadPermit {
        private final OwnerNotificationsPager pager;
        private final Snapshot metadata;
        private final ViewerSessionOwner.Pair pair;

        ReadPermit(OwnerNotificationsPager pager, Snapshot metadata,
                   ViewerSessionOwner.Pair pair) {
            this.pager = pager;
            this.metadata = metadata;
            this.pair = pair;
        }

        String userID() { return metadata.userID; }
        String sessionID() { return metadata.sessionID; }
        ViewerSessionOwner.Pair pair() { return pair; }

        /**
         * A permit stays current only while its snapshot is still the pager's `current` with the
         * same permit, and the chain pair and identity are unchanged. Any new page, ERROR, GUEST,
         * `stop` or `activate` retires it.
         */
        boolean current() {
            synchronized (pager.presentationLock) {
                return pager.live(metadata.cycle)
                        && pager.current == metadata
                        && metadata.permit == pager.permit
                        && pair.equals(pager.chainPair)
                        && metadata.userID.equals(pager.ownerID)
                        && metadata.sessionID.equals(pager.sessionID);
            }
        }

        /**
         * The stored pair is read outside the lock. `current()` is therefore checked before and
         * after, so a snapshot retired during the read is not accepted.
         */
        void requirePair() throws Exception {
            if (!current()) {
                throw new IOException("notification metadata retired");
            }
            pager.requirePair(metadata.cycle, pair);
            if (!current()) {
                throw new IOException("notification metadata retired");
            }
        }

        /**
         * Accepts only ids already delivered somewhere in this chain. An empty list is accepted
         * only when the bound snapshot itself was EMPTY.
         */
        boolean observed(List<String> notificationIDs) {
            synchronized (pager.presentationLock) {
                return current() && notificationIDs != null
                        && (!notificationIDs.isEmpty()
                        || metadata.status == Status.EMPTY)
                        && pager.ids.containsAll(notificationIDs);
            }
        }

        void attach(Runnable listener) {
            pager.addInvalidationListener(listener);
        }

        void detach(Runnable listener) {
            pager.removeInvalidationListener(listener);
        }
    }

    /**
     * Parsing is strict JSON. Each top-level field may appear once, unknown fields are rejected,
     * and the envelope must report the fixed success values.
     */
    private static Page parse(String json) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(json));
        reader.setLenient(false);
        require(reader, JsonToken.BEGIN_OBJECT);
        reader.beginObject();
        Set<String> names = new HashSet<>();
        Page page = null;
        while (reader.hasNext()) {
            String name = field(reader, names);
            switch (name) {
                case "success":
                    require(reader, JsonToken.BOOLEAN);
                    if (!reader.nextBoolean()) throw invalid();
                    break;
                case "code":
                    require(reader, JsonToken.NUMBER);
                    // `nextString` returns a number's literal text, so only the exact literal
                    // 10000 is accepted. Forms such as 1e4 or 10000.0 are rejected.
                    if (!"10000".equals(reader.nextString())) throw invalid();
                    break;
                case "message":
                    if (!"Success".equals(text(reader))) throw invalid();
                    break;
                case "message_key":
                    if (!"SUCCESS".equals(text(reader))) throw invalid();
                    break;
                case "timestamp":
                    utc(text(reader)); break;
                case "request_id":
                    requestID(text(reader)); break;
                case "data": page = readPage(reader); break;
                default: throw invalid();
            }
        }
        reader.endObject();
        require(reader, JsonToken.END_DOCUMENT);
        // Duplicates and unknown names have already thrown, so a size of 7 means every envelope
        // field was present.
        if (names.size() != 7 || page == null) throw invalid();
        return page;
    }

    private static Page readPage(JsonReader reader) throws IOException {
        require(reader, JsonToken.BEGIN_OBJECT);
        reader.beginObject();
        Set<String> names = new HashSet<>();
        List<Item> items = new ArrayList<>();
        String asOf = null; String next = null;
        while (reader.hasNext()) {
            String name = field(reader, names);
            if ("as_of".equals(name)) {
                asOf = text(reader); utc(asOf);
            } else if ("next_cursor".equals(name)) {
                // `next_cursor` may be JSON null, which ends the chain, or a string. Any other
                // token fails in `text`.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull(); next = null;
                } else next = text(reader);
            } else if ("items".equals(name)) {
                require(reader, JsonToken.BEGIN_ARRAY);
                reader.beginArray();
                Set<String> pageIDs = new HashSet<>();
                while (reader.hasNext()) {
                    // A page may hold at most 20 items, matching the `page_size` sent in the
                    // request. Ids must also be unique within the page.
                    if (items.size() >= 20) throw invalid();
                    Item item = readItem(reader);
                    if (!pageIDs.add(item.notificationID)) throw invalid();
                    items.add(item);
                }
                reader.endArray();
            } else throw invalid();
        }
        reader.endObject();
        if (names.size() != 3 || asOf == null) throw invalid();
        // A non-null cursor must decode to the id of the page's last item. A cursor on an empty
        // page is rejected.
        if (next != null && (items.isEmpty() || !items.get(items.size() - 1)
                .notificationID.equals(cursorAnchor(next)))) {
            throw invalid();
        }
        return new Page(items, asOf, next);
    }

    private static Item readItem(JsonReader reader) throws IOException {
        require(reader, JsonToken.BEGIN_OBJECT);
        reader.beginObject();
        Set<String> names = new HashSet<>();
        String id = null; String type = null; String title = null;
        String body = null; String createdAt = null;
        while (reader.hasNext()) {
            String name = field(reader, names);
            // Every item value must be a JSON string. It is read before the name is checked, so a
            // non-string value fails even for an unknown field.
            String value = text(reader);
            switch (name) {
                case "notification_id":
                    ascii(value, 48, false); id = value; break;
                case "type_code":
                    ascii(value, 64, true); type = value; break;
                case "title_key":
                    ascii(value, 128, true); title = value; break;
                case "body_key":
                    ascii(value, 128, true); body = value; break;
                case "created_at":
                    utc(value); createdAt = value; break;
                default: throw invalid();
            }
        }
        reader.endObject();
        if (names.size() != 5) throw invalid();
        return new Item(id, type, title, body, createdAt);
    }

    private static String field(JsonReader reader, Set<String> names)
            throws IOException {
        String name = reader.nextName();
        // A field name that repeats within the same object is rejected, which is also what makes
        // the size checks above count distinct fields.
        if (!names.add(name)) throw invalid();
        return name;
    }

    private static String text(JsonReader reader) throws IOException {
        require(reader, JsonToken.STRING);
        return reader.nextString();
    }

    private static void require(JsonReader reader, JsonToken token)
            throws IOException {
        if (reader.peek() != token) throw invalid();
    }

    private static IOException invalid() {
        return new IOException("invalid notification response");
    }

    private static void ascii(String value, int max, boolean dotted)
            throws IOException {
        // Values must be 1 to `max` characters long. Only dotted values may contain '.', so ids
        // exclude it.
        if (value == null || value.length() < 1 || value.length() > max
                || !value.matches(dotted ? "[A-Za-z0-9_.-]+" : "[A-Za-z0-9_-]+")) {
            throw invalid();
        }
    }

    private static String cursorAnchor(String cursor) throws IOException {
        // The cursor must be at most 160 characters in the form `n1.<64 lowercase hex>.<payload>`,
        // and the payload is decoded as unpadded base64url.
        if (cursor.length() > 160) throw invalid();
        String[] parts = cursor.split("\\.", -1);
        if (parts.length != 3 || !"n1".equals(parts[0])
                || !parts[1].matches("[a-f0-9]{64}")) {
            throw invalid();
        }
        String encoded = parts[2];
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        // A length that leaves one character over a multiple of 4 carries only 6 bits, which
        // cannot complete a byte. For example, 5 characters give 30 bits: 3 bytes plus 6 dangling
        // bits.
        if (encoded.isEmpty() || encoded.length() % 4 == 1) throw invalid();
        int bits = 0; int raw = 0; StringBuilder output = new StringBuilder();
        for (int i = 0; i < encoded.length(); i++) {
            int v = alphabet.indexOf(encoded.charAt(i));
            if (v < 0) throw invalid();
            raw = (raw << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                // Each byte is emitted once 8 bits are buffered. Only 7-bit ASCII bytes are
                // allowed, so the result can be compared directly with an id string.
                int b = (raw >> bits) & 0xff;
                if (b > 127) throw invalid();
                output.append((char) b);
                raw &= (1 << bits) - 1;
            }
        }
        // Leftover bits must be zero. For example, 3 characters give 18 bits, which is 2 bytes
        // plus 2 trailing bits that must both be 0.
        if (raw != 0) throw invalid();
        String id = output.toString();
        ascii(id, 48, false);
        return id;
    }

    private static void requestID(String value) throws IOException {
        if (value == null || value.isEmpty()) throw invalid();
        try {
            // The length limit is measured in UTF-8 bytes, not characters. An unpaired surrogate
            // makes the encoder throw, and it is reported as invalid.
            if (StandardCharsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(value)).remaining() > 128) {
                throw invalid();
            }
        } catch (CharacterCodingException ignored) {
            throw invalid();
        }
        for (int i = 0; i < value.length();) {
            int c = value.codePointAt(i);
            // Code points are walked with `codePointAt` and `charCount`, so supplementary
            // characters are checked as a whole. Any control, whitespace or space character is
            // rejected.
            if (Character.isISOControl(c) || Character.isWhitespace(c)
                    || Character.isSpaceChar(c)) {
                throw invalid();
            }
            i += Character.charCount(c);
        }
    }

    private static void utc(String value) throws IOException {
        if (value == null || !value.matches(
                "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}"
                        + "(\\.[0-9]{1,9})?Z")
                || value.startsWith("0000")) {
            throw invalid();
        }
        // Only the first 19 characters are parsed. The fraction has already been validated by the
        // regex.
        String whole = value.substring(0, 19) + "Z";
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        GregorianCalendar calendar =
                new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        // Moving the Gregorian change to the earliest date makes the calendar purely Gregorian, so
        // old dates are not read with Julian rules.
        calendar.setGregorianChange(new Date(Long.MIN_VALUE));
        out.setCalendar(calendar);
        out.setLenient(false);
        out.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        Date parsed = out.parse(whole, position);
        // Non-lenient parsing returns null for out-of-range fields such as month 13 or a day past
        // the month's end. The index check rejects trailing text.
        if (parsed == null || position.getIndex() != whole.length()) {
            throw invalid();
        }
    }
}
