/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.DecoderReuseEvaluation. The stand-in
 * has no decoder, so it never gives one (the argument is null).
 */
package androidx.media3.exoplayer;

public final class DecoderReuseEvaluation {
    private DecoderReuseEvaluation() {
    }
}
