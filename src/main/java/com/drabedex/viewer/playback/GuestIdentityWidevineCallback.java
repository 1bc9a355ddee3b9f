/*
 * Answers ExoPlayer's Widevine key requests through the runtime's license call for one playback
 * session, and forwards provisioning requests to the fixed Google provisioning endpoint through a
 * restricted HTTP client. Each request passes fence() before and after its network steps, so
 * close() or a false current supplier ends it. Any failure clears keysConfirmed, runs the failed
 * callback and throws one generic exception. License responses are cached by challenge hash, so a
 * repeated challenge gets the same bytes. inFlight, under the object's monitor, lets
 * tryRetireIfIdle() and awaitDrained() coordinate with calls that are still running.
 */
package com.drabedex.viewer.playback;

import android.net.Uri;
import android.util.Base64;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.security.GuestIdentityRuntime;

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

/** Proxies Android's generic Widevine callback to the bound protocol. */
public final class GuestIdentityWidevineCallback implements MediaDrmCallback, AutoCloseable {
    /**
     * No cookies, authentication, cache, redirects or retries; 5 s to connect or read and 10 s per
     * call.
     */
    private static final OkHttpClient PROVISIONING = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .cache(null)
            .followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS).build();
    private final GuestIdentityRuntime runtime;
    private final String pbs;
    private final BooleanSupplier current;
    private final Runnable failed;
    /**
     * Guarded by its own lock. A null value marks a challenge whose license has not been stored,
     * so that challenge cannot be sent again.
     */
    private final Map<String, byte[]> challenges = new HashMap<>();
    /**
     * Hashes of provisioning requests already sent; each is allowed once, with at most 32 in
     * total.
     */
    private final ConcurrentHashMap<String, Boolean> provisioning = new ConcurrentHashMap<>();
    /**
     * Count of key and provisioning calls in progress, guarded by this object's monitor.
     */
    private int inFlight;
    private volatile boolean closed;
    private volatile boolean keysConfirmed;
    private volatile Call provisioningCall;

    public GuestIdentityWidevineCallback(
            GuestIdentityRuntime runtime,
            String pbs,
            BooleanSupplier current,
            Runnable failed) {
        this.runtime = runtime;
        this.pbs = pbs;
        this.current = current;
        this.failed = failed;
    }

    /**
     * Throws when closed, when current reports false, or when runtime.current() throws.
     */
    private void fence() throws Exception {
        if (closed || !current.getAsBoolean()) {
            throw new IOException("Original media retired");
        }
        runtime.current();
    }

    /**
     * True only after a successful license while the callback is open and still current.
     */
    public boolean confirmed() {
        return !closed && keysConfirmed && current.getAsBoolean();
    }

    @Override
    public MediaDrmCallback.Response executeKeyRequest(
            UUID drm,
            ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        synchronized (this) { inFlight++; }
        try {
            // The Widevine check and the challenge size limits follow; challenges must be 1 to
            // 262,144 bytes.
            fence();
            if (!C.WIDEVINE_UUID.equals(drm)) throw new IOException();
            byte[] challenge = request.getData();
            if (challenge.length < 1 || challenge.length > 256 * 1024) {
                throw new IOException();
            }
            String hash = GuestIdentityProtocol.hash(challenge);
            synchronized (challenges) {
                // A known challenge returns a copy of its cached license; if the earlier attempt
                // never stored one, it fails rather than asking again.
                if (challenges.containsKey(hash)) {
                    byte[] cached = challenges.get(hash);
                    if (cached == null) {
                        throw new IOException("Original license outcome unknown");
                    }
                    fence();
                    return new MediaDrmCallback.Response(cached.clone());
                }
                // At most 32 distinct challenges; the null placeholder reserves the hash before
                // the license call.
                if (challenges.size() >= 32) throw new IOException();
                challenges.put(hash, null);
            }
            JsonObject object = runtime.license(
                    runtime.installedPlayback(pbs), challenge);
            fence();
            byte[] key = Base64.decode(
                    GuestIdentityProtocol.text(object, "license_base64"),
                    Base64.NO_WRAP);
            // The license must name this session and be 1 to 262,144 bytes once decoded.
            if (!pbs.equals(GuestIdentityProtocol.text(
                    object, "playback_session_id")) || key.length < 1
                    || key.length > 256 * 1024) {
                throw new IOException();
            }
            synchronized (challenges) {
                // Checked under the same lock close() uses, so no license is cached after close()
                // has zeroed the map.
                if (closed) throw new IOException();
                challenges.put(hash, key.clone());
            }
            keysConfirmed = true;
            return new MediaDrmCallback.Response(key);
        } catch (Exception ignored) {
            keysConfirmed = false;
            failed.run();
            throw failure();
        } finally {
            synchronized (this) {
                inFlight--;
                notifyAll();
            }
        }
    }

    /**
     * Not synchronized on this, so it can run while calls are in flight: it cancels a running
     * provisioning call and zeroes the cached licenses.
     */
    @Override
    public void close() {
        closed = true;
        keysConfirmed = false;
        Call call = provisioningCall;
        if (call != null) call.cancel();
        synchronized (challenges) {
            for (byte[] response : challenges.values()) {
                if (response != null) Arrays.fill(response, (byte) 0);
            }
            challenges.clear();
        }
    }

    /** Retires this callback and reports whether it was still open and idle. */
    public synchronized boolean tryRetireIfIdle() {
        // inFlight changes only under the same monitor, so idle is exact here. The callback closes
        // either way, and later calls fail at fence().
        boolean idle = !closed && inFlight == 0;
        close();
        return idle;
    }

    /**
     * Woken by the notifyAll in each request's finally block.
     */
    public synchronized void awaitDrained() throws InterruptedException {
        while (inFlight != 0) wait();
    }

    @Override
    public MediaDrmCallback.Response executeProvisionRequest(
            UUID drm,
            ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        synchronized (this) { inFlight++; }
        try {
            fence();
            if (!C.WIDEVINE_UUID.equals(drm)) {
                throw new IOException("Unsupported protection");
            }
            byte[] signed = request.getData();
            if (signed.length == 0 || signed.length > 256 * 1024) {
                throw new IOException("Invalid provisioning request");
            }
            // Every byte must be 0x7F or below, because the request is sent as a US-ASCII string
            // in the JSON body.
            for (byte value : signed) {
                if ((value & 0xFF) > 0x7F) {
                    throw new IOException("Invalid native provisioning encoding");
                }
            }
            String hash = sha256(signed);
            if (provisioning.size() >= 32) {
                throw new IOException("Provisioning request limit");
            }
            // A repeated signed request is refused even if its first attempt succeeded.
            if (provisioning.putIfAbsent(hash, true) != null) {
                throw new IOException("Provisioning attempt unconfirmed");
            }
            URI url = new URI(request.getDefaultUrl());
            if (!"https".equals(url.getScheme())
                    || !"www.googleapis.com".equals(url.getHost())
                    || url.getPort() != -1 && url.getPort() != 443
                    || url.getUserInfo() != null || url.getFragment() != null
                    || !"/certificateprovisioning/v1/devicecertificates/create"
                    .equals(url.getRawPath())
                    || url.getRawQuery() != null
                    && url.getRawQuery().length() > 8192) {
                throw new IOException("Unsupported provisioning origin");
            }
            JsonObject payload = new JsonObject();
            payload.addProperty("signedRequest", new String(
                    signed, StandardCharsets.US_ASCII));
            Request post = new Request.Builder().url(url.toString())
                    .post(RequestBody.create(
                            payload.toString(),
                            MediaType.get("application/json"))).build();
            Call call = PROVISIONING.newCall(post);
            // Published for close() to cancel, then checked again, so a close() that ran just
            // before publication still stops the call.
            provisioningCall = call;
            if (closed || !current.getAsBoolean()) {
                call.cancel();
                throw new IOException("Protection retired");
            }
            fence();
            try (okhttp3.Response response = call.execute()) {
                fence();
                if (response.code() != 200 || response.body() == null) {
                    throw new IOException("Provisioning unconfirmed");
                }
                ByteArrayOutputStream output =
                        new ByteArrayOutputStream();
                InputStream input = response.body().byteStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The body is limited to 1,048,576 bytes, with fence() checked after each
                    // chunk.
                    if (output.size() + read > 1024 * 1024) {
                        throw new IOException("Provisioning response unavailable");
                    }
                    output.write(buffer, 0, read);
                    fence();
                }
                if (output.size() == 0) {
                    throw new IOException("Provisioning response unavailable");
                }
                fence();
                return new MediaDrmCallback.Response(output.toByteArray());
            } finally {
                provisioningCall = null;
            }
        } catch (Exception ignored) {
            keysConfirmed = false;
            failed.run();
            throw failure();
        } finally {
            synchronized (this) {
                inFlight--;
                notifyAll();
            }
        }
    }

    /**
     * Every failure surfaces as this one exception, with an empty URI, no headers and a fixed
     * cause.
     */
    private static MediaDrmCallbackException failure() {
        DataSpec spec = new DataSpec.Builder().setUri(Uri.EMPTY).build();
        return new MediaDrmCallbackException(
                spec, Uri.EMPTY, Collections.emptyMap(), 0,
                new IOException("Protected playback unconfirmed"));
    }

    /**
     * Uses the same hash as the license challenges.
     */
    private static String sha256(byte[] value) {
        return GuestIdentityProtocol.hash(value);
    }
}
