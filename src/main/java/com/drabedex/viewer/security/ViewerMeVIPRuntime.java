/*
 * Builds a VerifiedMeVIPRead from the catalog API base URL and an owner-pair store opened on the
 * application context, or on the given context when that is null.
 */
package com.drabedex.viewer.security;

import android.content.Context;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.VerifiedMeVIPRead;

import java.io.IOException;

/** Provides only the API origin and owner-pair authority. */
public final class ViewerMeVIPRuntime {
    private ViewerMeVIPRuntime() {}
    public static VerifiedMeVIPRead create(Context c) throws IOException {
        if (c == null) throw new IllegalArgumentException("missing application context");
        Context app = c.getApplicationContext();
        if (app == null) app = c;
        return new VerifiedMeVIPRead(BuildConfig.CATALOG_API_BASE_URL, new AndroidSessionStore(app).ownerPairStore());
    }
}
