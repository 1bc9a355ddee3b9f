/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.drm.FrameworkMediaDrm. There is no DRM
 * device here: an instance only names its scheme, is always provisioned, and makes a licence
 * request from the content's init data and a fresh session nonce.
 */
package androidx.media3.exoplayer.drm;

import java.security.SecureRandom;
import java.util.UUID;

public final class FrameworkMediaDrm implements ExoMediaDrm {
    public static final ExoMediaDrm.Provider DEFAULT_PROVIDER = FrameworkMediaDrm::new;

    final UUID uuid;

    private FrameworkMediaDrm(UUID uuid) {
        this.uuid = uuid;
    }

    KeyRequest keyRequest(byte[] initData) {
        byte[] init = initData == null ? new byte[0] : initData;
        byte[] request = new byte[init.length + 16];
        System.arraycopy(init, 0, request, 0, init.length);
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        System.arraycopy(nonce, 0, request, init.length, nonce.length);
        return new KeyRequest(request, "");
    }
}
