/*
 * Wraps the root FrameLayout of the activity_episode_unlocked_preview layout; no child views are
 * bound, so bind only checks and casts the root, and getRoot returns it.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.drabedex.viewer.R;

public final class ActivityEpisodeUnlockedPreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ActivityEpisodeUnlockedPreviewBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEpisodeUnlockedPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEpisodeUnlockedPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Same inflation pattern as the other bindings: the inflater never attaches, and addView does
    // so when asked.
    View root = inflater.inflate(R.layout.activity_episode_unlocked_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEpisodeUnlockedPreviewBinding bind(@NonNull View rootView) {
    // Without this check, casting null would succeed and yield a binding whose getRoot returns
    // null; a root that is not a FrameLayout instead throws ClassCastException at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActivityEpisodeUnlockedPreviewBinding((FrameLayout) rootView);
  }
}
