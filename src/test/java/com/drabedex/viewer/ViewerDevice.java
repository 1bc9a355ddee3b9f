package com.drabedex.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.drabedex.viewer.stub.keystore.AndroidKeyStoreStandIn;
import com.drabedex.viewer.stub.server.AccountState;

import java.security.SecureRandom;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * What a fresh device has before the app runs, made inside each test's sandbox by
 * ViewerTestRunner: the device key store (its stand-in, empty), an ANDROID_ID, and the installed
 * app's one signing certificate (the app names its own signer in device proofs). Frames come
 * only as the main looper's clock moves (ViewerWait moves it), as on a device: with Robolectric's
 * default, an app that asks for the next frame in every frame (MainActivity's admission owner)
 * keeps the looper from ever going idle.
 */
final class ViewerDevice {
    private ViewerDevice() {}

    static void prepare() {
        ShadowChoreographer.setPaused(true);
        AndroidKeyStoreStandIn.install();
        byte[] id = new byte[8];
        new SecureRandom().nextBytes(id);
        StringBuilder hex = new StringBuilder();
        for (byte b : id) hex.append(String.format("%02x", b));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, hex.toString());
        Signature signer = new Signature(AccountState.APP_SIGNING_CERTIFICATE);
        PackageInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        app.signatures = new Signature[] {signer};
        app.signingInfo = new SigningInfo();
        shadowOf(app.signingInfo).setSignatures(new Signature[] {signer});

    }
}
