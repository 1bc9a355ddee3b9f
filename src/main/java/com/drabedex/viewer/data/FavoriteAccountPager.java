/*
 * Keeps one account's Favorites list as a chain of pages fetched through a PageSource and exposes
 * it as immutable Snapshots. refresh resets everything and reads the first page with cursor "",
 * while loadMore reads the page named by the stored nextCursor. Every state change bumps a
 * generation counter under the object lock, and each fetch carries the generation it started with.
 * Once stop, resume, invalidateAccount or a newer request has run, that fetch's result is dropped.
 * Session and network calls run outside the lock, and a page is committed only if the live session
 * pair still matches the pair used to read it.
 */
package com.drabedex.viewer.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/** Publishes exactly one authenticated Favorites page chain per account. */
public final class FavoriteAccountPager {
    /**
     * UNAVAILABLE comes from stop, resume, invalidateAccount and from session or authentication
     * failures; ERROR comes from other query failures, unexpected runtime errors and rejected
     * pages.
     */
    public enum Status { UNAVAILABLE, GUEST, LOADING, READY, EMPTY, ERROR }

    /** Source of the currently loaded tokens, or null for a guest. */
    public interface SessionSource { Tokens current() throws Exception; }

    /**
     * The constructor takes only an "at_" access value and an "rt_" refresh value, each followed
     * by exactly 43 letters, digits, underscores or hyphens, and throws IllegalArgumentException
     * for anything else, including null.
     */
    public static final class Tokens {
        private static final Pattern ACCESS =
                Pattern.compile("at_[A-Za-z0-9_-]{43}");
        private static final Pattern REFRESH =
                Pattern.compile("rt_[A-Za-z0-9_-]{43}");

        final String access;
        final String refresh;

        public Tokens(String access, String refresh) {
            if (access == null || refresh == null
                    || !ACCESS.matcher(access).matches()
                    || !REFRESH.matcher(refresh).matches()) {
                throw new IllegalArgumentException("invalid session pair");
            }
            this.access = access;
            this.refresh = refresh;
        }

        /**
         * Returns a fixed string, so logging a Tokens object prints neither token.
         */
        @Override public String toString() { return "FavoriteSession[redacted]"; }
    }

    /**
     * Items are copied into an unmodifiable list, so later changes to the pager do not show
     * through an existing snapshot.
     */
    public static final class Snapshot {
        public final Status status;
        public final List<FavoriteCatalogClient.FavoriteItem> items;
        public final String nextCursor;
        public final boolean loadingMore;

        Snapshot(Status status, List<FavoriteCatalogClient.FavoriteItem> items,
                 String nextCursor, boolean loadingMore) {
            this.status = status;
            this.items = Collections.unmodifiableList(new ArrayList<>(items));
            this.nextCursor = nextCursor;
            this.loadingMore = loadingMore;
        }
    }

    /**
     * The package-private constructor takes this seam, so the pager can run with a source other
     * than FavoriteCatalogClient.
     */
    interface PageSource {
        FavoriteCatalogClient.Page query(String market, String locale,
                                         String cursor, String access)
                throws FavoriteCatalogClient.FavoriteException;
    }

    private final SessionSource sessions;
    private final PageSource pages;
    private final List<FavoriteCatalogClient.FavoriteItem> items =
            new ArrayList<>();
    /**
     * Holds the drama ids of every item in the chain, so validAdvance can refuse a page that
     * repeats one.
     */
    private final Set<String> dramaIDs = new HashSet<>();
    /**
     * Holds the cursors already read in this chain, starting with "" for the first page, so a page
     * that points back into the chain is refused.
     */
    private final Set<String> requestedCursors = new HashSet<>();
    private boolean visible = true;
    /**
     * accepts requires this flag, and loadMore refuses to start while it is set, so at most one
     * loadMore runs at a time.
     */
    private boolean busy;
    /**
     * Bumped by clearLocked and loadMore; a fetch whose captured value differs from this one has
     * been superseded.
     */
    private int generation;
    private Status status = Status.UNAVAILABLE;
    /**
     * Null for a guest or after clearing, which also blocks loadMore.
     */
    private Tokens account;
    private String market;
    private String locale;
    private String nextCursor;

    /**
     * Each query builds a fresh FavoriteCatalogClient whose provider returns the access value
     * passed for that call, so the client sends exactly the token the pager chose.
     */
    public FavoriteAccountPager(String baseUrl, SessionSource sessions) {
        this(sessions, (requestedMarket, requestedLocale, cursor, access) ->
                new FavoriteCatalogClient(baseUrl, () -> access)
                        .query(requestedMarket, requestedLocale, cursor));
    }

    FavoriteAccountPager(SessionSource sessions, PageSource pages) {
        this.sessions = sessions;
        this.pages = pages;
    }

    public synchronized Snapshot snapshot() { return snapshotLocked(); }

    /**
     * While hidden, refresh and loadMore return at once and accepts rejects every fetch still in
     * flight.
     */
    public synchronized void stop() {
        visible = false;
        clearLocked(Status.UNAVAILABLE);
    }

    /**
     * Clears as well, so nothing is shown until the caller calls refresh again.
     */
    public synchronized void resume() {
        visible = true;
        clearLocked(Status.UNAVAILABLE);
    }

    public synchronized void invalidateAccount() {
        clearLocked(Status.UNAVAILABLE);
    }

    /** Starts a replacement chain for the current account. */
    public void refresh(String requestedMarket, String requestedLocale) {
        int request;
        synchronized (this) {
            if (!visible) { return; }
            // A refresh supersedes any older or current request.
            clearLocked(Status.LOADING);
            // clearLocked has already incremented generation, so this request takes the new value
            // without adding one.
            request = generation;
            busy = true;
        }
        Tokens expected;
        try {
            // Read outside the lock: a throwing source ends the request as UNAVAILABLE, and a null
            // pair marks a guest.
            expected = sessions.current();
        } catch (Exception error) {
            fail(request, Status.UNAVAILABLE);
            return;
        }
        synchronized (this) {
            // A stop or a newer refresh during sessions.current() has changed the generation, so
            // this request stops here.
            if (!accepts(request)) { return; }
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
        int request;
        String cursor;
        Tokens expected;
        String requestedMarket;
        String requestedLocale;
        synchronized (this) {
            if (!visible || busy
                    || (status != Status.READY && status != Status.EMPTY)
                    || account == null || nextCursor == null) { return; }
            // Unlike refresh, this keeps the loaded items; the increment makes any older fetch
            // stale. The values are copied so readPage can use them outside the lock.
            request = ++generation;
            busy = true;
            cursor = nextCursor;
            expected = account;
            requestedMarket = market;
            requestedLocale = locale;
        }
        readPage(request, cursor, expected, requestedMarket, requestedLocale);
    }

    /**
     * If the live pair differs from expected, it tries one recovery first. A query that fails as
     * UNAUTHENTICATED with a refreshable source gets one more recovery and a single retry; other
     * failures end the request.
     */
    private void readPage(int request, String cursor, Tokens expected,
                          String requestedMarket, String requestedLocale) {
        Tokens before;
        try {
            before = sessions.current();
        } catch (Exception error) {
            fail(request, Status.UNAVAILABLE);
            return;
        }
        Tokens used = expected;
        if (!same(before, expected)) {
            // The stored pair no longer matches the account; rotate before reading.
            used = recover(request, expected, expected);
            if (used == null) {
                fail(request, Status.UNAVAILABLE);
                return;
            }
        }
        // Checked again after a possible recovery, so a superseded request makes no network call.
        synchronized (this) { if (!accepts(request)) { return; } }
        FavoriteCatalogClient.Page page;
        try {
            page = pages.query(requestedMarket, requestedLocale, cursor,
                    used.access);
        } catch (FavoriteCatalogClient.FavoriteException error) {
            if (error.failure != FavoriteCatalogClient.Failure.UNAUTHENTICATED
                    || !(sessions instanceof
                    CurrentSessionRestoreClient.RefreshableSessionSource)) {
                fail(request, error.failure
                        == FavoriteCatalogClient.Failure.UNAUTHENTICATED
                        ? Status.UNAVAILABLE : Status.ERROR);
                return;
            }
            try {
                // The pair the server refused is passed so that recovery asks for a rotation of
                // exactly that pair.
                used = recover(request, expected, used);
                if (used == null) {
                    fail(request, Status.UNAVAILABLE);
                    return;
                }
                synchronized (this) {
                    // recover checked this too, but another thread may have cleared the chain
                    // between its lock and this one.
                    if (!accepts(request) || !same(account, expected)) { return; }
                }
                page = pages.query(requestedMarket, requestedLocale, cursor,
                        used.access);
            } catch (FavoriteCatalogClient.FavoriteException again) {
                fail(request, again.failure
                        == FavoriteCatalogClient.Failure.UNAUTHENTICATED
                        ? Status.UNAVAILABLE : Status.ERROR);
                return;
            } catch (Exception fatal) {
                fail(request, Status.UNAVAILABLE);
                return;
            }
        } catch (RuntimeException error) {
            fail(request, Status.ERROR);
            return;
        }
        Tokens after;
        try { after = sessions.current(); }
        catch (Exception error) {
            fail(request, Status.UNAVAILABLE);
            return;
        }
        synchronized (this) {
            if (!accepts(request)) { return; }
            // A session change during the query, such as a sign-out or another rotation, means the
            // page may not belong to this pair, so nothing from it is kept.
            if (!same(after, used) || !same(account, expected)) {
                clearLocked(Status.UNAVAILABLE);
                return;
            }
            if (!validAdvance(cursor, page)) {
                clearLocked(Status.ERROR);
                return;
            }
            // Stores the rotated pair when recovery ran, so the next loadMore starts from it.
            account = used;
            requestedCursors.add(cursor);
            for (FavoriteCatalogClient.FavoriteItem item: page.items) {
                dramaIDs.add(item.drama.id);
                items.add(item);
            }
            nextCursor = page.nextCursor;
            busy = false;
            // EMPTY only while the whole chain holds no items; an empty later page after a
            // nonempty one leaves READY.
            status = items.isEmpty() ? Status.EMPTY : Status.READY;
        }
    }

    /**
     * Asks a refreshable source to rotate the refused pair. The new pair is returned only if both
     * tokens differ from the refused ones, it equals what sessions.current() now reports, and the
     * request and account are unchanged on both sides of the call. Every other outcome, including
     * any exception, returns null.
     */
    private Tokens recover(int request, Tokens accountExpected, Tokens refused) {
        if (!(sessions instanceof
                CurrentSessionRestoreClient.RefreshableSessionSource)) {
            return null;
        }
        synchronized (this) {
            if (!accepts(request) || !same(account, accountExpected)) {
                return null;
            }
        }
        try {
            Tokens rotated = ((CurrentSessionRestoreClient.RefreshableSessionSource)
                    sessions).refreshRead(refused.access, refused.refresh);
            if (rotated == null || rotated.access.equals(refused.access)
                    || rotated.refresh.equals(refused.refresh)
                    || !same(rotated, sessions.current())) { return null; }
            synchronized (this) {
                return accepts(request) && same(account, accountExpected)
                        ? rotated : null;
            }
        } catch (Exception error) {
            // Any refresh failure yields no pair.
            return null;
        }
    }

    /**
     * Example: the first page read with "" returns next "p2". When "p2" is then read, a reply
     * whose next cursor is "p2" again is refused here, and an empty next cursor fails the pattern.
     */
    private boolean validAdvance(String cursor,
                                 FavoriteCatalogClient.Page page) {
        if (page == null || page.items == null || page.items.size() > 20
                || requestedCursors.contains(cursor)) { return false; }
        Set<String> current = new HashSet<>();
        for (FavoriteCatalogClient.FavoriteItem item: page.items) {
            if (item == null || item.drama == null
                    || item.drama.id == null
                    || !current.add(item.drama.id)
                    || dramaIDs.contains(item.drama.id)) { return false; }
        }
        return page.nextCursor == null
                || (page.nextCursor.matches("[A-Za-z0-9_-]{1,48}")
                && !page.nextCursor.equals(cursor)
                && !requestedCursors.contains(page.nextCursor));
    }

    /**
     * Clears only if the request is still current, so a stale failure cannot wipe a newer chain.
     */
    private synchronized void fail(int request, Status state) {
        if (accepts(request)) { clearLocked(state); }
    }

    private boolean accepts(int request) {
        return visible && busy && generation == request;
    }

    /**
     * Resets every field except visible; the generation bump turns each fetch in flight into a
     * stale one.
     */
    private void clearLocked(Status state) {
        generation++;
        busy = false;
        account = null;
        market = null;
        locale = null;
        nextCursor = null;
        items.clear();
        dramaIDs.clear();
        requestedCursors.clear();
        status = state;
    }

    private Snapshot snapshotLocked() {
        // loadingMore is true only while a loadMore is in flight; during a refresh the status is
        // LOADING, so it stays false.
        return new Snapshot(status, items, nextCursor, busy
                && status != Status.LOADING);
    }

    /**
     * A null on either side counts as a mismatch, so a guest session never matches a stored pair.
     */
    private static boolean same(Tokens left, Tokens right) {
        return left != null && right != null
                && left.access.equals(right.access)
                && left.refresh.equals(right.refresh);
    }
}
