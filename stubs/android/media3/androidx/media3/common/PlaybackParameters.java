/*
 * Stand-in for AndroidX media3's androidx.media3.common.PlaybackParameters: the playback speed.
 */
package androidx.media3.common;

public final class PlaybackParameters {
    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f);

    /**
     * Holds only speed; media3 also keeps pitch.
     */
    public final float speed;

    public PlaybackParameters(float speed) {
        if (!(speed > 0)) throw new IllegalArgumentException("Speed must be positive");
        this.speed = speed;
    }
}
