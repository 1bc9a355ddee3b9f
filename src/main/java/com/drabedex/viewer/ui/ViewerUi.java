/*
 * Static styling helpers that share one color palette and convert dp to pixels. The page entry
 * points configure the window's system bars, then run stylePage: it paints the canvas background,
 * then applyTypography and styleInteractiveTree walk the whole view tree recursively.
 * installInsets keeps a view padded clear of the system bars, cutouts and keyboard. The smaller
 * helpers style single fields, status lines, cards and primary buttons.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public final class ViewerUi {
    /**
     * The palette holds opaque RGB colors. CANVAS is the page and light navigation bar color, and
     * CINEMA is the navigation bar color when darkContent is false.
     */
    public static final int CANVAS = Color.rgb(247, 246, 250);
    public static final int INK = Color.rgb(40, 29, 49);
    public static final int ACTION = Color.rgb(185, 33, 87);
    public static final int CINEMA = Color.rgb(36, 21, 44);
    public static final int DIVIDER = Color.rgb(229, 223, 233);
    public static final int VIP = Color.rgb(215, 181, 118);

    private ViewerUi() {
    }

    /**
     * Rounds to the nearest pixel. For example, 15 dp at density 2.625 is 39.375, which becomes 39
     * px.
     */
    public static int dp(View view, float value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources()
                .getDisplayMetrics().density);
    }

    /**
     * darkContent true asks for dark system icons over a CANVAS navigation bar. False gives a
     * CINEMA navigation bar with the default light icons.
     */
    public static void configureWindow(Activity activity, boolean darkContent) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(darkContent ? CANVAS : CINEMA);

        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

        if (darkContent) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        // The light navigation bar flag is only applied from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && darkContent) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }

        // setSystemUiVisibility replaces the decor view's whole flag set, so any flags set earlier
        // are dropped.
        window.getDecorView().setSystemUiVisibility(flags);

        // From API 29, turning off contrast enforcement stops the system drawing a scrim over the
        // chosen navigation bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Pads the view by its initial padding plus the given dp offsets and the top/bottom system insets.
     */
    public static void installInsets(View root, int baseLeft, int baseTop, int baseRight, int baseBottom) {
        if (root == null) {
            return;
        }

        // The padding is captured once, when the listener is installed. Each later inset dispatch
        // adds to this original value instead of adding again on top of earlier results.
        int left = root.getPaddingLeft();
        int top = root.getPaddingTop();
        int right = root.getPaddingRight();
        int bottom = root.getPaddingBottom();

        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int safeTop;
            int safeBottom;

            // From API 30, the top and bottom insets are the largest of the system bars, display
            // cutout and keyboard. The bottom padding therefore grows while the keyboard is open.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime()
                );

                safeTop = safe.top;
                safeBottom = safe.bottom;
            } else {
                safeTop = insets.getSystemWindowInsetTop();
                safeBottom = insets.getSystemWindowInsetBottom();
            }

            // Example at density 2: original top padding 0, baseTop 8 and a 63 px status bar give
            // 0 + 16 + 63 = 79 px. Left and right get only their dp offsets, with no insets.
            view.setPadding(
                    left + dp(view, baseLeft),
                    top + dp(view, baseTop) + safeTop,
                    right + dp(view, baseRight),
                    bottom + dp(view, baseBottom) + safeBottom
            );

            // Returning the insets unconsumed lets child views receive them too.
            return insets;
        });

        // Requesting a pass makes the listener run even if insets were already dispatched before
        // it was installed.
        root.requestApplyInsets();
    }

    public static void ensureTouchTarget(View view) {
        if (view == null) {
            return;
        }

        view.setMinimumWidth(dp(view, 48));
        view.setMinimumHeight(dp(view, 48));

        // Only clickable views with no description get one. It falls back to the class's simple
        // name, for example "ImageButton".
        if (view.getContentDescription() == null && view.isClickable()) {
            view.setContentDescription(view.getClass().getSimpleName());
        }
    }

    public static void applyTypography(View root) {
        if (root == null) {
            return;
        }

        if (root instanceof TextView) {
            TextView textView = (TextView) root;
            textView.setIncludeFontPadding(false);
            textView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
            textView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
            // A size of 0 or less gets a 15 sp default, because the one-argument setTextSize uses
            // scaled pixels.
            if (textView.getTextSize() <= 0f) {
                textView.setTextSize(15f);
            }
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypography(group.getChildAt(i));
            }
        }
    }

    /**
     * Gives the view a 48 dp minimum size and makes it focusable for focus navigation. A null view
     * is ignored.
     */
    public static void navigationItem(View view) {
        ensureTouchTarget(view);
        if (view != null) {
            view.setFocusable(true);
        }
    }

    public static void preparePage(Activity activity, View parent) {
        configureWindow(activity, true);
        stylePage(parent);
    }

    /**
     * Inside a MainActivity, the window setup and system-bar insets are skipped, and only
     * stylePage runs.
     */
    static void prepareTabPage(Activity activity, View parent) {
        if (!(activity instanceof MainActivity)) {
            configureWindow(activity, true);
            SafePageInsets.installSystemBars(parent);
        }
        stylePage(parent);
    }

    private static void stylePage(View parent) {
        if (parent == null) {
            return;
        }

        parent.setBackgroundColor(CANVAS);
        applyTypography(parent);
        styleInteractiveTree(parent);
    }

    private static void styleInteractiveTree(View view) {
        // The branches exclude each other. A Button drops all caps and its state list animator,
        // and its minimum height is only ever raised to 48 dp, never lowered.
        if (view instanceof Button) {
            Button button = (Button) view;
            button.setAllCaps(false);
            button.setStateListAnimator(null);
            button.setMinHeight(Math.max(button.getMinimumHeight(), dp(button, 48)));
        } else if (view instanceof ImageButton) {
            ensureTouchTarget(view);
        } else if (view instanceof EditText) {
            ViewerUi.field((EditText) view);
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                styleInteractiveTree(group.getChildAt(i));
            }
        }
    }

    /**
     * The corner radius is converted from dp, so the rounding looks the same on every density.
     */
    public static GradientDrawable surface(Context context, int color, float cornerDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, cornerDp));
        return drawable;
    }

    public static void field(EditText input) {
        if (input == null) {
            return;
        }

        // Math.max only raises the height and the side padding to their floors of 52 dp and 16 dp.
        // Larger existing values stay as they are.
        input.setMinHeight(Math.max(input.getMinimumHeight(), dp(input, 52)));
        input.setTextColor(INK);
        input.setHintTextColor(Color.rgb(117, 109, 124));
        input.setPadding(
                Math.max(input.getPaddingLeft(), dp(input, 16)),
                input.getPaddingTop(),
                Math.max(input.getPaddingRight(), dp(input, 16)),
                input.getPaddingBottom()
        );
    }

    public static void status(TextView status, boolean error) {
        if (status == null) {
            return;
        }

        status.setTextColor(error ? ACTION : Color.rgb(117, 109, 124));
        status.setTextSize(13f);
        status.setPadding(dp(status, 16), dp(status, 12), dp(status, 16), dp(status, 12));
        // The backgrounds are tints of the palette: 0x14 alpha (about 8%) over the ACTION color
        // for errors, and 0x0F alpha (about 6%) over INK otherwise.
        status.setBackground(surface(status.getContext(), error ? 0x14B92157 : 0x0F281D31, 14));
        // A polite live region has accessibility services announce text changes without
        // interrupting speech already in progress.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    public static void card(View view) {
        if (view == null) {
            return;
        }

        view.setBackground(surface(view.getContext(), Color.WHITE, 16));
        // Clipping to the outline keeps the view's children inside the 16 dp rounded corners.
        view.setClipToOutline(true);
    }

    /**
     * Sets only the text style, the minimum height and the padding, and leaves the background to
     * the caller. Unlike field, it overwrites all of the padding.
     */
    public static void stylePrimary(TextView button) {
        if (button == null) {
            return;
        }

        button.setTextColor(Color.WHITE);
        button.setTextSize(15f);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setMinHeight(dp(button, 52));
        button.setPadding(dp(button, 16), dp(button, 15), dp(button, 16), dp(button, 15));
    }
}
