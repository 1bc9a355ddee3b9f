/*
 * Drives the device-recovery page through the numbered actions of its action spinner against the
 * stub server, reading emailed codes from the stub's account state. openCase enrolls the
 * authenticator and sends the opening code. It then opens a case with that code, the current
 * authenticator code and a note, and sends the case-access code. act selects an action, clicks its
 * button and waits for the expected status with the button enabled again. recover and select are
 * not private, so other classes in the package can call them.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Spinner;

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
 * A new device recovers access: the emailed code with the authenticator code opens a case,
 * the case-access code (a wrong one first) registers this device's key, and the signed proof
 * activates it; or the case is withdrawn with the emailed withdrawal code.
 */
@RunWith(ViewerTestRunner.class)
@Config(shadows = UserPresence.class)
public final class DeviceRecoveryTest {
    private static final String SECRET = "JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI";

    @Test
    public void recoversAccessOnANewDevice() {
        NativeDeviceRecoveryActivity page = recover(AccountScreens.account("Noa"));
        assertEquals(page.getString(R.string.native_recovery_activated), status(page));
    }

    /**
     * This device recovers the account (which gets an authenticator): a case opens, the
     * case-access code (a wrong one first) registers the device key, and the signed proof
     * activates it. Returns the recovery page, showing the activated device.
     */
    static NativeDeviceRecoveryActivity recover(StubState.Account account) {
        AccountState mail = AccountState.of(ViewerStubServer.state());
        NativeDeviceRecoveryActivity page = openCase(account);
        // After openCase, the last email to the account holds the case-access code, which every
        // later step reuses.
        String access = mail.lastCode(account.email);
        select(page, 4);
        // The wrong code is picked to differ from the real one: 000001 if the real code is 000000,
        // otherwise 000000.
        field(page, R.id.native_recovery_proof).setText(access.equals("000000") ? "000001" : "000000");
        act(page, 4, R.id.native_recovery_receipt, R.string.native_recovery_rejected);
        // Registration is sent twice with the same access code and a fresh authenticator code; the
        // first reply must be next-proof, the second waiting.
        for (int step : new int[] {R.string.native_recovery_next_proof, R.string.native_recovery_waiting}) {
            select(page, 3);
            field(page, R.id.native_recovery_proof).setText(access);
            field(page, R.id.native_recovery_factor).setText(AccountState.totpNow(SECRET));
            act(page, 3, R.id.native_recovery_register, step);
        }
        // Activation first answers next-proof. A second click with the code again then needs the
        // user-verification prompt confirmed before the status turns activated.
        select(page, 5);
        field(page, R.id.native_recovery_proof).setText(access);
        act(page, 5, R.id.native_recovery_activate, R.string.native_recovery_next_proof);
        field(page, R.id.native_recovery_proof).setText(access);
        // Clicked directly rather than through act, because act would wait for the activated
        // status, and that status needs the confirmation that follows.
        page.findViewById(R.id.native_recovery_activate).performClick();
        ViewerWait.until("the user-verification prompt", UserPresence::asked);
        UserPresence.confirm();
        ViewerWait.until("the activated device", () -> status(page).equals(page.getString(R.string.native_recovery_activated)));
        return page;
    }

    @Test
    public void withdrawsARecovery() {
        AccountState mail = AccountState.of(ViewerStubServer.state());
        StubState.Account ola = AccountScreens.account("Ola");
        NativeDeviceRecoveryActivity page = openCase(ola);
        select(page, 6);
        field(page, R.id.native_recovery_proof).setText(mail.lastCode(ola.email));
        act(page, 6, R.id.native_recovery_send_withdraw, R.string.native_recovery_complete);
        select(page, 7);
        // The withdrawal code is the newest email, sent by action 6, and it goes into the separate
        // withdrawal field rather than the shared proof field.
        field(page, R.id.native_recovery_withdraw_proof).setText(mail.lastCode(ola.email));
        act(page, 7, R.id.native_recovery_withdraw, R.string.native_recovery_complete);
    }

    /** The recovery page as the sessions page opens it, with a case opened and its access code sent. */
    private static NativeDeviceRecoveryActivity openCase(StubState.Account account) {
        AccountState mail = AccountState.of(ViewerStubServer.state());
        mail.enrollAuthenticator(account, SECRET);
        NativeDeviceRecoveryActivity page = Robolectric.buildActivity(NativeDeviceRecoveryActivity.class).setup().get();
        ViewerWait.until("the recovery page", () -> page.findViewById(R.id.native_recovery_send_open).isEnabled());
        field(page, R.id.native_recovery_email).setText(account.email);
        // Action 0 sends the opening code to the typed email, which the next step reads back as
        // the last code.
        act(page, 0, R.id.native_recovery_send_open, R.string.native_recovery_complete);
        select(page, 1);
        field(page, R.id.native_recovery_proof).setText(mail.lastCode(account.email));
        field(page, R.id.native_recovery_factor).setText(AccountState.totpNow(SECRET));
        field(page, R.id.native_recovery_material).setText("New phone, the old one was lost");
        act(page, 1, R.id.native_recovery_open, R.string.native_recovery_waiting);
        act(page, 2, R.id.native_recovery_send_access, R.string.native_recovery_complete);
        return page;
    }

    static void select(NativeDeviceRecoveryActivity page, int action) {
        ((Spinner) page.findViewById(R.id.native_recovery_action)).setSelection(action);
        // The email field being shown is taken as the sign that the chosen action's fields are
        // laid out, so it must be visible for every action used here.
        ViewerWait.until("the action's fields", () -> page.findViewById(R.id.native_recovery_email).isShown());
    }

    private static void act(NativeDeviceRecoveryActivity page, int action, int button, int expected) {
        select(page, action);
        page.findViewById(button).performClick();
        // Waiting for the button to be enabled as well means the next step never starts while the
        // page still keeps it disabled.
        ViewerWait.until(page.getString(expected), () -> status(page).equals(page.getString(expected))
                && page.findViewById(button).isEnabled());
    }

    private static EditText field(NativeDeviceRecoveryActivity page, int id) {
        return page.findViewById(id);
    }

    private static String status(NativeDeviceRecoveryActivity page) {
        return AccountScreens.text(page, R.id.native_recovery_status);
    }
}
