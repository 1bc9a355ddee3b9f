/*
 * Pages a signed-in user's history list. refresh starts over from an empty cursor and loadMore
 * follows nextCursor, both ending in readPage. readPage fetches outside the lock and checks the
 * session before and after the fetch. All mutable state is guarded by the instance monitor, and a
 * generation counter lets any clear or new request invalidate results still in flight. Each page
 * is checked by validAdvance before it is merged, and snapshot hands out an immutable copy.
 */
package com.drabedex.viewer.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class HistoryAccountPager {
    /**
     * refresh treats a null result as a signed-out guest; a thrown exception leads to UNAVAILABLE.
     */
    public interface SessionSource {
        Tokens current() throws Exception;
    }

    /**
     * Takes the access token as an argument; the public constructor binds it to a new
     * HistoryCatalogClient for each query.
     */
    interface PageSource {
        HistoryCatalogClient.Page query(
            String market,
            String locale,
            String cursor,
            String access
        ) throws HistoryCatalogClient.HistoryException;
    }

    public enum Status {
        UNAVAILABLE,
        GUEST,
        LOADING,
        READY,
        EMPTY,
        ERROR
    }

    /**
     * Both values must fully match a fixed prefix plus 43 URL-safe characters, and toString never
     * includes the token values.
     */
    public static final class Tokens {
        private static final Pattern ACCESS =
            Pattern.compile("at_[A-Za-z0-9_-]{43}");
        private static final Pattern REFRESH =
            Pattern.compile("rt_[A-Za-z0-9_-]{43}");
        final String access;
        final String refresh;

        public Tokens(String access, String refresh) {
            if (access == null ||
                refresh == null ||
                !ACCESS.matcher(access).matches() ||
                !REFRESH.matcher(refresh).matches()) {
                throw new IllegalArgumentException("invalid session pair");
            }
            this.access = access;
            this.refresh = refresh;
        }

        @Override
        public String toString() {
            return "HistorySession[redacted]";
        }
    }

    public static final class Snapshot {
        public final Status status;
        public final List<HistoryCatalogClient.HistoryItem> items;
        public final String nextCursor;
        public final String lastPageAsOf;
        public final boolean loadingMore;

        Snapshot(
            Status status,
            List<HistoryCatalogClient.HistoryItem> items,
            String nextCursor,
            String asOf,
            boolean loadingMore
        ) {
            this.status = status;
            // Copied so that later changes to the pager's list do not show through a snapshot
            // already handed out.
            this.items = Collections.unmodifiableList(
                new ArrayList<HistoryCatalogClient.HistoryItem>(items)
            );
            this.nextCursor = nextCursor;
            this.lastPageAsOf = asOf;
            this.loadingMore = loadingMore;
        }
    }

    private final SessionSource sessions;
    private final PageSource pages;
    private final List<HistoryCatalogClient.HistoryItem> items =
        new ArrayList<HistoryCatalogClient.HistoryItem>();
    /**
     * Episode IDs from all accepted pages, used to reject an item that repeats across pages.
     */
    private final Set<String> episodeIDs = new HashSet<String>();
    /**
     * Cursors already consumed, including "" for the first page, so a cursor chain that loops back
     * is rejected.
     */
    private final Set<String> requestedCursors = new HashSet<String>();
    private boolean visible = true;
    private boolean busy;
    /**
     * Bumped by every clear and by each loadMore. A request keeps the value it started with, and
     * its outcome is dropped once the value differs.
     */
    private int generation;
    private Tokens account;
    private String market;
    private String locale;
    private String nextCursor;
    private String lastPageAsOf;
    private Status status = Status.UNAVAILABLE;

    public HistoryAccountPager(String baseUrl, SessionSource sessions) {
        this(sessions, (market, locale, cursor, access) -> new HistoryCatalogClient(
            baseUrl, () -> access
        ).query(market, locale, cursor));
    }

    HistoryAccountPager(SessionSource sessions, PageSource pages) {
        this.sessions = sessions;
        this.pages = pages;
    }

    public synchronized Snapshot snapshot() {
        return snapshotLocked();
    }

    /**
     * With visible false, accepts fails for any in-flight request, and refresh and loadMore return
     * at once.
     */
    public synchronized void stop() {
        visible = false;
        clearLocked(Status.UNAVAILABLE);
    }

    /**
     * Leaves the list empty and UNAVAILABLE; a refresh call is needed to load again.
     */
    public synchronized void resume() {
        visible = true;
        clearLocked(Status.UNAVAILABLE);
    }

    public synchronized void invalidateAccount() {
        clearLocked(Status.UNAVAILABLE);
    }

    public void refresh(String requestedMarket, String requestedLocale) {
        final int request;
        synchronized (this) {
            if (!visible) {
                return;
            }
            // The clear bumps generation, which cancels any load in flight; the new value becomes
            // this request's identity.
            clearLocked(Status.LOADING);
            request = generation;
            busy = true;
        }
        final Tokens expected;
        try {
            // Read outside the lock because the session source may block or throw.
            expected = sessions.current();
        } catch (Exception error) {
            fail(request, Status.UNAVAILABLE);
            return;
        }
        synchronized (this) {
            // A stop, clear or newer refresh during the session read wins, and this result is
            // discarded.
            if (!accepts(request)) {
                return;
            }
            if (expected == null) {
                clearLocked(Status.GUEST);
                return;
            }
            account = expected;
            market = requestedMarket;
            locale = requestedLocale;
        }
        readPage(request, "", expected, requestedMarket, requestedLocale);
    }

    public void loadMore() {
        final int request;
        final String cursor;
        final Tokens expected;
        final String requestedMarket;
        final String requestedLocale;
        synchronized (this) {
            // Only a settled list with an account and a next cursor can extend; a second call
            // while busy is ignored.
            if (!visible ||
                busy ||
                (status != Status.READY && status != Status.EMPTY) ||
                account == null ||
                nextCursor == null) {
                return;
            }
            request = ++generation;
            busy = true;
            cursor = nextCursor;
            expected = account;
            requestedMarket = market;
            requestedLocale = locale;
        }
        readPage(
            request,
            cursor,
            expected,
            requestedMarket,
            requestedLocale
        );
    }

    private void readPage(
        int request,
        String cursor,
        Tokens expected,
        String requestedMarket,
        String requestedLocale
    ) {
        final Tokens before;
        try {
            // The session must still be the pair captured at the start, or the list is cleared
            // rather than mixing accounts.
            before = sessions.current();
        } catch (Exception error) {
            fail(request, Status.UNAVAILABLE);
            return;
        }
        if (!same(before, expected)) {
            fail(request, Status.UNAVAILABLE);
            return;
        }
        synchronized (this) {
            // Checked before the network call so a cancelled request does not fetch.
            if (!accepts(request)) {
                return;
            }
        }

        final HistoryCatalogClient.Page page;
        try {
            page = pages.query(
                requestedMarket,
                requestedLocale,
                cursor,
                expected.access
            );
        } catch (HistoryCatalogClient.HistoryException error) {
            // An auth failure maps to UNAVAILABLE like a lost session; any other failure maps to
            // ERROR.
            fail(
                request,
                error.failure == HistoryCatalogClient.Failure.UNAUTHENTICATED
                    ? Status.UNAVAILABLE
                    : Status.ERROR
            );
            return;
        } catch (RuntimeException error) {
            fail(request, Status.ERROR);
            return;
        }

        final Tokens after;
        try {
            after = sessions.current();
        } catch (Exception error) {
            fail(request, Status.UNAVAILABLE);
            return;
        }
        synchronized (this) {
            if (!accepts(request)) {
                return;
            }
            // Covers a session change during the fetch and a field reset by a clear followed by a
            // new refresh.
            if (!same(after, expected) || !same(account, expected)) {
                clearLocked(Status.UNAVAILABLE);
                return;
            }
            if (!validAdvance(cursor, page)) {
                clearLocked(Status.ERROR);
                return;
            }
            requestedCursors.add(cursor);
            for (HistoryCatalogClient.HistoryItem item : page.items) {
                episodeIDs.add(item.episodeID);
                items.add(item);
            }
            // Newest first across all merged pages, ordered by descending timeKey.
            Collections.sort(items, (left, right) -> HistoryCatalogClient
                .timeKey(right.lastPlayedAt)
                .compareTo(HistoryCatalogClient.timeKey(left.lastPlayedAt)));
            nextCursor = page.nextCursor;
            lastPageAsOf = page.asOf;
            busy = false;
            status = items.isEmpty() ? Status.EMPTY : Status.READY;
        }
    }

    /**
     * Accepts a page only if it has at most 20 items, its cursor is unused, and asOf is valid.
     * Every item must be non-null with a valid time, an ID unique in the page and unseen before,
     * and times must not increase. A null nextCursor ends paging. Otherwise the page must be full,
     * and the next cursor must be valid, new and tied to the last item's episode. After the first
     * page, characters 3 to 66 must also match the current cursor; for the first page, "" skips
     * that check.
     */
    private boolean validAdvance(
        String cursor,
        HistoryCatalogClient.Page page
    ) {
        if (page == null ||
            page.items == null ||
            page.items.size() > 20 ||
            requestedCursors.contains(cursor) ||
            !HistoryCatalogClient.validUTCTime(page.asOf)) {
            return false;
        }
        Set<String> current = new HashSet<String>();
        String previousTime = null;
        for (HistoryCatalogClient.HistoryItem item : page.items) {
            if (item == null ||
                item.episodeID == null ||
                !current.add(item.episodeID) ||
                episodeIDs.contains(item.episodeID)) {
                return false;
            }
            if (!HistoryCatalogClient.validUTCTime(item.lastPlayedAt)) {
                return false;
            }
            String timestamp = HistoryCatalogClient.timeKey(item.lastPlayedAt);
            if (previousTime != null && timestamp.compareTo(previousTime) > 0) {
                return false;
            }
            previousTime = timestamp;
        }
        if (page.nextCursor == null) {
            return true;
        }
        return page.items.size() == 20 &&
            HistoryCatalogClient.validCursor(page.nextCursor) &&
            !page.nextCursor.equals(cursor) &&
            !requestedCursors.contains(page.nextCursor) &&
            HistoryCatalogClient.cursorEpisode(page.nextCursor).equals(
                page.items.get(page.items.size() - 1).episodeID
            ) &&
            (cursor.isEmpty() ||
                page.nextCursor.substring(3, 67).equals(
                    cursor.substring(3, 67)
                ));
    }

    /**
     * A failure from a request that is no longer current is ignored, so it cannot wipe a newer
     * list.
     */
    private synchronized void fail(int request, Status state) {
        if (accepts(request)) {
            clearLocked(state);
        }
    }

    private boolean accepts(int request) {
        return visible && busy && generation == request;
    }

    /**
     * Resets everything and bumps generation; callers hold the monitor.
     */
    private void clearLocked(Status state) {
        generation++;
        busy = false;
        account = null;
        market = null;
        locale = null;
        nextCursor = null;
        lastPageAsOf = null;
        items.clear();
        episodeIDs.clear();
        requestedCursors.clear();
        status = state;
    }

    private Snapshot snapshotLocked() {
        return new Snapshot(
            status,
            items,
            nextCursor,
            lastPageAsOf,
            busy && status != Status.LOADING
        );
    }

    /**
     * A null on either side counts as a mismatch, so signing out mid-load yields UNAVAILABLE.
     */
    private static boolean same(Tokens left, Tokens right) {
        return left != null &&
            right != null &&
            left.access.equals(right.access) &&
            left.refresh.equals(right.refresh);
    }
}
