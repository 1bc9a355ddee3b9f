/*
 * Binds one card of the item_library_preview layout: a FrameLayout root holding an image, a
 * ProgressBar, a progress label and a title. inflate creates the card and passes its root to bind.
 * bind finds the four children by id in order and builds the binding only if all exist, otherwise
 * it throws naming the first absent id. getRoot returns the card's FrameLayout.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

public final class ItemLibraryPreviewBinding implements ViewBinding {
  /**
   * The card root, cast to FrameLayout in bind. Unlike the row layouts in this package, it is not
   * a LinearLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView libraryCardImage;

  @NonNull
  public final ProgressBar libraryCardProgressBar;

  @NonNull
  public final TextView libraryCardProgressLabel;

  @NonNull
  public final TextView libraryCardTitle;

  private ItemLibraryPreviewBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView libraryCardImage, @NonNull ProgressBar libraryCardProgressBar,
      @NonNull TextView libraryCardProgressLabel, @NonNull TextView libraryCardTitle) {
    this.rootView = rootView;
    this.libraryCardImage = libraryCardImage;
    this.libraryCardProgressBar = libraryCardProgressBar;
    this.libraryCardProgressLabel = libraryCardProgressLabel;
    this.libraryCardTitle = libraryCardTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLibraryPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the card has no layout params and is not attached until the
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLibraryPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the card root, which is what bind expects.
    // With true it would return parent.
    View root = inflater.inflate(R.layout.item_library_preview, parent, false);
    if (attachToParent) {
      // Attaching is done by hand, and only on request. A null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLibraryPreviewBinding bind(@NonNull View rootView) {
    int id;
    // The first null lookup breaks out of the block. id keeps its value, so the throw below names
    // exactly that view.
    missingId: {
      id = R.id.library_card_image;
      ImageView libraryCardImage = ViewBindings.findChildViewById(rootView, id);
      if (libraryCardImage == null) {
        break missingId;
      }

      id = R.id.library_card_progress_bar;
      // The assignment type means the view under library_card_progress_bar must be a ProgressBar.
      // Another view type throws ClassCastException here.
      ProgressBar libraryCardProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (libraryCardProgressBar == null) {
        break missingId;
      }

      id = R.id.library_card_progress_label;
      TextView libraryCardProgressLabel = ViewBindings.findChildViewById(rootView, id);
      if (libraryCardProgressLabel == null) {
        break missingId;
      }

      id = R.id.library_card_title;
      TextView libraryCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (libraryCardTitle == null) {
        break missingId;
      }

      // Reached only after all four lookups return views. A root that is not a FrameLayout throws
      // ClassCastException at this cast.
      return new ItemLibraryPreviewBinding((FrameLayout) rootView, libraryCardImage,
          libraryCardProgressBar, libraryCardProgressLabel, libraryCardTitle);
    }
    // Example: if library_card_title alone is missing, three lookups succeed, id stays at
    // R.id.library_card_title, and that is the name reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
