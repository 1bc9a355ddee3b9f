/*
 * Stand-in for AndroidX media3's androidx.media3.common.PlaybackException: the error a stand-in
 * player reports when its source cannot be read (the app's data source or DRM callback failed).
 */
package androidx.media3.common;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;
    public static final int ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED = 6004;

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
