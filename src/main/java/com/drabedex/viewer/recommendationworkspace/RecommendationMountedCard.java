/*
 * Records which mount object and revision own the player for a drama, market and locale, and
 * checks a retained mount pair and revision against that record.
 */
package com.drabedex.viewer.recommendationworkspace;

/** Identity of the card that owns the mounted player. */
final class RecommendationMountedCard {
    final Object owner; final String drama, market, locale; final long revision;
    RecommendationMountedCard(Object owner, String drama, String market, String locale,
                              long revision) {
        if (owner == null || drama == null || drama.isEmpty()
            || market == null || locale == null) throw new IllegalArgumentException(
            "Missing mounted card scope");
        this.owner = owner; this.drama = drama; this.market = market;
        this.locale = locale; this.revision = revision;
    }
    boolean belongsTo(Object nativeMount, Object guestMount, long retained) {
        // Exactly one of the two mounts must be non-null, that one must be this very owner object,
        // and the revision must be equal.
        return (nativeMount == null) != (guestMount == null)
            && owner == (nativeMount == null ? guestMount : nativeMount)
            && revision == retained;
    }
    boolean matches(String retainedMarket, String retainedLocale) {
        return market.equals(retainedMarket) && locale.equals(retainedLocale);
    }
}
