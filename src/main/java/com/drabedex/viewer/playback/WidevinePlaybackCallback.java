/*
 * Serves ExoPlayer's Widevine DRM callbacks for one signed-in session and binding. License
 * challenges are de-duplicated by SHA-256 digest, recorded in the journal, fetched through the
 * playback client and cached until close. Provisioning requests go to a single fixed HTTPS
 * endpoint through a locked-down HTTP client. An admission gate brackets every request, so close()
 * and the idle checks can tell whether work is still in flight.
 */
package com.drabedex.viewer.playback;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import com.google.gson.JsonObject;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.data.ViewerPlaybackClient;
import com.drabedex.viewer.network.ViewerHttp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The signed-in viewer's counterpart of GuestWidevinePlaybackCallback, over ViewerPlaybackClient:
 * a Widevine license and provisioning callback bound to one session and binding. Every step
 * re-checks that playback is still current and closed, and any failure reaches ExoPlayer as one
 * uniform exception.
 */
public final class WidevinePlaybackCallback implements MediaDrmCallback {
    /**
     * failed() runs on every request that passes admission and then fails. confirmed() runs only
     * after a license succeeds while the callback is still open.
     */
    public interface Listener {
        void confirmed();
        void failed();
    }

    /**
     * Shared by all instances. It has no cookies, credentials, cache, redirects or retries, and
     * short timeouts, so a provisioning post is one bounded exchange.
     */
    private static final OkHttpClient PROVISIONING = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE).cache(null)
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS).build();
    private final ViewerPlaybackClient client;
    private final ViewerPlaybackJournal journal;
    private final String binding;
    private final String sessionID;
    private final BooleanSupplier current;
    /**
     * When the journal already holds an attempt for the same challenge, true fetches that
     * attempt's receipt instead of refusing.
     */
    private final boolean explicitRecovery;
    private final Listener listener;
    private final ViewerProgressCoordinator.DrmAdmission admission = new ViewerProgressCoordinator.DrmAdmission();
    /**
     * Guards challenges together with the closed check, so close() never misses license bytes
     * stored concurrently.
     */
    private final Object challengeLock = new Object();
    // Challenge digest -> confirmed license bytes; a null value marks a request still in flight or unconfirmed.
    private final Map<String, byte[]> challenges = new HashMap<>();
    /**
     * Digests of provisioning requests already attempted. Entries are removed only by close(), so
     * an identical signed request is refused for the rest of this instance. The set holds at most
     * 32.
     */
    private final ConcurrentHashMap<String, Boolean> provisioning = new ConcurrentHashMap<>();
    /**
     * Set once a license is cached. Cleared by any failure and by close().
     */
    private volatile boolean keysConfirmed;
    private volatile boolean closed;
    /**
     * Published so that close() on another thread can cancel a provisioning post in flight.
     */
    private volatile Call provisioningCall;

    public WidevinePlaybackCallback(ViewerPlaybackClient client, ViewerPlaybackJournal journal, String binding,
            String sessionID, BooleanSupplier current, boolean explicitRecovery, Listener listener) {
        this.client = client;
        this.journal = journal;
        this.binding = binding;
        this.sessionID = sessionID;
        this.current = current;
        this.explicitRecovery = explicitRecovery;
        this.listener = listener;
    }

    public void close() {
        // The admission gate is closed first, so new requests fail at enter(). Cached license
        // bytes are then zeroed before the map is dropped.
        admission.close();
        closed = true;
        keysConfirmed = false;
        Call pending = provisioningCall;
        if (pending != null) pending.cancel();
        synchronized (challengeLock) {
            for (byte[] value : challenges.values()) if (value != null) Arrays.fill(value, (byte) 0);
            challenges.clear();
        }
        provisioning.clear();
    }

    public boolean confirmed() {
        // A request still in flight makes this false, even after earlier keys were confirmed.
        return !closed && keysConfirmed && admission.idle() && current.getAsBoolean();
    }

    public boolean tryRetireIfIdle() {
        // This is read before close(), because close() clears keysConfirmed. The result is true
        // only if keys were confirmed, playback is current and the gate retired while idle; the
        // callback is closed either way.
        boolean complete = !closed && keysConfirmed && current.getAsBoolean();
        boolean idle = admission.tryRetireIfIdle();
        close();
        return complete && idle;
    }

    private void fence() throws Exception {
        // A change of the client's binding also retires in-flight work, not only closing or losing
        // currency.
        if (closed || !current.getAsBoolean() || !binding.equals(client.binding())) {
            throw new IOException("Protected playback retired");
        }
    }

    @Override
    public MediaDrmCallback.Response executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        // A refused admission fails without calling the listener.
        if (!admission.enter()) throw failure();
        boolean success = false;
        try {
            ViewerPlaybackJournal.License record = null;
            try {
                fence();
                if (!C.WIDEVINE_UUID.equals(uuid)) throw new IOException("Unsupported protection");
                byte[] challenge = request.getData();
                if (challenge.length == 0 || challenge.length > 262_144) throw new IOException("Invalid protection request");
                String challengeDigest = GuestWidevinePlaybackCallback.sha256(challenge);
                byte[] cached = null;
                // A digest with bytes replays a copy of the cached license. A digest with a null
                // value means an earlier attempt is still in flight or failed; the null stays
                // after failure, so that challenge is refused from then on. A new digest is
                // reserved with null, up to 32 distinct challenges.
                synchronized (challengeLock) {
                    if (closed) throw new IOException("Protection retired");
                    if (challenges.containsKey(challengeDigest)) {
                        byte[] previous = challenges.get(challengeDigest);
                        if (previous == null) throw new IOException("Previous protection request unconfirmed");
                        cached = previous.clone();
                    } else {
                        if (challenges.size() >= 32) throw new IOException("Protection request limit");
                        challenges.put(challengeDigest, null);
                    }
                }
                if (cached != null) {
                    fence();
                    return new MediaDrmCallback.Response(cached);
                }
                // A fresh ticket sends the challenge itself. A non-fresh ticket means the journal
                // already holds an attempt for this digest.
                ViewerPlaybackJournal.Ticket<ViewerPlaybackJournal.License> ticket = journal.beginLicense(binding,
                        sessionID, "WIDEVINE", challengeDigest);
                record = ticket.record;
                ViewerPlayback.License license;
                if (ticket.fresh) {
                    license = client.license(sessionID, record.requestID, "WIDEVINE", challenge);
                } else if (explicitRecovery) {
                    license = client.licenseReceipt(sessionID, record.requestID);
                } else {
                    throw new IOException("Check previous protection attempt");
                }
                // Fences surround the journal confirmation, so retirement between steps aborts
                // before the license is cached or returned.
                fence();
                journal.confirmLicense(binding, record.requestID);
                fence();
                byte[] bytes = license.bytes();
                synchronized (challengeLock) {
                    // If close() ran meanwhile, the bytes are zeroed rather than stored, because
                    // close() has already cleared the map.
                    if (closed) {
                        Arrays.fill(bytes, (byte) 0);
                        throw new IOException("Protection retired");
                    }
                    challenges.put(challengeDigest, bytes);
                    keysConfirmed = true;
                }
                fence();
                success = true;
                // The caller gets a clone, kept apart from the cached array that close() zeroes.
                return new MediaDrmCallback.Response(bytes.clone());
            } catch (Exception exception) {
                keysConfirmed = false;
                // Any record not yet confirmed is marked unknown. Journal errors here are
                // swallowed so the uniform failure is still thrown.
                if (record != null && record.status != ViewerPlaybackJournal.Status.CONFIRMED) {
                    try { journal.markLicenseUnknown(binding, record.requestID); }
                    catch (Exception ignored) {}
                }
                listener.failed();
                throw failure();
            }
        } finally {
            admission.leave();
            // This runs after leave(), so a listener calling confirmed() sees the gate idle.
            if (success && !closed) listener.confirmed();
        }
    }

    @Override
    public MediaDrmCallback.Response executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        if (!admission.enter()) throw failure();
        try {
            fence();
            if (!C.WIDEVINE_UUID.equals(uuid)) throw new IOException("Unsupported protection");
            byte[] signed = request.getData();
            if (signed.length == 0 || signed.length > 262_144) throw new IOException("Invalid provisioning request");
            // Each byte must be 7-bit, because the request is embedded as a US-ASCII string in the
            // JSON body.
            for (byte value : signed) {
                if ((value & 0xff) > 0x7f) throw new IOException("Invalid native provisioning encoding");
            }
            String digest = GuestWidevinePlaybackCallback.sha256(signed);
            if (provisioning.size() >= 32) throw new IOException("Provisioning request limit");
            // putIfAbsent reserves the digest and detects a repeat in one atomic step.
            if (provisioning.putIfAbsent(digest, Boolean.TRUE) != null) throw new IOException("Provisioning attempt unconfirmed");
            URI uri = new URI(request.getDefaultUrl());
            int port = uri.getPort();
            // The device's default URL is used only if it names https, that exact host and path,
            // the default port or 443, with no user info or fragment and a query of at most 8192
            // characters.
            if (!"https".equals(uri.getScheme()) || !"www.googleapis.com".equals(uri.getHost())
                    || (port != -1 && port != 443) || uri.getUserInfo() != null || uri.getFragment() != null
                    || !"/certificateprovisioning/v1/devicecertificates/create".equals(uri.getRawPath())
                    || uri.getRawQuery() != null && uri.getRawQuery().length() > 8192) {
                throw new IOException("Unsupported provisioning origin");
            }
            JsonObject body = new JsonObject();
            body.addProperty("signedRequest", new String(signed, StandardCharsets.US_ASCII));
            Request providerRequest = new Request.Builder().url(uri.toString()).post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
            Call call = PROVISIONING.newCall(providerRequest);
            // The call is published before the closed check. A racing close() then either cancels
            // this call or is seen here.
            provisioningCall = call;
            if (closed || !current.getAsBoolean()) {
                call.cancel();
                throw new IOException("Protection retired");
            }
            fence();
            try (okhttp3.Response response = call.execute()) {
                fence();
                if (response.code() != 200 || response.body() == null) throw new IOException("Provisioning unconfirmed");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                InputStream input = response.body().byteStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The body is capped at 1 MiB (1,048,576 bytes), with a fence after each chunk
                    // so retirement stops the read.
                    if (output.size() + count > 1_048_576) throw new IOException("Provisioning response unavailable");
                    output.write(buffer, 0, count);
                    fence();
                }
                if (output.size() == 0) throw new IOException("Provisioning response unavailable");
                fence();
                return new MediaDrmCallback.Response(output.toByteArray());
            } finally {
                // Cleared on every exit so close() never cancels a finished call.
                provisioningCall = null;
            }
        } catch (Exception exception) {
            keysConfirmed = false;
            listener.failed();
            throw failure();
        } finally {
            admission.leave();
        }
    }

    private static MediaDrmCallbackException failure() {
        // One exception with an empty URI, no headers and zero bytes loaded, so no detail of the
        // real cause reaches ExoPlayer.
        DataSpec spec = new DataSpec.Builder().setUri(Uri.EMPTY).build();
        return new MediaDrmCallbackException(spec, Uri.EMPTY, Collections.emptyMap(), 0,
                new IOException("Protected playback unconfirmed"));
    }
}
