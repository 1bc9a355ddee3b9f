/*
 * Keeps a versioned view of a JSON document and its raw bytes: an epoch counter, whether the
 * current content is known, the owner identity taken from its projection, and a playback display
 * token compared by reference. Callers report each read, the start of a replace, its commit, or a
 * loss of certainty. Each report updates the fields under the tracker's monitor and appends an
 * event to a 32-slot diagnostic ring. Callers take epoch(), an owner handle or a token first, and
 * later test it with current, currentRaw or the owner methods. Those tests fail once a later
 * report has moved the epoch or changed the owner. A replace can prepare its projection once and
 * reuse it at commit if the journal is unchanged.
 */
package com.drabedex.viewer.recommendationworkspace;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LazilyParsedNumber;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

public final class GuestAdmissionTracker {
    /**
     * READ, PREPARING and COMMITTED events always carry Reason.NONE; the other kinds carry the
     * observation's reason.
     */
    public enum Kind { GUARD_REJECTED, READ, PREPARING, COMMITTED, PROJECT_FAILED, UNCERTAIN }

    public enum Operation { UNSCOPED, READ, CURRENT, REPLACE, OWNER_SCOPE }

    /**
     * An Observation starts at GUARD; a DiagnosticEvent built without an observation reports
     * UNSCOPED.
     */
    public enum Phase {
        UNSCOPED, GUARD, FILE_CHECK, LOCK, READ_RAW, DECRYPT, DECODE, PROJECT, ENCODE, ENCRYPT, WRITE, READBACK, RELEASE
    }

    public enum Reason {
        NONE, STALE_CAS_BEFORE_IO, FILE_IO, FILE_SHAPE, LOCK_IO, ATOMIC_STATE, RAW_IO, RAW_BOUND, RAW_FORMAT,
        RAW_CHANGED, CRYPTO, SCHEMA, PROJECTION, CANONICAL, CAPACITY, WRITE_IO, READBACK_IO, READBACK_MISMATCH,
        RELEASE_IO, INTERRUPTED, UNKNOWN
    }

    public enum Guard { NONE, NULL_EXPECTED, FOREIGN_EXPECTED, STALE_EPOCH }

    /**
     * UNKNOWN means the tracker has no known owner, the handle belongs to another tracker, or the
     * projection needed for the comparison failed.
     */
    public enum RetirementOwnerScope { CURRENT, FOREIGN, UNKNOWN }

    private static final int DIAGNOSTIC_RING_SIZE = 32;
    /**
     * Marker stamped into each ReplaceProjection and checked by reference before the projection is
     * reused.
     */
    private static final Object REPLACE_RULESET = new Object();

    /**
     * The private constructor means only the tracker mints these tokens. A fresh one replaces the
     * old whenever the owner changes, is dropped while preparing, or the state becomes uncertain.
     */
    public static final class PlaybackDisplayOwner {
        private PlaybackDisplayOwner() {
        }
    }

    /**
     * Holds the journal's serialized text, its number classes and its projection as they were at
     * prepare time. It is bound to this tracker, the caller's operation object and the preparing
     * thread, so committedReplace can reuse the projection instead of projecting again.
     */
    public static final class ReplaceProjection implements AutoCloseable {
        private final GuestAdmissionTracker tracker;
        private final Object operation;
        private final String source;
        private final List<Class<?>> numberClasses;
        private final JsonObject projected;
        // 0=prepared, 1=committed, 2=settled/abandoned.
        private int state;
        private final Object ruleset;
        private final Thread thread;

        private ReplaceProjection(GuestAdmissionTracker tracker, Object operation, String source,
                                  List<Class<?>> numberClasses, JsonObject projected) {
            this.tracker = tracker;
            this.operation = operation;
            this.source = source;
            this.numberClasses = numberClasses;
            this.projected = projected;
            this.ruleset = REPLACE_RULESET;
            this.thread = Thread.currentThread();
        }

        /**
         * Settles the projection so later match checks, which demand state 0 or 1, reject it. It
         * locks the tracker because the tracker's synchronized methods also write state.
         */
        @Override public void close() {
            synchronized (tracker) {
                state = 2;
            }
        }

        @Override public String toString() {
            return "ReplaceProjection[redacted]";
        }
    }

    /**
     * Mutable per-operation record that the caller advances with at, guard and interrupted. record
     * copies its fields into a new event, so later changes do not alter events already stored.
     */
    public static final class Observation {
        private final long opSequence;
        private final Operation operation;
        private final long entryEpoch;
        private final long expectedEpoch;
        /**
         * Queried when each event is recorded, to capture the epoch the caller sees at that
         * moment.
         */
        private final LongSupplier currentEpoch;
        private Phase phase = Phase.GUARD;
        private Reason reason = Reason.NONE;
        private Guard guard = Guard.NONE;

        public Observation(
                long opSequence,
                Operation operation,
                long entryEpoch,
                long expectedEpoch,
                LongSupplier currentEpoch
        ) {
            this.opSequence = opSequence;
            this.operation = operation;
            this.entryEpoch = entryEpoch;
            this.expectedEpoch = expectedEpoch;
            this.currentEpoch = currentEpoch;
        }

        public void at(Phase nextPhase, Reason nextReason) {
            phase = nextPhase;
            reason = nextReason;
        }

        public void guard(Guard rejectedGuard) {
            phase = Phase.GUARD;
            reason = Reason.STALE_CAS_BEFORE_IO;
            guard = rejectedGuard;
        }

        /**
         * Changes only the reason and keeps the phase at which the interruption happened.
         */
        public void interrupted() {
            reason = Reason.INTERRUPTED;
        }
    }

    /**
     * Before values are captured by the reporting method ahead of its changes; after values are
     * read from the tracker while the event is built.
     */
    public static final class DiagnosticEvent {
        public final long eventSequence;
        public final Kind kind;
        public final long opSequence;
        public final Operation operation;
        public final long entryEpoch;
        public final long expectedEpoch;
        public final long notificationEpoch;
        public final Phase phase;
        public final Reason reason;
        public final Guard guard;
        public final long beforeEpoch;
        public final boolean beforeKnown;
        public final boolean beforeOwnerKnown;
        public final long afterEpoch;
        public final boolean afterKnown;
        public final boolean afterOwnerKnown;
        public final boolean notificationThreadInterrupted;

        private DiagnosticEvent(
                long eventSequence,
                Kind kind,
                Observation observation,
                Operation fallbackOperation,
                long notificationEpoch,
                long beforeEpoch,
                boolean beforeKnown,
                boolean beforeOwnerKnown,
                long afterEpoch,
                boolean afterKnown,
                boolean afterOwnerKnown
        ) {
            this.eventSequence = eventSequence;
            this.kind = kind;
            // Without an observation the event gets sequence 0, epochs of -1, the fallback
            // operation, UNSCOPED and Guard.NONE.
            this.opSequence = observation == null ? 0L : observation.opSequence;
            this.operation = observation == null ? fallbackOperation : observation.operation;
            this.entryEpoch = observation == null ? -1L : observation.entryEpoch;
            this.expectedEpoch = observation == null ? -1L : observation.expectedEpoch;
            this.notificationEpoch = notificationEpoch;
            this.phase = observation == null ? Phase.UNSCOPED : observation.phase;
            this.reason = observation != null && kind != Kind.READ && kind != Kind.PREPARING
                    && kind != Kind.COMMITTED ? observation.reason : Reason.NONE;
            this.guard = observation == null ? Guard.NONE : observation.guard;
            this.beforeEpoch = beforeEpoch;
            this.beforeKnown = beforeKnown;
            this.beforeOwnerKnown = beforeOwnerKnown;
            this.afterEpoch = afterEpoch;
            this.afterKnown = afterKnown;
            this.afterOwnerKnown = afterOwnerKnown;
            // Records the interrupt flag of the thread building the event, which is the reporting
            // thread.
            this.notificationThreadInterrupted = Thread.currentThread().isInterrupted();
        }
    }

    /**
     * Only ever grows. While known is false, epoch() hides it as -1.
     */
    private long epoch;
    private boolean known;
    private JsonElement ownerIdentity;
    private boolean ownerKnown;
    /**
     * Replaced whenever the owner identity changes or becomes unknown, which makes tokens handed
     * out earlier stale.
     */
    private PlaybackDisplayOwner playbackDisplayOwner = new PlaybackDisplayOwner();
    /**
     * Private copy of the last read or committed bytes; null after uncertain.
     */
    private byte[] raw;
    /**
     * Projection of the last read or committed document, compared with each new projection to
     * decide whether the epoch moves.
     */
    private JsonObject authority;
    private final DiagnosticEvent[] diagnosticRing = new DiagnosticEvent[DIAGNOSTIC_RING_SIZE];
    /**
     * Slot the next event is written to. diagnosticSize stops growing at 32, after which each
     * write overwrites the oldest event.
     */
    private int diagnosticNext;
    private int diagnosticSize;
    private long diagnosticSequence;

    /**
     * Owner identity deep-copied from a projection, so later edits to that projection do not alter
     * it. It is tied to the tracker that created it.
     */
    public static final class ImmutableRetirementOwner {
        private final GuestAdmissionTracker tracker;
        private final JsonElement identity;

        private ImmutableRetirementOwner(GuestAdmissionTracker tracker, JsonElement identity) {
            this.tracker = tracker;
            this.identity = identity.deepCopy();
        }

        @Override public String toString() {
            return "ImmutableRetirementOwner[redacted]";
        }
    }

    /**
     * Must run after the caller's state changes, because the after fields of the event are read
     * here from epoch, known and ownerKnown.
     */
    private void record(
            Kind kind,
            Observation observation,
            Operation fallbackOperation,
            long beforeEpoch,
            boolean beforeKnown,
            boolean beforeOwnerKnown
    ) {
        // Stays -1 when no observation is supplied.
        long notificationEpoch = -1L;
        if (observation != null) {
            notificationEpoch = Long.MIN_VALUE;
            try {
                notificationEpoch = observation.currentEpoch.getAsLong();
            } catch (RuntimeException ignored) {
                // A failing epoch supplier leaves the Long.MIN_VALUE marker.
            }
        }
        diagnosticRing[diagnosticNext] = new DiagnosticEvent(
                ++diagnosticSequence,
                kind,
                observation,
                fallbackOperation,
                notificationEpoch,
                beforeEpoch,
                beforeKnown,
                beforeOwnerKnown,
                epoch,
                known,
                ownerKnown
        );
        // Wraps at 32: after the 32nd event the index returns to 0, so the 33rd event overwrites
        // the first.
        diagnosticNext = (diagnosticNext + 1) % DIAGNOSTIC_RING_SIZE;
        if (diagnosticSize < DIAGNOSTIC_RING_SIZE) diagnosticSize++;
    }

    public synchronized DiagnosticEvent[] diagnostics() {
        DiagnosticEvent[] out = new DiagnosticEvent[diagnosticSize];
        for (int i = 0; i < out.length; i++) {
            // Starts size slots behind next. After 40 events next is 8 and size is 32, so i=0
            // reads slot (8-32+0+32)%32 = 8, the oldest kept event. After 5 events, i=0 reads slot
            // 0.
            int start = (diagnosticNext - diagnosticSize + i + DIAGNOSTIC_RING_SIZE) % DIAGNOSTIC_RING_SIZE;
            out[i] = diagnosticRing[start];
        }
        return out;
    }

    public synchronized void diagnosticGuard(Observation observation) {
        // No state changes here, so the event's before and after values are equal.
        record(Kind.GUARD_REJECTED, observation, Operation.UNSCOPED, epoch, known, ownerKnown);
    }

    public synchronized long epoch() {
        // Returns -1 while the state is unknown, and current never accepts -1.
        return known ? epoch : -1L;
    }

    public synchronized boolean current(long expectedEpoch) {
        // Rejecting negative values ensures a -1 taken from epoch() never matches.
        return known && expectedEpoch >= 0L && expectedEpoch == epoch;
    }

    public synchronized boolean currentRaw(long expectedEpoch, byte[] expectedRaw) {
        // Arrays.equals treats two nulls as equal, so null expected bytes match after a read or
        // commit that stored null.
        return current(expectedEpoch) && Arrays.equals(raw, expectedRaw);
    }

    /**
     * A failing projection goes through project, which records PROJECT_FAILED and resets the
     * tracker to uncertain before this method returns UNKNOWN.
     */
    public synchronized RetirementOwnerScope ownerScope(JsonObject authority) {
        if (!ownerKnown) return RetirementOwnerScope.UNKNOWN;
        try {
            JsonObject projected = project(authority, null, Operation.OWNER_SCOPE);
            return ownerIdentity.equals(projected.get("identity"))
                    ? RetirementOwnerScope.CURRENT : RetirementOwnerScope.FOREIGN;
        } catch (RuntimeException ignored) {
            return RetirementOwnerScope.UNKNOWN;
        }
    }

    public synchronized ImmutableRetirementOwner immutableRetirementOwner(JsonObject authority) {
        // Projects directly rather than through project, so a failure reaches the caller without
        // recording an event or changing any state.
        JsonObject projected = GuestAdmissionProjection.authority(authority);
        return new ImmutableRetirementOwner(this, projected.get("identity"));
    }

    public synchronized RetirementOwnerScope immutableOwnerScope(ImmutableRetirementOwner owner) {
        if (!ownerKnown || owner == null || owner.tracker != this) return RetirementOwnerScope.UNKNOWN;
        return ownerIdentity.equals(owner.identity)
                ? RetirementOwnerScope.CURRENT : RetirementOwnerScope.FOREIGN;
    }

    public synchronized PlaybackDisplayOwner capturePlaybackDisplayOwner(ImmutableRetirementOwner owner) {
        // Hands out the current token only when the handle matches the known owner.
        return immutableOwnerScope(owner) == RetirementOwnerScope.CURRENT ? playbackDisplayOwner : null;
    }

    public synchronized boolean playbackDisplayOwnerCurrent(PlaybackDisplayOwner expected) {
        // Compared by identity: any token replacement since capture, or an unknown owner, makes
        // the token stale.
        return ownerKnown && playbackDisplayOwner == expected;
    }

    private static List<Class<?>> immutableNumberClasses(JsonElement root) {
        List<Class<?>> out = new ArrayList<>();
        return collectImmutableNumberClasses(root, out) ? Collections.unmodifiableList(out) : null;
    }

    /**
     * Depth-first walk. Pairing the class list with the serialized text makes two trees differ
     * when their numbers print the same but use different Number classes.
     */
    private static boolean collectImmutableNumberClasses(JsonElement element, List<Class<?>> sink) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> child : element.getAsJsonObject().entrySet())
                if (!collectImmutableNumberClasses(child.getValue(), sink)) return false;
            return true;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray())
                if (!collectImmutableNumberClasses(child, sink)) return false;
            return true;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            Class<?> type = element.getAsNumber().getClass();
            boolean supported =
                    type == Byte.class || type == Short.class || type == Integer.class
                            || type == Long.class || type == Float.class || type == Double.class
                            || type == BigInteger.class || type == BigDecimal.class
                            || type == LazilyParsedNumber.class;
            if (supported) sink.add(type);
            return supported;
        }
        // Strings, booleans and JSON null are accepted without adding to the list.
        return element.isJsonNull() || element.isJsonPrimitive();
    }

    private boolean replaceProjectionMatches(
            ReplaceProjection projection,
            Object operation,
            JsonObject journal,
            int expectedState
    ) {
        // Reuse requires the same tracker, the identical operation object, the preparing thread
        // and the expected lifecycle state.
        if (projection == null || projection.tracker != this || operation == null
                || projection.operation != operation || projection.ruleset != REPLACE_RULESET
                || projection.thread != Thread.currentThread() || projection.state != expectedState)
            return false;
        try {
            // The journal must still print as the prepared text with the same number classes.
            // Unsupported numbers give null, which never equals the stored list, and any exception
            // counts as a mismatch.
            return projection.numberClasses.equals(immutableNumberClasses(journal))
                    && projection.source.equals(journal.toString());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public synchronized ReplaceProjection preparingReplace(
            Object operation,
            JsonObject journal,
            Observation observation
    ) {
        List<Class<?>> numberClasses;
        String source;
        JsonObject projected;
        // Every failed check throws into the catch below, so all failures share one fallback.
        try {
            if (operation == null) throw new IllegalArgumentException();
            numberClasses = immutableNumberClasses(journal);
            if (numberClasses == null) throw new IllegalArgumentException();
            source = journal.toString();
            // Projects a deep copy, after checking that the copy prints and types the same as the
            // journal.
            JsonObject snapshot = journal.deepCopy();
            if (!numberClasses.equals(immutableNumberClasses(snapshot))
                    || !source.equals(snapshot.toString())) throw new IllegalArgumentException();
            projected = GuestAdmissionProjection.authority(snapshot);
            // Checks the journal again after projecting and abandons reuse if it changed
            // meanwhile.
            if (!numberClasses.equals(immutableNumberClasses(journal))
                    || !source.equals(journal.toString())) throw new IllegalArgumentException();
        } catch (RuntimeException ignored) {
            // Fall back to the generic preparing path without a replace projection.
            preparing(journal, observation);
            // Null tells the caller there is no projection to reuse. committedReplace then fails
            // its match and commits through the generic path.
            return null;
        }
        // Applies the same PREPARING rules as preparing(), using the projection already made.
        preparingProjected(projected, observation);
        return new ReplaceProjection(this, operation, source, numberClasses, projected);
    }

    public synchronized void committedReplace(
            byte[] newRaw,
            JsonObject journal,
            Object operation,
            ReplaceProjection projection,
            Observation observation
    ) {
        // State 0 means prepared and not yet used.
        if (!replaceProjectionMatches(projection, operation, journal, 0)) {
            // A rejected projection belonging to this tracker is settled so it cannot be reused
            // later. The commit then projects the journal again.
            if (projection != null && projection.tracker == this) projection.state = 2;
            committed(newRaw, journal, observation);
            return;
        }
        // Marks the projection committed, the state that immutableRetirementOwnerAfterReplace
        // requires.
        projection.state = 1;
        committedProjected(newRaw, projection.projected, observation);
    }

    public synchronized ImmutableRetirementOwner immutableRetirementOwnerAfterReplace(
            JsonObject journal,
            Object operation,
            ReplaceProjection projection
    ) {
        // Uses only a committed projection (state 1). Either way the projection ends settled, so
        // it serves here at most once.
        if (!replaceProjectionMatches(projection, operation, journal, 1)) {
            if (projection != null && projection.tracker == this) projection.state = 2;
            return immutableRetirementOwner(journal);
        }
        projection.state = 2;
        return new ImmutableRetirementOwner(this, projection.projected.get("identity"));
    }

    public synchronized boolean currentOwner(JsonObject authority) {
        return ownerScope(authority) == RetirementOwnerScope.CURRENT;
    }

    private void ownerCommitted(JsonObject projected) {
        // A null stored identity never compares equal, so the first commit after uncertain always
        // mints a new token.
        if (!projected.get("identity").equals(ownerIdentity)) playbackDisplayOwner = new PlaybackDisplayOwner();
        ownerIdentity = projected.get("identity").deepCopy();
        ownerKnown = true;
    }

    /**
     * Any projection failure is recorded as PROJECT_FAILED and followed by uncertain, which moves
     * the epoch and clears all known state, before the failure is rethrown.
     */
    private JsonObject project(JsonObject authority, Observation observation, Operation operation) {
        try {
            return GuestAdmissionProjection.authority(authority);
        } catch (RuntimeException projectionFailure) {
            Observation failureObservation = observation == null
                    ? new Observation(0L, operation, -1L, -1L, () -> -1L)
                    : observation;
            failureObservation.at(Phase.PROJECT, Reason.PROJECTION);
            record(Kind.PROJECT_FAILED, failureObservation, operation, epoch, known, ownerKnown);
            uncertain(failureObservation, operation);
            throw projectionFailure;
        }
    }

    public synchronized void read(byte[] newRaw, JsonObject authority) {
        read(newRaw, authority, null);
    }

    public synchronized void read(byte[] newRaw, JsonObject authority, Observation observation) {
        JsonObject projected = project(authority, observation, Operation.READ);
        long beforeEpoch = epoch;
        boolean beforeKnown = known;
        boolean beforeOwnerKnown = ownerKnown;
        // The epoch moves when the state was unknown or when either the bytes or the projection
        // differ. Rereading identical content keeps the epoch, so held values stay current.
        if (!known || !Arrays.equals(raw, newRaw) || !projected.equals(this.authority)) epoch++;
        known = true;
        // Cloning keeps later edits to the caller's array from changing the stored bytes or the
        // result of currentRaw.
        raw = newRaw == null ? null : newRaw.clone();
        this.authority = projected;
        ownerCommitted(projected);
        record(Kind.READ, observation, Operation.READ, beforeEpoch, beforeKnown, beforeOwnerKnown);
    }

    public synchronized void preparing(JsonObject authority) {
        preparing(authority, null);
    }

    public synchronized void preparing(JsonObject authority, Observation observation) {
        JsonObject projected = project(authority, observation, Operation.REPLACE);
        preparingProjected(projected, observation);
    }

    private void preparingProjected(JsonObject projected, Observation observation) {
        long beforeEpoch = epoch;
        boolean beforeKnown = known;
        boolean beforeOwnerKnown = ownerKnown;
        // An unknown or different owner is dropped together with its token before the write
        // happens.
        if (!ownerKnown || !projected.get("identity").equals(ownerIdentity)) {
            ownerKnown = false;
            playbackDisplayOwner = new PlaybackDisplayOwner();
        }
        // A changed projection moves the epoch and leaves the state unknown until the commit.
        // Preparing the same content touches neither.
        if (!known || !projected.equals(this.authority)) {
            epoch++;
            known = false;
        }
        record(Kind.PREPARING, observation, Operation.REPLACE, beforeEpoch, beforeKnown, beforeOwnerKnown);
    }

    public synchronized void committed(byte[] newRaw, JsonObject authority) {
        committed(newRaw, authority, null);
    }

    public synchronized void committed(byte[] newRaw, JsonObject authority, Observation observation) {
        JsonObject projected = project(authority, observation, Operation.REPLACE);
        committedProjected(newRaw, projected, observation);
    }

    private void committedProjected(byte[] newRaw, JsonObject projected, Observation observation) {
        long beforeEpoch = epoch;
        boolean beforeKnown = known;
        boolean beforeOwnerKnown = ownerKnown;
        // Unlike read, differing bytes alone do not move the epoch. Example: epoch 4 and known;
        // preparing new content gives 5 and unknown; the commit then gives 6 and known.
        if (!known || !projected.equals(this.authority)) epoch++;
        known = true;
        raw = newRaw == null ? null : newRaw.clone();
        this.authority = projected;
        ownerCommitted(projected);
        record(Kind.COMMITTED, observation, Operation.REPLACE, beforeEpoch, beforeKnown, beforeOwnerKnown);
    }

    public synchronized void uncertain() {
        uncertain(null, Operation.UNSCOPED);
    }

    public synchronized void uncertain(Observation observation) {
        uncertain(observation, Operation.UNSCOPED);
    }

    /**
     * Always moves the epoch and forgets bytes, projection and owner. Every held epoch and token
     * goes stale, and owner checks return UNKNOWN until the next read or commit.
     */
    private void uncertain(Observation observation, Operation operation) {
        long beforeEpoch = epoch;
        boolean beforeKnown = known;
        boolean beforeOwnerKnown = ownerKnown;
        epoch++;
        known = false;
        raw = null;
        authority = null;
        ownerKnown = false;
        ownerIdentity = null;
        playbackDisplayOwner = new PlaybackDisplayOwner();
        record(Kind.UNCERTAIN, observation, operation, beforeEpoch, beforeKnown, beforeOwnerKnown);
    }
}
