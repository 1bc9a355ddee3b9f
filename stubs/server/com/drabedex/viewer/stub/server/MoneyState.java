/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the money state of every account,
 * one coin and points ledger for all areas (coins start at zero and change only through the app's
 * own flows), the points claims and receipts, and the store's checkouts. No purchase is ever seen
 * paid here, so nothing grants paid coins or VIP.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class MoneyState {
    /** Entry ids of both ledgers, rising; the points page pages them backwards, the wallet forwards. */
    private final AtomicLong entries = new AtomicLong(1000);
    private final Map<String, Wallet> wallets = new HashMap<>();

    public static MoneyState of(StubState state) {
        return state.area(MoneyState.class, MoneyState::new);
    }

    /** One ledger line: a coin or points movement. */
    public static final class Entry {
        public final long id;
        public final String type;
        public final long delta;
        public final String sourceType;
        public final String sourceId;
        public final Long expiresAt;
        public final long createdAt;

        Entry(long id, String type, long delta, String sourceType, String sourceId, Long expiresAt, long createdAt) {
            this.id = id;
            this.type = type;
            this.delta = delta;
            this.sourceType = sourceType;
            this.sourceId = sourceId;
            this.expiresAt = expiresAt;
            this.createdAt = createdAt;
        }
    }

    /** A granted lot of points: what is left of it and when it expires (null: never). */
    static final class Lot {
        long remaining;
        final Long expiresAt;

        Lot(long remaining, Long expiresAt) {
            this.remaining = remaining;
            this.expiresAt = expiresAt;
        }

        boolean expired(long now) {
            return expiresAt != null && expiresAt <= now;
        }
    }

    /** Everything one account holds; guarded by the MoneyState lock. */
    static final class Wallet {
        final List<Entry> coins = new ArrayList<>();
        final List<Entry> points = new ArrayList<>();
        final List<Lot> lots = new ArrayList<>();
        /** task version id + period key of each claimed task. */
        final List<String> claims = new ArrayList<>();
        /** Points commands by idempotency key: the command's hash, and the delivery sent. */
        final Map<String, String> pointsHashes = new HashMap<>();
        final Map<String, JsonObject> pointsReceipts = new HashMap<>();
        /** Store commands by operation:idempotency key: the request hash, and the checkout sent. */
        final Map<String, String> storeHashes = new HashMap<>();
        final Map<String, JsonObject> checkouts = new HashMap<>();
        /** The obfuscated account id the store binds this account's purchases to. */
        final String storeAccount = UUID.randomUUID().toString();
    }

    synchronized Wallet wallet(String userId) {
        return wallets.computeIfAbsent(userId, ignored -> new Wallet());
    }

    public synchronized long coins(String userId) {
        long sum = 0;
        for (Entry entry : wallet(userId).coins) sum += entry.delta;
        return sum;
    }

    /** Points not yet expired (the spendable balance). */
    public synchronized long points(String userId) {
        return available(wallet(userId), System.currentTimeMillis());
    }

    /** Adds coins (a grant the server has seen happen); returns the ledger entry. */
    public synchronized Entry addCoins(String userId, long amount, String entryType, String sourceType,
            String sourceId, Long expiresAt) {
        Entry entry = new Entry(entries.incrementAndGet(), entryType, amount, sourceType, sourceId, expiresAt,
                System.currentTimeMillis());
        wallet(userId).coins.add(entry);
        return entry;
    }

    /** Spends coins if the balance covers them; false (and nothing written) when it does not. */
    public synchronized boolean spendCoins(String userId, long amount, String entryType, String sourceId) {
        if (amount <= 0 || coins(userId) < amount) return false;
        wallet(userId).coins.add(new Entry(entries.incrementAndGet(), entryType, -amount, "COIN_UNLOCK",
                sourceId, null, System.currentTimeMillis()));
        return true;
    }

    /** Writes a points ledger entry; a positive delta is a new lot. */
    synchronized Entry addPoints(Wallet wallet, String kind, long delta, String sourceType, Long expiresAt) {
        long now = System.currentTimeMillis();
        Entry entry = new Entry(entries.incrementAndGet(), kind, delta, sourceType, null, expiresAt, now);
        wallet.points.add(entry);
        if (delta > 0) wallet.lots.add(new Lot(delta, expiresAt));
        return entry;
    }

    /** Takes points from the oldest unexpired lots; the caller has checked the balance. */
    static void spend(Wallet wallet, long amount, long now) {
        for (Lot lot : wallet.lots) {
            if (lot.expired(now)) continue;
            long taken = Math.min(amount, lot.remaining);
            lot.remaining -= taken;
            amount -= taken;
        }
    }

    /** Clears every expired lot; returns the points that were left in them. */
    static long expire(Wallet wallet, long now) {
        long expired = 0;
        for (Lot lot : wallet.lots) {
            if (lot.expired(now)) {
                expired += lot.remaining;
                lot.remaining = 0;
            }
        }
        return expired;
    }

    static long available(Wallet wallet, long now) {
        long sum = 0;
        for (Lot lot : wallet.lots) if (!lot.expired(now)) sum += lot.remaining;
        return sum;
    }

    /** Points left in expired lots that no EXPIRE command has recorded yet. */
    static long expiredPending(Wallet wallet, long now) {
        long sum = 0;
        for (Lot lot : wallet.lots) if (lot.expired(now)) sum += lot.remaining;
        return sum;
    }
}
