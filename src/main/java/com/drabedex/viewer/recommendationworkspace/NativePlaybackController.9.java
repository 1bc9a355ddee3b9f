package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ads.RewardConsentManager;
import com.drabedex.viewer.attributionentryworkspace.UiObservations;
import com.drabedex.viewer.data.ViewerCoinUnlock;
import com.drabedex.viewer.data.ViewerReward;
import com.drabedex.viewer.data.ViewerRewardClient;
import com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator;
import com.drabedex.viewer.security.AndroidSessionStore;
import java.math.BigInteger;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/**
 * Drives the coin-unlock and rewarded-ad panels of the playback paywall. All fields here are read
 * and written on the main thread. The exceptions are the volatile owners, which worker threads
 * publish.
 */
public final class NativePlaybackController extends ContextWrapper {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Object publicationLock = new Object();
    private Resources words;
    private final Activity host;

    private String dramaID;
    private String episodeID;
    private String market;
    private boolean unknown;

    private boolean coinBusy;
    private boolean coinPending;
    private boolean coinReviewed;
    private ViewerCoinUnlock.Offer coinOffer;
    private volatile ViewerCoinUnlockCoordinator coinOwner;

    private boolean rewardBusy;
    private boolean rewardPending;
    private ViewerReward.Offer rewardOffer;
    private java.util.List<String> rewardAttempts = java.util.Collections.emptyList();
    private RewardConsentManager rewardConsent;
    private volatile com.drabedex.viewer.playback.ViewerRewardCoordinator rewardOwner;

    /**
     * Asks the current coin coordinator for the unlock receipt on a worker thread and applies the
     * result back on the main thread.
     */
    private void coinReceipt(View root, BooleanSupplier current) {
        // Snapshot the owner so later callbacks can tell whether it was replaced or retired while
        // the work ran.
        final com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator actual = coinOwner;
        // Runs only while the screen is current, no coin request is in flight, and a paid unlock
        // is still waiting for its receipt.
        if (!current.getAsBoolean() || coinBusy || !coinPending || actual == null) return;
        // Mark busy before submitting so coinControls disables the buttons and a double tap cannot
        // start a second request.
        coinBusy = true;
        coinControls(root);
        Future<?> reviewWork = submitWork(() -> {
            try {
                ViewerCoinUnlock.Result receipt = actual.receipt();
                ui.post(() -> {
                    // Drop the result if the screen changed, a newer coordinator took over, or
                    // this one may no longer present.
                    if (!current.getAsBoolean() || coinOwner != actual || !actual.mayPresent()) return;
                    coinBusy = false;
                    coinPending = false;
                    UiObservations.once(host, "coin_unlock_success", receipt.spendID,
                            UiObservations.content(dramaID, episodeID, null, market));
                    ((TextView) root.findViewById(R.id.coin_state)).setText(
                            words.getString(R.string.coin_paid, receipt.coinsSpent, receipt.walletAvailableCoins));
                    coinReturnToPlayback(root, current,
                            words.getString(R.string.ep11_playback_unlocked));
                });
            } catch (Exception error) {
                ui.post(() -> {
                    // No mayPresent check here. A stale coordinator's failure is still ignored
                    // through the identity test.
                    if (!current.getAsBoolean() || coinOwner != actual) return;
                    coinBusy = false;
                    // An authority failure ends this coordinator. It is closed and the offer and
                    // facts are cleared, so the user must load a fresh offer. Other errors keep
                    // the pending receipt retryable.
                    if (coinAuthorityFailure(error)) {
                        actual.close();
                        coinOwner = null;
                        coinOffer = null;
                        coinPending = false;
                        coinClearFacts(root);
                        coinControls(root);
                    } else {
                        coinControls(root);
                    }
                    ((TextView) root.findViewById(R.id.coin_state))
                            .setText(words.getString(coinFailure(error)));
                });
            }
        });
        // A null future means the work was never queued, so undo the busy flag; otherwise the
        // panel would stay disabled.
        if (reviewWork == null) {
            coinBusy = false;
            coinControls(root);
        }
    }

    /**
     * Leaves the paywall and restarts playback once no coin or progress write is still pending.
     * While one is, it stays put so that write can finish first.
     */
    private void coinReturnToPlayback(View root, BooleanSupplier current, String message) {
        if (!current.getAsBoolean()
                || com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator.physicalPending()
                || com.drabedex.viewer.playback.ViewerProgressCoordinator.finalPending()) {
            return;
        }
        // A null message restarts silently, as the reward path does when the episode is already
        // playable.
        if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        // Retire the coin state before begin so the restarted session does not see the old offer.
        retireCoin();
        begin(unknown, false);
    }

    private void coinFacts(View root, ViewerCoinUnlock.Offer offer) {
        TextView amounts = root.findViewById(R.id.coin_amounts);
        String facts = words.getString(R.string.ep11_playback_coins_amounts,
                offer.coinPrice, offer.walletAvailableCoins);
        // The debt line appears only when the debt string is not exactly "0".
        if (!"0".equals(offer.unrecoveredCoinDebt)) {
            facts += "\n" + words.getString(R.string.ep11_playback_coins_debt,
                    offer.unrecoveredCoinDebt);
        }
        amounts.setText(facts);
        amounts.setVisibility(View.VISIBLE);
        setText(root, R.id.coin_deadline, words.getString(R.string.coin_deadline,
                offer.playableUntil, offer.rightsExpiresAt));
        setText(root, R.id.coin_ttl, words.getString(R.string.coin_ttl, offer.offerExpiresAt));
        setText(root, R.id.ep11_playback_coin_terms, words.getString(R.string.ep11_playback_coins_terms));
    }

    private void coinCopy(View root) {
        setText(root, R.id.coin_heading, words.getString(R.string.coin_heading));
        setText(root, R.id.coin_target, paywallTargetText(episodeID));
        setText(root, R.id.coin_other, words.getString(R.string.ep11_playback_recharge));
        setText(root, R.id.ep11_playback_vip, words.getString(R.string.ep11_playback_vip));
        setText(root, R.id.ep11_playback_store_note, words.getString(R.string.ep11_playback_store_prices));
        setText(root, R.id.ep11_playback_coin_heading, words.getString(R.string.ep11_playback_coins_heading));
        setText(root, R.id.coin_state, words.getString(R.string.ep11_playback_checking_options));
        // Pairs of view id and string id, applied in the loop below.
        int[][] labels = {
                {R.id.coin_load, R.string.ep11_playback_coins_retry},
                {R.id.coin_receipt, R.string.coin_receipt},
                {R.id.coin_close, R.string.ep11_playback_back_to_episode},
                {R.id.reward_load, R.string.ep11_playback_ad_retry},
                {R.id.reward_show, R.string.ep11_playback_watch_ad},
                {R.id.reward_receipt, R.string.ep11_playback_reward_status},
                {R.id.reward_privacy, R.string.reward_privacy}
        };
        for (int[] label : labels) setText(root, label[0], words.getString(label[1]));
        // Leave the reward status alone once an offer is loaded, so a relabel does not overwrite
        // it.
        if (rewardOffer == null) {
            setText(root, R.id.reward_state, words.getString(rewardConfigured()
                    ? R.string.ep11_playback_checking_options : R.string.reward_unavailable));
        }
        coinControls(root);
    }
    private void setText(View root, int id, String text) { ((TextView) root.findViewById(id)).setText(text); }
    private void coinClearFacts(View root) {
        for (int id : new int[]{R.id.coin_amounts, R.id.coin_deadline, R.id.coin_ttl,
                R.id.ep11_playback_coin_terms}) {
            setText(root, id, "");
            root.findViewById(id).setVisibility(View.GONE);
        }
    }
    /**
     * Recomputes every coin button from the current flags. It ends by refreshing the reward panel,
     * so one call keeps both panels consistent.
     */
    private void coinControls(View root) {
        boolean progressBlocked =
                rewardBusy || com.drabedex.viewer.playback.ViewerProgressCoordinator.finalPending()
                || com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator
                        .physicalPending();
        // While a reward flow or a pending progress or coin write is running, no coin action may
        // start.
        boolean ready = !progressBlocked && !coinBusy && !coinPending;
        View load = root.findViewById(R.id.coin_load);
        // Load shows only when there is no offer and nothing is in flight; after a paid unlock,
        // the receipt button takes its place.
        load.setVisibility(coinOffer == null && !coinBusy && !coinPending ? View.VISIBLE : View.GONE);
        load.setEnabled(ready);
        View receipt = root.findViewById(R.id.coin_receipt);
        receipt.setVisibility(coinPending ? View.VISIBLE : View.GONE);
        receipt.setEnabled(!progressBlocked && !coinBusy && coinOwner != null);
        Button confirm = root.findViewById(R.id.coin_confirm);
        // Amounts are decimal strings compared as BigInteger, so large balances do not overflow.
        // For example, a wallet of "120" against a price of "100" makes the offer available. A
        // non-numeric string throws NumberFormatException.
        boolean availableOffer = coinOffer != null && "COIN_REQUIRED".equals(coinOffer.state)
                && new BigInteger(coinOffer.walletAvailableCoins)
                .compareTo(new BigInteger(coinOffer.coinPrice)) >= 0;
        confirm.setVisibility(availableOffer && !coinPending ? View.VISIBLE : View.GONE);
        // An expired offer stays visible but cannot be confirmed.
        confirm.setEnabled(ready && availableOffer && coinOffer.fresh());
        // The label switches to the confirm wording once the offer has been reviewed.
        if (availableOffer) confirm.setText(coinReviewed
                ? words.getString(R.string.coin_confirm, coinOffer.coinPrice)
                : words.getString(R.string.native_playback_unlock_cta_coin, coinOffer.coinPrice));
        root.findViewById(R.id.coin_other).setEnabled(ready);
        root.findViewById(R.id.ep11_playback_vip).setEnabled(ready);
        rewardControls(root);
    }
    private boolean rewardConfigured() { return adMobConfigured() || controlledRewardFixture(); }
    private boolean adMobConfigured() {
        return com.drabedex.viewer.data.ViewerRewardClient.adMobConfigured("");
    }
    private boolean controlledRewardFixture() {
        return com.drabedex.viewer.ads.AdMobRewardPresenter
                .controlledFixtureAvailable(host, episodeID);
    }
    private void rewardControls(View root) {
        boolean blocked = coinBusy || rewardBusy
                || com.drabedex.viewer.playback.ViewerProgressCoordinator.finalPending()
                || com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator
                        .physicalPending();
        // Show is ready only if the coordinator accepts this exact prepared offer and it can be
        // presented.
        boolean ready = rewardOwner != null && rewardOwner.mayStartPrepared(rewardOffer)
                && canPresentReward(rewardOffer);
        View load = root.findViewById(R.id.reward_load);
        // Load stays visible as a retry whenever a reward is configured but no prepared ad is
        // ready.
        load.setVisibility(rewardConfigured() && !ready && !rewardBusy ? View.VISIBLE : View.GONE);
        load.setEnabled(!blocked);
        setText(root, R.id.reward_load, words.getString(rewardPending
                ? R.string.ep11_playback_reward_retry : R.string.ep11_playback_ad_retry));
        View show = root.findViewById(R.id.reward_show);
        show.setEnabled(!blocked && !rewardPending && ready);
        View receipt = root.findViewById(R.id.reward_receipt);
        // The receipt button also stays after a settled flow while earlier attempts are recorded.
        receipt.setVisibility(rewardPending || !rewardAttempts.isEmpty() ? View.VISIBLE : View.GONE);
        receipt.setEnabled(!blocked && rewardOwner != null);
        View attempts = root.findViewById(R.id.ep11_playback_reward_attempts);
        // The attempts list is offered only when there is more than one attempt.
        attempts.setVisibility(rewardAttempts.size() > 1 ? View.VISIBLE : View.GONE);
        attempts.setEnabled(!blocked && rewardOwner != null);
        setText(root, R.id.ep11_playback_reward_attempts, words.getString(R.string.ep11_playback_reward_attempts));
        View privacy = root.findViewById(R.id.reward_privacy);
        privacy.setVisibility(rewardConsent != null && rewardConsent.privacyRequired()
                ? View.VISIBLE : View.GONE);
        privacy.setEnabled(!blocked && rewardOwner != null);
    }
    /**
     * Opens the ad-consent privacy options. The coordinator must reserve the SDK first and is
     * released through sdkFinished on every path.
     */
    private void rewardPrivacy(View root, BooleanSupplier current) {
        com.drabedex.viewer.playback.ViewerRewardCoordinator actual = rewardOwner;
        if (!current.getAsBoolean() || rewardBusy || coinBusy || rewardConsent == null || actual == null
                || com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator
                        .physicalPending()) return;
        // If the coordinator refuses the reservation, nothing has changed yet, so just return.
        try {
            actual.reservePrivacy();
        } catch (Exception ignored) {
            return;
        }
        // Any prepared ad is discarded because changed consent may invalidate it.
        retireReward();
        rewardBusy = true;
        ((TextView) root.findViewById(R.id.reward_facts)).setText("");
        coinControls(root);
        try {
            rewardConsent.privacyOptions(() -> {
                // Release the SDK even if the screen is gone, so the reservation is not left held.
                actual.sdkFinished();
                if (current.getAsBoolean()) {
                    rewardBusy = false;
                    rewardOffer = null;
                    coinControls(root);
                    ((TextView) root.findViewById(R.id.reward_state))
                            .setText(words.getString(R.string.reward_privacy_changed));
                }
            });
        } catch (Exception ignored) {
            actual.sdkFinished();
            if (current.getAsBoolean()) {
                rewardBusy = false;
                coinControls(root);
            }
        }
    }
    private void rewardLoad(View root, BooleanSupplier current) { rewardLoad(root, current, false); }
    /**
     * Builds a fresh reward coordinator and loads its offer. With retryPending true, a pending
     * reward is retried instead of having its receipt fetched automatically.
     */
    private void rewardLoad(View root, BooleanSupplier current, boolean retryPending) {
        // The same blockers as rewardControls, plus a configured reward source.
        if (!current.getAsBoolean() || !rewardConfigured() || coinBusy || rewardBusy
                || com.drabedex.viewer.playback.ViewerProgressCoordinator.finalPending()
                || com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator
                        .physicalPending()) return;
        // Retire the previous reward state before the new session is published.
        retireReward();
        rewardBusy = true;
        rewardControls(root);
        coinControls(root);
        ((TextView) root.findViewById(R.id.reward_state)).setText(words.getString(R.string.reward_loading));
        Future<?> rewardWork = submitWork(() -> {
            com.drabedex.viewer.playback.ViewerRewardCoordinator session = null;
            try {
                if (!current.getAsBoolean()) return;
                ViewerRewardClient client = new ViewerRewardClient(
                        "https://www.viewer-backend.example/api",
                        new AndroidSessionStore(host).favoriteSessionProvider(),
                        current);
                session = new com.drabedex.viewer.playback.ViewerRewardCoordinator(client,
                        com.drabedex.viewer.playback.AndroidRewardJournal.open(host),
                        episodeID, current);
                // Publishing under the lock means a screen that is no longer current never gains
                // an owner. Its session is closed here instead.
                synchronized (publicationLock) {
                    if (!current.getAsBoolean()) {
                        session.close();
                        return;
                    }
                    rewardOwner = session;
                }
                com.drabedex.viewer.playback.ViewerRewardCoordinator.Loaded loaded =
                        session.load(retryPending);
                final com.drabedex.viewer.playback.ViewerRewardCoordinator observed = session;
                final android.view.View observedRoot = root;
                ui.post(() -> {
                    // Apply only if this session is still the owner and may present; a later load
                    // supersedes it.
                    if (current.getAsBoolean() && rewardOwner == observed && observed.mayPresent()) {
                        rewardBusy = false;
                        rewardPending = loaded.pending;
                        rewardOffer = loaded.offer;
                        rewardAttempts = loaded.attemptTimes;
                        observedRoot.findViewById(R.id.reward_facts).setVisibility(View.GONE);
                        // Status priority: pending, then a presentable ad, then daily limit, then
                        // already playable, else unavailable.
                        int message = loaded.pending
                                ? R.string.ep11_playback_reward_pending_retry
                                : "REWARD_AVAILABLE".equals(loaded.offer.state)
                                && canPresentReward(loaded.offer)
                                ? R.string.ep11_playback_ad_once
                                : "DAILY_LIMIT".equals(loaded.offer.state)
                                ? R.string.ep11_playback_ad_limit
                                : "PLAYABLE".equals(loaded.offer.state)
                                ? R.string.reward_playable : R.string.reward_unavailable;
                        setText(observedRoot, R.id.reward_state, words.getString(message));
                        coinControls(observedRoot);
                        // A pending reward found on a normal load goes straight to the receipt
                        // check. An already playable episode returns to playback.
                        if (loaded.pending && !retryPending) rewardReceipt(observedRoot, current, -1, 0);
                        else if (("PLAYABLE".equals(loaded.offer.state))) coinReturnToPlayback(observedRoot, current, null);
                    }
                });
            } catch (Exception error) {
                // Close a session that failed after it was created, whether or not it was
                // published.
                if (session != null) session.close();
                ui.post(() -> {
                    if (current.getAsBoolean()) {
                        rewardBusy = false;
                        rewardOffer = null;
                        rewardPending = false;
                        ((TextView) root.findViewById(R.id.reward_facts)).setText("");
                        ((TextView) root.findViewById(R.id.reward_state))
                                .setText(words.getString(rewardFailure(error)));
                        coinControls(root);
                    }
                });
            }
        });
        // If the work was not queued, clear busy and show the reward as unavailable so the user is
        // not left waiting.
        if (rewardWork == null) {
            rewardBusy = false;
            setText(root, R.id.reward_state, words.getString(R.string.reward_unavailable));
            coinControls(root);
        }
    }
}
