/*
 * Releases an arbitrary resource by choosing the release call that matches its runtime type:
 * AutoCloseable is tried first, then executor services via ExecutorServiceCloser, then the Android
 * types that use recycle or release. Any other object is rejected with an IllegalArgumentException
 * through IllegalArgumentThrower.
 */
package com.drabedex.viewer.guestconsentmanagement;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

public final class AutoCloseableDispatcher {
    public static void closeAny(Object object) throws Exception {
        if (object instanceof AutoCloseable)
            ((AutoCloseable) object).close();
        else if (object instanceof ExecutorService)
            ExecutorServiceCloser.closeService((ExecutorService) object);
        else if (object instanceof TypedArray)
            ((TypedArray) object).recycle();
        else if (object instanceof MediaMetadataRetriever)
            ((MediaMetadataRetriever) object).release();
        else if (object instanceof MediaDrm)
            ((MediaDrm) object).release();
        else
            IllegalArgumentThrower.fail(object);
    }
}
