/*
 * Keeps the viewer's interface-language state in static, class-synchronized helpers. It derives a
 * hashed device identifier from ANDROID_ID and stores one signed-in account's language record in
 * SharedPreferences, keyed by a digest of its access token. It also syncs the guest language with
 * the catalog backend over HTTP and writes the result into UiLanguagePreference. guest() contacts
 * the server until one sync succeeds in this process and backs off for 30 seconds after a failure.
 * syncGuest(..., true) posts an update that the server must echo back.
 */
package com.drabedex.viewer.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.network.ViewerHttp;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class ViewerLanguageState {
    /**
     * Caches the hex digest of the device id for the life of the process; the raw id itself is
     * never kept.
     */
    private static String device;
    /**
     * Set by any successful syncGuest, whether bootstrap or update; after that, guest() returns
     * its fallback without any network call.
     */
    private static boolean guestLoaded;
    /**
     * A SystemClock.elapsedRealtime deadline before which guest() skips the network.
     */
    private static long retryGuestAfter;
    /**
     * Redirects and connection retries are disabled, and each whole call is capped at 5 seconds.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(5, TimeUnit.SECONDS)
            .build();

    private ViewerLanguageState() {
    }

    /**
     * Returns the SHA-256 hash as 64 lowercase hex characters, writing each byte's high nibble
     * before its low one, so 0x0a becomes "0a".
     */
    private static String digest(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(64);
            for (byte item : hash) {
                out.append(Character.forDigit((item & 0xff) >>> 4, 16))
                        .append(Character.forDigit(item & 0x0f, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    public static synchronized String device(Context context) throws IOException {
        if (device == null) {
            String id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (id == null || id.isEmpty()) throw new IOException("Missing language device");
            // The fixed prefix separates this hash from any plain hash of the same id.
            device = digest("drabeDex/viewer/android/language/v1:" + id);
        }
        return device;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("viewer_session_language", Context.MODE_PRIVATE);
    }

    public static synchronized Account account(Context context, String access) {
        SharedPreferences store = prefs(context);
        // A null access token throws here, because digest calls getBytes on it.
        String owner = digest(access);
        // The stored default "" never equals a 64-character digest, so an empty store or another
        // token's record yields null.
        if (!owner.equals(store.getString("owner", ""))) return null;
        return new Account(store.getString("user", ""), store.getString("tag", ""),
                store.getString("revision", "0"));
    }

    public static synchronized void remember(Context context, String access, String user,
                                             String tag, String revision) {
        // The revision must be a decimal number with no leading zeros and at most 20 digits, which
        // can exceed a long, so the comparison below uses BigInteger.
        if (context == null || !UiLanguageDraft.supported(tag)
                || revision == null || !revision.matches("0|[1-9][0-9]{0,19}")) return;
        Account current = account(context, access);
        // Example: with stored revision 7, an incoming 5 is ignored, while an incoming 7 or 8
        // overwrites; a record owned by a different token gives current == null and is replaced
        // outright.
        if (current != null && new BigInteger(current.revision)
                .compareTo(new BigInteger(revision)) > 0) return;
        // apply() persists asynchronously and reports no failure.
        prefs(context).edit()
                .putString("owner", digest(access))
                .putString("user", user)
                .putString("tag", tag)
                .putString("revision", revision)
                .apply();
    }

    public static synchronized void forget(Context context, String access) {
        if (context == null || account(context, access) == null) return;
        // Clears the whole file, but only when the stored owner matches this access token.
        prefs(context).edit().clear().apply();
    }

    public static synchronized String guest(Context context, String fallback) throws Exception {
        // The fallback is returned unchecked on this early path; it is validated only inside
        // syncGuest.
        if (guestLoaded || SystemClock.elapsedRealtime() < retryGuestAfter) return fallback;
        try {
            return syncGuest(context, fallback, false);
        } catch (Exception unavailable) {
            // Example: a failure at elapsed time 100000 ms makes guest() return the fallback until
            // 130000 ms; direct syncGuest calls set no backoff.
            retryGuestAfter = SystemClock.elapsedRealtime() + 30_000L;
            throw unavailable;
        }
    }

    public static synchronized String syncGuest(Context context, String fallback,
                                                boolean authoritative) throws Exception {
        if (!UiLanguageDraft.supported(fallback)) throw new IOException("Invalid language");
        // Trailing slashes are stripped so the joined URL has exactly one slash before the path.
        String base = BuildConfig.CATALOG_API_BASE_URL.replaceAll("/+$", "");
        String path = "/v1/viewer/device/interface-language/"
                + (authoritative ? "update" : "bootstrap");
        Request request = new Request.Builder().url(base + path)
                .post(RequestBody.create(new JSONObject().put("ui_locale", fallback).toString(),
                        MediaType.get("application/json")))
                .build();
        try (Response response = HTTP.newCall(request).execute()) {
            // With redirects disabled, a 3xx reply also fails here.
            if (response.code() != 200 || response.body() == null) {
                throw new IOException("Device language unavailable");
            }
            JSONObject body = new JSONObject(response.body().string());
            // A missing success, code or data field throws JSONException, which propagates like
            // the IOExceptions.
            if (!body.getBoolean("success") || body.getInt("code") != 10000) {
                throw new IOException("Invalid language receipt");
            }
            String tag = body.getJSONObject("data").getString("ui_locale");
            // A bootstrap accepts any supported tag the server picks, while an update must get
            // back exactly the tag it sent.
            if (!UiLanguageDraft.supported(tag) || (authoritative && !fallback.equals(tag))) {
                throw new IOException("Unconfirmed device language");
            }
            UiLanguagePreference store = new UiLanguagePreference(context);
            // The local preference is written only when it differs from the server's tag.
            if (!tag.equals(store.read())) store.write(tag);
            guestLoaded = true;
            return tag;
        }
    }

    public static final class Account {
        public final String user;
        public final String tag;
        public final String revision;

        Account(String user, String tag, String revision) {
            this.user = user;
            this.tag = tag;
            this.revision = revision;
        }
    }
}
