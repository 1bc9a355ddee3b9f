/*
 * Loads and saves the owner profile record only after re-checking the stored session pair and
 * device. Each result is tied to a visibility cycle and a permit counter. activate and stop change
 * both under one lock, so any read or submit that finishes after a stop comes back CANCELLED. read
 * and submit share the busy flag, so only one network operation runs at a time. The expected call
 * order is activate, then read to get a READY snapshot, then prepare an Intent from that exact
 * snapshot, then submit it, with presentIfCurrent gating any display of a result.
 */
package com.drabedex.viewer.data;

import com.drabedex.viewer.security.ViewerSessionHttpGateway;
import com.drabedex.viewer.security.ViewerSessionOwner;
import com.drabedex.viewer.security.ViewerSessionWarmAssociation;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

/** Loads and saves the owner profile only under a verified session. */
public final class VerifiedOwnerProfileEdit {
    /**
     * CANCELLED and BUSY only ever come from detached snapshots that are never stored as current;
     * every other status is installed through complete.
     */
    public enum Status { READY, SAVED, GUEST, SESSION_UNVERIFIED, STORAGE_UNAVAILABLE, UNAVAILABLE, UNKNOWN, CONFLICT, CANCELLED, BUSY }

    /** Opaque edit intent bound to the snapshot it was prepared from. */
    public static final class Intent {
        /**
         * submit compares this against current by reference, so an equal but different snapshot
         * object does not qualify.
         */
        private final Snapshot observation;
        private final OwnerProfileEditClient.Command command;
        private Intent(Snapshot observation, OwnerProfileEditClient.Command command) {
            this.observation = observation;
            this.command = command;
        }
    }

    /** Result that may be presented only while its cycle and permit remain current. */
    public static final class Snapshot {
        public final Status status;
        public final OwnerProfileEditClient.Record record;
        /**
         * Copies storeRevision when the snapshot is completed; detached snapshots carry -1.
         */
        public final long sourceRevision;
        private final long cycle;
        private final long permit;
        /**
         * The pair and device accepted when this snapshot was built; submit passes them as the
         * expected values, so a save stops if either changed since the read.
         */
        private final ViewerSessionOwner.Pair pair;
        private final String device;

        private Snapshot(Status status, OwnerProfileEditClient.Record record, long cycle,
                long permit, ViewerSessionOwner.Pair pair, String device, long sourceRevision) {
            this.status = status;
            this.record = record;
            this.cycle = cycle;
            this.permit = permit;
            this.pair = pair;
            this.device = device;
            this.sourceRevision = sourceRevision;
        }
    }

    /**
     * Guards visible, cycle, permit, storeRevision, current and pending; busy is set inside it but
     * cleared outside it in finally blocks.
     */
    private final Object lock = new Object();
    private final AtomicBoolean busy = new AtomicBoolean();
    private final String base;
    private final ViewerSessionOwner.AtomicPairStore source;
    /**
     * Sampled at activate into storeRevision; any later change in its value makes live false for
     * the whole cycle.
     */
    private final LongSupplier revision;
    private boolean visible;
    private long cycle;
    /**
     * Incremented by activate, stop, the start of read and submit, and every completed snapshot,
     * so a snapshot stays presentable only until the next of these events.
     */
    private long permit;
    private long storeRevision;
    private Snapshot current;
    private Intent pending;

    public VerifiedOwnerProfileEdit(String base, ViewerSessionOwner.AtomicPairStore source, LongSupplier revision) {
        if (base == null || source == null || revision == null) throw new IllegalArgumentException("missing secure dependency");
        this.base = base;
        this.source = source;
        this.revision = revision;
    }

    /**
     * Returns the cycle token callers pass to read and clears any snapshot or intent left over.
     * Example: from cycle 0 it returns 1; after a stop moves it to 2, the next activate returns 3.
     */
    public long activate() {
        synchronized (lock) {
            visible = true;
            current = null;
            pending = null;
            permit++;
            storeRevision = revision.getAsLong();
            return ++cycle;
        }
    }

    /**
     * Moving cycle past the caller's token makes live fail at the next check inside a running
     * operation, so its result is CANCELLED instead of being stored.
     */
    public void stop() {
        synchronized (lock) {
            visible = false;
            current = null;
            pending = null;
            cycle++;
            permit++;
        }
    }

    public void onSessionChanged() { stop(); }

    /**
     * Callers must hold lock; an interrupted worker thread also counts as not live, which cancels
     * its operation.
     */
    private boolean live(long requested) {
        return visible && cycle == requested && storeRevision == revision.getAsLong()
                && !Thread.currentThread().isInterrupted();
    }

    private boolean active(long requested) {
        synchronized (lock) { return live(requested); }
    }

    private void requireActive(long requested) throws IOException {
        if (!active(requested)) throw new IOException("profile edit retired");
    }

    /**
     * Checking before and after the source read makes a read that overlaps stop throw IOException;
     * operation then calls complete, which sees the retired cycle and returns CANCELLED.
     */
    private ViewerSessionOwner.AtomicPairStore guarded(long requested) {
        // Exposes reads only; every mutation throws before returning.
        return new ViewerSessionOwner.AtomicPairStore() {
            @Override public ViewerSessionOwner.Record read() throws Exception {
                requireActive(requested);
                ViewerSessionOwner.Record r = source.read();
                requireActive(requested);
                return r;
            }
            @Override public void beginRefreshFence(ViewerSessionOwner.Pair p) { throw new UnsupportedOperationException("read only"); }
            @Override public void completeRefresh(ViewerSessionOwner.Pair a, ViewerSessionOwner.Pair b) { throw new UnsupportedOperationException("read only"); }
            @Override public void replaceFromTrustedIssuer(ViewerSessionOwner.Pair p) { throw new UnsupportedOperationException("read only"); }
            @Override public void clear() { throw new UnsupportedOperationException("read only"); }
        };
    }

    /**
     * Clears current and pending before querying, so an older snapshot can be neither presented
     * nor prepared while the query runs.
     */
    public Snapshot read(long requested) {
        synchronized (lock) {
            if (!live(requested)) return detached(Status.CANCELLED);
            if (!busy.compareAndSet(false, true)) return detached(Status.BUSY);
            current = null;
            pending = null;
            permit++;
        }
        // A null command makes operation query rather than save; busy is released even if
        // operation throws.
        try { return operation(requested, null, null, null); }
        finally { busy.set(false); }
    }

    /** Captures the current ready snapshot and its edit command for a later submit. */
    public Intent prepare(Snapshot snapshot, String target) throws OwnerProfileEditClient.EditException {
        // Any mismatch returns null rather than throwing. Only the exact current READY snapshot,
        // with an unchanged permit and no operation running, can produce an intent, and only one
        // intent may be pending. An EditException from building the command propagates without
        // setting pending.
        synchronized (lock) {
            if (snapshot == null || snapshot != current || snapshot.status != Status.READY || !live(snapshot.cycle)
                    || snapshot.permit != permit || busy.get() || pending != null) return null;
            pending = new Intent(snapshot, OwnerProfileEditClient.command(snapshot.record, target));
            return pending;
        }
    }

    public void cancel(Intent intent) {
        // A stale or foreign intent is ignored, so cancelling cannot drop a newer pending intent.
        synchronized (lock) { if (intent != null && intent == pending) pending = null; }
    }

    /**
     * The intent must still be pending and its snapshot still current with the same permit. Any
     * read, activate or stop since prepare therefore turns the submit into CANCELLED.
     */
    public Snapshot submit(Intent intent) {
        long requested;
        synchronized (lock) {
            if (intent == null || intent != pending || intent.observation != current
                    || !live(intent.observation.cycle) || intent.observation.permit != permit) {
                return detached(Status.CANCELLED);
            }
            if (!busy.compareAndSet(false, true)) return detached(Status.BUSY);
            requested = intent.observation.cycle;
            pending = null;
            current = null;
            // Bumping permit here stops the read snapshot from being presented while the save
            // runs.
            permit++;
        }
        try { return operation(requested, intent.command, intent.observation.pair, intent.observation.device); }
        finally { busy.set(false); }
    }

    /**
     * Checks run in this order: stored pair and refresh fence, read-only session restore, pair
     * unchanged by restore, device value, then the network call, then pair and device re-verified.
     * Liveness is re-checked between stages.
     */
    private Snapshot operation(long requested, OwnerProfileEditClient.Command command,
            ViewerSessionOwner.Pair expected, String expectedDevice) {
        try {
            ViewerSessionOwner.AtomicPairStore guardedStore = guarded(requested);
            ViewerSessionOwner.Record stored;
            try { stored = guardedStore.read(); }
            catch (Exception e) { return complete(requested, Status.STORAGE_UNAVAILABLE, null, null); }
            if (stored == null || stored.pair == null) return complete(requested, Status.GUEST, null, null);
            // Because && binds before ||, a fenced record always blocks; the expected pair is only
            // compared when submit supplied one.
            if (stored.refreshFenced || expected != null && !expected.equals(stored.pair)) {
                return complete(requested, Status.SESSION_UNVERIFIED, null, null);
            }
            // The device association and owner are built on the read-only guarded store, so
            // restore cannot change the stored pair.
            ViewerSessionWarmAssociation device = new ViewerSessionWarmAssociation(base, guardedStore);
            ViewerSessionHttpGateway gateway = new ViewerSessionHttpGateway(base);
            ViewerSessionOwner owner = new ViewerSessionOwner(guardedStore, device, gateway, device, gateway);
            ViewerSessionOwner.Outcome outcome = owner.restore();
            if (outcome != ViewerSessionOwner.Outcome.READY || !active(requested)) return complete(requested, Status.SESSION_UNVERIFIED, null, null);
            // The pair read before restore must still be the ready pair afterwards; if restore
            // ends on a different pair the result is SESSION_UNVERIFIED.
            ViewerSessionOwner.Pair acceptedPair = stored.pair;
            if (!acceptedPair.equals(owner.currentReadyPair())) return complete(requested, Status.SESSION_UNVERIFIED, null, null);
            String acceptedDevice;
            try { acceptedDevice = device.current(); }
            catch (Exception e) { return complete(requested, Status.SESSION_UNVERIFIED, null, null); }
            // On save only, the device must equal the value captured with the read snapshot.
            if (command != null && !acceptedDevice.equals(expectedDevice)) return complete(requested, Status.SESSION_UNVERIFIED, null, null);

            // The token supplier returns null once the cycle is retired or the ready pair differs
            // from the accepted one, checking liveness both before and after reading the pair.
            OwnerProfileEditClient client = new OwnerProfileEditClient(base, () -> {
                if (!active(requested)) return null;
                ViewerSessionOwner.Pair live = owner.currentReadyPair();
                if (!active(requested) || !acceptedPair.equals(live)) return null;
                return new FavoriteAccountPager.Tokens(live.accessToken, live.refreshToken);
            });
            OwnerProfileEditClient.Record saved;
            try {
                saved = command == null ? client.query() : client.save(command);
            } catch (OwnerProfileEditClient.EditException e) {
                // CONFLICT, UNKNOWN and SESSION_CHANGED map to their own statuses; every other
                // failure becomes UNAVAILABLE.
                Status status = e.failure == OwnerProfileEditClient.Failure.CONFLICT ? Status.CONFLICT
                        : e.failure == OwnerProfileEditClient.Failure.UNKNOWN ? Status.UNKNOWN
                        : e.failure == OwnerProfileEditClient.Failure.SESSION_CHANGED ? Status.SESSION_UNVERIFIED
                        : Status.UNAVAILABLE;
                return complete(requested, status, null, null);
            }
            // Returns a detached result directly rather than through complete, so current stays
            // null after the network call if the session moved on.
            if (!active(requested) || !acceptedPair.equals(owner.currentReadyPair())) return detached(Status.CANCELLED);
            try {
                // The device is verified against the pair again after the network call and must
                // still report the same value.
                if (!device.verify(acceptedPair) || !acceptedDevice.equals(device.current())) {
                    return complete(requested, Status.SESSION_UNVERIFIED, null, null);
                }
            } catch (Exception e) { return complete(requested, Status.SESSION_UNVERIFIED, null, null); }
            if (!active(requested) || !acceptedPair.equals(owner.currentReadyPair())) return detached(Status.CANCELLED);
            // Only READY and SAVED snapshots carry a record, pair and device; prepare accepts only
            // READY ones.
            return complete(requested, command == null ? Status.READY : Status.SAVED, saved, acceptedPair, acceptedDevice);
        } catch (RuntimeException e) {
            // An unexpected runtime failure during a save is reported as UNKNOWN, while one during
            // a read is reported as UNAVAILABLE.
            return complete(requested, command == null ? Status.UNAVAILABLE : Status.UNKNOWN, null, null);
        }
    }

    private Snapshot complete(long requested, Status status, OwnerProfileEditClient.Record record,
            ViewerSessionOwner.Pair pair) { return complete(requested, status, record, pair, null); }

    /**
     * Re-checks liveness under the lock before storing. Pre-incrementing permit makes the new
     * snapshot hold the latest value. Example: if read moved permit from 4 to 5, this snapshot
     * gets 6 and stays presentable until the next bump.
     */
    private Snapshot complete(long requested, Status status, OwnerProfileEditClient.Record record,
            ViewerSessionOwner.Pair pair, String device) {
        synchronized (lock) {
            if (!live(requested)) return detached(Status.CANCELLED);
            pending = null;
            current = new Snapshot(status, record, requested, ++permit, pair, device, storeRevision);
            return current;
        }
    }

    /**
     * The -1 cycle and permit never become current, so presentIfCurrent and prepare reject these
     * snapshots on the reference check.
     */
    private static Snapshot detached(Status status) {
        return new Snapshot(status, null, -1L, -1L, null, null, -1L);
    }

    /**
     * apply runs while holding the lock, so activate, stop and complete on other threads wait
     * until it returns.
     */
    public boolean presentIfCurrent(Snapshot snapshot, Runnable apply) {
        if (apply == null) throw new IllegalArgumentException("missing presentation");
        synchronized (lock) {
            if (snapshot == null || snapshot != current || !live(snapshot.cycle)
                    || snapshot.permit != permit) return false;
            apply.run();
            return true;
        }
    }

    /**
     * True only when both snapshots are READY and share the same pair, device and record userID.
     */
    public static boolean sameDraftOwner(Snapshot before, Snapshot after) {
        return before != null && after != null && before.status == Status.READY
                && after.status == Status.READY && before.pair != null && before.pair.equals(after.pair)
                && before.device != null && before.device.equals(after.device)
                && before.record != null && after.record != null
                && Objects.equals(before.record.userID, after.record.userID);
    }

    /**
     * sameDraftOwner is evaluated first, which guarantees both records are non-null before their
     * fields are read.
     */
    public static boolean sameDraftSource(Snapshot before, Snapshot after) {
        return sameDraftOwner(before, after)
                && Objects.equals(before.record.revision, after.record.revision)
                && Objects.equals(before.record.updatedAt, after.record.updatedAt)
                && Objects.equals(before.record.displayName, after.record.displayName);
    }
}
