/*
 * Checks a purchase-history JSON response against a strict shape. The response is either one
 * detail record or a list page of at most 20 rows with an optional next cursor. Every rule is
 * passed to WorkspaceWalletFacts.valid, and objects must have exactly the listed keys. Shared id,
 * code, currency and amount rules live in common and amount. The as_of timestamp is checked in
 * both modes.
 */
package com.drabedex.viewer.rewardwalletworkspace;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

final class PurchaseHistoryFacts {
    private PurchaseHistoryFacts() {}

    /**
     * In detail mode, requested is the transaction id that was asked for and must match the
     * returned one. In list mode it is the cursor that produced the page and is compared only with
     * next_cursor.
     */
    static void validate(JsonObject value, boolean detail, String requested) throws Exception {
        if (detail) {
            WorkspaceWalletFacts.exact(value, "provider_transaction_id", "order_id", "provider",
                    "product_type", "original_currency", "paid_original_minor", "initial_coins",
                    "refunded_original_minor", "wallet_coins", "coin_debt", "refunds", "debt_events",
                    "entitlements", "vip_periods", "vip_refund_sources", "as_of");
            WorkspaceWalletFacts.valid(requested.equals(text(value, "provider_transaction_id")));
            common(value);
            for (String key : new String[]{"initial_coins", "wallet_coins", "coin_debt"}) amount(value, key);
            for (String key : new String[]{"refunds", "debt_events", "entitlements",
                    "vip_periods", "vip_refund_sources"}) WorkspaceWalletFacts.array(value, key);
        } else {
            WorkspaceWalletFacts.exact(value, "items", "next_cursor", "as_of");
            Set<String> ids = new HashSet<>();
            JsonArray rows = WorkspaceWalletFacts.array(value, "items");
            WorkspaceWalletFacts.valid(rows.size() <= 20);
            for (JsonElement entry : rows) {
                JsonObject row = WorkspaceWalletFacts.object(entry);
                WorkspaceWalletFacts.exact(row, "provider_transaction_id", "order_id", "product_type",
                        "provider", "original_currency", "paid_original_minor",
                        "refunded_original_minor", "context_sha256", "can_sync", "as_of");
                common(row);
                // ids.add returns false on a repeated transaction id, so duplicate rows in one
                // page fail. context_sha256 must be the empty string, and can_sync must be a JSON
                // boolean.
                WorkspaceWalletFacts.valid(ids.add(text(row, "provider_transaction_id"))
                        && "".equals(text(row, "context_sha256")) && row.get("can_sync").isJsonPrimitive()
                        && row.get("can_sync").getAsJsonPrimitive().isBoolean());
                WorkspaceWalletFacts.utc(text(row, "as_of"));
            }
            // A next cursor is accepted only on a full page of 20 rows. It must name a transaction
            // in this page and differ from the cursor that was requested, so paging cannot return
            // the same cursor again.
            String next = WorkspaceWalletFacts.nullable(value, "next_cursor");
            WorkspaceWalletFacts.valid(next == null
                    || (rows.size() == 20 && ids.contains(next) && !next.equals(requested)));
        }
        WorkspaceWalletFacts.utc(text(value, "as_of"));
    }

    private static void common(JsonObject o) throws Exception {
        for (String key : new String[]{"provider_transaction_id", "order_id"}) {
            WorkspaceWalletFacts.valid(text(o, key).matches("[A-Za-z0-9_-]{1,48}"));
        }
        for (String key : new String[]{"provider", "product_type"}) {
            // Codes start with an uppercase letter and are 1 to 32 characters of uppercase
            // letters, digits or underscores.
            WorkspaceWalletFacts.valid(text(o, key).matches("[A-Z][A-Z0-9_]{0,31}"));
        }
        WorkspaceWalletFacts.valid(text(o, "original_currency").matches("[A-Z]{3}"));
        amount(o, "paid_original_minor");
        amount(o, "refunded_original_minor");
    }

    /**
     * Amounts are decimal strings without leading zeros, capped at 2^64 − 1. "007" fails the
     * regex. "18446744073709551616" has 20 digits and passes the regex, but it fails the bound.
     */
    private static void amount(JsonObject o, String key) throws Exception {
        String n = text(o, key);
        WorkspaceWalletFacts.valid(n.matches("0|[1-9][0-9]{0,19}")
                && new BigInteger(n).compareTo(new BigInteger("18446744073709551615")) <= 0);
    }

    private static String text(JsonObject o, String key) throws Exception { return WorkspaceWalletFacts.text(o, key); }
}
