/*
 * Robolectric test that opens the help page, enters its playback help entry, checks the playback
 * notice, goes back to the heading, and then checks that the contact entry starts the support
 * ticket activity.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.drabedex.viewer.CareViews;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.supporttickets.SupportTicketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The help hub, its playback page and back, and the way on to support. */
@RunWith(ViewerTestRunner.class)
public final class HelpCentreTest {
    @Test
    public void readsPlaybackHelpThenContactsSupport() {
        ViewerHelpActivity page = Robolectric.buildActivity(ViewerHelpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewerHelpActivity.class)).setup().get();
        assertTrue(CareViews.shows(page, page.getString(R.string.viewer_help_heading)));

        ((android.view.View) CareViews.find(page, TextView.class, page.getString(R.string.viewer_help_video_detail))
                .getParent().getParent()).performClick();
        // The click above lands on the view two levels above the video detail text, not on the
        // text itself, and after it the playback notice must be on screen.
        assertTrue(CareViews.shows(page, page.getString(R.string.viewer_help_playback_notice)));
        // The same page instance is checked again after back, so back must return to the hub
        // heading inside this activity.
        page.onBackPressed();
        assertTrue(CareViews.shows(page, page.getString(R.string.viewer_help_heading)));

        CareViews.find(page, TextView.class, page.getString(R.string.viewer_help_contact)).performClick();
        // Robolectric records started activities instead of launching them, so only the recorded
        // intent's component class is compared.
        assertEquals(SupportTicketActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
