/*
 * Builds a history reader over a new session store and the catalog API base URL, preferring the
 * application context and rejecting a null context.
 */
package com.drabedex.viewer.security;

import android.content.Context;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.VerifiedOwnerHistoryRead;

public final class ViewerHistoryRuntime {
    private ViewerHistoryRuntime() {
    }

    public static VerifiedOwnerHistoryRead create(Context context) {
        if (context == null) throw new IllegalArgumentException("missing application context");
        Context application = context.getApplicationContext();
        AndroidSessionStore store = new AndroidSessionStore(
                application == null ? context : application
        );
        return new VerifiedOwnerHistoryRead(BuildConfig.CATALOG_API_BASE_URL, store.ownerPairStore());
    }
}
