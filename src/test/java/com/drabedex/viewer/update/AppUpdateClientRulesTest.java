/*
 * Downloads the stub's update archive against two manifests, each wrong in one way. One has a
 * digest of 0a repeated 32 times in place of the archive's; the other has the archive's SHA-256
 * but a size one byte too large. Each download must throw IOException. The updates directory must
 * be empty after each attempt.
 */
package com.drabedex.viewer.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.stub.server.UpdateEndpoints;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** A download is kept only when it is exactly the archive the manifest names. */
@RunWith(ViewerTestRunner.class)
public final class AppUpdateClientRulesTest {
    @Test
    public void anArchiveOfAnotherSizeOrDigestIsRefusedAndNotKept() throws Exception {
        byte[] archive = UpdateEndpoints.archive();
        // The manifest address is the build's update manifest URL, against which the relative
        // apk_url is resolved.
        HttpUrl address = HttpUrl.get(BuildConfig.APP_UPDATE_MANIFEST_URL);
        File dir = AppUpdateStorage.updatesDir(RuntimeEnvironment.getApplication());
        AppUpdateClient client = new AppUpdateClient();
        for (AppUpdateManifest manifest : new AppUpdateManifest[] {
            AppUpdateManifestRulesTest.manifest(UpdateEndpoints.VERSION_CODE, archive.length, "0a".repeat(32), address),
            AppUpdateManifestRulesTest.manifest(UpdateEndpoints.VERSION_CODE, archive.length + 1,
                AppUpdateStorageRulesTest.sha256(archive), address)}) {
            assertThrows(IOException.class, () -> client.download(manifest, dir, null, new AtomicBoolean()));
            // Checked after each manifest, so a partial file from a failed download would fail the
            // test.
            assertEquals(0, dir.list().length);
        }
    }
}
