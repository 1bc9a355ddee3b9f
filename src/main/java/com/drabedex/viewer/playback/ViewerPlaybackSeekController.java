/*
 * Turns scrubber callbacks on a 0 to 1000 progress scale into at most one seek per touch gesture,
 * while non-touch value changes seek at once. pointerDown captures the Target and its duration,
 * start marks tracking, and stop commits only if the target is still current with the same
 * duration. pointerEvent and endPointerEvent bracket pointer dispatch with a revision counter, so
 * value changes during it are not taken as key seeks and stale revisions change nothing.
 * retiredTail makes start ignore a late drag start after a gesture ended, until the next
 * pointerDown.
 */
package com.drabedex.viewer.playback;

/** Coalesces user seeking to one issue after the slider is released or value input ends. */
public final class ViewerPlaybackSeekController {
  public interface Target {
    boolean current();
    long positionMs();
    long durationMs();
    void seekTo(long position);
  }

  public interface Targets {
    Target capture();
  }

  private final Targets targets;
  private boolean touching;
  private boolean tracking;
  private boolean retiredTail;
  // Prevents a scrubber's value change during pointer dispatch from being committed as a key seek.
  private boolean pointerDispatch;
  /**
   * Incremented by every pointer event and non-touch input; methods taking a revision act only if
   * it is still the latest.
   */
  private long inputRevision;
  private Target captured;
  private long duration;
  private int preview;

  public ViewerPlaybackSeekController(Targets targets) {
    this.targets = targets;
  }

  public void pointerDown(int progress) {
    retiredTail = false;
    touching = true;
    tracking = false;
    preview = bounded(progress);
    captured = capture();
    duration = captured == null ? 0 : captured.durationMs();
  }

  public void start(int progress) {
    if (retiredTail) {
      return;
    }
    // Drag start may arrive without a preceding pointer down.
    if (!touching) pointerDown(progress);
    tracking = true;
  }

  public void changed(int progress, boolean user) {
    // Touch feedback must never issue repeated player seeks; keyboard input below is intentional.
    if (!user) return;
    preview = bounded(progress);
    // A change outside any touch or pointer dispatch is treated as key input and seeks immediately
    // against a freshly captured target.
    if (!touching && !pointerDispatch) {
      Target target = capture();
      if (target != null) commit(target, target.durationMs(), preview);
    }
  }

  public void stop(int progress) {
    // Only a drag that reached start with a captured target seeks; a plain tap just ends.
    if (touching && tracking && captured != null) {
      commit(captured, duration, bounded(progress));
    }
    touching = false;
    tracking = false;
    captured = null;
    retiredTail = true;
  }

  public void cancel() {
    captured = null;
    touching = false;
    tracking = false;
    retiredTail = true;
  }

  public long pointerEvent() {
    pointerDispatch = true;
    return ++inputRevision;
  }

  public void endPointerEvent(long revision) {
    if (revision == inputRevision) pointerDispatch = false;
  }

  public void nonTouchInput() {
    ++inputRevision;
    pointerDispatch = false;
  }

  /** Ends a touch that never started tracking, unless newer input has arrived since. */
  public void finishUntrackedTouch(long revision) {
    if (revision == inputRevision && !tracking) {
      touching = false;
      captured = null;
      retiredTail = true;
    }
  }

  public boolean touching() {
    return touching;
  }

  public boolean enabled() {
    return capture() != null;
  }

  public Target currentTarget() {
    return capture();
  }

  public long previewDurationMs() {
    return duration;
  }

  public long previewMs() {
    // Example: a duration of 120000 ms and preview 250 give 30000 ms.
    return duration > 0 ? duration * preview / 1000 : 0;
  }

  public static int progress(long position, long duration) {
    // Positions are clamped to the duration; example: 30000 of 120000 ms gives 250.
    return duration > 0 && duration <= 0xffffffffL
        ? (int) (Math.max(0, Math.min(duration, position)) * 1000 / duration)
        : 0;
  }

  private Target capture() {
    try {
      Target target = targets.capture();
      if (target == null || !target.current()) return null;
      long value = target.durationMs();
      // Durations outside 1 to 0xffffffff ms count as unavailable, which keeps progress times
      // duration within a long.
      return value > 0 && value <= 0xffffffffL ? target : null;
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  private static void commit(Target target, long expectedDuration, int progress) {
    try {
      // Skips the seek if the target is no longer current or its duration changed since capture.
      if (!target.current() || expectedDuration != target.durationMs()) return;
      target.seekTo(progress * expectedDuration / 1000);
    } catch (RuntimeException ignored) {}
  }

  private static int bounded(int value) {
    return Math.max(0, Math.min(1000, value));
  }
}
