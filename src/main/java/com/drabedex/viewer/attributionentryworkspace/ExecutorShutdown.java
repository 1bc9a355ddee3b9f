/*
 * Shuts an executor down and blocks until it terminates, but leaves the common ForkJoinPool alone.
 * On the first interrupt it calls shutdownNow, keeps waiting, and restores the thread's interrupt
 * flag at the end.
 */
package com.drabedex.viewer.attributionentryworkspace;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class ExecutorShutdown {
	static void close(ExecutorService executor) {
		if (executor == ForkJoinPool.commonPool()) return;
		boolean stopped = executor.isTerminated();
		if (!stopped) {
			executor.shutdown();
			boolean interrupted = false;
			while (!stopped) {
				try {
					// Waits in one-day slices until termination; later interrupts only repeat the
					// wait.
					stopped = executor.awaitTermination(1L, TimeUnit.DAYS);
				} catch (InterruptedException ignored) {
					if (!interrupted) {
						executor.shutdownNow();
						interrupted = true;
					}
				}
			}
			if (interrupted) Thread.currentThread().interrupt();
		}
	}
}
