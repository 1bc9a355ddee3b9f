/*
 * Sends small JSON POST requests to a fixed set of auth endpoints and returns the status code
 * together with a size-checked body. post first passes the URL and bearer token through allowed,
 * which pairs each path with whether a token may be sent, and then rejects empty bodies or bodies
 * over 4096 bytes. Before any body bytes are read, the response headers must show exactly one JSON
 * content type, identity encoding, and at most one of a canonical Content-Length or chunked
 * Transfer-Encoding. readBounded then copies at most 64 KiB. Header and length failures surface as
 * InvalidResponse, which callers can still catch as IOException.
 */
package com.drabedex.viewer.security;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.network.ViewerHttp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class SessionHttpTransport {
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;
    private static final int MAX_REQUEST_BYTES = 4096;
    private static final MediaType JSON = MediaType.get("application/json");
    /**
     * Cookies, authentication challenges, redirects, connection retries and caching are all off,
     * so each call is one request to the exact validated URL. The 5-second callTimeout bounds the
     * whole call, including reading the body.
     */
    private static final OkHttpClient CLIENT = ViewerHttp.clientBuilder()
        .cookieJar(CookieJar.NO_COOKIES)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .cache(null)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.SECONDS)
        .build();

    private SessionHttpTransport() {}

    /**
     * Every rejection here throws before any network I/O. A null accessOrNull sends no
     * Authorization header, and allowed decides per path whether a token must or must not be
     * present.
     */
    static Reply post(URL endpoint, String accessOrNull, byte[] body) throws IOException {
        if (!allowed(endpoint, accessOrNull) || body == null || body.length == 0
            || body.length > MAX_REQUEST_BYTES) {
            throw new IOException("invalid auth request");
        }
        Request.Builder rb = new Request.Builder()
            .url(endpoint)
            .header("Accept", "application/json")
            .header("Accept-Encoding", "identity")
            .post(RequestBody.create(body, JSON));
        if (accessOrNull != null) rb.header("Authorization", "Bearer " + accessOrNull);
        // try-with-resources closes the response on every path, including when a header check
        // below throws.
        try (Response response = CLIENT.newCall(rb.build()).execute()) {
            List<String> ct = response.headers().values("Content-Type");
            List<String> enc = response.headers().values("Content-Encoding");
            List<String> cl = response.headers().values("Content-Length");
            List<String> te = response.headers().values("Transfer-Encoding");
            // Content-Type parameters after the first semicolon are ignored, so "application/json;
            // charset=utf-8" passes, while a second Content-Type header or any other type fails.
            // Content-Length together with Transfer-Encoding is refused, as is any transfer coding
            // other than chunked.
            if (ct.size() != 1 || !"application/json".equals(ct.get(0)
                .split(";", 2)[0].trim().toLowerCase(Locale.ROOT))
                || enc.size() > 1 || (enc.size() == 1 && !"identity".equalsIgnoreCase(enc.get(0).trim()))
                || cl.size() > 1 || te.size() > 1 || (!cl.isEmpty() && !te.isEmpty())
                || (!te.isEmpty() && !"chunked".equalsIgnoreCase(te.get(0).trim()))) {
                throw new InvalidResponse();
            }
            long declared = -1L;
            if (!cl.isEmpty()) {
                String value = cl.get(0).trim();
                // The pattern admits only plain decimal without leading zeros, up to 19 digits. A
                // 19-digit value such as 9999999999999999999 still overflows parseLong, and that
                // failure is also mapped to InvalidResponse.
                if (!value.matches("0|[1-9][0-9]{0,18}")) throw new InvalidResponse();
                try { declared = Long.parseLong(value); }
                catch (NumberFormatException ignored) { throw new InvalidResponse(); }
                // declared stays -1 when no length was sent. A declared length above 65536 is
                // refused before any body bytes are read.
                if (declared > MAX_RESPONSE_BYTES) throw new InvalidResponse();
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) throw new InvalidResponse();
            return new Reply(response.code(), readBounded(responseBody.byteStream(), declared));
        }
    }

    /**
     * Reads in 8 KiB chunks and fails as soon as the total would pass the cap: with 61440 bytes
     * held, another 8192-byte read makes 69632 and throws. With a declared length, the final count
     * must match it exactly, and a mid-read I/O failure is reported as InvalidResponse. Without
     * one, the original IOException propagates.
     */
    private static byte[] readBounded(InputStream in, long declared) throws IOException {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (out.size() + read > MAX_RESPONSE_BYTES) throw new InvalidResponse();
                out.write(buffer, 0, read);
            }
            if (declared >= 0 && out.size() != declared) throw new InvalidResponse();
            return out.toByteArray();
        } catch (InvalidResponse failure) {
            throw failure;
        } catch (IOException failure) {
            if (declared >= 0) throw new InvalidResponse();
            throw failure;
        }
    }

    private static boolean allowed(URL endpoint, String access) {
        if (endpoint == null) return false;
        try {
            URI uri = endpoint.toURI();
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = ViewerApiAddress.logicalPath(uri);
            if (host == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null) return false;
            // Build flavor check; this build is the "dev" flavor, which permits cleartext loopback.
            boolean devLoopback = "dev".equals(BuildConfig.FLAVOR) && "http".equals(scheme)
                && ("127.0.0.1".equals(host) || "10.0.2.2".equals(host));
            if (!"https".equals(scheme) && !devLoopback) return false;
            if ("/v1/auth/refresh".equals(path) || "/v1/auth/viewer/device-challenge".equals(path)
                || "/v1/auth/viewer/login".equals(path)
                || "/v1/auth/viewer/refresh".equals(path)) return access == null;
            if ("/v1/auth/logout".equals(path)) return access != null
                && access.matches("at_[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]");
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Thrown by post and readBounded for header, length and size violations. As an IOException
     * subtype, it flows through callers' existing I/O handling.
     */
    static final class InvalidResponse extends IOException {}

    /**
     * The body array is the one built by readBounded and is stored without copying.
     */
    static final class Reply {
        final int status;
        final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }
}
