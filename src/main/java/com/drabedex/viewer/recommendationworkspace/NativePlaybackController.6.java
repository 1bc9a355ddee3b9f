package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.PlayerView;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.attributionentryworkspace.UiObservations;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.data.ViewerPlaybackClient;
import com.drabedex.viewer.mediafaultcontainment.MediaFaultContainment;
import com.drabedex.viewer.playback.HlsKeyDataSource;
import com.drabedex.viewer.playback.HlsStartupWarmup;
import com.drabedex.viewer.playback.NativePlaybackMediaRuntime;
import com.drabedex.viewer.playback.ProtectedMediaSource;
import com.drabedex.viewer.playback.ViewerPlaybackJournal;
import com.drabedex.viewer.playback.ViewerPlaybackTrackState;
import com.drabedex.viewer.playback.ViewerRewardCoordinator;
import com.drabedex.viewer.playback.ViewerSelectedTrackBinding;
import com.drabedex.viewer.playback.WidevinePlaybackCallback;
import com.drabedex.viewer.playbackoutput.PlaybackOutputGuard;
import com.drabedex.viewer.playbackoutput.PlaybackOutputPolicy;
import com.drabedex.viewer.playbackworkspace.PlaybackQualityPolicy;
import com.drabedex.viewer.playbackworkspace.PlaybackTelemetry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Drives one protected playback surface; epoch and revision checks keep callbacks from an older
 * session from touching the current one.
 */
public final class NativePlaybackController extends ContextWrapper {
    @NonNull private final Activity host;

    @Nullable private volatile ExoPlayer player;

    @Nullable private Runnable hostVideoFrame;

    private boolean rewardFrameRendered;

    private PlayerView video;

    @Nullable private MediaFaultContainment mediaFault;

    private boolean videoProtected;

    private TextView status;

    private Button pause;

    private Button next;

    private final Handler ui = new Handler(Looper.getMainLooper());

    @Nullable private String pendingSavedQuality;

    private boolean manualQuality;

    private boolean englishSubtitleActive;

    private TextView watermark;

    @Nullable private PlaybackPoster poster;

    private Button tracks;

    @Nullable private String binding;

    @Nullable private String dramaID;

    private String episodeID;

    private final ViewerPlaybackTrackState trackState = new ViewerPlaybackTrackState();

    private volatile long trackRevision;

    private String pageLanguage = "en-US";

    private PlaybackOutputGuard outputGuard;

    private boolean wantsPlay = true;

    @Nullable private AlertDialog dialog;

    private long position;

    private float speed = 1f;

    @Nullable private volatile ProtectedMediaSource.Grant grant;

    @Nullable private PlaybackTelemetry playbackTelemetry;

    private volatile long startupRequestedAt = -1L;

    private volatile long startupAuthorizedAt = -1L;

    private volatile long startupDeliveryAt = -1L;

    private volatile long startupPreparedAt = -1L;

    private volatile long startupFirstObjectAt = -1L;

    private volatile long startupFirstSegmentAt = -1L;

    @Nullable private volatile HlsStartupWarmup startupWarmup;

    @Nullable private volatile WidevinePlaybackCallback callback;

    @Nullable private Format decodedVideo;

    private List<TrackGroup> preferenceGroups = new ArrayList<>();

    private List<Boolean> preferenceSupport = new ArrayList<>();

    @Nullable private ViewerRewardCoordinator.FirstPlayback rewardFirst;

    private volatile boolean hlsKeyConfirmed;

    private ViewerPlaybackJournal journal;

    private boolean restartAttempted;

    private boolean trackChoicePending;

    @Nullable private final ViewGroup container;

    /**
     * Builds a new player for a confirmed session; every listener and posted task checks that this
     * session still owns the surface before acting.
     */
    private void preparePlayer(ViewerPlaybackClient actual, ViewerPlayback.Session confirmed,
            ViewerPlayback.Delivery delivery, long epoch, long revision, boolean explicit,
            PlaybackOutputPolicy outputPolicy, String quality) throws Exception {
        // The binding is captured now so a lost lease only closes the client and stops if the same
        // binding still owns the surface when the posted task runs.
        String owner = binding;
        grant = new ProtectedMediaSource.Grant(delivery, confirmed.expiresAtMillis,
                () -> current(epoch, revision),
                () -> ui.postAtFrontOfQueue(() -> {
                    // The lease was lost while this session still owns the surface.
                    if (current(epoch, revision) && Objects.equals(owner, binding)) {
                        actual.close();
                        stopped(R.string.native_playback_unknown, true);
                    }
                }),
                confirmed.playbackSessionID, outputPolicy);
        // Later callbacks compare grant with this captured lease, so once another prepare replaces
        // grant, every check made for this session fails and its callbacks do nothing.
        ProtectedMediaSource.Grant lease = grant;
        outputGuard = new PlaybackOutputGuard(host, video, watermark,
                () -> current(epoch, revision) && grant == lease && lease.active(),
                () -> ui.postAtFrontOfQueue(() -> {
                    if (current(epoch, revision)) {
                        stopped(R.string.native_playback_unavailable, false);
                    }
                }));
        outputGuard.bind(outputPolicy);
        // Failing here throws before any player exists, so nothing needs to be released.
        if (!outputGuard.allowed()) {
            throw new IOException("Current output protection unavailable");
        }
        // Reset per session; the HLS key fetcher sets it again once a key is obtained.
        hlsKeyConfirmed = false;

        // Only Widevine sessions need a license callback; clear and HLS sessions carry their own keys.
        WidevinePlaybackCallback drm = null;
        if (!clearSession() && !hlsSession()) {
            drm = new WidevinePlaybackCallback(actual, journal, binding, confirmed.playbackSessionID,
                    () -> current(epoch, revision) && grant == lease && lease.active(), explicit,
                    new WidevinePlaybackCallback.Listener() {
                        @Override
                        public void confirmed() {
                            // Confirmation is queued normally, while failure jumps the queue so
                            // stopping runs before any pending play request.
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

        // The quick-start tuning applies only to HLS sessions that start on automatic quality.
        boolean startupAuto = hlsSession() && "auto".equals(quality);
        ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(this);
        if (startupAuto) {
            // A modest initial estimate and short startup buffer let automatic HLS start quickly.
            playerBuilder.setBandwidthMeter(new DefaultBandwidthMeter.Builder(this)
                    .setInitialBitrateEstimate(1400000L).build());
            // Buffer targets are a 50 s minimum and maximum, with 0.5 s needed to start and 2 s
            // after a rebuffer; the initial estimate is 1.4 Mbit/s.
            playerBuilder.setLoadControl(new DefaultLoadControl.Builder()
                    .setBufferDurationsMsForStreaming(50000, 50000, 500, 2000).build());
        }
        ExoPlayer created = playerBuilder.build();
        // Preview replay on the grant and repeat mode on the player are enabled together so
        // looping does not outlive the lease.
        if (container != null) {
            // Embedded previews loop the same item.
            grant.enablePreviewReplay();
            created.setRepeatMode(Player.REPEAT_MODE_ONE);
        }
        // Selection starts on auto; the saved quality is held in pendingSavedQuality and applied
        // once tracks are discovered.
        created.setTrackSelectionParameters(
                PlaybackQualityPolicy.apply(created.getTrackSelectionParameters(), "auto"));
        pendingSavedQuality = quality;
        manualQuality = false;
        playbackTelemetry = new PlaybackTelemetry(SystemClock.elapsedRealtime());
        // Listeners compare against player, so it is assigned before any callback can arrive;
        // callbacks from a replaced player are then ignored.
        player = created;
        video.setPlayer(created);
        syncLastEpisodeLoop();
        syncSubtitleSafety();
        trackState.begin(SystemClock.elapsedRealtime(), hlsSession());
        // Playback starts only through maybePlay, after track, key and output checks pass.
        created.setPlayWhenReady(false);
        created.setPlaybackSpeed(speed);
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
            // Per-player flag, so video_start is reported once per created player.
            boolean uiObservedStart;

            @Override
            public void onIsPlayingChanged(boolean playing) {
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
                // On a loop, the full duration is remembered as the position reached.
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
                long frameAt = SystemClock.elapsedRealtime();
                // This must be read before firstFrame records the time; firstFrameMs() below zero
                // means no frame was recorded yet, so the startup log is written once per
                // telemetry.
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
                getIntent().removeExtra("recommendation.first_episode");
                rememberPosition(created.getCurrentPosition());
                if (poster != null) {
                    poster.clear();
                }
                if (hostVideoFrame != null) {
                    hostVideoFrame.run();
                }
                if (rewardFirst != null) {
                    rewardFrameRendered = true;
                    observeRewardPlayback(created.isPlaying(), epoch, revision);
                }
            }

            @Override
            public void onTracksChanged(Tracks selected) {
                if (!current(epoch, revision) || player != created) {
                    return;
                }
                UiObservations.tracks(host, dramaID, confirmed, selected);
                // Read before observe, which may change the waiting state.
                boolean wasWaiting = trackState.waiting();
                boolean subtitlePending = hlsSession()
                        && ViewerSelectedTrackBinding.subtitlePending(confirmed.delivery.selectedTracks, selected);
                // An empty group list counts as still discovering.
                boolean discoveryPending = selected.getGroups().isEmpty() || subtitlePending;
                ViewerPlaybackTrackState.State state = trackState.observe(discoveryPending,
                        discoveryPending || originalAudioSafe(selected), SystemClock.elapsedRealtime());
                if (state == ViewerPlaybackTrackState.State.CONFLICT
                        || state == ViewerPlaybackTrackState.State.TIMED_OUT) {
                    stopped(R.string.native_playback_unavailable, false);
                    return;
                }
                if (state == ViewerPlaybackTrackState.State.WAIT) {
                    // Hold playback until the delivered tracks are fully discovered.
                    videoProtected = false;
                    created.pause();
                    video.setKeepScreenOn(false);
                    // Preference state is reset only on entering the wait or when preferences were
                    // already applied, so repeated track events during one wait do not keep
                    // dismissing and bumping the revision.
                    if (!wasWaiting || !preferenceGroups.isEmpty()) {
                        // Bumping the revision invalidates any track choice made against the old
                        // groups.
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
                // A saved quality is applied only after the wait ends, when real tracks exist.
                applySavedQuality(created, selected);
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
                                // A stale override may name indices beyond the current group, so
                                // the index is bounds-checked before asking about support.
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
                        // One selected track of the wrong kind makes the whole selection unsafe:
                        // Widevine sessions need Widevine init data, and clear or HLS sessions
                        // need none.
                        safe = safe && (!clearSession() && !hlsSession()
                                ? widevine
                                : format.drmInitData == null);
                    }
                }
                // With no selected video this stays false, so a later STATE_READY stops playback.
                videoProtected = hasVideo && safe;
                if (hasVideo && !safe) {
                    stopped(R.string.native_playback_unavailable, false);
                    return;
                }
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
                // Preferences are reapplied only after a wait or when the audio/text groups or
                // their support flags change, which keeps a choice from being redone on unrelated
                // track events.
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
                // applyTrackPreferences may replace or stop the player, so ownership is checked
                // again before touching UI state.
                if (player != created) {
                    return;
                }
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
                if (state == Player.STATE_READY) {
                    // Reaching READY during discovery must not start playback, so the player is
                    // paused again.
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

            @Override
            public void onPlayerError(PlaybackException error) {
                if (current(epoch, revision) && player == created) {
                    stopped(R.string.native_playback_unknown, true);
                }
            }
        });

        // The callback is captured now so release closes this session's DRM callback even after
        // the callback field is reassigned.
        WidevinePlaybackCallback capturedDrm = callback;
        BooleanSupplier owned = () -> current(epoch, revision) && player == created && grant == lease;
        BooleanSupplier outputAllowed = () -> outputGuard != null && outputGuard.allowed();
        // Media counts as safe only while keys are ready, tracks are bound, selected video is
        // protected, original audio is safe and the selection matches the delivery.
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
                // Set after stopped(...) so the reason-specific message is written last.
                status.setText(MediaFaultContainment.message(this, pageLanguage, reason));
            }
        };
        mediaFault = new MediaFaultContainment(video, created, lease, owned, outputAllowed, mediaSafe, release,
                onFault);

        if (hlsSession()) {
            // Trailing slashes are trimmed, so a base ending in "api//" becomes one ending in
            // "api".
            String base = "https://media.example/api".replaceAll("/+$", "");
            startupWarmup = new HlsStartupWarmup(confirmed, position, base,
                    name -> {
                        markHlsObject(name);
                        return actual.hlsMedia(confirmed.playbackSessionID, name);
                    }, keyID -> actual.hlsKey(confirmed.playbackSessionID, keyID));
            // Prefer a key the warmup already fetched; otherwise ask the service.
            HlsKeyDataSource.Fetcher fetcher = id -> {
                try {
                    HlsStartupWarmup warm = startupWarmup;
                    // A key held by the warmup is taken from it, and the service is only asked
                    // when none is held.
                    byte[] key = warm == null ? null : warm.takeKey(confirmed, id);
                    if (key == null) {
                        key = actual.hlsKey(confirmed.playbackSessionID, id);
                    }
                    // Written from the loader thread; the field is volatile and maybePlay is
                    // posted to the UI thread.
                    hlsKeyConfirmed = true;
                    ui.post(() -> {
                        if (current(epoch, revision) && grant == lease) {
                            maybePlay();
                        }
                    });
                    return key;
                } catch (ViewerPlaybackClient.Failure denied) {
                    // Service failures are wrapped as IOException so the media loader treats them
                    // as load errors.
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
                    // Returning null skips the prefetch for a segment the warmup owns.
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
                    return startupWarmup == null ? null : startupWarmup.take(confirmed, name);
                }

                @Override
                public boolean owns(String name) {
                    HlsStartupWarmup warm = startupWarmup;
                    return warm != null && warm.ownsSegment(confirmed, name);
                }
            }));
        } else {
            created.setMediaSource(NativePlaybackMediaRuntime.source(created, confirmed, lease, callback));
        }
        // Recorded before prepare; the first-object, first-segment and manifest-to-frame startup
        // times are measured from here.
        startupPreparedAt = SystemClock.elapsedRealtime();
        // The seek is clamped to the duration, so a remembered 95000 ms on a 90000 ms episode
        // seeks to 90000 ms.
        created.seekTo(Math.min(position, confirmed.durationMs));
        created.prepare();
        render(R.string.native_playback_buffering);
        // The tick and heartbeat start only after the player has been prepared.
        ui.post(tick);
        scheduleHeartbeat();
    }
}
