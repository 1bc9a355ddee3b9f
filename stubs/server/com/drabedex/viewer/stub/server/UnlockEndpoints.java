/*
 * Part of the viewer backend stand-in (see ViewerStubServer): unlocking a locked episode
 * (data.ViewerCoinUnlockClient, ViewerRewardClient, ViewerAnalyticsClient) — the coin offer
 * (COIN_REQUIRED with the member's balance from MoneyState, or PLAYABLE), the unlock that spends
 * the coins through MoneyState (too few: 422 10401) and its receipt, the rewarded-ad offer, and
 * the record of a shown paywall. A new account has no coins, so an unlock ends insufficient.
 */
package com.drabedex.viewer.stub.server;

import static com.drabedex.viewer.stub.server.GuestEndpoints.object;
import static com.drabedex.viewer.stub.server.GuestEndpoints.text;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class UnlockEndpoints {
    private UnlockEndpoints() {}

    private static final long OFFER_MS = 90_000L;
    private static final long PLAYABLE_MS = 7L * 24L * 60L * 60L * 1000L;
    private static final long RIGHTS_MS = 30L * 24L * 60L * 60L * 1000L;

    /** A coin offer as issued: whose, which episode, its price and hash, until when. */
    private static final class Offer {
        final String userId;
        final StubCatalog.Episode episode;
        final String sha256;
        final long expiresAt;
        final long playableUntil;
        volatile boolean shown;

        Offer(String userId, StubCatalog.Episode episode, String sha256, long expiresAt, long playableUntil) {
            this.userId = userId;
            this.episode = episode;
            this.sha256 = sha256;
            this.expiresAt = expiresAt;
            this.playableUntil = playableUntil;
        }
    }

    /** Offers by ID and unlock results by user and idempotency key (with the body they answer). */
    private static final Map<String, Offer> OFFERS = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject[]> UNLOCKS = new ConcurrentHashMap<>();

    static void register(Routes routes) {
        routes.post("/v1/viewer/coin_unlock/offer", UnlockEndpoints::coinOffer);
        routes.post("/v1/viewer/coin_unlock/unlock", UnlockEndpoints::unlock);
        routes.post("/v1/viewer/coin_unlock/receipt", call -> {
            JsonObject[] known = UNLOCKS.get(call.account().userId + "\n" + text(call.json(), "idempotency_key"));
            if (known == null || !known[0].equals(call.json())) {
                throw StubReply.refuse(404, 10432, "VIEWER_COIN_RECEIPT_NOT_FOUND");
            }
            return StubReply.ok(known[1].deepCopy());
        });
        routes.post("/v1/viewer/reward/offer", UnlockEndpoints::rewardOffer);
        routes.post("/v1/viewer/analytics/paywall/shown", call -> {
            StubState.Account account = call.account();
            JsonObject body = call.json();
            Offer offer = OFFERS.get(text(body, "offer_id"));
            if (offer == null || !offer.userId.equals(account.userId)
                    || !offer.episode.episodeId.equals(text(body, "episode_id"))
                    || !offer.sha256.equals(text(body, "offer_sha256"))) {
                throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            }
            boolean already;
            synchronized (offer) {
                already = offer.shown;
                offer.shown = true;
            }
            return StubReply.ok(object("kind", "PAYWALL_VISIBLE", "record_id", "ABF-" + text(body, "offer_id").substring(4),
                    "already_recorded", already, "recorded_at", StubReply.time(System.currentTimeMillis())));
        });
    }

    private static StubCatalog.Episode episode(StubCall call) {
        StubCatalog.Episode episode = call.state.catalog.episode(text(call.json(), "episode_id"));
        if (episode == null) throw StubReply.refuse(403, 10321, "CONTENT_REGION_UNAVAILABLE");
        return episode;
    }

    /** The fields every offer and result shares about the episode. */
    private static JsonObject episodeFields(StubCatalog.Episode episode) {
        return object("episode_id", episode.episodeId, "content_version_id", "cv_" + episode.episodeId,
                "market_publish_version_id", "mpv_" + episode.drama.marketCode + "_1",
                "playback_region", episode.drama.marketCode);
    }

    /** PLAYABLE when the member may watch already; otherwise COIN_REQUIRED at the episode's price. */
    private static StubReply coinOffer(StubCall call) {
        StubState.Account account = call.account();
        StubCatalog.Episode episode = episode(call);
        String entitlement = PlaybackState.of(call.state).entitlement(account.userId, episode);
        long now = System.currentTimeMillis();
        JsonObject data = episodeFields(episode);
        boolean playable = entitlement != null;
        String offerId = playable ? null : GuestState.id("COF");
        data.addProperty("state", playable ? "PLAYABLE" : "COIN_REQUIRED");
        data.addProperty("entitlement_type", playable ? entitlement : "NONE");
        data.addProperty("coin_price", playable ? "0" : Integer.toString(episode.coins));
        data.addProperty("wallet_available_coins", Long.toString(MoneyState.of(call.state).coins(account.userId)));
        data.addProperty("unrecovered_coin_debt", "0");
        data.addProperty("rights_expires_at", StubReply.time(now + RIGHTS_MS));
        data.addProperty("playable_until", StubReply.time(now + PLAYABLE_MS));
        data.addProperty("offer_expires_at", StubReply.time(now + OFFER_MS));
        data.addProperty("as_of", StubReply.time(now));
        String sha256 = playable ? null : GuestState.hash(data);
        data.addProperty("offer_id", offerId);
        data.addProperty("offer_sha256", sha256);
        if (!playable) OFFERS.put(offerId, new Offer(account.userId, episode, sha256, now + OFFER_MS, now + PLAYABLE_MS));
        return StubReply.ok(data);
    }

    /**
     * Spends the offer's price once per idempotency key: CHARGED, or ALREADY_ENTITLED when the
     * episode is unlocked already; too few coins is 422 10401 and nothing is written.
     */
    private static StubReply unlock(StubCall call) {
        StubState.Account account = call.account();
        JsonObject body = call.json();
        String key = account.userId + "\n" + text(body, "idempotency_key");
        synchronized (UNLOCKS) {
            JsonObject[] known = UNLOCKS.get(key);
            if (known != null) {
                if (!known[0].equals(body)) throw StubReply.refuse(409, 10433, "VIEWER_COIN_COMMAND_CONFLICT");
                return StubReply.ok(known[1].deepCopy());
            }
            Offer offer = OFFERS.get(text(body, "offer_id"));
            if (offer == null || !offer.userId.equals(account.userId)
                    || !offer.episode.episodeId.equals(text(body, "episode_id"))
                    || !offer.sha256.equals(text(body, "offer_sha256"))) {
                throw StubReply.refuse(409, 10430, "VIEWER_COIN_OFFER_CHANGED");
            }
            long now = System.currentTimeMillis();
            if (offer.expiresAt <= now) throw StubReply.refuse(409, 10431, "VIEWER_COIN_OFFER_EXPIRED");
            PlaybackState playback = PlaybackState.of(call.state);
            MoneyState money = MoneyState.of(call.state);
            boolean entitled = playback.entitlement(account.userId, offer.episode) != null;
            if (!entitled && !money.spendCoins(account.userId, offer.episode.coins, "EPISODE_UNLOCK",
                    offer.episode.episodeId)) {
                throw StubReply.refuse(422, 10401, "WALLET_INSUFFICIENT_COINS");
            }
            playback.unlock(account.userId, offer.episode.episodeId, "COIN_UNLOCK");
            JsonObject result = object("idempotency_key", text(body, "idempotency_key"), "offer_id", text(body, "offer_id"));
            episodeFields(offer.episode).entrySet().forEach(field -> result.add(field.getKey(), field.getValue()));
            result.addProperty("coin_price", Integer.toString(offer.episode.coins));
            result.addProperty("playable_until", StubReply.time(offer.playableUntil));
            result.addProperty("entitlement_id", StubState.id("ent"));
            result.addProperty("spend_id", entitled ? null : StubState.id("csp"));
            result.addProperty("coins_spent", entitled ? "0" : Integer.toString(offer.episode.coins));
            result.addProperty("wallet_available_coins", Long.toString(money.coins(account.userId)));
            result.addProperty("status", entitled ? "ALREADY_ENTITLED" : "CHARGED");
            result.addProperty("created_at", StubReply.time(now));
            UNLOCKS.put(key, new JsonObject[] {body.deepCopy(), result});
            return StubReply.ok(result.deepCopy());
        }
    }

    /** REWARD_AVAILABLE (an AdMob placement, 200 a day) for a locked episode; else PLAYABLE. */
    private static StubReply rewardOffer(StubCall call) {
        StubState.Account account = call.account();
        StubCatalog.Episode episode = episode(call);
        String entitlement = PlaybackState.of(call.state).entitlement(account.userId, episode);
        long now = System.currentTimeMillis();
        Instant day = Instant.ofEpochMilli(now).truncatedTo(ChronoUnit.DAYS);
        JsonObject data = episodeFields(episode);
        boolean playable = entitlement != null;
        data.addProperty("state", playable ? "PLAYABLE" : "REWARD_AVAILABLE");
        data.addProperty("entitlement_type", entitlement);
        data.addProperty("provider", playable ? null : "ADMOB");
        data.addProperty("placement_id", playable ? null : "episode_unlock_rewarded");
        data.add("opportunity_id", com.google.gson.JsonNull.INSTANCE);
        data.addProperty("daily_count", 0);
        data.addProperty("daily_limit", 200);
        data.addProperty("day_utc", day.atZone(ZoneOffset.UTC).toLocalDate().toString());
        data.addProperty("resets_at", StubReply.time(day.plus(1, ChronoUnit.DAYS).toEpochMilli()));
        data.addProperty("rights_expires_at", StubReply.time(now + RIGHTS_MS));
        data.addProperty("playable_until", StubReply.time(now + PLAYABLE_MS));
        data.addProperty("offer_expires_at", StubReply.time(now + OFFER_MS));
        data.addProperty("as_of", StubReply.time(now));
        data.addProperty("offer_id", playable ? null : GuestState.id("ROF"));
        data.addProperty("offer_sha256", playable ? null : GuestState.hash(data));
        return StubReply.ok(data);
    }
}
