/*
 * Tracks whether the player's asynchronously delivered track table has arrived and matches the
 * server selection, within a timeout. begin enters WAIT with a start time and a 30 s or 90 s
 * limit; observe moves a non-empty table to BOUND or CONFLICT and an emptied one back to WAIT with
 * a restarted clock. RETIRED, CONFLICT and TIMED_OUT stay put until the next begin.
 */
package com.drabedex.viewer.playback;

/** Tracks whether ExoPlayer's asynchronous track table arrived and matches, with a wait timeout. */
public final class ViewerPlaybackTrackState {
  public static final long WAIT_MS = 30_000;
  /** Longer wait used for protected HLS playback. */
  public static final long HLS_WAIT_MS = 90_000;

  public enum State {
    RETIRED,
    WAIT,
    BOUND,
    CONFLICT,
    TIMED_OUT
  }

  private State state = State.RETIRED;
  private long waitingSince;
  private long waitMs = WAIT_MS;

  public void begin(long now) {
    begin(now, false);
  }

  public void begin(long now, boolean protectedHlsPublisher) {
    state = State.WAIT;
    waitingSince = now;
    waitMs = protectedHlsPublisher ? HLS_WAIT_MS : WAIT_MS;
  }

  public State observe(boolean empty, boolean matchesServerSelection, long now) {
    if (state == State.RETIRED
        || state == State.CONFLICT
        || state == State.TIMED_OUT) {
      return state;
    }
    // May switch WAIT to TIMED_OUT before the table is even looked at.
    if (expired(now)) {
      return state;
    }
    if (empty) {
      // A table emptied after BOUND restarts the wait from now.
      if (state != State.WAIT) {
        state = State.WAIT;
        waitingSince = now;
      }
    } else {
      state = matchesServerSelection ? State.BOUND : State.CONFLICT;
    }
    return state;
  }

  public boolean expired(long now) {
    // Example: begin at 1000 with the 30000 ms limit times out at any now of 31000 or later.
    if (state == State.WAIT && now - waitingSince >= waitMs) {
      state = State.TIMED_OUT;
    }
    return state == State.TIMED_OUT;
  }

  long remainingMs(long now) {
    return state == State.WAIT ? Math.max(0, waitMs - (now - waitingSince)) : 0;
  }

  public boolean waiting() {
    return state == State.WAIT;
  }

  public boolean bound() {
    return state == State.BOUND;
  }

  public State state() {
    return state;
  }

  public void retire() {
    state = State.RETIRED;
  }
}
