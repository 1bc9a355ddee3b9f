/*
 * Holds process-wide guest consent state behind one lock and answers, per category, whether an
 * optional SDK may run. A stop flag in shared preferences is a local barrier: stopImmediately
 * raises it in memory and bumps localRevision, persistStopOnWorker stores it, and
 * acknowledgeOnWorker clears it only if no newer stop arrived. install stores a server snapshot
 * and starts a single-thread watcher that expires it after its remaining time or when the source
 * check fails. retire bumps generation, which voids every scheduled task and in-flight query, then
 * closes the source and stops AppsFlyer.
 */
package com.drabedex.viewer.guestconsentmanagement;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.appsflyer.AppsFlyerLib;
import com.drabedex.viewer.consentmanagement.ConsentOptionalSdkGate;
import com.drabedex.viewer.security.SessionPairChanges;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class GuestConsentSdkGate {
    private static final Object LOCK = new Object();
    private static final ScheduledExecutorService WATCH =
        Executors.newSingleThreadScheduledExecutor();
    private static Context app;
    private static boolean barrierLoaded;
    /**
     * Starts denied and unloaded, so nothing is allowed until loadOnWorker has read the stored
     * barrier.
     */
    private static boolean denied = true;
    private static String owner = "";
    private static Set<String> allowed = Collections.emptySet();
    private static BooleanSupplier memory = () -> false;
    private static AutoCloseable source;
    /**
     * Bumped by retire; watcher tasks and queries capture it and give up once it has moved on.
     */
    private static long generation;
    private static long wall;
    private static long mono;
    private static long budget;
    /**
     * Bumped by each stopImmediately; acknowledgeOnWorker lifts the barrier only for the revision
     * it was given.
     */
    private static long localRevision;

    private GuestConsentSdkGate() {}

    static {
        // A session pair change retires the gate using the last stored application context.
        SessionPairChanges.observe(() -> retire(null));
    }

    public static void retire(Context context) {
        Context stopContext;
        AutoCloseable oldSource;
        synchronized (LOCK) {
            if (context != null) app = context.getApplicationContext();
            stopContext = app;
            generation++;
            owner = "";
            allowed = Collections.emptySet();
            budget = 0L;
            memory = () -> false;
            oldSource = source;
            source = null;
        }
        // The source is closed and AppsFlyer stopped outside the lock, so slow release calls do
        // not block other callers.
        if (oldSource != null) try {
            AutoCloseableDispatcher.closeAny(oldSource);
        } catch (Exception ignored) {}
        if (stopContext != null) try {
            AppsFlyerLib.getInstance().stop(true, stopContext);
        } catch (RuntimeException ignored) {}
    }

    public static long stopImmediately(Context context) {
        synchronized (LOCK) {
            app = context.getApplicationContext();
            barrierLoaded = true;
            denied = true;
            localRevision++;
        }
        ConsentOptionalSdkGate.retire(context);
        synchronized (LOCK) {
            return localRevision;
        }
    }

    public static void persistStopOnWorker(Context context) throws Exception {
        worker();
        if (!context.getApplicationContext().getSharedPreferences(
                "guest-consent-management-local", Context.MODE_PRIVATE)
            .edit().putBoolean("stop", true).commit())
            throw new IOException("Guest withdrawal barrier unavailable");
    }

    public static void loadOnWorker(Context context) {
        worker();
        // Reads as stopped if preferences cannot be read; a missing key reads as not stopped.
        boolean stored = true;
        try {
            stored = context.getApplicationContext().getSharedPreferences(
                "guest-consent-management-local", Context.MODE_PRIVATE)
                .getBoolean("stop", false);
        } catch (RuntimeException ignored) {}
        synchronized (LOCK) {
            // Only the first load applies, so an in-memory stop from stopImmediately is not
            // overwritten by an older stored value.
            if (!barrierLoaded) {
                denied = stored;
                barrierLoaded = true;
            }
        }
    }

    public static void acknowledgeOnWorker(Context context, long revision)
        throws Exception {
        worker();
        synchronized (LOCK) {
            // Checked before the write, and the write holds the lock so a new stop cannot arrive
            // between the check and the commit.
            if (revision != localRevision) return;
            if (!context.getApplicationContext().getSharedPreferences(
                    "guest-consent-management-local", Context.MODE_PRIVATE)
                .edit().putBoolean("stop", false).commit())
                throw new IOException("Guest barrier update unavailable");
        }
        // Re-checked because a stop may arrive after the commit; in that case the in-memory denial
        // stands.
        synchronized (LOCK) {
            if (revision == localRevision) {
                denied = false;
                barrierLoaded = true;
            }
        }
    }

    public static boolean locallyStopped() {
        synchronized (LOCK) {
            // An unloaded barrier counts as stopped.
            return !barrierLoaded || denied;
        }
    }

    public static long localRevision() {
        synchronized (LOCK) { return localRevision; }
    }

    public static void install(Context context,
                                GuestConsentManagementClient.Snapshot snapshot,
                                BooleanSupplier visible, AutoCloseable lifetime,
                                Runnable sourceCheck) throws Exception {
        worker();
        ConsentOptionalSdkGate.retire(context);
        loadOnWorker(context);
        // With no time left or the page hidden, the lifetime is closed at once instead of being
        // stored.
        if (snapshot.remainingNow() <= 0L || !visible.getAsBoolean()) {
            AutoCloseableDispatcher.closeAny(lifetime);
            return;
        }
        long expected;
        synchronized (LOCK) {
            // Checked in the same locked block as the store, so a concurrent stop either blocks
            // this install or is seen later by currentlyAllowed.
            if (!barrierLoaded || denied) {
                AutoCloseableDispatcher.closeAny(lifetime);
                return;
            }
            owner = snapshot.owner;
            allowed = new HashSet<>(snapshot.categories);
            memory = visible;
            source = lifetime;
            wall = snapshot.observedWall;
            mono = snapshot.observedMono;
            budget = snapshot.remaining;
            expected = generation;
        }
        // Both watcher tasks capture the same generation: one expiry when the budget runs out and
        // one check loop.
        WATCH.schedule(() -> expire(context, expected),
            snapshot.remainingNow(), TimeUnit.MILLISECONDS);
        WATCH.execute(() -> check(context, expected, sourceCheck));
    }

    private static void check(Context context, long expected,
                               Runnable sourceCheck) {
        synchronized (LOCK) {
            // Ends the loop once the gate was retired or reinstalled.
            if (generation != expected || source == null) return;
        }
        try {
            // Runs outside the lock because it may call into the runtime; a RuntimeException ends
            // this installation.
            sourceCheck.run();
        } catch (RuntimeException exception) {
            expire(context, expected);
            return;
        }
        synchronized (LOCK) {
            if (generation != expected || source == null) return;
        }
        // Polls every 250 ms on the single watcher thread.
        WATCH.schedule(() -> check(context, expected, sourceCheck),
            250L, TimeUnit.MILLISECONDS);
    }

    private static void expire(Context context, long expected) {
        synchronized (LOCK) {
            if (generation != expected || source == null) return;
        }
        // The other gate's retire also retires this gate. currentlyAllowed already enforces the
        // budget on its own.
        ConsentOptionalSdkGate.retire(context);
    }

    public static boolean currentlyAllowed(String category) {
        BooleanSupplier supplier;
        long expected;
        long base;
        long monotonic;
        long duration;
        boolean known;
        synchronized (LOCK) {
            supplier = memory;
            expected = generation;
            base = wall;
            monotonic = mono;
            duration = budget;
            known = barrierLoaded && !denied && !owner.isEmpty() &&
                allowed.contains(category);
        }
        // Both clocks must stay within the budget since the snapshot: with wall 1000, mono 500 and
        // budget 5000, a wall time of 6000 or a mono time of 5500 denies, and either clock below
        // its base also denies, so setting the wall clock back cannot extend the window.
        if (!known || System.currentTimeMillis() < base ||
            SystemClock.elapsedRealtime() < monotonic ||
            System.currentTimeMillis() - base >= duration ||
            SystemClock.elapsedRealtime() - monotonic >= duration)
            return false;
        // The visibility supplier runs outside the lock, and generation is compared afterwards, so
        // a retire during that call still yields false.
        boolean caller = supplier.getAsBoolean();
        synchronized (LOCK) {
            return caller && generation == expected;
        }
    }

    /**
     * Throws on the main thread, since install and the barrier methods commit preferences
     * synchronously.
     */
    private static void worker() {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Guest consent source requires worker");
    }
}
