/*
 * Shows a story detail preview whose buttons mostly answer with short notices. Share and playback
 * show unavailable messages, the bookmark toggles a saved state, all-episodes opens
 * EpisodesActivity and episode 14 opens PaywallPreviewActivity. Texts are relocalized on each
 * resume from a language read on a one-thread worker. A generation counter, raised on resume and
 * on stop, destroy and finish, discards callbacks that arrive too late.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.viewer.R;
import com.drabedex.viewer.databinding.ActivityDetailBinding;
import com.drabedex.viewer.preferences.PageUiLanguage;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DetailActivity extends Activity {
    private ActivityDetailBinding binding;
    private boolean closing;
    private long generation;
    private Resources pageWords;
    private Future<?> pending;
    /**
     * Bookmark state lives only in this field and in the instance-state bundle under
     * saved_preview.
     */
    private boolean saved;
    private boolean visible;
    /**
     * The worker holds one running read and one waiting read. Further submits are rejected with a
     * RuntimeException that onResume catches.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        window.setNavigationBarColor(android.graphics.Color.WHITE);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= 29) window.setNavigationBarContrastEnforced(false);

        binding = ActivityDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        ViewerUi.configureWindow(this, true);
        ViewerUi.ensureTouchTarget(binding.detailBack);
        ViewerUi.ensureTouchTarget(binding.detailShare);
        ViewerUi.ensureTouchTarget(binding.detailBookmark);
        ViewerUi.ensureTouchTarget(binding.detailContinue);
        ViewerUi.ensureTouchTarget(binding.detailAllEpisodes);
        // Restores the toggle after recreation. A fresh start or a missing key gives false.
        saved = savedInstanceState != null && savedInstanceState.getBoolean("saved_preview");
        // This runs before any language is read, so the description comes from the activity's
        // default resources through words().
        updateBookmark();

        binding.detailBack.setOnClickListener(v -> finish());
        binding.detailShare.setOnClickListener(v -> notice(R.string.detail_share_unavailable));
        binding.detailBookmark.setOnClickListener(v -> {
            saved = !saved;
            updateBookmark();
        });
        binding.detailContinue.setOnClickListener(v -> notice(R.string.detail_playback_unavailable));
        binding.detailAllEpisodes.setOnClickListener(v -> startActivity(new Intent(this, EpisodesActivity.class)));
        binding.detailEpisode10.setOnClickListener(v -> notice(R.string.detail_playback_unavailable));
        binding.detailEpisode11.setOnClickListener(v -> notice(R.string.detail_playback_unavailable));
        binding.detailEpisode12.setOnClickListener(v -> notice(R.string.detail_playback_unavailable));
        binding.detailEpisode13.setOnClickListener(v -> notice(R.string.detail_playback_unavailable));
        // Episode 14 differs from episodes 10 to 13: it opens the paywall preview instead of
        // showing a playback notice.
        binding.detailEpisode14.setOnClickListener(v -> startActivity(new Intent(this, PaywallPreviewActivity.class)));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("saved_preview", saved);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the read once the screen is closing.
        if (closing || isFinishing() || isDestroyed()) return;
        visible = true;
        cancelPreferenceRead();
        // The captured value is compared with generation on the UI thread, and any later resume or
        // exit changes it.
        long request = ++generation;
        try {
            pending = worker.submit(() -> {
                PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(getApplicationContext());
                runOnUiThread(() -> {
                    // Drop results from a read that was superseded or left behind.
                    if (visible && !closing && !isFinishing() && !isDestroyed() && request == generation) {
                        applyLanguage(choice);
                    }
                });
            });
        } catch (RuntimeException e) {
            // If submit throws, the language is applied at once with a null choice.
            applyLanguage(null);
        }
    }

    private void cancelPreferenceRead() {
        // Interrupts a started read and purges a queued cancelled one, so the slot is free for the
        // next submit.
        if (pending != null) pending.cancel(true);
        pending = null;
        worker.purge();
    }

    private void leaveLanguage() {
        visible = false;
        // Invalidates a result already posted through runOnUiThread, which cancel cannot recall.
        generation++;
        cancelPreferenceRead();
    }

    @Override
    protected void onStop() {
        leaveLanguage();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        leaveLanguage();
        // Stops the worker thread after the read has been invalidated; any later submit would be
        // rejected.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Set before super.finish so that a queued callback and onResume both see it.
        closing = true;
        leaveLanguage();
        super.finish();
    }

    @Override
    public void finishAfterTransition() {
        closing = true;
        leaveLanguage();
        super.finishAfterTransition();
    }

    private void applyLanguage(PageUiLanguage.Choice choice) {
        pageWords = PageUiLanguage.resources(this, choice);
        // Pairs of view id and string id, resolved with findViewById. The viewed string is used
        // twice, for episodes 10 and 11.
        int[][] texts = {
            {R.id.detail_word_meta, R.string.detail_meta}, {R.id.detail_word_romance, R.string.detail_romance},
            {R.id.detail_word_revenge, R.string.detail_revenge}, {R.id.detail_word_cc, R.string.detail_cc},
            {R.id.detail_word_original, R.string.detail_original}, {R.id.detail_continue, R.string.detail_continue},
            {R.id.detail_word_episodes, R.string.detail_episodes}, {R.id.detail_all_episodes, R.string.detail_view_all},
            {R.id.detail_word_viewed_10, R.string.detail_viewed}, {R.id.detail_word_viewed_11, R.string.detail_viewed},
            {R.id.detail_word_playing_12, R.string.detail_playing}, {R.id.detail_word_free_13, R.string.detail_free},
            {R.id.detail_word_unlock_note, R.string.detail_unlock_note}
        };
        for (int[] pair : texts) ((TextView) findViewById(pair[0])).setText(words().getString(pair[1]));
        binding.detailBack.setContentDescription(words().getString(R.string.detail_back));
        binding.detailShare.setContentDescription(words().getString(R.string.detail_share));
        // Re-run so that the bookmark description also switches to the new language.
        updateBookmark();
    }

    private Resources words() {
        return pageWords != null ? pageWords : getResources();
    }

    private void updateBookmark() {
        binding.detailBookmark.setSelected(saved);
        binding.detailBookmark.setContentDescription(words().getString(
            saved ? R.string.detail_unsave_preview : R.string.detail_save_preview));
        // A saved bookmark is dimmed to 70% opacity as well as being selected.
        binding.detailBookmark.setAlpha(saved ? 0.7f : 1.0f);
    }

    private void notice(int id) {
        // Notices use words(), so they follow the page language once it has loaded.
        Toast.makeText(this, words().getString(id), Toast.LENGTH_SHORT).show();
    }
}
