/*
 * Shows a discover page with a search box, four category chips and three sample story cards,
 * hiding any card that does not fit the current query and category. Tabs lead to MainActivity,
 * LiveFavoritesActivity and LiveCatalogActivity, and the heiress card opens DetailActivity. The
 * chosen category survives recreation through the instance-state bundle. Texts are relocalized on
 * each resume from a language read on a one-thread worker, and a generation counter discards late
 * callbacks.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.databinding.ActivityDiscoverBinding;
import com.drabedex.viewer.preferences.PageUiLanguage;

import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DiscoverActivity extends Activity {
    private ActivityDiscoverBinding binding;
    private boolean closing;
    private long generation;
    private Resources pageWords;
    private Future<?> pending;
    private boolean visible;
    /**
     * Holds all, romance, fantasy or free when set by a chip; a restored value is stored exactly
     * as given.
     */
    private String category = "all";
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        window.setNavigationBarColor(android.graphics.Color.WHITE);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        window.getDecorView().setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= 29) window.setNavigationBarContrastEnforced(false);

        binding = ActivityDiscoverBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        ViewerUi.configureWindow(this, true);
        ViewerUi.installInsets(binding.discoverRoot, 0, 0, 0, 0);
        ViewerUi.ensureTouchTarget(binding.discoverHomeTab);
        ViewerUi.ensureTouchTarget(binding.discoverLibraryTab);
        ViewerUi.ensureTouchTarget(binding.discoverLiveCatalog);
        ViewerUi.ensureTouchTarget(binding.filterAll);
        ViewerUi.ensureTouchTarget(binding.filterRomance);
        ViewerUi.ensureTouchTarget(binding.filterFantasy);
        ViewerUi.ensureTouchTarget(binding.filterFree);

        binding.discoverHomeTab.setOnClickListener(v -> {
            // CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity in this task
            // without recreating it, and this screen then finishes.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
        binding.discoverLibraryTab.setOnClickListener(v -> startActivity(new Intent(this, LiveFavoritesActivity.class)));
        binding.discoverLiveCatalog.setOnClickListener(v -> startActivity(new Intent(this, LiveCatalogActivity.class)));
        binding.heiressCard.setOnClickListener(v -> startActivity(new Intent(this, DetailActivity.class)));

        binding.filterAll.setOnClickListener(v -> select("all"));
        binding.filterRomance.setOnClickListener(v -> select("romance"));
        binding.filterFantasy.setOnClickListener(v -> select("fantasy"));
        binding.filterFree.setOnClickListener(v -> select("free"));
        binding.discoverSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Filtering runs on every text change and uses the whole current text rather than the
            // changed range.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { updateResults(); }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Only a restored category calls select. On a fresh start the chips and cards keep their
        // layout state until a chip is tapped or the search text changes.
        if (savedInstanceState != null) select(savedInstanceState.getString("category", "all"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("category", category);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No read is started once the screen is closing.
        if (closing || isFinishing() || isDestroyed()) return;
        visible = true;
        cancelPreferenceRead();
        // Cancelling first and then taking a new generation keeps at most one read whose result
        // can still be applied.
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
            // A rejected submit applies the language at once with a null choice.
            applyLanguage(null);
        }
    }

    private void cancelPreferenceRead() {
        // cancel(true) interrupts a started read, and purge drops a cancelled task that is still
        // queued.
        if (pending != null) pending.cancel(true);
        pending = null;
        worker.purge();
    }

    private void leaveLanguage() {
        visible = false;
        // Also invalidates a callback already posted with runOnUiThread.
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
        // Ends the worker thread; any later submit would be rejected.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Marked before super.finish so that callbacks and onResume see the screen as closing.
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
        Resources words = pageWords;
        // Pairs of view id and string id. The filter chips get their labels here, while their
        // selected look is left to setChip.
        int[][] ids = {
            {R.id.discover_word_headline, R.string.discover_headline},
            {R.id.discover_word_sample_note, R.string.discover_design_preview_note},
            {R.id.discover_live_catalog, R.string.discover_live_catalog},
            {R.id.filter_all, R.string.discover_for_you},
            {R.id.filter_romance, R.string.discover_romance},
            {R.id.filter_fantasy, R.string.discover_fantasy},
            {R.id.filter_free, R.string.discover_free},
            {R.id.discover_word_trending, R.string.discover_trending},
            {R.id.discover_word_top_ten, R.string.discover_top_ten},
            {R.id.discover_empty, R.string.discover_empty},
            {R.id.discover_word_new_stories, R.string.discover_new_stories},
            {R.id.discover_word_home_label, R.string.home_tab_label},
            {R.id.discover_word_discover_label, R.string.discover_tab_label},
            {R.id.discover_word_rewards_label, R.string.rewards_tab_label},
            {R.id.discover_word_library_label, R.string.library_tab_label},
            {R.id.discover_word_me_label, R.string.me_tab_label}
        };
        for (int[] pair : ids) ((TextView) findViewById(pair[0])).setText(words.getString(pair[1]));
        binding.discoverSearch.setHint(words.getString(R.string.discover_search_hint));
        // Content descriptions for the icons and for the live catalog button, which gets the same
        // string as its text.
        int[][] descriptions = {
            {R.id.discover_live_catalog, R.string.discover_live_catalog},
            {R.id.discover_word_preview_icon, R.string.discover_preview_unavailable},
            {R.id.discover_word_home_icon, R.string.home_tab_label},
            {R.id.discover_word_discover_icon, R.string.discover_tab_label},
            {R.id.discover_word_rewards_icon, R.string.rewards_tab_label},
            {R.id.discover_word_library_icon, R.string.library_tab_label},
            {R.id.discover_word_me_icon, R.string.me_tab_label}
        };
        for (int[] pair : descriptions) findViewById(pair[0]).setContentDescription(words.getString(pair[1]));
    }

    private void select(String value) {
        // Stores the value as given. A value other than the four names leaves every chip inactive.
        category = value;
        setChip(binding.filterAll, "all".equals(value));
        setChip(binding.filterRomance, "romance".equals(value));
        setChip(binding.filterFantasy, "fantasy".equals(value));
        setChip(binding.filterFree, "free".equals(value));
        updateResults();
    }

    private void setChip(TextView chip, boolean active) {
        chip.setBackgroundResource(active ? R.drawable.discover_chip_active : R.drawable.discover_chip_inactive);
        chip.setTextColor(getColor(active ? R.color.home_ink : R.color.viewer_ink));
        chip.setSelected(active);
    }

    private void updateResults() {
        // The query is trimmed and lower-cased with Locale.ROOT, the same treatment the terms get
        // in matches, so letter case never blocks a match.
        String query = binding.discoverSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
        // A card shows when the query hits its title or genre string and the category allows it.
        // Titles come from getString, the activity's own resources, not the page-language
        // resources. With category free no card qualifies, so all three hide and the empty message
        // shows whatever the query is.
        boolean heiress = matches(query, getString(R.string.discover_heiress), getString(R.string.discover_romance))
            && ("all".equals(category) || "romance".equals(category));
        boolean moonbound = matches(query, getString(R.string.discover_moonbound), getString(R.string.discover_fantasy))
            && ("all".equals(category) || "fantasy".equals(category));
        boolean vow = matches(query, getString(R.string.discover_vow), getString(R.string.discover_romance))
            && ("all".equals(category) || "romance".equals(category));
        binding.heiressCard.setVisibility(heiress ? View.VISIBLE : View.GONE);
        binding.moonboundCard.setVisibility(moonbound ? View.VISIBLE : View.GONE);
        // The trending row and the empty message depend only on the two trending cards. The vow
        // row is toggled on its own and does not affect the empty message.
        binding.trendingCards.setVisibility(heiress || moonbound ? View.VISIBLE : View.GONE);
        binding.discoverEmpty.setVisibility(heiress || moonbound ? View.GONE : View.VISIBLE);
        binding.vowRow.setVisibility(vow ? View.VISIBLE : View.GONE);
    }

    private static boolean matches(String query, String... terms) {
        // An empty query matches every card, so with category all, all three cards show.
        if (query.isEmpty()) return true;
        for (String term : terms) {
            // Line breaks in a term become spaces, so a title written as x\ny matches the query x
            // y.
            if (term.replace('\n', ' ').toLowerCase(Locale.ROOT).contains(query)) return true;
        }
        return false;
    }
}
