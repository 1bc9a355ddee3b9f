/*
 * Stand-in for Cronet's org.chromium.net.UrlResponseInfo: only the members the app reads.
 */
package org.chromium.net;

import java.util.List;
import java.util.Map;

public abstract class UrlResponseInfo {
    public abstract int getHttpStatusCode();

    public abstract String getHttpStatusText();

    public abstract List<Map.Entry<String, String>> getAllHeadersAsList();

    public abstract String getNegotiatedProtocol();
}
