/*
 * Schedules a single final progress write per playback session and returns a future for it.
 * capture validates its inputs, registers the session in the shared PENDING map keyed by session
 * id, arms a deadline on the shared scheduler, then runs the write on a new worker thread. The
 * worker waits for the source owner's drain, opens a saving runtime gated by the deadline, checks
 * the installed playback against a captured copy, verifies the pulse history through
 * GuestPlaybackWorkspaceProgress.restore, and records and optionally sends the final heartbeat.
 * pending and settled expose the outstanding futures to callers that must wait for them.
 */
package com.drabedex.viewer.playbackworkspace;

import android.content.Context;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.recommendationworkspace.GuestAdmissionTracker;
import com.drabedex.viewer.security.GuestIdentityRuntime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Writes one final progress pulse for a playback session after its source owner's drain has
 * settled, under a bounded deadline. At most one final write is pending per playback session.
 */
public final class GuestPlaybackFinalProgress {
    /**
     * A single daemon thread serves every session's deadline, so pending timers never keep the
     * process alive, and a slow close in one deadline task delays the tasks behind it.
     */
    private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "guest-progress-final-deadline");
        thread.setDaemon(true);
        return thread;
    });
    private GuestPlaybackFinalProgress() {}

    // Only FOREIGN scopes are skipped.
    @SafeVarargs
    public static void includeRetirement(
            List<CompletableFuture<Void>> current,
            GuestAdmissionTracker.RetirementOwnerScope scope,
            CompletableFuture<Void>... original) {
        if (scope != GuestAdmissionTracker.RetirementOwnerScope.FOREIGN) Collections.addAll(current, original);
    }

    /**
     * Pairs the owner that started a write with its future, so a repeated capture for the same
     * session can tell whether it comes from the same owner.
     */
    private static final class PendingSave {
        final GuestIdentityRuntime source; final CompletableFuture<Void> done;
        PendingSave(GuestIdentityRuntime source, CompletableFuture<Void> done) {
            this.source = source; this.done = done;
        }
    }
    /**
     * Keyed by playback session id and guarded by synchronizing on the map itself; an entry lives
     * from registration until the worker's finally block or a failed thread start removes it.
     */
    private static final Map<String, PendingSave> PENDING = new HashMap<>();
    /**
     * Copies the futures into a new list under the lock, so callers can iterate without holding
     * it; each owner's scope is read at call time, not at capture time.
     */
    public static List<CompletableFuture<Void>> pending() {
        synchronized (PENDING) {
            List<CompletableFuture<Void>> result = new ArrayList<>();
            for (PendingSave save : PENDING.values())
                includeRetirement(result, save.source.retirementOwnerScopeInMemory(), save.done);
            return result;
        }
    }

    /**
     * Waits only for writes registered before this call; with none pending the combined future is
     * already complete.
     */
    public static CompletableFuture<Void> settled() {
        List<CompletableFuture<Void>> operations = pending();
        return CompletableFuture.allOf(operations.toArray(new CompletableFuture[0]));
    }

    private static CompletableFuture<Void> failed(Exception error) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        result.completeExceptionally(error);
        return result;
    }

    public static CompletableFuture<Void> capture(
            Context context,
            GuestIdentityRuntime sourceOwner,
            JsonObject original,
            long sequence,
            long position,
            CompletableFuture<Void> originalDrain) {
        // Defaults completedAlready to false, so a heartbeat is sent for the given sequence.
        return capture(context, sourceOwner, original, sequence, position, originalDrain, false);
    }

    public static CompletableFuture<Void> capture(
            Context context,
            GuestIdentityRuntime sourceOwner,
            JsonObject original,
            long sequence,
            long position,
            CompletableFuture<Void> originalDrain,
            boolean completedAlready) {
        // Defaults to background navigation, which uses the 3-second budget.
        return capture(
                context, sourceOwner, original, sequence, position, originalDrain, completedAlready, false
        );
    }

    // Foreground navigation gets a 20s budget; otherwise the write must finish within 3s.
    public static CompletableFuture<Void> capture(
            Context context,
            GuestIdentityRuntime sourceOwner,
            JsonObject original,
            long sequence,
            long position,
            CompletableFuture<Void> originalDrain,
            boolean completedAlready,
            boolean foregroundNavigation) {
        // The worker thread keeps this context for its whole run, so the application context is
        // preferred over whatever was passed in.
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // The deep copy fixes the fields that are later compared against the installed playback,
        // so caller edits to original after this call cannot change them.
        JsonObject authority = original.deepCopy();
        String sessionID = GuestIdentityProtocol.text(authority, "playback_session_id");
        long duration = GuestIdentityProtocol.uint(authority, "duration_ms");
        // The sequence must fit in an unsigned 32-bit value and the position must lie in
        // 0..duration; for example, duration 60000 with position 60001 is rejected. Rejected calls
        // return before registration and leave no PENDING entry.
        if (sourceOwner == null || sequence <= 0 || sequence > 4294967295L
                || position < 0 || position > duration) {
            return failed(new GuestIdentityRuntime.Pending());
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        PendingSave entry = new PendingSave(sourceOwner, done);
        synchronized (PENDING) {
            // A second capture for a session already in flight gets the existing future when the
            // owner matches, and a Pending failure otherwise; its own sequence and position are
            // ignored either way.
            PendingSave registered = PENDING.get(sessionID);
            if (registered != null) {
                return registered.source == sourceOwner ? registered.done : failed(new GuestIdentityRuntime.Pending());
            }
            PENDING.put(sessionID, entry);
        }
        // Cleared by the deadline task or the worker's finally block; the saving runtime's gate
        // reads it.
        AtomicBoolean active = new AtomicBoolean(true);
        AtomicReference<GuestIdentityRuntime> savingHandle = new AtomicReference<>();
        long timeoutMs = foregroundNavigation ? 20000L
                : 3000L;
        // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or shorten the
        // budget.
        long deadlineAt = SystemClock.elapsedRealtime() + timeoutMs;
        // If the saving runtime is already open, closing it cuts off an in-flight write. If the
        // deadline fires earlier, only active is cleared, and the worker notices it after the
        // drain or through the gate.
        ScheduledFuture<?> deadline = DEADLINES.schedule(() -> {
            active.set(false);
            GuestIdentityRuntime handle = savingHandle.get();
            if (handle != null) handle.close();
        }, timeoutMs, TimeUnit.MILLISECONDS);
        Thread worker = new Thread(() -> {
            Exception result = null;
            GuestIdentityRuntime saving = null;
            try {
                // The remaining budget is clamped to at least 1 ms, so the drain wait always gets
                // a positive timeout even when the deadline has already passed.
                long remainingMs = Math.max(1, deadlineAt - SystemClock.elapsedRealtime());
                originalDrain.get(remainingMs, TimeUnit.MILLISECONDS);
                // The drain can finish right at the deadline, so the budget is checked again
                // before any saving work starts.
                if (!active.get() || SystemClock.elapsedRealtime() >= deadlineAt)
                    throw new TimeoutException("Original progress retirement deadline");
                sourceOwner.confirmRetiredCommands();
                // The gate is true only while the write is still active, the deadline has not
                // passed and the source owner is still the current retirement owner.
                saving = new GuestIdentityRuntime(app, () -> active.get()
                        && SystemClock.elapsedRealtime() < deadlineAt
                        && sourceOwner.retirementOwnerCurrentInMemory());
                savingHandle.set(saving);
                if (saving.isUser()) throw new GuestIdentityRuntime.Pending();
                JsonObject installed = saving.installedPlayback(sessionID);
                // All four identity fields must match what was captured; any difference means the
                // installed playback no longer matches the captured one.
                for (String field : new String[] {"playback_session_id", "episode_id",
                        "content_version_id", "duration_ms"}) {
                    if (!authority.get(field).equals(installed.get(field)))
                        throw new GuestIdentityRuntime.Pending();
                }
                GuestPlaybackWorkspaceProgress.Pulse pulse = GuestPlaybackWorkspaceProgress
                        .restore(saving, installed, false);
                // With completedAlready, no heartbeat is sent: the last recorded pulse must
                // already carry this sequence and the position must equal the duration. Otherwise
                // the new sequence must directly follow the history; if restore reports sequence
                // 7, only 8 is accepted.
                boolean alreadyCompleted = completedAlready && pulse.started
                        && pulse.sequence == sequence && position == duration;
                if (!pulse.started || (!completedAlready && pulse.sequence + 1 != sequence)
                        || (completedAlready && !alreadyCompleted)) {
                    throw new GuestIdentityRuntime.Pending();
                }
                // The final intent is recorded before the heartbeat goes out.
                saving.recordFinalPlaybackIntent(installed, sequence, position);
                if (!completedAlready) {
                    JsonObject write = GuestIdentityProtocol.object(
                            "playback_session_id", sessionID,
                            "sequence_no", sequence,
                            "position_ms", position
                    );
                    JsonObject ack = saving.playback("PLAYBACK_HEARTBEAT", write, installed);
                    GuestPlaybackWorkspaceProgress.acknowledgement(ack, sessionID, sequence, position);
                }
                // The last argument marks playback as finished only when the final position
                // reaches the full duration.
                saving.finishPlaybackRetirement(installed, sequence, position, position == duration);
            } catch (Exception error) {
                result = error;
            } finally {
                // The future completes only after cleanup, so waiters see the deadline cancelled,
                // the runtime closed and the entry removed. remove(key, value) removes only this
                // capture's entry, never one registered later for the same session.
                active.set(false);
                deadline.cancel(false);
                if (saving != null) saving.close();
                synchronized (PENDING) { PENDING.remove(sessionID, entry); }
                if (result == null) done.complete(null);
                else done.completeExceptionally(result);
            }
        }, "guest-progress-original-final");
        try {
            worker.start();
        } catch (RuntimeException error) {
            active.set(false);
            deadline.cancel(false);
            synchronized (PENDING) { PENDING.remove(sessionID, entry); }
            done.completeExceptionally(error);
        }
        return done;
    }
}
