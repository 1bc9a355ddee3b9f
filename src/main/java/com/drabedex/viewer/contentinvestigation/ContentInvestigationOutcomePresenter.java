/*
 * Builds a hidden panel with a read button and a polite live-region text view, and drives one
 * ContentInvestigationOutcomeClient from the main thread. bind retires the previous client, shows
 * the panel and starts a guard loop every 250 ms; a click runs client.query on the worker and
 * posts the answer back, where it is dropped unless the panel is still visible, the epoch is
 * unchanged and the same client is bound. retire bumps the epoch, stops the client, clears the
 * text and hides the panel, and both the guard and a failed present call it.
 */
package com.drabedex.viewer.contentinvestigation;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.viewer.R;

import java.util.concurrent.ExecutorService;

/** UI f&uuml;r den Ergebnisabruf einer Meldung.
 *  Epoch-Guards verwerfen veraltete Antworten. */
public final class ContentInvestigationOutcomePresenter {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker;
    private final LinearLayout panel;
    private final Button read;
    private final TextView text;
    private Resources words;
    private ContentInvestigationOutcomeClient client;
    /**
     * Incremented by retire and by each click; posted callbacks compare it with the value they
     * captured.
     */
    private long epoch;
    private boolean visible;
    private ContentInvestigationOutcomeClient.Result shown;
    /**
     * Repeats while visible and retires once the client is no longer current or the shown Result
     * can no longer be presented, e.g. after its deadline; the empty callback only tests that.
     */
    private final Runnable guard = new Runnable() {
        @Override
        public void run() {
            if (!visible) {
                return;
            }
            if (client != null && (!client.current()
                    || shown != null && !client.present(shown, () -> {
            }))) {
                retire();
                return;
            }
            ui.postDelayed(this, 250);
        }
    };

    public ContentInvestigationOutcomePresenter(LinearLayout parent, ExecutorService worker, Resources words) {
        if (parent == null || worker == null || words == null) {
            throw new IllegalArgumentException();
        }
        this.worker = worker;
        this.words = words;
        panel = new LinearLayout(parent.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        // Keeps report text out of saved view state, so it is not restored after recreation.
        panel.setSaveEnabled(false);
        float density = parent.getResources().getDisplayMetrics().density;
        // Converts 24/16 dp to pixels; at density 2.0 this is 48 px sides and 32 px top and
        // bottom.
        panel.setPadding(Math.round(24 * density), Math.round(16 * density), Math.round(24 * density),
                Math.round(16 * density));
        read = new Button(parent.getContext());
        read.setText(words.getString(R.string.content_investigation_read));
        read.setMinHeight(Math.round(48 * density));
        read.setSaveEnabled(false);
        text = new TextView(parent.getContext());
        text.setSaveEnabled(false);
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(read);
        panel.addView(text);
        parent.addView(panel);
        panel.setVisibility(View.GONE);
        read.setOnClickListener(view -> query());
    }

    public void bind(ContentInvestigationOutcomeClient owner, Resources strings) {
        retire();
        words = strings;
        client = owner;
        // A null or non-current client leaves the panel hidden after the retire above.
        if (owner == null || !owner.current()) {
            return;
        }
        visible = true;
        panel.setVisibility(View.VISIBLE);
        read.setEnabled(true);
        read.setText(strings.getString(R.string.content_investigation_read));
        text.setText(strings.getString(R.string.content_investigation_notice));
        ui.post(guard);
    }

    public void retire() {
        visible = false;
        epoch += 1;
        ui.removeCallbacks(guard);
        if (client != null) {
            client.stop();
        }
        client = null;
        shown = null;
        read.setEnabled(false);
        text.setText("");
        panel.setVisibility(View.GONE);
    }

    private void query() {
        ContentInvestigationOutcomeClient owner = client;
        // The epoch is bumped before the checks, so even an ignored click invalidates earlier
        // pending posts.
        long mark = ++epoch;
        if (!visible || owner == null || !owner.current()) {
            return;
        }
        read.setEnabled(false);
        text.setText("");
        shown = null;
        worker.submit(() -> {
            try {
                ContentInvestigationOutcomeClient.Result value = owner.query();
                ui.post(() -> {
                    if (!visible || epoch != mark || client != owner) {
                        return;
                    }
                    boolean displayed = owner.present(value, () -> {
                        shown = value;
                        text.setText("RECORDED".equals(value.sourceState)
                                ? words.getString(R.string.content_investigation_result,
                                        value.publicOutcome, value.resolvedAt)
                                : words.getString(R.string.content_investigation_not_recorded));
                        read.setEnabled(true);
                    });
                    // A Result that can no longer be presented retires the whole panel.
                    if (!displayed) {
                        retire();
                    }
                });
            } catch (Exception ignored) {
                ui.post(() -> {
                    if (!visible || epoch != mark || client != owner) {
                        return;
                    }
                    shown = null;
                    text.setText(words.getString(R.string.content_investigation_unavailable));
                    // The button is re-enabled only while the client is still current.
                    read.setEnabled(owner.current());
                });
            }
        });
    }
}
