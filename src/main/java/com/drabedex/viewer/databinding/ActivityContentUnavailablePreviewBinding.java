/*
 * Gives typed access to the three TextViews of the activity_content_unavailable_preview layout
 * under its FrameLayout root. inflate builds the tree and passes it to bind, which finds each view
 * by ID, throws on the first one absent, and otherwise stores all three in final fields through
 * the private constructor.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

public final class ActivityContentUnavailablePreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView contentUnavailableBack;

  @NonNull
  public final TextView contentUnavailableDiscover;

  @NonNull
  public final TextView contentUnavailableHelp;

  private ActivityContentUnavailablePreviewBinding(@NonNull FrameLayout rootView,
      @NonNull TextView contentUnavailableBack, @NonNull TextView contentUnavailableDiscover,
      @NonNull TextView contentUnavailableHelp) {
    this.rootView = rootView;
    this.contentUnavailableBack = contentUnavailableBack;
    this.contentUnavailableDiscover = contentUnavailableDiscover;
    this.contentUnavailableHelp = contentUnavailableHelp;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContentUnavailablePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContentUnavailablePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false; the parent only shapes the root's layout parameters, and
    // attaching is done below, before bind runs.
    View root = inflater.inflate(R.layout.activity_content_unavailable_preview, parent, false);
    // attachToParent set to true needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContentUnavailablePreviewBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be named in the exception below.
    int id;
    // A failed lookup breaks out of this block to the throw, with id holding that lookup's ID. For
    // example, if only content_unavailable_help is absent, the first two lookups succeed and the
    // message names that resource.
    missingId: {
      id = R.id.content_unavailable_back;
      TextView contentUnavailableBack = ViewBindings.findChildViewById(rootView, id);
      if (contentUnavailableBack == null) {
        break missingId;
      }

      id = R.id.content_unavailable_discover;
      TextView contentUnavailableDiscover = ViewBindings.findChildViewById(rootView, id);
      if (contentUnavailableDiscover == null) {
        break missingId;
      }

      id = R.id.content_unavailable_help;
      TextView contentUnavailableHelp = ViewBindings.findChildViewById(rootView, id);
      if (contentUnavailableHelp == null) {
        break missingId;
      }

      // Reached only after all three lookups succeed; the cast throws ClassCastException if the
      // root is not a FrameLayout.
      return new ActivityContentUnavailablePreviewBinding((FrameLayout) rootView,
          contentUnavailableBack, contentUnavailableDiscover, contentUnavailableHelp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
