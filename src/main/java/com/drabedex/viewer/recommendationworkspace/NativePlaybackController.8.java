package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.drabedex.viewer.R;
import com.drabedex.viewer.attributionentryworkspace.UiObservations;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.data.ViewerAnalyticsClient;
import com.drabedex.viewer.data.ViewerCoinUnlock;
import com.drabedex.viewer.data.ViewerCoinUnlockClient;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.data.ViewerReward;
import com.drabedex.viewer.playback.AndroidCoinUnlockJournal;
import com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator;
import com.drabedex.viewer.playback.ViewerProgressCoordinator;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.ui.EpisodePlaybackEntry;
import com.drabedex.viewer.ui.EpisodePlaybackSheet;
import com.drabedex.viewer.ui.LiveStoreActivity;
import com.drabedex.viewer.ui.ViewerUi;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

public final class NativePlaybackController extends ContextWrapper {
  private final Activity host;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final AtomicLong generation = new AtomicLong();
  private final Object publicationLock = new Object();
  
  private Resources words;
  private String pageLanguage = "en-US";
  private String releaseLanguage;
  private String market;
  private String dramaID;
  private String episodeID;
  private String binding;
  private ViewerPlayback.Session session;
  private TextView title;
  private Button unlockButton;
  private Button unlockSecondaryButton;
  private volatile boolean visible;
  private volatile boolean closing;
  private boolean busy;
  private String locale;
  private volatile View coinPanel;
  private AlertDialog coinDialog;
  private final AtomicLong coinGeneration = new AtomicLong();
  private volatile ViewerCoinUnlockCoordinator coinOwner;
  private ViewerCoinUnlock.Offer coinOffer;
  private boolean coinPending;
  private boolean coinBusy;
  private boolean coinReviewed;
  private boolean rewardBusy;
  private ViewerReward.Offer rewardOffer;
  private boolean rewardPending;
  private boolean autoLoadRewardPending;
  private final Set<String> coinExposures = new HashSet<>();
  private volatile ViewerAnalyticsClient coinAnalytics;
  private boolean restoreCoinAfterStore;

  /**
   * Precedence runs affordable coin before required coin, then debt, then reward-only, then
   * generic. Both coin cases with a reward use the combined text.
   */
  private String formatUnlockStatus(LockedUnlockSummary unlock) {
    if (unlock.coinAffordable() && unlock.rewardAvailable()) {
      return words.getString(R.string.native_playback_unlock_status_coin_ad,
          unlock.coinOffer.coinPrice, unlock.coinOffer.walletAvailableCoins);
    }
    if (unlock.coinAffordable()) {
      return words.getString(R.string.native_playback_unlock_status_coin,
          unlock.coinOffer.coinPrice, unlock.coinOffer.walletAvailableCoins);
    }
    if (unlock.coinRequired() && unlock.rewardAvailable()) {
      return words.getString(R.string.native_playback_unlock_status_coin_ad,
          unlock.coinOffer.coinPrice, unlock.coinOffer.walletAvailableCoins);
    }
    if (unlock.coinRequired()) {
      return words.getString(R.string.native_playback_unlock_status_insufficient,
          unlock.coinOffer.coinPrice, unlock.coinOffer.walletAvailableCoins);
    }
    if (unlock.coinDebtBlocked()) {
      return words.getString(R.string.native_playback_unlock_status_debt);
    }
    if (unlock.rewardAvailable()) {
      return words.getString(R.string.native_playback_unlock_status_ad_only);
    }
    return words.getString(R.string.native_playback_unlock_status_options);
  }

  private void bindUnlockButtons() {
    if (unlockButton == null) {
      return;
    }
    // The unlock action is identical in every locked state.
    unlockButton.setText(words.getString(R.string.ep11_playback_unlock_options));
    unlockButton.setContentDescription(null);
    unlockButton.setEnabled(true);
    unlockButton.setVisibility(View.VISIBLE);
    if (unlockSecondaryButton != null) {
      unlockSecondaryButton.setVisibility(View.GONE);
    }
  }

  private void handlePrimaryUnlockClick() {
    showCoinPaywall(true);
  }

  private void handleSecondaryUnlockClick() {
    showCoinPaywall(true);
  }

  /**
   * The live episode's localized title is used when it is the selected one. Otherwise the number
   * and title come from the launching intent.
   */
  private String paywallTargetText(String selected) {
    CatalogEpisode observed = currentEpisode();
    if (observed != null && selected.equals(observed.id)) {
      String playableTitle = observed.metadataLocalization == null
          ? observed.title : observed.metadataLocalization.titleLabel(observed.title);
      return EpisodePlaybackEntry.label(words, observed.number, playableTitle);
    }
    return EpisodePlaybackEntry.label(words, EpisodePlaybackEntry.number(getIntent(), selected),
        EpisodePlaybackEntry.title(getIntent(), selected));
  }

  private void showCoinPaywall() {
    showCoinPaywall(false);
  }

  /**
   * This opens at most one paywall, only while the page is visible, not closing and not busy. It
   * discards the current playback session first.
   */
  private void showCoinPaywall(boolean autoLoad) {
    if (!visible || closing || busy || coinPanel != null) {
      return;
    }
    // Player-owned work stops before the paywall opens, and its session is discarded.
    captureFinal(false);
    generation.incrementAndGet();
    retireCatalog();
    cancelNetwork();
    releasePlayer();
    session = null;
    binding = null;
    // Each paywall gets its own owner number, and the scope requires it to still match.
    long owner = coinGeneration.incrementAndGet();
    long epoch = generation.get();
    long revision = SessionPairChanges.revision();
    // These are snapshots compared with equals in the scope, so the episode, market and locale
    // must be non-null when the paywall opens.
    String selected = episodeID;
    String selectedMarket = market;
    String selectedLocale = locale;
    View panel = host.getLayoutInflater().inflate(R.layout.viewer_coin_paywall, null, false);
    coinPanel = panel;
    coinBusy = false;
    coinPending = false;
    coinReviewed = false;
    coinOffer = null;
    rewardBusy = false;
    rewardPending = false;
    rewardOffer = null;
    autoLoadRewardPending = false;
    // The touch target may grow, but the height never drops below the earlier minimum. For
    // example, 56 before and 48 after keeps 56, and 40 before and 48 after gives 48.
    for (int id : new int[] {R.id.coin_load, R.id.coin_confirm, R.id.coin_receipt,
        R.id.coin_other, R.id.ep11_playback_vip, R.id.coin_close,
        R.id.reward_show, R.id.reward_load, R.id.reward_receipt,
        R.id.ep11_playback_reward_attempts, R.id.reward_privacy }) {
      Button action = panel.findViewById(id);
      int textHeight = action.getMinimumHeight();
      ViewerUi.ensureTouchTarget(action);
      action.setMinimumHeight(Math.max(textHeight, action.getMinimumHeight()));
      action.setContentDescription(null);
    }
    ViewerUi.applyTypography(panel);
    coinCopy(panel);
    // Every async callback checks this one predicate. A later paywall, a generation or
    // session-pair change, or a switch of episode, market or locale makes late results drop
    // silently.
    BooleanSupplier scope = () -> coinPanel == panel && coinGeneration.get() == owner
        && current(epoch, revision) && selected.equals(episodeID)
        && selectedMarket.equals(market) && selectedLocale.equals(locale);
    panel.findViewById(R.id.coin_other).setOnClickListener(v -> openEpisodeStore("COINS"));
    panel.findViewById(R.id.ep11_playback_vip).setOnClickListener(v -> openEpisodeStore("VIP"));
    panel.findViewById(R.id.reward_load).setOnClickListener(
        v -> rewardLoad(panel, scope, rewardPending));
    panel.findViewById(R.id.reward_show).setOnClickListener(v -> rewardShow(panel, scope));
    panel.findViewById(R.id.reward_receipt).setOnClickListener(
        v -> rewardReceipt(panel, scope, -1, 0));
    panel.findViewById(R.id.ep11_playback_reward_attempts).setOnClickListener(
        v -> chooseRewardReceipt(panel, scope));
    panel.findViewById(R.id.reward_privacy).setOnClickListener(
        v -> rewardPrivacy(panel, scope));
    panel.findViewById(R.id.coin_load).setOnClickListener(v -> coinLoad(panel, scope));
    panel.findViewById(R.id.coin_confirm).setOnClickListener(v -> coinConfirm(panel, scope));
    panel.findViewById(R.id.coin_receipt).setOnClickListener(v -> coinReceipt(panel, scope));
    panel.findViewById(R.id.coin_close).setOnClickListener(v -> retireCoin());
    coinDialog = new AlertDialog.Builder(host).setView(panel).create();
    // A late dismiss of an older dialog must not retire a paywall that has since replaced it.
    coinDialog.setOnDismissListener(v -> {
      if (coinPanel == panel) {
        retireCoin();
      }
    });
    EpisodePlaybackSheet.show(coinDialog, panel);
    // This repeats every 500 ms while the scope holds and stops on its first tick after the scope
    // ends.
    Runnable expiry = new Runnable() {
      @Override
      public void run() {
        if (!scope.getAsBoolean()) {
          return;
        }
        coinControls(panel);
        if (coinOffer != null && !coinBusy && !coinPending && !coinOffer.fresh()) {
          ViewerCoinUnlock.Offer expiredOffer = coinOffer;
          panel.findViewById(R.id.coin_confirm).setEnabled(false);
          coinReviewed = false;
          ((TextView) panel.findViewById(R.id.coin_state)).setText(
              words.getString(R.string.coin_expired));
          // Wait before refreshing an expired offer so local expiry cannot become a request loop.
          ui.postDelayed(() -> {
            // Every 500 ms tick during the one-second wait can post a refresh. Once one of them
            // runs coinLoad, coinOffer is cleared and coinBusy is set, so the rest fail the gate.
            if (CoinOfferRefreshGate.mayRefresh(
                scope.getAsBoolean(),
                coinOffer == expiredOffer,
                coinPending,
                coinBusy || rewardBusy,
                expiredOffer.fresh())) {
              coinLoad(panel, scope);
            }
          }, 1_000L);
        }
        ui.postDelayed(this, 500L);
      }
    };
    ui.post(expiry);
    if (autoLoad) {
      // The reward load is deferred until the coin load finishes. coinLoad refuses while
      // rewardBusy, so only one request runs at a time.
      autoLoadRewardPending = rewardConfigured();
      coinLoad(panel, scope);
    }
  }

  private void openEpisodeStore(String target) {
    // The store opens only while no spend, reward or final-progress work is outstanding. The
    // restore flag is set before the paywall is retired.
    if (visible && !closing && !coinBusy && !rewardBusy && !coinPending
        && !ViewerCoinUnlockCoordinator.physicalPending() && !ViewerProgressCoordinator.finalPending()) {
      restoreCoinAfterStore = true;
      retireCoin();
      LiveStoreActivity.openFromEpisode(host, episodeID, target);
    }
  }

  private void maybeAutoLoadReward(View panel, BooleanSupplier scope) {
    // The auto-load flag is consumed once, whether or not the reward load then runs.
    boolean collect = autoLoadRewardPending;
    autoLoadRewardPending = false;
    if (!collect || !scope.getAsBoolean() || !rewardConfigured() || coinBusy || rewardBusy
        || rewardPending || rewardOffer != null || (coinOffer != null && "PLAYABLE".equals(coinOffer.state))) {
      return;
    }
    rewardLoad(panel, scope);
  }

  private void coinLoad(View panel, BooleanSupplier scope) {
    if (!scope.getAsBoolean() || coinBusy || rewardBusy || ViewerProgressCoordinator.finalPending()
        || ViewerCoinUnlockCoordinator.physicalPending()) {
      return;
    }
    // Any previous exposure client and coordinator are closed before a new load, so at most one of
    // each is live.
    ViewerAnalyticsClient previousExposure = coinAnalytics;
    coinAnalytics = null;
    if (previousExposure != null) {
      previousExposure.close();
    }
    ViewerCoinUnlockCoordinator old = coinOwner;
    if (old != null) {
      old.close();
    }
    coinOwner = null;
    coinOffer = null;
    coinPending = false;
    coinReviewed = false;
    coinBusy = true;
    coinClearFacts(panel);
    coinControls(panel);
    ((TextView) panel.findViewById(R.id.coin_state)).setText(
        words.getString(R.string.ep11_playback_checking_options));
    Future<?> loading = submitWork(() -> {
      ViewerCoinUnlockCoordinator owner = null;
      try {
        if (!scope.getAsBoolean()) {
          return;
        }
        // The language preference is read on the worker and applied only while the scope is current.
        PageUiLanguage.Choice language = PageUiLanguage.readOnWorker(host);
        ui.post(() -> {
          if (scope.getAsBoolean()) {
            words = PageUiLanguage.resources(host, language);
            pageLanguage = language.tag;
            coinCopy(panel);
          }
        });
        ViewerCoinUnlockClient transport = new ViewerCoinUnlockClient(
            "https://www.drama-service.example/api", new AndroidSessionStore(host).favoriteSessionProvider(), scope, releaseLanguage);
        owner = new ViewerCoinUnlockCoordinator(transport, AndroidCoinUnlockJournal.open(host), episodeID, scope);
        // The owner is published only while the scope is still current.
        synchronized (publicationLock) {
          if (!scope.getAsBoolean()) {
            owner.close();
            return;
          }
          coinOwner = owner;
        }
        ViewerCoinUnlockCoordinator.Loaded loaded = owner.load();
        ViewerCoinUnlockCoordinator actual = owner;
        ui.post(() -> {
          if (!scope.getAsBoolean() || coinOwner != actual || !actual.mayPresent()) {
            return;
          }
          coinBusy = false;
          coinOffer = loaded.offer;
          coinPending = loaded.pending;
          coinFacts(panel, loaded.offer);
          coinControls(panel);
          if (loaded.pending) {
            ((TextView) panel.findViewById(R.id.coin_state)).setText(
                words.getString(R.string.coin_pending));
          } else if ("PLAYABLE".equals(loaded.offer.state)) {
            ((TextView) panel.findViewById(R.id.coin_state)).setText(
                words.getString(R.string.coin_playable));
            // A playable offer leaves the paywall here, skipping both the exposure and the reward
            // auto-load.
            coinReturnToPlayback(panel, scope, null);
            return;
          } else {
            ((TextView) panel.findViewById(R.id.coin_state)).setText(words.getString(
                "COIN_DEBT_BLOCKED".equals(loaded.offer.state) ? R.string.coin_debt
                    : new BigInteger(loaded.offer.walletAvailableCoins)
                            .compareTo(new BigInteger(loaded.offer.coinPrice)) < 0
                        ? R.string.ep11_playback_coins_needed
                        : R.string.ep11_playback_coins_confirm_review));
          }
          if (!loaded.pending && "COIN_REQUIRED".equals(loaded.offer.state)) {
            panel.post(() -> {
              Rect bounds = new Rect();
              View amounts = panel.findViewById(R.id.coin_amounts);
              // An exposure is recorded only once per offerID, and only while this exact fresh
              // offer is idle and its amounts are on screen with a non-zero area. The set insert
              // comes last so that a failed visibility check does not mark the offer as seen.
              if (!scope.getAsBoolean() || coinOwner != actual || coinOffer != loaded.offer || coinPending
                  || !loaded.offer.fresh() || !panel.isShown() || panel.getWindowVisibility() != View.VISIBLE
                  || !amounts.isShown() || !amounts.getGlobalVisibleRect(bounds)
                  || bounds.width() <= 0 || bounds.height() <= 0
                  || !coinExposures.add(loaded.offer.offerID)) {
                return;
              }
              ViewerAnalyticsClient exposure = new ViewerAnalyticsClient(
                  "https://www.drama-service.example/api", new AndroidSessionStore(host).favoriteSessionProvider(), scope);
              // The client is kept so that the next coinLoad can close it.
              coinAnalytics = exposure;
              UiObservations.observe(host, "paywall_view",
                  UiObservations.content(dramaID, episodeID, null, market));
              submitWork(() -> {
                // try-with-resources closes the client whether or not the send succeeds.
                try (ViewerAnalyticsClient client = exposure) {
                  if (scope.getAsBoolean()) {
                    client.paywallShown(loaded.offer);
                  }
                } catch (ViewerAnalyticsClient.Failure ignored) {
                  // One unsent exposure must not change the playback or paywall state.
                }
              });
            });
          }
          maybeAutoLoadReward(panel, scope);
        });
      } catch (Exception failure) {
        if (owner != null) {
          owner.close();
        }
        ui.post(() -> {
          if (!scope.getAsBoolean()) {
            return;
          }
          coinBusy = false;
          coinClearFacts(panel);
          coinControls(panel);
          ((TextView) panel.findViewById(R.id.coin_state)).setText(
              words.getString(coinFailure(failure)));
          maybeAutoLoadReward(panel, scope);
        });
      }
    });
    // A null Future means the work was not accepted, so the paywall falls back to the unavailable
    // state and the queued reward auto-load is cancelled.
    if (loading == null) {
      autoLoadRewardPending = false;
      coinBusy = false;
      coinControls(panel);
      ((TextView) panel.findViewById(R.id.coin_state)).setText(
          words.getString(R.string.coin_unavailable));
    }
  }

  private void coinConfirm(View panel, BooleanSupplier scope) {
    ViewerCoinUnlock.Offer selected = coinOffer;
    ViewerCoinUnlockCoordinator actual = coinOwner;
    if (!scope.getAsBoolean() || coinBusy || coinPending || actual == null
        || selected == null || !selected.fresh() || !"COIN_REQUIRED".equals(selected.state)) {
      return;
    }
    // Confirmation takes two taps. The first shows the deadline, TTL and terms and scrolls the
    // button into view, and only the second spends coins.
    if (!coinReviewed) {
      coinReviewed = true;
      panel.findViewById(R.id.coin_deadline).setVisibility(View.VISIBLE);
      panel.findViewById(R.id.coin_ttl).setVisibility(View.VISIBLE);
      panel.findViewById(R.id.ep11_playback_coin_terms).setVisibility(View.VISIBLE);
      coinControls(panel);
      panel.findViewById(R.id.coin_confirm).requestRectangleOnScreen(
          new Rect(0, 0,
              panel.findViewById(R.id.coin_confirm).getWidth(),
              panel.findViewById(R.id.coin_confirm).getHeight()));
      return;
    }
    UiObservations.choice(host, "unlock_option_click", "option", "COIN");
    coinBusy = true;
    coinControls(panel);
    ((TextView) panel.findViewById(R.id.coin_state)).setText(
        words.getString(R.string.coin_loading));
    Future<?> confirmation = submitWork(() -> {
      try {
        // The offer captured at tap time is confirmed, not whatever coinOffer holds later.
        ViewerCoinUnlock.Result result = actual.confirm(selected);
        ui.post(() -> {
          if (!scope.getAsBoolean() || coinOwner != actual || !actual.mayPresent()) {
            return;
          }
          coinBusy = false;
          coinPending = false;
          UiObservations.once(host, "coin_unlock_success", result.spendID,
              UiObservations.content(dramaID, episodeID, null, market));
          ((TextView) panel.findViewById(R.id.coin_state)).setText(
              words.getString(R.string.coin_paid, result.coinsSpent, result.walletAvailableCoins));
          coinReturnToPlayback(panel, scope, words.getString(R.string.ep11_playback_unlocked));
        });
      } catch (Exception failure) {
          // hasOriginal is read on the worker before the failure is handed to the UI thread.
          boolean hasOriginal = actual.hasOriginal();
          ui.post(() -> {
            if (scope.getAsBoolean() && coinOwner == actual) {
              coinConfirmFailed(panel, actual, failure, hasOriginal);
            }
          });
      }
    });
    // A refused submission is handled as a failure with no original request, so the offer and
    // owner are dropped.
    if (confirmation == null) {
      coinConfirmFailed(panel, actual, null, false);
    }
  }

  private void coinConfirmFailed(View panel, ViewerCoinUnlockCoordinator owner,
      Exception failure, boolean hasOriginal) {
    coinBusy = false;
    coinReviewed = false;
    // The spend stays pending only when the coordinator holds an original request, the failure is
    // not a certain rollback, and it is not an authority failure. A pending spend keeps its owner
    // and offer so the outcome can still be resolved. Any other failure drops both and clears the
    // facts.
    boolean rollback = failure instanceof ViewerCoinUnlockClient.Failure
        && ((ViewerCoinUnlockClient.Failure) failure).certainRollback();
    coinPending = hasOriginal && !rollback && !coinAuthorityFailure(failure);
    int text = R.string.coin_pending;
    if (!coinPending) {
      coinOffer = null;
      owner.close();
      coinOwner = null;
      coinClearFacts(panel);
      text = coinFailure(failure);
      // When coinFailure maps to the pending text but the spend is not pending, the generic
      // unavailable text is shown instead.
      if (text == R.string.coin_pending) {
        text = R.string.coin_unavailable;
      }
    }
    coinControls(panel);
    ((TextView) panel.findViewById(R.id.coin_state)).setText(words.getString(text));
  }

}
