package com.drabedex.viewer.security;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityClient;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.playbackoutput.PlaybackOutputClient;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Runtime for one guest identity journal. Public operations are synchronized on the instance;
 * stateLock additionally guards the read-modify-save of the snapshot root during playback calls.
 */
public final class GuestIdentityRuntime implements AutoCloseable {
    private final Object stateLock = new Object();
    private volatile GuestIdentityJournal.Snapshot snapshot;

    public static final class Age {
        public final JsonObject policy;
        public final JsonObject fact;
        public final boolean admitted;

        /**
         * A null fact or any decision other than "18_PLUS" gives admitted == false. Both objects
         * are deep-copied, so later changes to the caller's JSON do not alter this Age.
         */
        Age(JsonObject p, JsonObject f) {
            this(p, f, f != null && "18_PLUS".equals(
                    GuestIdentityProtocol.text(f, "decision")));
        }

        private Age(JsonObject p, JsonObject f, boolean confirmed) {
            policy = p.deepCopy();
            fact = f == null ? null : f.deepCopy();
            admitted = confirmed;
        }
    }

    public static final class Pending extends Exception {
        public Pending() {
            super("Original guest operation requires explicit recovery");
        }
    }

    public synchronized JsonObject merge(String locale) throws Exception {
        if (!isUser() || !hasPendingHandoff()) {
            throw new IOException("Current USER and original handoff required");
        }
        Age age = age(locale);
        if (!age.admitted) throw new IOException("Current USER needs its own age confirmation");
        JsonObject identityJson = identity();
        if (!identityJson.has("handoff_result")) throw new Pending();
        JsonObject handoffRecord = identityJson.getAsJsonObject("handoff_result").getAsJsonObject("handoff");
        JsonObject frozen = identityJson.getAsJsonObject("frozen");
        String handoff = GuestIdentityProtocol.text(handoffRecord, "handoff_id");
        // If an earlier merge for this handoff was CONFIRMED, its result is revalidated and reused
        // instead of being sent again.
        JsonObject original = retainedMerge(snapshot.value(), label("MERGE"), handoff, frozen);
        if (original != null && "CONFIRMED".equals(GuestIdentityProtocol.text(original, "state"))) {
            JsonObject out = original.getAsJsonObject("result");
            validateMergeResult(out, nativeUser(), handoff,
                    GuestIdentityProtocol.text(original, "key"), frozen);
            putIdentity("merge_result", out);
            return out;
        }
        // An unconfirmed earlier attempt keeps its key so the server can deduplicate. A new random
        // key is used only when no attempt exists.
        String key = original == null ? GuestIdentityProtocol.random("GCK")
                : GuestIdentityProtocol.text(original, "key");
        JsonObject mergeBody = GuestIdentityProtocol.object("handoff_id", handoff,
                "idempotency_key", key,
                "user_age_fact_id", GuestIdentityProtocol.text(age.fact, "age_fact_id"),
                "confirmed", true,
                "progress", frozen.get("progress"),
                "navigation_episode_id", null);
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
     * Returns true when the command belongs to the current owner's prefix. Returns false only for
     * a PENDING or UNKNOWN command of an archived guest whose registration is REGISTERED and whose
     * merge is COMMITTED, and whose label, key, fields, body and result all check out. Every other
     * case, including any RuntimeException from a missing or mistyped field, becomes Pending.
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
                // Skips archives whose guest id is malformed, archives that map to the current
                // owner's own prefix, and archives that do not own this label.
                if (!guest.matches("[A-Za-z0-9_-]{1,64}") || foreign.equals(prefix)
                        || !label.startsWith(foreign)) {
                    continue;
                }
                JsonObject committed = oldIdentity.getAsJsonObject("merge_result");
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
                // Extra keys are rejected. receipt and receipt_body are allowed only for
                // PLAYBACK_AUTHORIZE and LICENSE.
                Set<String> fields = new java.util.HashSet<>(java.util.Arrays.asList(
                        "key", "label", "action", "body", "state", "result"));
                String expected;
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
                        // For example, pbs "P1" with sequence_no 3 gives key "GPULSE:P1:3".
                        // Without sequence_no the key is "GPULSE:P1:0".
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
        // Reached when no archive owns the label, so the command has no known owner.
        throw new Pending();
    }

    private static JsonObject pendingAuthorizationFor(
            JsonObject root, String label, String episode) throws Pending {
        JsonObject retained = null;
        // Keeps the label up to and including the colon before "AUTHORIZE:". For a label like
        // "GUEST:g1:AUTHORIZE:e5" this gives "GUEST:g1:".
        String prefix = label.substring(0, label.indexOf(":AUTHORIZE:") + 1);
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("commands").entrySet()) {
            JsonObject command = entry.getValue().getAsJsonObject();
            String key = GuestIdentityProtocol.text(command, "key");
            String state = GuestIdentityProtocol.text(command, "state");
            // The map key must equal the stored key. A mismatch means the journal is inconsistent.
            if (!entry.getKey().equals(key)) throw new Pending();
            if ("CONFIRMED".equals(state)) continue;
            // Only commands of the current owner are candidates; retired guests' commands are skipped.
            if ("REJECTED".equals(state) || !retainedForOwner(root, command, prefix)) {
                continue;
            }
            // Any unfinished command of the current owner that is not this exact authorize blocks
            // the call. A second matching authorize also throws, so at most one is retained.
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

    public synchronized JsonObject authorize(
            String episode, String preferredReleaseLanguage) throws Exception {
        current();
        if (isUser()) throw new IOException("Use original USER player");
        // Once playback retirement is recorded, no new authorization is issued.
        if (identity().has("playback_retirement")) throw new Pending();
        String label = "AUTHORIZE:" + episode;
        JsonObject retained = pendingAuthorizationFor(
                snapshot.value(), label(label), episode);
        JsonObject body;
        // First attempt: a fresh idempotency key is generated.
        if (retained == null) {
            body = GuestIdentityProtocol.object(
                    "episode_id", episode, "drm_type", "HLS_AES_128",
                    "idempotency_key", GuestIdentityProtocol.random("PSK"));
            if (preferredReleaseLanguage != null) {
                body.addProperty("release_language", preferredReleaseLanguage);
            }
        } else {
            // Retry: the stored body is resent unchanged so the server sees the same idempotency
            // key. A different language preference cannot be applied to an in-flight request. An
            // absent language and null count as equal.
            body = retained.getAsJsonObject("body").deepCopy();
            String retainedLanguage = body.has("release_language")
                    ? GuestIdentityProtocol.text(body, "release_language") : null;
            if (!Objects.equals(preferredReleaseLanguage, retainedLanguage)) {
                throw new Pending();
            }
        }
        return command(label, "PLAYBACK_AUTHORIZE",
                body, "PLAYBACK_RECEIPT", body, null);
    }

    public synchronized JsonObject playback(
            String action, JsonObject body, JsonObject original) throws Exception {
        return playback(action, body, original, null);
    }

    public synchronized JsonObject playback(
            String action, JsonObject body, JsonObject original,
            LongSupplier remainingMs) throws Exception {
        String pbs = GuestIdentityProtocol.text(original, "playback_session_id");
        String access = GuestIdentityProtocol.text(original.getAsJsonObject("playback_access"), "token");
        if (!pbs.equals(GuestIdentityProtocol.text(body, "playback_session_id"))) {
            throw new IOException("Different original PBS");
        }
        // Only START and HEARTBEAT are journaled as commands, keyed by their pulse. The other
        // actions are sent without a journal entry.
        if (action.equals("PLAYBACK_START") || action.equals("PLAYBACK_HEARTBEAT")) {
            String pulse = "GPULSE:" + pbs + ":" + (body.has("sequence_no")
                    ? GuestIdentityProtocol.uint(body, "sequence_no") : 0L);
            JsonObject old = snapshot.value().getAsJsonObject("commands").getAsJsonObject(pulse);
            // Reusing a pulse key with a different body would change a request that may already
            // have reached the server.
            if (old != null && !old.getAsJsonObject("body").equals(body)) throw new Pending();
            JsonObject command = old == null ? GuestIdentityProtocol.object("key", pulse,
                    "label", label(pulse), "action", action, "body", body, "state", "PENDING") : old;
            // Saved as PENDING before the call, so an interruption leaves a record to recover
            // from.
            commandSave(command);
            beginAccessRotation();
            try {
                JsonObject out = call(action, body, access, this::current, remainingMs);
                // Command result and playback access are written into the same root and saved
                // once.
                synchronized (stateLock) {
                    command.addProperty("state", "CONFIRMED");
                    command.add("result", out);
                    JsonObject root = snapshot.value();
                    root.getAsJsonObject("commands").add(GuestIdentityProtocol.text(command, "key"),
                            command.deepCopy());
                    if (out.has("playback_access")) {
                        // The new access is installed on a copy of the original receipt, so the
                        // caller's object stays unchanged.
                        JsonObject installed = original.deepCopy();
                        installed.add("playback_access", out.get("playback_access"));
                        if (out.has("delivery")) installed.add("delivery", out.get("delivery"));
                        root.getAsJsonObject("identity").getAsJsonObject("playbacks").add(pbs, installed);
                    }
                    save(root);
                }
                // Signalled after stateLock is released, and only when access changed.
                if (out.has("playback_access")) signalAccessUpdated();
                return out;
            } catch (Exception failure) {
                try {
                    // UNKNOWN because the server may or may not have applied the request. A
                    // failure to save here is dropped so the call's own exception propagates.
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
     * A forwarding owner exists only for a non-USER identity with no frozen, handoff or merge
     * state, a REGISTERED guest, an ACTIVE session and a capability. A change to any revision
     * changes the key, so callers comparing keys detect rotation.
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

    public synchronized void requireContinuingGuest(String expectedOwner) throws Exception {
        Age choice = localGuestHomeAge();
        // Also rejects when no admitted local age choice exists, or when the session's expires_at
        // is not after the local clock.
        if (!expectedOwner.equals(forwardOwner()) || choice == null || !choice.admitted
                || GuestIdentityProtocol.time(GuestIdentityProtocol.text(
                        identity().getAsJsonObject("session"), "expires_at"))
                <= System.currentTimeMillis()) {
            throw new Pending();
        }
    }

    public synchronized void reviewContinuingGuest(String expectedOwner) throws Exception {
        requireContinuingGuest(expectedOwner);
        JsonObject session = identity().getAsJsonObject("session");
        JsonObject observed = call("SESSION_CURRENT",
                GuestIdentityProtocol.object("age_scope", "INSTALL"), null);
        if (!confirmsContinuingGuest(session, observed)) {
            throw new Pending();
        }
        // Re-run after the network call because state may have changed while waiting.
        current();
    }

    /**
     * Expiry is compared with the server's as_of rather than the local clock. The session must
     * match the observed one exactly. A null expected session gives false.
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

    public synchronized GuestIdentityClient forwardRequest(String mounted, String expectedOwner,
            String token, BooleanSupplier live) throws Exception {
        checkMountedHlsPlayback(mounted);
        if (!expectedOwner.equals(forwardOwner())) {
            throw new Pending();
        }
        // The check runs on every request against the snapshot captured here, together with the
        // caller's live flag.
        GuestIdentityJournal.Snapshot captured = snapshot;
        return client(token, () -> {
            if (!live.getAsBoolean()) {
                throw new IOException("Forward request retired");
            }
            currentHlsOwner(captured);
        });
    }

    public synchronized PlaybackOutputClient.GuestCapture forwardOutputCapture(String mounted,
            String expectedOwner, String token) throws Exception {
        checkMountedHlsPlayback(mounted);
        if (!expectedOwner.equals(forwardOwner())) {
            throw new Pending();
        }
        GuestIdentityJournal.Snapshot owner = snapshot;
        return guestOutputCapture(token, () -> currentHlsOwner(owner));
    }

    public synchronized JsonObject installForwardPlayback(String episode, String expectedOwner,
            JsonObject receipt) throws Exception {
        if (!expectedOwner.equals(forwardOwner()) || identity().has("playback_retirement")
                || unconfirmedCommands()) {
            // Unsuitable state yields null rather than an exception.
            return null;
        }
        ViewerPlayback.Session prepared = GuestIdentityProtocol.session(receipt);
        if (!episode.equals(prepared.episodeID) || !"FREE".equals(prepared.entitlementType)
                || !"ACTIVE".equals(prepared.status) || !"HLS_AES_128".equals(prepared.drmType)
                || prepared.expiresAtMillis - System.currentTimeMillis()
                < Math.min(590000L, prepared.durationMs + 15000L)) {
            return null;
        }
        JsonObject playbacks = identity().getAsJsonObject("playbacks");
        // The map is copied and then replaced through putIdentity, never edited in place.
        JsonObject updated = playbacks == null ? new JsonObject() : playbacks.deepCopy();
        updated.add(prepared.playbackSessionID, receipt.deepCopy());
        putIdentity("playbacks", updated);
        return installedPlayback(prepared.playbackSessionID);
    }
}
