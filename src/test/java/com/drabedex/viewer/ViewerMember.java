package com.drabedex.viewer;

import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.ViewerSessionOwner;
import com.drabedex.viewer.stub.server.GuestEndpoints;
import com.drabedex.viewer.stub.server.StubState;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/**
 * A signed-in member for the tests that start signed in: the account is registered at the
 * server stand-in and its session pair is installed in the app's session store, as the app's own
 * sign-in installs it. Like an account registered with the adult answer, it has an 18+ age fact.
 * The sign-in screens themselves have their own tests.
 */
public final class ViewerMember {
    public static final String PASSWORD = "Viewer-pass-2026";

    public final StubState.Account account;
    public final StubState.Session session;

    private ViewerMember(StubState.Account account, StubState.Session session) {
        this.account = account;
        this.session = session;
    }

    /** A new account named name (a fresh email each call), signed in on this device. */
    public static ViewerMember signIn(String name) throws Exception {
        StubState state = ViewerStubServer.state();
        String email = name.toLowerCase().replaceAll("[^a-z0-9]", "") + "."
                + UUID.randomUUID().toString().substring(0, 8) + "@viewer.test";
        StubState.Account account = state.createAccount(email, PASSWORD, name);
        GuestEndpoints.recordAdult(state, account.userId);
        StubState.Session session = state.openSession(account, "test-device");
        AndroidSessionStore store = new AndroidSessionStore(RuntimeEnvironment.getApplication());
        if (store.installLoginIfCurrent(store.captureForLogin(),
                new ViewerSessionOwner.Pair(session.accessToken, session.refreshToken),
                () -> true) == null) {
            throw new IllegalStateException("session store refused the pair");
        }
        return new ViewerMember(account, session);
    }
}
