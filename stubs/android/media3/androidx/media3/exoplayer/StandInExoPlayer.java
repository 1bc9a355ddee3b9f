/*
 * Part of the AndroidX media3 stand-in: the one ExoPlayer. A real state machine (IDLE, BUFFERING,
 * READY, ENDED) with playWhenReady, repeat, speed and seeking; the position advances with the
 * clock (SystemClock.elapsedRealtime) while playing. prepare() loads the source on a loading
 * thread (the app's own data sources run there); the tracks it declares are selected by the
 * TrackSelectionParameters; then the player is READY and its first frame counts as rendered.
 * Listeners are called on the main looper. Nothing is decoded or drawn.
 */
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class StandInExoPlayer implements ExoPlayer {
    /**
     * Listeners always run on the main looper here, whereas ExoPlayer calls them on its
     * application looper, the building thread's looper unless set otherwise.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = this::reachEnd;
    private final ExecutorService loader = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ExoPlayer:Loader");
        thread.setDaemon(true);
        return thread;
    });
    private Future<?> pendingLoad;
    private int generation;
    private MediaSource source;
    private MediaSource.Content content;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean loading;
    private boolean released;
    private int repeatMode = REPEAT_MODE_OFF;
    private PlaybackParameters parameters = PlaybackParameters.DEFAULT;
    private TrackSelectionParameters selection = TrackSelectionParameters.DEFAULT;
    private Tracks tracks = Tracks.EMPTY;
    private Format videoFormat;
    private long positionMs;
    private long anchorRealtimeMs;

    @Override
    public void addListener(Listener listener) {
        if (!released) listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addAnalyticsListener(AnalyticsListener listener) {
        if (!released) analyticsListeners.add(listener);
    }

    @Override
    public void setMediaSource(MediaSource mediaSource) {
        // Listeners hear onTracksChanged but no onTimelineChanged or onMediaItemTransition, both
        // of which ExoPlayer reports when its source is replaced.
        cancelLoad();
        source = mediaSource;
        content = null;
        positionMs = 0;
        setTracks(Tracks.EMPTY);
        if (state != STATE_IDLE) startLoading();
    }

    @Override
    public void prepare() {
        if (released || state != STATE_IDLE) return;
        if (source == null) {
            setState(STATE_ENDED);
        } else {
            startLoading();
        }
    }

    private void startLoading() {
        boolean wasPlaying = isPlaying();
        MediaSource target = source;
        int request = generation;
        setState(STATE_BUFFERING);
        updatePlaying(wasPlaying);
        setLoading(true);
        pendingLoad = loader.submit(() -> {
            try {
                MediaSource.Content loaded = target.load();
                main.post(() -> loaded(request, loaded));
            } catch (Throwable failure) {
                main.post(() -> failed(request, failure));
            }
        });
    }

    private void loaded(int request, MediaSource.Content loaded) {
        if (request != generation || released) return;
        content = loaded;
        setLoading(false);
        if (loaded.durationMs != C.TIME_UNSET) positionMs = Math.min(positionMs, loaded.durationMs);
        setTracks(select());
        boolean wasPlaying = isPlaying();
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        setState(STATE_READY);
        updatePlaying(wasPlaying);
        // onRenderedFirstFrame fires here only when a load completes, while ExoPlayer reports it
        // again once a first frame is drawn after a seek.
        if (videoFormat != null) {
            for (Listener listener : listeners) listener.onRenderedFirstFrame();
        }
    }

    private void failed(int request, Throwable failure) {
        if (request != generation || released) return;
        setLoading(false);
        boolean drm = false;
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            drm |= cause instanceof MediaDrmCallbackException;
        }
        // Every failure without a DRM callback error in its cause chain gets
        // ERROR_CODE_IO_UNSPECIFIED, while ExoPlayer picks the code from the exception type, such
        // as a bad HTTP status.
        PlaybackException error = new PlaybackException("Source error", failure, drm
                ? PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED
                : PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        boolean wasPlaying = isPlaying();
        // Only onPlayerError is called here; ExoPlayer also reports onPlayerErrorChanged.
        for (Listener listener : listeners) listener.onPlayerError(error);
        setState(STATE_IDLE);
        updatePlaying(wasPlaying);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady || released) return;
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        for (Listener listener : listeners) {
            listener.onPlayWhenReadyChanged(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        }
        updatePlaying(wasPlaying);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public boolean isPlaying() {
        return playWhenReady && state == STATE_READY;
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        // No onRepeatModeChanged is sent here, unlike ExoPlayer.
        this.repeatMode = repeatMode;
    }

    /** A seek in ENDED makes the player READY again at the new position. */
    @Override
    public void seekTo(long positionMs) {
        // Unlike ExoPlayer, a seek here reports no onPositionDiscontinuity and never passes
        // through BUFFERING.
        long duration = getDuration();
        this.positionMs = Math.max(0, duration == C.TIME_UNSET ? positionMs : Math.min(positionMs, duration));
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED && content != null) {
            boolean wasPlaying = isPlaying();
            setState(STATE_READY);
            updatePlaying(wasPlaying);
        }
        scheduleEnd();
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        positionMs = getCurrentPosition();
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        // Listeners get no onPlaybackParametersChanged here, unlike ExoPlayer.
        parameters = new PlaybackParameters(speed);
        scheduleEnd();
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return parameters;
    }

    /** Back to IDLE at the current position; the source stays and prepare() loads it again. */
    @Override
    public void stop() {
        if (released) return;
        cancelLoad();
        positionMs = getCurrentPosition();
        boolean wasPlaying = isPlaying();
        setTracks(Tracks.EMPTY);
        setState(STATE_IDLE);
        updatePlaying(wasPlaying);
    }

    @Override
    public void release() {
        if (released) return;
        positionMs = getCurrentPosition();
        cancelLoad();
        released = true;
        state = STATE_IDLE;
        loader.shutdownNow();
        listeners.clear();
        analyticsListeners.clear();
    }

    /** With nothing left to play, a prepared player ends. */
    @Override
    public void clearMediaItems() {
        cancelLoad();
        source = null;
        content = null;
        positionMs = 0;
        setTracks(Tracks.EMPTY);
        if (state != STATE_IDLE) {
            boolean wasPlaying = isPlaying();
            setState(STATE_ENDED);
            updatePlaying(wasPlaying);
        }
    }

    @Override
    public Tracks getCurrentTracks() {
        return tracks;
    }

    @Override
    public TrackSelectionParameters getTrackSelectionParameters() {
        return selection;
    }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        // No onTrackSelectionParametersChanged is sent here, unlike ExoPlayer, which reports a
        // changed value to its listeners.
        selection = parameters;
        if (content != null && state != STATE_IDLE) setTracks(select());
    }

    private long getDuration() {
        return content == null ? C.TIME_UNSET : content.durationMs;
    }

    @Override
    public long getCurrentPosition() {
        if (!isPlaying()) return positionMs;
        long advanced = positionMs
                + (long) ((SystemClock.elapsedRealtime() - anchorRealtimeMs) * parameters.speed);
        long duration = getDuration();
        return duration == C.TIME_UNSET ? advanced : Math.min(advanced, duration);
    }

    /** Everything the source declared counts as buffered once it is READY. */
    @Override
    public long getTotalBufferedDuration() {
        long duration = getDuration();
        return state == STATE_READY && duration != C.TIME_UNSET ? duration - getCurrentPosition() : 0;
    }

    private void cancelLoad() {
        generation++;
        if (pendingLoad != null) pendingLoad.cancel(true);
        pendingLoad = null;
        setLoading(false);
    }

    private void setState(int next) {
        if (state == next) return;
        state = next;
        for (Listener listener : listeners) listener.onPlaybackStateChanged(next);
    }

    private void setLoading(boolean next) {
        if (loading == next) return;
        loading = next;
        for (Listener listener : listeners) listener.onIsLoadingChanged(next);
    }

    private void updatePlaying(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (playing != wasPlaying) {
            for (Listener listener : listeners) listener.onIsPlayingChanged(playing);
        }
        scheduleEnd();
    }

    private void scheduleEnd() {
        main.removeCallbacks(endCheck);
        long duration = getDuration();
        if (!isPlaying() || duration == C.TIME_UNSET) return;
        long remaining = duration - getCurrentPosition();
        main.postDelayed(endCheck, Math.max(0, (long) Math.ceil(remaining / parameters.speed)));
    }

    /** At the end: repeat from the start, or stop in ENDED. */
    private void reachEnd() {
        if (!isPlaying() || getCurrentPosition() < getDuration()) {
            scheduleEnd();
            return;
        }
        anchorRealtimeMs = SystemClock.elapsedRealtime();
        if (repeatMode != REPEAT_MODE_OFF) {
            positionMs = 0;
            MediaItem item = content.mediaItem;
            for (Listener listener : listeners) {
                listener.onMediaItemTransition(item, MEDIA_ITEM_TRANSITION_REASON_REPEAT);
            }
            scheduleEnd();
            return;
        }
        positionMs = getDuration();
        setState(STATE_ENDED);
        updatePlaying(true);
    }

    private void setTracks(Tracks next) {
        Format video = null;
        for (Tracks.Group group : next.getGroups()) {
            for (int index = 0; group.getType() == C.TRACK_TYPE_VIDEO && index < group.length; index++) {
                if (group.isTrackSelected(index) && video == null) video = group.getTrackFormat(index);
            }
        }
        if (!next.equals(tracks)) {
            tracks = next;
            for (Listener listener : listeners) listener.onTracksChanged(next);
        }
        if (video != null && video != videoFormat) {
            AnalyticsListener.EventTime time = new AnalyticsListener.EventTime(SystemClock.elapsedRealtime());
            for (AnalyticsListener listener : analyticsListeners) listener.onVideoInputFormatChanged(time, video, null);
        }
        videoFormat = video;
    }

    /**
     * Selects as media3's default selector does for these cases: a type that is disabled gets
     * nothing; an override for one of the groups picks its tracks and no other group of that type;
     * otherwise video takes every track within the bitrate bounds (or the lowest one), audio the
     * first default-flagged track (or the first), and text only a default or forced track.
     */
    private Tracks select() {
        List<TrackGroup> groups = content.groups;
        List<Integer> overridden = new ArrayList<>();
        for (TrackSelectionOverride override : selection.overrides.values()) {
            if (groups.contains(override.mediaTrackGroup)) overridden.add(override.getType());
        }
        TrackGroup audioGroup = null;
        int audioIndex = -1;
        boolean audioDefault = false;
        TrackGroup textGroup = null;
        int textIndex = -1;
        for (TrackGroup group : groups) {
            for (int index = 0; index < group.length; index++) {
                int flags = group.getFormat(index).selectionFlags;
                boolean isDefault = (flags & C.SELECTION_FLAG_DEFAULT) != 0;
                if (group.type == C.TRACK_TYPE_AUDIO && (audioGroup == null || !audioDefault && isDefault)) {
                    audioGroup = group;
                    audioIndex = index;
                    audioDefault = isDefault;
                }
                if (group.type == C.TRACK_TYPE_TEXT && textGroup == null
                        && (isDefault || (flags & C.SELECTION_FLAG_FORCED) != 0)) {
                    textGroup = group;
                    textIndex = index;
                }
            }
        }
        List<Tracks.Group> result = new ArrayList<>();
        boolean videoChosen = false;
        for (TrackGroup group : groups) {
            boolean[] supported = new boolean[group.length];
            boolean[] selected = new boolean[group.length];
            Arrays.fill(supported, true);
            TrackSelectionOverride override = selection.overrides.get(group);
            if (selection.disabledTrackTypes.contains(group.type)) {
                // Nothing of a disabled type is selected.
            } else if (override != null) {
                for (int index : override.trackIndices) selected[index] = true;
            } else if (!overridden.contains(group.type)) {
                if (group.type == C.TRACK_TYPE_VIDEO && !videoChosen) {
                    videoChosen = true;
                    int lowest = 0;
                    boolean any = false;
                    for (int index = 0; index < group.length; index++) {
                        int bitrate = group.getFormat(index).bitrate;
                        if (bitrate != Format.NO_VALUE && bitrate < group.getFormat(lowest).bitrate) lowest = index;
                        selected[index] = bitrate == Format.NO_VALUE
                                || bitrate >= selection.minVideoBitrate && bitrate <= selection.maxVideoBitrate;
                        any |= selected[index];
                    }
                    if (!any) selected[lowest] = true;
                } else if (group == audioGroup) {
                    selected[audioIndex] = true;
                } else if (group == textGroup) {
                    selected[textIndex] = true;
                }
            }
            result.add(new Tracks.Group(group, supported, selected));
        }
        return new Tracks(result);
    }
}
