package com.drabedex.viewer.playback;

import com.drabedex.viewer.BuildConfig;

/** Confines the CLEAR QA latch to the one debug endpoint and named episode. */
public final class TestClearPlayback {
    private static final String ORIGIN = "https://clear-test.viewer.example/api";
    private TestClearPlayback() { }

    public static boolean enabled() {
        return enabled(BuildConfig.DEBUG, "dev", BuildConfig.CATALOG_API_BASE_URL, "");
    }

    /**
     * CLEAR needs a debug dev build on the CLEAR test origin and an episode id of "EPI_" followed
     * by 32 lowercase hex digits.
     */
    static boolean enabled(boolean debug, String flavor, String baseUrl, String episodeId) {
        return debug && "dev".equals(flavor) && ORIGIN.equals(baseUrl)
                && episodeId != null && episodeId.matches("EPI_[a-f0-9]{32}");
    }

    public static boolean allows(String episodeId) { return enabled() && "".equals(episodeId); }
    public static boolean matchesOrigin(String baseUrl) { return enabled() && ORIGIN.equals(baseUrl); }

    /** Names the playback mode allowed for the episode. */
    public static String mode(String episodeId) { return allows(episodeId) ? "CLEAR" : "WIDEVINE"; }
}
