/*
 * Mounts a swipeable recommendation feed over a host FrameLayout, hiding the host's visible
 * children until close, and drives it from the main thread while two single-thread executors run
 * the blocking reads. reload fetches the first page on worker (and, when resuming a retained card,
 * further pages) and posts the result back; showSelected then retires the previous playback
 * controller, resolves the chosen item's navigation and mounts a member or guest controller in the
 * media frame. advance and more page through the traversal on the pages executor. Every posted
 * callback rechecks a captured generation, card revision and session revision through current, so
 * a reload, pause, session change or close makes stale results drop silently. The host must
 * forward tab visibility, activity results, pause, stop, resume and close.
 */
package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.attributionentryworkspace.UiObservations;
import com.drabedex.viewer.data.GuestIdentityClient;
import com.drabedex.viewer.preferences.BrowseMarketPreference;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.ui.GuestIdentityPlaybackActivity;
import com.drabedex.viewer.ui.NativePlaybackActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Apart from the volatile fields, state changes happen in main-thread code: the constructor, host
 * callbacks, click listeners and ui.post bodies. Worker tasks hand their results back through
 * ui.post and publish readers only through the volatile runtime and pageRuntime.
 */
public final class RecommendationWorkspace implements AutoCloseable {
    /**
     * Host hooks for guest sessions. recoverExpiredGuestAdmission is asked after a qualifying
     * guest rejection, and a false result shows the unavailable message. allowNextGuestRecovery is
     * called after a successful guest load and when a guest taps retry.
     */
    public interface GuestAdmissionHost {
        boolean recoverExpiredGuestAdmission();

        void allowNextGuestRecovery();
    }

    /**
     * Allows one attempt per guest value. begin returns true only when a non-null guest differs
     * from the last accepted one: begin("a") gives true, a second begin("a") gives false, and
     * begin("b") gives true again. reset forgets the last value, so the same guest may try again.
     */
    public static final class GuestAdmissionRecovery {
        private String attemptedGuest;

        public boolean begin(String guest) {
            if (guest == null || guest.equals(attemptedGuest)) {
                return false;
            }
            attemptedGuest = guest;
            return true;
        }

        public void reset() {
            attemptedGuest = null;
        }
    }

    private final Activity activity;
    private final FrameLayout home;
    /**
     * Kept in a field so close can remove exactly this listener instance from home.
     */
    private final View.OnLayoutChangeListener layout;
    /**
     * Checked by refresh, reload, onHostResume and every current call; when it returns false, work
     * stops without clearing the screen.
     */
    private final BooleanSupplier admitted;
    private final GuestAdmissionHost guestAdmission;
    /**
     * True selects the member reader and native player, false the guest reader and guest player;
     * it also decides whether cancelled futures are interrupted.
     */
    private final boolean user;
    /**
     * Source of every displayed string and of the display locale that showLanguage uses.
     */
    private final Resources words;
    /**
     * Serial executor for the first-page load, refresh waits, card navigation, watch resolution
     * and share queries, so these tasks never run concurrently.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Separate serial executor for follow-on pages, so paging does not queue behind card work on
     * worker.
     */
    private final ExecutorService pages = Executors.newSingleThreadExecutor();
    /**
     * Host children that were visible at mount; close makes each of them visible again.
     */
    private final List<View> hidden = new ArrayList<>();

    private final FrameLayout media;
    private final RecommendationPresentation presentation;
    private final FrameLayout root;
    private final TextView heading;
    private final TextView language;
    private final TextView source;
    private final TextView status;
    private final Button find;
    private final Button balance;
    private final Button chooseMarket;
    private final Button watch;
    private final Button share;
    private final Button retry;

    /**
     * Only player is assigned when user is true and only guestPlayer when it is false, so each
     * workspace only ever mounts one kind of controller.
     */
    private NativePlaybackController player;
    private GuestPlaybackController guestPlayer;

    /**
     * Reader that owns the current first-page request. It is volatile because the reload worker
     * publishes it and the session observer closes it from its own callback.
     */
    private volatile RecommendationReader runtime;
    /**
     * Reader of the page fetch in flight, published so stopPages and a session change can close it
     * mid-query.
     */
    private volatile RecommendationReader pageRuntime;
    private final RecommendationTraversal traversal = new RecommendationTraversal();
    private final RecommendationNavigationLease navigationLease =
            new RecommendationNavigationLease();
    private AutoCloseable observation;
    /**
     * Latest task submitted to worker by reload, refresh, showSelected or resolveWatch; it is
     * cancelled when a newer one supersedes it.
     */
    private Future<?> pending;
    private Future<?> pagePending;
    /**
     * Index into traversal.items() of the card on screen.
     */
    private int selected;
    /**
     * Set just before a watch screen is launched. The next reload reads and clears it, and then
     * re-selects the retained card through showSelected instead of resuming it in place.
     */
    private boolean returningFromWatch;
    /**
     * Navigation resolved for the selected card. It stays null until resolution finishes, and
     * openWatch does nothing while it is null.
     */
    private ViewerRecommendationRuntime.Navigation watchDestination;
    /**
     * Identity of the mounted card. reload(true) keeps it only while it still belongs to the live
     * controller and session revision.
     */
    private RecommendationMountedCard mountedCard;
    /**
     * Request id from the activated runtime, passed to every query, navigation, watch and share
     * call.
     */
    private long request;
    /**
     * Token from traversal.activate; traversal.current(traversalRequest) fails once a reload or
     * session change retires it.
     */
    private long traversalRequest;
    private String market;
    private String locale;
    /**
     * True only while the market-required message is shown; the watch button then opens market
     * choice instead of playback.
     */
    private boolean marketRequired;
    /**
     * True from the start of a page fetch until its result or failure is handled, or until
     * stopPages runs; meanwhile advance queues swipes instead of paging.
     */
    private boolean pageInFlight;
    /**
     * Blocks swipes while a card is being replaced or after playback failed to recover. It is
     * cleared once the old controller settles or the new card's workspace is ready.
     */
    private boolean navigationBlocked;
    /**
     * Index the guest or native controller was mounted for, or -1 when none was. showSelected
     * restores selected to it when a replacement fails, and openTitle compares it with selected.
     */
    private int activeGuestIndex = -1;
    private int activeNativeIndex = -1;
    /**
     * Swipe direction remembered during a page fetch and replayed after the page is appended
     * without changing selection; 0 means no swipe is queued.
     */
    private int queuedPageDirection;
    /**
     * elapsedRealtime of the last reload, used as the base for debug startup timings; while it is
     * 0, timings log as 0.
     */
    private long startupBaseAt;
    /**
     * True from a watch tap until the watch launch finishes, fails or a new card is shown; it
     * blocks swipes and a second watch tap.
     */
    private boolean openingWatch;
    private volatile boolean closed;
    private volatile boolean suspended;
    /**
     * Bumped by reload, refresh, pause, close and session changes. Callbacks capture it and drop
     * their result once it has moved.
     */
    private volatile long generation;
    /**
     * Session revision seen at the last reload; current fails as soon as SessionPairChanges
     * reports a different one.
     */
    private volatile long sessionRevision;
    /**
     * Bumped whenever the mounted card is replaced or retired, so callbacks bound to an older card
     * are ignored.
     */
    private volatile long cardRevision;
    private boolean tabVisible = true;
    private final RefreshAttempt refreshAttempt = new RefreshAttempt();
    /**
     * Retirement future of the last destroyed controller. It starts completed, so a first card or
     * a watch tap with nothing mounted does not wait.
     */
    private CompletableFuture<Void> retirement = CompletableFuture.completedFuture(null);
    /**
     * Retirement already started for transitionOwner during a card change, reused when another
     * swipe arrives before the replacement mounts.
     */
    private CompletableFuture<Void> transitionRetirement;
    private Object transitionOwner;
    /**
     * Navigation bar state saved when the actions panel opens and restored when it closes.
     */
    private int navigationVisibility;
    private int navigationAccessibility;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Builds the presentation, wires the buttons, hides the host's visible children, attaches the
     * feed to home, subscribes to session changes and starts the first refresh. Throws
     * IllegalArgumentException when activity, home, navigation, admitted or a host callback is
     * null.
     */
    private RecommendationWorkspace(Activity activity, FrameLayout home, View navigation,
                                    Resources words, BooleanSupplier admitted,
                                    GuestAdmissionHost guestAdmission, boolean user,
                                    Runnable search, Runnable account, Runnable market) {
        // Re-lays out only when the size changes: moving from bounds (0,0,100,200) to
        // (10,0,110,200) keeps width 100 and height 200, so size is skipped.
        this.layout = (v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) {
                size();
            }
        };
        if (activity == null || home == null || navigation == null || admitted == null
                || search == null || account == null || market == null) {
            throw new IllegalArgumentException("Missing original Home host");
        }
        this.activity = activity;
        this.home = home;
        this.admitted = admitted;
        this.guestAdmission = guestAdmission;
        this.user = user;
        this.words = words;
        // Captures the session revision before the first load, so current compares against it.
        this.sessionRevision = SessionPairChanges.revision();

        // The media frame calls advance for swipes and canNavigate to decide whether a swipe is
        // allowed.
        media = new RecommendationFeedMedia(activity, this::advance, this::canNavigate);
        media.setTag("viewer.recommendation.media");
        presentation = new RecommendationPresentation(activity, media);
        root = presentation.root;
        // While the actions panel is shown, the navigation view is gone and hidden from
        // accessibility; closing the panel puts back the saved visibility and importance.
        presentation.onActionsChanged(shown -> {
            if (shown) {
                navigationVisibility = navigation.getVisibility();
                navigationAccessibility = navigation.getImportantForAccessibility();
                navigation.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                navigation.setVisibility(View.GONE);
            } else {
                navigation.setVisibility(navigationVisibility);
                navigation.setImportantForAccessibility(navigationAccessibility);
            }
        });
        heading = presentation.heading;
        language = presentation.language;
        source = presentation.source;
        status = presentation.status;
        find = presentation.find;
        balance = presentation.balance;
        chooseMarket = presentation.chooseMarket;
        watch = presentation.watch;
        share = presentation.share;
        retry = presentation.retry;
        // Each host action is ignored unless current(generation) holds, so taps while paused,
        // closed, ending or after a session change do nothing.
        find.setOnClickListener(v -> {
            if (current(generation)) {
                search.run();
            }
        });
        balance.setOnClickListener(v -> {
            if (current(generation)) {
                presentation.showActions(false);
                account.run();
            }
        });
        chooseMarket.setOnClickListener(v -> {
            if (current(generation)) {
                presentation.showActions(false);
                market.run();
            }
        });
        // The error panel's buttons forward to the main buttons, so the same checks apply.
        presentation.errorRegion.setOnClickListener(v -> chooseMarket.performClick());
        presentation.errorRetry.setOnClickListener(v -> retry.performClick());
        presentation.errorSearch.setOnClickListener(v -> find.performClick());
        retry.setTag("viewer.recommendation.retry");
        watch.setTag("viewer.recommendation.watch");
        share.setTag("viewer.recommendation.share");
        // In the market-required state the watch button opens market choice; otherwise openWatch
        // applies its own checks.
        watch.setOnClickListener(v -> {
            if (marketRequired) {
                if (current(generation)) {
                    market.run();
                }
            } else {
                openWatch();
            }
        });
        // Retry closes the actions panel, lets a guest try recovery again, then refreshes; refresh
        // itself returns early when paused, closed or not admitted.
        retry.setOnClickListener(v -> {
            presentation.showActions(false);
            if (!user && current(generation)) {
                guestAdmission.allowNextGuestRecovery();
            }
            refresh();
        });
        share.setOnClickListener(v -> shareSelected());
        // Share stays disabled until a card's workspace reports ready.
        share.setEnabled(false);
        applyWords();

        // Only visible children are hidden, so close restores exactly those.
        for (int index = 0; index < home.getChildCount(); index += 1) {
            View child = home.getChildAt(index);
            if (child.getVisibility() == View.VISIBLE) {
                hidden.add(child);
                child.setVisibility(View.GONE);
            }
        }
        // Passes the top system inset to the actions area so it clears the status bar.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            presentation.actionInsets(insets.getSystemWindowInsetTop(), 0);
            return insets;
        });
        // -1 is MATCH_PARENT, so the feed fills home in both directions.
        home.addView(root, new FrameLayout.LayoutParams(-1, -1));
        home.addOnLayoutChangeListener(layout);
        root.requestApplyInsets();
        size();
        // On a session change the readers are closed at once from the observer callback. The UI
        // reset is posted to the front of the main queue, so the generation bump lands before
        // already-queued callbacks, which then fail current.
        observation = SessionPairChanges.observe(() -> {
            RecommendationReader owner = runtime;
            if (owner != null) {
                owner.close();
            }
            RecommendationReader paging = pageRuntime;
            if (paging != null) {
                paging.close();
            }
            ui.postAtFrontOfQueue(() -> {
                if (!closed) {
                    generation += 1;
                    traversal.retire();
                    stopPages();
                    clear(R.string.recommendation_unavailable);
                }
            });
        });
        // Starts the first load; with no guest player mounted this goes straight to reload(false).
        refresh();
    }

    /**
     * Static entry point; the workspace attaches itself to home and starts loading as part of
     * construction.
     */
    public static RecommendationWorkspace mount(
            Activity activity, FrameLayout home, View navigation, Resources words,
            BooleanSupplier admitted, GuestAdmissionHost guestAdmission, boolean user, Runnable search,
            Runnable account, Runnable market) {
        return new RecommendationWorkspace(
                activity, home, navigation, words, admitted, guestAdmission, user,
                search, account, market);
    }

    /**
     * Creates a new reader for each load or page fetch: the viewer runtime for members, the guest
     * runtime for guests.
     */
    private RecommendationReader reader() throws Exception {
        return user ? new ViewerRecommendationRuntime(activity)
                : new GuestRecommendationRuntime(activity);
    }

    /**
     * Returns false while closed or paused; otherwise it returns whatever the presentation reports
     * for dismissing its actions panel.
     */
    public boolean dismissActions() {
        return !closed && !suspended && presentation.dismissActions();
    }

    /**
     * Converts dp to pixels with the display density: 16 at density 2.75 gives round(44.0) = 44.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Ignored after close, when root has already been removed from home.
     */
    private void size() {
        if (!closed) {
            presentation.layout(home.getWidth(), home.getHeight());
        }
    }

    /**
     * The gate every deferred callback uses. It fails when the workspace is closed or paused, a
     * newer generation started, the session revision changed, the activity is finishing or
     * destroyed, or admission was withdrawn.
     */
    private boolean current(long expected) {
        return !closed && !suspended && expected == generation
                && sessionRevision == SessionPairChanges.revision()
                && !activity.isFinishing() && !activity.isDestroyed() && admitted.getAsBoolean();
    }

    /**
     * Snapshots every token for the selected native card and registers two callbacks: the first
     * video frame clears the poster, and workspace readiness clears the status and re-enables
     * watch, share and swipes. Returns early for guests, or when no player or runtime exists, or
     * when selected is out of range.
     */
    private void bindNativeWorkspaceReady() {
        long page = generation;
        long card = cardRevision;
        long readRequest = request;
        long selectedTraversal = traversalRequest;
        long pair = sessionRevision;
        NativePlaybackController owner = player;
        RecommendationReader reader = runtime;
        int index = selected;
        List<RecommendationPage.Item> items = traversal.items();
        if (!user || owner == null || reader == null || index < 0
                || index >= items.size()) {
            return;
        }
        RecommendationPage.Item item = items.get(index);
        // Clearing the poster only needs the same page, card, player and index; the stricter
        // checks guard the control state below.
        owner.whenHostVideoFrame(() -> {
            if (current(page) && card == cardRevision && player == owner
                    && selected == index) {
                presentation.poster.clear();
            }
        });
        owner.whenHostWorkspaceReady(() -> {
            // Readiness is ignored if any snapshot moved, for example after a reload, a page
            // retirement or a new selection, or while a watch launch is pending.
            if (!current(page) || openingWatch || card != cardRevision
                    || runtime != reader || request != readRequest
                    || traversalRequest != selectedTraversal
                    || !traversal.current(selectedTraversal)
                    || sessionRevision != pair
                    || player != owner || selected != index) {
                return;
            }
            List<RecommendationPage.Item> current = traversal.items();
            // The item is compared by reference, not by id, so it must be the very object that was
            // selected.
            if (index >= current.size() || current.get(index) != item) {
                return;
            }
            status.setText("");
            navigationBlocked = false;
            watch.setEnabled(true);
            share.setEnabled(true);
        });
    }

    /**
     * Guest counterpart of bindNativeWorkspaceReady, checked against guestPlayer. It is also
     * re-run after a failed guest retirement, so controls come back once the card recovers.
     */
    private void bindGuestWorkspaceReady() {
        long page = generation;
        long card = cardRevision;
        long readRequest = request;
        long selectedTraversal = traversalRequest;
        long pair = sessionRevision;
        GuestPlaybackController owner = guestPlayer;
        RecommendationReader reader = runtime;
        int index = selected;
        List<RecommendationPage.Item> items = traversal.items();
        if (user || owner == null || reader == null || index < 0
                || index >= items.size()) {
            return;
        }
        RecommendationPage.Item item = items.get(index);
        owner.whenHostVideoFrame(() -> {
            if (current(page) && card == cardRevision && guestPlayer == owner
                    && selected == index) {
                presentation.poster.clear();
            }
        });
        owner.whenHostWorkspaceReady(() -> {
            if (!current(page) || openingWatch || card != cardRevision
                    || runtime != reader || request != readRequest
                    || traversalRequest != selectedTraversal
                    || !traversal.current(selectedTraversal)
                    || sessionRevision != pair
                    || guestPlayer != owner || selected != index) {
                return;
            }
            List<RecommendationPage.Item> current = traversal.items();
            if (index >= current.size() || current.get(index) != item) {
                return;
            }
            status.setText("");
            navigationBlocked = false;
            watch.setEnabled(true);
            share.setEnabled(true);
        });
    }

    /**
     * Tears down whichever controller is mounted and resets card state. cardRevision is bumped so
     * callbacks bound to the old card stop matching. Each controller is paused and stopped, and
     * its retirement future is stored in retirement before onDestroy. The media frame is emptied;
     * later card changes and openWatch wait on that future when no controller is left.
     */
    private void retirePlayer() {
        navigationBlocked = false;
        transitionRetirement = null;
        transitionOwner = null;
        presentation.poster.clear();
        watchDestination = null;
        openingWatch = false;
        mountedCard = null;
        cardRevision += 1;
        NativePlaybackController old = player;
        player = null;
        if (old != null) {
            old.onPause();
            old.onStop();
            retirement = old.originalRetirement();
            old.onDestroy();
        }
        GuestPlaybackController guest = guestPlayer;
        guestPlayer = null;
        if (guest != null) {
            guest.onPause();
            guest.onStop();
            retirement = guest.originalRetirement();
            guest.onDestroy();
        }
        media.removeAllViews();
    }

    /**
     * Abandons any page fetch. It retires the lease so a late result fails mayAppend, closes the
     * page reader and cancels the task, then resets pageInFlight and the queued swipe. Guests
     * cancel without interrupting the running task; members cancel with interruption.
     */
    private void stopPages() {
        pageInFlight = false;
        queuedPageDirection = 0;
        if (!user) {
            navigationLease.retire();
            RecommendationReader old = pageRuntime;
            pageRuntime = null;
            if (old != null) {
                old.close();
            }
            if (pagePending != null) {
                pagePending.cancel(false);
            }
            pagePending = null;
            return;
        }
        navigationLease.retire();
        if (pagePending != null) {
            pagePending.cancel(true);
        }
        pagePending = null;
        RecommendationReader old = pageRuntime;
        pageRuntime = null;
        if (old != null) {
            old.close();
        }
    }

    /**
     * Shows a message in place of a card and retires the player. The error panel appears for the
     * unavailable, empty and unconfigured messages. The watch button becomes an enabled market
     * button only for the market-required message. Root becomes visible unless paused.
     */
    private void clear(int message) {
        retirePlayer();
        media.setVisibility(View.VISIBLE);
        marketRequired = message == R.string.recommendation_market_required;
        presentation.marketRequired(marketRequired);
        presentation.showRecommendationError(
                message == R.string.recommendation_unavailable
                        || message == R.string.recommendation_empty
                        || message == R.string.recommendation_unconfigured,
                message);
        watch.setText(words.getString(marketRequired
                ? R.string.browse_market_open : R.string.recommendation_play));
        showTitle(null);
        language.setText("");
        source.setText("");
        status.setText(words.getString(message));
        watch.setEnabled(marketRequired);
        share.setEnabled(false);
        if (!suspended) {
            root.setVisibility(View.VISIBLE);
        }
    }

    /** Retains current recommendations while guest refresh retires its consumer. */
    public void refresh() {
        // Returns before touching the UI when closed, paused or not admitted.
        if (closed || suspended || !admitted.getAsBoolean()) {
            return;
        }
        presentation.showRecommendationError(false, R.string.recommendation_unavailable);
        // Without a guest player this is a plain reload. With one, the guest controller is paused
        // and stopped first, and the reload waits for its retirement, so the list stays on screen
        // meanwhile.
        if (guestPlayer == null) {
            reload(false);
            return;
        }
        // Only one such wait may run; a second tap while it is pending returns here without
        // effect.
        Object attempt = refreshAttempt.begin();
        if (attempt == null) {
            return;
        }
        // Bumping the generation now makes pending card and page callbacks stop applying while the
        // guest retires.
        long page = generation + 1;
        generation = page;
        long card = cardRevision;
        GuestPlaybackController prior = guestPlayer;
        navigationBlocked = true;
        stopPages();
        if (pending != null) {
            pending.cancel(user);
        }
        prior.onPause();
        prior.onStop();
        CompletableFuture<Void> settled = prior.originalRetirement();
        watch.setEnabled(false);
        share.setEnabled(false);
        status.setText(words.getString(R.string.recommendation_loading));
        // Waits for the retirement off the main thread; a failed retirement still leads to the
        // reload check.
        pending = worker.submit(() -> {
            try {
                settled.get();
            } catch (Exception ignored) {
                // A failed retirement still proceeds to the reload.
            }
            ui.post(() -> {
                // finish is evaluated first, so the attempt is released even when the later checks
                // fail and no reload happens.
                if (refreshAttempt.finish(attempt) && current(page)
                        && card == cardRevision && guestPlayer == prior) {
                    reload(false);
                }
            });
        });
    }

    /**
     * Starts a new load generation: closes the old runtime, stops paging and cancels pending work,
     * then either clears the screen or, with retain, keeps the mounted card hidden under a loading
     * status. The worker reads the UI language, fonts and market, activates a reader and fetches
     * the first page; when resuming, it keeps fetching until the retained drama appears. The main
     * thread feeds the pages into the traversal and picks the card to show.
     */
    private void reload(boolean retain) {
        // Any explicit reload or visibility cycle supersedes the keyed attempt.
        refreshAttempt.retire();
        if (closed || suspended || !admitted.getAsBoolean()) {
            return;
        }
        // retain only keeps a card that still belongs to the live controller and the current
        // session revision; otherwise retained is null and the screen is cleared.
        RecommendationMountedCard mounted = retain ? mountedCard : null;
        String retained = mounted != null
                && mounted.belongsTo(player, guestPlayer, SessionPairChanges.revision())
                ? mounted.drama : null;
        // Read and cleared before any early exit below, so a watch return affects only the next
        // reload that gets this far.
        boolean fromWatch = returningFromWatch;
        returningFromWatch = false;
        startupBaseAt = SystemClock.elapsedRealtime();
        startupStage("reload");
        long page = generation + 1;
        generation = page;
        sessionRevision = SessionPairChanges.revision();
        traversal.retire();
        stopPages();
        if (pending != null) {
            pending.cancel(user);
        }
        RecommendationReader old = runtime;
        if (old != null) {
            old.close();
        }
        runtime = null;
        if (retained == null) {
            clear(R.string.recommendation_loading);
        } else {
            // INVISIBLE keeps the media frame laid out while the retained controller stays mounted
            // behind the loading status.
            media.setVisibility(View.INVISIBLE);
            presentation.poster.clear();
            showTitle(null);
            language.setText("");
            source.setText("");
            status.setText(words.getString(R.string.recommendation_loading));
            watch.setEnabled(false);
            share.setEnabled(false);
            root.setVisibility(View.VISIBLE);
        }
        String resumeId = retained;
        pending = worker.submit(() -> {
            RecommendationReader owner = null;
            try {
                // An unreadable language choice is thrown as Unavailable and ends in the outer
                // catch, which shows the unavailable message.
                PageUiLanguage.Choice choice =
                        PageUiLanguage.readOnWorker(activity.getApplicationContext());
                if (!choice.readable) {
                    throw new ViewerRecommendationRuntime.Unavailable();
                }
                Typeface[] faces = RecommendationPresentation.readFonts(
                        activity.getApplicationContext());
                // Fonts are read on the worker but applied on the main thread, and only while this
                // load is current.
                ui.post(() -> {
                    if (current(page)) {
                        presentation.fonts(faces);
                        applyWords();
                    }
                });
                String selectedMarket = new BrowseMarketPreference(
                        activity.getApplicationContext()).read();
                // An invalid market posts the market-required state and stops before any reader is
                // created.
                if (!RecommendationPage.market(selectedMarket)) {
                    ui.post(() -> {
                        if (current(page)) {
                            clear(R.string.recommendation_market_required);
                        }
                    });
                    return;
                }
                // The generation can move while the reader activates, so a superseded reader is
                // closed here instead of being published.
                owner = reader();
                long selectedRequest = owner.activate();
                if (!current(page)) {
                    owner.close();
                    return;
                }
                runtime = owner;
                RecommendationPage result;
                try {
                    result = owner.query(selectedRequest,
                            selectedMarket, choice.tag, "", "");
                    startupStage("recommendations");
                } catch (GuestIdentityClient.Failure failure) {
                    if (user || !requiresNewGuestAdmission(failure)) {
                        throw failure;
                    }
                    owner.close();
                    ui.post(() -> {
                        if (current(page) && !guestAdmission.recoverExpiredGuestAdmission()) {
                            clear(R.string.recommendation_unavailable);
                        }
                    });
                    return;
                }
                RecommendationReader ready = owner;
                List<RecommendationPage> pages = new ArrayList<>();
                pages.add(result);
                // Resuming also requires the retained card's market and language to match this
                // load; mounted is non-null whenever resumeId is.
                boolean mayResume = resumeId != null
                        && mounted.matches(selectedMarket, choice.tag);
                HashSet<String> cursors = new HashSet<>();
                // Fetches up to 10 pages in total while the retained drama is still missing: if it
                // sits on page 3, pages 1 to 3 are fetched and the loop stops. A cursor seen twice
                // is reported as unavailable rather than looped over.
                while (mayResume && result.configured && !contains(result, resumeId)
                        && result.nextCursor != null && pages.size() < 10) {
                    if (!cursors.add(result.nextCursor)) {
                        throw new ViewerRecommendationRuntime.Unavailable();
                    }
                    result = owner.query(selectedRequest, selectedMarket, choice.tag,
                            result.nextCursor, "");
                    pages.add(result);
                }
                // Applied only if this load is still current and its reader is still runtime;
                // otherwise the reader is closed in the else branch, since nothing else owns it.
                ui.post(() -> {
                    if (current(page) && runtime == ready) {
                        market = selectedMarket;
                        locale = choice.tag;
                        request = selectedRequest;
                        traversalRequest = traversal.activate(market, locale);
                        // Pages are fed in order, with index > 0 marking appended pages; any
                        // rejected page clears the screen.
                        for (int index = 0; index < pages.size(); index += 1) {
                            traversal.begin(traversalRequest);
                            if (!traversal.accept(traversalRequest,
                                    pages.get(index), index > 0)) {
                                clear(R.string.recommendation_unavailable);
                                return;
                            }
                        }
                        if (!user) {
                            guestAdmission.allowNextGuestRecovery();
                        }
                        selected = 0;
                        applyWords();
                        List<RecommendationPage.Item> fresh = traversal.items();
                        // Whether the feed is configured is judged from the first page only.
                        if (!pages.get(0).configured) {
                            clear(R.string.recommendation_unconfigured);
                        } else if (fresh.isEmpty()) {
                            clear(R.string.recommendation_empty);
                        } else {
                            // keep is the retained drama's index in the new list, or -1 when it is
                            // absent or resuming was not allowed.
                            int keep = -1;
                            if (mayResume) {
                                for (int index = 0; index < fresh.size(); index += 1) {
                                    if (resumeId.equals(fresh.get(index).id)) {
                                        keep = index;
                                        break;
                                    }
                                }
                            }
                            // After a watch screen, the retained card is rebuilt through
                            // showSelected rather than resumed in place.
                            if (keep >= 0 && fromWatch) {
                                selected = keep;
                                showSelected();
                            } else if (keep >= 0 && (player != null || guestPlayer != null)) {
                                selected = keep;
                                if (player != null) {
                                    activeNativeIndex = keep;
                                }
                                if (guestPlayer != null) {
                                    activeGuestIndex = keep;
                                }
                                RecommendationPage.Item item = fresh.get(keep);
                                presentation.poster.show(item.id, market, locale);
                                showTitle(item);
                                showLanguage(item.originalLanguage);
                                source.setText(words.getString(R.string.recommendation_source));
                                status.setText("");
                                watch.setEnabled(true);
                                media.setVisibility(View.VISIBLE);
                                root.setVisibility(View.VISIBLE);
                                if (player != null) {
                                    player.resumeVisibleCard();
                                    bindNativeWorkspaceReady();
                                }
                                if (guestPlayer != null) {
                                    guestPlayer.resumeVisibleCard();
                                    bindGuestWorkspaceReady();
                                }
                                share.setEnabled(true);
                            } else {
                                showSelected();
                            }
                        }
                    } else {
                        ready.close();
                    }
                });
            } catch (Exception error) {
                // Any failure closes the reader it created and shows the unavailable message if
                // this load is still current.
                if (owner != null) {
                    owner.close();
                }
                ui.post(() -> {
                    if (current(page)) {
                        clear(R.string.recommendation_unavailable);
                    }
                });
            }
        });
    }

    /** Whether a rejected guest proof can be recovered by a new admission. */
    static boolean requiresNewGuestAdmission(GuestIdentityClient.Failure failure) {
        // Only the REJECTED kind with one of these three codes qualifies; any other kind or code
        // returns false.
        return failure.kind == GuestIdentityClient.Kind.REJECTED
                && (failure.code == 10101
                || failure.code == 11301
                || failure.code == 11302);
    }

    /**
     * Matches by id within one page; the resume loop uses it to stop once the drama appears.
     */
    private static boolean contains(RecommendationPage page, String id) {
        for (RecommendationPage.Item item : page.items) {
            if (id.equals(item.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reapplies all heading and button text; the watch label depends on marketRequired, so it is
     * called again after that flag changes.
     */
    private void applyWords() {
        heading.setText(words.getString(R.string.recommendation_title));
        find.setText(words.getString(R.string.catalog_search_action));
        balance.setText(words.getString(R.string.account_balance_entry));
        chooseMarket.setText(words.getString(R.string.browse_market_title));
        watch.setText(words.getString(marketRequired
                ? R.string.browse_market_open : R.string.recommendation_play));
        share.setText(words.getString(R.string.recommendation_share));
        retry.setText(words.getString(R.string.recommendation_retry));
        presentation.words(words);
    }

    /**
     * Names the original language in the UI's first locale: tag "ko" shown in an English UI gives
     * "Korean". A tag whose display name is empty falls back to the raw tag.
     */
    private void showLanguage(String original) {
        Locale display = words.getConfiguration().getLocales().get(0);
        String human = Locale.forLanguageTag(original).getDisplayLanguage(display);
        language.setText(words.getString(R.string.recommendation_original_chip,
                human.isEmpty() ? original : human));
    }

    /**
     * Swipes are allowed only while current, with no watch launch pending, no card replacement
     * blocking, the actions panel closed, the traversal token live and selected in range.
     */
    private boolean canNavigate() {
        int size = traversal.items().size();
        return current(generation) && !openingWatch && !navigationBlocked
                && !presentation.actionsShown()
                && traversal.current(traversalRequest)
                && selected >= 0 && selected < size;
    }

    /**
     * Moves the selection by delta using RecommendationFeedNavigation.target, which also reports
     * when another page is needed. While a page is loading, a move to another loaded index happens
     * at once and a swipe that cannot move is remembered for replay.
     */
    private void advance(int delta) {
        if (!canNavigate()) {
            return;
        }
        if (BuildConfig.DEBUG) {
            Log.i("SwipePlaybackQoE", new StringBuilder()
                    .append("event=feed_swipe identity=")
                    .append(user ? "member" : "guest")
                    .append(" source=")
                    .append(watchDestination == null ? "none"
                            : watchDestination.episode)
                    .append(" direction=")
                    .append(delta)
                    .toString());
        }
        List<RecommendationPage.Item> items = traversal.items();
        // The last argument says whether a further page exists, which lets target ask for one at
        // the end of the list.
        int target = RecommendationFeedNavigation.target(
                selected, items.size(), delta,
                traversal.cursor(traversalRequest) != null);
        if (pageInFlight) {
            // Records the user's action; the arriving page checks it through mayChangeSelection
            // before moving the selection itself.
            navigationLease.selected();
            // Keeps delta only when the swipe could not move (negative or unchanged target); a
            // real move clears the queue to 0.
            queuedPageDirection = target < 0
                    || target == selected ? delta : 0;
            if (target >= 0 && target != selected) {
                selected = target;
                showSelected();
            }
            return;
        }
        // -2 and -3 ask for another page; -3 also moves to its last item.
        if (target == -2) {
            more(false);
            return;
        }
        if (target == -3) {
            more(true);
            return;
        }
        if (target >= 0 && target != selected) {
            selected = target;
            showSelected();
        } else if (target == selected) {
            status.setText("");
        }
    }

    /**
     * Fetches the next page with a new reader on the pages executor. traversal.begin and a lease
     * ticket must both be obtained first. On the main thread the page is appended only if the
     * ticket may still append, and the selection moves only if mayChangeSelection allows it. With
     * toLast, pages keep chaining while a cursor remains, then selection moves to the afterPage
     * target.
     */
    private void more(boolean toLast) {
        long page = generation;
        RecommendationReader owner = runtime;
        String cursor = traversal.cursor(traversalRequest);
        if (owner == null || cursor == null || !traversal.begin(traversalRequest)) {
            return;
        }
        RecommendationNavigationLease.Page ticket = navigationLease.beginPage();
        if (ticket == null) {
            // No page lease is available; release the traversal.
            traversal.moreFailed(traversalRequest);
            return;
        }
        pageInFlight = true;
        status.setText(words.getString(R.string.recommendation_loading));
        pagePending = pages.submit(() -> {
            RecommendationReader reader = null;
            try {
                reader = reader();
                // Published so stopPages or a session change can close it mid-query.
                pageRuntime = reader;
                long lease = reader.activate();
                // A superseded generation is thrown as Unavailable, which takes the failure path
                // below.
                if (!current(page)) {
                    throw new ViewerRecommendationRuntime.Unavailable();
                }
                RecommendationPage result =
                        reader.query(lease, market, locale, cursor, "");
                ui.post(() -> {
                    // runtime == owner ties the page to the reader that was current when paging
                    // began; a reload in between discards it.
                    if (current(page) && runtime == owner
                            && navigationLease.mayAppend(ticket)) {
                        boolean change = navigationLease.mayChangeSelection(ticket);
                        int prior = traversal.items().size();
                        boolean accepted = traversal.accept(
                                traversalRequest, result, true, !change);
                        // The ticket is completed and pageInFlight cleared before any branching,
                        // so later exits cannot leave a fetch marked in flight.
                        navigationLease.complete(ticket);
                        pageInFlight = false;
                        int queued = queuedPageDirection;
                        queuedPageDirection = 0;
                        if (!accepted) {
                            if (change) {
                                clear(R.string.recommendation_unavailable);
                            }
                            return;
                        }
                        // When the selection may not change, a swipe queued during the fetch is
                        // replayed now that the page is in the list.
                        if (!change) {
                            if (queued != 0) {
                                advance(queued);
                            }
                            return;
                        }
                        // Keeps chaining pages while a cursor remains, so the jump lands on the
                        // real last item.
                        if (toLast && traversal.cursor(traversalRequest) != null) {
                            more(true);
                            return;
                        }
                        int count = traversal.items().size();
                        // prior is the count before appending, so afterPage can pick the first new
                        // item or, with toLast, the last one.
                        int target = RecommendationFeedNavigation.afterPage(
                                prior, count, toLast);
                        if (count == 0) {
                            clear(R.string.recommendation_empty);
                        } else if (target != selected) {
                            selected = target;
                            showSelected();
                        } else {
                            status.setText("");
                        }
                    }
                });
            } catch (Exception ignored) {
                // Only the lease that still owns the page reports the failure.
                ui.post(() -> {
                    if (current(page) && runtime == owner
                            && navigationLease.mayAppend(ticket)) {
                        // On failure the traversal is released and the queued swipe dropped; the
                        // message appears only if the selection was still the page's to change.
                        boolean change = navigationLease.mayChangeSelection(ticket);
                        traversal.moreFailed(traversalRequest);
                        navigationLease.complete(ticket);
                        pageInFlight = false;
                        queuedPageDirection = 0;
                        if (change) {
                            status.setText(words.getString(R.string.recommendation_unavailable));
                        }
                    }
                });
            }
            finally {
                // The page reader is closed in every case, and pageRuntime is cleared only if it
                // still points to this reader, so a newer fetch's reader is kept.
                if (reader != null) reader.close();
                if (pageRuntime == reader) {
                    pageRuntime = null;
                }
            }
        });
    }

    /**
     * Binds the title control to item with a check that stays true only while the same generation,
     * traversal token and item object remain selected; clear and reload pass null.
     */
    private void showTitle(RecommendationPage.Item item) {
        long page = generation;
        long originalTraversal = traversalRequest;
        BooleanSupplier current = () -> {
            if (!current(page) || !traversal.current(originalTraversal)) {
                return false;
            }
            List<RecommendationPage.Item> items = traversal.items();
            return selected >= 0 && selected < items.size()
                    && items.get(selected) == item;
        };
        presentation.bindTitle(activity, item, market, locale, current,
                launch -> openTitle(current, launch));
    }

    /**
     * Launches the title screen directly when no guest player exists. With one, the guest
     * controller is retired first, and the dispatch gets a check that the title and card are
     * unchanged, the launch, and a recovery path that re-enables the title and shows guest
     * recovery. A mismatched active index or a controller that cannot navigate only re-enables the
     * title.
     */
    private void openTitle(BooleanSupplier currentTitle, Runnable launch) {
        GuestPlaybackController original = guestPlayer;
        if (original == null) {
            launch.run();
            return;
        }
        if (activeGuestIndex != selected || !original.canNavigate()) {
            presentation.title.setEnabled(true);
            return;
        }
        long card = cardRevision;
        CompletableFuture<Void> future = original.retireForNavigation();
        RecommendationRetirementDispatch.afterRetirement(
                future, ui::post,
                () -> currentTitle.getAsBoolean()
                        && card == cardRevision && guestPlayer == original,
                launch,
                () -> {
                    presentation.title.setEnabled(true);
                    showGuestRetirementRecovery(original);
                });
    }

    /**
     * Opens playback for the resolved destination. It blocks further taps, stops paging, and
     * retires the guest or stops the native controller. The dispatch gets the settle future, the
     * main-thread poster, a check that page, card and destination are unchanged, resolveWatch, and
     * a recovery path that re-enables the title and either shows guest recovery or resumes the
     * native player with navigation blocked.
     */
    private void openWatch() {
        ViewerRecommendationRuntime.Navigation destination = watchDestination;
        long page = generation;
        long card = cardRevision;
        if (!current(page) || openingWatch || destination == null
                || !watch.isEnabled()) {
            return;
        }
        openingWatch = true;
        stopPages();
        watch.setEnabled(false);
        share.setEnabled(false);
        presentation.title.setEnabled(false);
        status.setText(words.getString(R.string.recommendation_loading));
        GuestPlaybackController guest = guestPlayer;
        NativePlaybackController nativePlayer = player;
        CompletableFuture<Void> settled;
        if (guest != null) {
            settled = guest.retireForNavigation();
        } else if (nativePlayer != null) {
            nativePlayer.onPause();
            nativePlayer.onStop();
            settled = nativePlayer.originalRetirement();
        } else {
            // With no controller, the last stored retirement is awaited; it is already complete if
            // nothing was ever retired.
            settled = retirement;
        }
        RecommendationRetirementDispatch.afterRetirement(
                settled, ui::post,
                () -> current(page) && card == cardRevision
                        && watchDestination == destination,
                () -> resolveWatch(page, card, destination),
                () -> {
                    openingWatch = false;
                    presentation.title.setEnabled(true);
                    if (guest != null) {
                        showGuestRetirementRecovery(guest);
                    } else {
                        navigationBlocked = true;
                        status.setText(words.getString(R.string.native_playback_unknown));
                        if (player != null) {
                            player.onResume();
                            bindNativeWorkspaceReady();
                        }
                    }
                });
    }

    /**
     * Asks the reader on worker for the episode to resume. If that throws or returns null,
     * playback starts at the destination's own episode with fromZero true. The launch is dropped
     * if anything changed or the reader's request is no longer current; otherwise
     * returningFromWatch is set so the next reload re-selects this card.
     */
    private void resolveWatch(long page, long card,
                              ViewerRecommendationRuntime.Navigation destination) {
        RecommendationReader reader = runtime;
        long requestID = request;
        pending = worker.submit(() -> {
            String resolved = null;
            try {
                resolved = reader.watchEpisode(requestID, destination);
            } catch (Exception ignored) {
                // The cached episode remains watchable if position cannot be read.
            }
            boolean fromZero = resolved == null;
            String episode = fromZero ? destination.episode : resolved;
            String resolvedEpisode = episode;
            ui.post(() -> {
                if (!current(page) || card != cardRevision
                        || watchDestination != destination || runtime != reader
                        || !reader.current(requestID)) {
                    return;
                }
                returningFromWatch = true;
                String title = presentation.title.getText() == null ? null
                        : presentation.title.getText().toString();
                if (user) {
                    NativePlaybackActivity.openForMember(
                            activity, destination.drama, resolvedEpisode,
                            destination.market, destination.locale, title,
                            destination.episode, fromZero);
                } else {
                    GuestIdentityPlaybackActivity.openFromRecommendation(
                            activity, destination.drama, resolvedEpisode,
                            destination.market, destination.locale, title,
                            destination.episode, fromZero);
                }
            });
        });
    }

    /**
     * Debug-only timing log: a base of 1000 and a now of 1450 logs elapsed_ms=450; negative
     * differences are clamped to 0.
     */
    private void startupStage(String stage) {
        long now = SystemClock.elapsedRealtime();
        long elapsed = startupBaseAt == 0 ? 0 : Math.max(0, now - startupBaseAt);
        if (BuildConfig.DEBUG) Log.i("HomePlaybackStartup", "stage=" + stage + " elapsed_ms=" + elapsed);
    }

    /**
     * Replaces the card with traversal item selected. The prior controller is retired at once, but
     * the new card mounts only after that retirement settles and the item's navigation is resolved
     * on worker. Poster, title and language appear immediately; watch, share and swipes stay
     * disabled until the new workspace is ready.
     */
    private void showSelected() {
        long page = generation;
        List<RecommendationPage.Item> items = traversal.items();
        if (!current(page) || selected < 0 || selected >= items.size()) {
            return;
        }
        ViewerRecommendationRuntime.Navigation priorDestination = watchDestination;
        openingWatch = false;
        watchDestination = null;
        navigationLease.selected();
        RecommendationPage.Item item = items.get(selected);
        GuestPlaybackController priorGuest = guestPlayer;
        NativePlaybackController priorNative = player;
        // Remembers the index the prior controller was showing, so a failed replacement can
        // restore it.
        int priorSelected = priorGuest != null ? activeGuestIndex
                : priorNative != null ? activeNativeIndex : -1;
        Object priorOwner = priorGuest != null ? priorGuest : priorNative;
        CompletableFuture<Void> settled;
        // If the same controller is already retiring from an earlier swipe, its future is reused
        // instead of retiring it twice.
        if (priorOwner != null && transitionOwner == priorOwner
                && transitionRetirement != null) {
            // Coalesce rapid neighboring taps into one card replacement.
            cardRevision += 1;
            settled = transitionRetirement;
        } else if (priorGuest != null) {
            cardRevision += 1;
            settled = priorGuest.retireForNavigation();
        } else if (priorNative != null) {
            cardRevision += 1;
            priorNative.onPause();
            priorNative.onStop();
            settled = priorNative.originalRetirement();
        } else {
            // With no controller, card state is reset here and the stored retirement is awaited.
            retirePlayer();
            settled = retirement;
        }
        transitionOwner = priorOwner;
        transitionRetirement = settled;
        navigationBlocked = true;
        presentation.poster.show(item.id, market, locale);
        long card = cardRevision;
        // Earlier card work on worker is superseded; for members the cancel also interrupts it.
        if (pending != null) {
            pending.cancel(user);
        }
        status.setText(words.getString(R.string.recommendation_loading));
        showTitle(item);
        showLanguage(item.originalLanguage);
        source.setText(words.getString(R.string.recommendation_source));
        watch.setEnabled(false);
        share.setEnabled(false);
        RecommendationReader reader = runtime;
        pending = worker.submit(() -> {
            try {
                // Once the old controller has retired, swipes are unblocked before navigation
                // resolves, provided the card has not changed.
                settled.get();
                ui.post(() -> {
                    if (current(page) && card == cardRevision) {
                        navigationBlocked = false;
                    }
                });
                ViewerRecommendationRuntime.Navigation destination =
                        reader.navigation(request, item, market, locale);
                startupStage("episode_resolved");
                // Mounts only if the same item id is still selected and the card is unchanged; a
                // newer swipe has bumped cardRevision and takes over.
                ui.post(() -> {
                    if (!current(page) || card != cardRevision || runtime != reader
                            || selected >= traversal.items().size()
                            || !item.id.equals(traversal.items().get(selected).id)) {
                        return;
                    }
                    transitionRetirement = null;
                    transitionOwner = null;
                    navigationBlocked = false;
                    if (priorGuest != null) {
                        // The prior controller is destroyed only now that the new navigation is
                        // ready, so a failure up to this point can still resume it.
                        if (guestPlayer != priorGuest) return;
                        guestPlayer = null;
                        priorGuest.onDestroy();
                        media.removeAllViews();
                    }
                    if (priorNative != null) {
                        if (player != priorNative) return;
                        player = null;
                        priorNative.onDestroy();
                        media.removeAllViews();
                    }
                    watchDestination = destination;
                    status.setText("");
                    watch.setText(words.getString(R.string.recommendation_play));
                    watch.setEnabled(true);
                    share.setEnabled(true);
                    if (user) {
                        Intent sourceIntent = new Intent()
                                .putExtra("native.drama", destination.drama)
                                .putExtra("native.episode", destination.episode)
                                .putExtra("native.market", destination.market)
                                .putExtra("native.locale", destination.locale);
                        // A one-element array lets the failure callback refer to its own
                        // controller; it clears the screen only while that controller is still
                        // mounted.
                        NativePlaybackController[] mounted =
                                new NativePlaybackController[1];
                        mounted[0] = new NativePlaybackController(activity, media,
                                sourceIntent, () -> {
                                    if (current(generation) && player == mounted[0]) {
                                        clear(R.string.recommendation_unavailable);
                                    }
                                });
                        player = mounted[0];
                        mountedCard = new RecommendationMountedCard(
                                mounted[0], destination.drama, destination.market,
                                destination.locale, sessionRevision);
                        activeNativeIndex = selected;
                        player.setHomeTabVisible(tabVisible);
                        player.onCreate(null);
                        // Re-checked because player can become null if the failure callback ran
                        // clear during onCreate.
                        if (player != null) {
                            player.onResume();
                            bindNativeWorkspaceReady();
                        }
                    } else {
                        Intent sourceIntent = new Intent()
                                .putExtra("drama", destination.drama)
                                .putExtra("episode", destination.episode)
                                .putExtra("market", destination.market)
                                .putExtra("locale", destination.locale);
                        GuestPlaybackController[] mounted =
                                new GuestPlaybackController[1];
                        mounted[0] = new GuestPlaybackController(activity, media,
                                sourceIntent, () -> {
                                    if (current(generation) && guestPlayer == mounted[0]) {
                                        clear(R.string.recommendation_unavailable);
                                    }
                                });
                        guestPlayer = mounted[0];
                        mountedCard = new RecommendationMountedCard(
                                mounted[0], destination.drama, destination.market,
                                destination.locale, sessionRevision);
                        activeGuestIndex = selected;
                        guestPlayer.setHomeTabVisible(tabVisible);
                        guestPlayer.onCreate(null);
                        guestPlayer.useOriginalNativeLoginEntry();
                        if (guestPlayer != null) {
                            guestPlayer.onResume();
                            bindGuestWorkspaceReady();
                            guestPlayer.startVisibleCard();
                        }
                    }
                    media.setVisibility(View.VISIBLE);
                    root.setVisibility(View.VISIBLE);
                    UiObservations.once(activity, "feed_impression", item.id,
                            UiObservations.content(
                                    item.id, destination.episode, null, market));
                });
            } catch (Exception error) {
                // On failure, a prior controller that is still mounted is resumed at its old index
                // with its old destination, and controls stay disabled until its workspace reports
                // ready; with nothing to fall back on, the screen is cleared.
                ui.post(() -> {
                    if (!current(page) || card != cardRevision) {
                        return;
                    }
                    navigationBlocked = true;
                    transitionRetirement = null;
                    transitionOwner = null;
                    if (priorGuest != null && guestPlayer == priorGuest) {
                        selected = priorSelected;
                        watchDestination = priorDestination;
                        restoreSelectedPoster();
                        priorGuest.onResume();
                        status.setText(words.getString(R.string.guest_identity_unknown));
                        watch.setEnabled(false);
                        share.setEnabled(false);
                        if (selected >= 0 && selected < traversal.items().size()) {
                            showTitle(traversal.items().get(selected));
                        }
                        bindGuestWorkspaceReady();
                    } else if (priorNative != null && player == priorNative) {
                        selected = priorSelected;
                        watchDestination = priorDestination;
                        restoreSelectedPoster();
                        priorNative.onResume();
                        status.setText(words.getString(R.string.native_playback_unknown));
                        watch.setEnabled(false);
                        share.setEnabled(false);
                        if (selected >= 0 && selected < traversal.items().size()) {
                            showTitle(traversal.items().get(selected));
                        }
                        bindNativeWorkspaceReady();
                    } else {
                        clear(R.string.recommendation_unavailable);
                    }
                });
            }
        });
    }

    /**
     * Shows the poster for the selected item, or clears it when selected is out of range.
     */
    private void restoreSelectedPoster() {
        List<RecommendationPage.Item> items = traversal.items();
        if (selected >= 0 && selected < items.size()) {
            presentation.poster.show(items.get(selected).id, market, locale);
        } else {
            presentation.poster.clear();
        }
    }

    /**
     * Disables share while the link is fetched. A guest controller is retired first, so the query
     * runs after it settles; members query straight away.
     */
    private void shareSelected() {
        long page = generation;
        long card = cardRevision;
        RecommendationReader reader = runtime;
        List<RecommendationPage.Item> items = traversal.items();
        if (!current(page) || reader == null || selected < 0
                || selected >= items.size() || !share.isEnabled()) {
            return;
        }
        String drama = items.get(selected).id;
        share.setEnabled(false);
        if (!user && guestPlayer != null) {
            GuestPlaybackController original = guestPlayer;
            CompletableFuture<Void> future = original.retireForNavigation();
            RecommendationRetirementDispatch.afterRetirement(
                    future, ui::post,
                    () -> current(page) && card == cardRevision
                            && runtime == reader && guestPlayer == original,
                    () -> queryShare(page, card, reader, drama, original),
                    () -> showGuestRetirementRecovery(original));
            return;
        }
        queryShare(page, card, reader, drama, null);
    }

    /**
     * Resumes the guest card after a failed retirement, blocks swipes and waits for its workspace
     * to re-enable controls.
     */
    private void showGuestRetirementRecovery(GuestPlaybackController original) {
        navigationBlocked = true;
        original.resumeVisibleCard();
        status.setText(words.getString(R.string.guest_identity_unknown));
        watch.setEnabled(false);
        share.setEnabled(false);
        bindGuestWorkspaceReady();
    }

    /**
     * Fetches share data on worker and opens a chooser with the current URL. When no URL is
     * available or the query throws, share is re-enabled, a retired guest card is resumed if it is
     * still mounted, and the unavailable message is shown. Results are dropped if page, card or
     * reader changed.
     */
    private void queryShare(long page, long card, RecommendationReader reader,
                            String drama, GuestPlaybackController retiredGuest) {
        worker.submit(() -> {
            try {
                long began = System.nanoTime();
                JsonObject raw = reader.share(request, drama, market, locale);
                ViewerShareEntry.Target target = ViewerShareEntry.target(
                        raw, drama, market, locale, began);
                ui.post(() -> {
                    if (!current(page) || card != cardRevision
                            || runtime != reader) {
                        return;
                    }
                    share.setEnabled(true);
                    String url = target.currentURL();
                    if (url == null) {
                        resumeAfterUnavailableShare(retiredGuest);
                        status.setText(words.getString(R.string.recommendation_share_unavailable));
                        return;
                    }
                    Intent send = new Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, url);
                    activity.startActivity(Intent.createChooser(
                            send, words.getString(R.string.recommendation_share)));
                });
            } catch (Exception ignored) {
                ui.post(() -> {
                    if (!current(page) || card != cardRevision
                            || runtime != reader) {
                        return;
                    }
                    share.setEnabled(true);
                    resumeAfterUnavailableShare(retiredGuest);
                    status.setText(words.getString(R.string.recommendation_share_unavailable));
                });
            }
        });
    }

    private void resumeAfterUnavailableShare(GuestPlaybackController original) {
        if (original != null && guestPlayer == original) {
            original.resumeVisibleCard();
        }
    }

    /**
     * Remembers visibility even while paused, so controllers mounted later get it; mounted
     * controllers are told only when not paused. Hiding the tab also closes the actions panel.
     */
    public void setTabVisible(boolean visible) {
        if (closed || tabVisible == visible) {
            return;
        }
        tabVisible = visible;
        if (!visible) {
            presentation.showActions(false);
        }
        if (suspended) {
            return;
        }
        if (player != null) {
            player.setHomeTabVisible(visible);
        }
        if (guestPlayer != null) {
            guestPlayer.setHomeTabVisible(visible);
        }
    }

    /**
     * Forwarded only to a native player; guest controllers do not receive activity results here.
     */
    public void onActivityResult(int request, int result, Intent data) {
        if (!closed && player != null) {
            player.onActivityResult(request, result, data);
        }
    }

    /**
     * Suspends the workspace. It bumps the generation so every outstanding callback fails current,
     * hides the root, closes readers, stops paging and pauses the controller without destroying
     * it, so onHostResume can keep the card.
     */
    public void onHostPause() {
        if (closed || suspended) {
            return;
        }
        openingWatch = false;
        presentation.showActions(false);
        refreshAttempt.retire();
        suspended = true;
        generation += 1;
        presentation.poster.clear();
        root.setVisibility(View.INVISIBLE);
        RecommendationReader owner = runtime;
        if (owner != null) {
            owner.close();
        }
        stopPages();
        if (pending != null) {
            pending.cancel(user);
        }
        if (player != null) {
            player.onPause();
        }
        if (guestPlayer != null) {
            guestPlayer.onPause();
        }
    }

    /**
     * Pauses first, then stops the controllers; after an earlier onHostPause, that call returns at
     * once and only the stop runs.
     */
    public void onHostStop() {
        onHostPause();
        if (!closed && player != null) {
            player.onStop();
        }
        if (!closed && guestPlayer != null) {
            guestPlayer.onStop();
        }
    }

    /**
     * Acts only after a pause; reload(true) tries to keep the mounted card.
     */
    public void onHostResume() {
        if (closed || !suspended || !admitted.getAsBoolean()) {
            return;
        }
        suspended = false;
        reload(true);
    }

    /**
     * Final teardown; a second call returns at once. It invalidates the generation, closes
     * readers, retires the player, closes the poster and the session observer, detaches from home
     * and restores the hidden children. Members shut the executors down with interruption; guests
     * let queued tasks finish.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        presentation.showActions(false);
        refreshAttempt.retire();
        closed = true;
        generation += 1;
        RecommendationReader owner = runtime;
        if (owner != null) {
            owner.close();
        }
        traversal.retire();
        stopPages();
        if (pending != null) {
            pending.cancel(user);
        }
        retirePlayer();
        presentation.poster.close();
        if (observation != null) {
            try {
                observation.close();
            } catch (Exception ignored) {
                // Closing the observer is best effort.
            }
        }
        home.removeOnLayoutChangeListener(layout);
        home.removeView(root);
        for (View child : hidden) {
            child.setVisibility(View.VISIBLE);
        }
        hidden.clear();
        if (user) {
            worker.shutdownNow();
            pages.shutdownNow();
        } else {
            worker.shutdown();
            pages.shutdown();
        }
    }

    /** Tracks the single guest refresh attempt in flight. */
    static final class RefreshAttempt {
        /**
         * Token of the attempt in flight, or null when none is active.
         */
        private Object active;

        /**
         * Returns a new token, or null while another attempt is active.
         */
        Object begin() {
            if (active != null) {
                return null;
            }
            return active = new Object();
        }

        /**
         * Clears the slot only for the matching token; a retired or replaced attempt returns
         * false.
         */
        boolean finish(Object attempt) {
            if (attempt == null || active != attempt) {
                return false;
            }
            active = null;
            return true;
        }

        /**
         * Drops the active token, so a pending attempt's finish later returns false.
         */
        void retire() {
            active = null;
        }
    }
}
