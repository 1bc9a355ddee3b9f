/*
 * Lists a member's favorites for the chosen market and acts on them. The test signs in, sets the
 * browse market to US and adds two US favorites before the list page is built, so its first load
 * already sees them. It then opens the first row's drama, removes that row and reloads the list to
 * check that the other favorite remains.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.preferences.BrowseMarketPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The member's favorites of the chosen market are listed (added from the drama page's own
 * command), one opens its drama, and one is removed.
 */
@RunWith(ViewerTestRunner.class)
public final class FavoritesTest {
    @Test
    public void listsOpensAndRemovesFavorites() throws Exception {
        AccountScreens.signIn(AccountScreens.account("Hal"));
        // The list shows the favorites of the stored browse market, so it must be set before the
        // page loads.
        new BrowseMarketPreference(RuntimeEnvironment.getApplication()).write("US");
        AccountScreens.favorite("dr_us_midnight_contract", "US");
        AccountScreens.favorite("dr_us_last_exit", "US");

        LiveFavoritesActivity page = Robolectric.buildActivity(LiveFavoritesActivity.class).setup().get();
        ViewGroup rows = page.findViewById(R.id.favorites_rows);
        ViewerWait.until("two favorites", () -> rows.isShown() && rows.getChildCount() == 2);
        // The first favorite_title found belongs to the first row, which here is Last Exit, the
        // second favorite added.
        assertEquals("Last Exit to Harbor City", AccountScreens.text(page, R.id.favorite_title));

        rows.getChildAt(0).performClick();
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals(LiveCatalogDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The drama page is opened by id, matching the first row.
        assertEquals("dr_us_last_exit", detail.getStringExtra("drama_id"));

        rows.getChildAt(0).findViewById(R.id.favorite_remove).performClick();
        ViewerWait.until("the removal", () -> page.getString(R.string.favorites_remove_confirmed)
                .equals(AccountScreens.text(page, R.id.favorites_status)));
        // The removal only changes the status text; favorites_read loads the list again so the row
        // count drops.
        page.findViewById(R.id.favorites_read).performClick();
        ViewerWait.until("the one left", () -> rows.isShown() && rows.getChildCount() == 1
                && "Midnight Contract".equals(AccountScreens.text(page, R.id.favorite_title)));
    }
}
