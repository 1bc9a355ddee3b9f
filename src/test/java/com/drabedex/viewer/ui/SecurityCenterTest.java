/*
 * Walks a freshly signed-in account through authenticator setup in the security center, against
 * the stub server. The test presses begin, fills the email and password fields, then presses begin
 * again to submit them. It waits for the key and QR to appear, then reads the secret back from the
 * clipboard. Codes are computed from that secret with the stub's own TOTP function rather than
 * written in, so a wrong code can be refused before the right one completes setup. The server must
 * then record the authenticator.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.AccountState;
import com.drabedex.viewer.stub.server.StubState;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The security center sets up an authenticator: key and QR, copy, a wrong code, then the right one. */
@RunWith(ViewerTestRunner.class)
public final class SecurityCenterTest {
    @Test
    public void setsUpAnAuthenticator() {
        // signIn leaves this account's session in place, so the security center opens already
        // signed in.
        StubState.Account kim = AccountScreens.signIn(AccountScreens.account("Kim"));
        SecurityCenterActivity page = Robolectric.buildActivity(SecurityCenterActivity.class).setup().get();
        String begin = page.getString(R.string.security_totp_begin);
        // The first press of begin comes before any credentials are entered; the same button is
        // pressed again once email and password are filled.
        AccountScreens.<Button>shown(page, begin, Button.class).performClick();
        AccountScreens.<EditText>shown(page, page.getString(R.string.security_email), EditText.class).setText(kim.email);
        AccountScreens.<EditText>shown(page, page.getString(R.string.security_password), EditText.class)
                .setText(AccountScreens.PASSWORD);
        AccountScreens.<Button>shown(page, begin, Button.class).performClick();
        String enterCode = page.getString(R.string.security_totp_enter_code);
        // The code prompt only appears once the server has answered, so its label is the signal
        // that the key and QR are ready.
        ViewerWait.until("the key and QR", () -> AccountScreens.shown(page, enterCode) != null);
        assertNotNull(AccountScreens.shown(page, page.getString(R.string.security_totp_qr_note)));
        AccountScreens.<Button>shown(page, page.getString(R.string.security_totp_copy), Button.class).performClick();
        // The copy button put the secret on the clipboard, and its first item is read back as
        // text.
        String secret = ((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
        // The on-screen key line is security_totp_secret formatted with the copied value, so
        // finding it proves the copied and displayed secrets match.
        assertNotNull(AccountScreens.shown(page, page.getString(R.string.security_totp_secret, secret)));

        EditText code = AccountScreens.shown(page, page.getString(R.string.security_totp_code), EditText.class);
        String right = AccountState.totpNow(secret);
        // Picks a code that surely differs from the current one: if the current code is 000000 the
        // wrong one is 111111, otherwise it is 000000.
        code.setText(right.equals("000000") ? "111111" : "000000");
        AccountScreens.<Button>shown(page, page.getString(R.string.security_totp_confirm), Button.class).performClick();
        String refused = page.getString(R.string.security_totp_unavailable);
        ViewerWait.until("the wrong code refused", () -> AccountScreens.shown(page, refused) != null);
        // The code is computed again rather than reusing right, since the time step may have moved
        // on while waiting for the refusal.
        code.setText(AccountState.totpNow(secret));
        AccountScreens.<Button>shown(page, page.getString(R.string.security_totp_confirm), Button.class).performClick();
        String done = page.getString(R.string.security_totp_done);
        ViewerWait.until("the authenticator set up", () -> AccountScreens.shown(page, done) != null);
        // Checks the server side, not only the screen, so setup is known to have reached the
        // stub's account state.
        assertTrue(AccountState.of(ViewerStubServer.state()).hasAuthenticator(kim));
    }
}
