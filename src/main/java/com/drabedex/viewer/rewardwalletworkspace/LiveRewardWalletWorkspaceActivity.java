/*
 * Builds one reward-and-wallet screen whose layout is picked by the SECTION intent extra: a coin
 * wallet page, a purchase list, points tasks, a single episode reward, scope or service menus, or
 * a generic asset page. Reads and points commands run one at a time on a single-thread worker
 * through a RewardWalletWorkspaceRuntime, and results are posted back to the main thread. A result
 * is rendered only if the generation counter, the session revision and the open runtime still
 * match the values captured when the work started. retire() bumps the generation, closes the
 * runtime, resets paging and hides private content; it is called on pause, on session change, on
 * focus loss and on bad data. A self-reposting observe loop keeps checking whether the open
 * runtime is still fresh.
 */
package com.drabedex.viewer.rewardwalletworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.data.ViewerReward;
import com.drabedex.viewer.points.AndroidPointsJournal;
import com.drabedex.viewer.points.ViewerPointsClient;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.sessionworkspace.SessionWorkspaceRuntime;
import com.drabedex.viewer.supporttickets.SupportTicketActivity;
import com.drabedex.viewer.ui.LiveCatalogActivity;
import com.drabedex.viewer.ui.LiveProfileActivity;
import com.drabedex.viewer.ui.LiveStoreActivity;
import com.drabedex.viewer.ui.NativeEmailLoginActivity;
import com.drabedex.viewer.ui.NativePlaybackActivity;
import com.drabedex.viewer.ui.SafePageInsets;
import com.drabedex.viewer.ui.ViewerTopBar;
import com.drabedex.viewer.ui.ViewerUi;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class LiveRewardWalletWorkspaceActivity extends Activity {

    /**
     * Intent extra keys. SECTION chooses the page in onCreate, and the other four carry the
     * episode that the reward page reads and later plays.
     */
    private static final String SECTION = "rewardwallet.section";
    private static final String DRAMA = "rewardwallet.drama";
    private static final String EPISODE = "rewardwallet.episode";
    private static final String MARKET = "rewardwallet.market";
    private static final String LOCALE = "rewardwallet.locale";

    /**
     * Starts the screen only for WALLET, POINTS or REWARD; any other section or a null activity
     * does nothing. The PURCHASES, WALLET_SCOPES and WALLET_SERVICES pages are started only by
     * intents built inside this class.
     */
    public static void open(Activity activity, String section) {
        if (activity != null && ("WALLET".equals(section) || "POINTS".equals(section)
                || "REWARD".equals(section))) {
            activity.startActivity(new Intent(activity, LiveRewardWalletWorkspaceActivity.class)
                    .putExtra(SECTION, section));
        }
    }

    /**
     * Opens the reward page for one episode. All four values must pass Target.of, or nothing is
     * started, so onCreate always finds a valid target for intents built here.
     */
    public static void open(
            Activity activity,
            String drama,
            String episode,
            String market,
            String locale
    ) {
        Target target = Target.of(drama, episode, market, locale);
        if (activity != null && target != null) {
            activity.startActivity(new Intent(activity, LiveRewardWalletWorkspaceActivity.class)
                    .putExtra(SECTION, "REWARD")
                    .putExtra(DRAMA, drama)
                    .putExtra(EPISODE, episode)
                    .putExtra(MARKET, market)
                    .putExtra(LOCALE, locale));
        }
    }

    /**
     * Main-thread handler that worker results, session cleanup and the observe loop post to,
     * because every render touches views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs reads, commands and freshness checks in submission order, so a queued
     * poll waits behind a running read.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bumped by retire, read and session changes. Each worker task captures the value, and
     * current() drops its result once the counter has moved on.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * True while a read or command owns the worker. compareAndSet in read and dispatch lets only
     * one start, and controls disables buttons while it is set.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Keeps at most one checkLocalCurrent call queued from the observe loop.
     */
    private final AtomicBoolean polling = new AtomicBoolean();
    private AutoCloseable observer;
    private volatile boolean visible;
    private volatile boolean closing;
    /**
     * Volatile because the worker installs it, inside the activity lock, while the main thread
     * reads it in publish, the tab handlers and observe.
     */
    private volatile RewardWalletWorkspaceRuntime runtime;
    private Target target;
    /**
     * Scope passed to wallet and history reads. selectKind changes it, and loadWalletPage forces
     * it back to VIEWER.
     */
    private String kind = "VIEWER";
    /**
     * State of the history page last shown. lastEntry holds the entry_id of the final rendered row
     * and is sent as the "after" bound with the next cursor; clearPrivate resets all three.
     */
    private String historyAsset;
    private String historyCursor;
    private BigInteger lastEntry = BigInteger.ZERO;
    /**
     * Deep copy of the last tasks response. Tab switches re-render from it without a read, and
     * confirm refuses to open without it; clearPrivate, renderPending and renderReceipt null it.
     */
    private JsonObject taskSnapshot;
    /**
     * Selected points tab. clearPrivate does not reset it, so a later tasks read keeps the tab the
     * user picked.
     */
    private PointsSection pointsSection = PointsSection.TASKS;
    private TextView title;
    private TextView status;
    private LinearLayout details;
    private Button purchaseRefresh;
    /**
     * Cursor of the purchase list page last rendered, stored together with the session revision it
     * was loaded under (-1 when none) so that back from a detail can reopen the same page.
     */
    private String purchaseListCursor = "";
    private long purchaseListRevision = -1L;
    /**
     * Provider transaction id of an open purchase detail. resumeReadOnlyPage reopens that detail
     * instead of the list while it is set.
     */
    private String purchaseDetailId;
    private boolean purchaseShowingDetail;
    /**
     * Stack of list cursors, with "" as the first page at the bottom. Next pushes and previous
     * pops, and a reset leaves just the first page.
     */
    private final ArrayList<String> purchasePages = new ArrayList<>();
    private AlertDialog dialog;
    /**
     * True while the confirm dialog is open. onWindowFocusChanged then ignores the focus loss the
     * dialog itself causes.
     */
    private boolean confirming;
    /**
     * Buttons created from a string resource, with their resource ids. applyWords relabels them
     * and controls enables or disables them. Insertion order is kept.
     */
    private final Map<Button, Integer> labels = new LinkedHashMap<>();
    /**
     * elapsedRealtime of the last scheduled freshness check, used to space checks at least 750 ms
     * apart.
     */
    private long lastPoll;
    private ViewerTopBar toolbar;

    private TextView walletLabel;
    private TextView walletBalance;
    private TextView walletMore;
    private TextView walletRefresh;
    private Button walletSignIn;
    private TextView walletHelpTitle;
    private TextView walletHelpNote;
    private TextView walletHelp;
    /**
     * Page flags set once from SECTION in onCreate; at most one of them is true. A WALLET section
     * with the advanced extra leaves walletPage false and falls through to the generic asset page.
     */
    private boolean walletPage;
    private boolean pointsPage;
    private boolean rewardPage;
    private boolean scopesPage;
    private boolean servicesPage;
    private boolean purchasePage;
    /**
     * Set in onResume when no session pair could be captured. It hides the refresh buttons and
     * stops resumeReadOnlyPage from loading.
     */
    private boolean guestWallet;
    /**
     * Stack of wallet history positions. The first entry, with a null cursor and a zero after-id,
     * is the first page; the top entry is the one shown.
     */
    private final ArrayList<WalletPageCursor> walletPages = new ArrayList<>();
    private long walletPageRevision = -1L;
    /**
     * Resources for the chosen UI language, replaced by applyWords; every localized string goes
     * through it.
     */
    private Resources words;
    private Typeface regular;
    private Typeface bold;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Seeds both paging stacks with their first page so that reading the top entry never hits
        // an empty list.
        purchasePages.add("");
        walletPages.add(new WalletPageCursor(null, BigInteger.ZERO));
        // FLAG_SECURE keeps the window out of screenshots and screen recordings, and blanks it in
        // the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        words = getResources();
        regular = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf");
        bold = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
        purchasePage = "PURCHASES".equals(getIntent().getStringExtra(SECTION));
        walletPage = "WALLET".equals(getIntent().getStringExtra(SECTION))
                && !getIntent().getBooleanExtra("rewardwallet.advanced", false);
        pointsPage = "POINTS".equals(getIntent().getStringExtra(SECTION));
        rewardPage = "REWARD".equals(getIntent().getStringExtra(SECTION));
        scopesPage = "WALLET_SCOPES".equals(getIntent().getStringExtra(SECTION));
        servicesPage = "WALLET_SERVICES".equals(getIntent().getStringExtra(SECTION));
        // Null unless all four extras pass validation, so a reward page opened without valid
        // extras offers "choose episode" instead of a reward check.
        target = Target.of(
                getIntent().getStringExtra(DRAMA),
                getIntent().getStringExtra(EPISODE),
                getIntent().getStringExtra(MARKET),
                getIntent().getStringExtra(LOCALE));
        // The wallet and purchase pages build their own layouts and return early; every other
        // section shares the generic page below.
        if (walletPage) {
            createWalletPage();
            observeSession();
            return;
        }
        if (purchasePage) {
            createPurchasePage();
            observeSession();
            return;
        }
        // On the generic page the toolbar back button simply finishes the activity.
        LinearLayout root = createPage(this::finish);
        status = walletText("", 13, false);
        ViewerUi.status(status, false);
        addSpaced(root, status, 16);
        if (pointsPage) {
            button(root, R.string.rw_read_tasks, () -> readTasks(null));
        } else if (rewardPage) {
            if (target != null) {
                button(root, R.string.ep11_commerce_reward_check, this::readReward);
            } else {
                button(root, R.string.rw_choose_episode, () ->
                        navigate(() -> startActivity(new Intent(this, LiveCatalogActivity.class))));
            }
        } else if (scopesPage) {
            // Each scope button retires the current view, sets kind and reads the wallet for that
            // scope.
            button(root, R.string.rw_viewer_scope, () -> selectKind("VIEWER"));
            button(root, R.string.rw_creator_scope, () -> selectKind("CREATOR"));
            button(root, R.string.rw_promoter_scope, () -> selectKind("PROMOTER"));
        } else if (servicesPage) {
            button(root, R.string.rw_coins_store, () ->
                    navigate(() -> LiveStoreActivity.open(this, "COINS")));
            button(root, R.string.rw_vip_store, () ->
                    navigate(() -> LiveStoreActivity.open(this, "VIP")));
            button(root, R.string.rw_read_tasks, () ->
                    navigate(() -> LiveRewardWalletWorkspaceActivity.open(this, "POINTS")));
        } else {
            button(root, R.string.rw_read_wallet, this::readWallet);
            button(root, R.string.rw_scope_group, () -> openWalletSection("WALLET_SCOPES"));
            button(root, R.string.rw_services_group, () -> openWalletSection("WALLET_SERVICES"));
        }
        // Render methods fill this container. It is added after the buttons, so results appear
        // below them.
        details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        root.addView(details);
        observeSession();
        // Labels with the default language first; onResume reads the saved language on the worker
        // and calls applyWords again.
        applyWords(null);
        // Shows the missing-target hint when a reward page has no valid episode. clearPrivate
        // would map rw_mount to the same text for that page anyway.
        clearPrivate(rewardPage && target == null ? R.string.rw_target_missing : R.string.rw_mount);
    }

    /**
     * On a session pair change, the generation is bumped and the runtime closed at once, on
     * whatever thread the callback runs. The view cleanup in retire is deferred to the main
     * thread.
     */
    private void observeSession() {
        observer = SessionPairChanges.observe(() -> {
            long sessionGeneration = generation.incrementAndGet();
            closeRuntime();
            Runnable cleanup = () -> {
                // The cleanup runs only if no later change or retire bumped the counter in
                // between, and never after onDestroy set closing.
                if (!closing && generation.get() == sessionGeneration) {
                    retire();
                }
            };
            // Runs the cleanup inline on the main thread and posts it otherwise, because retire
            // touches views.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                cleanup.run();
            } else {
                ui.post(cleanup);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Re-enables buttons now that visible is true; onPause left them disabled.
        controls();
        // Removing the callback first ensures that only one observe loop runs. The loop reposts
        // itself every 200 ms and stops when the page is hidden.
        ui.removeCallbacks(observe);
        ui.post(observe);
        // The language choice and the session are read off the main thread, then applied in a
        // single post back to it.
        worker.execute(() -> {
            final PageUiLanguage.Choice language = PageUiLanguage.readOnWorker(this);
            boolean signedOut = false;
            // Only the wallet and purchase pages check whether the user is a guest; other pages
            // just show their mount hint.
            if (walletPage || purchasePage) {
                try {
                    signedOut = SessionWorkspaceRuntime.captureSession(
                            new AndroidSessionStore(this).currentPairReader()::read) == null;
                } catch (Exception ignored) {
                    // An unreadable session is not treated as a guest.
                }
            }
            final boolean guest = signedOut;
            ui.post(() -> {
                // The result is dropped if the page was paused or destroyed, or if a runtime
                // opened meanwhile because a read already owns the page.
                if (!visible || closing || runtime != null) {
                    return;
                }
                applyWords(language);
                if (walletPage || purchasePage) {
                    // guestWallet is set before either branch so that clearPrivate, called from
                    // both, hides or shows the refresh buttons correctly.
                    guestWallet = guest;
                    walletSignIn.setVisibility(guest ? View.VISIBLE : View.GONE);
                    if (guest) {
                        showWalletGuest();
                    } else {
                        resumeReadOnlyPage();
                    }
                } else {
                    clearPrivate(R.string.rw_mount);
                }
            });
        });
    }

    /**
     * Clears the page and then sets the status text directly. On the wallet page clearPrivate maps
     * any message other than checking or unavailable to wallet_page_refresh, so the sign-in hint
     * would otherwise be replaced.
     */
    private void showWalletGuest() {
        clearPrivate(R.string.ep11_commerce_wallet_sign_in_hint);
        status.setText(localized(R.string.ep11_commerce_wallet_sign_in_hint));
        if (walletRefresh != null) {
            walletRefresh.setVisibility(View.GONE);
        }
        if (purchaseRefresh != null) {
            purchaseRefresh.setVisibility(View.GONE);
        }
    }

    private void createWalletSignIn(LinearLayout root) {
        // Registered through button(), so it is relabeled with the language and disabled while
        // work runs; onResume makes it visible only for guests.
        walletSignIn = button(root, R.string.me_sign_in, () ->
                navigate(() -> startActivity(new Intent(this, NativeEmailLoginActivity.class))));
        walletSignIn.setVisibility(View.GONE);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Losing focus while visible hides private content on the generic, points and reward
        // pages. The confirm dialog's own focus steal is excluded through confirming, and the
        // wallet and purchase pages never retire here.
        if (!focused && visible && !confirming && !walletPage && !purchasePage) {
            retire();
        }
    }

    @Override
    protected void onPause() {
        // Clearing the deferred reload keeps a read that finishes after pause from loading again
        // in the background.
        visible = false;
        reloadReadOnlyAfterDrain = false;
        // retire invalidates in-flight results and hides content, so nothing private stays on
        // screen while paused.
        retire();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // closing is set first, so posted callbacks, session cleanup and finishWork see that the
        // activity is closing and skip.
        closing = true;
        retire();
        if (observer != null) {
            try {
                observer.close();
            } catch (Exception ignored) {
            }
        }
        // shutdown accepts no new tasks and lets queued ones end. Their results fail current()
        // because closing is set.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    /**
     * A worker result counts only if the page is visible and alive, no generation bump happened
     * since the work began, and the session revision equals the one captured then.
     */
    private boolean current(long expected, long sessionGeneration) {
        return visible && !closing && !isFinishing() && !isDestroyed()
                && generation.get() == expected
                && SessionPairChanges.revision() == sessionGeneration;
    }

    /**
     * Synchronized on the activity, the same lock read uses to install a runtime. Either the
     * worker installs first and this closes it, or this runs first and bumps nothing, while the
     * bumped generation makes the worker close its own runtime.
     */
    private synchronized void closeRuntime() {
        RewardWalletWorkspaceRuntime closed = runtime;
        runtime = null;
        if (closed != null) {
            closed.close();
        }
    }

    private void retire() {
        // Incremented before anything else, so any work still running fails current() and cannot
        // render.
        generation.incrementAndGet();
        closeRuntime();
        // Purchase paging is reset only when it was loaded under another session revision, or
        // never loaded (-1). A pause and resume in the same session keeps the user's page.
        if (purchaseListRevision != SessionPairChanges.revision()) {
            purchaseListCursor = "";
            purchaseDetailId = null;
            purchaseListRevision = -1L;
            purchasePages.clear();
            purchasePages.add("");
        }
        if (walletPageRevision != SessionPairChanges.revision()) {
            walletPageRevision = -1L;
            walletPages.clear();
            walletPages.add(new WalletPageCursor(null, BigInteger.ZERO));
        }
        if (dialog != null) {
            // The field is cleared before dismiss so the dialog's focus listener, which checks
            // dialog == shown, cannot retire a second time.
            AlertDialog old = dialog;
            dialog = null;
            old.dismiss();
        }
        confirming = false;
        if (details != null) {
            // Replaces the content with the hidden hint; clearPrivate maps rw_hidden to the page's
            // own hint text.
            clearPrivate(R.string.rw_hidden);
        }
    }

    /**
     * Drops cached task and history state, removes all rendered details and sets a status message.
     * The generic message is mapped to page-specific text: on the wallet page rw_checking becomes
     * wallet_page_loading, rw_unavailable becomes wallet_page_unavailable and anything else
     * becomes wallet_page_refresh.
     */
    private void clearPrivate(int message) {
        taskSnapshot = null;
        historyAsset = null;
        historyCursor = null;
        lastEntry = BigInteger.ZERO;
        if (details != null) {
            details.removeAllViews();
        }
        // On the purchase page this returns to the list title and clears purchaseShowingDetail, so
        // back finishes instead of leaving a detail; refresh is shown unless the user is a guest.
        if (purchasePage) {
            purchaseShowingDetail = false;
            if (title != null) {
                title.setText(localized(R.string.purchase_title));
            }
            if (purchaseRefresh != null) {
                purchaseRefresh.setVisibility(guestWallet ? View.GONE : View.VISIBLE);
            }
        }
        if (status != null) {
            // Status is always hidden on the services page. On the scopes page it is hidden except
            // for the checking and unavailable messages, since && binds tighter than ||.
            status.setVisibility(servicesPage
                    || scopesPage && message != R.string.rw_checking
                            && message != R.string.rw_unavailable
                            ? View.GONE : View.VISIBLE);
            int live = message;
            if (walletPage) {
                live = message == R.string.rw_checking ? R.string.wallet_page_loading
                        : message == R.string.rw_unavailable
                                ? R.string.wallet_page_unavailable
                                : R.string.wallet_page_refresh;
            } else if (message == R.string.rw_unavailable) {
                live = R.string.ep11_commerce_wallet_retry;
            } else if (message == R.string.rw_mount || message == R.string.rw_hidden) {
                live = rewardPage
                        ? target == null
                                ? R.string.rw_target_missing
                                : R.string.ep11_commerce_reward_one_view
                        : pointsPage
                        ? R.string.ep11_commerce_points_refresh_hint
                        : R.string.ep11_commerce_wallet_assets_and_services;
            }
            status.setText(localized(live));
        }
        if (walletBalance != null) {
            // The balance shows a dash until a wallet page read renders a real value.
            walletBalance.setText("—");
        }
        if (walletRefresh != null) {
            walletRefresh.setVisibility(guestWallet ? View.GONE : View.VISIBLE);
        }
        controls();
    }

    /**
     * A button is enabled only when no work is running, the page is visible and it is not closing.
     * The rule covers labeled buttons and Buttons that are direct children of details; buttons
     * nested deeper, such as the points tabs, keep their own state.
     */
    private void controls() {
        for (Button button : labels.keySet()) {
            button.setEnabled(!running.get() && visible && !closing);
        }
        if (details != null) {
            for (int index = 0; index < details.getChildCount(); index++) {
                if (details.getChildAt(index) instanceof Button) {
                    details.getChildAt(index).setEnabled(!running.get() && visible && !closing);
                }
            }
        }
    }

    private void applyWords(PageUiLanguage.Choice choice) {
        // Replaces the resources first, so every localized call below and in later renders uses
        // the new language.
        words = PageUiLanguage.resources(this, choice);
        // Title follows the page flag in the same order as onCreate; the advanced wallet page
        // falls through to asset details.
        title.setText(localized(walletPage ? R.string.wallet_page_title
                : purchasePage ? R.string.purchase_title
                : pointsPage ? R.string.ep11_commerce_points_title
                : rewardPage ? R.string.ep11_commerce_reward_details
                : scopesPage ? R.string.rw_scope_group
                : servicesPage ? R.string.rw_services_group
                : R.string.ep11_commerce_wallet_asset_details));
        toolbar.setBackContentDescription(localized(R.string.rw_back));
        if (walletPage) {
            walletLabel.setText(localized(R.string.wallet_page_balance));
            walletRefresh.setText(localized(R.string.wallet_page_refresh_action));
            walletHelpTitle.setText(localized(R.string.wallet_page_help_title));
            walletHelpNote.setText(localized(R.string.wallet_page_help_note));
            walletHelp.setText(localized(R.string.wallet_page_help));
            walletMore.setText(localized(R.string.wallet_page_more));
        }
        // Relabels every labeled button. Text already rendered in details is not redone here;
        // publish calls this before each render instead.
        for (Map.Entry<Button, Integer> label : labels.entrySet()) {
            label.getKey().setText(localized(label.getValue()));
        }
    }

    private void selectKind(String selected) {
        // Ignored while busy or hidden. Otherwise the current view is retired before the new
        // scope's wallet is read.
        if (running.get() || !visible) {
            return;
        }
        retire();
        kind = selected;
        readWallet();
    }

    private void openWalletSection(String section) {
        navigate(() -> startActivity(new Intent(this, LiveRewardWalletWorkspaceActivity.class)
                .putExtra(SECTION, section)));
    }

    /**
     * Leaving the page through any button retires first, so the runtime is closed and content
     * hidden before the next screen starts. The navigation is ignored while work runs.
     */
    private void navigate(Runnable action) {
        if (!visible || closing || running.get()) {
            return;
        }
        retire();
        action.run();
    }

    private void read(Read read) {
        // compareAndSet makes this the only entry point that starts a read; a second tap while one
        // runs returns at once.
        if (!visible || closing || !running.compareAndSet(false, true)) {
            return;
        }
        // Any runtime from an earlier read is closed before the new one opens. The bumped
        // generation becomes this read's identity, and current() later compares against it
        // together with the session revision.
        closeRuntime();
        final long expected = generation.incrementAndGet();
        final long sessionGeneration = SessionPairChanges.revision();
        clearPrivate(R.string.rw_checking);
        worker.execute(() -> {
            try {
                // Each read opens a new runtime and hands it a check tied to this read's
                // generation and session revision.
                final RewardWalletWorkspaceRuntime opened = new RewardWalletWorkspaceRuntime(
                        this,
                        BuildConfig.CATALOG_API_BASE_URL,
                        () -> current(expected, sessionGeneration));
                // Installing under the activity lock pairs with closeRuntime. A runtime that
                // became stale while it was opening is closed here instead of being kept.
                synchronized (LiveRewardWalletWorkspaceActivity.this) {
                    if (!current(expected, sessionGeneration)) {
                        opened.close();
                        return;
                    }
                    runtime = opened;
                }
                // The Read body fetches data and calls publish itself. Any exception it throws
                // lands in fail.
                read.run(opened, expected, sessionGeneration);
            } catch (Exception failure) {
                fail(expected, sessionGeneration);
            } finally {
                // Always clears running, even after a failure or a stale exit, so the page never
                // stays locked.
                finishWork();
            }
        });
    }

    private void publish(
            RewardWalletWorkspaceRuntime workspace,
            long expected,
            long sessionGeneration,
            Runnable render
    ) {
        ui.post(() -> {
            // Skips the render if the read went stale, another runtime replaced this one, or the
            // runtime reports it is no longer fresh.
            if (!current(expected, sessionGeneration) || runtime != workspace || !workspace.fresh()) {
                return;
            }
            // Applies the runtime's language before render, so rendered text and button labels
            // agree; controls then re-enables buttons.
            applyWords(workspace.language);
            render.run();
            controls();
        });
    }

    private void fail(long expected, long sessionGeneration) {
        ui.post(() -> {
            // Stale failures are ignored. A current failure closes the runtime and shows the
            // unavailable message for this page.
            if (!current(expected, sessionGeneration)) {
                return;
            }
            closeRuntime();
            clearPrivate(R.string.rw_unavailable);
        });
    }

    private void finishWork() {
        // Cleared on the worker thread so a new read can start at once, without waiting for the
        // posted part.
        running.set(false);
        ui.post(() -> {
            if (closing || isDestroyed()) {
                return;
            }
            controls();
            // Runs a reload that resumeReadOnlyPage deferred because a read was running when the
            // page resumed.
            if (reloadReadOnlyAfterDrain && visible) {
                reloadReadOnlyAfterDrain = false;
                resumeReadOnlyPage();
            }
        });
    }

    private boolean reloadReadOnlyAfterDrain;

    /**
     * Reloads what the wallet or purchase page last showed. Guests, other pages and hidden or
     * closing pages are skipped; while a read runs, the reload is deferred to finishWork.
     */
    private void resumeReadOnlyPage() {
        if (!visible || closing || guestWallet || (!walletPage && !purchasePage)) {
            return;
        }
        if (running.get()) {
            reloadReadOnlyAfterDrain = true;
            return;
        }
        if (walletPage) {
            // A stack from another session is reset to its first page, so an old cursor is never
            // sent under a new session. The top entry is then reloaded.
            if (walletPageRevision != SessionPairChanges.revision()) {
                walletPages.clear();
                walletPages.add(new WalletPageCursor(null, BigInteger.ZERO));
            }
            WalletPageCursor page = walletPages.get(walletPages.size() - 1);
            loadWalletPage(page.cursor, page.after);
        } else {
            if (purchaseListRevision != SessionPairChanges.revision()) {
                purchasePages.clear();
                purchasePages.add("");
            }
            // An open detail is reopened by its transaction id; otherwise the top list cursor is
            // read, "" meaning the first page.
            if (purchaseDetailId != null) {
                readPurchases(purchaseDetailId, true);
            } else {
                readPurchases(purchasePages.get(purchasePages.size() - 1), false);
            }
        }
    }

    private LinearLayout createPage(Runnable back) {
        // fillViewport lets the root fill the screen, which the wallet page's weighted filler
        // needs to push the help card to the bottom.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(16), dp(24), dp(32));
        scroll.addView(root);
        setContentView(scroll);
        ViewerUi.preparePage(this, scroll);
        SafePageInsets.installSystemBars(scroll);
        // The toolbar's back arrow runs the page's own back action: finish, or purchaseBack on the
        // purchase page.
        toolbar = ViewerTopBar.create(this, null,
                localized(R.string.rw_back), v -> back.run());
        title = toolbar.titleView();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, as in the layout params throughout.
        root.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));
        return root;
    }

    /**
     * Adds the view at full width and wrap height, with a top margin in dp.
     */
    private void addSpaced(LinearLayout root, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp);
        root.addView(view, params);
    }

    /**
     * Layout from top to bottom: balance card, status, sign-in, coins and VIP store buttons,
     * "more", history details, refresh, purchases, a filler, and the help card at the bottom.
     */
    private void createWalletPage() {
        LinearLayout root = createPage(this::finish);

        LinearLayout balanceCard = new LinearLayout(this);
        balanceCard.setOrientation(LinearLayout.VERTICAL);
        balanceCard.setPadding(dp(16), dp(16), dp(16), dp(16));
        balanceCard.setBackground(ViewerUi.surface(this, ViewerUi.CINEMA, 16));
        walletLabel = walletText(localized(R.string.wallet_page_balance), 13, false);
        walletLabel.setTextColor(0xffdecfde);
        balanceCard.addView(walletLabel);
        walletBalance = walletText("—", 36, true);
        walletBalance.setTextColor(Color.WHITE);
        addSpaced(balanceCard, walletBalance, 8);
        addSpaced(root, balanceCard, 24);

        status = walletText("", 13, false);
        ViewerUi.status(status, false);
        addSpaced(root, status, 16);
        createWalletSignIn(root);
        // Coins is styled as the primary action; the VIP button keeps the default action style.
        Button recharge = button(root, R.string.ep11_commerce_coins_title, () ->
                navigate(() -> LiveStoreActivity.open(this, "COINS")));
        recharge.setBackgroundResource(R.drawable.viewer_button_primary);
        ViewerUi.stylePrimary(recharge);
        recharge.setTypeface(bold);
        button(root, R.string.ep11_commerce_vip_title, () ->
                navigate(() -> LiveStoreActivity.open(this, "VIP")));

        walletMore = walletAction(getString(R.string.wallet_page_more));
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(-1, -2);
        moreParams.topMargin = dp(12);
        root.addView(walletMore, moreParams);
        // Makes accessibility services announce the "more" action as a button.
        walletMore.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        // "More" opens this activity again with the advanced flag, which shows the generic asset
        // page instead of another wallet page.
        walletMore.setOnClickListener(v -> navigate(() -> startActivity(new Intent(this,
                LiveRewardWalletWorkspaceActivity.class)
                .putExtra(SECTION, "WALLET").putExtra("rewardwallet.advanced", true))));

        walletRefresh = walletAction(getString(R.string.wallet_page_refresh_action));
        details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams historyParams = new LinearLayout.LayoutParams(-1, -2);
        historyParams.topMargin = dp(18);
        root.addView(details, historyParams);
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(-1, -2);
        refreshParams.topMargin = dp(12);
        root.addView(walletRefresh, refreshParams);
        // Refresh reads the first history page and resets the stack only once that page has
        // rendered.
        walletRefresh.setOnClickListener(v -> loadWalletPage());

        Button purchases = button(root, R.string.purchase_title, () -> navigate(() ->
                startActivity(new Intent(this, LiveRewardWalletWorkspaceActivity.class)
                        .putExtra(SECTION, "PURCHASES"))));
        purchases.setMinHeight(dp(52));

        View filler = new View(this);
        // Zero height with weight 1 takes the spare space, so the help card sits at the bottom
        // when the content is short.
        root.addView(filler, new LinearLayout.LayoutParams(1, 0, 1));

        LinearLayout helpCard = new LinearLayout(this);
        helpCard.setOrientation(LinearLayout.HORIZONTAL);
        helpCard.setPadding(dp(14), dp(12), dp(16), dp(12));
        helpCard.setMinimumHeight(dp(78));
        GradientDrawable helpBackground = new GradientDrawable();
        helpBackground.setColor(0xffede7f2);
        helpBackground.setCornerRadius(dp(14));
        helpCard.setBackground(helpBackground);
        TextView info = walletText("ⓘ", 18, false);
        // The info glyph is decorative, so screen readers skip it.
        info.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(dp(20), dp(24));
        infoParams.rightMargin = dp(10);
        helpCard.addView(info, infoParams);
        LinearLayout helpCopy = new LinearLayout(this);
        helpCopy.setOrientation(LinearLayout.VERTICAL);
        helpCard.addView(helpCopy, new LinearLayout.LayoutParams(0, -2, 1));
        walletHelpTitle = walletText(getString(R.string.wallet_page_help_title), 14, true);
        helpCopy.addView(walletHelpTitle);
        walletHelpNote = walletText(getString(R.string.wallet_page_help_note), 12, false);
        walletHelpNote.setTextColor(0xff756d7c);
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2);
        noteParams.topMargin = dp(4);
        helpCopy.addView(walletHelpNote, noteParams);
        walletHelp = walletAction(getString(R.string.wallet_page_help));
        walletHelp.setTextSize(15);
        GradientDrawable helpActionBackground = new GradientDrawable();
        helpActionBackground.setColor(Color.WHITE);
        helpActionBackground.setCornerRadius(dp(12));
        walletHelp.setBackground(helpActionBackground);
        walletHelp.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        LinearLayout.LayoutParams helpParams = new LinearLayout.LayoutParams(-1, -2);
        helpParams.topMargin = dp(8);
        helpCopy.addView(walletHelp, helpParams);
        // Opens a support ticket through navigate, so the page retires first.
        walletHelp.setOnClickListener(v -> navigate(() ->
                SupportTicketActivity.open(this)));
        LinearLayout.LayoutParams helpCardParams = new LinearLayout.LayoutParams(-1, -2);
        helpCardParams.topMargin = dp(24);
        root.addView(helpCard, helpCardParams);
        applyWords(null);
        // Sets the initial balance dash and status text. onResume then decides whether to load or
        // show the guest hint.
        clearPrivate(R.string.rw_mount);
    }

    private void createPurchasePage() {
        // Back on this page goes through purchaseBack, so from a detail it returns to the list.
        LinearLayout root = createPage(this::purchaseBack);
        status = walletText("", 13, false);
        ViewerUi.status(status, false);
        addSpaced(root, status, 16);
        createWalletSignIn(root);
        details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        addSpaced(root, details, 16);
        // Refresh reads the first list page; the stack is cut back to the first page only in the
        // commit step, after the page renders.
        purchaseRefresh = button(root, R.string.purchase_refresh,
                () -> readPurchases("", false, () -> {
                    purchasePages.clear();
                    purchasePages.add("");
                }));
        applyWords(null);
        clearPrivate(R.string.rw_mount);
    }

    private void purchaseBack() {
        // While a read runs, back abandons it by retiring and closes the page.
        if (running.get()) {
            retire();
            finish();
        } else if (purchaseShowingDetail) {
            // From a detail, back rereads the list page last shown, or the first page if that
            // cursor belongs to another session.
            readPurchases(purchaseListRevision == SessionPairChanges.revision()
                    ? purchaseListCursor : "", false);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (purchasePage) {
            purchaseBack();
        } else {
            super.onBackPressed();
        }
    }

    private void readPurchases(String cursor, boolean detail) {
        readPurchases(cursor, detail, null);
    }

    /**
     * cursor is a list cursor when detail is false and a provider transaction id when detail is
     * true. commitPage edits the stack only when the result is actually rendered, so a failed or
     * stale read leaves the stack unchanged.
     */
    private void readPurchases(String cursor, boolean detail, Runnable commitPage) {
        read((workspace, expected, sessionGeneration) -> {
            final JsonObject value = workspace.purchases(cursor, detail);
            publish(workspace, expected, sessionGeneration, () -> {
                if (commitPage != null) {
                    commitPage.run();
                }
                // A list read records its cursor and session revision and closes any detail; a
                // detail read remembers the id, so resume reopens it.
                if (!detail) {
                    purchaseListCursor = cursor;
                    purchaseListRevision = sessionGeneration;
                    purchaseDetailId = null;
                } else {
                    purchaseDetailId = cursor;
                }
                renderPurchases(value, detail);
            });
        });
    }

    /**
     * Any malformed field throws, and the catch retires the whole page instead of leaving part of
     * a purchase rendered.
     */
    private void renderPurchases(JsonObject value, boolean detail) {
        try {
            details.removeAllViews();
            purchaseShowingDetail = detail;
            title.setText(localized(detail ? R.string.purchase_detail : R.string.purchase_title));
            purchaseRefresh.setVisibility(detail ? View.GONE : View.VISIBLE);
            status.setVisibility(View.GONE);
            if (detail) {
                TextView amount = walletText(text(value, "initial_coins") + " "
                        + localized(R.string.purchase_coins), 27, true);
                addSpaced(details, amount, 8);
                TextView product = walletText(localized(R.string.purchase_product) + ": "
                        + text(value, "product_type"), 14, false);
                product.setTextColor(0xff756d7c);
                LinearLayout.LayoutParams productParams = new LinearLayout.LayoutParams(-1, -2);
                productParams.topMargin = dp(10);
                details.addView(product, productParams);
                purchaseLine(R.string.purchase_paid, purchaseMinorValue(value, "paid_original_minor"));
                String paidAmount = text(value, "paid_original_minor");
                String refundedAmount = text(value, "refunded_original_minor");
                // Compares the amount strings. Refunded "0" means verified; refunded equal to paid
                // (for example both "499") means refunded; any other value, such as "200", means
                // partially refunded.
                int refundStatus = "0".equals(refundedAmount)
                        ? R.string.purchase_verified
                        : paidAmount.equals(refundedAmount)
                        ? R.string.ep11_commerce_purchase_refunded
                        : R.string.ep11_commerce_purchase_partially_refunded;
                purchaseLine(R.string.purchase_status, localized(refundStatus));
                purchaseLine(R.string.purchase_provider, text(value, "provider"));
                purchaseLine(R.string.purchase_order, text(value, "order_id"));
                purchaseLine(R.string.purchase_refunded,
                        purchaseMinorValue(value, "refunded_original_minor"));
                purchaseLine(R.string.purchase_asof, text(value, "as_of"));
                TextView help = walletAction(localized(R.string.wallet_page_help));
                help.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.setClassName(Button.class.getName());
                    }
                });
                help.setOnClickListener(v -> {
                    if (visible && !closing && !running.get()) {
                        navigate(() -> SupportTicketActivity.open(this));
                    }
                });
                LinearLayout.LayoutParams helpParams = new LinearLayout.LayoutParams(-1, -2);
                helpParams.topMargin = dp(32);
                details.addView(help, helpParams);
            } else {
                // Each list item becomes a button that opens its detail by
                // provider_transaction_id; an empty list shows the empty message.
                JsonArray items = WorkspaceWalletFacts.array(value, "items");
                if (items.size() == 0) {
                    text(localized(R.string.purchase_empty));
                }
                for (JsonElement element : items) {
                    JsonObject item = object(element);
                    String identifier = text(item, "provider_transaction_id");
                    action(text(item, "product_type") + " · " + localized(R.string.purchase_paid)
                            + " " + purchaseMinorValue(item, "paid_original_minor")
                            + "\n" + text(item, "order_id"), () -> readPurchases(identifier, true));
                }
                String next = WorkspaceWalletFacts.nullable(value, "next_cursor");
                // Previous reads the cursor below the top and pops the top after rendering. For
                // example, with the stack ["", "c1", "c2"] on c2, it reads "c1" and leaves ["",
                // "c1"].
                if (purchasePages.size() > 1) {
                    action(localized(R.string.rw_previous_page), () -> {
                        if (!running.get()) {
                            String previous = purchasePages.get(purchasePages.size() - 2);
                            readPurchases(previous, false, () ->
                                    purchasePages.remove(purchasePages.size() - 1));
                        }
                    });
                }
                // Next reads next_cursor and pushes it onto the stack only after that page
                // renders.
                if (next != null) {
                    action(localized(R.string.rw_next_page), () -> {
                        if (!running.get()) {
                            readPurchases(next, false, () -> purchasePages.add(next));
                        }
                    });
                }
                purchaseLine(R.string.purchase_asof, text(value, "as_of"));
            }
        } catch (Exception rejected) {
            retire();
        }
    }

    /**
     * Fills the purchase_minor_value pattern with the raw minor-unit amount string and
     * original_currency.
     */
    private String purchaseMinorValue(JsonObject value, String field) throws Exception {
        return words.getString(R.string.purchase_minor_value, text(value, field),
                text(value, "original_currency"));
    }

    /**
     * Adds a label-and-value card to details. The value is not saved in instance state and cannot
     * be selected.
     */
    private void purchaseLine(int label, String value) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setMinimumHeight(dp(68));
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(12));
        card.setBackground(background);
        TextView name = walletText(localized(label), 14, true);
        card.addView(name);
        TextView fact = walletText(value, 12, false);
        fact.setTextColor(0xff756d7c);
        fact.setSaveEnabled(false);
        fact.setTextIsSelectable(false);
        LinearLayout.LayoutParams factParams = new LinearLayout.LayoutParams(-1, -2);
        factParams.topMargin = dp(3);
        card.addView(fact, factParams);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.topMargin = dp(16);
        details.addView(card, cardParams);
    }

    /**
     * Base text view for these pages. Font padding is turned off so line heights follow the text
     * size.
     */
    private TextView walletText(String value, int sp, boolean strong) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(0xff281d31);
        view.setTypeface(strong ? bold : regular);
        view.setIncludeFontPadding(false);
        return view;
    }

    private TextView walletAction(String label) {
        Button button = new Button(this);
        styleAction(button);
        button.setText(label);
        button.setMinHeight(dp(52));
        return button;
    }

    /**
     * Refresh reads the first page and resets the stack to that page when the result renders.
     */
    private void loadWalletPage() {
        loadWalletPage(null, BigInteger.ZERO, () -> {
            walletPages.clear();
            walletPages.add(new WalletPageCursor(null, BigInteger.ZERO));
        });
    }

    private void loadWalletPage(String cursor, BigInteger after) {
        loadWalletPage(cursor, after, null);
    }

    private void loadWalletPage(String cursor, BigInteger after, Runnable commitPage) {
        // Only the wallet page pages through COINS history. Kind is forced to VIEWER so a scope
        // chosen elsewhere cannot change this read.
        if (!walletPage) {
            return;
        }
        kind = "VIEWER";
        read((workspace, expected, sessionGeneration) -> {
            RewardWalletWorkspaceRuntime.WalletHistory page =
                    workspace.walletHistory("VIEWER", "COINS", cursor, after);
            publish(workspace, expected, sessionGeneration, () -> {
                if (commitPage != null) {
                    commitPage.run();
                }
                // Records the session revision together with the rendered page, so resume and
                // retire can tell whether the stack still belongs to this session.
                walletPageRevision = sessionGeneration;
                renderWalletPage(page.balance, page.history);
            });
        });
    }

    private void renderWalletPage(JsonObject wallet, JsonObject history) {
        try {
            // The balance comes from wallet.coins.balance. A missing or malformed field throws and
            // retires the page.
            walletBalance.setText(text(object(wallet.get("coins")), "balance"));
            status.setText(localized(R.string.wallet_page_updated));
            details.removeAllViews();
            if (WorkspaceWalletFacts.array(history, "items").size() == 0) {
                TextView empty = walletText(localized(R.string.rw_no_entries), 14, false);
                details.addView(empty);
            }
            for (JsonElement element : WorkspaceWalletFacts.array(history, "items")) {
                JsonObject item = object(element);
                LinearLayout card = new LinearLayout(this);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(dp(16), dp(12), dp(16), dp(12));
                card.setMinimumHeight(dp(68));
                GradientDrawable background = new GradientDrawable();
                background.setColor(Color.WHITE);
                background.setCornerRadius(dp(12));
                card.setBackground(background);
                TextView main = walletText(text(item, "entry_type"), 14, true);
                card.addView(main);
                TextView secondary = walletText(text(item, "delta") + " "
                        + text(item, "unit") + "  ·  " + text(item, "created_at"), 12, false);
                secondary.setTextColor(0xff756d7c);
                LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(-1, -2);
                secondaryParams.topMargin = dp(3);
                card.addView(secondary, secondaryParams);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.bottomMargin = dp(20);
                details.addView(card, params);
            }
            if (walletPages.size() > 1) {
                TextView previous = walletAction(localized(R.string.rw_previous_page));
                details.addView(previous);
                previous.setOnClickListener(v -> {
                    if (!running.get()) {
                        // Previous reloads the entry below the top and pops the top after
                        // rendering, the same stack rule as for purchases.
                        WalletPageCursor page = walletPages.get(walletPages.size() - 2);
                        loadWalletPage(page.cursor, page.after, () ->
                                walletPages.remove(walletPages.size() - 1));
                    }
                });
            }
            String next = WorkspaceWalletFacts.nullable(history, "next_cursor");
            if (next != null) {
                TextView older = walletAction(localized(R.string.rw_next_page));
                details.addView(older);
                // The next page's after-bound is the entry_id of the last item on this page. For
                // example, a last id of "1057" gives after 1057, and WalletPageCursor(next, 1057)
                // is pushed on success. A non-numeric id throws and retires.
                BigInteger after = new BigInteger(lastWalletEntry(history));
                older.setOnClickListener(v -> {
                    if (!running.get()) {
                        loadWalletPage(next, after, () ->
                                walletPages.add(new WalletPageCursor(next, after)));
                    }
                });
            }
        } catch (Exception rejected) {
            retire();
        }
    }

    /**
     * Returns the entry_id of the final item in history.items.
     */
    private String lastWalletEntry(JsonObject history) throws Exception {
        JsonArray items = WorkspaceWalletFacts.array(history, "items");
        return text(object(items.get(items.size() - 1)), "entry_id");
    }

    private void readWallet() {
        // kind is captured on the main thread, so a later selectKind cannot change the scope of
        // this read.
        final String selected = kind;
        read((workspace, expected, sessionGeneration) -> {
            final JsonObject value = workspace.wallet(selected);
            publish(workspace, expected, sessionGeneration, () -> renderWallet(value));
        });
    }

    private void readTasks(String before) {
        read((workspace, expected, sessionGeneration) -> {
            // An unfinished points command in the journal takes priority; its recovery view is
            // shown instead of the task list.
            final AndroidPointsJournal.Pending pending = workspace.pending();
            if (pending != null) {
                publish(workspace, expected, sessionGeneration, () -> renderPending(pending));
                return;
            }
            // before is null for the newest ledger page, or a next_before_id from an earlier
            // render for older entries.
            final JsonObject value = workspace.tasks(before);
            publish(workspace, expected, sessionGeneration, () -> renderTasks(value));
        });
    }

    private void readHistory(String asset, String cursor, BigInteger after) {
        final String selected = kind;
        read((workspace, expected, sessionGeneration) -> {
            final JsonObject value = workspace.history(selected, asset, cursor, after);
            publish(workspace, expected, sessionGeneration, () -> renderHistory(value));
        });
    }

    private void readReward() {
        // Without a target, the page retires and shows the missing-target text instead of reading.
        if (target == null) {
            retire();
            status.setText(localized(R.string.rw_target_missing));
            return;
        }
        final Target selected = target;
        read((workspace, expected, sessionGeneration) -> {
            final ViewerReward.Offer value = workspace.offer(selected.episode);
            publish(workspace, expected, sessionGeneration, () -> renderReward(value));
        });
    }

    private void renderWallet(JsonObject value) {
        try {
            details.removeAllViews();
            // Status shows the scope the wallet was read for. Any kind other than CREATOR or
            // PROMOTER reads as viewer.
            status.setText(localized("CREATOR".equals(kind) ? R.string.rw_creator_scope
                    : "PROMOTER".equals(kind)
                            ? R.string.rw_promoter_scope
                            : R.string.rw_viewer_scope));
            for (String field : new String[]{"coins", "points", "creator_credits"}) {
                JsonElement asset = value.get(field);
                String name = "coins".equals(field) ? "COINS"
                        : "points".equals(field) ? "POINTS" : "CREATOR_CREDITS";
                // A JSON null asset shows as absent. A field missing entirely makes get return
                // null, which throws and retires the page.
                if (asset.isJsonNull()) {
                    text(localized(R.string.rw_asset_absent, name));
                } else {
                    JsonObject object = object(asset);
                    text(localized(R.string.rw_asset_balance, text(object, "asset"),
                            text(object, "balance"), text(object, "unit")));
                }
            }
            text(localized(R.string.rw_earnings));
            if (value.get("earnings").isJsonNull()) {
                text(localized(R.string.rw_earnings_absent));
            } else {
                for (JsonElement earning : WorkspaceWalletFacts.array(value, "earnings")) {
                    JsonObject object = object(earning);
                    text(localized(R.string.rw_earning_state, text(object, "state"),
                            text(object, "usd_cents")));
                }
            }
            // shown() turns an absent debt or recoverable amount into the "not recorded" text.
            text(localized(R.string.rw_debt, shown(WorkspaceWalletFacts.nullable(value, "unrecovered_coin_debt"))));
            text(localized(R.string.rw_recoverable, shown(WorkspaceWalletFacts.nullable(value, "recoverable_usd_cents"))));
            JsonObject vip = object(value.get("vip"));
            if (vip.get("current_subscription").isJsonNull()) {
                text(localized(R.string.rw_no_vip));
            } else {
                JsonObject subscription = object(vip.get("current_subscription"));
                text(localized(R.string.rw_vip_status,
                        text(subscription, "recorded_status"), text(subscription, "store")));
                text(localized(R.string.rw_vip_entitled,
                        subscription.get("entitled").getAsBoolean() ? localized(R.string.rw_yes) : localized(R.string.rw_no)));
                // auto_renew is three-valued: JSON null shows "not recorded", otherwise yes or no.
                text(localized(R.string.rw_vip_renew,
                        subscription.get("auto_renew").isJsonNull()
                                ? localized(R.string.rw_not_recorded)
                                : subscription.get("auto_renew").getAsBoolean()
                                        ? localized(R.string.rw_yes)
                                        : localized(R.string.rw_no)));
                text(localized(R.string.rw_vip_until,
                        shown(WorkspaceWalletFacts.nullable(subscription, "current_entitlement_expires_at"))));
                text(localized(R.string.rw_vip_observed,
                        shown(WorkspaceWalletFacts.nullable(subscription, "observed_at"))));
            }
            text(localized(R.string.rw_asset_notice));
            observation(value);
            // Each asset gets a history button that starts at its first page, with a null cursor
            // and after zero.
            for (String asset : new String[]{"COINS", "POINTS", "CREATOR_CREDITS", "EARNINGS"}) {
                action(localized(R.string.rw_history, asset), () -> readHistory(asset, null, BigInteger.ZERO));
            }
        } catch (Exception rejected) {
            retire();
        }
    }

    private void renderHistory(JsonObject value) {
        try {
            details.removeAllViews();
            // Stores asset and cursor in fields, then copies them to finals, because a later
            // clearPrivate resets the fields before the next-page button is tapped.
            historyAsset = text(value, "asset");
            historyCursor = WorkspaceWalletFacts.nullable(value, "next_cursor");
            status.setText(localized(R.string.rw_history, historyAsset));
            if (WorkspaceWalletFacts.array(value, "items").size() == 0) {
                text(localized(R.string.rw_no_entries));
            }
            for (JsonElement element : WorkspaceWalletFacts.array(value, "items")) {
                JsonObject entry = object(element);
                // Overwritten for every row, so after the loop it holds the id of the last entry,
                // which becomes the after-bound for the next page.
                lastEntry = new BigInteger(text(entry, "entry_id"));
                text(text(entry, "entry_type") + " · " + text(entry, "delta") + " " + text(entry, "unit"));
                String state = WorkspaceWalletFacts.nullable(entry, "state");
                if (state != null) {
                    text(state);
                }
                text(localized(R.string.rw_recorded, text(entry, "created_at")));
                String expires = WorkspaceWalletFacts.nullable(entry, "expires_at");
                text(expires == null
                        ? localized(R.string.rw_no_expiry_recorded)
                        : localized(R.string.rw_expires, expires));
            }
            observation(value);
            final String asset = historyAsset;
            final String next = historyCursor;
            final BigInteger after = lastEntry;
            if (next != null) {
                action(localized(R.string.rw_next_page), () -> readHistory(asset, next, after));
            }
        } catch (Exception rejected) {
            retire();
        }
    }

    private void renderTasks(JsonObject value) {
        try {
            details.removeAllViews();
            // A deep copy, so tab switches re-render from data this class owns.
            taskSnapshot = value.deepCopy();
            status.setText(localized(R.string.rw_points_current));
            text(localized(R.string.rw_points_balance, text(value, "balance"),
                    text(value, "available"), text(value, "expired_pending")));

            LinearLayout tabs = new LinearLayout(this);
            tabs.setOrientation(LinearLayout.HORIZONTAL);
            details.addView(tabs);
            pointsTab(tabs, PointsSection.TASKS, R.string.rw_tab_tasks);
            pointsTab(tabs, PointsSection.EXCHANGE, R.string.rw_tab_exchange);
            pointsTab(tabs, PointsSection.HISTORY, R.string.rw_tab_history);

            text(localized(R.string.rw_points_notice));
            // Claim and exchange buttons appear only when the catalog status is PUBLISHED; any
            // other status shows the unconfigured or disabled notice.
            final String catalogState = text(value, "status");
            String catalogWindow = "";
            if (!"PUBLISHED".equals(catalogState)) {
                text(localized("UNCONFIGURED".equals(catalogState)
                        ? R.string.rw_unconfigured : R.string.rw_disabled));
            }
            String policyVersion = null;
            if (!value.get("policy").isJsonNull()) {
                JsonObject policy = object(value.get("policy"));
                policyVersion = text(policy, "version_id");
                // The policy window text is shown and also appended to every confirm description.
                // It stays "" when there is no policy.
                catalogWindow = localized(R.string.rw_policy_window,
                        policyVersion, text(policy, "effective_from"),
                        text(policy, "effective_to"));
                text(catalogWindow);
            }
            final String publishedVersion = policyVersion;
            final String purchaseExpiryText = catalogWindow;

            if (pointsSection == PointsSection.TASKS
                    && WorkspaceWalletFacts.array(value, "tasks").size() == 0) {
                text(localized(R.string.rw_no_tasks));
            }
            // Lists for tabs that are not selected iterate an empty array, so only the selected
            // tab's rows render.
            for (JsonElement element : pointsSection == PointsSection.TASKS
                    ? WorkspaceWalletFacts.array(value, "tasks") : new JsonArray()) {
                JsonObject task = object(element);
                String type = text(task, "task_type");
                String stateValue = text(task, "state");
                String description = localized(R.string.rw_task_progress, taskName(type),
                        text(task, "points"), text(task, "progress"), text(task, "required"),
                        taskState(stateValue));
                text(description);
                text(localized(R.string.rw_task_period, text(task, "period_key")));
                String pointExpiry = task.get("expire_after_days").isJsonNull()
                        ? localized(R.string.rw_new_lot_no_expiry)
                        : localized(R.string.rw_points_expiry_days, task.get("expire_after_days").getAsString());
                text(pointExpiry);
                // A claim button appears for CLAIMABLE or CHECK_IN_AVAILABLE tasks; in-progress
                // profile and watch or ad tasks get a shortcut to the screen where the task is
                // done.
                if ("PUBLISHED".equals(catalogState)
                        && ("CLAIMABLE".equals(stateValue) || "CHECK_IN_AVAILABLE".equals(stateValue))) {
                    String version = text(task, "task_version_id");
                    String name = localized(R.string.rw_claim, taskName(type));
                    action(name, () -> confirm("CLAIM", version, null, publishedVersion, description
                            + "\n" + pointExpiry + "\n" + purchaseExpiryText));
                } else if ("PROFILE".equals(type) && "IN_PROGRESS".equals(stateValue)) {
                    action(localized(R.string.rw_profile), () ->
                            navigate(() -> startActivity(new Intent(this, LiveProfileActivity.class))));
                } else if (("WATCH".equals(type) || "REWARD_AD".equals(type)) && "IN_PROGRESS".equals(stateValue)) {
                    action(localized(R.string.rw_choose_episode), () ->
                            navigate(() -> startActivity(new Intent(this, LiveCatalogActivity.class))));
                }
            }

            if (pointsSection == PointsSection.EXCHANGE
                    && WorkspaceWalletFacts.array(value, "exchanges").size() == 0) {
                text(localized(R.string.rw_no_exchanges));
            }
            for (JsonElement element : pointsSection == PointsSection.EXCHANGE
                    ? WorkspaceWalletFacts.array(value, "exchanges") : new JsonArray()) {
                JsonObject exchange = object(element);
                String exchangeCode = text(exchange, "code");
                String description = localized(R.string.rw_exchange_rule,
                        text(exchange, "points"), text(exchange, "promo_coins"));
                String promoExpiry = exchange.get("promo_coins_expire_after_days").isJsonNull()
                        ? localized(R.string.rw_promo_no_expiry)
                        : localized(R.string.rw_promo_expiry_days,
                                exchange.get("promo_coins_expire_after_days").getAsString());
                text(description);
                text(promoExpiry);
                // Exchange is offered only when available points cover the cost, compared as
                // BigInteger. For example, 120 available against a cost of 100 gives a button,
                // while a cost of 150 shows the insufficient text.
                if ("PUBLISHED".equals(catalogState)
                        && new BigInteger(text(value, "available"))
                                .compareTo(new BigInteger(text(exchange, "points"))) >= 0) {
                    action(localized(R.string.rw_exchange), () -> confirm("EXCHANGE", null,
                            exchangeCode, publishedVersion,
                            description + "\n" + promoExpiry + "\n" + purchaseExpiryText));
                } else {
                    text(localized(R.string.rw_insufficient));
                }
            }

            // Recording expiry is offered on the history tab only when expired_pending is not "0".
            if (pointsSection == PointsSection.HISTORY
                    && !"0".equals(text(value, "expired_pending"))) {
                action(localized(R.string.rw_record_expiry), () ->
                        confirm("EXPIRE", null, null, null, localized(R.string.rw_expire_confirm)));
            }
            if (pointsSection == PointsSection.HISTORY
                    && WorkspaceWalletFacts.array(value, "ledger").size() == 0) {
                text(localized(R.string.rw_no_history));
            }
            for (JsonElement element : pointsSection == PointsSection.HISTORY
                    ? WorkspaceWalletFacts.array(value, "ledger") : new JsonArray()) {
                JsonObject entry = object(element);
                text(text(entry, "kind") + " · " + text(entry, "delta") + " Points");
                text(localized(R.string.rw_recorded, text(entry, "recorded_at")));
                String expires = WorkspaceWalletFacts.nullable(entry, "expires_at");
                text(expires == null
                        ? localized(R.string.rw_no_expiry_recorded)
                        : localized(R.string.rw_expires, expires));
            }
            observation(value);
            final String next = WorkspaceWalletFacts.nullable(value, "next_before_id");
            // Older ledger entries are read by next_before_id, and only from the history tab.
            if (pointsSection == PointsSection.HISTORY && next != null) {
                action(localized(R.string.rw_older_points), () -> readTasks(next));
            }
        } catch (Exception rejected) {
            retire();
        }
    }

    /**
     * Tabs sit in a nested row, so controls does not touch them. The selected tab is disabled, and
     * a tap re-renders from taskSnapshot with no read, but only when idle and the runtime is still
     * fresh.
     */
    private void pointsTab(LinearLayout tabs, PointsSection section, int label) {
        Button tab = new Button(this);
        tab.setAllCaps(false);
        tab.setMinHeight(dp(48));
        tab.setText(localized(label));
        tab.setSelected(pointsSection == section);
        tab.setEnabled(pointsSection != section);
        tabs.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
        tab.setOnClickListener(v -> {
            final RewardWalletWorkspaceRuntime workspace = runtime;
            if (!visible || closing || running.get() || workspace == null
                    || !workspace.fresh() || taskSnapshot == null) {
                return;
            }
            pointsSection = section;
            final JsonObject cached = taskSnapshot;
            renderTasks(cached);
        });
    }

    /**
     * Captures the runtime, generation and session revision when the dialog opens. It does not
     * open when stale, busy, without a snapshot or with a dialog already up.
     */
    private void confirm(String operation, String task, String exchange, String version, String description) {
        final RewardWalletWorkspaceRuntime confirmedRuntime = runtime;
        final long expected = generation.get();
        final long sessionGeneration = SessionPairChanges.revision();
        if (!current(expected, sessionGeneration)
                || confirmedRuntime == null || !confirmedRuntime.fresh() || running.get()
                || taskSnapshot == null || dialog != null) {
            return;
        }
        confirming = true;
        dialog = new AlertDialog.Builder(this)
                .setTitle(localized(R.string.rw_confirm_title))
                .setMessage(description + "\n\n" + localized(R.string.rw_confirm_notice))
                .setNegativeButton(localized(R.string.rw_cancel), (dialogInterface, which) -> {
                })
                .setPositiveButton(localized(R.string.rw_confirm), (dialogInterface, which) -> {
                    // Confirming rechecks the captured state. Any retire in between, from focus
                    // loss, a session change or pause, makes the tap do nothing.
                    if (!current(expected, sessionGeneration)
                            || runtime != confirmedRuntime || !confirmedRuntime.fresh()) {
                        return;
                    }
                    dispatch(confirmedRuntime,
                            ViewerPointsClient.newCommand(operation, task, exchange, version), false);
                })
                .create();
        // However the dialog closes, this lets a new dialog open and window focus loss retire the
        // page again.
        dialog.setOnDismissListener(ignored -> {
            confirming = false;
            dialog = null;
        });
        dialog.show();
        final AlertDialog shown = dialog;
        if (shown.getWindow() != null) {
            // If the dialog window loses focus while it is showing and idle, the page retires,
            // which also dismisses the dialog.
            shown.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(
                    focused -> {
                        if (!focused && visible && !running.get()
                                && dialog == shown && shown.isShowing()) {
                            retire();
                        }
                    });
        }
    }

    /**
     * Like read, but reuses the runtime the dialog was opened with instead of opening a new one.
     * The generation is captured without a bump, so it must still match the confirm.
     */
    private void dispatch(RewardWalletWorkspaceRuntime confirmedRuntime, JsonObject command, boolean reacquire) {
        final long expected = generation.get();
        final long sessionGeneration = SessionPairChanges.revision();
        if (!current(expected, sessionGeneration) || runtime != confirmedRuntime
                || !confirmedRuntime.fresh() || !running.compareAndSet(false, true)) {
            return;
        }
        clearPrivate(R.string.rw_operation_pending);
        worker.execute(() -> {
            try {
                // reacquire is false for a first send; recover passes true when resending a
                // journaled command.
                JsonObject value = confirmedRuntime.command(command, reacquire);
                publish(confirmedRuntime, expected, sessionGeneration, () -> renderReceipt(value));
            } catch (Exception failure) {
                try {
                    // After a failed send, the journal decides the outcome: a pending entry shows
                    // the recovery view, and otherwise, or if the journal cannot be read, the
                    // unavailable message is shown.
                    AndroidPointsJournal.Pending pending = confirmedRuntime.pending();
                    if (pending != null) {
                        publish(confirmedRuntime, expected, sessionGeneration, () -> renderPending(pending));
                    } else {
                        fail(expected, sessionGeneration);
                    }
                } catch (Exception journalFailure) {
                    fail(expected, sessionGeneration);
                }
            } finally {
                finishWork();
            }
        });
    }

    /**
     * Status reflects the journal entry: verified receipt, rejected, or unknown. "Acknowledge
     * rejection" is offered only for rejected entries; taskSnapshot is cleared so tabs and
     * confirms stay off.
     */
    private void renderPending(AndroidPointsJournal.Pending pending) {
        details.removeAllViews();
        taskSnapshot = null;
        status.setText(localized(pending.receiptVerified
                ? R.string.rw_receipt
                : pending.rejected ? R.string.rw_rejected : R.string.rw_unknown));
        text(localized(R.string.rw_recovery_notice));
        action(localized(R.string.rw_read_receipt), () -> recover(false));
        if (pending.rejected) {
            action(localized(R.string.rw_ack_rejection), () -> recover(true));
        }
    }

    /**
     * Works on the entry in the journal, which must exist. A rejection is acknowledged and the
     * page cleared; otherwise the stored command is resent with reacquire set.
     */
    private void recover(boolean rejected) {
        read((workspace, expected, sessionGeneration) -> {
            AndroidPointsJournal.Pending pending = workspace.pending();
            WorkspaceWalletFacts.valid(pending != null);
            if (rejected) {
                WorkspaceWalletFacts.valid(pending.rejected);
                workspace.acknowledge(pending);
                publish(workspace, expected, sessionGeneration,
                        () -> clearPrivate(R.string.rw_rejection_acknowledged));
                return;
            }
            try {
                JsonObject value = workspace.command(pending.command, true);
                publish(workspace, expected, sessionGeneration, () -> renderReceipt(value));
            } catch (ViewerPointsClient.Failure clientFailure) {
                workspace.checkLocalCurrent();
                publish(workspace, expected, sessionGeneration, () -> renderPending(pending));
            }
        });
    }

    private void renderReceipt(JsonObject value) {
        try {
            details.removeAllViews();
            taskSnapshot = null;
            status.setText(localized(R.string.rw_receipt));
            JsonObject receipt = object(value.get("receipt"));
            text(text(receipt, "receipt_id"));
            text(localized(R.string.rw_receipt_points, text(receipt, "points_granted"),
                    text(receipt, "points_spent"), text(receipt, "points_expired")));
            text(localized(R.string.rw_receipt_coins, text(receipt, "promo_coins")));
            text(localized(R.string.rw_historical_balance, text(receipt, "balance_after")));
            text(localized(R.string.rw_recorded, text(receipt, "recorded_at")));
            text(localized(R.string.rw_receipt_notice));
            // The command is copied now, so the OK read acknowledges exactly the command this
            // receipt reported.
            final JsonObject command = object(receipt.get("command")).deepCopy();
            // OK runs its own read that acknowledges the receipt against the current journal
            // entry, then returns to the mount hint.
            action(getString(android.R.string.ok), () -> read((workspace, expected, sessionGeneration) -> {
                AndroidPointsJournal.Pending pending = workspace.pending();
                workspace.acknowledgeReceipt(pending, command);
                publish(workspace, expected, sessionGeneration, () -> clearPrivate(R.string.rw_mount));
            }));
            observation(value);
        } catch (Exception rejected) {
            retire();
        }
    }

    private void renderReward(ViewerReward.Offer offer) {
        details.removeAllViews();
        status.setText(localized(R.string.rw_reward_current));
        text(localized(R.string.rw_reward_counts, Integer.toString(offer.dailyCount),
                Integer.toString(offer.dailyLimit)));
        text(localized(R.string.rw_reward_day, offer.dayUTC, offer.resetsAt));
        text(localized(R.string.ep11_commerce_reward_one_view));
        int message;
        // Any state other than the three named ones shows the disabled message.
        if ("REWARD_AVAILABLE".equals(offer.state)) {
            message = R.string.rw_reward_available;
        } else if ("PLAYABLE".equals(offer.state)) {
            message = R.string.rw_reward_playable;
        } else if ("DAILY_LIMIT".equals(offer.state)) {
            message = R.string.rw_reward_limit;
        } else {
            message = R.string.rw_reward_disabled;
        }
        text(localized(message));
        text(localized(R.string.rw_as_of, offer.asOf));
        text(localized(R.string.rw_valid_until, offer.offerExpiresAt));
        text(localized(R.string.rw_reward_rights_until, offer.rightsExpiresAt));
        text(localized(R.string.rw_reward_playable_until, offer.playableUntil));
        // Playback uses the same validated target the offer was read for, and leaves through
        // navigate.
        if (target != null) {
            final Target playable = target;
            action(localized(R.string.rw_original_player), () ->
                    navigate(() -> NativePlaybackActivity.open(
                            this, playable.drama, playable.episode, playable.market, playable.locale)));
        }
        text(localized(R.string.rw_reward_original_recovery));
    }

    /**
     * Common footer: the as-of time, the valid-until time and the observation notice.
     */
    private void observation(JsonObject value) throws Exception {
        text(localized(R.string.rw_as_of, text(value, "as_of")));
        text(localized(R.string.rw_valid_until, text(value, "valid_until")));
        text(localized(R.string.rw_observation_notice));
    }

    /**
     * Unknown task types are shown as milestones.
     */
    private String taskName(String task) {
        return localized("CHECK_IN".equals(task) ? R.string.rw_task_checkin
                : "WATCH".equals(task) ? R.string.rw_task_watch
                : "REWARD_AD".equals(task) ? R.string.rw_task_reward
                : "PROFILE".equals(task) ? R.string.rw_task_profile
                : R.string.rw_task_milestone);
    }

    /**
     * CLAIMABLE and CHECK_IN_AVAILABLE share one label; unknown states are shown as in progress.
     */
    private String taskState(String state) {
        return localized("CLAIMABLE".equals(state) || "CHECK_IN_AVAILABLE".equals(state)
                ? R.string.rw_claimable
                : "CLAIMED".equals(state)
                        ? R.string.rw_claimed
                        : "CLOSED".equals(state) ? R.string.rw_closed : R.string.rw_in_progress);
    }

    /**
     * Resource-labeled buttons are recorded in labels, so language changes and busy states reach
     * them.
     */
    private Button button(LinearLayout root, int label, Runnable action) {
        Button button = action(root, localized(label), action);
        labels.put(button, label);
        return button;
    }

    /**
     * Adds a dynamic action to details; such actions are cleared with the other details.
     */
    private Button action(String label, Runnable action) {
        return action(details, label, action);
    }

    private Button action(LinearLayout root, String label, Runnable action) {
        Button button = new Button(this);
        styleAction(button);
        button.setText(label);
        button.setSaveEnabled(false);
        // Taps are ignored while work runs or the page is hidden, even if the button has not been
        // disabled yet.
        button.setOnClickListener(v -> {
            if (visible && !closing && !running.get()) {
                action.run();
            }
        });
        // Added with an 8 dp top gap, like text rows.
        addSpaced(root, button, 8);
        return button;
    }

    private void styleAction(Button button) {
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        button.setTextColor(ViewerUi.INK);
        button.setTextSize(15);
        button.setTypeface(bold);
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        button.setBackground(ViewerUi.surface(this, Color.WHITE, 14));
        ViewerUi.applyTypography(button);
    }

    /**
     * Adds a 15 sp text row to details that is not saved in instance state.
     */
    private void text(String value) {
        TextView view = walletText(value, 15, false);
        view.setSaveEnabled(false);
        addSpaced(details, view, 8);
    }

    private String localized(int resource, Object... arguments) {
        // Formats through the current language resources, not the activity's default ones.
        return words.getString(resource, arguments);
    }

    private String shown(String value) {
        // Null becomes the localized "not recorded" text.
        return value == null ? localized(R.string.rw_not_recorded) : value;
    }

    /**
     * Both helpers delegate to WorkspaceWalletFacts and are declared to throw, which the render
     * catch blocks turn into retire.
     */
    private static JsonObject object(JsonElement value) throws Exception {
        return WorkspaceWalletFacts.object(value);
    }

    private static String text(JsonObject object, String field) throws Exception {
        return WorkspaceWalletFacts.text(object, field);
    }

    private int dp(int value) {
        // Rounds density × dp. For example, density 2.75 × 16 gives 44 pixels.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    /**
     * Validated episode address used for the reward read and for playback.
     */
    private static final class Target {
        final String drama;
        final String episode;
        final String market;
        final String locale;

        private Target(String drama, String episode, String market, String locale) {
            this.drama = drama;
            this.episode = episode;
            this.market = market;
            this.locale = locale;
        }

        /**
         * Drama and episode need 1 to 48 letters, digits, underscores or hyphens, and market needs
         * two uppercase letters. Locale must be en-US, zh-CN, es or pt-BR. For example, ("d1",
         * "e_2", "US", "es") is accepted, while market "us" returns null.
         */
        static Target of(String drama, String episode, String market, String locale) {
            if (drama == null || !drama.matches("[A-Za-z0-9_-]{1,48}")
                    || episode == null || !episode.matches("[A-Za-z0-9_-]{1,48}")
                    || market == null || !market.matches("[A-Z]{2}")
                    || !("en-US".equals(locale) || "zh-CN".equals(locale)
                    || "es".equals(locale) || "pt-BR".equals(locale))) {
                return null;
            }
            return new Target(drama, episode, market, locale);
        }
    }

    private enum PointsSection { TASKS, EXCHANGE, HISTORY }

    /**
     * One wallet history position: the server cursor and the after-id bound sent with it. The
     * first page is a null cursor with zero.
     */
    private static final class WalletPageCursor {
        final String cursor;
        final BigInteger after;

        WalletPageCursor(String cursor, BigInteger after) {
            this.cursor = cursor;
            this.after = after;
        }
    }

    /**
     * Runs every 200 ms while visible and stops without reposting when hidden; onResume starts it
     * again.
     */
    private final Runnable observe = new Runnable() {
        @Override
        public void run() {
            if (!visible || closing) {
                return;
            }
            RewardWalletWorkspaceRuntime current = runtime;
            // A runtime that has had its first authority and is no longer fresh retires the page
            // right away.
            if (current != null && !current.awaitingFirstAuthority() && !current.fresh()) {
                retire();
            } else if (current != null && !running.get()
                    && SystemClock.elapsedRealtime() - lastPoll >= 750L
                    && polling.compareAndSet(false, true)) {
                lastPoll = SystemClock.elapsedRealtime();
                final long expected = generation.get();
                final long sessionGeneration = SessionPairChanges.revision();
                worker.execute(() -> {
                    try {
                        current.checkLocalCurrent();
                    } catch (Exception rejected) {
                        ui.post(() -> {
                            // A failed check retires only if nothing changed meanwhile and the
                            // same runtime is still open.
                            if (current(expected, sessionGeneration) && runtime == current) {
                                retire();
                            }
                        });
                    } finally {
                        polling.set(false);
                    }
                });
            }
            ui.postDelayed(this, 200L);
        }
    };

    /**
     * Body of a read. It runs on the worker with the freshly installed runtime and the generation
     * and session revision to pass to publish.
     */
    private interface Read {
        void run(RewardWalletWorkspaceRuntime workspace, long expected, long sessionGeneration) throws Exception;
    }
}
