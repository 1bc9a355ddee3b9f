/*
 * Tracks one remove request for a local id. begin requires IDLE, membership, a snapshot equal to
 * the current revision, and an id of 1–48 letters, digits, underscores or hyphens. It returns a
 * new generation, and complete accepts only that generation while SENDING. Retiring during a
 * request or after a confirmation leaves UNKNOWN with the target kept. Only acknowledgeForRead
 * returns the object to IDLE.
 */
package com.drabedex.viewer.ui;

public final class FavoriteRemovePresentation {
    public enum Status { IDLE, SENDING, CONFIRMED, UNKNOWN, UNAVAILABLE }
    private Status status = Status.IDLE; private String target; private long generation;
    public long begin(String localId, boolean member, long snapshot, long revision) {
        // -1 means refused; a valid generation is always at least 1, because the counter starts at
        // 0 and is incremented before it is returned.
        if (!canBegin() || !member || snapshot != revision) return -1L;
        if (localId == null || !localId.matches("[A-Za-z0-9_-]{1,48}")) return -1L;
        target = localId; status = Status.SENDING; generation++; return generation;
    }
    public boolean complete(long requestGeneration, Status terminal) {
        if (requestGeneration != generation || status != Status.SENDING) return false;
        if (terminal == null || terminal == Status.IDLE || terminal == Status.SENDING) return false;
        status = terminal; return true;
    }
    public void retire() {
        generation++;
        if (status == Status.SENDING || status == Status.CONFIRMED) {
            status = Status.UNKNOWN;
        } else if (status != Status.UNKNOWN) {
            status = Status.IDLE; target = null;
        }
    }
    public boolean acknowledgeForRead() {
        if (status == Status.SENDING) return false;
        // Bumping the generation makes any late completion for the old request return false.
        generation++; status = Status.IDLE; target = null; return true;
    }
    public void restoreUnknown(String localId) {
        if (localId == null || !localId.matches("[A-Za-z0-9_-]{1,48}")) return;
        generation++; target = localId; status = Status.UNKNOWN;
    }
    public boolean canBegin() { return status == Status.IDLE; }
    public Status status() { return status; }
    public String target() { return target; }
}
