/*
 * Walks public registration end to end against the stub server. It waits for the email step and
 * sends the address, ticks the three consents, then submits once with a code certain to be wrong
 * and once with the code the stub recorded. It then replays the hand-off intent into
 * NativeEmailLoginActivity and checks that the new account gets signed in. Views are found by
 * their visible label strings through AccountScreens, so label changes must be matched here, and
 * each wait polls until the page reaches its next state.
 */
package com.drabedex.viewer.publicregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.drabedex.viewer.CareViews;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.stub.server.AccountState;
import com.drabedex.viewer.stub.server.StubState;
import com.drabedex.viewer.stub.server.ViewerStubServer;
import com.drabedex.viewer.ui.AccountScreens;
import com.drabedex.viewer.ui.MainActivity;
import com.drabedex.viewer.ui.NativeEmailLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Register with the emailed code (a wrong one first), then the app signs the new account in. */
@RunWith(ViewerTestRunner.class)
public final class RegistrationTest {
    @Test
    public void registersWithTheEmailedCodeAndSignsIn() throws Exception {
        // One StubState handle serves both to read the emailed code and to check accounts and
        // sessions afterwards.
        StubState state = ViewerStubServer.state();
        String email = AccountScreens.email("Cara");
        PublicAccountRegistrationActivity page = Robolectric.buildActivity(PublicAccountRegistrationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PublicAccountRegistrationActivity.class)).setup().get();
        String issue = page.getString(R.string.public_registration_issue);
        // shown() returns null until the labelled view exists, hence the null check before
        // isEnabled().
        ViewerWait.until("the terms and the email step", () -> AccountScreens.shown(page, issue) != null
                && AccountScreens.shown(page, issue).isEnabled());
        // The page heads each policy itself: the terms heading shows once.
        String terms = page.getString(R.string.public_registration_terms_heading);
        String policies = CareViews.find(page, TextView.class, terms).getText().toString();
        // lastIndexOf returning 0 means the heading starts the text and never recurs; a repeated
        // heading would give a larger index, and a missing one -1.
        assertEquals(0, policies.lastIndexOf(terms));
        field(page, R.string.public_registration_email).setText(email);
        AccountScreens.shown(page, issue).performClick();
        String create = page.getString(R.string.public_registration_create);
        // The create button appearing marks the switch from the email step to the code step.
        ViewerWait.until("the code step", () -> AccountScreens.shown(page, create) != null);

        for (int consent : new int[] {R.string.public_registration_terms, R.string.public_registration_privacy,
                R.string.public_registration_age}) {
            ((CheckBox) AccountScreens.shown(page, page.getString(consent))).setChecked(true);
        }
        // lastCode reads the code the stub issued for this address, so no email has to be parsed.
        String code = AccountState.of(state).lastCode(email);
        // The wrong code always differs from the real one: a real "000000" gets "000001", and any
        // other code gets "000000".
        field(page, R.string.public_registration_code).setText(code.equals("000000") ? "000001" : "000000");
        field(page, R.string.public_registration_password).setText(AccountScreens.PASSWORD);
        field(page, R.string.public_registration_name).setText("Cara");
        AccountScreens.shown(page, create).performClick();
        String rejected = page.getString(R.string.public_registration_rejected);
        // Waiting for the create button to be enabled again keeps the retry click below from
        // landing on a disabled button.
        ViewerWait.until("the wrong code refused", () -> AccountScreens.shown(page, rejected) != null
                && AccountScreens.shown(page, create).isEnabled());

        field(page, R.string.public_registration_code).setText(code);
        AccountScreens.shown(page, create).performClick();
        // Finishing marks the hand-off, and the activity started next must be the login page.
        ViewerWait.until("the hand-off to sign-in", page::isFinishing);
        Intent signIn = shadowOf(page).getNextStartedActivity();
        assertEquals(NativeEmailLoginActivity.class.getName(), signIn.getComponent().getClassName());
        // The account now exists at the stub with the name typed into the form.
        StubState.Account cara = state.accountByEmail(email);
        assertEquals("Cara", cara.displayName);

        // The hand-off intent is replayed into a real login activity, which signs in without
        // further input.
        NativeEmailLoginActivity login = Robolectric.buildActivity(NativeEmailLoginActivity.class, signIn).setup().get();
        ViewerWait.until("the automatic sign-in", login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Exactly one server session exists for the new account, and the device has stored a
        // session pair.
        assertEquals(1, state.sessions(cara).size());
        assertNotNull(new AndroidSessionStore(login).read());
    }

    /**
     * Finds the text field labelled by the given string resource.
     */
    private static EditText field(PublicAccountRegistrationActivity page, int label) {
        return AccountScreens.shown(page, page.getString(label), EditText.class);
    }
}
