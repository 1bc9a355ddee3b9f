/*
 * Connects code to the views of the view_store_restore layout: a ScrollView root holding five text
 * views, three buttons and a ViewerTopBar. inflate builds the tree, attaches it if asked, and
 * passes its root to bind. bind finds each child by id and either returns a binding with every
 * reference or throws a NullPointerException naming the first missing id. restoreScreen and
 * getRoot give the same root object.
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

/**
 * Only bind calls the private constructor, so a returned binding never holds a null field.
 */
public final class ViewStoreRestoreBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button restoreCheck;

  @NonNull
  public final TextView restoreDescription;

  @NonNull
  public final TextView restoreHeading;

  @NonNull
  public final TextView restoreInfoBody;

  @NonNull
  public final TextView restoreInfoTitle;

  @NonNull
  public final Button restoreLoad;

  @NonNull
  public final Button restoreReturn;

  @NonNull
  public final ScrollView restoreScreen;

  @NonNull
  public final TextView restoreStatus;

  @NonNull
  public final ViewerTopBar restoreTopBar;

  private ViewStoreRestoreBinding(@NonNull ScrollView rootView, @NonNull Button restoreCheck,
      @NonNull TextView restoreDescription, @NonNull TextView restoreHeading,
      @NonNull TextView restoreInfoBody, @NonNull TextView restoreInfoTitle,
      @NonNull Button restoreLoad, @NonNull Button restoreReturn,
      @NonNull ScrollView restoreScreen, @NonNull TextView restoreStatus,
      @NonNull ViewerTopBar restoreTopBar) {
    this.rootView = rootView;
    this.restoreCheck = restoreCheck;
    this.restoreDescription = restoreDescription;
    this.restoreHeading = restoreHeading;
    this.restoreInfoBody = restoreInfoBody;
    this.restoreInfoTitle = restoreInfoTitle;
    this.restoreLoad = restoreLoad;
    this.restoreReturn = restoreReturn;
    this.restoreScreen = restoreScreen;
    this.restoreStatus = restoreStatus;
    this.restoreTopBar = restoreTopBar;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewStoreRestoreBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without parent layout params and left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewStoreRestoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params for the root, but attaching happens only through the
    // addView below.
    View root = inflater.inflate(R.layout.view_store_restore, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewStoreRestoreBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // id is set before each search, so after a break it names the failed lookup. Lookups run in
      // alphabetical order of id name. With restore_heading and restore_status both missing, the
      // block is left at restore_heading, the third lookup.
      id = R.id.restore_check;
      Button restoreCheck = ViewBindings.findChildViewById(rootView, id);
      if (restoreCheck == null) {
        break missingId;
      }

      id = R.id.restore_description;
      TextView restoreDescription = ViewBindings.findChildViewById(rootView, id);
      if (restoreDescription == null) {
        break missingId;
      }

      id = R.id.restore_heading;
      TextView restoreHeading = ViewBindings.findChildViewById(rootView, id);
      if (restoreHeading == null) {
        break missingId;
      }

      id = R.id.restore_info_body;
      TextView restoreInfoBody = ViewBindings.findChildViewById(rootView, id);
      if (restoreInfoBody == null) {
        break missingId;
      }

      id = R.id.restore_info_title;
      TextView restoreInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (restoreInfoTitle == null) {
        break missingId;
      }

      id = R.id.restore_load;
      Button restoreLoad = ViewBindings.findChildViewById(rootView, id);
      if (restoreLoad == null) {
        break missingId;
      }

      id = R.id.restore_return;
      Button restoreReturn = ViewBindings.findChildViewById(rootView, id);
      if (restoreReturn == null) {
        break missingId;
      }

      // The screen field is the root itself, so it has no id lookup. A root that is not a
      // ScrollView fails here with ClassCastException.
      ScrollView restoreScreen = (ScrollView) rootView;

      id = R.id.restore_status;
      TextView restoreStatus = ViewBindings.findChildViewById(rootView, id);
      if (restoreStatus == null) {
        break missingId;
      }

      id = R.id.restore_top_bar;
      // The result is cast to ViewerTopBar on assignment. A view of another class under this id
      // fails with ClassCastException here, not with the missing-view message.
      ViewerTopBar restoreTopBar = ViewBindings.findChildViewById(rootView, id);
      if (restoreTopBar == null) {
        break missingId;
      }

      // Reached only after all nine child lookups succeeded; the root appears twice in the
      // argument list.
      return new ViewStoreRestoreBinding((ScrollView) rootView, restoreCheck, restoreDescription,
          restoreHeading, restoreInfoBody, restoreInfoTitle, restoreLoad, restoreReturn,
          restoreScreen, restoreStatus, restoreTopBar);
    }
    // The id always belongs to one of the lookups above, so the name resolves, e.g.
    // "com.drabedex.viewer:id/restore_status".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
