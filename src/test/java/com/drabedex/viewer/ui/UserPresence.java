package com.drabedex.viewer.ui;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * The device's user-verification prompt, as the person at the device answers it: it keeps the
 * app's own CryptoObject so that a confirmation hands back exactly what the app asked to sign with
 * (Robolectric's own prompt drops it). Tests that sign a device proof name it in @Config(shadows).
 */
@Implements(BiometricPrompt.class)
public class UserPresence extends ShadowBiometricPrompt {
    private static BiometricPrompt.CryptoObject crypto;
    private static BiometricPrompt.AuthenticationCallback callback;
    private static Executor executor;

    @Implementation
    @Override
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        UserPresence.crypto = crypto;
        UserPresence.executor = executor;
        UserPresence.callback = callback;
    }

    /** True while a prompt waits for the person. */
    public static boolean asked() {
        return callback != null;
    }

    /** The person confirms (fingerprint or screen lock). */
    public static void confirm() {
        BiometricPrompt.AuthenticationCallback waiting = callback;
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(crypto, 1);
        callback = null;
        executor.execute(() -> waiting.onAuthenticationSucceeded(result));
    }
}
