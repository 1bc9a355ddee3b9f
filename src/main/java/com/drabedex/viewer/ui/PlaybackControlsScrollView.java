/*
 * Limits this scroll view's height, when it wraps content under a bounded or exact parent height,
 * to what is left below a visible top bar with id native_playback_top, less an 8dp gap; in every
 * other case it measures like a plain ScrollView.
 */
package com.drabedex.viewer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.drabedex.viewer.R;

public final class PlaybackControlsScrollView extends ScrollView {
  public PlaybackControlsScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onMeasure(int widthSpec, int heightSpec) {
    // When wrapping content, leave room for the visible top bar sharing the same parent.
    if (getLayoutParams() != null && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
        && getParent() instanceof ViewGroup && MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
      ViewGroup parent = (ViewGroup) getParent();
      View top = parent.findViewById(R.id.native_playback_top);
      // findViewById also searches deeper descendants, so the parent check keeps the adjustment to
      // a top bar that is a direct sibling.
      if (top != null && top.getParent() == parent && top.getVisibility() == VISIBLE) {
        int gap = Math.round(8f * getResources().getDisplayMetrics().density);
        // With a 600px spec, a 100px bar and density 2, the gap is 16 and the view may use at most
        // 484px; Math.max stops a negative size.
        int remaining = MeasureSpec.getSize(heightSpec) - top.getMeasuredHeight() - gap;
        heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, remaining), MeasureSpec.AT_MOST);
      }
    }
    super.onMeasure(widthSpec, heightSpec);
  }
}
