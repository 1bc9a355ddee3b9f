/*
 * Closes an AutoCloseable, shuts down an ExecutorService through ExecutorShutdown, recycles a
 * TypedArray or releases a media object. The checks run in that order, so only the first matching
 * branch runs. Any other object reaches IllegalResource.fail, which throws
 * IllegalArgumentException.
 */
package com.drabedex.viewer.accountdeletion;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

/** Closes or releases a resource according to its type. */
public final class ResourceCloser {
	public static void close(Object o) throws Exception {
		if (o instanceof AutoCloseable) {
			((AutoCloseable) o).close();
			return;
		}
		if (o instanceof ExecutorService) {
			ExecutorShutdown.shutdownAndAwait((ExecutorService) o);
			return;
		}
		if (o instanceof TypedArray) {
			((TypedArray) o).recycle();
			return;
		}
		if (o instanceof MediaMetadataRetriever) {
			((MediaMetadataRetriever) o).release();
			return;
		}
		if (o instanceof MediaDrm) {
			((MediaDrm) o).release();
			return;
		}
		IllegalResource.fail(o);
	}
}
