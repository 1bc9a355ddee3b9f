/*
 * Robolectric test of a signed-in member's native playback against the stub server, driven through
 * the page's buttons and dialogs. The playing helper needs both the player and the status text to
 * agree, selected looks for a selected track by format ID, and status reads the status text.
 * Progress and the active episode are read from the stub's PlaybackState and polled with
 * ViewerWait, since heartbeats and episode switches reach the server later.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.media3.common.Tracks;
import androidx.media3.ui.PlayerView;

import com.drabedex.viewer.MoneyViews;
import com.drabedex.viewer.PlaybackPages;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.stub.server.PlaybackState;
import com.drabedex.viewer.stub.server.ViewerStubServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A member plays a free episode on a protected window, pauses and plays on, picks the
 * Spanish dub and subtitles, its position reaches the server with the heartbeat, "next" plays the following episode and the episode list
 * plays the one chosen.
 */
@RunWith(ViewerTestRunner.class)
public final class MemberPlaybackTest {
    /**
     * Episode 1 of Midnight Contract, used both to open the player and to look up the saved
     * position.
     */
    private static final String FIRST = "dr_us_midnight_contract_e001";

    @Test
    public void memberPlaysPausesSavesProgressAndGoesToTheNextEpisode() throws Exception {
        ViewerMember ann = ViewerMember.signIn("Ann");
        // The page is built from the intent that NativePlaybackActivity.open produces for a
        // parent, as MoneyViews.opened captures it.
        ActivityController<NativePlaybackActivity> player = Robolectric.buildActivity(NativePlaybackActivity.class,
                MoneyViews.opened(parent -> NativePlaybackActivity.open(parent, "dr_us_midnight_contract", FIRST,
                        "US", "en-US", "Midnight Contract", 1, null))).setup();
        NativePlaybackActivity page = player.get();
        PlayerView video = page.findViewById(R.id.native_playback_video);
        ViewerWait.until("the first episode playing", () -> playing(page, video));
        // The window counts as protected when FLAG_SECURE is set in its attributes.
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(List.of(), PlaybackPages.blankButtons(page));

        // The same button toggles: the first click pauses and sets the paused status at once, the
        // second resumes.
        page.findViewById(R.id.native_playback_pause).performClick();
        assertEquals(page.getString(R.string.native_playback_paused), status(page));
        page.findViewById(R.id.native_playback_pause).performClick();
        ViewerWait.until("playing again", () -> playing(page, video));

        page.findViewById(R.id.native_playback_tracks).performClick();
        // Item 1 is the second entry of the tracks dialog, and the wait below expects it to select
        // the Spanish dub with format ID aud:audio-00000.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ViewerWait.until("the Spanish dub playing", () -> selected(video, "aud:audio-00000"));
        page.findViewById(R.id.native_playback_subtitles).performClick();
        // The subtitles dialog is picked the same way, at item 1, and must select
        // subs:subtitle-00000.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ViewerWait.until("Spanish subtitles shown", () -> selected(video, "subs:subtitle-00000"));

        PlaybackState playback = PlaybackState.of(ViewerStubServer.state());
        // The position is polled until a point for this member and episode exists with positionMs
        // past zero, which only a heartbeat supplies.
        ViewerWait.until("a heartbeat's position saved", () -> {
            PlaybackState.Point point = playback.point(ann.account.userId, FIRST);
            return point != null && point.positionMs > 0;
        });

        page.findViewById(R.id.native_playback_next).performClick();
        // Playing alone is not enough after next, since episode 1 also played; the server's active
        // plays must include e002.
        ViewerWait.until("episode 2 playing", () -> playing(page, video)
                && playback.active(ann.account.userId).stream().anyMatch(
                        play -> play.episode.episodeId.equals("dr_us_midnight_contract_e002")));

        page.findViewById(R.id.native_playback_episodes).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Adapter position 2 is the third entry, whose label must start with the episode string
        // for 3.
        assertTrue(String.valueOf(list.getListView().getAdapter().getItem(2))
                .startsWith(page.getString(R.string.native_playback_episode, "3")));
        shadowOf(list).clickOnItem(2);
        ViewerWait.until("episode 3 chosen from the list, playing", () -> playing(page, video)
                && playback.active(ann.account.userId).stream().anyMatch(
                        play -> play.episode.episodeId.equals("dr_us_midnight_contract_e003")));
        PlaybackPages.close(player);
    }

    /**
     * Both must hold: the player reports playing, and the page's status text equals the playing
     * string.
     */
    private static boolean playing(NativePlaybackActivity page, PlayerView video) {
        return video.getPlayer() != null && video.getPlayer().isPlaying()
                && page.getString(R.string.native_playback_playing).equals(status(page));
    }

    /** Whether the player plays the track of this format ID (a dub, a subtitle). */
    private static boolean selected(PlayerView video, String formatId) {
        // Walks every track of every current group and returns true only when a track has exactly
        // this format ID and is selected.
        for (Tracks.Group group : video.getPlayer().getCurrentTracks().getGroups()) {
            for (int track = 0; track < group.length; track++) {
                if (formatId.equals(group.getTrackFormat(track).id) && group.isTrackSelected(track)) return true;
            }
        }
        return false;
    }

    /**
     * Status text as shown, compared with the playing and paused strings.
     */
    private static String status(NativePlaybackActivity page) {
        return ((TextView) page.findViewById(R.id.native_playback_status)).getText().toString();
    }
}
