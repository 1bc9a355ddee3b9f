package com.drabedex.viewer.appealmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drabedex.viewer.CareViews;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.AccountState;
import com.drabedex.viewer.stub.server.AppealEndpoints;
import com.drabedex.viewer.stub.server.StubState;
import com.drabedex.viewer.stub.server.ViewerStubServer;
import com.drabedex.viewer.ui.RestrictedAppealActivity;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A frozen owner verifies, sees the restriction, appeals with an image and follows the review. */
@RunWith(ViewerTestRunner.class)
public final class AppealTest {
    /**
     * Bytes the content resolver hands out for the picked image URI.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

    /** The document picker's provider (the bytes are registered with the resolver). */
    public static final class Evidence extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void frozenOwnerAppealsWithEvidenceAndReadsTheDecision() {
        StubState state = ViewerStubServer.state();
        StubState.Account owner = state.createAccount("appeal." + System.nanoTime() + "@viewer.test", ViewerMember.PASSWORD, "Cy");
        String secret = "KRSXG5CTMVRXEZLUKN2XAZLSKNSWG4TF";
        AccountState.of(state).enrollAuthenticator(owner, secret);
        owner.status = "FROZEN";
        AppealEndpoints.Appeals appeals = AppealEndpoints.appeals(state);
        Uri image = Uri.parse("content://com.drabedex.viewer.test.evidence/1");
        // The provider must exist under this authority and the stream be registered for this exact
        // URI before the picker's result hands the URI to the page.
        Robolectric.buildContentProvider(Evidence.class).create("com.drabedex.viewer.test.evidence");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(PNG));

        // A plain activity serves as caller; open() starts the introduction, whose intent is taken
        // from the application's started-activity queue.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        AppealManagementActivity.open(from);
        AppealManagementActivity intro = Robolectric.buildActivity(AppealManagementActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        CareViews.find(intro, TextView.class, intro.getString(R.string.appeal_management_continue)).performClick();
        // The continue click starts the restricted appeal page from the introduction, so its
        // intent is read from the introduction's own queue.
        ActivityController<RestrictedAppealActivity> controller = Robolectric.buildActivity(RestrictedAppealActivity.class,
                shadowOf(intro).getNextStartedActivity()).setup();
        RestrictedAppealActivity page = verified(controller, owner, secret);

        CareViews.click(page, page.getString(R.string.appeal_prepare));
        ((EditText) page.findViewById(R.id.appeal_statement)).setText("I did not share my account; the sign-ins were mine.");
        CareViews.click(page, page.getString(R.string.appeal_choose));
        // The choose click starts a picker for result; replying with RESULT_OK and the image URI
        // as data stands for the user's choice.
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        CareViews.click(page, page.getString(R.string.appeal_upload));
        // Waits for text containing ev_ after the upload, so submit comes only once the page shows
        // the evidence.
        ViewerWait.until("the uploaded evidence", () -> CareViews.shows(page, "ev_"));
        CareViews.click(page, page.getString(R.string.appeal_submit));
        ViewerWait.until("the received appeal", () -> CareViews.shows(page, page.getString(R.string.appeal_timeline)));
        // Exactly one case for this owner, and its submission carries the one receipt from the
        // upload above.
        List<String> cases = appeals.cases(owner.userId);
        assertEquals(1, cases.size());
        assertEquals(1, appeals.submitted(cases.get(0)).getAsJsonArray("evidence_receipts").size());

        appeals.decide(cases.get(0), "REVERSAL_RECOMMENDED");
        page.onBackPressed();
        CareViews.click(page, page.getString(R.string.appeal_refresh));
        // The list line reads the case id, " · ", then the resolved wording.
        ViewerWait.until("the resolved case", () -> CareViews.shows(page, cases.get(0) + " · "
                + page.getString(R.string.appeal_resolved)));
        CareViews.click(page, page.getString(R.string.appeal_detail));
        ViewerWait.until("the decision", () -> CareViews.shows(page, page.getString(R.string.appeal_recommended)));
    }

    @Test
    public void aReceivedAppealLetsTheNextVisitDraftAgain() {
        StubState state = ViewerStubServer.state();
        StubState.Account owner = state.createAccount("appeal." + System.nanoTime() + "@viewer.test", ViewerMember.PASSWORD, "Cy");
        String secret = "KRSXG5CTMVRXEZLUKN2XAZLSKNSWG4TF";
        AccountState.of(state).enrollAuthenticator(owner, secret);
        owner.status = "FROZEN";
        ActivityController<RestrictedAppealActivity> first = Robolectric.buildActivity(RestrictedAppealActivity.class).setup();
        RestrictedAppealActivity page = verified(first, owner, secret);
        CareViews.click(page, page.getString(R.string.appeal_prepare));
        ((EditText) page.findViewById(R.id.appeal_statement)).setText("The sign-ins were mine.");
        CareViews.click(page, page.getString(R.string.appeal_submit));
        ViewerWait.until("the received appeal", () -> CareViews.shows(page, page.getString(R.string.appeal_timeline)));
        // The first visit is fully destroyed, so the second build is a new activity with nothing
        // kept in memory.
        first.pause().stop().destroy();

        RestrictedAppealActivity again = verified(Robolectric.buildActivity(RestrictedAppealActivity.class).setup(), owner, secret);
        CareViews.click(again, again.getString(R.string.appeal_prepare));
        // The statement field shown again after prepare means a new draft was allowed.
        assertTrue(again.findViewById(R.id.appeal_statement).isShown());
    }

    private static RestrictedAppealActivity verified(ActivityController<RestrictedAppealActivity> controller,
            StubState.Account owner, String secret) {
        RestrictedAppealActivity page = CareViews.focused(controller);
        // Filling waits until the verify button is both shown and enabled, so the form is used
        // only once it is ready.
        ViewerWait.until("the verification form", () -> page.findViewById(R.id.appeal_verify).isShown()
                && page.findViewById(R.id.appeal_verify).isEnabled());
        ((EditText) page.findViewById(R.id.appeal_email)).setText(owner.email);
        ((EditText) page.findViewById(R.id.appeal_password)).setText(ViewerMember.PASSWORD);
        // Chooses the authenticator factor; the code typed next comes from the enrolled secret.
        CareViews.find(page, RadioButton.class, page.getString(R.string.appeal_totp)).performClick();
        ((EditText) page.findViewById(R.id.appeal_factor)).setText(AccountState.totpNow(secret));
        CareViews.click(page, page.getString(R.string.appeal_verify));
        ViewerWait.until("the frozen account", () -> CareViews.shows(page, page.getString(R.string.appeal_account) + " · "
                + page.getString(R.string.appeal_frozen)));
        return page;
    }
}
