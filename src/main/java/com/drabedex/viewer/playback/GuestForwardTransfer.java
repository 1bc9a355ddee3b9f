/*
 * Holds one episode's playback grant obtained through the forward owner of a GuestIdentityRuntime,
 * and uses it to fetch HLS fragments, keys and playlists. authorize() must run first, because
 * every fetch needs the Session it returns; it also renews the grant's delivery access when little
 * time remains. prepareOutput() obtains a PlaybackOutputPolicy that shortens the deadline the
 * grant is measured against, and promote() hands a copy of the confirmed receipt to another
 * runtime. receipt, refreshKey, outputPolicy and outputRequest are guarded by this object's
 * monitor, and every request that is open is tracked so that close() can abort it from another
 * thread.
 */
package com.drabedex.viewer.playback;

import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.GuestIdentityClient;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.playbackoutput.PlaybackOutputClient;
import com.drabedex.viewer.playbackoutput.PlaybackOutputPolicy;
import com.drabedex.viewer.security.GuestIdentityRuntime;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class GuestForwardTransfer implements AutoCloseable {
    /**
     * Minimum time left before promote() will hand the grant off.
     */
    private static final long START_MARGIN_MS = 4_000L;
    /**
     * 12,000 ms: authorize() and prepareOutput() renew once less than this remains.
     */
    static final long RENEW_AHEAD_MS = START_MARGIN_MS + 8_000L;

    private final GuestIdentityRuntime runtime;
    private final String mounted;
    private final String episode;
    private final String owner;
    /**
     * Fixed for the object's lifetime, so every PLAYBACK_AUTHORIZE this instance sends carries the
     * same idempotency key.
     */
    private final String authorizationKey =
            GuestIdentityProtocol.random("PSK");
    /**
     * Requests currently open; close() closes each one to abort it.
     */
    private final Set<GuestIdentityClient> requests = new HashSet<>();
    private JsonObject receipt;
    /**
     * Non-null while a refresh has been started but not confirmed; a retry reuses it, a success
     * clears it, and promote() refuses while it is set.
     */
    private String refreshKey;
    private PlaybackOutputClient outputRequest;
    private PlaybackOutputPolicy outputPolicy;
    private volatile boolean closed;

    GuestForwardTransfer(
            GuestIdentityRuntime runtime,
            String mounted,
            String episode) throws Exception {
        this.runtime = runtime;
        this.mounted = mounted;
        this.episode = episode;
        owner = runtime.forwardOwner();
    }

    /**
     * Registration happens after the request is built, so closed is checked again under the lock;
     * a close() that ran in between would otherwise leave this request unclosed.
     */
    private GuestIdentityClient open(String token) throws Exception {
        GuestIdentityClient request = runtime.forwardRequest(
                mounted, owner, token, () -> !closed);
        synchronized (this) {
            if (closed) {
                request.close();
                throw new IOException("Prepared playback retired");
            }
            requests.add(request);
            return request;
        }
    }

    private void release(GuestIdentityClient request) {
        synchronized (this) {
            requests.remove(request);
        }
        request.close();
    }

    /**
     * The first call authorizes over the network; later calls reuse the stored receipt and refresh
     * it only when forced, when a refresh is pending, or when the remaining budget is 12,000 ms or
     * less.
     */
    ViewerPlayback.Session authorize(boolean force) throws Exception {
        JsonObject stored;
        synchronized (this) {
            stored = receipt;
        }
        if (stored == null) {
            GuestIdentityClient request = open(null);
            try {
                stored = request.executeAction("PLAYBACK_AUTHORIZE",
                        GuestIdentityProtocol.object(
                                "episode_id", episode,
                                "drm_type", "HLS_AES_128",
                                "idempotency_key", authorizationKey));
            } finally {
                release(request);
            }
        }
        ViewerPlayback.Session grant =
                GuestIdentityProtocol.session(stored);
        // A grant for another episode, or one that is not a free, active HLS_AES_128 grant, is
        // rejected before it is stored.
        if (!episode.equals(grant.episodeID)
                || !"FREE".equals(grant.entitlementType)
                || !"ACTIVE".equals(grant.status)
                || !"HLS_AES_128".equals(grant.drmType)) {
            throw new IOException("Unexpected forward grant");
        }
        String keyToSend;
        synchronized (this) {
            // The first stored receipt wins: if another thread stored a different one meanwhile,
            // that one is adopted so every caller works on a single session.
            if (receipt == null) {
                receipt = stored;
            } else if (receipt != stored) {
                stored = receipt;
                grant = GuestIdentityProtocol.session(stored);
            }
            long now = SystemClock.elapsedRealtime();
            // Without a policy, the budget is the earlier of the delivery and access expiries
            // minus the wall clock. With a policy it is measured on elapsedRealtime; for example,
            // a deadline 20,000 ms ahead passes, while 10,000 ms triggers a refresh.
            long budget = outputPolicy == null
                    ? Math.min(grant.delivery.expiresAtMillis,
                    grant.delivery.access.expiresAtMillis)
                    - System.currentTimeMillis()
                    : deadline(grant, outputPolicy, now) - now;
            if (!force && refreshKey == null
                    && budget > RENEW_AHEAD_MS) {
                return grant;
            }
            if (refreshKey == null) {
                // The key is kept when the refresh fails, so the next attempt repeats the same
                // request.
                refreshKey = GuestIdentityProtocol.random("GCK");
            }
            keyToSend = refreshKey;
        }
        GuestIdentityClient request = open(
                grant.delivery.access.playbackToken);
        try {
            JsonObject refreshed = request.executeAction(
                    "PLAYBACK_REFRESH",
                    GuestIdentityProtocol.object(
                            "playback_session_id",
                            grant.playbackSessionID,
                            "idempotency_key", keyToSend));
            // A refresh must keep the session ID and its expiry; only delivery and playback_access
            // are replaced, in a copy of the stored receipt.
            if (!grant.playbackSessionID.equals(GuestIdentityProtocol.text(
                    refreshed, "playback_session_id"))
                    || !grant.expiresAt.equals(GuestIdentityProtocol.text(
                    refreshed, "expires_at"))) {
                throw new IOException("Forward refresh changed PBS");
            }
            JsonObject updated = stored.deepCopy();
            updated.add("delivery", refreshed.get("delivery"));
            updated.add("playback_access", refreshed.get("playback_access"));
            grant = GuestIdentityProtocol.session(updated);
            synchronized (this) {
                // Clearing refreshKey marks the refresh as confirmed, which lets promote()
                // proceed.
                receipt = updated;
                refreshKey = null;
            }
        } finally {
            release(request);
        }
        return grant;
    }

    /**
     * The fragment is accepted up to 64 MiB plus 16 bytes, written as received, and the buffer is
     * zeroed even when the write fails.
     */
    void download(
            ViewerPlayback.Session grant,
            String name,
            RandomAccessFile output) throws Exception {
        GuestIdentityClient request = open(
                grant.delivery.access.playbackToken);
        JsonObject body = GuestIdentityProtocol.object(
                "playback_session_id", grant.playbackSessionID,
                "name", name);
        try {
            byte[] encrypted = request.downloadHlsFragment(
                    body, 64 * 1024 * 1024 + 16, null, null);
            try {
                output.write(encrypted);
            } finally {
                Arrays.fill(encrypted, (byte) 0);
            }
        } finally {
            release(request);
        }
    }

    /**
     * Fetches the HLS key named by the grant's delivery and returns the decoded key bytes.
     */
    byte[] readKey(ViewerPlayback.Session grant) throws Exception {
        GuestIdentityClient request = open(
                grant.delivery.access.playbackToken);
        try {
            JsonObject body = GuestIdentityProtocol.object(
                    "playback_session_id", grant.playbackSessionID,
                    "key_id", grant.delivery.hlsKeyID);
            return GuestIdentityRuntime.decodeHlsKey(
                    request.executeAction("HLS_KEY", body));
        } finally {
            release(request);
        }
    }

    /**
     * action is sent as the playlist name; a decoded playlist over 262,144 bytes is zeroed and
     * rejected.
     */
    byte[] playlist(
            ViewerPlayback.Session grant,
            String action) throws Exception {
        GuestIdentityClient request = open(
                grant.delivery.access.playbackToken);
        try {
            JsonObject body = GuestIdentityProtocol.object(
                    "playback_session_id", grant.playbackSessionID,
                    "name", action);
            byte[] data = Base64.decode(GuestIdentityProtocol.text(
                    request.executeAction("HLS_MEDIA", body),
                    "data_base64"), Base64.DEFAULT);
            if (data.length > 256 * 1024) {
                Arrays.fill(data, (byte) 0);
                throw new IOException("Oversized playlist");
            }
            return data;
        } finally {
            release(request);
        }
    }

    /**
     * Returns 0 when there is no policy or the clock capture fails. Callers compare it with
     * elapsedRealtime, so 0 always counts as expired. The access expiry is capped by the delivery
     * expiry before it is passed on.
     */
    static long deadline(
            ViewerPlayback.Session grant,
            PlaybackOutputPolicy policy,
            long now) {
        if (policy == null) return 0;
        try {
            return ProtectedMediaSource.ServerClock.capture(
                            grant.playbackSessionID, policy)
                    .deadline(Math.min(grant.delivery.access.expiresAtMillis,
                                    grant.delivery.expiresAtMillis),
                            grant.delivery.expiresAtMillis,
                            grant.expiresAtMillis, now, 0, 0);
        } catch (IOException ignored) {
            return 0;
        }
    }

    /**
     * A policy whose deadline is more than 12,000 ms away is reused; otherwise it is dropped and a
     * new one is requested.
     */
    long prepareOutput(ViewerPlayback.Session grant) throws Exception {
        long now = SystemClock.elapsedRealtime();
        synchronized (this) {
            long existing = deadline(grant, outputPolicy, now);
            if (existing > now + RENEW_AHEAD_MS) return existing;
            outputPolicy = null;
        }
        PlaybackOutputClient.GuestCapture capture =
                runtime.forwardOutputCapture(
                mounted, owner, grant.delivery.access.playbackToken);
        try (PlaybackOutputClient request = new PlaybackOutputClient(
                BuildConfig.CATALOG_API_BASE_URL, () -> {
            if (closed) throw new IOException("Prepared output retired");
        })) {
            synchronized (this) {
                if (closed) {
                    throw new IOException("Prepared output retired");
                }
                // Published so that close() can close an output request that is still running.
                outputRequest = request;
            }
            try {
                PlaybackOutputPolicy value =
                        request.guest(capture, grant.playbackSessionID);
                synchronized (this) {
                    // A close() during the fetch discards the new policy instead of storing it.
                    if (closed) {
                        throw new IOException("Prepared output retired");
                    }
                    outputPolicy = value;
                    return deadline(grant, value,
                            SystemClock.elapsedRealtime());
                }
            } finally {
                synchronized (this) {
                    outputRequest = null;
                }
            }
        }
    }

    /**
     * The receipt the target runtime stored, paired with the output policy that was in force when
     * the handoff was made.
     */
    static final class Handoff {
        final JsonObject receipt;
        final PlaybackOutputPolicy policy;

        Handoff(JsonObject receipt, PlaybackOutputPolicy policy) {
            this.receipt = receipt;
            this.policy = policy;
        }
    }

    /**
     * Returns null while a refresh is unconfirmed, when there is no receipt, or when 4,000 ms or
     * less remains. With no output policy the deadline is 0, so the handoff also fails then.
     */
    Handoff promote(
            GuestIdentityRuntime target) throws Exception {
        JsonObject saved;
        PlaybackOutputPolicy savedPolicy;
        synchronized (this) {
            if (refreshKey != null || receipt == null) {
                if (BuildConfig.DEBUG) {
                    Log.i("GuestPlaybackQoE",
                            "forward_handoff_unavailable=unconfirmed");
                }
                return null;
            }
            long now = SystemClock.elapsedRealtime();
            if (deadline(GuestIdentityProtocol.session(receipt),
                    outputPolicy, now) - now <= START_MARGIN_MS) {
                if (BuildConfig.DEBUG) {
                    Log.i("GuestPlaybackQoE",
                            "forward_handoff_unavailable=deadline");
                }
                return null;
            }
            // The copy is taken under the lock, so installForwardPlayback runs outside it on a
            // snapshot.
            saved = receipt.deepCopy();
            savedPolicy = outputPolicy;
        }
        JsonObject stored = target.installForwardPlayback(
                episode, owner, saved);
        return stored == null ? null : new Handoff(stored, savedPolicy);
    }

    /**
     * Snapshots under the lock and closes outside it; closed is set first, so open() and
     * prepareOutput() refuse anything that starts later.
     */
    @Override
    public void close() {
        PlaybackOutputClient output;
        GuestIdentityClient[] active;
        synchronized (this) {
            closed = true;
            output = outputRequest;
            active = requests.toArray(new GuestIdentityClient[0]);
        }
        if (output != null) output.close();
        for (GuestIdentityClient request : active) request.close();
    }
}
