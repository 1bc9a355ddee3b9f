/*
 * Builds a display label for a player track from its language tag, falling back to fixed strings.
 */
package com.drabedex.viewer.recommendationworkspace;

import java.util.Locale;

/** Localized names for the audio and text tracks exposed by the player. */
public final class PlaybackTrackLabels {
    private PlaybackTrackLabels() {}

    public static String label(String language, boolean original, int ordinal,
                               Locale displayLocale, String originalAudio,
                               String numberedTrack) {
        if (language != null) {
            var displayName = Locale.forLanguageTag(language)
                .getDisplayName(displayLocale);
            if (!displayName.trim().isEmpty()) return displayName;
        }
        // When the tag gives no usable name, original tracks get originalAudio and others get
        // numberedTrack formatted with ordinal.
        return original ? originalAudio
            : String.format(displayLocale, numberedTrack, ordinal);
    }
}
