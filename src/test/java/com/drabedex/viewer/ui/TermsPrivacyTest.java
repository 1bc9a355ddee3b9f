/*
 * Opens the terms page with an explicit intent and waits until both document notes show the
 * expected version string. Pressing privacy must open a dialog containing the expected sentence.
 * After that dialog is dismissed, pressing the choices button must start the consent management
 * page.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.drabedex.viewer.CareViews;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.consentmanagement.ConsentManagementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The published terms and privacy policy, and the way on to the privacy choices. */
@RunWith(ViewerTestRunner.class)
public final class TermsPrivacyTest {
    @Test
    public void readsBothDocumentsAndOpensTheChoices() {
        TermsPrivacyActivity page = Robolectric.buildActivity(TermsPrivacyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TermsPrivacyActivity.class)).setup().get();
        // Both notes are filled from the server's answer, so the test waits for the two versions
        // together before pressing anything.
        ViewerWait.until("the documents' versions", () -> "2025-01".equals(CareViews.text(page, R.id.terms_terms_note))
                && "2025-01".equals(CareViews.text(page, R.id.terms_privacy_note)));

        page.findViewById(R.id.terms_privacy).performClick();
        // The privacy press shows the dialog synchronously, so the latest dialog is the privacy
        // one.
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(true, CareViews.find(privacy, TextView.class, "We keep your email") != null);
        // Dismissed so the dialog doesn't stay over the page when the choices button is pressed.
        privacy.dismiss();

        page.findViewById(R.id.terms_choices).performClick();
        assertEquals(ConsentManagementActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
