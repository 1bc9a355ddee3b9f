package com.drabedex.viewer.ads;

public final class AdMobRewardPresenter$$ExternalSyntheticThrowIAE2 {
    /**
     * Always throws and never returns normally.
     */
    public static void throwIllegalArgument(Object obj) {
        throw new IllegalArgumentException();
    }
}
