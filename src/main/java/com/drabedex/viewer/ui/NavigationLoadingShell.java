/*
 * Builds a view tree in code with no layout file except the inflated tab bar. A full-screen root
 * holds a padded vertical column made of the title and three rounded bars, with the tab bar pinned
 * at the bottom when a tab index is given. The shorter create overloads pass a null tab callback
 * and the activity's own resources. Every size is given in dp and converted with the activity's
 * display density. An insets listener then pushes the column below the status bar or display
 * cutout.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.viewer.R;

import java.util.function.IntConsumer;

/** Builds a placeholder page with a title, skeleton bars and an optional tab
 * bar, shown while a page loads. */
final class NavigationLoadingShell {
  private NavigationLoadingShell() {}

  static View create(
      Activity activity,
      CharSequence title,
      int selectedTab) {
    return create(activity, title, selectedTab, null);
  }

  static View create(
      Activity activity,
      CharSequence title,
      int selectedTab,
      IntConsumer onTab) {
    return create(activity, title, selectedTab, onTab,
        activity.getResources());
  }

  static View create(
      Activity activity,
      CharSequence title,
      int selectedTab,
      IntConsumer onTab,
      Resources pageResources) {
    final FrameLayout root = new FrameLayout(activity);
    root.setBackgroundColor(0xFFF7F6FA);
    // A clickable root consumes touches that land on it. Only the root is exposed to
    // accessibility, announced with the title, while the column below hides its contents.
    root.setClickable(true);
    root.setFocusable(false);
    root.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    root.setContentDescription(title);

    final LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    body.setPadding(dp(activity, 24), dp(activity, 56),
        dp(activity, 24), 0);
    root.addView(body, new FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    final TextView heading = new TextView(activity);
    heading.setText(title);
    heading.setTextSize(26);
    heading.setTextColor(0xFF281D31);
    heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    body.addView(heading);

    // Each bar takes a top margin and a height in dp plus a fill colour; the first bar is 22dp
    // below the heading and 56dp tall.
    addBar(activity, body, 22, 56, 0xFFEDE7F2);
    addBar(activity, body, 24, 170, 0xFFFFFFFF);
    addBar(activity, body, 24, 110, 0xFFFFFFFF);
    // A negative selectedTab leaves out the tab bar entirely.
    if (selectedTab >= 0) {
      final LinearLayout navigation = (LinearLayout)
          activity.getLayoutInflater().inflate(
              R.layout.viewer_tab_bar, root, false);
      // Without a tab callback the tab bar is hidden from accessibility, since it cannot act.
      navigation.setImportantForAccessibility(onTab == null
          ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
          : View.IMPORTANT_FOR_ACCESSIBILITY_YES);
      ViewerTabBar.bind(navigation, pageResources, selectedTab, onTab);
      root.addView(navigation, new FrameLayout.LayoutParams(
          LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
          Gravity.BOTTOM));
    }
    // The top padding is max(56dp, 16dp + inset). At density 2, an 48px inset gives max(112, 80) =
    // 112px, and a 100px inset gives 132px.
    body.setOnApplyWindowInsetsListener((view, insets) -> {
      final int top = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? insets.getInsets(
              WindowInsets.Type.statusBars()
                  | WindowInsets.Type.displayCutout()).top
          : insets.getSystemWindowInsetTop();
      body.setPadding(dp(activity, 24),
          Math.max(dp(activity, 56), dp(activity, 16) + top),
          dp(activity, 24), 0);
      return insets;
    });
    // Asks for insets to be dispatched so the listener runs once the view is attached.
    root.requestApplyInsets();
    return root;
  }

  private static void addBar(
      Activity activity,
      LinearLayout body,
      int topMargin,
      int height,
      int color) {
    final View bar = new View(activity);
    final GradientDrawable shape = new GradientDrawable();
    shape.setColor(color);
    shape.setCornerRadius(dp(activity, 14));
    bar.setBackground(shape);
    final LinearLayout.LayoutParams parameters =
        new LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, dp(activity, height));
    parameters.topMargin = dp(activity, topMargin);
    body.addView(bar, parameters);
  }

  private static int dp(Activity activity, int value) {
    final float density =
        activity.getResources().getDisplayMetrics().density;
    // Rounds to the nearest pixel, so 14dp at density 2.625 is 36.75 and becomes 37px.
    return Math.round(value * density);
  }
}
