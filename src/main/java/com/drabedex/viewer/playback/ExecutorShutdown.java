package com.drabedex.viewer.playback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/** Shuts down an executor and waits for it to terminate. */
public final class ExecutorShutdown {
  /** Shuts the executor down and waits until it terminates. */
  public static void shutdownAndAwait(ExecutorService obj) {
    // The common pool is never shut down.
    if (obj == ForkJoinPool.commonPool()) return;

    boolean terminated = obj.isTerminated();
    if (!terminated) {
      obj.shutdown();
      boolean interrupted = false;
      while (!terminated) {
        try {
          // Waits in one-day steps until the executor terminates. The first interrupt forces
          // shutdownNow; later interrupts are absorbed.
          terminated = obj.awaitTermination(1L, TimeUnit.DAYS);
        } catch (InterruptedException e) {
          if (!interrupted) {
            obj.shutdownNow();
            interrupted = true;
          }
        }
      }
      if (interrupted) {
        // The interrupt status is restored once waiting ends.
        Thread.currentThread().interrupt();
      }
    }
  }
}
