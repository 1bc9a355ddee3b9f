/*
 * A horizontal bar that inflates its back button and title into itself and exposes both views. The
 * three-argument constructor adds the children and gives the title a bold asset font. It then
 * reads optional XML attributes that can replace the child ids, set the title and set the back
 * button's description. create covers the same setup from code and can also attach a back click
 * listener. Null arguments to create leave the defaults in place.
 */
package com.drabedex.viewer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.viewer.R;

/**
 * Shared viewer top bar backed by {@code view_viewer_top_bar.xml}.
 */
public final class ViewerTopBar extends LinearLayout {

    private final ImageButton backButton;
    private final TextView titleView;

    public ViewerTopBar(Context context) {
        this(context, null, 0);
    }

    public ViewerTopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewerTopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(ViewerUi.dp(context, 48));

        // Attaching to the root adds the layout's children directly to this bar. This has to
        // happen before the findViewById lookups on the next lines.
        LayoutInflater.from(context).inflate(R.layout.view_viewer_top_bar, this, true);
        backButton = findViewById(R.id.viewer_top_bar_back);
        titleView = findViewById(R.id.viewer_top_bar_title);
        applyBoldTitleFont(context);
        // setAccessibilityHeading only exists from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            titleView.setAccessibilityHeading(true);
        }

        // attrs is null when the bar is built from code through the one-argument constructor,
        // which create uses. In that case every styled attribute is skipped.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewerTopBar, defStyleAttr, 0);
            try {
                // NO_ID means the attribute is absent, and the layout's own id stays. After a
                // replacement, lookups by the old id no longer find the child, but the fields
                // still hold it.
                int backId = a.getResourceId(R.styleable.ViewerTopBar_viewerTopBarBackId, View.NO_ID);
                if (backId != View.NO_ID) {
                    backButton.setId(backId);
                }

                int titleId = a.getResourceId(R.styleable.ViewerTopBar_viewerTopBarTitleId, View.NO_ID);
                if (titleId != View.NO_ID) {
                    titleView.setId(titleId);
                }

                // getText returns null when the attribute is not set, so the title from the
                // inflated layout is kept.
                CharSequence title = a.getText(R.styleable.ViewerTopBar_viewerTopBarTitle);
                if (title != null) {
                    titleView.setText(title);
                }

                CharSequence backDescription = a.getText(R.styleable.ViewerTopBar_viewerTopBarBackDescription);
                if (backDescription != null) {
                    backButton.setContentDescription(backDescription);
                }
            } finally {
                // Recycling in finally releases the TypedArray even if one of the reads throws.
                a.recycle();
            }
        }
    }

    /**
     * A null title, description or listener is skipped rather than applied, so the new bar keeps
     * whatever the layout gave it.
     */
    public static ViewerTopBar create(Context context, CharSequence title,
                                      CharSequence backDescription, View.OnClickListener backClickListener) {
        ViewerTopBar bar = new ViewerTopBar(context);
        if (title != null) {
            bar.setTitle(title);
        }
        if (backDescription != null) {
            bar.setBackContentDescription(backDescription);
        }
        if (backClickListener != null) {
            bar.setOnBackClickListener(backClickListener);
        }
        return bar;
    }

    public ImageButton backButton() {
        return backButton;
    }

    public TextView titleView() {
        return titleView;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitle(int titleRes) {
        titleView.setText(titleRes);
    }

    public void setBackContentDescription(CharSequence backDescription) {
        backButton.setContentDescription(backDescription);
    }

    /**
     * The resource id is resolved to a string through the bar's context before it is applied.
     */
    public void setBackContentDescription(int backDescriptionRes) {
        backButton.setContentDescription(getContext().getString(backDescriptionRes));
    }

    public void setOnBackClickListener(OnClickListener backClickListener) {
        backButton.setOnClickListener(backClickListener);
    }

    /**
     * The enabled and clickable flags on the back button are always set to the same value.
     */
    public void setBackEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
        backButton.setClickable(enabled);
    }

    /**
     * createFromAsset throws a RuntimeException when the font asset cannot be loaded. The bar then
     * falls back to the system bold typeface, so construction does not fail over the font.
     */
    private void applyBoldTitleFont(Context context) {
        try {
            Typeface bold = Typeface.createFromAsset(context.getAssets(), "fonts/Manrope-Bold.ttf");
            titleView.setTypeface(bold);
        } catch (RuntimeException ignored) {
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

}
