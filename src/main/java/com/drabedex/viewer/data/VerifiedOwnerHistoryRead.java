/*
 * Serves account history pages only to the current visible cycle of a viewer, and only for a
 * session pair that a session owner has verified. activate and stop open and close cycles, while
 * refresh and loadMore run one at a time under ioLock. Each read checks the stored record,
 * restores the owner, builds or reuses a pager and publishes a Snapshot. The cycle counter, a
 * permit counter and the current pager with its pair, market and locale are guarded by
 * presentationLock. Callers pass the cycle from activate and hand each Snapshot to
 * presentIfCurrent, which runs the presentation only if neither counter has moved since.
 */
package com.drabedex.viewer.data;

import com.drabedex.viewer.security.ViewerSessionHttpGateway;
import com.drabedex.viewer.security.ViewerSessionOwner;
import com.drabedex.viewer.security.ViewerSessionWarmAssociation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class VerifiedOwnerHistoryRead {
    public enum Status { GUEST, SCOPE_REQUIRED, READY, EMPTY, SESSION_UNVERIFIED, STORAGE_UNAVAILABLE, UNAVAILABLE }

    /**
     * The store is a read-only view over the source, and it aborts reads once readingCycle is no
     * longer active.
     */
    private final String baseUrl; private final ViewerSessionOwner.AtomicPairStore store;
    private final Object ioLock = new Object(); private final Object presentationLock = new Object();
    private final List<Runnable> listeners = new ArrayList<>();
    /**
     * owner is created on the first read that gets that far and is kept across cycles; pagerPair
     * is the session pair the current pager was built for.
     */
    private ViewerSessionOwner owner; private HistoryAccountPager pager;
    private ViewerSessionOwner.Pair pagerPair; private String market; private String locale;
    /**
     * cycle changes on activate and stop; permit also changes whenever earlier snapshots must stop
     * being presentable. readingCycle is volatile because the store view reads it on whichever
     * thread calls read.
     */
    private boolean visible; private long cycle; private long permit; private volatile long readingCycle;

    public static final class Snapshot {
        public final Status status; public final List<HistoryCatalogClient.HistoryItem> items;
        public final String nextCursor; public final String market; public final String locale; public final String lastPageAsOf;
        private final long cycle; private final long permit;
        private Snapshot(Status status, List<HistoryCatalogClient.HistoryItem> items, String next, String market, String locale, String lastPageAsOf, long cycle, long permit) {
            // Items are copied, so later changes to the pager's list do not show through.
            this.status = status; this.items = Collections.unmodifiableList(new ArrayList<>(items)); nextCursor = next; this.market = market; this.locale = locale; this.lastPageAsOf = lastPageAsOf; this.cycle = cycle; this.permit = permit;
        }
    }

    public VerifiedOwnerHistoryRead(String baseUrl, ViewerSessionOwner.AtomicPairStore source) {
        if (baseUrl == null || source == null) throw new IllegalArgumentException("missing secure dependency");
        this.baseUrl = baseUrl;
        // Wraps source so the owner built in read can load the stored record, while every write
        // operation throws.
        store = new ViewerSessionOwner.AtomicPairStore() {
            public ViewerSessionOwner.Record read() throws Exception {
                // Checked both before and after the source read, so a cycle ended during the read
                // surfaces as an exception, which read reports as STORAGE_UNAVAILABLE.
                if (Thread.currentThread().isInterrupted() || !active(readingCycle)) throw new IllegalStateException("read cancelled");
                ViewerSessionOwner.Record value = source.read();
                if (Thread.currentThread().isInterrupted() || !active(readingCycle)) throw new IllegalStateException("read cancelled");
                return value;
            }
            public void beginRefreshFence(ViewerSessionOwner.Pair expected) { throw new UnsupportedOperationException("read only"); }
            public void completeRefresh(ViewerSessionOwner.Pair before, ViewerSessionOwner.Pair after) { throw new UnsupportedOperationException("read only"); }
            public void replaceFromTrustedIssuer(ViewerSessionOwner.Pair value) { throw new UnsupportedOperationException("read only"); }
            public void clear() { throw new UnsupportedOperationException("read only"); }
        };
    }

    /**
     * Drops the old cycle's pager and scope and bumps both counters before notifying, so old
     * snapshots fail presentIfCurrent; the returned value is the cycle to pass to refresh and
     * loadMore.
     */
    public long activate() { HistoryAccountPager p; long next; synchronized (presentationLock) { p = pager; pager = null; pagerPair = null; market = null; locale = null; visible = true; next = ++cycle; permit++; } if (p != null) p.stop(); notifyInvalidation(); return next; }
    /**
     * Leaves visible false, so active returns false for every cycle until the next activate.
     */
    public void stop() { HistoryAccountPager p; synchronized (presentationLock) { visible = false; cycle++; permit++; p = pager; pager = null; pagerPair = null; market = null; locale = null; } if (p != null) p.stop(); notifyInvalidation(); }
    public void onSessionChanged() { stop(); }
    /**
     * Null is rejected, and a listener already registered is not added twice.
     */
    public void addInvalidationListener(Runnable listener) { if (listener == null) throw new IllegalArgumentException("missing listener"); synchronized (presentationLock) { if (!listeners.contains(listener)) listeners.add(listener); } }
    public void removeInvalidationListener(Runnable listener) { synchronized (presentationLock) { listeners.remove(listener); } }
    /**
     * Also registered with the owner, so an owner invalidation makes every outstanding snapshot
     * unpresentable.
     */
    private void closePermit() { synchronized (presentationLock) { permit++; } notifyInvalidation(); }
    /**
     * Listeners run outside the lock on a copy, so one may add or remove listeners; a
     * RuntimeException from one does not stop the rest.
     */
    private void notifyInvalidation() { List<Runnable> copy; synchronized (presentationLock) { copy = new ArrayList<>(listeners); } for (Runnable listener : copy) { try { listener.run(); } catch (RuntimeException ignored) { } } }
    private boolean active(long requested) { synchronized (presentationLock) { return visible && requested == cycle; } }

    public Snapshot refresh(long requested, String requestedMarket, String requestedLocale) {
        synchronized (ioLock) {
            // A stale cycle gets a blank result without touching the permit or the pager.
            if (!active(requested)) return blank(requested, Status.UNAVAILABLE);
            // readingCycle must be set before read so the store view checks this cycle; closing
            // the permit first stops any snapshot from the old pager being shown while the new one
            // loads.
            readingCycle = requested; closePermit(); clearPager(requested);
            return read(requested, requestedMarket, requestedLocale, false);
        }
    }

    public Snapshot loadMore(long requested) {
        synchronized (ioLock) {
            String marketSnapshot; String localeSnapshot; HistoryAccountPager pageSnapshot;
            synchronized (presentationLock) {
                // loadMore needs a pager left by a successful refresh in the same cycle.
                if (!visible || requested != cycle || pager == null) return blank(requested, Status.UNAVAILABLE);
                marketSnapshot = market; localeSnapshot = locale; pageSnapshot = pager;
            }
            readingCycle = requested;
            HistoryAccountPager.Snapshot before = pageSnapshot.snapshot();
            // With a cursor left, the next page comes through read in more mode, which reuses the
            // pager and requires the stored pair to still equal pagerPair.
            if (before.nextCursor != null) { closePermit(); return read(requested, marketSnapshot, localeSnapshot, true); }
            ViewerSessionOwner.Pair readerPair; synchronized (presentationLock) { readerPair = pagerPair; }
            // With no cursor nothing is fetched; the existing page is republished only if the
            // owner still reports the pair the pager was built for.
            if (readerPair == null || owner == null || !readerPair.equals(owner.currentReadyPair())) return fail(requested, Status.SESSION_UNVERIFIED);
            return publish(requested, before, marketSnapshot, localeSnapshot);
        }
    }

    private Snapshot read(long requested, String requestedMarket, String requestedLocale, boolean more) {
        ViewerSessionOwner.Record record;
        // Any exception from the store view, including its cancellation for an ended cycle,
        // reports STORAGE_UNAVAILABLE.
        try { record = store.read(); } catch (Exception ex) { return fail(requested, Status.STORAGE_UNAVAILABLE); }
        if (!active(requested)) return blank(requested, Status.UNAVAILABLE);
        if (record == null || record.pair == null) return fail(requested, Status.GUEST);
        if (record.refreshFenced) return fail(requested, Status.SESSION_UNVERIFIED);
        if (!HistoryCatalogClient.validMarket(requestedMarket) || !HistoryCatalogClient.validLocale(requestedLocale)) return fail(requested, Status.SCOPE_REQUIRED);
        // In more mode the pager must belong to the same session pair as the stored record.
        synchronized (presentationLock) { if (more && (pagerPair == null || !pagerPair.equals(record.pair))) return fail(requested, Status.SESSION_UNVERIFIED); }
        if (owner == null) {
            // The owner gets the read-only store view, and its invalidations close the permit.
            try { ViewerSessionWarmAssociation warm = new ViewerSessionWarmAssociation(baseUrl, store); ViewerSessionHttpGateway gateway = new ViewerSessionHttpGateway(baseUrl); owner = new ViewerSessionOwner(store, warm, gateway, warm, gateway); owner.addInvalidationListener(this::closePermit); }
            catch (IllegalArgumentException ex) { return fail(requested, Status.UNAVAILABLE); }
        }
        ViewerSessionOwner.Outcome restored = owner.restore();
        if (!active(requested)) return blank(requested, Status.UNAVAILABLE);
        // STORAGE_UNAVAILABLE maps to itself; REJECTED, FENCED, BLOCKED and SUPERSEDED map to
        // SESSION_UNVERIFIED; any other non-READY outcome maps to UNAVAILABLE.
        if (restored != ViewerSessionOwner.Outcome.READY) return fail(requested, restored == ViewerSessionOwner.Outcome.STORAGE_UNAVAILABLE ? Status.STORAGE_UNAVAILABLE : restored == ViewerSessionOwner.Outcome.REJECTED || restored == ViewerSessionOwner.Outcome.FENCED || restored == ViewerSessionOwner.Outcome.BLOCKED || restored == ViewerSessionOwner.Outcome.SUPERSEDED ? Status.SESSION_UNVERIFIED : Status.UNAVAILABLE);
        ViewerSessionOwner.Pair readPair = owner.currentReadyPair();
        // The owner's ready pair must equal the pair read from the store, not merely be present.
        if (readPair == null || !readPair.equals(record.pair)) return fail(requested, Status.SESSION_UNVERIFIED);
        // The cycle is rechecked under the lock before the pager fields are written, so a
        // concurrent stop or activate cannot be followed by installing a pager for the ended
        // cycle.
        HistoryAccountPager page; synchronized (presentationLock) { if (!visible || requested != cycle) return blank(requested, Status.UNAVAILABLE); if (more) page = pager; else {
            // tokens are only handed out while this cycle is active and the session pair is unchanged
            page = new HistoryAccountPager(baseUrl, () -> {
                if (!active(requested)) return null;
                ViewerSessionOwner.Pair current = owner.currentReadyPair();
                return active(requested) && readPair.equals(current) ? new HistoryAccountPager.Tokens(current.accessToken, current.refreshToken) : null;
            });
            pager = page; pagerPair = readPair; market = requestedMarket; locale = requestedLocale;
        }}
        // In more mode this is the installed pager, which is null if it has been cleared.
        if (page == null) return fail(requested, Status.UNAVAILABLE);
        // The pager call runs outside presentationLock, so the cycle and pair are checked again
        // afterwards.
        if (more) page.loadMore(); else page.refresh(requestedMarket, requestedLocale);
        if (!active(requested)) return blank(requested, Status.UNAVAILABLE);
        if (!readPair.equals(owner.currentReadyPair())) return fail(requested, Status.SESSION_UNVERIFIED);
        return publish(requested, page.snapshot(), requestedMarket, requestedLocale);
    }

    /**
     * Only the current cycle may clear, so a late call from an old cycle cannot drop a newer
     * pager; the old pager is stopped outside the lock.
     */
    private void clearPager(long requested) {
        HistoryAccountPager old = null;
        synchronized (presentationLock) { if (requested == cycle) { old = pager; pager = null; pagerPair = null; market = null; locale = null; } }
        if (old != null) old.stop();
    }

    /**
     * Bumping the permit hides earlier snapshots of this cycle while the returned blank carries
     * the new value; with cycle 3 and permit 8, a failure moves permit to 9 and returns a blank
     * stamped 9, which presentIfCurrent accepts and a snapshot stamped 8 does not.
     */
    private Snapshot fail(long requested, Status status) { clearPager(requested); synchronized (presentationLock) { if (requested == cycle) permit++; return blank(requested, status); } }

    private Snapshot publish(long requested, HistoryAccountPager.Snapshot page, String selectedMarket, String selectedLocale) {
        synchronized (presentationLock) {
            if (!visible || requested != cycle) return blank(requested, Status.UNAVAILABLE);
            // A pager UNAVAILABLE becomes SESSION_UNVERIFIED; any other status besides READY and
            // EMPTY becomes UNAVAILABLE.
            if (page.status != HistoryAccountPager.Status.READY && page.status != HistoryAccountPager.Status.EMPTY) return fail(requested, page.status == HistoryAccountPager.Status.UNAVAILABLE ? Status.SESSION_UNVERIFIED : Status.UNAVAILABLE);
            // Stamped with the current permit, so it stays presentable until the next refresh,
            // cursor loadMore, owner invalidation, failure, activate or stop.
            return new Snapshot(page.status == HistoryAccountPager.Status.EMPTY ? Status.EMPTY : Status.READY, page.items, page.nextCursor, selectedMarket, selectedLocale, page.lastPageAsOf, requested, permit);
        }
    }

    /**
     * A blank for a stale cycle carries that stale cycle number, so presentIfCurrent rejects it.
     */
    private Snapshot blank(long requested, Status status) { synchronized (presentationLock) { return new Snapshot(status, Collections.emptyList(), null, null, null, null, requested, permit); } }

    public boolean presentIfCurrent(Snapshot snapshot, Runnable presentation) {
        if (snapshot == null || presentation == null) throw new IllegalArgumentException("missing presentation");
        // The presentation runs while the lock is held, so neither counter can change between the
        // check and the run.
        synchronized (presentationLock) { if (!visible || snapshot.cycle != cycle || snapshot.permit != permit) return false; presentation.run(); return true; }
    }
}
