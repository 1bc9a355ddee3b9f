/*
 * Builds a VerifiedMeRead from the catalog API base URL, the session store's owner-pair store, the
 * given system tags and a language store. Each language read calls PageUiLanguage on the app
 * context and throws IOException when the choice is unreadable, and every write throws.
 */
package com.drabedex.viewer.security;

import android.content.Context;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.VerifiedMeRead;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.preferences.UiLanguageDraft;

import java.io.IOException;
import java.util.List;

/** Composes the /me read for the viewer with a read-only UI language store. */
public final class ViewerMeRuntime {
    private ViewerMeRuntime() {}
    public static VerifiedMeRead create(Context c, List<String> systemTags) throws IOException {
        if (c == null) throw new IllegalArgumentException("missing application context");
        Context app = c.getApplicationContext();
        if (app == null) app = c;
        AndroidSessionStore secure = new AndroidSessionStore(app);
        // The anonymous store captures this copy because app may be reassigned above.
        Context currentApp = app;
        UiLanguageDraft.Store language = new UiLanguageDraft.Store() {
            public String read() throws IOException {
                PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(currentApp);
                if (!choice.readable) throw new IOException("UI language unavailable");
                return choice.tag;
            }
            public void write(String draftValue) throws IOException {
                throw new IOException("Read-only page preference");
            }
        };
        return new VerifiedMeRead(BuildConfig.CATALOG_API_BASE_URL, secure.ownerPairStore(), language, systemTags);
    }
}
