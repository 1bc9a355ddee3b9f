/*
 * Stand-in for AndroidX media3's androidx.media3.common.MimeTypes: the MIME types the app names
 * and the stand-in's playlist readers give their formats.
 */
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_MPD = "application/dash+xml";
    public static final String VIDEO_UNKNOWN = "video/x-unknown";
    public static final String AUDIO_UNKNOWN = "audio/x-unknown";
    public static final String TEXT_VTT = "text/vtt";

    private MimeTypes() {
    }

    /** The track type of a sample MIME type, from its top-level type. */
    public static int getTrackType(String mimeType) {
        if (mimeType == null) return C.TRACK_TYPE_UNKNOWN;
        if (mimeType.startsWith("video/")) return C.TRACK_TYPE_VIDEO;
        if (mimeType.startsWith("audio/")) return C.TRACK_TYPE_AUDIO;
        if (mimeType.startsWith("text/") || mimeType.startsWith("application/x-subrip")) {
            return C.TRACK_TYPE_TEXT;
        }
        return C.TRACK_TYPE_UNKNOWN;
    }
}
