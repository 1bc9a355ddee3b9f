package com.drabedex.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Waits for the app's network work: short real sleeps, each followed by as much time on the main
 * looper's clock as really passed. (A plain idle() never returns once the app checks a condition every frame, as
 * MainActivity's admission owner does.)
 */
public final class ViewerWait {
    private static final Duration STEP = Duration.ofMillis(50);

    private ViewerWait() {}

    /** Returns once {@code done} holds; fails after 20 seconds. */
    public static void until(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20_000L;
        long last = System.nanoTime();
        while (true) {
            // The looper's clock moves on by the real time that passed (at least one step), so
            // it keeps pace with the server's wall clock, as a device's does.
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(STEP.toNanos(), now - last)));
            last = now;
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(STEP.toMillis());
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new AssertionError(interrupted);
            }
        }
    }
}
