/*
 * Process-wide notifier for session changes. beginMutation bumps a shared revision counter, and
 * each publish call runs every plain listener and then every mutation listener with a revision and
 * a refresh flag. Exceptions from listeners are swallowed so one failing listener does not stop
 * the rest. observe and observeMutations return handles whose close unregisters that listener.
 */
package com.drabedex.viewer.security;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

/** Same-process session mutation notifier with a monotonic revision counter. */
public final class SessionPairChanges {
    private static final AtomicLong REVISION = new AtomicLong();
    private static final CopyOnWriteArrayList<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<BiConsumer<Long, Boolean>> MUTATION_LISTENERS =
        new CopyOnWriteArrayList<>();

    private SessionPairChanges() {}

    public static long revision() { return REVISION.get(); }

    static void beginMutation() { REVISION.incrementAndGet(); }

    /**
     * publish reports the counter's current value with refresh false. publishRefresh passes a
     * revision the caller captured, which can be lower than the counter if another mutation began
     * in between.
     */
    static void publish() { publish(revision(), false); }

    static void publishRefresh(long revision) { publish(revision, true); }

    private static void publish(long revision, boolean refresh) {
        for (Runnable listener : LISTENERS) {
            try { listener.run(); }
            catch (RuntimeException ignored) { }
        }
        for (BiConsumer<Long, Boolean> listener : MUTATION_LISTENERS) {
            try { listener.accept(revision, refresh); }
            catch (RuntimeException ignored) { }
        }
    }

    public static AutoCloseable observe(Runnable listener) {
        if (listener == null) throw new IllegalArgumentException("missing invalidation listener");
        LISTENERS.add(listener);
        // CopyOnWriteArrayList.remove drops only the first equal entry, so a listener registered
        // twice needs both handles closed.
        return () -> LISTENERS.remove(listener);
    }

    public static AutoCloseable observeMutations(BiConsumer<Long, Boolean> listener) {
        if (listener == null) throw new IllegalArgumentException("missing invalidation listener");
        MUTATION_LISTENERS.add(listener);
        return () -> MUTATION_LISTENERS.remove(listener);
    }
}
