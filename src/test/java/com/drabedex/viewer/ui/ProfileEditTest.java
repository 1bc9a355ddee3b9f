/*
 * Robolectric test that signs in an account named Fay, opens the profile page, turns the name into
 * an editor, saves a new name through a confirmation dialog and checks both the page status and
 * the stub account's display name.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.StubState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The profile shows the display name, and an edit saves the new name at the server. */
@RunWith(ViewerTestRunner.class)
public final class ProfileEditTest {
    @Test
    public void renamesTheMember() {
        StubState.Account fay = AccountScreens.signIn(AccountScreens.account("Fay"));
        LiveProfileActivity page = Robolectric.buildActivity(LiveProfileActivity.class).setup().get();
        ViewerWait.until("the profile", () -> "Fay".equals(AccountScreens.text(page, R.id.profile_name))
                && page.findViewById(R.id.profile_edit_action).isEnabled());
        // The user line shows the account's user ID as it is.
        assertEquals(fay.userId, AccountScreens.text(page, R.id.profile_user));

        page.findViewById(R.id.profile_edit_action).performClick();
        // Edit swaps the name view for an EditText under the same ID, so the wait holds until that
        // ID resolves to an EditText.
        ViewerWait.until("the name input", () -> page.findViewById(R.id.profile_name) instanceof EditText);
        ((EditText) page.findViewById(R.id.profile_name)).setText("Fay Lin");
        // Save is clicked only once the page has enabled it after the new text.
        ViewerWait.until("save allowed", () -> page.findViewById(R.id.profile_save).isEnabled());
        page.findViewById(R.id.profile_save).performClick();
        // The save asks for confirmation first, and the positive button of that dialog confirms
        // it.
        ViewerWait.until("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewerWait.until("the saved name", () -> page.getString(R.string.profile_edit_saved)
                .equals(AccountScreens.text(page, R.id.profile_status)));
        // The stub's own account object carries the new name, which shows the save reached the
        // server.
        assertEquals("Fay Lin", fay.displayName);
    }
}
