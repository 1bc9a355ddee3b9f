/*
 * Stand-in for Cronet's org.chromium.net.RequestFinishedInfo: only the members ViewerHttp names.
 */
package org.chromium.net;

import java.util.concurrent.Executor;

public abstract class RequestFinishedInfo {
    public abstract UrlResponseInfo getResponseInfo();

    public abstract Metrics getMetrics();

    public abstract static class Metrics {
        public abstract boolean getSocketReused();
    }

    public abstract static class Listener {
        /**
         * Checks the executor but drops it, while the library keeps it for getExecutor.
         */
        public Listener(Executor executor) {
            if (executor == null) throw new IllegalStateException("Executor must not be null");
        }

        public abstract void onRequestFinished(RequestFinishedInfo requestInfo);
    }
}
