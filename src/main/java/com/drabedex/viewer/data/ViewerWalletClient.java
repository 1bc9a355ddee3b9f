/*
 * Reads a user's wallet snapshot and ledger history through a ViewerCoinUnlockClient transport,
 * strictly validates each JSON response, and turns it into immutable value objects. Each public
 * read checks the session identity before and after the request. It matches the response's scope
 * and user/session against that identity, and only after full validation records a freshness lease
 * from the response's as_of and valid_until. The transport is handed a gate that is open only
 * while this client is not closed, the caller's activity check holds, and the lease is fresh. An
 * identity change between checks closes the client, and every shape or range failure throws the
 * same generic exception.
 */
package com.drabedex.viewer.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class ViewerWalletClient implements AutoCloseable {
    /**
     * When the server sends null for an asset, balance, ownerType and ownerID are null and only
     * asset and unit are set.
     */
    public static final class Asset {
        public final String asset;
        public final String balance;
        public final String ownerType;
        public final String ownerID;
        public final String unit;
        Asset(String a, String b, String t, String o, String u) {
            asset = a;
            balance = b;
            ownerType = t;
            ownerID = o;
            unit = u;
        }
    }

    public static final class Earning {
        public final String state;
        public final String cents;
        Earning(String s, String c) {
            state = s;
            cents = c;
        }
    }

    /**
     * When there is no current subscription, every field is null and entitled is false; autoRenew
     * is boxed so it can also be null when the server omits a value.
     */
    public static final class VIP {
        public final String status;
        public final String store;
        public final String provider;
        public final String expires;
        public final String observed;
        public final Boolean autoRenew;
        public final boolean entitled;
        VIP(String s, String st, String pr, String e, String o, Boolean a, boolean ok) {
            status = s;
            store = st;
            provider = pr;
            expires = e;
            observed = o;
            autoRenew = a;
            entitled = ok;
        }
    }

    /**
     * coinDebt and recoverable may be null; the lists are wrapped unmodifiable, so the caller's
     * lists must not be changed afterwards.
     */
    public static final class Snapshot {
        public final String scope;
        public final List<Asset> assets;
        public final List<Earning> earnings;
        public final String coinDebt;
        public final String recoverable;
        public final VIP vip;
        public final String asOf;
        Snapshot(String s, List<Asset> a, List<Earning> e, String c, String r, VIP v, String t) {
            scope = s;
            assets = Collections.unmodifiableList(a);
            earnings = Collections.unmodifiableList(e);
            coinDebt = c;
            recoverable = r;
            vip = v;
            asOf = t;
        }
    }

    public static final class Entry {
        public final String id;
        public final String type;
        public final String delta;
        public final String unit;
        public final String state;
        public final String sourceType;
        public final String sourceID;
        public final String created;
        public final String expires;
        Entry(String i, String t, String d, String u, String s, String st, String so, String c, String e) {
            id = i;
            type = t;
            delta = d;
            unit = u;
            state = s;
            sourceType = st;
            sourceID = so;
            created = c;
            expires = e;
        }
    }

    /**
     * A null nextCursor means the server offered no further page.
     */
    public static final class History {
        public final String asset;
        public final List<Entry> items;
        public final String nextCursor;
        public final String asOf;
        History(String s, List<Entry> i, String c, String t) {
            asset = s;
            items = Collections.unmodifiableList(i);
            nextCursor = c;
            asOf = t;
        }
    }

    /**
     * All requests go through this transport; close() shuts it down along with this client.
     */
    private final ViewerCoinUnlockClient transport;
    /**
     * Lease state written by lease(): the wall-clock and monotonic start times, and the budget in
     * milliseconds that fresh() measures against.
     */
    private boolean leased;
    private long wall;
    private long mono;
    private long budget;
    private ViewerCoinUnlock.Identity owner;
    /**
     * Volatile because the gate lambda reads it and close() can be called from another thread.
     */
    private volatile boolean closed;

    public ViewerWalletClient(String base, FavoriteAccountPager.SessionSource src, BooleanSupplier active) {
        // The transport consults this gate, so closing the client, the caller going inactive or an
        // expired lease all stop further requests.
        transport = new ViewerCoinUnlockClient(base, src, () -> !closed && active.getAsBoolean() && fresh());
    }

    /**
     * Before any lease this is true; afterwards && binds tighter than ||, so both elapsed times
     * must be under budget. Checking both keeps a system clock change from stretching the lease,
     * e.g. budget 20000 ms with 10 s elapsed is fresh, with 25 s it is not.
     */
    public boolean fresh() {
        return !leased || System.currentTimeMillis() - wall < budget
            && System.nanoTime() - mono < TimeUnit.MILLISECONDS.toNanos(budget);
    }

    public Snapshot current(String scope) throws Exception {
        // Records or rechecks the session owner, which actor() later compares against.
        identity();
        JsonObject o = transport.walletRead(scope, null, null);
        // The response must have exactly these keys, with none missing and none extra.
        exact(o, "scope", "user_id", "session_id", "coins", "points", "creator_credits",
            "unrecovered_coin_debt", "earnings", "recoverable_usd_cents", "vip", "source_sha256",
            "valid_until", "as_of");
        scope(o, scope);
        actor(o);
        // source_sha256 must be exactly 64 lowercase hex characters.
        valid(text(o, "source_sha256").matches("[0-9a-f]{64}"));
        List<Asset> assets = new ArrayList<>();
        assets.add(asset(o.get("coins"), "COINS", "COIN"));
        assets.add(asset(o.get("points"), "POINTS", "POINT"));
        assets.add(asset(o.get("creator_credits"), "CREATOR_CREDITS", "CREDIT"));
        // These two values are only range-checked here and are read as strings when the Snapshot
        // is built; the debt must be unsigned, the recoverable cents may be negative.
        nullableAmount(o, "unrecovered_coin_debt", false);
        nullableAmount(o, "recoverable_usd_cents", true);
        List<Earning> earnings = new ArrayList<>();
        JsonElement earningsNode = o.get("earnings");
        // A null earnings list is accepted only for the VIEWER scope.
        if (earningsNode.isJsonNull()) {
            valid("VIEWER".equals(scope));
        } else {
            valid(earningsNode.isJsonArray() && earningsNode.getAsJsonArray().size() <= 64);
            Set<String> states = new HashSet<>();
            for (JsonElement e : earningsNode.getAsJsonArray()) {
                JsonObject item = object(e);
                exact(item, "state", "usd_cents");
                String state = text(item, "state");
                // Set.add returns false for a repeat, so each state may appear at most once.
                valid(state.matches("[A-Z][A-Z0-9_]{0,31}") && states.add(state));
                earnings.add(new Earning(state, amount(item, "usd_cents", true)));
            }
        }
        VIP vip = vip(o.get("vip"));
        // The lease is taken only after every check has passed, so a rejected response never
        // extends freshness; the second identity() catches a session change during the request.
        lease(o);
        identity();
        return new Snapshot(scope, assets, earnings, nullable(o, "unrecovered_coin_debt"),
            nullable(o, "recoverable_usd_cents"), vip, text(o, "as_of"));
    }

    public History history(String scope, String asset, String cursor) throws Exception {
        identity();
        JsonObject o = transport.walletRead(scope, asset, cursor);
        exact(o, "scope", "asset", "user_id", "session_id", "items", "source_sha256", "next_cursor",
            "as_of", "valid_until");
        scope(o, scope);
        actor(o);
        // The echoed asset must match the one requested.
        valid(asset.equals(text(o, "asset")) && text(o, "source_sha256").matches("[0-9a-f]{64}"));
        JsonArray items = array(o, "items");
        valid(items.size() <= 20);
        List<Entry> out = new ArrayList<>();
        BigInteger lower = BigInteger.ZERO;
        // Maps the asset to its expected unit; any name other than the three known ones expects
        // USD_CENT.
        String usedUnit = "COINS".equals(asset) ? "COIN" : "POINTS".equals(asset) ? "POINT"
            : "CREATOR_CREDITS".equals(asset) ? "CREDIT" : "USD_CENT";
        for (JsonElement e : items) {
            JsonObject item = object(e);
            exact(item, "entry_id", "entry_type", "delta", "unit", "state", "source_type", "source_id",
                "expires_at", "created_at");
            String id = amount(item, "entry_id", false);
            // Entry ids must rise strictly. Because lower starts at zero, the first id must be
            // above 0: ids 5 then 9 pass, 9 then 9 fail.
            valid(new BigInteger(id).compareTo(lower) > 0 && usedUnit.equals(text(item, "unit")));
            lower = new BigInteger(id);
            String type = text(item, "entry_type"); valid(type.matches("[A-Z][A-Z0-9_]{0,47}"));
            utc(text(item, "created_at"));
            String expiry = nullable(item, "expires_at"); if (expiry != null) utc(expiry);
            // Optional text fields may be null or at most 96 characters.
            for (String f : new String[]{"state", "source_type", "source_id"}) {
                String v = nullable(item, f); valid(v == null || v.length() <= 96);
            }
            out.add(new Entry(id, type, amount(item, "delta", true), usedUnit, nullable(item, "state"),
                nullable(item, "source_type"), nullable(item, "source_id"), text(item, "created_at"), expiry));
        }
        String cursorOut = nullable(o, "next_cursor");
        // A cursor is accepted only on a full page of 20 items, must start with "wlt1." and be at
        // most 2048 characters.
        valid(cursorOut == null || items.size() == 20
            && cursorOut.startsWith("wlt1.") && cursorOut.length() <= 2048);
        lease(o);
        identity();
        return new History(asset, out, cursorOut, text(o, "as_of"));
    }

    /**
     * The first call just stores the identity; later calls compare user, session and device and
     * retire the client on any difference.
     */
    private void identity() throws Exception {
        ViewerCoinUnlock.Identity current = transport.verify();
        if (owner != null && (!owner.userID.equals(current.userID) || !owner.sessionID.equals(current.sessionID)
            || !owner.deviceID.equals(current.deviceID))) {
            close(); throw new Exception("Wallet retired");
        }
        owner = current;
    }

    /**
     * Relies on identity() having set owner; the response carries no device id, so only user and
     * session are compared.
     */
    private void actor(JsonObject o) throws Exception {
        valid(owner != null && owner.userID.equals(text(o, "user_id"))
            && owner.sessionID.equals(text(o, "session_id")));
    }

    /**
     * The budget is the shorter of the server's window and the time left locally, e.g. issued
     * 1000, valid 31000, now 11000 gives min(30000, 20000) = 20000 ms.
     */
    private void lease(JsonObject o) throws Exception {
        long issued = utc(text(o, "as_of")), valid = utc(text(o, "valid_until"));
        // The window must be positive and not already past on the local clock.
        valid(valid > issued && valid > System.currentTimeMillis());
        wall = System.currentTimeMillis(); mono = System.nanoTime();
        budget = Math.min(valid - issued, valid - wall); leased = true;
    }

    private static void scope(JsonObject o, String expected) throws Exception {
        JsonObject s = object(o.get("scope")); exact(s, "kind", "workspace_id");
        // The scope kind must equal the requested scope, and workspace_id must be JSON null.
        valid(expected.equals(text(s, "kind")) && s.get("workspace_id").isJsonNull());
    }

    private static Asset asset(JsonElement n, String name, String unit) throws Exception {
        // A null asset still yields an entry, so the snapshot's asset list has the same three
        // entries in the same order each time.
        if (n.isJsonNull()) return new Asset(name, null, null, null, unit);
        JsonObject o = object(n); exact(o, "asset", "owner_type", "owner_id", "unit", "balance");
        valid(name.equals(text(o, "asset")) && unit.equals(text(o, "unit"))
            && text(o, "owner_id").matches("[A-Za-z0-9_-]{1,48}")
            && Arrays.asList("USER", "CREATOR", "PROMOTER").contains(text(o, "owner_type")));
        return new Asset(name, amount(o, "balance", false), text(o, "owner_type"), text(o, "owner_id"), unit);
    }

    private static VIP vip(JsonElement n) throws Exception {
        if (n.isJsonNull()) return null;
        // as_of is checked as a timestamp but not kept.
        JsonObject o = object(n); exact(o, "as_of", "current_period", "current_subscription"); utc(text(o, "as_of"));
        JsonElement period = o.get("current_period");
        // current_period is validated when present but none of its values reach the VIP result.
        if (!period.isJsonNull()) {
            JsonObject p = object(period); exact(p, "subscription_id", "store", "recorded_status",
                "period_id", "period_start", "period_end");
            valid(id(text(p, "subscription_id")) && id(text(p, "period_id")));
            utc(text(p, "period_start")); utc(text(p, "period_end"));
        }
        JsonElement current = o.get("current_subscription");
        if (current.isJsonNull()) return new VIP(null, null, null, null, null, null, false);
        JsonObject v = object(current); exact(v, "subscription_id", "store", "recorded_status",
            "provider_state", "auto_renew", "entitled", "current_entitlement_expires_at", "observed_at");
        String status = text(v, "recorded_status"), store = text(v, "store");
        valid(id(text(v, "subscription_id")) && Arrays.asList("APPLE", "GOOGLE").contains(store)
            && Arrays.asList("PENDING", "ACTIVE", "GRACE", "PAUSED", "CANCELLED", "EXPIRED", "REFUNDED")
                .contains(status));
        String expiry = nullable(v, "current_entitlement_expires_at"), observed = nullable(v, "observed_at");
        String provider = nullable(v, "provider_state");
        if (expiry != null) utc(expiry); if (observed != null) utc(observed);
        // auto_renew is three-valued: null when JSON null, otherwise a strict JSON boolean.
        Boolean renewal = v.get("auto_renew").isJsonNull() ? null : bool(v, "auto_renew");
        return new VIP(status, store, provider, expiry, observed, renewal, bool(v, "entitled"));
    }

    private static boolean id(String s) { return s.matches("[A-Za-z0-9_-]{1,48}"); }
    private static long utc(String s) throws Exception { return ViewerCoinUnlockClient.utc(s, false); }
    private static void nullableAmount(JsonObject o, String k, boolean signed) throws Exception {
        if (!o.get(k).isJsonNull()) amount(o, k, signed);
    }

    private static String amount(JsonObject o, String k, boolean signed) throws Exception {
        // The pattern rejects leading zeros and "-0" and caps the digit count; the BigInteger
        // check then enforces the exact bounds.
        String v = text(o, k); valid(v.matches(signed ? "0|[1-9][0-9]{0,18}|-[1-9][0-9]{0,18}"
            : "0|[1-9][0-9]{0,19}"));
        // Unsigned values may reach 18446744073709551615, so "18446744073709551616" passes the
        // pattern but fails the bound; signed values must fit a long, so "9999999999999999999"
        // fails too. The original string is returned unchanged.
        BigInteger n = new BigInteger(v), lower = signed ? BigInteger.valueOf(Long.MIN_VALUE) : BigInteger.ZERO,
            upper = signed ? BigInteger.valueOf(Long.MAX_VALUE) : new BigInteger("18446744073709551615");
        valid(n.compareTo(lower) >= 0 && n.compareTo(upper) <= 0); return v;
    }

    private static JsonArray array(JsonObject o, String k) throws Exception {
        valid(o.get(k) != null && o.get(k).isJsonArray()); return o.getAsJsonArray(k);
    }
    private static JsonObject object(JsonElement e) throws Exception {
        valid(e != null && e.isJsonObject()); return e.getAsJsonObject();
    }
    private static boolean bool(JsonObject o, String k) throws Exception {
        JsonElement e = o.get(k); valid(e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean());
        return e.getAsBoolean();
    }
    private static void exact(JsonObject o, String... keys) throws Exception {
        // Equal size plus presence of every key means no extra or missing keys.
        valid(o.size() == keys.length); for (String k : keys) valid(o.has(k));
    }
    private static String nullable(JsonObject o, String k) throws Exception {
        // The key must exist; JSON null becomes Java null, anything else must be a string.
        valid(o.has(k)); return o.get(k).isJsonNull() ? null : text(o, k);
    }
    private static String text(JsonObject o, String k) throws Exception {
        // Only JSON string primitives pass; numbers and booleans are rejected even if they would
        // convert.
        JsonElement e = o.get(k); valid(e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString());
        return e.getAsString();
    }
    /**
     * Every validation failure raises this one message, so the cause is not reported to the
     * caller.
     */
    private static void valid(boolean b) throws Exception {
        if (!b) throw new Exception("Invalid current wallet response");
    }

    /**
     * Setting closed first shuts the transport gate before the transport itself is closed.
     */
    @Override public void close() { closed = true; transport.close(); }
}
