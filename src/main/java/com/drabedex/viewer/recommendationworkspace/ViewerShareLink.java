/*
 * Builds and parses recommendation share links bound to one build-configured HTTPS origin.
 * origin() returns that origin only when canonicalOrigin accepts it, and create and parse both
 * depend on it, so a non-canonical origin makes every link fail. create emits the drama path plus
 * a fixed query. parseConfigured accepts a link only if rebuilding it from its parsed parts
 * reproduces the input exactly, which rejects any variant spelling of the same link.
 */
package com.drabedex.viewer.recommendationworkspace;

import com.drabedex.viewer.BuildConfig;

import java.net.URI;
import java.util.Locale;

public final class ViewerShareLink {
    public final String drama;
    public final String market;
    public final String episode;

    private ViewerShareLink(String drama, String market, String episode) {
        this.drama = drama;
        this.market = market;
        this.episode = episode;
    }

    /**
     * Returns null rather than the raw value when the configured origin is not canonical, so
     * create and parse then return null for every input.
     */
    public static String origin() {
        String value = BuildConfig.VIEWER_SHARE_ORIGIN;
        return canonicalOrigin(value) ? value : null;
    }

    /**
     * Accepts only an https URI with a lowercase host of at most 253 characters and no trailing
     * dot. The port may be absent or exactly ":443". There may be no user info, path, query or
     * fragment, and the ASCII form must equal the input, so escaped or non-ASCII spellings fail. A
     * value with a trailing slash fails the empty-path check. Any exception, including one from a
     * null value, yields false.
     */
    static boolean canonicalOrigin(String value) {
        try {
            URI uri = new URI(value);
            return !value.isEmpty()
                    && "https".equals(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getHost().length() <= 253
                    && uri.getRawAuthority().equals(uri.getRawAuthority().toLowerCase(Locale.ROOT))
                    && !uri.getHost().endsWith(".")
                    && uri.getRawUserInfo() == null
                    && (uri.getRawAuthority().equals(uri.getHost())
                    || uri.getRawAuthority().equals(uri.getHost() + ":443"))
                    && uri.getRawPath().isEmpty()
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null
                    && uri.toASCIIString().equals(value);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The caller's origin must equal the canonical configured one exactly, and the drama id must
     * be 1 to 48 URL-safe characters. The market must pass RecommendationPage.market. Links built
     * here never carry an episode_id.
     */
    public static String create(String configured, String drama, String market) {
        String expected = origin();
        if (expected == null
                || !expected.equals(configured)
                || drama == null
                || !drama.matches("[A-Za-z0-9_-]{1,48}")
                || !RecommendationPage.market(market)) {
            return null;
        }
        return configured + "/share/drama/" + drama
                + "?market_code=" + market
                + "&source=RECOMMENDATION";
    }

    public static ViewerShareLink parse(String raw) {
        return parseConfigured(raw, origin());
    }

    /**
     * The prefix and regex checks fix the shape, then the link is rebuilt and compared with raw.
     * For a query "market_code=US&source=RECOMMENDATION&episode_id=e1" the prefix is 36
     * characters, so the episode starts at 36 + 12 = 48 and is "e1". Any failure or exception
     * returns null.
     */
    static ViewerShareLink parseConfigured(String raw, String configured) {
        try {
            String origin = configured;
            if (!canonicalOrigin(origin) || raw == null) return null;
            URI uri = new URI(raw);
            if (!raw.equals(uri.toASCIIString())
                    || uri.getRawFragment() != null
                    || uri.getRawUserInfo() != null
                    || !raw.startsWith(origin + "/share/drama/")) {
                return null;
            }
            String path = uri.getRawPath();
            if (!path.matches("/share/drama/[A-Za-z0-9_-]{1,48}")) return null;
            String query = uri.getRawQuery();
            if (query == null
                    || !query.matches(
                    "market_code=[A-Z]{2}&source=RECOMMENDATION(?:&episode_id=[A-Za-z0-9_-]{1,48})?"
            )) {
                return null;
            }
            String drama = path.substring("/share/drama/".length());
            // The query regex guarantees exactly two uppercase letters, so a fixed two-character
            // slice is safe.
            String market = query.substring("market_code=".length(), "market_code=".length() + 2);
            String prefix = "market_code=" + market + "&source=RECOMMENDATION";
            String episode = query.length() == prefix.length()
                    ? null
                    : query.substring(prefix.length() + "&episode_id=".length());
            String canonical = origin + "/share/drama/" + drama + "?" + prefix
                    + (episode == null ? "" : "&episode_id=" + episode);
            // This exact comparison rejects raw forms that pass the earlier checks but are not
            // spelled exactly as the canonical link.
            return raw.equals(canonical)
                    ? new ViewerShareLink(drama, market, episode)
                    : null;
        } catch (Exception ignored) {
            return null;
        }
    }
}
