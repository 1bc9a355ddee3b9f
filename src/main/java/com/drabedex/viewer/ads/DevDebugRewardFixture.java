/*
 * Process-wide registry holding at most one test ad presenter for one episode id, which
 * AdMobRewardPresenter finds by reflection through lookup. install refuses unless the build
 * matches a debug test setup with a fixed local base URL, the candidate is non-null, the id is
 * "EPI_" plus 32 lowercase hex digits, and no presenter is installed yet.
 */
package com.drabedex.viewer.ads;

import com.drabedex.viewer.BuildConfig;

public final class DevDebugRewardFixture {
    private static String episodeID;
    private static AdMobRewardPresenter.ControlledAd presenter;

    private DevDebugRewardFixture() {}

    public static synchronized AutoCloseable install(String fixtureEpisodeID,
                                                     AdMobRewardPresenter.ControlledAd candidate) {
        if (!BuildConfig.DEBUG || !"test".equals(BuildConfig.NATIVE_AUTH_ENVIRONMENT)
                || !"https://localhost:19543".equals(BuildConfig.CATALOG_API_BASE_URL)
                || candidate == null || fixtureEpisodeID == null
                || !fixtureEpisodeID.matches("EPI_[a-f0-9]{32}") || presenter != null) {
            throw new IllegalStateException("An isolated Reward fixture is required.");
        }
        episodeID = fixtureEpisodeID; presenter = candidate;
        // The handle clears only this candidate, so closing it twice, or after a later install,
        // changes nothing.
        return () -> clear(candidate);
    }

    public static synchronized AdMobRewardPresenter.ControlledAd lookup(String candidateEpisodeID) {
        // Returns null for a null or different episode id.
        return candidateEpisodeID != null && candidateEpisodeID.equals(episodeID) ? presenter : null;
    }

    private static synchronized void clear(AdMobRewardPresenter.ControlledAd candidate) {
        if (presenter == candidate) { presenter = null; episodeID = null; }
    }
}
