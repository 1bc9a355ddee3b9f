/*
 * Connects code to the viewer_coin_paywall layout: a ScrollView root with 24 required children,
 * made up of text views, buttons and two LinearLayouts. inflate builds the tree, attaches it if
 * asked, and passes the root to bind. bind looks up every child by id in a fixed order. It then
 * either builds the binding through the private constructor or throws a NullPointerException
 * naming the first id not found. Unlike the store bindings, no field here refers to the root; it
 * is reachable only through getRoot.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

/**
 * Every public field is final and set once, so a binding refers to the views present when bind
 * ran. Inflating the layout again needs a new binding.
 */
public final class ViewerCoinPaywallBinding implements ViewBinding {
  /**
   * Always a ScrollView, because bind casts the root before the constructor is called.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView coinAmounts;

  @NonNull
  public final Button coinClose;

  @NonNull
  public final Button coinConfirm;

  @NonNull
  public final TextView coinDeadline;

  @NonNull
  public final TextView coinHeading;

  @NonNull
  public final Button coinLoad;

  @NonNull
  public final Button coinOther;

  @NonNull
  public final LinearLayout coinPanel;

  @NonNull
  public final Button coinReceipt;

  @NonNull
  public final TextView coinState;

  @NonNull
  public final TextView coinTarget;

  @NonNull
  public final TextView coinTtl;

  @NonNull
  public final TextView ep11PlaybackCoinHeading;

  @NonNull
  public final TextView ep11PlaybackCoinTerms;

  @NonNull
  public final Button ep11PlaybackRewardAttempts;

  @NonNull
  public final TextView ep11PlaybackStoreNote;

  @NonNull
  public final Button ep11PlaybackVip;

  @NonNull
  public final TextView rewardFacts;

  @NonNull
  public final LinearLayout rewardGroup;

  @NonNull
  public final Button rewardLoad;

  @NonNull
  public final Button rewardPrivacy;

  @NonNull
  public final Button rewardReceipt;

  @NonNull
  public final Button rewardShow;

  @NonNull
  public final TextView rewardState;

  /**
   * Parameter order must match the call in bind. Many neighbouring parameters share a type, such
   * as TextView or Button, so swapping two arguments there would still compile but wire a field to
   * the wrong view.
   */
  private ViewerCoinPaywallBinding(@NonNull ScrollView rootView, @NonNull TextView coinAmounts,
      @NonNull Button coinClose, @NonNull Button coinConfirm, @NonNull TextView coinDeadline,
      @NonNull TextView coinHeading, @NonNull Button coinLoad, @NonNull Button coinOther,
      @NonNull LinearLayout coinPanel, @NonNull Button coinReceipt, @NonNull TextView coinState,
      @NonNull TextView coinTarget, @NonNull TextView coinTtl,
      @NonNull TextView ep11PlaybackCoinHeading, @NonNull TextView ep11PlaybackCoinTerms,
      @NonNull Button ep11PlaybackRewardAttempts, @NonNull TextView ep11PlaybackStoreNote,
      @NonNull Button ep11PlaybackVip, @NonNull TextView rewardFacts,
      @NonNull LinearLayout rewardGroup, @NonNull Button rewardLoad, @NonNull Button rewardPrivacy,
      @NonNull Button rewardReceipt, @NonNull Button rewardShow, @NonNull TextView rewardState) {
    this.rootView = rootView;
    this.coinAmounts = coinAmounts;
    this.coinClose = coinClose;
    this.coinConfirm = coinConfirm;
    this.coinDeadline = coinDeadline;
    this.coinHeading = coinHeading;
    this.coinLoad = coinLoad;
    this.coinOther = coinOther;
    this.coinPanel = coinPanel;
    this.coinReceipt = coinReceipt;
    this.coinState = coinState;
    this.coinTarget = coinTarget;
    this.coinTtl = coinTtl;
    this.ep11PlaybackCoinHeading = ep11PlaybackCoinHeading;
    this.ep11PlaybackCoinTerms = ep11PlaybackCoinTerms;
    this.ep11PlaybackRewardAttempts = ep11PlaybackRewardAttempts;
    this.ep11PlaybackStoreNote = ep11PlaybackStoreNote;
    this.ep11PlaybackVip = ep11PlaybackVip;
    this.rewardFacts = rewardFacts;
    this.rewardGroup = rewardGroup;
    this.rewardLoad = rewardLoad;
    this.rewardPrivacy = rewardPrivacy;
    this.rewardReceipt = rewardReceipt;
    this.rewardShow = rewardShow;
    this.rewardState = rewardState;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewerCoinPaywallBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewerCoinPaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; the root joins the parent solely through the
    // addView below.
    View root = inflater.inflate(R.layout.viewer_coin_paywall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewerCoinPaywallBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      // id is set before each search, so a break leaves it naming the failed lookup. Lookups run
      // in alphabetical order of id name. With coin_panel and reward_show both missing, the block
      // is left at coin_panel, the eighth lookup, and reward_show is never checked.
      id = R.id.coin_amounts;
      TextView coinAmounts = ViewBindings.findChildViewById(rootView, id);
      if (coinAmounts == null) {
        break missingId;
      }

      id = R.id.coin_close;
      Button coinClose = ViewBindings.findChildViewById(rootView, id);
      if (coinClose == null) {
        break missingId;
      }

      id = R.id.coin_confirm;
      Button coinConfirm = ViewBindings.findChildViewById(rootView, id);
      if (coinConfirm == null) {
        break missingId;
      }

      id = R.id.coin_deadline;
      TextView coinDeadline = ViewBindings.findChildViewById(rootView, id);
      if (coinDeadline == null) {
        break missingId;
      }

      id = R.id.coin_heading;
      TextView coinHeading = ViewBindings.findChildViewById(rootView, id);
      if (coinHeading == null) {
        break missingId;
      }

      id = R.id.coin_load;
      Button coinLoad = ViewBindings.findChildViewById(rootView, id);
      if (coinLoad == null) {
        break missingId;
      }

      id = R.id.coin_other;
      Button coinOther = ViewBindings.findChildViewById(rootView, id);
      if (coinOther == null) {
        break missingId;
      }

      id = R.id.coin_panel;
      // The result is cast to LinearLayout on assignment. A view of another class under this id
      // fails with ClassCastException, not the missing-view message.
      LinearLayout coinPanel = ViewBindings.findChildViewById(rootView, id);
      if (coinPanel == null) {
        break missingId;
      }

      id = R.id.coin_receipt;
      Button coinReceipt = ViewBindings.findChildViewById(rootView, id);
      if (coinReceipt == null) {
        break missingId;
      }

      id = R.id.coin_state;
      TextView coinState = ViewBindings.findChildViewById(rootView, id);
      if (coinState == null) {
        break missingId;
      }

      id = R.id.coin_target;
      TextView coinTarget = ViewBindings.findChildViewById(rootView, id);
      if (coinTarget == null) {
        break missingId;
      }

      id = R.id.coin_ttl;
      TextView coinTtl = ViewBindings.findChildViewById(rootView, id);
      if (coinTtl == null) {
        break missingId;
      }

      // Still in alphabetical order of id name, the ep11 ids come after every coin id and before
      // every reward id. A new view therefore needs its lookup, constructor argument and field
      // placed to match.
      id = R.id.ep11_playback_coin_heading;
      TextView ep11PlaybackCoinHeading = ViewBindings.findChildViewById(rootView, id);
      if (ep11PlaybackCoinHeading == null) {
        break missingId;
      }

      id = R.id.ep11_playback_coin_terms;
      TextView ep11PlaybackCoinTerms = ViewBindings.findChildViewById(rootView, id);
      if (ep11PlaybackCoinTerms == null) {
        break missingId;
      }

      id = R.id.ep11_playback_reward_attempts;
      Button ep11PlaybackRewardAttempts = ViewBindings.findChildViewById(rootView, id);
      if (ep11PlaybackRewardAttempts == null) {
        break missingId;
      }

      id = R.id.ep11_playback_store_note;
      TextView ep11PlaybackStoreNote = ViewBindings.findChildViewById(rootView, id);
      if (ep11PlaybackStoreNote == null) {
        break missingId;
      }

      id = R.id.ep11_playback_vip;
      Button ep11PlaybackVip = ViewBindings.findChildViewById(rootView, id);
      if (ep11PlaybackVip == null) {
        break missingId;
      }

      id = R.id.reward_facts;
      TextView rewardFacts = ViewBindings.findChildViewById(rootView, id);
      if (rewardFacts == null) {
        break missingId;
      }

      id = R.id.reward_group;
      // Like coinPanel, a view under this id of a class other than LinearLayout fails with
      // ClassCastException on this assignment.
      LinearLayout rewardGroup = ViewBindings.findChildViewById(rootView, id);
      if (rewardGroup == null) {
        break missingId;
      }

      id = R.id.reward_load;
      Button rewardLoad = ViewBindings.findChildViewById(rootView, id);
      if (rewardLoad == null) {
        break missingId;
      }

      id = R.id.reward_privacy;
      Button rewardPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (rewardPrivacy == null) {
        break missingId;
      }

      id = R.id.reward_receipt;
      Button rewardReceipt = ViewBindings.findChildViewById(rootView, id);
      if (rewardReceipt == null) {
        break missingId;
      }

      id = R.id.reward_show;
      Button rewardShow = ViewBindings.findChildViewById(rootView, id);
      if (rewardShow == null) {
        break missingId;
      }

      id = R.id.reward_state;
      TextView rewardState = ViewBindings.findChildViewById(rootView, id);
      if (rewardState == null) {
        break missingId;
      }

      // The root cast comes only after all 24 lookups succeed. A layout whose root is not a
      // ScrollView passes every lookup and fails here with ClassCastException.
      return new ViewerCoinPaywallBinding((ScrollView) rootView, coinAmounts, coinClose,
          coinConfirm, coinDeadline, coinHeading, coinLoad, coinOther, coinPanel, coinReceipt,
          coinState, coinTarget, coinTtl, ep11PlaybackCoinHeading, ep11PlaybackCoinTerms,
          ep11PlaybackRewardAttempts, ep11PlaybackStoreNote, ep11PlaybackVip, rewardFacts,
          rewardGroup, rewardLoad, rewardPrivacy, rewardReceipt, rewardShow, rewardState);
    }
    // id still holds the failed lookup's value when the block is left. The message carries the
    // full resource name, e.g. "com.drabedex.viewer:id/coin_ttl".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
