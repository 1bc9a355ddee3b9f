/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.analytics.AnalyticsListener: the
 * callbacks the app overrides. The stand-in player reports the selected video format; it drops no
 * frames.
 */
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;

public interface AnalyticsListener {
    final class EventTime {
        public final long realtimeMs;

        public EventTime(long realtimeMs) {
            this.realtimeMs = realtimeMs;
        }
    }

    default void onVideoInputFormatChanged(EventTime eventTime, Format format,
            DecoderReuseEvaluation decoderReuseEvaluation) {
    }

    default void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
    }
}
