/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy. The
 * stand-in sources never retry a failed load, which is what the app's policy asks for.
 */
package androidx.media3.exoplayer.upstream;

import java.io.IOException;

public interface LoadErrorHandlingPolicy {
    long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo);

    final class LoadErrorInfo {
        public final IOException exception;
        public final int errorCount;

        public LoadErrorInfo(IOException exception, int errorCount) {
            this.exception = exception;
            this.errorCount = errorCount;
        }
    }
}
