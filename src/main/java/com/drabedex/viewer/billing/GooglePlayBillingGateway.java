/*
 * Wraps the Play Billing client as one shared instance that prices catalog products, launches
 * checkout, lists owned purchases and consumes or acknowledges them. Public operations post their
 * work to the main thread, connect first when the client is not ready, and answer through Callback
 * or PurchasesCallback. A launched checkout is held in a single FlowSlot, and the client's
 * purchase listener routes each update either to that flow's callback or to the registered
 * observers. Before the flow is installed, launch rechecks the quote's age, the storefront country
 * and the catalog mapping several times.
 */
package com.drabedex.viewer.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.drabedex.viewer.data.ViewerStore;
import com.drabedex.viewer.data.ViewerStoreClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class GooglePlayBillingGateway {
    /**
     * Quotes older than 120 seconds (120,000,000,000 ns) fail fresh(), and launch and dispatch
     * reject a quote once it passes this age.
     */
    private static final long FRESH_QUOTE_NANOS = 120_000_000_000L;
    /**
     * Caps the number of distinct observer ids. Registering an id that is already present replaces
     * its observer and is not blocked by the cap.
     */
    private static final int MAX_OBSERVERS = 12;
    /**
     * Guarded by the class lock, because it is only touched inside the synchronized get.
     */
    private static GooglePlayBillingGateway instance;
    private final BillingClient client;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one in-flight purchase flow. install refuses a second flow until the current
     * one has been taken.
     */
    private final FlowSlot<PurchaseFlow> flow = new FlowSlot<>();
    /**
     * Insertion-ordered, so observers are notified in the order they registered. All access
     * happens under this instance's lock.
     */
    private final Map<String, Observer> observers = new LinkedHashMap<>();

    /**
     * Uses the application context so the shared instance does not keep an Activity alive. The
     * context from the first call is the one the client is built with.
     */
    public static synchronized GooglePlayBillingGateway get(Context context) {
        if (instance == null) instance = new GooglePlayBillingGateway(context.getApplicationContext());
        return instance;
    }

    private GooglePlayBillingGateway(Context context) {
        client = BillingClient.newBuilder(context)
                .setListener((result, purchases) -> {
                    List<PurchaseFact> facts = facts(purchases);
                    // takeIf tests and clears the slot under one lock. A flow can therefore be
                    // taken only once, even if rejectDispatch or finishDispatch race with this
                    // listener.
                    PurchaseFlow pending = flow.takeIf(value -> {
                        // A failed result without purchases ends whatever flow is active
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK && facts.isEmpty()) return true;
                        // Example: a flow for sku "coins_100" bound to account "a1" is claimed by
                        // a fact with that same sku and account. A fact with a different account,
                        // or with a null account, leaves the flow in place and goes to the
                        // observers.
                        for (PurchaseFact fact : facts)
                            if (value.sku.equals(fact.sku) && value.account.equals(fact.account)) return true;
                        return false;
                    });
                    List<Observer> targets;
                    // Observers are copied under the lock so the callbacks run without holding it.
                    // This lets an observer close its own registration while it is being notified.
                    synchronized (GooglePlayBillingGateway.this) { targets = new ArrayList<>(observers.values()); }
                    // When a flow claims the update, its callback alone receives the facts, and
                    // observers see nothing from that update.
                    if (pending != null) pending.callback.terminal(result.getResponseCode(), facts);
                    else for (PurchaseFact fact : facts) for (Observer target : targets) target.observed(fact);
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    public interface Observer { void observed(PurchaseFact fact); }
    public interface Callback<T> { void success(T value); void failure(int code); }
    public interface PurchasesCallback { void notDispatched(int code); void terminal(int code, List<PurchaseFact> facts); void returned(); }
    public static final class PurchaseFact {
        public final String sku;
        public final String token;
        public final String state;
        public final String account;
        public final boolean acknowledged;
        public final boolean suspended;
        PurchaseFact(Purchase purchase) {
            // Multi-product purchases get a null sku. facts() only builds facts for single-product
            // purchases, so on that path the sku is always set.
            sku = purchase.getProducts().size() == 1 ? purchase.getProducts().get(0) : null;
            token = purchase.getPurchaseToken();
            state = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ? "PURCHASED"
                    : purchase.getPurchaseState() == Purchase.PurchaseState.PENDING ? "PENDING" : "UNKNOWN";
            AccountIdentifiers ids = purchase.getAccountIdentifiers();
            String value = ids == null ? null : ids.getObfuscatedAccountId();
            account = value == null || value.isEmpty() ? null : value;
            acknowledged = purchase.isAcknowledged();
            suspended = purchase.isSuspended();
        }
        /**
         * Hides the token and account so that logging a fact does not expose them.
         */
        @Override public String toString() { return "StorePurchase[redacted]"; }
    }
    /**
     * Returns true exactly once: on whichever of returned() or terminal() completes the pair.
     * Every later call returns false.
     */
    public static final class DispatchLatch {
        private boolean returned, terminal, released;
        public synchronized boolean returned() { returned = true; return release(); }
        public synchronized boolean terminal() { terminal = true; return release(); }
        private boolean release() { if (returned && terminal && !released) { released = true; return true; } return false; }
    }
    public static final class FlowSlot<T> {
        private T value;
        /**
         * Rejects null and refuses to overwrite an occupied slot. A second launch while one is in
         * flight therefore fails instead of replacing the first flow's callback.
         */
        public synchronized boolean install(T next) { if (next == null || value != null) return false; value = next; return true; }
        public synchronized T takeIf(java.util.function.Predicate<T> predicate) { if (value == null || !predicate.test(value)) return null; T old = value; value = null; return old; }
    }

    /**
     * The returned handle removes the entry only if the id still maps to this same observer.
     * Closing a stale handle after the id was re-registered leaves the newer observer in place.
     */
    public synchronized AutoCloseable observe(String id, Observer observer) {
        if (!observers.containsKey(id) && observers.size() >= MAX_OBSERVERS)
            throw new IllegalStateException("Store observations unavailable");
        observers.put(id, observer);
        return () -> { synchronized (GooglePlayBillingGateway.this) { if (observers.get(id) == observer) observers.remove(id); } };
    }
    /**
     * Drops every observer whose id is not in ids; ids not already registered add nothing.
     */
    public synchronized void retainObservers(Set<String> ids) { observers.keySet().retainAll(ids); }

    /**
     * Runs action on the main thread once the client is ready, starting a connection first when
     * needed. A setup failure code, or any RuntimeException, is reported through failure.
     * Disconnects are ignored here; the isReady check makes the next call reconnect.
     */
    private void connected(Runnable action, Callback<?> failure) {
        main.post(() -> {
            try {
                if (client.isReady()) { safe(action, failure); return; }
                client.startConnection(new BillingClientStateListener() {
                    public void onBillingServiceDisconnected() {}
                    public void onBillingSetupFinished(BillingResult result) {
                        // Re-posted so that action runs on the main thread, just as it does on the
                        // already-ready path.
                        main.post(() -> {
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) safe(action, failure);
                            else failure.failure(result.getResponseCode());
                        });
                    }
                });
            } catch (RuntimeException error) { failure.failure(BillingClient.BillingResponseCode.ERROR); }
        });
    }
    /**
     * Turns a RuntimeException thrown by action into an ERROR failure, so the caller still gets an
     * answer.
     */
    private static void safe(Runnable action, Callback<?> failure) { try { action.run(); } catch (RuntimeException error) { failure.failure(BillingClient.BillingResponseCode.ERROR); } }

    /**
     * Resolves the storefront country, filters the catalog to that country, then prices the
     * products one at a time. An ambiguous mapping surfaces as IllegalArgumentException and is
     * reported as ERROR.
     */
    public void quotes(ViewerStore.Catalog catalog, Callback<List<Quote>> callback) {
        connected(() -> country(new Callback<String>() {
            @Override public void success(String country) {
                try { queryQuote(storefrontProducts(catalog.products, country), 0, country, new ArrayList<>(), callback); }
                catch (IllegalArgumentException error) { callback.failure(BillingClient.BillingResponseCode.ERROR); }
            }
            @Override public void failure(int code) { callback.failure(code); }
        }), callback);
    }
    /**
     * A product with no market code applies in every country; a product with a market code is kept
     * only for that country. Two survivors with the same productCode throw. Example: for "DE",
     * entries (code X, market null) and (code X, market "DE") both survive, so the call throws.
     * Disallowed products are dropped only after the duplicate check, so they can still make a
     * mapping ambiguous.
     */
    private static List<ViewerStore.Product> storefrontProducts(List<ViewerStore.Product> products, String country) {
        Map<String, ViewerStore.Product> selected = new LinkedHashMap<>();
        for (ViewerStore.Product product : products) {
            if (product.marketCode != null && !country.equals(product.marketCode)) continue;
            if (selected.put(product.productCode, product) != null) throw new IllegalArgumentException("Ambiguous Store mapping");
        }
        List<ViewerStore.Product> result = new ArrayList<>();
        for (ViewerStore.Product product : selected.values()) if (product.purchaseAllowed) result.add(product);
        return result;
    }
    /**
     * Accepts only two uppercase letters other than "ZZ". An OK response without a usable code is
     * reported as ERROR, so failure never receives OK.
     */
    private void country(Callback<String> callback) {
        client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), (result, config) -> main.post(() -> {
            String value = config == null ? null : config.getCountryCode();
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && value != null
                    && value.matches("[A-Z]{2}") && !"ZZ".equals(value)) callback.success(value);
            else callback.failure(result.getResponseCode() == BillingClient.BillingResponseCode.OK ? BillingClient.BillingResponseCode.ERROR : result.getResponseCode());
        }));
    }
    /**
     * Prices products as a chain: each product's details query starts only after the previous
     * response arrives, adding to output. The first failed query stops the chain. A product is
     * skipped without failing when the response is not exactly one item with the same id and type,
     * or when select finds no single offer.
     */
    private void queryQuote(List<ViewerStore.Product> products, int index, String country, List<Quote> output, Callback<List<Quote>> callback) {
        // Copied before wrapping, so the delivered list cannot change through output.
        if (index == products.size()) { callback.success(Collections.unmodifiableList(new ArrayList<>(output))); return; }
        ViewerStore.Product product = products.get(index);
        // Products of type "VIP" are queried as subscriptions; every other type is queried as
        // in-app.
        String type = "VIP".equals(product.productType) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
                QueryProductDetailsParams.Product.newBuilder().setProductId(product.storeProductID).setProductType(type).build())).build();
        client.queryProductDetailsAsync(params, (result, details) -> main.post(() -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null) {
                callback.failure(result.getResponseCode() == BillingClient.BillingResponseCode.OK ? BillingClient.BillingResponseCode.ERROR : result.getResponseCode());
                return;
            }
            List<ProductDetails> items = details.getProductDetailsList();
            if (items != null && items.size() == 1 && product.storeProductID.equals(items.get(0).getProductId()) && type.equals(items.get(0).getProductType())) {
                Quote quote = select(product, items.get(0), country);
                if (quote != null) output.add(quote);
            }
            queryQuote(products, index + 1, country, output, callback);
        }));
    }
    /**
     * True only for a one-month, infinitely recurring, single-phase plan with no installments and
     * a null offer id. Example: ("P1M", INFINITE_RECURRING, 1, false, null) gives true, while
     * "P1Y", 2 phases, or a non-null offer id gives false.
     */
    static boolean monthly(String period, int recurrence, int phases, boolean installment, String offerId) {
        return "P1M".equals(period) && recurrence == ProductDetails.RecurrenceMode.INFINITE_RECURRING && phases == 1 && !installment && offerId == null;
    }
    private static Quote select(ViewerStore.Product product, ProductDetails details, String country) {
        List<Quote> values = new ArrayList<>();
        if (!"VIP".equals(product.productType)) {
            List<ProductDetails.OneTimePurchaseOfferDetails> offers = details.getOneTimePurchaseOfferDetailsList();
            // One-time offers count only when they have no rental or preorder details, a positive
            // price and a non-empty offer token.
            if (offers != null) for (ProductDetails.OneTimePurchaseOfferDetails offer : offers)
                if (offer.getRentalDetails() == null && offer.getPreorderDetails() == null && offer.getPriceAmountMicros() > 0 && offer.getOfferToken() != null && !offer.getOfferToken().isEmpty())
                    values.add(new Quote(product, details, offer.getFormattedPrice(), offer.getPriceCurrencyCode(), null, offer.getOfferToken(), country));
        } else {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            if (offers != null) for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                if (phases.size() != 1) continue;
                ProductDetails.PricingPhase phase = phases.get(0);
                if (monthly(phase.getBillingPeriod(), phase.getRecurrenceMode(), phases.size(), offer.getInstallmentPlanDetails() != null, offer.getOfferId()) && phase.getPriceAmountMicros() > 0)
                    values.add(new Quote(product, details, phase.getFormattedPrice(), phase.getPriceCurrencyCode(), "P1M", offer.getOfferToken(), country));
            }
        }
        // Exactly one qualifying offer is required. Zero or several offers give null, so the
        // product is left unquoted rather than picking between prices.
        return values.size() == 1 ? values.get(0) : null;
    }

    /**
     * First checks that the caller is current, the activity is alive, and the client is ready. It
     * also checks that the quote still matches the catalog, is purchasable and fresh, that
     * checkout.freshAfter accepts the time elapsed since readNanos, and that the checkout names
     * the same store product and drama. It then confirms the country, re-prices the product,
     * confirms the country again, and dispatches. Each rejection reports notDispatched and then
     * returned.
     */
    public void launch(Activity activity, Quote quote, ViewerStore.Catalog catalog, ViewerStore.Checkout checkout, long readNanos, java.util.function.BooleanSupplier current, PurchasesCallback callback) {
        main.post(() -> {
            try {
                if (!live(current) || activity.isFinishing() || activity.isDestroyed() || !client.isReady()
                        || !quote.currentMapping(catalog) || !quote.product.purchaseAllowed || !quote.fresh()
                        || !checkout.freshAfter(catalog.asOf, SystemClock.elapsedRealtimeNanos() - readNanos)
                        || !quote.product.storeProductID.equals(checkout.storeProductID)
                        || !Objects.equals(quote.product.dramaID, checkout.dramaID)) {
                    rejectDispatch(callback, BillingClient.BillingResponseCode.ERROR); return;
                }
                country(new Callback<String>() {
                    public void success(String country) {
                        // The country must still be the one the quote was priced in, so a
                        // storefront change after pricing cancels the launch.
                        if (!live(current) || !quote.country.equals(country) || !quote.fresh() || !checkout.freshAfter(catalog.asOf, SystemClock.elapsedRealtimeNanos() - readNanos)) {
                            rejectDispatch(callback, BillingClient.BillingResponseCode.ERROR); return;
                        }
                        queryQuote(Collections.singletonList(quote.product), 0, country, new ArrayList<>(), new Callback<List<Quote>>() {
                            public void success(List<Quote> value) {
                                // The re-priced quote must have the same identity (store id, offer
                                // token, price, currency, period and drama). Any price change
                                // since the user reviewed the quote rejects the launch.
                                if (value.size() != 1 || !quote.sameStorefrontReview(value.get(0))) { rejectDispatch(callback, BillingClient.BillingResponseCode.ERROR); return; }
                                Quote fresh = value.get(0);
                                country(new Callback<String>() {
                                    public void success(String end) {
                                        // Last country check just before dispatch. The newly
                                        // fetched quote is dispatched, but freshness is still
                                        // judged by the reviewed quote.
                                        if (fresh.country.equals(end) && quote.fresh()) dispatch(activity, fresh, catalog, checkout, readNanos, current, callback);
                                        else rejectDispatch(callback, BillingClient.BillingResponseCode.ERROR);
                                    }
                                    public void failure(int code) { rejectDispatch(callback, code); }
                                });
                            }
                            public void failure(int code) { rejectDispatch(callback, code); }
                        });
                    }
                    public void failure(int code) { rejectDispatch(callback, code); }
                });
            } catch (RuntimeException error) { rejectDispatch(callback, BillingClient.BillingResponseCode.ERROR); }
        });
    }
    /**
     * Rechecks liveness and freshness, then installs the flow before launching so the purchase
     * listener can route the result. The dispatched flag decides the report on an exception:
     * before install it is notDispatched, after install it is terminal. The finally block reports
     * returned on every path.
     */
    private void dispatch(Activity activity, Quote quote, ViewerStore.Catalog catalog, ViewerStore.Checkout checkout, long readNanos, java.util.function.BooleanSupplier current, PurchasesCallback callback) {
        boolean dispatched = false;
        try {
            if (!live(current) || activity.isFinishing() || activity.isDestroyed() || !client.isReady()
                    || !quote.fresh() || !checkout.freshAfter(catalog.asOf, SystemClock.elapsedRealtimeNanos() - readNanos)) {
                rejectDispatch(callback, BillingClient.BillingResponseCode.ERROR); return;
            }
            BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(quote.details).setOfferToken(quote.offerToken).build();
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(params))
                    .setObfuscatedAccountId(checkout.storeAccountBinding).build();
            // install fails if another flow is already in flight, and the launch is then rejected.
            if (!live(current) || !checkout.freshAfter(catalog.asOf, SystemClock.elapsedRealtimeNanos() - readNanos)
                    || !flow.install(new PurchaseFlow(callback, checkout.storeProductID, checkout.storeAccountBinding))) {
                rejectDispatch(callback, BillingClient.BillingResponseCode.ERROR); return;
            }
            dispatched = true;
            BillingResult result = client.launchBillingFlow(activity, flowParams);
            // A non-OK launch ends the flow at once as terminal with no facts. On OK, the purchase
            // listener later delivers the terminal result.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                finishDispatch(callback, result.getResponseCode());
            }
        } catch (RuntimeException error) {
            if (dispatched) finishDispatch(callback, BillingClient.BillingResponseCode.ERROR); else rejectDispatch(callback, BillingClient.BillingResponseCode.ERROR);
        } finally {
            callback.returned();
        }
    }
    private void rejectDispatch(PurchasesCallback callback, int code) {
        // Clears the slot only when it still holds this callback's flow, so another launch's flow
        // is left alone.
        flow.takeIf(value -> value.callback == callback);
        callback.notDispatched(code);
        callback.returned();
    }
    private void finishDispatch(PurchasesCallback callback, int code) {
        flow.takeIf(value -> value.callback == callback);
        callback.terminal(code, Collections.emptyList());
        callback.returned();
    }

    /**
     * Lists in-app purchases, then subscriptions including suspended ones, and delivers them
     * together in one list.
     */
    public void query(Callback<List<PurchaseFact>> callback) {
        connected(() -> queryType(BillingClient.ProductType.INAPP, new ArrayList<>(), callback), callback);
    }
    private void queryType(String type, List<PurchaseFact> output, Callback<List<PurchaseFact>> callback) {
        QueryPurchasesParams.Builder params = QueryPurchasesParams.newBuilder().setProductType(type);
        if (BillingClient.ProductType.SUBS.equals(type)) params.includeSuspendedSubscriptions(true);
        client.queryPurchasesAsync(params.build(), (result, purchases) -> main.post(() -> {
            // A failure for either type fails the whole query, and any in-app results already
            // gathered are discarded.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) { callback.failure(result.getResponseCode()); return; }
            output.addAll(facts(purchases));
            if (BillingClient.ProductType.INAPP.equals(type)) queryType(BillingClient.ProductType.SUBS, output, callback);
            else callback.success(Collections.unmodifiableList(output));
        }));
    }

    /**
     * "GOOGLE_CONSUME" consumes the purchase and requires the store to echo back the same token.
     * "GOOGLE_ACK" acknowledges it. "NONE" succeeds without a store call. Any other action fails
     * with ERROR. Liveness is checked once the client is ready, before any store call.
     */
    public void finish(String action, String token, java.util.function.BooleanSupplier current, Callback<Boolean> callback) {
        connected(() -> {
            if (!live(current)) { callback.failure(BillingClient.BillingResponseCode.ERROR); return; }
            if ("GOOGLE_CONSUME".equals(action)) client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), (result, purchaseToken) -> main.post(() -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && token.equals(purchaseToken)) callback.success(true);
                else callback.failure(result.getResponseCode());
            }));
            else if ("GOOGLE_ACK".equals(action)) client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(), result -> main.post(() -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) callback.success(true); else callback.failure(result.getResponseCode());
            }));
            else if ("NONE".equals(action)) callback.success(true);
            else callback.failure(BillingClient.BillingResponseCode.ERROR);
        }, callback);
    }

    /**
     * A null supplier, or one that throws, counts as not live.
     */
    private static boolean live(java.util.function.BooleanSupplier current) { try { return current != null && current.getAsBoolean(); } catch (Exception error) { return false; } }
    /**
     * Skips multi-product purchases and empty tokens. Returns an unmodifiable list, which is empty
     * when purchases is null.
     */
    private static List<PurchaseFact> facts(List<Purchase> purchases) {
        List<PurchaseFact> result = new ArrayList<>();
        if (purchases != null) for (Purchase purchase : purchases) if (purchase.getProducts().size() == 1 && !purchase.getPurchaseToken().isEmpty()) result.add(new PurchaseFact(purchase));
        return Collections.unmodifiableList(result);
    }
    /**
     * Identifies the in-flight checkout by its callback, and carries the sku and account the
     * purchase listener matches updates against.
     */
    private static final class PurchaseFlow { final PurchasesCallback callback; final String sku, account; PurchaseFlow(PurchasesCallback callback, String sku, String account) { this.callback=callback; this.sku=sku; this.account=account; } }
    /**
     * One priced offer for one catalog product in one storefront country. The details and offer
     * token stay private because only dispatch needs them.
     */
    public static final class Quote {
        public final ViewerStore.Product product;
        private final ProductDetails details;
        public final String displayPrice;
        public final String currency, period;
        private final String offerToken;
        private final String country;
        /**
         * Taken when the quote is built. System.nanoTime is monotonic, so fresh() is unaffected by
         * wall-clock changes.
         */
        private final long observed = System.nanoTime();
        Quote(ViewerStore.Product product, ProductDetails details, String amount, String currency, String period, String offerToken, String country) {
            this.product=product; this.details=details; this.displayPrice=amount; this.currency=currency; this.period=period; this.offerToken=offerToken; this.country=country;
        }
        public boolean fresh() { return System.nanoTime() - observed < FRESH_QUOTE_NANOS; }
        public String identity() {
            try {
                // Fields are joined with NUL separators so neighbouring values cannot run
                // together, and a null field becomes the text "null". Drama id and title are
                // included only when a drama id is set.
                return ViewerStoreClient.sha256((product.storeProductID + "\0" + offerToken + "\0" + displayPrice + "\0" + currency + "\0" + period + (product.dramaID == null ? "" : "\0" + product.dramaID + "\0" + product.dramaTitle)).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) { throw new IllegalStateException("Store quote unavailable"); }
        }
        /**
         * Matches a journal record only when product code, store id, price, currency, period and
         * quote identity all equal this quote's.
         */
        public boolean sameReview(ViewerStoreJournal.Record record) {
            return record.productCode.equals(product.productCode) && record.storeProductID.equals(product.storeProductID)
                    && Objects.equals(record.displayPrice, displayPrice) && Objects.equals(record.currency, currency)
                    && Objects.equals(record.period, period) && Objects.equals(record.quoteIdentity, identity());
        }
        /**
         * Requires the same country, product code and identity, so the offer token and price must
         * also agree.
         */
        private boolean sameStorefrontReview(Quote other) {
            return other != null && country.equals(other.country) && product.productCode.equals(other.product.productCode)
                    && identity().equals(other.identity());
        }
        /**
         * Re-filters the catalog for this quote's country and finds the same product code. Returns
         * true only if every mapped field is unchanged. A missing code, a product no longer
         * purchasable, or an ambiguous mapping returns false.
         */
        public boolean currentMapping(ViewerStore.Catalog catalog) {
            try {
                for (ViewerStore.Product current : storefrontProducts(catalog.products, country))
                    if (current.productCode.equals(product.productCode)) return current.storeProductID.equals(product.storeProductID)
                            && current.productType.equals(product.productType) && Objects.equals(current.marketCode, product.marketCode)
                            && Objects.equals(current.totalCoins, product.totalCoins) && Objects.equals(current.subscriptionPeriod, product.subscriptionPeriod)
                            && Objects.equals(current.dramaID, product.dramaID) && Objects.equals(current.dramaTitle, product.dramaTitle);
                return false;
            } catch (IllegalArgumentException error) { return false; }
        }
    }
}
