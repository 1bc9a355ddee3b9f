/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.drm.DefaultDrmSessionManager. A source
 * whose manifest declares this manager's scheme calls acquireLicense (a stand-in call) on its
 * loading thread: the device DRM makes a key request and the app's MediaDrmCallback fetches the
 * licence for it; an empty licence or a callback failure fails the load.
 */
package androidx.media3.exoplayer.drm;

import androidx.media3.common.C;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.util.UUID;

public final class DefaultDrmSessionManager {
    private final UUID uuid;
    private final ExoMediaDrm.Provider provider;
    private final MediaDrmCallback callback;

    private DefaultDrmSessionManager(UUID uuid, ExoMediaDrm.Provider provider, MediaDrmCallback callback) {
        this.uuid = uuid;
        this.provider = provider;
        this.callback = callback;
    }

    public UUID getUuid() {
        return uuid;
    }

    public byte[] acquireLicense(byte[] initData) throws IOException {
        ExoMediaDrm drm = provider.acquireExoMediaDrm(uuid);
        if (!(drm instanceof FrameworkMediaDrm)) throw new IOException("No DRM for " + uuid);
        MediaDrmCallback.Response response =
                callback.executeKeyRequest(uuid, ((FrameworkMediaDrm) drm).keyRequest(initData));
        if (response == null || response.data == null || response.data.length == 0) {
            throw new IOException("Empty licence");
        }
        return response.data;
    }

    public static final class Builder {
        private UUID uuid = C.WIDEVINE_UUID;
        private ExoMediaDrm.Provider provider = FrameworkMediaDrm.DEFAULT_PROVIDER;

        public Builder setUuidAndExoMediaDrmProvider(UUID uuid, ExoMediaDrm.Provider provider) {
            this.uuid = uuid;
            this.provider = provider;
            return this;
        }

        public Builder setMultiSession(boolean multiSession) {
            return this;
        }

        public Builder setPlayClearSamplesWithoutKeys(boolean playClearSamplesWithoutKeys) {
            return this;
        }

        public Builder setSessionKeepaliveMs(long sessionKeepaliveMs) {
            return this;
        }

        public Builder setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
            return this;
        }

        public DefaultDrmSessionManager build(MediaDrmCallback callback) {
            return new DefaultDrmSessionManager(uuid, provider, callback);
        }
    }
}
