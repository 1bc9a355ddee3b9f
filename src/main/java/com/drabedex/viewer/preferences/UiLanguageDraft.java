/*
 * Holds an in-memory UI language tag limited to four supported values. It starts from the stored
 * tag or, when none is stored, from the system locale list.
 */
package com.drabedex.viewer.preferences;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class UiLanguageDraft {
    public interface Store {
        String read() throws IOException;
        void write(String value) throws IOException;
    }

    private String selected;

    private UiLanguageDraft(String selected) {
        this.selected = selected;
    }

    public static UiLanguageDraft load(
            Store store,
            List<String> systemTags
    ) throws IOException {
        String saved = store.read();
        if (saved != null && !supported(saved)) {
            throw new IOException("invalid local UI language");
        }
        return new UiLanguageDraft(saved == null ? systemChoice(systemTags) : saved);
    }

    public String selected() {
        return selected;
    }

    public void select(String value) {
        if (!supported(value)) {
            throw new IllegalArgumentException("unsupported UI language");
        }
        selected = value;
    }

    /**
     * Writes whatever is selected, which may be the system-derived default if select was never
     * called.
     */
    public void save(Store store) throws IOException {
        store.write(selected);
    }

    public static boolean supported(String value) {
        return "en-US".equals(value)
                || "zh-CN".equals(value)
                || "es".equals(value)
                || "pt-BR".equals(value);
    }

    /**
     * Matches only the primary language of each tag, in list order. Example: ["fr-FR", "pt-PT"]
     * skips fr and maps pt to "pt-BR". A list with no match, or one that is null or empty, gives
     * "en-US".
     */
    public static String systemChoice(List<String> tags) {
        if (tags != null) {
            for (String value : tags) {
                if (value == null) continue;
                String language = Locale.forLanguageTag(value).getLanguage();
                if ("en".equals(language)) return "en-US";
                if ("zh".equals(language)) return "zh-CN";
                if ("es".equals(language)) return "es";
                if ("pt".equals(language)) return "pt-BR";
            }
        }
        return "en-US";
    }
}
