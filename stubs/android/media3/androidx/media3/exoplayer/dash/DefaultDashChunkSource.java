/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.dash.DefaultDashChunkSource: its
 * Factory only carries the app's data source for segments to DashMediaSource.
 */
package androidx.media3.exoplayer.dash;

import androidx.media3.datasource.DataSource;

public final class DefaultDashChunkSource {
    private DefaultDashChunkSource() {
    }

    public static final class Factory {
        final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }
    }
}
