/*
 * Binds the activity_live_catalog_detail layout, whose root is a ScrollView, to 18 typed view
 * fields. inflate builds the tree from the layout and passes it to bind, and bind looks up each
 * child by ID in order. It constructs the binding only when every view is found and otherwise
 * throws with the name of the first missing ID. The instance holds view references only and has no
 * other state.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * All fields are final and non-null once built, since the private constructor is reachable only
 * from bind after every lookup has succeeded.
 */
public final class ActivityLiveCatalogDetailBinding implements ViewBinding {
  /**
   * Private root returned by getRoot; bind casts the passed view to ScrollView, so a root of
   * another type fails with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Field order, constructor parameter order and bind lookup order all follow the same
   * alphabetical sequence; keep them aligned when adding a view, because the constructor call is
   * positional.
   */
  @NonNull
  public final TextView catalogDetailBack;

  @NonNull
  public final LinearLayout catalogDetailContent;

  @NonNull
  public final TextView catalogDetailCount;

  @NonNull
  public final TextView catalogDetailName;

  @NonNull
  public final TextView catalogDetailReport;

  @NonNull
  public final TextView catalogDetailReportStatus;

  @NonNull
  public final TextView catalogDetailRetry;

  @NonNull
  public final TextView catalogDetailStatus;

  @NonNull
  public final TextView catalogDetailSynopsis;

  @NonNull
  public final LinearLayout catalogDetailTags;

  @NonNull
  public final TextView catalogDetailTitle;

  @NonNull
  public final TextView catalogEpisodeBrowse;

  @NonNull
  public final LinearLayout catalogEpisodeRows;

  @NonNull
  public final LinearLayout catalogEpisodeSection;

  @NonNull
  public final TextView catalogEpisodeSectionTitle;

  @NonNull
  public final TextView catalogEpisodeState;

  /**
   * The only ImageButton here; its lookup in bind is typed as ImageButton, so the layout must use
   * that class or a subclass for this ID.
   */
  @NonNull
  public final ImageButton catalogFavoriteAdd;

  @NonNull
  public final TextView catalogFavoriteStatus;

  /**
   * Stores each reference as given, with no checks, relying on bind to have rejected nulls first.
   */
  private ActivityLiveCatalogDetailBinding(@NonNull ScrollView rootView,
      @NonNull TextView catalogDetailBack, @NonNull LinearLayout catalogDetailContent,
      @NonNull TextView catalogDetailCount, @NonNull TextView catalogDetailName,
      @NonNull TextView catalogDetailReport, @NonNull TextView catalogDetailReportStatus,
      @NonNull TextView catalogDetailRetry, @NonNull TextView catalogDetailStatus,
      @NonNull TextView catalogDetailSynopsis, @NonNull LinearLayout catalogDetailTags,
      @NonNull TextView catalogDetailTitle, @NonNull TextView catalogEpisodeBrowse,
      @NonNull LinearLayout catalogEpisodeRows, @NonNull LinearLayout catalogEpisodeSection,
      @NonNull TextView catalogEpisodeSectionTitle, @NonNull TextView catalogEpisodeState,
      @NonNull ImageButton catalogFavoriteAdd, @NonNull TextView catalogFavoriteStatus) {
    this.rootView = rootView;
    this.catalogDetailBack = catalogDetailBack;
    this.catalogDetailContent = catalogDetailContent;
    this.catalogDetailCount = catalogDetailCount;
    this.catalogDetailName = catalogDetailName;
    this.catalogDetailReport = catalogDetailReport;
    this.catalogDetailReportStatus = catalogDetailReportStatus;
    this.catalogDetailRetry = catalogDetailRetry;
    this.catalogDetailStatus = catalogDetailStatus;
    this.catalogDetailSynopsis = catalogDetailSynopsis;
    this.catalogDetailTags = catalogDetailTags;
    this.catalogDetailTitle = catalogDetailTitle;
    this.catalogEpisodeBrowse = catalogEpisodeBrowse;
    this.catalogEpisodeRows = catalogEpisodeRows;
    this.catalogEpisodeSection = catalogEpisodeSection;
    this.catalogEpisodeSectionTitle = catalogEpisodeSectionTitle;
    this.catalogEpisodeState = catalogEpisodeState;
    this.catalogFavoriteAdd = catalogFavoriteAdd;
    this.catalogFavoriteStatus = catalogFavoriteStatus;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView, so callers can use ScrollView methods on
   * the root without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiveCatalogDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with parent so the root gets its layout params, but never lets the inflater attach;
   * attaching happens here through addView only when attachToParent is true, which requires parent
   * to be non-null.
   */
  @NonNull
  public static ActivityLiveCatalogDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_live_catalog_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the 18 views under rootView in declaration order; the first absent one ends the
   * search, so when several IDs are missing only the earliest in this order is named.
   */
  @NonNull
  public static ActivityLiveCatalogDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so a missing view can be reported by name.
    int id;
    // Breaking out of this block skips the return and lands on the throw below with id still set
    // to the lookup that failed.
    missingId: {
      id = R.id.catalog_detail_back;
      TextView catalogDetailBack = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailBack == null) {
        break missingId;
      }

      id = R.id.catalog_detail_content;
      LinearLayout catalogDetailContent = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailContent == null) {
        break missingId;
      }

      id = R.id.catalog_detail_count;
      TextView catalogDetailCount = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailCount == null) {
        break missingId;
      }

      id = R.id.catalog_detail_name;
      TextView catalogDetailName = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailName == null) {
        break missingId;
      }

      id = R.id.catalog_detail_report;
      TextView catalogDetailReport = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailReport == null) {
        break missingId;
      }

      id = R.id.catalog_detail_report_status;
      TextView catalogDetailReportStatus = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailReportStatus == null) {
        break missingId;
      }

      id = R.id.catalog_detail_retry;
      TextView catalogDetailRetry = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailRetry == null) {
        break missingId;
      }

      id = R.id.catalog_detail_status;
      TextView catalogDetailStatus = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailStatus == null) {
        break missingId;
      }

      id = R.id.catalog_detail_synopsis;
      TextView catalogDetailSynopsis = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailSynopsis == null) {
        break missingId;
      }

      id = R.id.catalog_detail_tags;
      LinearLayout catalogDetailTags = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailTags == null) {
        break missingId;
      }

      id = R.id.catalog_detail_title;
      TextView catalogDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (catalogDetailTitle == null) {
        break missingId;
      }

      id = R.id.catalog_episode_browse;
      TextView catalogEpisodeBrowse = ViewBindings.findChildViewById(rootView, id);
      if (catalogEpisodeBrowse == null) {
        break missingId;
      }

      id = R.id.catalog_episode_rows;
      LinearLayout catalogEpisodeRows = ViewBindings.findChildViewById(rootView, id);
      if (catalogEpisodeRows == null) {
        break missingId;
      }

      id = R.id.catalog_episode_section;
      LinearLayout catalogEpisodeSection = ViewBindings.findChildViewById(rootView, id);
      if (catalogEpisodeSection == null) {
        break missingId;
      }

      id = R.id.catalog_episode_section_title;
      TextView catalogEpisodeSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (catalogEpisodeSectionTitle == null) {
        break missingId;
      }

      id = R.id.catalog_episode_state;
      TextView catalogEpisodeState = ViewBindings.findChildViewById(rootView, id);
      if (catalogEpisodeState == null) {
        break missingId;
      }

      id = R.id.catalog_favorite_add;
      ImageButton catalogFavoriteAdd = ViewBindings.findChildViewById(rootView, id);
      if (catalogFavoriteAdd == null) {
        break missingId;
      }

      id = R.id.catalog_favorite_status;
      TextView catalogFavoriteStatus = ViewBindings.findChildViewById(rootView, id);
      if (catalogFavoriteStatus == null) {
        break missingId;
      }

      // Positional arguments with repeated types: a reordering here compiles but binds fields to
      // the wrong views.
      return new ActivityLiveCatalogDetailBinding((ScrollView) rootView, catalogDetailBack,
          catalogDetailContent, catalogDetailCount, catalogDetailName, catalogDetailReport,
          catalogDetailReportStatus, catalogDetailRetry, catalogDetailStatus, catalogDetailSynopsis,
          catalogDetailTags, catalogDetailTitle, catalogEpisodeBrowse, catalogEpisodeRows,
          catalogEpisodeSection, catalogEpisodeSectionTitle, catalogEpisodeState, catalogFavoriteAdd,
          catalogFavoriteStatus);
    }
    // getResourceName turns the integer into its package:type/entry name, so the message shows an
    // entry such as catalog_detail_title instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
