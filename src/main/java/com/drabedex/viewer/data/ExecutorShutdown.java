/*
 * Shuts an executor down and blocks until it has terminated. The shared common pool and executors
 * that are already terminated are left untouched. The first interrupt escalates to shutdownNow,
 * and the interrupt flag is restored once waiting ends.
 */
package com.drabedex.viewer.data;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ExecutorShutdown {
    public static void shutdownAndAwait(ExecutorService obj) {
        if (obj == ForkJoinPool.commonPool()) {
            return;
        }
        boolean terminated = obj.isTerminated();
        if (terminated) {
            return;
        }
        obj.shutdown();
        boolean interrupted = false;
        // Waiting resumes after an interrupt, so the method returns only after termination.
        while (!terminated) {
            try {
                terminated = obj.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException unused) {
                if (!interrupted) {
                    obj.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
