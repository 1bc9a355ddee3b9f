/*
 * Shows a drama's episodes as a grid of tiles loaded page by page from the catalog service, with
 * optional chips that filter tiles by blocks of twenty episode numbers, and opens native playback
 * when an enabled tile is tapped. The drama, market, locale and release language come from the
 * launching intent, and loading starts from onNewIntent or after onResume reads the page language
 * on a two-thread worker. Each page request runs on that worker and posts back to the UI thread,
 * where the result is dropped unless the request state still accepts its generation. A separate
 * playback generation and the set of shown episode IDs make taps on tiles from a cleared list do
 * nothing.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.data.CatalogClient;
import com.drabedex.viewer.data.CatalogDrama;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.databinding.ActivityLiveCatalogEpisodesBinding;
import com.drabedex.viewer.preferences.PageUiLanguage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LiveCatalogEpisodesActivity extends Activity {
    /**
     * Fixed pool of two threads with an unbounded queue, so a language read and a page request can
     * run at the same time; purge() later drops cancelled tasks still waiting in the queue.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private final CatalogClient client = new CatalogClient(BuildConfig.CATALOG_API_BASE_URL, this);
    /**
     * Hands out a generation for each first-page or more request, or -1 when no load is started,
     * and accepts(generation) decides whether a finished request may still touch the page.
     */
    private final EpisodeCatalogRequestState requests = new EpisodeCatalogRequestState();
    private ActivityLiveCatalogEpisodesBinding binding;
    private Future<?> inFlight;
    private Future<?> languageRead;
    /**
     * Bumped on every language read and on every stop, so only the newest read's callback applies
     * its choice.
     */
    private long languageGeneration;
    private Resources pageWords;
    private boolean pageVisible;
    private boolean closing;
    /**
     * Captured by each tile's click listener and bumped whenever the tiles are cleared, so a
     * listener from an older list ignores taps.
     */
    private long playbackGeneration;
    private final Set<String> playbackEpisodeIDs = new HashSet<>();
    private String dramaID;
    private String market;
    private String locale;
    private String releaseLanguage;
    /**
     * Sorted range indices, each (number - 1) / 20, so the range chips always appear in ascending
     * order.
     */
    private final TreeSet<Long> loadedRanges = new TreeSet<>();
    /**
     * Every tile from all loaded pages in arrival order, kept apart from the grid so renderTiles
     * can re-add a filtered subset or rebuild after a column change.
     */
    private final ArrayList<View> loadedTiles = new ArrayList<>();
    /**
     * Null shows every loaded tile; otherwise only tiles whose tag equals this range index.
     */
    private Long selectedRange;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityLiveCatalogEpisodesBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        if (Build.VERSION.SDK_INT >= 35) protectNavigationBarTouches();
        applyPageLanguage(null);
        // Picks the column count from the grid width in dp: 400 dp at normal font scale gives 400
        // / 72 = 5 columns, 800 dp gives 11 capped to 6, and at font scale 1.3 or more 400 / 104 =
        // 3. The grid is rebuilt only when the count changes, so the re-add, which itself causes a
        // layout pass, does not repeat.
        binding.liveEpisodesRows.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int available = Math.round((right - left) / getResources().getDisplayMetrics().density);
            if (available <= 0) return;
            int minimumTileDp = getResources().getConfiguration().fontScale >= 1.3f ? 104 : 72;
            int columns = Math.max(1, Math.min(6, available / minimumTileDp));
            if (binding.liveEpisodesRows.getColumnCount() == columns) return;
            binding.liveEpisodesRows.removeAllViews();
            binding.liveEpisodesRows.setColumnCount(columns);
            renderTiles();
        });
        ViewerUi.preparePage(this, binding.getRoot());
        binding.liveEpisodesBack.setOnClickListener(view -> finish());
        binding.liveEpisodesRetry.setOnClickListener(view -> loadFirst());
        binding.liveEpisodesMore.setOnClickListener(view -> loadMore());
        // Only stores the scope; nothing loads until the language read in onResume finishes.
        readScope(getIntent());
    }

    // Keeps the page's original margins and adds the navigation bar insets on top of them.
    private void protectNavigationBarTouches() {
        // Captures the layout margins once, before the listener exists, so each inset dispatch
        // adds the navigation bar size to these values rather than to margins it has already
        // grown.
        ViewGroup.MarginLayoutParams initial = (ViewGroup.MarginLayoutParams) binding.getRoot().getLayoutParams();
        int left = initial.leftMargin;
        int right = initial.rightMargin;
        int bottom = initial.bottomMargin;
        binding.getRoot().setOnApplyWindowInsetsListener((view, insets) -> {
            Insets safe = insets.getInsets(WindowInsets.Type.navigationBars());
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            int targetLeft = left + safe.left;
            int targetRight = right + safe.right;
            int targetBottom = bottom + safe.bottom;
            // Sets the layout params only when a margin differs, so a repeated dispatch with the
            // same insets does not request another layout.
            if (margins.leftMargin != targetLeft || margins.rightMargin != targetRight || margins.bottomMargin != targetBottom) {
                margins.leftMargin = targetLeft;
                margins.rightMargin = targetRight;
                margins.bottomMargin = targetBottom;
                view.setLayoutParams(margins);
            }
            return insets;
        });
        // Asks for a dispatch so the listener runs for the current insets.
        binding.getRoot().requestApplyInsets();
    }

    /**
     * setIntent makes getIntent return the newest intent; the new scope replaces the old one and
     * the list reloads from the first page.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); readScope(intent); loadFirst(); }

    @Override protected void onResume() {
        super.onResume();
        if (!canRead()) return;
        requests.resume();
        pageVisible = true;
        // The language read ends by calling loadFirst, so every resume reloads the first page.
        refreshPageLanguage();
    }

    /**
     * Clears the tiles and shows the loading text, so the page shows that text until the reload
     * after the next resume. stopPageLanguage also clears pageVisible, which makes tile and chip
     * taps do nothing.
     */
    @Override protected void onStop() {
        stopPageLanguage();
        requests.stop();
        cancelInFlight();
        binding.liveEpisodesRows.removeAllViews();
        binding.liveEpisodesRangesScroll.setVisibility(View.GONE);
        binding.liveEpisodesDramaTitle.setVisibility(View.GONE);
        binding.liveEpisodesMore.setVisibility(View.GONE);
        binding.liveEpisodesRetry.setVisibility(View.GONE);
        binding.liveEpisodesStatus.setVisibility(View.VISIBLE);
        binding.liveEpisodesStatus.setText(words(R.string.catalog_episode_loading));
        super.onStop();
    }
    @Override protected void onDestroy() { stopPageLanguage(); requests.stop(); cancelInFlight(); worker.shutdownNow(); super.onDestroy(); }
    /**
     * closeRead sets closing, after which canRead is false and any result still arriving is
     * dropped.
     */
    @Override public void finish() { closeRead(); super.finish(); }
    @Override public void finishAfterTransition() { closeRead(); super.finishAfterTransition(); }

    /**
     * Same teardown as onStop, but it also marks the page as closing; the null check covers a
     * finish before onCreate has inflated the binding.
     */
    private void closeRead() {
        closing = true;
        stopPageLanguage();
        requests.stop();
        cancelInFlight();
        if (binding != null) {
            binding.liveEpisodesRows.removeAllViews();
            binding.liveEpisodesRangesScroll.setVisibility(View.GONE);
            binding.liveEpisodesDramaTitle.setVisibility(View.GONE);
            binding.liveEpisodesMore.setVisibility(View.GONE);
            binding.liveEpisodesRetry.setVisibility(View.GONE);
            binding.liveEpisodesStatus.setVisibility(View.VISIBLE);
            binding.liveEpisodesStatus.setText(words(R.string.catalog_episode_loading));
        }
    }
    private boolean canRead() { return !closing && !isFinishing() && !isDestroyed(); }
    /**
     * Cancels with interruption, then purge removes the cancelled task if it was still queued.
     */
    private void cancelInFlight() { if (inFlight != null) inFlight.cancel(true); worker.purge(); inFlight = null; }

    private void readScope(Intent intent) {
        dramaID = intent.getStringExtra("drama_id");
        market = intent.getStringExtra("market_code");
        locale = intent.getStringExtra("locale");
        releaseLanguage = intent.getStringExtra("release_language");
    }

    /**
     * Requires an ID of 1 to 48 letters, digits, underscores or hyphens, a market of exactly two
     * uppercase letters such as "US", and one of four locale tags; releaseLanguage is not checked.
     */
    private boolean validScope() {
        return dramaID != null && dramaID.matches("[A-Za-z0-9_-]{1,48}")
            && market != null && market.matches("[A-Z]{2}")
            && locale != null && (locale.equals("en-US") || locale.equals("zh-CN") || locale.equals("es") || locale.equals("pt-BR"));
    }

    /**
     * Resets all list state and the range chips before asking for a new generation, so nothing
     * from the previous list stays on screen or clickable.
     */
    private void loadFirst() {
        if (!canRead()) return;
        playbackGeneration++;
        playbackEpisodeIDs.clear();
        loadedRanges.clear();
        loadedTiles.clear();
        selectedRange = null;
        binding.liveEpisodesRanges.removeAllViews();
        binding.liveEpisodesRangesScroll.setVisibility(View.GONE);
        binding.liveEpisodesDramaTitle.setText("");
        binding.liveEpisodesDramaTitle.setVisibility(View.GONE);
        cancelInFlight();
        int generation = requests.beginFirstPage();
        binding.liveEpisodesRows.removeAllViews();
        binding.liveEpisodesMore.setVisibility(View.GONE);
        binding.liveEpisodesRetry.setVisibility(View.GONE);
        binding.liveEpisodesStatus.setVisibility(View.VISIBLE);
        // An invalid scope fails the new generation and shows the unavailable message; the retry
        // button was just hidden and stays hidden.
        if (!validScope()) { requests.fail(generation); binding.liveEpisodesStatus.setText(words(R.string.catalog_detail_unavailable)); return; }
        if (generation != -1) loadPage(0, true, generation);
    }

    private void loadMore() {
        if (!canRead()) return;
        // Reads the cursor stored by the last complete call before beginMore starts the next
        // request.
        Integer after = requests.nextAfter();
        int generation = requests.beginMore();
        if (generation != -1) loadPage(after, false, generation);
    }

    /**
     * Copies the scope fields at request time so the tile listeners can later compare them with
     * the current scope.
     */
    private void loadPage(final int after, final boolean first, final int requestGeneration) {
        final String requestedDramaID = dramaID;
        final String requestedMarket = market;
        final String requestedLocale = locale;
        binding.liveEpisodesStatus.setVisibility(View.VISIBLE);
        binding.liveEpisodesStatus.setText(words(R.string.catalog_episode_loading));
        binding.liveEpisodesMore.setVisibility(View.GONE);
        binding.liveEpisodesRetry.setVisibility(View.GONE);
        // A first page also fetches the drama detail; a failure there is ignored so the episodes
        // can still show without a title. Episodes are fetched 20 at a time after the given
        // episode number.
        inFlight = worker.submit(() -> {
            CatalogDrama drama = null;
            if (first) try { drama = client.detail(requestedDramaID, requestedMarket, requestedLocale, releaseLanguage); } catch (CatalogClient.CatalogException ignored) { }
            CatalogClient.EpisodePage result;
            CatalogClient.CatalogException error = null;
            try { result = client.episodes(requestedDramaID, requestedMarket, requestedLocale, releaseLanguage, after, 20); }
            catch (CatalogClient.CatalogException exception) { result = null; error = exception; }
            final CatalogDrama finalDrama = drama;
            final CatalogClient.EpisodePage finalResult = result;
            final CatalogClient.CatalogException finalError = error;
            runOnUiThread(() -> {
                // Drops the result if the page is closing or a newer request has replaced this
                // generation.
                if (!canRead() || !requests.accepts(requestGeneration)) return;
                if (finalError != null) {
                    requests.fail(requestGeneration);
                    clearForFailure(finalError);
                    return;
                }
                // An empty page clears everything and offers retry; for a first page it shows the
                // empty message, for a later page the catalog_episode_changed message. Completing
                // with a null cursor keeps More hidden.
                if (finalResult.items.isEmpty()) {
                    playbackGeneration++;
                    playbackEpisodeIDs.clear();
                    loadedTiles.clear();
                    loadedRanges.clear();
                    requests.complete(requestGeneration, null);
                    binding.liveEpisodesRows.removeAllViews();
                    binding.liveEpisodesRangesScroll.setVisibility(View.GONE);
                    binding.liveEpisodesStatus.setText(words(first ? R.string.catalog_episode_empty : R.string.catalog_episode_changed));
                    binding.liveEpisodesRetry.setVisibility(View.VISIBLE);
                    return;
                }
                // Only a first-page result carries a drama, so the title is set once per list.
                if (finalDrama != null) {
                    binding.liveEpisodesDramaTitle.setText(finalDrama.title);
                    if (finalDrama.metadataLocalization != null) {
                        finalDrama.metadataLocalization.titleView(binding.liveEpisodesDramaTitle, finalDrama.title);
                    }
                    binding.liveEpisodesDramaTitle.setVisibility(View.VISIBLE);
                }
                for (final CatalogEpisode episode : finalResult.items) {
                    // Episodes are grouped into ranges of 20.
                    long rangeStart = (episode.number - 1L) / 20L;
                    // For example, episode 21 gives (21 - 1) / 20 = 1, the range labelled 21–40.
                    loadedRanges.add(rangeStart);
                    playbackEpisodeIDs.add(episode.id);
                    // Snapshot of the generation at the moment this tile is made, compared with
                    // the live value when it is tapped.
                    final long selectedGeneration = playbackGeneration;
                    addEpisodeTile(episode, tile -> {
                        // Ignore taps on tiles from a stale page or a changed scope.
                        if (!pageVisible || !canRead()
                            || !validScope() || selectedGeneration != playbackGeneration
                            || !requestedDramaID.equals(dramaID)
                            || !requestedMarket.equals(market)
                            || !requestedLocale.equals(locale)
                            || !playbackEpisodeIDs.contains(episode.id)
                            || tile.getParent() != binding.liveEpisodesRows) return;
                        // Stops all reads and removes the tiles before handing off to playback, so
                        // this page does no further work while playback is open.
                        stopPageLanguage();
                        requests.stop();
                        cancelInFlight();
                        binding.liveEpisodesRows.removeAllViews();
                        CharSequence heading = binding.liveEpisodesDramaTitle.getText();
                        NativePlaybackActivity.open(this, requestedDramaID, episode.id, requestedMarket,
                            requestedLocale, heading == null ? null : heading.toString(), episode.number,
                            CatalogEpisodeViews.displayTitle(episode), releaseLanguage);
                    });
                }
                renderTiles();
                renderRanges();
                // Stores the next cursor; More is shown only when the service returned one.
                requests.complete(requestGeneration, finalResult.nextAfterEpisodeNumber);
                binding.liveEpisodesStatus.setVisibility(View.GONE);
                binding.liveEpisodesMore.setVisibility(requests.nextAfter() == null ? View.GONE : View.VISIBLE);
            });
        });
    }

    /**
     * Builds a tile and appends it to loadedTiles without attaching it; renderTiles puts it in the
     * grid. Offline episodes show the offline text in place of the title and get no click
     * listener.
     */
    private void addEpisodeTile(CatalogEpisode episode, View.OnClickListener onOpen) {
        float density = getResources().getDisplayMetrics().density;
        int margin = Math.round(6 * density);
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setBackgroundResource(R.drawable.detail_episode_default);
        tile.setPadding(Math.round(3 * density), Math.round(6 * density), Math.round(3 * density), Math.round(6 * density));
        tile.setMinimumHeight(Math.round(61 * density));
        tile.setFocusable(true);
        tile.setClickable(!episode.offline);

        TextView number = new TextView(this);
        number.setText(String.valueOf(episode.number));
        number.setTextSize(16f);
        number.setTextColor(Color.rgb(0x28, 0x1D, 0x31));
        number.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        number.setGravity(Gravity.CENTER);
        number.setIncludeFontPadding(false);
        tile.addView(number, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        String title = episode.title.isEmpty() ? words(R.string.catalog_episode_untitled) : episode.title;
        TextView titleView = new TextView(this);
        // Uses the locale of the chosen page language so the title is laid out for that language.
        titleView.setTextLocale(pageWords.getConfiguration().getLocales().get(0));
        titleView.setText(episode.offline ? words(R.string.catalog_episode_offline) : title);
        if (!episode.offline && episode.metadataLocalization != null && !episode.title.isEmpty()) {
            episode.metadataLocalization.titleView(titleView, title);
        }
        titleView.setTextSize(12f);
        titleView.setTextColor(Color.rgb(0x75, 0x6D, 0x7C));
        titleView.setGravity(Gravity.CENTER);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setIncludeFontPadding(false);
        tile.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Example: a duration of 125000 ms formats with 125000 / 60000 = 2 minutes and 125000 /
        // 1000 % 60 = 5 seconds.
        String duration = episode.offline ? words(R.string.catalog_episode_offline)
            : episode.durationMs == null ? words(R.string.catalog_episode_duration_unknown)
            : words(R.string.catalog_episode_duration_format, episode.durationMs / 60_000L, episode.durationMs / 1_000L % 60L);
        String spokenTitle = episode.metadataLocalization == null || episode.title.isEmpty()
            ? title : episode.metadataLocalization.titleLabel(title);
        tile.setContentDescription(words(R.string.catalog_episode_a11y, episode.number, spokenTitle, duration));
        // The range index as a Long, compared with selectedRange by equals in renderTiles.
        tile.setTag(Long.valueOf((episode.number - 1L) / 20L));
        if (!episode.offline) tile.setOnClickListener(onOpen);

        // Width 0 with column weight 1 makes the tiles in a row share the width equally.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
        params.width = 0;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.setMargins(margin, margin, margin, margin);
        tile.setLayoutParams(params);
        loadedTiles.add(tile);
    }

    private void renderTiles() {
        binding.liveEpisodesRows.removeAllViews();
        int margin = Math.round(6 * getResources().getDisplayMetrics().density);
        for (View tile : loadedTiles) {
            // Skips tiles outside the chosen range; with no range chosen every tile is shown.
            if (selectedRange != null && !selectedRange.equals(tile.getTag())) continue;
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            params.setMargins(margin, margin, margin, margin);
            // Each tile gets fresh layout params because it was just detached by removeAllViews.
            binding.liveEpisodesRows.addView(tile, params);
        }
    }

    private void renderRanges() {
        binding.liveEpisodesRanges.removeAllViews();
        // With fewer than two ranges loaded there is nothing to filter, so the chip row stays
        // hidden.
        if (loadedRanges.size() < 2) { binding.liveEpisodesRangesScroll.setVisibility(View.GONE); return; }
        addRangeChip(null, words(R.string.catalog_episode_ranges_all));
        for (Long rangeIndex : loadedRanges) {
            // Example: range index 2 gives the label 41–60, even if fewer episodes of that range
            // are loaded.
            long first = rangeIndex * 20L + 1L;
            long last = first + 20L - 1L;
            addRangeChip(rangeIndex, first + "–" + last);
        }
        binding.liveEpisodesRangesScroll.setVisibility(View.VISIBLE);
    }

    private void addRangeChip(final Long rangeIndex, String label) {
        float density = getResources().getDisplayMetrics().density;
        // The "all" chip is selected when no range is chosen; a range chip when its index equals
        // the chosen one.
        final boolean selected = rangeIndex == null ? selectedRange == null : rangeIndex.equals(selectedRange);
        TextView chip = new TextView(this);
        chip.setText(label);
        // The "all" chip is tagged with Long.MIN_VALUE so focus can be restored after re-rendering.
        chip.setTag(Long.valueOf(rangeIndex == null ? Long.MIN_VALUE : rangeIndex.longValue()));
        chip.setTextSize(13f);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(Math.round(14 * density), 0, Math.round(14 * density), 0);
        chip.setMinHeight(Math.round(48 * density));
        chip.setBackgroundResource(selected ? R.drawable.episodes_range_active : R.drawable.episodes_range_inactive);
        chip.setTextColor(selected ? Color.WHITE : Color.rgb(0x28, 0x1D, 0x31));
        chip.setSelected(selected);
        chip.setClickable(true);
        chip.setFocusable(true);
        // The click rebuilds both rows, which removes this chip, so focus is moved to the new chip
        // carrying the same tag.
        chip.setOnClickListener(view -> {
            if (!pageVisible || !canRead()) return;
            selectedRange = rangeIndex;
            renderTiles();
            renderRanges();
            Long selectedTag = Long.valueOf(rangeIndex == null ? Long.MIN_VALUE : rangeIndex);
            for (int index = 0; index < binding.liveEpisodesRanges.getChildCount(); index++) {
                View candidate = binding.liveEpisodesRanges.getChildAt(index);
                if (selectedTag.equals(candidate.getTag())) {
                    candidate.requestFocus();
                    break;
                }
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(Math.round(8 * density));
        binding.liveEpisodesRanges.addView(chip, params);
    }

    /**
     * NOT_FOUND shows the unavailable message with no retry; CONFIGURATION shows the config error
     * and any other failure the episode error, both with retry.
     */
    private void clearForFailure(CatalogClient.CatalogException error) {
        playbackGeneration++;
        playbackEpisodeIDs.clear();
        loadedTiles.clear();
        loadedRanges.clear();
        binding.liveEpisodesRows.removeAllViews();
        binding.liveEpisodesRangesScroll.setVisibility(View.GONE);
        binding.liveEpisodesDramaTitle.setVisibility(View.GONE);
        binding.liveEpisodesMore.setVisibility(View.GONE);
        binding.liveEpisodesStatus.setVisibility(View.VISIBLE);
        binding.liveEpisodesStatus.setText(words(error.failure == CatalogClient.Failure.NOT_FOUND
            ? R.string.catalog_detail_unavailable
            : error.failure == CatalogClient.Failure.CONFIGURATION ? R.string.catalog_config_error : R.string.catalog_episode_error));
        binding.liveEpisodesRetry.setVisibility(error.failure == CatalogClient.Failure.NOT_FOUND ? View.GONE : View.VISIBLE);
    }

    /**
     * Each call cancels the previous read and raises the generation, so only the newest read can
     * apply its choice and reload.
     */
    private void refreshPageLanguage() {
        if (!pageVisible || isFinishing() || isDestroyed()) return;
        final long generation = ++languageGeneration;
        if (languageRead != null) languageRead.cancel(true);
        worker.purge();
        try {
            languageRead = worker.submit(() -> {
                PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(getApplicationContext());
                runOnUiThread(() -> {
                    if (!pageVisible || isFinishing() || isDestroyed() || generation != languageGeneration) return;
                    languageRead = null;
                    applyPageLanguage(choice);
                    // Loading the first page only after the language is applied makes tiles and
                    // status text use the chosen language.
                    loadFirst();
                });
            });
        } catch (RuntimeException ignored) {
            languageRead = null;
        }
    }

    /**
     * Besides stopping the language read, this invalidates all tile listeners and marks the page
     * hidden, which blocks tile and chip taps until the next resume.
     */
    private void stopPageLanguage() {
        playbackGeneration++;
        playbackEpisodeIDs.clear();
        loadedTiles.clear();
        loadedRanges.clear();
        pageVisible = false;
        languageGeneration++;
        if (languageRead != null) languageRead.cancel(true);
        languageRead = null;
        worker.purge();
    }

    private String words(int id, Object... arguments) {
        // Falls back to the activity's own resources until a page language has been applied.
        Resources resources = pageWords == null ? getResources() : pageWords;
        return resources.getString(id, arguments);
    }

    /**
     * A null choice, as passed from onCreate, is handed to PageUiLanguage unchanged before any
     * saved choice is read.
     */
    private void applyPageLanguage(PageUiLanguage.Choice choice) {
        pageWords = PageUiLanguage.resources(this, choice);
        binding.liveEpisodesBack.setText(words(R.string.catalog_back));
        binding.liveEpisodesTitle.setText(words(R.string.catalog_episode_section_title));
        binding.liveEpisodesMore.setText(words(R.string.catalog_more));
        binding.liveEpisodesRetry.setText(words(R.string.catalog_retry));
    }
}
