/*
 * Shows the signed-in wallet (identity, coins, points, coin debt) after reading it on a background
 * worker, and falls back to a layout built in code when the read fails, the session is signed out
 * or unverified, or the session changes mid-read. Each read captures a request number from
 * generation and the session revision at load time, and every UI-thread callback drops its result
 * when either has moved, so only the latest read on a visible, non-closing page renders.
 * clearFacts resets the page to a verifying placeholder on each transition. leave() invalidates
 * the read and detaches the wallet listener. The top-up and rewards buttons are wired only after a
 * ready snapshot passes the wallet's presentIfCurrent gate.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.data.VerifiedWalletRead;
import com.drabedex.viewer.databinding.ActivityLiveAccountBinding;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.rewardwalletworkspace.LiveRewardWalletWorkspaceActivity;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerAccountRuntime;
import com.drabedex.viewer.sessionworkspace.SessionWorkspaceRuntime;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LiveAccountActivity extends Activity {
    /**
     * One worker thread with a one-slot queue, so at most one read runs and one waits; a further
     * submit is rejected with a RuntimeException, which load catches and shows as read
     * unavailable.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1));
    private ActivityLiveAccountBinding binding;
    private VerifiedWalletRead wallet;
    /**
     * The inflated layout's original child, shown by clearFacts and hidden by renderUnknown;
     * unknownContent is its sibling and the two are never visible together.
     */
    private View readyContent;
    private LinearLayout unknownContent;
    private Dialog guestSignInSheet;
    private Resources pageWords;
    /**
     * Future of the current read; cancelRead cancels it without interrupting, so a running task
     * finishes but its posts fail the generation check.
     */
    private Future<?> inFlight;
    private AutoCloseable sessionObservation;
    /**
     * Bumped by load, leave, an unverified session change and an outgoing navigation; callbacks
     * compare their captured request to it and return when it differs.
     */
    private long generation;
    /**
     * Session revision the page currently reflects; the session observer ignores any revision at
     * or below it.
     */
    private long pageRevision;
    private boolean visible;
    private boolean closing;
    /**
     * Wallet invalidation may arrive off the UI thread, so it hops over and resets to verifying
     * only while the page is live; one field instance is kept so removeInvalidationListener
     * matches what was added.
     */
    private final Runnable invalidated = () -> runOnUiThread(() -> {
        if (visible && !closing && binding != null) clearFacts(R.string.account_verifying);
    });

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(0);
        getWindow().setNavigationBarColor(0xffffffff);
        int flags = 0x00000100 | 0x00000400 | 0x00002000;
        if (Build.VERSION.SDK_INT >= 26) flags |= 0x00000010;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        // Turning contrast enforcement off keeps the white navigation bar set above from being
        // overlaid; the call exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        binding = ActivityLiveAccountBinding.inflate(getLayoutInflater());
        // A ScrollView takes one direct child, so the inflated child is lifted out and wrapped
        // with unknownContent in a vertical container, letting either layout scroll.
        ScrollView scroll = binding.getRoot();
        readyContent = scroll.getChildAt(0);
        scroll.removeView(readyContent);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(readyContent);
        unknownContent = new LinearLayout(this);
        unknownContent.setOrientation(LinearLayout.VERTICAL);
        unknownContent.setPadding(dp(24), dp(12), dp(24), dp(48));
        unknownContent.setVisibility(View.GONE);
        container.addView(unknownContent);
        scroll.addView(container);
        setContentView(binding.getRoot());
        ViewerUi.preparePage(this, binding.getRoot());
        ViewerUi.status(binding.accountStatus, false);
        SafePageInsets.install(binding.getRoot());
        binding.accountBack.setOnClickListener(view -> finish());
        binding.accountRetry.setOnClickListener(view -> load());
        binding.accountSignInNotice.setOnClickListener(view -> showGuestSignIn());
        // Both action buttons stay inert until a ready snapshot renders; clearFacts disables them
        // again on every reset.
        binding.accountTopUp.setEnabled(false);
        binding.accountTopUp.setClickable(false);
        binding.accountRewards.setEnabled(false);
        binding.accountRewards.setClickable(false);
        clearFacts(R.string.account_verifying);
        // Session changes at or below pageRevision are stale and ignored. A refresh only resets to
        // verifying; any other change bumps generation, cancels the read and shows unverified.
        // Example: pageRevision 5, change 6 without refresh discards any pending read and shows
        // unverified, while a later report of revision 5 does nothing.
        sessionObservation = SessionPairChanges.observeMutations((revision, refresh) -> runOnUiThread(() -> {
            if (!visible || closing || isFinishing() || isDestroyed() || revision <= pageRevision) {
                return;
            }
            if (refresh) {
                clearFacts(R.string.account_verifying);
            } else {
                generation += 1;
                cancelRead();
                showUnknown(R.string.account_session_unverified);
            }
        }));
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        // leave() removed the listener on stop, so it is reattached to the wallet kept from the
        // last read before the fresh load.
        if (wallet != null) wallet.addInvalidationListener(invalidated);
        load();
    }

    @Override protected void onStop() {
        // A stopped page holds no pending read or wallet listener, and any callback already posted
        // is discarded by the generation bump.
        leave();
        super.onStop();
    }

    @Override protected void onDestroy() {
        leave();
        if (sessionObservation != null) {
            try {
                sessionObservation.close();
            } catch (Exception ignored) {
            }
            sessionObservation = null;
        }
        // Shut down after leave() so no queued read starts once the page is gone.
        worker.shutdown();
        super.onDestroy();
    }

    @Override public void finish() {
        // closing is set before leave() so callbacks already posted see it even if visible is
        // later set again.
        closing = true;
        leave();
        super.finish();
    }

    @Override public void finishAfterTransition() {
        closing = true;
        leave();
        super.finishAfterTransition();
    }

    private void leave() {
        visible = false;
        generation += 1;
        cancelRead();
        if (wallet != null) wallet.removeInvalidationListener(invalidated);
        if (binding != null) clearFacts(R.string.account_verifying);
    }

    private void cancelRead() {
        if (inFlight != null) inFlight.cancel(false);
        inFlight = null;
        // purge drops cancelled tasks from the one-slot queue, freeing room for the next submit.
        worker.purge();
    }

    /**
     * Shows unverified for a read overtaken by a session change, unless a newer request has
     * replaced it.
     */
    private void showStaleRead(long request) {
        runOnUiThread(() -> {
            if (!visible || closing || isFinishing() || isDestroyed() || request != generation) return;
            showUnknown(R.string.account_session_unverified);
        });
    }

    private void load() {
        // Reads start only on a visible page that is not closing; onResume and the retry buttons
        // both route here.
        if (!visible || closing || isFinishing() || isDestroyed()) return;
        cancelRead();
        // request and revision are captured together so every later callback can detect either a
        // newer load or a session change.
        long request = ++generation;
        long revision = SessionPairChanges.revision();
        pageRevision = revision;
        clearFacts(R.string.account_verifying);
        binding.accountRetry.setVisibility(View.GONE);
        try {
            inFlight = worker.submit(() -> {
                // The session moved before the worker started. The page reports it as unverified
                // unless a newer read has taken over.
                if (revision != SessionPairChanges.revision()) {
                    showStaleRead(request);
                    return;
                }
                // The page language is read on the worker and applied on the UI thread with
                // whichever outcome is shown.
                final PageUiLanguage.Choice language = PageUiLanguage.readOnWorker(getApplicationContext());
                final VerifiedWalletRead delivery;
                try {
                    // If obtaining the wallet throws, the message depends on timing: storage
                    // unavailable if the session revision is unchanged, otherwise unverified.
                    delivery = ViewerAccountRuntime.get(getApplicationContext()).wallet();
                } catch (RuntimeException error) {
                    runOnUiThread(() -> {
                        if (!visible || closing || isFinishing() || isDestroyed() || request != generation) return;
                        applyLanguage(language);
                        showUnknown(revision == SessionPairChanges.revision()
                                ? R.string.account_storage_unavailable
                                : R.string.account_session_unverified);
                    });
                    return;
                }
                // Checked again because getting the wallet may take long enough for the session to
                // move before the query.
                if (revision != SessionPairChanges.revision()) {
                    showStaleRead(request);
                    return;
                }
                VerifiedWalletRead.Snapshot result = delivery.query();
                runOnUiThread(() -> {
                    if (!visible || closing || isFinishing() || isDestroyed() || request != generation) return;
                    // A revision that moved while reading is still accepted when
                    // samePublishedRotation links the two revisions; pageRevision then advances to
                    // the current one so currentPage and the observer use it.
                    long current = SessionPairChanges.revision();
                    if (revision != current
                            && !SessionWorkspaceRuntime.samePublishedRotation(revision, current)) {
                        applyLanguage(language);
                        showUnknown(R.string.account_session_unverified);
                        return;
                    }
                    pageRevision = current;
                    wallet = delivery;
                    wallet.addInvalidationListener(invalidated);
                    applyLanguage(language);
                    // A ready snapshot can still be refused by the wallet's presentIfCurrent gate,
                    // in which case the page shows unverified.
                    if (result.status == VerifiedWalletRead.Status.READY) {
                        if (!showReadyWallet(delivery, result, request, current)) {
                            showUnknown(R.string.account_session_unverified);
                        }
                        return;
                    }
                    // Signed out, unverified and storage failures get their own message; any other
                    // non-ready status shows read unavailable.
                    showUnknown(result.status == VerifiedWalletRead.Status.SIGNED_OUT
                            ? R.string.account_signed_out
                            : result.status == VerifiedWalletRead.Status.SESSION_UNVERIFIED
                                    ? R.string.account_session_unverified
                                    : result.status == VerifiedWalletRead.Status.STORAGE_UNAVAILABLE
                                            ? R.string.account_storage_unavailable
                                            : R.string.account_read_unavailable);
                });
            });
        } catch (RuntimeException unavailable) {
            // Reached when the executor rejects the task, for example after shutdown or with its
            // queue full.
            showUnknown(R.string.account_read_unavailable);
        }
    }

    /**
     * Renders balances only through delivery.presentIfCurrent and returns true only if the render
     * ran before presentIfCurrent returned; a later run or a refusal counts as false. currentPage
     * is checked before and inside the callback because the gate may run it at another time.
     */
    private boolean showReadyWallet(
            VerifiedWalletRead delivery,
            VerifiedWalletRead.Snapshot result,
            long request,
            long revision) {
        if (!currentPage(delivery, request, revision)) {
            return false;
        }
        boolean[] rendered = new boolean[1];
        Runnable runnable = () -> {
            if (!currentPage(delivery, request, revision)) {
                return;
            }
            binding.accountIdentity.setText(words(R.string.account_identity, result.balance.publicUserID));
            binding.accountCoinsValue.setText(result.balance.availableCoins.toString());
            binding.accountPointsValue.setText(result.balance.points.toString());
            binding.accountDebtValue.setText(result.balance.unrecoveredCoinDebt.toString());
            binding.accountStatus.setText(words(R.string.account_read_complete));
            // Each click rechecks the page and asks the wallet again, so a stale snapshot never
            // opens the store. Inside, the page marks itself hidden, bumps generation and clears
            // facts before starting the store.
            binding.accountTopUp.setOnClickListener(view -> {
                if (!currentPage(delivery, request, revision)) {
                    return;
                }
                boolean[] dispatched = new boolean[1];
                delivery.presentIfCurrent(result, () -> {
                    if (!currentPage(delivery, request, revision)) {
                        return;
                    }
                    visible = false;
                    generation += 1;
                    cancelRead();
                    clearFacts(R.string.account_verifying);
                    LiveStoreActivity.open(this, "COINS");
                    dispatched[0] = true;
                });
                // dispatched is set only if presentIfCurrent ran the callback before returning;
                // only then is the listener detached, since the page is leaving.
                if (dispatched[0]) delivery.removeInvalidationListener(invalidated);
            });
            binding.accountRewards.setOnClickListener(view -> {
                if (!currentPage(delivery, request, revision)) {
                    return;
                }
                boolean[] dispatched = new boolean[1];
                // Same guarded hand-off as top-up, but opening the reward wallet workspace.
                delivery.presentIfCurrent(result, () -> {
                    if (!currentPage(delivery, request, revision)) return;
                    visible = false;
                    generation += 1;
                    cancelRead();
                    clearFacts(R.string.account_verifying);
                    LiveRewardWalletWorkspaceActivity.open(this, "POINTS");
                    dispatched[0] = true;
                });
                if (dispatched[0]) delivery.removeInvalidationListener(invalidated);
            });
            binding.accountRewards.setEnabled(true);
            binding.accountRewards.setClickable(true);
            binding.accountTopUp.setEnabled(true);
            binding.accountTopUp.setClickable(true);
            binding.accountSignInNotice.setVisibility(View.GONE);
            // Retry stays visible on a ready page so the user can reread balances.
            binding.accountRetry.setVisibility(View.VISIBLE);
            rendered[0] = true;
        };
        delivery.presentIfCurrent(result, runnable);
        return rendered[0];
    }

    /**
     * True only when the page is live, no newer load has started, the same wallet object is shown,
     * and the revision it was rendered for is both the page's and the session's current one.
     */
    private boolean currentPage(VerifiedWalletRead delivery, long request, long revision) {
        return visible && !closing && !isFinishing() && !isDestroyed()
                && request == generation && wallet == delivery
                && pageRevision == revision && revision == SessionPairChanges.revision();
    }

    /**
     * Clears first so stale balances and listeners never linger, then shows the sign-in notice
     * only for the signed-out message.
     */
    private void showUnknown(int status) {
        clearFacts(status);
        binding.accountRetry.setVisibility(View.VISIBLE);
        binding.accountSignInNotice.setVisibility(
                status == R.string.account_signed_out ? View.VISIBLE : View.GONE);
        renderUnknown(status);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(24) gives 66 and dp(12) gives 33.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable surface(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView unknownText(String value, int sp, boolean strong) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(strong ? 0xff281d31 : 0xff756d7c);
        text.setTypeface(Typeface.createFromAsset(getAssets(),
                strong ? "fonts/Manrope-Bold.ttf" : "fonts/Manrope-Regular.ttf"));
        text.setIncludeFontPadding(false);
        return text;
    }

    private void unknownAdd(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(child, params);
    }

    private void unknownDetail(LinearLayout parent, int labelResource, int valueResource) {
        unknownAdd(parent, unknownText(words(labelResource), 12, false), 16);
        TextView value = unknownText(words(valueResource), 14, true);
        value.setPadding(dp(12), dp(12), dp(12), dp(12));
        value.setBackground(surface(0xfff7f6fa, 12));
        unknownAdd(parent, value, 8);
    }

    private Button unknownButton(int labelResource, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(words(labelResource));
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setMinHeight(dp(52));
        button.setTextColor(primary ? 0xffffffff : 0xff281d31);
        button.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf"));
        button.setBackgroundTintList(null);
        button.setBackground(surface(primary ? 0xffb92157 : 0xffede7f2, 14));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Rebuilt from scratch on each call. For signed out, a primary sign-in button comes first and
     * read-again is secondary with a 12dp gap; otherwise read-again is primary with a 24dp gap.
     */
    private void renderUnknown(int status) {
        boolean signedOut = status == R.string.account_signed_out;
        unknownContent.removeAllViews();
        Button back = unknownButton(R.string.account_back, false, this::finish);
        // Shares the id of the ready layout's back button.
        back.setId(R.id.account_back);
        unknownAdd(unknownContent, back, 0);
        unknownAdd(unknownContent, unknownText(words(R.string.account_balance_entry), 26, true), 16);
        TextView message = unknownText(words(status), 14, false);
        message.setPadding(dp(16), dp(16), dp(16), dp(16));
        message.setBackground(surface(0xffffffff, 16));
        unknownAdd(unknownContent, message, 24);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setBackground(surface(0xffffffff, 16));
        unknownDetail(card, R.string.account_heading, R.string.account_identity_unknown);
        unknownDetail(card, R.string.account_coins, R.string.account_balance_unknown);
        unknownDetail(card, R.string.account_points, R.string.account_balance_unknown);
        unknownDetail(card, R.string.account_coin_debt, R.string.account_balance_unknown);
        unknownAdd(unknownContent, card, 24);
        if (signedOut) {
            unknownAdd(unknownContent, unknownButton(R.string.history_sign_in_disabled, true,
                    this::showGuestSignIn), 24);
        }
        unknownAdd(unknownContent, unknownButton(R.string.account_read_again, !signedOut,
                this::load), signedOut ? 12 : 24);
        unknownAdd(unknownContent, unknownButton(R.string.account_back, false, this::finish), 12);
        readyContent.setVisibility(View.GONE);
        unknownContent.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the sheet only on a live page whose sign-in notice is showing, and never twice at
     * once.
     */
    private void showGuestSignIn() {
        if (!visible || closing || isFinishing() || isDestroyed()
                || binding.accountSignInNotice.getVisibility() != View.VISIBLE
                || (guestSignInSheet != null && guestSignInSheet.isShowing())) {
            return;
        }
        // Captured so a confirm after a newer load or a session change does nothing.
        long request = generation;
        long revision = pageRevision;
        guestSignInSheet = GuestSignInSheet.show(this, pageWords, () -> {
            if (!visible || closing || isFinishing() || isDestroyed()
                    || request != generation || revision != SessionPairChanges.revision()) {
                return;
            }
            // leave() runs before starting login so this page's read and listener are released.
            leave();
            startActivity(new Intent(this, NativeEmailLoginActivity.class));
        });
    }

    /**
     * Resets both layouts to the verifying state: null checks tolerate containers not yet built,
     * any open sign-in sheet is dismissed, and button listeners are removed so an old snapshot
     * cannot be acted on.
     */
    private void clearFacts(int status) {
        if (unknownContent != null) {
            unknownContent.setVisibility(View.GONE);
            unknownContent.removeAllViews();
        }
        if (readyContent != null) {
            readyContent.setVisibility(View.VISIBLE);
        }
        if (guestSignInSheet != null) {
            guestSignInSheet.dismiss();
            guestSignInSheet = null;
        }
        binding.accountRewards.setOnClickListener(null);
        binding.accountRewards.setEnabled(false);
        binding.accountRewards.setClickable(false);
        binding.accountTopUp.setOnClickListener(null);
        binding.accountTopUp.setEnabled(false);
        binding.accountTopUp.setClickable(false);
        binding.accountIdentity.setText(words(R.string.account_identity_unknown));
        binding.accountCoinsValue.setText(words(R.string.account_balance_unknown));
        binding.accountPointsValue.setText(words(R.string.account_balance_unknown));
        binding.accountDebtValue.setText(words(R.string.account_balance_unknown));
        binding.accountStatus.setText(words(status));
        binding.accountSignInNotice.setVisibility(View.GONE);
        binding.accountRetry.setVisibility(View.GONE);
    }

    /**
     * Replaces pageWords, then rewrites each fixed label on the ready layout in that language.
     */
    private void applyLanguage(PageUiLanguage.Choice choice) {
        pageWords = PageUiLanguage.resources(this, choice);
        ((TextView) findViewById(R.id.live_account_word_me_tab_label)).setText(words(R.string.me_tab_label));
        ((TextView) findViewById(R.id.account_back)).setText(words(R.string.account_back));
        ((TextView) findViewById(R.id.live_account_word_account_heading)).setText(words(R.string.account_heading));
        ((TextView) findViewById(R.id.live_account_word_account_coins)).setText(words(R.string.account_coins));
        ((TextView) findViewById(R.id.account_top_up)).setText(words(R.string.store_top_up));
        ((TextView) findViewById(R.id.live_account_word_account_points)).setText(words(R.string.account_points));
        ((TextView) findViewById(R.id.account_rewards)).setText(words(R.string.account_points_rewards));
        ((TextView) findViewById(R.id.live_account_word_account_coin_debt)).setText(words(R.string.account_coin_debt));
        ((TextView) findViewById(R.id.account_sign_in_notice)).setText(words(R.string.history_sign_in_disabled));
        ((TextView) findViewById(R.id.account_retry)).setText(words(R.string.account_read_again));
        ((TextView) findViewById(R.id.live_account_word_account_read_note)).setText(words(R.string.account_read_note));
    }

    /**
     * Falls back to the activity's own resources until the first read has applied a language.
     */
    private String words(int id, Object... arguments) {
        return (pageWords == null ? getResources() : pageWords).getString(id, arguments);
    }
}
