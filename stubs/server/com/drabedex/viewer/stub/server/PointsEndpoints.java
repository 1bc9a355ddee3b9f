/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the viewer points API
 * (/v1/viewer/points/{snapshot,command,receipt}) over MoneyState: one published policy with a daily
 * check-in, a watch and a profile task and one exchange of points for promo coins; claims,
 * exchanges and expiries are written to the account's ledger and answered with receipts.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves three points routes: snapshot reports the wallet's balance, the tasks from the fixed
 * TASKS table with progress and state, the exchanges from EXCHANGES, and up to 50 ledger entries
 * newest first, paged by before_id. Command and receipt share one path. It checks the command's
 * shape, then, under the MoneyState lock, looks up the idempotency key's stored body hash: a
 * different hash gives 409 and the same hash replays the stored receipt. For an unseen key, a
 * receipt request gives 404, while a command applies CLAIM, EXCHANGE or EXPIRE to the wallet and
 * stores its receipt. Task state is recomputed from the wallet's claims and the watch history on
 * each call, and a claim goes through only when task() reports the task as claimable.
 */
final class PointsEndpoints {
    static final String POLICY = "ppv_2026_01";
    private static final String PUBLICATION = "ppp_2026_01";
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    /** task version, type, points, required, expire after days */
    private static final Object[][] TASKS = {
            {"ptv_check_in_v1", "CHECK_IN", 10L, 1L, 30},
            {"ptv_watch_v1", "WATCH", 20L, 3L, 30},
            {"ptv_profile_v1", "PROFILE", 15L, 1L, null},
    };
    /** exchange code, points, promo coins, promo coins expire after days */
    private static final Object[][] EXCHANGES = {{"pex_100_points", 100L, 10L, 30}};
    private static final List<String> OPERATIONS = List.of("CLAIM", "EXCHANGE", "EXPIRE");

    private PointsEndpoints() {}

    static void register(Routes routes) {
        routes.post("/v1/viewer/points/snapshot", PointsEndpoints::snapshot);
        routes.post("/v1/viewer/points/command", call -> command(call, false));
        routes.post("/v1/viewer/points/receipt", call -> command(call, true));
    }

    private static StubReply snapshot(StubCall call) {
        String user = call.account().userId;
        JsonObject body = call.json();
        if (body.size() != 1 || !body.has("before_id")) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        long before = body.get("before_id").isJsonNull() ? Long.MAX_VALUE : Long.parseLong(body.get("before_id").getAsString());
        MoneyState money = MoneyState.of(call.state);
        long now = System.currentTimeMillis();
        JsonObject data = new JsonObject();
        synchronized (money) {
            MoneyState.Wallet wallet = money.wallet(user);
            long available = MoneyState.available(wallet, now), pending = MoneyState.expiredPending(wallet, now);
            data.addProperty("status", "PUBLISHED");
            JsonObject policy = new JsonObject();
            policy.addProperty("version_id", POLICY);
            policy.addProperty("publication_id", PUBLICATION);
            policy.addProperty("payload_sha256", HexFormat.of().formatHex(StubState.sha256(POLICY + PUBLICATION)));
            policy.addProperty("effective_from", "2026-01-01T00:00:00.000Z");
            policy.addProperty("effective_to", "2099-01-01T00:00:00.000Z");
            data.add("policy", policy);
            data.addProperty("balance", Long.toString(available + pending));
            data.addProperty("available", Long.toString(available));
            data.addProperty("expired_pending", Long.toString(pending));
            JsonArray tasks = new JsonArray();
            for (Object[] row : TASKS) tasks.add(task(row, wallet, now, watched(call.state, user)));
            data.add("tasks", tasks);
            JsonArray exchanges = new JsonArray();
            for (Object[] row : EXCHANGES) {
                JsonObject exchange = new JsonObject();
                exchange.addProperty("code", (String) row[0]);
                exchange.addProperty("points", row[1].toString());
                exchange.addProperty("promo_coins", row[2].toString());
                exchange.addProperty("promo_coins_expire_after_days", (Integer) row[3]);
                exchanges.add(exchange);
            }
            data.add("exchanges", exchanges);
            JsonArray ledger = new JsonArray();
            for (int i = wallet.points.size() - 1; i >= 0 && ledger.size() < 50; i--) {
                MoneyState.Entry entry = wallet.points.get(i);
                if (entry.id >= before) continue;
                JsonObject line = new JsonObject();
                line.addProperty("entry_id", Long.toString(entry.id));
                line.addProperty("kind", entry.type);
                line.addProperty("delta", Long.toString(entry.delta));
                line.addProperty("source_type", entry.sourceType);
                line.addProperty("recorded_at", StubReply.time(entry.createdAt));
                line.addProperty("expires_at", entry.expiresAt == null ? null : StubReply.time(entry.expiresAt));
                ledger.add(line);
            }
            data.add("ledger", ledger);
            data.add("next_before_id", ledger.size() == 50
                    ? ledger.get(49).getAsJsonObject().get("entry_id") : JsonNull.INSTANCE);
        }
        data.addProperty("as_of", StubReply.time(now));
        data.addProperty("valid_until", StubReply.time(now + 60_000L));
        return StubReply.ok(data);
    }

    private static JsonObject task(Object[] row, MoneyState.Wallet wallet, long now, long watched) {
        String type = (String) row[1];
        String period = "CHECK_IN".equals(type) ? periodKey(now) : "all";
        boolean claimed = wallet.claims.contains(row[0] + "/" + period);
        long required = (Long) row[3];
        // Check-in is done by asking; watching counts the episodes the account played (the watch
        // history); the stand-in records no profile edits, so that task stays in progress.
        long progress = claimed || "CHECK_IN".equals(type) ? required
                : "WATCH".equals(type) ? Math.min(watched, required) : 0;
        JsonObject task = new JsonObject();
        task.addProperty("task_version_id", (String) row[0]);
        task.addProperty("task_type", type);
        task.addProperty("definition_sha256", HexFormat.of().formatHex(StubState.sha256((String) row[0])));
        task.addProperty("period_key", period);
        task.addProperty("points", row[2].toString());
        task.addProperty("progress", Long.toString(progress));
        task.addProperty("required", Long.toString(required));
        task.addProperty("state", claimed ? "CLAIMED" : "CHECK_IN".equals(type) ? "CHECK_IN_AVAILABLE"
                : progress == required ? "CLAIMABLE" : "IN_PROGRESS");
        task.addProperty("expire_after_days", (Integer) row[4]);
        return task;
    }

    /** Episodes the account has played, from the watch history. */
    private static long watched(StubState state, String user) {
        Map<String, Long> played = AccountState.of(state).plays.get(user);
        return played == null ? 0 : played.size();
    }

    private static String periodKey(long now) {
        return Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC).toLocalDate().toString();
    }

    /** A command, or (receipt) the delivery of one already applied. */
    private static StubReply command(StubCall call, boolean receipt) {
        String user = call.account().userId;
        JsonObject command = call.json();
        String operation = valid(command);
        String key = command.get("idempotency_key").getAsString();
        String hash = HexFormat.of().formatHex(StubState.sha256(call.body));
        MoneyState money = MoneyState.of(call.state);
        synchronized (money) {
            MoneyState.Wallet wallet = money.wallet(user);
            String seen = wallet.pointsHashes.get(key);
            if (seen != null && !seen.equals(hash)) throw StubReply.refuse(409, 10461, "POINTS_COMMAND_CONFLICT");
            if (seen != null) return StubReply.ok(delivery(wallet.pointsReceipts.get(key)));
            if (receipt) throw StubReply.refuse(404, 10462, "POINTS_RECEIPT_NOT_FOUND");
            long now = System.currentTimeMillis();
            long granted = 0, spent = 0, expired = 0, coins = 0;
            String claim = null, lot = null;
            if ("EXPIRE".equals(operation)) {
                expired = MoneyState.expire(wallet, now);
                if (expired > 0) money.addPoints(wallet, "EXPIRE", -expired, "EXPIRY", null);
            } else {
                if (!POLICY.equals(command.get("policy_version_id").getAsString())) {
                    throw StubReply.refuse(409, 10461, "POINTS_COMMAND_CONFLICT");
                }
                if ("CLAIM".equals(operation)) {
                    Object[] row = row(TASKS, command.get("task_version_id").getAsString());
                    JsonObject task = row == null ? null : task(row, wallet, now, watched(call.state, user));
                    if (task == null || !List.of("CHECK_IN_AVAILABLE", "CLAIMABLE").contains(task.get("state").getAsString())) {
                        throw StubReply.refuse(409, 10463, "POINTS_TASK_NOT_CLAIMABLE");
                    }
                    granted = (Long) row[2];
                    Long expires = row[4] == null ? null : now + (Integer) row[4] * DAY_MS;
                    money.addPoints(wallet, "TASK_CLAIM", granted, (String) row[1], expires);
                    wallet.claims.add(row[0] + "/" + task.get("period_key").getAsString());
                    claim = StubState.id("pcl");
                } else {
                    Object[] row = row(EXCHANGES, command.get("exchange_code").getAsString());
                    if (row == null) throw StubReply.refuse(409, 10461, "POINTS_COMMAND_CONFLICT");
                    spent = (Long) row[1];
                    if (MoneyState.available(wallet, now) < spent) throw StubReply.refuse(409, 10464, "POINTS_INSUFFICIENT");
                    MoneyState.spend(wallet, spent, now);
                    money.addPoints(wallet, "EXCHANGE", -spent, "PROMO_COINS", null);
                    coins = (Long) row[2];
                    lot = "PCL-" + UUID.randomUUID().toString().replace("-", "");
                    money.addCoins(user, coins, "POINTS_EXCHANGE", "POINTS", lot, now + (Integer) row[3] * DAY_MS);
                }
            }
            JsonObject sent = new JsonObject();
            sent.addProperty("receipt_id", "PPR-" + UUID.randomUUID().toString().replace("-", ""));
            sent.add("command", command);
            sent.addProperty("command_sha256", hash);
            sent.addProperty("owner_id", user);
            sent.addProperty("points_granted", Long.toString(granted));
            sent.addProperty("points_spent", Long.toString(spent));
            sent.addProperty("points_expired", Long.toString(expired));
            sent.addProperty("balance_after", Long.toString(MoneyState.available(wallet, now)
                    + MoneyState.expiredPending(wallet, now)));
            sent.addProperty("claim_id", claim);
            sent.addProperty("promo_coin_lot_id", lot);
            sent.addProperty("promo_coins", Long.toString(coins));
            sent.addProperty("recorded_at", StubReply.time(now));
            wallet.pointsHashes.put(key, hash);
            wallet.pointsReceipts.put(key, sent);
            return StubReply.ok(delivery(sent));
        }
    }

    private static JsonObject delivery(JsonObject receipt) {
        long now = System.currentTimeMillis();
        JsonObject data = new JsonObject();
        data.add("receipt", receipt.deepCopy());
        data.addProperty("as_of", StubReply.time(now));
        data.addProperty("valid_until", StubReply.time(now + 60_000L));
        return data;
    }

    /** The command's shape as the points API defines it; its operation, or 400. */
    private static String valid(JsonObject command) {
        boolean shape = command.size() == 5;
        for (String name : new String[] {"operation", "task_version_id", "exchange_code", "policy_version_id",
                "idempotency_key"}) {
            shape &= command.has(name);
        }
        String operation = shape && command.get("operation").isJsonPrimitive() ? command.get("operation").getAsString() : "";
        boolean task = shape && !command.get("task_version_id").isJsonNull();
        boolean exchange = shape && !command.get("exchange_code").isJsonNull();
        boolean policy = shape && !command.get("policy_version_id").isJsonNull();
        shape &= OPERATIONS.contains(operation)
                && command.get("idempotency_key").getAsString().matches("PIK-[0-9a-f]{32}")
                && ("CLAIM".equals(operation) ? task && !exchange && policy
                : "EXCHANGE".equals(operation) ? !task && exchange && policy : !task && !exchange && !policy);
        if (!shape) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        return operation;
    }

    private static Object[] row(Object[][] table, String id) {
        for (Object[] row : table) if (row[0].equals(id)) return row;
        return null;
    }
}
