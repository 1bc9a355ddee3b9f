/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.drm.ExoMediaDrm: the device DRM
 * (FrameworkMediaDrm here) and the key and provisioning requests handed to the app's callback.
 */
package androidx.media3.exoplayer.drm;

import java.util.UUID;

/**
 * This stub declares no DRM methods, unlike media3's ExoMediaDrm, which has openSession,
 * getKeyRequest, provideKeyResponse and more.
 */
public interface ExoMediaDrm {
    interface Provider {
        ExoMediaDrm acquireExoMediaDrm(UUID uuid);
    }

    final class KeyRequest {
        private final byte[] data;
        private final String licenseServerUrl;

        public KeyRequest(byte[] data, String licenseServerUrl) {
            this.data = data;
            this.licenseServerUrl = licenseServerUrl;
        }

        public byte[] getData() {
            return data;
        }

        public String getLicenseServerUrl() {
            return licenseServerUrl;
        }
    }

    final class ProvisionRequest {
        private final byte[] data;
        private final String defaultUrl;

        public ProvisionRequest(byte[] data, String defaultUrl) {
            this.data = data;
            this.defaultUrl = defaultUrl;
        }

        public byte[] getData() {
            return data;
        }

        public String getDefaultUrl() {
            return defaultUrl;
        }
    }
}
