/*
 * Binds one row of the item_episode layout: a LinearLayout holding a lock image and two texts for
 * number and status. inflate builds the row and passes its root to bind. bind finds the lock,
 * number and status views by id in that order and throws a NullPointerException naming the first
 * one it cannot find.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

public final class ItemEpisodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView episodeLock;

  @NonNull
  public final TextView episodeNumber;

  @NonNull
  public final TextView episodeStatus;

  private ItemEpisodeBinding(@NonNull LinearLayout rootView, @NonNull ImageView episodeLock,
      @NonNull TextView episodeNumber, @NonNull TextView episodeStatus) {
    this.rootView = rootView;
    this.episodeLock = episodeLock;
    this.episodeNumber = episodeNumber;
    this.episodeStatus = episodeStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the returned view is the row root. A parent, when given, only
    // lends its layout params.
    View root = inflater.inflate(R.layout.item_episode, parent, false);
    // With attachToParent true, parent must not be null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpisodeBinding bind(@NonNull View rootView) {
    int id;
    // Three lookups guard the constructor. Any null breaks out with id pointing at the view that
    // was absent.
    missingId: {
      id = R.id.episode_lock;
      // Typed by assignment, so a non-ImageView under episode_lock throws ClassCastException
      // rather than being treated as missing.
      ImageView episodeLock = ViewBindings.findChildViewById(rootView, id);
      if (episodeLock == null) {
        break missingId;
      }

      id = R.id.episode_number;
      TextView episodeNumber = ViewBindings.findChildViewById(rootView, id);
      if (episodeNumber == null) {
        break missingId;
      }

      id = R.id.episode_status;
      TextView episodeStatus = ViewBindings.findChildViewById(rootView, id);
      if (episodeStatus == null) {
        break missingId;
      }

      // The root cast happens last, so a wrong root type is reported only after all children have
      // been found.
      return new ItemEpisodeBinding((LinearLayout) rootView, episodeLock, episodeNumber,
          episodeStatus);
    }
    // Converts the failed id to its package:type/entry name so the message can be read.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
