/*
 * Static helpers that record a view's padding or margins once and install a window-insets
 * listener. On every dispatch, the listener sets the view to those recorded values plus the
 * current insets, so repeated dispatches never accumulate. install and installSystemBars choose
 * between a pre-API-35 path using the deprecated system-window getters and an API 35 path using
 * WindowInsets.Type masks. Each installer ends with requestApplyInsets to force a first pass.
 * installFooterBackdrop instead adds a separate white view whose height follows the navigation bar
 * inset.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * Applies window insets to ordinary Android screens. Before Android 15 the
 * system window insets are added to padding; from Android 15 on, display-cutout
 * and IME insets are included as well.
 */
public final class SafePageInsets {
    private SafePageInsets() {}

    /**
     * On Android 15 and later places an opaque white view at the bottom of the
     * content frame, sized to the navigation bar inset.
     */
    public static void installFooterBackdrop(Activity activity) {
        // Below API 35 nothing is added and no listener is installed.
        if (Build.VERSION.SDK_INT < 35) return;
        FrameLayout content = activity.findViewById(
                android.R.id.content);
        View protection = new View(activity);
        protection.setBackgroundColor(Color.WHITE);
        protection.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 0, Gravity.BOTTOM);
        content.addView(protection, layout);
        protection.setOnApplyWindowInsetsListener((target, insets) -> {
            int bottom = insets.getInsets(
                    WindowInsets.Type.navigationBars()).bottom;
            ViewGroup.LayoutParams values = target.getLayoutParams();
            // Layout params are reassigned only when the height actually changes, which avoids a
            // new layout request on every dispatch.
            if (values.height != bottom) {
                values.height = bottom;
                target.setLayoutParams(values);
            }
            return insets;
        });
        protection.requestApplyInsets();
    }

    /** Adds the current insets to the view's original margins (Android 15+) or padding. */
    public static void install(View root) {
        if (root == null) return;
        if (Build.VERSION.SDK_INT >= 35) {
            installEnforced(root);
        } else {
            installCompat(root);
        }
    }

    /** Adds the system bar insets to the view's original padding. */
    public static void installSystemBars(View root) {
        if (root == null) return;
        if (Build.VERSION.SDK_INT >= 35) {
            installSystemBarsEnforced(root);
        } else {
            installSystemBarsCompat(root);
        }
    }

    @SuppressWarnings("deprecation")
    private static void installCompat(View root) {
        // The starting padding is captured before the listener exists, so each dispatch sets
        // original plus inset instead of adding insets to already padded values.
        final int left = root.getPaddingLeft();
        final int top = root.getPaddingTop();
        final int right = root.getPaddingRight();
        final int bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((target, insets) -> {
            int safeTop = insets.getSystemWindowInsetTop();
            // Takes the larger of the system-window and stable bottom insets. For example, if a
            // hidden navigation bar gives a system-window bottom of 0 and a stable bottom of 48,
            // then 48 is reserved and content does not jump when the bar returns.
            int safeBottom = Math.max(
                    insets.getSystemWindowInsetBottom(),
                    insets.getStableInsetBottom());
            safeBottom = Math.max(safeBottom,
                    insets.getSystemWindowInsetBottom());
            target.setPadding(
                    left + insets.getSystemWindowInsetLeft(),
                    top + safeTop,
                    right + insets.getSystemWindowInsetRight(),
                    bottom + safeBottom);
            return insets;
        });
        root.requestApplyInsets();
    }

    @SuppressWarnings("deprecation")
    private static void installSystemBarsCompat(View root) {
        final int left = root.getPaddingLeft(), top = root.getPaddingTop();
        final int right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        root.setOnApplyWindowInsetsListener((target, insets) -> {
            int safeBottom = Math.max(insets.getSystemWindowInsetBottom(),
                    insets.getStableInsetBottom());
            target.setPadding(
                    left + insets.getSystemWindowInsetLeft(),
                    top + insets.getSystemWindowInsetTop(),
                    right + insets.getSystemWindowInsetRight(),
                    bottom + safeBottom);
            return insets;
        });
        root.requestApplyInsets();
    }

    private static void installSystemBarsEnforced(View root) {
        final int left = root.getPaddingLeft(), top = root.getPaddingTop();
        final int right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        // The IME type is included, so bottom padding grows while a keyboard is shown and content
        // can scroll above it.
        root.setOnApplyWindowInsetsListener((target, wearSafeInsets) -> {
            Insets safe = wearSafeInsets.getInsets(
                    WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout()
                            | WindowInsets.Type.ime());
            target.setPadding(left + safe.left, top + safe.top,
                    right + safe.right, bottom + safe.bottom);
            return wearSafeInsets;
        });
        root.requestApplyInsets();
    }

    private static void installEnforced(View root) {
        // The cast requires the view to already be attached to a parent whose layout params are
        // margin params. Only the left, right and bottom margins are tracked; the top margin is
        // never changed and the mask has no status-bar type.
        ViewGroup.MarginLayoutParams initial =
                (ViewGroup.MarginLayoutParams) root.getLayoutParams();
        final int left = initial.leftMargin;
        final int right = initial.rightMargin;
        final int bottom = initial.bottomMargin;
        root.setOnApplyWindowInsetsListener((target, wearSafeInsets) -> {
            Insets safe = wearSafeInsets.getInsets(
                    WindowInsets.Type.navigationBars()
                            | WindowInsets.Type.displayCutout()
                            | WindowInsets.Type.ime());
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) target.getLayoutParams();
            // Margins are rewritten only when one differs from original plus inset. Setting layout
            // params unconditionally would request a layout on every dispatch.
            if (params.leftMargin != left + safe.left
                    || params.rightMargin != right + safe.right
                    || params.bottomMargin != bottom + safe.bottom) {
                params.leftMargin = left + safe.left;
                params.rightMargin = right + safe.right;
                params.bottomMargin = bottom + safe.bottom;
                target.setLayoutParams(params);
            }
            return wearSafeInsets;
        });
        root.requestApplyInsets();
    }
}
