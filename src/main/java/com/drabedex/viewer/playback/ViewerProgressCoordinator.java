/*
 * Coordinates progress reporting for one playback session: stored progress is read, a start pulse
 * is sent through the journal and client, and heartbeats follow. Every public operation takes the
 * shared operation flag and calls fence(), which closes the coordinator and fails once it is
 * retired, the foreground check fails or the client's binding differs. Each pulse is journaled
 * before sending, then confirmed, or marked unknown on failure, after which heartbeats are
 * refused. After retirement a FinalSave may send one last pulse; static maps under one lock keep
 * final saves and authorization admissions for a binding mutually exclusive.
 */
package com.drabedex.viewer.playback;

import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.data.ViewerPlaybackClient;
import com.drabedex.viewer.data.ViewerProgress;
import com.drabedex.viewer.data.ViewerProgressClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class ViewerProgressCoordinator implements AutoCloseable {

    private final ViewerPlaybackClient client;
    private final ViewerProgressClient reader;
    private final ViewerPlaybackJournal journal;
    private final String binding;
    private final ViewerPlayback.Session session;
    private final BooleanSupplier foreground;
    /**
     * Entry guard taken by compareAndSet and released in finally, so a concurrent call gets
     * Unavailable instead of waiting; retireForFinal takes it and never releases it, so no later
     * operation can run.
     */
    private final AtomicBoolean operation = new AtomicBoolean();
    /**
     * started is set only after a start pulse succeeds; unknown is set when a pulse outcome could
     * not be confirmed; retired is set by retireForFinal and close and makes fence fail.
     */
    private volatile boolean started, unknown, retired;
    /**
     * Position chosen by prepareReward and consumed by startPreparedReward; while non-null a
     * second preparation is refused.
     */
    private Long preparedRewardPositionMs;

    public ViewerProgressCoordinator(ViewerPlaybackClient client,
                                     ViewerProgressClient reader, ViewerPlaybackJournal journal, String binding,
                                     ViewerPlayback.Session session, BooleanSupplier foreground) {
        // All collaborators are required; a null is rejected here rather than surfacing later as a
        // NullPointerException mid-pulse.
        if (client == null || reader == null || journal == null || binding == null || session == null || foreground == null) {
            throw new IllegalArgumentException("Missing progress scope");
        }
        this.client = client;
        this.reader = reader;
        this.journal = journal;
        this.binding = binding;
        this.session = session;
        this.foreground = foreground;
    }

    public ViewerProgress prepareReward() throws Exception {
        return prepareReward(null);
    }

    public long prepareRewardAt(long positionMs) throws Exception {
        // The range is half-open: with durationMs 60000, 59999 is accepted and 60000 is refused.
        if (positionMs < 0 || positionMs >= session.durationMs) throw new Unavailable();
        prepareReward(positionMs);
        return positionMs;
    }

    public void prepareRewardFromBeginning() throws Exception {
        prepareReward(0L);
    }

    /**
     * A null visit position means stored progress is read and the position derived from it;
     * otherwise the given position is used without a read and null is returned.
     */
    private ViewerProgress prepareReward(Long visitPositionMs) throws Exception {
        if (!operation.compareAndSet(false, true)) throw new Unavailable();
        try {
            fence();
            // Reward preparation is allowed only for REWARD_AD sessions that have no journaled
            // pulse yet.
            if (!"REWARD_AD".equals(session.entitlementType) || started || unknown
                    || preparedRewardPositionMs != null || journal.pulse(binding, session.playbackSessionID) != null) throw new Unavailable();
            ViewerProgress initial = visitPositionMs == null ? reader.read(session, binding) : null;
            fence();
            // Passing -1 ignores any visit position, so playback resumes at the stored position,
            // or at 0 when that equals the duration.
            preparedRewardPositionMs = initial == null ? visitPositionMs
                    : initialPosition(initial, -1L);
            return initial;
        } finally { operation.set(false); }
    }

    public ViewerPlayback.Pulse startPreparedReward() throws Exception {
        if (!operation.compareAndSet(false, true)) throw new Unavailable();
        try {
            fence();
            Long position = preparedRewardPositionMs;
            if (!"REWARD_AD".equals(session.entitlementType) || position == null || started || unknown
                    || journal.pulse(binding, session.playbackSessionID) != null) throw new Unavailable();
            // The preparation is cleared before dispatch, so a failed start cannot be retried with
            // the same preparation.
            preparedRewardPositionMs = null;
            ViewerPlayback.Pulse initial = dispatch(position, false, false);
            // The first pulse must be the session start (sequence 0) with an unexpired delivery;
            // anything else is refused even though it was already sent.
            if (initial.sequenceNo != 0L || initial.delivery.expiresAtMillis <= System.currentTimeMillis()) {
                throw new Unavailable();
            }
            fence();
            started = true;
            return initial;
        } finally { operation.set(false); }
    }

    public ViewerPlayback.Pulse startPreview(long positionMs) throws Exception {
        return startAtPosition(positionMs, false);
    }

    public ViewerPlayback.Pulse startFromBeginning(boolean explicitRecovery) throws Exception {
        return startAtPosition(0L, explicitRecovery);
    }

    private ViewerPlayback.Pulse startAtPosition(long positionMs, boolean explicitRecovery) throws Exception {
        if (!operation.compareAndSet(false, true)) throw new Unavailable();
        try {
            fence();
            // With explicit recovery, dispatch may resend an unconfirmed journaled pulse; if that
            // replay's delivery has already expired, a second dispatch without recovery asks for a
            // new pulse.
            ViewerPlayback.Pulse pulse = dispatch(positionMs, explicitRecovery, false);
            if (explicitRecovery && pulse.delivery.expiresAtMillis <= System.currentTimeMillis()) {
                pulse = dispatch(positionMs, false, false);
            }
            if (pulse.delivery.expiresAtMillis <= System.currentTimeMillis()) throw new Unavailable();
            fence(); started = true; return pulse;
        } finally { operation.set(false); }
    }

    public Prepared restoreAndStart(boolean explicitRecovery) throws Exception {
        return restoreAndStart(explicitRecovery, -1L);
    }

    public Prepared restoreAndStart(boolean explicitRecovery, long visitPositionMs) throws Exception {
        if (!operation.compareAndSet(false, true)) throw new Unavailable();
        try {
            fence();
            ViewerProgress initial = reader.read(session, binding);
            fence();
            ViewerPlaybackJournal.Pulse prior = journal.pulse(binding, session.playbackSessionID);
            // An unconfirmed journaled pulse ahead of stored progress may already have reached the
            // server, so progress is reread after the dispatch below.
            boolean legacyReplayableOpen = explicitRecovery && prior != null
                    && prior.status != ViewerPlaybackJournal.Status.CONFIRMED
                    && prior.positionMS > initial.positionMs;
            // Both stored progress and the last non-start journaled pulse sit exactly at the end
            // of the episode.
            boolean replayableFinal = explicitRecovery && initial.completed
                    && initial.positionMs == session.durationMs && prior != null && prior.sequenceNo > 0
                    && prior.positionMS == session.durationMs;
            // When that final pulse was already confirmed, nothing is sent: the result has a null
            // pulse and completedFinal set, and started stays false.
            if (replayableFinal && prior.status == ViewerPlaybackJournal.Status.CONFIRMED) {
                ViewerPlaybackJournal.Authorization auth = journal.authorizationForSession(binding,
                        session.episodeID, session.drmType, session.playbackSessionID);
                if (auth == null || auth.status != ViewerPlaybackJournal.Status.CONFIRMED
                        || !session.playbackSessionID.equals(auth.playbackSessionID)
                        || journal.pendingLicense(binding, session.playbackSessionID) != null) throw new Unavailable();
                fence();
                return new Prepared(initial, null, true);
            }
            ViewerPlayback.Pulse pulse = dispatch(initialPosition(initial, visitPositionMs), explicitRecovery, false);
            ViewerProgress progress = initial;
            if (legacyReplayableOpen) {
                // The reread is fenced on both sides, and replayableFinal is recomputed from the
                // fresh progress instead of the first read.
                fence(); progress = reader.read(session, binding); fence();
                replayableFinal = progress.completed && progress.positionMs == session.durationMs
                        && prior.sequenceNo > 0 && prior.positionMS == session.durationMs;
            }
            if (replayableFinal) {
                fence();
                return new Prepared(progress, pulse, true);
            }
            // An expired delivery is fatal without recovery; with recovery a new pulse is
            // dispatched at the position derived from the latest progress.
            if (pulse.delivery.expiresAtMillis <= System.currentTimeMillis()) {
                if (!explicitRecovery) throw new Unavailable();
                pulse = dispatch(initialPosition(progress, visitPositionMs), false, false);
            }
            fence(); started = true;
            return new Prepared(progress, pulse, false, initialPosition(progress, visitPositionMs));
        } finally { operation.set(false); }
    }

    /**
     * A visit position is honoured only for SAME_MASTER or NEW states and when 0 <= visit <
     * duration; otherwise the stored position is used, wrapped to 0 at the end. Example with
     * duration 120000 and stored 120000: state NEW, visit 5000 gives 5000; visit -1 gives 0.
     */
    private static long initialPosition(ViewerProgress progress, long visitPositionMs) {
        boolean sameOrNewMaster = "SAME_MASTER".equals(progress.state)
                || "NEW".equals(progress.state);
        return sameOrNewMaster && visitPositionMs >= 0
                && visitPositionMs < progress.durationMs ? visitPositionMs
                : progress.positionMs == progress.durationMs ? 0 : progress.positionMs;
    }

    public ViewerPlayback.Pulse heartbeat(long positionMs) throws Exception {
        if (!operation.compareAndSet(false, true)) throw new Unavailable();
        // Heartbeats need a successful start and no unresolved pulse.
        try { fence(); if (!started || unknown) throw new Unavailable(); return dispatch(positionMs, false, false); }
        finally { operation.set(false); }
    }

    public FinalSave retireForFinal(long finalPositionMs, boolean healthy) {
        // Any failed precondition closes the coordinator and returns null, so the caller gets
        // either a registered save or nothing.
        if (retired || !healthy || !started || unknown || finalPositionMs < 0
                || finalPositionMs > session.durationMs || !foreground.getAsBoolean()
                || !operation.compareAndSet(false, true)) {
            close();
            return null;
        }
        retired = true;
        // Only the reader is closed here; the client stays open for the final pulse.
        reader.close();
        FinalSave save;
        synchronized (FINAL_LOCK) {
            // A final save is refused while another final save or any authorization admission
            // holds this binding; registering it then blocks new admissions.
            save = FINALS.containsKey(binding) || AUTHORIZATIONS.containsKey(binding) ? null
                    : new FinalSave(this, finalPositionMs);
            if (save != null) FINALS.put(binding, save);
        }
        if (save == null) close();
        return save;
    }

    /**
     * exactFinal is used only by FinalSave: it skips fence and the binding checks, because fence
     * would fail on a retired coordinator.
     */
    private ViewerPlayback.Pulse dispatch(long positionMs,
                                          boolean explicitRecovery, boolean exactFinal) throws Exception {
        // The range is inclusive here, so a final pulse may sit exactly at the duration.
        if (positionMs < 0 || positionMs > session.durationMs) throw new Unavailable();
        if (exactFinal) {
            if (!retired || !started || unknown) throw new Unavailable();
        } else fence();
        if (!exactFinal && !binding.equals(client.binding())) throw new Unavailable();
        ViewerPlaybackJournal.Ticket<ViewerPlaybackJournal.Pulse> ticket;
        if (exactFinal) {
            ticket = journal.beginFinalPulse(binding, session.episodeID, session.drmType,
                    session.playbackSessionID, positionMs);
        } else {
            // Ordinary pulses require a confirmed authorization for this exact session and no
            // pending license.
            ViewerPlaybackJournal.Authorization auth = journal.authorizationForSession(binding, session.episodeID, session.drmType, session.playbackSessionID);
            if (auth == null || auth.status != ViewerPlaybackJournal.Status.CONFIRMED
                    || !session.playbackSessionID.equals(auth.playbackSessionID)
                    || journal.pendingLicense(binding, session.playbackSessionID) != null) throw new Unavailable();
            ticket = journal.beginPulse(binding, session.playbackSessionID, positionMs);
        }
        // A non-fresh ticket means an earlier pulse was begun but never confirmed; without
        // explicit recovery its outcome is treated as unknown.
        if (!ticket.fresh && !explicitRecovery) { unknown = true; throw new Unavailable(); }
        // The journaled record's sequence and position are what get sent, so a recovered ticket
        // resends the earlier pulse rather than the requested position.
        ViewerPlaybackJournal.Pulse replay = ticket.record;
        try {
            if (!exactFinal) fence();
            if (!exactFinal && !binding.equals(client.binding())) throw new Unavailable();
            ViewerPlayback.Pulse result = replay.sequenceNo == 0
                    ? client.start(session.playbackSessionID, replay.positionMS)
                    : client.heartbeat(session.playbackSessionID, replay.sequenceNo, replay.positionMS);
            // The binding is checked again after the network call so no confirmation is journaled
            // under a changed binding.
            if (!exactFinal && !binding.equals(client.binding())) throw new Unavailable();
            journal.confirmPulse(binding, session.playbackSessionID, replay.sequenceNo, replay.positionMS);
            if (!exactFinal) fence();
            return result;
        } catch (Exception failure) {
            unknown = true;
            // Thread.interrupted clears the flag so the journal write is not cut short by a
            // pending interrupt; the flag is restored afterwards.
            boolean interrupted = Thread.interrupted();
            try {
                journal.markPulseUnknown(binding, session.playbackSessionID, replay.sequenceNo, replay.positionMS);
            } catch (Exception ignored) {
                // The original failure is the one reported.
            } finally {
                if (interrupted) Thread.currentThread().interrupt();
            }
            throw failure;
        }
    }

    private void fence() throws Exception {
        // Failing here also closes the reader and client, so every later call fails as well.
        if (retired || !foreground.getAsBoolean() || !binding.equals(client.binding())) {
            close(); throw new Unavailable();
        }
    }

    /**
     * Marks the coordinator retired and releases both the reader and the client.
     */
    @Override public void close() { retired = true; reader.close(); client.close(); }
    public static final class Unavailable extends Exception {
        Unavailable() { super("Playback progress unavailable"); }
    }
    /**
     * Result of restoreAndStart: pulse is null when a confirmed final pulse already exists, and
     * initialPositionMs is where playback should begin.
     */
    public static final class Prepared {
        public final ViewerProgress progress;
        public final ViewerPlayback.Pulse pulse;
        public final boolean completedFinal;
        public final long initialPositionMs;
        Prepared(ViewerProgress progress, ViewerPlayback.Pulse pulse) {
            this(progress, pulse, false);
        }
        private Prepared(ViewerProgress progress, ViewerPlayback.Pulse pulse,
                         boolean completedFinal) {
            this(progress, pulse, completedFinal, progress.positionMs);
        }
        private Prepared(ViewerProgress progress, ViewerPlayback.Pulse pulse,
                         boolean completedFinal, long initialPositionMs) {
            this.progress = progress; this.pulse = pulse; this.completedFinal = completedFinal;
            this.initialPositionMs = initialPositionMs;
        }
    }

    public static boolean finalPending() {
        // Reports whether any binding still has a registered final save.
        synchronized (FINAL_LOCK) { return !FINALS.isEmpty(); }
    }

    // Refused while a final save holds the binding; otherwise counts one more open admission.
    public static AuthorizationAdmission admitAuthorization(String binding) {
        // The binding must be exactly 64 lowercase hexadecimal characters.
        if (binding == null || !binding.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid playback binding");
        }
        synchronized (FINAL_LOCK) {
            if (FINALS.containsKey(binding)) return null;
            // Admissions per binding are counted, so several can be open at once; the binding
            // leaves the map when the last one closes.
            AUTHORIZATIONS.put(binding, AUTHORIZATIONS.containsKey(binding)
                    ? AUTHORIZATIONS.get(binding) + 1 : 1);
            return new AuthorizationAdmission(binding);
        }
    }

    public static final class AuthorizationAdmission implements AutoCloseable {
        private final String binding;
        private boolean closed;
        private AuthorizationAdmission(String binding) { this.binding = binding; }

        /**
         * The closed flag makes close idempotent, so the count drops only once per admission.
         */
        @Override public void close() {
            synchronized (FINAL_LOCK) {
                if (closed) return;
                closed = true;
                int remaining = AUTHORIZATIONS.get(binding) - 1;
                if (remaining == 0) AUTHORIZATIONS.remove(binding);
                else AUTHORIZATIONS.put(binding, remaining);
            }
        }
    }

    // Sends one final heartbeat after retirement; closed automatically after a three-second deadline.
    public static final class FinalSave implements Runnable, AutoCloseable {
        /**
         * PENDING until run finishes or close decides: CONFIRMED on a sent pulse, UNKNOWN on
         * failure or interruption, SKIPPED when closed before running.
         */
        public enum Outcome { PENDING, CONFIRMED, SKIPPED, UNKNOWN }

        /**
         * A single daemon thread runs every deadline, so pending timers never keep the JVM alive.
         */
        private static final ScheduledThreadPoolExecutor DEADLINES
                = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, "viewer-progress-final-deadline");
            thread.setDaemon(true);
            return thread;
        });
        static {
            // Cancelled deadlines are removed from the queue instead of lingering until they would
            // fire.
            DEADLINES.setRemoveOnCancelPolicy(true);
        }

        private final ViewerProgressCoordinator owner;
        private final long position;
        private final ScheduledFuture<?> timeout;
        /**
         * Ensures run acts at most once; close also sets it, so a run that starts after close does
         * nothing.
         */
        private final AtomicBoolean consumed = new AtomicBoolean();
        private volatile boolean completedRun;
        private volatile Outcome outcome = Outcome.PENDING;
        private volatile Thread running;

        private FinalSave(ViewerProgressCoordinator owner, long position) {
            this.owner = owner;
            this.position = position;
            // The three-second deadline is armed at construction, which happens inside FINAL_LOCK
            // in retireForFinal.
            this.timeout = DEADLINES.schedule(this::close, 3, TimeUnit.SECONDS);
        }

        @Override public void run() {
            if (!consumed.compareAndSet(false, true)) return;
            synchronized (this) {
                // Recording the running thread under the monitor lets close decide between SKIPPED
                // and interrupting this thread.
                if (outcome != Outcome.PENDING) return;
                running = Thread.currentThread();
            }
            try {
                try {
                    owner.dispatch(position, false, true);
                    synchronized (this) {
                        if (outcome == Outcome.PENDING) outcome = Outcome.CONFIRMED;
                    }
                } catch (Exception ignored) {
                    synchronized (this) {
                        if (outcome == Outcome.PENDING) outcome = Outcome.UNKNOWN;
                    }
                }
            } finally {
                // Whatever the outcome, the deadline is cancelled, the coordinator closed and the
                // save unregistered.
                timeout.cancel(false);
                owner.close();
                synchronized (this) {
                    running = null;
                    completePhysical();
                }
            }
        }

        public boolean finished() { return completedRun; }
        public Outcome outcome() { return outcome; }

        @Override public void close() {
            consumed.set(true);
            synchronized (this) {
                if (outcome == Outcome.PENDING) {
                    // A save still pending is SKIPPED if it never started, or UNKNOWN if it is
                    // mid-send, in which case the sending thread is interrupted.
                    outcome = running == null ? Outcome.SKIPPED : Outcome.UNKNOWN;
                    if (running != null) running.interrupt();
                }
            }
            timeout.cancel(false);
            owner.close();
            synchronized (this) {
                // While a run is in progress, its own finally block unregisters the save instead.
                if (running == null) completePhysical();
            }
        }

        /**
         * The map entry is removed only when it is this instance, so a later save for the same
         * binding is never removed.
         */
        private void completePhysical() {
            completedRun = true;
            synchronized (FINAL_LOCK) {
                if (FINALS.get(owner.binding) == this) FINALS.remove(owner.binding);
            }
        }
    }

    private static final Object FINAL_LOCK = new Object();
    /**
     * Keyed by binding and guarded by FINAL_LOCK, as is AUTHORIZATIONS.
     */
    private static final Map<String, FinalSave> FINALS = new HashMap<>();
    private static final Map<String, Integer> AUTHORIZATIONS = new HashMap<>();

    /**
     * A counting gate: enter refuses after close or once the count reaches Integer.MAX_VALUE, and
     * tryRetireIfIdle closes the gate and reports whether nothing was inside.
     */
    public static final class DrmAdmission {
        private int running;
        private boolean closed;
        public synchronized boolean enter() {
            if (closed || running == Integer.MAX_VALUE) return false;
            running++;
            return true;
        }
        /**
         * The count never goes below zero, even on an unmatched leave.
         */
        public synchronized void leave() { if (running > 0) running--; }
        public synchronized boolean idle() { return !closed && running == 0; }
        public synchronized boolean tryRetireIfIdle() {
            if (closed) return false;
            closed = true;
            return running == 0;
        }
        public synchronized void close() { closed = true; }
    }
}
