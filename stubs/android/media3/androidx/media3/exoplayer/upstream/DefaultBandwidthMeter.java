/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.upstream.DefaultBandwidthMeter: keeps
 * the initial estimate the app sets; the stand-in player measures nothing.
 */
package androidx.media3.exoplayer.upstream;

import android.content.Context;

public final class DefaultBandwidthMeter {
    private final long bitrateEstimate;

    private DefaultBandwidthMeter(long bitrateEstimate) {
        this.bitrateEstimate = bitrateEstimate;
    }

    public long getBitrateEstimate() {
        return bitrateEstimate;
    }

    public static final class Builder {
        private long initialBitrateEstimate = 1_000_000L;

        public Builder(Context context) {
        }

        public Builder setInitialBitrateEstimate(long initialBitrateEstimate) {
            this.initialBitrateEstimate = initialBitrateEstimate;
            return this;
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter(initialBitrateEstimate);
        }
    }
}
