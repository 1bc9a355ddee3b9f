/*
 * Sends size-capped JSON POSTs to a fixed list of viewer account, library, notification and
 * content-report endpoints and returns the status and body. All three entry points funnel into
 * postInternal, which re-checks the endpoint, credential and sizes and attaches either a Bearer
 * token or an X-Report-Owner header. It then runs the call on one shared client. When a request id
 * is supplied, caching and echo headers are verified for every status; otherwise only a 200 has
 * its headers checked and its body read.
 */
package com.drabedex.viewer.data;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.security.ViewerApiAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Strict channel for allow-listed, non-media viewer JSON APIs. */
final class BearerJsonTransport {
    private static final MediaType JSON = MediaType.get("application/json");
    /** Build flavor; the "dev" flavor also admits plain HTTP to local loopback hosts. */
    private static final String VIEWER_FLAVOR = BuildConfig.FLAVOR;
    /**
     * One shared client with no cookies, authenticators, redirects, connection retries or cache,
     * and a 5-second limit on connect, read, write and the whole call; a 3xx therefore comes back
     * as a plain status.
     */
    private static final OkHttpClient CLIENT = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE).followRedirects(false)
            .followSslRedirects(false).retryOnConnectionFailure(false).cache(null)
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS).callTimeout(5, TimeUnit.SECONDS).build();
    private BearerJsonTransport() {}

    static final class Reply {
        /**
         * language and languageRevision are copied from response headers only when a body is read,
         * and stay null otherwise.
         */
        final int status; final byte[] body; String language; String languageRevision;
        Reply(int status, byte[] body) { this.status = status; this.body = body; }
    }
    static final class InvalidResponse extends IOException {}

    static Reply post(URL endpoint, String accessToken, byte[] request, int maximum)
            throws IOException { return postInternal(endpoint, accessToken, request, maximum, null, null); }

    static Reply postStrictNotifications(URL endpoint, String at, byte[] request, int maximum, String requestId) throws IOException {
        // Only the three notification paths are accepted, and the request id must be 1 to 128
        // letters, digits, underscores or hyphens.
        if (endpoint == null || (!"/v1/notifications/read-state/query".equals(logicalPath(endpoint))
                && !"/v1/notifications/messages/query".equals(logicalPath(endpoint))
                && !"/v1/notifications/read-state/mark-all".equals(logicalPath(endpoint))) || requestId == null || !requestId.matches("[A-Za-z0-9_-]{1,128}")) throw new IOException("invalid notification receipt request");
        return postInternal(endpoint, at, request, maximum, requestId, null);
    }
    static Reply postContentReport(URL endpoint, String accessToken, String owner, byte[] request,
            int maximum, String requestId) throws IOException {
        // Exactly one of accessToken and owner must be present, since the equality holds when both
        // are null or both are set.
        if (!reportEndpoint(endpoint) || (accessToken == null) == (owner == null)
                || requestId == null || !requestId.matches("[A-Za-z0-9_-]{1,128}")) throw new IOException("invalid content report request");
        return postInternal(endpoint, accessToken, request, maximum, requestId, owner);
    }
    private static boolean reportEndpoint(URL endpoint) {
        return endpoint != null && ("/v1/content-reports/submit".equals(logicalPath(endpoint))
                || "/v1/content-reports/query".equals(logicalPath(endpoint))
                || "/v1/content-reports/outcome".equals(logicalPath(endpoint)));
    }
    private static Reply postInternal(URL endpoint, String accessToken, byte[] request, int maximum,
            String strictRequestId, String reportOwner) throws IOException {
        boolean owner = reportOwner != null;
        // An owner must be 43 URL-safe characters whose last one comes from a restricted set. A
        // token is "at_" plus 13 to 509 characters, so 16 to 512 in all. Bodies must be 1 to
        // 32,768 bytes, and maximum must be 1 to 1,048,576.
        if (!allowedEndpoint(endpoint) || (owner ? !reportEndpoint(endpoint) || accessToken != null
                || !reportOwner.matches("[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]") : accessToken == null
                || !accessToken.matches("at_[A-Za-z0-9_-]{13,509}")) || request == null
                || request.length == 0
                || request.length > 32_768 || maximum < 1 || maximum > 1_048_576)
            throw new IOException(owner ? "invalid content report request" : "invalid Bearer request");
        // Asking for identity encoding keeps the body as sent, and the Content-Encoding check
        // below then insists on that.
        Request.Builder builder = new Request.Builder().url(endpoint)
                .header("Accept", "application/json").header("Accept-Encoding", "identity")
                .post(RequestBody.create(request, JSON));
        if (owner) builder.header("X-Report-Owner", reportOwner);
        else builder.header("Authorization", "Bearer " + accessToken);
        if (strictRequestId != null) builder.header("X-Request-ID", strictRequestId);
        Request okHttpRequest = builder.build();
        try (Response response = CLIENT.newCall(okHttpRequest).execute()) {
            // Without a request id, a non-200 returns only its status with a null body; with one,
            // the header checks and the body read run for every status.
            int status = response.code(); if (status != 200 && strictRequestId == null) return new Reply(status, null);
            if (strictRequestId != null) {
                java.util.List<String> cache = response.headers().values("Cache-Control");
                java.util.List<String> pragma = response.headers().values("Pragma");
                java.util.List<String> echoedValues = response.headers().values("X-Request-ID");
                if (cache.size() != 1 || !"no-store".equalsIgnoreCase(cache.get(0).trim())
                        || pragma.size() != 1 || !"no-cache".equalsIgnoreCase(pragma.get(0).trim())
                        || ((reportEndpoint(endpoint) || "/v1/notifications/messages/query".equals(logicalPath(endpoint)))
                        && echoedValues.size() != 1)
                        || echoedValues.size() > 1 || (echoedValues.size() == 1 && !strictRequestId.equals(echoedValues.get(0)))) {
                    throw new InvalidResponse();
                }
            }
            java.util.List<String> type = response.headers().values("Content-Type");
            java.util.List<String> encoding = response.headers().values("Content-Encoding");
            java.util.List<String> length = response.headers().values("Content-Length");
            java.util.List<String> transfer = response.headers().values("Transfer-Encoding");
            // The media type before any ";" must be application/json, and Content-Encoding may
            // only be absent or identity. Content-Length and Transfer-Encoding each appear at most
            // once and never together, and Transfer-Encoding may only be chunked.
            if (type.size() != 1 || !"application/json".equals(type.get(0).split(";", 2)[0].trim().toLowerCase(java.util.Locale.ROOT))
                    || encoding.size() > 1 || (encoding.size() == 1 && !"identity".equalsIgnoreCase(encoding.get(0).trim()))
                    || length.size() > 1 || transfer.size() > 1 || (!length.isEmpty() && !transfer.isEmpty()) || (!transfer.isEmpty() && !"chunked".equalsIgnoreCase(transfer.get(0).trim()))) throw new InvalidResponse();
            long declaredLength = -1;
            if (!length.isEmpty()) {
                // The pattern forbids signs and leading zeros but allows 19 digits. A value such
                // as 9999999999999999999 therefore passes it and overflows parseLong, which is
                // also mapped to InvalidResponse.
                String digits = length.get(0).trim(); if (!digits.matches("0|[1-9][0-9]{0,18}")) throw new InvalidResponse();
                // A declared length above maximum is refused before any body byte is read.
                try { declaredLength = Long.parseLong(digits); } catch (NumberFormatException invalid) { throw new InvalidResponse(); } if (declaredLength > maximum) throw new InvalidResponse();
            }
            ResponseBody body = response.body();
            if (body == null) throw new InvalidResponse();
            Reply reply = new Reply(status, readBounded(body.byteStream(), maximum, declaredLength)); reply.language = response.header("X-Viewer-UI-Locale"); reply.languageRevision = response.header("X-Viewer-Language-Revision"); return reply;
        }
    }
    /**
     * Any conversion failure yields null, which matches none of the path constants, so the
     * endpoint is rejected.
     */
    private static String logicalPath(URL endpoint) { try { return ViewerApiAddress.logicalPath(endpoint.toURI()); } catch (Exception invalid) { return null; } }
    /**
     * Fails as soon as the running total would pass maximum; for example, 900 bytes held plus a
     * 200-byte read with maximum 1,000 is refused. With a declared length, the final size must
     * equal it exactly.
     */
    private static byte[] readBounded(InputStream input, int maximum, long declaredLength) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8_192];
            int read;
            while ((read = source.read(buffer)) != -1) {
                if (output.size() + read > maximum) throw new InvalidResponse();
                output.write(buffer, 0, read);
            }
            if (declaredLength >= 0 && output.size() != declaredLength) throw new InvalidResponse();
            return output.toByteArray();
        } catch (InvalidResponse invalid) {
            // InvalidResponse is rethrown as is. Other I/O failures become InvalidResponse only
            // when a length was declared, and otherwise propagate unchanged.
            throw invalid;
        } catch (IOException failure) { if (declaredLength >= 0) throw new InvalidResponse(); throw failure; }
    }
    private static boolean allowedEndpoint(URL endpoint) {
        if (endpoint == null) return false;
        try {
            URI uri = endpoint.toURI(); String scheme = uri.getScheme(), host = uri.getHost(), logicalPath = ViewerApiAddress.logicalPath(uri);
            // Endpoints with user info, a query, a fragment or no host are refused outright.
            if (host == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) return false;
            boolean productionHttps = "https".equals(scheme),
                    debugLoopback = "dev".equals(VIEWER_FLAVOR) && "http".equals(scheme) && ("127.0.0.1".equals(host) || "10.0.2.2".equals(host));
            if (!productionHttps && !debugLoopback) return false;
            // The logical path from ViewerApiAddress must equal one of these exactly; anything
            // else, including a null path, is refused.
            return "/v1/auth/session_context".equals(logicalPath)
                    || "/v1/auth/session_device_context".equals(logicalPath)
                    || "/v1/account/profile/query".equals(logicalPath)
                    || "/v1/account/profile/edit/query".equals(logicalPath)
                    || "/v1/account/profile/update".equals(logicalPath)
                    || "/v1/viewer/history/query".equals(logicalPath)
                    || "/v1/viewer/favorites/query".equals(logicalPath)
                    || "/v1/viewer/favorites/add".equals(logicalPath)
                    || "/v1/viewer/favorites/remove".equals(logicalPath)
                    || "/v1/viewer/wallet/query".equals(logicalPath)
                    || "/v1/viewer/vip/subscription/query".equals(logicalPath)
                    || "/v1/notifications/query".equals(logicalPath)
                    || "/v1/notifications/messages/query".equals(logicalPath)
                    || "/v1/notifications/read-state/query".equals(logicalPath)
                    || "/v1/notifications/read-state/mark-all".equals(logicalPath)
                    || "/v1/content-reports/submit".equals(logicalPath)
                    || "/v1/content-reports/query".equals(logicalPath)
                    || "/v1/content-reports/outcome".equals(logicalPath);
        } catch (Exception invalid) {
            return false;
        }
    }
}
