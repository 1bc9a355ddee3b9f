/*
 * Binds the seven required views of the dialog_browse_market_confirmation layout, two buttons,
 * four texts and a top bar, under a ScrollView root. The inflate overloads create the layout and
 * pass it to bind. bind resolves each child by id, accept first and top bar last, and fails on the
 * first absent one. No public field holds the root, so getRoot is the only way to reach it.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ui.ViewerTopBar;

public final class DialogBrowseMarketConfirmationBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button marketConfirmationAccept;

  @NonNull
  public final Button marketConfirmationCancel;

  @NonNull
  public final TextView marketConfirmationIntro;

  @NonNull
  public final TextView marketConfirmationScope;

  @NonNull
  public final TextView marketConfirmationStore;

  @NonNull
  public final TextView marketConfirmationTitle;

  @NonNull
  public final ViewerTopBar marketConfirmationTopBar;

  /**
   * Reachable only from bind, so every argument has already been checked for null.
   */
  private DialogBrowseMarketConfirmationBinding(@NonNull ScrollView rootView,
      @NonNull Button marketConfirmationAccept, @NonNull Button marketConfirmationCancel,
      @NonNull TextView marketConfirmationIntro, @NonNull TextView marketConfirmationScope,
      @NonNull TextView marketConfirmationStore, @NonNull TextView marketConfirmationTitle,
      @NonNull ViewerTopBar marketConfirmationTopBar) {
    this.rootView = rootView;
    this.marketConfirmationAccept = marketConfirmationAccept;
    this.marketConfirmationCancel = marketConfirmationCancel;
    this.marketConfirmationIntro = marketConfirmationIntro;
    this.marketConfirmationScope = marketConfirmationScope;
    this.marketConfirmationStore = marketConfirmationStore;
    this.marketConfirmationTitle = marketConfirmationTitle;
    this.marketConfirmationTopBar = marketConfirmationTopBar;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBrowseMarketConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach. The returned root then has no layout params until
    // the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBrowseMarketConfirmationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the inflater returns the layout root and not parent,
    // whatever the caller passes. The parent still supplies layout params when it is given.
    View root = inflater.inflate(R.layout.dialog_browse_market_confirmation, parent, false);
    if (attachToParent) {
      // Runs only on request. A null parent with attachToParent set fails here with
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBrowseMarketConfirmationBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so after a break it still holds the id that came back null.
    int id;
    // Lookups run in the order written. If both market_confirmation_store and
    // market_confirmation_title are absent, the block exits at store and only that name is
    // reported.
    missingId: {
      id = R.id.market_confirmation_accept;
      Button marketConfirmationAccept = ViewBindings.findChildViewById(rootView, id);
      if (marketConfirmationAccept == null) {
        break missingId;
      }

      id = R.id.market_confirmation_cancel;
      Button marketConfirmationCancel = ViewBindings.findChildViewById(rootView, id);
      if (marketConfirmationCancel == null) {
        break missingId;
      }

      id = R.id.market_confirmation_intro;
      TextView marketConfirmationIntro = ViewBindings.findChildViewById(rootView, id);
      if (marketConfirmationIntro == null) {
        break missingId;
      }

      id = R.id.market_confirmation_scope;
      TextView marketConfirmationScope = ViewBindings.findChildViewById(rootView, id);
      if (marketConfirmationScope == null) {
        break missingId;
      }

      id = R.id.market_confirmation_store;
      TextView marketConfirmationStore = ViewBindings.findChildViewById(rootView, id);
      if (marketConfirmationStore == null) {
        break missingId;
      }

      id = R.id.market_confirmation_title;
      TextView marketConfirmationTitle = ViewBindings.findChildViewById(rootView, id);
      if (marketConfirmationTitle == null) {
        break missingId;
      }

      id = R.id.market_confirmation_top_bar;
      // The lookup is typed by assignment, so a view under this id that is not a ViewerTopBar
      // throws ClassCastException, not the missing-view error.
      ViewerTopBar marketConfirmationTopBar = ViewBindings.findChildViewById(rootView, id);
      if (marketConfirmationTopBar == null) {
        break missingId;
      }

      // The root cast happens only after every lookup has passed. A non-ScrollView root therefore
      // fails only when all seven children are present.
      return new DialogBrowseMarketConfirmationBinding((ScrollView) rootView,
          marketConfirmationAccept, marketConfirmationCancel, marketConfirmationIntro,
          marketConfirmationScope, marketConfirmationStore, marketConfirmationTitle,
          marketConfirmationTopBar);
    }
    // Looked up only on the failure path, so a successful bind never touches Resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
