/*
 * Immutable snapshot of playback progress for one session, episode and content version, pairing a
 * position and duration in milliseconds with a completion flag, a state string and an as-of value.
 * The package-private constructor limits creation to this package, and toString hides every field.
 */
package com.drabedex.viewer.data;

public final class ViewerProgress {
    public final String playbackSessionID;
    public final String episodeID;
    public final String contentVersionID;
    public final long positionMs;
    public final long durationMs;
    public final boolean completed;
    public final String state;
    public final String asOf;

    ViewerProgress(String playbackSessionID, String episodeID, String contentVersionID,
                   long positionMs, long durationMs, boolean completed, String state, String asOf) {
        this.playbackSessionID = playbackSessionID;
        this.episodeID = episodeID;
        this.contentVersionID = contentVersionID;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.completed = completed;
        this.state = state;
        this.asOf = asOf;
    }

    @Override
    public String toString() { return "ViewerProgress[redacted]"; }
}
