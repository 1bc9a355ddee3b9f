package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import com.drabedex.viewer.R;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.data.ViewerCoinUnlock;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.data.ViewerReward;
import com.drabedex.viewer.playback.ProtectedMediaSource;
import com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator;
import com.drabedex.viewer.playback.ViewerNextEpisodeCoordinator;
import com.drabedex.viewer.playback.ViewerPlaybackTrackState;
import com.drabedex.viewer.playback.ViewerProgressCoordinator;
import com.drabedex.viewer.playback.ViewerTrackPreferences;
import com.drabedex.viewer.playbackrisk.PlaybackRiskPanel;
import com.drabedex.viewer.playbackworkspace.PlaybackListSheet;
import com.drabedex.viewer.playbackworkspace.PlaybackQualityPolicy;
import com.drabedex.viewer.playbackworkspace.PlaybackWorkspacePreferences;
import com.drabedex.viewer.rewardwalletworkspace.LiveRewardWalletWorkspaceActivity;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.ui.ContentReportActivity;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class NativePlaybackController extends ContextWrapper {

    private final Activity host;
    private final ViewGroup container;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread with a queue of two, so at most three tasks are held at once; a fourth
     * submit is rejected and handled in submitWork.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(2));
    /**
     * Callbacks capture this value when they are set up and compare it later, so work started for
     * an earlier state is dropped instead of applied.
     */
    private final AtomicLong generation = new AtomicLong();
    private volatile boolean visible;
    private volatile boolean closing;
    private boolean busy;
    private String pageLanguage = "en-US";
    private String dramaID;
    private String episodeID;
    private String market;
    private String locale;
    private boolean wantsPlay = true;
    private boolean autoNext = true;
    private String binding;
    private boolean unknown;
    private ViewerPlayback.Session session;
    private volatile ProtectedMediaSource.Grant grant;
    private volatile ExoPlayer player;
    private volatile ViewerProgressCoordinator.FinalSave finalSave;
    private boolean englishSubtitleActive;
    private float captionScale = 1f;
    private float subtitleTextPx = -1f;
    private String pendingSavedQuality;
    private boolean manualQuality;
    private RecommendationPresentation.NativeEmbedded embeddedPresentation;
    private AlertDialog dialog;
    private PlaybackRiskPanel riskPanel;
    private final ViewerPlaybackTrackState trackState = new ViewerPlaybackTrackState();
    private float speed = 1f;
    private Resources words;
    private PlayerView video;
    private View rightRail;
    private final List<CatalogEpisode> catalog = new ArrayList<>();
    private Integer nextAfter = 0;
    private ViewerCoinUnlock.Offer coinOffer;
    private ViewerReward.Offer rewardOffer;

    /**
     * A rejected task clears busy and shows the unavailable message; callers get null and must not
     * rely on a Future.
     */
    private Future<?> submitWork(Runnable task) {
        try {
            return worker.submit(task);
        } catch (RejectedExecutionException ignored) {
            busy = false;
            render(R.string.native_playback_unavailable);
            return null;
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class LockedUnlockSummary {
        final String episodeID;
        final ViewerCoinUnlock.Offer coinOffer;
        final ViewerReward.Offer rewardOffer;

        LockedUnlockSummary(String episodeID, ViewerCoinUnlock.Offer coinOffer, ViewerReward.Offer rewardOffer) {
            this.episodeID = episodeID;
            this.coinOffer = coinOffer;
            this.rewardOffer = rewardOffer;
        }

        /**
         * Debt-blocked coins and a reached daily limit still count as unlock options, even though
         * neither can unlock the episode right now.
         */
        boolean hasUnlockOptions() {
            boolean coins = coinOffer != null
                    && ("COIN_REQUIRED".equals(coinOffer.state)
                    || "COIN_DEBT_BLOCKED".equals(coinOffer.state));
            boolean reward = rewardOffer != null
                    && ("REWARD_AVAILABLE".equals(rewardOffer.state)
                    || "DAILY_LIMIT".equals(rewardOffer.state));
            return coins || reward;
        }

        /**
         * Either offer being PLAYABLE is enough.
         */
        boolean isPlayable() {
            return coinOffer != null && "PLAYABLE".equals(coinOffer.state)
                    || rewardOffer != null && "PLAYABLE".equals(rewardOffer.state);
        }

        boolean coinRequired() {
            return coinOffer != null && "COIN_REQUIRED".equals(coinOffer.state);
        }

        boolean coinDebtBlocked() {
            return coinOffer != null && "COIN_DEBT_BLOCKED".equals(coinOffer.state);
        }

        /**
         * Amounts are compared as decimal strings through BigInteger, so values beyond long still
         * compare exactly; a wallet of "120" against a price of "100" is affordable. A
         * debt-blocked offer is never affordable, and a non-numeric amount throws
         * NumberFormatException.
         */
        boolean coinAffordable() {
            return coinRequired()
                    && new BigInteger(coinOffer.walletAvailableCoins).compareTo(
                            new BigInteger(coinOffer.coinPrice)) >= 0;
        }

        boolean rewardAvailable() {
            return rewardOffer != null && "REWARD_AVAILABLE".equals(rewardOffer.state);
        }
    }

    private static final class NativeTrack {
        final TrackGroup group;
        final int index;
        final TrackSelectionOverride override;
        final ViewerTrackPreferences.Track fact;

        NativeTrack(Tracks.Group group, int index, boolean original, boolean dubbed) {
            this.group = group.getMediaTrackGroup();
            this.index = index;
            Format format = group.getTrackFormat(index);
            override = new TrackSelectionOverride(group.getMediaTrackGroup(), index);
            // Role flag 0x10 marks a dubbed track; selection flag 1 marks the default track.
            fact = new ViewerTrackPreferences.Track(format.language, group.isTrackSupported(index), original,
                    (format.roleFlags & 0x10) != 0 || dubbed, group.isTrackSelected(index),
                    (format.selectionFlags & 1) != 0);
        }
    }

    /**
     * Waits until the track list holds a video group, then applies the saved quality once. Bands:
     * data_saver up to 1.2 Mbps, medium up to 2.5 Mbps, high from 2.5 Mbps, and the highest
     * fitting bitrate wins. With tracks at 0.8, 1.8 and 3 Mbps, medium picks 1.8 and high picks 3;
     * a 2.5 Mbps track fits both medium and high.
     */
    private void applySavedQuality(ExoPlayer exo, Tracks tracks) {
        if (pendingSavedQuality == null || tracks.getGroups().isEmpty()) {
            return;
        }
        boolean hasVideo = false;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_VIDEO) {
                hasVideo = true;
            }
        }
        if (!hasVideo) {
            return;
        }
        String saved = pendingSavedQuality;
        // Cleared before the search, so the saved value is used at most once even when no track
        // fits or it is "auto".
        pendingSavedQuality = null;
        if ("auto".equals(saved)) {
            return;
        }
        Tracks.Group best = null;
        int bestTrack = -1;
        int bestBitrate = -1;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) {
                continue;
            }
            int trackCount = group.length;
            for (int track = 0; track < trackCount; track++) {
                if (!group.isTrackSupported(track)) {
                    continue;
                }
                int bitrate = group.getTrackFormat(track).bitrate;
                // Tracks with no known bitrate (zero or negative) never match a saved band.
                boolean fits = bitrate > 0
                        && ("data_saver".equals(saved) && bitrate <= 1_200_000
                        || "medium".equals(saved) && bitrate <= 2_500_000
                        || "high".equals(saved) && bitrate >= 2_500_000);
                if (fits && bitrate > bestBitrate) {
                    best = group;
                    bestTrack = track;
                    bestBitrate = bitrate;
                }
            }
        }
        if (best != null) {
            manualQuality = true;
            exo.setTrackSelectionParameters(exo.getTrackSelectionParameters().buildUpon()
                    .setOverrideForType(new TrackSelectionOverride(
                            best.getMediaTrackGroup(), bestTrack)).build());
        }
    }

    private void showQuality() {
        if (!visible || closing || busy || player == null || grant == null || !grant.active()
                || !trackState.bound()) {
            return;
        }
        ExoPlayer exo = player;
        ProtectedMediaSource.Grant activeGrant = grant;
        long epoch = generation.get();
        long pairRevision = SessionPairChanges.revision();
        ArrayList<TrackSelectionOverride> choices = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // Slot 0 is Auto with a null override; choices and labels stay parallel so the dialog
        // index selects from both.
        choices.add(null);
        labels.add(words.getString(R.string.quality_auto));
        int selected = 0;
        for (Tracks.Group group : exo.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) {
                continue;
            }
            int count = group.length;
            for (int track = 0; track < count; track++) {
                if (!group.isTrackSupported(track)) {
                    continue;
                }
                Format format = group.getTrackFormat(track);
                int height = PlaybackQualityPolicy.resolution(format.width, format.height);
                // Without a known height the label uses the track's position in the list, where
                // Auto holds slot 0, so the first listed track is numbered 1.
                String label = height > 0 ? height + "p" : words.getString(
                        R.string.playback_rendition, choices.size());
                if (format.bitrate > 0) {
                    // Locale.ROOT keeps a dot as the decimal separator; 3,500,000 bits/s shows as
                    // "3.5 Mbps".
                    label += " · " + String.format(Locale.ROOT,
                            "%.1f Mbps", format.bitrate / 1_000_000f);
                }
                choices.add(new TrackSelectionOverride(group.getMediaTrackGroup(), track));
                labels.add(label);
                // A selected track is only highlighted when the quality was chosen by hand;
                // otherwise Auto stays highlighted.
                if (manualQuality && group.isTrackSelected(track)) {
                    selected = choices.size() - 1;
                }
            }
        }
        final int current = selected;
        dialog = new AlertDialog.Builder(host)
                .setTitle(words.getString(R.string.native_playback_quality))
                .setSingleChoiceItems(labels.toArray(new String[0]), current, (ignored, which) -> {
                    // The dialog can outlive the player or grant it was built for, so both are
                    // compared by identity before anything is applied.
                    if (!current(epoch, pairRevision) || player != exo || grant != activeGrant
                            || !activeGrant.active() || !trackState.bound()) {
                        return;
                    }
                    TrackSelectionOverride choice = choices.get(which);
                    if (choice != null) {
                        boolean supported = false;
                        // Tracks can change while the dialog is open, so the chosen track must
                        // still be listed and supported.
                        for (Tracks.Group group : exo.getCurrentTracks().getGroups()) {
                            if (group.getMediaTrackGroup().equals(choice.mediaTrackGroup)
                                    && group.isTrackSupported(choice.trackIndices.get(0))) {
                                supported = true;
                            }
                        }
                        if (!supported) {
                            return;
                        }
                    }
                    // Built from the "auto" parameters with all video overrides cleared, so at
                    // most one video override remains after a choice.
                    TrackSelectionParameters.Builder builder = PlaybackQualityPolicy
                            .apply(exo.getTrackSelectionParameters(), "auto")
                            .buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO);
                    if (choice != null) {
                        builder.setOverrideForType(choice);
                    }
                    exo.setTrackSelectionParameters(builder.build());
                    manualQuality = choice != null;
                    ignored.dismiss();
                })
                .setNegativeButton(words.getString(R.string.native_playback_close), null)
                .create();
        PlaybackListSheet.show(host, dialog);
    }

    /**
     * Refused while a final save, a physical coin unlock or a final progress save is pending.
     */
    private void openRewardWalletWorkspace() {
        if (!visible || closing || busy || finalSave != null
                || ViewerCoinUnlockCoordinator.physicalPending()
                || ViewerProgressCoordinator.finalPending()) {
            return;
        }
        // Copied before retire() so the workspace opens with the values held when it was
        // requested.
        String requestDrama = dramaID;
        String requestEpisode = episodeID;
        String requestMarket = market;
        String requestLocale = locale;
        retire();
        LiveRewardWalletWorkspaceActivity.open(host, requestDrama, requestEpisode, requestMarket,
                requestLocale);
    }

    private void showSettings() {
        if (!visible) {
            return;
        }
        long epoch = generation.get();
        // The order of these entries is the index checked in the click handler; index 2 (content
        // report) falls to the last branch.
        String[] choices = {
                words.getString(R.string.native_playback_auto_next) + (autoNext ? " · ON" : " · OFF"),
                words.getString(R.string.native_playback_speed),
                words.getString(R.string.content_report_title),
                riskLabel(),
                words.getString(R.string.native_playback_reward_details),
                words.getString(R.string.native_playback_unlock_cta)
        };
        dialog = new AlertDialog.Builder(host)
                .setTitle(words.getString(R.string.native_playback_settings))
                .setItems(choices, (ignored, which) -> {
                    if (!visible || generation.get() != epoch) {
                        return;
                    }
                    if (which == 0) {
                        boolean next = !autoNext;
                        long pairRevision = SessionPairChanges.revision();
                        // Reserved on the UI thread before the work is queued and passed to the
                        // save. autoNext only changes after a successful save; a failure keeps the
                        // old value and shows a message.
                        long preferenceRequest = PlaybackWorkspacePreferences.reserveAutoNextUpdate();
                        submitWork(() -> {
                            if (!current(epoch, pairRevision)) {
                                return;
                            }
                            boolean saved;
                            try {
                                saved = PlaybackWorkspacePreferences.saveAutoNext(
                                        host, next, preferenceRequest);
                            } catch (RuntimeException unavailable) {
                                saved = false;
                            }
                            final boolean result = saved;
                            ui.post(() -> {
                                if (!current(epoch, pairRevision)) {
                                    return;
                                }
                                if (result) {
                                    autoNext = next;
                                    syncLastEpisodeLoop();
                                } else {
                                    render(R.string.native_playback_preference_failed);
                                }
                            });
                        });
                    } else if (which == 1) {
                        showSpeed(epoch);
                    } else if (which == 3) {
                        showRisk();
                    } else if (which == 4) {
                        openRewardWalletWorkspace();
                    } else if (which == 5) {
                        // The unlock entry has the same pending guards as the wallet workspace.
                        if (finalSave == null
                                && !ViewerCoinUnlockCoordinator.physicalPending()
                                && !ViewerProgressCoordinator.finalPending()) {
                            showCoinPaywall(true);
                        }
                    } else {
                        ContentReportActivity.open(
                                host, dramaID, episodeID,
                                session == null ? "" : session.playbackSessionID,
                                getIntent().getStringExtra("drama_title"),
                                paywallTargetText(episodeID));
                    }
                })
                .setNegativeButton(words.getString(R.string.native_playback_close), null)
                .create();
        PlaybackListSheet.show(host, dialog);
    }

    /**
     * Only these three page languages are translated; every other value falls back to English.
     */
    private String riskLabel() {
        return "zh-CN".equals(pageLanguage) ? "播放设备与风险限制"
                : "es".equals(pageLanguage) ? "Dispositivos y restricciones"
                : "pt-BR".equals(pageLanguage) ? "Dispositivos e restrições"
                : "Playback devices and restrictions";
    }

    private void showRisk() {
        if (!visible || closing) {
            return;
        }
        PlaybackRiskPanel panel = new PlaybackRiskPanel(
                host, "https://playback-api.example/api", pageLanguage, worker);
        riskPanel = panel;
        // The panel's second callback stops playback; the open dialog and panel are saved and
        // restored around releasePlayer() so they stay referenced afterwards. The third clears the
        // session and asks for a new grant.
        panel.bindPlayback(
                () -> session == null ? null : session.playbackSessionID,
                () -> {
                    wantsPlay = false;
                    captureFinal(false);
                    cancelNetwork();
                    AlertDialog completed = dialog;
                    dialog = null;
                    riskPanel = null;
                    releasePlayer();
                    dialog = completed;
                    riskPanel = panel;
                },
                () -> {
                    unknown = false;
                    session = null;
                    binding = null;
                    render(R.string.native_playback_grant_required);
                });
        dialog = new AlertDialog.Builder(host)
                .setTitle(riskLabel())
                .setView(panel)
                .setNegativeButton(words.getString(R.string.native_playback_close), null)
                .create();
        // Only clears the field if it still points at this panel, so a newer panel is left in
        // place.
        dialog.setOnDismissListener(ignored -> {
            panel.close();
            if (riskPanel == panel) {
                riskPanel = null;
            }
        });
        dialog.show();
    }

    private void showSpeed(long epoch) {
        dialog = new AlertDialog.Builder(host)
                .setTitle(words.getString(R.string.native_playback_speed))
                .setItems(new String[]{"1×", "1.25×", "1.5×", "2×"}, (ignored, which) -> {
                    if (!visible || generation.get() != epoch || player == null || grant == null
                            || !grant.active()) {
                        return;
                    }
                    // Must stay in the same order as the labels above.
                    float selected = new float[]{1f, 1.25f, 1.5f, 2f}[which];
                    ExoPlayer target = player;
                    ProtectedMediaSource.Grant activeGrant = grant;
                    long pairRevision = SessionPairChanges.revision();
                    long preferenceRequest = PlaybackWorkspacePreferences.reserveSpeedUpdate();
                    // The speed field and the player only change after the save succeeds, and only
                    // if the same player and grant are still active.
                    submitWork(() -> {
                        if (!current(epoch, pairRevision)) {
                            return;
                        }
                        boolean saved;
                        try {
                            saved = PlaybackWorkspacePreferences.saveSpeed(
                                    host, selected, preferenceRequest);
                        } catch (RuntimeException unavailable) {
                            saved = false;
                        }
                        boolean completed = saved;
                        ui.post(() -> {
                            if (!current(epoch, pairRevision) || player != target
                                    || grant != activeGrant || !activeGrant.active()) {
                                return;
                            }
                            if (completed) {
                                speed = selected;
                                target.setPlaybackSpeed(speed);
                            } else {
                                render(R.string.native_playback_preference_failed);
                            }
                        });
                    });
                })
                .setNegativeButton(words.getString(R.string.native_playback_close), null)
                .create();
        PlaybackListSheet.show(host, dialog);
    }

    /**
     * Skipped when a container is set. On the last episode with auto-next on, the episode repeats;
     * preview replay is enabled on the grant before the repeat mode is set.
     */
    private void syncLastEpisodeLoop() {
        if (container != null || player == null || grant == null) {
            return;
        }
        boolean loop = autoNext && ViewerNextEpisodeCoordinator.isLastEpisode(
                episodeID, catalog, nextAfter);
        if (loop) {
            grant.enablePreviewReplay();
        }
        player.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
    }

    private void syncSubtitleSafety() {
        if (video == null || isDestroyed()) {
            return;
        }
        // The previous size is passed back in; it starts at -1.
        subtitleTextPx = PlaybackSubtitleSizer.apply(
                video,
                findViewById(R.id.native_playback_top),
                findViewById(R.id.native_playback_controls),
                rightRail,
                captionScale,
                englishSubtitleActive,
                embeddedPresentation != null,
                subtitleTextPx);
    }

    /**
     * Rounded to the nearest pixel; 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
