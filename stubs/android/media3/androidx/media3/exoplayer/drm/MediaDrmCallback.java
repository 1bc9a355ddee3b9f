/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.drm.MediaDrmCallback: the app's licence
 * and provisioning callback, which the stand-in DRM session manager calls for a licence.
 */
package androidx.media3.exoplayer.drm;

import java.util.UUID;

public interface MediaDrmCallback {
    Response executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
            throws MediaDrmCallbackException;

    Response executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
            throws MediaDrmCallbackException;

    final class Response {
        public final byte[] data;

        public Response(byte[] data) {
            this.data = data;
        }
    }
}
