/*
 * Stand-in for Cronet's org.chromium.net.CronetEngine: only the members ViewerHttp and
 * CronetExchange name. No provider makes one here (see CronetProvider).
 */
package org.chromium.net;

import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executor;

public abstract class CronetEngine {
    public abstract URLConnection openConnection(URL url);

    public abstract UrlRequest.Builder newUrlRequestBuilder(
            String url, UrlRequest.Callback callback, Executor executor);

    public abstract void addRequestFinishedListener(RequestFinishedInfo.Listener listener);

    /**
     * Abstract here, while the library's Builder is a concrete class made from a Context.
     */
    public abstract static class Builder {
        public static final int HTTP_CACHE_DISABLED = 0;

        public abstract Builder enableQuic(boolean value);

        public abstract Builder enableHttp2(boolean value);

        public abstract Builder setUserAgent(String userAgent);

        public abstract Builder enableHttpCache(int cacheMode, long maxSize);

        public abstract Builder addQuicHint(String host, int port, int alternatePort);

        public abstract CronetEngine build();
    }
}
