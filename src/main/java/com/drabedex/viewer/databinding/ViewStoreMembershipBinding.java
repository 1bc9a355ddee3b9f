/*
 * Binds the view_store_membership layout, whose root is a ScrollView, to five text views, two
 * buttons and a ViewerTopBar. It also exposes the root under the name membershipScreen. inflate
 * creates the tree and passes it to bind. bind resolves the eight children by ID in a fixed order,
 * throwing for the first that is absent, and only then constructs the holder. Its fields never
 * change afterwards.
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

public final class ViewStoreMembershipBinding implements ViewBinding {
  /**
   * Returned by getRoot and identical to membershipScreen.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView membershipActive;

  @NonNull
  public final TextView membershipExpiry;

  @NonNull
  public final TextView membershipExpiryLabel;

  @NonNull
  public final Button membershipManage;

  @NonNull
  public final TextView membershipNote;

  @NonNull
  public final Button membershipRestore;

  /**
   * Assigned from the root by cast in bind, not found by ID.
   */
  @NonNull
  public final ScrollView membershipScreen;

  @NonNull
  public final TextView membershipStore;

  @NonNull
  public final ViewerTopBar membershipTopBar;

  /**
   * Only bind constructs this, after all eight child lookups have succeeded.
   */
  private ViewStoreMembershipBinding(@NonNull ScrollView rootView,
      @NonNull TextView membershipActive, @NonNull TextView membershipExpiry,
      @NonNull TextView membershipExpiryLabel, @NonNull Button membershipManage,
      @NonNull TextView membershipNote, @NonNull Button membershipRestore,
      @NonNull ScrollView membershipScreen, @NonNull TextView membershipStore,
      @NonNull ViewerTopBar membershipTopBar) {
    this.rootView = rootView;
    this.membershipActive = membershipActive;
    this.membershipExpiry = membershipExpiry;
    this.membershipExpiryLabel = membershipExpiryLabel;
    this.membershipManage = membershipManage;
    this.membershipNote = membershipNote;
    this.membershipRestore = membershipRestore;
    this.membershipScreen = membershipScreen;
    this.membershipStore = membershipStore;
    this.membershipTopBar = membershipTopBar;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewStoreMembershipBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewStoreMembershipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, and attaches through addView only when asked. attachToParent true with a
    // null parent throws there.
    View root = inflater.inflate(R.layout.view_store_membership, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewStoreMembershipBinding bind(@NonNull View rootView) {
    // The first view that cannot be found leaves the block and is reported by its ID.
    int id;
    // A null result leaves the block with id set to that view's ID, and skips every later lookup.
    missingId: {
      id = R.id.membership_active;
      TextView membershipActive = ViewBindings.findChildViewById(rootView, id);
      if (membershipActive == null) {
        break missingId;
      }

      id = R.id.membership_expiry;
      TextView membershipExpiry = ViewBindings.findChildViewById(rootView, id);
      if (membershipExpiry == null) {
        break missingId;
      }

      id = R.id.membership_expiry_label;
      TextView membershipExpiryLabel = ViewBindings.findChildViewById(rootView, id);
      if (membershipExpiryLabel == null) {
        break missingId;
      }

      id = R.id.membership_manage;
      Button membershipManage = ViewBindings.findChildViewById(rootView, id);
      if (membershipManage == null) {
        break missingId;
      }

      id = R.id.membership_note;
      TextView membershipNote = ViewBindings.findChildViewById(rootView, id);
      if (membershipNote == null) {
        break missingId;
      }

      id = R.id.membership_restore;
      Button membershipRestore = ViewBindings.findChildViewById(rootView, id);
      if (membershipRestore == null) {
        break missingId;
      }

      // A root that is not a ScrollView throws ClassCastException here, after the restore button
      // was found but before membership_store is checked.
      ScrollView membershipScreen = (ScrollView) rootView;

      id = R.id.membership_store;
      TextView membershipStore = ViewBindings.findChildViewById(rootView, id);
      if (membershipStore == null) {
        break missingId;
      }

      id = R.id.membership_top_bar;
      // Assigned with a cast to ViewerTopBar, so the layout must use that class for this ID.
      ViewerTopBar membershipTopBar = ViewBindings.findChildViewById(rootView, id);
      if (membershipTopBar == null) {
        break missingId;
      }

      // rootView is passed twice, once as the private root and once as membershipScreen.
      return new ViewStoreMembershipBinding((ScrollView) rootView, membershipActive, membershipExpiry,
          membershipExpiryLabel, membershipManage, membershipNote, membershipRestore,
          membershipScreen, membershipStore, membershipTopBar);
    }
    // For example, if membership_expiry_label is missing, membershipActive and membershipExpiry
    // were found, id holds the label's ID, and the exception message carries its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
