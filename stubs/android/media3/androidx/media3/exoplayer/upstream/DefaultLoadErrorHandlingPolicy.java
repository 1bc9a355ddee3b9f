/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy:
 * retry after one more second per error, at most five; the app overrides it to never retry. The
 * stand-in sources never retry anyway.
 */
package androidx.media3.exoplayer.upstream;

public class DefaultLoadErrorHandlingPolicy implements LoadErrorHandlingPolicy {
    public DefaultLoadErrorHandlingPolicy(int minimumLoadableRetryCount) {
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        return Math.min((loadErrorInfo.errorCount - 1) * 1000L, 5000L);
    }
}
