/*
 * Signs in a fresh account and opens the settings hub. The sign-out button becoming enabled marks
 * the signed-in state as loaded. The test checks that the account row shows the recorded user id,
 * presses sign-out, and confirms in the dialog whose button carries the same label. Afterward the
 * page must finish and start the launcher screen, the local session store must be empty, and the
 * stub server must report the account's first session inactive.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.stub.server.StubState;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The settings hub shows the account, and sign-out ends the session and returns to the start. */
@RunWith(ViewerTestRunner.class)
public final class SignOutTest {
    @Test
    public void signsOutToTheStart() throws Exception {
        StubState.Account jan = AccountScreens.signIn(AccountScreens.account("Jan"));
        LiveSettingsActivity page = Robolectric.buildActivity(LiveSettingsActivity.class).setup().get();
        // The sign-out button is enabled only once the signed-in account is loaded, which makes it
        // the readiness signal.
        ViewerWait.until("the signed-in settings", () -> page.findViewById(R.id.settings_sign_out).isEnabled());
        assertEquals(page.getString(R.string.settings_recorded_account, jan.userId),
                AccountScreens.text(page, R.id.settings_account_value));

        page.findViewById(R.id.settings_sign_out).performClick();
        String signOut = page.getString(R.string.settings_sign_out);
        // The confirmation dialog's button reuses the settings_sign_out label, so one string finds
        // both the page button and the dialog button.
        ViewerWait.until("the confirmation", () -> AccountScreens.dialogButton(signOut) != null);
        AccountScreens.dialogButton(signOut).performClick();
        ViewerWait.until("the start", page::isFinishing);
        Intent start = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertNull(new AndroidSessionStore(page).read());
        // Activity is judged at the current time against the account's first recorded session on
        // the server.
        assertFalse(ViewerStubServer.state().sessions(jan).get(0).active(System.currentTimeMillis()));
    }
}
