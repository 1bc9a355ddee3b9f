/*
 * Gives callers typed references to the views of the activity_live_catalog_episodes layout, so
 * they do not look each one up by id. Either inflate method builds the view tree from that layout
 * and hands its root to bind. bind finds nine required children by id in a fixed order and builds
 * the object only when every one is present. The root must be a ScrollView; it is kept privately
 * and reached through getRoot, while each child is a public final field set once in the
 * constructor.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

public final class ActivityLiveCatalogEpisodesBinding implements ViewBinding {
  /**
   * The same object that was passed to bind, typed as ScrollView because bind casts it; getRoot is
   * the only way to reach it, so callers set it as content or add it to a container through that
   * method.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView liveEpisodesBack;

  @NonNull
  public final TextView liveEpisodesDramaTitle;

  @NonNull
  public final TextView liveEpisodesMore;

  @NonNull
  public final LinearLayout liveEpisodesRanges;

  @NonNull
  public final HorizontalScrollView liveEpisodesRangesScroll;

  @NonNull
  public final TextView liveEpisodesRetry;

  @NonNull
  public final GridLayout liveEpisodesRows;

  @NonNull
  public final TextView liveEpisodesStatus;

  @NonNull
  public final TextView liveEpisodesTitle;

  /**
   * Private, so every instance comes from bind, which has already checked that each argument was
   * found; the constructor itself checks nothing.
   */
  private ActivityLiveCatalogEpisodesBinding(@NonNull ScrollView rootView,
      @NonNull TextView liveEpisodesBack, @NonNull TextView liveEpisodesDramaTitle,
      @NonNull TextView liveEpisodesMore, @NonNull LinearLayout liveEpisodesRanges,
      @NonNull HorizontalScrollView liveEpisodesRangesScroll, @NonNull TextView liveEpisodesRetry,
      @NonNull GridLayout liveEpisodesRows, @NonNull TextView liveEpisodesStatus,
      @NonNull TextView liveEpisodesTitle) {
    this.rootView = rootView;
    this.liveEpisodesBack = liveEpisodesBack;
    this.liveEpisodesDramaTitle = liveEpisodesDramaTitle;
    this.liveEpisodesMore = liveEpisodesMore;
    this.liveEpisodesRanges = liveEpisodesRanges;
    this.liveEpisodesRangesScroll = liveEpisodesRangesScroll;
    this.liveEpisodesRetry = liveEpisodesRetry;
    this.liveEpisodesRows = liveEpisodesRows;
    this.liveEpisodesStatus = liveEpisodesStatus;
    this.liveEpisodesTitle = liveEpisodesTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiveCatalogEpisodesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so layout params declared on the root in the XML
    // are not applied until the caller adds getRoot() to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveCatalogEpisodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching
    // stays false here and happens through addView below, so bind always receives the layout's own
    // root rather than the parent.
    View root = inflater.inflate(R.layout.activity_live_catalog_episodes, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiveCatalogEpisodesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step sets id before its lookup, so a break leaves id naming exactly the absent view and
    // skips the later lookups; e.g. with back and drama title found but more missing, id is
    // R.id.live_episodes_more at the break.
    missingId: {
      id = R.id.live_episodes_back;
      // findChildViewById searches the views below rootView and its result is assigned to
      // TextView, so a view with this id but of another class fails with ClassCastException here
      // instead of reaching the null check.
      TextView liveEpisodesBack = ViewBindings.findChildViewById(rootView, id);
      if (liveEpisodesBack == null) {
        break missingId;
      }

      id = R.id.live_episodes_drama_title;
      TextView liveEpisodesDramaTitle = ViewBindings.findChildViewById(rootView, id);
      if (liveEpisodesDramaTitle == null) {
        break missingId;
      }

      id = R.id.live_episodes_more;
      TextView liveEpisodesMore = ViewBindings.findChildViewById(rootView, id);
      if (liveEpisodesMore == null) {
        break missingId;
      }

      id = R.id.live_episodes_ranges;
      LinearLayout liveEpisodesRanges = ViewBindings.findChildViewById(rootView, id);
      if (liveEpisodesRanges == null) {
        break missingId;
      }

      id = R.id.live_episodes_ranges_scroll;
      HorizontalScrollView liveEpisodesRangesScroll = ViewBindings.findChildViewById(rootView, id);
      if (liveEpisodesRangesScroll == null) {
        break missingId;
      }

      id = R.id.live_episodes_retry;
      TextView liveEpisodesRetry = ViewBindings.findChildViewById(rootView, id);
      if (liveEpisodesRetry == null) {
        break missingId;
      }

      id = R.id.live_episodes_rows;
      GridLayout liveEpisodesRows = ViewBindings.findChildViewById(rootView, id);
      if (liveEpisodesRows == null) {
        break missingId;
      }

      id = R.id.live_episodes_status;
      TextView liveEpisodesStatus = ViewBindings.findChildViewById(rootView, id);
      if (liveEpisodesStatus == null) {
        break missingId;
      }

      id = R.id.live_episodes_title;
      TextView liveEpisodesTitle = ViewBindings.findChildViewById(rootView, id);
      if (liveEpisodesTitle == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned non-null; the cast requires the layout root to
      // be a ScrollView, otherwise ClassCastException is thrown instead of returning a binding.
      return new ActivityLiveCatalogEpisodesBinding((ScrollView) rootView, liveEpisodesBack,
          liveEpisodesDramaTitle, liveEpisodesMore, liveEpisodesRanges, liveEpisodesRangesScroll,
          liveEpisodesRetry, liveEpisodesRows, liveEpisodesStatus, liveEpisodesTitle);
    }
    // getResourceName returns "package:type/entry", e.g.
    // "com.drabedex.viewer:id/live_episodes_rows" when the grid is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks a required id therefore fails at bind time with a named id, not later
    // when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
