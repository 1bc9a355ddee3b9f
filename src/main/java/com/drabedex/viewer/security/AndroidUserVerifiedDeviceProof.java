/*
 * Creates Android Keystore P-256 signing keys that need a strong biometric or the device
 * credential for each use, and later uses them to sign canonical message bytes for approvals,
 * activations, sign-ins, appeals and account deletions. generate makes a key with the server nonce
 * as its attestation challenge and returns a Registration. A prepare method checks the stored key
 * through readKey and requireKey, initializes a Signature and returns an armed Operation. The
 * caller then passes an Activity to Operation.authenticate on the main thread, where a
 * BiometricPrompt unlocks the Signature and complete signs, re-verifies against the stored key and
 * hands a proof to the callback. The first outcome stored in an Operation's retirement reference
 * decides how it ends, and expiry, session revision and the caller's binding are rechecked at each
 * step.
 */
package com.drabedex.viewer.security;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class AndroidUserVerifiedDeviceProof {
    /**
     * Every alias is this prefix plus 16 random bytes in unpadded URL-safe Base64, which is always
     * 22 characters (128 bits / 6 bits per character, rounded up), exactly the shape readKey's
     * pattern accepts.
     */
    private static final String PREFIX = "vd_uv_v1_";
    private static final String STORE = "AndroidKeyStore";
    /**
     * requireKey compares each public key's curve order with this value, so only keys on this
     * curve pass.
     */
    private static final BigInteger P256_ORDER = new BigInteger(
        "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551",
        16);
    /**
     * Keys are generated with both authenticator types, and requireKey rejects any key whose
     * recorded authentication type is not exactly this combination.
     */
    private static final int AUTH_TYPES =
        KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL;

    /**
     * Immutable result of generate: array fields and the chain are copied on the way in and on the
     * way out, so callers cannot change stored bytes; digest is the SHA-256 of the SPKI, the same
     * value readKey later compares against.
     */
    public static final class Registration {
        private final String alias;
        private final String trustedSource;
        private final byte[] spki;
        private final byte[] digest;
        private final List<byte[]> chain;

        private Registration(String alias, String trustedSource,
                byte[] spki, List<byte[]> chain) throws Exception {
            this.alias = alias;
            this.trustedSource = trustedSource;
            this.spki = spki.clone();
            this.digest = sha256(spki);
            this.chain = copyChain(chain);
        }
        public String keyAlias() { return alias; }
        public String trustedSource() { return trustedSource; }
        public byte[] publicKeySpki() { return spki.clone(); }
        public byte[] credentialDigest() { return digest.clone(); }
        public List<byte[]> attestationChain() { return copyChain(chain); }
    }

    /**
     * Reasons an operation ends without a signature; each name matches an Outcome constant so the
     * two enums convert through valueOf.
     */
    enum Termination { CANCELLED, EXPIRED, INVALIDATED, ERROR }

    /**
     * One callback shape per payload kind; exactly one of onSigned or onTerminated fires for an
     * accepted operation, on the main looper when it comes from terminate or the prompt callbacks.
     */
    interface Callback {
        void onSigned(SignedApproval proof);
        void onTerminated(Termination reason);
    }

    interface FirstCallback {
        void onSigned(SignedFirstActivation proof);
        void onTerminated(Termination reason);
    }

    interface LoginCallback {
        void onSigned(SignedLoginProof proof);
        void onTerminated(Termination reason);
    }

    interface AppealCallback {
        void onSigned(SignedAppealProof proof);
        void onTerminated(Termination reason);
    }

    interface AccountDeletionCallback {
        void onSigned(SignedAccountDeletionProof proof);
        void onTerminated(Termination reason);
    }

    /**
     * Throwing from checkCurrent means the caller's owner binding is no longer current; Operation
     * turns any exception from it into INVALIDATED.
     */
    interface CurrentBinding { void checkCurrent() throws Exception; }

    private final Context application;
    private final AndroidDeviceProof source;

    /**
     * Keeps only the application context, so an Activity passed here is not retained by this
     * object.
     */
    public AndroidUserVerifiedDeviceProof(Context context) {
        if (context == null || context.getApplicationContext() == null) {
            throw new IllegalArgumentException("application context required");
        }
        this.application = context.getApplicationContext();
        this.source = new AndroidDeviceProof(application);
    }

    /**
     * Generates a throwaway key with the same authentication parameters as a real registration,
     * minus the attestation challenge, and reports whether the keystore keeps it in secure
     * hardware with hardware-enforced user authentication. Debug builds with the simulator enabled
     * also return true.
     */
    boolean supportsHardwareUserVerification() throws Exception {
        if (Build.VERSION.SDK_INT < 30) {
            throw new IllegalStateException("UV requires Android API 30");
        }
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String probe = PREFIX + Base64.encodeToString(
            random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        KeyStore store = openStore();
        // A fresh random alias should never exist; refusing an existing one avoids deleting an
        // unrelated entry in the finally block.
        if (store.containsAlias(probe)) {
            throw new IllegalStateException("key alias collision");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, STORE);
            generator.initialize(new KeyGenParameterSpec.Builder(
                probe, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(0, AUTH_TYPES)
                .setUserAuthenticationValidWhileOnBody(false).build());
            KeyPair pair = generator.generateKeyPair();
            KeyInfo info = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE)
                .getKeySpec(pair.getPrivate(), KeyInfo.class);
            return (info.isInsideSecureHardware()
                && info.isUserAuthenticationRequirementEnforcedBySecureHardware())
                || simulatorProofEnabled();
        } finally {
            // The probe key is removed whether inspection succeeds or throws, so no probe aliases
            // accumulate.
            store.deleteEntry(probe);
        }
    }

    /**
     * Creates and registers a new per-use signing key bound to a 32-byte server nonce. The nonce
     * is copied and the copy is wiped on exit; on any failure after the alias is chosen, the
     * half-made key entry is deleted before the failure is rethrown.
     */
    public Registration generate(byte[] serverEnrollmentNonce) throws Exception {
        if (Build.VERSION.SDK_INT < 30) {
            throw new IllegalStateException("UV requires Android API 30");
        }
        if (serverEnrollmentNonce == null || serverEnrollmentNonce.length != 32) {
            throw new IllegalArgumentException("invalid enrollment nonce");
        }
        byte[] nonce = serverEnrollmentNonce.clone();
        try {
            // An all-zero challenge is rejected even though it has the right length.
            if (Arrays.equals(nonce, new byte[32])) {
                throw new IllegalArgumentException("invalid enrollment nonce");
            }
            // Captured before the key exists so readKey below can confirm the source identity did
            // not change during generation.
            String trustedSource = source.sourceIdentity();
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            String alias = PREFIX + Base64.encodeToString(
                random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            KeyStore store = openStore();
            if (store.containsAlias(alias)) {
                throw new IllegalStateException("key alias collision");
            }
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, STORE);
                generator.initialize(new KeyGenParameterSpec.Builder(
                    alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(nonce)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationParameters(0, AUTH_TYPES)
                    .setUserAuthenticationValidWhileOnBody(false).build());
                KeyPair pair = generator.generateKeyPair();
                requireKey(pair.getPrivate(), pair.getPublic());
                // The attestation chain must hold between 2 and 8 certificates; a lone leaf or a
                // longer chain fails the whole registration.
                Certificate[] certificates = store.getCertificateChain(alias);
                if (certificates == null || certificates.length < 2
                        || certificates.length > 8) {
                    throw new IllegalStateException(
                        "missing or oversized attestation chain");
                }
                List<byte[]> chain = new ArrayList<>(certificates.length);
                for (Certificate value : certificates) {
                    if (value == null) {
                        throw new IllegalStateException("missing certificate");
                    }
                    byte[] encoded = value.getEncoded();
                    // Each DER certificate must be non-empty and at most 16 KiB.
                    if (encoded.length == 0 || encoded.length > 16_384) {
                        throw new IllegalStateException("invalid certificate size");
                    }
                    chain.add(encoded);
                }
                byte[] spki = pair.getPublic().getEncoded();
                // The attested leaf must carry the very key just generated, compared as encoded
                // SPKI bytes.
                if (!Arrays.equals(spki,
                        certificates[0].getPublicKey().getEncoded())) {
                    throw new IllegalStateException("attestation leaf key mismatch");
                }
                // Runs the same alias, source, key-property and digest checks that signing later
                // uses, so a key that would be refused at sign time is never registered.
                readKey(alias, sha256(spki), trustedSource);
                // Debug simulator mode swaps the keystore chain for one built by the simulator
                // provider from the same nonce, key and source.
                if (simulatorProofEnabled()) {
                    chain = simulatorChain(nonce, spki, trustedSource);
                }
                return new Registration(alias, trustedSource, spki, chain);
            } catch (Exception | Error failure) {
                try {
                    store.deleteEntry(alias);
                } catch (Exception cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
                throw failure;
            }
        } finally {
            // Wipes the local nonce copy on success and failure alike; the caller's array is left
            // untouched.
            Arrays.fill(nonce, (byte) 0);
        }
    }

    /**
     * Approval signing accepts only messages whose signer names the Android platform and Keystore
     * P-256 credential type; other signers fail before any key access.
     */
    Operation prepare(String registeredAlias, NativeApprovalV2Message message,
            CurrentBinding currentBinding, Callback callback) throws Exception {
        requireSupported();
        if (message == null || currentBinding == null
                || callback == null
                || !"ANDROID".equals(message.signer.platform)
                || !"ANDROID_KEYSTORE_EC_P256".equals(message.signer.credentialType)) {
            throw new IllegalArgumentException(
                "Android V2 signer and current owner required");
        }
        return prepareOperation(registeredAlias,
            new ApprovalPayload(message, callback), currentBinding);
    }

    /**
     * The first, new-device and recovery activations share FirstPayload and FirstCallback and
     * differ only in the message purpose each one demands.
     */
    Operation prepareFirstActivation(
            String registeredAlias, AndroidFirstActivationMessage message,
            CurrentBinding currentBinding, FirstCallback callback) throws Exception {
        requireSupported();
        if (message == null || message.purpose != DeviceProofMessage.Purpose.FIRST_ENROLL
                || currentBinding == null || callback == null) {
            throw new IllegalArgumentException(
                "original FIRST message and pending owner required");
        }
        return prepareOperation(registeredAlias,
            new FirstPayload(message, callback), currentBinding);
    }

    Operation prepareNewActivation(
            String registeredAlias, AndroidFirstActivationMessage message,
            CurrentBinding currentBinding, FirstCallback callback) throws Exception {
        requireSupported();
        if (message == null
                || message.purpose != DeviceProofMessage.Purpose.NEW_DEVICE_ENROLL
                || currentBinding == null || callback == null) {
            throw new IllegalArgumentException(
                "original NEW message and pending owner required");
        }
        return prepareOperation(registeredAlias,
            new FirstPayload(message, callback), currentBinding);
    }

    Operation prepareRecoveryActivation(String alias,
            AndroidFirstActivationMessage message, CurrentBinding current,
            FirstCallback callback) throws Exception {
        requireSupported();
        if (message == null
                || message.purpose != DeviceProofMessage.Purpose.RECOVERY_ENROLL
                || current == null || callback == null) {
            throw new IllegalArgumentException("original RECOVERY message required");
        }
        return prepareOperation(alias, new FirstPayload(message, callback), current);
    }

    /**
     * Sign-in, appeal and deletion only require non-null inputs here; alias, source and credential
     * digest are checked by readKey inside prepareOperation.
     */
    Operation prepareLogin(String originalRegisteredAlias,
            AndroidLoginProofMessage message, CurrentBinding currentBinding,
            LoginCallback callback) throws Exception {
        requireSupported();
        if (message == null || currentBinding == null || callback == null) {
            throw new IllegalArgumentException(
                "original LOGIN message and current owner required");
        }
        return prepareOperation(originalRegisteredAlias,
            new LoginPayload(message, callback), currentBinding);
    }

    Operation prepareAppeal(String originalRegisteredAlias,
            AndroidAppealProofMessage message, CurrentBinding currentBinding,
            AppealCallback callback) throws Exception {
        requireSupported();
        if (message == null || currentBinding == null || callback == null) {
            throw new IllegalArgumentException(
                "original APPEAL message and current owner required");
        }
        return prepareOperation(originalRegisteredAlias,
            new AppealPayload(message, callback), currentBinding);
    }

    Operation prepareAccountDeletion(String originalRegisteredAlias,
            AndroidAccountDeletionProofMessage message,
            CurrentBinding currentBinding, AccountDeletionCallback callback)
            throws Exception {
        requireSupported();
        if (message == null || currentBinding == null || callback == null) {
            throw new IllegalArgumentException(
                "original deletion message and current owner required");
        }
        return prepareOperation(originalRegisteredAlias,
            new AccountDeletionPayload(message, callback), currentBinding);
    }

    /**
     * Shared preparation for every prepare method. The session revision is read before the binding
     * check so a change after this point is caught by checkSnapshot. readKey confirms the alias
     * still holds the registered key, initSign starts signing state that the prompt must unlock,
     * and arm registers the observer and expiry timer. On failure the signing state is discarded
     * so no initialized Signature leaks.
     */
    private Operation prepareOperation(String registeredAlias,
            FrozenPayload payload, CurrentBinding currentBinding) throws Exception {
        long revision = SessionPairChanges.revision();
        currentBinding.checkCurrent();
        KeyStore.PrivateKeyEntry entry = readKey(
            registeredAlias, payload.digest, payload.trustedSource);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        Operation operation = null;
        try {
            signature.initSign(entry.getPrivateKey());
            operation = new Operation(registeredAlias, payload, signature,
                entry.getCertificate().getPublicKey(),
                currentBinding, revision);
            operation.arm();
            return operation;
        } catch (Exception | Error failure) {
            if (operation != null) operation.abandon();
            else retireSignature(signature, entry.getCertificate().getPublicKey());
            throw failure;
        }
    }

    /**
     * One-shot signing session. arm runs once in prepareOperation, authenticate at most once, and
     * complete or terminate end it. Mutable fields are read and written under this object's
     * monitor, while retirement is set with compare-and-set outside the lock, so the first outcome
     * claimed wins and later terminate calls return early.
     */
    final class Operation implements AutoCloseable {
        private final String alias;
        private final FrozenPayload payload;
        private final byte[] canonical;
        private final Signature signature;
        private final PublicKey publicKey;
        private final CurrentBinding binding;
        private final long revision;
        /**
         * Monotonic creation time; checkSnapshot measures elapsed time from it so changing the
         * wall clock cannot extend the operation.
         */
        private final long createdElapsed = SystemClock.elapsedRealtime();
        /**
         * Budget fixed at construction from the wall clock; both the expiry timer and
         * checkSnapshot count against it.
         */
        private final long remainingMillis;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final Runnable expiration = () -> terminate(Termination.EXPIRED);
        private final BiometricPrompt.CryptoObject crypto;
        private final CancellationSignal cancellation = new CancellationSignal();
        /**
         * Null while live; the first compare-and-set stores the outcome that ends the operation.
         */
        private final AtomicReference<Outcome> retirement = new AtomicReference<>();
        private Activity activity;
        private boolean started;
        /**
         * Set only when arm finishes; terminate notifies the callback only after this, so an
         * operation that fails during preparation reports through the thrown exception instead.
         */
        private boolean accepted;
        private boolean terminal;
        private AutoCloseable sessionObserver;

        /**
         * Rejects a message already expired or a non-positive clock before any prompt exists.
         * Example: expiresAtUnixMilli 1_000_060_000 with now 1_000_000_000 gives remainingMillis
         * 60_000.
         */
        private Operation(String alias, FrozenPayload payload, Signature signature,
                PublicKey publicKey, CurrentBinding binding, long revision) throws InvalidOperation {
            this.alias = alias;
            this.payload = payload;
            this.canonical = payload.canonical.clone();
            this.signature = signature;
            this.publicKey = publicKey;
            this.binding = binding;
            this.revision = revision;
            long now = System.currentTimeMillis();
            if (now <= 0 || payload.expiresAtUnixMilli <= now) {
                throw new InvalidOperation(Termination.EXPIRED);
            }
            remainingMillis = payload.expiresAtUnixMilli - now;
            if (Build.VERSION.SDK_INT < 30) {
                throw new IllegalStateException("UV requires Android API 30");
            }
            // Wrapping this exact Signature means the prompt unlocks only the instance initialized
            // in prepareOperation.
            crypto = new BiometricPrompt.CryptoObject(signature);
        }

        /**
         * Registers for session changes first so a change during arming is not missed, then posts
         * the expiry timer for the budget left. Example: remainingMillis 60_000 and 150 ms since
         * creation gives a delay of 59_850. A failed post or no time left aborts preparation.
         */
        private synchronized void arm() throws Exception {
            sessionObserver = SessionPairChanges.observe(this::invalidate);
            checkCurrent();
            long delay = remainingMillis - (SystemClock.elapsedRealtime() - createdElapsed);
            if (delay <= 0 || !main.postDelayed(expiration, delay)) {
                throw delay <= 0 ? new InvalidOperation(Termination.EXPIRED)
                    : new IllegalStateException("expiry dispatch unavailable");
            }
            checkCurrent();
            accepted = true;
        }

        /**
         * Must run on the main thread, once per Operation. Ownership and key checks happen under
         * the lock before started is set; the prompt is then shown outside the lock, and any
         * failure up to that point ends the operation through terminate.
         */
        void authenticate(Activity owner) {
            if (Build.VERSION.SDK_INT < 30) {
                throw new IllegalStateException("UV requires Android API 30");
            }
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("authenticate must run on main thread");
            }
            try {
                synchronized (this) {
                    if (terminal || started) throw new IllegalStateException("operation already used");
                    if (owner == null) throw new IllegalArgumentException("activity required");
                    activity = owner;
                    checkCurrent();
                    // Rechecks that the alias still holds the registered key and the source is
                    // unchanged, since time may have passed since preparation.
                    readKey(alias, payload.digest, payload.trustedSource);
                    started = true;
                }
                // Starts from the payload's built-in strings and replaces them with localized
                // resources chosen by payload type; the approval title also depends on whether the
                // decision is GRANT.
                String authenticationTitle = payload.promptTitle;
                String descriptionText = payload.promptDescription;
                String deviceSubtitle = "Device: " + payload.deviceId;
                if (payload instanceof FirstPayload
                        || payload instanceof LoginPayload) {
                    boolean first = payload instanceof FirstPayload;
                    authenticationTitle = owner.getString(first
                        ? R.string.native_auth_first_uv_title
                        : R.string.native_auth_login_uv_title);
                    descriptionText = owner.getString(first
                        ? R.string.native_auth_first_uv_description
                        : R.string.native_auth_login_uv_description);
                    deviceSubtitle = owner.getString(
                        R.string.native_auth_uv_device_subtitle, payload.deviceId);
                } else if (payload instanceof AppealPayload) {
                    authenticationTitle = owner.getString(R.string.appeal_uv_title);
                    descriptionText = owner.getString(R.string.appeal_uv_description);
                    deviceSubtitle = owner.getString(
                        R.string.appeal_uv_device_subtitle, payload.deviceId);
                } else if (payload instanceof AccountDeletionPayload) {
                    authenticationTitle = owner.getString(R.string.deletion_uv_title);
                    descriptionText = owner.getString(R.string.deletion_uv_description);
                    deviceSubtitle = owner.getString(
                        R.string.deletion_uv_device, payload.deviceId);
                } else if (payload instanceof ApprovalPayload) {
                    authenticationTitle = owner.getString(
                        "GRANT".equals(((ApprovalPayload) payload).message.decision)
                            ? R.string.native_approval_uv_grant_title
                            : R.string.native_approval_uv_deny_title);
                    descriptionText = owner.getString(R.string.native_approval_uv_description);
                    deviceSubtitle = owner.getString(
                        R.string.native_approval_uv_device_subtitle, payload.deviceId);
                }
                // Allows a strong biometric or the device credential, matching the key's
                // authentication types, and requires explicit confirmation after a passive
                // biometric match.
                BiometricPrompt prompt = new BiometricPrompt.Builder(owner)
                    .setTitle(authenticationTitle)
                    .setSubtitle(deviceSubtitle)
                    .setDescription(descriptionText)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG
                        | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .setConfirmationRequired(true)
                    .build();
                prompt.authenticate(crypto, cancellation, owner.getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(
                                BiometricPrompt.AuthenticationResult result) {
                            complete(result);
                        }
                        @Override public void onAuthenticationError(int code, CharSequence message) {
                            terminate(Termination.ERROR);
                        }
                        // A rejected attempt keeps the prompt open; it only rechecks that the
                        // operation is still current.
                        @Override public void onAuthenticationFailed() {
                            checkFailedAttempt();
                        }
                    });
            } catch (Exception failure) {
                terminate(reason(failure));
            }
        }

        /**
         * Holds the lock only for the check, then terminates outside it, as terminate takes the
         * lock itself.
         */
        private void checkFailedAttempt() {
            try {
                synchronized (Operation.this) {
                    if (terminal) return;
                    checkCurrent();
                }
            } catch (Exception failure) {
                terminate(reason(failure));
            }
        }

        /**
         * Runs on the prompt's executor after a successful authentication. Under the lock it
         * checks currency, confirms the result carries this operation's crypto object, signs the
         * canonical bytes, re-verifies with the key now stored, builds the delivery and claims
         * SIGNED. The callback then runs outside the lock.
         */
        private void complete(BiometricPrompt.AuthenticationResult result) {
            if (Build.VERSION.SDK_INT < 30) return;
            Runnable delivery = null;
            Termination failureReason = null;
            boolean deliver = false;
            synchronized (this) {
                if (terminal || !started) return;
                try {
                    checkCurrent();
                    // Compared by reference: a result for any other CryptoObject or Signature is
                    // rejected.
                    if (result == null || result.getCryptoObject() != crypto
                            || result.getCryptoObject().getSignature() != signature) {
                        throw new IllegalStateException("authentication operation mismatch");
                    }
                    readKey(alias, payload.digest, payload.trustedSource);
                    signature.update(canonical);
                    byte[] signed = signature.sign();
                    // Re-reads the entry after signing and verifies with its certificate key;
                    // failure means the alias now holds a different key than the one that signed.
                    KeyStore.PrivateKeyEntry after = readKey(alias,
                        payload.digest, payload.trustedSource);
                    Signature verifier = Signature.getInstance("SHA256withECDSA");
                    verifier.initVerify(after.getCertificate().getPublicKey());
                    verifier.update(canonical);
                    if (!verifier.verify(signed)) {
                        throw new IllegalStateException("key changed");
                    }
                    checkCurrent();
                    // The proof object is built here, copying canonical before finishLocked wipes
                    // it, so the delivered proof keeps the signed bytes.
                    delivery = payload.signedDelivery(canonical, signed);
                    checkCurrent();
                    // If terminate already claimed an outcome, this signature is dropped and that
                    // termination is reported instead.
                    if (!retirement.compareAndSet(null, Outcome.SIGNED)) {
                        throw new InvalidOperation(termination(retirement.get()));
                    }
                } catch (Exception failed) {
                    delivery = null;
                    // Records the failure's reason only if nothing was claimed yet; termination
                    // then reports whatever outcome won, with SIGNED mapped to INVALIDATED.
                    retirement.compareAndSet(null, Outcome.valueOf(reason(failed).name()));
                    failureReason = termination(retirement.get());
                } finally {
                    if (!terminal) {
                        finishLocked();
                        deliver = true;
                    }
                }
            }
            // Cancelling after the lock is released dismisses the prompt whether or not anything
            // is delivered.
            cancellation.cancel();
            if (!deliver) return;
            if (delivery != null) delivery.run();
            else payload.terminated(failureReason);
        }

        /**
         * Checks the snapshot, then the caller's binding, then the snapshot again, so a change
         * that happened while the binding ran is still caught. Any binding exception becomes
         * INVALIDATED.
         */
        private void checkCurrent() throws Exception {
            checkSnapshot();
            try {
                binding.checkCurrent();
            } catch (Exception failure) {
                throw new InvalidOperation(Termination.INVALIDATED);
            }
            checkSnapshot();
        }

        /**
         * Checks in order: a claimed outcome, terminal state, expiry on both clocks, session
         * revision and the owning Activity's lifecycle. Example: with remainingMillis 60_000, an
         * elapsed time of 60_000 already counts as expired, as does a negative elapsed value.
         */
        private void checkSnapshot() throws InvalidOperation {
            Outcome requested = retirement.get();
            if (requested != null) throw new InvalidOperation(termination(requested));
            if (terminal) throw new InvalidOperation(Termination.INVALIDATED);
            long elapsed = SystemClock.elapsedRealtime() - createdElapsed;
            long wall = System.currentTimeMillis();
            if (wall <= 0 || wall >= payload.expiresAtUnixMilli
                    || elapsed < 0 || elapsed >= remainingMillis) {
                throw new InvalidOperation(Termination.EXPIRED);
            }
            if (SessionPairChanges.revision() != revision
                    || activity != null && (activity.isFinishing() || activity.isDestroyed())) {
                throw new InvalidOperation(Termination.INVALIDATED);
            }
        }

        /**
         * Target of the session observer registered in arm.
         */
        void invalidate() { terminate(Termination.INVALIDATED); }

        /**
         * Closing a live operation ends it as CANCELLED; once it has ended, close has no effect.
         */
        @Override public void close() { terminate(Termination.CANCELLED); }

        /**
         * Only the caller whose compare-and-set wins continues; the terminal check under the lock
         * covers complete finishing first. The callback is posted to the main looper, never run
         * inline.
         */
        private void terminate(Termination reason) {
            if (!retirement.compareAndSet(null, Outcome.valueOf(reason.name()))) return;
            boolean notify;
            synchronized (this) {
                if (terminal) return;
                notify = accepted;
                finishLocked();
            }
            cancellation.cancel();
            if (notify) main.post(() -> payload.terminated(reason));
        }

        /**
         * Used only when preparation fails: records CANCELLED if nothing else was claimed and
         * cleans up, but never notifies the callback.
         */
        private void abandon() {
            retirement.compareAndSet(null, Outcome.CANCELLED);
            synchronized (this) { finishLocked(); }
            cancellation.cancel();
        }

        /**
         * Caller must hold the monitor. Marks the operation terminal, cancels the expiry timer,
         * closes the session observer ignoring close failures, drops the Activity, discards the
         * signing state and zeroes the canonical copy.
         */
        private void finishLocked() {
            terminal = true;
            main.removeCallbacks(expiration);
            if (sessionObserver != null) {
                try { sessionObserver.close(); } catch (Exception ignored) {}
                sessionObserver = null;
            }
            activity = null;
            retireSignature(signature, publicKey);
            Arrays.fill(canonical, (byte) 0);
        }
    }

    /**
     * Carries the Termination to report for a failure detected by the operation's checks.
     */
    private static final class InvalidOperation extends Exception {
        final Termination reason;
        InvalidOperation(Termination reason) { this.reason = reason; }
    }

    /** Exactly one of the immutable outcomes owns an operation's terminal state. */
    private enum Outcome {
        /**
         * Same names as Termination plus SIGNED, so a Termination converts to an Outcome by name.
         */
        SIGNED, CANCELLED, EXPIRED, INVALIDATED, ERROR
    }

    /**
     * Reinitializing for verification replaces any pending signing state; failures are ignored
     * because this runs during cleanup.
     */
    private static void retireSignature(Signature signature, PublicKey publicKey) {
        try {
            // Discards the signing state without creating another signature.
            signature.initVerify(publicKey);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only InvalidOperation carries a specific reason; every other exception counts as ERROR.
     */
    private static Termination reason(Exception failure) {
        return failure instanceof InvalidOperation
            ? ((InvalidOperation) failure).reason : Termination.ERROR;
    }

    /**
     * SIGNED has no Termination counterpart; when a signed operation is asked for a termination it
     * reports INVALIDATED.
     */
    private static Termination termination(Outcome outcome) {
        if (outcome == Outcome.SIGNED) return Termination.INVALIDATED;
        return Termination.valueOf(outcome.name());
    }

    /**
     * Returns the stored entry only if the alias has the generated shape, the current source
     * identity equals the one recorded, the key passes requireKey and the SHA-256 of its
     * certificate SPKI equals the registered digest.
     */
    private KeyStore.PrivateKeyEntry readKey(String alias, byte[] digest,
            String trustedSource) throws Exception {
        requireSupported();
        // 22 characters from the URL-safe Base64 alphabet, the length 16 random bytes encode to
        // without padding.
        if (alias == null || !alias.matches("vd_uv_v1_[A-Za-z0-9_-]{22}")
                || !source.sourceIdentity().equals(trustedSource)) {
            throw new IllegalArgumentException("key alias or current source mismatch");
        }
        KeyStore.Entry entry = openStore().getEntry(alias, null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new IllegalStateException("missing registered UV key");
        }
        KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) entry;
        requireKey(key.getPrivateKey(), key.getCertificate().getPublicKey());
        // MessageDigest.isEqual compares the digests without exiting at the first differing byte.
        if (!MessageDigest.isEqual(sha256(key.getCertificate().getPublicKey().getEncoded()), digest)) {
            throw new IllegalArgumentException("registered credential mismatch");
        }
        return key;
    }

    /**
     * Accepts only an EC key on a 256-bit field with the expected group order, whose KeyInfo shows
     * a generated key used only for signing with SHA-256 only, requiring authentication by exactly
     * AUTH_TYPES, per use, and not kept valid on body. Hardware enforcement is required unless the
     * debug simulator is on.
     */
    private void requireKey(PrivateKey key, PublicKey publicKey) throws Exception {
        if (Build.VERSION.SDK_INT < 30) {
            throw new IllegalStateException("UV requires Android API 30");
        }
        if (key == null || !"EC".equals(key.getAlgorithm())
                || !(publicKey instanceof ECPublicKey)) {
            throw new IllegalStateException("P-256 key required");
        }
        ECPublicKey ec = (ECPublicKey) publicKey;
        if (ec.getParams() == null
                || ec.getParams().getCurve().getField().getFieldSize() != 256
                || !P256_ORDER.equals(ec.getParams().getOrder())) {
            throw new IllegalStateException("P-256 key required");
        }
        KeyInfo info = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE)
            .getKeySpec(key, KeyInfo.class);
        // Only 0 or -1 pass: a positive value would let one authentication cover later uses.
        // generate sets 0 through setUserAuthenticationParameters.
        int timeout = info.getUserAuthenticationValidityDurationSeconds();
        String[] digests = info.getDigests();
        boolean hardware = info.isInsideSecureHardware()
            && info.isUserAuthenticationRequirementEnforcedBySecureHardware();
        if (!(hardware || simulatorProofEnabled())
                || info.getOrigin() != KeyProperties.ORIGIN_GENERATED
                || info.getKeySize() != 256
                || info.getPurposes() != KeyProperties.PURPOSE_SIGN
                || digests.length != 1 || !KeyProperties.DIGEST_SHA256.equals(digests[0])
                || !info.isUserAuthenticationRequired()
                || info.getUserAuthenticationType() != AUTH_TYPES
                || timeout > 0 || timeout < -1
                || info.isUserAuthenticationValidWhileOnBody()) {
            throw new IllegalStateException("hardware per-use authentication key required");
        }
    }

    /**
     * Always false outside debug builds; otherwise asks the simulator provider class, loaded by
     * name, and treats a missing class or method as disabled.
     */
    private boolean simulatorProofEnabled() {
        if (!BuildConfig.DEBUG) return false;
        try {
            Class<?> provider = Class.forName(
                "com.drabedex.viewer.security.OvhSimulatorProof");
            return Boolean.TRUE.equals(provider
                .getMethod("enabled", Context.class)
                .invoke(null, application));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Calls the simulator provider by reflection; a non-List result fails, while element types are
     * not checked here.
     */
    @SuppressWarnings("unchecked")
    private List<byte[]> simulatorChain(byte[] nonce, byte[] spki,
            String trustedSource) throws Exception {
        Class<?> provider = Class.forName(
            "com.drabedex.viewer.security.OvhSimulatorProof");
        Object value = provider.getMethod("chain", Context.class, byte[].class,
            byte[].class, String.class)
            .invoke(null, application, nonce, spki, trustedSource);
        if (!(value instanceof List)) {
            throw new IllegalStateException("simulator proof unavailable");
        }
        return (List<byte[]>) value;
    }

    private static void requireSupported() {
        if (Build.VERSION.SDK_INT < 30) throw new IllegalStateException("UV requires Android API 30");
    }

    /**
     * Loading with a null parameter is required before an Android Keystore instance can be
     * queried.
     */
    private static KeyStore openStore() throws Exception {
        KeyStore store = KeyStore.getInstance(STORE);
        store.load(null);
        return store;
    }

    /**
     * Clones every element and wraps the copy unmodifiable; a null list or element throws.
     */
    private static List<byte[]> copyChain(List<byte[]> chain) {
        List<byte[]> copy = new ArrayList<>(chain.size());
        for (byte[] value : chain) copy.add(value.clone());
        return Collections.unmodifiableList(copy);
    }

    private static byte[] sha256(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    /**
     * Snapshot of what a signature covers and how to confirm it. Canonical bytes must be 1 to 2048
     * bytes and are copied along with the digest. Subclasses supply the prompt text and route the
     * result to their callback.
     */
    private abstract static class FrozenPayload {
        final byte[] canonical;
        final byte[] digest;
        final String trustedSource;
        final long expiresAtUnixMilli;
        final String promptTitle;
        final String deviceId;
        final String promptDescription;
        private FrozenPayload(byte[] canonical, byte[] digest,
                String trustedSource, long expiresAtUnixMilli,
                String promptTitle, String deviceId, String promptDescription) {
            if (canonical.length == 0 || canonical.length > 2_048) {
                throw new IllegalArgumentException("canonical message size");
            }
            this.canonical = canonical.clone();
            this.digest = digest.clone();
            this.trustedSource = trustedSource;
            this.expiresAtUnixMilli = expiresAtUnixMilli;
            this.promptTitle = promptTitle;
            this.deviceId = deviceId;
            this.promptDescription = promptDescription;
        }
        abstract Runnable signedDelivery(byte[] canonical, byte[] der);
        abstract void terminated(Termination reason);
    }

    /**
     * The default title depends on whether the decision is GRANT; the device shown is the
     * candidate's public id.
     */
    private static final class ApprovalPayload extends FrozenPayload {
        private final NativeApprovalV2Message message;
        private final Callback callback;
        private ApprovalPayload(NativeApprovalV2Message message, Callback callback) {
            super(message.canonicalBytes(), message.signer.credentialDigest(),
                message.signer.trustedSource, message.expiresAtUnixMilli,
                "GRANT".equals(message.decision)
                    ? "Approve device" : "Deny device",
                message.candidate.devicePublicId,
                "Confirm your decision for this device.");
            this.message = message;
            this.callback = callback;
        }
        @Override Runnable signedDelivery(byte[] canonical, byte[] der) {
            SignedApproval proof = new SignedApproval(message, canonical, der);
            return () -> callback.onSigned(proof);
        }
        @Override void terminated(Termination reason) { callback.onTerminated(reason); }
    }

    /**
     * Serves first, new-device and recovery activations alike, since those prepare methods all
     * build this payload.
     */
    private static final class FirstPayload extends FrozenPayload {
        private final AndroidFirstActivationMessage message;
        private final FirstCallback callback;

        private FirstPayload(AndroidFirstActivationMessage message,
                FirstCallback callback) {
            super(message.canonicalBytes(), message.credentialDigest(),
                message.trustedSource, message.expiresAtUnixMilli,
                "Confirm device registration", message.deviceId,
                "Confirm registration of this device.");
            this.message = message;
            this.callback = callback;
        }
        @Override Runnable signedDelivery(byte[] canonical, byte[] der) {
            SignedFirstActivation proof = new SignedFirstActivation(
                message, canonical, der);
            return () -> callback.onSigned(proof);
        }
        @Override void terminated(Termination reason) {
            callback.onTerminated(reason);
        }
    }

    /**
     * Sign-in payload; its digest and source come straight from the login message.
     */
    private static final class LoginPayload extends FrozenPayload {
        private final AndroidLoginProofMessage message;
        private final LoginCallback callback;

        private LoginPayload(AndroidLoginProofMessage message,
                LoginCallback callback) {
            super(message.canonicalBytes(), message.credentialDigest(),
                message.trustedSource, message.expiresAtUnixMilli,
                "Confirm sign in", message.deviceId,
                "Confirm sign in with this registered device.");
            this.message = message;
            this.callback = callback;
        }
        @Override Runnable signedDelivery(byte[] canonical, byte[] der) {
            SignedLoginProof proof = new SignedLoginProof(
                message, canonical, der);
            return () -> callback.onSigned(proof);
        }
        @Override void terminated(Termination reason) {
            callback.onTerminated(reason);
        }
    }

    /**
     * Result of a signed sign-in: arrays are copied in and out, and toString hides the bytes.
     */
    static final class SignedLoginProof {
        final String requestId;
        final String deviceId;
        private final byte[] canonical;
        private final byte[] signature;

        private SignedLoginProof(AndroidLoginProofMessage message,
                byte[] canonical, byte[] signature) {
            this.requestId = message.requestId;
            this.deviceId = message.deviceId;
            this.canonical = canonical.clone();
            this.signature = signature.clone();
        }

        byte[] signatureDer() { return signature.clone(); }
        byte[] canonicalBytes() { return canonical.clone(); }
        @Override public String toString() { return "SignedLoginProof{redacted}"; }
    }

    /**
     * Appeal payload; the result reaches the appeal callback as a SignedAppealProof.
     */
    private static final class AppealPayload extends FrozenPayload {
        private final AndroidAppealProofMessage message;
        private final AppealCallback callback;

        private AppealPayload(AndroidAppealProofMessage message,
                AppealCallback callback) {
            super(message.canonicalBytes(), message.credentialDigest(),
                message.trustedSource, message.expiresAtUnixMilli,
                "Confirm account appeal", message.deviceId,
                "Verify your identity to read or submit your own appeal.");
            this.message = message;
            this.callback = callback;
        }
        @Override Runnable signedDelivery(byte[] canonical, byte[] der) {
            SignedAppealProof proof = new SignedAppealProof(
                message, canonical, der);
            return () -> callback.onSigned(proof);
        }
        @Override void terminated(Termination reason) {
            callback.onTerminated(reason);
        }
    }

    /**
     * Result of a signed appeal: arrays are copied in and out, and toString hides the bytes.
     */
    static final class SignedAppealProof {
        final String requestId;
        final String deviceId;
        private final byte[] canonical;
        private final byte[] signature;

        private SignedAppealProof(AndroidAppealProofMessage message,
                byte[] canonical, byte[] signature) {
            this.requestId = message.requestId;
            this.deviceId = message.deviceId;
            this.canonical = canonical.clone();
            this.signature = signature.clone();
        }

        byte[] signatureDer() { return signature.clone(); }
        byte[] canonicalBytes() { return canonical.clone(); }
        @Override public String toString() { return "SignedAppealProof[redacted]"; }
    }

    /**
     * Account deletion payload; the result reaches the deletion callback as a
     * SignedAccountDeletionProof.
     */
    private static final class AccountDeletionPayload extends FrozenPayload {
        private final AndroidAccountDeletionProofMessage message;
        private final AccountDeletionCallback callback;

        private AccountDeletionPayload(
                AndroidAccountDeletionProofMessage message,
                AccountDeletionCallback callback) {
            super(message.canonicalBytes(), message.credentialDigest(),
                message.trustedSource, message.expiresAtUnixMilli,
                "Verify account deletion request", message.deviceId,
                "Verify your identity for this account deletion request only.");
            this.message = message;
            this.callback = callback;
        }
        @Override Runnable signedDelivery(byte[] canonical, byte[] der) {
            SignedAccountDeletionProof proof = new SignedAccountDeletionProof(
                message, canonical, der);
            return () -> callback.onSigned(proof);
        }
        @Override void terminated(Termination reason) {
            callback.onTerminated(reason);
        }
    }

    /**
     * Result of a signed deletion request: arrays are copied in and out, and toString hides the
     * bytes.
     */
    static final class SignedAccountDeletionProof {
        final String requestId;
        final String deviceId;
        private final byte[] canonical;
        private final byte[] signature;

        private SignedAccountDeletionProof(
                AndroidAccountDeletionProofMessage message, byte[] canonical,
                byte[] signature) {
            this.requestId = message.requestId;
            this.deviceId = message.deviceId;
            this.canonical = canonical.clone();
            this.signature = signature.clone();
        }

        byte[] signatureDer() { return signature.clone(); }
        byte[] canonicalBytes() { return canonical.clone(); }
        @Override public String toString() {
            return "SignedAccountDeletionProof[redacted]";
        }
    }

    /**
     * Result of a signed activation; it keeps the request and device ids and copies of the signed
     * bytes and DER signature.
     */
    static final class SignedFirstActivation {
        final String requestId;
        final String deviceId;
        private final byte[] canonical;
        private final byte[] signature;

        private SignedFirstActivation(AndroidFirstActivationMessage message,
                byte[] canonical, byte[] signature) {
            this.requestId = message.requestId;
            this.deviceId = message.deviceId;
            this.canonical = canonical.clone();
            this.signature = signature.clone();
        }

        byte[] signatureDer() { return signature.clone(); }
        byte[] canonicalBytes() { return canonical.clone(); }
    }

    /**
     * Result of a signed approval; it keeps the decision along with copies of the signed bytes and
     * DER signature.
     */
    static final class SignedApproval {
        final String requestId;
        final String decision;
        private final byte[] canonical;
        private final byte[] signature;

        private SignedApproval(NativeApprovalV2Message message, byte[] canonical, byte[] signature) {
            this.requestId = message.requestId;
            this.decision = message.decision;
            this.canonical = canonical.clone();
            this.signature = signature.clone();
        }

        byte[] signatureDer() { return signature.clone(); }
        byte[] canonicalBytes() { return canonical.clone(); }
    }
}
