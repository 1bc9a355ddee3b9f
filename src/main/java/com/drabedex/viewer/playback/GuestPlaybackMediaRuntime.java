/*
 * Picks the MediaSource used for guest Widevine playback. By default both `source` and
 * `identitySource` hand the grant and callback straight to `ProtectedMediaSource.dashCallback`. A
 * test factory can be installed in one of two independent static slots, one per callback type, but
 * only when `allowsFixture` accepts the build and its API root. When a factory is in use, the
 * session, grant and callback must first pass the current-guest checks. Every public method is
 * synchronized on the class, so install, clear and source calls for either slot never interleave.
 */
package com.drabedex.viewer.playback;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.ViewerPlayback;

import java.io.IOException;
import java.net.URI;

public final class GuestPlaybackMediaRuntime {
    /**
     * Holds the installed factory for the playback callback. Null means the default DASH path is
     * used. It holds at most one factory until `clearFixture` is called with that same instance.
     */
    private static Factory fixture;
    private static IdentityFactory identityFixture;

    private GuestPlaybackMediaRuntime() {}

    public interface Factory {
        MediaSource create(ExoPlayer player, ViewerPlayback.Session session, ProtectedMediaSource.Grant grant,
                GuestWidevinePlaybackCallback callback);
    }

    // Fixtures are only accepted in debug builds that talk to a plain-HTTP loopback API root.
    private static boolean allowsFixture() {
        if (!BuildConfig.DEBUG || !"dev".equals("dev")) return false;
        try {
            URI uri = new URI(BuildConfig.CATALOG_API_BASE_URL);
            return "http".equals(uri.getScheme()) && "127.0.0.1".equals(uri.getHost()) && uri.getPort() > 0
                    && uri.getRawUserInfo() == null && uri.getRawQuery() == null && uri.getRawFragment() == null
                    && (uri.getRawPath() == null || uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath()));
        } catch (Exception ignored) {
            // A malformed base URL, such as one that throws `URISyntaxException`, counts as not
            // allowed rather than failing the caller.
            return false;
        }
    }

    public static synchronized void installFixture(Factory factory) {
        // A second install while a factory is already present is refused, so a caller must clear
        // the old one first. A null factory is also rejected.
        if (!allowsFixture() || factory == null || fixture != null) {
            throw new IllegalStateException("Guest media fixture unavailable");
        }
        fixture = factory;
    }

    public static synchronized void clearFixture(Factory factory) {
        // The comparison is by reference, so only the exact instance that was installed can clear
        // the slot. Clearing with any other instance does nothing.
        if (fixture == factory) fixture = null;
    }

    public static synchronized MediaSource source(ExoPlayer player, ViewerPlayback.Session session, ProtectedMediaSource.Grant grant,
            GuestWidevinePlaybackCallback callback) throws IOException {
        // When no fixture applies, the default source is returned without any of the argument
        // checks below. `allowsFixture` is checked again on every call.
        if (fixture == null || !allowsFixture()) return ProtectedMediaSource.dashCallback(grant, callback);
        if (player == null || session == null || !"FREE".equals(session.entitlementType)
                || !"WIDEVINE".equals(session.drmType) || grant == null || !grant.active() || callback == null) {
            throw new IllegalStateException("Missing current Guest authority");
        } else {
            return fixture.create(player, session, grant, callback);
        }
    }

    public interface IdentityFactory {
        MediaSource create(ExoPlayer player, ViewerPlayback.Session session, ProtectedMediaSource.Grant grant,
                GuestIdentityWidevineCallback callback);
    }

    public static synchronized void installIdentityFixture(IdentityFactory factory) {
        if (!allowsFixture() || factory == null || identityFixture != null) {
            throw new IllegalStateException("Guest identity media fixture unavailable");
        }
        identityFixture = factory;
    }

    public static synchronized void clearIdentityFixture(IdentityFactory factory) {
        if (identityFixture == factory) identityFixture = null;
    }

    public static synchronized MediaSource identitySource(ExoPlayer player, ViewerPlayback.Session session,
            ProtectedMediaSource.Grant grant, GuestIdentityWidevineCallback callback) throws IOException {
        // Uses the identity slot with the same fallback and current-guest checks as `source`.
        if (identityFixture == null || !allowsFixture()) return ProtectedMediaSource.dashCallback(grant, callback);
        if (player == null || session == null || !"FREE".equals(session.entitlementType)
                || !"WIDEVINE".equals(session.drmType) || grant == null || !grant.active() || callback == null) {
            throw new IllegalStateException("Missing current Guest identity authority");
        }
        return identityFixture.create(player, session, grant, callback);
    }
}
