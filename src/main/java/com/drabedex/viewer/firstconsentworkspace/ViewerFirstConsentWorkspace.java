/*
 * Builds the first consent screen in code: a title, a summary panel and two full-width buttons
 * inside a ScrollView, shown as a full-window AlertDialog. The dialog field links show() and
 * close(). show() first closes any earlier dialog, and each button or cancel handler acts only if
 * its own dialog is still the current one and the supplied condition still holds; otherwise it
 * just dismisses. The stored-choices button runs openCurrentChoices, while the continue button and
 * a cancel both run continueToHome.
 */
package com.drabedex.viewer.firstconsentworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ui.SafePageInsets;

import java.util.function.BooleanSupplier;

/** Shows the full-screen first consent dialog with its choices and continue actions. */
public final class ViewerFirstConsentWorkspace implements AutoCloseable {
    private AlertDialog dialog;

    public void show(
            Activity page,
            Resources words,
            BooleanSupplier current,
            Runnable continueToHome,
            Runnable openCurrentChoices
    ) {
        // Only one dialog exists at a time; close() removes the old dialog's cancel listener, so
        // dismissing it does not trigger continueToHome.
        close();
        // Nothing is shown when the condition already fails or the activity is finishing or
        // destroyed, and after the close() above the field stays null.
        if (!current.getAsBoolean() || page.isFinishing() || page.isDestroyed()) {
            return;
        }
        LinearLayout content = new LinearLayout(page);
        content.setOrientation(LinearLayout.VERTICAL);
        int horizontal = dp(page, 24);
        content.setPadding(horizontal, dp(page, 48), horizontal, dp(page, 36));
        content.setBackgroundColor(Color.parseColor("#F7F6FA"));
        // Whichever font asset fails to load stays null, and text() and button() then keep the
        // default typeface.
        Typeface regular = null;
        Typeface bold = null;
        try {
            regular = Typeface.createFromAsset(page.getAssets(), "fonts/Manrope-Regular.ttf");
            bold = Typeface.createFromAsset(page.getAssets(), "fonts/Manrope-Bold.ttf");
        } catch (RuntimeException ignored) {
        }

        TextView title = text(
                page,
                words.getString(R.string.first_consent_workspace_title),
                26,
                bold
        );
        title.setIncludeFontPadding(false);
        // setAccessibilityHeading exists only from API 28.
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        content.addView(title);

        TextView summary = text(
                page,
                words.getString(R.string.first_consent_workspace_body),
                14,
                regular
        );
        summary.setPadding(dp(page, 16), dp(page, 16), dp(page, 16), dp(page, 16));
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(Color.parseColor("#EEF0FF"));
        panel.setCornerRadius(dp(page, 14));
        summary.setBackground(panel);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(-1, -2);
        summaryParams.topMargin = dp(page, 24);
        content.addView(summary, summaryParams);

        Button storedChoices;
        Button continueHome;
        storedChoices = button(
                page,
                words.getString(R.string.first_consent_workspace_choices),
                bold,
                true
        );
        continueHome = button(
                page,
                words.getString(R.string.first_consent_workspace_continue),
                bold,
                false
        );
        LinearLayout.LayoutParams choiceParams = new LinearLayout.LayoutParams(-1, -2);
        choiceParams.topMargin = dp(page, 24);
        content.addView(storedChoices, choiceParams);
        LinearLayout.LayoutParams continueParams = new LinearLayout.LayoutParams(-1, -2);
        continueParams.topMargin = dp(page, 12);
        content.addView(continueHome, continueParams);

        ScrollView viewport = new ScrollView(page);
        viewport.setFillViewport(true);
        viewport.setBackgroundColor(Color.parseColor("#F7F6FA"));
        viewport.addView(content);
        AlertDialog actual = new AlertDialog.Builder(page).setView(viewport).create();
        dialog = actual;
        // The identity check means a click on a dialog that a later show() or close() has replaced
        // only dismisses; the condition is checked again because it may have changed while the
        // dialog was open.
        Runnable continueAction = () -> {
            if (dialog == actual && current.getAsBoolean()) {
                close();
                continueToHome.run();
            } else {
                close();
            }
        };
        continueHome.setOnClickListener(view -> continueAction.run());
        storedChoices.setOnClickListener(view -> {
            if (dialog == actual && current.getAsBoolean()) {
                close();
                openCurrentChoices.run();
            } else {
                close();
            }
        });
        // A back press or any other cancel counts as continuing to home; the next line stops
        // outside touches from cancelling.
        actual.setOnCancelListener(canceled -> continueAction.run());
        actual.setCanceledOnTouchOutside(false);
        actual.show();
        // Runs after show(), when the viewport already belongs to the dialog's window.
        SafePageInsets.installSystemBars(viewport);
        // The transparent window background and MATCH_PARENT size let the content fill the whole
        // window instead of the default dialog frame.
        if (actual.getWindow() != null) {
            actual.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            actual.getWindow().setLayout(-1, -1);
        }
    }

    private static TextView text(Activity page, String value, int sp, Typeface typeface) {
        TextView v = new TextView(page);
        v.setText(value);
        v.setTextSize(sp);
        v.setTextColor(Color.parseColor("#281D31"));
        v.setSaveEnabled(false);
        if (typeface != null) v.setTypeface(typeface);
        return v;
    }

    private static Button button(Activity page, String value, Typeface typeface, boolean primary) {
        Button button = new Button(page);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setSaveEnabled(false);
        button.setMinHeight(dp(page, 52));
        button.setPadding(dp(page, 16), dp(page, 12), dp(page, 16), dp(page, 12));
        button.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        button.setTextColor(Color.parseColor(primary ? "#FFFFFF" : "#281D31"));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor(primary ? "#B92157" : "#FFFFFF"));
        shape.setCornerRadius(dp(page, 14));
        button.setBackground(shape);
        if (typeface != null) button.setTypeface(typeface);
        // The extra spacing pads each line to a 21sp height. With scaledDensity 2, targetLine is
        // 42, and a font span (descent minus ascent) of 38 adds 4px; a taller font clamps the
        // extra to 0 rather than shrinking lines.
        Paint.FontMetricsInt fontMetrics = button.getPaint().getFontMetricsInt();
        int targetLine = Math.round(
                21f * page.getResources().getDisplayMetrics().scaledDensity
        );
        button.setLineSpacing(
                Math.max(0, targetLine - (fontMetrics.descent - fontMetrics.ascent)),
                1f
        );
        return button;
    }

    private static int dp(Activity page, int value) {
        // Converts dp to pixels with rounding; for example, 24dp at density 2.75 gives 66.
        return Math.round(value * page.getResources().getDisplayMetrics().density);
    }

    @Override
    public void close() {
        // The field is cleared before dismiss, so any handler still holding this dialog sees that
        // it is no longer current.
        AlertDialog actual = dialog;
        dialog = null;
        if (actual != null) {
            actual.setOnCancelListener(null);
            actual.dismiss();
        }
    }
}
