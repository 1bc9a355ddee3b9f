/*
 * Downloads one HTTP resource of known size into a temporary ".part" file beside the target, then
 * renames it onto the target. download checks the request and picks a stream count, and a Transfer
 * does the work. Transfer first sends one probe for byte 0, or a plain GET when there is one
 * stream. If the server answers with a quoted ETag, it sends one ranged request per stream, each
 * guarded by If-Range. Workers write disjoint offsets of the same file and add to a shared
 * counter. The calling thread polls that counter for throttled progress and checks for
 * cancellation while it waits.
 */
package com.drabedex.viewer.network;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ParallelFileDownloader {
    /**
     * Used three ways: as the poll slice for finished tasks, as the minimum gap between progress
     * reports, and as the wait slice when close waits for workers to end.
     */
    private static final long POLL_MS = 100;
    private static final int BUFFER_BYTES = 32 * 1024;

    private final Call.Factory http;
    private final int parallelism;

    public interface ProgressListener {
        void onProgress(long bytes, long totalBytes);
    }

    /**
     * Extends InterruptedIOException so callers that only catch IOException still see
     * cancellation; it is thrown for both a set flag and an interrupted thread.
     */
    public static final class CancelledException extends InterruptedIOException {
        public CancelledException() {
            super("File download cancelled");
        }
    }

    public ParallelFileDownloader(Call.Factory http, int parallelism) {
        if (parallelism < 1) throw new IllegalArgumentException("Parallelism must be positive");
        this.http = http;
        this.parallelism = parallelism;
    }

    public void download(Request source, File target, long totalBytes,
                         ProgressListener progress, AtomicBoolean cancelled) throws IOException {
        // A caller-supplied Range would clash with the per-segment ranges, and totalBytes drives
        // both the segment arithmetic and the Content-Range checks.
        if (!"GET".equals(source.method()) || source.header("Range") != null || totalBytes <= 0) {
            throw new IllegalArgumentException("A full GET request and positive file size are required");
        }
        checkCancelled(cancelled);
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent == null || !parent.isDirectory()) throw new IOException("Missing download directory");
        // The temporary file is created in the target's own directory so that renameTo only moves
        // it within that directory.
        File partial = File.createTempFile("download-", ".part", parent);
        // Streams are capped at the byte count so every segment gets at least one byte; for
        // example, 3 bytes with parallelism 8 gives 3 streams. The int cast cannot overflow
        // because the value never exceeds parallelism.
        long selectedStreams = Math.min(totalBytes, parallelism);
        // The resource is closed before the finally block runs, so every worker has ended before
        // the partial file is deleted.
        try (Transfer transfer = new Transfer(source, partial, totalBytes, (int) selectedStreams,
                progress, cancelled)) {
            transfer.run((int) selectedStreams);
            // Checked again after all workers finish so that a late cancel still prevents the
            // rename.
            checkCancelled(cancelled);
            if (!partial.renameTo(target)) throw new IOException("Could not save downloaded file");
        } finally {
            // After a successful rename the partial file no longer exists, so only failed or
            // cancelled runs delete it here.
            if (partial.exists()) partial.delete();
        }
    }

    /**
     * Owns the thread pool and the in-flight calls of one download. run is called once on the
     * caller's thread, which is the only thread that touches lastProgressNanos and reported.
     */
    private final class Transfer implements AutoCloseable {
        private final Request request;
        private final File partial;
        private final long size;
        private final ProgressListener listener;
        private final AtomicBoolean cancelled;
        /**
         * Total bytes written by every worker, including a probe that received the whole body;
         * awaitNext reads it for progress.
         */
        private final AtomicLong written = new AtomicLong();
        private final ExecutorService executor;
        private final ExecutorCompletionService<Version> tasks;
        /**
         * This set's monitor also guards stopped, so a call cannot be registered after close has
         * cancelled the set.
         */
        private final Set<Call> activeCalls = new HashSet<>();
        private long lastProgressNanos;
        private long reported;
        private boolean stopped;

        Transfer(Request request, File partial, long size, int streams,
                 ProgressListener listener, AtomicBoolean cancelled) {
            this.request = request;
            this.partial = partial;
            this.size = size;
            this.listener = listener;
            this.cancelled = cancelled;
            executor = Executors.newFixedThreadPool(streams, task -> new Thread(task, "viewer-file-download"));
            tasks = new ExecutorCompletionService<>(executor);
        }

        void run(int streams) throws IOException {
            lastProgressNanos = System.nanoTime();
            if (listener != null) listener.onProgress(0, size);
            // Both fullDownload and a probe answered with 200 write the whole file and return
            // null.
            tasks.submit(() -> streams == 1 ? fullDownload() : probe());
            Version version = awaitNext();
            // A null Version means the file is already complete, so no segments are sent.
            if (version != null) {
                long first = 0;
                for (int stream = 0; stream < streams; stream++) {
                    // Splits size into lengths that differ by at most one, with earlier segments
                    // taking the remainder; size 10 with 3 streams gives lengths 4, 3, 3, that is,
                    // ranges 0-3, 4-6 and 7-9.
                    long length = size / streams + (stream < size % streams ? 1 : 0);
                    long start = first, end = start + length - 1;
                    // start and end are fresh per iteration, so each lambda captures its own
                    // range.
                    tasks.submit(() -> segment(version, start, end));
                    first += length;
                }
                // Waits for exactly as many completions as were submitted, in any order; the first
                // failure is rethrown, and close stops the remaining workers.
                for (int stream = 0; stream < streams; stream++) awaitNext();
            }
            checkCancelled(cancelled);
            // Throttled reports exclude current == size, so completion is reported only here.
            if (listener != null) listener.onProgress(size, size);
        }

        /**
         * Waits in POLL_MS slices so cancellation and progress are checked at least once per
         * slice; it returns the value of whichever task finishes next.
         */
        private Version awaitNext() throws IOException {
            try {
                while (true) {
                    checkCancelled(cancelled);
                    Future<Version> result = tasks.poll(POLL_MS, TimeUnit.MILLISECONDS);
                    checkCancelled(cancelled);
                    long current = written.get();
                    long now = System.nanoTime();
                    // Reports only growth short of completion, at most once per POLL_MS.
                    if (listener != null && current > reported && current < size
                            && now - lastProgressNanos >= TimeUnit.MILLISECONDS.toNanos(POLL_MS)) {
                        reported = current;
                        lastProgressNanos = now;
                        listener.onProgress(current, size);
                    }
                    if (result != null) return result.get();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancelledException();
            } catch (ExecutionException failed) {
                // Unwraps the worker's failure so callers see its original IOException,
                // RuntimeException or Error; any other checked cause is wrapped.
                Throwable cause = failed.getCause();
                if (cause instanceof IOException) throw (IOException) cause;
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new IOException("Download worker failed", cause);
            }
        }

        private Version probe() throws IOException {
            // A server that ignores Range answers 200 with the whole body, which is written at
            // once, so no segments follow.
            Version version = exchange(rangeRequest(0, 0).build(), response -> {
                if (response.code() == 200) {
                    write(response, 0, size);
                    return null;
                }
                requireRange(response, 0, 0);
                String tag = response.header("ETag");
                // Stores the URL after any redirects so segments can detect being sent somewhere
                // else.
                return new Version(response.request().url(), tag);
            });
            if (version == null) return null;
            String tag = version.etag;
            // Only a quoted ETag is accepted; a weak tag starts with W/ and cannot be used with
            // If-Range. Otherwise this same thread falls back to a full GET; the probe's single
            // byte was never written.
            return tag != null && tag.length() >= 2 && tag.startsWith("\"") && tag.endsWith("\"")
                    ? version : fullDownload();
        }

        private Version fullDownload() throws IOException {
            return exchange(request, response -> {
                if (response.code() != 200) {
                    throw new IOException("File download HTTP " + response.code());
                }
                write(response, 0, size);
                return null;
            });
        }

        private Version segment(Version version, long first, long last) throws IOException {
            // When the ETag no longer matches, If-Range makes the server send a full 200 response,
            // which requireRange rejects.
            Request ranged = rangeRequest(first, last).header("If-Range", version.etag).build();
            return exchange(ranged, response -> {
                requireRange(response, first, last);
                if (!version.url.equals(response.request().url())
                        || !version.etag.equals(response.header("ETag"))) {
                    throw new IOException("File changed during parallel download");
                }
                write(response, first, last - first + 1);
                return null;
            });
        }

        private Request.Builder rangeRequest(long first, long last) {
            // Identity encoding keeps Content-Range offsets and byte counts in raw file bytes
            // rather than compressed bytes.
            return request.newBuilder()
                    .header("Range", "bytes=" + first + "-" + last)
                    .header("Accept-Encoding", "identity");
        }

        private void requireRange(Response response, long first, long last) throws IOException {
            // Requires an exact header, for example "bytes 4-6/10" for the second segment of a
            // 10-byte file.
            String expected = "bytes " + first + "-" + last + "/" + size;
            String encoding = response.header("Content-Encoding");
            if (response.code() != 206 || !expected.equals(response.header("Content-Range"))
                    || encoding != null && !"identity".equalsIgnoreCase(encoding)) {
                throw new IOException("Unexpected file range response (HTTP " + response.code() + ")");
            }
        }

        private void write(Response response, long offset, long expected) throws IOException {
            ResponseBody body = response.body();
            if (body == null) throw new IOException("Missing download body");
            long contentLength = body.contentLength();
            // A negative contentLength means unknown; then only the byte counting below enforces
            // the length.
            if (contentLength >= 0 && contentLength != expected) {
                throw new IOException("Download length mismatch");
            }
            try (InputStream in = body.byteStream();
                 RandomAccessFile out = new RandomAccessFile(partial, "rw")) {
                out.seek(offset);
                byte[] buffer = new byte[BUFFER_BYTES];
                long remaining = expected;
                while (true) {
                    checkCancelled(cancelled);
                    int read = in.read(buffer);
                    if (read == -1) break;
                    // Rejects an overrun before writing, so a segment never spills into its
                    // neighbour's bytes.
                    if (read > remaining) throw new IOException("Download exceeded expected length");
                    out.write(buffer, 0, read);
                    remaining -= read;
                    written.addAndGet(read);
                }
                if (remaining != 0) throw new IOException("Incomplete download");
            }
        }

        private Version exchange(Request request, ResponseHandler handler) throws IOException {
            Call call = http.newCall(request);
            // Registering under the lock, after checking stopped, ensures close either sees and
            // cancels this call or causes it to be refused.
            synchronized (activeCalls) {
                checkCancelled(cancelled);
                if (stopped) throw new CancelledException();
                activeCalls.add(call);
            }
            try (Response response = call.execute()) {
                // The response is closed only after the handler has read the whole body.
                return handler.handle(response);
            } finally {
                synchronized (activeCalls) {
                    activeCalls.remove(call);
                }
            }
        }

        @Override
        public void close() {
            synchronized (activeCalls) {
                stopped = true;
                for (Call call : activeCalls) call.cancel();
            }
            executor.shutdownNow();
            boolean interrupted = false;
            try {
                while (!executor.isTerminated()) {
                    try {
                        executor.awaitTermination(POLL_MS, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException ignored) {
                        interrupted = true;
                    }
                }
            } finally {
                if (interrupted) Thread.currentThread().interrupt();
            }
        }
    }

    private interface ResponseHandler {
        Version handle(Response response) throws IOException;
    }

    /**
     * The final URL and ETag from the probe, shared read-only by all segments.
     */
    private static final class Version {
        final HttpUrl url;
        final String etag;

        Version(HttpUrl url, String etag) {
            this.url = url;
            this.etag = etag;
        }
    }

    private static void checkCancelled(AtomicBoolean cancelled) throws CancelledException {
        // && binds tighter than ||, so an interrupted thread counts as cancelled even when the
        // flag is null.
        if (cancelled != null && cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new CancelledException();
        }
    }
}
