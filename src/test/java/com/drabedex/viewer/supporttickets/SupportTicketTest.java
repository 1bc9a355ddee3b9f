/*
 * Drives SupportTicketActivity against the stub server, pressing controls by their visible words
 * and picking widgets of a type from the window's view tree in layout order. The first test signs
 * a member in, creates a ticket, attaches a PNG screenshot served through a test content provider
 * and a registered input stream, views the image twice, then has the stub's staff answer the
 * ticket and reopens it. The second test freezes an account that has an authenticator enrolled and
 * checks that the restricted entry, with the password and a current TOTP code, still reaches the
 * loaded ticket list with its create button. Both open the page the way the app does and replay
 * the intent it started.
 */
package com.drabedex.viewer.supporttickets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.drabedex.viewer.CareViews;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.AccountState;
import com.drabedex.viewer.stub.server.StubState;
import com.drabedex.viewer.stub.server.SupportEndpoints;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A ticket from the help pages: create, read, attach a screenshot and view it, reopen after the team resolves it. */
@RunWith(ViewerTestRunner.class)
public final class SupportTicketTest {
    /** The document picker's provider: PNG screenshots (their bytes are registered with the resolver). */
    public static final class Screenshots extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Reports image/png for every uri; the bytes themselves come from the stream registered
         * with the resolver's shadow.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * No cursor is returned, so nothing about the document can be queried; only its type and
         * its registered bytes are available.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void memberOpensATicketAttachesAScreenshotAndReopensIt() throws Exception {
        ViewerMember ann = ViewerMember.signIn("Ann");
        SupportEndpoints.Tickets tickets = SupportEndpoints.tickets(ViewerStubServer.state());
        byte[] png = png();
        Uri shot = Uri.parse("content://com.drabedex.viewer.test.shots/1");
        // Creating the provider under the authority of shot makes that content uri resolvable; the
        // next line supplies its bytes.
        Robolectric.buildContentProvider(Screenshots.class).create("com.drabedex.viewer.test.shots");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(shot, new ByteArrayInputStream(png));
        SupportTicketActivity page = open();

        click(page, R.string.support_entry_continue);
        waitFor(page, R.string.support_ticket_management_loaded);
        click(page, R.string.support_ticket_management_create);
        ((Spinner) views(page, Spinner.class).get(0)).setSelection(4);
        // Fields are taken in layout order: the first gets a short title, the second a longer
        // description.
        List<EditText> fields = views(page, EditText.class);
        fields.get(0).setText("Episode 3 stops");
        fields.get(1).setText("Playback stops after ten seconds on my phone.");
        // The first checkbox is ticked before each submit in this test: create here, then attach
        // and reopen below.
        views(page, CheckBox.class).get(0).setChecked(true);
        click(page, R.string.support_ticket_management_create);
        waitFor(page, R.string.support_ticket_received_heading);
        // Takes the first of Ann's tickets at the stub server as the one just created; the wait
        // for its id on the page below confirms it.
        String ticket = tickets.tickets(ann.account.userId).get(0);

        click(page, R.string.support_ticket_received_view);
        ViewerWait.until("the ticket", () -> CareViews.shows(page, "Ticket " + ticket + " · Open"));
        click(page, R.string.support_ticket_management_choose);
        // The choose button must start the system document picker for a result; that request is
        // answered directly with shot as the picked document.
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(shot));
        views(page, CheckBox.class).get(0).setChecked(true);
        click(page, R.string.support_ticket_management_attach);
        ViewerWait.until("the attach receipt", () -> CareViews.shows(page, "Receipt "));
        // The server must hold exactly the bytes of the PNG, so the upload path may not re-encode
        // the image.
        assertArrayEquals(png, tickets.images(ticket).get(0));

        click(page, R.string.support_ticket_find_show);
        click(page, R.string.support_ticket_management_detail);
        ViewerWait.until("the attached image", () -> CareViews.shows(page, page.getString(R.string.support_ticket_management_view_image)));
        click(page, R.string.support_ticket_management_view_image);
        String described = page.getString(R.string.support_ticket_management_view_image);
        ViewerWait.until("the image shown", () -> views(page, ImageView.class).stream().anyMatch(image ->
                described.equals(image.getContentDescription()) && image.getDrawable() != null));
        // Viewing it again replaces the image; no view is left drawing a recycled bitmap.
        List<ImageView> before = views(page, ImageView.class);
        // before holds the image views from the first viewing; the wait below needs a view with
        // the same description that is not among them.
        click(page, R.string.support_ticket_management_view_image);
        ViewerWait.until("the image shown again", () -> views(page, ImageView.class).stream().anyMatch(image ->
                described.equals(image.getContentDescription()) && !before.contains(image)));
        for (ImageView image : views(page, ImageView.class)) assertFalse(image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());

        // The stub's staff answers with status INFORMATION_PROVIDED while the page is open, so the
        // detail read after going back must fetch the ticket again to show it.
        tickets.staff(ticket, "Fixed in the latest release.", "INFORMATION_PROVIDED");
        page.onBackPressed();
        click(page, R.string.support_ticket_find_show);
        // The ticket is looked up by its id, typed into the first field.
        views(page, EditText.class).get(0).setText(ticket);
        click(page, R.string.support_ticket_management_detail);
        ViewerWait.until("the team's answer", () -> CareViews.shows(page, "Fixed in the latest release."));
        views(page, EditText.class).get(0).setText("Still stops after the update.");
        views(page, CheckBox.class).get(0).setChecked(true);
        click(page, R.string.support_ticket_management_reopen);
        // A receipt whose text ends in Open shows the ticket's status went back to open after the
        // reopen.
        ViewerWait.until("the reopened ticket", () -> CareViews.shows(page, "Receipt ")
                && CareViews.find(page, android.widget.TextView.class, "Receipt ").getText().toString().endsWith("Open"));
    }

    @Test
    public void restrictedOwnerReachesSupportWithAnAuthenticator() throws Exception {
        StubState state = ViewerStubServer.state();
        // The nanoTime suffix keeps the address unique, since the server state outlives a single
        // test.
        StubState.Account frozen = state.createAccount("frozen." + System.nanoTime() + "@viewer.test", ViewerMember.PASSWORD, "Bo");
        // A fixed authenticator secret, enrolled at the server and used again below to compute the
        // current code.
        String secret = "JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI";
        AccountState.of(state).enrollAuthenticator(frozen, secret);
        // Set after the authenticator is enrolled; the test then reaches support through the
        // restricted entry, not a normal sign-in.
        frozen.status = "FROZEN";
        SupportTicketActivity page = open();

        click(page, R.string.support_entry_restricted);
        List<EditText> fields = views(page, EditText.class);
        fields.get(0).setText(frozen.email);
        fields.get(1).setText(ViewerMember.PASSWORD);
        click(page, R.string.support_ticket_management_challenge);
        waitFor(page, R.string.support_ticket_management_proof_ready);
        views(page, EditText.class).get(0).setText(AccountState.totpNow(secret));
        click(page, R.string.support_ticket_management_complete);
        waitFor(page, R.string.support_ticket_management_verified);
        click(page, R.string.support_ticket_management_read);
        waitFor(page, R.string.support_ticket_management_loaded);
        // The create button must be found once the list has loaded.
        assertNotNull(CareViews.find(page, android.widget.Button.class, page.getString(R.string.support_ticket_management_create)));
    }

    private static SupportTicketActivity open() {
        // open is called from this plain activity; the intent it starts is read back from the
        // application's shadow and used to build the real page.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SupportTicketActivity.open(from);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<SupportTicketActivity> controller =
                Robolectric.buildActivity(SupportTicketActivity.class, intent).setup();
        return CareViews.focused(controller);
    }

    private static void click(Activity page, int label) {
        CareViews.click(page, page.getString(label));
    }

    private static void waitFor(Activity page, int text) {
        ViewerWait.until(page.getString(text), () -> CareViews.shows(page, page.getString(text)));
    }

    /**
     * Collects depth-first in pre-order, so index 0 is the first such view in layout order; hidden
     * views are included as well.
     */
    private static <T extends View> List<T> views(Activity page, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(page.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // A ViewGroup that is itself of the type is added before its children.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    private static byte[] png() throws Exception {
        // An 8 by 6 RGB image written as PNG; the test only compares these bytes as they are, so
        // it does not depend on how the encoder lays them out.
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xb92157);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
