/*
 * Schedules a network-requiring background job and, when it runs, sends the local guest's age with
 * the page UI language on a worker thread, but only while no owner session pair is stored. The
 * worker's runtime is handed a predicate that turns false once the job is stopped or the session
 * pair revision moves on. jobFinished is called only if this run is still the current one.
 */
package com.drabedex.viewer.security;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.drabedex.viewer.preferences.PageUiLanguage;

/** Syncs the local guest age when no owner session pair is stored. */
public final class GuestAgeSyncJob extends JobService {
    private static final int JOB = 18001;
    private volatile JobParameters current;

    public static void schedule(Context app) {
        JobScheduler js = app.getSystemService(JobScheduler.class);
        // A pending job with the same fixed id is left in place instead of being replaced.
        if (js.getPendingJob(JOB) == null) {
            js.schedule(new JobInfo.Builder(JOB, new ComponentName(app,
                    GuestAgeSyncJob.class)).setRequiredNetworkType(
                    JobInfo.NETWORK_TYPE_ANY).build());
        }
    }

    @Override public boolean onStartJob(JobParameters params) {
        current = params;
        // The revision is captured before the thread starts, so any session pair change after this
        // point makes the run stale.
        long revision = SessionPairChanges.revision();
        new Thread(() -> {
            boolean reschedule = false;
            try {
                if (new AndroidSessionStore(this).ownerPairStore().read() != null) return;
                try (GuestIdentityRuntime runtime = new GuestIdentityRuntime(this,
                        () -> current == params && revision == SessionPairChanges.revision())) {
                    if (!runtime.isUser() && runtime.localGuestHomeAge() != null) {
                        PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(this);
                        // When no readable language choice exists, "en-US" is sent.
                        runtime.age(choice.readable ? choice.tag : "en-US");
                    }
                }
            } catch (Exception ignored) {
                // Only a failure with an unchanged revision asks for a retry; after a session pair
                // change a retry would act on outdated state.
                reschedule = revision == SessionPairChanges.revision();
            } finally {
                // After onStopJob the scheduler no longer expects this run to report, so a stale
                // run never calls jobFinished.
                if (current == params) jobFinished(params, reschedule);
            }
        }, "guest-age-sync").start();
        // Returning true tells the scheduler the work continues on the worker thread until
        // jobFinished.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        // Clearing current makes the worker's predicate false; returning true asks for the job to
        // be rescheduled.
        if (current == params) current = null;
        return true;
    }
}
