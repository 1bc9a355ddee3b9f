/*
 * Binds the view_store_manage layout, whose root is a ScrollView, to five text and button
 * children, one ViewerTopBar child and the root itself. inflate creates the tree and delegates to
 * bind, which resolves each child by ID in order and throws for the first missing one.
 * manageScreen and getRoot both return the root.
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

public final class ViewStoreManageBinding implements ViewBinding {
  /**
   * Same object as manageScreen.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView manageDescription;

  @NonNull
  public final TextView manageDetail;

  @NonNull
  public final TextView manageHeading;

  @NonNull
  public final Button manageOpen;

  @NonNull
  public final Button manageReturn;

  /**
   * Set from the root by cast rather than looked up, so it never triggers the missing-view error.
   */
  @NonNull
  public final ScrollView manageScreen;

  @NonNull
  public final ViewerTopBar manageTopBar;

  /**
   * Called only by bind, once every child lookup has succeeded.
   */
  private ViewStoreManageBinding(@NonNull ScrollView rootView,
      @NonNull TextView manageDescription, @NonNull TextView manageDetail,
      @NonNull TextView manageHeading, @NonNull Button manageOpen, @NonNull Button manageReturn,
      @NonNull ScrollView manageScreen, @NonNull ViewerTopBar manageTopBar) {
    this.rootView = rootView;
    this.manageDescription = manageDescription;
    this.manageDetail = manageDetail;
    this.manageHeading = manageHeading;
    this.manageOpen = manageOpen;
    this.manageReturn = manageReturn;
    this.manageScreen = manageScreen;
    this.manageTopBar = manageTopBar;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewStoreManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewStoreManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds to the parent separately, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.view_store_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewStoreManageBinding bind(@NonNull View rootView) {
    // The first view that cannot be found leaves the block and is reported by its ID.
    int id;
    missingId: {
      id = R.id.manage_description;
      TextView manageDescription = ViewBindings.findChildViewById(rootView, id);
      if (manageDescription == null) {
        break missingId;
      }

      id = R.id.manage_detail;
      TextView manageDetail = ViewBindings.findChildViewById(rootView, id);
      if (manageDetail == null) {
        break missingId;
      }

      id = R.id.manage_heading;
      TextView manageHeading = ViewBindings.findChildViewById(rootView, id);
      if (manageHeading == null) {
        break missingId;
      }

      id = R.id.manage_open;
      Button manageOpen = ViewBindings.findChildViewById(rootView, id);
      if (manageOpen == null) {
        break missingId;
      }

      id = R.id.manage_return;
      Button manageReturn = ViewBindings.findChildViewById(rootView, id);
      if (manageReturn == null) {
        break missingId;
      }

      // The cast sits between the manage_return and manage_top_bar lookups, so a root that is not
      // a ScrollView throws ClassCastException before the top bar is checked.
      ScrollView manageScreen = (ScrollView) rootView;

      id = R.id.manage_top_bar;
      // The assignment casts the found view to ViewerTopBar, so this ID must belong to that class
      // in the layout.
      ViewerTopBar manageTopBar = ViewBindings.findChildViewById(rootView, id);
      if (manageTopBar == null) {
        break missingId;
      }

      return new ViewStoreManageBinding((ScrollView) rootView, manageDescription, manageDetail,
          manageHeading, manageOpen, manageReturn, manageScreen, manageTopBar);
    }
    // id names the failing lookup, for example manage_open if that button is absent, because each
    // step assigns id before searching.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
