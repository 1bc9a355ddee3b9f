package com.drabedex.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.biometrics.BiometricManager;
import android.os.Bundle;
import android.provider.Settings;

import com.drabedex.viewer.stub.keystore.AndroidKeyStoreStandIn;
import com.drabedex.viewer.stub.server.AccountState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * What a fresh device has before the app runs, made inside each test's sandbox by
 * ViewerTestRunner: the device key store (its stand-in, empty), an ANDROID_ID, the installed
 * app's one signing certificate (the app names its own signer in device proofs), and a screen lock
 * and a fingerprint, as a phone that can hold a user-verified device key has. Frames come
 * only as the main looper's clock moves (ViewerWait moves it), as on a device: with Robolectric's
 * default, an app that asks for the next frame in every frame (MainActivity's admission owner)
 * keeps the looper from ever going idle.
 */
public final class ViewerDevice {
    /**
     * The app's activities of the running test and how far each got (1 created, 2 started, 3
     * resumed). The sandbox keeps the app's classes, and with them static observers and workers,
     * from one test to the next: the test's activities are closed as it ends (ViewerTestRunner),
     * as they would be gone in the fresh process of a device that starts afresh.
     */
    private static final Map<Activity, Integer> RUNNING = new LinkedHashMap<>();

    private ViewerDevice() {}

    static void prepare() {
        ShadowChoreographer.setPaused(true);
        freshPhone();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        ShadowBiometricManager fingerprint = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        fingerprint.setCanAuthenticate(true);
        Signature signer = new Signature(AccountState.APP_SIGNING_CERTIFICATE);
        PackageInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        app.signatures = new Signature[] {signer};
        app.signingInfo = new SigningInfo();
        shadowOf(app.signingInfo).setSignatures(new Signature[] {signer});
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { RUNNING.put(activity, 1); }
            @Override public void onActivityStarted(Activity activity) { RUNNING.put(activity, 2); }
            @Override public void onActivityResumed(Activity activity) { RUNNING.put(activity, 3); }
            @Override public void onActivityPaused(Activity activity) { RUNNING.put(activity, 2); }
            @Override public void onActivityStopped(Activity activity) { RUNNING.put(activity, 1); }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) { RUNNING.remove(activity); }
        });

    }

    /**
     * Another phone of the same person, in the same sandbox: puts the running phone's own state
     * (key store, ANDROID_ID, the no-backup files that hold its session and device-key records)
     * aside and brings up {@code next}'s, or a fresh phone's when it is null. Returns the phone put
     * aside. The app's other files and its memory stay, as the one process plays both phones.
     */
    public static Phone switchTo(Phone next) throws IOException {
        File files = RuntimeEnvironment.getApplication().getNoBackupFilesDir();
        Phone aside = new Phone(Security.getProvider(AndroidKeyStoreStandIn.NAME),
                Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID),
                Files.createTempDirectory(files.toPath().getParent(), "phone"));
        move(files.toPath(), aside.files);
        if (next == null) {
            freshPhone();
        } else {
            Security.removeProvider(AndroidKeyStoreStandIn.NAME);
            Security.addProvider(next.keys);
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, next.androidId);
            move(next.files, files.toPath());
            Files.delete(next.files);
        }
        return aside;
    }

    /** A phone's own state while another phone runs. */
    public static final class Phone {
        private final Provider keys;
        private final String androidId;
        private final Path files;

        private Phone(Provider keys, String androidId, Path files) {
            this.keys = keys;
            this.androidId = androidId;
            this.files = files;
        }
    }

    /** An empty device key store and a new ANDROID_ID. */
    private static void freshPhone() {
        AndroidKeyStoreStandIn.install();
        byte[] id = new byte[8];
        new SecureRandom().nextBytes(id);
        StringBuilder hex = new StringBuilder();
        for (byte b : id) hex.append(String.format("%02x", b));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, hex.toString());
    }

    private static void move(Path from, Path to) throws IOException {
        try (java.util.stream.Stream<Path> entries = Files.list(from)) {
            for (Path entry : entries.toList()) Files.move(entry, to.resolve(entry.getFileName()));
        }
    }

    static void closeApp() {
        Instrumentation instrumentation = new Instrumentation();
        List<Map.Entry<Activity, Integer>> left = new ArrayList<>(RUNNING.entrySet());
        RUNNING.clear();
        for (Map.Entry<Activity, Integer> running : left) {
            Activity activity = running.getKey();
            try {
                if (running.getValue() >= 3) instrumentation.callActivityOnPause(activity);
                if (running.getValue() >= 2) instrumentation.callActivityOnStop(activity);
                if (!activity.isDestroyed()) instrumentation.callActivityOnDestroy(activity);
                // Its window goes too, so work that ends after the test redraws no view of it.
                if (activity.getWindow().peekDecorView() != null
                        && activity.getWindow().peekDecorView().isAttachedToWindow()) {
                    activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
                }
            } catch (RuntimeException closing) {
                // What the previous run leaves behind must not stop this one.
            }
        }
    }
}
