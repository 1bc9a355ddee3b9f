/*
 * Runs one favorite add or remove against the server, but only after the stored session pair has
 * been read, restored and confirmed to still be the ready pair, and reports the outcome as a
 * Result. A caller gets a cycle number from activate, passes it to add or remove, and hands the
 * returned Result to presentIfCurrent. That call runs the presentation only if no stop, session
 * change, revision change or newer write has happened since. One lock guards the cycle, permit,
 * visibility and current-result state, and an atomic flag lets only one write run at a time.
 * Storage and network work happens outside the lock, and the cycle is checked again after each
 * slow step.
 */
package com.drabedex.viewer.data;

import com.drabedex.viewer.security.ViewerSessionHttpGateway;
import com.drabedex.viewer.security.ViewerSessionOwner;
import com.drabedex.viewer.security.ViewerSessionWarmAssociation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

/** Adds or removes a favorite only for a verified stored session; results are presented only while current. */
public final class VerifiedOwnerFavoriteCommand {
    public enum Action { ADD, REMOVE }

    /**
     * OUTCOME_UNKNOWN covers cases where the request may already have reached the server but
     * success cannot be shown to the caller that asked.
     */
    public enum Status {
        CONFIRMED,
        GUEST,
        INVALID_REQUEST,
        SESSION_UNVERIFIED,
        STORAGE_UNAVAILABLE,
        NOT_FOUND,
        REJECTED,
        UNAVAILABLE,
        OUTCOME_UNKNOWN,
        CANCELLED,
        BUSY
    }

    /**
     * Detached results carry -1 for cycle and permit. Cycle only grows from zero, so
     * presentIfCurrent never accepts them.
     */
    public static final class Result {
        public final Status status;
        public final Action action;
        public final String dramaID;
        public final String market;
        public final String locale;
        private final long cycle;
        private final long permit;

        private Result(Status status, Action action, String dramaID,
                String market, String locale, long cycle, long permit) {
            this.status = status;
            this.action = action;
            this.dramaID = dramaID;
            this.market = market;
            this.locale = locale;
            this.cycle = cycle;
            this.permit = permit;
        }
    }

    /**
     * Guards cycle, permit, activeRevision, visible and current; every read or write of them goes
     * through this lock.
     */
    private final Object presentationLock = new Object();
    /**
     * Claimed inside the lock in change but released in its finally block outside the lock.
     */
    private final AtomicBoolean writing = new AtomicBoolean();
    private final String baseUrl;
    private final ViewerSessionOwner.AtomicPairStore source;
    /**
     * Sampled by activate; any later change in the supplied value makes every pending request
     * non-live.
     */
    private final LongSupplier revision;

    /**
     * Raised by both activate and stop, so a number handed out by an earlier activate stops
     * matching.
     */
    private long cycle;
    /**
     * Raised on activate, stop, the start of each write and each completed result. Example:
     * activate sets 1, change sets 2, completed sets 3 and stamps the result with 3; a second
     * change moves it to 4, so the first result can no longer be presented.
     */
    private long permit;
    private long activeRevision;
    private boolean visible;
    private Result current;

    public VerifiedOwnerFavoriteCommand(String baseUrl,
            ViewerSessionOwner.AtomicPairStore source) {
        // With a constant revision, liveness depends only on visibility, the cycle and thread
        // interruption.
        this(baseUrl, source, () -> 0L);
    }

    public VerifiedOwnerFavoriteCommand(String baseUrl,
            ViewerSessionOwner.AtomicPairStore source, LongSupplier revision) {
        if (baseUrl == null || source == null || revision == null) {
            throw new IllegalArgumentException("missing secure dependency");
        }
        this.baseUrl = baseUrl;
        this.source = source;
        this.revision = revision;
    }

    /**
     * Clears any shown result; the returned cycle must be passed to add or remove.
     */
    public long activate() {
        synchronized (presentationLock) {
            visible = true;
            current = null;
            permit += 1L;
            activeRevision = revision.getAsLong();
            return ++cycle;
        }
    }

    /**
     * A write already in flight notices this at its next active check and ends as CANCELLED or
     * OUTCOME_UNKNOWN.
     */
    public void stop() {
        synchronized (presentationLock) {
            visible = false;
            ++cycle;
            ++permit;
            current = null;
        }
    }

    /**
     * A session change is handled exactly like stop, so activate must be called again before new
     * writes.
     */
    public void onSessionChanged() {
        stop();
    }

    public Result add(long requested, String dramaID, String market, String locale) {
        return change(requested, Action.ADD, dramaID, market, locale);
    }

    /**
     * Market and locale stay null because validInput checks them only for ADD.
     */
    public Result remove(long requested, String dramaID) {
        return change(requested, Action.REMOVE, dramaID, null, null);
    }

    private Result change(long requested, Action action, String dramaID,
            String market, String locale) {
        synchronized (presentationLock) {
            // The liveness check and the claim of the write flag share one locked section, so stop
            // cannot slip in between them.
            if (!live(requested)) {
                return detached(Status.CANCELLED, action, dramaID, market, locale);
            }
            if (!writing.compareAndSet(false, true)) {
                return detached(Status.BUSY, action, dramaID, market, locale);
            }
            // Hides any earlier result for as long as this write runs.
            current = null;
            ++permit;
        }
        try {
            ViewerSessionOwner.AtomicPairStore guarded;
            ViewerSessionOwner.Record stored;
            try {
                // The guarded store throws IOException when the cycle lapses, so the catch uses
                // active to tell a closed request from a storage failure.
                guarded = guardedStore(requested);
                stored = guarded.read();
            } catch (Exception error) {
                return completed(requested,
                        active(requested) ? Status.STORAGE_UNAVAILABLE
                                : Status.CANCELLED,
                        action, dramaID, market, locale);
            }
            // The guest check comes before input validation, so a guest with bad input gets GUEST,
            // not INVALID_REQUEST.
            if (stored == null || stored.pair == null) {
                return completed(requested, Status.GUEST, action, dramaID, market, locale);
            }
            if (stored.refreshFenced) {
                return completed(requested, Status.SESSION_UNVERIFIED, action, dramaID, market, locale);
            }
            if (!validInput(action, dramaID, market, locale)) {
                return completed(requested, Status.INVALID_REQUEST, action, dramaID, market, locale);
            }

            ViewerSessionOwner session;
            try {
                // The owner is built over the guarded store, which refuses every write method, so
                // restoring cannot change stored state through it.
                ViewerSessionWarmAssociation warm = new ViewerSessionWarmAssociation(baseUrl, guarded);
                ViewerSessionHttpGateway gateway = new ViewerSessionHttpGateway(baseUrl);
                session = new ViewerSessionOwner(guarded, warm, gateway, warm, gateway);
            } catch (IllegalArgumentException error) {
                return completed(requested, Status.UNAVAILABLE, action, dramaID, market, locale);
            }
            ViewerSessionOwner.Outcome restored = session.restore();
            if (!active(requested)) {
                return detached(Status.CANCELLED, action, dramaID, market, locale);
            }
            if (restored != ViewerSessionOwner.Outcome.READY) {
                return completed(requested, restoreFailure(restored),
                        action, dramaID, market, locale);
            }
            // The pair read from storage must equal the pair the restored session reports as
            // ready; otherwise the write is refused.
            ViewerSessionOwner.Pair expected = stored.pair;
            if (!expected.equals(session.currentReadyPair())) {
                return completed(requested, Status.SESSION_UNVERIFIED,
                        action, dramaID, market, locale);
            }
            if (!active(requested)) {
                return detached(Status.CANCELLED, action, dramaID, market, locale);
            }

            // Tokens are handed to the client only while the request is live and the ready pair
            // still equals the stored one; otherwise it returns null.
            FavoriteAccountPager.SessionSource pairSource = () -> {
                if (!active(requested)) {
                    return null;
                }
                ViewerSessionOwner.Pair pair = session.currentReadyPair();
                if (active(requested) && expected.equals(pair)) {
                    return new FavoriteAccountPager.Tokens(pair.accessToken, pair.refreshToken);
                }
                return null;
            };
            Status status;
            FavoriteCommandClient.Failure failure = null;
            FavoriteCommandClient client = new FavoriteCommandClient(baseUrl, pairSource);
            try {
                if (action == Action.ADD) {
                    client.add(dramaID, market, locale);
                } else {
                    client.remove(dramaID);
                }
            } catch (FavoriteCommandClient.CommandException error) {
                failure = error.failure;
            }
            // The request may already have been applied, so a cancelled caller learns only that
            // the outcome is unknown.
            if (!active(requested)) {
                return detached(Status.OUTCOME_UNKNOWN, action, dramaID, market, locale);
            }
            // A pair change during the request also leaves the server result unconfirmed.
            if (!expected.equals(session.currentReadyPair())) {
                return completed(requested, Status.OUTCOME_UNKNOWN, action, dramaID, market, locale);
            }
            status = failure == null ? Status.CONFIRMED : commandFailure(failure);
            return completed(requested, status, action, dramaID, market, locale);
        } finally {
            // Frees the flag on every return and on any exception, so a failed write does not
            // block later ones.
            writing.set(false);
        }
    }

    /**
     * Wraps the source as read-only. Reads fail with IOException if the cycle lapses before or
     * after the underlying read.
     */
    private ViewerSessionOwner.AtomicPairStore guardedStore(long requested) {
        return new ViewerSessionOwner.AtomicPairStore() {
            @Override public ViewerSessionOwner.Record read() throws Exception {
                requireActive(requested);
                ViewerSessionOwner.Record stored = source.read();
                requireActive(requested);
                return stored;
            }

            @Override public void beginRefreshFence(ViewerSessionOwner.Pair expected) {
                throw new UnsupportedOperationException("read only");
            }

            @Override public void completeRefresh(ViewerSessionOwner.Pair expected,
                    ViewerSessionOwner.Pair rotated) {
                throw new UnsupportedOperationException("read only");
            }

            @Override public void replaceFromTrustedIssuer(
                    ViewerSessionOwner.Pair pair) {
                throw new UnsupportedOperationException("read only");
            }

            @Override public void clear() {
                throw new UnsupportedOperationException("read only");
            }
        };
    }

    private void requireActive(long requested) throws IOException {
        if (!active(requested)) {
            throw new IOException("favorite operation closed");
        }
    }

    /**
     * Callers must hold presentationLock. An interrupted thread counts as not live.
     */
    private boolean live(long requested) {
        return visible && requested == cycle
                && activeRevision == revision.getAsLong()
                && !Thread.currentThread().isInterrupted();
    }

    private boolean active(long requested) {
        synchronized (presentationLock) {
            return live(requested);
        }
    }

    /**
     * Records the result as current with a fresh permit only if the request is still live;
     * otherwise the result is detached.
     */
    private Result completed(long requested, Status status, Action action,
            String dramaID, String market, String locale) {
        synchronized (presentationLock) {
            if (!live(requested)) {
                return detached(status, action, dramaID, market, locale);
            }
            current = new Result(status, action, dramaID, market, locale,
                    requested, ++permit);
            return current;
        }
    }

    private Result detached(Status status, Action action, String dramaID,
            String market, String locale) {
        return new Result(status, action, dramaID, market, locale, -1L, -1L);
    }

    /**
     * The presentation runs while the lock is held, so stop, activate or another completion cannot
     * interleave with it.
     */
    public boolean presentIfCurrent(Result result, Runnable presentation) {
        if (result == null || presentation == null) {
            throw new IllegalArgumentException("missing presentation");
        }
        synchronized (presentationLock) {
            // The result must belong to the live cycle, be the exact stored instance, and carry
            // the latest permit.
            if (!live(result.cycle) || result != current || result.permit != permit) {
                return false;
            }
            presentation.run();
            return true;
        }
    }

    private static boolean validInput(Action action, String dramaID,
            String market, String locale) {
        // Accepts 1 to 48 letters, digits, underscores or hyphens. Example: "abc-12" passes, while
        // "" or "a b" fail.
        if (dramaID == null || !dramaID.matches("[A-Za-z0-9_-]{1,48}")) {
            return false;
        }
        return action == Action.REMOVE || (FavoriteCatalogClient.validMarket(market)
                && FavoriteCatalogClient.validLocale(locale));
    }

    /**
     * Restore outcomes about the session itself map to SESSION_UNVERIFIED; storage failure keeps
     * its own status, and any other outcome is UNAVAILABLE.
     */
    private static Status restoreFailure(ViewerSessionOwner.Outcome outcome) {
        if (outcome == ViewerSessionOwner.Outcome.STORAGE_UNAVAILABLE) {
            return Status.STORAGE_UNAVAILABLE;
        }
        return outcome == ViewerSessionOwner.Outcome.REJECTED
                || outcome == ViewerSessionOwner.Outcome.FENCED
                || outcome == ViewerSessionOwner.Outcome.BLOCKED
                || outcome == ViewerSessionOwner.Outcome.SUPERSEDED
                ? Status.SESSION_UNVERIFIED : Status.UNAVAILABLE;
    }

    private static Status commandFailure(FavoriteCommandClient.Failure failure) {
        switch (failure) {
            case INVALID_REQUEST:
                return Status.REJECTED;
            case UNAUTHENTICATED:
                return Status.SESSION_UNVERIFIED;
            case NOT_FOUND:
                return Status.NOT_FOUND;
            case CONFIGURATION:
            case UNAVAILABLE:
                return Status.UNAVAILABLE;
            // Any failure not listed, including unexpected ones, is reported as OUTCOME_UNKNOWN,
            // never as success.
            default:
                return Status.OUTCOME_UNKNOWN;
        }
    }
}
