/*
 * Runs one email sign-in attempt at a time for this device. Public entry points run on the main
 * thread, check their inputs, register a single active Attempt and hand its steps to a one-thread
 * worker. On the worker, the device key record moves through its saved phases (issue, key
 * creation, enrollment, activation) and then to login, posting a form for each step and saving
 * each new snapshot before the next step. User-verification signing is launched on the main
 * thread, and its callbacks put the next step back on the worker. Before and after each store or
 * network call, ensure checks that the attempt is still the active generation, its lifetime is
 * current, the session revision is unchanged and the store snapshots are current; if any check
 * fails, the attempt stops as CANCELLED. terminal ends an attempt at most once, wipes its
 * credentials and reports the result on the main thread.
 */
package com.drabedex.viewer.security;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.CurrentSessionRestoreClient;
import com.drabedex.viewer.data.FavoriteAccountPager;
import com.drabedex.viewer.sessionworkspace.SessionWorkspaceRuntime;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** Main-owned bounded coordinator for email-primary native authentication. */
public final class ViewerNativeAuthRuntime implements AutoCloseable {
    /**
     * Progress values sent through Listener.onState: STARTING from startEmail, REGISTERING in
     * enrollIssue and enrollFinish, ACTIVATING in activate, SIGNING_IN in login, and VERIFYING
     * once the session is installed.
     */
    public enum State { STARTING, REGISTERING, ACTIVATING, SIGNING_IN, VERIFYING }
    /**
     * Outcomes passed to terminal. Worker steps mostly carry them up as a thrown Stop, and enqueue
     * turns that Stop into a terminal call.
     */
    public enum Result {
        PREFLIGHT_READY, SIGNED_IN, AUTHENTICATOR_CODE_REQUIRED, REJECTED, THROTTLED,
        UNAVAILABLE, UNSUPPORTED_DEVICE, RECOVERY_REQUIRED, APPROVAL_REQUIRED,
        EXPIRED, CANCELLED, SCREEN_LOCK_REQUIRED
    }
    /**
     * isCurrent is checked by memoryCurrent before and after every step. acquireCommit is
     * consulted only inside the session-install guard in loginFinish. activity is read once at
     * start and later used to show the verification prompt.
     */
    public interface Lifetime { boolean isCurrent(); boolean acquireCommit(); Activity activity(); }
    /**
     * Calls reach the listener only through main.post, and only while the attempt is still
     * current. onApprovalCandidate can fire just before onTerminal, for new-device attempts whose
     * key record ended ENROLLED.
     */
    public interface Listener {
        void onState(State state);
        default void onApprovalCandidate(String deviceId) {}
        void onTerminal(Result result);
    }

    /**
     * Shared by the HTTP gateway, every key store and the session restore client, so all steps of
     * an attempt target the same server.
     */
    private static final String BASE_URL = BuildConfig.CATALOG_API_BASE_URL;
    private static final String ENVIRONMENT = "production";
    /**
     * Sent as app_version in the final login form.
     */
    private static final String APP_VERSION = "0.1.163-debug";
    /**
     * A one-slot queue with one thread allows one running task and one waiting task. A third
     * execute is rejected, and enqueue then ends the attempt as UNAVAILABLE.
     */
    private static final long QUEUE_CAPACITY = 1L;

    private final Context application;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Bumped for every Attempt built, even when the compareAndSet that follows fails. terminal's
     * main-thread callback drops the result if a newer attempt exists by then. Example: attempt 3
     * ends on the worker, then startEmail builds attempt 4 before the post runs; generation is now
     * 4, so attempt 3's onTerminal is skipped.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Set only by compareAndSet from null in the start methods and cleared only by compareAndSet
     * in terminal, so a second start fails while one attempt is in flight.
     */
    private final AtomicReference<Attempt> active = new AtomicReference<>();
    private final ThreadPoolExecutor worker;
    /**
     * Set once in close. Start methods, memoryCurrent and terminal's posted callback all read it.
     */
    private volatile boolean closed;
    /**
     * Recorded by the thread factory so terminal can tell when it runs on the worker itself. In
     * that case future.cancel(true) would interrupt the step that is calling it.
     */
    private volatile Thread workerThread;

    public ViewerNativeAuthRuntime(Context context) {
        // Only the application context is kept, so the runtime holds no reference to the caller's
        // Activity context.
        if (context == null || context.getApplicationContext() == null) {
            throw new IllegalArgumentException("application context required");
        }
        application = context.getApplicationContext();
        // Core and maximum size are both 1, so worker steps run strictly one at a time in
        // submission order; Attempt's plain fields are written by one step and read by the next.
        worker = new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>((int) QUEUE_CAPACITY),
                task -> {
                    Thread thread = new Thread(task, "native-email-owner");
                    workerThread = thread;
                    return thread;
                });
    }

    /**
     * Opens the regular key store, but initialize may switch to a retained new-device record.
     */
    public boolean startEmail(String email, String password, String code, Lifetime lifetime, Listener listener) {
        return startEmail(email, password, code, lifetime, listener, false, false);
    }

    /**
     * Opens the new-device store from the start and uses the NEW_* commands; enrollment ends in
     * APPROVAL_REQUIRED instead of activation.
     */
    public boolean startNewDeviceEmail(String email, String password, String code, Lifetime lifetime, Listener listener) {
        return startEmail(email, password, code, lifetime, listener, true, false);
    }

    /**
     * Skips key enrollment and signs in with an already ACTIVATED recovery record whose email
     * matches.
     */
    public boolean startRecoveredEmail(String email, String password, String code, Lifetime lifetime, Listener listener) {
        return startEmail(email, password, code, lifetime, listener, false, true);
    }

    /**
     * Returns false without calling the listener when the attempt is rejected. After true, the
     * listener gets state updates and at most one onTerminal.
     */
    private boolean startEmail(
            String email,
            String password,
            String code,
            Lifetime lifetime,
            Listener listener,
            boolean newDevice,
            boolean recoveryKey
    ) {
        // Throws IllegalStateException off the main thread instead of returning false.
        requireMain();
        // Each text input is capped at 32768 chars; for example, a 40000-char password returns
        // false here.
        if (closed || lifetime == null || listener == null || !lifetime.isCurrent()
                || email == null || password == null || code == null
                || email.length() > 32768 || password.length() > 32768 || code.length() > 32768) {
            return false;
        }
        Activity activity = lifetime.activity();
        // Reading active here is only a quick reject; the compareAndSet below is what keeps
        // attempts to one.
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || active.get() != null) {
            return false;
        }
        Attempt attempt = new Attempt(generation.incrementAndGet(), email, password,
                code, lifetime, listener, activity, newDevice, recoveryKey);
        if (!active.compareAndSet(null, attempt)) {
            return false;
        }
        // STARTING is posted before the task is queued; the listener sees it only if the attempt
        // is still current when the post runs.
        state(attempt, State.STARTING);
        // enqueue may end the attempt at once with CANCELLED or UNAVAILABLE, but true is still
        // returned because the attempt was accepted.
        enqueue(attempt, () -> initialize(attempt));
        return true;
    }

    /**
     * Runs the local checks of an email attempt without contacting the server and
     * reports PREFLIGHT_READY when they pass.
     */
    public boolean preflightEmail(
            String email,
            String password,
            String code,
            Lifetime lifetime,
            Listener listener,
            boolean newDevice,
            boolean recoveryKey
    ) {
        // Same gating as startEmail, except that no STARTING state is posted.
        requireMain();
        if (closed || lifetime == null || listener == null || !lifetime.isCurrent()
                || email == null || password == null || code == null
                || email.length() > 32768 || password.length() > 32768 || code.length() > 32768) {
            return false;
        }
        Activity activity = lifetime.activity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || active.get() != null) {
            return false;
        }
        Attempt attempt = new Attempt(generation.incrementAndGet(), email, password,
                code, lifetime, listener, activity, newDevice, recoveryKey);
        if (!active.compareAndSet(null, attempt)) {
            return false;
        }
        // Repeats initialize's local checks (API level, store choice, session capture, record
        // phase) but never calls keys.begin, post or a signing step.
        enqueue(attempt, () -> {
            if (Build.VERSION.SDK_INT < 30) throw new Stop(Result.UNSUPPORTED_DEVICE);
            NativeAuthWire.label(ENVIRONMENT, 32);
            new NativeAuthHttpGateway(BASE_URL);
            String deviceName = new AndroidDeviceProof(application).sourceIdentity();
            memory(attempt);
            // The stores and snapshots are kept on the attempt so ensure can check that they are
            // still current.
            attempt.keys = attempt.newDevice
                    ? AndroidFirstKeyStore.openNew(application, BASE_URL, ENVIRONMENT, deviceName)
                    : AndroidFirstKeyStore.open(application, BASE_URL, ENVIRONMENT, deviceName);
            attempt.sessions = new AndroidSessionStore(application);
            attempt.uv = new AndroidUserVerifiedDeviceProof(application);
            attempt.session = attempt.sessions.captureForLogin();
            memory(attempt);
            // attempt.revision was taken when the Attempt was built, so any session pair change
            // since the start cancels the attempt.
            if (attempt.session.revision != attempt.revision) throw new Stop(Result.CANCELLED);
            if (attempt.recoveryKey) {
                attempt.recoveryStore = AndroidFirstKeyStore.openRecovery(application, BASE_URL, ENVIRONMENT, deviceName);
                attempt.recovery = attempt.recoveryStore.capture();
                ensure(attempt);
                if (attempt.recovery.record == null
                        || attempt.recovery.record.phase != NativeRecoveryRecord.Phase.ACTIVATED
                        || !attempt.email.equals(attempt.recovery.record.get("email"))) {
                    throw new Stop(Result.RECOVERY_REQUIRED);
                }
            } else {
                attempt.key = attempt.keys.capture();
                ensure(attempt);
                // Like initialize, adopts a record left in the new-device store when the regular
                // store is empty.
                if (!attempt.newDevice && attempt.key.record == null) {
                    NativeFirstKeyStore retainedStore =
                            AndroidFirstKeyStore.openNew(application, BASE_URL, ENVIRONMENT, deviceName);
                    NativeFirstKeyStore.Snapshot retained = retainedStore.capture();
                    ensure(attempt);
                    if (retained.record != null) {
                        attempt.keys = retainedStore;
                        attempt.key = retained;
                        attempt.newDevice = true;
                    }
                }
                // A missing or PREPARED record needs a valid code and enrollment capability;
                // ISSUED needs recovery; any other phase passes straight through.
                if (attempt.key.record == null
                        || attempt.key.record.state == NativeFirstKeyRecord.State.PREPARED) {
                    requireAuthenticatorCode(attempt);
                    requireEnrollmentCapability(attempt);
                    ensure(attempt);
                } else if (attempt.key.record.state == NativeFirstKeyRecord.State.ISSUED) {
                    throw new Stop(Result.RECOVERY_REQUIRED);
                }
            }
            ensure(attempt);
            // Called on the worker, so terminal skips cancelling this running future.
            terminal(attempt, Result.PREFLIGHT_READY);
        });
        return true;
    }

    /**
     * The listener gets CANCELLED only if the lifetime is still current when the posted callback
     * runs.
     */
    public void cancel() {
        requireMain();
        Attempt attempt = active.get();
        if (attempt != null) terminal(attempt, Result.CANCELLED);
    }

    @Override public void close() {
        requireMain();
        // Set before terminal runs, so the callback terminal posts sees closed and skips
        // onTerminal.
        closed = true;
        Attempt attempt = active.get();
        if (attempt != null) terminal(attempt, Result.CANCELLED);
        // Interrupts the worker, which makes memoryCurrent false for any step still running.
        worker.shutdownNow();
    }

    /**
     * First worker step for a real attempt. It rebuilds the stores, then resumes from whatever
     * phase the saved key record is in.
     */
    private void initialize(Attempt attempt) throws Exception {
        memory(attempt);
        // API level 30 is the minimum; older devices end as UNSUPPORTED_DEVICE.
        if (Build.VERSION.SDK_INT < 30) throw new Stop(Result.UNSUPPORTED_DEVICE);
        NativeAuthWire.label(ENVIRONMENT, 32);
        attempt.http = new NativeAuthHttpGateway(BASE_URL);
        String deviceName = new AndroidDeviceProof(application).sourceIdentity();
        memory(attempt);
        attempt.keys = attempt.newDevice
                ? AndroidFirstKeyStore.openNew(application, BASE_URL, ENVIRONMENT, deviceName)
                : AndroidFirstKeyStore.open(application, BASE_URL, ENVIRONMENT, deviceName);
        attempt.sessions = new AndroidSessionStore(application);
        attempt.uv = new AndroidUserVerifiedDeviceProof(application);
        // Kept for the Expected values that activate and login build to check server replies.
        attempt.environment = ENVIRONMENT;
        attempt.source = deviceName;
        // The captured session snapshot is the one installLoginIfCurrent must still match at the
        // end.
        attempt.session = attempt.sessions.captureForLogin();
        memory(attempt);
        if (attempt.session.revision != attempt.revision) throw new Stop(Result.CANCELLED);
        // The recovery path needs no enrollment; a missing, non-ACTIVATED or other-email record
        // ends as RECOVERY_REQUIRED.
        if (attempt.recoveryKey) {
            attempt.recoveryStore = AndroidFirstKeyStore.openRecovery(
                    application, BASE_URL, ENVIRONMENT, deviceName
            );
            attempt.recovery = attempt.recoveryStore.capture();
            ensure(attempt);
            if (attempt.recovery.record == null
                    || attempt.recovery.record.phase != NativeRecoveryRecord.Phase.ACTIVATED
                    || !attempt.email.equals(attempt.recovery.record.get("email"))) {
                throw new Stop(Result.RECOVERY_REQUIRED);
            }
            login(attempt);
            return;
        }
        attempt.key = attempt.keys.capture();
        ensure(attempt);
        // When the regular store is empty but the new-device store has a record, the attempt
        // adopts it and switches to NEW_* commands. Example: a record left ENROLLED by an earlier
        // new-device attempt makes a plain startEmail resume at activate.
        if (!attempt.newDevice && attempt.key.record == null) {
            NativeFirstKeyStore retainedStore =
                    AndroidFirstKeyStore.openNew(application, BASE_URL, ENVIRONMENT, deviceName);
            NativeFirstKeyStore.Snapshot retained = retainedStore.capture();
            ensure(attempt);
            if (retained.record != null) {
                attempt.keys = retainedStore;
                attempt.key = retained;
                attempt.newDevice = true;
            }
        }
        // Set so the capability check is not repeated when the newly begun record lands in
        // PREPARED.
        boolean preflightDone = false;
        if (attempt.key.record == null) {
            requireAuthenticatorCode(attempt);
            requireEnrollmentCapability(attempt);
            preflightDone = true;
            // begin replaces the empty snapshot; the phase switch below reads the state it
            // returns.
            attempt.key = attempt.keys.begin(attempt.key);
            ensure(attempt);
        }
        // Resume by saved phase: ISSUED gives RECOVERY_REQUIRED, PREPARED goes to enrollIssue,
        // KEY_CREATED goes to enrollFinish with no original issue, ENROLLED goes to activate, and
        // ACTIVATED goes to login.
        NativeFirstKeyRecord.State phase = attempt.key.record.state;
        if (phase == NativeFirstKeyRecord.State.ISSUED) throw new Stop(Result.RECOVERY_REQUIRED);
        if (phase == NativeFirstKeyRecord.State.PREPARED) {
            requireAuthenticatorCode(attempt);
            if (!preflightDone) requireEnrollmentCapability(attempt);
            enrollIssue(attempt);
        } else if (phase == NativeFirstKeyRecord.State.KEY_CREATED) {
            enrollFinish(attempt, null);
        } else if (phase == NativeFirstKeyRecord.State.ENROLLED) {
            activate(attempt);
        } else if (phase == NativeFirstKeyRecord.State.ACTIVATED) {
            login(attempt);
        }
    }

    /**
     * The code must be exactly six ASCII digits; null, "12345" and "12a456" all give
     * AUTHENTICATOR_CODE_REQUIRED.
     */
    private static void requireAuthenticatorCode(Attempt attempt) throws Stop {
        if (attempt.totp == null || !attempt.totp.matches("[0-9]{6}")) {
            throw new Stop(Result.AUTHENTICATOR_CODE_REQUIRED);
        }
    }

    /**
     * The screen lock is checked first, so a device with no lock reports SCREEN_LOCK_REQUIRED even
     * if it also lacks hardware verification.
     */
    private void requireEnrollmentCapability(Attempt attempt) throws Exception {
        KeyguardManager keyguard = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard == null || !keyguard.isDeviceSecure()) {
            throw new Stop(Result.SCREEN_LOCK_REQUIRED);
        }
        if (!attempt.uv.supportsHardwareUserVerification()) {
            throw new Stop(Result.UNSUPPORTED_DEVICE);
        }
    }

    /**
     * Posts the credentials, code and record, decodes the issue receipt, saves it, creates the
     * device key from the issued nonce, saves the key, and then continues to enrollFinish with the
     * same receipt.
     */
    private void enrollIssue(Attempt attempt) throws Exception {
        state(attempt, State.REGISTERING);
        Map<String, String> form = NativeAuthForms.first(attempt.email, attempt.password, attempt.key.record);
        form.put("totp_code", attempt.totp);
        byte[] body = post(attempt, attempt.newDevice
                ? NativeAuthHttpGateway.Command.NEW_ISSUE
                : NativeAuthHttpGateway.Command.FIRST_ISSUE,
                form, null);
        AndroidFirstEnrollmentWire.Receipt issue;
        try {
            issue = attempt.newDevice
                    ? AndroidFirstEnrollmentWire.decodeNewIssue(body)
                    : AndroidFirstEnrollmentWire.decodeIssue(body);
        } finally {
            // The reply body is zeroed whether decoding succeeds or throws.
            Arrays.fill(body, (byte) 0);
        }
        ensure(attempt);
        if (issue.nonce() == null) throw new Stop(Result.RECOVERY_REQUIRED);
        // Each store write returns a new snapshot that replaces attempt.key, so later ensure calls
        // compare against the latest write.
        attempt.key = attempt.keys.recordIssue(attempt.key, issue);
        ensure(attempt);
        // A null or past expiry ends the attempt as EXPIRED before a key is created.
        expiry(issue.expiresAtUnixMilli);
        byte[] nonce;
        AndroidUserVerifiedDeviceProof.Registration registration;
        nonce = issue.nonce();
        try {
            registration = attempt.uv.generate(nonce);
        } finally {
            // The nonce array is zeroed once generate returns or throws.
            Arrays.fill(nonce, (byte) 0);
        }
        ensure(attempt);
        attempt.key = attempt.keys.recordKey(attempt.key, registration);
        ensure(attempt);
        enrollFinish(attempt, issue);
    }

    /**
     * originalIssue is null when resuming from KEY_CREATED. In that case a new-device reply is
     * decoded as an issue receipt rather than checked against the original issue.
     */
    private void enrollFinish(Attempt attempt, AndroidFirstEnrollmentWire.Receipt originalIssue) throws Exception {
        state(attempt, State.REGISTERING);
        ensure(attempt);
        Map<String, String> form = NativeAuthForms.first(attempt.email, attempt.password, attempt.key.record);
        // The nonce comes from the saved record, is written into the form in URL form, and the
        // array is then zeroed.
        byte[] nonce = attempt.key.record.nonce();
        try {
            form.put("nonce", NativeFirstKeyRecord.rawUrl(nonce));
        } finally {
            Arrays.fill(nonce, (byte) 0);
        }
        byte[] body = post(attempt, attempt.newDevice
                ? NativeAuthHttpGateway.Command.NEW_FINISH
                : NativeAuthHttpGateway.Command.FIRST_FINISH,
                form, NativeAuthForms.chain(attempt.key.record));
        AndroidFirstEnrollmentWire.Receipt finish;
        try {
            finish = attempt.newDevice
                    ? (originalIssue == null
                            ? AndroidFirstEnrollmentWire.decodeNewIssue(body)
                            : AndroidFirstEnrollmentWire.decodeNewFinish(body, originalIssue))
                    : AndroidFirstEnrollmentWire.decodeFirstRecovery(body, attempt.key.record);
        } finally {
            Arrays.fill(body, (byte) 0);
        }
        ensure(attempt);
        // Only first-device enrollment can report EXPIRED here; the expiry is saved before
        // stopping so a later attempt sees it.
        if (!attempt.newDevice && "EXPIRED".equals(finish.status)) {
            attempt.key = attempt.keys.recordEnrollmentExpired(attempt.key, finish);
            ensure(attempt);
            throw new Stop(Result.EXPIRED);
        }
        attempt.key = attempt.keys.recordEnrollment(attempt.key, finish);
        ensure(attempt);
        // A new device stops for approval; terminal then reports the device id via
        // onApprovalCandidate if the record is ENROLLED.
        if (attempt.newDevice) terminal(attempt, Result.APPROVAL_REQUIRED);
        else activate(attempt);
    }

    /**
     * Asks the server for an activation message. If the reply is already ACTIVATED, no signing is
     * needed; otherwise the user signs the message and activationFinish runs on the worker.
     */
    private void activate(Attempt attempt) throws Exception {
        state(attempt, State.ACTIVATING);
        byte[] body = post(attempt, attempt.newDevice
                ? NativeAuthHttpGateway.Command.NEW_ACTIVATION_ISSUE
                : NativeAuthHttpGateway.Command.FIRST_ACTIVATION_ISSUE,
                NativeAuthForms.activation(attempt.email, attempt.password, attempt.key.record), null);
        AndroidFirstActivationWire.Receipt issue;
        AndroidFirstActivationWire.Expected expected;
        try {
            Map<String, String> data = NativeAuthWire.success(body).data;
            // When the server reports ACTIVATED, the expected trust version is one less than
            // reported: 5 becomes 4, while 1 or less stops as UNAVAILABLE.
            long trust = NativeAuthWire.positive(data.get("trust_version"));
            if ("ACTIVATED".equals(data.get("state"))) {
                if (trust <= 1) throw new Stop(Result.UNAVAILABLE);
                trust -= 1;
            }
            expected = attempt.newDevice
                    ? AndroidFirstActivationWire.Expected.newDevice(
                            attempt.environment, attempt.source, attempt.key.record.deviceId,
                            attempt.key.record.candidateVersion, trust,
                            attempt.key.record.credentialDigest())
                    : new AndroidFirstActivationWire.Expected(attempt.environment, attempt.source,
                            attempt.key.record.deviceId,
                            attempt.key.record.candidateVersion, trust,
                            attempt.key.record.credentialDigest());
            issue = AndroidFirstActivationWire.decodeIssue(body, expected);
        } finally {
            Arrays.fill(body, (byte) 0);
        }
        ensure(attempt);
        if (issue.state == AndroidFirstActivationWire.State.EXPIRED) {
            attempt.key = attempt.keys.recordActivationExpired(attempt.key, issue);
            ensure(attempt);
            throw new Stop(Result.EXPIRED);
        }
        if (issue.state == AndroidFirstActivationWire.State.ACTIVATED) {
            attempt.key = attempt.keys.recordActivation(attempt.key, issue);
            ensure(attempt);
            login(attempt);
            return;
        }
        // A non-terminal reply must carry a message to sign.
        if (issue.signableMessage == null) throw new Stop(Result.UNAVAILABLE);
        expiry(issue.expiresAtUnixMilli);
        // onSigned clears the operation and queues activationFinish as a new worker task;
        // onTerminated maps the reason through uvTerminated.
        AndroidUserVerifiedDeviceProof.FirstCallback callback =
                new AndroidUserVerifiedDeviceProof.FirstCallback() {
            @Override public void onSigned(AndroidUserVerifiedDeviceProof.SignedFirstActivation proof) {
                attempt.operation = null;
                enqueue(attempt, () -> activationFinish(attempt, issue, expected, proof));
            }
            @Override public void onTerminated(AndroidUserVerifiedDeviceProof.Termination reason) {
                uvTerminated(attempt, reason);
            }
        };
        AndroidUserVerifiedDeviceProof.Operation operation;
        // The memory lambda lets the operation abort once the attempt is no longer current.
        operation = attempt.newDevice
                ? attempt.uv.prepareNewActivation(
                        attempt.key.record.keyAlias(), issue.signableMessage,
                        () -> memory(attempt), callback)
                : attempt.uv.prepareFirstActivation(attempt.key.record.keyAlias(), issue.signableMessage,
                        () -> memory(attempt), callback);
        launch(attempt, operation);
    }

    /**
     * Runs after signing, which can take a while, so the expiry is checked again before posting
     * the proof.
     */
    private void activationFinish(
            Attempt attempt,
            AndroidFirstActivationWire.Receipt issue,
            AndroidFirstActivationWire.Expected expected,
            AndroidUserVerifiedDeviceProof.SignedFirstActivation proof
    ) throws Exception {
        ensure(attempt);
        expiry(issue.expiresAtUnixMilli);
        Map<String, String> form = NativeAuthForms.activation(attempt.email, attempt.password, attempt.key.record);
        NativeAuthForms.firstProof(form, issue.signableMessage, proof);
        byte[] body = post(attempt, attempt.newDevice
                ? NativeAuthHttpGateway.Command.NEW_ACTIVATION_FINISH
                : NativeAuthHttpGateway.Command.FIRST_ACTIVATION_FINISH,
                form, null);
        AndroidFirstActivationWire.Receipt finish;
        try {
            finish = AndroidFirstActivationWire.decodeFinish(body, expected);
        } finally {
            Arrays.fill(body, (byte) 0);
        }
        ensure(attempt);
        // The finish reply must repeat the issue's request id and expiry, otherwise the attempt
        // ends UNAVAILABLE.
        if (!issue.requestId.equals(finish.requestId)
                || issue.expiresAtUnixMilli != finish.expiresAtUnixMilli) {
            throw new Stop(Result.UNAVAILABLE);
        }
        if (finish.state == AndroidFirstActivationWire.State.EXPIRED) {
            attempt.key = attempt.keys.recordActivationExpired(attempt.key, finish);
            ensure(attempt);
            throw new Stop(Result.EXPIRED);
        }
        attempt.key = attempt.keys.recordActivation(attempt.key, finish);
        ensure(attempt);
        login(attempt);
    }

    /**
     * The device id, version, digest and alias come from the recovery record or the key record,
     * depending on recoveryKey.
     */
    private void login(Attempt attempt) throws Exception {
        state(attempt, State.SIGNING_IN);
        ensure(attempt);
        AndroidNativeEmailLoginWire.Expected expected =
                new AndroidNativeEmailLoginWire.Expected(
                        attempt.environment, attempt.source, attempt.deviceId(), attempt.candidateVersion(),
                        attempt.credentialDigest());
        byte[] body = post(attempt, NativeAuthHttpGateway.Command.LOGIN_CHALLENGE,
                NativeAuthForms.loginChallenge(attempt.email, attempt.password, attempt.deviceId()), null);
        AndroidNativeEmailLoginWire.Challenge challenge;
        try {
            challenge = AndroidNativeEmailLoginWire.decodeChallenge(body, expected);
        } finally {
            Arrays.fill(body, (byte) 0);
        }
        ensure(attempt);
        // A challenge that does not match the expected device and environment is refused before
        // anything is signed.
        if (!challenge.belongsTo(expected)) throw new Stop(Result.UNAVAILABLE);
        expiry(challenge.expiresAtUnixMilli);
        AndroidUserVerifiedDeviceProof.Operation operation =
                attempt.uv.prepareLogin(attempt.keyAlias(), challenge.message,
                        () -> memory(attempt), new AndroidUserVerifiedDeviceProof.LoginCallback() {
                    @Override public void onSigned(AndroidUserVerifiedDeviceProof.SignedLoginProof proof) {
                        attempt.operation = null;
                        enqueue(attempt, () -> loginFinish(attempt, challenge, proof));
                    }
                    @Override public void onTerminated(AndroidUserVerifiedDeviceProof.Termination reason) {
                        uvTerminated(attempt, reason);
                    }
                });
        launch(attempt, operation);
    }

    private void loginFinish(
            Attempt attempt,
            AndroidNativeEmailLoginWire.Challenge challenge,
            AndroidUserVerifiedDeviceProof.SignedLoginProof proof
    ) throws Exception {
        ensure(attempt);
        expiry(challenge.expiresAtUnixMilli);
        // The model name must be at most 255 UTF-8 bytes with no NUL, CR or LF; otherwise the
        // attempt ends UNSUPPORTED_DEVICE.
        String deviceName = Build.MODEL;
        if (deviceName == null || deviceName.getBytes(StandardCharsets.UTF_8).length > 255
                || deviceName.indexOf(0) >= 0 || deviceName.indexOf('\r') >= 0
                || deviceName.indexOf('\n') >= 0) throw new Stop(Result.UNSUPPORTED_DEVICE);
        Map<String, String> form = NativeAuthForms.loginChallenge(attempt.email, attempt.password, attempt.deviceId());
        form.put("device_proof", NativeAuthForms.loginProof(challenge, proof));
        form.put("app_version", APP_VERSION);
        form.put("device_name", deviceName);
        form.put("challenge_request_id", challenge.requestId);
        byte[] body = post(attempt, NativeAuthHttpGateway.Command.LOGIN, form, null);
        AndroidNativeEmailLoginWire.Login login;
        try {
            login = AndroidNativeEmailLoginWire.decodeLogin(body, challenge);
        } finally {
            Arrays.fill(body, (byte) 0);
        }
        ensure(attempt);
        if (!login.belongsTo(challenge)) throw new Stop(Result.UNAVAILABLE);
        // The session pair is installed only if the captured snapshot is still current and the
        // lifetime grants the commit; a null result means cancelled.
        AndroidSessionStore.LoginSnapshot installed = attempt.sessions.installLoginIfCurrent(attempt.session, login.pair,
                () -> memoryCurrent(attempt) && attempt.lifetime.acquireCommit());
        if (installed == null) throw new Stop(Result.CANCELLED);
        attempt.session = installed;
        // The expected revision moves to the installed one, so memoryCurrent keeps passing after
        // this attempt's own session change.
        attempt.revision = installed.revision;
        ensure(attempt);
        state(attempt, State.VERIFYING);
        // The restore client gets tokens only while the stored pair is unfenced and equal to the
        // pair just installed.
        CurrentSessionRestoreClient client = new CurrentSessionRestoreClient(BASE_URL, () -> {
            ensure(attempt);
            if (attempt.session.record == null || attempt.session.record.refreshFenced) {
                throw new IllegalStateException("native session unavailable");
            }
            ViewerSessionOwner.Pair pair = attempt.session.record.pair;
            if (!pair.accessToken.equals(login.pair.accessToken)
                    || !pair.refreshToken.equals(login.pair.refreshToken)) {
                throw new IllegalStateException("native session unavailable");
            }
            return new FavoriteAccountPager.Tokens(pair.accessToken, pair.refreshToken);
        });
        CurrentSessionRestoreClient.Identity identity = client.restore();
        ensure(attempt);
        // The restored identity must match the user and session the login reply named.
        if (!login.userId.equals(identity.publicUserID) || !login.sessionId.equals(identity.sessionID)) {
            throw new Stop(Result.UNAVAILABLE);
        }
        SessionWorkspaceRuntime.rememberVerifiedLogin(application, login.pair, () -> memoryCurrent(attempt));
        ensure(attempt);
        terminal(attempt, Result.SIGNED_IN);
    }

    /**
     * Sends one command. Only SUCCESS returns a body; REJECTED and THROTTLED map to the same-named
     * results, and any other outcome maps to UNAVAILABLE.
     */
    private byte[] post(
            Attempt attempt,
            NativeAuthHttpGateway.Command command,
            Map<String, String> form,
            List<String> chain
    ) throws Exception {
        ensure(attempt);
        try {
            // The gateway's cancel check turns ensure into a boolean so it can stop once the
            // attempt is no longer current.
            NativeAuthHttpGateway.Reply reply = attempt.http.post(command, form, chain, null, () -> {
                try { ensure(attempt); return true; }
                catch (Exception ignored) { return false; }
            });
            form.clear();
            if (chain != null) chain.clear();
            ensure(attempt);
            switch (reply.outcome) {
                case SUCCESS:
                    return reply.body();
                case REJECTED:
                    throw new Stop(Result.REJECTED);
                case THROTTLED:
                    throw new Stop(Result.THROTTLED);
                default:
                    throw new Stop(Result.UNAVAILABLE);
            }
        } catch (Throwable failure) {
            // Form and chain are cleared on every path, including a thrown failure.
            form.clear();
            if (chain != null) chain.clear();
            throw failure;
        }
    }

    /**
     * The operation is stored before ensure so that terminal can close it if the attempt is
     * cancelled during launch.
     */
    private void launch(Attempt attempt, AndroidUserVerifiedDeviceProof.Operation operation) throws Exception {
        attempt.operation = operation;
        try { ensure(attempt); }
        catch (Exception superseded) { operation.close(); throw superseded; }
        // authenticate needs the main thread; if the post is refused, the operation is closed and
        // the attempt ends as UNAVAILABLE.
        if (!main.post(() -> {
            if (!memoryCurrent(attempt)) {
                operation.close();
                terminal(attempt, Result.CANCELLED);
                return;
            }
            operation.authenticate(attempt.activity);
        })) {
            operation.close();
            throw new Stop(Result.UNAVAILABLE);
        }
    }

    /**
     * Memory checks run before and after the store checks because those may block. A null snapshot
     * is not checked.
     */
    private void ensure(Attempt attempt) throws Exception {
        memory(attempt);
        if ((attempt.key != null && !attempt.keys.isCurrent(attempt.key))
                || (attempt.session != null && !attempt.sessions.isCurrentForLogin(attempt.session))
                || (attempt.recovery != null && !attempt.recoveryStore.isCurrent(attempt.recovery))) {
            throw new Stop(Result.CANCELLED);
        }
        memory(attempt);
    }
    private void memory(Attempt attempt) throws Stop { if (!memoryCurrent(attempt)) throw new Stop(Result.CANCELLED); }
    /**
     * Current means: not closed, still the active attempt, not done, lifetime current, session
     * revision unchanged, and the calling thread not interrupted.
     */
    private boolean memoryCurrent(Attempt attempt) {
        return !closed && active.get() == attempt && !attempt.done.get() && attempt.lifetime.isCurrent()
                && SessionPairChanges.revision() == attempt.revision && !Thread.currentThread().isInterrupted();
    }

    /**
     * Wraps a step so a Stop ends the attempt with its result and any other Exception ends it as
     * UNAVAILABLE.
     */
    private void enqueue(Attempt attempt, ThrowingTask task) {
        if (!memoryCurrent(attempt)) { terminal(attempt, Result.CANCELLED); return; }
        FutureTask<Void> future = new FutureTask<>(() -> {
            try {
                ensure(attempt);
                task.run();
            } catch (Stop stop) {
                terminal(attempt, stop.result);
            } catch (Exception ignored) {
                terminal(attempt, Result.UNAVAILABLE);
            }
            return null;
        });
        // Stored so terminal can cancel the task or remove it from the queue.
        attempt.future = future;
        // Checked again after storing the future, because terminal may have run in between.
        if (!memoryCurrent(attempt)) { future.cancel(true); terminal(attempt, Result.CANCELLED); return; }
        try { worker.execute(future); }
        catch (RuntimeException ignored) { future.cancel(true); terminal(attempt, Result.UNAVAILABLE); }
    }

    /**
     * EXPIRED maps to EXPIRED, CANCELLED and INVALIDATED map to CANCELLED, and any other reason
     * maps to UNAVAILABLE.
     */
    private void uvTerminated(Attempt attempt, AndroidUserVerifiedDeviceProof.Termination reason) {
        attempt.operation = null;
        terminal(attempt, reason == AndroidUserVerifiedDeviceProof.Termination.EXPIRED
                ? Result.EXPIRED
                : (reason == AndroidUserVerifiedDeviceProof.Termination.CANCELLED
                || reason == AndroidUserVerifiedDeviceProof.Termination.INVALIDATED)
                ? Result.CANCELLED : Result.UNAVAILABLE);
    }

    /**
     * The update is dropped if the attempt is no longer current when the post runs.
     */
    private void state(Attempt attempt, State value) {
        main.post(() -> { if (memoryCurrent(attempt)) attempt.listener.onState(value); });
    }

    private void terminal(Attempt attempt, Result result) {
        // Only the first call continues, so credentials are wiped and results reported at most
        // once per attempt.
        if (!attempt.done.compareAndSet(false, true)) return;
        attempt.email = null;
        attempt.password = null;
        attempt.totp = null;
        AndroidUserVerifiedDeviceProof.Operation operation = attempt.operation;
        attempt.operation = null;
        if (operation != null) operation.close();
        FutureTask<Void> future = attempt.future;
        attempt.future = null;
        // The future is not cancelled from the worker itself, since cancel(true) would interrupt
        // the calling step.
        if (future != null && Thread.currentThread() != workerThread) future.cancel(true);
        worker.getQueue().remove(future);
        active.compareAndSet(attempt, null);
        main.post(() -> {
            // The result is reported only if the runtime is open, no newer attempt exists and the
            // lifetime is current; SIGNED_IN also needs the session revision unchanged.
            if (!closed && generation.get() == attempt.generation && attempt.lifetime.isCurrent()
                    && (result != Result.SIGNED_IN || SessionPairChanges.revision() == attempt.revision)) {
                if (attempt.newDevice && attempt.key != null && attempt.key.record != null
                        && attempt.key.record.state == NativeFirstKeyRecord.State.ENROLLED
                        && SessionPairChanges.revision() == attempt.revision) {
                    attempt.listener.onApprovalCandidate(attempt.key.record.deviceId);
                }
                attempt.listener.onTerminal(result);
            }
        });
    }

    /**
     * A null expiry counts as expired, and so does one equal to the current time.
     */
    private static void expiry(Long value) throws Stop {
        if (value == null || value <= System.currentTimeMillis()) throw new Stop(Result.EXPIRED);
    }
    private static void requireMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("native auth requires main thread");
    }

    private interface ThrowingTask { void run() throws Exception; }
    /**
     * Control-flow exception that carries the Result up to enqueue's handler.
     */
    private static final class Stop extends Exception {
        final Result result; Stop(Result result) { super("native authentication stopped"); this.result = result; }
    }
    /**
     * Holds one attempt's state. The volatile fields are touched from both the main thread and the
     * worker; the rest are written and read by worker steps.
     */
    private static final class Attempt {
        final long generation;
        volatile String email;
        volatile String password;
        volatile String totp;
        final Lifetime lifetime;
        final Listener listener;
        final Activity activity;
        final AtomicBoolean done = new AtomicBoolean();
        /**
         * Taken when the attempt is built; loginFinish moves it forward after installing the
         * session.
         */
        volatile long revision = SessionPairChanges.revision();
        NativeAuthHttpGateway http;
        NativeFirstKeyStore keys;
        NativeFirstKeyStore.Snapshot key;
        AndroidSessionStore sessions;
        AndroidSessionStore.LoginSnapshot session;
        NativeRecoveryStore recoveryStore;
        NativeRecoveryStore.Snapshot recovery;
        AndroidUserVerifiedDeviceProof uv;
        volatile AndroidUserVerifiedDeviceProof.Operation operation;
        volatile FutureTask<Void> future;
        String environment;
        String source;
        /**
         * Not final, because initialize can switch to a retained new-device record.
         */
        boolean newDevice;
        final boolean recoveryKey;

        Attempt(
                long generation,
                String email,
                String password,
                String code,
                Lifetime lifetime,
                Listener listener,
                Activity activity,
                boolean newDevice,
                boolean recoveryKey
        ) {
            this.generation = generation;
            this.email = email;
            this.password = password;
            this.totp = code;
            this.lifetime = lifetime;
            this.listener = listener;
            this.activity = activity;
            this.newDevice = newDevice;
            this.recoveryKey = recoveryKey;
        }

        /**
         * Each accessor assumes the snapshot for its path (recovery or key) is already captured.
         */
        String deviceId() {
            return recoveryKey ? recovery.record.get("device_id") : key.record.deviceId;
        }

        long candidateVersion() {
            return recoveryKey
                    ? NativeAuthWire.positive(recovery.record.get("candidate_version"))
                    : key.record.candidateVersion;
        }

        byte[] credentialDigest() {
            return recoveryKey ? recovery.record.digest() : key.record.credentialDigest();
        }

        String keyAlias() {
            return recoveryKey ? recovery.record.get("alias") : key.record.keyAlias();
        }

        /**
         * Redacted so that logging an attempt never prints its credentials.
         */
        @Override public String toString() {
            return "NativeEmailAttempt[redacted]";
        }
    }
}
