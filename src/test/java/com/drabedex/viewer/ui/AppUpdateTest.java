/*
 * Drives the self-update flow from start to finish against the stub server. A signed-in Me page
 * opens its version card, the update offer is accepted, and the test waits until an ACTION_VIEW
 * intent is started. Before any click, the Robolectric package manager is primed so that the
 * archive at the expected cache path parses as the stub's package and version, and installs from
 * this app are allowed. The assertions then check the installer intent's MIME type and content
 * URI, and that the file on disk holds exactly the stub's archive bytes.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.UpdateEndpoints;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The Me page finds a newer build, downloads and checks its archive, and hands it to the installer. */
@RunWith(ViewerTestRunner.class)
public final class AppUpdateTest {
    @Test
    public void downloadsTheNewerBuildAndOpensTheInstaller() throws Exception {
        AccountScreens.signIn(AccountScreens.account("Eve"));
        LiveMeActivity page = Robolectric.buildActivity(LiveMeActivity.class).setup().get();
        // The path must match where the download is written, because the parsed package info below
        // is keyed on this exact path.
        File archive = new File(new File(page.getCacheDir(), "updates"), "viewer-update-" + UpdateEndpoints.VERSION_CODE + ".apk");
        // What the device's package parser reports for the downloaded archive, and the user's
        // permission to install from this app.
        PackageInfo parsed = new PackageInfo();
        parsed.packageName = UpdateEndpoints.PACKAGE;
        parsed.setLongVersionCode(UpdateEndpoints.VERSION_CODE);
        shadowOf(page.getPackageManager()).setPackageArchiveInfo(archive.getPath(), parsed);
        shadowOf(page.getPackageManager()).setCanRequestPackageInstalls(true);

        ViewerWait.until("the version card", () -> page.findViewById(R.id.me_app_version).isShown());
        page.findViewById(R.id.me_app_version).performClick();
        // Waits until the positive button reads the update-now label, so the click below hits the
        // update offer rather than some earlier dialog.
        ViewerWait.until("the offered update", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null
                && page.getString(R.string.me_update_now).equals(((AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ViewerWait.until("the installer", () -> {
            Intent next = shadowOf(page).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        Intent install = shadowOf(page).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file name is hard-coded here while the archive path above uses the stub's version
        // code, so this passes only while that code is 164.
        assertEquals("content://com.drabedex.viewer.fileprovider/updates/viewer-update-164.apk", install.getData().toString());
        assertEquals(true, java.util.Arrays.equals(UpdateEndpoints.archive(), Files.readAllBytes(archive.toPath())));
    }
}
