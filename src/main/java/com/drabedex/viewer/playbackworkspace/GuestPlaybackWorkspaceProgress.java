/*
 * Reads and checks stored progress for guest playback sessions. candidate and tentativePosition
 * pick a resume position from local progress rows, forNewVisit and checkedPoint build Point
 * values, and restore walks a session's stored pulse commands in sequence order to report the last
 * pulse. acknowledgement checks a heartbeat reply and is also used by restore for non-committed
 * results. Mismatches surface as GuestIdentityRuntime.Pending or IllegalStateException.
 */
package com.drabedex.viewer.playbackworkspace;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.security.GuestIdentityRuntime;

import java.util.Map;
import java.util.TreeMap;

public final class GuestPlaybackWorkspaceProgress {
    private GuestPlaybackWorkspaceProgress() {}

    /**
     * A resume position together with whether the episode is marked completed.
     */
    public static final class Point {
        public final long position; public final boolean completed;
        private Point(long position, boolean completed) { this.position = position; this.completed = completed; }
    }

    /**
     * The sequence of the newest stored pulse and whether any pulse exists; sequence is 0 when
     * started is false.
     */
    public static final class Pulse {
        public final long sequence; public final boolean started;
        private Pulse(long sequence, boolean started) { this.sequence = sequence; this.started = started; }
    }

    /**
     * Returns a deep copy of the first local progress row for the episode, or JsonNull when none
     * matches.
     */
    public static JsonElement candidate(GuestIdentityRuntime runtime, String episodeID) throws Exception {
        for (JsonElement element : runtime.local().getAsJsonArray("progress")) {
            JsonObject row = element.getAsJsonObject();
            if (episodeID.equals(GuestIdentityProtocol.text(row, "episode_id")))
                return row.deepCopy();
        }
        return JsonNull.INSTANCE;
    }

    /**
     * Returns 0 unless the row matches the episode and content version and its position is
     * strictly below the duration, so a finished episode restarts; for example, duration 60000
     * with position 60000 gives 0.
     */
    public static long tentativePosition(JsonElement candidate, ViewerPlayback.Session authority) {
        if (candidate == null || !candidate.isJsonObject()) return 0;
        JsonObject progress = candidate.getAsJsonObject();
        long position = GuestIdentityProtocol.uint(progress, "position_ms");
        return authority.episodeID.equals(GuestIdentityProtocol.text(progress, "episode_id"))
                && authority.contentVersionID.equals(GuestIdentityProtocol.text(progress, "content_version_id"))
                && position < authority.durationMs ? position : 0;
    }

    /**
     * A new visit never starts as completed; the position comes from the source memory, or 0
     * without one.
     */
    public static Point forNewVisit(DramaResume.Point sourceMemory, ViewerPlayback.Session authority) {
        return new Point(sourceMemory == null ? 0 : sourceMemory.positionFor(authority), false);
    }

    /**
     * Accepts the row only if session, requested episode, content version and duration all match
     * and the position is within the duration; completed requires the position to equal the
     * duration exactly.
     */
    public static Point checkedPoint(JsonObject progress, ViewerPlayback.Session authority, String requestedEpisodeID) {
        long position = GuestIdentityProtocol.uint(progress, "position_ms");
        boolean completed = GuestIdentityProtocol.bool(progress, "completed");
        if (!authority.playbackSessionID.equals(GuestIdentityProtocol.text(progress, "playback_session_id"))
                || !requestedEpisodeID.equals(GuestIdentityProtocol.text(progress, "episode_id"))
                || !authority.contentVersionID.equals(GuestIdentityProtocol.text(progress, "content_version_id"))
                || GuestIdentityProtocol.uint(progress, "duration_ms") != authority.durationMs
                || position > authority.durationMs
                || (completed && position != authority.durationMs)) {
            throw new IllegalStateException("Original progress changed");
        }
        return new Point(position, completed);
    }

    /**
     * Verifies that the stored pulse commands of a playback session form a contiguous sequence
     * starting at PLAYBACK_START. With allowReplay, only the newest PENDING or UNKNOWN command is
     * sent again. Returns the last sequence number and whether playback was started.
     */
    public static Pulse restore(
            GuestIdentityRuntime runtime,
            JsonObject original,
            boolean allowReplay
    ) throws Exception {
        String sessionID = GuestIdentityProtocol.text(original, "playback_session_id");
        long duration = GuestIdentityProtocol.uint(original, "duration_ms");
        JsonArray rows = runtime.playbackCommands(sessionID);
        // Keyed by sequence, so the second pass visits commands in order, and put's return value
        // exposes duplicate sequences.
        TreeMap<Long, JsonObject> ordered = new TreeMap<>();
        for (JsonElement element : rows) {
            JsonObject row = element.getAsJsonObject();
            JsonObject body = row.getAsJsonObject("body");
            String action = GuestIdentityProtocol.text(row, "action");
            GuestIdentityProtocol.validate(GuestIdentityProtocol.action(action).request, body);
            String expectedAction = "PLAYBACK_START";
            // PLAYBACK_START counts as sequence 0, and any nonzero sequence must be a heartbeat. A
            // heartbeat with sequence 0 fails the action check because the expected action stays
            // PLAYBACK_START.
            long sequence = "PLAYBACK_START".equals(action) ? 0
                    : GuestIdentityProtocol.uint(body, "sequence_no");
            if (sequence != 0) expectedAction = "PLAYBACK_HEARTBEAT";
            if (!action.equals(expectedAction)
                    || sequence > 4294967295L
                    || !sessionID.equals(GuestIdentityProtocol.text(body, "playback_session_id"))
                    || GuestIdentityProtocol.uint(body, "position_ms") > duration
                    || !("GPULSE:" + sessionID + ":" + sequence)
                    .equals(GuestIdentityProtocol.text(row, "key"))
                    || ordered.put(sequence, row) != null) {
                throw new GuestIdentityRuntime.Pending();
            }
        }
        // Keys must run 0, 1, 2 without gaps; keys {0, 1, 3} fail at 3.
        long expected = 0;
        for (Map.Entry<Long, JsonObject> entry : ordered.entrySet()) {
            if (entry.getKey() != expected) throw new GuestIdentityRuntime.Pending();
            JsonObject row = entry.getValue();
            JsonObject body = row.getAsJsonObject("body");
            String state = GuestIdentityProtocol.text(row, "state");
            JsonObject committed;
            if ("CONFIRMED".equals(state)) {
                committed = row.getAsJsonObject("result");
            } else {
                // Only the newest command may be unconfirmed, and it is replayed only when the
                // caller allows replay.
                boolean newest = entry.getKey().longValue() == ordered.lastKey().longValue();
                if (!allowReplay || !newest
                        || (!"PENDING".equals(state)
                        && !"UNKNOWN".equals(state))) {
                    throw new GuestIdentityRuntime.Pending();
                }
                committed = runtime.playback(
                        GuestIdentityProtocol.text(row, "action"), body.deepCopy(), original
                );
            }
            // A COMMITTED result must pass schema validation and echo the session, sequence and
            // position; any other result must be an ACTIVE acknowledgement for the same values.
            if ("COMMITTED".equals(GuestIdentityProtocol.text(committed, "status"))) {
                GuestIdentityProtocol.validate("GuestPulseResultRead", committed);
                if (!sessionID.equals(GuestIdentityProtocol.text(committed, "playback_session_id"))
                        || expected != GuestIdentityProtocol.uint(committed, "sequence_no")
                        || GuestIdentityProtocol.uint(body, "position_ms")
                        != GuestIdentityProtocol.uint(committed, "position_ms")) {
                    throw new GuestIdentityRuntime.Pending();
                }
            } else {
                acknowledgement(committed, sessionID, expected,
                        GuestIdentityProtocol.uint(body, "position_ms"));
            }
            expected++;
        }
        // Keys 0 to 7 leave expected at 8 and give Pulse(7, true); an empty history gives Pulse(0,
        // false).
        return new Pulse(expected == 0 ? 0 : expected - 1, expected != 0);
    }

    /**
     * A null result, a mismatched session, sequence or position, or a status other than ACTIVE all
     * throw.
     */
    public static void acknowledgement(JsonObject result, String sessionID, long sequence, long position) {
        if (result == null || !sessionID.equals(GuestIdentityProtocol.text(result, "playback_session_id"))
                || sequence != GuestIdentityProtocol.uint(result, "sequence_no")
                || position != GuestIdentityProtocol.uint(result, "position_ms")
                || !"ACTIVE".equals(GuestIdentityProtocol.text(result, "status"))) {
            throw new IllegalStateException("Original progress ACK changed");
        }
    }
}
