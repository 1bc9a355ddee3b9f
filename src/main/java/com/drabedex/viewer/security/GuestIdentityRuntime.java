package com.drabedex.viewer.security;

import android.content.Context;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.CurrentSessionRestoreClient;
import com.drabedex.viewer.data.FavoriteAccountPager;
import com.drabedex.viewer.data.GuestIdentityClient;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.playback.HlsSegmentPrefetch;
import com.drabedex.viewer.preferences.PageUiLanguage;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Binds one page lifetime, the stored session pair at construction and a guest journal snapshot.
 * Operations fail once any of these stops being current.
 */
public final class GuestIdentityRuntime implements AutoCloseable {

    /** Which identity check the constructor applies before use. */
    private enum Usage {
        ORIGINAL,
        HOME,
        CATALOG
    }

    /**
     * Thrown at construction when the stored member is refresh-fenced or has no token pair.
     */
    public static final class FencedMemberSession extends IOException {
        private FencedMemberSession() {
            super("Original native session is isolated");
        }
    }

    /**
     * Thrown when a guest operation cannot go on until the owner is recovered, such as for a
     * frozen owner or a missing registration or session.
     */
    public static final class Pending extends Exception {
        public Pending() {
            super("Original guest operation requires explicit recovery");
        }
    }

    private static final String CATALOG_QUERY_PATH =
            "/v1/viewer/dramas/query";
    private static final String CATALOG_EPISODES_PATH =
            "/v1/viewer/dramas/episodes/query";
    private static final String CATALOG_POSTER_PATH =
            "/v1/viewer/dramas/poster/query";
    private static final long PLAYBACK_START_WINDOW_MS = 30_000L;
    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms.
     */
    private static final long FULL_PLAYBACK_LEASE_MS = 10L * 60L * 1000L;

    /**
     * Client serving the request in progress; null between requests.
     */
    private volatile GuestIdentityClient active;
    private volatile boolean closed;
    private volatile boolean hlsFragmentsRetired;
    private volatile AutoCloseable outputActive;
    private final Object stateLock = new Object();
    private final AtomicReference<GuestIdentityClient> hlsFragment =
            new AtomicReference<>();
    private final AtomicReference<GuestIdentityClient> nextHlsPrefetch =
            new AtomicReference<>();
    private final Set<GuestIdentityClient> hlsPrefetch =
            ConcurrentHashMap.newKeySet();
    private final Set<GuestIdentityClient> hlsRequests =
            ConcurrentHashMap.newKeySet();
    private final Set<HlsSegmentPrefetch.Cancellation> hlsPrefetchOpening =
            ConcurrentHashMap.newKeySet();
    private final Set<GuestIdentityClient> startupHlsRequests =
            ConcurrentHashMap.newKeySet();
    private final AtomicInteger hlsControlPending = new AtomicInteger();
    private final Context app;
    private final BooleanSupplier lifetime;
    private final long memberRevision;
    private final ViewerSessionOwner.AtomicPairStore members;
    private final ViewerSessionOwner.Record member;
    private final CurrentSessionRestoreClient.Identity nativeIdentity;
    private final GuestIdentityJournal journal;
    private volatile GuestIdentityJournal.Snapshot snapshot;
    private final GuestMediaReadFence<GuestIdentityJournal.Snapshot> mediaReadFence;

    private GuestIdentityRuntime(
            Context context,
            BooleanSupplier lifetime,
            Usage usage
    ) throws Exception {
        GuestIdentityJournal.worker();
        // Falls back to the given context when it has no application context.
        app = context.getApplicationContext() == null
                ? context
                : context.getApplicationContext();
        this.lifetime = lifetime;
        // The revision is captured before the store is read, so a pair change between the two
        // reads makes a later checkMember fail.
        memberRevision = SessionPairChanges.revision();
        members = new AndroidSessionStore(app).ownerPairStore();
        member = members.read();
        checkMember();
        if (member == null) {
            nativeIdentity = null;
        } else {
            if (member.refreshFenced || member.pair == null) {
                throw new FencedMemberSession();
            }
            // Resolve the signed-in account while the stored pair is unchanged.
            nativeIdentity = new CurrentSessionRestoreClient(
                    "https://www.viewer-host.example/api",
                    () -> {
                        // Tokens are handed to the restore client only while the stored pair still
                        // matches the captured member.
                        checkMember();
                        return new FavoriteAccountPager.Tokens(
                                member.pair.accessToken,
                                member.pair.refreshToken
                        );
                    }
            ).restore();
            // Re-checked after the restore, so a pair change during the network restore rejects
            // this runtime.
            checkMember();
        }
        journal = new GuestIdentityJournal(app);
        snapshot = journal.read();
        // The fence reads the volatile snapshot field on each call, so it sees a snapshot
        // published by save.
        mediaReadFence = new GuestMediaReadFence<>(
                new GuestMediaReadFence.Source<GuestIdentityJournal.Snapshot>() {
                    @Override
                    public GuestIdentityJournal.Snapshot snapshot() {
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
        // For a guest, home and catalog usage apply lighter admission or read-only checks; a
        // signed-in user always gets the full journal check.
        if (usage == Usage.HOME && !isUser()) {
            currentHomeOwner();
        } else if (usage == Usage.CATALOG && !isUser()) {
            currentReadOnlyQuery();
        } else {
            current();
        }
        JsonObject selected = snapshot.value();
        // The journal is written only when the handoff selection reports a change.
        if (GuestHandoffOwner.select(selected, nativeUser())) {
            save(selected);
        }
    }

    public GuestIdentityRuntime(
            Context context,
            BooleanSupplier lifetime
    ) throws Exception {
        this(context, lifetime, Usage.ORIGINAL);
    }

    public static GuestIdentityRuntime forHome(
            Context context,
            BooleanSupplier lifetime
    ) throws Exception {
        return new GuestIdentityRuntime(context, lifetime, Usage.HOME);
    }

    public static GuestIdentityRuntime forCatalogRead(
            Context context,
            BooleanSupplier lifetime
    ) throws Exception {
        return new GuestIdentityRuntime(context, lifetime, Usage.CATALOG);
    }

    /** Fails when the page lifetime ended or the stored session pair changed. */
    private void checkMember() throws Exception {
        if (closed
                || lifetime == null
                || !lifetime.getAsBoolean()
                || memberRevision != SessionPairChanges.revision()) {
            throw new IOException("Original page/session retired");
        }
        ViewerSessionOwner.Record now = members.read();
        // With no member at construction, any stored record now fails; otherwise the record must
        // keep the same fence flag and an equal pair. member.pair is non-null here because the
        // constructor rejects a member without a pair.
        if (member == null
                ? now != null
                : now == null
                        || now.refreshFenced != member.refreshFenced
                        || !member.pair.equals(now.pair)) {
            throw new IOException("Original session changed");
        }
        // The revision and lifetime are checked again after the store read, so a change that lands
        // during the read is also caught.
        if (memberRevision != SessionPairChanges.revision()
                || !lifetime.getAsBoolean()) {
            throw new IOException("Original session epoch changed");
        }
    }

    public void current() throws Exception {
        GuestIdentityJournal.worker();
        checkMember();
        // The journal check holds the state lock so it cannot interleave with a save that replaces
        // the snapshot.
        synchronized (stateLock) {
            if (!journal.current(snapshot)) {
                throw new IOException("Original guest journal changed");
            }
        }
        checkMember();
    }

    /**
     * Checks only the in-memory admission without the state lock, so it is lighter than current().
     */
    public void currentHomeOwner() throws Exception {
        GuestIdentityJournal.worker();
        checkMember();
        if (!journal.currentAdmissionInMemory(snapshot)) {
            throw new IOException("Original home owner changed");
        }
    }

    public void currentMediaRead() throws Exception {
        GuestIdentityJournal.worker();
        mediaReadFence.check();
    }

    /** @return whether the in-memory guest journal is still current. */
    public boolean currentInMemory() {
        return !closed
                && lifetime != null
                && lifetime.getAsBoolean()
                && memberRevision == SessionPairChanges.revision()
                && journal.currentInMemory(snapshot);
    }

    /** @return whether the guest admission is still current in memory. */
    public boolean currentAdmissionInMemory() {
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
        return catalogHeaders(path, body, false);
    }

    /** @return headers for a playback poster query. */
    public synchronized Map<String, String> playbackPosterHeaders(
            JsonObject body
    ) throws Exception {
        return catalogHeaders(CATALOG_POSTER_PATH, body, true);
    }

    private Map<String, String> catalogHeaders(
            String path,
            JsonObject body,
            boolean playbackPoster
    ) throws Exception {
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
            // Episode and poster headers are guarded by the read-only query check, which is
            // repeated after the headers are built.
            try (GuestIdentityClient client = client(null, this::currentReadOnlyQuery)) {
                active = client;
                Map<String, String> out = client.catalogHeaders(
                        path,
                        body
                );
                currentReadOnlyQuery();
                return out;
            } finally {
                active = null;
            }
        }
        // A poster read has no admission path; without a readable guest session it fails here.
        if (playbackPoster) {
            throw new IOException("No current guest poster admission");
        }
        // Paths other than the catalog query need the full journal check before a new admission;
        // the catalog query is admitted through admitCatalogPage instead.
        if (!CATALOG_QUERY_PATH.equals(path)) current();
        // Admission uses the current UI language, or en-US when unreadable.
        PageUiLanguage.Choice language =
                PageUiLanguage.readOnWorker(app);
        String locale = language.readable
                ? language.tag
                : "en-US";
        if (CATALOG_QUERY_PATH.equals(path)) {
            admitCatalogPage(locale);
        } else {
            admit(locale);
        }
        GuestIdentityClient.Guard catalogGuard =
                () -> currentCatalogRead(path);
        // The client is closed before the finally block runs, then active is cleared.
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
        // Presence of any of these keys blocks the read even when its value is JSON null.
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
        // Expiry is strict: a session whose expires_at equals now is treated as expired.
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
        // Users and paths other than catalog query and episodes get the full current() check; the
        // poster path also takes this branch.
        if (isUser()
                || !(
                CATALOG_QUERY_PATH.equals(path)
                        || CATALOG_EPISODES_PATH.equals(path)
                )) {
            current();
            return;
        }
        if (!canReadCatalogEpisodes(
                identity(),
                System.currentTimeMillis()
        )) {
            throw new IOException("Original guest catalog read retired");
        }
        currentReadOnlyQuery();
    }

    /**
     * @return the epoch time in milliseconds at which the guest session
     * behind poster reads expires; {@link Long#MAX_VALUE} for a user.
     */
    public synchronized long currentPlaybackPosterExpiresAt()
            throws Exception {
        if (isUser()) {
            current();
            return Long.MAX_VALUE;
        }
        // The same owner copy feeds both the check and the returned expiry, so the two agree.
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
        // A null episode omits episode_id; a given one must be 1 to 48 letters, digits,
        // underscores or hyphens.
        if (episode != null) {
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
        if (!journal.currentReadOnlyQuery(snapshot)) {
            throw new IOException("Original guest query source changed");
        }
        checkMember();
    }

    private JsonObject readOnlyQuery(
            String action,
            JsonObject body
    ) throws Exception {
        // Only these two actions may run on the read-only path.
        if (!"RECOMMENDATIONS_QUERY".equals(action)
                && !"CONTENT_SHARE_QUERY".equals(action)) {
            throw new IllegalArgumentException(
                    "Original read-only query action"
            );
        }
        currentReadOnlyQuery();
        // Checked after the source check, so a user receives the identity error only while the
        // source is still current.
        if (isUser()) {
            throw new IOException("Original Guest source required");
        }
        try (GuestIdentityClient client = client(
                null,
                this::currentReadOnlyQuery
        )) {
            active = client;
            JsonObject out = client.executeAction(action, body);
            currentReadOnlyQuery();
            return out;
        } finally {
            active = null;
        }
    }

    public static final class Age {
        public final JsonObject policy;
        public final JsonObject fact;
        public final boolean admitted;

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

        private Age(
                JsonObject policy,
                JsonObject fact,
                boolean admitted
        ) {
            // Copies detach the confirmation from later changes to the caller's objects; policy
            // must be non-null, fact may be null.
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
        // Returns six entries in this order: kind, account, session, policy version, policy
        // revision and content digest.
        current();
        if (confirmation == null || !confirmation.admitted) {
            throw new IOException(
                    "Current explicit age admission required"
            );
        }
        JsonObject policy = confirmation.policy;
        String version = GuestIdentityProtocol.text(policy, "policy_version");
        String revision = GuestIdentityProtocol.text(policy, "policy_revision");
        String digest = GuestIdentityProtocol.text(policy, "content_sha256");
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
        // A guest with no owner, no registration or a session that is not an object needs recovery
        // first.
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
        return nativeIdentity != null;
    }

    /** @return whether a guest identity is stored. */
    public boolean hasGuest() {
        return snapshot.hasIdentity();
    }

    /** Records the choice to continue as a guest. */
    public synchronized void continueAsGuest() throws Exception {
        current();
        if (isUser()) {
            throw new IOException("Guest choice changed");
        }
        JsonObject next = snapshot.value();
        if (GuestHandoffOwner.continueAsGuest(next)) {
            save(next);
        }
    }

    /** @return whether a guest without a signed-in user has an installation age source. */
    public boolean returningGuestAfterLogin() {
        return !isUser()
                && snapshot.hasInstallationAgeSource();
    }

    public String nativeUser() {
        return nativeIdentity == null
                ? null
                : nativeIdentity.publicUserID;
    }

    /** @return a copy of the committed local context. */
    public JsonObject local() throws Exception {
        // Holding the state lock across the check and the copy keeps the copy from the snapshot
        // that was verified.
        synchronized (stateLock) {
            current();
            return snapshot.localCopy();
        }
    }

    private JsonObject identity() {
        return snapshot.identityCopy();
    }

    private JsonObject registration() {
        return snapshot.registrationCopy();
    }

    /**
     * Requires the full current() check and the state lock; the new snapshot is published through
     * the media fence so media reads see the replacement in order. If the member changes during
     * the write, this throws after the journal was already replaced.
     */
    private void save(JsonObject next) throws Exception {
        synchronized (stateLock) {
            current();
            // The replacement reads the previous snapshot, so the journal can reject a write based
            // on a stale one.
            mediaReadFence.publish(
                    () -> snapshot =
                            journal.replace(
                                    snapshot,
                                    next
                            )
            );
            checkMember();
        }
    }

    /** Signals progress of access-token rotations. */
    private final Object accessSignal = new Object();
    private long accessGeneration;
    private int accessRotationsInFlight;

    private void beginAccessRotation() {
        synchronized (accessSignal) {
            accessRotationsInFlight++;
        }
    }

    private void signalAccessUpdated() {
        synchronized (accessSignal) {
            // Each update advances the generation so a waiter can tell a new token was stored.
            accessGeneration++;
            accessSignal.notifyAll();
        }
    }

    private void endAccessRotation() {
        synchronized (accessSignal) {
            // Clamped at zero so an unmatched end cannot make the count negative; waiters are
            // woken either way.
            if (accessRotationsInFlight > 0) {
                accessRotationsInFlight--;
            }
            accessSignal.notifyAll();
        }
    }

    /**
     * @return the stored access token of the given playback, or null if
     *     none; read from the store on each poll.
     */
    private String currentPlaybackAccessToken(String playbackKey) {
        // Re-read from the snapshot on each poll. A missing playbacks map, missing key or
        // non-object playback_access yields null.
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
        // Bounded to 6000 ms from entry; the remaining time is truncated to whole milliseconds, so
        // under 1 ms left counts as expired and the loop returns.
        long deadlineNanos =
                System.nanoTime()
                        + TimeUnit.MILLISECONDS.toNanos(
                        6000L
                );
        while (!hlsFragmentsRetired && !closed && !Thread.currentThread().isInterrupted()) {
            long seenGeneration;
            boolean rotationInFlight;
            synchronized (accessSignal) {
                // Read the generation before reading the token; if an update lands between that
                // read and the wait below, the generation differs, the wait is skipped and the
                // token is read again.
                seenGeneration = accessGeneration;
                rotationInFlight = accessRotationsInFlight > 0;
            }
            String current =
                    currentPlaybackAccessToken(playbackKey);
            // A null token never ends the wait by itself; only a non-null token that differs from
            // staleAccess does.
            if (current != null
                    && !current.equals(staleAccess)) {
                return;
            }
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
                // Waiting only while the generation is unchanged and a rotation is still in flight
                // avoids sleeping through a signal sent after the check above.
                if (accessGeneration == seenGeneration
                        && accessRotationsInFlight != 0) {
                    try {
                        accessSignal.wait(remainingMillis);
                    } catch (InterruptedException invalid) {
                        // Restore the interrupt flag so the caller still sees the interruption
                        // after this returns.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    private void putIdentity(String field, JsonElement value)
            throws Exception {
        synchronized (stateLock) {
            // Requires the stored value to hold an identity object. A null value is stored as JSON
            // null, and other values are copied so later changes by the caller do not leak in.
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
        if (isUser()) {
            throw new IOException(
                    "USER context is not guest context"
            );
        }
        // Validated before taking the lock; a user or a frozen owner is rejected before any write.
        GuestLocalContext.validate(value);
        synchronized (stateLock) {
            JsonObject owner = identity();
            if (owner != null
                    && owner.has("frozen")) {
                // A frozen owner must be recovered before local edits.
                throw new Pending();
            }
            JsonObject next = snapshot.value();
            next.add("local", value.deepCopy());
            save(next);
        }
    }

    public void favorite(String dramaId) throws Exception {
        // The lock spans the read of local() and the write, so no other state-lock holder can
        // change the context in between. Java monitors are reentrant, so the nested locking in
        // local() and save() does not block.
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
            // An unchanged context skips the journal write but still applies the same user, frozen
            // and current() checks.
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
        // The lock makes the read of local() and the replacement one step.
        synchronized (stateLock) {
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
        return client(requestPlaybackKey, this::current);
    }

    private GuestIdentityClient client(
            String requestPlaybackKey,
            GuestIdentityClient.Guard guard
    ) throws Exception {
        return client(requestPlaybackKey, guard, null);
    }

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
        // An explicit session overrides the one stored on the owner.
        JsonObject session =
                captureSession != null
                        ? captureSession
                        : owner == null
                        ? null
                        : owner.getAsJsonObject("session");
        // A key store is created only when an owner exists, from the owner's alias.
        GuestIdentityKeyStore keys =
                owner == null
                        ? null
                        : new GuestIdentityKeyStore(
                        GuestIdentityProtocol.text(owner, "alias")
                );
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
            "https://www.viewer-host.example/api",
            capture
        );
    }

    private JsonObject call(
            String action,
            JsonObject body,
            String requestPlaybackKey
    ) throws Exception {
        // The default guard is the full journal check.
        return call(action, body, requestPlaybackKey, this::current);
    }

    private JsonObject call(
            String action,
            JsonObject body,
            String requestPlaybackKey,
            GuestIdentityClient.Guard guard
    ) throws Exception {
        return call(
                action,
                body,
                requestPlaybackKey,
                guard,
                null
        );
    }

}
