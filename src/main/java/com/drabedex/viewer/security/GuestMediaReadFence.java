/*
 * Lets a reader confirm that a snapshot of the guest journal is still current, and lets writers
 * commit changes, with both methods locking this instance. The Source supplies the snapshot, its
 * state, an epoch check and a member check; check() throws IOException unless all of them agree.
 */
package com.drabedex.viewer.security;

import java.io.IOException;

/** Serializes journal checks with publication on the same monitor. */
final class GuestMediaReadFence<T> {
    enum State {CURRENT, STALE, CHANGED}

    @FunctionalInterface
    interface Publication {
        void commit() throws Exception;
    }

    interface Source<T> {
        T snapshot();

        State current(T snapshot) throws Exception;

        boolean epochCurrent(T snapshot);

        void checkMember() throws Exception;
    }

    private final Source<T> source;

    GuestMediaReadFence(Source<T> source) { this.source = source; }

    synchronized void publish(Publication publication) throws Exception {
        publication.commit();
    }

    /**
     * The member check runs both before and after reading the state, so a member change during
     * current() is caught; CHANGED gets its own message, separate from STALE or an outdated epoch.
     */
    synchronized void check() throws Exception {
        T original = source.snapshot();
        if (original == null) {
            throw new IOException("Original guest journal unavailable");
        }
        source.checkMember();
        State state = source.current(original);
        source.checkMember();
        if (state == State.CHANGED) {
            throw new IOException("Original guest journal changed");
        }
        if (state != State.CURRENT || !source.epochCurrent(original)) {
            throw new IOException("Original guest journal superseded");
        }
    }
}
