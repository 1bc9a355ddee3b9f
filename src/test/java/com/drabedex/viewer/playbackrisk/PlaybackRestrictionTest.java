/*
 * Drives a playback session against the stub server through the concurrent-device path. Ann first
 * authorizes two episodes through a standalone ViewerPlaybackClient. NativePlaybackActivity then
 * plays a third, which makes three active sessions at the server. The settings menu opens a dialog
 * holding a PlaybackRiskPanel, which is found by walking the dialog's view tree and whose window
 * is forced visible. The panel's buttons then read the block, end this session and check again,
 * and each step is awaited through the panel's status text. One PlaybackState handle reads the
 * live stub state, so its active() call reflects each later change.
 */
package com.drabedex.viewer.playbackrisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.MoneyViews;
import com.drabedex.viewer.PlaybackPages;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;
import com.drabedex.viewer.data.ViewerPlaybackClient;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.stub.server.PlaybackState;
import com.drabedex.viewer.stub.server.ViewerStubServer;
import com.drabedex.viewer.ui.NativePlaybackActivity;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A member already watching on two other devices plays here too; the player's
 * restriction panel reads the concurrent-device limit, ends this playback session at the server,
 * and the next check finds no block.
 */
@RunWith(ViewerTestRunner.class)
public final class PlaybackRestrictionTest {
    @Test
    public void concurrencyLimitReadThenThisSessionEnded() throws Exception {
        ViewerMember ann = ViewerMember.signIn("Ann");
        // Each iteration opens and closes its own client; the authorization outlives the close, as
        // the later count of three shows.
        for (String episode : new String[] {"dr_us_last_exit_e001", "dr_us_last_exit_e002"}) {
            // The client takes its session from the app's AndroidSessionStore, so both
            // authorizations count against Ann.
            try (ViewerPlaybackClient otherDevice = new ViewerPlaybackClient(BuildConfig.CATALOG_API_BASE_URL,
                    new AndroidSessionStore(RuntimeEnvironment.getApplication()).favoriteSessionProvider())) {
                // The last argument is "PSK-" plus a fresh UUID with its dashes removed (32 hex
                // characters), so no two authorizations share it.
                otherDevice.authorize(episode, "HLS_AES_128", "PSK-" + UUID.randomUUID().toString().replace("-", ""));
            }
        }
        // MoneyViews.opened supplies the launch intent built by NativePlaybackActivity.open, and
        // setup() runs the activity through resume so playback can start.
        ActivityController<NativePlaybackActivity> player = Robolectric.buildActivity(NativePlaybackActivity.class,
                MoneyViews.opened(parent -> NativePlaybackActivity.open(parent, "dr_us_midnight_contract",
                        "dr_us_midnight_contract_e001", "US", "en-US"))).setup();
        NativePlaybackActivity page = player.get();
        PlayerView video = page.findViewById(R.id.native_playback_video);
        // Waiting for actual playback ensures the third authorization is in place before the
        // server count is read.
        ViewerWait.until("playing", () -> video.getPlayer() != null && video.getPlayer().isPlaying());
        PlaybackState playback = PlaybackState.of(ViewerStubServer.state());
        // The two other devices plus this player make three.
        assertEquals(3, playback.active(ann.account.userId).size());

        page.findViewById(R.id.native_playback_settings).performClick();
        // The fourth settings item (index 3) opens the risk panel, so reordering the settings list
        // would open something else here.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        PlaybackRiskPanel panel = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Robolectric leaves a dialog's window without app visibility; the panel acts only on a
        // visible window, as the window manager reports it on a device.
        ViewerWait.until("the panel attached", () -> panel.getViewRootImpl() != null);
        // Reflection is needed because dispatchAppVisibility is not public API; passing true marks
        // the window as visible to the app.
        ReflectionHelpers.callInstanceMethod(panel.getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ViewerWait.until("the panel's window visible", () -> panel.getWindowVisibility() == View.VISIBLE);
        // The status view is located by its first text, words(0), and the later waits follow that
        // same view as the panel rewrites it.
        TextView status = MoneyViews.find(panel, TextView.class, PlaybackRiskPanel.words(0, "en-US"));
        MoneyViews.click(panel, PlaybackRiskPanel.words(1, "en-US"));
        // words(1) reads the block, and words(5) is the text for the concurrent-device limit.
        ViewerWait.until("the concurrent-device limit", () -> status.getText().toString().equals(PlaybackRiskPanel.words(5, "en-US")));

        MoneyViews.click(panel, PlaybackRiskPanel.words(8, "en-US"));
        // words(8) ends this playback session, and words(10) confirms the end.
        ViewerWait.until("this session ended", () -> status.getText().toString().equals(PlaybackRiskPanel.words(10, "en-US")));
        // Only the two other devices' sessions remain, and none of them is for the episode this
        // player opened.
        assertEquals(2, playback.active(ann.account.userId).size());
        assertTrue(playback.active(ann.account.userId).stream()
                .noneMatch(play -> play.episode.episodeId.equals("dr_us_midnight_contract_e001")));
        // The player's own status now asks for a new grant.
        assertEquals(page.getString(R.string.native_playback_grant_required),
                ((TextView) page.findViewById(R.id.native_playback_status)).getText().toString());

        // Reading again yields words(6), no block, now that this session is gone.
        MoneyViews.click(panel, PlaybackRiskPanel.words(1, "en-US"));
        ViewerWait.until("no block now", () -> status.getText().toString().equals(PlaybackRiskPanel.words(6, "en-US")));
        PlaybackPages.close(player);
    }

    /**
     * Searches depth-first in child order and returns the first PlaybackRiskPanel, or null when
     * the tree has none, in which case the first use of the panel throws NullPointerException.
     */
    private static PlaybackRiskPanel find(View root) {
        if (root instanceof PlaybackRiskPanel) return (PlaybackRiskPanel) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                PlaybackRiskPanel found = find(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
