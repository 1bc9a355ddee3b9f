/*
 * Wraps the activity_guest_profile_design_preview layout in an object holding its FrameLayout root
 * and seven required child views: three LinearLayout tabs, a LinearLayout region action and three
 * TextViews. There are two ways in. The inflate methods build the view tree from the layout
 * resource and pass it to bind, and bind can also be called directly on a tree built elsewhere.
 * bind looks each child up by id and either returns a fully populated instance or throws on the
 * first id it cannot find, so the public fields are never null.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

public final class ActivityGuestProfileDesignPreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout guestDiscoverTab;

  @NonNull
  public final LinearLayout guestHomeTab;

  @NonNull
  public final LinearLayout guestLibraryTab;

  @NonNull
  public final LinearLayout guestRegionAction;

  @NonNull
  public final TextView guestRegionSummary;

  @NonNull
  public final TextView guestSettingsPreviewEntry;

  @NonNull
  public final TextView guestSignInDisabled;

  /**
   * Private, so bind is the only way to get an instance, and it calls this only after all seven
   * lookups have returned non-null views.
   */
  private ActivityGuestProfileDesignPreviewBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout guestDiscoverTab, @NonNull LinearLayout guestHomeTab,
      @NonNull LinearLayout guestLibraryTab, @NonNull LinearLayout guestRegionAction,
      @NonNull TextView guestRegionSummary, @NonNull TextView guestSettingsPreviewEntry,
      @NonNull TextView guestSignInDisabled) {
    this.rootView = rootView;
    this.guestDiscoverTab = guestDiscoverTab;
    this.guestHomeTab = guestHomeTab;
    this.guestLibraryTab = guestLibraryTab;
    this.guestRegionAction = guestRegionAction;
    this.guestRegionSummary = guestRegionSummary;
    this.guestSettingsPreviewEntry = guestSettingsPreviewEntry;
    this.guestSignInDisabled = guestSignInDisabled;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGuestProfileDesignPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGuestProfileDesignPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent with attachToRoot false, so the inflater can still use parent to build the
    // root's layout params while the add happens separately below. When attachToParent is true,
    // parent must be non-null, because addView is called on it next.
    View root = inflater.inflate(R.layout.activity_guest_profile_design_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGuestProfileDesignPreviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // Lookups run in alphabetical id order and stop at the first null. If both guest_home_tab
      // and guest_sign_in_disabled were absent, the exception would name only guest_home_tab.
      id = R.id.guest_discover_tab;
      LinearLayout guestDiscoverTab = ViewBindings.findChildViewById(rootView, id);
      if (guestDiscoverTab == null) {
        break missingId;
      }

      id = R.id.guest_home_tab;
      LinearLayout guestHomeTab = ViewBindings.findChildViewById(rootView, id);
      if (guestHomeTab == null) {
        break missingId;
      }

      id = R.id.guest_library_tab;
      LinearLayout guestLibraryTab = ViewBindings.findChildViewById(rootView, id);
      if (guestLibraryTab == null) {
        break missingId;
      }

      id = R.id.guest_region_action;
      LinearLayout guestRegionAction = ViewBindings.findChildViewById(rootView, id);
      if (guestRegionAction == null) {
        break missingId;
      }

      id = R.id.guest_region_summary;
      TextView guestRegionSummary = ViewBindings.findChildViewById(rootView, id);
      if (guestRegionSummary == null) {
        break missingId;
      }

      id = R.id.guest_settings_preview_entry;
      TextView guestSettingsPreviewEntry = ViewBindings.findChildViewById(rootView, id);
      if (guestSettingsPreviewEntry == null) {
        break missingId;
      }

      id = R.id.guest_sign_in_disabled;
      TextView guestSignInDisabled = ViewBindings.findChildViewById(rootView, id);
      if (guestSignInDisabled == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a FrameLayout; any other root type throws
      // ClassCastException here instead of the missing-view exception.
      return new ActivityGuestProfileDesignPreviewBinding((FrameLayout) rootView, guestDiscoverTab,
          guestHomeTab, guestLibraryTab, guestRegionAction, guestRegionSummary,
          guestSettingsPreviewEntry, guestSignInDisabled);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
