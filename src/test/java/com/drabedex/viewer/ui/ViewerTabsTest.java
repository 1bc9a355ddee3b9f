/*
 * TABS maps each tab index to the fragment class the launcher screen shows at that index, and its
 * entries from index 1 are also the fragments the four standalone pages host. The first test
 * presses each tab and waits until that tab's fragment is the primary navigation fragment, visible
 * and tagged viewer-tab-<index>. The second builds each standalone page and checks its hosted
 * fragment. It then has the Me page select tab 3, which must start the favorites page and finish.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The five tabs of the launcher screen, and the standalone tab pages. */
@RunWith(ViewerTestRunner.class)
public final class ViewerTabsTest {
    /**
     * Order is the tab bar's child order; index 0 is home and indexes 1 to 4 line up with the
     * standalone pages below.
     */
    private static final Class<?>[] TABS = {ViewerHomeFragment.class, LiveCatalogFragment.class,
            ViewerRewardsFragment.class, LiveFavoritesFragment.class, LiveMeFragment.class};

    @Test
    public void tabBarMovesBetweenTheFiveTabs() {
        MainActivity home = HomeScreens.admittedHome(new Intent());
        ViewGroup bar = home.findViewById(R.id.viewer_tab_bar);
        // Starting at 1 makes every press a real change away from the initial home tab, and ending
        // on 0 returns there.
        for (int tab : new int[]{1, 2, 3, 4, 0}) {
            bar.getChildAt(tab).performClick();
            ViewerWait.until("tab " + tab, () -> shows(home, tab));
            assertTrue(bar.getChildAt(tab).isSelected());
        }
    }

    @Test
    public void standaloneTabPagesHostTheirTabAndHandOn() {
        // pages[i] pairs with TABS[i + 1]; for example LiveRewardsActivity at 1 is checked against
        // ViewerRewardsFragment.
        Class<?>[] pages = {LiveCatalogActivity.class, LiveRewardsActivity.class,
                LiveFavoritesActivity.class, LiveMeActivity.class};
        for (int i = 0; i < pages.length; i++) {
            @SuppressWarnings("unchecked")
            FragmentActivity page = Robolectric.buildActivity(
                    (Class<FragmentActivity>) pages[i]).setup().get();
            // Each standalone page is expected to hold exactly its one tab fragment, so the first
            // fragment is that one.
            Fragment shown = page.getSupportFragmentManager().getFragments().get(0);
            assertEquals(TABS[i + 1], shown.getClass());
            assertEquals(R.id.viewer_legacy_fragment_container, shown.getId());
            assertTrue(shown.requireView().isShown());
        }
        LiveMeActivity me = Robolectric.buildActivity(LiveMeActivity.class).setup().get();
        // Index 3 in TABS is the favorites fragment, so selecting it from the Me page hands on to
        // LiveFavoritesActivity.
        me.selectTab(3);
        assertEquals(LiveFavoritesActivity.class.getName(),
                shadowOf(me).getNextStartedActivity().getComponent().getClassName());
        assertTrue(me.isFinishing());
    }

    /** Whether the launcher screen shows this tab's page and no other. */
    private static boolean shows(MainActivity home, int tab) {
        Fragment primary = home.getSupportFragmentManager().getPrimaryNavigationFragment();
        // The primary fragment must also be the instance under the tab's tag, so a visible
        // fragment from another tab can't pass.
        return primary != null && primary.getClass() == TABS[tab] && primary.requireView().isShown()
                && primary == home.getSupportFragmentManager().findFragmentByTag("viewer-tab-" + tab);
    }
}
