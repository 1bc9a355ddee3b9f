package com.drabedex.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for the app's network work: the main looper is idled between short sleeps. */
public final class ViewerWait {
    private ViewerWait() {}

    /** Returns once {@code done} holds; fails after 20 seconds. */
    public static void until(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new AssertionError(interrupted);
            }
        }
    }
}
