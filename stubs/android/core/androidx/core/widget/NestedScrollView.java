/*
 * Stand-in for AndroidX core's androidx.core.widget.NestedScrollView: the framework's ScrollView
 * with nested scrolling on (the app only tests views against this type).
 */
package androidx.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class NestedScrollView extends ScrollView {
    public NestedScrollView(Context context) {
        this(context, null);
    }

    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }
}
