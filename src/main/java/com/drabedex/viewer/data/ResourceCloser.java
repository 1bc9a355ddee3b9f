/*
 * Releases an object by the first kind it matches: closing, executor shutdown with waiting,
 * recycling or releasing. Anything else, null included, throws IllegalArgumentException.
 */
package com.drabedex.viewer.data;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

public final class ResourceCloser {
    public static void closeResource(Object obj) throws Exception {
        // AutoCloseable is tested first, so an object implementing both is closed rather than
        // awaited.
        if (obj instanceof AutoCloseable) {
            ((AutoCloseable) obj).close();
        } else if (obj instanceof ExecutorService) {
            ExecutorShutdown.shutdownAndAwait((ExecutorService) obj);
        } else if (obj instanceof TypedArray) {
            ((TypedArray) obj).recycle();
        } else if (obj instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) obj).release();
        } else if (obj instanceof MediaDrm) {
            ((MediaDrm) obj).release();
        } else {
            IllegalResource.throwIllegalArgument(obj);
        }
    }
}
