package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerDevice;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.AccountState;
import com.drabedex.viewer.stub.server.StubState;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A member signs in on a phone with email, password and authenticator code, and that
 * phone's key becomes the account's active device. A second phone signed in the same way waits for
 * approval with its device ID; the first phone approves it, and the second phone's next submit
 * signs it in with its key. The first phone also denies another waiting device. Each key and
 * decision is signed after the user's confirmation.
 */
@RunWith(ViewerTestRunner.class)
@Config(shadows = UserPresence.class)
public final class DeviceApprovalTest {
    private static final String SECRET = "JBSWY3DPEHPK3PXPJBSWY3DPEHPK3PXP";

    @Test
    public void approvesAndDeniesNewDevices() throws Exception {
        StubState.Account pia = AccountScreens.account("Pia");
        AccountState accounts = AccountState.of(ViewerStubServer.state());
        accounts.enrollAuthenticator(pia, SECRET);
        NativeEmailLoginActivity first = signIn(pia);
        confirm("the key's activation");
        confirm("the sign-in proof");
        ViewerWait.until("the first phone signed in", first::isFinishing);

        ViewerDevice.Phone firstPhone = ViewerDevice.switchTo(null);
        NativeEmailLoginActivity second = signIn(pia);
        ViewerWait.until("the wait for approval", () -> AccountScreens.text(second, R.id.native_auth_status).contains("NND-"));
        String status = AccountScreens.text(second, R.id.native_auth_status);
        String candidate = status.substring(status.indexOf("NND-"));
        assertEquals(second.getString(R.string.native_auth_new_waiting, candidate), status);

        ViewerDevice.Phone secondPhone = ViewerDevice.switchTo(firstPhone);
        decide(candidate, R.id.native_approval_grant, R.string.native_approval_granted);
        decide(accounts.pendingNewDevice(pia), R.id.native_approval_deny, R.string.native_approval_denied);

        ViewerDevice.switchTo(secondPhone);
        EmailSignInTest.type(second, R.id.native_auth_totp, AccountState.totpNow(SECRET));
        second.findViewById(R.id.native_auth_submit).performClick();
        confirm("the key's activation");
        confirm("the sign-in proof");
        ViewerWait.until("the second phone signed in", second::isFinishing);
        List<StubState.Session> sessions = ViewerStubServer.state().sessions(pia);
        assertEquals(candidate, sessions.get(sessions.size() - 1).deviceId);
    }

    /** The sign-in page as the Me tab opens it: email and password, then the authenticator code. */
    private static NativeEmailLoginActivity signIn(StubState.Account account) {
        NativeEmailLoginActivity login = Robolectric.buildActivity(NativeEmailLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NativeEmailLoginActivity.class)).setup().get();
        ViewerWait.until("the sign-in form", () -> login.findViewById(R.id.native_auth_submit).isEnabled());
        EmailSignInTest.type(login, R.id.native_auth_email, account.email);
        EmailSignInTest.type(login, R.id.native_auth_password, AccountScreens.PASSWORD);
        login.findViewById(R.id.native_auth_submit).performClick();
        ViewerWait.until("the authenticator step", () -> login.findViewById(R.id.native_auth_factor).isShown()
                && login.findViewById(R.id.native_auth_submit).isEnabled());
        EmailSignInTest.type(login, R.id.native_auth_totp, AccountState.totpNow(SECRET));
        login.findViewById(R.id.native_auth_submit).performClick();
        return login;
    }

    private static void confirm(String what) {
        ViewerWait.until(what, UserPresence::asked);
        UserPresence.confirm();
    }

    /** The approval page as the security center opens it: the candidate, the decision, the prompt. */
    private static void decide(String candidate, int button, int result) {
        NativeDeviceApprovalActivity page = Robolectric.buildActivity(NativeDeviceApprovalActivity.class).setup().get();
        ViewerWait.until("the approval page", () -> page.findViewById(button).isEnabled());
        ((EditText) page.findViewById(R.id.native_approval_candidate)).setText(candidate);
        page.findViewById(button).performClick();
        confirm("the decision prompt");
        ViewerWait.until(page.getString(result), () -> page.getString(result)
                .equals(AccountScreens.text(page, R.id.native_approval_status)));
        assertEquals(page.getString(result), AccountScreens.text(page, R.id.native_approval_status));
    }
}
