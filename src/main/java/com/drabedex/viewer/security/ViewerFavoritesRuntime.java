/*
 * Two factories each build a new session store on the application context, or on the given context
 * when that is null, and wire it with the catalog API base URL into a favorite command or a
 * favorites reader. Nothing is shared between calls.
 */
package com.drabedex.viewer.security;

import android.content.Context;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.VerifiedOwnerFavoriteCommand;
import com.drabedex.viewer.data.VerifiedOwnerFavoritesRead;

public final class ViewerFavoritesRuntime {
    private ViewerFavoritesRuntime() {
    }

    public static VerifiedOwnerFavoriteCommand createCommand(Context context) {
        if (context == null) throw new IllegalArgumentException("missing application context");
        Context application = context.getApplicationContext();
        AndroidSessionStore store = new AndroidSessionStore(
                application == null ? context : application
        );
        // The command takes SessionPairChanges::revision as its revision source, while the reader
        // below instead gets the store's favorite session provider.
        return new VerifiedOwnerFavoriteCommand(
                BuildConfig.CATALOG_API_BASE_URL,
                store.ownerPairStore(),
                SessionPairChanges::revision
        );
    }

    public static VerifiedOwnerFavoritesRead create(Context context) {
        if (context == null) throw new IllegalArgumentException("missing application context");
        Context application = context.getApplicationContext();
        AndroidSessionStore store = new AndroidSessionStore(
                application == null ? context : application
        );
        return new VerifiedOwnerFavoritesRead(
                BuildConfig.CATALOG_API_BASE_URL,
                store.ownerPairStore(),
                store.favoriteSessionProvider()
        );
    }
}
