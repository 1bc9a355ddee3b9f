/*
 * Lazily builds one process-wide wallet reader wired to a session store and the catalog API base
 * URL; get is synchronized, so concurrent first calls create a single instance.
 */
package com.drabedex.viewer.security;

import android.content.Context;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.VerifiedWalletRead;

public final class ViewerAccountRuntime {
    private static ViewerAccountRuntime instance;
    private final VerifiedWalletRead wallet;

    private ViewerAccountRuntime(Context application) {
        AndroidSessionStore store = new AndroidSessionStore(application);
        wallet = new VerifiedWalletRead(
                BuildConfig.CATALOG_API_BASE_URL,
                store.ownerPairStore(),
                store.favoriteSessionProvider()
        );
    }

    public static synchronized ViewerAccountRuntime get(Context context) {
        if (context == null) throw new IllegalArgumentException("missing application context");
        // Later calls return the existing instance whatever context they pass; the application
        // context is preferred so the singleton does not hold a shorter-lived context, with the
        // given one used when it is null.
        if (instance == null) {
            Context application = context.getApplicationContext();
            instance = new ViewerAccountRuntime(application == null ? context : application);
        }
        return instance;
    }

    public VerifiedWalletRead wallet() {
        return wallet;
    }
}
