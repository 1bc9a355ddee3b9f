/*
 * Gates the Add control so that at most one request runs per visible session. activate returns a
 * generation token, begin and complete accept only that token while visible, and retire
 * invalidates it. If the screen retires while a request is pending, or a request ends UNKNOWN, the
 * unknown flag stays set for the life of the object, so later activations show UNKNOWN and begin
 * always refuses.
 */
package com.drabedex.viewer.ui;

/** Tracks request and display state for the Add control. */
public final class FavoriteAddPresentation {

    public enum Status { READY, SENDING, CONFIRMED, GUEST, UNAVAILABLE, UNKNOWN }

    private boolean pending;
    private boolean unknown;
    private boolean visible;
    private long generation;
    private Status status = Status.READY;

    public long activate() {
        visible = true;
        generation++;
        status = unknown ? Status.UNKNOWN : Status.READY;
        return generation;
    }

    public void retire() {
        // A request cut off by retire has no known outcome.
        if (pending) unknown = true;
        pending = false;
        visible = false;
        generation++;
        status = unknown ? Status.UNKNOWN : Status.READY;
    }

    public boolean begin(long expectedGeneration) {
        if (!visible || generation != expectedGeneration || pending
                || unknown || status != Status.READY) return false;
        pending = true;
        status = Status.SENDING;
        return true;
    }

    public boolean complete(long expectedGeneration, Status terminal) {
        if (!visible || generation != expectedGeneration
                || !pending) return false;
        // READY and SENDING cannot end a request; a stale or non-pending call returns false before
        // this check.
        if (terminal == Status.READY || terminal == Status.SENDING) {
            throw new IllegalArgumentException("nonterminal Add status");
        }
        pending = false;
        status = terminal;
        unknown |= terminal == Status.UNKNOWN;
        return true;
    }

    public Status status() { return status; }

    public boolean canAdd() {
        return visible && !unknown && !pending && status == Status.READY;
    }
}
