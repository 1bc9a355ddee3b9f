/*
 * Tracks paged list requests. beginFirstPage sets the cursor to "" and returns a fresh id.
 * beginMore starts a request only when nothing is in flight and a non-empty cursor remains.
 * complete stores the next cursor; fail and invalidate set it to null, which ends paging. An id is
 * accepted only while it is the latest, a request is busy and the screen is visible.
 */
package com.drabedex.viewer.ui;

final class CatalogListRequestState {
    static final int NO_REQUEST = -1;

    private int generation;
    private boolean visible = true;
    private boolean busy;
    private String nextCursor;

    int beginFirstPage() {
        generation++;
        busy = false;
        nextCursor = "";
        if (!visible) return NO_REQUEST;
        busy = true;
        // generation is bumped twice here; for example, from 4 it becomes 5, and the method
        // returns 6.
        return ++generation;
    }

    int beginMore() {
        if (!visible || busy || nextCursor == null || nextCursor.isEmpty()) return NO_REQUEST;
        busy = true;
        return ++generation;
    }

    String requestCursor(int request) {
        // For a first page this returns "", and for later pages the cursor from the previous
        // complete.
        return accepts(request) ? nextCursor : null;
    }

    String nextCursor() {
        return nextCursor;
    }

    boolean accepts(int request) {
        return visible && busy && request != NO_REQUEST && request == generation;
    }

    boolean complete(int request, String cursor) {
        if (!accepts(request)) return false;
        busy = false;
        nextCursor = cursor;
        return true;
    }

    boolean fail(int request) {
        if (!accepts(request)) return false;
        busy = false;
        nextCursor = null;
        return true;
    }

    void invalidate() {
        generation++;
        busy = false;
        nextCursor = null;
    }

    void stop() {
        visible = false;
        invalidate();
    }

    void resume() {
        visible = true;
    }
}
