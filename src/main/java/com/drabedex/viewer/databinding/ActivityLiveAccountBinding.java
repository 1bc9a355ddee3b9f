/*
 * Binds the activity_live_account layout, whose root is a ScrollView, to typed fields for 16 child
 * views plus the root. inflate turns the resource into a view tree, and bind resolves each child
 * by id and builds an instance through the private constructor, so every instance comes from a
 * successful bind. The root appears twice: as the private rootView returned by getRoot and as the
 * public accountRoot field, and both hold the same ScrollView object. If any id is absent, bind
 * throws and names the first missing one.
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

/**
 * All fields are final and set once, so a binding stays tied to a single inflated tree.
 */
public final class ActivityLiveAccountBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button accountBack;

  @NonNull
  public final TextView accountCoinsValue;

  @NonNull
  public final TextView accountDebtValue;

  @NonNull
  public final TextView accountIdentity;

  @NonNull
  public final TextView accountPointsValue;

  @NonNull
  public final Button accountRetry;

  @NonNull
  public final Button accountRewards;

  /**
   * Not looked up by id: bind takes it straight from the root it was given, so it is the same
   * object getRoot returns.
   */
  @NonNull
  public final ScrollView accountRoot;

  @NonNull
  public final Button accountSignInNotice;

  @NonNull
  public final TextView accountStatus;

  @NonNull
  public final Button accountTopUp;

  /**
   * The six liveAccountWord* fields are all TextViews and are looked up after the account_* views,
   * so they are only checked once every account_* id has resolved.
   */
  @NonNull
  public final TextView liveAccountWordAccountCoinDebt;

  @NonNull
  public final TextView liveAccountWordAccountCoins;

  @NonNull
  public final TextView liveAccountWordAccountHeading;

  @NonNull
  public final TextView liveAccountWordAccountPoints;

  @NonNull
  public final TextView liveAccountWordAccountReadNote;

  @NonNull
  public final TextView liveAccountWordMeTabLabel;

  /**
   * Receives only views that bind has already found non-null, and the root twice, as rootView and
   * accountRoot.
   */
  private ActivityLiveAccountBinding(@NonNull ScrollView rootView, @NonNull Button accountBack,
      @NonNull TextView accountCoinsValue, @NonNull TextView accountDebtValue,
      @NonNull TextView accountIdentity, @NonNull TextView accountPointsValue,
      @NonNull Button accountRetry, @NonNull Button accountRewards, @NonNull ScrollView accountRoot,
      @NonNull Button accountSignInNotice, @NonNull TextView accountStatus,
      @NonNull Button accountTopUp, @NonNull TextView liveAccountWordAccountCoinDebt,
      @NonNull TextView liveAccountWordAccountCoins,
      @NonNull TextView liveAccountWordAccountHeading,
      @NonNull TextView liveAccountWordAccountPoints,
      @NonNull TextView liveAccountWordAccountReadNote,
      @NonNull TextView liveAccountWordMeTabLabel) {
    this.rootView = rootView;
    this.accountBack = accountBack;
    this.accountCoinsValue = accountCoinsValue;
    this.accountDebtValue = accountDebtValue;
    this.accountIdentity = accountIdentity;
    this.accountPointsValue = accountPointsValue;
    this.accountRetry = accountRetry;
    this.accountRewards = accountRewards;
    this.accountRoot = accountRoot;
    this.accountSignInNotice = accountSignInNotice;
    this.accountStatus = accountStatus;
    this.accountTopUp = accountTopUp;
    this.liveAccountWordAccountCoinDebt = liveAccountWordAccountCoinDebt;
    this.liveAccountWordAccountCoins = liveAccountWordAccountCoins;
    this.liveAccountWordAccountHeading = liveAccountWordAccountHeading;
    this.liveAccountWordAccountPoints = liveAccountWordAccountPoints;
    this.liveAccountWordAccountReadNote = liveAccountWordAccountReadNote;
    this.liveAccountWordMeTabLabel = liveAccountWordMeTabLabel;
  }

  /**
   * Returns the ScrollView root of the tree, the same reference as accountRoot.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiveAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, nothing is attached and the root's layout_ attributes are not applied
    // against a container; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the layout's own ScrollView root rather than
    // parent; attaching happens afterwards by hand.
    View root = inflater.inflate(R.layout.activity_live_account, parent, false);
    // attachToParent true requires a non-null parent, as addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Runs the lookups in field order and throws a NullPointerException naming the first id with no
   * matching view under rootView.
   */
  @NonNull
  public static ActivityLiveAccountBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break jumps past the return to the throw, with id holding the id that failed. Example: if
    // account_back resolves but account_coins_value does not, id is R.id.account_coins_value at
    // the break and the message names that resource.
    missingId: {
      id = R.id.account_back;
      Button accountBack = ViewBindings.findChildViewById(rootView, id);
      if (accountBack == null) {
        break missingId;
      }

      id = R.id.account_coins_value;
      TextView accountCoinsValue = ViewBindings.findChildViewById(rootView, id);
      if (accountCoinsValue == null) {
        break missingId;
      }

      id = R.id.account_debt_value;
      TextView accountDebtValue = ViewBindings.findChildViewById(rootView, id);
      if (accountDebtValue == null) {
        break missingId;
      }

      id = R.id.account_identity;
      TextView accountIdentity = ViewBindings.findChildViewById(rootView, id);
      if (accountIdentity == null) {
        break missingId;
      }

      id = R.id.account_points_value;
      TextView accountPointsValue = ViewBindings.findChildViewById(rootView, id);
      if (accountPointsValue == null) {
        break missingId;
      }

      id = R.id.account_retry;
      Button accountRetry = ViewBindings.findChildViewById(rootView, id);
      if (accountRetry == null) {
        break missingId;
      }

      id = R.id.account_rewards;
      Button accountRewards = ViewBindings.findChildViewById(rootView, id);
      if (accountRewards == null) {
        break missingId;
      }

      // This cast runs after the first seven lookups succeed. If the root is not a ScrollView, it
      // throws ClassCastException here before the remaining ids are checked, while a missing
      // earlier view is still reported first as a NullPointerException.
      ScrollView accountRoot = (ScrollView) rootView;

      id = R.id.account_sign_in_notice;
      Button accountSignInNotice = ViewBindings.findChildViewById(rootView, id);
      if (accountSignInNotice == null) {
        break missingId;
      }

      id = R.id.account_status;
      TextView accountStatus = ViewBindings.findChildViewById(rootView, id);
      if (accountStatus == null) {
        break missingId;
      }

      id = R.id.account_top_up;
      Button accountTopUp = ViewBindings.findChildViewById(rootView, id);
      if (accountTopUp == null) {
        break missingId;
      }

      id = R.id.live_account_word_account_coin_debt;
      TextView liveAccountWordAccountCoinDebt = ViewBindings.findChildViewById(rootView, id);
      if (liveAccountWordAccountCoinDebt == null) {
        break missingId;
      }

      id = R.id.live_account_word_account_coins;
      TextView liveAccountWordAccountCoins = ViewBindings.findChildViewById(rootView, id);
      if (liveAccountWordAccountCoins == null) {
        break missingId;
      }

      id = R.id.live_account_word_account_heading;
      TextView liveAccountWordAccountHeading = ViewBindings.findChildViewById(rootView, id);
      if (liveAccountWordAccountHeading == null) {
        break missingId;
      }

      id = R.id.live_account_word_account_points;
      TextView liveAccountWordAccountPoints = ViewBindings.findChildViewById(rootView, id);
      if (liveAccountWordAccountPoints == null) {
        break missingId;
      }

      id = R.id.live_account_word_account_read_note;
      TextView liveAccountWordAccountReadNote = ViewBindings.findChildViewById(rootView, id);
      if (liveAccountWordAccountReadNote == null) {
        break missingId;
      }

      id = R.id.live_account_word_me_tab_label;
      TextView liveAccountWordMeTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveAccountWordMeTabLabel == null) {
        break missingId;
      }

      // The root is cast again for the rootView argument; it and accountRoot are the same
      // ScrollView.
      return new ActivityLiveAccountBinding((ScrollView) rootView, accountBack, accountCoinsValue,
          accountDebtValue, accountIdentity, accountPointsValue, accountRetry, accountRewards,
          accountRoot, accountSignInNotice, accountStatus, accountTopUp, liveAccountWordAccountCoinDebt,
          liveAccountWordAccountCoins, liveAccountWordAccountHeading, liveAccountWordAccountPoints,
          liveAccountWordAccountReadNote, liveAccountWordMeTabLabel);
    }
    // getResourceName turns the failed id into package:type/entry form for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
