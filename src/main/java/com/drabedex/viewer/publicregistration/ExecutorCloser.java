/*
 * Shuts an executor down and blocks until its tasks finish, but leaves the shared common pool
 * alone. An interrupt during the wait escalates once to shutdownNow, and the interrupt flag is
 * restored after the wait ends.
 */
package com.drabedex.viewer.publicregistration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

final class ExecutorCloser {
    static void close(ExecutorService executor) {
        if (executor == ForkJoinPool.commonPool()) return;
        boolean complete = executor.isTerminated();
        if (complete) return;
        executor.shutdown(); boolean interrupted = false;
        while (!complete) try {
            complete = executor.awaitTermination(1, TimeUnit.DAYS);
        } catch (InterruptedException exception) {
            if (!interrupted) { executor.shutdownNow(); interrupted = true; }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }
}
