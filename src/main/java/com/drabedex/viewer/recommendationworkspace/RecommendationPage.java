/*
 * Turns a decoded recommendation response into an immutable page after checking every field, and
 * throws IllegalArgumentException when a rule is broken. parse checks the top-level scope
 * (configuration, algorithm version, market, region, locale, as_of, cursor) and then checks each
 * item, keeping items in order and rejecting repeated ids. parseGuest applies the guest-only
 * rules, removes share_origin and hands the rest to parse. The static market and locale predicates
 * are also used by RecommendationTraversal to validate the scope it binds.
 */
package com.drabedex.viewer.recommendationworkspace;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Strictly validated recommendation page. */
public final class RecommendationPage {
    /**
     * One recommendation entry, built by parse from values it has already checked.
     */
    public static final class Item {
        public final String id, title, originalLanguage;
        public final boolean understandableSubtitle, understandableAudio;

        Item(String id, String title, String language,
                boolean subtitle, boolean audio) {
            this.id = id;
            this.title = title;
            originalLanguage = language;
            understandableSubtitle = subtitle;
            understandableAudio = audio;
        }
    }

    public final boolean configured, personalized;
    public final long algorithmVersion;
    public final String market, region, locale, nextCursor, asOf;
    /** Canonical share origin of a guest page, or null. */
    public String shareOrigin;
    public final List<Item> items;

    private RecommendationPage(boolean configured, boolean personalized,
            long algorithmVersion, String market, String region, String locale,
            String nextCursor, String asOf, List<Item> items) {
        this.configured = configured;
        this.personalized = personalized;
        this.algorithmVersion = algorithmVersion;
        this.market = market;
        this.region = region;
        this.locale = locale;
        this.nextCursor = nextCursor;
        this.asOf = asOf;
        // The list is copied before wrapping, so later changes to parse's working list cannot
        // reach the page.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * Only these four UI locale tags pass, and null yields false because each literal is the
     * receiver of equals.
     */
    static boolean locale(String value) {
        return "en-US".equals(value) || "zh-CN".equals(value)
                || "es".equals(value) || "pt-BR".equals(value);
    }

    static boolean market(String value) {
        // Requires exactly two uppercase ASCII letters: "US" passes, while "us" and "USA" fail.
        // Null is rejected before matches runs.
        return value != null && value.matches("[A-Z]{2}");
    }

    static RecommendationPage parseGuest(JsonObject raw, String market,
            String locale, String priorCursor) {
        /*
         * Strict top-level wire validation for guest browsing: the fixed fields plus an
         * optional canonical share_origin. A guest response is never personalized.
         */
        GuestIdentityProtocol.exact(raw, "configuration", "algorithm_version", "personalized", "market_code",
                "playback_region", "ui_locale", "items", "next_cursor", "share_origin", "as_of");
        if (GuestIdentityProtocol.bool(raw, "personalized")) {
            throw new IllegalArgumentException("Guest personal source");
        }
        String origin = GuestIdentityProtocol.nullable(raw, "share_origin");
        if (origin != null && !ViewerShareLink.canonicalOrigin(origin)) {
            throw new IllegalArgumentException("Guest share origin");
        }
        // The copy leaves the caller's object unchanged. share_origin is removed because parse's
        // key list leaves that key out.
        JsonObject body = raw.deepCopy();
        body.remove("share_origin");
        RecommendationPage page = parse(body, market, locale, priorCursor);
        // The origin is set after construction because the constructor has no parameter for it, so
        // pages from parse keep null.
        page.shareOrigin = origin;
        return page;
    }

    static RecommendationPage parse(JsonObject raw, String market,
            String locale, String priorCursor) {
        GuestIdentityProtocol.exact(raw, "configuration",
                "algorithm_version", "personalized", "market_code",
                "playback_region", "ui_locale", "items", "next_cursor",
                "as_of");
        String configuration = GuestIdentityProtocol.text(
                raw, "configuration");
        String playback = GuestIdentityProtocol.text(
                raw, "playback_region");
        String asOf = GuestIdentityProtocol.text(raw, "as_of");
        boolean configured = "CONFIGURED".equals(configuration);
        boolean personalized = GuestIdentityProtocol.bool(
                raw, "personalized");
        long version = GuestIdentityProtocol.uint(
                raw, "algorithm_version");
        String uiLocale = GuestIdentityProtocol.text(
                raw, "ui_locale");
        // market(market) runs before market.equals, so a null market argument fails the predicate
        // instead of throwing NullPointerException. The version must fit in 32 unsigned bits (at
        // most 4294967295). It must be non-zero when configured, and zero and non-personalized
        // when unconfigured.
        if ((!configured && !"UNCONFIGURED".equals(configuration))
                || !market(market) || !market(playback)
                || !locale(uiLocale)
                || !market.equals(GuestIdentityProtocol
                .text(raw, "market_code"))
                || version > 0xFFFFFFFFL
                || (configured && version == 0L)
                || (!configured && (version != 0L || personalized))) {
            throw new IllegalArgumentException(
                    "Recommendation scope");
        }
        GuestIdentityProtocol.time(asOf);
        String next = GuestIdentityProtocol.nullable(
                raw, "next_cursor");
        // A present cursor must be 1 to 65,536 letters, digits, '_' or '-' and must differ from
        // priorCursor, so a response cannot point back at the page just requested.
        if (next != null && (next.isEmpty()
                || next.length() > 65_536
                || !next.matches("[A-Za-z0-9_-]+")
                || next.equals(priorCursor))) {
            throw new IllegalArgumentException(
                    "Recommendation cursor");
        }
        // Allows at most 20 items per page. A non-array items value is rejected here, before
        // getAsJsonArray is used.
        if (!raw.get("items").isJsonArray()
                || raw.getAsJsonArray("items").size() > 20) {
            throw new IllegalArgumentException(
                    "Recommendation item bound");
        }
        List<Item> items = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        // Gson's getAsJsonObject throws IllegalStateException for a non-object element, which
        // escapes as a different exception type from the other checks.
        for (JsonElement element : raw.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            GuestIdentityProtocol.exact(item, "drama_id", "title",
                    "original_language",
                    "has_understandable_subtitle",
                    "has_understandable_audio", "source");
            String id = GuestIdentityProtocol.text(item, "drama_id");
            String title = GuestIdentityProtocol.text(item, "title");
            String language = GuestIdentityProtocol.text(
                    item, "original_language");
            // Title length counts UTF-8 bytes, so 400 three-byte CJK characters (1,200 bytes)
            // fail. The language pattern accepts tags such as "en", "zh-Hant" or "es-419", and the
            // 16-character cap still applies. ids.add returns false for a repeated drama_id, which
            // rejects the page.
            if (!id.matches("[A-Za-z0-9_-]{1,48}")
                    || title.isEmpty()
                    || title.getBytes(StandardCharsets.UTF_8)
                    .length > 1024
                    || !language.matches("[a-z]{2,3}"
                    + "(?:-[A-Z][a-z]{3})?"
                    + "(?:-(?:[A-Z]{2}|[0-9]{3}))?")
                    || language.length() > 16
                    || !"RECOMMENDATION".equals(
                    GuestIdentityProtocol.text(item, "source"))
                    || !ids.add(id)) {
                throw new IllegalArgumentException(
                        "Recommendation metadata");
            }
            items.add(new Item(id, title, language,
                    GuestIdentityProtocol.bool(
                            item, "has_understandable_subtitle"),
                    GuestIdentityProtocol.bool(
                            item, "has_understandable_audio")));
        }
        // An unconfigured page must be empty with no cursor, and any page with zero items must not
        // carry a next cursor.
        if ((!configured && (!items.isEmpty() || next != null))
                || (items.isEmpty() && next != null)) {
            throw new IllegalArgumentException(
                    "Recommendation configuration");
        }
        return new RecommendationPage(configured, personalized,
                version, market, playback, uiLocale, next, asOf,
                items);
    }
}
