/*
 * Follows a guest from a free episode to a signed-in member who resumes at the same point.
 * playingGuest answers the age question and waits for playback. The guest then signs in from the
 * player's settings, imports the guest activity on the merge page and returns to the player, which
 * hands the episode to the member player. Each screen is built from the intent the previous one
 * started, and every result is passed back by hand with receiveResult while the guest page is
 * stopped and restarted around it. The positions reported to the stub server tie the steps
 * together: at least 5 s is needed before sign-in, and the member must resume within 5 s after the
 * imported point.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import androidx.media3.ui.PlayerView;

import com.drabedex.viewer.MoneyViews;
import com.drabedex.viewer.PlaybackPages;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.GuestState;
import com.drabedex.viewer.stub.server.PlaybackState;
import com.drabedex.viewer.stub.server.StubState;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new guest opens a free episode, confirms the age in the player and watches; signs in
 * from the player, imports the guest's activity (the watched position goes to the account), and
 * the member player takes over the episode.
 */
@RunWith(ViewerTestRunner.class)
public final class GuestPlaybackTest {
    /**
     * A free episode, so a guest can watch it without paying.
     */
    private static final String EPISODE = "dr_us_second_spring_e002";

    @Test
    public void guestWatchesSignsInFromThePlayerAndKeepsTheProgress() throws Exception {
        GuestState guests = ViewerStubServer.state().guests;
        Set<GuestState.Guest> before = new HashSet<>(guests.guests());
        ActivityController<GuestIdentityPlaybackActivity> guestPage = playingGuest();
        GuestIdentityPlaybackActivity guest = guestPage.get();
        PlayerView video = guest.findViewById(R.id.native_playback_video);
        PlaybackState playback = PlaybackState.of(ViewerStubServer.state());
        List<GuestState.Guest> started = guests.guests();
        started.removeAll(before);
        assertEquals(1, started.size());
        // The guest created by this run is the only one missing from the snapshot; its id keys the
        // server's watch points.
        String guestId = started.get(0).guestId;
        // The server's own record must reach 5000 ms, so the import has real progress to carry.
        ViewerWait.until("5 s watched, as the server has it", () -> playback.point(guestId, EPISODE) != null
                && playback.point(guestId, EPISODE).positionMs >= 5_000);
        // No button in the guest player may be blank.
        assertEquals(List.of(), PlaybackPages.blankButtons(guest));

        guest.findViewById(R.id.native_playback_settings).performClick();
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(actions).clickOnItem(item(actions, guest.getString(R.string.guest_identity_login)));
        // The settings list offers sign-in, which opens a choice where email sign-in is picked.
        MoneyViews.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), guest.getString(R.string.guest_sign_in_email));
        // next() drains the sign-in start from both started-activity queues.
        Intent toLogin = next(guest);
        guestPage.pause().stop();
        StubState.Account mia = AccountScreens.account("Mia");
        NativeEmailLoginActivity login = Robolectric.buildActivity(NativeEmailLoginActivity.class, toLogin).setup().get();
        ViewerWait.until("the sign-in form", () -> login.findViewById(R.id.native_auth_submit).isEnabled());
        ((EditText) login.findViewById(R.id.native_auth_email)).setText(mia.email);
        ((EditText) login.findViewById(R.id.native_auth_password)).setText(AccountScreens.PASSWORD);
        login.findViewById(R.id.native_auth_submit).performClick();
        ViewerWait.until("signed in", login::isFinishing);
        // The login page's result goes back to the guest player, which can then act on the sign-in
        // when restarted.
        shadowOf(guest).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        guestPage.restart().resume();

        // peek leaves the start queued so next() can take it.
        ViewerWait.until("the import offered", () -> shadowOf(guest).peekNextStartedActivity() != null);
        Intent toImport = next(guest);
        guestPage.pause().stop();
        GuestIdentityMergeActivity merge = Robolectric.buildActivity(GuestIdentityMergeActivity.class, toImport).setup().get();
        String importLabel = merge.getString(R.string.guest_identity_merge_confirm);
        ViewerWait.until("the import offer", () -> MoneyViews.offers(merge.getWindow().getDecorView(), importLabel));
        MoneyViews.click(merge.getWindow().getDecorView(), importLabel);
        String back = merge.getString(R.string.ep11_playback_back_to_episode);
        ViewerWait.until("the import done", () -> MoneyViews.offers(merge.getWindow().getDecorView(), back));
        // Read from the account, so a position of at least 5000 ms shows the guest's point moved
        // across.
        long imported = playback.point(mia.userId, EPISODE).positionMs;
        assertTrue(imported >= 5_000);
        MoneyViews.click(merge.getWindow().getDecorView(), back);
        // Back-to-episode ends the merge page; its result lets the guest player hand over to the
        // member player.
        shadowOf(guest).receiveResult(toImport, shadowOf(merge).getResultCode(), shadowOf(merge).getResultIntent());
        guestPage.restart().resume();

        ViewerWait.until("the member player", () -> shadowOf(guest).peekNextStartedActivity() != null);
        Intent toMember = shadowOf(guest).getNextStartedActivity();
        // The member player must get the same episode.
        assertEquals(EPISODE, toMember.getStringExtra("native.episode"));
        ActivityController<NativePlaybackActivity> memberPage = Robolectric.buildActivity(NativePlaybackActivity.class, toMember).setup();
        NativePlaybackActivity member = memberPage.get();
        PlayerView memberVideo = member.findViewById(R.id.native_playback_video);
        ViewerWait.until("the member playing", () -> memberVideo.getPlayer() != null && memberVideo.getPlayer().isPlaying());
        // One active playback for Mia, the member player's session.
        assertEquals(1, playback.active(mia.userId).size());
        long resumed = memberVideo.getPlayer().getCurrentPosition(), duration = playback.active(mia.userId).get(0).episode.durationMs;
        // Resumes no earlier than the imported point and less than 5 s after it: an import of 5200
        // ms allows 5200 to 10199 ms.
        assertTrue("resumed at " + resumed + ", imported " + imported, resumed >= imported && resumed < imported + 5_000);
        // The seek bar's thumb, converted to ms against the episode's duration, must be within 2 s
        // of the player's position.
        ViewerWait.until("the bar where the time says", () -> Math.abs(PlaybackPages.thumbMs(member, duration)
                - memberVideo.getPlayer().getCurrentPosition()) < 2_000);
        assertEquals(List.of(), PlaybackPages.blankButtons(member));
        PlaybackPages.close(memberPage, guestPage);
    }

    /** Auto-next, turned off just as the player pauses and resumes, can be turned on again. */
    @Test
    public void autoNextTurnsOnAgainAfterPauseAndResume() throws Exception {
        ActivityController<GuestIdentityPlaybackActivity> guestPage = playingGuest();
        GuestIdentityPlaybackActivity guest = guestPage.get();
        PlayerView video = guest.findViewById(R.id.native_playback_video);
        String autoNext = guest.getString(R.string.native_playback_auto_next);
        guest.findViewById(R.id.native_playback_settings).performClick();
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item labelled ON reflects the current state; clicking it turns auto-next off, and
        // the pause and resume follow at once.
        shadowOf(actions).clickOnItem(item(actions, autoNext + " · ON"));
        guestPage.pause().resume();
        ViewerWait.until("the guest playing again", () -> video.getPlayer() != null && video.getPlayer().isPlaying());
        guest.findViewById(R.id.native_playback_settings).performClick();
        actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item now reads OFF, confirming the switch held across the pause; clicking it turns
        // it on again.
        shadowOf(actions).clickOnItem(item(actions, autoNext + " · OFF"));
        guest.findViewById(R.id.native_playback_settings).performClick();
        actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // item() throws unless the ON label is present, so this lookup is the check.
        item(actions, autoNext + " · ON");
        actions.dismiss();
        PlaybackPages.close(guestPage);
    }

    /** A guest who confirmed the age question and is watching the episode. */
    private static ActivityController<GuestIdentityPlaybackActivity> playingGuest() {
        ActivityController<GuestIdentityPlaybackActivity> guestPage = Robolectric.buildActivity(
                GuestIdentityPlaybackActivity.class, MoneyViews.opened(parent -> NativePlaybackActivity.open(parent,
                        "dr_us_second_spring", EPISODE, "US", "en-US", "Second Spring", 2, null))).setup();
        // The age question is the first AlertDialog; its positive button confirms the age.
        ViewerWait.until("the age question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlayerView video = guestPage.get().findViewById(R.id.native_playback_video);
        // Callers may rely on the guest player already playing when this returns.
        ViewerWait.until("the guest playing", () -> video.getPlayer() != null && video.getPlayer().isPlaying());
        return guestPage;
    }

    /** The place of this word in a list dialog. */
    private static int item(AlertDialog list, String word) {
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
            // Items are compared by their String value, so the label must match exactly, including
            // the " · ON" or " · OFF" suffix.
            if (word.equals(String.valueOf(list.getListView().getAdapter().getItem(i)))) return i;
        }
        throw new AssertionError("No item " + word);
    }

    /** The screen the page started for a result. */
    private static Intent next(Activity page) {
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        // A start for a result is also recorded as a plain start; taking it here keeps
        // peekNextStartedActivity from seeing the same start later.
        shadowOf(page).getNextStartedActivity();
        return intent;
    }
}
