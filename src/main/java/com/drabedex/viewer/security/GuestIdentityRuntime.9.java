package com.drabedex.viewer.security;
import android.util.Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.GuestIdentityClient;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.playbackworkspace.GuestPlaybackWorkspaceProgress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class GuestIdentityRuntime implements AutoCloseable {
    /** Thrown when the original guest operation requires explicit recovery. */
    public static final class Pending extends Exception {
        public Pending() {
            super("Original guest operation requires explicit recovery");
        }
    }

    private final ViewerSessionOwner.AtomicPairStore members;
    private final GuestIdentityJournal journal;
    private volatile GuestIdentityJournal.Snapshot snapshot;

    /** Only an unfrozen owner whose pending own commands are all local playback is repairable. */
    static boolean clearInterruptedPlaybackBarrier(JsonObject root, String ownerPrefix) {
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
            // Settled rows are skipped whoever owns them. Rows retained for another owner are
            // skipped too; only this owner's unsettled rows decide.
            if ("CONFIRMED".equals(state) || "REJECTED".equals(state)) continue;
            final boolean belongsToOwner;
            try {
                belongsToOwner = retainedForOwner(root, row, ownerPrefix);
            } catch (Pending unsafe) {
                return false;
            }
            if (!belongsToOwner) continue;
            if (!isLocalPlaybackAction(action)) return false;
            pendingPlayback.add(row);
        }
        boolean hadRetirement = owner.has("playback_retirement");
        // False when there is neither a marker nor an owned pending playback row, so callers can
        // tell "nothing to repair" from "repaired".
        if (!hadRetirement && pendingPlayback.isEmpty()) return false;
        if (hadRetirement) owner.remove("playback_retirement");
        // The result is dropped along with the state change so a REJECTED row never carries a
        // stale result.
        for (JsonObject row : pendingPlayback) {
            row.addProperty("state", "REJECTED");
            row.remove("result");
        }
        return true;
    }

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
        // A completion already queued for this playback would be retired a second time.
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
        // A marker may only be re-armed by a recovery call, and only if it is PREPARED or MAY_PLAY
        // and otherwise field-for-field the same. The state is forced to PREPARED on a copy so a
        // MAY_PLAY marker still compares equal. Returning without writing keeps an existing
        // MAY_PLAY from dropping back to PREPARED.
        if (ownerIdentity.has("playback_retirement")) {
            JsonObject prior = ownerIdentity.getAsJsonObject("playback_retirement");
            String state = GuestIdentityProtocol.text(prior, "state");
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

    public synchronized void allowPlaybackOutput(JsonObject original) throws Exception {
        current();
        JsonObject ownerIdentity = identity();
        if (ownerIdentity == null || !ownerIdentity.has("playback_retirement")) throw new Pending();
        // The copy is edited so the stored marker only changes through putIdentity.
        JsonObject barrier = ownerIdentity.getAsJsonObject("playback_retirement").deepCopy();
        if (!GuestIdentityProtocol.text(original, "playback_session_id")
                .equals(GuestIdentityProtocol.text(barrier, "playback_session_id"))) {
            throw new Pending();
        }
        String state = GuestIdentityProtocol.text(barrier, "state");
        // Repeating the call once output is allowed is a no-op. Any other state than PREPARED,
        // such as FINAL_PENDING, is refused.
        if ("MAY_PLAY".equals(state)) return;
        if (!"PREPARED".equals(state)) throw new Pending();
        barrier.addProperty("state", "MAY_PLAY");
        putIdentity("playback_retirement", barrier);
    }

    public synchronized void clearPreparedRetirement() throws Exception {
        // A null id skips the playback session check.
        clearPreparedRetirement(null);
    }

    /** The expected id rechecks authority immediately before a foreign-command scan. */
    public synchronized void clearPreparedRetirement(String expectedPBS) throws Exception {
        current();
        if (isUser()) throw new Pending();
        JsonObject root = snapshot.value();
        JsonObject owner = identity();
        // With no marker there is nothing to clear, and the call quietly succeeds.
        if (owner == null || !owner.has("playback_retirement")) return;
        if (expectedPBS != null) {
            String current = GuestIdentityProtocol.text(
                    owner.getAsJsonObject("playback_retirement"),
                    "playback_session_id"
            );
            if (!expectedPBS.equals(current)) throw new Pending();
        }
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
            // The marker must hold exactly these six fields. A FINAL_PENDING marker also carries
            // sequence_no and position_ms, so it can never be cleared here.
            GuestIdentityProtocol.exact(marker, "guest_id", "session_id",
                    "playback_session_id", "episode_id", "content_version_id",
                    "state");
            String pbs = GuestIdentityProtocol.text(marker,
                    "playback_session_id");
            String state = GuestIdentityProtocol.text(marker, "state");
            // The id must be "PBS-" followed by 32 lowercase hex digits. Guest and session must
            // still be the owner's current ones.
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
            // Any pulse key for this playback, or a start or heartbeat whose body names it, means
            // the playback is not drained. Reading errors anywhere in this block are caught below
            // and count as not clearable.
            for (Map.Entry<String, JsonElement> entry
                    : root.getAsJsonObject("commands").entrySet()) {
                JsonObject command = entry.getValue().getAsJsonObject();
                if (!entry.getKey().equals(GuestIdentityProtocol.text(command, "key"))
                        || entry.getKey().startsWith("GPULSE:" + pbs + ":")) return false;
                String action = GuestIdentityProtocol.text(command, "action");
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
        // A final intent needs MAY_PLAY. The sequence must fit an unsigned 32-bit value (1 to
        // 4294967295), and the position must lie between 0 and duration_ms inclusive.
        if (!"MAY_PLAY".equals(GuestIdentityProtocol.text(marker, "state"))
                || !GuestIdentityProtocol.text(original, "playback_session_id")
                        .equals(GuestIdentityProtocol.text(marker, "playback_session_id"))
                || sequence <= 0
                || sequence > 0xffff_ffffL
                || position < 0
                || position > GuestIdentityProtocol.uint(original, "duration_ms")) {
            throw new Pending();
        }
        // FINAL_PENDING with its sequence and position is what recoverFinalPlaybackRetirement
        // later reads back to finish the playback.
        marker.addProperty("state", "FINAL_PENDING");
        marker.addProperty("sequence_no", sequence);
        marker.addProperty("position_ms", position);
        putIdentity("playback_retirement", marker);
    }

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
            // Episode, version and duration must match the installed row as JSON values, so the
            // caller's view cannot differ from what was installed.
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
        // The completion must take the very next sequence after the last restored pulse. For
        // example, a prior sequence of 7 allows only 8.
        if (!prior.started
                || prior.sequence + 1 != sequence
                || sequence > 0xffff_ffffL) {
            throw new Pending();
        }

        JsonObject entries = GuestDeferredPlaybackCompletion.entries(owner);
        // At most one deferred completion per playback session.
        if (entries.has(pbs)) throw new Pending();
        // The completion reports the full duration as the final position.
        JsonObject body = GuestIdentityProtocol.object(
                "playback_session_id",
                pbs,
                "sequence_no",
                sequence,
                "position_ms",
                GuestIdentityProtocol.uint(installed, "duration_ms")
        );
        // The marker's session is kept so dispatch can tell whether the current session may still
        // send the heartbeat itself.
        entries.add(pbs, GuestIdentityProtocol.object(
                "session_id",
                GuestIdentityProtocol.text(marker, "session_id"),
                "body",
                body
        ));
        // Queuing the completion and removing the marker are written in one save, so the journal
        // never holds both or neither.
        owner.add("deferred_playback_completions", entries);
        owner.remove("playback_retirement");
        save(root);
    }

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
            // Without a writer the completion is still sent, but its result is never written to
            // the journal here.
            if (writer == null) continue;
            final Executor writerCopy = writer;
            result.whenComplete((ack, failure) -> {
                // A failed dispatch leaves the entry queued for a later dispatch.
                if (failure != null) return;
                try {
                    // Acceptance runs on the writer, not on the thread that completed the
                    // dispatch. The dispatch is forgotten only after the journal commit succeeds.
                    // If the commit fails, the entry stays queued.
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
        // The key includes a hash of the whole job, so a changed job never reuses an earlier
        // dispatch.
        return pbs + ":" + GuestIdentityProtocol.hash(job);
    }

    private CompletableFuture<JsonObject> dispatchPlaybackCompletion(
            String pbs,
            JsonObject job
    ) throws Exception {
        JsonObject body = job.getAsJsonObject("body");
        JsonObject original = installedPlayback(pbs);
        // The guard fails once the journal has moved past this snapshot or the retirement epoch
        // has changed. The epoch is checked on both sides of the journal query so a change during
        // the query is caught.
        GuestIdentityJournal.Snapshot captured = snapshot;
        GuestIdentityClient.Guard guard = () -> {
            if (!retirementEpochCurrentInMemory()
                    || members.read() != null
                    || !journal.currentReadOnlyQuery(captured)
                    || !retirementEpochCurrentInMemory()) throw new Pending();
        };
        // Only a job from the current session can send the heartbeat with the installed access
        // token. Older jobs can only look up the receipt.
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
                        // A null heartbeat client is allowed here, because try-with-resources
                        // skips closing a null resource.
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
                        throw rethrow$(undeclared);
                    }
                }
        );
    }

    private synchronized void acceptDeferredPlaybackCompletion(
            String pbs,
            JsonObject job,
            JsonObject ack
    ) throws Exception {
        current();
        JsonObject root = snapshot.value();
        JsonObject owner = root.getAsJsonObject("identity");
        JsonObject entries = GuestDeferredPlaybackCompletion.entries(owner);
        // The entry must still be exactly the job that was dispatched. Otherwise a newer or
        // removed job would be confirmed by an old acknowledgement.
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
        // A confirmed pulse with this sequence already recorded means the completion was applied
        // before.
        if (commands.has(key)) throw new Pending();
        // The key has the form "GPULSE:<pbs>:<sequence>", for example "GPULSE:PBS-…:8". This row
        // is what later blocks clearing a marker for the same playback.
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
        // The last progress point for the episode decides. If it belongs to another content
        // version, local progress is left alone. If there is no point for the episode, progress is
        // written.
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
        // The container is dropped once it is empty, so its absence means nothing is queued.
        if (entries.size() == 0) {
            owner.remove("deferred_playback_completions");
        }
        save(root);
        debugDeferredCompletion("journal_committed");
    }

    private static void debugDeferredCompletion(String event) {
        if (BuildConfig.DEBUG) Log.i("GuestPlaybackQoE", "deferred_completion=" + event);
    }

    public synchronized boolean recoverFinalPlaybackRetirement(
            JsonObject original,
            long confirmedSequence,
            boolean started
    ) throws Exception {
        current();
        JsonObject ownerIdentity = identity();
        // False means there is no final intent to recover. A marker in any other state is left as
        // it is.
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
        // If the pulse row exists, the server has confirmed this very sequence. If not, the
        // confirmed sequence must be exactly one behind. For example, with a marker sequence of 9,
        // confirmedSequence must be 9 or 8 respectively.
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
            // The missing pulse is sent again with the stored sequence and position, and the
            // acknowledgement must match both.
            JsonObject result = playback("PLAYBACK_HEARTBEAT", body, original);
            GuestPlaybackWorkspaceProgress.acknowledgement(result, pbs, sequence,
                    position);
        } else if (!"CONFIRMED".equals(GuestIdentityProtocol.text(command, "state"))) {
            throw new Pending();
        }
        // The last argument is true only when the stored position equals the full duration.
        finishPlaybackRetirement(original, sequence, position,
                position == GuestIdentityProtocol.uint(original, "duration_ms"));
        return true;
    }
}
