/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the wallet workspace's reads,
 * /v1/viewer/wallet-assets/{current,history} (balances and ledgers from MoneyState) and
 * /v1/viewer/refund-history/{query,detail} (the verified purchases and their refunds: none here,
 * because no purchase is ever seen paid).
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HexFormat;
import java.util.List;

final class WalletEndpoints {
    private static final int PAGE = 20;

    private WalletEndpoints() {}

    static void register(Routes routes) {
        routes.post("/v1/viewer/wallet-assets/current", call -> StubReply.ok(current(call)));
        routes.post("/v1/viewer/wallet-assets/history", call -> StubReply.ok(history(call)));
        routes.post("/v1/viewer/refund-history/query", call -> {
            call.account();
            JsonObject data = new JsonObject();
            data.add("items", new JsonArray());
            data.add("next_cursor", JsonNull.INSTANCE);
            data.addProperty("as_of", StubReply.time(System.currentTimeMillis()));
            return StubReply.ok(data);
        });
        // The list is always empty, so no transaction id the client may send is known.
        routes.post("/v1/viewer/refund-history/detail", call -> {
            call.account();
            throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        });
    }

    /** The scope kind the body names, if this account may read it; else 400. */
    private static String scope(StubCall call) {
        JsonObject body = call.json();
        JsonObject scope = body.has("scope") && body.get("scope").isJsonObject() ? body.getAsJsonObject("scope") : null;
        String kind = scope == null || !scope.has("kind") ? "" : scope.get("kind").getAsString();
        boolean allowed = "VIEWER".equals(kind) || List.of("CREATOR", "PROMOTER").contains(kind)
                && call.account().roles.contains(kind);
        if (!allowed || !scope.has("workspace_id") || !scope.get("workspace_id").isJsonNull()) {
            throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        }
        return kind;
    }

    private static JsonObject head(StubCall call, String kind, String digest) {
        StubState.Session session = call.session();
        JsonObject data = new JsonObject();
        JsonObject scope = new JsonObject();
        scope.addProperty("kind", kind);
        scope.add("workspace_id", JsonNull.INSTANCE);
        data.add("scope", scope);
        data.addProperty("user_id", session.account.userId);
        data.addProperty("session_id", session.sessionId);
        data.addProperty("source_sha256", HexFormat.of().formatHex(StubState.sha256(digest)));
        return data;
    }

    private static JsonObject current(StubCall call) {
        String kind = scope(call);
        String user = call.account().userId;
        MoneyState money = MoneyState.of(call.state);
        long coins = money.coins(user), points = money.points(user), now = System.currentTimeMillis();
        JsonObject data = head(call, kind, user + "/" + coins + "/" + points);
        data.add("coins", asset("COINS", "USER", user, "COIN", coins));
        data.add("points", asset("POINTS", "USER", user, "POINT", points));
        boolean viewer = "VIEWER".equals(kind);
        data.add("creator_credits", viewer ? JsonNull.INSTANCE : asset("CREATOR_CREDITS", kind, user, "CREDIT", 0));
        data.addProperty("unrecovered_coin_debt", "0");
        data.add("earnings", viewer ? JsonNull.INSTANCE : new JsonArray());
        data.add("recoverable_usd_cents", viewer ? JsonNull.INSTANCE : new JsonPrimitive("0"));
        JsonObject vip = new JsonObject();
        vip.addProperty("as_of", StubReply.time(now));
        vip.add("current_period", JsonNull.INSTANCE);
        vip.add("current_subscription", JsonNull.INSTANCE);
        data.add("vip", vip);
        data.addProperty("valid_until", StubReply.time(now + 60_000L));
        data.addProperty("as_of", StubReply.time(now));
        return data;
    }

    private static JsonObject asset(String asset, String ownerType, String owner, String unit, long balance) {
        JsonObject value = new JsonObject();
        value.addProperty("asset", asset);
        value.addProperty("owner_type", ownerType);
        value.addProperty("owner_id", owner);
        value.addProperty("unit", unit);
        value.addProperty("balance", Long.toString(balance));
        return value;
    }

    /** One page of a ledger, oldest first, after the cursor's entry ("wlt1.<entry id>"). */
    private static JsonObject history(StubCall call) {
        String kind = scope(call);
        JsonObject body = call.json();
        String asset = body.get("asset").getAsString();
        String cursor = body.get("cursor").isJsonNull() ? null : body.get("cursor").getAsString();
        if (cursor != null && !cursor.matches("wlt1\\.[1-9][0-9]{0,18}")) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        long after = cursor == null ? 0 : Long.parseLong(cursor.substring(5));
        String user = call.account().userId;
        MoneyState money = MoneyState.of(call.state);
        String unit = "COINS".equals(asset) ? "COIN" : "POINTS".equals(asset) ? "POINT"
                : "CREATOR_CREDITS".equals(asset) ? "CREDIT" : "USD_CENT";
        JsonArray items = new JsonArray();
        boolean more = false;
        synchronized (money) {
            MoneyState.Wallet wallet = money.wallet(user);
            // Creator credits and earnings have no ledger for viewers here.
            List<MoneyState.Entry> ledger = "VIEWER".equals(kind) && "COINS".equals(asset) ? wallet.coins
                    : "VIEWER".equals(kind) && "POINTS".equals(asset) ? wallet.points : List.of();
            for (MoneyState.Entry entry : ledger) {
                if (entry.id <= after) continue;
                if (items.size() == PAGE) {
                    more = true;
                    break;
                }
                JsonObject item = new JsonObject();
                item.addProperty("entry_id", Long.toString(entry.id));
                item.addProperty("entry_type", entry.type);
                item.addProperty("delta", Long.toString(entry.delta));
                item.addProperty("unit", unit);
                item.add("state", JsonNull.INSTANCE);
                item.addProperty("source_type", entry.sourceType);
                item.addProperty("source_id", entry.sourceId);
                item.addProperty("expires_at", entry.expiresAt == null ? null : StubReply.time(entry.expiresAt));
                item.addProperty("created_at", StubReply.time(entry.createdAt));
                items.add(item);
            }
        }
        long now = System.currentTimeMillis();
        JsonObject data = head(call, kind, user + "/" + asset + "/" + after + "/" + items.size());
        data.addProperty("asset", asset);
        data.add("items", items);
        data.add("next_cursor", more ? new JsonPrimitive("wlt1."
                + items.get(PAGE - 1).getAsJsonObject().get("entry_id").getAsString()) : JsonNull.INSTANCE);
        data.addProperty("as_of", StubReply.time(now));
        data.addProperty("valid_until", StubReply.time(now + 60_000L));
        return data;
    }
}
