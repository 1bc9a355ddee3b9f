/*
 * Exercises the drama page end to end against the stub catalog: a signed-in member opens a drama
 * from a catalog-row intent, the test waits for the asynchronous load, then checks the shown
 * fields, favorites the drama and follows the report and play commands. A second case opens an id
 * the catalog lacks and expects the unavailable state. Started activities are read from
 * Robolectric's started-activity queue in the order the clicks made them.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A drama's page: synopsis, tags, release language, first episodes, favorite, report. */
@RunWith(ViewerTestRunner.class)
public final class DramaDetailTest {
    @Test
    public void memberReadsTheDramaFavoritesItAndReportsIt() throws Exception {
        ViewerMember.signIn("Detail");
        // setup() drives the page through create, start and resume, so its loading has begun by
        // the time the wait starts.
        LiveCatalogDetailActivity page = Robolectric.buildActivity(LiveCatalogDetailActivity.class,
                catalogTap("dr_us_midnight_contract")).setup().get();
        // Content arrives asynchronously, so reading fields before both the name and exactly three
        // episode rows show would fail.
        ViewerWait.until("the drama and its first episodes", () -> shown(page, R.id.catalog_detail_name)
                && ((LinearLayout) page.findViewById(R.id.catalog_episode_rows)).getChildCount() == 3);
        assertEquals("Midnight Contract", AccountScreens.text(page, R.id.catalog_detail_name));
        assertEquals("24 episodes", AccountScreens.text(page, R.id.catalog_detail_count));
        assertTrue(AccountScreens.text(page, R.id.catalog_detail_synopsis).startsWith("A night-shift lawyer"));
        LinearLayout tags = page.findViewById(R.id.catalog_detail_tags);
        // Tags are read by position, so this also checks their order: ROMANCE first, REVENGE
        // second.
        assertEquals("ROMANCE", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("REVENGE", ((TextView) tags.getChildAt(1)).getText().toString());
        assertTrue(AccountScreens.shown(page, "Release language: English (United States)") != null);
        assertTrue(shown(page, R.id.catalog_episode_browse));

        // The favorite command stays disabled until the page is ready for it, so clicking earlier
        // would do nothing.
        ViewerWait.until("the favorite", () -> page.findViewById(R.id.catalog_favorite_add).isEnabled());
        page.findViewById(R.id.catalog_favorite_add).performClick();
        ViewerWait.until("the confirmed favorite", () -> AccountScreens.text(page, R.id.catalog_favorite_status)
                .equals(page.getString(R.string.detail_favorite_confirmed)));

        page.findViewById(R.id.catalog_detail_report).performClick();
        // getNextStartedActivity takes the report start off the queue, so the next call returns
        // the player start made by the play click.
        assertEquals(ContentReportActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        AccountScreens.shown(page, "Play · Episode 1").performClick();
        Intent player = shadowOf(page).getNextStartedActivity();
        assertEquals(NativePlaybackActivity.class.getName(), player.getComponent().getClassName());
        // The extras must name the first episode, e001, of the drama that was opened.
        assertTrue(player.getExtras().toString().contains("dr_us_midnight_contract_e001"));
    }

    @Test
    public void unknownDramaIsUnavailable() throws Exception {
        ViewerMember.signIn("Missing");
        LiveCatalogDetailActivity page = Robolectric.buildActivity(LiveCatalogDetailActivity.class,
                catalogTap("dr_us_no_such_drama")).setup().get();
        ViewerWait.until("the unavailable drama", () -> AccountScreens.text(page, R.id.catalog_detail_status)
                .equals(page.getString(R.string.catalog_detail_unavailable)));
        // The drama is unknown rather than failed to load, and the page offers no retry: the retry
        // control is GONE.
        assertEquals(View.GONE, page.findViewById(R.id.catalog_detail_retry).getVisibility());
    }

    /** The intent a catalog row builds when tapped. */
    static Intent catalogTap(String drama) {
        // Package-visible so EpisodeGridTest can open the same drama; market is US and locale
        // en-US.
        return new Intent(RuntimeEnvironment.getApplication(), LiveCatalogDetailActivity.class)
                .putExtra("drama_id", drama).putExtra("market_code", "US").putExtra("locale", "en-US");
    }

    private static boolean shown(android.app.Activity page, int id) {
        View view = page.findViewById(id);
        // isShown needs the view and every ancestor visible; the null check covers an id this
        // layout lacks.
        return view != null && view.isShown();
    }
}
