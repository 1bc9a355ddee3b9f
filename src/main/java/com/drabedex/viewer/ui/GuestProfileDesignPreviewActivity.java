/*
 * Shows a static preview of the guest profile with light system bars (transparent status bar,
 * white navigation bar, dark icons), and wires its tabs and rows to open other preview screens.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.drabedex.viewer.databinding.ActivityGuestProfileDesignPreviewBinding;

/**
 * Design preview of the Guest Profile screen. It keeps status-bar icons dark.
 */
public final class GuestProfileDesignPreviewActivity extends Activity {

  @Override protected void onCreate(Bundle instanceState) {
    super.onCreate(instanceState);
    Window window = getWindow();
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.WHITE);
    // The layout flags let content draw under the status bar; the light flag makes the status-bar
    // icons dark.
    int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    // Dark navigation-bar icons are requested only on API 26 and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    }
    window.getDecorView().setSystemUiVisibility(flags);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // No system scrim behind the navigation bar.
      window.setNavigationBarContrastEnforced(false);
    }

    ActivityGuestProfileDesignPreviewBinding binding =
        ActivityGuestProfileDesignPreviewBinding.inflate(getLayoutInflater());
    setContentView(binding.getRoot());
    binding.guestSettingsPreviewEntry.setOnClickListener(ignored ->
        startActivity(new Intent(this, SettingsDesignPreviewActivity.class)));
    // The Home tab clears back to an existing MainActivity and closes this preview; the other
    // entries open on top of it.
    binding.guestHomeTab.setOnClickListener(ignored -> {
      startActivity(new Intent(this, MainActivity.class).addFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
      finish();
    });
    binding.guestDiscoverTab.setOnClickListener(ignored -> startActivity(
        new Intent(this, DiscoverActivity.class)));
    binding.guestLibraryTab.setOnClickListener(ignored -> startActivity(
        new Intent(this, LibraryPreviewActivity.class)));
    binding.guestRegionAction.setOnClickListener(ignored -> startActivity(
        new Intent(this, LanguageRegionDesignPreviewActivity.class)));
  }
}
