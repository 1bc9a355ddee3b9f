/*
 * Signs a fresh account in on this device, opens a second session for it at the stub server, and
 * drives the session workspace page. It waits for the ready text, presses refresh until the stored
 * access token changes, then revokes the other session through a confirmation button. At the end
 * the server lists exactly two sessions for the account, the first still active and the other one
 * not.
 */
package com.drabedex.viewer.sessionworkspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.stub.server.StubState;
import com.drabedex.viewer.stub.server.ViewerStubServer;
import com.drabedex.viewer.ui.AccountScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The sessions page lists the account's sessions, refreshes this one and revokes the other device's. */
@RunWith(ViewerTestRunner.class)
public final class SessionsTest {
    @Test
    public void listsRefreshesAndRevokes() throws Exception {
        StubState state = ViewerStubServer.state();
        StubState.Account lee = AccountScreens.signIn(AccountScreens.account("Lee"));
        // A second session for the same account, so the page has another device's session to
        // revoke.
        StubState.Session other = state.openSession(lee, "DEV-a-second-phone");
        SessionWorkspaceActivity page = Robolectric.buildActivity(SessionWorkspaceActivity.class).setup().get();
        String ready = page.getString(R.string.sw_ready);
        String revoke = page.getString(R.string.sw_revoke);
        ViewerWait.until("the session list", () -> AccountScreens.shown(page, ready) != null);

        // Read before the refresh so the wait below can tell a new token from this one.
        String before = new AndroidSessionStore(page).read().accessToken;
        AccountScreens.<Button>shown(page, page.getString(R.string.sw_refresh), Button.class).performClick();
        ViewerWait.until("the refreshed session", () -> {
            try {
                return AccountScreens.shown(page, ready) != null
                        && !before.equals(new AndroidSessionStore(page).read().accessToken);
            } catch (Exception unreadable) {
                return false;
            }
        });
        AccountScreens.<Button>shown(page, revoke, Button.class).performClick();
        String confirm = page.getString(R.string.sw_confirm);
        ViewerWait.until("the revoke confirmation", () -> AccountScreens.shown(page, confirm, Button.class) != null);
        AccountScreens.<Button>shown(page, confirm, Button.class).performClick();
        // The wait needs both the server-side revoke and the revoked text on the page, so it
        // cannot end on only one of them.
        ViewerWait.until("the revoked session", () -> !other.active(System.currentTimeMillis())
                && AccountScreens.shown(page, page.getString(R.string.sw_revoked)) != null);

        assertNotEquals(before, new AndroidSessionStore(page).read().accessToken);
        // Two sessions are still listed after the revoke: the checks below find the first active
        // and the other inactive.
        assertEquals(2, state.sessions(lee).size());
        assertTrue(state.sessions(lee).get(0).active(System.currentTimeMillis()));
        assertFalse(other.active(System.currentTimeMillis()));
    }
}
