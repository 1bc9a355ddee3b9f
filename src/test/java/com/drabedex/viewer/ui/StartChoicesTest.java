/*
 * Covers the other exits from the age gate. Each test starts from gate(), which waits until the
 * confirm button is shown and enabled, meaning the server's policy has loaded. Declining must
 * leave an under-age fact on a new guest with no session, and then close the app. The language
 * entry must start the language page. Confirming and then choosing the notice's review button must
 * open the guest consent page, which shows choices only once the background admission has stored a
 * session.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.guestconsentmanagement.GuestConsentManagementActivity;
import com.drabedex.viewer.stub.server.GuestState;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The start beyond confirming: declining the age, the gate's language entry, the notice's choices. */
@RunWith(ViewerTestRunner.class)
public final class StartChoicesTest {
    @Test
    public void declineIsRecordedAndClosesTheApp() {
        GuestState guests = ViewerStubServer.state().guests;
        // Snapshot of existing guests so that declined and newGuest can tell this run's guest
        // apart.
        Set<GuestState.Guest> before = new HashSet<>(guests.guests());
        MainActivity start = gate();
        start.findViewById(R.id.age_gate_decline).performClick();
        // The decline is awaited on the server before the app's closing is checked, so both the
        // record and the finish are proven.
        ViewerWait.until("the recorded decline", () -> declined(guests, before) != null);
        ViewerWait.until("the app to close", start::isFinishing);
        // A declined guest gets an age fact but never a session.
        assertTrue(declined(guests, before).session() == null);
    }

    @Test
    public void languageEntryOpensTheLanguagePage() {
        MainActivity start = gate();
        start.findViewById(R.id.age_gate_language).performClick();
        // The language page starts straight from the click, so no wait is needed before taking the
        // started intent.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(InterfaceLanguageActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void noticeChoicesOpenTheGuestConsentPage() {
        GuestState guests = ViewerStubServer.state().guests;
        Set<GuestState.Guest> before = new HashSet<>(guests.guests());
        MainActivity start = gate();
        start.findViewById(R.id.age_gate_confirm).performClick();
        String review = start.getString(R.string.first_consent_workspace_choices);
        ViewerWait.until("the first privacy notice", () -> AccountScreens.dialogButton(review) != null);
        AccountScreens.dialogButton(review).performClick();
        // The consent page is started after the review button, possibly later, so the wait peeks
        // without consuming the intent.
        ViewerWait.until("the consent page", () -> shadowOf(start).peekNextStartedActivity() != null);
        Intent choices = shadowOf(start).getNextStartedActivity();
        assertEquals(GuestConsentManagementActivity.class.getName(), choices.getComponent().getClassName());
        GuestConsentManagementActivity page = Robolectric.buildActivity(GuestConsentManagementActivity.class, choices)
                .setup().get();
        // The page reads at once, while the launcher screen admits the guest in the background
        // (its session is stored after the age answer reaches the server): once it is, reading
        // again shows the choices.
        ViewerWait.until("the guest session", () -> {
            GuestState.Guest guest = newGuest(guests, before);
            return guest != null && guest.admitted() && guest.session() != null;
        });
        String current = page.getString(R.string.guest_consent_current);
        // Polls until the current-choices label appears; until then it presses the read button,
        // but only while that button is enabled, and returns false to keep waiting.
        ViewerWait.until("the guest's choices", () -> {
            if (AccountScreens.shown(page, current) != null) return true;
            Button read = AccountScreens.shown(page, page.getString(R.string.guest_consent_read));
            if (read != null && read.isEnabled()) read.performClick();
            return false;
        });
    }

    /** The guest this run registered, once it holds an under-age fact. */
    private static GuestState.Guest declined(GuestState guests, Set<GuestState.Guest> before) {
        GuestState.Guest guest = newGuest(guests, before);
        // latestAgeFact can be null before the answer reaches the server, so it is checked before
        // its decision is read.
        return guest != null && guest.latestAgeFact() != null
                && "UNDER_18".equals(guest.latestAgeFact().get("decision").getAsString()) ? guest : null;
    }

    private static GuestState.Guest newGuest(GuestState guests, Set<GuestState.Guest> before) {
        List<GuestState.Guest> now = guests.guests();
        now.removeAll(before);
        // Exactly one new guest is required; zero or several yield null.
        return now.size() == 1 ? now.get(0) : null;
    }

    /** The launcher screen once the age gate shows the server's policy. */
    private static MainActivity gate() {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewerWait.until("the age gate", () -> {
            Button confirm = start.findViewById(R.id.age_gate_confirm);
            // An enabled, shown confirm button marks the gate as having the server's policy.
            return confirm != null && confirm.isShown() && confirm.isEnabled();
        });
        return start;
    }
}
