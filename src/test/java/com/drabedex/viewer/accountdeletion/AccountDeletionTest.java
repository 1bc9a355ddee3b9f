package com.drabedex.viewer.accountdeletion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.drabedex.viewer.CareViews;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.stub.server.AccountState;
import com.drabedex.viewer.stub.server.DeletionEndpoints;
import com.drabedex.viewer.stub.server.MoneyState;
import com.drabedex.viewer.stub.server.StubState;
import com.drabedex.viewer.stub.server.ViewerStubServer;
import com.drabedex.viewer.ui.AccountScreens;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Verify with password and authenticator code, request deletion, follow its status to the end. */
@RunWith(ViewerTestRunner.class)
public final class AccountDeletionTest {
    private static final String SECRET = "MFRGGZDFMZTWQ2LKNNWG23TPOBYXE43U";

    @Test
    public void memberRequestsDeletionAndReadsItsStatus() throws Exception {
        // Signed in as the sign-in page signs in (a device-bound session), not installed directly.
        StubState.Account ann = AccountScreens.signIn(AccountScreens.account("Ann"));
        AccountDeletionActivity page = verified(ann);
        request(page);
        // The case line begins with the deletion_case string and ": "; waiting for it lets the
        // submit's response come back and be rendered before the facts are read.
        ViewerWait.until("the accepted request", () -> CareViews.shows(page, page.getString(R.string.deletion_case) + ": "));
        String facts = CareViews.find(page, TextView.class, page.getString(R.string.deletion_case) + ": ").getText().toString();
        assertTrue(facts, facts.contains(page.getString(R.string.deletion_received)));
        assertEquals("REQUESTED", DeletionEndpoints.deletions(ViewerStubServer.state()).request(ann.userId)
                .get("status").getAsString());

        DeletionEndpoints.deletions(ViewerStubServer.state()).complete(ViewerStubServer.state(), ann.userId);
        CareViews.click(page, page.getString(R.string.deletion_read_final));
        // Both parts are needed: the case line is already shown from the request above, so waiting
        // for it alone would pass at once.
        ViewerWait.until("the completed deletion", () -> CareViews.shows(page, page.getString(R.string.deletion_case) + ": ")
                && CareViews.find(page, TextView.class, page.getString(R.string.deletion_case) + ": ").getText().toString()
                        .contains(page.getString(R.string.deletion_completed)));
        // After the completed deletion no session pair is left to read in the app's store.
        assertNull(new AndroidSessionStore(page).currentPairReader().read());
    }

    @Test
    public void coinsLeftOnTheAccountHoldTheRequest() throws Exception {
        ViewerMember bo = ViewerMember.signIn("Bo");
        // Grants 40 coins so a balance is left on the account; the assertion below expects both
        // the waiting and the finance wording.
        MoneyState.of(ViewerStubServer.state()).addCoins(bo.account.userId, 40, "GRANT", "TEST", "t1", null);
        AccountDeletionActivity page = verified(bo.account);
        request(page);
        ViewerWait.until("the held request", () -> CareViews.shows(page, page.getString(R.string.deletion_case) + ": "));
        String facts = CareViews.find(page, TextView.class, page.getString(R.string.deletion_case) + ": ").getText().toString();
        assertTrue(facts, facts.contains(page.getString(R.string.deletion_waiting))
                && facts.contains(page.getString(R.string.deletion_finance)));
    }

    /** The page as Settings opens it, through the introduction to a verified owner. */
    private static AccountDeletionActivity verified(StubState.Account account) {
        StubState state = ViewerStubServer.state();
        AccountState.of(state).enrollAuthenticator(account, SECRET);
        AccountDeletionActivity page = Robolectric.buildActivity(AccountDeletionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AccountDeletionActivity.class)).setup().get();
        CareViews.click(page, page.getString(R.string.deletion_intro_continue));
        CareViews.click(page, page.getString(R.string.deletion_factor_section));
        // Fields come back in view-tree order, so indices 0, 1 and 2 are taken as email, password
        // and code; any EditText added before them shifts these indices.
        List<EditText> fields = views(page, EditText.class);
        fields.get(0).setText(account.email);
        fields.get(1).setText(ViewerMember.PASSWORD);
        fields.get(2).setText(AccountState.totpNow(SECRET));
        CareViews.click(page, page.getString(R.string.deletion_verify));
        // The verified line embeds both email and user id, so it only matches this account.
        ViewerWait.until("the verified owner", () -> CareViews.shows(page,
                page.getString(R.string.deletion_verified_account, account.email, account.userId)));
        return page;
    }

    private static void request(AccountDeletionActivity page) {
        views(page, CheckBox.class).get(0).setChecked(true);
        CareViews.click(page, page.getString(R.string.deletion_submit));
    }

    /**
     * Gathers every view of the given type under the decor view, hidden ones included, since
     * collect() checks no visibility.
     */
    private static <T extends View> List<T> views(android.app.Activity page, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(page.getWindow().getDecorView(), type, out);
        return out;
    }

    /**
     * Pre-order walk: a view is added before its children, which keeps the list in layout order.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }
}
