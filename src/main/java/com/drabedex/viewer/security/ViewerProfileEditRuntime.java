/*
 * Builds the owner profile-write client from the catalog base URL, the owner token-pair store and
 * SessionPairChanges revisions. A null context throws, and a null application context falls back
 * to the given one.
 */
package com.drabedex.viewer.security;

import android.content.Context;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.VerifiedOwnerProfileEdit;

/** Opens the credential-bearing owner profile-write client from Viewer storage. */
public final class ViewerProfileEditRuntime {
  private ViewerProfileEditRuntime() {}

  public static VerifiedOwnerProfileEdit create(Context context) {
    if (context == null) throw new IllegalArgumentException("missing application context");
    Context app = context.getApplicationContext();
    return new VerifiedOwnerProfileEdit(BuildConfig.CATALOG_API_BASE_URL,
        new AndroidSessionStore(app == null ? context : app).ownerPairStore(), SessionPairChanges::revision);
  }
}
