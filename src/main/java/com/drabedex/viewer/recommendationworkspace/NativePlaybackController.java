package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.CaptioningManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ads.AdMobRewardPresenter;
import com.drabedex.viewer.ads.OvhTestRewardPresenter;
import com.drabedex.viewer.ads.RewardConsentManager;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.data.ViewerAnalyticsClient;
import com.drabedex.viewer.data.ViewerCoinUnlock;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.data.ViewerPlaybackClient;
import com.drabedex.viewer.data.ViewerProgressClient;
import com.drabedex.viewer.data.ViewerReward;
import com.drabedex.viewer.mediafaultcontainment.MediaFaultContainment;
import com.drabedex.viewer.playback.HlsStartupWarmup;
import com.drabedex.viewer.playback.ProtectedMediaSource;
import com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator;
import com.drabedex.viewer.playback.ViewerNextEpisodeCoordinator;
import com.drabedex.viewer.playback.ViewerPlaybackJournal;
import com.drabedex.viewer.playback.ViewerPlaybackSeekController;
import com.drabedex.viewer.playback.ViewerPlaybackTrackState;
import com.drabedex.viewer.playback.ViewerProgressCoordinator;
import com.drabedex.viewer.playback.ViewerRewardCoordinator;
import com.drabedex.viewer.playback.ViewerRewardJournal;
import com.drabedex.viewer.playback.ViewerTrackPreferences;
import com.drabedex.viewer.playback.WidevinePlaybackCallback;
import com.drabedex.viewer.playbackoutput.PlaybackOutputClient;
import com.drabedex.viewer.playbackoutput.PlaybackOutputGuard;
import com.drabedex.viewer.playbackoutput.PlaybackOutputPolicy;
import com.drabedex.viewer.playbackrisk.PlaybackRiskPanel;
import com.drabedex.viewer.playbackworkspace.DramaResume;
import com.drabedex.viewer.playbackworkspace.PlaybackTelemetry;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class NativePlaybackController extends ContextWrapper {
    private static final String MARKET = "native.market", LOCALE = "native.locale", EPISODE = "native.episode";
    private static final String DRAMA = "native.drama";
    /**
     * Shared by every controller: one thread with room for one queued task, so with one save
     * running and one waiting, a third submission is rejected by the executor's default policy.
     */
    private static final ThreadPoolExecutor FINAL_SAVES = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1));
    /**
     * Static, so track-store access is serialized across all controller instances, not just within
     * this one.
     */
    private static final Object TRACK_STORE_LOCK = new Object();
    private final Activity host;
    private final ViewGroup container;
    private final Intent sourceIntent;
    private final Runnable closeAction;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread with a queue of two: at most three tasks held at once, and further submissions
     * are rejected by the default policy.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(2));
    /**
     * Async results carry the value read at submit time and are dropped by current() once it has
     * moved on.
     */
    private final AtomicLong generation = new AtomicLong();
    private final Object publicationLock = new Object();
    private volatile ViewerPlaybackClient client;
    private volatile ProtectedMediaSource.Grant grant;
    private volatile ViewerProgressClient progressReader;
    private volatile ViewerProgressCoordinator progressOwner;
    private volatile ViewerProgressCoordinator.FinalSave finalSave;
    private volatile boolean closing, visible;
    private View ownedRoot;
    private PlaybackPoster poster;
    private PlayerView video;
    private TextView title, status, time, watermark, episode;
    private SeekBar progress;
    private Button pause, episodes, next, more, quality, tracks, subtitles, recover, authorize,
            unlockButton, unlockSecondaryButton, coinEntry, rewardWalletWorkspace;
    private View rightRail, videoGesture, back, settings;
    private ViewerPlaybackSeekController seekControls = new ViewerPlaybackSeekController(this::captureSeekTarget);
    private boolean firstResume = true, wantsPlay = true, autoNext = true, loopRestart, startAtBeginning, unknown,
            videoProtected, manualQuality, resumeStandaloneEpisode, openEpisodesAfterPage;
    private int lastStatusMessage = R.string.native_playback_loading;
    private volatile long startupRequestedAt = -1, startupAuthorizedAt = -1, startupDeliveryAt = -1,
            startupPreparedAt = -1, startupFirstObjectAt = -1, startupFirstSegmentAt = -1;
    private Format decodedVideo;
    private String pendingSavedQuality;
    private long position, pauseRenewalUntil;
    private final ViewerPlaybackTrackState trackState = new ViewerPlaybackTrackState();
    private volatile long trackRevision;
    private ViewerPlayback.Session session;
    private String pageLanguage = "en-US", dramaID, episodeID;
    private String binding;
    private long bookmarkRevision = -1;
    private DramaResume bookmark;
    private final ExecutorService catalogWorker = Executors.newSingleThreadExecutor();
    private Future<?> catalogPending;
    private RecommendationPresentation.NativeEmbedded embeddedPresentation;
    private String locale, trackUiLanguage;
    private boolean busy, detached, trackChoicePending, restartAttempted, restarting,
            autoLoadRewardPending, restoreConfirmedOnResume, restoreCoinPanel, coinBusy, restoreCoinAfterStore,
            showUnlockOptionsOnDenial, coinPanelBeforePause, coinReviewed;
    private Future<?> pending;
    private volatile ExoPlayer player;
    private ViewerPlaybackJournal journal;
    private ViewerPlaybackJournal.Authorization foregroundAuthorization;
    private volatile WidevinePlaybackCallback callback;
    private volatile PlaybackOutputClient outputNetwork;
    private String market;
    private PlaybackOutputGuard outputGuard;
    private AutoCloseable pairObservation;
    private CaptioningManager captions;
    private float captionScale = 1, subtitleTextPx = -1;
    private boolean englishSubtitleActive;
    /**
     * Both callbacks re-run the subtitle safety check, because font scale and user style each
     * change how subtitles render.
     */
    private final CaptioningManager.CaptioningChangeListener captionChanges = new CaptioningManager.CaptioningChangeListener() {
        @Override public void onFontScaleChanged(float scale) {
            captionScale = scale;
            syncSubtitleSafety();
        }
        @Override public void onUserStyleChanged(CaptioningManager.CaptionStyle style) {
            if (video != null && video.getSubtitleView() != null) video.getSubtitleView().setUserDefaultStyle();
            syncSubtitleSafety();
        }
    };
    private float speed = 1;
    private Resources words;
    private AlertDialog dialog;
    private LockedUnlockSummary lockedUnlockSummary;
    private MediaFaultContainment mediaFault;
    private PlaybackRiskPanel riskPanel;
    private ViewerTrackPreferences.Snapshot trackPreferences = ViewerTrackPreferences.Snapshot.empty();
    private List<TrackGroup> preferenceGroups = new ArrayList<>();
    private List<Boolean> preferenceSupport = new ArrayList<>();
    private final List<CatalogEpisode> catalog = new ArrayList<>();
    private final ViewerNextEpisodeCoordinator nextEpisodes = new ViewerNextEpisodeCoordinator();
    private Integer nextAfter = 0;
    private volatile boolean hlsKeyConfirmed;
    private boolean rewardPending, rewardBusy, coinPending;
    private volatile View coinPanel;
    private AlertDialog coinDialog, episodeDialog;
    private final AtomicLong coinGeneration = new AtomicLong();
    private final Set<String> coinExposures = new HashSet<>();
    private ViewerCoinUnlock.Offer coinOffer;
    private volatile ViewerCoinUnlockCoordinator coinOwner;
    private volatile ViewerAnalyticsClient coinAnalytics;
    private volatile ViewerRewardCoordinator rewardOwner;
    private volatile ViewerRewardJournal rewardPlaybackJournal;
    private String rewardPlaybackOwner, rewardPlaybackPBS, releaseLanguage;
    private boolean rewardPlaybackObserved, rewardFrameRendered;
    private Runnable hostVideoFrame;
    private Runnable hostWorkspaceReady;
    private ViewerReward.Offer rewardOffer;
    private ViewerRewardCoordinator.FirstPlayback rewardFirst;
    private List<String> rewardAttempts = Collections.emptyList();
    private RewardConsentManager rewardConsent;
    private AdMobRewardPresenter rewardPresenter;
    private OvhTestRewardPresenter testRewardPresenter;
    private boolean homeTabVisible = true;
    private PlaybackRecreationState recreationState, homeTabPosition;
    private PlaybackTelemetry playbackTelemetry;
    private volatile HlsStartupWarmup startupWarmup;
    /**
     * Runs every 500 ms and stops rescheduling on the first failed check: an inactive grant, a
     * disallowed output guard or expired track state ends playback.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            if (grant == null || !grant.active()) { stopped(R.string.native_playback_expired, false); return; }
            if (outputGuard == null || !outputGuard.allowed()) { stopped(R.string.native_playback_unavailable, false); return; }
            if (trackState.expired(SystemClock.elapsedRealtime())) {
                stopped(R.string.native_playback_unavailable, false);
                return;
            }
            // Clamp to the unsigned 32-bit range.
            position = Math.max(0, Math.min(4294967295L, player.getCurrentPosition()));
            if (session != null) syncSeekControls();
            ui.postDelayed(this, 500);
        }
    };
    /**
     * Does not repost itself after a successful renewal; the next run is left to finishHeartbeat
     * or scheduleHeartbeat.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (player == null || session == null || grant == null || !grant.active() || !visible) return;
            boolean paused = isPausedPreview();
            // Captured here so the worker compares against the deadline as it was when this run
            // started.
            final long pausedUntil = pauseRenewalUntil;
            if (paused) {
                // Zero means renewal is due now, positive means wait that long, and negative means
                // no paused renewal is scheduled.
                long delay = pausedRenewalDelay();
                if (delay == 0 && busy) { ui.postDelayed(this, 500); return; }
                if (delay != 0) { if (delay > 0) ui.postDelayed(this, delay); return; }
            } else if (busy) {
                ui.postDelayed(this, 500);
                return;
            }
            // Once the first reward frame has rendered and playback is seen, this run only reports
            // the observation and retries in 500 ms.
            boolean unstartedReward = rewardFirst != null && !rewardFirst.started();
            if (unstartedReward && rewardFrameRendered
                    && (rewardPlaybackObserved || player.isPlaying())) {
                observeRewardPlayback(player.isPlaying(), generation.get(), SessionPairChanges.revision());
                ui.postDelayed(this, 500);
                return;
            }
            // Snapshot the fields so the worker uses this run's values and the UI posts can check
            // they are still the same objects.
            ViewerPlayback.Session confirmed = session;
            // Position is capped at the duration, e.g. position 125000 with duration 120000 renews
            // at 120000.
            long epoch = generation.get(), revision = SessionPairChanges.revision(), at = Math.min(position, confirmed.durationMs);
            ViewerPlaybackClient actual = client;
            ProtectedMediaSource.Grant lease = grant;
            ViewerProgressCoordinator coordinator = progressOwner;
            String owner = binding;
            PlaybackOutputClient output = outputNetwork;
            PlaybackOutputGuard protection = outputGuard;
            if (output == null || protection == null || !protection.allowed()) {
                stopped(R.string.native_playback_unavailable, false);
                return;
            }
            // The bookmark only moves during real playback, not while paused or before a reward
            // has started.
            if (!paused && !unstartedReward) rememberPosition(at);
            final boolean applyDeliveryEarly = paused || unstartedReward || hlsSession();
            // Output renewal is skipped only for reward or HLS playback with more than 60 s left
            // on the guard. Both cases also set applyDeliveryEarly, so finishHeartbeat is still
            // reached on the early path.
            final boolean renewOutput = !((unstartedReward || hlsSession()) && protection.remainingMs() > 60_000);
            // Set before submitting so overlapping runs back off in 500 ms steps instead of
            // issuing a second request.
            busy = true;
            final boolean pausedCopy = paused;
            final boolean unstartedRewardCopy = unstartedReward;
            pending = submitWork(() -> {
                try {
                    // Paused with the renewal deadline not yet reached: make no network call, just
                    // clear busy and reschedule.
                    if (pausedCopy && SystemClock.elapsedRealtime() < pausedUntil) {
                        ui.post(() -> {
                            if (current(epoch, revision) && grant == lease) {
                                busy = false;
                                scheduleHeartbeat();
                            }
                        });
                        return;
                    }
                    ViewerPlayback.Delivery fresh = pausedCopy
                            ? actual.access(confirmed.playbackSessionID)
                            : unstartedRewardCopy
                            ? actual.unstartedRewardDelivery(confirmed.playbackSessionID)
                            : coordinator.heartbeat(at).delivery;
                    // Discard the response if the generation or session pair changed, or the
                    // client was rebound while the call was in flight.
                    if (!current(epoch, revision) || !owner.equals(actual.binding())) return;
                    if (applyDeliveryEarly) {
                        ViewerPlayback.Delivery delivery = fresh;
                        PlaybackOutputGuard protectionCopy = protection;
                        ProtectedMediaSource.Grant leaseCopy = lease;
                        ui.post(() -> {
                            // The grant or guard may have been replaced while the post was queued,
                            // so only the exact pair snapshotted here may be refreshed.
                            if (!current(epoch, revision) || grant != leaseCopy || outputGuard != protectionCopy) return;
                            try {
                                // Any exception here, including a disallowed output, ends playback
                                // as expired instead of refreshing the grant.
                                if (!protectionCopy.allowed()) throw new IOException("Original output unavailable");
                                leaseCopy.refresh(delivery);
                                if (!renewOutput) finishHeartbeat(epoch, revision, unstartedRewardCopy, pausedCopy);
                            } catch (Exception ex) { stopped(R.string.native_playback_expired, false); }
                        });
                    }
                    if (!renewOutput) return;
                    ViewerPlayback.Delivery deliveryCopy = fresh;
                    PlaybackOutputGuard protectionCopy = protection;
                    ProtectedMediaSource.Grant leaseCopy = lease;
                    PlaybackOutputPolicy oldPolicy = output.user(new AndroidSessionStore(host),
                            confirmed.playbackSessionID, actual.currentAccess(confirmed.playbackSessionID));
                    if (!current(epoch, revision) || !owner.equals(actual.binding())) return;
                    ui.post(() -> {
                        if (!current(epoch, revision) || grant != leaseCopy || outputGuard != protectionCopy) return;
                        try {
                            if (!protectionCopy.allowed()) throw new IOException("Original output unavailable");
                            // The newly bound policy can itself disallow output, so allowed() is
                            // checked again before the grant is refreshed with it.
                            protectionCopy.bind(oldPolicy);
                            if (!protectionCopy.allowed()) throw new IOException("Current output unavailable");
                            leaseCopy.refresh(deliveryCopy, oldPolicy);
                            finishHeartbeat(epoch, revision, unstartedRewardCopy, pausedCopy);
                        } catch (Exception ex) { stopped(R.string.native_playback_expired, false); }
                    });
                } catch (Exception failure) { ui.postAtFrontOfQueue(() -> { if (current(epoch, revision)) stopped(failureMessage(failure), true); }); }
            });
        }
    };

    public NativePlaybackController(Activity host, ViewGroup container, Intent intent, Runnable closeAction) {
        super(host);
        // A null container means the controller takes over the whole activity content view.
        if (host == null || intent == null || closeAction == null) throw new IllegalArgumentException("Missing playback host");
        this.host = host;
        this.container = container;
        // When embedded, the intent is copied so later changes here do not alter the host's
        // intent.
        sourceIntent = container == null ? intent : new Intent(intent);
        this.closeAction = closeAction;
    }
    private Window getWindow() { return host.getWindow(); }
    private Intent getIntent() { return sourceIntent; }
    /**
     * Also reports destroyed once this controller is detached, even while the host activity lives.
     */
    private boolean isDestroyed() { return detached || host.isDestroyed(); }
    private boolean isFinishing() { return host.isFinishing(); }
    private void runOnUiThread(Runnable action) { host.runOnUiThread(action); }
    private void setContentView(int layout) {
        // Inflated without attaching, then added either as the activity content or as a full-size
        // child of the container.
        ownedRoot = host.getLayoutInflater().inflate(layout, container, false);
        if (container == null) host.setContentView(ownedRoot);
        else container.addView(ownedRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
    private <T extends View> T findViewById(int id) {
        // Returns null until a layout has been set.
        return ownedRoot == null ? null : ownedRoot.findViewById(id);
    }
    private void startActivityForResult(Intent intent, int requestCode) {
        host.startActivityForResult(intent, requestCode);
    }
    public View root() { return ownedRoot; }
    public void retireFromHost() {
        retire();
        closing = true;
    }
    /**
     * Only saves after the first frame has been recorded. The position is clamped to 0..duration
     * and stored with the following episode ID (null at the end of the catalog) and a last-episode
     * flag.
     */
    private void rememberPosition(long value) {
        if (bookmark == null || session == null || player == null || playbackTelemetry == null
                || playbackTelemetry.firstFrameMs() < 0) return;
        CatalogEpisode next = ViewerNextEpisodeCoordinator.following(session.episodeID, catalog);
        bookmark.save(DramaResume.Point.observed(session.episodeID, session.contentVersionID,
                Math.max(0, Math.min(value, session.durationMs)), session.durationMs,
                next == null ? null : next.id,
                ViewerNextEpisodeCoordinator.isLastEpisode(session.episodeID, catalog, nextAfter)));
    }
    void whenHostVideoFrame(Runnable action) { hostVideoFrame = action; }
}
