/*
 * Gates coin purchases for one episode against playback and other payment work, then drives the
 * unlock against the server and the journal. A process-wide lock guards two counters: playback
 * admissions wait for no payments, while reward, store and every coordinator call need no
 * payments, no playbacks and no pending final progress. Each instance runs load first, then either
 * confirm for a new offer or receipt for an intent already in the journal. Every call passes
 * through enter and exit, which hold the payment slot and an authorization permit for the call's
 * duration. fence re-checks that the screen is still current before and after each remote or
 * journal step.
 */
package com.drabedex.viewer.playback;

import com.drabedex.viewer.data.ViewerCoinUnlock;
import com.drabedex.viewer.data.ViewerCoinUnlockClient;

import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class ViewerCoinUnlockCoordinator implements AutoCloseable {
    /**
     * pending is true when the offer came from an open journal record, so the caller must settle
     * it through receipt, never confirm.
     */
    public static final class Loaded {
        public final ViewerCoinUnlock.Offer offer;
        public final boolean pending;

        private Loaded(ViewerCoinUnlock.Offer offer, boolean pending) {
            this.offer = offer;
            this.pending = pending;
        }
    }
    // Process-wide gate: payments and playbacks never run at the same time.
    private static final Object PHYSICAL = new Object();
    /**
     * payments counts held payment slots (reward, store and each coordinator call in flight);
     * playbacks counts open playback admissions; both change only under PHYSICAL.
     */
    private static int payments;
    private static int playbacks;

    public static boolean physicalPending() {
        synchronized (PHYSICAL) {
            return payments != 0;
        }
    }

    /**
     * Other playbacks do not block admission; null means a payment holds the gate, and the caller
     * must close a granted admission to release it.
     */
    public static PlaybackAdmission admitPlayback() {
        synchronized (PHYSICAL) {
            if (payments != 0) return null;
            playbacks++;
            return new PlaybackAdmission();
        }
    }

    public static final class PlaybackAdmission implements AutoCloseable {
        private boolean closed;

        private PlaybackAdmission() {}

        /**
         * The closed flag makes repeated close calls release the slot only once, so the counter
         * cannot drop below the number of live admissions.
         */
        @Override public void close() {
            synchronized (PHYSICAL) {
                if (!closed) {
                    closed = true;
                    playbacks--;
                }
            }
        }
    }

    /**
     * Needs the gate entirely free, the same test enter applies; null means refused.
     */
    public static RewardAdmission admitReward() {
        synchronized (PHYSICAL) {
            if (payments != 0 || playbacks != 0 ||
                ViewerProgressCoordinator.finalPending()) return null;
            payments++;
            return new RewardAdmission();
        }
    }

    public static final class RewardAdmission implements AutoCloseable {
        private boolean closed;

        private RewardAdmission() {}

        @Override public void close() {
            synchronized (PHYSICAL) {
                if (!closed) {
                    closed = true;
                    payments--;
                }
            }
        }
    }

    public static StoreAdmission admitStore() {
        synchronized (PHYSICAL) {
            if (payments != 0 || playbacks != 0 ||
                ViewerProgressCoordinator.finalPending()) return null;
            payments++;
            return new StoreAdmission();
        }
    }

    public static final class StoreAdmission implements AutoCloseable {
        private boolean closed;

        private StoreAdmission() {}

        @Override public void close() {
            synchronized (PHYSICAL) {
                if (!closed) {
                    closed = true;
                    payments--;
                }
            }
        }
    }

    /**
     * binding is re-read on every enter; owner comes from the last verify; prepared is the exact
     * offer object confirm will accept; original is the journal record being settled.
     */
    private final ViewerCoinUnlockClient client;
    private final ViewerCoinUnlockJournal journal;
    private final String episode;
    private final BooleanSupplier current;
    private final AtomicBoolean running = new AtomicBoolean();
    private String binding;
    private String owner;
    private ViewerCoinUnlock.Offer prepared;
    private ViewerCoinUnlockJournal.Record original;
    /**
     * Set after a result is journaled, so a second confirm on this instance is refused.
     */
    private boolean confirmedIntent;
    /**
     * Volatile because close may run on another thread while a call is in flight.
     */
    private volatile boolean retired;

    public ViewerCoinUnlockCoordinator(ViewerCoinUnlockClient client,
                                       ViewerCoinUnlockJournal journal,
                                       String episode,
                                       BooleanSupplier current) {
        // The episode must be 1 to 48 letters, digits, underscores or hyphens.
        if (client == null || journal == null || episode == null ||
            !episode.matches("[A-Za-z0-9_-]{1,48}") || current == null) {
            throw new IllegalArgumentException("Missing Coin scope");
        }
        this.client = client;
        this.journal = journal;
        this.episode = episode;
        this.current = current;
    }

    public Loaded load() throws Exception {
        ViewerProgressCoordinator.AuthorizationAdmission admission = enter();
        try {
            fence();
            ViewerCoinUnlock.Identity actor = client.verify();
            fence();
            owner = actor.userID;
            // The journal is checked before asking for a new offer, so an open purchase is resumed
            // instead of offered again.
            original = journal.pending(binding, owner, episode);
            fence();
            if (original != null) {
                prepared = null;
                return new Loaded(original.offer, true);
            }
            prepared = null;
            ViewerCoinUnlock.Offer offer = client.offer(episode);
            fence();
            prepared = offer;
            return new Loaded(offer, false);
        } finally {
            exit(admission);
        }
    }

    public ViewerCoinUnlock.Result confirm(ViewerCoinUnlock.Offer selected)
            throws Exception {
        ViewerProgressCoordinator.AuthorizationAdmission admission = enter();
        try {
            ViewerCoinUnlockJournal.Record sent = null;
            try {
                fence();
                // prepared is compared by reference, so only the offer returned by the last load
                // passes; a wallet of "120" against a price of "150" gives compareTo -1 and is
                // refused.
                if (confirmedIntent || original != null || selected == null ||
                    selected != prepared || !selected.fresh() ||
                    !"COIN_REQUIRED".equals(selected.state) ||
                    new BigInteger(selected.walletAvailableCoins).compareTo(
                        new BigInteger(selected.coinPrice)) < 0) {
                    throw unavailable();
                }
                ViewerCoinUnlock.Identity actor = client.verify();
                fence();
                // An identity change since load retires the whole coordinator, not just this call.
                if (owner == null || !owner.equals(actor.userID)) {
                    close();
                    throw unavailable();
                }
                ViewerCoinUnlockJournal.Ticket ticket = journal.begin(
                    binding, owner, selected);
                original = ticket.record;
                prepared = null;
                fence();
                // A stale ticket holds the existing open record, now in original, so no unlock is
                // sent and hasOriginal reports it for receipt.
                if (!ticket.fresh) throw unavailable();
                sent = original;
                ViewerCoinUnlock.Result result = client.unlock(
                    sent.offer, sent.command, owner);
                // If the journal write fails after a successful unlock, the catch below marks the
                // record UNKNOWN so receipt can recover it.
                journal.confirm(binding, sent, result);
                sent = null;
                confirmedIntent = true;
                fence();
                return result;
            } catch (Exception failure) {
                // Once the command was sent, record whether it certainly rolled back or its outcome is unknown.
                if (sent != null) {
                    try {
                        if (failure instanceof ViewerCoinUnlockClient.Failure &&
                            ((ViewerCoinUnlockClient.Failure) failure)
                                .certainRollback()) {
                            journal.rejected(binding, sent,
                                (ViewerCoinUnlockClient.Failure) failure);
                        } else journal.unknown(binding, sent);
                    } catch (Exception ignored) {}
                }
                throw failure;
            }
        } finally {
            exit(admission);
        }
    }

    public ViewerCoinUnlock.Result receipt() throws Exception {
        ViewerProgressCoordinator.AuthorizationAdmission admission = enter();
        try {
            fence();
            if (original == null || owner == null) throw unavailable();
            // Asks the server for the outcome of the recorded command and offer, then journals it
            // exactly as confirm does.
            ViewerCoinUnlock.Result result = client.receipt(
                original.offer, original.command, owner);
            journal.confirm(binding, original, result);
            confirmedIntent = true;
            fence();
            return result;
        } finally {
            exit(admission);
        }
    }

    public boolean hasOriginal() {
        return original != null;
    }

    /**
     * A false or throwing current check retires the coordinator, so later calls fail at fence.
     */
    public boolean mayPresent() {
        if (retired) return false;
        try {
            if (current.getAsBoolean()) return true;
        } catch (Exception ignored) {}
        close();
        return false;
    }

    private ViewerProgressCoordinator.AuthorizationAdmission enter()
            throws Exception {
        fence();
        // Allows one call at a time per instance; the flag is cleared in exit or on a failed
        // entry.
        if (!running.compareAndSet(false, true)) throw unavailable();
        boolean claimed = false;
        try {
            synchronized (PHYSICAL) {
                if (payments != 0 || playbacks != 0 ||
                    ViewerProgressCoordinator.finalPending()) {
                    throw unavailable();
                }
                payments++;
                claimed = true;
            }
            fence();
            binding = client.binding();
            ViewerProgressCoordinator.AuthorizationAdmission permit =
                ViewerProgressCoordinator.admitAuthorization(binding);
            if (permit == null) throw unavailable();
            return permit;
        } catch (Exception e) {
            // A failed entry undoes its own claims so the gate counters stay exact.
            if (claimed) synchronized (PHYSICAL) { payments--; }
            running.set(false);
            throw e;
        }
    }

    /**
     * Releases in reverse of enter; a coordinator retired during the call also has its client
     * closed here.
     */
    private void exit(ViewerProgressCoordinator.AuthorizationAdmission admission) {
        if (retired) client.close();
        if (admission != null) admission.close();
        synchronized (PHYSICAL) { payments--; }
        running.set(false);
    }

    private void fence() throws Exception {
        if (!mayPresent()) throw unavailable();
    }

    private static ViewerCoinUnlockClient.Failure unavailable() {
        return new ViewerCoinUnlockClient.Failure(
            ViewerCoinUnlockClient.Kind.CONFIG, false);
    }

    /**
     * Only marks retired and closes the client; any call in flight stops at its next fence.
     */
    @Override public void close() {
        retired = true;
        client.close();
    }
}
