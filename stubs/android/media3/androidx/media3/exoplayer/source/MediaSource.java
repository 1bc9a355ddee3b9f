/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.source.MediaSource. Media3 prepares a
 * source inside its player; here the stand-in ExoPlayer calls load() on its loading thread, and
 * the source reads what playback needs first through the app's own data sources and says which
 * tracks and duration it declares. Nothing is decoded.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public interface MediaSource {
    Content load() throws IOException;

    /** What a loaded source declares. */
    final class Content {
        public final MediaItem mediaItem;
        public final List<TrackGroup> groups;
        public final long durationMs;

        public Content(MediaItem mediaItem, List<TrackGroup> groups, long durationMs) {
            this.mediaItem = mediaItem;
            this.groups = Collections.unmodifiableList(groups);
            this.durationMs = durationMs;
        }
    }
}
