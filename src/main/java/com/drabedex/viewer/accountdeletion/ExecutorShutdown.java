package com.drabedex.viewer.accountdeletion;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/** Shuts an executor down and waits for it to terminate, leaving the common pool alone. */
public final class ExecutorShutdown {
	public static void shutdownAndAwait(ExecutorService e) {
		// The common pool never terminates, so waiting on it would never end.
		if (e == ForkJoinPool.commonPool()) return;
		boolean done = e.isTerminated();
		if (!done) {
			e.shutdown();
			boolean interrupted = false;
			while (!done) {
				try {
					done = e.awaitTermination(1, TimeUnit.DAYS);
				} catch (InterruptedException interrupt) {
					// The first interrupt escalates to shutdownNow, but waiting continues until
					// termination, and the interrupt is restored afterwards.
					if (!interrupted) {
						interrupted = true;
						e.shutdownNow();
					}
				}
			}
			if (interrupted) Thread.currentThread().interrupt();
		}
	}
}
