/*
 * Validates a server-sent provenance record for a catalog item's title and optional synopsis, then
 * uses it to label and display those strings. parse checks the top-level object's exact key set,
 * its version and its requested locale, then hands each field object to field. field checks that
 * the source kind, resolved locale, version, step and fallback flag agree with one another. The
 * resulting immutable instance is read by the label and view helpers: titleLabel and synopsisLabel
 * append a source-language note when a fallback was used, and titleView and synopsisView set the
 * text, text locale and accessibility description from the same Field.
 */
package com.drabedex.viewer.playbackworkspace;

import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogMetadataLocalization {

    /**
     * Provenance of one localized string as accepted by field; resolvedLocale and
     * localizationVersion are null where the source kind forbids them, for example both null for
     * UNAVAILABLE.
     */
    public static final class Field {
        public final String sourceKind;
        public final String resolvedLocale;
        public final Long localizationVersion;
        public final String step;
        public final boolean fallbackUsed;
        private Field(@NonNull String sourceKind, String resolvedLocale, Long localizationVersion,
                      String step, boolean fallbackUsed) {
            this.sourceKind = sourceKind;
            this.resolvedLocale = resolvedLocale;
            this.localizationVersion = localizationVersion;
            this.step = step;
            this.fallbackUsed = fallbackUsed;
        }
    }

    public final String requestedLocale;
    public final String originalLanguage;
    public final Field title;
    /**
     * Null when parse was called with includeSynopsis false; label and apply then return or show
     * the value unchanged.
     */
    public final Field synopsis;

    private CatalogMetadataLocalization(String requestedLocale, String originalLanguage,
                                        Field title, Field synopsis) {
        this.requestedLocale = requestedLocale;
        this.originalLanguage = originalLanguage;
        this.title = title;
        this.synopsis = synopsis;
    }

    @NonNull public static CatalogMetadataLocalization parse(
            @NonNull JSONObject wire, @NonNull String requestedLocale, boolean includeSynopsis) throws JSONException {
        // The key set must match exactly, so a synopsis key is rejected when includeSynopsis is
        // false and required when it is true.
        exact(wire, includeSynopsis ? new String[]{"version", "requested_locale", "original_language", "title", "synopsis"}
                : new String[]{"version", "requested_locale", "original_language", "title"});
        // integer with minimum and maximum both 1 already throws for any other version; the record
        // must also echo the locale the caller asked for, compared case-sensitively.
        if (integer(wire, "version", 1L, 1L) != 1L || !requestedLocale.equals(string(wire, "requested_locale"))) {
            throw new JSONException("metadata provenance scope mismatch");
        }
        String originalLanguage = string(wire, "original_language");
        // Accepts up to 16 characters of alphanumeric subtags joined by single hyphens, such as
        // 'pt-BR'; an empty string, 'pt_BR' or a trailing hyphen fail.
        if (originalLanguage.isEmpty() || originalLanguage.length() > 16
                || !originalLanguage.matches("[A-Za-z0-9]+(?:-[A-Za-z0-9]+)*")) {
            throw new JSONException("invalid metadata original language");
        }
        return new CatalogMetadataLocalization(requestedLocale, originalLanguage,
                field(wire.getJSONObject("title"), requestedLocale, originalLanguage),
                includeSynopsis ? field(wire.getJSONObject("synopsis"), requestedLocale, originalLanguage) : null);
    }

    @NonNull private static Field field(@NonNull JSONObject wire, @NonNull String requestedLocale,
                                        @NonNull String originalLanguage) throws JSONException {
        exact(wire, new String[]{"source_kind", "resolved_locale", "localization_version", "step", "fallback_used"});
        String kind = string(wire, "source_kind");
        String step = string(wire, "step");
        // A JSON null becomes Java null; any other non-string value still fails in string.
        String resolvedLocale = wire.isNull("resolved_locale") ? null : string(wire, "resolved_locale");
        Long knownVersion = wire.isNull("localization_version") ? null
                : integer(wire, "localization_version", 1L, 0xffffffffL);
        // Checked by type so strings such as 'true' or numbers are rejected rather than coerced.
        Object fallback = wire.get("fallback_used");
        if (!(fallback instanceof Boolean)) throw new JSONException("metadata fallback must be boolean");
        boolean fallbackUsed = (Boolean) fallback;
        if (resolvedLocale != null && (resolvedLocale.isEmpty() || resolvedLocale.length() > 16
                || !resolvedLocale.matches("[A-Za-z0-9]+(?:-[A-Za-z0-9]+)*"))) {
            throw new JSONException("invalid metadata source locale");
        }
        if ("UNAVAILABLE".equals(kind)) {
            // UNAVAILABLE carries no locale or version, must name the UNAVAILABLE step and counts
            // as a fallback.
            if (resolvedLocale != null || knownVersion != null
                    || !"UNAVAILABLE".equals(step) || !fallbackUsed) {
                throw new JSONException("invalid unavailable metadata provenance");
            }
        } else if ("ORIGINAL".equals(kind)) {
            // ORIGINAL must resolve to the parent record's original language, so a disagreement
            // between the two is rejected.
            if (!originalLanguage.equals(resolvedLocale) || knownVersion != null
                    || !"ORIGINAL".equals(step) || !fallbackUsed) {
                throw new JSONException("invalid original metadata provenance");
            }
        } else if ("LOCALIZATION".equals(kind)) {
            if (resolvedLocale == null || knownVersion == null) {
                throw new JSONException("missing metadata localization source");
            }
            // The declared step must match the rank the resolved locale has for the requested one.
            String base = requestedLocale.split("-", 2)[0];
            // Ranks are tried in order and the first match wins: with requested 'pt-BR' and
            // original 'ja', resolved 'pt-BR' gives EXACT, 'pt' gives BASE, 'en' or 'en-US' gives
            // EN and 'ja' gives ORIGINAL; if the original language is 'en', resolved 'en' ranks
            // EN, not ORIGINAL.
            String expected = requestedLocale.equals(resolvedLocale) ? "EXACT"
                    : base.equals(resolvedLocale) ? "BASE"
                    : "en".equals(resolvedLocale) || "en-US".equals(resolvedLocale) ? "EN"
                    : originalLanguage.equals(resolvedLocale) ? "ORIGINAL" : "";
            // Besides the rank, fallback_used must be false when the step is EXACT and true for
            // every other step.
            if (!expected.equals(step) || fallbackUsed == "EXACT".equals(step)) {
                throw new JSONException("invalid metadata localization rank");
            }
        } else {
            throw new JSONException("unknown metadata source kind");
        }
        return new Field(kind, resolvedLocale, knownVersion, step, fallbackUsed);
    }

    @NonNull public String titleLabel(@NonNull String title) { return label(title, this.title); }

    @NonNull public String synopsisLabel(@NonNull String synopsis) { return label(synopsis, this.synopsis); }

    @NonNull private String label(@NonNull String value, Field field) {
        // No note is added when there is no field, when the requested locale itself was served, or
        // when nothing was available to name.
        if (field == null || !field.fallbackUsed || "UNAVAILABLE".equals(field.sourceKind)) return value;
        String language = field.resolvedLocale;
        // The note is chosen from a fixed set for zh-CN, es and pt-BR, with English for any other
        // requested locale; for an ORIGINAL source it names the original language.
        String note = "zh-CN".equals(requestedLocale)
                ? "\u6765\u6e90\u8bed\u8a00\uff1a" + language
                : "es".equals(requestedLocale) ? "Idioma de origen: " + language
                : "pt-BR".equals(requestedLocale) ? "Idioma de origem: " + language
                : "Source language: " + language;
        // Example: value 'Mar' requested as 'es' and served from an 'en' localization becomes 'Mar
        // (Idioma de origen: en)'.
        return value + " (" + note + ")";
    }

    public void titleView(@NonNull TextView view, @NonNull String value) { apply(view, value, title); }

    public void synopsisView(@NonNull TextView view, @NonNull String value) { apply(view, value, synopsis); }

    private void apply(@NonNull TextView view, @NonNull String value, Field field) {
        view.setText(value);
        // UNAVAILABLE fields have no locale, so the view keeps its current text locale.
        if (field != null && field.resolvedLocale != null) {
            view.setTextLocale(Locale.forLanguageTag(field.resolvedLocale));
        }
        // The description carries the same fallback note as label, so screen readers announce the
        // source language while the visible text stays bare.
        view.setContentDescription(label(value, field));
    }

    private static void exact(@NonNull JSONObject wire, @NonNull String[] expected) throws JSONException {
        Set<String> names = new HashSet<>();
        for (String name : expected) names.add(name);
        // Comparing the count first and then checking each present key against the set means the
        // object has exactly the expected names; a key present with a JSON null value still counts
        // as present.
        if (wire.length() != names.size()) throw new JSONException("invalid metadata provenance fields");
        Iterator<String> keys = wire.keys();
        while (keys.hasNext()) if (!names.contains(keys.next())) {
            throw new JSONException("unknown metadata provenance field");
        }
    }

    @NonNull private static String string(@NonNull JSONObject wire, @NonNull String key) throws JSONException {
        Object value = wire.get(key);
        if (!(value instanceof String)) throw new JSONException("metadata string required");
        return (String) value;
    }

    private static long integer(@NonNull JSONObject wire, @NonNull String key, long minimum, long maximum)
            throws JSONException {
        Object value = wire.get(key);
        // Only Integer and Long pass, so fractional numbers and numeric strings are rejected
        // instead of converted.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new JSONException("metadata integer required");
        }
        long result = ((Number) value).longValue();
        if (result < minimum || result > maximum) throw new JSONException("metadata integer out of range");
        return result;
    }
}
