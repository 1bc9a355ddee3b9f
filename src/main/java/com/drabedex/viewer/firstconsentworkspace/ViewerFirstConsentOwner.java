/*
 * Polls a condition once per display frame on the current thread's Choreographer, starting at
 * construction, and when the condition turns false it closes itself and runs the retire action
 * once. close() stops polling early, and calling it again does nothing.
 */
package com.drabedex.viewer.firstconsentworkspace;

import android.view.Choreographer;

import java.util.function.BooleanSupplier;

/** Checks the supplied condition every frame and retires once it no longer holds. */
public final class ViewerFirstConsentOwner implements AutoCloseable {
    private final Choreographer frames = Choreographer.getInstance();
    private final Choreographer.FrameCallback callback;
    private boolean closed;

    public ViewerFirstConsentOwner(BooleanSupplier current, Runnable retire) {
        callback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                if (closed) return;
                if (!current.getAsBoolean()) {
                    // Closing before retire makes any close() call made inside retire a no-op.
                    close();
                    retire.run();
                    return;
                }
                // Frame callbacks fire only once, so it re-posts itself to keep polling.
                frames.postFrameCallback(this);
            }
        };
        frames.postFrameCallback(callback);
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        frames.removeFrameCallback(callback);
    }
}
