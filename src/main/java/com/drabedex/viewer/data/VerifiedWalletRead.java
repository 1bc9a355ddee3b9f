/*
 * Reads the wallet balance only for a session pair that has been confirmed ready, and lets the UI
 * show a result only while nothing has invalidated it. query reads the stored record through a
 * read-only wrapper. If a refreshable source is present, it also runs a restore and checks any
 * rotation. It then builds a ViewerSessionOwner once, requires it to report READY with the same
 * pair, and asks OwnerWalletClient for the balance. A generation counter and a ready flag, guarded
 * by presentationLock, tie each Snapshot to the moment it was issued; invalidate bumps the counter
 * and canPresent/presentIfCurrent compare against it.
 */
package com.drabedex.viewer.data;

import com.drabedex.viewer.security.ViewerSessionHttpGateway;
import com.drabedex.viewer.security.ViewerSessionOwner;
import com.drabedex.viewer.security.ViewerSessionReadyBridge;
import com.drabedex.viewer.security.ViewerSessionWarmAssociation;
import com.drabedex.viewer.sessionworkspace.SessionWorkspaceRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** Presentation-owned read of already-ready wallet account truth. */
public final class VerifiedWalletRead {
    public enum Status { SIGNED_OUT, SESSION_UNVERIFIED, STORAGE_UNAVAILABLE, UNAVAILABLE, READY }
    private final String baseUrl;
    private final FavoriteAccountPager.SessionSource refreshSource;
    private final ViewerSessionOwner.AtomicPairStore store;
    private ViewerSessionOwner owner;
    /**
     * ready and generation change together under presentationLock; a Snapshot counts as current
     * only while ready is true and its generation still equals this counter.
     */
    private volatile boolean ready;
    private final AtomicLong generation = new AtomicLong();
    private final Object presentationLock = new Object();
    private final Object listenerLock = new Object();
    private final List<Runnable> listeners = new ArrayList<>();
    /**
     * With no refresh source, query reads the store directly and skips the restore and rotation
     * checks.
     */
    public VerifiedWalletRead(String baseUrl, ViewerSessionOwner.AtomicPairStore store) { this(baseUrl, store, null); }
    public VerifiedWalletRead(String baseUrl,
            ViewerSessionOwner.AtomicPairStore store,
            FavoriteAccountPager.SessionSource refreshSource) {
        if (store == null) throw new IllegalArgumentException("missing secure pair store");
        this.baseUrl = baseUrl;
        this.refreshSource = refreshSource;
        // Only read is delegated to the given store; every fence, refresh, replace or clear call
        // throws, so the owner and warm association built from this wrapper cannot write the pair
        // through it.
        this.store = new ViewerSessionOwner.AtomicPairStore() {
            @Override public ViewerSessionOwner.Record read() throws Exception {
                // The interrupt is checked both before and after the read, so a cancelled thread
                // gets an exception instead of a record.
                if (Thread.currentThread().isInterrupted()) throw new IllegalStateException("read cancelled");
                ViewerSessionOwner.Record current = refreshSource instanceof CurrentSessionRestoreClient.RefreshableSessionSource
                        ? SessionWorkspaceRuntime.captureSession(store::read)
                        : store.read();
                if (Thread.currentThread().isInterrupted()) throw new IllegalStateException("read cancelled");
                return current;
            }
            @Override public void beginRefreshFence(ViewerSessionOwner.Pair pair) {
                throw new UnsupportedOperationException("read only");
            }
            @Override public void completeRefresh(ViewerSessionOwner.Pair fenced,
                    ViewerSessionOwner.Pair replacement) {
                throw new UnsupportedOperationException("read only");
            }
            @Override public void replaceFromTrustedIssuer(ViewerSessionOwner.Pair replacement) {
                throw new UnsupportedOperationException("read only");
            }
            @Override public void clear() { throw new UnsupportedOperationException("read only"); }
        };
    }

    public void addInvalidationListener(Runnable listener) {
        if (listener == null) throw new IllegalArgumentException("missing listener");
        // The contains check keeps each listener once; adding the same Runnable again does
        // nothing.
        synchronized (listenerLock) { if (!listeners.contains(listener)) listeners.add(listener); }
    }

    public void removeInvalidationListener(Runnable listener) {
        synchronized (listenerLock) { listeners.remove(listener); }
    }

    /**
     * The flag and counter are changed under presentationLock, so canPresent never sees one change
     * without the other. Listeners run from a copy taken under listenerLock, outside both locks,
     * so a listener may add or remove listeners. A RuntimeException from one listener is swallowed
     * so the later ones still run.
     */
    private void invalidate() {
        synchronized (presentationLock) {
            ready = false;
            generation.incrementAndGet();
        }
        List<Runnable> snapshot;
        synchronized (listenerLock) { snapshot = new ArrayList<>(listeners); }
        for (Runnable listener : snapshot) {
            try { listener.run(); } catch (RuntimeException ignored) { }
        }
    }


    /**
     * Synchronized, so only one query runs per instance at a time. It invalidates first, so any
     * earlier snapshot stops being presentable at once. Every early return goes through
     * unavailable, which invalidates again.
     */
    public synchronized Snapshot query() {
        invalidate();
        com.drabedex.viewer.security.ViewerSessionOwner.Record stored;
        try {
            stored = store.read();
        } catch (Exception storageProblem) {
            return unavailable(Status.STORAGE_UNAVAILABLE);
        }
        if (stored == null || stored.pair == null) return unavailable(Status.SIGNED_OUT);
        if (stored.refreshFenced) return unavailable(Status.SESSION_UNVERIFIED);
        if (Thread.currentThread().isInterrupted()) return unavailable(Status.UNAVAILABLE);
        // After the restore the record is read again. If the pair changed, refreshRead on the old
        // tokens must return exactly the new stored pair, and both tokens must differ from the old
        // ones. Example: old (a1,r1) and stored (a2,r2) needs rotated (a2,r2); a stored (a2,r1)
        // fails because the refresh token did not change.
        if (refreshSource instanceof CurrentSessionRestoreClient.RefreshableSessionSource) {
            com.drabedex.viewer.security.ViewerSessionOwner.Pair before = stored.pair;
            try {
                new CurrentSessionRestoreClient(baseUrl, refreshSource).restore();
                stored = store.read();
                if (stored == null || stored.refreshFenced || stored.pair == null) {
                    return unavailable(Status.SESSION_UNVERIFIED);
                }
                if (!before.equals(stored.pair)) {
                    FavoriteAccountPager.Tokens rotated =
                            ((CurrentSessionRestoreClient.RefreshableSessionSource) refreshSource).refreshRead(
                                    before.accessToken, before.refreshToken);
                    if (!same(stored.pair, rotated)
                            || before.accessToken.equals(stored.pair.accessToken)
                            || before.refreshToken.equals(stored.pair.refreshToken)) {
                        return unavailable(Status.SESSION_UNVERIFIED);
                    }
                }
            } catch (Exception unavailable) {
                // Any exception from the restore, the re-read or the rotation check is reported as
                // SESSION_UNVERIFIED.
                return unavailable(Status.SESSION_UNVERIFIED);
            }
        }
        // The owner is built on the first query that gets this far and is reused after that; its
        // invalidations are forwarded to invalidate. If construction fails, owner stays null, so
        // the next query tries again.
        if (owner == null) {
            try {
                ViewerSessionWarmAssociation warm = new ViewerSessionWarmAssociation(baseUrl, store);
                ViewerSessionHttpGateway gateway = new ViewerSessionHttpGateway(baseUrl);
                owner = new ViewerSessionOwner(store, warm, gateway, warm, gateway);
                owner.addInvalidationListener(this::invalidate);
            } catch (IllegalArgumentException problem) {
                return unavailable(Status.UNAVAILABLE);
            }
        }
        // STORAGE_UNAVAILABLE maps to itself; REJECTED, FENCED, BLOCKED and SUPERSEDED map to
        // SESSION_UNVERIFIED; any other non-READY outcome maps to UNAVAILABLE.
        final ViewerSessionOwner.Outcome session = owner.restore();
        if (session != ViewerSessionOwner.Outcome.READY) {
            return unavailable(session == ViewerSessionOwner.Outcome.STORAGE_UNAVAILABLE
                    ? Status.STORAGE_UNAVAILABLE
                    : session == ViewerSessionOwner.Outcome.REJECTED
                    || session == ViewerSessionOwner.Outcome.FENCED
                    || session == ViewerSessionOwner.Outcome.BLOCKED
                    || session == ViewerSessionOwner.Outcome.SUPERSEDED
                    ? Status.SESSION_UNVERIFIED : Status.UNAVAILABLE);
        }
        // The balance is only read for the exact pair the owner reports as ready.
        final ViewerSessionOwner.Pair expected = owner.currentReadyPair();
        // stored.pair is the record re-read after the restore when a refreshable source exists,
        // and the first read otherwise.
        if (expected == null || !expected.equals(stored.pair)) {
            return unavailable(Status.SESSION_UNVERIFIED);
        }
        if (Thread.currentThread().isInterrupted()) return unavailable(Status.UNAVAILABLE);
        // The single-element arrays let the anonymous source below replace the verified pair and
        // the captured generation.
        final long[] requestGeneration = new long[1];
        final ViewerSessionOwner.Pair[] verified = new ViewerSessionOwner.Pair[] { expected };
        // The flag is set and the generation captured together; the result stays acceptable only
        // if no invalidate runs between here and the final check.
        synchronized (presentationLock) {
            ready = true;
            requestGeneration[0] = generation.get();
        }
        try {
            FavoriteAccountPager.SessionSource walletSessions =
                    ViewerSessionReadyBridge.readySessions(owner);
            if (refreshSource instanceof CurrentSessionRestoreClient.RefreshableSessionSource) {
                walletSessions = new CurrentSessionRestoreClient.RefreshableSessionSource() {
                    // Tokens are handed out only while the owner's ready pair is still the
                    // verified one; otherwise the wallet client gets null.
                    @Override public FavoriteAccountPager.Tokens current() {
                        ViewerSessionOwner.Pair pair = owner.currentReadyPair();
                        return pair == null || !pair.equals(verified[0]) ? null :
                                new FavoriteAccountPager.Tokens(
                                        pair.accessToken, pair.refreshToken);
                    }
                    // Only the verified pair may be refreshed. The delegated result must replace
                    // both tokens, match refreshSource.current(), and be confirmed by a READY
                    // restore of the owner with that same pair; any failure returns null. On
                    // success the new pair becomes the verified one and the generation is captured
                    // again, so the final check accepts the rotated pair.
                    @Override public FavoriteAccountPager.Tokens
                            refreshRead(String access, String refresh) throws Exception {
                        ViewerSessionOwner.Pair before = verified[0];
                        if (!before.accessToken.equals(access) || !before.refreshToken.equals(refresh)) return null;
                        FavoriteAccountPager.Tokens next =
                                ((CurrentSessionRestoreClient.RefreshableSessionSource) refreshSource).refreshRead(access, refresh);
                        if (next == null || access.equals(next.access) || refresh.equals(next.refresh)
                                || !same(new ViewerSessionOwner.Pair(next.access, next.refresh),
                                        refreshSource.current())
                                || Thread.currentThread().isInterrupted()
                                || owner.restore() != ViewerSessionOwner.Outcome.READY) return null;
                        ViewerSessionOwner.Pair after = owner.currentReadyPair();
                        if (after == null || !same(after, next)) return null;
                        synchronized (presentationLock) {
                            verified[0] = after;
                            ready = true;
                            requestGeneration[0] = generation.get();
                        }
                        return next;
                    }
                };
            }
            OwnerWalletClient.Balance balance =
                    new OwnerWalletClient(baseUrl, walletSessions).query();
            if (Thread.currentThread().isInterrupted()) return unavailable(Status.UNAVAILABLE);
            // After the call the verified pair must still be the owner's ready pair, and no
            // invalidation may have occurred since the generation was captured.
            if (!verified[0].equals(owner.currentReadyPair())
                    || requestGeneration[0] != generation.get()) {
                return unavailable(Status.SESSION_UNVERIFIED);
            }
            return new Snapshot(Status.READY, balance, requestGeneration[0]);
        } catch (OwnerWalletClient.WalletException error) {
            // UNAUTHENTICATED becomes SESSION_UNVERIFIED; any other wallet failure becomes
            // UNAVAILABLE.
            return unavailable(error.failure == OwnerWalletClient.Failure.UNAUTHENTICATED
                    ? Status.SESSION_UNVERIFIED : Status.UNAVAILABLE);
        }
    }

    /**
     * Returns false if either side is null; both tokens must match.
     */
    private static boolean same(ViewerSessionOwner.Pair pair,
            FavoriteAccountPager.Tokens tokens) {
        return pair != null && tokens != null && pair.accessToken.equals(tokens.access)
                && pair.refreshToken.equals(tokens.refresh);
    }

    /**
     * The snapshot carries the post-invalidation generation, but its non-READY status and null
     * balance keep it from ever being current.
     */
    private Snapshot unavailable(final Status status) {
        invalidate();
        return new Snapshot(status, null, generation.get());
    }


    public boolean canPresent(Snapshot snapshot) {
        synchronized (presentationLock) {
            return current(snapshot);
        }
    }

    /**
     * The presentation runs while holding presentationLock, so an invalidate waits until it
     * finishes and cannot slip in between the check and the run.
     */
    public boolean presentIfCurrent(Snapshot snapshot, Runnable presentation) {
        if (presentation == null) throw new IllegalArgumentException("missing presentation");
        synchronized (presentationLock) {
            if (!current(snapshot)) return false;
            presentation.run();
            return true;
        }
    }

    /**
     * All five conditions must hold: non-null, READY, a balance, the ready flag set, and a
     * matching generation.
     */
    private boolean current(Snapshot snapshot) {
        return snapshot != null && snapshot.status == Status.READY && snapshot.balance != null
                && ready && snapshot.generation == generation.get();
    }

    public static final class Snapshot {
        public final Status status;
        public final OwnerWalletClient.Balance balance;
        private final long generation;
        /**
         * The constructor and the generation field are private, so only this class can create a
         * snapshot or set its generation.
         */
        private Snapshot(Status status, OwnerWalletClient.Balance balance, long generation) {
            this.status = status; this.balance = balance; this.generation = generation;
        }
    }
}
