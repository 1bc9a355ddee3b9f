/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the Google Play store API,
 * /v1/viewer/store/{catalog,checkout,verify,restore,receipt}. The catalog is the data file's coin
 * pack and monthly VIP (store ids as the billing stand-in lists them); checkouts are real and
 * journaled per idempotency key. The stand-in cannot ask Google Play about a purchase token, so it
 * never sees a payment: VERIFY and RESTORE are refused as an invalid store transaction and grant
 * nothing.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.HexFormat;
import java.util.UUID;

final class StoreEndpoints {
    /** The app this store configuration is for, and its Play environment. */
    private static final String NAMESPACE = "com.drabedex.viewer";
    private static final String ENVIRONMENT = "SANDBOX";
    private static final long CHECKOUT_MS = 120_000L;

    private StoreEndpoints() {}

    static void register(Routes routes) {
        routes.post("/v1/viewer/store/catalog", call -> {
            call.account();
            catalogVersion(call);
            exact(call.json(), "store");
            if (!"GOOGLE".equals(call.json().get("store").getAsString())) throw invalid();
            long now = System.currentTimeMillis();
            JsonObject data = new JsonObject();
            data.addProperty("store", "GOOGLE");
            data.addProperty("provider_app_namespace", NAMESPACE);
            data.addProperty("provider_environment", ENVIRONMENT);
            data.add("products", products(call.state));
            // No VIP is ever paid here, so none is active.
            data.add("active_vip", JsonNull.INSTANCE);
            data.addProperty("as_of", StubReply.time(now));
            return StubReply.ok(data);
        });
        routes.post("/v1/viewer/store/checkout", StoreEndpoints::checkout);
        routes.post("/v1/viewer/store/verify", call -> {
            call.account();
            exact(call.json(), "checkout_id", "idempotency_key", "transaction_evidence", "request_checkout_sha256");
            throw StubReply.refuse(422, 10501, "STORE_TRANSACTION_INVALID");
        });
        routes.post("/v1/viewer/store/restore", call -> {
            call.account();
            exact(call.json(), "store", "idempotency_key", "transaction_evidence");
            throw StubReply.refuse(422, 10501, "STORE_TRANSACTION_INVALID");
        });
        routes.post("/v1/viewer/store/receipt", StoreEndpoints::receipt);
    }

    private static JsonArray products(StubState state) {
        JsonArray products = new JsonArray();
        for (JsonElement pack : state.catalog.json.getAsJsonArray("coin_packs")) {
            JsonObject value = pack.getAsJsonObject();
            long coins = value.get("coins").getAsLong() + value.get("bonus_coins").getAsLong();
            products.add(product(value.get("product_id").getAsString(), "COINS", Long.toString(coins), null));
        }
        JsonObject vip = state.catalog.json.getAsJsonObject("vip");
        products.add(product(vip.get("product_id").getAsString(), "VIP", "0", vip.get("period").getAsString()));
        return products;
    }

    private static JsonObject product(String id, String type, String coins, String period) {
        JsonObject product = new JsonObject();
        product.addProperty("product_code", id);
        product.addProperty("store_product_id", id);
        product.addProperty("product_type", type);
        product.add("market_code", JsonNull.INSTANCE);
        product.addProperty("total_coins", coins);
        product.addProperty("subscription_period", period);
        return product;
    }

    private static StubReply checkout(StubCall call) {
        String user = call.account().userId;
        catalogVersion(call);
        JsonObject body = call.json();
        exact(body, "store", "product_code", "store_product_id", "idempotency_key");
        String key = body.get("idempotency_key").getAsString();
        if (!"GOOGLE".equals(body.get("store").getAsString()) || !key.matches("SIK-[0-9a-f]{32}")) throw invalid();
        JsonObject product = null;
        for (JsonElement value : products(call.state)) {
            if (value.getAsJsonObject().get("product_code").getAsString().equals(body.get("product_code").getAsString())) {
                product = value.getAsJsonObject();
            }
        }
        if (product == null || !product.get("store_product_id").equals(body.get("store_product_id"))) {
            throw StubReply.refuse(422, 10503, "PRODUCT_NOT_FOUND");
        }
        String hash = hash(call.body);
        MoneyState money = MoneyState.of(call.state);
        synchronized (money) {
            MoneyState.Wallet wallet = money.wallet(user);
            String seen = wallet.storeHashes.get("CHECKOUT:" + key);
            if (seen != null && !seen.equals(hash)) throw StubReply.refuse(409, 10003, "IDEMPOTENCY_PAYLOAD_CONFLICT");
            if (seen != null) return StubReply.ok(wallet.checkouts.get(key));
            long now = System.currentTimeMillis();
            JsonObject checkout = new JsonObject();
            checkout.addProperty("checkout_id", "SCO-" + UUID.randomUUID().toString().replace("-", ""));
            checkout.addProperty("idempotency_key", key);
            checkout.addProperty("request_sha256", hash);
            checkout.addProperty("store", "GOOGLE");
            checkout.add("product_code", product.get("product_code"));
            checkout.add("store_product_id", product.get("store_product_id"));
            checkout.add("product_type", product.get("product_type"));
            checkout.addProperty("store_account_binding", wallet.storeAccount);
            checkout.addProperty("provider_app_namespace", NAMESPACE);
            checkout.addProperty("provider_environment", ENVIRONMENT);
            checkout.addProperty("created_at", StubReply.time(now));
            checkout.addProperty("expires_at", StubReply.time(now + CHECKOUT_MS));
            checkout.addProperty("as_of", StubReply.time(now));
            wallet.storeHashes.put("CHECKOUT:" + key, hash);
            wallet.checkouts.put(key, checkout);
            return StubReply.ok(checkout);
        }
    }

    /** Only checkouts leave a receipt: no VERIFY or RESTORE was ever granted. */
    private static StubReply receipt(StubCall call) {
        String user = call.account().userId;
        JsonObject body = call.json();
        exact(body, "operation", "idempotency_key", "request_sha256");
        String operation = body.get("operation").getAsString(), key = body.get("idempotency_key").getAsString();
        MoneyState money = MoneyState.of(call.state);
        synchronized (money) {
            MoneyState.Wallet wallet = money.wallet(user);
            String seen = wallet.storeHashes.get(operation + ":" + key);
            if (seen == null) throw StubReply.refuse(404, 10532, "STORE_RECEIPT_NOT_FOUND");
            if (!seen.equals(body.get("request_sha256").getAsString())) {
                throw StubReply.refuse(409, 10003, "IDEMPOTENCY_PAYLOAD_CONFLICT");
            }
            JsonObject data = body.deepCopy();
            data.addProperty("state", "PREPARED");
            data.add("checkout", wallet.checkouts.get(key));
            data.add("grant", JsonNull.INSTANCE);
            return StubReply.ok(data);
        }
    }

    private static void catalogVersion(StubCall call) {
        if (!"3".equals(call.header("X-VD-Store-Catalog-Version"))) throw invalid();
    }

    private static void exact(JsonObject body, String... names) {
        boolean shape = body.size() == names.length;
        for (String name : names) shape &= body.has(name) && body.get(name).isJsonPrimitive();
        if (!shape) throw invalid();
    }

    private static String hash(byte[] body) {
        return HexFormat.of().formatHex(StubState.sha256(body));
    }

    private static StubReply.Refusal invalid() {
        return StubReply.refuse(400, 10201, "INVALID_REQUEST");
    }
}
