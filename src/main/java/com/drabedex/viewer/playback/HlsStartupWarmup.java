/*
 * Preloads the objects an HLS player asks for first in one playback session: the root playlist,
 * the variant it names, the segment at the starting position (plus the next one when nothing is
 * buffered), subtitle playlists with their VTT files, and optionally the 16-byte key. Each object
 * is reserved as a future in objects before it is read, so duplicates and names the opening warmup
 * already buffered are skipped. Every reserved future is later completed, with null on failure or
 * close, so a blocked take always returns. Playlists and segments load as one chain on the thread
 * that read their parent, while subtitle objects become separate executor tasks. Callers claim
 * each result once through take or takeKey, only for a session whose identifiers all match, and
 * close zeroes any unclaimed bytes.
 */
package com.drabedex.viewer.playback;

import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.security.GuestIdentityRuntime;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Owns one HLS startup preload of playlists, opening segments and the key. */
public final class HlsStartupWarmup implements AutoCloseable {
    private static final Pattern SUBTITLE_PLAYLIST = Pattern.compile("subtitle-[0-9]{5}\\.m3u8");
    /**
     * Captures the URI of a subtitle rendition from an EXT-X-MEDIA line of a master playlist; the
     * [^\n]* parts keep the match inside one line.
     */
    private static final Pattern SUBTITLE_MEDIA = Pattern.compile("#EXT-X-MEDIA:[^\\n]*TYPE=SUBTITLES[^\\n]*URI=\"(subtitle-[0-9]{5}\\.m3u8)\"");
    private static final Pattern SUBTITLE_VTT = Pattern.compile("subtitle-[0-9]{5}\\.vtt");
    /**
     * Any subtitle object; these load as separate executor tasks and openingSegmentsSettled does
     * not wait for them.
     */
    private static final Pattern SUBTITLE_OBJECT = Pattern.compile("subtitle-[0-9]{5}\\.(?:m3u8|vtt)");

    @FunctionalInterface
    public interface Reader {
        byte[] read(String objectName) throws Exception;
    }

    @FunctionalInterface
    public interface KeyReader {
        byte[] read(String keyId) throws Exception;
    }

    private final String playbackSessionId;
    private final String episode;
    private final String content;
    private final String release;
    private final String key;
    private final String manifest;
    private final long initialPosition;
    private final String api;
    private final Reader reader;
    private final KeyReader keyReader;
    private final ExecutorService executor;
    /**
     * One future per reserved object name; take removes the entry when it hands the bytes out.
     */
    private final Map<String, CompletableFuture<byte[]>> objects = new HashMap<>();
    /**
     * Video segment names reserved here; ownsSegment also requires the entry to still be in
     * objects, so a taken segment stops counting.
     */
    private final Set<String> segments = new HashSet<>();
    /**
     * Names the opening warmup reported as available at construction; register skips them so they
     * are not fetched twice, and a non-empty set switches off the look-ahead segment in
     * nextObjects.
     */
    private final Set<String> bufferedSegments;
    /**
     * Null when the key is not preloaded or has already been taken.
     */
    private CompletableFuture<byte[]> keyObject;
    private boolean closed;

    /** Starts loading the root playlist, the opening variant and, when still needed, the key. */
    HlsStartupWarmup(ViewerPlayback.Session session, long initialPosition, String api, Reader reader, KeyReader keyReader, HlsEpisodeWarmup opening, long atMs, boolean openingClaimed) {
        this.bufferedSegments = opening == null
                ? java.util.Collections.emptySet()
                : opening.availableSegments(session, atMs);
        this.playbackSessionId = session.playbackSessionID; this.episode = session.episodeID;
        this.content = session.contentVersionID; this.release = session.marketPublishVersionID;
        this.key = session.delivery.hlsKeyID; this.manifest = session.delivery.manifestUrl;
        this.initialPosition = initialPosition; this.api = api; this.reader = reader;
        this.keyReader = keyReader;
        // Only a root of index.m3u8 or master.m3u8 after the last slash is accepted, and reader is
        // then asked for that bare name rather than the full URL.
        int slash = manifest.lastIndexOf('/'); String root = manifest.substring(slash + 1);
        if (!"index.m3u8".equals(root) && !"master.m3u8".equals(root)) throw new IllegalArgumentException("Startup manifest");
        // A variant is prefetched only when playback starts at zero, guessed from the names of
        // already buffered segments.
        String opening720 = initialPosition == 0 ? openingVariant(bufferedSegments) : null;
        // The key is read here unless the opening warmup was claimed and already holds it.
        boolean keyMissing = keyReader != null
                && (!openingClaimed || opening == null || !opening.hasKey(session, atMs));
        // Three threads only when both the prefetched variant and the key start here, otherwise
        // two. If the root later names the same variant, register returns null for the duplicate
        // and the root chain skips it instead of reading it again.
        executor = Executors.newFixedThreadPool(opening720 != null && keyMissing ? 3 : 2); CompletableFuture<byte[]> variant = register(root),
                prefetchedVariant = opening720 == null ? null : register(opening720);
        if (prefetchedVariant != null) executor.execute(() -> load(opening720, prefetchedVariant));
        executor.execute(() -> load(root, variant));
        if (keyMissing) {
            // keyObject is set under the lock before the task starts, because loadKey returns at
            // once when it finds null.
            synchronized (this) { keyObject = new CompletableFuture<>(); }
            executor.execute(this::loadKey);
        }
    }

    /**
     * Maps a buffered segment name back to its variant playlist: for segment-abc-7 the last dash
     * is at index 11, the middle abc gives variant-abc.m3u8, kept only if HlsAesPlaylist.isVariant
     * accepts it. The dash > 8 check requires a non-empty middle. Returns the first hit in the
     * set's iteration order, or null.
     */
    private static String openingVariant(Set<String> openingSegments) {
        for (String name : openingSegments) {
            int dash = name.lastIndexOf('-');
            if (dash > "segment-".length()) {
                String variant = "variant-" + name.substring("segment-".length(), dash) + ".m3u8";
                if (HlsAesPlaylist.isVariant(variant)) return variant;
            }
        }
        return null;
    }

    /**
     * Adapts a StartupHlsReader as the object reader and preloads no key.
     */
    HlsStartupWarmup(ViewerPlayback.Session session, long initialPosition, String api, GuestIdentityRuntime.StartupHlsReader reader) { this(session, initialPosition, api, reader::read, null); }

    /** Also preloads the HLS key through the given key reader. */
    public HlsStartupWarmup(ViewerPlayback.Session session, long initialPosition, String api, Reader reader, KeyReader keyReader) { this(session, initialPosition, api, reader, keyReader, null, 0, false); }

    /**
     * Returns null, reserving nothing, when closed, when the name is already reserved, or when the
     * opening warmup already buffered it; callers treat null as skip.
     */
    private synchronized CompletableFuture<byte[]> register(String name) {
        if (closed || objects.containsKey(name)) return null;
        if (bufferedSegments.contains(name)) return null;
        CompletableFuture<byte[]> result = new CompletableFuture<>(); objects.put(name, result); return result;
    }

    /**
     * Reads one object, reserves the objects it leads to, publishes its own bytes, then moves on:
     * subtitle names become executor tasks and the rest load in order on this thread. A null
     * result means register declined the name.
     */
    private void load(String name, CompletableFuture<byte[]> result) {
        if (result == null) return;
        synchronized (this) { if (closed) { result.complete(null); return; } }
        byte[] bytes = null;
        List<String> remaining = Collections.emptyList();
        // reserved stays index-aligned with remaining, holding null for declined names, so the
        // loops below and the failure path can pair each name with its future.
        List<CompletableFuture<byte[]>> reserved = Collections.emptyList();
        try {
            bytes = reader.read(name);
            remaining = nextObjects(name, bytes);
            reserved = new ArrayList<>(remaining.size());
            for (String next : remaining) {
                CompletableFuture<byte[]> nextResult = register(next);
                if (nextResult == null) reserved.add(null);
                else {
                    if (HlsAesPlaylist.isVideoSegment(next)) { synchronized (this) { segments.add(next); } }
                    reserved.add(nextResult);
                }
            }
            // Checked again after the read because close may have run meanwhile; the reserved
            // futures are then completed with null so no take caller waits on them.
            synchronized (this) {
                if (closed) {
                    if (bytes != null) java.util.Arrays.fill(bytes, (byte) 0);
                    result.complete(null);
                    for (CompletableFuture<byte[]> item : reserved) if (item != null) item.complete(null);
                    return;
                }
                result.complete(bytes);
            }
            List<String> critical = new ArrayList<>(remaining.size());
            List<CompletableFuture<byte[]>> criticalResults = new ArrayList<>(remaining.size());
            for (int index = 0; index < remaining.size(); index++) {
                String next = remaining.get(index); CompletableFuture<byte[]> nextResult = reserved.get(index);
                if (nextResult == null) continue;
                if (SUBTITLE_OBJECT.matcher(next).matches()) {
                    synchronized (this) {
                        // Shutdown and rejection both settle the future with null rather than
                        // leave it pending.
                        if (closed || executor.isShutdown()) nextResult.complete(null);
                        else try { executor.execute(() -> load(next, nextResult)); }
                        catch (RejectedExecutionException shutdown) { nextResult.complete(null); }
                    }
                } else { critical.add(next); criticalResults.add(nextResult); }
            }
            // Each critical load runs to completion, children included, before the next starts, so
            // a variant's starting segment is read before its look-ahead segment.
            for (int index = 0; index < critical.size(); index++) load(critical.get(index), criticalResults.get(index));
        } catch (Exception failure) {
            // A failed read or rejected playlist settles this object and everything it reserved
            // with null, zeroing any bytes already read.
            if (bytes != null) java.util.Arrays.fill(bytes, (byte) 0);
            result.complete(null);
            for (CompletableFuture<byte[]> item : reserved) if (item != null) item.complete(null);
        }
    }

    /**
     * Fills keyObject once; anything other than exactly 16 bytes counts as failure, and a failure,
     * or a close that happened during the read, leaves null in the future and zeroes any bytes
     * read.
     */
    private void loadKey() {
        CompletableFuture<byte[]> result; byte[] bytes = null;
        synchronized (this) {
            result = keyObject;
            if (closed || result == null) return;
        }
        try {
            bytes = keyReader.read(key);
            if (bytes == null || bytes.length != 16) throw new IllegalArgumentException("Startup key");
            synchronized (this) {
                if (closed) { java.util.Arrays.fill(bytes, (byte) 0); result.complete(null); return; }
                result.complete(bytes);
            }
        } catch (Exception failure) {
            if (bytes != null) java.util.Arrays.fill(bytes, (byte) 0);
            result.complete(null);
        }
    }

    /**
     * Lists the children of a fetched playlist; segments and VTT files have none.
     */
    private List<String> nextObjects(String name, byte[] bytes) throws Exception {
        if (bytes == null || bytes.length == 0 || HlsAesPlaylist.isVideoSegment(name) || SUBTITLE_VTT.matcher(name).matches()) return Collections.emptyList();
        String text = new String(bytes, StandardCharsets.UTF_8);
        // Decoding then re-encoding must reproduce the same bytes, which rejects input that is not
        // valid UTF-8; playlists over 256 KiB are ignored rather than parsed.
        if (!Arrays.equals(bytes, text.getBytes(StandardCharsets.UTF_8)) || bytes.length > 256 * 1024) return Collections.emptyList();
        // A master playlist yields only its first variant or video.m3u8 line, followed by each
        // distinct subtitle rendition URI.
        if (text.contains("#EXT-X-STREAM-INF:")) {
            List<String> result = new ArrayList<>();
            for (String line : text.split("\n")) {
                if (HlsAesPlaylist.isVariant(line) || "video.m3u8".equals(line)) {
                    result.add(line);
                    break;
                }
            }
            Matcher subtitle = SUBTITLE_MEDIA.matcher(text);
            while (subtitle.find()) {
                String uri = subtitle.group(1);
                if (!result.contains(uri)) result.add(uri);
            }
            return result;
        }
        // A subtitle playlist yields each distinct VTT name it lists.
        if (SUBTITLE_PLAYLIST.matcher(name).matches()) {
            List<String> result = new ArrayList<>();
            for (String line : text.split("\n")) {
                String object = line.trim();
                if (SUBTITLE_VTT.matcher(object).matches() && !result.contains(object)) result.add(object);
            }
            return result;
        }
        // Any other playlist must pass validation against the api and key id before its segments
        // are used; a validation exception reaches load, which settles the object with null.
        if (HlsAesPlaylist.isVariant(name)) HlsAesPlaylist.validateVariant(bytes, api, key, name);
        else HlsAesPlaylist.validate(bytes, api, key);
        List<HlsAesPlaylist.Segment> playlist = HlsAesPlaylist.verifiedSegments(bytes);
        // Walks segment durations to find the one containing initialPosition: with durations 4000,
        // 4000, 4000 and a position of 5000, the first step leaves 1000, which is below 4000, so
        // segment 1 is chosen, plus segment 2 when nothing is buffered. A position at or past the
        // total duration yields no segment.
        long remaining = initialPosition;
        for (int index = 0; index < playlist.size(); index++) {
            HlsAesPlaylist.Segment candidate = playlist.get(index);
            if (remaining < candidate.durationMs) {
                // With nothing buffered yet, also warm the segment after the starting one.
                if (bufferedSegments.isEmpty() && index + 1 < playlist.size())
                    return Arrays.asList(candidate.name, playlist.get(index + 1).name);
                return Collections.singletonList(candidate.name);
            }
            remaining -= candidate.durationMs;
        }
        return Collections.emptyList();
    }

    /**
     * True only for a video segment reserved here and not yet taken, for a matching session,
     * before close.
     */
    public synchronized boolean ownsSegment(ViewerPlayback.Session session, String objectName) { return !closed && matches(session) && segments.contains(objectName) && objects.containsKey(objectName); }

    /**
     * Taken entries are gone from objects, so only outstanding playlists and segments can keep
     * this false; closed counts as settled.
     */
    public synchronized boolean openingSegmentsSettled() {
        if (closed) return true;
        for (Map.Entry<String, CompletableFuture<byte[]>> entry : objects.entrySet())
            if (!SUBTITLE_OBJECT.matcher(entry.getKey()).matches() && !entry.getValue().isDone())
                return false;
        return true;
    }

    /**
     * Blocks outside the lock until the object is settled, so loader threads can still take the
     * lock to complete it. Returns null on session mismatch, unknown name, failure or interrupt,
     * and removes the entry so each object is handed out at most once; the returned array is no
     * longer in objects, so close will not zero it.
     */
    public byte[] take(ViewerPlayback.Session session, String objectName) {
        CompletableFuture<byte[]> result;
        synchronized (this) { if (closed || !matches(session)) return null; result = objects.get(objectName); }
        if (result == null) return null; byte[] bytes;
        try { bytes = result.get(); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); return null; }
        catch (Exception failure) { return null; }
        synchronized (this) {
            // Hand the bytes out only while this exact future is still registered.
            if (closed || objects.remove(objectName) != result) return null;
            return bytes;
        }
    }

    /** Returns the warmed key once, for the matching session and key id. */
    public byte[] takeKey(ViewerPlayback.Session session, String keyId) {
        // Same one-time handoff as take: the future is awaited without the lock, and keyObject is
        // cleared only if it is still the future that was awaited.
        CompletableFuture<byte[]> result;
        synchronized (this) {
            if (closed || !matches(session) || !key.equals(keyId)) return null;
            result = keyObject; }
        if (result == null) return null; byte[] bytes;
        try { bytes = result.get(); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); return null; }
        catch (Exception failure) { return null; }
        synchronized (this) { if (closed || keyObject != result) return null; keyObject = null; return bytes; }
    }

    /**
     * All six identifiers must equal those captured at construction; a null session never matches.
     */
    private boolean matches(ViewerPlayback.Session session) {
        return session != null && playbackSessionId.equals(session.playbackSessionID)
                && episode.equals(session.episodeID) && content.equals(session.contentVersionID)
                && release.equals(session.marketPublishVersionID) && key.equals(session.delivery.hlsKeyID)
                && manifest.equals(session.delivery.manifestUrl);
    }

    /**
     * Settles every pending future with null, which wakes blocked take and takeKey callers who
     * then see closed and return null; bytes settled but not yet taken are zeroed.
     * executor.shutdown does not interrupt reads in progress, and those loads check closed
     * afterwards and discard what they read.
     */
    @Override public synchronized void close() {
        if (closed) return; closed = true;
        for (CompletableFuture<byte[]> result : objects.values()) { byte[] bytes = result.getNow(null); if (bytes != null) Arrays.fill(bytes, (byte) 0); result.complete(null); }
        objects.clear(); segments.clear(); executor.shutdown();
        if (keyObject != null) { byte[] bytes = keyObject.getNow(null); if (bytes != null) Arrays.fill(bytes, (byte) 0); keyObject.complete(null); keyObject = null; }
    }

    /**
     * Waits in one-second slices until the executor terminates, which only happens after close has
     * shut it down and running loads have returned.
     */
    void awaitDrained() throws InterruptedException { while (!executor.awaitTermination(1, TimeUnit.SECONDS)) { } }
}
