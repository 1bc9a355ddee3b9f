package com.drabedex.viewer.security;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityClient;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.guestconsentmanagement.GuestConsentManagementClient;
import com.drabedex.viewer.playbackoutput.PlaybackOutputClient;
import com.drabedex.viewer.playbackoutput.PlaybackOutputPolicy;
import com.drabedex.viewer.playbackworkspace.GuestPlaybackWorkspaceProgress;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

/**
 * Guest identity state over a journal snapshot. Synchronized methods serialize whole operations,
 * while stateLock guards each read or write of the snapshot, so those short sections can run while
 * another operation is busy.
 */
public final class GuestIdentityRuntime implements AutoCloseable {
    private final Object stateLock = new Object();
    private volatile GuestIdentityJournal.Snapshot snapshot;
    private volatile GuestIdentityClient active;
    private volatile boolean closed;
    private volatile AutoCloseable outputActive;

    public static final class FencedMemberSession extends IOException {
        private FencedMemberSession() { super("Original native session is isolated"); }
    }

    private static final class GuestAdmission {
        final long observedAt;
        final Age age;
        final JsonObject session;

        /**
         * latest_age_fact and session must both be present. A JSON null means there is no fact or
         * no session, but a missing member fails here.
         */
        GuestAdmission(JsonObject policy, JsonObject this_state) {
            observedAt = GuestIdentityProtocol.time(GuestIdentityProtocol.text(this_state, "as_of"));
            JsonElement fact = this_state.get("latest_age_fact");
            age = new Age(policy, fact.isJsonNull() ? null : fact.getAsJsonObject());
            session = this_state.get("session").isJsonNull() ? null
                    : this_state.getAsJsonObject("session");
        }
    }

    public static final class Age {
        public final JsonObject policy;
        public final JsonObject fact;
        public final boolean admitted;

        /**
         * Admitted only when a fact exists and its decision is exactly "18_PLUS". Any other
         * decision, or no fact at all, leaves the guest unadmitted.
         */
        Age(JsonObject policy, JsonObject fact) {
            this(policy, fact, fact != null && "18_PLUS".equals(
                    GuestIdentityProtocol.text(fact, "decision")));
        }

        private Age(JsonObject policy, JsonObject fact, boolean admitted) {
            // Deep copies keep later edits to the source objects out of this Age.
            this.policy = policy.deepCopy();
            this.fact = fact == null ? null : fact.deepCopy();
            this.admitted = admitted;
        }
    }

    public static final class Pending extends Exception {
        public Pending() { super("Original guest operation requires explicit recovery"); }
    }

    /**
     * Completes a retirement only if every stored piece matches exactly. Any mismatch throws
     * Pending and leaves the snapshot untouched, so the caller can retry or recover.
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
        // JsonObject equality compares every member, so a stored retirement with an extra or
        // differently typed field is rejected.
        if (!local.has("playback_retirement")
                || !expected.equals(local.get("playback_retirement")))
            throw new Pending();
        JsonObject output = snapshot.value();
        // Gson returns null for a missing member, which the next check turns into Pending.
        JsonObject command = output.getAsJsonObject("commands").getAsJsonObject(
                "GPULSE:" + playbackID + ":" + sequence);
        if (command == null || !"CONFIRMED".equals(GuestIdentityProtocol.text(command, "state")))
            throw new Pending();
        String key = "GPULSE:" + playbackID + ":" + sequence;
        // The command may carry only these six members. Any extra member is rejected.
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
        // A body without sequence_no counts as sequence 0. A call with sequence 0 therefore
        // matches it, and any other sequence does not.
        if (!playbackID.equals(GuestIdentityProtocol.text(body, "playback_session_id"))
                || GuestIdentityProtocol.uint(body, "position_ms") != released
                || sequence != (body.has("sequence_no")
                ? GuestIdentityProtocol.uint(body, "sequence_no") : 0)) throw new Pending();
        JsonObject result = command.getAsJsonObject("result");
        GuestPlaybackWorkspaceProgress.acknowledgement(
                result, playbackID, sequence, released);
        // The playback position and the removal of the retirement go into the same save.
        output.add("local", GuestLocalContext.point(output.getAsJsonObject("local"), playbackID,
                GuestIdentityProtocol.text(original, "episode_id"),
                GuestIdentityProtocol.text(original, "content_version_id"), released,
                GuestIdentityProtocol.uint(original, "duration_ms"), ended));
        output.getAsJsonObject("identity").remove("playback_retirement");
        save(output);
    }

    /**
     * The trailing colon in the prefix keeps "GPULSE:P1:" from matching commands of playback
     * "P10".
     */
    public JsonArray playbackCommands(String playbackID) throws Exception {
        synchronized (stateLock) {
            current();
            // Called only to throw when the playback is not retained.
            installedPlayback(playbackID);
            JsonArray values = new JsonArray();
            for (Map.Entry<String, JsonElement> entry : snapshot.value().getAsJsonObject("commands").entrySet()) {
                if (!entry.getKey().startsWith("GPULSE:" + playbackID + ":")) continue;
                JsonObject value = entry.getValue().getAsJsonObject();
                if (!entry.getKey().equals(GuestIdentityProtocol.text(value, "key")))
                    throw new Pending();
                // Copies so callers cannot change the snapshot.
                values.add(value.deepCopy());
            }
            // Checks state again after the loop, before the result is handed out.
            current();
            return values;
        }
    }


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
     * An open retirement pins recovery to its own playback, and its episode must match the
     * request. Without one, no playback is preselected.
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
        // Resume needs a session ID of "PBS-" plus 32 lowercase hex digits and no unconfirmed
        // commands.
        if (selectedSessionID == null
                || !selectedSessionID.matches("PBS-[0-9a-f]{32}") || unconfirmedCommands())
            throw new Pending();
        return retainedPlayback(episodeID, selectedSessionID);
    }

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
        // Copied before the network call so that the comparison below uses the values held before
        // SESSION_CURRENT.
        JsonObject stableSession = firstSession.deepCopy();
        JsonObject current = call("SESSION_CURRENT", new JsonObject(), null);
        JsonObject confirmed = current.has("session")
                && !current.get("session").isJsonNull()
                ? current.getAsJsonObject("session") : null;
        // The server must report this same active session: the same session ID and revision,
        // credential revision, guest ID and device ID.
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
        // The server time must fall in [issued_at, expires_at). With issued 1000 and expires 2000,
        // an as_of of 2000 is rejected and 1999 passes.
        if (observed < completed || observed >= GuestIdentityProtocol.time(
                GuestIdentityProtocol.text(confirmed, "expires_at"))) throw new Pending();
        return GuestRetainedPlaybackSelection.select(
                identity().getAsJsonObject("playbacks"), episodeID,
                selectedSessionID, completed, observed);
    }

    public synchronized JsonObject retainedOutputPlayback(String episodeID) throws Exception {
        return refreshInstalledPlayback(retainedPlaybackForRecovery(episodeID));
    }

    public synchronized JsonObject prepareInstalledMedia(
            String playbackID) throws Exception {
        return prepareInstalledMedia(playbackID, false);
    }

    public synchronized JsonObject prepareInstalledMedia(
            String playbackID, boolean retirementRecovery)
            throws Exception {
        GuestIdentityJournal.worker();
        current();
        // Playback IDs are 1 to 48 characters of letters, digits, '_' or '-'.
        if (isUser() || playbackID == null
                || !playbackID.matches("[A-Za-z0-9_-]{1,48}")
                || retainedUnconfirmedCommands()) {
            throw new Pending();
        }
        JsonObject local = identity();
        JsonObject registration = registration();
        JsonObject session = local == null ? null : local.getAsJsonObject("session");
        // An open retirement blocks media preparation unless this is retirement recovery for that
        // same playback.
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
        // The parsed session must name the playback it was stored under.
        if (!playbackID.equals(session_value.playbackSessionID)) throw new Pending();
        return refreshInstalledPlayback(original);
    }

    /**
     * Refreshes only a playback whose retirement is in MAY_PLAY and matches the local guest,
     * session, episode and content version.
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
        return refreshInstalledPlayback(original, null);
    }

    private JsonObject refreshInstalledPlayback(
            JsonObject original, LongSupplier localBudget) throws Exception {
        String playbackID = GuestIdentityProtocol.text(original, "playback_session_id");
        String key = label("OUTPUT_REFRESH:" + playbackID);
        // Reuses an earlier command with this label so that a retry sends the same idempotency
        // key.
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
        if (!playbackID.equals(GuestIdentityProtocol.text(body, "playback_session_id"))
                || !GuestIdentityProtocol.text(command, "key").equals(
                        GuestIdentityProtocol.text(body, "idempotency_key"))) {
            throw new Pending();
        }
        // The command is saved before the call, so a crash after sending still leaves a record of
        // it.
        commandSave(command);
        beginAccessRotation();
        try {
            String token = GuestIdentityProtocol.text(
                    original.getAsJsonObject("playback_access"), "token");
            JsonObject result = call("PLAYBACK_REFRESH", body, token,
                    this::current, localBudget);
            // A refresh must keep the playback's expires_at. A changed expiry is treated as
            // Pending.
            if (!playbackID.equals(GuestIdentityProtocol.text(result, "playback_session_id"))
                    || !GuestIdentityProtocol.text(original, "expires_at").equals(
                            GuestIdentityProtocol.text(result, "expires_at"))) {
                throw new Pending();
            }
            JsonObject installed = original.deepCopy();
            installed.add("playback_access", result.get("playback_access").deepCopy());
            installed.add("delivery", result.get("delivery").deepCopy());
            // The result is unused. The call parses the merged record before it is stored.
            GuestIdentityProtocol.session(installed);
            JsonObject updated;
            current();
            // Confirming the command and installing the refreshed playback happen in one save,
            // under stateLock.
            synchronized (stateLock) {
                JsonObject output = snapshot.value();
                command.addProperty("state", "CONFIRMED");
                command.add("result", result.deepCopy());
                output.getAsJsonObject("commands").add(GuestIdentityProtocol.text(command, "key"),
                        command.deepCopy());
                output.getAsJsonObject("identity").getAsJsonObject("playbacks")
                        .add(playbackID, installed);
                save(output);
                // installedPlayback takes stateLock again, which Java monitors allow on the same
                // thread.
                updated = installedPlayback(playbackID);
            }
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
            // Ends the access rotation on every path, which pairs it with beginAccessRotation.
            endAccessRotation();
        }
    }

    public synchronized GuestConsentManagementClient.GuestCapture guestConsentCapture()
            throws Exception {
        GuestIdentityJournal.worker();
        current();
        if (isUser()) throw new IOException("USER consent remains independent");
        JsonObject local = identity();
        JsonObject registration = registration();
        JsonObject session = local == null ? null : local.getAsJsonObject("session");
        // Consent capture requires a registered guest with an active session and a capability, and
        // neither frozen nor merge_result may be present.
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
     * Unlike the public entry points, this only requires identity, registration and session to
     * exist.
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

    public synchronized PlaybackOutputPolicy outputPolicy(String playbackID) throws Exception {
        GuestIdentityJournal.worker();
        current();
        if (isUser()) throw new IOException("Use original USER output owner");
        JsonObject original = installedPlayback(playbackID);
        PlaybackOutputClient value = new PlaybackOutputClient(
                "https://api.viewer-backend.example/api", this::current);
        // Published so that close() on another thread can close a client that is still working.
        // The finally block clears it only if no other client has replaced it.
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

    /**
     * Not synchronized, so it can run while a synchronized operation is blocked. closed is set
     * first, then the in-flight output client and the identity client are closed.
     */
    @Override
    public void close() {
        closed = true;
        retireHlsFragments();
        AutoCloseable value = outputActive;
        if (value != null) {
            try { value.close(); } catch (Exception ignored) { }
        }
        GuestIdentityClient client = active;
        if (client != null) client.close();
    }

    private enum Usage {
        ORIGINAL,
        HOME,
        CATALOG
    }

    /**
     * Retry budget for one HLS read. There are at most two retries in total, and at most one of
     * those may follow a transport failure. The rest must be access-rotation failures.
     */
    static final class HlsReadRetry {
        private static final int MAX_RETRIES = 2;
        private GuestIdentityClient.Failure previousFailure;
        private int retries;
        private boolean transportRetried;
        private final Set<String> rejectedAccesses = new HashSet<>();

        static boolean isAccessRotationFailure(GuestIdentityClient.Failure failure) {
            return failure.kind == GuestIdentityClient.Kind.REJECTED && failure.code == 10101
                    || failure.kind == GuestIdentityClient.Kind.UNKNOWN && failure.code == 11306;
        }

        void record(GuestIdentityClient.Failure failure, String access) throws GuestIdentityClient.Failure {
            // Once both retries are used, every later failure is thrown as is.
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
                // An access that has drawn a rotation failure is never tried again.
                rejectedAccesses.add(access);
            }
            retries++;
            previousFailure = failure;
        }

        /**
         * Rethrows the most recently recorded failure when the access is one already rejected.
         */
        void checkAccess(String access) throws GuestIdentityClient.Failure {
            if (rejectedAccesses.contains(access)) {
                throw previousFailure;
            }
        }
    }

    public interface StartupHlsReader {
        byte[] read(String uri) throws Exception;
    }

    public interface StartupHlsKeyReader {
        byte[] read(String uri) throws Exception;
    }

    public interface StartupProgressReader {
        JsonObject read() throws Exception;
    }
}
