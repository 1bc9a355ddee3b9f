/*
 * Accumulates playback metrics from timestamps the caller supplies: time to first frame, the
 * number of buffering episodes after first render, and total stall time including a stall still in
 * progress. No clock is read here, so every call must use the same time base as the constructor.
 */
package com.drabedex.viewer.playbackworkspace;

public final class PlaybackTelemetry {
    private final long startedAt;
    /**
     * Stays at -1 until the first frame is reported.
     */
    private long firstFrameMs = -1;
    private int bufferingCount;
    private long stallMs;
    /**
     * -1 while no stall is open; otherwise the time the current stall began.
     */
    private long stallAt = -1;
    private boolean rendered;
    private boolean buffering;

    public PlaybackTelemetry(long startedAtMs) { startedAt = startedAtMs; }

    public void firstFrame(long nowMs) {
        if (rendered) return;
        rendered = true;
        firstFrameMs = elapsed(startedAt, nowMs);
    }

    public void buffering(boolean active, long nowMs) {
        // A repeated report of the same state is ignored, so a stall is counted once.
        if (active == buffering) return;
        buffering = active;
        // Buffering before the first frame counts as startup, not as a stall, and its end adds
        // nothing because no stall is open.
        if (active && rendered) {
            bufferingCount++;
            stallAt = nowMs;
        } else if (!active && stallAt >= 0) {
            stallMs += elapsed(stallAt, nowMs);
            stallAt = -1;
        }
    }

    public long firstFrameMs() { return firstFrameMs; }
    public int bufferingCount() { return bufferingCount; }
    /**
     * An open stall is counted up to nowMs without being closed.
     */
    public long stallMs(long nowMs) {
        return stallMs + (stallAt >= 0 ? elapsed(stallAt, nowMs) : 0);
    }
    public String errorStage() { return rendered ? "PLAYBACK" : "STARTUP"; }

    // Negative intervals count as zero.
    private static long elapsed(long started, long ended) {
        return Math.max(0, ended - started);
    }
}
