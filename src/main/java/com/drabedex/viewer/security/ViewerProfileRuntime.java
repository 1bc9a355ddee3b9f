/*
 * Builds the owner profile-read client from the catalog base URL, the owner token-pair store and
 * SessionPairChanges revisions. A null context throws, and a null application context falls back
 * to the given one.
 */
package com.drabedex.viewer.security;

import android.content.Context;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.VerifiedOwnerProfileRead;

public final class ViewerProfileRuntime {
  private ViewerProfileRuntime() {}

  public static VerifiedOwnerProfileRead create(Context context) {
    if (context == null) throw new IllegalArgumentException("missing application context");
    Context app = context.getApplicationContext();
    return new VerifiedOwnerProfileRead(BuildConfig.CATALOG_API_BASE_URL,
        new AndroidSessionStore(app == null ? context : app).ownerPairStore(), SessionPairChanges::revision);
  }
}
