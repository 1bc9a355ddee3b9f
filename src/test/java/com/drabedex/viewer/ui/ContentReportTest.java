/*
 * Covers content reports from both sides. A signed-in member reports a drama and, once the stub
 * server resolves the case, reads the published outcome. A signed-out device reports an episode
 * and gets a case ID. open starts the report page through its static open helper from a throwaway
 * activity and rebuilds it from the started intent. submit drives the reason dialog, the note and
 * the submit button, then cuts the case ID out of the case text.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drabedex.viewer.CareViews;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.ContentReportEndpoints;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Report a drama or an episode, then follow the case to its published outcome. */
@RunWith(ViewerTestRunner.class)
public final class ContentReportTest {
    @Test
    public void memberReportsADramaAndReadsTheOutcome() throws Exception {
        ViewerMember ann = ViewerMember.signIn("Ann");
        ContentReportActivity page = open("dr_us_midnight_contract", "", "Midnight Contract");
        String caseId = submit(page, 0, "Copied from another studio");
        // The stub filed exactly this one case under the member's key, which is user: followed by
        // the account's user ID.
        assertEquals(List.of(caseId),
                ContentReportEndpoints.reports(ViewerStubServer.state()).cases("user:" + ann.account.userId));

        // The case is resolved directly in the stub state; the query button then makes the page
        // fetch the new status.
        ContentReportEndpoints.reports(ViewerStubServer.state()).resolve(caseId, "Removed for copyright");
        page.findViewById(R.id.content_report_query).performClick();
        ViewerWait.until("the resolved case", () -> page.getString(R.string.content_report_resolved)
                .equals(text(page, R.id.content_report_status)));
        String read = page.getString(R.string.content_investigation_read);
        ViewerWait.until("the outcome reader", () -> CareViews.find(page, Button.class, read).isEnabled());
        CareViews.click(page, read);
        ViewerWait.until("the published outcome", () -> CareViews.shows(page, "Outcome: Removed for copyright"));
    }

    @Test
    public void signedOutDeviceReportsAnEpisode() throws Exception {
        ContentReportActivity page = open("dr_us_last_exit", "dr_us_last_exit_e002", "Last Exit to Harbor City");
        // Reason index 3 with an empty note; the form must still reach the received status without
        // a note.
        String caseId = submit(page, 3, "");
        assertTrue(caseId, caseId.startsWith("CR_"));
        assertTrue(text(page, R.id.content_report_case).contains(caseId));
    }

    /** The report page as the detail page and the players open it. */
    private static ContentReportActivity open(String drama, String episode, String title) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty episode ID marks a drama report, for which no episode label is passed.
        ContentReportActivity.open(from, drama, episode, "", title, episode.isEmpty() ? null : "Episode 2");
        // The started intent is taken from the application's shadow and the report page is built
        // from it, so the page gets exactly the extras that open put in.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ContentReportActivity page = Robolectric.buildActivity(ContentReportActivity.class, intent).setup().get();
        ViewerWait.until("the report form", () -> page.findViewById(R.id.content_report_reason).isEnabled());
        return page;
    }

    /** Chooses the reason, types the note, submits; returns the confirmed case ID. */
    private static String submit(ContentReportActivity page, int reason, String note) {
        page.findViewById(R.id.content_report_reason).performClick();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(reasons).clickOnItem(reason);
        ((EditText) page.findViewById(R.id.content_report_note)).setText(note);
        page.findViewById(R.id.content_report_submit).performClick();
        ViewerWait.until("the received report", () -> page.getString(R.string.content_report_received)
                .equals(text(page, R.id.content_report_status)));
        String shown = text(page, R.id.content_report_case);
        // The ID runs from CR_ up to the first line break, so the case text must hold the ID
        // before a newline; if either marker is missing or out of order, substring throws.
        return shown.substring(shown.indexOf("CR_"), shown.indexOf('\n'));
    }

    private static String text(Activity page, int id) {
        return CareViews.text(page, id);
    }
}
