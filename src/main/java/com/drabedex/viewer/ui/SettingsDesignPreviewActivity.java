/*
 * Shows a static preview of the settings screen in an edge-to-edge window with dark icons on light
 * system bars. Six rows stay visible but inert, back closes the screen, and the language row opens
 * the language and region preview. The version label is filled from a string, and a blank one
 * falls back to an "unknown" message.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.drabedex.viewer.R;
import com.drabedex.viewer.databinding.ActivitySettingsDesignPreviewBinding;

public final class SettingsDesignPreviewActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.WHITE);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The light navigation bar flag exists only from API 26, so older devices keep the default
        // navigation icons.
        if (Build.VERSION.SDK_INT >= 26) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
        // Turning off contrast enforcement stops the system from drawing its own scrim behind the
        // white navigation bar.
        if (Build.VERSION.SDK_INT >= 29) {
            window.setNavigationBarContrastEnforced(false);
        }

        ActivitySettingsDesignPreviewBinding binding =
                ActivitySettingsDesignPreviewBinding.inflate(getLayoutInflater());
        View[] unavailable = new View[] {binding.settingsPreviewAccount,
                binding.settingsPreviewPlayback, binding.settingsPreviewHelp,
                binding.settingsPreviewTerms, binding.settingsPreviewDelete,
                binding.settingsPreviewSignOut};
        // Disabled and non-clickable rows still render but ignore taps.
        for (View row : unavailable) {
            row.setEnabled(false);
            row.setClickable(false);
        }
        setContentView(binding.getRoot());
        binding.settingsPreviewBack.setOnClickListener(view -> finish());
        // The launch carries a true boolean extra under this key.
        binding.settingsPreviewLanguage.setOnClickListener(view -> startActivity(
                new Intent(this, LanguageRegionDesignPreviewActivity.class)
                        .putExtra("com.drabedex.viewer.design.FROM_SETTINGS_PREVIEW", true)));

        String version = "0.1.163-debug";
        // Trimming first means a whitespace-only version also gets the unknown text.
        binding.settingsPreviewVersion.setText(version.trim().isEmpty()
                ? getString(R.string.settings_preview_version_unknown)
                : getString(R.string.settings_preview_version, version));
    }
}
