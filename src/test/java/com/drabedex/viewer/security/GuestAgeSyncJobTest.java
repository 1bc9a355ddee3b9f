/*
 * Drives a guest through a first start, finds the guest record that start added at the stub server
 * by removing a snapshot taken before it, then schedules the background age sync and checks that
 * the pending job points at the sync service. It adds an under-18 age fact to that guest at the
 * server, retires its session, and calls the job's onStartJob directly, waiting until it finishes
 * without asking for a reschedule. A second start of MainActivity must then show an enabled
 * age-gate confirm button, and the tab container must not appear at any poll before that.
 */
package com.drabedex.viewer.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.widget.Button;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.GuestEndpoints;
import com.drabedex.viewer.stub.server.GuestState;
import com.drabedex.viewer.stub.server.StubReply;
import com.drabedex.viewer.stub.server.ViewerStubServer;
import com.drabedex.viewer.ui.HomeScreens;
import com.drabedex.viewer.ui.MainActivity;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The guest age sync in the background. A guest past the start; the server's latest age
 * fact for it turns under age; the job the app schedules syncs it, and the next start asks again.
 */
@RunWith(ViewerTestRunner.class)
public final class GuestAgeSyncJobTest {
    @Test
    public void scheduledJobSyncsTheServersAgeAndTheNextStartAsksAgain() {
        GuestState guests = ViewerStubServer.state().guests;
        // Copied into a HashSet so the guests added by the start below can be isolated by removing
        // this snapshot; earlier runs' guests are already in the server state.
        Set<GuestState.Guest> before = new HashSet<>(guests.guests());
        HomeScreens.admitted(Robolectric.buildActivity(MainActivity.class).setup()).pause().stop().destroy();
        List<GuestState.Guest> now = guests.guests();
        // Leaves only the guests this start created; get(0) takes the first of them.
        now.removeAll(before);
        GuestState.Guest guest = now.get(0);

        Context app = RuntimeEnvironment.getApplication();
        GuestAgeSyncJob.schedule(app);
        // Looks the job up by id 18001; if the schedule call registered nothing under that id, job
        // is null and the next line fails with a NullPointerException rather than an assertion.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(18001);
        assertEquals(GuestAgeSyncJob.class.getName(), job.getService().getClassName());

        JsonObject policy = GuestEndpoints.policy(0L);
        // Holds the guest's monitor while its age facts and session change, so these edits cannot
        // interleave with any code that also synchronizes on the same guest.
        synchronized (guest) {
            guest.ageFacts.add(GuestEndpoints.object("age_fact_id", GuestState.id("GAF"), "decision", "UNDER_18",
                    "policy_version", policy.get("policy_version").getAsString(),
                    "policy_revision", policy.get("policy_revision").getAsString(),
                    "decided_at", StubReply.time(System.currentTimeMillis())));
            guest.session().retired = true;
        }
        GuestAgeSyncJob service = Robolectric.buildService(GuestAgeSyncJob.class).create().get();
        // The parameters carry the scheduled job's id and empty extras; every other argument is
        // null, zero or false.
        service.onStartJob(new JobParameters(null, null, job.getId(), new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null));
        ViewerWait.until("the synced age", () -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());

        // The device now holds the under-age answer: the next start asks at once, without
        // showing the tabs first (as it would with the stale adult answer before its own sync).
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array, because the lambda cannot assign a captured local but can still
        // record whether the tab container was seen.
        boolean[] tabs = {false};
        ViewerWait.until("the age gate", () -> {
            // OR-accumulated, so a tab container that appears on any poll and is gone before the
            // gate is ready still fails the assertion below.
            tabs[0] |= next.findViewById(R.id.viewer_tab_fragment_container) != null;
            Button confirm = next.findViewById(R.id.age_gate_confirm);
            return confirm != null && confirm.isShown() && confirm.isEnabled();
        });
        assertFalse(tabs[0]);
    }
}
