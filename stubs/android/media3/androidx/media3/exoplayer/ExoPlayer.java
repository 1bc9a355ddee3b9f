/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.ExoPlayer (a media renderer: plain
 * stand-in). The Builder makes a StandInExoPlayer, which keeps a real player state machine and
 * reads its source through the app's data sources, but decodes and draws nothing.
 */
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

public interface ExoPlayer extends Player {
    void setMediaSource(MediaSource mediaSource);

    void addAnalyticsListener(AnalyticsListener listener);

    final class Builder {
        private boolean built;

        public Builder(Context context) {
        }

        public Builder setBandwidthMeter(DefaultBandwidthMeter bandwidthMeter) {
            return this;
        }

        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        public ExoPlayer build() {
            if (built) throw new IllegalStateException("build() already called");
            built = true;
            return new StandInExoPlayer();
        }
    }
}
