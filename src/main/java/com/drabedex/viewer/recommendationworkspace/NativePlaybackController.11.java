package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.playback.ProtectedMediaSource;
import com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator;
import com.drabedex.viewer.playback.ViewerNextEpisodeCoordinator;
import com.drabedex.viewer.playback.ViewerOriginalAudioBinding;
import com.drabedex.viewer.playback.ViewerPlaybackTrackState;
import com.drabedex.viewer.playback.ViewerProgressCoordinator;
import com.drabedex.viewer.playback.ViewerSelectedTrackBinding;
import com.drabedex.viewer.playback.ViewerTrackPreferences;
import com.drabedex.viewer.playbackworkspace.PlaybackListSheet;
import com.drabedex.viewer.playbackworkspace.PlaybackWorkspacePreferences;
import com.drabedex.viewer.security.SessionPairChanges;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

public final class NativePlaybackController extends ContextWrapper {
    private boolean busy;
    private volatile boolean closing;
    private AlertDialog dialog;
    private String dramaID;
    private TextView episode;
    private AlertDialog episodeDialog;
    private String episodeID;
    private volatile ViewerProgressCoordinator.FinalSave finalSave;
    private volatile ProtectedMediaSource.Grant grant;
    private boolean loopRestart;
    private boolean openEpisodesAfterPage;
    private Future<?> pending;
    private volatile ExoPlayer player;
    private long position;
    private volatile ViewerProgressCoordinator progressOwner;
    private boolean restartAttempted;
    private boolean restarting;
    private ViewerPlayback.Session session;
    private TextView title;
    private boolean trackChoicePending;
    private volatile long trackRevision;
    private String trackUiLanguage;
    private Button tracks;
    private boolean unknown;
    private volatile boolean visible;
    private Resources words;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final AtomicLong generation = new AtomicLong();
    private boolean wantsPlay = true;
    private boolean autoNext = true;
    private int lastStatusMessage = R.string.native_playback_loading;
    private final ViewerPlaybackTrackState trackState = new ViewerPlaybackTrackState();
    private ViewerTrackPreferences.Snapshot trackPreferences = ViewerTrackPreferences.Snapshot.empty();
    private final List<CatalogEpisode> catalog = new ArrayList<>();
    private final ViewerNextEpisodeCoordinator nextEpisodes = new ViewerNextEpisodeCoordinator();
    private Integer nextAfter = 0;
    private final Activity host;
    private final ViewGroup container;

    /**
     * A per-track snapshot built when the sheet opens. It keeps the override needed to select the
     * track and the preference facts used for labels and saving.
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
            fact = new ViewerTrackPreferences.Track(
                    format.language,
                    source.isTrackSupported(index),
                    original,
                    (format.roleFlags & C.ROLE_FLAG_DUB) != 0 || synchronizedDubbing,
                    source.isTrackSelected(index),
                    (format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0);
        }
    }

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
        // Runs whether or not the sheet was shown, so a pending advance sees the failed page.
        continueAdvance();
    }

    private void requestEpisodePage() {
        dismissEpisodeDialog();
        // The flag is cleared by close or cancel, so a later page failure does not pop an error
        // sheet the user has already dismissed.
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

    private void showEpisodes() {
        if (!visible || closing || container != null) return;
        // An empty catalog with another page still available (nextAfter not null) loads a page
        // first. An empty catalog with no further page shows the empty message.
        if (catalog.isEmpty() && nextAfter != null) {
            requestEpisodePage();
            return;
        }
        dismissEpisodeDialog();
        final long revision = SessionPairChanges.revision();
        // The dialog works on a copy, so a click index still maps to the same episode if the
        // catalog grows while the sheet is open. Clicks after a session-pair revision change are
        // ignored.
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

    private void chooseEpisode(CatalogEpisode episode) {
        if (!catalog.contains(episode) || ViewerCoinUnlockCoordinator.physicalPending()) return;
        // The launch-time first-episode hint is dropped so a later restart uses the chosen
        // episode.
        getIntent().removeExtra("recommendation.first_episode");
        // A restart from the beginning is forced while the saved position is unknown, a restart is
        // running, the player is still being built, or original-audio recovery is showing.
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

    private void swipeEpisode(int direction) {
        if (BuildConfig.DEBUG) {
            Log.i("SwipePlaybackQoE", "event=episode_swipe identity=member source=" + episodeID
                    + " direction=" + direction + " auto=" + autoNext);
        }
        if (!visible || closing || ViewerCoinUnlockCoordinator.physicalPending()) return;
        // Any direction of zero or below rewinds.
        if (direction > 0) nextEpisodes.advance(episodeID, false);
        else nextEpisodes.rewind(episodeID);
        continueAdvance();
    }
    
    private void advance() {
        advance(false);
    }

    /**
     * Any of these keeps an automatic or button-driven advance from starting. Manual selections
     * use a narrower check in continueAdvance.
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

    private void continueAdvance() {
        // A pending manual selection is blocked only by visibility, closing or a physical unlock.
        // It then goes through chooseEpisode, which waits out busy and final-save states that
        // would otherwise block an automatic advance.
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
                // Only an automatic advance at the end of the list loops back to the start, and
                // only when no container is attached. A manual advance just reports the end.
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
     * Reselecting the current episode, or one no longer in the catalog, does nothing.
     */
    private void selectEpisode(CatalogEpisode episode) {
        if (container != null
                || advanceBlocked()
                || !catalog.contains(episode)
                || episode.id.equals(episodeID)) return;
        if (progressOwner != null) {
            captureFinal(false);
            // Bumping the generation before releasing the player makes every callback and task
            // captured under the old generation fail its current() check.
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

    private void waitForEpisodeSelection(
            long epoch,
            long revision,
            CatalogEpisode episode,
            boolean restartOnly) {
        // A newer generation or session-pair revision, or an episode that left the catalog, drops
        // this wait and stops any further re-posting.
        if (!current(epoch, revision) || !catalog.contains(episode)) return;
        ViewerProgressCoordinator.FinalSave save = finalSave;
        // Poll until the pending final progress save has settled.
        if ((save != null && !save.finished())
                || ViewerProgressCoordinator.finalPending()) {
            // Re-checks every 100 ms on the main handler. Each retry carries the same epoch and
            // revision, so the check at the top ends the loop once anything supersedes it.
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
        // An UNKNOWN save outcome or a restart-only selection sets the episode directly and
        // restarts. installEpisodeSelection would refuse here, because advanceBlocked() stays true
        // while unknown is set.
        if (unknown || restartOnly) {
            episodeID = episode.id;
            getIntent().putExtra("native.episode", episodeID);
            restartSelectedEpisode();
            return;
        }
        // A missing or unconfirmed save does not switch episodes; the user is told a grant is
        // required instead.
        if (save == null || save.outcome() != ViewerProgressCoordinator.FinalSave.Outcome.CONFIRMED) {
            render(R.string.native_playback_grant_required);
            return;
        }
        installEpisodeSelection(episode);
    }

    private void installEpisodeSelection(CatalogEpisode episode) {
        if (advanceBlocked()
                || !catalog.contains(episode)
                || episode.id.equals(episodeID)) return;
        restartAttempted = false;
        episodeID = episode.id;
        getIntent().putExtra("native.episode", episodeID);
        // A newly installed episode starts from position zero and plays.
        position = 0;
        wantsPlay = true;
        begin(false, true);
    }

    private ViewerTrackPreferences.Store trackStore() {
        return PlaybackWorkspacePreferences.tracks(host);
    }

    /**
     * Only audio and text groups are collected; video and other types are skipped.
     */
    private static java.util.List<TrackGroup> trackGroups(Tracks tracks) {
        java.util.List<TrackGroup> out = new java.util.ArrayList<>();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO && group.getType() != C.TRACK_TYPE_TEXT) continue;
            out.add(group.getMediaTrackGroup());
        }
        return out;
    }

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
        // Only a resolve result of -2 counts as unsafe; -1 and any real index pass.
        return index != -2;
    }

    private java.util.List<NativeTrack> nativeTracks(Tracks tracks, int type) {
        int original;
        if (hlsSession()
                && session != null
                && session.delivery.originalAudio == null
                && !ViewerOriginalAudioBinding.candidates(tracks).isEmpty()
                && ViewerSelectedTrackBinding.hlsSingleAudio(tracks)) {
            // An HLS stream with a single audio rendition and no declared original treats that
            // rendition, ordinal 0, as the original.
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

    private void applyTrackPreferences(ExoPlayer observed, Tracks tracks) {
        if (player != observed
                || grant == null
                || !grant.active()
                || !trackState.bound()) return;
        // With no track groups yet there is nothing to check, so only a non-empty track list can
        // stop playback as unsafe.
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
        // A null result means no acceptable selection exists, and playback stops rather than
        // continuing with the player's own choice.
        if (desired == null) {
            stopped(R.string.native_playback_unavailable, false);
            return;
        }
        // The parameters are set only when they differ, so an unchanged result does not trigger a
        // new track selection.
        if (!desired.equals(observed.getTrackSelectionParameters())) {
            observed.setTrackSelectionParameters(desired);
        }
    }

    private static boolean supportedChoice(
            ExoPlayer observed,
            NativeTrack selected) {
        // The null "off" choice is always valid. A track whose group has left the current tracks,
        // or whose index no longer fits it, is refused.
        if (selected == null) return true;
        for (Tracks.Group candidate : observed.getCurrentTracks().getGroups()) {
            if (!candidate.getMediaTrackGroup().equals(selected.group)) continue;
            return selected.index < candidate.length
                    && candidate.isTrackSupported(selected.index);
        }
        return false;
    }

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

    private void showTracks(int type) {
        if (!visible
                || !trackState.bound()
                || trackChoicePending
                || player == null
                || grant == null
                || !grant.active()) return;
        // Player, grant, generation, revision and track revision are captured when the sheet
        // opens. Every later step re-checks them through trackScope, so a choice made against a
        // replaced player or session is discarded.
        final ExoPlayer expectedPlayer = player;
        final ProtectedMediaSource.Grant expectedGrant = grant;
        final long expectedGeneration = generation.get();
        final long expectedRevision = SessionPairChanges.revision();
        final long expectedTrackRevision = trackRevision;
        java.util.List<String> labels = new java.util.ArrayList<>();
        java.util.List<NativeTrack> tracks = new java.util.ArrayList<>();
        // Audio has no "off" row. For text and the combined list, row 0 is null and means
        // subtitles off.
        if (type != C.TRACK_TYPE_AUDIO) {
            labels.add(words.getString(R.string.native_playback_subtitles_off));
            tracks.add(null);
        }
        // For subtitles the off row starts checked when text is disabled. A selected track found
        // below moves the check, and if nothing is found, row 0 is checked.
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
                // Numbering starts at 1 and counts only tracks shown for this type.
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
                // Tracks without a language are labelled episode-only, matching the unsaved path
                // taken when one is chosen.
                labels.add(base + (candidate.fact.language == null
                        ? " · " + words.getString(
                        R.string.native_playback_track_episode_only)
                        : ""));
                tracks.add(candidate);
                // The combined list (type -1) uses plain items, so no row is tracked as checked.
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
            // A track with no language is applied for this episode only. Nothing is saved, and the
            // preference snapshot is not changed.
            if (selected != null && selected.fact.language == null) {
                expectedPlayer.setTrackSelectionParameters(
                        expectedPlayer.getTrackSelectionParameters().buildUpon()
                                .setTrackTypeDisabled(selected.override.getType(), false)
                                .setOverrideForType(selected.override)
                                .build());
                return;
            }
            final ViewerTrackPreferences.Snapshot snapshot = selected == null
                    ? trackPreferences.subtitles("off")
                    : selected.override.getType() == C.TRACK_TYPE_TEXT
                    ? trackPreferences.subtitles(selected.fact.language)
                    : trackPreferences.audio(dramaID, selected.fact.language);
            // Blocks opening another track sheet and a second choice until the save result is
            // handled on the main thread.
            trackChoicePending = true;
            final Future<?> saveTask = submitWork(() -> {
                // The scope is checked again on the worker before writing. If it went stale,
                // nothing is persisted and saved is false.
                boolean stillTracks = trackScope(
                        expectedPlayer,
                        expectedGrant,
                        expectedGeneration,
                        expectedRevision,
                        expectedTrackRevision);
                final boolean saved = stillTracks
                        && ViewerTrackPreferences.save(trackStore(), snapshot);
                ui.post(() -> {
                    // The pending flag is cleared while the same player, grant and session hold,
                    // even if the track revision moved on. The track change itself is applied only
                    // when the full scope still matches.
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
                    // The in-memory preferences change only after the store write succeeded, so
                    // memory never runs ahead of what was saved.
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
            // With no task submitted, no callback will ever clear the flag, so it is released
            // here.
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
}
