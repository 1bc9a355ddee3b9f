/*
 * Holds direct references to the seven named children of an inflated item_live_favorite layout,
 * whose root is a LinearLayout, so callers need no repeated lookups. Either inflate overload
 * builds the view tree and hands it to bind. bind finds each child by ID in a fixed order and
 * builds the object only when every one exists; otherwise it throws, naming the first absent ID.
 * Fields never change after construction, and getRoot returns the same root that bind received.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

public final class ItemLiveFavoriteBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. bind casts it to LinearLayout, so a root of
   * another type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView favoriteEpisodeCount;

  @NonNull
  public final ImageView favoritePoster;

  @NonNull
  public final TextView favoritePosterFallback;

  @NonNull
  public final Button favoriteRemove;

  @NonNull
  public final TextView favoriteSavedAt;

  @NonNull
  public final TextView favoriteSynopsis;

  @NonNull
  public final TextView favoriteTitle;

  /**
   * Private, so bind is the only caller, and every argument has already been found and is
   * non-null.
   */
  private ItemLiveFavoriteBinding(@NonNull LinearLayout rootView,
      @NonNull TextView favoriteEpisodeCount, @NonNull ImageView favoritePoster,
      @NonNull TextView favoritePosterFallback, @NonNull Button favoriteRemove,
      @NonNull TextView favoriteSavedAt, @NonNull TextView favoriteSynopsis,
      @NonNull TextView favoriteTitle) {
    this.rootView = rootView;
    this.favoriteEpisodeCount = favoriteEpisodeCount;
    this.favoritePoster = favoritePoster;
    this.favoritePosterFallback = favoritePosterFallback;
    this.favoriteRemove = favoriteRemove;
    this.favoriteSavedAt = favoriteSavedAt;
    this.favoriteSynopsis = favoriteSynopsis;
    this.favoriteTitle = favoriteTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLiveFavoriteBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false means the root gets no layout parameters from a parent and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLiveFavoriteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even when not attaching so the inflater can build layout parameters
    // from it, while false stops the inflater from adding the view itself. attachToParent true
    // with a null parent fails at addView with NullPointerException.
    View root = inflater.inflate(R.layout.item_live_favorite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLiveFavoriteBinding bind(@NonNull View rootView) {
    // The first view that cannot be found leaves the block and is reported by its ID.
    int id;
    missingId: {
      id = R.id.favorite_episode_count;
      // The typed assignment casts the found view, so a view of another class under this ID fails
      // with ClassCastException rather than with the missing-view error.
      TextView favoriteEpisodeCount = ViewBindings.findChildViewById(rootView, id);
      if (favoriteEpisodeCount == null) {
        break missingId;
      }

      id = R.id.favorite_poster;
      ImageView favoritePoster = ViewBindings.findChildViewById(rootView, id);
      if (favoritePoster == null) {
        break missingId;
      }

      id = R.id.favorite_poster_fallback;
      TextView favoritePosterFallback = ViewBindings.findChildViewById(rootView, id);
      if (favoritePosterFallback == null) {
        break missingId;
      }

      id = R.id.favorite_remove;
      Button favoriteRemove = ViewBindings.findChildViewById(rootView, id);
      if (favoriteRemove == null) {
        break missingId;
      }

      id = R.id.favorite_saved_at;
      TextView favoriteSavedAt = ViewBindings.findChildViewById(rootView, id);
      if (favoriteSavedAt == null) {
        break missingId;
      }

      id = R.id.favorite_synopsis;
      TextView favoriteSynopsis = ViewBindings.findChildViewById(rootView, id);
      if (favoriteSynopsis == null) {
        break missingId;
      }

      id = R.id.favorite_title;
      TextView favoriteTitle = ViewBindings.findChildViewById(rootView, id);
      if (favoriteTitle == null) {
        break missingId;
      }

      return new ItemLiveFavoriteBinding((LinearLayout) rootView, favoriteEpisodeCount,
          favoritePoster, favoritePosterFallback, favoriteRemove, favoriteSavedAt, favoriteSynopsis,
          favoriteTitle);
    }
    // id still holds the last ID tried. For example, if favorite_poster is absent, the block was
    // left right after id was set to it, so the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
