/*
 * Runs one episode's reward-ad session: it loads pending attempts from a journal or reads a fresh
 * offer, holds two admissions while work is in flight, records each attempt before asking the
 * client for an intent, marks the show as dispatched, and reads and journals receipts. The running
 * flag admits one operation at a time. The admissions are released only once no operation is
 * running and no SDK hold remains. Calls go in the order load, optional reserve, beginAd,
 * beforeShow or the test-ad bridge, then receipt reads and sdkFinished. Every step first checks
 * that the session is still current; if it is not, the session is closed.
 */
package com.drabedex.viewer.playback;

import com.drabedex.viewer.data.ViewerReward;
import com.drabedex.viewer.data.ViewerRewardClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class ViewerRewardCoordinator implements AutoCloseable {

    /**
     * Result of a load: the offer to show or report, whether it is an existing pending attempt,
     * and one time label per pending record.
     */
    public static final class Loaded {
        public final ViewerReward.Offer offer;
        public final boolean pending;
        public final List<String> attemptTimes;

        private Loaded(ViewerReward.Offer offer, boolean pending, List<ViewerRewardJournal.Record> records) {
            this.offer = offer;
            this.pending = pending;
            List<String> labels = new ArrayList<String>();
            // Each label is the intent's issue time when an intent was recorded, otherwise the
            // offer's as-of time, so records that never got an intent still get a label.
            for (ViewerRewardJournal.Record item : records)
                labels.add(item.intent == null ? item.offer.asOf : item.intent.issuedAt);
            attemptTimes = Collections.unmodifiableList(labels);
        }
    }

    private final ViewerRewardClient client;
    private final ViewerRewardJournal journal;
    private final String episode;
    private final BooleanSupplier current;
    /**
     * Reentrancy guard: set by enter, beginAd and the show and test-ad methods, and cleared by
     * exit; a second concurrent call fails instead of waiting.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    private ViewerProgressCoordinator.AuthorizationAdmission authorization;
    private List<ViewerRewardJournal.Record> lookupAttempts = Collections.emptyList();
    private ViewerReward.Offer prepared;
    private ViewerRewardJournal.Record original;
    private boolean anotherAttempt;
    private boolean resumeUnshown;
    private String owner;
    private String binding;
    /**
     * Admission from ViewerCoinUnlockCoordinator; at most one is held, and enter refuses to start
     * while one exists.
     */
    private ViewerCoinUnlockCoordinator.RewardAdmission physical;
    /**
     * True while an SDK reservation or an issued intent must keep the admissions alive after exit;
     * only sdkFinished or a failed enter clears it.
     */
    private boolean sdkHolding;
    private volatile boolean retired;

    public ViewerRewardCoordinator(
            ViewerRewardClient client,
            ViewerRewardJournal journal,
            String episode,
            BooleanSupplier current) {
        // The episode must be 1 to 48 letters, digits, underscores or hyphens, so "ep_01" passes
        // and "ep 01" or an empty string is rejected.
        if (client == null || journal == null
                || episode == null || !episode.matches("[A-Za-z0-9_-]{1,48}")
                || current == null) throw new IllegalArgumentException("Missing Reward scope");
        this.client = client;
        this.journal = journal;
        this.episode = episode;
        this.current = current;
    }

    public Loaded load() throws Exception {
        return load(false);
    }

    /**
     * With tryAgain false, any pending record is returned as pending. With tryAgain true, a
     * still-resumable record is reused and anything else leads to a server read. The first pending
     * record becomes the original attempt.
     */
    public Loaded load(boolean tryAgain) throws Exception {
        enter(false);
        try {
            verifyOwner();
            // Prepared, anotherAttempt and resumeUnshown are reset on every load, so an offer from
            // an earlier load can no longer pass mayStartPrepared or beginAd.
            lookupAttempts = journal.pendingRecords(binding, owner, episode);
            original = lookupAttempts.isEmpty() ? null : lookupAttempts.get(0);
            prepared = null;
            anotherAttempt = false;
            resumeUnshown = false;
            fence();
            if (original != null && !tryAgain) {
                // A pending record is reported without reading a new offer.
                return new Loaded(original.offer, true, lookupAttempts);
            }
            if (tryAgain && original != null && knownUnshown(original)) {
                // Resume the recorded unshown intent without reading a new offer.
                prepared = original.offer;
                resumeUnshown = true;
                return new Loaded(prepared, false, lookupAttempts);
            }
            ViewerRewardClient.OfferReading reading = client.readOffer(episode);
            fence();
            // A pending record may be replaced by a fresh attempt only when
            // the server reading allows it.
            anotherAttempt = original != null && reading.freshAttemptAllowed;
            // Example: a pending record exists, the server does not allow a fresh attempt, and the
            // offer state is "EXPIRED"; the old record is reported as pending and nothing is
            // prepared.
            if (original != null && !anotherAttempt && !"PLAYABLE".equals(reading.offer.state))
                return new Loaded(original.offer, true, lookupAttempts);
            prepared = reading.offer;
            return new Loaded(prepared, false, lookupAttempts);
        } finally {
            exit();
        }
    }

    private static boolean knownUnshown(ViewerRewardJournal.Record record) {
        // An intent may be resumed only while it is unexpired, was never
        // dispatched for showing, is not unknown, and has at most a
        // provider-pending receipt.
        return record.intent != null
                && record.intent.unexpired()
                && !record.showDispatched
                && !record.unknown
                && (record.receipt == null || "PENDING_PROVIDER".equals(record.receipt.outcome.state));
    }

    /**
     * Only the exact offer object returned by the last load qualifies, compared by identity rather
     * than equality, and only while its state is "REWARD_AVAILABLE".
     */
    public boolean mayStartPrepared(ViewerReward.Offer offer) {
        if (offer == null || prepared != offer || !"REWARD_AVAILABLE".equals(offer.state)) return false;
        // A resumed attempt relies on its recorded intent; a newly read offer
        // must still be fresh.
        return resumeUnshown ? original != null && knownUnshown(original) : offer.fresh();
    }

    /**
     * Takes both admissions ahead of beginAd so they survive the gap before the ad starts. It
     * needs a prior load that set the binding and prepared an offer. If authorization fails, the
     * physical admission is closed again so nothing is left half held.
     */
    public void reserveSDK() throws Exception {
        fence();
        synchronized (this) {
            if (running.get() || physical != null || binding == null || prepared == null)
                throw unavailable();
            physical = ViewerCoinUnlockCoordinator.admitReward();
            if (physical == null) throw unavailable();

            authorization = ViewerProgressCoordinator.admitAuthorization(binding);
            if (authorization == null) {
                physical.close();
                physical = null;
                throw unavailable();
            }
            sdkHolding = true;
        }
    }

    /**
     * Same reservation as reserveSDK, but it requires a verified owner instead of a prepared
     * offer.
     */
    public void reservePrivacy() throws Exception {
        fence();
        synchronized (this) {
            if (running.get() || physical != null || binding == null || owner == null)
                throw unavailable();
            physical = ViewerCoinUnlockCoordinator.admitReward();
            if (physical == null) throw unavailable();

            authorization = ViewerProgressCoordinator.admitAuthorization(binding);
            if (authorization == null) {
                physical.close();
                physical = null;
                throw unavailable();
            }
            sdkHolding = true;
        }
    }

    /**
     * Returns the intent to show. A resumed attempt returns its recorded intent; otherwise the
     * attempt is journaled first and an intent is then requested from the client. On success the
     * admissions stay held until sdkFinished.
     */
    public ViewerReward.Intent beginAd(ViewerReward.Offer selected) throws Exception {
        boolean retainedSDK;
        synchronized (this) {
            // A held admission is accepted only if it came from a reservation; otherwise another
            // operation owns it.
            if (physical != null && (!sdkHolding || authorization == null)) throw unavailable();
            if (original != null && !anotherAttempt && !resumeUnshown) throw unavailable();
            retainedSDK = physical != null;
        }
        // With a reservation, enter is skipped because it would refuse the existing admission;
        // only the running flag is taken.
        if (retainedSDK) {
            fence();
            if (!running.compareAndSet(false, true)) throw unavailable();
        } else {
            enter(true);
        }
        ViewerRewardJournal.Record pendingSignature = null;
        try {
            fence();
            if (selected == null || selected != prepared
                    || !"REWARD_AVAILABLE".equals(selected.state)
                    || !binding.equals(client.binding()))
                throw unavailable();

            verifyOwner();
            if (resumeUnshown) {
                // The journal is read again so a resume proceeds only if the stored record is the
                // same command and still resumable.
                ViewerRewardJournal.Record stored = journal.pending(binding, owner, episode);
                if (stored == null
                        || !stored.command.same(original.command)
                        || !knownUnshown(stored)) throw unavailable();
                resumeUnshown = false;
                prepared = null;
                original = stored;
                return stored.intent;
            }

            // Freshness is checked again right before the attempt is recorded.
            if (!selected.fresh()) throw unavailable();
            // The ticket's record becomes the original even when the ticket is not fresh, so later
            // receipt reads refer to what the journal holds.
            ViewerRewardJournal.Ticket ticket =
                    journal.begin(binding, owner, selected, anotherAttempt);
            original = ticket.record;
            prepared = null;
            anotherAttempt = false;
            if (!ticket.fresh) throw unavailable();
            // Set only after a fresh ticket, so the failure handling below settles only an attempt
            // that this call started.
            pendingSignature = original;
            fence();
            ViewerReward.Intent issued = client.intent(pendingSignature.offer, pendingSignature.command, owner);
            // The journal stores the issued intent; the returned record replaces the original so
            // beforeShow can match against it.
            original = journal.accepted(binding, pendingSignature, issued);
            fence();
            return issued;
        } catch (Exception e) {
            if (pendingSignature != null) {
                try {
                    // A failure that certainly rolled back is journaled as rejected; any other
                    // failure leaves the outcome unknown, which also stops knownUnshown from
                    // resuming it.
                    if (e instanceof ViewerRewardClient.Failure
                            && ((ViewerRewardClient.Failure) e).certainRollback())
                        journal.rejected(binding, pendingSignature, (ViewerRewardClient.Failure) e);
                    else
                        journal.unknown(binding, pendingSignature);
                } catch (Exception ignored) {
                    // The original failure remains the one that is thrown.
                }
            }
            // Any failure drops the SDK hold so the finally block can release both admissions.
            sdkFinished();
            throw e;
        } finally {
            exit();
        }
    }

    /**
     * Marking the show as dispatched before the ad plays makes knownUnshown false, so this intent
     * can never be resumed and shown a second time.
     */
    public void beforeShow(ViewerReward.Intent intent) throws Exception {
        if (!running.compareAndSet(false, true)) throw unavailable();
        try {
            fence();
            if (original == null || original.intent == null || !original.intent.same(intent))
                throw unavailable();
            if (!binding.equals(client.binding())) throw unavailable();
            original = journal.showDispatched(binding, original);
            fence();
        } finally { exit(); }
    }

    /**
     * beforeShow clears the running flag on exit, so it is taken again here before the bridge
     * call.
     */
    public String startTestAd(ViewerReward.Intent intent) throws Exception {
        beforeShow(intent);
        // Bridge calls are still reentrancy protected; the returned challenge
        // is passed through without being stored.
        if (!running.compareAndSet(false, true)) throw unavailable();
        try {
            fence();
            return client.startTestAd(intent);
        } finally { exit(); }
    }

    /**
     * Accepted only for the intent currently recorded and only after its show was dispatched.
     */
    public void finishTestAd(ViewerReward.Intent intent, String challenge) throws Exception {
        if (!running.compareAndSet(false, true)) throw unavailable();
        try {
            fence();
            if (original == null || original.intent == null || !original.intent.same(intent)
                    || !original.showDispatched) throw unavailable();
            client.finishTestAd(intent, challenge);
        } finally { exit(); }
    }

    public ViewerReward.Receipt receipt() throws Exception {
        return readReceipt(-1);
    }

    public ViewerReward.Receipt receiptAt(int index) throws Exception {
        if (index < 0) throw unavailable();
        return readReceipt(index);
    }

    /**
     * An index of -1 selects the original attempt, loading it from the journal if load never ran.
     * A non-negative index selects that pending record from the last load and must be below the
     * record count. The fetched receipt is journaled before it is returned.
     */
    private ViewerReward.Receipt readReceipt(int index) throws Exception {
        enter(false);
        try {
            verifyOwner();
            if (original == null) original = journal.pending(binding, owner, episode);
            if (index >= lookupAttempts.size()) throw unavailable();
            ViewerRewardJournal.Record settled = index < 0 ? original : lookupAttempts.get(index);
            if (settled == null) throw unavailable();
            ViewerReward.Receipt fresh = client.receipt(settled.offer, settled.command, owner);
            ViewerRewardJournal.Record updated = journal.observe(binding, settled, fresh);
            // The original is replaced only when the observed record is the same command, so
            // reading an older attempt leaves the current one untouched.
            if (original != null && settled.command.same(original.command)) original = updated;
            fence();
            return fresh;
        } finally { exit(); }
    }

    /**
     * Returning false always leaves the session closed: either it was already retired, or the
     * current check returned false or threw and close runs here.
     */
    public boolean mayPresent() {
        if (retired) return false;
        try {
            if (current.getAsBoolean()) return true;
        } catch (Exception ignored) {
            // Treat a failed current callback as a retired session.
        }
        close();
        return false;
    }

    /**
     * The first verification pins the owner. A later identity with a different user ID closes the
     * session instead of switching owners.
     */
    private void verifyOwner() throws Exception {
        fence();
        ViewerReward.Identity identity = client.verify();
        if (owner != null && !owner.equals(identity.userID)) {
            close();
            throw unavailable();
        }
        owner = identity.userID;
        fence();
    }

    /**
     * Takes the running flag, then a new physical admission, then the client binding and its
     * authorization. A failure after the admission clears the hold and exits so both admissions
     * are released; otherwise only the flag is cleared.
     */
    private void enter(boolean sdkAlreadyReserved) throws Exception {
        fence();
        if (!running.compareAndSet(false, true)) throw unavailable();
        boolean privacyReserved = false;
        try {
            synchronized (this) {
                // An existing admission belongs to a reservation or an operation still in flight,
                // so enter refuses rather than sharing it.
                if (physical == null) {
                    physical = ViewerCoinUnlockCoordinator.admitReward();
                    if (physical == null) throw unavailable();
                    privacyReserved = true;
                    sdkHolding = sdkAlreadyReserved;
                } else {
                    throw unavailable();
                }
            }
            binding = client.binding();
            authorization = ViewerProgressCoordinator.admitAuthorization(binding);
            if (authorization == null) throw unavailable();
            fence();
        } catch (Exception e) {
            if (privacyReserved) {
                synchronized (this) { sdkHolding = false; }
                exit();
            } else {
                running.set(false);
            }
            throw e;
        }
    }

    private void exit() {
        running.set(false);
        releaseIfDrained();
    }

    public void sdkFinished() {
        synchronized (this) { sdkHolding = false; }
        releaseIfDrained();
    }

    /**
     * Runs on every exit, sdkFinished and close. It releases authorization before the physical
     * admission, and only once nothing is running and no SDK hold remains.
     */
    private synchronized void releaseIfDrained() {
        if (running.get() || sdkHolding) return;
        if (authorization != null) {
            authorization.close();
            authorization = null;
        }
        if (physical != null) {
            physical.close();
            physical = null;
        }
    }

    /**
     * Called before and after each remote or journal step, so a session that stopped being current
     * mid-call fails at the next step.
     */
    private void fence() throws Exception {
        if (!mayPresent()) throw unavailable();
    }

    /**
     * Every refusal returns the same CONFIG failure, so callers cannot tell which check failed.
     */
    private static ViewerRewardClient.Failure unavailable() {
        return new ViewerRewardClient.Failure(ViewerRewardClient.Kind.CONFIG, false);
    }

    @Override
    public void close() {
        // A close during a running operation or an SDK hold keeps the admissions; the later exit
        // or sdkFinished releases them.
        retired = true;
        client.close();
        releaseIfDrained();
    }

    // Tracks the first playback attempt after arming and whether it was
    // confirmed as started.
    public static final class FirstPlayback {
        private boolean armed;
        private boolean attempted;
        private boolean started;

        /**
         * Returns true exactly once: on the first call after arming that reports playing or
         * progress. Later calls return false even if start was never confirmed.
         */
        public synchronized boolean observe(boolean playing, boolean progressed) {
            if (!armed || started || attempted || !(playing || progressed)) return false;
            attempted = true;
            return true;
        }

        public synchronized void armed() { armed = true; }
        public synchronized boolean isArmed() { return armed; }
        /**
         * Confirmation counts only after an attempt was observed; an earlier call is ignored.
         */
        public synchronized void confirmed() { if (attempted) started = true; }
        public synchronized boolean started() { return started; }
    }
}
