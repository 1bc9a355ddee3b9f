/*
 * Counts the lifecycle events of one recovery receipt attempt across its worker, transport call
 * and UI callback, and sets invalid when an event arrives out of order or more often than the
 * single expected time. Callers report events through queued and the Worker it returns, the
 * transport and UI methods, logicalFinished and ownerRetired, all of which lock this object.
 * snapshot copies every counter under that lock and derives drained, which holds only for one
 * exact history.
 */
package com.drabedex.viewer.security;

final class NativeRecoveryReceiptDrain {
    private final long attempt;
    private int queued;
    private int entered;
    private int returned;
    private int removed;
    private int transportEntered;
    private int transportReturned;
    private int uiQueued;
    private int uiReturned;
    private int uiApplied;
    private int uiSuppressed;
    private int uiRejected;
    private boolean finished;
    private boolean retired;
    /**
     * Sticky: set when ownerRetired runs while the single transport has entered but not yet
     * returned, and never cleared.
     */
    private boolean retiredWithTransportPending;
    /**
     * Set by an out-of-order or repeated event and never cleared; while it is set, drained is
     * false.
     */
    private boolean invalid;

    NativeRecoveryReceiptDrain(long attempt) {
        // A zero or negative attempt is rejected.
        if (attempt <= 0) throw new IllegalArgumentException("receipt attempt required");
        this.attempt = attempt;
    }

    static final class Snapshot {
        final long attempt;
        final int workersQueued, workersEntered, workersReturned, workersRemoved;
        final int transportsEntered, transportsReturned;
        final int callbacksQueued, callbacksReturned, callbacksApplied, callbacksSuppressed, callbacksRejected;
        final boolean logicalFinished, ownerRetired, retiredWithTransportPending, invalid, drained;

        Snapshot(
            long attempt,
            int workersQueued,
            int workersEntered,
            int workersReturned,
            int workersRemoved,
            int transportsEntered,
            int transportsReturned,
            int callbacksQueued,
            int callbacksReturned,
            int callbacksApplied,
            int callbacksSuppressed,
            int callbacksRejected,
            boolean logicalFinished,
            boolean ownerRetired,
            boolean retiredWithTransportPending,
            boolean invalid
        ) {
            this.attempt = attempt;
            this.workersQueued = workersQueued;
            this.workersEntered = workersEntered;
            this.workersReturned = workersReturned;
            this.workersRemoved = workersRemoved;
            this.transportsEntered = transportsEntered;
            this.transportsReturned = transportsReturned;
            this.callbacksQueued = callbacksQueued;
            this.callbacksReturned = callbacksReturned;
            this.callbacksApplied = callbacksApplied;
            this.callbacksSuppressed = callbacksSuppressed;
            this.callbacksRejected = callbacksRejected;
            this.logicalFinished = logicalFinished;
            this.ownerRetired = ownerRetired;
            this.retiredWithTransportPending = retiredWithTransportPending;
            this.invalid = invalid;
            // drained requires exactly this: one worker queued, entered and returned, not removed;
            // one transport entered and returned; the owner retired while that transport was
            // pending; the logical work finished; and one UI callback queued and returned as
            // suppressed, with none applied or rejected.
            drained = !invalid
                && logicalFinished
                && ownerRetired
                && retiredWithTransportPending
                && workersQueued == 1
                && workersEntered == 1
                && workersReturned == 1
                && workersRemoved == 0
                && transportsEntered == 1
                && transportsReturned == 1
                && callbacksQueued == 1
                && callbacksReturned == 1
                && callbacksApplied == 0
                && callbacksSuppressed == 1
                && callbacksRejected == 0;
        }
    }

    /**
     * State runs 0 queued, 1 entered, 2 returned, 3 removed before execution; each method locks
     * the outer drain, so this state and the shared counters change together.
     */
    final class Worker {
        private int state;

        boolean enter() {
            synchronized (NativeRecoveryReceiptDrain.this) {
                // Entering a removed worker is declined without marking invalid, while entering a
                // second time or after return marks invalid.
                if (state == 3) return false;
                if (state != 0) {
                    invalid = true;
                    return false;
                }
                state = 1;
                entered++;
                return true;
            }
        }

        void returned() {
            synchronized (NativeRecoveryReceiptDrain.this) {
                if (state != 1) {
                    invalid = true;
                    return;
                }
                state = 2;
                returned++;
            }
        }

        void removedBeforeExecution() {
            synchronized (NativeRecoveryReceiptDrain.this) {
                // Only a worker that never entered can be removed.
                if (state != 0) {
                    invalid = true;
                    return;
                }
                state = 3;
                removed++;
            }
        }
    }

    synchronized Worker queued() {
        queued++;
        // A second queued call marks invalid but still returns a worker.
        if (queued != 1) invalid = true;
        return new Worker();
    }

    synchronized void transportEntered() {
        transportEntered++;
        if (transportEntered != 1) invalid = true;
    }

    synchronized void transportReturned() {
        transportReturned++;
        // Only a return count above the entry count is invalid; for example, returned before
        // entered gives 1 > 0.
        if (transportReturned > transportEntered) invalid = true;
    }

    synchronized void logicalFinished() {
        finished = true;
    }

    synchronized void ownerRetired() {
        retired = true;
        // The |= keeps the flag true if the owner retires again after the transport has returned.
        retiredWithTransportPending |= transportEntered == 1 && transportReturned == 0;
    }

    synchronized void uiQueued() {
        uiQueued++;
        if (uiQueued != 1) invalid = true;
    }

    synchronized void uiReturned(boolean applied) {
        uiReturned++;
        if (applied) uiApplied++;
        else uiSuppressed++;
        // Returns plus rejections may not exceed queued callbacks; with one queued, a return
        // followed by a rejection gives 2 > 1 and marks invalid.
        if (uiReturned + uiRejected > uiQueued) invalid = true;
    }

    /** Counts a rejected UI callback submission. */
    synchronized void uiRejected() {
        uiRejected++;
        if (uiReturned + uiRejected > uiQueued) invalid = true;
    }

    synchronized Snapshot snapshot() {
        // Built while holding the lock, so every counter in the snapshot comes from the same
        // moment.
        return new Snapshot(
            attempt,
            queued,
            entered,
            returned,
            removed,
            transportEntered,
            transportReturned,
            uiQueued,
            uiReturned,
            uiApplied,
            uiSuppressed,
            uiRejected,
            finished,
            retired,
            retiredWithTransportPending,
            invalid
        );
    }
}
