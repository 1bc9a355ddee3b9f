/*
 * Binds the views of the viewer_tab_bar layout to typed fields, so callers can reach the five tab
 * containers, their labels and the rewards-unavailable row without repeated lookups. Callers
 * either inflate the layout through one of the inflate methods, which hand the new root to bind,
 * or call bind on a view tree they already have. bind resolves every child and builds the
 * immutable binding, or throws if any child is absent. The root must be a LinearLayout and is
 * exposed both through getRoot() and as viewerTabBar.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

public final class ViewerTabBarBinding implements ViewBinding {
  /**
   * The inflated or bound root view, the same object as viewerTabBar.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout discoverTab;

  @NonNull
  public final LinearLayout homeTab;

  @NonNull
  public final LinearLayout libraryTab;

  @NonNull
  public final TextView mainWordDiscoverTabLabel;

  @NonNull
  public final LinearLayout mainWordHomeRewardsUnavailable;

  @NonNull
  public final TextView mainWordHomeTabLabel;

  @NonNull
  public final TextView mainWordLibraryTabLabel;

  @NonNull
  public final TextView mainWordMeTabLabel;

  @NonNull
  public final TextView mainWordRewardsTabLabel;

  @NonNull
  public final LinearLayout meTab;

  /**
   * The root of the layout cast to LinearLayout, kept as a separate field alongside rootView,
   * though both refer to one view.
   */
  @NonNull
  public final LinearLayout viewerTabBar;

  /**
   * Private, so instances come only from bind, which has already checked that every argument was
   * found and is non-null.
   */
  private ViewerTabBarBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout discoverTab,
      @NonNull LinearLayout homeTab, @NonNull LinearLayout libraryTab,
      @NonNull TextView mainWordDiscoverTabLabel,
      @NonNull LinearLayout mainWordHomeRewardsUnavailable,
      @NonNull TextView mainWordHomeTabLabel, @NonNull TextView mainWordLibraryTabLabel,
      @NonNull TextView mainWordMeTabLabel, @NonNull TextView mainWordRewardsTabLabel,
      @NonNull LinearLayout meTab, @NonNull LinearLayout viewerTabBar) {
    this.rootView = rootView;
    this.discoverTab = discoverTab;
    this.homeTab = homeTab;
    this.libraryTab = libraryTab;
    this.mainWordDiscoverTabLabel = mainWordDiscoverTabLabel;
    this.mainWordHomeRewardsUnavailable = mainWordHomeRewardsUnavailable;
    this.mainWordHomeTabLabel = mainWordHomeTabLabel;
    this.mainWordLibraryTabLabel = mainWordLibraryTabLabel;
    this.mainWordMeTabLabel = mainWordMeTabLabel;
    this.mainWordRewardsTabLabel = mainWordRewardsTabLabel;
    this.meTab = meTab;
    this.viewerTabBar = viewerTabBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewerTabBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container until the caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewerTabBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false, so the parent only supplies layout params;
    // attaching is done by hand below so that bind receives the inflated root rather than the
    // parent.
    View root = inflater.inflate(R.layout.viewer_tab_bar, parent, false);
    // parent must be non-null when attachToParent is true, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewerTabBarBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id in id before searching, so when a lookup fails and breaks out of
    // this labeled block, id names exactly the first missing view for the error below.
    missingId: {
      id = R.id.discover_tab;
      LinearLayout discoverTab = ViewBindings.findChildViewById(rootView, id);
      if (discoverTab == null) {
        break missingId;
      }

      id = R.id.home_tab;
      LinearLayout homeTab = ViewBindings.findChildViewById(rootView, id);
      if (homeTab == null) {
        break missingId;
      }

      id = R.id.library_tab;
      LinearLayout libraryTab = ViewBindings.findChildViewById(rootView, id);
      if (libraryTab == null) {
        break missingId;
      }

      id = R.id.main_word_discover_tab_label;
      TextView mainWordDiscoverTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainWordDiscoverTabLabel == null) {
        break missingId;
      }

      id = R.id.main_word_home_rewards_unavailable;
      LinearLayout mainWordHomeRewardsUnavailable = ViewBindings.findChildViewById(rootView, id);
      if (mainWordHomeRewardsUnavailable == null) {
        break missingId;
      }

      id = R.id.main_word_home_tab_label;
      TextView mainWordHomeTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainWordHomeTabLabel == null) {
        break missingId;
      }

      id = R.id.main_word_library_tab_label;
      TextView mainWordLibraryTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainWordLibraryTabLabel == null) {
        break missingId;
      }

      id = R.id.main_word_me_tab_label;
      TextView mainWordMeTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainWordMeTabLabel == null) {
        break missingId;
      }

      id = R.id.main_word_rewards_tab_label;
      TextView mainWordRewardsTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (mainWordRewardsTabLabel == null) {
        break missingId;
      }

      id = R.id.me_tab;
      LinearLayout meTab = ViewBindings.findChildViewById(rootView, id);
      if (meTab == null) {
        break missingId;
      }

      // Not looked up, because the root itself is the tab bar; the cast throws ClassCastException
      // if the root is another view type.
      LinearLayout viewerTabBar = (LinearLayout) rootView;

      return new ViewerTabBarBinding((LinearLayout) rootView, discoverTab, homeTab, libraryTab,
          mainWordDiscoverTabLabel, mainWordHomeRewardsUnavailable, mainWordHomeTabLabel,
          mainWordLibraryTabLabel, mainWordMeTabLabel, mainWordRewardsTabLabel, meTab,
          viewerTabBar);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
