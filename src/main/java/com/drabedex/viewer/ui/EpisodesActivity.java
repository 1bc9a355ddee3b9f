/*
 * Shows an episode grid split into three number ranges, with a debug-only switch that cycles the
 * page through a normal view and three sample states: loading, error and empty. The chosen range
 * and state survive recreation through the saved bundle, and the state is restored only in debug
 * builds and only when it is 0 to 3. Each resume reads the page language on a one-thread worker. A
 * generation counter plus the visible and closing flags drop results that arrive after the screen
 * stopped, finished or resumed again. Applying a language rewrites the fixed labels, then rebuilds
 * the grid and the state panel so their strings follow it.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.databinding.ActivityEpisodesBinding;
import com.drabedex.viewer.preferences.PageUiLanguage;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Episode selection screen with debug-only preview states. */
public final class EpisodesActivity extends Activity {

    private ActivityEpisodesBinding binding;
    /**
     * The selected tab index as last passed to showRange; 0 to 2 when set by a tab.
     */
    private int range;
    /**
     * 0 shows the grid; 1, 2 and 3 show the loading, error and empty samples.
     */
    private int previewState;
    /**
     * There is one thread and a one-slot queue; rejection is handled in onResume.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1)
    );
    private boolean closing;
    private long generation;
    private boolean visible;
    private Future<?> pending;
    private Resources pageWords;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Both bars use the canvas color, and the light flags give them dark icons.
        window.setStatusBarColor(getColor(R.color.viewer_canvas));
        window.setNavigationBarColor(getColor(R.color.viewer_canvas));
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        if (Build.VERSION.SDK_INT >= 29) {
            window.setNavigationBarContrastEnforced(false);
        }

        binding = ActivityEpisodesBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        ViewerUi.configureWindow(this, true);
        ViewerUi.ensureTouchTarget(binding.episodesBack);
        ViewerUi.ensureTouchTarget(binding.episodesContinue);

        binding.episodesBack.setOnClickListener(v -> finish());
        binding.episodesContinue.setOnClickListener(
                v -> notice(R.string.detail_playback_unavailable));
        binding.episodesRange1.setOnClickListener(v -> showRange(0));
        binding.episodesRange2.setOnClickListener(v -> showRange(1));
        binding.episodesRange3.setOnClickListener(v -> showRange(2));
        // The switch is visible only in debug builds.
        binding.episodesStateSwitch.setVisibility(
                BuildConfig.DEBUG ? View.VISIBLE : View.GONE);
        // The state cycles 0→1→2→3→0; for example, from 3 the next state is (3 + 1) % 4 = 0.
        binding.episodesStateSwitch.setOnClickListener(v -> showPreviewState((previewState + 1) % 4));
        // The saved range is not checked; a value other than 0 or 1 shows episodes 41–68, and only
        // a value of 0 to 2 highlights a tab.
        showRange(savedInstanceState == null ? 0 : savedInstanceState.getInt("preview_range", 0));
        // Release builds always start in state 0, and a saved value outside 0–3 also resets to 0.
        showPreviewState(BuildConfig.DEBUG && savedInstanceState != null
                && savedInstanceState.getInt("preview_state", 0) >= 0
                && savedInstanceState.getInt("preview_state", 0) <= 3
                ? savedInstanceState.getInt("preview_state", 0) : 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate when the activity is recreated.
        outState.putInt("preview_range", range);
        outState.putInt("preview_state", previewState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (closing || isFinishing() || isDestroyed()) {
            return;
        }
        visible = true;
        cancelPreferenceRead();
        // Captured so the UI callback can tell whether a newer resume or a leave has happened
        // since.
        long request = ++generation;
        try {
            pending = worker.submit(() -> {
                PageUiLanguage.Choice language =
                        PageUiLanguage.readOnWorker(getApplicationContext());
                runOnUiThread(() -> {
                    if (visible && !closing && !isFinishing() && !isDestroyed()
                            && request == generation) {
                        applyLanguage(language);
                    }
                });
            });
        } catch (RuntimeException rejected) {
            // When the worker rejects the task, the labels are applied at once with a null choice.
            applyLanguage(null);
        }
    }

    private void cancelPreferenceRead() {
        if (pending != null) {
            // cancel(true) interrupts a running read, and purge drops a cancelled task still in
            // the queue.
            pending.cancel(true);
        }
        pending = null;
        worker.purge();
    }

    private void leaveLanguage() {
        // Called from onStop, onDestroy and both finish paths to invalidate and cancel any read in
        // flight.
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
        // After this call later submits are rejected.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // closing is set first so that a resume still on its way skips the read.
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
        // Set before anything else so every words() call below, including those inside showRange
        // and showPreviewState, uses the new language.
        pageWords = PageUiLanguage.resources(this, language);
        int[][] labels = {
                {R.id.episodes_word_title, R.string.episodes_title},
                {R.id.episodes_word_progress, R.string.episodes_preview_progress},
                {R.id.episodes_state_switch, R.string.episodes_preview_states},
                {R.id.episodes_legend, R.string.episodes_legend},
                {R.id.episodes_word_info_title, R.string.episodes_info_title},
                {R.id.episodes_continue, R.string.episodes_continue}
        };
        for (int[] item : labels) {
            ((TextView) findViewById(item[0])).setText(words().getString(item[1]));
        }
        binding.episodesBack.setContentDescription(words().getString(R.string.episodes_back));
        // Rebuilds every cell of the current range so the status words and descriptions are
        // retranslated.
        showRange(range);
        showPreviewState(previewState);
    }

    private Resources words() {
        return pageWords != null ? pageWords : getResources();
    }

    private void showPreviewState(int state) {
        previewState = state;
        // Only state 0 shows the range row, legend, grid, info and continue button. Every other
        // state hides these and shows the state panel, with the spinner shown only in state 1.
        boolean success = state == 0;
        binding.episodesRangeRow.setVisibility(success ? View.VISIBLE : View.GONE);
        binding.episodesLegend.setVisibility(success ? View.VISIBLE : View.GONE);
        binding.episodesGrid.setVisibility(success ? View.VISIBLE : View.GONE);
        binding.episodesInfo.setVisibility(success ? View.VISIBLE : View.GONE);
        binding.episodesContinue.setVisibility(success ? View.VISIBLE : View.GONE);
        binding.episodesStatePanel.setVisibility(success ? View.GONE : View.VISIBLE);
        binding.episodesStateSpinner.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        if (success) {
            return;
        }
        // Title: 1 gives the loading sample, 2 the error sample, and anything else the empty
        // sample. Body: only 3 uses the empty note.
        int title = state == 1
                ? R.string.episodes_loading_sample
                : state == 2 ? R.string.episodes_error_sample
                : R.string.episodes_empty_sample;
        int body = state == 3
                ? R.string.episodes_empty_sample_note
                : R.string.episodes_state_sample_note;
        binding.episodesStateTitle.setText(words().getString(title));
        binding.episodesStateBody.setText(words().getString(body));
    }

    private void showRange(int selected) {
        range = selected;
        TextView[] tabs = {binding.episodesRange1, binding.episodesRange2, binding.episodesRange3};
        for (int index = 0; index < tabs.length; index++) {
            boolean active = index == selected;
            tabs[index].setBackgroundResource(active
                    ? R.drawable.episodes_range_active : R.drawable.episodes_range_inactive);
            tabs[index].setTextColor(getColor(active ? R.color.home_ink : R.color.viewer_ink));
            tabs[index].setSelected(active);
        }
        // Range 0 covers episodes 1–20, range 1 covers 21–40, and any other value covers 41–68.
        int start = selected == 0 ? 1 : selected == 1 ? 21 : 41;
        int end = selected == 0 ? 20 : selected == 1 ? 40 : 68;
        // Only the first range gets the preview info text; the others use the unknown text.
        binding.episodesInfoBody.setText(words().getString(selected == 0
                ? R.string.episodes_info_preview : R.string.episodes_info_unknown));
        // Clearing first keeps repeated calls, for example from applyLanguage, from stacking rows.
        binding.episodesGrid.removeAllViews();
        // Builds five slots per row. For 41–68 the rows start at 41, 46, 51, 56, 61 and 66, so
        // there are six rows, and the last row holds 66, 67 and 68 plus two spacers.
        for (int row = start; row <= end; row += 5) {
            LinearLayout rowView = new LinearLayout(this);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(61));
            // The top margin goes only between rows, not above the first.
            if (row != start) {
                rowParams.topMargin = dp(16);
            }
            binding.episodesGrid.addView(rowView, rowParams);
            for (int offset = 0; offset < 5; offset++) {
                int number = row + offset;
                if (number > end) {
                    // Spacers take the empty slots so the last row's cells keep the same width as
                    // the cells in full rows.
                    View spacer = new View(this);
                    rowView.addView(spacer, cellParams(offset));
                } else {
                    // Sample statuses are drawn only for the first range.
                    rowView.addView(createCell(rowView, number, selected == 0), cellParams(offset));
                }
            }
        }
    }

    private View createCell(LinearLayout parent, int number, boolean design) {
        View cell = LayoutInflater.from(this).inflate(R.layout.item_episode, parent, false);
        TextView number_view = cell.findViewById(R.id.episode_number);
        TextView status = cell.findViewById(R.id.episode_status);
        ImageView lock = cell.findViewById(R.id.episode_lock);
        number_view.setText(String.valueOf(number));
        int message;
        int accessibility;
        // Outside the first range every cell reads unknown. Inside it, 12 is playing, 13 is free,
        // 14 and above (up to 20) are locked, and 1–11 are viewed.
        if (!design) {
            status.setText(words().getString(R.string.episodes_unknown));
            message = R.string.detail_playback_unavailable;
            accessibility = R.string.episodes_unknown;
        } else if (number == 12) {
            status.setText(words().getString(R.string.detail_playing));
            message = R.string.detail_playback_unavailable;
            accessibility = R.string.detail_playing;
            cell.setBackgroundResource(R.drawable.detail_episode_playing);
            number_view.setTextColor(getColor(R.color.home_ink));
            status.setTextColor(getColor(R.color.home_ink));
        } else if (number == 13) {
            status.setText(words().getString(R.string.detail_free));
            message = R.string.detail_playback_unavailable;
            accessibility = R.string.detail_free;
        } else if (number >= 14) {
            status.setVisibility(View.GONE);
            lock.setVisibility(View.VISIBLE);
            // Locked cells toast the unlock message, while every other cell toasts the playback
            // message.
            message = R.string.detail_unlock_unavailable;
            accessibility = R.string.episodes_locked;
        } else {
            status.setText(words().getString(R.string.detail_viewed));
            message = R.string.detail_playback_unavailable;
            accessibility = R.string.detail_viewed;
        }
        int noticeId = message;
        cell.setOnClickListener(v -> notice(noticeId));
        // The description combines the episode number with the same status word the cell shows, or
        // with the locked word for locked cells.
        cell.setContentDescription(words().getString(R.string.episodes_card_preview,
                number, words().getString(accessibility)));
        return cell;
    }

    private LinearLayout.LayoutParams cellParams(int offset) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, dp(61), 1f);
        if (offset > 0) {
            // Adds a 12dp gap to the left of every slot except the first.
            params.leftMargin = dp(12);
        }
        return params;
    }

    private int dp(int value) {
        // Converts dp to pixels; for example, at density 2.0, 61dp becomes 122px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void notice(int message) {
        // The toast text follows the applied page language.
        Toast.makeText(this, words().getString(message), Toast.LENGTH_SHORT).show();
    }
}
