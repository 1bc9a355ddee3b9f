/*
 * Checks that the market picker ignores a saved market the build does not offer, and stores the
 * user's new choice. The test seeds the no-backup preference file with BR. It opens the picker
 * through the intent the catalog started for a result, picks US and confirms in a dialog. It then
 * expects RESULT_OK and the file rewritten to US. The result is finally fed back to the catalog
 * activity.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.preferences.BrowseMarketPreference;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Choose the content market from the catalog; the choice is saved on the device. */
@RunWith(ViewerTestRunner.class)
public final class BrowseMarketTest {
    @Test
    public void marketIsConfirmedAndSavedOnTheDevice() throws Exception {
        // A market an earlier build saved, which this build does not offer.
        File saved = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), BrowseMarketPreference.FILE_NAME);
        // Written as US-ASCII with no line break, the same encoding the final assertion reads
        // back.
        Files.write(saved.toPath(), "BR".getBytes(StandardCharsets.US_ASCII));

        LiveCatalogActivity catalog = Robolectric.buildActivity(LiveCatalogActivity.class).setup().get();
        catalog.findViewById(R.id.catalog_choose_market).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(catalog).getNextStartedActivityForResult();
        ActivityController<BrowseMarketActivity> controller =
                Robolectric.buildActivity(BrowseMarketActivity.class, asked.intent).setup();
        BrowseMarketActivity page = controller.get();
        // The done button is enabled only once the markets have loaded, so the checks below see
        // the filled list.
        ViewerWait.until("the markets", () -> page.findViewById(R.id.browse_market_done).isEnabled());
        // With the saved BR not offered, the US entry carries the current label and the BR row is
        // gone.
        assertEquals(page.getString(R.string.browse_market_current), AccountScreens.text(page, R.id.browse_market_us_detail));
        assertEquals(View.GONE, page.findViewById(R.id.browse_market_br).getVisibility());

        page.findViewById(R.id.browse_market_us).performClick();
        page.findViewById(R.id.browse_market_done).performClick();
        AccountScreens.dialogButton(page.getString(R.string.browse_market_confirm)).performClick();
        ViewerWait.until("the saved market", page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // The whole file is compared, so anything written besides the two ASCII letters fails the
        // check.
        assertEquals("US", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.US_ASCII));
        shadowOf(catalog).receiveResult(asked.intent, Activity.RESULT_OK, null);
    }
}
