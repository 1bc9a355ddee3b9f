/*
 * Loads a poster bitmap for one drama, market and locale on a single background thread, then shows
 * it from the main looper while its AuthorizedCatalogPoster request reports current. Each show
 * replaces the active request, and every posted result first compares itself with request, so
 * results from a replaced or cleared request are dropped. While the poster is shown,
 * checkAuthority reruns every 250 ms and keeps, reloads or clears it; close clears and then shuts
 * the worker down.
 */
package com.drabedex.viewer.recommendationworkspace;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.drabedex.viewer.data.AuthorizedCatalogPoster;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class PlaybackPoster implements AutoCloseable {
    private final ImageView image;
    private final Context app;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Held as one Runnable because removeCallbacks matches by identity; a new method reference on
     * each post would never be removed by clear.
     */
    private final Runnable checkAuthority = this::checkAuthority;
    private AuthorizedCatalogPoster request;
    private Future<?> pending;
    private String drama;
    private String market;
    private String locale;

    PlaybackPoster(ImageView image) {
        this.image = image;
        app = image.getContext().getApplicationContext();
    }

    void show(String drama, String market, String locale) {
        // A live request for the same three values, still loading or already shown, is kept rather
        // than restarted.
        if (request != null && drama.equals(this.drama) && market.equals(this.market)
            && locale.equals(this.locale)) return;
        clear();
        this.drama = drama;
        this.market = market;
        this.locale = locale;
        var selected = new AuthorizedCatalogPoster();
        request = selected;
        // The task works on the local selected, not the field, so its read and its later checks
        // stay tied to this request after request is replaced.
        pending = worker.submit(() -> {
            final Bitmap result;
            try {
                result = selected.readForPlayback(app, drama, market, locale);
            } catch (Exception e) {
                ui.post(() -> {
                    if (request == selected) clear();
                });
                return;
            }
            ui.post(() -> {
                if (request != selected) return;
                pending = null;
                // Authority can lapse while the read runs, so it is checked again before the
                // bitmap is shown.
                if (!selected.current()) {
                    clear();
                    return;
                }
                image.setImageBitmap(result);
                image.setVisibility(View.VISIBLE);
                // Re-check the poster's authority periodically while it is shown.
                ui.postDelayed(checkAuthority, 250);
            });
        });
    }

    private void checkAuthority() {
        if (request == null) return;
        if (request.current()) {
            ui.postDelayed(checkAuthority, 250);
        } else if (request.expiredWithCurrentIdentity()) {
            var retryDrama = drama;
            var retryMarket = market;
            var retryLocale = locale;
            // clear nulls request, so the duplicate check in show fails and a fresh request is
            // made for the same values.
            clear();
            show(retryDrama, retryMarket, retryLocale);
        } else {
            clear();
        }
    }

    void clear() {
        ui.removeCallbacks(checkAuthority);
        image.setVisibility(View.GONE);
        image.setImageDrawable(null);
        if (request != null) request.close();
        request = null;
        if (pending != null) pending.cancel(false);
        pending = null;
    }

    @Override public void close() {
        clear();
        worker.shutdown();
    }
}
