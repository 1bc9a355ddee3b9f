/*
 * Runs the guest-side preparation for native login on a shared two-thread pool and reports one
 * outcome on the UI thread. The caller gets a Handle whose current() ties the work to the
 * still-open page, an unchanged session-pair revision and a live activity; the worker rechecks it
 * between blocking steps and throws CancellationException once it fails. Media is quiesced first
 * and its drains and outcomes are awaited. An existing owner pair gives NOT_GUEST; otherwise a
 * GuestIdentityRuntime is opened, exposed on the Handle so close() can reach it, and used to
 * prepare the login.
 */
package com.drabedex.viewer.security;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.drabedex.viewer.data.GuestIdentityClient;
import com.drabedex.viewer.playback.GuestIdentityMediaSession;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Prepares the local guest for merging into the verified user before native login. */
public final class GuestLoginMergeCoordinator {
    public interface BeforeCallback {
        void onResult(BeforeResult result);
    }

    /**
     * READY follows a successful prepareLogin; NOT_GUEST means an owner pair exists or the runtime
     * is a user or has no guest; UNKNOWN comes from Pending or an unknown client failure; BLOCKED
     * covers other failures, timeouts included; CANCELLED means the handle stopped being current.
     */
    public enum BeforeResult {
        READY, NOT_GUEST, UNKNOWN, BLOCKED, CANCELLED
    }

    /**
     * Shared by every call, so at most two preparations run at once and later ones queue.
     */
    private static final ExecutorService WORK = Executors.newFixedThreadPool(2);
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private GuestLoginMergeCoordinator() {}

    /** Must be called on the UI thread; closing the returned handle cancels the pending preparation. */
    public static AutoCloseable beforeNativeLogin(Activity activity,
                                                  BooleanSupplier originalPageCurrent,
                                                  String verifiedUser,
                                                  BeforeCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Original login entry requires UI");
        }
        // Captured on the UI thread; any pair change after this point makes the handle stale.
        long originalPairRevision = SessionPairChanges.revision();
        Handle h = new Handle(activity, () ->
                originalPageCurrent != null && originalPageCurrent.getAsBoolean()
                        && originalPairRevision == SessionPairChanges.revision());
        // Quiescing starts on the UI thread before the work is queued; the worker only waits on
        // the futures it returns.
        GuestIdentityMediaSession.Quiescence media = GuestIdentityMediaSession.quiesceOriginal();
        WORK.execute(() -> {
            BeforeResult result;
            try {
                if (!h.current()) throw new CancellationException();
                ViewerSessionOwner.Record originalMember =
                        new AndroidSessionStore(activity).ownerPairStore().read();
                if (!h.current()) throw new CancellationException();
                // Each future may wait up to 35 seconds; a timeout or failed future falls to the
                // generic catch and yields BLOCKED.
                for (CompletableFuture<Void> f : media.drains()) {
                    f.get(35, TimeUnit.SECONDS);
                }
                if (!h.current()) throw new CancellationException();
                result = originalMember != null
                        ? BeforeResult.NOT_GUEST : null;
                if (result == null) {
                    for (CompletableFuture<Void> f : media.outcomes()) {
                        f.get(35, TimeUnit.SECONDS);
                    }
                    // The owner pair is read again once the outcomes settle, because a pair that
                    // appeared in the meantime means the guest path no longer applies.
                    if (!h.current()
                            || new AndroidSessionStore(activity)
                            .ownerPairStore().read() != null) {
                        throw new CancellationException();
                    }
                    if (!h.current()) throw new CancellationException();
                    try (GuestIdentityRuntime r = new GuestIdentityRuntime(activity, h::current)) {
                        // Published so that a close() from the UI thread can close the runtime
                        // while it is working.
                        h.runtime = r;
                        if (!r.isUser() && r.hasGuest()) {
                            // These steps run in order on one runtime, and any exception along the
                            // way skips READY and is mapped by the catches below.
                            r.reconcileInterruptedPlayback();
                            r.clearPreparedRetirement();
                            r.prepareLogin(verifiedUser);
                            r.current();
                            result = BeforeResult.READY;
                        } else result = BeforeResult.NOT_GUEST;
                    }
                }
            } catch (CancellationException e) {
                result = BeforeResult.CANCELLED;
            } catch (GuestIdentityRuntime.Pending pending) {
                result = BeforeResult.UNKNOWN;
            } catch (GuestIdentityClient.Failure e) {
                result = e.kind == GuestIdentityClient.Kind.UNKNOWN
                        ? BeforeResult.UNKNOWN : BeforeResult.BLOCKED;
            } catch (Exception e) {
                result = BeforeResult.BLOCKED;
            } finally {
                // Cleared whatever the outcome, so a later close() does not reach a runtime that
                // try-with-resources has already closed.
                h.runtime = null;
            }
            BeforeResult out = result;
            // Delivered on the UI thread, and dropped if the handle was closed or became stale in
            // the meantime.
            UI.post(() -> { if (h.current()) callback.onResult(out); });
        });
        return h;
    }

    private static final class Handle implements AutoCloseable {
        final Activity activity;
        final BooleanSupplier permit;
        final AtomicBoolean closed = new AtomicBoolean();
        volatile GuestIdentityRuntime runtime;

        Handle(Activity a, BooleanSupplier p) {
            activity = a; permit = p;
        }

        /**
         * Current only while the handle is not closed, the permit holds (page still current and
         * pair revision unchanged), and the activity is neither finishing nor destroyed.
         */
        boolean current() {
            return !closed.get() && permit != null && permit.getAsBoolean()
                    && !activity.isFinishing() && !activity.isDestroyed();
        }

        @Override
        public void close() {
            // Marks the handle closed before closing the runtime, so the worker sees cancellation
            // at its next check.
            closed.set(true);
            GuestIdentityRuntime r = runtime;
            if (r != null) r.close();
        }
    }
}
