package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import com.drabedex.viewer.R;
import com.drabedex.viewer.attributionentryworkspace.UiObservations;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.data.ViewerPlaybackClient;
import com.drabedex.viewer.playback.PlaybackHeartbeatSchedule;
import com.drabedex.viewer.playback.ProtectedMediaSource;
import com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator;
import com.drabedex.viewer.playback.ViewerNextEpisodeCoordinator;
import com.drabedex.viewer.playback.ViewerPlaybackSeekController;
import com.drabedex.viewer.playback.ViewerPlaybackTrackState;
import com.drabedex.viewer.playback.ViewerProgressCoordinator;
import com.drabedex.viewer.playback.ViewerRewardCoordinator;
import com.drabedex.viewer.playback.ViewerRewardJournal;
import com.drabedex.viewer.playback.ViewerSelectedTrackBinding;
import com.drabedex.viewer.playback.WidevinePlaybackCallback;
import com.drabedex.viewer.playbackoutput.PlaybackOutputGuard;
import com.drabedex.viewer.playbackworkspace.PlaybackTelemetry;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.ui.EpisodePlaybackEntry;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

public final class NativePlaybackController extends ContextWrapper {
    private PlayerView video;
    private final ViewGroup container;
    private SeekBar progress;
    private TextView time;
    private TextView status;
    private TextView title;
    private TextView episode;
    private View back;
    private Button pause;
    private Button tracks;
    private Button subtitles;
    private Button quality;
    private Button episodes;
    private Button more;
    private Button next;
    private Button authorize;
    private Button recover;
    private View settings;
    private View videoGesture;
    private Button unlockButton;
    private Button unlockSecondaryButton;
    private Button coinEntry;
    private Button rewardWalletWorkspace;
    private Resources words;

    private boolean videoProtected;
    private boolean restartAttempted;
    private boolean homeTabVisible = true;
    private String rewardPlaybackOwner;
    private String rewardPlaybackPBS;
    private PlaybackOutputGuard outputGuard;
    private LockedUnlockSummary lockedUnlockSummary;

    private PlaybackRecreationState recreationState;

    private String binding;
    private boolean busy;
    private volatile WidevinePlaybackCallback callback;
    private volatile boolean closing;
    private Format decodedVideo;
    private String dramaID;
    private RecommendationPresentation.NativeEmbedded embeddedPresentation;
    private String episodeID;
    private volatile ViewerProgressCoordinator.FinalSave finalSave;
    private volatile ProtectedMediaSource.Grant grant;
    private boolean manualQuality;
    /**
     * Zero while playing; otherwise the elapsed-realtime end of the paused renewal window.
     */
    private long pauseRenewalUntil;
    private Future<?> pending;
    private PlaybackTelemetry playbackTelemetry;
    private volatile ExoPlayer player;
    private long position;
    private volatile ViewerProgressCoordinator progressOwner;
    private ViewerRewardCoordinator.FirstPlayback rewardFirst;
    private boolean rewardFrameRendered;
    private volatile ViewerRewardJournal rewardPlaybackJournal;
    private boolean rewardPlaybackObserved;
    private ViewerPlayback.Session session;
    private boolean unknown;
    private volatile boolean visible;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final AtomicLong generation = new AtomicLong();
    private String pageLanguage = "en-US";
    private ViewerPlaybackSeekController seekControls = new ViewerPlaybackSeekController(this::captureSeekTarget);
    private boolean firstResume = true;
    private boolean wantsPlay = true;
    private int lastStatusMessage = R.string.native_playback_loading;
    /**
     * -1 marks not yet observed, which elapsed treats as unknown.
     */
    private volatile long startupFirstObjectAt = -1L;
    private volatile long startupFirstSegmentAt = -1L;
    private final ViewerPlaybackTrackState trackState = new ViewerPlaybackTrackState();
    private final ViewerNextEpisodeCoordinator nextEpisodes = new ViewerNextEpisodeCoordinator();
    private Integer nextAfter = 0;
    private final Activity host;


    boolean isCurrentPlaybackOwner(long navigation,
            long observedRevision,
            String self,
            ViewerPlaybackClient owner) throws Exception {
        return current(navigation, observedRevision) && self.equals(owner.binding());
    }

    /**
     * The guard's reason is written after stopped, so it stays on screen over any status text
     * stopped renders.
     */
    void onOutputGuardChanged(long navigation,
            long epoch,
            PlaybackOutputGuard.Reason reason,
            boolean blocked) {
        if (!current(navigation, epoch)) {
            return;
        }
        if (blocked) {
            stopped(R.string.native_playback_unavailable, false);
        }
        status.setText(PlaybackOutputGuard.message(reason, pageLanguage));
    }

    boolean isLeaseCurrent(long navigation,
            long epoch,
            ProtectedMediaSource.Grant lease) {
        return current(navigation, epoch) && lease.active();
    }
    /**
     * Playback starts only when every gate below holds; otherwise this returns silently and a
     * later callback calls it again. Once the player is ready, the audio track and the selected
     * tracks must pass the safety checks or playback stops instead of starting.
     */
    private void maybePlay() {
        if (!homeTabVisible || outputGuard == null
                || !outputGuard.allowed() || !trackState.bound()
                || busy || player == null || session == null
                || grant == null || !grant.active()
                || !playbackKeysReady() || !videoProtected
                || player.getPlaybackState() != Player.STATE_READY) {
            return;
        }
        Tracks currentTracks = player.getCurrentTracks();
        if (!originalAudioSafe(currentTracks)
                || !ViewerSelectedTrackBinding.selectedSafe(session.delivery, currentTracks)) {
            stopped(R.string.native_playback_unavailable, false);
            return;
        }
        // The recreation state is dropped once every gate and track check has passed.
        recreationState = null;
        // A first reward playback must be armed before the player may start. The visit is
        // journaled off the UI thread while busy blocks other actions. The result re-enters
        // maybePlay only if neither the navigation nor this owner has changed.
        if (wantsPlay && rewardFirst != null && !rewardFirst.isArmed()) {
            ViewerRewardCoordinator.FirstPlayback owner = rewardFirst;
            busy = true;
            ViewerRewardJournal journal = rewardPlaybackJournal;
            // Fields are copied on the UI thread because the background task must not read them
            // while they change.
            String api = binding, actor = rewardPlaybackOwner, pbs = rewardPlaybackPBS;
            long navigation = generation.get();
            long epoch = SessionPairChanges.revision();
            pending = submitWork(() -> {
                try {
                    journal.armVisit(api, actor, pbs);
                    ui.post(() -> {
                        if (!current(navigation, epoch) || rewardFirst != owner) {
                            return;
                        }
                        owner.armed();
                        busy = false;
                        maybePlay();
                    });
                } catch (Exception failure) {
                    // A failure goes to the front of the queue so the stop runs before any other
                    // pending UI callback can restart playback.
                    ui.postAtFrontOfQueue(() -> {
                        if (current(navigation, epoch)) {
                            stopped(R.string.native_playback_unknown, true);
                        }
                    });
                }
            });
            return;
        }
        player.setPlayWhenReady(wantsPlay);
        video.setKeepScreenOn(wantsPlay);
        render(wantsPlay ? R.string.native_playback_playing
                : R.string.native_playback_paused);
        publishHostWorkspaceReady();
    }

    /**
     * -1 means unknown. That covers an unset start (-1) and a later time below the start. Example:
     * first 1000, later 1500 gives 500.
     */
    private static long elapsed(long first, long later) {
        return first < 0L || later < first ? -1L : later - first;
    }

    /**
     * Each timestamp is set once. The object time comes from the first URL of any kind, and the
     * segment time only from a URL whose text ends in ".ts".
     */
    private void markHlsObject(String url) {
        long now = SystemClock.elapsedRealtime();
        if (startupFirstObjectAt < 0L) {
            startupFirstObjectAt = now;
        }
        if (url != null && url.endsWith(".ts")
                && startupFirstSegmentAt < 0L) {
            startupFirstSegmentAt = now;
        }
    }

    /**
     * Reward start needs an armed owner, a confirmed playing state and a rendered frame. Once set,
     * rewardPlaybackObserved stays true, so a later unconfirmed heartbeat does not undo it. The
     * player is paused while the start is journaled and the reward pulse is prepared.
     */
    private void observeRewardPlayback(boolean confirmed,
            long navigation,
            long epoch) {
        ViewerRewardCoordinator.FirstPlayback owner = rewardFirst;
        final ViewerProgressCoordinator observedProgress = progressOwner;
        ProtectedMediaSource.Grant observedGrant = grant;
        if (owner == null || observedProgress == null || player == null
                || observedGrant == null || !observedGrant.active()) {
            return;
        }
        if (confirmed && owner.isArmed()) {
            rewardPlaybackObserved = true;
        }
        if (busy || !rewardFrameRendered
                || !owner.observe(rewardPlaybackObserved, false)) {
            return;
        }
        busy = true;
        player.pause();
        video.setKeepScreenOn(false);
        render(R.string.reward_starting);
        ViewerRewardJournal journal = rewardPlaybackJournal;
        String api = binding, actor = rewardPlaybackOwner, pbs = rewardPlaybackPBS;
        pending = submitWork(() -> {
            try {
                journal.actualStarted(api, actor, pbs);
                ViewerPlayback.Pulse pulse =
                        observedProgress.startPreparedReward();
                ui.post(() -> {
                    // The result is dropped if the navigation, the reward owner or the grant was
                    // replaced meanwhile. The refreshed delivery belongs only to the grant
                    // captured before the work began.
                    if (!current(navigation, epoch) || rewardFirst != owner
                            || grant != observedGrant) {
                        return;
                    }
                    try {
                        observedGrant.refresh(pulse.delivery);
                        owner.confirmed();
                        busy = false;
                        maybePlay();
                    } catch (Exception failure) {
                        stopped(R.string.native_playback_unknown, true);
                    }
                });
            } catch (Exception failure) {
                ui.postAtFrontOfQueue(() -> {
                    if (current(navigation, epoch)) {
                        stopped(failureMessage(failure), true);
                    }
                });
            }
        });
    }

    /**
     * The position is remembered before pausing. In embedded mode, pausing opens a 120000 ms (two
     * minute) renewal window measured on the elapsed-realtime clock. Resuming resets the window to
     * 0, and the heartbeat is rescheduled for either state.
     */
    private void togglePause() {
        if (player == null || grant == null || !grant.active()) {
            render(R.string.native_playback_grant_required);
            return;
        }
        wantsPlay = !wantsPlay;
        if (!wantsPlay) {
            rememberPosition(player.getCurrentPosition());
            player.pause();
            video.setKeepScreenOn(false);
            render(R.string.native_playback_paused);
        } else {
            maybePlay();
        }
        if (container != null) {
            pauseRenewalUntil =
                    wantsPlay ? 0L : SystemClock.elapsedRealtime()
                            + 120000L;
            scheduleHeartbeat();
        }
    }

    /**
     * Only embedded playback has a paused preview, either when the home tab is hidden or when the
     * user paused.
     */
    private boolean isPausedPreview() {
        return container != null && (!homeTabVisible || !wantsPlay);
    }

    /**
     * -1 means no heartbeat while paused. This happens with no session, no access, a reward-ad
     * entitlement or no output guard. Callers must have checked that grant is non-null, since its
     * remainingMs is read here.
     */
    private long pausedRenewalDelay() {
        if (session == null || session.delivery.access == null
                || "REWARD_AD".equals(session.entitlementType)
                || outputGuard == null) {
            return -1L;
        }
        return PlaybackHeartbeatSchedule.pausedDelayMs(
                pauseRenewalUntil - SystemClock.elapsedRealtime(),
                grant.remainingMs(),
                outputGuard.remainingMs());
    }

    /**
     * Removing the callback first keeps at most one heartbeat pending. A negative delay leaves
     * none scheduled.
     */
    private void scheduleHeartbeat() {
        ui.removeCallbacks(heartbeat);
        if (grant == null || !grant.active() || !visible) {
            return;
        }
        long delay = isPausedPreview()
                ? pausedRenewalDelay()
                : PlaybackHeartbeatSchedule.delayMs(grant.remainingMs());
        if (delay >= 0L) {
            ui.postDelayed(heartbeat, delay);
        }
    }

    private void finishHeartbeat(long navigation,
            long epoch,
            boolean rewardCandidate,
            boolean progressFinished) {
        // busy is cleared first because observeRewardPlayback returns early while busy. If it
        // starts reward work, it sets busy again, and maybePlay then also returns early.
        busy = false;
        if (rewardCandidate) {
            observeRewardPlayback(player.isPlaying(), navigation, epoch);
        } else if (!progressFinished) {
            observePlayback("video_heartbeat", null);
        }
        scheduleHeartbeat();
        maybePlay();
        continueAdvance();
    }

    private void observePlayback(String type, String stage) {
        UiObservations.playback(host, type, dramaID, session,
                playbackTelemetry, decodedVideo, manualQuality, stage);
    }

    /**
     * Minutes are not wrapped into hours. 125000 ms gives "2:05" and 3725000 ms gives "62:05".
     */
    private static String clock(long milliseconds) {
        long seconds = milliseconds / 1000L;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Snapshots the playback objects. The returned target counts as current only while the live
     * fields are still the same instances and no final save or physical unlock is pending. Returns
     * null if that does not hold even right now.
     */
    private ViewerPlaybackSeekController.Target captureSeekTarget() {
        ExoPlayer observedPlayer = player;
        ViewerPlayback.Session observedSession = session;
        ProtectedMediaSource.Grant observedGrant = grant;
        WidevinePlaybackCallback observedCallback = callback;
        long navigation = generation.get();
        long epoch = SessionPairChanges.revision();
        if (observedPlayer == null || observedSession == null || observedGrant == null
                || !playbackKeysReady()) {
            return null;
        }
        ViewerPlaybackSeekController.Target target = new ViewerPlaybackSeekController.Target() {
            @Override
            public long durationMs() {
                return observedSession.durationMs;
            }

            @Override
            public long positionMs() {
                return observedPlayer.getCurrentPosition();
            }

            @Override
            public boolean current() {
                return NativePlaybackController.this.current(navigation, epoch)
                        && player == observedPlayer && session == observedSession
                        && grant == observedGrant && callback == observedCallback
                        && !unknown && videoProtected && observedGrant.active()
                        && playbackKeysReady() && finalSave == null
                        && !ViewerProgressCoordinator.finalPending()
                        && !ViewerCoinUnlockCoordinator.physicalPending();
            }

            @Override
            public void seekTo(long positionMs) {
                if (!current()) return;
                // Prefetch is reset before the seek so data fetched for the old position is not
                // kept for the new one.
                observedGrant.resetPrefetch();
                observedPlayer.seekTo(positionMs);
                // Clamped into [0, duration]. For example, with durationMs 60000 a reported 61000
                // is stored as 60000.
                position = Math.max(0L,
                        Math.min(observedSession.durationMs, observedPlayer.getCurrentPosition()));
                rememberPosition(position);
            }
        };
        return target.current() ? target : null;
    }

    /**
     * A non-positive duration means seeking is unavailable, so the time text is cleared.
     */
    private void showSeekPosition(long positionMs, long durationMs) {
        if (durationMs <= 0L) {
            time.setText("");
            progress.setContentDescription(
                    words.getString(R.string.native_playback_seek_unavailable));
            return;
        }
        long bounded = Math.max(0L, Math.min(durationMs, positionMs));
        time.setText(clock(bounded) + " / " + clock(durationMs));
        progress.setContentDescription(words.getString(
                R.string.native_playback_seek_position,
                clock(bounded), clock(durationMs)));
    }

    private void syncSeekControls() {
        if (progress == null) {
            return;
        }
        boolean enabled = seekControls.enabled();
        progress.setEnabled(enabled);
        if (!enabled) {
            // Disabling cancels any drag in progress so a stale drag cannot seek later.
            seekControls.cancel();
        }
        if (seekControls.touching()) {
            return; // Keep the user's thumb stable until release or cancellation.
        }
        // With no current target, the bar and the label show 0 of 0.
        ViewerPlaybackSeekController.Target exact = seekControls.currentTarget();
        long duration = exact == null ? 0L : exact.durationMs();
        long actual = exact == null ? 0L : exact.positionMs();
        progress.setProgress(ViewerPlaybackSeekController.progress(actual, duration));
        showSeekPosition(actual, duration);
    }

    /**
     * Returns before recording the message when the views are not bound. Standalone mode (no
     * container) hides the status line while playing.
     */
    private void render(final int message) {
        if (status == null) {
            return;
        }
        lastStatusMessage = message;
        status.setText(words.getString(message));
        if (container == null) {
            status.setVisibility(message == R.string.native_playback_playing
                    ? View.GONE : View.VISIBLE);
        }
        title.setContentDescription(null);
        title.setTextLocale(words.getConfiguration().getLocales().get(0));
        Intent source = getIntent();
        String passedTitle = source.getStringExtra("drama_title");
        boolean hasPassedTitle = passedTitle != null
                && !passedTitle.trim().isEmpty();
        back.setContentDescription(
                words.getString(R.string.native_playback_back));
        CatalogEpisode current = currentEpisode();
        int number = current == null
                ? EpisodePlaybackEntry.number(getIntent(), episodeID)
                : current.number;
        String epNum = EpisodePlaybackEntry.label(words, number, null);
        // A non-blank "drama_title" extra takes precedence. The episode line then shows the
        // paywall target text instead of the episode label.
        if (hasPassedTitle) {
            title.setText(passedTitle);
            episode.setText(paywallTargetText(episodeID));
        } else {
            title.setText(words.getString(R.string.native_playback_title));
            episode.setText(epNum);
            if (current != null) {
                title.setText(current.title);
                if (current.metadataLocalization != null) {
                    current.metadataLocalization.titleView(title, current.title);
                }
            }
        }
        String pauseText = words.getString(wantsPlay
                ? R.string.native_playback_pause : R.string.native_playback_play);
        if (container == null) {
            // Standalone mode always shows the play glyph and only while paused. The text is
            // compared first so repeated renders do not reset it.
            if (!TextUtils.equals(pause.getText(), "▶")) {
                pause.setText("▶");
            }
            pause.setContentDescription(pauseText);
            pause.setVisibility(player == null || busy || wantsPlay ? View.GONE : View.VISIBLE);
            if (videoGesture != null) {
                boolean playable = player != null && !busy && wantsPlay;
                videoGesture.setImportantForAccessibility(playable
                        ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                        : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                videoGesture.setContentDescription(playable ? pauseText : null);
            }
        } else {
            pause.setText(pauseText);
            pause.setContentDescription(pauseText);
        }
        pause.setEnabled(player != null && !busy);
        tracks.setText(words.getString(container == null
                ? R.string.native_playback_audio_section
                : R.string.native_playback_tracks));
        tracks.setEnabled(player != null && trackState.bound());
        subtitles.setText(words.getString(R.string.native_playback_subtitle_section));
        subtitles.setEnabled(player != null && trackState.bound());
        quality.setText(words.getString(R.string.native_playback_quality));
        quality.setEnabled(player != null && trackState.bound() && !busy);
        settings.setContentDescription(
                words.getString(R.string.playback_more));
        episodes.setText(
                words.getString(R.string.native_playback_episodes));
        episodes.setEnabled(container == null
                && visible && !closing);
        more.setVisibility(View.GONE);
        if (container == null) {
            StandalonePlaybackStage.syncRailAlpha(
                    episodes, tracks, subtitles, quality);
        }
        CatalogEpisode following = followingEpisode();
        next.setText(following == null
                ? words.getString(R.string.native_playback_next)
                : words.getString(
                        R.string.native_playback_next_episode,
                        Integer.toString(following.number)));
        next.setVisibility(View.GONE);
        boolean walletPending = finalSave != null || ViewerProgressCoordinator.finalPending()
                || ViewerCoinUnlockCoordinator.physicalPending();
        final LockedUnlockSummary unlock = lockedUnlockSummary;
        // The unlock panel needs a settled, visible state with nothing pending, and a summary for
        // this very episode that offers options. While the panel is shown it replaces the status
        // text and hides the seek bar and time.
        boolean unlockVisible = !firstResume && player == null && !busy && !walletPending
                && !unknown && visible && !closing && unlock != null
                && unlock.episodeID.equals(episodeID) && unlock.hasUnlockOptions();
        if (unlockVisible) {
            status.setText(formatUnlockStatus(unlock));
            status.setVisibility(View.VISIBLE);
        }
        if (progress != null) {
            progress.setVisibility(unlockVisible ? View.GONE : View.VISIBLE);
        }
        if (time != null) {
            time.setVisibility(unlockVisible ? View.GONE : View.VISIBLE);
        }
        // Authorize and recover share one slot. recoverPlayback decides which button is shown, and
        // neither appears while the unlock panel is.
        boolean canAuthorize = !firstResume && player == null && !busy
                && !walletPending
                && visible && !closing && !unlockVisible;
        boolean recoverPlayback = unknown
                || message == R.string.native_playback_recover_original;
        authorize.setVisibility(canAuthorize && !recoverPlayback
                ? View.VISIBLE : View.GONE);
        recover.setVisibility(canAuthorize && recoverPlayback
                ? View.VISIBLE : View.GONE);
        if (coinEntry != null) {
            coinEntry.setVisibility(View.GONE);
        }
        if (rewardWalletWorkspace != null) {
            rewardWalletWorkspace.setVisibility(View.GONE);
        }
        if (unlockVisible) {
            bindUnlockButtons();
        } else {
            if (unlockButton != null) {
                unlockButton.setVisibility(View.GONE);
            }
            if (unlockSecondaryButton != null) {
                unlockSecondaryButton.setVisibility(View.GONE);
            }
        }
        next.setEnabled(visible && !busy && !unknown && !walletPending
                && !nextEpisodes.loading()
                && (following != null || nextAfter != null));
        authorize.setText(words.getString(
                message == R.string.native_playback_playable_ready
                        ? R.string.native_playback_authorize
                        : R.string.ep11_playback_playback_retry));
        authorize.setEnabled(visible && !busy && !unknown && !walletPending);
        recover.setText(words.getString(container == null
                ? R.string.native_playback_retry_current
                : R.string.native_playback_recover_original));
        recover.setEnabled(visible && !busy && !walletPending);
        // Automatic recovery runs only in standalone mode and only once per restartAttempted, when
        // no recreation state exists and the message is unknown or recover-original.
        if (container == null && canAuthorize && !restartAttempted
                && recreationState == null && (message == R.string.native_playback_unknown
                || message == R.string.native_playback_recover_original)) {
            schedulePlaybackRecovery();
        }
        if (coinEntry != null) {
            coinEntry.setText(words.getString(R.string.coin_entry));
            coinEntry.setEnabled(visible && !closing && !busy && !walletPending);
        }
        if (rewardWalletWorkspace != null) {
            rewardWalletWorkspace.setText(
                    words.getString(R.string.rw_title));
            rewardWalletWorkspace.setEnabled(visible && !closing && !busy && !walletPending);
        }
        syncSeekControls();
        if (embeddedPresentation != null) {
            embeddedPresentation.words(words);
            // Loading-type messages show the embedded loader and playing, paused or ended show it
            // ready. Anything else is a message, flagged for recovery when state is unknown, there
            // is no player, or the message is recover-original.
            if (message == R.string.native_playback_loading
                    || message == R.string.native_playback_buffering
                    || message == R.string.coin_loading
                    || message == R.string.reward_starting) {
                embeddedPresentation.loading();
            } else if (message == R.string.native_playback_playing
                    || message == R.string.native_playback_paused
                    || message == R.string.native_playback_ended) {
                embeddedPresentation.ready();
            } else {
                embeddedPresentation.message(
                        unknown || player == null
                                || message == R.string.native_playback_recover_original);
            }
        }
    }

}
