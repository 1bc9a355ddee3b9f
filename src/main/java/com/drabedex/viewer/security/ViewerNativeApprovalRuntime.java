/*
 * Runs one user-verified device approval at a time. start on the main thread claims a slot, then a
 * single worker thread resolves the session, server identity and signing record, fetches an
 * approval context and issue, and hands a biometric prompt to the main thread. A signed proof is
 * queued back to the worker, which records it and checks the receipt. Each step calls ensure, and
 * any change to the slot, prompt lifetime, session-pair revision or captured store snapshots ends
 * the attempt as CANCELLED. terminal is the single exit and delivers a result only if nothing
 * changed meanwhile.
 */
package com.drabedex.viewer.security;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.CurrentSessionDeviceContextClient;
import com.drabedex.viewer.data.CurrentSessionRestoreClient;
import com.drabedex.viewer.data.FavoriteAccountPager;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One cancellable UV approval transaction owned outside Activity recreation.
 * <p>
 * Gateway IO and pair/key/foreground checks run on a single worker.
 */
public final class ViewerNativeApprovalRuntime implements AutoCloseable {
    public enum Decision { GRANT, DENY }
    public enum State { STARTING, RESOLVING, SIGNING, RECORDING, VERIFYING }
    public enum Result {
        GRANTED, DENIED, REJECTED, THROTTLED, SIGN_IN_REQUIRED, UNAVAILABLE, UNSUPPORTED_DEVICE, EXPIRED, CANCELLED
    }

    /** Main-thread foreground token for one approval prompt. */
    public interface Lifetime {
        boolean isCurrent();
        Activity activity();
        boolean acquireDelivery();
    }
    /** Main-thread terminal/progress sink; any callback may trail cancellation. */
    public interface Listener {
        void onState(State state);
        void onTerminal(Result result);
    }

    private final Context application;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * start fills this slot with compareAndSet from null and terminal clears it, so a second start
     * fails while one attempt runs.
     */
    private final AtomicReference<Attempt> active = new AtomicReference<>();
    /**
     * Bumped on each start so that terminal's posted callback drops results from an attempt a
     * newer start has replaced.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Set by the thread factory so terminal can tell when it runs on the worker itself.
     */
    private volatile Thread workerThread;
    private volatile boolean closed;
    /**
     * With one thread and a one-slot queue, at most one task runs and one waits, and a further
     * execute is rejected.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
            runnable -> { Thread t = new Thread(runnable, "native-approval-owner"); workerThread = t; return t; });

    public ViewerNativeApprovalRuntime(Context applicationContext) {
        if (applicationContext == null || applicationContext.getApplicationContext() == null) {
            throw new IllegalArgumentException("application context required");
        }
        // Only the application context is kept in this field, never the passed context itself.
        application = applicationContext.getApplicationContext();
    }

    /** Starts only from a still-current foreground approval prompt. */
    public boolean start(String candidateDeviceId, Decision decision, Lifetime lifetime, Listener listener) {
        requireMain();
        // Returns false when closed, an argument is missing, the prompt is not current, the
        // candidate id is invalid or an attempt is already active.
        if (closed || decision == null || lifetime == null || listener == null
                || !lifetime.isCurrent() || !NativeApprovalForms.validCandidate(candidateDeviceId)
                || active.get() != null) return false;
        Activity activity = lifetime.activity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
        Attempt attempt = new Attempt(generation.incrementAndGet(), candidateDeviceId, decision, lifetime,
                listener, activity);
        // Nothing has been posted or queued yet if this claim loses.
        if (!active.compareAndSet(null, attempt)) return false;
        state(attempt, State.STARTING);
        enqueue(attempt, () -> initialize(attempt));
        return true;
    }

    /**
     * CANCELLED still reaches the listener if the prompt lifetime is current and the runtime is
     * open.
     */
    public void cancel() { requireMain(); Attempt a = active.get(); if (a != null) terminal(a, Result.CANCELLED); }
    @Override public void close() {
        // closed is set before terminal, so its posted callback drops the result, and shutdownNow
        // then interrupts the worker.
        requireMain(); closed = true; Attempt a = active.get(); if (a != null) terminal(a, Result.CANCELLED);
        worker.shutdownNow();
    }

    /**
     * First worker step, wrapped by enqueue so that a Stop thrown here becomes the attempt's
     * result.
     */
    private void initialize(Attempt a) throws Exception {
        memory(a);
        // Below API level 30 the attempt ends as UNSUPPORTED_DEVICE before any store or network
        // work.
        if (Build.VERSION.SDK_INT < 30) throw new Stop(Result.UNSUPPORTED_DEVICE);
        String base = BuildConfig.CATALOG_API_BASE_URL, environment = "production", policy = "v1-acceptance-approval";
        NativeAuthWire.label(environment, 32); NativeAuthWire.label(policy, 64);
        a.http = new NativeAuthHttpGateway(base);
        String source = new AndroidDeviceProof(application).sourceIdentity();
        memory(a);
        a.keys = AndroidFirstKeyStore.open(application, base, environment, source);
        a.sessions = new AndroidSessionStore(application);
        a.uv = new AndroidUserVerifiedDeviceProof(application);
        a.session = a.sessions.captureForLogin(); memory(a);
        // The session snapshot must come from the revision captured when the attempt was built, or
        // the pair changed in between.
        if (a.session.revision != a.revision) throw new Stop(Result.CANCELLED);
        a.key = a.keys.capture(); ensure(a);
        // A missing or refresh-fenced record needs a new sign-in.
        if (a.session.record == null || a.session.record.refreshFenced) throw new Stop(Result.SIGN_IN_REQUIRED);
        state(a, State.RESOLVING);
        CurrentSessionRestoreClient.Identity original = restore(a);
        ensure(a);
        // Asks the server which device this session belongs to, and the token supplier re-checks
        // currency before handing out the pair.
        CurrentSessionDeviceContextClient.DeviceContext resolved =
            new CurrentSessionDeviceContextClient(base, () -> {
                ensure(a);
                ViewerSessionOwner.Pair accepted = a.session.record.pair;
                return new FavoriteAccountPager.Tokens(accepted.accessToken, accepted.refreshToken);
            }).query();
        ensure(a);
        // Restore and device lookup must agree on user and session, otherwise the session moved
        // between the two calls.
        if (!original.publicUserID.equals(resolved.publicUserID)
                || !original.sessionID.equals(resolved.sessionID)) throw new Stop(Result.CANCELLED);
        // The first captured key is used only if it is activated and bound to the device the
        // server reports.
        boolean originalKey = a.key.record != null
            && a.key.record.state == NativeFirstKeyRecord.State.ACTIVATED
            && a.key.record.deviceId.equals(resolved.deviceID);
        if (!originalKey) {
            // Otherwise a freshly opened key store is tried, then an activated recovery record for
            // that device, and with neither a sign-in is required.
            NativeFirstKeyStore currentStore = AndroidFirstKeyStore.openNew(application, base, environment, source);
            NativeFirstKeyStore.Snapshot current = currentStore.capture(); ensure(a);
            if (current.record != null && current.record.state == NativeFirstKeyRecord.State.ACTIVATED
                    && current.record.deviceId.equals(resolved.deviceID)) {
                a.keys = currentStore; a.key = current; ensure(a);
            } else {
                a.recoveryStore = AndroidFirstKeyStore.openRecovery(application, base, environment, source);
                a.recovery = a.recoveryStore.capture(); ensure(a);
                if (a.recovery.record == null
                        || a.recovery.record.phase != NativeRecoveryRecord.Phase.ACTIVATED
                        || !a.recovery.record.get("device_id").equals(resolved.deviceID)) {
                    throw new Stop(Result.SIGN_IN_REQUIRED);
                }
                // With key null, the Attempt accessors read from the recovery record and ensure
                // stops checking a key snapshot.
                a.key = null; ensure(a);
            }
        }

        // Ties the server context to the restored user and session, the chosen signing device and
        // the candidate.
        AndroidUserVerifiedApprovalWire.ExpectedSession expected =
            new AndroidUserVerifiedApprovalWire.ExpectedSession(
                original.publicUserID, original.sessionID, a.deviceId(), a.candidateDeviceId);
        byte[] bytes = post(a, NativeAuthHttpGateway.Command.APPROVAL_CONTEXT,
                NativeApprovalForms.context(expected));
        AndroidUserVerifiedApprovalWire.Context context;
        // Response bytes are zeroed whether decoding succeeds or throws.
        try { context = AndroidUserVerifiedApprovalWire.decodeContext(bytes, expected); }
        finally { Arrays.fill(bytes, (byte) 0); }
        ensure(a); if (!context.belongsTo(expected)) throw new Stop(Result.UNAVAILABLE);

        // The digest array is zeroed after building the signer, even if construction throws.
        byte[] digest = a.credentialDigest();
        AndroidUserVerifiedApprovalWire.ExpectedSigner signer;
        try {
            signer = new AndroidUserVerifiedApprovalWire.ExpectedSigner(
                environment, policy, source, digest);
        } finally { Arrays.fill(digest, (byte) 0); }
        bytes = post(a, NativeAuthHttpGateway.Command.APPROVAL_ISSUE,
                NativeApprovalForms.issue(context, a.decision));
        AndroidUserVerifiedApprovalWire.Issue issue;
        try { issue = AndroidUserVerifiedApprovalWire.decodeIssue(
                bytes, context, signer, a.decision.name()); }
        finally { Arrays.fill(bytes, (byte) 0); }
        ensure(a); if (!issue.belongsTo(context)) throw new Stop(Result.UNAVAILABLE);
        // Expiry is checked before the prompt is prepared.
        expiry(issue.expiresAtUnixMilli); state(a, State.SIGNING);
        // prepare is handed memory(a) as a check it can call. onSigned queues recording back to
        // the worker, and onTerminated maps the prompt's end to a result.
        AndroidUserVerifiedDeviceProof.Operation operation = a.uv.prepare(
                a.keyAlias(), issue.signableMessage, () -> memory(a),
                new AndroidUserVerifiedDeviceProof.Callback() {
                    @Override public void onSigned(AndroidUserVerifiedDeviceProof.SignedApproval proof) {
                        a.operation = null; enqueue(a, () -> record(a, expected, context, issue, proof)); }
                    @Override public void onTerminated(AndroidUserVerifiedDeviceProof.Termination reason) {
                        uvTerminated(a, reason); }
                });
        launch(a, operation);
    }

    /**
     * Second worker step, after the user signs: it re-checks expiry and the context chain, claims
     * delivery, posts the record and verifies the receipt.
     */
    private void record(Attempt a, AndroidUserVerifiedApprovalWire.ExpectedSession expected,
                        AndroidUserVerifiedApprovalWire.Context context,
                        AndroidUserVerifiedApprovalWire.Issue issue,
                        AndroidUserVerifiedDeviceProof.SignedApproval proof) throws Exception {
        ensure(a); expiry(issue.expiresAtUnixMilli); originalContext(a, expected, context, issue);
        Map<String, String> form = NativeApprovalForms.record(context, issue, proof);
        byte[] bytes;
        try {
            ensure(a);
            // Delivery can be claimed once per attempt and once per prompt lifetime, and if either
            // is taken the record is never posted.
            if (!a.delivery.compareAndSet(false, true) || !a.lifetime.acquireDelivery()) {
                throw new Stop(Result.CANCELLED);
            }
            ensure(a); expiry(issue.expiresAtUnixMilli); state(a, State.RECORDING);
            bytes = post(a, NativeAuthHttpGateway.Command.APPROVAL_RECORD, form);
        } finally { form.clear(); }
        AndroidUserVerifiedApprovalWire.Receipt receipt;
        try { receipt = AndroidUserVerifiedApprovalWire.decodeRecord(bytes, issue); }
        finally { Arrays.fill(bytes, (byte) 0); }
        ensure(a);
        // The receipt must belong to this issue and carry the same decision name.
        if (!receipt.belongsTo(issue) || !a.decision.name().equals(receipt.decision)) {
            throw new Stop(Result.UNAVAILABLE);
        }
        // The recorded outcome is accepted; no retry after this point.
        state(a, State.VERIFYING); ensure(a); originalContext(a, expected, context, issue);
        // GRANT gives GRANTED and DENY gives DENIED.
        terminal(a, a.decision == Decision.GRANT ? Result.GRANTED : Result.DENIED);
    }

    /**
     * Checks that context, issue, user, session, signer device and candidate still match the
     * expectation and the attempt's current signing record, and any mismatch ends as UNAVAILABLE.
     */
    private void originalContext(Attempt a, AndroidUserVerifiedApprovalWire.ExpectedSession expected,
                                 AndroidUserVerifiedApprovalWire.Context context,
                                 AndroidUserVerifiedApprovalWire.Issue issue) throws Stop {
        if (!context.belongsTo(expected) || !issue.belongsTo(context)
                || !expected.uid.equals(context.uid) || !expected.sid.equals(context.sid)
                || !expected.deviceId.equals(context.signerDeviceId)
                || !a.deviceId().equals(context.signerDeviceId)
                || !a.candidateDeviceId.equals(context.candidateDeviceId)) {
            throw new Stop(Result.UNAVAILABLE);
        }
    }

    /**
     * The token supplier refuses when the attempt is stale or the session record is missing or
     * fenced.
     */
    private CurrentSessionRestoreClient.Identity restore(Attempt a) throws Exception {
        ensure(a);
        CurrentSessionRestoreClient client = new CurrentSessionRestoreClient(
            BuildConfig.CATALOG_API_BASE_URL,
            () -> {
                ensure(a);
                if (a.session.record == null || a.session.record.refreshFenced) {
                    throw new IllegalStateException("native approval session unavailable");
                }
                ViewerSessionOwner.Pair accepted = a.session.record.pair;
                return new FavoriteAccountPager.Tokens(accepted.accessToken, accepted.refreshToken);
            });
        try { CurrentSessionRestoreClient.Identity identity = client.restore(); ensure(a); return identity; }
        catch (CurrentSessionRestoreClient.RestoreException e) { ensure(a); throw new Stop(
                e.failure == CurrentSessionRestoreClient.Failure.UNAUTHENTICATED ? Result.SIGN_IN_REQUIRED
                : e.failure == CurrentSessionRestoreClient.Failure.SESSION_CHANGED ? Result.CANCELLED
                : Result.UNAVAILABLE); }
    }

    /**
     * Only SUCCESS returns a body, REJECTED and THROTTLED keep their own results, and any other
     * outcome is UNAVAILABLE.
     */
    private byte[] post(Attempt a, NativeAuthHttpGateway.Command command, Map<String, String> form) throws Exception {
        String bearer;
        try {
            ensure(a);
            if (a.session.record == null || a.session.record.refreshFenced) {
                throw new Stop(Result.SIGN_IN_REQUIRED);
            }
            bearer = a.session.record.pair.accessToken;
        } catch (Throwable failure) {
            form.clear();
            throw failure;
        }

        NativeAuthHttpGateway.Reply response;
        try {
            response = a.http.post(command, form, null, bearer,
                    () -> { try { ensure(a); return true; } catch (Exception ignored) { return false; } });
        } finally { form.clear(); }
        ensure(a);
        switch (response.outcome) {
            case SUCCESS:
                return response.body();
            case REJECTED:
                throw new Stop(Result.REJECTED);
            case THROTTLED:
                throw new Stop(Result.THROTTLED);
            default:
                throw new Stop(Result.UNAVAILABLE);
        }
    }

    private void launch(Attempt a, AndroidUserVerifiedDeviceProof.Operation operation) throws Exception {
        // Stored first so that terminal can close the operation if the attempt ends before the
        // prompt opens.
        a.operation = operation;
        try { ensure(a); } catch (Exception e) { operation.close(); throw e; }
        if (!main.post(() -> {
            // Close may race a queued launch; recheck before prompting.
            if (!memoryCurrent(a)) { operation.close(); terminal(a, Result.CANCELLED); return; }
            operation.authenticate(a.activity);
        })) { operation.close(); throw new Stop(Result.UNAVAILABLE); }
    }

    /**
     * Liveness is checked before and after the store snapshot checks, so a cancel landing during
     * them is still seen.
     */
    private void ensure(Attempt a) throws Exception {
        memory(a);
        if ((a.key != null && !a.keys.isCurrent(a.key))
                || (a.session != null && !a.sessions.isCurrentForLogin(a.session))
                || (a.recovery != null && !a.recoveryStore.isCurrent(a.recovery))) {
            throw new Stop(Result.CANCELLED);
        }
        memory(a);
    }
    private void memory(Attempt a) throws Stop {
        if (!memoryCurrent(a)) throw new Stop(Result.CANCELLED);
    }
    /**
     * True only while the runtime is open, this attempt holds the slot and is not done, its prompt
     * is current, the revision is unchanged and the thread is not interrupted.
     */
    private boolean memoryCurrent(Attempt a) {
        return !closed && active.get() == a && !a.done.get() && a.lifetime.isCurrent()
                && SessionPairChanges.revision() == a.revision && !Thread.currentThread().isInterrupted();
    }
    /**
     * Liveness is checked before building the task and again after publishing it in future, so a
     * terminal call in between either cancels the task or is seen here.
     */
    private void enqueue(Attempt a, Work work) {
        if (!memoryCurrent(a)) { terminal(a, Result.CANCELLED); return; }
        FutureTask<Void> task = new FutureTask<>(() -> {
            try { ensure(a); work.run(); }
            catch (Stop s) { terminal(a, s.result); }
            catch (Exception ignored) { terminal(a, Result.UNAVAILABLE); }
            return null;
        });
        a.future = task;
        if (!memoryCurrent(a)) { task.cancel(true); terminal(a, Result.CANCELLED); return; }
        // Rejection after shutdown, or while a task already waits, ends the attempt as
        // UNAVAILABLE.
        try { worker.execute(task); }
        catch (RuntimeException rejected) { task.cancel(true); terminal(a, Result.UNAVAILABLE); }
    }
    private void uvTerminated(Attempt a, AndroidUserVerifiedDeviceProof.Termination reason) {
        a.operation = null;
        // EXPIRED maps to EXPIRED, CANCELLED or INVALIDATED maps to CANCELLED, and any other
        // reason maps to UNAVAILABLE.
        terminal(a, reason == AndroidUserVerifiedDeviceProof.Termination.EXPIRED ? Result.EXPIRED
                : reason == AndroidUserVerifiedDeviceProof.Termination.CANCELLED
                || reason == AndroidUserVerifiedDeviceProof.Termination.INVALIDATED ? Result.CANCELLED
                : Result.UNAVAILABLE);
    }
    private void state(Attempt a, State state) {
        // Progress is dropped if the attempt is no longer current when the post runs.
        main.post(() -> { if (memoryCurrent(a)) a.listener.onState(state); });
    }
    private void terminal(Attempt a, Result result) {
        // The done flag makes this single-shot, so later calls for the same attempt return at
        // once.
        if (!a.done.compareAndSet(false, true)) return;
        AndroidUserVerifiedDeviceProof.Operation operation = a.operation; a.operation = null;
        if (operation != null) operation.close();
        FutureTask<Void> task = a.future; a.future = null;
        // Cancelling from the worker would interrupt the very thread running this code.
        if (task != null && Thread.currentThread() != workerThread) task.cancel(true);
        worker.getQueue().remove(task); active.compareAndSet(a, null);
        main.post(() -> {
            boolean destinationMayChange = result == Result.GRANTED || result == Result.DENIED;
            // Results are dropped once closed, after a newer start or when the prompt is not
            // current, and GRANTED or DENIED are also dropped after a session-pair change.
            if (closed || generation.get() != a.generation || !a.lifetime.isCurrent()
                    || (destinationMayChange && SessionPairChanges.revision() != a.revision)) return;
            a.listener.onTerminal(result);
        });
    }
    private static void expiry(long expiresAt) throws Stop {
        long now = System.currentTimeMillis();
        // The check is inclusive, so expiresAt 1000 with now 1000 is already EXPIRED, and a
        // non-positive clock also counts as expired.
        if (now <= 0L || expiresAt <= now) throw new Stop(Result.EXPIRED);
    }
    private static void requireMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("native approval requires main thread");
        }
    }
    private interface Work { void run() throws Exception; }
    /**
     * Carries a Result out of worker steps, and enqueue passes it to terminal.
     */
    private static final class Stop extends Exception {
        final Result result; Stop(Result result) { super("native approval stopped"); this.result = result; }
    }
    /**
     * operation and future are volatile because terminal reads them from the main thread or the
     * worker.
     */
    private static final class Attempt {
        /**
         * revision is the baseline for memoryCurrent and for the session check in initialize.
         */
        final long generation, revision = SessionPairChanges.revision();
        final String candidateDeviceId; final Decision decision;
        final Lifetime lifetime; final Listener listener; final Activity activity;
        final AtomicBoolean done = new AtomicBoolean(), delivery = new AtomicBoolean();
        volatile AndroidUserVerifiedDeviceProof.Operation operation;
        volatile FutureTask<Void> future;
        NativeAuthHttpGateway http; NativeFirstKeyStore keys; AndroidSessionStore sessions;
        AndroidUserVerifiedDeviceProof uv; NativeFirstKeyStore.Snapshot key;
        NativeRecoveryStore recoveryStore; NativeRecoveryStore.Snapshot recovery;
        AndroidSessionStore.LoginSnapshot session;
        Attempt(long g, String candidate, Decision d, Lifetime l, Listener listener, Activity a) {
            generation = g; candidateDeviceId = candidate; decision = d; lifetime = l;
            this.listener = listener; activity = a;
        }
        /**
         * Reads from the recovery record when initialize chose one, otherwise from the key
         * snapshot.
         */
        String deviceId() { return recovery != null ? recovery.record.get("device_id") : key.record.deviceId; }
        byte[] credentialDigest() { return recovery != null ? recovery.record.digest() : key.record.credentialDigest(); }
        String keyAlias() { return recovery != null ? recovery.record.get("alias") : key.record.keyAlias(); }
        /**
         * Never prints device ids or records.
         */
        @Override public String toString() { return "NativeApprovalAttempt[redacted]"; }
    }
}
