/*
 * Runs one guest-identity episode playback inside a PlayerView, from authorization through
 * heartbeats to retirement. begin does the network and storage work on the single worker thread:
 * admission, authorization, progress restore, lease and DRM setup. It then posts to the main
 * looper to build the ExoPlayer, output guard and media source, and playback starts only after
 * key, track, video and output proofs all hold. The repeating tick, the player callbacks and pulse
 * keep the delivery lease renewed and send PLAYBACK_START followed by numbered PLAYBACK_HEARTBEAT
 * reports; a natural end sends or defers completion. Errors and lost authority go through failed,
 * which may record a RecoveryPosition, and close, which stops producers on the main thread while a
 * separate thread waits for them to drain before settling drained and finalProgress.
 */
package com.drabedex.viewer.playback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.PlayerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.attributionentryworkspace.UiObservations;
import com.drabedex.viewer.data.GuestIdentityClient;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.mediafaultcontainment.MediaFaultContainment;
import com.drabedex.viewer.playbackoutput.PlaybackOutputGuard;
import com.drabedex.viewer.playbackoutput.PlaybackOutputPolicy;
import com.drabedex.viewer.playbackworkspace.DramaResume;
import com.drabedex.viewer.playbackworkspace.GuestPlaybackFinalProgress;
import com.drabedex.viewer.playbackworkspace.GuestPlaybackWorkspaceProgress;
import com.drabedex.viewer.playbackworkspace.PlaybackListSheet;
import com.drabedex.viewer.playbackworkspace.PlaybackQualityPolicy;
import com.drabedex.viewer.playbackworkspace.PlaybackTelemetry;
import com.drabedex.viewer.playbackworkspace.PlaybackWorkspacePreferences;
import com.drabedex.viewer.playbackworkspace.PlaybackWorkspaceTrackPicker;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.recommendationworkspace.GuestAdmissionTracker;
import com.drabedex.viewer.security.GuestIdentityRuntime;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.ui.RestrictedAppealActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

public final class GuestIdentityMediaSession implements AutoCloseable {
    /**
     * Lease floor for HLS work. When the delivery lease has this much time or less left,
     * speculative prefetch throws an IOException instead of fetching, and pulse stops honouring
     * the nextHlsPulseAt spacing so a heartbeat, which renews the lease, goes out at once.
     */
    private static final long PREFETCH_MINIMUM_DELIVERY_MS = 10_000L;
    /**
     * Registry of sessions. Each one is added in its constructor and removed only in the finally
     * block of the lifecycle thread started by close, so a closing session stays visible here
     * until its producers have drained. Iteration locks the set or copies it first, as
     * Collections.synchronizedSet requires for iteration.
     */
    private static final Set<GuestIdentityMediaSession> LIVE =
            Collections.synchronizedSet(new HashSet<>());
    /**
     * Threshold for renewing while HLS playback is stalled in buffering: thirty seconds minus the
     * heartbeat delay PlaybackHeartbeatSchedule gives for a thirty-second lease. The tick
     * refreshes the delivery once the lease falls to this level, and otherwise wakes when it will
     * reach it.
     */
    private static final long BUFFERING_RENEWAL_REMAINING_MS = 30_000L -
            PlaybackHeartbeatSchedule.delayMs(30_000L);

    private final boolean preview;
    private final Activity activity;
    private final PlayerView view;
    /**
     * Overlay TextView added to the player view in the constructor and handed to
     * PlaybackOutputGuard; close removes it and clears the field.
     */
    private TextView marker;
    /**
     * Host visibility check; current() requires it to be true, so every authority check fails
     * while the host reports the session as not visible.
     */
    private final BooleanSupplier visible;
    /**
     * Callback run by failed after close, letting the host react to the failure.
     */
    private final Runnable failure;
    /**
     * Set on the worker thread in begin and read from the UI thread, the HLS I/O thread and the
     * lifecycle thread, hence volatile.
     */
    @Nullable private volatile GuestIdentityRuntime runtime;
    /**
     * Delivery lease for the mounted playback, created on the worker in begin and closed by close
     * or finishRestoredComplete.
     */
    @Nullable private volatile ProtectedMediaSource.Grant grant;
    /**
     * DRM callback for the mounted playback. For non-HLS sessions its confirmed flag decides
     * keysReady, and close uses tryRetireIfIdle on it before sending final progress.
     */
    @Nullable private volatile GuestIdentityWidevineCallback drm;
    /**
     * Routes every lease authority check through one executor and counts calls in flight; close
     * and finishRestoredComplete close it and then wait for it to drain.
     */
    private final SourceFenceOwner sourceFences = new SourceFenceOwner();
    /**
     * Executor that runs each blocking HLS key or media fetch from hlsFetch, so the loader thread
     * waits on a Future and can be interrupted; close shuts it down and the lifecycle thread waits
     * for it to terminate.
     */
    private final ExecutorService hlsIoExecutor = new ThreadPoolExecutor(
            0,
            6,
            30L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            runnable -> new Thread(runnable, "guest-hls-io"));
    /**
     * Raw session JSON for the playback, replaced as begin moves from the retained authorization
     * to the installed and prepared forms and when refreshMountedDelivery succeeds. pulse reads
     * the session id and duration from it, and close deep-copies it for the final progress report.
     */
    @Nullable private JsonObject original;
    /**
     * Parsed form of the session, set in begin from the installed and then the prepared JSON; most
     * checks treat null as nothing mounted yet.
     */
    @Nullable private ViewerPlayback.Session typed;
    /**
     * Track preferences loaded on the worker before mounting and replaced when the track picker
     * saves new ones; read when tracks are first configured.
     */
    private ViewerTrackPreferences.Snapshot trackPreferences =
            ViewerTrackPreferences.Snapshot.empty();
    /**
     * Per-drama resume store, created in begin only for non-preview sessions whose caller supplied
     * bookmarkPosition before begin ran.
     */
    @Nullable private DramaResume bookmark;
    @Nullable private BiFunction<ViewerPlayback.Session, Long,
            DramaResume.Point> bookmarkPosition;
    /**
     * Set on the worker when a recommendation resume finds the saved bookmark belongs to a
     * different source, just before the session fails.
     */
    private volatile boolean bookmarkSourceChanged;
    private boolean recommendationResume;
    /**
     * Fault watcher built together with the player. tick and failed consult it first, and its
     * callback records the reason in faultReason.
     */
    @Nullable private MediaFaultContainment mediaFault;
    /**
     * Why the last fault happened. MEDIA_ERROR is the default and the only reason that allows
     * workspaceCanAutoRecover; MEDIA_ERROR or DELIVERY_EXPIRED make a failure restartable.
     */
    private MediaFaultContainment.Reason faultReason =
            MediaFaultContainment.Reason.MEDIA_ERROR;
    @Nullable private PlaybackOutputGuard outputGuard;
    private final ViewerPlaybackTrackState workspaceTrackState =
            new ViewerPlaybackTrackState();
    /**
     * Subscription from SessionPairChanges that fails the session on the UI thread; closed once in
     * close.
     */
    @Nullable private AutoCloseable ordinaryChange;
    @Nullable private ExoPlayer player;
    @Nullable private AutoCloseable trackPicker;
    @Nullable private AlertDialog qualityDialog;
    /**
     * Track layout the current configuration was built for. A different layout in onTracksChanged
     * forces the selection to be rebuilt and the open picker to close.
     */
    private Tracks workspaceTrackLayout = Tracks.EMPTY;
    /**
     * True once track selection parameters have been applied for the current layout; cleared when
     * the player reports no track groups.
     */
    private boolean tracksBound;
    /**
     * Position reported in the first PLAYBACK_START, since pulse uses it instead of the player
     * position until the server acknowledges a start. applyStartupProgress may move it to the
     * confirmed server position or to where the user seeked.
     */
    private long workspaceInitialPosition;
    private Runnable readyListener = () -> {
    };
    private Runnable videoFrameListener = () -> {
    };
    private Consumer<Tracks> tracksListener = ignored -> {
    };
    /**
     * Asked at a natural HLS end whether the host moves on to the next episode; true makes
     * completion deferred rather than reported here.
     */
    private BooleanSupplier advanceAfterNaturalEnd = () -> false;
    /**
     * Non-null from prepareForNavigation onwards. While set, tick, pulse and the user controls do
     * nothing, and whichever in-flight step settles last completes it.
     */
    private CompletableFuture<Void> navigationDrain;
    /**
     * Set when a natural end is handed to advanceAfterNaturalEnd. It stops further pulses, and
     * close then neither reports final progress directly nor completes drained before the deferred
     * completion is recorded.
     */
    private boolean deferredCompletion;
    /**
     * Outcome of the final progress report, replaced by close; until then an already completed
     * future.
     */
    private CompletableFuture<Void> finalProgress =
            CompletableFuture.completedFuture(null);
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Single thread for begin, pulse sends, delivery refreshes, session review and saving speed,
     * so these tasks run one at a time in submission order. close shuts it down and the lifecycle
     * thread waits for it to terminate.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Completed once every producer of this session has stopped, or exceptionally when waiting is
     * interrupted or a deferred completion cannot be recorded.
     */
    private final CompletableFuture<Void> drained = new CompletableFuture<>();
    /**
     * Owner returned by the runtime's forwardOwner at mount time; used by playedGuestOwner and to
     * bind recovery checkpoints to the same owner.
     */
    @Nullable private String guestOwner;
    /**
     * Ensures readyListener runs at most once per session.
     */
    private boolean readyPublished;
    /**
     * Records that the user seeked while server progress was still being confirmed, so the
     * confirmed position does not override the seek.
     */
    private boolean startupUserSeek;
    /**
     * True once the server has acknowledged a start, either restored in begin or set after a pulse
     * succeeds; before that, pulse sends PLAYBACK_START with sequence 0.
     */
    private boolean started;
    /**
     * Set when the player reaches its ended state and cleared when the ending pulse is built, so a
     * pulse that finishes first sends another one for the completion.
     */
    private boolean completionPending;
    /**
     * Whether the user wants playback to run. Starts true, is taken from a restored checkpoint at
     * mount, follows user play and pause requests while visible, and is cleared by navigation or a
     * restored completion.
     */
    private boolean wantsPlay = true;
    /**
     * Sequence number of the last heartbeat. pulse increments it before sending once started, so
     * the first heartbeat after a start carries 1.
     */
    private long sequence;
    /**
     * True from the moment a pulse or delivery refresh is handed to the worker until its result is
     * handled on the UI thread; blocks overlapping pulses, refreshes and navigation settling.
     */
    private boolean pulseBusy;
    /**
     * Set at mount when a forward handoff supplied the authorization. The first pulse is then held
     * until a frame renders, also renews the output policy, and clears the flag once acknowledged.
     */
    private boolean reviewAfterFirstFrame;
    private boolean restartFromZero;
    /**
     * True while a continuing guest owner still has to be reviewed after the first frame; pulse
     * sends nothing until the review succeeds.
     */
    private boolean sessionReviewPending;
    private boolean sessionReviewStarted;
    private volatile boolean completedConfirmed;
    /**
     * Set when progress shows the episode already completed; the session then publishes ready
     * without playing, and workspacePosition reports the full duration.
     */
    private volatile boolean restoredComplete;
    /**
     * Guards finishRestoredComplete against running twice and stops the mount step from preparing
     * a player it has just released.
     */
    private boolean finishingRestoredComplete;
    /**
     * Set by failed before it closes so close skips its own bookmark write, since failed has
     * already saved the checkpoint position.
     */
    private boolean retiringFailedPlayer;
    private boolean loopLastEpisode;
    /**
     * Only preview sessions change this, through setHomeTabVisible; hidden previews pause and only
     * renew delivery.
     */
    private boolean homeTabVisible = true;
    /**
     * Elapsed-realtime deadline until which a hidden or paused preview keeps its delivery renewed;
     * zero means no such window. Set to now plus 120 seconds when a preview is hidden or paused.
     */
    private long pauseRenewalUntil;
    /**
     * Earliest elapsed-realtime time for the next HLS heartbeat, set by scheduleHlsPulse after
     * each acknowledged heartbeat or refresh.
     */
    private long nextHlsPulseAt;
    private volatile boolean closing;
    /**
     * Whether a new playback may be started after failure; set on the worker from the runtime's
     * unconfirmed commands, or when startup progress fails before any start.
     */
    private volatile boolean freshAllowed;
    private volatile boolean loginRequired;
    /**
     * Marks content the server refused outright, or a failed continuing-guest review; it blocks
     * restart and auto recovery and selects the unavailable message.
     */
    private volatile boolean knownUnavailable;
    private boolean recoverableMediaFailure;
    /**
     * Checkpoint recorded by failed for a rendered FREE episode, used by the host for automatic
     * recovery.
     */
    private RecoveryPosition recoveryPosition;
    /**
     * Checkpoint that begin could not restore, compared by identity in rejectedRecoveryPosition.
     */
    @Nullable private volatile RecoveryPosition rejectedRecoveryPosition;
    private int nextPrefetchHits;
    /**
     * Startup segment prefetch created in begin under the object lock and cleared by close under
     * the same lock.
     */
    private volatile HlsStartupWarmup startupWarmup;
    /**
     * Warmup supplied by the host through openingWarmup; begin may promote it into a forward
     * handoff and close closes it.
     */
    @Nullable private volatile HlsEpisodeWarmup openingWarmup;
    private volatile boolean hlsKeyConfirmed;
    /**
     * Elapsed-realtime stamp of the first HLS key, or -1 before one arrives; the same convention
     * holds for the next three stamps, which feed debugStartup.
     */
    private volatile long firstHlsKeyAt = -1L;
    private volatile long firstHlsVideoRequestAt = -1L;
    private volatile long firstHlsVideoObjectAt = -1L;
    private volatile long firstFrameElapsedAt = -1L;
    /**
     * Executor confirming server progress during startup, created under the object lock in begin
     * so close can shut it down and wait for it.
     */
    private ExecutorService startupProgressExecutor;
    /**
     * True while server progress for a new HLS visit is unconfirmed. Bookmarks and pulses are
     * held, and navigation cannot settle, until applyStartupProgress clears it.
     */
    private volatile boolean startupProgressPending;
    /**
     * Confirmed starting point waiting for the player to exist; applyStartupProgress consumes it
     * once.
     */
    private GuestPlaybackWorkspaceProgress.Point startupProgressResult;
    private String uiLocale = "en-US";
    /**
     * Saved quality choice applied once, on the first tracks that contain a video group, by
     * applySavedQuality.
     */
    @Nullable private String pendingQuality;
    /**
     * Format last reported by the video decoder input of this player; reported as the selected
     * video in QoE data.
     */
    @Nullable private Format decodedVideo;
    /**
     * Periodic task on the main looper that keeps playback proven, renewed and reported, and
     * reschedules itself with the shortest delay any pending deadline needs.
     */
    private final Runnable tick =
            new Runnable() {
                @Override
                public void run() {
                    // Once navigation has started the tick stops rescheduling itself;
                    // prepareForNavigation also removes any queued run.
                    if (navigationDrain != null) {
                        return;
                    }
                    // A hidden or paused preview only keeps its delivery renewed.
                    if (preview && (!homeTabVisible || !wantsPlay)
                            && pauseRenewalUntil != 0L) {
                        if (!current() || player == null || grant == null
                                || outputGuard == null) {
                            return;
                        }
                        // The paused delay combines the time left in the pause window, the lease
                        // and the output guard. A positive result waits, zero renews now, and a
                        // negative result lets the tick stop.
                        long delay = PlaybackHeartbeatSchedule.pausedDelayMs(
                                pauseRenewalUntil - SystemClock.elapsedRealtime(),
                                grant.remainingMs(),
                                outputGuard.remainingMs());
                        if (delay > 0L) {
                            ui.postDelayed(this, delay);
                        } else if (delay == 0L) {
                            // A pulse or startup confirmation is still in flight, so the renewal
                            // is retried in 250 ms rather than overlapping it.
                            if (pulseBusy || startupProgressPending) {
                                ui.postDelayed(this, 250L);
                            } else {
                                refreshMountedDelivery(pauseRenewalUntil);
                            }
                        }
                        return;
                    }
                    // A hidden preview outside a pause window keeps no tick running;
                    // setHomeTabVisible posts a new one when shown.
                    if (!homeTabVisible) {
                        return;
                    }
                    // Lost authority or output ends the session. The fault watcher gets to enforce
                    // its proof first, and failed runs only when there is no watcher and the
                    // session is not already closing.
                    if (!current() || grant == null || !grant.active()
                            || outputGuard == null || !outputGuard.allowed()) {
                        if (mediaFault != null) {
                            mediaFault.enforceCurrentProof();
                        } else if (!closing) {
                            failed();
                        }
                        return;
                    }
                    long now = SystemClock.elapsedRealtime();
                    // Track discovery has its own deadline; missing it fails the session as
                    // MEDIA_UNPROVEN.
                    if (workspaceTrackState.expired(now)) {
                        trackDiscoveryFailed();
                        return;
                    }
                    // Re-attempts play on every tick when all proofs hold, covering the case where
                    // the player became ready without a callback that reached safePlay.
                    if (wantsPlay && tracksBound && player != null && keysReady()
                            && player.getPlaybackState()
                            == Player.STATE_READY && videoReady(
                            player.getCurrentTracks())
                            && ViewerSelectedTrackBinding.selectedSafe(
                            typed.delivery, player.getCurrentTracks())) {
                        player.play();
                        view.setKeepScreenOn(true);
                    }
                    // While playing, each tick saves the bookmark and asks pulse for a heartbeat;
                    // pulse itself decides whether one is due.
                    if (player != null && player.isPlaying()) {
                        rememberPosition(workspacePosition());
                        pulse();
                    }
                    long delay = 10_000L;
                    // During HLS startup the tick polls every 100 ms until the opening segments
                    // settle, so a held first PLAYBACK_START is released promptly.
                    if (!started && typed != null && "HLS_AES_128".equals(
                            typed.drmType) && startupWarmup != null
                            && !startupWarmup.openingSegmentsSettled()) {
                        delay = Math.min(delay, 100L);
                    }
                    // Wake up in time for the scheduled HLS heartbeat.
                    if (nextHlsPulseAt > now) {
                        delay = Math.min(delay, nextHlsPulseAt - now);
                    }
                    // Wake up at the track discovery deadline so a timeout is noticed.
                    if (workspaceTrackState.waiting()) {
                        delay = Math.min(
                                delay, workspaceTrackState.remainingMs(now));
                    }
                    // Buffering is treated specially only for HLS playback the user wants running,
                    // because a stalled player sends no heartbeats and so renews nothing.
                    boolean buffering = player != null && typed != null
                            && "HLS_AES_128".equals(typed.drmType)
                            && wantsPlay
                            && player.getPlaybackState()
                            == Player.STATE_BUFFERING;
                    // When the lease is inside the renewal threshold the delivery is refreshed
                    // now. Otherwise the tick wakes when it will enter the threshold; for example,
                    // with 50 seconds left, the delay becomes 50 seconds minus the threshold
                    // unless something else is sooner.
                    if (buffering && !pulseBusy && !startupProgressPending) {
                        long remaining = grant.remainingMs();
                        if (bufferingRenewalDue(remaining)) {
                            refreshMountedDelivery(0L);
                        } else if (remaining
                                > BUFFERING_RENEWAL_REMAINING_MS) {
                            delay = Math.min(delay,
                                    remaining - BUFFERING_RENEWAL_REMAINING_MS);
                        }
                    }
                    ui.postDelayed(this, delay);
                }
            };
    private int droppedVideoFrames;
    private String workspaceDrama;
    @Nullable private PlaybackTelemetry playbackTelemetry;
    private boolean manualQuality;

    /**
     * Must run where view changes are allowed: it adds the marker overlay, subscribes to session
     * pair changes so that a change fails the session on the UI thread, and registers the session
     * in LIVE.
     */
    public GuestIdentityMediaSession(
            Activity activity,
            PlayerView view,
            boolean preview,
            BooleanSupplier visible,
            Runnable failure) {
        this.preview = preview;
        this.activity = activity;
        this.view = view;
        marker = new TextView(activity);
        view.addView(marker, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        this.visible = visible;
        this.failure = failure;
        ordinaryChange = SessionPairChanges.observe(
                () -> ui.post(this::failed));
        LIVE.add(this);
    }

    /**
     * Returns the guest owner only after a frame has rendered, with no pending review and with the
     * playback completed, deferred or fully ready; otherwise null. pulse uses this to decide
     * whether a natural end may be deferred.
     */
    @Nullable public String playedGuestOwner() {
        return playbackTelemetry != null
                && playbackTelemetry.firstFrameMs() >= 0
                && !sessionReviewPending && !reviewAfterFirstFrame
                && (completedConfirmed || deferredCompletion
                || workspaceReady())
                ? guestOwner : null;
    }

    public boolean bookmarkSourceChanged() {
        return bookmarkSourceChanged;
    }

    /**
     * Must be set before begin's worker reaches the bookmark step, since the bookmark store is
     * created only when a capture function is present.
     */
    public void bookmarkPosition(
            BiFunction<ViewerPlayback.Session, Long, DramaResume.Point>
                    capture,
            boolean recommendationResume) {
        this.recommendationResume = recommendationResume;
        bookmarkPosition = capture;
    }

    /**
     * Saves a bookmark clamped to the episode: -5 becomes 0 and duration plus 100 becomes the
     * duration. Nothing is saved before the first frame or while server progress is pending, so an
     * unconfirmed start cannot overwrite a stored position.
     */
    private void rememberPosition(long at) {
        if (bookmark == null || typed == null || bookmarkPosition == null
                || playbackTelemetry == null
                || playbackTelemetry.firstFrameMs() < 0
                || startupProgressPending) {
            return;
        }
        bookmark.save(bookmarkPosition.apply(typed,
                Math.max(0L, Math.min(at, typed.durationMs))));
    }

    /**
     * True when any other registered session is not closing; begin then skips preparing a fresh
     * admission.
     */
    private boolean anotherPlayerOpen() {
        synchronized (LIVE) {
            for (GuestIdentityMediaSession session : LIVE) {
                if (session != this && !session.closing) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The authority check used throughout: the session is not closing, the host reports it
     * visible, and the runtime still holds the current admission in memory.
     */
    private boolean current() {
        GuestIdentityRuntime r = runtime;
        return !closing && visible.getAsBoolean() && r != null
                && r.currentAdmissionInMemory();
    }

    /**
     * The shorter begin overloads fill the missing arguments with false or null and end in the
     * full form.
     */
    public void begin(String drama, String episode, String locale) {
        begin(drama, episode, locale, false);
    }

    public void begin(
            String drama, String episode, String locale, boolean recovery) {
        begin(drama, episode, locale, recovery, null, false);
    }

    public void begin(
            String drama,
            String episode,
            String locale,
            boolean recovery,
            String confirmedPlaybackID) {
        begin(drama, episode, locale, recovery, confirmedPlaybackID, false);
    }

    public void begin(
            String drama,
            String episode,
            String locale,
            boolean recovery,
            String confirmedPlaybackID,
            boolean loopReplayFromZero) {
        begin(drama, episode, locale, recovery, confirmedPlaybackID,
                loopReplayFromZero, null);
    }

    public void begin(
            String drama,
            String episode,
            String locale,
            boolean recovery,
            String confirmedPlaybackID,
            boolean loopReplayFromZero,
            @Nullable String previousOwner) {
        begin(drama, episode, locale, recovery, confirmedPlaybackID,
                loopReplayFromZero, previousOwner, null);
    }

    public void begin(
            String drama,
            String episode,
            String locale,
            boolean recovery,
            String confirmedPlaybackID,
            boolean loopReplayFromZero,
            @Nullable String previousOwner,
            @Nullable RecoveryPosition checkpoint) {
        begin(drama, episode, locale, recovery, confirmedPlaybackID,
                loopReplayFromZero, previousOwner, checkpoint, null);
    }

    /**
     * Records the drama and restart flag on the caller's thread, then does the rest on the worker.
     * Any exception reaches the catch below, which classifies it into the restart, login and
     * unavailable flags before failing on the UI thread.
     */
    public void begin(
            String drama,
            String episode,
            String locale,
            boolean recovery,
            String confirmedPlaybackID,
            boolean loopReplayFromZero,
            @Nullable String previousOwner,
            @Nullable RecoveryPosition checkpoint,
            @Nullable String releaseLanguage) {
        workspaceDrama = drama;
        restartFromZero = loopReplayFromZero;
        long requestedAt = SystemClock.elapsedRealtime();
        // The flag feeds freshAllowed in the catch; it is already true before the first call that
        // can throw.
        worker.execute(() -> {
            boolean engaged = false;
            try {
                engaged = true;
                // The UI locale is read on the worker; it stays en-US when the stored choice
                // cannot be read.
                PageUiLanguage.Choice language =
                        PageUiLanguage.readOnWorker(activity);
                if (language.readable) {
                    uiLocale = language.tag;
                }
                // The runtime's own currency check is tied to this session not closing and being
                // visible.
                GuestIdentityRuntime guest = new GuestIdentityRuntime(
                        activity, () -> !closing && visible.getAsBoolean());
                runtime = guest;
                // USER identities are not played here; throwing routes to the catch and fails the
                // session.
                if (guest.isUser()) {
                    engaged = true;
                    throw new IllegalStateException("Use original USER player");
                }
                // Non-preview sessions first dispatch completions deferred by earlier sessions; a
                // failure there is only logged and does not stop this playback.
                if (!preview) {
                    try {
                        guest.dispatchDeferredPlaybackCompletions(worker);
                    } catch (Exception deferred) {
                        engaged = true;
                        debugFailure(
                                "DEFERRED_COMPLETION_DISPATCH", deferred);
                    }
                }
                // A brand-new visit settles any interrupted playback before authorizing again.
                if (!recovery && confirmedPlaybackID == null) {
                    guest.reconcileInterruptedPlayback();
                }
                // A continuing owner must still be the same guest. Otherwise the guest is admitted
                // when recovering, resuming a confirmed playback or when no local home age exists.
                if (previousOwner != null) {
                    guest.requireContinuingGuest(previousOwner);
                } else if (recovery || confirmedPlaybackID != null
                        || guest.localGuestHomeAge() == null) {
                    guest.admit(locale);
                }
                guest.page("EPISODE", drama, episode, null);
                // Three cases follow from these flags. Recovery with no pending authorization is
                // recoverable; no recovery, no confirmed id and nothing pending is a next
                // playback; for example, recovery with a pending authorization is neither and
                // authorizes afresh below.
                boolean nextPlaybackPending = confirmedPlaybackID == null
                        && guest.pendingPlaybackAuthorization(episode);
                boolean recoverable = recovery && !nextPlaybackPending;
                boolean nextPlayback = !recovery && confirmedPlaybackID == null
                        && !nextPlaybackPending;
                // For a next playback, a host-supplied warmup can hand over an authorization
                // receipt and output policy, skipping a new authorization.
                GuestForwardTransfer.Handoff forwardHandoff =
                        nextPlayback && openingWarmup != null
                                ? openingWarmup.promote(guest) : null;
                JsonObject authorizationHint =
                        forwardHandoff == null ? null
                                : forwardHandoff.receipt;
                if (authorizationHint != null && BuildConfig.DEBUG) {
                    Log.i("GuestPlaybackQoE", "next_authorization_reused=true");
                }
                // A fresh admission is prepared only when nothing is carried over and no other
                // session is open.
                if (previousOwner == null && authorizationHint == null
                        && nextPlayback && !anotherPlayerOpen()) {
                    guest.prepareFreshPlaybackAdmission(
                            locale, !preview);
                }
                JsonObject retained;
                // A confirmed resume needs a non-empty id, no recovery and no unconfirmed
                // commands, and the retained playback must carry that same id; anything else is
                // Pending.
                if (confirmedPlaybackID != null) {
                    if (recovery || confirmedPlaybackID.isEmpty()
                            || guest.unconfirmedCommands()) {
                        throw new GuestIdentityRuntime.Pending();
                    }
                    retained = guest.retainedPlaybackForResume(
                            episode, confirmedPlaybackID);
                    if (!confirmedPlaybackID.equals(
                            GuestIdentityProtocol.text(
                                    retained, "playback_session_id"))) {
                        throw new GuestIdentityRuntime.Pending();
                    }
                } else if (authorizationHint != null) {
                    retained = authorizationHint;
                } else {
                    retained = recovery && recoverable
                            ? guest.retainedPlaybackForRecovery(episode)
                            : guest.authorize(episode, releaseLanguage);
                }
                original = retained;
                long authorizedAt = SystemClock.elapsedRealtime();
                // The bookmark store is keyed by the guest id and drama, and exists only outside
                // preview when a capture was supplied.
                if (!preview && bookmarkPosition != null) {
                    bookmark = new DramaResume(activity,
                            "guest:" + guest.guestIdForNotice(), drama);
                }
                DramaResume.Point savedPoint =
                        bookmark == null ? null : bookmark.read();
                if (nextPlayback && checkpoint == null) {
                    // Opening segments are fetched ahead while progress is still being confirmed.
                    try {
                        ViewerPlayback.Session authorized =
                                GuestIdentityProtocol.session(retained);
                        if ("HLS_AES_128".equals(authorized.drmType)) {
                            // A local progress candidate is consulted only when there is no
                            // bookmark and no forced restart.
                            JsonElement candidate = !preview && !restartFromZero
                                    && bookmark == null
                                    ? GuestPlaybackWorkspaceProgress.candidate(
                                    guest, episode)
                                    : null;
                            // Starts at the bookmark position, or 0 when there is no bookmark or a
                            // restart from zero is forced.
                            long startingPosition = savedPoint == null
                                    || restartFromZero
                                    ? 0L
                                    : savedPoint.positionFor(authorized);
                            if (candidate != null && candidate.isJsonObject()) {
                                JsonObject candidatePoint =
                                        candidate.getAsJsonObject();
                                long candidatePosition =
                                        GuestIdentityProtocol.uint(
                                                candidatePoint, "position_ms");
                                // The candidate is ignored if it was recorded for another content
                                // version or lies at or past the end; for example, position 60000
                                // with duration 60000 falls back to the bookmark position.
                                if (!authorized.contentVersionID.equals(
                                        GuestIdentityProtocol.text(
                                                candidatePoint,
                                                "content_version_id"))
                                        || candidatePosition
                                        >= authorized.durationMs) {
                                    candidatePosition = startingPosition;
                                }
                                startingPosition = candidatePosition;
                            }
                            GuestIdentityRuntime.StartupHlsReader authorization =
                                    guest.startupHlsReader(retained);
                            HlsEpisodeWarmup opening = openingWarmup;
                            // Playlist reads take the opening warmup's bytes first and only
                            // otherwise read through the startup authorization.
                            HlsStartupWarmup.Reader reader =
                                    name -> {
                                        byte[] prefetched =
                                                opening == null
                                                        ? null
                                                        : opening.take(
                                                        authorized,
                                                        name,
                                                        SystemClock
                                                                .elapsedRealtime());
                                        return prefetched == null
                                                ? authorization.read(name)
                                                : prefetched;
                                    };
                            GuestIdentityRuntime.StartupHlsKeyReader
                                    keyAuthorization =
                                    guest.startupHlsKeyReader(retained);
                            // Holding the lock keeps close from missing a warmup created after it
                            // has cleared startupWarmup.
                            synchronized (this) {
                                if (!closing) {
                                    startupWarmup = new HlsStartupWarmup(
                                            authorized,
                                            startingPosition,
                                            BuildConfig.CATALOG_API_BASE_URL
                                                    .replaceAll("/+$", ""),
                                            reader,
                                            keyAuthorization::read,
                                            opening,
                                            SystemClock.elapsedRealtime(),
                                            forwardHandoff != null);
                                }
                            }
                            if (BuildConfig.DEBUG) {
                                Log.i("GuestPlaybackQoE",
                                        "startup_prefetch_started elapsed_ms="
                                                + SystemClock.elapsedRealtime());
                            }
                        }
                    } catch (Exception prefetchUnavailable) {
                        engaged = true;
                        debugFailure("STARTUP_PREFETCH", prefetchUnavailable);
                    }
                }
                // Sequence and started state come from the retained playback; recovery may replace
                // them when a final retirement is recovered.
                GuestPlaybackWorkspaceProgress.Pulse current =
                        GuestPlaybackWorkspaceProgress.restore(
                                guest, retained, recovery);
                if (recovery) {
                    JsonObject currentInstalled = guest.installedPlayback(
                            GuestIdentityProtocol.text(
                                    retained, "playback_session_id"));
                    if (guest.recoverFinalPlaybackRetirement(
                            currentInstalled, current.sequence, current.started)) {
                        current = GuestPlaybackWorkspaceProgress.restore(
                                guest, currentInstalled, false);
                    }
                }
                sequence = current.sequence;
                started = current.started;
                String retainedPlaybackSessionID =
                        GuestIdentityProtocol.text(
                                retained, "playback_session_id");
                JsonObject installed = guest.installedPlayback(
                        retainedPlaybackSessionID);
                // A recoverable session must still hold output for the same playback session id,
                // otherwise the recovery is Pending.
                if (recoverable) {
                    JsonObject outputRecovery =
                            guest.retainedOutputPlayback(episode);
                    if (!retainedPlaybackSessionID.equals(
                            GuestIdentityProtocol.text(
                                    outputRecovery,
                                    "playback_session_id"))) {
                        throw new GuestIdentityRuntime.Pending();
                    }
                    installed = outputRecovery;
                }
                original = installed;
                // Local progress candidate sent with the progress request, skipped for previews,
                // restarts and fresh visits that have a bookmark.
                JsonElement candidate =
                        !preview && !restartFromZero
                                && (bookmark == null || recovery)
                                ? GuestPlaybackWorkspaceProgress.candidate(
                                guest, episode)
                                : null;
                ViewerPlayback.Session installedSession =
                        GuestIdentityProtocol.session(installed);
                typed = installedSession;
                // A recommendation resume whose bookmark points at a different source fails the
                // session instead of playing from a misleading point.
                if (recommendationResume && !restartFromZero
                        && savedPoint != null
                        && savedPoint.changedSource(installedSession)) {
                    bookmarkSourceChanged = true;
                    ui.post(this::failed);
                    return;
                }
                long position;
                // Previews and restarts start at 0. New HLS visits start at the local guess while
                // the server confirms in parallel. Every other case waits here for
                // PLAYBACK_PROGRESS.
                if (preview || restartFromZero) {
                    position = 0L;
                } else if (checkpoint == null && nextPlayback
                        && "HLS_AES_128".equals(installedSession.drmType)) {
                    GuestPlaybackWorkspaceProgress.Point starting =
                            GuestPlaybackWorkspaceProgress
                                    .forNewVisit(savedPoint, installedSession);
                    position = starting.position;
                    GuestIdentityRuntime.StartupProgressReader progress =
                            guest.startupProgressReader(installed, candidate);
                    // Server progress is confirmed on its own thread while the player starts.
                    synchronized (this) {
                        if (closing) {
                            throw new IllegalStateException(
                                    "Original player retired");
                        }
                        ExecutorService checks =
                                Executors.newSingleThreadExecutor();
                        startupProgressExecutor = checks;
                        startupProgressPending = true;
                        checks.execute(() -> {
                            try {
                                readStartupProgress(
                                        progress, installedSession, episode);
                                if (BuildConfig.DEBUG) {
                                    Log.i("GuestPlaybackQoE",
                                            "startup_progress_confirmed elapsed_ms="
                                                    + SystemClock
                                                    .elapsedRealtime());
                                }
                                ui.post(() -> {
                                    if (!current()) {
                                        failed();
                                        return;
                                    }
                                    // The confirmed point is stored even when the player already
                                    // exists, since applyStartupProgress consumes it from this
                                    // field.
                                    startupProgressResult = starting;
                                    if (player != null) {
                                        applyStartupProgress();
                                    }
                                });
                            } catch (Exception unavailable) {
                                debugFailure(
                                        "STARTUP_PROGRESS", unavailable);
                                // For non-preview sessions an UNKNOWN or INVALID_RESPONSE failure
                                // counts as uncertain: the local starting point is applied as if
                                // confirmed. Any other failure fails the session, allowing a fresh
                                // restart when nothing had started yet.
                                boolean freshUncertain = !preview
                                        && unavailable instanceof
                                        GuestIdentityClient.Failure
                                        && (((GuestIdentityClient.Failure)
                                        unavailable).kind
                                        == GuestIdentityClient.Kind.UNKNOWN
                                        || ((GuestIdentityClient.Failure)
                                        unavailable).kind
                                        == GuestIdentityClient.Kind
                                        .INVALID_RESPONSE);
                                if (freshUncertain) {
                                    ui.post(() -> {
                                        if (!current()) {
                                            return;
                                        }
                                        startupProgressResult = starting;
                                        if (player != null) {
                                            applyStartupProgress();
                                        }
                                    });
                                } else {
                                    if (!started) {
                                        freshAllowed = true;
                                    }
                                    ui.post(this::failed);
                                }
                            } finally {
                                checks.shutdown();
                            }
                        });
                    }
                } else {
                    JsonObject progress = guest.playback(
                            "PLAYBACK_PROGRESS",
                            GuestIdentityProtocol.object(
                                    "playback_session_id",
                                    GuestIdentityProtocol.text(
                                            installed, "playback_session_id"),
                                    "local_candidate", candidate),
                            installed);
                    GuestPlaybackWorkspaceProgress.Point point =
                            GuestPlaybackWorkspaceProgress.checkedPoint(
                                    progress, installedSession, episode);
                    // A new visit with a bookmark overrides the server point with the locally
                    // derived one.
                    if (!recovery && bookmark != null) {
                        point = GuestPlaybackWorkspaceProgress
                                .forNewVisit(savedPoint, installedSession);
                    }
                    position = point.position;
                    // An episode already completed publishes ready without mounting a player.
                    if (point.completed) {
                        restoredComplete = true;
                        ui.post(() -> {
                            if (current()) {
                                publishReady();
                            }
                        });
                        return;
                    }
                }
                trackPreferences = ViewerTrackPreferences.load(
                        PlaybackWorkspacePreferences.tracks(
                                activity));
                float speed = PlaybackWorkspacePreferences.speed(activity);
                String savedQuality = PlaybackWorkspacePreferences.quality(activity);
                // A second mount on the same session is refused rather than replacing live media.
                if (grant != null || drm != null
                        || player != null) {
                    engaged = true;
                    throw new IllegalStateException(
                            "Original media already mounted");
                }
                // A next playback mounts the installed playback as it is; other cases ask the
                // runtime to prepare installed media first.
                JsonObject prepared = nextPlayback
                        ? installed
                        : guest.prepareInstalledMedia(
                        installedSession.playbackSessionID, recovery);
                original = prepared;
                ViewerPlayback.Session mounted =
                        GuestIdentityProtocol.session(prepared);
                typed = mounted;
                PlaybackOutputPolicy policy =
                        forwardHandoff == null
                                ? guest.outputPolicy(
                                mounted.playbackSessionID)
                                : forwardHandoff.policy;
                // With a forward handoff, the first heartbeat after the first frame doubles as the
                // review of the handed-over authorization.
                reviewAfterFirstFrame = forwardHandoff != null;
                guest.armPlaybackRetirement(
                        prepared, recovery);
                // The lease's refresh check runs on the source fence thread: it asks the runtime
                // whether the media read (HLS) or the session (otherwise) is current, then checks
                // this session's currency.
                ProtectedMediaSource.Grant leased =
                        new ProtectedMediaSource.Grant(
                                mounted.delivery,
                                mounted.expiresAtMillis,
                                this::current,
                                () -> sourceFences
                                        .call(() -> {
                                    if ("HLS_AES_128".equals(
                                            mounted.drmType)) {
                                        guest.currentMediaRead();
                                    } else {
                                        guest.current();
                                    }
                                    return current();
                                }),
                                mounted.playbackSessionID,
                                policy);
                grant = leased;
                // Previews and looping sessions let the lease replay from the start.
                if (preview || loopLastEpisode) {
                    leased.enablePreviewReplay();
                }
                GuestIdentityWidevineCallback mediaDrm =
                        new GuestIdentityWidevineCallback(
                                guest,
                                mounted.playbackSessionID,
                                this::current,
                                () -> ui.post(this::failed));
                drm = mediaDrm;
                guest.allowPlaybackOutput(
                        prepared);
                guestOwner = guest.forwardOwner();
                // A recovery checkpoint is used only if it matches this owner, drama and mounted
                // session; a mismatch is remembered as rejected and the mount stops as Pending.
                boolean restoreRecoveryPosition = checkpoint != null
                        && !restartFromZero
                        && checkpoint.matches(guestOwner, drama, mounted);
                if (checkpoint != null && !restoreRecoveryPosition) {
                    rejectedRecoveryPosition = checkpoint;
                    throw new GuestIdentityRuntime.Pending();
                }
                long effectivePosition = restoreRecoveryPosition
                        ? checkpoint.positionMs : position;
                boolean shouldPlay =
                        !restoreRecoveryPosition || checkpoint.wantsPlay;
                workspaceInitialPosition = effectivePosition;
                // A continuing owner still needs a review, started after the first frame.
                sessionReviewPending = previousOwner != null;
                long deliveryAt = SystemClock.elapsedRealtime();
                // The rest runs on the UI thread. If the session stopped being current meanwhile,
                // the new lease and DRM callback are closed here because nothing else owns them
                // yet.
                ui.post(() -> {
                    if (!current()) {
                        leased.close();
                        mediaDrm.close();
                        return;
                    }
                    try {
                        outputGuard = new PlaybackOutputGuard(
                                activity,
                                view,
                                marker,
                                this::current,
                                (reason, blocked) -> {
                                    // While the preview is hidden only blocking matters; visible
                                    // sessions show a toast, and on block fail and offer a dialog
                                    // that opens RestrictedAppealActivity.
                                    if (!homeTabVisible) {
                                        if (blocked) {
                                            failed();
                                        }
                                        return;
                                    }
                                    Toast.makeText(activity,
                                            PlaybackOutputGuard.message(
                                                    reason, uiLocale),
                                            Toast.LENGTH_LONG).show();
                                    if (blocked) {
                                        failed();
                                        new AlertDialog.Builder(activity)
                                                .setMessage(
                                                        PlaybackOutputGuard
                                                                .message(reason,
                                                                        uiLocale))
                                                .setPositiveButton(helpLabel(),
                                                        (dialog, which) ->
                                                                activity
                                                                        .startActivity(
                                                                                new Intent(
                                                                                        activity,
                                                                                        RestrictedAppealActivity
                                                                                                .class)))
                                                .setNegativeButton(
                                                        android.R.string.cancel,
                                                        null)
                                                .show();
                                    }
                                });
                        outputGuard.bind(policy);
                        // Output must be allowed under the bound policy before any player is
                        // built.
                        if (!outputGuard.allowed()) {
                            throw new IllegalStateException(
                                    "Output unavailable");
                        }
                        boolean hls = "HLS_AES_128".equals(mounted.drmType);
                        ExoPlayer.Builder playerBuilder =
                                new ExoPlayer.Builder(activity);
                        // HLS tuning: an initial estimate of 1.4 Mbps, 50 seconds minimum and
                        // maximum buffer, 500 ms before starting with auto quality or 1000 ms
                        // otherwise, and 2000 ms after a rebuffer, with time thresholds taking
                        // priority over size.
                        if (hls) {
                            playerBuilder.setBandwidthMeter(
                                    new DefaultBandwidthMeter.Builder(activity)
                                            .setInitialBitrateEstimate(1_400_000L)
                                            .build());
                            playerBuilder.setLoadControl(
                                    new DefaultLoadControl.Builder()
                                            .setPrioritizeTimeOverSizeThresholdsForStreaming(
                                                    true)
                                            .setBufferDurationsMsForStreaming(
                                                    50_000, 50_000,
                                                    "auto".equals(savedQuality)
                                                            ? 500 : 1_000,
                                                    2_000)
                                            .build());
                        }
                        player = playerBuilder.build();
                        // The player starts on auto quality; the saved choice waits in
                        // pendingQuality until video tracks appear.
                        player.setTrackSelectionParameters(PlaybackQualityPolicy.apply(
                                player.getTrackSelectionParameters(), "auto"));
                        pendingQuality = savedQuality;
                        long playerPreparedAt = SystemClock.elapsedRealtime();
                        playbackTelemetry =
                                new PlaybackTelemetry(
                                        playerPreparedAt);
                        view.setPlayer(player);
                        ExoPlayer created = player;
                        if (preview || loopLastEpisode) {
                            created.setRepeatMode(
                                    Player.REPEAT_MODE_ALL);
                        }
                        // playWhenReady starts false; only safePlay or the tick start playback
                        // once every proof holds.
                        created.setPlayWhenReady(false);
                        created.setPlaybackSpeed(speed);
                        wantsPlay = shouldPlay;
                        player.addAnalyticsListener(new AnalyticsListener() {
                            @Override
                            public void onVideoInputFormatChanged(
                                    AnalyticsListener.EventTime event,
                                    Format format,
                                    DecoderReuseEvaluation evaluation) {
                                // Events from a player that has since been replaced, or from a
                                // retired session, are ignored.
                                if (current() && GuestIdentityMediaSession
                                        .this.player == created) {
                                    decodedVideo = format;
                                    debugQoe("format");
                                }
                            }

                            @Override
                            public void onDroppedVideoFrames(
                                    AnalyticsListener.EventTime event,
                                    int dropped,
                                    long elapsedMs) {
                                if (current() && GuestIdentityMediaSession
                                        .this.player == created) {
                                    droppedVideoFrames += dropped;
                                }
                            }
                        });
                        created.addListener(new Player.Listener() {
                            // configured marks track parameters applied for the current layout;
                            // trackPaused marks a pause caused by losing tracks.
                            boolean configured;
                            boolean trackPaused;

                            // Starts playback only once keys, tracks and output are all proven.
                            private void safePlay() {
                                if (!homeTabVisible || navigationDrain != null
                                        || !current() || player != created
                                        || !leased
                                        .active() || outputGuard == null
                                        || !outputGuard
                                        .allowed() || !keysReady()
                                        || !configured || created
                                        .getPlaybackState()
                                        != Player.STATE_READY) {
                                    return;
                                }
                                // A ready player whose selected tracks or video fail the checks
                                // ends the session instead of waiting.
                                if (!ViewerSelectedTrackBinding.selectedSafe(
                                        mounted.delivery,
                                        created.getCurrentTracks())
                                        || !videoReady(created
                                        .getCurrentTracks())) {
                                    failed();
                                    return;
                                }
                                publishReady();
                                if (wantsPlay) {
                                    created.play();
                                    view.setKeepScreenOn(true);
                                }
                            }

                            @Override
                            public void onMediaItemTransition(
                                    @Nullable MediaItem mediaItem,
                                    int reason) {
                                // When a looping non-preview episode repeats, the bookmark is set
                                // to its full duration.
                                if (reason
                                        == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT
                                        && current()
                                        && player == created
                                        && !preview) {
                                    rememberPosition(mounted.durationMs);
                                }
                            }

                            @Override
                            public void onPlayWhenReadyChanged(
                                    boolean playWhenReady,
                                    int reason) {
                                // Only user requests while visible change the wanted play state.
                                // Pauses from hiding, navigation or missing tracks do not.
                                if (trackPaused && !playWhenReady) {
                                    trackPaused = false;
                                    return;
                                }
                                if (homeTabVisible && reason
                                        == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                                    wantsPlay = playWhenReady;
                                }
                            }

                            @Override
                            public void onPlayerError(
                                    PlaybackException error) {
                                debugFailure(
                                        "PLAYER_"
                                                + error.errorCode,
                                        error);
                                failed();
                            }

                            @Override
                            public void onPlaybackStateChanged(int state) {
                                if (current() && player == created
                                        && playbackTelemetry != null) {
                                    playbackTelemetry.buffering(
                                            state == Player.STATE_BUFFERING,
                                            SystemClock.elapsedRealtime());
                                    debugQoe("state");
                                }
                                safePlay();
                                // On the natural end the bookmark is set to the full duration and
                                // a pulse reports or defers completion.
                                if (state == Player.STATE_ENDED
                                        && current()
                                        && player == created) {
                                    rememberPosition(
                                            mounted.durationMs);
                                    completionPending = true;
                                    pulse();
                                }
                            }

                            @Override
                            public void onTracksChanged(Tracks tracks) {
                                if (!current()
                                        || player != created) {
                                    return;
                                }
                                applySavedQuality(created, tracks);
                                reconcileQuality(created, tracks);
                                debugQoe("tracks");
                                UiObservations.tracks(
                                        activity, workspaceDrama,
                                        typed, tracks);
                                ViewerPlaybackTrackState.State discovered =
                                        workspaceTrackState.observe(
                                                tracks.getGroups().isEmpty(),
                                                true,
                                                SystemClock
                                                        .elapsedRealtime());
                                if (discovered == ViewerPlaybackTrackState.State
                                        .TIMED_OUT) {
                                    trackDiscoveryFailed();
                                    return;
                                }
                                // With no track groups the player is paused and must be configured
                                // again.
                                if (tracks.getGroups().isEmpty()) {
                                    configured = false;
                                    tracksBound = false;
                                    if (created.getPlayWhenReady()) {
                                        trackPaused = true;
                                    }
                                    created.pause();
                                    return;
                                }
                                // A new layout needs new parameters, and an open track picker is
                                // closed because it was built for the old groups.
                                if (!PlaybackWorkspaceTrackPicker.sameLayout(
                                        workspaceTrackLayout, tracks)) {
                                    configured = false;
                                    if (trackPicker != null) {
                                        try {
                                            trackPicker.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    trackPicker = null;
                                    workspaceTrackLayout = tracks;
                                }
                                // The tracks must match the delivery's selected tracks, otherwise
                                // the session fails.
                                if (!ViewerSelectedTrackBinding.valid(
                                        mounted.delivery.selectedTracks,
                                        tracks,
                                        "HLS_AES_128".equals(
                                                mounted.drmType))) {
                                    failed();
                                    return;
                                }
                                if (!configured) {
                                    TrackSelectionParameters parameters =
                                            ViewerOriginalAudioBinding
                                                    .parameters(
                                                            mounted.delivery
                                                                    .originalAudio,
                                                            mounted.delivery
                                                                    .selectedTracks,
                                                            trackPreferences,
                                                            drama,
                                                            uiLocale,
                                                            tracks,
                                                            created.getTrackSelectionParameters(),
                                                            "HLS_AES_128"
                                                                    .equals(mounted
                                                                            .drmType));
                                    // No usable audio or track parameters for this layout fails
                                    // the session.
                                    if (parameters == null) {
                                        failed();
                                        return;
                                    }
                                    configured = true;
                                    tracksBound = true;
                                    created.setTrackSelectionParameters(parameters);
                                }
                                tracksListener.accept(tracks);
                                safePlay();
                            }

                            @Override
                            public void onRenderedFirstFrame() {
                                if (current()
                                        && player == created && playbackTelemetry != null) {
                                    long firstFrameAt =
                                            SystemClock.elapsedRealtime();
                                    if (firstFrameElapsedAt < 0) {
                                        firstFrameElapsedAt = firstFrameAt;
                                    }
                                    if (playbackTelemetry.firstFrameMs()
                                            < 0) {
                                        debugStartup(requestedAt,
                                                authorizedAt,
                                                deliveryAt,
                                                playerPreparedAt,
                                                firstFrameAt);
                                    }
                                    playbackTelemetry.firstFrame(
                                            firstFrameAt);
                                    debugQoe("first_frame");
                                    rememberPosition(created.getCurrentPosition());
                                    if (sessionReviewPending
                                            && !sessionReviewStarted) {
                                        sessionReviewStarted = true;
                                        // The review runs on the worker. Success clears the
                                        // pending flag and pulses; failure marks the content
                                        // unavailable and fails the session.
                                        worker.execute(() -> {
                                            try {
                                                if (BuildConfig.DEBUG) {
                                                    Log.i("GuestPlaybackQoE",
                                                            "forward_session_check_started");
                                                }
                                                guest
                                                        .reviewContinuingGuest(
                                                                previousOwner);
                                                ui.post(() -> {
                                                    if (current()
                                                            && player
                                                            == created) {
                                                        sessionReviewPending =
                                                                false;
                                                        if (BuildConfig.DEBUG) {
                                                            Log.i("GuestPlaybackQoE",
                                                                    "forward_session_check_confirmed");
                                                        }
                                                        pulse();
                                                    }
                                                });
                                            } catch (Exception failure) {
                                                debugFailure(
                                                        "FORWARD_SESSION_CHECK",
                                                        failure);
                                                ui.post(() -> {
                                                    if (!closing
                                                            && player
                                                            == created) {
                                                        knownUnavailable =
                                                                true;
                                                        failed();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    videoFrameListener.run();
                                    if (reviewAfterFirstFrame) {
                                        pulse();
                                    }
                                }
                            }

                            @Override
                            public void onIsPlayingChanged(
                                    boolean isPlaying) {
                                if (player != created) {
                                    return;
                                }
                                // A heartbeat is tried each time playback actually starts with
                                // keys in place.
                                if (isPlaying && keysReady()) {
                                    pulse();
                                }
                            }

                            @Override
                            public void onIsLoadingChanged(
                                    boolean isLoading) {
                                safePlay();
                            }
                        });
                        // The fault watcher gets this player and lease, checks for authority,
                        // output and render proof, a closer that also closes the runtime, and a
                        // callback that records the reason and fails.
                        mediaFault = new MediaFaultContainment(
                                view,
                                created,
                                leased,
                                () -> current() && player == created
                                        && grant == leased,
                                () -> outputGuard != null
                                        && outputGuard.allowed(),
                                () -> renderProven(created, mounted),
                                () -> {
                                    mediaDrm.close();
                                    guest.close();
                                },
                                reason -> {
                                    if (!closing && player == created) {
                                        faultReason = reason;
                                        debugQoe(
                                                "fault_" + reason.name());
                                        failed();
                                    }
                                });
                        boolean protectedHls =
                                "HLS_AES_128".equals(mounted.drmType);
                        // Track discovery timing starts now, and the HLS flag is passed along for
                        // its checks.
                        workspaceTrackState.begin(
                                SystemClock.elapsedRealtime(),
                                protectedHls);
                        ExoPlayer bound = player;
                        MediaSource source;
                        if (protectedHls) {
                            // The HLS key comes from the forward handoff first, then the startup
                            // warmup, then a foreground fetch; the source label only goes to the
                            // debug log.
                            source = ProtectedMediaSource.hlsAes(
                                    leased,
                                    BuildConfig.CATALOG_API_BASE_URL
                                            .replaceAll("/+$", ""),
                                    mounted.delivery.hlsKeyID,
                                    key -> {
                                        long begin = SystemClock.elapsedRealtime();
                                        HlsEpisodeWarmup opening = openingWarmup;
                                        byte[] prefetched =
                                                forwardHandoff != null
                                                        && opening != null
                                                        ? opening.takeKey(
                                                        mounted,
                                                        key,
                                                        begin)
                                                        : null;
                                        String keySource = "forward";
                                        if (prefetched == null) {
                                            HlsStartupWarmup startup =
                                                    startupWarmup;
                                            prefetched = startup != null
                                                    ? startup.takeKey(
                                                    mounted,
                                                    key)
                                                    : null;
                                            keySource = "startup";
                                        }
                                        if (prefetched == null) {
                                            prefetched = hlsFetch(guest,
                                                    mounted
                                                            .playbackSessionID,
                                                    "HLS_KEY", key);
                                            keySource = "foreground";
                                        }
                                        long ready = SystemClock.elapsedRealtime();
                                        hlsKeyConfirmed = true;
                                        if (firstHlsKeyAt < 0) {
                                            firstHlsKeyAt = ready;
                                        }
                                        if (BuildConfig.DEBUG) {
                                            Log.i("GuestPlaybackQoE",
                                                    "event=hls_key_open source="
                                                            + keySource + " wait_ms="
                                                            + (ready - begin));
                                        }
                                        return prefetched;
                                    },
                                    name -> hlsFetch(guest,
                                            mounted.playbackSessionID,
                                            "HLS_MEDIA", name),
                                    mounted.delivery.selectedTracks,
                                    (name, limit, cancellation) -> {
                                        if (leased.remainingMs()
                                                <= PREFETCH_MINIMUM_DELIVERY_MS) {
                                            throw new IOException(
                                                    "HLS delivery renewal due");
                                        }
                                        HlsEpisodeWarmup opening = openingWarmup;
                                        if (opening != null && opening.hasSegment(
                                                mounted, name,
                                                SystemClock.elapsedRealtime())) {
                                            return null;
                                        }
                                        HlsStartupWarmup prefetched = startupWarmup;
                                        if (prefetched != null
                                                && prefetched.ownsSegment(mounted, name)) {
                                            return null;
                                        }
                                        try {
                                            return guest.prefetchHlsFragment(
                                                    mounted.playbackSessionID, name,
                                                    limit, cancellation);
                                        } catch (Exception rejected) {
                                            if (!cancellation.cancelled()) {
                                                debugFailure("CURRENT_PREFETCH", rejected);
                                            }
                                            throw new IOException(
                                                    "HLS prefetch unavailable",
                                                    rejected);
                                        }
                                    },
                                    new ProtectedMediaSource.HlsOpeningCache() {
                                        @Override
                                        public byte[] take(String relativePath) {
                                            return takeOpeningObject(mounted,
                                                    relativePath);
                                        }

                                        @Override
                                        public boolean owns(String name) {
                                            return ownsOpeningSegment(mounted, name);
                                        }
                                    });
                        } else {
                            // Non-HLS media are built by GuestPlaybackMediaRuntime with the lease
                            // and DRM callback.
                            source =
                                    GuestPlaybackMediaRuntime
                                            .identitySource(
                                                    player,
                                                    mounted,
                                                    leased,
                                                    mediaDrm);
                        }
                        bound.setMediaSource(source);
                        // The start position is set before prepare, so loading begins there.
                        player.seekTo(effectivePosition);
                        // Server progress may have arrived before the player existed.
                        if (startupProgressResult != null) {
                            applyStartupProgress();
                        }
                        // applyStartupProgress may have found the episode completed and released
                        // the player, so prepare and the first tick only run otherwise.
                        if (!finishingRestoredComplete) {
                            player.prepare();
                            ui.post(tick);
                        }
                    } catch (Exception failed) {
                        failed();
                    }
                });
                return;
            } catch (Exception cause) {
                // A checkpoint whose content the server refuses is marked rejected so it is not
                // retried.
                if (checkpoint != null && isContentUnavailable(cause)) {
                    rejectedRecoveryPosition = checkpoint;
                }
                boolean freshAllowed;
                try {
                    // A fresh restart is allowed only if the runtime has no unconfirmed
                    // non-playback commands; failing to read that counts as not allowed.
                    freshAllowed = engaged
                            && runtime != null && !runtime
                            .hasNonPlaybackUnconfirmedCommands();
                } catch (Exception ignored) {
                    freshAllowed = false;
                }
                this.freshAllowed = freshAllowed;
                knownUnavailable = isKnownUnavailable(cause, freshAllowed);
                // Login is required only for a REJECTED failure carrying code 11305.
                loginRequired = engaged
                        && cause instanceof GuestIdentityClient.Failure
                        && ((GuestIdentityClient.Failure) cause).kind
                        == GuestIdentityClient.Kind.REJECTED
                        && ((GuestIdentityClient.Failure) cause).code
                        == 11305;
                ui.post(this::failed);
            }
        });
    }

    /**
     * Unavailability counts as final only when no commands are pending.
     */
    static boolean isKnownUnavailable(
            Exception error, boolean noPendingCommands) {
        return noPendingCommands && isContentUnavailable(error);
    }

    /**
     * True only for a REJECTED failure carrying code 10321.
     */
    static boolean isContentUnavailable(Exception error) {
        return error instanceof GuestIdentityClient.Failure
                && ((GuestIdentityClient.Failure) error).kind
                == GuestIdentityClient.Kind.REJECTED
                && ((GuestIdentityClient.Failure) error).code == 10321;
    }

    /**
     * Reads and checks the startup checkpoint in up to two attempts. IllegalStateException and
     * REJECTED failures are rethrown at once; any other failure is retried once and then the last
     * one is thrown.
     */
    static GuestPlaybackWorkspaceProgress.Point readStartupProgress(
            GuestIdentityRuntime.StartupProgressReader read,
            ViewerPlayback.Session mounted,
            String episode) throws Exception {
        Exception last = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                JsonObject checkpoint = read.read();
                return GuestPlaybackWorkspaceProgress.checkedPoint(
                        checkpoint, mounted, episode);
            } catch (Exception failure) {
                last = failure;
                if (failure instanceof IllegalStateException) {
                    throw failure;
                }
                if (failure instanceof GuestIdentityClient.Failure
                        && ((GuestIdentityClient.Failure) failure).kind
                        == GuestIdentityClient.Kind.REJECTED) {
                    throw failure;
                }
            }
        }
        throw last;
    }

    /**
     * Consumes the confirmed point once. A completed episode is finished in place. A user seek
     * during startup keeps the user's position, clamped to the episode, as the reported start;
     * otherwise the player seeks to the server position when it differs.
     */
    private void applyStartupProgress() {
        if (!startupProgressPending || startupProgressResult == null
                || player == null) {
            return;
        }
        GuestPlaybackWorkspaceProgress.Point point =
                startupProgressResult;
        startupProgressResult = null;
        startupProgressPending = false;
        if (point.completed) {
            finishRestoredComplete();
            return;
        }
        if (startupUserSeek) {
            workspaceInitialPosition = Math.min(
                    typed.durationMs,
                    Math.max(0L, player.getCurrentPosition()));
        } else if (workspaceInitialPosition != point.position) {
            workspaceInitialPosition = point.position;
            player.seekTo(point.position);
        }
        if (navigationDrain != null) {
            navigationDrain.complete(null);
            return;
        }
        // A pulse held by startup confirmation is released now when reviewing or already playing.
        if (reviewAfterFirstFrame || player.isPlaying()) {
            pulse();
        }
    }

    /**
     * Stops the player without closing the session when progress shows the episode already
     * complete. Producers are closed on the UI thread, the worker waits for them to drain and
     * clears the prepared retirement, and the UI then publishes ready.
     */
    private void finishRestoredComplete() {
        if (finishingRestoredComplete) {
            return;
        }
        finishingRestoredComplete = true;
        wantsPlay = false;
        ui.removeCallbacks(tick);
        view.setKeepScreenOn(false);
        HlsStartupWarmup startup = startupWarmup;
        if (startup != null) {
            startup.close();
        }
        GuestIdentityRuntime owner = runtime;
        owner.retireHlsFragments();
        sourceFences.close();
        ProtectedMediaSource.Grant leased = grant;
        GuestIdentityWidevineCallback keys = drm;
        if (mediaFault != null) {
            mediaFault.close();
            mediaFault = null;
        }
        if (outputGuard != null) {
            outputGuard.close();
            outputGuard = null;
        }
        if (leased != null) {
            leased.close();
        }
        if (keys != null) {
            keys.close();
        }
        if (player != null) {
            player.pause();
            player.stop();
            player.clearMediaItems();
            view.setPlayer(null);
            player.release();
            player = null;
        }
        worker.execute(() -> {
            try {
                if (startup != null) {
                    startup.awaitDrained();
                }
                sourceFences.awaitDrained();
                if (leased != null) {
                    leased.awaitPrefetchDrained();
                }
                if (keys != null) {
                    keys.awaitDrained();
                }
                owner.clearPreparedRetirement(typed.playbackSessionID);
                ui.post(() -> {
                    if (!current()) {
                        return;
                    }
                    finishingRestoredComplete = false;
                    restoredComplete = true;
                    if (navigationDrain != null) {
                        navigationDrain.complete(null);
                    }
                    publishReady();
                });
            } catch (Exception unavailable) {
                debugFailure("COMPLETED_PROGRESS", unavailable);
                ui.post(() -> {
                    if (current()) {
                        failed();
                    }
                });
            }
        });
    }

    /**
     * Fetches one HLS key or media object on the I/O executor and blocks for the result. Currency
     * is checked before and after the fetch; bytes from a retired session are zeroed and dropped.
     * Key arrivals confirm keys, and any failure is rethrown as SourceFailure tagged with the
     * resource type.
     */
    private byte[] hlsFetch(
            GuestIdentityRuntime owner,
            String playbackSessionID,
            String resourceType,
            String resourceKey)
            throws IOException {
        boolean mediaObject =
                "HLS_MEDIA".equals(resourceType)
                        && HlsAesPlaylist.isVideoSegment(resourceKey);
        // Only video segments are timed, for the startup breakdown.
        long requestedAt =
                mediaObject ? SystemClock.elapsedRealtime() : 0L;
        if (mediaObject && firstHlsVideoRequestAt < 0L) {
            firstHlsVideoRequestAt = requestedAt;
        }
        try {
            Future<byte[]> pending = hlsIoExecutor.submit(
                    () -> {
                        if (!current()) {
                            throw new IOException(
                                    "HLS authority retired");
                        }
                        byte[] value = owner.hls(
                                playbackSessionID, resourceType,
                                resourceKey);
                        if (!current() || value == null) {
                            // Bytes from a retired authority are wiped before being dropped.
                            if (value != null) {
                                Arrays.fill(value, (byte) 0);
                            }
                            throw new IOException(
                                    "HLS authority retired");
                        }
                        return value;
                    });
            byte[] value;
            try {
                value = pending.get();
            } catch (InterruptedException interrupted) {
                // Cancelling without interrupt leaves a fetch already running to finish; the
                // interrupt status is restored for the caller.
                pending.cancel(false);
                Thread.currentThread().interrupt();
                throw interrupted;
            } catch (ExecutionException failure) {
                // The task's own exception is rethrown as is so callers see the real cause.
                Throwable cause = failure.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException("HLS fetch failed", cause);
            }
            if ("HLS_KEY".equals(resourceType)) {
                hlsKeyConfirmed = true;
                if (firstHlsKeyAt < 0L) {
                    firstHlsKeyAt = SystemClock.elapsedRealtime();
                }
            } else if (mediaObject) {
                noteVideoObjectReady();
                if (BuildConfig.DEBUG) {
                    Log.i("GuestPlaybackQoE",
                            "event=video_download elapsed_ms="
                                    + (SystemClock.elapsedRealtime()
                                    - requestedAt) + " bytes="
                                    + value.length);
                }
            }
            return value;
        } catch (Exception failure) {
            debugFailure(resourceType, failure);
            throw new ProtectedMediaSource.SourceFailure(
                    resourceType, failure);
        }
    }

    /**
     * A segment belongs to the openings if the startup warmup owns it or the opening warmup still
     * holds it.
     */
    private boolean ownsOpeningSegment(
            ViewerPlayback.Session session, String name) {
        HlsStartupWarmup startup = startupWarmup;
        if (startup != null && startup.ownsSegment(session, name)) {
            return true;
        }
        HlsEpisodeWarmup opening = openingWarmup;
        return opening != null && opening.hasSegment(
                session, name, SystemClock.elapsedRealtime());
    }

    /**
     * Render proof for the fault watcher: key, bound tracks, selected video and the selected-track
     * binding must all hold; missing proof during playback is logged in debug builds.
     */
    private boolean renderProven(
            ExoPlayer player, ViewerPlayback.Session session) {
        Tracks tracks = player.getCurrentTracks();
        boolean key = keysReady();
        boolean video = videoReady(tracks);
        boolean selection = ViewerSelectedTrackBinding.selectedSafe(
                session.delivery, tracks);
        boolean proven = key && tracksBound && video && selection;
        if (!proven && player.isPlaying() && BuildConfig.DEBUG) {
            Log.w("GuestPlaybackQoE",
                    "render_proof key=" + key + " tracks="
                            + tracksBound + " video=" + video
                            + " selection=" + selection);
        }
        return proven;
    }

    /**
     * Must be set before begin's worker runs to allow a forward handoff.
     */
    public void openingWarmup(@Nullable HlsEpisodeWarmup warmup) {
        openingWarmup = warmup;
    }

    /**
     * Serves an opening object from the startup warmup first, whatever its type; only video
     * segments fall back to the opening warmup.
     */
    @Nullable
    private byte[] takeOpeningObject(
            ViewerPlayback.Session session, String name) {
        HlsStartupWarmup startup = startupWarmup;
        byte[] startupObject =
                startup == null ? null : startup.take(session, name);
        if (startupObject != null) {
            if (HlsAesPlaylist.isVideoSegment(name)) {
                noteVideoObjectReady();
            }
            if (BuildConfig.DEBUG) {
                Log.i("GuestPlaybackQoE",
                        "startup_prefetch_hit=" + name);
            }
            return startupObject;
        }
        return HlsAesPlaylist.isVideoSegment(name)
                ? takeOpeningSegment(session, name) : null;
    }

    /**
     * Takes a prefetched segment from the opening warmup and counts hits in debug builds; a miss
     * on a name ending in 00000.ts is logged as an opening miss.
     */
    @Nullable
    private byte[] takeOpeningSegment(
            ViewerPlayback.Session session, String name) {
        HlsEpisodeWarmup warmup = openingWarmup;
        if (warmup == null) {
            return null;
        }
        byte[] bytes = warmup.take(
                session, name, SystemClock.elapsedRealtime());
        if (bytes != null) {
            noteVideoObjectReady();
        }
        if (BuildConfig.DEBUG) {
            if (bytes != null) {
                Log.i("GuestPlaybackQoE",
                        "next_prefetch_hits="
                                + ++nextPrefetchHits);
            } else if (name.endsWith("00000.ts")) {
                Log.i("GuestPlaybackQoE",
                        "next_prefetch_opening_miss");
            }
        }
        return bytes;
    }

    private void noteVideoObjectReady() {
        if (firstHlsVideoObjectAt < 0L) {
            firstHlsVideoObjectAt = SystemClock.elapsedRealtime();
        }
    }

    /**
     * HLS sessions need at least one key fetched and current authority; other sessions need the
     * DRM callback to confirm.
     */
    private boolean keysReady() {
        return typed != null && "HLS_AES_128".equals(typed.drmType)
                ? hlsKeyConfirmed && current()
                : drm != null && drm.confirmed();
    }

    /**
     * Non-HLS sessions use the protected-video check; HLS needs some video track actually
     * selected.
     */
    private boolean videoReady(Tracks tracks) {
        if (typed == null || !"HLS_AES_128".equals(typed.drmType)) {
            return ViewerSelectedTrackBinding
                    .protectedVideo(tracks);
        }
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_VIDEO) {
                for (int i = 0; i < group.length; i++) {
                    if (group.isTrackSelected(i)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Due only while the lease is positive and at or under the threshold; an expired lease with 0
     * ms left returns false.
     */
    static boolean bufferingRenewalDue(long remainingMs) {
        return remainingMs > 0L
                && remainingMs <= BUFFERING_RENEWAL_REMAINING_MS;
    }

    /**
     * An inactive lease reports 0 so a renewal request does not ask for time it cannot use.
     */
    private static long remainingOnActiveGrant(
            ProtectedMediaSource.Grant leased) {
        return leased.active() ? leased.remainingMs() : 0L;
    }

    /**
     * Renews the mounted delivery on the worker while marking the session busy and bracketing the
     * work with the runtime's HLS control calls. An expired pause window finishes without
     * renewing. When the output guard is close to expiry the output policy is also fetched and
     * rebound before the refresh is finished.
     */
    private void refreshMountedDelivery(long pausedUntil) {
        GuestIdentityRuntime owner = runtime;
        ProtectedMediaSource.Grant leased = grant;
        String sessionID = typed.playbackSessionID;
        PlaybackOutputGuard output = outputGuard;
        // Decided up front so the first UI step knows whether a policy update will follow.
        boolean buffering = bufferingOutputRenewalDue(
                output.remainingMs());
        pulseBusy = true;
        owner.beginHlsControl();
        worker.execute(() -> {
            try {
                if (pausedUntil != 0L && SystemClock.elapsedRealtime()
                        >= pausedUntil) {
                    ui.post(() -> finishMountedRefresh(false));
                    return;
                }
                // The refresh stops when the lease or session is no longer current.
                if (!current() || !leased.active()) {
                    throw new IOException("Original delivery expired");
                }
                JsonObject refreshed = owner.refreshMountedMedia(
                        sessionID, () -> remainingOnActiveGrant(leased));
                ViewerPlayback.Session next =
                        GuestIdentityProtocol.session(refreshed);
                // A refreshed session with another id is treated as a failure, not adopted.
                if (!sessionID.equals(next.playbackSessionID)) {
                    throw new IOException("Original playback changed");
                }
                ui.post(() -> {
                    // Results for a lease or guard that has since been replaced are dropped.
                    if (!current() || grant != leased
                            || outputGuard != output) {
                        return;
                    }
                    try {
                        if (!leased.active() || !output.allowed()) {
                            throw new IOException("Original delivery expired");
                        }
                        leased.refresh(next.delivery);
                        original = refreshed;
                        if (!buffering) {
                            finishMountedRefresh(pausedUntil != 0L);
                        }
                    } catch (Exception failure) {
                        failed();
                    }
                });
                if (buffering) {
                    PlaybackOutputPolicy policy =
                            owner.outputPolicy(sessionID);
                    ui.post(() -> {
                        if (!current() || grant != leased
                                || outputGuard != output) {
                            return;
                        }
                        try {
                            if (!leased.active() || !output.allowed()) {
                                throw new IOException("Original output unavailable");
                            }
                            output.bind(policy);
                            if (!output.allowed()) {
                                throw new IOException("Original output unavailable");
                            }
                            leased.refresh(next.delivery, policy);
                            finishMountedRefresh(pausedUntil != 0L);
                        } catch (Exception failure) {
                            failed();
                        }
                    });
                }
            } catch (Exception failure) {
                debugFailure("BUFFERING_REFRESH", failure);
                ui.post(this::failed);
            } finally {
                owner.endHlsControl();
            }
        });
    }

    /**
     * True when 60 seconds or less remain: 60_000 is due, 60_001 is not.
     */
    static boolean bufferingOutputRenewalDue(long remainingMs) {
        return remainingMs <= 60_000L;
    }

    /**
     * Ends a refresh: clears busy, schedules the next HLS heartbeat once started, settles
     * navigation if waiting, and resumes the paused tick or a pending pulse.
     */
    private void finishMountedRefresh(boolean finalRetry) {
        pulseBusy = false;
        if (started) {
            scheduleHlsPulse();
        }
        if (navigationDrain != null) {
            navigationDrain.complete(null);
            return;
        }
        if (finalRetry) {
            debugQoe("paused_renewal");
        }
        if (preview && (!homeTabVisible || !wantsPlay)
                && pauseRenewalUntil != 0L) {
            ui.removeCallbacks(tick);
            ui.post(tick);
        } else if (homeTabVisible && player != null && (reviewAfterFirstFrame
                || player.isPlaying())) {
            pulse();
        }
    }

    /**
     * Sends the next progress report if every condition allows: authority, no busy step, review or
     * startup pending, keys ready. A natural HLS end may be deferred to the host. Otherwise the
     * worker sends PLAYBACK_START or PLAYBACK_HEARTBEAT, checks the acknowledgement, refreshes the
     * lease and possibly the output policy, and the UI thread finishes the step.
     */
    private void pulse() {
        if (navigationDrain != null || !current() || pulseBusy
                || sessionReviewPending || startupProgressPending
                || player == null || !keysReady()) {
            return;
        }
        if (reviewAfterFirstFrame && (playbackTelemetry == null
                || playbackTelemetry.firstFrameMs() < 0)) {
            return;
        }
        boolean review = reviewAfterFirstFrame;
        boolean ending = player.getPlaybackState()
                == Player.STATE_ENDED && started;
        boolean hls = "HLS_AES_128".equals(typed.drmType);
        if (shouldHoldInitialStartPulse(ending, hls, review)) {
            return;
        }
        // Between scheduled heartbeats an HLS session sends nothing, unless the lease has fallen
        // to the prefetch floor or the episode has ended.
        if (hls && started && !ending && grant.remainingMs()
                > PREFETCH_MINIMUM_DELIVERY_MS
                && SystemClock.elapsedRealtime() < nextHlsPulseAt) {
            return;
        }
        // Before a start the stored initial position is reported. An ended player reports the full
        // duration; otherwise the player position is clamped to the duration.
        long position = !started ? workspaceInitialPosition
                : player.getPlaybackState() == Player.STATE_ENDED
                ? GuestIdentityProtocol.uint(
                original, "duration_ms")
                : Math.min(GuestIdentityProtocol.uint(
                original, "duration_ms"),
                Math.max(0L, player.getCurrentPosition()));
        // Nothing more is sent once completion is confirmed or deferred.
        if (completedConfirmed || deferredCompletion) {
            return;
        }
        // Sequence numbers are limited to 32 bits.
        if (started && sequence >= 0xffff_ffffL) {
            failed();
            return;
        }
        // At a natural HLS end, once a frame has rendered, the host may take over; if it accepts,
        // completion is observed locally and the session closes ready for navigation, leaving
        // final progress deferred.
        if (ending && hls && !preview && playedGuestOwner() != null) {
            deferredCompletion = true;
            if (advanceAfterNaturalEnd.getAsBoolean()) {
                completionPending = false;
                observeQoe("video_complete", null);
                debugQoe("ended");
                if (navigationDrain == null) {
                    close(true);
                }
                return;
            }
            deferredCompletion = false;
        }
        // The output policy is renewed on review, for non-HLS sessions, or when the guard is near
        // expiry, but never at the end.
        boolean refreshOutput = !ending && (review || !hls
                || bufferingOutputRenewalDue(outputGuard.remainingMs()));
        // A start reports sequence 0 and leaves sequence unchanged; after that the counter
        // advances before sending, so the report after a start carries 1.
        long nextSequence = started ? sequence + 1L : 0L;
        if (started) {
            sequence = nextSequence;
        }
        pulseBusy = true;
        if (ending) {
            completionPending = false;
        }
        GuestIdentityRuntime owner = runtime;
        ProtectedMediaSource.Grant leased = grant;
        long reportedPosition = position;
        boolean completed = ending;
        long reportedSequence = nextSequence;
        boolean shouldRefreshOutput = refreshOutput;
        worker.execute(() -> {
            try {
                if (review && BuildConfig.DEBUG) {
                    Log.i("GuestPlaybackQoE",
                            "forward_review_started");
                }
                JsonObject source = owner.installedPlayback(
                        GuestIdentityProtocol.text(
                                original, "playback_session_id"));
                JsonObject value = GuestIdentityProtocol.object(
                        "playback_session_id",
                        GuestIdentityProtocol.text(
                                original, "playback_session_id"),
                        "position_ms", reportedPosition);
                if (reportedSequence > 0L) {
                    value.addProperty("sequence_no", reportedSequence);
                }
                String action = reportedSequence == 0L
                        ? "PLAYBACK_START" : "PLAYBACK_HEARTBEAT";
                // Non-final HLS heartbeats ask for lease renewal based on what remains of the
                // current lease.
                LongSupplier requestedRenewal =
                        hls && !completed ? () -> remainingOnActiveGrant(leased)
                                : null;
                JsonObject response = owner.playback(
                        action, value, source, requestedRenewal);
                String expectedSession = GuestIdentityProtocol.text(
                        original, "playback_session_id");
                // The acknowledgement is checked against the session, sequence and position just
                // sent before the session counts as started.
                GuestPlaybackWorkspaceProgress.acknowledgement(
                        response, expectedSession, reportedSequence,
                        reportedPosition);
                started = true;
                owner.point(original,
                        reportedPosition, completed);
                if (!completed) {
                    // The renewed delivery is applied on the UI thread only while the session is
                    // current.
                    ui.post(() -> {
                        if (!current()) {
                            return;
                        }
                        try {
                            grant.refresh(GuestIdentityProtocol.delivery(
                                    response.getAsJsonObject("delivery"),
                                    response.getAsJsonObject(
                                            "playback_access")));
                        } catch (Exception failure) {
                            failed();
                        }
                    });
                }
                PlaybackOutputPolicy renewedPolicy =
                        shouldRefreshOutput
                                ? owner.outputPolicy(
                                GuestIdentityProtocol.text(
                                        original,
                                        "playback_session_id")) : null;
                // UI completion: clears busy, records QoE, closes on completion, applies the
                // renewed policy, ends the review, schedules the next HLS heartbeat, and sends
                // again if the player ended meanwhile.
                ui.post(() -> {
                    if (!current()) {
                        return;
                    }
                    try {
                        pulseBusy = false;
                        observeQoe(completed ? "video_complete"
                                : reportedSequence == 0L ? "video_start"
                                : "video_heartbeat", null);
                        if (completed) {
                            debugQoe("complete");
                            completedConfirmed = true;
                            if (navigationDrain != null) {
                                navigationDrain.complete(null);
                                closeForNavigation();
                            } else {
                                close();
                            }
                            return;
                        }
                        if (renewedPolicy != null) {
                            outputGuard.bind(renewedPolicy);
                            grant.refresh(GuestIdentityProtocol.delivery(
                                    response.getAsJsonObject("delivery"),
                                    response.getAsJsonObject(
                                            "playback_access")), renewedPolicy);
                        }
                        if (review) {
                            reviewAfterFirstFrame = false;
                            if (BuildConfig.DEBUG) {
                                Log.i("GuestPlaybackQoE",
                                        "forward_review_confirmed");
                            }
                        }
                        if (hls) {
                            scheduleHlsPulse();
                        }
                        debugQoe("heartbeat");
                        if (navigationDrain != null) {
                            navigationDrain.complete(null);
                            return;
                        }
                        if (completionPending) {
                            pulse();
                        }
                    } catch (Exception failure) {
                        failed();
                    }
                });
            } catch (Exception failure) {
                debugFailure(review
                        ? "FORWARD_REVIEW" : "PLAYBACK_PULSE", failure);
                ui.post(this::failed);
            }
        });
    }

    /**
     * Holds the first HLS start while opening segments are unsettled and the lease has more than
     * 18 seconds, until a frame has rendered for 4 seconds. For example, a frame rendered 2500 ms
     * ago holds; 4000 ms releases it.
     */
    private boolean shouldHoldInitialStartPulse(
            boolean ending, boolean hls, boolean review) {
        if (started || ending || !hls || review || grant == null
                || startupWarmup == null
                || startupWarmup.openingSegmentsSettled()) {
            return false;
        }
        if (grant.remainingMs() <= 18_000L) {
            return false;
        }
        long renderedAt = firstFrameElapsedAt;
        return renderedAt < 0L
                || SystemClock.elapsedRealtime() - renderedAt < 4_000L;
    }

    /**
     * The next HLS heartbeat is spaced from the current lease time by PlaybackHeartbeatSchedule.
     */
    private void scheduleHlsPulse() {
        nextHlsPulseAt = SystemClock.elapsedRealtime()
                + PlaybackHeartbeatSchedule
                .delayMs(grant.remainingMs());
    }

    /**
     * Null restores a no-op listener, so callers can unsubscribe.
     */
    public void whenWorkspaceReady(@Nullable Runnable listener) {
        readyListener = listener == null ? () -> {
        } : listener;
    }

    public void whenVideoFrame(Runnable listener) {
        videoFrameListener = listener;
    }

    public void whenTracksChanged(@Nullable Consumer<Tracks> listener) {
        tracksListener = listener == null ? ignored -> {
        } : listener;
    }

    public Tracks workspaceCurrentTracks() {
        return player == null ? Tracks.EMPTY : player.getCurrentTracks();
    }

    /**
     * Hops to the main thread first. Previews and closing sessions ignore it; turning looping on
     * also allows lease replay, and turning it off only changes the repeat mode.
     */
    public void workspaceSetLooping(boolean loop) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ui.post(() -> workspaceSetLooping(loop));
            return;
        }
        if (preview || closing) {
            return;
        }
        loopLastEpisode = loop;
        if (loop && grant != null) {
            grant.enablePreviewReplay();
        }
        if (player != null) {
            player.setRepeatMode(loop ? Player.REPEAT_MODE_ALL
                    : Player.REPEAT_MODE_OFF);
        }
    }

    private void publishReady() {
        if (!readyPublished) {
            readyPublished = true;
            readyListener.run();
        }
    }

    public CompletableFuture<Void> drained() {
        return drained;
    }

    public CompletableFuture<Void> finalProgress() {
        return finalProgress;
    }

    public boolean completionDeferred() {
        return deferredCompletion;
    }

    public void onAdvanceAfterNaturalEnd(BooleanSupplier advance) {
        advanceAfterNaturalEnd = advance;
    }

    /**
     * Collects drain futures only from sessions already closing, scoped by each runtime's
     * retirement owner, or UNKNOWN when none exists.
     */
    public static CompletableFuture<Void> closingMediaDrained() {
        List<GuestIdentityMediaSession> closing;
        synchronized (LIVE) {
            closing = new ArrayList<>(LIVE);
        }
        List<CompletableFuture<Void>> drains = new ArrayList<>();
        for (GuestIdentityMediaSession session : closing) {
            if (!session.closing) {
                continue;
            }
            GuestIdentityRuntime owner = session.runtime;
            GuestPlaybackFinalProgress.includeRetirement(
                    drains, owner == null
                            ? GuestAdmissionTracker.RetirementOwnerScope.UNKNOWN
                            : owner.retirementOwnerScopeInMemory(),
                    session.drained);
        }
        return CompletableFuture.allOf(drains.toArray(new CompletableFuture[0]));
    }

    /**
     * Pauses and quiets the session before navigating away, returning a future that completes when
     * in-flight work settles. A confirmed or deferred-and-closing completion returns finalProgress
     * instead; repeated calls return the same drain.
     */
    public CompletableFuture<Void> prepareForNavigation() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Navigation requires UI thread");
        }
        // Evaluated as completed, or deferred and closing, since && binds tighter than ||.
        if (completedConfirmed || deferredCompletion && closing) {
            return finalProgress;
        }
        if (navigationDrain != null) {
            return navigationDrain;
        }
        navigationDrain = new CompletableFuture<>();
        // A non-current session cannot settle, so its drain fails as Pending.
        if (!current()) {
            navigationDrain.completeExceptionally(new GuestIdentityRuntime.Pending());
            return navigationDrain;
        }
        wantsPlay = false;
        ui.removeCallbacks(tick);
        if (grant != null) {
            grant.resetPrefetch();
        }
        if (trackPicker != null) {
            try {
                trackPicker.close();
            } catch (Exception ignored) {
            }
        }
        trackPicker = null;
        if (player != null) {
            player.pause();
        }
        view.setKeepScreenOn(false);
        // Settles now when nothing is in flight; otherwise the pulse, refresh, startup progress or
        // completion step that finishes completes it.
        if (navigationCanSettle(restoredComplete, pulseBusy,
                startupProgressPending, finishingRestoredComplete)) {
            navigationDrain.complete(null);
        }
        return navigationDrain;
    }

    /**
     * Restored completion always settles; otherwise no pulse, startup progress or completion may
     * be in flight. For example, restoredComplete false with pulseBusy true returns false.
     */
    static boolean navigationCanSettle(
            boolean restoredComplete,
            boolean pulseBusy,
            boolean startupProgressPending,
            boolean finishingRestoredComplete) {
        return restoredComplete
                || !pulseBusy && !startupProgressPending
                && !finishingRestoredComplete;
    }

    public String originalEpisodeID() {
        return typed == null ? "" : typed.episodeID;
    }

    /**
     * Full readiness: current authority, active lease, keys, allowed output, bound and proven
     * tracks, original audio resolvable (any result other than -2), a selected video and the
     * selected-track binding.
     */
    public boolean workspaceReady() {
        return current() && player != null && grant != null
                && grant.active() && keysReady()
                && outputGuard != null && outputGuard.allowed()
                && tracksBound && workspaceTrackState.bound()
                && ViewerOriginalAudioBinding.resolve(
                typed.delivery.originalAudio,
                ViewerOriginalAudioBinding.candidates(
                        player.getCurrentTracks()),
                "HLS_AES_128".equals(typed.delivery.protectionType))
                != -2
                && videoReady(player.getCurrentTracks())
                && ViewerSelectedTrackBinding.selectedSafe(
                typed.delivery, player.getCurrentTracks());
    }

    /**
     * After a confirmed or deferred-and-closing completion, navigation waits for finalProgress to
     * succeed; otherwise it needs no drain in progress and either readiness or a restored
     * completion.
     */
    public boolean workspaceCanNavigate() {
        if (completedConfirmed || deferredCompletion && closing) {
            return visible.getAsBoolean()
                    && finalProgress.isDone() && !finalProgress.isCompletedExceptionally();
        }
        return navigationDrain == null && current()
                && (workspaceReady() || restoredComplete);
    }

    public long workspaceDuration() {
        return typed == null ? 0L : typed.durationMs;
    }

    /**
     * Without a player, a finished episode reports its full duration and anything else reports 0.
     */
    public long workspacePosition() {
        if (player == null) {
            return restoredComplete || completedConfirmed
                    || deferredCompletion
                    ? workspaceDuration() : 0L;
        }
        return Math.max(0L, Math.min(
                workspaceDuration(), player.getCurrentPosition()));
    }

    public boolean workspaceCompleted() {
        return completedConfirmed;
    }

    public boolean workspaceRestoredComplete() {
        return restoredComplete;
    }

    public boolean workspaceWantsPlay() {
        return wantsPlay;
    }

    /**
     * Captures a resumable point only for a ready, rendered FREE preview; a position at or past
     * the end gives null.
     */
    public RecoveryPosition captureHomePreviewPosition() {
        if (!preview || guestOwner == null || !workspaceHasRendered()
                || !workspaceReady()
                || !"FREE".equals(typed.entitlementType)) {
            return null;
        }
        long position = workspacePosition();
        return position >= typed.durationMs ? null
                : new RecoveryPosition(guestOwner, workspaceDrama, typed,
                position, wantsPlay,
                runtime.playbackDisplayOwnerFence());
    }

    /**
     * Shows or hides a preview. Hiding pauses playback and opens a 120-second renewal window
     * unless one already exists. Showing with play wanted clears that window and resumes when
     * ready. Returns false for non-previews, closing sessions, or when authority is lost while
     * showing.
     */
    public boolean setHomeTabVisible(boolean shown) {
        if (!preview || closing) {
            return false;
        }
        if (homeTabVisible == shown) {
            return true;
        }
        homeTabVisible = shown;
        ui.removeCallbacks(tick);
        if (shown && wantsPlay) {
            pauseRenewalUntil = 0L;
        }
        if (!shown) {
            if (pauseRenewalUntil == 0L) {
                pauseRenewalUntil = SystemClock
                        .elapsedRealtime()
                        + 120_000L;
            }
            if (player != null) {
                player.pause();
            }
            view.setKeepScreenOn(false);
            ui.post(tick);
            return true;
        }
        if (player == null) {
            return true;
        }
        if (!current() || grant == null || !grant.active()
                || outputGuard == null || !outputGuard.allowed()) {
            return false;
        }
        if (navigationDrain != null) {
            return true;
        }
        if (workspaceReady()
                && player.getPlaybackState() == Player.STATE_READY) {
            publishReady();
            if (wantsPlay) {
                player.play();
                view.setKeepScreenOn(true);
            }
        }
        ui.post(tick);
        return true;
    }

    /**
     * Catalog prefetch is allowed only for a started, non-preview, current session that is not
     * navigating.
     */
    public boolean workspaceCanPrefetchCatalog() {
        return !preview && started && player != null
                && navigationDrain == null && current();
    }

    public long workspaceBufferedMs() {
        return player == null ? 0L
                : Math.max(0L, player.getTotalBufferedDuration());
    }

    public boolean workspaceBuffering() {
        return player != null
                && player.getPlaybackState() == Player.STATE_BUFFERING;
    }

    /**
     * Time left in wall-clock terms at the current speed: 30000 ms left at 1.5x gives 20000; -1
     * when there is no player or duration.
     */
    public long workspaceTimeToEndMs() {
        if (player == null || typed == null || typed.durationMs <= 0) {
            return -1L;
        }
        return Math.round(Math.max(0L, typed.durationMs
                - player.getCurrentPosition())
                / (double) player.getPlaybackParameters().speed);
    }

    /**
     * Hands the next-episode warmup this session's runtime and playback, but only for HLS sessions
     * allowed to prefetch.
     */
    public void workspacePrefetchNext(
            HlsEpisodeWarmup target, long timeToEndMs) {
        GuestIdentityRuntime owner = runtime;
        ViewerPlayback.Session playing = typed;
        if (owner == null || playing == null
                || !workspaceCanPrefetchCatalog()
                || !"HLS_AES_128".equals(
                playing.drmType)) {
            return;
        }
        target.pump(owner, playing, timeToEndMs, wantsPlay);
    }

    public boolean workspaceLoginRequired() {
        return loginRequired;
    }

    public boolean workspaceFreshAllowed() {
        return freshAllowed;
    }

    public RecoveryPosition recoveryPosition() {
        return recoveryPosition;
    }

    public boolean rejectedRecoveryPosition(
            @Nullable RecoveryPosition checkpoint) {
        return checkpoint != null && checkpoint.rejectedBy(
                rejectedRecoveryPosition, knownUnavailable);
    }

    /**
     * Restart needs no final refusal, no login requirement, and either fresh permission or a
     * recoverable media failure.
     */
    public boolean workspaceCanRestart() {
        return !knownUnavailable && !loginRequired
                && (freshAllowed || recoverableMediaFailure);
    }

    public boolean workspaceHasRendered() {
        return playbackTelemetry != null
                && playbackTelemetry.firstFrameMs() >= 0L;
    }

    /**
     * Automatic recovery needs a recorded checkpoint and a MEDIA_ERROR fault.
     */
    public boolean workspaceCanAutoRecover() {
        return !knownUnavailable && !loginRequired
                && recoveryPosition != null && faultReason
                == MediaFaultContainment.Reason.MEDIA_ERROR;
    }

    /**
     * Seeks within the episode, resetting lease prefetch, and remembers a seek made during startup
     * confirmation so the confirmed position does not undo it.
     */
    public void workspaceSeek(long position) {
        if (navigationDrain != null || !workspaceReady()) {
            return;
        }
        if (startupProgressPending) {
            startupUserSeek = true;
        }
        grant.resetPrefetch();
        player.seekTo(Math.max(0L, Math.min(
                typed.durationMs, position)));
        rememberPosition(position);
    }

    /**
     * Flips the wanted play state and saves the bookmark on pause. Previews also open or clear the
     * 120-second pause renewal window and restart the tick.
     */
    public void workspaceToggle() {
        if (navigationDrain != null || !workspaceReady()) return;
        wantsPlay = !wantsPlay;
        if (wantsPlay) {
            player.play();
            view.setKeepScreenOn(true);
        } else {
            rememberPosition(workspacePosition());
            player.pause();
            view.setKeepScreenOn(false);
        }
        if (preview) {
            pauseRenewalUntil = wantsPlay ? 0L : SystemClock
                    .elapsedRealtime() + 120_000L;
            ui.removeCallbacks(tick);
            ui.post(tick);
        }
    }

    /**
     * Opens a track picker bound to this player, lease and DRM callback; its checks fail once any
     * of them is replaced or the lease expires, and saved preferences replace trackPreferences.
     */
    public void workspaceTracks(int trackType) {
        if (navigationDrain != null || !workspaceReady()) {
            return;
        }
        if (trackPicker != null) {
            try {
                trackPicker.close();
            } catch (Exception ignored) {
            }
        }
        ExoPlayer captured = player;
        ProtectedMediaSource.Grant leased = grant;
        GuestIdentityWidevineCallback keys = drm;
        trackPicker = PlaybackWorkspaceTrackPicker.show(
                activity, captured, typed, workspaceDrama, uiLocale,
                trackType, trackPreferences, worker,
                () -> current() && player == captured
                        && grant == leased && leased.active()
                        && drm == keys,
                () -> workspaceReady() && player == captured,
                saved -> trackPreferences = saved);
    }

    @Nullable
    private Format selectedVideo() {
        return decodedVideo;
    }

    /**
     * Records a playback observation with the current telemetry, decoded format and manual-quality
     * mode.
     */
    private void observeQoe(
            String event, @Nullable String errorStage) {
        UiObservations.playback(
                activity, event, workspaceDrama, typed,
                playbackTelemetry, selectedVideo(), manualQuality, errorStage);
    }

    /**
     * Debug-only snapshot of quality, buffering and prefetch counters; the error stage is reported
     * only for the error event.
     */
    private void debugQoe(String event) {
        if (!BuildConfig.DEBUG || playbackTelemetry == null) {
            return;
        }
        Format format = selectedVideo();
        Log.i("GuestPlaybackQoE", "event=" + event
                + " mode=" + (manualQuality ? "MANUAL" : "AUTO")
                + " episode=" + (typed == null ? "none" : typed.episodeID)
                + " state=" + (player == null ? 0
                : player.getPlaybackState())
                + " height=" + (format == null ? -1 : format.height)
                + " bitrate=" + (format == null ? -1 : format.bitrate)
                + " first_frame_ms=" + playbackTelemetry.firstFrameMs()
                + " buffering_count=" + playbackTelemetry.bufferingCount()
                + " stall_ms=" + playbackTelemetry.stallMs(
                SystemClock.elapsedRealtime())
                + " buffered_ms=" + (player == null ? 0L
                : Math.max(0L, player.getTotalBufferedDuration()))
                + " dropped_video_frames=" + droppedVideoFrames
                + (grant == null ? "" : grant.prefetchCounts())
                + " error_stage=" + ("error".equals(event)
                ? playbackTelemetry.errorStage() : "NONE"));
    }

    /**
     * Debug-only breakdown of startup time into authorization, delivery setup, player setup, key,
     * first video request, transfer and first frame stages.
     */
    private void debugStartup(
            long requestedAt,
            long authorizedAt,
            long deliveryAt,
            long preparedAt,
            long firstFrameAt) {
        if (!BuildConfig.DEBUG) {
            return;
        }
        long firstKeyAt = firstHlsKeyAt;
        long firstVideoRequestAt = firstHlsVideoRequestAt;
        long firstVideoObjectAt = firstHlsVideoObjectAt;
        Log.i("GuestPlaybackQoE",
                "event=startup episode=" + typed.episodeID
                        + " total_ms=" + (firstFrameAt - requestedAt)
                        + " position_ms=" + workspaceInitialPosition
                        + " begin_elapsed_ms=" + requestedAt
                        + " first_frame_elapsed_ms=" + firstFrameAt
                        + " authorization_ms=" + (authorizedAt - requestedAt)
                        + " progress_delivery_output_ms="
                        + (deliveryAt - authorizedAt)
                        + " player_setup_ms=" + (preparedAt - deliveryAt)
                        + " manifest_and_key_ms="
                        + stageDuration(preparedAt, firstKeyAt)
                        + " first_video_request_ms="
                        + stageDuration(preparedAt, firstVideoRequestAt)
                        + " first_video_transfer_ms="
                        + stageDuration(firstVideoRequestAt, firstVideoObjectAt)
                        + " video_object_to_frame_ms="
                        + stageDuration(firstVideoObjectAt, firstFrameAt));
    }

    /**
     * Returns -1 when the earlier stamp is missing or the order is reversed: (-1, 500) gives -1,
     * (1000, 1500) gives 500.
     */
    private static long stageDuration(long earlier, long later) {
        return earlier < 0L || later < earlier ? -1L : later - earlier;
    }

    /**
     * Debug-only log of the failure chain, up to six causes deep, with source stages and client
     * failure kinds and codes.
     */
    private void debugFailure(String stage, @Nullable Throwable cause) {
        if (!BuildConfig.DEBUG) {
            return;
        }
        StringBuilder classes = new StringBuilder();
        Throwable current = cause;
        for (int depth = 0; current != null && depth < 6; depth++) {
            classes.append(' ').append(current.getClass().getSimpleName());
            if (current instanceof ProtectedMediaSource.SourceFailure) {
                classes.append('/').append(
                        ((ProtectedMediaSource.SourceFailure) current).stage);
            }
            if (current instanceof GuestIdentityClient.Failure) {
                GuestIdentityClient.Failure failure =
                        (GuestIdentityClient.Failure) current;
                classes.append('/').append(failure.kind).append('/')
                        .append(failure.code);
            }
            current = current.getCause();
        }
        ProtectedMediaSource.Grant leased = grant;
        Log.w("GuestPlaybackQoE",
                "failure_step=" + stage
                        + " remaining_ms=" + (leased == null ? 0L
                        : leased.remainingMs()) + " cause="
                        + classes);
    }

    /**
     * Applies the saved quality once video tracks exist. data_saver matches up to 1.2 Mbps, medium
     * up to 2.5 Mbps, high from 2.5 Mbps, and the highest matching supported bitrate wins. For
     * example, with 0.8, 1.8 and 3 Mbps tracks, medium picks 1.8. auto leaves adaptive selection.
     */
    private void applySavedQuality(ExoPlayer actual, Tracks tracks) {
        if (pendingQuality == null || tracks.getGroups().isEmpty()) {
            return;
        }
        boolean videoAvailable = false;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_VIDEO) {
                videoAvailable = true;
            }
        }
        if (!videoAvailable) {
            return;
        }
        String preference = pendingQuality;
        pendingQuality = null;
        if ("auto".equals(preference)) {
            return;
        }
        Tracks.Group chosenGroup = null;
        int chosenIndex = -1;
        int chosenBitrate = -1;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) {
                continue;
            }
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) {
                    continue;
                }
                int bitrate = group.getTrackFormat(index).bitrate;
                boolean matches = bitrate > 0
                        && ("data_saver".equals(preference)
                        ? bitrate <= 1_200_000
                        : "medium".equals(preference)
                        ? bitrate <= 2_500_000
                        : "high".equals(preference)
                        && bitrate >= 2_500_000);
                if (matches && bitrate > chosenBitrate) {
                    chosenGroup = group;
                    chosenIndex = index;
                    chosenBitrate = bitrate;
                }
            }
        }
        if (chosenGroup != null) {
            manualQuality = true;
            actual.setTrackSelectionParameters(
                    actual.getTrackSelectionParameters().buildUpon()
                            .setOverrideForType(
                                    new TrackSelectionOverride(
                                            chosenGroup.getMediaTrackGroup(),
                                            chosenIndex)).build());
        }
    }

    /**
     * A manual override whose track is gone or unsupported is cleared, returning video selection
     * to adaptive mode.
     */
    private void reconcileQuality(ExoPlayer actual, Tracks tracks) {
        if (!manualQuality) {
            return;
        }
        boolean exactRenditionAvailable = false;
        for (TrackSelectionOverride override
                : actual.getTrackSelectionParameters()
                .overrides.values()) {
            if (override.getType() != C.TRACK_TYPE_VIDEO) {
                continue;
            }
            for (Tracks.Group group : tracks.getGroups()) {
                if (!group.getMediaTrackGroup().equals(
                        override.mediaTrackGroup)) {
                    continue;
                }
                for (int index : override.trackIndices) {
                    if (index < group.length
                            && group.isTrackSupported(index)) {
                        exactRenditionAvailable = true;
                    }
                }
            }
        }
        if (!exactRenditionAvailable) {
            manualQuality = false;
            actual.setTrackSelectionParameters(
                    actual.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO).build());
        }
    }

    /**
     * Offers four speeds. The choice is saved on the worker with a reserved update token and
     * applied only if saved and the same player and lease are still current; otherwise a toast
     * reports the failure.
     */
    public void workspaceSpeed() {
        if (navigationDrain != null || !workspaceReady()) {
            return;
        }
        ExoPlayer actual = player;
        ProtectedMediaSource.Grant leased = grant;
        float[] speeds = {1f, 1.25f, 1.5f, 2f};
        Configuration configuration = new Configuration(
                activity.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(uiLocale));
        Resources words = activity.createConfigurationContext(configuration)
                .getResources();
        qualityDialog = new AlertDialog.Builder(activity)
                .setTitle(words.getString(R.string.native_playback_speed))
                .setItems(new String[]{"1×", "1.25×", "1.5×", "2×"},
                        (dialog, index) -> {
                            if (navigationDrain != null || !workspaceReady()
                                    || player != actual || grant != leased
                                    || !leased.active()) {
                                return;
                            }
                            float selected = speeds[index];
                            long request =
                                    PlaybackWorkspacePreferences
                                            .reserveSpeedUpdate();
                            try {
                                worker.execute(() -> {
                                    boolean saved = false;
                                    try {
                                        saved = PlaybackWorkspacePreferences.saveSpeed(
                                                activity, selected, request);
                                    } catch (RuntimeException ignored) {
                                    }
                                    boolean durable = saved;
                                    ui.post(() -> {
                                        if (navigationDrain != null || !workspaceReady()
                                                || player != actual || grant != leased
                                                || !leased.active()) return;
                                        if (durable) {
                                            actual.setPlaybackSpeed(selected);
                                        } else Toast.makeText(activity, words.getString(
                                                R.string.native_playback_preference_failed),
                                                Toast.LENGTH_SHORT).show();
                                    });
                                });
                            } catch (RejectedExecutionException ignored) {
                            }
                        })
                .setNegativeButton(words.getString(
                        R.string.native_playback_close), null)
                .create();
        PlaybackListSheet.show(activity, qualityDialog);
    }

    /**
     * Lists adaptive mode plus every supported video track, labelled by resolution and bitrate
     * such as 720p · 2.4 Mbps, with the current manual choice checked.
     */
    public void workspaceQuality() {
        if (navigationDrain != null || !workspaceReady()) {
            return;
        }
        ExoPlayer actual = player;
        ProtectedMediaSource.Grant leased = grant;
        List<TrackSelectionOverride> choices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        Configuration configuration = new Configuration(
                activity.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(uiLocale));
        Resources words = activity.createConfigurationContext(configuration)
                .getResources();
        choices.add(null);
        labels.add(words.getString(R.string.quality_auto));
        int checked = 0;
        for (Tracks.Group group : actual.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) {
                    continue;
                }
                Format format = group.getTrackFormat(index);
                int height = PlaybackQualityPolicy.resolution(
                        format.width, format.height);
                String label = height > 0 ? height + "p"
                        : words.getString(R.string.playback_rendition,
                                choices.size());
                if (format.bitrate > 0) label += " · "
                        + String.format(Locale.ROOT, "%.1f Mbps",
                        format.bitrate / 1_000_000f);
                choices.add(new TrackSelectionOverride(
                        group.getMediaTrackGroup(), index));
                labels.add(label);
                if (manualQuality && group.isTrackSelected(index)) {
                    checked = choices.size() - 1;
                }
            }
        }
        qualityDialog = new AlertDialog.Builder(activity)
                .setTitle(words.getString(R.string.native_playback_quality))
                .setSingleChoiceItems(labels.toArray(new String[0]), checked,
                        (dialog, index) -> {
                            if (navigationDrain != null
                                    || !workspaceReady()
                                    || player != actual
                                    || grant != leased
                                    || !leased.active()) {
                                return;
                            }
                            TrackSelectionOverride choice = choices.get(index);
                            // A chosen track must still exist and be supported before it is
                            // applied.
                            boolean available = choice == null;
                            if (choice != null) {
                                for (Tracks.Group group
                                        : actual.getCurrentTracks()
                                        .getGroups()) {
                                    if (!group.getMediaTrackGroup().equals(
                                            choice.mediaTrackGroup)) {
                                        continue;
                                    }
                                    for (int trackIndex
                                            : choice.trackIndices) {
                                        if (trackIndex < group.length
                                                && group.isTrackSupported(
                                                trackIndex)) {
                                            available = true;
                                        }
                                    }
                                }
                            }
                            if (!available) {
                                return;
                            }
                            // The auto policy is reapplied and video overrides cleared before the
                            // chosen override is added.
                            TrackSelectionParameters.Builder parameters =
                                    PlaybackQualityPolicy.apply(
                                                    actual.getTrackSelectionParameters(), "auto")
                                            .buildUpon()
                                            .clearOverridesOfType(
                                                    C.TRACK_TYPE_VIDEO);
                            if (choice != null) {
                                parameters.setOverrideForType(choice);
                            }
                            manualQuality = choice != null;
                            actual.setTrackSelectionParameters(parameters.build());
                            debugQoe("quality");
                            dialog.dismiss();
                        })
                .setNegativeButton(words.getString(
                        R.string.native_playback_close), null)
                .create();
        PlaybackListSheet.show(activity, qualityDialog);
    }

    private String helpLabel() {
        return "zh-CN".equals(uiLocale)
                ? "账户帮助" : "es".equals(uiLocale) ? "Ayuda de cuenta"
                : "pt-BR".equals(uiLocale) ? "Ajuda da conta" : "Account Help";
    }

    /**
     * Refused content or fresh-allowed failures get the unavailable message in the UI locale;
     * other failures use the fault watcher's message for the fault reason.
     */
    public String faultMessage() {
        if (knownUnavailable || freshAllowed) {
            Configuration configuration = new Configuration(
                    activity.getResources().getConfiguration());
            configuration.setLocale(Locale.forLanguageTag(uiLocale));
            return activity.createConfigurationContext(configuration).getString(
                    knownUnavailable
                            ? R.string.guest_playback_unavailable
                            : R.string.native_playback_unavailable);
        }
        return MediaFaultContainment.message(
                activity, uiLocale, faultReason);
    }

    public String originalPlaybackSessionID() {
        return typed == null ? "" : typed.playbackSessionID;
    }

    /**
     * Ends the session after a failure: records a recovery checkpoint for a rendered FREE episode,
     * classifies whether it can restart, reports QoE, closes, then notifies the host.
     */
    private void failed() {
        if (closing) {
            return;
        }
        retiringFailedPlayer = true;
        boolean outputAuthorityCurrent = current() && player != null
                && outputGuard != null && outputGuard.allowed();
        MediaFaultContainment.InterruptedView interruption =
                mediaFault == null ? null : mediaFault.checkpoint();
        GuestIdentityRuntime owner = runtime;
        boolean failedEpisodeActive = !preview && guestOwner != null
                && owner != null && typed != null
                && "FREE".equals(typed.entitlementType)
                && workspaceHasRendered();
        // The fault watcher's interrupted position wins; otherwise a media error with output still
        // allowed uses the current position, unless the player has ended.
        long checkpoint = -1L;
        if (interruption != null) {
            checkpoint = interruption.positionMs;
        } else if (outputAuthorityCurrent
                && faultReason == MediaFaultContainment.Reason.MEDIA_ERROR
                && player.getPlaybackState() != Player.STATE_ENDED) {
            checkpoint = workspacePosition();
        }
        // Only positions inside the episode are kept; a checkpoint at the duration is not
        // recoverable.
        if (failedEpisodeActive && checkpoint >= 0L
                && checkpoint < typed.durationMs) {
            rememberPosition(checkpoint);
            recoveryPosition = new RecoveryPosition(
                    guestOwner,
                    workspaceDrama,
                    typed,
                    checkpoint,
                    interruption == null ? wantsPlay
                            : interruption.wantsPlay,
                    owner.playbackDisplayOwnerFence());
        }
        recoverableMediaFailure = outputAuthorityCurrent
                && (faultReason == MediaFaultContainment.Reason.MEDIA_ERROR
                || faultReason == MediaFaultContainment
                .Reason.DELIVERY_EXPIRED);
        if (current() && player != null && playbackTelemetry != null) {
            observeQoe("video_heartbeat", playbackTelemetry.errorStage());
            debugQoe("error");
        }
        close();
        failure.run();
    }

    /**
     * Missing tracks count as unproven media, which blocks automatic recovery.
     */
    private void trackDiscoveryFailed() {
        faultReason = MediaFaultContainment.Reason.MEDIA_UNPROVEN;
        failed();
    }

    /**
     * Closes ready for navigation only when the navigation drain completed normally.
     */
    public void closeForNavigation() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Navigation requires UI thread");
        }
        close(navigationDrain != null && navigationDrain.isDone()
                && !navigationDrain.isCompletedExceptionally());
    }

    @Override
    public void close() {
        close(false);
    }

    /**
     * Tears down everything on the main thread once, deciding whether to send final progress. A
     * background thread then waits for all producers, completes drained, and settles final
     * progress or pending commands.
     */
    private void close(boolean navigationReady) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ui.post(this::close);
            return;
        }
        if (closing) {
            return;
        }
        // A navigation still waiting will never settle now, so it fails as Pending.
        if (navigationDrain != null && !navigationDrain.isDone()) {
            navigationDrain.completeExceptionally(new GuestIdentityRuntime.Pending());
        }
        if (!retiringFailedPlayer && player != null
                && player.getPlaybackState() != Player.STATE_IDLE) {
            rememberPosition(player.getPlaybackState()
                    == Player.STATE_ENDED
                    ? workspaceDuration() : workspacePosition());
        }
        boolean completed = completedConfirmed;
        // Final progress is sent only for a ready, started, idle session below the sequence limit;
        // a session never started with a playback loaded clears its prepared retirement instead.
        boolean retire = workspaceReady() && started && !pulseBusy && !completedConfirmed
                && sequence < 0xffff_ffffL;
        boolean pendingRetire = !started && !pulseBusy && original != null;
        long finalPosition = completed ? workspaceDuration()
                : workspacePosition();
        // A confirmed completion reuses its sequence; otherwise the final report takes the next
        // number.
        long finalSequence = completed ? sequence : sequence + 1L;
        JsonObject pending = original == null ? null
                : original.deepCopy();
        // Retirement also needs the DRM callback idle, or for HLS no fence in flight, unless
        // closing for navigation.
        if (retire) {
            if (!"HLS_AES_128".equals(typed.drmType)) {
                retire = drm.tryRetireIfIdle();
            } else if (!navigationReady) {
                retire = sourceFences.retireIfIdle();
            }
        }
        ProtectedMediaSource.Grant retiredGrant = grant;
        HlsEpisodeWarmup openingWarmup = this.openingWarmup;
        this.openingWarmup = null;
        if (openingWarmup != null) {
            openingWarmup.close();
        }
        HlsStartupWarmup retiredWarmup;
        ExecutorService retiredProgressExecutor;
        // closing is set under the same lock begin uses, so no warmup or progress executor appears
        // after this point.
        synchronized (this) {
            closing = true;
            retiredWarmup = startupWarmup;
            startupWarmup = null;
            retiredProgressExecutor = startupProgressExecutor;
        }
        if (retiredWarmup != null) {
            retiredWarmup.close();
        }
        if (retiredProgressExecutor != null) {
            retiredProgressExecutor.shutdown();
        }
        if (qualityDialog != null) {
            qualityDialog.dismiss();
            qualityDialog = null;
        }
        sourceFences.close();
        hlsIoExecutor.shutdown();
        GuestIdentityRuntime owner = runtime;
        if (owner != null) {
            owner.retireHlsFragments();
        }
        if (trackPicker != null) {
            try {
                trackPicker.close();
            } catch (Exception ignored) {
            }
        }
        trackPicker = null;
        if (mediaFault != null) {
            mediaFault.close();
            mediaFault = null;
        }
        if (outputGuard != null) {
            outputGuard.close();
            outputGuard = null;
        }
        if (marker != null) {
            view.removeView(marker);
            marker = null;
        }
        if (ordinaryChange != null) {
            try {
                ordinaryChange.close();
            } catch (Exception ignored) {
            }
        }
        ordinaryChange = null;
        ui.removeCallbacks(tick);
        if (grant != null) {
            grant.close();
        }
        if (drm != null) {
            drm.close();
        }
        if (player != null) {
            player.pause();
            player.stop();
            player.clearMediaItems();
            view.setPlayer(null);
            player.release();
            player = null;
        }
        view.setKeepScreenOn(false);
        if (owner != null) {
            owner.close();
        }
        worker.shutdown();
        boolean deferredFinalProgress = deferredCompletion;
        // Durable final progress is captured by GuestPlaybackFinalProgress; otherwise
        // commandsSettled reports the outcome.
        boolean durableFinal = !deferredFinalProgress && (retire || completed)
                && pending != null;
        CompletableFuture<Void> commandsSettled = new CompletableFuture<>();
        finalProgress = durableFinal
                ? GuestPlaybackFinalProgress.capture(
                activity, owner, pending, finalSequence,
                finalPosition, drained, completed, navigationReady)
                : commandsSettled;
        // Waits for every producer to stop before settling the retired playback.
        Thread lifecycle = new Thread(() -> {
            try {
                while (!worker.awaitTermination(1L, TimeUnit.SECONDS)) {
                }
                if (retiredProgressExecutor != null) {
                    while (!retiredProgressExecutor.awaitTermination(
                            1L, TimeUnit.SECONDS)) {
                    }
                }
                if (retiredWarmup != null) {
                    retiredWarmup.awaitDrained();
                }
                GuestIdentityWidevineCallback keys = drm;
                if (keys != null) {
                    keys.awaitDrained();
                }
                sourceFences.awaitDrained();
                while (!hlsIoExecutor.awaitTermination(1L, TimeUnit.SECONDS)) {
                }
                if (retiredGrant != null) {
                    retiredGrant.awaitPrefetchDrained();
                }
                // Producers have stopped, so drained completes here unless completion was
                // deferred.
                if (!deferredFinalProgress) {
                    drained.complete(null);
                }
                // A durable final report owns the remaining work.
                if (durableFinal) {
                    return;
                }
                try {
                    GuestIdentityRuntime retiredOwner = runtime;
                    if (retiredOwner != null) {
                        retiredOwner.close();
                        retiredOwner.confirmRetiredCommands();
                        // A deferred completion is recorded and dispatched through a new runtime
                        // tied to the retired owner's currency.
                        if (deferredFinalProgress) {
                            try (GuestIdentityRuntime recovery =
                                         new GuestIdentityRuntime(activity,
                                                 retiredOwner::retirementOwnerCurrentInMemory)) {
                                recovery.deferPlaybackCompletion(
                                        pending, finalSequence);
                                try {
                                    recovery.dispatchDeferredPlaybackCompletions(null);
                                } catch (Exception deferredDispatch) {
                                    debugFailure(
                                            "DEFERRED_COMPLETION_DISPATCH", deferredDispatch);
                                }
                            }
                        } else if (pendingRetire && pending != null) {
                            try (GuestIdentityRuntime recovery =
                                         new GuestIdentityRuntime(activity,
                                                 retiredOwner::retirementOwnerCurrentInMemory)) {
                                String retiredSession =
                                        GuestIdentityProtocol.text(
                                                pending, "playback_session_id");
                                JsonObject installed =
                                        recovery.installedPlayback(
                                                retiredSession);
                                if (!GuestIdentityProtocol.text(
                                                pending, "episode_id")
                                        .equals(
                                                GuestIdentityProtocol.text(
                                                        installed, "episode_id"))
                                        || !GuestIdentityProtocol.text(
                                                pending, "content_version_id")
                                        .equals(
                                                GuestIdentityProtocol.text(
                                                        installed,
                                                        "content_version_id"))) {
                                    throw new GuestIdentityRuntime.Pending();
                                }
                                recovery.clearPreparedRetirement(
                                        retiredSession);
                            }
                        }
                    }
                    if (deferredFinalProgress) {
                        drained.complete(null);
                    }
                    commandsSettled.complete(null);
                } catch (Exception uncertain) {
                    if (deferredFinalProgress) {
                        drained.completeExceptionally(uncertain);
                    }
                    commandsSettled.completeExceptionally(uncertain);
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                drained.completeExceptionally(interrupted);
                commandsSettled.completeExceptionally(interrupted);
            } finally {
                // Removal from LIVE happens last, whatever the outcome.
                LIVE.remove(this);
            }
        }, "guest-media-natural-join");
        lifecycle.start();
    }

    /**
     * Closes every registered session on the main thread and returns their drain futures plus
     * final progress outcomes, including reports already pending elsewhere.
     */
    public static Quiescence quiesceOriginal() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "Media release requires UI thread");
        }
        List<GuestIdentityMediaSession> sessions;
        synchronized (LIVE) {
            sessions = new ArrayList<>(LIVE);
        }
        List<CompletableFuture<Void>> completed = new ArrayList<>();
        List<CompletableFuture<Void>> finalProgress =
                new ArrayList<>();
        for (GuestIdentityMediaSession session : sessions) {
            GuestIdentityRuntime owner = session.runtime;
            GuestAdmissionTracker.RetirementOwnerScope scope =
                    owner == null
                            ? GuestAdmissionTracker.RetirementOwnerScope.UNKNOWN
                            : owner.retirementOwnerScopeInMemory();
            session.close();
            completed.add(session.drained);
            GuestPlaybackFinalProgress.includeRetirement(finalProgress,
                    scope, session.finalProgress());
        }
        finalProgress.addAll(GuestPlaybackFinalProgress.pending());
        return new Quiescence(completed, finalProgress);
    }

    /**
     * Returns drain and outcome futures in one list.
     */
    public static List<CompletableFuture<Void>> quiesceOwned() {
        Quiescence quiescence = quiesceOriginal();
        List<CompletableFuture<Void>> futures =
                new ArrayList<>(quiescence.drains());
        futures.addAll(quiescence.outcomes());
        return futures;
    }

    /**
     * Runs lease authority checks one at a time on its own executor, counting calls in flight so
     * retirement can tell whether the source is idle.
     */
    static final class SourceFenceOwner
            implements AutoCloseable {
        private final ExecutorService executor =
                Executors.newSingleThreadExecutor();
        private int inFlight;
        private boolean closed;

        /**
         * Runs one fence check. Interrupted callers and closed owners are refused, the count is
         * raised before submitting, and the result is rejected if the owner closed while the check
         * ran.
         */
        boolean call(Callable<Boolean> fence) throws Exception {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException(
                        "Media source caller interrupted");
            }
            Future<Boolean> result;
            synchronized (this) {
                if (closed) {
                    throw new IllegalStateException(
                            "Media source retired");
                }
                inFlight++;
                // The wrapper lowers the count for a task cancelled before it started, since only
                // a started task releases it itself.
                boolean[] started = {false};
                FutureTask<Boolean> task = new FutureTask<>(() -> {
                    started[0] = true;
                    try {
                        synchronized (this) {
                            if (closed) {
                                throw new IllegalStateException(
                                        "Media source retired");
                            }
                        }
                        return fence.call();
                    } finally {
                        releaseFence();
                    }
                });
                result = task;
                try {
                    executor.execute(() -> {
                        try {
                            task.run();
                        } finally {
                            // A task cancelled before it ran still holds its count.
                            if (!started[0]) {
                                releaseFence();
                            }
                        }
                    });
                } catch (RejectedExecutionException rejected) {
                    releaseFence();
                    throw rejected;
                }
            }
            boolean current;
            try {
                current = result.get();
            } catch (InterruptedException interrupted) {
                result.cancel(false);
                Thread.currentThread().interrupt();
                throw interrupted;
            } catch (ExecutionException failed) {
                Throwable cause = failed.getCause();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(
                        "Media source fence failed", cause);
            }
            synchronized (this) {
                if (closed) {
                    throw new IllegalStateException(
                            "Media source retired");
                }
                return current;
            }
        }

        private synchronized void releaseFence() {
            inFlight--;
        }

        /**
         * Closes the owner either way, returning true only if it was open with nothing in flight.
         */
        synchronized boolean retireIfIdle() {
            boolean idle = !closed && inFlight == 0;
            close();
            return idle;
        }

        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }
            closed = true;
            executor.shutdown();
        }

        /**
         * Waits for the executor to terminate, which needs close to have shut it down first.
         */
        void awaitDrained() throws InterruptedException {
            while (!executor.awaitTermination(1L, TimeUnit.SECONDS)) {
            }
        }
    }

    public static final class Quiescence {
        private final List<CompletableFuture<Void>> drains;
        private final List<CompletableFuture<Void>> outcomes;

        private Quiescence(
                List<CompletableFuture<Void>> drains,
                List<CompletableFuture<Void>> outcomes) {
            this.drains = Collections.unmodifiableList(drains);
            this.outcomes = Collections.unmodifiableList(outcomes);
        }

        public List<CompletableFuture<Void>> drains() {
            return drains;
        }

        public List<CompletableFuture<Void>> outcomes() {
            return outcomes;
        }
    }

    /**
     * A playback position bound to an owner, drama, episode, content and delivery identity, so it
     * is resumed only on the same playback.
     */
    public static final class RecoveryPosition {
        private final String owner;
        private final String drama;
        private final String episode;
        private final String content;
        private final String version;
        private final String region;
        private final String drm;
        @Nullable private final String keyID;
        @Nullable private final String manifestIdentity;
        private final long durationMs;
        private final long positionMs;
        private final boolean wantsPlay;
        private final BooleanSupplier displayOwnerCurrent;

        RecoveryPosition(
                String owner,
                String drama,
                ViewerPlayback.Session session,
                long positionMs,
                boolean wantsPlay,
                BooleanSupplier displayOwnerCurrent) {
            this.owner = owner;
            this.drama = drama;
            episode = session.episodeID;
            content = session.contentVersionID;
            version = session.marketPublishVersionID;
            region = session.playbackRegion;
            drm = session.drmType;
            keyID = session.delivery.hlsKeyID;
            manifestIdentity = manifestBinding(session);
            durationMs = session.durationMs;
            this.positionMs = positionMs;
            this.wantsPlay = wantsPlay;
            this.displayOwnerCurrent = displayOwnerCurrent;
        }

        /**
         * Matches only a FREE, ACTIVE session with the same owner, page, content, version, region,
         * DRM, key, duration and manifest binding, while the display owner is still current.
         */
        boolean matches(
                String expectedOwner,
                String expectedDrama,
                ViewerPlayback.Session session) {
            return owner.equals(expectedOwner)
                    && belongsToCurrentView(expectedDrama, session.episodeID)
                    && content.equals(session.contentVersionID)
                    && version.equals(session.marketPublishVersionID)
                    && region.equals(session.playbackRegion)
                    && drm.equals(session.drmType)
                    && Objects.equals(
                    keyID, session.delivery.hlsKeyID)
                    && "FREE".equals(session.entitlementType)
                    && "ACTIVE".equals(session.status)
                    && durationMs == session.durationMs
                    && manifestIdentity.equals(
                    manifestBinding(session));
        }

        /**
         * A null manifest binding or a position outside the episode never belongs to any page.
         */
        private boolean belongsToPage(
                String expectedDrama, String expectedEpisode) {
            return drama.equals(expectedDrama)
                    && episode.equals(expectedEpisode)
                    && manifestIdentity != null
                    && positionMs >= 0L
                    && positionMs < durationMs;
        }

        public boolean belongsToCurrentView(
                String expectedDrama, String expectedEpisode) {
            return belongsToPage(expectedDrama, expectedEpisode)
                    && displayOwnerCurrent.getAsBoolean();
        }

        /**
         * Rejected when the failure was final, or when this exact instance was rejected; identity,
         * not equality, is compared.
         */
        boolean rejectedBy(
                @Nullable RecoveryPosition rejected, boolean terminal) {
            return terminal || this == rejected;
        }

        public long positionMs() {
            return positionMs;
        }

        public long durationMs() {
            return durationMs;
        }

        // HLS manifests are compared without their per-session path segment.
        @Nullable
        private static String manifestBinding(
                ViewerPlayback.Session session) {
            // Example: an HLS URL ending /v1/viewer/playback/hls-media/S1/index.m3u8 for session
            // S1 becomes the same path without S1 before hashing. Other leaves, or a missing
            // marker, give null; non-HLS URLs are hashed whole.
            String url = session.delivery.manifestUrl;
            if ("HLS_AES_128".equals(session.drmType)) {
                String route = "/v1/viewer/playback/hls-media/";
                String marker = route + session.playbackSessionID + "/";
                int start = url.lastIndexOf(marker);
                if (start < 0) {
                    return null;
                }
                String leaf = url.substring(start + marker.length());
                if (!"index.m3u8".equals(leaf)
                        && !"master.m3u8".equals(leaf)) {
                    return null;
                }
                url = url.substring(0, start) + route + leaf;
            }
            return GuestIdentityProtocol.hash(
                    url.getBytes(StandardCharsets.UTF_8));
        }
    }
}
