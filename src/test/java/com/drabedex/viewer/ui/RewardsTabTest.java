/*
 * Robolectric test that signs in a member, records an adult age decision at the stub server and
 * opens the rewards tab, then waits for the zero balance and the Check in task. Clicking the Watch
 * episodes task must start the catalog, and the Check in task must start the reward wallet on its
 * POINTS section.
 */
package com.drabedex.viewer.ui;

import static com.drabedex.viewer.MoneyViews.click;
import static com.drabedex.viewer.MoneyViews.offers;
import static com.drabedex.viewer.MoneyViews.shows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.rewardwalletworkspace.LiveRewardWalletWorkspaceActivity;
import com.drabedex.viewer.stub.server.GuestEndpoints;
import com.drabedex.viewer.stub.server.ViewerStubServer;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The rewards tab shows the member's points and tasks; a task opens where it is done. */
@RunWith(ViewerTestRunner.class)
public final class RewardsTabTest {
    @Test
    public void tasksOpenTheCatalogOrThePointsPage() throws Exception {
        ViewerMember ann = ViewerMember.signIn("Ann");
        // A member who confirmed the age policy (member pages admit adults only).
        JsonObject policy = GuestEndpoints.policy(System.currentTimeMillis());
        // The age fact takes its policy version, revision and decision time from the policy as of
        // now, with the decision 18_PLUS.
        ViewerStubServer.state().guests.member(ann.account.userId).ageFacts.add(GuestEndpoints.object(
                "age_fact_id", "UAF-ann", "decision", "18_PLUS", "policy_version", policy.get("policy_version").getAsString(),
                "policy_revision", policy.get("policy_revision").getAsString(), "decided_at", policy.get("as_of").getAsString()));
        LiveRewardsActivity tab = Robolectric.buildActivity(LiveRewardsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveRewardsActivity.class)).setup().get();
        View root = tab.getWindow().getDecorView();
        // Tasks are matched by their label joined with their state, for example Check in ·
        // Available.
        ViewerWait.until("the balance and tasks", () -> shows(tab, "0") && offers(root, "Check in · Available"));

        click(root, "Watch episodes · In progress");
        // getNextStartedActivity removes the intent it returns, so the later call sees only the
        // check-in intent.
        assertEquals(LiveCatalogActivity.class.getName(),
                shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
        click(root, "Check in · Available");
        Intent points = shadowOf(tab).getNextStartedActivity();
        assertEquals(LiveRewardWalletWorkspaceActivity.class.getName(), points.getComponent().getClassName());
        // The rewardwallet.section extra asks the wallet to open on its points section.
        assertEquals("POINTS", points.getStringExtra("rewardwallet.section"));
    }
}
