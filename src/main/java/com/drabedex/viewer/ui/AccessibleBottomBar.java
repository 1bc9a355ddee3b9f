/*
 * Sets balanced line breaking and full hyphenation on every TextView found by walking a view tree.
 * When the system font scale is above 1, it also makes a bar taller and adds the same amount to a
 * scroll view's bottom margin. expand calls format first, so text is reflowed even when no height
 * is added.
 */
package com.drabedex.viewer.ui;

import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Keeps bottom navigation readable at system font scale. */
final class AccessibleBottomBar {
    private AccessibleBottomBar() {}

    static void format(View root) {
        if (root instanceof TextView) {
            TextView text = (TextView) root;
            text.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
            text.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) format(group.getChildAt(i));
        }
    }

    static void expand(View bar, View scroll) {
        format(bar);
        float fontScale = bar.getResources().getConfiguration().fontScale;
        // The extra height is 24 dp for each full step of font scale above 1. For example, scale
        // 1.3 at density 2 gives 0.3 * 24 * 2 = 14.4, rounded to 14 px. A scale of 1 or below
        // gives 0, and the method returns before touching any layout params.
        int extra = Math.round(Math.max(0f, fontScale - 1f) * 24f
                * bar.getResources().getDisplayMetrics().density);
        if (extra == 0) return;
        ViewGroup.LayoutParams barParams = bar.getLayoutParams();
        barParams.height += extra;
        bar.setLayoutParams(barParams);
        ViewGroup.MarginLayoutParams scrollParams =
                (ViewGroup.MarginLayoutParams) scroll.getLayoutParams();
        // Each call adds extra on top of the current height and margin. The cast requires the
        // scroll view's params to be MarginLayoutParams.
        scrollParams.bottomMargin += extra;
        scroll.setLayoutParams(scrollParams);
    }
}
