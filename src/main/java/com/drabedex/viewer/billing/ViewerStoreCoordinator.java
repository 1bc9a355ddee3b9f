/*
 * Runs a Store purchase flow across a backend client, a persistent purchase journal and the Play
 * billing gateway, and sends immutable State snapshots to a Listener. Each public action calls
 * begin to claim the single active Operation and a store admission, then runs its steps on the
 * shared two-thread pool. identity runs first in every step: it pins the session binding and the
 * owner, and it opens the journal. Asynchronous gateway callbacks take extra Drain holds and
 * return to the pool through worker, so the Operation, and busy(), last until the final hold is
 * released. A failed presentation check retires the coordinator permanently.
 */
package com.drabedex.viewer.billing;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.drabedex.viewer.data.FavoriteAccountPager;
import com.drabedex.viewer.data.ViewerStore;
import com.drabedex.viewer.data.ViewerStoreClient;
import com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator;
import com.drabedex.viewer.playback.ViewerProgressCoordinator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Runs one Store operation at a time on a small background pool and reports state to a listener. */
public final class ViewerStoreCoordinator implements AutoCloseable {
    /**
     * changed carries a full snapshot each time. failed receives exceptions thrown by steps, pool
     * rejections and some Play query failures. Neither is called once mayPresent returns false.
     */
    public interface Listener { void changed(State state); void failed(Exception cause); }
    /** Hold counter for an operation; the last release drains it for good. */
    public static final class Drain {
        /**
         * holds starts at 1 for the hold that begin hands to the first worker. Example: begin (1),
         * retain for a callback (2), worker task ends (1), callback releases (0) and drains. After
         * that, retain and release return false, so completion runs at most once.
         */
        private int holds = 1; private boolean drained;
        /**
         * Refusing at Integer.MAX_VALUE keeps the counter from overflowing. A false result tells
         * the caller the operation is already over and it must not schedule more work.
         */
        public synchronized boolean retain() { if (drained || holds == Integer.MAX_VALUE) return false; ++holds; return true; }
        public synchronized boolean release() {
            if (drained || holds == 0) return false;
            // Only the release that moves holds from 1 to 0 returns true. The assignment inside
            // the expression marks the drain at that same moment.
            return --holds == 0 && (drained = true);
        }
        public synchronized boolean finished() { return drained; }
    }
    /** Marks when an operation's admissions have been closed. */
    public static final class PhysicalCompletion {
        /**
         * volatile so that a finish on a pool thread is seen by the retireAndDrain check running
         * on another thread.
         */
        private volatile boolean released;
        public boolean pending() { return !released; }
        /**
         * released is set only after release.run() returns. pending therefore stays true while
         * admissions are being closed, and also if closing throws.
         */
        public void finish(Runnable release) { release.run(); released = true; }
    }
    public static final class State {
        public final ViewerStore.Catalog catalog; public final List<GooglePlayBillingGateway.Quote> quotes;
        public final List<ViewerStoreJournal.Record> records; public final ViewerStoreJournal.Record selected; public final String notice;
        State(ViewerStore.Catalog catalog, List<GooglePlayBillingGateway.Quote> quotes,
              List<ViewerStoreJournal.Record> records, ViewerStoreJournal.Record selected, String notice) {
            // The lists are copied and then wrapped, so a listener's snapshot does not follow
            // later reassignments of the coordinator's lists.
            this.catalog = catalog; this.quotes = Collections.unmodifiableList(new ArrayList<>(quotes));
            this.records = Collections.unmodifiableList(new ArrayList<>(records));
            this.selected = selected; this.notice = notice;
        }
    }
    /**
     * Static, so every coordinator shares these two fixed daemon threads. When both threads are
     * busy and the 32-slot queue is full, execute throws RejectedExecutionException; worker and
     * observe handle that by releasing what they hold.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(32), r -> {
                Thread thread = new Thread(r, "viewer-store-operation"); thread.setDaemon(true); return thread;
            });
    /**
     * Lets step lambdas throw checked exceptions, which worker routes to error.
     */
    private interface Work { void run() throws Exception; }
    /**
     * Ties one Drain and one completion to the admissions taken for an action. authorization is
     * filled lazily by identity and is closed together with physical once the drain completes.
     */
    private static final class Operation {
        final Drain drain = new Drain(); final PhysicalCompletion completion = new PhysicalCompletion();
        final ViewerCoinUnlockCoordinator.StoreAdmission physical;
        ViewerProgressCoordinator.AuthorizationAdmission authorization;
        Operation(ViewerCoinUnlockCoordinator.StoreAdmission physical) { this.physical = physical; }
    }
    private final Context app; private final BooleanSupplier current; private final Listener listener;
    private final ViewerStoreClient client; private ViewerStoreJournal journal; private GooglePlayBillingGateway gateway;
    /**
     * binding and owner are set by the first identity call and must match on every later one.
     * retired is volatile because mayPresent reads it without the lock.
     */
    private String binding; private String owner; private volatile boolean retired;
    private ViewerStore.Catalog catalog; private List<GooglePlayBillingGateway.Quote> quotes = Collections.emptyList();
    private List<ViewerStoreJournal.Record> records = Collections.emptyList(); private ViewerStoreJournal.Record selected;
    /**
     * Non-null from begin until the draining release of that operation. It is read and written
     * only under this object's lock.
     */
    private Operation operation;

    public ViewerStoreCoordinator(Context context, String baseUrl, FavoriteAccountPager.SessionSource sessions,
                                  BooleanSupplier current, Listener listener) {
        // baseUrl and sessions are not checked here; they are passed straight to
        // ViewerStoreClient.
        if (context == null || current == null || listener == null) throw new IllegalArgumentException("Missing Store scope");
        this.app = context.getApplicationContext(); this.current = current; this.listener = listener;
        // The client receives mayPresent as its presentation check.
        client = new ViewerStoreClient(baseUrl, sessions, this::mayPresent);
    }
    /**
     * A current check that is false or throws closes the coordinator. One failed check therefore
     * retires it for good, and every later call returns false at the first test.
     */
    public boolean mayPresent() {
        if (retired) return false;
        try { if (current.getAsBoolean()) return true; } catch (Exception ignored) {}
        close(); return false;
    }
    /**
     * True while gateway callbacks are still pending, and until the operation's admissions have
     * been closed.
     */
    public synchronized boolean busy() { return operation != null; }

    /** Retires the coordinator; the returned check tells whether the active operation is still awaiting release. */
    public synchronized java.util.function.BooleanSupplier retireAndDrain() {
        // Closing first makes begin refuse new operations, so the operation captured next is the
        // last one this coordinator will have.
        close();
        final Operation operation = this.operation;
        // With no active operation the supplier returns false at once. Otherwise it reports true
        // until that operation's release has closed its admissions.
        return () -> operation != null && operation.completion.pending();
    }

    private Operation begin() throws Exception {
        // This check runs before the lock is taken. retired is tested again inside the lock
        // because close may run between the two checks.
        if (!mayPresent()) throw unavailable();
        synchronized (this) {
            if (retired || operation != null) throw unavailable();
            // A null admission means nothing has been claimed yet, so throwing here leaves
            // operation null.
            ViewerCoinUnlockCoordinator.StoreAdmission physical = ViewerCoinUnlockCoordinator.admitStore();
            if (physical == null) throw unavailable();
            // The new Drain starts with one hold. The caller passes that hold to worker with
            // callerHolds set to true.
            operation = new Operation(physical);
            return operation;
        }
    }
    /**
     * Only the release that drains runs the completion. The authorization admission, if identity
     * took one, is closed before the physical one. The slot is cleared only after both are closed,
     * and only if it still holds this operation, so busy stays true until then.
     */
    private void release(Operation owned) {
        if (!owned.drain.release()) return;
        owned.completion.finish(() -> { if (owned.authorization != null) owned.authorization.close(); owned.physical.close(); });
        synchronized (this) { if (operation == owned) operation = null; }
    }
    /**
     * With callerHolds false, the worker first takes its own hold and does nothing if the
     * operation has already drained. With true, it uses the caller's hold. Each accepted task is
     * paired with exactly one release: in finally, or on rejection.
     */
    private void worker(Operation owned, Work work, boolean callerHolds) {
        if (!callerHolds && !owned.drain.retain()) return;
        // Exceptions from the step reach the listener through error. The finally block releases
        // the hold even when the step fails, so a throwing step cannot keep its hold.
        try { IO.execute(() -> { try { work.run(); } catch (Exception e) { error(e); } finally { release(owned); } }); }
        catch (RejectedExecutionException rejected) { release(owned); error(unavailable()); }
    }
    private void identity(Operation owned) throws Exception {
        // A binding that differs from the first one seen is refused, so one coordinator never
        // mixes sessions.
        fence(); String nextBinding = client.binding();
        if (binding != null && !binding.equals(nextBinding)) throw unavailable(); binding = nextBinding;
        if (owned.authorization == null) {
            // The authorization admission is taken once per operation, for the pinned binding, and
            // closed by release.
            owned.authorization = ViewerProgressCoordinator.admitAuthorization(binding);
            if (owned.authorization == null) throw unavailable();
        }
        ViewerStore.Identity next = client.verify();
        // An owner change retires the coordinator before throwing, so no later action can run for
        // the new user.
        if (owner != null && !owner.equals(next.userID)) { close(); throw unavailable(); }
        // fence runs again after the network verify, so a coordinator retired in the meantime
        // stops before the journal is opened or read.
        owner = next.userID; fence(); if (journal == null) journal = AndroidStoreJournal.open(app);
    }
    public void load() {
        // The begin hold is released when this task ends. The extra hold taken before the quotes
        // request keeps the operation busy until the gateway answers.
        try { Operation owned = begin(); worker(owned, () -> {
            identity(owned); ViewerStore.Catalog nextCatalog = client.catalog(); fence();
            // The catalog must name this app's package as its provider namespace. Otherwise
            // nothing is stored.
            if (!app.getPackageName().equals(nextCatalog.providerAppNamespace)) throw unavailable();
            // selected is cleared because the record list has just been reloaded.
            catalog = nextCatalog; records = journal.records(owner); selected = null;
            gateway = GooglePlayBillingGateway.get(app); if (!owned.drain.retain()) throw unavailable();
            AtomicBoolean once = new AtomicBoolean(); gateway.quotes(nextCatalog, new GooglePlayBillingGateway.Callback<List<GooglePlayBillingGateway.Quote>>() {
                // once makes a second callback a no-op, so the quotes hold is released only once.
                // emit is used instead of refresh because the records were just read.
                public void success(List<GooglePlayBillingGateway.Quote> value) { if (once.compareAndSet(false, true)) { quotes = value; emit("READY"); release(owned); } }
                public void failure(int reason) { if (once.compareAndSet(false, true)) { quotes = Collections.emptyList(); emit("PLAY_UNAVAILABLE"); release(owned); } }
            });
        }, true); } catch (Exception e) { error(e); }
    }
    public void selectRecord(String key) {
        // Ignored while an operation runs, so a step's selected value is not replaced mid-flight.
        // An unknown key leaves the selection unchanged and emits nothing. A match emits the
        // record's own state as the notice.
        if (!mayPresent() || busy()) return;
        for (ViewerStoreJournal.Record record : records) if (record.key().equals(key)) { selected = record; emit(record.state); return; }
    }
    public void prepare(final String productCode) {
        try { Operation owned = begin(); worker(owned, () -> {
            identity(owned); GooglePlayBillingGateway.Quote quote = quote(productCode);
            // quote returns null for a missing or duplicated product code. readCatalog also
            // replaces the cached catalog, so the mapping is checked against the latest server
            // data.
            if (quote == null || !quote.fresh() || !quote.currentMapping(readCatalog())) throw unavailable();
            Set<String> existing = new HashSet<>();
            // Keys are gathered before journal.begin so that a record begin returns from an
            // earlier preparation can be recognised. Such a record is reported with its state and
            // is not checked out again.
            for (ViewerStoreJournal.Record value : journal.records(owner)) existing.add(value.key());
            ViewerStoreJournal.Record prepared = journal.begin(owner, binding, quote.product, quote.displayPrice,
                    quote.currency, quote.period, quote.identity()); selected = prepared;
            if (existing.contains(prepared.key())) { refresh(prepared.state); return; }
            // The listener hears CHECKOUT_UNKNOWN before the network call, because the outcome is
            // unknown until the client returns.
            refresh("CHECKOUT_UNKNOWN"); ViewerStore.Checkout checkout;
            try { checkout = client.checkout(prepared.checkoutCommand, owner); }
            catch (ViewerStoreClient.Failure refused) {
                // Only a refusal flagged checkoutRefused is journaled as rejected. Every failure
                // is still rethrown, so the listener also receives failed.
                if (refused.checkoutRefused) { selected = journal.checkoutRejected(prepared); refresh("REJECTED"); }
                throw refused;
            }
            // A checkout for a different provider namespace or environment than the cached catalog
            // is refused before it is written, so the record stays as begun.
            if (!catalog.providerAppNamespace.equals(checkout.providerAppNamespace)
                    || !catalog.providerEnvironment.equals(checkout.providerEnvironment)) throw unavailable();
            selected = journal.checkout(prepared, checkout); refresh("PREPARED");
        }, true); } catch (Exception e) { error(e); }
    }
    public void launch(final Activity activity) {
        try { Operation owned = begin(); worker(owned, () -> {
            identity(owned); final ViewerStoreJournal.Record record = selected;
            GooglePlayBillingGateway.Quote quote = record == null ? null : quote(record.productCode);
            // Launch needs a selected PREPARED record with a checkout, paired with the current
            // binding, and a fresh unique quote for its product.
            if (record == null || quote == null || !quote.fresh() || !binding.equals(record.pairBinding) || !"PREPARED".equals(record.state) || record.checkout == null) throw unavailable();
            if (!quote.sameReview(record)) throw new ViewerStoreClient.Failure(ViewerStoreClient.Kind.CHANGED, false);
            // The clock starts before the catalog fetch, so the fetch time counts against the
            // checkout's freshness. For example, a 2 s catalog read passes 2,000,000,000 ns to
            // freshAfter.
            final long launchStartedAt = SystemClock.elapsedRealtimeNanos();
            final ViewerStore.Catalog launchCatalog = readCatalog();
            if (!quote.currentMapping(launchCatalog)) {
                throw new ViewerStoreClient.Failure(ViewerStoreClient.Kind.CHANGED, false);
            }
            if (!record.checkout.freshAfter(launchCatalog.asOf, SystemClock.elapsedRealtimeNanos() - launchStartedAt)) {
                throw new ViewerStoreClient.Failure(ViewerStoreClient.Kind.EXPIRED, false);
            }
            // The elapsed time is measured again here, so the journal records the whole delay up
            // to the moment of launch.
            fence(); final ViewerStoreJournal.Record launched = journal.launched(record, launchCatalog.asOf,
                    SystemClock.elapsedRealtimeNanos() - launchStartedAt);
            // The late-purchase observer is registered before the gateway launch.
            selected = launched; observe(launched);
            // Two holds are taken: one for the terminal or notDispatched outcome and one for
            // returned. The operation stays busy until both are released.
            if (!owned.drain.retain()) throw unavailable(); if (!owned.drain.retain()) throw unavailable();
            final AtomicBoolean recorded = new AtomicBoolean();
            final AtomicBoolean completed = new AtomicBoolean();
            gateway.launch(activity, quote, launchCatalog, launched.checkout, launchStartedAt, this::mayPresent, new GooglePlayBillingGateway.PurchasesCallback() {
                public void terminal(int result, List<GooglePlayBillingGateway.PurchaseFact> facts) {
                    // recorded makes terminal and notDispatched mutually exclusive, and each can
                    // act only once.
                    if (!recorded.compareAndSet(false, true)) return;
                    // worker takes its own hold before release drops the callback's hold, so the
                    // Drain cannot reach zero between them.
                    worker(owned, () -> {
                        ViewerStoreJournal.Record current = find(launched.key(), launched.ownerID); boolean matched = false;
                        // Every fact for the record's store product is journaled in order. The
                        // result code matters only when no fact matched: 1 is journaled as
                        // cancelled, and any other value only emits UNKNOWN.
                        for (GooglePlayBillingGateway.PurchaseFact fact : facts) if (current.storeProductID.equals(fact.sku)) {
                            matched = true; current = journal.purchase(current, fact.sku, fact.token, fact.state, fact.account);
                        }
                        if (!matched && result == 1) current = journal.cancelled(current);
                        selected = current; refresh(matched ? current.state : result == 1 ? "CANCELLED" : "UNKNOWN");
                    }, false); release(owned);
                }
                public void notDispatched(int result) {
                    if (!recorded.compareAndSet(false, true)) return;
                    // Clearing quotes means a new load is needed before the next prepare or
                    // launch, because quote then returns null.
                    worker(owned, () -> { ViewerStoreJournal.Record current = find(launched.key(), launched.ownerID); selected = journal.notDispatched(current); quotes = Collections.emptyList(); refresh("REVIEW_REQUIRED"); }, false);
                    release(owned);
                }
                // returned releases its own hold, independently of the outcome callbacks.
                public void returned() { if (completed.compareAndSet(false, true)) release(owned); }
            });
            // Emitted when gateway.launch returns. The operation is still held by the two callback
            // holds at that point.
            refresh("SDK_DISPATCHED");
        }, true); } catch (Exception e) { error(e); }
    }

    private void observe(final ViewerStoreJournal.Record launched) throws Exception {
        // Observers are first trimmed to the keys the journal still has.
        gateway.retainObservers(journal.keys());
        gateway.observe(launched.key(), fact -> {
            // A late fact is accepted only for the launched product, and only if it carries an
            // account equal to the checkout's storeAccountBinding.
            if (!launched.storeProductID.equals(fact.sku) || launched.checkout == null || fact.account == null
                    || !launched.checkout.storeAccountBinding.equals(fact.account)) return;
            // Each accepted fact takes its own store admission and runs outside any Operation. It
            // does not keep busy true and emits nothing.
            final ViewerCoinUnlockCoordinator.StoreAdmission late = ViewerCoinUnlockCoordinator.admitStore(); if (late == null) return;
            try { IO.execute(() -> { try { ViewerStoreJournal.Record current = find(launched.key(), launched.ownerID);
                // A closed record is left untouched, and journal errors are swallowed. The
                // admission is closed in finally, or straight away if the pool rejects the task.
                if (!current.closed()) journal.purchase(current, fact.sku, fact.token, fact.state, fact.account); } catch (Exception ignored) { }
                finally { late.close(); } }); }
            catch (RejectedExecutionException rejected) { late.close(); }
        });
    }
    public void discardPrepared() {
        // Only the selected record of the pinned owner can be discarded. Quotes are cleared, so a
        // new load is needed before preparing again.
        try { Operation owned = begin(); worker(owned, () -> { identity(owned); ViewerStoreJournal.Record record = selected; if (record == null || !owner.equals(record.ownerID)) throw unavailable();
            selected = journal.discardPrepared(record); quotes = Collections.emptyList(); refresh("CANCELLED");
        }, true); } catch (Exception e) { error(e); }
    }
    public void verifyPayment() {
        try { Operation owned = begin(); worker(owned, () -> { identity(owned); final ViewerStoreJournal.Record original = selected;
            if (original == null || !owner.equals(original.ownerID) || !binding.equals(original.pairBinding) || !original.canVerifyPayment()) throw unavailable();
            // VERIFY_UNKNOWN means a submission may already have gone out. This path asks
            // recoverPayment for a receipt instead of resubmitting, and mayReplayVerification is
            // its guard.
            if ("VERIFY_UNKNOWN".equals(original.state)) {
                ViewerStore.Receipt proof = client.recoverPayment(
                        original.paymentCommand, original.checkout, owner, () -> mayReplayVerification(original));
                applyReceipt(original, proof); return;
            }
            // A PURCHASED record is first turned into a verification record. Other verifiable
            // states are reused as they are.
            final ViewerStoreJournal.Record verification = "PURCHASED".equals(original.state) ? journal.verification(original) : original;
            selected = verification; refresh("VERIFY_READY");
            // markVerificationDispatched is the client's dispatch hook. It journals the dispatch
            // and emits VERIFY_UNKNOWN.
            ViewerStore.Grant grant = client.submitPreparedPayment(verification.paymentCommand, verification.checkout, owner,
                    () -> markVerificationDispatched(verification));
            // The grant is applied to selected, which the hook may have replaced with the
            // dispatched record.
            selected = journal.grant(selected, grant); refresh(grant.grantStatus);
        }, true); } catch (Exception e) { error(e); }
    }

    private boolean markVerificationDispatched(final ViewerStoreJournal.Record verification) {
        // Returns false without journaling when the coordinator cannot present. That boolean is
        // passed back to submitPreparedPayment.
        if (!mayPresent()) return false;
        try {
            selected = journal.verificationDispatched(verification);
            refresh("VERIFY_UNKNOWN");
            return true;
        } catch (ViewerStoreJournal.Unavailable unavailable) {
            return false;
        }
    }

    private boolean mayReplayVerification(final ViewerStoreJournal.Record verification) {
        // Replay is allowed only while presenting, only for the binding the record was paired
        // with, and only if the journal still treats this record as the current verification.
        if (!mayPresent() || !binding.equals(verification.pairBinding)) return false;
        try {
            return journal.isCurrentVerification(verification);
        } catch (ViewerStoreJournal.Unavailable unavailable) {
            return false;
        }
    }
    public void receipt() {
        try { Operation owned = begin(); worker(owned, () -> { identity(owned); ViewerStoreJournal.Record record = selected; if (record == null || !owner.equals(record.ownerID)) throw unavailable();
            // The payment command is used when present. A VERIFY_UNKNOWN record without one has no
            // command to query, and neither does a record without a checkout command; both just
            // re-emit the current state.
            ViewerStore.Command command = record.paymentCommand != null ? record.paymentCommand
                    : ("VERIFY_UNKNOWN".equals(record.state) ? null : record.checkoutCommand);
            if (command == null) { refresh(record.state); return; }
            applyReceipt(record, client.receipt(command, record.checkout, owner));
        }, true); } catch (Exception e) { error(e); }
    }
    private void applyReceipt(ViewerStoreJournal.Record original, ViewerStore.Receipt proof) throws Exception {
        // Each part of the proof updates the journal starting from the original record.
        if (proof.checkout != null) selected = journal.checkout(original, proof.checkout);
        if (proof.grant != null) selected = journal.grant(original, proof.grant);
        if ("OWNER_CONFLICT".equals(proof.state) && !original.closed()) selected = journal.ownerConflict(original);
        // A REFUNDED proof closes an open record. For a closed record it is accepted only if that
        // record is already REFUNDED; otherwise the step fails.
        if ("REFUNDED".equals(proof.state)) { if (!original.closed()) selected = journal.refunded(original); else if (!"REFUNDED".equals(original.state)) throw unavailable(); }
        refresh(proof.state);
    }
    public void checkOriginalPayment() {
        try { Operation owned = begin(); worker(owned, () -> { identity(owned); final ViewerStoreJournal.Record original = selected;
            // Only SDK_PENDING or SDK_DISPATCHED records are checked against Play's purchase list.
            if (original == null || !owner.equals(original.ownerID) || (!"SDK_PENDING".equals(original.state) && !"SDK_DISPATCHED".equals(original.state))) throw unavailable();
            gateway = GooglePlayBillingGateway.get(app); if (!owned.drain.retain()) throw unavailable();
            AtomicBoolean once = new AtomicBoolean();
            gateway.query(new GooglePlayBillingGateway.Callback<List<GooglePlayBillingGateway.PurchaseFact>>() {
                public void success(final List<GooglePlayBillingGateway.PurchaseFact> facts) { if (!once.compareAndSet(false, true)) return;
                    worker(owned, () -> { fence(); GooglePlayBillingGateway.PurchaseFact newer = null;
                        for (GooglePlayBillingGateway.PurchaseFact fact : facts) if (matchesOriginalPayment(original, fact)) {
                            // More than one matching fact is ambiguous and aborts the step. A
                            // single match is journaled, and no match just re-emits the state.
                            if (newer != null) throw unavailable(); newer = fact;
                        }
                        if (newer != null) selected = journal.purchase(original, newer.sku, newer.token, newer.state, newer.account);
                        refresh(selected.state); }, false); release(owned); }
                // A failed query is reported through failed, and its hold is released.
                public void failure(int reason) { if (!once.compareAndSet(false, true)) return; error(unavailable()); release(owned); } }); }, true); } catch (Exception e) { error(e); }
    }
    /**
     * Example: a record with token t1 and a fact for the same product, PURCHASED, with token t2
     * returns false. A tokenless record matches only when fact.account equals the checkout's
     * storeAccountBinding, so a fact without an account never matches it.
     */
    static boolean matchesOriginalPayment(ViewerStoreJournal.Record original, GooglePlayBillingGateway.PurchaseFact fact) {
        if (fact.suspended || !original.storeProductID.equals(fact.sku)
                || (!"PENDING".equals(fact.state) && !"PURCHASED".equals(fact.state))) {
            return false;
        }
        if (original.checkout != null && fact.account != null
                && !original.checkout.storeAccountBinding.equals(fact.account)) return false;
        if (original.purchaseToken != null) return original.purchaseToken.equals(fact.token);
        return original.checkout != null && original.checkout.storeAccountBinding.equals(fact.account);
    }

    public void restore() {
        // readCatalog refreshes the cached catalog that product() searches below.
        try { Operation owned = begin(); worker(owned, () -> { identity(owned); readCatalog();
            gateway = GooglePlayBillingGateway.get(app); if (!owned.drain.retain()) throw unavailable();
            AtomicBoolean once = new AtomicBoolean();
            gateway.query(new GooglePlayBillingGateway.Callback<List<GooglePlayBillingGateway.PurchaseFact>>() {
                public void success(final List<GooglePlayBillingGateway.PurchaseFact> facts) { if (!once.compareAndSet(false, true)) return;
                    worker(owned, () -> { fence();
                        for (GooglePlayBillingGateway.PurchaseFact fact : facts) {
                            if (fact.suspended || !Arrays.asList("PENDING", "PURCHASED").contains(fact.state)) continue;
                            ViewerStoreJournal.Record match = null;
                            // Journal records are read again for each fact, so a record restored
                            // for an earlier fact is matched by a later fact with the same token
                            // rather than duplicated.
                            for (ViewerStoreJournal.Record record : journal.records(owner)) {
                                // A known token under a different store product aborts the whole
                                // restore.
                                if (fact.token.equals(record.purchaseToken) && !record.storeProductID.equals(fact.sku)) {
                                    throw unavailable();
                                }
                                if (matchesRestoreRecord(record, fact)) {
                                    if (match != null) throw unavailable(); match = record;
                                }
                            }
                            if (match != null) {
                                if (!match.storeProductID.equals(fact.sku)) throw unavailable();
                                // Closed records, records with a payment command and
                                // VERIFY_UNKNOWN records are only selected, never overwritten with
                                // the Play fact.
                                selected = match.closed() || match.paymentCommand != null
                                        || "VERIFY_UNKNOWN".equals(match.state) ? match
                                        : journal.purchase(match, fact.sku, fact.token, fact.state, fact.account);
                            } else {
                                // Facts for products that are unknown or duplicated in the catalog
                                // are skipped.
                                ViewerStore.Product product = product(fact.sku);
                                if (product != null) selected = journal.restore(owner, binding, product, fact.token, fact.state, fact.account);
                        } }
                        // RESTORE_EMPTY is sent only when Play returned no facts. If every fact
                        // was skipped, the notice is still RESTORED.
                        refresh(facts.isEmpty() ? "RESTORE_EMPTY" : "RESTORED"); }, false); release(owned); }
                public void failure(int reason) { if (!once.compareAndSet(false, true)) return; error(unavailable()); release(owned); } }); }, true); } catch (Exception e) { error(e); }
    }
    static boolean matchesRestoreRecord(ViewerStoreJournal.Record record, GooglePlayBillingGateway.PurchaseFact fact) {
        // Refunded records never match. A token match is accepted even for a closed record,
        // because it is tested before closed().
        if ("REFUNDED".equals(record.state) || !record.storeProductID.equals(fact.sku)) return false;
        if (fact.token.equals(record.purchaseToken)) return true;
        if (record.closed()) return false;
        // A VERIFY_UNKNOWN record that cannot verify payment matches any fact for its product,
        // whatever the account.
        if ("VERIFY_UNKNOWN".equals(record.state) && !record.canVerifyPayment()) return true;
        return record.checkout != null && record.checkout.storeAccountBinding.equals(fact.account);
    }
    public void finishPurchase() {
        try { Operation owned = begin(); worker(owned, () -> { identity(owned); final ViewerStoreJournal.Record record = selected;
            // Only an open record whose grant is GRANTED can be finished.
            if (record == null || record.grant == null || !"GRANTED".equals(record.grant.grantStatus) || record.closed()) throw unavailable();
            gateway = GooglePlayBillingGateway.get(app); final ViewerStoreJournal.Record finishing = journal.finishing(record); selected = finishing; refresh("FINISH_UNKNOWN");
            // A NONE completion action finishes locally without asking Play.
            if ("NONE".equals(record.grant.completionAction)) { selected = journal.finished(finishing); refresh("COMPLETE"); return; }
            if (!owned.drain.retain()) throw unavailable(); AtomicBoolean queried = new AtomicBoolean();
            gateway.query(new GooglePlayBillingGateway.Callback<List<GooglePlayBillingGateway.PurchaseFact>>() {
                public void success(List<GooglePlayBillingGateway.PurchaseFact> facts) { if (!queried.compareAndSet(false, true)) return;
                    worker(owned, () -> { fence(); boolean acknowledged = false, found = false;
                        // The fact for the record's token must be PURCHASED, unsuspended, for the
                        // same product and, when it names an account, the same account. If several
                        // facts share the token, the last one decides acknowledged.
                        for (GooglePlayBillingGateway.PurchaseFact fact : facts) if (finishing.purchaseToken.equals(fact.token)) {
                            found = true; if (!finishing.storeProductID.equals(fact.sku) || !"PURCHASED".equals(fact.state) || fact.suspended
                                    || (finishing.checkout != null && fact.account != null && !finishing.checkout.storeAccountBinding.equals(fact.account))) throw unavailable();
                            acknowledged = fact.acknowledged; }
                        // An already acknowledged purchase with GOOGLE_ACK completes without
                        // calling gateway.finish.
                        if (!found) throw unavailable(); if (acknowledged && "GOOGLE_ACK".equals(finishing.grant.completionAction)) { selected = journal.finished(finishing); refresh("COMPLETE"); return; }
                        if (!owned.drain.retain()) throw unavailable(); AtomicBoolean finished = new AtomicBoolean();
                        gateway.finish(finishing.grant.completionAction, finishing.purchaseToken, ViewerStoreCoordinator.this::mayPresent, new GooglePlayBillingGateway.Callback<Boolean>() {
                            // The record is found again by key, so finished is applied to the
                            // latest journal entry.
                            public void success(Boolean value) { if (!finished.compareAndSet(false, true)) return; worker(owned, () -> { selected = journal.finished(find(finishing.key(), finishing.ownerID)); refresh("COMPLETE"); }, false); release(owned); }
                            // A failed finish emits FINISH_UNKNOWN and leaves the journal at the
                            // finishing record.
                            public void failure(int reason) { if (!finished.compareAndSet(false, true)) return; emit("FINISH_UNKNOWN"); release(owned); } }); }, false); release(owned); }
                public void failure(int reason) { if (queried.compareAndSet(false, true)) { emit("FINISH_UNKNOWN"); release(owned); } } }); }, true); } catch (Exception e) { error(e); }
    }
    private ViewerStoreJournal.Record find(String key, String owner) throws ViewerStoreJournal.Unavailable {
        // Throws Unavailable when the key is absent for that owner. refresh relies on this, so a
        // selected record that vanished fails the step.
        for (ViewerStoreJournal.Record record : journal.records(owner)) if (key.equals(record.key())) return record; throw new ViewerStoreJournal.Unavailable();
    }
    private ViewerStore.Catalog readCatalog() throws Exception {
        ViewerStore.Catalog value = client.catalog(); fence();
        // The provider namespace must equal this app's package. Once a catalog is cached, the
        // namespace and environment may not change.
        if (!app.getPackageName().equals(value.providerAppNamespace)
                || (catalog != null && (!catalog.providerAppNamespace.equals(value.providerAppNamespace) || !catalog.providerEnvironment.equals(value.providerEnvironment)))) throw unavailable();
        catalog = value; return value;
    }
    private GooglePlayBillingGateway.Quote quote(String productCode) {
        // Returns null both for no match and for duplicates. For example, two quotes with
        // productCode A return null, so an ambiguous code is treated as missing.
        GooglePlayBillingGateway.Quote found = null; for (GooglePlayBillingGateway.Quote quote : quotes) if (quote.product.productCode.equals(productCode)) {
            if (found != null) return null; found = quote; } return found;
    }
    private ViewerStore.Product product(String sku) {
        // Same rule as quote: a store product ID that appears twice in the catalog yields null.
        ViewerStore.Product found = null; for (ViewerStore.Product product : catalog.products) if (product.storeProductID.equals(sku)) {
            if (found != null) return null; found = product; } return found;
    }
    /**
     * Reloads the owner's records and finds selected again by key before emitting.
     */
    private void refresh(String notice) throws ViewerStoreJournal.Unavailable { records = journal.records(owner);
        if (selected != null) selected = find(selected.key(), owner); emit(notice); }
    /**
     * Nothing is emitted when the coordinator cannot present. Evaluating mayPresent may itself
     * retire the coordinator.
     */
    private void emit(String notice) { if (mayPresent()) listener.changed(new State(catalog, quotes, records, selected, notice)); }
    private void error(Exception cause) { if (mayPresent()) listener.failed(cause); }
    /**
     * Throws the same CONFIG failure as unavailable, so steps stop as soon as the coordinator
     * retires.
     */
    private void fence() throws Exception { if (!mayPresent()) throw unavailable(); }
    private static ViewerStoreClient.Failure unavailable() { return new ViewerStoreClient.Failure(ViewerStoreClient.Kind.CONFIG, false); }
    /**
     * Does not wait for a running operation. retireAndDrain tells callers when its admissions have
     * been closed.
     */
    @Override public synchronized void close() { retired = true; client.close(); }
}
