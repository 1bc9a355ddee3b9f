/*
 * Holds the device key and login session captured at construction and drives a user-verified
 * signature over an account-deletion proof message. The constructor, requireCurrent and prepare
 * must run on a worker thread, while authenticate must run on the main thread. The order is
 * construct, prepare, then authenticate, and the Listener then receives either a base64url
 * signature or a termination. Steps re-check through memory, and most also through requireCurrent,
 * that the object is open, the thread is not interrupted and the session-pair revision has not
 * moved. requireCurrent also checks that both captured snapshots are still current.
 */
package com.drabedex.viewer.security;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.util.Base64;
import com.drabedex.viewer.BuildConfig;

public final class AccountDeletionNativeProof implements AutoCloseable {
    public interface Listener {
        void onSigned(String signatureBase64Url);
        void onTerminated();
    }

    private final String environment;
    private final String source;
    private final NativeFirstKeyStore keys;
    private final NativeFirstKeyStore.Snapshot key;
    private final AndroidSessionStore sessions;
    private final AndroidSessionStore.LoginSnapshot session;
    /**
     * Session-pair revision read at construction; any later change makes memory throw.
     */
    private final long revision;
    private final AndroidUserVerifiedDeviceProof uv;
    private AndroidUserVerifiedDeviceProof.Operation operation;
    /**
     * Volatile so that a close on one thread is seen by memory and the callbacks on others.
     */
    private volatile boolean closed;

    public AccountDeletionNativeProof(Context context) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("deletion key capture requires worker");
        environment = "production";
        source = new AndroidDeviceProof(context).sourceIdentity();
        keys = AndroidFirstKeyStore.open(context, BuildConfig.CATALOG_API_BASE_URL,
                environment, source);
        key = keys.capture();
        sessions = new AndroidSessionStore(context);
        session = sessions.captureForLogin();
        revision = SessionPairChanges.revision();
        uv = new AndroidUserVerifiedDeviceProof(context);
        // Verifies the captured key and session before the object is handed out.
        requireCurrent();
    }

    public String deviceID() throws Exception {
        requireCurrent();
        // Returns null unless the captured key record exists and is ACTIVATED.
        return key.record == null || key.record.state != NativeFirstKeyRecord.State.ACTIVATED
                ? null : key.record.deviceId;
    }

    public void requireCurrent() throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("deletion protected check requires worker");
        memory();
        if (!keys.isCurrent(key) || !sessions.isCurrentForLogin(session))
            throw new IllegalStateException("original deletion source changed");
        // Checked again after the store comparisons, so a close or revision change that happens
        // during them is still caught.
        memory();
    }

    private void memory() {
        if (closed || Thread.currentThread().isInterrupted()
                || SessionPairChanges.revision() != revision)
            throw new IllegalStateException("original deletion owner retired");
    }

    public void prepare(String challenge, String message, String expiresAt,
                        Listener listener) throws Exception {
        requireCurrent();
        // Only one operation may be pending; a second prepare before a callback clears it fails.
        if (listener == null || key.record == null
                || key.record.state != NativeFirstKeyRecord.State.ACTIVATED
                || operation != null)
            throw new IllegalStateException("original activated deletion key unavailable");
        // Building the typed message parses the server message and checks it against the captured
        // key, environment and source, throwing if anything differs.
        AndroidAccountDeletionProofMessage typed =
                new AndroidAccountDeletionProofMessage(challenge, message, expiresAt,
                        environment, source, key.record);
        operation = uv.prepareAccountDeletion(key.record.keyAlias(), typed, this::memory,
                new AndroidUserVerifiedDeviceProof.AccountDeletionCallback() {
                    @Override public void onSigned(
                            AndroidUserVerifiedDeviceProof.SignedAccountDeletionProof signed) {
                        operation = null;
                        // A close during verification, or a signature for another request or
                        // device, is reported as termination, not success.
                        if (closed || !typed.requestId.equals(signed.requestId)
                                || !typed.deviceId.equals(signed.deviceId)) {
                            listener.onTerminated();
                            return;
                        }
                        // The DER signature is passed on as unpadded base64url.
                        listener.onSigned(Base64.getUrlEncoder().withoutPadding()
                                .encodeToString(signed.signatureDer()));
                    }
                    @Override public void onTerminated(
                            AndroidUserVerifiedDeviceProof.Termination ignored) {
                        operation = null;
                        listener.onTerminated();
                    }
                });
        // Re-checked after preparing, since the captured state may have changed while the
        // operation was set up.
        requireCurrent();
    }

    public void authenticate(Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("UV launch requires main");
        memory();
        if (operation == null) throw new IllegalStateException("deletion proof not prepared");
        operation.authenticate(activity);
    }

    @Override public void close() {
        // Marked closed before the pending operation is closed, so any later memory check throws.
        closed = true;
        AndroidUserVerifiedDeviceProof.Operation old = operation;
        operation = null;
        if (old != null) old.close();
    }

    @Override public String toString() {
        // Constant text, so key and session details never appear through string conversion.
        return "AccountDeletionNativeProof[redacted]";
    }
}
