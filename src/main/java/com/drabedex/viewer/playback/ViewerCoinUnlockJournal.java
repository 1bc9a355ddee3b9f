/*
 * Persists coin unlock intents so a purchase whose outcome is unknown survives a restart and can
 * be settled later. Every read and write runs in one store transaction: the binding is checked,
 * the whole journal is decoded, an action edits the record list, and persist rewrites and re-reads
 * it. begin opens at most one PENDING intent per owner and episode with a random idempotency key;
 * unknown, rejected and confirm move it through update, which keeps CONFIRMED and REJECTED final.
 * decode checks every record and the invariants, so a damaged or foreign file surfaces as
 * Unavailable rather than partial data.
 */
package com.drabedex.viewer.playback;

import com.google.gson.JsonObject;
import com.drabedex.viewer.data.ViewerCoinUnlock;
import com.drabedex.viewer.data.ViewerCoinUnlockClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ViewerCoinUnlockJournal {
    /**
     * Status is stored as its ordinal byte, so reordering these constants changes the meaning of
     * existing journals.
     */
    public enum Status { PENDING, UNKNOWN, CONFIRMED, REJECTED }

    // Format marker "VCU1" at the start of the stored journal.
    private static final int MAGIC = 0x56435531;
    /**
     * Limits checked on both encode and decode: at most 16 records and 64 KiB of encoded bytes.
     */
    public static final int MAX_RECORDS = 16;
    public static final int MAX_BYTES = 64 * 1024;
    public static final class Unavailable extends Exception {
        public Unavailable() { super("Coin journal unavailable"); }
    }
    /**
     * read returns null when nothing is stored; replace overwrites the whole journal.
     */
    public interface Access {
        byte[] read() throws Exception;
        void replace(byte[] bytes) throws Exception;
    }
    public interface Transaction<T> { T run(Access access) throws Exception; }
    public interface Store {
        <T> T transaction(Transaction<T> action) throws Exception;
    }
    /**
     * Supplies the binding a journal call must still match, read before and after each
     * transaction.
     */
    public interface BindingProvider { String currentBinding() throws Exception; }

    private interface Action<T> { T run(List<Record> records, Access access)
        throws Exception; }

    private final Store store;
    private final BindingProvider binding;

    public ViewerCoinUnlockJournal(Store store, BindingProvider binding) {
        if (store == null || binding == null) {
            throw new IllegalArgumentException("Missing Coin journal");
        }
        this.store = store;
        this.binding = binding;
    }

    /**
     * Immutable; a status change replaces the record in the list, and toString returns fixed text
     * rather than any field.
     */
    public static final class Record {
        public final String ownerID;
        public final ViewerCoinUnlock.Offer offer;
        public final ViewerCoinUnlock.Command command;
        public final Status status;
        public final ViewerCoinUnlock.Result result;
        private Record(String owner, ViewerCoinUnlock.Offer offer,
                ViewerCoinUnlock.Command command, Status status,
                ViewerCoinUnlock.Result result) {
            ownerID = owner;
            this.offer = offer;
            this.command = command;
            this.status = status;
            this.result = result;
        }
        @Override public String toString() { return "Durable Coin intent"; }
    }

    /**
     * fresh is false when an open record already existed; then nothing was written and record is
     * that earlier intent.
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
     * Returns the first PENDING or UNKNOWN record for this owner and episode, or null; decode
     * ensures there is at most one.
     */
    public Record pending(String pair, String owner, String episode)
            throws Unavailable {
        return transact(pair, (records, access) -> {
            identity(owner); identity(episode);
            for (Record r : records) {
                if (owner.equals(r.ownerID) && episode.equals(r.offer.episodeID) &&
                    (r.status == Status.PENDING || r.status == Status.UNKNOWN)) {
                    return r;
                }
            }
            return null;
        });
    }

    public Ticket begin(String pair, String owner, ViewerCoinUnlock.Offer offer)
            throws Unavailable {
        return transact(pair, (records, access) -> {
            identity(owner);
            if (offer == null || !"COIN_REQUIRED".equals(offer.state) ||
                !offer.fresh()) {
                throw new Unavailable();
            }
            // Round-trips the offer through its JSON form and throws if it would not parse back,
            // so an offer that decode would reject is never stored.
            ViewerCoinUnlockClient.parseOffer(
                ViewerCoinUnlockClient.offerJSON(offer), offer.episodeID);
            for (Record r : records) {
                if (owner.equals(r.ownerID) &&
                    offer.episodeID.equals(r.offer.episodeID) &&
                    (r.status == Status.PENDING || r.status == Status.UNKNOWN)) {
                    return new Ticket(r, false);
                }
            }
            // When full, evict one finished record of this owner for another episode.
            if (records.size() >= MAX_RECORDS) {
                Record closed = null;
                for (Record r : records) {
                    if (owner.equals(r.ownerID) &&
                        !offer.episodeID.equals(r.offer.episodeID) &&
                        (r.status == Status.CONFIRMED ||
                            r.status == Status.REJECTED)) {
                        closed = r;
                        break;
                    }
                }
                if (closed == null) throw new Unavailable();
                records.remove(closed);
            }
            // Sixteen random bytes become 32 hex digits, for example byte -1 masks to 255 and
            // prints "ff", giving a 36-character key after "CUK-".
            byte[] entropy = new byte[16];
            new SecureRandom().nextBytes(entropy);
            StringBuilder key = new StringBuilder("CUK-");
            for (byte b : entropy) key.append(String.format(Locale.ROOT,
                "%02x", b & 0xff));
            ViewerCoinUnlock.Command command =
                new ViewerCoinUnlock.Command(offer.episodeID, offer.offerID,
                    offer.offerSHA256, key.toString());
            // A key collision is refused rather than retried.
            for (Record r : records) {
                if (r.command.idempotencyKey.equals(command.idempotencyKey)) {
                    throw new Unavailable();
                }
            }
            Record r = new Record(owner, offer, command,
                Status.PENDING, null);
            records.add(r);
            // The eviction and the new record are written in one replace; a failure earlier leaves
            // the stored journal untouched.
            persist(records, access);
            return new Ticket(r, true);
        });
    }

    public void unknown(String pair, Record original) throws Unavailable {
        update(pair, original, Status.UNKNOWN, null);
    }

    public void rejected(String pair, Record original,
                         ViewerCoinUnlockClient.Failure proof)
            throws Unavailable {
        // Rejection needs a failure that certainly rolled back; anything else must go through
        // unknown.
        if (proof == null || !proof.certainRollback()) throw new Unavailable();
        update(pair, original, Status.REJECTED, null);
    }

    public void confirm(String pair, Record original,
                        ViewerCoinUnlock.Result result) throws Unavailable {
        if (original == null || result == null) throw new Unavailable();
        // The result is round-tripped and checked against the original offer and command before it
        // is stored.
        try {
            ViewerCoinUnlockClient.parseResult(
                ViewerCoinUnlockClient.resultJSON(result), original.offer,
                original.command);
        } catch (Exception e) { throw new Unavailable(); }
        update(pair, original, Status.CONFIRMED, result);
    }

    /**
     * Transitions: PENDING to UNKNOWN, REJECTED or CONFIRMED; UNKNOWN to UNKNOWN or CONFIRMED;
     * re-confirming with the same result is a no-op; any other change, or no matching record,
     * throws Unavailable.
     */
    private void update(String pair, Record original, Status status,
                        ViewerCoinUnlock.Result result) throws Unavailable {
        if (original == null) throw new Unavailable();
        transact(pair, (records, access) -> {
            for (int i = 0; i < records.size(); i++) {
                Record r = records.get(i);
                // Records are matched by owner and command, not by object identity, because each
                // transaction decodes fresh copies.
                if (!r.ownerID.equals(original.ownerID) ||
                    !r.command.same(original.command)) continue;
                if (r.status == Status.CONFIRMED) {
                    if (status != Status.CONFIRMED || !r.result.same(result)) {
                        throw new Unavailable();
                    }
                    return null;
                }
                if (r.status == Status.REJECTED || (status == Status.REJECTED &&
                    r.status != Status.PENDING)) throw new Unavailable();
                records.set(i, new Record(r.ownerID, r.offer, r.command,
                    status, result));
                persist(records, access);
                return null;
            }
            throw new Unavailable();
        });
    }

    private <T> T transact(String pair, Action<T> action) throws Unavailable {
        try {
            // The pair must be exactly 64 lowercase hex characters, checked before the store is
            // touched.
            if (pair == null || !pair.matches("[0-9a-f]{64}")) throw new Unavailable();
            return store.transaction(access -> {
                // Checking the binding again after the action means a binding change during the
                // transaction makes the call fail even if the action succeeded.
                fence(pair);
                List<Record> records = decode(access.read());
                T result = action.run(records, access);
                fence(pair);
                return result;
            });
        } catch (Exception e) {
            throw new Unavailable();
        }
    }

    private void fence(String pair) throws Exception {
        if (!pair.equals(binding.currentBinding())) throw new Unavailable();
    }

    private static void identity(String value) throws Unavailable {
        if (value == null || !value.matches("[A-Za-z0-9_-]{1,128}")) {
            throw new Unavailable();
        }
    }

    /**
     * Reading back and comparing bytes catches a store that did not keep exactly what was written.
     */
    private static void persist(List<Record> records, Access access)
            throws Exception {
        byte[] bytes = encode(records);
        access.replace(bytes);
        if (!Arrays.equals(bytes, access.read())) {
            throw new Unavailable();
        }
    }

    /**
     * Layout: magic, record count, then per record the owner, offer JSON, idempotency key, status
     * byte and result JSON, using writeUTF's length-prefixed modified UTF-8.
     */
    private static byte[] encode(List<Record> records) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(records.size());
            for (Record r : records) {
                out.writeUTF(r.ownerID);
                out.writeUTF(ViewerCoinUnlockClient.offerJSON(r.offer).toString());
                out.writeUTF(r.command.idempotencyKey);
                out.writeByte(r.status.ordinal());
                // An empty string marks no result; decode turns it back into null.
                out.writeUTF(r.result == null ? "" :
                    ViewerCoinUnlockClient.resultJSON(r.result).toString());
            }
        }
        // The cap is checked after encoding, so a list that grows too large is refused without
        // writing.
        if (bytes.size() > MAX_BYTES) throw new Unavailable();
        return bytes.toByteArray();
    }

    private static List<Record> decode(byte[] bytes) throws Exception {
        List<Record> records = new ArrayList<>();
        // null means no journal yet and yields an empty list; an empty array is invalid, and
        // encode never writes zero records because begin always adds one and update only replaces.
        if (bytes == null) return records;
        if (bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new Unavailable();
        }
        try (DataInputStream in = new DataInputStream(
            new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) throw new Unavailable();
            int count = in.readInt();
            // A count of 0 or above 16 means the bytes are not a valid journal.
            if (count < 1 || count > MAX_RECORDS) throw new Unavailable();
            Set<String> keys = new HashSet<>();
            Set<String> pending = new HashSet<>();
            for (int i = 0; i < count; i++) {
                String owner = in.readUTF();
                String raw = in.readUTF();
                identity(owner);
                JsonObject json = ViewerCoinUnlockClient
                    .parse(raw.getBytes(StandardCharsets.UTF_8)).getAsJsonObject();
                ViewerCoinUnlock.Offer offer = ViewerCoinUnlockClient
                    .parseOffer(json, json.get("episode_id").getAsString());
                if (!"COIN_REQUIRED".equals(offer.state)) throw new Unavailable();
                ViewerCoinUnlock.Command command =
                    new ViewerCoinUnlock.Command(offer.episodeID, offer.offerID,
                        offer.offerSHA256, in.readUTF());
                // The status byte must be a known ordinal, the rebuilt command must be valid, and
                // idempotency keys must be unique across the journal.
                int statusOrdinal = in.readUnsignedByte();
                if (statusOrdinal >= Status.values().length ||
                    !ViewerCoinUnlockClient.commandValid(command) ||
                    !keys.add(command.idempotencyKey)) throw new Unavailable();
                Status status = Status.values()[statusOrdinal];
                String resultJSON = in.readUTF();
                ViewerCoinUnlock.Result result = resultJSON.isEmpty() ? null :
                    ViewerCoinUnlockClient.parseResult(
                        ViewerCoinUnlockClient.parse(
                            resultJSON.getBytes(StandardCharsets.UTF_8))
                            .getAsJsonObject(), offer, command);
                // Only confirmed records carry a result; at most one open intent per owner and episode.
                if ((status == Status.CONFIRMED) != (result != null) ||
                    ((status == Status.PENDING || status == Status.UNKNOWN) &&
                        !pending.add(owner + '\0' + offer.episodeID))) {
                    throw new Unavailable();
                }
                records.add(new Record(owner, offer, command, status, result));
            }
            // Trailing bytes after the last record make the whole journal invalid.
            if (in.read() != -1) throw new Unavailable();
        }
        return records;
    }
}
