/*
 * Tests two rules of update storage under Robolectric. First, an archive written as
 * viewer-update-500.apk is returned by findVerifiedApk while its bytes hash to the manifest's
 * SHA-256, and null once a byte changes. Second, the async cleanup deletes a .part download and
 * the archive for the installed version code, but keeps the one for installed + 1. Both tests
 * write into the directory that AppUpdateStorage.updatesDir gives.
 */
package com.drabedex.viewer.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.drabedex.viewer.ViewerTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Which stored archives may be installed, and which are dropped at start. */
@RunWith(ViewerTestRunner.class)
public final class AppUpdateStorageRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives the lowercase hex SHA-256 of the bytes; %02x keeps leading zeros, so byte 0x0a becomes
     * "0a" and every digest gives 64 characters.
     */
    static String sha256(byte[] value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void aStoredArchiveIsReusedOnlyWhileItMatchesTheManifest() throws Exception {
        byte[] archive = new byte[100];
        AppUpdateManifest manifest = AppUpdateManifestRulesTest.manifest(500, 100, sha256(archive),
            HttpUrl.get("https://updates.viewer.example/latest.json"));
        File stored = new File(AppUpdateStorage.updatesDir(context), "viewer-update-500.apk");
        Files.write(stored.toPath(), archive);
        assertEquals(stored, AppUpdateStorage.findVerifiedApk(stored.getParentFile(), manifest));
        // Setting index 50 from 0 to 1 changes the digest, so the same file no longer matches the
        // manifest.
        archive[50] = 1;
        Files.write(stored.toPath(), archive);
        assertNull(AppUpdateStorage.findVerifiedApk(stored.getParentFile(), manifest));
    }

    @Test
    public void startDropsPartialDownloadsAndArchivesNotNewerThanTheInstalledBuild() throws Exception {
        long installed = AppUpdateStorage.currentVersionCode(context);
        File dir = AppUpdateStorage.updatesDir(context);
        File newer = new File(dir, "viewer-update-" + (installed + 1) + ".apk");
        File current = new File(dir, "viewer-update-" + installed + ".apk");
        File partial = new File(dir, "download-1.part");
        for (File file : new File[] {newer, current, partial}) Files.write(file.toPath(), new byte[1]);
        AppUpdateStorage.cleanupStaleUpdatesAsync(context);
        // The cleanup runs on a thread named viewer-update-cleanup, and joining it (up to 10 s)
        // lets the checks below see its result; a thread that has already ended is simply not
        // found.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("viewer-update-cleanup")) thread.join(10_000);
        }
        assertEquals(true, newer.exists());
        assertEquals(false, current.exists());
        assertEquals(false, partial.exists());
    }
}
