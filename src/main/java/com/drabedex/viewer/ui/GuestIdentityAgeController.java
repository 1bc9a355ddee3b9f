/*
 * Gates a flow on age confirmation. check() runs on a single background thread, builds a
 * GuestIdentityRuntime bound to current() and asks it for the age state. It then either reports
 * admission at once or shows a dialog whose answer goes back through confirm() to the same thread.
 * Every result is posted to the main thread and delivered only while current() holds and the
 * runtime that produced it is still the stored one, so a newer check(), close(), a session
 * revision change or a finishing activity drops older results. close() releases the runtime,
 * dialog and thread.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityClient;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.GuestIdentityRuntime;
import com.drabedex.viewer.security.SessionPairChanges;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Checks age confirmation and shows a native dialog when it is still needed. */
public final class GuestIdentityAgeController implements AutoCloseable {
    public interface Callback {
        void complete(boolean admitted);
    }

    private final Activity activity;
    /**
     * Captured once at construction; any later change to the session revision makes current()
     * false for the rest of this controller's life.
     */
    private final long sessionRevision = SessionPairChanges.revision();
    private final BooleanSupplier lifetime;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private volatile GuestIdentityRuntime runtime;
    /**
     * Age state from the last check(), handed back to confirmAge() together with the user's
     * choice; written on the worker thread.
     */
    private GuestIdentityRuntime.Age displayed;
    private AlertDialog dialog;
    private volatile boolean closed;

    public GuestIdentityAgeController(Activity activity, BooleanSupplier lifetime) {
        this.activity = activity;
        this.lifetime = lifetime;
    }

    /**
     * Gate for every posted result and for each runtime's liveness; all five conditions must hold.
     */
    private boolean current() {
        return !closed
                && sessionRevision == SessionPairChanges.revision()
                && lifetime.getAsBoolean()
                && !activity.isFinishing()
                && !activity.isDestroyed();
    }
    public void check(Callback callback) { check(callback, null); }
    public void check(Callback callback, Runnable sessionExpired) {
        worker.execute(() -> {
            try {
                PageUiLanguage.Choice language =
                        PageUiLanguage.readOnWorker(activity);
                // Falls back to en-US when the stored language choice can't be read.
                String lc = language.readable ? language.tag : "en-US";
                GuestIdentityRuntime owner = new GuestIdentityRuntime(activity, this::current);
                GuestIdentityRuntime previous;
                boolean stale;
                // Swapping the runtime and reading closed under the same lock as close() means
                // either close() sees and closes this runtime, or this task sees closed and closes
                // it itself.
                synchronized (this) {
                    previous = runtime;
                    runtime = owner;
                    stale = closed;
                }
                if (stale) {
                    owner.close();
                    return;
                }
                if (previous != null) previous.close();
                GuestIdentityRuntime.Age age = owner.ageAndAdmitIfConfirmed(lc);
                displayed = age;
                if (age.admitted) {
                    owner.current();
                    ui.post(() -> {
                        // Checked again on the main thread because the controller, session or
                        // activity may have changed while the post was queued.
                        if (current() && runtime == owner && owner.currentInMemory()) callback.complete(true);
                    });
                } else ui.post(() -> {
                    if (!current() || runtime != owner || !owner.currentInMemory()) return;
                    // Dialog strings come from the policy's text object: title, body, confirm and
                    // decline.
                    JsonObject t = age.policy.getAsJsonObject("text");
                    dialog = new AlertDialog.Builder(activity)
                            .setTitle(t.get("title").getAsString())
                            .setMessage(t.get("body").getAsString())
                            .setPositiveButton(t.get("confirm").getAsString(),
                                    (value, which) -> confirm(lc, true, callback, sessionExpired))
                            .setNegativeButton(t.get("decline").getAsString(),
                                    (value, which) -> confirm(lc, false, callback, sessionExpired))
                            .setOnCancelListener(value -> {
                                // Dismissing with back or an outside touch counts as a refusal.
                                if (current()) callback.complete(false);
                            })
                            .create();
                    dialog.show();
                });
            } catch (Exception failure) { ui.post(() -> {
                if (!current()) return;
                if (sessionExpired != null && expired(failure)) sessionExpired.run();
                else callback.complete(false);
            }); }
        });
    }
    private static boolean expired(Exception exception) {
        return exception instanceof GuestIdentityClient.Failure
                && ((GuestIdentityClient.Failure) exception).code == 10101;
    }
    /**
     * Runs the dialog choice on the worker so it queues behind any check() still running. A
     * decline never admits, since admission needs both confirmed and an admitted age; any
     * exception leaves admitted false and sets expiry only for code 10101.
     */
    private void confirm(String locale, boolean confirmed, Callback callback, Runnable sessionExpired) {
        worker.execute(() -> {
            GuestIdentityRuntime r = runtime;
            boolean admitted = false, expired = false;
            try {
                if (r == null) throw new IllegalStateException();
                GuestIdentityRuntime.Age age =
                        r.confirmAge(locale, confirmed, displayed);
                if (confirmed && age.admitted) {
                    r.admit(locale);
                    r.current();
                    admitted = true;
                }
            } catch (Exception exception) {
                expired = expired(exception);
            }
            boolean result = admitted, sessionInvalid = expired;
            ui.post(() -> {
                // With no runtime, r != null fails here and neither the callback nor
                // sessionExpired runs.
                if (current() && runtime == r && r != null && r.currentInMemory())
                    if (sessionInvalid && sessionExpired != null) sessionExpired.run();
                    else callback.complete(result);
            });
        });
    }

    @Override
    public void close() {
        GuestIdentityRuntime r;
        synchronized (this) {
            closed = true;
            r = runtime;
        }
        if (r != null) r.close();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // shutdown() lets already queued tasks finish but takes no new ones; their posts then fail
        // current() because closed is set.
        worker.shutdown();
    }
}
