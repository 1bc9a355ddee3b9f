/*
 * Shuts down an executor and blocks until it terminates, with no overall time limit, but leaves
 * the common ForkJoinPool alone because it can't be shut down.
 */
package com.drabedex.viewer.ads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ExecutorShutdown {
    public static void shutdownAndAwait(ExecutorService service) {
        if (service == ForkJoinPool.commonPool()) {
            return;
        }
        boolean terminated = service.isTerminated();
        if (!terminated) {
            service.shutdown();
            boolean interrupted = false;
            while (!terminated) {
                try {
                    // Waits in one-day slices until termination.
                    terminated = service.awaitTermination(1L, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    if (!interrupted) {
                        // The first interrupt escalates to shutdownNow; later interrupts just keep
                        // waiting.
                        service.shutdownNow();
                        interrupted = true;
                    }
                }
            }
            // Restore the interrupt flag swallowed while waiting.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
