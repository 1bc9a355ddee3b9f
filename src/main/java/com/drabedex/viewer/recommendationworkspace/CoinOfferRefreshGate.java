/*
 * Decides whether a coin offer may be refreshed: each method returns true only when every scope
 * condition holds and no save or mutation is pending.
 */
package com.drabedex.viewer.recommendationworkspace;

final class CoinOfferRefreshGate {

    private CoinOfferRefreshGate() {}

    static boolean mayRefresh(
        boolean requestInCurrentReviewScope,
        boolean requestIsStillReviewedOffer,
        boolean storeReturnIsPending,
        boolean finalSaveIsPending,
        boolean mutationIsPending
    ) {
        return requestInCurrentReviewScope
            && requestIsStillReviewedOffer
            && !storeReturnIsPending
            && !finalSaveIsPending
            && !mutationIsPending;
    }

    /**
     * Takes no request or store-return flags, so the answer depends only on the review scope and
     * the two pending operations.
     */
    static boolean mayRefreshAfterStore(
        boolean reviewScopeIsStillCurrent,
        boolean finalSaveIsPending,
        boolean coinMutationIsPending
    ) {
        return reviewScopeIsStillCurrent
            && !finalSaveIsPending
            && !coinMutationIsPending;
    }
}
