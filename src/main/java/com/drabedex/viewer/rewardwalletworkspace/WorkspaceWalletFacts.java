/*
 * Checks wallet JSON from the reward service against a fixed shape before handing it on. current
 * validates a balance snapshot and history validates one page of ledger entries. Each returns a
 * deep copy only after every rule has been checked. Both start with common, which ties the
 * response to the requested scope kind and to the caller's user and session. They then walk nested
 * objects through the asset, vip, storeStatus and amount checks. Each rule passes its condition to
 * valid, and all JSON access goes through the small static wrappers over ViewerPointsClient and
 * ViewerRewardClient.
 */
package com.drabedex.viewer.rewardwalletworkspace;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.ViewerCoinUnlock;
import com.drabedex.viewer.data.ViewerRewardClient;
import com.drabedex.viewer.points.ViewerPointsClient;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class WorkspaceWalletFacts {
    /**
     * Largest unsigned 64-bit value; unsigned amounts above it are refused even when their digit
     * count fits the pattern.
     */
    private static final BigInteger UINT64 = new BigInteger("18446744073709551615");
    private WorkspaceWalletFacts() {}

    /**
     * Requires exactly the listed top-level keys, then applies per-scope rules. A VIEWER scope
     * must carry no creator credits, earnings or recoverable cents, while any other scope must
     * carry credits and recoverable cents. Coins, points and coin debt are required in both cases.
     */
    static JsonObject current(JsonObject data, String scope, ViewerCoinUnlock.Identity owner)
            throws Exception {
        exact(data, "scope", "user_id", "session_id", "coins", "points", "creator_credits",
                "unrecovered_coin_debt", "earnings", "recoverable_usd_cents", "vip",
                "source_sha256", "valid_until", "as_of");
        common(data, scope, owner);
        asset(data.get("coins"), "COINS", "COIN", "USER", owner.userID);
        asset(data.get("points"), "POINTS", "POINT", "USER", owner.userID);
        // Creator credits are owned by the scope itself, so the owner type is the scope string and
        // no particular owner ID is required.
        asset(data.get("creator_credits"), "CREATOR_CREDITS", "CREDIT", scope, null);
        nullableAmount(data, "unrecovered_coin_debt", false);
        // Recoverable cents may be negative; coin debt above is unsigned.
        nullableAmount(data, "recoverable_usd_cents", true);
        // asset lets a JSON null through, so non-null coins, points and debt are enforced here
        // separately.
        valid(!data.get("coins").isJsonNull() && !data.get("points").isJsonNull()
                && !data.get("unrecovered_coin_debt").isJsonNull());
        if ("VIEWER".equals(scope)) {
            valid(data.get("creator_credits").isJsonNull() && data.get("earnings").isJsonNull()
                    && data.get("recoverable_usd_cents").isJsonNull());
        } else {
            valid(!data.get("creator_credits").isJsonNull()
                    && !data.get("recoverable_usd_cents").isJsonNull());
            JsonArray earnings = array(data, "earnings");
            // At most 64 earnings rows are allowed.
            valid(earnings.size() <= 64);
            Set<String> seen = new HashSet<>();
            for (JsonElement value : earnings) {
                JsonObject entry = object(value);
                exact(entry, "state", "usd_cents");
                String state = text(entry, "state");
                // Each state must be uppercase and at most 32 characters. seen.add returns false
                // on a repeated state, so duplicates fail.
                valid(state.matches("[A-Z][A-Z0-9_]{0,31}") && seen.add(state));
                amount(entry, "usd_cents", true);
            }
        }
        vip(data.get("vip"));
        // Returns a deep copy, so the caller's tree is independent of the input object.
        return data.deepCopy();
    }

    /**
     * Validates one page of a ledger listing for a single asset. afterCursor is the entry ID the
     * page must start after. With afterCursor 5, IDs 6, 9, 12 pass, while 6, 6 or 4 fail, because
     * each ID must exceed the one before it.
     */
    static JsonObject history(JsonObject data, String scope, String asset,
            ViewerCoinUnlock.Identity owner, BigInteger afterCursor) throws Exception {
        exact(data, "scope", "asset", "user_id", "session_id", "items", "source_sha256",
                "next_cursor", "as_of", "valid_until");
        common(data, scope, owner);
        valid(asset.equals(text(data, "asset")));
        // Any asset name other than the three listed falls through to the USD_CENT unit.
        String unit = "COINS".equals(asset) ? "COIN" : "POINTS".equals(asset) ? "POINT"
                : "CREATOR_CREDITS".equals(asset) ? "CREDIT" : "USD_CENT";
        JsonArray items = array(data, "items");
        valid(items.size() <= 20);
        BigInteger previous = afterCursor;
        for (JsonElement value : items) {
            JsonObject entry = object(value);
            exact(entry, "entry_id", "entry_type", "delta", "unit", "state", "source_type",
                    "source_id", "expires_at", "created_at");
            // Entry IDs are parsed as unsigned amounts, so they are at most UINT64.
            BigInteger entryID = new BigInteger(amount(entry, "entry_id", false));
            valid(entryID.compareTo(previous) > 0 && unit.equals(text(entry, "unit")));
            previous = entryID;
            valid(text(entry, "entry_type").matches("[A-Z][A-Z0-9_]{0,47}"));
            amount(entry, "delta", true);
            // State, source type and source ID may be null; when present they are limited to 96
            // characters with no control characters.
            for (String field : new String[] {"state", "source_type", "source_id"}) {
                String optional = nullable(entry, field);
                valid(optional == null || optional.length() <= 96 && !controls(optional));
            }
            utc(text(entry, "created_at"));
            String expires = nullable(entry, "expires_at");
            if (expires != null) utc(expires);
        }
        String next = nullable(data, "next_cursor");
        // A continuation cursor is only accepted on a full page of 20 items, and it must carry the
        // wlt1. prefix and stay within 2048 characters.
        valid(next == null || items.size() == 20 && next.startsWith("wlt1.")
                && next.length() <= 2048 && !controls(next));
        return data.deepCopy();
    }

    /**
     * Shared header rules. scope.kind must equal the requested scope with a null workspace_id.
     * User and session must match the captured identity, and source_sha256 must be 64 lowercase
     * hex digits. valid_until must fall strictly after as_of.
     */
    private static void common(JsonObject data, String scope, ViewerCoinUnlock.Identity owner)
            throws Exception {
        JsonObject actual = object(data.get("scope"));
        exact(actual, "kind", "workspace_id");
        valid(scope.equals(text(actual, "kind")) && actual.get("workspace_id").isJsonNull());
        valid(owner.userID.equals(text(data, "user_id"))
                && owner.sessionID.equals(text(data, "session_id"))
                && text(data, "source_sha256").matches("[0-9a-f]{64}"));
        long asOf = utc(text(data, "as_of"));
        long until = utc(text(data, "valid_until"));
        valid(until > asOf);
    }

    /**
     * Checks one balance object. A JSON null passes, so callers decide whether absence is allowed,
     * but a missing key (Java null) fails. When ownerID is null, any well-formed owner ID is
     * accepted.
     */
    private static void asset(JsonElement value, String asset, String unit, String ownerType,
            String ownerID) throws Exception {
        valid(value != null);
        if (value.isJsonNull()) return;
        JsonObject item = object(value);
        exact(item, "asset", "owner_type", "owner_id", "unit", "balance");
        valid(asset.equals(text(item, "asset")) && unit.equals(text(item, "unit"))
                && ownerType.equals(text(item, "owner_type")) && id(text(item, "owner_id"))
                && (ownerID == null || ownerID.equals(text(item, "owner_id"))));
        amount(item, "balance", false);
    }

    /**
     * The VIP block itself is mandatory, but current_period and current_subscription may each be
     * null.
     */
    private static void vip(JsonElement value) throws Exception {
        valid(value != null && !value.isJsonNull());
        JsonObject vip = object(value);
        exact(vip, "as_of", "current_period", "current_subscription");
        utc(text(vip, "as_of"));
        if (!vip.get("current_period").isJsonNull()) {
            JsonObject period = object(vip.get("current_period"));
            exact(period, "subscription_id", "store", "recorded_status", "period_id",
                    "period_start", "period_end");
            valid(id(text(period, "subscription_id")) && id(text(period, "period_id")));
            storeStatus(period);
            // A period must end strictly after it starts.
            valid(utc(text(period, "period_end")) > utc(text(period, "period_start")));
        }
        if (!vip.get("current_subscription").isJsonNull()) {
            JsonObject subscription = object(vip.get("current_subscription"));
            exact(subscription, "subscription_id", "store", "recorded_status", "provider_state",
                    "auto_renew", "entitled", "current_entitlement_expires_at", "observed_at");
            valid(id(text(subscription, "subscription_id")));
            storeStatus(subscription);
            String provider = nullable(subscription, "provider_state");
            valid(provider == null || provider.length() <= 128 && !controls(provider));
            bool(subscription, "entitled");
            // auto_renew may be null, whereas entitled must always be a boolean.
            if (!subscription.get("auto_renew").isJsonNull()) bool(subscription, "auto_renew");
            for (String field : new String[] {"current_entitlement_expires_at", "observed_at"}) {
                String timestamp = nullable(subscription, field);
                if (timestamp != null) utc(timestamp);
            }
        }
    }

    /**
     * Only the two listed stores and seven listed statuses are accepted; anything else, including
     * different casing, fails.
     */
    private static void storeStatus(JsonObject object) throws Exception {
        valid(Arrays.asList("APPLE", "GOOGLE").contains(text(object, "store"))
                && Arrays.asList("PENDING", "ACTIVE", "GRACE", "PAUSED", "CANCELLED", "EXPIRED",
                "REFUNDED").contains(text(object, "recorded_status")));
    }

    private static boolean bool(JsonObject object, String field) throws Exception {
        JsonElement value = object.get(field);
        valid(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean());
        return value.getAsBoolean();
    }

    private static void nullableAmount(JsonObject object, String field, boolean signed)
            throws Exception {
        if (!object.get(field).isJsonNull()) amount(object, field, signed);
    }

    private static String amount(JsonObject object, String field, boolean signed) throws Exception {
        String value = text(object, field);
        // Signed amounts allow up to 65 digits with an optional minus sign, but no leading zeros
        // and no -0. Unsigned amounts allow up to 20 digits. For example, 18446744073709551616 has
        // 20 digits and matches, yet fails the UINT64 bound below.
        valid(value.matches(signed ? "0|-?[1-9][0-9]{0,64}" : "0|[1-9][0-9]{0,19}"));
        if (!signed) valid(new BigInteger(value).compareTo(UINT64) <= 0);
        return value;
    }

    /**
     * Accepts 1 to 48 characters from letters, digits, underscore and hyphen.
     */
    private static boolean id(String value) {
        return value.matches("[A-Za-z0-9_-]{1,48}");
    }

    private static boolean controls(String value) {
        // (?s) lets the dot cross line breaks, so a control character anywhere in the string,
        // including a newline, is detected.
        return value.matches("(?s).*[\\p{Cntrl}].*");
    }

    /**
     * The result is a long that common and vip compare to order timestamps.
     */
    static long utc(String value) throws Exception {
        return ViewerRewardClient.utc(value, false);
    }

    static JsonObject object(JsonElement value) throws Exception {
        return ViewerPointsClient.object(value);
    }

    static JsonArray array(JsonObject object, String field) throws Exception {
        return ViewerPointsClient.array(object, field);
    }

    static String text(JsonObject object, String field) throws Exception {
        return ViewerPointsClient.text(object, field);
    }

    static String nullable(JsonObject object, String field) throws Exception {
        return ViewerPointsClient.nullable(object, field);
    }

    static void exact(JsonObject object, String... fields) throws Exception {
        ViewerPointsClient.exact(object, fields);
    }

    static void valid(boolean condition) throws Exception {
        ViewerPointsClient.valid(condition);
    }
}
