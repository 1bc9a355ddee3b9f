/*
 * Verifies a pair by querying current-session identity and device context through one token
 * source, and requires both to name the same user and session. It then keeps the returned device
 * ID for the owner's refresh, which reads it through current(). A generation counter, bumped by
 * each verify, ties the token source and the kept projection to one verification. After a newer
 * verify or a store change, older calls return null or throw.
 */
package com.drabedex.viewer.security;

import com.drabedex.viewer.data.CurrentSessionDeviceContextClient;
import com.drabedex.viewer.data.CurrentSessionRestoreClient;
import com.drabedex.viewer.data.FavoriteAccountPager;

/** Revalidates one warm current-session account tuple and its bound device context. */
public final class ViewerSessionWarmAssociation
        implements ViewerSessionOwner.SessionVerifier, ViewerSessionOwner.BoundDeviceID {
    private static final class Projection {
        final ViewerSessionOwner.Pair pair;
        final String deviceID;

        Projection(ViewerSessionOwner.Pair pair, String deviceID) {
            this.pair = pair;
            this.deviceID = deviceID;
        }
    }

    private final String baseUrl;
    private final ViewerSessionOwner.AtomicPairStore store;
    /**
     * Raised once per verify; token sources and current() compare against it to detect a newer
     * verification.
     */
    private long generation;
    /**
     * Set only at the end of a successful verify and cleared whenever it is found stale.
     */
    private Projection projection;

    public ViewerSessionWarmAssociation(
            String apiBaseURL,
            ViewerSessionOwner.AtomicPairStore store) {
        if (apiBaseURL == null || store == null) {
            throw new IllegalArgumentException("missing warm association dependency");
        }
        this.baseUrl = apiBaseURL;
        this.store = store;
    }

    /**
     * Verifies identity and the device association of the same session, and keeps the
     * association's device ID for {@link #current()}.
     */
    @Override
    public boolean verify(ViewerSessionOwner.Pair expected) throws Exception {
        long request;
        synchronized (this) {
            // Starting a verify drops any earlier projection, so current() fails until this
            // verification succeeds.
            request = ++generation;
            projection = null;
        }
        if (expected == null) return false;
        FavoriteAccountPager.SessionSource bound = () -> {
            // Generation is checked again after the read because the read may take time and a
            // newer verify may start meanwhile.
            if (!currentGeneration(request)) return null;
            ViewerSessionOwner.Record current = store.read();
            if (!currentGeneration(request) || !same(current, expected)) return null;
            return new FavoriteAccountPager.Tokens(current.pair.accessToken, current.pair.refreshToken);
        };
        CurrentSessionRestoreClient.Identity identity;
        try {
            identity = new CurrentSessionRestoreClient(baseUrl, bound).restore();
        } catch (CurrentSessionRestoreClient.RestoreException failure) {
            if (failure.failure == CurrentSessionRestoreClient.Failure.UNAUTHENTICATED) {
                return false;
            }
            throw failure;
        }
        CurrentSessionDeviceContextClient.DeviceContext association;
        try {
            association = new CurrentSessionDeviceContextClient(baseUrl, bound).query();
        } catch (CurrentSessionDeviceContextClient.DeviceContextException failure) {
            if (failure.failure == CurrentSessionDeviceContextClient.Failure.UNAUTHENTICATED) {
                return false;
            }
            throw failure;
        }
        // A mismatch throws rather than returning false, so the owner reports UNAVAILABLE instead
        // of REJECTED.
        if (!identity.publicUserID.equals(association.publicUserID)
                || !identity.sessionID.equals(association.sessionID)) {
            throw new IllegalStateException("current session association mismatch");
        }
        synchronized (this) {
            // Rechecked under the lock so a projection is never stored for a superseded verify or
            // a changed row.
            if (generation != request || !same(store.read(), expected)) {
                throw new IllegalStateException("warm session changed");
            }
            projection = new Projection(expected, association.deviceID);
            return true;
        }
    }

    @Override
    public String current() throws Exception {
        Projection expected;
        long request;
        synchronized (this) {
            expected = projection;
            request = generation;
        }
        if (expected == null) throw new IllegalStateException("no current warm association");
        ViewerSessionOwner.Record current;
        try {
            current = store.read();
        } catch (Exception failure) {
            clearIfCurrent(expected, request);
            throw failure;
        }
        synchronized (this) {
            if (generation == request && projection == expected && same(current, expected.pair)) {
                return expected.deviceID;
            }
            // Cleared only if no newer verify has replaced the projection meanwhile.
            if (projection == expected) projection = null;
            throw new IllegalStateException("warm association no longer current");
        }
    }

    private synchronized boolean currentGeneration(long request) { return generation == request; }

    private synchronized void clearIfCurrent(Projection expected, long request) {
        if (generation == request && projection == expected) projection = null;
    }

    private static boolean same(ViewerSessionOwner.Record current, ViewerSessionOwner.Pair expected) {
        // Requires an unfenced row, so once the owner fences a pair for refresh or logout, its
        // projection stops resolving.
        return current != null && !current.refreshFenced && expected.equals(current.pair);
    }
}
