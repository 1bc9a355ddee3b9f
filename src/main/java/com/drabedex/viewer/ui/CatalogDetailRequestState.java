/*
 * Tracks request ids through the stages IDLE, DETAIL and PREVIEW. begin starts the detail stage,
 * beginPreview moves on to preview, and completePreview or fail return to idle. Every check
 * requires the id to equal the latest generation and the screen to be visible, so stop or a newer
 * begin makes older ids stale. A begin while hidden still bumps generation but returns NO_REQUEST.
 */
package com.drabedex.viewer.ui;

/** Tracks the current catalog detail request and its follow-up preview stage. */
final class CatalogDetailRequestState {
    static final int NO_REQUEST = -1;

    private enum Stage {
        IDLE,
        DETAIL,
        PREVIEW
    }

    private int generation;
    private boolean visible = true;
    private Stage stage = Stage.IDLE;

    int begin() {
        generation++;
        stage = Stage.IDLE;
        if (!visible) return NO_REQUEST;
        stage = Stage.DETAIL;
        return generation;
    }

    boolean beginPreview(int request) {
        // A preview can start only from the detail stage of the current request.
        if (!matches(request) || stage != Stage.DETAIL) return false;
        stage = Stage.PREVIEW;
        return true;
    }

    boolean acceptsPreview(int request) {
        return matches(request) && stage == Stage.PREVIEW;
    }

    boolean completePreview(int request) {
        if (!acceptsPreview(request)) return false;
        stage = Stage.IDLE;
        return true;
    }

    boolean fail(int request) {
        // fail is refused when idle, so a request that already completed cannot be failed.
        if (!matches(request) || stage == Stage.IDLE) return false;
        stage = Stage.IDLE;
        return true;
    }

    boolean acceptsDetail(int request) {
        return matches(request) && stage == Stage.DETAIL;
    }

    void stop() {
        visible = false;
        generation++;
        stage = Stage.IDLE;
    }

    void resume() {
        visible = true;
    }

    private boolean matches(int request) {
        return visible && request != NO_REQUEST && request == generation;
    }
}
