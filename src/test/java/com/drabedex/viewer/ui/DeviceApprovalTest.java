package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.annotation.Config;

/**
 * Job 26: a device that recovered access signs in with its key, then approves one new device of
 * the account and denies another, each decision signed after the user's confirmation.
 */
@RunWith(ViewerTestRunner.class)
@Config(shadows = UserPresence.class)
public final class DeviceApprovalTest {
    @Test
    public void approvesAndDeniesNewDevices() throws Exception {
        StubState.Account pia = AccountScreens.account("Pia");
        NativeDeviceRecoveryActivity recovery = DeviceRecoveryTest.recover(pia);
        DeviceRecoveryTest.select(recovery, 8);
        recovery.findViewById(R.id.native_recovery_login).performClick();
        Intent signIn = shadowOf(recovery).getNextStartedActivity();
        NativeEmailLoginActivity login = Robolectric.buildActivity(NativeEmailLoginActivity.class, signIn).setup().get();
        ViewerWait.until("the sign-in form", () -> login.findViewById(R.id.native_auth_submit).isEnabled());
        ((EditText) login.findViewById(R.id.native_auth_email)).setText(pia.email);
        ((EditText) login.findViewById(R.id.native_auth_password)).setText(AccountScreens.PASSWORD);
        login.findViewById(R.id.native_auth_submit).performClick();
        ViewerWait.until("the sign-in proof prompt", UserPresence::asked);
        UserPresence.confirm();
        ViewerWait.until("the signed-in device", login::isFinishing);

        AccountState devices = AccountState.of(ViewerStubServer.state());
        String granted = devices.pendingNewDevice(pia);
        decide(granted, R.id.native_approval_grant, R.string.native_approval_granted);
        String denied = devices.pendingNewDevice(pia);
        decide(denied, R.id.native_approval_deny, R.string.native_approval_denied);
    }

    /** The approval page as the security center opens it: the candidate, the decision, the prompt. */
    private static void decide(String candidate, int button, int result) {
        NativeDeviceApprovalActivity page = Robolectric.buildActivity(NativeDeviceApprovalActivity.class).setup().get();
        ViewerWait.until("the approval page", () -> page.findViewById(button).isEnabled());
        ((EditText) page.findViewById(R.id.native_approval_candidate)).setText(candidate);
        page.findViewById(button).performClick();
        ViewerWait.until("the decision prompt", UserPresence::asked);
        UserPresence.confirm();
        ViewerWait.until(page.getString(result), () -> page.getString(result)
                .equals(AccountScreens.text(page, R.id.native_approval_status)));
        assertEquals(page.getString(result), AccountScreens.text(page, R.id.native_approval_status));
    }
}
