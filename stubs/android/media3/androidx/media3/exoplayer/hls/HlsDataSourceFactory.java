/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.hls.HlsDataSourceFactory: the app's
 * data sources by data type (manifest, media, or the DRM key).
 */
package androidx.media3.exoplayer.hls;

import androidx.media3.datasource.DataSource;

public interface HlsDataSourceFactory {
    DataSource createDataSource(int dataType);
}
