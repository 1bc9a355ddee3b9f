/*
 * Combines a wallet read with the chosen interface language into one snapshot that belongs to a
 * single page cycle. activate() opens a cycle and returns its number, and query(cycle) resolves
 * the language and then queries the wallet through a read-only wrapper of the session store. The
 * wrapper refuses reads once that cycle is closed. Each published Snapshot is stamped with its
 * cycle and permit, and presentIfCurrent runs a presentation only while that snapshot is still the
 * latest. stop, session changes and wallet invalidation clear the snapshot, bump the permit and
 * notify listeners.
 */
package com.drabedex.viewer.data;

import com.drabedex.viewer.preferences.UiLanguageDraft;
import com.drabedex.viewer.security.ViewerSessionOwner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Current-page /me read: wallet snapshot plus the chosen interface language. */
public final class VerifiedMeRead {
    /**
     * ioLock lets only one query run at a time, so readingCycle belongs to that query;
     * presentationLock guards active, cycle, permit and current.
     */
    private final Object ioLock = new Object();
    private final Object presentationLock = new Object();
    private final ViewerSessionOwner.AtomicPairStore store;
    private final VerifiedWalletRead wallet;
    private final UiLanguageDraft.Store language;
    private final List<String> systemTags;
    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * cycle moves on activate and stop, and permit moves on every publish and invalidation, so a
     * snapshot stays current only until the next of either.
     */
    private Snapshot current;
    private long cycle;
    private long permit;
    private boolean active;
    /**
     * Volatile because requireCurrentRead reads it outside both locks.
     */
    private volatile long readingCycle;

    public VerifiedMeRead(String baseUrl, ViewerSessionOwner.AtomicPairStore source,
            UiLanguageDraft.Store language, List<String> systemTags) {
        if (source == null || language == null) throw new IllegalArgumentException("missing read source");
        this.language = language;
        // Copied so later changes to the caller's list do not reach language loading; null stays
        // null.
        this.systemTags = systemTags == null ? null : new ArrayList<>(systemTags);
        // read-only view of the source store; every read is bound to the current page cycle,
        // and refresh/fence/replace/clear are rejected
        this.store = new ViewerSessionOwner.AtomicPairStore() {
            @Override public ViewerSessionOwner.Record read() throws Exception {
                // Checking before and after the source read makes a read that spans a stop or a
                // new cycle fail instead of returning a stale record.
                requireCurrentRead();
                ViewerSessionOwner.Record record = source.read();
                requireCurrentRead();
                return record;
            }
            @Override public void beginRefreshFence(ViewerSessionOwner.Pair expected) {
                throw new UnsupportedOperationException("read only");
            }
            @Override public void completeRefresh(ViewerSessionOwner.Pair expected,
                    ViewerSessionOwner.Pair replacement) {
                throw new UnsupportedOperationException("read only");
            }
            @Override public void replaceFromTrustedIssuer(ViewerSessionOwner.Pair replacement) {
                throw new UnsupportedOperationException("read only");
            }
            @Override public void clear() {
                throw new UnsupportedOperationException("read only");
            }
        };
        this.wallet = new VerifiedWalletRead(baseUrl, this.store);
        // Wallet invalidation drops current and bumps permit, so every snapshot already handed out
        // then fails presentIfCurrent.
        this.wallet.addInvalidationListener(() -> {
            synchronized (presentationLock) {
                current = null;
                permit++;
            }
            // Listeners run after presentationLock is released.
            notifyInvalidated();
        });
    }

    public void addInvalidationListener(Runnable listener) {
        if (listener == null) throw new IllegalArgumentException("missing listener");
        // Registering the same listener twice keeps a single entry.
        listeners.addIfAbsent(listener);
    }

    public void removeInvalidationListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void notifyInvalidated() {
        // A listener's RuntimeException is swallowed so the remaining listeners still run.
        for (Runnable listener : listeners)
            try { listener.run(); } catch (RuntimeException ignored) {}
    }

    /**
     * For example, the first activate returns 1 and stop moves cycle to 2, so query(1) then
     * returns null; the next activate returns 3.
     */
    public long activate() {
        synchronized (presentationLock) {
            active = true;
            current = null;
            permit++;
            return ++cycle;
        }
    }

    /**
     * Bumping cycle here means no cycle number handed out earlier can match again.
     */
    public void stop() {
        synchronized (presentationLock) {
            active = false;
            current = null;
            cycle++;
            permit++;
        }
        notifyInvalidated();
    }

    public void onSessionChanged() {
        stop();
    }

    private boolean active(long expected) {
        synchronized (presentationLock) {
            return active && cycle == expected;
        }
    }

    private void requireCurrentRead() {
        // An interrupted thread counts as a closed read.
        if (Thread.currentThread().isInterrupted() || !active(readingCycle))
            throw new IllegalStateException("page read closed");
    }

    public Snapshot query(long expected) {
        return query(expected, null);
    }

    /**
     * Returns null if the cycle is closed or the thread is interrupted at any of the three checks.
     */
    public Snapshot query(long expected, String checkedLanguage) {
        synchronized (ioLock) {
            if (!active(expected) || Thread.currentThread().isInterrupted()) return null;
            // Set before the wallet query so the store wrapper checks reads against this query's
            // cycle.
            readingCycle = expected;
            String choice = checkedLanguage;
            // A null or unsupported checkedLanguage falls back to the stored choice; a load
            // failure leaves the language null.
            if (!UiLanguageDraft.supported(choice)) {
                choice = null;
                try {
                    choice = UiLanguageDraft.load(language, systemTags).selected();
                } catch (IOException | RuntimeException ignored) { /* no language chosen */ }
            }
            // Rechecked because loading the language may outlast a stop.
            if (!active(expected) || Thread.currentThread().isInterrupted()) return null;
            VerifiedWalletRead.Snapshot result = wallet.query();

            synchronized (presentationLock) {
                if (!active || cycle != expected || Thread.currentThread().isInterrupted()) return null;
                // A READY result that the wallet refuses to present yields null rather than a
                // snapshot.
                if (result.status == VerifiedWalletRead.Status.READY
                        && !wallet.canPresent(result)) return null;
                // The new permit makes any earlier snapshot of the same cycle stale.
                permit++;
                current = new Snapshot(result, choice, expected, permit);
                return current;
            }
        }
    }

    /** Runs presentation only if snapshot is the current one of the live cycle and permit;
     *  ready wallet snapshots are delegated to the wallet read. */
    public boolean presentIfCurrent(Snapshot snapshot, Runnable presentation) {
        if (presentation == null) throw new IllegalArgumentException("missing presentation");
        synchronized (presentationLock) {
            if (!active || snapshot == null || current != snapshot
                    || cycle != snapshot.cycle || permit != snapshot.permit) return false;
            // READY snapshots must also pass the wallet's own currency check, which runs while
            // presentationLock is held.
            if (snapshot.status == VerifiedWalletRead.Status.READY)
                return wallet.presentIfCurrent(snapshot.wallet, presentation);
            presentation.run();
            return true;
        }
    }

    /**
     * Exposes status, balance and language; the wallet snapshot, cycle and permit stay private for
     * presentIfCurrent.
     */
    public static final class Snapshot {
        private final VerifiedWalletRead.Snapshot wallet;
        private final long cycle, permit;
        public final VerifiedWalletRead.Status status;
        public final OwnerWalletClient.Balance balance;
        public final String interfaceLanguage;

        private Snapshot(VerifiedWalletRead.Snapshot wallet, String language, long cycle, long permit) {
            this.wallet = wallet;
            status = wallet.status;
            balance = wallet.balance;
            interfaceLanguage = language;
            this.cycle = cycle;
            this.permit = permit;
        }
    }
}
