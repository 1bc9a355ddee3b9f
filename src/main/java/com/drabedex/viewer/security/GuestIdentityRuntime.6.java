package com.drabedex.viewer.security;

import android.util.Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.GuestIdentityClient;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.playback.HlsAesPlaylist;
import com.drabedex.viewer.playback.HlsSegmentPrefetch;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Serves HLS playlists, segments, keys and progress for the installed playback session. Every read
 * is tied to the journal snapshot current when it began. retireHlsFragments permanently stops all
 * of them and closes their transports.
 */
public final class GuestIdentityRuntime implements AutoCloseable {
    public interface StartupHlsReader {
        byte[] read(String name) throws Exception;
    }

    public interface StartupHlsKeyReader {
        byte[] read(String keyId) throws Exception;
    }

    public interface StartupProgressReader {
        JsonObject read() throws Exception;
    }

    private volatile boolean closed;
    private final Object stateLock = new Object();
    private final AtomicReference<GuestIdentityClient> hlsFragment = new AtomicReference<>();
    private final AtomicReference<GuestIdentityClient> nextHlsPrefetch = new AtomicReference<>();
    private final Set<GuestIdentityClient> hlsPrefetch = ConcurrentHashMap.newKeySet();
    private final Set<GuestIdentityClient> hlsRequests = ConcurrentHashMap.newKeySet();
    private final Set<HlsSegmentPrefetch.Cancellation> hlsPrefetchOpening = ConcurrentHashMap.newKeySet();
    private final Set<GuestIdentityClient> startupHlsRequests = ConcurrentHashMap.newKeySet();
    private final AtomicInteger hlsControlPending = new AtomicInteger();
    private final Object accessSignal = new Object();
    private final GuestIdentityJournal journal;
    private volatile GuestIdentityJournal.Snapshot snapshot;
    private volatile boolean hlsFragmentsRetired;

    /**
     * Only HLS_KEY and HLS_MEDIA are accepted. A failed transport call is retried with a freshly
     * read access token until retry throws, or until the thread is interrupted, the runtime is
     * closed or the fragments are retired.
     */
    public byte[] hls(final String pbs, String action, String remoteName) throws Exception {
        final boolean keyAction = "HLS_KEY".equals(action);
        if (!keyAction && !"HLS_MEDIA".equals(action)) throw new IOException("HLS action unavailable");
        JsonObject body = GuestIdentityProtocol.object("playback_session_id", pbs, keyAction ? "key_id" : "name", remoteName);
        // Media names ending in .ts take the fragment path instead. That path also requires a
        // mounted MAY_PLAY session and allows one foreground transfer at a time. The limit equals
        // the media cap in decodeHls.
        if (!keyAction && remoteName != null && remoteName.endsWith(".ts")) return readHlsFragment(pbs, body, null, 67108880);
        HlsReadRetry retry = new HlsReadRetry();
        while (true) {
            final String attemptedAccess;
            GuestIdentityJournal.Snapshot attemptedOwner;
            GuestIdentityClient client;
            // Token, owner snapshot and client are taken together under stateLock, so they all
            // come from the same installed playback.
            synchronized (stateLock) {
                JsonObject playback = hlsPlayback(pbs);
                attemptedAccess = GuestIdentityProtocol.text(playback.getAsJsonObject("playback_access"), "token");
                retry.checkAccess(attemptedAccess);
                attemptedOwner = snapshot;
                client = client(attemptedAccess, () -> currentHlsOwner(attemptedOwner));
            }
            // Registering here lets retireHlsFragments close this transport while the call is
            // blocked.
            hlsRequests.add(client);
            try (GuestIdentityClient transport = client) {
                // The flag is checked only after registering. A retirement that ran before the add
                // would otherwise leave this client unclosed.
                if (hlsFragmentsRetired) throw new IOException("HLS source retired");
                JsonObject result = transport.executeAction(action, body);
                byte[] out = decodeHls(result, keyAction);
                try {
                    // Ownership is checked again after the data arrives. If the owner retired
                    // meanwhile, the decoded bytes (possibly key material) are zeroed before
                    // rethrowing.
                    currentHlsOwner(attemptedOwner);
                    return out;
                } catch (Exception retired) {
                    Arrays.fill(out, (byte) 0);
                    throw retired;
                }
            } catch (GuestIdentityClient.Failure failure) {
                if (Thread.currentThread().isInterrupted() || hlsFragmentsRetired || closed) throw failure;
                retry.record(failure, attemptedAccess);
                // Only an access rotation failure waits for a new token. Other failures loop
                // straight back.
                if (HlsReadRetry.isAccessRotationFailure(failure)) awaitAccessRotation(pbs, attemptedAccess);
            } finally {
                hlsRequests.remove(client);
            }
        }
    }

    /**
     * Rejects any installed playback whose drm_type is not HLS_AES_128. Taking stateLock again is
     * fine because Java monitors are reentrant.
     */
    private JsonObject hlsPlayback(String pbs) throws Exception {
        synchronized (stateLock) {
            JsonObject playback = installedPlayback(pbs);
            if (!"HLS_AES_128".equals(GuestIdentityProtocol.text(playback, "drm_type"))) throw new IOException("HLS source unavailable");
            return playback;
        }
    }

    public byte[] prefetchHlsFragment(String pbs, String name, int startupHlsBufferRemainingBytes, HlsSegmentPrefetch.Cancellation prefetch) throws Exception {
        // A null return means an HLS control operation is pending, not that the fragment is empty.
        if (!HlsAesPlaylist.isVideoSegment(name)) throw new IOException("HLS video source unavailable");
        if (hlsControlPending.get() != 0) return null;
        JsonObject body = GuestIdentityProtocol.object(
            "playback_session_id", pbs,
            "name", name
        );
        return readHlsFragment(pbs, body, prefetch, startupHlsBufferRemainingBytes);
    }

    /**
     * The session must still equal the installed playback field for field. The returned reader
     * accepts only video segments, variants, the three fixed playlists and
     * subtitle-NNNNN.m3u8/.vtt names.
     */
    public synchronized StartupHlsReader startupHlsReader(JsonObject session) throws Exception {
        current();
        final String pbs = GuestIdentityProtocol.text(session, "playback_session_id");
        JsonObject playback = hlsPlayback(pbs);
        if (!playback.equals(session) || hlsFragmentsRetired) throw new IOException("Original startup source changed");
        return remoteName -> {
            boolean startupVideoSegment = HlsAesPlaylist.isVideoSegment(remoteName);
            boolean startupSubtitle = remoteName != null && remoteName.matches("subtitle-[0-9]{5}\\.(?:m3u8|vtt)");
            if (!startupVideoSegment && !startupSubtitle && !"index.m3u8".equals(remoteName) && !"master.m3u8".equals(remoteName) && !"video.m3u8".equals(remoteName) && !HlsAesPlaylist.isVariant(remoteName)) throw new IOException("Invalid startup object");
            HlsReadRetry retry = new HlsReadRetry();
            while (true) {
                final String attemptedAccess;
                GuestIdentityJournal.Snapshot attemptedOwner;
                GuestIdentityClient client;
                synchronized (stateLock) {
                    if (hlsFragmentsRetired) throw new IOException("Startup source retired");
                    JsonObject current = hlsPlayback(pbs);
                    attemptedAccess = GuestIdentityProtocol.text(current.getAsJsonObject("playback_access"), "token");
                    retry.checkAccess(attemptedAccess);
                    attemptedOwner = snapshot;
                    // Unlike hls, ownership is checked before a client is opened, so a retired
                    // owner costs no request.
                    currentHlsOwner(attemptedOwner);
                    client = client(attemptedAccess, () -> currentHlsOwner(attemptedOwner));
                }
                startupHlsRequests.add(client);
                try {
                    if (hlsFragmentsRetired) throw new IOException("Startup source retired");
                    JsonObject body = GuestIdentityProtocol.object("playback_session_id", pbs, "name", remoteName);
                    byte[] bytes;
                    if (startupVideoSegment) {
                        // Startup video segments are capped at 2097152 bytes and get no prefetch
                        // callbacks.
                        bytes = client.downloadHlsFragment(body, 2097152, null, null);
                    } else {
                        bytes = decodeHls(client.executeAction("HLS_MEDIA", body), false);
                        // Subtitles may reach 4194304 bytes and playlists 262144. The limit is
                        // applied after decoding, and oversized data is zeroed.
                        int limit = remoteName.endsWith(".vtt") ? 4194304 : 262144;
                        if (bytes.length > limit) {
                            Arrays.fill(bytes, (byte) 0);
                            throw new IOException("Startup playlist bound");
                        }
                    }
                    try {
                        currentHlsOwner(attemptedOwner);
                        return bytes;
                    } catch (Exception retired) {
                        Arrays.fill(bytes, (byte) 0);
                        throw retired;
                    }
                } catch (GuestIdentityClient.Failure failure) {
                    if (Thread.currentThread().isInterrupted() || hlsFragmentsRetired || closed) throw failure;
                    retry.record(failure, attemptedAccess);
                    if (HlsReadRetry.isAccessRotationFailure(failure)) awaitAccessRotation(pbs, attemptedAccess);
                } finally {
                    startupHlsRequests.remove(client);
                    // There is no try-with-resources here, so the client is closed explicitly on
                    // every path, retries included.
                    client.close();
                }
            }
        };
    }

    /**
     * The key id, owner snapshot and token are fixed when the reader is created. Each call makes
     * exactly one attempt with that token, so after a rotation it fails rather than retries.
     */
    public synchronized StartupHlsKeyReader startupHlsKeyReader(JsonObject session) throws Exception {
        current();
        final String pbs = GuestIdentityProtocol.text(session, "playback_session_id");
        JsonObject playback = hlsPlayback(pbs);
        if (!playback.equals(session) || hlsFragmentsRetired) throw new IOException("Original startup source changed");
        JsonObject delivery = playback.getAsJsonObject("delivery");
        final String startupKeyId = GuestIdentityProtocol.text(delivery, "hls_key_id");
        final GuestIdentityJournal.Snapshot owner = snapshot;
        final String startupAccess = GuestIdentityProtocol.text(playback.getAsJsonObject("playback_access"), "token");
        return keyId -> {
            // Only the key id named in the delivery at creation time may be fetched.
            if (!startupKeyId.equals(keyId)) throw new IOException("Invalid startup key");
            currentHlsOwner(owner);
            try (GuestIdentityClient transport = client(startupAccess, () -> currentHlsOwner(owner))) {
                startupHlsRequests.add(transport);
                try {
                    if (hlsFragmentsRetired) throw new IOException("Startup source retired");
                    JsonObject body = GuestIdentityProtocol.object("playback_session_id", pbs, "key_id", keyId);
                    byte[] key = decodeHls(transport.executeAction("HLS_KEY", body), true);
                    try {
                        currentHlsOwner(owner);
                        return key;
                    } catch (Exception retired) {
                        Arrays.fill(key, (byte) 0);
                        throw retired;
                    }
                } finally {
                    startupHlsRequests.remove(transport);
                }
            }
        };
    }

    /**
     * The body is validated once, against the PLAYBACK_PROGRESS request schema, at creation. This
     * uses installedPlayback, so any drm_type is accepted.
     */
    public synchronized StartupProgressReader startupProgressReader(JsonObject session, JsonElement localCandidate) throws Exception {
        current();
        final String pbs = GuestIdentityProtocol.text(session, "playback_session_id");
        final JsonObject original = installedPlayback(pbs);
        if (!original.equals(session) || hlsFragmentsRetired) throw new IOException("Original progress source changed");
        final JsonObject body = GuestIdentityProtocol.object("playback_session_id", pbs, "local_candidate", localCandidate);
        GuestIdentityProtocol.validate(GuestIdentityProtocol.action("PLAYBACK_PROGRESS").request, body);
        final GuestIdentityJournal.Snapshot owner = snapshot;
        final String access = GuestIdentityProtocol.text(original.getAsJsonObject("playback_access"), "token");
        return () -> {
            currentHlsOwner(owner);
            try (GuestIdentityClient transport = client(access, () -> currentHlsOwner(owner))) {
                startupHlsRequests.add(transport);
                try {
                    if (hlsFragmentsRetired) throw new IOException("Original progress source retired");
                    JsonObject result = transport.executeAction("PLAYBACK_PROGRESS", body);
                    currentHlsOwner(owner);
                    return result;
                } finally {
                    startupHlsRequests.remove(transport);
                }
            }
        };
    }

    public JsonObject prefetchNextHls(String pbs, String successorId, int segmentIndex, HlsSegmentPrefetch.Cancellation prefetch) throws Exception {
        if (hlsControlPending.get() != 0) return null;
        GuestIdentityClient client;
        // The client is built under this instance's monitor. hlsPlayback takes stateLock inside
        // it.
        synchronized (this) {
            JsonObject playback = hlsPlayback(pbs);
            checkMountedHlsPlayback(pbs);
            GuestIdentityJournal.Snapshot owner = snapshot;
            client = client(GuestIdentityProtocol.text(playback.getAsJsonObject("playback_access"), "token"), () -> currentHlsOwner(owner));
        }
        try {
            try (GuestIdentityClient transport = client) {
                // Only one next-episode prefetch may run at a time. A losing call still closes its
                // own client when the try block exits.
                if (!nextHlsPrefetch.compareAndSet(null, transport) || hlsFragmentsRetired) {
                    throw new IOException("HLS source retired or busy");
                }
                prefetch.attach(transport::close);
                // While the prefetch is in hlsPrefetchOpening, beginHlsControl cancels it, which
                // closes the transport.
                hlsPrefetchOpening.add(prefetch);
                GuestIdentityClient.PendingResponse pending;
                try {
                    // This is checked again after registering, so a beginHlsControl that ran just
                    // before the add still stops the open.
                    if (hlsControlPending.get() != 0) return null;
                    pending = transport.openNextHls(GuestIdentityProtocol.object(
                        "playback_session_id", pbs,
                        "next_episode_id", successorId,
                        "segment_index", segmentIndex
                    ));
                } finally {
                    hlsPrefetchOpening.remove(prefetch);
                }
                try (GuestIdentityClient.PendingResponse response = pending) {
                    JsonObject result = response.read();
                    // The response is discarded if the media owner or the mount changed while it
                    // was being read.
                    currentMediaRead();
                    checkMountedHlsPlayback(pbs);
                    return result;
                }
            }
        } finally {
            // The slot is cleared only if this call owns it. A call that lost at the busy check
            // must not clear the winner's slot.
            nextHlsPrefetch.compareAndSet(client, null);
        }
    }

    /**
     * Calls may nest. Prefetches return null until every begin is matched by an endHlsControl.
     */
    public void beginHlsControl() {
        hlsControlPending.incrementAndGet();
        for (HlsSegmentPrefetch.Cancellation opening : hlsPrefetchOpening) opening.cancel();
    }

    public void endHlsControl() {
        hlsControlPending.decrementAndGet();
    }

    private byte[] readHlsFragment(String pbs, JsonObject body, HlsSegmentPrefetch.Cancellation prefetch, int startupHlsBufferRemainingBytes) throws Exception {
        HlsReadRetry retry = new HlsReadRetry();
        while (true) {
            GuestIdentityClient client;
            final String attemptedAccess;
            synchronized (stateLock) {
                JsonObject playback = hlsPlayback(pbs);
                checkMountedHlsPlayback(pbs);
                attemptedAccess = GuestIdentityProtocol.text(playback.getAsJsonObject("playback_access"), "token");
                retry.checkAccess(attemptedAccess);
                GuestIdentityJournal.Snapshot attemptedOwner = snapshot;
                client = client(attemptedAccess, () -> currentHlsOwner(attemptedOwner));
            }
            try {
                byte[] bytes = readHlsFragment(body, pbs, prefetch, startupHlsBufferRemainingBytes, client);
                if (BuildConfig.DEBUG && !retry.rejectedAccesses.isEmpty()) Log.i("GuestHlsDownload", "foreground_access_rotations=" + retry.rejectedAccesses.size());
                return bytes;
            } catch (GuestIdentityClient.Failure failure) {
                // A cancelled prefetch is never retried.
                if ((prefetch != null && prefetch.cancelled()) || Thread.currentThread().isInterrupted() || hlsFragmentsRetired || closed) throw failure;
                retry.record(failure, attemptedAccess);
                if (HlsReadRetry.isAccessRotationFailure(failure)) awaitAccessRotation(pbs, attemptedAccess);
            }
        }
    }

    /**
     * Foreground reads hold the single hlsFragment slot. Prefetches may run concurrently and are
     * tracked in hlsPrefetch.
     */
    private byte[] readHlsFragment(JsonObject body, String pbs, HlsSegmentPrefetch.Cancellation prefetch, int startupHlsBufferRemainingBytes, GuestIdentityClient client) throws Exception {
        try (GuestIdentityClient transport = client) {
            if (prefetch != null) {
                hlsPrefetch.add(transport);
                prefetch.attach(transport::close);
                hlsPrefetchOpening.add(prefetch);
            } else if (!hlsFragment.compareAndSet(null, transport)) {
                throw new IOException("Foreground HLS source busy");
            }
            if (hlsFragmentsRetired) throw new IOException("HLS source retired");
            // Only prefetches yield to a pending control operation. Foreground reads carry on.
            if (prefetch != null && hlsControlPending.get() != 0) return null;
            byte[] bytes = transport.downloadHlsFragment(
                body,
                startupHlsBufferRemainingBytes,
                prefetch == null ? null : () -> hlsPrefetchOpening.remove(prefetch),
                prefetch == null ? null : prefetch::nearingCompletion
            );
            try {
                currentMediaRead();
                checkMountedHlsPlayback(pbs);
                return bytes;
            } catch (Exception retired) {
                Arrays.fill(bytes, (byte) 0);
                throw retired;
            }
        } finally {
            // When the busy check failed, the slot holds another client, so this compareAndSet
            // does nothing.
            if (prefetch == null) hlsFragment.compareAndSet(client, null);
            else {
                hlsPrefetchOpening.remove(prefetch);
                hlsPrefetch.remove(client);
            }
        }
    }

    private void currentHlsOwner(GuestIdentityJournal.Snapshot attempt) throws Exception {
        // Membership is checked on both sides of the journal query, so a change during the query
        // is still caught.
        checkMember();
        if (hlsFragmentsRetired || !journal.currentReadOnlyQuery(attempt)) throw new IOException("Original HLS owner retired");
        checkMember();
    }

    private void checkMountedHlsPlayback(String pbs) throws IOException {
        synchronized (stateLock) {
            // Playback is mounted only while the identity's playback_retirement is MAY_PLAY for
            // this same session id.
            JsonObject current = identity();
            JsonObject retirement = current == null ? null : current.getAsJsonObject("playback_retirement");
            if (hlsFragmentsRetired || retirement == null || !"MAY_PLAY".equals(GuestIdentityProtocol.text(retirement, "state")) || !pbs.equals(GuestIdentityProtocol.text(retirement, "playback_session_id"))) throw new IOException("Original mounted HLS source retired");
        }
    }

    public static byte[] decodeHlsKey(JsonObject result) throws IOException {
        // The decode limit and the length check both require exactly 16 bytes. A wrong-length
        // result is zeroed before failing.
        byte[] key = CanonicalMediaBase64.decode(GuestIdentityProtocol.text(result, "data_base64"), 16);
        if (key.length != 16) {
            Arrays.fill(key, (byte) 0);
            throw new IOException("HLS key unavailable");
        }
        return key;
    }

    private static byte[] decodeHls(JsonObject result, boolean key) throws IOException {
        return key ? decodeHlsKey(result) : CanonicalMediaBase64.decode(GuestIdentityProtocol.text(result, "data_base64"), 67108880);
    }

    public void retireHlsFragments() {
        // The flag is set first. Readers that register afterwards fail their post-registration
        // check, and those already registered are closed below. Nothing shown ever resets it.
        hlsFragmentsRetired = true;
        synchronized (accessSignal) {
            // This wakes threads waiting on accessSignal so they can see the retirement.
            accessSignal.notifyAll();
        }
        for (GuestIdentityClient request : startupHlsRequests) request.close();
        for (GuestIdentityClient request : hlsRequests) request.close();
        GuestIdentityClient active = hlsFragment.get();
        if (active != null) active.close();
        for (GuestIdentityClient request : hlsPrefetch) request.close();
        GuestIdentityClient pending = nextHlsPrefetch.get();
        if (pending != null) pending.close();
    }
}
