/*
 * Robolectric tests of the playback settings and quality pages. The first test saves speed 1.5×,
 * auto-play off and data saver, each time waiting until the control is selected and enabled again,
 * then starts the player and checks 1.5× speed with one selected video track 360 high. Robolectric
 * does not launch started activities, so the quality page is built from the recorded intent while
 * the settings controller is paused and stopped, and settings is restarted afterwards as on
 * return. The second test pauses and resumes the quality page during a save and checks that back
 * still finishes it.
 */
package com.drabedex.viewer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.ui.PlayerView;

import com.drabedex.viewer.MoneyViews;
import com.drabedex.viewer.PlaybackPages;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerMember;
import com.drabedex.viewer.ViewerTestRunner;
import com.drabedex.viewer.ViewerWait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * In the playback settings the viewer picks 1.5× speed, turns auto-play off and chooses
 * data saver quality; the player then plays at 1.5× on the lowest rung (640x360, 0.8 Mbit/s).
 */
@RunWith(ViewerTestRunner.class)
public final class PlaybackSettingsTest {
    @Test
    public void speedAutoPlayAndQualityChosenInSettingsReachThePlayer() throws Exception {
        ViewerMember.signIn("Ann");
        ActivityController<PlaybackSettingsActivity> opened = Robolectric.buildActivity(PlaybackSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlaybackSettingsActivity.class)).setup();
        PlaybackSettingsActivity settings = opened.get();
        View page = settings.getWindow().getDecorView();
        // The 1.5× option stays disabled until the saved settings are read, so the click waits for
        // it.
        ViewerWait.until("the settings read", () -> MoneyViews.find(page, TextView.class, "1.5×").isEnabled());
        TextView faster = MoneyViews.find(page, TextView.class, "1.5×");
        faster.performClick();
        // Selected and enabled again together show that the save finished and took.
        ViewerWait.until("1.5× saved", () -> faster.isSelected() && faster.isEnabled());
        // The first Switch found depth-first on the page is taken as the auto-play toggle.
        Switch autoPlay = find(page, Switch.class);
        autoPlay.performClick();
        ViewerWait.until("auto-play off saved",
                () -> MoneyViews.find(page, TextView.class, settings.getString(R.string.playback_settings_auto_off)) != null
                        && autoPlay.isEnabled());

        ((View) MoneyViews.find(page, TextView.class, settings.getString(R.string.playback_settings_quality)).getParent().getParent())
                .performClick();
        // The quality page is only recorded as a started intent, and that intent is used to build
        // it below.
        Intent toQuality = shadowOf(settings).getNextStartedActivity();
        // Settings is paused and stopped as when another page covers it.
        opened.pause().stop();
        ActivityController<PlaybackQualityActivity> qualityPage = Robolectric.buildActivity(PlaybackQualityActivity.class, toQuality).setup();
        View choices = qualityPage.get().getWindow().getDecorView();
        // As with the quality entry, the click goes to the view two levels above the data saver
        // text.
        View saver = (View) MoneyViews.find(choices, TextView.class, settings.getString(R.string.quality_saver)).getParent().getParent();
        ViewerWait.until("the qualities read", saver::isEnabled);
        saver.performClick();
        ViewerWait.until("data saver saved", () -> saver.isSelected() && saver.isEnabled());
        // Back, then tearing down the controller, closes the quality page; restart and resume
        // bring settings to the front, where the data saver summary must then show.
        qualityPage.get().onBackPressed();
        qualityPage.pause().stop().destroy();
        opened.restart().resume();
        ViewerWait.until("data saver shown in the settings",
                () -> MoneyViews.find(page, TextView.class, settings.getString(R.string.quality_saver)) != null);

        // This open call passes only drama, episode, market and language, so speed and quality
        // must come from the saved settings.
        ActivityController<NativePlaybackActivity> opening = Robolectric.buildActivity(NativePlaybackActivity.class,
                MoneyViews.opened(parent -> NativePlaybackActivity.open(parent, "dr_us_last_exit", "dr_us_last_exit_e001",
                        "US", "en-US"))).setup();
        NativePlaybackActivity player = opening.get();
        PlayerView video = player.findViewById(R.id.native_playback_video);
        ViewerWait.until("playing", () -> video.getPlayer() != null && video.getPlayer().isPlaying());
        Player playing = video.getPlayer();
        // A delta of 0 demands exactly 1.5, which a float holds exactly.
        assertEquals(1.5f, playing.getPlaybackParameters().speed, 0f);
        int selected = 0;
        for (Tracks.Group group : playing.getCurrentTracks().getGroups()) {
            for (int track = 0; track < group.length; track++) {
                // Only selected tracks of video groups count; audio and text groups are skipped.
                if (group.getType() != C.TRACK_TYPE_VIDEO || !group.isTrackSelected(track)) continue;
                // Each selected video track must be 360 high, the data saver rung.
                assertEquals(360, group.getTrackFormat(track).height);
                selected++;
            }
        }
        // Exactly one video track must be selected.
        assertEquals(1, selected);
        PlaybackPages.close(opening, opened);
    }

    /** A quality save still on its way when the page pauses and resumes leaves back working. */
    @Test
    public void qualityPageClosesAfterPauseAndResumeDuringASave() {
        // Built without an intent, unlike the quality page in the first test.
        ActivityController<PlaybackQualityActivity> page = Robolectric.buildActivity(PlaybackQualityActivity.class).setup();
        PlaybackQualityActivity quality = page.get();
        View high = (View) MoneyViews.find(quality.getWindow().getDecorView(), TextView.class,
                quality.getString(R.string.quality_high)).getParent().getParent();
        ViewerWait.until("the qualities read", high::isEnabled);
        high.performClick();
        // The pause and resume come while the save started by the click is still pending.
        page.pause().resume();
        // After resume the qualities are read again, and back must still finish the page.
        ViewerWait.until("the qualities read again", high::isEnabled);
        quality.onBackPressed();
        assertTrue(quality.isFinishing());
        page.pause().stop().destroy();
    }

    /**
     * Depth-first search that returns the root itself if it matches, else the first match among
     * its children in order, or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
