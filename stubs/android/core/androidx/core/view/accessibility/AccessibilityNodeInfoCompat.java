/*
 * Stand-in for AndroidX core's androidx.core.view.accessibility.AccessibilityNodeInfoCompat: the
 * click action the app replaces, wrapping the framework's AccessibilityAction.
 */
package androidx.core.view.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public final class AccessibilityNodeInfoCompat {
    private AccessibilityNodeInfoCompat() {
    }

    /**
     * Only ACTION_CLICK here; AndroidX also has other actions and a public constructor.
     */
    public static final class AccessibilityActionCompat {
        public static final AccessibilityActionCompat ACTION_CLICK =
                new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);

        private final AccessibilityNodeInfo.AccessibilityAction action;

        private AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction action) {
            this.action = action;
        }

        public int getId() {
            return action.getId();
        }
    }
}
