/*
 * Declares the runtime operations the workspace calls. activate returns a request token, and
 * current tests that token. The token is then passed to page queries, share payload requests,
 * navigation lookups and episode watching, and any of these may throw checked exceptions.
 */
package com.drabedex.viewer.recommendationworkspace;

import com.google.gson.JsonObject;

/** Narrow gated-runtime authorities used by the workspace. */
interface RecommendationReader extends AutoCloseable {
    long activate();

    boolean current(long request);

    RecommendationPage query(long request, String market, String locale,
            String cursor, String market2) throws Exception;

    JsonObject share(long request, String qualifiedDramaId,
            String market2, String locale) throws Exception;

    JsonObject share(long request, String qualifiedDramaId,
            String market2, String locale, String origin) throws Exception;

    ViewerRecommendationRuntime.Navigation navigation(long request, RecommendationPage.Item item,
            String market2, String locale) throws Exception;

    String watchEpisode(long request, ViewerRecommendationRuntime.Navigation navigation)
            throws Exception;

    /**
     * Redeclared without throws, so callers can close a reader without handling a checked
     * exception.
     */
    @Override
    void close();
}
