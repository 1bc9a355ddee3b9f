/*
 * Robolectric test that seeds the stub server with 21 notices for a new account, opens the
 * notifications page, loads the second page with More, marks all read through the confirm dialog
 * and checks the receipt and status texts.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.AccountState;
import com.drabedex.viewer.stub.server.StubState;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Notifications are read with their texts, paged on, and all marked read. */
@RunWith(ViewerTestRunner.class)
public final class NotificationsTest {
    @Test
    public void readsPagesOnAndMarksAllRead() {
        StubState.Account gus = AccountScreens.account("Gus");
        // Twenty sign-in notices plus one welcome make 21, one more than the first page holds, as
        // the wait for 20 rows and a shown More button expects.
        for (int i = 0; i < 20; i++) AccountState.of(ViewerStubServer.state()).notice(gus, "SECURITY_NEW_SIGN_IN");
        AccountState.of(ViewerStubServer.state()).notice(gus, "ACCOUNT_WELCOME");
        AccountScreens.signIn(gus);
        LiveNotificationsActivity page = Robolectric.buildActivity(LiveNotificationsActivity.class).setup().get();
        ViewGroup rows = page.findViewById(R.id.notifications_records);
        ViewerWait.until("the first page", () -> rows.getChildCount() == 20
                && page.findViewById(R.id.notifications_more).isShown());
        // The welcome is added last yet is expected on the first page, so the newest notices come
        // first.
        assertNotNull(AccountScreens.shown(page, "Welcome"));

        page.findViewById(R.id.notifications_more).performClick();
        // After More all 21 rows are present and More is hidden, since nothing is left to load;
        // mark all must also be enabled.
        ViewerWait.until("the second page", () -> rows.getChildCount() == 21
                && !page.findViewById(R.id.notifications_more).isShown()
                && page.findViewById(R.id.notifications_mark_all).isEnabled());

        // Mark all asks for confirmation, and the positive button of the latest dialog confirms
        // it.
        page.findViewById(R.id.notifications_mark_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected receipt is the notifications_marked_count format filled with the long 21L.
        ViewerWait.until("the mark-all receipt", () -> page.getString(R.string.notifications_marked_count, 21L)
                .equals(AccountScreens.text(page, R.id.notifications_receipt)));
        ViewerWait.until("the read state", () -> page.getString(R.string.notifications_ready)
                .equals(AccountScreens.text(page, R.id.notifications_status)));
        // Checked again after the status turns ready, so the receipt must still hold once the page
        // settles.
        assertEquals(page.getString(R.string.notifications_marked_count, 21L), AccountScreens.text(page, R.id.notifications_receipt));
    }
}
