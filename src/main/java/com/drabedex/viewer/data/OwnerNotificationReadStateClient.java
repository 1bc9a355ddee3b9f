/*
 * Sends notification read-state queries and mark-all requests as JSON over a bearer-token
 * transport, and guards each call with a permit counter so results from retired or superseded
 * calls are dropped. query and markAll both start in begin, which claims the single busy slot and
 * a fresh permit. Around each network exchange they re-check liveness and re-verify the session
 * identity, then finish in complete, which stores the result only if that permit is still current.
 * Replies go through a strict parser that needs an exact field set, the matching request ID and
 * well-formed UTF-8 and UTC strings, or else a recognised refusal. Callers show results through
 * presentIfCurrent, which runs UI work under the same lock that stop uses to retire the scope.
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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Read-state queries and confirmed mark-all writes for notifications. Result
 * order is always the caller order of the requested IDs; read time is copied
 * unchanged. Mark-all is confirmed only after an HTTP 200 success reply. */
public final class OwnerNotificationReadStateClient implements AutoCloseable {
    /**
     * Process-wide counter mixed into every request ID, so two requests made within the same
     * nanoTime tick still get distinct IDs.
     */
    private static final AtomicLong REQUESTS = new AtomicLong();

    private final String base;
    /**
     * Supplies the session pair, user and session IDs, and the currency flag that every liveness
     * check consults alongside the local state.
     */
    private final OwnerNotificationsPager.ReadPermit metadata;
    /**
     * Guards active, markAvailable, current and permit; busy is atomic because the finally blocks
     * clear it without taking this lock.
     */
    private final Object lock = new Object();
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Held in a field so the same Runnable instance is passed to both attach and detach, since
     * evaluating a method reference again may yield a different object.
     */
    private final Runnable retire = this::stop;
    /**
     * Incremented by each begin and each stop; an in-flight call whose captured value no longer
     * matches is treated as cancelled.
     */
    private long permit;
    private boolean active = true;
    /**
     * Starts true and is set true again only by a READY query result, so after a mark-all another
     * successful query is needed before the next mark-all.
     */
    private boolean markAvailable = true;
    private Result current;

    OwnerNotificationReadStateClient(String base,
                                     OwnerNotificationsPager.ReadPermit metadata) {
        this.base = base;
        this.metadata = metadata;
        // Registering stop lets the metadata holder retire this client when it ends.
        metadata.attach(retire);
    }

    /**
     * Retirement is permanent: nothing sets active back to true, and bumping the permit makes any
     * call still running finish as CANCELLED.
     */
    public void stop() {
        synchronized (lock) {
            active = false;
            markAvailable = false;
            current = null;
            permit++;
        }
        // Detach runs outside the lock, so the lock is never held across the call into metadata.
        metadata.detach(retire);
    }

    @Override
    public void close() {
        stop();
    }

    private boolean live(long wanted) {
        synchronized (lock) {
            return active
                    && permit == wanted
                    && metadata.current()
                    && !Thread.currentThread().isInterrupted();
        }
    }

    /**
     * The liveness check is repeated after requirePair so that a retirement which happens during
     * that call is still caught.
     */
    private void requireCurrent(long wanted) throws Exception {
        if (!live(wanted)) {
            throw new IOException("receipt scope retired");
        }
        metadata.requirePair();
        if (!live(wanted)) {
            throw new IOException("receipt scope retired");
        }
    }

    /**
     * Returns a positive permit on success, or a negative code that unavailable maps to a status:
     * -1 gives CANCELLED, -3 gives BUSY and -2 gives ERROR.
     */
    private long begin(boolean mark) {
        synchronized (lock) {
            if (!active || !metadata.current()) {
                return -1;
            }
            if (busy.get()) {
                return -3;
            }
            if (mark && !markAvailable) {
                return -2;
            }
            if (!busy.compareAndSet(false, true)) {
                return -3;
            }
            // Claiming a call clears the previous result and disables mark-all until this call
            // completes as READY.
            current = null;
            markAvailable = false;
            return ++permit;
        }
    }

    /**
     * Detached results carry permit -1, which never equals a live permit because permits start at
     * 0 and only grow, so presentIfCurrent always rejects them.
     */
    private static Result detached(Status status) {
        return new Result(status,
                Collections.<Item>emptyList(), null, null, -1);
    }

    private Result unavailable(long code) {
        return detached(code == -3 ? Status.BUSY
                : code == -2 ? Status.ERROR : Status.CANCELLED);
    }

    private Result complete(long wanted, Status status, List<Item> items,
                            Long count, String asOf) {
        synchronized (lock) {
            // A stale completion leaves current and markAvailable untouched, so mark-all stays
            // disabled until a later query succeeds.
            if (!active || permit != wanted || !metadata.current()
                    || Thread.currentThread().isInterrupted()) {
                return detached(Status.CANCELLED);
            }
            markAvailable = status == Status.READY;
            current = new Result(status, items, count, asOf, wanted);
            return current;
        }
    }

    public Result query(List<String> requestedIDs) {
        long wanted = begin(false);
        if (wanted < 0) {
            return unavailable(wanted);
        }
        try {
            // Any validation or observation failure ends up in the generic catch below and becomes
            // ERROR.
            List<String> ids = validateIDs(requestedIDs);
            if (!metadata.observed(ids)) {
                throw new IOException("unobserved notification IDs");
            }
            List<Item> out = new ArrayList<Item>();
            // With no IDs the loop sends nothing, so the session identity is still checked before
            // READY is returned.
            if (ids.isEmpty()) {
                verifyContext(wanted);
                verifyContext(wanted);
            }
            // IDs go out in chunks of 50; for example 120 IDs become requests of 50, 50 and 20
            // items, and their items are appended in that order.
            for (int offset = 0; offset < ids.size(); offset += 50) {
                List<String> chunk = ids.subList(offset,
                        Math.min(offset + 50, ids.size()));
                verifyContext(wanted);
                byte[] body = queryBody(chunk);
                Data data = exchange(wanted,
                        "/v1/notifications/read-state/query", body, chunk, false);
                verifyContext(wanted);
                requireCurrent(wanted);
                out.addAll(data.items);
            }
            requireCurrent(wanted);
            return complete(wanted, Status.READY, out, null, null);
        } catch (Refusal refusal) {
            return complete(wanted, Status.REJECTED,
                    Collections.<Item>emptyList(), null, null);
        } catch (Exception error) {
            return complete(wanted, Status.ERROR,
                    Collections.<Item>emptyList(), null, null);
        } finally {
            busy.set(false);
        }
    }

    public Result markAll() {
        long wanted = begin(true);
        if (wanted < 0) {
            return unavailable(wanted);
        }
        // A failure after this flag is set returns UNKNOWN instead of ERROR, because the request
        // may already have reached the server.
        boolean sent = false;
        try {
            verifyContext(wanted);
            requireCurrent(wanted);
            // The URL is built before the request counts as sent, so a bad base address gives
            // ERROR, not UNKNOWN.
            URL endpoint = endpoint("/v1/notifications/read-state/mark-all");
            requireCurrent(wanted);
            sent = true;
            Data data = exchangeAt(wanted, endpoint,
                    new byte[]{'{', '}'},
                    Collections.<String>emptyList(), true);
            verifyContext(wanted);
            requireCurrent(wanted);
            return complete(wanted, Status.CONFIRMED,
                    Collections.<Item>emptyList(), data.count, data.asOf);
        } catch (Refusal refusal) {
            return complete(wanted, Status.REJECTED,
                    Collections.<Item>emptyList(), null, null);
        } catch (Exception error) {
            return complete(wanted, sent ? Status.UNKNOWN : Status.ERROR,
                    Collections.<Item>emptyList(), null, null);
        } finally {
            busy.set(false);
        }
    }

    /** Applies UI state only to the exact result still bound to the current
     * scope; stale, cleared, or superseded results return false. */
    public boolean presentIfCurrent(Result result, Runnable action) {
        if (action == null) {
            throw new IllegalArgumentException("missing presentation");
        }
        synchronized (lock) {
            if (!active || result == null || current != result
                    || result.permit != permit || !metadata.current()) {
                return false;
            }
            // The action runs while the lock is held, so stop and any other call's begin or
            // complete wait until it returns.
            action.run();
            return true;
        }
    }

    /**
     * The copy means later changes to the caller's list cannot affect the request; an empty list
     * is allowed, but null, IDs outside 1 to 48 of letters, digits, underscore or hyphen, and
     * duplicates are all rejected.
     */
    private List<String> validateIDs(List<String> values) throws IOException {
        if (values == null) {
            throw invalid();
        }
        List<String> ids = new ArrayList<String>(values);
        Set<String> seen = new HashSet<String>();
        for (String id : ids) {
            if (id == null || !id.matches("[A-Za-z0-9_-]{1,48}")
                    || !seen.add(id)) {
                throw invalid();
            }
        }
        return ids;
    }

    private void verifyContext(final long wanted) throws Exception {
        requireCurrent(wanted);
        // The pair is captured once, and the supplier re-checks currency each time restore asks it
        // for tokens.
        final ViewerSessionOwner.Pair pair = metadata.pair();
        CurrentSessionRestoreClient.Identity identity =
                new CurrentSessionRestoreClient(base, () -> {
                    requireCurrent(wanted);
                    return new FavoriteAccountPager.Tokens(
                            pair.accessToken, pair.refreshToken);
                }).restore();
        // A mismatch in user or session ID retires this client for good before failing.
        if (!metadata.userID().equals(identity.publicUserID)
                || !metadata.sessionID().equals(identity.sessionID)) {
            stop();
            throw invalid();
        }
        requireCurrent(wanted);
    }

    private Data exchange(long wanted, String path, byte[] body,
                          List<String> ids, boolean mark) throws Exception {
        return exchangeAt(wanted, endpoint(path), body, ids, mark);
    }

    private Data exchangeAt(long wanted, URL url, byte[] body,
                            List<String> ids, boolean mark) throws Exception {
        requireCurrent(wanted);
        // Gives an ID such as a base-36 time stamp followed by the counter in base 36; parse
        // rejects any reply that echoes a different request_id.
        String requestID = "VA_NTF_" + Long.toString(System.nanoTime(), 36)
                + "_" + Long.toString(REQUESTS.incrementAndGet(), 36);
        BearerJsonTransport.Reply reply =
                BearerJsonTransport.postStrictNotifications(url,
                        metadata.pair().accessToken, body, 65_536,
                        requestID);
        requireCurrent(wanted);
        // Strict decoding makes malformed or unmappable bytes throw an IOException instead of
        // being replaced silently.
        String json = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(reply.body)).toString();
        return parse(json, reply.status, requestID, ids, mark);
    }

    private URL endpoint(String path) throws Exception {
        URI parsed = new URI(base);
        String host = parsed.getHost();
        String prefix = parsed.getRawPath();
        // getPort returns -1 when the URI has no port, which passes; an explicit port 0 or one
        // above 65535 is rejected.
        boolean validAPIBase = host != null
                && parsed.getRawUserInfo() == null
                && parsed.getRawQuery() == null
                && parsed.getRawFragment() == null
                && (prefix == null || prefix.isEmpty() || "/".equals(prefix)
                || ViewerApiAddress.isDeployedPrefix(parsed))
                && parsed.getPort() != 0
                && parsed.getPort() <= 65_535;
        // Cleartext is accepted only for local development hosts in the dev build.
        boolean releaseSafe = "https".equals(parsed.getScheme())
                || ("dev".equals(BuildConfig.FLAVOR)
                && "http".equals(parsed.getScheme())
                && ("127.0.0.1".equals(host) || "10.0.2.2".equals(host)));
        if (!validAPIBase || !releaseSafe) {
            throw invalid();
        }
        // Trailing slashes are stripped before the path is appended, so a base ending in "/api//"
        // yields "/api/v1/notifications/...".
        return new URL(parsed.toString().replaceAll("/+$", "") + path);
    }

    /**
     * Produces a body of the form {"notification_ids":[...]} in the chunk's order, encoded as
     * UTF-8.
     */
    private static byte[] queryBody(List<String> ids) throws IOException {
        StringWriter output = new StringWriter();
        JsonWriter writer = new JsonWriter(output);
        writer.beginObject().name("notification_ids").beginArray();
        for (String id : ids) {
            writer.value(id);
        }
        writer.endArray().endObject();
        writer.close();
        return output.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Data parse(String json, int status, String requestID,
                              List<String> ids, boolean mark) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(json));
        // Strict mode rejects JSON extensions such as comments or unquoted names, in addition to
        // the type checks done by require.
        reader.setLenient(false);
        require(reader, JsonToken.BEGIN_OBJECT);
        reader.beginObject();
        Set<String> seen = new HashSet<String>();
        Boolean success = null;
        String code = null;
        String message = null;
        String messageKey = null;
        Data data = null;
        boolean nullData = false;
        // Every name must be one of the seven known fields and appear only once; field rejects
        // repeated names and the else branch rejects unknown names.
        while (reader.hasNext()) {
            String field = field(reader, seen);
            if ("success".equals(field)) {
                require(reader, JsonToken.BOOLEAN);
                success = reader.nextBoolean();
            } else if ("code".equals(field)) {
                require(reader, JsonToken.NUMBER);
                code = reader.nextString();
            } else if ("message".equals(field)) {
                message = text(reader);
            } else if ("message_key".equals(field)) {
                messageKey = text(reader);
            } else if ("timestamp".equals(field)) {
                if (!OwnerProfileClient.utc(text(reader))) {
                    throw invalid();
                }
            } else if ("request_id".equals(field)) {
                if (!requestID.equals(text(reader))) {
                    throw invalid();
                }
            } else if ("data".equals(field)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    nullData = true;
                } else {
                    data = readData(reader, ids, mark);
                }
            } else {
                throw invalid();
            }
        }
        reader.endObject();
        require(reader, JsonToken.END_DOCUMENT);
        // Since unknown and repeated names already fail, a count of seven means each of the seven
        // fields was present exactly once.
        if (seen.size() != 7 || success == null) {
            throw invalid();
        }
        // The success path needs HTTP 200, success true, the exact code, message and key, and a
        // non-null data object.
        if (status == 200 && success && "10000".equals(code)
                && "Success".equals(message)
                && "SUCCESS".equals(messageKey)
                && !nullData && data != null) {
            return data;
        }
        // A refusal is recognised only when the status and code pair match, message and
        // message_key both equal the expected key, success is false and data is null; code 10382
        // counts for queries only.
        String expected = null;
        if (status == 400 && "10201".equals(code)) expected =
                "INVALID_REQUEST";
        if (status == 401 && "10101".equals(code)) expected =
                "ACCESS_TOKEN_INVALID_OR_EXPIRED";
        if (status == 404 && !mark && "10382".equals(code)) expected =
                "USER_NOTIFICATION_NOT_FOUND";
        if (!success && nullData && data == null && expected != null
                && expected.equals(message) && expected.equals(messageKey)) {
            throw new Refusal();
        }
        throw invalid();
    }

    /**
     * For a mark-all reply the allowed fields are as_of and newly_read_count; for a query they are
     * as_of and items, and any other name fails.
     */
    private static Data readData(JsonReader reader, List<String> ids,
                                 boolean mark) throws IOException {
        require(reader, JsonToken.BEGIN_OBJECT);
        reader.beginObject();
        Set<String> seen = new HashSet<String>();
        String asOf = null;
        Long count = null;
        List<Item> items = new ArrayList<Item>();
        while (reader.hasNext()) {
            String field = field(reader, seen);
            if ("as_of".equals(field)) {
                asOf = text(reader);
                utc3(asOf);
            } else if ("newly_read_count".equals(field) && mark) {
                require(reader, JsonToken.NUMBER);
                String raw = reader.nextString();
                // The pattern allows at most 16 digits with no leading zero, which always fits in
                // a long; the bound below narrows it further, so 9999999999999999 matches the
                // pattern but is rejected.
                if (!raw.matches("0|[1-9][0-9]{0,15}")) {
                    throw invalid();
                }
                try {
                    count = Long.parseLong(raw);
                } catch (NumberFormatException error) {
                    throw invalid();
                }
                if (count > 9_007_199_254_740_991L) {
                    throw invalid();
                }
            } else if ("items".equals(field) && !mark) {
                require(reader, JsonToken.BEGIN_ARRAY);
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each item must match the requested ID at the same index, and no reply may
                    // hold more items than were requested or more than 50.
                    if (items.size() >= ids.size()
                            || items.size() >= 50) {
                        throw invalid();
                    }
                    items.add(readItem(reader,
                            ids.get(items.size())));
                }
                reader.endArray();
            } else {
                throw invalid();
            }
        }
        reader.endObject();
        // Two distinct fields plus the checks on presence and item count ensure the reply has
        // exactly the expected shape.
        if (seen.size() != 2 || asOf == null
                || (mark && count == null)
                || (!mark && items.size() != ids.size())) {
            throw invalid();
        }
        // The reply's single as_of value is copied onto every item, replacing the null that
        // readItem leaves there.
        List<Item> stamped = new ArrayList<Item>();
        for (Item item : items) {
            stamped.add(new Item(item.notificationID, item.readAt, asOf));
        }
        return new Data(stamped, count, asOf);
    }

    private static Item readItem(JsonReader reader, String expectedID)
            throws IOException {
        require(reader, JsonToken.BEGIN_OBJECT);
        reader.beginObject();
        Set<String> seen = new HashSet<String>();
        String id = null;
        String readAt = null;
        while (reader.hasNext()) {
            String field = field(reader, seen);
            if ("notification_id".equals(field)) {
                id = text(reader);
            } else if ("read_at".equals(field)) {
                // A null read_at is kept as null; a string read_at must pass the millisecond UTC
                // format check.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    readAt = text(reader);
                    utc3(readAt);
                }
            } else {
                throw invalid();
            }
        }
        reader.endObject();
        // The echoed ID must equal the requested ID at this position, so both the order and the
        // identity of items are enforced.
        if (seen.size() != 2 || !expectedID.equals(id)) {
            throw invalid();
        }
        return new Item(id, readAt, null);
    }

    /**
     * This check is stricter than utc alone: it needs exactly three fractional-second digits, a Z
     * suffix and a four-digit year that does not start with zero.
     */
    private static void utc3(String value) throws IOException {
        if (value == null || !value.matches(
                "[1-9][0-9]{3}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")
                || !OwnerProfileClient.utc(value)) {
            throw invalid();
        }
    }

    /**
     * Rejects repeated names within one object and names holding unpaired surrogates.
     */
    private static String field(JsonReader reader, Set<String> seen)
            throws IOException {
        String name = reader.nextName();
        scalar(name);
        if (!seen.add(name)) {
            throw invalid();
        }
        return name;
    }

    private static String text(JsonReader reader) throws IOException {
        require(reader, JsonToken.STRING);
        String value = reader.nextString();
        scalar(value);
        return value;
    }

    /**
     * Rejects a high surrogate that is not followed by a low one, for example one at the end of
     * the string, and any low surrogate that stands alone.
     */
    private static void scalar(String value) throws IOException {
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (Character.isHighSurrogate(character)) {
                if (++index >= value.length()
                        || !Character.isLowSurrogate(value.charAt(index))) {
                    throw invalid();
                }
            } else if (Character.isLowSurrogate(character)) {
                throw invalid();
            }
        }
    }

    /**
     * Peeking before each read turns a type mismatch into the uniform invalid-response error,
     * instead of whatever error JsonReader would raise.
     */
    private static void require(JsonReader reader, JsonToken expected)
            throws IOException {
        if (reader.peek() != expected) {
            throw invalid();
        }
    }

    private static IOException invalid() {
        return new IOException("invalid notification receipt response");
    }

    /**
     * READY and CONFIRMED are successes for query and mark-all; UNKNOWN occurs only when a
     * mark-all may have been sent before it failed.
     */
    public enum Status {
        READY, CONFIRMED, ERROR, REJECTED, UNKNOWN, CANCELLED, BUSY
    }

    public static final class Result {
        public final Status status;
        public final List<Item> items;
        public final Long newlyReadCount;
        public final String asOf;
        /**
         * Links the result to the call that made it, so presentIfCurrent can tell it apart from a
         * later result.
         */
        private final long permit;

        private Result(Status status, List<Item> items, Long count,
                       String asOf, long permit) {
            this.status = status;
            // The items are copied into an unmodifiable list, so changes to the list passed in do
            // not show through.
            this.items = Collections.unmodifiableList(
                    new ArrayList<Item>(items));
            newlyReadCount = count;
            this.asOf = asOf;
            this.permit = permit;
        }
    }

    public static final class Item {
        public final String notificationID;
        public final String readAt;
        public final String asOf;

        private Item(String id, String readAt, String asOf) {
            this.notificationID = id;
            this.readAt = readAt;
            this.asOf = asOf;
        }
    }

    /**
     * Holds the parsed payload of a successful reply before complete wraps it in a Result.
     */
    private static final class Data {
        final List<Item> items;
        final Long count;
        final String asOf;

        Data(List<Item> items, Long count, String asOf) {
            this.items = items;
            this.count = count;
            this.asOf = asOf;
        }
    }

    /**
     * Thrown only by parse, for a recognised server refusal; query and markAll map it to REJECTED.
     */
    private static final class Refusal extends IOException {
    }
}
