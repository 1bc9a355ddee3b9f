/*
 * Releases an object with the method its type offers, tried in a fixed order: close, shutdown and
 * wait, recycle, or release. Any other object, null included, throws IllegalArgumentException.
 */
package com.drabedex.viewer.ads;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

public final class ResourceCloser {
    public static void closeAny(Object obj) throws Exception {
        // Anything that implements AutoCloseable takes this branch, even if a later branch's type
        // also matches.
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
