/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the signed-in member's own records —
 * wallet balance (from MoneyState's ledger), VIP subscription record, and the profile with its
 * display name, read and edited under a revision.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers five POST routes that read the caller's account. A profile update checks the display
 * name and the expected revision while holding the Profiles lock, and it bumps the user's revision
 * and save time only when the name really changes.
 */
final class MemberEndpoints {
    private MemberEndpoints() {}

    /** Saves of the display name: revision count and the time of the last save, by user id. */
    static final class Profiles {
        final Map<String, long[]> edits = new ConcurrentHashMap<>();
    }

    static void register(Routes routes) {
        routes.post("/v1/viewer/wallet/query", call -> {
            StubState.Account account = call.account();
            MoneyState money = MoneyState.of(call.state);
            JsonObject data = new JsonObject();
            data.addProperty("available_coins", money.coins(account.userId));
            data.addProperty("unrecovered_coin_debt", 0);
            data.addProperty("points", money.points(account.userId));
            return StubReply.ok(data);
        });
        routes.post("/v1/viewer/vip/subscription/query", call -> {
            call.account();
            // VIP is bought only through the store, which answers unpaid here: no period is
            // recorded and no subscription is current.
            JsonObject data = new JsonObject();
            data.addProperty("as_of", StubReply.time(System.currentTimeMillis()));
            data.add("current_period", JsonNull.INSTANCE);
            data.add("current_subscription", JsonNull.INSTANCE);
            return StubReply.ok(data);
        });
        routes.post("/v1/account/profile/query", call -> {
            StubState.Account account = call.account();
            JsonObject data = new JsonObject();
            data.addProperty("user_id", account.userId);
            data.add("display_name", name(account));
            data.addProperty("as_of", StubReply.time(System.currentTimeMillis()));
            return StubReply.ok(data);
        });
        routes.post("/v1/account/profile/edit/query", call -> StubReply.ok(edit(call, call.account(), null)));
        routes.post("/v1/account/profile/update", call -> {
            StubState.Account account = call.account();
            JsonObject body = call.json();
            JsonElement expected = body.get("expected_revision");
            String name = ViewerAuthEndpoints.text(body, "display_name");
            if (expected == null || !expected.isJsonPrimitive() || !expected.getAsJsonPrimitive().isNumber()
                    || name.isEmpty() || !name.equals(name.strip()) || name.codePointCount(0, name.length()) > 120
                    || name.codePoints().anyMatch(c -> Character.isISOControl(c) || Character.getType(c) == Character.FORMAT)) {
                throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            }
            Profiles profiles = call.state.area(Profiles.class, Profiles::new);
            synchronized (profiles) {
                long[] edit = profiles.edits.computeIfAbsent(account.userId, ignored -> new long[] {0L, 0L});
                if (expected.getAsLong() != edit[0]) throw StubReply.refuse(409, 10003, "PROFILE_REVISION_CONFLICT");
                boolean changed = !name.equals(account.displayName);
                if (changed) {
                    account.displayName = name;
                    edit[0]++;
                    edit[1] = System.currentTimeMillis();
                }
                return StubReply.ok(edit(call, account, changed));
            }
        });
    }

    private static JsonElement name(StubState.Account account) {
        return account.displayName == null ? JsonNull.INSTANCE : new JsonPrimitive(account.displayName);
    }

    private static JsonObject edit(StubCall call, StubState.Account account, Boolean changed) {
        long[] edit = call.state.area(Profiles.class, Profiles::new).edits.getOrDefault(account.userId, new long[] {0L, 0L});
        JsonObject data = new JsonObject();
        data.addProperty("user_id", account.userId);
        data.add("display_name", name(account));
        data.addProperty("revision", edit[0]);
        data.add("updated_at", edit[0] == 0 ? JsonNull.INSTANCE : new JsonPrimitive(StubReply.time(edit[1])));
        data.addProperty("as_of", StubReply.time(System.currentTimeMillis()));
        if (changed != null) data.addProperty("changed", changed);
        return data;
    }
}
