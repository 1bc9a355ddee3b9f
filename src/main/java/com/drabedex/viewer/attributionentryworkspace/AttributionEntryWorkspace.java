/*
 * Takes an incoming launch link after age admission, resolves it through an attribution request
 * and opens the entry screen; it also reopens restored catalog targets. onAgeAdmitted checks the
 * link against a configured host and records a per-activity Lease in a weak map. On the worker
 * pool it builds an EntryOwner, then on the UI thread starts the attribution SDK and resolves a
 * scheme payload or the direct URL. Provider deep-link callbacks pick a matching lease and call
 * resolve, which queries AttributionEntryClient on a worker and starts
 * AttributionEntryWorkspaceActivity. Static state is guarded by the class monitor, and leases go
 * stale when closed, when their activity finishes or when the session revision changes.
 */
package com.drabedex.viewer.attributionentryworkspace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkResult;
import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.consentmanagement.ConsentMarketingEntry;
import com.drabedex.viewer.consentmanagement.ConsentOptionalSdkGate;
import com.drabedex.viewer.data.CatalogClient;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.ui.LiveCatalogDetailActivity;
import com.drabedex.viewer.ui.MainActivity;
import com.drabedex.viewer.ui.NativePlaybackActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class AttributionEntryWorkspace {
    /**
     * Two fixed threads with a queue of 32; once both threads are busy and the queue is full,
     * AbortPolicy throws, and execute swallows that, so the task is dropped without notice.
     */
    private static final ExecutorService WORK = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(32), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Weak keys let an entry go once its activity is no longer strongly reachable; every read and
     * write happens under the class lock.
     */
    private static final Map<Activity, Lease> pages = new WeakHashMap<>();

    /**
     * Set only after sdk.start runs; if the lease or consent gate fails between init and start, it
     * stays false and a later call repeats init.
     */
    private static boolean initialized;
    /**
     * Keeps subscribeForDeepLink to a single call per process, even when init is retried.
     */
    private static boolean subscribed;
    /**
     * Lease chosen when the subscription was made; it receives provider results that carry no
     * link.
     */
    private static Lease deferredOrigin;

    static {
        // A session pair change closes every lease; leases made earlier also fail the revision
        // check in baseCurrent.
        SessionPairChanges.observe(AttributionEntryWorkspace::retireAll);
    }

    private AttributionEntryWorkspace() {
    }

    /**
     * Returns silently on a bad configured host, a launch with data whose action is not VIEW, an
     * unmatched link, a malformed episode or any exception.
     */
    public static void onAgeAdmitted(Activity a, Intent original) {
        UiObservations.install(a.getApplication());
        String host;
        JsonObject scheme;
        Lease l;
        try {
            Bundle meta = a.getPackageManager()
                    .getApplicationInfo(a.getPackageName(), PackageManager.GET_META_DATA).metaData;
            host = meta == null ? "" : meta.getString("com.drabedex.viewer.ONELINK_HOST", "");
            // An empty or missing host fails host(), so nothing is tracked.
            if (!host(host)) {
                return;
            }
            Uri u = original == null ? null : original.getData();
            String incoming = u == null ? null : u.toString();
            scheme = ViewerSchemeLink.parse(incoming);
            boolean custom = ViewerSchemeLink.bare(incoming) || scheme != null;
            // A launch with no data is accepted; with data, it must be a VIEW whose link is a
            // custom scheme link or an https link on the configured host.
            if (u == null || ("android.intent.action.VIEW".equals(original.getAction())
                    && (custom || validURL(u, host)))) {
                // Only https links carry an episode; custom links and plain launches leave it
                // null.
                String episode = u == null || custom ? null : u.getQueryParameter("episode_id");
                // Repeated parameters are rejected: episode_id=a&episode_id=b yields two values
                // and returns.
                if (episode != null
                        && (!id(episode) || u.getQueryParameters("episode_id").size() != 1)) {
                    return;
                }
                String url = custom ? null : incoming;
                if (episode != null) {
                    // Strip the episode parameter so the remaining link matches the provider's link value
                    List<String> keep = new ArrayList<>();
                    // The -1 limit keeps empty segments, so "x=1&" keeps its empty piece; the
                    // query x=1&episode_id=e7 becomes x=1, and a query holding only the episode is
                    // removed.
                    for (String p : u.getEncodedQuery().split("&", -1)) {
                        String key = p.split("=", 2)[0];
                        if (!"episode_id".equals(Uri.decode(key))) {
                            keep.add(p);
                        }
                    }
                    url = u.buildUpon()
                            .encodedQuery(keep.isEmpty() ? null : TextUtils.join("&", keep))
                            .build()
                            .toString();
                }
                synchronized (AttributionEntryWorkspace.class) {
                    Lease old = pages.get(a);
                    // A repeat call for the same link on a still-current lease reuses it; the SDK
                    // is retried only once that lease's owner exists, and no second resolution
                    // starts.
                    if (old != null && old.current() && Objects.equals(old.incoming, incoming)) {
                        if (old.owner != null) {
                            startSDK(a, original, old, host);
                        }
                        return;
                    }
                    if (old != null) {
                        // Closing the replaced lease also closes its in-flight client and owner.
                        old.close();
                    }
                    l = new Lease(a, url, incoming, episode);
                    pages.put(a, l);
                }
            } else {
                return;
            }
        } catch (Exception recoverable) {
            return;
        }
        JsonObject pendingScheme = scheme;
        Lease pendingLease = l;
        execute(() -> {
            try {
                // The owner is handed baseCurrent, which does not consult the owner itself,
                // because the owner is still being built.
                EntryOwner owner = new EntryOwner(a.getApplicationContext(), pendingLease::baseCurrent);
                pendingLease.owner = owner;
                // Any exception from construction or this check reaches the catch below, which
                // closes the lease.
                owner.current();
                a.runOnUiThread(() -> {
                    // Rechecked on the UI thread because the activity may have paused or finished
                    // while the worker ran.
                    if (!pendingLease.current()) {
                        return;
                    }
                    UiObservations.ageAdmitted(a);
                    startSDK(a, original, pendingLease, host);
                    // A scheme payload wins over the direct URL; a plain launch has neither and is
                    // only routed if a provider result arrives later.
                    if (pendingScheme != null) {
                        resolve(pendingLease, pendingScheme);
                    } else if (pendingLease.url != null) {
                        resolve(pendingLease, AttributionEntryClient.direct(pendingLease.url));
                    }
                });
            } catch (Exception e) {
                pendingLease.close();
            }
        });
    }

    /**
     * Needs a current lease, marketing consent for this launch, a non-empty dev key and the
     * attribution gate; otherwise it returns with nothing started.
     */
    private static synchronized void startSDK(Activity a, Intent original, Lease l, String host) {
        if (!l.current() || !ConsentMarketingEntry.admitted(a, original)) {
            return;
        }
        try {
            Bundle meta = a.getPackageManager()
                    .getApplicationInfo(a.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String key = meta == null ? "" : meta.getString("com.drabedex.viewer.APPSFLYER_DEV_KEY", "");
            if (key.isEmpty()
                    || !ConsentOptionalSdkGate.currentlyAllowed("MARKETING_ATTRIBUTION")) {
                return;
            }
            AppsFlyerLib sdk = AppsFlyerLib.getInstance();
            // Privacy settings, subscription and start run only until initialization succeeds.
            if (!initialized) {
                sdk.setDebugLog(false);
                sdk.setDisableAdvertisingIdentifiers(true);
                sdk.setCollectAndroidID(false);
                sdk.setCollectIMEI(false);
                sdk.setCollectOaid(false);
                sdk.setDisableNetworkData(true);
                if (!subscribed) {
                    // Only a link-less lease on MainActivity becomes the deferred origin;
                    // otherwise it is null and link-less provider results are dropped.
                    deferredOrigin = l.url == null && a instanceof MainActivity ? l : null;
                    sdk.subscribeForDeepLink(AttributionEntryWorkspace::providerResult);
                    subscribed = true;
                }
                sdk.init(key, null, a.getApplicationContext());
                if (!l.current()
                        || !ConsentOptionalSdkGate.currentlyAllowed("MARKETING_ATTRIBUTION")) {
                    return;
                }
                sdk.start(a);
                initialized = true;
            } else if (l.url != null && original != null && l.current()
                    && ConsentOptionalSdkGate.currentlyAllowed("MARKETING_ATTRIBUTION")) {
                sdk.performOnDeepLinking(original, a);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only FOUND results whose deep link value is "drama" are used, and then only while the
     * attribution gate allows it.
     */
    private static void providerResult(DeepLinkResult result) {
        if (result == null || result.getStatus() != DeepLinkResult.Status.FOUND
                || result.getDeepLink() == null
                || !ConsentOptionalSdkGate.currentlyAllowed("MARKETING_ATTRIBUTION")) {
            return;
        }
        try {
            DeepLink d = result.getDeepLink();
            if (!"drama".equals(d.getDeepLinkValue())) {
                return;
            }
            String drama = d.getStringValue("deep_link_sub1");
            String campaign = d.getStringValue("deep_link_sub2");
            String tracking = d.getStringValue("deep_link_sub3");
            String creative = d.getStringValue("deep_link_sub4");
            String market = d.getStringValue("deep_link_sub5");
            String url = d.getStringValue("link");
            // Drama, campaign and creative use the id rule; tracking is 1–128 chars of letters,
            // digits and _.:-; market is two uppercase letters, e.g. "GB".
            if (!id(drama) || !id(campaign) || !id(creative)
                    || tracking == null || !tracking.matches("[A-Za-z0-9_.:-]{1,128}")
                    || market == null || !market.matches("[A-Z]{2}")) {
                return;
            }
            Lease selected = null;
            synchronized (AttributionEntryWorkspace.class) {
                // With a link, exactly one current unrouted lease must match it by stripped URL or
                // original link; a second match drops the result.
                if (url != null && !url.isEmpty()) {
                    for (Lease l : pages.values()) {
                        if ((url.equals(l.url) || url.equals(l.incoming))
                                && l.current() && !l.routed) {
                            if (selected != null) {
                                return;
                            }
                            selected = l;
                        }
                    }
                } else {
                    selected = deferredOrigin;
                }
            }
            // Rechecked outside the lock; resolve checks again under the lease monitor.
            if (selected == null || !selected.current() || selected.routed) {
                return;
            }
            resolve(selected, AttributionEntryClient.provider(drama, campaign, tracking, creative, market));
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * The routed flag is set under the lease's monitor, so only one of the scheme, direct or
     * provider paths proceeds per lease; it stays set even if the request fails.
     */
    private static void resolve(Lease l, JsonObject query) {
        synchronized (l) {
            if (!l.current() || l.routed) {
                return;
            }
            l.routed = true;
        }
        execute(() -> {
            try {
                EntryOwner owner = l.owner;
                // A lease whose owner is not yet built throws, the exception is ignored, and the
                // lease stays routed.
                if (owner == null) {
                    throw new IOException();
                }
                owner.current();
                try (AttributionEntryClient client = new AttributionEntryClient(owner)) {
                    // Published so Lease.close can close a request that is still running; cleared
                    // once the request ends.
                    l.client = client;
                    client.resolve(query);
                } finally {
                    l.client = null;
                }
                owner.current();
                Activity a = l.page.get();
                if (a == null) {
                    return;
                }
                // The owner's subject is read on the worker and passed to the next screen as the
                // "owner" extra.
                String subject = owner.subject;
                a.runOnUiThread(() -> {
                    if (!l.current()) {
                        return;
                    }
                    Intent next = new Intent(a, AttributionEntryWorkspaceActivity.class)
                            .putExtra("query", query.toString())
                            .putExtra("owner", subject)
                            .putExtra("episode_id", l.episode);
                    Intent original = a.getIntent();
                    // Clears the link from the activity's intent only when it is still the link
                    // this lease came from.
                    if (l.incoming != null && original != null && original.getData() != null
                            && l.incoming.equals(original.getData().toString())) {
                        original.setData(null);
                    }
                    a.startActivity(next);
                });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Removing the lease means a returning activity gets a fresh lease, with routed cleared.
     */
    public static synchronized void onPause(Activity a) {
        Lease l = pages.remove(a);
        if (l != null) {
            l.close();
        }
        ConsentMarketingEntry.retire(a);
    }

    /**
     * Closes and forgets every lease.
     */
    private static synchronized void retireAll() {
        for (Lease l : pages.values()) {
            l.close();
        }
        pages.clear();
    }

    /**
     * True only after a successful start and while the attribution gate still allows it.
     */
    public static synchronized boolean sdkReady() {
        return initialized
                && ConsentOptionalSdkGate.currentlyAllowed("MARKETING_ATTRIBUTION");
    }

    /**
     * Expected must be 64 lowercase hex characters; a fresh owner is opened, compared by subject
     * and closed by try-with-resources, and any mismatch throws IOException.
     */
    public static void verifyOriginalOwnerOnWorker(Context context, String expected, BooleanSupplier current)
            throws Exception {
        if (expected == null || !expected.matches("[a-f0-9]{64}")) {
            throw new IOException("Original entry owner absent");
        }
        try (EntryOwner owner = new EntryOwner(context, current)) {
            owner.current();
            if (!expected.equals(owner.subject)) {
                throw new IOException("Original entry belongs to another context");
            }
        }
    }

    /**
     * A rejected task is dropped; callers get no signal.
     */
    static void execute(Runnable r) {
        try {
            WORK.execute(r);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * One to 48 letters, digits, underscores or hyphens; null fails.
     */
    static boolean id(String s) {
        return s != null && s.matches("[A-Za-z0-9_-]{1,48}");
    }

    /**
     * Lowercase labels with no leading or trailing dot or hyphen, no empty label and at least one
     * dot; the value invalid.invalid is rejected outright.
     */
    private static boolean host(String s) {
        return s != null && !s.equals("invalid.invalid") && s.length() <= 253
                && s.matches("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?")
                && !s.contains("..")
                && s.contains(".");
    }

    /**
     * Requires https, the exact host, no user info, no explicit port, no fragment and at most 1024
     * characters.
     */
    private static boolean validURL(Uri u, String host) {
        return "https".equals(u.getScheme()) && host.equals(u.getHost())
                && u.getUserInfo() == null
                && u.getPort() == -1
                && u.getFragment() == null && u.toString().length() <= 1024;
    }

    /**
     * On a worker, confirms the drama detail loads and, if an episode is given, that it is listed,
     * then opens it on the UI thread; any failure runs unavailable if still current.
     */
    public static void openRestoredTarget(Activity a, String drama, String episode, String market,
            String locale, BooleanSupplier current, Runnable unavailable) {
        execute(() -> {
            EntryOwner captured = null;
            try {
                captured = new EntryOwner(a.getApplicationContext(), current);
                EntryOwner owner = captured;
                owner.current();
                CatalogClient catalog = new CatalogClient(BuildConfig.CATALOG_API_BASE_URL, a);
                catalog.detail(drama, market, locale);
                if (episode != null) {
                    boolean found = false;
                    int after = 0;
                    // Scans at most 5 pages of 20, so an episode beyond the first 100 is reported
                    // missing.
                    for (int page = 0; page < 5; page++) {
                        CatalogClient.EpisodePage p = catalog.episodes(drama, market, locale, after, 20);
                        for (CatalogEpisode e : p.items) {
                            if (episode.equals(e.id)) {
                                found = true;
                            }
                        }
                        // A short page means the list has ended.
                        if (found || p.items.size() < 20) {
                            break;
                        }
                        // The last episode number is the cursor: a page ending at 20 sets after to
                        // 20, and a next page ending at 20 or lower throws.
                        int next = p.items.get(p.items.size() - 1).number;
                        if (next <= after) {
                            throw new IOException();
                        }
                        after = next;
                    }
                    if (!found) {
                        throw new IOException("Episode is not in current published target");
                    }
                }
                owner.current();
                a.runOnUiThread(() -> {
                    try {
                        // Owner and caller state are checked again on the UI thread before
                        // navigating.
                        if (!owner.memory() || !current.getAsBoolean()) {
                            return;
                        }
                        if (episode == null) {
                            a.startActivity(new Intent(a, LiveCatalogDetailActivity.class)
                                    .putExtra("drama_id", drama)
                                    .putExtra("market_code", market)
                                    .putExtra("locale", locale));
                        } else {
                            NativePlaybackActivity.open(a, drama, episode, market, locale);
                        }
                        a.finish();
                    } finally {
                        // On this path the UI task closes the owner; clearing captured below keeps
                        // the worker's finally from closing it first.
                        owner.close();
                    }
                });
                captured = null;
            } catch (Exception e) {
                // Reports failure only when the caller's state is still current.
                a.runOnUiThread(() -> {
                    if (current.getAsBoolean()) {
                        unavailable.run();
                    }
                });
            } finally {
                if (captured != null) {
                    captured.close();
                }
            }
        });
    }

    /**
     * Per-activity record of one incoming link and its resolution state.
     */
    private static final class Lease implements AutoCloseable {
        /**
         * Session revision at creation; any later change makes the lease stale.
         */
        final long revision = SessionPairChanges.revision();
        final WeakReference<Activity> page;
        final String url;
        final String incoming;
        final String episode;
        volatile boolean closed;
        volatile boolean routed;
        volatile EntryOwner owner;
        volatile AttributionEntryClient client;

        Lease(Activity a, String u, String incoming, String episode) {
            this.page = new WeakReference<>(a);
            this.url = u;
            this.incoming = incoming;
            this.episode = episode;
        }

        /**
         * Fresh while open, while its activity is alive and not finishing, and while the session
         * revision is unchanged.
         */
        boolean baseCurrent() {
            Activity a = page.get();
            return !closed && a != null && !a.isFinishing() && !a.isDestroyed()
                    && revision == SessionPairChanges.revision();
        }

        /**
         * Once an owner exists, it also requires owner.memory().
         */
        boolean current() {
            return baseCurrent() && (owner == null || owner.memory());
        }

        /**
         * Sets the closed flag read by baseCurrent, then closes any in-flight client and the
         * owner.
         */
        @Override
        public void close() {
            closed = true;
            AttributionEntryClient c = client;
            if (c != null) {
                c.close();
            }
            EntryOwner o = owner;
            if (o != null) {
                o.close();
            }
        }
    }
}
