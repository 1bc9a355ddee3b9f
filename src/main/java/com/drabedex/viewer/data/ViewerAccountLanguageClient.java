/*
 * Reads and updates the account interface language over HTTPS, bound to the access/refresh pair
 * and session-change revision captured when the client is opened. configured reads the current
 * pair from the Android session store and confirms the revision did not move. It then loads the
 * locally remembered account language, running a session restore once if that is missing, and
 * seeds the client with it. verify runs in query, before and after each request, and after
 * decoding; it throws once the pair, revision, visibility or closed state changes. save posts an
 * update with the expected revision, checks a strict response envelope and the revision
 * arithmetic, then remembers the result; close cancels any call in flight.
 */
package com.drabedex.viewer.data;

import android.content.Context;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.preferences.ViewerLanguageState;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerApiAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Account interface language bound to the session pair it was opened with. */
public final class ViewerAccountLanguageClient implements AutoCloseable {
    /**
     * The client is shared by all instances: no cookies, no auth challenges, no redirects, no
     * retries and no cache. Timeouts are 4 s to connect, 6 s to read and 10 s for the whole call.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .cache(null)
            .connectTimeout(4L, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(6L, java.util.concurrent.TimeUnit.SECONDS)
            .callTimeout(10L, java.util.concurrent.TimeUnit.SECONDS)
            .build();
    public static final class Snapshot {
        public final String locale, revision;
        Snapshot(String locale, String revision) {
            this.locale = locale; this.revision = revision;
        }
    }
    private final FavoriteAccountPager.SessionSource source;
    private final FavoriteAccountPager.Tokens pair;
    private final BooleanSupplier visible;
    private final long revision;
    private final String user;
    private final String base;
    /**
     * Holds the call in flight so that close, from another thread, can cancel it.
     */
    private volatile Call active;
    private volatile boolean closed;
    private Snapshot snapshot;

    /**
     * Returns null when the store holds no pair.
     */
    public static ViewerAccountLanguageClient configured(Context context,
                                                         BooleanSupplier current) throws Exception {
        com.drabedex.viewer.security.AndroidSessionStore.CurrentPairReader
                reader = new com.drabedex.viewer.security.AndroidSessionStore(context)
                .currentPairReader();
        FavoriteAccountPager.SessionSource base = () -> {
            com.drabedex.viewer.security.SessionPairStore.SessionPair item =
                    reader.read();
            return item == null ? null : new FavoriteAccountPager.Tokens(
                    item.accessToken, item.refreshToken);
        };
        // The revision is read before and after the pair, so a change during the read throws
        // instead of binding a half-updated pair.
        long start = SessionPairChanges.revision();
        FavoriteAccountPager.Tokens first = base.current();
        if (start != SessionPairChanges.revision()) throw new IOException("Session changed");
        if (first == null) return null;
        FavoriteAccountPager.Tokens captured = first;
        // Hands back the captured tokens only while the supplier is true, the thread is not
        // interrupted, the revision is unchanged and the store still holds the same pair;
        // otherwise it throws. The restore below uses this source.
        FavoriteAccountPager.SessionSource bound = () -> {
            FavoriteAccountPager.Tokens now = base.current();
            if (!current.getAsBoolean() || Thread.currentThread().isInterrupted()
                    || start != SessionPairChanges.revision() || now == null
                    || !captured.access.equals(now.access)
                    || !captured.refresh.equals(now.refresh)) {
                throw new IOException("Original language owner retired");
            }
            return captured;
        };
        ViewerLanguageState.Account stored =
                ViewerLanguageState.account(context, captured.access);
        // If no language is remembered for this access token, a restore runs once and the lookup
        // is repeated; a second miss throws.
        if (stored == null) {
            new CurrentSessionRestoreClient(BuildConfig.CATALOG_API_BASE_URL, bound).restore();
            stored = ViewerLanguageState.account(context, captured.access);
        }
        if (stored == null) throw new IOException("Session language unavailable");
        ViewerAccountLanguageClient client = new ViewerAccountLanguageClient(
                base, captured, current, start, stored.user, BuildConfig.CATALOG_API_BASE_URL);
        // A remembered revision of "0" becomes null, and save turns a null revision back into
        // zero.
        client.snapshot = new Snapshot(stored.tag,
                "0".equals(stored.revision) ? null : stored.revision);
        return client;
    }

    ViewerAccountLanguageClient(FavoriteAccountPager.SessionSource source,
                                FavoriteAccountPager.Tokens pair, BooleanSupplier current,
                                long revision, String user, String base) throws Exception {
        URI parsed = new URI(base);
        if (!"https".equals(parsed.getScheme()) || parsed.getHost() == null
                || parsed.getUserInfo() != null || parsed.getRawQuery() != null
                || parsed.getRawFragment() != null
                || !ViewerApiAddress.validBasePath(parsed)) {
            throw new IOException("Invalid API origin");
        }
        this.source = source; this.pair = pair; this.visible = current;
        this.revision = revision; this.user = user;
        this.base = base.endsWith("/")
                ? base.substring(0, base.length() - 1) : base;
        verify();
    }

    public void verify() throws Exception {
        // In configured clients the source reads the store directly; the revision is compared both
        // before and after the token checks.
        FavoriteAccountPager.Tokens now = source.current();
        if (closed || !visible.getAsBoolean() || Thread.currentThread().isInterrupted()
                || revision != SessionPairChanges.revision() || now == null
                || !pair.access.equals(now.access) || !pair.refresh.equals(now.refresh)
                || revision != SessionPairChanges.revision()) {
            throw new IOException("Original language owner retired");
        }
    }

    /**
     * No network call: this returns the remembered or last saved snapshot once verify passes.
     */
    public Snapshot query() throws Exception { verify(); return snapshot; }

    public Snapshot save(String locale, Snapshot expected) throws Exception {
        if (!supported(locale) || expected == null) throw new IOException("Missing current language");
        Snapshot out;
        try {
            out = read("update", GuestIdentityProtocol.object(
                    "product_code", "VIEWER", "expected_revision", expected.revision,
                    "ui_locale", locale));
        } catch (Exception error) {
            ViewerLanguageState.forget(ViewerHttp.applicationContext(), pair.access);
            throw error;
        }
        // Saving the same locale over a known revision must keep that revision; otherwise it must
        // rise by one. Example: expected ("es","7") saving "es" gives "7"; saving "zh-CN" gives
        // "8"; a null expected revision gives "1".
        BigInteger current = expected.revision == null
                ? BigInteger.ZERO : new BigInteger(expected.revision);
        BigInteger expectedNext = expected.revision != null && locale.equals(expected.locale)
                ? current : current.add(BigInteger.ONE);
        // On a mismatch neither the remembered language nor the snapshot field is updated.
        if (!locale.equals(out.locale) || out.revision == null
                || !expectedNext.toString().equals(out.revision)) {
            throw new IOException("Unconfirmed language update");
        }
        ViewerLanguageState.remember(
                ViewerHttp.applicationContext(), pair.access, user,
                out.locale, out.revision);
        snapshot = out;
        return out;
    }

    private Snapshot read(String path, com.google.gson.JsonObject body) throws Exception {
        verify();
        // The ID is "REQ-" plus 32 hex digits; the response must echo it in both the header and
        // the body.
        String rid = "REQ-" + UUID.randomUUID().toString().replace("-", "");
        Request request = new Request.Builder()
                .url(base + "/v1/account/interface-language/" + path)
                .header("Authorization", "Bearer " + pair.access)
                .header("X-Request-ID", rid)
                .post(RequestBody.create(
                        MediaType.get("application/json"), body.toString()))
                .build();
        // active is set before closed is checked, and close sets closed before reading active, so
        // a racing close either cancels this call or is seen here and cancels it before execute.
        Call call = HTTP.newCall(request); active = call;
        if (closed || !visible.getAsBoolean() || Thread.currentThread().isInterrupted()) call.cancel();
        try (Response response = call.execute()) {
            verify();
            // The response must be a 200 with the echoed ID, the no-store, no-cache and nosniff
            // headers, and a JSON media type; parameters after ";" are ignored and case does not
            // matter.
            if (response.code() != 200 || !rid.equals(response.header("X-Request-ID"))
                    || !"no-store".equals(response.header("Cache-Control"))
                    || !"no-cache".equals(response.header("Pragma"))
                    || !"nosniff".equals(response.header("X-Content-Type-Options"))
                    || response.body() == null || response.header("Content-Type") == null
                    || !response.header("Content-Type").split(";", 2)[0]
                    .equalsIgnoreCase("application/json")) {
                throw new IOException("Language unavailable; query before another save");
            }
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream input = response.body().byteStream()) {
                byte[] chunk = new byte[4096]; int n;
                while ((n = input.read(chunk)) != -1) {
                    // The body is read in chunks of up to 4096 bytes and rejected once the total
                    // would pass 16384 bytes.
                    if (raw.size() + n > 16384) throw new IOException("Language bound");
                    raw.write(chunk, 0, n);
                }
            }
            com.google.gson.JsonObject value =
                    GuestIdentityProtocol.parse(raw.toByteArray());
            GuestIdentityProtocol.exact(value, "success", "code", "message",
                    "message_key", "timestamp", "request_id", "data");
            // success must be the JSON boolean true, code the number 10000, message "Success",
            // message_key "SUCCESS", and request_id the sent ID.
            if (!value.get("success").isJsonPrimitive()
                    || !value.getAsJsonPrimitive("success").isBoolean()
                    || !value.get("success").getAsBoolean()
                    || !value.get("code").isJsonPrimitive()
                    || !value.getAsJsonPrimitive("code").isNumber()
                    || !"10000".equals(value.get("code").getAsString())
                    || !"Success".equals(GuestIdentityProtocol.text(value, "message"))
                    || !"SUCCESS".equals(GuestIdentityProtocol.text(value, "message_key"))
                    || !rid.equals(GuestIdentityProtocol.text(value, "request_id"))) {
                throw new IOException("Invalid language envelope");
            }
            // The timestamp is only checked by parsing it; the value is not kept.
            GuestIdentityProtocol.time(GuestIdentityProtocol.text(value, "timestamp"));
            Snapshot out = decode(value.getAsJsonObject("data"), user);
            // A pair change during the call discards an already decoded result; the finally clears
            // active even on failure.
            verify();
            return out;
        } finally { active = null; }
    }

    static Snapshot decode(com.google.gson.JsonObject value, String expectedUser) {
        GuestIdentityProtocol.exact(value, "user_id", "product_code",
                "ui_locale", "revision", "updated_at", "as_of");
        // The data must belong to the user captured at open and to the VIEWER product.
        if (!expectedUser.equals(GuestIdentityProtocol.text(value, "user_id"))
                || !"VIEWER".equals(GuestIdentityProtocol.text(value, "product_code"))) {
            throw new IllegalArgumentException("Foreign language owner");
        }
        long asOf = GuestIdentityProtocol.time(GuestIdentityProtocol.text(value, "as_of"));
        // A null locale requires a null revision and a null updated_at, giving an all-null
        // snapshot.
        if (value.get("ui_locale").isJsonNull()) {
            if (!value.get("revision").isJsonNull() || !value.get("updated_at").isJsonNull()) {
                throw new IllegalArgumentException("Mixed null language");
            }
            return new Snapshot(null, null);
        }
        String locale = GuestIdentityProtocol.text(value, "ui_locale");
        String revision = GuestIdentityProtocol.text(value, "revision");
        // The revision must be 1 to 20 decimal digits with no leading zero and fit in 64 bits.
        // "18446744073709551615" passes; "99999999999999999999" fails the bit length. updated_at
        // must not be later than as_of.
        if (!supported(locale) || !revision.matches("[1-9][0-9]{0,19}")
                || new BigInteger(revision).bitLength() > 64
                || GuestIdentityProtocol.time(GuestIdentityProtocol.text(value, "updated_at")) > asOf) {
            throw new IllegalArgumentException("Invalid language fact");
        }
        return new Snapshot(locale, revision);
    }

    /**
     * Exactly four tags are accepted, compared case-sensitively.
     */
    public static boolean supported(String locale) {
        return "en-US".equals(locale) || "zh-CN".equals(locale)
                || "es".equals(locale) || "pt-BR".equals(locale);
    }

    /**
     * After close, every verify throws, and any call in flight is cancelled.
     */
    @Override public void close() {
        closed = true;
        Call call = active; if (call != null) call.cancel();
    }
}
