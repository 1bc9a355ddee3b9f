/*
 * Runs a new guest through the app's start under Robolectric against the stub server: the age
 * gate, then the first privacy notice. It then opens the privacy choices, grants one purpose and
 * withdraws it. The guest is identified as the single guest that appears in the stub's state after
 * the start and has an active session. The member consent page, opened while signed out, starts
 * the guest consent page, which the test then builds from the started intent. choose and button
 * find controls by their visible labels, so each step waits until those labels are shown.
 */
package com.drabedex.viewer.guestconsentmanagement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drabedex.viewer.CareViews;
import com.drabedex.viewer.R;
import com.drabedex.viewer.consentmanagement.ConsentManagementActivity;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.ConsentEndpoints;
import com.drabedex.viewer.stub.server.GuestState;
import com.drabedex.viewer.stub.server.ViewerStubServer;
import com.drabedex.viewer.ui.MainActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A new guest, past the start, opens the privacy choices, allows promotion measurement and withdraws it. */
@RunWith(ViewerTestRunner.class)
public final class GuestConsentTest {
    @Test
    public void guestAllowsThenWithdrawsPromotionMeasurement() {
        GuestState guests = ViewerStubServer.state().guests;
        // This copy of the guests already present lets admitted pick out the one guest the start
        // creates.
        Set<GuestState.Guest> before = new HashSet<>(guests.guests());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity start = app.get();
        // The age gate button must exist, be shown and be enabled before it is clicked.
        ViewerWait.until("the age gate", () -> start.findViewById(R.id.age_gate_confirm) != null
                && start.findViewById(R.id.age_gate_confirm).isShown() && start.findViewById(R.id.age_gate_confirm).isEnabled());
        start.findViewById(R.id.age_gate_confirm).performClick();
        String proceed = start.getString(R.string.first_consent_workspace_continue);
        // The privacy notice is a dialog, and its continue button is found by label in the latest
        // dialog.
        ViewerWait.until("the first privacy notice", () -> CareViews.find(ShadowDialog.getLatestDialog(), Button.class, proceed) != null);
        CareViews.find(ShadowDialog.getLatestDialog(), Button.class, proceed).performClick();
        ViewerWait.until("the guest's session", () -> admitted(guests, before) != null);

        // Settings' privacy choices (the home page goes to the background): on a signed-out
        // device the page hands over to the guest's.
        app.pause().stop();
        ConsentManagementActivity choices = Robolectric.buildActivity(ConsentManagementActivity.class,
                new Intent(start, ConsentManagementActivity.class)).setup().get();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still take it.
        ViewerWait.until("the guest's choices page", () -> {
            Intent next = shadowOf(choices).peekNextStartedActivity();
            return next != null && GuestConsentManagementActivity.class.getName().equals(next.getComponent().getClassName());
        });
        GuestConsentManagementActivity page = Robolectric.buildActivity(GuestConsentManagementActivity.class,
                shadowOf(choices).getNextStartedActivity()).setup().get();
        // The stub keys guest consents by "guest:" plus the guest id.
        String owner = "guest:" + admitted(guests, before).guestId;

        choose(page, "Promotion measurement", R.string.guest_consent_grant);
        assertEquals("GRANTED", ConsentEndpoints.consents(ViewerStubServer.state()).status(owner, "ATTRIBUTION"));
        choose(page, "Promotion measurement", R.string.guest_consent_withdraw);
        assertEquals("WITHDRAWN", ConsentEndpoints.consents(ViewerStubServer.state()).status(owner, "ATTRIBUTION"));
    }

    private static GuestState.Guest admitted(GuestState guests, Set<GuestState.Guest> before) {
        // Returns null, so the wait keeps polling, unless exactly one new guest exists and its
        // session is active right now.
        List<GuestState.Guest> now = guests.guests();
        now.removeAll(before);
        return now.size() == 1 && now.get(0).session() != null
                && now.get(0).session().active(System.currentTimeMillis()) ? now.get(0) : null;
    }

    /** Reads the choices, taps the purpose's button of that label, confirms and waits for the acknowledgement. */
    private static void choose(GuestConsentManagementActivity page, String purpose, int action) {
        CareViews.click(page, page.getString(R.string.guest_consent_read));
        // Waiting for the button covers the time the purposes take to appear after reading.
        ViewerWait.until("the purposes", () -> button(page, purpose, page.getString(action)) != null);
        button(page, purpose, page.getString(action)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewerWait.until("the acknowledged choice", () -> CareViews.shows(page, page.getString(R.string.guest_consent_ack)));
    }

    /** The first button labelled label after the purpose's title in the page's list. */
    private static Button button(GuestConsentManagementActivity page, String purpose, String label) {
        // Only rows after the purpose's title in the same parent are searched, so a same-label
        // button of an earlier purpose is never returned. Hidden titles and disabled buttons yield
        // null.
        TextView title = CareViews.find(page, TextView.class, purpose);
        if (title == null || !title.isShown()) return null;
        ViewGroup list = (ViewGroup) title.getParent();
        for (int i = list.indexOfChild(title) + 1; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i);
            if (view instanceof Button && label.equals(((Button) view).getText().toString()) && view.isEnabled()) return (Button) view;
        }
        return null;
    }
}
