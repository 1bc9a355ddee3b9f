/*
 * Loads a signed-in viewer's favorites page by page and removes single favorites, releasing
 * results only for a session pair that a ViewerSessionOwner has just confirmed. Two counters guard
 * against stale results. cycle changes on activate and stop, so work begun in an older cycle
 * returns blank results. permit changes whenever the presentation is invalidated, so
 * presentIfCurrent and presentRemovalIfCurrent only show results whose permit still matches.
 * ioLock serializes refresh, loadMore and remove, while presentationLock guards the pager, its
 * pair, the presented snapshot and the listeners. Callers take the number returned by activate and
 * pass it to every request.
 */
package com.drabedex.viewer.data;

import com.drabedex.viewer.security.ViewerSessionHttpGateway;
import com.drabedex.viewer.security.ViewerSessionOwner;
import com.drabedex.viewer.security.ViewerSessionWarmAssociation;
import com.drabedex.viewer.sessionworkspace.SessionWorkspaceRuntime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VerifiedOwnerFavoritesRead {
    /**
     * owner is created on the first read and then reused across cycles; it is built over the
     * read-only wrapper store, not over the source passed to the constructor.
     */
    private final String baseUrl; private final FavoriteAccountPager.SessionSource refreshSource; private final ViewerSessionOwner.AtomicPairStore store; private ViewerSessionOwner owner;
    private final Object ioLock = new Object(), presentationLock = new Object(); private final List<Runnable> listeners = new ArrayList<>();
    /**
     * readingCycle is volatile because the store wrapper reads it on whatever thread calls read;
     * pager, pagerPair, market and locale describe one paging session and are always reset
     * together.
     */
    private long cycle, permit; private volatile long readingCycle; private boolean visible; private FavoriteAccountPager pager; private ViewerSessionOwner.Pair pagerPair; private Snapshot presented; private String market, locale;

    public VerifiedOwnerFavoritesRead(String baseUrl, ViewerSessionOwner.AtomicPairStore source, FavoriteAccountPager.SessionSource refreshSource) {
        if (baseUrl == null || source == null) throw new IllegalArgumentException("missing secure dependency");
        // Read-only view of the session store that aborts once the reading cycle is no longer active.
        this.baseUrl = baseUrl; this.refreshSource = refreshSource; store = new ViewerSessionOwner.AtomicPairStore() {
            @Override public ViewerSessionOwner.Record read() throws Exception {
                // The check runs both before and after the underlying read, so a read that
                // outlasts stop or a newer request throws; read and remove turn that into
                // STORAGE_UNAVAILABLE or UNAVAILABLE.
                if (Thread.currentThread().isInterrupted() || !active(readingCycle)) throw new IllegalStateException("read cancelled");
                ViewerSessionOwner.Record value = refreshSource instanceof CurrentSessionRestoreClient.RefreshableSessionSource
                    ? SessionWorkspaceRuntime.captureSession(source::read) : source.read();
                if (Thread.currentThread().isInterrupted() || !active(readingCycle)) throw new IllegalStateException("read cancelled");
                return value;
            }
            // Every mutating operation throws, so the owner and warm association built over this
            // wrapper can read the pair but cannot fence, replace or clear it through it.
            @Override public void beginRefreshFence(ViewerSessionOwner.Pair expected) { throw new UnsupportedOperationException("read only"); }
            @Override public void completeRefresh(ViewerSessionOwner.Pair before, ViewerSessionOwner.Pair after) { throw new UnsupportedOperationException("read only"); }
            @Override public void replaceFromTrustedIssuer(ViewerSessionOwner.Pair value) { throw new UnsupportedOperationException("read only"); }
            @Override public void clear() { throw new UnsupportedOperationException("read only"); }
        };
    }
    /**
     * Without a refresh source, read skips the restore-client step and boundSession returns a
     * plain current-token source.
     */
    public VerifiedOwnerFavoritesRead(String baseUrl, ViewerSessionOwner.AtomicPairStore source) { this(baseUrl, source, null); }

    /**
     * Returns the cycle callers must pass back; for example, if stop left cycle at 3, activate
     * returns 4 and a request still tagged 3 gets blank UNAVAILABLE results.
     */
    public long activate() {
        long result;
        FavoriteAccountPager old;
        synchronized (presentationLock) {
            old = pager; pager = null; pagerPair = null; presented = null; market = null; locale = null; visible = true;
            result = ++cycle; ++permit;
        }
        // The old pager is stopped after presentationLock is released, so its teardown does not
        // run under the lock.
        if (old != null) old.stop();
        notifyInvalidation(); return result;
    }
    /**
     * Clearing visible makes active false for every cycle until the next activate, and bumping
     * cycle keeps old requests stale even after that.
     */
    public void stop() {
        FavoriteAccountPager old;
        synchronized (presentationLock) {
            visible = false; ++cycle; ++permit; old = pager; pager = null; pagerPair = null; presented = null; market = null; locale = null;
        }
        if (old != null) old.stop();
        notifyInvalidation();
    }
    /**
     * Any session change ends the cycle, so the caller must activate again before reading.
     */
    public void onSessionChanged() { stop(); }
    public void addInvalidationListener(Runnable listener) {
        if (listener == null) throw new IllegalArgumentException("missing listener");
        // Adding the same listener twice keeps a single entry.
        synchronized (presentationLock) { if (!listeners.contains(listener)) listeners.add(listener); }
    }
    public void removeInvalidationListener(Runnable listener) { synchronized (presentationLock) { listeners.remove(listener); } }
    // Bumping the permit invalidates every snapshot and removal handed out before.
    private void closePermit() { synchronized (presentationLock) { ++permit; presented = null; } notifyInvalidation(); }
    private void notifyInvalidation() {
        List<Runnable> copy;
        synchronized (presentationLock) { copy = new ArrayList<>(listeners); }
        // Listeners run on a copy outside the lock, so they may add or remove listeners; a
        // RuntimeException from one listener is dropped and the rest still run.
        for (Runnable listener : copy) try { listener.run(); } catch (RuntimeException ignored) { }
    }
    private boolean active(long requested) { synchronized (presentationLock) { return visible && requested == cycle; } }

    /**
     * Refresh starts from scratch: it closes the permit on the shown snapshot, drops the current
     * pager, and reads with more false, which builds a new pager for the given market and locale.
     */
    public Snapshot refresh(long requested, String marketCode, String localeCode) {
        synchronized (ioLock) {
            // A stale cycle gets a blank UNAVAILABLE result without touching the store.
            if (!active(requested)) return blank(requested, Status.UNAVAILABLE);
            readingCycle = requested; closePermit(); clearPager(requested);
            return read(requested, marketCode, localeCode, false);
        }
    }

    /**
     * Continues the pager from the last successful refresh in this cycle, using that refresh's
     * market and locale.
     */
    public Snapshot loadMore(long requested) {
        synchronized (ioLock) {
            FavoriteAccountPager active; String activeMarket, activeLocale;
            synchronized (presentationLock) {
                if (!visible || requested != cycle || pager == null) return blank(requested, Status.UNAVAILABLE);
                activeMarket = market; activeLocale = locale; active = pager;
            }
            readingCycle = requested;
            FavoriteAccountPager.Snapshot existing = active.snapshot();
            // With no next cursor there is nothing to fetch, so the existing page is republished
            // only if the pager's pair still equals the owner's ready pair.
            if (existing.nextCursor == null) {
                ViewerSessionOwner.Pair current;
                synchronized (presentationLock) { current = pagerPair; }
                if (current == null || owner == null || !current.equals(owner.currentReadyPair())) return fail(requested, Status.SESSION_UNVERIFIED);
                return publish(requested, existing, activeMarket, activeLocale);
            }
            closePermit(); return read(requested, activeMarket, activeLocale, true);
        }
    }

    /**
     * Reads the store, then rejects guest, fenced and out-of-scope requests. Next it optionally
     * restores through CurrentSessionRestoreClient and accepts a rotation. It then requires the
     * owner to restore to READY with the same pair, creates or reuses the pager, fetches, and
     * checks the pair again before publishing.
     */
    private Snapshot read(long requested, String marketCode, String localeCode, boolean more) {
        ViewerSessionOwner.Record before;
        try { before = store.read(); } catch (Exception unavailable) { return fail(requested, Status.STORAGE_UNAVAILABLE); }
        if (!active(requested)) return blank(requested, Status.UNAVAILABLE);
        // A missing record or pair means the viewer is not signed in.
        if (before == null || before.pair == null) return fail(requested, Status.GUEST);
        if (before.refreshFenced) return fail(requested, Status.SESSION_UNVERIFIED);
        // Scope is checked after the session checks, so a fenced session with a bad market still
        // reports SESSION_UNVERIFIED.
        if (!FavoriteCatalogClient.validMarket(marketCode) || !FavoriteCatalogClient.validLocale(localeCode)) return fail(requested, Status.SCOPE_REQUIRED);
        ViewerSessionOwner.Pair rotatedBefore = null;
        if (refreshSource instanceof CurrentSessionRestoreClient.RefreshableSessionSource) {
            ViewerSessionOwner.Pair expected = before.pair;
            try {
                new CurrentSessionRestoreClient(baseUrl, refreshSource).restore();
                ViewerSessionOwner.Record after = store.read();
                if (after == null || after.refreshFenced || after.pair == null || !active(requested)) return fail(requested, Status.SESSION_UNVERIFIED);
                // A rotated pair is only accepted when it matches what the refresh source published.
                if (!expected.equals(after.pair)) {
                    FavoriteAccountPager.Tokens published = ((CurrentSessionRestoreClient.RefreshableSessionSource) refreshSource)
                        .refreshRead(expected.accessToken, expected.refreshToken);
                    // Both tokens must change: with expected (a1,r1), a stored and published
                    // (a2,r2) passes, while a stored (a1,r2) fails because the access token did
                    // not change.
                    if (!same(after.pair, published) || expected.accessToken.equals(after.pair.accessToken) || expected.refreshToken.equals(after.pair.refreshToken))
                        return fail(requested, Status.SESSION_UNVERIFIED);
                    // Remembering the old pair lets a loadMore whose pager was bound to it pass
                    // the check below and move onto the new pair.
                    rotatedBefore = expected;
                }
                before = after;
            } catch (Exception ownershipLost) { return fail(requested, Status.SESSION_UNVERIFIED); }
        }
        // For loadMore, the pager's pair must be either the current store pair or the pair just
        // rotated away from.
        if (more) synchronized (presentationLock) {
            if (pagerPair == null || (!pagerPair.equals(before.pair) && !pagerPair.equals(rotatedBefore))) return fail(requested, Status.SESSION_UNVERIFIED);
        }
        // The owner's invalidations close the permit, so nothing shown for an earlier pair can be
        // presented again.
        if (owner == null) try {
            ViewerSessionWarmAssociation warm = new ViewerSessionWarmAssociation(baseUrl, store);
            ViewerSessionHttpGateway gateway = new ViewerSessionHttpGateway(baseUrl);
            owner = new ViewerSessionOwner(store, warm, gateway, warm, gateway); owner.addInvalidationListener(this::closePermit);
        } catch (IllegalArgumentException invalid) { return fail(requested, Status.UNAVAILABLE); }
        ViewerSessionOwner.Outcome outcome = owner.restore();
        if (!active(requested)) return blank(requested, Status.UNAVAILABLE);
        // STORAGE_UNAVAILABLE is kept; REJECTED, FENCED, BLOCKED and SUPERSEDED become
        // SESSION_UNVERIFIED; any other non-READY outcome becomes UNAVAILABLE.
        if (outcome != ViewerSessionOwner.Outcome.READY) return fail(requested,
            outcome == ViewerSessionOwner.Outcome.STORAGE_UNAVAILABLE ? Status.STORAGE_UNAVAILABLE
                : outcome == ViewerSessionOwner.Outcome.REJECTED || outcome == ViewerSessionOwner.Outcome.FENCED
                    || outcome == ViewerSessionOwner.Outcome.BLOCKED || outcome == ViewerSessionOwner.Outcome.SUPERSEDED
                ? Status.SESSION_UNVERIFIED : Status.UNAVAILABLE);
        ViewerSessionOwner.Pair verified = owner.currentReadyPair();
        if (verified == null || !verified.equals(before.pair)) return fail(requested, Status.SESSION_UNVERIFIED);
        FavoriteAccountPager active;
        synchronized (presentationLock) {
            if (!visible || requested != cycle) return blank(requested, Status.UNAVAILABLE);
            // On loadMore, if a rotation was accepted while the pager held the old pair, pagerPair
            // moves to the verified pair so boundCurrent keeps handing out tokens; refresh instead
            // creates a pager bound to this cycle.
            if (more) { active = pager; if (rotatedBefore != null && rotatedBefore.equals(pagerPair)) pagerPair = verified; }
            else { active = new FavoriteAccountPager(baseUrl, boundSession(requested)); pager = active; pagerPair = verified; market = marketCode; locale = localeCode; }
        }
        if (active == null) return fail(requested, Status.UNAVAILABLE);
        if (more) active.loadMore(); else active.refresh(marketCode, localeCode);
        // The fetch may be slow and may rotate pagerPair through boundSession, so the cycle and
        // the owner's ready pair are checked again afterwards.
        if (!active(requested)) return blank(requested, Status.UNAVAILABLE);
        ViewerSessionOwner.Pair afterOwnership = owner.currentReadyPair();
        synchronized (presentationLock) { if (pagerPair == null || !pagerPair.equals(afterOwnership)) return fail(requested, Status.SESSION_UNVERIFIED); }
        return publish(requested, active.snapshot(), marketCode, localeCode);
    }

    /**
     * The session given to the pager hands out tokens only while this cycle is active and
     * pagerPair equals the owner's ready pair; with a refreshable source, it also lets the pager
     * refresh under the same conditions.
     */
    private FavoriteAccountPager.SessionSource boundSession(long requested) {
        if (!(refreshSource instanceof CurrentSessionRestoreClient.RefreshableSessionSource)) return () -> boundCurrent(requested);
        return new CurrentSessionRestoreClient.RefreshableSessionSource() {
            @Override public FavoriteAccountPager.Tokens current() throws Exception { return boundCurrent(requested); }
            @Override public FavoriteAccountPager.Tokens refreshRead(String staleAccess, String staleRefresh) throws Exception {
                ViewerSessionOwner.Pair expected;
                synchronized (presentationLock) { expected = pagerPair; }
                // Refresh goes ahead only when the stale tokens the pager presents are exactly
                // pagerPair; null tells the pager it is refused.
                if (!active(requested) || expected == null || !expected.accessToken.equals(staleAccess) || !expected.refreshToken.equals(staleRefresh)) return null;
                FavoriteAccountPager.Tokens published = ((CurrentSessionRestoreClient.RefreshableSessionSource) refreshSource)
                    .refreshRead(staleAccess, staleRefresh);
                // The published tokens must differ from the stale ones in both parts and equal
                // what refreshSource.current now returns.
                if (published == null || staleAccess.equals(published.access) || staleRefresh.equals(published.refresh)
                    || !same(new ViewerSessionOwner.Pair(published.access, published.refresh), refreshSource.current())) return null;
                // pagerPair moves only after the owner restores to READY with the published pair,
                // and only if no cycle change or other rotation happened in the meantime.
                if (!active(requested) || owner.restore() != ViewerSessionOwner.Outcome.READY) return null;
                ViewerSessionOwner.Pair verified = owner.currentReadyPair();
                if (!same(verified, published)) return null;
                synchronized (presentationLock) {
                    if (!visible || requested != cycle || !expected.equals(pagerPair)) return null;
                    pagerPair = verified;
                }
                return published;
            }
        };
    }
    /**
     * Returns null instead of throwing when the cycle is stale or the pair no longer matches.
     */
    private FavoriteAccountPager.Tokens boundCurrent(long requested) {
        if (!active(requested)) return null;
        ViewerSessionOwner.Pair verified = owner.currentReadyPair();
        synchronized (presentationLock) {
            if (!visible || requested != cycle || verified == null || !verified.equals(pagerPair)) return null;
            return new FavoriteAccountPager.Tokens(verified.accessToken, verified.refreshToken);
        }
    }

    /**
     * Accepts only the snapshot last shown through presentIfCurrent, still in this cycle and
     * permit, READY and holding the drama id. It takes a new permit and drops the pager before any
     * I/O, so that list cannot be shown or used again. The caller shows each result through
     * presentRemovalIfCurrent.
     */
    public Removal remove(long requested, Snapshot displayed, String drama) {
        synchronized (ioLock) {
            ViewerSessionOwner.Pair expected; long persistPermit;
            synchronized (presentationLock) {
                if (!visible || requested != cycle || displayed == null || displayed.source != this || displayed != presented
                    || displayed.cycle != cycle || displayed.permit != permit || displayed.status != Status.READY || pager == null || pagerPair == null) return rejectedRemoval(requested);
                boolean displayedItem = false;
                for (FavoriteCatalogClient.FavoriteItem item : displayed.items) if (item.drama.id.equals(drama)) { displayedItem = true; break; }
                if (!displayedItem) return rejectedRemoval(requested);
                expected = pagerPair; persistPermit = ++permit; presented = null;
            }
            // Listeners learn at once that the displayed list is stale.
            readingCycle = requested; clearPager(requested); notifyInvalidation();
            ViewerSessionOwner.Record before;
            // closePermit runs before returning, so this Removal's permit is already out of date
            // and presentRemovalIfCurrent refuses it.
            try { before = store.read(); } catch (Exception unavailable) { closePermit(); return removal(requested, RemovalStatus.UNAVAILABLE, persistPermit); }
            if (before == null || before.refreshFenced || !expected.equals(before.pair) || owner == null) { closePermit(); return removal(requested, RemovalStatus.REJECTED, persistPermit); }
            if (owner.restore() != ViewerSessionOwner.Outcome.READY || !active(requested) || !expected.equals(owner.currentReadyPair()))
                return removal(requested, RemovalStatus.REJECTED, persistPermit);
            final long commandPermit;
            // commandPermit is taken after verification, so any invalidation during the command,
            // such as one from the owner, makes the result unpresentable.
            synchronized (presentationLock) { if (!visible || requested != cycle) return removal(requested, RemovalStatus.REJECTED, persistPermit); commandPermit = permit; }
            // Unlike boundSession, this source offers no refresh; it hands out tokens only while
            // the cycle is active and the owner's pair is still the expected one.
            FavoriteAccountPager.SessionSource commandSession = () -> {
                if (!active(requested)) return null;
                ViewerSessionOwner.Pair current = owner.currentReadyPair();
                return active(requested) && expected.equals(current) ? new FavoriteAccountPager.Tokens(current.accessToken, current.refreshToken) : null;
            };
            // OUTCOME_UNKNOWN is kept; UNAUTHENTICATED and INVALID_REQUEST become REJECTED; any
            // other failure becomes UNAVAILABLE.
            try { new FavoriteCommandClient(baseUrl, commandSession).remove(drama); }
            catch (FavoriteCommandClient.CommandException failed) { return removal(requested,
                failed.failure == FavoriteCommandClient.Failure.OUTCOME_UNKNOWN ? RemovalStatus.OUTCOME_UNKNOWN
                    : failed.failure == FavoriteCommandClient.Failure.UNAUTHENTICATED || failed.failure == FavoriteCommandClient.Failure.INVALID_REQUEST
                        ? RemovalStatus.REJECTED : RemovalStatus.UNAVAILABLE, commandPermit); }
            // The command may have been applied even though the session changed during it, so the
            // result is OUTCOME_UNKNOWN rather than CONFIRMED.
            if (!active(requested) || !expected.equals(owner.currentReadyPair())) return removal(requested, RemovalStatus.OUTCOME_UNKNOWN, commandPermit);
            return removal(requested, RemovalStatus.CONFIRMED, commandPermit);
        }
    }
    /**
     * permit starts at 0 and only grows, so -1 never matches and a rejected removal is never
     * presented.
     */
    private Removal rejectedRemoval(long requested) { return new Removal(this, RemovalStatus.REJECTED, requested, -1L); }
    private Removal removal(long requested, RemovalStatus status, long intentionPermit) { return new Removal(this, status, requested, intentionPermit); }
    /**
     * The presentation runs while presentationLock is held, so no invalidation can land between
     * the check and the display.
     */
    public boolean presentRemovalIfCurrent(Removal result, Runnable presentation) {
        if (result == null || presentation == null) throw new IllegalArgumentException("missing presentation");
        synchronized (presentationLock) {
            if (!visible || result.source != this || result.cycle != cycle || result.permit != permit) return false;
            presentation.run(); return true;
        }
    }
    /**
     * Clears only when requested is still the current cycle, so a late request cannot wipe the
     * pager of a newer one.
     */
    private void clearPager(long requested) {
        FavoriteAccountPager old;
        synchronized (presentationLock) {
            if (requested != cycle) return;
            old = pager; pager = null; pagerPair = null; presented = null; market = null; locale = null;
        }
        if (old != null) old.stop();
    }
    /**
     * The permit is bumped before the blank is built, so a failure snapshot carries the new
     * permit, can still be presented, and invalidates whatever was shown before.
     */
    private Snapshot fail(long requested, Status status) {
        clearPager(requested);
        synchronized (presentationLock) { if (requested == cycle) ++permit; return blank(requested, status); }
    }
    private Snapshot publish(long requested, FavoriteAccountPager.Snapshot source, String selectedMarket, String selectedLocale) {
        synchronized (presentationLock) {
            if (!visible || requested != cycle) return blank(requested, Status.UNAVAILABLE);
            // A pager status of UNAVAILABLE becomes SESSION_UNVERIFIED, and any other status
            // besides READY or EMPTY becomes UNAVAILABLE.
            if (source.status != FavoriteAccountPager.Status.READY && source.status != FavoriteAccountPager.Status.EMPTY)
                return fail(requested, source.status == FavoriteAccountPager.Status.UNAVAILABLE ? Status.SESSION_UNVERIFIED : Status.UNAVAILABLE);
            return new Snapshot(source.status == FavoriteAccountPager.Status.EMPTY ? Status.EMPTY : Status.READY,
                source.items, source.nextCursor, selectedMarket, selectedLocale, requested, permit, this);
        }
    }
    /**
     * Blank snapshots carry the current permit, so they can be presented until the next
     * invalidation.
     */
    private Snapshot blank(long requested, Status status) { synchronized (presentationLock) { return new Snapshot(status, Collections.emptyList(), null, null, null, requested, permit, this); } }
    public boolean presentIfCurrent(Snapshot snapshot, Runnable presentation) {
        if (snapshot == null || presentation == null) throw new IllegalArgumentException("missing presentation");
        synchronized (presentationLock) {
            if (!visible || snapshot.source != this || snapshot.cycle != cycle || snapshot.permit != permit) return false;
            // Recording the shown snapshot is what lets remove accept only a list the viewer
            // actually saw.
            presentation.run(); presented = snapshot; return true;
        }
    }
    /**
     * A null on either side counts as a mismatch.
     */
    private static boolean same(ViewerSessionOwner.Pair pair, FavoriteAccountPager.Tokens tokens) {
        return pair != null && tokens != null && pair.accessToken.equals(tokens.access) && pair.refreshToken.equals(tokens.refresh);
    }
    public enum Status { GUEST, SCOPE_REQUIRED, READY, EMPTY, SESSION_UNVERIFIED, STORAGE_UNAVAILABLE, UNAVAILABLE }
    public enum RemovalStatus { CONFIRMED, REJECTED, UNAVAILABLE, OUTCOME_UNKNOWN }
    /**
     * The items are copied into an unmodifiable list; cycle, permit and source are private, so
     * only the owning instance can judge whether a snapshot is still current.
     */
    public static final class Snapshot {
        public final Status status; public final List<FavoriteCatalogClient.FavoriteItem> items; public final String nextCursor, market, locale;
        private final long cycle, permit; private final VerifiedOwnerFavoritesRead source;
        private Snapshot(Status status, List<FavoriteCatalogClient.FavoriteItem> items, String nextCursor,
            String market, String locale, long cycle, long permit, VerifiedOwnerFavoritesRead source) {
            this.status = status; this.items = Collections.unmodifiableList(new ArrayList<>(items)); this.nextCursor = nextCursor;
            this.market = market; this.locale = locale; this.cycle = cycle; this.permit = permit; this.source = source;
        }
    }
    /**
     * A Removal carries the permit taken at its step of the removal, which presentRemovalIfCurrent
     * compares against the current one.
     */
    public static final class Removal {
        public final RemovalStatus status; private final long cycle, permit; private final VerifiedOwnerFavoritesRead source;
        private Removal(VerifiedOwnerFavoritesRead source, RemovalStatus status, long cycle, long permit) {
            this.source = source; this.status = status; this.cycle = cycle; this.permit = permit;
        }
    }
}
