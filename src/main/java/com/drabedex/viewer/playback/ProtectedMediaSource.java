/*
 * Builds Media3 sources for protected playback. They stay usable only while a Grant is active and
 * its owner fence reports it current. A Grant holds the current Snapshot of delivery credentials
 * and an elapsed-time deadline; a refresh can extend the deadline only under the ServerClock
 * rules. DASH requests go through PrivateSource, which adds the signed cookie header and checks
 * every response header and byte count. First-party HLS requests go through FirstPartyHlsSource,
 * which loads whole objects and validates them before serving them. Any failed check ends in a
 * generic IOException, and loads are never retried.
 */
package com.drabedex.viewer.playback;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.DefaultDashChunkSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.playbackoutput.PlaybackOutputPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class ProtectedMediaSource {
    /**
     * Carries a stage tag naming which check failed, while keeping the same message text as
     * unavailable(), so callers see one message whatever the cause.
     */
    static final class SourceFailure extends IOException {
        final String stage;
        SourceFailure(String stage, Throwable cause) { super("Protected playback unavailable", cause); this.stage = stage; }
    }

    /**
     * Returns true while the caller that owns this playback still holds the current pairing;
     * throwing or returning false makes fence() reject with a different stage.
     */
    public interface PairFence { boolean current() throws Exception; }

    /**
     * take returns the cached bytes for a playlist or segment name, or null on a miss. owns is
     * passed to the prefetch worker as its predicate for names the cache already holds.
     */
    public interface HlsOpeningCache {
        byte[] take(String name);
        default boolean owns(String name) { return false; }
    }

    /**
     * Fetches one named HLS object in full; open() treats a null or empty result as a failure.
     */
    public interface HlsMediaFetcher { byte[] fetch(String file) throws IOException; }

    /**
     * Converts server-side expiry times into local elapsed-realtime deadlines, so wall-clock
     * changes on the device cannot stretch a lease.
     */
    static final class ServerClock {
        final long receivedElapsed;
        final long upperAtReceipt;
        final long policyExpiry;

        /**
         * A null policy is rejected before the constructor runs, so the constructor can read its
         * fields directly.
         */
        static ServerClock capture(String sessionID, PlaybackOutputPolicy policy) throws IOException {
            if (policy == null) throw unavailable();
            return new ServerClock(sessionID, policy.playbackSessionID, policy.serverAt, policy.expiresAt,
                policy.receivedElapsed, policy.leaseMillis);
        }

        /**
         * The session IDs must match, and any overflow in the arithmetic becomes the generic
         * failure through the ArithmeticException catch.
         */
        ServerClock(String sessionID, String policySession, long serverAt, long policyExpiry,
                    long receivedElapsed, long leaseMillis) throws IOException {
            try {
                if (sessionID == null || sessionID.isEmpty() || !sessionID.equals(policySession)
                        || serverAt <= 0 || receivedElapsed < 0) throw unavailable();
                // The policy's full lease is expiry minus server time. It must be positive and at
                // most 600_000 ms; the remaining leaseMillis cannot exceed it.
                long originalLease = Math.subtractExact(policyExpiry, serverAt);
                if (originalLease <= 0 || originalLease > 600_000L
                        || leaseMillis <= 0 || leaseMillis > originalLease) throw unavailable();
                // Expiry minus the remaining lease is the server time when the policy was
                // received. Example: expiresAt 61000 and leaseMillis 60000 give 1000, so
                // upperAtReceipt is 1002.
                long expectedExpiry = Math.subtractExact(policyExpiry, leaseMillis);
                // The extra 2 ms makes this an upper bound on server time, so leases computed from
                // it come out slightly short rather than long.
                this.upperAtReceipt = Math.addExact(expectedExpiry, 2L);
                this.receivedElapsed = receivedElapsed;
                this.policyExpiry = policyExpiry;
            } catch (ArithmeticException rejected) { throw unavailable(); }
        }

        /**
         * Returns the elapsed-realtime instant when a grant stops being usable. Expiries must be
         * ordered grant ≤ delivery ≤ session, and time must not run backwards from receipt.
         */
        long deadline(long grantExpiry, long deliveryExpiry, long sessionExpiry, long nowElapsed,
                      long previousExpiry, long previousDeadline) throws IOException {
            try {
                if (grantExpiry <= 0 || grantExpiry > deliveryExpiry || deliveryExpiry > sessionExpiry
                        || nowElapsed < receivedElapsed) throw unavailable();
                // Projects server time forward by elapsed time. With upperAtReceipt 1002,
                // receivedElapsed 5000 and nowElapsed 8000, upperNow is 4002.
                long upperNow = Math.addExact(upperAtReceipt, Math.subtractExact(nowElapsed, receivedElapsed));
                long grantLease = Math.subtractExact(grantExpiry, upperNow);
                long policyLease = Math.subtractExact(policyExpiry, upperNow);
                // Continuing the example, a grantExpiry of 20002 gives grantLease 16000, within
                // the 30_000 ms cap. A policyExpiry of 61000 gives policyLease 56998. The deadline
                // is 8000 + 16000 = 24000.
                if (grantLease <= 0 || grantLease > 30_000L || policyLease <= 0) throw unavailable();
                long deadline = Math.addExact(nowElapsed, Math.min(grantLease, policyLease));
                // Zero for both means there is no earlier snapshot. A mix of zero and non-zero, or
                // negative values, is rejected.
                if (previousExpiry != 0 || previousDeadline != 0) {
                    if (previousExpiry <= 0 || previousDeadline <= 0) throw unavailable();
                    // A refresh that does not raise the greatest expiry cannot extend the
                    // deadline: the old deadline caps the new one and must itself still lie in the
                    // future.
                    if (grantExpiry <= previousExpiry) {
                        if (previousDeadline <= nowElapsed) throw unavailable();
                        deadline = Math.min(deadline, previousDeadline);
                    }
                }
                return deadline;
            } catch (ArithmeticException rejected) { throw unavailable(); }
        }
    }

    /**
     * An immutable view of one delivery's credentials. It holds the Cookie header, the allowed URL
     * prefix, the deadline, and the greatest grant expiry seen so far, which feeds the next
     * refresh.
     */
    private static final class Snapshot {
        final String cookie; final URI prefix; final String path; final long deadline; final long greatestExpiry;
        final ServerClock serverClock;
        /**
         * Every failure inside, including JSON shape errors and missing keys, is turned into the
         * generic unavailable() by the outer catch.
         */
        Snapshot(ViewerPlayback.Delivery delivery, long expiresAt, ServerClock serverClock, Snapshot previous)
                throws IOException {
            try {
                Map<String, String> cookies = delivery.cookies;
                // AES-128 HLS deliveries carry no cookies. They need a server clock and an access
                // value, and they get a deadline only.
                if ("HLS_AES_128".equals(delivery.protectionType)) {
                    if (!cookies.isEmpty() || serverClock == null || delivery.access == null) throw unavailable();
                    long expires = delivery.expiresAtMillis;
                    this.deadline = serverClock.deadline(expires, expires, expiresAt,
                        SystemClock.elapsedRealtime(), previous == null ? 0 : previous.greatestExpiry,
                        previous == null ? 0 : previous.deadline);
                    // Keeps the highest expiry across refreshes, so a later delivery with an older
                    // grant cannot bring the deadline check in ServerClock back to a lower
                    // baseline.
                    this.greatestExpiry = previous == null ? expires : Math.max(expires, previous.greatestExpiry);
                    this.serverClock = serverClock;
                    // With a null prefix, contains() returns false for every URI. Cookie-based
                    // PrivateSource requests are therefore refused under this kind of snapshot.
                    this.cookie = ""; this.prefix = null; this.path = null; return;
                }
                // Exactly four signed cookies are required, and the hash-algorithm cookie must be
                // SHA256.
                if (cookies.size() != 4 || !"SHA256".equals(cookies.get("CloudFront-Hash-Algorithm")))
                    throw unavailable();
                StringBuilder header = new StringBuilder();
                // The header is built in this fixed order, and each value is limited to 8192
                // characters of a restricted alphabet, so nothing outside it can enter the Cookie
                // header.
                for (String name : new String[]{"CloudFront-Policy", "CloudFront-Signature",
                        "CloudFront-Key-Pair-Id", "CloudFront-Hash-Algorithm"}) {
                    String value = cookies.get(name);
                    if (value == null || value.isEmpty() || value.length() > 8192
                            || !value.matches("[A-Za-z0-9_~.+=/-]+")) throw unavailable();
                    if (header.length() > 0) header.append("; ");
                    header.append(name).append('=').append(value);
                }
                // Reverses the URL-safe substitutions to recover standard Base64 before decoding.
                String encodedPolicy = cookies.get("CloudFront-Policy").replace('-', '+').replace('~', '/').replace('_', '=');
                byte[] rawPolicy = Base64.decode(encodedPolicy, Base64.DEFAULT);
                // Re-encoding must reproduce the text exactly. Input with whitespace, line breaks
                // or non-canonical padding is therefore rejected, even where the decoder would
                // accept it.
                if (!Base64.encodeToString(rawPolicy, Base64.NO_WRAP).equals(encodedPolicy)) throw unavailable();
                JsonObject policy = JsonParser.parseString(
                    new String(rawPolicy, StandardCharsets.UTF_8)).getAsJsonObject();
                // The policy must hold exactly one key, Statement, and that array must hold one
                // statement with exactly Resource and Condition.
                if (policy.size() != 1 || !policy.has("Statement")
                        || policy.getAsJsonArray("Statement").size() != 1) throw unavailable();
                JsonObject statement = policy.getAsJsonArray("Statement").get(0).getAsJsonObject();
                String resource = statement.get("Resource").getAsString();
                if (statement.size() != 2 || !resource.endsWith("/*") || resource.indexOf('*') != resource.length() - 1)
                    throw unavailable();
                this.prefix = new URI(resource.substring(0, resource.length() - 1));
                this.path = prefix.getRawPath();
                // The prefix must be an https URL with a host and no user info, query or fragment.
                // Its path may hold no percent escapes or backslashes, and it must already be in
                // normalized form, so dot segments cannot widen it.
                if (!"https".equals(prefix.getScheme()) || prefix.getHost() == null || prefix.getUserInfo() != null
                        || prefix.getRawQuery() != null || prefix.getFragment() != null || path == null
                        || path.contains("%") || path.contains("\\") || !prefix.normalize().equals(prefix))
                    throw unavailable();

                JsonObject condition = statement.getAsJsonObject("Condition");
                if (condition.size() != 1 || condition.getAsJsonObject("DateLessThan").size() != 1)
                    throw unavailable();
                // toString on the JSON element keeps quotes around a string value, so the
                // digit-only regex accepts only a bare JSON number of 1 to 13 digits with no
                // leading zero.
                String numberText = condition.getAsJsonObject("DateLessThan").get("AWS:EpochTime").toString();
                if (!numberText.matches("[1-9][0-9]{0,12}")) throw unavailable();
                long seconds = Long.parseLong(numberText);
                // The division bound ensures the multiplication by 1000 on the next line cannot
                // overflow.
                if (seconds <= 0 || seconds > Long.MAX_VALUE / 1000L) throw unavailable();
                long grantExpiry = seconds * 1000L;
                // Without a server clock, the lease comes from the device wall clock and must fall
                // between 1 and 30_000 ms. It is then anchored to elapsed realtime.
                if (serverClock == null) {
                    if (grantExpiry > delivery.expiresAtMillis || delivery.expiresAtMillis > expiresAt)
                        throw unavailable();
                    long lease = grantExpiry - System.currentTimeMillis();
                    if (lease <= 0 || lease > 30_000) throw unavailable();
                    this.deadline = SystemClock.elapsedRealtime() + lease;
                } else {
                    this.deadline = serverClock.deadline(grantExpiry, delivery.expiresAtMillis, expiresAt,
                        SystemClock.elapsedRealtime(), previous == null ? 0 : previous.greatestExpiry,
                        previous == null ? 0 : previous.deadline);
                }
                this.greatestExpiry = previous == null ? grantExpiry : Math.max(grantExpiry, previous.greatestExpiry);
                this.serverClock = serverClock;
                this.cookie = header.toString();
            } catch (Exception rejected) { throw unavailable(); }
        }
        /**
         * Compares against elapsed realtime, which is the same clock every deadline here is
         * expressed in.
         */
        boolean active() { return SystemClock.elapsedRealtime() < deadline; }
        /**
         * Returns true only for an https URI on the prefix's host (compared case-insensitively)
         * and port, with a raw path under the prefix path. The path may hold no escapes or
         * backslashes and must already be normalized. Parse errors return false.
         */
        boolean contains(Uri uri) {
            try {
                if (prefix == null) return false;
                URI candidate = new URI(uri.toString()); String p = candidate.getRawPath();
                return "https".equals(candidate.getScheme()) && prefix.getHost().equalsIgnoreCase(candidate.getHost())
                    && prefix.getPort() == candidate.getPort() && candidate.getUserInfo() == null
                    && candidate.getFragment() == null && p != null && p.startsWith(path) && !p.contains("%")
                    && !p.contains("\\") && candidate.normalize().equals(candidate);
            } catch (Exception rejected) { return false; }
        }
    }

    /**
     * Holds the playback credential for one manifest URL. Sources read current on each request,
     * refresh replaces it, and close() revokes everything at once.
     */
    public static final class Grant {
        public final String manifestUrl;
        private final long sessionExpiry;
        private final BooleanSupplier visibleLease;
        private final PairFence pairFence;
        private final String playbackSessionID;
        private final String hlsKeyID;
        private final ViewerPlayback.OriginalAudio originalAudio;
        /**
         * Set once by installPrefetch and read without a lock by the methods that forward to the
         * worker.
         */
        private volatile HlsSegmentPrefetch prefetch;
        private int previewBytes;
        private Map<String, byte[]> previewSegments;
        /**
         * A concurrent set, so close() can cancel sources from another thread while loader threads
         * add and remove themselves in open and close.
         */
        private final Set<PrivateSource> sources = ConcurrentHashMap.newKeySet();
        /**
         * Volatile, so active() on loader threads sees close() at once without taking the lock.
         */
        private volatile boolean closed;
        private volatile Snapshot current;

        /**
         * A grant without a playback session ID. The first refresh has no earlier snapshot, so
         * there is no server clock, and Snapshot falls back to the local wall-clock lease.
         */
        public Grant(ViewerPlayback.Delivery delivery, long sessionExpiry, BooleanSupplier lease,
                     PairFence pairFence) throws IOException {
            this.manifestUrl = delivery.manifestUrl;
            this.sessionExpiry = sessionExpiry;
            this.visibleLease = lease;
            this.pairFence = pairFence;
            this.playbackSessionID = null;
            this.hlsKeyID = delivery.hlsKeyID;
            this.originalAudio = delivery.originalAudio;
            refresh(delivery);
        }

        /**
         * A session-bound grant. Its deadlines come from the policy's ServerClock, and
         * refresh(delivery, policy) is the only way to install a new clock.
         */
        public Grant(ViewerPlayback.Delivery delivery, long sessionExpiry, BooleanSupplier lease,
                     PairFence pairFence, String playbackSessionID,
                     PlaybackOutputPolicy policy) throws IOException {
            this.manifestUrl = delivery.manifestUrl;
            this.sessionExpiry = sessionExpiry;
            this.visibleLease = lease;
            this.pairFence = pairFence;
            this.playbackSessionID = playbackSessionID;
            this.hlsKeyID = delivery.hlsKeyID;
            this.originalAudio = delivery.originalAudio;
            refresh(delivery, policy);
        }

        /**
         * Reuses the clock of the current snapshot. After close() has cleared current, this is
         * null, and install rejects because closed is set.
         */
        public synchronized void refresh(ViewerPlayback.Delivery delivery) throws IOException {
            Snapshot previous = current;
            install(delivery, previous == null ? null : previous.serverClock);
        }

        /**
         * Only grants built with a playback session ID can take a new policy.
         */
        public synchronized void refresh(ViewerPlayback.Delivery delivery,
                                        PlaybackOutputPolicy policy) throws IOException {
            if (playbackSessionID == null) throw unavailable();
            install(delivery, ServerClock.capture(playbackSessionID, policy));
        }

        /**
         * A refresh may change only the credentials. The manifest URL, HLS key ID and original
         * audio must match what the grant was built with.
         */
        private void install(ViewerPlayback.Delivery delivery, ServerClock serverClock) throws IOException {
            if (closed || delivery == null || !manifestUrl.equals(delivery.manifestUrl)
                    || !Objects.equals(hlsKeyID, delivery.hlsKeyID)
                    || !Objects.equals(originalAudio, delivery.originalAudio))
                throw unavailable();
            if (playbackSessionID != null && serverClock == null) throw unavailable();
            // Passing the current snapshot as previous applies the ServerClock rule that a refresh
            // without a newer expiry cannot push the deadline later.
            Snapshot candidate = new Snapshot(delivery, sessionExpiry, serverClock, current);
            // For grants without an HLS key ID, the manifest itself must fall under the
            // signed-cookie prefix. Otherwise no request for it could ever pass capture().
            if (hlsKeyID == null && !candidate.contains(Uri.parse(manifestUrl))) throw unavailable();
            current = candidate;
        }

        /**
         * All four conditions must hold. The visible-lease supplier lets the caller revoke
         * playback independently of the credential deadline.
         */
        public boolean active() {
            Snapshot snapshot = current;
            return !closed && snapshot != null && snapshot.active() && visibleLease.getAsBoolean();
        }

        public long remainingMs() {
            Snapshot snapshot = current;
            return snapshot == null ? 0 :
                Math.max(0, snapshot.deadline - SystemClock.elapsedRealtime());
        }

        /**
         * Creates the replay store. Segments are kept only after this call and until close().
         */
        public synchronized void enablePreviewReplay() {
            if (!closed) previewSegments = new HashMap<>();
        }

        private synchronized byte[] previewSegment(String name) {
            return previewSegments == null ? null : previewSegments.get(name);
        }

        /**
         * Keeps the first copy of each segment until 33_554_432 bytes in total. Comparing against
         * the remaining budget, rather than adding to previewBytes, avoids int overflow.
         */
        private synchronized void rememberSegment(String name, byte[] bytes) {
            if (previewSegments == null || previewSegments.containsKey(name)
                || bytes.length > 33_554_432 - previewBytes
            ) return;
            previewSegments.put(name, bytes);
            previewBytes += bytes.length;
        }

        /**
         * Marks the grant closed before anything else, so concurrent active() checks fail while
         * the preview store, snapshot, prefetch worker and in-flight sources are torn down.
         */
        public void close() {
            closed = true;
            synchronized (this) {
                previewSegments = null;
                previewBytes = 0;
            }
            current = null;
            HlsSegmentPrefetch worker = prefetch;
            if (worker != null) worker.close();
            // cancel() rather than close(), because the source may be running on a loader thread;
            // each source removes itself from the set in its own close().
            for (PrivateSource source : sources) source.cancel();
        }

        /**
         * At most one prefetch worker per grant. The worker's fetcher serves replayed preview
         * segments as clones before falling back to the network fetcher.
         */
        private synchronized HlsSegmentPrefetch installPrefetch(HlsSegmentPrefetch.Fetcher fetcher,
                                                                Predicate<String> ownedCache)
                throws IOException {
            if (prefetch != null || closed) throw unavailable();
            // The worker is given this::active as its gate, so it follows the same lease and
            // closure state as direct requests.
            prefetch = new HlsSegmentPrefetch((file, maxBytes, cancellation) -> {
                byte[] preview = previewSegment(file);
                return preview != null ? preview.clone()
                    : fetcher.fetch(file, maxBytes, cancellation);
            }, this::active, ownedCache);
            // close() sets closed outside this lock. If it ran while the worker was being built,
            // it may have missed the worker, so the worker is closed here.
            if (closed) prefetch.close();
            return prefetch;
        }

        public void resetPrefetch() {
            HlsSegmentPrefetch worker = prefetch;
            if (worker != null) worker.reset();
        }

        boolean scheduleNextEpisode(Consumer<HlsSegmentPrefetch.Cancellation> producer) {
            HlsSegmentPrefetch worker = prefetch;
            return worker != null && worker.scheduleNextEpisode(producer);
        }

        void cancelNextEpisode() {
            HlsSegmentPrefetch worker = prefetch;
            if (worker != null) worker.cancelNextEpisode();
        }

        String prefetchCounts() {
            HlsSegmentPrefetch worker = prefetch;
            return worker == null ? "" : worker.counts();
        }

        public void awaitPrefetchDrained() throws InterruptedException {
            HlsSegmentPrefetch worker = prefetch;
            if (worker != null) worker.awaitDrained();
        }

        /**
         * Reads current once, so the snapshot returned is the one whose prefix matched, even if a
         * refresh lands during the fence call.
         */
        private Snapshot capture(Uri uri) throws IOException {
            Snapshot snapshot = current;
            if (!active() || !snapshot.contains(uri)) throw unavailable();
            fence();
            return snapshot;
        }

        /**
         * Runs the owner fence. An exception is tagged OWNER_FENCE and a false result
         * OWNER_RETIRED, so the two cases stay distinguishable.
         */
        private void fence() throws IOException {
            boolean current;
            try { current = pairFence.current(); } catch (Exception rejected) {
                throw new SourceFailure("OWNER_FENCE", rejected);
            }
            if (!current) throw new SourceFailure("OWNER_RETIRED", null);
        }
    }

    /**
     * An HTTP DataSource for DASH manifests and chunks. Each open builds one request with the
     * snapshot's cookie and checks the response strictly before reading.
     */
    private static final class PrivateSource extends BaseDataSource {
        /**
         * Matches a single-range Content-Range value with three decimal fields of up to 19 digits
         * each.
         */
        private static final Pattern RANGE =
            Pattern.compile("bytes ([0-9]{1,19})-([0-9]{1,19})/([0-9]{1,19})");
        final Grant grant;
        Uri uri;
        Snapshot snapshot;
        volatile Call call;
        Response response;
        InputStream stream;
        long remaining;
        boolean started;
        volatile ProtectedMediaCall transfer;

        /**
         * Passing true to BaseDataSource marks the source as network-backed for transfer
         * listeners.
         */
        PrivateSource(Grant grant) { super(true); this.grant = grant; }

        /**
         * Accepts only bodyless GETs with a non-negative position and, when set, a positive length
         * that cannot overflow position + length.
         */
        @Override public long open(DataSpec dataSpec) throws IOException {
            if (dataSpec.httpMethod != DataSpec.HTTP_METHOD_GET || dataSpec.httpBody != null
                    || dataSpec.position < 0 || (dataSpec.length != C.LENGTH_UNSET
                    && (dataSpec.length <= 0 || dataSpec.position > Long.MAX_VALUE - dataSpec.length)))
                throw unavailable();
            // Registered before any network work, so Grant.close() can cancel a request that is
            // still being set up.
            grant.sources.add(this);
            try {
                transferInitializing(dataSpec);
                snapshot = grant.capture(dataSpec.uri);
                uri = dataSpec.uri;
                Request.Builder request = new Request.Builder().url(uri.toString())
                    .header("Cookie", snapshot.cookie).header("Accept-Encoding", "identity");
                // Example: position 10 with length 100 sends "bytes=10-109". Position 10 with no
                // length sends "bytes=10-". Position 0 with no length sends no Range header.
                if (dataSpec.position > 0 || dataSpec.length != C.LENGTH_UNSET) {
                    StringBuilder value = new StringBuilder("bytes=")
                        .append(dataSpec.position).append('-');
                    if (dataSpec.length != C.LENGTH_UNSET) value.append(
                        Math.addExact(dataSpec.position, dataSpec.length) - 1);
                    request.header("Range", value.toString());
                }
                call = HTTP.newCall(request.build());
                // Checks the lease again after building the call, so a grant revoked during setup
                // never reaches the network.
                if (!grant.active()) {
                    call.cancel(); throw unavailable();
                }
                // The call is wrapped together with the snapshot deadline and the elapsed-realtime
                // clock, and the deadline is fixed when the request starts.
                transfer = new ProtectedMediaCall(call, snapshot.deadline,
                    SystemClock::elapsedRealtime);
                // The fence runs again after the response arrives, because ownership may have
                // changed while waiting.
                response = transfer.execute(); grant.fence();
                // A non-zero position requires 206. A 200 is accepted only when reading from
                // position 0.
                if (!grant.active() || !snapshot.active() || response.body() == null
                        || (response.code() != 200 && response.code() != 206)
                        || (dataSpec.position > 0 && response.code() != 206)) {
                    close(); throw unavailable();
                }
                // At most one Content-Encoding header, and it must be identity. Any other value
                // would make byte counts differ from the ranges requested.
                if (response.headers().values("Content-Encoding").size() > 1)
                    throw unavailable();
                String encoding = response.header("Content-Encoding");
                if (encoding != null && !"identity".equalsIgnoreCase(encoding)) throw unavailable();
                // contentLength is -1 when the body length is unknown. A declared Content-Length
                // must be a plain decimal that equals it.
                long bodyLength = response.body().contentLength();
                List<String> lengths = response.headers().values("Content-Length");
                if (lengths.size() > 1) throw unavailable();
                if (!lengths.isEmpty()) {
                    String declared = lengths.get(0);
                    if (!declared.matches("[0-9]{1,19}")) throw unavailable();
                    long contentLength = Long.parseLong(declared);
                    if (contentLength != bodyLength) throw unavailable();
                }

                // A partial response must echo exactly the requested range. Example: position 10
                // and length 100 require "bytes 10-109/T" with T above 109, giving 100 bytes to
                // read.
                if (response.code() == 206) {
                    List<String> contentRanges = response.headers().values("Content-Range");
                    if (contentRanges.size() != 1) throw unavailable();
                    Matcher range = RANGE.matcher(contentRanges.get(0));
                    if (!range.matches()) throw unavailable();
                    long start = Long.parseLong(range.group(1));
                    long end = Long.parseLong(range.group(2));
                    long total = Long.parseLong(range.group(3));
                    // The total must exceed end, and start must be the requested position.
                    if (start != dataSpec.position || end < start || total <= end) throw unavailable();
                    long expectedEnd = dataSpec.length == C.LENGTH_UNSET
                        ? total - 1 : dataSpec.position + dataSpec.length - 1;
                    if (end != expectedEnd) throw unavailable();
                    long materialized = end - start + 1;
                    if ((dataSpec.length != C.LENGTH_UNSET && materialized != dataSpec.length)
                        || (bodyLength != C.LENGTH_UNSET && bodyLength != materialized)
                    ) throw unavailable();
                    remaining = materialized;
                } else {
                    // A full response must not carry Content-Range. When both the requested length
                    // and the body length are known, they must match.
                    if (!response.headers().values("Content-Range").isEmpty()) throw unavailable();
                    if (dataSpec.length != C.LENGTH_UNSET && bodyLength != C.LENGTH_UNSET
                        && dataSpec.length != bodyLength) throw unavailable();
                    // This may be C.LENGTH_UNSET when the request had no length and the server
                    // sent none. read() then reads until end of stream.
                    remaining = dataSpec.length == C.LENGTH_UNSET ? bodyLength : dataSpec.length;
                }

                // The source is marked started only after every check passes, so close() reports
                // transferEnded only for transfers that reported transferStarted.
                stream = response.body().byteStream(); transfer.bodyAccepted(); started = true;
                transferStarted(dataSpec);
                return remaining;
            } catch (IOException | RuntimeException rejected) { close(); throw unavailable(); }
        }

        /**
         * Checks the lease before every read and fences after every stream read, so revocation
         * stops delivery between chunks.
         */
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) return 0;
            if (!grant.active() || snapshot == null || !snapshot.active()) {
                close(); throw unavailable();
            }
            try {
                grant.fence();
                // When the expected byte count has been read, one extra byte is probed. Any data
                // past the declared length fails the read instead of being ignored.
                if (remaining == 0) {
                    if (stream.read() != -1) throw unavailable();
                    grant.fence();
                    if (!grant.active() || !snapshot.active()) throw unavailable();
                    return C.RESULT_END_OF_INPUT;
                }
                // Reads never go past the expected byte count. With an unknown length, the
                // caller's length is used as is.
                int requested = remaining == C.LENGTH_UNSET ? length
                    : (int) Math.min(length, remaining);
                int read = stream.read(buffer, offset, requested); grant.fence();
                if (!grant.active() || !snapshot.active()) throw unavailable();
                // An early end of stream, with bytes still expected, is a truncated body and is
                // rejected.
                if (read == -1) {
                    if (remaining > 0) throw unavailable();
                    return C.RESULT_END_OF_INPUT;
                }
                if (remaining != C.LENGTH_UNSET) remaining -= read;
                bytesTransferred(read); return read;
            } catch (IOException | RuntimeException rejected) { close(); throw unavailable(); }
        }

        @Override public Uri getUri() { return uri; }
        @Override public Map<String, List<String>> getResponseHeaders() { return Collections.emptyMap(); }
        /**
         * Touches only the volatile call handles, so another thread can use it to abort a blocked
         * execute or read; other state is released by close().
         */
        void cancel() {
            ProtectedMediaCall owned = transfer; if (owned != null) owned.close();
            Call current = call; if (current != null) current.cancel();
        }
        /**
         * Safe to call more than once. Fields are nulled and started is cleared, so a second call
         * neither re-cancels nor re-reports the end of a transfer.
         */
        @Override public void close() {
            grant.sources.remove(this);
            ProtectedMediaCall materialized = transfer; if (materialized != null) materialized.close();
            if (call != null) call.cancel(); if (response != null) response.close();
            call = null; transfer = null; response = null; stream = null; snapshot = null; uri = null;
            if (started) { started = false; transferEnded(); }
        }
    }

    /**
     * Serves first-party HLS objects from memory. Each open loads one whole playlist, segment or
     * subtitle, validates it for its type, then hands out bytes in fenced slices.
     */
    static final class FirstPartyHlsSource extends BaseDataSource {
        /**
         * Reads re-check the fence at least every 250 ms and at each 64 KiB boundary.
         */
        private static final long FENCE_INTERVAL_MS = 250L;
        private static final int FENCE_INTERVAL_BYTES = 64 * 1_024;
        private final Grant grant;
        private final String apiBase;
        private final String keyID;
        private final String prefix;
        private final HlsMediaFetcher fetcher;
        private final List<ViewerPlayback.SelectedTrack> subtitles;
        private final ViewerPlayback.SelectedTrack audio;
        private final HlsSegmentPrefetch prefetch;
        private final HlsOpeningCache openingCache;
        private Uri uri;
        private byte[] bytes;
        private int offset;
        private long nextFenceAt;
        private int nextFenceOffset;

        FirstPartyHlsSource(Grant grant, String apiBase, String keyID, String prefix,
                            HlsMediaFetcher fetcher, List<ViewerPlayback.SelectedTrack> subtitles,
                            ViewerPlayback.SelectedTrack audio) {
            this(grant, apiBase, keyID, prefix, fetcher, subtitles, audio, null, null);
        }

        FirstPartyHlsSource(Grant grant, String apiBase, String keyID, String prefix,
                            HlsMediaFetcher fetcher, List<ViewerPlayback.SelectedTrack> subtitles,
                            ViewerPlayback.SelectedTrack audio, HlsSegmentPrefetch prefetch,
                            HlsOpeningCache openingCache) {
            super(true); this.grant = grant; this.apiBase = apiBase; this.keyID = keyID;
            this.prefix = prefix; this.fetcher = fetcher; this.subtitles = subtitles;
            this.audio = audio; this.prefetch = prefetch; this.openingCache = openingCache;
        }

        /**
         * The object name is the URI with the expected prefix removed. A URI outside the prefix
         * becomes an empty name, which matches no allowed type.
         */
        @Override public long open(DataSpec dataSpec) throws IOException {
            String value = dataSpec.uri.toString();
            // The combination of selected subtitles and audio decides which playlist names are
            // allowed: index.m3u8 only without renditions, and video.m3u8 and master.m3u8 only
            // with them.
            String file = value.startsWith(prefix) ? value.substring(prefix.length()) : "";
            boolean needsRendition = !subtitles.isEmpty() || audio != null;
            boolean manifest = "index.m3u8".equals(file) && !needsRendition;
            boolean mediaOnly = "video.m3u8".equals(file) && needsRendition;
            boolean master = "master.m3u8".equals(file) && needsRendition;
            boolean rendition = HlsAesPlaylist.isVariant(file);
            boolean segment = HlsAesPlaylist.isVideoSegment(file);
            boolean audioManifest = audio != null && "audio-00000.m3u8".equals(file);
            boolean audioSegment = audio != null && file.matches("audio-00000-[0-9]{5}\\.ts");
            // Example: "subtitle-00003.vtt" yields index 3 from the five digits. Names not of this
            // form give -1.
            int subtitleIndex = file.matches("subtitle-[0-9]{5}\\.(?:m3u8|vtt)")
                ? Integer.parseInt(file.substring(9, 14)) : -1;
            // Because && binds tighter than ||, an unknown name is rejected only when it is also
            // not a valid subtitle index. Reopening without close, or asking for anything other
            // than a whole-object GET, is rejected as well.
            if (bytes != null || dataSpec.httpMethod != DataSpec.HTTP_METHOD_GET
                || dataSpec.httpBody != null
                || dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET
                || (!manifest && !mediaOnly && !master && !rendition && !segment
                    && !audioManifest && !audioSegment)
                && (subtitleIndex < 0 || subtitleIndex >= subtitles.size()))
                throw new SourceFailure("OBJECT_REQUEST", null);
            if (!grant.active()) throw new SourceFailure("OPEN_LEASE", null);
            grant.fence();
            // Video and audio segments are first looked up in the preview replay store. A hit
            // skips the caches, the network, and later re-storing.
            byte[] loaded = null;
            boolean replayed = (segment || audioSegment)
                && (loaded = grant.previewSegment(file)) != null;
            // Video segments try the prefetch worker, then the opening cache, and only then the
            // network. Transfer events are reported only for the network fetch.
            if (!replayed && segment) {
                loaded = prefetch == null ? null : prefetch.take(file);
                if (loaded == null && openingCache != null) loaded = openingCache.take(file);
                if (loaded == null) {
                    if (!grant.active() || Thread.currentThread().isInterrupted())
                        throw new SourceFailure("FETCH_LEASE", null);
                    transferInitializing(dataSpec); transferStarted(dataSpec);
                    try {
                        loaded = fetcher.fetch(file);
                        if (loaded != null) bytesTransferred(loaded.length);
                    } finally { transferEnded(); }
                }
            } else if (!replayed) {
                // Playlists, subtitles and audio segments not replayed use the opening cache, then
                // the fetcher.
                loaded = openingCache == null ? null : openingCache.take(file);
                if (loaded == null) loaded = fetcher.fetch(file);
            }
            // Each object must be non-empty and within a per-type byte limit: playlists, WebVTT
            // files, and everything else.
            if (loaded == null || loaded.length == 0 || loaded.length > (file.endsWith(".m3u8")
                    ? 262_144 : file.endsWith(".vtt") ? 4_194_304 : 67_108_880))
                throw new SourceFailure("OBJECT_SIZE", null);
            boolean prefetched = false;
            // Only variant playlists and the single media playlist are registered with the
            // prefetch worker. The audio playlist is validated but not registered.
            if (rendition) {
                HlsAesPlaylist.validateVariant(loaded, apiBase, keyID, file);
                prefetched = true;
            } else if (manifest && strictHlsText(loaded).contains("#EXT-X-STREAM-INF:")) {
                validateHlsMaster(loaded, subtitles, null, null);
            } else if (manifest || mediaOnly || audioManifest) {
                HlsAesPlaylist.validate(loaded, apiBase, keyID, audioManifest);
                prefetched = !audioManifest;
            } else if (master) validateHlsMaster(loaded, subtitles, audio, grant.originalAudio);
            else if (subtitleIndex >= 0 && file.endsWith(".m3u8")) {
                validateSubtitlePlaylist(loaded, subtitleIndex);
            } else if (subtitleIndex >= 0) {
                try {
                    StringBuilder digest = new StringBuilder();
                    // Hashes the subtitle file and compares lower-case hex against the selected
                    // track's sha256, so only the exact announced file is served.
                    for (byte part : MessageDigest.getInstance("SHA-256").digest(loaded)) {
                        digest.append(String.format(Locale.ROOT, "%02x", part & 0xFF));
                    }
                    if (!digest.toString().equals(subtitles.get(subtitleIndex).sha256)) {
                        throw unavailable();
                    }
                } catch (NoSuchAlgorithmException rejected) { throw unavailable(); }
            }
            // Fences again after loading and validation, since both can take time during which
            // ownership or the lease may change.
            grant.fence();
            if (!grant.active()) throw new SourceFailure("OBJECT_LEASE", null);
            // verifiedSegments reads the playlist just validated, so the worker learns only
            // segment names that passed validation.
            if (prefetch != null && prefetched) {
                prefetch.register(file, HlsAesPlaylist.verifiedSegments(loaded));
            }
            // Freshly loaded segments are offered for replay, and demanded tells the worker this
            // video segment has now been consumed by playback.
            if (!replayed && (segment || audioSegment)) grant.rememberSegment(file, loaded);
            if (!replayed && prefetch != null && segment) prefetch.demanded(file);
            // The fence counters restart for each object, so the first boundary falls 64 KiB into
            // it.
            bytes = loaded; offset = 0; uri = dataSpec.uri;
            nextFenceOffset = FENCE_INTERVAL_BYTES;
            nextFenceAt = SystemClock.elapsedRealtime() + FENCE_INTERVAL_MS;
            return bytes.length;
        }

        /**
         * Fails on a closed source, an inactive grant, or an interrupted thread before looking at
         * length.
         */
        @Override public int read(byte[] buffer, int bufferOffset, int length) throws IOException {
            if (bytes == null || !grant.active() || Thread.currentThread().isInterrupted()) {
                throw new SourceFailure("READ_LEASE", null);
            }
            if (length == 0) return 0;
            long now = SystemClock.elapsedRealtime();
            // Fences on reaching the byte boundary, after the time interval, or at the end of the
            // object, and then moves both limits forward.
            if (offset == nextFenceOffset || now >= nextFenceAt || offset == bytes.length) {
                grant.fence();
                if (!grant.active()) throw new SourceFailure("READ_LEASE", null);
                nextFenceOffset = offset + FENCE_INTERVAL_BYTES;
                nextFenceAt = SystemClock.elapsedRealtime() + FENCE_INTERVAL_MS;
            }
            if (offset == bytes.length) return C.RESULT_END_OF_INPUT;
            // Copies never cross the next boundary. Example: at offset 0 with a boundary of 65536
            // and a request of 100000, 65536 bytes are returned, and the next call fences first.
            int allowed = Math.min(length, Math.min(bytes.length, nextFenceOffset) - offset);
            System.arraycopy(bytes, offset, buffer, bufferOffset, allowed); offset += allowed;
            return allowed;
        }

        @Override public Uri getUri() { return uri; }
        /**
         * Clearing bytes makes a later read fail and lets this instance be opened again.
         */
        @Override public void close() { bytes = null; offset = 0; uri = null; }
    }

    /**
     * With a minimum of 0 retries and a retry delay of C.TIME_UNSET, every load error is final and
     * no load is retried.
     */
    public static final DefaultLoadErrorHandlingPolicy NO_RETRY =
        new DefaultLoadErrorHandlingPolicy(0) {
            @Override public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo info) { return C.TIME_UNSET; }
        };

    /**
     * No cookie jar, authenticators, cache, redirects or connection retries. The only cookies sent
     * are the explicit header, and a redirect arrives as a 3xx that open() rejects.
     */
    private static final OkHttpClient HTTP =
        ProtectedMediaCall.streamingClient(ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE).cache(null).followRedirects(false)
            .followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build());

    private ProtectedMediaSource() {}

    /**
     * Both DASH entry points build the same source; this one takes the Widevine callback type.
     */
    public static MediaSource dash(Grant grant, WidevinePlaybackCallback callback) throws IOException {
        return dashCallback(grant, callback);
    }

    public static MediaSource hlsAes(Grant grant, String apiBase, String keyID,
                                     HlsKeyDataSource.Fetcher keyFetcher,
                                     HlsMediaFetcher mediaFetcher,
                                     List<ViewerPlayback.SelectedTrack> subtitles)
            throws IOException {
        return hlsAes(grant, apiBase, keyID, keyFetcher, mediaFetcher, subtitles, null);
    }

    public static MediaSource hlsAes(Grant grant, String apiBase, String keyID,
                                     HlsKeyDataSource.Fetcher keyFetcher,
                                     HlsMediaFetcher mediaFetcher,
                                     List<ViewerPlayback.SelectedTrack> subtitles,
                                     HlsSegmentPrefetch.Fetcher prefetchFetcher)
            throws IOException {
        return hlsAes(grant, apiBase, keyID, keyFetcher, mediaFetcher, subtitles,
            prefetchFetcher, null);
    }

    public static MediaSource hlsAes(Grant grant, String apiBase, String keyID,
                                     HlsKeyDataSource.Fetcher keyFetcher,
                                     HlsMediaFetcher mediaFetcher,
                                     List<ViewerPlayback.SelectedTrack> subtitles,
                                     HlsSegmentPrefetch.Fetcher prefetchFetcher,
                                     HlsOpeningCache openingCache)
            throws IOException {
        // The manifest URL must be the session's index.m3u8 or master.m3u8 under the media base,
        // and the key ID must match the grant's.
        if (grant == null || !grant.active() || keyID == null) throw unavailable();
        String expectedPrefix = HlsAesPlaylist.mediaBase(apiBase) + "/v1/viewer/playback/hls-media/"
            + grant.playbackSessionID + "/";
        if (mediaFetcher == null || grant.playbackSessionID == null
            || !keyID.equals(grant.hlsKeyID)
            || (!grant.manifestUrl.equals(expectedPrefix + "index.m3u8")
            && !grant.manifestUrl.equals(expectedPrefix + "master.m3u8"))
        ) throw unavailable();
        // Subtitles keep their given order, which fixes their subtitle-NNNNN indexes. At most one
        // AUDIO track is accepted, and any other kind or a second AUDIO track is rejected.
        List<ViewerPlayback.SelectedTrack> copiedSubtitles = new ArrayList<>();
        ViewerPlayback.SelectedTrack copiedAudio = null;
        if (subtitles != null) for (ViewerPlayback.SelectedTrack selected : subtitles) {
            if ("SUBTITLE".equals(selected.kind)) {
                copiedSubtitles.add(selected);
            } else if ("AUDIO".equals(selected.kind) && copiedAudio == null) {
                copiedAudio = selected;
            } else throw unavailable();
        }
        ViewerPlayback.SelectedTrack audio = copiedAudio;
        boolean needsRendition = !copiedSubtitles.isEmpty() || audio != null;
        // Renditions and manifest type must agree: index.m3u8 without renditions, master.m3u8 with
        // them. An audio rendition also needs the original-audio entry and both fixed format IDs.
        if (!needsRendition != grant.manifestUrl.endsWith("/index.m3u8")
            || (audio != null && (grant.originalAudio == null
            || !"aud:original".equals(grant.originalAudio.formatID)
            || !"aud:audio-00000".equals(audio.formatID)))) throw unavailable();
        // Built once up front so a rejected key source fails here rather than during playback.
        new HlsKeyDataSource(apiBase, keyID, keyFetcher);
        // Without an opening cache, the worker's owns predicate returns false for every name.
        final HlsSegmentPrefetch prefetch = prefetchFetcher == null ? null
            : grant.installPrefetch(prefetchFetcher,
                openingCache == null ? (name -> false) : openingCache::owns);
        // Key requests get a fresh key source whose check lambda runs an active, fence, active
        // sequence; every other data type gets a fresh FirstPartyHlsSource.
        return new HlsMediaSource.Factory(dataType -> {
            if (dataType == C.DATA_TYPE_DRM) {
                try { return new HlsKeyDataSource(apiBase, keyID, keyFetcher, () -> {
                    if (!grant.active()) throw unavailable();
                    grant.fence();
                    if (!grant.active()) throw unavailable();
                }); } catch (IOException rejected) {
                    // The factory lambda cannot throw checked exceptions, so a key-source
                    // construction failure is wrapped.
                    throw new IllegalStateException(rejected);
                }
            }
            return new FirstPartyHlsSource(grant, apiBase, keyID, expectedPrefix, mediaFetcher, copiedSubtitles, audio,
                prefetch, openingCache);
        }).setLoadErrorHandlingPolicy(NO_RETRY).createMediaSource(new MediaItem.Builder()
            .setUri(grant.manifestUrl).setMimeType(MimeTypes.APPLICATION_M3U8).build());
    }

    /**
     * Decoding and re-encoding must give back the same bytes, which rejects malformed UTF-8.
     * Carriage returns are refused, and a single trailing newline is dropped so line splits are
     * exact.
     */
    private static String strictHlsText(byte[] candidate) throws IOException {
        String text = new String(candidate, StandardCharsets.UTF_8);
        if (!Arrays.equals(candidate, text.getBytes(StandardCharsets.UTF_8))
            || text.indexOf('\r') >= 0
        ) throw unavailable();
        return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * Builds the exact text the master playlist must start with from the selected renditions, then
     * hands the rest to HlsAesPlaylist for the stream entries.
     */
    private static void validateHlsMaster(byte[] candidate,
                                          List<ViewerPlayback.SelectedTrack> subtitles,
                                          ViewerPlayback.SelectedTrack audio,
                                          ViewerPlayback.OriginalAudio originalAudio)
            throws IOException {
        // Any deviation in order, attributes or spacing from this expected prefix fails the
        // startsWith check below.
        StringBuilder expected = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        if (audio != null) {
            if (originalAudio == null
                || !originalAudio.language.matches(
                    "[a-z]{2,3}(?:-[A-Z][a-z]{3})?(?:-(?:[A-Z]{2}|[0-9]{3}))?")
                || !audio.language.matches(
                    "[a-z]{2,3}(?:-[A-Z][a-z]{3})?(?:-(?:[A-Z]{2}|[0-9]{3}))?")
            ) throw unavailable();
            expected.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"original\","
                + "LANGUAGE=\"").append(originalAudio.language)
                .append("\",DEFAULT=YES,AUTOSELECT=YES\n");
            expected.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"audio-00000\","
                + "LANGUAGE=\"").append(audio.language)
                .append("\",DEFAULT=NO,AUTOSELECT=YES,URI=\"audio-00000.m3u8\"\n");
        }
        for (int index = 0; index < subtitles.size(); index++) {
            ViewerPlayback.SelectedTrack subtitle = subtitles.get(index);
            String name = String.format(Locale.ROOT, "subtitle-%05d", index);
            // The subtitle at list position N must carry format ID "subs:subtitle-0000N", padded
            // to five digits, and a language tag of the accepted shape.
            if (!("subs:" + name).equals(subtitle.formatID)
                || !subtitle.language.matches(
                    "[a-z]{2,3}(?:-[A-Z][a-z]{3})?(?:-(?:[A-Z]{2}|[0-9]{3}))?")
            ) throw unavailable();
            expected.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"")
                .append(name).append("\",LANGUAGE=\"").append(subtitle.language)
                .append("\",DEFAULT=NO,AUTOSELECT=YES,URI=\"").append(name)
                .append(".m3u8\"\n");
        }
        String playlistText = strictHlsText(candidate);
        if (!playlistText.startsWith(expected.toString())) throw unavailable();
        // Example: one subtitle and no audio give ",SUBTITLES=\"subs\"". Each stream entry is then
        // checked against that suffix and told a group is present.
        String variant = (audio == null ? "" : ",AUDIO=\"aud\"")
            + (subtitles.isEmpty() ? "" : ",SUBTITLES=\"subs\"");
        HlsAesPlaylist.validateStreams(playlistText.substring(expected.length()),
            variant, !variant.isEmpty());
    }

    /**
     * Accepts only a fixed eight-line single-cue VOD playlist pointing at the matching
     * subtitle-NNNNN.vtt.
     */
    private static void validateSubtitlePlaylist(byte[] candidate, int index) throws IOException {
        String[] lines = strictHlsText(candidate).split("\n", -1);
        // Splitting with -1 keeps empty trailing parts, so an extra blank line makes the count
        // differ from eight.
        if (lines.length != 8 || !"#EXTM3U".equals(lines[0])
                || !"#EXT-X-VERSION:3".equals(lines[1])
                || !lines[2].matches("#EXT-X-TARGETDURATION:[1-9][0-9]{0,5}")
                || !"#EXT-X-MEDIA-SEQUENCE:0".equals(lines[3])
                || !"#EXT-X-PLAYLIST-TYPE:VOD".equals(lines[4])
                || !lines[5].matches("#EXTINF:[0-9]{1,6}\\.[0-9]{3},")
                || !String.format(Locale.ROOT, "subtitle-%05d.vtt", index).equals(lines[6])
                || !"#EXT-X-ENDLIST".equals(lines[7])) throw unavailable();
        // Example: "#EXTINF:12.345," yields "12.345", and the target duration on line three must
        // then be 13.
        double duration = Double.parseDouble(lines[5].substring(8, lines[5].length() - 1));
        int target = Integer.parseInt(
            lines[2].substring("#EXT-X-TARGETDURATION:".length()));
        // The target duration must equal the segment duration rounded up, and the duration must be
        // positive.
        if (duration <= 0 || Math.ceil(duration) != target) throw unavailable();
    }

    /**
     * Available only when TestClearPlayback is enabled. It builds a DASH source over PrivateSource
     * with no DRM session manager.
     */
    public static MediaSource testClearDash(Grant grant) throws IOException {
        if (!TestClearPlayback.enabled() || grant == null || !grant.active()) throw unavailable();
        URI manifest; try { manifest = new URI(grant.manifestUrl); } catch (Exception rejected) {
            throw unavailable();
        }
        // The manifest URL's path must end in .mpd.
        if (!manifest.getPath().endsWith(".mpd")) throw unavailable();
        DataSource.Factory source = () -> new PrivateSource(grant);
        return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(source), source)
            .setLoadErrorHandlingPolicy(NO_RETRY)
            .createMediaSource(new MediaItem.Builder()
                .setUri(grant.manifestUrl).setMimeType(MimeTypes.APPLICATION_MPD).build());
    }

    /**
     * DASH with Widevine: manifest and chunks use PrivateSource, and licenses go through the given
     * callback.
     */
    public static MediaSource dashCallback(Grant grant, MediaDrmCallback licenses) throws IOException {
        URI manifest; try { manifest = new URI(grant.manifestUrl); } catch (Exception rejected) { throw unavailable(); }
        if (!grant.active() || !manifest.getPath().endsWith(".mpd")) throw unavailable();
        // Manifest and chunk requests both go through the grant's private source.
        DataSource.Factory source = () -> new PrivateSource(grant);
        // One DRM session, no clear samples before keys arrive, and license loads also use
        // NO_RETRY.
        DefaultDrmSessionManager drm = new DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .setMultiSession(false).setPlayClearSamplesWithoutKeys(false)
            .setSessionKeepaliveMs(C.TIME_UNSET).setLoadErrorHandlingPolicy(NO_RETRY)
            .build(licenses);
        return new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(source), source)
            .setDrmSessionManagerProvider(ignored -> drm)
            .setLoadErrorHandlingPolicy(NO_RETRY)
            .createMediaSource(new MediaItem.Builder()
                .setUri(grant.manifestUrl).setMimeType(MimeTypes.APPLICATION_MPD)
                .setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setPlayClearContentWithoutKey(false).build())
                .build());
    }

    /**
     * Every rejection in this file uses this single message, so the failure text gives no hint of
     * which check failed.
     */
    private static IOException unavailable() { return new IOException("Protected playback unavailable"); }
}
