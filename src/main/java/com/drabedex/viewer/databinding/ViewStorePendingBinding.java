/*
 * Connects code to the views of the view_store_pending layout, whose root is a ScrollView. Either
 * inflate overload builds the view tree from that layout, attaches it to a parent if asked, and
 * passes the root to bind. bind looks up each required child by id under the root. It then either
 * returns a binding with final references to all of them or throws a NullPointerException naming
 * the first id it could not find. Callers reach the views through the public fields and the root
 * through getRoot.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
 * Instances come only from bind, through the private constructor, so every field of a returned
 * binding is non-null.
 */
public final class ViewStorePendingBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button storeCheckGooglePayment;

  @NonNull
  public final Button storeDiscard;

  @NonNull
  public final Button storeFinish;

  @NonNull
  public final LinearLayout storeHistory;

  @NonNull
  public final ImageButton storePendingBack;

  @NonNull
  public final TextView storePendingEmpty;

  @NonNull
  public final TextView storePendingFacts;

  @NonNull
  public final Button storePendingReload;

  @NonNull
  public final ScrollView storePendingScreen;

  @NonNull
  public final TextView storePendingStatus;

  @NonNull
  public final TextView storePendingTitle;

  @NonNull
  public final Button storeReceipt;

  @NonNull
  public final Button storeVerify;

  private ViewStorePendingBinding(@NonNull ScrollView rootView,
      @NonNull Button storeCheckGooglePayment, @NonNull Button storeDiscard,
      @NonNull Button storeFinish, @NonNull LinearLayout storeHistory,
      @NonNull ImageButton storePendingBack, @NonNull TextView storePendingEmpty,
      @NonNull TextView storePendingFacts, @NonNull Button storePendingReload,
      @NonNull ScrollView storePendingScreen, @NonNull TextView storePendingStatus,
      @NonNull TextView storePendingTitle, @NonNull Button storeReceipt,
      @NonNull Button storeVerify) {
    // Stores the references as given; bind has already checked each lookup result for null before
    // this runs.
    this.rootView = rootView;
    this.storeCheckGooglePayment = storeCheckGooglePayment;
    this.storeDiscard = storeDiscard;
    this.storeFinish = storeFinish;
    this.storeHistory = storeHistory;
    this.storePendingBack = storePendingBack;
    this.storePendingEmpty = storePendingEmpty;
    this.storePendingFacts = storePendingFacts;
    this.storePendingReload = storePendingReload;
    this.storePendingScreen = storePendingScreen;
    this.storePendingStatus = storePendingStatus;
    this.storePendingTitle = storePendingTitle;
    this.storeReceipt = storeReceipt;
    this.storeVerify = storeVerify;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewStorePendingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a parent, but the binding is
    // built the same way.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewStorePendingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params for the root
    // from the parent. Attaching is left to the addView below, so the same root reaches bind
    // either way.
    View root = inflater.inflate(R.layout.view_store_pending, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewStorePendingBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Each lookup sets id before searching, so a break leaves id holding the failed lookup.
      // Lookups run in alphabetical order of id name. If store_finish and store_verify were both
      // missing, the block is left at store_finish, the third lookup, and only that name is
      // reported.
      id = R.id.store_check_google_payment;
      Button storeCheckGooglePayment = ViewBindings.findChildViewById(rootView, id);
      if (storeCheckGooglePayment == null) {
        break missingId;
      }

      id = R.id.store_discard;
      Button storeDiscard = ViewBindings.findChildViewById(rootView, id);
      if (storeDiscard == null) {
        break missingId;
      }

      id = R.id.store_finish;
      Button storeFinish = ViewBindings.findChildViewById(rootView, id);
      if (storeFinish == null) {
        break missingId;
      }

      id = R.id.store_history;
      LinearLayout storeHistory = ViewBindings.findChildViewById(rootView, id);
      if (storeHistory == null) {
        break missingId;
      }

      id = R.id.store_pending_back;
      ImageButton storePendingBack = ViewBindings.findChildViewById(rootView, id);
      if (storePendingBack == null) {
        break missingId;
      }

      id = R.id.store_pending_empty;
      TextView storePendingEmpty = ViewBindings.findChildViewById(rootView, id);
      if (storePendingEmpty == null) {
        break missingId;
      }

      id = R.id.store_pending_facts;
      TextView storePendingFacts = ViewBindings.findChildViewById(rootView, id);
      if (storePendingFacts == null) {
        break missingId;
      }

      id = R.id.store_pending_reload;
      Button storePendingReload = ViewBindings.findChildViewById(rootView, id);
      if (storePendingReload == null) {
        break missingId;
      }

      // No lookup is needed because this view is the root itself. If the layout's root is not a
      // ScrollView, the cast throws ClassCastException rather than the missing-view
      // NullPointerException.
      ScrollView storePendingScreen = (ScrollView) rootView;

      id = R.id.store_pending_status;
      TextView storePendingStatus = ViewBindings.findChildViewById(rootView, id);
      if (storePendingStatus == null) {
        break missingId;
      }

      id = R.id.store_pending_title;
      TextView storePendingTitle = ViewBindings.findChildViewById(rootView, id);
      if (storePendingTitle == null) {
        break missingId;
      }

      id = R.id.store_receipt;
      Button storeReceipt = ViewBindings.findChildViewById(rootView, id);
      if (storeReceipt == null) {
        break missingId;
      }

      id = R.id.store_verify;
      Button storeVerify = ViewBindings.findChildViewById(rootView, id);
      if (storeVerify == null) {
        break missingId;
      }

      // Reached only when all twelve child lookups succeeded.
      return new ViewStorePendingBinding((ScrollView) rootView, storeCheckGooglePayment,
          storeDiscard, storeFinish, storeHistory, storePendingBack, storePendingEmpty,
          storePendingFacts, storePendingReload, storePendingScreen, storePendingStatus,
          storePendingTitle, storeReceipt, storeVerify);
    }
    // getResourceName returns the full name, for example
    // "com.drabedex.viewer:id/store_discard", so the message points at the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing is returned on this path, so callers never receive a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
