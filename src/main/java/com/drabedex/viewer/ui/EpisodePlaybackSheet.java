package com.drabedex.viewer.ui;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/** Rounded bottom sheet presentation for playback dialogs. */
public final class EpisodePlaybackSheet {

    private EpisodePlaybackSheet() {
    }

    /** Shows the dialog and configures its window from the inflated container. */
    public static void show(Dialog dialog, View root) {
        // The dialog is shown before its window is styled; if the window is null, it stays shown
        // with default styling.
        dialog.show();
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        float radius = ViewerUi.dp(root, 24f);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(ViewerUi.CANVAS);
        // Radii come in x/y pairs per corner, clockwise from top-left, so only the two top corners
        // are rounded.
        panel.setCornerRadii(new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f});
        window.setBackgroundDrawable(panel);
        // Keeps the sheet out of screenshots and recents thumbnails.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        window.setGravity(Gravity.BOTTOM);
        window.setNavigationBarColor(ViewerUi.CINEMA);
        // Full screen width, with the height following the content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewerUi.installInsets(root, 0, 0, 0, 0);
    }
}
