/*
 * Robolectric test that signs in an account named Dana, opens the Me page and waits for its member
 * section and profile name, then checks the identity line and the coin and point counts.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The Me page shows the signed-in member's user ID, coins, points and profile name. */
@RunWith(ViewerTestRunner.class)
public final class MePageTest {
    @Test
    public void showsTheSignedInMember() {
        StubState.Account dana = AccountScreens.signIn(AccountScreens.account("Dana"));
        LiveMeActivity page = Robolectric.buildActivity(LiveMeActivity.class).setup().get();
        // Waiting on the profile name as well as the member section keeps the reads below from
        // seeing the page before the member's data arrives.
        ViewerWait.until("the member's Me page", () -> page.findViewById(R.id.me_member).isShown()
                && "Dana".equals(AccountScreens.text(page, R.id.me_profile_name)));
        // The identity line is the me_identity format filled in with this account's user ID.
        assertEquals(page.getString(R.string.me_identity, dana.userId), AccountScreens.text(page, R.id.me_identity));
        // The fresh account is expected to show 0 for both coins and points.
        assertEquals("0", AccountScreens.text(page, R.id.me_coins_value));
        assertEquals("0", AccountScreens.text(page, R.id.me_points_value));
    }
}
