/*
 * Binds one row of the item_catalog_drama layout: a LinearLayout holding a poster image and three
 * texts for name, count and synopsis. inflate creates the row, optionally attaches it to a parent,
 * and passes it to bind. bind looks up the four children by id in order and throws, naming the
 * first absent id, if any one of them is missing.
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

public final class ItemCatalogDramaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView catalogItemCount;

  @NonNull
  public final TextView catalogItemName;

  @NonNull
  public final ImageView catalogItemPoster;

  @NonNull
  public final TextView catalogItemSynopsis;

  private ItemCatalogDramaBinding(@NonNull LinearLayout rootView,
      @NonNull TextView catalogItemCount, @NonNull TextView catalogItemName,
      @NonNull ImageView catalogItemPoster, @NonNull TextView catalogItemSynopsis) {
    this.rootView = rootView;
    this.catalogItemCount = catalogItemCount;
    this.catalogItemName = catalogItemName;
    this.catalogItemPoster = catalogItemPoster;
    this.catalogItemSynopsis = catalogItemSynopsis;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCatalogDramaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCatalogDramaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false so the row root is what gets bound. Any given parent only shapes
    // the row's layout params.
    View root = inflater.inflate(R.layout.item_catalog_drama, parent, false);
    // Manual attach. With attachToParent true and a null parent, this throws NullPointerException
    // before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCatalogDramaBinding bind(@NonNull View rootView) {
    int id;
    // A null from any lookup breaks out of this block. id then holds that lookup's id, and the
    // code after the block throws.
    missingId: {
      id = R.id.catalog_item_count;
      TextView catalogItemCount = ViewBindings.findChildViewById(rootView, id);
      if (catalogItemCount == null) {
        break missingId;
      }

      id = R.id.catalog_item_name;
      TextView catalogItemName = ViewBindings.findChildViewById(rootView, id);
      if (catalogItemName == null) {
        break missingId;
      }

      id = R.id.catalog_item_poster;
      // A child under catalog_item_poster that is not an ImageView throws ClassCastException on
      // this assignment.
      ImageView catalogItemPoster = ViewBindings.findChildViewById(rootView, id);
      if (catalogItemPoster == null) {
        break missingId;
      }

      id = R.id.catalog_item_synopsis;
      TextView catalogItemSynopsis = ViewBindings.findChildViewById(rootView, id);
      if (catalogItemSynopsis == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded. A root that is not a LinearLayout throws
      // ClassCastException here.
      return new ItemCatalogDramaBinding((LinearLayout) rootView, catalogItemCount, catalogItemName,
          catalogItemPoster, catalogItemSynopsis);
    }
    // Builds the message from the resource name of the first missing id. An id unknown to these
    // resources throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
