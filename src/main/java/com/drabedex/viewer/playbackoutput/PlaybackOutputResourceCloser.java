/*
 * Releases a resource by its runtime type: AutoCloseable first, then executors through
 * ExecutorServiceCloser, then TypedArray, MediaMetadataRetriever and MediaDrm; anything else is
 * rejected with IllegalArgumentException.
 */
package com.drabedex.viewer.playbackoutput;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

/**
 * Closes an AutoCloseable, an executor or a known Android framework resource.
 */
public final class PlaybackOutputResourceCloser {
    private PlaybackOutputResourceCloser() {
    }

    /**
     * Null matches no branch and falls through to the rejection.
     */
    public static void closeResource(Object resource) throws Exception {
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
        } else if (resource instanceof ExecutorService) {
            ExecutorServiceCloser.closeExecutor((ExecutorService) resource);
        } else if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
        } else if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();
        } else if (resource instanceof MediaDrm) {
            ((MediaDrm) resource).release();
        } else {
            ThrowIllegalArgument.fail(resource);
        }
    }
}
