/*
 * Connects the store screen's layout to typed fields, so callers reach its twenty-one views
 * without repeated lookups. Callers get an instance only through inflate or bind. inflate builds
 * the view tree from the store layout and hands its root to bind. bind looks up each required
 * descendant by id in a fixed order, then either returns a fully populated binding or throws
 * naming the first id it did not find. Once built, every view field refers to a view inside the
 * tree returned by getRoot.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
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
 * All references are final, so a binding stays tied to the one view tree it was built from. If the
 * layout is inflated again, a new inflate or bind is needed.
 */
public final class ActivityLiveStoreBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button storeBuy;

  @NonNull
  public final TextView storeEpisodeContext;

  @NonNull
  public final TextView storeFacts;

  @NonNull
  public final TextView storeIntro;

  @NonNull
  public final ScrollView storeMain;

  @NonNull
  public final Button storeManage;

  @NonNull
  public final Button storeMore;

  @NonNull
  public final LinearLayout storeMoreOptions;

  @NonNull
  public final Button storePendingOpen;

  @NonNull
  public final LinearLayout storeProducts;

  @NonNull
  public final Button storeRead;

  @NonNull
  public final Button storeRecover;

  @NonNull
  public final Button storeRestore;

  @NonNull
  public final Button storeReturnToEpisode;

  @NonNull
  public final Button storeSignIn;

  @NonNull
  public final TextView storeStatus;

  @NonNull
  public final Button storeSupport;

  @NonNull
  public final TextView storeTerms;

  @NonNull
  public final ViewerTopBar storeTopBar;

  @NonNull
  public final TextView storeVip;

  @NonNull
  public final Button storeWallet;

  /**
   * Private, so instances come only from bind, which has already checked every looked-up view
   * against null; the constructor just stores them.
   */
  private ActivityLiveStoreBinding(@NonNull FrameLayout rootView, @NonNull Button storeBuy,
      @NonNull TextView storeEpisodeContext, @NonNull TextView storeFacts, @NonNull TextView storeIntro,
      @NonNull ScrollView storeMain, @NonNull Button storeManage, @NonNull Button storeMore,
      @NonNull LinearLayout storeMoreOptions, @NonNull Button storePendingOpen,
      @NonNull LinearLayout storeProducts, @NonNull Button storeRead, @NonNull Button storeRecover,
      @NonNull Button storeRestore, @NonNull Button storeReturnToEpisode,
      @NonNull Button storeSignIn, @NonNull TextView storeStatus, @NonNull Button storeSupport,
      @NonNull TextView storeTerms, @NonNull ViewerTopBar storeTopBar, @NonNull TextView storeVip,
      @NonNull Button storeWallet) {
    this.rootView = rootView;
    this.storeBuy = storeBuy;
    this.storeEpisodeContext = storeEpisodeContext;
    this.storeFacts = storeFacts;
    this.storeIntro = storeIntro;
    this.storeMain = storeMain;
    this.storeManage = storeManage;
    this.storeMore = storeMore;
    this.storeMoreOptions = storeMoreOptions;
    this.storePendingOpen = storePendingOpen;
    this.storeProducts = storeProducts;
    this.storeRead = storeRead;
    this.storeRecover = storeRecover;
    this.storeRestore = storeRestore;
    this.storeReturnToEpisode = storeReturnToEpisode;
    this.storeSignIn = storeSignIn;
    this.storeStatus = storeStatus;
    this.storeSupport = storeSupport;
    this.storeTerms = storeTerms;
    this.storeTopBar = storeTopBar;
    this.storeVip = storeVip;
    this.storeWallet = storeWallet;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the view that bind received, the ancestor of every view field.
    return rootView;
  }

  @NonNull
  public static ActivityLiveStoreBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveStoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent so the inflater can build layout params for the root, but always with attach
    // false. Attaching is done by hand below so that bind always receives the layout's own root,
    // not the parent.
    View root = inflater.inflate(R.layout.activity_live_store, parent, false);
    // When attachToParent is true, parent must be non-null because it is dereferenced here; when
    // it is false, parent may be null.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if a view is missing, the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityLiveStoreBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The labeled block lets any failed lookup jump past the constructor call straight to the
    // error path. Reaching the return means every lookup succeeded.
    missingId: {
      // id is set before each lookup so that after a break it still holds the id that failed. For
      // example, if store_buy exists but store_episode_context does not, the exception names
      // store_episode_context.
      id = R.id.store_buy;
      // findChildViewById searches the root's descendants, not the root itself. It returns the
      // view cast to the declared variable type, so a view of another class under this id fails
      // with a cast error at this assignment.
      Button storeBuy = ViewBindings.findChildViewById(rootView, id);
      if (storeBuy == null) {
        break missingId;
      }

      id = R.id.store_episode_context;
      TextView storeEpisodeContext = ViewBindings.findChildViewById(rootView, id);
      if (storeEpisodeContext == null) {
        break missingId;
      }

      id = R.id.store_facts;
      TextView storeFacts = ViewBindings.findChildViewById(rootView, id);
      if (storeFacts == null) {
        break missingId;
      }

      id = R.id.store_intro;
      TextView storeIntro = ViewBindings.findChildViewById(rootView, id);
      if (storeIntro == null) {
        break missingId;
      }

      id = R.id.store_main;
      ScrollView storeMain = ViewBindings.findChildViewById(rootView, id);
      if (storeMain == null) {
        break missingId;
      }

      id = R.id.store_manage;
      Button storeManage = ViewBindings.findChildViewById(rootView, id);
      if (storeManage == null) {
        break missingId;
      }

      id = R.id.store_more;
      Button storeMore = ViewBindings.findChildViewById(rootView, id);
      if (storeMore == null) {
        break missingId;
      }

      id = R.id.store_more_options;
      LinearLayout storeMoreOptions = ViewBindings.findChildViewById(rootView, id);
      if (storeMoreOptions == null) {
        break missingId;
      }

      id = R.id.store_pending_open;
      Button storePendingOpen = ViewBindings.findChildViewById(rootView, id);
      if (storePendingOpen == null) {
        break missingId;
      }

      id = R.id.store_products;
      LinearLayout storeProducts = ViewBindings.findChildViewById(rootView, id);
      if (storeProducts == null) {
        break missingId;
      }

      id = R.id.store_read;
      Button storeRead = ViewBindings.findChildViewById(rootView, id);
      if (storeRead == null) {
        break missingId;
      }

      id = R.id.store_recover;
      Button storeRecover = ViewBindings.findChildViewById(rootView, id);
      if (storeRecover == null) {
        break missingId;
      }

      id = R.id.store_restore;
      Button storeRestore = ViewBindings.findChildViewById(rootView, id);
      if (storeRestore == null) {
        break missingId;
      }

      id = R.id.store_return_to_episode;
      Button storeReturnToEpisode = ViewBindings.findChildViewById(rootView, id);
      if (storeReturnToEpisode == null) {
        break missingId;
      }

      id = R.id.store_sign_in;
      Button storeSignIn = ViewBindings.findChildViewById(rootView, id);
      if (storeSignIn == null) {
        break missingId;
      }

      id = R.id.store_status;
      TextView storeStatus = ViewBindings.findChildViewById(rootView, id);
      if (storeStatus == null) {
        break missingId;
      }

      id = R.id.store_support;
      Button storeSupport = ViewBindings.findChildViewById(rootView, id);
      if (storeSupport == null) {
        break missingId;
      }

      id = R.id.store_terms;
      TextView storeTerms = ViewBindings.findChildViewById(rootView, id);
      if (storeTerms == null) {
        break missingId;
      }

      // The custom top bar is looked up like the platform widgets; the layout must declare it with
      // this class for the assignment to succeed.
      id = R.id.store_top_bar;
      ViewerTopBar storeTopBar = ViewBindings.findChildViewById(rootView, id);
      if (storeTopBar == null) {
        break missingId;
      }

      id = R.id.store_vip;
      TextView storeVip = ViewBindings.findChildViewById(rootView, id);
      if (storeVip == null) {
        break missingId;
      }

      // Last lookup; the order only decides which id is reported when several are missing.
      id = R.id.store_wallet;
      Button storeWallet = ViewBindings.findChildViewById(rootView, id);
      if (storeWallet == null) {
        break missingId;
      }

      // A layout whose top-level element is not a FrameLayout fails at this cast even when every
      // child was found.
      return new ActivityLiveStoreBinding((FrameLayout) rootView, storeBuy, storeEpisodeContext,
          storeFacts, storeIntro, storeMain, storeManage, storeMore, storeMoreOptions,
          storePendingOpen, storeProducts, storeRead, storeRecover, storeRestore,
          storeReturnToEpisode, storeSignIn, storeStatus, storeSupport, storeTerms, storeTopBar,
          storeVip, storeWallet);
    }
    // Turns the numeric id into its full resource name, in package:type/entry form, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException at bind time rather than on a later field
    // access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
