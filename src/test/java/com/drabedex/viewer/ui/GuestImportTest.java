/*
 * Tests importing guest activity into an account. A fresh start passes the age gate and the first
 * privacy notice until the stub server reports an admitted guest with a session. Home then goes to
 * the background while a member signs in, and the merge page, opened as the Me tab would open it,
 * imports the guest's activity. The test expects the guest's last handoff to be marked merged and
 * the account to hold one session. Guests already present in the stub before the run are set
 * aside, so only the guest this run created is checked.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.GuestState;
import com.drabedex.viewer.stub.server.StubState;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A guest who passed the start signs in; the Me page offers the import of the guest's
 * activity, and the import is recorded for the account.
 */
@RunWith(ViewerTestRunner.class)
public final class GuestImportTest {
    @Test
    public void importsTheGuestActivityAfterSignIn() throws Exception {
        GuestState guests = ViewerStubServer.state().guests;
        // A snapshot of existing guests lets started() find the one this run adds.
        Set<GuestState.Guest> before = new HashSet<>(guests.guests());
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity start = home.get();
        // The gate button is null until the start screen has inflated it, so the null check comes
        // first.
        ViewerWait.until("the age gate", () -> start.findViewById(R.id.age_gate_confirm) != null
                && start.findViewById(R.id.age_gate_confirm).isShown() && start.findViewById(R.id.age_gate_confirm).isEnabled());
        start.findViewById(R.id.age_gate_confirm).performClick();
        String proceed = start.getString(R.string.first_consent_workspace_continue);
        // dialogButton returns null until a dialog shows a button with that label.
        ViewerWait.until("the first privacy notice", () -> AccountScreens.dialogButton(proceed) != null);
        AccountScreens.dialogButton(proceed).performClick();
        // The guest must be admitted and hold a session before sign-in, or there is nothing to
        // import.
        ViewerWait.until("the admitted guest's session", () -> started(guests, before) != null
                && started(guests, before).admitted() && started(guests, before).session() != null);

        // The guest goes to sign in: the home goes to the background.
        home.pause().stop();
        StubState.Account mia = AccountScreens.account("Mia");
        NativeEmailLoginActivity login = Robolectric.buildActivity(NativeEmailLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NativeEmailLoginActivity.class)).setup().get();
        ViewerWait.until("the sign-in form", () -> login.findViewById(R.id.native_auth_submit).isEnabled());
        ((EditText) login.findViewById(R.id.native_auth_email)).setText(mia.email);
        ((EditText) login.findViewById(R.id.native_auth_password)).setText(AccountScreens.PASSWORD);
        login.findViewById(R.id.native_auth_submit).performClick();
        ViewerWait.until("the signed-in home", login::isFinishing);

        GuestIdentityMergeActivity merge = Robolectric.buildActivity(GuestIdentityMergeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GuestIdentityMergeActivity.class)
                        .putExtra("com.drabedex.viewer.MERGE_FROM_ME", true)).setup().get();
        String importLabel = merge.getString(R.string.guest_identity_merge_confirm);
        // The import button has to be both shown and enabled before it is clicked.
        ViewerWait.until("the import offer", () -> AccountScreens.<Button>shown(merge, importLabel, Button.class) != null
                && AccountScreens.<Button>shown(merge, importLabel, Button.class).isEnabled());
        AccountScreens.<Button>shown(merge, importLabel, Button.class).performClick();
        String done = merge.getString(R.string.guest_identity_merge_done);
        ViewerWait.until("the import done", () -> AccountScreens.shown(merge, done) != null);
        // The guest's last handoff records who merged it, so a null mergedBy means no import
        // happened.
        assertNotNull(guests.handoff(started(guests, before).lastHandoffId).mergedBy);
        // The import adds no second session to Mia's account.
        assertEquals(1, ViewerStubServer.state().sessions(mia).size());
    }

    /** The one guest this run registered, else null. */
    private static GuestState.Guest started(GuestState guests, Set<GuestState.Guest> before) {
        List<GuestState.Guest> now = guests.guests();
        // Guests seen before are removed: exactly one left is the new guest; none or several yield
        // null, so the waits keep polling.
        now.removeAll(before);
        return now.size() == 1 ? now.get(0) : null;
    }
}
