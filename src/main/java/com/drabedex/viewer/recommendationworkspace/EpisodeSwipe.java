/*
 * Turns touches on a video view into episode changes or clicks. install attaches the listener,
 * ACTION_DOWN records the start point and arms tracking, and ACTION_UP compares the end point with
 * it. A cancel or a second finger disarms tracking, so the next lift does nothing.
 */
package com.drabedex.viewer.recommendationworkspace;

import android.view.MotionEvent;
import android.view.View;

import java.util.function.IntConsumer;

final class EpisodeSwipe implements View.OnTouchListener {
    private final float threshold;
    private final IntConsumer changeEpisode;
    private float startX;
    private float startY;
    private boolean tracking;

    static void install(View video, IntConsumer changeEpisode) {
        video.setOnTouchListener(new EpisodeSwipe(video, changeEpisode));
    }

    private EpisodeSwipe(View video, IntConsumer changeEpisode) {
        // 48 density-independent pixels converted to screen pixels; at density 2.0 this is 96.
        this.threshold = 48f * video.getResources().getDisplayMetrics().density;
        this.changeEpisode = changeEpisode;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                tracking = true;
                // Returning true for every event consumes the gesture, so the view's own click
                // handling never runs; that is why performClick is called below.
                return true;
            case MotionEvent.ACTION_UP:
                if (!tracking) break;
                tracking = false;
                // With a threshold of 96: moving up 120 and sideways 30 sends +1 (upward means
                // next), moving 10 and 5 clicks, and 100 sideways with 20 down does nothing.
                float deltaX = Math.abs(event.getX() - startX);
                float deltaY = event.getY() - startY;
                // A mostly vertical swipe changes episode; a short touch counts as a click.
                if (Math.abs(deltaY) >= threshold && Math.abs(deltaY) > 1.5f * deltaX) {
                    changeEpisode.accept(deltaY < 0 ? 1 : -1);
                } else if (deltaX < threshold && Math.abs(deltaY) < threshold) {
                    view.performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                tracking = false;
                return true;
            default:
                return true;
        }
        return true;
    }

}
