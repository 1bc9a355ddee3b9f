/*
 * Keeps a small durable journal of reward attempts (Records) and playback visits (Visits), stored
 * as one byte blob through a caller-supplied Store. Every public operation runs through tx. Inside
 * one store transaction, tx checks the pair string against the BindingProvider, decodes the whole
 * State, runs the action, and checks the binding again. Writing actions re-encode everything
 * through persist, which replaces the blob and reads it back to compare. Records move from begin
 * through accepted, showDispatched and observe, or are marked unknown or rejected; Visits move
 * from openVisit through armVisit, actualStarted and closeVisit. Failures inside tx, including
 * storage and parse errors, surface as Unavailable.
 */
package com.drabedex.viewer.playback;

import com.google.gson.JsonObject;
import com.drabedex.viewer.data.ViewerReward;
import com.drabedex.viewer.data.ViewerRewardClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ViewerRewardJournal {
    /**
     * Gives whole-blob access inside a transaction: read returns the current serialized journal
     * (null when nothing is stored yet, per decode) and replace overwrites it.
     */
    public interface Access {
        byte[] read() throws Exception;
        void replace(byte[] state) throws Exception;
    }

    public interface Transaction<T> {
        T run(Access transaction) throws Exception;
    }

    /**
     * Runs the action as one transaction; each journal operation does exactly one read, and a
     * writing operation then does one replace and one read-back.
     */
    public interface Store {
        <T> T transaction(Transaction<T> action) throws Exception;
    }

    /**
     * Supplies the binding that fence compares with the pair argument before and after each
     * action.
     */
    public interface BindingProvider {
        String currentBinding() throws Exception;
    }

    // Header of the serialized journal ("VRW1").
    private static final int MAGIC = 0x56525731;
    /**
     * Caps the record list: begin evicts a resolved record of the same viewer when the list is
     * full, and decode rejects a blob holding more.
     */
    public static final int MAX_RECORDS = 12;
    /**
     * Limit on the encoded journal, enforced on write by persist and on read by decode.
     */
    public static final int MAX_BYTES = 64 * 1024;

    /**
     * Immutable snapshot of one reward attempt; every change builds a new Record and swaps it into
     * the list at the same position.
     */
    public static final class Record {
        public final String ownerID;
        public final ViewerReward.Offer offer;
        public final ViewerReward.Command command;
        public final ViewerReward.Intent intent;
        public final ViewerReward.Receipt receipt;
        public final boolean showDispatched;
        public final boolean unknown;
        public final boolean rejected;

        private Record(String viewer, ViewerReward.Offer offer,
                ViewerReward.Command command, ViewerReward.Intent intent,
                ViewerReward.Receipt receipt, boolean show, boolean unknown,
                boolean rejected) {
            this.ownerID = viewer;
            this.offer = offer;
            this.command = command;
            this.intent = intent;
            this.receipt = receipt;
            this.showDispatched = show;
            this.unknown = unknown;
            this.rejected = rejected;
        }

        /**
         * Because && binds tighter than ||, this reads as rejected || (receipt present && state is
         * CONSUMED or COIN_COMPENSATED); a receipt with any other state leaves the record
         * unresolved.
         */
        public boolean resolved() {
            return rejected
                    || receipt != null
                    && ("CONSUMED".equals(
                    receipt.outcome.state)
                    || "COIN_COMPENSATED".equals(
                    receipt.outcome.state));
        }

        /**
         * Returns a fixed label instead of any field values.
         */
        @Override
        public String toString() {
            return "Durable Reward intent";
        }
    }

    /**
     * fresh is true only when begin created and stored a new record, and false when it returned an
     * existing one.
     */
    public static final class Ticket {
        public final Record record;
        public final boolean fresh;

        private Ticket(Record record, boolean fresh) {
            this.record = record;
            this.fresh = fresh;
        }
    }

    /**
     * Immutable; stored in State.visits under the key pair + playbackSessionID, and the flags only
     * ever turn on through changeVisit.
     */
    public static final class Visit {
        public final String ownerID;
        public final String episodeID;
        public final String playbackSessionID;
        public final String pairBinding;
        public final boolean armed;
        public final boolean actualStarted;
        public final boolean closed;

        private Visit(String viewer, String episode, String session,
                String binding, boolean armed, boolean actualStarted,
                boolean closed) {
            this.ownerID = viewer;
            this.episodeID = episode;
            this.playbackSessionID = session;
            this.pairBinding = binding;
            this.armed = armed;
            this.actualStarted = actualStarted;
            this.closed = closed;
        }

        /**
         * Once a visit is armed or started, openVisit returns it unchanged instead of replacing it
         * with a fresh, unarmed one.
         */
        public boolean replayForbidden() {
            return armed || actualStarted;
        }
    }

    /**
     * Decoded journal: the list holds records in stored order (new ones are appended, evicted ones
     * removed), and visits keep insertion order; persist writes both back in that order.
     */
    private static final class State extends ArrayList<Record> {
        final LinkedHashMap<String, Visit> visits =
                new LinkedHashMap<>();
    }

    private final Store store;
    private final BindingProvider binding;

    public ViewerRewardJournal(Store store, BindingProvider binding) {
        if (store == null || binding == null) {
            throw new IllegalArgumentException(
                    "Missing Reward storage");
        }
        this.store = store;
        this.binding = binding;
    }

    /**
     * Read-only lookup: returns null when no visit exists for the key, and fails when the visit
     * belongs to another viewer.
     */
    public Visit visit(String pair, String viewer, String playbackSession)
            throws Unavailable {
        return tx(pair, (rs, access) -> {
            Visit v = rs.visits.get(pair + playbackSession);
            if (v != null && !v.ownerID.equals(viewer)) {
                throw new Unavailable();
            }
            return v;
        });
    }

    /**
     * A new session, or an existing one that is neither armed nor started, gets a fresh visit with
     * all flags false. A closed but unarmed visit is therefore reopened. A session already used by
     * another viewer or episode is refused.
     */
    public Visit openVisit(String pair, String viewer, String episode,
            String playbackSession) throws Unavailable {
        return tx(pair, (rs, access) -> {
            identity(viewer);
            identity(episode);
            if (playbackSession == null
                    || !playbackSession.matches(
                    "PBS-[0-9a-f]{32}")) {
                throw new Unavailable();
            }
            String key = pair + playbackSession;
            Visit existing = rs.visits.get(key);
            if (existing != null) {
                if (!existing.ownerID.equals(viewer)
                        || !existing.episodeID.equals(episode)) {
                    throw new Unavailable();
                }
                if (existing.replayForbidden()) {
                    return existing;
                }
            }
            // The 32-visit cap applies only to new keys and matches the limit decode enforces, so
            // a persisted journal can always be read back.
            if (existing == null && rs.visits.size() >= 32) {
                throw new Unavailable();
            }
            Visit fresh = new Visit(viewer, episode, playbackSession,
                    pair, false, false, false);
            rs.visits.put(key, fresh);
            persist(rs, access);
            return fresh;
        });
    }

    public void armVisit(String pair, String viewer, String playbackSession)
            throws Unavailable {
        changeVisit(pair, viewer, playbackSession, true, false, false);
    }

    public void actualStarted(String pair, String viewer,
            String playbackSession) throws Unavailable {
        // Passes armed=true only so the rebuilt visit stays armed; changeVisit still refuses a
        // start on a visit that was never armed.
        changeVisit(pair, viewer, playbackSession, true, true, false);
    }

    public void closeVisit(String pair, String viewer, String playbackSession)
            throws Unavailable {
        changeVisit(pair, viewer, playbackSession, false, false, true);
    }

    /**
     * Merges the requested flags into the old ones with OR, so arming, starting and closing are
     * one-way. For example, closeVisit on an already closed visit passes the check and rewrites
     * the same state, while armVisit or actualStarted on a closed visit is refused.
     */
    private void changeVisit(String pair, String viewer,
            String playbackSession, boolean armed,
            boolean actualStarted, boolean closed) throws Unavailable {
        tx(pair, (rs, access) -> {
            String key = pair + playbackSession;
            Visit old = rs.visits.get(key);
            if (old == null
                    || !old.ownerID.equals(viewer)
                    || old.closed && !closed
                    || actualStarted && !old.armed) {
                throw new Unavailable();
            }
            rs.visits.put(key, new Visit(viewer, old.episodeID,
                    playbackSession, pair, old.armed || armed,
                    old.actualStarted || actualStarted,
                    old.closed || closed));
            persist(rs, access);
            return null;
        });
    }

    public Record pending(String pair, String viewer, String episode)
            throws Unavailable {
        // pendingRecords scans from the end, so element 0 is the most recently appended unresolved
        // record.
        List<Record> records = pendingRecords(pair, viewer, episode);
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * Read-only: collects this viewer's unresolved records for the episode, newest first, and
     * never calls persist.
     */
    List<Record> pendingRecords(String pair, String viewer, String episode)
            throws Unavailable {
        return tx(pair, (records, access) -> {
            identity(viewer);
            identity(episode);
            List<Record> pending = new ArrayList<>();
            for (int i = records.size() - 1; i >= 0; i--) {
                Record record = records.get(i);
                if (viewer.equals(record.ownerID)
                        && episode.equals(record.offer.episodeID)
                        && !record.resolved()) {
                    pending.add(record);
                }
            }
            return pending;
        });
    }

    public Ticket begin(String pair, String viewer,
            ViewerReward.Offer offer) throws Unavailable {
        return begin(pair, viewer, offer, false);
    }

    /**
     * The offer must be REWARD_AVAILABLE and fresh. An existing record with the same offer ID is
     * returned as not fresh. So is, unless anotherAttempt is set, any unresolved record for the
     * same viewer and episode, which keeps a viewer to one open attempt per episode. With
     * anotherAttempt set, only an offer ID match is reused.
     */
    Ticket begin(String pair, String viewer,
            ViewerReward.Offer offer, boolean anotherAttempt)
            throws Unavailable {
        return tx(pair, (rs, access) -> {
            identity(viewer);
            if (offer == null
                    || !"REWARD_AVAILABLE".equals(
                    offer.state)
                    || !offer.fresh()) {
                throw new Unavailable();
            }
            // Only a validity check: the result is unused, and an exception from it aborts the
            // transaction as Unavailable.
            ViewerRewardClient.parseOffer(offer.json(),
                    offer.episodeID);
            for (Record r : rs) {
                if (r.ownerID.equals(viewer)
                        && r.offer.episodeID.equals(offer.episodeID)
                        && (r.offer.offerID.equals(offer.offerID)
                        || !anotherAttempt && !r.resolved())) {
                    return new Ticket(r, false);
                }
            }
            // At the cap, the first resolved record of this viewer in list order is dropped;
            // records of other viewers are never evicted, so a list full of other viewers' or
            // unresolved records refuses the new attempt.
            if (rs.size() == MAX_RECORDS) {
                Record old = null;
                for (Record r : rs) {
                    if (r.ownerID.equals(viewer) && r.resolved()) {
                        old = r;
                        break;
                    }
                }
                if (old == null) {
                    throw new Unavailable();
                }
                rs.remove(old);
            }
            // Sixteen random bytes become 32 lowercase hex digits after "RIK-"; for example, byte
            // -1 masks to 255 and appends "ff".
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder key = new StringBuilder("RIK-");
            for (byte b : bytes) {
                key.append(String.format(Locale.ROOT, "%02x",
                        b & 0xff));
            }
            // Keys must be unique across the journal, and decode rejects duplicates, so a
            // collision aborts the attempt instead of writing an unreadable blob.
            for (Record r : rs) {
                if (r.command.idempotencyKey.equals(
                        key.toString())) {
                    throw new Unavailable();
                }
            }
            ViewerReward.Command c = new ViewerReward.Command(
                    offer.episodeID, offer.offerID,
                    offer.offerSHA256, key.toString());
            // A new record starts with no intent, no receipt and all flags false.
            Record r = new Record(viewer, offer, c, null, null,
                    false, false, false);
            rs.add(r);
            persist(rs, access);
            return new Ticket(r, true);
        });
    }

    public Record accepted(String pair, Record original,
            ViewerReward.Intent intent) throws Unavailable {
        return update(pair, original, intent, null, false, false,
                false);
    }

    /**
     * Allowed once, and only on a record with an unexpired intent that is not unknown or rejected.
     * The existing receipt is kept, and the new record has showDispatched set.
     */
    public Record showDispatched(String pair, Record original)
            throws Unavailable {
        return tx(pair, (rs, access) -> {
            int n = find(rs, original);
            Record old = rs.get(n);
            if (old.intent == null
                    || !old.intent.unexpired()
                    || old.showDispatched
                    || old.unknown
                    || old.rejected) {
                throw new Unavailable();
            }
            Record displayed = new Record(old.ownerID, old.offer,
                    old.command, old.intent, old.receipt, true,
                    false, false);
            rs.set(n, displayed);
            persist(rs, access);
            return displayed;
        });
    }

    /**
     * Sets the unknown flag, which update keeps from then on by OR-ing it with the old value.
     */
    public Record unknown(String pair, Record original) throws Unavailable {
        return update(pair, original, null, null, false, true,
                false);
    }

    public Record rejected(String pair, Record original,
            ViewerRewardClient.Failure failure) throws Unavailable {
        // Marks a record rejected only for a failure that reports a certain rollback; update also
        // refuses once an intent, receipt or display exists.
        if (failure == null || !failure.certainRollback()) {
            throw new Unavailable();
        }
        return update(pair, original, null, null, false, false,
                true);
    }

    /**
     * The receipt carries its own intent, which is stored next to it and checked like one passed
     * to accepted.
     */
    public Record observe(String pair, Record original,
            ViewerReward.Receipt receipt) throws Unavailable {
        return update(pair, original, receipt.intent, receipt,
                false, false, false);
    }

    /**
     * A rejected record can no longer change. A new intent is checked against the stored offer and
     * command and must equal any intent already held. Once the record is resolved, a new receipt
     * must match the old one except for as_of. showDispatched and unknown are kept with OR, and
     * rejected is taken from the argument.
     */
    private Record update(String pair, Record original,
            ViewerReward.Intent intent, ViewerReward.Receipt receipt,
            boolean show, boolean unknown, boolean rejected)
            throws Unavailable {
        return tx(pair, (rs, access) -> {
            int n = find(rs, original);
            Record old = rs.get(n);
            if (old.rejected
                    || rejected && (old.intent != null
                    || old.receipt != null
                    || old.showDispatched)) {
                throw new Unavailable();
            }
            if (intent != null) {
                ViewerRewardClient.parseIntent(intent.json(),
                        old.offer, old.command);
                if (old.intent != null
                        && !old.intent.same(intent)) {
                    throw new Unavailable();
                }
            }
            if (receipt != null) {
                ViewerRewardClient.parseReceipt(receipt.json(),
                        old.offer, old.command);
                if (old.receipt != null && old.resolved()
                        && !sameFacts(old.receipt, receipt)) {
                    throw new Unavailable();
                }
            }
            Record next = new Record(old.ownerID, old.offer,
                    old.command, intent == null ? old.intent : intent,
                    receipt == null ? old.receipt : receipt,
                    old.showDispatched || show,
                    unknown || old.unknown, rejected);
            rs.set(n, next);
            persist(rs, access);
            return next;
        });
    }

    /**
     * Compares the two outcomes with their as_of fields removed, together with their intents, so a
     * receipt that differs only in as_of counts as the same.
     */
    private static boolean sameFacts(ViewerReward.Receipt a,
            ViewerReward.Receipt b) {
        JsonObject x = a.outcome.json();
        JsonObject y = b.outcome.json();
        x.remove("as_of");
        y.remove("as_of");
        return a.intent.same(b.intent) && x.equals(y);
    }

    /**
     * Matches on owner and command rather than object identity, so a Record returned by an earlier
     * call still finds its current version; a null or unmatched original gives Unavailable.
     */
    private static int find(List<Record> rs, Record original)
            throws Unavailable {
        if (original != null) {
            for (int n = 0; n < rs.size(); n++) {
                if (rs.get(n).ownerID.equals(original.ownerID)
                        && rs.get(n).command.same(
                        original.command)) {
                    return n;
                }
            }
        }
        throw new Unavailable();
    }

    /**
     * pair must be 64 lowercase hex digits. Every exception, including Unavailable itself, is
     * replaced by a new Unavailable, so callers never see the cause.
     */
    private <T> T tx(String pair, Action<T> action)
            throws Unavailable {
        try {
            if (pair == null
                    || !pair.matches("[0-9a-f]{64}")) {
                throw new Unavailable();
            }
            return store.transaction(access -> {
                fence(pair);
                State rs = decode(access.read());
                T result = action.run(rs, access);
                // Second check: if the binding changed while the action ran, the caller gets
                // Unavailable instead of the result, even though a writing action has already
                // called replace.
                fence(pair);
                return result;
            });
        } catch (Exception ex) {
            throw new Unavailable();
        }
    }

    private interface Action<T> {
        T run(State rs, Access access) throws Exception;
    }

    private void fence(String pair) throws Exception {
        if (!pair.equals(binding.currentBinding())) {
            throw new Unavailable();
        }
    }

    /**
     * Identifiers are 1 to 128 letters, digits, underscores or hyphens.
     */
    private static void identity(String value) throws Unavailable {
        if (value == null
                || !value.matches("[A-Za-z0-9_-]{1,128}")) {
            throw new Unavailable();
        }
    }

    /**
     * Layout: magic, record count, then per record owner, offer JSON, idempotency key, three
     * flags, intent JSON and receipt JSON (a zero-length string when absent); then visit count and
     * each visit's four strings and three flags. Command fields other than the key are not
     * written, because decode rebuilds them from the offer.
     */
    private static void persist(State rs, Access access)
            throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(rs.size());
            for (Record r : rs) {
                out.writeUTF(r.ownerID);
                out.writeUTF(r.offer.json().toString());
                out.writeUTF(r.command.idempotencyKey);
                out.writeBoolean(r.showDispatched);
                out.writeBoolean(r.unknown);
                out.writeBoolean(r.rejected);
                out.writeUTF(r.intent == null ? ""
                        : r.intent.json().toString());
                out.writeUTF(r.receipt == null ? ""
                        : r.receipt.json().toString());
            }
            out.writeInt(rs.visits.size());
            for (Visit v : rs.visits.values()) {
                out.writeUTF(v.ownerID);
                out.writeUTF(v.episodeID);
                out.writeUTF(v.playbackSessionID);
                out.writeUTF(v.pairBinding);
                out.writeBoolean(v.armed);
                out.writeBoolean(v.actualStarted);
                out.writeBoolean(v.closed);
            }
        }
        // An oversized journal never reaches the store; a single string over writeUTF's 65535-byte
        // limit already fails inside the try block.
        if (bytes.size() > MAX_BYTES) {
            throw new Unavailable();
        }
        byte[] encoded = bytes.toByteArray();
        access.replace(encoded);
        // The read-back must equal exactly what was written, otherwise the operation reports
        // Unavailable.
        if (!Arrays.equals(encoded, access.read())) {
            throw new Unavailable();
        }
    }

    /**
     * Parses through the client's parser and requires a JSON object; any other value throws and
     * ends as Unavailable.
     */
    private static JsonObject json(String text)
            throws Exception {
        return ViewerRewardClient.parse(
                text.getBytes(StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /**
     * A null blob means an empty journal, but a zero-length or oversized blob is refused. Every
     * rule the writers keep is checked again here: the count limits, unique idempotency keys,
     * intent and receipt consistency, visit flag order and unique visit keys.
     */
    private static State decode(byte[] bytes) throws Exception {
        State rs = new State();
        if (bytes == null) {
            return rs;
        }
        if (bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new Unavailable();
        }
        try (DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) throw new Unavailable();
            int count = in.readInt();
            if (count < 0 || count > MAX_RECORDS) {
                throw new Unavailable();
            }
            Set<String> keys = new HashSet<>();
            for (int n = 0; n < count; n++) {
                String viewer = in.readUTF();
                identity(viewer);
                JsonObject raw =
                        json(in.readUTF());
                ViewerReward.Offer offer =
                        ViewerRewardClient.parseRecordedOffer(raw,
                                raw.get("episode_id")
                                        .getAsString());
                if (!"REWARD_AVAILABLE".equals(
                        offer.state)) {
                    throw new Unavailable();
                }
                ViewerReward.Command c =
                        new ViewerReward.Command(
                                offer.episodeID, offer.offerID,
                                offer.offerSHA256, in.readUTF());
                if (!ViewerRewardClient.commandValid(c)
                        || !keys.add(c.idempotencyKey)) {
                    throw new Unavailable();
                }
                boolean shown = in.readBoolean();
                boolean unknown = in.readBoolean();
                boolean rejected = in.readBoolean();
                String ir = in.readUTF();
                String rr = in.readUTF();
                ViewerReward.Intent intent = ir.isEmpty() ? null
                        : ViewerRewardClient.parseIntent(
                        json(ir), offer, c);
                ViewerReward.Receipt receipt = rr.isEmpty()
                        ? null
                        : ViewerRewardClient.parseReceipt(
                        json(rr), offer, c);
                // Same rules the writers keep: a displayed record has an intent, a receipt needs
                // an intent equal to the receipt's own intent, and a rejected record has no
                // intent, display or receipt.
                if (shown && intent == null
                        || receipt != null
                        && (intent == null
                        || !intent.same(receipt.intent))
                        || rejected
                        && (intent != null || shown
                        || receipt != null)) {
                    throw new Unavailable();
                }
                rs.add(new Record(viewer, offer, c, intent, receipt,
                        shown, unknown, rejected));
            }
            int vn = in.readInt();
            if (vn < 0 || vn > 32) {
                throw new Unavailable();
            }
            for (int n = 0; n < vn; n++) {
                String viewer = in.readUTF();
                String episode = in.readUTF();
                String session = in.readUTF();
                String pair = in.readUTF();
                identity(viewer);
                identity(episode);
                if (!session.matches("PBS-[0-9a-f]{32}")
                        || !pair.matches("[0-9a-f]{64}")) {
                    throw new Unavailable();
                }
                boolean armed = in.readBoolean();
                boolean started = in.readBoolean();
                boolean closed = in.readBoolean();
                // A started visit must be armed, and put returning a previous value means the blob
                // holds two visits with the same key.
                if (started && !armed
                        || rs.visits.put(pair + session,
                        new Visit(viewer, episode, session,
                                pair, armed, started,
                                closed)) != null) {
                    throw new Unavailable();
                }
            }
            // Bytes left after the last visit mean the blob does not match this layout.
            if (in.read() != -1) {
                throw new Unavailable();
            }
        }
        return rs;
    }

    /**
     * Carries one fixed message and no cause, whatever the failure was.
     */
    public static final class Unavailable extends Exception {
        public Unavailable() {
            super("Reward journal unavailable");
        }
    }
}
