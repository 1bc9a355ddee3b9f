/*
 * Releases a resource with the call its type needs: close, executor shutdown, recycle or release.
 * Any other type is rejected with IllegalArgumentException.
 */
package com.drabedex.viewer.attributionentryworkspace;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

public final class ResourceCloser {
	static void close(Object resource) throws Exception {
		// Checked first, so any object that is AutoCloseable is closed this way even if it also
		// matches a later branch.
		if (resource instanceof AutoCloseable) {
			((AutoCloseable) resource).close();
		} else if (resource instanceof ExecutorService) {
			ExecutorShutdown.close((ExecutorService) resource);
		} else if (resource instanceof TypedArray) {
			((TypedArray) resource).recycle();
		} else if (resource instanceof MediaMetadataRetriever) {
			((MediaMetadataRetriever) resource).release();
		} else if (resource instanceof MediaDrm) {
			((MediaDrm) resource).release();
		} else {
			UnsupportedResource.reject(resource);
		}
	}
}
