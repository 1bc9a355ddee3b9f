/*
 * Shuts down an executor and blocks until it has terminated, leaving the shared common pool
 * untouched.
 */
package com.drabedex.viewer.guestconsentmanagement;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ExecutorServiceCloser {
    public static void closeService(ExecutorService service) {
        if (service == ForkJoinPool.commonPool()) return;
        boolean terminated = service.isTerminated();
        if (terminated) return;
        service.shutdown();
        boolean interrupted = false;
        while (!terminated) {
            try {
                // Waits in one-day slices and keeps looping until termination, so a task that
                // keeps running keeps the caller blocked.
                terminated = service.awaitTermination(1, TimeUnit.DAYS);
            } catch (InterruptedException ignored) {
                // The first interrupt escalates to shutdownNow; later interrupts are swallowed and
                // the wait resumes.
                if (!interrupted) {
                    service.shutdownNow();
                    interrupted = true;
                }
            }
        }
        // Restores the interrupt flag that was swallowed while waiting.
        if (interrupted) Thread.currentThread().interrupt();
    }
}
