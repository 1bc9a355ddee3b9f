/*
 * Checks cursor-paged id lists in order. Each page must request the cursor that the last accepted
 * page returned, and it may bring only ids not seen before. Accepting a page with a null next
 * cursor ends the chain, and every later call fails until reset.
 */
package com.drabedex.viewer.ui;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class CatalogPageHistory {
    private final int pageSize;
    private final Set<String> ids = new HashSet<>();
    private final Set<String> consumedCursors = new HashSet<>();
    private String expectedCursor = "";

    CatalogPageHistory(int pageSize) {
        if (pageSize < 1 || pageSize > 30) {
            throw new IllegalArgumentException("invalid public page size");
        }
        this.pageSize = pageSize;
    }

    void reset() {
        ids.clear();
        consumedCursors.clear();
        expectedCursor = "";
    }

    boolean acceptPage(String requestedCursor, List<String> pageIds, String nextCursor) {
        if (expectedCursor == null || requestedCursor == null || !expectedCursor.equals(requestedCursor)
                || pageIds == null || pageIds.size() > pageSize) {
            return false;
        }
        // A page that offers a next cursor must be full. With pageSize 20, 19 ids plus a cursor is
        // refused, and so is a cursor that has already been consumed.
        if (nextCursor != null && (pageIds.size() != pageSize || nextCursor.isEmpty()
                || nextCursor.equals(requestedCursor) || consumedCursors.contains(nextCursor))) {
            return false;
        }
        // Ids are staged here so that a refused page leaves all state unchanged.
        Set<String> pageSet = new HashSet<>();
        for (String id : pageIds) {
            if (id == null || id.isEmpty() || ids.contains(id) || !pageSet.add(id)) return false;
        }
        ids.addAll(pageSet);
        consumedCursors.add(requestedCursor);
        expectedCursor = nextCursor;
        return true;
    }
}
