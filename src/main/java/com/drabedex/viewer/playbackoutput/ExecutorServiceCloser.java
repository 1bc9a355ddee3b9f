package com.drabedex.viewer.playbackoutput;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Shuts an executor down and waits until it terminates; the common pool is left alone.
 */
public final class ExecutorServiceCloser {
    private ExecutorServiceCloser() {
    }

    public static void closeExecutor(ExecutorService executor) {
        // Shutdown has no effect on the common pool, so waiting for it would never finish.
        if (executor == ForkJoinPool.commonPool()) return;
        boolean finished = executor.isTerminated();
        boolean interrupted = false;
        if (!finished) {
            // Queued tasks still run unless an interrupt arrives.
            executor.shutdown();
            while (!finished) {
                try {
                    // Keep waiting even after an interrupt; the first one forces shutdownNow().
                    finished = executor.awaitTermination(1L, TimeUnit.DAYS);
                } catch (InterruptedException ignored) {
                    if (!interrupted) {
                        executor.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            // Restores the interrupt status that was swallowed while waiting.
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}
