package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import androidx.media3.exoplayer.ExoPlayer;
import com.drabedex.viewer.R;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.data.ViewerCoinUnlock;
import com.drabedex.viewer.data.ViewerCoinUnlockClient;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.data.ViewerPlaybackClient;
import com.drabedex.viewer.data.ViewerProgressClient;
import com.drabedex.viewer.data.ViewerReward;
import com.drabedex.viewer.data.ViewerRewardClient;
import com.drabedex.viewer.playback.ProtectedMediaSource;
import com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator;
import com.drabedex.viewer.playback.ViewerProgressCoordinator;
import com.drabedex.viewer.playback.WidevinePlaybackCallback;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class NativePlaybackController extends ContextWrapper {
    /**
     * One worker and a one-slot queue: at most one final save runs and one waits, and any further
     * save is rejected and closed in captureFinal.
     */
    private static final ThreadPoolExecutor FINAL_SAVES = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1));

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final AtomicLong generation = new AtomicLong();
    private final Object publicationLock = new Object();
    private final ViewGroup container;
    private final Activity host;

    private volatile ExoPlayer player;
    private volatile ViewerPlaybackClient client;
    private volatile WidevinePlaybackCallback callback;
    private volatile ViewerProgressClient progressReader;
    private volatile ViewerProgressCoordinator progressOwner;
    private volatile ViewerProgressCoordinator.FinalSave finalSave;
    private volatile ProtectedMediaSource.Grant grant;
    private boolean videoProtected;
    private volatile boolean visible;
    private volatile boolean closing;
    private PlaybackRecreationState recreationState;
    private ViewerPlayback.Session session;
    private String binding;
    private String releaseLanguage;
    private long position;
    private String episodeID;
    private boolean startAtBeginning;
    private boolean restartAttempted;
    private boolean busy;
    private boolean unknown;
    private boolean wantsPlay = true;
    private boolean autoNext = true;
    private boolean showUnlockOptionsOnDenial;
    private LockedUnlockSummary lockedUnlockSummary;
    private final List<CatalogEpisode> catalog = new ArrayList<>();

    /**
     * Each *IfCurrent helper changes nothing unless current(epoch, factRevision) still holds, so a
     * result from an older generation or session revision is dropped.
     */
    private void recoverOriginalIfCurrent(long epoch, long factRevision) {
        if (current(epoch, factRevision)) {
            busy = false;
            render(R.string.native_playback_recover_original);
        }
    }

    private boolean isCurrentBeforeStart(long epoch, long factRevision) {
        return current(epoch, factRevision);
    }

    private void unavailableIfCurrent(long epoch, long factRevision) {
        if (current(epoch, factRevision)) {
            busy = false;
            render(R.string.native_playback_unavailable);
        }
    }

    private boolean isCurrentAfterStart(long epoch, long factRevision) {
        return current(epoch, factRevision);
    }

    private void restoreSessionIfCurrent(
            long epoch,
            long factRevision,
            ViewerPlayback.Session factSession,
            String factPair) {
        if (current(epoch, factRevision)) {
            busy = false;
            unknown = false;
            session = factSession;
            binding = factPair;
            render(R.string.reward_previous_playback);
            loadCatalog();
        }
    }

    private void firstEpisodeIfCurrent(long epoch, long factRevision) {
        if (current(epoch, factRevision)) {
            busy = false;
            playFirstEpisode();
        }
    }

    private void endedIfCurrent(
            long epoch,
            long factRevision,
            ViewerPlayback.Session confirmed,
            String factPair) {
        // The episode counts as fully watched, so the stored position becomes its full duration.
        if (current(epoch, factRevision)) {
            recreationState = null;
            busy = false;
            unknown = false;
            session = confirmed;
            binding = factPair;
            position = confirmed.durationMs;
            render(R.string.native_playback_ended);
            loadCatalog();
        }
    }

    private void resolveDenialIfCurrent(
            long epoch,
            long factRevision,
            boolean unresolved,
            boolean rejectedResume,
            String selected,
            LockedUnlockSummary resolvedUnlock,
            int message) {
        if (current(epoch, factRevision)) {
            busy = false;
            unknown = unresolved;
            // A rejected resume falls back to the recommended first episode only while that extra
            // is still present and names a different episode; playFirstEpisode removes the extra,
            // so this redirect happens at most once.
            if (rejectedResume
                    && getIntent().getStringExtra("recommendation.first_episode") != null
                    && !selected.equals(getIntent().getStringExtra("recommendation.first_episode"))) {
                playFirstEpisode();
            } else {
                // A summary with no unlock options is discarded, so the paywall never opens empty.
                lockedUnlockSummary = resolvedUnlock != null && resolvedUnlock.hasUnlockOptions()
                        ? resolvedUnlock : null;
                render(message);
                if (showUnlockOptionsOnDenial && lockedUnlockSummary != null) {
                    // This flag is cleared before posting, so one denial opens the paywall at most
                    // once.
                    showUnlockOptionsOnDenial = false;
                    // Open the paywall on a later main-loop turn.
                    ui.post(() -> {
                        // State may change before the posted turn runs, so currency is checked
                        // again.
                        if (current(epoch, factRevision)) {
                            showCoinPaywall(true);
                        }
                    });
                } else if (container == null && catalog.isEmpty()) {
                    loadCatalog();
                }
            }
        }
    }

    /**
     * Either probe failing leaves only that offer absent; null comes back only when neither offer
     * was obtained.
     */
    private LockedUnlockSummary probeLockedUnlockSummary(String selected, long epoch, long factRevision) {
        ViewerCoinUnlock.Offer coinOffer = null;
        try (ViewerCoinUnlockClient coinProbe = new ViewerCoinUnlockClient(
                "https://viewer.example/api",
                new AndroidSessionStore(host).favoriteSessionProvider(),
                () -> current(epoch, factRevision),
                releaseLanguage)) {
            coinOffer = coinProbe.offer(selected);
        } catch (Exception ignored) {
            // A failed coin probe leaves the coin offer absent.
        }

        ViewerReward.Offer rewardOffer = null;
        // The reward probe is skipped once the request is stale after the coin probe.
        if (rewardConfigured() && current(epoch, factRevision)) {
            try (ViewerRewardClient rewardProbe = new ViewerRewardClient(
                    "https://viewer.example/api",
                    new AndroidSessionStore(host).favoriteSessionProvider(),
                    () -> current(epoch, factRevision))) {
                rewardOffer = rewardProbe.offer(selected);
            } catch (Exception ignored) {
                // A failed reward probe leaves the reward offer absent.
            }
        }
        if (coinOffer == null && rewardOffer == null) {
            return null;
        }
        return new LockedUnlockSummary(selected, coinOffer, rewardOffer);
    }

    private void playFirstEpisode() {
        String first = getIntent().getStringExtra("recommendation.first_episode");
        // The extra is consumed here so a later denial cannot redirect to the first episode again.
        getIntent().removeExtra("recommendation.first_episode");
        episodeID = first;
        getIntent().putExtra("native.episode", episodeID);
        startAtBeginning = true;
        begin(false, true);
    }

    private void restartSelectedEpisode() {
        restartAttempted = true;
        startAtBeginning = true;
        wantsPlay = true;
        begin(true, false);
    }

    private void schedulePlaybackRecovery() {
        restartAttempted = true;
        // Epoch and revision are captured now so the posted restart is skipped if anything moved
        // on, or if a start is already busy or a player exists.
        long epoch = generation.get();
        long factRevision = SessionPairChanges.revision();
        ui.post(() -> {
            if (current(epoch, factRevision) && !busy && player == null) {
                begin(true, false);
            }
        });
    }

    private void waitForPurchase(long epoch) {
        // Polling stops once the screen is hidden, closing, or a newer generation has started.
        if (!visible || closing || generation.get() != epoch) {
            return;
        }
        // Poll until the pending purchase settles.
        if (ViewerCoinUnlockCoordinator.physicalPending()) {
            render(R.string.coin_loading);
            ui.postDelayed(() -> waitForPurchase(epoch), 100L);
            return;
        }
        if (!resumeEpisodeFlow()) {
            render(unknown ? R.string.native_playback_unknown : R.string.native_playback_grant_required);
        }
    }

    private void captureFinal(boolean ended) {
        ViewerProgressCoordinator coordinator = progressOwner;
        if (coordinator == null) {
            return;
        }
        // HLS playback may save continuity without ready keys or protected video; other playback
        // needs both.
        boolean continuityOnly = !ended && hlsSession() && visible && !closing && !busy
                && !unknown && player != null && session != null && grant != null && grant.active();
        boolean eligible = continuityOnly || (visible && !closing && !busy && !unknown && player != null
                && session != null && grant != null && grant.active() && playbackKeysReady() && videoProtected);
        // Checked before retiring, since retirement below may clear the session.
        if (hlsSession() && client != null) {
            client.retireHlsFragments();
        }
        // The first true condition wins: later steps are not attempted once an earlier one
        // succeeds.
        boolean retired = clearSession()
                || hlsSession()
                || callback != null && callback.tryRetireIfIdle();
        boolean safe = eligible && retired;
        // The position is clamped to [0, duration]; with a 60000 ms duration, a player at 61200
        // gives 60000 and a negative reading gives 0. No session gives 0.
        long candidate = session == null ? 0L
                : ended ? session.durationMs
                : player == null ? 0L
                : Math.max(0L, Math.min(session.durationMs, player.getCurrentPosition()));
        if (retired && player != null && session != null) {
            rememberPosition(candidate);
        }
        ViewerProgressCoordinator.FinalSave save = coordinator.retireForFinal(candidate, safe);
        // Owner and reader are cleared together under the lock.
        synchronized (publicationLock) {
            progressOwner = null;
            progressReader = null;
            // Without a final save the client is kept.
            if (save != null) {
                client = null;
            }
        }
        if (save == null) {
            return;
        }
        // Publish the save before handing it to the worker.
        finalSave = save;
        try {
            FINAL_SAVES.execute(save);
        } catch (RejectedExecutionException rejected) {
            // A rejected save is closed here because no worker will ever run it.
            save.close();
        }
    }

    private void waitForFinal(long epoch, boolean advanceAfter) {
        if (!visible || closing || generation.get() != epoch) {
            return;
        }
        ViewerProgressCoordinator.FinalSave save = finalSave;
        // Waits while this save or any other final save is still pending, checking every 100 ms.
        if (save != null && !save.finished() || ViewerProgressCoordinator.finalPending()) {
            render(R.string.native_playback_loading);
            ui.postDelayed(() -> waitForFinal(epoch, advanceAfter), 100L);
            return;
        }
        // An UNKNOWN outcome marks playback unknown, which also blocks auto-advance below.
        if (save != null && save.outcome() == ViewerProgressCoordinator.FinalSave.Outcome.UNKNOWN) {
            unknown = true;
        }
        finalSave = null;
        render(unknown ? R.string.native_playback_unknown
                : advanceAfter ? R.string.native_playback_ended : R.string.native_playback_grant_required);
        if (!advanceAfter && resumeEpisodeFlow()) {
            return;
        }
        if (advanceAfter && autoNext && !unknown) {
            advance(true);
        }
    }

    private void itemEnded() {
        recreationState = null;
        observePlayback("video_complete", null);
        // Read before captureFinal and the reset below, so an interrupted start leaves the state
        // unknown.
        boolean inFlight = busy;
        // Must run before the generation bump and player release, since it reads the player
        // position, session and busy state.
        captureFinal(true);
        // Bumping the generation invalidates every callback posted for the finished item.
        generation.incrementAndGet();
        retireCatalog();
        cancelNetwork();
        releasePlayer();
        busy = false;
        session = null;
        binding = null;
        wantsPlay = false;
        unknown = unknown || inFlight;
        waitForFinal(generation.get(), true);
    }

    /**
     * Any other exception, and any unlisted failure kind, maps to the unknown message.
     */
    private static int failureMessage(Exception failure) {
        if (failure instanceof ViewerPlaybackClient.Failure) {
            switch (((ViewerPlaybackClient.Failure) failure).kind) {
                case UNAUTHENTICATED:
                    return R.string.native_playback_sign_in_required;
                case DENIED:
                    return R.string.native_playback_denied;
                case SESSION_CHANGED:
                    return R.string.native_playback_session_changed;
                case CONFIG:
                    return R.string.native_playback_unavailable;
                default:
                    break;
            }
        }
        return R.string.native_playback_unknown;
    }

}
