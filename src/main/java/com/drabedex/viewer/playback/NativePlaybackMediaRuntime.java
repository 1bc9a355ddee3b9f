/*
 * Chooses the MediaSource for playback: the CLEAR test path, a fixture factory installed for local
 * debug testing, or the default protected DASH source. The fixture lives in one static field
 * guarded by the class lock, and allowsFixture is checked both at install time and on every source
 * call.
 */
package com.drabedex.viewer.playback;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.ViewerPlayback;

import java.io.IOException;
import java.net.URI;

/** Debug replacement boundary; release builds cannot install or invoke it. */
public final class NativePlaybackMediaRuntime {
    public interface Factory { MediaSource create(ExoPlayer player, ViewerPlayback.Session session, ProtectedMediaSource.Grant grant, WidevinePlaybackCallback callback); }

    private static Factory fixture;

    private NativePlaybackMediaRuntime() { }

    private static boolean allowsFixture() { return allowsFixture(BuildConfig.DEBUG, "dev", BuildConfig.CATALOG_API_BASE_URL); }

    static boolean allowsFixture(boolean debug, String flavor, String baseUrl) {
        if (!debug || !"dev".equals(flavor)) return false; try {
        URI uri = new URI(baseUrl); return "https".equals(uri.getScheme())
                && "127.0.0.1".equals(uri.getHost()) && uri.getPort() > 0
                && uri.getRawUserInfo() == null && uri.getRawQuery() == null
                && uri.getRawFragment() == null && (uri.getRawPath() == null
                || uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath()));
        } catch (Exception ignored) { return false; }
    }

    /** Accepts one factory, only in debug dev builds pointed at a local HTTPS host. */
    public static synchronized void installFixture(Factory factory) {
        // A second install is refused until the current factory is cleared.
        if (!allowsFixture() || factory == null || fixture != null) throw new IllegalStateException("Fixture unavailable");
        fixture = factory;
    }

    /**
     * Clears only when the same instance is passed, so an earlier owner cannot remove a newer
     * fixture.
     */
    public static synchronized void clearFixture(Factory factory) { if (fixture == factory) fixture = null; }

    public static synchronized MediaSource source(ExoPlayer player, ViewerPlayback.Session session, ProtectedMediaSource.Grant grant, WidevinePlaybackCallback callback) throws IOException {
        // CLEAR never uses the Widevine callback.
        if (session != null && "CLEAR".equals(session.drmType)) {
            // The CLEAR path needs TestClearPlayback.allows for the episode and a null callback.
            if (!TestClearPlayback.allows(session.episodeID) || callback != null)
                throw new IllegalStateException("CLEAR unavailable");
            return ProtectedMediaSource.testClearDash(grant);
        }
        // Without a usable fixture, playback takes the protected DASH path; with one, every
        // argument must be present and the grant active before the factory is called.
        if (fixture == null || !allowsFixture())
            return ProtectedMediaSource.dash(grant, callback);
        if (player == null || session == null || grant == null || !grant.active() || callback == null)
            throw new IllegalStateException("Missing current playback authority");
        return fixture.create(player, session, grant, callback);
    }
}
