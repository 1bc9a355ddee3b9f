package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.data.ViewerPlaybackClient;
import com.drabedex.viewer.data.ViewerProgressClient;
import com.drabedex.viewer.data.ViewerRewardClient;
import com.drabedex.viewer.playback.AndroidPlaybackJournal;
import com.drabedex.viewer.playback.AndroidRewardJournal;
import com.drabedex.viewer.playback.TestClearPlayback;
import com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator;
import com.drabedex.viewer.playback.ViewerPlaybackJournal;
import com.drabedex.viewer.playback.ViewerProgressCoordinator;
import com.drabedex.viewer.playback.ViewerRewardCoordinator;
import com.drabedex.viewer.playback.ViewerRewardJournal;
import com.drabedex.viewer.playback.ViewerTrackPreferences;
import com.drabedex.viewer.playbackoutput.PlaybackOutputClient;
import com.drabedex.viewer.playbackoutput.PlaybackOutputPolicy;
import com.drabedex.viewer.playbackworkspace.DramaResume;
import com.drabedex.viewer.playbackworkspace.PlaybackWorkspacePreferences;
import com.drabedex.viewer.preferences.BrowseMarketPreference;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

public final class NativePlaybackController extends ContextWrapper {
    private final Activity host;
    private final ViewGroup container;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final AtomicLong generation = new AtomicLong();
    private final Object publicationLock = new Object();
    private String pageLanguage = "en-US";
    private Resources words;
    private PlaybackPoster poster;
    private PlaybackRecreationState recreationState;
    private TextView status;
    private DramaResume bookmark;
    private long bookmarkRevision = -1;
    private String dramaID;
    private String episodeID;
    private String market;
    private String locale;
    private String binding;
    private String rewardPlaybackOwner;
    private String rewardPlaybackPBS;
    private String releaseLanguage;
    private boolean startAtBeginning;
    private boolean restarting;
    private boolean loopRestart;
    private boolean openEpisodesAfterPage;
    private long position;
    private boolean wantsPlay = true;
    private boolean autoNext = true;
    private float speed = 1f;
    private String trackUiLanguage;
    private ViewerTrackPreferences.Snapshot trackPreferences =
            ViewerTrackPreferences.Snapshot.empty();
    private final List<CatalogEpisode> catalog = new ArrayList<>();
    private Future<?> pending;
    private volatile ViewerPlaybackClient client;
    private volatile ViewerProgressClient progressReader;
    private volatile ViewerProgressCoordinator progressOwner;
    private volatile ViewerProgressCoordinator.FinalSave finalSave;
    private ViewerPlayback.Session session;
    private volatile PlaybackOutputClient outputNetwork;
    private ViewerPlaybackJournal journal;
    private ViewerPlaybackJournal.Authorization foregroundAuthorization;
    private ViewerRewardCoordinator.FirstPlayback rewardFirst;
    private volatile ViewerRewardJournal rewardPlaybackJournal;
    private LockedUnlockSummary lockedUnlockSummary;
    private boolean showUnlockOptionsOnDenial;
    private volatile boolean closing;
    private boolean busy;
    private boolean unknown;
    private volatile long startupRequestedAt = -1;
    private volatile long startupAuthorizedAt = -1;
    private volatile long startupDeliveryAt = -1;
    private volatile long startupPreparedAt = -1;
    private volatile long startupFirstObjectAt = -1;
    private volatile long startupFirstSegmentAt = -1;
    private volatile boolean visible;

    private void begin(boolean explicitRecovery, boolean startFromBeginning,
                       boolean restoreConfirmedOnly) {
        // Ignored while hidden, closing or already starting. A start from the beginning is also
        // refused while the previous outcome is unknown.
        if (!visible || closing || busy || startFromBeginning && unknown) return;
        // A coin purchase that is still settling blocks playback admission.
        if (ViewerCoinUnlockCoordinator.physicalPending()) {
            waitForPurchase(generation.get());
            return;
        }
        // Reached only after the purchase gate. The final-save gate below still comes before any
        // teardown, so waiting never discards the current player.
        retireCoin();
        // A pending final progress save has to finish before a new authorization starts.
        if (finalSave != null || ViewerProgressCoordinator.finalPending()) {
            waitForFinal(generation.get(), false);
            return;
        }
        // Teardown happens only once both gates have passed, and always before the epoch is
        // advanced.
        retireCatalog();
        cancelNetwork();
        releasePlayer();
        lockedUnlockSummary = null;
        // Every later step compares this epoch and session revision through current(). On a
        // mismatch the worker closes what it opened and returns without touching UI fields, so a
        // newer begin or a session change retires this run.
        final long epoch = generation.incrementAndGet();
        final long sessionRevision = SessionPairChanges.revision();
        if (poster != null) {
            poster.show(dramaID, market, locale);
        }
        String episode = episodeID;
        ViewerPlayback.Session previousSession = session;
        // The loop-restart and start-at-beginning flags are consumed here, so a later retry does
        // not repeat them.
        boolean explicitLoopRestart = this.loopRestart;
        loopRestart = false;
        boolean restart = startAtBeginning;
        startAtBeginning = false;
        restarting = restart;
        // Any restart drops the recreation checkpoint, so an old position cannot be restored into
        // it.
        if (startFromBeginning || restart || explicitLoopRestart) recreationState = null;
        final PlaybackRecreationState recoveryView = recreationState;
        busy = true;
        // Each startup milestone is reset to -1, which means not reached yet. Only the request
        // time is set now.
        startupRequestedAt = SystemClock.elapsedRealtime();
        startupAuthorizedAt = -1;
        startupDeliveryAt = -1;
        startupPreparedAt = -1;
        startupFirstObjectAt = -1;
        startupFirstSegmentAt = -1;
        render(R.string.native_playback_loading);
        // The catalog is loaded early only without a container, and only when it is empty or
        // episodes should open after the page.
        if (container == null && (catalog.isEmpty() || openEpisodesAfterPage)) {
            loadCatalog();
        }
        pending = submitWork(() -> {
            ViewerPlaybackClient opened = null;
            ViewerProgressCoordinator.AuthorizationAdmission admission = null;
            ViewerCoinUnlockCoordinator.PlaybackAdmission payment = null;
            String expectedBinding = null;
            ViewerPlaybackJournal opaqueJournal = null;
            ViewerPlaybackJournal.Authorization authorization = null;
            ViewerPlaybackJournal.Ticket<ViewerPlaybackJournal.Authorization> ticket = null;
            boolean pendingConfirmedReceipt = false;
            String confirmedStalePBS = null;
            try {
                payment = ViewerCoinUnlockCoordinator.admitPlayback();
                // A null admission means a purchase is still draining. The throw leaves through
                // the catch path, and finally has nothing to close.
                if (payment == null) throw new IllegalStateException("Purchase still draining");
                PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(host);
                // Early language switch so the loading text matches the chosen language. It is
                // skipped once this run is stale.
                ui.post(() -> {
                    if (current(epoch, sessionRevision)) {
                        words = PageUiLanguage.resources(host, choice);
                        pageLanguage = choice.tag;
                        render(R.string.native_playback_loading);
                    }
                });
                boolean storedAutoNext = PlaybackWorkspacePreferences.autoNext(host);
                float storedSpeed = PlaybackWorkspacePreferences.speed(host);
                String storedQuality = PlaybackWorkspacePreferences.quality(host);
                ViewerTrackPreferences.Snapshot loadedTracks;
                boolean tracksReadable;
                // Unreadable track preferences fall back to an empty snapshot. Playback continues
                // and a preference failure message is shown after the player is prepared.
                try {
                    loadedTracks = ViewerTrackPreferences.load(trackStore());
                    tracksReadable = true;
                } catch (Exception ignored) {
                    loadedTracks = ViewerTrackPreferences.Snapshot.empty();
                    tracksReadable = false;
                }
                final ViewerTrackPreferences.Snapshot rememberedTracks = loadedTracks;
                final boolean trackPreferencesAvailable = tracksReadable;
                String market = null;
                // If the market cannot be read, it stays null and the client is built without one.
                try {
                    market = new BrowseMarketPreference(host).read();
                } catch (Exception ignored) {
                }
                opened = new ViewerPlaybackClient("https://www.viewer.example/api",
                        new AndroidSessionStore(host).favoriteSessionProvider(), market);
                // The staleness check and the publication share publicationLock, so the two happen
                // as one step. A client opened for a retired epoch is closed here and never
                // published.
                synchronized (publicationLock) {
                    if (!current(epoch, sessionRevision)) {
                        opened.close();
                        return;
                    }
                    client = opened;
                }
                String binding = opened.binding();
                expectedBinding = binding;
                // A null admission means a final progress save owns the binding. busy is cleared
                // so waitForFinal can run begin again later.
                admission = ViewerProgressCoordinator.admitAuthorization(binding);
                if (admission == null) {
                    opened.close();
                    ui.post(() -> {
                        if (current(epoch, sessionRevision)) {
                            busy = false;
                            waitForFinal(epoch, false);
                        }
                    });
                    return;
                }
                opaqueJournal = AndroidPlaybackJournal.open(host);
                // Restore-only reuses the foreground authorization and starts no new ticket. If
                // the journal does not confirm it, the recover-original message is shown instead.
                if (restoreConfirmedOnly) {
                    authorization = foregroundAuthorization;
                    if (!opaqueJournal.confirmedForRestore(binding, authorization)) {
                        opened.close();
                        ui.post(() -> {
                            if (current(epoch, sessionRevision)) {
                                busy = false;
                                render(R.string.native_playback_recover_original);
                            }
                        });
                        return;
                    }
                } else {
                    String drmType = TestClearPlayback.allows(episode)
                            ? "CLEAR" : "HLS_AES_128";
                    ticket = opaqueJournal.beginAuthorization(binding, episode, drmType,
                            releaseLanguage, startFromBeginning);
                    authorization = ticket.record;
                    // A fresh ticket needs no journal confirmation. A reused one must be confirmed
                    // for restore, or explicit recovery may be demanded.
                    boolean confirmedForRestore = ticket.fresh
                            || opaqueJournal.confirmedForRestore(binding, authorization);
                    if (PlaybackRestoreGate.requiresExplicitRecovery(ticket.fresh,
                            explicitRecovery, confirmedForRestore)) {
                        opened.close();
                        ui.post(() -> _lambda$begin$28(epoch, sessionRevision));
                        return;
                    }
                }
                // Always false on the restore-only path because no ticket exists there, so that
                // path only reads a receipt.
                boolean freshAuthorization = ticket != null && ticket.fresh;
                if (!current(epoch, sessionRevision)) {
                    opened.close();
                    return;
                }
                // Marks that a receipt for an already confirmed authorization is in flight. The
                // catch path uses it to judge a DENIED result.
                pendingConfirmedReceipt = !freshAuthorization
                        && authorization.status == ViewerPlaybackJournal.Status.CONFIRMED;
                ViewerPlayback.Session authorizedSession;
                try {
                    // A fresh ticket authorizes. Otherwise the receipt call re-reads the existing
                    // session under the same idempotency key.
                    authorizedSession = freshAuthorization
                            ? opened.authorize(episode, authorization.drmType,
                                    authorization.idempotencyKey, authorization.releaseLanguage)
                            : opened.receipt(episode, authorization.drmType,
                                    authorization.idempotencyKey, authorization.releaseLanguage);
                } catch (ViewerPlaybackClient.Failure receiptFailure) {
                    // Authorizing again with the same idempotency key happens only for a restart
                    // or explicit recovery of an unconfirmed record the server reports NOT_FOUND.
                    // The run must still be current and the binding unchanged.
                    if ((restart || explicitRecovery) && !freshAuthorization
                            && authorization.status != ViewerPlaybackJournal.Status.CONFIRMED
                            && receiptFailure.kind == ViewerPlaybackClient.Kind.NOT_FOUND
                            && current(epoch, sessionRevision)
                            && binding.equals(opened.binding())) {
                        // An unconfirmed receipt the server no longer knows is authorized again.
                        authorizedSession = opened.authorize(episode, authorization.drmType,
                                authorization.idempotencyKey, authorization.releaseLanguage);
                    } else if (pendingConfirmedReceipt && !restoreConfirmedOnly
                            && (receiptFailure.kind == ViewerPlaybackClient.Kind.DENIED
                            || receiptFailure.kind == ViewerPlaybackClient.Kind.NOT_FOUND)
                            && current(epoch, sessionRevision)
                            && binding.equals(opened.binding())
                            && opaqueJournal.confirmedForRestore(binding, authorization)) {
                        // An expired confirmed session is replaced by a fresh authorization.
                        confirmedStalePBS = authorization.playbackSessionID;
                        // The stale session ID is kept so it can be retired after success and
                        // matched against the recreation checkpoint.
                        ticket = opaqueJournal.beginAuthorization(binding, episode,
                                authorization.drmType, releaseLanguage, true);
                        authorization = ticket.record;
                        freshAuthorization = ticket.fresh;
                        pendingConfirmedReceipt = false;
                        authorizedSession = opened.authorize(episode, authorization.drmType,
                                authorization.idempotencyKey, authorization.releaseLanguage);
                    } else {
                        throw receiptFailure;
                    }
                }
                final ViewerPlayback.Session confirmed = authorizedSession;
                startupAuthorizedAt = SystemClock.elapsedRealtime();
                // Cleared before anything else can fail, so later failures are not treated as a
                // rejected confirmed receipt.
                pendingConfirmedReceipt = false;
                if (!current(epoch, sessionRevision) || !binding.equals(opened.binding())) {
                    opened.close();
                    return;
                }
                // The confirmation is read back and must carry the same idempotency key and
                // playback session ID. Any difference aborts through the catch path.
                opaqueJournal.confirmAuthorization(binding, authorization.idempotencyKey,
                        confirmed.playbackSessionID);
                ViewerPlaybackJournal.Authorization confirmedAuthorization = opaqueJournal.authorization(
                        binding, episode, authorization.drmType, authorization.releaseLanguage);
                if (confirmedAuthorization == null
                        || !authorization.idempotencyKey.equals(confirmedAuthorization.idempotencyKey)
                        || !confirmed.playbackSessionID.equals(
                                confirmedAuthorization.playbackSessionID)) {
                    throw new ViewerPlaybackJournal.JournalException();
                }
                // The server may hand back the same session ID, and that session must not be
                // retired.
                if (confirmedStalePBS != null
                        && !confirmedStalePBS.equals(confirmed.playbackSessionID)) {
                    opaqueJournal.retireConfirmedSession(binding, confirmedStalePBS);
                }
                // A fresh start from the beginning retires the previous session's confirmed
                // record, unless the server returned the same session.
                if (startFromBeginning && previousSession != null && freshAuthorization
                        && !previousSession.playbackSessionID
                                .equals(confirmed.playbackSessionID)) {
                    opaqueJournal.retireConfirmedSession(
                            binding, previousSession.playbackSessionID);
                }
                // A license left pending by an earlier attempt is replayed and confirmed only
                // during explicit recovery. Any other run aborts.
                ViewerPlaybackJournal.License oldLicense = opaqueJournal.pendingLicense(
                        binding, confirmed.playbackSessionID);
                if (oldLicense != null) {
                    if (!explicitRecovery) {
                        throw new ViewerPlaybackJournal.JournalException();
                    }
                    opened.licenseReceipt(confirmed.playbackSessionID, oldLicense.requestID);
                    opaqueJournal.confirmLicense(binding, oldLicense.requestID);
                }
                ViewerProgressClient reader = new ViewerProgressClient("https://www.viewer.example/api",
                        new AndroidSessionStore(host).favoriteSessionProvider(), opened);
                ViewerProgressCoordinator ownedProgress = new ViewerProgressCoordinator(
                        opened, reader, opaqueJournal, binding, confirmed,
                        () -> _lambda$begin$29(epoch, sessionRevision));
                // Same publication rule as for the client: progress state is published only while
                // still current, otherwise the new coordinator is closed.
                synchronized (publicationLock) {
                    if (!current(epoch, sessionRevision)) {
                        ownedProgress.close();
                        return;
                    }
                    progressReader = reader;
                    progressOwner = ownedProgress;
                }
                ViewerProgressCoordinator progressCoordinator = ownedProgress;
                boolean reward = "REWARD_AD".equals(confirmed.entitlementType);
                // With a container, a reward-ad entitlement is not played here, and the progress
                // coordinator is closed before posting.
                if (reward && container != null) {
                    progressCoordinator.close();
                    ui.post(() -> _lambda$begin$30(epoch, sessionRevision));
                    return;
                }
                final ViewerRewardJournal confirmedRewardJournal;
                final String confirmedRewardOwner;
                if (reward) {
                    ViewerRewardJournal opaqueRewardJournal = AndroidRewardJournal.open(host);
                    confirmedRewardJournal = opaqueRewardJournal;
                    // The reward client is closed by try-with-resources. The verified owner must
                    // belong to the same binding as the playback client.
                    try (ViewerRewardClient actor = new ViewerRewardClient("https://www.viewer.example/api",
                            new AndroidSessionStore(host).favoriteSessionProvider(),
                            () -> _lambda$begin$31(epoch, sessionRevision))) {
                        confirmedRewardOwner = actor.verify().userID;
                        if (!binding.equals(actor.binding())) {
                            throw new IllegalStateException("Reward owner changed");
                        }
                    }
                    ViewerRewardJournal.Visit visit = opaqueRewardJournal.openVisit(
                            binding, confirmedRewardOwner, episode, confirmed.playbackSessionID);
                    ViewerPlaybackJournal.Pulse oldPulse =
                            opaqueJournal.pulse(binding, confirmed.playbackSessionID);
                    if (visit.replayForbidden() || oldPulse != null) {
                        // A replayed or already pulsed reward visit does not play again;
                        // explicit recovery first restarts an unconfirmed or started clock.
                        reader.read(confirmed, binding);
                        if (explicitRecovery && (oldPulse != null
                                ? oldPulse.status != ViewerPlaybackJournal.Status.CONFIRMED
                                : visit.actualStarted)) {
                            progressCoordinator.restoreAndStart(true);
                        }
                        progressCoordinator.close();
                        final ViewerPlayback.Session expiredSession = confirmed;
                        final String ownedBinding = binding;
                        ui.post(() -> _lambda$begin$32(
                                epoch, sessionRevision, expiredSession, ownedBinding));
                        return;
                    }
                } else {
                    confirmedRewardJournal = null;
                    confirmedRewardOwner = null;
                }
                boolean restoredSameVisit = !reward && recoveryView != null
                        && recoveryView.matches(binding, confirmed, confirmedStalePBS);
                // Play intent follows the checkpoint only when restoring the same visit. Every
                // other start wants to play.
                boolean enterFullScreen = !restoredSameVisit || recoveryView.wantsPlay;
                // No bookmark is used with a container. A cached bookmark is reused only if it was
                // stored for this session revision; otherwise it is read again for dramaID.
                final DramaResume initialBookmark = container != null ? null
                        : bookmark != null && bookmarkRevision == sessionRevision
                                ? bookmark : DramaResume.forMember(host, dramaID);
                DramaResume.Point restoredPoint = initialBookmark == null
                        ? null : initialBookmark.read();
                // When opened from a first-episode recommendation, a bookmark taken from a changed
                // source stops the start rather than resuming.
                if (getIntent().getStringExtra("recommendation.first_episode") != null
                        && restoredPoint != null
                        && restoredPoint.changedSource(confirmed)) {
                    progressCoordinator.close();
                    ui.post(() -> _lambda$begin$33(epoch, sessionRevision));
                    return;
                }
                // No restored point means a start at 0.
                long initialCandidate = restoredPoint == null ? 0 : restoredPoint.positionFor(confirmed);
                long initial = 0;
                ViewerPlayback.Delivery delivery;
                boolean completedOriginalRecovery = false;
                if (reward) {
                    if (restart) progressCoordinator.prepareRewardFromBeginning();
                    else initial = progressCoordinator.prepareRewardAt(initialCandidate);
                    delivery = opened.unstartedRewardDelivery(confirmed.playbackSessionID);
                } else if (restart) {
                    ViewerProgressCoordinator.Prepared prepared =
                            progressCoordinator.startFromBeginning(explicitRecovery);
                    delivery = prepared.delivery;
                } else if ((this.container != null || explicitLoopRestart) && !explicitRecovery) {
                    if (restoredSameVisit) initial = recoveryView.positionMs;
                    ViewerProgressCoordinator.Prepared prepared =
                            progressCoordinator.startPreview(initial);
                    delivery = prepared.delivery;
                } else {
                    // A matching recreation checkpoint takes precedence over the bookmark.
                    if (restoredSameVisit) initial = recoveryView.positionMs;
                    // Position precedence: same-visit checkpoint, then -1 under explicit recovery,
                    // then the bookmark. Example: a checkpoint of 42000 ms wins over a bookmark of
                    // 30000 ms.
                    ViewerProgressCoordinator.Prepared prepared = progressCoordinator
                            .restoreAndStart(explicitRecovery,
                                    restoredSameVisit ? initial
                                            : explicitRecovery ? -1 : initialCandidate);
                    initial = prepared.initialPositionMs;
                    if (BuildConfig.DEBUG && recoveryView != null) {
                        Log.i("NativePlaybackQoE", "event=restore same_visit="
                                + restoredSameVisit
                                + " progress_state=" + prepared.progress.state
                                + " checkpoint_ms=" + recoveryView.positionMs
                                + " position_ms=" + initial);
                    }
                    completedOriginalRecovery = prepared.completedFinal;
                    // A completed final save has no delivery to play.
                    delivery = completedOriginalRecovery ? null : prepared.pulse.delivery;
                }
                if (!current(epoch, sessionRevision) || !binding.equals(opened.binding())) {
                    opened.close();
                    return;
                }
                if (completedOriginalRecovery) {
                    String ownedBinding = binding;
                    progressCoordinator.close();
                    ui.post(() -> _lambda$begin$34(
                            epoch, sessionRevision, confirmed, ownedBinding));
                    return;
                }
                final ViewerPlayback.Session ready = confirmed;
                final long readyPosition = initial;
                final ViewerPlaybackClient ownedClient = opened;
                final String ownedBinding = binding;
                final ViewerPlaybackJournal ownedJournal = opaqueJournal;
                // Every output request re-checks the epoch and binding, and fails with IOException
                // once this run is retired.
                final PlaybackOutputClient trustedOutput = new PlaybackOutputClient("https://www.viewer.example/api",
                        () -> {
                            if (!current(epoch, sessionRevision)
                                    || !ownedBinding.equals(ownedClient.binding())) {
                                throw new IOException("Original output scope retired");
                            }
                        });
                outputNetwork = trustedOutput;
                PlaybackOutputPolicy playbackOutput = trustedOutput.user(
                        new AndroidSessionStore(host), ready.playbackSessionID,
                        ownedClient.currentAccess(ready.playbackSessionID));
                if (!current(epoch, sessionRevision)) {
                    trustedOutput.close();
                    return;
                }
                startupDeliveryAt = SystemClock.elapsedRealtime();
                ui.post(() -> {
                    // The client is closed when the run went stale between delivery and this post.
                    if (!current(epoch, sessionRevision)) { ownedClient.close(); return; }
                    words = PageUiLanguage.resources(host, choice);
                    pageLanguage = choice.tag;
                    trackUiLanguage = words.getConfiguration()
                            .getLocales().get(0).toLanguageTag();
                    trackPreferences = rememberedTracks;
                    bookmark = initialBookmark;
                    bookmarkRevision = sessionRevision;
                    restarting = false;
                    showUnlockOptionsOnDenial = false;
                    wantsPlay = enterFullScreen;
                    speed = storedSpeed;
                    autoNext = storedAutoNext;
                    journal = ownedJournal;
                    session = ready;
                    this.binding = ownedBinding;
                    unknown = false;
                    busy = false;
                    // A container start that is not a same-visit restore always begins at 0.
                    position = container != null && !restoredSameVisit
                            ? 0 : readyPosition;
                    rewardFirst = reward ? new ViewerRewardCoordinator.FirstPlayback() : null;
                    rewardPlaybackJournal = confirmedRewardJournal;
                    rewardPlaybackOwner = confirmedRewardOwner;
                    rewardPlaybackPBS = reward ? ready.playbackSessionID : null;
                    foregroundAuthorization = confirmedAuthorization;
                    try {
                        preparePlayer(ownedClient, ready, delivery, epoch, sessionRevision,
                                explicitRecovery, playbackOutput, storedQuality);
                        // The checkpoint is captured again only for a same-visit restore, using
                        // the position and play intent just set.
                        recreationState = restoredSameVisit
                                ? PlaybackRecreationState.capture(
                                        ownedBinding, ready, position, wantsPlay)
                                : null;
                        loadCatalog();
                        if (!trackPreferencesAvailable) {
                            render(R.string.native_playback_preference_failed);
                        }
                    } catch (Exception exception) {
                        // Any failure while preparing the player ends in the unavailable state
                        // rather than propagating.
                        stopped(R.string.native_playback_unavailable, false);
                    }
                });
            } catch (Exception exception) {
                // A journal record is retired only when the failure is certain for a fresh ticket:
                // rejected, or never sent.
                boolean certainFreshRejection = false;
                boolean certainExplicitNotDispatched = false;
                try {
                    if (authorization != null && expectedBinding != null
                            && opaqueJournal != null && ticket != null && ticket.fresh
                            && current(epoch, sessionRevision)
                            && exception instanceof ViewerPlaybackClient.Failure) {
                        ViewerPlaybackClient.Failure failure =
                                (ViewerPlaybackClient.Failure) exception;
                        if (failure.certainFreshAuthorizationRejection) {
                            opaqueJournal.retireRejectedFreshAuthorization(
                                    expectedBinding, ticket, failure);
                            certainFreshRejection = true;
                        } else if (failure.certainFreshAuthorizationNotDispatched) {
                            opaqueJournal.retireUnsentFreshAuthorization(
                                    expectedBinding, ticket, failure);
                            certainFreshRejection = true;
                            certainExplicitNotDispatched = true;
                        }
                    }
                } catch (ViewerPlaybackJournal.JournalException safeConcurrentChange) {
                    // A journal conflict while retiring leaves the outcome uncertain.
                    certainFreshRejection = false;
                }
                // A DENIED receipt counts as certain only while several things still hold: the
                // confirmed record is unchanged, no license is pending, and any pulse is
                // confirmed. The binding must also be the same and the run current.
                if (!certainFreshRejection && pendingConfirmedReceipt
                        && authorization != null && expectedBinding != null
                        && opaqueJournal != null && opened != null) {
                    try {
                        if (current(epoch, sessionRevision)
                                && exception instanceof ViewerPlaybackClient.Failure
                                && ((ViewerPlaybackClient.Failure) exception).kind
                                        == ViewerPlaybackClient.Kind.DENIED) {
                            ViewerPlaybackJournal.Authorization recorded =
                                    opaqueJournal.authorization(expectedBinding,
                                            episode, authorization.drmType,
                                            authorization.releaseLanguage);
                            if (recorded != null
                                    && recorded.status == ViewerPlaybackJournal.Status.CONFIRMED
                                    && authorization.idempotencyKey.equals(recorded.idempotencyKey)
                                    && authorization.playbackSessionID.equals(
                                            recorded.playbackSessionID)
                                    && opaqueJournal.pendingLicense(expectedBinding,
                                            authorization.playbackSessionID) == null) {
                                ViewerPlaybackJournal.Pulse rejectedPulse =
                                        opaqueJournal.pulse(expectedBinding,
                                                authorization.playbackSessionID);
                                certainFreshRejection = (rejectedPulse == null
                                        || rejectedPulse.status
                                                == ViewerPlaybackJournal.Status.CONFIRMED)
                                        && expectedBinding.equals(opened.binding())
                                        && current(epoch, sessionRevision);
                            }
                        }
                    } catch (Exception safeConcurrentChange) {
                        certainFreshRejection = false;
                    }
                }
                // Any uncertain, unconfirmed authorization is marked unknown in the journal.
                // Failures of that write are ignored so the error still reaches the UI.
                if (!certainFreshRejection && authorization != null && expectedBinding != null
                        && authorization.status != ViewerPlaybackJournal.Status.CONFIRMED) {
                    try {
                        AndroidPlaybackJournal.open(host).markAuthorizationUnknown(
                                expectedBinding, authorization.idempotencyKey);
                    } catch (Exception safeConcurrentChange) {
                    }
                }
                if (opened != null) opened.close();
                final boolean unresolved = !certainFreshRejection;
                // Only a certain DENIED or NOT_FOUND from a dispatched request counts as an
                // account conflict.
                final boolean freshAccountConflict = certainFreshRejection
                        && !certainExplicitNotDispatched
                        && exception instanceof ViewerPlaybackClient.Failure
                        && (((ViewerPlaybackClient.Failure) exception).kind
                                == ViewerPlaybackClient.Kind.DENIED
                        || ((ViewerPlaybackClient.Failure) exception).kind
                                == ViewerPlaybackClient.Kind.NOT_FOUND);
                // The unlock summary is probed only for a certain DENIED from a dispatched request
                // while still current. The probe runs on this worker.
                final LockedUnlockSummary unavailableUnlockSummary = !unresolved
                        && !certainExplicitNotDispatched
                        && exception instanceof ViewerPlaybackClient.Failure
                        && ((ViewerPlaybackClient.Failure) exception).kind
                                == ViewerPlaybackClient.Kind.DENIED
                        && current(epoch, sessionRevision)
                        ? probeLockedUnlockSummary(episode, epoch, sessionRevision)
                        : null;
                // Message order: not dispatched, then a playable unlock summary, then the mapping
                // of the exception.
                final int message = certainExplicitNotDispatched
                        ? R.string.native_playback_unavailable
                        : unavailableUnlockSummary != null
                                && unavailableUnlockSummary.isPlayable()
                                ? R.string.native_playback_playable_ready
                                : failureMessage(exception);
                ui.post(() -> _lambda$begin$38(epoch, sessionRevision, unresolved,
                        freshAccountConflict, episode, unavailableUnlockSummary, message));
            } finally {
                // Runs on every path, including early returns, so neither admission is held after
                // the worker ends.
                if (admission != null) admission.close();
                if (payment != null) payment.close();
            }
        });
    }

}
