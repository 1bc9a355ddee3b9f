package com.drabedex.viewer.security;

import android.content.Context;

public final class ViewerLogoutRuntime {
    private ViewerLogoutRuntime() {
    }

    public static VerifiedOwnerLogoutCommand create(Context context) {
        AndroidSessionStore store = new AndroidSessionStore(context);
        // store::clearIfCurrent serves as the Clearer. The revision source is SessionPairChanges,
        // as in the favorites command.
        return new VerifiedOwnerLogoutCommand(
                "https://www.viewer-service.example/api",
                store.ownerPairStore(),
                store::clearIfCurrent,
                SessionPairChanges::revision
        );
    }
}
