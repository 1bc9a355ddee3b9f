/*
 * Immutable value types shared by the coin unlock and analytics code: an unlock command, an offer
 * with its freshness test, an owner identity and a purchase result. Offer.fresh combines a
 * monotonic lease measured with System.nanoTime and a wall-clock expiry. Command and Result
 * compare by field value through same. Each toString returns fixed text and never prints field
 * values.
 */
package com.drabedex.viewer.data;

import java.util.Arrays;

/** Value-only account/wallet contract types. */
public final class ViewerCoinUnlock {
    /**
     * Not instantiable; only groups the nested types.
     */
    private ViewerCoinUnlock() {}

    /** Identity of one coin unlock command. */
    public static final class Command {
        /**
         * All four values must match for same to return true.
         */
        public final String episodeID, offerID, offerSHA256, idempotencyKey;
        public Command(String episodeID,String offerID,String offerSHA256,String idempotencyKey) {
            this.episodeID=episodeID; this.offerID=offerID; this.offerSHA256=offerSHA256; this.idempotencyKey=idempotencyKey;
        }
        /**
         * A null argument returns false; the comparison calls equals on this command's fields.
         */
        public boolean same(Command o){return o!=null&&episodeID.equals(o.episodeID)&&offerID.equals(o.offerID)&&offerSHA256.equals(o.offerSHA256)&&idempotencyKey.equals(o.idempotencyKey);}
        /**
         * Fixed label; keys and ids never appear in string form.
         */
        @Override public String toString(){return "Original Coin command";}
    }

    /** Cost and rights facts for one coin offer, fresh only within its lease and before its expiry. */
    public static final class Offer {
        /**
         * Coin amounts and timestamps are kept as strings exactly as received.
         */
        public final String offerID, episodeID, contentVersionID, marketPublishVersionID, playbackRegion, state,
                entitlementType, coinPrice, walletAvailableCoins, unrecoveredCoinDebt, rightsExpiresAt,
                playableUntil, offerExpiresAt, offerSHA256, asOf;
        /**
         * expiresAtMillis is wall-clock time; receivedNanos and leaseNanos are compared against
         * System.nanoTime.
         */
        public final long expiresAtMillis, receivedNanos, leaseNanos;
        public Offer(String offerID,String episodeID,String contentVersionID,String marketPublishVersionID,String playbackRegion,
                String state,String entitlementType,String coinPrice,String walletAvailableCoins,String unrecoveredCoinDebt,
                String rightsExpiresAt,String playableUntil,String offerExpiresAt,String offerSHA256,String asOf,long expiresAtMillis,
                long receivedNanos,long leaseNanos) {
            this.offerID=offerID; this.episodeID=episodeID; this.contentVersionID=contentVersionID;
            this.marketPublishVersionID=marketPublishVersionID; this.playbackRegion=playbackRegion; this.state=state;
            this.entitlementType=entitlementType; this.coinPrice=coinPrice; this.walletAvailableCoins=walletAvailableCoins;
            this.unrecoveredCoinDebt=unrecoveredCoinDebt; this.rightsExpiresAt=rightsExpiresAt; this.playableUntil=playableUntil;
            this.offerExpiresAt=offerExpiresAt; this.offerSHA256=offerSHA256; this.asOf=asOf; this.expiresAtMillis=expiresAtMillis;
            this.receivedNanos=receivedNanos; this.leaseNanos=leaseNanos;
        }
        /**
         * With receivedNanos 1000 and leaseNanos 500, a nanoTime of 1400 gives age 400, which is
         * fresh while the wall clock is before expiresAtMillis; 1500 gives age 500, which is
         * stale, and a negative age is also stale.
         */
        public boolean fresh() { long age=System.nanoTime()-receivedNanos; return age>=0&&age<leaseNanos&&System.currentTimeMillis()<expiresAtMillis; }
        @Override public String toString(){return "Coin offer facts";}
    }

    /** Owner scope (user, session, device), compared before and after a request to detect account changes. */
    public static final class Identity {
        public final String userID, sessionID, deviceID;
        /**
         * Analytics compares all three fields with equals before and after its request.
         */
        public Identity(String userID,String sessionID,String deviceID){this.userID=userID;this.sessionID=sessionID;this.deviceID=deviceID;}
        @Override public String toString(){return "Coin owner scope";}
    }

    /** Parsed coin purchase result. */
    public static final class Result {
        public final String idempotencyKey, offerID, episodeID, contentVersionID, marketPublishVersionID, playbackRegion,
                coinPrice, playableUntil, entitlementID, spendID, coinsSpent, walletAvailableCoins, status, createdAt;
        public Result(String idempotencyKey,String offerID,String episodeID,String contentVersionID,String marketPublishVersionID,
                String playbackRegion,String coinPrice,String playableUntil,String entitlementID,String spendID,String coinsSpent,
                String walletAvailableCoins,String status,String createdAt) {
            this.idempotencyKey=idempotencyKey; this.offerID=offerID; this.episodeID=episodeID; this.contentVersionID=contentVersionID;
            this.marketPublishVersionID=marketPublishVersionID; this.playbackRegion=playbackRegion; this.coinPrice=coinPrice;
            this.playableUntil=playableUntil; this.entitlementID=entitlementID; this.spendID=spendID; this.coinsSpent=coinsSpent;
            this.walletAvailableCoins=walletAvailableCoins; this.status=status; this.createdAt=createdAt;
        }
        /**
         * Compares the fourteen fields in order; Arrays.equals treats two nulls in the same
         * position as equal.
         */
        public boolean same(Result o){return o!=null&&Arrays.equals(fields(),o.fields());}
        /**
         * Builds a new array on each call in a fixed order, so changing that order changes what
         * same compares.
         */
        public String[] fields(){return new String[]{idempotencyKey,offerID,episodeID,contentVersionID,marketPublishVersionID,
                playbackRegion,coinPrice,playableUntil,entitlementID,spendID,coinsSpent,walletAvailableCoins,status,createdAt};}
        /**
         * Fixed label that hides the purchase values.
         */
        @Override public String toString(){return "Coin purchase history";}
    }
}
