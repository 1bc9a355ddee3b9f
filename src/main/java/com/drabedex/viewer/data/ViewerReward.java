/*
 * Parses server JSON replies about rewards into immutable value objects and can turn them back
 * into JSON. An Offer carries an expiry that is checked against both the wall clock and a
 * monotonic lease. A Command names the offer a client wants to claim. An Intent and an Outcome are
 * parsed replies, and a Receipt pairs them and serializes them under "intent" and "outcome".
 * Offer, Intent and Outcome each keep a private deep copy of their payload and return fresh
 * copies, so changing the caller's object or a returned one never changes their state.
 */
package com.drabedex.viewer.data;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

public final class ViewerReward {
    private ViewerReward() {
    }

    /**
     * Maps a JSON null to Java null and returns any other value as a string. The key must be
     * present, because Gson's get returns null for an absent key and the isJsonNull call then
     * throws NullPointerException. A nested object or array makes getAsString throw.
     */
    private static String readOptionalString(JsonObject payload, String key) {
        return payload.get(key).isJsonNull() ? null : payload.get(key).getAsString();
    }

    public static final class Offer {
        public final String offerID;
        public final String offerSHA256;
        public final String episodeID;
        public final String contentVersionID;
        public final String marketPublishVersionID;
        public final String playbackRegion;
        public final String state;
        public final String entitlementType;
        public final String provider;
        public final String placementID;
        public final String opportunityID;
        public final String dayUTC;
        public final String resetsAt;
        public final String rightsExpiresAt;
        public final String playableUntil;
        public final String offerExpiresAt;
        public final String asOf;
        public final int dailyCount;
        public final int dailyLimit;
        /**
         * Copy of the whole payload, including keys this class does not read, which json() returns
         * unchanged.
         */
        private final JsonObject wire;
        /**
         * Absolute expiry in epoch milliseconds, taken from the caller rather than parsed from
         * offerExpiresAt.
         */
        private final long expires;
        /**
         * Field initializers run before the constructor body, so this monotonic reading marks when
         * the offer was built.
         */
        private final long observed = System.nanoTime();
        /**
         * Remaining lifetime in nanoseconds as the server saw it when replying, counted from
         * observed.
         */
        private final long lease;

        public Offer(JsonObject payload, long expiresAtMillis, long replyServerMillis) {
            wire = payload.deepCopy();
            offerID = readOptionalString(payload, "offer_id");
            offerSHA256 = readOptionalString(payload, "offer_sha256");
            episodeID = readOptionalString(payload, "episode_id");
            contentVersionID = readOptionalString(payload, "content_version_id");
            marketPublishVersionID = readOptionalString(payload, "market_publish_version_id");
            playbackRegion = readOptionalString(payload, "playback_region");
            state = readOptionalString(payload, "state");
            entitlementType = readOptionalString(payload, "entitlement_type");
            provider = readOptionalString(payload, "provider");
            placementID = readOptionalString(payload, "placement_id");
            opportunityID = readOptionalString(payload, "opportunity_id");
            dayUTC = readOptionalString(payload, "day_utc");
            resetsAt = readOptionalString(payload, "resets_at");
            rightsExpiresAt = readOptionalString(payload, "rights_expires_at");
            playableUntil = readOptionalString(payload, "playable_until");
            offerExpiresAt = readOptionalString(payload, "offer_expires_at");
            asOf = readOptionalString(payload, "as_of");
            // Both counts are required numbers, so a missing key or a JSON null throws instead of
            // giving a default.
            dailyCount = payload.get("daily_count").getAsInt();
            dailyLimit = payload.get("daily_limit").getAsInt();
            expires = expiresAtMillis;
            // Subtracting the server's reply time instead of the device clock makes the lease
            // immune to device clock skew. For example, expiresAtMillis 1,000,060,000 and
            // replyServerMillis 1,000,000,000 give a 60-second lease. A negative difference gives
            // a negative lease, which fresh() can never satisfy.
            lease = TimeUnit.MILLISECONDS.toNanos(expiresAtMillis - replyServerMillis);
        }

        /**
         * Both tests must pass. The wall-clock test alone would accept a device clock that is set
         * behind, while the monotonic test ends the offer once the lease has run out since
         * construction. With the 60-second lease, a device clock five minutes slow still makes the
         * offer stale after 60 seconds.
         */
        public boolean fresh() {
            return System.currentTimeMillis() < expires && System.nanoTime() - observed < lease;
        }

        public JsonObject json() {
            return wire.deepCopy();
        }

        /**
         * Returns a fixed label, so logging an Offer prints none of its identifiers or hashes.
         */
        @Override
        public String toString() {
            return "Reward offer";
        }
    }

    public static final class Identity {
        public final String userID;
        public final String sessionID;
        public final String deviceID;

        public Identity(String userID, String sessionID, String deviceID) {
            this.userID = userID;
            this.sessionID = sessionID;
            this.deviceID = deviceID;
        }
    }

    public static final class Command {
        public final String episodeID;
        public final String offerID;
        public final String offerSHA256;
        public final String idempotencyKey;

        public Command(String episodeID, String offerID, String offerSHA256, String idempotencyKey) {
            this.episodeID = episodeID;
            this.offerID = offerID;
            this.offerSHA256 = offerSHA256;
            this.idempotencyKey = idempotencyKey;
        }

        /**
         * Compares field by field. A null other gives false, and a null field in other just
         * compares unequal. Every field of this command must be non-null, or equals throws
         * NullPointerException.
         */
        public boolean same(Command other) {
            return other != null
                    && episodeID.equals(other.episodeID)
                    && offerID.equals(other.offerID)
                    && offerSHA256.equals(other.offerSHA256)
                    && idempotencyKey.equals(other.idempotencyKey);
        }
    }

    public static final class Intent {
        public final String idempotencyKey;
        public final String intentID;
        public final String episodeID;
        public final String offerID;
        public final String offerSHA256;
        public final String provider;
        public final String placementID;
        public final String adUnitID;
        public final String customData;
        public final String issuedAt;
        public final String expiresAt;
        public final String playbackRegion;
        public final String contentVersionID;
        public final String marketPublishVersionID;

        private final JsonObject wire;

        public Intent(JsonObject payload) {
            wire = payload.deepCopy();
            idempotencyKey = readOptionalString(payload, "idempotency_key");
            intentID = readOptionalString(payload, "intent_id");
            episodeID = readOptionalString(payload, "episode_id");
            offerID = readOptionalString(payload, "offer_id");
            offerSHA256 = readOptionalString(payload, "offer_sha256");
            provider = readOptionalString(payload, "provider");
            placementID = readOptionalString(payload, "placement_id");
            adUnitID = readOptionalString(payload, "ad_unit_id");
            customData = readOptionalString(payload, "custom_data");
            issuedAt = readOptionalString(payload, "issued_at");
            expiresAt = readOptionalString(payload, "expires_at");
            playbackRegion = readOptionalString(payload, "playback_region");
            contentVersionID = readOptionalString(payload, "content_version_id");
            marketPublishVersionID = readOptionalString(payload, "market_publish_version_id");
        }

        public JsonObject json() {
            return wire.deepCopy();
        }

        /**
         * Uses Gson's structural equality on the full stored payloads, so two intents differ if
         * any key differs, even a key that no field here reads.
         */
        public boolean same(Intent other) {
            return other != null && wire.equals(other.wire);
        }

        /**
         * Any exception while parsing, such as a null or malformed expiresAt, makes the intent
         * count as expired instead of reaching the caller.
         */
        public boolean unexpired() {
            try {
                return ViewerRewardClient.utc(expiresAt, true) > System.currentTimeMillis();
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Fixed label that keeps intent IDs and custom data out of log output.
         */
        @Override
        public String toString() {
            return "Server Reward intent";
        }
    }

    public static final class Outcome {
        public final String state;
        public final String rewardID;
        public final String opportunityID;
        public final String playbackSessionID;
        public final String coinsRefunded;
        public final String compensatedSpendID;
        public final String verifiedAt;
        public final String consumedAt;
        public final String asOf;
        /**
         * Boxed so that a JSON null can be kept as null, although the key itself must still be
         * present.
         */
        public final Integer dailyCount;
        public final NetCompensation netCompensation;

        private final JsonObject wire;

        public Outcome(JsonObject payload) {
            wire = payload.deepCopy();
            state = readOptionalString(payload, "state");
            rewardID = readOptionalString(payload, "reward_id");
            opportunityID = readOptionalString(payload, "opportunity_id");
            playbackSessionID = readOptionalString(payload, "playback_session_id");
            coinsRefunded = readOptionalString(payload, "coins_refunded");
            compensatedSpendID = readOptionalString(payload, "compensated_spend_id");
            verifiedAt = readOptionalString(payload, "verified_at");
            consumedAt = readOptionalString(payload, "consumed_at");
            asOf = readOptionalString(payload, "as_of");
            dailyCount = payload.get("daily_count").isJsonNull() ? null : payload.get("daily_count").getAsInt();
            // Only an absent key gives null. A key that is present must hold an object, because
            // getAsJsonObject on a JSON null throws.
            netCompensation = payload.has("net_compensation")
                    ? new NetCompensation(payload.getAsJsonObject("net_compensation"))
                    : null;
        }

        public JsonObject json() {
            return wire.deepCopy();
        }
    }

    public static final class NetCompensation {
        public final String debtCleared;
        public final String coinsRestored;
        public final String alreadyRecovered;

        /**
         * Private, so only code inside ViewerReward can build one, and here that is Outcome's
         * constructor alone.
         */
        private NetCompensation(JsonObject payload) {
            debtCleared = readOptionalString(payload, "debt_cleared");
            // The field name drops the "new_source" prefix of its key.
            coinsRestored = readOptionalString(payload, "new_source_coins_restored");
            alreadyRecovered = readOptionalString(payload, "already_recovered");
        }
    }

    public static final class Receipt {
        public final Intent intent;
        public final Outcome outcome;

        public Receipt(Intent intent, Outcome outcome) {
            this.intent = intent;
            this.outcome = outcome;
        }

        /**
         * Builds a new object from copies of both parts, so changing the result affects neither
         * part. Both intent and outcome must be non-null.
         */
        public JsonObject json() {
            JsonObject payload = new JsonObject();
            payload.add("intent", intent.json());
            payload.add("outcome", outcome.json());
            return payload;
        }
    }
}
