/*
 * Shows the signed-in owner's watch history as cards with poster art, and swaps in guest, loading
 * and failure panels when there is nothing to list. Each read, market edit, session change and
 * exit increments a shared generation counter under lifecycleLock. Background work captures the
 * value it started with and drops its result once the counter has moved on. History reads run on a
 * one-thread worker that reuses or creates the reader, then post the snapshot back to the main
 * thread. There, render builds rows only if the reader still presents that snapshot. Each row's
 * poster loads on a separate two-thread pool, and a repeating fence task replaces artwork whose
 * source stops being current.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.data.AuthorizedCatalogPoster;
import com.drabedex.viewer.data.HistoryCatalogClient;
import com.drabedex.viewer.data.VerifiedOwnerHistoryRead;
import com.drabedex.viewer.databinding.ActivityLiveHistoryBinding;
import com.drabedex.viewer.databinding.ItemLiveHistoryBinding;
import com.drabedex.viewer.preferences.BrowseMarketPreference;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerHistoryRuntime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Native watch history page backed by the verified owner snapshot. */
public final class LiveHistoryActivity extends Activity {
    /**
     * Guards visible, closing, generation, reader and cycle, which both the main thread and the
     * history worker read. Checks and increments of generation happen under it, so a worker's
     * comparison sees a consistent pair of flag and counter.
     */
    private final Object lifecycleLock = new Object();
    private ActivityLiveHistoryBinding binding;
    private Typeface regular;
    private Typeface extraBold;
    private Typeface bold;
    private Typeface medium;
    private VerifiedOwnerHistoryRead reader;
    /**
     * True from onResume until leave. Every async callback checks it, so nothing touches the views
     * after the page stops.
     */
    private boolean visible;
    /**
     * Set by finish and finishAfterTransition before leave, so callbacks racing the exit also give
     * up and later loads or navigation are refused.
     */
    private boolean closing;
    /**
     * Stamp of the newest request. load takes ++generation as its request id. leave, the market
     * text watcher and session changes increment it to orphan any task or callback still holding
     * an older value.
     */
    private long generation;
    /**
     * Future of the latest history read. It is cancelled with interruption before each new read,
     * on a market edit, on a session change and in leave.
     */
    private Future<?> pending;
    private AutoCloseable sessionObservation;
    private Dialog guestSignInSheet;
    /**
     * Paging cycle taken from reader.activate() on a fresh read. load(true) reuses it, so loadMore
     * continues the cycle of the rows on screen instead of opening a new one.
     */
    private long cycle;
    /**
     * One thread plus a one-slot queue. With one read running and one queued, a further submit
     * throws RejectedExecutionException, which load reports as history_unavailable. purge drops
     * cancelled reads from the queue so they free that slot.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(1));
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * True only while load writes the resolved stored market into the field. This lets the text
     * watcher tell that write from a user edit.
     */
    private boolean settingMarket;
    /**
     * When true, a fresh read takes its market from BrowseMarketPreference. A user edit to the
     * market field sets it false so the typed value is used instead, and a successful market pick
     * sets it back. Paging reads never consult the preference.
     */
    private boolean useStoredMarket = true;
    /**
     * Session revision of the last rendered snapshot. At -1 nothing has rendered, so the session
     * observer reacts to any revision from 0 up. load(true) also requires it to equal the live
     * revision before paging.
     */
    private long publishedReadRevision = -1L;
    private static final int BROWSE_MARKET_REQUEST = 6401;
    /**
     * 0 while no feedback panel shows, 1 while loading, 2 on failure. Together with
     * feedbackMessage it lets applyLanguage redraw the panel in the newly loaded language.
     */
    private int feedbackMode;
    private int feedbackMessage;
    /**
     * Resources for the page's chosen interface language. It stays null until the first
     * applyLanguage, and words falls back to the activity's own resources meanwhile.
     */
    private Resources pageWords;

    /** One history row's poster load, tied to the snapshot and session revision it was rendered for. */
    private final class PosterSlot {
        final ItemLiveHistoryBinding row;
        final VerifiedOwnerHistoryRead.Snapshot snapshot;
        final String drama;
        final long revision;
        /**
         * posterFence replaces this when artwork needs renewal. submitPoster captures the instance
         * it used, so a late image from an older source is recognised and dropped.
         */
        AuthorizedCatalogPoster source = new AuthorizedCatalogPoster();
        Future<?> future;
        /**
         * Pending resubmission after the pool rejected the load. It is kept so close can remove it
         * from the handler before it fires.
         */
        Runnable retry;

        PosterSlot(ItemLiveHistoryBinding value, VerifiedOwnerHistoryRead.Snapshot snapshotValue,
                String dramaID, long stateRevision) {
            row = value;
            snapshot = snapshotValue;
            drama = dramaID;
            revision = stateRevision;
        }

        /**
         * Cancels without interrupting, so a read already running may finish, but its post is
         * discarded because the slot fails current or the source check. The row goes back to the
         * fallback artwork.
         */
        void close() {
            if (retry != null) {
                ui.removeCallbacks(retry);
                retry = null;
            }
            if (future != null) {
                future.cancel(false);
            }
            source.close();
            row.historyPoster.setImageDrawable(null);
            row.historyPosterFallback.setVisibility(View.VISIBLE);
        }

        /**
         * A slot is current only while all of these hold: the page is visible and not closing, the
         * slot is still in posters (clearPosters empties that list), the session revision equals
         * the one the row was rendered for, and the reader still presents the same snapshot. The
         * empty callback makes presentIfCurrent a pure check here.
         */
        boolean current() {
            return visible && !closing && binding != null && reader != null
                    && posters.contains(this) && revision == SessionPairChanges.revision()
                    && reader.presentIfCurrent(snapshot, () -> { });
        }
    }

    /**
     * One slot per rendered row, in row order. It is touched only on the main thread and emptied
     * whenever rows are removed.
     */
    private final List<PosterSlot> posters = new ArrayList<>();

    /** Poster artwork lane, separate from the history read worker. */
    private final ThreadPoolExecutor posterWorker = new ThreadPoolExecutor(2, 2, 0,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(40));

    /**
     * Removes the fence first so it cannot walk slots being closed. It then closes every slot and
     * purges cancelled loads so they no longer occupy the 40 queue places.
     */
    private void clearPosters() {
        ui.removeCallbacks(posterFence);
        for (PosterSlot poster : posters) {
            poster.close();
        }
        posters.clear();
        posterWorker.purge();
    }

    /**
     * Runs every 250 ms while the page is visible and has rows. A row whose drawable is set but
     * whose source no longer reports current is cleared. It is reloaded with a fresh source only
     * if that source expired under the same identity and the slot itself is still current;
     * otherwise it stays on the fallback. Rows with no drawable are skipped, since their load is
     * pending or has failed.
     */
    private final Runnable posterFence = new Runnable() {
        @Override
        public void run() {
            for (PosterSlot poster : posters) {
                if (poster.row.historyPoster.getDrawable() == null || poster.source.current()) {
                    continue;
                }
                boolean renewable = poster.source.expiredWithCurrentIdentity()
                        && poster.current();
                poster.close();
                if (renewable) {
                    poster.source = new AuthorizedCatalogPoster();
                    submitPoster(poster);
                }
            }
            // Rescheduling stops once the page is hidden or has no rows. render posts the fence
            // again after building new rows.
            if (visible && !posters.isEmpty()) {
                ui.postDelayed(this, 250);
            }
        }
    };

    /**
     * Registered on the reader as its invalidation listener, so it may fire off the main thread.
     * The generation read at fire time lets clear skip the reset if a newer read or leave ran
     * before the main thread got to it.
     */
    private final Runnable invalidated = () -> {
        final long request;
        synchronized (lifecycleLock) {
            request = generation;
        }
        final Runnable clear = () -> {
            synchronized (lifecycleLock) {
                if (!visible || closing || request != generation || isFinishing()
                        || isDestroyed() || binding == null) {
                    return;
                }
            }
            binding.historyGuest.setVisibility(View.GONE);
            binding.historyGuestLanguage.setVisibility(View.GONE);
            binding.historyChips.setVisibility(View.GONE);
            clearPosters();
            binding.historyRows.removeAllViews();
            binding.historyMore.setVisibility(View.GONE);
            binding.historyScopeChange.setVisibility(View.GONE);
            // load disables the read button, so while a read is in flight only the rows are
            // cleared and that read's own result settles the page. Otherwise the page falls back
            // to the unverified prompt.
            if (binding.historyRead.isEnabled()) {
                binding.historyScope.setVisibility(View.VISIBLE);
                binding.historyRead.setVisibility(View.VISIBLE);
                binding.historyStatus.setText(words(R.string.history_unverified));
                showFeedback(false, R.string.history_unverified);
            }
        };
        // Runs inline when already on the main thread, and otherwise posts, so views are only
        // touched there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            clear.run();
        } else {
            ui.post(clear);
        }
    };

    /**
     * Skips slots that are no longer current. The background read uses the snapshot's market and
     * locale, so artwork matches the rendered list. The image is applied only if the slot is still
     * current, still owns the same source, that source is current and the image view is attached.
     */
    private void submitPoster(final PosterSlot poster) {
        if (!poster.current()) {
            return;
        }
        final AuthorizedCatalogPoster source = poster.source;
        try {
            poster.future = posterWorker.submit(() -> {
                try {
                    Bitmap image = source.read(getApplicationContext(), poster.drama,
                            poster.snapshot.market, poster.snapshot.locale);
                    ui.post(() -> {
                        if (!poster.current() || poster.source != source || !source.current()
                                || !poster.row.historyPoster.isAttachedToWindow()) {
                            return;
                        }
                        poster.row.historyPoster.setImageBitmap(image);
                        poster.row.historyPosterFallback.setVisibility(View.GONE);
                    });
                } catch (Exception ignored) {
                    source.close();
                }
            });
        } catch (RejectedExecutionException saturated) {
            poster.retry = () -> {
                poster.retry = null;
                submitPoster(poster);
            };
            ui.postDelayed(poster.retry, 500);
        }
    }

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        // Draws edge-to-edge under a transparent status bar with dark status icons, and with dark
        // navigation icons on API 26 and later.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | (Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
        // On API 29 and later, the system contrast scrim over the white navigation bar is turned
        // off.
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        binding = ActivityLiveHistoryBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        ViewerUi.preparePage(this, binding.getRoot());
        ViewerUi.status(binding.historyStatus, false);
        ViewerUi.installInsets(binding.getRoot(), 0, 0, 0, 0);
        SafePageInsets.installFooterBackdrop(this);
        AccessibleBottomBar.expand(binding.historyFooter,
                (View) binding.historyRows.getParent().getParent());
        // On API 35 and later, the footer and the scroll container around the rows get
        // navigation-bar margins, so they are not laid out under it.
        if (Build.VERSION.SDK_INT >= 35) {
            protectNavigationBarTouches(binding.historyFooter);
            protectNavigationBarTouches((View) binding.historyRows.getParent().getParent());
        }
        regular = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf");
        medium = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Medium.ttf");
        bold = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
        extraBold = Typeface.createFromAsset(getAssets(), "fonts/Manrope-ExtraBold.ttf");
        // fonts(root) puts the regular face on every TextView, and the footer is then overwritten
        // with medium. The individual setTypeface calls below must stay after these recursive
        // passes, or the passes would overwrite them.
        fonts(binding.getRoot());
        fonts(binding.historyFooter, medium);
        binding.historyLibraryLabel.setTypeface(bold);
        binding.historyLibraryLabel.setSelected(true);
        binding.historyHeading.setTypeface(extraBold);
        binding.historyGuestHeading.setTypeface(bold);
        binding.historyGuestTitle.setTypeface(bold);
        binding.historySelected.setTypeface(bold);
        binding.historyFavoritesAction.setTypeface(bold);
        binding.historyContinueDisabled.setTypeface(bold);
        binding.historySelected.setSelected(true);
        binding.historyDiscoverAction.setTypeface(bold);
        binding.historySignInDisabled.setTypeface(bold);
        binding.historyGuestBack.setTypeface(bold);
        binding.historyGuestLanguage.setTypeface(bold);
        rounded(binding.historyGuestLanguage, 0xffffffff, 14);
        binding.historyGuestLanguage.setFocusable(true);
        // Accessibility reports the language label as a Button, so screen readers announce it as
        // actionable.
        binding.historyGuestLanguage.setAccessibilityDelegate(
                new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(
                            View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.setClassName(Button.class.getName());
                    }
                });
        binding.historyGuestLanguage.setOnClickListener(v ->
                navigate(InterfaceLanguageActivity.class, false));
        binding.historyFeedbackTitle.setTypeface(bold);
        binding.historyFeedbackSubtitle.setTypeface(regular);
        binding.historyFeedbackNotice.setTypeface(regular);
        binding.historyRead.setTypeface(bold);
        binding.historyChooseMarket.setTypeface(bold);
        binding.historyFeedbackBack.setTypeface(bold);
        rounded(binding.historyLoadingSkeleton, 0xffffffff, 16);
        rounded(binding.historyRead, 0xffb92157, 14);
        binding.historyRead.setTextColor(0xffffffff);
        rounded(binding.historyChooseMarket, 0xffffffff, 14);
        binding.historyChooseMarket.setTextColor(0xff281d31);
        rounded(binding.historyFeedbackBack, 0xffffffff, 14);
        binding.historyFeedbackBack.setTextColor(0xff281d31);
        binding.historyFeedbackBack.setOnClickListener(v -> finish());
        // Keeps the language button below the status bar: its top margin is the larger of 36dp and
        // the top inset plus 8dp. At density 3 with a 72 px inset that is max(108, 72 + 24) = 108
        // px. Layout params are reset only when the value changes, which avoids a relayout on
        // every insets pass.
        binding.historyGuestLanguage.setOnApplyWindowInsetsListener((v, insets) -> {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            int offset = Math.max(Math.round(36f * getResources().getDisplayMetrics().density),
                    insets.getSystemWindowInsetTop()
                            + Math.round(8f * getResources().getDisplayMetrics().density));
            if (lp.topMargin != offset) {
                lp.topMargin = offset;
                v.setLayoutParams(lp);
            }
            return insets;
        });
        rounded(binding.historyGuestHint, 0xffede7f2, 14);
        rounded(binding.historyGuestCard, 0xffffffff, 14);
        rounded(binding.historySignInDisabled, 0xffb92157, 14);
        rounded(binding.historyDiscoverAction, 0xffede7f2, 14);
        rounded(binding.historyGuestBack, 0xffffffff, 14);
        binding.historyGuestBack.setOnClickListener(v -> finish());
        rounded(binding.historyFavoritesAction, 0xffffffff, 13);
        rounded(binding.historyContinueDisabled, 0xffffffff, 13);
        rounded(binding.historySelected, 0xff24152c, 13);
        // The continue tab stays disabled; favourites, rewards and sign-in navigate or open a
        // sheet.
        binding.historyContinueDisabled.setEnabled(false);
        binding.historyFavoritesAction.setEnabled(true);
        binding.historyFavoritesAction.setOnClickListener(v -> navigate(LiveFavoritesActivity.class, false));
        binding.historyRewardsDisabled.setEnabled(true);
        binding.historyRewardsDisabled.setOnClickListener(v -> navigate(LiveRewardsActivity.class, false));
        binding.historySignInDisabled.setEnabled(true);
        binding.historySignInDisabled.setOnClickListener(v -> {
            // Reuses a sign-in sheet that is already showing instead of stacking another. onStop
            // dismisses it.
            if (guestSignInSheet == null || !guestSignInSheet.isShowing()) {
                guestSignInSheet = GuestSignInSheet.show(this, pageWords,
                        () -> navigate(NativeEmailLoginActivity.class, false));
            }
        });
        binding.historyRead.setOnClickListener(v -> load(false));
        binding.historyChooseMarket.setOnClickListener(v -> chooseMarket());
        // Session mutations may arrive on any thread, so handling is posted to the main thread. A
        // change whose revision is not newer than the rendered snapshot's is ignored. Otherwise
        // the current read is orphaned, the reader stopped and the page reset to the unverified
        // prompt. A fresh read starts when the session is authenticated and the page is showing.
        sessionObservation = SessionPairChanges.observeMutations((changeRevision, authenticated) ->
                ui.post(() -> {
                    if (binding == null || changeRevision <= publishedReadRevision) {
                        return;
                    }
                    synchronized (lifecycleLock) {
                        generation++;
                        if (reader != null) {
                            reader.stop();
                        }
                    }
                    if (pending != null) {
                        pending.cancel(true);
                    }
                    worker.purge();
                    clearFacts();
                    binding.historyScope.setVisibility(View.VISIBLE);
                    binding.historyStatus.setText(words(R.string.history_unverified));
                    binding.historyRead.setVisibility(View.VISIBLE);
                    binding.historyRead.setEnabled(true);
                    binding.historyMarket.setEnabled(true);
                    showFeedback(false, R.string.history_unverified);
                    if (authenticated && visible && !closing) {
                        load(false);
                    }
                }));
        binding.historyScopeChange.setOnClickListener(v -> chooseMarket());
        binding.historyMore.setOnClickListener(v -> load(true));
        binding.historyDiscoverAction.setOnClickListener(v -> navigate(LiveCatalogActivity.class, false));
        binding.historyDiscoverTab.setOnClickListener(v -> navigate(LiveCatalogActivity.class, false));
        binding.historyHomeTab.setOnClickListener(v -> navigate(MainActivity.class, true));
        binding.historyMeTab.setOnClickListener(v -> navigate(LiveMeActivity.class, false));
        // Restored before the text watcher is attached, so putting back the saved market text does
        // not count as a user edit and the saved flag survives.
        if (state != null) {
            binding.historyMarket.setText(state.getString("history_explicit_market", ""));
            useStoredMarket = state.getBoolean("history_use_stored_market", true);
        }
        binding.historyMarket.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // A user edit invalidates any read made for the old market and asks for a scope. The
            // read is only re-enabled, not restarted. Example: typing " us" leaves useStoredMarket
            // false, so the next load reads market "US".
            public void afterTextChanged(Editable s) {
                if (settingMarket) {
                    return;
                }
                useStoredMarket = false;
                synchronized (lifecycleLock) {
                    generation++;
                    if (reader != null) {
                        reader.stop();
                    }
                }
                if (pending != null) {
                    pending.cancel(true);
                }
                worker.purge();
                clearPosters();
                binding.historyRows.removeAllViews();
                binding.historyChips.setVisibility(View.GONE);
                binding.historyMore.setVisibility(View.GONE);
                binding.historyScopeChange.setVisibility(View.GONE);
                binding.historyStatus.setText(words(R.string.history_scope_required));
                binding.historyRead.setEnabled(true);
            }
        });
        // Starts in the cleared state; the first read happens in onResume.
        clearFacts();
    }

    /**
     * Margins are captured once, before any inset is applied, so each inset pass computes original
     * plus inset instead of adding to an already adjusted margin. Example: a 16 px bottom margin
     * with a 48 px navigation bar gives 64 px on every dispatch, not 112 on the second.
     */
    private void protectNavigationBarTouches(final View target) {
        final ViewGroup.MarginLayoutParams initial
                = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
        final int left = initial.leftMargin;
        final int right = initial.rightMargin;
        final int bottom = initial.bottomMargin;
        target.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets navigation = insets.getInsets(
                    WindowInsets.Type.navigationBars());
            int leftInset = navigation.left;
            int rightInset = navigation.right;
            int bottomInset = navigation.bottom;
            ViewGroup.MarginLayoutParams layout
                    = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            int nextLeft = left + leftInset;
            int nextRight = right + rightInset;
            int nextBottom = bottom + bottomInset;
            if (layout.leftMargin != nextLeft || layout.rightMargin != nextRight
                    || layout.bottomMargin != nextBottom) {
                layout.leftMargin = nextLeft;
                layout.rightMargin = nextRight;
                layout.bottomMargin = nextBottom;
                view.setLayoutParams(layout);
            }
            return insets;
        });
        // Forces a pass now instead of waiting for the next inset change.
        target.requestApplyInsets();
    }

    private void fonts(final View view) {
        fonts(view, regular);
    }

    /**
     * Walks the subtree depth-first and applies font to every TextView, which includes subclasses
     * such as buttons and edit fields.
     */
    private void fonts(final View view, final Typeface font) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fonts(((ViewGroup) view).getChildAt(i), font);
            }
        }
    }

    /**
     * Replaces the view's background with a solid rounded rectangle. The radius is given in dp, so
     * 14 at density 2.75 becomes 38.5 px.
     */
    private void rounded(final View view, final int color, final int dp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp * getResources().getDisplayMetrics().density);
        view.setBackground(drawable);
    }

    /**
     * visible is set before load because load returns early on a hidden page. Each resume starts a
     * fresh, non-paging read.
     */
    @Override
    protected void onResume() {
        super.onResume();
        synchronized (lifecycleLock) {
            visible = true;
        }
        load(false);
    }

    private void chooseMarket() {
        synchronized (lifecycleLock) {
            if (!visible || closing || isFinishing() || isDestroyed()) {
                return;
            }
        }
        // The chosen market is not taken from the result intent. The next load reads it from the
        // preference.
        startActivityForResult(new Intent(this, BrowseMarketActivity.class), BROWSE_MARKET_REQUEST);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only a successful pick switches back to the stored market. onResume, which follows this
        // callback on return, then reads with it.
        if (request == BROWSE_MARKET_REQUEST && result == RESULT_OK) {
            useStoredMarket = true;
        }
    }

    /**
     * Saves the typed market and whether it overrides the stored one, so a recreated page reads
     * the same scope.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putString("history_explicit_market",
                binding.historyMarket.getText().toString());
        state.putBoolean("history_use_stored_market", useStoredMarket);
        super.onSaveInstanceState(state);
    }

    /**
     * Marks the page hidden for all async checks and orphans every outstanding request by bumping
     * generation. It then stops the reader, cancels the in-flight read and resets views when they
     * exist. An exit runs it several times, through finish, onStop and onDestroy, and each pass
     * only repeats the same reset.
     */
    private void leave() {
        synchronized (lifecycleLock) {
            visible = false;
            generation++;
            if (reader != null) {
                reader.stop();
            }
        }
        if (pending != null) {
            pending.cancel(true);
        }
        pending = null;
        worker.purge();
        if (binding != null) {
            clearFacts();
        }
    }

    @Override
    protected void onStop() {
        if (guestSignInSheet != null) {
            guestSignInSheet.dismiss();
            guestSignInSheet = null;
        }
        leave();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        leave();
        // The reader outlives individual reads, so its listener is detached only here.
        if (reader != null) {
            reader.removeInvalidationListener(invalidated);
        }
        if (sessionObservation != null) {
            try {
                sessionObservation.close();
            } catch (Exception ignored) {
            }
            sessionObservation = null;
        }
        // The history worker is interrupted, while poster loads already running are allowed to
        // finish. Their posts are discarded because leave closed every slot.
        worker.shutdownNow();
        posterWorker.shutdown();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // closing is set before leave, so any callback running between now and destruction sees
        // the page as closing.
        synchronized (lifecycleLock) {
            closing = true;
        }
        leave();
        super.finish();
    }

    @Override
    public void finishAfterTransition() {
        // Same ordering as finish: closing first, so callbacks during the exit transition give up.
        synchronized (lifecycleLock) {
            closing = true;
        }
        leave();
        super.finishAfterTransition();
    }

    /**
     * more=false starts a fresh read with a new cycle. more=true asks for the next page within the
     * current cycle and needs a rendered snapshot of the live session revision. Views are reset
     * and controls disabled on the main thread before the work is queued.
     */
    private void load(final boolean more) {
        // Normalises the typed market, so " gb " becomes "GB". It is used only when the stored
        // market is not.
        final String covered = binding.historyMarket.getText().toString().trim()
                .toUpperCase(Locale.ROOT);
        final boolean coverage = useStoredMarket && !more;
        final long selectedRevision = SessionPairChanges.revision();
        // Paging across a session change is refused. The current generation is passed so failure's
        // stale-request check lets it through.
        if (more && publishedReadRevision != selectedRevision) {
            failure(generation, R.string.history_unverified);
            return;
        }
        final String url = metadataLocale();
        final long request;
        final long selectedCycle;
        synchronized (lifecycleLock) {
            if (!visible || closing || isFinishing() || isDestroyed() || (more && reader == null)) {
                return;
            }
            request = ++generation;
            // A fresh read activates a new cycle on an existing reader. With no reader yet the
            // value is 0, meaning the worker will use the cycle of the reader it creates.
            selectedCycle = more ? cycle : reader == null ? 0 : reader.activate();
            if (!more) {
                cycle = selectedCycle;
            }
        }
        if (pending != null) {
            pending.cancel(true);
        }
        worker.purge();
        clearFacts();
        showFeedback(true, R.string.history_verifying);
        binding.historyRead.setEnabled(false);
        binding.historyMarket.setEnabled(false);
        binding.historyMore.setEnabled(false);
        binding.historyStatus.setText(words(R.string.history_verifying));
        try {
            final boolean requestMore = more;
            final long openedCycle = selectedCycle;
            pending = worker.submit(() -> {
                // Language and stored market are read on the worker. A failing preference read
                // falls back to an empty market.
                final PageUiLanguage.Choice language
                        = PageUiLanguage.readOnWorker(getApplicationContext());
                String storedMarket = null;
                try {
                    if (coverage) {
                        storedMarket = new BrowseMarketPreference(getApplicationContext()).read();
                    }
                } catch (IOException | RuntimeException ignored) {
                    storedMarket = null;
                }
                final String market = coverage
                        ? (storedMarket == null ? "" : storedMarket) : covered;
                VerifiedOwnerHistoryRead current;
                // Re-checked after those reads, because leave or a newer load may have run
                // meanwhile.
                synchronized (lifecycleLock) {
                    if (!visible || closing || request != generation) {
                        return;
                    }
                    current = reader;
                }
                // The first read creates the reader. A RuntimeException from creation is shown as
                // storage unavailable.
                if (current == null) {
                    try {
                        current = ViewerHistoryRuntime.create(getApplicationContext());
                    } catch (RuntimeException unavailable) {
                        ui.post(() -> {
                            synchronized (lifecycleLock) {
                                if (!visible || closing || request != generation) {
                                    return;
                                }
                            }
                            applyLanguage(language);
                            failure(request, R.string.history_storage_unavailable);
                        });
                        return;
                    }
                    // Re-checked because creation happens outside the lock. If this read was
                    // orphaned meanwhile, the new reader is not installed and no listener is
                    // added.
                    synchronized (lifecycleLock) {
                        if (!visible || closing || request != generation) {
                            return;
                        }
                        reader = current;
                        reader.addInvalidationListener(invalidated);
                        cycle = reader.activate();
                    }
                }
                final VerifiedOwnerHistoryRead active = current;
                final long pagingCycle;
                synchronized (lifecycleLock) {
                    if (!visible || closing || request != generation) {
                        return;
                    }
                    // Example: on a first read with no reader, openedCycle is 0, so the cycle just
                    // taken from the new reader's activate is used.
                    pagingCycle = openedCycle == 0 ? cycle : openedCycle;
                }
                // The read itself runs outside the lock, so leave and the main thread never wait
                // on it.
                final VerifiedOwnerHistoryRead.Snapshot result = requestMore
                        ? active.loadMore(pagingCycle)
                        : active.refresh(pagingCycle, market, url);
                ui.post(() -> {
                    synchronized (lifecycleLock) {
                        if (!visible || closing || request != generation) {
                            return;
                        }
                    }
                    applyLanguage(language);
                    // A session change during the read makes the result unusable even when the
                    // generation still matches.
                    if (selectedRevision != SessionPairChanges.revision()) {
                        failure(request, R.string.history_unverified);
                        return;
                    }
                    // Writes the stored market back under settingMarket, so the text watcher does
                    // not treat it as a user edit.
                    if (coverage) {
                        settingMarket = true;
                        try {
                            binding.historyMarket.setText(market);
                        } finally {
                            settingMarket = false;
                        }
                    }
                    // render runs only through presentIfCurrent. A snapshot the reader no longer
                    // presents ends as the unverified failure instead.
                    if (!active.presentIfCurrent(result, () -> render(result, selectedRevision))) {
                        failure(request, R.string.history_unverified);
                    }
                });
            });
        } catch (RuntimeException unavailable) {
            // Thrown when the worker's queue is full or the worker has been shut down.
            failure(request, R.string.history_unavailable);
        }
    }

    /**
     * Ignored for a stale request. Otherwise the page returns to the scope prompt, with read and
     * market controls re-enabled and the failure panel showing the message.
     */
    private void failure(final long request, final int message) {
        synchronized (lifecycleLock) {
            if (!visible || closing || request != generation) {
                return;
            }
        }
        clearFacts();
        binding.historyScope.setVisibility(View.VISIBLE);
        binding.historyStatus.setText(words(message));
        binding.historyRead.setVisibility(View.VISIBLE);
        binding.historyRead.setEnabled(true);
        binding.historyMarket.setEnabled(true);
        showFeedback(false, message);
    }

    /** Feedback panel shown while the history read is loading or has failed. */
    private void showFeedback(final boolean loading, final int message) {
        // Records the mode and message so applyLanguage can rebuild this same panel after the
        // language changes.
        feedbackMode = loading ? 1 : 2;
        feedbackMessage = message;
        binding.historyHeading.setVisibility(View.GONE);
        binding.historyGuestLanguage.setVisibility(View.VISIBLE);
        binding.historyFeedback.setVisibility(View.VISIBLE);
        binding.historyStatus.setVisibility(View.GONE);
        binding.historyLoadingSkeleton.setVisibility(loading ? View.VISIBLE : View.GONE);
        binding.historyFeedbackBack.setVisibility(loading ? View.GONE : View.VISIBLE);
        binding.historyFeedbackTitle.setText(words(R.string.history_guest_heading));
        // While loading, the subtitle is the checking title. A scope_required failure shows the
        // market label, and any other failure shows the unavailable title.
        binding.historyFeedbackSubtitle.setText(words(loading
                ? R.string.history_checking_title
                : message == R.string.history_scope_required
                ? R.string.history_market_label : R.string.history_unavailable_title));
        binding.historyFeedbackNotice.setText(words(message));
        // The notice is given a 53dp minimum height while loading and 74dp on failure, converted
        // to pixels with the display density.
        binding.historyFeedbackNotice.setMinHeight(Math.round((loading ? 53f : 74f)
                * getResources().getDisplayMetrics().density));
        rounded(binding.historyFeedbackNotice, loading ? 0xffeef0ff : 0xfffff0f1, 16);
    }

    /**
     * Base state before every read, failure and render. It removes rows and poster slots, hides
     * the guest, scope and feedback panels, and resets feedbackMode so applyLanguage won't redraw
     * a stale panel.
     */
    private void clearFacts() {
        clearPosters();
        feedbackMode = 0;
        binding.historyFeedback.setVisibility(View.GONE);
        binding.historyFeedbackBack.setVisibility(View.GONE);
        binding.historyHeading.setVisibility(View.VISIBLE);
        binding.historyGuest.setVisibility(View.GONE);
        binding.historyGuestLanguage.setVisibility(View.GONE);
        binding.historyScope.setVisibility(View.GONE);
        binding.historyChips.setVisibility(View.GONE);
        binding.historyRows.removeAllViews();
        binding.historyMore.setVisibility(View.GONE);
        binding.historyScopeChange.setVisibility(View.GONE);
        binding.historyStatus.setVisibility(View.VISIBLE);
        binding.historyStatus.setText(words(R.string.history_verifying));
    }

    /**
     * publishedReadRevision is set first, so session changes up to this revision are ignored from
     * now on. Guest snapshots show the guest panel. Statuses other than READY and EMPTY show a
     * failure with the matching message, and the rest build rows.
     */
    private void render(final VerifiedOwnerHistoryRead.Snapshot result, final long scopedRevision) {
        publishedReadRevision = scopedRevision;
        clearFacts();
        binding.historyRead.setEnabled(true);
        binding.historyMarket.setEnabled(true);
        if (result.status == VerifiedOwnerHistoryRead.Status.GUEST) {
            binding.historyHeading.setVisibility(View.GONE);
            binding.historyGuest.setVisibility(View.VISIBLE);
            binding.historyGuestLanguage.setVisibility(View.VISIBLE);
            binding.historyStatus.setVisibility(View.GONE);
            return;
        }
        binding.historyScope.setVisibility(View.VISIBLE);
        if (result.status != VerifiedOwnerHistoryRead.Status.READY
                && result.status != VerifiedOwnerHistoryRead.Status.EMPTY) {
            // SCOPE_REQUIRED hides the read button; other failures keep it visible for a retry.
            binding.historyRead.setVisibility(result.status
                    == VerifiedOwnerHistoryRead.Status.SCOPE_REQUIRED
                    ? View.GONE : View.VISIBLE);
            // Any status not named here maps to history_unavailable.
            final int message = result.status == VerifiedOwnerHistoryRead.Status.SCOPE_REQUIRED
                    ? R.string.history_scope_required
                    : result.status == VerifiedOwnerHistoryRead.Status.STORAGE_UNAVAILABLE
                    ? R.string.history_storage_unavailable
                    : result.status == VerifiedOwnerHistoryRead.Status.SESSION_UNVERIFIED
                    ? R.string.history_unverified : R.string.history_unavailable;
            binding.historyStatus.setText(words(message));
            showFeedback(false, message);
            return;
        }
        binding.historyChips.setVisibility(View.VISIBLE);
        binding.historyStatus.setText(words(result.status
                == VerifiedOwnerHistoryRead.Status.EMPTY ? R.string.history_empty
                : R.string.history_read_complete) + "\n" + words(R.string.history_result_scope,
                result.market, result.locale));
        binding.historyScope.setVisibility(View.GONE);
        // The status line stays visible only when there are no rows, as with an EMPTY result.
        binding.historyStatus.setVisibility(result.items.isEmpty() ? View.VISIBLE : View.GONE);
        for (final HistoryCatalogClient.HistoryItem item : result.items) {
            final ItemLiveHistoryBinding itemBinding = ItemLiveHistoryBinding.inflate(getLayoutInflater(),
                    binding.historyRows, false);
            fonts(itemBinding.getRoot());
            itemBinding.historyCardTitle.setTypeface(bold);
            // A missing title uses the placeholder. The episode line adds " · " and the episode
            // title only when one exists, so episode 3 titled Pilot gets the formatted number
            // followed by " · Pilot".
            itemBinding.historyCardTitle.setText(item.dramaTitle.isEmpty()
                    ? words(R.string.history_title_unknown) : item.dramaTitle);
            itemBinding.historyCardEpisode.setText(words(R.string.history_episode_number,
                    item.episodeNumber)
                    + (item.episodeTitle.isEmpty() ? "" : " · " + item.episodeTitle));
            itemBinding.historyCardAt.setText(words(R.string.history_played_at,
                    item.lastPlayedAt));
            rounded(itemBinding.getRoot(), 0xffffffff, 16);
            itemBinding.getRoot().setClipToOutline(true);
            // A click re-checks the session revision and the snapshot before opening playback.
            // leave runs first, so the read and the poster loads stop before the next activity
            // starts.
            itemBinding.getRoot().setOnClickListener(v -> {
                synchronized (lifecycleLock) {
                    if (!visible || closing || isFinishing() || isDestroyed()) {
                        return;
                    }
                }
                if (scopedRevision != SessionPairChanges.revision()
                        || !reader.presentIfCurrent(result, () -> { })) {
                    failure(generation, R.string.history_unverified);
                    return;
                }
                leave();
                NativePlaybackActivity.open(this, item.dramaID, item.episodeID, result.market,
                        result.locale, item.dramaTitle, (int) item.episodeNumber,
                        item.episodeTitle, item.releaseLanguage);
            });
            binding.historyRows.addView(itemBinding.getRoot());
            // Each slot records this snapshot and revision, so its poster is dropped as soon as
            // either stops being current.
            PosterSlot poster = new PosterSlot(itemBinding, result, item.dramaID,
                    scopedRevision);
            posters.add(poster);
            submitPoster(poster);
        }
        if (!posters.isEmpty()) {
            // Earlier postings are removed first, so exactly one fence loop runs.
            ui.removeCallbacks(posterFence);
            ui.postDelayed(posterFence, 250);
        }
        binding.historyScopeChange.setVisibility(View.VISIBLE);
        // More is shown and enabled only when the snapshot has a next cursor.
        binding.historyMore.setVisibility(result.nextCursor == null ? View.GONE : View.VISIBLE);
        binding.historyMore.setEnabled(result.nextCursor != null);
    }

    /**
     * Called on the main thread with the language read on the worker, before the read's result or
     * failure is applied. It redraws an open feedback panel, whose text came from the previous
     * resources, then relabels the page.
     */
    private void applyLanguage(final PageUiLanguage.Choice language) {
        pageWords = PageUiLanguage.resources(this, language);
        if (feedbackMode != 0) {
            showFeedback(feedbackMode == 1, feedbackMessage);
        }
        binding.historyFeedbackBack.setText(words(R.string.history_guest_back));
        binding.historyGuestLanguage.setText(words(R.string.age_gate_language));
        binding.historyGuestLanguage.setContentDescription(words(
                R.string.age_gate_language_description));
        ((TextView) findViewById(R.id.history_heading)).setText(words(R.string.history_heading));
        binding.historyGuestHeading.setText(words(R.string.history_guest_heading));
        binding.historyGuestSubtitle.setText(words(R.string.history_guest_subtitle));
        binding.historyGuestHint.setText(words(R.string.history_guest_hint));
        binding.historyGuestBack.setText(words(R.string.history_guest_back));
        ((TextView) findViewById(R.id.history_guest_title)).setText(
                words(R.string.history_guest_title));
        ((TextView) findViewById(R.id.live_history_word_history_guest_body)).setText(
                words(R.string.history_guest_body));
        ((TextView) findViewById(R.id.history_discover_action)).setText(
                words(R.string.library_discover_action));
        ((TextView) findViewById(R.id.history_sign_in_disabled)).setText(
                words(R.string.history_sign_in_disabled));
        ((TextView) findViewById(R.id.live_history_word_history_login_notice)).setText(
                words(R.string.history_login_notice));
        ((TextView) findViewById(R.id.live_history_word_history_market_label)).setText(
                words(R.string.history_market_label));
        ((TextView) findViewById(R.id.live_history_word_history_scope_notice)).setText(
                words(R.string.history_scope_notice));
        ((TextView) findViewById(R.id.history_read)).setText(words(R.string.history_read));
        binding.historyChooseMarket.setText(words(R.string.browse_market_open));
        ((TextView) findViewById(R.id.history_continue_disabled)).setText(
                words(R.string.library_continue_tab));
        ((TextView) findViewById(R.id.history_favorites_action)).setText(
                words(R.string.library_favorites_tab));
        ((TextView) findViewById(R.id.history_selected)).setText(words(R.string.library_history_tab));
        ((TextView) findViewById(R.id.history_more)).setText(words(R.string.history_more));
        binding.historyScopeChange.setText(words(R.string.history_scope_change));
        ((TextView) findViewById(R.id.live_history_word_home_tab_label)).setText(
                words(R.string.home_tab_label));
        ((TextView) findViewById(R.id.live_history_word_discover_tab_label)).setText(
                words(R.string.discover_tab_label));
        ((TextView) findViewById(R.id.live_history_word_rewards_tab_label)).setText(
                words(R.string.rewards_tab_label));
        ((TextView) findViewById(R.id.history_library_label)).setText(
                words(R.string.library_tab_label));
        ((TextView) findViewById(R.id.live_history_word_me_tab_label)).setText(words(R.string.me_tab_label));
        ((TextView) findViewById(R.id.history_market)).setHint(words(R.string.history_market_hint));
        findViewById(R.id.history_home_tab).setContentDescription(words(R.string.home_tab_label));
        findViewById(R.id.history_discover_tab).setContentDescription(words(R.string.discover_tab_label));
        findViewById(R.id.history_rewards_disabled).setContentDescription(words(R.string.rewards_tab_label));
        findViewById(R.id.live_history_word_library_tab_label).setContentDescription(words(R.string.library_tab_label));
        findViewById(R.id.history_me_tab).setContentDescription(words(R.string.me_tab_label));
    }

    /**
     * Format arguments go straight to getString, so the resource's placeholders must match them.
     */
    private String words(int resourceId, Object... args) {
        Resources current = pageWords == null ? getResources() : pageWords;
        return current.getString(resourceId, args);
    }

    /**
     * The first entry in the user's locale list whose language is en, zh, es or pt wins, mapped to
     * a region tag; with no match the result is en-US. Example: for [fr-FR, pt-PT, en-US], fr is
     * skipped and pt gives "pt-BR".
     */
    private String metadataLocale() {
        LocaleList locales = getResources().getConfiguration().getLocales();
        for (int i = 0; i < locales.size(); i++) {
            String language = locales.get(i).getLanguage();
            if ("en".equals(language)) {
                return "en-US";
            }
            if ("zh".equals(language)) {
                return "zh-CN";
            }
            if ("es".equals(language)) {
                return "es";
            }
            if ("pt".equals(language)) {
                return "pt-BR";
            }
        }
        return "en-US";
    }

    /**
     * leave runs before startActivity, so this page's read and posters stop. For Home, CLEAR_TOP
     * with SINGLE_TOP reuses an existing instance, and this page then finishes.
     */
    private void navigate(final Class<? extends Activity> target, final boolean clearToHome) {
        synchronized (lifecycleLock) {
            if (!visible || closing || isFinishing() || isDestroyed()) {
                return;
            }
        }
        Intent intent = new Intent(this, target);
        if (clearToHome) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        leave();
        startActivity(intent);
        if (clearToHome) {
            finish();
        }
    }
}
