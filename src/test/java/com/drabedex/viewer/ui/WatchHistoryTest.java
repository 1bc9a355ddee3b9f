/*
 * Signs in, sets the browse market to US, and records 21 plays of consecutive episodes directly in
 * the stub server, then opens the history page. The first page must hold 20 rows with a more
 * button, and its card must name episode 21, the newest play. Pressing more adds the one remaining
 * row and hides the button. The last row, the oldest play, must resume episode e001 in the native
 * player.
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
import com.drabedex.viewer.stub.server.AccountState;
import com.drabedex.viewer.stub.server.StubState;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The watch history lists played episodes newest first, pages on, and resumes one. */
@RunWith(ViewerTestRunner.class)
public final class WatchHistoryTest {
    @Test
    public void listsPagesOnAndResumesAnEpisode() throws Exception {
        StubState.Account ivy = AccountScreens.signIn(AccountScreens.account("Ivy"));
        new BrowseMarketPreference(RuntimeEnvironment.getApplication()).write("US");
        for (int episode = 1; episode <= 21; episode++) {
            AccountState.of(ViewerStubServer.state()).recordPlay(ivy.userId,
                    String.format("dr_us_midnight_contract_e%03d", episode));
            // The pause gives each play a distinct time, so newest-first order is fixed, with e021
            // first and e001 last.
            Thread.sleep(2L);
        }
        LiveHistoryActivity page = Robolectric.buildActivity(LiveHistoryActivity.class).setup().get();
        ViewGroup rows = page.findViewById(R.id.history_rows);
        // 21 plays fill one page of 20, leaving one play for the second page, which is why more
        // must be shown.
        ViewerWait.until("the first page", () -> rows.getChildCount() == 20 && page.findViewById(R.id.history_more).isShown());
        assertEquals(page.getString(R.string.history_episode_number, 21L), AccountScreens.text(page, R.id.history_card_episode));

        page.findViewById(R.id.history_more).performClick();
        ViewerWait.until("the second page", () -> rows.getChildCount() == 21 && !page.findViewById(R.id.history_more).isShown());

        // Child 20 is the 21st row, the oldest play, so it resumes episode e001.
        rows.getChildAt(20).performClick();
        Intent resume = shadowOf(page).getNextStartedActivity();
        assertEquals(NativePlaybackActivity.class.getName(), resume.getComponent().getClassName());
        assertEquals("dr_us_midnight_contract_e001", resume.getStringExtra("native.episode"));
    }
}
