/*
 * Reads the VIP record of the current session pair and publishes a page-scoped snapshot only if
 * identity, device and stored pair stay unchanged throughout. activate records the
 * SessionPairChanges revision, and live() closes the read by itself once that revision has moved.
 * query lets one caller through at a time and clears the previous snapshot. It reports GUEST when
 * no pair is stored. Otherwise every client call gets tokens from a source that rereads and
 * compares the captured pair, with identity and device fetched before and after the VIP record.
 * Any failure becomes an ERROR snapshot, and presentIfCurrent matches the snapshot against the
 * live cycle and permit.
 */
package com.drabedex.viewer.data;

import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerSessionOwner;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** VIP read bound to the current session pair; every client call rereads and checks the captured pair. */
public final class VerifiedMeVIPRead {
    private final Object presentationLock = new Object();
    /**
     * Lets only one query run at a time across threads; a concurrent caller gets a BUSY snapshot.
     */
    private final AtomicBoolean reading = new AtomicBoolean();
    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final String baseUrl;
    private final ViewerSessionOwner.AtomicPairStore store;
    /**
     * sessionRevision is the SessionPairChanges revision captured at activate; cycle and permit
     * work as in the page read, with permit also bumped on each publish.
     */
    private long cycle, permit, sessionRevision;
    private Snapshot current;
    private boolean active;

    public VerifiedMeVIPRead(String baseUrl, ViewerSessionOwner.AtomicPairStore store) {
        if (store == null) throw new IllegalArgumentException("missing real pair source");
        this.baseUrl = baseUrl;
        this.store = store;
    }
    /**
     * GUEST means no stored pair, BUSY another query in flight, ERROR any failed or changed read.
     */
    public enum Status { GUEST, RECORD, NO_CURRENT_PERIOD, ERROR, BUSY }
    public static final class Snapshot {
        public final Status status; public final OwnerVIPClient.Record record;
        public final String publicUserID, sessionID, deviceID;
        private final long cycle, permit;
        private Snapshot(Status status, OwnerVIPClient.Record record, String userID, String sessionID,
                String deviceID, long cycle, long permit) {
            this.status = status; this.record = record; publicUserID = userID;
            this.sessionID = sessionID; this.deviceID = deviceID;
            this.cycle = cycle; this.permit = permit;
        }
    }

    public void addInvalidationListener(Runnable listener) {
        if (listener == null) throw new IllegalArgumentException("missing listener");
        listeners.addIfAbsent(listener);
    }
    public void removeInvalidationListener(Runnable listener) { listeners.remove(listener); }
    private void notifyInvalidated() {
        for (Runnable listener : listeners) try { listener.run(); } catch (RuntimeException ignored) {}
    }
    public long activate() {
        synchronized (presentationLock) { active = true; current = null;
            // The captured revision lets live() detect a session pair change that happened after
            // activation.
            sessionRevision = SessionPairChanges.revision(); permit++; return ++cycle; }
    }
    public void stop() {
        synchronized (presentationLock) { active = false; current = null; cycle++; permit++; }
        notifyInvalidated();
    }
    public void onSessionChanged() { stop(); }
    /** Closes the read when the session pair changed since activation; caller holds presentationLock. */
    private boolean live(long expected) {
        boolean wasActive = active;
        // For example, if activate captured revision 5 and the revision is now 6, the first live()
        // call clears active, bumps cycle and permit and returns false, and later calls stay false
        // until activate; unlike stop, no listeners are notified here.
        if (wasActive && sessionRevision != SessionPairChanges.revision()) {
            active = false; current = null; cycle++; permit++;
        }
        return active && cycle == expected && !Thread.currentThread().isInterrupted();
    }
    private void requireActive(long expected) {
        synchronized (presentationLock)
        { if (!live(expected)) throw new IllegalStateException("VIP page read closed"); }
    }

    private ViewerSessionOwner.Record read(long expected) throws Exception {
        // Checked before and after so a store read spanning a close is rejected.
        requireActive(expected); ViewerSessionOwner.Record value = store.read();
        requireActive(expected); return value;
    }
    private static boolean same(ViewerSessionOwner.Record record, ViewerSessionOwner.Pair pair) {
        // Matches only a present, unfenced record whose pair equals the captured one.
        return record != null && !record.refreshFenced && pair.equals(record.pair);
    }
    private Snapshot publish(long expected, Status status, OwnerVIPClient.Record record,
            CurrentSessionRestoreClient.Identity identity,
            CurrentSessionDeviceContextClient.DeviceContext association) {
        // Returns null once the read is closed; ++permit makes the new snapshot the only current
        // one.
        synchronized (presentationLock) { if (!live(expected)) return null;
            current = new Snapshot(status, record,
                    identity == null ? null : identity.publicUserID,
                    identity == null ? null : identity.sessionID,
                    association == null ? null : association.deviceID, expected, ++permit);
            return current; }
    }

    /** Reads identity and device before and after the VIP record and publishes only if all still match. */
    public Snapshot query(long expected) {
        // A closed read returns null rather than throwing.
        try { requireActive(expected); }
        catch (IllegalStateException ignored) { return null; }

        if (!reading.compareAndSet(false, true))
            return new Snapshot(Status.BUSY, null, null, null, null, expected, -1L);
        try {
            // The previous snapshot is cleared before any network call so it cannot be presented
            // while this read runs.
            synchronized (presentationLock) { if (!live(expected)) return null; current = null; permit++; }
            notifyInvalidated();
            ViewerSessionOwner.Record initial = read(expected);
            if (initial == null) {
                // Absence is confirmed by a second read; a pair appearing in between throws and
                // ends as ERROR.
                if (read(expected) != null) throw new IllegalStateException("missing pair changed");
                return publish(expected, Status.GUEST, null, null, null);
            }
            if (initial.pair == null || initial.refreshFenced) throw new IllegalStateException("pair unavailable");
            final ViewerSessionOwner.Pair captured = initial.pair;
            // Each token request rereads the store and throws if the pair is gone, fenced or
            // different, so every client call is tied to the captured pair.
            FavoriteAccountPager.SessionSource complete = () -> {
                if (!same(read(expected), captured)) throw new IllegalStateException("complete pair changed");
                return new FavoriteAccountPager.Tokens(captured.accessToken, captured.refreshToken);
            };
            CurrentSessionRestoreClient.Identity beforeIdentity =
                    new CurrentSessionRestoreClient(baseUrl, complete).restore();
            CurrentSessionDeviceContextClient.DeviceContext beforeContext =
                    new CurrentSessionDeviceContextClient(baseUrl, complete).query();
            // Identity and device context must name the same user and session.
            requireAssociation(beforeIdentity, beforeContext);
            OwnerVIPClient.Record record = new OwnerVIPClient(baseUrl, complete).query();
            CurrentSessionRestoreClient.Identity afterIdentity =
                    new CurrentSessionRestoreClient(baseUrl, complete).restore();
            CurrentSessionDeviceContextClient.DeviceContext afterContext =
                    new CurrentSessionDeviceContextClient(baseUrl, complete).query();
            requireAssociation(afterIdentity, afterContext);
            // Compares the identity and device from before and after the record, checks that the
            // record belongs to the same user and confirms that the store still holds the captured
            // pair.
            if (!beforeIdentity.publicUserID.equals(afterIdentity.publicUserID)
                    || !beforeIdentity.sessionID.equals(afterIdentity.sessionID)
                    || !beforeContext.deviceID.equals(afterContext.deviceID)
                    || !beforeIdentity.publicUserID.equals(record.publicUserID)
                    || !same(read(expected), captured))
                throw new IllegalStateException("VIP owner association changed");
            // NO_CURRENT_PERIOD only when both currentPeriod and currentSubscription are null.
            return publish(expected,
                    record.currentPeriod == null && record.currentSubscription == null ? Status.NO_CURRENT_PERIOD
                    : Status.RECORD, record, afterIdentity, afterContext);
        } catch (Exception publicProjectionOnly) {
            // Any exception, including a closed read, ends as an ERROR snapshot with no identity,
            // or null once closed; the reading flag is cleared on every exit.
            return publish(expected, Status.ERROR, null, null, null);
        } finally { reading.set(false); }
    }

    private static void requireAssociation(
            CurrentSessionRestoreClient.Identity identity,
            CurrentSessionDeviceContextClient.DeviceContext context) {
        // Throws when identity and device context disagree on user or session, which the caller
        // turns into ERROR.
        if (!identity.publicUserID.equals(context.publicUserID)
                || !identity.sessionID.equals(context.sessionID))
            throw new IllegalStateException("current identity/device mismatch");
    }

    /** Runs presentation only if snapshot is the current one of the live cycle and permit. */
    public boolean presentIfCurrent(Snapshot snapshot, Runnable presentation) {
        if (presentation == null) throw new IllegalArgumentException("missing presentation");
        synchronized (presentationLock) {
            // live() may also close the read here if the session revision has moved.
            if (snapshot == null || !live(snapshot.cycle) || current != snapshot
                    || permit != snapshot.permit)
                return false;
            presentation.run();
            return true;
        }
    }
}
