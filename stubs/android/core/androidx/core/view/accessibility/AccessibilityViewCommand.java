/*
 * Stand-in for AndroidX core's androidx.core.view.accessibility.AccessibilityViewCommand: the
 * command the app passes to ViewCompat.replaceAccessibilityAction as a lambda.
 */
package androidx.core.view.accessibility;

import android.os.Bundle;
import android.view.View;

public interface AccessibilityViewCommand {
    boolean perform(View view, Bundle arguments);
}
