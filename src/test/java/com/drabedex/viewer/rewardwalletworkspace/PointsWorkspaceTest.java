/*
 * Exercises the points section of LiveRewardWalletWorkspaceActivity against the stub server. The
 * first case claims the check-in task through its confirmation dialog and checks both the receipt
 * text and the server balance. It then re-reads the tasks and opens the exchange tab, where 10
 * points do not unlock an exchange. The second case sends an exchange command straight through
 * RewardWalletWorkspaceRuntime and expects the server to reject it. A freshly opened page then
 * lists that refusal until it is acknowledged. Views are located by their formatted label text, so
 * the format arguments here must match what the page renders.
 */
package com.drabedex.viewer.rewardwalletworkspace;

import static com.drabedex.viewer.MoneyViews.click;
import static com.drabedex.viewer.MoneyViews.offers;
import static com.drabedex.viewer.MoneyViews.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.drabedex.viewer.BuildConfig;

import com.drabedex.viewer.MoneyViews;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.points.ViewerPointsClient;
import com.drabedex.viewer.stub.server.MoneyState;
import com.drabedex.viewer.stub.server.ViewerStubServer;
import com.google.gson.JsonObject;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The points page (the rewards tab's "POINTS" section): claim a task, then an exchange. */
@RunWith(ViewerTestRunner.class)
public final class PointsWorkspaceTest {
    @Test
    public void checkInClaimGrantsPointsButTooFewForAnExchange() throws Exception {
        ViewerMember ann = ViewerMember.signIn("Ann");
        LiveRewardWalletWorkspaceActivity page = Robolectric.buildActivity(LiveRewardWalletWorkspaceActivity.class,
                MoneyViews.opened(parent -> LiveRewardWalletWorkspaceActivity.open(parent, "POINTS"))).setup().get();
        View root = page.getWindow().getDecorView();
        // The claim label is rw_claim formatted with the check-in task name, so it names this one
        // task.
        String claim = page.getString(R.string.rw_claim, page.getString(R.string.rw_task_checkin));

        click(root, page.getString(R.string.rw_read_tasks));
        // The claim label is only offered once the tasks have been read.
        ViewerWait.until("the tasks", () -> offers(root, claim));
        click(root, claim);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The receipt is formatted with 10, 0 and 0, matching the 10-point balance checked next at
        // the server.
        ViewerWait.until("the receipt", () -> shows(page, page.getString(R.string.rw_receipt_points, "10", "0", "0")));
        assertEquals(10, MoneyState.of(ViewerStubServer.state()).points(ann.account.userId));

        click(root, page.getString(android.R.string.ok));
        // Waits until the read button is offered again, so the next click does not miss it while
        // the receipt closes.
        ViewerWait.until("the page ready again", () -> offers(root, page.getString(R.string.rw_read_tasks)));
        click(root, page.getString(R.string.rw_read_tasks));
        // Re-reading shows the check-in task as claimed, with progress arguments 10, 1 and 1.
        ViewerWait.until("the claimed task", () -> shows(page, page.getString(R.string.rw_task_progress,
                page.getString(R.string.rw_task_checkin), "10", "1", "1", page.getString(R.string.rw_claimed))));
        click(root, page.getString(R.string.rw_tab_exchange));
        ViewerWait.until("the exchange rules", () -> shows(page, page.getString(R.string.rw_exchange_rule, "100", "10")));
        // With 10 points the exchange action is not offered, and the insufficient notice shows
        // instead.
        assertFalse(offers(root, page.getString(R.string.rw_exchange)));
        assertEquals(true, shows(page, page.getString(R.string.rw_insufficient)));
    }

    /** An exchange the server refuses (too few points) is journaled, and the page asks to acknowledge it. */
    @Test
    public void refusedExchangeMustBeAcknowledged() throws Exception {
        ViewerMember.signIn("Bo");
        JsonObject exchange = ViewerPointsClient.newCommand("EXCHANGE", null, "pex_100_points", "ppv_2026_01");
        // The command runs on a single-thread executor, and get() blocks until it ends. The
        // callable returns the Failure it caught, or null if the command succeeded, and a null
        // would make the kind check below throw NullPointerException.
        ViewerPointsClient.Failure refused = Executors.newSingleThreadExecutor().submit(() -> {
            // try-with-resources closes the runtime before the page opens, so the refusal the page
            // shows later does not come from this runtime instance.
            try (RewardWalletWorkspaceRuntime runtime = new RewardWalletWorkspaceRuntime(
                    RuntimeEnvironment.getApplication(), BuildConfig.CATALOG_API_BASE_URL, () -> true)) {
                runtime.command(exchange, false);
                return null;
            } catch (ViewerPointsClient.Failure failure) {
                return failure;
            }
        }).get();
        // REJECTED marks a refusal by the server, as opposed to other failure kinds.
        assertEquals(ViewerPointsClient.Kind.REJECTED, refused.kind);

        LiveRewardWalletWorkspaceActivity page = Robolectric.buildActivity(LiveRewardWalletWorkspaceActivity.class,
                MoneyViews.opened(parent -> LiveRewardWalletWorkspaceActivity.open(parent, "POINTS"))).setup().get();
        View root = page.getWindow().getDecorView();
        // The refusal and its acknowledge action appear only after the tasks are read.
        click(root, page.getString(R.string.rw_read_tasks));
        ViewerWait.until("the refusal", () -> shows(page, page.getString(R.string.rw_rejected))
                && offers(root, page.getString(R.string.rw_ack_rejection)));
        // Acknowledging replaces the refusal with the acknowledged notice.
        click(root, page.getString(R.string.rw_ack_rejection));
        ViewerWait.until("the refusal acknowledged", () -> shows(page, page.getString(R.string.rw_rejection_acknowledged)));
    }
}
