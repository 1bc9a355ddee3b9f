package com.drabedex.viewer.playback;

import androidx.media3.common.util.Util;

import java.util.List;
import java.util.Locale;

/**
 * The viewer's remembered subtitle and audio choices, and the rules that turn them into one audio
 * and one subtitle track. Subtitles are remembered for every drama ("off" switches them off); an
 * audio language is remembered only for the drama it was chosen in.
 */
public final class ViewerTrackPreferences {
    private ViewerTrackPreferences() {}

    /** Where a snapshot is kept; PlaybackWorkspacePreferences.tracks() gives the app's store. */
    public interface Store {
        Snapshot read() throws Exception;
        boolean write(Snapshot value) throws Exception;
    }

    /** An immutable set of remembered choices; each field is null when nothing was chosen. */
    public static final class Snapshot {
        public final String subtitles;
        public final String audioDrama;
        public final String audioLanguage;

        public Snapshot(String subtitles, String audioDrama, String audioLanguage) {
            this.subtitles = subtitles;
            this.audioDrama = audioDrama;
            this.audioLanguage = audioLanguage;
        }

        public static Snapshot empty() {
            return new Snapshot(null, null, null);
        }

        /** A copy with a new subtitle choice: a language, or "off". */
        public Snapshot subtitles(String value) {
            return new Snapshot(value, audioDrama, audioLanguage);
        }

        /** A copy whose audio choice is the language picked for this drama. */
        public Snapshot audio(String drama, String language) {
            return new Snapshot(subtitles, drama, language);
        }
    }

    /** What a rule needs to know of one audio or text track, in the player's order. */
    public static final class Track {
        public final String language;
        public final boolean supported;
        public final boolean original;
        public final boolean dubbed;
        public final boolean selected;
        public final boolean preferred;

        public Track(String language, boolean supported, boolean original, boolean dubbed,
                boolean selected, boolean preferred) {
            this.language = language(language);
            this.supported = supported;
            this.original = original;
            this.dubbed = dubbed;
            this.selected = selected;
            this.preferred = preferred;
        }
    }

    /** The chosen track's index within its list, or -1 for none. */
    public static final class Selection {
        public final int index;

        Selection(int index) {
            this.index = index;
        }
    }

    /** Reads the stored choices; a store error reaches the caller. */
    public static Snapshot load(Store store) throws Exception {
        Snapshot value = store.read();
        return value == null ? Snapshot.empty() : value;
    }

    /** Returns true only when the store confirms it kept the snapshot. */
    public static boolean save(Store store, Snapshot value) {
        try {
            return store.write(value);
        } catch (Exception unavailable) {
            return false;
        }
    }

    /**
     * The normalized language of a track, or null when it names none ("und", empty or malformed).
     * Only such a language is ever remembered.
     */
    public static String language(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        String normalized = Util.normalizeLanguageCode(value.trim());
        if (normalized == null || normalized.length() > 35) return null;
        String primary = Locale.forLanguageTag(normalized).getLanguage();
        return primary.isEmpty() || "und".equals(primary) ? null : normalized;
    }

    /**
     * Audio: the language remembered for this drama; else a dub in the interface language; else
     * the drama's original audio; else the track the stream marks as default; else the first
     * playable one. Only supported tracks are chosen.
     */
    public static Selection audio(Snapshot preferences, String drama, String uiLanguage,
            List<Track> audio) {
        int index = -1;
        if (preferences != null && drama != null && drama.equals(preferences.audioDrama)) {
            index = exact(audio, preferences.audioLanguage);
        }
        if (index < 0) {
            for (int i = 0; i < audio.size() && index < 0; i++) {
                Track track = audio.get(i);
                if (track.supported && track.dubbed && !track.original
                        && sameLanguage(track.language, uiLanguage)) index = i;
            }
        }
        for (int i = 0; i < audio.size() && index < 0; i++) {
            if (audio.get(i).supported && audio.get(i).original) index = i;
        }
        for (int i = 0; i < audio.size() && index < 0; i++) {
            if (audio.get(i).supported && audio.get(i).preferred) index = i;
        }
        for (int i = 0; i < audio.size() && index < 0; i++) {
            if (audio.get(i).supported) index = i;
        }
        return new Selection(index);
    }

    /**
     * Subtitles: "off" shows none; a remembered language is shown when the stream has it;
     * otherwise subtitles in the interface language are shown unless the drama's original audio,
     * or a dub, already speaks that language.
     */
    public static Selection subtitles(Snapshot preferences, String uiLanguage,
            List<Track> subtitles, List<Track> audio) {
        String remembered = preferences == null ? null : preferences.subtitles;
        if ("off".equals(remembered)) return new Selection(-1);
        int index = exact(subtitles, remembered);
        if (index >= 0) return new Selection(index);
        for (Track track : audio) {
            if (track.supported && (track.original || track.dubbed)
                    && sameLanguage(track.language, uiLanguage)) return new Selection(-1);
        }
        for (int i = 0; i < subtitles.size(); i++) {
            Track track = subtitles.get(i);
            if (track.supported && sameLanguage(track.language, uiLanguage)) return new Selection(i);
        }
        return new Selection(-1);
    }

    /** The first supported track whose normalized language equals the remembered one. */
    private static int exact(List<Track> tracks, String remembered) {
        String wanted = language(remembered);
        if (wanted == null) return -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).supported && wanted.equals(tracks.get(i).language)) return i;
        }
        return -1;
    }

    /** Compares primary languages, so "es" matches an "es-MX" interface. */
    private static boolean sameLanguage(String track, String ui) {
        String other = language(ui);
        return track != null && other != null && Locale.forLanguageTag(track).getLanguage()
                .equals(Locale.forLanguageTag(other).getLanguage());
    }
}
