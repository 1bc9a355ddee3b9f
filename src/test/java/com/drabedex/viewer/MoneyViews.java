package com.drabedex.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.function.Consumer;

import org.robolectric.Robolectric;

/** The money screens build most of their views in code: they are found by their text. */
public final class MoneyViews {
    private MoneyViews() {}

    /** The intent a screen of the app starts when {@code open} runs on it. */
    public static Intent opened(Consumer<Activity> open) {
        Activity parent = Robolectric.buildActivity(Activity.class).setup().get();
        open.accept(parent);
        return shadowOf(parent).getNextStartedActivity();
    }

    /** The first shown view of the type under root whose text is exactly text, or null. */
    public static <T extends TextView> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && root.isShown() && ((TextView) root).getText().toString().equals(text)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static boolean shows(Activity page, String text) {
        return find(page.getWindow().getDecorView(), TextView.class, text) != null;
    }

    /** Whether an enabled button labelled text is shown. */
    public static boolean offers(View root, String text) {
        Button button = find(root, Button.class, text);
        return button != null && button.isEnabled();
    }

    public static void click(View root, String text) {
        if (!offers(root, text)) throw new AssertionError("No enabled button " + text);
        find(root, Button.class, text).performClick();
    }
}
