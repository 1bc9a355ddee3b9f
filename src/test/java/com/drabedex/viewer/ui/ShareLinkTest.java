/*
 * Launches the start screen with a view intent carrying a share link on the stub server's origin,
 * and checks where the start sends the viewer once admitted. Without an episode parameter the
 * start launches the drama detail page. The test then builds that page from the very intent it was
 * handed and waits for the drama's name to load. With episode_id, the start launches the guest
 * playback activity instead, carrying that id in its extras.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A shared drama link (/share/drama/<id> on the API host's origin) opens, past the start,
 * the drama or its episode.
 */
@RunWith(ViewerTestRunner.class)
public final class ShareLinkTest {
    @Test
    public void dramaLinkOpensTheDrama() {
        ActivityController<MainActivity> start = HomeScreens.admitted(
                Robolectric.buildActivity(MainActivity.class, link("")).setup());
        // peekNextStartedActivity leaves the intent queued, so the wait doesn't consume it and
        // getNextStartedActivity can take it next.
        ViewerWait.until("the drama page", () -> shadowOf(start.get()).peekNextStartedActivity() != null);
        Intent opened = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(LiveCatalogDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The start is paused and stopped before the detail page is built, so only the detail page
        // is in the foreground.
        start.pause().stop();
        LiveCatalogDetailActivity page = Robolectric.buildActivity(LiveCatalogDetailActivity.class, opened)
                .setup().get();
        // The name view exists before the catalog answers, so the wait is on it being shown rather
        // than on it being found.
        ViewerWait.until("the shared drama", () -> page.findViewById(R.id.catalog_detail_name).isShown());
        assertEquals("Last Exit to Harbor City", AccountScreens.text(page, R.id.catalog_detail_name));
    }

    @Test
    public void episodeLinkOpensTheEpisode() {
        MainActivity home = HomeScreens.admittedHome(link("&episode_id=dr_us_last_exit_e002"));
        ViewerWait.until("the player", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(GuestIdentityPlaybackActivity.class.getName(), opened.getComponent().getClassName());
        // Matching on the extras' string form holds whichever extra key carries the episode id.
        assertTrue(opened.getExtras().toString().contains("dr_us_last_exit_e002"));
    }

    /** The link a share sheet carries, opened as the launcher's https link filter hands it over. */
    private static Intent link(String episode) {
        // The stub server's address is the link's origin. episode is either empty or begins with
        // &, so it joins the existing query, giving for example
        // ...?market_code=US&source=RECOMMENDATION&episode_id=dr_us_last_exit_e002.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(ViewerStubServer.start()
                + "/share/drama/dr_us_last_exit?market_code=US&source=RECOMMENDATION" + episode));
    }
}
