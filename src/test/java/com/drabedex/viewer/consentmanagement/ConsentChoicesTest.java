/*
 * Drives the member consent page end to end under Robolectric against the stub server. A signed-in
 * member agrees and then withdraws, and after each step the test reads the stub's stored status
 * for that member's ADS purpose. The helper choose runs the same sequence for both actions: read,
 * tap the action, confirm, then wait for the acknowledgement. It clicks the read button again
 * before each action.
 */
package com.drabedex.viewer.consentmanagement;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.drabedex.viewer.CareViews;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.ConsentEndpoints;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A member allows personalized ads, then withdraws that consent. */
@RunWith(ViewerTestRunner.class)
public final class ConsentChoicesTest {
    @Test
    public void memberGrantsThenWithdrawsAPurpose() throws Exception {
        // Sign-in happens before the page is built. The stub records consents under "user:" plus
        // this account's user id.
        ViewerMember ann = ViewerMember.signIn("Ann");
        ConsentEndpoints.Consents consents = ConsentEndpoints.consents(ViewerStubServer.state());
        ConsentManagementActivity page = Robolectric.buildActivity(ConsentManagementActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConsentManagementActivity.class)).setup().get();

        // The stub is read straight after choose returns, and choose only returns once the
        // acknowledgement text is shown.
        choose(page, R.string.consent_management_agree);
        assertEquals("GRANTED", consents.status("user:" + ann.account.userId, "ADS"));
        choose(page, R.string.consent_management_withdraw);
        assertEquals("WITHDRAWN", consents.status("user:" + ann.account.userId, "ADS"));
    }

    /** Reads the choices, taps the first button of that label, confirms, and waits for the acknowledgement. */
    private static void choose(ConsentManagementActivity page, int action) {
        CareViews.click(page, page.getString(R.string.consent_management_read));
        CareViews.click(page, page.getString(action));
        // The confirmation is taken as the most recent dialog, so it must be the one the action
        // tap opened. Its positive button submits the choice.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the acknowledgement keeps the following assertion from reading the stub
        // before the page has recorded the choice.
        ViewerWait.until("the acknowledged choice", () -> CareViews.shows(page, page.getString(R.string.consent_management_ack)));
    }
}
