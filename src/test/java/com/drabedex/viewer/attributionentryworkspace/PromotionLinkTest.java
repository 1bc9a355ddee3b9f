package com.drabedex.viewer.attributionentryworkspace;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.CareViews;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.attribution.AttributionActivity;
import com.drabedex.viewer.consentmanagement.ConsentManagementActivity;
import com.drabedex.viewer.guestconsentmanagement.GuestConsentManagementActivity;
import com.drabedex.viewer.stub.server.AttributionEndpoints;
import com.drabedex.viewer.stub.server.GuestState;
import com.drabedex.viewer.stub.server.ViewerStubServer;
import com.drabedex.viewer.ui.LiveCatalogDetailActivity;
import com.drabedex.viewer.ui.MainActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A guest who allowed promotion measurement opens a promotion link; it resolves to its
 * drama, the promotion is verified (the provider later attributes the install), and the drama opens.
 */
@RunWith(ViewerTestRunner.class)
public final class PromotionLinkTest {
    private static final String TRACKING = "spring.launch:0042";
    /**
     * deep_link_sub1 names the drama that the last step expects as drama_id.
     */
    private static final String LINK = "drabedex://drama?deep_link_value=drama&deep_link_sub1=dr_us_midnight_contract"
            + "&deep_link_sub2=spring_launch&deep_link_sub3=" + TRACKING + "&deep_link_sub4=poster_a&deep_link_sub5=US";

    @Test
    public void promotionLinkResolvesVerifiesAndOpensTheDrama() {
        // The promotion clients accept only the default HTTPS port (another JVM may hold 443).
        assertEquals("server stand-in on port 443", -1, Uri.parse(BuildConfig.CATALOG_API_BASE_URL).getPort());
        ActivityController<MainActivity> app = started();
        // Paused and stopped first, so the link reaches a backgrounded app and the consent pages
        // opened next are in front.
        app.pause().stop();
        allowPromotionMeasurement(app.get());

        // The link arrives while the app is in the background: Android hands it to the launcher
        // activity, which comes back to the front.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).restart().resume();
        MainActivity start = app.get();
        // Polls without consuming the intent; the next line takes it.
        ViewerWait.until("the promotion page", () -> next(start, AttributionEntryWorkspaceActivity.class) != null);
        Intent opened = shadowOf(start).getNextStartedActivity();
        // The launcher activity goes back to the background before the promotion page is built and
        // comes to the front.
        app.pause().stop();
        ActivityController<AttributionEntryWorkspaceActivity> entryPage =
                Robolectric.buildActivity(AttributionEntryWorkspaceActivity.class, opened).setup();
        AttributionEntryWorkspaceActivity entry = entryPage.get();
        String ready = entry.getString(R.string.aew_ready);
        ViewerWait.until("the resolved link", () -> CareViews.shows(entry, ready));
        // The attribution SDK starts once the page has checked the guest's consent.
        ViewerWait.until("promotion measurement ready", AttributionEntryWorkspace::sdkReady);

        CareViews.click(entry, entry.getString(R.string.aew_verify));
        ViewerWait.until("the verification page", () -> next(entry, AttributionActivity.class) != null);
        Intent verification = shadowOf(entry).getNextStartedActivity();
        // The verification page must receive the link's tracking code unchanged.
        assertEquals(TRACKING, verification.getStringExtra("tracking_code"));
        entryPage.pause().stop();
        AttributionActivity verify = Robolectric.buildActivity(AttributionActivity.class, verification).setup().get();
        // These button labels are literal text, not string resources.
        CareViews.click(verify, "Verify promotion");
        ViewerWait.until("the issued binding", () -> AttributionEndpoints.promotions(ViewerStubServer.state())
                .states(TRACKING).contains("ISSUED"));
        AttributionEndpoints.promotions(ViewerStubServer.state()).accept(TRACKING);
        CareViews.click(verify, "Check original receipt");
        ViewerWait.until("the attributed install", () -> CareViews.find(verify, TextView.class, "Checking") == null
                && !AttributionEndpoints.promotions(ViewerStubServer.state()).states(TRACKING).isEmpty()
                && CareViews.find(verify, Button.class, "Verify promotion") != null
                && !CareViews.find(verify, Button.class, "Verify promotion").isEnabled());

        CareViews.click(verify, "Continue to drama");
        ViewerWait.until("the drama", () -> next(verify, LiveCatalogDetailActivity.class) != null);
        // The drama id passed on must be the one named in the link's deep_link_sub1.
        assertEquals("dr_us_midnight_contract", shadowOf(verify).getNextStartedActivity().getStringExtra("drama_id"));
    }

    /** A new guest past the age gate and the first notice, on the home page. */
    private static ActivityController<MainActivity> started() {
        GuestState guests = ViewerStubServer.state().guests;
        // Guests that existed before setup, so the new one can be told apart.
        Set<GuestState.Guest> before = new HashSet<>(guests.guests());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity start = app.get();
        // The age-gate button may be missing, hidden or disabled while the start loads; all three
        // are checked before clicking.
        ViewerWait.until("the age gate", () -> start.findViewById(R.id.age_gate_confirm) != null
                && start.findViewById(R.id.age_gate_confirm).isShown() && start.findViewById(R.id.age_gate_confirm).isEnabled());
        start.findViewById(R.id.age_gate_confirm).performClick();
        String proceed = start.getString(R.string.first_consent_workspace_continue);
        // The first notice is a dialog; its proceed button is looked up in the latest dialog on
        // each poll.
        ViewerWait.until("the first privacy notice", () -> CareViews.find(ShadowDialog.getLatestDialog(), Button.class, proceed) != null);
        CareViews.find(ShadowDialog.getLatestDialog(), Button.class, proceed).performClick();
        // Exactly one new guest must appear with a session active now; a second new guest or a
        // missing session keeps the wait going until it times out.
        ViewerWait.until("the guest's session", () -> {
            List<GuestState.Guest> now = guests.guests();
            now.removeAll(before);
            return now.size() == 1 && now.get(0).session() != null && now.get(0).session().active(System.currentTimeMillis());
        });
        return app;
    }

    /** Settings' privacy choices, handed over to the guest's page: promotion measurement allowed. */
    private static void allowPromotionMeasurement(MainActivity start) {
        // Settings' choices page hands over by starting the guest's page; that started intent
        // builds it.
        ActivityController<ConsentManagementActivity> choices = Robolectric.buildActivity(ConsentManagementActivity.class,
                new Intent(start, ConsentManagementActivity.class)).setup();
        ViewerWait.until("the guest's choices page", () -> next(choices.get(), GuestConsentManagementActivity.class) != null);
        ActivityController<GuestConsentManagementActivity> guest = Robolectric.buildActivity(GuestConsentManagementActivity.class,
                shadowOf(choices.get()).getNextStartedActivity()).setup();
        GuestConsentManagementActivity page = guest.get();
        CareViews.click(page, page.getString(R.string.guest_consent_read));
        ViewerWait.until("the purposes", () -> allow(page) != null);
        // Granting opens an AlertDialog whose positive button confirms the choice.
        allow(page).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewerWait.until("the acknowledged choice", () -> CareViews.shows(page, page.getString(R.string.guest_consent_ack)));
        // Both pages are destroyed before returning, so neither stays open when the link arrives.
        guest.pause().stop().destroy();
        choices.pause().stop().destroy();
    }

    /**
     * Finds the Promotion measurement title, then scans its later siblings in the same parent for
     * the first Button labelled with the grant string; for a title at index 3 of 8 children,
     * indices 4 to 7 are checked. It gives null while title or button is absent, which keeps the
     * wait above polling.
     */
    private static Button allow(GuestConsentManagementActivity page) {
        TextView title = CareViews.find(page, TextView.class, "Promotion measurement");
        if (title == null) return null;
        ViewGroup list = (ViewGroup) title.getParent();
        for (int i = list.indexOfChild(title) + 1; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i);
            if (view instanceof Button && page.getString(R.string.guest_consent_grant).equals(((Button) view).getText().toString())) {
                return (Button) view;
            }
        }
        return null;
    }

    /**
     * Returns the next started intent only when its explicit component is the given class; an
     * intent with no component or for another class gives null.
     */
    private static Intent next(Activity from, Class<? extends Activity> type) {
        Intent next = shadowOf(from).peekNextStartedActivity();
        return next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName()) ? next : null;
    }
}
