/*
 * Stand-in for AndroidX media3's androidx.media3.common.MediaItem: the URI, MIME type and DRM
 * configuration the app gives a media source.
 */
package androidx.media3.common;

import android.net.Uri;

import java.util.UUID;

public final class MediaItem {
    /**
     * Media3 keeps the URI, MIME type and DRM configuration in localConfiguration, which is null
     * when no URI was set; here they are direct fields and stay readable with a null URI.
     */
    public final Uri uri;
    public final String mimeType;
    public final DrmConfiguration drmConfiguration;

    private MediaItem(Builder builder) {
        uri = builder.uri;
        mimeType = builder.mimeType;
        drmConfiguration = builder.drmConfiguration;
    }

    public static final class Builder {
        private Uri uri;
        private String mimeType;
        private DrmConfiguration drmConfiguration;

        public Builder setUri(String uri) {
            this.uri = uri == null ? null : Uri.parse(uri);
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setDrmConfiguration(DrmConfiguration drmConfiguration) {
            this.drmConfiguration = drmConfiguration;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(this);
        }
    }

    public static final class DrmConfiguration {
        public final UUID scheme;
        public final boolean playClearContentWithoutKey;

        private DrmConfiguration(Builder builder) {
            scheme = builder.scheme;
            playClearContentWithoutKey = builder.playClearContentWithoutKey;
        }

        public static final class Builder {
            private final UUID scheme;
            private boolean playClearContentWithoutKey;

            public Builder(UUID scheme) {
                this.scheme = scheme;
            }

            public Builder setPlayClearContentWithoutKey(boolean playClearContentWithoutKey) {
                this.playClearContentWithoutKey = playClearContentWithoutKey;
                return this;
            }

            public DrmConfiguration build() {
                return new DrmConfiguration(this);
            }
        }
    }
}
