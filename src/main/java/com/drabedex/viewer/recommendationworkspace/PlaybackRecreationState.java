/*
 * Holds a playback position and play intent together with the owner, session and content fields
 * they were taken from, converts them to and from a Bundle, and decides whether restored values
 * still apply. capture builds it from a live session, save and restore carry it through saved
 * instance state, and matches is the gate before a saved position is reused.
 */
package com.drabedex.viewer.recommendationworkspace;

import android.os.Bundle;

import com.drabedex.viewer.data.ViewerPlayback;

final class PlaybackRecreationState {
    final boolean wantsPlay;
    final long positionMs;
    private final String owner, playback, episode, content, publication, region;
    private final long durationMs;

    PlaybackRecreationState(String owner, String playback, String episode, String content,
                            String publication, String region, long durationMs, long positionMs,
                            boolean wantsPlay) {
        this.owner = owner; this.playback = playback; this.episode = episode;
        this.content = content; this.publication = publication; this.region = region;
        this.durationMs = durationMs; this.positionMs = positionMs; this.wantsPlay = wantsPlay;
    }

    static PlaybackRecreationState capture(String owner, ViewerPlayback.Session session,
                                           long positionMs, boolean wantsPlay) {
        return new PlaybackRecreationState(owner, session.playbackSessionID, session.episodeID,
            session.contentVersionID, session.marketPublishVersionID, session.playbackRegion,
            session.durationMs, positionMs, wantsPlay);
    }

    static PlaybackRecreationState restore(Bundle state) {
        if (state == null) return null;
        // Missing keys read as null strings, -1 for duration and position, and true for
        // wants_play; a -1 position fails the positionMs >= 0 test in matches, so such a state
        // never matches.
        return new PlaybackRecreationState(state.getString("owner"), state.getString("playback"),
            state.getString("episode"), state.getString("content"), state.getString("publication"),
            state.getString("region"), state.getLong("duration_ms", -1),
            state.getLong("position_ms", -1), state.getBoolean("wants_play", true));
    }

    Bundle save() {
        var state = new Bundle();
        state.putString("owner", owner);
        state.putString("playback", playback);
        state.putString("episode", episode);
        state.putString("content", content);
        state.putString("publication", publication);
        state.putString("region", region);
        state.putLong("duration_ms", durationMs);
        state.putLong("position_ms", positionMs);
        state.putBoolean("wants_play", wantsPlay);
        return state;
    }

    /**
     * A second accepted session ID lets state saved under retiredPlayback still match the current
     * session.
     */
    boolean matches(String binding, ViewerPlayback.Session session, String retiredPlayback) {
        return matches(binding, session.playbackSessionID, retiredPlayback, session.episodeID,
            session.contentVersionID, session.marketPublishVersionID, session.playbackRegion,
            session.durationMs);
    }

    /**
     * Matches only the same owner, the current or retired playback session, the same
     * content fields and duration, and a saved position inside that duration.
     */
    boolean matches(String binding, String currentPlayback, String retiredPlayback,
                    String currentEpisode, String currentContent, String currentPublication,
                    String currentRegion, long currentDurationMs) {
        // With a duration of 120000 ms, a saved position of 45000 matches but 120000 does not,
        // since the position must be below the duration; a null saved owner or playback always
        // fails.
        return binding != null && binding.equals(owner) && playback != null
            && (playback.equals(currentPlayback) || playback.equals(retiredPlayback))
            && currentEpisode.equals(episode) && currentContent.equals(content)
            && currentPublication.equals(publication) && currentRegion.equals(region)
            && durationMs == currentDurationMs
            && positionMs >= 0 && positionMs < durationMs;
    }
}
