/*
 * Binds the activity_live_catalog layout to typed fields so callers reach its views without
 * repeated ID lookups. Callers get an instance from one of the two inflate methods, which inflate
 * the layout and pass its root to bind, or they call bind directly on a view tree that is already
 * inflated. bind resolves all 33 child views by ID and then either builds the object through the
 * private constructor or throws, naming the first ID it could not find. Once built, the binding
 * only holds references and never re-checks the tree, so views removed later stay referenced here.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

/**
 * Instances are immutable holders: every field is final and set once by the private constructor,
 * which only bind calls after all lookups succeed, so no field of a built instance is null.
 */
public final class ActivityLiveCatalogBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and exposed through getRoot; bind casts the passed
   * view to FrameLayout, so a layout whose root is another type fails there with
   * ClassCastException rather than later at use.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Fields are in alphabetical order of their names, and the constructor parameters and bind
   * lookups use the same order; a new view has to be added in all three places at the matching
   * position, because the constructor call in bind is positional and many parameters share a type.
   */
  @NonNull
  public final TextView catalogAdvancedLabel;

  @NonNull
  public final TextView catalogBack;

  @NonNull
  public final TextView catalogChooseMarket;

  @NonNull
  public final LinearLayout catalogContent;

  @NonNull
  public final LinearLayout catalogControls;

  @NonNull
  public final TextView catalogFilterClear;

  @NonNull
  public final TextView catalogFilterGenres;

  @NonNull
  public final LinearLayout catalogFilterGroup;

  @NonNull
  public final TextView catalogFilterLanguage;

  @NonNull
  public final TextView catalogFilterSort;

  @NonNull
  public final LinearLayout catalogFooter;

  /**
   * catalogMarket and catalogSearch are the two EditText fields; bind types their lookups as
   * EditText, so the layout must declare those IDs on EditText or a subclass.
   */
  @NonNull
  public final EditText catalogMarket;

  @NonNull
  public final TextView catalogMarketLabel;

  @NonNull
  public final TextView catalogMore;

  /**
   * Each nav entry pairs a LinearLayout with its own TextView label field, five pairs in all; both
   * halves of a pair are looked up separately in bind, so the label needs its own ID in the layout
   * and a missing label fails just like a missing container.
   */
  @NonNull
  public final LinearLayout catalogNavDiscover;

  @NonNull
  public final TextView catalogNavDiscoverLabel;

  @NonNull
  public final LinearLayout catalogNavHome;

  @NonNull
  public final TextView catalogNavHomeLabel;

  @NonNull
  public final LinearLayout catalogNavLibrary;

  @NonNull
  public final TextView catalogNavLibraryLabel;

  @NonNull
  public final LinearLayout catalogNavMe;

  @NonNull
  public final TextView catalogNavMeLabel;

  @NonNull
  public final LinearLayout catalogNavRewards;

  @NonNull
  public final TextView catalogNavRewardsLabel;

  @NonNull
  public final LinearLayout catalogResults;

  @NonNull
  public final TextView catalogScopeNote;

  @NonNull
  public final ScrollView catalogScroll;

  @NonNull
  public final EditText catalogSearch;

  @NonNull
  public final ImageButton catalogSearchBack;

  @NonNull
  public final TextView catalogSearchLabel;

  @NonNull
  public final TextView catalogStatus;

  @NonNull
  public final TextView catalogSubmit;

  @NonNull
  public final TextView catalogTitle;

  /**
   * Private so the only way in is bind, which has already checked that each argument is a non-null
   * view found under the root; the constructor stores the references as given without further
   * checks.
   */
  private ActivityLiveCatalogBinding(@NonNull FrameLayout rootView,
      @NonNull TextView catalogAdvancedLabel, @NonNull TextView catalogBack,
      @NonNull TextView catalogChooseMarket, @NonNull LinearLayout catalogContent,
      @NonNull LinearLayout catalogControls, @NonNull TextView catalogFilterClear,
      @NonNull TextView catalogFilterGenres, @NonNull LinearLayout catalogFilterGroup,
      @NonNull TextView catalogFilterLanguage, @NonNull TextView catalogFilterSort,
      @NonNull LinearLayout catalogFooter, @NonNull EditText catalogMarket,
      @NonNull TextView catalogMarketLabel, @NonNull TextView catalogMore,
      @NonNull LinearLayout catalogNavDiscover, @NonNull TextView catalogNavDiscoverLabel,
      @NonNull LinearLayout catalogNavHome, @NonNull TextView catalogNavHomeLabel,
      @NonNull LinearLayout catalogNavLibrary, @NonNull TextView catalogNavLibraryLabel,
      @NonNull LinearLayout catalogNavMe, @NonNull TextView catalogNavMeLabel,
      @NonNull LinearLayout catalogNavRewards, @NonNull TextView catalogNavRewardsLabel,
      @NonNull LinearLayout catalogResults, @NonNull TextView catalogScopeNote,
      @NonNull ScrollView catalogScroll, @NonNull EditText catalogSearch,
      @NonNull ImageButton catalogSearchBack, @NonNull TextView catalogSearchLabel,
      @NonNull TextView catalogStatus, @NonNull TextView catalogSubmit,
      @NonNull TextView catalogTitle) {
    this.rootView = rootView;
    this.catalogAdvancedLabel = catalogAdvancedLabel;
    this.catalogBack = catalogBack;
    this.catalogChooseMarket = catalogChooseMarket;
    this.catalogContent = catalogContent;
    this.catalogControls = catalogControls;
    this.catalogFilterClear = catalogFilterClear;
    this.catalogFilterGenres = catalogFilterGenres;
    this.catalogFilterGroup = catalogFilterGroup;
    this.catalogFilterLanguage = catalogFilterLanguage;
    this.catalogFilterSort = catalogFilterSort;
    this.catalogFooter = catalogFooter;
    this.catalogMarket = catalogMarket;
    this.catalogMarketLabel = catalogMarketLabel;
    this.catalogMore = catalogMore;
    this.catalogNavDiscover = catalogNavDiscover;
    this.catalogNavDiscoverLabel = catalogNavDiscoverLabel;
    this.catalogNavHome = catalogNavHome;
    this.catalogNavHomeLabel = catalogNavHomeLabel;
    this.catalogNavLibrary = catalogNavLibrary;
    this.catalogNavLibraryLabel = catalogNavLibraryLabel;
    this.catalogNavMe = catalogNavMe;
    this.catalogNavMeLabel = catalogNavMeLabel;
    this.catalogNavRewards = catalogNavRewards;
    this.catalogNavRewardsLabel = catalogNavRewardsLabel;
    this.catalogResults = catalogResults;
    this.catalogScopeNote = catalogScopeNote;
    this.catalogScroll = catalogScroll;
    this.catalogSearch = catalogSearch;
    this.catalogSearchBack = catalogSearchBack;
    this.catalogSearchLabel = catalogSearchLabel;
    this.catalogStatus = catalogStatus;
    this.catalogSubmit = catalogSubmit;
    this.catalogTitle = catalogTitle;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout, so callers can use FrameLayout methods on
   * the root without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut that inflates with no parent, so the root gets no layout params from a parent and is
   * not attached anywhere.
   */
  @NonNull
  public static ActivityLiveCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes parent to the inflater but always with attach set to false, so the root receives layout
   * params built from parent while this method keeps control of attaching. Returns bind(root), so
   * a layout missing any required ID throws from here. Passing attachToParent as true requires a
   * non-null parent.
   */
  @NonNull
  public static ActivityLiveCatalogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_live_catalog, parent, false);
    // Attachment is done here with addView only after inflation, and before bind, so the root is
    // already in parent when the lookups run.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves every required view under rootView in a fixed order and returns the binding only if
   * all 33 are present; the first absent ID stops the search and is reported by resource name in a
   * NullPointerException. Works on any inflated tree whose root is a FrameLayout, not only on ones
   * made by inflate.
   */
  @NonNull
  public static ActivityLiveCatalogBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this labeled block to the code after it, where id still
    // holds the ID that failed; full success returns from inside the block, so the throw below
    // runs only on failure.
    missingId: {
      id = R.id.catalog_advanced_label;
      // findChildViewById searches beneath rootView and yields null rather than throwing when no
      // view has the ID; the typed local assumes the view is that class, so an ID placed on
      // another widget type fails with ClassCastException.
      TextView catalogAdvancedLabel = ViewBindings.findChildViewById(rootView, id);
      if (catalogAdvancedLabel == null) {
        break missingId;
      }

      id = R.id.catalog_back;
      TextView catalogBack = ViewBindings.findChildViewById(rootView, id);
      if (catalogBack == null) {
        break missingId;
      }

      id = R.id.catalog_choose_market;
      TextView catalogChooseMarket = ViewBindings.findChildViewById(rootView, id);
      if (catalogChooseMarket == null) {
        break missingId;
      }

      id = R.id.catalog_content;
      LinearLayout catalogContent = ViewBindings.findChildViewById(rootView, id);
      if (catalogContent == null) {
        break missingId;
      }

      id = R.id.catalog_controls;
      LinearLayout catalogControls = ViewBindings.findChildViewById(rootView, id);
      if (catalogControls == null) {
        break missingId;
      }

      id = R.id.catalog_filter_clear;
      TextView catalogFilterClear = ViewBindings.findChildViewById(rootView, id);
      if (catalogFilterClear == null) {
        break missingId;
      }

      id = R.id.catalog_filter_genres;
      TextView catalogFilterGenres = ViewBindings.findChildViewById(rootView, id);
      if (catalogFilterGenres == null) {
        break missingId;
      }

      id = R.id.catalog_filter_group;
      LinearLayout catalogFilterGroup = ViewBindings.findChildViewById(rootView, id);
      if (catalogFilterGroup == null) {
        break missingId;
      }

      id = R.id.catalog_filter_language;
      TextView catalogFilterLanguage = ViewBindings.findChildViewById(rootView, id);
      if (catalogFilterLanguage == null) {
        break missingId;
      }

      id = R.id.catalog_filter_sort;
      TextView catalogFilterSort = ViewBindings.findChildViewById(rootView, id);
      if (catalogFilterSort == null) {
        break missingId;
      }

      id = R.id.catalog_footer;
      LinearLayout catalogFooter = ViewBindings.findChildViewById(rootView, id);
      if (catalogFooter == null) {
        break missingId;
      }

      id = R.id.catalog_market;
      EditText catalogMarket = ViewBindings.findChildViewById(rootView, id);
      if (catalogMarket == null) {
        break missingId;
      }

      id = R.id.catalog_market_label;
      TextView catalogMarketLabel = ViewBindings.findChildViewById(rootView, id);
      if (catalogMarketLabel == null) {
        break missingId;
      }

      id = R.id.catalog_more;
      TextView catalogMore = ViewBindings.findChildViewById(rootView, id);
      if (catalogMore == null) {
        break missingId;
      }

      id = R.id.catalog_nav_discover;
      LinearLayout catalogNavDiscover = ViewBindings.findChildViewById(rootView, id);
      if (catalogNavDiscover == null) {
        break missingId;
      }

      id = R.id.catalog_nav_discover_label;
      TextView catalogNavDiscoverLabel = ViewBindings.findChildViewById(rootView, id);
      if (catalogNavDiscoverLabel == null) {
        break missingId;
      }

      id = R.id.catalog_nav_home;
      LinearLayout catalogNavHome = ViewBindings.findChildViewById(rootView, id);
      if (catalogNavHome == null) {
        break missingId;
      }

      id = R.id.catalog_nav_home_label;
      TextView catalogNavHomeLabel = ViewBindings.findChildViewById(rootView, id);
      if (catalogNavHomeLabel == null) {
        break missingId;
      }

      id = R.id.catalog_nav_library;
      LinearLayout catalogNavLibrary = ViewBindings.findChildViewById(rootView, id);
      if (catalogNavLibrary == null) {
        break missingId;
      }

      id = R.id.catalog_nav_library_label;
      TextView catalogNavLibraryLabel = ViewBindings.findChildViewById(rootView, id);
      if (catalogNavLibraryLabel == null) {
        break missingId;
      }

      id = R.id.catalog_nav_me;
      LinearLayout catalogNavMe = ViewBindings.findChildViewById(rootView, id);
      if (catalogNavMe == null) {
        break missingId;
      }

      id = R.id.catalog_nav_me_label;
      TextView catalogNavMeLabel = ViewBindings.findChildViewById(rootView, id);
      if (catalogNavMeLabel == null) {
        break missingId;
      }

      id = R.id.catalog_nav_rewards;
      LinearLayout catalogNavRewards = ViewBindings.findChildViewById(rootView, id);
      if (catalogNavRewards == null) {
        break missingId;
      }

      id = R.id.catalog_nav_rewards_label;
      TextView catalogNavRewardsLabel = ViewBindings.findChildViewById(rootView, id);
      if (catalogNavRewardsLabel == null) {
        break missingId;
      }

      id = R.id.catalog_results;
      LinearLayout catalogResults = ViewBindings.findChildViewById(rootView, id);
      if (catalogResults == null) {
        break missingId;
      }

      id = R.id.catalog_scope_note;
      TextView catalogScopeNote = ViewBindings.findChildViewById(rootView, id);
      if (catalogScopeNote == null) {
        break missingId;
      }

      id = R.id.catalog_scroll;
      ScrollView catalogScroll = ViewBindings.findChildViewById(rootView, id);
      if (catalogScroll == null) {
        break missingId;
      }

      id = R.id.catalog_search;
      EditText catalogSearch = ViewBindings.findChildViewById(rootView, id);
      if (catalogSearch == null) {
        break missingId;
      }

      id = R.id.catalog_search_back;
      ImageButton catalogSearchBack = ViewBindings.findChildViewById(rootView, id);
      if (catalogSearchBack == null) {
        break missingId;
      }

      id = R.id.catalog_search_label;
      TextView catalogSearchLabel = ViewBindings.findChildViewById(rootView, id);
      if (catalogSearchLabel == null) {
        break missingId;
      }

      id = R.id.catalog_status;
      TextView catalogStatus = ViewBindings.findChildViewById(rootView, id);
      if (catalogStatus == null) {
        break missingId;
      }

      id = R.id.catalog_submit;
      TextView catalogSubmit = ViewBindings.findChildViewById(rootView, id);
      if (catalogSubmit == null) {
        break missingId;
      }

      id = R.id.catalog_title;
      TextView catalogTitle = ViewBindings.findChildViewById(rootView, id);
      if (catalogTitle == null) {
        break missingId;
      }

      // Arguments are positional and many share TextView or LinearLayout, so their order must
      // match the constructor's parameter list exactly; a swap still compiles but wires fields to
      // the wrong views.
      return new ActivityLiveCatalogBinding((FrameLayout) rootView, catalogAdvancedLabel,
          catalogBack, catalogChooseMarket, catalogContent, catalogControls, catalogFilterClear,
          catalogFilterGenres, catalogFilterGroup, catalogFilterLanguage, catalogFilterSort,
          catalogFooter, catalogMarket, catalogMarketLabel, catalogMore, catalogNavDiscover,
          catalogNavDiscoverLabel, catalogNavHome, catalogNavHomeLabel, catalogNavLibrary,
          catalogNavLibraryLabel, catalogNavMe, catalogNavMeLabel, catalogNavRewards,
          catalogNavRewardsLabel, catalogResults, catalogScopeNote, catalogScroll, catalogSearch,
          catalogSearchBack, catalogSearchLabel, catalogStatus, catalogSubmit, catalogTitle);
    }
    // getResourceName turns the integer into the package:type/entry form, so a missing
    // catalog_title, for example, is reported by that entry name instead of a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
