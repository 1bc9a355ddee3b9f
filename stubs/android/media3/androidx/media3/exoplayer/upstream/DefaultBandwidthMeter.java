/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.upstream.DefaultBandwidthMeter. The
 * stand-in player measures nothing, so the initial estimate the app sets has nothing to act on.
 */
package androidx.media3.exoplayer.upstream;

import android.content.Context;

public final class DefaultBandwidthMeter {
    private DefaultBandwidthMeter() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder setInitialBitrateEstimate(long initialBitrateEstimate) {
            return this;
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter();
        }
    }
}
