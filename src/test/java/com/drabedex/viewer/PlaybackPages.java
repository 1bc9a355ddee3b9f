package com.drabedex.viewer;

import com.drabedex.viewer.playback.ViewerProgressCoordinator;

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
}
