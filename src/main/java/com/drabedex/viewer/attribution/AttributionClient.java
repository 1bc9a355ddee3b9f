/*
 * Sends attribution commands as JSON POSTs to the configured catalog API and returns the validated
 * data object from the response. Each request carries the capture's bearer and guest id.
 * capture.current() is checked before the call runs and again after the body is read, so a
 * response is dropped if the identity went stale in between. Responses are capped at 16384 bytes
 * and must echo the request ID, carry fixed cache headers and pass exact key checks. close() may
 * run on another thread; it cancels the in-flight call and makes later posts fail.
 */
package com.drabedex.viewer.attribution;

import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.security.ViewerApiAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class AttributionClient implements AutoCloseable {
    /**
     * One client is shared by all instances and uses no cookies, authenticators, redirects,
     * retries or cache. Each post is therefore a single exchange, and the call timeout caps the
     * whole exchange at 20 seconds.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE).followRedirects(false)
            .followSslRedirects(false).retryOnConnectionFailure(false).cache(null)
            .connectTimeout(6, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS).build();
    private final String base;
    private final AttributionCapture capture;
    /**
     * Holds the call in flight so close() can cancel it from another thread. This field and closed
     * are volatile for that reason.
     */
    private volatile Call active;
    private volatile boolean closed;

    AttributionClient(AttributionCapture capture) throws Exception {
        this.capture = capture;
        URI uri = new URI(BuildConfig.CATALOG_API_BASE_URL);
        // The base URL must be HTTPS with a host, no user info, query or fragment, a port that is
        // absent or 443, and a base path that ViewerApiAddress accepts.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || !ViewerApiAddress.validBasePath(uri)) {
            throw new IOException("Trusted promotion HTTPS origin unavailable");
        }
        // Trailing slashes are removed so the path appended in post() has a single separator; for
        // example, …/api/ becomes …/api.
        base = BuildConfig.CATALOG_API_BASE_URL.replaceAll("/+$", "");
    }

    JsonObject post(String action, JsonObject command, JsonObject proof) throws Exception {
        if (closed) {
            throw new IOException("Original promotion request retired");
        }
        capture.current();
        String requestId = GuestIdentityProtocol.random("REQ");
        JsonObject body = GuestIdentityProtocol.object("guest_id", capture.guest,
                "command", command);
        // When given, proof contributes its binding_id and signature next to guest_id and command.
        if (proof != null) {
            body.add("binding_id", proof.get("binding_id"));
            body.add("signature", proof.get("signature"));
        }
        Request httpRequest = new Request.Builder()
                .url(base + "/v1/viewer/attribution/" + action)
                .header("Authorization", "Bearer " + capture.bearer)
                .header("X-Request-ID", requestId)
                .header("Content-Type", "application/json")
                .post(RequestBody.create(GuestIdentityProtocol.canonical(body),
                        MediaType.parse("application/json")))
                .build();
        Call call = HTTP.newCall(httpRequest);
        // Published before the closed test below. A close() that lands around this point is either
        // seen by that test or cancels this call.
        active = call;
        try {
            capture.current();
            if (closed) {
                throw new IOException();
            }
            try (Response response = call.execute()) {
                // contentLength() is -1 when unknown and passes this test. The read loop then
                // enforces the same 16384-byte limit as bytes arrive.
                if (response.body() == null || response.body().contentLength() > 16384) {
                    throw new IOException("Promotion wire bound");
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream input = response.body().byteStream()) {
                    byte[] chunk = new byte[1024];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        if (buffer.size() + read > 16384) {
                            throw new IOException("Promotion wire bound");
                        }
                        buffer.write(chunk, 0, read);
                    }
                }
                // Validation starts only after the whole body is read and the capture has been
                // re-checked.
                capture.current();
                if (closed
                        || !requestId.equals(response.header("X-Request-ID"))
                        || !"no-store".equals(response.header("Cache-Control"))
                        || !"no-cache".equals(response.header("Pragma"))
                        || !"nosniff".equals(response.header("X-Content-Type-Options"))) {
                    throw new IOException("Promotion original envelope");
                }
                JsonObject envelope = GuestIdentityProtocol.parse(buffer.toByteArray());
                GuestIdentityProtocol.exact(envelope, "success", "code", "message", "message_key",
                        "data", "timestamp", "request_id");
                if (!requestId.equals(GuestIdentityProtocol.text(envelope, "request_id"))) {
                    throw new IOException();
                }
                GuestIdentityProtocol.time(GuestIdentityProtocol.text(envelope, "timestamp"));
                // The response counts as confirmed only with HTTP 200, success true, code 10000
                // and an object in data.
                if (response.code() != 200
                        || !GuestIdentityProtocol.bool(envelope, "success")
                        || GuestIdentityProtocol.uint(envelope, "code") != 10000
                        || !envelope.get("data").isJsonObject()) {
                    throw new IOException("Promotion not confirmed");
                }
                JsonObject data = envelope.getAsJsonObject("data");
                GuestIdentityProtocol.exact(data, "binding_id", "state", "signing_message", "sdk_token",
                        "expires_at", "drama_id", "campaign_id", "creative_id", "market_code",
                        "attribution");
                String state = GuestIdentityProtocol.text(data, "state");
                // Any state outside these four is rejected.
                if (!state.equals("PENDING_PROOF") && !state.equals("ISSUED")
                        && !state.equals("ACCEPTED") && !state.equals("EXPIRED")) {
                    throw new IOException();
                }
                GuestIdentityProtocol.time(GuestIdentityProtocol.text(data, "expires_at"));
                // binding_id must be MMB- followed by exactly 32 lowercase hex digits.
                if (!GuestIdentityProtocol.text(data, "binding_id").matches("MMB-[0-9a-f]{32}")) {
                    throw new IOException();
                }
                // Returns a deep copy, so the result does not share structure with the parsed
                // envelope.
                return data.deepCopy();
            }
        } finally {
            // Clears active only while it still refers to this call, so a newer call's reference
            // is kept.
            if (active == call) {
                active = null;
            }
        }
    }

    @Override
    public void close() {
        // closed is set before cancelling, so a post that has not yet reached execute() sees the
        // flag and aborts.
        closed = true;
        Call c = active;
        if (c != null) {
            c.cancel();
        }
    }
}
