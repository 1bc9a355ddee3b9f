/*
 * Decides per activity whether marketing attribution may start, doing the consent check on a
 * single background thread and finishing on the UI thread. admitted returns true only when the
 * activity was admitted in its current epoch and the consent gate still allows the purpose.
 * Otherwise it queues at most one check per activity and returns false. A passing check records
 * the admission and calls AttributionEntry. retire bumps the epoch so stale or pending results are
 * ignored. Weak maps keep these records from holding activities alive.
 */
package com.drabedex.viewer.consentmanagement;

import android.app.Activity;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.attribution.AttributionEntry;
import com.drabedex.viewer.guestconsentmanagement.GuestConsentMarketing;
import com.drabedex.viewer.guestconsentmanagement.GuestConsentSdkGate;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public final class ConsentMarketingEntry {
    /**
     * A single thread means checks for all activities run one after another.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Per-activity generation: admitted starts it at 1, and retire increments it, starting from 0
     * when absent, so both paths yield 1 for a new activity.
     */
    private static final WeakHashMap<Activity, Long> epochs = new WeakHashMap<>();
    private static final WeakHashMap<Activity, Long> admitted = new WeakHashMap<>();
    private static final Set<Activity> pending = Collections.newSetFromMap(new WeakHashMap<>());

    private ConsentMarketingEntry() {
    }

    public static boolean admitted(Activity activity, Intent launch) {
        synchronized (ConsentMarketingEntry.class) {
            Long current = epochs.get(activity);
            if (current == null) {
                current = 1L;
                epochs.put(activity, current);
            }
            if (Objects.equals(admitted.get(activity), current)
                    && ConsentOptionalSdkGate.currentlyAllowed("MARKETING_ATTRIBUTION")) {
                return true;
            }
            if (pending.contains(activity)) {
                return false;
            }
            pending.add(activity);
            long epoch = current;
            long changes = SessionPairChanges.revision();
            WeakReference<Activity> reference = new WeakReference<>(activity);
            // The intent is copied so later changes by the caller do not reach the deferred
            // callback.
            Intent copy = launch == null ? null : new Intent(launch);
            WORK.execute(() -> {
                Activity candidate = reference.get();
                if (candidate == null) {
                    return;
                }
                // The supplier lets the worker stop early once the activity finishes, is retired,
                // or the session pair changes.
                boolean allowed = allowOnWorker(
                        candidate,
                        () -> current(candidate, epoch, changes));
                candidate.runOnUiThread(() -> {
                    synchronized (ConsentMarketingEntry.class) {
                        // pending is removed only for the same epoch, since retire already cleared
                        // it and a newer epoch may have its own check queued.
                        if (Objects.equals(epochs.get(candidate), epoch)) {
                            pending.remove(candidate);
                        }
                        // Rechecked on the UI thread because the activity or session may have
                        // changed while the worker ran.
                        if (!allowed || !current(candidate, epoch, changes)) {
                            return;
                        }
                        admitted.put(candidate, epoch);
                    }
                    // Called outside the lock, after the admission is recorded.
                    AttributionEntry.onAgeAdmitted(candidate, copy);
                });
            });
            return false;
        }
    }

    /**
     * Static synchronized, so it uses the same class monitor as the synchronized blocks above.
     */
    private static synchronized boolean current(
            Activity activity,
            long epoch,
            long changes) {
        return !activity.isFinishing()
                && !activity.isDestroyed()
                && Objects.equals(epochs.get(activity), epoch)
                && SessionPairChanges.revision() == changes;
    }

    public static synchronized void retire(Activity activity) {
        epochs.put(activity, epochs.getOrDefault(activity, 0L) + 1);
        admitted.remove(activity);
        pending.remove(activity);
        ConsentOptionalSdkGate.retire(activity);
    }

    /**
     * Runs the blocking checks. It uses the guest path when no owner pair is stored; otherwise it
     * retires the guest gate and verifies the consent gate. Any failure or exception retires the
     * consent gate and returns false.
     */
    public static boolean allowOnWorker(
            Activity activity,
            BooleanSupplier current) {
        try {
            AndroidSessionStore store = new AndroidSessionStore(
                    activity.getApplicationContext());
            boolean operational;
            if (store.ownerPairStore().read() == null) {
                operational = GuestConsentMarketing.verifyOnWorker(activity, current);
            } else {
                GuestConsentSdkGate.retire(activity);
                operational = ConsentOptionalSdkGate.verifyOnWorker(
                        activity,
                        BuildConfig.CATALOG_API_BASE_URL,
                        "MARKETING_ATTRIBUTION",
                        current);
            }
            if (!operational
                    || !current.getAsBoolean()
                    || !ConsentOptionalSdkGate.currentlyAllowed("MARKETING_ATTRIBUTION")) {
                ConsentOptionalSdkGate.retire(activity);
                return false;
            }
            // Calls stop with false, which in the AppsFlyer SDK lifts the stopped state; the
            // checks are then repeated because state may have changed during the call.
            AppsFlyerLib.getInstance().stop(false, activity.getApplicationContext());
            if (!current.getAsBoolean()
                    || !ConsentOptionalSdkGate.currentlyAllowed("MARKETING_ATTRIBUTION")) {
                ConsentOptionalSdkGate.retire(activity);
                return false;
            }
            return true;
        } catch (Exception error) {
            ConsentOptionalSdkGate.retire(activity);
            return false;
        }
    }
}
