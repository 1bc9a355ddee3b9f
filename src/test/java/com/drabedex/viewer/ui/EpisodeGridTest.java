/*
 * Opens a drama's full episode list from its detail page and checks the paging, the range filter
 * and an episode start. The detail page's browse click is captured as an intent, and that intent
 * then builds the episode page, as the app would. The drama has 24 episodes, so the first page of
 * 20 needs one "more" click to show them all.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridLayout;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A drama's episode grid in ranges of 20; more; start an episode. */
@RunWith(ViewerTestRunner.class)
public final class EpisodeGridTest {
    @Test
    public void gridPagesOnFiltersByRangeAndStartsAnEpisode() throws Exception {
        ViewerMember.signIn("Grid");
        LiveCatalogDetailActivity detail = Robolectric.buildActivity(LiveCatalogDetailActivity.class,
                DramaDetailTest.catalogTap("dr_us_midnight_contract")).setup().get();
        ViewerWait.until("the way to all episodes", () -> detail.findViewById(R.id.catalog_episode_browse).isShown());
        detail.findViewById(R.id.catalog_episode_browse).performClick();
        // The captured intent carries whatever the detail page passes, so the episode page is
        // opened exactly as the detail page would open it.
        Intent all = shadowOf(detail).getNextStartedActivity();

        LiveCatalogEpisodesActivity page = Robolectric.buildActivity(LiveCatalogEpisodesActivity.class, all)
                .setup().get();
        GridLayout grid = page.findViewById(R.id.live_episodes_rows);
        // The first load stops at 20 cells and shows the more button because 24 episodes exist.
        ViewerWait.until("the first 20 episodes", () -> grid.getChildCount() == 20
                && page.findViewById(R.id.live_episodes_more).isShown());
        assertEquals("Midnight Contract", AccountScreens.text(page, R.id.live_episodes_drama_title));
        page.findViewById(R.id.live_episodes_more).performClick();
        // After more, 24 cells are shown and the button hides, as nothing is left to load.
        ViewerWait.until("all 24", () -> grid.getChildCount() == 24);
        assertTrue(!page.findViewById(R.id.live_episodes_more).isShown());

        AccountScreens.shown(page, "21–40").performClick();
        // The 21–40 range holds only episodes 21 to 24 of 24, so 4 cells remain.
        assertEquals(4, grid.getChildCount());
        grid.getChildAt(0).performClick();
        Intent player = shadowOf(page).getNextStartedActivity();
        assertEquals(NativePlaybackActivity.class.getName(), player.getComponent().getClassName());
        // The first cell of that range is episode 21, hence e021 in the player's extras.
        assertTrue(player.getExtras().toString().contains("dr_us_midnight_contract_e021"));
    }
}
