package com.drabedex.viewer.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.FavoriteCommandClient;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.ViewerPasswordLogin;
import com.drabedex.viewer.stub.server.GuestEndpoints;
import com.drabedex.viewer.stub.server.StubState;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/** What the account and security tests share: views found by their words, and fresh accounts. */
public final class AccountScreens {
    public static final String PASSWORD = "Viewer-pass-2026";

    private AccountScreens() {}

    /** A fresh address for a run (the server's state lives for the whole JVM). */
    public static String email(String name) {
        return name.toLowerCase() + "." + UUID.randomUUID().toString().substring(0, 8) + "@viewer.test";
    }

    /** A new account at the server, age-confirmed as a registration leaves it, signed in nowhere. */
    public static StubState.Account account(String name) {
        StubState.Account account = ViewerStubServer.state().createAccount(email(name), PASSWORD, name);
        GuestEndpoints.recordAdult(ViewerStubServer.state(), account.userId);
        return account;
    }

    /**
     * Signs the account in on this device through the app's own password sign-in (device proof,
     * session restore, store install), as the sign-in page does once its checks pass.
     */
    public static StubState.Account signIn(StubState.Account account) {
        ViewerPasswordLogin.Attempt attempt = ViewerPasswordLogin.begin(RuntimeEnvironment.getApplication(),
                account.email, PASSWORD, "", () -> true);
        if (ViewerPasswordLogin.complete(attempt, () -> true, () -> true) != ViewerPasswordLogin.Outcome.SIGNED_IN) {
            throw new IllegalStateException("sign-in refused: " + attempt.outcome);
        }
        return account;
    }

    /** Adds a favorite through the app's own command client, as the drama page does. */
    public static void favorite(String dramaId, String market) throws Exception {
        new FavoriteCommandClient(BuildConfig.CATALOG_API_BASE_URL,
                new AndroidSessionStore(RuntimeEnvironment.getApplication()).favoriteSessionProvider())
                .add(dramaId, market, "en-US");
    }

    /** The shown view whose text, hint or content description is {@code words}, else null. */
    public static <T extends View> T shown(Activity page, String words) {
        return shown(page, words, View.class);
    }

    /** The same, of a type (e.g. the EditText that a caption with the same words describes). */
    @SuppressWarnings("unchecked")
    public static <T extends View> T shown(Activity page, String words, Class<? super T> type) {
        return (T) find(page.getWindow().getDecorView(), words, type);
    }

    /** The shown button with these words in the showing dialog, else null. */
    public static android.widget.Button dialogButton(String words) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : (android.widget.Button) find(dialog.getWindow().getDecorView(), words, android.widget.Button.class);
    }

    public static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static View find(View view, String words, Class<?> type) {
        if (!view.isShown()) return null;
        if (type.isInstance(view) && view instanceof TextView && (words.equals(((TextView) view).getText().toString())
                || words.contentEquals(((TextView) view).getHint() == null ? "" : ((TextView) view).getHint()))
                || type.isInstance(view) && words.contentEquals(
                        view.getContentDescription() == null ? "" : view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), words, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
