/*
 * Turns a quality preference into bitrate limits on track selection parameters, and reduces frame
 * dimensions to a single resolution value.
 */
package com.drabedex.viewer.playbackworkspace;

import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionParameters;

/** Maps the local quality preference to video bitrate limits. */
public final class PlaybackQualityPolicy {
    private PlaybackQualityPolicy() {}

    /**
     * Uses the shorter side, so 1920x1080 and 1080x1920 both give 1080; a missing width falls back
     * to height, and a missing height gives NO_VALUE.
     */
    public static int resolution(int width, int height) {
        if (height <= 0) return Format.NO_VALUE;
        return width > 0 ? Math.min(width, height) : height;
    }

    public static TrackSelectionParameters apply(
            TrackSelectionParameters current,
            String preference
    ) {
        TrackSelectionParameters.Builder builder = current.buildUpon();
        // "high" sets a 2.5 Mbps floor with no cap, "medium" caps at 2.5 Mbps and "data_saver"
        // caps at 1.2 Mbps. Any other value, including null, clears both limits.
        builder.setMinVideoBitrate("high".equals(preference) ? 2_500_000 : 0);
        builder.setMaxVideoBitrate("data_saver".equals(preference) ? 1_200_000
                : "medium".equals(preference) ? 2_500_000 : Integer.MAX_VALUE);
        return builder.build();
    }
}
