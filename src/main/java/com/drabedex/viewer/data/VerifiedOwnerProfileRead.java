/*
 * Loads the owner profile read-only, and only after re-checking the stored session pair. Each
 * result is tied to a visibility cycle and a permit counter held under one lock. activate issues
 * the cycle token that query needs, and stop or onSessionChanged retires it. A query that finishes
 * after that returns CANCELLED instead of being stored. The reading flag allows one query at a
 * time, complete installs each result as current, and presentIfCurrent runs display code only for
 * that latest snapshot.
 */
package com.drabedex.viewer.data;

import com.drabedex.viewer.security.ViewerSessionHttpGateway;
import com.drabedex.viewer.security.ViewerSessionOwner;
import com.drabedex.viewer.security.ViewerSessionWarmAssociation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

/** Read-only owner profile loader bound to a verified session. */
public final class VerifiedOwnerProfileRead {
    public enum Status { READY, GUEST, SESSION_UNVERIFIED, STORAGE_UNAVAILABLE, UNAVAILABLE, CANCELLED, BUSY }

    /** Profile result valid only for its issuing cycle and permit. */
    public static final class Snapshot {
        public final Status status;
        /**
         * Non-null only when status is READY, because complete discards the profile for every
         * other status.
         */
        public final OwnerProfileClient.Record profile;
        private final long cycle;
        private final long permit;

        private Snapshot(Status status, OwnerProfileClient.Record profile, long cycle, long permit) {
            this.status = status;
            this.profile = profile;
            this.cycle = cycle;
            this.permit = permit;
        }
    }

    /**
     * Guards visible, cycle, activeRevision, permit and current; reading is set inside it but
     * cleared outside it.
     */
    private final Object presentationLock = new Object();
    private final AtomicBoolean reading = new AtomicBoolean();
    private final String baseUrl;
    private final ViewerSessionOwner.AtomicPairStore source;
    /**
     * Sampled into activeRevision at activate; a later change in its value makes live fail for the
     * rest of the cycle.
     */
    private final LongSupplier revision;

    private boolean visible;
    private long cycle;
    private long activeRevision;
    /**
     * Bumped by activate, stop, the start of each query and each completed snapshot, so only the
     * newest snapshot can match it.
     */
    private long permit;
    private Snapshot current;

    public VerifiedOwnerProfileRead(String baseUrl, ViewerSessionOwner.AtomicPairStore source,
            LongSupplier revision) {
        if (baseUrl == null || source == null || revision == null) {
            throw new IllegalArgumentException("missing secure dependency");
        }
        this.baseUrl = baseUrl;
        this.source = source;
        this.revision = revision;
    }

    /**
     * Returns the cycle token for query and clears any previous snapshot. Example: from cycle 0 it
     * returns 1.
     */
    public long activate() {
        synchronized (presentationLock) {
            visible = true;
            current = null;
            permit += 1L;
            activeRevision = revision.getAsLong();
            return ++cycle;
        }
    }

    /**
     * Advancing cycle invalidates the caller's token, so a running query ends CANCELLED at its
     * next liveness check.
     */
    public void stop() {
        synchronized (presentationLock) {
            visible = false;
            current = null;
            ++cycle;
            permit += 1L;
        }
    }

    public void onSessionChanged() { stop(); }

    /**
     * Callers must hold presentationLock; an interrupted thread also counts as not live.
     */
    private boolean live(long requested) {
        return visible && cycle == requested && activeRevision == revision.getAsLong()
                && !Thread.currentThread().isInterrupted();
    }

    private boolean active(long requested) {
        synchronized (presentationLock) {
            return live(requested);
        }
    }

    private void requireActive(long requested) throws IOException {
        if (!active(requested)) throw new IOException("profile read closed");
    }

    /**
     * Checking liveness before and after the source read makes a retired cycle throw IOException,
     * and every mutation throws, so the session objects built on this store can only read the
     * stored pair.
     */
    private ViewerSessionOwner.AtomicPairStore guardedStore(long requested) {
        return new ViewerSessionOwner.AtomicPairStore() {
            @Override public ViewerSessionOwner.Record read() throws Exception {
                requireActive(requested);
                ViewerSessionOwner.Record record = source.read();
                requireActive(requested);
                return record;
            }

            @Override public void beginRefreshFence(ViewerSessionOwner.Pair expected) {
                throw new UnsupportedOperationException("read only");
            }

            @Override public void completeRefresh(ViewerSessionOwner.Pair before,
                    ViewerSessionOwner.Pair after) {
                throw new UnsupportedOperationException("read only");
            }

            @Override public void replaceFromTrustedIssuer(ViewerSessionOwner.Pair pair) {
                throw new UnsupportedOperationException("read only");
            }

            @Override public void clear() {
                throw new UnsupportedOperationException("read only");
            }
        };
    }

    /**
     * Returns BUSY without waiting when another query runs; clearing current and bumping permit
     * keeps the previous snapshot from being presented meanwhile.
     */
    public Snapshot query(long requested) {
        synchronized (presentationLock) {
            if (!live(requested)) return detached(Status.CANCELLED);
            if (!reading.compareAndSet(false, true)) return detached(Status.BUSY);
            current = null;
            permit += 1L;
        }
        try {
            ViewerSessionOwner.AtomicPairStore cycleStore = guardedStore(requested);
            ViewerSessionOwner.Record stored;
            try {
                stored = cycleStore.read();
            } catch (Exception unavailable) {
                // complete reports CANCELLED instead when the failure came from the cycle being
                // retired.
                return complete(requested, Status.STORAGE_UNAVAILABLE, null);
            }
            if (stored == null || stored.pair == null) {
                return complete(requested, Status.GUEST, null);
            }
            // A record marked as mid-refresh is not used for a profile request.
            if (stored.refreshFenced) {
                return complete(requested, Status.SESSION_UNVERIFIED, null);
            }

            ViewerSessionWarmAssociation warmDevice =
                    new ViewerSessionWarmAssociation(baseUrl, cycleStore);
            ViewerSessionHttpGateway gateway = new ViewerSessionHttpGateway(baseUrl);
            ViewerSessionOwner owner = new ViewerSessionOwner(cycleStore, warmDevice, gateway,
                    warmDevice, gateway);
            ViewerSessionOwner.Outcome outcome = owner.restore();
            // Retirement is checked before the outcome, so a stop during restore yields CANCELLED
            // even when restore failed.
            if (!active(requested)) return detached(Status.CANCELLED);
            if (outcome != ViewerSessionOwner.Outcome.READY) {
                // A storage failure during restore keeps its own status; any other non-READY
                // outcome becomes SESSION_UNVERIFIED.
                Status blocked = outcome == ViewerSessionOwner.Outcome.STORAGE_UNAVAILABLE
                        ? Status.STORAGE_UNAVAILABLE : Status.SESSION_UNVERIFIED;
                return complete(requested, blocked, null);
            }

            // The pair read before restore must still be the ready pair after it; a different pair
            // yields SESSION_UNVERIFIED.
            ViewerSessionOwner.Pair expected = stored.pair;
            if (!expected.equals(owner.currentReadyPair())) {
                return complete(requested, Status.SESSION_UNVERIFIED, null);
            }
            // The token supplier returns null once the cycle is retired or the ready pair no
            // longer equals the expected one.
            OwnerProfileClient client = new OwnerProfileClient(baseUrl, () -> {
                if (!active(requested)) return null;
                ViewerSessionOwner.Pair pair = owner.currentReadyPair();
                if (!active(requested) || !expected.equals(pair)) return null;
                return new FavoriteAccountPager.Tokens(pair.accessToken, pair.refreshToken);
            });
            OwnerProfileClient.Record profile;
            try {
                profile = client.query();
            } catch (OwnerProfileClient.ProfileException failure) {
                // Only UNAUTHENTICATED maps to SESSION_UNVERIFIED; any other profile failure
                // becomes UNAVAILABLE.
                Status status = failure.failure == OwnerProfileClient.Failure.UNAUTHENTICATED
                        ? Status.SESSION_UNVERIFIED : Status.UNAVAILABLE;
                return complete(requested, status, null);
            }
            // Re-checked after the network call, so a stop during the request returns a detached
            // CANCELLED and current stays null.
            if (!active(requested)) return detached(Status.CANCELLED);
            if (!expected.equals(owner.currentReadyPair())) {
                return complete(requested, Status.SESSION_UNVERIFIED, null);
            }
            return complete(requested, Status.READY, profile);
        } catch (RuntimeException bug) {
            return complete(requested, Status.UNAVAILABLE, null);
        } finally {
            // Cleared on every path, including early returns, so the next query can start.
            reading.set(false);
        }
    }

    /**
     * Re-checks liveness under the lock before storing. Pre-incrementing permit makes the new
     * snapshot hold the latest value. Example: with permit 7 after query started, this snapshot
     * gets 8.
     */
    private Snapshot complete(long requested, Status status, OwnerProfileClient.Record profile) {
        synchronized (presentationLock) {
            if (!live(requested)) return detached(Status.CANCELLED);
            current = new Snapshot(status,
                    status == Status.READY ? profile : null, requested, ++permit);
            return current;
        }
    }

    /**
     * The -1 cycle and permit never become current, so presentIfCurrent rejects these snapshots.
     */
    private static Snapshot detached(Status status) {
        return new Snapshot(status, null, -1L, -1L);
    }

    /** Runs the presentation and returns true only if this exact snapshot is still current. */
    public boolean presentIfCurrent(Snapshot snapshot, Runnable presentation) {
        // The presentation runs while holding the lock, so activate, stop and complete on other
        // threads wait until it returns.
        if (presentation == null) throw new IllegalArgumentException("missing presentation");
        synchronized (presentationLock) {
            if (snapshot == null || snapshot != current || !live(snapshot.cycle)
                    || snapshot.permit != permit) {
                return false;
            }
            presentation.run();
            return true;
        }
    }
}
