package com.drabedex.viewer;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds the care screens' views by their text (most of these screens build their views in code). */
public final class CareViews {
    private CareViews() {}

    /** The first view of the type under root whose text starts with prefix, or null. */
    public static <T extends TextView> T find(View root, Class<T> type, String prefix) {
        if (type.isInstance(root) && ((TextView) root).getText().toString().startsWith(prefix)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static <T extends TextView> T find(Activity page, Class<T> type, String prefix) {
        return find(page.getWindow().getDecorView(), type, prefix);
    }

    public static <T extends TextView> T find(Dialog dialog, Class<T> type, String prefix) {
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), type, prefix);
    }

    /** Whether a shown text view under the page starts with prefix. */
    public static boolean shows(Activity page, String prefix) {
        TextView view = find(page, TextView.class, prefix);
        return view != null && view.isShown();
    }

    /** The shown, enabled button labelled exactly label, or null. */
    public static android.widget.Button button(View root, String label) {
        if (root instanceof android.widget.Button && ((TextView) root).getText().toString().equals(label)
                && root.isShown() && root.isEnabled()) return (android.widget.Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.Button found = button(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for the shown, enabled button labelled exactly label, and clicks it. */
    public static void click(Activity page, String label) {
        ViewerWait.until("the button " + label, () -> button(page.getWindow().getDecorView(), label) != null);
        button(page.getWindow().getDecorView(), label).performClick();
    }

    /** The activity once its window is attached (a frame has run) and has the focus, as on a device. */
    public static <T extends Activity> T focused(org.robolectric.android.controller.ActivityController<T> controller) {
        ViewerWait.until("the attached window", () -> controller.get().getWindow().getDecorView().isAttachedToWindow());
        controller.windowFocusChanged(true);
        return controller.get();
    }

    public static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
