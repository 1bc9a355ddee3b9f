/*
 * Shows a static mock of the unlocked-episode player in debug builds and closes at once in release
 * builds. Each control only shows a toast, closes the screen or opens the episode list. On every
 * resume the page language is read on a single worker thread, and the result is posted back to the
 * UI thread to relabel the views. A generation counter, the visible and closing flags and the
 * pending future make a read that finishes after the screen stopped, finished or resumed again do
 * nothing.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.preferences.PageUiLanguage;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Developer-only preview of the unlocked episode player screen. */
public final class EpisodeUnlockedPreviewActivity extends Activity {

    /**
     * There is one thread and a one-slot queue, so submit is rejected when a read is running and
     * another is already queued, or after shutdownNow; onResume catches that rejection.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1)
    );
    private boolean closing;
    /**
     * Bumped on each resume and on each leave; a posted result is applied only if the value it
     * captured still equals this one.
     */
    private long generation;
    private Future<?> pending;
    private boolean visible;
    private Resources pageWords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Release builds never show the preview.
        if (!BuildConfig.DEBUG) {
            finish();
            return;
        }
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // The layout draws behind the status and navigation bars, which are made transparent
        // above.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // setNavigationBarContrastEnforced exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            window.setNavigationBarContrastEnforced(false);
        }

        // Default-locale text is set here so the screen has labels before the language read
        // returns.
        setContentView(R.layout.activity_episode_unlocked_preview);
        ((TextView) findViewById(R.id.player_episode_label)).setText(R.string.episode_unlocked_preview_episode);
        ((TextView) findViewById(R.id.player_next)).setText(R.string.episode_unlocked_preview_next);

        findViewById(R.id.player_back).setOnClickListener(v -> finish());
        findViewById(R.id.player_share).setOnClickListener(v -> notice(R.string.detail_share_unavailable));
        findViewById(R.id.player_static_control).setOnClickListener(
                v -> notice(R.string.player_preview_unavailable));
        findViewById(R.id.player_episodes).setOnClickListener(
                v -> startActivity(new Intent(this, EpisodesActivity.class)));
        findViewById(R.id.player_audio).setOnClickListener(
                v -> notice(R.string.player_audio_unavailable));
        findViewById(R.id.player_playback).setOnClickListener(
                v -> notice(R.string.player_settings_unavailable));
        findViewById(R.id.player_next).setOnClickListener(
                v -> notice(R.string.episode_unlocked_preview_next_unavailable));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (closing || isFinishing() || isDestroyed()) {
            return;
        }
        visible = true;
        // Cancels the earlier read first, which frees its queue slot and keeps an older result
        // from landing.
        cancelPreferenceRead();
        // The new generation is captured for the callback. For example, if resume makes it 3 and
        // onStop bumps it to 4 before the callback runs, then 3 != 4 and the result is dropped.
        long request = ++generation;
        try {
            pending = worker.submit(() -> {
                PageUiLanguage.Choice language =
                        PageUiLanguage.readOnWorker(getApplicationContext());
                runOnUiThread(() -> {
                    // The checks are repeated on the UI thread because the lifecycle may have
                    // moved on while the worker was reading.
                    if (visible && !closing && !isFinishing() && !isDestroyed()
                            && request == generation) {
                        applyLanguage(language);
                    }
                });
            });
        } catch (RuntimeException rejected) {
            // When submit is rejected, the labels are applied at once with a null choice instead
            // of waiting for a read.
            applyLanguage(null);
        }
    }

    private void cancelPreferenceRead() {
        if (pending != null) {
            // cancel(true) interrupts a read that is already running; purge removes a cancelled
            // task that is still queued.
            pending.cancel(true);
        }
        pending = null;
        worker.purge();
    }

    /**
     * Called from onStop, onDestroy and both finish paths; it marks the screen hidden, invalidates
     * the captured generation and cancels the read.
     */
    private void leaveLanguage() {
        visible = false;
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
        // After this call any later submit is rejected.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // closing is set before super.finish so that an onResume still on its way skips the read.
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

    private void applyLanguage(PageUiLanguage.Choice language) {
        // From here on words() returns these resources, so later toasts also use the chosen
        // language.
        pageWords = PageUiLanguage.resources(this, language);
        ((TextView) findViewById(R.id.player_episode_label)).setText(
                words().getString(R.string.episode_unlocked_preview_episode));
        ((TextView) findViewById(R.id.player_next)).setText(
                words().getString(R.string.episode_unlocked_preview_next));
        findViewById(R.id.player_back).setContentDescription(words().getString(R.string.detail_back));
        findViewById(R.id.player_share).setContentDescription(words().getString(R.string.detail_share));
        // The following lines reach views by position: the third child of the episode label's
        // parent, and the second child of the view two places after the static control. Reordering
        // the layout changes which views these casts hit.
        findViewById(R.id.player_static_control).setContentDescription(
                words().getString(R.string.player_preview_still));
        ((TextView) ((ViewGroup) findViewById(R.id.player_episode_label).getParent())
                .getChildAt(2)).setText(words().getString(R.string.player_preview_still));
        ((TextView) ((ViewGroup) sibling(findViewById(R.id.player_static_control), 2))
                .getChildAt(1)).setText(words().getString(R.string.player_preview_timeline));

        // Each pair is a view id and a string id; the text is always set on the second child of
        // that control.
        int[][] labels = {
                {R.id.player_episodes, R.string.episodes_title},
                {R.id.player_audio, R.string.player_audio},
                {R.id.player_playback, R.string.player_playback}
        };
        for (int[] item : labels) {
            ((TextView) ((ViewGroup) findViewById(item[0])).getChildAt(1))
                    .setText(words().getString(item[1]));
        }

        // Takes the first child of the content frame, then its second child as the banner, then
        // the banner's second child, which holds the title and status text views at positions 0
        // and 1.
        ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup banner = (ViewGroup) root.getChildAt(1);
        ViewGroup text = (ViewGroup) banner.getChildAt(1);
        ((TextView) text.getChildAt(0)).setText(words().getString(R.string.episode_unlocked_preview_title));
        ((TextView) text.getChildAt(1)).setText(words().getString(R.string.episode_unlocked_preview_status));
        banner.setContentDescription(
                words().getString(R.string.episode_unlocked_preview_banner_accessibility));
    }

    private static View sibling(View view, int offset) {
        ViewGroup parent = (ViewGroup) view.getParent();
        // offset counts positions in the parent's child order; getChildAt returns null for an
        // index outside the range.
        return parent.getChildAt(parent.indexOfChild(view) + offset);
    }

    private Resources words() {
        // Uses the activity's own resources until a language has been applied.
        return pageWords != null ? pageWords : getResources();
    }

    private void notice(int message) {
        Toast.makeText(this, words().getString(message), Toast.LENGTH_SHORT).show();
    }
}
