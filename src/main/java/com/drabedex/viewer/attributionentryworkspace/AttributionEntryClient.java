/*
 * Posts JSON to the attribution entry workspace endpoints under the configured HTTPS API base and
 * checks each reply strictly. post sends a bearer-authorised request with a random request id,
 * then requires a JSON body of at most 8192 bytes, exact single-valued echo and no-cache headers,
 * and a success envelope before it returns a copy of "data". resolve and permit add field checks
 * on top of that. permit turns an allowed answer into a Permit whose lifetime is capped by the
 * server's window minus the round trip and by owner.remaining(). close sets a flag and cancels the
 * in-flight call, so that call and any later post fail.
 */
package com.drabedex.viewer.attributionentryworkspace;

import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.security.ViewerApiAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class AttributionEntryClient implements AutoCloseable {
    /**
     * One shared client with no cookies, no auth or proxy-auth retries, no redirects, no
     * connection retries and no cache; connect 4 s, read 6 s, whole call 10 s.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE).followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false).cache(null).connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS).callTimeout(10, TimeUnit.SECONDS).build();
    /**
     * active holds the in-flight call so close, possibly on another thread, can cancel it; both
     * fields are volatile for that cross-thread visibility.
     */
    private final EntryOwner owner; private final String base; private volatile Call active;
    private volatile boolean closed;
    AttributionEntryClient(EntryOwner owner) throws Exception { this.owner = owner;
        URI u = new URI(BuildConfig.CATALOG_API_BASE_URL);
        // Construction fails unless the base is https with a host, no user info, query or
        // fragment, no port or port 443, and a path ViewerApiAddress accepts.
        if (!"https".equals(u.getScheme()) || u.getHost() == null || u.getUserInfo() != null
                || u.getRawQuery() != null || u.getRawFragment() != null
                || u.getPort() != -1 && u.getPort() != 443
                || !ViewerApiAddress.validBasePath(u)) throw new IOException("Configured original HTTPS origin required");
        base = BuildConfig.CATALOG_API_BASE_URL.replaceAll("/+$", ""); }

    private JsonObject post(String path, JsonObject body) throws Exception {
        owner.current(); if (closed) throw new IOException(); String id = GuestIdentityProtocol.random("REQ");
        Request r = new Request.Builder().url(base + "/v1/viewer/attribution-entry-workspace/" + path)
                .header("Authorization", "Bearer " + owner.bearer).header("X-Request-ID", id)
                .header("Cache-Control", "no-store").header("Pragma", "no-cache")
                .post(RequestBody.create(GuestIdentityProtocol.canonical(body),
                        MediaType.parse("application/json; charset=utf-8"))).build();
        // Published before execute so close can cancel it; the finally block clears it.
        Call call = HTTP.newCall(r); active = call;
        // closed is checked again after active is set, which catches a close that ran before the
        // call was published and so had nothing to cancel.
        try { owner.current(); if (closed) throw new IOException();
            try (Response response = call.execute()) {
                // A declared length over 8192 fails early; an unknown length reports -1 and
                // passes, so the read loop below enforces the cap.
                if (response.body() == null || response.body().contentType() == null
                        || !"application".equals(response.body().contentType().type())
                        || !"json".equals(response.body().contentType().subtype())
                        || response.body().contentLength() > 8192) throw new IOException();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream stream = response.body().byteStream()) { byte[] b = new byte[1024]; int n;
                    // The check comes before each write: with 8000 bytes held and 300 read, 8300
                    // exceeds 8192 and fails.
                    while ((n = stream.read(b)) != -1) { if (out.size() + n > 8192) throw new IOException(); out.write(b, 0, n); } }
                // single requires exactly one header of that name with exactly that value, so a
                // duplicated or differing header fails.
                owner.current(); if (closed || !single(response, "X-Request-ID", id)
                        || !single(response, "Cache-Control", "no-store")
                        || !single(response, "Pragma", "no-cache")
                        || !single(response, "X-Content-Type-Options", "nosniff")) throw new IOException();
                JsonObject env = GuestIdentityProtocol.parse(out.toByteArray()); GuestIdentityProtocol.exact(env, "success", "code", "message", "message_key", "data", "timestamp", "request_id");
                GuestIdentityProtocol.time(GuestIdentityProtocol.text(env, "timestamp"));
                // The HTTP status is tested only after the body parsed, so a non-200 reply also
                // needs a well-formed envelope to reach this point; either way it throws.
                if (!id.equals(GuestIdentityProtocol.text(env, "request_id")) || response.code() != 200 || !GuestIdentityProtocol.bool(env, "success") || GuestIdentityProtocol.uint(env, "code") != 10000
                        || !"Success".equals(GuestIdentityProtocol.text(env, "message")) || !"SUCCESS".equals(GuestIdentityProtocol.text(env, "message_key")))
                    throw new IOException("Original navigation unavailable");
                // A deep copy is returned, detached from the parsed envelope.
                JsonObject data = env.getAsJsonObject("data"); owner.current(); return data.deepCopy(); } }
        finally { active = null; }
    }

    JsonObject resolve(JsonObject query) throws Exception {
        // The query comes from direct or provider below; the reply must have exactly these keys.
        JsonObject d = post("resolve", GuestIdentityProtocol.object("guest_id", owner.guest, "query", query)); GuestIdentityProtocol.exact(d, "kind", "drama_id", "campaign_id", "creative_id", "tracking_code", "market_code", "source_sha256", "promotion_window", "as_of");
        if (!"ORIGINAL_ONELINK_NAVIGATION".equals(GuestIdentityProtocol.text(d, "kind"))
                || !GuestIdentityProtocol.text(d, "source_sha256").matches("[a-f0-9]{64}")
                || !GuestIdentityProtocol.text(d, "market_code").matches("[A-Z]{2}")
                || !GuestIdentityProtocol.text(d, "tracking_code").matches("[A-Za-z0-9_.:-]{1,128}")
                || !Arrays.asList("NOT_ELIGIBILITY", "EXPIRED").contains(GuestIdentityProtocol.text(d, "promotion_window")))
            throw new IOException();
        // Each of the three ids uses the same 1 to 48 character pattern as drama ids elsewhere.
        for (String k : new String[] {"drama_id", "campaign_id", "creative_id"})
            if (!GuestIdentityProtocol.text(d, k).matches("[A-Za-z0-9_-]{1,48}")) throw new IOException();
        GuestIdentityProtocol.time(GuestIdentityProtocol.text(d, "as_of")); owner.current(); return d; }

    /**
     * The start time is taken before the request so the round trip is subtracted from the permit's
     * budget.
     */
    Permit permit(String event) throws Exception { long began = SystemClock.elapsedRealtime();
        JsonObject d = post("observation-permit", GuestIdentityProtocol.object("guest_id", owner.guest, "event_name", event)); GuestIdentityProtocol.exact(d, "state", "event_name", "purpose_code", "category", "publication_id", "source_sha256", "as_of", "valid_until");
        String state = GuestIdentityProtocol.text(d, "state"); long at = GuestIdentityProtocol.time(GuestIdentityProtocol.text(d, "as_of")), until = GuestIdentityProtocol.time(GuestIdentityProtocol.text(d, "valid_until"));
        // The server window must be positive and at most 5000 ms, for example as_of plus 5000 at
        // most.
        if (!event.equals(GuestIdentityProtocol.text(d, "event_name")) || !GuestIdentityProtocol.text(d, "source_sha256").matches("[a-f0-9]{64}") || until <= at || until - at > 5000) throw new IOException("Original observation permit changed");
        // Non-allowed answers return null, but only for UNCONFIGURED or NOT_ALLOWED with all three
        // detail fields null; anything else is an error.
        if (!state.equals("ALLOWED")) {
            if (!Arrays.asList("UNCONFIGURED", "NOT_ALLOWED").contains(state)
                    || !d.get("purpose_code").isJsonNull() || !d.get("category").isJsonNull()
                    || !d.get("publication_id").isJsonNull()) throw new IOException();
            return null;
        }
        String purpose = GuestIdentityProtocol.text(d, "purpose_code"), category = GuestIdentityProtocol.text(d, "category"), publication = GuestIdentityProtocol.text(d, "publication_id");
        if (!purpose.matches("[A-Z][A-Z0-9_]{0,63}") || !publication.matches("[A-Za-z0-9_-]{1,48}")
                || !Arrays.asList("MARKETING_ATTRIBUTION", "PERSONALIZED_ADVERTISING", "PERSONALIZED_RECOMMENDATIONS").contains(category)) throw new IOException();
        long elapsed = SystemClock.elapsedRealtime() - began;
        // The clock read here is monotonic, so a negative difference is treated as a failure.
        if (elapsed < 0) throw new IOException();
        // Example: a 5000 ms window, 1200 ms elapsed and 10000 ms remaining give 3800; with 2000
        // remaining it gives 2000; a negative result clamps to 0, which makes current() false.
        return new Permit(owner, purpose, category, publication, Math.max(0, Math.min(owner.remaining(), until - at - elapsed))); }

    /**
     * direct fills only source_url, and provider fills everything else with an empty source_url;
     * both send the same six keys.
     */
    static JsonObject direct(String url) { return GuestIdentityProtocol.object("source_url", url, "tracking_code", "", "drama_id", "", "campaign_id", "", "creative_id", "", "market_code", ""); }
    static JsonObject provider(String drama, String campaign, String tracking, String creative, String market) {
        return GuestIdentityProtocol.object("source_url", "", "tracking_code", tracking, "drama_id", drama, "campaign_id", campaign, "creative_id", creative, "market_code", market); }
    private static boolean single(Response response, String name, String value) { return response.headers(name).size() == 1 && value.equals(response.header(name)); }
    @Override public void close() { closed = true; Call call = active; if (call != null) call.cancel(); }

    /**
     * Records wall and monotonic time at construction; budget is in milliseconds.
     */
    static final class Permit { final String purpose, category, publication; private final long wall = System.currentTimeMillis(), mono = SystemClock.elapsedRealtime(), budget; private final EntryOwner owner;
        Permit(EntryOwner owner, String purpose, String category, String publication, long budget) {
            this.owner = owner; this.purpose = purpose; this.category = category; this.publication = publication; this.budget = budget; }
        /**
         * Requires owner.memory(), a positive budget, neither clock gone backwards, and both
         * elapsed times under budget; with a budget of 3800, it turns false once 3800 ms have
         * passed on either clock.
         */
        boolean current() { return owner.memory() && budget > 0 && System.currentTimeMillis() >= wall
                && SystemClock.elapsedRealtime() >= mono
                && System.currentTimeMillis() - wall < budget
                && SystemClock.elapsedRealtime() - mono < budget; } }
}
