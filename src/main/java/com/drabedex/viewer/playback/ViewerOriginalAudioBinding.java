/*
 * Builds ExoPlayer track selection parameters that keep the server-identified original audio
 * rendition and apply the user's audio and subtitle preferences. The path is:
 * ViewerSelectedTrackBinding.valid checks the server's selected tracks against the track table,
 * resolve finds the one candidate matching the original's format ID and language, facts describes
 * every audio or text format as a ViewerTrackPreferences.Track, ViewerTrackPreferences picks
 * indices, and override maps each chosen index back to a track group. Indices everywhere are
 * positions in the flat list of all tracks of one type across groups, in group order. Any conflict
 * makes parameters return null instead of a builder result.
 */
package com.drabedex.viewer.playback;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Util;

import com.drabedex.viewer.data.ViewerPlayback;

import java.util.ArrayList;
import java.util.List;

/** Applies the server's fixed original-audio identity to discovered ExoPlayer renditions. */
public final class ViewerOriginalAudioBinding {
  /**
   * UNKNOWN means no original is identified; CONFLICT means no single supported rendition matches
   * it.
   */
  public static final int UNKNOWN = -1;
  public static final int CONFLICT = -2;

  private ViewerOriginalAudioBinding() {}

  public static final class Candidate {
    public final String id;
    public final String language;
    public final boolean supported;

    public Candidate(String id, String language, boolean supported) {
      this.id = id;
      this.language = language;
      this.supported = supported;
    }
  }

  /**
   * The position of each entry here is the flat audio index shared by resolve, facts and override.
   */
  public static List<Candidate> candidates(Tracks tracks) {
    List<Candidate> result = new ArrayList<>();
    for (Tracks.Group group : tracks.getGroups()) {
      if (group.getType() != C.TRACK_TYPE_AUDIO) {
        continue;
      }
      for (int i = 0; i < group.length; i++) {
        Format format = group.getTrackFormat(i);
        result.add(new Candidate(format.id, format.language, group.isTrackSupported(i)));
      }
    }
    return result;
  }

  public static TrackSelectionParameters parameters(
      ViewerPlayback.OriginalAudio original,
      ViewerTrackPreferences.Snapshot preferences,
      String dramaLanguage,
      String uiLanguage,
      Tracks tracks,
      TrackSelectionParameters current) {
    // Passing null selected tracks also skips the audio-disable step further down.
    return parameters(original, null, preferences, dramaLanguage, uiLanguage, tracks, current);
  }

  /**
   * Applies the original candidate and every selectable candidate through ExoPlayer's
   * override. Returns null when the available renditions conflict with the original audio or
   * the selected tracks.
   */
  public static TrackSelectionParameters parameters(
      ViewerPlayback.OriginalAudio original,
      List<ViewerPlayback.SelectedTrack> selected,
      ViewerTrackPreferences.Snapshot preferences,
      String dramaLanguage,
      String uiLanguage,
      Tracks tracks,
      TrackSelectionParameters current) {
    return parameters(
        original,
        selected,
        preferences,
        dramaLanguage,
        uiLanguage,
        tracks,
        current,
        false);
  }

  public static TrackSelectionParameters parameters(
      ViewerPlayback.OriginalAudio original,
      List<ViewerPlayback.SelectedTrack> selected,
      ViewerTrackPreferences.Snapshot preferences,
      String dramaLanguage,
      String uiLanguage,
      Tracks tracks,
      TrackSelectionParameters current,
      boolean allowConservativeHlsAudio) {
    if (!ViewerSelectedTrackBinding.valid(selected, tracks, allowConservativeHlsAudio)) {
      return null;
    }
    // A non-null original with no matching candidate also yields CONFLICT, because
    // resolveNormalized starts from CONFLICT.
    int originalIndex = resolve(original, candidates(tracks), allowConservativeHlsAudio);
    if (originalIndex == CONFLICT) {
      return null;
    }
    // Without a server original, conservative HLS audio is accepted only for a single-audio
    // stream, whose first candidate is then treated as the original.
    if (allowConservativeHlsAudio && original == null) {
      if (!ViewerSelectedTrackBinding.hlsSingleAudio(tracks)) {
        return null;
      }
      originalIndex = candidates(tracks).isEmpty() ? UNKNOWN : 0;
    }
    List<ViewerTrackPreferences.Track> audio =
        facts(tracks, C.TRACK_TYPE_AUDIO, originalIndex, selected, allowConservativeHlsAudio);
    // Subtitles pass UNKNOWN so no text track is ever marked as original.
    List<ViewerTrackPreferences.Track> subtitles =
        facts(tracks, C.TRACK_TYPE_TEXT, UNKNOWN, selected, allowConservativeHlsAudio);
    ViewerTrackPreferences.Selection audioSelection =
        ViewerTrackPreferences.audio(preferences, dramaLanguage, uiLanguage, audio);
    ViewerTrackPreferences.Selection textSelection =
        ViewerTrackPreferences.subtitles(preferences, uiLanguage, subtitles, audio);
    TrackSelectionParameters.Builder builder = current.buildUpon();
    // Earlier text overrides are dropped first; the text type is disabled when the preferences
    // choose index -1.
    builder
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, textSelection.index == -1);
    if (textSelection.index >= 0) {
      builder.setOverrideForType(
          override(tracks, C.TRACK_TYPE_TEXT, textSelection.index));
    }
    builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
    // With selected tracks given and no audio choice, audio is disabled, except in the
    // conservative HLS case without an original.
    if (selected != null) {
      builder.setTrackTypeDisabled(
          C.TRACK_TYPE_AUDIO,
          audioSelection.index < 0
              && (!allowConservativeHlsAudio || original != null));
    }
    // A chosen audio index re-enables the audio type in case it was disabled just above.
    if (audioSelection.index >= 0) {
      builder
          .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
          .setOverrideForType(
              override(tracks, C.TRACK_TYPE_AUDIO, audioSelection.index));
    }
    return builder.build();
  }

  private static List<ViewerTrackPreferences.Track> facts(
      Tracks tracks,
      int type,
      int originalIndex,
      List<ViewerPlayback.SelectedTrack> selected,
      boolean singleAudio) {
    List<ViewerTrackPreferences.Track> result = new ArrayList<>();
    for (Tracks.Group group : tracks.getGroups()) {
      if (group.getType() != type) {
        continue;
      }
      for (int index = 0; index < group.length; index++) {
        Format format = group.getTrackFormat(index);
        // result.size() before the add is this track's flat index, so comparing it with
        // originalIndex marks the original; a track is selectable only if supported and allowed by
        // the selected tracks, and audio also counts as dubbed when it is allowed as a
        // non-original.
        result.add(
            new ViewerTrackPreferences.Track(
                format.language,
                group.isTrackSupported(index)
                    && ViewerSelectedTrackBinding.allowed(
                        selected,
                        type,
                        format,
                        type == C.TRACK_TYPE_AUDIO && result.size() == originalIndex,
                        singleAudio),
                type == C.TRACK_TYPE_AUDIO && result.size() == originalIndex,
                (format.roleFlags & C.ROLE_FLAG_DUB) != 0
                    || (type == C.TRACK_TYPE_AUDIO
                        && selected != null
                        && ViewerSelectedTrackBinding.allowed(
                            selected, type, format, false, singleAudio)),
                group.isTrackSelected(index),
                (format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0));
      }
    }
    return result;
  }

  /**
   * Example: audio groups of sizes 2 and 3 with absolute index 3 skip the first group (3 - 2 = 1)
   * and override track 1 of the second.
   */
  private static TrackSelectionOverride override(Tracks tracks, int type, int absoluteIndex) {
    int index = absoluteIndex;
    for (Tracks.Group group : tracks.getGroups()) {
      if (group.getType() != type) {
        continue;
      }
      if (index < group.length) {
        return new TrackSelectionOverride(group.getMediaTrackGroup(), index);
      }
      index -= group.length;
    }
    // Reached when the index lies past every group of the type.
    throw new IllegalStateException("Unavailable rendition");
  }

  public static int resolve(ViewerPlayback.OriginalAudio original, List<Candidate> candidates) {
    return resolve(original, candidates, false);
  }

  public static int resolve(
      ViewerPlayback.OriginalAudio original,
      List<Candidate> candidates,
      boolean allowConservativeHlsAudio) {
    if (original == null) {
      return UNKNOWN;
    }
    // Both sides go through Util.normalizeLanguageCode so different code forms of one language
    // compare equal.
    List<Candidate> normalized = new ArrayList<>();
    for (Candidate candidate : candidates) {
      normalized.add(
          new Candidate(
              candidate.id,
              candidate.language == null
                  ? null
                  : Util.normalizeLanguageCode(candidate.language),
              candidate.supported));
    }
    return resolveNormalized(
        original.formatID,
        Util.normalizeLanguageCode(original.language),
        normalized,
        allowConservativeHlsAudio);
  }

  static int resolveNormalized(
      String formatID, String language, List<Candidate> candidates) {
    return resolveNormalized(formatID, language, candidates, false);
  }

  static int resolveNormalized(
      String formatID,
      String language,
      List<Candidate> candidates,
      boolean allowConservativeHlsAudio) {
    // Starting from CONFLICT makes a list with no matching candidate a conflict.
    int result = CONFLICT;
    for (int index = 0; index < candidates.size(); index++) {
      Candidate candidate = candidates.get(index);
      boolean exactIdMatch = formatID.equals(candidate.id);
      // An HLS rendition without an ID may stand for the original only when the server ID is
      // "aud:original" and the languages agree.
      boolean providerIdentityAbsentMatch =
          allowConservativeHlsAudio
              && "aud:original".equals(formatID)
              && candidate.id == null
              && language.equals(candidate.language);
      if (!exactIdMatch && !providerIdentityAbsentMatch) {
        continue;
      }
      // A matched candidate with a missing or different language conflicts immediately rather than
      // being skipped.
      if (candidate.language == null || !language.equals(candidate.language)) {
        return CONFLICT;
      }
      if (!candidate.supported) {
        // An unsupported HLS original candidate still owns its language and must not be replaced.
        if (allowConservativeHlsAudio
            && "aud:original".equals(formatID)) {
          return CONFLICT;
        }
        // Outside that HLS case an unsupported match is skipped; for IDs [a unsupported, a
        // supported] with one language, index 1 wins.
        continue;
      }
      // Never choose one of two equally plausible original candidates by position or flags.
      if (result >= 0) {
        return CONFLICT;
      }
      result = index;
    }
    return result;
  }
}
