package com.drabedex.viewer.security;

import android.content.Context;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.CurrentSessionRestoreClient;
import com.drabedex.viewer.data.GuestIdentityClient;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.playbackworkspace.GuestPlaybackWorkspaceProgress;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.recommendationworkspace.GuestAdmissionTracker;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

public final class GuestIdentityRuntime implements AutoCloseable {
    private final Context app;
    private final long memberRevision;
    private final ViewerSessionOwner.AtomicPairStore members;
    private final ViewerSessionOwner.Record member;
    private final CurrentSessionRestoreClient.Identity nativeIdentity;
    private final GuestIdentityJournal journal;
    private volatile GuestIdentityJournal.Snapshot snapshot;
    private volatile GuestIdentityClient active;
    private volatile boolean closed;

    /**
     * An age result counts as admitted only when a fact exists with decision "18_PLUS". Both
     * objects are deep-copied, so policy must not be null.
     */
    public static final class Age {
        public final JsonObject policy;
        public final JsonObject fact;
        public final boolean admitted;

        Age(JsonObject policy, JsonObject fact) {
          this(policy, fact, fact != null &&
                "18_PLUS".equals(GuestIdentityProtocol.text(fact, "decision")));
        }
        private Age(JsonObject policy, JsonObject fact, boolean admitted) {
            this.policy = policy.deepCopy();
            this.fact = fact == null ? null : fact.deepCopy();
            this.admitted = admitted;
        }
    }

    /**
     * Thrown when the state cannot be settled automatically. Callers keep the journal as is.
     */
    public static final class Pending extends Exception {
        public Pending() {
            super("Original guest operation requires explicit recovery");
        }
    }

    private JsonObject recoverReplacementSession(
            JsonObject command,
            JsonObject renewal,
            JsonObject anchor
    ) throws Exception {
        // A replacement session is only recovered from a renewal that is CONFIRMED, belongs to
        // this handoff and carries the anchor's idempotency key. Anything else stays Pending
        // rather than guessing which session is live.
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
        // The first pass binds the renewal to the local capability. It is allowed only while the
        // local session is still the one the renewal expected. The renewal is saved before use so
        // a restart sees the same binding.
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
        // This runs on every pass, including after a restart. A renewal bound to a different
        // capability, or a local session that has moved, is never reused.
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
                // Only rejections with these two codes mean the receipt is not available. Any
                // other failure propagates with the pending recovery left untouched.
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
            // A settled receipt is recorded as CONFIRMED. It is returned unless it is EXPIRED. An
            // expired one clears recovery so a fresh recovery command is built below.
            if (recoveryProof != null) {
                if (!"PENDING_REDIS".equals(GuestIdentityProtocol.text(
                        recoveryProof, "state"))) {
                    recovery.addProperty("state", "CONFIRMED");
                    recovery.add("result", recoveryProof);
                    commandSave(recovery);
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
        // With no usable recovery, earlier confirmed recoveries for this handoff are checked
        // first. One that is ACTIVE on the server's current session is returned instead of issuing
        // another recover.
        if (recovery == null) {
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
            // A new recovery is allowed only when the server session is EXPIRED, no handoff is
            // recorded against it, and the anchor or an earlier receipt expired on this same
            // session.
            if (!"EXPIRED".equals(GuestIdentityProtocol.text(
                    currentSession, "state")) ||
                    GuestIdentityProtocol.nullable(current, "last_handoff_id") != null) {
                throw new Pending();
            }
            if (!anchorExpired) {
                throw new Pending();
            }
            PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(app);
            // If the stored page language cannot be read, the age policy is requested for "en-US".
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
            // The command is journalled as PENDING before it is sent. A crash mid-call then leaves
            // a record that the recover may have reached the server.
            commandSave(recovery);
        } else if (recoveryProof != null) {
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
            throw new Pending();
        }
        try (GuestIdentityClient client =
                     client(null, this::current, currentSession)) {
            // The client is published in active for the duration of the call and cleared in
            // finally.
            active = client;
            JsonObject result = client.executeAction("SESSION_RECOVER",
                    recovery.getAsJsonObject("body"));
            current();
            if (!GuestIdentityProtocol.text(recovery, "key").equals(
                    GuestIdentityProtocol.text(result, "idempotency_key"))) {
                throw new Pending();
            }
            // PENDING_REDIS means the server has not settled the outcome. The command is kept as
            // UNKNOWN so it is later resolved through its receipt.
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
        // The renewed session must differ from the handed-off one in both id and revision.
        // Matching either one is treated as unresolved.
        if (GuestIdentityProtocol.text(oldHandoff, "expected_session_id").equals(
                GuestIdentityProtocol.text(renewed, "session_id")) ||
                GuestIdentityProtocol.text(oldHandoff,
                        "expected_session_revision").equals(
                        GuestIdentityProtocol.text(renewed,
                                "session_revision"))) {
            throw new Pending();
        }
        // The server must report exactly the renewed session with no handoff pending before
        // anything is written locally.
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
        // The new session and capability, the REJECTED original handoff and the unbound renewals
        // are all written in one save.
        values.add("session", renewed.deepCopy());
        values.add("capability", result.get("capability").deepCopy());
        stored.addProperty("state", "REJECTED");
        for (Map.Entry<String, JsonElement> entry : commands.entrySet()) {
            JsonObject candidate = entry.getValue().getAsJsonObject();
            // Renewals for this handoff drop their capability binding, so a later recovery cannot
            // reuse the old one.
            if (matchesHandoffRenewal(candidate, command)) {
                candidate.remove("locator_capability");
            }
        }
        save(value);
    }
    /**
     * Returns true if the local session is still the one the handoff expected. Otherwise it
     * returns true only if exactly one confirmed renewal produced the current local session and
     * capability. Zero or several matches return false.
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
     * Any parse or validation error makes the command invalid instead of propagating. Extra keys,
     * a state other than PENDING or UNKNOWN, or a non-empty receipt_body also make it invalid.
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
            // The handoff is valid only if its key and both hashes of the frozen local state still
            // match. Any change to frozen progress or context rejects it.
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
    /**
     * True only for a guest runtime with no member or native identity, and while the session pair
     * revision is still the one captured at construction.
     */
    public boolean retirementEpochCurrentInMemory() {
        return member == null && nativeIdentity == null &&
                memberRevision == SessionPairChanges.revision();
    }
    public GuestAdmissionTracker.RetirementOwnerScope
    retirementOwnerScopeInMemory() {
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
     * The fence captures the revision and display owner now. The returned check turns false once
     * either changes. Outside the current epoch it is always false.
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
     * This changes nothing. It returns normally only after close, while this runtime still owns
     * retirement, no member pair is stored, the journal matches the snapshot and no unconfirmed
     * commands remain. In every other case it throws Pending.
     */
    public synchronized void confirmRetiredCommands() throws Exception {
        GuestIdentityJournal.worker();
        if (!closed || !retirementOwnerCurrentInMemory() ||
                members.read() != null || !journal.current(snapshot) ||
                retainedUnconfirmedCommands()) throw new Pending();
    }
    /**
     * Returns false if there is nothing to recover, the episode differs or the playback has not
     * yet expired on the server's clock. A null episodeId accepts any episode.
     */
    public synchronized boolean recoverExpiredPlaybackRetirement(
            String episodeId
    ) throws Exception {
        current();
        JsonObject identity = identity();
        if (isUser() || identity == null ||
                !identity.has("playback_retirement")) return false;
        // Frozen, handoff or merge state takes priority over retirement recovery, so it stays
        // Pending.
        if (identity.has("frozen") || identity.has("handoff_result") ||
                identity.has("merge_result")) throw new Pending();
        JsonObject retirement = identity.getAsJsonObject(
                "playback_retirement");
        if (episodeId != null && !episodeId.equals(
                GuestIdentityProtocol.text(retirement, "episode_id"))) return false;
        String playbackSessionId = GuestIdentityProtocol.text(
                retirement, "playback_session_id");
        JsonObject original = installedPlayback(playbackSessionId);
        JsonObject current = call(
                "SESSION_CURRENT", new JsonObject(), null);
        // Expiry is judged on the server's as_of time, not the device clock.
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
        // A selection without a query settles with a null result.
        if (query != null) {
            result = call("PLAYBACK_PULSE_RESULT", query, null);
        }
        JsonObject value = snapshot.value();
        recovery.settle(value, retirement, original, result);
        save(value);
        return true;
    }
    /**
     * An empty playbackSessionId accepts any session of the episode. episodeId is dereferenced and
     * must not be null.
     */
    public synchronized void reconcilePlaybackForRestart(
            String episodeId,
            String playbackSessionId) throws Exception {
        current();
        JsonObject identity = identity();
        if (isUser() || identity == null ||
                !identity.has("playback_retirement")) return;
        JsonObject retirement = identity.getAsJsonObject(
                "playback_retirement");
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
     * Failures while recovering retirement are swallowed after a refresh. The interrupted-playback
     * barrier is still cleared, and saved only if something changed.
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
                        // Playback is re-read after restore, because restore can change the
                        // installed record.
                        JsonObject refreshed = installedPlayback(playbackSessionId);
                        recoverFinalPlaybackRetirement(
                                refreshed,
                                proof.sequence, proof.started);
                    }
                }
            } catch (Exception ignored) {
                current();
            }
        }
        JsonObject value = snapshot.value();
        if (clearInterruptedPlaybackBarrier(
                value, label(""))) save(value);
    }

    private static boolean isLocalPlaybackAction(String action) {
        return "PLAYBACK_AUTHORIZE".equals(action) ||
                "PLAYBACK_START".equals(action) ||
                "PLAYBACK_HEARTBEAT".equals(action) ||
                "LICENSE".equals(action) ||
                "PLAYBACK_REFRESH".equals(action);
    }
}
