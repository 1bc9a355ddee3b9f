/*
 * Shows a paywall preview whose unlock, ad and VIP actions stay disabled. The coin card switches
 * the page between an options view and a balance-info view, and that choice survives recreation
 * through saved state. Each onResume starts a page-language read on a one-thread worker, tagged
 * with a fresh generation. The result is applied on the UI thread only while the screen is still
 * visible, not closing and on the same generation. leaveLanguage, reached from onStop, onDestroy
 * and both finish methods, hides the screen, bumps the generation and cancels the pending read.
 * Until a language is applied, words() falls back to the default resources.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.databinding.ActivityPaywallPreviewBinding;
import com.drabedex.viewer.preferences.PageUiLanguage;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class PaywallPreviewActivity extends Activity {
  public static final String EXTRA_RETURN_TO_LOCKED =
      "return_to_locked_preview";
  /**
   * Bundle key that keeps the options or balance-info view across recreation.
   */
  private static final String STATE_BALANCE_INFO = "balance_info";
  private ActivityPaywallPreviewBinding binding;
  /**
   * True while the balance-info view is shown; showBalanceInfo is the only place that sets it.
   */
  private boolean balanceInfo;
  /**
   * Set by both finish methods so onResume and late language results do nothing after closing
   * starts.
   */
  private boolean closing;
  private boolean visible;
  /**
   * Increased on every resume and every leave; a language result is applied only if it still
   * matches the value captured when its read was submitted.
   */
  private long generation;
  private Future<?> pending;
  /**
   * Null until applyLanguage runs, so words() falls back to getResources().
   */
  private Resources pageWords;
  // Single-slot worker for the page language read.
  private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
      1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1));

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Window window = getWindow();
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);
    // Lay the content out behind the transparent system bars.
    window.getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    // Turns off the system contrast scrim behind the transparent navigation bar, which exists from
    // Q on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.setNavigationBarContrastEnforced(false);
    }
    // From Tiramisu the dispatcher routes back gestures to closeOptions; older versions go through
    // onBackPressed below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT,
          this::closeOptions);
    }
    binding = ActivityPaywallPreviewBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());
    ViewerUi.configureWindow(this, false);
    ViewerUi.ensureTouchTarget(binding.paywallClose);
    ViewerUi.ensureTouchTarget(binding.paywallRefresh);
    binding.paywallClose.setOnClickListener(v -> closeOptions());
    // In debug builds, a long press on the title opens the unlocked-episode preview.
    if (BuildConfig.DEBUG) {
      binding.paywallTitle.setOnLongClickListener(v -> {
        startActivity(new Intent(this, EpisodeUnlockedPreviewActivity.class));
        return true;
      });
    }
    binding.paywallCoinOption.setContentDescription(
        getString(R.string.paywall_coin_status_action));
    binding.paywallCoinOption.setOnClickListener(
        v -> showBalanceInfo(true));
    // Unlock, ad and VIP options start disabled and nothing here enables them.
    binding.paywallUnlock.setEnabled(false);
    binding.paywallAdOption.setEnabled(false);
    binding.paywallVipOption.setEnabled(false);
    // A fresh start shows the options view; a recreated one restores the saved mode.
    balanceInfo = savedInstanceState != null
        && savedInstanceState.getBoolean(STATE_BALANCE_INFO, false);
    showBalanceInfo(balanceInfo);
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean(STATE_BALANCE_INFO, balanceInfo);
    super.onSaveInstanceState(outState);
  }

  @Override protected void onResume() {
    super.onResume();
    // Returns once finishing has begun, so no read starts on a closing screen.
    if (closing || isFinishing() || isDestroyed()) return;
    visible = true;
    // Any earlier read is cancelled before a new generation is taken, so at most one read is
    // pending.
    cancelPreferenceRead();
    final long request = ++generation;
    try {
      // submit throws a RuntimeException when the executor is shut down or its single thread and
      // one queue slot are both taken.
      pending = worker.submit(() -> {
        final PageUiLanguage.Choice choice =
            PageUiLanguage.readOnWorker(getApplicationContext());
        runOnUiThread(() -> {
          // Drop results of a hidden, closing or superseded request.
          if (!visible || closing || isFinishing() || isDestroyed()
              || request != generation) return;
          applyLanguage(choice);
        });
      });
    } catch (RuntimeException unavailable) {
      // A rejected read falls back to the default resources.
      applyLanguage(null);
    }
  }

  private void cancelPreferenceRead() {
    // cancel(true) interrupts a running read, and purge removes a cancelled read still in the
    // queue so the slot is freed.
    if (pending != null) pending.cancel(true);
    pending = null;
    worker.purge();
  }

  private void leaveLanguage() {
    visible = false;
    // Bumping the generation drops any result already posted to the UI thread.
    ++generation;
    cancelPreferenceRead();
  }

  @Override protected void onStop() {
    leaveLanguage();
    super.onStop();
  }

  @Override protected void onDestroy() {
    leaveLanguage();
    // shutdownNow interrupts a read still running when the activity is destroyed.
    worker.shutdownNow();
    super.onDestroy();
  }

  @Override public void finish() {
    closing = true;
    leaveLanguage();
    super.finish();
  }

  @Override public void finishAfterTransition() {
    closing = true;
    leaveLanguage();
    super.finishAfterTransition();
  }

  private void applyLanguage(PageUiLanguage.Choice choice) {
    // A null choice, from a rejected read, is passed through to PageUiLanguage.resources as is.
    pageWords = PageUiLanguage.resources(this, choice);
    binding.paywallClose.setContentDescription(
        words().getString(R.string.paywall_close));
    binding.paywallCoinOption.setContentDescription(
        words().getString(R.string.paywall_coin_status_action));
    // Each row holds a view id, a title string and a detail string. Each view's first child is a
    // group whose first two children are the title and detail text views.
    final int[][] locked = {
        {
          R.id.paywall_ad_option,
          R.string.paywall_ad_title,
          R.string.paywall_ad_detail
        },
        {
          R.id.paywall_vip_option,
          R.string.paywall_vip_title,
          R.string.paywall_vip_detail
        }
    };
    for (final int[] row : locked) {
      final var root = (ViewGroup) findViewById(row[0]);
      final var text = (ViewGroup) root.getChildAt(0);
      ((TextView) text.getChildAt(0)).setText(
          words().getString(row[1]));
      ((TextView) text.getChildAt(1)).setText(
          words().getString(row[2]));
    }
    // Redraws the current mode so the coin card and buttons pick up the new resources.
    showBalanceInfo(balanceInfo);
  }

  private Resources words() {
    return pageWords != null ? pageWords : getResources();
  }

  private void showBalanceInfo(boolean show) {
    balanceInfo = show;
    binding.paywallTitle.setText(words().getString(show
        ? R.string.paywall_balance_title : R.string.paywall_title));
    binding.paywallCoinTitle.setText(words().getString(show
        ? R.string.paywall_balance_alert : R.string.paywall_coin_title));
    binding.paywallCoinDetail.setText(words().getString(show
        ? R.string.paywall_balance_detail : R.string.paywall_coin_detail));
    binding.paywallCoinOption.setBackgroundResource(show
        ? R.drawable.paywall_balance_card : R.drawable.paywall_card);
    final LinearLayout.LayoutParams coinCard =
        (LinearLayout.LayoutParams) binding.paywallCoinOption.getLayoutParams();
    // Balance view uses a 78dp card with a 33dp top margin and options view a 102dp card with
    // 27dp; at density 3 that is 234px versus 306px tall.
    coinCard.height = dp(show ? 78 : 102);
    coinCard.topMargin = dp(show ? 33 : 27);
    binding.paywallCoinOption.setLayoutParams(coinCard);
    final LinearLayout.LayoutParams coinTitle =
        (LinearLayout.LayoutParams) binding.paywallCoinTitle.getLayoutParams();
    coinTitle.topMargin = dp(show ? 11 : 18);
    binding.paywallCoinTitle.setLayoutParams(coinTitle);
    final LinearLayout.LayoutParams coinDetail =
        (LinearLayout.LayoutParams) binding.paywallCoinDetail.getLayoutParams();
    coinDetail.topMargin = dp(show ? 5 : 26);
    binding.paywallCoinDetail.setLayoutParams(coinDetail);
    final LinearLayout.LayoutParams action =
        (LinearLayout.LayoutParams) binding.paywallUnlock.getLayoutParams();
    action.topMargin = dp(show ? 28 : 14);
    binding.paywallUnlock.setLayoutParams(action);
    binding.paywallUnlock.setText(words().getString(show
        ? R.string.paywall_top_up_unavailable
        : R.string.paywall_unlock_unavailable));
    binding.paywallRefresh.setText(words().getString(show
        ? R.string.paywall_back_options
        : R.string.paywall_refresh_unavailable));
    // The second button works only in balance view, where it returns to the options view; in
    // options view it is disabled with no listener.
    binding.paywallRefresh.setEnabled(show);
    binding.paywallRefresh.setOnClickListener(
        show ? v -> showBalanceInfo(false) : null);
    binding.paywallDisclaimer.setText(words().getString(show
        ? R.string.paywall_balance_disclaimer
        : R.string.paywall_disclaimer));
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @Override public void onBackPressed() {
    // Before Tiramisu a back press closes through closeOptions; later versions pass it to super.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) closeOptions();
    else super.onBackPressed();
  }

  private void closeOptions() {
    finish();
  }
}
