package com.drabedex.viewer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import com.drabedex.viewer.playback.ViewerProgressCoordinator;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.android.controller.ActivityController;

/**
 * The playback tests leave the device as a user leaving the players does: each player page is
 * closed and its final progress save has settled before the next test's device starts (a save
 * still running then would act on that run's session store).
 */
public final class PlaybackPages {
    private PlaybackPages() {}

    public static void close(ActivityController<?>... pages) {
        for (ActivityController<?> page : pages) {
            if (!page.get().isDestroyed()) page.pause().stop().destroy();
        }
        ViewerWait.until("the players' final progress saved", () -> !ViewerProgressCoordinator.finalPending());
    }

    /** The ids of the buttons the player page shows with no word or nothing to do on a click. */
    public static List<String> blankButtons(Activity page) {
        List<String> blank = new ArrayList<>();
        collectBlank(page.findViewById(R.id.native_playback_controls), blank);
        collectBlank(page.findViewById(R.id.native_playback_rail), blank);
        return blank;
    }

    private static void collectBlank(View view, List<String> blank) {
        if (view instanceof Button && view.isShown() && (((Button) view).getText().toString().trim().isEmpty()
                || !view.hasOnClickListeners())) {
            blank.add(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectBlank(((ViewGroup) view).getChildAt(i), blank);
        }
    }

    /** Where the progress bar's thumb stands, in milliseconds of an episode of this duration. */
    public static long thumbMs(Activity page, long durationMs) {
        SeekBar bar = page.findViewById(R.id.native_playback_progress);
        return bar.getProgress() * durationMs / bar.getMax();
    }
}
