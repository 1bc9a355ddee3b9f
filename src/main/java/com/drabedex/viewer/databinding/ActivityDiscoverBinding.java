/*
 * Binds the views of the activity_discover layout to typed public fields, so callers reach them
 * without their own findViewById calls. Either inflate overload creates the view tree and hands it
 * to bind, and bind can also be called directly on a tree inflated elsewhere. bind looks up each
 * required id in a fixed order and builds the binding only after every lookup succeeds, so a
 * returned instance never has a null field. The root must be a FrameLayout, and it is held both as
 * rootView, which getRoot returns, and as discoverRoot.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

public final class ActivityDiscoverBinding implements ViewBinding {
  /**
   * Same object as discoverRoot, because bind passes the cast root into both constructor slots.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView discoverEmpty;

  @NonNull
  public final LinearLayout discoverHomeTab;

  @NonNull
  public final LinearLayout discoverLibraryTab;

  @NonNull
  public final TextView discoverLiveCatalog;

  /**
   * Unlike the other fields, this one is not looked up by id: bind sets it to the root view
   * itself, cast to FrameLayout.
   */
  @NonNull
  public final FrameLayout discoverRoot;

  @NonNull
  public final EditText discoverSearch;

  @NonNull
  public final LinearLayout discoverSelectedTab;

  @NonNull
  public final ImageView discoverWordDiscoverIcon;

  @NonNull
  public final TextView discoverWordDiscoverLabel;

  @NonNull
  public final TextView discoverWordHeadline;

  @NonNull
  public final ImageView discoverWordHomeIcon;

  @NonNull
  public final TextView discoverWordHomeLabel;

  @NonNull
  public final ImageView discoverWordLibraryIcon;

  @NonNull
  public final TextView discoverWordLibraryLabel;

  @NonNull
  public final ImageView discoverWordMeIcon;

  @NonNull
  public final TextView discoverWordMeLabel;

  @NonNull
  public final TextView discoverWordNewStories;

  @NonNull
  public final ImageView discoverWordPreviewIcon;

  @NonNull
  public final ImageView discoverWordRewardsIcon;

  @NonNull
  public final TextView discoverWordRewardsLabel;

  @NonNull
  public final TextView discoverWordSampleNote;

  @NonNull
  public final TextView discoverWordTopTen;

  @NonNull
  public final TextView discoverWordTrending;

  @NonNull
  public final TextView filterAll;

  @NonNull
  public final TextView filterFantasy;

  @NonNull
  public final TextView filterFree;

  @NonNull
  public final TextView filterRomance;

  @NonNull
  public final FrameLayout heiressCard;

  @NonNull
  public final FrameLayout moonboundCard;

  @NonNull
  public final LinearLayout trendingCards;

  @NonNull
  public final LinearLayout vowRow;

  /**
   * Private, so instances come only from bind, which calls this only after all 30 child lookups
   * have returned non-null views.
   */
  private ActivityDiscoverBinding(@NonNull FrameLayout rootView, @NonNull TextView discoverEmpty,
      @NonNull LinearLayout discoverHomeTab, @NonNull LinearLayout discoverLibraryTab,
      @NonNull TextView discoverLiveCatalog, @NonNull FrameLayout discoverRoot,
      @NonNull EditText discoverSearch, @NonNull LinearLayout discoverSelectedTab,
      @NonNull ImageView discoverWordDiscoverIcon, @NonNull TextView discoverWordDiscoverLabel,
      @NonNull TextView discoverWordHeadline, @NonNull ImageView discoverWordHomeIcon,
      @NonNull TextView discoverWordHomeLabel, @NonNull ImageView discoverWordLibraryIcon,
      @NonNull TextView discoverWordLibraryLabel, @NonNull ImageView discoverWordMeIcon,
      @NonNull TextView discoverWordMeLabel, @NonNull TextView discoverWordNewStories,
      @NonNull ImageView discoverWordPreviewIcon, @NonNull ImageView discoverWordRewardsIcon,
      @NonNull TextView discoverWordRewardsLabel, @NonNull TextView discoverWordSampleNote,
      @NonNull TextView discoverWordTopTen, @NonNull TextView discoverWordTrending,
      @NonNull TextView filterAll, @NonNull TextView filterFantasy, @NonNull TextView filterFree,
      @NonNull TextView filterRomance, @NonNull FrameLayout heiressCard,
      @NonNull FrameLayout moonboundCard, @NonNull LinearLayout trendingCards,
      @NonNull LinearLayout vowRow) {
    this.rootView = rootView;
    this.discoverEmpty = discoverEmpty;
    this.discoverHomeTab = discoverHomeTab;
    this.discoverLibraryTab = discoverLibraryTab;
    this.discoverLiveCatalog = discoverLiveCatalog;
    this.discoverRoot = discoverRoot;
    this.discoverSearch = discoverSearch;
    this.discoverSelectedTab = discoverSelectedTab;
    this.discoverWordDiscoverIcon = discoverWordDiscoverIcon;
    this.discoverWordDiscoverLabel = discoverWordDiscoverLabel;
    this.discoverWordHeadline = discoverWordHeadline;
    this.discoverWordHomeIcon = discoverWordHomeIcon;
    this.discoverWordHomeLabel = discoverWordHomeLabel;
    this.discoverWordLibraryIcon = discoverWordLibraryIcon;
    this.discoverWordLibraryLabel = discoverWordLibraryLabel;
    this.discoverWordMeIcon = discoverWordMeIcon;
    this.discoverWordMeLabel = discoverWordMeLabel;
    this.discoverWordNewStories = discoverWordNewStories;
    this.discoverWordPreviewIcon = discoverWordPreviewIcon;
    this.discoverWordRewardsIcon = discoverWordRewardsIcon;
    this.discoverWordRewardsLabel = discoverWordRewardsLabel;
    this.discoverWordSampleNote = discoverWordSampleNote;
    this.discoverWordTopTen = discoverWordTopTen;
    this.discoverWordTrending = discoverWordTrending;
    this.filterAll = filterAll;
    this.filterFantasy = filterFantasy;
    this.filterFree = filterFree;
    this.filterRomance = filterRomance;
    this.heiressCard = heiressCard;
    this.moonboundCard = moonboundCard;
    this.trendingCards = trendingCards;
    this.vowRow = vowRow;
  }

  /**
   * Returns the root the binding was built from, the same FrameLayout exposed as discoverRoot; it
   * is never a new view.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attachment, so the returned root stands alone and the caller must
   * add getRoot() to a hierarchy itself, for example by passing it to setContentView.
   */
  @NonNull
  public static ActivityDiscoverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDiscoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false for attachment, because with true it would return the parent
    // instead of the layout root, and bind needs the layout root. The parent is still passed so
    // the root's layout attributes can produce LayoutParams that fit that container.
    View root = inflater.inflate(R.layout.activity_discover, parent, false);
    // Attachment is done here instead. A null parent with attachToParent true fails at addView
    // with a NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // This call may throw if the inflated layout lacks one of the required ids; in that case a
    // root already added to parent above stays attached.
    return bind(root);
  }

  /**
   * Works on any view tree whose root is a FrameLayout holding every required id, whether the tree
   * came from inflate or from elsewhere; a tree lacking one gives a NullPointerException and no
   * binding.
   */
  @NonNull
  public static ActivityDiscoverBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported.
    int id;
    // Labelled block: any failed lookup breaks straight to the error code after the block and
    // skips the constructor, while a full pass returns from inside the block.
    missingId: {
      // id is set before each lookup so that after a break it still names the view that was not
      // found. Lookups run in this order, so if filter_free and vow_row were both absent, only
      // filter_free would be reported.
      id = R.id.discover_empty;
      // findChildViewById returns null when no view under rootView has this id. Its generic result
      // is cast to TextView on assignment, so a view of another class carrying this id throws
      // ClassCastException instead.
      TextView discoverEmpty = ViewBindings.findChildViewById(rootView, id);
      if (discoverEmpty == null) {
        break missingId;
      }

      id = R.id.discover_home_tab;
      LinearLayout discoverHomeTab = ViewBindings.findChildViewById(rootView, id);
      if (discoverHomeTab == null) {
        break missingId;
      }

      id = R.id.discover_library_tab;
      LinearLayout discoverLibraryTab = ViewBindings.findChildViewById(rootView, id);
      if (discoverLibraryTab == null) {
        break missingId;
      }

      id = R.id.discover_live_catalog;
      TextView discoverLiveCatalog = ViewBindings.findChildViewById(rootView, id);
      if (discoverLiveCatalog == null) {
        break missingId;
      }

      // This is the root itself, not a descendant, so there is no lookup and no null check. If the
      // root is not a FrameLayout, the cast throws ClassCastException here, after the four lookups
      // above have passed.
      FrameLayout discoverRoot = (FrameLayout) rootView;

      id = R.id.discover_search;
      EditText discoverSearch = ViewBindings.findChildViewById(rootView, id);
      if (discoverSearch == null) {
        break missingId;
      }

      id = R.id.discover_selected_tab;
      LinearLayout discoverSelectedTab = ViewBindings.findChildViewById(rootView, id);
      if (discoverSelectedTab == null) {
        break missingId;
      }

      id = R.id.discover_word_discover_icon;
      ImageView discoverWordDiscoverIcon = ViewBindings.findChildViewById(rootView, id);
      if (discoverWordDiscoverIcon == null) {
        break missingId;
      }

      id = R.id.discover_word_discover_label;
      TextView discoverWordDiscoverLabel = ViewBindings.findChildViewById(rootView, id);
      if (discoverWordDiscoverLabel == null) {
        break missingId;
      }

      id = R.id.discover_word_headline;
      TextView discoverWordHeadline = ViewBindings.findChildViewById(rootView, id);
      if (discoverWordHeadline == null) {
        break missingId;
      }

      id = R.id.discover_word_home_icon;
      ImageView discoverWordHomeIcon = ViewBindings.findChildViewById(rootView, id);
      if (discoverWordHomeIcon == null) {
        break missingId;
      }

      id = R.id.discover_word_home_label;
      TextView discoverWordHomeLabel = ViewBindings.findChildViewById(rootView, id);
      if (discoverWordHomeLabel == null) {
        break missingId;
      }

      id = R.id.discover_word_library_icon;
      ImageView discoverWordLibraryIcon = ViewBindings.findChildViewById(rootView, id);
      if (discoverWordLibraryIcon == null) {
        break missingId;
      }

      id = R.id.discover_word_library_label;
      TextView discoverWordLibraryLabel = ViewBindings.findChildViewById(rootView, id);
      if (discoverWordLibraryLabel == null) {
        break missingId;
      }

      id = R.id.discover_word_me_icon;
      ImageView discoverWordMeIcon = ViewBindings.findChildViewById(rootView, id);
      if (discoverWordMeIcon == null) {
        break missingId;
      }

      id = R.id.discover_word_me_label;
      TextView discoverWordMeLabel = ViewBindings.findChildViewById(rootView, id);
      if (discoverWordMeLabel == null) {
        break missingId;
      }

      id = R.id.discover_word_new_stories;
      TextView discoverWordNewStories = ViewBindings.findChildViewById(rootView, id);
      if (discoverWordNewStories == null) {
        break missingId;
      }

      id = R.id.discover_word_preview_icon;
      ImageView discoverWordPreviewIcon = ViewBindings.findChildViewById(rootView, id);
      if (discoverWordPreviewIcon == null) {
        break missingId;
      }

      id = R.id.discover_word_rewards_icon;
      ImageView discoverWordRewardsIcon = ViewBindings.findChildViewById(rootView, id);
      if (discoverWordRewardsIcon == null) {
        break missingId;
      }

      id = R.id.discover_word_rewards_label;
      TextView discoverWordRewardsLabel = ViewBindings.findChildViewById(rootView, id);
      if (discoverWordRewardsLabel == null) {
        break missingId;
      }

      id = R.id.discover_word_sample_note;
      TextView discoverWordSampleNote = ViewBindings.findChildViewById(rootView, id);
      if (discoverWordSampleNote == null) {
        break missingId;
      }

      id = R.id.discover_word_top_ten;
      TextView discoverWordTopTen = ViewBindings.findChildViewById(rootView, id);
      if (discoverWordTopTen == null) {
        break missingId;
      }

      id = R.id.discover_word_trending;
      TextView discoverWordTrending = ViewBindings.findChildViewById(rootView, id);
      if (discoverWordTrending == null) {
        break missingId;
      }

      id = R.id.filter_all;
      TextView filterAll = ViewBindings.findChildViewById(rootView, id);
      if (filterAll == null) {
        break missingId;
      }

      id = R.id.filter_fantasy;
      TextView filterFantasy = ViewBindings.findChildViewById(rootView, id);
      if (filterFantasy == null) {
        break missingId;
      }

      id = R.id.filter_free;
      TextView filterFree = ViewBindings.findChildViewById(rootView, id);
      if (filterFree == null) {
        break missingId;
      }

      id = R.id.filter_romance;
      TextView filterRomance = ViewBindings.findChildViewById(rootView, id);
      if (filterRomance == null) {
        break missingId;
      }

      id = R.id.heiress_card;
      FrameLayout heiressCard = ViewBindings.findChildViewById(rootView, id);
      if (heiressCard == null) {
        break missingId;
      }

      id = R.id.moonbound_card;
      FrameLayout moonboundCard = ViewBindings.findChildViewById(rootView, id);
      if (moonboundCard == null) {
        break missingId;
      }

      id = R.id.trending_cards;
      LinearLayout trendingCards = ViewBindings.findChildViewById(rootView, id);
      if (trendingCards == null) {
        break missingId;
      }

      id = R.id.vow_row;
      LinearLayout vowRow = ViewBindings.findChildViewById(rootView, id);
      if (vowRow == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The root is cast again for the rootView slot, so
      // rootView and discoverRoot are one object.
      return new ActivityDiscoverBinding((FrameLayout) rootView, discoverEmpty, discoverHomeTab,
          discoverLibraryTab, discoverLiveCatalog, discoverRoot, discoverSearch,
          discoverSelectedTab, discoverWordDiscoverIcon, discoverWordDiscoverLabel,
          discoverWordHeadline, discoverWordHomeIcon, discoverWordHomeLabel, discoverWordLibraryIcon,
          discoverWordLibraryLabel, discoverWordMeIcon, discoverWordMeLabel,
          discoverWordNewStories, discoverWordPreviewIcon, discoverWordRewardsIcon,
          discoverWordRewardsLabel, discoverWordSampleNote, discoverWordTopTen, discoverWordTrending,
          filterAll, filterFantasy, filterFree, filterRomance, heiressCard, moonboundCard,
          trendingCards, vowRow);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:id/entry name, so a missing vow_row gives a message ending in id/vow_row.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception carries the resolved name, so the failing view can be found in the layout
    // without translating a number.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
