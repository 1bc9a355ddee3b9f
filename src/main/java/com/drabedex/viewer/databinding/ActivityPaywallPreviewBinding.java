/*
 * Binds the ten required views of the activity_paywall_preview layout to typed final fields on a
 * FrameLayout root. Callers use inflate, which inflates without attaching and then adds the root
 * to the parent only when asked, or call bind on an existing root. bind resolves the ids in order
 * and throws a NullPointerException naming the first id that is missing.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

/**
 * The root is exposed only through getRoot; no public field refers to it.
 */
public final class ActivityPaywallPreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout paywallAdOption;

  @NonNull
  public final TextView paywallClose;

  @NonNull
  public final TextView paywallCoinDetail;

  @NonNull
  public final LinearLayout paywallCoinOption;

  @NonNull
  public final TextView paywallCoinTitle;

  @NonNull
  public final TextView paywallDisclaimer;

  @NonNull
  public final TextView paywallRefresh;

  @NonNull
  public final TextView paywallTitle;

  @NonNull
  public final TextView paywallUnlock;

  @NonNull
  public final LinearLayout paywallVipOption;

  /**
   * Private and reached only from bind, after all ten lookups have returned non-null views.
   */
  private ActivityPaywallPreviewBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout paywallAdOption, @NonNull TextView paywallClose,
      @NonNull TextView paywallCoinDetail, @NonNull LinearLayout paywallCoinOption,
      @NonNull TextView paywallCoinTitle, @NonNull TextView paywallDisclaimer,
      @NonNull TextView paywallRefresh, @NonNull TextView paywallTitle,
      @NonNull TextView paywallUnlock, @NonNull LinearLayout paywallVipOption) {
    this.rootView = rootView;
    this.paywallAdOption = paywallAdOption;
    this.paywallClose = paywallClose;
    this.paywallCoinDetail = paywallCoinDetail;
    this.paywallCoinOption = paywallCoinOption;
    this.paywallCoinTitle = paywallCoinTitle;
    this.paywallDisclaimer = paywallDisclaimer;
    this.paywallRefresh = paywallRefresh;
    this.paywallTitle = paywallTitle;
    this.paywallUnlock = paywallUnlock;
    this.paywallVipOption = paywallVipOption;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate with a null parent and attachToParent false, so the root's layout_
   * attributes are dropped and the caller must add the root itself.
   */
  @NonNull
  public static ActivityPaywallPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaywallPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only shapes the root's layout params here. Attaching is left to the
    // next step so that inflate always returns the layout root. attachToParent true with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.activity_paywall_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view passed in must be a FrameLayout. Other root types pass every lookup and then fail
   * with ClassCastException at the final cast, because the cast comes after all ten checks.
   */
  @NonNull
  public static ActivityPaywallPreviewBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // The ids are checked in this fixed order, so when several views are missing only the
      // earliest one here is reported. For example, a layout lacking both paywall_close and
      // paywall_title reports paywall_close.
      id = R.id.paywall_ad_option;
      LinearLayout paywallAdOption = ViewBindings.findChildViewById(rootView, id);
      if (paywallAdOption == null) {
        break missingId;
      }

      id = R.id.paywall_close;
      TextView paywallClose = ViewBindings.findChildViewById(rootView, id);
      if (paywallClose == null) {
        break missingId;
      }

      id = R.id.paywall_coin_detail;
      TextView paywallCoinDetail = ViewBindings.findChildViewById(rootView, id);
      if (paywallCoinDetail == null) {
        break missingId;
      }

      id = R.id.paywall_coin_option;
      LinearLayout paywallCoinOption = ViewBindings.findChildViewById(rootView, id);
      if (paywallCoinOption == null) {
        break missingId;
      }

      id = R.id.paywall_coin_title;
      TextView paywallCoinTitle = ViewBindings.findChildViewById(rootView, id);
      if (paywallCoinTitle == null) {
        break missingId;
      }

      id = R.id.paywall_disclaimer;
      TextView paywallDisclaimer = ViewBindings.findChildViewById(rootView, id);
      if (paywallDisclaimer == null) {
        break missingId;
      }

      id = R.id.paywall_refresh;
      TextView paywallRefresh = ViewBindings.findChildViewById(rootView, id);
      if (paywallRefresh == null) {
        break missingId;
      }

      id = R.id.paywall_title;
      TextView paywallTitle = ViewBindings.findChildViewById(rootView, id);
      if (paywallTitle == null) {
        break missingId;
      }

      id = R.id.paywall_unlock;
      TextView paywallUnlock = ViewBindings.findChildViewById(rootView, id);
      if (paywallUnlock == null) {
        break missingId;
      }

      id = R.id.paywall_vip_option;
      LinearLayout paywallVipOption = ViewBindings.findChildViewById(rootView, id);
      if (paywallVipOption == null) {
        break missingId;
      }

      // The argument order must follow the constructor. The arguments include seven TextViews
      // whose positions could be swapped without a compile error, wiring fields to the wrong
      // views.
      return new ActivityPaywallPreviewBinding((FrameLayout) rootView, paywallAdOption,
          paywallClose, paywallCoinDetail, paywallCoinOption, paywallCoinTitle, paywallDisclaimer,
          paywallRefresh, paywallTitle, paywallUnlock, paywallVipOption);
    }
    // Turns the id left by the failed lookup into its package:id/name form for the message, for
    // example ending in id/paywall_vip_option when only the last lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
