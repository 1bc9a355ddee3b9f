/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.DefaultLoadControl: keeps the buffer
 * durations the app sets, checked as media3 checks them; the stand-in player buffers nothing.
 */
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    private DefaultLoadControl() {
    }

    public static final class Builder {
        public Builder setBufferDurationsMsForStreaming(int minBufferMs, int maxBufferMs,
                int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            if (bufferForPlaybackMs < 0 || bufferForPlaybackAfterRebufferMs < 0
                    || minBufferMs < bufferForPlaybackMs || minBufferMs < bufferForPlaybackAfterRebufferMs
                    || maxBufferMs < minBufferMs) {
                throw new IllegalArgumentException("Invalid buffer durations");
            }
            return this;
        }

        public Builder setPrioritizeTimeOverSizeThresholdsForStreaming(boolean prioritize) {
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl();
        }
    }
}
