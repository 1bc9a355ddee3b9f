/*
 * Runs a two-step logout: prepare reads the stored owner pair, rejects a missing, fenced or
 * unverifiable pair, and publishes an Intent, and confirm re-reads and re-verifies that pair,
 * revokes its access token through the gateway, then has the Clearer wipe local storage. activate
 * and stop bump a shared cycle counter and retire the current intent and result, so work begun
 * under an older cycle ends as CANCELLED or is refused by present. The working flag lets only one
 * prepare or confirm run at a time, and presentationLock serializes cycle changes, the send
 * decision and display callbacks. The attempted set keeps pairs whose revoke was sent but not
 * finished locally, so later tries report OUTCOME_UNKNOWN instead of revoking again.
 */
package com.drabedex.viewer.security;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

public final class VerifiedOwnerLogoutCommand {
    private final ViewerSessionOwner.AtomicPairStore source;
    private final Clearer clearer;
    private final LongSupplier revision;
    private final ViewerSessionOwner.LogoutGateway gateway;
    private final Verification verification;
    private final String baseUrl;
    /**
     * Starts at 0 and only grows, through activate and stop; callers pass the value activate
     * returned, and any later bump makes live() fail for that request.
     */
    private final AtomicLong cycle = new AtomicLong();
    /**
     * True only between activate and stop; live() requires it.
     */
    private final AtomicBoolean visible = new AtomicBoolean();
    /**
     * Single-flight guard: a second concurrent prepare or confirm gets BUSY instead of waiting,
     * and the finally blocks always reset it.
     */
    private final AtomicBoolean working = new AtomicBoolean();
    /**
     * The one intent that canConfirm and present(Intent) accept, compared by identity, so a copy
     * or an older intent never passes.
     */
    private final AtomicReference<Intent> intent = new AtomicReference<>();
    /**
     * The latest published Result; present(Result) shows only this exact object.
     */
    private final AtomicReference<Result> result = new AtomicReference<>();
    private final Object presentationLock = new Object();
    /**
     * Guarded by synchronizing on the set itself; a pair is added just before the revoke call and
     * removed only after a CONFIRMED local clear.
     */
    private final Set<ViewerSessionOwner.Pair> attempted = new HashSet<>();

    /**
     * No Verification is given here, so verify() falls back to a warm association built from
     * baseUrl, which also feeds the HTTP gateway.
     */
    public VerifiedOwnerLogoutCommand(
            String baseUrl,
            ViewerSessionOwner.AtomicPairStore source,
            Clearer clearer,
            LongSupplier revision
    ) {
        this(source, clearer, revision, new ViewerSessionHttpGateway(baseUrl), null, baseUrl);
    }

    /**
     * baseUrl is null here, so the constructor check demands a non-null verification.
     */
    public VerifiedOwnerLogoutCommand(
            ViewerSessionOwner.AtomicPairStore source,
            Clearer clearer,
            LongSupplier revision,
            ViewerSessionOwner.LogoutGateway gateway,
            Verification verification
    ) {
        this(source, clearer, revision, gateway, verification, null);
    }

    private VerifiedOwnerLogoutCommand(
            ViewerSessionOwner.AtomicPairStore source,
            Clearer clearer,
            LongSupplier revision,
            ViewerSessionOwner.LogoutGateway gateway,
            Verification verification,
            String baseUrl
    ) {
        // verify() needs either an injected Verification or a baseUrl for its warm-association
        // fallback.
        if (source == null
                || clearer == null
                || revision == null
                || gateway == null
                || (verification == null && baseUrl == null)
        ) {
            throw new IllegalArgumentException("missing logout dependency");
        }
        this.source = source;
        this.clearer = clearer;
        this.revision = revision;
        this.gateway = gateway;
        this.verification = verification;
        this.baseUrl = baseUrl;
    }

    /**
     * Retires the old intent and result before showing, then returns the new cycle; with cycle at
     * 4 this returns 5, and a later prepare(4) fails live() and yields CANCELLED.
     */
    public long activate() {
        synchronized (presentationLock) {
            retire();
            visible.set(true);
            return cycle.incrementAndGet();
        }
    }

    /**
     * Hides first and bumps the cycle so every in-flight request fails live() even if it already
     * holds its intent.
     */
    public void stop() {
        synchronized (presentationLock) {
            visible.set(false);
            cycle.incrementAndGet();
            retire();
        }
    }

    /**
     * Moves an old intent from prepared (0) or revoke sent (2) to retired (-1), so canConfirm and
     * sentStillCurrent fail; an intent already at 1 keeps that phase.
     */
    private void retire() {
        Intent old = intent.getAndSet(null);
        if (old != null) {
            old.phase.compareAndSet(0, -1);
            old.phase.compareAndSet(2, -1);
        }
        result.set(null);
    }

    /**
     * The revision supplier is read on every call, so any store change between steps invalidates
     * the request.
     */
    private boolean live(long request, long expectedRevision) {
        return visible.get()
                && cycle.get() == request
                && revision.getAsLong() == expectedRevision
                && !Thread.currentThread().isInterrupted();
    }

    /**
     * Checks liveness on both sides of the store read so a record read across a stop, activate or
     * revision change is never used.
     */
    private ViewerSessionOwner.Record read(long request, long expectedRevision) throws Exception {
        if (!live(request, expectedRevision)) {
            throw new IllegalStateException("logout permit retired");
        }
        ViewerSessionOwner.Record record = source.read();
        if (!live(request, expectedRevision)) {
            throw new IllegalStateException("logout permit retired");
        }
        return record;
    }

    /**
     * Matches only an unfenced record whose pair equals the expected one; a null record never
     * matches.
     */
    private boolean same(ViewerSessionOwner.Record record, ViewerSessionOwner.Pair expected) {
        return record != null && !record.refreshFenced && expected.equals(record.pair);
    }

    /**
     * Either mode succeeds only if the store, read again afterwards, still holds the same unfenced
     * pair under the pinned revision.
     */
    private boolean verify(long request, long expectedRevision, ViewerSessionOwner.Pair pair)
            throws Exception {
        if (verification != null) {
            return verification.verify(pair)
                    && live(request, expectedRevision)
                    && same(read(request, expectedRevision), pair);
        }
        long pinnedRevision = expectedRevision;
        // Read-only view handed to the association: every read goes through read() with the pinned
        // revision, so it throws once the request goes stale, and every write throws.
        ViewerSessionOwner.AtomicPairStore guarded = new ViewerSessionOwner.AtomicPairStore() {
            @Override
            public ViewerSessionOwner.Record read() throws Exception {
                return VerifiedOwnerLogoutCommand.this.read(request, pinnedRevision);
            }

            @Override
            public void beginRefreshFence(ViewerSessionOwner.Pair expected) {
                throw new UnsupportedOperationException("read only");
            }

            @Override
            public void completeRefresh(
                    ViewerSessionOwner.Pair expected,
                    ViewerSessionOwner.Pair next
            ) {
                throw new UnsupportedOperationException("read only");
            }

            @Override
            public void replaceFromTrustedIssuer(ViewerSessionOwner.Pair next) {
                throw new UnsupportedOperationException("read only");
            }

            @Override
            public void clear() {
                throw new UnsupportedOperationException("read only");
            }
        };

        // Accepted only when the association verifies the pair, holds a current value, and the
        // store still holds that pair.
        ViewerSessionWarmAssociation warm = new ViewerSessionWarmAssociation(baseUrl, guarded);
        boolean associationAccepted = warm.verify(pair);
        return associationAccepted
                && warm.current() != null
                && same(read(request, pinnedRevision), pair);
    }

    /**
     * The revision is captured once here; every later check in this request compares against it,
     * so any store change during prepare ends as CANCELLED.
     */
    public Intent prepare(long request) {
        long expectedRevision = revision.getAsLong();
        if (!live(request, expectedRevision)) {
            return detachedIntent(Status.CANCELLED);
        }
        // A BUSY intent is detached and never replaces the current intent.
        if (!working.compareAndSet(false, true)) {
            return detachedIntent(Status.BUSY);
        }
        try {
            // Retiring first means an earlier prepared intent cannot be confirmed while this one
            // is being built.
            retire();
            ViewerSessionOwner.Record record;
            try {
                record = read(request, expectedRevision);
            } catch (Exception ex) {
                return prepared(
                        request,
                        expectedRevision,
                        null,
                        live(request, expectedRevision)
                                ? Status.STORAGE_UNAVAILABLE
                                : Status.CANCELLED
                );
            }
            if (record == null) {
                return prepared(request, expectedRevision, null, Status.GUEST);
            }
            if (record.pair == null) {
                return prepared(request, expectedRevision, null, Status.GUEST);
            }
            // A fenced record is mid-refresh, so its pair cannot be trusted for logout.
            if (record.refreshFenced) {
                return prepared(request, expectedRevision, null, Status.SESSION_UNVERIFIED);
            }
            synchronized (attempted) {
                // This intent carries the pair but its status is not PREPARED, so canConfirm
                // rejects it and no second revoke is sent.
                if (attempted.contains(record.pair)) {
                    return prepared(
                            request,
                            expectedRevision,
                            record.pair,
                            Status.OUTCOME_UNKNOWN
                    );
                }
            }
            try {
                if (!verify(request, expectedRevision, record.pair)) {
                    return prepared(request, expectedRevision, null, Status.SESSION_UNVERIFIED);
                }
            } catch (Exception ex) {
                return prepared(
                        request,
                        expectedRevision,
                        null,
                        live(request, expectedRevision) ? Status.UNAVAILABLE : Status.CANCELLED
                );
            }
            return prepared(request, expectedRevision, record.pair, Status.PREPARED);
        } finally {
            working.set(false);
        }
    }

    /**
     * A last liveness check: a stale request gets a detached CANCELLED intent and leaves the
     * current intent untouched.
     */
    private Intent prepared(
            long request,
            long expectedRevision,
            ViewerSessionOwner.Pair pair,
            Status status
    ) {
        if (!live(request, expectedRevision)) {
            return detachedIntent(Status.CANCELLED);
        }
        Intent value = new Intent(status, pair, request, expectedRevision);
        intent.set(value);
        return value;
    }

    /**
     * Detached intents are never stored in the intent field, so canConfirm and present(Intent)
     * always reject them.
     */
    private Intent detachedIntent(Status status) {
        return new Intent(status, null, -1L, -1L);
    }

    /**
     * canConfirm is checked before taking the working flag so a stale intent does not block others
     * with BUSY.
     */
    public Result confirm(Intent selected) {
        if (!canConfirm(selected)) {
            return detachedResult(Status.CANCELLED, false, false);
        }
        if (!working.compareAndSet(false, true)) {
            return detachedResult(Status.BUSY, false, false);
        }
        try {
            try {
                Intent current = selected;
                // Re-reads and re-verifies before sending, then checks canConfirm again because
                // verification may have spanned a stop, activate or revision change.
                if (!same(read(current.cycle, current.revision), current.pair)
                        || !verify(current.cycle, current.revision, current.pair)
                        || !canConfirm(selected)) {
                    return complete(
                            current,
                            Status.SESSION_UNVERIFIED,
                            false,
                            false,
                            current.revision
                    );
                }
            } catch (Exception ex) {
                // A read or verify exception is published as UNAVAILABLE; nothing was sent, so
                // attempted is unchanged.
                return complete(selected, Status.UNAVAILABLE, false, false, selected.revision);
            }
            Intent sent;
            // Under presentationLock, activate and stop cannot retire the intent between the final
            // check and marking it sent.
            synchronized (presentationLock) {
                if (!canConfirm(selected)) {
                    return detachedResult(Status.CANCELLED, false, false);
                }
                synchronized (attempted) {
                    if (attempted.contains(selected.pair)) {
                        return complete(
                                selected,
                                Status.OUTCOME_UNKNOWN,
                                false,
                                false,
                                selected.revision
                        );
                    }
                    sent = selected;
                    // The 0 to 2 change allows one send per intent; an intent retired to -1 loses
                    // it and reports CANCELLED.
                    if (!sent.phase.compareAndSet(0, 2)) {
                        return detachedResult(Status.CANCELLED, false, false);
                    }
                    // Added before the network call, so a failed or unclear revoke leaves the pair
                    // marked and later prepare or confirm report OUTCOME_UNKNOWN.
                    attempted.add(sent.pair);
                }
            }
            boolean revoked;
            try {
                // A gateway exception is treated the same as a false return.
                revoked = gateway.revoke(sent.pair.accessToken);
            } catch (Exception ex) {
                revoked = false;
            }
            if (!revoked) {
                return complete(sent, Status.OUTCOME_UNKNOWN, false, false, sent.revision);
            }
            // The server revoke succeeded, but the view or revision moved on, so nothing is
            // cleared locally and the result is detached with serverRevoked true.
            if (!sentStillCurrent(sent)) {
                return detachedResult(Status.SUPERSEDED, true, false);
            }
            long cleared;
            try {
                // The Clearer calls this gate before publishing its clear; it moves phase 2 to 1
                // only while the intent is still current, then rechecks visibility, cycle,
                // revision and interruption.
                cleared = clearer.clear(sent.pair, sent.revision, () -> {
                    boolean marked = sentStillCurrent(sent)
                            && sent.phase.compareAndSet(2, 1);
                    return marked
                            && visible.get()
                            && cycle.get() == sent.cycle
                            && revision.getAsLong() == sent.revision
                            && !Thread.currentThread().isInterrupted();
                });
            } catch (Exception ex) {
                return complete(
                        sent,
                        Status.STORAGE_UNAVAILABLE,
                        true,
                        false,
                        sent.revision
                );
            }
            // A negative return from the clearer is read as superseded.
            if (cleared < 0L) {
                return complete(sent, Status.SUPERSEDED, true, false, sent.revision);
            }
            // The pair is forgotten only after both revoke and local clear succeed.
            synchronized (attempted) {
                attempted.remove(sent.pair);
            }
            // The result keeps the revision the clearer returned, so present(Result) passes only
            // while the store revision equals that value.
            return complete(sent, Status.CONFIRMED, true, true, cleared);
        } finally {
            working.set(false);
        }
    }

    private Result detachedResult(Status status, boolean revoked, boolean cleared) {
        return new Result(status, revoked, cleared, -1L, -1L);
    }

    private Result complete(
            Intent selected,
            Status status,
            boolean revoked,
            boolean cleared,
            long resultRevision
    ) {
        // The result is tagged with the intent's cycle, so a later activate or stop makes
        // present(Result) return false for it.
        Result value = new Result(status, revoked, cleared, selected.cycle, resultRevision);
        result.set(value);
        return value;
    }

    /**
     * Requires the identical current intent, PREPARED status, phase 0 and a live cycle and
     * revision.
     */
    public boolean canConfirm(Intent selected) {
        return selected != null
                && selected == intent.get()
                && selected.status == Status.PREPARED
                && selected.phase.get() == 0
                && live(selected.cycle, selected.revision);
    }

    /**
     * Like canConfirm but expects phase 2, the state between sending the revoke and clearing
     * locally.
     */
    private boolean sentStillCurrent(Intent selected) {
        return selected == intent.get()
                && selected.phase.get() == 2
                && live(selected.cycle, selected.revision);
    }

    /**
     * display runs while presentationLock is held, so activate, stop and confirm's send step wait
     * until it returns and cannot retire the intent mid-display.
     */
    public boolean present(Intent selected, Runnable display) {
        if (selected == null || display == null) {
            throw new IllegalArgumentException("missing logout presentation");
        }
        synchronized (presentationLock) {
            if (intent.get() != selected || !live(selected.cycle, selected.revision)) {
                return false;
            }
            display.run();
            return true;
        }
    }

    /**
     * Detached results are never stored in result, so they are always refused here.
     */
    public boolean present(Result value, Runnable display) {
        if (value == null || display == null) {
            throw new IllegalArgumentException("missing logout presentation");
        }
        synchronized (presentationLock) {
            if (result.get() != value || !live(value.cycle, value.revision)) {
                return false;
            }
            display.run();
            return true;
        }
    }

    /**
     * Gets the expected pair and revision plus the beforePublish gate; confirm stores a
     * non-negative return as the result revision and treats a negative one as superseded.
     */
    public interface Clearer {
        long clear(
                ViewerSessionOwner.Pair expected,
                long expectedRevision,
                BooleanSupplier beforePublish
        ) throws Exception;
    }

    public interface Verification {
        boolean verify(ViewerSessionOwner.Pair pair) throws Exception;
    }

    public enum Status {
        PREPARED,
        CONFIRMED,
        GUEST,
        SESSION_UNVERIFIED,
        STORAGE_UNAVAILABLE,
        UNAVAILABLE,
        OUTCOME_UNKNOWN,
        SUPERSEDED,
        CANCELLED,
        BUSY
    }

    /**
     * cycle and revision pin the request the intent was prepared under; detached intents hold -1
     * for both and a null pair.
     */
    public static final class Intent {
        public final Status status;
        private final ViewerSessionOwner.Pair pair;
        private final long cycle;
        private final long revision;
        // 0 = prepared, 2 = revoke sent, 1 = local clear accepted, -1 = retired
        private final AtomicInteger phase = new AtomicInteger();

        private Intent(
                Status status,
                ViewerSessionOwner.Pair pair,
                long cycle,
                long revision
        ) {
            this.status = status;
            this.pair = pair;
            this.cycle = cycle;
            this.revision = revision;
        }
    }

    /**
     * Detached results carry -1 for cycle and revision and are never published.
     */
    public static final class Result {
        public final Status status;
        public final boolean serverRevoked;
        public final boolean localCleared;
        private final long cycle;
        private final long revision;

        private Result(
                Status status,
                boolean serverRevoked,
                boolean localCleared,
                long cycle,
                long revision
        ) {
            this.status = status;
            this.serverRevoked = serverRevoked;
            this.localCleared = localCleared;
            this.cycle = cycle;
            this.revision = revision;
        }
    }
}
