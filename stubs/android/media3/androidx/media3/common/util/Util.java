/*
 * Stand-in for AndroidX media3's androidx.media3.common.util.Util: language code normalisation.
 */
package androidx.media3.common.util;

import java.util.Locale;
import java.util.MissingResourceException;

public final class Util {
    private Util() {
    }

    /**
     * Lower-cases the tag, writes '-' for '_', and gives a three-letter main language its
     * two-letter code where one exists ("eng-US" becomes "en-us").
     */
    public static String normalizeLanguageCode(String language) {
        if (language == null) return null;
        String tag = language.replace('_', '-').toLowerCase(Locale.ROOT);
        if (tag.isEmpty() || "und".equals(tag)) return tag;
        int dash = tag.indexOf('-');
        String main = dash < 0 ? tag : tag.substring(0, dash);
        if (main.length() == 3) {
            for (String twoLetter : Locale.getISOLanguages()) {
                try {
                    if (main.equals(new Locale(twoLetter).getISO3Language())) {
                        return twoLetter + tag.substring(main.length());
                    }
                } catch (MissingResourceException ignored) {
                    // No three-letter code for this language.
                }
            }
        }
        return tag;
    }
}
