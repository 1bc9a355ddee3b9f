/*
 * Parses store JSON replies about products, VIP status, checkouts and grants into immutable value
 * objects. A Catalog wraps a list of Products and an optional ActiveVIP. A Checkout keeps its raw
 * payload and an expiry, which freshAfter and freshAt compare with a later reply's server time and
 * the time elapsed since that reply. A Grant keeps its raw payload, and a Receipt groups a state
 * with a checkout and a grant. Unlike its reward counterpart, readOptionalString here tolerates
 * absent keys. Every nested constructor is package-private, so only code in this package creates
 * these objects.
 */
package com.drabedex.viewer.data;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ViewerStore {
    private ViewerStore() {
    }

    /**
     * Returns null for an absent key or a JSON null, and the value as a string otherwise. An
     * object or array value makes getAsString throw.
     */
    private static String readOptionalString(JsonObject payload, String key) {
        return payload.has(key) && !payload.get(key).isJsonNull() ? payload.get(key).getAsString() : null;
    }

    public static final class Product {
        public final String productCode;
        public final String storeProductID;
        public final String productType;
        public final String marketCode;
        public final String totalCoins;
        public final String subscriptionPeriod;
        public final String dramaID;
        public final String dramaTitle;
        public final boolean purchaseAllowed;
        public final boolean owned;

        Product(JsonObject payload) {
            productCode = readOptionalString(payload, "product_code");
            storeProductID = readOptionalString(payload, "store_product_id");
            productType = readOptionalString(payload, "product_type");
            marketCode = readOptionalString(payload, "market_code");
            totalCoins = readOptionalString(payload, "total_coins");
            subscriptionPeriod = readOptionalString(payload, "subscription_period");
            dramaID = readOptionalString(payload, "drama_id");
            dramaTitle = readOptionalString(payload, "drama_title");
            // An absent purchase_allowed defaults to true and an absent owned defaults to false.
            // When either key is present it must hold a primitive, since getAsBoolean on a JSON
            // null throws.
            purchaseAllowed = !payload.has("purchase_allowed") || payload.get("purchase_allowed").getAsBoolean();
            owned = payload.has("owned") && payload.get("owned").getAsBoolean();
        }
    }

    public static final class ActiveVIP {
        public final String store;
        public final String expiresAt;
        public final String storeProductID;
        public final String providerAppNamespace;

        ActiveVIP(JsonObject payload) {
            store = readOptionalString(payload, "store");
            expiresAt = readOptionalString(payload, "expires_at");
            storeProductID = readOptionalString(payload, "store_product_id");
            providerAppNamespace = readOptionalString(payload, "provider_app_namespace");
        }
    }

    public static final class Catalog {
        public final String store;
        public final String providerAppNamespace;
        public final String providerEnvironment;
        public final String asOf;
        public final List<Product> products;
        public final ActiveVIP activeVIP;

        Catalog(JsonObject payload, List<Product> products) {
            store = readOptionalString(payload, "store");
            providerAppNamespace = readOptionalString(payload, "provider_app_namespace");
            providerEnvironment = readOptionalString(payload, "provider_environment");
            asOf = readOptionalString(payload, "as_of");
            // Copies the list before wrapping it, so later changes to the caller's list do not
            // show through and callers cannot change products.
            this.products = Collections.unmodifiableList(new ArrayList<>(products));
            // The active_vip key must be present. A JSON null means no active VIP, while an absent
            // key makes get return null and throws NullPointerException.
            activeVIP = payload.get("active_vip").isJsonNull()
                    ? null
                    : new ActiveVIP(payload.getAsJsonObject("active_vip"));
        }
    }

    public static final class Checkout {
        /**
         * Full payload copy, which json() returns as a fresh copy each time.
         */
        private final JsonObject raw;
        /**
         * Expiry in epoch milliseconds supplied by the caller. Freshness checks use this value,
         * not the expiresAt string.
         */
        private final long expires;
        public final String checkoutID;
        public final String idempotencyKey;
        public final String requestSHA256;
        public final String store;
        public final String productCode;
        public final String storeProductID;
        public final String productType;
        public final String storeAccountBinding;
        public final String providerAppNamespace;
        public final String providerEnvironment;
        public final String createdAt;
        public final String expiresAt;
        public final String asOf;

        public final String dramaID;

        Checkout(JsonObject payload, long expiresAtMillis) {
            raw = payload.deepCopy();
            checkoutID = readOptionalString(payload, "checkout_id");
            idempotencyKey = readOptionalString(payload, "idempotency_key");
            requestSHA256 = readOptionalString(payload, "request_sha256");
            store = readOptionalString(payload, "store");
            productCode = readOptionalString(payload, "product_code");
            storeProductID = readOptionalString(payload, "store_product_id");
            productType = readOptionalString(payload, "product_type");
            storeAccountBinding = readOptionalString(payload, "store_account_binding");
            providerAppNamespace = readOptionalString(payload, "provider_app_namespace");
            providerEnvironment = readOptionalString(payload, "provider_environment");
            createdAt = readOptionalString(payload, "created_at");
            expiresAt = readOptionalString(payload, "expires_at");
            asOf = readOptionalString(payload, "as_of");
            dramaID = readOptionalString(payload, "drama_id");
            expires = expiresAtMillis;
        }

        /**
         * Rejects a negative elapsed time before converting it, then truncates to whole
         * milliseconds, so 1,999,999 ns counts as 1 ms.
         */
        public boolean freshAfter(String responseAsOf, long elapsedNanos) {
            if (elapsedNanos < 0) {
                return false;
            }
            return freshAt(responseAsOf, TimeUnit.NANOSECONDS.toMillis(elapsedNanos));
        }

        /**
         * Treats the server time in responseAsOf as now. The checkout is fresh only if now is at
         * or after createdAt, now is before expires, and the elapsed time is less than what
         * remained at that moment. For example, createdAt 10:00:00, asOf 10:00:30 and expires
         * 10:05:00 leave 270,000 ms, so 269,999 ms elapsed is fresh and 270,000 is not. A parse
         * Failure for either timestamp returns false, and other exceptions propagate.
         */
        boolean freshAt(String responseAsOf, long elapsedMillis) {
            try {
                long now = ViewerStoreClient.utc(responseAsOf, true);
                return elapsedMillis >= 0
                        && now >= ViewerStoreClient.utc(createdAt, true)
                        && now < expires
                        && elapsedMillis < expires - now;
            } catch (ViewerStoreClient.Failure invalid) {
                return false;
            }
        }

        public JsonObject json() {
            return raw.deepCopy();
        }

        /**
         * Fixed text that keeps checkout IDs, hashes and the account binding out of logs.
         */
        @Override
        public String toString() {
            return "StoreCheckout[redacted]";
        }
    }

    public static final class Grant {
        /**
         * Full payload copy, including keys not read into fields. json() returns a new copy each
         * time.
         */
        private final JsonObject raw;
        public final String operation;
        public final String idempotencyKey;
        public final String requestSHA256;
        public final String checkoutID;
        public final String store;
        public final String productCode;
        public final String storeProductID;
        public final String providerTransactionID;
        public final String orderID;
        public final String grantType;
        public final String grantID;
        public final String grantStatus;
        public final String coinsGranted;
        public final String vipPeriodStart;
        public final String vipPeriodEnd;
        public final String grantedAt;
        public final String completionAction;
        public final String dramaID;

        Grant(JsonObject payload) {
            raw = payload.deepCopy();
            operation = readOptionalString(payload, "operation");
            idempotencyKey = readOptionalString(payload, "idempotency_key");
            requestSHA256 = readOptionalString(payload, "request_sha256");
            checkoutID = readOptionalString(payload, "checkout_id");
            store = readOptionalString(payload, "store");
            productCode = readOptionalString(payload, "product_code");
            storeProductID = readOptionalString(payload, "store_product_id");
            providerTransactionID = readOptionalString(payload, "provider_transaction_id");
            orderID = readOptionalString(payload, "order_id");
            grantType = readOptionalString(payload, "grant_type");
            grantID = readOptionalString(payload, "grant_id");
            grantStatus = readOptionalString(payload, "grant_status");
            coinsGranted = readOptionalString(payload, "coins_granted");
            vipPeriodStart = readOptionalString(payload, "vip_period_start");
            vipPeriodEnd = readOptionalString(payload, "vip_period_end");
            grantedAt = readOptionalString(payload, "granted_at");
            completionAction = readOptionalString(payload, "completion_action");
            dramaID = readOptionalString(payload, "drama_id");
        }

        public JsonObject json() {
            return raw.deepCopy();
        }
    }

    public static final class Identity {
        public final String userID;
        public final String sessionID;
        public final String deviceID;

        Identity(String userID, String sessionID, String deviceID) {
            this.userID = userID;
            this.sessionID = sessionID;
            this.deviceID = deviceID;
        }
    }

    /**
     * Holds a serialized request body with its operation, idempotency key and hash. The
     * constructor stores requestSHA256 as given and does not compute or check it.
     */
    public static final class Command {
        public final String operation;
        public final String idempotencyKey;
        public final String requestSHA256;
        private final byte[] raw;

        Command(String operation, String idempotencyKey, byte[] raw, String requestSHA256) {
            this.operation = operation;
            this.idempotencyKey = idempotencyKey;
            // Cloning on the way in, and again in bytes(), means neither the caller's array nor a
            // returned one can alter the stored request.
            this.raw = raw.clone();
            this.requestSHA256 = requestSHA256;
        }

        public byte[] bytes() {
            return raw.clone();
        }

        /**
         * Fixed text, so logging a command never prints the request body or the key.
         */
        @Override
        public String toString() {
            return "StoreCommand[redacted]";
        }
    }

    /**
     * Groups a state string with a checkout and a grant exactly as passed, with no null checks.
     */
    public static final class Receipt {
        public final String state;
        public final Checkout checkout;
        public final Grant grant;

        Receipt(String state, Checkout checkout, Grant grant) {
            this.state = state;
            this.checkout = checkout;
            this.grant = grant;
        }
    }
}
