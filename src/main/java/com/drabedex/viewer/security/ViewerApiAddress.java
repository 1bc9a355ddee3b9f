/*
 * Recognizes one fixed https host whose API is served under an /api prefix, so a base URL may
 * carry that prefix and request paths from that host are mapped back to logical paths.
 */
package com.drabedex.viewer.security;

import java.net.URI;

public final class ViewerApiAddress {
    private ViewerApiAddress() {
    }

    /**
     * Only that exact authority and a path of exactly /api or /api/ qualify.
     */
    public static boolean isDeployedPrefix(URI target) {
        return target != null
                && "https".equals(target.getScheme())
                && "www.service-host.example".equals(target.getRawAuthority())
                && ("/api".equals(target.getRawPath()) || "/api/".equals(target.getRawPath()));
    }

    /**
     * base must be non-null; a base with no path, an empty path or "/" is valid anywhere.
     */
    public static boolean validBasePath(URI base) {
        String path = base.getRawPath();
        return path == null || path.isEmpty() || "/".equals(path) || isDeployedPrefix(base);
    }

    /**
     * For that host, /api/v1/items becomes /v1/items by dropping the first four characters; any
     * other host or path is returned unchanged, null included.
     */
    public static String logicalPath(URI request) {
        String path = request.getRawPath();
        if ("https".equals(request.getScheme())
                && "www.service-host.example".equals(request.getRawAuthority())
                && path != null
                && path.startsWith("/api/v1/")) {
            return path.substring(4);
        }
        return path;
    }
}
