/*
 * Binds the main screen's layout, a LinearLayout root holding a tab bar and a frame, to typed
 * fields. inflate builds the tree from the main layout and passes its root to bind. bind resolves
 * the tab bar as a nested binding and the frame by id, throwing with the first id it does not
 * find.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds a nested binding rather than a view; the included tab bar's own views are reached
   * through it.
   */
  @NonNull
  public final ViewerTabBarBinding viewerTabBar;

  @NonNull
  public final FrameLayout viewerTabFragmentContainer;

  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull ViewerTabBarBinding viewerTabBar,
      @NonNull FrameLayout viewerTabFragmentContainer) {
    this.rootView = rootView;
    this.viewerTabBar = viewerTabBar;
    this.viewerTabFragmentContainer = viewerTabFragmentContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaches by hand below, so bind receives the layout's own root, not the parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.viewer_tab_bar;
      View viewerTabBar = ViewBindings.findChildViewById(rootView, id);
      if (viewerTabBar == null) {
        break missingId;
      }
      // The tab bar view is wrapped at this point in the order, before the frame lookup.
      ViewerTabBarBinding binding_viewerTabBar = ViewerTabBarBinding.bind(viewerTabBar);

      id = R.id.viewer_tab_fragment_container;
      FrameLayout viewerTabFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (viewerTabFragmentContainer == null) {
        break missingId;
      }

      // The top-level element must be a LinearLayout for this cast to succeed.
      return new ActivityMainBinding((LinearLayout) rootView, binding_viewerTabBar,
          viewerTabFragmentContainer);
    }
    // Names the failing id, which is either the tab bar or the frame, whichever lookup broke out
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
