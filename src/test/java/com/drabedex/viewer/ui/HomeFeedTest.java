/*
 * Robolectric tests of the home feed against the stub server. A guest admitted through HomeScreens
 * and a signed-in member each wait for the first recommendation, share it and compare the link
 * text. The member also scrolls to the next card, starts the player and opens the market page from
 * the actions menu. Views are found by tag under the decor view, and every step waits with
 * ViewerWait until the card and its buttons are ready.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.GuestEndpoints;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The home feed shows the market's recommendations; browse to the next one, share it to the
 * share sheet, watch it, jump to search, change the market. (A guest's card plays a preview whose
 * journal writes race with the admission check of a page opened from home, so the member opens
 * the market page.)
 */
@RunWith(ViewerTestRunner.class)
public final class HomeFeedTest {
    @Test
    public void guestFeedSharesTheNewestDramaAndJumpsToSearch() {
        // The guest path clicks through the age gate and the first privacy notice before the tabs
        // are shown.
        MainActivity home = HomeScreens.admittedHome(new Intent());
        // Waiting for the share button to be enabled, not only for the title, keeps the click
        // below from landing before the card can share.
        ViewerWait.until("the newest drama", () -> AccountScreens.shown(home, "Midnight Contract") != null
                && tagged(home, "viewer.recommendation.share").isEnabled());
        tagged(home, "viewer.recommendation.share").performClick();
        ViewerWait.until("the share sheet", () -> shadowOf(home).peekNextStartedActivity() != null);
        // The share sheet is a chooser intent, and the send intent with the text sits in its
        // EXTRA_INTENT extra.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The link is built on the stub server's base URL and carries the drama ID, market US and
        // source RECOMMENDATION as query parameters.
        assertEquals(ViewerStubServer.start() + "/share/drama/dr_us_midnight_contract?market_code=US&source=RECOMMENDATION",
                send.getStringExtra(Intent.EXTRA_TEXT));
        AccountScreens.shown(home, "Search").performClick();
        // Search opens inside MainActivity as the primary navigation fragment, not as a new
        // activity, so the check reads the fragment manager.
        ViewerWait.until("the search page", () -> home.getSupportFragmentManager()
                .getPrimaryNavigationFragment() instanceof LiveCatalogFragment
                && ((LiveCatalogFragment) home.getSupportFragmentManager().getPrimaryNavigationFragment()).isSearchPage());
    }

    @Test
    public void memberBrowsesSharesWatchesAndChangesTheMarket() throws Exception {
        ViewerMember member = ViewerMember.signIn("Feed");
        // The member is recorded as an adult at the stub server, and, unlike the guest test,
        // MainActivity is then built directly without clicking through the age gate.
        GuestEndpoints.recordAdult(ViewerStubServer.state(), member.account.userId);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewerWait.until("the newest drama", () -> AccountScreens.shown(home, "Midnight Contract") != null
                && tagged(home, "viewer.recommendation.share").isEnabled());
        // A scroll-forward accessibility action on the media view moves the feed from Midnight
        // Contract to the following recommendation.
        tagged(home, "viewer.recommendation.media").performAccessibilityAction(
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        ViewerWait.until("the next drama", () -> AccountScreens.shown(home, "Last Exit to Harbor City") != null
                && tagged(home, "viewer.recommendation.share").isEnabled());

        // Each share is awaited with peekNextStartedActivity and then taken with
        // getNextStartedActivity, which removes it, so the player check below sees only the next
        // intent.
        tagged(home, "viewer.recommendation.share").performClick();
        ViewerWait.until("the share sheet", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ViewerStubServer.start() + "/share/drama/dr_us_last_exit?market_code=US&source=RECOMMENDATION",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Only share was awaited as enabled above, so the watch button gets its own wait before
        // the click.
        ViewerWait.until("watch", () -> tagged(home, "viewer.recommendation.watch").isEnabled());
        tagged(home, "viewer.recommendation.watch").performClick();
        ViewerWait.until("the player", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(NativePlaybackActivity.class.getName(), player.getComponent().getClassName());
        // The first episode's ID only has to appear somewhere in the string form of the player
        // intent's extras.
        assertTrue(player.getExtras().toString().contains("dr_us_last_exit_e001"));

        // The actions button opens a menu, and its Content market entry must start
        // BrowseMarketActivity.
        tagged(home, "viewer.recommendation.actions").performClick();
        AccountScreens.shown(home, "Content market").performClick();
        ViewerWait.until("the market page", () -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(BrowseMarketActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the first view under the window's decor view that carries this tag, or null when
     * none does.
     */
    private static View tagged(MainActivity home, String tag) {
        return home.getWindow().getDecorView().findViewWithTag(tag);
    }
}
