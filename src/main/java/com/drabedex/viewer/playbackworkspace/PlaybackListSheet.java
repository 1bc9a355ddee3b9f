/*
 * Shows a dialog as a bottom sheet: full width, pinned to the bottom, on a white background with
 * rounded top corners, with its height capped after layout.
 */
package com.drabedex.viewer.playbackworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

public final class PlaybackListSheet {
    private PlaybackListSheet() {}

    public static void show(Activity activity, AlertDialog dialog) {
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) return;
        float density = activity.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        float top = 24 * density;
        // Radii come in x/y pairs clockwise from top-left, so only the two top corners are
        // rounded.
        background.setCornerRadii(new float[] {top, top, top, top, 0, 0, 0, 0});
        window.setBackgroundDrawable(background);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Posting waits until the decor view has been laid out and has a height; a dialog
        // dismissed in the meantime is left alone.
        window.getDecorView().post(() -> {
            if (!dialog.isShowing()) return;
            int cap = Math.round(636 * density);
            if (window.getDecorView().getHeight() > cap) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, cap);
            }
        });
    }
}
