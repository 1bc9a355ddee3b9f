/*
 * Keeps optional SDKs (AppsFlyer plus every registered stop callback) closed unless a verified
 * consent snapshot, a locally stored denial flag and a validity window all allow a category. Each
 * install first retires the previous generation, then parses the snapshot and, under LOCK, records
 * the owner, the supplier, the enabled categories and a wall-clock plus monotonic window;
 * allowed() re-reads all of these and finally compares the revision, so a retire racing a check
 * makes it return false. deny and grantAcknowledged flip the in-memory barrier at once and persist
 * the "stop" preference on the single LOCAL executor, where denialRevision lets a later denial
 * cancel an earlier grant. Nothing opens until the barrier has been loaded by
 * loadLocalBarrierOnWorker, deny or grantAcknowledged, and any session pair change retires both
 * this gate and the guest gate.
 */
package com.drabedex.viewer.consentmanagement;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.ViewerRewardClient;
import com.drabedex.viewer.guestconsentmanagement.GuestConsentSdkGate;
import com.drabedex.viewer.security.SessionPairChanges;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class ConsentOptionalSdkGate {
    /**
     * Runs the scheduled retirement of each installed generation on one background thread.
     */
    private static final ScheduledExecutorService EXPIRY = Executors.newSingleThreadScheduledExecutor();
    private static final Object LOCK = new Object();
    private static final Set<String> allowed = new HashSet<>();
    /**
     * Stop callbacks registered by optional SDKs; every retire runs all of them.
     */
    private static final CopyOnWriteArrayList<Runnable> stops = new CopyOnWriteArrayList<>();

    private static final ExecutorService LOCAL = Executors.newSingleThreadExecutor();
    /**
     * Starts unloaded and denied, so every category is closed until the stored flag has been read
     * or a deny/grant has set it.
     */
    private static boolean barrierLoaded;
    private static boolean locallyDenied = true;
    /**
     * Incremented by each deny; grantAcknowledged compares it with the value its caller saw
     * earlier.
     */
    private static long denialRevision;
    private static Context application;
    private static String owner = "";
    private static long wall;
    private static long mono;
    /**
     * Wall-clock millisecond bound of the window opened by install; 0 while retired.
     */
    private static long validUntil;
    private static BooleanSupplier current = () -> false;
    /**
     * Incremented by each retire, letting install, allowed and scheduled expiries detect that a
     * newer generation replaced theirs.
     */
    private static long revision;

    static {
        // Any session pair change retires both gates; a null context falls back to the stored
        // application context.
        SessionPairChanges.observe(() -> retire(null));
    }

    private ConsentOptionalSdkGate() {}

    /** Closes all optional SDKs, the guest gate included. */
    public static void retire(Context context) {
        GuestConsentSdkGate.retire(context);
        retireGeneration(context);
    }

    private static long retireGeneration(Context context) {
        return retireGeneration(context, null);
    }

    /**
     * With a non-null expected value this retires only that exact generation and returns -1
     * otherwise, e.g. an expiry scheduled for revision 3 does nothing after a later install bumped
     * it to 4. State is cleared under LOCK, but AppsFlyer and the callbacks run outside it, and
     * each exception is swallowed so one failing callback does not skip the rest.
     */
    private static long retireGeneration(Context context, Long expected) {
        final Context stop;
        long next;
        synchronized (LOCK) {
            if (expected != null && revision != expected) {
                return -1;
            }
            // Keeps the application context so later retires with a null context, like the session
            // observer's, can still stop AppsFlyer.
            if (context != null) {
                application = context.getApplicationContext();
            }
            stop = application;
            allowed.clear();
            validUntil = 0;
            owner = "";
            current = () -> false;
            next = ++revision;
        }
        if (stop != null) {
            try {
                AppsFlyerLib.getInstance().stop(true, stop);
            } catch (RuntimeException ignored) {
            }
        }
        for (Runnable item : stops) {
            try {
                item.run();
            } catch (RuntimeException ignored) {
            }
        }
        return next;
    }

    /** @return monotonic revision of local denials */
    public static long localRevision() {
        synchronized (LOCK) {
            return denialRevision;
        }
    }

    /** @throws IllegalStateException if on main thread */
    public static void loadLocalBarrierOnWorker(Context context) {
        // SharedPreferences reads may touch disk, so calls from the main thread are refused.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Consent local read requires worker");
        }
        // Stays true if the read throws, so a broken store keeps the gate closed.
        boolean denied = true;
        try {
            denied = context.getApplicationContext().getSharedPreferences("consent-management-local",
                    Context.MODE_PRIVATE).getBoolean("stop", false);
        } catch (RuntimeException ignored) {
        }
        synchronized (LOCK) {
            // Only the first load takes effect, so a deny or grant that already set the barrier is
            // not overwritten by an older disk value.
            if (!barrierLoaded) {
                barrierLoaded = true;
                locallyDenied = denied;
            }
        }
    }

    /** Closes the gate at once and stores the local "stop" flag in the background. */
    public static void deny(Context context) {
        // Closes memory state before the asynchronous write so checks fail immediately; the
        // revision bump cancels pending grants.
        synchronized (LOCK) {
            barrierLoaded = true;
            locallyDenied = true;
            ++denialRevision;
        }
        retire(context);
        // LOCAL is single-threaded, so stored writes apply in the order deny and grant queued
        // them.
        LOCAL.execute(() -> {
            try {
                context.getApplicationContext().getSharedPreferences("consent-management-local",
                        Context.MODE_PRIVATE).edit().putBoolean("stop", true).commit();
            } catch (RuntimeException ignored) {
            }
        });
    }

    /** @throws Exception if write fails; @throws IllegalStateException if on main thread */
    public static void persistDenialOnWorker(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Consent local write requires worker");
        }
        // Queues on the same LOCAL executor and waits, so this write lands after any earlier
        // queued grant; a commit returning false is thrown as an error.
        if (!LOCAL.submit(() -> context.getApplicationContext().getSharedPreferences("consent-management-local",
                Context.MODE_PRIVATE).edit().putBoolean("stop", true).commit()).get()) {
            throw new IllegalStateException("Consent local stop unavailable");
        }
    }

    /** Lifts the local denial unless another denial happened since {@code expected}; a failed write denies again. */
    public static void grantAcknowledged(Context context, long expected) {
        synchronized (LOCK) {
            // A deny after the caller read localRevision wins, and the grant is dropped.
            if (expected != denialRevision) {
                return;
            }
            barrierLoaded = true;
            locallyDenied = false;
        }
        LOCAL.execute(() -> {
            // Checked again on the worker so a denial made in between is not followed by writing
            // "stop" false.
            synchronized (LOCK) {
                if (expected != denialRevision) {
                    return;
                }
            }
            try {
                if (!context.getApplicationContext().getSharedPreferences("consent-management-local",
                        Context.MODE_PRIVATE).edit().putBoolean("stop", false).commit()) {
                    // A failed write re-denies, so memory does not stay granted while the stored
                    // flag could not be cleared.
                    deny(context);
                }
            } catch (RuntimeException ignored) {
                deny(context);
            }
        });
    }

    /** Optional SDK registers stop; runs immediately. @return closeable to unregister */
    public static AutoCloseable observeStop(Runnable stop) {
        // Runs once at registration, so the SDK starts stopped until a later install and its own
        // checks reopen it.
        stops.add(stop);
        stop.run();
        return () -> stops.remove(stop);
    }

    /** Opens the optional categories enabled in the snapshot; any other category stays closed. */
    public static void install(Context context, String user, JsonObject snapshot,
            BooleanSupplier source, long remaining) throws Exception {
        // Retiring first means nothing from the previous snapshot stays open while this one is
        // parsed; if parsing throws, the gate simply stays retired.
        long generation = retireGeneration(context);
        ConsentManagementClient.parseSnapshot(snapshot, user);
        // The supplier is checked before and after parsing; a false answer leaves the gate
        // retired.
        if (!source.getAsBoolean()) {
            return;
        }
        // A null policy gives expiry 0, so expiry minus as_of is negative and the window below
        // clamps to 0, closing everything at once.
        long expiry = snapshot.get("policy").isJsonNull() ? 0
                : ViewerRewardClient.utc(ConsentManagementClient.str(
                        ConsentManagementClient.obj(snapshot.get("policy")), "effective_to"), false);
        Set<String> next = new HashSet<>();
        for (JsonElement row : ConsentManagementClient.array(snapshot, "states")) {
            JsonObject state = ConsentManagementClient.obj(row);
            if (state.get("optional_enabled").getAsBoolean()) {
                next.add(ConsentManagementClient.str(state, "category"));
            }
        }
        if (!source.getAsBoolean()) {
            return;
        }
        synchronized (LOCK) {
            // Bails out if another retire happened while parsing or if the local barrier is
            // missing or denied.
            if (revision != generation || !barrierLoaded || locallyDenied) {
                return;
            }
            owner = user;
            current = source;
            wall = System.currentTimeMillis();
            mono = System.nanoTime();
            // The window is the smaller of the server's remaining time and the policy span, never
            // negative; e.g. remaining 60000 ms with effective_to 10 s after as_of gives
            // validUntil = wall + 10000.
            validUntil = wall + Math.max(0, Math.min(remaining,
                    expiry - ViewerRewardClient.utc(ConsentManagementClient.str(
                            snapshot, "as_of"), true)));
            allowed.addAll(next);
        }
        // Expires this generation after remaining ms; a newer install has changed revision, so a
        // stale expiry returns -1 without effect.
        EXPIRY.schedule(() -> retireGeneration(context, generation),
                Math.max(0, remaining), TimeUnit.MILLISECONDS);
    }

    /** Check if optional category open for admitted user. */
    public static boolean allowed(String user, String category) {
        final BooleanSupplier source;
        long generation;
        long start;
        long baseline;
        long closeAt;
        boolean ready;
        // Fields are copied under the lock; the time checks and the supplier call then run without
        // holding it.
        synchronized (LOCK) {
            source = current;
            generation = revision;
            start = wall;
            baseline = mono;
            closeAt = validUntil;
            ready = barrierLoaded && !locallyDenied && user.equals(owner) && allowed.contains(category);
        }
        // Closed if the wall clock is now before the install, the monotonic clock is before its
        // baseline, monotonic elapsed time reaches the window, or the wall clock passes closeAt;
        // with a 10000 ms window, 10 s of nanoTime closes it even if the wall clock was set back.
        if (!ready || System.currentTimeMillis() < start || System.nanoTime() < baseline
                || System.nanoTime() - baseline >= TimeUnit.MILLISECONDS.toNanos(
                        Math.max(0, closeAt - start)) || System.currentTimeMillis() >= closeAt
                || !source.getAsBoolean()) {
            return false;
        }
        // A retire during the supplier call changes revision, so the answer becomes false.
        synchronized (LOCK) {
            return generation == revision;
        }
    }

    /** Check if the category is open for the current owner or through the guest gate. */
    public static boolean currentlyAllowed(String category) {
        String user;
        synchronized (LOCK) {
            // After a retire the owner is empty and the category set is cleared, so only the guest
            // gate can answer true.
            user = owner;
        }
        return allowed(user, category) || GuestConsentSdkGate.currentlyAllowed(category);
    }

    /** Returns true if category open; any failure closes the gate and returns false. @throws IllegalStateException if on main thread */
    public static boolean verifyOnWorker(Context context, String base, String category,
            BooleanSupplier current) throws Exception {
        // Throws on the main thread before any network work.
        loadLocalBarrierOnWorker(context);
        ConsentManagementClient client;
        try {
            client = new ConsentManagementClient(context, base, current);
        } catch (Exception error) {
            retire(context);
            return false;
        }
        // try-with-resources closes the client; any failure below retires the gate and returns
        // false.
        try (client) {
            String user = client.verify();
            JsonObject response = client.snapshot();
            // The predicate is true when the journal holds an unacknowledged command whose
            // operation is not GRANT, i.e. a pending denial, which closes and persists the stop
            // instead of installing.
            if (new AndroidConsentJournal(context).locked(user, rows -> {
                for (JsonElement row : rows) {
                    JsonObject item = ConsentManagementClient.obj(row);
                    JsonObject command = ConsentManagementClient.obj(item.get("command"));
                    if (item.get("ack").isJsonNull()
                            && !"GRANT".equals(ConsentManagementClient.str(command, "operation"))) {
                        return true;
                    }
                }
                return false;
            })) {
                deny(context);
                persistDenialOnWorker(context);
                return false;
            }
            install(context, user, response, current, client.remaining(response));
            return allowed(user, category) || GuestConsentSdkGate.currentlyAllowed(category);
        } catch (Exception error) {
            retire(context);
            return false;
        }
    }

    /** Non-personalized ad request (NPA=1). */
    public static AdRequest nonPersonalizedAdRequest() {
        // The "npa" extra set to "1" is passed to the AdMob adapter for this request.
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }
}
