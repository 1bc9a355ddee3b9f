/*
 * Turns single-finger vertical swipes and accessibility scroll actions over the feed media into
 * navigate calls, with 1 for forward and -1 for backward, and turns taps into clicks.
 * onInterceptTouchEvent watches the stream without taking it until a move qualifies as a drag,
 * after which the rest of the gesture comes to onTouchEvent. Both paths share the start point and
 * the tracking, dragging and childScroll flags through begin, move and reset. A gesture that
 * starts on an interactive child never becomes a drag.
 */
package com.drabedex.viewer.recommendationworkspace;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;

import androidx.core.widget.NestedScrollView;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

final class RecommendationFeedMedia extends FrameLayout {
    private final IntConsumer navigate;
    /**
     * Checked on each accessibility query and action, so scroll support appears and disappears
     * with it.
     */
    private final BooleanSupplier available;
    private float x;
    private float y;
    private boolean tracking;
    private boolean dragging;
    private boolean childScroll;

    RecommendationFeedMedia(Context context, IntConsumer navigate,
                            BooleanSupplier available) {
        super(context);
        this.navigate = navigate;
        this.available = available;
        setFocusable(true);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(
            android.view.accessibility.AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        if (available.getAsBoolean()) {
            info.setScrollable(true);
            info.addAction(android.view.accessibility.AccessibilityNodeInfo
                .AccessibilityAction.ACTION_SCROLL_FORWARD);
            info.addAction(android.view.accessibility.AccessibilityNodeInfo
                .AccessibilityAction.ACTION_SCROLL_BACKWARD);
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (available.getAsBoolean() && (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
            navigate.accept(action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1);
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    private void begin(MotionEvent event) {
        x = event.getX();
        y = event.getY();
        tracking = true;
        dragging = false;
        // Decided once at touch-down from the start point; later movement cannot turn a child's
        // gesture into feed navigation.
        childScroll = hasInteractiveChildAt(this, x, y);
    }

    private boolean hasInteractiveChildAt(ViewGroup parent, float localX, float localY) {
        // Children are walked from last to first so the one drawn on top is tested first.
        for (int index = parent.getChildCount() - 1; index >= 0; index--) {
            var child = parent.getChildAt(index);
            if (child.getVisibility() != VISIBLE) continue;
            if (localX < child.getLeft() || localX >= child.getRight() ||
                    localY < child.getTop() || localY >= child.getBottom()) continue;
            // Clickable view groups and SurfaceViews do not count, so a tappable container or the
            // video surface under the finger still allows swiping.
            if (child instanceof ScrollView || child instanceof NestedScrollView ||
                    child instanceof Button || child instanceof SeekBar ||
                    (child.isClickable() && !(child instanceof ViewGroup) &&
                        !(child instanceof SurfaceView))) return true;
            if (child instanceof ViewGroup &&
                    hasInteractiveChildAt((ViewGroup) child,
                        localX - child.getLeft() + child.getScrollX(),
                        localY - child.getTop() + child.getScrollY())) return true;
        }
        return false;
    }

    private void reset() {
        tracking = false;
        dragging = false;
    }

    private void move(MotionEvent event) {
        var dy = Math.abs(event.getY() - y);
        var dx = Math.abs(event.getX() - x);
        // Example at density 2: the threshold is 96 px, so dy 100 with dx 60 is a drag (100 > 96
        // and 100 > 90), while dy 100 with dx 70 is not.
        var threshold = 48f * getResources().getDisplayMetrics().density;
        // Only a clearly vertical stroke that did not start on an interactive child
        // becomes a drag.
        if (tracking && !childScroll && dy > threshold && dy > dx * 1.5f) dragging = true;
    }

    /**
     * Intercepts a single-pointer vertical drag; touches that start on interactive
     * children stay with those children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        var action = event.getActionMasked();
        if (event.getPointerCount() != 1 || action == MotionEvent.ACTION_CANCEL) {
            reset();
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            begin(event);
            // Down is recorded but not taken, so children still receive the gesture.
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            move(event);
            return dragging;
        }
        if (action == MotionEvent.ACTION_UP && !dragging) reset();
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        var action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            begin(event);
            // Claiming the down lets this view receive the rest of a gesture that no child
            // consumed.
            return true;
        }
        if (event.getPointerCount() != 1 || action == MotionEvent.ACTION_CANCEL) {
            reset();
            return true;
        }
        // After a reset from a second pointer or a cancel, the remaining events are declined until
        // the next down.
        if (!tracking) return false;
        if (action == MotionEvent.ACTION_MOVE) {
            move(event);
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            var wasDragging = dragging;
            // Lifting the finger higher than where it started counts as a swipe up, which
            // navigates forward with 1.
            var direction = event.getY() < y ? 1 : -1;
            reset();
            if (wasDragging) navigate.accept(direction);
            else performClick();
            return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
