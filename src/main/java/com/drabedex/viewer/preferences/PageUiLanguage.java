/*
 * Picks the UI language tag for a page and builds Resources for it. readOnWorker combines the
 * local language record, the system locales and, when a session pair exists, the account
 * preference. resources applies the result only when it was readable and names a supported tag.
 */
package com.drabedex.viewer.preferences;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.os.Looper;

import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Resolves the UI language for a page. The selected tag must be read on a
 * worker thread.
 */
public final class PageUiLanguage {
    public static final class Choice {
        public final String tag;
        public final boolean readable;
        public final boolean accountPreferenceChecked;
        private Choice(
                String tag,
                boolean readable,
                boolean accountPreferenceChecked
        ) {
            this.tag = tag;
            this.readable = readable;
            this.accountPreferenceChecked = accountPreferenceChecked;
        }
    }

    private PageUiLanguage() {
    }

    public static Choice readOnWorker(Context context) {
        // Runs blocking file and account reads, so calling it on the main looper throws.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Preference read requires a worker");
        }
        try {
            List<String> systemTags = new ArrayList<>();
            LocaleList locales = context.getResources()
                    .getConfiguration()
                    .getLocales();
            for (int index = 0; index < locales.size(); index++) {
                systemTags.add(locales.get(index).toLanguageTag());
            }
            // The local choice is the saved tag or, when nothing is saved, the first system locale
            // mapped by systemChoice.
            String guest = UiLanguageDraft.load(
                    new UiLanguagePreference(context),
                    systemTags
            ).selected();
            SessionPairStore.SessionPair pair = new AndroidSessionStore(context)
                    .currentPairReader()
                    .read();
            if (pair != null) {
                // With a session, the account tag wins. A null account falls back to the local
                // choice and leaves accountPreferenceChecked false.
                ViewerLanguageState.Account account = ViewerLanguageState.account(context, pair.accessToken);
                return new Choice(
                        account == null ? guest : account.tag,
                        true,
                        account != null
                );
            }
            try {
                guest = ViewerLanguageState.guest(context, guest);
            } catch (Exception e) {
                // Keep the locally stored choice when the guest preference cannot be read.
            }
            return new Choice(guest, true, false);
        } catch (Exception error) {
            return new Choice(null, false, false);
        }
    }

    /** Page resources in the chosen language, or the page's own resources. */
    public static Resources resources(Context pageContext, Choice choice) {
        if (choice == null
                || !choice.readable
                || !UiLanguageDraft.supported(choice.tag)) {
            return pageContext.getResources();
        }
        // Copies the page configuration and replaces only its locale list with the single chosen
        // locale.
        Configuration configuration = new Configuration(pageContext.getResources().getConfiguration());
        configuration.setLocales(new LocaleList(Locale.forLanguageTag(choice.tag)));
        return pageContext.createConfigurationContext(configuration).getResources();
    }
}
