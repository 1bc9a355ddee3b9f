/*
 * Captures the application context at startup and hands out HTTP transports that share one OkHttp
 * base client. clientBuilder and openConnection both add a device-language header for a fixed set
 * of catalog API paths. Both send HTTPS requests for three named hosts through a Cronet engine
 * that is created lazily on first use. Until onCreate has stored the context, neither the header
 * nor Cronet is applied. Engine creation runs at most once per process under the class lock, and
 * failure leaves plain OkHttp or URL connections in use.
 */
package com.drabedex.viewer.network;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.preferences.ViewerLanguageState;
import com.drabedex.viewer.update.AppUpdateStorage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;
import org.chromium.net.RequestFinishedInfo;

/**
 * Process-scoped transport factory. Cronet is used only for allowlisted first-party
 * HTTPS hosts on the default port without userinfo; everything else goes through OkHttp.
 */
public final class ViewerHttp extends Application {
    /**
     * Builders made from this client through newBuilder share its connection pool and dispatcher.
     */
    private static final OkHttpClient TCP = new OkHttpClient();
    /**
     * Stays null when no suitable provider exists or Cronet fails to load.
     */
    private static volatile CronetEngine engine;
    private static volatile Context context;
    /**
     * Volatile, so the unlocked check in engineFor sees the engine written before this flag is
     * set.
     */
    private static volatile boolean initialized;

    /**
     * A single daemon thread, so debug listener callbacks run in order and do not keep the process
     * alive.
     */
    final static Executor CALLBACKS =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable task) {
                    Thread thread = new Thread(task, "Viewer HTTP callbacks");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    public interface DispatchObserver {
        void starting();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        AppUpdateStorage.cleanupStaleUpdatesAsync(context);
    }

    public static Context applicationContext() { return context; }

    private static boolean languageEndpoint(URL url) {
        // Trailing slashes are stripped so that both "…/api/" and "…/api" yield paths beginning
        // "/v1/".
        String base = BuildConfig.CATALOG_API_BASE_URL.replaceAll("/+$", "");
        if (context == null || !url.toExternalForm().startsWith(base + "/v1/")) return false;
        String path = url.toExternalForm().substring(base.length());
        // The regex accepts, for example, "/v1/viewer/guest/age/policy" and
        // "/v1/viewer/recommendations/query".
        return path.equals("/v1/viewer/policy-documents/query")
                || path.equals("/v1/auth/session_context")
                || path.startsWith("/v1/viewer/device/interface-language/")
                || path.matches("/v1/viewer/(guest/)?(age/policy|recommendations/query"
                        + "|content-share/query)");
    }

    /** Adds the language header for matching endpoints and routes allowlisted hosts through Cronet. */
    public static OkHttpClient.Builder clientBuilder() {
        return TCP.newBuilder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    if (languageEndpoint(request.url().url())) {
                        request = request.newBuilder()
                                .header("X-Viewer-Language-Device",
                                        ViewerLanguageState.device(context))
                                .build();
                    }
                    return chain.proceed(request);
                })
                .addInterceptor(chain -> {
                    CronetEngine transport = engineFor(chain.request().url().url());
                    // For an allowlisted host, chain.proceed is never called; CronetExchange sends
                    // the request instead of OkHttp's own connection.
                    if (transport == null) return chain.proceed(chain.request());
                    return CronetExchange.execute(transport, chain);
                });
    }

    public static HttpURLConnection openConnection(URL url) throws IOException {
        CronetEngine transport = engineFor(url);
        // Both branches return a URLConnection; for http and https URLs it is an
        // HttpURLConnection.
        HttpURLConnection connection = (HttpURLConnection)
                (transport == null ? url.openConnection() : transport.openConnection(url));
        if (languageEndpoint(url)) {
            connection.setRequestProperty("X-Viewer-Language-Device",
                    ViewerLanguageState.device(context));
        }
        return connection;
    }

    /** Return the Cronet engine only for allowlisted first-party hosts. */
    private static CronetEngine engineFor(URL url) {
        // Rejects non-HTTPS URLs and any URL with userinfo; getPort returns -1 when no port is
        // written, and only that or 443 passes.
        if (context == null || !"https".equals(url.getProtocol())
                || url.getUserInfo() != null) return null;
        if (url.getPort() != -1 && url.getPort() != 443) return null;
        switch (url.getHost()) {
            case "www.service-host.example":
            case "api.service-host.example":
            case "media.service-host.example":
                // The flag is read without locking for speed; only the first calls enter the
                // synchronized path.
                return initialized ? engine : initializeEngine();
            default:
                return null;
        }
    }

    private static synchronized CronetEngine initializeEngine() {
        // Rechecked under the lock so racing threads build at most one engine.
        if (initialized) return engine;
        try {
            for (CronetProvider provider : CronetProvider.getAllProviders(context)) {
                // Only the Cronet bundled with the app is used; other providers are skipped.
                if (CronetProvider.PROVIDER_NAME_APP_PACKAGED.equals(provider.getName())
                        && provider.isEnabled()) {
                    // The HTTP cache is disabled, and the QUIC hints let the first request to each
                    // host try QUIC on port 443.
                    engine = provider.createBuilder()
                            .enableQuic(true)
                            .enableHttp2(true)
                            .setUserAgent("DrabeDexViewer-Android")
                            .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISABLED, 0)
                            .addQuicHint("www.service-host.example", 443, 443)
                            .addQuicHint("api.service-host.example", 443, 443)
                            .addQuicHint("media.service-host.example", 443, 443)
                            .build();
                    // Debug builds log the negotiated protocol and whether the socket was reused,
                    // on the CALLBACKS thread.
                    if (BuildConfig.DEBUG) {
                        engine.addRequestFinishedListener(
                                new RequestFinishedInfo.Listener(CALLBACKS) {
                                    @Override
                                    public void onRequestFinished(RequestFinishedInfo info) {
                                        if (info.getResponseInfo() != null) {
                                            Log.d("ViewerHttp",
                                                    "protocol=" + info.getResponseInfo()
                                                            .getNegotiatedProtocol()
                                                            + " reused=" + info.getMetrics()
                                                            .getSocketReused());
                                        }
                                    }
                                });
                    }
                    break;
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Without Cronet, requests fall back to OkHttp.
            Log.w("ViewerHttp", "Bundled Cronet could not load");
        }
        // Set even when no provider matched or loading failed, so later calls return null without
        // scanning again.
        initialized = true;
        return engine;
    }
}
