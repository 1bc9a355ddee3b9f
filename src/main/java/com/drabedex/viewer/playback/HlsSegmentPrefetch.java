/*
 * Prefetches up to five segments following the one the player asks for, on a single background
 * thread, and hands them over only if they finish within a short wait. Registered playlists let
 * demanded find the next names. window maps each queued name to an Entry whose latch, bytes and
 * Cancellation are shared by download, take and clearWindow under this object's monitor. A
 * non-adjacent demand, an unknown segment, reset or close cancels the window and zeroes held
 * bytes. When the worker is idle, scheduleNextEpisode can borrow it for one other download, which
 * any take miss cancels.
 */
package com.drabedex.viewer.playback;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Bounded, disposable fetches of the HLS segments following the currently demanded one. */
public final class HlsSegmentPrefetch implements AutoCloseable {
    static final int LOOKAHEAD_SEGMENTS = 5;
    static final int SEGMENT_LIMIT = 12 * 1024 * 1024;
    private static final long FOREGROUND_WAIT_MS = 800;

    /** Cancellation handle shared between a background fetch and its transport. */
    public static final class Cancellation {
        /**
         * Runs when cancel is called while a transport holds this handle; detach drops it once the
         * fetch ends.
         */
        private Runnable abort;
        private boolean cancelled;
        /**
         * Volatile so take can read it without the lock; when set, it earns a waiting reader a
         * second foreground wait.
         */
        private volatile boolean nearCompletion;

        public void nearingCompletion() {
            nearCompletion = true;
        }

        /** Attaches an abort action; runs it at once if already cancelled. */
        public synchronized void attach(Runnable action) {
            if (cancelled) action.run();
            else abort = action;
        }

        public synchronized boolean cancelled() {
            return cancelled;
        }

        public synchronized void cancel() {
            cancelled = true;
            if (abort != null) {
                abort.run();
                abort = null;
            }
        }

        synchronized void detach() {
            abort = null;
        }
    }

    /** Fetches one segment, bounded by the given maximum size. */
    @FunctionalInterface
    public interface Fetcher {
        byte[] fetch(String segmentName, int maximum, Cancellation cancellation) throws IOException;
    }

    /**
     * One thread and a queue of five; under the default rejection policy, execute throws once that
     * queue is full.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(LOOKAHEAD_SEGMENTS),
            runnable -> new Thread(runnable, "hls-prefetch"));
    private final Fetcher fetcher;
    private final BooleanSupplier authorized;
    private final Predicate<String> skip;
    private final Map<String, List<HlsAesPlaylist.Segment>> playlists = new HashMap<>();
    private final Map<String, Entry> window = new LinkedHashMap<>();
    /**
     * The previous demanded name, used to tell a sequential demand from a seek.
     */
    private String lastDemand;
    private boolean closed;
    private Cancellation nextEpisode;
    private int fetched;
    private int hits;

    HlsSegmentPrefetch(Fetcher fetcher, BooleanSupplier authorized) {
        this(fetcher, authorized, ignored -> false);
    }

    HlsSegmentPrefetch(Fetcher fetcher, BooleanSupplier authorized, Predicate<String> skip) {
        this.fetcher = fetcher;
        this.authorized = authorized;
        this.skip = skip == null ? ignored -> false : skip;
    }

    synchronized void register(String playlist, List<HlsAesPlaylist.Segment> segments) {
        if (!closed) playlists.put(playlist, segments);
    }

    /** Returns prefetched bytes only if they complete inside a short, bounded foreground wait. */
    byte[] take(String name) throws IOException {
        // A miss, or an entry still queued, returns null at once, drops that entry and cancels the
        // next-episode download. A started fetch is awaited up to 800 ms, plus another 800 ms if
        // its transport signalled near completion, so at most 1600 ms.
        Entry hit;
        synchronized (this) {
            if (closed || !authorized.getAsBoolean()) return null;
            Entry candidate = window.get(name);
            hit = candidate == null || !candidate.started ? null : candidate;
            // A demanded segment whose fetch has not started is dropped rather than waited for.
            if (candidate != null && hit == null) {
                window.remove(name);
                worker.remove(candidate);
                candidate.cancellation.cancel();
            }
            if (hit == null) cancelNextEpisode();
        }
        if (hit == null) return null;
        boolean arrived;
        try {
            arrived = hit.done.await(FOREGROUND_WAIT_MS, TimeUnit.MILLISECONDS);
            if (!arrived && hit.cancellation.nearCompletion && !hit.cancellation.cancelled()) {
                arrived = hit.done.await(FOREGROUND_WAIT_MS, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("HLS read interrupted", exception);
        }
        synchronized (this) {
            // The entry may have been retired during the wait; comparing identity with the
            // window's current entry keeps a cleared or replaced fetch from being returned.
            if (closed || !authorized.getAsBoolean() || window.get(name) != hit) return null;
            window.remove(name);
            if (!arrived && hit.bytes == null) {
                hit.cancellation.cancel();
                return null;
            }
            byte[] bytes = hit.bytes;
            if (bytes != null) hits++;
            // Ownership of the bytes passes to the caller, so clearWindow will not zero them
            // later.
            hit.bytes = null;
            return bytes;
        }
    }

    /** Clears the window on a non-adjacent demand, then queues the following segments. */
    synchronized void demanded(String name) {
        // The first registered playlist containing the name supplies the order, and repeating the
        // same name counts as adjacent. For example, after a demand of 00003 with 00002 before it,
        // the window holds 00004 to 00008. Once 00004 has been taken, demanding 00004 keeps 00005
        // to 00008 and adds only 00009.
        if (closed || !authorized.getAsBoolean()) return;
        String previous = lastDemand;
        lastDemand = name;
        List<HlsAesPlaylist.Segment> segments = null;
        int index = -1;
        for (List<HlsAesPlaylist.Segment> candidate : playlists.values()) {
            for (int i = 0; i < candidate.size(); i++) {
                if (name.equals(candidate.get(i).name)) {
                    segments = candidate;
                    index = i;
                    break;
                }
            }
            if (segments != null) break;
        }
        if (segments == null) {
            // A segment outside every registered playlist retires the window.
            clearWindow();
            return;
        }
        if (previous != null && !name.equals(previous)
                && (index == 0 || !previous.equals(segments.get(index - 1).name))) {
            clearWindow();
        }
        // Stops at five names past the demand or at five live entries, whichever comes first.
        for (int i = index + 1; i < segments.size() && i <= index + LOOKAHEAD_SEGMENTS
                && window.size() < LOOKAHEAD_SEGMENTS; i++) {
            HlsAesPlaylist.Segment segment = segments.get(i);
            if (!window.containsKey(segment.name) && !skip.test(segment.name)) {
                Entry entry = new Entry(segment.name);
                window.put(segment.name, entry);
                worker.execute(entry);
            }
        }
    }

    /**
     * Runs on the worker thread. Marking started under the lock tells take this fetch is worth
     * waiting for. An entry already retired or unauthorized is skipped, and the finally block
     * still releases its latch.
     */
    private void download(String name, Entry entry) {
        byte[] candidate = null;
        try {
            synchronized (this) {
                if (window.get(name) != entry || !authorized.getAsBoolean()) return;
                entry.started = true;
            }
            if (!entry.cancellation.cancelled()) {
                candidate = fetcher.fetch(name, SEGMENT_LIMIT, entry.cancellation);
            }
        } catch (IOException ignored) {
            // A failed lookahead is discarded below.
        } finally {
            entry.cancellation.detach();
            synchronized (this) {
                // Bytes are kept only if the entry is still current, uncancelled and authorized,
                // and the size is between 1 byte and 12 MiB; anything else is zeroed and its entry
                // removed. The latch is released in every case, so a waiting take wakes.
                if (candidate != null && candidate.length > 0 && candidate.length <= SEGMENT_LIMIT
                        && window.get(name) == entry && !entry.cancellation.cancelled()
                        && authorized.getAsBoolean()) {
                    entry.bytes = candidate;
                    fetched++;
                } else {
                    if (window.get(name) == entry) window.remove(name);
                    if (candidate != null) Arrays.fill(candidate, (byte) 0);
                }
                entry.done.countDown();
            }
        }
    }

    /**
     * Caller holds the monitor. Counting down each latch wakes any take blocked on a retired
     * entry, which then finds the window changed and returns null; clearing the queue stops queued
     * entries from ever running.
     */
    private void clearWindow() {
        cancelNextEpisode();
        for (Entry entry : window.values()) {
            entry.cancellation.cancel();
            if (entry.bytes != null) Arrays.fill(entry.bytes, (byte) 0);
            entry.done.countDown();
        }
        window.clear();
        worker.getQueue().clear();
    }

    /** Opportunistically fills the worker's only idle capacity with the next episode. */
    synchronized boolean scheduleNextEpisode(Consumer<Cancellation> download) {
        // Runs only when the worker has no active task and nothing queued, and only one such
        // download at a time; the finally block frees the slot unless a newer download has
        // replaced it.
        if (closed || nextEpisode != null || !authorized.getAsBoolean()
                || worker.getActiveCount() != 0 || !worker.getQueue().isEmpty()) return false;
        Cancellation cancellation = new Cancellation();
        nextEpisode = cancellation;
        worker.execute(() -> {
            try {
                if (!cancellation.cancelled() && authorized.getAsBoolean()) {
                    download.accept(cancellation);
                }
            } finally {
                cancellation.detach();
                synchronized (HlsSegmentPrefetch.this) {
                    if (nextEpisode == cancellation) nextEpisode = null;
                }
            }
        });
        return true;
    }

    synchronized void cancelNextEpisode() {
        if (nextEpisode != null) nextEpisode.cancel();
        nextEpisode = null;
    }

    /** Retires every pending prefetch and forgets the last demand. */
    synchronized void reset() {
        clearWindow();
        lastDemand = null;
    }

    synchronized String counts() {
        return " prefetch_fetched=" + fetched + " prefetch_hits=" + hits;
    }

    @Override
    public synchronized void close() {
        // Repeat calls do nothing; shutdown lets a running fetch finish, and its result is
        // discarded because the window is empty.
        if (closed) return;
        closed = true;
        clearWindow();
        playlists.clear();
        worker.shutdown();
    }

    /**
     * awaitTermination can only succeed after shutdown, so this returns once close has run and the
     * last task has ended.
     */
    void awaitDrained() throws InterruptedException {
        while (!worker.awaitTermination(1, TimeUnit.SECONDS)) {
            // Keep waiting until the worker has terminated.
        }
    }

    private final class Entry implements Runnable {
        final Cancellation cancellation = new Cancellation();
        final CountDownLatch done = new CountDownLatch(1);
        final String name;
        /**
         * Written by download, then handed over or zeroed by take and clearWindow, each time under
         * the outer monitor.
         */
        byte[] bytes;
        boolean started;

        Entry(String name) {
            this.name = name;
        }

        @Override
        public void run() {
            download(name, this);
        }
    }
}
