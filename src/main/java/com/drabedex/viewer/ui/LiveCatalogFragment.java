/*
 * Shows a searchable, paged list of catalog dramas for a two-letter market and loads each row's
 * poster in the background. onResume starts the admission gate, and only after it reports success
 * does query run. Query first resolves the language choice, market and page on the single worker
 * thread, then goes back to the main thread to add rows and start poster loads. Every asynchronous
 * step captures the generation counter and is dropped once isCurrent fails, which happens after a
 * newer request, a pause, view teardown or a session revision change. Query text, market, scroll
 * offset and page count travel through a presentation Bundle, so a recreated view can reload and
 * scroll back to where it was.
 */
package com.drabedex.viewer.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.OneShotPreDrawListener;
import androidx.fragment.app.Fragment;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.data.AuthorizedCatalogPoster;
import com.drabedex.viewer.data.CatalogClient;
import com.drabedex.viewer.data.CatalogDrama;
import com.drabedex.viewer.databinding.ActivityLiveCatalogBinding;
import com.drabedex.viewer.preferences.BrowseMarketPreference;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.SessionPairChanges;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LiveCatalogFragment extends Fragment {
    /**
     * Keys shared by saved instance state, creation arguments and the Bundle built by
     * capturePresentation, so onCreate and onViewCreated can read a Bundle from any of these.
     */
    private static final String STATE_QUERY = "catalog_query";
    private static final String STATE_MARKET = "catalog_market";
    private static final String STATE_SCROLL = "catalog_scroll";
    private static final String STATE_PAGES = "catalog_pages";
    private static final String STATE_INLINE_SEARCH = "catalog_inline_search";
    /**
     * Read as a key in that same Bundle; create sets it true for a standalone search page.
     */
    public static final String ARG_SEARCH_PAGE = "search_page";

    private ActivityLiveCatalogBinding binding;
    private CatalogClient client;
    /**
     * Single thread, so catalog queries run one at a time in submission order. A superseded query
     * is cancelled if still queued; otherwise isCurrent drops its result.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Two threads plus room for 40 queued reads, so at most 42 poster reads can be outstanding.
     * The 43rd submission throws RejectedExecutionException, which submitPoster turns into a
     * delayed retry.
     */
    private final ThreadPoolExecutor posterWorker = new ThreadPoolExecutor(
            2, 2, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(40));
    /**
     * One slot per row in catalogResults, appended in the same order by addDrama. Cleared only
     * when the rows are removed or the view is destroyed.
     */
    private final List<PosterSlot> posters = new ArrayList<>();
    // Periodically drops posters whose authorization is no longer current, reloading them if still valid.
    private final Runnable posterFence = new Runnable() {
        @Override
        public void run() {
            // Returning here also ends the 250 ms cycle; refreshPosters posts it again when
            // loading resumes.
            if (!viewStarted || binding == null) return;
            for (PosterSlot slot : posters) {
                // Only slots showing a loaded bitmap are checked. retire sets CENTER_INSIDE with
                // the placeholder, and only the successful main-thread callback in submitPoster
                // sets CENTER_CROP.
                if (slot.source == null
                        || slot.image.getScaleType() != ImageView.ScaleType.CENTER_CROP
                        || slot.source.current()) {
                    continue;
                }
                // Must be computed before retire, which nulls slot.source. The slot reloads only
                // when its source expired under an unchanged identity and its request is still
                // current; otherwise it keeps the placeholder.
                boolean recover = slot.source.expiredWithCurrentIdentity()
                        && isCurrent(slot.request);
                slot.retire();
                if (recover) submitPoster(slot, slot.request);
            }
            // Reschedules every 250 ms while any slot exists, even if none currently shows a
            // bitmap.
            if (!posters.isEmpty()) ui.postDelayed(this, 250);
        }
    };
    /**
     * Application context handed to the worker and poster threads and to CatalogClient.
     */
    private Context app;
    /**
     * Bumped by invalidateRequest and onDestroyView; async callbacks capture it and compare it
     * through isCurrent.
     */
    private long generation;
    private boolean viewStarted;
    /**
     * Pages appended since the last first-page load; reset to 0 whenever the rows are cleared.
     */
    private int loadedPages;
    /**
     * Page count saved before recreation; restoreScrollAfterLayout appends pages until loadedPages
     * reaches it. Zeroed once the restore finishes or the user starts a query.
     */
    private int restoredPageLimit;
    /**
     * Scroll offset still waiting to be applied; 0 means nothing to restore.
     */
    private int restoreScrollY;
    /**
     * True when search mode was opened by tapping the field on the discover page, so back closes
     * search instead of leaving the activity.
     */
    private boolean inlineSearch;
    private boolean searchPage;
    /**
     * Next-page cursor of the last rendered page; null hides the more button and stops automatic
     * appends.
     */
    private String cursor;
    /**
     * Locale tag of the rows on screen, used as the fallback when the language choice is
     * unreadable.
     */
    private String locale = "en-US";
    /**
     * Saved state from onCreate or onDestroyView; onViewCreated applies it and then nulls it.
     */
    private Bundle presentation;
    /**
     * Resources for the language chosen through PageUiLanguage; null until a readable choice
     * arrives.
     */
    private Resources selectedWords;
    private PageAdmissionGate admission;
    private AutoCloseable sessionObserver;
    /**
     * Session revision captured when admission starts; isCurrent rejects callbacks once
     * SessionPairChanges.revision differs from it.
     */
    private long observedRevision;
    /**
     * Future of the latest query task, cancelled without interrupt when the request is
     * invalidated.
     */
    private Future<?> pending;

    /**
     * Request code matched in onActivityResult for the market picker.
     */
    private static final int CHOOSE_MARKET = 7401;
    /**
     * Set when the picker returned OK, so the next query reads the saved market preference even if
     * the field holds text.
     */
    private boolean restoreMarket;
    /**
     * Revision, market and query of the rows on screen. query compares them to decide whether an
     * append may continue the cursor or a refresh may skip the network. Set back to -1 when the
     * view is destroyed, since its rows are gone.
     */
    private long renderedRevision = -1;
    private String renderedMarket;
    private String renderedQuery;
    /**
     * True while admission.start is waiting; it stops searchOrRetryAdmission from starting a
     * second admission.
     */
    private boolean admitting;

    /**
     * Stops the fence, cancels each slot's work and resets its placeholder. purge then drops the
     * cancelled reads from the pool's queue, so they free space before running. With clear false
     * the slots stay, so refreshPosters can reload them into the same rows.
     */
    private void retirePosters(boolean clear) {
        ui.removeCallbacks(posterFence);
        for (PosterSlot slot : posters) slot.retire();
        posterWorker.purge();
        if (clear) posters.clear();
    }

    /**
     * Starts one poster read for a slot, replacing any earlier one. The new source is stored
     * before submit, so the fence and the callback can tell whether this read is still the slot's
     * latest.
     */
    private void submitPoster(PosterSlot slot, long request) {
        if (!isCurrent(request)) return;
        // Retiring first keeps an earlier read, retry or bitmap from landing after this one; the
        // slot shows the placeholder meanwhile.
        slot.retire();
        slot.request = request;
        AuthorizedCatalogPoster authorized = new AuthorizedCatalogPoster();
        slot.source = authorized;
        try {
            slot.task = posterWorker.submit(() -> {
                try {
                    Bitmap bitmap = authorized.read(
                            app, slot.drama, slot.market, slot.language);
                    // A fully transparent bitmap is discarded and its source closed. The slot
                    // keeps the placeholder and, without CENTER_CROP, the fence ignores it.
                    if (!hasVisiblePixels(bitmap)) {
                        bitmap.recycle();
                        authorized.close();
                        return;
                    }
                    // The main thread re-checks everything before showing the bitmap: request and
                    // session still current, slot still listed, no newer read has replaced this
                    // source, source still current, and view attached. If any check fails, the
                    // bitmap is not shown.
                    ui.post(() -> {
                        if (!isCurrent(request) || !posters.contains(slot)
                                || slot.source != authorized || !authorized.current()
                                || !slot.image.isAttachedToWindow()) return;
                        slot.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        slot.image.setImageBitmap(bitmap);
                    });
                } catch (Exception ignored) {
                    // Any failure in the read closes the source. The slot keeps the placeholder
                    // and is reloaded only by a later refreshPosters.
                    authorized.close();
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Queue is full: try again shortly.
            authorized.close();
            // Cleared so retire and the fence do not touch the closed source.
            slot.source = null;
            // The retry clears itself before running and skips slots removed by
            // retirePosters(true); retire also removes it from the handler. The isCurrent check at
            // the top of submitPoster drops it if the request has gone stale.
            slot.retry = () -> {
                slot.retry = null;
                if (posters.contains(slot)) submitPoster(slot, request);
            };
            ui.postDelayed(slot.retry, 500);
        }
    }

    // True unless the bitmap is fully transparent.
    private static boolean hasVisiblePixels(Bitmap b) {
        // Without an alpha channel every pixel is opaque, so no scan is needed.
        if (!b.hasAlpha()) return true;
        int width = b.getWidth();
        int height = b.getHeight();
        // Reads one row at a time into a width-sized buffer. A 300 x 450 bitmap allocates 300 ints
        // and returns at the first pixel with nonzero alpha.
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            b.getPixels(row, 0, width, 0, y, width, 1);
            // The top byte of each packed ARGB int is alpha; any nonzero value counts as visible.
            for (int pixel : row) if (pixel >>> 24 != 0) return true;
        }
        return false;
    }

    /**
     * Runs after each render. It restarts the load for every slot under the new request, and
     * removes any pending fence run before posting one, so only one cycle is scheduled.
     */
    private void refreshPosters(long request) {
        for (PosterSlot slot : posters) submitPoster(slot, request);
        ui.removeCallbacks(posterFence);
        if (!posters.isEmpty()) ui.postDelayed(posterFence, 250);
    }

    /**
     * Ties one row's ImageView to the drama identity copied from CatalogDrama, plus the state of
     * its latest read. In this class the mutable fields are changed only on the main thread.
     */
    private final class PosterSlot {
        final ImageView image;
        final String drama;
        final String market;
        final String language;
        AuthorizedCatalogPoster source;
        Future<?> task;
        Runnable retry;
        /**
         * Generation the latest read was started for; the fence reuses it to decide whether to
         * reload.
         */
        long request;

        PosterSlot(ImageView image, CatalogDrama drama) {
            this.image = image;
            this.drama = drama.id;
            this.market = drama.marketCode;
            this.language = drama.locale;
        }

        /**
         * Undoes all in-flight work for the slot. cancel(false) lets a running read continue, but
         * its callback then finds slot.source changed and drops the bitmap.
         */
        void retire() {
            if (retry != null) {
                ui.removeCallbacks(retry);
                retry = null;
            }
            if (task != null) task.cancel(false);
            task = null;
            if (source != null) source.close();
            source = null;
            // CENTER_INSIDE marks the placeholder state that the fence skips.
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setImageResource(R.drawable.core_ui_poster_placeholder);
        }
    }

    /**
     * Creates the fragment with no saved presentation.
     */
    public static LiveCatalogFragment create(boolean searchPage) {
        return create(searchPage, null);
    }

    /**
     * Builds the arguments in a new Bundle rather than in the caller's. A search page is forced to
     * non-inline, so back from it goes to the activity.
     */
    static LiveCatalogFragment create(boolean searchPage, Bundle presentation) {
        LiveCatalogFragment fragment = new LiveCatalogFragment();
        Bundle arguments = presentation == null ? new Bundle() : new Bundle(presentation);
        if (searchPage) {
            arguments.putBoolean(ARG_SEARCH_PAGE, true);
            arguments.putBoolean(STATE_INLINE_SEARCH, false);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Saved state wins over arguments, so a recreated fragment restores what
        // capturePresentation saved rather than its creation arguments.
        presentation = saved != null ? saved : getArguments();
        searchPage = presentation != null && presentation.getBoolean(ARG_SEARCH_PAGE);
        inlineSearch = presentation != null && presentation.getBoolean(STATE_INLINE_SEARCH);
        app = requireContext().getApplicationContext();
        client = new CatalogClient(BuildConfig.CATALOG_API_BASE_URL, app);
        admission = PageAdmissionGate.forCatalog(requireActivity());
        // The callback is moved to the main thread and restarts admission only while resumed; a
        // paused fragment restarts it in onResume anyway.
        sessionObserver = SessionPairChanges.observe(() -> ui.post(() -> {
            if (viewStarted) beginAdmission();
        }));
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Uses the same keys as the arguments, so onCreate can read either.
        out.putAll(capturePresentation());
    }

    /**
     * Reads live values while the view exists; otherwise it copies the Bundle stored by
     * onDestroyView, so repeated saves without a view keep the same values.
     */
    Bundle capturePresentation() {
        Bundle out = new Bundle();
        out.putBoolean(ARG_SEARCH_PAGE, searchPage);
        out.putBoolean(STATE_INLINE_SEARCH, inlineSearch);
        if (binding != null) {
            out.putString(STATE_QUERY, binding.catalogSearch.getText().toString());
            out.putString(STATE_MARKET, binding.catalogMarket.getText().toString());
            // A pending restore target wins: if a restore to 2400 is still under way while the
            // view sits at 1100, 2400 is saved.
            out.putInt(STATE_SCROLL,
                    restoreScrollY > 0 ? restoreScrollY : binding.catalogScroll.getScrollY());
            // Saves the larger count: a limit of 3 with 1 page loaded saves 3.
            out.putInt(STATE_PAGES, Math.max(restoredPageLimit, loadedPages));
        } else if (presentation != null) {
            out.putString(STATE_QUERY, presentation.getString(STATE_QUERY));
            out.putString(STATE_MARKET, presentation.getString(STATE_MARKET));
            out.putInt(STATE_SCROLL, presentation.getInt(STATE_SCROLL));
            out.putInt(STATE_PAGES, presentation.getInt(STATE_PAGES));
        }
        return out;
    }

    boolean isSearchPage() {
        return searchPage;
    }

    /**
     * Returns true when it left an inline search, so the caller treats back as handled; false
     * leaves back to the caller.
     */
    boolean closeInlineSearch() {
        if (!inlineSearch) return false;
        setSearchPage(false);
        return true;
    }

    /**
     * Always clears inlineSearch; a caller that wants inline mode sets it after this call, as the
     * search field's click listener does.
     */
    void setSearchPage(boolean enabled) {
        inlineSearch = false;
        searchPage = enabled;
        renderSearchMode();
    }

    /**
     * Does nothing without a view; onViewCreated and applyWords call it again later. The field is
     * focusable only in search mode, so on the discover page a tap reaches the click listener.
     */
    private void renderSearchMode() {
        final boolean enabled = searchPage;
        if (binding == null) return;
        binding.catalogTitle.setText(words(enabled
                ? R.string.catalog_search_title : R.string.discover_headline));
        binding.catalogSearchLabel.setText(words(R.string.catalog_search_label));
        binding.catalogSearchLabel.setVisibility(enabled ? View.VISIBLE : View.GONE);
        binding.catalogSearchBack.setVisibility(enabled ? View.VISIBLE : View.GONE);
        binding.catalogSearch.setFocusable(enabled);
        binding.catalogSearch.setFocusableInTouchMode(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle saved) {
        // Inside MainActivity the layout is inflated through its tab inflater; elsewhere the given
        // inflater is used.
        LayoutInflater tabInflater = getActivity() instanceof MainActivity
                ? ((MainActivity) requireActivity()).tabInflater(inflater) : inflater;
        binding = ActivityLiveCatalogBinding.inflate(tabInflater, container, false);
        binding.catalogFooter.setVisibility(View.GONE);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle saved) {
        super.onViewCreated(view, saved);
        ViewerUi.prepareTabPage(requireActivity(), view);
        ViewerUi.field(binding.catalogSearch);
        ViewerUi.field(binding.catalogMarket);
        ViewerUi.status(binding.catalogStatus, false);
        // Saved values are applied once and then dropped. The restore targets drive
        // restoreScrollAfterLayout after the first rendered query.
        if (presentation != null) {
            binding.catalogSearch.setText(presentation.getString(STATE_QUERY));
            binding.catalogMarket.setText(presentation.getString(STATE_MARKET));
            restoreScrollY = presentation.getInt(STATE_SCROLL);
            restoredPageLimit = presentation.getInt(STATE_PAGES);
            presentation = null;
        }
        renderSearchMode();
        binding.catalogBack.setVisibility(View.GONE);
        binding.catalogControls.setVisibility(View.VISIBLE);
        binding.catalogMore.setVisibility(View.GONE);
        // A tap on the discover page turns the field into an inline search page. inlineSearch is
        // set after setSearchPage because that call clears it.
        binding.catalogSearch.setOnClickListener(ignored -> {
            if (searchPage) return;
            setSearchPage(true);
            inlineSearch = true;
            binding.catalogSearch.requestFocus();
            InputMethodManager input = requireContext().getSystemService(InputMethodManager.class);
            if (input != null) input.showSoftInput(binding.catalogSearch, InputMethodManager.SHOW_IMPLICIT);
        });
        // The keyboard action and the submit button share one path: search when admission is
        // ready, otherwise retry admission.
        binding.catalogSearch.setOnEditorActionListener((field, action, event) -> {
            searchOrRetryAdmission();
            return true;
        });
        binding.catalogSubmit.setOnClickListener(ignored -> searchOrRetryAdmission());
        // query(true) clears any scroll restore in progress before appending.
        binding.catalogMore.setOnClickListener(ignored -> query(true));
        binding.catalogChooseMarket.setVisibility(View.VISIBLE);
        binding.catalogChooseMarket.setOnClickListener(ignored -> chooseMarket());
        binding.catalogSearchBack.setOnClickListener(ignored -> {
            // Back leaves an inline search first; otherwise the activity handles it.
            if (!closeInlineSearch()) requireActivity().onBackPressed();
        });
        binding.catalogSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any edit drops the cursor, so the next query passes no cursor and its result
                // replaces the rows from the first page.
                cursor = null;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        binding.catalogAdvancedLabel.setVisibility(View.GONE);
        binding.catalogFilterGroup.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before beginAdmission, which returns early without it.
        viewStarted = true;
        applyWords();
        beginAdmission();
    }

    @Override
    public void onPause() {
        // Cleared first so callbacks arriving during teardown fail isCurrent. Posters are retired
        // but kept, so a later render can reload them.
        viewStarted = false;
        admitting = false;
        invalidateRequest();
        retirePosters(false);
        admission.stop();
        super.onPause();
    }

    /**
     * Bumping the generation makes every captured request stale; cancel(false) removes a queued
     * query but does not interrupt a running one.
     */
    private void invalidateRequest() {
        generation++;
        if (pending != null) pending.cancel(false);
        pending = null;
    }

    @Override
    public void onDestroyView() {
        viewStarted = false;
        // Only bumps the generation here; pending is not cancelled in this method.
        generation++;
        retirePosters(true);
        if (admission != null) admission.stop();
        // Must run before binding is nulled, since capturePresentation reads the live fields.
        presentation = capturePresentation();
        binding = null;
        loadedPages = 0;
        // Resets the rendered state along with the rows, so the next view loads fresh rows instead
        // of treating the old scope as already shown.
        renderedRevision = -1;
        cursor = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (sessionObserver != null) {
            try {
                sessionObserver.close();
            } catch (Exception ignored) {
            }
        }
        if (admission != null) admission.close();
        // Stops accepting new queries; one still running completes, but its post fails isCurrent
        // because viewStarted is false.
        worker.shutdown();
        // No interrupt: onDestroyView already retired the posters, which closes running reads.
        posterWorker.shutdown();
        super.onDestroy();
    }

    /**
     * Drops any request and poster work, records the session revision this admission belongs to,
     * and hides the rows behind the loading status until the gate answers. On success it calls
     * query as a refresh, so an unchanged scope keeps its rows and only reloads posters.
     */
    private void beginAdmission() {
        if (!viewStarted || binding == null || !isAdded()) return;
        invalidateRequest();
        retirePosters(false);
        // Recorded before the request is captured. A session change after this point makes
        // isCurrent fail, and the observer starts a new admission.
        observedRevision = SessionPairChanges.revision();
        long request = generation;
        setStatus(R.string.catalog_loading);
        binding.catalogResults.setVisibility(View.INVISIBLE);
        binding.catalogMore.setEnabled(false);
        admitting = true;
        admission.start(success -> {
            // A stale answer is ignored, leaving admitting as set by the newer admission.
            if (!isCurrent(request)) return;
            admitting = false;
            if (!success) {
                setStatus(R.string.catalog_error);
                return;
            }
            query(false, true);
        });
    }

    /**
     * Starts an admission only if none is running; while one is pending, the tap does nothing.
     */
    private void searchOrRetryAdmission() {
        if (!viewStarted || binding == null) return;
        if (admission.ready()) query(false);
        else if (!admitting) beginAdmission();
    }

    /**
     * onActivityResult only flags restoreMarket; the query after the gate next succeeds reads the
     * saved preference.
     */
    private void chooseMarket() {
        if (!isAdded()) return;
        startActivityForResult(new Intent(requireContext(), BrowseMarketActivity.class), CHOOSE_MARKET);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == CHOOSE_MARKET && result == android.app.Activity.RESULT_OK && binding != null) {
            restoreMarket = true;
        }
    }

    /**
     * User-started path: clears any pending scroll restore, so a manual search or a more press is
     * not followed by automatic paging.
     */
    private void query(boolean append) {
        restoreScrollY = 0;
        restoredPageLimit = 0;
        query(append, false);
    }

    /**
     * Captures the main-thread values before submitting, and the worker uses only those copies.
     * The worker resolves language and market and fetches a page; a main-thread callback then
     * renders it.
     */
    private void query(boolean requestedAppend, boolean refreshCurrent) {
        if (!viewStarted || binding == null) return;
        if (!admission.ready()) return;
        // Trimmed and uppercased with Locale.ROOT, so " us " becomes "US".
        String enteredMarket = binding.catalogMarket.getText().toString()
                .trim().toUpperCase(Locale.ROOT);
        String query = binding.catalogSearch.getText().toString().trim();
        // An empty field or a return from the picker uses the saved market, which is written back
        // into the field on render.
        boolean useSaved = enteredMarket.isEmpty() || restoreMarket;
        long observed = observedRevision;
        String capturedPreviousMarket = renderedMarket;
        String capturedPreviousLocale = locale;
        // The rows must have been rendered under the current session revision as well as for the
        // same text.
        boolean sameQuery = renderedRevision == observed && query.equals(renderedQuery);
        String previousCursor = cursor;
        invalidateRequest();
        long request = generation;
        // A fresh query hides the old rows at once and stops their posters; an append leaves them
        // visible.
        if (!requestedAppend) {
            retirePosters(false);
            binding.catalogResults.setVisibility(View.INVISIBLE);
        }
        setStatus(R.string.catalog_loading);
        pending = worker.submit(() -> {
            try {
                PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(app);
                // A readable choice updates the page's resources on the main thread even if the
                // market check below then fails.
                if (choice.readable) ui.post(() -> {
                    if (isCurrent(request)) {
                        selectedWords = PageUiLanguage.resources(requireContext(), choice);
                        applyWords();
                    }
                });
                String market = useSaved
                        ? new BrowseMarketPreference(app).read()
                        : enteredMarket;
                // Only exactly two letters A to Z pass. "USA", "U1" or a null preference show the
                // choose-region prompt and fetch nothing.
                if (market == null || !market.matches("[A-Z]{2}")) {
                    ui.post(() -> {
                        if (isCurrent(request)) showMarketRequired();
                    });
                    return;
                }
                String requestedLocale = choice.readable ? choice.tag : capturedPreviousLocale;
                boolean sameScope = sameQuery && market.equals(capturedPreviousMarket)
                        && requestedLocale.equals(capturedPreviousLocale);
                // Only an append within the same scope continues from the stored cursor; any other
                // request starts at the first page.
                String pageCursor = requestedAppend && sameScope ? previousCursor : null;
                // A refresh of an unchanged scope keeps the rows already shown.
                CatalogClient.Page page = refreshCurrent && sameScope
                        ? null
                        : client.query(market, requestedLocale, query, pageCursor);
                ui.post(() -> {
                    if (!isCurrent(request)) return;
                    // The saved market is shown and the picker flag cleared only when a render is
                    // still current.
                    if (useSaved) {
                        binding.catalogMarket.setText(market);
                        restoreMarket = false;
                    }
                    binding.catalogChooseMarket.setText(
                            pageWords().getString(R.string.core_ui_catalog_region, market));
                    // A null page means a refresh of an unchanged scope: no network call was made,
                    // and the rows, rendered state and cursor are kept.
                    if (page != null) {
                        // A first page replaces all rows and slots; an append adds to them.
                        if (pageCursor == null) {
                            retirePosters(true);
                            binding.catalogResults.removeAllViews();
                            loadedPages = 0;
                        }
                        loadedPages++;
                        for (CatalogDrama drama : page.items) addDrama(drama);
                        // Rendered state changes only after the rows are added, so a failed or
                        // stale query leaves the previous scope in place.
                        renderedMarket = market;
                        renderedQuery = query;
                        renderedRevision = observed;
                        locale = requestedLocale;
                        cursor = page.nextCursor;
                    }
                    binding.catalogResults.setVisibility(View.VISIBLE);
                    // Reloads posters for every slot, including those retired by onPause,
                    // beginAdmission or the start of this query.
                    refreshPosters(request);
                    binding.catalogMore.setEnabled(true);
                    binding.catalogMore.setVisibility(
                            cursor == null ? View.GONE : View.VISIBLE);
                    // An empty result shows the empty message; otherwise the status line is
                    // hidden.
                    if (binding.catalogResults.getChildCount() == 0) {
                        setStatus(R.string.catalog_empty);
                    } else {
                        binding.catalogStatus.setText("");
                        binding.catalogStatus.setVisibility(View.GONE);
                    }
                    // Runs on every render but returns at once unless a restore target remains.
                    restoreScrollAfterLayout(request);
                });
            } catch (Exception exception) {
                // Logs only the exception class name, and only in debug builds.
                if (BuildConfig.DEBUG) {
                    Log.w("ViewerCatalog", "query failed: "
                            + exception.getClass().getSimpleName());
                }
                // A failed non-append query leaves the rows hidden and shows the error status.
                ui.post(() -> {
                    if (isCurrent(request)) setStatus(R.string.catalog_error);
                });
            }
        });
    }

    // Reapplies the saved scroll position, loading further pages until it can be reached.
    private void restoreScrollAfterLayout(long request) {
        // Example: saved offset 2400 with limit 3. After page 1 the view can only reach 1100; the
        // cursor is present and 1 < 3, so page 2 is appended. This repeats until the offset is
        // reached, the pages run out or 3 pages have loaded, and then the targets are cleared.
        if (restoreScrollY <= 0) return;
        OneShotPreDrawListener.add(binding.catalogScroll, () -> {
            if (!isCurrent(request)) return;
            binding.catalogScroll.scrollTo(0, restoreScrollY);
            // scrollTo clamps at the content's maximum, so the resulting scrollY shows how far the
            // loaded pages reach.
            int maximum = binding.catalogScroll.getScrollY();
            if (maximum < restoreScrollY && cursor != null && loadedPages < restoredPageLimit) {
                // The two-argument form keeps the restore targets that query(true) would clear.
                query(true, false);
            } else {
                restoreScrollY = 0;
                restoredPageLimit = 0;
            }
        });
    }

    /**
     * Inflates one row into catalogResults and registers its poster slot; the poster itself loads
     * later through refreshPosters.
     */
    private void addDrama(CatalogDrama drama) {
        View row = LayoutInflater.from(binding.getRoot().getContext())
                .inflate(R.layout.item_catalog_drama, binding.catalogResults, false);
        TextView title = row.findViewById(R.id.catalog_item_name);
        TextView count = row.findViewById(R.id.catalog_item_count);
        TextView synopsis = row.findViewById(R.id.catalog_item_synopsis);
        title.setText(drama.title);
        // The episode count picks the plural form and is also the formatting argument.
        count.setText(pageWords().getQuantityString(
                R.plurals.core_ui_published_episode_count,
                drama.publishedEpisodeCount,
                drama.publishedEpisodeCount));
        synopsis.setText(drama.synopsis);
        row.setOnClickListener(ignored -> {
            // Opening the detail screen needs a resumed fragment and a ready admission gate; drama
            // id, market and locale go along as extras.
            if (!viewStarted || !admission.ready()) return;
            startActivity(new Intent(requireContext(), LiveCatalogDetailActivity.class)
                    .putExtra("drama_id", drama.id)
                    .putExtra("market_code", drama.marketCode)
                    .putExtra("locale", drama.locale));
        });
        binding.catalogResults.addView(row);
        posters.add(new PosterSlot(row.findViewById(R.id.catalog_item_poster), drama));
    }

    /**
     * Ignored once the view is gone.
     */
    private void showMarketRequired() {
        if (binding == null) return;
        setStatus(R.string.core_ui_choose_region);
        binding.catalogChooseMarket.setVisibility(View.VISIBLE);
    }

    /**
     * Needs a live binding; each caller in this class checks binding or isCurrent first.
     */
    private void setStatus(int resource) {
        binding.catalogStatus.setText(words(resource));
        binding.catalogStatus.setVisibility(View.VISIBLE);
    }

    /**
     * MainActivity's home words take precedence, then the language chosen through PageUiLanguage,
     * then the fragment's own resources.
     */
    private Resources pageWords() {
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) requireActivity()).homeWords();
        }
        return selectedWords != null ? selectedWords : getResources();
    }

    private String words(int resource) {
        return pageWords().getString(resource);
    }

    /**
     * Relabels every static text in the current page language. It needs a binding and runs on
     * resume and after a new language choice is read.
     */
    private void applyWords() {
        renderSearchMode();
        binding.catalogBack.setText(words(R.string.catalog_back));
        binding.catalogSearchBack.setContentDescription(words(R.string.catalog_back));
        binding.catalogSearch.setHint(words(R.string.catalog_search_hint));
        binding.catalogScopeNote.setText(words(R.string.catalog_scope_note));
        binding.catalogMarketLabel.setText(words(R.string.catalog_market_label));
        binding.catalogMarket.setHint(words(R.string.catalog_market_hint));
        binding.catalogAdvancedLabel.setText(words(R.string.catalog_advanced_label));
        binding.catalogFilterGenres.setText(words(R.string.catalog_filter_all_genres));
        binding.catalogFilterLanguage.setText(words(R.string.catalog_filter_all_languages));
        binding.catalogFilterSort.setText(words(R.string.catalog_filter_newest));
        binding.catalogFilterClear.setText(words(R.string.catalog_filter_clear));
        binding.catalogNavHomeLabel.setText(words(R.string.home_tab_label));
        binding.catalogNavDiscoverLabel.setText(words(R.string.discover_tab_label));
        binding.catalogNavRewardsLabel.setText(words(R.string.rewards_tab_label));
        binding.catalogNavLibraryLabel.setText(words(R.string.library_tab_label));
        binding.catalogNavMeLabel.setText(words(R.string.me_tab_label));
        binding.catalogNavHome.setContentDescription(words(R.string.home_tab_label));
        binding.catalogNavDiscover.setContentDescription(words(R.string.discover_tab_label));
        binding.catalogNavRewards.setContentDescription(words(R.string.rewards_tab_label));
        binding.catalogNavLibrary.setContentDescription(words(R.string.library_tab_label));
        binding.catalogNavMe.setContentDescription(words(R.string.me_tab_label));
        binding.catalogSubmit.setText(words(R.string.catalog_search_action));
        binding.catalogChooseMarket.setText(words(R.string.browse_market_open));
        binding.catalogMore.setText(words(R.string.catalog_more));
    }

    /**
     * A callback counts as current only while resumed with a view, with its captured generation
     * still the latest, and with no session revision change since admission began.
     */
    private boolean isCurrent(long request) {
        return viewStarted && isAdded() && binding != null && request == generation
                && observedRevision == SessionPairChanges.revision();
    }
}
