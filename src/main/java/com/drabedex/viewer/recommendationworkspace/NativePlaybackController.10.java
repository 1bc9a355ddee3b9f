package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ads.AdMobRewardPresenter;
import com.drabedex.viewer.ads.OvhTestRewardPresenter;
import com.drabedex.viewer.ads.RewardConsentManager;
import com.drabedex.viewer.data.CatalogClient;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.data.ViewerAnalyticsClient;
import com.drabedex.viewer.data.ViewerCoinUnlock;
import com.drabedex.viewer.data.ViewerCoinUnlockClient;
import com.drabedex.viewer.data.ViewerReward;
import com.drabedex.viewer.data.ViewerRewardClient;
import com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator;
import com.drabedex.viewer.playback.ViewerNextEpisodeCoordinator;
import com.drabedex.viewer.playback.ViewerRewardCoordinator;
import com.drabedex.viewer.playbackworkspace.PlaybackListSheet;
import com.drabedex.viewer.security.SessionPairChanges;
import java.text.DateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

public final class NativePlaybackController extends ContextWrapper {
  private final Activity host;
  private final ViewGroup container;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * One thread with a queue of two, so at most three tasks are held at once. A further submit is
   * refused rather than queued, which is why callers below handle a work handle that never
   * started.
   */
  private final ThreadPoolExecutor worker =
      new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2));

  /**
   * Read before each catalog request and checked again with current(...) on return, so pages
   * arriving for an earlier state are dropped.
   */
  private final AtomicLong generation = new AtomicLong();
  private final ExecutorService catalogWorker = Executors.newSingleThreadExecutor();

  private volatile ExoPlayer player;
  /**
   * The booleans and offers from here down are read and written only on the main thread;
   * background tasks hand their results back through ui.post.
   */
  private boolean wantsPlay = true;
  private boolean autoNext = true;
  private int lastStatusMessage = R.string.native_playback_loading;

  private String dramaID;
  private String episodeID;
  private String market;
  private String locale;
  private String releaseLanguage;
  private final List<CatalogEpisode> catalog = new ArrayList<>();
  private final ViewerNextEpisodeCoordinator nextEpisodes =
      new ViewerNextEpisodeCoordinator();
  /**
   * The episode number the next page starts after. Null means no further page, and loadCatalog
   * stops asking.
   */
  private Integer nextAfter = 0;
  private Future<?> catalogPending;
  private Resources words;
  private Button more;
  private Button next;
  private AlertDialog episodeDialog;
  private boolean openEpisodesAfterPage;

  private final AtomicLong coinGeneration = new AtomicLong();
  private RewardConsentManager rewardConsent;
  private AdMobRewardPresenter rewardPresenter;
  private OvhTestRewardPresenter testRewardPresenter;
  private volatile ViewerRewardCoordinator rewardOwner;
  private ViewerReward.Offer rewardOffer;
  private boolean rewardBusy;
  private boolean rewardPending;
  private List<String> rewardAttempts = Collections.emptyList();
  private volatile ViewerCoinUnlockCoordinator coinOwner;
  private volatile View coinPanel;
  private volatile ViewerAnalyticsClient coinAnalytics;
  private ViewerCoinUnlock.Offer coinOffer;
  private boolean coinBusy;
  private boolean coinReviewed;
  private boolean coinPending;
  private boolean autoLoadRewardPending;
  private AlertDialog coinDialog;
  private volatile boolean visible;
  private volatile boolean closing;

  /**
   * Starts a rewarded ad only when nothing else is in flight. Once reserveSDK succeeds, every exit
   * path below calls owner.sdkFinished() so the reservation is always released.
   */
  private void rewardShow(View panel, BooleanSupplier valid) {
    ViewerRewardCoordinator owner = rewardOwner;
    ViewerReward.Offer offer = rewardOffer;
    if (!valid.getAsBoolean()
        || !rewardConfigured()
        || owner == null
        || !owner.mayStartPrepared(offer)
        || rewardBusy
        || coinBusy
        || rewardPending
        || ViewerCoinUnlockCoordinator.physicalPending()) {
      return;
    }
    // Runs after the cheap state checks so the provider and placement test only sees offers that
    // could actually start.
    if (!canPresentReward(offer)) return;
    try {
      owner.reserveSDK();
    } catch (Exception e) {
      ((TextView) panel.findViewById(R.id.reward_state))
          .setText(words.getString(R.string.reward_unavailable));
      return;
    }
    rewardBusy = true;
    rewardControls(panel);
    coinControls(panel);
    ((TextView) panel.findViewById(R.id.reward_state))
        .setText(words.getString(R.string.reward_loading));

    // Test placements skip consent and the AdMob presenter entirely and report through a single
    // callback.
    if (ViewerRewardClient.usesTestPlacement(offer.provider, offer.placementID)) {
      testRewardPresenter =
          new OvhTestRewardPresenter(
              host,
              owner,
              (issued, completed) -> {
                if (!valid.getAsBoolean() || rewardOwner != owner) return;
                testRewardPresenter = null;
                rewardBusy = false;
                // If the grant was issued, keep it pending so a later receipt lookup can still
                // settle it, even when the viewer cancelled.
                rewardPending = issued;
                rewardOffer = null;
                setText(
                    panel,
                    R.id.reward_state,
                    words.getString(
                        completed
                            ? R.string.ep11_playback_ad_wait
                            : R.string.ep11_playback_ad_canceled));
                coinControls(panel);
                // -1 asks for the latest receipt. 3 allows up to three re-polls 1.5 s apart while
                // the provider is pending, so four fetches over about 4.5 s.
                if (completed) rewardReceipt(panel, valid, -1, 3);
              });
      testRewardPresenter.present(offer);
      return;
    }

    try {
      RewardConsentManager.Listener afterConsent =
          consentReady -> {
            // A stale panel or a replaced owner still holds the SDK reservation, so it is closed
            // and released here instead of simply returned from.
            if (!valid.getAsBoolean() || rewardOwner != owner) {
              owner.close();
              owner.sdkFinished();
              return;
            }
            if (!consentReady) {
              owner.sdkFinished();
              rewardBusy = false;
              ((TextView) panel.findViewById(R.id.reward_state))
                  .setText(words.getString(R.string.reward_consent_unavailable));
              coinControls(panel);
              return;
            }
            rewardControls(panel);
            Future<?> adWork =
                submitWork(
                    () -> {
                      final ViewerReward.Intent intent;
                      try {
                        intent = owner.beginAd(offer);
                      } catch (Exception e) {
                        owner.sdkFinished();
                        ui.post(
                            () -> {
                              if (!valid.getAsBoolean() || rewardOwner != owner) return;
                              rewardBusy = false;
                              rewardOffer = null;
                              // Stays pending unless the server reports a certain rollback. An
                              // uncertain failure may still have created the grant, and the
                              // receipt must stay reachable.
                              rewardPending =
                                  !(e instanceof ViewerRewardClient.Failure)
                                      || !((ViewerRewardClient.Failure) e).certainRollback();
                              ((TextView) panel.findViewById(R.id.reward_state))
                                  .setText(words.getString(rewardFailure(e)));
                              // Session or permission failures make the owner unusable, so it is
                              // retired and the shown offer facts are cleared.
                              if (rewardAuthorityFailure(e)) {
                                retireReward();
                                ((TextView) panel.findViewById(R.id.reward_facts)).setText("");
                              }
                              coinControls(panel);
                            });
                        return;
                      }
                      ui.post(
                          () -> {
                            if (!valid.getAsBoolean() || rewardOwner != owner) {
                              owner.close();
                              owner.sdkFinished();
                              return;
                            }
                            // Set before the presenter exists, so a crash in load() still leaves
                            // the grant lookable-up. The offer is dropped so it cannot be started
                            // twice.
                            rewardPending = true;
                            rewardOffer = null;
                            try {
                              rewardPresenter =
                                  new AdMobRewardPresenter(
                                      host,
                                      intent,
                                      owner,
                                      valid,
                                      worker,
                                      new AdMobRewardPresenter.Listener() {
                                        // earned() may arrive before finished(). Only an earned ad
                                        // that did not fail goes on to fetch the receipt.
                                        private boolean watched;

                                        @Override
                                        public void earned() {
                                          watched = true;
                                          if (valid.getAsBoolean()) {
                                            setText(
                                                panel,
                                                R.id.reward_state,
                                                words.getString(
                                                    R.string.ep11_playback_ad_wait));
                                          }
                                        }

                                        @Override
                                        public void finished(boolean failed) {
                                          if (!valid.getAsBoolean() || rewardOwner != owner) return;
                                          rewardBusy = false;
                                          setText(
                                              panel,
                                              R.id.reward_state,
                                              words.getString(
                                                  watched && !failed
                                                      ? R.string.ep11_playback_ad_wait
                                                      : R.string.ep11_playback_ad_canceled));
                                          coinControls(panel);
                                          if (watched && !failed) {
                                            rewardReceipt(panel, valid, -1, 3);
                                          }
                                        }
                                      });
                              rewardPresenter.load();
                            } catch (Exception e) {
                              owner.sdkFinished();
                              rewardBusy = false;
                              ((TextView) panel.findViewById(R.id.reward_state))
                                  .setText(words.getString(R.string.reward_pending));
                              coinControls(panel);
                            }
                          });
                    });
            // The work was not queued, so beginAd never ran. Only the reservation and busy state
            // need undoing, and rewardPending is left as it was.
            if (adWork == null) {
              owner.sdkFinished();
              rewardBusy = false;
              coinControls(panel);
            }
          };
      // The fixture build answers consent as granted without calling the consent manager.
      if (controlledRewardFixture()) {
        afterConsent.ready(true);
      } else {
        if (rewardConsent == null) rewardConsent = new RewardConsentManager(host);
        rewardConsent.request(valid, afterConsent);
      }
    } catch (Exception e) {
      owner.sdkFinished();
      rewardBusy = false;
      ((TextView) panel.findViewById(R.id.reward_state))
          .setText(words.getString(R.string.reward_consent_unavailable));
      coinControls(panel);
    }
  }

  /**
   * Offered only with two or more recorded attempts; a single attempt is handled by the
   * latest-receipt lookup.
   */
  private void chooseRewardReceipt(View panel, BooleanSupplier valid) {
    if (!valid.getAsBoolean() || rewardAttempts.size() < 2 || rewardBusy) return;
    List<String> attempts = rewardAttempts;
    String[] labels = new String[attempts.size()];
    DateFormat clock =
        DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.MEDIUM, words.getConfiguration().getLocales().get(0));
    for (int i = 0; i < labels.length; i++) {
      String display = attempts.get(i);
      // Attempts that are not ISO-8601 instants are shown as the raw string.
      try {
        display = clock.format(Date.from(Instant.parse(display)));
      } catch (DateTimeParseException ignored) {
      }
      // Numbered in descending order, so with three attempts the rows read 3, 2, 1 and row 0 is
      // the highest number.
      labels[i] =
          words.getString(
              R.string.ep11_playback_reward_attempt, attempts.size() - i, display);
    }
    AlertDialog picker =
        new AlertDialog.Builder(host)
            .setTitle(words.getString(R.string.ep11_playback_reward_attempts))
            .setItems(
                labels,
                (sheet, index) -> {
                  // Identity check: if retireReward or a refresh has replaced the list since the
                  // picker opened, the choice is ignored. attemptsLeft 0 means no polling.
                  if (attempts == rewardAttempts) rewardReceipt(panel, valid, index, 0);
                })
            .setNegativeButton(words.getString(R.string.native_playback_close), null)
            .create();
    PlaybackListSheet.show(host, picker);
  }

  /**
   * attemptIndex below zero fetches the latest receipt, otherwise the chosen attempt. Needs either
   * a pending grant or recorded attempts.
   */
  private void rewardReceipt(View panel, BooleanSupplier valid, int attemptIndex, int attemptsLeft) {
    ViewerRewardCoordinator owner = rewardOwner;
    if (!valid.getAsBoolean()
        || owner == null
        || (!rewardPending && rewardAttempts.isEmpty())
        || rewardBusy
        || coinBusy
        || ViewerCoinUnlockCoordinator.physicalPending()) {
      return;
    }
    rewardBusy = true;
    coinControls(panel);
    Future<?> request =
        submitWork(
            () -> {
              try {
                ViewerReward.Receipt receipt =
                    attemptIndex < 0 ? owner.receipt() : owner.receiptAt(attemptIndex);
                ui.post(
                    () -> {
                      if (!valid.getAsBoolean() || rewardOwner != owner || !owner.mayPresent())
                        return;
                      // Cleared before the switch so the delayed retry below passes the busy
                      // guard.
                      rewardBusy = false;
                      switch (receipt.outcome.state) {
                        case "GRANTED":
                          coinReturnToPlayback(
                              panel,
                              valid,
                              words.getString(R.string.ep11_playback_unlocked));
                          break;
                        case "COIN_COMPENSATED":
                          coinReturnToPlayback(
                              panel,
                              valid,
                              rewardCompensationMessage(receipt.outcome));
                          break;
                        case "CONSUMED":
                          // Only the latest-receipt lookup clears the pending grant. Viewing an
                          // older attempt leaves it untouched.
                          if (attemptIndex < 0) rewardPending = false;
                          rewardOffer = null;
                          setText(
                              panel,
                              R.id.reward_state,
                              words.getString(R.string.reward_previous_playback));
                          break;
                        case "PENDING_PROVIDER":
                          setText(
                              panel,
                              R.id.reward_state,
                              words.getString(
                                  attemptsLeft > 0
                                      ? R.string.ep11_playback_ad_wait
                                      : R.string.ep11_playback_reward_pending_retry));
                          if (attemptsLeft > 0) {
                            ui.postDelayed(
                                () -> {
                                  // Skipped if the owner was retired or replaced during the 1.5 s
                                  // wait.
                                  if (owner == rewardOwner)
                                    rewardReceipt(panel, valid, attemptIndex, attemptsLeft - 1);
                                },
                                1500);
                          }
                          break;
                        default:
                          setText(
                              panel,
                              R.id.reward_state,
                              words.getString(R.string.reward_unavailable));
                          break;
                      }
                      if (valid.getAsBoolean()) coinControls(panel);
                    });
              } catch (Exception e) {
                ui.post(
                    () -> {
                      if (!valid.getAsBoolean() || rewardOwner != owner) return;
                      rewardBusy = false;
                      setText(panel, R.id.reward_state, words.getString(rewardFailure(e)));
                      if (rewardAuthorityFailure(e)) retireReward();
                      coinControls(panel);
                    });
              }
            });
    if (request == null) {
      rewardBusy = false;
      setText(panel, R.id.reward_state, words.getString(R.string.reward_unavailable));
      coinControls(panel);
    }
  }

  /**
   * Amounts arrive as decimal strings and are compared with "0" as text. A missing netCompensation
   * counts as no debt cleared. Example: refunded "0" and debt "5" gives the debt-only message.
   */
  private String rewardCompensationMessage(ViewerReward.Outcome outcome) {
    ViewerReward.NetCompensation compensation = outcome.netCompensation;
    if (compensation != null && !"0".equals(compensation.debtCleared)) {
      if ("0".equals(outcome.coinsRefunded))
        return words.getString(
            R.string.ep11_playback_reward_debt_cleared, compensation.debtCleared);
      return words.getString(
          R.string.ep11_playback_reward_refunded_and_debt,
          outcome.coinsRefunded,
          compensation.debtCleared);
    }
    if ("0".equals(outcome.coinsRefunded))
      return words.getString(R.string.ep11_playback_reward_settled);
    return words.getString(R.string.ep11_playback_reward_refunded, outcome.coinsRefunded);
  }

  /**
   * These kinds retire the whole reward owner. DENIED has no message of its own and falls through
   * to reward_unavailable.
   */
  private static boolean rewardAuthorityFailure(Exception error) {
    if (!(error instanceof ViewerRewardClient.Failure)) return false;
    ViewerRewardClient.Kind kind = ((ViewerRewardClient.Failure) error).kind;
    return kind == ViewerRewardClient.Kind.UNAUTHENTICATED
        || kind == ViewerRewardClient.Kind.SESSION_CHANGED
        || kind == ViewerRewardClient.Kind.DENIED;
  }

  private static int rewardFailure(Exception error) {
    if (error instanceof ViewerRewardClient.Failure) {
      switch (((ViewerRewardClient.Failure) error).kind) {
        case UNKNOWN:
          // The server outcome is not known, so the viewer is told it is pending rather than
          // failed.
          return R.string.reward_pending;
        case NOT_FOUND:
          return R.string.reward_receipt_missing;
        case DAILY_LIMIT:
          return R.string.reward_limit;
        case CHANGED:
        case EXPIRED:
          return R.string.reward_expired;
        case UNAUTHENTICATED:
        case SESSION_CHANGED:
          return R.string.coin_owner_changed;
        case RECEIPT_UPGRADE_REQUIRED:
          return R.string.ep11_playback_reward_receipt_upgrade;
        default:
          break;
      }
    }
    return R.string.reward_unavailable;
  }

  private boolean canPresentReward(ViewerReward.Offer offer) {
    // Under the fixture only this one AdMob placement may present, whatever adMobConfigured()
    // reports.
    if (controlledRewardFixture()) {
      return "ADMOB".equals(offer.provider)
          && "qa7-local-android".equals(offer.placementID);
    }
    return ViewerRewardClient.usesTestPlacement(offer.provider, offer.placementID)
        || ("ADMOB".equals(offer.provider) && adMobConfigured());
  }

  private void retireReward() {
    // The field is cleared before close() so callbacks that compare rewardOwner with their owner
    // ignore any late results.
    ViewerRewardCoordinator old = rewardOwner;
    rewardOwner = null;
    if (old != null) old.close();
    AdMobRewardPresenter presenter = rewardPresenter;
    rewardPresenter = null;
    if (presenter != null) presenter.close();
    if (testRewardPresenter != null) {
      testRewardPresenter.close();
      testRewardPresenter = null;
    }
    rewardOffer = null;
    rewardBusy = false;
    rewardPending = false;
    rewardAttempts = Collections.emptyList();
  }

  private static int coinFailure(Exception failure) {
    if (failure instanceof ViewerCoinUnlockClient.Failure) {
      switch (((ViewerCoinUnlockClient.Failure) failure).kind) {
        case UNKNOWN:
          return R.string.coin_pending;
        case NOT_FOUND:
          return R.string.coin_receipt_missing;
        case INSUFFICIENT:
          return R.string.coin_insufficient;
        case DEBT:
          return R.string.coin_debt;
        case CHANGED:
        case EXPIRED:
          return R.string.coin_expired;
        case UNAUTHENTICATED:
        case SESSION_CHANGED:
          return R.string.coin_owner_changed;
        default:
          break;
      }
    }
    return R.string.coin_unavailable;
  }

  private static boolean coinAuthorityFailure(Exception failure) {
    if (!(failure instanceof ViewerCoinUnlockClient.Failure)) return false;
    ViewerCoinUnlockClient.Kind kind = ((ViewerCoinUnlockClient.Failure) failure).kind;
    return kind == ViewerCoinUnlockClient.Kind.UNAUTHENTICATED
        || kind == ViewerCoinUnlockClient.Kind.SESSION_CHANGED
        || kind == ViewerCoinUnlockClient.Kind.DENIED;
  }

  /**
   * Retiring the coin flow also retires any reward flow. The generation bump marks coin work
   * started earlier as belonging to an old state.
   */
  private void retireCoin() {
    ViewerAnalyticsClient analytics = coinAnalytics;
    coinAnalytics = null;
    if (analytics != null) analytics.close();
    retireReward();
    coinGeneration.incrementAndGet();
    ViewerCoinUnlockCoordinator old = coinOwner;
    coinOwner = null;
    if (old != null) old.close();
    View panel = coinPanel;
    coinPanel = null;
    if (panel != null) coinClearFacts(panel);
    coinOffer = null;
    coinBusy = false;
    coinPending = false;
    coinReviewed = false;
    autoLoadRewardPending = false;
    AlertDialog sheet = coinDialog;
    coinDialog = null;
    if (sheet != null) sheet.dismiss();
  }

  /**
   * Returns null until the page holding episodeID has been loaded.
   */
  private CatalogEpisode currentEpisode() {
    for (CatalogEpisode episode : catalog) if (episode.id.equals(episodeID)) return episode;
    return null;
  }

  /**
   * Returns the first later-numbered episode in list order. This is the immediate next one only
   * while catalog stays in ascending number order.
   */
  private CatalogEpisode followingEpisode() {
    CatalogEpisode current = currentEpisode();
    if (current == null) return null;
    for (CatalogEpisode episode : catalog)
      if (episode.number > current.number) return episode;
    return null;
  }

  private void retireCatalog() {
    nextEpisodes.retire();
    // Interrupts a running fetch. Its ui.post result is also dropped by the nextEpisodes.current
    // check.
    if (catalogPending != null) catalogPending.cancel(true);
    catalogPending = null;
    // Removes cancelled Future tasks from worker's two-slot queue so they do not take up room.
    worker.purge();
  }

  private void loadCatalog() {
    // Runs only when there is no container, and only while the player is visible, not closing and
    // no page is already loading.
    if (container != null
        || !visible
        || closing
        || nextEpisodes.loading()
        || nextAfter == null) {
      return;
    }
    long active = generation.get();
    long revision = SessionPairChanges.revision();
    // Snapshotted so the request and its reply use the same cursor even if nextAfter changes
    // meanwhile.
    int after = nextAfter;
    ViewerNextEpisodeCoordinator.Request request = nextEpisodes.beginPage(after);
    if (request == null) return;
    // Re-enabled by render or episodePageFailed once the page settles.
    more.setEnabled(false);
    next.setEnabled(false);
    catalogPending =
        catalogWorker.submit(
            () -> {
              try {
                CatalogClient.EpisodePage page =
                    new CatalogClient("https://www.catalog.example/api", host)
                        .episodes(dramaID, market, locale, releaseLanguage, after, 20);
                ui.post(
                    () -> {
                      if (!current(active, revision) || !nextEpisodes.current(request)) return;
                      catalogPending = null;
                      final boolean accepted;
                      try {
                        // The coordinator validates the page against what is already loaded. A
                        // rejected page is reported as a failed load rather than appended.
                        accepted =
                            nextEpisodes.accept(
                                request, catalog, page.items, page.nextAfterEpisodeNumber);
                      } catch (IllegalArgumentException e) {
                        episodePageFailed();
                        return;
                      }
                      if (!accepted) return;
                      catalog.addAll(page.items);
                      nextAfter = page.nextAfterEpisodeNumber;
                      syncLastEpisodeLoop();
                      // With auto-advance on and the current episode last in the list, fetch the
                      // next page right away so a following episode exists when this one ends.
                      if (autoNext && nextAfter != null)
                        if (!catalog.isEmpty()
                            && episodeID.equals(catalog.get(catalog.size() - 1).id))
                          loadCatalog();
                      // Without a player, the last status message is kept. Otherwise the message
                      // follows the pause intent first, then the readiness of the player.
                      render(
                          player == null
                              ? lastStatusMessage
                              : !wantsPlay
                                  ? R.string.native_playback_paused
                                  : player.getPlaybackState() == Player.STATE_READY
                                      ? R.string.native_playback_playing
                                      : R.string.native_playback_buffering);
                      if (openEpisodesAfterPage) {
                        openEpisodesAfterPage = false;
                        showEpisodes();
                      }
                      continueAdvance();
                    });
              } catch (Exception e) {
                ui.post(
                    () -> {
                      // fail returns false for a request the coordinator no longer tracks, so a
                      // superseded failure shows nothing.
                      if (current(active, revision) && nextEpisodes.fail(request)) {
                        catalogPending = null;
                        episodePageFailed();
                      }
                    });
              }
            });
  }

  private void dismissEpisodeDialog() {
    // Cleared so a page that lands later does not reopen the sheet.
    openEpisodesAfterPage = false;
    if (episodeDialog != null) {
      episodeDialog.dismiss();
      episodeDialog = null;
    }
  }

}
