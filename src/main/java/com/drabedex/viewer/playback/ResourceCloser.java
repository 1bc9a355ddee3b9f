package com.drabedex.viewer.playback;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

/** Releases an object with the close or release call fitting its type. */
public final class ResourceCloser {
  /** Closes or releases obj with the call that fits its type. */
  public static void close(Object obj) throws Exception {
    // AutoCloseable is tested first, so any object that implements it is closed rather than
    // handled by a later branch.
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
      // Any other type ends in IllegalArgumentException.
      IllegalResource.fail(obj);
    }
  }
}
