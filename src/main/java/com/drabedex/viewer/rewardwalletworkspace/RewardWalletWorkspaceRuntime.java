/*
 * Runs the reward-wallet workspace over three clients: points, coin wallet and reward. Each client
 * is built with a guard that turns false once the runtime is closed or current reports false.
 * Every read re-verifies the identity, requires each client's actor and binding to match the first
 * verified owner, and re-runs checkLocalCurrent. Freshness rests on two time budgets measured on
 * both wall and monotonic clocks. The authority lease is captured once from the session's access
 * end. The data lease is reset from each response's as_of and expiry. Point commands go through
 * the journal: prepare, then receiptVerified or rejected, then complete on acknowledgement.
 */
package com.drabedex.viewer.rewardwalletworkspace;

import android.content.Context;

import com.google.gson.JsonObject;
import com.drabedex.viewer.data.ViewerCoinUnlock;
import com.drabedex.viewer.data.ViewerCoinUnlockClient;
import com.drabedex.viewer.data.ViewerReward;
import com.drabedex.viewer.data.ViewerRewardClient;
import com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator;
import com.drabedex.viewer.playback.ViewerProgressCoordinator;
import com.drabedex.viewer.points.AndroidPointsJournal;
import com.drabedex.viewer.points.ViewerPointsClient;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairStore;
import com.drabedex.viewer.sessionworkspace.SessionWorkspaceClient;

import java.math.BigInteger;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class RewardWalletWorkspaceRuntime implements AutoCloseable {
    final PageUiLanguage.Choice language;
    private final Context context;
    private final BooleanSupplier current;
    private final ViewerPointsClient points;
    private final ViewerCoinUnlockClient wallet;
    private final ViewerRewardClient reward;
    private final AndroidPointsJournal journal;
    private final AndroidSessionStore.CurrentPairReader pairs;
    private final SessionWorkspaceClient sessionSource;
    private ViewerReward.Identity owner;
    /**
     * closed is set only by close. authorityLeased is set once by captureAuthority, and leased is
     * set by lease.
     */
    private volatile boolean closed, authorityLeased, leased;
    /**
     * The authority lease: wall-clock ms and nanoTime at capture, plus the lifetime in ms.
     */
    private volatile long authorityWall, authorityMono, authorityBudget;
    /**
     * The data lease, in the same units, reset by lease and narrowed by walletHistory.
     */
    private volatile long wall, mono, budget;

    RewardWalletWorkspaceRuntime(Context context, String origin, BooleanSupplier current)
            throws Exception {
        this.context = context.getApplicationContext();
        this.current = current;
        this.language = PageUiLanguage.readOnWorker(this.context);
        // The language is fixed at construction, and checkLocalCurrent fails once the device
        // language tag differs from it.
        WorkspaceWalletFacts.valid(language.readable);
        AndroidSessionStore store = new AndroidSessionStore(this.context);
        pairs = store.currentPairReader();
        sessionSource = new SessionWorkspaceClient(origin);
        points = new ViewerPointsClient(this.context, origin,
                () -> !closed && current.getAsBoolean());
        wallet = new ViewerCoinUnlockClient(
                origin,
                store.favoriteSessionProvider(),
                () -> !closed && current.getAsBoolean()
        );
        reward = new ViewerRewardClient(
                origin,
                store.favoriteSessionProvider(),
                () -> !closed && current.getAsBoolean()
        );
        journal = new AndroidPointsJournal(this.context);
    }

    String owner() throws Exception { return verify().userID; }

    /**
     * The first successful verify pins owner, and later identities must match it in user, session
     * and device. Authority is captured only on the first pass, after owner is set, because
     * captureAuthority compares against owner.
     */
    ViewerReward.Identity verify() throws Exception {
        checkLocalCurrent();
        ViewerReward.Identity identity = points.verify();
        if (owner != null) WorkspaceWalletFacts.valid(same(owner, identity));
        owner = identity;
        if (!authorityLeased) captureAuthority();
        checkLocalCurrent();
        return identity;
    }

    void checkLocalCurrent() throws Exception {
        WorkspaceWalletFacts.valid(!closed && current.getAsBoolean());
        points.checkLocalCurrent();
        // Once authority has been captured, every check fails after its budget runs out.
        WorkspaceWalletFacts.valid(!authorityLeased || authorityFresh());
        PageUiLanguage.Choice now = PageUiLanguage.readOnWorker(context);
        WorkspaceWalletFacts.valid(now.readable && language.tag.equals(now.tag));
    }

    AndroidPointsJournal.Pending pending() throws Exception {
        AndroidPointsJournal.Pending value = journal.read(owner());
        checkLocalCurrent();
        return value;
    }

    /**
     * The wallet actor is checked before and after the read, so an identity change during the
     * request fails the call. finish then resets the data lease from the overview's as_of and
     * valid_until.
     */
    JsonObject wallet(String purpose) throws Exception {
        long start = System.nanoTime();
        verify();
        ViewerCoinUnlock.Identity actor = wallet.verify();
        walletActor(actor);
        WorkspaceWalletFacts.valid(points.binding().equals(wallet.binding()));
        JsonObject overview = WorkspaceWalletFacts.current(
                wallet.walletRead(purpose, null, null), purpose, actor);
        walletActor(wallet.verify());
        finish(overview, start);
        return overview;
    }

    JsonObject history(String purpose, String type, String cursor, BigInteger after)
            throws Exception {
        long start = System.nanoTime();
        verify();
        ViewerCoinUnlock.Identity actor = wallet.verify();
        walletActor(actor);
        WorkspaceWalletFacts.valid(points.binding().equals(wallet.binding()));
        JsonObject page = WorkspaceWalletFacts.history(
                wallet.walletRead(purpose, type, cursor), purpose, type, actor, after);
        walletActor(wallet.verify());
        finish(page, start);
        return page;
    }

    /**
     * Unlike the other reads, this one does not call finish, so it leaves the data lease
     * unchanged.
     */
    JsonObject purchases(String cursor, boolean detail) throws Exception {
        verify();
        walletActor(wallet.verify());
        WorkspaceWalletFacts.valid(points.binding().equals(wallet.binding()));
        JsonObject value = detail ? wallet.purchaseDetail(cursor) : wallet.purchaseHistory(cursor);
        PurchaseHistoryFacts.validate(value, detail, cursor);
        walletActor(wallet.verify());
        WorkspaceWalletFacts.valid(points.binding().equals(wallet.binding()));
        checkLocalCurrent();
        return value;
    }

    /**
     * Both reads reset the lease, so the result is given the shorter of the two remaining budgets.
     * Suppose the overview lease is 30000 ms set at T, and the history lease is 60000 ms set at
     * T+1000. At T+1200, previous is 28800 and next is 59800, so 28800 ms is stored from T+1200.
     */
    WalletHistory walletHistory(String purpose, String type, String cursor, BigInteger after)
            throws Exception {
        JsonObject overview = wallet(purpose);
        long overviewWall = wall, overviewMono = mono, overviewBudget = budget;
        JsonObject page = history(purpose, type, cursor, after);
        long thisWall = System.currentTimeMillis(), thisMono = System.nanoTime();
        long previous = remaining(overviewWall, overviewMono, overviewBudget, thisWall, thisMono);
        long next = remaining(wall, mono, budget, thisWall, thisMono);
        long combined = Math.min(previous, next);
        WorkspaceWalletFacts.valid(combined > 0);
        wall = thisWall;
        mono = thisMono;
        budget = combined;
        return new WalletHistory(overview, page);
    }

    /**
     * Remaining time is the smaller of the wall-clock and monotonic estimates. A clock reading
     * earlier than the lease start fails rather than extending the lease.
     */
    private static long remaining(long wallAt, long monoAt, long hold, long now, long ticks)
            throws Exception {
        long wallDelta = now - wallAt;
        long monoDelta = ticks - monoAt;
        WorkspaceWalletFacts.valid(wallDelta >= 0 && monoDelta >= 0);
        return Math.min(hold - wallDelta, TimeUnit.NANOSECONDS.toMillis(
                TimeUnit.MILLISECONDS.toNanos(hold) - monoDelta));
    }

    JsonObject tasks(String before) throws Exception {
        long start = System.nanoTime();
        // pending() also runs verify through owner(), so owner is set before the later
        // journal.read(owner.userID).
        WorkspaceWalletFacts.valid(pending() == null);
        JsonObject snapshot = points.snapshot(before);
        // When paging with before, the first ledger entry id must be numerically below before. A
        // non-numeric id makes BigInteger throw.
        if (before != null && WorkspaceWalletFacts.array(snapshot, "ledger").size() != 0) {
            JsonObject first = WorkspaceWalletFacts.object(
                    WorkspaceWalletFacts.array(snapshot, "ledger").get(0));
            String id = WorkspaceWalletFacts.text(first, "entry_id");
            WorkspaceWalletFacts.valid(new BigInteger(id).compareTo(new BigInteger(before)) < 0);
        }
        WorkspaceWalletFacts.valid(journal.read(owner.userID) == null);
        finish(snapshot, start);
        return snapshot;
    }

    ViewerReward.Offer offer(String episode) throws Exception {
        long start = System.nanoTime();
        verify();
        // The reward client must report the pinned owner and share the points binding both before
        // and after the offer request.
        WorkspaceWalletFacts.valid(same(owner, reward.verify())
                && points.binding().equals(reward.binding()));
        ViewerReward.Offer value = reward.offer(episode);
        WorkspaceWalletFacts.valid(same(owner, reward.verify()));
        checkLocalCurrent();
        // The offer leases from its own asOf and offerExpiresAt, and value.fresh() is checked only
        // after that lease is taken.
        lease(value.asOf, value.offerExpiresAt, start);
        WorkspaceWalletFacts.valid(value.fresh());
        return value;
    }

    /**
     * The store admission is taken first, then the authorization admission, and both must be
     * granted before the user is re-verified. A new command is written to the journal before it is
     * sent. A repair instead requires the stored command to equal this one and fetches its
     * receipt. Only a REJECTED failure of a new command marks the journal rejected. Other failures
     * leave the prepared entry for a later repair.
     */
    JsonObject command(JsonObject command, boolean repair) throws Exception {
        long start = System.nanoTime();
        String user = owner();
        try (ViewerCoinUnlockCoordinator.StoreAdmission physical
                     = ViewerCoinUnlockCoordinator.admitStore()) {
            WorkspaceWalletFacts.valid(physical != null);
            try (ViewerProgressCoordinator.AuthorizationAdmission ui
                         = ViewerProgressCoordinator.admitAuthorization(points.binding())) {
                WorkspaceWalletFacts.valid(ui != null);
                WorkspaceWalletFacts.valid(user.equals(verify().userID));
                if (repair) {
                    AndroidPointsJournal.Pending stored = journal.read(user);
                    WorkspaceWalletFacts.valid(stored != null && stored.command.equals(command));
                } else {
                    journal.prepare(user, command);
                }
                JsonObject receipt;
                try {
                    receipt = repair
                            ? points.receipt(command, user)
                            : points.execute(command, user);
                } catch (ViewerPointsClient.Failure failure) {
                    if (!repair && failure.kind == ViewerPointsClient.Kind.REJECTED) {
                        journal.rejected(user, command);
                    }
                    throw failure;
                }
                // finish runs before receiptVerified, so a stale or invalid receipt leaves the
                // journal entry still prepared.
                finish(receipt, start);
                journal.receiptVerified(user, command);
                return receipt;
            }
        }
    }

    /**
     * Completion requires a verified receipt for the same owner and command. The false flag marks
     * a normal completion, while acknowledge passes true for a rejected command.
     */
    void acknowledgeReceipt(AndroidPointsJournal.Pending known, JsonObject command)
            throws Exception {
        WorkspaceWalletFacts.valid(known != null && known.receiptVerified
                && known.owner.equals(owner()) && known.command.equals(command));
        checkLocalCurrent();
        journal.complete(known.owner, known.command, false);
    }

    void acknowledge(AndroidPointsJournal.Pending known) throws Exception {
        WorkspaceWalletFacts.valid(known != null && known.rejected
                && known.owner.equals(owner()));
        checkLocalCurrent();
        journal.complete(known.owner, known.command, true);
    }

    boolean awaitingFirstAuthority() {
        return !closed && !authorityLeased && current.getAsBoolean();
    }

    /**
     * Before any data lease exists, only the closed flag, the current guard, the authority lease
     * and points freshness count.
     */
    boolean fresh() {
        long now = System.currentTimeMillis(), ticks = System.nanoTime();
        long wallDelta = now - wall, monoDelta = ticks - mono;
        return !closed && current.getAsBoolean() && authorityLeased && authorityFresh()
                && points.fresh()
                && (!leased || (wallDelta >= 0 && monoDelta >= 0
                && wallDelta < budget
                && monoDelta < TimeUnit.MILLISECONDS.toNanos(budget)));
    }

    /**
     * The binding is read before the session lookup and compared after it, so a binding change
     * during the lookup fails. The budget is min(end − now, end − observed − elapsed). If
     * accessEnd is asOf + 600000, now is asOf + 2000 and elapsed is 500 ms, the budget is
     * min(598000, 599500) = 598000 ms.
     */
    private void captureAuthority() throws Exception {
        long start = System.nanoTime();
        String binding = points.binding();
        SessionPairStore.SessionPair pair = pairs.read();
        WorkspaceWalletFacts.valid(pair != null);
        SessionWorkspaceClient.Info info = sessionSource.info(pair.accessToken);
        WorkspaceWalletFacts.valid(owner.userID.equals(info.userID)
                && owner.sessionID.equals(info.sessionID)
                && owner.deviceID.equals(info.deviceID) && binding.equals(points.binding()));
        checkLocalCurrent();
        long now = System.currentTimeMillis();
        long end = WorkspaceWalletFacts.utc(info.accessEnd);
        long observed = WorkspaceWalletFacts.utc(info.asOf);
        long elapsed = System.nanoTime() - start;
        WorkspaceWalletFacts.valid(end > observed && end > now && elapsed >= 0);
        authorityBudget = Math.min(end - now,
                end - observed - TimeUnit.NANOSECONDS.toMillis(elapsed));
        WorkspaceWalletFacts.valid(authorityBudget > 0);
        authorityWall = now;
        authorityMono = System.nanoTime();
        authorityLeased = true;
    }

    private boolean authorityFresh() {
        long wallDelta = System.currentTimeMillis() - authorityWall;
        long monoDelta = System.nanoTime() - authorityMono;
        return wallDelta >= 0 && monoDelta >= 0 && wallDelta < authorityBudget
                && monoDelta < TimeUnit.MILLISECONDS.toNanos(authorityBudget);
    }

    /**
     * The response must carry as_of and valid_until text fields, and both are parsed as UTC.
     */
    private void finish(JsonObject value, long start) throws Exception {
        checkLocalCurrent();
        lease(WorkspaceWalletFacts.text(value, "as_of"),
                WorkspaceWalletFacts.text(value, "valid_until"), start);
    }

    /**
     * The budget is computed as in captureAuthority. The expiry must lie after both asOf and the
     * local now, and the result must stay positive.
     */
    private void lease(String asOfText, String validText, long start) throws Exception {
        long asOf = WorkspaceWalletFacts.utc(asOfText), expires = WorkspaceWalletFacts.utc(validText);
        long now = System.currentTimeMillis(), elapsed = System.nanoTime() - start;
        WorkspaceWalletFacts.valid(expires > asOf && expires > now && elapsed >= 0);
        budget = Math.min(expires - now, expires - asOf - TimeUnit.NANOSECONDS.toMillis(elapsed));
        WorkspaceWalletFacts.valid(budget > 0);
        wall = now;
        mono = System.nanoTime();
        leased = true;
    }

    private void walletActor(ViewerCoinUnlock.Identity actor) throws Exception {
        WorkspaceWalletFacts.valid(owner != null && owner.userID.equals(actor.userID)
                && owner.sessionID.equals(actor.sessionID) && owner.deviceID.equals(actor.deviceID));
    }

    private static boolean same(ViewerReward.Identity left, ViewerReward.Identity right) {
        return left.userID.equals(right.userID)
                && left.sessionID.equals(right.sessionID)
                && left.deviceID.equals(right.deviceID);
    }

    static final class WalletHistory {
        final JsonObject balance, history;
        WalletHistory(JsonObject balance, JsonObject history) {
            this.balance = balance;
            this.history = history;
        }
    }

    /**
     * closed is set before the clients are closed, so their guards already report false.
     */
    @Override
    public void close() {
        closed = true;
        points.close();
        wallet.close();
        reward.close();
    }
}
