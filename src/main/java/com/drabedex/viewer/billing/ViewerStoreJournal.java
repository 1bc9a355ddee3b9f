/*
 * Keeps a small persisted journal of in-app purchase records, each moving through a fixed set of
 * states from checkout through the store purchase, server verification and grant to finish. Every
 * public operation runs inside one Store transaction: transact reads and validates the whole JSON
 * array, the operation edits that list of JSON objects, and save writes the array back and rereads
 * it. Changes to an existing record go through update, which refuses to act unless the stored copy
 * still matches the caller's Record, so callers must pass the latest Record a method returned.
 * Every failure reaches callers as the detail-free Unavailable.
 */
package com.drabedex.viewer.billing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.ViewerStore;
import com.drabedex.viewer.data.ViewerStoreClient;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * The only instance state is the Store, so all journal data lives in the bytes the Store holds and
 * is reread on every call.
 */
public final class ViewerStoreJournal {
    /**
     * read may return null, which transact treats as an empty journal; replace always receives the
     * whole serialized array, never a partial edit.
     */
    public interface Access { byte[] read() throws Exception; void replace(byte[] data) throws Exception; }
    /**
     * The read, edit and write done by transact are atomic only as far as the transaction supplied
     * here makes them.
     */
    public interface Store { <T> T transaction(Transaction<T> body) throws Exception; }
    public interface Transaction<T> { T run(Access access) throws Exception; }
    /**
     * Carries no cause or detail, so callers cannot tell a missing record from a parse failure, a
     * stale Record or a failed write.
     */
    public static final class Unavailable extends Exception { public Unavailable() { super("Store journal unavailable"); } }

    /**
     * Limit on the UTF-8 size of the whole serialized array, checked in save before anything is
     * written.
     */
    public static final int MAX_BYTES = 64 * 1024;
    /**
     * transact rejects a stored array longer than this, begin evicts one closed record to stay
     * under it, and restore refuses to add past it.
     */
    public static final int MAX_RECORDS = 12;
    /**
     * Record rejects any state outside this set, so a new state string must be added here before
     * any method, including grant, can store it.
     */
    private static final Set<String> STATES = new HashSet<>(Arrays.asList(
            "CHECKOUT_UNKNOWN", "PREPARED", "SDK_DISPATCHED", "SDK_PENDING", "PURCHASED",
            "VERIFY_READY", "VERIFY_UNKNOWN", "GRANTED", "PAYMENT_CONFLICT", "FINISH_UNKNOWN",
            "COMPLETE", "CANCELLED", "REJECTED", "OWNER_CONFLICT", "REFUNDED"));
    private final Store store;
    public ViewerStoreJournal(Store store) { if (store == null) throw new IllegalArgumentException("Missing Store journal"); this.store = store; }

    /**
     * Collects intent keys across all owners in one transaction and writes nothing.
     */
    public Set<String> keys() throws Unavailable {
        return transact((records, access) -> {
            Set<String> result = new HashSet<>(); for (JsonObject record : records) result.add(new Record(record).key());
            return Collections.unmodifiableSet(result);
        });
    }

    /**
     * A null ownerID matches nothing, because each stored owner is validated as a non-empty
     * string. The result is a snapshot that can go stale once the transaction ends.
     */
    public List<Record> records(String ownerID) throws Unavailable {
        return transact((raw, access) -> {
            List<Record> result = new ArrayList<>();
            for (JsonObject json : raw) { Record record = new Record(json); if (record.ownerID.equals(ownerID)) result.add(record); }
            return Collections.unmodifiableList(result);
        });
    }

    /**
     * If the owner already has an open record for this product, it is returned unchanged, even
     * when price, pair or quote differ, so repeated calls resume the same checkout. Otherwise a
     * new CHECKOUT_UNKNOWN record is stored with a fresh intent key and a serialized CHECKOUT
     * command.
     */
    public Record begin(String ownerID, String pairBinding, ViewerStore.Product product, String displayPrice,
                        String currency, String period, String quoteIdentity) throws Unavailable {
        final String captured = quoteIdentity;
        return transact((records, access) -> {
        for (JsonObject json : records) {
            Record record = new Record(json);
            if (record.ownerID.equals(ownerID) && record.productCode.equals(product.productCode) && !record.closed())
                return record;
        }
        // Checked after the open-record scan, so a resumable record is still returned when the
        // product no longer allows purchase.
        if (!product.purchaseAllowed) throw new Unavailable();
        // When full, the first closed record in stored order is dropped; with twelve open records
        // nothing can go, and begin fails.
        if (records.size() >= MAX_RECORDS) {
            JsonObject closed = null;
            for (JsonObject json : records) if (new Record(json).closed()) { closed = json; break; }
            if (closed == null) throw new Unavailable();
            records.remove(closed);
        }
        JsonObject json = base(ownerID, pairBinding, product.productCode, product.storeProductID, displayPrice, currency, period);
        json.addProperty("drama", product.dramaID);
        JsonObject body = new JsonObject();
        body.addProperty("store", "GOOGLE");
        body.addProperty("product_code", product.productCode);
        body.addProperty("store_product_id", product.storeProductID);
        // Record later requires the command's idempotency key to equal intent_key, so both must
        // come from the same value.
        body.addProperty("idempotency_key", json.get("intent_key").getAsString());
        ViewerStore.Command command = ViewerStoreClient.command("CHECKOUT", body);
        json.addProperty("quote_identity", captured);
        // The command bytes are kept as a string so Record can rebuild the command with
        // ViewerStoreClient.original on every read.
        json.addProperty("checkout_body", new String(command.bytes(), StandardCharsets.UTF_8));
        json.addProperty("state", "CHECKOUT_UNKNOWN");
        // save builds a Record from the new JSON before writing, so an invalid field, such as a
        // quote identity that is not 64 lowercase hex characters, fails begin with nothing
        // written.
        records.add(json); return save(records, access, json);
        });
    }

    public Record checkout(Record expected, ViewerStore.Checkout checkout) throws Unavailable {
        // Repeating the call with identical checkout JSON is accepted; different JSON fails. Only
        // CHECKOUT_UNKNOWN advances to PREPARED, and any later state is kept.
        return update(expected, json -> { if (checkout == null || expected.checkoutCommand == null) throw new Unavailable();
            // The result is unused; any exception from this check aborts the change through
            // transact.
            ViewerStoreClient.parseCheckout(checkout.json(), expected.checkoutCommand);
            if (expected.checkout != null && !expected.checkout.json().equals(checkout.json())) throw new Unavailable();
            json.add("checkout", checkout.json());
            if ("CHECKOUT_UNKNOWN".equals(expected.state)) json.addProperty("state", "PREPARED"); });
    }

    public Record checkoutRejected(Record expected) throws Unavailable {
        // Closes only a checkout that never got an answer and has no token, payment command or
        // grant attached.
        return update(expected, json -> { if (!"CHECKOUT_UNKNOWN".equals(expected.state) || expected.checkoutCommand == null ||
                expected.checkout != null || expected.purchaseToken != null || expected.paymentCommand != null || expected.grant != null)
            throw new Unavailable(); json.addProperty("state", "REJECTED"); });
    }

    public Record discardPrepared(Record expected) throws Unavailable {
        return update(expected, json -> { if (!"PREPARED".equals(expected.state) || expected.checkout == null ||
                expected.purchaseToken != null || expected.paymentCommand != null) throw new Unavailable();
            json.addProperty("state", "CANCELLED"); });
    }

    /**
     * Dispatch to the store is recorded only while the checkout is still fresh according to
     * checkout.freshAfter for the given catalog time and nanos.
     */
    public Record launched(Record expected, String catalogAsOf, long checkoutNanos) throws Unavailable {
        return update(expected, json -> { if (!"PREPARED".equals(expected.state) || expected.checkout == null ||
                !expected.checkout.freshAfter(catalogAsOf, checkoutNanos)) throw new Unavailable();
            json.addProperty("state", "SDK_DISPATCHED"); });
    }

    public Record notDispatched(Record expected) throws Unavailable {
        // Reverts a dispatch that produced no purchase, so the same PREPARED checkout can be
        // launched again.
        return update(expected, json -> { if (!"SDK_DISPATCHED".equals(expected.state) || expected.purchaseToken != null ||
                expected.paymentCommand != null || expected.checkout == null) throw new Unavailable();
            json.addProperty("state", "PREPARED"); });
    }

    public Record purchase(Record expected, String storeProductID, String token, String purchaseState,
                           String storeAccountBinding) throws Unavailable {
        final String boundAccount = storeAccountBinding;
        return update(expected, json -> {
            // A token must be 1 to 2048 UTF-8 bytes with no control characters. The account
            // binding is compared only when both a checkout and a binding are present. Once a
            // token is stored, any different token is refused.
            if (!expected.storeProductID.equals(storeProductID) || !safe(token, 2048) ||
                    !Arrays.asList("PENDING", "PURCHASED").contains(purchaseState) ||
                    (expected.checkout != null && boundAccount != null && !expected.checkout.storeAccountBinding.equals(boundAccount)) ||
                    (expected.purchaseToken != null && !expected.purchaseToken.equals(token)) || expected.closed())
                throw new Unavailable();
            // A VERIFY_UNKNOWN record must still pass canVerifyPayment, so one whose stored
            // payment command no longer matches its evidence is refused.
            if ("VERIFY_UNKNOWN".equals(expected.state) && !expected.canVerifyPayment()) throw new Unavailable();
            // A purchase never moves back from PURCHASED to PENDING; the reverse move is allowed.
            if ("PURCHASED".equals(expected.purchaseState) && "PENDING".equals(purchaseState))
                throw new Unavailable();
            json.addProperty("token", token); json.addProperty("purchase_state", purchaseState);
            // Example: PENDING on SDK_DISPATCHED gives SDK_PENDING, and a later PURCHASED gives
            // PURCHASED. Once a payment command exists, the token and purchase state are rewritten
            // but the state is kept.
            if (expected.paymentCommand == null) json.addProperty("state", "PENDING".equals(purchaseState) ? "SDK_PENDING" : "PURCHASED");
        });
    }

    public Record cancelled(Record expected) throws Unavailable {
        // Cancellation is only accepted before any token arrives.
        return update(expected, json -> { if (!"SDK_DISPATCHED".equals(expected.state) || expected.purchaseToken != null)
            throw new Unavailable(); json.addProperty("state", "CANCELLED"); });
    }

    public Record verification(Record expected) throws Unavailable {
        return update(expected, json -> {
            if (!"PURCHASED".equals(expected.state) || !expected.canVerifyPayment()) throw new Unavailable();
            String evidence = evidence(expected.purchaseToken, expected.productCode);
            // Records without a checkout, such as those made by restore, use RESTORE and name the
            // store; others use VERIFY and bind the checkout ID and request hash.
            String operation = expected.checkout == null ? "RESTORE" : "VERIFY";
            JsonObject body = new JsonObject();
            if (expected.checkout == null) {
                body.addProperty("store", "GOOGLE");
            } else {
                body.addProperty("checkout_id", expected.checkout.checkoutID);
                body.addProperty("request_checkout_sha256", expected.checkout.requestSHA256);
            }
            // A fresh random key, not the intent key; canVerifyPayment requires a PURCHASED record
            // to have no payment command, so the command is built only once.
            body.addProperty("idempotency_key", key());
            body.addProperty("transaction_evidence", evidence);
            ViewerStore.Command command = ViewerStoreClient.command(operation, body);
            json.addProperty("payment_body", new String(command.bytes(), StandardCharsets.UTF_8));
            json.addProperty("operation", operation);
            json.addProperty("state", "VERIFY_READY"); });
    }

    public Record verificationDispatched(Record expected) throws Unavailable {
        // Marks the command as sent; the record stays verifiable only while canVerifyPayment still
        // holds.
        return update(expected, json -> { if (!"VERIFY_READY".equals(expected.state) || !expected.canVerifyPayment())
            throw new Unavailable(); json.addProperty("state", "VERIFY_UNKNOWN"); });
    }

    /**
     * Rereads the journal and returns false rather than throwing when the record is gone, is no
     * longer verifiable, has another pair binding or differs in any field encodeRecord compares.
     */
    public boolean isCurrentVerification(Record expected) throws Unavailable {
        if (!"VERIFY_UNKNOWN".equals(expected.state) || !expected.canVerifyPayment()) return false;
        for (Record current : records(expected.ownerID)) if (expected.key().equals(current.key()))
            return current.canVerifyPayment() && expected.pairBinding.equals(current.pairBinding) &&
                    encodeRecord(expected).equals(encodeRecord(current));
        return false;
    }

    /**
     * Adds a purchase found at the store without a checkout. An existing record of this owner with
     * the same token is returned, unless its SKU differs, which fails. A VERIFY_UNKNOWN record for
     * the same SKU that cannot be verified is also returned. Otherwise a new record without price
     * or currency is stored.
     */
    public Record restore(String ownerID, String pairBinding, ViewerStore.Product product,
                          String token, String purchaseState, String storeAccountBinding) throws Unavailable {
        final String capturedPurchaseState = purchaseState;
        return transact((records, access) -> {
        for (JsonObject json : records) {
            Record record = new Record(json);
            if (!ownerID.equals(record.ownerID)) continue;
            if (token.equals(record.purchaseToken)) {
                if (!record.storeProductID.equals(product.storeProductID)) throw new Unavailable();
                // A REFUNDED record with the same token is skipped, so the scan goes on and may
                // store a new record carrying that token.
                if (!"REFUNDED".equals(record.state)) { return record; }
            }
            if (record.storeProductID.equals(product.storeProductID) &&
                    "VERIFY_UNKNOWN".equals(record.state) && !record.canVerifyPayment()) return record;
        }
        // Unlike begin, no closed record is evicted.
        if (records.size() >= MAX_RECORDS) throw new Unavailable();
        JsonObject json = base(ownerID, pairBinding, product.productCode, product.storeProductID, null, null, product.subscriptionPeriod);
        json.addProperty("drama", product.dramaID); json.addProperty("state", "PURCHASED");
        json.addProperty("token", token); json.addProperty("purchase_state", capturedPurchaseState);
        // Any value other than PURCHASED ends in SDK_PENDING; Record then rejects every purchase
        // state except PENDING and PURCHASED, so other values fail in save.
        if (!"PURCHASED".equals(capturedPurchaseState)) json.addProperty("state", "SDK_PENDING");
        records.add(json); return save(records, access, json);
        });
    }

    public Record grant(Record expected, ViewerStore.Grant grant) throws Unavailable {
        // A REFUNDED record never takes a grant.
        return update(expected, json -> { if (grant == null || "REFUNDED".equals(expected.state)) throw new Unavailable();
            ViewerStoreClient.parseGrant(grant.json(), expected.paymentCommand, expected.checkout);
            // A repeated identical grant is accepted; a different one fails.
            if (expected.grant != null && !expected.grant.json().equals(grant.json())) throw new Unavailable();
            json.add("grant", grant.json());
            // The state becomes the grant's own status, which must be in STATES or save fails; a
            // COMPLETE record keeps its state.
            if (!"COMPLETE".equals(expected.state)) json.addProperty("state", grant.grantStatus); });
    }

    public Record ownerConflict(Record expected) throws Unavailable {
        // Closes an unconfirmed RESTORE verification that never had a checkout or grant.
        return update(expected, json -> { if (!"VERIFY_UNKNOWN".equals(expected.state) || expected.paymentCommand == null ||
                !"RESTORE".equals(expected.paymentCommand.operation) || expected.checkout != null || expected.grant != null)
            throw new Unavailable(); json.addProperty("state", "OWNER_CONFLICT"); });
    }

    public Record refunded(Record expected) throws Unavailable {
        // Like ownerConflict, but it also requires that no checkout command was ever stored.
        return update(expected, json -> { if (!"VERIFY_UNKNOWN".equals(expected.state) || expected.paymentCommand == null ||
                !"RESTORE".equals(expected.paymentCommand.operation) || expected.checkout != null ||
                expected.checkoutCommand != null || expected.grant != null)
            throw new Unavailable(); json.addProperty("state", "REFUNDED"); });
    }

    public Record finishing(Record expected) throws Unavailable {
        // Needs a GRANTED grant and an open record, and marks the finish as started but
        // unconfirmed.
        return update(expected, json -> { if (expected.grant == null || !"GRANTED".equals(expected.grant.grantStatus) ||
                expected.closed()) throw new Unavailable(); json.addProperty("state", "FINISH_UNKNOWN"); });
    }

    public Record finished(Record expected) throws Unavailable {
        // No closed check, so repeating it on a COMPLETE record rewrites the same state.
        return update(expected, json -> { if (expected.grant == null || !"GRANTED".equals(expected.grant.grantStatus))
            throw new Unavailable(); json.addProperty("state", "COMPLETE"); });
    }

    // Applies the change only if the stored record is still exactly the one the caller saw.
    private Record update(Record expected, Change change) throws Unavailable {
        // Records match on owner and intent key. encodeRecord then compares state, checkout JSON,
        // payment request hash, grant JSON, token and purchase state; other fields, such as the
        // pair binding, are not compared.
        return transact((records, access) -> {
        for (JsonObject json : records) {
            Record current = new Record(json);
            if (current.ownerID.equals(expected.ownerID) && current.key().equals(expected.key())) {
                if (!encodeRecord(current).equals(encodeRecord(expected))) throw new Unavailable();
                // change edits the stored JsonObject in place, and save rebuilds a Record from it,
                // so the edited record passes full validation before the write.
                change.run(json); return save(records, access, json);
            }
        }
        throw new Unavailable();
        });
    }

    /**
     * Every exception thrown inside the transaction, whether from parsing, validation or the
     * Store, is replaced by a new Unavailable.
     */
    private <T> T transact(Action<T> action) throws Unavailable {
        try { return store.transaction(access -> {
            byte[] bytes = access.read();
            List<JsonObject> records = new ArrayList<>();
            if (bytes != null) {
                JsonElement element = ViewerStoreClient.parse(bytes);
                // Every stored record is fully validated on load, so a single malformed record
                // blocks every operation, including keys and records.
                if (!element.isJsonArray() || element.getAsJsonArray().size() > MAX_RECORDS) throw new Unavailable();
                Set<String> keys = new HashSet<>();
                for (JsonElement item : element.getAsJsonArray()) {
                    if (!item.isJsonObject()) throw new Unavailable();
                    JsonObject json = item.getAsJsonObject(); Record record = new Record(json);
                    // A duplicate intent key fails the load, which keeps update's key lookup
                    // unambiguous.
                    if (!keys.add(record.key())) throw new Unavailable(); records.add(json);
                }
            }
            // The action gets the mutable list; only save writes, so an action that returns
            // without saving leaves the stored bytes untouched.
            return action.run(records, access);
        }); } catch (Exception cause) { throw new Unavailable(); }
    }

    private interface Action<T> { T run(List<JsonObject> records, Access access) throws Exception; }
    private interface Change { void run(JsonObject json) throws Exception; }
    // Writes the whole journal and reads it back to confirm the write.
    private static Record save(List<JsonObject> records, Access access, JsonObject first) throws Exception {
        // Only the given record is validated here; the other records were validated when transact
        // loaded them.
        Record record = new Record(first); JsonArray array = new JsonArray();
        for (JsonObject json : records) array.add(json);
        byte[] data = array.toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > MAX_BYTES) throw new Unavailable();
        // A read-back mismatch throws, and transact turns it into Unavailable; whether the
        // replaced bytes are undone depends on the Store.
        access.replace(data); byte[] written = access.read();
        if (!Arrays.equals(data, written)) throw new Unavailable();
        return record;
    }
    private static JsonObject base(String ownerID, String pairBinding, String productCode, String storeProductID,
                                   String price, String currency, String period) {
        // Optional fields are written as explicit JSON null because Record reads them with
        // json.get(name).isJsonNull(), and a missing property would make get return null and
        // throw. Drama is read only after a has check, and callers add state.
        JsonObject json = new JsonObject(); json.addProperty("intent_key", key());
        json.addProperty("owner", ownerID); json.addProperty("pair", pairBinding);
        json.addProperty("product", productCode); json.addProperty("sku", storeProductID);
        json.addProperty("price", price); json.addProperty("currency", currency);
        json.addProperty("period", period);
        for (String field : Arrays.asList("checkout_body", "checkout", "payment_body", "operation", "grant", "token", "purchase_state", "quote_identity"))
            json.add(field, JsonNull.INSTANCE);
        return json;
    }
    /**
     * The property must exist; only its value may be JSON null.
     */
    private static String nullable(JsonObject json, String name) { return json.get(name).isJsonNull() ? null : json.get(name).getAsString(); }
    /**
     * Example: "abc" passes, while "abc\n" fails on the newline, as does any empty string.
     */
    private static boolean safe(String value, int max) {
        if (value == null || value.isEmpty() || value.getBytes(StandardCharsets.UTF_8).length > max) return false;
        for (char character : value.toCharArray()) if (character < 0x20 || character == 0x7F) return false;
        return true;
    }
    /**
     * Fields are joined with NUL separators, and a null token or purchase state is rendered as
     * "null".
     */
    private static String encodeRecord(Record r) {
        return r.state + "\0" + (r.checkout == null ? "" : r.checkout.json()) + "\0" +
                (r.paymentCommand == null ? "" : r.paymentCommand.requestSHA256) + "\0" +
                (r.grant == null ? "" : r.grant.json()) + "\0" + r.purchaseToken + "\0" + r.purchaseState;
    }

    /**
     * Sixteen random bytes give 32 lowercase hex digits after "SIK-", the form Record requires for
     * intent keys.
     */
    public static String key() { byte[] random = new byte[16]; new SecureRandom().nextBytes(random); StringBuilder text = new StringBuilder("SIK-"); for (byte value : random) text.append(String.format(Locale.ROOT, "%02x", value & 0xFF)); return text.toString(); }
    /**
     * Deterministic output lets canVerifyPayment rebuild the evidence and compare it as a string
     * with the one stored in the payment command.
     */
    public static String evidence(String token, String productCode) { JsonObject object = new JsonObject(); object.addProperty("purchase_token", token); object.addProperty("product_type", "vd.vip.monthly.usd20".equals(productCode) ? "SUBSCRIPTION" : "PRODUCT"); return object.toString(); }

    /**
     * An immutable view of one journal entry, built only from JSON that passes every check in its
     * constructor.
     */
    public static final class Record {
        public final String dramaID, quoteIdentity, ownerID, pairBinding, productCode, storeProductID, displayPrice, currency, period, state, purchaseToken, purchaseState, intentKey;
        public final ViewerStore.Command checkoutCommand, paymentCommand; public final ViewerStore.Checkout checkout; public final ViewerStore.Grant grant;
        /**
         * Commands are parsed before the checkout and grant because those parsers take the
         * commands as input.
         */
        private Record(JsonObject json) throws Exception { dramaID = json.has("drama") ? nullable(json, "drama") : null; quoteIdentity = nullable(json, "quote_identity"); ownerID = json.get("owner").getAsString(); pairBinding = json.get("pair").getAsString(); productCode = json.get("product").getAsString(); storeProductID = json.get("sku").getAsString(); displayPrice = nullable(json, "price"); currency = nullable(json, "currency"); period = nullable(json, "period"); state = json.get("state").getAsString(); purchaseToken = nullable(json, "token"); purchaseState = nullable(json, "purchase_state"); intentKey = json.get("intent_key").getAsString();
            checkoutCommand = json.get("checkout_body").isJsonNull() ? null : ViewerStoreClient.original("CHECKOUT", json.get("checkout_body").getAsString().getBytes(StandardCharsets.UTF_8));
            checkout = json.get("checkout").isJsonNull() ? null : ViewerStoreClient.parseCheckout(json.getAsJsonObject("checkout"), checkoutCommand);
            paymentCommand = json.get("payment_body").isJsonNull() ? null : ViewerStoreClient.original(json.get("operation").getAsString(), json.get("payment_body").getAsString().getBytes(StandardCharsets.UTF_8));
            grant = json.get("grant").isJsonNull() ? null : ViewerStoreClient.parseGrant(json.getAsJsonObject("grant"), paymentCommand, checkout);
            // The two listed product codes must have no drama, and all others need a drama ID of 1
            // to 48 characters. Price and currency are either both present or both absent, and the
            // period is P1M or absent.
            if (!ownerID.matches("[A-Za-z0-9_-]{1,128}") || !pairBinding.matches("[a-f0-9]{64}") ||
                    !intentKey.matches("SIK-[a-f0-9]{32}") || !productCode.matches("[A-Za-z0-9_.-]{1,128}") ||
                    !(Arrays.asList("vd.coins.usd20", "vd.vip.monthly.usd20").contains(productCode) ? dramaID == null : dramaID != null && dramaID.matches("[A-Za-z0-9_-]{1,48}")) ||
                    !safe(storeProductID, 160) || (displayPrice != null && !safe(displayPrice, 200)) || (currency != null && !currency.matches("[A-Z]{3}")) || (displayPrice == null) != (currency == null) || (period != null && !"P1M".equals(period)) || (quoteIdentity != null && !quoteIdentity.matches("[a-f0-9]{64}")) || !STATES.contains(state)) throw new Unavailable();
            // Ties the stored CHECKOUT command to this record's intent key.
            if (checkoutCommand != null && !intentKey.equals(checkoutCommand.idempotencyKey)) throw new Unavailable();
            if (checkout != null && (!checkout.productCode.equals(productCode) || !checkout.storeProductID.equals(storeProductID) || !Objects.equals(dramaID, checkout.dramaID))) throw new Unavailable();
            if (purchaseToken != null && (!safe(purchaseToken, 2048) || !Arrays.asList("PENDING", "PURCHASED").contains(purchaseState))) throw new Unavailable();
            // A payment command with no token is allowed only in VERIFY_UNKNOWN.
            if (paymentCommand != null && purchaseToken == null && !"VERIFY_UNKNOWN".equals(state)) throw new Unavailable();
            if (("OWNER_CONFLICT".equals(state) || "REFUNDED".equals(state)) && (paymentCommand == null || !"RESTORE".equals(paymentCommand.operation) || checkout != null || checkoutCommand != null || grant != null)) throw new Unavailable();
            if (grant != null && (!grant.productCode.equals(productCode) || !grant.storeProductID.equals(storeProductID) || !Objects.equals(dramaID, grant.dramaID))) throw new Unavailable();
        }
        public String key() { return intentKey; }
        /**
         * FINISH_UNKNOWN and PAYMENT_CONFLICT are not closed, so begin still resumes such records
         * and never evicts them.
         */
        public boolean closed() { return "COMPLETE".equals(state) || "CANCELLED".equals(state) || "REJECTED".equals(state) || "OWNER_CONFLICT".equals(state) || "REFUNDED".equals(state); }
        /**
         * A purchased, ungranted token is required, and if a checkout command exists, its checkout
         * must be attached. In PURCHASED, verification is allowed only before a payment command
         * exists.
         */
        public boolean canVerifyPayment() { if (!"PURCHASED".equals(purchaseState) || purchaseToken == null || grant != null || (checkoutCommand != null && checkout == null)) return false;
            if ("PURCHASED".equals(state)) return paymentCommand == null;
            if (!("VERIFY_READY".equals(state) || "VERIFY_UNKNOWN".equals(state)) || paymentCommand == null) return false;
            try { JsonObject body = ViewerStoreClient.parse(paymentCommand.bytes()).getAsJsonObject();
                // The stored evidence must still match the current token and product code, so a
                // record whose token changed fails.
                if (!evidence(purchaseToken, productCode).equals(body.get("transaction_evidence").getAsString())) return false;
                if (checkout == null) return "RESTORE".equals(paymentCommand.operation);
                return "VERIFY".equals(paymentCommand.operation) && checkout.checkoutID.equals(body.get("checkout_id").getAsString()) && checkout.requestSHA256.equals(body.get("request_checkout_sha256").getAsString());
            } catch (Exception cause) { return false; } }
        /**
         * Keeps tokens, bindings and owner IDs out of logs and exception text.
         */
        @Override public String toString() { return "StoreRecord[redacted]"; }
    }
}
