/*
 * Stand-in for AndroidX core's androidx.core.view.ViewCompat (not served by Maven Central): the
 * two calls the app makes, handed on to the framework's View and AccessibilityDelegate.
 */
package androidx.core.view;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

public final class ViewCompat {
    private ViewCompat() {
    }

    public static void setAccessibilityHeading(View view, boolean isHeading) {
        view.setAccessibilityHeading(isHeading);
    }

    /** Gives the action the label and runs the command for it; other actions go to the view. */
    public static void replaceAccessibilityAction(View view,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat replacedAction, CharSequence label,
            AccessibilityViewCommand command) {
        int id = replacedAction.getId();
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.removeAction(new AccessibilityNodeInfo.AccessibilityAction(id, null));
                if (command != null) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(id, label));
            }

            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle arguments) {
                if (action == id && command != null) return command.perform(host, arguments);
                return super.performAccessibilityAction(host, action, arguments);
            }
        });
    }
}
