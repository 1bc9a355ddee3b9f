/*
 * Gates Favorite paging behind a live session check. refresh verifies the session, pins the token
 * pair it observed, and gives the pager a session source bound to that pair and to the current
 * generation. Every clear (a new refresh, a failure, invalidateAccount, stop or resume) bumps the
 * generation and stops the active pager. Late results from an older request are therefore dropped,
 * and its bound sources throw. The lock guards only this state, while verification, pager creation
 * and paging run outside it.
 */
package com.drabedex.viewer.data;

import com.drabedex.viewer.data.CurrentSessionRestoreClient.RefreshableSessionSource;
import com.drabedex.viewer.data.FavoriteAccountPager.SessionSource;
import com.drabedex.viewer.data.FavoriteAccountPager.Snapshot;
import com.drabedex.viewer.data.FavoriteAccountPager.Status;
import com.drabedex.viewer.data.FavoriteAccountPager.Tokens;

import java.util.Collections;

/** Public viewer coordinator: only live authentication bootstraps Favorite paging. */
public final class VerifiedFavoriteLibrary {
    private final SessionSource sessions;
    private final Verifier verifier;
    private final PageFactory pages;
    /**
     * Incremented by every clear; a request captures it and may change state only while it is
     * unchanged.
     */
    private int generation;
    private boolean visible = true;
    private FavoriteAccountPager activePager;
    private Tokens verifiedPair;
    /**
     * Status reported by snapshot while no pager is active.
     */
    private Status pending = Status.UNAVAILABLE;

    public VerifiedFavoriteLibrary(String baseUrl, SessionSource sessions) {
        // Only whether restore throws matters; its identity result is discarded.
        this(sessions, () -> new CurrentSessionRestoreClient(baseUrl, sessions).restore(),
                session -> new FavoriteAccountPager(baseUrl, session));
    }

    VerifiedFavoriteLibrary(SessionSource sessions, Verifier verifier, PageFactory pages) {
        if (sessions == null || verifier == null || pages == null) {
            throw new IllegalArgumentException("missing library dependency");
        }
        this.sessions = sessions;
        this.verifier = verifier;
        this.pages = pages;
    }

    interface Verifier {
        void verify() throws Exception;
    }

    interface PageFactory {
        FavoriteAccountPager create(SessionSource session);
    }

    public void refresh(String market, String locale) {
        final int request;
        synchronized (this) {
            if (!visible) return;
            // Clearing first stops any earlier pager and shows LOADING until this request
            // publishes a pager or fails.
            clearLocked(Status.LOADING);
            request = generation;
        }
        if (!FavoriteCatalogClient.validMarket(market)
                || !FavoriteCatalogClient.validLocale(locale)) {
            fail(request, Status.ERROR);
            return;
        }
        Tokens bootstrap = currentOrNull();
        if (bootstrap == null) { fail(request, Status.UNAVAILABLE); return; }
        try { verifier.verify(); }
        catch (Exception error) { fail(request, Status.UNAVAILABLE); return; }
        Tokens afterVerify = currentOrNull();
        final Tokens verifiedTokens;
        // An unchanged pair is pinned as is. Otherwise the change must be a rotation from the
        // bootstrap pair that produced exactly the stored pair.
        if (same(bootstrap, afterVerify)) {
            verifiedTokens = afterVerify;
        } else {
            verifiedTokens = publishedRotation(bootstrap);
            if (verifiedTokens == null) { fail(request, Status.UNAVAILABLE); return; }
        }
        final FavoriteAccountPager pager;
        try { pager = pages.create(boundSession(request)); }
        catch (RuntimeException error) {
            fail(request, Status.UNAVAILABLE); return;
        }
        if (pager == null) { fail(request, Status.UNAVAILABLE); return; }
        synchronized (this) {
            // A clear during the unlocked work above makes this request stale, and nothing is
            // published.
            if (!visible || generation != request) return;
            activePager = pager; verifiedPair = verifiedTokens;
        }
        // Paging runs outside the lock; its session calls re-enter through the bound source.
        pager.refresh(market, locale);
    }

    public Snapshot snapshot() {
        FavoriteAccountPager pager;
        Tokens wanted; Status empty; int request;
        synchronized (this) {
            pager = activePager; wanted = verifiedPair; empty = pending; request = generation;
        }
        // With no pager, the pending status is reported with an empty list.
        if (pager == null) return empty(empty);
        // If the stored session no longer equals the pinned pair, the library clears only when no
        // other clear has happened meanwhile.
        try { boundCurrent(request, wanted); }
        catch (Exception error) {
            synchronized (this) {
                if (generation == request && activePager == pager) {
                    clearLocked(Status.UNAVAILABLE);
                }
                return empty(pending);
            }
        }
        synchronized (this) {
            return generation != request || activePager != pager
                    ? empty(pending) : pager.snapshot();
        }
    }

    public void loadMore() {
        Snapshot current = snapshot();
        // Paging continues only from READY or EMPTY, so a loading, failed or unbound library
        // ignores the call.
        if (current.status != Status.READY && current.status != Status.EMPTY) return;
        FavoriteAccountPager pager;
        synchronized (this) { pager = activePager; }
        if (pager != null) pager.loadMore();
    }

    public synchronized void invalidateAccount() { clearLocked(Status.UNAVAILABLE); }

    public synchronized void stop() {
        visible = false; clearLocked(Status.UNAVAILABLE);
    }

    /**
     * Resuming also clears, so a new refresh is needed before paging returns.
     */
    public synchronized void resume() { visible = true; clearLocked(Status.UNAVAILABLE); }

    /**
     * Generation is checked before and after reading the session because that read happens outside
     * the lock and a clear may land in between.
     */
    private Tokens boundCurrent(int request, Tokens wanted) throws Exception {
        synchronized (this) { if (!visible || generation != request) {
            throw new IllegalStateException("stale library session");
        }}
        Tokens observed = sessions.current();
        if (!same(wanted, observed)) throw new IllegalStateException("changed library session");
        synchronized (this) { if (!visible || generation != request) {
            throw new IllegalStateException("stale library session");
        }}
        return observed;
    }

    /**
     * current always compares against the latest pinned pair for the request. refreshRead rotates
     * only when the caller presents that pinned pair, and it re-pins the fresh pair only if
     * nothing changed during the refresh.
     */
    private SessionSource boundSession(int request) {
        if (!(sessions instanceof RefreshableSessionSource)) {
            return () -> boundCurrent(request, currentVerified(request));
        }
        return new RefreshableSessionSource() {
            @Override public Tokens current() throws Exception {
                return boundCurrent(request, currentVerified(request));
            }

            @Override public Tokens refreshRead(String access, String refresh) throws Exception {
                Tokens bound = currentVerified(request);
                if (!bound.access.equals(access) || !bound.refresh.equals(refresh)) return null;
                Tokens fresh = publishedRotation(bound);
                if (fresh == null) return null;
                synchronized (VerifiedFavoriteLibrary.this) {
                    if (!visible || generation != request || !same(verifiedPair, bound)) {
                        return null;
                    }
                    verifiedPair = fresh;
                }
                return fresh;
            }
        };
    }

    private synchronized Tokens currentVerified(int request) {
        if (!visible || generation != request || verifiedPair == null) {
            throw new IllegalStateException("stale library session");
        }
        return verifiedPair;
    }

    /**
     * Returns null on any exception or on a result that reuses either token or is not the stored
     * pair.
     */
    private Tokens publishedRotation(Tokens bootstrap) {
        if (!(sessions instanceof RefreshableSessionSource)) return null;
        RefreshableSessionSource refreshable = (RefreshableSessionSource) sessions;
        try {
            Tokens fresh = refreshable.refreshRead(bootstrap.access, bootstrap.refresh);
            return fresh != null && !bootstrap.access.equals(fresh.access)
                    && !bootstrap.refresh.equals(fresh.refresh)
                    && same(fresh, sessions.current()) ? fresh : null;
        } catch (Exception error) { return null; }
    }

    private Tokens currentOrNull() {
        try { return sessions.current(); } catch (Exception error) { return null; }
    }

    /**
     * A stale request's failure is ignored so it cannot clear a newer request's pager.
     */
    private synchronized void fail(int request, Status status) {
        if (visible && generation == request) clearLocked(status);
    }

    /**
     * Callers must hold the lock.
     */
    private void clearLocked(Status status) {
        generation++;
        if (activePager != null) activePager.stop();
        activePager = null;
        verifiedPair = null;
        pending = status;
    }

    private static Snapshot empty(Status status) {
        return new Snapshot(status, Collections.emptyList(), null, false);
    }

    private static boolean same(Tokens left, Tokens right) {
        return left != null && right != null && left.access.equals(right.access)
                && left.refresh.equals(right.refresh);
    }
}
