package com.drabedex.viewer.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches one HLS video fragment as five ranged parts at once and joins them. Part p (0 to 4,
 * sent in the X-HLS-Fragment-Part header) of a fragment of total bytes is the range from
 * p * total / 5 to (p + 1) * total / 5 - 1, answered with 206 and
 * "Content-Range: bytes start-end/total"; a fragment is at least five bytes.
 */
final class HlsFragmentParts {
    static final int PARTS = 5;
    private static final Pattern RANGE = Pattern.compile(
            "bytes (0|[1-9][0-9]{0,17})-(0|[1-9][0-9]{0,17})/([1-9][0-9]{0,17})");
    /** Daemon workers, so a part still blocked in I/O never keeps the process alive. */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "hls-fragment-part");
        thread.setDaemon(true);
        return thread;
    });

    private HlsFragmentParts() {}

    /** One received part; bytes hold exactly its range of the fragment. */
    static final class Part {
        final int part;
        final long total;
        final byte[] bytes;
        Part(int part, long total, byte[] bytes) {
            this.part = part;
            this.total = total;
            this.bytes = bytes;
        }
    }

    /**
     * Opens and reads one part. abort takes an action that cancels this part's request; it runs
     * at once if the download has already ended.
     */
    interface Fetcher { Part fetch(int part, Consumer<Runnable> abort) throws Exception; }

    /**
     * Runs the five fetches side by side. onCompleted gets the count of parts received so far
     * after each one arrives. The first failure, a stop or an interrupt cancels every other part,
     * wipes what was received and is thrown (a stop as IOException); the fetcher's own exception
     * is thrown as it is.
     */
    static byte[] download(BooleanSupplier stopped, Fetcher fetcher, IntConsumer onCompleted)
            throws Exception {
        if (stopped.getAsBoolean()) throw new IOException("HLS fragment download stopped");
        List<Runnable> aborts = new ArrayList<>();
        boolean[] ended = {false};
        Consumer<Runnable> register = action -> {
            boolean now;
            synchronized (aborts) {
                now = ended[0];
                if (!now) aborts.add(action);
            }
            if (now) action.run();
        };
        LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
        List<Future<?>> futures = new ArrayList<>();
        Part[] parts = new Part[PARTS];
        boolean done = false;
        try {
            for (int index = 0; index < PARTS; index++) {
                int part = index;
                futures.add(WORKERS.submit(() -> {
                    Object result;
                    try {
                        Part received = fetcher.fetch(part, register);
                        result = received == null || received.part != part
                                ? new IOException("HLS fragment part mismatch") : received;
                    } catch (Throwable failure) {
                        result = failure;
                    }
                    // A part that lands after the download ended is wiped at once.
                    synchronized (aborts) {
                        if (!ended[0]) results.add(result);
                        else if (result instanceof Part) Arrays.fill(((Part) result).bytes, (byte) 0);
                    }
                }));
            }
            int completed = 0;
            while (completed < PARTS) {
                Object result = results.poll(50, TimeUnit.MILLISECONDS);
                if (stopped.getAsBoolean()) throw new IOException("HLS fragment download stopped");
                if (result == null) continue;
                if (result instanceof Exception) throw (Exception) result;
                if (result instanceof Error) throw (Error) result;
                Part part = (Part) result;
                parts[part.part] = part;
                onCompleted.accept(++completed);
            }
            // Every part must describe the same fragment.
            long total = parts[0].total;
            for (Part part : parts) {
                if (part.total != total) throw new IOException("HLS fragment parts disagree");
            }
            byte[] whole = new byte[(int) total];
            for (Part part : parts) {
                System.arraycopy(part.bytes, 0, whole, (int) start(part.part, total), part.bytes.length);
            }
            done = true;
            return whole;
        } finally {
            List<Runnable> cancel;
            synchronized (aborts) {
                ended[0] = true;
                cancel = new ArrayList<>(aborts);
            }
            if (!done) {
                for (Runnable action : cancel) {
                    try { action.run(); } catch (RuntimeException ignored) { }
                }
                for (Future<?> future : futures) future.cancel(true);
            }
            for (Part part : parts) if (part != null) Arrays.fill(part.bytes, (byte) 0);
            for (Object left; (left = results.poll()) != null; ) {
                if (left instanceof Part) Arrays.fill(((Part) left).bytes, (byte) 0);
            }
        }
    }

    /**
     * Reads one part reply: status 206, one Content-Range naming exactly this part's range of a
     * fragment of at most maximumBytes, a body of exactly that length. The buffer is wiped if the
     * read fails.
     */
    static Part readResponse(Response response, int part, int maximumBytes) throws IOException {
        if (part < 0 || part >= PARTS || response.code() != 206) {
            throw new IOException("Unexpected HLS fragment part status");
        }
        List<String> ranges = response.headers("Content-Range");
        Matcher range = ranges.size() == 1 ? RANGE.matcher(ranges.get(0).trim()) : null;
        if (range == null || !range.matches()) throw new IOException("Invalid HLS Content-Range");
        long first = Long.parseLong(range.group(1));
        long last = Long.parseLong(range.group(2));
        long total = Long.parseLong(range.group(3));
        if (total < PARTS || total > maximumBytes || first != start(part, total)
                || last != start(part + 1, total) - 1) {
            throw new IOException("Unexpected HLS fragment range");
        }
        ResponseBody body = response.body();
        int length = (int) (last - first + 1);
        if (body == null || (body.contentLength() >= 0 && body.contentLength() != length)) {
            throw new IOException("Unexpected HLS fragment part length");
        }
        byte[] bytes = new byte[length];
        try (InputStream input = body.byteStream()) {
            int at = 0;
            while (at < length) {
                int read = input.read(bytes, at, length - at);
                if (read <= 0) throw new IOException("Short HLS fragment part");
                at += read;
            }
            if (input.read() != -1) throw new IOException("Long HLS fragment part");
            return new Part(part, total, bytes);
        } catch (IOException | RuntimeException failure) {
            Arrays.fill(bytes, (byte) 0);
            throw failure;
        }
    }

    /** First byte of part p; start(PARTS, total) is total. */
    private static long start(int part, long total) { return part * total / PARTS; }
}
