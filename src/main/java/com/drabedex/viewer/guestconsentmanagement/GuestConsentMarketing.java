/*
 * Decides on a worker thread whether marketing attribution may run for a guest. It loads the local
 * stop barrier, builds a guest identity runtime, fetches the server consent snapshot, installs it
 * in GuestConsentSdkGate, then asks the gate about MARKETING_ATTRIBUTION. A signed-in user or any
 * exception yields false, and an exception also retires the gate.
 */
package com.drabedex.viewer.guestconsentmanagement;

import android.content.Context;
import android.os.SystemClock;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.security.GuestIdentityRuntime;

import java.util.function.BooleanSupplier;

public final class GuestConsentMarketing {
    private GuestConsentMarketing() {}

    public static boolean verifyOnWorker(Context context,
                                          BooleanSupplier pageVisible) {
        GuestIdentityRuntime runtime = null;
        boolean installed = false;
        try {
            GuestConsentSdkGate.loadOnWorker(context);
            runtime = new GuestIdentityRuntime(context, pageVisible);
            // Guest-only flow; finally closes the runtime on this path.
            if (runtime.isUser()) return false;
            GuestConsentManagementClient.GuestCapture capture =
                runtime.guestConsentCapture();
            SystemClock.elapsedRealtime();
            GuestConsentManagementClient.Snapshot snapshot;
            try (GuestConsentManagementClient client =
                     new GuestConsentManagementClient(
                         BuildConfig.CATALOG_API_BASE_URL, runtime::current)) {
                snapshot = client.current(capture);
            }
            // Effectively final copy for the lambdas below.
            GuestIdentityRuntime owner = runtime;
            owner.current();
            BooleanSupplier memory = () -> pageVisible.getAsBoolean()
                && owner.currentInMemory();
            // The runtime becomes the gate's source, which install closes itself when it bails
            // out, so installed is set even if nothing was stored and finally must not close it
            // again.
            GuestConsentSdkGate.install(context, snapshot, memory,
                owner, () -> {
                    try {
                        owner.current();
                    } catch (Exception exception) {
                        throw new IllegalStateException(
                            "Guest optional source retired");
                    }
                });
            installed = true;
            return GuestConsentSdkGate.currentlyAllowed(
                "MARKETING_ATTRIBUTION");
        } catch (Exception denied) {
            GuestConsentSdkGate.retire(context);
            return false;
        } finally {
            if (!installed && runtime != null) runtime.close();
        }
    }
}
