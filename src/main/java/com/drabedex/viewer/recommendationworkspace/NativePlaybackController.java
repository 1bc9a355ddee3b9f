/*
 * Runs protected episode playback as a standalone page (no container) or as an embedded card
 * inside a container view. begin authorizes or replays a playback session on the single worker
 * thread; the main thread then installs it, and preparePlayer builds the ExoPlayer, output guard
 * and media source. maybePlay starts playback only after the key, track, video DRM and output
 * checks pass. tick and heartbeat keep position, delivery and output policy fresh, and retire,
 * stopped and itemEnded tear down and hand a final progress save to a shared executor. current()
 * drops every asynchronous result once the generation counter or SessionPairChanges revision
 * moves. A denied episode can open a coin and reward-ad paywall.
 */
package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ads.AdMobRewardPresenter;
import com.drabedex.viewer.ads.OvhTestRewardPresenter;
import com.drabedex.viewer.ads.RewardConsentManager;
import com.drabedex.viewer.attributionentryworkspace.UiObservations;
import com.drabedex.viewer.data.CatalogClient;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.data.ViewerAnalyticsClient;
import com.drabedex.viewer.data.ViewerCoinUnlock;
import com.drabedex.viewer.data.ViewerCoinUnlockClient;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.data.ViewerPlaybackClient;
import com.drabedex.viewer.data.ViewerProgressClient;
import com.drabedex.viewer.data.ViewerReward;
import com.drabedex.viewer.data.ViewerRewardClient;
import com.drabedex.viewer.mediafaultcontainment.MediaFaultContainment;
import com.drabedex.viewer.playback.AndroidCoinUnlockJournal;
import com.drabedex.viewer.playback.AndroidPlaybackJournal;
import com.drabedex.viewer.playback.AndroidRewardJournal;
import com.drabedex.viewer.playback.HlsKeyDataSource;
import com.drabedex.viewer.playback.HlsStartupWarmup;
import com.drabedex.viewer.playback.NativePlaybackMediaRuntime;
import com.drabedex.viewer.playback.PlaybackHeartbeatSchedule;
import com.drabedex.viewer.playback.ProtectedMediaSource;
import com.drabedex.viewer.playback.TestClearPlayback;
import com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator;
import com.drabedex.viewer.playback.ViewerNextEpisodeCoordinator;
import com.drabedex.viewer.playback.ViewerOriginalAudioBinding;
import com.drabedex.viewer.playback.ViewerPlaybackJournal;
import com.drabedex.viewer.playback.ViewerPlaybackSeekController;
import com.drabedex.viewer.playback.ViewerPlaybackTrackState;
import com.drabedex.viewer.playback.ViewerProgressCoordinator;
import com.drabedex.viewer.playback.ViewerRewardCoordinator;
import com.drabedex.viewer.playback.ViewerRewardJournal;
import com.drabedex.viewer.playback.ViewerSelectedTrackBinding;
import com.drabedex.viewer.playback.ViewerTrackPreferences;
import com.drabedex.viewer.playback.WidevinePlaybackCallback;
import com.drabedex.viewer.playbackoutput.PlaybackOutputClient;
import com.drabedex.viewer.playbackoutput.PlaybackOutputGuard;
import com.drabedex.viewer.playbackoutput.PlaybackOutputPolicy;
import com.drabedex.viewer.playbackrisk.PlaybackRiskPanel;
import com.drabedex.viewer.playbackworkspace.DramaResume;
import com.drabedex.viewer.playbackworkspace.PlaybackListSheet;
import com.drabedex.viewer.playbackworkspace.PlaybackQualityPolicy;
import com.drabedex.viewer.playbackworkspace.PlaybackTelemetry;
import com.drabedex.viewer.playbackworkspace.PlaybackWorkspacePreferences;
import com.drabedex.viewer.preferences.BrowseMarketPreference;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.rewardwalletworkspace.LiveRewardWalletWorkspaceActivity;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.ui.ContentReportActivity;
import com.drabedex.viewer.ui.EpisodePlaybackEntry;
import com.drabedex.viewer.ui.EpisodePlaybackSheet;
import com.drabedex.viewer.ui.LiveStoreActivity;
import com.drabedex.viewer.ui.ViewerUi;

import java.io.IOException;
import java.math.BigInteger;
import java.text.DateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Wraps the host Activity as its base Context, so ExoPlayer builders, system services and
 * resources resolve through the host. Almost all non-volatile fields are read and written only on
 * the main thread. Fields marked volatile are also read from worker or data-source threads.
 */
public final class NativePlaybackController extends ContextWrapper {
    private static final String MARKET = "native.market", LOCALE = "native.locale", EPISODE = "native.episode";
    private static final String DRAMA = "native.drama";
    /**
     * One thread and a queue of one, shared by every controller instance in the process. At most
     * one final save or reward-visit close runs while one more waits. A third submission throws
     * RejectedExecutionException, which retire ignores and captureFinal answers by closing the
     * save.
     */
    private static final ThreadPoolExecutor FINAL_SAVES = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1));
    private static final Object TRACK_STORE_LOCK = new Object();
    @NonNull private final Activity host;
    @Nullable private final ViewGroup container;
    /**
     * Embedded cards copy the intent, so the extras this controller removes or rewrites (episode,
     * first_episode, fresh_start, from_zero) do not change the caller's intent. Standalone
     * playback edits the Activity's own intent, which then carries the current episode forward.
     */
    private final Intent sourceIntent;
    private final Runnable closeAction;
    /**
     * Main-thread handler that every worker result posts back through. State changes made from
     * these posts never race with the view code.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Single worker with a bounded queue: one task runs and at most two wait. Further submissions
     * are rejected, and submitWork turns that into a null Future plus an "unavailable" status
     * instead of a crash.
     */
    private final ThreadPoolExecutor worker =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2));
    /**
     * Navigation epoch, bumped by begin, retire, stopped, itemEnded, the paywall and session-pair
     * changes. Each async task captures the value it started under, and current() rejects the
     * result once the value has moved.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Guards the handoff of client, progress and coin or reward owners between worker threads and
     * cancelNetwork. A worker checks current() and publishes inside the lock, so a concurrent
     * retire either sees the new object and closes it, or the worker sees the retirement and
     * closes the object itself.
     */
    private final Object publicationLock = new Object();
    /**
     * These references are written on the worker and read on the main thread or inside network
     * callbacks, which is why they are volatile.
     */
    private volatile ViewerPlaybackClient client;
    @Nullable private volatile ProtectedMediaSource.Grant grant;
    private volatile ViewerProgressClient progressReader;
    private volatile ViewerProgressCoordinator progressOwner;
    private volatile ViewerProgressCoordinator.FinalSave finalSave;
    /**
     * visible follows onResume/retire; closing becomes true for good once the controller finishes
     * or retires from its host.
     */
    private volatile boolean closing, visible;
    private View ownedRoot;
    @Nullable private PlaybackPoster poster;
    private PlayerView video;
    private TextView title, status, time, watermark, episode;
    private SeekBar progress;
    private Button pause, episodes, next, more, quality, tracks, subtitles, recover, authorize,
            unlockButton, unlockSecondaryButton, coinEntry, rewardWalletWorkspace;
    private View rightRail, videoGesture, back, settings;
    /**
     * Seek state machine. It asks captureSeekTarget for a fresh target each time it needs one, so
     * a seek can never land on a player, session or grant that has since been replaced.
     */
    private ViewerPlaybackSeekController seekControls = new ViewerPlaybackSeekController(this::captureSeekTarget);
    private boolean firstResume = true, wantsPlay = true, autoNext = true, loopRestart, startAtBeginning, unknown,
            videoProtected, manualQuality, resumeStandaloneEpisode, openEpisodesAfterPage;
    private int lastStatusMessage = R.string.native_playback_loading;
    /**
     * Startup timing marks in elapsedRealtime milliseconds, where -1 means not reached yet. begin
     * resets them, and onRenderedFirstFrame turns them into debug intervals through elapsed().
     */
    private volatile long startupRequestedAt = -1, startupAuthorizedAt = -1, startupDeliveryAt = -1,
            startupPreparedAt = -1, startupFirstObjectAt = -1, startupFirstSegmentAt = -1;
    @Nullable private Format decodedVideo;
    @Nullable private String pendingSavedQuality;
    /**
     * position is the last known player position, clamped to 0..4294967295. pauseRenewalUntil is
     * an elapsedRealtime deadline for paused embedded renewals, and 0 means no paused window is
     * running.
     */
    private long position, pauseRenewalUntil;
    private final ViewerPlaybackTrackState trackState = new ViewerPlaybackTrackState();
    /**
     * Bumped whenever the audio or text track groups change or the player is released. A track
     * dialog captures the value, and trackScope refuses a choice made against an older value.
     */
    private volatile long trackRevision;
    private ViewerPlayback.Session session;
    private String pageLanguage = "en-US", dramaID, episodeID;
    @Nullable private String binding;
    /**
     * SessionPairChanges revision the cached bookmark was loaded under. The initial -1 never
     * matches a real revision, so the first begin reads the bookmark from storage.
     */
    private long bookmarkRevision = -1;
    private DramaResume bookmark;
    /**
     * Episode pages load on their own single thread, outside the bounded worker queue, so paging
     * never competes for the worker's two queue slots.
     */
    private final ExecutorService catalogWorker = Executors.newSingleThreadExecutor();
    private Future<?> catalogPending;
    private RecommendationPresentation.NativeEmbedded embeddedPresentation;
    private String locale, trackUiLanguage;
    private boolean busy, detached, trackChoicePending, restartAttempted, restarting,
            autoLoadRewardPending, restoreConfirmedOnResume, restoreCoinPanel, coinBusy, restoreCoinAfterStore,
            showUnlockOptionsOnDenial, coinPanelBeforePause, coinReviewed;
    private Future<?> pending;
    @Nullable private volatile ExoPlayer player;
    private ViewerPlaybackJournal journal;
    private ViewerPlaybackJournal.Authorization foregroundAuthorization;
    @Nullable private volatile WidevinePlaybackCallback callback;
    private volatile PlaybackOutputClient outputNetwork;
    private String market;
    private PlaybackOutputGuard outputGuard;
    private AutoCloseable pairObservation;
    private CaptioningManager captions;
    private float captionScale = 1, subtitleTextPx = -1;
    private boolean englishSubtitleActive;
    /**
     * Reapplies subtitle sizing whenever the system caption scale or style changes. The new scale
     * is stored first because syncSubtitleSafety reads captionScale.
     */
    private final CaptioningManager.CaptioningChangeListener captionChanges = new CaptioningManager.CaptioningChangeListener() {
        @Override public void onFontScaleChanged(float scale) {
            captionScale = scale;
            syncSubtitleSafety();
        }
        @Override public void onUserStyleChanged(CaptioningManager.CaptionStyle style) {
            // Refreshes the subtitle view from the user's current system caption style before
            // resizing.
            if (video != null && video.getSubtitleView() != null) video.getSubtitleView().setUserDefaultStyle();
            syncSubtitleSafety();
        }
    };
    private float speed = 1;
    private Resources words;
    @Nullable private AlertDialog dialog;
    private LockedUnlockSummary lockedUnlockSummary;
    @Nullable private MediaFaultContainment mediaFault;
    private PlaybackRiskPanel riskPanel;
    private ViewerTrackPreferences.Snapshot trackPreferences = ViewerTrackPreferences.Snapshot.empty();
    private List<TrackGroup> preferenceGroups = new ArrayList<>();
    private List<Boolean> preferenceSupport = new ArrayList<>();
    private final List<CatalogEpisode> catalog = new ArrayList<>();
    private final ViewerNextEpisodeCoordinator nextEpisodes = new ViewerNextEpisodeCoordinator();
    /**
     * Episode number after which the next catalog page starts. 0 requests the first page, and null
     * means the server reported no further page, which also stops loadCatalog.
     */
    private Integer nextAfter = 0;
    /**
     * Set from the HLS key fetcher on a data-source thread once any key has been returned.
     * playbackKeysReady reads it for HLS sessions.
     */
    private volatile boolean hlsKeyConfirmed;
    private boolean rewardPending, rewardBusy, coinPending;
    private volatile View coinPanel;
    private AlertDialog coinDialog, episodeDialog;
    /**
     * Paywall epoch. Every panel's scope compares against the value captured when the panel
     * opened, so a retireCoin or session-pair change invalidates all callbacks from that panel.
     */
    private final AtomicLong coinGeneration = new AtomicLong();
    /**
     * Offer IDs already reported as paywall_view. Set.add returns false for a repeat, so each
     * offer ID is sent at most once for the controller's lifetime.
     */
    private final Set<String> coinExposures = new HashSet<>();
    private ViewerCoinUnlock.Offer coinOffer;
    private volatile ViewerCoinUnlockCoordinator coinOwner;
    private volatile ViewerAnalyticsClient coinAnalytics;
    private volatile ViewerRewardCoordinator rewardOwner;
    private volatile ViewerRewardJournal rewardPlaybackJournal;
    private String rewardPlaybackOwner, rewardPlaybackPBS, releaseLanguage;
    private boolean rewardPlaybackObserved, rewardFrameRendered;
    @Nullable private Runnable hostVideoFrame;
    private Runnable hostWorkspaceReady;
    private ViewerReward.Offer rewardOffer;
    @Nullable private ViewerRewardCoordinator.FirstPlayback rewardFirst;
    private List<String> rewardAttempts = Collections.emptyList();
    private RewardConsentManager rewardConsent;
    private AdMobRewardPresenter rewardPresenter;
    private OvhTestRewardPresenter testRewardPresenter;
    private boolean homeTabVisible = true;
    private PlaybackRecreationState recreationState, homeTabPosition;
    @Nullable private PlaybackTelemetry playbackTelemetry;
    @Nullable private volatile HlsStartupWarmup startupWarmup;
    /**
     * Runs every 500 ms while a player exists. It stops playback if the grant lapses, the output
     * guard blocks, or track discovery expires, and otherwise refreshes position and the seek bar.
     * It does not repost after a stop, because stopped releases the player and releasePlayer
     * removes pending tick callbacks.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            if (grant == null || !grant.active()) { stopped(R.string.native_playback_expired, false); return; }
            if (outputGuard == null || !outputGuard.allowed()) { stopped(R.string.native_playback_unavailable, false); return; }
            // Track discovery has a deadline inside ViewerPlaybackTrackState; once it passes
            // without a binding, playback ends as unavailable.
            if (trackState.expired(SystemClock.elapsedRealtime())) {
                stopped(R.string.native_playback_unavailable, false);
                return;
            }
            // Clamp to the unsigned 32-bit range.
            position = Math.max(0, Math.min(4294967295L, player.getCurrentPosition()));
            // The seek bar is only refreshed while a confirmed session exists; without one there
            // is no duration to scale against.
            if (session != null) syncSeekControls();
            ui.postDelayed(this, 500);
        }
    };
    /**
     * Renews delivery, and usually output policy, for the active session. It samples every field
     * on the main thread, fetches on the worker, then applies on the main thread only if the
     * epoch, revision, grant and guard are still the ones it started with. busy stays true across
     * the round trip, and finishHeartbeat or stopped clears it.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            if (player == null || session == null || grant == null || !grant.active() || !visible) return;
            // Paused embedded previews follow their own schedule: pausedRenewalDelay returns -1 to
            // stop renewing, 0 to renew now, or a positive wait in ms.
            boolean paused = isPausedPreview();
            final long pausedUntil = pauseRenewalUntil;
            if (paused) {
                long delay = pausedRenewalDelay();
                // A due paused renewal that collides with other in-flight work retries in 500 ms
                // rather than running beside it.
                if (delay == 0 && busy) { ui.postDelayed(this, 500); return; }
                if (delay != 0) { if (delay > 0) ui.postDelayed(this, delay); return; }
            } else if (busy) {
                ui.postDelayed(this, 500);
                return;
            }
            // A reward session whose first playback has not been confirmed yet; its delivery comes
            // from the unstarted-reward endpoint, not from progress pulses.
            boolean unstartedReward = rewardFirst != null && !rewardFirst.started();
            // Once the reward's first frame has rendered and playback was seen, the heartbeat
            // confirms the reward start instead of renewing. It polls again every 500 ms until
            // that start is confirmed.
            if (unstartedReward && rewardFrameRendered
                    && (rewardPlaybackObserved || player.isPlaying())) {
                observeRewardPlayback(player.isPlaying(), generation.get(), SessionPairChanges.revision());
                ui.postDelayed(this, 500);
                return;
            }
            ViewerPlayback.Session confirmed = session;
            // Progress is reported no later than the session's end. For example, position 125000
            // with durationMs 120000 sends 120000.
            long epoch = generation.get(), revision = SessionPairChanges.revision(), at = Math.min(position, confirmed.durationMs);
            ViewerPlaybackClient actual = client;
            ProtectedMediaSource.Grant lease = grant;
            ViewerProgressCoordinator coordinator = progressOwner;
            String owner = binding;
            PlaybackOutputClient output = outputNetwork;
            PlaybackOutputGuard protection = outputGuard;
            // Output protection is checked before any network work; without a client and an
            // allowed guard, the session stops as unavailable.
            if (output == null || protection == null || !protection.allowed()) {
                stopped(R.string.native_playback_unavailable, false);
                return;
            }
            // The local bookmark is only advanced during normal playing heartbeats; paused
            // previews and unstarted rewards keep the earlier saved point.
            if (!paused && !unstartedReward) rememberPosition(at);
            // Paused, unstarted-reward and HLS sessions refresh the grant with the new delivery as
            // soon as it arrives, before any output policy renewal finishes.
            final boolean applyDeliveryEarly = paused || unstartedReward || hlsSession();
            // Output policy renewal is skipped for unstarted rewards and HLS while the guard still
            // has more than 60000 ms left. For example, HLS with 90000 ms left skips it, and 45000
            // ms left renews it. Other sessions always renew.
            final boolean renewOutput = !((unstartedReward || hlsSession()) && protection.remainingMs() > 60_000);
            busy = true;
            final boolean pausedCopy = paused;
            final boolean unstartedRewardCopy = unstartedReward;
            // The lambda uses only the captured copies, because the fields can be replaced on the
            // main thread while the worker runs.
            pending = submitWork(() -> {
                try {
                    // A paused heartbeat that fires inside its pause window fetches nothing; it
                    // only clears busy and reschedules from the main thread.
                    if (pausedCopy && SystemClock.elapsedRealtime() < pausedUntil) {
                        ui.post(() -> {
                            if (current(epoch, revision) && grant == lease) {
                                busy = false;
                                scheduleHeartbeat();
                            }
                        });
                        return;
                    }
                    // Picks the delivery source: access for paused previews, the unstarted-reward
                    // endpoint for rewards not yet confirmed, and otherwise a progress pulse at
                    // position at.
                    ViewerPlayback.Delivery fresh = pausedCopy
                            ? actual.access(confirmed.playbackSessionID)
                            : unstartedRewardCopy
                            ? actual.unstartedRewardDelivery(confirmed.playbackSessionID)
                            : coordinator.heartbeat(at).delivery;
                    // A result from a retired navigation, or from a client whose account binding
                    // changed since the heartbeat began, is discarded without touching the grant.
                    if (!current(epoch, revision) || !owner.equals(actual.binding())) return;
                    if (applyDeliveryEarly) {
                        ViewerPlayback.Delivery delivery = fresh;
                        PlaybackOutputGuard protectionCopy = protection;
                        ProtectedMediaSource.Grant leaseCopy = lease;
                        // Applied on the main thread only if the same grant and output guard are
                        // still installed. Any failure there, including a blocked guard, stops
                        // playback as expired.
                        ui.post(() -> {
                            if (!current(epoch, revision) || grant != leaseCopy || outputGuard != protectionCopy) return;
                            try {
                                if (!protectionCopy.allowed()) throw new IOException("Original output unavailable");
                                leaseCopy.refresh(delivery);
                                // When no output renewal follows, the early refresh also completes
                                // the heartbeat.
                                if (!renewOutput) finishHeartbeat(epoch, revision, unstartedRewardCopy, pausedCopy);
                            } catch (Exception ex) { stopped(R.string.native_playback_expired, false); }
                        });
                    }
                    if (!renewOutput) return;
                    ViewerPlayback.Delivery deliveryCopy = fresh;
                    PlaybackOutputGuard protectionCopy = protection;
                    ProtectedMediaSource.Grant leaseCopy = lease;
                    // Fetches a fresh output policy for this playback session using the session's
                    // current access, then checks scope again before handing it to the main
                    // thread.
                    PlaybackOutputPolicy oldPolicy = output.user(new AndroidSessionStore(host),
                            confirmed.playbackSessionID, actual.currentAccess(confirmed.playbackSessionID));
                    if (!current(epoch, revision) || !owner.equals(actual.binding())) return;
                    ui.post(() -> {
                        if (!current(epoch, revision) || grant != leaseCopy || outputGuard != protectionCopy) return;
                        try {
                            if (!protectionCopy.allowed()) throw new IOException("Original output unavailable");
                            // The guard is checked before and after binding the new policy, so the
                            // delivery is refreshed only if output is still allowed under the new
                            // policy.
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

    /**
     * container null selects standalone mode; a non-null container hosts an embedded card. host,
     * intent and closeAction are required, and construction fails fast without them.
     */
    public NativePlaybackController(Activity host, ViewGroup container, Intent intent, Runnable closeAction) {
        super(host);
        if (host == null || intent == null || closeAction == null) throw new IllegalArgumentException("Missing playback host");
        this.host = host;
        this.container = container;
        // See sourceIntent: only embedded cards work on a private copy of the intent.
        sourceIntent = container == null ? intent : new Intent(intent);
        this.closeAction = closeAction;
    }
    private Window getWindow() { return host.getWindow(); }
    private Intent getIntent() { return sourceIntent; }
    /**
     * detached is set by onDestroy, so an embedded card reads as destroyed even while its Activity
     * stays alive.
     */
    private boolean isDestroyed() { return detached || host.isDestroyed(); }
    private boolean isFinishing() { return host.isFinishing(); }
    private void runOnUiThread(Runnable action) { host.runOnUiThread(action); }
    /**
     * Inflates against container without attaching, so the layout params come from the container.
     * Standalone mode then installs the view as the Activity's content, and embedded mode adds it
     * full-size to the container.
     */
    private void setContentView(int layout) {
        ownedRoot = host.getLayoutInflater().inflate(layout, container, false);
        if (container == null) host.setContentView(ownedRoot);
        else container.addView(ownedRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
    /**
     * Looks up views only inside this controller's own root, and returns null before
     * setContentView has run.
     */
    private <T extends View> T findViewById(int id) {
        return ownedRoot == null ? null : ownedRoot.findViewById(id);
    }
    private void startActivityForResult(Intent intent, int requestCode) {
        host.startActivityForResult(intent, requestCode);
    }
    public View root() { return ownedRoot; }
    /**
     * Tears playback down for a host that is taking the view away, without running closeAction.
     * closing is set after retire, so every later begin or current() check fails.
     */
    public void retireFromHost() {
        retire();
        closing = true;
    }
    /**
     * Saves the standalone resume point. Saving is skipped until this player has rendered a first
     * frame, so a startup that never showed video cannot overwrite the bookmark. The position is
     * clamped into 0..durationMs (for example -5 saves 0), and the point records the following
     * episode ID and whether the catalog marks this as the last episode.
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
    /**
     * Registers a callback that onRenderedFirstFrame runs each time the current player reports a
     * rendered first frame; onDestroy clears it.
     */
    void whenHostVideoFrame(Runnable action) { hostVideoFrame = action; }

    private static final String EXTRA_DRAMA = "native.drama";

    private static final String EXTRA_EPISODE = "native.episode";

    private static final String EXTRA_MARKET = "native.market";

    private static final String EXTRA_LOCALE = "native.locale";

    /**
     * Two minutes, in ms, during which a hidden embedded card may still renew its paused session.
     */
    private static final long PAUSE_RENEWAL_GRACE_MS = 2L * 60L * 1000L;

    /**
     * Registers the ready callback and checks it at once; maybePlay checks it again every time it
     * applies the play state.
     */
    void whenHostWorkspaceReady(Runnable listener) {
        hostWorkspaceReady = listener;
        publishHostWorkspaceReady();
    }

    /**
     * Runs the ready callback only when the page is visible and idle, a confirmed session, binding
     * and active grant exist, keys are ready, tracks are bound, video DRM and output pass, the
     * player is READY, and the audio and selected-track checks pass. No purchase may be settling,
     * and a reward must already be armed. The callback stays registered, so it can run again after
     * later maybePlay calls.
     */
    private void publishHostWorkspaceReady() {
        if (hostWorkspaceReady == null
                || !visible
                || closing
                || isDestroyed()
                || busy
                || unknown
                || player == null
                || session == null
                || binding == null
                || grant == null
                || !grant.active()
                || !playbackKeysReady()
                || !trackState.bound()
                || !videoProtected
                || outputGuard == null
                || !outputGuard.allowed()
                || player.getPlaybackState() != Player.STATE_READY
                || !originalAudioSafe(player.getCurrentTracks())
                || !ViewerSelectedTrackBinding.selectedSafe(
                        session.delivery,
                        player.getCurrentTracks())
                || ViewerCoinUnlockCoordinator.physicalPending()
                || rewardFirst != null && !rewardFirst.isArmed()) {
            return;
        }
        hostWorkspaceReady.run();
    }

    /**
     * Clear delivery counts only when the session says CLEAR and TestClearPlayback allows this
     * episode.
     */
    private boolean clearSession() {
        return session != null
                && "CLEAR".equals(session.drmType)
                && TestClearPlayback.allows(session.episodeID);
    }

    private boolean hlsSession() {
        return session != null
                && "HLS_AES_128".equals(session.drmType);
    }

    /**
     * Clear sessions need no key. HLS sessions are ready after the first key fetch returns, and
     * any other session waits for the Widevine callback to confirm its license.
     */
    private boolean playbackKeysReady() {
        return clearSession()
                || hlsSession() && hlsKeyConfirmed
                || callback != null && callback.confirmed();
    }

    /**
     * Accepts 1 to 48 letters, digits, underscores or hyphens and rejects null. For example
     * "ep_01" passes, while "ep 01" and a 49-character ID fail.
     */
    private static boolean publicID(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,48}");
    }

    /**
     * Only these four exact locale tags are accepted for catalog requests, and any other value
     * makes onCreate close the page.
     */
    private static boolean catalogLocale(String value) {
        return "en-US".equals(value)
                || "zh-CN".equals(value)
                || "es".equals(value)
                || "pt-BR".equals(value);
    }

    /**
     * Builds the views and wiring. It must run before onResume, because onResume and every render
     * path return early while video or status are still null.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // FLAG_SECURE goes on before any content is inflated, so the window is never captured or
        // mirrored to non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dramaID = getIntent().getStringExtra(EXTRA_DRAMA);
        episodeID = getIntent().getStringExtra(EXTRA_EPISODE);
        // A valid episode saved across recreation replaces the intent's, and is written back so
        // later intent reads agree.
        if (savedInstanceState != null && publicID(
                savedInstanceState.getString("selected_episode"))) {
            episodeID = savedInstanceState.getString("selected_episode");
            getIntent().putExtra(EXTRA_EPISODE, episodeID);
        }
        market = getIntent().getStringExtra(EXTRA_MARKET);
        locale = getIntent().getStringExtra(EXTRA_LOCALE);
        releaseLanguage = getIntent().getStringExtra("release_language");
        // Invalid drama or episode IDs, a market that is not two uppercase letters (for example
        // "US"), or an unsupported locale end the page before any view exists.
        if (!publicID(dramaID) || !publicID(episodeID)
                || market == null || !market.matches("[A-Z]{2}")
                || !catalogLocale(locale)) {
            finish();
            return;
        }
        // Restores the flags that steer the first onResume: the unconfirmed state, an open
        // paywall, and a return from the coin store.
        unknown = savedInstanceState != null
                && savedInstanceState.getBoolean("unconfirmed", false);
        restoreCoinPanel = savedInstanceState != null
                && savedInstanceState.getBoolean("coin_panel_open", false);
        restoreCoinAfterStore = savedInstanceState != null
                && savedInstanceState.getBoolean("coin_store_return", false);
        // On a first launch, the intent decides whether a denial opens the unlock options
        // directly; after recreation the saved flag decides.
        showUnlockOptionsOnDenial = savedInstanceState == null
                ? getIntent().getBooleanExtra(
                "native.open_unlock_options",
                false)
                : savedInstanceState.getBoolean("show_unlock_options_on_denial");
        // Only standalone playback restores a position checkpoint across recreation.
        if (container == null && savedInstanceState != null) {
            recreationState = PlaybackRecreationState.restore(
                    savedInstanceState.getBundle("playback_view"));
        }
        setContentView(R.layout.activity_native_playback);
        words = getResources();
        if (container == null) ViewerUi.configureWindow(host, false);
        video = findViewById(R.id.native_playback_video);
        if (container == null) {
            poster = new PlaybackPoster((ImageView) findViewById(R.id.native_playback_poster));
        }
        videoGesture = findViewById(R.id.native_playback_gesture_layer);
        if (container != null) {
            // Embedded cards zoom-fill the frame and drop the tap-and-swipe gesture layer.
            video.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            if (videoGesture != null) videoGesture.setVisibility(View.GONE);
        } else if (videoGesture != null) {
            // Standalone taps on the video toggle pause.
            videoGesture.setOnClickListener(button -> togglePause());
            // Standalone playback pages through episodes by swiping the video.
            EpisodeSwipe.install(videoGesture, this::swipeEpisode);
        }
        // The secure flag below only exists on SurfaceView; any other surface type closes the page
        // instead of playing.
        View videoView = video.getVideoSurfaceView();
        if (!(videoView instanceof SurfaceView)) {
            finish();
            return;
        }
        ((SurfaceView) videoView).setSecure(true);
        // Reads the system caption scale now and follows later changes through captionChanges;
        // onDestroy removes that listener.
        captions = (CaptioningManager) getSystemService(CAPTIONING_SERVICE);
        if (captions != null) {
            captionScale = captions.getFontScale();
            captions.addCaptioningChangeListener(captionChanges);
        }
        title = findViewById(R.id.native_playback_title);
        episode = findViewById(R.id.native_playback_episode);
        status = findViewById(R.id.native_playback_status);
        time = findViewById(R.id.native_playback_time);
        watermark = findViewById(R.id.native_playback_watermark);
        progress = findViewById(R.id.native_playback_progress);
        back = findViewById(R.id.native_playback_back);
        rightRail = findViewById(R.id.native_playback_rail);
        pause = findViewById(R.id.native_playback_pause);
        tracks = findViewById(R.id.native_playback_tracks);
        subtitles = findViewById(R.id.native_playback_subtitles);
        if (container != null) {
            // Embedded cards offer no manual subtitle selection.
            subtitles.setVisibility(View.GONE);
        }
        settings = findViewById(R.id.native_playback_settings);
        quality = findViewById(R.id.native_playback_quality);
        episodes = findViewById(R.id.native_playback_episodes);
        more = findViewById(R.id.native_playback_more);
        next = findViewById(R.id.native_playback_next);
        authorize = findViewById(R.id.native_playback_authorize);
        recover = findViewById(R.id.native_playback_recover);
        coinEntry = findViewById(R.id.native_playback_coin_entry);
        unlockButton = findViewById(R.id.native_playback_unlock);
        unlockSecondaryButton = findViewById(R.id.native_playback_unlock_secondary);
        rewardWalletWorkspace = findViewById(R.id.native_playback_reward_wallet);
        // Every rail and action button keeps its text as written and gets at least the minimum
        // touch target; buttons missing from the layout are skipped.
        for (Button button : new Button[]{pause, tracks, subtitles, quality,
                episodes, more, next, authorize, recover, coinEntry,
                unlockButton, unlockSecondaryButton, rewardWalletWorkspace}) {
            if (button != null) {
                button.setAllCaps(false);
                ViewerUi.ensureTouchTarget(button);
            }
        }
        StandalonePlaybackStage.styleRailIcons(
                host,
                episodes,
                tracks,
                // Embedded cards get no subtitle rail icon.
                container == null ? subtitles : null,
                quality);
        back.setOnClickListener(button -> finish());
        pause.setOnClickListener(button -> togglePause());
        // Embedded cards show audio and subtitle tracks in one list (type -1); standalone shows
        // audio only.
        tracks.setOnClickListener(button -> showTracks(
                container == null ? C.TRACK_TYPE_AUDIO : -1));
        subtitles.setOnClickListener(button -> showTracks(C.TRACK_TYPE_TEXT));
        quality.setOnClickListener(button -> showQuality());
        settings.setOnClickListener(button -> showSettings());
        episodes.setOnClickListener(button -> showEpisodes());
        more.setOnClickListener(button -> showSettings());
        next.setOnClickListener(button -> advance());
        // A plain retry starts a new session only when there is no recreation checkpoint to
        // restore.
        authorize.setOnClickListener(button -> begin(false, recreationState == null));
        // Recover always runs as explicit recovery, which may settle pending licenses and restart
        // started reward clocks.
        recover.setOnClickListener(button -> begin(true, false));
        if (coinEntry != null) {
            coinEntry.setOnClickListener(button -> showCoinPaywall(false));
        }
        if (unlockButton != null) {
            unlockButton.setOnClickListener(button -> handlePrimaryUnlockClick());
        }
        if (unlockSecondaryButton != null) {
            unlockSecondaryButton.setOnClickListener(button -> handleSecondaryUnlockClick());
        }
        if (rewardWalletWorkspace != null) {
            rewardWalletWorkspace.setOnClickListener(button -> openRewardWalletWorkspace());
        }
        // Each key press moves the seek bar by 10 progress units.
        progress.setKeyProgressIncrement(10);
        // Key and accessibility input is reported as non-touch seeking.
        progress.setOnKeyListener((view, keyCode, event) -> {
            seekControls.nonTouchInput();
            return false;
        });
        progress.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                seekControls.nonTouchInput();
                return super.performAccessibilityAction(host, action, args);
            }
        });
        // Touch input is tagged with a pointer-event token from the seek controller. A second
        // pointer or a cancel aborts the seek. The listener returns false, so the SeekBar still
        // handles the event itself.
        progress.setOnTouchListener((view, event) -> {
            ViewerPlaybackSeekController seekScope = seekControls;
            long inputScope = seekScope.pointerEvent();
            // Only ACTION_DOWN starts pointer tracking; any multi-pointer event cancels it.
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                seekControls.pointerDown(progress.getProgress());
            } else if (action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN
                    || event.getPointerCount() > 1) {
                seekControls.cancel();
            }
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                // Settle untracked taps once this event's seek callbacks have run.
                view.post(() -> {
                    seekScope.finishUntrackedTouch(inputScope);
                    if (seekControls == seekScope) syncSeekControls();
                });
            }
            // End the pointer event after its queued follow-up callbacks.
            view.post(() -> seekScope.endPointerEvent(inputScope));
            return false;
        });
        // Forwards start, change and stop to the seek controller, which decides whether the change
        // becomes a real seek through the captured target.
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                seekControls.start(seekBar.getProgress());
            }

            @Override public void onProgressChanged(
                    SeekBar seekBar, int value, boolean trusted) {
                seekControls.changed(value, trusted);
                // Programmatic progress is also delivered through SeekBar's
                // listener; only user changes are previewed or synced.
                if (trusted) {
                    if (seekControls.touching()) {
                        showSeekPosition(
                                seekControls.previewMs(),
                                seekControls.previewDurationMs());
                    } else {
                        syncSeekControls();
                    }
                }
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                seekControls.stop(seekBar.getProgress());
                syncSeekControls();
            }
        });
        // Embedded cards hand layout and status presentation to RecommendationPresentation and
        // resize subtitles whenever the video, subtitle view, controls, top bar or rail change
        // size.
        if (container != null) {
            embeddedPresentation = new RecommendationPresentation.NativeEmbedded(
                    this,
                    (FrameLayout) ownedRoot,
                    (ScrollView) findViewById(R.id.native_playback_controls),
                    findViewById(R.id.native_playback_top),
                    recover,
                    this::syncSubtitleSafety);
            View.OnLayoutChangeListener subtitleSafetyLayout = (view,
                                                                left, top, right, bottom,
                                                                oldLeft, oldTop, oldRight, oldBottom) -> syncSubtitleSafety();
            for (View view : new View[]{video, video.getSubtitleView(),
                    findViewById(R.id.native_playback_controls),
                    findViewById(R.id.native_playback_top),
                    rightRail}) {
                if (view != null) view.addOnLayoutChangeListener(subtitleSafetyLayout);
            }
        } else {
            StandalonePlaybackStage.installResponsiveLayout(
                    host,
                    (FrameLayout) ownedRoot,
                    video,
                    findViewById(R.id.native_playback_top),
                    (ScrollView) findViewById(R.id.native_playback_controls),
                    (LinearLayout) findViewById(R.id.native_playback_controls_content),
                    rightRail,
                    this::syncSubtitleSafety);
        }
        // When the session pair changes, the observer closes the coin, reward, presenter and
        // final-save owners straight away, then bumps the epoch and cancels network work. The view
        // reset runs later on the main thread.
        pairObservation = SessionPairChanges.observe(() -> {
            // Invalidates every open paywall scope before anything else is closed.
            coinGeneration.incrementAndGet();
            ViewerRewardCoordinator advertisement = rewardOwner;
            if (advertisement != null) {
                advertisement.close();
            }
            AdMobRewardPresenter presenter = rewardPresenter;
            if (presenter != null) presenter.close();
            ViewerCoinUnlockCoordinator purchase = coinOwner;
            if (purchase != null) purchase.close();
            ViewerProgressCoordinator.FinalSave save = finalSave;
            if (save != null) save.close();
            // The epoch is bumped before cancelNetwork, so worker results still in flight fail
            // current() instead of publishing into the reset state.
            long sessionGeneration = generation.incrementAndGet();
            cancelNetwork();
            // Queued at the front, so the reset runs before any other main-thread work already
            // posted for the old account.
            ui.postAtFrontOfQueue(() -> {
                // Skip if a newer session change arrived or the page is gone.
                if (generation.get() != sessionGeneration || isDestroyed()) return;
                if (poster != null) poster.clear();
                dismissEpisodeDialog();
                retireCatalog();
                retireCoin();
                releasePlayer();
                recreationState = null;
                busy = false;
                lockedUnlockSummary = null;
                session = null;
                binding = null;
                catalog.clear();
                nextAfter = 0;
                // Marking the state unknown stops begin from starting a fresh session and switches
                // the UI to the recover action.
                unknown = true;
                render(R.string.native_playback_session_changed);
            });
        });
        // First status text: unknown if a previous instance was unconfirmed, otherwise loading.
        render(unknown
                ? R.string.native_playback_unknown
                : R.string.native_playback_loading);
    }

    /**
     * Entry for an embedded card becoming visible again. It arms a confirmed-only restore when the
     * card has resumed before and holds a confirmed foreground authorization, with no unknown
     * state, pending store return or settling purchase; onResume then consumes that flag.
     */
    public void resumeVisibleCard() {
        restoreConfirmedOnResume = container != null
                && !firstResume
                && foregroundAuthorization != null
                && !unknown
                && !restoreCoinAfterStore
                && !ViewerCoinUnlockCoordinator.physicalPending();
        onResume();
    }

    /**
     * Embedded cards only. Hiding pauses the player, records a checkpoint and starts the paused
     * renewal window; showing resumes the player or rebinds from the checkpoint. A repeated call
     * with the same visibility does nothing.
     */
    void setHomeTabVisible(boolean visible) {
        if (container == null || homeTabVisible == visible) return;
        homeTabVisible = visible;
        if (!visible) {
            // Start the hidden-tab pause renewal window once.
            if (pauseRenewalUntil == 0L) {
                pauseRenewalUntil = SystemClock.elapsedRealtime()
                        + PAUSE_RENEWAL_GRACE_MS;
            }
            if (player != null) {
                long at = player.getCurrentPosition();
                // The checkpoint is taken only for a played, protected session strictly before its
                // end. For example, at 60000 ms of a 60000 ms episode nothing is saved.
                if (session != null && binding != null
                        && playbackTelemetry != null
                        && playbackTelemetry.firstFrameMs() >= 0L
                        && grant != null
                        && grant.active()
                        && outputGuard != null
                        && outputGuard.allowed()
                        && at >= 0L
                        && at < session.durationMs) {
                    homeTabPosition = PlaybackRecreationState.capture(
                            binding, session, at, wantsPlay);
                }
                player.pause();
                video.setKeepScreenOn(false);
            }
            // Keep the heartbeat running while the tab is hidden.
            scheduleHeartbeat();
            return;
        }
        // Clears the paused window only if the user wants playback; a card the user paused keeps
        // renewing on its paused schedule.
        if (wantsPlay) pauseRenewalUntil = 0L;
        PlaybackRecreationState recoveryState = homeTabPosition;
        homeTabPosition = null;
        if (player != null
                && grant != null
                && grant.active()
                && outputGuard != null
                && outputGuard.allowed()) {
            // A usable player resumes through maybePlay. Outside other work, the heartbeat runs
            // immediately instead of waiting out its paused delay.
            maybePlay();
            if (!busy) {
                ui.removeCallbacks(heartbeat);
                ui.post(heartbeat);
            }
        } else if (recoveryState != null && !busy) {
            // Without a usable player, rebind from the hidden-tab checkpoint.
            recreationState = recoveryState;
            begin(false, false);
        }
    }

    /**
     * Resume order matters: a settling coin purchase comes first, then a pending final save, and
     * only then the episode flow. Each earlier wait calls back into the flow once it clears.
     */
    public void onResume() {
        visible = true;
        coinPanelBeforePause = false;
        // Nothing to resume before the views have been created.
        if (video == null) return;
        // The poster shows the drama artwork until the player's first frame clears it.
        if (poster != null) poster.show(dramaID, market, locale);
        if (ViewerCoinUnlockCoordinator.physicalPending()) {
            waitForPurchase(generation.get());
            return;
        }
        if (finalSave != null || ViewerProgressCoordinator.finalPending()) {
            waitForFinal(generation.get(), false);
            return;
        }
        if (!resumeEpisodeFlow()) {
            render(unknown
                    ? R.string.native_playback_unknown
                    : R.string.native_playback_grant_required);
        }
    }

    /**
     * Decides what this resume should start, by priority: return from the coin store, reopen the
     * paywall, first playback, confirmed-only restore of an embedded card, then a standalone
     * episode resume. Returns false when none applies, so the caller shows a retry state.
     */
    private boolean resumeEpisodeFlow() {
        if (restoreCoinAfterStore) {
            restoreCoinAfterStore = false;
            restoreCoinPanel = false;
            firstResume = false;
            // Returning from the store shows the unlock options again on denial.
            showUnlockOptionsOnDenial = true;
            // Returning from the store retries with explicit recovery only if the state is
            // unknown, and reopens the unlock options if the retry is denied.
            begin(unknown, false);
        } else if (restoreCoinPanel) {
            restoreCoinPanel = false;
            firstResume = false;
            showCoinPaywall(true);
        } else if (firstResume) {
            startFirstPlayback();
        } else if (restoreConfirmedOnResume) {
            restoreConfirmedOnResume = false;
            begin(false, false, true);
        } else if (resumeStandaloneEpisode && !unknown) {
            resumeStandaloneEpisode = false;
            begin(false, false);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Consumes the one-shot intent extras fresh_start and from_zero. They are removed so a later
     * resume or recreation does not apply them again. An unknown state shows the recover prompt
     * instead of starting.
     */
    private void startFirstPlayback() {
        firstResume = false;
        boolean freshStart = getIntent().getBooleanExtra(
                "recommendation.fresh_start",
                false);
        getIntent().removeExtra("recommendation.fresh_start");
        if (getIntent().getBooleanExtra(
                "recommendation.from_zero",
                false)) {
            startAtBeginning = true;
        }
        getIntent().removeExtra("recommendation.from_zero");
        if (!unknown) begin(false, freshStart);
        else render(R.string.native_playback_unknown);
    }

    /**
     * Only the coin store result matters: the next onResume rebinds the episode instead of
     * reopening the old paywall.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LiveStoreActivity.REQUEST) {
            // Rebind on the next resume after returning from the coin store.
            restoreCoinAfterStore = true;
        }
    }

    String selectedEpisode() {
        return episodeID;
    }

    /**
     * Clears the hidden-tab checkpoint and paused window, remembers whether the paywall was open,
     * and keeps a fresh checkpoint only when one can be captured, before retiring everything.
     * Standalone pages without an open paywall resume their episode next time if there was a
     * player or a checkpoint.
     */
    public void onPause() {
        homeTabPosition = null;
        pauseRenewalUntil = 0L;
        coinPanelBeforePause = coinPanel != null;
        restoreCoinPanel |= coinPanelBeforePause;
        PlaybackRecreationState snapshot = captureRecreationState();
        if (snapshot != null) recreationState = snapshot;
        // Only standalone playback with something to restore resumes its episode.
        resumeStandaloneEpisode = container == null && (player != null || recreationState != null)
                && !coinPanelBeforePause;
        retire();
    }

    /**
     * A checkpoint is taken only from a settled, protected, keyed player on an active grant; while
     * busy or unknown, no checkpoint is taken.
     */
    private PlaybackRecreationState captureRecreationState() {
        if (player == null
                || unknown
                || busy
                || !videoProtected
                || !playbackKeysReady()
                || grant == null
                || !grant.active()) return null;
        return capturePlaybackPosition(player.getCurrentPosition(), wantsPlay);
    }

    /**
     * Builds a standalone checkpoint at a given position. It returns null for embedded cards,
     * reward sessions, missing session or binding, and positions outside 0 to durationMs-1.
     */
    private PlaybackRecreationState capturePlaybackPosition(
            long position,
            boolean shouldPlay) {
        // Only standalone playback is checkpointed here.
        if (container != null) return null;
        if (session == null
                || binding == null
                // Reward-ad playback is never checkpointed.
                || "REWARD_AD".equals(session.entitlementType)) {
            return null;
        }
        if (position < 0L || position >= session.durationMs) return null;
        return PlaybackRecreationState.capture(
                binding, session, position, shouldPlay);
    }

  /**
   * Together with the 20 ms poll, originalRetirement checks about 200 times before giving up.
   */
  private static final long FINAL_RESPONSE_DEADLINE_MS = 4_000L;

  private static final long FINAL_POLL_MS = 20L;

  private static final String STATE_UNKNOWN = "unconfirmed";

  private static final String STATE_EPISODE = "selected_episode";

  private static final String STATE_COIN_PANEL = "coin_panel_open";

  private static final String STATE_COIN_STORE = "coin_store_return";

  private static final String STATE_UNLOCK_OPTIONS = "show_unlock_options_on_denial";

  private static final String STATE_PLAYBACK = "playback_view";

  private static final String LOG = "PlaybackRelease";

  /** Waits for the previous final progress save to settle, failing if it stays unconfirmed. */
  public CompletableFuture<Void> originalRetirement() {
    // Captures the save present at call time and polls it on the common ForkJoin pool every
    // FINAL_POLL_MS. The future completes normally once that save finishes with an outcome other
    // than UNKNOWN or PENDING, or, when there was no save, once the global final-pending flag
    // clears. It completes exceptionally after 4000 ms, on interruption, or on an unconfirmed
    // outcome.
    ViewerProgressCoordinator.FinalSave original = finalSave;
    return CompletableFuture.runAsync(() -> {
      long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(FINAL_RESPONSE_DEADLINE_MS);
      try {
        while (true) {
          if (original != null) {
            // finished() and outcome() are read together under the save's monitor, so the outcome
            // matches the finished state just observed.
            synchronized (original) {
              if (original.finished()) {
                if (original.outcome() == ViewerProgressCoordinator.FinalSave.Outcome.UNKNOWN
                    || original.outcome() == ViewerProgressCoordinator.FinalSave.Outcome.PENDING) {
                  throw new IllegalStateException("Original final progress is unconfirmed");
                }
                return;
              }
            }
          }
          if (original == null && !ViewerProgressCoordinator.finalPending()) return;
          // For example, a save still running 4000 ms after the call makes the future fail with
          // "pending".
          if (Thread.currentThread().isInterrupted() || System.nanoTime() >= deadline) {
            throw new IllegalStateException("Original final progress is pending");
          }
          Thread.sleep(FINAL_POLL_MS);
        }
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        throw new CompletionException(interrupted);
      }
    });
  }

  /**
   * Stopping the host retires this controller just like pausing it.
   */
  public void onStop() {
    retire();
  }

  /**
   * Listeners are cleared and detached is set before retire, so isDestroyed() makes current() fail
   * for every outstanding callback. The worker pools are interrupted last, after retire has
   * cancelled their tasks.
   */
  public void onDestroy() {
    hostWorkspaceReady = null;
    hostVideoFrame = null;
    detached = true;
    retire();
    if (poster != null) {
      poster.close();
    }
    if (captions != null) {
      captions.removeCaptioningChangeListener(captionChanges);
    }
    if (pairObservation != null) {
      // A failure closing the session-pair observer is ignored; the controller is already
      // detached.
      try { pairObservation.close(); }
      catch (Exception ignored) { }
    }
    worker.shutdownNow();
    catalogWorker.shutdownNow();
  }

  /**
   * Retires, marks the controller closed for good, then lets the host remove the page.
   */
  public void finish() {
    retire();
    closing = true;
    closeAction.run();
  }

  /**
   * Behaves exactly like finish; no transition is played here.
   */
  public void finishAfterTransition() {
    retire();
    closing = true;
    closeAction.run();
  }

  /**
   * Saves the flags that steer the next onResume plus the best available checkpoint: a live
   * capture if possible, otherwise the last stored recreationState.
   */
  public void onSaveInstanceState(Bundle state) {
    state.putBoolean(STATE_UNKNOWN, unknown); state.putString(STATE_EPISODE, episodeID);
    // The paywall counts as open if it is showing now, queued for restore, or was open when the
    // page paused.
    state.putBoolean(STATE_COIN_PANEL, coinPanel != null || restoreCoinPanel || coinPanelBeforePause);
    state.putBoolean(STATE_COIN_STORE, restoreCoinAfterStore);
    state.putBoolean(STATE_UNLOCK_OPTIONS, showUnlockOptionsOnDenial);
    PlaybackRecreationState snapshot = captureRecreationState();
    if (snapshot == null) {
      snapshot = recreationState;
    }
    if (snapshot != null) {
      state.putBundle(STATE_PLAYBACK, snapshot.save());
    }
  }

  /**
   * The fence every async callback checks: the page must be visible, not closing or destroyed, and
   * both the navigation epoch and the session-pair revision must still equal the captured values.
   */
  private boolean current(long epoch, long revision) {
    return visible && !closing && !isDestroyed() && generation.get() == epoch
        && SessionPairChanges.revision() == revision;
  }

  /**
   * Snapshots the published clients under publicationLock, then closes them outside it, so a
   * worker publishing at the same moment never waits on a close. The output client is read
   * directly because it is published outside the lock.
   */
  private void cancelNetwork() {
    ProtectedMediaSource.Grant g; WidevinePlaybackCallback c; ViewerPlaybackClient p;
    ViewerProgressClient read; ViewerProgressCoordinator owner; synchronized (publicationLock) {
      g = grant; c = callback; p = client; read = progressReader; owner = progressOwner;
    }
    PlaybackOutputClient output = outputNetwork;
    if (output != null) output.close();
    if (g != null) g.close(); if (c != null) c.close();
    if (read != null) read.close(); if (owner != null) owner.close(); if (p != null) p.close();
  }

  /**
   * Full teardown for pause, stop, destroy and finish. It closes any open reward visit in the
   * background, starts the final progress save, bumps the epoch, cancels catalog, coin, network
   * and queued worker tasks, releases the player and clears the session.
   */
  private void retire() {
    if (poster != null) poster.clear();
    ViewerRewardJournal visits = rewardPlaybackJournal;
    String visitPair = binding;
    String visitOwner = rewardPlaybackOwner;
    String visitPBS = rewardPlaybackPBS;
    // The visit is closed only when journal, binding, owner and playback session are all known. A
    // full FINAL_SAVES queue drops the close silently.
    if (visits != null && visitPair != null && visitOwner != null && visitPBS != null) {
      try {
        FINAL_SAVES.execute(() -> {
          try { visits.closeVisit(visitPair, visitOwner, visitPBS); }
          catch (Exception ignored) { }
        });
      } catch (RejectedExecutionException ignored) { }
    }
    // captureFinal runs before visible is cleared, because its eligibility test requires a visible
    // page.
    captureFinal(false); visible = false;
    dismissEpisodeDialog();
    restoreConfirmedOnResume = false;
    generation.incrementAndGet(); retireCatalog();
    retireCoin(); cancelNetwork(); if (pending != null) pending.cancel(true);
    // Clearing and purging the worker queue drops tasks from the retired epoch that have not
    // started yet; the running task was already cancelled with interruption.
    pending = null; worker.getQueue().clear(); worker.purge(); releasePlayer(); busy = false;
    lockedUnlockSummary = null;
    session = null; binding = null; catalog.clear(); nextAfter = 0;
    // Only renders once views exist; a retire during a failed onCreate leaves the view untouched.
    if (status != null) render(unknown ? R.string.native_playback_unknown : R.string.native_playback_grant_required);
  }

  /**
   * Releases everything tied to one player. The guard, panels, timers, dialogs, seek state and HLS
   * warmup close first. The position is taken from the media-fault containment if present,
   * otherwise from the player, and the containment is closed before the player is released. Every
   * per-player flag returns to its initial value.
   */
  private void releasePlayer() {
    if (outputGuard != null) { outputGuard.close(); outputGuard = null; }
    if (riskPanel != null) { riskPanel.close(); riskPanel = null; }
    ui.removeCallbacks(tick); ui.removeCallbacks(heartbeat);
    if (dialog != null) { dialog.dismiss(); dialog = null; }
    seekControls.cancel(); if (startupWarmup != null) { startupWarmup.close(); startupWarmup = null; }
    if (player != null) {
      if (BuildConfig.DEBUG) Log.i(LOG, "Releasing player", new Throwable("release caller"));
      position = Math.max(0, Math.min(4_294_967_295L,
          mediaFault == null ? player.getCurrentPosition() : mediaFault.currentPositionMs()));
      if (mediaFault != null) { mediaFault.close(); mediaFault = null; }
      player.pause(); video.setPlayer(null); player.release(); player = null;
    }
    // Covers a containment left behind without a player.
    if (mediaFault != null) { mediaFault.close(); mediaFault = null; }
    playbackTelemetry = null; manualQuality = false; decodedVideo = null;
    // Bumping trackRevision invalidates any track dialog still showing for the released player.
    pendingSavedQuality = null; trackState.retire(); trackChoicePending = false; trackRevision++;
    preferenceGroups.clear(); preferenceSupport.clear(); grant = null; callback = null; hlsKeyConfirmed = false;
    rewardFirst = null; rewardPlaybackObserved = false; rewardFrameRendered = false;
    rewardPlaybackJournal = null; rewardPlaybackOwner = null; rewardPlaybackPBS = null;
    videoProtected = false;
    if (video != null) video.setKeepScreenOn(false); if (watermark != null) watermark.setText("");
  }

  /**
   * Stops playback and shows message. An unconfirmed stop after a visible first frame under
   * allowed output first checkpoints the position and bookmarks it, then schedules one automatic
   * recovery. unknown is sticky: once an unconfirmed stop sets it, only a successful begin clears
   * it.
   */
  private void stopped(int message, boolean unconfirmed) {
    PlaybackRecreationState interrupted = null;
    if (player != null && playbackTelemetry != null && session != null) {
      if (unconfirmed && playbackTelemetry.firstFrameMs() >= 0 && outputGuard != null
          && outputGuard.allowed()) {
        // The containment checkpoint takes priority; otherwise the live position is used while the
        // grant is active and the item has not ended.
        MediaFaultContainment.InterruptedView checkpoint = mediaFault == null
            ? null : mediaFault.checkpoint();
        if (checkpoint != null) {
          interrupted = capturePlaybackPosition(checkpoint.positionMs, wantsPlay);
        } else if (grant != null && grant.active()
            && player.getPlaybackState() != Player.STATE_ENDED) {
          interrupted = capturePlaybackPosition(player.getCurrentPosition(), wantsPlay);
        }
        if (interrupted != null) {
          recreationState = interrupted;
          rememberPosition(interrupted.positionMs);
        }
      }
      // Every stop with a session reports a heartbeat observation tagged with the telemetry's
      // error stage.
      observePlayback("video_heartbeat", playbackTelemetry.errorStage());
    }
    if (BuildConfig.DEBUG) {
      Log.i(LOG, "stop reason=" + host.getResources().getResourceEntryName(message)
          + " unconfirmed=" + unconfirmed
          + " checkpoint_ms=" + (interrupted == null ? -1L : interrupted.positionMs));
    }
    generation.incrementAndGet(); retireCatalog(); cancelNetwork(); releasePlayer(); busy = false;
    unknown = unknown || unconfirmed; render(message);
    // Recovery runs at most once per start. restartAttempted stays set until the player reports
    // playing again.
    if (interrupted != null
        && !restartAttempted
        && visible
        && !closing) {
      schedulePlaybackRecovery();
    }
  }

  /**
   * Shortcut for a start that does not require a confirmed-only restore.
   */
  private void begin(boolean explicitRecovery, boolean newSession) {
    begin(explicitRecovery, newSession, false);
  }

    /**
     * Starts or restores playback for episodeID. It refuses while hidden, closing or busy, and
     * refuses a fresh start while the state is unknown. It waits out settling purchases and final
     * saves first, then tears down the old player and authorizes on the worker. Every worker step
     * rechecks current() and closes what it opened if the page moved on, and the confirmed session
     * is installed through preparePlayer on the main thread.
     */
    private void begin(boolean explicitRecovery, boolean startFromBeginning,
                       boolean restoreConfirmedOnly) {
        if (!visible || closing || busy || startFromBeginning && unknown) return;
        // A coin purchase that is still settling blocks playback admission.
        if (ViewerCoinUnlockCoordinator.physicalPending()) {
            waitForPurchase(generation.get());
            return;
        }
        retireCoin();
        // A pending final progress save has to finish before a new authorization starts.
        if (finalSave != null || ViewerProgressCoordinator.finalPending()) {
            waitForFinal(generation.get(), false);
            return;
        }
        retireCatalog();
        cancelNetwork();
        releasePlayer();
        lockedUnlockSummary = null;
        // This new epoch fences every result the worker produces for this start.
        final long epoch = generation.incrementAndGet();
        final long sessionRevision = SessionPairChanges.revision();
        if (poster != null) {
            poster.show(dramaID, market, locale);
        }
        String episode = episodeID;
        ViewerPlayback.Session previousSession = session;
        // loopRestart and startAtBeginning are one-shot requests consumed by this call.
        boolean explicitLoopRestart = this.loopRestart;
        loopRestart = false;
        boolean restart = startAtBeginning;
        startAtBeginning = false;
        restarting = restart;
        // Starting over discards any checkpoint so the position cannot come from the previous
        // visit.
        if (startFromBeginning || restart || explicitLoopRestart) recreationState = null;
        final PlaybackRecreationState recoveryView = recreationState;
        busy = true;
        startupRequestedAt = SystemClock.elapsedRealtime();
        startupAuthorizedAt = -1;
        startupDeliveryAt = -1;
        startupPreparedAt = -1;
        startupFirstObjectAt = -1;
        startupFirstSegmentAt = -1;
        render(R.string.native_playback_loading);
        // Standalone pages load the first episode page when none is loaded yet, or when the
        // episode list is waiting for one.
        if (container == null && (catalog.isEmpty() || openEpisodesAfterPage)) {
            loadCatalog();
        }
        pending = submitWork(() -> {
            ViewerPlaybackClient opened = null;
            ViewerProgressCoordinator.AuthorizationAdmission admission = null;
            ViewerCoinUnlockCoordinator.PlaybackAdmission payment = null;
            String expectedBinding = null;
            ViewerPlaybackJournal opaqueJournal = null;
            ViewerPlaybackJournal.Authorization authorization = null;
            ViewerPlaybackJournal.Ticket<ViewerPlaybackJournal.Authorization> ticket = null;
            boolean pendingConfirmedReceipt = false;
            String confirmedStalePBS = null;
            try {
                // A null admission means a coin purchase is still draining. Throwing sends the
                // start to the failure path, which marks it unresolved.
                payment = ViewerCoinUnlockCoordinator.admitPlayback();
                if (payment == null) throw new IllegalStateException("Purchase still draining");
                // Page language is read on the worker and applied to the loading text only if this
                // start is still current.
                PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(host);
                ui.post(() -> {
                    if (current(epoch, sessionRevision)) {
                        words = PageUiLanguage.resources(host, choice);
                        pageLanguage = choice.tag;
                        render(R.string.native_playback_loading);
                    }
                });
                boolean storedAutoNext = PlaybackWorkspacePreferences.autoNext(host);
                float storedSpeed = PlaybackWorkspacePreferences.speed(host);
                String storedQuality = PlaybackWorkspacePreferences.quality(host);
                ViewerTrackPreferences.Snapshot loadedTracks;
                boolean tracksReadable;
                // An unreadable track preference store falls back to empty preferences; after the
                // session installs, the page reports that preferences failed.
                try {
                    loadedTracks = ViewerTrackPreferences.load(trackStore());
                    tracksReadable = true;
                } catch (Exception ignored) {
                    loadedTracks = ViewerTrackPreferences.Snapshot.empty();
                    tracksReadable = false;
                }
                final ViewerTrackPreferences.Snapshot rememberedTracks = loadedTracks;
                final boolean trackPreferencesAvailable = tracksReadable;
                // The browse market preference is optional; a failure passes null to the client.
                String market = null;
                try {
                    market = new BrowseMarketPreference(host).read();
                } catch (Exception ignored) {
                }
                opened = new ViewerPlaybackClient(BuildConfig.CATALOG_API_BASE_URL,
                        new AndroidSessionStore(host).favoriteSessionProvider(), market);
                // Publishing under the lock with a current() check pairs with cancelNetwork: a
                // concurrent retire either closes this client or prevents its publication.
                synchronized (publicationLock) {
                    if (!current(epoch, sessionRevision)) {
                        opened.close();
                        return;
                    }
                    client = opened;
                }
                String binding = opened.binding();
                expectedBinding = binding;
                // Authorization is refused while a final save for this binding is pending. The
                // main thread then waits for that save instead.
                admission = ViewerProgressCoordinator.admitAuthorization(binding);
                if (admission == null) {
                    opened.close();
                    ui.post(() -> {
                        if (current(epoch, sessionRevision)) {
                            busy = false;
                            waitForFinal(epoch, false);
                        }
                    });
                    return;
                }
                opaqueJournal = AndroidPlaybackJournal.open(host);
                // A confirmed-only restore reuses the foreground authorization and gives up with
                // the recover prompt unless the journal still confirms it for this binding.
                if (restoreConfirmedOnly) {
                    authorization = foregroundAuthorization;
                    if (!opaqueJournal.confirmedForRestore(binding, authorization)) {
                        opened.close();
                        ui.post(() -> {
                            if (current(epoch, sessionRevision)) {
                                busy = false;
                                render(R.string.native_playback_recover_original);
                            }
                        });
                        return;
                    }
                } else {
                    // A new ticket asks for CLEAR on episodes TestClearPlayback allows and
                    // HLS_AES_128 otherwise. All later calls use the DRM type recorded in the
                    // ticket, which may come from an earlier start.
                    String drmType = TestClearPlayback.allows(episode)
                            ? "CLEAR" : "HLS_AES_128";
                    ticket = opaqueJournal.beginAuthorization(binding, episode, drmType,
                            releaseLanguage, startFromBeginning);
                    authorization = ticket.record;
                    // A fresh ticket or one the journal confirms may restore silently; anything
                    // else goes to PlaybackRestoreGate.
                    boolean confirmedForRestore = ticket.fresh
                            || opaqueJournal.confirmedForRestore(binding, authorization);
                    // When the gate requires an explicit recovery that was not requested, the
                    // start stops with the recover prompt and contacts the server no further.
                    if (PlaybackRestoreGate.requiresExplicitRecovery(ticket.fresh,
                            explicitRecovery, confirmedForRestore)) {
                        opened.close();
                        ui.post(() -> recoverOriginalIfCurrent(epoch, sessionRevision));
                        return;
                    }
                }
                boolean freshAuthorization = ticket != null && ticket.fresh;
                if (!current(epoch, sessionRevision)) {
                    opened.close();
                    return;
                }
                // A replayed ticket already confirmed in the journal expects the server's receipt
                // to still exist.
                pendingConfirmedReceipt = !freshAuthorization
                        && authorization.status == ViewerPlaybackJournal.Status.CONFIRMED;
                ViewerPlayback.Session authorizedSession;
                try {
                    // Fresh tickets authorize; replayed tickets ask for the receipt of the same
                    // idempotency key, so a repeated start cannot create a second session.
                    authorizedSession = freshAuthorization
                            ? opened.authorize(episode, authorization.drmType,
                                    authorization.idempotencyKey, authorization.releaseLanguage)
                            : opened.receipt(episode, authorization.drmType,
                                    authorization.idempotencyKey, authorization.releaseLanguage);
                } catch (ViewerPlaybackClient.Failure receiptFailure) {
                    // Receipt failures are recovered in two cases only, each rechecking scope and
                    // binding. Any other failure is rethrown.
                    if ((restart || explicitRecovery) && !freshAuthorization
                            && authorization.status != ViewerPlaybackJournal.Status.CONFIRMED
                            && receiptFailure.kind == ViewerPlaybackClient.Kind.NOT_FOUND
                            && current(epoch, sessionRevision)
                            && binding.equals(opened.binding())) {
                        // An unconfirmed receipt the server no longer knows is authorized again.
                        authorizedSession = opened.authorize(episode, authorization.drmType,
                                authorization.idempotencyKey, authorization.releaseLanguage);
                    } else if (pendingConfirmedReceipt && !restoreConfirmedOnly
                            && (receiptFailure.kind == ViewerPlaybackClient.Kind.DENIED
                            || receiptFailure.kind == ViewerPlaybackClient.Kind.NOT_FOUND)
                            && current(epoch, sessionRevision)
                            && binding.equals(opened.binding())
                            && opaqueJournal.confirmedForRestore(binding, authorization)) {
                        // An expired confirmed session is replaced by a fresh authorization.
                        confirmedStalePBS = authorization.playbackSessionID;
                        // Begins a fresh ticket in place of the expired confirmed one; the old
                        // playback session ID is remembered so it can be retired once the new one
                        // differs.
                        ticket = opaqueJournal.beginAuthorization(binding, episode,
                                authorization.drmType, releaseLanguage, true);
                        authorization = ticket.record;
                        freshAuthorization = ticket.fresh;
                        pendingConfirmedReceipt = false;
                        authorizedSession = opened.authorize(episode, authorization.drmType,
                                authorization.idempotencyKey, authorization.releaseLanguage);
                    } else {
                        throw receiptFailure;
                    }
                }
                // From here on the start is past the receipt step, so a later failure does not
                // count as a pending confirmed receipt.
                final ViewerPlayback.Session confirmed = authorizedSession;
                startupAuthorizedAt = SystemClock.elapsedRealtime();
                pendingConfirmedReceipt = false;
                if (!current(epoch, sessionRevision) || !binding.equals(opened.binding())) {
                    opened.close();
                    return;
                }
                // The journal is confirmed with the server's playback session ID and then read
                // back. A missing record, or a mismatched key or session ID, aborts the start as a
                // journal conflict.
                opaqueJournal.confirmAuthorization(binding, authorization.idempotencyKey,
                        confirmed.playbackSessionID);
                ViewerPlaybackJournal.Authorization confirmedAuthorization = opaqueJournal.authorization(
                        binding, episode, authorization.drmType, authorization.releaseLanguage);
                if (confirmedAuthorization == null
                        || !authorization.idempotencyKey.equals(confirmedAuthorization.idempotencyKey)
                        || !confirmed.playbackSessionID.equals(
                                confirmedAuthorization.playbackSessionID)) {
                    throw new ViewerPlaybackJournal.JournalException();
                }
                // The replaced stale session is retired only when the server issued a different
                // playback session.
                if (confirmedStalePBS != null
                        && !confirmedStalePBS.equals(confirmed.playbackSessionID)) {
                    opaqueJournal.retireConfirmedSession(binding, confirmedStalePBS);
                }
                // A fresh restart from the beginning also retires the previous visit's session
                // when the server issued a new one.
                if (startFromBeginning && previousSession != null && freshAuthorization
                        && !previousSession.playbackSessionID
                                .equals(confirmed.playbackSessionID)) {
                    opaqueJournal.retireConfirmedSession(
                            binding, previousSession.playbackSessionID);
                }
                // A license request left pending by an earlier run blocks a normal start. Only
                // explicit recovery fetches its receipt and confirms it in the journal.
                ViewerPlaybackJournal.License oldLicense = opaqueJournal.pendingLicense(
                        binding, confirmed.playbackSessionID);
                if (oldLicense != null) {
                    if (!explicitRecovery) {
                        throw new ViewerPlaybackJournal.JournalException();
                    }
                    opened.licenseReceipt(confirmed.playbackSessionID, oldLicense.requestID);
                    opaqueJournal.confirmLicense(binding, oldLicense.requestID);
                }
                // The progress reader and coordinator share the opened client and journal. The
                // coordinator checks current() through the supplied scope before each step.
                ViewerProgressClient reader = new ViewerProgressClient(BuildConfig.CATALOG_API_BASE_URL,
                        new AndroidSessionStore(host).favoriteSessionProvider(), opened);
                ViewerProgressCoordinator ownedProgress = new ViewerProgressCoordinator(
                        opened, reader, opaqueJournal, binding, confirmed,
                        () -> isCurrentBeforeStart(epoch, sessionRevision));
                synchronized (publicationLock) {
                    if (!current(epoch, sessionRevision)) {
                        ownedProgress.close();
                        return;
                    }
                    progressReader = reader;
                    progressOwner = ownedProgress;
                }
                ViewerProgressCoordinator progressCoordinator = ownedProgress;
                // Reward-ad sessions only play standalone; an embedded card stops with the
                // unavailable message.
                boolean reward = "REWARD_AD".equals(confirmed.entitlementType);
                if (reward && container != null) {
                    progressCoordinator.close();
                    ui.post(() -> unavailableIfCurrent(epoch, sessionRevision));
                    return;
                }
                final ViewerRewardJournal confirmedRewardJournal;
                final String confirmedRewardOwner;
                if (reward) {
                    ViewerRewardJournal opaqueRewardJournal = AndroidRewardJournal.open(host);
                    confirmedRewardJournal = opaqueRewardJournal;
                    // Verifies who owns the reward on a short-lived client. The account binding
                    // must not have changed since authorization.
                    try (ViewerRewardClient actor = new ViewerRewardClient(BuildConfig.CATALOG_API_BASE_URL,
                            new AndroidSessionStore(host).favoriteSessionProvider(),
                            () -> isCurrentAfterStart(epoch, sessionRevision))) {
                        confirmedRewardOwner = actor.verify().userID;
                        if (!binding.equals(actor.binding())) {
                            throw new IllegalStateException("Reward owner changed");
                        }
                    }
                    // Opens or reopens the reward visit for this session. A visit that forbids
                    // replay, or a progress pulse already recorded, means the reward was played
                    // before.
                    ViewerRewardJournal.Visit visit = opaqueRewardJournal.openVisit(
                            binding, confirmedRewardOwner, episode, confirmed.playbackSessionID);
                    ViewerPlaybackJournal.Pulse oldPulse =
                            opaqueJournal.pulse(binding, confirmed.playbackSessionID);
                    if (visit.replayForbidden() || oldPulse != null) {
                        // A replayed or already pulsed reward visit does not play again;
                        // explicit recovery first restarts an unconfirmed or started clock.
                        reader.read(confirmed, binding);
                        // Explicit recovery restarts the progress clock only when the recorded
                        // pulse is not confirmed, or, with no pulse, when the visit had actually
                        // started.
                        if (explicitRecovery && (oldPulse != null
                                ? oldPulse.status != ViewerPlaybackJournal.Status.CONFIRMED
                                : visit.actualStarted)) {
                            progressCoordinator.restoreAndStart(true);
                        }
                        progressCoordinator.close();
                        final ViewerPlayback.Session expiredSession = confirmed;
                        final String ownedBinding = binding;
                        // Shows the previous-playback message with the session recorded but no
                        // player.
                        ui.post(() -> restoreSessionIfCurrent(
                                epoch, sessionRevision, expiredSession, ownedBinding));
                        return;
                    }
                } else {
                    confirmedRewardJournal = null;
                    confirmedRewardOwner = null;
                }
                // The checkpoint counts only for a non-reward start whose binding and session
                // match; matches() also receives the replaced stale session ID.
                boolean restoredSameVisit = !reward && recoveryView != null
                        && recoveryView.matches(binding, confirmed, confirmedStalePBS);
                // Autoplay is on unless a matching checkpoint recorded a paused player.
                boolean enterFullScreen = !restoredSameVisit || recoveryView.wantsPlay;
                // Standalone pages reuse the bookmark cached for this revision and otherwise load
                // it for the drama; embedded cards keep no bookmark.
                final DramaResume initialBookmark = container != null ? null
                        : bookmark != null && bookmarkRevision == sessionRevision
                                ? bookmark : DramaResume.forMember(host, dramaID);
                DramaResume.Point restoredPoint = initialBookmark == null
                        ? null : initialBookmark.read();
                // A first-episode hint plus a bookmark recorded from a different source switches
                // playback to the first episode.
                if (getIntent().getStringExtra("recommendation.first_episode") != null
                        && restoredPoint != null
                        && restoredPoint.changedSource(confirmed)) {
                    progressCoordinator.close();
                    ui.post(() -> firstEpisodeIfCurrent(epoch, sessionRevision));
                    return;
                }
                // No restored point means a reward start at 0; a member start then has no visit
                // position and resumes from the saved progress.
                long initialCandidate = restoredPoint == null ? 0 : restoredPoint.positionFor(confirmed);
                long initial = 0;
                ViewerPlayback.Delivery delivery;
                boolean completedOriginalRecovery = false;
                // Reward sessions prepare the reward position, from 0 on restart, and take
                // delivery from the unstarted-reward endpoint until the first playback is
                // confirmed.
                if (reward) {
                    if (restart) progressCoordinator.prepareRewardFromBeginning();
                    else initial = progressCoordinator.prepareRewardAt(initialCandidate);
                    delivery = opened.unstartedRewardDelivery(confirmed.playbackSessionID);
                } else if (restart) {
                    ViewerPlayback.Pulse prepared =
                            progressCoordinator.startFromBeginning(explicitRecovery);
                    delivery = prepared.delivery;
                } else if ((this.container != null || explicitLoopRestart) && !explicitRecovery) {
                    if (restoredSameVisit) initial = recoveryView.positionMs;
                    ViewerPlayback.Pulse prepared =
                            progressCoordinator.startPreview(initial);
                    delivery = prepared.delivery;
                } else {
                    // A matching recreation checkpoint takes precedence over the bookmark.
                    if (restoredSameVisit) initial = recoveryView.positionMs;
                    // Position precedence: same-visit checkpoint, then -1 (the saved progress)
                    // under explicit recovery or without a bookmark, then the bookmark. Example: a
                    // checkpoint of 42000 ms wins over a bookmark of 30000 ms.
                    ViewerProgressCoordinator.Prepared prepared = progressCoordinator
                            .restoreAndStart(explicitRecovery,
                                    restoredSameVisit ? initial
                                            : explicitRecovery || restoredPoint == null ? -1
                                            : initialCandidate);
                    initial = prepared.initialPositionMs;
                    if (BuildConfig.DEBUG && recoveryView != null) {
                        Log.i("NativePlaybackQoE", "event=restore same_visit="
                                + restoredSameVisit
                                + " progress_state=" + prepared.progress.state
                                + " checkpoint_ms=" + recoveryView.positionMs
                                + " position_ms=" + initial);
                    }
                    // A final save already completed for this session means the episode ended;
                    // there is nothing to play.
                    completedOriginalRecovery = prepared.completedFinal;
                    // A completed final save has no delivery to play.
                    delivery = completedOriginalRecovery ? null : prepared.pulse.delivery;
                }
                // Checked again after the progress calls, because those may take long enough for
                // the page or account to change.
                if (!current(epoch, sessionRevision) || !binding.equals(opened.binding())) {
                    opened.close();
                    return;
                }
                if (completedOriginalRecovery) {
                    String ownedBinding = binding;
                    progressCoordinator.close();
                    ui.post(() -> endedIfCurrent(
                            epoch, sessionRevision, confirmed, ownedBinding));
                    return;
                }
                final ViewerPlayback.Session ready = confirmed;
                final long readyPosition = initial;
                final ViewerPlaybackClient ownedClient = opened;
                final String ownedBinding = binding;
                final ViewerPlaybackJournal ownedJournal = opaqueJournal;
                // The output client's scope check throws once this start is retired or the account
                // binding changes, so a late policy fetch never applies.
                final PlaybackOutputClient trustedOutput = new PlaybackOutputClient(BuildConfig.CATALOG_API_BASE_URL,
                        () -> {
                            if (!current(epoch, sessionRevision)
                                    || !ownedBinding.equals(ownedClient.binding())) {
                                throw new IOException("Original output scope retired");
                            }
                        });
                // Published before the first fetch, so cancelNetwork can close it mid-request.
                outputNetwork = trustedOutput;
                PlaybackOutputPolicy playbackOutput = trustedOutput.user(
                        new AndroidSessionStore(host), ready.playbackSessionID,
                        ownedClient.currentAccess(ready.playbackSessionID));
                if (!current(epoch, sessionRevision)) {
                    trustedOutput.close();
                    return;
                }
                startupDeliveryAt = SystemClock.elapsedRealtime();
                // Installs the confirmed session on the main thread. Language, preferences,
                // bookmark, autoplay, speed and auto-next are applied first, busy is cleared, and
                // preparePlayer runs; any failure there stops the page as unavailable.
                ui.post(() -> {
                    if (!current(epoch, sessionRevision)) { ownedClient.close(); return; }
                    words = PageUiLanguage.resources(host, choice);
                    pageLanguage = choice.tag;
                    trackUiLanguage = words.getConfiguration()
                            .getLocales().get(0).toLanguageTag();
                    trackPreferences = rememberedTracks;
                    bookmark = initialBookmark;
                    bookmarkRevision = sessionRevision;
                    restarting = false;
                    showUnlockOptionsOnDenial = false;
                    wantsPlay = enterFullScreen;
                    speed = storedSpeed;
                    autoNext = storedAutoNext;
                    journal = ownedJournal;
                    session = ready;
                    this.binding = ownedBinding;
                    unknown = false;
                    busy = false;
                    // Embedded cards start previews at 0 unless restoring the same visit;
                    // standalone uses the prepared position.
                    position = container != null && !restoredSameVisit
                            ? 0 : readyPosition;
                    rewardFirst = reward ? new ViewerRewardCoordinator.FirstPlayback() : null;
                    rewardPlaybackJournal = confirmedRewardJournal;
                    rewardPlaybackOwner = confirmedRewardOwner;
                    rewardPlaybackPBS = reward ? ready.playbackSessionID : null;
                    // Remembered so a later embedded resume can restore this confirmed
                    // authorization.
                    foregroundAuthorization = confirmedAuthorization;
                    try {
                        preparePlayer(ownedClient, ready, delivery, epoch, sessionRevision,
                                explicitRecovery, playbackOutput, storedQuality);
                        // A checkpoint survives only for a same-visit restore, refreshed to the
                        // installed position and autoplay state.
                        recreationState = restoredSameVisit
                                ? PlaybackRecreationState.capture(
                                        ownedBinding, ready, position, wantsPlay)
                                : null;
                        loadCatalog();
                        if (!trackPreferencesAvailable) {
                            render(R.string.native_playback_preference_failed);
                        }
                    } catch (Exception exception) {
                        stopped(R.string.native_playback_unavailable, false);
                    }
                });
            } catch (Exception exception) {
                // Decides whether the failure is certain, meaning the server surely refused or
                // never received the request, or unresolved, meaning the outcome may exist
                // server-side. Only certain failures leave the state known.
                boolean certainFreshRejection = false;
                boolean certainExplicitNotDispatched = false;
                try {
                    // For a fresh ticket, a certain rejection or a certainly unsent request
                    // retires the ticket in the journal; a concurrent journal change makes the
                    // failure unresolved again.
                    if (authorization != null && expectedBinding != null
                            && opaqueJournal != null && ticket != null && ticket.fresh
                            && current(epoch, sessionRevision)
                            && exception instanceof ViewerPlaybackClient.Failure) {
                        ViewerPlaybackClient.Failure failure =
                                (ViewerPlaybackClient.Failure) exception;
                        if (failure.certainFreshAuthorizationRejection) {
                            opaqueJournal.retireRejectedFreshAuthorization(
                                    expectedBinding, ticket, failure);
                            certainFreshRejection = true;
                        } else if (failure.certainFreshAuthorizationNotDispatched) {
                            opaqueJournal.retireUnsentFreshAuthorization(
                                    expectedBinding, ticket, failure);
                            certainFreshRejection = true;
                            certainExplicitNotDispatched = true;
                        }
                    }
                } catch (ViewerPlaybackJournal.JournalException safeConcurrentChange) {
                    certainFreshRejection = false;
                }
                // A confirmed receipt that is denied is also certain when the journal still holds
                // exactly that confirmed record, no license is pending, the pulse is absent or
                // confirmed, and the binding and scope are unchanged.
                if (!certainFreshRejection && pendingConfirmedReceipt
                        && authorization != null && expectedBinding != null
                        && opaqueJournal != null && opened != null) {
                    try {
                        if (current(epoch, sessionRevision)
                                && exception instanceof ViewerPlaybackClient.Failure
                                && ((ViewerPlaybackClient.Failure) exception).kind
                                        == ViewerPlaybackClient.Kind.DENIED) {
                            ViewerPlaybackJournal.Authorization recorded =
                                    opaqueJournal.authorization(expectedBinding,
                                            episode, authorization.drmType,
                                            authorization.releaseLanguage);
                            if (recorded != null
                                    && recorded.status == ViewerPlaybackJournal.Status.CONFIRMED
                                    && authorization.idempotencyKey.equals(recorded.idempotencyKey)
                                    && authorization.playbackSessionID.equals(
                                            recorded.playbackSessionID)
                                    && opaqueJournal.pendingLicense(expectedBinding,
                                            authorization.playbackSessionID) == null) {
                                ViewerPlaybackJournal.Pulse rejectedPulse =
                                        opaqueJournal.pulse(expectedBinding,
                                                authorization.playbackSessionID);
                                certainFreshRejection = (rejectedPulse == null
                                        || rejectedPulse.status
                                                == ViewerPlaybackJournal.Status.CONFIRMED)
                                        && expectedBinding.equals(opened.binding())
                                        && current(epoch, sessionRevision);
                            }
                        }
                    } catch (Exception safeConcurrentChange) {
                        certainFreshRejection = false;
                    }
                }
                // Unresolved failures on unconfirmed tickets mark the authorization unknown, so
                // the next start must recover it explicitly.
                if (!certainFreshRejection && authorization != null && expectedBinding != null
                        && authorization.status != ViewerPlaybackJournal.Status.CONFIRMED) {
                    try {
                        AndroidPlaybackJournal.open(host).markAuthorizationUnknown(
                                expectedBinding, authorization.idempotencyKey);
                    } catch (Exception safeConcurrentChange) {
                    }
                }
                if (opened != null) opened.close();
                final boolean unresolved = !certainFreshRejection;
                // A certain DENIED or NOT_FOUND on a sent request lets the main thread fall back
                // to the first episode.
                final boolean freshAccountConflict = certainFreshRejection
                        && !certainExplicitNotDispatched
                        && exception instanceof ViewerPlaybackClient.Failure
                        && (((ViewerPlaybackClient.Failure) exception).kind
                                == ViewerPlaybackClient.Kind.DENIED
                        || ((ViewerPlaybackClient.Failure) exception).kind
                                == ViewerPlaybackClient.Kind.NOT_FOUND);
                // Coin and reward offers are probed only after a certain, sent denial, to decide
                // what the locked screen offers.
                final LockedUnlockSummary unavailableUnlockSummary = !unresolved
                        && !certainExplicitNotDispatched
                        && exception instanceof ViewerPlaybackClient.Failure
                        && ((ViewerPlaybackClient.Failure) exception).kind
                                == ViewerPlaybackClient.Kind.DENIED
                        && current(epoch, sessionRevision)
                        ? probeLockedUnlockSummary(episode, epoch, sessionRevision)
                        : null;
                // An unsent request reads as unavailable. A probe showing the episode already
                // playable reads as playable-ready; anything else maps through failureMessage.
                final int message = certainExplicitNotDispatched
                        ? R.string.native_playback_unavailable
                        : unavailableUnlockSummary != null
                                && unavailableUnlockSummary.isPlayable()
                                ? R.string.native_playback_playable_ready
                                : failureMessage(exception);
                ui.post(() -> resolveDenialIfCurrent(epoch, sessionRevision, unresolved,
                        freshAccountConflict, episode, unavailableUnlockSummary, message));
            } finally {
                if (admission != null) admission.close();
                if (payment != null) payment.close();
            }
        });
    }

    /**
     * Shows the recover prompt for a start that needs explicit recovery, if it is still current.
     */
    private void recoverOriginalIfCurrent(long epoch, long factRevision) {
        if (current(epoch, factRevision)) {
            busy = false;
            render(R.string.native_playback_recover_original);
        }
    }

    /**
     * Scope check handed to the progress coordinator; it is the plain current() test.
     */
    private boolean isCurrentBeforeStart(long epoch, long factRevision) {
        return current(epoch, factRevision);
    }

    /**
     * Ends a reward start that cannot run in an embedded card.
     */
    private void unavailableIfCurrent(long epoch, long factRevision) {
        if (current(epoch, factRevision)) {
            busy = false;
            render(R.string.native_playback_unavailable);
        }
    }

    /**
     * Scope check handed to the reward owner verification client; it is the plain current() test.
     */
    private boolean isCurrentAfterStart(long epoch, long factRevision) {
        return current(epoch, factRevision);
    }

    /**
     * Records a reward session that already played, without a player, and shows the
     * previous-playback message; the catalog still loads so episode navigation works.
     */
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

    /**
     * Clears busy and switches to the first episode from the intent hint.
     */
    private void firstEpisodeIfCurrent(long epoch, long factRevision) {
        if (current(epoch, factRevision)) {
            busy = false;
            playFirstEpisode();
        }
    }

    /**
     * Records a session whose final save already completed. The position sits at the end, so
     * controls show it as ended, and the catalog loads for navigation.
     */
    private void endedIfCurrent(
            long epoch,
            long factRevision,
            ViewerPlayback.Session confirmed,
            String factPair) {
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

    /**
     * Applies a failed start on the main thread: the unknown flag, a first-episode fallback, or
     * the locked summary and message. When the store or unlock path asked for it, the paywall
     * opens on a later turn.
     */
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
            // Falls back to the first episode only when the selected one differs from it;
            // otherwise the denial is shown.
            if (rejectedResume
                    && getIntent().getStringExtra("recommendation.first_episode") != null
                    && !selected.equals(getIntent().getStringExtra("recommendation.first_episode"))) {
                playFirstEpisode();
            } else {
                // The summary is kept only when it actually offers coin or reward options.
                lockedUnlockSummary = resolvedUnlock != null && resolvedUnlock.hasUnlockOptions()
                        ? resolvedUnlock : null;
                render(message);
                if (showUnlockOptionsOnDenial && lockedUnlockSummary != null) {
                    showUnlockOptionsOnDenial = false;
                    // Open the paywall on a later main-loop turn.
                    ui.post(() -> {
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
     * Runs on the worker. Each probe is best effort, and the reward probe runs only if rewards are
     * configured and the start is still current. Returns null when neither offer was obtained.
     */
    private LockedUnlockSummary probeLockedUnlockSummary(String selected, long epoch, long factRevision) {
        ViewerCoinUnlock.Offer coinOffer = null;
        try (ViewerCoinUnlockClient coinProbe = new ViewerCoinUnlockClient(
                BuildConfig.CATALOG_API_BASE_URL,
                new AndroidSessionStore(host).favoriteSessionProvider(),
                () -> current(epoch, factRevision),
                releaseLanguage)) {
            coinOffer = coinProbe.offer(selected);
        } catch (Exception ignored) {
            // A failed coin probe leaves the coin offer absent.
        }

        ViewerReward.Offer rewardOffer = null;
        if (rewardConfigured() && current(epoch, factRevision)) {
            try (ViewerRewardClient rewardProbe = new ViewerRewardClient(
                    BuildConfig.CATALOG_API_BASE_URL,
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

    /**
     * Consumes the first-episode hint, makes it the selected episode and starts it fresh from 0.
     * Callers only reach here after checking that the hint is present.
     */
    private void playFirstEpisode() {
        String first = getIntent().getStringExtra("recommendation.first_episode");
        getIntent().removeExtra("recommendation.first_episode");
        episodeID = first;
        getIntent().putExtra("native.episode", episodeID);
        startAtBeginning = true;
        begin(false, true);
    }

    /**
     * Restarts the selected episode from 0 with explicit recovery. Setting restartAttempted stops
     * stopped and render from scheduling another automatic recovery.
     */
    private void restartSelectedEpisode() {
        restartAttempted = true;
        startAtBeginning = true;
        wantsPlay = true;
        begin(true, false);
    }

    /**
     * Queues one automatic explicit recovery. It runs only if, on the next main-loop turn, the
     * page is still current, idle and without a player.
     */
    private void schedulePlaybackRecovery() {
        restartAttempted = true;
        long epoch = generation.get();
        long factRevision = SessionPairChanges.revision();
        ui.post(() -> {
            if (current(epoch, factRevision) && !busy && player == null) {
                begin(true, false);
            }
        });
    }

    /**
     * Re-checks every 100 ms while a purchase settles, showing the loading text, and gives up when
     * the page hides or the epoch moves. Once the purchase clears, the normal resume flow runs.
     */
    private void waitForPurchase(long epoch) {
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

    /**
     * Hands the current progress coordinator over for a final save. The save counts as reliable
     * only if playback was eligible and its keys could be retired. Afterwards the coordinator and
     * reader are unpublished; the client is unpublished too when a save was produced.
     */
    private void captureFinal(boolean ended) {
        ViewerProgressCoordinator coordinator = progressOwner;
        if (coordinator == null) {
            return;
        }
        // For HLS, continuity of the visible session is enough; key readiness and video DRM are
        // not required.
        boolean continuityOnly = !ended && hlsSession() && visible && !closing && !busy
                && !unknown && player != null && session != null && grant != null && grant.active();
        boolean eligible = continuityOnly || (visible && !closing && !busy && !unknown && player != null
                && session != null && grant != null && grant.active() && playbackKeysReady() && videoProtected);
        // HLS fragments are retired before the save, so no further fragment fetch is charged to
        // this session.
        if (hlsSession() && client != null) {
            client.retireHlsFragments();
        }
        // Clear and HLS sessions count as retired at once; Widevine only when its callback can
        // retire while idle.
        boolean retired = clearSession()
                || hlsSession()
                || callback != null && callback.tryRetireIfIdle();
        boolean safe = eligible && retired;
        // The saved position is the full duration when ended, 0 without a player, and otherwise
        // the player position clamped to the duration. For example, ended on a 90000 ms episode
        // saves 90000.
        long candidate = session == null ? 0L
                : ended ? session.durationMs
                : player == null ? 0L
                : Math.max(0L, Math.min(session.durationMs, player.getCurrentPosition()));
        if (retired && player != null && session != null) {
            rememberPosition(candidate);
        }
        ViewerProgressCoordinator.FinalSave save = coordinator.retireForFinal(candidate, safe);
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
            // A full FINAL_SAVES queue closes the save immediately instead of running it.
            FINAL_SAVES.execute(save);
        } catch (RejectedExecutionException rejected) {
            save.close();
        }
    }

    /**
     * Polls every 100 ms until the final save and the global pending flag clear, then records an
     * UNKNOWN outcome as unknown. For a plain wait it continues the resume flow; after an ended
     * item it auto-advances if allowed.
     */
    private void waitForFinal(long epoch, boolean advanceAfter) {
        if (!visible || closing || generation.get() != epoch) {
            return;
        }
        ViewerProgressCoordinator.FinalSave save = finalSave;
        if (save != null && !save.finished() || ViewerProgressCoordinator.finalPending()) {
            render(R.string.native_playback_loading);
            ui.postDelayed(() -> waitForFinal(epoch, advanceAfter), 100L);
            return;
        }
        if (save != null && save.outcome() == ViewerProgressCoordinator.FinalSave.Outcome.UNKNOWN) {
            unknown = true;
        }
        finalSave = null;
        // The status reflects the wait's purpose: unknown, ended, or ready to retry.
        render(unknown ? R.string.native_playback_unknown
                : advanceAfter ? R.string.native_playback_ended : R.string.native_playback_grant_required);
        if (!advanceAfter && resumeEpisodeFlow()) {
            return;
        }
        if (advanceAfter && autoNext && !unknown) {
            advance(true);
        }
    }

    /**
     * Handles the end of an item: reports completion, saves the final at the full duration, tears
     * the player down, and waits for the save before advancing. A heartbeat still in flight at
     * this moment leaves the state unknown.
     */
    private void itemEnded() {
        recreationState = null;
        observePlayback("video_complete", null);
        boolean inFlight = busy;
        captureFinal(true);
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
     * Maps playback client failures to status texts; any other exception, and kinds not listed,
     * read as unknown.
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

    /**
     * Builds playback for a confirmed session on the main thread: grant, output guard, optional
     * Widevine callback, the ExoPlayer and its listeners, fault containment, and the media source.
     * It then seeks and prepares. It throws if the output guard refuses at bind time, and begin
     * then stops the page.
     */
    private void preparePlayer(ViewerPlaybackClient actual, ViewerPlayback.Session confirmed,
            ViewerPlayback.Delivery delivery, long epoch, long revision, boolean explicit,
            PlaybackOutputPolicy outputPolicy, String quality) throws Exception {
        String owner = binding;
        // The grant has two fences. The first only checks current(). The second also checks that
        // the client still reports the same binding; when ownership is lost, it posts a
        // front-of-queue stop and reports false.
        grant = new ProtectedMediaSource.Grant(delivery, confirmed.expiresAtMillis,
                () -> current(epoch, revision),
                // The pair fence holds while this session's binding still owns the surface;
                // otherwise the lease was lost and the stop below is posted.
                () -> isCurrentPlaybackOwner(epoch, revision, owner, actual) || !ui.postAtFrontOfQueue(() -> {
                    // The lease was lost while this session still owns the surface.
                    if (current(epoch, revision) && Objects.equals(owner, binding)) {
                        actual.close();
                        stopped(R.string.native_playback_unknown, true);
                    }
                }),
                confirmed.playbackSessionID, outputPolicy);
        ProtectedMediaSource.Grant lease = grant;
        // The output guard stays in scope only while this grant is installed and active. Any guard
        // change it reports stops playback as unavailable.
        outputGuard = new PlaybackOutputGuard(host, video, watermark,
                () -> current(epoch, revision) && grant == lease && lease.active(),
                (reason, blocked) -> ui.postAtFrontOfQueue(() -> {
                    if (current(epoch, revision)) {
                        stopped(R.string.native_playback_unavailable, false);
                    }
                }));
        outputGuard.bind(outputPolicy);
        if (!outputGuard.allowed()) {
            throw new IOException("Current output protection unavailable");
        }
        // Reset so an HLS session waits for its own first key.
        hlsKeyConfirmed = false;

        // Only Widevine sessions need a license callback; clear and HLS sessions carry their own keys.
        WidevinePlaybackCallback drm = null;
        // Widevine sessions get a license callback: confirmation posts maybePlay, and failure
        // posts an unconfirmed stop.
        if (!clearSession() && !hlsSession()) {
            drm = new WidevinePlaybackCallback(actual, journal, binding, confirmed.playbackSessionID,
                    () -> current(epoch, revision) && grant == lease && lease.active(), explicit,
                    new WidevinePlaybackCallback.Listener() {
                        @Override
                        public void confirmed() {
                            ui.post(() -> {
                                if (current(epoch, revision)) {
                                    maybePlay();
                                }
                            });
                        }

                        @Override
                        public void failed() {
                            ui.postAtFrontOfQueue(() -> {
                                if (current(epoch, revision)) {
                                    stopped(R.string.native_playback_unknown, true);
                                }
                            });
                        }
                    });
        }
        callback = drm;

        // Only HLS sessions in automatic quality get the quick-start tuning below.
        boolean startupAuto = hlsSession() && "auto".equals(quality);
        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(this);
        if (startupAuto) {
            // A modest initial estimate and short startup buffer let automatic HLS start quickly.
            playerBuilder.setBandwidthMeter(new DefaultBandwidthMeter.Builder(this)
                    .setInitialBitrateEstimate(1400000L).build());
            playerBuilder.setLoadControl(new DefaultLoadControl.Builder()
                    .setBufferDurationsMsForStreaming(50000, 50000, 500, 2000).build());
        }
        ExoPlayer created = playerBuilder.build();
        // Embedded previews repeat their item; the grant is told that replay is expected.
        if (container != null) {
            // Embedded previews loop the same item.
            grant.enablePreviewReplay();
            created.setRepeatMode(Player.REPEAT_MODE_ONE);
        }
        // Quality starts on the automatic policy; a saved manual quality is applied once tracks
        // appear.
        created.setTrackSelectionParameters(
                PlaybackQualityPolicy.apply(created.getTrackSelectionParameters(), "auto"));
        pendingSavedQuality = quality;
        manualQuality = false;
        playbackTelemetry = new PlaybackTelemetry(SystemClock.elapsedRealtime());
        player = created;
        video.setPlayer(created);
        syncLastEpisodeLoop();
        syncSubtitleSafety();
        // Starts the track discovery deadline for this player.
        trackState.begin(SystemClock.elapsedRealtime(), hlsSession());
        // The player never starts on its own. maybePlay sets playWhenReady only after every check
        // passes.
        created.setPlayWhenReady(false);
        created.setPlaybackSpeed(speed);
        // Keeps the format actually decoded for video, which playback observations report.
        created.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoInputFormatChanged(AnalyticsListener.EventTime time, Format format,
                    DecoderReuseEvaluation evaluation) {
                if (current(epoch, revision) && player == created) {
                    decodedVideo = format;
                }
            }
        });
        created.addListener(new Player.Listener() {
            // Per-player flag, so video_start is reported once per player.
            boolean uiObservedStart;

            @Override
            public void onIsPlayingChanged(boolean playing) {
                // The first real playing state reports video_start and re-enables one automatic
                // recovery for a later failure.
                if (playing && !uiObservedStart && current(epoch, revision) && player == created
                        && grant == lease && lease.active()) {
                    restartAttempted = false;
                    uiObservedStart = true;
                    observePlayback("video_start", null);
                }
                if (current(epoch, revision) && player == created) {
                    observeRewardPlayback(playing, epoch, revision);
                }
            }

            @Override
            public void onMediaItemTransition(MediaItem item, int reason) {
                // A repeat transition means the looping item finished a pass, so the bookmark
                // records the full duration.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT && current(epoch, revision)
                        && player == created) {
                    rememberPosition(confirmed.durationMs);
                }
            }

            @Override
            public void onRenderedFirstFrame() {
                if (!current(epoch, revision) || player != created) {
                    return;
                }
                // Only the first frame of this telemetry records startup intervals; later calls
                // still bookmark and notify.
                long frameAt = SystemClock.elapsedRealtime();
                boolean initialFrame = playbackTelemetry != null && playbackTelemetry.firstFrameMs() < 0L;
                if (playbackTelemetry != null) {
                    playbackTelemetry.firstFrame(frameAt);
                }
                if (BuildConfig.DEBUG && initialFrame) {
                    Log.i("NativePlaybackQoE", "event=startup episode=" + confirmed.episodeID
                            + " total_ms=" + elapsed(startupRequestedAt, frameAt)
                            + " position_ms=" + created.getCurrentPosition()
                            + " authorization_ms=" + elapsed(startupRequestedAt, startupAuthorizedAt)
                            + " delivery_ms=" + elapsed(startupAuthorizedAt, startupDeliveryAt)
                            + " player_prepare_ms=" + elapsed(startupDeliveryAt, startupPreparedAt)
                            + " first_object_ms=" + elapsed(startupPreparedAt, startupFirstObjectAt)
                            + " first_segment_ms=" + elapsed(startupPreparedAt, startupFirstSegmentAt)
                            + " manifest_to_frame_ms=" + elapsed(startupPreparedAt, frameAt));
                }
                // After a frame shows, the first-episode hint has served its purpose and is
                // dropped.
                getIntent().removeExtra("recommendation.first_episode");
                rememberPosition(created.getCurrentPosition());
                if (poster != null) {
                    poster.clear();
                }
                if (hostVideoFrame != null) {
                    hostVideoFrame.run();
                }
                // For rewards, the first frame allows the start confirmation in
                // observeRewardPlayback.
                if (rewardFirst != null) {
                    rewardFrameRendered = true;
                    observeRewardPlayback(created.isPlaying(), epoch, revision);
                }
            }

            // Every track change is re-validated: discovery state, the saved quality, the manual
            // quality, DRM of the selected video and the audio and text preferences. Only then
            // does maybePlay get a chance.
            @Override
            public void onTracksChanged(Tracks selected) {
                if (!current(epoch, revision) || player != created) {
                    return;
                }
                UiObservations.tracks(host, dramaID, confirmed, selected);
                boolean wasWaiting = trackState.waiting();
                // HLS sessions also wait until the subtitles named by the delivery appear among
                // the tracks.
                boolean subtitlePending = hlsSession()
                        && ViewerSelectedTrackBinding.subtitlePending(confirmed.delivery.selectedTracks, selected);
                boolean discoveryPending = selected.getGroups().isEmpty() || subtitlePending;
                ViewerPlaybackTrackState.State state = trackState.observe(discoveryPending,
                        discoveryPending || originalAudioSafe(selected), SystemClock.elapsedRealtime());
                // A conflicting track set or a discovery timeout ends playback as unavailable.
                if (state == ViewerPlaybackTrackState.State.CONFLICT
                        || state == ViewerPlaybackTrackState.State.TIMED_OUT) {
                    stopped(R.string.native_playback_unavailable, false);
                    return;
                }
                // While discovery waits, video is treated as unprotected and the player stays
                // paused.
                if (state == ViewerPlaybackTrackState.State.WAIT) {
                    // Hold playback until the delivered tracks are fully discovered.
                    videoProtected = false;
                    created.pause();
                    video.setKeepScreenOn(false);
                    // Overrides and preference state are reset on entering the wait, or when
                    // preferences were already bound, so they are re-applied against the final
                    // tracks.
                    if (!wasWaiting || !preferenceGroups.isEmpty()) {
                        trackRevision++;
                        trackChoicePending = false;
                        preferenceGroups.clear();
                        preferenceSupport.clear();
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        created.setTrackSelectionParameters(created.getTrackSelectionParameters().buildUpon()
                                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                .clearOverridesOfType(C.TRACK_TYPE_TEXT).build());
                    }
                    render(R.string.native_playback_buffering);
                    return;
                }
                applySavedQuality(created, selected);
                // A manual quality survives only if one of its video override tracks is still
                // present and supported; otherwise selection returns to automatic.
                if (manualQuality) {
                    // Drop a manual quality choice whose tracks are no longer playable.
                    boolean overrideAvailable = false;
                    for (TrackSelectionOverride override
                            : created.getTrackSelectionParameters().overrides.values()) {
                        if (override.getType() != C.TRACK_TYPE_VIDEO) {
                            continue;
                        }
                        for (Tracks.Group group : selected.getGroups()) {
                            if (!group.getMediaTrackGroup().equals(override.mediaTrackGroup)) {
                                continue;
                            }
                            for (int index : override.trackIndices) {
                                if (index < group.length && group.isTrackSupported(index)) {
                                    overrideAvailable = true;
                                }
                            }
                        }
                    }
                    if (!overrideAvailable) {
                        manualQuality = false;
                        created.setTrackSelectionParameters(created.getTrackSelectionParameters().buildUpon()
                                .clearOverridesOfType(C.TRACK_TYPE_VIDEO).build());
                    }
                }
                // Widevine sessions must select Widevine video; clear and HLS sessions must select clear video.
                boolean hasVideo = false;
                boolean safe = true;
                // Checks every selected video track. A Widevine session needs Widevine scheme data
                // in the format; clear and HLS sessions need no DRM init data at all.
                for (Tracks.Group group : selected.getGroups()) {
                    if (group.getType() != C.TRACK_TYPE_VIDEO) {
                        continue;
                    }
                    for (int i = 0; i < group.length; i++) {
                        if (!group.isTrackSelected(i)) {
                            continue;
                        }
                        hasVideo = true;
                        Format format = group.getTrackFormat(i);
                        boolean widevine = false;
                        if (format.drmInitData != null) {
                            for (int n = 0; n < format.drmInitData.schemeDataCount; n++) {
                                if (C.WIDEVINE_UUID.equals(format.drmInitData.get(n).uuid)) {
                                    widevine = true;
                                }
                            }
                        }
                        safe = safe && (!clearSession() && !hlsSession()
                                ? widevine
                                : format.drmInitData == null);
                    }
                }
                // Without any selected video track, videoProtected stays false and playback waits;
                // a selected track that fails the check stops it.
                videoProtected = hasVideo && safe;
                if (hasVideo && !safe) {
                    stopped(R.string.native_playback_unavailable, false);
                    return;
                }
                // Audio and text preferences are re-applied only when their track groups or
                // support flags changed, or discovery just finished.
                List<TrackGroup> observed = trackGroups(selected);
                List<Boolean> supported = new ArrayList<>();
                for (Tracks.Group group : selected.getGroups()) {
                    if (group.getType() != C.TRACK_TYPE_AUDIO && group.getType() != C.TRACK_TYPE_TEXT) {
                        continue;
                    }
                    for (int i = 0; i < group.length; i++) {
                        supported.add(group.isTrackSupported(i));
                    }
                }
                if (wasWaiting || !observed.equals(preferenceGroups) || !supported.equals(preferenceSupport)) {
                    preferenceGroups = observed;
                    preferenceSupport = supported;
                    trackRevision++;
                    trackChoicePending = false;
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    applyTrackPreferences(created, selected);
                }
                // applyTrackPreferences may have stopped playback and released this player.
                if (player != created) {
                    return;
                }
                // English subtitles get their own sizing rule in syncSubtitleSafety.
                englishSubtitleActive = PlaybackSubtitleSizer.isEnglishTrackSelected(selected);
                syncSubtitleSafety();
                render(wantsPlay ? R.string.native_playback_buffering : R.string.native_playback_paused);
                maybePlay();
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (!current(epoch, revision) || player != created) {
                    return;
                }
                if (playbackTelemetry != null) {
                    playbackTelemetry.buffering(state == Player.STATE_BUFFERING, SystemClock.elapsedRealtime());
                }
                if (BuildConfig.DEBUG) {
                    Log.i("NativePlaybackQoE", "event=state episode=" + confirmed.episodeID + " state=" + state);
                }
                // READY plays only when discovery is complete, the audio check passes and video is
                // protected. Otherwise the player pauses or the page stops.
                if (state == Player.STATE_READY) {
                    if (trackState.waiting()) {
                        created.pause();
                        render(R.string.native_playback_buffering);
                        return;
                    }
                    if (!originalAudioSafe(created.getCurrentTracks())) {
                        stopped(R.string.native_playback_unavailable, false);
                        return;
                    }
                    if (!videoProtected) {
                        stopped(R.string.native_playback_unavailable, false);
                        return;
                    }
                    maybePlay();
                } else if (state == Player.STATE_BUFFERING) {
                    render(R.string.native_playback_buffering);
                } else if (state == Player.STATE_ENDED && trackState.bound()) {
                    itemEnded();
                }
            }

            // Any player error is treated as an unconfirmed stop, which may trigger one automatic
            // recovery.
            @Override
            public void onPlayerError(PlaybackException error) {
                if (current(epoch, revision) && player == created) {
                    stopped(R.string.native_playback_unknown, true);
                }
            }
        });

        // Fault containment gets this player's ownership, output and media checks, plus a release
        // action that closes the Widevine callback and the client.
        WidevinePlaybackCallback capturedDrm = callback;
        BooleanSupplier owned = () -> current(epoch, revision) && player == created && grant == lease;
        BooleanSupplier outputAllowed = () -> outputGuard != null && outputGuard.allowed();
        BooleanSupplier mediaSafe = () -> playbackKeysReady() && trackState.bound() && videoProtected
                && originalAudioSafe(created.getCurrentTracks())
                && ViewerSelectedTrackBinding.selectedSafe(delivery, created.getCurrentTracks());
        Runnable release = () -> {
            if (capturedDrm != null) {
                capturedDrm.close();
            }
            actual.close();
        };
        Consumer<MediaFaultContainment.Reason> onFault = reason -> {
            if (current(epoch, revision) && player == created) {
                if (BuildConfig.DEBUG) {
                    Log.i("PlaybackRelease", "media fault reason=" + reason);
                }
                stopped(R.string.native_playback_unknown, true);
                // The fault-specific text replaces the generic unknown text that stopped just
                // rendered.
                status.setText(MediaFaultContainment.message(this, pageLanguage, reason));
            }
        };
        mediaFault = new MediaFaultContainment(video, created, lease, owned, outputAllowed, mediaSafe, release,
                onFault);

        // HLS media, keys and segments are fetched through the playback client for this session. A
        // startup warmup may already hold the opening segments and key.
        if (hlsSession()) {
            // Trailing slashes are stripped from the API base, so "/" and "//" endings both yield
            // the bare base.
            String base = BuildConfig.CATALOG_API_BASE_URL.replaceAll("/+$", "");
            startupWarmup = new HlsStartupWarmup(confirmed, position, base,
                    name -> {
                        markHlsObject(name);
                        return actual.hlsMedia(confirmed.playbackSessionID, name);
                    }, keyID -> actual.hlsKey(confirmed.playbackSessionID, keyID));
            // Prefer a key the warmup already fetched; otherwise ask the service.
            HlsKeyDataSource.Fetcher fetcher = id -> {
                try {
                    HlsStartupWarmup warm = startupWarmup;
                    // A key taken from the warmup is used once; otherwise the service is asked.
                    // Either way, keys are now ready and maybePlay is posted.
                    byte[] key = warm == null ? null : warm.takeKey(confirmed, id);
                    if (key == null) {
                        key = actual.hlsKey(confirmed.playbackSessionID, id);
                    }
                    hlsKeyConfirmed = true;
                    ui.post(() -> {
                        if (current(epoch, revision) && grant == lease) {
                            maybePlay();
                        }
                    });
                    return key;
                } catch (ViewerPlaybackClient.Failure denied) {
                    throw new IOException("HLS key unavailable", denied);
                }
            };
            created.setMediaSource(ProtectedMediaSource.hlsAes(lease, base, delivery.hlsKeyID, fetcher, name -> {
                try {
                    markHlsObject(name);
                    return actual.hlsMedia(confirmed.playbackSessionID, name);
                } catch (ViewerPlaybackClient.Failure denied) {
                    throw new IOException("HLS media unavailable", denied);
                }
            }, delivery.selectedTracks, (name, limit, cancellation) -> {
                // Segments owned by the startup warmup are served from it, not prefetched again.
                HlsStartupWarmup warm = startupWarmup;
                if (warm != null && warm.ownsSegment(confirmed, name)) {
                    return null;
                }
                try {
                    return actual.prefetchHlsFragment(confirmed.playbackSessionID, name, limit, cancellation);
                } catch (ViewerPlaybackClient.Failure denied) {
                    throw new IOException("HLS prefetch unavailable", denied);
                }
            }, new ProtectedMediaSource.HlsOpeningCache() {
                @Override
                public byte[] take(String name) {
                    HlsStartupWarmup warm = startupWarmup;
                    return warm == null ? null : warm.take(confirmed, name);
                }

                @Override
                public boolean owns(String name) {
                    HlsStartupWarmup warm = startupWarmup;
                    return warm != null && warm.ownsSegment(confirmed, name);
                }
            }));
        } else {
            // Clear and Widevine sessions use the shared media runtime with this grant and
            // callback.
            created.setMediaSource(NativePlaybackMediaRuntime.source(created, confirmed, lease, callback));
        }
        startupPreparedAt = SystemClock.elapsedRealtime();
        // Seeks to the installed position, capped at the session's duration.
        created.seekTo(Math.min(position, confirmed.durationMs));
        created.prepare();
        render(R.string.native_playback_buffering);
        // Starts the position ticker and schedules the first heartbeat right after prepare.
        ui.post(tick);
        scheduleHeartbeat();
    }

    /**
     * True while the navigation is current and the client still reports the binding this session
     * was prepared for. binding() may throw, and the exception passes to the caller.
     */
    boolean isCurrentPlaybackOwner(long navigation,
            long observedRevision,
            String self,
            ViewerPlaybackClient owner) throws Exception {
        return current(navigation, observedRevision) && self.equals(owner.binding());
    }

    /**
     * Its two longs are the navigation epoch and the pair revision passed to current(). A blocking
     * change stops playback, and the guard's reason text then replaces the status.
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

    /**
     * True while the navigation is current and the given lease is still active.
     */
    boolean isLeaseCurrent(long navigation,
            long epoch,
            ProtectedMediaSource.Grant lease) {
        return current(navigation, epoch) && lease.active();
    }

    /**
     * Applies the user's play or pause wish, but only when every gate passes: tab visible, output
     * allowed, tracks bound, idle, keyed, video protected and READY. Failing the track checks at
     * this point stops playback. Reward sessions are armed on the worker first.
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
        // Admitted playback supersedes any recreation checkpoint.
        recreationState = null;
        // The reward visit must be armed in the journal before the first play. busy stays true
        // until arming returns, and maybePlay then runs again.
        if (wantsPlay && rewardFirst != null && !rewardFirst.isArmed()) {
            ViewerRewardCoordinator.FirstPlayback owner = rewardFirst;
            busy = true;
            ViewerRewardJournal journal = rewardPlaybackJournal;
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
                    ui.postAtFrontOfQueue(() -> {
                        if (current(navigation, epoch)) {
                            stopped(R.string.native_playback_unknown, true);
                        }
                    });
                }
            });
            return;
        }
        // Keeps the screen on only while playing.
        player.setPlayWhenReady(wantsPlay);
        video.setKeepScreenOn(wantsPlay);
        render(wantsPlay ? R.string.native_playback_playing
                : R.string.native_playback_paused);
        publishHostWorkspaceReady();
    }

    /**
     * Milliseconds from first to later, or -1 when first was never set or later precedes it. For
     * example, elapsed(1000, 1600) is 600, and elapsed(2000, 1500) is -1.
     */
    private static long elapsed(long first, long later) {
        return first < 0L || later < first ? -1L : later - first;
    }

    /**
     * Called from data-source threads. It records the time of the first HLS object fetched and of
     * the first object whose name ends in ".ts".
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
     * Confirms a reward's first playback. It marks playback as observed once the visit is armed
     * and playing. When the owner agrees the start is due and a frame has rendered, it pauses,
     * records the start in the journal, starts the prepared reward pulse on the worker, refreshes
     * the grant with its delivery, and resumes through maybePlay.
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
        // Playback pauses while the start is recorded, so no viewing happens outside the confirmed
        // reward.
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
                    // Skips the result if the navigation, the reward owner or the grant changed
                    // meanwhile.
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
     * Flips the play wish. Pausing bookmarks and pauses at once, while playing goes through
     * maybePlay's checks. Embedded cards open a 120000 ms paused renewal window on pause and clear
     * it on play.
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
     * Embedded cards count as paused previews when hidden or paused by the user.
     */
    private boolean isPausedPreview() {
        return container != null && (!homeTabVisible || !wantsPlay);
    }

    /**
     * Returns -1 (stop renewing) without access, for rewards, or without an output guard.
     * Otherwise the schedule is derived from the rest of the pause window, the grant lifetime and
     * the output guard lifetime. Callers reach it with an active grant.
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
     * Replaces any pending heartbeat. Paused previews use their paused delay, and -1 schedules
     * nothing; playing sessions space heartbeats by the grant's remaining lifetime.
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

    /**
     * Completes a heartbeat: clears busy, reports or confirms the reward start, reschedules, and
     * gives maybePlay and any pending advance a chance to run.
     */
    private void finishHeartbeat(long navigation,
            long epoch,
            boolean rewardCandidate,
            boolean progressFinished) {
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

    /**
     * Sends a playback observation with the session, telemetry, decoded video format and quality
     * mode.
     */
    private void observePlayback(String type, String stage) {
        UiObservations.playback(host, type, dramaID, session,
                playbackTelemetry, decodedVideo, manualQuality, stage);
    }

    /**
     * Formats whole minutes and seconds and drops milliseconds. For example, 125000 gives "2:05",
     * and 3725000 gives "62:05" since hours are not split out.
     */
    private static String clock(long milliseconds) {
        long seconds = milliseconds / 1000L;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Builds the seek target for the seek controller from the current player, session, grant and
     * callback, and returns null if none can seek now. The target rechecks all of them, plus no
     * pending final save or purchase, before each seek.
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
                // Prefetch state is reset before seeking, so fetches for the old position are not
                // reused.
                observedGrant.resetPrefetch();
                observedPlayer.seekTo(positionMs);
                position = Math.max(0L,
                        Math.min(observedSession.durationMs, observedPlayer.getCurrentPosition()));
                rememberPosition(position);
            }
        };
        return target.current() ? target : null;
    }

    /**
     * A non-positive duration blanks the time text and marks seeking unavailable for
     * accessibility; otherwise the position is clamped and shown as position / duration.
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

    /**
     * Enables the seek bar only when the controller has a usable target, cancelling any drag
     * otherwise, then moves the thumb to the live position unless a drag is in progress.
     */
    private void syncSeekControls() {
        if (progress == null) {
            return;
        }
        boolean enabled = seekControls.enabled();
        progress.setEnabled(enabled);
        if (!enabled) {
            seekControls.cancel();
        }
        if (seekControls.touching()) {
            return; // Keep the user's thumb stable until release or cancellation.
        }
        ViewerPlaybackSeekController.Target exact = seekControls.currentTarget();
        long duration = exact == null ? 0L : exact.durationMs();
        long actual = exact == null ? 0L : exact.positionMs();
        progress.setProgress(ViewerPlaybackSeekController.progress(actual, duration));
        showSeekPosition(actual, duration);
    }

    /**
     * Redraws every control from current state for one status message. It sets titles, pause and
     * rail states, the locked unlock view, the authorize and recover buttons, next and wallet
     * entries, and the seek bar, and forwards loading or ready states to the embedded
     * presentation.
     */
    private void render(final int message) {
        if (status == null) {
            return;
        }
        lastStatusMessage = message;
        status.setText(words.getString(message));
        if (container == null) {
            // Standalone pages hide the status line while playing.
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
        // Uses the catalog's episode number once loaded, otherwise the number passed in the
        // intent.
        CatalogEpisode current = currentEpisode();
        int number = current == null
                ? EpisodePlaybackEntry.number(getIntent(), episodeID)
                : current.number;
        String epNum = EpisodePlaybackEntry.label(words, number, null);
        // A passed drama title keeps the title fixed and shows the episode label; otherwise the
        // catalog title takes over once known.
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
            // Standalone shows a play glyph only while paused and idle with a player; the video
            // gesture layer is announced as the pause action while playing.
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
        // Only standalone pages list episodes.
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
        // A pending final save or purchase blocks every wallet-touching button.
        boolean walletPending = finalSave != null || ViewerProgressCoordinator.finalPending()
                || ViewerCoinUnlockCoordinator.physicalPending();
        final LockedUnlockSummary unlock = lockedUnlockSummary;
        // The locked view shows only when idle without a player and with no pending wallet work,
        // and only when the summary belongs to the selected episode and offers options.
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
        // Authorize or recover is offered only after the first resume, with no player, no work and
        // no locked view.
        boolean canAuthorize = !firstResume && player == null && !busy
                && !walletPending
                && visible && !closing && !unlockVisible;
        // Unknown states and the recover prompt get the recover button instead of authorize.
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
        // After a playable-ready denial the button reads authorize; otherwise it reads retry.
        authorize.setText(words.getString(
                message == R.string.native_playback_playable_ready
                        ? R.string.native_playback_authorize
                        : R.string.ep11_playback_playback_retry));
        authorize.setEnabled(visible && !busy && !unknown && !walletPending);
        recover.setText(words.getString(container == null
                ? R.string.native_playback_retry_current
                : R.string.native_playback_recover_original));
        recover.setEnabled(visible && !busy && !walletPending);
        // Standalone pages that land on an unknown or recover state try one automatic recovery,
        // unless a checkpoint already exists to restore from.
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
        // Embedded cards map the message onto loading, ready or message presentations; the message
        // view also offers recovery when unknown, without a player, or on the recover prompt.
        if (embeddedPresentation != null) {
            embeddedPresentation.words(words);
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

  /**
   * Chooses the locked status text by priority: affordable coin plus ad, affordable coin, coin
   * plus ad, coin not affordable, debt, ad only, then generic options. For example, price 30,
   * wallet 50 and an available reward give the coin-and-ad text.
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

  /**
   * The locked screen shows one unlock button that opens the paywall; the secondary button stays
   * hidden.
   */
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

  /**
   * Opens the paywall and auto-loads its offers.
   */
  private void handlePrimaryUnlockClick() {
    showCoinPaywall(true);
  }

  /**
   * Same action as the primary unlock button.
   */
  private void handleSecondaryUnlockClick() {
    showCoinPaywall(true);
  }

  /**
   * Labels the paywall target from the catalog when the selected episode is loaded, otherwise from
   * the number and title passed in the intent.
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
   * Opens the coin and reward paywall for the selected episode. It first saves final progress and
   * drops the player and session. Every panel callback checks a scope that requires the same
   * panel, paywall epoch, navigation, episode, market and locale. autoLoad fetches offers
   * immediately.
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
    // New paywall epoch; closing this panel or opening another invalidates its scope.
    long owner = coinGeneration.incrementAndGet();
    long epoch = generation.get();
    long revision = SessionPairChanges.revision();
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
    // Each action keeps the larger of its text height and the minimum touch target height.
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
    // Dismissing the sheet by any means retires the paywall, unless a newer panel already replaced
    // it.
    coinDialog.setOnDismissListener(v -> {
      if (coinPanel == panel) {
        retireCoin();
      }
    });
    EpisodePlaybackSheet.show(coinDialog, panel);
    // Every 500 ms while in scope, refreshes the controls and notices a coin offer that expired
    // locally. Confirmation is disabled and a refresh is attempted after 1000 ms if
    // CoinOfferRefreshGate allows it.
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
    // Auto-loading also queues one reward load after the coin load, if rewards are configured.
    if (autoLoad) {
      autoLoadRewardPending = rewardConfigured();
      coinLoad(panel, scope);
    }
  }

  /**
   * Opens the coin or VIP store only when no coin, reward, purchase or final-save work is running.
   * The page then rebinds the episode on return.
   */
  private void openEpisodeStore(String target) {
    if (visible && !closing && !coinBusy && !rewardBusy && !coinPending
        && !ViewerCoinUnlockCoordinator.physicalPending() && !ViewerProgressCoordinator.finalPending()) {
      restoreCoinAfterStore = true;
      retireCoin();
      LiveStoreActivity.openFromEpisode(host, episodeID, target);
    }
  }

  /**
   * One-shot follow-up to a coin load. It loads the reward offer unless one exists, work is
   * running, or the coin offer already made the episode playable.
   */
  private void maybeAutoLoadReward(View panel, BooleanSupplier scope) {
    boolean collect = autoLoadRewardPending;
    autoLoadRewardPending = false;
    if (!collect || !scope.getAsBoolean() || !rewardConfigured() || coinBusy || rewardBusy
        || rewardPending || rewardOffer != null || (coinOffer != null && "PLAYABLE".equals(coinOffer.state))) {
      return;
    }
    rewardLoad(panel, scope);
  }

  /**
   * Reloads the coin offer on the worker. Old analytics and owner are closed first, and the new
   * owner is published under publicationLock. The panel shows a playable, pending, debt,
   * insufficient or ready-to-confirm state from the result.
   */
  private void coinLoad(View panel, BooleanSupplier scope) {
    if (!scope.getAsBoolean() || coinBusy || rewardBusy || ViewerProgressCoordinator.finalPending()
        || ViewerCoinUnlockCoordinator.physicalPending()) {
      return;
    }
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
            BuildConfig.CATALOG_API_BASE_URL, new AndroidSessionStore(host).favoriteSessionProvider(), scope, releaseLanguage);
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
          // mayPresent lets the owner refuse results that arrive too late.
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
            // A playable offer returns straight to playback; the exposure and reward follow-ups
            // are skipped.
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
          // Records the paywall exposure once, after layout, and only when the amounts are
          // actually on screen with a non-empty visible area for this still-fresh offer.
          if (!loaded.pending && "COIN_REQUIRED".equals(loaded.offer.state)) {
            panel.post(() -> {
              Rect bounds = new Rect();
              View amounts = panel.findViewById(R.id.coin_amounts);
              if (!scope.getAsBoolean() || coinOwner != actual || coinOffer != loaded.offer || coinPending
                  || !loaded.offer.fresh() || !panel.isShown() || panel.getWindowVisibility() != View.VISIBLE
                  || !amounts.isShown() || !amounts.getGlobalVisibleRect(bounds)
                  || bounds.width() <= 0 || bounds.height() <= 0
                  || !coinExposures.add(loaded.offer.offerID)) {
                return;
              }
              ViewerAnalyticsClient exposure = new ViewerAnalyticsClient(
                  BuildConfig.CATALOG_API_BASE_URL, new AndroidSessionStore(host).favoriteSessionProvider(), scope);
              coinAnalytics = exposure;
              UiObservations.observe(host, "paywall_view",
                  UiObservations.content(dramaID, episodeID, null, market));
              submitWork(() -> {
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
    // A rejected worker submission ends the load and shows the coin option as unavailable.
    if (loading == null) {
      autoLoadRewardPending = false;
      coinBusy = false;
      coinControls(panel);
      ((TextView) panel.findViewById(R.id.coin_state)).setText(
          words.getString(R.string.coin_unavailable));
    }
  }

  /**
   * Confirmation takes two taps. The first reveals the deadline, offer lifetime and terms and
   * scrolls the button into view; the second spends the coins on the worker. A fresh COIN_REQUIRED
   * offer and a loaded owner are required.
   */
  private void coinConfirm(View panel, BooleanSupplier scope) {
    ViewerCoinUnlock.Offer selected = coinOffer;
    ViewerCoinUnlockCoordinator actual = coinOwner;
    if (!scope.getAsBoolean() || coinBusy || coinPending || actual == null
        || selected == null || !selected.fresh() || !"COIN_REQUIRED".equals(selected.state)) {
      return;
    }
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
          // Read on the worker, so the main thread can tell whether an original request may still
          // be outstanding.
          boolean hasOriginal = actual.hasOriginal();
          ui.post(() -> {
            if (scope.getAsBoolean() && coinOwner == actual) {
              coinConfirmFailed(panel, actual, failure, hasOriginal);
            }
          });
      }
    });
    if (confirmation == null) {
      coinConfirmFailed(panel, actual, null, false);
    }
  }

  /**
   * Resolves a failed confirmation. The result stays pending only when an original request exists,
   * no certain rollback was reported, and the failure is not an authority failure. Otherwise the
   * owner and offer are dropped and the failure text shown; a pending text turns into unavailable,
   * since nothing is pending any more.
   */
  private void coinConfirmFailed(View panel, ViewerCoinUnlockCoordinator owner,
      Exception failure, boolean hasOriginal) {
    coinBusy = false;
    coinReviewed = false;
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
      if (text == R.string.coin_pending) {
        text = R.string.coin_unavailable;
      }
    }
    coinControls(panel);
    ((TextView) panel.findViewById(R.id.coin_state)).setText(words.getString(text));
  }


    /**
     * Asks the owner for the receipt of a pending purchase. Success returns to playback; an
     * authority failure drops the owner, offer and facts.
     */
    private void coinReceipt(View root, BooleanSupplier current) {
        final com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator actual = coinOwner;
        if (!current.getAsBoolean() || coinBusy || !coinPending || actual == null) return;
        coinBusy = true;
        coinControls(root);
        Future<?> reviewWork = submitWork(() -> {
            try {
                ViewerCoinUnlock.Result receipt = actual.receipt();
                ui.post(() -> {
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
                    if (!current.getAsBoolean() || coinOwner != actual) return;
                    coinBusy = false;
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
        if (reviewWork == null) {
            coinBusy = false;
            coinControls(root);
        }
    }

    /**
     * Leaves the paywall and restarts playback for the episode once no purchase or final save is
     * settling; unknown states restart through explicit recovery.
     */
    private void coinReturnToPlayback(View root, BooleanSupplier current, String message) {
        if (!current.getAsBoolean()
                || com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator.physicalPending()
                || com.drabedex.viewer.playback.ViewerProgressCoordinator.finalPending()) {
            return;
        }
        if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        retireCoin();
        begin(unknown, false);
    }

    /**
     * Shows price and wallet, a debt line only when the debt is not "0", and the deadline, offer
     * lifetime and terms texts.
     */
    private void coinFacts(View root, ViewerCoinUnlock.Offer offer) {
        TextView amounts = root.findViewById(R.id.coin_amounts);
        String facts = words.getString(R.string.ep11_playback_coins_amounts,
                offer.coinPrice, offer.walletAvailableCoins);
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

    /**
     * Fills every static paywall label from the current language resources. The reward status
     * reads checking or unavailable until an offer loads.
     */
    private void coinCopy(View root) {
        setText(root, R.id.coin_heading, words.getString(R.string.coin_heading));
        setText(root, R.id.coin_target, paywallTargetText(episodeID));
        setText(root, R.id.coin_other, words.getString(R.string.ep11_playback_recharge));
        setText(root, R.id.ep11_playback_vip, words.getString(R.string.ep11_playback_vip));
        setText(root, R.id.ep11_playback_store_note, words.getString(R.string.ep11_playback_store_prices));
        setText(root, R.id.ep11_playback_coin_heading, words.getString(R.string.ep11_playback_coins_heading));
        setText(root, R.id.coin_state, words.getString(R.string.ep11_playback_checking_options));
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
        if (rewardOffer == null) {
            setText(root, R.id.reward_state, words.getString(rewardConfigured()
                    ? R.string.ep11_playback_checking_options : R.string.reward_unavailable));
        }
        coinControls(root);
    }

    private void setText(View root, int id, String text) { ((TextView) root.findViewById(id)).setText(text); }

    /**
     * Blanks and hides the four offer-detail views.
     */
    private void coinClearFacts(View root) {
        for (int id : new int[]{R.id.coin_amounts, R.id.coin_deadline, R.id.coin_ttl,
                R.id.ep11_playback_coin_terms}) {
            setText(root, id, "");
            root.findViewById(id).setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes every coin and reward control from busy, pending and offer state. Confirm appears
     * only for a COIN_REQUIRED offer the wallet covers (for example wallet 30 and price 30) and
     * needs a fresh offer to be enabled.
     */
    private void coinControls(View root) {
        boolean progressBlocked =
                rewardBusy || com.drabedex.viewer.playback.ViewerProgressCoordinator.finalPending()
                || com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator
                        .physicalPending();
        boolean ready = !progressBlocked && !coinBusy && !coinPending;
        View load = root.findViewById(R.id.coin_load);
        load.setVisibility(coinOffer == null && !coinBusy && !coinPending ? View.VISIBLE : View.GONE);
        load.setEnabled(ready);
        View receipt = root.findViewById(R.id.coin_receipt);
        receipt.setVisibility(coinPending ? View.VISIBLE : View.GONE);
        receipt.setEnabled(!progressBlocked && !coinBusy && coinOwner != null);
        Button confirm = root.findViewById(R.id.coin_confirm);
        boolean availableOffer = coinOffer != null && "COIN_REQUIRED".equals(coinOffer.state)
                && new BigInteger(coinOffer.walletAvailableCoins)
                .compareTo(new BigInteger(coinOffer.coinPrice)) >= 0;
        confirm.setVisibility(availableOffer && !coinPending ? View.VISIBLE : View.GONE);
        confirm.setEnabled(ready && availableOffer && coinOffer.fresh());
        if (availableOffer) confirm.setText(coinReviewed
                ? words.getString(R.string.coin_confirm, coinOffer.coinPrice)
                : words.getString(R.string.native_playback_unlock_cta_coin, coinOffer.coinPrice));
        root.findViewById(R.id.coin_other).setEnabled(ready);
        root.findViewById(R.id.ep11_playback_vip).setEnabled(ready);
        rewardControls(root);
    }

    /**
     * Rewards count as configured when AdMob is set up or the controlled fixture is available for
     * this episode.
     */
    private boolean rewardConfigured() { return adMobConfigured() || controlledRewardFixture(); }

    private boolean adMobConfigured() {
        return com.drabedex.viewer.data.ViewerRewardClient.adMobConfigured("");
    }

    private boolean controlledRewardFixture() {
        return com.drabedex.viewer.ads.AdMobRewardPresenter
                .controlledFixtureAvailable(host, episodeID);
    }

    /**
     * Recomputes reward controls. Load shows when rewards are configured but nothing is ready to
     * show, receipt when a reward is pending or attempts exist, attempts when there is more than
     * one, and privacy when consent requires it.
     */
    private void rewardControls(View root) {
        boolean blocked = coinBusy || rewardBusy
                || com.drabedex.viewer.playback.ViewerProgressCoordinator.finalPending()
                || com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator
                        .physicalPending();
        boolean ready = rewardOwner != null && rewardOwner.mayStartPrepared(rewardOffer)
                && canPresentReward(rewardOffer);
        View load = root.findViewById(R.id.reward_load);
        load.setVisibility(rewardConfigured() && !ready && !rewardBusy ? View.VISIBLE : View.GONE);
        load.setEnabled(!blocked);
        setText(root, R.id.reward_load, words.getString(rewardPending
                ? R.string.ep11_playback_reward_retry : R.string.ep11_playback_ad_retry));
        View show = root.findViewById(R.id.reward_show);
        show.setEnabled(!blocked && !rewardPending && ready);
        View receipt = root.findViewById(R.id.reward_receipt);
        receipt.setVisibility(rewardPending || !rewardAttempts.isEmpty() ? View.VISIBLE : View.GONE);
        receipt.setEnabled(!blocked && rewardOwner != null);
        View attempts = root.findViewById(R.id.ep11_playback_reward_attempts);
        attempts.setVisibility(rewardAttempts.size() > 1 ? View.VISIBLE : View.GONE);
        attempts.setEnabled(!blocked && rewardOwner != null);
        setText(root, R.id.ep11_playback_reward_attempts, words.getString(R.string.ep11_playback_reward_attempts));
        View privacy = root.findViewById(R.id.reward_privacy);
        privacy.setVisibility(rewardConsent != null && rewardConsent.privacyRequired()
                ? View.VISIBLE : View.GONE);
        privacy.setEnabled(!blocked && rewardOwner != null);
    }

    /**
     * Reserves the owner for the privacy form, then retires the reward state and shows the consent
     * privacy options; when the form finishes, the SDK reservation is released and the reward
     * offer must be loaded again.
     */
    private void rewardPrivacy(View root, BooleanSupplier current) {
        com.drabedex.viewer.playback.ViewerRewardCoordinator actual = rewardOwner;
        if (!current.getAsBoolean() || rewardBusy || coinBusy || rewardConsent == null || actual == null
                || com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator
                        .physicalPending()) return;
        try {
            actual.reservePrivacy();
        } catch (Exception ignored) {
            return;
        }
        retireReward();
        rewardBusy = true;
        ((TextView) root.findViewById(R.id.reward_facts)).setText("");
        coinControls(root);
        try {
            rewardConsent.privacyOptions(() -> {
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
     * Loads the reward offer on the worker with a new owner published under publicationLock. A
     * pending reward checks its receipt at once unless this load was itself a retry; a PLAYABLE
     * state returns to playback.
     */
    private void rewardLoad(View root, BooleanSupplier current, boolean retryPending) {
        if (!current.getAsBoolean() || !rewardConfigured() || coinBusy || rewardBusy
                || com.drabedex.viewer.playback.ViewerProgressCoordinator.finalPending()
                || com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator
                        .physicalPending()) return;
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
                        BuildConfig.CATALOG_API_BASE_URL,
                        new AndroidSessionStore(host).favoriteSessionProvider(),
                        current);
                session = new com.drabedex.viewer.playback.ViewerRewardCoordinator(client,
                        com.drabedex.viewer.playback.AndroidRewardJournal.open(host),
                        episodeID, current);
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
                    if (current.getAsBoolean() && rewardOwner == observed && observed.mayPresent()) {
                        rewardBusy = false;
                        rewardPending = loaded.pending;
                        rewardOffer = loaded.offer;
                        rewardAttempts = loaded.attemptTimes;
                        observedRoot.findViewById(R.id.reward_facts).setVisibility(View.GONE);
                        // Picks the status: pending retry, a single available ad this client can
                        // present, daily limit, playable, or unavailable.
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
                        if (loaded.pending && !retryPending) rewardReceipt(observedRoot, current, -1, 0);
                        else if (("PLAYABLE".equals(loaded.offer.state))) coinReturnToPlayback(observedRoot, current, null);
                    }
                });
            } catch (Exception error) {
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
        if (rewardWork == null) {
            rewardBusy = false;
            setText(root, R.id.reward_state, words.getString(R.string.reward_unavailable));
            coinControls(root);
        }
    }

  /**
   * Shows a rewarded ad for the current offer once the owner reserves the SDK. Test placements use
   * the test presenter. Otherwise consent is obtained, the ad intent is begun on the worker, and
   * the AdMob presenter is loaded; a completed view checks the receipt up to 3 more times.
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

    // Test placements skip consent and the worker step; issued marks a pending reward, and
    // completed starts receipt polling.
    if (ViewerRewardClient.usesTestPlacement(offer.provider, offer.placementID)) {
      testRewardPresenter =
          new OvhTestRewardPresenter(
              host,
              owner,
              (issued, completed) -> {
                if (!valid.getAsBoolean() || rewardOwner != owner) return;
                testRewardPresenter = null;
                rewardBusy = false;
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
                if (completed) rewardReceipt(panel, valid, -1, 3);
              });
      testRewardPresenter.present(offer);
      return;
    }

    try {
      // Runs after consent resolves. Stale scope closes the owner, and refused consent releases
      // the SDK.
      RewardConsentManager.Listener afterConsent =
          consentReady -> {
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
                              // The reward stays pending unless the failure reports a certain
                              // rollback, because the ad intent may exist server-side.
                              rewardPending =
                                  !(e instanceof ViewerRewardClient.Failure)
                                      || !((ViewerRewardClient.Failure) e).certainRollback();
                              ((TextView) panel.findViewById(R.id.reward_state))
                                  .setText(words.getString(rewardFailure(e)));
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
                            // The reward is pending from the moment the intent exists, even before
                            // the ad loads.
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
                                        // Set when the SDK reports the reward earned; only an
                                        // earned, unfailed finish polls for the receipt.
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
            if (adWork == null) {
              owner.sdkFinished();
              rewardBusy = false;
              coinControls(panel);
            }
          };
      // The controlled fixture bypasses the consent request.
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
   * Lists the recorded attempt times for a receipt lookup. ISO-8601 instants show in local short
   * date and medium time, and anything else shows as given. The first entry is labelled with the
   * highest number, so three attempts read 3, 2, 1.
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
      try {
        display = clock.format(Date.from(Instant.parse(display)));
      } catch (DateTimeParseException ignored) {
      }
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
                  // A pick applies only if the attempt list is still the one shown.
                  if (attempts == rewardAttempts) rewardReceipt(panel, valid, index, 0);
                })
            .setNegativeButton(words.getString(R.string.native_playback_close), null)
            .create();
    PlaybackListSheet.show(host, picker);
  }

  /**
   * Fetches the reward receipt, latest when attemptIndex is negative, on the worker. GRANTED and
   * COIN_COMPENSATED return to playback and CONSUMED shows the previous-playback text.
   * PENDING_PROVIDER polls again every 1500 ms while attemptsLeft is positive, so 3 allows up to 4
   * requests.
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
                          // Only the latest-receipt lookup clears the pending flag; a pick from
                          // the attempt list leaves it.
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
   * Describes a compensated reward. Debt cleared without refund, refund plus debt, no refund at
   * all, or a refund alone each get their own text. For example, refund "5" with debt cleared "0"
   * shows the refunded text.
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
   * Authority failures drop the reward owner, because the account no longer matches or is refused.
   */
  private static boolean rewardAuthorityFailure(Exception error) {
    if (!(error instanceof ViewerRewardClient.Failure)) return false;
    ViewerRewardClient.Kind kind = ((ViewerRewardClient.Failure) error).kind;
    return kind == ViewerRewardClient.Kind.UNAUTHENTICATED
        || kind == ViewerRewardClient.Kind.SESSION_CHANGED
        || kind == ViewerRewardClient.Kind.DENIED;
  }

  /**
   * Maps reward failures to texts; unlisted kinds read as unavailable.
   */
  private static int rewardFailure(Exception error) {
    if (error instanceof ViewerRewardClient.Failure) {
      switch (((ViewerRewardClient.Failure) error).kind) {
        case UNKNOWN:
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

  /**
   * The controlled fixture only presents its own provider and placement pair; otherwise test
   * placements, or AdMob when configured, can be presented.
   */
  private boolean canPresentReward(ViewerReward.Offer offer) {
    if (controlledRewardFixture()) {
      return "ADMOB".equals(offer.provider)
          && "qa7-local-android".equals(offer.placementID);
    }
    return ViewerRewardClient.usesTestPlacement(offer.provider, offer.placementID)
        || ("ADMOB".equals(offer.provider) && adMobConfigured());
  }

  /**
   * Closes the reward owner and both presenters and resets every reward field, so the next load
   * starts from scratch.
   */
  private void retireReward() {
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

  /**
   * Maps coin failures to texts; UNKNOWN reads as pending, and unlisted kinds as unavailable.
   */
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

  /**
   * Authority failures drop the coin owner, because the account no longer matches or is refused.
   */
  private static boolean coinAuthorityFailure(Exception failure) {
    if (!(failure instanceof ViewerCoinUnlockClient.Failure)) return false;
    ViewerCoinUnlockClient.Kind kind = ((ViewerCoinUnlockClient.Failure) failure).kind;
    return kind == ViewerCoinUnlockClient.Kind.UNAUTHENTICATED
        || kind == ViewerCoinUnlockClient.Kind.SESSION_CHANGED
        || kind == ViewerCoinUnlockClient.Kind.DENIED;
  }

  /**
   * Closes the paywall completely: analytics, reward state, the coin owner and the panel's facts,
   * then dismisses the sheet. The paywall epoch is bumped before the owner closes, so any result
   * arriving during the close fails its scope.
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
   * Linear search of the loaded catalog; null until the page containing the selected episode has
   * loaded.
   */
  private CatalogEpisode currentEpisode() {
    for (CatalogEpisode episode : catalog) if (episode.id.equals(episodeID)) return episode;
    return null;
  }

  /**
   * Returns the first catalog entry, in catalog order, numbered above the current episode, or null
   * when the current episode is not loaded.
   */
  private CatalogEpisode followingEpisode() {
    CatalogEpisode current = currentEpisode();
    if (current == null) return null;
    for (CatalogEpisode episode : catalog)
      if (episode.number > current.number) return episode;
    return null;
  }

  /**
   * Abandons the in-flight episode page and the next-episode request; cancel interrupts the
   * catalog thread.
   */
  private void retireCatalog() {
    nextEpisodes.retire();
    if (catalogPending != null) catalogPending.cancel(true);
    catalogPending = null;
    worker.purge();
  }

  /**
   * Loads the next page of 20 episodes for standalone pages, one request at a time. Accepted items
   * are appended and nextAfter advances, and auto-next chains another page while the selected
   * episode is the last one loaded. Controls are then redrawn, and any pending episode list or
   * advance continues.
   */
  private void loadCatalog() {
    if (container != null
        || !visible
        || closing
        || nextEpisodes.loading()
        || nextAfter == null) {
      return;
    }
    long active = generation.get();
    long revision = SessionPairChanges.revision();
    int after = nextAfter;
    // The coordinator returns null when it will not start this page.
    ViewerNextEpisodeCoordinator.Request request = nextEpisodes.beginPage(after);
    if (request == null) return;
    more.setEnabled(false);
    next.setEnabled(false);
    catalogPending =
        catalogWorker.submit(
            () -> {
              try {
                CatalogClient.EpisodePage page =
                    new CatalogClient(BuildConfig.CATALOG_API_BASE_URL, host)
                        .episodes(dramaID, market, locale, releaseLanguage, after, 20);
                ui.post(
                    () -> {
                      if (!current(active, revision) || !nextEpisodes.current(request)) return;
                      catalogPending = null;
                      final boolean accepted;
                      try {
                        // A page the coordinator rejects as inconsistent is handled as a page
                        // failure.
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
                      if (autoNext && nextAfter != null)
                        if (!catalog.isEmpty()
                            && episodeID.equals(catalog.get(catalog.size() - 1).id))
                          loadCatalog();
                      // The status is derived from the player rather than kept from before the
                      // page arrived.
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
                      if (current(active, revision) && nextEpisodes.fail(request)) {
                        catalogPending = null;
                        episodePageFailed();
                      }
                    });
              }
            });
  }

  private void dismissEpisodeDialog() {
    openEpisodesAfterPage = false;
    if (episodeDialog != null) {
      episodeDialog.dismiss();
      episodeDialog = null;
    }
  }

    /**
     * One selectable audio or text track, with its override and the preference facts derived from
     * its format.
     */
    private static final class NativeTrack {
        final TrackGroup group;
        final int index;
        final TrackSelectionOverride override;
        final ViewerTrackPreferences.Track fact;

        NativeTrack(
                Tracks.Group source,
                int index,
                boolean original,
                boolean synchronizedDubbing) {
            this.group = source.getMediaTrackGroup();
            this.index = index;
            Format format = source.getTrackFormat(index);
            override = new TrackSelectionOverride(source.getMediaTrackGroup(), index);
            // A track counts as dubbed if its format carries the dub role flag or the caller
            // marked it as a synchronized HLS dub.
            fact = new ViewerTrackPreferences.Track(
                    format.language,
                    source.isTrackSupported(index),
                    original,
                    (format.roleFlags & C.ROLE_FLAG_DUB) != 0 || synchronizedDubbing,
                    source.isTrackSelected(index),
                    (format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0);
        }
    }

    /**
     * An episode list waiting for a page shows the failure with a retry; a pending advance is
     * re-evaluated either way.
     */
    private void episodePageFailed() {
        if (openEpisodesAfterPage) {
            dismissEpisodeDialog();
            episodeDialog = new AlertDialog.Builder(host)
                    .setTitle(words.getString(R.string.native_playback_episodes))
                    .setMessage(words.getString(R.string.native_playback_unavailable))
                    .setPositiveButton(
                            words.getString(R.string.native_playback_retry_current),
                            (dialog, option) -> requestEpisodePage())
                    .setNegativeButton(words.getString(R.string.native_playback_close), null)
                    .create();
            PlaybackListSheet.show(host, episodeDialog);
        }
        continueAdvance();
    }

    /**
     * Shows a loading sheet and loads a page; the list opens when the page arrives, unless the
     * sheet was closed first.
     */
    private void requestEpisodePage() {
        dismissEpisodeDialog();
        openEpisodesAfterPage = true;
        episodeDialog = new AlertDialog.Builder(host)
                .setTitle(words.getString(R.string.native_playback_episodes))
                .setMessage(words.getString(R.string.native_playback_loading))
                .setNegativeButton(
                        words.getString(R.string.native_playback_close),
                        (dialog, option) -> openEpisodesAfterPage = false)
                .setOnCancelListener(dialog -> openEpisodesAfterPage = false)
                .create();
        PlaybackListSheet.show(host, episodeDialog);
        loadCatalog();
    }

    /**
     * Standalone only. It lists loaded episodes as "Episode N · title", or loads the first page
     * when none exists. A More button appears while further pages remain, and a pick is ignored if
     * the account changed meanwhile.
     */
    private void showEpisodes() {
        if (!visible || closing || container != null) return;
        if (catalog.isEmpty() && nextAfter != null) {
            requestEpisodePage();
            return;
        }
        dismissEpisodeDialog();
        final long revision = SessionPairChanges.revision();
        final java.util.List<CatalogEpisode> observed = new java.util.ArrayList<>(catalog);
        final String[] labels = new String[observed.size()];
        for (int index = 0; index < labels.length; index++) {
            CatalogEpisode item = observed.get(index);
            final String title = item.metadataLocalization == null
                    ? item.title
                    : item.metadataLocalization.titleLabel(item.title);
            String label = words.getString(R.string.native_playback_episode, Integer.toString(item.number));
            labels[index] = title == null || title.trim().isEmpty() ? label : label + " · " + title;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(host)
                .setTitle(words.getString(R.string.native_playback_episodes));
        if (labels.length == 0) {
            builder.setMessage(words.getString(R.string.native_playback_no_more_episodes));
        } else {
            builder.setItems(labels, (dialog, option) -> {
                if (!visible || SessionPairChanges.revision() != revision) return;
                chooseEpisode(observed.get(option));
            });
        }
        episodeDialog = builder
                .setNeutralButton(
                        nextAfter == null
                                ? null
                                : words.getString(R.string.native_playback_more_episodes),
                        (dialog, option) -> requestEpisodePage())
                .setNegativeButton(words.getString(R.string.native_playback_close), null)
                .create();
        PlaybackListSheet.show(host, episodeDialog);
    }

    /**
     * Switches to a catalog episode picked by the user. From an unknown, restarting, recovering or
     * starting state, or while a final save is pending, the old playback is torn down and the
     * switch waits for the save. Otherwise selectEpisode handles it.
     */
    private void chooseEpisode(CatalogEpisode episode) {
        if (!catalog.contains(episode) || ViewerCoinUnlockCoordinator.physicalPending()) return;
        getIntent().removeExtra("recommendation.first_episode");
        final boolean beginning = unknown || restarting
                || (busy && player == null)
                || lastStatusMessage == R.string.native_playback_recover_original;
        if (beginning || finalSave != null || ViewerProgressCoordinator.finalPending()) {
            final long epoch = generation.incrementAndGet();
            final long revision = SessionPairChanges.revision();
            cancelNetwork();
            releasePlayer();
            if (pending != null) pending.cancel(true);
            busy = true;
            waitForEpisodeSelection(epoch, revision, episode, beginning);
        } else {
            selectEpisode(episode);
        }
    }

    /**
     * A swipe up or forward advances, anything else rewinds, then the coordinator decides what to
     * load or play.
     */
    private void swipeEpisode(int direction) {
        if (BuildConfig.DEBUG) {
            Log.i("SwipePlaybackQoE", "event=episode_swipe identity=member source=" + episodeID
                    + " direction=" + direction + " auto=" + autoNext);
        }
        if (!visible || closing || ViewerCoinUnlockCoordinator.physicalPending()) return;
        if (direction > 0) nextEpisodes.advance(episodeID, false);
        else nextEpisodes.rewind(episodeID);
        continueAdvance();
    }

    
    private void advance() {
        advance(false);
    }

    /**
     * Automatic and button advances wait while hidden, busy, unknown, or while a final save or
     * purchase is pending.
     */
    private boolean advanceBlocked() {
        return !visible
                || closing
                || busy
                || unknown
                || finalSave != null
                || ViewerProgressCoordinator.finalPending()
                || ViewerCoinUnlockCoordinator.physicalPending();
    }

    private void advance(boolean automatic) {
        if (advanceBlocked()) return;
        nextEpisodes.advance(episodeID, automatic);
        continueAdvance();
    }

    /**
     * Lets the next-episode coordinator pick the next step. A manual pick is blocked only by
     * visibility or purchases, other advances by advanceBlocked. LOAD fetches a page and NEXT
     * plays the chosen episode. An automatic END on a standalone page with auto-next replays the
     * current episode from the start.
     */
    private void continueAdvance() {
        final boolean manual = nextEpisodes.manualSelectionPending();
        final boolean blocked = manual
                ? !visible || closing || ViewerCoinUnlockCoordinator.physicalPending()
                : advanceBlocked();
        ViewerNextEpisodeCoordinator.Decision decision = nextEpisodes.step(
                episodeID,
                catalog,
                nextAfter,
                blocked,
                autoNext);
        switch (decision.kind) {
            case LOAD:
                render(R.string.native_playback_loading);
                loadCatalog();
                break;
            case FAILED:
                render(R.string.native_playback_unavailable);
                break;
            case END:
                if (decision.automatic && autoNext && container == null) {
                    loopRestart = true;
                    begin(false, true);
                } else {
                    render(R.string.native_playback_no_more_episodes);
                }
                break;
            case NEXT:
                if (manual) chooseEpisode(decision.episode);
                else selectEpisode(decision.episode);
                break;
            default:
                break;
        }
    }

    /**
     * Standalone advance to another loaded episode. An active session first saves final progress
     * and waits for it, restarting from 0 when no save was produced; otherwise the episode
     * installs directly.
     */
    private void selectEpisode(CatalogEpisode episode) {
        if (container != null
                || advanceBlocked()
                || !catalog.contains(episode)
                || episode.id.equals(episodeID)) return;
        if (progressOwner != null) {
            captureFinal(false);
            final long epoch = generation.incrementAndGet();
            final long revision = SessionPairChanges.revision();
            retireCatalog();
            cancelNetwork();
            releasePlayer();
            busy = true;
            render(R.string.native_playback_loading);
            waitForEpisodeSelection(
                    epoch,
                    revision,
                    episode,
                    finalSave == null);
            return;
        }
        installEpisodeSelection(episode);
    }

    /**
     * Polls every 100 ms until the final save settles. An UNKNOWN outcome or a restart-only switch
     * restarts the new episode with explicit recovery; only a CONFIRMED save installs it normally,
     * and anything else shows the retry state.
     */
    private void waitForEpisodeSelection(
            long epoch,
            long revision,
            CatalogEpisode episode,
            boolean restartOnly) {
        if (!current(epoch, revision) || !catalog.contains(episode)) return;
        ViewerProgressCoordinator.FinalSave save = finalSave;
        // Poll until the pending final progress save has settled.
        if ((save != null && !save.finished())
                || ViewerProgressCoordinator.finalPending()) {
            ui.postDelayed(() -> waitForEpisodeSelection(
                    epoch,
                    revision,
                    episode,
                    restartOnly), 100L);
            return;
        }
        if (save != null && save.outcome() == ViewerProgressCoordinator.FinalSave.Outcome.UNKNOWN) {
            unknown = true;
        }
        finalSave = null;
        busy = false;
        if (unknown || restartOnly) {
            episodeID = episode.id;
            getIntent().putExtra("native.episode", episodeID);
            restartSelectedEpisode();
            return;
        }
        if (save == null || save.outcome() != ViewerProgressCoordinator.FinalSave.Outcome.CONFIRMED) {
            render(R.string.native_playback_grant_required);
            return;
        }
        installEpisodeSelection(episode);
    }

    /**
     * Makes the episode current and starts it fresh from 0 with autoplay, unless advancing is
     * blocked or it is already current.
     */
    private void installEpisodeSelection(CatalogEpisode episode) {
        if (advanceBlocked()
                || !catalog.contains(episode)
                || episode.id.equals(episodeID)) return;
        restartAttempted = false;
        episodeID = episode.id;
        getIntent().putExtra("native.episode", episodeID);
        position = 0;
        wantsPlay = true;
        begin(false, true);
    }

    private ViewerTrackPreferences.Store trackStore() {
        return PlaybackWorkspacePreferences.tracks(host);
    }

    /**
     * Audio and text track groups in player order, compared on each track change to detect a new
     * set.
     */
    private static java.util.List<TrackGroup> trackGroups(Tracks tracks) {
        java.util.List<TrackGroup> out = new java.util.ArrayList<>();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO && group.getType() != C.TRACK_TYPE_TEXT) continue;
            out.add(group.getMediaTrackGroup());
        }
        return out;
    }

    /**
     * Fails when there is no session, when the delivery's selected tracks do not match, or when
     * HLS lacks an original audio binding without a single audio track. Otherwise the original
     * audio must resolve; resolve returns -2 when it cannot.
     */
    private boolean originalAudioSafe(Tracks tracks) {
        if (session == null
                || (hlsSession()
                && session.delivery.originalAudio == null
                && !ViewerSelectedTrackBinding.hlsSingleAudio(tracks))
                || !ViewerSelectedTrackBinding.valid(
                session.delivery.selectedTracks,
                tracks,
                hlsSession())) {
            return false;
        }
        int index = ViewerOriginalAudioBinding.resolve(
                session.delivery.originalAudio,
                ViewerOriginalAudioBinding.candidates(tracks),
                hlsSession());
        return index != -2;
    }

    /**
     * Lists the supported, allowed tracks of one type. The original audio index counts across
     * every audio track of every group, supported or not. HLS with one audio track and no declared
     * original treats index 0 as the original.
     */
    private java.util.List<NativeTrack> nativeTracks(Tracks tracks, int type) {
        int original;
        if (hlsSession()
                && session != null
                && session.delivery.originalAudio == null
                && !ViewerOriginalAudioBinding.candidates(tracks).isEmpty()
                && ViewerSelectedTrackBinding.hlsSingleAudio(tracks)) {
            original = 0;
        } else {
            original = session == null
                    ? -1
                    : ViewerOriginalAudioBinding.resolve(
                    session.delivery.originalAudio,
                    ViewerOriginalAudioBinding.candidates(tracks),
                    hlsSession());
        }
        java.util.List<NativeTrack> out = new java.util.ArrayList<>();
        int audio = -1;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != type) continue;
            for (int index = 0; index < group.length; index++) {
                final boolean isOriginal = type == C.TRACK_TYPE_AUDIO
                        && ++audio == original;
                if (!group.isTrackSupported(index)
                        || !ViewerSelectedTrackBinding.allowed(
                        session.delivery.selectedTracks,
                        type,
                        group.getTrackFormat(index),
                        isOriginal,
                        hlsSession())) {
                    continue;
                }
                // An HLS audio rendition that is not the original but passes the dubbed-track check.
                boolean dubbed = !isOriginal && hlsSession()
                        && type == C.TRACK_TYPE_AUDIO
                        && ViewerSelectedTrackBinding.allowed(
                        session.delivery.selectedTracks,
                        type,
                        group.getTrackFormat(index),
                        false,
                        true);
                out.add(new NativeTrack(
                        group,
                        index,
                        isOriginal,
                        dubbed));
            }
        }
        return out;
    }

    private static java.util.List<ViewerTrackPreferences.Track> facts(
            java.util.List<NativeTrack> tracks) {
        java.util.List<ViewerTrackPreferences.Track> out = new java.util.ArrayList<>();
        for (NativeTrack track : tracks) out.add(track.fact);
        return out;
    }

    /**
     * Applies the remembered audio and subtitle choices through ViewerOriginalAudioBinding. A null
     * parameter set, or tracks failing the original-audio check, stops playback; unchanged
     * parameters are not set again.
     */
    private void applyTrackPreferences(ExoPlayer observed, Tracks tracks) {
        if (player != observed
                || grant == null
                || !grant.active()
                || !trackState.bound()) return;
        if (!tracks.getGroups().isEmpty() && !originalAudioSafe(tracks)) {
            stopped(R.string.native_playback_unavailable, false);
            return;
        }
        TrackSelectionParameters desired = ViewerOriginalAudioBinding.parameters(
                session.delivery.originalAudio,
                session.delivery.selectedTracks,
                trackPreferences,
                dramaID,
                trackUiLanguage,
                tracks,
                observed.getTrackSelectionParameters(),
                hlsSession());
        if (desired == null) {
            stopped(R.string.native_playback_unavailable, false);
            return;
        }
        if (!desired.equals(observed.getTrackSelectionParameters())) {
            observed.setTrackSelectionParameters(desired);
        }
    }

    /**
     * "Subtitles off" (null) is always allowed; otherwise the track's group must still be present
     * with the index in range and supported.
     */
    private static boolean supportedChoice(
            ExoPlayer observed,
            NativeTrack selected) {
        if (selected == null) return true;
        for (Tracks.Group candidate : observed.getCurrentTracks().getGroups()) {
            if (!candidate.getMediaTrackGroup().equals(selected.group)) continue;
            return selected.index < candidate.length
                    && candidate.isTrackSupported(selected.index);
        }
        return false;
    }

    /**
     * A track choice applies only to the same player, grant, navigation, revision and track
     * revision it was offered for, while tracks stay bound.
     */
    private boolean trackScope(
            ExoPlayer expectedPlayer,
            ProtectedMediaSource.Grant expectedGrant,
            long expectedGeneration,
            long expectedRevision,
            long expectedTrackRevision) {
        return current(expectedGeneration, expectedRevision)
                && player == expectedPlayer
                && grant == expectedGrant
                && expectedGrant.active()
                && trackState.bound()
                && trackRevision == expectedTrackRevision;
    }

    /**
     * Shows audio, subtitle or combined track choices. Choices for known languages are saved to
     * preferences on the worker before they apply; tracks without a language apply immediately
     * without saving. trackChoicePending allows one save at a time.
     */
    private void showTracks(int type) {
        if (!visible
                || !trackState.bound()
                || trackChoicePending
                || player == null
                || grant == null
                || !grant.active()) return;
        final ExoPlayer expectedPlayer = player;
        final ProtectedMediaSource.Grant expectedGrant = grant;
        final long expectedGeneration = generation.get();
        final long expectedRevision = SessionPairChanges.revision();
        final long expectedTrackRevision = trackRevision;
        java.util.List<String> labels = new java.util.ArrayList<>();
        java.util.List<NativeTrack> tracks = new java.util.ArrayList<>();
        if (type != C.TRACK_TYPE_AUDIO) {
            labels.add(words.getString(R.string.native_playback_subtitles_off));
            tracks.add(null);
        }
        // For subtitles the checked row starts at Off when text is disabled, and otherwise at the
        // selected track found below, falling back to Off.
        int checked = type == C.TRACK_TYPE_TEXT
                && expectedPlayer.getTrackSelectionParameters()
                .disabledTrackTypes
                .contains(C.TRACK_TYPE_TEXT)
                ? 0
                : -1;
        for (int trackType : new int[] {C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT}) {
            if (type != -1 && type != trackType) continue;
            int number = 0;
            for (NativeTrack candidate : nativeTracks(expectedPlayer.getCurrentTracks(), trackType)) {
                number++;
                String base = PlaybackTrackLabels.label(
                        candidate.fact.language,
                        candidate.fact.original,
                        number,
                        words.getConfiguration().getLocales().get(0),
                        words.getString(R.string.playback_track_original),
                        words.getString(trackType == C.TRACK_TYPE_AUDIO
                                ? R.string.playback_track_audio_number
                                : R.string.playback_track_subtitle_number));
                labels.add(base + (candidate.fact.language == null
                        ? " · " + words.getString(
                        R.string.native_playback_track_episode_only)
                        : ""));
                tracks.add(candidate);
                if (type != -1 && candidate.fact.selected) checked = tracks.size() - 1;
            }
        }
        if (type == C.TRACK_TYPE_TEXT && checked < 0) checked = 0;
        if (tracks.isEmpty()) {
            render(R.string.native_playback_no_tracks);
            return;
        }
        final int title = type == C.TRACK_TYPE_AUDIO
                ? R.string.native_playback_audio_section
                : type == C.TRACK_TYPE_TEXT
                ? R.string.native_playback_subtitle_section
                : R.string.native_playback_tracks;
        AlertDialog.Builder builder = new AlertDialog.Builder(host).setTitle(words.getString(title));
        DialogInterface.OnClickListener selectValue = (dialog, option) -> {
            dialog.dismiss();
            if (!trackScope(
                    expectedPlayer,
                    expectedGrant,
                    expectedGeneration,
                    expectedRevision,
                    expectedTrackRevision)
                    || trackChoicePending) return;
            NativeTrack selected = tracks.get(option);
            if (!supportedChoice(expectedPlayer, selected)) return;
            // A track without a language cannot be remembered, so it is only selected on the
            // player.
            if (selected != null && selected.fact.language == null) {
                expectedPlayer.setTrackSelectionParameters(
                        expectedPlayer.getTrackSelectionParameters().buildUpon()
                                .setTrackTypeDisabled(selected.override.getType(), false)
                                .setOverrideForType(selected.override)
                                .build());
                return;
            }
            // Builds the preference change: subtitles off, a subtitle language, or an audio
            // language for this drama.
            final ViewerTrackPreferences.Snapshot snapshot = selected == null
                    ? trackPreferences.subtitles("off")
                    : selected.override.getType() == C.TRACK_TYPE_TEXT
                    ? trackPreferences.subtitles(selected.fact.language)
                    : trackPreferences.audio(dramaID, selected.fact.language);
            trackChoicePending = true;
            final Future<?> saveTask = submitWork(() -> {
                boolean stillTracks = trackScope(
                        expectedPlayer,
                        expectedGrant,
                        expectedGeneration,
                        expectedRevision,
                        expectedTrackRevision);
                final boolean saved = stillTracks
                        && ViewerTrackPreferences.save(trackStore(), snapshot);
                ui.post(() -> {
                    if (current(expectedGeneration, expectedRevision)
                            && player == expectedPlayer
                            && grant == expectedGrant) {
                        trackChoicePending = false;
                    }
                    if (!trackScope(
                            expectedPlayer,
                            expectedGrant,
                            expectedGeneration,
                            expectedRevision,
                            expectedTrackRevision)
                            || !supportedChoice(expectedPlayer, selected)) return;
                    if (!saved) {
                        render(R.string.native_playback_preference_failed);
                        return;
                    }
                    trackPreferences = snapshot;
                    TrackSelectionParameters.Builder parameters =
                            expectedPlayer.getTrackSelectionParameters().buildUpon();
                    if (selected == null) {
                        parameters.clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                    } else {
                        parameters.setTrackTypeDisabled(selected.override.getType(), false)
                                .setOverrideForType(selected.override);
                    }
                    expectedPlayer.setTrackSelectionParameters(parameters.build());
                });
            });
            if (saveTask == null) trackChoicePending = false;
        };
        builder = type == -1
                ? builder.setItems(labels.toArray(new String[0]), selectValue)
                : builder.setSingleChoiceItems(
                labels.toArray(new String[0]),
                checked,
                selectValue);
        dialog = builder
                .setNegativeButton(words.getString(R.string.native_playback_close), null)
                .create();
        PlaybackListSheet.show(host, dialog);
    }

    /**
     * Queues work on the single worker. A rejection clears busy, shows unavailable and returns
     * null, so every caller treats null as "did not start".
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
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * What a denied episode offers: coin and reward offers for one episode ID, with helpers that
     * classify their states.
     */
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
         * COIN_REQUIRED or COIN_DEBT_BLOCKED coins, or a REWARD_AVAILABLE or DAILY_LIMIT reward,
         * count as options.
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
         * Affordable when coins are required and the wallet's decimal amount is at least the
         * price; for example, wallet "30" covers price "30".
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

    /**
     * Applies the saved quality once, on the first track set containing video. It picks the
     * highest-bitrate supported video track in the saved band: data_saver up to 1200000, medium up
     * to 2500000, high from 2500000. For example, data_saver with 800000, 1100000 and 2000000
     * picks 1100000. Tracks with unknown bitrate are skipped, and nothing fitting leaves automatic
     * selection.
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

    /**
     * Lists Auto plus every supported video track, labelled by resolution and bitrate. A pick
     * re-applies the automatic policy without video overrides, adds the chosen override if it is
     * still supported, and marks the quality manual.
     */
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
                String label = height > 0 ? height + "p" : words.getString(
                        R.string.playback_rendition, choices.size());
                if (format.bitrate > 0) {
                    // For example, bitrate 2400000 appends "2.4 Mbps".
                    label += " · " + String.format(Locale.ROOT,
                            "%.1f Mbps", format.bitrate / 1_000_000f);
                }
                choices.add(new TrackSelectionOverride(group.getMediaTrackGroup(), track));
                labels.add(label);
                // The checked row is the selected track only in manual mode; automatic mode checks
                // Auto.
                if (manualQuality && group.isTrackSelected(track)) {
                    selected = choices.size() - 1;
                }
            }
        }
        final int current = selected;
        dialog = new AlertDialog.Builder(host)
                .setTitle(words.getString(R.string.native_playback_quality))
                .setSingleChoiceItems(labels.toArray(new String[0]), current, (ignored, which) -> {
                    if (!current(epoch, pairRevision) || player != exo || grant != activeGrant
                            || !activeGrant.active() || !trackState.bound()) {
                        return;
                    }
                    TrackSelectionOverride choice = choices.get(which);
                    if (choice != null) {
                        boolean supported = false;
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
     * Opens the reward wallet for the same drama, episode, market and locale after retiring
     * playback; refused while busy or while a final save or purchase is pending.
     */
    private void openRewardWalletWorkspace() {
        if (!visible || closing || busy || finalSave != null
                || ViewerCoinUnlockCoordinator.physicalPending()
                || ViewerProgressCoordinator.finalPending()) {
            return;
        }
        String requestDrama = dramaID;
        String requestEpisode = episodeID;
        String requestMarket = market;
        String requestLocale = locale;
        retire();
        LiveRewardWalletWorkspaceActivity.open(host, requestDrama, requestEpisode, requestMarket,
                requestLocale);
    }

    /**
     * Settings rows by index: 0 auto-next, 1 speed, 2 content report, 3 risk panel, 4 reward
     * wallet, 5 unlock options. A choice is ignored after the epoch moved.
     */
    private void showSettings() {
        if (!visible) {
            return;
        }
        long epoch = generation.get();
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
                        // The update is reserved on the main thread and the request token passed
                        // to the save, so a later toggle's save can win over this one.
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
     * Risk panel title in the page language, with English for any other tag.
     */
    private String riskLabel() {
        return "zh-CN".equals(pageLanguage) ? "播放设备与风险限制"
                : "es".equals(pageLanguage) ? "Dispositivos y restricciones"
                : "pt-BR".equals(pageLanguage) ? "Dispositivos e restrições"
                : "Playback devices and restrictions";
    }

    /**
     * Opens the device and restriction panel for the current playback session. Its stop action
     * ends playback but keeps this dialog and panel; its reset action clears the session.
     */
    private void showRisk() {
        if (!visible || closing) {
            return;
        }
        PlaybackRiskPanel panel = new PlaybackRiskPanel(
                host, BuildConfig.CATALOG_API_BASE_URL, pageLanguage, worker);
        riskPanel = panel;
        panel.bindPlayback(
                () -> session == null ? null : session.playbackSessionID,
                () -> {
                    wantsPlay = false;
                    captureFinal(false);
                    cancelNetwork();
                    // releasePlayer would dismiss the dialog and close the panel, so both are
                    // detached first and restored afterwards.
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
        dialog.setOnDismissListener(ignored -> {
            panel.close();
            if (riskPanel == panel) {
                riskPanel = null;
            }
        });
        dialog.show();
    }

    /**
     * Offers four speeds. The choice is saved with a reserved request token and applied to the
     * same player and active grant only after the save succeeds.
     */
    private void showSpeed(long epoch) {
        dialog = new AlertDialog.Builder(host)
                .setTitle(words.getString(R.string.native_playback_speed))
                .setItems(new String[]{"1×", "1.25×", "1.5×", "2×"}, (ignored, which) -> {
                    if (!visible || generation.get() != epoch || player == null || grant == null
                            || !grant.active()) {
                        return;
                    }
                    // Maps the row index to the listed speed; row 2, for example, is 1.5.
                    float selected = new float[]{1f, 1.25f, 1.5f, 2f}[which];
                    ExoPlayer target = player;
                    ProtectedMediaSource.Grant activeGrant = grant;
                    long pairRevision = SessionPairChanges.revision();
                    long preferenceRequest = PlaybackWorkspacePreferences.reserveSpeedUpdate();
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
     * Standalone pages repeat the last episode when auto-next is on and the catalog marks it last;
     * otherwise repeat is turned off.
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

    /**
     * Resizes subtitles around the top bar, controls and rail, using the caption scale, the
     * English-track flag and the embedded mode; the previous size is passed back in so
     * PlaybackSubtitleSizer can compare.
     */
    private void syncSubtitleSafety() {
        if (video == null || isDestroyed()) {
            return;
        }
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

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
