/*
 * Runs one test reward ad for an offer. The coordinator's beginAd and startTestAd calls run on a
 * single background thread, then a dialog appears on the main thread, and its finish button
 * unlocks after five seconds. A successful finishTestAd ends with completed true. A null offer, a
 * thrown exception, cancelling, or a failed host or coordinator check ends with false. The closed
 * flag lets end run once: it drops pending main-thread posts, dismisses the dialog, queues
 * sdkFinished and then the listener report on the worker, and shuts the worker down.
 */
package com.drabedex.viewer.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import com.drabedex.viewer.R;
import com.drabedex.viewer.data.ViewerReward;
import com.drabedex.viewer.playback.ViewerRewardCoordinator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OvhTestRewardPresenter implements AutoCloseable {
    public interface Listener {
        void finished(boolean issued, boolean completed);
    }

    private final Activity host;
    private final ViewerRewardCoordinator owner;
    private final Listener listener;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private boolean closed;
    private volatile boolean intentIssued;  // Written on io, read on the main thread.
    private AlertDialog dialog;

    public OvhTestRewardPresenter(Activity host, ViewerRewardCoordinator owner, Listener listener) {
        this.host = host; this.owner = owner; this.listener = listener;
    }

    public void present(ViewerReward.Offer offer) {
        if (offer == null) { end(false); return; }
        io.execute(() -> issue(offer));
    }

    private void issue(ViewerReward.Offer offer) {
        try {
            var intent = owner.beginAd(offer);
            // Set only after beginAd returns, so the listener reports issued true even when
            // startTestAd then throws.
            intentIssued = true;
            var challenge = owner.startTestAd(intent);
            ui.post(() -> show(intent, challenge));
        } catch (Exception ignored) {
            ui.post(() -> end(false));
        }
    }

    private void show(ViewerReward.Intent intent, String challenge) {
        // Checked again here because the activity or coordinator may have changed while the
        // background calls ran.
        if (closed || !owner.mayPresent()
                || host.isFinishing() || host.isDestroyed()) { end(false); return; }
        dialog = new AlertDialog.Builder(host)
                .setTitle(R.string.ovh_test_ad_title)
                .setMessage(R.string.ovh_test_ad_message)
                .setNegativeButton(android.R.string.cancel, (d, w) -> end(false))
                .setPositiveButton(R.string.ovh_test_ad_finish, null)
                .setOnCancelListener(d -> end(false))
                .create();
        dialog.show();
        Button finish = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        finish.setEnabled(false);
        finish.setOnClickListener(v -> {
            if (closed || !owner.mayPresent()) { end(false); return; }
            // Disabling first stops a second tap from queuing another finishTestAd before the
            // dialog is gone.
            finish.setEnabled(false);
            dialog.dismiss();
            dialog = null;
            io.execute(() -> {
                try {
                    owner.finishTestAd(intent, challenge);
                    ui.post(() -> end(true));
                } catch (Exception ignored) {
                    ui.post(() -> end(false));
                }
            });
        });
        ui.postDelayed(() -> {
            if (!closed && dialog != null && dialog.isShowing() && owner.mayPresent())
                finish.setEnabled(true);
        }, 5000L);
    }

    private void end(boolean completed) {
        if (closed) return;
        closed = true;
        // Cancels the pending five-second unlock and any queued show or end posts.
        ui.removeCallbacksAndMessages(null);
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        io.execute(() -> {
            owner.sdkFinished();
            ui.post(() -> listener.finished(intentIssued, completed));
        });
        // shutdown still runs tasks already queued, including the one above, but rejects new ones.
        io.shutdown();
    }

    @Override public void close() {
        if (Looper.myLooper() == Looper.getMainLooper()) end(false);
        else ui.post(() -> end(false));
    }
}
