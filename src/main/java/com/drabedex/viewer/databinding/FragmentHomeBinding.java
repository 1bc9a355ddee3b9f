/*
 * Binds the home fragment layout: inflate builds it unattached and adds it to the parent only when
 * asked. bind then finds the required loading text and wraps the FrameLayout root with it.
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

/**
 * Holds the views of R.layout.fragment_home. The root FrameLayout is the home tab's container,
 * into which the recommendation workspace mounts its own views.
 */
public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView homeLoading;

  private FragmentHomeBinding(@NonNull FrameLayout rootView, @NonNull TextView homeLoading) {
    this.rootView = rootView;
    this.homeLoading = homeLoading;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true the parent must be non-null, since addView is called on it after
    // inflation.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before the search so that, if the loading view is absent, the break leaves the
      // block with that id for the error message.
      id = R.id.home_loading;
      TextView homeLoading = ViewBindings.findChildViewById(rootView, id);
      if (homeLoading == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root type throws ClassCastException here rather
      // than the missing-view error.
      return new FragmentHomeBinding((FrameLayout) rootView, homeLoading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
