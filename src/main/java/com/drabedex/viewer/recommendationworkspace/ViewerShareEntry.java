/*
 * Handles an incoming share link with a dialog that resolves it into navigation. open() parses the
 * intent data and, when it is valid, builds the dialog, which starts read(). read() loads the UI
 * language on a single worker thread, creates a member or guest reader, fetches share data and
 * validates it with target(), then posts to the main thread to open playback for an episode link
 * or catalog detail otherwise. current() combines generation, closed, host lifecycle and the
 * admitted supplier to decide whether a posted result may still touch the UI. close() invalidates
 * everything and stops the worker.
 */
package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.drabedex.viewer.R;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.ui.LiveCatalogActivity;
import com.drabedex.viewer.ui.LiveCatalogDetailActivity;
import com.drabedex.viewer.ui.NativePlaybackActivity;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Snapshot resource workspace for a validated viewer-owned share URL. */
public final class ViewerShareEntry implements AutoCloseable {
    private final Activity host;
    private final BooleanSupplier admitted;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final boolean user;
    private final ViewerShareLink link;
    private Resources words;
    private AlertDialog dialog;
    private TextView status;
    private Button retry;
    private Button search;
    private long generation;
    private volatile boolean closed;
    private volatile RecommendationReader reader;

    /**
     * This is the validated share URL together with its expiry on the System.nanoTime() clock.
     */
    public static final class Target {
        private final String url;
        private final long deadline;
        private Target(String url, long deadline) {
            this.url = url;
            this.deadline = deadline;
        }
        /**
         * This returns null when the source has no URL or the deadline has passed.
         */
        public String currentURL() { return url != null && System.nanoTime() < deadline ? url : null; }
    }

    public static Target target(JsonObject envelope, String drama, String market,
                                String locale, long startNanos) {
        return target(envelope, drama, market, locale, null, startNanos);
    }

    /**
     * The envelope must contain exactly these keys and match the requested drama and market, and
     * its locale, region and source must be valid. A status other than CONFIGURED is allowed only
     * as UNCONFIGURED or UNAVAILABLE with no url or valid_until, and then yields a URL-less
     * Target. Any other mismatch throws IllegalArgumentException.
     */
    public static Target target(
            JsonObject envelope, String drama, String market, String locale,
            String episode, long nowNanos) {
        GuestIdentityProtocol.exact(envelope, "configuration", "drama_id", "market_code",
                "playback_region", "ui_locale", "source", "url", "as_of", "valid_until");
        if (!drama.equals(GuestIdentityProtocol.text(envelope, "drama_id"))
                || !market.equals(GuestIdentityProtocol.text(envelope, "market_code"))
                || !RecommendationPage.locale(GuestIdentityProtocol.text(envelope, "ui_locale"))
                || !RecommendationPage.market(GuestIdentityProtocol.text(envelope, "playback_region"))
                || !"RECOMMENDATION".equals(GuestIdentityProtocol.text(envelope, "source"))) {
            throw new IllegalArgumentException("Share scope");
        }
        long asOf = GuestIdentityProtocol.time(GuestIdentityProtocol.text(envelope, "as_of"));
        String configuration = GuestIdentityProtocol.text(envelope, "configuration");
        String url = GuestIdentityProtocol.nullable(envelope, "url");
        String validUntil = GuestIdentityProtocol.nullable(envelope, "valid_until");
        if (!"CONFIGURED".equals(configuration)) {
            if (("UNCONFIGURED".equals(configuration) || "UNAVAILABLE".equals(configuration))
                    && url == null && validUntil == null) {
                return new Target(null, 0);
            }
            throw new IllegalArgumentException("Share absent source");
        }
        ViewerShareLink link = ViewerShareLink.parse(url);
        // The lifetime is treated as milliseconds and must be 1 to 15000. For example, as_of T and
        // valid_until T+5000 give a deadline of nowNanos + 5,000,000,000.
        long ttl = GuestIdentityProtocol.time(validUntil) - asOf;
        if (link == null || !drama.equals(link.drama) || !market.equals(link.market)
                || !Objects.equals(episode, link.episode)
                || ttl < 1 || ttl > 15000) {
            throw new IllegalArgumentException("Share target");
        }
        return new Target(url, nowNanos + TimeUnit.MILLISECONDS.toNanos(ttl));
    }

    private ViewerShareEntry(
            Activity host, BooleanSupplier admitted, boolean user, ViewerShareLink link) {
        this.host = host;
        this.admitted = admitted;
        this.user = user;
        this.link = link;
        words = host.getResources();
        LinearLayout body = new LinearLayout(host);
        body.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(host);
        // 24 density-independent units are converted to pixels. For example, density 2.75 gives
        // 66.
        int padding = Math.round(24 * host.getResources().getDisplayMetrics().density);
        status.setPadding(padding, padding, padding, padding);
        body.addView(status);
        retry = new Button(host);
        retry.setText(words.getString(R.string.recommendation_retry));
        body.addView(retry);
        // Retry starts a new generation, which closes the previous reader.
        retry.setOnClickListener(view -> read());
        search = new Button(host);
        search.setText(words.getString(R.string.catalog_search_action));
        body.addView(search);
        search.setOnClickListener(view -> {
            // The entry is closed before leaving, so the dialog is dismissed and the worker
            // stopped.
            if (current(generation)) {
                close();
                host.startActivity(new Intent(host, LiveCatalogActivity.class));
            }
        });
        dialog = new AlertDialog.Builder(host)
                .setTitle(words.getString(R.string.recommendation_share)).setView(body).create();
        // Dismissing the dialog in any way closes the entry.
        dialog.setOnDismissListener(ignored -> close());
        dialog.show();
        read();
    }

    /**
     * This returns null when the intent, its data or the link parse is missing. No dialog is shown
     * then.
     */
    public static ViewerShareEntry open(Activity host, Intent intent, BooleanSupplier admitted,
                                        boolean user) {
        ViewerShareLink link = ViewerShareLink.parse(
                intent == null || intent.getData() == null ? null : intent.getData().toString());
        return link == null ? null : new ViewerShareEntry(host, admitted, user, link);
    }

    private boolean current(long value) {
        // A result applies only to the latest read while the host is alive and the admitted
        // supplier still agrees.
        return !closed && value == generation && !host.isFinishing() && !host.isDestroyed()
                && admitted.getAsBoolean();
    }

    private void read() {
        if (closed) {
            return;
        }
        // The new generation invalidates posts from earlier reads. Closing the old reader cancels
        // its in-flight request.
        long value = ++generation;
        RecommendationReader old = reader;
        if (old != null) {
            old.close();
        }
        status.setText(words.getString(R.string.recommendation_loading));
        worker.submit(() -> {
            RecommendationReader source = null;
            PageUiLanguage.Choice language = null;
            try {
                language = PageUiLanguage.readOnWorker(host);
                // An unreadable language choice or a stale generation goes straight to the failure
                // message.
                if (!language.readable || !current(value)) {
                    throw new ViewerRecommendationRuntime.Unavailable();
                }
                PageUiLanguage.Choice ready = language;
                // The dialog is relabelled in the chosen language before the network request
                // starts.
                ui.post(() -> {
                    if (current(value)) {
                        words = PageUiLanguage.resources(host, ready);
                        dialog.setTitle(words.getString(R.string.recommendation_share));
                        retry.setText(words.getString(R.string.recommendation_retry));
                        search.setText(words.getString(R.string.catalog_search_action));
                        status.setText(words.getString(R.string.recommendation_loading));
                    }
                });
                source = user ? new ViewerRecommendationRuntime(host) : new GuestRecommendationRuntime(host);
                // The reader is published so a later read() or close() on the main thread can
                // close it.
                reader = source;
                long request = source.activate();
                // The start time is taken before the request, so time spent on the network counts
                // against the share's lifetime.
                final long startedNanos = System.nanoTime();
                JsonObject envelope = source.share(
                        request, link.drama, link.market, ready.tag, link.episode);
                Target target = target(envelope, link.drama, link.market, ready.tag,
                        link.episode, startedNanos);
                PageUiLanguage.Choice finalLanguage = ready;
                ui.post(() -> {
                    if (!current(value)) {
                        return;
                    }
                    words = PageUiLanguage.resources(host, finalLanguage);
                    // An absent or already expired URL shows the unavailable message and navigates
                    // nowhere.
                    if (target.currentURL() == null) {
                        status.setText(words.getString(R.string.recommendation_share_unavailable));
                        return;
                    }
                    // Episode links open playback directly. Other links open the catalog detail
                    // screen.
                    if (link.episode != null) {
                        close();
                        NativePlaybackActivity.open(
                                host, link.drama, link.episode, link.market,
                                finalLanguage.tag);
                        return;
                    }
                    Intent detail = new Intent(host, LiveCatalogDetailActivity.class)
                            .putExtra("drama_id", link.drama)
                            .putExtra("market_code", link.market)
                            .putExtra("locale", finalLanguage.tag)
                            .putExtra("navigation_source", "RECOMMENDATION");
                    close();
                    host.startActivity(detail);
                });
            } catch (Exception error) {
                ui.post(() -> {
                    if (current(value)) {
                        status.setText(words.getString(R.string.recommendation_share_unavailable));
                    }
                });
            } finally {
                // The reader is always closed, but the field is cleared only if a later read has
                // not replaced it.
                if (source != null) {
                    source.close();
                }
                if (reader == source) {
                    reader = null;
                }
            }
        });
    }

    @Override
    public void close() {
        // Repeated calls do nothing.
        if (closed) {
            return;
        }
        closed = true;
        ++generation;
        RecommendationReader active = reader;
        if (active != null) {
            active.close();
        }
        if (dialog != null) {
            // The listener is removed first, so dismissing does not call close() again.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }
        // shutdownNow() interrupts a running task, and ViewerRecommendationRuntime.verified()
        // rejects interrupted threads.
        worker.shutdownNow();
    }
}
