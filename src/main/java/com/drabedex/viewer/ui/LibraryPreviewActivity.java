/*
 * Shows a library page that is empty by default, with a debug-only toggle that swaps in three
 * sample cards and three tab chips. Page text comes from a Resources object chosen by a language
 * read on a single background thread. onResume submits that read, and its result is posted back to
 * the UI thread and applied only if the page is still visible and the generation counter still
 * matches. Stopping, destroying or finishing runs leavePage, which bumps the generation, cancels
 * the pending read and drops the page resources, so late results are ignored. The sample mode and
 * the selected chip survive recreation through the saved instance state.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.databinding.ActivityLibraryPreviewBinding;
import com.drabedex.viewer.databinding.ItemLibraryPreviewBinding;
import com.drabedex.viewer.preferences.PageUiLanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LibraryPreviewActivity extends Activity {
    /**
     * Single thread with an unbounded queue, so language reads run one at a time in submission
     * order.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * One entry per sample card, so applyPageLanguage can re-text existing cards after a language
     * change without rebuilding them.
     */
    private final List<FixtureLabel> fixtureLabels = new ArrayList<>();
    private ActivityLibraryPreviewBinding binding;
    private boolean samplesVisible;
    private int selectedTab;
    /**
     * Latest language read; null when none is outstanding or once its result has been applied.
     */
    private Future<?> pending;
    /**
     * Resources for the chosen page language; null makes words() fall back to the activity's own
     * resources.
     */
    private Resources pageWords;
    private boolean visible;
    /**
     * Set by both finish paths so onResume and late results neither start nor apply work once the
     * activity is leaving.
     */
    private boolean closing;
    /**
     * Bumped by every refresh and every leavePage. A result applies only if the value captured at
     * submit still matches: a read submitted at 3 and followed by onStop (4) is dropped.
     */
    private long generation;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Window w = getWindow();
        // With the layout-fullscreen flag below, content draws under the transparent status bar;
        // the light flags switch the bar icons to dark.
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.WHITE);
        int f = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light navigation bar flag exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            f |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        w.getDecorView().setSystemUiVisibility(f);
        // Contrast enforcement control exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            w.setNavigationBarContrastEnforced(false);
        }
        binding = ActivityLibraryPreviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // First pass uses default resources, so text shows before the background read finishes.
        applyPageLanguage(null);
        binding.libraryToggle.setVisibility(BuildConfig.DEBUG ? View.VISIBLE : View.GONE);
        binding.libraryToggle.setOnClickListener(v -> showSamples(!samplesVisible));
        binding.libraryDiscoverAction.setOnClickListener(v -> navigate(LiveCatalogActivity.class));
        binding.libraryDiscoverTab.setOnClickListener(v -> navigate(LiveCatalogActivity.class));
        binding.libraryHomeTab.setOnClickListener(v -> navigate(MainActivity.class));
        // Runs in debug builds only; the Me tab opens a preview activity named by string and
        // finishes this page.
        if (BuildConfig.DEBUG && "dev".equals("dev")) {
            binding.libraryMeTab.setEnabled(true);
            binding.libraryMeTab.setContentDescription(getString(R.string.me_tab_label));
            binding.libraryMeTab.setOnClickListener(v -> {
                startActivity(new Intent().setClassName(this,
                        "com.drabedex.viewer.ui."
                                + "GuestProfileDesignPreviewActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            });
        }
        binding.libraryContinueChip.setOnClickListener(v -> selectTab(0));
        binding.libraryFavoritesChip.setOnClickListener(v -> selectTab(1));
        binding.libraryHistoryChip.setOnClickListener(v -> selectTab(2));
        // Sample mode is restored only in debug builds, so release builds always start on the
        // empty state.
        if (state != null) {
            selectedTab = state.getInt("sample_tab", 0);
            samplesVisible = BuildConfig.DEBUG
                    && state.getBoolean("sample_mode", false);
        }
        // Called even when false, so the toggle text, notice and heading match the restored mode.
        showSamples(samplesVisible);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("sample_mode", samplesVisible);
        state.putInt("sample_tab", selectedTab);
        super.onSaveInstanceState(state);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing instance of the target forward instead of
     * stacking a new one; this page finishes either way.
     */
    private void navigate(Class<? extends Activity> target) {
        startActivity(new Intent(this, target)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * Inside this method the parameter shadows the page-visibility field, so visible here means
     * sample mode.
     */
    private void showSamples(boolean visible) {
        samplesVisible = visible;
        binding.libraryEmpty.setVisibility(visible ? View.GONE : View.VISIBLE);
        binding.librarySamples.setVisibility(visible ? View.VISIBLE : View.GONE);
        binding.libraryToggle.setText(words(visible
                ? R.string.library_show_empty : R.string.library_show_samples));
        binding.libraryScopeNote.setText(words(visible
                ? R.string.library_sample_notice
                : R.string.library_preview_notice));
        if (visible) {
            // Cards are built once; the child-count check stops duplicates when toggling again or
            // when applyPageLanguage calls back here.
            if (binding.libraryCards.getChildCount() == 0) {
                addFixture(R.drawable.discover_heiress,
                        R.string.detail_title, 12, "01:18", 58);
                addFixture(R.drawable.discover_moonbound,
                        R.string.discover_moonbound, 4, "02:03", 47);
                addFixture(R.drawable.discover_vow,
                        R.string.discover_vow, 21, "00:45", 35);
            }
            // Reapplies the stored tab so chips and heading reflect it after the cards appear.
            selectTab(selectedTab);
        } else {
            binding.libraryHeading.setText(words(R.string.library_heading));
        }
    }

    /**
     * Index 0, 1, 2 maps to continue, favorites, history; any other value leaves every chip
     * inactive with the general heading.
     */
    private void selectTab(int index) {
        selectedTab = index;
        TextView[] chips = {binding.libraryContinueChip,
                binding.libraryFavoritesChip,
                binding.libraryHistoryChip};
        for (int i = 0; i < chips.length; i++) {
            boolean active = i == index;
            chips[i].setBackgroundResource(active
                    ? R.drawable.discover_chip_active
                    : R.drawable.discover_chip_inactive);
            chips[i].setTextColor(getColor(active ? R.color.home_ink : R.color.viewer_ink));
            chips[i].setSelected(active);
        }
        // Only the history tab has its own heading.
        binding.libraryHeading.setText(words(index == 2
                ? R.string.library_history_heading : R.string.library_heading));
    }

    /**
     * episode and remaining are formatted into the progress label; sampleProgress only sets the
     * bar.
     */
    private void addFixture(int art, int title, int episode,
            String remaining, int sampleProgress) {
        View row = LayoutInflater.from(this)
                .inflate(R.layout.item_library_preview, binding.libraryCards, false);
        ItemLibraryPreviewBinding card = ItemLibraryPreviewBinding.bind(row);
        // Newlines become spaces so a multi-line title reads as one line on the card and in its
        // content description.
        String displayTitle = words(title).replace('\n', ' ');
        card.libraryCardImage.setImageResource(art);
        card.libraryCardTitle.setText(displayTitle);
        card.libraryCardProgressLabel.setText(words(
                R.string.library_fixture_progress, episode, remaining));
        // Cards share view IDs, so state saving is off to keep each bar at its fixture value after
        // recreation.
        card.libraryCardProgressBar.setSaveEnabled(false);
        card.libraryCardProgressBar.setProgress(sampleProgress);
        row.setContentDescription(displayTitle + ". "
                + words(R.string.library_fixture_playback_unavailable));
        fixtureLabels.add(new FixtureLabel(row, card, title,
                episode, remaining));
        // Each card is 143 dp tall with a 21 dp gap below.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(143));
        p.bottomMargin = dp(21);
        binding.libraryCards.addView(row, p);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No new language read is started for a page that is leaving.
        if (closing || isFinishing() || isDestroyed()) {
            return;
        }
        visible = true;
        refreshPageLanguage();
    }

    @Override
    protected void onStop() {
        // The read stops while the page is off screen; the next onResume starts a fresh one.
        leavePage();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        leavePage();
        // Interrupts a running read and refuses later tasks; a later submit throws and is caught
        // in refreshPageLanguage.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void finish() {
        closing = true;
        leavePage();
        super.finish();
    }

    @Override
    public void finishAfterTransition() {
        closing = true;
        leavePage();
        super.finishAfterTransition();
    }

    /**
     * Can run several times in one teardown (finish, onStop, onDestroy); each call just bumps the
     * generation again.
     */
    private void leavePage() {
        visible = false;
        generation++;
        if (pending != null) {
            pending.cancel(true);
        }
        pending = null;
        // Removes cancelled tasks still waiting in the queue.
        worker.purge();
        // words() uses default resources until the next read is applied.
        pageWords = null;
    }

    private void refreshPageLanguage() {
        if (!visible || closing || isFinishing() || isDestroyed()) {
            return;
        }
        // Captured by the posted callback to detect a newer refresh or a leavePage in between.
        long selected = ++generation;
        if (pending != null) {
            pending.cancel(true);
        }
        worker.purge();
        try {
            // The language is read off the main thread; checks repeat on the UI thread because the
            // page may have stopped, finished or refreshed meanwhile.
            pending = worker.submit(() -> {
                PageUiLanguage.Choice choice =
                        PageUiLanguage.readOnWorker(getApplicationContext());
                runOnUiThread(() -> {
                    if (!visible || closing || isFinishing()
                            || isDestroyed() || selected != generation) {
                        return;
                    }
                    // Cleared before applying, marking that no read is outstanding.
                    pending = null;
                    applyPageLanguage(choice);
                });
            });
        } catch (RuntimeException ignored) {
            // The page remains usable in its resource-default language.
            pending = null;
        }
    }

    /**
     * Arguments are substituted by Resources.getString format rules, using the page language when
     * one is set.
     */
    private String words(int id, Object... arguments) {
        return (pageWords == null ? getResources() : pageWords)
                .getString(id, arguments);
    }

    /**
     * A null choice resets to default resources; every visible string is then rewritten from the
     * current resources.
     */
    private void applyPageLanguage(PageUiLanguage.Choice choice) {
        pageWords = choice == null ? null
                : PageUiLanguage.resources(this, choice);
        ((TextView) binding.libraryEmpty.getChildAt(1)).setText(
                words(R.string.library_empty_title));
        ((TextView) binding.libraryEmpty.getChildAt(2)).setText(
                words(R.string.library_empty_body));
        binding.libraryDiscoverAction.setText(
                words(R.string.library_discover_action));
        binding.librarySignInUnavailable.setText(
                words(R.string.library_sign_in_unavailable));
        binding.libraryContinueChip.setText(
                words(R.string.library_continue_tab));
        binding.libraryFavoritesChip.setText(
                words(R.string.library_favorites_tab));
        binding.libraryHistoryChip.setText(
                words(R.string.library_history_tab));
        // Depends on layout order: the root's second child is the tab bar and each tab is a
        // ViewGroup of icon then label.
        ViewGroup nav = (ViewGroup) ((ViewGroup) binding.getRoot()).getChildAt(1);
        // The rewards tab (index 2) is disabled on every apply.
        nav.getChildAt(2).setEnabled(false);
        int[] labels = {R.string.home_tab_label, R.string.discover_tab_label,
                R.string.rewards_tab_label, R.string.library_tab_label,
                R.string.me_tab_label};
        for (int i = 0; i < labels.length; i++) {
            ViewGroup tab = (ViewGroup) nav.getChildAt(i);
            // The library tab (index 3) has an extra leading child, so its icon is child 1 and
            // label child 2; other tabs use 0 and 1.
            int label = i == 3 ? 1 : 0;
            tab.getChildAt(label).setContentDescription(words(labels[i]));
            ((TextView) tab.getChildAt(label + 1)).setText(
                    words(labels[i]));
        }
        // Debug builds only, matching where onCreate enabled this tab.
        if (BuildConfig.DEBUG && "dev".equals("dev")) {
            binding.libraryMeTab.setContentDescription(words(R.string.me_tab_label));
        }
        // Existing cards are re-texted in place from their stored ids and values.
        for (FixtureLabel fixture : fixtureLabels) {
            String title = words(fixture.title).replace('\n', ' ');
            fixture.card.libraryCardTitle.setText(title);
            fixture.card.libraryCardProgressLabel.setText(words(
                    R.string.library_fixture_progress,
                    fixture.episode, fixture.remaining));
            fixture.row.setContentDescription(title + ". "
                    + words(R.string.library_fixture_playback_unavailable));
        }
        // Refreshes the toggle text, notice and heading in the new language.
        showSamples(samplesVisible);
    }

    /**
     * Converts dp to pixels, e.g. at density 2.75, dp(143) = round(393.25) = 393.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Holds a card's views plus the raw title id and values needed to rebuild its text in another
     * language.
     */
    private static final class FixtureLabel {
        final View row;
        final ItemLibraryPreviewBinding card;
        final int title;
        final int episode;
        final String remaining;

        FixtureLabel(View row, ItemLibraryPreviewBinding card, int title,
                int episode, String remaining) {
            this.row = row;
            this.card = card;
            this.title = title;
            this.episode = episode;
            this.remaining = remaining;
        }
    }
}
