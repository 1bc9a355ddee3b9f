/*
 * Exercises the catalog in two hosts: the catalog tab of MainActivity after admission, and the
 * standalone LiveCatalogActivity. The helpers read the screen state. rows counts the children of
 * the visible results list, and status reads the visible status text. busy compares that text to
 * the loading label. settled also requires the fragment's poster executor to have no active or
 * queued work.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Browse the market's catalog, page on, search with and without hits, a wrong market. */
@RunWith(ViewerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class CatalogSearchTest {
    @Test
    public void browsePageOnAndSearchTheCatalog() {
        ActivityController<MainActivity> start = HomeScreens.admitted(
                Robolectric.buildActivity(MainActivity.class, new Intent()).setup());
        MainActivity home = start.get();
        ((ViewGroup) home.findViewById(R.id.viewer_tab_bar)).getChildAt(1).performClick();
        // The first page shows 20 rows; pressing more later brings the total to 22, so the stub's
        // second page adds two.
        ViewerWait.until("the market's first page", () -> rows(home) == 20 && !busy(home));
        assertEquals("Midnight Contract", name(home, 0));
        assertEquals("US", ((EditText) home.findViewById(R.id.catalog_market)).getText().toString());

        // A search typed while the first page's posters still load keeps its hit and its words.
        search(home, "US", "ferry");
        ViewerWait.until("the ferry hit", () -> rows(home) == 1 && !busy(home));
        // After the hit shows, six seconds pass with no action so that poster loads started for
        // the first page can finish. The assertions that follow prove those loads neither bring
        // back the old rows nor clear the typed words.
        long later = System.currentTimeMillis() + 6_000L;
        ViewerWait.until("six seconds", () -> System.currentTimeMillis() > later);
        assertEquals(1, rows(home));
        assertEquals("The Night Ferry", name(home, 0));
        assertEquals("ferry", ((EditText) home.findViewById(R.id.catalog_search)).getText().toString());

        // On the standalone page (the share entry's search), each step once the rows show their
        // posters.
        start.pause().stop();
        LiveCatalogActivity page = Robolectric.buildActivity(LiveCatalogActivity.class).setup().get();
        // settled rather than just not busy is waited on here, so every poster read has ended
        // before the next click.
        ViewerWait.until("the first page", () -> rows(page) == 20 && settled(page));
        page.findViewById(R.id.catalog_more).performClick();
        ViewerWait.until("the next page", () -> rows(page) == 22 && settled(page));
        assertEquals("Copper Canyon", name(page, 21));

        search(page, "", "harbor");
        ViewerWait.until("one hit", () -> rows(page) == 1 && settled(page));
        assertEquals("Last Exit to Harbor City", name(page, 0));

        search(page, "", "no such drama");
        ViewerWait.until("no hits", () -> status(page).equals(page.getString(R.string.catalog_empty)));

        // The unknown market ZZ with no words must produce the error label, not the empty-result
        // one.
        search(page, "ZZ", "");
        ViewerWait.until("the wrong market's failure", () -> status(page).equals(page.getString(R.string.catalog_error)));
    }

    private static void search(Activity page, String market, String words) {
        ((EditText) page.findViewById(R.id.catalog_market)).setText(market);
        ((EditText) page.findViewById(R.id.catalog_search)).setText(words);
        page.findViewById(R.id.catalog_submit).performClick();
    }

    private static int rows(Activity page) {
        LinearLayout results = page.findViewById(R.id.catalog_results);
        // A missing or hidden results list counts as zero rows, so a page showing only a status
        // counts as empty in the waits.
        return results == null || !results.isShown() ? 0 : results.getChildCount();
    }

    /**
     * The rows are loaded and no poster read runs any more (a read that fails, e.g. against a
     * concurrent admission of another poster, leaves its placeholder).
     */
    private static boolean settled(LiveCatalogActivity page) {
        try {
            // Reads posterWorker by reflection from the first fragment of the activity. That
            // fragment must be a LiveCatalogFragment whose field holds a ThreadPoolExecutor. A
            // renamed field makes the lookup fail, which is rethrown as AssertionError, and a
            // different executor type fails the cast.
            java.lang.reflect.Field field = LiveCatalogFragment.class.getDeclaredField("posterWorker");
            field.setAccessible(true);
            java.util.concurrent.ThreadPoolExecutor posters = (java.util.concurrent.ThreadPoolExecutor)
                    field.get(page.getSupportFragmentManager().getFragments().get(0));
            return !busy(page) && posters.getActiveCount() == 0 && posters.getQueue().isEmpty();
        } catch (ReflectiveOperationException unexpected) {
            throw new AssertionError(unexpected);
        }
    }

    private static boolean busy(Activity page) {
        return status(page).equals(page.getString(R.string.catalog_loading));
    }

    private static String status(Activity page) {
        TextView status = page.findViewById(R.id.catalog_status);
        // Like rows, a missing or hidden status view yields an empty string instead of stale text.
        return status == null || !status.isShown() ? "" : status.getText().toString();
    }

    private static String name(Activity page, int row) {
        LinearLayout results = page.findViewById(R.id.catalog_results);
        return ((TextView) results.getChildAt(row).findViewById(R.id.catalog_item_name)).getText().toString();
    }
}
