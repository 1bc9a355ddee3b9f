/*
 * Shows one drama from the live catalog for the market and locale in the launching intent: its
 * metadata, optional media tags, a release-language picker, a favorite action and a preview of up
 * to three episodes that can start playback. Nothing loads in onCreate. Each onResume reads the
 * page UI language on a two-thread worker, applies it and calls load. load fetches detail and
 * media off the main thread and starts the episode preview once the detail is painted. Every
 * worker result comes back through runOnUiThread and is dropped unless its captured generation and
 * the page state still match; requests, playback clicks, language reads and favorite work each
 * have their own counter. Leaving, finishing or opening another screen clears the content and
 * bumps these counters, so late results and stale clicks do nothing.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.attributionentryworkspace.UiObservations;
import com.drabedex.viewer.data.CatalogClient;
import com.drabedex.viewer.data.CatalogContentTag;
import com.drabedex.viewer.data.CatalogDrama;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.data.CatalogMedia;
import com.drabedex.viewer.data.VerifiedOwnerFavoriteCommand;
import com.drabedex.viewer.databinding.ActivityLiveCatalogDetailBinding;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.GuestIdentityRuntime;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerFavoritesRuntime;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Publication-scoped drama detail, media, and exact ordered episode preview.
 */
public final class LiveCatalogDetailActivity extends Activity {
    /**
     * Intent extra keys. The drama ID, market and locale must pass validScope before any read
     * starts, and the same keys are reused when opening the episode browser.
     */
    public static final String EXTRA_DRAMA_ID = "drama_id";
    public static final String EXTRA_MARKET = "market_code";
    public static final String EXTRA_LOCALE = "locale";
    /**
     * Optional requested release language, possibly null. Later reads and the episode browser use
     * the releaseLanguage that the detail response resolved, not this request.
     */
    static final String EXTRA_RELEASE_LANGUAGE = "release_language";
    private ActivityLiveCatalogDetailBinding binding;
    private Button playFirstEpisode;
    private Button releaseLanguageButton;
    /**
     * Row of the first non-offline preview episode. The play button clicks it only while it is
     * still a child of the episode row container.
     */
    private View firstEpisodeRow;
    private String dramaID;
    private String market;
    private String locale;
    /**
     * requestedReleaseLanguage is what the intent or picker asked for and what load sends;
     * releaseLanguage is what the painted detail resolved.
     */
    private String requestedReleaseLanguage;
    private String releaseLanguage;
    /**
     * Set once finish or finishAfterTransition runs and never reset, so canRead stays false from
     * then on.
     */
    private boolean closing;
    /**
     * True from onResume until the next stopPageLanguage. Click handlers and favorite callbacks
     * check it before acting.
     */
    private boolean pageVisible;
    /**
     * Bumped on each language read and on stop, so only the newest read's result is applied.
     */
    private long languageGeneration;
    /**
     * IDs of the non-offline episodes in the current preview. It is cleared with every
     * playbackGeneration bump, so a click on an old row fails its membership check.
     */
    private final Set<String> playbackEpisodeIDs = new HashSet<>();
    private long playbackGeneration;
    /**
     * Resources in the chosen page UI language. Every text lookup falls back to getResources while
     * this is null.
     */
    private Resources pageWords;
    private VerifiedOwnerFavoriteCommand favoriteCommand;
    /**
     * Value returned by the command's activate call and passed back with each add.
     */
    private long favoritePermit;
    /**
     * Bumped by retireFavorite and prepareFavorite. Favorite callbacks compare their captured
     * value and return without effect once it has moved.
     */
    private long favoriteGeneration;
    /**
     * True only after a detail for the current scope has been painted. clearContent and
     * showFailure reset it.
     */
    private boolean favoriteScopeReady;
    private AutoCloseable favoriteObservation;
    private final FavoriteAddPresentation favoriteState = new FavoriteAddPresentation();
    private final Handler favoriteUi = new Handler(Looper.getMainLooper());
    /**
     * Session changes are posted here to the main looper. The favorite command is rebuilt only
     * while the page is visible and readable, and only if a detail is shown.
     */
    private final Runnable favoriteChanged = () -> {
        if (binding == null || !pageVisible || !canRead()) return;
        retireFavorite();
        if (favoriteScopeReady) prepareFavorite();
    };
    /**
     * Two threads with an unbounded queue, so a detail or preview read, a language read and
     * favorite work can overlap; further tasks wait in order. After shutdownNow in onDestroy, a
     * submit throws RejectedExecutionException.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private final CatalogClient client = new CatalogClient(
            BuildConfig.CATALOG_API_BASE_URL, this);
    /**
     * Tracks the detail request generation and its preview phase. load, the worker callbacks and
     * the lifecycle methods ask it whether a result may still be painted.
     */
    private final CatalogDetailRequestState requests =
            new CatalogDetailRequestState();
    /**
     * Holds only the latest detail or preview task, which cancelInFlight interrupts. Language and
     * favorite work have their own handles, so cancelling a read leaves them running.
     */
    private Future<?> inFlight;
    private Future<?> languageRead;
    private Future<?> favoriteWork;

    /**
     * Builds the page and its two extra buttons but starts no read. The first load comes from
     * onResume through refreshPageLanguage, once the page language is known.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        binding = ActivityLiveCatalogDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        ViewerUi.preparePage(this, binding.getRoot());
        ViewerUi.status(binding.catalogDetailStatus, false);
        // setAccessibilityHeading exists only from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 28) {
            binding.catalogDetailName.setAccessibilityHeading(true);
        }
        ViewerUi.ensureTouchTarget(binding.catalogDetailBack);
        ViewerUi.ensureTouchTarget(binding.catalogEpisodeBrowse);
        ViewerUi.ensureTouchTarget(binding.catalogDetailReport);
        SafePageInsets.install(binding.getRoot());
        playFirstEpisode = new Button(this);
        playFirstEpisode.setAllCaps(false);
        playFirstEpisode.setTextColor(0xffffffff);
        playFirstEpisode.setTextSize(15);
        playFirstEpisode.setTypeface(null, Typeface.BOLD);
        playFirstEpisode.setBackgroundTintList(null);
        GradientDrawable play = new GradientDrawable();
        play.setColor(0xffb92157);
        play.setCornerRadius(ViewerUi.dp(this, 14));
        playFirstEpisode.setBackground(play);
        // Converts 52 dp by hand. At density 2.0 this is Math.round(104.0) = 104 px.
        playFirstEpisode.setMinHeight(Math.round(52f * getResources()
                .getDisplayMetrics().density));
        playFirstEpisode.setVisibility(View.GONE);
        // Both extra buttons go into the layout that holds the episode count, directly after the
        // count.
        LinearLayout detailContent = (LinearLayout)
                binding.catalogDetailCount.getParent();
        LinearLayout.LayoutParams playParams =
                new LinearLayout.LayoutParams(-1, -2);
        playParams.topMargin = Math.round(16f * getResources()
                .getDisplayMetrics().density);
        detailContent.addView(playFirstEpisode,
                detailContent.indexOfChild(binding.catalogDetailCount) + 1,
                playParams);
        // This button is inserted at the same index as the play button. It therefore lands between
        // the count and the play button, which moves down one place.
        releaseLanguageButton = new Button(this);
        releaseLanguageButton.setAllCaps(false);
        releaseLanguageButton.setVisibility(View.GONE);
        detailContent.addView(releaseLanguageButton,
                detailContent.indexOfChild(binding.catalogDetailCount) + 1,
                new LinearLayout.LayoutParams(-2, -2));
        // The play button clicks the stored preview row, so it passes the same scope and
        // generation checks as a direct row click. A row that has been detached is ignored.
        playFirstEpisode.setOnClickListener(v -> {
            View target = firstEpisodeRow;
            if (target != null && target.getParent() == binding.catalogEpisodeRows) {
                target.performClick();
            }
        });
        // A null choice gives the default page language until the worker read in onResume replaces
        // it.
        applyPageLanguage(null);
        binding.catalogDetailBack.setOnClickListener(v -> finish());
        binding.catalogDetailRetry.setOnClickListener(v -> load());
        binding.catalogEpisodeBrowse.setOnClickListener(v -> openEpisodes());
        binding.catalogFavoriteAdd.setOnClickListener(v -> addFavorite());
        binding.catalogDetailReport.setOnClickListener(v -> handleReport());
        // The callback only posts to the main looper, so it does no UI work on the calling thread.
        // onDestroy closes this observation.
        favoriteObservation = SessionPairChanges.observe(
                () -> favoriteUi.post(favoriteChanged));
        readScope(getIntent());
    }

    /**
     * Replaces the intent so later getIntent calls see the new scope, then reloads at once.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readScope(intent);
        load();
    }

    /**
     * Every resume re-reads the page language and reloads, because onStop cleared the shown
     * content.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requests.resume();
        pageVisible = true;
        refreshPageLanguage();
    }

    /**
     * Clears the page on stop so nothing stale stays behind another screen. The next onResume
     * reloads it.
     */
    @Override
    protected void onStop() {
        leaveRead();
        super.onStop();
    }

    /** Stops page reads and clears the shown content. */
    private void leaveRead() {
        // Bumps the playback and language counters first, so any click or callback already queued
        // finds them changed.
        stopPageLanguage();
        requests.stop();
        cancelInFlight();
        clearContent();
        // Leaves the loading text ready for when the page comes back.
        binding.catalogDetailStatus.setText(words(R.string.catalog_loading));
    }

    /**
     * Tears down favorites and the session observer before stopping reads. shutdownNow interrupts
     * running worker tasks and drops queued ones. UI callbacks posted later fail canRead because
     * the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        retireFavorite();
        if (favoriteObservation != null) {
            // A failure to close is ignored, and the handle is dropped either way.
            try { favoriteObservation.close(); } catch (Exception ignored) {}
            favoriteObservation = null;
        }
        // Removes a session-change run that was posted but has not yet run.
        favoriteUi.removeCallbacks(favoriteChanged);
        stopPageLanguage();
        requests.stop();
        cancelInFlight();
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Both finishing paths close the read first, so nothing is painted while the exit runs.
     */
    @Override public void finish() { closeRead(); super.finish(); }
    @Override public void finishAfterTransition() {
        closeRead(); super.finishAfterTransition();
    }

    /**
     * Works like leaveRead but also sets closing, which keeps canRead false for good. The view
     * clear is skipped while binding is unset.
     */
    private void closeRead() {
        stopPageLanguage();
        closing = true;
        requests.stop();
        cancelInFlight();
        if (binding != null) {
            clearContent();
            binding.catalogDetailStatus.setText(words(R.string.catalog_loading));
        }
    }

    /**
     * True until the page starts finishing or is destroyed. Callers that also need the page on
     * screen check pageVisible separately.
     */
    private boolean canRead() {
        return !closing && !isFinishing() && !isDestroyed();
    }

    /**
     * cancel(true) interrupts a running task. purge then removes cancelled tasks still waiting in
     * the queue, including cancelled language or favorite tasks.
     */
    private void cancelInFlight() {
        if (inFlight != null) inFlight.cancel(true);
        worker.purge();
        inFlight = null;
    }

    /**
     * Resets all drama-specific state and hides the content, leaving only the status line visible.
     * It also retires the favorite command, so favorites need a newly painted detail before they
     * work again.
     */
    private void clearContent() {
        // Invalidate outstanding click/preview callbacks from the
        // previous live drama before any preview row can be removed.
        playbackGeneration++;
        playbackEpisodeIDs.clear();
        firstEpisodeRow = null;
        playFirstEpisode.setVisibility(View.GONE);
        releaseLanguageButton.setVisibility(View.GONE);
        releaseLanguageButton.setOnClickListener(null);
        releaseLanguage = null;
        favoriteScopeReady = false;
        retireFavorite();
        binding.catalogDetailContent.setVisibility(View.GONE);
        binding.catalogDetailName.setText("");
        binding.catalogDetailCount.setText("");
        binding.catalogDetailSynopsis.setText("");
        binding.catalogDetailTags.setVisibility(View.GONE);
        binding.catalogDetailTags.removeAllViews();
        binding.catalogDetailReportStatus.setVisibility(View.GONE);
        binding.catalogDetailReportStatus.setText("");
        binding.catalogEpisodeRows.removeAllViews();
        binding.catalogEpisodeBrowse.setVisibility(View.GONE);
        binding.catalogDetailRetry.setVisibility(View.GONE);
        binding.catalogDetailStatus.setVisibility(View.VISIBLE);
    }

    /**
     * A missing extra leaves its field null, and validScope rejects that before any network call.
     */
    private void readScope(Intent intent) {
        dramaID = intent.getStringExtra(EXTRA_DRAMA_ID);
        market = intent.getStringExtra(EXTRA_MARKET);
        locale = intent.getStringExtra(EXTRA_LOCALE);
        requestedReleaseLanguage = intent.getStringExtra(EXTRA_RELEASE_LANGUAGE);
    }

    /**
     * For example, drama ID 'ab_12', market 'US' and locale 'es' pass, while market 'us' or locale
     * 'es-MX' fail. The release language is not checked here.
     */
    private boolean validScope() {
        return dramaID != null && dramaID.matches("[A-Za-z0-9_-]{1,48}")
                && market != null && market.matches("[A-Z]{2}")
                && locale != null && (locale.equals("en-US")
                || locale.equals("zh-CN") || locale.equals("es")
                || locale.equals("pt-BR"));
    }

    /**
     * Copies the scope into locals, so the worker and its callbacks keep the values this load
     * started with even if the fields change meanwhile.
     */
    private void load() {
        if (!canRead()) return;
        cancelInFlight();
        // A generation of -1 stops the load after the scope check, so an invalid scope still shows
        // its message in that case.
        int generation = requests.begin();
        String id = dramaID;
        String selectedMarket = market;
        String selectedLocale = locale;
        String selectedReleaseLanguage = requestedReleaseLanguage;
        // Never let a preview from another drama remain clickable during
        // replacement, failure, or malformed-scope handling.
        clearContent();
        // An invalid scope never reaches the network. It shows the unavailable text with no retry
        // button, because clearContent has already hidden it.
        if (!validScope()) {
            requests.fail(generation);
            binding.catalogDetailStatus.setText(
                    words(R.string.catalog_detail_unavailable));
            return;
        }
        if (generation == -1) return;
        binding.catalogDetailStatus.setText(words(R.string.catalog_loading));
        // Detail and media are fetched in one task. Media uses the release language the detail
        // resolved, so both describe the same release.
        inFlight = worker.submit(() -> {
            CatalogDrama result;
            CatalogMedia media;
            CatalogClient.CatalogException error = null;
            try {
                result = client.detail(id, selectedMarket, selectedLocale,
                        selectedReleaseLanguage);
                try {
                    // Best-effort enrichment must never reject or remove
                    // the drama detail.
                    media = client.media(id, selectedMarket, selectedLocale,
                            result.releaseLanguage);
                } catch (CatalogClient.CatalogException mediaError) {
                    media = null;
                }
            } catch (CatalogClient.CatalogException detailError) {
                result = null; media = null; error = detailError;
            }
            CatalogDrama finalResult = result;
            CatalogMedia finalMedia = media;
            CatalogClient.CatalogException finalError = error;
            runOnUiThread(() -> {
                // Both checks run on the main thread. A newer load or a page that has begun
                // closing drops this result.
                if (!canRead() || !requests.acceptsDetail(generation)) return;
                if (finalError != null) {
                    requests.fail(generation);
                    showFailure(finalError, R.string.catalog_error);
                    return;
                }
                // Paint the drama metadata before the episode preview.
                if (!requests.beginPreview(generation)) return;
                binding.catalogDetailStatus.setVisibility(View.GONE);
                binding.catalogDetailContent.setVisibility(View.VISIBLE);
                binding.catalogDetailName.setText(finalResult.title);
                UiObservations.observe(this, "drama_detail_view",
                        UiObservations.content(finalResult.id, null, null,
                        finalResult.marketCode));
                // Favorites become available only now, once a drama for this scope is on screen.
                favoriteScopeReady = true;
                prepareFavorite();
                // The count uses the plural rules of the page language. It is passed twice: once
                // to pick the plural form and once as the format argument.
                binding.catalogDetailCount.setText(
                        (pageWords == null ? getResources() : pageWords)
                        .getQuantityString(R.plurals.core_ui_published_episode_count,
                        finalResult.publishedEpisodeCount,
                        finalResult.publishedEpisodeCount));
                // setTextLocale takes the first locale of the page resources, so the synopsis is
                // rendered for the page language.
                binding.catalogDetailSynopsis.setContentDescription(null);
                binding.catalogDetailSynopsis.setTextLocale(
                        (pageWords == null ? getResources()
                        : pageWords).getConfiguration().getLocales().get(0));
                binding.catalogDetailSynopsis.setText(
                        finalResult.synopsis.isEmpty()
                        ? words(R.string.catalog_no_synopsis)
                        : finalResult.synopsis);
                // The optional localization receives the title and synopsis views after the plain
                // text is set. An empty synopsis keeps its placeholder and is not passed on.
                if (finalResult.metadataLocalization != null) {
                    finalResult.metadataLocalization.titleView(
                            binding.catalogDetailName, finalResult.title);
                    if (!finalResult.synopsis.isEmpty()) {
                        finalResult.metadataLocalization.synopsisView(
                                binding.catalogDetailSynopsis,
                                finalResult.synopsis);
                    }
                }
                // Keeps the server-resolved release language, which openEpisodes later forwards.
                releaseLanguage = finalResult.releaseLanguage;
                renderReleaseLanguages(finalResult);
                renderMedia(finalMedia);
                binding.catalogEpisodeState.setVisibility(View.VISIBLE);
                binding.catalogEpisodeState.setText(
                        words(R.string.catalog_episode_loading));
                // The preview reuses this load's generation and its resolved release language.
                loadEpisodePreview(generation, id, selectedMarket,
                        selectedLocale, finalResult.releaseLanguage);
            });
        });
    }

    /**
     * Second stage of a load. It returns without starting work if a reload or stop between the two
     * stages has made the request state stop accepting a preview for this generation.
     */
    private void loadEpisodePreview(int generation, String id,
            String selectedMarket, String selectedLocale,
            String selectedReleaseLanguage) {
        if (!canRead() || !requests.acceptsPreview(generation)) return;
        // Stored in inFlight, so cancelInFlight stops the preview task just as it stops the detail
        // task.
        inFlight = worker.submit(() -> {
            CatalogClient.EpisodePage page;
            // Only the first three episodes are previewed; the complete
            // ordered list is browsed separately.
            CatalogClient.CatalogException error = null;
            try {
                page = client.episodes(id, selectedMarket, selectedLocale,
                        selectedReleaseLanguage, 0, 3);
            } catch (CatalogClient.CatalogException e) {
                page = null;
                error = e;
            }
            CatalogClient.EpisodePage finalPage = page;
            CatalogClient.CatalogException finalError = error;
            runOnUiThread(() -> {
                if (!canRead() || !requests.acceptsPreview(generation)) return;
                // Old rows are removed before either outcome, so a failure never leaves rows from
                // an earlier attempt.
                binding.catalogEpisodeRows.removeAllViews();
                if (finalError != null) {
                    requests.fail(generation);
                    showFailure(finalError, R.string.catalog_episode_error);
                    return;
                }
                // The preview is marked complete before rendering, so an empty page still ends the
                // request.
                requests.completePreview(generation);
                if (finalPage.items.isEmpty()) {
                    binding.catalogEpisodeState.setText(
                            words(R.string.catalog_episode_empty));
                    binding.catalogEpisodeBrowse.setVisibility(View.GONE);
                    return;
                }
                CatalogEpisode firstEpisode = null;
                for (CatalogEpisode episode : finalPage.items) {
                    // Offline episodes still get a row but stay out of the playable set. Their
                    // clicks fail the membership check, and they never become the play button's
                    // target.
                    if (!episode.offline) playbackEpisodeIDs.add(episode.id);
                    // Each row captures the playback generation in force when it was built. Any
                    // clear, failure or stop bumps that generation and disables every row at once.
                    long selectedGeneration = playbackGeneration;
                    CatalogEpisodeViews.add(this, pageWords,
                            binding.catalogEpisodeRows, episode, view -> {
                        // Re-check current screen, scope and generation.
                        if (!pageVisible || !canRead() || !validScope()
                                || selectedGeneration != playbackGeneration
                                || !id.equals(dramaID)
                                || !selectedMarket.equals(market)
                                || !selectedLocale.equals(locale)
                                || !playbackEpisodeIDs.contains(episode.id)
                                || view.getParent()
                                        != binding.catalogEpisodeRows) {
                            return;
                        }
                        // The title is read here because leaveRead empties the name view.
                        String title = binding.catalogDetailName
                                .getText().toString();
                        // Stop the read before opening playback.
                        leaveRead();
                        NativePlaybackActivity.open(this, id,
                                episode.id, selectedMarket, selectedLocale,
                                title, episode.number,
                                CatalogEpisodeViews.displayTitle(episode),
                                selectedReleaseLanguage);
                    });
                    // The first playable episode's row is taken as the last child right after it
                    // is added. For example, with episode 1 offline and episodes 2 and 3 online,
                    // the play button targets episode 2.
                    if (firstEpisode == null && !episode.offline) {
                        firstEpisode = episode;
                        firstEpisodeRow =
                                binding.catalogEpisodeRows.getChildAt(
                                binding.catalogEpisodeRows.getChildCount() - 1);
                    }
                }
                if (firstEpisode != null) {
                    // The label joins the play word and the formatted episode number with a middle
                    // dot.
                    playFirstEpisode.setText(words(R.string.native_playback_play)
                            + " · " + words(R.string.catalog_episode_number_format,
                            firstEpisode.number));
                    playFirstEpisode.setVisibility(View.VISIBLE);
                }
                binding.catalogEpisodeState.setVisibility(View.GONE);
                // The browse button shows only when nextAfterEpisodeNumber is not null, that is,
                // when the page reports more episodes.
                binding.catalogEpisodeBrowse.setVisibility(
                        finalPage.nextAfterEpisodeNumber == null
                        ? View.GONE : View.VISIBLE);
            });
        });
    }

    /**
     * Clears the same drama state as clearContent but keeps the status line to explain the error.
     * NOT_FOUND shows the unavailable text with no retry; CONFIGURATION shows the configuration
     * text with retry; any other failure shows the caller's generic message with retry.
     */
    private void showFailure(CatalogClient.CatalogException error,
            int genericMessage) {
        // No enabled preview or playback CTA may survive an unreadable scope.
        playbackGeneration++;
        playbackEpisodeIDs.clear();
        firstEpisodeRow = null;
        playFirstEpisode.setVisibility(View.GONE);
        favoriteScopeReady = false;
        retireFavorite();
        binding.catalogDetailContent.setVisibility(View.GONE);
        binding.catalogDetailName.setText("");
        binding.catalogDetailCount.setText("");
        binding.catalogDetailSynopsis.setText("");
        binding.catalogDetailTags.setVisibility(View.GONE);
        binding.catalogDetailTags.removeAllViews();
        binding.catalogDetailReportStatus.setVisibility(View.GONE);
        binding.catalogDetailReportStatus.setText("");
        binding.catalogEpisodeRows.removeAllViews();
        binding.catalogEpisodeBrowse.setVisibility(View.GONE);
        binding.catalogDetailStatus.setVisibility(View.VISIBLE);
        binding.catalogDetailStatus.setText(words(
                error.failure == CatalogClient.Failure.NOT_FOUND
                        ? R.string.catalog_detail_unavailable
                        : error.failure == CatalogClient.Failure.CONFIGURATION
                        ? R.string.catalog_config_error : genericMessage));
        binding.catalogDetailRetry.setVisibility(
                error.failure == CatalogClient.Failure.NOT_FOUND
                        ? View.GONE : View.VISIBLE);
    }

    /**
     * The picker appears only when there are two or more releases. Each label is the language
     * tag's display name in the page locale; for example, tag 'es' with locale 'en-US' gives
     * 'Spanish'.
     */
    private void renderReleaseLanguages(CatalogDrama drama) {
        if (drama.releaseLanguages.size() < 2) return;
        Locale displayLocale = Locale.forLanguageTag(locale);
        String[] labels = new String[drama.releaseLanguages.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = Locale.forLanguageTag(drama.releaseLanguages.get(i))
                    .getDisplayName(displayLocale);
        }
        // The index of the resolved release language marks the current choice on the button and in
        // the dialog.
        int selected = drama.releaseLanguages.indexOf(drama.releaseLanguage);
        releaseLanguageButton.setText(labels[selected]);
        releaseLanguageButton.setContentDescription(words(R.string.catalog_release_language, labels[selected]));
        releaseLanguageButton.setVisibility(View.VISIBLE);
        // Choosing the current entry, or choosing after the page starts closing, only dismisses
        // the dialog.
        releaseLanguageButton.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(words(R.string.catalog_release_language_title))
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                    dialog.dismiss();
                    if (which == selected || !canRead()) return;
                    requestedReleaseLanguage = drama.releaseLanguages.get(which);
                    // The choice is stored both in the field that load reads and in the activity's
                    // intent extras.
                    getIntent().putExtra(EXTRA_RELEASE_LANGUAGE, requestedReleaseLanguage);
                    load();
                })
                .show());
    }

    /**
     * Null media, meaning the best-effort fetch failed, hides the tag strip instead of failing the
     * page. Each tag shows its code unchanged.
     */
    private void renderMedia(CatalogMedia media) {
        if (binding == null) return;
        if (media == null) {
            binding.catalogDetailTags.setVisibility(View.GONE);
            binding.catalogDetailTags.removeAllViews();
            return;
        }
        binding.catalogDetailTags.removeAllViews();
        if (media.tags != null && !media.tags.isEmpty()) {
            // Sizes are dp values scaled by density and truncated. At density 2.75 the margin is
            // 22 px, the 12 dp padding is (int) 33.0 = 33 px and the 28 dp height is 77 px.
            float density = getResources().getDisplayMetrics().density;
            int tagMargin = (int) (8 * density);
            int tagPadding = (int) (12 * density);
            int tagHeight = (int) (28 * density);
            for (CatalogContentTag tag : media.tags) {
                TextView tagView = new TextView(this);
                tagView.setText(tag.code);
                tagView.setTextSize(11);
                tagView.setTextColor(getColor(R.color.viewer_ink));
                tagView.setBackgroundResource(R.drawable.detail_tag);
                tagView.setGravity(Gravity.CENTER);
                tagView.setPadding(tagPadding, 0, tagPadding, 0);
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(-2, tagHeight);
                lp.setMarginEnd(tagMargin);
                tagView.setLayoutParams(lp);
                binding.catalogDetailTags.addView(tagView);
            }
            binding.catalogDetailTags.setVisibility(View.VISIBLE);
        } else {
            binding.catalogDetailTags.setVisibility(View.GONE);
        }
    }

    /**
     * Needs a visible page and a valid scope. The report carries the drama ID and the title
     * currently shown, which is empty if no detail has been painted yet.
     */
    private void handleReport() {
        if (!pageVisible || !canRead() || !validScope()) return;
        ContentReportActivity.open(this, dramaID,
                "", "", binding.catalogDetailName.getText().toString(), null);
    }

    /**
     * Refuses until at least one preview row exists, so the browser opens only for a drama whose
     * preview loaded with episodes.
     */
    private void openEpisodes() {
        if (!pageVisible || !canRead() || !validScope()
                || binding.catalogEpisodeRows.getChildCount() == 0) return;
        Intent intent = new Intent(this, LiveCatalogEpisodesActivity.class);
        intent.putExtra(EXTRA_DRAMA_ID, dramaID);
        intent.putExtra(EXTRA_MARKET, market);
        intent.putExtra(EXTRA_LOCALE, locale);
        // Forwards the language the server resolved, not the one requested.
        intent.putExtra(EXTRA_RELEASE_LANGUAGE,
                releaseLanguage);
        // Do not stack an invisible read beneath the episode browser.
        leaveRead();
        startActivity(intent);
    }

    /**
     * Drops the current command and any pending favorite task. Bumping favoriteGeneration makes
     * callbacks already posted return without effect. Callers are clearContent, showFailure,
     * session changes and onDestroy.
     */
    private void retireFavorite() {
        favoriteState.retire();
        favoriteGeneration++;
        if (favoriteCommand != null) favoriteCommand.stop();
        favoriteCommand = null;
        if (favoriteWork != null) favoriteWork.cancel(true);
        favoriteWork = null;
        if (binding != null) renderFavorite();
    }

    /**
     * Builds the command on the worker and keeps the add button disabled until the main thread
     * installs it. A RuntimeException during creation leaves the command null, which
     * renderFavorite shows as unavailable.
     */
    private void prepareFavorite() {
        if (!pageVisible || !canRead() || !favoriteScopeReady) return;
        final long generation = ++favoriteGeneration;
        favoriteState.activate();
        binding.catalogFavoriteAdd.setEnabled(false);
        favoriteWork = worker.submit(() -> {
            VerifiedOwnerFavoriteCommand command = null;
            try { command = ViewerFavoritesRuntime.createCommand(
                    getApplicationContext()); }
            catch (RuntimeException ignored) { command = null; }
            VerifiedOwnerFavoriteCommand ready = command;
            runOnUiThread(() -> {
                // A retire, a newer prepare, a hidden page or a lost detail in between leaves this
                // command unused.
                if (generation != favoriteGeneration || !pageVisible
                        || !canRead() || !favoriteScopeReady) return;
                favoriteWork = null;
                favoriteCommand = ready;
                if (ready != null) favoritePermit = ready.activate();
                renderFavorite();
            });
        });
    }

    /**
     * Copies the command, permit and scope before going to the worker, so a later scope change
     * cannot redirect this add.
     */
    private void addFavorite() {
        if (!pageVisible || !canRead() || !favoriteScopeReady
                || favoriteCommand == null || !favoriteState.canAdd()) return;
        final long generation = favoriteGeneration;
        final long presentation = favoriteState.activate();
        // Returns early when the presentation refuses to begin the add.
        if (!favoriteState.begin(presentation)) return;
        VerifiedOwnerFavoriteCommand command = favoriteCommand;
        long permit = favoritePermit;
        String id = dramaID;
        String selectedMarket = market;
        String selectedLocale = locale;
        // Redrawn before submitting, so the button and status reflect the add that has begun.
        renderFavorite();
        favoriteWork = worker.submit(() -> {
            VerifiedOwnerFavoriteCommand.Result result =
                    command.add(permit, id, selectedMarket, selectedLocale);
            // A GUEST result registers a guest identity and sends the favorite through
            // GuestIdentityRuntime, unless it already reports a user. The runtime gets a check
            // that turns false once this favorite round is retired or the page stops being
            // readable. Any exception there is swallowed, and the UI result is still posted.
            if (result.status == VerifiedOwnerFavoriteCommand.Status.GUEST) {
                try (GuestIdentityRuntime runtime = new GuestIdentityRuntime(
                        this, () -> generation == favoriteGeneration
                        && pageVisible && canRead() && favoriteScopeReady)) {
                    if (!runtime.isUser()) {
                        runtime.register();
                        runtime.favorite(id);
                        runtime.page("DRAMA", id, null, null);
                    }
                } catch (Exception ignored) { }
            }
            runOnUiThread(() -> {
                if (generation != favoriteGeneration || !pageVisible
                        || !canRead() || !favoriteScopeReady) return;
                favoriteWork = null;
                FavoriteAddPresentation.Status status;
                // Maps the command status onto the presentation status. OUTCOME_UNKNOWN and
                // CANCELLED both show as unknown, and any status not listed shows as unavailable.
                switch (result.status) {
                    case CONFIRMED:
                        status = FavoriteAddPresentation.Status.CONFIRMED; break;
                    case GUEST:
                        status = FavoriteAddPresentation.Status.GUEST; break;
                    case OUTCOME_UNKNOWN:
                    case CANCELLED:
                        status = FavoriteAddPresentation.Status.UNKNOWN; break;
                    default:
                        status = FavoriteAddPresentation.Status.UNAVAILABLE;
                }
                // If the command reports that the result is no longer current, the outcome shows
                // as unknown instead of the mapped status.
                if (!command.presentIfCurrent(result,
                        () -> favoriteState.complete(presentation, status))) {
                    favoriteState.complete(presentation,
                            FavoriteAddPresentation.Status.UNKNOWN);
                }
                renderFavorite();
            });
        });
    }

    /**
     * The button is enabled only with a command, a painted detail, a visible page and a
     * presentation that allows adding. With no outcome pending, the status shows the add prompt,
     * or unavailable when there is no command.
     */
    private void renderFavorite() {
        if (binding == null) return;
        FavoriteAddPresentation.Status status = favoriteState.status();
        binding.catalogFavoriteAdd.setEnabled(favoriteCommand != null
                && favoriteScopeReady && pageVisible && favoriteState.canAdd());
        binding.catalogFavoriteAdd.setContentDescription(
                words(R.string.detail_favorite_add));
        binding.catalogFavoriteStatus.setText(words(switch (status) {
            case SENDING -> R.string.detail_favorite_sending;
            case CONFIRMED -> R.string.detail_favorite_confirmed;
            case GUEST -> R.string.detail_favorite_guest;
            case UNKNOWN -> R.string.detail_favorite_unknown;
            case UNAVAILABLE -> R.string.detail_favorite_unavailable;
            default -> favoriteCommand == null
                    ? R.string.detail_favorite_unavailable
                    : R.string.detail_favorite_add;
        }));
    }

    /** Re-reads the page UI language on the worker, then reloads. */
    private void refreshPageLanguage() {
        // Checks isFinishing and isDestroyed directly rather than canRead. It cancels and purges
        // the previous language read, so only one is pending at a time.
        if (!pageVisible || isFinishing() || isDestroyed()) return;
        final long generation = ++languageGeneration;
        if (languageRead != null) languageRead.cancel(true);
        worker.purge();
        try {
            languageRead = worker.submit(() -> {
                PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(
                        getApplicationContext());
                // The language is applied before load, so the reloaded detail uses the new page
                // resources.
                runOnUiThread(() -> {
                    if (!pageVisible || isFinishing() || isDestroyed()
                            || generation != languageGeneration) return;
                    languageRead = null;
                    applyPageLanguage(choice);
                    load();
                });
            });
        } catch (RuntimeException rejected) {
            // The worker rejected the read; keep the current page language.
            languageRead = null;
        }
    }

    private void stopPageLanguage() {
        // Playback can start before this Activity finishes its transition;
        // invalidate the preview clicks.
        playbackGeneration++;
        playbackEpisodeIDs.clear();
        // With pageVisible false, every click and favorite callback refuses until the next
        // onResume.
        pageVisible = false;
        // The bump makes a language callback already posted return without effect.
        languageGeneration++;
        if (languageRead != null) languageRead.cancel(true);
        languageRead = null;
        worker.purge();
    }

    /**
     * Formats with the page-language resources when they are set, otherwise with the activity's
     * own.
     */
    private String words(int id, Object... arguments) {
        return (pageWords == null ? getResources() : pageWords)
                .getString(id, arguments);
    }

    /**
     * Relabels only the fixed controls. Drama content keeps its text until a load repaints it,
     * which refreshPageLanguage starts right after this call.
     */
    private void applyPageLanguage(PageUiLanguage.Choice choice) {
        pageWords = PageUiLanguage.resources(this, choice);
        binding.catalogDetailBack.setText(words(R.string.catalog_back));
        binding.catalogDetailTitle.setText(words(R.string.catalog_detail_title));
        binding.catalogEpisodeSectionTitle.setText(
                words(R.string.catalog_episode_section_title));
        binding.catalogEpisodeBrowse.setText(
                words(R.string.catalog_episode_browse));
        binding.catalogDetailRetry.setText(words(R.string.catalog_retry));
        binding.catalogDetailReport.setText(
                words(R.string.catalog_detail_report));
        renderFavorite();
    }
}
