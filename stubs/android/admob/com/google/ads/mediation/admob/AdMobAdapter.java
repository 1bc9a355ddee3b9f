/*
 * Stand-in for the Google Mobile Ads SDK's com.google.ads.mediation.admob.AdMobAdapter: the class
 * that keys AdMob's own network extras in an AdRequest.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
