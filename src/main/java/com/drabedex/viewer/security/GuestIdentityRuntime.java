/*
 * Binds one guest identity journal snapshot to a page lifetime and to the native session pair read
 * at construction, and refuses to act once either moves on. Most server changes (age decisions,
 * session activation and renewal, login handoff, merge, playback authorization, pulses, refreshes,
 * licenses) are saved as PENDING command rows keyed by an idempotency key, sent, then marked
 * CONFIRMED, REJECTED or UNKNOWN; later calls find a row by owner label and replay its receipt.
 * Every snapshot change passes through save. HLS reads run outside the instance monitor and
 * register their transports so retireHlsFragments and close can abort them.
 */
package com.drabedex.viewer.security;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.CurrentSessionRestoreClient;
import com.drabedex.viewer.data.FavoriteAccountPager;
import com.drabedex.viewer.data.GuestIdentityClient;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.guestconsentmanagement.GuestConsentManagementClient;
import com.drabedex.viewer.playback.HlsAesPlaylist;
import com.drabedex.viewer.playback.HlsSegmentPrefetch;
import com.drabedex.viewer.playback.ViewerTrackPreferences;
import com.drabedex.viewer.playbackoutput.PlaybackOutputClient;
import com.drabedex.viewer.playbackoutput.PlaybackOutputPolicy;
import com.drabedex.viewer.playbackworkspace.GuestPlaybackWorkspaceProgress;
import com.drabedex.viewer.preferences.BrowseMarketPreference;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.preferences.UiLanguagePreference;
import com.drabedex.viewer.recommendationworkspace.GuestAdmissionTracker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import static com.drabedex.viewer.data.GuestIdentityProtocol.nullable;
import static com.drabedex.viewer.data.GuestIdentityProtocol.text;
import static com.drabedex.viewer.data.GuestIdentityProtocol.time;

/**
 * Binds one page lifetime, the stored session pair at construction and a guest journal snapshot.
 * Operations fail once any of these stops being current.
 * <p>Owns the persisted guest identity snapshot and the client of the call in flight.
 * <p>Coordinates guest identity state: recording age confirmations, admitting a guest session,
 * and settling commands whose outcome was not confirmed.
 * <p>Runtime for one guest identity journal. Public operations are synchronized on the instance;
 * stateLock additionally guards the read-modify-save of the snapshot root during playback calls.
 * <p>Serves HLS playlists, segments, keys and progress for the installed playback session. Every read
 * is tied to the journal snapshot current when it began. retireHlsFragments permanently stops all
 * of them and closes their transports.
 * <p>Guest identity operations kept in a journal snapshot; the public entry points are synchronized
 * so journal reads and commands on one instance do not interleave.
 * <p>Guest identity state over a journal snapshot. Synchronized methods serialize whole operations,
 * while stateLock guards each read or write of the snapshot, so those short sections can run while
 * another operation is busy.
 */
public final class GuestIdentityRuntime implements AutoCloseable {

    /** Which identity check the constructor applies before use. */
    private enum Usage {
        /**
         * Runs the full current() check in the constructor; HOME and CATALOG fall back to it too
         * whenever a native user is signed in.
         */
        ORIGINAL,
        /**
         * For a guest, the constructor only checks that the journal admission is still current in
         * memory, through currentHomeOwner, instead of comparing the whole journal.
         */
        HOME,
        /**
         * For a guest, the constructor checks only the read-only query source through
         * currentReadOnlyQuery, so catalog pages can open while unrelated journal fields change.
         */
        CATALOG
    }

    /**
     * Thrown by the constructor when the stored session record is refresh-fenced or carries no
     * pair, before any network restore is attempted.
     */
    public static final class FencedMemberSession extends IOException {
        private FencedMemberSession() {
            super("Original native session is isolated");
        }
    }

    /**
     * Signals that journal or server state does not have the shape an operation expects; most
     * callers throw it instead of guessing, leaving the case to an explicit recovery path.
     */
    public static final class Pending extends Exception {
        public Pending() {
            super("Original guest operation requires explicit recovery");
        }
    }

    /**
     * Catalog page path; catalogHeaders admits it through admitCatalogPage, and currentCatalogRead
     * re-checks it with the read-only source instead of current().
     */
    private static final String CATALOG_QUERY_PATH =
            "/v1/viewer/dramas/query";
    /**
     * Episode path; a guest whose stored session passes canReadCatalogEpisodes gets headers for it
     * without a new admission.
     */
    private static final String CATALOG_EPISODES_PATH =
            "/v1/viewer/dramas/episodes/query";
    /**
     * Poster path, sent only by playbackPosterHeaders; it never triggers an admission and fails
     * when the stored session cannot read episodes.
     */
    private static final String CATALOG_POSTER_PATH =
            "/v1/viewer/dramas/poster/query";
    private static final long PLAYBACK_START_WINDOW_MS = 30_000L;
    private static final long FULL_PLAYBACK_LEASE_MS = 10L * 60L * 1000L;

    /**
     * Client of the single journaled call in flight; set before each request and cleared in
     * finally, so close() can close whatever request is running.
     */
    private volatile GuestIdentityClient active;
    /**
     * Set only by close(); checkMember, currentInMemory and the HLS retry loops all stop once it
     * is true.
     */
    private volatile boolean closed;
    /**
     * Set by retireHlsFragments and never cleared in this class; HLS reads test it before sending
     * and again before returning bytes.
     */
    private volatile boolean hlsFragmentsRetired;
    /**
     * Output client used by outputPolicy while its request runs, so close() can abort it;
     * outputPolicy clears it only if it still holds that same client.
     */
    private volatile AutoCloseable outputActive;
    /**
     * Java monitors are reentrant, so methods such as favorite and page hold stateLock while
     * calling local, replaceLocal and save, which take it again on the same thread.
     */
    private final Object stateLock = new Object();
    /**
     * Slot for the one foreground segment download; a second concurrent foreground read fails as
     * busy because its compareAndSet from null does not succeed.
     */
    private final AtomicReference<GuestIdentityClient> hlsFragment =
            new AtomicReference<>();
    /**
     * Slot for the one next-episode prefetch; prefetchNextHls fails with busy when another call
     * holds it.
     */
    private final AtomicReference<GuestIdentityClient> nextHlsPrefetch =
            new AtomicReference<>();
    /**
     * Transports of background segment prefetches, closed by retireHlsFragments.
     */
    private final Set<GuestIdentityClient> hlsPrefetch =
            ConcurrentHashMap.newKeySet();
    /**
     * Transports opened by hls() for playlists, keys and non-.ts media, closed by
     * retireHlsFragments.
     */
    private final Set<GuestIdentityClient> hlsRequests =
            ConcurrentHashMap.newKeySet();
    /**
     * Prefetch cancellations whose download has not yet signalled progress; beginHlsControl
     * cancels each entry so playback control is not held up by background opens.
     */
    private final Set<HlsSegmentPrefetch.Cancellation> hlsPrefetchOpening =
            ConcurrentHashMap.newKeySet();
    /**
     * Transports of the readers returned by startupHlsReader, startupHlsKeyReader and
     * startupProgressReader.
     */
    private final Set<GuestIdentityClient> startupHlsRequests =
            ConcurrentHashMap.newKeySet();
    /**
     * Count of open beginHlsControl calls; while it is above zero, the prefetch entry points
     * return null instead of starting a download.
     */
    private final AtomicInteger hlsControlPending = new AtomicInteger();
    /**
     * Application context when one exists, otherwise the context passed in; shared by the stores
     * and preference readers.
     */
    private final Context app;
    /**
     * Page lifetime check; a null supplier counts as an ended lifetime in checkMember and in the
     * in-memory checks.
     */
    private final BooleanSupplier lifetime;
    /**
     * SessionPairChanges revision captured before the stored pair is read; any later difference
     * retires the instance.
     */
    private final long memberRevision;
    /**
     * Store of the native session record; checkMember reads it again on each check to compare
     * against member.
     */
    private final ViewerSessionOwner.AtomicPairStore members;
    /**
     * Record read at construction; null means no signed-in member, and a non-null record here
     * always has a pair because the constructor rejects one without.
     */
    private final ViewerSessionOwner.Record member;
    /**
     * Account resolved from member at construction; non-null exactly when isUser() is true.
     */
    private final CurrentSessionRestoreClient.Identity nativeIdentity;
    private final GuestIdentityJournal journal;
    /**
     * Replaced only by save, under stateLock; readers that must stay consistent with an earlier
     * decision capture it in a local or lambda first.
     */
    private volatile GuestIdentityJournal.Snapshot snapshot;
    /**
     * Fence consulted by currentMediaRead; its source reads the snapshot field live and delegates
     * the member and journal checks back to this instance.
     */
    private final GuestMediaReadFence<GuestIdentityJournal.Snapshot> mediaReadFence;

    private GuestIdentityRuntime(
            Context context,
            BooleanSupplier lifetime,
            Usage usage
    ) throws Exception {
        // Called before any store or journal read, as at most entry points of this class.
        GuestIdentityJournal.worker();
        // Falls back to the given context when getApplicationContext returns null.
        app = context.getApplicationContext() == null
                ? context
                : context.getApplicationContext();
        this.lifetime = lifetime;
        // Captured before members.read, so a pair change between these two steps is caught by the
        // revision comparison in checkMember.
        memberRevision = SessionPairChanges.revision();
        members = new AndroidSessionStore(app).ownerPairStore();
        member = members.read();
        // Immediately re-reads the store and revision, so a pair changed after the read above
        // fails here.
        checkMember();
        if (member == null) {
            nativeIdentity = null;
        } else {
            // A fenced or pair-less record cannot be used to resolve an account, so construction
            // stops with FencedMemberSession.
            if (member.refreshFenced || member.pair == null) {
                throw new FencedMemberSession();
            }
            // Resolve the signed-in account while the stored pair is unchanged.
            nativeIdentity = new CurrentSessionRestoreClient(
                    BuildConfig.CATALOG_API_BASE_URL,
                    () -> {
                        // The token supplier re-checks the member each time tokens are requested,
                        // so the restore never sends a pair that has since been replaced.
                        checkMember();
                        return new FavoriteAccountPager.Tokens(
                                member.pair.accessToken,
                                member.pair.refreshToken
                        );
                    }
            ).restore();
            // Checks again after the network restore, because the pair may change while it runs.
            checkMember();
        }
        journal = new GuestIdentityJournal(app);
        // The snapshot read here is the baseline every later current() comparison uses.
        snapshot = journal.read();
        mediaReadFence = new GuestMediaReadFence<>(
                new GuestMediaReadFence.Source<GuestIdentityJournal.Snapshot>() {
                    @Override
                    public GuestIdentityJournal.Snapshot snapshot() {
                        // Reads the volatile field on each call, so the fence sees every snapshot
                        // published through save.
                        return GuestIdentityRuntime.this.snapshot;
                    }

                    @Override
                    public void checkMember() throws Exception {
                        GuestIdentityRuntime.this.checkMember();
                    }

                    @Override
                    public GuestMediaReadFence.State current(
                            GuestIdentityJournal.Snapshot expected
                    ) throws Exception {
                        // Journal comparison used for media reads against the snapshot the fence
                        // expects.
                        return GuestIdentityRuntime.this.journal.currentForMediaRead(expected);
                    }

                    @Override
                    public boolean epochCurrent(
                            GuestIdentityJournal.Snapshot expected
                    ) {
                        return GuestIdentityRuntime.this.journal.currentInMemory(expected);
                    }
                }
        );
        // Chooses the identity check by usage; a signed-in user always gets the full current()
        // check whatever the usage.
        if (usage == Usage.HOME && !isUser()) {
            currentHomeOwner();
        } else if (usage == Usage.CATALOG && !isUser()) {
            currentReadOnlyQuery();
        } else {
            current();
        }
        JsonObject selected = snapshot.value();
        // GuestHandoffOwner.select edits the root returned by snapshot.value(); it is saved only
        // when select returns true, so an unchanged owner causes no journal write.
        if (GuestHandoffOwner.select(selected, nativeUser())) {
            save(selected);
        }
    }

    public GuestIdentityRuntime(
            Context context,
            BooleanSupplier lifetime
    ) throws Exception {
        // Default construction applies the full current() check.
        this(context, lifetime, Usage.ORIGINAL);
    }

    public static GuestIdentityRuntime forHome(
            Context context,
            BooleanSupplier lifetime
    ) throws Exception {
        // Home construction; a guest needs only a current admission in memory.
        return new GuestIdentityRuntime(context, lifetime, Usage.HOME);
    }

    public static GuestIdentityRuntime forCatalogRead(
            Context context,
            BooleanSupplier lifetime
    ) throws Exception {
        // Catalog construction; a guest needs only a current read-only query source.
        return new GuestIdentityRuntime(context, lifetime, Usage.CATALOG);
    }

    /** Fails when the page lifetime ended or the stored session pair changed. */
    private void checkMember() throws Exception {
        // Revision and lifetime are checked before and after the store read, so a pair change
        // racing that read is still caught by one of the two comparisons.
        if (closed
                || lifetime == null
                || !lifetime.getAsBoolean()
                || memberRevision != SessionPairChanges.revision()) {
            throw new IOException("Original page/session retired");
        }
        // Fresh read of the stored record for comparison with the one captured at construction.
        ViewerSessionOwner.Record now = members.read();
        // With no member at construction, any record now means a sign-in; otherwise the record
        // must still exist with the same fence flag and an equal pair.
        if (member == null
                ? now != null
                : now == null
                        || now.refreshFenced != member.refreshFenced
                        || !member.pair.equals(now.pair)) {
            throw new IOException("Original session changed");
        }
        // Second revision and lifetime check, after the store read.
        if (memberRevision != SessionPairChanges.revision()
                || !lifetime.getAsBoolean()) {
            throw new IOException("Original session epoch changed");
        }
    }

    public void current() throws Exception {
        GuestIdentityJournal.worker();
        // Member check first, so a retired page fails without touching the journal.
        checkMember();
        // The comparison runs under stateLock so it cannot interleave with save replacing the
        // snapshot field.
        synchronized (stateLock) {
            if (!journal.current(snapshot)) {
                throw new IOException("Original guest journal changed");
            }
        }
        // Checked again because the journal comparison may take time while the pair changes.
        checkMember();
    }

    public void currentHomeOwner() throws Exception {
        GuestIdentityJournal.worker();
        checkMember();
        // Compares only the admission part of the journal in memory, so unrelated journal writes
        // do not retire a home page.
        if (!journal.currentAdmissionInMemory(snapshot)) {
            throw new IOException("Original home owner changed");
        }
    }

    public void currentMediaRead() throws Exception {
        GuestIdentityJournal.worker();
        // The fence performs the member and journal checks through the Source given in the
        // constructor.
        mediaReadFence.check();
    }

    /** @return whether the in-memory guest journal is still current. */
    public boolean currentInMemory() {
        // Unlike current(), it does not re-read the stored pair and never throws; it answers from
        // the revision, lifetime and the journal's in-memory state.
        return !closed
                && lifetime != null
                && lifetime.getAsBoolean()
                && memberRevision == SessionPairChanges.revision()
                && journal.currentInMemory(snapshot);
    }

    /** @return whether the guest admission is still current in memory. */
    public boolean currentAdmissionInMemory() {
        // Same in-memory checks as currentInMemory, but against the admission part of the journal
        // only.
        return !closed
                && lifetime != null
                && lifetime.getAsBoolean()
                && memberRevision == SessionPairChanges.revision()
                && journal.currentAdmissionInMemory(snapshot);
    }

    /** @return request headers for a catalog read. */
    public synchronized Map<String, String> catalogHeaders(
            String path,
            JsonObject body
    ) throws Exception {
        // Catalog reads never take the poster route.
        return catalogHeaders(path, body, false);
    }

    /** @return headers for a playback poster query. */
    public synchronized Map<String, String> playbackPosterHeaders(
            JsonObject body
    ) throws Exception {
        // The poster flag limits the guest case to the existing session, with no admission
        // fallback.
        return catalogHeaders(CATALOG_POSTER_PATH, body, true);
    }

    /**
     * Three routes: a signed-in user gets a bearer header from the stored pair; a guest reading
     * episodes or posters with a usable session gets signed headers without admission; any other
     * guest read is admitted first. The guard given to the client decides which check runs around
     * signing.
     */
    private Map<String, String> catalogHeaders(
            String path,
            JsonObject body,
            boolean playbackPoster
    ) throws Exception {
        // A user never touches the guest journal beyond current(); the header carries the access
        // token of the pair read at construction.
        if (isUser()) {
            current();
            var headers = new LinkedHashMap<String, String>();
            headers.put(
                    "Authorization",
                    "Bearer " + member.pair.accessToken
            );
            return headers;
        }
        // Episode and poster reads use the active registration, session
        // and capability directly, without a new admission.
        if ((playbackPoster
                || CATALOG_EPISODES_PATH.equals(path))
                    && canReadCatalogEpisodes(identity(), System.currentTimeMillis())) {
            // Read-only guard, so episode and poster headers survive journal writes that leave the
            // query source unchanged.
            try (GuestIdentityClient client = client(null, this::currentReadOnlyQuery)) {
                // Published so close() can close this client while it signs.
                active = client;
                Map<String, String> out = client.catalogHeaders(
                        path,
                        body
                );
                // Re-checks after signing, because the source may retire during it.
                currentReadOnlyQuery();
                return out;
            } finally {
                active = null;
            }
        }
        // Poster reads never fall through to admission; no readable session means failure.
        if (playbackPoster) {
            throw new IOException("No current guest poster admission");
        }
        // The catalog query path is checked inside admitCatalogPage, so only other paths need the
        // full check here.
        if (!CATALOG_QUERY_PATH.equals(path)) current();
        // Admission uses the current UI language, or en-US when unreadable.
        PageUiLanguage.Choice language =
                PageUiLanguage.readOnWorker(app);
        String locale = language.readable
                ? language.tag
                : "en-US";
        // The catalog page may reuse an already admitted guest through admitCatalogPage; other
        // paths always run admit.
        if (CATALOG_QUERY_PATH.equals(path)) {
            admitCatalogPage(locale);
        } else {
            admit(locale);
        }
        // currentCatalogRead is synchronized on this instance, which this thread already holds, so
        // the guard can run inside the signing call.
        GuestIdentityClient.Guard catalogGuard =
                () -> currentCatalogRead(path);
        try (GuestIdentityClient client = client(
                null,
                catalogGuard
        )) {
            active = client;
            Map<String, String> out = client.catalogHeaders(
                    path,
                    body
            );
            // Emit no headers for a source that has just ceased to be current.
            catalogGuard.current();
            return out;
        } finally {
            active = null;
        }
    }

    /**
     * @return whether the guest owner is unfrozen, registered, has an active
     * session that expires after {@code now}, and holds a capability.
     */
    static boolean canReadCatalogEpisodes(JsonObject owner, long now) {
        // Any frozen, handoff or merge marker disqualifies the owner, whatever its session state.
        if (owner == null
                || owner.has("frozen")
                || owner.has("handoff_result")
                || owner.has("merge_result")) {
            return false;
        }
        JsonObject capture =
                owner.getAsJsonObject("registration");
        JsonObject session =
                owner.getAsJsonObject("session");
        // Example: registration REGISTERED, session ACTIVE, a capability present and expires_at
        // one second after now gives true; with expires_at equal to now the strict comparison
        // gives false.
        return capture != null
                && session != null
                && "REGISTERED".equals(
                GuestIdentityProtocol.text(capture, "state")
        )
                && "ACTIVE".equals(GuestIdentityProtocol.text(session, "state"))
                && GuestIdentityProtocol.nullable(owner, "capability") != null
                && GuestIdentityProtocol.time(
                GuestIdentityProtocol.text(session, "expires_at")
        ) > now;
    }

    /** Re-check the captured source before consuming a catalog response. */
    public synchronized void currentCatalogRead(String path) throws Exception {
        // Users and paths other than the page and episode queries take the full current() check.
        if (isUser()
                || !(
                CATALOG_QUERY_PATH.equals(path)
                        || CATALOG_EPISODES_PATH.equals(path)
                )) {
            current();
            return;
        }
        // The session must still be readable at this moment, so an expiry between request and
        // response retires the read.
        if (!canReadCatalogEpisodes(
                identity(),
                System.currentTimeMillis()
        )) {
            throw new IOException("Original guest catalog read retired");
        }
        // Then the read-only source must still match the snapshot captured for this instance.
        currentReadOnlyQuery();
    }

    /**
     * @return the epoch time in milliseconds at which the guest session
     * behind poster reads expires; {@link Long#MAX_VALUE} for a user.
     */
    public synchronized long currentPlaybackPosterExpiresAt()
            throws Exception {
        // Users never expire through this method, hence Long.MAX_VALUE.
        if (isUser()) {
            current();
            return Long.MAX_VALUE;
        }
        // One owner read serves both the check and the returned time, so the two agree.
        JsonObject owner = identity();
        if (!canReadCatalogEpisodes(
                owner,
                System.currentTimeMillis()
        )) {
            throw new IOException(
                    "Original guest poster admission retired"
            );
        }
        currentReadOnlyQuery();
        return GuestIdentityProtocol.time(
                GuestIdentityProtocol.text(
                        owner.getAsJsonObject("session"),
                        "expires_at"
                )
        );
    }

    /** Read-only guest recommendations query. */
    public synchronized JsonObject recommendations(
            String market,
            String locale,
            int pageSize,
            String cursor
    ) throws Exception {
        // Sent through readOnlyQuery, which refuses signed-in users and re-checks the read-only
        // source after the response.
        return readOnlyQuery(
                "RECOMMENDATIONS_QUERY",
                GuestIdentityProtocol.object(
                        "market_code",
                        market,
                        "page_size",
                        pageSize,
                        "cursor",
                        cursor
                )
        );
    }

    /** Read-only guest share query for a drama. */
    public synchronized JsonObject contentShare(
            String drama,
            String market,
            String locale
    ) throws Exception {
        // Delegates with no episode, so the body carries only drama and market.
        return contentShare(drama, market, locale, null);
    }

    /** Read-only guest share query that may also name an episode. */
    public synchronized JsonObject contentShare(
            String drama,
            String market,
            String locale,
            String episode
    ) throws Exception {
        JsonObject body =
                GuestIdentityProtocol.object(
                        "drama_id",
                        drama,
                        "market_code",
                        market
                );
        if (episode != null) {
            // Accepts 1 to 48 characters from letters, digits, underscore and hyphen; for example
            // "ep_01" is added, while "ep 01" or an empty string throws before any network call.
            if (!episode.matches("[A-Za-z0-9_-]{1,48}")) {
                throw new IllegalArgumentException("Invalid episode");
            }
            body.addProperty("episode_id", episode);
        }
        return readOnlyQuery("CONTENT_SHARE_QUERY", body);
    }

    private void currentReadOnlyQuery() throws Exception {
        GuestIdentityJournal.worker();
        checkMember();
        // Compares only the read-only query source of the journal, so writes that leave that
        // source unchanged do not fail the check.
        if (!journal.currentReadOnlyQuery(snapshot)) {
            throw new IOException("Original guest query source changed");
        }
        checkMember();
    }

    private JsonObject readOnlyQuery(
            String action,
            JsonObject body
    ) throws Exception {
        // Only the two read-only actions may use this path, because its guard is narrower than
        // current().
        if (!"RECOMMENDATIONS_QUERY".equals(action)
                && !"CONTENT_SHARE_QUERY".equals(action)) {
            throw new IllegalArgumentException(
                    "Original read-only query action"
            );
        }
        // Source check comes before the user test, so a retired page fails with the retirement
        // message.
        currentReadOnlyQuery();
        if (isUser()) {
            throw new IOException("Original Guest source required");
        }
        try (GuestIdentityClient client = client(
                null,
                this::currentReadOnlyQuery
        )) {
            active = client;
            // The action runs with the guest capture; the result is returned only if the source is
            // still current after the response.
            JsonObject out = client.executeAction(action, body);
            currentReadOnlyQuery();
            return out;
        } finally {
            active = null;
        }
    }

    /**
     * Holds an age policy and the latest fact; admitted is fixed at construction and is not
     * recomputed from fact later.
     */
    public static final class Age {
        public final JsonObject policy;
        public final JsonObject fact;
        public final boolean admitted;

        /**
         * Derives admission from the fact: only a fact whose decision is 18_PLUS admits, and a
         * null fact never does.
         */
        Age(JsonObject policy, JsonObject fact) {
            this(
                    policy,
                    fact,
                    fact != null
                            && "18_PLUS".equals(
                            GuestIdentityProtocol.text(fact, "decision")
                    )
            );
        }

        /**
         * Used for cached installation records, whose admitted flag comes from the recorded
         * decision rather than from a server fact.
         */
        private Age(
                JsonObject policy,
                JsonObject fact,
                boolean admitted
        ) {
            // Policy must be non-null; both objects are deep-copied so later edits by callers do
            // not change this record.
            this.policy = policy.deepCopy();
            this.fact = fact == null ? null : fact.deepCopy();
            this.admitted = admitted;
        }
    }

    /**
     * @return {@code [kind, accountId, sessionId, policyVersion,
     * policyRevision, contentSha256]} for the current adult confirmation.
     */
    public synchronized String[] firstNoticeScope(Age confirmation)
            throws Exception {
        // Full check first, so the scope always describes the journal state of this instance.
        current();
        if (confirmation == null || !confirmation.admitted) {
            throw new IOException(
                    "Current explicit age admission required"
            );
        }
        // The three policy fields come from the confirmation the caller holds, not from a new
        // server read.
        JsonObject policy = confirmation.policy;
        String version = GuestIdentityProtocol.text(policy, "policy_version");
        String revision = GuestIdentityProtocol.text(policy, "policy_revision");
        String digest = GuestIdentityProtocol.text(policy, "content_sha256");
        // A user scope uses the account and session resolved at construction.
        if (isUser()) {
            return new String[]{
                    "USER",
                    nativeIdentity.publicUserID,
                    nativeIdentity.sessionID,
                    version,
                    revision,
                    digest
            };
        }
        JsonObject owner = identity();
        JsonObject registration = registration();
        JsonElement session =
                owner == null
                        ? null
                        : owner.get("session");
        // A guest without a registration or a session object has nothing to scope the notice to,
        // so the call waits for recovery.
        if (registration == null
                || session == null
                || !session.isJsonObject()) {
            throw new Pending();
        }
        return new String[]{
                "GUEST",
                GuestIdentityProtocol.text(registration, "guest_id"),
                GuestIdentityProtocol.text(
                        session.getAsJsonObject(),
                        "session_id"
                ),
                version,
                revision,
                digest
        };
    }

    public boolean isUser() {
        // Fixed for the life of the instance because nativeIdentity is final.
        return nativeIdentity != null;
    }

    /** @return whether a guest identity is stored. */
    public boolean hasGuest() {
        // Reads the snapshot field directly, with no member or journal check.
        return snapshot.hasIdentity();
    }

    /** Records the choice to continue as a guest. */
    public synchronized void continueAsGuest() throws Exception {
        current();
        // A signed-in user cannot choose the guest path.
        if (isUser()) {
            throw new IOException("Guest choice changed");
        }
        JsonObject next = snapshot.value();
        // The root is saved only when GuestHandoffOwner reports a change.
        if (GuestHandoffOwner.continueAsGuest(next)) {
            save(next);
        }
    }

    /** @return whether a guest without a signed-in user has an installation age source. */
    public boolean returningGuestAfterLogin() {
        // In-memory answer with no member or journal check.
        return !isUser()
                && snapshot.hasInstallationAgeSource();
    }

    public String nativeUser() {
        // Null for a guest; otherwise the public user id resolved at construction.
        return nativeIdentity == null
                ? null
                : nativeIdentity.publicUserID;
    }

    /** @return a copy of the committed local context. */
    public JsonObject local() throws Exception {
        // Check and read share stateLock, so no save can replace the snapshot between them.
        synchronized (stateLock) {
            current();
            return snapshot.localCopy();
        }
    }

    private JsonObject identity() {
        // Identity object of the current snapshot; callers treat null as no stored identity.
        return snapshot.identityCopy();
    }

    private JsonObject registration() {
        // Registration object of the stored identity; callers treat null as not yet registered.
        return snapshot.registrationCopy();
    }

    /**
     * Replaces the journal snapshot with next, which callers build from snapshot.value(). Runs
     * current() first so a retired or changed journal is never overwritten, publishes through the
     * fence so media reads see the change, and checks the member again afterwards.
     */
    private void save(JsonObject next) throws Exception {
        synchronized (stateLock) {
            current();
            // journal.replace receives the old snapshot as its expected base; the assignment runs
            // inside publish so the fence observes the change.
            mediaReadFence.publish(
                    () -> snapshot =
                            journal.replace(
                                    snapshot,
                                    next
                            )
            );
            // Final member check: if the pair changed during the write, the caller still gets a
            // failure.
            checkMember();
        }
    }

    /** Signals progress of access-token rotations. */
    private final Object accessSignal = new Object();
    /**
     * Incremented by signalAccessUpdated whenever a call has saved a new playback access token.
     */
    private long accessGeneration;
    /**
     * Number of playback or refresh calls between beginAccessRotation and endAccessRotation; while
     * positive, a rejected HLS read may wait for a new token.
     */
    private int accessRotationsInFlight;

    /**
     * Called before playback and refresh requests that may return a new access token.
     */
    private void beginAccessRotation() {
        synchronized (accessSignal) {
            accessRotationsInFlight++;
        }
    }

    /**
     * Wakes every HLS reader waiting in awaitAccessRotation after a new token has been saved.
     */
    private void signalAccessUpdated() {
        synchronized (accessSignal) {
            accessGeneration++;
            accessSignal.notifyAll();
        }
    }

    private void endAccessRotation() {
        synchronized (accessSignal) {
            // Keeps the count from going below zero.
            if (accessRotationsInFlight > 0) {
                accessRotationsInFlight--;
            }
            // Wakes waiters even with no new token, so they see the rotation ended and return.
            accessSignal.notifyAll();
        }
    }

    /**
     * @return the stored access token of the given playback, or null if
     *     none; read from the store on each poll.
     */
    private String currentPlaybackAccessToken(String playbackKey) {
        // Reads the token under stateLock from the installed playback row; a missing identity,
        // playbacks map, row or playback_access object gives null.
        try {
            synchronized (stateLock) {
                JsonObject owner = identity();
                if (owner == null
                        || !owner.has("playbacks")) {
                    return null;
                }
                JsonObject playbacks =
                        owner.getAsJsonObject("playbacks");
                if (!playbacks.has(playbackKey)) {
                    return null;
                }
                JsonObject playback =
                        playbacks.getAsJsonObject(playbackKey);
                JsonObject access =
                        (
                                playback.has(
                                        "playback_access"
                                )
                                        && playback.get(
                                        "playback_access"
                                ).isJsonObject()
                        )
                                ? playback.getAsJsonObject(
                                "playback_access"
                        )
                                : null;
                return access == null
                        ? null
                        : GuestIdentityProtocol.text(access, "token");
            }
        } catch (Exception ignored) {
            // Fail closed: an unreadable identity never authorizes.
            return null;
        }
    }

    /**
     * Wait while an access rotation may be in flight, until the stored
     * token differs from {@code staleAccess} or no rotation is in flight.
     * The wait is bounded by a fixed deadline so a rotation that never
     * ends cannot block the caller indefinitely.
     */
    private void awaitAccessRotation(
            String playbackKey,
            String staleAccess
    ) {
        // Six-second ceiling on the whole wait, however many wakeups occur.
        long deadlineNanos =
                System.nanoTime()
                        + TimeUnit.MILLISECONDS.toNanos(
                        6000L
                );
        // The loop ends early when HLS is retired, the instance is closed or the thread is
        // interrupted.
        while (!hlsFragmentsRetired && !closed && !Thread.currentThread().isInterrupted()) {
            long seenGeneration;
            boolean rotationInFlight;
            // Generation and rotation count are sampled together under the lock before the token
            // is read.
            synchronized (accessSignal) {
                seenGeneration = accessGeneration;
                rotationInFlight = accessRotationsInFlight > 0;
            }
            String current =
                    currentPlaybackAccessToken(playbackKey);
            // A token different from the rejected one means a rotation already landed, so the
            // caller retries at once.
            if (current != null
                    && !current.equals(staleAccess)) {
                return;
            }
            // No rotation in flight means no new token is coming, so the caller retries with what
            // it has.
            if (!rotationInFlight) {
                return;
            }
            long remainingMillis =
                    TimeUnit.NANOSECONDS.toMillis(
                            deadlineNanos - System.nanoTime()
                    );
            if (remainingMillis <= 0) {
                return;
            }
            synchronized (accessSignal) {
                if (hlsFragmentsRetired || closed) {
                    return;
                }
                // Waits only if no signal arrived since the sample. Example: sample generation 4
                // with one rotation in flight; if signalAccessUpdated raised it to 5 meanwhile,
                // the wait is skipped and the next pass reads the new token.
                if (accessGeneration == seenGeneration
                        && accessRotationsInFlight != 0) {
                    try {
                        accessSignal.wait(remainingMillis);
                    } catch (InterruptedException invalid) {
                        // Restores the interrupt flag for the caller's own checks.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sets one field of the stored identity and saves; the identity object must exist. A null
     * value is stored as JSON null rather than removing the field.
     */
    private void putIdentity(String field, JsonElement value)
            throws Exception {
        synchronized (stateLock) {
            JsonObject next = snapshot.value();
            next.getAsJsonObject("identity").add(
                    field,
                    value == null
                            ? JsonNull.INSTANCE
                            : value.deepCopy()
            );
            save(next);
        }
    }

    /** Replaces the guest local context. */
    public void replaceLocal(JsonObject value) throws Exception {
        // User context is never written into the guest journal.
        if (isUser()) {
            throw new IOException(
                    "USER context is not guest context"
            );
        }
        // Validation runs before taking the lock, so a malformed context fails without touching
        // the journal.
        GuestLocalContext.validate(value);
        synchronized (stateLock) {
            JsonObject owner = identity();
            if (owner != null
                    && owner.has("frozen")) {
                // A frozen owner must be recovered before local edits.
                throw new Pending();
            }
            JsonObject next = snapshot.value();
            // The value is deep-copied so later changes by the caller do not alter the saved root.
            next.add("local", value.deepCopy());
            save(next);
        }
    }

    public void favorite(String dramaId) throws Exception {
        // The lock spans read and write, so another local change cannot slip between them.
        synchronized (stateLock) {
            replaceLocal(
                    GuestLocalContext.favorite(local(), dramaId)
            );
        }
    }

    public void page(
            String page,
            String drama,
            String episode,
            String tab
    ) throws Exception {
        // Reads and rewrites under one stateLock hold, like favorite.
        synchronized (stateLock) {
            JsonObject before = local();
            JsonObject next =
                    GuestLocalContext.page(
                            before,
                            page,
                            drama,
                            episode,
                            tab
                    );
            // Writes only when the computed context differs, so repeated page reports do not
            // rewrite the journal.
            if (!before.equals(next)) {
                replaceLocal(next);
            } else {
                // Unchanged local context: apply the same checks that
                // replaceLocal would, without rewriting the journal.
                if (isUser()) {
                    throw new IOException(
                            "USER context is not guest context"
                    );
                }
                JsonObject owner = identity();
                if (owner != null
                        && owner.has("frozen")) {
                    throw new Pending();
                }
                // Still checks the journal is current, so a stale instance fails even without a
                // write.
                current();
            }
        }
    }

    /** Records a playback progress point in the guest local context. */
    public void point(
            JsonObject operation,
            long position,
            boolean finished
    ) throws Exception {
        synchronized (stateLock) {
            // duration_ms is read as an unsigned value from the operation; the point is merged
            // into the current local context and saved through replaceLocal with its user and
            // frozen checks.
            replaceLocal(
                    GuestLocalContext.point(
                            local(),
                            GuestIdentityProtocol.text(operation, "playback_session_id"),
                            GuestIdentityProtocol.text(operation, "episode_id"),
                            GuestIdentityProtocol.text(operation, "content_version_id"),
                            position,
                            GuestIdentityProtocol.uint(operation, "duration_ms"),
                            finished
                    )
            );
        }
    }

    /** Capture source-verified context used to build a protocol request. */
    private GuestIdentityClient client(String requestPlaybackKey)
            throws Exception {
        // The default guard is the full current() check.
        return client(requestPlaybackKey, this::current);
    }

    private GuestIdentityClient client(
            String requestPlaybackKey,
            GuestIdentityClient.Guard guard
    ) throws Exception {
        // A null captureSession means the stored session is used.
        return client(requestPlaybackKey, guard, null);
    }

    /**
     * Builds a request client from the snapshot as it stands after guard.current(); the same guard
     * is handed to the client inside the Capture.
     */
    private GuestIdentityClient client(
            String requestPlaybackKey,
            GuestIdentityClient.Guard guard,
            JsonObject captureSession
    ) throws Exception {
        // Fail before reading registration, capability or session state.
        guard.current();
        JsonObject registration =
                registration();
        JsonObject owner = identity();
        // An explicit captureSession replaces the stored one, so recovery code can sign with a
        // session the server reports but the journal has not installed.
        JsonObject session =
                captureSession != null
                        ? captureSession
                        : owner == null
                        ? null
                        : owner.getAsJsonObject("session");
        // The key store is named by the owner's alias; no owner means no signing key.
        GuestIdentityKeyStore keys =
                owner == null
                        ? null
                        : new GuestIdentityKeyStore(
                        GuestIdentityProtocol.text(owner, "alias")
                );
        // Each guest field is null when its source object is missing; for a user the member's
        // access token and account ids are filled in as well.
        GuestIdentityClient.Capture capture =
                new GuestIdentityClient.Capture(
                        registration == null
                                ? null
                                : GuestIdentityProtocol.nullable(
                                registration,
                                "guest_id"
                        ),
                        owner == null
                                ? null
                                : GuestIdentityProtocol.nullable(
                                owner,
                                "registration_id"
                        ),
                        session == null
                                ? null
                                : GuestIdentityProtocol.nullable(
                                session,
                                "session_id"
                        ),
                        session == null
                                ? null
                                : GuestIdentityProtocol.nullable(
                                session,
                                "session_revision"
                        ),
                        registration == null
                                ? null
                                : GuestIdentityProtocol.nullable(
                                registration,
                                "credential_revision"
                        ),
                        owner == null
                                ? null
                                : GuestIdentityProtocol.nullable(
                                owner,
                                "capability"
                        ),
                        requestPlaybackKey,
                        keys,
                    member == null ? null : member.pair.accessToken,
                nativeIdentity == null
                    ? null
                    : nativeIdentity.publicUserID,
                nativeIdentity == null
                    ? null
                    : nativeIdentity.sessionID,
                guard
        );
        return new GuestIdentityClient(
            BuildConfig.CATALOG_API_BASE_URL,
            capture
        );
    }

    private JsonObject call(
            String action,
            JsonObject body,
            String requestPlaybackKey
    ) throws Exception {
        // Journaled and direct calls default to the full current() guard.
        return call(action, body, requestPlaybackKey, this::current);
    }

    private JsonObject call(
            String action,
            JsonObject body,
            String requestPlaybackKey,
            GuestIdentityClient.Guard guard
    ) throws Exception {
        // No renewal budget, so the request takes the ordinary execute path.
        return call(
                action,
                body,
                requestPlaybackKey,
                guard,
                null
        );
    }

    /**
     * Parsed SESSION_CURRENT observation together with the policy it was read under.
     */
    private static final class GuestAdmission {
        final JsonObject session;
        final long observedAt;
        final Age age;

        GuestAdmission(JsonObject policy, JsonObject observation) {
            // Server time of the observation, used instead of the device clock for renewal
            // margins.
            observedAt = GuestIdentityProtocol.time(
                    GuestIdentityProtocol.text(observation, "as_of"));
            // The observation must carry latest_age_fact and session keys, either of which may be
            // JSON null.
            JsonElement fact = observation.get("latest_age_fact");
            age = new Age(
                    policy,
                    fact.isJsonNull() ? null : fact.getAsJsonObject()
            );
            session = !observation.get("session").isJsonNull()
                    ? observation.getAsJsonObject("session")
                    : null;
        }
    }

    /**
     * The third argument goes to the client as its request playback key; playback calls pass the
     * playback access token there. A non-null capabilityRemaining switches to the renewal-aware
     * request.
     */
    private JsonObject call(String action, JsonObject body, String userLabel,
                            GuestIdentityClient.Guard observed,
                            LongSupplier capabilityRemaining) throws Exception {
        try (GuestIdentityClient http = client(userLabel, observed)) {
            active = http;
            JsonObject result;
            if (capabilityRemaining != null) {
                result = http.executePlaybackRenewal(
                        action, body, capabilityRemaining);
            } else {
                // An action beginning with a slash is a path sent through execute; any other
                // string is a named protocol action.
                result = action.startsWith("/")
                        ? http.execute(action, body)
                        : http.executeAction(action, body);
            }
            // The guard runs again after the response, so a result from a retired source is never
            // returned.
            observed.current();
            return result;
        } finally {
            active = null;
        }
    }

    /**
     * Continues a SESSION_RENEW whose receipt reported PENDING_REDIS while a login handoff is
     * pending. The resend is signed with the pending session from the receipt and is refused
     * unless journal, receipt and server all describe the same new session.
     */
    private JsonObject resumePendingHandoffRenewal(JsonObject renew,
                                                   JsonObject session) throws Exception {
        JsonObject handoff = pending(label("HANDOFF"));
        JsonObject receipt = pending(label("SESSION"));
        // The stored handoff and renewal rows must belong together, the resend body must equal the
        // saved one, and the receipt must be for the same idempotency key with no capability
        // issued yet.
        if (handoff == null || receipt == null
                || !matchesHandoffRenewal(receipt, handoff)
                || !renew.equals(receipt.getAsJsonObject("body"))
                || !"PENDING_REDIS".equals(
                GuestIdentityProtocol.text(session, "state"))
                || !GuestIdentityProtocol.text(renew, "idempotency_key").equals(
                GuestIdentityProtocol.text(session, "idempotency_key"))
                || !session.get("capability").isJsonNull()) {
            throw new Pending();
        }
        JsonObject pending = session.getAsJsonObject("session");
        JsonObject current = call("SESSION_CURRENT", new JsonObject(), null);
        // The server must still show the pending session, no recorded handoff, the same guest, and
        // a session id and revision both different from the ones the renewal expected to replace.
        if (!"PENDING_REDIS".equals(GuestIdentityProtocol.text(pending, "state"))
                || current.get("session").isJsonNull()
                || !pending.equals(current.getAsJsonObject("session"))
                || GuestIdentityProtocol.nullable(current, "last_handoff_id") != null
                || !GuestIdentityProtocol.text(registration(), "guest_id").equals(
                        GuestIdentityProtocol.text(pending, "guest_id"))
                || GuestIdentityProtocol.text(renew, "expected_session_id").equals(
                        GuestIdentityProtocol.text(pending, "session_id"))
                || GuestIdentityProtocol.text(renew, "expected_session_revision").equals(
                        GuestIdentityProtocol.text(pending, "session_revision"))) {
            throw new Pending();
        }

        // Signs with the pending session rather than the stored one.
        try (GuestIdentityClient http = client(null, this::current, pending)) {
            active = http;
            JsonObject result = http.executeAction("SESSION_RENEW", renew);
            current();
            return result;
        } finally {
            active = null;
        }
    }

    /**
     * Drives guest registration to REGISTERED, persisting each step first so a retry after a crash
     * or failure resumes with the same keys and bodies. Order: archive a merged identity, create a
     * fresh identity, build and save the issue body, issue, record the registration id, then
     * finish or read the receipt.
     */
    public synchronized void register() throws Exception {
        if (isUser()) {
            throw new IOException("Native USER never becomes a guest");
        }
        current();
        JsonObject identity = identity();
        // A merged identity moves to archives with its local context, and the live identity and
        // local context are reset, so the next guest starts with an empty local context.
        if (identity != null && identity.has("merge_result")) {
            JsonObject next = snapshot.value();
            next.getAsJsonArray("archives").add(
                    GuestIdentityProtocol.object(
                            "identity", identity,
                            "local", next.get("local")));
            next.add("identity", JsonNull.INSTANCE);
            next.add("local", GuestLocalContext.empty());
            save(next);
            identity = null;
        }
        if (identity == null) {
            // New identity with a key-store alias and random registration and install keys; saved
            // before any key is generated or request sent.
            JsonObject next = snapshot.value();
            next.add("identity", GuestIdentityProtocol.object(
                    "alias", GuestIdentityKeyStore.newAlias(),
                    "registration_key", GuestIdentityProtocol.random("GIK"),
                    "install_id", GuestIdentityProtocol.random("VGI")));
            save(next);
            identity = identity();
        }
        // Already registered: nothing to do.
        if (registration() != null
                && "REGISTERED".equals(GuestIdentityProtocol.text(registration(), "state"))) {
            return;
        }
        GuestIdentityKeyStore key = new GuestIdentityKeyStore(
                GuestIdentityProtocol.text(identity, "alias"));
        key.create();
        current();
        // The body is built once and stored; later attempts reuse it, so the idempotency key and
        // public key stay the same across retries.
        if (!identity.has("registration_body")) {
            JsonObject body = GuestIdentityProtocol.object(
                    "idempotency_key", GuestIdentityProtocol.text(identity, "registration_key"),
                    "public_key_spki_base64", key.spki(),
                    "install_id", GuestIdentityProtocol.text(identity, "install_id"),
                    "app_version", "0.1.163-debug");
            // When an installation age source exists, the registration carries its age fact,
            // signed by the source guest's key over the new key digest and registration key.
            JsonObject source = snapshot.value().getAsJsonObject("install_age_source");
            if (source != null) {
                GuestIdentityKeyStore sourceKey = new GuestIdentityKeyStore(
                        GuestIdentityProtocol.text(source, "alias"));
                String sourceGuest = GuestIdentityProtocol.text(source, "guest_id");
                String sourceFact = GuestIdentityProtocol.text(source, "age_fact_id");
                String signature = sourceKey.signAgeCarry(
                        "production", sourceGuest, sourceFact,
                        key.digest(), GuestIdentityProtocol.text(identity, "registration_key"));
                body.add("age_carry", GuestIdentityProtocol.object(
                        "guest_id", sourceGuest,
                        "age_fact_id", sourceFact,
                        "signature", signature));
            }
            putIdentity("registration_body", body);
            identity = identity();
        }
        JsonObject issue = call("/v1/viewer/guest/registration/issue",
                identity.getAsJsonObject("registration_body"), null);
        // The registration id is saved before finishing, so a resumed attempt names the same
        // registration.
        putIdentity("registration_id", issue.get("registration_id"));
        identity = identity();
        JsonObject body = GuestIdentityProtocol.object(
                "registration_id", GuestIdentityProtocol.text(issue, "registration_id"),
                "idempotency_key", GuestIdentityProtocol.text(identity, "registration_key"));
        JsonObject result;
        // The dispatched flag is saved before the first finish request, so any later attempt goes
        // through the receipt path instead of sending a fresh finish blindly.
        if (!identity.has("finish_dispatched")) {
            putIdentity("finish_dispatched", new JsonPrimitive(true));
            try (GuestIdentityClient http = client(null)) {
                active = http;
                // The first finish sends the issue proof as a ticket.
                result = http.executeWithTicket(
                        "REGISTER_FINISH", body, issue.getAsJsonObject("proof"));
                current();
            } finally {
                active = null;
            }
        } else {
            try {
                // A resumed attempt reads the receipt first; a REJECTED failure with code 11304
                // leads to sending the finish instead, and any other failure propagates.
                result = call("REGISTER_RECEIPT", body, null);
            } catch (GuestIdentityClient.Failure failure) {
                if (failure.kind != GuestIdentityClient.Kind.REJECTED
                        || failure.code != 11304) {
                    throw failure;
                }
                result = call("REGISTER_FINISH", body, null);
            }
            // A PENDING_PROOF receipt is followed by one more finish; any state other than
            // REGISTERED afterwards waits for recovery.
            if ("PENDING_PROOF".equals(GuestIdentityProtocol.text(result, "state"))) {
                result = call("REGISTER_FINISH", body, null);
            }
            if (!"REGISTERED".equals(GuestIdentityProtocol.text(result, "state"))) {
                throw new Pending();
            }
        }
        // The result must name this key's digest and the issued registration, in REGISTERED state,
        // before it is stored.
        if (!key.digest().equals(GuestIdentityProtocol.text(result, "key_sha256"))
                || !GuestIdentityProtocol.text(issue, "registration_id").equals(
                        GuestIdentityProtocol.text(result, "registration_id"))
                || !"REGISTERED".equals(
                        GuestIdentityProtocol.text(result, "state"))) {
            throw new IOException("Original registration not confirmed");
        }
        putIdentity("registration", result);
    }

    public synchronized boolean homeSessionNeedsRecovery(long now) throws Exception {
        currentHomeOwner();
        JsonObject read = identity();
        JsonObject owner = read == null ? null : read.getAsJsonObject("session");
        // Example: expires_at equal to now gives true, one millisecond after now gives false;
        // users and owners without a session give false.
        return !isUser()
                && owner != null
                && GuestIdentityProtocol.time(
                        GuestIdentityProtocol.text(owner, "expires_at")) <= now;
    }

    public synchronized Age localGuestHomeAge() throws Exception {
        currentHomeOwner();
        // Null when the installation age does not apply: for users, frozen or handed-off owners,
        // or while a handoff command is pending.
        if (!usesInstallationAge()) {
            return null;
        }
        GuestInstallationAge ageStore = new GuestInstallationAge(app);
        // A cached installation record wins over anything derived from the journal.
        JsonObject cached = ageStore.read();
        if (cached != null) {
            return installationAge(cached);
        }
        // Otherwise derives the age from confirmed age commands and caches it as an admitted
        // record for later reads.
        Age age = confirmedHomeAge(
                identity(),
                snapshot.value().getAsJsonObject("commands"));
        if (age != null) {
            ageStore.replace(null, record(age, true));
        }
        return age;
    }

    private boolean usesInstallationAge() {
        // Applies to guests whose identity is absent or neither frozen nor handed off, with no
        // pending handoff command.
        JsonObject current = identity();
        return !isUser()
                && (current == null
                || (!current.has("frozen") && !current.has("handoff_result")))
                && pending(label("HANDOFF")) == null;
    }

    public String guestIdForNotice() {
        // No member or journal check; reads the snapshot as it is.
        JsonObject registration = registration();
        return registration == null
                ? null : GuestIdentityProtocol.text(registration, "guest_id");
    }

    /**
     * Stored form of an installation age: a copy of the policy, the previous fact if any, and the
     * decision text derived from admitted.
     */
    private static JsonObject record(Age age, boolean admitted) {
        JsonObject record = new JsonObject();
        record.add("policy", age.policy.deepCopy());
        if (age.fact != null) {
            record.add("previous_fact", age.fact.deepCopy());
        }
        record.addProperty("decision", admitted ? "18_PLUS" : "UNDER_18");
        return record;
    }

    /**
     * Inverse of record; admitted comes from the recorded decision, not from previous_fact.
     */
    private static Age installationAge(JsonObject record) {
        return new Age(
                record.getAsJsonObject("policy"),
                record.getAsJsonObject("previous_fact"),
                "18_PLUS".equals(GuestIdentityProtocol.text(record, "decision")));
    }

    /**
     * Returns the age of the last confirmed 18_PLUS AGE_CONFIRM command that produced the current
     * session's fact, or null whenever the owner or any relevant command is not in a settled,
     * consistent state.
     */
    static Age confirmedHomeAge(JsonObject identity,
                                JsonObject commands) {
        // Any rejection flag, freeze, handoff, merge or missing capability rules out a home age.
        if (identity == null || commands == null
                || identity.has("home_age_rejected")
                || identity.has("frozen")
                || identity.has("handoff_result")
                || identity.has("merge_result")
                || GuestIdentityProtocol.nullable(identity, "capability") == null) {
            return null;
        }
        JsonObject registration = identity.getAsJsonObject("registration");
        JsonObject session = identity.getAsJsonObject("session");
        if (registration == null || session == null
                || !"REGISTERED".equals(GuestIdentityProtocol.text(registration, "state"))
                || !"ACTIVE".equals(GuestIdentityProtocol.text(session, "state"))) {
            return null;
        }
        String guestId = GuestIdentityProtocol.text(registration, "guest_id");
        // Registration and session must agree on guest, device and credential revision.
        if (!guestId.equals(GuestIdentityProtocol.text(session, "guest_id"))
                || !GuestIdentityProtocol.text(registration, "device_id").equals(
                        GuestIdentityProtocol.text(session, "device_id"))
                || !GuestIdentityProtocol.text(registration, "credential_revision").equals(
                        GuestIdentityProtocol.text(session, "credential_revision"))) {
            return null;
        }
        String factId = GuestIdentityProtocol.text(session, "age_fact_id");
        String ageLabel = "GUEST:" + guestId + ":AGE";
        Age surviving = null;
        for (Map.Entry<String, JsonElement> entry : commands.entrySet()) {
            JsonObject command = entry.getValue().getAsJsonObject();
            // Only this guest's age commands count; REJECTED ones are skipped.
            if (!ageLabel.equals(GuestIdentityProtocol.text(command, "label"))) {
                continue;
            }
            String state = GuestIdentityProtocol.text(command, "state");
            if ("REJECTED".equals(state)) {
                continue;
            }
            // Any other unfinished age command, or one that is not AGE_CONFIRM, leaves the age
            // undecided, so the scan returns null.
            if (!"CONFIRMED".equals(state)
                    || !"AGE_CONFIRM".equals(
                            GuestIdentityProtocol.text(command, "action"))) {
                return null;
            }
            JsonObject body = command.getAsJsonObject("body");
            // A confirmed command whose expected_fact_id is the session's current fact leaves the
            // home age undecided, so null is returned.
            if (factId.equals(GuestIdentityProtocol.nullable(body, "expected_fact_id"))) {
                return null;
            }
            JsonObject result = command.getAsJsonObject("result");
            JsonObject fact = result.getAsJsonObject("age_fact");
            // Commands that produced a different fact are skipped.
            if (!factId.equals(GuestIdentityProtocol.text(fact, "age_fact_id"))) {
                continue;
            }
            // The command's body, result and fact must agree on idempotency key, decision, policy
            // version and revision.
            if (!GuestIdentityProtocol.text(body, "idempotency_key").equals(
                            GuestIdentityProtocol.text(result, "idempotency_key"))
                    || !"18_PLUS".equals(GuestIdentityProtocol.text(body, "decision"))
                    || !GuestIdentityProtocol.text(body, "policy_version").equals(
                            GuestIdentityProtocol.text(fact, "policy_version"))
                    || !Objects.equals(
                            GuestIdentityProtocol.nullable(body, "policy_revision"),
                            GuestIdentityProtocol.nullable(fact, "policy_revision"))) {
                return null;
            }
            // Later matching commands in the journal's insertion order replace earlier ones, so
            // the last one wins.
            surviving = new Age(body, fact);
        }
        return surviving != null && surviving.admitted ? surviving : null;
    }

    public synchronized Age age(String locale) throws Exception {
        if (isUser()) {
            // A user's age comes from the account policy endpoint; no guest registration happens.
            JsonObject result = call("/v1/viewer/age/policy",
                    GuestIdentityProtocol.object(), null);
            return new Age(result.getAsJsonObject("policy"),
                    result.get("latest_age_fact").isJsonNull()
                            ? null : result.getAsJsonObject("latest_age_fact"));
        }
        // A guest is registered first, then observed, which may write age decisions as a side
        // effect.
        return guestAdmission(locale).age;
    }

    /**
     * Registers the guest, observes policy and session, and reconciles them with the installation
     * age store: a pending age command is settled, a locally recorded decision the server lacks is
     * submitted, and the store is updated with the server's fact. Also keeps home_age_rejected in
     * step with admission.
     */
    private GuestAdmission guestAdmission(String locale) throws Exception {
        register();
        GuestInstallationAge ageStore =
                usesInstallationAge() ? new GuestInstallationAge(app) : null;
        // Baseline read before the remote calls and compared with a second read afterwards.
        JsonObject baseline = ageStore == null ? null : ageStore.read();
        GuestAdmission admission = guestAdmission(this::current);
        if (ageStore != null) {
            // The installation store changed during the remote calls, so the observation may not
            // match it; callers retry once.
            if (!Objects.equals(baseline, ageStore.read())) {
                throw new GuestInstallationAge.Changed();
            }
            if (baseline != null) {
                settleAgeReceipt(baseline, admission.age);
            }
            // Example: the store holds 18_PLUS recorded over a server UNDER_18 fact F1 that the
            // server still reports; the decision is resubmitted and the session observed again.
            if (needsAgeWrite(baseline, admission.age)) {
                submitAgeDecision(
                        "18_PLUS".equals(GuestIdentityProtocol.text(baseline, "decision")),
                        admission.age);
                JsonObject reread = call("SESSION_CURRENT", GuestIdentityProtocol.object(
                        "age_scope", "INSTALL"), null);
                admission = new GuestAdmission(admission.age.policy, reread);
            }
            // Only a server fact is written back; without one the store keeps the baseline.
            if (admission.age.fact != null) {
                ageStore.replace(baseline, record(admission.age, admission.age.admitted));
            }
        }
        JsonObject state = identity();
        // Rejection sets the flag and a later admission removes it, so the flag mirrors the latest
        // observation.
        if (!admission.age.admitted && !state.has("home_age_rejected")) {
            putIdentity("home_age_rejected", new JsonPrimitive(true));
        } else if (admission.age.admitted && state.has("home_age_rejected")) {
            state.remove("home_age_rejected");
            JsonObject next = snapshot.value();
            next.add("identity", state);
            save(next);
        }
        return admission;
    }

    /**
     * Two reads under the given guard, so catalog checks can use the read-only source while other
     * paths use current().
     */
    private GuestAdmission guestAdmission(GuestIdentityClient.Guard owner) throws Exception {
        JsonObject policy = call("/v1/viewer/guest/age/policy",
                GuestIdentityProtocol.object(), null, owner);
        JsonObject session = call("SESSION_CURRENT", GuestIdentityProtocol.object(
                "age_scope", "INSTALL"), null, owner);
        return new GuestAdmission(policy, session);
    }

    public synchronized void admitCatalogPage(String locale) throws Exception {
        if (!isUser()) {
            try {
                // A guest already admitted for the catalog returns without new server writes.
                if (readAdmittedCatalogGuest()) {
                    return;
                }
            } catch (GuestInstallationAge.Changed ignored) {
                // The store changed mid-read; after re-checking the source, the fast path is tried
                // exactly once more.
                currentReadOnlyQuery();
                if (readAdmittedCatalogGuest()) {
                    return;
                }
            }
        }
        // Falls back to full admission, which may activate or renew a session.
        admit(locale);
        current();
    }

    /**
     * True only when the stored session can read episodes, the installation store records 18_PLUS,
     * no age or session command is pending, and a fresh server observation matches the stored
     * session, fact and cached policy.
     */
    private boolean readAdmittedCatalogGuest() throws Exception {
        JsonObject state = identity();
        if (!canReadCatalogEpisodes(state, System.currentTimeMillis())
                || state.has("home_age_rejected")
                || !usesInstallationAge()
                || pending(label("AGE")) != null
                || pending(label("SESSION")) != null) {
            return false;
        }
        GuestInstallationAge ageStore = new GuestInstallationAge(app);
        JsonObject baseline = ageStore.read();
        if (baseline == null
                || !"18_PLUS".equals(GuestIdentityProtocol.text(baseline, "decision"))) {
            return false;
        }
        // Observes with the read-only guard, so journal writes that leave the query source
        // unchanged do not fail the check.
        GuestAdmission admission = guestAdmission(this::currentReadOnlyQuery);
        if (!admission.age.admitted
                || !Objects.equals(admission.session, state.get("session"))
                || !GuestIdentityProtocol.text(admission.age.fact, "age_fact_id").equals(
                        GuestIdentityProtocol.text(admission.session, "age_fact_id"))
                || !matchesCatalogInstallationAge(baseline, admission.age)) {
            return false;
        }
        // Writes the baseline back through replace with itself as the expected previous record.
        ageStore.replace(baseline, baseline);
        // Final guard on the catalog query path before reporting success.
        currentCatalogRead("/v1/viewer/dramas/query");
        return true;
    }

    private static boolean matchesCatalogInstallationAge(JsonObject cached,
                                                         Age current) {
        // Previous facts must be equal; then policies are compared without as_of. Example: cached
        // and current policies differing only in as_of count as equal.
        if (!Objects.equals(cached.get("previous_fact"), current.fact)) {
            return false;
        }
        JsonObject cachedPolicy = cached.getAsJsonObject("policy").deepCopy();
        JsonObject currentPolicy = current.policy.deepCopy();
        cachedPolicy.remove("as_of");
        currentPolicy.remove("as_of");
        return cachedPolicy.equals(currentPolicy);
    }

    public synchronized Age ageAndAdmitIfConfirmed(String locale) throws Exception {
        if (isUser()) {
            // A user is admitted only when the account age admits; admit then re-reads the same
            // age.
            Age age = age(locale);
            if (age.admitted) {
                admit(locale);
            }
            return age;
        }
        GuestAdmission admission = guestAdmission(locale);
        if (admission.age.admitted) {
            // A guest reuses the observation already made, so admission does not observe twice.
            admitGuest(admission, false);
        }
        return admission.age;
    }

    private String label(String action) {
        // Examples: a user gives "USER:<id>:AGE", a registered guest "GUEST:<guest_id>:SESSION",
        // an unregistered guest "GUEST:BOOTSTRAP:AGE"; label("") yields the owner prefix, such as
        // "GUEST:<guest_id>:".
        return (isUser()
                ? "USER:" + nativeUser()
                : "GUEST:" + (registration() == null
                ? "BOOTSTRAP" : GuestIdentityProtocol.text(registration(), "guest_id")))
                + ":" + action;
    }

    private JsonObject pending(String label) {
        // First command with this label whose state is neither CONFIRMED nor REJECTED, in journal
        // insertion order; null when none.
        for (Map.Entry<String, JsonElement> entry :
                snapshot.value().getAsJsonObject("commands").entrySet()) {
            JsonObject command = entry.getValue().getAsJsonObject();
            if (label.equals(GuestIdentityProtocol.text(command, "label"))
                    && !"CONFIRMED".equals(GuestIdentityProtocol.text(command, "state"))
                    && !"REJECTED".equals(GuestIdentityProtocol.text(command, "state"))) {
                return command;
            }
        }
        return null;
    }

    private void commandSave(JsonObject command) throws Exception {
        // Reads, applies and saves under one stateLock hold.
        synchronized (stateLock) {
            JsonObject next = snapshot.value();
            applyCommandReceipt(next, command);
            save(next);
        }
    }

    static void applyCommandReceipt(JsonObject next, JsonObject command) {
        // The row is stored under its key, replacing any row with the same key.
        next.getAsJsonObject("commands").add(GuestIdentityProtocol.text(command, "key"),
                command.deepCopy());
        // A confirmed authorization also installs its result as the playback row keyed by its
        // playback session id, creating the playbacks map on first use.
        if ("PLAYBACK_AUTHORIZE".equals(GuestIdentityProtocol.text(command, "action"))
                && "CONFIRMED".equals(
                GuestIdentityProtocol.text(command, "state"))) {
            JsonObject result = command.getAsJsonObject("result");
            JsonObject owner = next.getAsJsonObject("identity");
            if (!owner.has("playbacks")) {
                owner.add("playbacks", new JsonObject());
            }
            owner.getAsJsonObject("playbacks").add(
                    GuestIdentityProtocol.text(result, "playback_session_id"),
                    result.deepCopy());
        }
    }

    /**
     * Same as the full form with expired receipts accepted.
     */
    private JsonObject command(String purpose, String action, JsonObject body,
                               String receipt, JsonObject receiptBody, String playback) throws Exception {
        return command(purpose, action, body, receipt, receiptBody, playback, true);
    }

    /**
     * Runs one journaled command for an owner label. With no unfinished row under the label, a new
     * PENDING row is saved and sent. With one, its stored action and bodies replace the arguments
     * and its receipt is read first; a final receipt confirms it without resending. The send's
     * outcome becomes CONFIRMED, UNKNOWN or REJECTED.
     */
    private JsonObject command(
            String cluster,
            String action,
            JsonObject body,
            String receiptAction,
            JsonObject receiptBody,
            String playbackSession,
            boolean acceptExpiredReceipt
    ) throws Exception {
        String label = label(cluster);
        JsonObject command = pending(label);
        JsonObject handoffCommand = pending(label("HANDOFF"));
        // A pending row that is the handoff's own renewal is recovery; its failures are never
        // recorded as REJECTED.
        boolean renewalRecovery = command != null
                && handoffCommand != null
                && matchesHandoffRenewal(command, handoffCommand);
        JsonObject pendingRenewal = null;
        if (command == null) {
            // Key order: body idempotency_key, then handoff or merge idempotency_key, then
            // request_id, else a random GCK key.
            String key = body.has("idempotency_key")
                    ? text(body, "idempotency_key")
                    : body.has("handoff")
                    ? text(body.getAsJsonObject("handoff"), "idempotency_key")
                    : body.has("merge")
                    ? text(body.getAsJsonObject("merge"), "idempotency_key")
                    : body.has("request_id") ? text(body, "request_id") : GuestIdentityProtocol.random("GCK");
            command = GuestIdentityProtocol.object("key", key, "label", label, "action", action,
                    "body", body, "receipt", receiptAction, "receipt_body", receiptBody,
                    "state", "PENDING");
            // A renewal while a handoff is pending must be that handoff's renewal, and records the
            // current capability as its locator.
            if ("SESSION_RENEW".equals(action) && handoffCommand != null) {
                if (!matchesHandoffRenewal(command, handoffCommand)
                        || nullable(identity(), "capability") == null) {
                    throw new Pending();
                }
                command.addProperty("locator_capability", text(identity(), "capability"));
            }
            // Saved before sending, so a crash leaves a row that the next call replays.
            commandSave(command);
        } else {
            action = text(command, "action");
            receiptAction = text(command, "receipt");
            body = command.getAsJsonObject("body");
            receiptBody = command.getAsJsonObject("receipt_body");
            try {
                JsonObject receipt = call(receiptAction, receiptBody, playbackSession);
                String state = nullable(receipt, "state");
                // A retirement state of PENDING_REDIS counts as not yet final; merge.state, when
                // present, overrides the others.
                if (receipt.has("retirement_state")
                        && "PENDING_REDIS".equals(text(receipt, "retirement_state"))) {
                    state = "PENDING_REDIS";
                }
                if (receipt.has("merge")) state = nullable(receipt.getAsJsonObject("merge"), "state");
                // Any other receipt state settles the row as CONFIRMED without resending.
                if (!"PENDING_REDIS".equals(state)) {
                    command.addProperty("state", "CONFIRMED");
                    command.add("result", receipt);
                    commandSave(command);
                    return receipt;
                }
                // A still-pending renewal during a handoff is continued through
                // resumePendingHandoffRenewal instead of a plain resend.
                if (acceptExpiredReceipt && "SESSION_RENEW".equals(action)
                        && pending(label("HANDOFF")) != null) {
                    pendingRenewal = receipt;
                }
            } catch (GuestIdentityClient.Failure failure) {
                // REJECTED with 11304 or 10390 leads to resending the action when expired receipts
                // are accepted, otherwise to Pending; any other failure propagates and leaves the
                // row unchanged.
                if (failure.kind != GuestIdentityClient.Kind.REJECTED
                        || (failure.code != 11304 && failure.code != 10390)) {
                    throw failure;
                }
                if (!acceptExpiredReceipt) {
                    throw new Pending();
                }
            }
        }
        try {
            JsonObject result = pendingRenewal != null
                    ? resumePendingHandoffRenewal(body, pendingRenewal)
                    : call(action, body, playbackSession);
            String state = nullable(result, "state");
            if (result.has("retirement_state")
                    && "PENDING_REDIS".equals(text(result, "retirement_state"))) {
                state = "PENDING_REDIS";
            }
            if (result.has("merge")) state = nullable(result.getAsJsonObject("merge"), "state");
            // A PENDING_REDIS result leaves the outcome open, so the row becomes UNKNOWN and is
            // replayed later.
            command.addProperty("state", "PENDING_REDIS".equals(state) ? "UNKNOWN" : "CONFIRMED");
            command.add("result", result);
            commandSave(command);
            return result;
        } catch (Exception e) {
            // current() runs first so a retired instance does not write; any failure while
            // recording is dropped and the original exception is rethrown.
            try {
                current();
                boolean rejected = !renewalRecovery
                        && e instanceof GuestIdentityClient.Failure
                        && ((GuestIdentityClient.Failure) e).kind == GuestIdentityClient.Kind.REJECTED;
                command.addProperty("state", rejected ? "REJECTED" : "UNKNOWN");
                // A rejected row no longer needs the locator capability.
                if (rejected) command.remove("locator_capability");
                commandSave(command);
            } catch (Exception ignored) {
            }
            throw e;
        }
    }

    /**
     * Resolves a pending AGE command before new age writes: a final receipt confirms it, a
     * PENDING_REDIS receipt replays it through command and stops with Pending, and an expired
     * receipt rejects it unless the installation store still needs exactly this write.
     */
    private void settleAgeReceipt(JsonObject saved, Age remote) throws Exception {
        JsonObject command = pending(label("AGE"));
        if (command == null) return;
        JsonObject agePayload = command.getAsJsonObject("body");
        try {
            JsonObject receipt = call("AGE_RECEIPT", command.getAsJsonObject("receipt_body"), null);
            if ("PENDING_REDIS".equals(nullable(receipt, "retirement_state"))) {
                command("AGE", "AGE_CONFIRM", agePayload,
                        "AGE_RECEIPT", command.getAsJsonObject("receipt_body"), null);
                throw new Pending();
            }
            command.add("result", receipt);
            command.addProperty("state", "CONFIRMED");
        } catch (GuestIdentityClient.Failure f) {
            if (f.kind != GuestIdentityClient.Kind.REJECTED
                    || (f.code != 11304 && f.code != 10390)) {
                throw f;
            }
            String observed = remote.fact == null ? null : text(remote.fact, "age_fact_id");
            // Left pending when the saved decision still needs writing, equals the pending
            // payload's decision, and the payload expected the fact now observed;
            // submitAgeDecision then replays this same row.
            if (needsAgeWrite(saved, remote)
                    && text(saved, "decision").equals(text(agePayload, "decision"))
                    && Objects.equals(observed, nullable(agePayload, "expected_fact_id"))) {
                return;
            }
            command.addProperty("state", "REJECTED");
        }
        commandSave(command);
    }

    /**
     * True when the locally recorded decision has not reached the server. No local record gives
     * false; no server fact gives true; equal decisions give false. Example: local 18_PLUS
     * recorded over server fact F1 UNDER_18, server still reporting F1 UNDER_18, gives true; a
     * server now reporting F2 gives false.
     */
    static boolean needsAgeWrite(JsonObject saved, Age remote) {
        if (saved == null) return false;
        if (remote.fact == null) return true;
        if (text(saved, "decision").equals(text(remote.fact, "decision"))) return false;
        JsonObject previous = saved.getAsJsonObject("previous_fact");
        return previous != null
                && text(previous, "age_fact_id").equals(text(remote.fact, "age_fact_id"))
                && !text(previous, "decision").equals(text(saved, "decision"));
    }

    /**
     * Builds the new installation record. Only when a confirmation without a server fact follows a
     * previous UNDER_18 record that itself carried an UNDER_18 previous fact is that fact carried
     * forward. Example: previous {UNDER_18, previous_fact F1 UNDER_18} plus a new confirmation
     * keeps F1.
     */
    static JsonObject explicitInstallationChoice(Age age, boolean confirmed, JsonObject previous) {
        JsonObject chosen = record(age, confirmed);
        if (previous == null || age.fact != null || age.admitted || !confirmed) return chosen;
        if (!"UNDER_18".equals(text(previous, "decision"))) return chosen;
        JsonObject acknowledged = previous.getAsJsonObject("previous_fact");
        if (acknowledged != null && "UNDER_18".equals(text(acknowledged, "decision"))) {
            chosen.add("previous_fact", acknowledged.deepCopy());
        }
        return chosen;
    }

    public synchronized Age confirmAge(String locale, boolean confirmed, Age displayed) throws Exception {
        current();
        // Installation-age guests record the choice locally only; nothing is sent.
        if (usesInstallationAge()) {
            if (displayed == null) throw new IOException("Displayed guest age policy required");
            GuestInstallationAge installation = new GuestInstallationAge(app);
            JsonObject previous = installation.read();
            JsonObject saved = explicitInstallationChoice(displayed, confirmed, previous);
            installation.replace(previous, saved);
            return installationAge(saved);
        }
        Age age = age(locale);
        // The displayed policy revision, digest and fact must match a fresh read, so the decision
        // never applies to a policy or subject other than the one shown.
        if (displayed == null || !text(displayed.policy, "policy_revision").equals(text(age.policy, "policy_revision"))
                || !text(displayed.policy, "content_sha256").equals(text(age.policy, "content_sha256"))
                || !Objects.equals(displayed.fact == null ? null : text(displayed.fact, "age_fact_id"),
                age.fact != null ? text(age.fact, "age_fact_id") : null)) {
            throw new IOException("Displayed age policy or subject changed; review explicitly");
        }
        // Server write through a journaled AGE command.
        return submitAgeDecision(confirmed, age);
    }

    /**
     * Sends one age decision as a journaled AGE command and returns the resulting fact.
     */
    private Age submitAgeDecision(boolean confirmed, Age age)
            throws Exception {
        JsonObject policy = age.policy;
        String key = GuestIdentityProtocol.random("GCK");
        String entry = "FIRST_USE";
        // Entry choice: no fact gives FIRST_USE; a fact under another policy revision whose
        // decision is not UNDER_18 gives POLICY_RECONFIRM; otherwise EXPLICIT_REENTRY. Example:
        // fact revision 3, policy revision 4, fact 18_PLUS gives POLICY_RECONFIRM.
        if (age.fact != null) {
            boolean policyChanged = !Objects.equals(
                    nullable(age.fact, "policy_revision"),
                    text(policy, "policy_revision"));
            entry = policyChanged && !"UNDER_18".equals(text(age.fact, "decision"))
                    ? "POLICY_RECONFIRM"
                    : "EXPLICIT_REENTRY";
        }
        JsonObject body = GuestIdentityProtocol.object("idempotency_key", key,
                "policy_version", text(policy, "policy_version"),
                "policy_revision", text(policy, "policy_revision"),
                "content_sha256", text(policy, "content_sha256"),
                "decision", confirmed ? "18_PLUS" : "UNDER_18",
                "entry", entry,
                "expected_fact_id", age.fact == null ? null : text(age.fact, "age_fact_id"));
        // Users use REST paths and guests the named actions; the receipt body carries only the
        // idempotency key.
        JsonObject out = command("AGE", isUser() ? "/v1/viewer/age/confirm" : "AGE_CONFIRM",
                body, isUser() ? "/v1/viewer/age/receipt" : "AGE_RECEIPT",
                GuestIdentityProtocol.object("idempotency_key", key), null);
        // A decline whose retirement is still pending is not reported as done.
        if (!confirmed && "PENDING_REDIS".equals(nullable(out, "retirement_state"))) throw new Pending();
        return new Age(policy, out.getAsJsonObject("age_fact"));
    }

    public synchronized void admit(String locale) throws Exception {
        // Expired receipts of a pending session command are accepted only when they match the
        // observed admission.
        admit(locale, false);
    }

    public synchronized void recoverAdmissionExplicit(String locale) throws Exception {
        // Settles an expired playback retirement first, since admitGuest refuses while one exists,
        // then admits accepting expired receipts.
        recoverExpiredPlaybackRetirement(null);
        admit(locale, true);
    }

    private void admit(String locale, boolean acceptExpiredReceipt) throws Exception {
        if (isUser()) {
            // A user needs only a current account age; no session is changed.
            if (!age(locale).admitted) throw new IOException("Current explicit age confirmation required");
            return;
        }
        GuestAdmission observed;
        try {
            observed = guestAdmission(locale);
        } catch (GuestInstallationAge.Changed changed) {
            // The installation store changed during observation; after re-checking the journal,
            // the observation is repeated once.
            current();
            observed = guestAdmission(locale);
        }
        if (!observed.age.admitted) throw new IOException("Current explicit age confirmation required");
        admitGuest(observed, acceptExpiredReceipt);
    }

    static boolean playbackStartNeedsRenewal(JsonObject session, long serverNow, boolean fullEpisode) {
        // Margin is ten minutes for a full episode and thirty seconds otherwise. Example: expiry 9
        // minutes after serverNow gives true for a full episode; 45 seconds gives false for a
        // short one. Null or non-ACTIVE sessions give false.
        long margin = fullEpisode ? 10L * 60L * 1000L : 30L * 1000L;
        return session != null && "ACTIVE".equals(text(session, "state"))
                && time(text(session, "expires_at")) - serverNow <= margin;
    }

    public synchronized void prepareFreshPlaybackAdmission(
            String locale, boolean fullEpisode) throws Exception {
        current();
        // The first test uses the device clock on the stored session; only a likely renewal leads
        // to server calls.
        JsonObject local = identity();
        if (isUser() || local == null
                || !playbackStartNeedsRenewal(local.getAsJsonObject("session"),
                System.currentTimeMillis(), fullEpisode)) {
            return;
        }
        // No renewal while a freeze, handoff, merge or unconfirmed command could be disturbed.
        if (local.has("frozen") || local.has("handoff_result")
                || local.has("merge_result") || unconfirmedCommands()) {
            throw new Pending();
        }
        GuestAdmission observed = guestAdmission(locale);
        if (!observed.age.admitted) {
            throw new IOException("Current explicit age confirmation required");
        }
        // The server must report the same session id, and the stored identity must hold a
        // capability.
        if (observed.session == null
                || !text(local.getAsJsonObject("session"), "session_id")
                .equals(text(observed.session, "session_id"))
                || nullable(local, "capability") == null) {
            throw new Pending();
        }
        // An expired session goes through the full admission path.
        if ("EXPIRED".equals(text(observed.session, "state"))) {
            admitGuest(observed, false);
            return;
        }
        if (!observed.session.equals(local.get("session"))) throw new Pending();
        // The second test uses the server's as_of time, so device clock skew does not decide the
        // renewal.
        if (playbackStartNeedsRenewal(observed.session, observed.observedAt, fullEpisode)) {
            changeGuestSession(observed);
        }
    }

    /**
     * Makes an active session with a capability the stored one. Cases in order: already installed;
     * blocking barriers; a pending session command to replay; an active server session to adopt
     * from its stored command; an expired session to renew, restoring its locator if needed; no
     * session to activate.
     */
    private void admitGuest(GuestAdmission observed, boolean acceptExpiredReceipt) throws Exception {
        JsonObject session = observed.session;
        JsonObject local = identity();
        // The server's active session equals the stored one and a capability exists: nothing to
        // do.
        if (session != null && "ACTIVE".equals(text(session, "state"))) {
            if (local.has("session") && session.equals(local.get("session"))
                    && nullable(local, "capability") != null) return;
        }
        // A playback retirement barrier or a pending handoff blocks session changes.
        if (local.has("playback_retirement")) throw new Pending();
        if (pending(label("HANDOFF")) != null) throw new Pending();
        JsonObject pending = pending(label("SESSION"));
        if (pending != null) {
            // Expired receipts are accepted for the pending row when the caller allows it or the
            // row matches this observation.
            JsonObject out = command("SESSION", text(pending, "action"),
                    pending.getAsJsonObject("body"),
                    text(pending, "receipt"), pending.getAsJsonObject("receipt_body"),
                    null, acceptExpiredReceipt
                            || matchesAdmissionCommand(pending, observed.age.fact, session));
            installSession(out);
            return;
        }
        if (session != null && "ACTIVE".equals(text(session, "state"))) {
            // Replay the receipt of the stored command behind the observed active session.
            JsonObject receiptBody = activeSessionReceipt(
                    snapshot.value().getAsJsonObject("commands"), label("SESSION"), session);
            // The receipt must repeat the stored key and the same session before it is installed.
            JsonObject receipt = call("SESSION_RECEIPT", receiptBody, null);
            if (!text(receiptBody, "idempotency_key")
                    .equals(text(receipt, "idempotency_key"))
                    || !session.equals(receipt.getAsJsonObject("session"))) {
                throw new Pending();
            }
            installSession(receipt);
            return;
        }
        // With expired receipts accepted, a server session that expired under a different id than
        // the stored one gets its locator restored from the journal first.
        if (acceptExpiredReceipt && session != null
                && "EXPIRED".equals(text(session, "state"))
                && local.has("session")
                && !text(session, "session_id").equals(text(local.getAsJsonObject("session"), "session_id"))) {
            restoreExpiredSessionLocator(session);
            local = identity();
        }
        // Only the stored session, expired and with a capability, may be renewed; a null session
        // goes on to activation.
        if (session != null && (!"EXPIRED".equals(text(session, "state"))
                || !local.has("session")
                || !text(session, "session_id").equals(text(local.getAsJsonObject("session"), "session_id"))
                || nullable(local, "capability") == null)) {
            throw new Pending();
        }
        changeGuestSession(observed);
    }

    /**
     * Decides whether a pending session row belongs to the current observation: keys, receipt
     * operation and age fact must agree; with no session only a plain activation matches,
     * otherwise a renewal that expected this exact session id and revision.
     */
    static boolean matchesAdmissionCommand(
            JsonObject command, JsonObject ageFact, JsonObject session) {
        JsonObject body = command.getAsJsonObject("body");
        JsonObject receipt = command.getAsJsonObject("receipt_body");
        String action = text(command, "action");
        String key = text(command, "key");
        if (!"SESSION_RECEIPT".equals(text(command, "receipt"))
                || !key.equals(text(body, "idempotency_key"))
                || !key.equals(text(receipt, "idempotency_key"))
                || !action.equals(text(receipt, "operation"))
                || !text(ageFact, "age_fact_id").equals(text(body, "age_fact_id"))) {
            return false;
        }
        if (session == null) {
            return "SESSION_ACTIVATE".equals(action)
                    && !body.has("expected_session_id")
                    && !body.has("expected_session_revision");
        }
        return "SESSION_RENEW".equals(action)
                && ("EXPIRED".equals(text(session, "state"))
                || "ACTIVE".equals(text(session, "state")))
                && text(session, "session_id").equals(nullable(body, "expected_session_id"))
                && text(session, "session_revision").equals(nullable(body, "expected_session_revision"));
    }

    private void changeGuestSession(GuestAdmission observed) throws Exception {
        JsonObject session = observed.session;
        // No session means activation; an existing one is renewed with its id and revision as
        // expectations.
        String action = session == null ? "SESSION_ACTIVATE" : "SESSION_RENEW";
        JsonObject body = GuestIdentityProtocol.object("idempotency_key",
                GuestIdentityProtocol.random("GCK"), "age_fact_id", text(observed.age.fact, "age_fact_id"));
        if (session != null) {
            body.addProperty("expected_session_id", text(session, "session_id"));
            body.addProperty("expected_session_revision", text(session, "session_revision"));
        }
        // The receipt body repeats the key and operation, so a replay reads this exact command.
        JsonObject out = command("SESSION", action, body, "SESSION_RECEIPT",
                GuestIdentityProtocol.object("idempotency_key", text(body, "idempotency_key"),
                        "operation", action), null);
        installSession(out);
    }

    /**
     * Reinstates the session and capability for a session that expired on the server while the
     * journal moved on: finds the confirmed command that produced it as ACTIVE, checks the server
     * receipt reports it EXPIRED with no capability, then saves the session with that command's
     * capability.
     */
    private void restoreExpiredSessionLocator(JsonObject expired) throws Exception {
        // Commands stored the session as ACTIVE, so the lookup uses an ACTIVE copy.
        JsonObject activeProjection = expired.deepCopy();
        activeProjection.addProperty("state", "ACTIVE");
        JsonObject commands = snapshot.value().getAsJsonObject("commands");
        JsonObject receiptBody = activeSessionReceipt(commands, label("SESSION"), activeProjection);
        String key = text(receiptBody, "idempotency_key");
        JsonObject expectedCommand = commands.getAsJsonObject(key);
        JsonObject expectedResult = expectedCommand.getAsJsonObject("result");
        // The stored result must validate before its capability is reused.
        GuestIdentityProtocol.validate("SessionCommandResult", expectedResult);
        JsonObject receipt = call("SESSION_RECEIPT", receiptBody, null);
        if (!key.equals(text(receipt, "idempotency_key"))
                || !"EXPIRED".equals(text(receipt, "state"))
                || !expired.equals(receipt.getAsJsonObject("session"))
                || !receipt.get("capability").isJsonNull()) {
            throw new Pending();
        }
        JsonObject next = snapshot.value();
        JsonObject nextIdentity = next.getAsJsonObject("identity");
        nextIdentity.add("session", expired.deepCopy());
        nextIdentity.add("capability", expectedResult.get("capability").deepCopy());
        save(next);
    }

	/**
	 * Returns the receipt body of the one confirmed session command whose result holds
	 * committedSession. No match, a second match, or a match whose action, receipt, state or keys
	 * disagree throws Pending.
	 */
	static JsonObject activeSessionReceipt(
		JsonObject commands, String receiptLabel,
		JsonObject committedSession)
		throws Pending
	{
		JsonObject receipt = null;
		for(Map.Entry<String, JsonElement> entry :
			commands.entrySet())
		{
			JsonObject command = entry.getValue().getAsJsonObject();
			if(!receiptLabel.equals(GuestIdentityProtocol.text(
				command, "label")) || !"CONFIRMED".equals(
				GuestIdentityProtocol.text(command, "state")))
				continue;
			JsonObject result = command.getAsJsonObject("result");
			if(result == null ||
				!committedSession.equals(
					result.getAsJsonObject("session")))
				continue;
			String action = GuestIdentityProtocol.text(command,
				"action");
			String key = entry.getKey();
			JsonObject request = command.getAsJsonObject("body");
			JsonObject body = command.getAsJsonObject(
				"receipt_body");
			// A second match lands here because receipt is already set.
			if(receipt != null ||
				(!"SESSION_ACTIVATE".equals(action) &&
				!"SESSION_RENEW".equals(action)) ||
				!"SESSION_RECEIPT".equals(
					GuestIdentityProtocol.text(
						command, "receipt")) ||
				!"ACTIVE".equals(GuestIdentityProtocol.text(
					result, "state")) ||
				!key.equals(GuestIdentityProtocol.text(
					command, "key")) ||
				!key.equals(GuestIdentityProtocol.text(
					request, "idempotency_key")) ||
				!key.equals(GuestIdentityProtocol.text(
					result, "idempotency_key")) ||
				!key.equals(GuestIdentityProtocol.text(
					body, "idempotency_key")) ||
				!action.equals(GuestIdentityProtocol.text(
					body, "operation")))
				throw new Pending();
			GuestIdentityProtocol.validate(
				GuestIdentityProtocol.action(
					"SESSION_RECEIPT").request, body);
			receipt = body;
		}
		if(receipt == null) throw new Pending();
		// Deep copy, so callers cannot change the journal row.
		return receipt.deepCopy();
	}

	private void installSession(JsonObject session)
		throws Exception
	{
		// Only an ACTIVE result with a capability is installed; anything else waits for recovery.
		if(!"ACTIVE".equals(GuestIdentityProtocol.text(
				session, "state")) ||
			session.get("capability").isJsonNull())
			throw new Pending();
		JsonObject root = snapshot.value();
		JsonObject identity = root.getAsJsonObject("identity");
		identity.add("session", session.get("session").deepCopy());
		identity.add("capability",
			session.get("capability").deepCopy());
		save(root);
	}

	/**
	 * Copies UI language, browse market and track preferences into the local context before it is
	 * frozen for a login handoff, then saves it through replaceLocal. Each preference read is
	 * followed by current(), so a change during the read fails the operation.
	 */
	private void freezeLocalPreferences()
		throws Exception
	{
		try
		{
			JsonObject stored = local();
			JsonObject preferences = stored.getAsJsonObject(
				"context").getAsJsonObject("preferences");
			String ui = new UiLanguagePreference(app).read();
			current();
			String market = new BrowseMarketPreference(app)
				.read();
			current();
			preferences.add("ui_locale", ui == null ? JsonNull.INSTANCE : new JsonPrimitive(ui));
			preferences.add("browse_market", market == null ? JsonNull.INSTANCE : new JsonPrimitive(market));
			File original = new File(app.getNoBackupFilesDir(),
				"viewer-native-tracks-v1");
			// A leftover .bak or .new file means a write of the track file may not have finished,
			// so the stored tracks cannot be decided and the handoff stops.
			if(new File(original + ".bak").exists() ||
				new File(original + ".new").exists())
				throw new IOException(
					"Original track preference is uncertain");
			if(original.exists())
			{
				// lstat does not follow links: only a regular file with exactly one link is read.
				StructStat stat = Os.lstat(
					original.getPath());
				if(!OsConstants.S_ISREG(stat.st_mode) ||
					stat.st_nlink != 1L)
					throw new IOException(
						"Original track preference shape");
				byte[] bytes;
				try(FileInputStream input =
					new FileInputStream(original))
				{
					try(ByteArrayOutputStream output =
						new ByteArrayOutputStream())
					{
						int value;
						while((value = input.read()) != -1)
						{
							// The read is capped at 256 bytes; a longer file fails instead of
							// being loaded.
							if(output.size() >= 256)
								throw new IOException(
							"Track bound");
							output.write(value);
						}
						bytes = output.toByteArray();
					}
				}
				current();
				DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
				// Layout: an int version that must be 1, three UTF strings for subtitle, audio
				// drama and audio language, and nothing after; empty strings mean unset.
				if(data.readInt() != 1) throw new IOException("Track version");
				String subtitle = data.readUTF();
				String audioDrama = data.readUTF();
				String audioLanguage = data.readUTF();
				if(data.read() != -1) throw new IOException("Track shape");
				ViewerTrackPreferences.Snapshot tracks =
					new ViewerTrackPreferences.Snapshot(
						subtitle.isEmpty() ? null : subtitle,
						audioDrama.isEmpty() ? null
							: audioDrama,
						audioLanguage.isEmpty() ? null
							: audioLanguage);
				// An "off" subtitle choice is not carried over.
				if(tracks.subtitles != null &&
					!"off".equals(tracks.subtitles))
					preferences.addProperty(
					"subtitle_language",
						tracks.subtitles);
				// The audio language is carried only when it was chosen for the drama on the
				// current page.
				if(tracks.audioDrama != null &&
					tracks.audioDrama.equals(
						GuestIdentityProtocol.nullable(
						stored.getAsJsonObject("context")
							.getAsJsonObject("page"),
						"drama_id")))
					preferences.addProperty(
						"audio_language",
						tracks.audioLanguage);
			}
			replaceLocal(stored);
		}
		catch(Exception failure)
		{
			// Checked exceptions pass through unchanged.
			throw failure;
		}
		catch(Throwable failure)
		{
			// Errors and other throwables are rethrown unchecked through rethrow.
			throw rethrow(failure);
		}
	}

	/**
	 * Asks the server about a retired handoff; requires a stored handoff_result and sends its
	 * handoff id with the caller's original object. The call's guard runs the current() check.
	 */
	public synchronized JsonObject retiredStatus(
		JsonObject original) throws Exception
	{
		JsonObject identity = identity();
		if(identity == null ||
			!identity.has("handoff_result"))
			throw new Pending();
		JsonObject body = GuestIdentityProtocol.object(
			"handoff_id", GuestIdentityProtocol.text(
				identity.getAsJsonObject(
					"handoff_result")
					.getAsJsonObject("handoff"),
				"handoff_id"),
			"original", original);
		return call("RETIRED_STATUS", body, null);
	}

	public synchronized boolean hasPendingHandoff()
		throws Exception
	{
		current();
		JsonObject identity = identity();
		// True while a frozen, unmerged identity exists; a user must also be the handoff_user
		// recorded on it.
		return identity != null &&
			identity.has("frozen") &&
			!identity.has("merge_result") &&
			(!isUser() ||
			nativeUser().equals(
				GuestIdentityProtocol.nullable(
				identity, "handoff_user")));
	}

	/**
	 * True only for a user with a pending handoff whose merge commands all target another handoff.
	 * retainedMerge is called here only to validate the merge rows; it throws Pending on any
	 * malformed one.
	 */
	public synchronized boolean canKeepHandoffSeparate()
		throws Exception
	{
		current();
		if(!isUser() || !hasPendingHandoff())
			return false;
		JsonObject identity = identity();
		String original = GuestIdentityProtocol.text(
			identity.getAsJsonObject("handoff_result")
				.getAsJsonObject("handoff"), "handoff_id");
		String owner = label("MERGE");
		retainedMerge(snapshot.value(), owner, original,
			identity.getAsJsonObject("frozen"));
		for(Map.Entry<String, JsonElement> entry :
			snapshot.value().getAsJsonObject("commands")
			.entrySet())
		{
			JsonObject command = entry.getValue()
				.getAsJsonObject();
			if(!owner.equals(GuestIdentityProtocol.text(
				command, "label")))
				continue;
			String merge = GuestIdentityProtocol.text(
				command.getAsJsonObject("body")
					.getAsJsonObject("merge"),
				"handoff_id");
			String receipt = GuestIdentityProtocol.text(
				command.getAsJsonObject("receipt_body"),
				"handoff_id");
			// A merge row whose request and receipt disagree, or that targets this handoff, means
			// a merge may exist.
			if(!merge.equals(receipt) ||
				original.equals(merge))
				return false;
		}
		return true;
	}

	/**
	 * A guest may resume a retired login only with a current age admission; with a pending handoff
	 * command nothing else may be unconfirmed and the command must match, otherwise the retired
	 * handoff is verified with the server.
	 */
	public synchronized boolean canResumeRetiredLogin(
		String locale) throws Exception
	{
		if(isUser() || !hasPendingHandoff())
			return false;
		Age age = age(locale);
		if(!age.admitted)
			return false;
		JsonObject original = pending(label("HANDOFF"));
		if(original != null)
			return !unconfirmedExceptHandoff() &&
				matchesOriginalHandoff(original);
		return verifyRetiredLogin();
	}

	/**
	 * Checks locally that the frozen context still hashes to the handoff result and that the
	 * handoff retired this session for LOGIN; then that the server session is RETIRED with this
	 * handoff as its last; then that the server receipt repeats reason, state, ids and progress
	 * hash.
	 */
	private boolean verifyRetiredLogin() throws Exception
	{
		JsonObject identity = identity();
		if(identity == null ||
			!identity.has("frozen") ||
			!identity.has("handoff_result") ||
			!identity.has("session"))
			return false;
		JsonObject result = identity.getAsJsonObject(
			"handoff_result");
		JsonObject handoff = result.getAsJsonObject("handoff");
		JsonObject session = identity.getAsJsonObject("session");
		JsonObject frozen = identity.getAsJsonObject("frozen");
		if(!GuestLocalContext.contextHash(frozen)
			.equals(GuestIdentityProtocol.nullable(result,
			"context_sha256")))
			return false;
		if(!"LOGIN".equals(GuestIdentityProtocol.text(
			handoff, "reason")) ||
			!"RETIRED".equals(GuestIdentityProtocol.text(
			handoff, "state")) ||
			!GuestIdentityProtocol.text(session, "session_id")
			.equals(GuestIdentityProtocol.nullable(
			handoff, "session_id")) ||
			!GuestLocalContext.progressHash(frozen)
			.equals(GuestIdentityProtocol.nullable(
			handoff, "local_progress_sha256")))
			return false;
		JsonObject current = call("SESSION_CURRENT",
			new JsonObject(), null);
		if(current.get("session").isJsonNull() ||
			!"RETIRED".equals(GuestIdentityProtocol.text(
			current.getAsJsonObject("session"), "state")) ||
			!GuestIdentityProtocol.text(session, "session_id")
			.equals(GuestIdentityProtocol.text(
			current.getAsJsonObject("session"), "session_id")) ||
			!GuestIdentityProtocol.text(handoff, "handoff_id")
			.equals(GuestIdentityProtocol.nullable(
			current, "last_handoff_id")))
			return false;
		JsonObject receipt = call("HANDOFF_RECEIPT",
			GuestIdentityProtocol.object("handoff_id",
			GuestIdentityProtocol.text(handoff, "handoff_id")), null);
		return "LOGIN".equals(GuestIdentityProtocol.text(
				receipt, "reason")) &&
			"RETIRED".equals(GuestIdentityProtocol.text(
				receipt, "state")) &&
			GuestIdentityProtocol.text(handoff, "handoff_id")
			.equals(GuestIdentityProtocol.text(
				receipt, "handoff_id")) &&
			GuestIdentityProtocol.text(session, "session_id")
			.equals(GuestIdentityProtocol.nullable(
				receipt, "session_id")) &&
			GuestLocalContext.progressHash(frozen)
			.equals(GuestIdentityProtocol.nullable(
				receipt, "local_progress_sha256"));
	}

	public synchronized JsonObject prepareLogin() throws Exception
	{
		// Starts the LOGIN handoff with no preset target.
		return prepareLogin(null);
	}

	/**
	 * Prepares a guest for native sign-in by retiring its session through a journaled
	 * CONTEXT_HANDOFF_PREPARE and returning the RETIRED handoff; null when no guest exists.
	 * Deferred playback completions are flushed first, the session is admitted or recovered, and
	 * the local context is frozen into the identity once.
	 */
	synchronized JsonObject prepareLogin(String handoffTarget)
		throws Exception
	{
		if(isUser()) throw new IOException(
			"Guest LOGIN handoff must precede native authentication");
		if(!hasGuest()) return null;
		JsonObject identity = identity();
		if(identity.has("playback_retirement") ||
			unconfirmedExceptHandoff()) throw new Pending();
		for(Map.Entry<String, JsonElement> entry :
			GuestDeferredPlaybackCompletion.entries(identity)
				.entrySet())
		{
			JsonObject job = entry.getValue().getAsJsonObject();
			// Each queued completion is sent and waited for up to 45 seconds, then accepted into
			// the journal, so the frozen progress includes it.
			CompletableFuture<JsonObject> active =
				dispatchPlaybackCompletion(entry.getKey(), job);
			acceptDeferredPlaybackCompletion(entry.getKey(), job,
				active.get(45L, TimeUnit.SECONDS));
			GuestDeferredPlaybackCompletion.forget(
				completionKey(entry.getKey(), job), active);
		}
		identity = identity();
		// A handoff already recorded is returned only after it is verified with the server.
		if(identity.has("handoff_result"))
		{
			JsonObject handoff = identity.getAsJsonObject(
				"handoff_result").getAsJsonObject("handoff");
			if(!"RETIRED".equals(GuestIdentityProtocol.text(
				handoff, "state")) ||
				!verifyRetiredLogin())
				throw new Pending();
			return handoff;
		}
		JsonObject origin = pending(label("HANDOFF"));
		// Without a pending handoff, any other unconfirmed command blocks; otherwise the guest is
		// admitted with the page language, falling back to en-US.
		if(origin == null)
		{
			if(retainedUnconfirmedCommands())
				throw new Pending();
			PageUiLanguage.Choice language =
				PageUiLanguage.readOnWorker(app);
			admit(language.readable ? language.tag : "en-US");
		}
		else recoverExpiredHandoffSession(origin);
		identity = identity();
		// Freezing happens once; a retry keeps the earlier frozen context and target.
		if(!identity.has("frozen"))
		{
			if(retainedUnconfirmedCommands() ||
				!identity.has("session") ||
				GuestIdentityProtocol.nullable(
				identity, "capability") == null)
				throw new Pending();
			freezeLocalPreferences();
			JsonObject root = snapshot.value();
			JsonObject savedIdentity =
				root.getAsJsonObject("identity");
			savedIdentity.add("frozen",
				root.get("local").deepCopy());
			if(handoffTarget != null)
				savedIdentity.addProperty("handoff_target",
					handoffTarget);
			save(root);
		}
		identity = identity();
		JsonObject current = identity.getAsJsonObject(
			"session");
		JsonObject frozen = identity.getAsJsonObject("frozen");
		// A fresh request with a random key; replaced below by the stored body when a handoff row
		// is pending, so the idempotency key stays stable.
		JsonObject handoffRequest = GuestIdentityProtocol.object(
			"idempotency_key", GuestIdentityProtocol.random("GCK"),
			"expected_session_id", GuestIdentityProtocol.text(
				current, "session_id"),
			"expected_session_revision",
			GuestIdentityProtocol.text(current,
				"session_revision"),
			"local_progress_sha256",
			GuestLocalContext.progressHash(frozen));
		String contextHash = GuestLocalContext.contextHash(frozen);
		JsonObject body = GuestIdentityProtocol.object("version",
			1, "handoff", handoffRequest,
			"context_sha256", contextHash);
		JsonObject pending = pending(label("HANDOFF"));
		// With a row pending, a handoff the server already recorded must be for LOGIN with the
		// same progress hash, otherwise it belongs to some other attempt.
		if(pending != null)
		{
			JsonObject session = call("SESSION_CURRENT",
				new JsonObject(), null);
			String handoffId = GuestIdentityProtocol.nullable(
				session, "last_handoff_id");
			if(handoffId != null)
			{
				JsonObject receipt = call("HANDOFF_RECEIPT",
					GuestIdentityProtocol.object(
					"handoff_id", handoffId), null);
				if(!"LOGIN".equals(GuestIdentityProtocol.text(
					receipt, "reason")) ||
					!GuestLocalContext.progressHash(frozen)
					.equals(GuestIdentityProtocol.nullable(
					receipt, "local_progress_sha256")))
					throw new IOException(
						"Different original handoff");
			}
			body = pending.getAsJsonObject("body");
		}
		JsonObject command = pending != null ? pending :
			GuestIdentityProtocol.object("key",
			GuestIdentityProtocol.text(body.getAsJsonObject(
				"handoff"), "idempotency_key"),
			"label", label("HANDOFF"),
			"action", "CONTEXT_HANDOFF_PREPARE",
			"body", body,
			"receipt", "HANDOFF_RECEIPT",
			"receipt_body", new JsonObject(),
			"state", "PENDING");
		// Saved before sending, so a crash leaves a replayable row.
		commandSave(command);
		try
		{
			JsonObject result = call(
				"CONTEXT_HANDOFF_PREPARE", body, null);
			// The server must return the same context hash that was frozen.
			if(!GuestLocalContext.contextHash(frozen)
				.equals(GuestIdentityProtocol.text(
				result, "context_sha256")))
				throw new IOException(
					"Original context changed");
			putIdentity("handoff_result", result);
			// Only a RETIRED handoff confirms the row; any other state leaves it UNKNOWN and the
			// call ends in Pending.
			command.addProperty("state", "RETIRED".equals(
				GuestIdentityProtocol.text(result.getAsJsonObject(
				"handoff"), "state")) ? "CONFIRMED" : "UNKNOWN");
			command.add("result", result);
			commandSave(command);
			JsonObject handoff = result.getAsJsonObject(
				"handoff");
			if(!"RETIRED".equals(GuestIdentityProtocol.text(
				handoff, "state")))
				throw new Pending();
			return handoff;
		}
		catch(Exception failure)
		{
			try
			{
				// Any failure, including the checks above, marks the row UNKNOWN on a best-effort
				// basis.
				command.addProperty("state", "UNKNOWN");
				commandSave(command);
			}
			catch(Exception ignored)
			{
			}
			throw failure;
		}
	}

	/**
	 * Returns the one non-rejected merge row for originalHandoffId under this label, or null. A
	 * merge row with unexpected action or receipt, inconsistent keys, unknown state, an unfinished
	 * row of this label for another handoff, a row for this handoff under another label or with
	 * other progress or context, or a second match throws Pending.
	 */
	private static JsonObject retainedMerge(
		JsonObject root, String label,
		String originalHandoffId,
		JsonObject originalSnapshot)
		throws Pending
	{
		try
		{
			JsonObject selected = null;
			for(Map.Entry<String,
				JsonElement> entry :
				root.getAsJsonObject("commands").entrySet())
			{
				JsonObject command = entry.getValue()
					.getAsJsonObject();
				String commandLabel = GuestIdentityProtocol.text(
					command, "label");
				String action = GuestIdentityProtocol.text(
					command, "action");
				// Rows of other labels are inspected only when they are merge commits.
				if(!label.equals(commandLabel) &&
					!"CONTEXT_MERGE_COMMIT".equals(action))
					continue;
				if(!"CONTEXT_MERGE_COMMIT".equals(action) ||
					!"CONTEXT_MERGE_RECEIPT".equals(
						GuestIdentityProtocol.text(
							command, "receipt")))
					throw new Pending();
				JsonObject body = command
					.getAsJsonObject("body");
				JsonObject request = body.getAsJsonObject("merge");
				JsonObject receipt = command
					.getAsJsonObject("receipt_body");
				GuestIdentityProtocol.validate(
					"ContextCommitRequest", body);
				GuestIdentityProtocol.validate("ContextReceiptRequest", receipt);
				String key = GuestIdentityProtocol.text(command, "key");
				String state = GuestIdentityProtocol.text(command, "state");
				String requestHandoff = GuestIdentityProtocol.text(request, "handoff_id");
				if(!entry.getKey().equals(key) || !key.equals(GuestIdentityProtocol.text(request, "idempotency_key")) || !key.equals(GuestIdentityProtocol.text(receipt, "idempotency_key")) || !requestHandoff.equals(GuestIdentityProtocol.text(receipt, "handoff_id")) || !Arrays.asList("PENDING", "UNKNOWN", "CONFIRMED", "REJECTED").contains(state))
					throw new Pending();
				if(!originalHandoffId.equals(requestHandoff))
				{
					if(label.equals(commandLabel) && !"CONFIRMED".equals(state) && !"REJECTED".equals(state))
						throw new Pending();
					continue;
				}
				if(!label.equals(commandLabel) ||
					!Objects.equals(request.get("progress"), originalSnapshot.get("progress")) ||
					!Objects.equals(body.get("context"), originalSnapshot.get("context")))
					throw new Pending();
				if("REJECTED".equals(state))
					continue;
				if(selected != null)
					throw new Pending();
				selected = command.deepCopy();
			}
			return selected;
		}
		catch(Pending failure)
		{
			throw failure;
		}
		catch(RuntimeException failure)
		{
			// Runtime errors while parsing a row also count as Pending.
			throw new Pending();
		}
	}

	/**
	 * Accepts a merge result only when it validates and names this user, handoff and key, is
	 * COMMITTED, and carries the hash of the frozen context; any parse failure becomes Pending.
	 */
	private static void validateMergeResult(JsonObject result,
		String user, String handoff, String key,
		JsonObject original) throws Pending
	{
		try
		{
			GuestIdentityProtocol.validate("ContextMergeResult", result);
			JsonObject merge = result.getAsJsonObject("merge");
			if(!user.equals(GuestIdentityProtocol.text(merge, "user_id")) ||
				!handoff.equals(GuestIdentityProtocol.text(merge, "handoff_id")) ||
				!key.equals(GuestIdentityProtocol.text(merge, "idempotency_key")) ||
				!"COMMITTED".equals(GuestIdentityProtocol.text(merge, "state")) ||
				!GuestLocalContext.contextHash(original).equals(GuestIdentityProtocol.text(result, "context_sha256")))
				throw new Pending();
		}
		catch(Pending failure)
		{
			throw failure;
		}
		catch(Exception failure)
		{
			throw new Pending();
		}
	}

    /**
     * Merges the frozen guest context into the signed-in user's account after the handoff, through
     * a journaled CONTEXT_MERGE_COMMIT. A confirmed row from an earlier attempt is validated and
     * recorded without resending.
     */
    public synchronized JsonObject merge(String locale) throws Exception {
        if (!isUser() || !hasPendingHandoff()) {
            throw new IOException("Current USER and original handoff required");
        }
        // The user must hold its own age admission; the guest's does not carry over.
        Age age = age(locale);
        if (!age.admitted) throw new IOException("Current USER needs its own age confirmation");
        JsonObject identityJson = identity();
        if (!identityJson.has("handoff_result")) throw new Pending();
        JsonObject handoffRecord = identityJson.getAsJsonObject("handoff_result").getAsJsonObject("handoff");
        JsonObject frozen = identityJson.getAsJsonObject("frozen");
        String handoff = GuestIdentityProtocol.text(handoffRecord, "handoff_id");
        JsonObject original = retainedMerge(snapshot.value(), label("MERGE"), handoff, frozen);
        if (original != null && "CONFIRMED".equals(GuestIdentityProtocol.text(original, "state"))) {
            JsonObject out = original.getAsJsonObject("result");
            validateMergeResult(out, nativeUser(), handoff,
                    GuestIdentityProtocol.text(original, "key"), frozen);
            putIdentity("merge_result", out);
            return out;
        }
        // An earlier unfinished row supplies the key, so a resend is the same merge to the server.
        String key = original == null ? GuestIdentityProtocol.random("GCK")
                : GuestIdentityProtocol.text(original, "key");
        JsonObject mergeBody = GuestIdentityProtocol.object("handoff_id", handoff,
                "idempotency_key", key,
                "user_age_fact_id", GuestIdentityProtocol.text(age.fact, "age_fact_id"),
                "confirmed", true,
                "progress", frozen.get("progress"),
                "navigation_episode_id", null);
        // The commit body carries the frozen progress and context; navigation_episode_id is sent
        // as null.
        JsonObject commitBody = GuestIdentityProtocol.object("version", 1,
                "merge", mergeBody,
                "context", frozen.get("context"));
        JsonObject out = command("MERGE", "CONTEXT_MERGE_COMMIT", commitBody,
                "CONTEXT_MERGE_RECEIPT", GuestIdentityProtocol.object(
                        "version", 1, "handoff_id", handoff, "idempotency_key", key),
                null);
        validateMergeResult(out, nativeUser(), handoff, key, frozen);
        putIdentity("merge_result", out);
        return out;
    }

    /**
     * Tells own unfinished rows from those left by earlier guests archived after a committed
     * merge. Returns true for rows under prefix, false for a well-formed row of an archived merged
     * guest, and throws Pending for anything else, including rows not in PENDING or UNKNOWN.
     */
    private static boolean retainedForOwner(JsonObject root, JsonObject command, String prefix)
            throws Pending {
        try {
            if (!java.util.Arrays.asList("PENDING", "UNKNOWN").contains(
                    GuestIdentityProtocol.text(command, "state"))) {
                throw new Pending();
            }
            String label = GuestIdentityProtocol.text(command, "label");
            if (label.startsWith(prefix)) return true;
            for (JsonElement archiveValue : root.getAsJsonArray("archives")) {
                JsonObject oldIdentity = archiveValue.getAsJsonObject().getAsJsonObject("identity");
                JsonObject registration = oldIdentity.getAsJsonObject("registration");
                String guest = GuestIdentityProtocol.text(registration, "guest_id");
                String foreign = "GUEST:" + guest + ":";
                // Archived guests with malformed ids, the current owner's own prefix, and labels
                // of other guests are skipped.
                if (!guest.matches("[A-Za-z0-9_-]{1,64}") || foreign.equals(prefix)
                        || !label.startsWith(foreign)) {
                    continue;
                }
                JsonObject committed = oldIdentity.getAsJsonObject("merge_result");
                // An archived guest may leave rows only if it registered and its merge committed;
                // otherwise the row blocks.
                if (committed == null
                        || !"REGISTERED".equals(GuestIdentityProtocol.text(registration, "state"))
                        || !"COMMITTED".equals(GuestIdentityProtocol.text(
                                committed.getAsJsonObject("merge"), "state"))) {
                    throw new Pending();
                }
                String action = GuestIdentityProtocol.text(command, "action");
                String key = GuestIdentityProtocol.text(command, "key");
                JsonObject body = command.getAsJsonObject("body");
                GuestIdentityProtocol.validate(GuestIdentityProtocol.action(action).request, body);
                Set<String> fields = new java.util.HashSet<>(java.util.Arrays.asList(
                        "key", "label", "action", "body", "state", "result"));
                String expected;
                // Each action has one label pattern and field set. Example: a heartbeat for PBS-x
                // with sequence 7 must have key GPULSE:PBS-x:7 and label
                // GUEST:<old>:GPULSE:PBS-x:7.
                if ("PLAYBACK_AUTHORIZE".equals(action)) {
                    fields.add("receipt");
                    fields.add("receipt_body");
                    expected = foreign + "AUTHORIZE:" +
                            GuestIdentityProtocol.text(body, "episode_id");
                    if (!key.equals(GuestIdentityProtocol.text(body, "idempotency_key")) ||
                            !"PLAYBACK_RECEIPT".equals(GuestIdentityProtocol.text(command, "receipt")) ||
                            !body.equals(command.get("receipt_body"))) {
                        throw new Pending();
                    }
                } else {
                    String pbs = GuestIdentityProtocol.text(body, "playback_session_id");
                    JsonObject playbacks = oldIdentity.getAsJsonObject("playbacks");
                    if (playbacks == null || !playbacks.has(pbs) || !pbs.equals(
                            GuestIdentityProtocol.text(playbacks.getAsJsonObject(pbs),
                                    "playback_session_id"))) {
                        throw new Pending();
                    }
                    if ("PLAYBACK_START".equals(action) || "PLAYBACK_HEARTBEAT".equals(action)) {
                        String pulse = "GPULSE:" + pbs + ":" + (body.has("sequence_no")
                                ? GuestIdentityProtocol.uint(body, "sequence_no") : 0L);
                        expected = foreign + pulse;
                        if (!key.equals(pulse)) throw new Pending();
                    } else if ("LICENSE".equals(action)) {
                        fields.add("receipt");
                        fields.add("receipt_body");
                        expected = foreign + "LICENSE:" + pbs;
                        if (!key.equals(GuestIdentityProtocol.text(body, "request_id")) ||
                                !"LICENSE_RECEIPT".equals(GuestIdentityProtocol.text(command, "receipt")) ||
                                !GuestIdentityProtocol.object("playback_session_id", pbs,
                                        "request_id", key).equals(command.get("receipt_body"))) {
                            throw new Pending();
                        }
                    } else if ("PLAYBACK_REFRESH".equals(action)) {
                        expected = foreign + "OUTPUT_REFRESH:" + pbs;
                        if (!key.equals(GuestIdentityProtocol.text(
                                body, "idempotency_key"))) {
                            throw new Pending();
                        }
                    } else {
                        throw new Pending();
                    }
                }
                // Fields beyond the allowed set, or a label other than the expected one, block.
                if (!label.equals(expected) || !fields.containsAll(command.keySet())) {
                    throw new Pending();
                }
                if (command.has("result")) {
                    GuestIdentityProtocol.validate(GuestIdentityProtocol.action(action).result,
                            command.get("result"));
                }
                return false;
            }
        } catch (RuntimeException ignored) {
            throw new Pending();
        }
        // A label matching neither the owner nor any archived guest blocks.
        throw new Pending();
    }

    /**
     * Finds the one unfinished authorization row for this label and episode among the owner's
     * rows. Example: label GUEST:g1:AUTHORIZE:e1 gives prefix GUEST:g1:. Any other unfinished
     * owner row, a second candidate or a malformed one throws Pending.
     */
    private static JsonObject pendingAuthorizationFor(
            JsonObject root, String label, String episode) throws Pending {
        JsonObject retained = null;
        String prefix = label.substring(0, label.indexOf(":AUTHORIZE:") + 1);
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("commands").entrySet()) {
            JsonObject command = entry.getValue().getAsJsonObject();
            String key = GuestIdentityProtocol.text(command, "key");
            String state = GuestIdentityProtocol.text(command, "state");
            if (!entry.getKey().equals(key)) throw new Pending();
            if ("CONFIRMED".equals(state)) continue;
            // Only commands of the current owner are candidates; retired guests' commands are skipped.
            if ("REJECTED".equals(state) || !retainedForOwner(root, command, prefix)) {
                continue;
            }
            if (!java.util.Arrays.asList("PENDING", "UNKNOWN").contains(state)
                    || retained != null
                    || !label.equals(GuestIdentityProtocol.text(command, "label"))
                    || !"PLAYBACK_AUTHORIZE".equals(GuestIdentityProtocol.text(command, "action"))) {
                throw new Pending();
            }
            if (!new java.util.HashSet<>(java.util.Arrays.asList(
                    "key", "label", "action", "body", "receipt", "receipt_body", "state", "result"))
                    .containsAll(command.keySet())) {
                throw new Pending();
            }
            JsonObject body = command.getAsJsonObject("body");
            GuestIdentityProtocol.validate(GuestIdentityProtocol.action(
                    "PLAYBACK_AUTHORIZE").request, body);
            if (!episode.equals(GuestIdentityProtocol.text(body, "episode_id"))
                    || !key.equals(GuestIdentityProtocol.text(body, "idempotency_key"))
                    || !"PLAYBACK_RECEIPT".equals(GuestIdentityProtocol.text(command, "receipt"))
                    || !body.equals(command.get("receipt_body"))) {
                throw new Pending();
            }
            if (command.has("result")) {
                GuestIdentityProtocol.validate(GuestIdentityProtocol.action(
                        "PLAYBACK_AUTHORIZE").result, command.get("result"));
            }
            retained = command;
        }
        return retained;
    }

    public synchronized JsonObject authorize(String episode) throws Exception {
        return authorize(episode, null);
    }

    /**
     * Authorizes HLS playback of an episode through a journaled PLAYBACK_AUTHORIZE; a pending row
     * for the same episode is replayed with its saved body.
     */
    public synchronized JsonObject authorize(
            String episode, String preferredReleaseLanguage) throws Exception {
        current();
        if (isUser()) throw new IOException("Use original USER player");
        // No new authorization while a playback retirement barrier is set.
        if (identity().has("playback_retirement")) throw new Pending();
        String label = "AUTHORIZE:" + episode;
        JsonObject retained = pendingAuthorizationFor(
                snapshot.value(), label(label), episode);
        JsonObject body;
        if (retained == null) {
            body = GuestIdentityProtocol.object(
                    "episode_id", episode, "drm_type", "HLS_AES_128",
                    "idempotency_key", GuestIdentityProtocol.random("PSK"));
            if (preferredReleaseLanguage != null) {
                body.addProperty("release_language", preferredReleaseLanguage);
            }
        } else {
            body = retained.getAsJsonObject("body").deepCopy();
            String retainedLanguage = body.has("release_language")
                    ? GuestIdentityProtocol.text(body, "release_language") : null;
            // The retained row must have asked for the same release language; a different
            // preference waits for recovery instead of changing the request.
            if (!Objects.equals(preferredReleaseLanguage, retainedLanguage)) {
                throw new Pending();
            }
        }
        // The receipt body is the request body itself.
        return command(label, "PLAYBACK_AUTHORIZE",
                body, "PLAYBACK_RECEIPT", body, null);
    }

    public synchronized JsonObject playback(
            String action, JsonObject body, JsonObject original) throws Exception {
        return playback(action, body, original, null);
    }

    /**
     * Sends a playback action signed with the installed access token. Start and heartbeat pulses
     * are journaled under GPULSE keys; other actions are not. A returned playback_access replaces
     * the installed token and wakes HLS readers waiting for it.
     */
    public synchronized JsonObject playback(
            String action, JsonObject body, JsonObject original,
            LongSupplier remainingMs) throws Exception {
        String pbs = GuestIdentityProtocol.text(original, "playback_session_id");
        String access = GuestIdentityProtocol.text(original.getAsJsonObject("playback_access"), "token");
        // The body must name the same playback session as the installed row.
        if (!pbs.equals(GuestIdentityProtocol.text(body, "playback_session_id"))) {
            throw new IOException("Different original PBS");
        }
        if (action.equals("PLAYBACK_START") || action.equals("PLAYBACK_HEARTBEAT")) {
            // Example: PBS-x with sequence_no 3 gives key GPULSE:PBS-x:3; without sequence_no the
            // key ends in :0.
            String pulse = "GPULSE:" + pbs + ":" + (body.has("sequence_no")
                    ? GuestIdentityProtocol.uint(body, "sequence_no") : 0L);
            JsonObject old = snapshot.value().getAsJsonObject("commands").getAsJsonObject(pulse);
            // A replay must send the same body under the same key; a different body under an
            // existing key waits for recovery.
            if (old != null && !old.getAsJsonObject("body").equals(body)) throw new Pending();
            JsonObject command = old == null ? GuestIdentityProtocol.object("key", pulse,
                    "label", label(pulse), "action", action, "body", body, "state", "PENDING") : old;
            commandSave(command);
            // Marks a rotation in flight, so HLS readers rejected meanwhile wait for the new
            // token.
            beginAccessRotation();
            try {
                JsonObject out = call(action, body, access, this::current, remainingMs);
                // Confirmation and token installation are saved together under stateLock.
                synchronized (stateLock) {
                    command.addProperty("state", "CONFIRMED");
                    command.add("result", out);
                    JsonObject root = snapshot.value();
                    root.getAsJsonObject("commands").add(GuestIdentityProtocol.text(command, "key"),
                            command.deepCopy());
                    if (out.has("playback_access")) {
                        JsonObject installed = original.deepCopy();
                        installed.add("playback_access", out.get("playback_access"));
                        if (out.has("delivery")) installed.add("delivery", out.get("delivery"));
                        root.getAsJsonObject("identity").getAsJsonObject("playbacks").add(pbs, installed);
                    }
                    save(root);
                }
                if (out.has("playback_access")) signalAccessUpdated();
                return out;
            } catch (Exception failure) {
                try {
                    command.addProperty("state", "UNKNOWN");
                    commandSave(command);
                } catch (Exception ignored) {
                    // Preserve the original failure.
                }
                throw failure;
            } finally {
                endAccessRotation();
            }
        }
        // Other actions are sent without a journal row; only a new token is saved.
        beginAccessRotation();
        try {
            JsonObject out = call(action, body, access);
            if (out.has("playback_access")) {
                synchronized (stateLock) {
                    JsonObject playbacks = identity().getAsJsonObject("playbacks").deepCopy();
                    JsonObject installed = original.deepCopy();
                    installed.add("playback_access", out.get("playback_access"));
                    if (out.has("delivery")) installed.add("delivery", out.get("delivery"));
                    playbacks.add(pbs, installed);
                    putIdentity("playbacks", playbacks);
                }
                signalAccessUpdated();
            }
            return out;
        } finally {
            endAccessRotation();
        }
    }

    /**
     * Identifies the exact guest session that may forward media; fails unless the owner is
     * registered, active and holds a capability, and is not frozen, handed off or merged. Example
     * key: "g1/3/s9/2".
     */
    public synchronized String forwardOwner() throws Exception {
        current();
        JsonObject owner = identity();
        if (isUser() || owner == null || owner.has("frozen") || owner.has("merge_result")
                || owner.has("handoff_result")) {
            throw new Pending();
        }
        JsonObject guest = owner.getAsJsonObject("registration");
        JsonObject session = owner.getAsJsonObject("session");
        if (guest == null || session == null
                || !"REGISTERED".equals(GuestIdentityProtocol.text(guest, "state"))
                || !"ACTIVE".equals(GuestIdentityProtocol.text(session, "state"))
                || GuestIdentityProtocol.nullable(owner, "capability") == null) {
            throw new Pending();
        }
        // Owner key: guest / credential revision / session / session revision.
        return GuestIdentityProtocol.text(guest, "guest_id") + "/"
                + GuestIdentityProtocol.text(guest, "credential_revision") + "/"
                + GuestIdentityProtocol.text(session, "session_id") + "/"
                + GuestIdentityProtocol.text(session, "session_revision");
    }

    /**
     * Passes only when the owner key is unchanged, the local home age admits, and the stored
     * session has not expired by the device clock.
     */
    public synchronized void requireContinuingGuest(String expectedOwner) throws Exception {
        Age choice = localGuestHomeAge();
        if (!expectedOwner.equals(forwardOwner()) || choice == null || !choice.admitted
                || GuestIdentityProtocol.time(GuestIdentityProtocol.text(
                        identity().getAsJsonObject("session"), "expires_at"))
                <= System.currentTimeMillis()) {
            throw new Pending();
        }
    }

    /**
     * Adds a server read: the server session must equal the stored one and still be valid at
     * as_of, with an 18_PLUS fact.
     */
    public synchronized void reviewContinuingGuest(String expectedOwner) throws Exception {
        requireContinuingGuest(expectedOwner);
        JsonObject session = identity().getAsJsonObject("session");
        JsonObject observed = call("SESSION_CURRENT",
                GuestIdentityProtocol.object("age_scope", "INSTALL"), null);
        if (!confirmsContinuingGuest(session, observed)) {
            throw new Pending();
        }
        current();
    }

    /**
     * Example: expires_at 12:00 with as_of 11:59 gives true when the sessions are equal and the
     * latest fact is 18_PLUS; as_of 12:00 gives false.
     */
    static boolean confirmsContinuingGuest(JsonObject expected, JsonObject observed) {
        JsonElement fact = observed.get("latest_age_fact");
        return expected != null && "ACTIVE".equals(GuestIdentityProtocol.text(expected, "state"))
                && expected.equals(observed.get("session"))
                && GuestIdentityProtocol.time(GuestIdentityProtocol.text(expected, "expires_at"))
                > GuestIdentityProtocol.time(GuestIdentityProtocol.text(observed, "as_of"))
                && fact != null && fact.isJsonObject()
                && "18_PLUS".equals(GuestIdentityProtocol.text(fact.getAsJsonObject(), "decision"));
    }

    /**
     * Returns a client for a forwarded media request; its guard checks the caller's liveness and
     * the read-only source against the snapshot captured now, not the one current at send time.
     */
    public synchronized GuestIdentityClient forwardRequest(String mounted, String expectedOwner,
            String token, BooleanSupplier live) throws Exception {
        checkMountedHlsPlayback(mounted);
        if (!expectedOwner.equals(forwardOwner())) {
            throw new Pending();
        }
        GuestIdentityJournal.Snapshot captured = snapshot;
        return client(token, () -> {
            if (!live.getAsBoolean()) {
                throw new IOException("Forward request retired");
            }
            currentHlsOwner(captured);
        });
    }

    /**
     * Same owner checks as forwardRequest; the capture's guard uses the snapshot captured now.
     */
    public synchronized PlaybackOutputClient.GuestCapture forwardOutputCapture(String mounted,
            String expectedOwner, String token) throws Exception {
        checkMountedHlsPlayback(mounted);
        if (!expectedOwner.equals(forwardOwner())) {
            throw new Pending();
        }
        GuestIdentityJournal.Snapshot owner = snapshot;
        return guestOutputCapture(token, () -> currentHlsOwner(owner));
    }

    /**
     * Installs a prepared playback receipt for the owner; null means it was not accepted and
     * nothing was saved.
     */
    public synchronized JsonObject installForwardPlayback(String episode, String expectedOwner,
            JsonObject receipt) throws Exception {
        if (!expectedOwner.equals(forwardOwner()) || identity().has("playback_retirement")
                || unconfirmedCommands()) {
            return null;
        }
        ViewerPlayback.Session prepared = GuestIdentityProtocol.session(receipt);
        // The receipt must be a free, active HLS session for this episode with enough lifetime
        // left. Example: duration 60 000 ms needs min(590 000, 75 000) = 75 000 ms before expiry;
        // a two-hour episode needs 590 000 ms.
        if (!episode.equals(prepared.episodeID) || !"FREE".equals(prepared.entitlementType)
                || !"ACTIVE".equals(prepared.status) || !"HLS_AES_128".equals(prepared.drmType)
                || prepared.expiresAtMillis - System.currentTimeMillis()
                < Math.min(590000L, prepared.durationMs + 15000L)) {
            return null;
        }
        JsonObject playbacks = identity().getAsJsonObject("playbacks");
        JsonObject updated = playbacks == null ? new JsonObject() : playbacks.deepCopy();
        updated.add(prepared.playbackSessionID, receipt.deepCopy());
        putIdentity("playbacks", updated);
        return installedPlayback(prepared.playbackSessionID);
    }

    /**
     * Reader returned by startupHlsReader; names outside the allowed playlist, variant, subtitle
     * and segment set throw.
     */
    public interface StartupHlsReader {
        byte[] read(String name) throws Exception;
    }

    /**
     * Reader returned by startupHlsKeyReader; only the delivery key id of the session is accepted.
     */
    public interface StartupHlsKeyReader {
        byte[] read(String keyId) throws Exception;
    }

    /**
     * Reader returned by startupProgressReader; each call sends the same progress body.
     */
    public interface StartupProgressReader {
        JsonObject read() throws Exception;
    }

    /**
     * Reads a playlist, media object or key for an installed HLS playback without the instance
     * monitor. .ts media is delegated to readHlsFragment; other reads loop with HlsReadRetry,
     * re-reading the installed token under stateLock on each attempt.
     */
    public byte[] hls(final String pbs, String action, String remoteName) throws Exception {
        final boolean keyAction = "HLS_KEY".equals(action);
        if (!keyAction && !"HLS_MEDIA".equals(action)) throw new IOException("HLS action unavailable");
        JsonObject body = GuestIdentityProtocol.object("playback_session_id", pbs, keyAction ? "key_id" : "name", remoteName);
        // .ts media goes to the fragment path with its byte bound and that path's own retry loop.
        if (!keyAction && remoteName != null && remoteName.endsWith(".ts")) return readHlsFragment(pbs, body, null, 67108880);
        HlsReadRetry retry = new HlsReadRetry();
        while (true) {
            final String attemptedAccess;
            GuestIdentityJournal.Snapshot attemptedOwner;
            GuestIdentityClient client;
            synchronized (stateLock) {
                JsonObject playback = hlsPlayback(pbs);
                attemptedAccess = GuestIdentityProtocol.text(playback.getAsJsonObject("playback_access"), "token");
                // A token already rejected in this read is not tried again; the most recent
                // recorded failure is rethrown.
                retry.checkAccess(attemptedAccess);
                // The owner snapshot is captured with the token, so the guard checks the source
                // the token came from.
                attemptedOwner = snapshot;
                client = client(attemptedAccess, () -> currentHlsOwner(attemptedOwner));
            }
            hlsRequests.add(client);
            try (GuestIdentityClient transport = client) {
                if (hlsFragmentsRetired) throw new IOException("HLS source retired");
                JsonObject result = transport.executeAction(action, body);
                // Keys must decode to exactly 16 bytes; media uses the larger bound in decodeHls.
                byte[] out = decodeHls(result, keyAction);
                try {
                    currentHlsOwner(attemptedOwner);
                    return out;
                } catch (Exception retired) {
                    // Bytes read for a retired owner are zeroed before the failure propagates.
                    Arrays.fill(out, (byte) 0);
                    throw retired;
                }
            } catch (GuestIdentityClient.Failure failure) {
                // No retry once interrupted, retired or closed.
                if (Thread.currentThread().isInterrupted() || hlsFragmentsRetired || closed) throw failure;
                retry.record(failure, attemptedAccess);
                // A rotation failure waits, up to the six-second ceiling, before the next attempt.
                if (HlsReadRetry.isAccessRotationFailure(failure)) awaitAccessRotation(pbs, attemptedAccess);
            } finally {
                hlsRequests.remove(client);
            }
        }
    }

    /**
     * Returns the installed playback only when its drm_type is HLS_AES_128.
     */
    private JsonObject hlsPlayback(String pbs) throws Exception {
        synchronized (stateLock) {
            JsonObject playback = installedPlayback(pbs);
            if (!"HLS_AES_128".equals(GuestIdentityProtocol.text(playback, "drm_type"))) throw new IOException("HLS source unavailable");
            return playback;
        }
    }

    /**
     * Background segment read; only video segments are allowed, and it returns null while playback
     * control is pending.
     */
    public byte[] prefetchHlsFragment(String pbs, String name, int startupHlsBufferRemainingBytes, HlsSegmentPrefetch.Cancellation prefetch) throws Exception {
        if (!HlsAesPlaylist.isVideoSegment(name)) throw new IOException("HLS video source unavailable");
        if (hlsControlPending.get() != 0) return null;
        JsonObject body = GuestIdentityProtocol.object(
            "playback_session_id", pbs,
            "name", name
        );
        return readHlsFragment(pbs, body, prefetch, startupHlsBufferRemainingBytes);
    }

    /**
     * Returns a reader bound to this exact installed playback. Each read re-reads token and
     * snapshot under stateLock, checks the owner before creating the client, and retries like
     * hls().
     */
    public synchronized StartupHlsReader startupHlsReader(JsonObject session) throws Exception {
        current();
        final String pbs = GuestIdentityProtocol.text(session, "playback_session_id");
        JsonObject playback = hlsPlayback(pbs);
        // The caller's session must equal the installed row, so the reader never starts on a
        // replaced playback.
        if (!playback.equals(session) || hlsFragmentsRetired) throw new IOException("Original startup source changed");
        return remoteName -> {
            boolean startupVideoSegment = HlsAesPlaylist.isVideoSegment(remoteName);
            // Example: "subtitle-00012.vtt" and "subtitle-00012.m3u8" match; "subtitle-12.vtt"
            // does not.
            boolean startupSubtitle = remoteName != null && remoteName.matches("subtitle-[0-9]{5}\\.(?:m3u8|vtt)");
            if (!startupVideoSegment && !startupSubtitle && !"index.m3u8".equals(remoteName) && !"master.m3u8".equals(remoteName) && !"video.m3u8".equals(remoteName) && !HlsAesPlaylist.isVariant(remoteName)) throw new IOException("Invalid startup object");
            HlsReadRetry retry = new HlsReadRetry();
            while (true) {
                final String attemptedAccess;
                GuestIdentityJournal.Snapshot attemptedOwner;
                GuestIdentityClient client;
                synchronized (stateLock) {
                    if (hlsFragmentsRetired) throw new IOException("Startup source retired");
                    JsonObject current = hlsPlayback(pbs);
                    attemptedAccess = GuestIdentityProtocol.text(current.getAsJsonObject("playback_access"), "token");
                    retry.checkAccess(attemptedAccess);
                    attemptedOwner = snapshot;
                    currentHlsOwner(attemptedOwner);
                    client = client(attemptedAccess, () -> currentHlsOwner(attemptedOwner));
                }
                startupHlsRequests.add(client);
                try {
                    if (hlsFragmentsRetired) throw new IOException("Startup source retired");
                    JsonObject body = GuestIdentityProtocol.object("playback_session_id", pbs, "name", remoteName);
                    byte[] bytes;
                    // Segments download with a fixed bound; other objects decode and are then
                    // capped, at 4194304 bytes for .vtt and 262144 bytes for playlists.
                    if (startupVideoSegment) {
                        bytes = client.downloadHlsFragment(body, 2097152, null, null);
                    } else {
                        bytes = decodeHls(client.executeAction("HLS_MEDIA", body), false);
                        int limit = remoteName.endsWith(".vtt") ? 4194304 : 262144;
                        if (bytes.length > limit) {
                            Arrays.fill(bytes, (byte) 0);
                            throw new IOException("Startup playlist bound");
                        }
                    }
                    try {
                        currentHlsOwner(attemptedOwner);
                        return bytes;
                    } catch (Exception retired) {
                        Arrays.fill(bytes, (byte) 0);
                        throw retired;
                    }
                } catch (GuestIdentityClient.Failure failure) {
                    if (Thread.currentThread().isInterrupted() || hlsFragmentsRetired || closed) throw failure;
                    retry.record(failure, attemptedAccess);
                    if (HlsReadRetry.isAccessRotationFailure(failure)) awaitAccessRotation(pbs, attemptedAccess);
                } finally {
                    startupHlsRequests.remove(client);
                    // The client is closed here because this loop does not use try-with-resources.
                    client.close();
                }
            }
        };
    }

    /**
     * The reader uses the token and snapshot captured now; it does not retry or pick up a rotated
     * token.
     */
    public synchronized StartupHlsKeyReader startupHlsKeyReader(JsonObject session) throws Exception {
        current();
        final String pbs = GuestIdentityProtocol.text(session, "playback_session_id");
        JsonObject playback = hlsPlayback(pbs);
        if (!playback.equals(session) || hlsFragmentsRetired) throw new IOException("Original startup source changed");
        JsonObject delivery = playback.getAsJsonObject("delivery");
        final String startupKeyId = GuestIdentityProtocol.text(delivery, "hls_key_id");
        final GuestIdentityJournal.Snapshot owner = snapshot;
        final String startupAccess = GuestIdentityProtocol.text(playback.getAsJsonObject("playback_access"), "token");
        return keyId -> {
            // Only the key id named in the installed delivery may be requested.
            if (!startupKeyId.equals(keyId)) throw new IOException("Invalid startup key");
            currentHlsOwner(owner);
            try (GuestIdentityClient transport = client(startupAccess, () -> currentHlsOwner(owner))) {
                startupHlsRequests.add(transport);
                try {
                    if (hlsFragmentsRetired) throw new IOException("Startup source retired");
                    JsonObject body = GuestIdentityProtocol.object("playback_session_id", pbs, "key_id", keyId);
                    byte[] key = decodeHls(transport.executeAction("HLS_KEY", body), true);
                    try {
                        currentHlsOwner(owner);
                        return key;
                    } catch (Exception retired) {
                        Arrays.fill(key, (byte) 0);
                        throw retired;
                    }
                } finally {
                    startupHlsRequests.remove(transport);
                }
            }
        };
    }

    /**
     * The body is validated once, here; each read sends it unchanged under the captured token and
     * snapshot.
     */
    public synchronized StartupProgressReader startupProgressReader(JsonObject session, JsonElement localCandidate) throws Exception {
        current();
        final String pbs = GuestIdentityProtocol.text(session, "playback_session_id");
        final JsonObject original = installedPlayback(pbs);
        if (!original.equals(session) || hlsFragmentsRetired) throw new IOException("Original progress source changed");
        final JsonObject body = GuestIdentityProtocol.object("playback_session_id", pbs, "local_candidate", localCandidate);
        GuestIdentityProtocol.validate(GuestIdentityProtocol.action("PLAYBACK_PROGRESS").request, body);
        final GuestIdentityJournal.Snapshot owner = snapshot;
        final String access = GuestIdentityProtocol.text(original.getAsJsonObject("playback_access"), "token");
        return () -> {
            currentHlsOwner(owner);
            try (GuestIdentityClient transport = client(access, () -> currentHlsOwner(owner))) {
                startupHlsRequests.add(transport);
                try {
                    if (hlsFragmentsRetired) throw new IOException("Original progress source retired");
                    JsonObject result = transport.executeAction("PLAYBACK_PROGRESS", body);
                    currentHlsOwner(owner);
                    return result;
                } finally {
                    startupHlsRequests.remove(transport);
                }
            }
        };
    }

    /**
     * Prefetches the successor episode's data through the single nextHlsPrefetch slot. Only the
     * capture runs under the instance monitor; the request runs outside it and can be cancelled by
     * beginHlsControl until the response opens.
     */
    public JsonObject prefetchNextHls(String pbs, String successorId, int segmentIndex, HlsSegmentPrefetch.Cancellation prefetch) throws Exception {
        if (hlsControlPending.get() != 0) return null;
        GuestIdentityClient client;
        synchronized (this) {
            JsonObject playback = hlsPlayback(pbs);
            // Requires the mounted MAY_PLAY retirement for this playback.
            checkMountedHlsPlayback(pbs);
            GuestIdentityJournal.Snapshot owner = snapshot;
            client = client(GuestIdentityProtocol.text(playback.getAsJsonObject("playback_access"), "token"), () -> currentHlsOwner(owner));
        }
        try {
            try (GuestIdentityClient transport = client) {
                if (!nextHlsPrefetch.compareAndSet(null, transport) || hlsFragmentsRetired) {
                    throw new IOException("HLS source retired or busy");
                }
                // The cancellation closes the transport, aborting the open.
                prefetch.attach(transport::close);
                hlsPrefetchOpening.add(prefetch);
                GuestIdentityClient.PendingResponse pending;
                try {
                    // Checked again after registering, so a control call racing the registration
                    // still stops the open.
                    if (hlsControlPending.get() != 0) return null;
                    pending = transport.openNextHls(GuestIdentityProtocol.object(
                        "playback_session_id", pbs,
                        "next_episode_id", successorId,
                        "segment_index", segmentIndex
                    ));
                } finally {
                    hlsPrefetchOpening.remove(prefetch);
                }
                try (GuestIdentityClient.PendingResponse response = pending) {
                    JsonObject result = response.read();
                    // The result is returned only if media reads and the mounted playback are both
                    // still current.
                    currentMediaRead();
                    checkMountedHlsPlayback(pbs);
                    return result;
                }
            }
        } finally {
            // Clears the slot only if this call still holds it.
            nextHlsPrefetch.compareAndSet(client, null);
        }
    }

    /**
     * Counter first, then cancellation, so a prefetch registering afterwards sees the counter.
     */
    public void beginHlsControl() {
        hlsControlPending.incrementAndGet();
        for (HlsSegmentPrefetch.Cancellation opening : hlsPrefetchOpening) opening.cancel();
    }

    public void endHlsControl() {
        // Must pair with beginHlsControl; prefetches resume once the count returns to zero.
        hlsControlPending.decrementAndGet();
    }

    /**
     * Retry loop around one segment download; the token and owner snapshot are re-read under
     * stateLock on each attempt, and the mounted playback must still be MAY_PLAY.
     */
    private byte[] readHlsFragment(String pbs, JsonObject body, HlsSegmentPrefetch.Cancellation prefetch, int startupHlsBufferRemainingBytes) throws Exception {
        HlsReadRetry retry = new HlsReadRetry();
        while (true) {
            GuestIdentityClient client;
            final String attemptedAccess;
            synchronized (stateLock) {
                JsonObject playback = hlsPlayback(pbs);
                checkMountedHlsPlayback(pbs);
                attemptedAccess = GuestIdentityProtocol.text(playback.getAsJsonObject("playback_access"), "token");
                retry.checkAccess(attemptedAccess);
                GuestIdentityJournal.Snapshot attemptedOwner = snapshot;
                client = client(attemptedAccess, () -> currentHlsOwner(attemptedOwner));
            }
            try {
                byte[] bytes = readHlsFragment(body, pbs, prefetch, startupHlsBufferRemainingBytes, client);
                // Debug builds log how many tokens were rejected before success.
                if (BuildConfig.DEBUG && !retry.rejectedAccesses.isEmpty()) Log.i("GuestHlsDownload", "foreground_access_rotations=" + retry.rejectedAccesses.size());
                return bytes;
            } catch (GuestIdentityClient.Failure failure) {
                // A cancelled prefetch is not retried.
                if ((prefetch != null && prefetch.cancelled()) || Thread.currentThread().isInterrupted() || hlsFragmentsRetired || closed) throw failure;
                retry.record(failure, attemptedAccess);
                if (HlsReadRetry.isAccessRotationFailure(failure)) awaitAccessRotation(pbs, attemptedAccess);
            }
        }
    }

    /**
     * Registers the transport as a prefetch or as the single foreground download, downloads with
     * the given bound, and returns bytes only if media reads and the mounted playback are still
     * current.
     */
    private byte[] readHlsFragment(JsonObject body, String pbs, HlsSegmentPrefetch.Cancellation prefetch, int startupHlsBufferRemainingBytes, GuestIdentityClient client) throws Exception {
        try (GuestIdentityClient transport = client) {
            if (prefetch != null) {
                hlsPrefetch.add(transport);
                prefetch.attach(transport::close);
                hlsPrefetchOpening.add(prefetch);
            } else if (!hlsFragment.compareAndSet(null, transport)) {
                throw new IOException("Foreground HLS source busy");
            }
            if (hlsFragmentsRetired) throw new IOException("HLS source retired");
            // A prefetch whose control began after it was registered returns null instead of
            // downloading.
            if (prefetch != null && hlsControlPending.get() != 0) return null;
            // For prefetches the client is given callbacks that drop the cancellation from
            // hlsPrefetchOpening and report near completion; foreground reads pass none.
            byte[] bytes = transport.downloadHlsFragment(
                body,
                startupHlsBufferRemainingBytes,
                prefetch == null ? null : () -> hlsPrefetchOpening.remove(prefetch),
                prefetch == null ? null : prefetch::nearingCompletion
            );
            try {
                currentMediaRead();
                checkMountedHlsPlayback(pbs);
                return bytes;
            } catch (Exception retired) {
                Arrays.fill(bytes, (byte) 0);
                throw retired;
            }
        } finally {
            // Releases only the slot or set entry this call took.
            if (prefetch == null) hlsFragment.compareAndSet(client, null);
            else {
                hlsPrefetchOpening.remove(prefetch);
                hlsPrefetch.remove(client);
            }
        }
    }

    /**
     * Checks the read-only source against the snapshot captured for the request rather than the
     * live one; HLS retirement fails it too.
     */
    private void currentHlsOwner(GuestIdentityJournal.Snapshot attempt) throws Exception {
        checkMember();
        if (hlsFragmentsRetired || !journal.currentReadOnlyQuery(attempt)) throw new IOException("Original HLS owner retired");
        checkMember();
    }

    /**
     * Media reads require a MAY_PLAY retirement barrier naming this playback; any other state or
     * playback fails.
     */
    private void checkMountedHlsPlayback(String pbs) throws IOException {
        synchronized (stateLock) {
            JsonObject current = identity();
            JsonObject retirement = current == null ? null : current.getAsJsonObject("playback_retirement");
            if (hlsFragmentsRetired || retirement == null || !"MAY_PLAY".equals(GuestIdentityProtocol.text(retirement, "state")) || !pbs.equals(GuestIdentityProtocol.text(retirement, "playback_session_id"))) throw new IOException("Original mounted HLS source retired");
        }
    }

    public static byte[] decodeHlsKey(JsonObject result) throws IOException {
        // A decode that is not exactly 16 bytes is zeroed before failing.
        byte[] key = CanonicalMediaBase64.decode(GuestIdentityProtocol.text(result, "data_base64"), 16);
        if (key.length != 16) {
            Arrays.fill(key, (byte) 0);
            throw new IOException("HLS key unavailable");
        }
        return key;
    }

    private static byte[] decodeHls(JsonObject result, boolean key) throws IOException {
        return key ? decodeHlsKey(result) : CanonicalMediaBase64.decode(GuestIdentityProtocol.text(result, "data_base64"), 67108880);
    }

    /**
     * Sets the flag before closing, so readers woken or aborted see it and do not retry; waiters
     * in awaitAccessRotation are woken at once.
     */
    public void retireHlsFragments() {
        hlsFragmentsRetired = true;
        synchronized (accessSignal) {
            accessSignal.notifyAll();
        }
        for (GuestIdentityClient request : startupHlsRequests) request.close();
        for (GuestIdentityClient request : hlsRequests) request.close();
        GuestIdentityClient active = hlsFragment.get();
        if (active != null) active.close();
        for (GuestIdentityClient request : hlsPrefetch) request.close();
        GuestIdentityClient pending = nextHlsPrefetch.get();
        if (pending != null) pending.close();
    }

    /**
     * Requests a Widevine license through a journaled LICENSE command for the playback, sent with
     * its access token.
     */
    public synchronized JsonObject license(JsonObject original, byte[] challenge) throws Exception {
        JsonObject body = GuestIdentityProtocol.object(
                "playback_session_id", GuestIdentityProtocol.text(original, "playback_session_id"),
                "request_id", GuestIdentityProtocol.random("PLK"), "drm_type", "WIDEVINE",
                "challenge_base64", Base64.encodeToString(challenge, Base64.NO_WRAP));
        JsonObject pendingLicense = pending(label("LICENSE:" + GuestIdentityProtocol.text(original, "playback_session_id")));
        // A pending license row must carry the same challenge; a new challenge waits for recovery
        // rather than replacing it.
        if (pendingLicense != null && !GuestIdentityProtocol.text(pendingLicense.getAsJsonObject("body"), "challenge_base64")
                .equals(GuestIdentityProtocol.text(body, "challenge_base64"))) throw new Pending();
        return command("LICENSE:" + GuestIdentityProtocol.text(original, "playback_session_id"), "LICENSE", body,
                "LICENSE_RECEIPT", GuestIdentityProtocol.object("playback_session_id",
                        GuestIdentityProtocol.text(original, "playback_session_id"), "request_id", GuestIdentityProtocol.text(body, "request_id")),
                GuestIdentityProtocol.text(original.getAsJsonObject("playback_access"), "token"));
    }

    public synchronized boolean pendingPlaybackAuthorization(String episode) throws Exception {
        current();
        // Episode ids outside the 1 to 48 character set wait for recovery instead of building a
        // label.
        if (episode == null || !episode.matches("[A-Za-z0-9_-]{1,48}")) throw new Pending();
        boolean found = pending(label("AUTHORIZE:" + episode)) != null; current(); return found;
    }

    public synchronized boolean unconfirmedCommands() throws Exception {
        current();
        // Parses as (identity has a playback retirement) or (an own unconfirmed row exists), since
        // && binds tighter than ||.
        boolean pending = identity() != null && identity().has("playback_retirement") || retainedUnconfirmedCommands();
        current();
        return pending;
    }

    /**
     * True for any frozen, handed-off or merged owner, any row stored under a key other than its
     * own, and any unfinished own row that is not a local playback action.
     */
    public synchronized boolean hasNonPlaybackUnconfirmedCommands() throws Exception {
        current();
        JsonObject owner = identity();
        if (owner != null && (owner.has("frozen") || owner.has("handoff_result") || owner.has("merge_result"))) {
            return true;
        }
        JsonObject root = snapshot.value();
        String prefix = label("");
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("commands").entrySet()) {
            JsonObject row = entry.getValue().getAsJsonObject();
            if (!entry.getKey().equals(GuestIdentityProtocol.text(row, "key"))) return true;
            String state = GuestIdentityProtocol.text(row, "state");
            if (!"CONFIRMED".equals(state) && !"REJECTED".equals(state)
                    && retainedForOwner(root, row, prefix)
                    && !isLocalPlaybackAction(GuestIdentityProtocol.text(row, "action"))) {
                return true;
            }
        }
        current();
        return false;
    }

    /**
     * True when any unfinished row belongs to the current owner; rows of archived merged guests
     * are ignored and any malformed row throws Pending.
     */
    private boolean retainedUnconfirmedCommands() throws Pending {
        JsonObject root = snapshot.value();
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("commands").entrySet()) {
            JsonObject row = entry.getValue().getAsJsonObject();
            if (!entry.getKey().equals(GuestIdentityProtocol.text(row, "key"))) {
                throw new Pending();
            }
            String state = GuestIdentityProtocol.text(row, "state");
            if (!"CONFIRMED".equals(state) && !"REJECTED".equals(state)
                    && retainedForOwner(root, row, label(""))) {
                return true;
            }
        }
        return false;
    }

    /** True if any retained unconfirmed command exists besides the original handoff and its single renewal/recovery. */
    private boolean unconfirmedExceptHandoff() throws Pending {
        JsonObject root = snapshot.value();
        JsonObject original = pending(label("HANDOFF"));
        String handoff = label("HANDOFF");
        int handoffCount = 0, renewalCount = 0, recoveryCount = 0;
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("commands").entrySet()) {
            JsonObject row = entry.getValue().getAsJsonObject();
            if (!entry.getKey().equals(GuestIdentityProtocol.text(row, "key"))) throw new Pending();
            String state = GuestIdentityProtocol.text(row, "state");
            if ("CONFIRMED".equals(state) || "REJECTED".equals(state)
                    || !retainedForOwner(root, row, label(""))) {
                continue;
            }
            if (handoff.equals(GuestIdentityProtocol.text(row, "label"))) {
                // Example: with two unfinished SESSION rows, the second fails the count check,
                // falls through the other branches and returns true.
                if (++handoffCount > 1 || !matchesOriginalHandoff(row)) return true;
            } else if (original != null && label("SESSION").equals(GuestIdentityProtocol.text(row, "label"))
                    && ++renewalCount == 1 && matchesHandoffRenewal(row, original)) {
                continue;
            } else if (original != null && label("SESSION_RECOVERY").equals(GuestIdentityProtocol.text(row, "label"))
                    && ++recoveryCount == 1 && matchesHandoffRecovery(row, original)) {
                continue;
            } else return true;
        }
        return false;
    }

    /**
     * True when renewal is a well-formed SESSION_RENEW row that expected the same session id and
     * revision as the handoff request; any malformed field gives false.
     */
    private boolean matchesHandoffRenewal(JsonObject renewal, JsonObject handoff) {
        try {
            boolean matched = false;
            if (!validHandoffShape(handoff)
                    || !label("SESSION").equals(GuestIdentityProtocol.text(renewal, "label"))
                    || !"SESSION_RENEW".equals(GuestIdentityProtocol.text(renewal, "action"))
                    || !"SESSION_RECEIPT".equals(GuestIdentityProtocol.text(renewal, "receipt"))) {
                return false;
            }
            if (!new HashSet<>(Arrays.asList("key", "label", "action", "body", "receipt", "receipt_body",
                    "state", "result", "locator_capability")).containsAll(renewal.keySet())) {
                return false;
            }
            JsonObject body = renewal.getAsJsonObject("body");
            JsonObject old = handoff.getAsJsonObject("body").getAsJsonObject("handoff");
            JsonObject receipt = renewal.getAsJsonObject("receipt_body");
            GuestIdentityProtocol.validate(GuestIdentityProtocol.action("SESSION_RENEW").request, body);
            GuestIdentityProtocol.validate(GuestIdentityProtocol.action("SESSION_RECEIPT").request, receipt);
            if (GuestIdentityProtocol.text(renewal, "key").equals(GuestIdentityProtocol.text(body, "idempotency_key"))
                    && GuestIdentityProtocol.text(body, "idempotency_key").equals(
                    GuestIdentityProtocol.text(receipt, "idempotency_key"))
                    && "SESSION_RENEW".equals(GuestIdentityProtocol.text(receipt, "operation"))
                    && GuestIdentityProtocol.text(old, "expected_session_id")
                    .equals(GuestIdentityProtocol.text(body, "expected_session_id"))
                    && GuestIdentityProtocol.text(old, "expected_session_revision")
                    .equals(GuestIdentityProtocol.text(body, "expected_session_revision"))) matched = true;
            return matched;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Gets a pending handoff a usable session after its expected session expired. With no renewal
     * yet, the expired session is renewed under journal; with one, it is read or replayed. An
     * EXPIRED result or an existing recovery leads to recoverReplacementSession;
     * finishHandoffRenewal installs the outcome.
     */
    private void recoverExpiredHandoffSession(JsonObject handoff) throws Exception {
        if (!matchesOriginalHandoff(handoff)) throw new Pending();
        JsonObject renewal = null;
        for (Map.Entry<String, JsonElement> entry : snapshot.value().getAsJsonObject("commands").entrySet()) {
            JsonObject row = entry.getValue().getAsJsonObject();
            // More than one live renewal for the handoff cannot be resolved automatically.
            if (!"REJECTED".equals(GuestIdentityProtocol.text(row, "state")) && matchesHandoffRenewal(row, handoff)) {
                if (renewal != null) throw new Pending();
                renewal = row;
            }
        }
        JsonObject before = call("SESSION_CURRENT", new JsonObject(), null);
        JsonObject session = before.get("session").isJsonNull() ? null : before.getAsJsonObject("session");
        JsonObject old = handoff.getAsJsonObject("body").getAsJsonObject("handoff");
        if (renewal == null) {
            // Without a renewal, only an expired server session that is the handoff's expected
            // session, with no handoff recorded, is renewed; otherwise nothing changes.
            if (session == null || !"EXPIRED".equals(GuestIdentityProtocol.text(session, "state"))
                    || GuestIdentityProtocol.nullable(before, "last_handoff_id") != null
                    || !GuestIdentityProtocol.text(old, "expected_session_id")
                    .equals(GuestIdentityProtocol.text(session, "session_id"))
                    || !GuestIdentityProtocol.text(old, "expected_session_revision")
                    .equals(GuestIdentityProtocol.text(session, "session_revision"))) return;
            PageUiLanguage.Choice language = PageUiLanguage.readOnWorker(app);
            Age admission = age(language.readable ? language.tag : "en-US");
            if (!admission.admitted) throw new Pending();
            JsonObject body = GuestIdentityProtocol.object("idempotency_key",
                    GuestIdentityProtocol.random("GCK"), "age_fact_id",
                    GuestIdentityProtocol.text(admission.fact, "age_fact_id"), "expected_session_id",
                    GuestIdentityProtocol.text(old, "expected_session_id"), "expected_session_revision",
                    GuestIdentityProtocol.text(old, "expected_session_revision"));
            JsonObject result = command("SESSION", "SESSION_RENEW", body, "SESSION_RECEIPT",
                    GuestIdentityProtocol.object("idempotency_key", GuestIdentityProtocol.text(body, "idempotency_key"),
                            "operation", "SESSION_RENEW"), null, true);
            if (!GuestIdentityProtocol.text(body, "idempotency_key").equals(GuestIdentityProtocol.text(result, "idempotency_key"))) {
                throw new Pending();
            }
            if ("EXPIRED".equals(GuestIdentityProtocol.text(result, "state"))) {
                JsonObject saved = snapshot.value().getAsJsonObject("commands").getAsJsonObject(
                        GuestIdentityProtocol.text(body, "idempotency_key"));
                result = recoverReplacementSession(handoff, saved, result);
            }
            finishHandoffRenewal(handoff, result);
            return;
        }
        // A confirmed renewal is re-read by receipt; an unfinished one is replayed with expired
        // receipts accepted.
        JsonObject result = "CONFIRMED".equals(GuestIdentityProtocol.text(renewal, "state"))
                ? call("SESSION_RECEIPT", renewal.getAsJsonObject("receipt_body"), null)
                : command("SESSION", "SESSION_RENEW", renewal.getAsJsonObject("body"), "SESSION_RECEIPT",
                renewal.getAsJsonObject("receipt_body"), null, true);
        String renewalKey = GuestIdentityProtocol.text(renewal, "key");
        if (!renewalKey.equals(GuestIdentityProtocol.text(result, "idempotency_key"))) {
            throw new Pending();
        }
        // The journal row is re-read after the call, since command may have saved a new state.
        JsonObject currentRenewal = snapshot.value().getAsJsonObject("commands").getAsJsonObject(renewalKey);
        if (currentRenewal == null || !renewalKey.equals(GuestIdentityProtocol.text(currentRenewal, "key"))
                || !matchesHandoffRenewal(currentRenewal, handoff)) {
            throw new Pending();
        }
        boolean recoveryExists = false;
        for (Map.Entry<String, JsonElement> entry : snapshot.value().getAsJsonObject("commands").entrySet()) {
            JsonObject row = entry.getValue().getAsJsonObject();
            if (!"REJECTED".equals(GuestIdentityProtocol.text(row, "state"))
                    && matchesHandoffRecovery(row, handoff)) {
                recoveryExists = true;
                break;
            }
        }
        if ("EXPIRED".equals(GuestIdentityProtocol.text(result, "state")) || recoveryExists) {
            result = recoverReplacementSession(handoff, currentRenewal, result);
        }
        finishHandoffRenewal(handoff, result);
    }

    /**
     * True for a well-formed SESSION_RECOVER row whose original_renewal equals the body of exactly
     * one confirmed renewal of this handoff.
     */
    private boolean matchesHandoffRecovery(JsonObject recovery, JsonObject handoff) {
        try {
            boolean matched = false;
            if (!validHandoffShape(handoff) || !label("SESSION_RECOVERY").equals(
                    GuestIdentityProtocol.text(recovery, "label"))
                    || !"SESSION_RECOVER".equals(GuestIdentityProtocol.text(recovery, "action"))
                    || !"SESSION_RECEIPT".equals(GuestIdentityProtocol.text(recovery, "receipt"))
                    || !new HashSet<>(Arrays.asList("key", "label", "action", "body", "receipt", "receipt_body",
                    "state", "result")).containsAll(recovery.keySet())) return false;
            JsonObject body = recovery.getAsJsonObject("body");
            JsonObject receipt = recovery.getAsJsonObject("receipt_body");
            GuestIdentityProtocol.validate(GuestIdentityProtocol.action("SESSION_RECOVER").request, body);
            GuestIdentityProtocol.validate(GuestIdentityProtocol.action("SESSION_RECEIPT").request, receipt);
            if (!GuestIdentityProtocol.text(recovery, "key").equals(GuestIdentityProtocol.text(body, "idempotency_key"))
                    || !GuestIdentityProtocol.text(recovery, "key").equals(
                    GuestIdentityProtocol.text(receipt, "idempotency_key")) || !"SESSION_RECOVER".equals(
                    GuestIdentityProtocol.text(receipt, "operation"))) return false;
            int count = 0;
            for (Map.Entry<String, JsonElement> entry : snapshot.value().getAsJsonObject("commands").entrySet()) {
                JsonObject row = entry.getValue().getAsJsonObject();
                if ("CONFIRMED".equals(GuestIdentityProtocol.text(row, "state")) && matchesHandoffRenewal(row, handoff)
                        && row.getAsJsonObject("body").equals(body.getAsJsonObject("original_renewal"))) ++count;
            }
            if (count == 1) matched = true;
            return matched;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Replaces a renewal that came back expired with a SESSION_RECOVER. Pins the locator
     * capability on the renewal row, resolves any pending recovery by receipt, else looks for a
     * confirmed recovery of the server's current session, and finally sends a new or pending
     * recovery signed with that session.
     */
    private JsonObject recoverReplacementSession(
            JsonObject command,
            JsonObject renewal,
            JsonObject anchor
    ) throws Exception {
        if (!matchesHandoffRenewal(renewal, command) ||
                !"CONFIRMED".equals(GuestIdentityProtocol.text(renewal,
                        "state")) ||
                !GuestIdentityProtocol.text(renewal, "key").equals(
                        GuestIdentityProtocol.text(anchor, "idempotency_key"))) {
            throw new Pending();
        }
        JsonObject renewalBody = renewal.getAsJsonObject("body");
        JsonObject identity = identity();
        JsonObject localSession = identity.getAsJsonObject("session");
        String locatorCapability = GuestIdentityProtocol.nullable(renewal,
                "locator_capability");
        // The locator is recorded only while the stored session is still the one the renewal
        // expected.
        if (locatorCapability == null) {
            if (!GuestIdentityProtocol.text(renewalBody,
                    "expected_session_id").equals(GuestIdentityProtocol.text(
                    localSession, "session_id")) ||
                    !GuestIdentityProtocol.text(renewalBody,
                            "expected_session_revision").equals(
                            GuestIdentityProtocol.text(localSession,
                                    "session_revision")) ||
                    GuestIdentityProtocol.nullable(identity,
                            "capability") == null) {
                throw new Pending();
            }
            renewal.addProperty("locator_capability",
                    GuestIdentityProtocol.text(identity, "capability"));
            commandSave(renewal);
            locatorCapability = GuestIdentityProtocol.text(renewal,
                    "locator_capability");
        }
        // The locator must still equal the stored capability, and the stored session must be the
        // renewal's expected one.
        if (!Objects.equals(locatorCapability,
                GuestIdentityProtocol.nullable(identity, "capability")) ||
                !GuestIdentityProtocol.text(renewalBody,
                        "expected_session_id").equals(GuestIdentityProtocol.text(
                        localSession, "session_id")) ||
                !GuestIdentityProtocol.text(renewalBody,
                        "expected_session_revision").equals(
                        GuestIdentityProtocol.text(localSession,
                                "session_revision"))) {
            throw new Pending();
        }
        JsonObject recovery = pending(label("SESSION_RECOVERY"));
        JsonObject recoveryProof = null;
        if (recovery != null) {
            if (!matchesHandoffRecovery(recovery, command) ||
                    !renewalBody.equals(recovery.getAsJsonObject(
                            "body").getAsJsonObject("original_renewal"))) {
                throw new Pending();
            }
            try {
                recoveryProof = call("SESSION_RECEIPT",
                        recovery.getAsJsonObject("receipt_body"), null);
            } catch (GuestIdentityClient.Failure proof) {
                // REJECTED with 11304 or 10390 leaves recoveryProof null and the recovery is
                // resent below; other failures propagate.
                if (proof.kind != GuestIdentityClient.Kind.REJECTED ||
                        proof.code != 11304 && proof.code != 10390) {
                    throw proof;
                }
            }
            if (recoveryProof != null &&
                    !GuestIdentityProtocol.text(recovery, "key").equals(
                            GuestIdentityProtocol.text(recoveryProof,
                                    "idempotency_key"))) {
                throw new Pending();
            }
            if (recoveryProof != null) {
                if (!"PENDING_REDIS".equals(GuestIdentityProtocol.text(
                        recoveryProof, "state"))) {
                    recovery.addProperty("state", "CONFIRMED");
                    recovery.add("result", recoveryProof);
                    commandSave(recovery);
                    // A confirmed recovery whose session expired is not final; recovery becomes
                    // null and a new one is built.
                    if (!"EXPIRED".equals(GuestIdentityProtocol.text(
                            recoveryProof, "state"))) {
                        return recoveryProof;
                    }
                    recovery = null;
                }
            }
        }
        JsonObject current = call("SESSION_CURRENT", new JsonObject(), null);
        if (current.get("session").isJsonNull()) {
            throw new Pending();
        }
        JsonObject currentSession = current.getAsJsonObject("session");
        if (recovery == null) {
            // The renewal's own expired session counts only if it is still the server's session.
            boolean anchorExpired = "EXPIRED".equals(GuestIdentityProtocol.text(
                    anchor, "state")) && anchor.getAsJsonObject(
                    "session").equals(currentSession);
            for (Map.Entry<String, JsonElement> entry : snapshot.value().getAsJsonObject("commands")
                    .entrySet()) {
                JsonObject candidate = entry.getValue().getAsJsonObject();
                if (!"CONFIRMED".equals(GuestIdentityProtocol.text(
                        candidate, "state")) ||
                        !matchesHandoffRecovery(candidate, command)) {
                    continue;
                }
                JsonObject proof = call("SESSION_RECEIPT",
                        candidate.getAsJsonObject("receipt_body"), null);
                if (!GuestIdentityProtocol.text(candidate, "key").equals(
                        GuestIdentityProtocol.text(proof,
                                "idempotency_key"))) {
                    throw new Pending();
                }
                // A confirmed recovery of the server's current session: ACTIVE is returned as is,
                // EXPIRED allows a new recovery.
                if (proof.getAsJsonObject("session").equals(currentSession)) {
                    if ("ACTIVE".equals(GuestIdentityProtocol.text(
                            proof, "state"))) {
                        return proof;
                    }
                    if ("EXPIRED".equals(GuestIdentityProtocol.text(
                            proof, "state"))) {
                        anchorExpired = true;
                    }
                }
            }
            // A new recovery needs the server session EXPIRED with no handoff recorded, and
            // evidence that this chain produced it.
            if (!"EXPIRED".equals(GuestIdentityProtocol.text(
                    currentSession, "state")) ||
                    GuestIdentityProtocol.nullable(current, "last_handoff_id") != null) {
                throw new Pending();
            }
            if (!anchorExpired) {
                throw new Pending();
            }
            PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(app);
            Age age = age(choice.readable ? choice.tag : "en-US");
            if (!age.admitted) {
                throw new Pending();
            }
            String key = GuestIdentityProtocol.random("GCK");
            recovery = GuestIdentityProtocol.object(
                    "key", key, "label", label("SESSION_RECOVERY"),
                    "action", "SESSION_RECOVER", "body", GuestIdentityProtocol.object(
                            "idempotency_key", key,
                            "age_fact_id", GuestIdentityProtocol.text(age.fact, "age_fact_id"),
                            "expected_session_id", GuestIdentityProtocol.text(currentSession, "session_id"),
                            "expected_session_revision",
                            GuestIdentityProtocol.text(currentSession, "session_revision"),
                            "original_renewal", renewalBody),
                    "receipt", "SESSION_RECEIPT", "receipt_body", GuestIdentityProtocol.object(
                            "idempotency_key", key, "operation", "SESSION_RECOVER"),
                    "state", "PENDING");
            // Saved before sending, like other journaled commands.
            commandSave(recovery);
        } else if (recoveryProof != null) {
            // A pending recovery whose proof is PENDING_REDIS must have no capability yet and
            // describe the server's current session.
            if (!"PENDING_REDIS".equals(GuestIdentityProtocol.text(
                    recoveryProof, "state")) ||
                    !recoveryProof.get("capability").isJsonNull() ||
                    !recoveryProof.getAsJsonObject("session").equals(currentSession)) {
                throw new Pending();
            }
        } else if (!GuestIdentityProtocol.text(recovery.getAsJsonObject("body"),
                        "expected_session_id").equals(GuestIdentityProtocol.text(
                        currentSession, "session_id")) ||
                !GuestIdentityProtocol.text(recovery.getAsJsonObject("body"),
                        "expected_session_revision").equals(
                        GuestIdentityProtocol.text(currentSession,
                                "session_revision"))) {
            // A recovery with no proof must still expect the server's current session id and
            // revision.
            throw new Pending();
        }
        // Signed with the server's current session, since the stored one is the expired original.
        try (GuestIdentityClient client =
                     client(null, this::current, currentSession)) {
            active = client;
            JsonObject result = client.executeAction("SESSION_RECOVER",
                    recovery.getAsJsonObject("body"));
            current();
            if (!GuestIdentityProtocol.text(recovery, "key").equals(
                    GuestIdentityProtocol.text(result, "idempotency_key"))) {
                throw new Pending();
            }
            recovery.addProperty("state",
                    "PENDING_REDIS".equals(GuestIdentityProtocol.text(
                            result, "state")) ? "UNKNOWN" : "CONFIRMED");
            recovery.add("result", result);
            commandSave(recovery);
            return result;
        } catch (Exception failure) {
            // The outcome on the server is unknown; record that on a best-effort basis.
            try {
                current();
                recovery.addProperty("state", "UNKNOWN");
                commandSave(recovery);
            } catch (Exception ignored) {
            }
            throw failure;
        } finally {
            active = null;
        }
    }

    /**
     * Installs an active renewed session for a pending handoff. The renewed session must differ in
     * both id and revision from the one the handoff expected, the server must report it with no
     * handoff, and the stored handoff row must be unchanged; then that row is marked REJECTED and
     * renewal locators are dropped, in one save.
     */
    private void finishHandoffRenewal(
            JsonObject command,
            JsonObject result) throws Exception {
        if (!"ACTIVE".equals(GuestIdentityProtocol.text(result, "state")) ||
                result.get("capability").isJsonNull()) {
            throw new Pending();
        }
        JsonObject renewed = result.getAsJsonObject("session");
        JsonObject oldHandoff = command.getAsJsonObject("body").getAsJsonObject(
                "handoff");
        if (GuestIdentityProtocol.text(oldHandoff, "expected_session_id").equals(
                GuestIdentityProtocol.text(renewed, "session_id")) ||
                GuestIdentityProtocol.text(oldHandoff,
                        "expected_session_revision").equals(
                        GuestIdentityProtocol.text(renewed,
                                "session_revision"))) {
            throw new Pending();
        }
        JsonObject read = call("SESSION_CURRENT", new JsonObject(), null);
        if (read.get("session").isJsonNull() ||
                !renewed.equals(read.getAsJsonObject("session")) ||
                GuestIdentityProtocol.nullable(read,
                        "last_handoff_id") != null) {
            throw new Pending();
        }
        JsonObject value = snapshot.value();
        JsonObject values = value.getAsJsonObject("identity");
        JsonObject commands = value.getAsJsonObject("commands");
        JsonObject stored = commands.getAsJsonObject(GuestIdentityProtocol.text(
                command, "key"));
        if (stored == null || !stored.equals(command) ||
                !matchesOriginalHandoff(stored)) {
            throw new Pending();
        }
        values.add("session", renewed.deepCopy());
        values.add("capability", result.get("capability").deepCopy());
        stored.addProperty("state", "REJECTED");
        for (Map.Entry<String, JsonElement> entry : commands.entrySet()) {
            JsonObject candidate = entry.getValue().getAsJsonObject();
            if (matchesHandoffRenewal(candidate, command)) {
                candidate.remove("locator_capability");
            }
        }
        save(value);
    }

    /**
     * True when the handoff row is well formed and either expects the stored session directly, or
     * exactly one confirmed renewal of it produced the stored session with the stored capability.
     */
    private boolean matchesOriginalHandoff(
            JsonObject command) throws Pending {
        if (!validHandoffShape(command)) return false;
        JsonObject values = identity();
        JsonObject handoff = command.getAsJsonObject("body")
                .getAsJsonObject("handoff");
        JsonObject session = values.getAsJsonObject("session");
        if (GuestIdentityProtocol.text(session, "session_id").equals(
                GuestIdentityProtocol.text(handoff,
                        "expected_session_id")) &&
                GuestIdentityProtocol.text(session,
                        "session_revision").equals(
                        GuestIdentityProtocol.text(handoff,
                                "expected_session_revision"))) return true;
        int confirmed = 0;
        for (Map.Entry<String, JsonElement> entry : snapshot.value()
                .getAsJsonObject("commands").entrySet()) {
            JsonObject candidate = entry.getValue().getAsJsonObject();
            if (!"CONFIRMED".equals(GuestIdentityProtocol.text(
                    candidate, "state")) ||
                    !matchesHandoffRenewal(candidate, command) ||
                    !candidate.has("result")) continue;
            JsonObject result = candidate.getAsJsonObject("result");
            if ("ACTIVE".equals(GuestIdentityProtocol.nullable(result,
                    "state")) && result.has("session") &&
                    session.equals(result.getAsJsonObject("session")) &&
                    GuestIdentityProtocol.nullable(values,
                            "capability") != null &&
                    Objects.equals(GuestIdentityProtocol.nullable(values,
                                    "capability"),
                            GuestIdentityProtocol.nullable(result,
                                    "capability"))) {
                confirmed++;
            }
        }
        return confirmed == 1;
    }

    /**
     * Checks the row only against a frozen identity with a session: allowed fields, PENDING or
     * UNKNOWN state, the handoff action and receipt with an empty receipt body, and a key and
     * hashes matching the frozen context. Parse errors give false.
     */
    private boolean validHandoffShape(
            JsonObject command) throws Pending {
        try {
            JsonObject values = identity();
            if (values == null || !values.has("frozen") ||
                    !values.has("session")) return false;
            if (!new HashSet<>(Arrays.asList("key", "label", "action", "body",
                    "receipt", "receipt_body", "state", "result")).containsAll(
                    command.keySet()) ||
                    !Arrays.asList("PENDING", "UNKNOWN").contains(
                            GuestIdentityProtocol.text(command, "state")) ||
                    !"CONTEXT_HANDOFF_PREPARE".equals(
                            GuestIdentityProtocol.text(command, "action")) ||
                    !"HANDOFF_RECEIPT".equals(GuestIdentityProtocol.text(
                            command, "receipt")) ||
                    command.getAsJsonObject("receipt_body").size() != 0) return false;
            JsonObject body = command.getAsJsonObject("body");
            GuestIdentityProtocol.validate(
                    GuestIdentityProtocol.action(
                            "CONTEXT_HANDOFF_PREPARE").request,
                    body);
            JsonObject handoff = body.getAsJsonObject("handoff");
            JsonObject frozen = values.getAsJsonObject("frozen");
            String commandKey = GuestIdentityProtocol.text(command, "key");
            return commandKey.equals(GuestIdentityProtocol.text(
                    handoff, "idempotency_key")) &&
                    GuestLocalContext.progressHash(frozen).equals(
                            GuestIdentityProtocol.text(handoff,
                                    "local_progress_sha256")) &&
                    GuestLocalContext.contextHash(frozen).equals(
                            GuestIdentityProtocol.text(body,
                                    "context_sha256"));
        } catch (Exception malformed) {
            return false;
        }
    }

    public boolean retirementEpochCurrentInMemory() {
        // Only instances built with no member and no native identity qualify, and only while the
        // pair revision is unchanged.
        return member == null && nativeIdentity == null &&
                memberRevision == SessionPairChanges.revision();
    }

    public GuestAdmissionTracker.RetirementOwnerScope
    retirementOwnerScopeInMemory() {
        // Outside that epoch the scope is UNKNOWN rather than a guess.
        if (!retirementEpochCurrentInMemory()) {
            return GuestAdmissionTracker.RetirementOwnerScope.UNKNOWN;
        }
        return journal.retirementOwnerScopeInMemory(snapshot);
    }

    public boolean retirementOwnerCurrentInMemory() {
        return retirementOwnerScopeInMemory() ==
                GuestAdmissionTracker.RetirementOwnerScope.CURRENT;
    }

    /**
     * Returns a supplier frozen on the owner and revision captured now; outside the epoch it
     * always answers false.
     */
    public BooleanSupplier playbackDisplayOwnerFence() {
        if (!retirementEpochCurrentInMemory()) return () -> false;
        GuestAdmissionTracker.PlaybackDisplayOwner owner =
                journal.capturePlaybackDisplayOwner(snapshot);
        long revision = memberRevision;
        return () -> revision == SessionPairChanges.revision() &&
                GuestIdentityJournal.playbackDisplayOwnerCurrent(owner);
    }

    /**
     * Succeeds only on a closed instance whose retirement owner is current, with no stored member,
     * an unchanged journal and no own unfinished rows; otherwise throws Pending.
     */
    public synchronized void confirmRetiredCommands() throws Exception {
        GuestIdentityJournal.worker();
        if (!closed || !retirementOwnerCurrentInMemory() ||
                members.read() != null || !journal.current(snapshot) ||
                retainedUnconfirmedCommands()) throw new Pending();
    }

    /**
     * Settles a playback retirement barrier once the playback has expired on the server clock.
     * Returns false when there is no barrier, the episode differs, or the playback has not expired
     * yet.
     */
    public synchronized boolean recoverExpiredPlaybackRetirement(
            String episodeId
    ) throws Exception {
        current();
        JsonObject identity = identity();
        if (isUser() || identity == null ||
                !identity.has("playback_retirement")) return false;
        if (identity.has("frozen") || identity.has("handoff_result") ||
                identity.has("merge_result")) throw new Pending();
        JsonObject retirement = identity.getAsJsonObject(
                "playback_retirement");
        // A given episode must be the one the barrier names; otherwise false.
        if (episodeId != null && !episodeId.equals(
                GuestIdentityProtocol.text(retirement, "episode_id"))) return false;
        String playbackSessionId = GuestIdentityProtocol.text(
                retirement, "playback_session_id");
        JsonObject original = installedPlayback(playbackSessionId);
        JsonObject current = call(
                "SESSION_CURRENT", new JsonObject(), null);
        // Example: as_of 10:00 with expires_at 10:05 returns false; as_of 10:05 proceeds.
        if (GuestIdentityProtocol.time(
                GuestIdentityProtocol.text(current, "as_of")) <
                GuestIdentityProtocol.time(
                        GuestIdentityProtocol.text(original, "expires_at"))) {
            return false;
        }
        GuestExpiredPlaybackRetirement recovery =
                GuestExpiredPlaybackRetirement.select(
                        snapshot.value(), retirement, original, label(""));
        JsonObject query = recovery.query;
        JsonObject result = null;
        if (query != null) {
            // The pulse result query is sent only when the selection asks for one.
            result = call("PLAYBACK_PULSE_RESULT", query, null);
        }
        JsonObject value = snapshot.value();
        recovery.settle(value, retirement, original, result);
        save(value);
        return true;
    }

    public synchronized void reconcilePlaybackForRestart(
            String episodeId,
            String playbackSessionId) throws Exception {
        current();
        JsonObject identity = identity();
        if (isUser() || identity == null ||
                !identity.has("playback_retirement")) return;
        JsonObject retirement = identity.getAsJsonObject(
                "playback_retirement");
        // An empty playbackSessionId matches any playback of that episode.
        if (!episodeId.equals(GuestIdentityProtocol.text(
                retirement, "episode_id")) ||
                !playbackSessionId.isEmpty() && !playbackSessionId.equals(
                        GuestIdentityProtocol.text(
                                retirement, "playback_session_id"))) {
            throw new Pending();
        }
        reconcileInterruptedPlayback();
    }

    /**
     * Clears an interrupted playback: an expired barrier is settled, otherwise the last pulse is
     * restored and the final retirement recovered; any failure there is reduced to a current()
     * check, after which clearInterruptedPlaybackBarrier may drop the barrier and reject pending
     * playback rows.
     */
    public synchronized void reconcileInterruptedPlayback() throws Exception {
        current();
        JsonObject identity = identity();
        if (isUser() || identity == null) return;
        if (identity.has("frozen") || identity.has("handoff_result") ||
                identity.has("merge_result")) return;
        if (identity.has("playback_retirement")) {
            try {
                if (!recoverExpiredPlaybackRetirement(null)) {
                    JsonObject locked = identity();
                    if (locked != null && locked.has("playback_retirement")) {
                        String playbackSessionId = GuestIdentityProtocol.text(
                                locked.getAsJsonObject("playback_retirement"),
                                "playback_session_id");
                        JsonObject original = installedPlayback(playbackSessionId);
                        GuestPlaybackWorkspaceProgress.Pulse proof =
                                GuestPlaybackWorkspaceProgress.restore(
                                        this, original, true);
                        JsonObject refreshed = installedPlayback(playbackSessionId);
                        recoverFinalPlaybackRetirement(
                                refreshed,
                                proof.sequence, proof.started);
                    }
                }
            } catch (Exception ignored) {
                // The failure is absorbed; current() still throws if the instance has retired.
                current();
            }
        }
        JsonObject value = snapshot.value();
        if (clearInterruptedPlaybackBarrier(
                value, label(""))) save(value);
    }

    private static boolean isLocalPlaybackAction(String action) {
        // Actions that only affect a playback; these are the rows clearInterruptedPlaybackBarrier
        // may reject.
        return "PLAYBACK_AUTHORIZE".equals(action) ||
                "PLAYBACK_START".equals(action) ||
                "PLAYBACK_HEARTBEAT".equals(action) ||
                "LICENSE".equals(action) ||
                "PLAYBACK_REFRESH".equals(action);
    }

    /** Only an unfrozen owner whose pending own commands are all local playback is repairable. */
    static boolean clearInterruptedPlaybackBarrier(JsonObject root, String ownerPrefix) {
        // Any malformed root or row returns false without changes.
        if (root == null || !root.has("identity") || root.get("identity").isJsonNull()
                || !root.has("commands") || !root.get("commands").isJsonObject()) return false;
        JsonObject owner = root.getAsJsonObject("identity");
        if (owner.has("frozen") || owner.has("handoff_result")
                || owner.has("merge_result")) return false;
        JsonObject commands = root.getAsJsonObject("commands");
        List<JsonObject> pendingPlayback = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : commands.entrySet()) {
            if (!entry.getValue().isJsonObject()) return false;
            JsonObject row = entry.getValue().getAsJsonObject();
            final String key;
            final String state;
            final String action;
            try {
                key = GuestIdentityProtocol.text(row, "key");
                state = GuestIdentityProtocol.text(row, "state");
                action = GuestIdentityProtocol.text(row, "action");
            } catch (RuntimeException unsafe) {
                return false;
            }
            if (!entry.getKey().equals(key)) return false;
            if ("CONFIRMED".equals(state) || "REJECTED".equals(state)) continue;
            final boolean belongsToOwner;
            try {
                // Rows of archived merged guests are skipped; anything retainedForOwner rejects
                // stops the repair.
                belongsToOwner = retainedForOwner(root, row, ownerPrefix);
            } catch (Pending unsafe) {
                return false;
            }
            if (!belongsToOwner) continue;
            if (!isLocalPlaybackAction(action)) return false;
            pendingPlayback.add(row);
        }
        // Returns false when there was neither a barrier nor a pending playback row, so callers
        // save only on change.
        boolean hadRetirement = owner.has("playback_retirement");
        if (!hadRetirement && pendingPlayback.isEmpty()) return false;
        if (hadRetirement) owner.remove("playback_retirement");
        for (JsonObject row : pendingPlayback) {
            // Pending playback rows become REJECTED and lose any partial result.
            row.addProperty("state", "REJECTED");
            row.remove("result");
        }
        return true;
    }

    /**
     * Sets a PREPARED barrier for an installed playback before output starts. With recovery set,
     * an existing PREPARED or MAY_PLAY barrier for the same playback is accepted unchanged;
     * anything else throws Pending.
     */
    public synchronized void armPlaybackRetirement(
            JsonObject original,
            boolean recovery
    ) throws Exception {
        current();
        if (isUser() || original == null) throw new Pending();
        JsonObject installed = installedPlayback(GuestIdentityProtocol.text(
                original,
                "playback_session_id"
        ));
        JsonObject ownerIdentity = identity();
        if (ownerIdentity.has("frozen") || ownerIdentity.has("merge_result")) {
            throw new Pending();
        }
        // A playback with a queued completion cannot be armed again.
        if (GuestDeferredPlaybackCompletion
                .entries(ownerIdentity)
                .has(GuestIdentityProtocol.text(installed, "playback_session_id"))) {
            throw new Pending();
        }
        JsonObject barrier = GuestIdentityProtocol.object(
                "guest_id",
                GuestIdentityProtocol.text((JsonObject) ownerIdentity.get("registration"), "guest_id"),
                "session_id",
                GuestIdentityProtocol.text((JsonObject) ownerIdentity.get("session"), "session_id"),
                "playback_session_id",
                GuestIdentityProtocol.text(installed, "playback_session_id"),
                "episode_id",
                GuestIdentityProtocol.text(installed, "episode_id"),
                "content_version_id",
                GuestIdentityProtocol.text(installed, "content_version_id"),
                "state",
                "PREPARED"
        );
        if (ownerIdentity.has("playback_retirement")) {
            JsonObject prior = ownerIdentity.getAsJsonObject("playback_retirement");
            String state = GuestIdentityProtocol.text(prior, "state");
            // Compared with the state reset to PREPARED, so a MAY_PLAY barrier for the same
            // playback matches.
            JsonObject comparable = prior.deepCopy();
            comparable.addProperty("state", "PREPARED");
            if (!recovery
                    || (!"PREPARED".equals(state) && !"MAY_PLAY".equals(state))
                    || !barrier.equals(comparable)) {
                throw new Pending();
            }
            return;
        }
        putIdentity("playback_retirement", barrier);
    }

    /**
     * Moves the barrier from PREPARED to MAY_PLAY for the same playback; MAY_PLAY is left as it is
     * and any other state throws.
     */
    public synchronized void allowPlaybackOutput(JsonObject original) throws Exception {
        current();
        JsonObject ownerIdentity = identity();
        if (ownerIdentity == null || !ownerIdentity.has("playback_retirement")) throw new Pending();
        JsonObject barrier = ownerIdentity.getAsJsonObject("playback_retirement").deepCopy();
        if (!GuestIdentityProtocol.text(original, "playback_session_id")
                .equals(GuestIdentityProtocol.text(barrier, "playback_session_id"))) {
            throw new Pending();
        }
        String state = GuestIdentityProtocol.text(barrier, "state");
        if ("MAY_PLAY".equals(state)) return;
        if (!"PREPARED".equals(state)) throw new Pending();
        barrier.addProperty("state", "MAY_PLAY");
        putIdentity("playback_retirement", barrier);
    }

    public synchronized void clearPreparedRetirement() throws Exception {
        // Without an expected playback id, the current barrier is cleared whichever playback it
        // names.
        clearPreparedRetirement(null);
    }

    /** The expected id rechecks authority immediately before a foreign-command scan. */
    public synchronized void clearPreparedRetirement(String expectedPBS) throws Exception {
        current();
        if (isUser()) throw new Pending();
        JsonObject root = snapshot.value();
        JsonObject owner = identity();
        if (owner == null || !owner.has("playback_retirement")) return;
        if (expectedPBS != null) {
            String current = GuestIdentityProtocol.text(
                    owner.getAsJsonObject("playback_retirement"),
                    "playback_session_id"
            );
            if (!expectedPBS.equals(current)) throw new Pending();
        }
        // Clears only when no own row is unfinished and the barrier is complete and drained.
        if (retainedUnconfirmedCommands() || !canClearDrainedPlaybackRetirement(root)) {
            throw new Pending();
        }
        root.getAsJsonObject("identity").remove("playback_retirement");
        save(root);
    }

    /**
     * A complete PREPARED/MAY_PLAY marker that matches the owner and its
     * installed playback row can be cleared only while no command is malformed,
     * is a pulse of that playback, or starts or beats that playback.
     */
    static boolean canClearDrainedPlaybackRetirement(JsonObject root) {
        try {
            JsonObject owner = root.getAsJsonObject("identity");
            JsonObject marker = owner.getAsJsonObject("playback_retirement");
            // The marker must have exactly these fields.
            GuestIdentityProtocol.exact(marker, "guest_id", "session_id",
                    "playback_session_id", "episode_id", "content_version_id",
                    "state");
            String pbs = GuestIdentityProtocol.text(marker,
                    "playback_session_id");
            String state = GuestIdentityProtocol.text(marker, "state");
            // Example: "PBS-" followed by 32 lowercase hex digits passes; uppercase hex fails.
            if (!("PREPARED".equals(state) || "MAY_PLAY".equals(state))
                    || !pbs.matches("PBS-[0-9a-f]{32}")
                    || !GuestIdentityProtocol.text((JsonObject) owner.get("registration"),
                            "guest_id").equals(GuestIdentityProtocol.text(marker,
                            "guest_id"))
                    || !GuestIdentityProtocol.text((JsonObject) owner.get("session"),
                            "session_id").equals(GuestIdentityProtocol.text(marker,
                            "session_id"))) return false;
            JsonObject playback = owner.getAsJsonObject("playbacks").getAsJsonObject(pbs);
            GuestIdentityProtocol.validate("GuestPlaybackResult",
                    playback);
            if (!pbs.equals(GuestIdentityProtocol.text(playback, "playback_session_id"))
                    || !GuestIdentityProtocol.text(marker, "episode_id").equals(
                            GuestIdentityProtocol.text(playback, "episode_id"))
                    || !GuestIdentityProtocol.text(marker, "content_version_id").equals(
                            GuestIdentityProtocol.text(playback, "content_version_id"))) {
                return false;
            }
            for (Map.Entry<String, JsonElement> entry
                    : root.getAsJsonObject("commands").entrySet()) {
                JsonObject command = entry.getValue().getAsJsonObject();
                // Any pulse row for this playback, in any state, keeps the barrier.
                if (!entry.getKey().equals(GuestIdentityProtocol.text(command, "key"))
                        || entry.getKey().startsWith("GPULSE:" + pbs + ":")) return false;
                String action = GuestIdentityProtocol.text(command, "action");
                // Start and heartbeat rows under other keys are checked by their body's playback
                // id.
                if ("PLAYBACK_START".equals(action)
                        || "PLAYBACK_HEARTBEAT".equals(action)) {
                    String foreign = GuestIdentityProtocol.text(
                            command.getAsJsonObject("body"),
                            "playback_session_id");
                    if (pbs.equals(foreign)) return false;
                }
            }
            return true;
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Records the last pulse to send before retirement: state FINAL_PENDING with its sequence and
     * position. Sequence must be 1 to 4294967295 and position within the playback duration.
     */
    public synchronized void recordFinalPlaybackIntent(
            JsonObject original,
            long sequence,
            long position
    ) throws Exception {
        current();
        JsonObject ownerIdentity = identity();
        if (ownerIdentity == null || !ownerIdentity.has("playback_retirement")) {
            throw new Pending();
        }
        JsonObject marker = ownerIdentity.getAsJsonObject("playback_retirement").deepCopy();
        if (!"MAY_PLAY".equals(GuestIdentityProtocol.text(marker, "state"))
                || !GuestIdentityProtocol.text(original, "playback_session_id")
                        .equals(GuestIdentityProtocol.text(marker, "playback_session_id"))
                || sequence <= 0
                || sequence > 0xffff_ffffL
                || position < 0
                || position > GuestIdentityProtocol.uint(original, "duration_ms")) {
            throw new Pending();
        }
        marker.addProperty("state", "FINAL_PENDING");
        marker.addProperty("sequence_no", sequence);
        marker.addProperty("position_ms", position);
        putIdentity("playback_retirement", marker);
    }

    /**
     * Replaces the MAY_PLAY barrier with a queued completion heartbeat at full duration, to be
     * sent later by dispatchDeferredPlaybackCompletions or prepareLogin.
     */
    public synchronized void deferPlaybackCompletion(
            JsonObject original,
            long sequence
    ) throws Exception {
        current();
        if (isUser() || original == null || retainedUnconfirmedCommands()) {
            throw new Pending();
        }
        String pbs = GuestIdentityProtocol.text(original, "playback_session_id");
        JsonObject installed = installedPlayback(pbs);
        for (String field : new String[]{
                "episode_id", "content_version_id", "duration_ms"
        }) {
            // The caller's playback must still describe the installed episode, version and
            // duration.
            if (!installed.get(field).equals(original.get(field))) throw new Pending();
        }
        JsonObject root = snapshot.value();
        JsonObject owner = root.getAsJsonObject("identity");
        JsonObject marker = owner.getAsJsonObject("playback_retirement");
        if (marker == null
                || !"MAY_PLAY".equals(GuestIdentityProtocol.text(marker, "state"))
                || !pbs.equals(GuestIdentityProtocol.text(marker, "playback_session_id"))
                || owner.has("frozen")
                || !"HLS_AES_128".equals(
                        GuestIdentityProtocol.text(installed, "drm_type"))) {
            throw new Pending();
        }

        GuestPlaybackWorkspaceProgress.Pulse prior =
                GuestPlaybackWorkspaceProgress.restore(this, installed, false);
        // Example: a last confirmed pulse of 6 requires sequence 7; any other value throws.
        if (!prior.started
                || prior.sequence + 1 != sequence
                || sequence > 0xffff_ffffL) {
            throw new Pending();
        }

        JsonObject entries = GuestDeferredPlaybackCompletion.entries(owner);
        if (entries.has(pbs)) throw new Pending();
        JsonObject body = GuestIdentityProtocol.object(
                "playback_session_id",
                pbs,
                "sequence_no",
                sequence,
                "position_ms",
                GuestIdentityProtocol.uint(installed, "duration_ms")
        );
        entries.add(pbs, GuestIdentityProtocol.object(
                "session_id",
                GuestIdentityProtocol.text(marker, "session_id"),
                "body",
                body
        ));
        // The queue entry and the barrier removal are saved in one write.
        owner.add("deferred_playback_completions", entries);
        owner.remove("playback_retirement");
        save(root);
    }

    /**
     * Sends each queued completion; with a writer, each acknowledgement is committed on that
     * executor, otherwise results are left for a later accept.
     */
    public synchronized void dispatchDeferredPlaybackCompletions(
            Executor writer
    ) throws Exception {
        current();
        JsonObject owner = identity();
        if (isUser() || owner == null || owner.has("frozen")) return;
        for (Map.Entry<String, JsonElement> entry
                : GuestDeferredPlaybackCompletion.entries(owner).entrySet()) {
            final String pbs = entry.getKey();
            final JsonObject job = entry.getValue().getAsJsonObject();
            final CompletableFuture<JsonObject> result =
                    dispatchPlaybackCompletion(pbs, job);
            if (writer == null) continue;
            final Executor writerCopy = writer;
            result.whenComplete((ack, failure) -> {
                // A failed dispatch leaves the entry queued for a later dispatch.
                if (failure != null) return;
                try {
                    // Commits on the writer; a commit failure or a closed writer is only logged in
                    // debug builds, and the entry stays queued.
                    writerCopy.execute(() -> {
                        try {
                            acceptDeferredPlaybackCompletion(pbs, job, ack);
                            GuestDeferredPlaybackCompletion.forget(
                                    completionKey(pbs, job),
                                    result
                            );
                        } catch (Exception ignored) {
                            debugDeferredCompletion("journal_pending");
                        }
                    });
                } catch (RejectedExecutionException stopped) {
                    debugDeferredCompletion("writer_closed");
                }
            });
        }
    }

    private static String completionKey(String pbs, JsonObject job) {
        // Combines the playback id with a hash of the job JSON.
        return pbs + ":" + GuestIdentityProtocol.hash(job);
    }

    /**
     * Builds the request clients now and hands a task to GuestDeferredPlaybackCompletion.dispatch.
     * The heartbeat is sent only when the job's session is still the stored session; otherwise, or
     * when the heartbeat fails, the pulse result is queried instead.
     */
    private CompletableFuture<JsonObject> dispatchPlaybackCompletion(
            String pbs,
            JsonObject job
    ) throws Exception {
        JsonObject body = job.getAsJsonObject("body");
        JsonObject original = installedPlayback(pbs);
        GuestIdentityJournal.Snapshot captured = snapshot;
        // The guard passes only in the retirement epoch with no stored member and the captured
        // source still current, with the epoch checked on both sides.
        GuestIdentityClient.Guard guard = () -> {
            if (!retirementEpochCurrentInMemory()
                    || members.read() != null
                    || !journal.currentReadOnlyQuery(captured)
                    || !retirementEpochCurrentInMemory()) throw new Pending();
        };
        GuestIdentityClient heartbeat = GuestIdentityProtocol.text(job, "session_id")
                .equals(GuestIdentityProtocol.text(
                        (JsonObject) identity().get("session"),
                        "session_id"))
                ? client(GuestIdentityProtocol.text(
                        (JsonObject) original.get("playback_access"),
                        "token"), guard)
                : null;
        GuestIdentityClient receipt = client(null, guard);
        return GuestDeferredPlaybackCompletion.dispatch(
                completionKey(pbs, job),
                () -> {
                    try {
                        try (GuestIdentityClient pulse = heartbeat;
                             GuestIdentityClient query = receipt) {
                            JsonObject ack = null;
                            if (pulse != null) {
                                try {
                                    debugDeferredCompletion("sent");
                                    ack = pulse.executeAction(
                                            "PLAYBACK_HEARTBEAT",
                                            body
                                    );
                                } catch (GuestIdentityClient.Failure uncertain) {
                                    // Look the receipt up instead of resending the heartbeat.
                                    debugDeferredCompletion("receipt_lookup");
                                }
                            }
                            if (ack == null) {
                                ack = query.executeAction(
                                        "PLAYBACK_PULSE_RESULT",
                                        GuestDeferredPlaybackCompletion
                                                .receiptRequest(body)
                                );
                            }
                            // The receipt must match the queued body before it is accepted.
                            GuestDeferredPlaybackCompletion.verifyResult(body, ack);
                            debugDeferredCompletion("ack_received");
                            return ack;
                        }
                    } catch (Throwable undeclared) {
                        throw rethrow(undeclared);
                    }
                }
        );
    }

    /**
     * Commits an acknowledged completion: records a confirmed heartbeat row, marks progress
     * finished at full duration when local progress for the episode has the same content version,
     * and removes the queue entry, all in one save.
     */
    private synchronized void acceptDeferredPlaybackCompletion(
            String pbs,
            JsonObject job,
            JsonObject ack
    ) throws Exception {
        current();
        JsonObject root = snapshot.value();
        JsonObject owner = root.getAsJsonObject("identity");
        JsonObject entries = GuestDeferredPlaybackCompletion.entries(owner);
        // The queued job must be unchanged since dispatch.
        if (!job.equals(entries.get(pbs)) || owner.has("frozen")) throw new Pending();
        JsonObject body = job.getAsJsonObject("body");
        GuestDeferredPlaybackCompletion.verifyResult(body, ack);

        JsonObject original = installedPlayback(pbs);
        String episode = GuestIdentityProtocol.text(original, "episode_id");
        String version = GuestIdentityProtocol.text(original, "content_version_id");
        long duration = GuestIdentityProtocol.uint(original, "duration_ms");
        String key = "GPULSE:" + pbs + ":"
                + GuestIdentityProtocol.uint(body, "sequence_no");
        JsonObject commands = root.getAsJsonObject("commands");
        // A row already under this pulse key blocks recording the completion again.
        if (commands.has(key)) throw new Pending();
        commands.add(key, GuestIdentityProtocol.object(
                "key",
                key,
                "label",
                label(key),
                "action",
                "PLAYBACK_HEARTBEAT",
                "body",
                body,
                "state",
                "CONFIRMED",
                "result",
                ack
        ));
        JsonObject local = root.getAsJsonObject("local");
        boolean sameVersion = true;
        // The last progress point for this episode decides; with none, the point is written.
        for (JsonElement value : local.getAsJsonArray("progress")) {
            JsonObject point = value.getAsJsonObject();
            if (episode.equals(GuestIdentityProtocol.text(point, "episode_id"))) {
                sameVersion = version.equals(
                        GuestIdentityProtocol.text(point, "content_version_id"));
            }
        }
        if (sameVersion) {
            root.add("local", GuestLocalContext.point(
                    local,
                    pbs,
                    episode,
                    version,
                    duration,
                    duration,
                    true
            ));
        }
        entries.remove(pbs);
        if (entries.size() == 0) {
            owner.remove("deferred_playback_completions");
        }
        save(root);
        debugDeferredCompletion("journal_committed");
    }

    private static void debugDeferredCompletion(String event) {
        if (BuildConfig.DEBUG) Log.i("GuestPlaybackQoE", "deferred_completion=" + event);
    }

    /**
     * Completes a FINAL_PENDING barrier: sends the recorded heartbeat if its row does not exist
     * yet, then finishes the retirement. Example: barrier sequence 8 with no row needs
     * confirmedSequence 7 and sends pulse 8; with a row it needs confirmedSequence 8 and a
     * CONFIRMED row.
     */
    public synchronized boolean recoverFinalPlaybackRetirement(
            JsonObject original,
            long confirmedSequence,
            boolean started
    ) throws Exception {
        current();
        JsonObject ownerIdentity = identity();
        if (ownerIdentity == null || !ownerIdentity.has("playback_retirement")) return false;
        JsonObject marker = ownerIdentity.getAsJsonObject("playback_retirement");
        if (!"FINAL_PENDING".equals(GuestIdentityProtocol.text(marker, "state"))) {
            return false;
        }
        String pbs = GuestIdentityProtocol.text(original, "playback_session_id");
        if (!pbs.equals(GuestIdentityProtocol.text(marker, "playback_session_id"))) {
            throw new Pending();
        }
        long sequence = GuestIdentityProtocol.uint(marker, "sequence_no");
        long position = GuestIdentityProtocol.uint(marker, "position_ms");
        JsonObject command = snapshot.value().getAsJsonObject("commands")
                .getAsJsonObject("GPULSE:" + pbs + ":" + sequence);
        if (!started
                || (command == null
                        ? confirmedSequence + 1 != sequence
                        : confirmedSequence != sequence)) {
            throw new Pending();
        }
        JsonObject body = command == null
                ? GuestIdentityProtocol.object(
                        "playback_session_id", pbs,
                        "sequence_no", sequence,
                        "position_ms", position)
                : null;
        if (command == null) {
            JsonObject result = playback("PLAYBACK_HEARTBEAT", body, original);
            GuestPlaybackWorkspaceProgress.acknowledgement(result, pbs, sequence,
                    position);
        } else if (!"CONFIRMED".equals(GuestIdentityProtocol.text(command, "state"))) {
            throw new Pending();
        }
        finishPlaybackRetirement(original, sequence, position,
                position == GuestIdentityProtocol.uint(original, "duration_ms"));
        return true;
    }

    /**
     * Removes a FINAL_PENDING barrier after its heartbeat is confirmed, writing the released
     * position into local progress. The barrier must equal one rebuilt from owner, playback,
     * sequence and position, and the pulse row must be well formed and acknowledged for exactly
     * that sequence and position.
     */
    public synchronized void finishPlaybackRetirement(
            JsonObject original, long sequence, long released, boolean ended) throws Exception {
        current();
        if (isUser() || original == null) throw new Pending();
        String playbackID = GuestIdentityProtocol.text(original, "playback_session_id");
        JsonObject local = identity();
        JsonObject expected = GuestIdentityProtocol.object(
                "guest_id", GuestIdentityProtocol.text(local.getAsJsonObject("registration"), "guest_id"),
                "session_id", GuestIdentityProtocol.text(local.getAsJsonObject("session"), "session_id"),
                "playback_session_id", playbackID,
                "episode_id", GuestIdentityProtocol.text(original, "episode_id"),
                "content_version_id", GuestIdentityProtocol.text(original, "content_version_id"),
                "state", "FINAL_PENDING",
                "sequence_no", sequence,
                "position_ms", released);
        if (!local.has("playback_retirement")
                || !expected.equals(local.get("playback_retirement")))
            throw new Pending();
        JsonObject output = snapshot.value();
        JsonObject command = output.getAsJsonObject("commands").getAsJsonObject(
                "GPULSE:" + playbackID + ":" + sequence);
        if (command == null || !"CONFIRMED".equals(GuestIdentityProtocol.text(command, "state")))
            throw new Pending();
        String key = "GPULSE:" + playbackID + ":" + sequence;
        if (!key.equals(GuestIdentityProtocol.text(command, "key"))
                || !label(key).equals(GuestIdentityProtocol.text(command, "label"))
                || !"PLAYBACK_HEARTBEAT".equals(GuestIdentityProtocol.text(command, "action"))
                || !new HashSet<>(Arrays.asList("key", "label", "action", "body",
                "state", "result")).containsAll(command.keySet())) throw new Pending();
        JsonObject body = command.getAsJsonObject("body");
        GuestIdentityProtocol.validate(GuestIdentityProtocol.action(
                "PLAYBACK_HEARTBEAT").request, body);
        GuestIdentityProtocol.validate(GuestIdentityProtocol.action(
                "PLAYBACK_HEARTBEAT").result, command.get("result"));
        // A body without sequence_no stands for sequence 0.
        if (!playbackID.equals(GuestIdentityProtocol.text(body, "playback_session_id"))
                || GuestIdentityProtocol.uint(body, "position_ms") != released
                || sequence != (body.has("sequence_no")
                ? GuestIdentityProtocol.uint(body, "sequence_no") : 0)) throw new Pending();
        JsonObject result = command.getAsJsonObject("result");
        GuestPlaybackWorkspaceProgress.acknowledgement(
                result, playbackID, sequence, released);
        output.add("local", GuestLocalContext.point(output.getAsJsonObject("local"), playbackID,
                GuestIdentityProtocol.text(original, "episode_id"),
                GuestIdentityProtocol.text(original, "content_version_id"), released,
                GuestIdentityProtocol.uint(original, "duration_ms"), ended));
        output.getAsJsonObject("identity").remove("playback_retirement");
        save(output);
    }

    /**
     * Returns copies of all pulse rows of an installed playback; a row stored under another key
     * throws Pending.
     */
    public JsonArray playbackCommands(String playbackID) throws Exception {
        synchronized (stateLock) {
            current();
            installedPlayback(playbackID);
            JsonArray values = new JsonArray();
            for (Map.Entry<String, JsonElement> entry : snapshot.value().getAsJsonObject("commands").entrySet()) {
                if (!entry.getKey().startsWith("GPULSE:" + playbackID + ":")) continue;
                JsonObject value = entry.getValue().getAsJsonObject();
                if (!entry.getKey().equals(GuestIdentityProtocol.text(value, "key")))
                    throw new Pending();
                values.add(value.deepCopy());
            }
            current();
            return values;
        }
    }

    /**
     * Copy of the installed row; a missing row fails with IOException, not Pending.
     */
    public JsonObject installedPlayback(String playbackID) throws Exception {
        synchronized (stateLock) {
            current();
            JsonObject local = identity();
            if (local == null || !local.has("playbacks")
                    || !local.getAsJsonObject("playbacks").has(playbackID)) {
                throw new IOException("Original playback not retained");
            }
            return local.getAsJsonObject("playbacks").getAsJsonObject(playbackID).deepCopy();
        }
    }

    /**
     * With a barrier set, only its episode and playback are eligible.
     */
    public synchronized JsonObject retainedPlaybackForRecovery(String episodeID) throws Exception {
        current();
        JsonObject local = identity();
        String selectedPlaybackID = null;
        if (local != null && local.has("playback_retirement")) {
            JsonObject retirement = local.getAsJsonObject("playback_retirement");
            if (!episodeID.equals(GuestIdentityProtocol.text(retirement, "episode_id")))
                throw new Pending();
            selectedPlaybackID = GuestIdentityProtocol.text(retirement, "playback_session_id");
        }
        return retainedPlayback(episodeID, selectedPlaybackID);
    }

    public synchronized JsonObject retainedPlaybackForResume(
            String episodeID, String selectedSessionID) throws Exception {
        // A resume names a well-formed playback id and is refused while anything is unconfirmed.
        if (selectedSessionID == null
                || !selectedSessionID.matches("PBS-[0-9a-f]{32}") || unconfirmedCommands())
            throw new Pending();
        return retainedPlayback(episodeID, selectedSessionID);
    }

    /**
     * Selects a retained playback only after the server confirms the stored session is active for
     * the same guest, device and credential revision, and uses the server time for the selection.
     */
    private JsonObject retainedPlayback(
            String episodeID, String selectedSessionID) throws Exception {
        GuestIdentityJournal.worker();
        current();
        if (isUser() || episodeID == null
                || !episodeID.matches("[A-Za-z0-9_-]{1,48}")) {
            throw new IOException("Original Guest playback required");
        }
        JsonObject local = identity();
        JsonObject registration = registration();
        JsonObject firstSession = local == null ? null : local.getAsJsonObject("session");
        if (local == null || registration == null || firstSession == null
                || !local.has("playbacks")) throw new Pending();
        JsonObject stableSession = firstSession.deepCopy();
        JsonObject current = call("SESSION_CURRENT", new JsonObject(), null);
        JsonObject confirmed = current.has("session")
                && !current.get("session").isJsonNull()
                ? current.getAsJsonObject("session") : null;
        if (confirmed == null
                || !"ACTIVE".equals(GuestIdentityProtocol.text(confirmed, "state"))
                || !GuestIdentityProtocol.text(stableSession, "session_id").equals(
                GuestIdentityProtocol.text(confirmed, "session_id"))
                || !GuestIdentityProtocol.text(stableSession, "session_revision").equals(
                GuestIdentityProtocol.text(confirmed, "session_revision"))
                || !GuestIdentityProtocol.text(registration, "credential_revision").equals(
                GuestIdentityProtocol.text(confirmed, "credential_revision"))
                || !GuestIdentityProtocol.text(registration, "guest_id").equals(
                GuestIdentityProtocol.text(confirmed, "guest_id"))
                || !GuestIdentityProtocol.text(registration, "device_id").equals(
                GuestIdentityProtocol.text(confirmed, "device_id"))) throw new Pending();
        long observed = GuestIdentityProtocol.time(GuestIdentityProtocol.text(current, "as_of"));
        long completed = GuestIdentityProtocol.time(GuestIdentityProtocol.text(confirmed, "issued_at"));
        // Example: issued_at 10:00, expires_at 11:00; as_of 10:30 is accepted, 09:59 or 11:00
        // throws.
        if (observed < completed || observed >= GuestIdentityProtocol.time(
                GuestIdentityProtocol.text(confirmed, "expires_at"))) throw new Pending();
        return GuestRetainedPlaybackSelection.select(
                identity().getAsJsonObject("playbacks"), episodeID,
                selectedSessionID, completed, observed);
    }

    public synchronized JsonObject retainedOutputPlayback(String episodeID) throws Exception {
        // Selection and refresh run under one monitor hold.
        return refreshInstalledPlayback(retainedPlaybackForRecovery(episodeID));
    }

    public synchronized JsonObject prepareInstalledMedia(
            String playbackID) throws Exception {
        // Not a retirement recovery, so any barrier blocks.
        return prepareInstalledMedia(playbackID, false);
    }

    public synchronized JsonObject prepareInstalledMedia(
            String playbackID, boolean retirementRecovery)
            throws Exception {
        GuestIdentityJournal.worker();
        current();
        if (isUser() || playbackID == null
                || !playbackID.matches("[A-Za-z0-9_-]{1,48}")
                || retainedUnconfirmedCommands()) {
            throw new Pending();
        }
        JsonObject local = identity();
        JsonObject registration = registration();
        JsonObject session = local == null ? null : local.getAsJsonObject("session");
        // A barrier blocks unless this is a recovery for the playback it names.
        if (local != null && local.has("playback_retirement")
                && (!retirementRecovery
                || !playbackID.equals(GuestIdentityProtocol.text(
                        local.getAsJsonObject("playback_retirement"), "playback_session_id")))) {
            throw new Pending();
        }
        if (local == null || registration == null || session == null
                || local.has("frozen") || local.has("merge_result")
                || !"REGISTERED".equals(GuestIdentityProtocol.text(registration, "state"))
                || !"ACTIVE".equals(GuestIdentityProtocol.text(session, "state"))
                || GuestIdentityProtocol.nullable(local, "capability") == null) {
            throw new Pending();
        }
        JsonObject original = installedPlayback(playbackID);
        ViewerPlayback.Session session_value = GuestIdentityProtocol.session(original);
        // The stored row must parse and describe this playback.
        if (!playbackID.equals(session_value.playbackSessionID)) throw new Pending();
        return refreshInstalledPlayback(original);
    }

    /**
     * Refreshes the mounted playback under a MAY_PLAY barrier that matches owner, session, episode
     * and content version, optionally within the caller's local budget.
     */
    public synchronized JsonObject refreshMountedMedia(String playbackID, LongSupplier localBudget) throws Exception {
        current();
        JsonObject local = identity();
        if (isUser() || local == null || local.has("frozen") || local.has("merge_result")
                || retainedUnconfirmedCommands() || !local.has("playback_retirement")) {
            throw new Pending();
        }
        JsonObject retirement = local.getAsJsonObject("playback_retirement");
        JsonObject original = installedPlayback(playbackID);
        if (!"MAY_PLAY".equals(GuestIdentityProtocol.text(retirement, "state"))
                || !playbackID.equals(GuestIdentityProtocol.text(retirement, "playback_session_id"))
                || !GuestIdentityProtocol.text(local.getAsJsonObject("registration"), "guest_id").equals(
                        GuestIdentityProtocol.text(retirement, "guest_id"))
                || !GuestIdentityProtocol.text(local.getAsJsonObject("session"), "session_id").equals(
                        GuestIdentityProtocol.text(retirement, "session_id"))
                || !GuestIdentityProtocol.text(original, "episode_id").equals(
                        GuestIdentityProtocol.text(retirement, "episode_id"))
                || !GuestIdentityProtocol.text(original, "content_version_id").equals(
                        GuestIdentityProtocol.text(retirement, "content_version_id"))) {
            throw new Pending();
        }
        return refreshInstalledPlayback(original, localBudget);
    }

    private JsonObject refreshInstalledPlayback(JsonObject original) throws Exception {
        // No local budget: the plain request path.
        return refreshInstalledPlayback(original, null);
    }

    /**
     * Fetches a new access token and delivery for an installed playback through a journaled
     * PLAYBACK_REFRESH, replaying a pending one, and saves the confirmation and new row together.
     */
    private JsonObject refreshInstalledPlayback(
            JsonObject original, LongSupplier localBudget) throws Exception {
        String playbackID = GuestIdentityProtocol.text(original, "playback_session_id");
        String key = label("OUTPUT_REFRESH:" + playbackID);
        JsonObject command = pending(key);
        if (command == null) {
            // The command key doubles as the request's idempotency key.
            String commandKey = GuestIdentityProtocol.random("GCK");
            command = GuestIdentityProtocol.object("key", commandKey,
                    "label", key, "action", "PLAYBACK_REFRESH", "body",
                    GuestIdentityProtocol.object("playback_session_id", playbackID,
                            "idempotency_key", commandKey),
                    "state", "PENDING");
        }
        JsonObject body = command.getAsJsonObject("body");
        // A pending row must still target this playback with its key as idempotency key.
        if (!playbackID.equals(GuestIdentityProtocol.text(body, "playback_session_id"))
                || !GuestIdentityProtocol.text(command, "key").equals(
                        GuestIdentityProtocol.text(body, "idempotency_key"))) {
            throw new Pending();
        }
        commandSave(command);
        beginAccessRotation();
        try {
            String token = GuestIdentityProtocol.text(
                    original.getAsJsonObject("playback_access"), "token");
            JsonObject result = call("PLAYBACK_REFRESH", body, token,
                    this::current, localBudget);
            // The refresh must not move the playback's expiry.
            if (!playbackID.equals(GuestIdentityProtocol.text(result, "playback_session_id"))
                    || !GuestIdentityProtocol.text(original, "expires_at").equals(
                            GuestIdentityProtocol.text(result, "expires_at"))) {
                throw new Pending();
            }
            JsonObject installed = original.deepCopy();
            installed.add("playback_access", result.get("playback_access").deepCopy());
            installed.add("delivery", result.get("delivery").deepCopy());
            // Parsed before saving, so a row it cannot read fails here.
            GuestIdentityProtocol.session(installed);
            JsonObject updated;
            current();
            synchronized (stateLock) {
                JsonObject output = snapshot.value();
                command.addProperty("state", "CONFIRMED");
                command.add("result", result.deepCopy());
                output.getAsJsonObject("commands").add(GuestIdentityProtocol.text(command, "key"),
                        command.deepCopy());
                output.getAsJsonObject("identity").getAsJsonObject("playbacks")
                        .add(playbackID, installed);
                save(output);
                updated = installedPlayback(playbackID);
            }
            // Wakes HLS readers waiting for the new token.
            signalAccessUpdated();
            return updated;
        } catch (Exception failure) {
            try {
                current();
                command.addProperty("state", "UNKNOWN");
                commandSave(command);
            } catch (Exception ignored) {
            }
            throw failure;
        } finally {
            endAccessRotation();
        }
    }

    /**
     * Captures the active guest for consent calls; the capture re-runs current() as its guard.
     */
    public synchronized GuestConsentManagementClient.GuestCapture guestConsentCapture()
            throws Exception {
        GuestIdentityJournal.worker();
        current();
        if (isUser()) throw new IOException("USER consent remains independent");
        JsonObject local = identity();
        JsonObject registration = registration();
        JsonObject session = local == null ? null : local.getAsJsonObject("session");
        if (local == null || registration == null || session == null || local.has("frozen")
                || local.has("merge_result")
                || !"REGISTERED".equals(GuestIdentityProtocol.text(registration, "state"))
                || !"ACTIVE".equals(GuestIdentityProtocol.text(session, "state"))
                || GuestIdentityProtocol.nullable(local, "capability") == null) {
            throw new Pending();
        }
        return new GuestConsentManagementClient.GuestCapture(
                GuestIdentityProtocol.text(registration, "guest_id"),
                GuestIdentityProtocol.text(registration, "device_id"),
                GuestIdentityProtocol.text(session, "session_id"),
                GuestIdentityProtocol.text(session, "session_revision"),
                GuestIdentityProtocol.text(registration, "credential_revision"),
                GuestIdentityProtocol.text(local, "capability"),
                GuestIdentityProtocol.text(session, "expires_at"),
                new GuestIdentityKeyStore(GuestIdentityProtocol.text(local, "alias")),
                this::current);
    }

    /**
     * Unlike the consent capture, it only requires registration and session objects; state checks
     * are left to the caller's guard.
     */
    private PlaybackOutputClient.GuestCapture guestOutputCapture(
            String access, PlaybackOutputClient.Guard guard) throws Exception {
        JsonObject local = identity();
        JsonObject registration = registration();
        JsonObject session = local == null ? null : local.getAsJsonObject("session");
        if (local == null || registration == null || session == null) {
            throw new IOException("Original Guest source unavailable");
        }
        return new PlaybackOutputClient.GuestCapture(
                GuestIdentityProtocol.text(registration, "guest_id"),
                GuestIdentityProtocol.text(registration, "device_id"),
                GuestIdentityProtocol.text(session, "session_id"),
                GuestIdentityProtocol.text(session, "session_revision"),
                GuestIdentityProtocol.text(registration, "credential_revision"),
                GuestIdentityProtocol.text(local, "capability"), access,
                new GuestIdentityKeyStore(GuestIdentityProtocol.text(local, "alias")), guard);
    }

    /**
     * Fetches the output policy for an installed playback; the client is published in outputActive
     * so close() can abort it, and is closed in every case.
     */
    public synchronized PlaybackOutputPolicy outputPolicy(String playbackID) throws Exception {
        GuestIdentityJournal.worker();
        current();
        if (isUser()) throw new IOException("Use original USER output owner");
        JsonObject original = installedPlayback(playbackID);
        PlaybackOutputClient value = new PlaybackOutputClient(
                BuildConfig.CATALOG_API_BASE_URL, this::current);
        outputActive = value;
        try {
            PlaybackOutputClient.GuestCapture capture = guestOutputCapture(
                    GuestIdentityProtocol.text(original.getAsJsonObject("playback_access"),
                            "token"), this::current);
            PlaybackOutputPolicy policy = value.guest(capture, playbackID);
            current();
            return policy;
        } finally {
            if (outputActive == value) outputActive = null;
            value.close();
        }
    }

    @Override
    public void close() {
        // Flag first, so any concurrent check fails; then HLS transports, the output client and
        // the active call are closed. It does not wait for the closed requests to finish.
        closed = true;
        retireHlsFragments();
        AutoCloseable value = outputActive;
        if (value != null) {
            try { value.close(); } catch (Exception ignored) { }
        }
        GuestIdentityClient client = active;
        if (client != null) client.close();
    }

    /**
     * Per-read retry state: at most two retries in total, at most one for a transport failure;
     * access-rotation failures mark the token as rejected. Example: rotation failure on token A,
     * then a transport failure, then any third failure rethrows; a retry that finds token A
     * installed again throws the most recent failure.
     */
    static final class HlsReadRetry {
        private static final int MAX_RETRIES = 2;
        private GuestIdentityClient.Failure previousFailure;
        private int retries;
        private boolean transportRetried;
        private final Set<String> rejectedAccesses = new HashSet<>();

        /**
         * The two failure kinds and codes treated as a rotated access token.
         */
        static boolean isAccessRotationFailure(GuestIdentityClient.Failure failure) {
            return failure.kind == GuestIdentityClient.Kind.REJECTED && failure.code == 10101
                    || failure.kind == GuestIdentityClient.Kind.UNKNOWN && failure.code == 11306;
        }

        void record(GuestIdentityClient.Failure failure, String access) throws GuestIdentityClient.Failure {
            if (retries == MAX_RETRIES) {
                throw failure;
            }
            // An unknown failure with code 0 is a transport failure, retried once.
            if (failure.kind == GuestIdentityClient.Kind.UNKNOWN && failure.code == 0) {
                if (transportRetried) {
                    throw failure;
                }
                transportRetried = true;
            } else {
                if (!isAccessRotationFailure(failure)) {
                    throw failure;
                }
                rejectedAccesses.add(access);
            }
            retries++;
            previousFailure = failure;
        }

        void checkAccess(String access) throws GuestIdentityClient.Failure {
            if (rejectedAccesses.contains(access)) {
                throw previousFailure;
            }
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable escape a method that does not declare it;
        // the return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
