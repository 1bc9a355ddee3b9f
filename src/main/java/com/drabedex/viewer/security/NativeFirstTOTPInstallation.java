/*
 * Checks that the device and session state allow a FIRST installation, then returns the install id
 * of a PREPARED key record, creating the record if the store is empty. prepareSupportedDevice
 * gates on Android version, a secure lock screen and hardware user verification before delegating
 * to prepare. prepare re-checks the caller's supplier, the session-pair revision and the absence
 * of a stored session both before and after touching the store.
 */
package com.drabedex.viewer.security;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import com.drabedex.viewer.BuildConfig;

/**
 * Prepares the local FIRST installation record.
 * This boundary may block, so callers must invoke it off the main thread.
 */
public final class NativeFirstTOTPInstallation {
    private NativeFirstTOTPInstallation() {}

    public static final class DeviceNotReady extends IOException {
        public final boolean screenLockRequired;

        private DeviceNotReady(boolean screenLockRequired) {
            super("FIRST device verification unavailable");
            this.screenLockRequired = screenLockRequired;
        }
    }

    /**
     * Device shortcomings raise DeviceNotReady, with screenLockRequired true only when no secure
     * lock screen is set; a bad call, a main-thread call or a false supplier raises a plain
     * IOException.
     */
    public static String prepareSupportedDevice(Context context, BooleanSupplier current) throws IOException {
        if (context == null || current == null || Looper.myLooper() == Looper.getMainLooper() || !current.getAsBoolean()) {
            throw new IOException("FIRST installation unavailable");
        }
        // Android 11 (API 30) is the minimum supported version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            throw new DeviceNotReady(false);
        }
        KeyguardManager manager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (manager == null || !manager.isDeviceSecure()) {
            throw new DeviceNotReady(true);
        }
        final boolean available;
        try {
            // A probe that throws counts the same as missing support.
            available = new AndroidUserVerifiedDeviceProof(context).supportsHardwareUserVerification();
        } catch (Exception exception) {
            throw new DeviceNotReady(false);
        }
        if (!available) {
            throw new DeviceNotReady(false);
        }
        return prepare(context, current);
    }

    public static String prepare(Context context, BooleanSupplier current) throws IOException {
        if (context == null || current == null || Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("FIRST installation unavailable");
        }
        // Every failure in this try, including the bare IOExceptions raised for stale state,
        // leaves as one IOException with a fixed message.
        try {
            // Read before any store access, so a pairing change made during capture or begin shows
            // up as a different revision in the checks below.
            long revision = SessionPairChanges.revision();
            AndroidSessionStore sessions = new AndroidSessionStore(context);
            if (!current.getAsBoolean() || sessions.read() != null) throw new IOException();
            String environment = "production";
            NativeAuthWire.label(environment, 32);
            String source = new AndroidDeviceProof(context).sourceIdentity();
            NativeFirstKeyStore store = AndroidFirstKeyStore.open(
                context,
                BuildConfig.CATALOG_API_BASE_URL,
                environment,
                source
            );
            NativeFirstKeyStore.Snapshot snapshot = store.capture();
            if (!current.getAsBoolean()
                    || revision != SessionPairChanges.revision()
                    || sessions.read() != null) {
                throw new IOException();
            }
            // Only an empty store gets a new record; an existing record in any state other than
            // PREPARED fails the check below.
            if (snapshot.record == null) snapshot = store.begin(snapshot);
            if (
                snapshot.record.state != NativeFirstKeyRecord.State.PREPARED
                    || !store.isCurrent(snapshot)
                    || !current.getAsBoolean()
                    || revision != SessionPairChanges.revision()
                    || sessions.read() != null
            ) {
                throw new IOException();
            }
            return snapshot.record.installId;
        } catch (Exception exception) {
            throw new IOException("FIRST installation unavailable");
        }
    }
}
