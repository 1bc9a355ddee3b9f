/*
 * Gives typed access to the views of the activity_browse_market layout, so callers can use them
 * without their own findViewById calls. The inflate methods build the view tree and pass it to
 * bind. bind looks up 23 descendant views by ID and fails on the first one it cannot find. The
 * private constructor then stores them in final fields. Afterwards the binding only hands out
 * references: getRoot returns the ScrollView root, and the public fields return the looked-up
 * views.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ui.ViewerTopBar;

/**
 * Every field is final and set once in the private constructor, which only bind calls, so any
 * instance has all 23 views present.
 */
public final class ActivityBrowseMarketBinding implements ViewBinding {
  /**
   * Holds the same object that bind received, cast to ScrollView; getRoot returns it as the view
   * callers attach to a window or parent.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The Br, Cn, Es and Us fields share one shape: a LinearLayout, a check ImageView, and detail
   * and title TextViews. Each is found on its own by ID under the root, so nothing here proves
   * which container holds which.
   */
  @NonNull
  public final LinearLayout browseMarketBr;

  @NonNull
  public final ImageView browseMarketBrCheck;

  @NonNull
  public final TextView browseMarketBrDetail;

  @NonNull
  public final TextView browseMarketBrTitle;

  @NonNull
  public final LinearLayout browseMarketCn;

  @NonNull
  public final ImageView browseMarketCnCheck;

  @NonNull
  public final TextView browseMarketCnDetail;

  @NonNull
  public final TextView browseMarketCnTitle;

  @NonNull
  public final Button browseMarketDone;

  @NonNull
  public final LinearLayout browseMarketEs;

  @NonNull
  public final ImageView browseMarketEsCheck;

  @NonNull
  public final TextView browseMarketEsDetail;

  @NonNull
  public final TextView browseMarketEsTitle;

  @NonNull
  public final TextView browseMarketIntro;

  @NonNull
  public final Button browseMarketRetry;

  @NonNull
  public final TextView browseMarketScope;

  @NonNull
  public final TextView browseMarketStatus;

  @NonNull
  public final TextView browseMarketStoreTitle;

  @NonNull
  public final ViewerTopBar browseMarketTopBar;

  @NonNull
  public final LinearLayout browseMarketUs;

  @NonNull
  public final ImageView browseMarketUsCheck;

  @NonNull
  public final TextView browseMarketUsDetail;

  @NonNull
  public final TextView browseMarketUsTitle;

  /**
   * Stores the references it is given and creates no views; being private, it can only be reached
   * through bind after every lookup has succeeded.
   */
  private ActivityBrowseMarketBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout browseMarketBr, @NonNull ImageView browseMarketBrCheck,
      @NonNull TextView browseMarketBrDetail, @NonNull TextView browseMarketBrTitle,
      @NonNull LinearLayout browseMarketCn, @NonNull ImageView browseMarketCnCheck,
      @NonNull TextView browseMarketCnDetail, @NonNull TextView browseMarketCnTitle,
      @NonNull Button browseMarketDone, @NonNull LinearLayout browseMarketEs,
      @NonNull ImageView browseMarketEsCheck, @NonNull TextView browseMarketEsDetail,
      @NonNull TextView browseMarketEsTitle, @NonNull TextView browseMarketIntro,
      @NonNull Button browseMarketRetry, @NonNull TextView browseMarketScope,
      @NonNull TextView browseMarketStatus, @NonNull TextView browseMarketStoreTitle,
      @NonNull ViewerTopBar browseMarketTopBar, @NonNull LinearLayout browseMarketUs,
      @NonNull ImageView browseMarketUsCheck, @NonNull TextView browseMarketUsDetail,
      @NonNull TextView browseMarketUsTitle) {
    this.rootView = rootView;
    this.browseMarketBr = browseMarketBr;
    this.browseMarketBrCheck = browseMarketBrCheck;
    this.browseMarketBrDetail = browseMarketBrDetail;
    this.browseMarketBrTitle = browseMarketBrTitle;
    this.browseMarketCn = browseMarketCn;
    this.browseMarketCnCheck = browseMarketCnCheck;
    this.browseMarketCnDetail = browseMarketCnDetail;
    this.browseMarketCnTitle = browseMarketCnTitle;
    this.browseMarketDone = browseMarketDone;
    this.browseMarketEs = browseMarketEs;
    this.browseMarketEsCheck = browseMarketEsCheck;
    this.browseMarketEsDetail = browseMarketEsDetail;
    this.browseMarketEsTitle = browseMarketEsTitle;
    this.browseMarketIntro = browseMarketIntro;
    this.browseMarketRetry = browseMarketRetry;
    this.browseMarketScope = browseMarketScope;
    this.browseMarketStatus = browseMarketStatus;
    this.browseMarketStoreTitle = browseMarketStoreTitle;
    this.browseMarketTopBar = browseMarketTopBar;
    this.browseMarketUs = browseMarketUs;
    this.browseMarketUsCheck = browseMarketUsCheck;
    this.browseMarketUsDetail = browseMarketUsDetail;
    this.browseMarketUsTitle = browseMarketUsTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as calling the three-argument form with a null parent and false, so the result is
   * attached nowhere and the root's layout parameters are not resolved against any parent.
   */
  @NonNull
  public static ActivityBrowseMarketBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBrowseMarketBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout parameters that suit its type.
    // attachToRoot is always false, so this returns the layout root rather than the parent, and
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_browse_market, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a layout missing a view throws only after its root
    // has already been added to the parent.
    return bind(root);
  }

  /**
   * Accepts any view tree whose root is a ScrollView with descendants carrying all 23 IDs. Lookups
   * run in alphabetical ID order, and each call returns a new binding.
   */
  @NonNull
  public static ActivityBrowseMarketBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be named in the exception below.
    int id;
    // A failed lookup breaks out of this labeled block and skips the return, so the code after the
    // block runs only on failure, with id holding the failing ID. For example, if
    // browse_market_cn_check is absent, the five lookups before it succeed, id is left at
    // R.id.browse_market_cn_check, and the exception names that resource.
    missingId: {
      id = R.id.browse_market_br;
      LinearLayout browseMarketBr = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketBr == null) {
        break missingId;
      }

      id = R.id.browse_market_br_check;
      ImageView browseMarketBrCheck = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketBrCheck == null) {
        break missingId;
      }

      id = R.id.browse_market_br_detail;
      TextView browseMarketBrDetail = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketBrDetail == null) {
        break missingId;
      }

      id = R.id.browse_market_br_title;
      TextView browseMarketBrTitle = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketBrTitle == null) {
        break missingId;
      }

      id = R.id.browse_market_cn;
      LinearLayout browseMarketCn = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketCn == null) {
        break missingId;
      }

      id = R.id.browse_market_cn_check;
      ImageView browseMarketCnCheck = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketCnCheck == null) {
        break missingId;
      }

      id = R.id.browse_market_cn_detail;
      TextView browseMarketCnDetail = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketCnDetail == null) {
        break missingId;
      }

      id = R.id.browse_market_cn_title;
      TextView browseMarketCnTitle = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketCnTitle == null) {
        break missingId;
      }

      id = R.id.browse_market_done;
      Button browseMarketDone = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketDone == null) {
        break missingId;
      }

      id = R.id.browse_market_es;
      LinearLayout browseMarketEs = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketEs == null) {
        break missingId;
      }

      id = R.id.browse_market_es_check;
      ImageView browseMarketEsCheck = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketEsCheck == null) {
        break missingId;
      }

      id = R.id.browse_market_es_detail;
      TextView browseMarketEsDetail = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketEsDetail == null) {
        break missingId;
      }

      id = R.id.browse_market_es_title;
      TextView browseMarketEsTitle = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketEsTitle == null) {
        break missingId;
      }

      id = R.id.browse_market_intro;
      TextView browseMarketIntro = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketIntro == null) {
        break missingId;
      }

      id = R.id.browse_market_retry;
      Button browseMarketRetry = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketRetry == null) {
        break missingId;
      }

      id = R.id.browse_market_scope;
      TextView browseMarketScope = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketScope == null) {
        break missingId;
      }

      id = R.id.browse_market_status;
      TextView browseMarketStatus = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketStatus == null) {
        break missingId;
      }

      id = R.id.browse_market_store_title;
      TextView browseMarketStoreTitle = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketStoreTitle == null) {
        break missingId;
      }

      id = R.id.browse_market_top_bar;
      ViewerTopBar browseMarketTopBar = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketTopBar == null) {
        break missingId;
      }

      id = R.id.browse_market_us;
      LinearLayout browseMarketUs = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketUs == null) {
        break missingId;
      }

      id = R.id.browse_market_us_check;
      ImageView browseMarketUsCheck = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketUsCheck == null) {
        break missingId;
      }

      id = R.id.browse_market_us_detail;
      TextView browseMarketUsDetail = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketUsDetail == null) {
        break missingId;
      }

      id = R.id.browse_market_us_title;
      TextView browseMarketUsTitle = ViewBindings.findChildViewById(rootView, id);
      if (browseMarketUsTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ScrollView; it is reached only
      // after all 23 lookups have succeeded.
      return new ActivityBrowseMarketBinding((ScrollView) rootView, browseMarketBr,
          browseMarketBrCheck, browseMarketBrDetail, browseMarketBrTitle, browseMarketCn,
          browseMarketCnCheck, browseMarketCnDetail, browseMarketCnTitle, browseMarketDone,
          browseMarketEs, browseMarketEsCheck, browseMarketEsDetail, browseMarketEsTitle,
          browseMarketIntro, browseMarketRetry, browseMarketScope, browseMarketStatus,
          browseMarketStoreTitle, browseMarketTopBar, browseMarketUs, browseMarketUsCheck,
          browseMarketUsDetail, browseMarketUsTitle);
    }
    // Converts the numeric ID left by the failed lookup into its full package:type/entry resource
    // name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing ID in lookup order is reported, even when several views are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
