/*
 * Wraps one OkHttp call with two deadlines read from a caller-supplied elapsed clock: an opening
 * deadline of at most 8 seconds from the start until headers arrive, and the caller's snapshot
 * deadline for the body. The call moves through NEW, OPEN, BODY and CLOSED; execute and then
 * bodyAccepted must be called in that order, and any failure or expiry closes and cancels the
 * call. A shared scheduler fires expire, and a generation counter makes timers from earlier phases
 * do nothing.
 */
package com.drabedex.viewer.playback;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/** One protected media call with caller-owned elapsed deadlines and idempotent teardown. */
public final class ProtectedMediaCall implements AutoCloseable {
    private static final ScheduledThreadPoolExecutor DEADLINES = deadlines();

    /**
     * One daemon thread shared by all calls; cancelled timers leave the queue at once and the
     * thread exits after a second of idleness.
     */
    private static ScheduledThreadPoolExecutor deadlines() {
        ScheduledThreadPoolExecutor result = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, "protected-media-deadline"); thread.setDaemon(true); return thread;
        }); result.setRemoveOnCancelPolicy(true); result.setKeepAliveTime(1, TimeUnit.SECONDS);
        result.allowCoreThreadTimeOut(true); return result;
    }

    /**
     * Connect and read timeouts bound each stalled step at 5 seconds, while a zero call timeout
     * turns off OkHttp's whole-call limit, leaving the total duration to this class's deadlines.
     */
    public static OkHttpClient streamingClient(OkHttpClient base) {
        if (base == null) throw new IllegalArgumentException("Missing protected HTTP client");
        return base.newBuilder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
                .callTimeout(0, TimeUnit.MILLISECONDS).build();
    }

    private enum Phase { NEW, OPEN, BODY, CLOSED }
    private final Object state = new Object(); private final Call call;
    private final long snapshotDeadline; private final LongSupplier elapsedMillis;
    private Phase phase = Phase.NEW; private long lastElapsed = -1L; private long openDeadline;
    private long generation; private ScheduledFuture<?> task; private boolean headersReturned;

    public ProtectedMediaCall(Call call, long snapshotDeadline, LongSupplier elapsedMillis) {
        if (call == null || elapsedMillis == null || snapshotDeadline <= 0)
            throw new IllegalArgumentException("Missing protected transfer owner");
        this.call = call; this.snapshotDeadline = snapshotDeadline; this.elapsedMillis = elapsedMillis;
    }

    public Response execute() throws IOException {
        Response response = null; RuntimeException runtimeFailure = null; IOException ioFailure = null;
        try {
            synchronized (state) {
                if (phase != Phase.NEW || call.isCanceled()) throw unavailable();
                long now = nowLocked();
                if (snapshotDeadline <= now) throw unavailable();
                // Example: at now 1000 with snapshotDeadline 5000 the open deadline is 5000; with
                // 20000 it is 9000.
                try { openDeadline = Math.min(snapshotDeadline, Math.addExact(now, 8_000L)); }
                catch (ArithmeticException overflow) { throw unavailable(); }
                phase = Phase.OPEN; armLocked(openDeadline, now);
            }
            response = call.execute();
            synchronized (state) {
                // The timer may not have fired yet, so the deadline is checked again once headers
                // arrive.
                if (phase != Phase.OPEN || call.isCanceled() || nowLocked() >= openDeadline)
                    throw unavailable();
                headersReturned = true;
            }
            return response;
        } catch (IOException failure) { ioFailure = failure; }
        catch (RuntimeException failure) { runtimeFailure = failure; }
        // The response is closed and the call cancelled before the original failure is rethrown.
        if (response != null) response.close();
        close();
        if (ioFailure != null) throw ioFailure;
        throw runtimeFailure;
    }

    /** Moves the call to its body phase, bounded by the snapshot deadline; fails closed otherwise. */
    public void bodyAccepted() throws IOException {
        RuntimeException runtimeFailure = null; IOException ioFailure = null;
        try {
            synchronized (state) {
                // Succeeds only right after a successful execute and before either deadline; the
                // timer is then re-armed for the snapshot deadline alone.
                if (phase == Phase.OPEN && headersReturned && !call.isCanceled()) {
                    long now = nowLocked();
                    if (now < openDeadline && now < snapshotDeadline) {
                        phase = Phase.BODY; armLocked(snapshotDeadline, now);
                        return;
                    }
                }
            }
            ioFailure = unavailable();
        } catch (IOException failure) { ioFailure = failure; }
        catch (RuntimeException failure) { runtimeFailure = failure; }
        close();
        if (ioFailure != null) throw ioFailure;
        throw runtimeFailure;
    }

    private long nowLocked() throws IOException {
        long now; try { now = elapsedMillis.getAsLong(); }
        catch (RuntimeException failure) { throw unavailable(); }
        // The clock must never be negative or go backwards: a reading of 400 after 500 fails the
        // call.
        if (now < 0 || now < lastElapsed) throw unavailable();
        lastElapsed = now; return now;
    }

    private void armLocked(long deadline, long now) {
        // Each arming gets a new generation, so a timer already running for an older phase returns
        // without acting.
        if (task != null) task.cancel(false); final long expected = ++generation;
        task = DEADLINES.schedule(() -> expire(expected), deadline - now, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the scheduler thread and cancels the call only after leaving the lock; a clock that
     * throws or runs backwards also ends the call.
     */
    private void expire(long expected) {
        synchronized (state) {
            if (phase == Phase.CLOSED || expected != generation) return;
            try {
                long now = nowLocked();
                long currentDeadline = phase == Phase.OPEN ? openDeadline : snapshotDeadline;
                // A valid clock sample before the limit re-arms the timer; an overdue one cancels.
                if (now < currentDeadline) { armLocked(currentDeadline, now); return; }
            } catch (IOException invalidClock) { /* Invalid elapsed time fails closed below. */ }
            phase = Phase.CLOSED; generation++; task = null;
        }
        call.cancel();
    }

    @Override public void close() {
        // Bumping generation disarms any timer already running, and the call is cancelled on every
        // invocation, so close may be called repeatedly.
        synchronized (state) { phase = Phase.CLOSED; generation++; if (task != null) { task.cancel(false); task = null; } }
        call.cancel();
    }

    private static IOException unavailable() { return new IOException("Protected media call unavailable"); }
}
