package com.drabedex.viewer.ui;

import android.content.Intent;
import android.widget.Button;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ViewerWait;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the start, home and catalog tests share: the app started from its launcher screen past the age gate. */
public final class HomeScreens {
    private HomeScreens() {}

    /** The launcher screen for this intent once a new guest confirmed the age and the notice. */
    public static MainActivity admittedHome(Intent intent) {
        return admitted(Robolectric.buildActivity(MainActivity.class, intent).setup()).get();
    }

    /** The same, as the controller that can take the screen to the background. */
    public static ActivityController<MainActivity> admitted(ActivityController<MainActivity> controller) {
        MainActivity home = controller.get();
        ViewerWait.until("the age gate", () -> {
            Button confirm = home.findViewById(R.id.age_gate_confirm);
            return confirm != null && confirm.isShown() && confirm.isEnabled();
        });
        home.findViewById(R.id.age_gate_confirm).performClick();
        String proceed = home.getString(R.string.first_consent_workspace_continue);
        ViewerWait.until("the first privacy notice", () -> AccountScreens.dialogButton(proceed) != null);
        AccountScreens.dialogButton(proceed).performClick();
        ViewerWait.until("the tabs", () -> home.findViewById(R.id.viewer_tab_fragment_container) != null
                && home.findViewById(R.id.viewer_tab_fragment_container).isShown());
        return controller;
    }
}
