/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.drm.DrmSessionManagerProvider: gives a
 * media source the DRM session manager for its item.
 */
package androidx.media3.exoplayer.drm;

import androidx.media3.common.MediaItem;

public interface DrmSessionManagerProvider {
    DefaultDrmSessionManager get(MediaItem mediaItem);
}
