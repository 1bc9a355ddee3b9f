/*
 * Stand-in for Cronet's org.chromium.net.UploadDataSink: only the members CronetExchange calls.
 */
package org.chromium.net;

public abstract class UploadDataSink {
    public abstract void onReadSucceeded(boolean finalChunk);

    public abstract void onRewindError(Exception exception);
}
