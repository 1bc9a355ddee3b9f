/*
 * Runs a first launch as a new guest. The start shows the age gate, the test confirms, accepts the
 * first privacy notice, and then checks what the stub server recorded. The guest under test is
 * found by comparing the server's guest list against a snapshot taken before launch, so guests
 * left by other tests don't interfere. Dialog buttons are found by walking the latest dialog's
 * view tree for a button with the expected label.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.GuestEndpoints;
import com.drabedex.viewer.stub.server.GuestState;
import com.drabedex.viewer.stub.server.ViewerStubServer;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The start shows the server's age policy; the viewer confirms and the server records it. */
@RunWith(ViewerTestRunner.class)
public final class StartAgeGateTest {
    @Test
    public void newGuestConfirmsTheServersAgePolicy() {
        GuestState guests = ViewerStubServer.state().guests;
        // The snapshot is copied into a set before launch; anything outside it afterwards was
        // registered by this run.
        Set<GuestState.Guest> before = new HashSet<>(guests.guests());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The expected body and button label come from the stub's own policy endpoint, so the gate
        // must render exactly what the server sends.
        JsonObject text = GuestEndpoints.policy(0L).getAsJsonObject("text");

        // Passes only when the policy view is shown with the server's body and the confirm button
        // is enabled and labelled with the server's confirm text.
        ViewerWait.until("the age gate with the server's policy", () -> {
            TextView policy = activity.findViewById(R.id.age_gate_policy_value);
            Button confirm = activity.findViewById(R.id.age_gate_confirm);
            return policy != null && policy.isShown()
                    && text.get("body").getAsString().equals(policy.getText().toString())
                    && confirm.isEnabled() && text.get("confirm").getAsString().equals(confirm.getText().toString());
        });
        activity.findViewById(R.id.age_gate_confirm).performClick();

        String proceed = activity.getString(R.string.first_consent_workspace_continue);
        ViewerWait.until("the first privacy notice", () -> button(ShadowDialog.getLatestDialog(), proceed) != null);
        button(ShadowDialog.getLatestDialog(), proceed).performClick();

        // Admission finishes in the background after the notice is accepted, so the test polls
        // until the new guest holds both the age fact and a session.
        ViewerWait.until("the server's record of the confirmed age", () -> admitted(guests, before) != null);
        GuestState.Guest guest = admitted(guests, before);
        // Confirming the gate must be stored as the 18_PLUS decision on the guest's latest age
        // fact.
        assertEquals("18_PLUS", guest.latestAgeFact().get("decision").getAsString());
        assertTrue(guest.session().active(System.currentTimeMillis()));
    }

    /** The guest this run registered, once it holds an admitting age fact and a session. */
    private static GuestState.Guest admitted(GuestState guests, Set<GuestState.Guest> before) {
        List<GuestState.Guest> now = guests.guests();
        // What remains after removing the snapshot is the guests created since launch.
        now.removeAll(before);
        // Returns null unless exactly one guest is new and it is admitted with a session, so the
        // wait keeps polling through partial states.
        return now.size() == 1 && now.get(0).admitted() && now.get(0).session() != null ? now.get(0) : null;
    }

    private static Button button(android.app.Dialog dialog, String label) {
        // Only an AlertDialog that is still showing is searched; a missing, dismissed or other
        // dialog yields null.
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? find(dialog.getWindow().getDecorView(), label) : null;
    }

    private static Button find(View view, String label) {
        // Depth-first search over the view tree: a matching button is returned at once, otherwise
        // children are searched in order and the first match wins.
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
