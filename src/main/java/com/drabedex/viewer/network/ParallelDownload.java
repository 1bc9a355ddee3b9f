/*
 * Runs count reads in parallel on the given executor and returns their results indexed by part, or
 * returns nothing on any failure. Each task passes its index to the Reader along with a hook for
 * registering a disconnect action. A shared Transfer holds the results and pending disconnects
 * under its lock. The calling thread polls for finished tasks every 100 ms so cancellation is
 * noticed, reports progress and rethrows the first failure. On any exit other than success,
 * closing the Transfer runs outstanding disconnects and passes every received result to close;
 * results that arrive later are closed by their own task.
 */
package com.drabedex.viewer.network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class ParallelDownload {
    public interface Reader<T> {
        /**
         * disconnect lets an in-flight read register an action that aborts it if the transfer is
         * abandoned.
         */
        T read(int index, Consumer<Runnable> disconnect) throws Exception;
    }

    private ParallelDownload() {
    }

    public static <T> List<T> read(Executor executor, int count, BooleanSupplier canceled,
                                   Reader<T> reader, IntConsumer progress, Consumer<T> close)
            throws Exception {
        checkCancellation(canceled);
        CompletionService<Void> completions = new ExecutorCompletionService<>(executor);
        List<Future<Void>> futures = new ArrayList<>(count);
        try {
            try (Transfer<T> transfer = new Transfer<>(count, close)) {
                // With count 0 no task is submitted and an empty list is returned.
                for (int index = 0; index < count; index++) {
                    final int part = index;
                    Future<Void> future = completions.submit(() -> {
                        checkCancellation(canceled);
                        if (!transfer.closed) {
                            transfer.receive(part, reader.read(part,
                                    disconnect -> transfer.register(part, disconnect)));
                        }
                        return null;
                    });
                    futures.add(future);
                }
                // Progress counts finished parts in completion order: with count 3 it reports 1,
                // 2, 3, whichever parts finish first.
                for (int received = 0; received < count; ) {
                    checkCancellation(canceled);
                    Future<Void> future = completions.poll(100, TimeUnit.MILLISECONDS);
                    if (future == null) continue;
                    try {
                        future.get();
                    } catch (ExecutionException failure) {
                        // Unwraps the task's own exception, so callers see the Reader's failure
                        // directly rather than ExecutionException.
                        if (failure.getCause() instanceof Exception) {
                            throw (Exception) failure.getCause();
                        }
                        throw failure;
                    }
                    progress.accept(++received);
                }
                checkCancellation(canceled);
                // release marks the results as delivered, so the try-with-resources close that
                // follows keeps them instead of closing them.
                return transfer.release();
            }
        } finally {
            // cancel(false) only stops tasks that have not started; running reads are stopped
            // through their registered disconnects.
            for (Future<Void> future : futures) future.cancel(false);
        }
    }

    private static void checkCancellation(BooleanSupplier canceled) throws IOException {
        if (canceled.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new IOException("Parallel download cancelled");
        }
    }

    private static final class Transfer<T> implements AutoCloseable {
        private final List<T> parts;
        private final Runnable[] disconnects;
        private final Consumer<T> close;
        private volatile boolean closed;
        private boolean delivered;

        Transfer(int count, Consumer<T> close) {
            // Pre-filled with nulls so set(index) works for any index, whatever order the parts
            // arrive in.
            parts = new ArrayList<>(Collections.nCopies(count, null));
            disconnects = new Runnable[count];
            this.close = close;
        }

        /**
         * A disconnect registered after close runs at once on the calling thread, outside the
         * lock.
         */
        void register(int index, Runnable disconnect) {
            synchronized (this) {
                if (!closed) {
                    disconnects[index] = disconnect;
                    return;
                }
            }
            disconnect.run();
        }

        /**
         * A finished read no longer needs its disconnect; a result arriving after close goes
         * straight to close.
         */
        void receive(int index, T value) {
            synchronized (this) {
                if (!closed) {
                    parts.set(index, value);
                    disconnects[index] = null;
                    return;
                }
            }
            close.accept(value);
        }

        List<T> release() {
            delivered = true;
            return parts;
        }

        /**
         * The loops run outside the lock, after closed is set, so a task finishing concurrently
         * closes its own result rather than storing it.
         */
        @Override
        public void close() {
            synchronized (this) {
                closed = true;
            }
            if (delivered) return;
            for (Runnable disconnect : disconnects) {
                if (disconnect != null) disconnect.run();
            }
            for (T value : parts) if (value != null) close.accept(value);
        }
    }
}
