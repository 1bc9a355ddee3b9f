/*
 * Stand-in for AndroidX viewbinding's androidx.viewbinding.ViewBinding (not served by Maven
 * Central): the interface the generated binding classes implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
