package com.drabedex.viewer.playback;

import android.os.SystemClock;
import android.util.Log;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.security.GuestIdentityRuntime;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Warms the following guest episode while the current one plays: through a GuestForwardTransfer
 * it authorizes the episode, reads its playlists and key, and stores its first segments under the
 * given cache folder. When the viewer moves on, the warmed grant is promoted into the new session
 * and each warmed object is handed over once, to that same playback session only.
 */
public final class HlsEpisodeWarmup implements AutoCloseable {
    /** Segments stored ahead: the opening one and the one after it. */
    private static final int OPENING_SEGMENTS = 2;
    /** A failed round is retried after this, growing with each failure, and given up after three. */
    private static final long RETRY_MS = 5_000L;
    private static final int MAX_FAILURES = 3;
    /** A finished warmup refreshes its grant at most this often. */
    private static final long REFRESH_INTERVAL_MS = 5_000L;

    public final String episode;
    private final File folder;
    private final String prefix = "hls-warmup-" + UUID.randomUUID() + "-";
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "viewer-episode-warmup");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, byte[]> playlists = new HashMap<>();
    private final Map<String, File> segments = new HashMap<>();
    private GuestForwardTransfer transfer;
    private GuestIdentityRuntime runtime;
    private String mounted;
    private ViewerPlayback.Session grant;
    private List<String> opening = Collections.emptyList();
    private byte[] key;
    /** End of the warmed grant's output policy on the elapsedRealtime scale; 0 while unknown. */
    private long deadline;
    private long retryAt;
    private long lastWorkAt;
    private int failures;
    private boolean running;
    private boolean sealed;
    private boolean closed;

    public HlsEpisodeWarmup(String episode, File cacheDir) {
        this.episode = episode;
        this.folder = new File(cacheDir, "hls-warmup");
    }

    /** True once closed, or once the warmed grant can no longer be handed over. */
    public synchronized boolean expired(long now) {
        return closed || deadline > 0 && now >= deadline
                || grant != null && Math.min(grant.delivery.expiresAtMillis,
                grant.delivery.access.expiresAtMillis) <= System.currentTimeMillis();
    }

    /**
     * Whether another pump would do something: start (only while the viewer wants playback),
     * finish, retry after a failure, or refresh a grant that would lapse before the current
     * episode ends (remainingMs from now, -1 when unknown).
     */
    public synchronized boolean needsWork(long now, long remainingMs, boolean wantsPlay) {
        if (closed || sealed || running || failures >= MAX_FAILURES || now < retryAt) return false;
        if (transfer == null) return wantsPlay;
        if (!complete()) return true;
        return now - lastWorkAt >= REFRESH_INTERVAL_MS
                && deadline - now <= Math.max(0L, remainingMs) + GuestForwardTransfer.RENEW_AHEAD_MS;
    }

    /** Starts one round of work on the warmup's own thread, unless one is running. */
    void pump(GuestIdentityRuntime owner, ViewerPlayback.Session playing, long timeToEndMs,
            boolean wantsPlay) {
        GuestForwardTransfer current;
        synchronized (this) {
            if (closed || sealed || running) return;
            // Forward requests are tied to the playing session; a new one starts over.
            if (transfer != null && (runtime != owner || !mounted.equals(playing.playbackSessionID))) {
                transfer.close();
                transfer = null;
                discardLocked();
            }
            if (transfer == null) {
                if (!wantsPlay) return;
                try {
                    transfer = new GuestForwardTransfer(owner, playing.playbackSessionID, episode);
                } catch (Exception unavailable) {
                    failedLocked(SystemClock.elapsedRealtime());
                    return;
                }
                runtime = owner;
                mounted = playing.playbackSessionID;
            }
            current = transfer;
            running = true;
        }
        try {
            worker.execute(() -> work(current, Math.max(0L, timeToEndMs)));
        } catch (RuntimeException rejected) {
            synchronized (this) {
                running = false;
            }
        }
    }

    private void work(GuestForwardTransfer current, long timeToEndMs) {
        try {
            long now = SystemClock.elapsedRealtime();
            boolean force;
            synchronized (this) {
                // The grant must still hold when the viewer reaches the episode.
                force = deadline > 0 && deadline - now <= timeToEndMs + GuestForwardTransfer.RENEW_AHEAD_MS;
            }
            ViewerPlayback.Session authorized = current.authorize(force);
            long until = current.prepareOutput(authorized);
            synchronized (this) {
                check(current);
                // A refresh that moved the playlist or key makes the warmed objects useless.
                if (grant != null && (!grant.delivery.manifestUrl.equals(authorized.delivery.manifestUrl)
                        || !grant.delivery.hlsKeyID.equals(authorized.delivery.hlsKeyID))) {
                    discardLocked();
                }
                grant = authorized;
                deadline = until;
            }
            String api = BuildConfig.CATALOG_API_BASE_URL.replaceAll("/+$", "");
            String root = authorized.delivery.manifestUrl.substring(
                    authorized.delivery.manifestUrl.lastIndexOf('/') + 1);
            if (!"index.m3u8".equals(root) && !"master.m3u8".equals(root)) {
                throw new IllegalArgumentException("Warmup manifest");
            }
            byte[] rootBytes = playlist(current, authorized, root);
            String media = root;
            byte[] mediaBytes = rootBytes;
            if (new String(rootBytes, StandardCharsets.UTF_8).contains("#EXT-X-STREAM-INF:")) {
                media = null;
                // As the startup warmup does, only the first listed video rendition is followed.
                for (String line : new String(rootBytes, StandardCharsets.UTF_8).split("\n")) {
                    if (HlsAesPlaylist.isVariant(line) || "video.m3u8".equals(line)) {
                        media = line;
                        break;
                    }
                }
                if (media == null) throw new IllegalArgumentException("Warmup variant");
                mediaBytes = playlist(current, authorized, media);
            }
            if (HlsAesPlaylist.isVariant(media)) {
                HlsAesPlaylist.validateVariant(mediaBytes, api, authorized.delivery.hlsKeyID, media);
            } else {
                HlsAesPlaylist.validate(mediaBytes, api, authorized.delivery.hlsKeyID);
            }
            List<HlsAesPlaylist.Segment> listed = HlsAesPlaylist.verifiedSegments(mediaBytes);
            String[] names = new String[Math.min(OPENING_SEGMENTS, listed.size())];
            for (int index = 0; index < names.length; index++) names[index] = listed.get(index).name;
            synchronized (this) {
                check(current);
                opening = Arrays.asList(names);
            }
            boolean keyMissing;
            synchronized (this) {
                keyMissing = key == null;
            }
            if (keyMissing) {
                byte[] read = current.readKey(authorized);
                synchronized (this) {
                    if (closed || transfer != current || read.length != 16) {
                        Arrays.fill(read, (byte) 0);
                        throw new IllegalStateException("Warmup key");
                    }
                    key = read;
                }
            }
            for (String name : names) {
                synchronized (this) {
                    check(current);
                    if (segments.containsKey(name)) continue;
                }
                store(current, authorized, name);
            }
            synchronized (this) {
                failures = 0;
                lastWorkAt = SystemClock.elapsedRealtime();
            }
        } catch (Exception failure) {
            synchronized (this) {
                failedLocked(SystemClock.elapsedRealtime());
            }
            if (BuildConfig.DEBUG) Log.i("GuestPlaybackQoE", "next_prefetch_failed=" + failure.getClass().getSimpleName());
        } finally {
            synchronized (this) {
                running = false;
            }
        }
    }

    /** Reads a playlist once per warmup; the stored copy is what take hands out. */
    private byte[] playlist(GuestForwardTransfer current, ViewerPlayback.Session authorized, String name)
            throws Exception {
        synchronized (this) {
            byte[] stored = playlists.get(name);
            if (stored != null) return stored;
        }
        byte[] read = current.playlist(authorized, name);
        synchronized (this) {
            check(current);
            playlists.put(name, read);
        }
        return read;
    }

    /** Downloads one segment into its own file, which counts only once complete. */
    private void store(GuestForwardTransfer current, ViewerPlayback.Session authorized, String name)
            throws Exception {
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IllegalStateException("Warmup folder");
        File file = new File(folder, prefix + name);
        boolean kept = false;
        try {
            try (RandomAccessFile output = new RandomAccessFile(file, "rw")) {
                output.setLength(0);
                current.download(authorized, name, output);
            }
            synchronized (this) {
                check(current);
                segments.put(name, file);
                kept = true;
            }
        } finally {
            if (!kept) file.delete();
        }
    }

    private void check(GuestForwardTransfer current) {
        if (closed || transfer != current) throw new IllegalStateException("Warmup retired");
    }

    private boolean complete() {
        return grant != null && key != null && deadline > 0 && !opening.isEmpty()
                && segments.keySet().containsAll(opening);
    }

    private void failedLocked(long now) {
        failures++;
        retryAt = now + RETRY_MS * failures;
    }

    /** Drops every warmed object; segment files are deleted and key bytes zeroed. */
    private void discardLocked() {
        for (File file : segments.values()) file.delete();
        segments.clear();
        for (byte[] bytes : playlists.values()) Arrays.fill(bytes, (byte) 0);
        playlists.clear();
        if (key != null) Arrays.fill(key, (byte) 0);
        key = null;
        grant = null;
        deadline = 0;
        opening = Collections.emptyList();
    }

    /**
     * Stops further work once the viewer has moved to this episode. Returns true when the warmup
     * holds a live grant and its opening segment; otherwise it closes itself and returns false.
     */
    public boolean seal(long now) {
        boolean hit;
        synchronized (this) {
            sealed = true;
            hit = !expired(now) && grant != null && !opening.isEmpty()
                    && segments.containsKey(opening.get(0));
        }
        if (!hit) close();
        return hit;
    }

    /** A short word for the debug log: missing, loading, ready, failed, expired or closed. */
    public synchronized String firstSegmentState(long now) {
        if (closed) return "closed";
        if (expired(now)) return "expired";
        if (!opening.isEmpty() && segments.containsKey(opening.get(0))) return "ready";
        if (running) return "loading";
        return failures > 0 ? "failed" : "missing";
    }

    /** Installs the warmed grant in the new session's runtime; null when there is none to hand over. */
    GuestForwardTransfer.Handoff promote(GuestIdentityRuntime target) throws Exception {
        GuestForwardTransfer current;
        synchronized (this) {
            if (closed || grant == null) return null;
            current = transfer;
        }
        return current == null ? null : current.promote(target);
    }

    /**
     * Hands one warmed playlist or segment over, once, to the session the grant was promoted into.
     * Returns null for any other session, an unknown name, or a lapsed grant.
     */
    byte[] take(ViewerPlayback.Session session, String name, long now) {
        File file;
        synchronized (this) {
            if (expired(now) || !matches(session)) return null;
            byte[] playlist = playlists.remove(name);
            if (playlist != null) return playlist;
            file = segments.remove(name);
        }
        if (file == null) return null;
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception unreadable) {
            return null;
        } finally {
            file.delete();
        }
    }

    /** Hands the warmed key over once, for the matching session and key id. */
    byte[] takeKey(ViewerPlayback.Session session, String keyId, long now) {
        synchronized (this) {
            if (!hasKey(session, now) || !grant.delivery.hlsKeyID.equals(keyId)) return null;
            byte[] value = key;
            key = null;
            return value;
        }
    }

    synchronized boolean hasKey(ViewerPlayback.Session session, long now) {
        return key != null && !expired(now) && matches(session);
    }

    synchronized boolean hasSegment(ViewerPlayback.Session session, String name, long now) {
        return !expired(now) && matches(session) && segments.containsKey(name);
    }

    /** The warmed segment names, for the startup warmup to leave alone. */
    synchronized Set<String> availableSegments(ViewerPlayback.Session session, long now) {
        return expired(now) || !matches(session) ? Collections.emptySet() : new HashSet<>(segments.keySet());
    }

    private boolean matches(ViewerPlayback.Session session) {
        return session != null && grant != null
                && grant.playbackSessionID.equals(session.playbackSessionID)
                && grant.episodeID.equals(session.episodeID)
                && grant.contentVersionID.equals(session.contentVersionID)
                && grant.marketPublishVersionID.equals(session.marketPublishVersionID)
                && grant.delivery.hlsKeyID.equals(session.delivery.hlsKeyID)
                && grant.delivery.manifestUrl.equals(session.delivery.manifestUrl);
    }

    /** Aborts every open request, deletes the stored segments and zeroes what was not taken. */
    @Override
    public void close() {
        GuestForwardTransfer current;
        synchronized (this) {
            if (closed) return;
            closed = true;
            current = transfer;
            transfer = null;
            discardLocked();
        }
        if (current != null) current.close();
        worker.shutdown();
    }
}
