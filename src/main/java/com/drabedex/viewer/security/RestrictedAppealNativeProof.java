/*
 * Signs an appeal device proof with one first-key record captured at construction, which must run
 * on a worker thread. prepare builds the typed appeal message and hands it to the user-verified
 * proof, and keeps the returned operation. authenticate then launches verification from the main
 * thread, and the callback passes on either a base64url signature or a termination. requireCurrent
 * and memory gate the steps, failing once close() runs, the thread is interrupted or the store no
 * longer holds the captured key. Calls go constructor, prepare, authenticate; a second prepare
 * while an operation is pending throws.
 */
package com.drabedex.viewer.security;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.drabedex.viewer.BuildConfig;

import java.util.Base64;

/**
 * The appeal counterpart of AccountDeletionNativeProof: signs an APPEAL_REAUTH device proof with
 * the activated first key, for a restricted account signing in to its appeals. The key record is
 * captured at construction; every later step fails once it changes or close() runs.
 */
public final class RestrictedAppealNativeProof implements AutoCloseable {
    public interface Listener {
        void onSigned(String signatureBase64Url);
        void onTerminated();
    }

    private final String environment;
    private final String source;
    private final NativeFirstKeyStore keys;
    /**
     * The snapshot from capture(); deviceID and prepare read this record, never a re-read one, and
     * each requireCurrent compares the store against it.
     */
    private final NativeFirstKeyStore.Snapshot key;
    private final AndroidUserVerifiedDeviceProof uv;
    /**
     * Non-null only between prepare and its callback or close(); prepare also uses it as the guard
     * against a second pending request.
     */
    private AndroidUserVerifiedDeviceProof.Operation operation;
    /**
     * Volatile so that a close() on one thread is seen by checks running on another.
     */
    private volatile boolean closed;

    public RestrictedAppealNativeProof(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("appeal key capture requires worker");
        environment = "production";
        source = new AndroidDeviceProof(context).sourceIdentity();
        keys = AndroidFirstKeyStore.open(context, BuildConfig.CATALOG_API_BASE_URL, environment, source);
        key = keys.capture();
        uv = new AndroidUserVerifiedDeviceProof(context);
        // Fails construction at once if the key changed between capture() and here.
        requireCurrent();
    }

    public String deviceID() throws Exception {
        requireCurrent();
        // Returns null rather than throwing when there is no record or it is not activated.
        return key.record == null || key.record.state != NativeFirstKeyRecord.State.ACTIVATED
                ? null : key.record.deviceId;
    }

    public void requireCurrent() throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("appeal protected check requires worker");
        memory();
        if (!keys.isCurrent(key)) throw new IllegalStateException("original appeal key changed");
        // Checked again after isCurrent, so a close() or interrupt during the store check still
        // fails.
        memory();
    }

    private void memory() {
        if (closed || Thread.currentThread().isInterrupted())
            throw new IllegalStateException("original appeal owner retired");
    }

    public void prepare(String challenge, String message, String expiresAt,
                        Listener listener) throws Exception {
        requireCurrent();
        if (listener == null || key.record == null
                || key.record.state != NativeFirstKeyRecord.State.ACTIVATED
                || operation != null)
            throw new IllegalStateException("original activated appeal key unavailable");
        AndroidAppealProofMessage typed = new AndroidAppealProofMessage(challenge, message, expiresAt,
                environment, source, key.record);
        // memory is handed over as a liveness check for the proof to call; both callbacks clear
        // operation so a later prepare can run.
        operation = uv.prepareAppeal(key.record.keyAlias(), typed, this::memory,
                new AndroidUserVerifiedDeviceProof.AppealCallback() {
                    @Override public void onSigned(AndroidUserVerifiedDeviceProof.SignedAppealProof signed) {
                        operation = null;
                        // Passed on only if it belongs to this request and device and close() has
                        // not run.
                        if (closed || !typed.requestId.equals(signed.requestId)
                                || !typed.deviceId.equals(signed.deviceId)) {
                            listener.onTerminated();
                            return;
                        }
                        // For example, a 70-byte DER signature encodes to 94 characters without
                        // padding.
                        listener.onSigned(Base64.getUrlEncoder().withoutPadding()
                                .encodeToString(signed.signatureDer()));
                    }
                    @Override public void onTerminated(AndroidUserVerifiedDeviceProof.Termination ignored) {
                        operation = null;
                        listener.onTerminated();
                    }
                });
        // Re-checked after the operation is created, so a key change or close() during setup
        // surfaces as an exception.
        requireCurrent();
    }

    /** The verification prompt starts from the main thread, the other steps run on a worker. */
    public void authenticate(Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("UV launch requires main");
        memory();
        if (operation == null) throw new IllegalStateException("appeal proof not prepared");
        operation.authenticate(activity);
    }

    @Override public void close() {
        // Set before the old operation closes, so a signature delivered during old.close() is
        // reported as onTerminated.
        closed = true;
        AndroidUserVerifiedDeviceProof.Operation old = operation;
        operation = null;
        if (old != null) old.close();
    }

    @Override public String toString() {
        return "RestrictedAppealNativeProof[redacted]";
    }
}
