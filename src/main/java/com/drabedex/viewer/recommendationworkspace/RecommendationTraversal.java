/*
 * Builds the item list from successive recommendation pages for one market/locale exposure,
 * guarded by a generation counter. activate retires earlier state and returns the generation as a
 * request token. Callers pair begin, which takes the single in-flight lease, with accept, fail or
 * moreFailed. A token issued before a later activate or retire stops being current. accept either
 * replaces the list or appends a page at the stored cursor, recording consumed cursors and seen
 * ids to reject repeats, and caps the total at 200 items.
 */
package com.drabedex.viewer.recommendationworkspace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Independent owner for cursor lifecycle, contiguity, deduplication, and stale-result rejection. */
public final class RecommendationTraversal {
    /**
     * Incremented by every retire, so a token matches only until the next retire or activate.
     */
    private long generation;
    private boolean visible;
    /**
     * Set by begin and cleared by accept or moreFailed, so at most one page request is outstanding
     * per generation.
     */
    private boolean busy;
    private String market;
    private String locale;
    private String region;
    private String cursor;
    private final List<RecommendationPage.Item> items = new ArrayList<>();
    private final HashSet<String> ids = new HashSet<>();
    /**
     * Holds cursors already appended from. An append is refused when its cursor or its returned
     * next cursor was seen before, which prevents cursor loops.
     */
    private final HashSet<String> usedCursors = new HashSet<>();

    /** Retires all prior ownership and binds one market/locale exposure. */
    public synchronized long activate(String market, String locale) {
        if (!RecommendationPage.market(market)
                || !RecommendationPage.locale(locale)) {
            throw new IllegalArgumentException("Recommendation scope");
        }
        // retire runs first so the generation is bumped and the old scope cleared. The returned
        // token is the new generation.
        retire();
        visible = true;
        this.market = market;
        this.locale = locale;
        return generation;
    }

    /** Retires all prior ownership without allowing a later response to reactivate it. */
    public synchronized void retire() {
        generation++;
        visible = false;
        busy = false;
        market = locale = region = cursor = null;
        items.clear();
        ids.clear();
        usedCursors.clear();
    }

    public synchronized boolean current(long request) {
        return visible && request == generation;
    }

    /** Returns null for a stale request or at the final known page. */
    public synchronized String cursor(long request) {
        // Returns null both for a stale token and after the final page, since cursor is null at
        // the end.
        if (!current(request)) return null;
        return cursor;
    }

    public synchronized boolean begin(long request) {
        if (!current(request) || busy) return false;
        busy = true;
        return true;
    }

    /** The response must complete the single in-flight append/replace request. */
    public synchronized boolean accept(long request,
            RecommendationPage page, boolean append) {
        return accept(request, page, append, false);
    }

    public synchronized boolean accept(long request,
            RecommendationPage page, boolean append,
            boolean retainCommittedSelection) {
        if (!current(request) || !busy) return false;
        busy = false;
        // An append also needs a committed region equal to the page's region and a cursor not yet
        // consumed. A replace may change the region.
        boolean malformed = page == null
                || !market.equals(page.market)
                || !locale.equals(page.locale)
                || (append && (cursor == null
                || region == null
                || !region.equals(page.region)
                || usedCursors.contains(cursor)));
        if (!malformed) {
            // Example: with 190 committed items, an appended page of 15 totals 205 and is
            // rejected. A replace counts only its own items.
            malformed = (page.nextCursor != null
                    && append
                    && (usedCursors.contains(page.nextCursor)
                    || page.nextCursor.equals(cursor)))
                    || (append ? items.size() : 0)
                    + page.items.size() > 200;
            if (append) for (RecommendationPage.Item item
                    : page.items) {
                if (ids.contains(item.id)) malformed = true;
            }
        }
        if (malformed) {
            // With retainCommittedSelection, a bad appended page only drops the cursor, keeping
            // committed items but ending further paging. Otherwise the whole generation is
            // retired.
            if (append && retainCommittedSelection) cursor = null;
            else retire();
            return false;
        }
        if (!append) {
            items.clear();
            ids.clear();
            usedCursors.clear();
        } else usedCursors.add(cursor);
        for (RecommendationPage.Item item : page.items) {
            ids.add(item.id);
            items.add(item);
        }
        // The bound is checked again after committing, and an overflow here retires the whole
        // generation.
        if (items.size() > 200) {
            retire();
            return false;
        }
        // A null nextCursor leaves cursor null, which marks the final page and makes later appends
        // malformed.
        region = page.region;
        cursor = page.nextCursor;
        return true;
    }

    /** Retires every item of the current request's generation. */
    public synchronized void fail(long request) {
        if (current(request)) retire();
    }


    /** Releases only the append lease; the committed pages remain. */
    public synchronized void moreFailed(long request) {
        if (current(request)) busy = false;
    }

    public synchronized List<RecommendationPage.Item> items() {
        return Collections.unmodifiableList(new ArrayList<>(items));
    }
}
