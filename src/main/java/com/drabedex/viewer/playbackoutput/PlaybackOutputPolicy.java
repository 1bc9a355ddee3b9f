/*
 * Turns a server JSON object into an immutable output policy for PlaybackOutputGuard, after
 * passing the thirteen expected keys to GuestIdentityProtocol.exact. Fields are read through
 * GuestIdentityProtocol, then one combined condition rejects any inconsistent or out-of-range
 * value with IllegalArgumentException. It records the local receipt time and a lease shortened by
 * request latency, which the guard uses as its clock base.
 */
package com.drabedex.viewer.playbackoutput;

import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;

public final class PlaybackOutputPolicy {
    public final String playbackSessionID;
    public final String traceID;
    public final String version;
    public final String sha;
    public final String level;
    public final String captureAction;
    public final boolean blockInsecureExternal;
    public final long serverAt;
    public final long expiresAt;
    public final long sliceMillis;
    public final long receivedElapsed;
    public final long leaseMillis;

    /**
     * requested is the elapsedRealtime when the request was sent; expectedPBS must be non-null or
     * the session comparison throws NullPointerException.
     */
    private PlaybackOutputPolicy(JsonObject object, String expectedPBS, long requested) throws Exception {
        GuestIdentityProtocol.exact(object,
                "playback_session_id",
                "trace_id",
                "policy_version",
                "policy_sha256",
                "protection_level",
                "secure_window",
                "secure_surface",
                "block_insecure_external",
                "capture_action",
                "watermark_required",
                "slice_seconds",
                "as_of",
                "expires_at");
        playbackSessionID = GuestIdentityProtocol.text(object, "playback_session_id");
        traceID = GuestIdentityProtocol.text(object, "trace_id");
        version = GuestIdentityProtocol.text(object, "policy_version");
        sha = GuestIdentityProtocol.text(object, "policy_sha256");
        level = GuestIdentityProtocol.text(object, "protection_level");
        captureAction = GuestIdentityProtocol.text(object, "capture_action");
        blockInsecureExternal = GuestIdentityProtocol.bool(object, "block_insecure_external");
        serverAt = GuestIdentityProtocol.time(GuestIdentityProtocol.text(object, "as_of"));
        expiresAt = GuestIdentityProtocol.time(GuestIdentityProtocol.text(object, "expires_at"));
        // Accepted only between 5 and 60 seconds, checked after conversion to milliseconds.
        sliceMillis = GuestIdentityProtocol.uint(object, "slice_seconds") * 1000L;
        receivedElapsed = SystemClock.elapsedRealtime();
        // Lease is the server-granted window minus the time the request spent in flight.
        leaseMillis = expiresAt - serverAt - (receivedElapsed - requested);
        // Example: a 300000 ms as_of to expires_at window, sent at elapsed 50000 and received at
        // 50800, leaves a lease of 299200. HIGH level must coincide with blockInsecureExternal,
        // the window may not exceed ten minutes, and the three required-true flags are checked
        // here but not stored.
        if (requested < 0 || receivedElapsed < requested
                || leaseMillis <= 0
                || !expectedPBS.equals(playbackSessionID)
                || !traceID.matches("WMT-[a-f0-9]{32}")
                || !version.matches("[A-Za-z0-9_-]{1,48}")
                || !sha.matches("[a-f0-9]{64}")
                || (!level.equals("STANDARD") && !level.equals("HIGH"))
                || blockInsecureExternal != level.equals("HIGH")
                || (!captureAction.equals("PAUSE") && !captureAction.equals("WATERMARK"))
                || !GuestIdentityProtocol.bool(object, "secure_window")
                || !GuestIdentityProtocol.bool(object, "secure_surface")
                || !GuestIdentityProtocol.bool(object, "watermark_required")
                || sliceMillis < 5_000
                || sliceMillis > 60_000
                || expiresAt <= serverAt
                || expiresAt - serverAt > 600_000) {
            throw new IllegalArgumentException("Invalid output policy");
        }
    }

    /**
     * Delegates to the constructor; any exception from GuestIdentityProtocol or validation reaches
     * the caller unchanged.
     */
    public static PlaybackOutputPolicy parse(JsonObject object, String playbackSessionID, long requested) throws Exception {
        return new PlaybackOutputPolicy(object, playbackSessionID, requested);
    }

    @Override
    public String toString() {
        // Returns fixed text so logging a policy does not print its session or trace identifiers.
        return "PlaybackOutputPolicy[redacted]";
    }
}
