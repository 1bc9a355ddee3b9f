/*
 * Checks which Media3 tracks the player may render against the delivery's list of selected tracks.
 * selectedSafe is the full check. For HLS_AES_128 deliveries it switches to fallback matching for
 * tracks without format IDs and, when no original audio is given, requires a single supported
 * audio track. It then calls valid to make sure each listed entry maps to exactly one track,
 * resolves the original audio through ViewerOriginalAudioBinding, and passes every selected audio
 * and text track through allowed. subtitlePending, hlsSingleAudio and protectedVideo are separate
 * checks on the same Tracks.
 */
package com.drabedex.viewer.playback;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Util;

import com.drabedex.viewer.data.ViewerPlayback;

import java.util.List;

public final class ViewerSelectedTrackBinding {
    private ViewerSelectedTrackBinding() {
    }

    public static boolean allowed(List<ViewerPlayback.SelectedTrack> selectedTracks,
            int trackType, Format format, boolean originalAudio) {
        return allowed(selectedTracks, trackType, format, originalAudio, false);
    }

    /**
     * A null list allows every track, and an audio track flagged as original is always allowed.
     * Otherwise a track needs a list entry of its kind whose format matches and whose language
     * equals the track's after normalizeLanguageCode; a track with no language never passes.
     */
    public static boolean allowed(List<ViewerPlayback.SelectedTrack> selectedTracks,
            int trackType, Format format, boolean originalAudio,
            boolean hlsFallback) {
        if (selectedTracks == null) {
            return true;
        } else if (trackType == C.TRACK_TYPE_AUDIO && originalAudio) {
            return true;
        }
        String kind = trackType == C.TRACK_TYPE_AUDIO ? "AUDIO"
                : trackType == C.TRACK_TYPE_TEXT ? "SUBTITLE" : "";
        for (ViewerPlayback.SelectedTrack selected : selectedTracks) {
            if (selected.kind.equals(kind)
                            && matchesFormat(selected, trackType, format,
                                    hlsFallback)
                            && format.language != null
                            && Util.normalizeLanguageCode(selected.language)
                                    .equals(Util.normalizeLanguageCode(format.language))) {
                return true;
            }
        }
        return false;
    }

    /**
     * An exact ID match always counts. Fallback applies only when hlsFallback is set and the track
     * has no ID: audio then matches only the entry "aud:audio-00000", and text matches "subs:"
     * plus the label, so a label "English" matches "subs:English".
     */
    private static boolean matchesFormat(ViewerPlayback.SelectedTrack selected,
            int trackType, Format format, boolean hlsFallback) {
        if (selected.formatID.equals(format.id)) {
            return true;
        } else if (!hlsFallback || format.id != null) {
            return false;
        } else if (trackType == C.TRACK_TYPE_AUDIO) {
            return "aud:audio-00000".equals(selected.formatID);
        } else {
            return trackType == C.TRACK_TYPE_TEXT
                    && format.label != null
                    && selected.formatID.equals("subs:" + format.label);
        }
    }

    public static boolean selectedSafe(ViewerPlayback.Delivery delivery,
            Tracks tracks) {
        boolean hlsFallback = "HLS_AES_128".equals(
                delivery.protectionType);
        // HLS fallback without declared original audio is acceptable only when the tracks hold at
        // most one audio track and all of them are supported.
        if (hlsFallback && delivery.originalAudio == null
                && !hlsSingleAudio(tracks)) {
            return false;
        } else if (delivery.selectedTracks == null) {
            return true;
        } else if (!valid(delivery.selectedTracks, tracks, hlsFallback)) {
            return false;
        }
        int originalIndex = ViewerOriginalAudioBinding.resolve(
                delivery.originalAudio,
                ViewerOriginalAudioBinding.candidates(tracks), hlsFallback);
        // Declared original audio that cannot be found among the candidates fails the whole check.
        if (delivery.originalAudio != null && originalIndex < 0) {
            return false;
        }
        // Counts every audio track, selected or not, in group order, and candidateIndex is
        // compared with originalIndex on that count; text tracks get -1 so they can never be
        // original.
        int audioOrdinal = 0;
        for (Tracks.Group group : tracks.getGroups()) {
            int trackType = group.getType();
            if (trackType != C.TRACK_TYPE_AUDIO
                    && trackType != C.TRACK_TYPE_TEXT) {
                continue;
            }
            for (int trackIndex = 0; trackIndex < group.length;
                    trackIndex++) {
                int candidateIndex = trackType == C.TRACK_TYPE_AUDIO
                        ? audioOrdinal++ : -1;
                // Unselected tracks are skipped. So is selected audio in HLS fallback without
                // original audio, since hlsSingleAudio already limited it to one track.
                if (!group.isTrackSelected(trackIndex)
                        || hlsFallback && group.getType()
                        == C.TRACK_TYPE_AUDIO
                        && delivery.originalAudio == null) {
                    continue;
                }
                Format format = group.getTrackFormat(trackIndex);
                boolean original = group.getType() == C.TRACK_TYPE_AUDIO
                        && candidateIndex == originalIndex;
                if (!allowed(delivery.selectedTracks, group.getType(),
                        format, original, hlsFallback)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when the list expects a subtitle but the tracks contain no text group at all; null
     * tracks give false.
     */
    public static boolean subtitlePending(
            List<ViewerPlayback.SelectedTrack> selectedTracks,
            Tracks tracks) {
        if (tracks == null) {
            return false;
        }
        boolean rendered = false;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                rendered = true;
                break;
            }
        }
        return subtitlePending(selectedTracks, rendered);
    }

    static boolean subtitlePending(
            List<ViewerPlayback.SelectedTrack> selectedTracks,
            boolean rendered) {
        if (selectedTracks == null) {
            return false;
        }
        boolean expected = false;
        for (ViewerPlayback.SelectedTrack selected : selectedTracks) {
            if ("SUBTITLE".equals(selected.kind)) {
                expected = true;
                break;
            }
        }
        return expected && !rendered;
    }

    /**
     * Also true when there are no audio tracks; false as soon as a second audio track or an
     * unsupported one appears.
     */
    public static boolean hlsSingleAudio(Tracks tracks) {
        int audio = 0;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) {
                continue;
            }
            for (int track = 0; track < group.length; track++) {
                audio++;
                if (audio > 1
                        || !group.isTrackSupported(track)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Every selected video track must carry Widevine scheme data; false if any lacks it, and also
     * false when no video track is selected.
     */
    public static boolean protectedVideo(Tracks tracks) {
        boolean selectedVideo = false;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) {
                continue;
            }
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSelected(index)) {
                    continue;
                }
                selectedVideo = true;
                Format format = group.getTrackFormat(index);
                boolean widevine = false;
                if (format.drmInitData != null) {
                    for (int schemeIndex = 0;
                            schemeIndex
                                    < format.drmInitData.schemeDataCount;
                            schemeIndex++) {
                        widevine |= C.WIDEVINE_UUID.equals(
                                format.drmInitData.get(
                                        schemeIndex).uuid);
                    }
                }
                if (!widevine) {
                    return false;
                }
            }
        }
        return selectedVideo;
    }

    public static boolean valid(List<ViewerPlayback.SelectedTrack> selectedTracks,
            Tracks tracks) {
        return valid(selectedTracks, tracks, false);
    }

    /**
     * Entries of kind "AUDIO" are checked against audio tracks, and every other kind against text
     * tracks. Each entry must match exactly one track by format and language; two tracks with the
     * same ID and language give exactMatches 2 and fail. A format match with a different or
     * missing language fails at once, except fallback audio without an ID, which is tolerated but
     * not counted.
     */
    public static boolean valid(List<ViewerPlayback.SelectedTrack> selectedTracks,
            Tracks tracks, boolean hlsFallback) {
        if (selectedTracks == null) {
            return true;
        }
        for (ViewerPlayback.SelectedTrack selected : selectedTracks) {
            int type = "AUDIO".equals(selected.kind)
                    ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
            int exactMatches = 0;
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() != type) {
                    continue;
                }
                for (int index = 0; index < group.length; index++) {
                    Format format = group.getTrackFormat(index);
                    if (!matchesFormat(selected, type, format,
                            hlsFallback)) {
                        continue;
                    } else if (format.language != null
                            && Util.normalizeLanguageCode(selected.language)
                                    .equals(Util.normalizeLanguageCode(format.language))) {
                        exactMatches++;
                    } else if (!(hlsFallback
                            && type == C.TRACK_TYPE_AUDIO
                            && format.id == null)) {
                        return false;
                    }
                }
            }
            if (exactMatches != 1) {
                return false;
            }
        }
        return true;
    }

}
