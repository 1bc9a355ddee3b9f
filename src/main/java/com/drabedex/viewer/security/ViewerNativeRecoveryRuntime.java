/*
 * Runs one account-recovery step at a time against the recovery service, keeping progress in a
 * persisted record so that a step can be repeated or resumed after an uncertain outcome. A
 * main-thread submit() builds an Attempt and queues initialize() on a single worker thread. That
 * method loads or starts the record, branches on the Action into the mail, open, register,
 * receipt, activate or withdraw flows, and posts each request through post(). Every store write
 * and network reply is gated by current(). finish() runs at most once per attempt, clears its
 * secrets and delivers one Result to the Listener on the main thread. Attempts for the RECEIPT
 * action also record worker, transport and callback counts in a drain object that
 * receiptDrainSnapshot() exposes.
 */
package com.drabedex.viewer.security;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import com.drabedex.viewer.BuildConfig;

/**
 * Context-bound recovery coordinator. Public calls must come from the main
 * thread; HTTP work runs on one bounded worker and results return to main only
 * while the attempt's generation, lifetime and session revision are still current.
 */
public final class ViewerNativeRecoveryRuntime implements AutoCloseable {
    public enum Action { SEND_OPEN_EMAIL, OPEN, SEND_ACCESS_EMAIL, REGISTER, RECEIPT, ACTIVATE, SEND_WITHDRAWAL_EMAIL, WITHDRAW }
    public enum Factor { TOTP, RECOVERY_CODE }
    public enum Result { COMPLETE, WAITING, NEXT_PROOF, ACTIVATED, EXPIRED, REJECTED, THROTTLED, UNKNOWN, CANCELLED }

    public interface Lifetime { boolean isCurrent(); Activity activity(); }
    public interface Listener { void onResult(Result result, String caseId, String deviceId, String caseStatus); }

    /**
     * Only the application context is kept, so the runtime does not hold a reference to the
     * caller's Activity.
     */
    private final Context application;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread with a one-slot queue: while a cancelled task is still running and another waits
     * in the slot, a further execute is rejected and enqueue() ends that attempt as UNKNOWN.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<Runnable>(1));
    /**
     * Incremented only in submit() on the main thread and read back on main in finish(), so a late
     * callback from an older attempt sees a different number and is not delivered.
     */
    private long generation;
    private volatile Attempt active;
    private volatile NativeRecoveryReceiptDrain lastReceiptDrain;
    private volatile boolean closed;

    public ViewerNativeRecoveryRuntime(Context context) {
        application = context.getApplicationContext();
        if (application == null) throw new IllegalArgumentException("application context required");
    }

    public boolean submit(Action action, String email, String emailProof, Factor factorType, String factorCode,
                          String recoveryCode, String withdrawalProof, Lifetime lifetime, Listener listener) {
        // Every argument is vetted here, before any attempt exists; on false nothing is queued and
        // the listener is never called.
        requireMain();
        if (closed || active != null || action == null || factorType == null || lifetime == null || listener == null
            || !lifetime.isCurrent() || lifetime.activity() == null) return false;
        Activity owner = lifetime.activity();
        // Limits are in characters except the recovery code, which is measured in UTF-8 bytes:
        // 3000 three-byte characters make 9000 bytes and are refused, though they are under 8000
        // characters.
        if (owner.isFinishing() || owner.isDestroyed()
            || email == null || emailProof == null || factorCode == null
            || recoveryCode == null || withdrawalProof == null || email.length() > 320 || emailProof.length() > 4096
            || factorCode.length() > 256 || recoveryCode.getBytes(StandardCharsets.UTF_8).length > 8000
            || withdrawalProof.length() > 4096) return false;
        // The recovery code travels as the attempt's material and the withdrawal proof as its
        // withdrawal field.
        Attempt attempt = new Attempt(++generation, action, email, emailProof, factorType, factorCode,
            recoveryCode, withdrawalProof, lifetime, listener);
        active = attempt;
        // Only RECEIPT attempts carry a drain, so the retained drain is replaced only by a newer
        // receipt attempt.
        if (attempt.drain != null) lastReceiptDrain = attempt.drain;
        enqueue(attempt, () -> initialize(attempt));
        return true;
    }

    /** Local-only quiescence evidence for one retained receipt attempt. */
    public static final class ReceiptDrain {
        public final long attempt;
        public final int workersQueued, workersEntered, workersReturned, workersRemoved;
        public final int transportsEntered, transportsReturned;
        public final int callbacksQueued, callbacksReturned, callbacksApplied, callbacksSuppressed, callbacksRejected;
        public final boolean logicalFinished, ownerRetired, retiredWithTransportPending, invalid, drained;
        private ReceiptDrain(NativeRecoveryReceiptDrain.Snapshot s) {
            attempt = s.attempt; workersQueued = s.workersQueued; workersEntered = s.workersEntered;
            workersReturned = s.workersReturned; workersRemoved = s.workersRemoved;
            transportsEntered = s.transportsEntered; transportsReturned = s.transportsReturned;
            callbacksQueued = s.callbacksQueued; callbacksReturned = s.callbacksReturned;
            callbacksApplied = s.callbacksApplied; callbacksSuppressed = s.callbacksSuppressed;
            callbacksRejected = s.callbacksRejected; logicalFinished = s.logicalFinished;
            ownerRetired = s.ownerRetired; retiredWithTransportPending = s.retiredWithTransportPending;
            invalid = s.invalid; drained = s.drained;
        }
    }

    /** Returns the latest receipt attempt retained by this runtime, if any. */
    public ReceiptDrain receiptDrainSnapshot() {
        // Returns null until a RECEIPT attempt has been submitted; after that the last such
        // attempt stays visible even once it has finished.
        requireMain();
        NativeRecoveryReceiptDrain snapshot = lastReceiptDrain;
        return snapshot == null ? null : new ReceiptDrain(snapshot.snapshot());
    }

    /**
     * Runs on the worker; each current() call between steps stops the attempt as CANCELLED if it
     * was cancelled, superseded, or its stored snapshot went stale in the meantime.
     */
    private void initialize(Attempt attempt) throws Exception {
        current(attempt);
        String environment = "production";
        // The environment name is passed through the label check with a limit of 32 before it is
        // used to open the store.
        NativeAuthWire.label(environment, 32);
        attempt.source = new AndroidDeviceProof(application).sourceIdentity();
        attempt.environment = environment;
        attempt.http = new NativeAuthHttpGateway(BuildConfig.CATALOG_API_BASE_URL);
        attempt.store = AndroidFirstKeyStore.openRecovery(application, BuildConfig.CATALOG_API_BASE_URL,
            environment, attempt.source);
        attempt.snapshot = attempt.store.capture();
        current(attempt);
        // A missing record can only be started by the first steps, SEND_OPEN_EMAIL or OPEN; any
        // later action without a record ends as REJECTED.
        if (attempt.snapshot.record == null) {
            if (attempt.action != Action.SEND_OPEN_EMAIL && attempt.action != Action.OPEN) {
                throw new Stop(Result.REJECTED);
            }
            attempt.snapshot = attempt.store.replace(attempt.snapshot,
                NativeRecoveryRecord.begin(attempt.email));
            current(attempt);
        }
        // The stored record belongs to a single email, so a request for a different address cannot
        // continue another address's case.
        NativeAuthWire.check(recordOf(attempt).get("email").equals(attempt.email));
        switch (attempt.action) {
            case SEND_OPEN_EMAIL: mail(attempt, false); break;
            case SEND_ACCESS_EMAIL: mail(attempt, true); break;
            case OPEN: open(attempt); break;
            case REGISTER: register(attempt); break;
            case RECEIPT: receipt(attempt); break;
            case ACTIVATE: activate(attempt); break;
            case SEND_WITHDRAWAL_EMAIL: delivery(attempt, NativeAuthHttpGateway.Command.RECOVERY_WITHDRAW_EMAIL,
                "DELIVERY_CONFIRMED"); break;
            // The withdrawal POST carries no email_proof field, so it does not use up the
            // attempt's one proof dispatch.
            case WITHDRAW: {
                byte[] body = post(attempt, NativeAuthHttpGateway.Command.RECOVERY_WITHDRAW, NativeAuthForms.fields(
                    "case_id", recordOf(attempt).get("case_id"), "proof", attempt.withdrawal), null);
                try {
                    Map<String, String> data = AndroidRecoveryWire.receipt(body, recordOf(attempt).get("case_id"));
                    // Only case_status is refreshed; the phase is written back unchanged.
                    save(attempt, recordOf(attempt).change(recordOf(attempt).phase,
                        "case_status", data.get("status")));
                } finally { wipe(body); }
                finish(attempt, Result.COMPLETE);
                break;
            }
        }
    }

    /**
     * Sends either the opening email or, with delivery set, a case-access email that needs an
     * existing positive case_id.
     */
    private void mail(Attempt attempt, boolean delivery) throws Exception {
        NativeRecoveryRecord record = recordOf(attempt);
        if (delivery) NativeAuthWire.positive(record.get("case_id"));
        // While still prepared, the open key is taken from the current mail key before sending.
        if (!delivery && record.phase == NativeRecoveryRecord.Phase.PREPARED
            && !record.get("open_key").equals(record.get("mail_open_key"))) {
            save(attempt, record.change(record.phase, "open_key", record.get("mail_open_key")));
            record = recordOf(attempt);
        }
        // Worked keys: with mail_open_key and open_key both A, the send uses A, and acceptance
        // then rotates mail_open_key to B. A later OPEN still uses A, while the next mail first
        // copies B into open_key and sends with B.
        byte[] body = post(attempt, NativeAuthHttpGateway.Command.RECOVERY_EMAIL, NativeAuthForms.fields(
            "email", attempt.email, "purpose", delivery ? "RECOVERY_CASE_ACCESS" : "RECOVERY_OPEN",
            "case_id", delivery ? record.get("case_id") : "",
            "idempotency_key", record.get(delivery ? "mail_access_key" : "open_key")), null);
        try {
            Map<String, String> data = NativeAuthWire.success(body).data;
            NativeAuthWire.exactKeys(data, "status");
            NativeAuthWire.check("ACCEPTED".equals(data.get("status")));
        } finally { wipe(body); }
        // The open key is rotated only while the record is still PREPARED; once the case is open,
        // later open-email sends leave the keys alone.
        if (delivery || recordOf(attempt).phase == NativeRecoveryRecord.Phase.PREPARED) {
            save(attempt, recordOf(attempt).change(recordOf(attempt).phase,
                delivery ? "mail_access_key" : "mail_open_key", NativeRecoveryRecord.random()));
        }
        finish(attempt, Result.COMPLETE);
    }

    /**
     * Opens the case from PREPARED with the factor and recovery material. From OPEN_SENT it asks
     * for the receipt of that earlier open, reusing the same open_key. Any later phase falls
     * through to a plain case receipt.
     */
    private void open(Attempt attempt) throws Exception {
        NativeRecoveryRecord record = recordOf(attempt);
        boolean first = record.phase == NativeRecoveryRecord.Phase.PREPARED;
        if (!first && record.phase != NativeRecoveryRecord.Phase.OPEN_SENT) { receipt(attempt); return; }
        NativeAuthHttpGateway.Command command = first ? NativeAuthHttpGateway.Command.RECOVERY_OPEN
            : NativeAuthHttpGateway.Command.RECOVERY_OPEN_RECEIPT;
        Map<String, String> fields = NativeAuthForms.fields("email", attempt.email,
            "email_proof", attempt.proof, "idempotency_key", record.get("open_key"));
        if (first) {
            // Record the factor type before the factor-bearing POST.
            NativeAuthWire.check(!attempt.material.isEmpty());
            fields.put("factor_type", attempt.factorType.name());
            fields.put("factor_code", attempt.factor);
            fields.put("material", NativeAuthForms.standard(attempt.material.getBytes(StandardCharsets.UTF_8)));
            // Saving OPEN_SENT before the POST means that if the reply is lost, the next OPEN asks
            // for a receipt and does not send the factor again.
            save(attempt, record.change(NativeRecoveryRecord.Phase.OPEN_SENT, "factor_type", attempt.factorType.name()));
        }
        byte[] body = post(attempt, command, fields, null);
        try {
            // The expected case id is empty because the case id is only learned from this reply.
            Map<String, String> data = AndroidRecoveryWire.receipt(body, "");
            save(attempt, recordOf(attempt).change(NativeRecoveryRecord.Phase.OPENED,
                "case_id", data.get("case_id"), "case_status", data.get("status")));
        } finally { wipe(body); }
        finish(attempt, Result.WAITING);
    }

    /**
     * Advances the device candidate through the phases. OPENED issues a candidate. NONCE_PENDING
     * and CANDIDATE_SENT ask for its receipt. A fresh NONCE_ISSUED creates the device key, and
     * KEY_CREATED sends it.
     */
    private void register(Attempt attempt) throws Exception {
        NativeRecoveryRecord record = recordOf(attempt);
        // Relies on the declaration order of the phases: any phase declared at or after REGISTERED
        // only refreshes the case receipt.
        if (record.phase.ordinal() >= NativeRecoveryRecord.Phase.REGISTERED.ordinal()) { receipt(attempt); return; }
        boolean issue = record.phase == NativeRecoveryRecord.Phase.OPENED;
        boolean retryIssue = record.phase == NativeRecoveryRecord.Phase.NONCE_PENDING
            || record.phase == NativeRecoveryRecord.Phase.CANDIDATE_SENT;
        // A stored nonce whose expiry has passed is not used; the receipt path below lets the
        // server report the candidate's state, including EXPIRED.
        boolean nonceExpired = (record.phase == NativeRecoveryRecord.Phase.NONCE_ISSUED
            || record.phase == NativeRecoveryRecord.Phase.KEY_CREATED)
            && System.currentTimeMillis() >= NativeAuthWire.positive(record.get("nonce_expires"));
        if (!issue && !retryIssue && !nonceExpired) {
            if (record.phase == NativeRecoveryRecord.Phase.NONCE_ISSUED) {
                // The nonce secret is wiped as soon as key generation returns or fails.
                attempt.verifier = new AndroidUserVerifiedDeviceProof(application);
                byte[] nonce = NativeRecoveryRecord.secret(record.get("nonce"));
                AndroidUserVerifiedDeviceProof.Registration material;
                try { material = attempt.verifier.generate(nonce); } finally { wipe(nonce); }
                current(attempt);
                byte[] key = material.publicKeySpki();
                byte[] digest = material.credentialDigest();
                java.util.List<byte[]> chain = material.attestationChain();
                // Certificates are joined with '.' as a separator. Standard Base64 never contains
                // '.', so the split below recovers each certificate intact.
                StringBuilder chainValue = new StringBuilder();
                try {
                    for (byte[] certificate : chain) {
                        if (chainValue.length() > 0) chainValue.append('.');
                        chainValue.append(NativeAuthForms.standard(certificate));
                    }
                    save(attempt, record.change(NativeRecoveryRecord.Phase.KEY_CREATED,
                        "alias", material.keyAlias(), "source", material.trustedSource(),
                        "spki", NativeAuthForms.standard(key),
                        "digest", NativeFirstKeyRecord.rawUrl(digest),
                        "chain", chainValue.toString()));
                } finally {
                    // Key, digest and certificate bytes are zeroed even when encoding or the save
                    // fails.
                    wipe(key); wipe(digest);
                    for (byte[] certificate : chain) wipe(certificate);
                }
                record = recordOf(attempt);
            }
            // Reached only from KEY_CREATED, either directly or after generating the key just
            // above.
            if (record.phase != NativeRecoveryRecord.Phase.KEY_CREATED) throw new Stop(Result.UNKNOWN);
            Map<String, String> fields = access(attempt);
            fields.put("device_id", record.get("device_id"));
            fields.put("platform", "ANDROID");
            fields.put("nonce", record.get("nonce"));
            fields.put("ios_key_id", "");
            fields.put("ios_object", "");
            fields.put("idempotency_key", record.get("candidate_key"));
            java.util.List<String> chain = java.util.Arrays.asList(record.get("chain").split("\\."));
            // CANDIDATE_SENT is saved before the POST, so an interrupted send is followed up on
            // the next REGISTER through the receipt path, not by sending the key again.
            save(attempt, record.change(NativeRecoveryRecord.Phase.CANDIDATE_SENT));
            byte[] body = post(attempt, NativeAuthHttpGateway.Command.RECOVERY_CANDIDATE_FINISH, fields, chain);
            try {
                Map<String, String> data = AndroidRecoveryWire.candidate(body, record.get("case_id"));
                AndroidRecoveryWire.candidateDigest(data, recordOf(attempt));
                save(attempt, recordOf(attempt).change(NativeRecoveryRecord.Phase.REGISTERED));
            } finally { wipe(body); }
            finish(attempt, Result.WAITING);
            return;
        }
        Map<String, String> fields = access(attempt);
        fields.put("install_id", record.get("install_id"));
        fields.put("idempotency_key", record.get("candidate_key"));
        if (issue) {
            // NONCE_PENDING is saved before the factor-bearing issue, so a retry asks for the
            // receipt and does not issue a second time.
            save(attempt, record.change(NativeRecoveryRecord.Phase.NONCE_PENDING));
            fields.put("platform", "ANDROID");
            fields.put("factor_type", record.get("factor_type"));
            fields.put("factor_code", attempt.factor);
        }
        byte[] body = post(attempt, issue ? NativeAuthHttpGateway.Command.RECOVERY_CANDIDATE_ISSUE
            : NativeAuthHttpGateway.Command.RECOVERY_CANDIDATE_RECEIPT, fields, null);
        try { candidateObserved(attempt, AndroidRecoveryWire.candidate(body, record.get("case_id"))); }
        finally { wipe(body); }
    }

    /**
     * Applies the server's view of the candidate: EXPIRED resets to OPENED, ATTESTED advances to
     * REGISTERED, and any other state stores the nonce and device id for the next proof.
     */
    private void candidateObserved(Attempt attempt, Map<String, String> data) throws Exception {
        NativeRecoveryRecord record = recordOf(attempt);
        // A device id or nonce that is already stored must match the reply; an empty one is
        // accepted and filled in.
        if (!record.get("device_id").isEmpty()) NativeAuthWire.check(record.get("device_id").equals(data.get("device_id")));
        if ("EXPIRED".equals(data.get("state"))) {
            // The old record is kept in encoded form as prior_candidate. A new candidate_key and
            // the cleared key fields make the next issue a fresh request.
            save(attempt, record.change(NativeRecoveryRecord.Phase.OPENED,
                "prior_candidate", NativeAuthForms.standard(record.encode()),
                "candidate_key", NativeRecoveryRecord.random(),
                "device_id", "", "nonce", "", "nonce_expires", "", "alias", "",
                "source", "", "spki", "", "digest", "", "chain", "",
                "candidate_version", "", "request_id", "", "activation_request", "",
                "activation_issue", "", "activation_finish_sent", ""));
            finish(attempt, Result.EXPIRED);
            return;
        }
        if ("ATTESTED".equals(data.get("state"))) {
            AndroidRecoveryWire.candidateDigest(data, record);
            save(attempt, record.change(NativeRecoveryRecord.Phase.REGISTERED));
            finish(attempt, Result.WAITING);
            return;
        }
        if (!record.get("nonce").isEmpty()) NativeAuthWire.check(record.get("nonce").equals(data.get("nonce")));
        // A key already created for this nonce is kept: with a stored alias the phase goes
        // straight to KEY_CREATED and generation is skipped.
        save(attempt, record.change(record.get("alias").isEmpty()
                ? NativeRecoveryRecord.Phase.NONCE_ISSUED : NativeRecoveryRecord.Phase.KEY_CREATED,
            "device_id", data.get("device_id"), "nonce", data.get("nonce"),
            "nonce_expires", Long.toString(NativeAuthWire.time(data.get("expires_at"), 3))));
        finish(attempt, Result.NEXT_PROOF);
    }

    /**
     * Fetches the case status under the current phase; its result is always WAITING.
     */
    private void receipt(Attempt attempt) throws Exception {
        byte[] body = post(attempt, NativeAuthHttpGateway.Command.RECOVERY_RECEIPT, access(attempt), null);
        try {
            Map<String, String> data = AndroidRecoveryWire.receipt(body, recordOf(attempt).get("case_id"));
            save(attempt, recordOf(attempt).change(recordOf(attempt).phase, "case_status", data.get("status")));
        } finally { wipe(body); }
        finish(attempt, Result.WAITING);
    }

    /**
     * Used for the withdrawal email, which must report the given expected status.
     */
    private void delivery(Attempt attempt, NativeAuthHttpGateway.Command command, String expected) throws Exception {
        byte[] body = post(attempt, command, access(attempt), null);
        try {
            Map<String, String> data = NativeAuthWire.success(body).data;
            NativeAuthWire.exactKeys(data, "status");
            NativeAuthWire.check(expected.equals(data.get("status")));
        } finally { wipe(body); }
        finish(attempt, Result.COMPLETE);
    }

    /**
     * Drives activation. REGISTERED asks for an issue. ACTIVATION_PENDING reuses a stored
     * unexpired issue, or asks for its receipt. A usable issue is signed through user
     * verification, and the signed proof is sent from finishActivation().
     */
    private void activate(Attempt attempt) throws Exception {
        NativeRecoveryRecord record = recordOf(attempt);
        if (record.phase == NativeRecoveryRecord.Phase.ACTIVATED) { finish(attempt, Result.ACTIVATED); return; }
        if (record.phase != NativeRecoveryRecord.Phase.REGISTERED
            && record.phase != NativeRecoveryRecord.Phase.ACTIVATION_PENDING) throw new Stop(Result.REJECTED);
        boolean issue = record.phase == NativeRecoveryRecord.Phase.REGISTERED;
        AndroidRecoveryWire.Activation activation = null;
        // A stored issue is reused only while no finish has been sent for it; once the finish is
        // marked sent, only a receipt can show the outcome.
        if (!issue && !record.get("activation_issue").isEmpty()
            && record.get("activation_finish_sent").isEmpty()) {
            byte[] saved = NativeAuthWire.base64(record.get("activation_issue"), false, 16 << 10);
            try {
                activation = AndroidRecoveryWire.activation(saved, record, attempt.environment, attempt.source, true);
            } finally { wipe(saved); }
            if (System.currentTimeMillis() >= NativeAuthWire.time(activation.data.get("expires_at"), 3)) {
                activation = null; // The stored issue has expired locally; ask the server again.
            }
        }
        if (activation == null) {
            save(attempt, record.change(NativeRecoveryRecord.Phase.ACTIVATION_PENDING));
            byte[] body = post(attempt, issue ? NativeAuthHttpGateway.Command.RECOVERY_ACTIVATION_ISSUE
                : NativeAuthHttpGateway.Command.RECOVERY_ACTIVATION_RECEIPT, activation(attempt), null);
            try {
                activation = AndroidRecoveryWire.activation(body, recordOf(attempt), attempt.environment, attempt.source, true);
                if (activationTerminal(attempt, activation)) return;
                // Only a fresh issue carrying a message may be stored for the next proof.
                if (!issue || activation.message == null) throw new Stop(Result.UNKNOWN);
                save(attempt, recordOf(attempt).change(NativeRecoveryRecord.Phase.ACTIVATION_PENDING,
                    "candidate_version", Long.toString(activation.message.candidateVersion),
                    "request_id", activation.message.requestId,
                    "activation_request", activation.message.requestId,
                    "activation_issue", NativeAuthForms.standard(body), "activation_finish_sent", ""));
            } finally { wipe(body); }
            finish(attempt, Result.NEXT_PROOF);
            return;
        }
        AndroidRecoveryWire.Activation pending = activation;
        attempt.verifier = new AndroidUserVerifiedDeviceProof(application);
        // This worker task returns without finishing. The attempt stays active until the callback
        // either queues finishActivation() on the worker or ends the attempt.
        attempt.operation = attempt.verifier.prepareRecoveryActivation(recordOf(attempt).get("alias"),
            pending.message, () -> current(attempt), new AndroidUserVerifiedDeviceProof.FirstCallback() {
                @Override public void onSigned(AndroidUserVerifiedDeviceProof.SignedFirstActivation signed) {
                    attempt.operation = null;
                    enqueue(attempt, () -> finishActivation(attempt, pending, signed));
                }
                @Override public void onTerminated(AndroidUserVerifiedDeviceProof.Termination termination) {
                    attempt.operation = null;
                    finish(attempt, termination == AndroidUserVerifiedDeviceProof.Termination.CANCELLED
                        ? Result.CANCELLED : Result.UNKNOWN);
                }
            });
        current(attempt);
        // Authentication needs the Activity on the main thread, and the attempt is checked again
        // there because it may have been cancelled after this task returned.
        boolean posted = main.post(() -> {
            if (!memory(attempt)) { attempt.operation.close(); finish(attempt, Result.CANCELLED); return; }
            attempt.operation.authenticate(attempt.lifetime.activity());
        });
        if (!posted) { attempt.operation.close(); throw new Stop(Result.UNKNOWN); }
    }

    /**
     * Runs as a second worker task for the same attempt, after signing.
     */
    private void finishActivation(Attempt attempt, AndroidRecoveryWire.Activation pending,
                                  AndroidUserVerifiedDeviceProof.SignedFirstActivation signed) throws Exception {
        Map<String, String> fields = activation(attempt);
        NativeAuthForms.firstProof(fields, pending.message, signed);
        // The sent mark is saved before the POST, so a lost reply leads the next ACTIVATE to ask
        // for a receipt and not to sign the same issue again.
        save(attempt, recordOf(attempt).change(NativeRecoveryRecord.Phase.ACTIVATION_PENDING,
            "activation_finish_sent", "1"));
        byte[] body = post(attempt, NativeAuthHttpGateway.Command.RECOVERY_ACTIVATION_FINISH, fields, null);
        try {
            AndroidRecoveryWire.Activation result = AndroidRecoveryWire.activation(body,
                recordOf(attempt), attempt.environment, attempt.source, false);
            // The finish reply must be ACTIVATED or EXPIRED; any other state is taken as a failed
            // check.
            NativeAuthWire.check(activationTerminal(attempt, result));
        } finally { wipe(body); }
    }

    /**
     * Returns true once the attempt has been finished as ACTIVATED or EXPIRED, so callers must not
     * finish it again.
     */
    private boolean activationTerminal(Attempt attempt,
                                       AndroidRecoveryWire.Activation result) throws Exception {
        String state = result.data.get("state");
        if ("ACTIVATED".equals(state)) {
            NativeAuthWire.positive(recordOf(attempt).get("candidate_version"));
            NativeAuthWire.check(!recordOf(attempt).get("activation_request").isEmpty());
            save(attempt, recordOf(attempt).change(NativeRecoveryRecord.Phase.ACTIVATED,
                "activation_issue", "", "activation_finish_sent", ""));
            finish(attempt, Result.ACTIVATED);
            return true;
        }
        if ("EXPIRED".equals(state)) {
            // Back to REGISTERED with a fresh activation key so the next issue is a new request.
            save(attempt, recordOf(attempt).change(NativeRecoveryRecord.Phase.REGISTERED,
                "activation_key", NativeRecoveryRecord.random(),
                "activation_request", "", "activation_issue", "", "activation_finish_sent", ""));
            finish(attempt, Result.EXPIRED);
            return true;
        }
        return false;
    }

    /**
     * Holds the email proof, and post() lets only one proof-bearing request through per attempt,
     * so each flow using these fields makes a single such call.
     */
    private Map<String, String> access(Attempt attempt) {
        return NativeAuthForms.fields("case_id", recordOf(attempt).get("case_id"),
            "email", attempt.email, "email_proof", attempt.proof);
    }

    private Map<String, String> activation(Attempt attempt) {
        Map<String, String> fields = access(attempt);
        fields.put("activation_idempotency_key", recordOf(attempt).get("activation_key"));
        return fields;
    }

    private NativeRecoveryRecord recordOf(Attempt attempt) { return attempt.snapshot.record; }

    /**
     * Both checks are needed: the first keeps a stale attempt from writing, and the second stops
     * it as soon as the write leaves the snapshot no longer current.
     */
    private void save(Attempt attempt, NativeRecoveryRecord record) throws Exception {
        current(attempt);
        attempt.snapshot = attempt.store.replace(attempt.snapshot, record);
        current(attempt);
    }

    /**
     * Order matters here: currency check, one-proof rule, drain restriction, transport, and then a
     * second currency check before any reply is trusted.
     */
    private byte[] post(Attempt attempt, NativeAuthHttpGateway.Command command, Map<String, String> fields,
                        java.util.List<String> file) throws Exception {
        current(attempt);
        if (fields.containsKey("email_proof")) {
            // An email proof is dispatched at most once per attempt.
            if (!attempt.proofDispatched.compareAndSet(false, true)) throw new Stop(Result.UNKNOWN);
        }
        // A receipt-drain attempt may only ever call the receipt endpoint; any other command ends
        // it as UNKNOWN.
        if (attempt.drain != null) {
            if (command != NativeAuthHttpGateway.Command.RECOVERY_RECEIPT) throw new Stop(Result.UNKNOWN);
            attempt.drain.transportEntered();
        }
        NativeAuthHttpGateway.Reply reply;
        try {
            // The supplier lets the gateway check, during the call, whether the attempt is still
            // current; any failure reads as false.
            reply = attempt.http.post(command, fields, file, null,
                () -> { try { current(attempt); return true; } catch (Exception ignored) { return false; } });
        } finally {
            // The request map is emptied even on failure, so proof and factor values do not stay
            // in it.
            fields.clear();
            if (attempt.drain != null) attempt.drain.transportReturned();
        }
        current(attempt);
        if (reply.outcome == NativeAuthHttpGateway.Outcome.REJECTED) throw new Stop(Result.REJECTED);
        if (reply.outcome == NativeAuthHttpGateway.Outcome.THROTTLED) throw new Stop(Result.THROTTLED);
        if (reply.outcome != NativeAuthHttpGateway.Outcome.SUCCESS) throw new Stop(Result.UNKNOWN);
        return reply.body();
    }

    private interface Work { void run() throws Exception; }

    /**
     * Wraps the worker body so that a Stop maps to its own result and any other exception maps to
     * UNKNOWN; the drain, when present, counts queueing, entry, return and removal.
     */
    private final class RecoveryWork extends FutureTask<Void> {
        private final NativeRecoveryReceiptDrain.Worker observation;

        RecoveryWork(Attempt attempt, Work work) {
            super(() -> {
                try {
                    current(attempt);
                    work.run();
                } catch (Stop stop) {
                    finish(attempt, stop.result);
                } catch (Exception ignored) {
                    finish(attempt, Result.UNKNOWN);
                }
                return null;
            });
            observation = attempt.drain == null ? null : attempt.drain.queued();
        }

        @Override
        public void run() {
            // When the drain refuses entry the body never runs, and no return is counted.
            if (observation != null && !observation.enter()) return;
            try { super.run(); } finally { if (observation != null) observation.returned(); }
        }

        void notExecuted() {
            cancel(false);
            if (observation != null) observation.removedBeforeExecution();
        }
    }

    private void enqueue(Attempt attempt, Work work) {
        RecoveryWork task = new RecoveryWork(attempt, work);
        // Stored so cancel() can interrupt this task.
        attempt.future = task;
        try { worker.execute(task); } catch (RuntimeException busy) {
            task.notExecuted();
            finish(attempt, Result.UNKNOWN);
        }
    }

    /**
     * Stops as CANCELLED once the attempt is no longer live in memory, or once its stored snapshot
     * has been replaced elsewhere.
     */
    private void current(Attempt attempt) throws Exception {
        if (!memory(attempt) || (attempt.snapshot != null && !attempt.store.isCurrent(attempt.snapshot)))
            throw new Stop(Result.CANCELLED);
    }

    private boolean memory(Attempt attempt) {
        return !closed && active == attempt && !attempt.done.get() && attempt.lifetime.isCurrent()
            && SessionPairChanges.revision() == attempt.revision && !Thread.currentThread().isInterrupted();
    }

    /**
     * Safe to reach from any thread or callback, because the compare-and-set lets only the first
     * caller proceed; later results are dropped.
     */
    private void finish(Attempt attempt, Result result) {
        if (!attempt.done.compareAndSet(false, true)) return;
        if (attempt.drain != null) attempt.drain.logicalFinished();
        if (attempt.operation != null) attempt.operation.close();
        // Secrets are cleared and active is released before the result is posted, so a new submit
        // can start at once.
        attempt.proof = null; attempt.factor = null;
        attempt.material = null; attempt.withdrawal = null;
        active = null;
        if (attempt.drain != null) attempt.drain.uiQueued();
        boolean posted = main.post(() -> {
            boolean applied = false;
            try {
                // Delivered only if no newer attempt was submitted and the owner and session are
                // unchanged; otherwise the drain records the callback as suppressed.
                if (!closed && attempt.generation == generation && attempt.lifetime.isCurrent()
                    && SessionPairChanges.revision() == attempt.revision) {
                    applied = true;
                    NativeRecoveryRecord record = attempt.snapshot == null ? null : attempt.snapshot.record;
                    attempt.listener.onResult(result, record == null ? "" : record.get("case_id"),
                        record == null ? "" : record.get("device_id"), record == null ? "" : record.get("case_status"));
                }
            } finally {
                if (attempt.drain != null) attempt.drain.uiReturned(applied);
            }
        });
        if (!posted && attempt.drain != null) attempt.drain.uiRejected();
    }

    /**
     * Finishes first, so the running task's next currency check fails, and then interrupts it
     * without waiting.
     */
    public void cancel() {
        requireMain(); Attempt attempt = active;
        if (attempt != null) {
            // Drain attempts record whether their owner had already gone when cancelled.
            if (attempt.drain != null && !attempt.lifetime.isCurrent()) attempt.drain.ownerRetired();
            // The attempt ends here; a running transport is interrupted but not waited for.
            finish(attempt, Result.CANCELLED);
            if (attempt.future != null) attempt.future.cancel(true);
        }
    }

    /**
     * Tasks still waiting in the queue are never run; each is marked as removed so drain counts
     * add up.
     */
    @Override public void close() {
        requireMain(); cancel(); closed = true;
        for (Runnable pending : worker.shutdownNow()) {
            if (pending instanceof RecoveryWork) ((RecoveryWork) pending).notExecuted();
        }
    }

    private static void requireMain() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("recovery requires main thread");
    }

    private static void wipe(byte[] value) { if (value != null) java.util.Arrays.fill(value, (byte) 0); }

    private static final class Stop extends Exception {
        final Result result; Stop(Result result) { super("recovery stopped"); this.result = result; }
    }

    /**
     * One submit() call's state. The secret fields are volatile so clearing them in finish() is
     * seen across threads. The session revision is captured at creation.
     */
    private static final class Attempt {
        final long generation, revision = SessionPairChanges.revision();
        final NativeRecoveryReceiptDrain drain;
        final AtomicBoolean done = new AtomicBoolean(), proofDispatched = new AtomicBoolean();
        final Action action; final Factor factorType; final String email;
        volatile String proof, factor, material, withdrawal;
        final Lifetime lifetime; final Listener listener;
        NativeRecoveryStore store; NativeRecoveryStore.Snapshot snapshot;
        String environment, source; NativeAuthHttpGateway http;
        AndroidUserVerifiedDeviceProof verifier; volatile AndroidUserVerifiedDeviceProof.Operation operation;
        volatile FutureTask<Void> future;
        Attempt(long generation, Action action, String email, String proof, Factor factorType, String factor,
                String material, String withdrawal, Lifetime lifetime, Listener listener) {
            this.generation = generation;
            this.drain = action == Action.RECEIPT ? new NativeRecoveryReceiptDrain(generation) : null;
            this.action = action; this.factorType = factorType; this.email = email;
            this.proof = proof; this.factor = factor; this.material = material; this.withdrawal = withdrawal;
            this.lifetime = lifetime; this.listener = listener;
        }
        /**
         * Keeps email, proofs and codes out of any logged string.
         */
        @Override public String toString() { return "RecoveryAttempt[redacted]"; }
    }
}
