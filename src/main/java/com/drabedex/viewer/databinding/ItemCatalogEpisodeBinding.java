/*
 * Binds one row of the item_catalog_episode layout, a LinearLayout with three text views for
 * number, name and duration. inflate creates the row and passes its root to bind. bind looks each
 * text up by id, in the order duration, name, number, and refuses to build a binding if any is
 * absent.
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

public final class ItemCatalogEpisodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView catalogEpisodeDuration;

  @NonNull
  public final TextView catalogEpisodeName;

  @NonNull
  public final TextView catalogEpisodeNumber;

  private ItemCatalogEpisodeBinding(@NonNull LinearLayout rootView,
      @NonNull TextView catalogEpisodeDuration, @NonNull TextView catalogEpisodeName,
      @NonNull TextView catalogEpisodeNumber) {
    this.rootView = rootView;
    this.catalogEpisodeDuration = catalogEpisodeDuration;
    this.catalogEpisodeName = catalogEpisodeName;
    this.catalogEpisodeNumber = catalogEpisodeNumber;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCatalogEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the row gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCatalogEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so the row root, not parent, is returned and bound. Attaching
    // happens separately below.
    View root = inflater.inflate(R.layout.item_catalog_episode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCatalogEpisodeBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this labelled block by break skips the return, so the only exit that yields a
    // binding is the constructor call at its end.
    missingId: {
      id = R.id.catalog_episode_duration;
      TextView catalogEpisodeDuration = ViewBindings.findChildViewById(rootView, id);
      if (catalogEpisodeDuration == null) {
        break missingId;
      }

      id = R.id.catalog_episode_name;
      TextView catalogEpisodeName = ViewBindings.findChildViewById(rootView, id);
      if (catalogEpisodeName == null) {
        break missingId;
      }

      id = R.id.catalog_episode_number;
      TextView catalogEpisodeNumber = ViewBindings.findChildViewById(rootView, id);
      if (catalogEpisodeNumber == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout. It is cast, never searched for, because the child
      // lookups do not examine the root.
      return new ItemCatalogEpisodeBinding((LinearLayout) rootView, catalogEpisodeDuration,
          catalogEpisodeName, catalogEpisodeNumber);
    }
    // id was last set by the failed lookup. If only catalog_episode_number is missing, duration
    // and name succeed and the message names catalog_episode_number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
