/*
 * Binds the views of the activity_live_history layout to typed fields so callers reach them
 * without their own id lookups. The inflate overloads inflate the layout and pass its root to
 * bind. bind looks up the required child views by id in a fixed order and passes them all to the
 * private constructor. If any lookup comes back null, bind stops at that view and throws with the
 * view's resource name. Otherwise it returns an immutable holder whose root is a FrameLayout, and
 * historyRoot refers to that same root object.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

/**
 * Instances come only from bind, directly or through inflate, because the constructor is private.
 * Every field is final and is set once, so a binding never points at a different view later. Once
 * construction succeeds, every field is non-null, because bind throws before construction if any
 * required lookup fails.
 */
public final class ActivityLiveHistoryBinding implements ViewBinding {
  /**
   * The view returned by getRoot; bind casts the view it was given to FrameLayout, so the layout's
   * outermost element must be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout historyChips;

  @NonNull
  public final Button historyChooseMarket;

  @NonNull
  public final TextView historyContinueDisabled;

  @NonNull
  public final TextView historyDiscoverAction;

  @NonNull
  public final LinearLayout historyDiscoverTab;

  @NonNull
  public final TextView historyFavoritesAction;

  @NonNull
  public final LinearLayout historyFeedback;

  @NonNull
  public final Button historyFeedbackBack;

  @NonNull
  public final TextView historyFeedbackNotice;

  @NonNull
  public final TextView historyFeedbackSubtitle;

  @NonNull
  public final TextView historyFeedbackTitle;

  @NonNull
  public final LinearLayout historyFooter;

  @NonNull
  public final LinearLayout historyGuest;

  @NonNull
  public final TextView historyGuestBack;

  @NonNull
  public final LinearLayout historyGuestCard;

  @NonNull
  public final TextView historyGuestHeading;

  @NonNull
  public final TextView historyGuestHint;

  @NonNull
  public final TextView historyGuestLanguage;

  @NonNull
  public final TextView historyGuestSubtitle;

  @NonNull
  public final TextView historyGuestTitle;

  @NonNull
  public final TextView historyHeading;

  @NonNull
  public final LinearLayout historyHomeTab;

  @NonNull
  public final TextView historyLibraryLabel;

  @NonNull
  public final LinearLayout historyLoadingSkeleton;

  /**
   * This is the only EditText in the binding; a caller reads and edits its text here instead of
   * through a TextView.
   */
  @NonNull
  public final EditText historyMarket;

  @NonNull
  public final LinearLayout historyMeTab;

  @NonNull
  public final Button historyMore;

  @NonNull
  public final Button historyRead;

  @NonNull
  public final LinearLayout historyRewardsDisabled;

  /**
   * bind fills this field from the root view itself rather than from a child lookup, so it is the
   * same object as rootView and getRoot.
   */
  @NonNull
  public final FrameLayout historyRoot;

  @NonNull
  public final LinearLayout historyRows;

  @NonNull
  public final LinearLayout historyScope;

  @NonNull
  public final Button historyScopeChange;

  @NonNull
  public final TextView historySelected;

  @NonNull
  public final TextView historySignInDisabled;

  @NonNull
  public final TextView historyStatus;

  @NonNull
  public final TextView liveHistoryWordDiscoverTabLabel;

  @NonNull
  public final TextView liveHistoryWordHistoryGuestBody;

  @NonNull
  public final TextView liveHistoryWordHistoryLoginNotice;

  @NonNull
  public final TextView liveHistoryWordHistoryMarketLabel;

  @NonNull
  public final TextView liveHistoryWordHistoryScopeNotice;

  @NonNull
  public final TextView liveHistoryWordHomeTabLabel;

  /**
   * This field is typed as a LinearLayout even though the neighbouring fields like it are
   * TextViews, because bind looks it up as a LinearLayout. Calling text methods on it needs a
   * different view.
   */
  @NonNull
  public final LinearLayout liveHistoryWordLibraryTabLabel;

  @NonNull
  public final TextView liveHistoryWordMeTabLabel;

  @NonNull
  public final TextView liveHistoryWordRewardsTabLabel;

  /**
   * Only bind calls this constructor, so every argument has already passed its null check. Many
   * parameters share a type, so passing the arguments in the wrong order still compiles and
   * silently swaps which view a field refers to. The call in bind must list its arguments in
   * exactly this order.
   */
  private ActivityLiveHistoryBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout historyChips, @NonNull Button historyChooseMarket,
      @NonNull TextView historyContinueDisabled, @NonNull TextView historyDiscoverAction,
      @NonNull LinearLayout historyDiscoverTab, @NonNull TextView historyFavoritesAction,
      @NonNull LinearLayout historyFeedback, @NonNull Button historyFeedbackBack,
      @NonNull TextView historyFeedbackNotice, @NonNull TextView historyFeedbackSubtitle,
      @NonNull TextView historyFeedbackTitle, @NonNull LinearLayout historyFooter,
      @NonNull LinearLayout historyGuest, @NonNull TextView historyGuestBack,
      @NonNull LinearLayout historyGuestCard, @NonNull TextView historyGuestHeading,
      @NonNull TextView historyGuestHint, @NonNull TextView historyGuestLanguage,
      @NonNull TextView historyGuestSubtitle, @NonNull TextView historyGuestTitle,
      @NonNull TextView historyHeading, @NonNull LinearLayout historyHomeTab,
      @NonNull TextView historyLibraryLabel, @NonNull LinearLayout historyLoadingSkeleton,
      @NonNull EditText historyMarket, @NonNull LinearLayout historyMeTab,
      @NonNull Button historyMore, @NonNull Button historyRead,
      @NonNull LinearLayout historyRewardsDisabled, @NonNull FrameLayout historyRoot,
      @NonNull LinearLayout historyRows, @NonNull LinearLayout historyScope,
      @NonNull Button historyScopeChange, @NonNull TextView historySelected,
      @NonNull TextView historySignInDisabled, @NonNull TextView historyStatus,
      @NonNull TextView liveHistoryWordDiscoverTabLabel,
      @NonNull TextView liveHistoryWordHistoryGuestBody,
      @NonNull TextView liveHistoryWordHistoryLoginNotice,
      @NonNull TextView liveHistoryWordHistoryMarketLabel,
      @NonNull TextView liveHistoryWordHistoryScopeNotice,
      @NonNull TextView liveHistoryWordHomeTabLabel,
      @NonNull LinearLayout liveHistoryWordLibraryTabLabel,
      @NonNull TextView liveHistoryWordMeTabLabel,
      @NonNull TextView liveHistoryWordRewardsTabLabel) {
    this.rootView = rootView;
    this.historyChips = historyChips;
    this.historyChooseMarket = historyChooseMarket;
    this.historyContinueDisabled = historyContinueDisabled;
    this.historyDiscoverAction = historyDiscoverAction;
    this.historyDiscoverTab = historyDiscoverTab;
    this.historyFavoritesAction = historyFavoritesAction;
    this.historyFeedback = historyFeedback;
    this.historyFeedbackBack = historyFeedbackBack;
    this.historyFeedbackNotice = historyFeedbackNotice;
    this.historyFeedbackSubtitle = historyFeedbackSubtitle;
    this.historyFeedbackTitle = historyFeedbackTitle;
    this.historyFooter = historyFooter;
    this.historyGuest = historyGuest;
    this.historyGuestBack = historyGuestBack;
    this.historyGuestCard = historyGuestCard;
    this.historyGuestHeading = historyGuestHeading;
    this.historyGuestHint = historyGuestHint;
    this.historyGuestLanguage = historyGuestLanguage;
    this.historyGuestSubtitle = historyGuestSubtitle;
    this.historyGuestTitle = historyGuestTitle;
    this.historyHeading = historyHeading;
    this.historyHomeTab = historyHomeTab;
    this.historyLibraryLabel = historyLibraryLabel;
    this.historyLoadingSkeleton = historyLoadingSkeleton;
    this.historyMarket = historyMarket;
    this.historyMeTab = historyMeTab;
    this.historyMore = historyMore;
    this.historyRead = historyRead;
    this.historyRewardsDisabled = historyRewardsDisabled;
    this.historyRoot = historyRoot;
    this.historyRows = historyRows;
    this.historyScope = historyScope;
    this.historyScopeChange = historyScopeChange;
    this.historySelected = historySelected;
    this.historySignInDisabled = historySignInDisabled;
    this.historyStatus = historyStatus;
    this.liveHistoryWordDiscoverTabLabel = liveHistoryWordDiscoverTabLabel;
    this.liveHistoryWordHistoryGuestBody = liveHistoryWordHistoryGuestBody;
    this.liveHistoryWordHistoryLoginNotice = liveHistoryWordHistoryLoginNotice;
    this.liveHistoryWordHistoryMarketLabel = liveHistoryWordHistoryMarketLabel;
    this.liveHistoryWordHistoryScopeNotice = liveHistoryWordHistoryScopeNotice;
    this.liveHistoryWordHomeTabLabel = liveHistoryWordHomeTabLabel;
    this.liveHistoryWordLibraryTabLabel = liveHistoryWordLibraryTabLabel;
    this.liveHistoryWordMeTabLabel = liveHistoryWordMeTabLabel;
    this.liveHistoryWordRewardsTabLabel = liveHistoryWordRewardsTabLabel;
  }

  /**
   * This satisfies ViewBinding with the FrameLayout subtype. Callers get the root as a FrameLayout
   * and need no cast, for example when handing it to setContentView or adding it to a container.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * This overload passes a null parent and false, so the result is attached to nothing. Because
   * there is no parent to supply LayoutParams, the root's own layout_ attributes are not turned
   * into params until some container attaches the view.
   */
  @NonNull
  public static ActivityLiveHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is non-null, the inflater uses it to build the root's LayoutParams even if the
   * view is not attached. When attachToParent is true, parent must be non-null, because addView is
   * then called on it.
   */
  @NonNull
  public static ActivityLiveHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach here. LayoutInflater.inflate returns the parent
    // instead of the new view when it attaches, and bind needs the layout's own root. Attaching is
    // done separately below.
    View root = inflater.inflate(R.layout.activity_live_history, parent, false);
    // Attaching happens before bind runs. So if bind then throws for a missing view, the inflated
    // view is already a child of parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding is shared with callers that inflate the view themselves, so this path and a direct
    // bind call give the same result.
    return bind(root);
  }

  /**
   * rootView must be the root of an inflated activity_live_history layout, or an equivalent tree.
   * Every required id must resolve among its descendants with the declared type. On success, bind
   * returns a new binding each time it is called. Calling it twice on the same view gives two
   * objects that refer to the same views.
   */
  @NonNull
  public static ActivityLiveHistoryBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one breaks out with its id.
    int id;
    // The label names a block that ordinary control never leaves except through the return at its
    // end. Every break lands after the block with id still holding the id of the failing lookup.
    // The String named missingId below does not clash with this label, because Java keeps labels
    // and variables in separate namespaces.
    missingId: {
      id = R.id.history_chips;
      // findChildViewById is generic, so the target type comes from the variable being assigned.
      // If a view with this id exists but has a different class, the assignment throws
      // ClassCastException here instead of returning null. A type mismatch therefore does not
      // produce the missing-view message.
      LinearLayout historyChips = ViewBindings.findChildViewById(rootView, id);
      if (historyChips == null) {
        break missingId;
      }

      id = R.id.history_choose_market;
      Button historyChooseMarket = ViewBindings.findChildViewById(rootView, id);
      if (historyChooseMarket == null) {
        break missingId;
      }

      id = R.id.history_continue_disabled;
      TextView historyContinueDisabled = ViewBindings.findChildViewById(rootView, id);
      if (historyContinueDisabled == null) {
        break missingId;
      }

      id = R.id.history_discover_action;
      TextView historyDiscoverAction = ViewBindings.findChildViewById(rootView, id);
      if (historyDiscoverAction == null) {
        break missingId;
      }

      id = R.id.history_discover_tab;
      LinearLayout historyDiscoverTab = ViewBindings.findChildViewById(rootView, id);
      if (historyDiscoverTab == null) {
        break missingId;
      }

      id = R.id.history_favorites_action;
      TextView historyFavoritesAction = ViewBindings.findChildViewById(rootView, id);
      if (historyFavoritesAction == null) {
        break missingId;
      }

      id = R.id.history_feedback;
      LinearLayout historyFeedback = ViewBindings.findChildViewById(rootView, id);
      if (historyFeedback == null) {
        break missingId;
      }

      id = R.id.history_feedback_back;
      Button historyFeedbackBack = ViewBindings.findChildViewById(rootView, id);
      if (historyFeedbackBack == null) {
        break missingId;
      }

      id = R.id.history_feedback_notice;
      TextView historyFeedbackNotice = ViewBindings.findChildViewById(rootView, id);
      if (historyFeedbackNotice == null) {
        break missingId;
      }

      id = R.id.history_feedback_subtitle;
      TextView historyFeedbackSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (historyFeedbackSubtitle == null) {
        break missingId;
      }

      id = R.id.history_feedback_title;
      TextView historyFeedbackTitle = ViewBindings.findChildViewById(rootView, id);
      if (historyFeedbackTitle == null) {
        break missingId;
      }

      id = R.id.history_footer;
      LinearLayout historyFooter = ViewBindings.findChildViewById(rootView, id);
      if (historyFooter == null) {
        break missingId;
      }

      id = R.id.history_guest;
      LinearLayout historyGuest = ViewBindings.findChildViewById(rootView, id);
      if (historyGuest == null) {
        break missingId;
      }

      id = R.id.history_guest_back;
      TextView historyGuestBack = ViewBindings.findChildViewById(rootView, id);
      if (historyGuestBack == null) {
        break missingId;
      }

      id = R.id.history_guest_card;
      LinearLayout historyGuestCard = ViewBindings.findChildViewById(rootView, id);
      if (historyGuestCard == null) {
        break missingId;
      }

      id = R.id.history_guest_heading;
      TextView historyGuestHeading = ViewBindings.findChildViewById(rootView, id);
      if (historyGuestHeading == null) {
        break missingId;
      }

      id = R.id.history_guest_hint;
      TextView historyGuestHint = ViewBindings.findChildViewById(rootView, id);
      if (historyGuestHint == null) {
        break missingId;
      }

      id = R.id.history_guest_language;
      TextView historyGuestLanguage = ViewBindings.findChildViewById(rootView, id);
      if (historyGuestLanguage == null) {
        break missingId;
      }

      id = R.id.history_guest_subtitle;
      TextView historyGuestSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (historyGuestSubtitle == null) {
        break missingId;
      }

      id = R.id.history_guest_title;
      TextView historyGuestTitle = ViewBindings.findChildViewById(rootView, id);
      if (historyGuestTitle == null) {
        break missingId;
      }

      id = R.id.history_heading;
      TextView historyHeading = ViewBindings.findChildViewById(rootView, id);
      if (historyHeading == null) {
        break missingId;
      }

      id = R.id.history_home_tab;
      LinearLayout historyHomeTab = ViewBindings.findChildViewById(rootView, id);
      if (historyHomeTab == null) {
        break missingId;
      }

      id = R.id.history_library_label;
      TextView historyLibraryLabel = ViewBindings.findChildViewById(rootView, id);
      if (historyLibraryLabel == null) {
        break missingId;
      }

      id = R.id.history_loading_skeleton;
      LinearLayout historyLoadingSkeleton = ViewBindings.findChildViewById(rootView, id);
      if (historyLoadingSkeleton == null) {
        break missingId;
      }

      id = R.id.history_market;
      EditText historyMarket = ViewBindings.findChildViewById(rootView, id);
      if (historyMarket == null) {
        break missingId;
      }

      id = R.id.history_me_tab;
      LinearLayout historyMeTab = ViewBindings.findChildViewById(rootView, id);
      if (historyMeTab == null) {
        break missingId;
      }

      id = R.id.history_more;
      Button historyMore = ViewBindings.findChildViewById(rootView, id);
      if (historyMore == null) {
        break missingId;
      }

      id = R.id.history_read;
      Button historyRead = ViewBindings.findChildViewById(rootView, id);
      if (historyRead == null) {
        break missingId;
      }

      id = R.id.history_rewards_disabled;
      LinearLayout historyRewardsDisabled = ViewBindings.findChildViewById(rootView, id);
      if (historyRewardsDisabled == null) {
        break missingId;
      }

      // This cast runs only after every lookup above it succeeds. If rootView is not a FrameLayout
      // and an earlier view is missing, the missing-view exception is reported first. Otherwise
      // this line throws ClassCastException, not the NullPointerException below.
      FrameLayout historyRoot = (FrameLayout) rootView;

      // Lookups resume after the root cast. A view missing from this point on is reported only
      // once the root has already been confirmed to be a FrameLayout.
      id = R.id.history_rows;
      LinearLayout historyRows = ViewBindings.findChildViewById(rootView, id);
      if (historyRows == null) {
        break missingId;
      }

      id = R.id.history_scope;
      LinearLayout historyScope = ViewBindings.findChildViewById(rootView, id);
      if (historyScope == null) {
        break missingId;
      }

      id = R.id.history_scope_change;
      Button historyScopeChange = ViewBindings.findChildViewById(rootView, id);
      if (historyScopeChange == null) {
        break missingId;
      }

      id = R.id.history_selected;
      TextView historySelected = ViewBindings.findChildViewById(rootView, id);
      if (historySelected == null) {
        break missingId;
      }

      id = R.id.history_sign_in_disabled;
      TextView historySignInDisabled = ViewBindings.findChildViewById(rootView, id);
      if (historySignInDisabled == null) {
        break missingId;
      }

      id = R.id.history_status;
      TextView historyStatus = ViewBindings.findChildViewById(rootView, id);
      if (historyStatus == null) {
        break missingId;
      }

      id = R.id.live_history_word_discover_tab_label;
      TextView liveHistoryWordDiscoverTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveHistoryWordDiscoverTabLabel == null) {
        break missingId;
      }

      id = R.id.live_history_word_history_guest_body;
      TextView liveHistoryWordHistoryGuestBody = ViewBindings.findChildViewById(rootView, id);
      if (liveHistoryWordHistoryGuestBody == null) {
        break missingId;
      }

      id = R.id.live_history_word_history_login_notice;
      TextView liveHistoryWordHistoryLoginNotice = ViewBindings.findChildViewById(rootView, id);
      if (liveHistoryWordHistoryLoginNotice == null) {
        break missingId;
      }

      id = R.id.live_history_word_history_market_label;
      TextView liveHistoryWordHistoryMarketLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveHistoryWordHistoryMarketLabel == null) {
        break missingId;
      }

      id = R.id.live_history_word_history_scope_notice;
      TextView liveHistoryWordHistoryScopeNotice = ViewBindings.findChildViewById(rootView, id);
      if (liveHistoryWordHistoryScopeNotice == null) {
        break missingId;
      }

      id = R.id.live_history_word_home_tab_label;
      TextView liveHistoryWordHomeTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveHistoryWordHomeTabLabel == null) {
        break missingId;
      }

      // This is the one lookup in the liveHistoryWord group that expects a LinearLayout. A
      // TextView carrying this id would fail the assignment with ClassCastException.
      id = R.id.live_history_word_library_tab_label;
      LinearLayout liveHistoryWordLibraryTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveHistoryWordLibraryTabLabel == null) {
        break missingId;
      }

      id = R.id.live_history_word_me_tab_label;
      TextView liveHistoryWordMeTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveHistoryWordMeTabLabel == null) {
        break missingId;
      }

      id = R.id.live_history_word_rewards_tab_label;
      TextView liveHistoryWordRewardsTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveHistoryWordRewardsTabLabel == null) {
        break missingId;
      }

      // Reaching this line means every lookup returned non-null. The root is cast again here; that
      // cannot fail, because the same cast already succeeded at historyRoot.
      return new ActivityLiveHistoryBinding((FrameLayout) rootView, historyChips,
          historyChooseMarket, historyContinueDisabled, historyDiscoverAction, historyDiscoverTab,
          historyFavoritesAction, historyFeedback, historyFeedbackBack, historyFeedbackNotice,
          historyFeedbackSubtitle, historyFeedbackTitle, historyFooter, historyGuest,
          historyGuestBack, historyGuestCard, historyGuestHeading, historyGuestHint,
          historyGuestLanguage, historyGuestSubtitle, historyGuestTitle, historyHeading,
          historyHomeTab, historyLibraryLabel, historyLoadingSkeleton, historyMarket, historyMeTab,
          historyMore, historyRead, historyRewardsDisabled, historyRoot, historyRows, historyScope,
          historyScopeChange, historySelected, historySignInDisabled, historyStatus,
          liveHistoryWordDiscoverTabLabel, liveHistoryWordHistoryGuestBody,
          liveHistoryWordHistoryLoginNotice, liveHistoryWordHistoryMarketLabel,
          liveHistoryWordHistoryScopeNotice, liveHistoryWordHomeTabLabel,
          liveHistoryWordLibraryTabLabel, liveHistoryWordMeTabLabel, liveHistoryWordRewardsTabLabel);
    }
    // The message names the first failing view in lookup order, not every missing one. For
    // example, if history_chips is absent, getResourceName gives a string like
    // com.drabedex.viewer:id/history_chips, and no later ids are checked.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown rather than a null return, so no caller ever sees a binding
    // with an unset field. It surfaces from bind and from both inflate overloads.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
