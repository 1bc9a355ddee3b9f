/*
 * Drives the email sign-in page through three routes against the stub server: a new device that
 * needs an emailed code, an account with an authenticator, and continuing as a guest. Each case
 * opens the page through open(), fills fields with type(), clicks submit and waits on the status
 * text or on the page finishing. The stub state holds accounts, sessions and the last emailed
 * code, so the tests seed it first and check the session count and the locally stored session
 * last. UserPresence shadows the device prompt so the authenticator case can confirm each step
 * itself.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.stub.server.AccountState;
import com.drabedex.viewer.stub.server.StubState;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Sign in with email and password, with the emailed code a new device is asked for or the
 * account's authenticator code (which signs in with this device's key, registered and activated on
 * the way, each step confirmed by the user), or continue as a guest.
 */
@RunWith(ViewerTestRunner.class)
@Config(shadows = UserPresence.class)
public final class EmailSignInTest {
    @Test
    public void wrongPasswordThenEmailedCodeSignsIn() throws Exception {
        StubState state = ViewerStubServer.state();
        // An 8-character random suffix keeps the address unique in stub state that other runs also
        // use.
        String email = "ann." + UUID.randomUUID().toString().substring(0, 8) + "@viewer.test";
        StubState.Account ann = state.createAccount(email, "Ann-pass-2026", "Ann");
        // A session already open on another device makes this device new, so the server asks for
        // the emailed code.
        state.openSession(ann, "DEV-an-earlier-phone");

        NativeEmailLoginActivity login = open();
        type(login, R.id.native_auth_email, email);
        type(login, R.id.native_auth_password, "wrong-pass");
        login.findViewById(R.id.native_auth_submit).performClick();
        ViewerWait.until("the refusal", () -> status(login).equals(login.getString(R.string.native_auth_rejected)));

        type(login, R.id.native_auth_password, "Ann-pass-2026");
        login.findViewById(R.id.native_auth_submit).performClick();
        // The emailed-code step shows the code field together with the retry-email link; the
        // authenticator step in the next test shows the field without it.
        ViewerWait.until("the emailed-code step", () -> login.findViewById(R.id.native_auth_factor).isShown()
                && login.findViewById(R.id.native_auth_retry_email).isShown());
        String code = AccountState.of(state).lastCode(email);
        // Picks a code that surely differs from the real one: 000001 when the real code is 000000,
        // else 000000.
        type(login, R.id.native_auth_totp, code.equals("000000") ? "000001" : "000000");
        login.findViewById(R.id.native_auth_submit).performClick();
        ViewerWait.until("the wrong code refused", () -> status(login).equals(login.getString(R.string.native_auth_rejected)));

        type(login, R.id.native_auth_totp, code);
        login.findViewById(R.id.native_auth_submit).performClick();
        ViewerWait.until("home after sign-in", () -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(new AndroidSessionStore(login).read());
        // Two sessions: the seeded one on the earlier phone and the one this sign-in opened.
        assertEquals(2, state.sessions(ann).size());
    }

    @Test
    public void authenticatorCodeSignsIn() throws Exception {
        StubState state = ViewerStubServer.state();
        StubState.Account bob = AccountScreens.account("Bob");
        String secret = "JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI";
        // totpNow later derives the current code from this enrolled secret, so the test needs no
        // fixed code.
        AccountState.of(state).enrollAuthenticator(bob, secret);
        NativeEmailLoginActivity login = open();
        type(login, R.id.native_auth_email, bob.email);
        type(login, R.id.native_auth_password, AccountScreens.PASSWORD);
        login.findViewById(R.id.native_auth_submit).performClick();
        ViewerWait.until("the authenticator step", () -> login.findViewById(R.id.native_auth_factor).isShown()
                && !login.findViewById(R.id.native_auth_retry_email).isShown());
        type(login, R.id.native_auth_totp, AccountState.totpNow(secret));
        login.findViewById(R.id.native_auth_submit).performClick();
        // Two presence prompts come in this order, activating the device key and then signing the
        // proof; each is awaited before it is confirmed.
        for (String step : new String[] {"the key's activation", "the sign-in proof"}) {
            ViewerWait.until(step, UserPresence::asked);
            UserPresence.confirm();
        }
        ViewerWait.until("home after sign-in", login::isFinishing);
        // Only the session from this sign-in exists, since no earlier one was seeded for Bob.
        assertEquals(1, state.sessions(bob).size());
        assertNotNull(new AndroidSessionStore(login).read());
    }

    @Test
    public void continuesAsGuest() throws Exception {
        NativeEmailLoginActivity login = open();
        login.findViewById(R.id.native_auth_guest).performClick();
        ViewerWait.until("home as a guest", login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A guest stores no session on the device.
        assertNull(new AndroidSessionStore(login).read());
    }

    /** The sign-in page as the Me tab opens it, once its language has loaded. */
    private static NativeEmailLoginActivity open() {
        NativeEmailLoginActivity login = Robolectric.buildActivity(NativeEmailLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NativeEmailLoginActivity.class)).setup().get();
        // Submit stays disabled until the page's language has loaded.
        ViewerWait.until("the sign-in form", () -> login.findViewById(R.id.native_auth_submit).isEnabled());
        return login;
    }

    /**
     * Sets the text directly, with no key events.
     */
    static void type(NativeEmailLoginActivity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    private static String status(NativeEmailLoginActivity page) {
        return ((TextView) page.findViewById(R.id.native_auth_status)).getText().toString();
    }
}
