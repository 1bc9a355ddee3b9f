/*
 * Picks exactly one retained playback session for an episode from a map keyed by playback session
 * id, optionally restricted to one confirmed id. Any ambiguity or inconsistency throws
 * GuestIdentityRuntime.Pending instead of returning a session.
 */
package com.drabedex.viewer.security;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.data.ViewerPlayback;

import java.util.Map;

/** Selects a guest playback only from retained original protocol state. */
final class GuestRetainedPlaybackSelection {
    private GuestRetainedPlaybackSelection() {}

    static JsonObject select(JsonObject playbacks, String episode,
                             String confirmedPBS, long issued, long now) throws Exception {
        // A confirmed id that is not PBS- followed by 32 lowercase hex characters is refused
        // outright.
        if (confirmedPBS != null && !confirmedPBS.matches("PBS-[0-9a-f]{32}")) {
            throw new GuestIdentityRuntime.Pending();
        }
        JsonObject chosen = null;
        for (Map.Entry<String, JsonElement> entry : playbacks.entrySet()) {
            if (confirmedPBS != null && !confirmedPBS.equals(entry.getKey())) continue;
            JsonObject value = entry.getValue().getAsJsonObject();
            if (!episode.equals(GuestIdentityProtocol.text(value, "episode_id"))) continue;
            ViewerPlayback.Session original = GuestIdentityProtocol.session(value);
            // The map key must match the id stored inside the session; a mismatch counts as
            // inconsistent state.
            if (!entry.getKey().equals(original.playbackSessionID)) {
                throw new GuestIdentityRuntime.Pending();
            }
            // A creation time later than now throws rather than being skipped.
            if (GuestIdentityProtocol.time(original.createdAt) > now) {
                throw new GuestIdentityRuntime.Pending();
            }
            // Sessions created before issued, or already expired at now, are ignored: with issued
            // 1000 and now 5000, a session created at 900 is skipped, and so is one expiring at
            // 5000.
            if (GuestIdentityProtocol.time(original.createdAt) < issued
                    || original.expiresAtMillis <= now) {
                continue;
            }
            // A second live match makes the choice ambiguous, for example two unexpired sessions
            // for the same episode with no confirmed id.
            if (chosen != null) throw new GuestIdentityRuntime.Pending();
            // A deep copy is returned, so the caller's edits cannot reach the retained map.
            chosen = value.deepCopy();
        }
        if (chosen == null) throw new GuestIdentityRuntime.Pending();
        return chosen;
    }
}
