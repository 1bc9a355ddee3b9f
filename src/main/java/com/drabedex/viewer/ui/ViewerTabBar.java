/*
 * Sets up a bottom tab bar of five items and highlights one of them. bind sets each item's label
 * text, accessibility description, touch target and click routing, and then calls select. Each
 * item is a LinearLayout whose child 0 is an indicator, child 1 is selected together with the
 * item, and child 2 is the label. select can be called again by itself to move the highlight
 * without rebinding the listeners.
 */
package com.drabedex.viewer.ui;

import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.viewer.R;

import java.util.function.IntConsumer;

final class ViewerTabBar {
    static final int[] LABELS = {
            R.string.home_tab_label,
            R.string.discover_tab_label,
            R.string.rewards_tab_label,
            R.string.library_tab_label,
            R.string.me_tab_label
    };

    private ViewerTabBar() {
    }

    /**
     * The bar must hold at least five item children at the indices that match LABELS. A null
     * callback clears the listeners and disables every item.
     */
    static void bind(LinearLayout bar, Resources resources, int selected, IntConsumer callback) {
        AccessibleBottomBar.format(bar);
        ViewerUi.applyTypography(bar);
        for (int i = 0; i < LABELS.length; i++) {
            // The lambda needs a fixed copy of the index, because i keeps changing as the loop
            // runs.
            final int tab = i;
            LinearLayout item = (LinearLayout) bar.getChildAt(i);
            String label = resources.getString(LABELS[i]);
            ((TextView) item.getChildAt(2)).setText(label);
            item.setContentDescription(label);
            ViewerUi.navigationItem(item);
            item.setOnClickListener(callback == null ? null : view -> callback.accept(tab));
            item.setEnabled(callback != null);
        }
        select(bar, selected);
    }

    /**
     * Any value outside 0 to 4, such as -1, leaves every tab muted.
     */
    static void select(LinearLayout bar, int selected) {
        for (int i = 0; i < LABELS.length; i++) {
            LinearLayout item = (LinearLayout) bar.getChildAt(i);
            boolean active = i == selected;
            int color = bar.getContext().getColor(active ? R.color.viewer_action : R.color.home_nav_muted);
            item.setSelected(active);
            // INVISIBLE keeps the indicator's space, so the items do not shift when the selection
            // changes.
            item.getChildAt(0).setVisibility(active ? View.VISIBLE : View.INVISIBLE);
            item.getChildAt(1).setSelected(active);
            ((TextView) item.getChildAt(2)).setTextColor(color);
        }
    }
}
