/*
 * Public entry points that pass an activity's age-admitted and pause events straight to
 * AttributionEntryWorkspace; this is the only public class in the package.
 */
package com.drabedex.viewer.attribution;

import android.app.Activity;
import android.content.Intent;

import com.drabedex.viewer.attributionentryworkspace.AttributionEntryWorkspace;

public final class AttributionEntry {
    private AttributionEntry() {}

    public static void onAgeAdmitted(Activity page, Intent original) {
        AttributionEntryWorkspace.onAgeAdmitted(page, original);
    }

    public static void onPause(Activity page) {
        AttributionEntryWorkspace.onPause(page);
    }
}
