/*
 * Wires a logout command to a new session store, using its clearIfCurrent as the Clearer and
 * SessionPairChanges::revision as the revision source.
 */
package com.drabedex.viewer.security;

import android.content.Context;
import com.drabedex.viewer.BuildConfig;

public final class ViewerLogoutRuntime {
    private ViewerLogoutRuntime() {
    }

    public static VerifiedOwnerLogoutCommand create(Context context) {
        // The given context is passed to the store as is, without an application-context lookup.
        AndroidSessionStore store = new AndroidSessionStore(context);
        return new VerifiedOwnerLogoutCommand(
                BuildConfig.CATALOG_API_BASE_URL,
                store.ownerPairStore(),
                store::clearIfCurrent,
                SessionPairChanges::revision
        );
    }
}
