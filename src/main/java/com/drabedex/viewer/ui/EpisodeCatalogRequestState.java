/*
 * Gates paged episode-catalog requests with generation tokens. complete and fail take effect only
 * for the latest token, while the screen is visible and a request is running. nextAfter holds the
 * cursor for the next page, and null means there are no more pages.
 */
package com.drabedex.viewer.ui;

final class EpisodeCatalogRequestState {
    static final int NO_REQUEST = -1;

    private int generation;
    private boolean visible = true;
    private boolean busy;
    private Integer nextAfter;

    /**
     * Uses two increments: the first voids any outstanding token even when the screen is hidden.
     * Starting from generation 4, a visible call returns 6.
     */
    int beginFirstPage() {
        generation++;
        busy = false;
        nextAfter = null;
        if (!visible) return NO_REQUEST;
        busy = true;
        return ++generation;
    }

    int beginMore() {
        if (!visible || busy || nextAfter == null) return NO_REQUEST;
        busy = true;
        return ++generation;
    }

    boolean accepts(int requestGeneration) {
        return visible && busy && requestGeneration != NO_REQUEST && requestGeneration == generation;
    }

    boolean complete(int requestGeneration, Integer after) {
        if (!accepts(requestGeneration)) return false;
        busy = false;
        nextAfter = after;
        return true;
    }

    boolean fail(int requestGeneration) {
        if (!accepts(requestGeneration)) return false;
        busy = false;
        nextAfter = null;
        return true;
    }

    Integer nextAfter() {
        return nextAfter;
    }

    void stop() {
        visible = false;
        generation++;
        busy = false;
        nextAfter = null;
    }

    void resume() {
        visible = true;
    }
}
