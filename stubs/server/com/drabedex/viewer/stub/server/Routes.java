/* Part of the viewer backend stand-in (see ViewerStubServer): the path table. */
package com.drabedex.viewer.stub.server;

import java.util.LinkedHashMap;
import java.util.Map;

/** Exact paths per method, then the longest matching prefix (for media and poster files). */
public final class Routes {
    private final Map<String, Endpoint> exact = new LinkedHashMap<>();
    private final Map<String, Endpoint> prefixes = new LinkedHashMap<>();

    public void post(String path, Endpoint endpoint) { put(exact, "POST " + path, endpoint); }

    public void get(String path, Endpoint endpoint) { put(exact, "GET " + path, endpoint); }

    /** Serves every path under {@code prefix} for this method, e.g. {@code ("GET", "/media/")}. */
    public void prefix(String method, String prefix, Endpoint endpoint) {
        put(prefixes, method + " " + prefix, endpoint);
    }

    private static void put(Map<String, Endpoint> table, String key, Endpoint endpoint) {
        if (table.putIfAbsent(key, endpoint) != null) {
            throw new IllegalStateException("Two endpoints for " + key);
        }
    }

    Endpoint find(String method, String path) {
        Endpoint endpoint = exact.get(method + " " + path);
        if (endpoint != null) return endpoint;
        String best = null;
        for (String key : prefixes.keySet()) {
            if ((method + " " + path).startsWith(key) && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? null : prefixes.get(best);
    }
}
