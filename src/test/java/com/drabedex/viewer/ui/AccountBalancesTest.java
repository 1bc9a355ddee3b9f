/*
 * Signs a fresh account in, opens LiveAccountActivity and waits until its status line shows the
 * read-complete text. It then checks that the identity line carries the user id and that coins,
 * points and debt each read 0 for the new account. Pressing top up must start LiveStoreActivity,
 * which is read from the page's shadow and never launched.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The balances page reads coins, points and coin debt, and tops up in the store. */
@RunWith(ViewerTestRunner.class)
public final class AccountBalancesTest {
    @Test
    public void showsBalancesAndOpensTheStore() {
        StubState.Account eve = AccountScreens.signIn(AccountScreens.account("Eve"));
        LiveAccountActivity page = Robolectric.buildActivity(LiveAccountActivity.class).setup().get();
        ViewerWait.until("the balances", () -> page.getString(R.string.account_read_complete)
                .equals(AccountScreens.text(page, R.id.account_status)));
        assertEquals(page.getString(R.string.account_identity, eve.userId), AccountScreens.text(page, R.id.account_identity));
        // A new account starts with nothing, so each balance shows the string 0.
        assertEquals("0", AccountScreens.text(page, R.id.account_coins_value));
        assertEquals("0", AccountScreens.text(page, R.id.account_points_value));
        assertEquals("0", AccountScreens.text(page, R.id.account_debt_value));

        page.findViewById(R.id.account_top_up).performClick();
        assertEquals(LiveStoreActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
