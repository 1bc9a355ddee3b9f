/*
 * Stand-in for Cronet's org.chromium.net.CronetProvider (network stack, not served by any
 * registry). No provider is installed here, so getAllProviders is empty and ViewerHttp sends all
 * traffic through OkHttp.
 */
package org.chromium.net;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public abstract class CronetProvider {
    public static final String PROVIDER_NAME_APP_PACKAGED = "App-Packaged-Cronet-Provider";

    public static List<CronetProvider> getAllProviders(Context context) {
        return Collections.emptyList();
    }

    public abstract String getName();

    public abstract boolean isEnabled();

    public abstract CronetEngine.Builder createBuilder();
}
