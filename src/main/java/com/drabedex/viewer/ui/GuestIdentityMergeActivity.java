/*
 * Screen offering to merge guest identity data. onResume() rechecks state on a background thread
 * through a short-lived GuestIdentityRuntime, then shows the merge/skip choice, a retry or
 * result-check button, or finishes at once. Confirming runs GuestIdentityAgeController first and
 * only then the merge, after which continuePage() routes to the page the merge result names. Each
 * async step captures a generation number and applies its result only while current(g) holds;
 * leave() bumps that number on pause, stop and destroy. Session revisions are captured so actions
 * and results from an older session are refused.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.drabedex.viewer.R;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.preferences.BrowseMarketPreference;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.GuestIdentityRuntime;
import com.drabedex.viewer.security.SessionPairChanges;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Offers to merge guest identity data after checking the current session. */
public final class GuestIdentityMergeActivity extends Activity {
    /**
     * Presence alone, not value, marks a launch from an episode; fromEpisode() and the next
     * button's label depend on it.
     */
    private static final String EXTRA_EPISODE_LABEL =
            "viewer.import_episode_label";
    /**
     * When true, skipping or continuing just finishes instead of opening another screen.
     */
    static final String EXTRA_FROM_ME =
            "com.drabedex.viewer.MERGE_FROM_ME";

    private static final int CANVAS = 0xFFF7F6FA;
    private static final int INK = 0xFF281D31;
    private static final int MUTED = 0xFF756D7C;
    private static final int ACTION = 0xFFB92157;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Runtime of a running merge, published so leave() can close it from the main thread; null
     * otherwise.
     */
    private volatile GuestIdentityRuntime runtime;
    private GuestIdentityAgeController age;
    private TextView title, body, status;
    private Button confirm, skip, recover, next;
    private String locale = "en-US";
    /**
     * mergeStarted blocks the initial choice and skipping while a merge runs; recoveryChecksImport
     * makes the recover button retry the merge instead of rechecking; requiresLogin makes it open
     * sign-in.
     */
    private boolean mergeStarted, recoveryChecksImport,
            requiresLogin;
    /**
     * Session revision when the merge/skip choice was shown; both buttons refuse to act once the
     * current revision differs.
     */
    private long skipRevision;
    /**
     * Bumped by each check, each merge start and each leave(); async work compares against it
     * through current(g).
     */
    private volatile long generation;
    private volatile boolean visible, closed;
    /**
     * Last merge result and the session revision it was made in; a result from an older revision
     * is treated as absent.
     */
    private volatile JsonObject merged;
    private volatile long mergedRevision;
    /**
     * Resources for the chosen page language, replaced after each current check.
     */
    private Resources words;
    /**
     * Market read after a successful merge; without it DRAMA and EPISODE pages fall through to
     * MainActivity.
     */
    private volatile String selectedMarket;

    /**
     * Starts for a result, so continuePage() can return RESULT_OK to the caller after a merge.
     */
    static void openFromEpisode(Activity caller, String label, int request) {
        caller.startActivityForResult(new Intent(caller,
                GuestIdentityMergeActivity.class)
                .putExtra(EXTRA_EPISODE_LABEL, label), request);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(CANVAS);
        getWindow().setNavigationBarColor(CANVAS);
        // The light navigation-bar flag exists only from API 26, so older versions get only the
        // light status bar.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | (Build.VERSION.SDK_INT >= 26
                        ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
        words = getResources();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(CANVAS);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(32), dp(24), dp(32));
        scroll.addView(root);
        title = label(24, INK, true);
        root.addView(title);
        String episodeLabel =
                getIntent().getStringExtra(EXTRA_EPISODE_LABEL);
        if (episodeLabel != null) {
            TextView episode = label(15, INK, false);
            episode.setText(episodeLabel);
            add(root, episode, 8, 0);
        }
        body = label(15, MUTED, false);
        add(root, body, 12, 0);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(20), dp(20), dp(20), dp(20));
        card.setBackground(shape(Color.WHITE, 16));
        add(root, card, 24, 0);
        status = label(14, MUTED, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        card.addView(status);
        confirm = button(true);
        add(root, confirm, 28, 52);
        skip = button(false);
        add(root, skip, 12, 52);
        recover = button(true);
        recover.setVisibility(View.GONE);
        add(root, recover, 28, 52);
        next = button(true);
        next.setVisibility(View.GONE);
        add(root, next, 28, 52);
        // Rejects a stale choice when the session changed after the choice was shown.
        confirm.setOnClickListener(value -> {
            if (skipRevision != SessionPairChanges.revision()) {
                showCheckFailure();
                return;
            }
            start();
        });
        // One button serves three states: sign in again after an expired session, retry the merge
        // after an unknown result, or otherwise recheck from the start.
        recover.setOnClickListener(value -> {
            if (requiresLogin) {
                // From an episode, sign-in is opened for that episode and this screen stays;
                // otherwise this screen is replaced by sign-in.
                if (fromEpisode())
                    NativeEmailLoginActivity.openForEpisode(this,
                            episodeLabel);
                else {
                    startActivity(new Intent(this,
                            NativeEmailLoginActivity.class));
                    finish();
                }
            } else if (recoveryChecksImport) {
                start();
            } else checkInitialState();
        });
        next.setOnClickListener(value -> continuePage());
        skip.setOnClickListener(value -> {
            // Refuses while disabled, hidden, merging or after a session change, and stays
            // disabled until showInitial() enables it again.
            if (!skip.isEnabled() || !visible || mergeStarted
                    || skipRevision != SessionPairChanges.revision()) {
                skip.setEnabled(false);
                showCheckFailure();
                return;
            }
            if (fromEpisode() || getIntent().getBooleanExtra(
                    EXTRA_FROM_ME, false)) {
                finish();
                return;
            }
            // Otherwise brings back an existing MainActivity, clearing screens above it, with tab
            // and forced-admission extras.
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra(
                    "com.drabedex.viewer.NAV_TAB", 4);
            mainIntent.putExtra(
                    "com.drabedex.viewer.FORCE_ADMISSION", true);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mainIntent);
            finish();
        });
        setContentView(scroll);
        SafePageInsets.installSystemBars(scroll);
        applyWords();
        // Never show the initial choice before the session has been checked.
        setChecking();
    }

    /**
     * Converts dp to pixels by display density, rounded: at density 2.75, dp(24) gives 66.
     */
    private int dp(float value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Falls back to the system font in the same weight when the bundled asset can't be loaded.
     */
    private TextView label(int sp, int color, boolean bold) {
        TextView text = new TextView(this);
        text.setTextSize(sp);
        text.setTextColor(color);
        try {
            text.setTypeface(Typeface.createFromAsset(getAssets(),
                    bold ? "fonts/Manrope-Bold.ttf"
                            : "fonts/Manrope-Regular.ttf"));
        } catch (RuntimeException ignored) {
            text.setTypeface(Typeface.DEFAULT, bold
                    ? Typeface.BOLD : Typeface.NORMAL);
        }
        return text;
    }

    private Button button(boolean primary) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(primary ? Color.WHITE : ACTION);
        GradientDrawable box = shape(primary ? ACTION : Color.WHITE, 14);
        // Secondary buttons are white, so they get a 1 dp outline against the canvas.
        if (!primary) box.setStroke(dp(1), 0xFFDCCBD4);
        button.setBackground(box);
        // Removes the press elevation animation so the flat shapes stay flat.
        button.setStateListAnimator(null);
        button.setPadding(dp(12), 0, dp(12), 0);
        return button;
    }
    /**
     * Adds a full-width child with a top margin and a minimum height, both given in dp.
     */
    private void add(LinearLayout parent, View child, int top, int min) {
        child.setMinimumHeight(dp(min));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }

    private boolean fromEpisode() {
        return getIntent()
                .hasExtra(EXTRA_EPISODE_LABEL);
    }

    private void applyWords() {
        title.setText(words.getString(R.string.guest_merge_ux_title));
        body.setText(words.getString(R.string.guest_merge_ux_body));
        confirm.setText(words.getString(R.string.guest_identity_merge_confirm));
        skip.setText(words.getString(R.string.guest_merge_ux_later));
        next.setText(fromEpisode()
                ? words.getString(R.string.ep11_playback_back_to_episode)
                : words.getString(R.string.guest_identity_continue));
        // The recover label follows recoveryChecksImport, so it stays right when applyWords() runs
        // again with new resources.
        recover.setText(recoveryChecksImport
                ? words.getString(R.string.guest_merge_ux_check_result)
                : words.getString(R.string.guest_merge_ux_retry_check));
    }

    /**
     * Choice buttons stay visible but dimmed and disabled until a check finishes.
     */
    private void setChecking() {
        status.setText(words.getString(R.string.guest_merge_ux_checking));
        confirm.setVisibility(View.VISIBLE);
        confirm.setEnabled(false);
        confirm.setAlpha(0.5f);
        skip.setVisibility(View.VISIBLE);
        skip.setEnabled(false);
        skip.setAlpha(0.5f);
        recover.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
    }

    private void showInitial() {
        status.setText(words.getString(R.string.guest_merge_ux_choice));
        confirm.setVisibility(View.VISIBLE);
        confirm.setEnabled(true);
        confirm.setAlpha(1f);
        skip.setVisibility(View.VISIBLE);
        skip.setEnabled(true);
        skip.setAlpha(1f);
        recover.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
    }

    /**
     * Clears both recovery flags so the recover button leads back to checkInitialState().
     */
    private void showCheckFailure() {
        recoveryChecksImport = false;
        requiresLogin = false;
        status.setText(words.getString(R.string.guest_merge_ux_check_failed));
        confirm.setVisibility(View.GONE);
        skip.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        recover.setText(words.getString(R.string.guest_merge_ux_retry_check));
        recover.setEnabled(true);
        recover.setVisibility(View.VISIBLE);
    }

    /**
     * Merge outcome can't be confirmed; the recover button runs start() again.
     */
    private void showUnknown() {
        recoveryChecksImport = true;
        requiresLogin = false;
        status.setText(words.getString(R.string.guest_merge_ux_unknown));
        confirm.setVisibility(View.GONE);
        skip.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        recover.setText(words.getString(R.string.guest_merge_ux_check_result));
        recover.setEnabled(true);
        recover.setVisibility(View.VISIBLE);
    }

    /**
     * requiresLogin is tested first in the recover handler, so recoveryChecksImport is left as it
     * was.
     */
    private void showLoginExpired() {
        requiresLogin = true;
        status.setText(words.getString(
                R.string.guest_merge_ux_session_expired));
        confirm.setVisibility(View.GONE);
        skip.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        recover.setText(words.getString(
                R.string.guest_merge_ux_sign_in_again));
        recover.setEnabled(true);
        recover.setVisibility(View.VISIBLE);
    }

    /**
     * Only the next button remains, leading to continuePage().
     */
    private void showDone() {
        status.setText(words.getString(R.string.guest_identity_merge_done));
        confirm.setVisibility(View.GONE);
        skip.setVisibility(View.GONE);
        recover.setVisibility(View.GONE);
        next.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        checkInitialState();
    }

    /**
     * Shows a merge result from the current session at once; otherwise checks on the worker
     * whether the choice may be offered.
     */
    private void checkInitialState() {
        if (!visible || closed) return;
        if (merged != null
                && mergedRevision == SessionPairChanges.revision()) {
            showDone();
            return;
        }
        // Resume after the sheet was already ready: do not suppress available
        // actions while rechecking.
        boolean refreshSilently = skip.getVisibility() == View.VISIBLE
                && confirm.getVisibility() == View.VISIBLE
                && skip.isEnabled() && confirm.isEnabled()
                && !mergeStarted
                && skipRevision == SessionPairChanges.revision();
        // A silent refresh keeps the enabled buttons; any other state goes back to the dimmed
        // checking state.
        if (!refreshSilently) setChecking();
        // Claims a new generation, so earlier checks, merges and age controllers still in flight
        // are ignored.
        long g = ++generation;
        worker.execute(() -> {
            PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(this);
            Resources currentWords = PageUiLanguage.resources(this, choice);
            // Read before the runtime checks and compared again on the main thread, so a session
            // change during the check counts as a failure.
            long revision = SessionPairChanges.revision();
            boolean canSkip = false, checked = false, importRequired = false;
            // try-with-resources closes this runtime; its liveness callback ties it to generation
            // g.
            try (GuestIdentityRuntime r = new GuestIdentityRuntime(
                    this, () -> current(g))) {
                boolean afterAgeReturn = fromEpisode();
                // From an episode, when r.isUser() is true and r.hasPendingHandoff() is false,
                // there is nothing to import and the screen finishes.
                importRequired = afterAgeReturn && r.isUser()
                        && !r.hasPendingHandoff();
                // Skipping is offered only when the runtime allows keeping the handoff separate.
                canSkip = !importRequired && r.canKeepHandoffSeparate();
                checked = true;
            } catch (Exception ignored) { }
            boolean allowed = canSkip, valid = checked,
                    returnToEpisode = importRequired;
            runOnUiThread(() -> {
                if (!current(g)) return;
                // Words are swapped only for a current result, so a stale check can't change the
                // language shown.
                words = currentWords;
                applyWords();
                if (!valid
                        || revision != SessionPairChanges.revision()) {
                    showCheckFailure();
                } else if (returnToEpisode) {
                    finish();
                } else if (allowed && !mergeStarted) {
                    skipRevision = revision;
                    showInitial();
                } else {
                    // Check passed but skip not allowed, or a merge already started: the result
                    // button lets the merge be tried.
                    showUnknown();
                }
            });
        });
    }

    /**
     * True only for the newest generation while the screen is visible and not finishing or
     * destroyed.
     */
    private boolean current(long value) {
        return visible && !closed && generation == value
                && !isFinishing() && !isDestroyed();
    }

    /**
     * Runs an age check, then the merge, both under one generation g; a leave() in between turns
     * every later step into a no-op.
     */
    private void start() {
        if (!visible || closed) return;
        long g = ++generation;
        mergeStarted = true;
        skip.setEnabled(false);
        confirm.setEnabled(false);
        recover.setEnabled(false);
        status.setText(words.getString(R.string.guest_merge_ux_importing));
        // Closing the previous controller releases its runtime, dialog and thread before a new one
        // is made.
        if (age != null) { age.close(); age = null; }
        age = new GuestIdentityAgeController(this, () -> current(g));
        age.check(confirmed -> {
            if (!current(g)) {
                return;
            }
            // A refused or failed age check ends the attempt and restores the state the screen
            // came from.
            if (!confirmed) {
                mergeStarted = false;
                if (recoveryChecksImport) showUnknown();
                else showCheckFailure();
                return;
            }
            // The age controller is done once admitted and is closed before the merge begins.
            if (age != null) { age.close(); age = null; }
            worker.execute(() -> {
                try {
                    PageUiLanguage.Choice choice =
                            PageUiLanguage.readOnWorker(this);
                    // locale keeps its previous value, initially en-US, when the choice can't be
                    // read.
                    if (choice.readable) {
                        locale = choice.tag;
                    }
                    try (GuestIdentityRuntime r = new GuestIdentityRuntime(
                            this, () -> current(g))) {
                        runtime = r;
                        JsonObject result =
                                r.merge(locale);
                        selectedMarket = new BrowseMarketPreference(this).read();
                        r.current();
                        // mergedRevision is written before the volatile merged, so a reader that
                        // sees merged also sees its revision.
                        mergedRevision = SessionPairChanges.revision();
                        merged = result;
                        runOnUiThread(() -> {
                            if (current(g)) showDone();
                        });
                    }
                } catch (Exception ignored) {
                    runOnUiThread(() -> {
                        // Any failure, including the language or market read, leaves the outcome
                        // unknown.
                        if (current(g)) showUnknown();
                    });
                } finally {
                    // Cleared whatever the outcome, after try-with-resources has closed the
                    // runtime.
                    runtime = null;
                }
            });
        }, () -> {
            // The age check hit an expired session, so sign-in is offered.
            if (current(g)) showLoginExpired();
        });
    }
    /**
     * Re-validates the merge result against the current session before leaving; a stale or missing
     * result goes back to the unknown state.
     */
    private void continuePage() {
        if (merged == null || !visible
                || mergedRevision
                != SessionPairChanges.revision()) {
            showUnknown();
            return;
        }
        if (fromEpisode()) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (getIntent().getBooleanExtra(EXTRA_FROM_ME, false)) {
            finish();
            return;
        }
        // A JSON null page becomes HOME, which matches no branch below and opens MainActivity.
        JsonObject page = merged.get("page").isJsonNull()
                ? null : merged.getAsJsonObject("page");
        String kind = page == null
                ? "HOME" : GuestIdentityProtocol.text(page, "kind");
        Intent target;
        // DRAMA opens the catalog detail and EPISODE opens playback, each only with a selected
        // market; with kind DRAMA and a null market no later branch matches, so MainActivity
        // opens.
        if (kind.equals("DRAMA") && selectedMarket != null) {
            target = new Intent(this, LiveCatalogDetailActivity.class)
                    .putExtra("drama_id", GuestIdentityProtocol
                            .text(page, "drama_id"))
                    .putExtra("market_code", selectedMarket)
                    .putExtra("locale", locale);
        } else if (kind.equals("EPISODE")
                && selectedMarket != null) {
            NativePlaybackActivity.open(this,
                    GuestIdentityProtocol.text(page, "drama_id"),
                    GuestIdentityProtocol.text(page, "episode_id"),
                    selectedMarket, locale);
            finish();
            return;
        } else if (kind.equals("DISCOVER")) {
            target = new Intent(this, LiveCatalogActivity.class);
        } else if (kind.equals("ME")) {
            target = new Intent(this, LiveMeActivity.class);
        } else if (kind.equals("LIBRARY")) {
            // A FAVORITES tab opens favorites; any other value opens history.
            target = "FAVORITES".equals(GuestIdentityProtocol
                    .nullable(page, "tab"))
                    ? new Intent(this,
                    LiveFavoritesActivity.class)
                    : new Intent(this,
                    LiveHistoryActivity.class);
        } else {
            target = new Intent(this, MainActivity.class);
        }
        startActivity(target);
        finish();
    }

    /**
     * Runs on pause, stop and destroy; bumping generation drops every pending result, then the
     * running merge runtime and the age controller are closed.
     */
    private void leave() {
        visible = false;
        generation++;
        GuestIdentityRuntime r = runtime;
        if (r != null) r.close();
        if (age != null) { age.close(); age = null; }
    }
    @Override protected void onPause() { leave(); super.onPause(); }
    @Override protected void onStop() { leave(); super.onStop(); }
    /**
     * closed is set only here, so a paused screen can check again on resume but a destroyed one
     * never can.
     */
    @Override protected void onDestroy() {
        leave();
        closed = true;
        worker.shutdown();
        super.onDestroy();
    }
}
