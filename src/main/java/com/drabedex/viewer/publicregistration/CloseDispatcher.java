/*
 * Releases an arbitrary resource by picking the release call that matches its runtime type: close
 * for AutoCloseable, an orderly shutdown for executors, and recycle or release for the listed
 * Android types. Any other value, null included, ends in IllegalArgumentException.
 */
package com.drabedex.viewer.publicregistration;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

final class CloseDispatcher {
    static void close(Object resource) throws Exception {
        if (resource instanceof AutoCloseable) ((AutoCloseable) resource).close();
        else if (resource instanceof ExecutorService) ExecutorCloser.close((ExecutorService) resource);
        else if (resource instanceof TypedArray) ((TypedArray) resource).recycle();
        else if (resource instanceof MediaMetadataRetriever) ((MediaMetadataRetriever) resource).release();
        else if (resource instanceof MediaDrm) ((MediaDrm) resource).release();
        else IllegalArgumentThrower.fail(resource);
    }
}
