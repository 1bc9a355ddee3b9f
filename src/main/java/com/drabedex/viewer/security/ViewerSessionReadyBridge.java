/*
 * Adapts the session owner to the data clients: one factory builds the verifier the owner calls
 * before entering READY, and the other builds a token source that yields tokens only through
 * currentReadyPair.
 */
package com.drabedex.viewer.security;

import com.drabedex.viewer.data.CurrentSessionRestoreClient;
import com.drabedex.viewer.data.FavoriteAccountPager;

/** Connects the session owner to the current-session clients. */
public final class ViewerSessionReadyBridge {
    private ViewerSessionReadyBridge() {}

    /** Rechecks the current session for the stored, unfenced pair before the owner may enter READY. */
    public static ViewerSessionOwner.SessionVerifier verifier(
            String apiBaseURL,
            ViewerSessionOwner.AtomicPairStore store) {
        if (apiBaseURL == null || store == null) {
            throw new IllegalArgumentException("missing verifier dependency");
        }
        return expected -> {
            if (expected == null) return false;
            // Rereads the store on every call and yields nothing once the row is fenced or differs
            // from the expected pair, so restore cannot use rotated or logged-out tokens
            // mid-check.
            FavoriteAccountPager.SessionSource bound = () -> {
                ViewerSessionOwner.Record current = store.read();
                if (current == null || current.refreshFenced || !expected.equals(current.pair)) return null;
                return new FavoriteAccountPager.Tokens(
                        current.pair.accessToken,
                        current.pair.refreshToken);
            };
            try {
                new CurrentSessionRestoreClient(apiBaseURL, bound).restore();
                return true;
            } catch (CurrentSessionRestoreClient.RestoreException failure) {
                // Only UNAUTHENTICATED maps to false, which the owner reports as REJECTED; other
                // failures propagate, and verifyExpected turns them into UNAVAILABLE.
                if (failure.failure == CurrentSessionRestoreClient.Failure.UNAUTHENTICATED) {
                    return false;
                }
                throw failure;
            }
        };
    }

    /** Exposes tokens only while the owner reports a ready pair. */
    public static FavoriteAccountPager.SessionSource readySessions(
            ViewerSessionOwner owner) {
        if (owner == null) throw new IllegalArgumentException("missing session owner");
        // Each call re-queries the owner, so tokens stop as soon as READY lapses.
        return () -> {
            ViewerSessionOwner.Pair current = owner.currentReadyPair();
            return current == null
                    ? null
                    : new FavoriteAccountPager.Tokens(
                            current.accessToken, current.refreshToken);
        };
    }
}
