/*
 * Fetches recommendation pages, experiment assignments, first-episode navigation, resume episodes
 * and share data for a signed-in viewer through Bearer-authorised JSON POSTs. Each operation takes
 * a snapshot from activate() and calls verified() before and after its request, so a result is
 * returned only while the same stored session pair is still ready. current() ties a snapshot to
 * the generation counter, the active flag and the global pair revision, so close(), a later
 * activate() or any pair change makes older snapshots fail with Unavailable. post() publishes its
 * in-flight Call so close() can cancel it from another thread.
 */
package com.drabedex.viewer.recommendationworkspace;

import android.content.Context;

import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.CatalogClient;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.data.HistoryCatalogClient;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.playbackworkspace.DramaResume;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerApiAddress;
import com.drabedex.viewer.security.ViewerSessionHttpGateway;
import com.drabedex.viewer.security.ViewerSessionOwner;
import com.drabedex.viewer.security.ViewerSessionWarmAssociation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Current Bearer recommendation reader with owner verification after every response. */
public final class ViewerRecommendationRuntime implements RecommendationReader {
    /**
     * One client is shared by every instance. It sends no cookies, never re-authenticates, never
     * follows redirects, never retries a failed connection and caches nothing, so each request
     * either completes at the configured address or fails into Unavailable within the fixed
     * timeouts.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE).followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false).cache(null)
            .connectTimeout(6, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS).build();
    /**
     * This is 1,048,576 bytes. post() checks it against both the declared Content-Length and the
     * bytes actually read.
     */
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    private final Context app;
    private final ViewerSessionOwner.AtomicPairStore store;
    private final String base;
    /**
     * activate() and close() both increment this counter, and a snapshot stays valid only while it
     * still equals the counter.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * This holds the SessionPairChanges revision seen at activate(). current() compares it with
     * the live revision, so any pair change after activation makes the snapshot stale.
     */
    private volatile long pairRevision;
    private volatile boolean active;
    /**
     * This is the request post() is executing, kept so close() can cancel it from another thread.
     * It is cleared only if it still holds the same call.
     */
    private volatile Call call;
    /**
     * verified() builds this lazily. Only synchronized methods reach verified(), so it is touched
     * under the instance lock.
     */
    private ViewerSessionOwner owner;

    public ViewerRecommendationRuntime(Context context) throws Exception {
        app = context.getApplicationContext();
        store = new AndroidSessionStore(context.getApplicationContext()).ownerPairStore();
        URI uri = new URI(BuildConfig.CATALOG_API_BASE_URL);
        String path = uri.getRawPath();
        // Plain http is allowed only for the dev flavor and only for one of two fixed local hosts.
        boolean insecureDevelopment = "dev".equals(BuildConfig.FLAVOR)
                && "http".equals(uri.getScheme())
                && ("127.0.0.1".equals(uri.getHost()) || "10.0.2.2".equals(uri.getHost()));
        // The base URL must have a host and carry no user info, query or fragment. Its path must
        // be empty, "/" or a prefix ViewerApiAddress accepts, and it must use https unless the
        // development exception applies.
        if (uri.getHost() == null || uri.getRawUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || (path != null && !path.isEmpty() && !path.equals("/")
                && !ViewerApiAddress.isDeployedPrefix(uri))
                || (!"https".equals(uri.getScheme()) && !insecureDevelopment)) {
            throw new Unavailable();
        }
        base = BuildConfig.CATALOG_API_BASE_URL.replaceAll("/+$", "");
    }

    @Override
    public long activate() {
        // close() cancels any call of an earlier snapshot and bumps the generation. If the
        // generation was 4, close() makes it 5 and this method returns 6.
        close();
        // The revision is recorded before active becomes true, so current() never pairs the new
        // flag with an older revision.
        pairRevision = SessionPairChanges.revision();
        active = true;
        return generation.incrementAndGet();
    }

    @Override
    public boolean current(long snapshot) {
        return active && generation.get() == snapshot
                && pairRevision == SessionPairChanges.revision();
    }

    /**
     * A request may go out only when the snapshot is current, the thread is not interrupted, a
     * stored pair exists without a refresh fence, the owner restores to READY, and its ready pair
     * equals the stored one. The snapshot is checked again at the end because restore() can take
     * time.
     */
    private ViewerSessionOwner.Pair verified(long snapshot)
            throws Exception {
        if (!current(snapshot) || Thread.currentThread().isInterrupted()) {
            throw new Unavailable();
        }
        ViewerSessionOwner.Record stored = store.read();
        if (stored == null || stored.pair == null || stored.refreshFenced) {
            throw new Unavailable();
        }
        if (owner == null) {
            ViewerSessionWarmAssociation warm = new ViewerSessionWarmAssociation(base, store);
            ViewerSessionHttpGateway gateway = new ViewerSessionHttpGateway(base);
            owner = new ViewerSessionOwner(store, warm, gateway, warm, gateway);
        }
        // restore() runs on every verification, not only when the owner is created.
        if (owner.restore() != ViewerSessionOwner.Outcome.READY
                || !stored.pair.equals(owner.currentReadyPair()) || !current(snapshot)) {
            throw new Unavailable();
        }
        return stored.pair;
    }

    @Override
    public synchronized RecommendationPage query(
            long snapshot, String market, String locale, String cursor,
            String experiment) throws Exception {
        // An empty experiment means none is sent. Otherwise it must be 1 to 96 characters from the
        // allowed set.
        if (!RecommendationPage.market(market) || !RecommendationPage.locale(locale)
                || cursor == null || experiment == null
                || (!experiment.isEmpty() && !experiment.matches("[A-Za-z0-9_.-]{1,96}"))) {
            throw new Unavailable();
        }
        ViewerSessionOwner.Pair pair = verified(snapshot);
        // The page size is fixed at 20. The locale is not sent; only parse() uses it.
        JsonObject body = GuestIdentityProtocol.object("market_code", market,
                "page_size", 20, "cursor", cursor, "experiment_key", experiment);
        JsonObject data = post(snapshot, pair,
                "/v1/viewer/recommendations/query", body);
        RecommendationPage page = RecommendationPage.parse(data, market, locale, cursor);
        // The page is discarded if the session pair changed while the request ran.
        if (!pair.equals(verified(snapshot))) {
            throw new Unavailable();
        }
        return page;
    }

    public synchronized void assignConfiguredExperiment(
            long snapshot, String experiment) throws Exception {
        // Unlike query(), an empty experiment is rejected here.
        if (experiment == null || !experiment.matches("[A-Za-z0-9_.-]{1,96}")) {
            throw new Unavailable();
        }
        ViewerSessionOwner.Pair pair = verified(snapshot);
        JsonObject data = post(snapshot, pair,
                "/v1/viewer/experiments/assign",
                GuestIdentityProtocol.object("experiment_key", experiment));
        // The assignment must be configured, active, recommendation-scoped,
        // carry a recommendation version, and still belong to the current session.
        if (!experiment.equals(GuestIdentityProtocol.text(data, "experiment_key"))
                || !"CONFIGURED".equals(GuestIdentityProtocol.text(data, "configuration"))
                || !"RECOMMENDATION".equals(GuestIdentityProtocol.text(data, "kind"))
                || !GuestIdentityProtocol.bool(data, "active")
                || GuestIdentityProtocol.uint(data, "recommendation_version") == 0
                || !pair.equals(verified(snapshot))) {
            throw new Unavailable();
        }
    }

    @Override
    public synchronized Navigation navigation(
            long snapshot, RecommendationPage.Item item, String market, String locale)
            throws Exception {
        // The catalog lookup is built without the token. The two verifications only bound it, so
        // navigation is returned only while the same pair still holds.
        ViewerSessionOwner.Pair pair = verified(snapshot);
        Navigation navigation =
                firstEpisode(new CatalogClient(base, app), item, market, locale);
        if (!pair.equals(verified(snapshot))) {
            throw new Unavailable();
        }
        return navigation;
    }

    @Override
    public synchronized String watchEpisode(long snapshot, Navigation initial)
            throws Exception {
        ViewerSessionOwner.Pair pair = verified(snapshot);
        // A null resume store yields null without any request. The locally saved point comes
        // first, and history is consulted only when none is saved.
        DramaResume resume = DramaResume.forMember(app, initial.drama);
        if (resume == null) {
            return null;
        }
        DramaResume.Point point = resume.read();
        if (point == null) {
            point = previousMemberPoint(snapshot, pair, initial);
            // The point derived from history is saved only if the pair still verifies, so a point
            // fetched under a replaced session is not stored.
            if (point != null && pair.equals(verified(snapshot))) {
                resume.save(point);
            }
        }
        String episode = point == null ? null
                : point.resolve(new CatalogClient(base, app), initial.drama,
                        initial.market, initial.locale);
        if (!pair.equals(verified(snapshot))) {
            throw new Unavailable();
        }
        return episode;
    }

    /**
     * This pages through the member's history with a token supplier that returns null once the
     * snapshot is stale. The first item of the same drama but a different episode decides the
     * result, even when its detail turns out unusable.
     */
    private DramaResume.Point previousMemberPoint(
            long snapshot, ViewerSessionOwner.Pair pair, Navigation initial) throws Exception {
        HistoryCatalogClient history = new HistoryCatalogClient(
                base, () -> current(snapshot) ? pair.accessToken : null);
        String cursor = "";
        do {
            HistoryCatalogClient.Page page = history.query(initial.market, initial.locale, cursor);
            for (HistoryCatalogClient.HistoryItem item : page.items) {
                // The episode being opened is skipped. For example, if the initial episode is e1
                // and history lists e3 for the same drama, progress detail is fetched for e3.
                if (initial.drama.equals(item.dramaID)
                        && !initial.episode.equals(item.episodeID)) {
                    JsonObject detail = post(snapshot, pair,
                            "/v1/viewer/progress/detail", GuestIdentityProtocol.object(
                                    "drama_id", initial.drama, "episode_id", item.episodeID,
                                    "market_code", initial.market, "locale", initial.locale));
                    if (!initial.drama.equals(GuestIdentityProtocol.text(detail, "drama_id"))
                            || !item.episodeID.equals(GuestIdentityProtocol.text(
                                    detail, "episode_id"))
                            || !detail.get("progress").isJsonObject()) {
                        return null;
                    }
                    JsonObject progress = detail.getAsJsonObject("progress");
                    // A null duration gives no resume point and ends the search instead of trying
                    // later history items.
                    if (progress.get("duration_ms").isJsonNull()) {
                        return null;
                    }
                    return DramaResume.Point.observed(item.episodeID,
                            GuestIdentityProtocol.text(detail, "content_version_id"),
                            GuestIdentityProtocol.uint(progress, "position_ms"),
                            GuestIdentityProtocol.uint(progress, "duration_ms"),
                            null, false);
                }
            }
            cursor = page.nextCursor;
        } while (cursor != null && current(snapshot));
        return null;
    }

    /**
     * This requests one episode page and requires its first item to be numbered 1. It returns
     * navigation to the first episode in that page that is not offline, and throws Unavailable
     * otherwise.
     */
    static Navigation firstEpisode(
            CatalogClient catalog, RecommendationPage.Item item, String market,
            String locale) throws Exception {
        CatalogClient.EpisodePage page = catalog.episodes(item.id, market, locale, 0, 1);
        if (page.items.isEmpty() || page.items.get(0).number != 1) {
            throw new Unavailable();
        }
        for (CatalogEpisode episode : page.items) {
            if (!episode.offline) {
                return new Navigation(item.id, episode.id, market, locale);
            }
        }
        throw new Unavailable();
    }

    @Override
    public synchronized JsonObject share(long snapshot, String drama, String market, String locale)
            throws Exception {
        // This delegates with no episode, so no episode_id is sent.
        return share(snapshot, drama, market, locale, null);
    }

    @Override
    public synchronized JsonObject share(
            long snapshot, String drama, String market, String locale, String episode)
            throws Exception {
        JsonObject body = GuestIdentityProtocol.object(
                "drama_id", drama, "market_code", market);
        if (episode != null) {
            // The episode id must be 1 to 48 characters from the allowed set. It is checked before
            // verified(), so bad input causes no network call.
            if (!episode.matches("[A-Za-z0-9_-]{1,48}")) {
                throw new Unavailable();
            }
            body.addProperty("episode_id", episode);
        }
        ViewerSessionOwner.Pair pair = verified(snapshot);
        // The returned data is not interpreted here. Callers such as ViewerShareEntry.target()
        // validate it.
        JsonObject data = post(snapshot, pair, "/v1/viewer/content-share/query", body);
        if (!pair.equals(verified(snapshot))) {
            throw new Unavailable();
        }
        return data;
    }

    private JsonObject post(
            long snapshot, ViewerSessionOwner.Pair pair, String path, JsonObject body)
            throws Exception {
        // This fails before building the request if the snapshot is already stale.
        if (!current(snapshot)) {
            throw new Unavailable();
        }
        RequestBody content = RequestBody.create(
                GuestIdentityProtocol.canonical(body), MediaType.parse("application/json"));
        Request request = new Request.Builder().url(base + path)
                .header("Authorization", "Bearer " + pair.accessToken)
                .header("Accept-Encoding", "identity").post(content).build();
        Call current = HTTP.newCall(request);
        call = current;
        try {
            // The snapshot is checked again after the call is published. A close() that ran before
            // the assignment then still stops execution, and one that runs after it can cancel the
            // call.
            if (!current(snapshot)) {
                throw new Unavailable();
            }
            try (Response response = current.execute()) {
                // An unknown length (-1) passes this check, and the read loop enforces the cap
                // instead. The three cache and sniffing headers must hold exactly these values.
                if (response.body() == null
                        || response.body().contentLength() > MAX_RESPONSE_BYTES
                        || !"no-store".equals(response.header("Cache-Control"))
                        || !"no-cache".equals(response.header("Pragma"))
                        || !"nosniff".equals(response.header("X-Content-Type-Options"))) {
                    throw new Unavailable();
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = response.body().byteStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // For example, 1,046,000 bytes already read plus a 4096-byte chunk gives
                        // 1,050,096, which exceeds 1,048,576 and throws. Staleness is also checked
                        // on every chunk.
                        if (bytes.size() + count > MAX_RESPONSE_BYTES
                                || !current(snapshot)) {
                            throw new Unavailable();
                        }
                        bytes.write(buffer, 0, count);
                    }
                }
                if (!current(snapshot)) {
                    throw new Unavailable();
                }
                JsonObject envelope = GuestIdentityProtocol.parse(bytes.toByteArray());
                // The envelope must contain exactly these keys, and its timestamp must parse.
                GuestIdentityProtocol.exact(envelope, "success", "code", "message",
                        "message_key", "data", "timestamp", "request_id");
                GuestIdentityProtocol.time(GuestIdentityProtocol.text(envelope, "timestamp"));
                String requestID = GuestIdentityProtocol.text(envelope, "request_id");
                // The request id must match the pattern and equal the X-Request-ID header. The
                // status must be 200 and the code must be 10000.
                if (!requestID.matches("REQ_[a-f0-9]{32}")
                        || !requestID.equals(response.header("X-Request-ID")) || response.code() != 200
                        || !GuestIdentityProtocol.bool(envelope, "success")
                        || GuestIdentityProtocol.uint(envelope, "code") != 10000
                        || !"SUCCESS".equals(GuestIdentityProtocol.text(envelope, "message_key"))
                        || !"Success".equals(GuestIdentityProtocol.text(envelope, "message"))
                        || !envelope.get("data").isJsonObject()) {
                    throw new Unavailable();
                }
                // Only a deep copy of the data object is returned, detached from the envelope.
                return envelope.getAsJsonObject("data").deepCopy();
            }
        } catch (IOException | RuntimeException e) {
            throw new Unavailable();
        } finally {
            // The field is cleared only if it still refers to this call.
            if (call == current) {
                call = null;
            }
        }
    }

    @Override
    public void close() {
        // This is not synchronized, so it can interrupt a running operation. Clearing active and
        // bumping the generation invalidate every outstanding snapshot, and cancel() makes
        // execute() fail.
        active = false;
        generation.incrementAndGet();
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    /**
     * Every rejection in this class surfaces as this single checked exception.
     */
    public static final class Unavailable extends Exception {
        public Unavailable() {
            super("Current recommendation unavailable");
        }
    }

    /**
     * These are the drama, episode, market and locale needed to open a recommended title.
     */
    public static final class Navigation {
        public final String drama;
        public final String episode;
        public final String market;
        public final String locale;

        Navigation(
                String drama, String episode, String market, String locale) {
            this.drama = drama;
            this.episode = episode;
            this.market = market;
            this.locale = locale;
        }
    }
}
