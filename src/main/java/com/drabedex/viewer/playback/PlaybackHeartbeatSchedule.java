package com.drabedex.viewer.playback;

/** Computes heartbeat delays for active and paused playback. */
public final class PlaybackHeartbeatSchedule {
    public static final long FOREGROUND_PAUSE_MS = 120_000L;

    private static final long MAX_INTERVAL_MS = 20_000L;
    private static final long PAUSED_RENEWAL_MARGIN_MS = 15_000L;

    private PlaybackHeartbeatSchedule() { }

    /**
     * Uses a quarter of the remaining time, capped at 20 s: 40 000 gives 10 000, and 200 000 gives
     * 20 000. A negative value counts as zero.
     */
    public static long delayMs(long remainingMs) {
        return Math.min(MAX_INTERVAL_MS, Math.max(0L, remainingMs) / 4L);
    }

    /**
     * Returns the one-shot delay that renews a paused transfer a safety margin before the
     * earlier of the two limits, or -1 when that delay does not fall inside the window.
     */
    public static long pausedDelayMs(
            long bestEffortMs,
            long expiresAtMs,
            long bestEffortAtMs) {
        long leaseLimitMs = Math.min(expiresAtMs, bestEffortAtMs);
        if (bestEffortMs <= 0L || leaseLimitMs <= 0L) return -1L;
        // With best effort 50 000 and limits 60 000 and 90 000, the result is 45 000. A limit at
        // or under 15 000 gives 0.
        long safetyDeadlineMs = Math.max(0L, leaseLimitMs - PAUSED_RENEWAL_MARGIN_MS);
        return safetyDeadlineMs < bestEffortMs ? safetyDeadlineMs : -1L;
    }
}
