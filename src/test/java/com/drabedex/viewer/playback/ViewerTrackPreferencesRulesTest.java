/*
 * Checks the pure choice rules of ViewerTrackPreferences: from a saved snapshot, a drama id, the
 * UI locale and the track lists, audio() and subtitles() return a result whose index points into
 * the given list, with -1 meaning subtitles off, and language() turns a tag into a language or
 * null. The shared AUDIO list holds index 0 Korean original, 1 English dub, 2 Spanish dub and 3 a
 * French dub marked unsupported.
 */
package com.drabedex.viewer.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drabedex.viewer.playback.ViewerTrackPreferences.Snapshot;
import com.drabedex.viewer.playback.ViewerTrackPreferences.Track;

import java.util.List;

import org.junit.Test;

/** Which audio and subtitle track an episode starts with. */
public final class ViewerTrackPreferencesRulesTest {
    /**
     * Builds a Track with the fifth constructor flag always false, so these cases never vary it;
     * the other arguments are language, supported, original, dubbed and preferred.
     */
    private static Track track(String language, boolean supported, boolean original, boolean dubbed, boolean preferred) {
        return new Track(language, supported, original, dubbed, false, preferred);
    }

    /** Korean original, English and Spanish dubs, a French dub the device cannot play. */
    private static final List<Track> AUDIO = List.of(track("kor", true, true, false, false),
        track("en", true, false, true, false), track("spa", true, false, true, false), track("fr", false, false, true, false));

    /**
     * Reduces an audio choice to its index into tracks.
     */
    private static int audio(Snapshot saved, String drama, String ui, List<Track> tracks) {
        return ViewerTrackPreferences.audio(saved, drama, ui, tracks).index;
    }

    @Test
    public void audioIsTheDramasSavedLanguageElseAUiDubElseTheOriginal() {
        Snapshot saved = Snapshot.empty().audio("drama-1", "en");
        // The saved English for drama-1 wins over the es-MX UI, giving index 1.
        assertEquals(1, audio(saved, "drama-1", "es-MX", AUDIO));
        // drama-2 has nothing saved, so the es-MX UI matches the three-letter "spa" dub at index
        // 2.
        assertEquals(2, audio(saved, "drama-2", "es-MX", AUDIO));
        // The saved French is skipped because that track is unsupported, and the Korean original
        // at index 0 plays.
        assertEquals(0, audio(Snapshot.empty().audio("drama-1", "fr"), "drama-1", "fr", AUDIO));
        assertEquals(0, audio(saved, "drama-2", "de", AUDIO));
        // With no original track, the preferred "ja" at index 1 wins over the English dub.
        assertEquals(1, audio(saved, "drama-2", "de", List.of(track("en", true, false, true, false), track("ja", true, false, false, true))));
        // An unsupported first track is passed over for the first supported one.
        assertEquals(1, audio(saved, "drama-2", "de", List.of(track("en", false, false, false, false), track("ja", true, false, false, false))));
        // "und" and a blank tag both count as no language.
        assertNull(ViewerTrackPreferences.language("und"));
        assertNull(ViewerTrackPreferences.language(" "));
    }

    @Test
    public void subtitlesAreOffWhenChosenElseRememberedElseInTheUiLanguageUnlessSpoken() {
        List<Track> subtitles = List.of(track("en", true, false, false, false), track("es", true, false, false, false),
            track("ja", true, false, false, false));
        // A remembered "off" gives -1 even though a "ja" subtitle matches the UI.
        assertEquals(-1, ViewerTrackPreferences.subtitles(Snapshot.empty().subtitles("off"), "ja", subtitles, AUDIO).index);
        // A remembered "spa" matches the "es" track at index 1, so three- and two-letter codes
        // compare equal.
        assertEquals(1, ViewerTrackPreferences.subtitles(Snapshot.empty().subtitles("spa"), "ja", subtitles, AUDIO).index);
        assertEquals(2, ViewerTrackPreferences.subtitles(Snapshot.empty(), "ja", subtitles, AUDIO).index);
        // English is spoken by the English dub in AUDIO, so an en-GB UI does not switch subtitles
        // on.
        assertEquals(-1, ViewerTrackPreferences.subtitles(Snapshot.empty(), "en-GB", subtitles, AUDIO).index);
        // No Korean subtitle track exists and Korean is the original audio, so subtitles stay off.
        assertEquals(-1, ViewerTrackPreferences.subtitles(Snapshot.empty(), "ko", subtitles, AUDIO).index);
    }
}
