/*
 * Holds typed references to the five named children of an item_live_history layout whose root is a
 * LinearLayout. The inflate overloads create the tree and pass it to bind. bind looks the children
 * up by ID in a fixed order and either constructs the holder, whose fields never change
 * afterwards, or throws for the first ID it cannot find.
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

public final class ItemLiveHistoryBinding implements ViewBinding {
  /**
   * Returned unchanged by getRoot; it is the same object bind was given.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView historyCardAt;

  @NonNull
  public final TextView historyCardEpisode;

  @NonNull
  public final TextView historyCardTitle;

  @NonNull
  public final ImageView historyPoster;

  @NonNull
  public final TextView historyPosterFallback;

  /**
   * Reached only from bind, after all five lookups have succeeded.
   */
  private ItemLiveHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView historyCardAt, @NonNull TextView historyCardEpisode,
      @NonNull TextView historyCardTitle, @NonNull ImageView historyPoster,
      @NonNull TextView historyPosterFallback) {
    this.rootView = rootView;
    this.historyCardAt = historyCardAt;
    this.historyCardEpisode = historyCardEpisode;
    this.historyCardTitle = historyCardTitle;
    this.historyPoster = historyPoster;
    this.historyPosterFallback = historyPosterFallback;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLiveHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLiveHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached even when attachToParent is true, then adds the root itself. A null parent
    // with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.item_live_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLiveHistoryBinding bind(@NonNull View rootView) {
    // The first view that cannot be found leaves the block and is reported by its ID.
    int id;
    missingId: {
      id = R.id.history_card_at;
      TextView historyCardAt = ViewBindings.findChildViewById(rootView, id);
      if (historyCardAt == null) {
        break missingId;
      }

      id = R.id.history_card_episode;
      TextView historyCardEpisode = ViewBindings.findChildViewById(rootView, id);
      if (historyCardEpisode == null) {
        break missingId;
      }

      id = R.id.history_card_title;
      TextView historyCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (historyCardTitle == null) {
        break missingId;
      }

      id = R.id.history_poster;
      // The only ImageView child; the other four are TextViews, and each assignment casts to its
      // declared type.
      ImageView historyPoster = ViewBindings.findChildViewById(rootView, id);
      if (historyPoster == null) {
        break missingId;
      }

      id = R.id.history_poster_fallback;
      TextView historyPosterFallback = ViewBindings.findChildViewById(rootView, id);
      if (historyPosterFallback == null) {
        break missingId;
      }

      return new ItemLiveHistoryBinding((LinearLayout) rootView, historyCardAt,
          historyCardEpisode, historyCardTitle, historyPoster, historyPosterFallback);
    }
    // getResourceName turns the numeric ID left in id into a resource name for the message, for
    // example history_card_title when that lookup returned null. The exception replaces returning
    // a partly filled holder.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
