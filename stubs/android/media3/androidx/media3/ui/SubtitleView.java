/*
 * Stand-in for AndroidX media3's androidx.media3.ui.SubtitleView: a plain FrameLayout. No cues are
 * rendered here, so the style and size settings the app makes have nothing to act on.
 */
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class SubtitleView extends FrameLayout {
    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUserDefaultStyle() {
    }

    public void setApplyEmbeddedFontSizes(boolean applyEmbeddedFontSizes) {
    }

    public void setBottomPaddingFraction(float bottomPaddingFraction) {
    }

    public void setFixedTextSize(int unit, float size) {
    }
}
