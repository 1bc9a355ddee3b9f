/*
 * Connects code to the view_viewer_top_bar layout, which is inflated straight into a required
 * parent rather than into a root of its own. inflate adds the layout's views to the parent and
 * then binds the parent itself. As a result, getRoot returns that parent, and the back button and
 * title are found among its children.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

public final class ViewViewerTopBarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton viewerTopBarBack;

  @NonNull
  public final TextView viewerTopBarTitle;

  private ViewViewerTopBarBinding(@NonNull View rootView, @NonNull ImageButton viewerTopBarBack,
      @NonNull TextView viewerTopBarTitle) {
    this.rootView = rootView;
    this.viewerTopBarBack = viewerTopBarBack;
    this.viewerTopBarTitle = viewerTopBarTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewViewerTopBarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The @NonNull annotation is not enforced at run time, so a null parent is rejected here, with
    // the argument's name, before inflation starts.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null root and no attach flag, LayoutInflater attaches the inflated views to
    // parent, which is why bind then searches parent.
    inflater.inflate(R.layout.view_viewer_top_bar, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewViewerTopBarBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // If both views are missing, only viewer_top_bar_back is reported, because the block is left
      // at the first failure.
      id = R.id.viewer_top_bar_back;
      ImageButton viewerTopBarBack = ViewBindings.findChildViewById(rootView, id);
      if (viewerTopBarBack == null) {
        break missingId;
      }

      id = R.id.viewer_top_bar_title;
      TextView viewerTopBarTitle = ViewBindings.findChildViewById(rootView, id);
      if (viewerTopBarTitle == null) {
        break missingId;
      }

      return new ViewViewerTopBarBinding(rootView, viewerTopBarBack, viewerTopBarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
