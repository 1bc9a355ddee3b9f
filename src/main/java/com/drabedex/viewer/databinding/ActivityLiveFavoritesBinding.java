/*
 * Gives callers typed references to the views of the activity_live_favorites layout, so they work
 * with fields instead of repeated id lookups. The inflate methods build the view tree and pass its
 * root to bind. bind looks up 33 required children by id in a fixed order, takes the root itself
 * as favoritesRoot, and constructs the binding only when none is missing. The root must be a
 * FrameLayout and is held twice, privately for getRoot and publicly as favoritesRoot. Every field
 * is final and set once in the private constructor, whose parameter order must match the call at
 * the end of bind.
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

public final class ActivityLiveFavoritesBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind passes the same object here and to favoritesRoot, so changes made
   * through either reference act on one view.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView favoritesChangeMarket;

  @NonNull
  public final LinearLayout favoritesChips;

  @NonNull
  public final Button favoritesChooseMarket;

  @NonNull
  public final TextView favoritesContinueDisabled;

  @NonNull
  public final TextView favoritesDiscoverAction;

  @NonNull
  public final LinearLayout favoritesDiscoverTab;

  @NonNull
  public final LinearLayout favoritesFooter;

  @NonNull
  public final LinearLayout favoritesGuest;

  @NonNull
  public final Button favoritesGuestHistory;

  @NonNull
  public final TextView favoritesGuestTitle;

  @NonNull
  public final TextView favoritesHeading;

  @NonNull
  public final TextView favoritesHistoryDisabled;

  @NonNull
  public final LinearLayout favoritesHomeTab;

  @NonNull
  public final TextView favoritesLibraryLabel;

  /**
   * The only EditText in this binding; every other text-bearing field is a TextView or a Button.
   */
  @NonNull
  public final EditText favoritesMarket;

  @NonNull
  public final LinearLayout favoritesMeTab;

  @NonNull
  public final Button favoritesMore;

  @NonNull
  public final Button favoritesRead;

  @NonNull
  public final LinearLayout favoritesRewardsDisabled;

  /**
   * Not found through an id lookup: bind stores the root view itself here, so this never refers to
   * a child and is the same object getRoot() returns.
   */
  @NonNull
  public final FrameLayout favoritesRoot;

  @NonNull
  public final LinearLayout favoritesRows;

  @NonNull
  public final LinearLayout favoritesScope;

  @NonNull
  public final TextView favoritesSelected;

  @NonNull
  public final TextView favoritesSignInDisabled;

  @NonNull
  public final TextView favoritesStatus;

  @NonNull
  public final TextView liveFavoritesWordDiscoverTabLabel;

  @NonNull
  public final TextView liveFavoritesWordFavoritesGuestBody;

  @NonNull
  public final TextView liveFavoritesWordFavoritesLoginNotice;

  @NonNull
  public final TextView liveFavoritesWordFavoritesMarketLabel;

  @NonNull
  public final TextView liveFavoritesWordFavoritesScopeNotice;

  @NonNull
  public final TextView liveFavoritesWordHomeTabLabel;

  /**
   * Typed as LinearLayout, unlike the other eight word labels, which are TextView, so TextView
   * calls such as setText are not available on it; the layout must declare a LinearLayout, or a
   * subclass of it, under this id or the assignment in bind fails.
   */
  @NonNull
  public final LinearLayout liveFavoritesWordLibraryTabLabel;

  @NonNull
  public final TextView liveFavoritesWordMeTabLabel;

  @NonNull
  public final TextView liveFavoritesWordRewardsTabLabel;

  /**
   * Private, so only bind creates instances. Many parameters share a type, so two TextView
   * arguments swapped in the call in bind would still compile and silently bind the wrong views.
   * Keep this list and that call in the same order.
   */
  private ActivityLiveFavoritesBinding(@NonNull FrameLayout rootView,
      @NonNull TextView favoritesChangeMarket, @NonNull LinearLayout favoritesChips,
      @NonNull Button favoritesChooseMarket, @NonNull TextView favoritesContinueDisabled,
      @NonNull TextView favoritesDiscoverAction, @NonNull LinearLayout favoritesDiscoverTab,
      @NonNull LinearLayout favoritesFooter, @NonNull LinearLayout favoritesGuest,
      @NonNull Button favoritesGuestHistory, @NonNull TextView favoritesGuestTitle,
      @NonNull TextView favoritesHeading, @NonNull TextView favoritesHistoryDisabled,
      @NonNull LinearLayout favoritesHomeTab, @NonNull TextView favoritesLibraryLabel,
      @NonNull EditText favoritesMarket, @NonNull LinearLayout favoritesMeTab,
      @NonNull Button favoritesMore, @NonNull Button favoritesRead,
      @NonNull LinearLayout favoritesRewardsDisabled, @NonNull FrameLayout favoritesRoot,
      @NonNull LinearLayout favoritesRows, @NonNull LinearLayout favoritesScope,
      @NonNull TextView favoritesSelected, @NonNull TextView favoritesSignInDisabled,
      @NonNull TextView favoritesStatus, @NonNull TextView liveFavoritesWordDiscoverTabLabel,
      @NonNull TextView liveFavoritesWordFavoritesGuestBody,
      @NonNull TextView liveFavoritesWordFavoritesLoginNotice,
      @NonNull TextView liveFavoritesWordFavoritesMarketLabel,
      @NonNull TextView liveFavoritesWordFavoritesScopeNotice,
      @NonNull TextView liveFavoritesWordHomeTabLabel,
      @NonNull LinearLayout liveFavoritesWordLibraryTabLabel,
      @NonNull TextView liveFavoritesWordMeTabLabel,
      @NonNull TextView liveFavoritesWordRewardsTabLabel) {
    this.rootView = rootView;
    this.favoritesChangeMarket = favoritesChangeMarket;
    this.favoritesChips = favoritesChips;
    this.favoritesChooseMarket = favoritesChooseMarket;
    this.favoritesContinueDisabled = favoritesContinueDisabled;
    this.favoritesDiscoverAction = favoritesDiscoverAction;
    this.favoritesDiscoverTab = favoritesDiscoverTab;
    this.favoritesFooter = favoritesFooter;
    this.favoritesGuest = favoritesGuest;
    this.favoritesGuestHistory = favoritesGuestHistory;
    this.favoritesGuestTitle = favoritesGuestTitle;
    this.favoritesHeading = favoritesHeading;
    this.favoritesHistoryDisabled = favoritesHistoryDisabled;
    this.favoritesHomeTab = favoritesHomeTab;
    this.favoritesLibraryLabel = favoritesLibraryLabel;
    this.favoritesMarket = favoritesMarket;
    this.favoritesMeTab = favoritesMeTab;
    this.favoritesMore = favoritesMore;
    this.favoritesRead = favoritesRead;
    this.favoritesRewardsDisabled = favoritesRewardsDisabled;
    this.favoritesRoot = favoritesRoot;
    this.favoritesRows = favoritesRows;
    this.favoritesScope = favoritesScope;
    this.favoritesSelected = favoritesSelected;
    this.favoritesSignInDisabled = favoritesSignInDisabled;
    this.favoritesStatus = favoritesStatus;
    this.liveFavoritesWordDiscoverTabLabel = liveFavoritesWordDiscoverTabLabel;
    this.liveFavoritesWordFavoritesGuestBody = liveFavoritesWordFavoritesGuestBody;
    this.liveFavoritesWordFavoritesLoginNotice = liveFavoritesWordFavoritesLoginNotice;
    this.liveFavoritesWordFavoritesMarketLabel = liveFavoritesWordFavoritesMarketLabel;
    this.liveFavoritesWordFavoritesScopeNotice = liveFavoritesWordFavoritesScopeNotice;
    this.liveFavoritesWordHomeTabLabel = liveFavoritesWordHomeTabLabel;
    this.liveFavoritesWordLibraryTabLabel = liveFavoritesWordLibraryTabLabel;
    this.liveFavoritesWordMeTabLabel = liveFavoritesWordMeTabLabel;
    this.liveFavoritesWordRewardsTabLabel = liveFavoritesWordRewardsTabLabel;
  }

  /**
   * Gives the FrameLayout that was passed to bind, the same object as favoritesRoot.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiveFavoritesBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment, so layout params declared on the root in the XML are not
    // applied until the caller adds getRoot() to a container or sets it as content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveFavoritesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params for the root; attaching is left false and done by
    // addView below, so bind always gets the layout's own root rather than the parent it would
    // otherwise return.
    View root = inflater.inflate(R.layout.activity_live_favorites, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it with no
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiveFavoritesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // A labeled block lets every missing view exit through a single break; the code after the
    // block runs only after such a break, because the block ends with a return.
    missingId: {
      id = R.id.favorites_change_market;
      // findChildViewById searches the views below rootView, not rootView itself; the result is
      // assigned to a typed local, so a view with this id but of an incompatible class throws
      // ClassCastException here rather than being reported as missing.
      TextView favoritesChangeMarket = ViewBindings.findChildViewById(rootView, id);
      if (favoritesChangeMarket == null) {
        break missingId;
      }

      id = R.id.favorites_chips;
      LinearLayout favoritesChips = ViewBindings.findChildViewById(rootView, id);
      if (favoritesChips == null) {
        break missingId;
      }

      id = R.id.favorites_choose_market;
      Button favoritesChooseMarket = ViewBindings.findChildViewById(rootView, id);
      if (favoritesChooseMarket == null) {
        break missingId;
      }

      id = R.id.favorites_continue_disabled;
      TextView favoritesContinueDisabled = ViewBindings.findChildViewById(rootView, id);
      if (favoritesContinueDisabled == null) {
        break missingId;
      }

      id = R.id.favorites_discover_action;
      TextView favoritesDiscoverAction = ViewBindings.findChildViewById(rootView, id);
      if (favoritesDiscoverAction == null) {
        break missingId;
      }

      id = R.id.favorites_discover_tab;
      LinearLayout favoritesDiscoverTab = ViewBindings.findChildViewById(rootView, id);
      if (favoritesDiscoverTab == null) {
        break missingId;
      }

      id = R.id.favorites_footer;
      LinearLayout favoritesFooter = ViewBindings.findChildViewById(rootView, id);
      if (favoritesFooter == null) {
        break missingId;
      }

      id = R.id.favorites_guest;
      LinearLayout favoritesGuest = ViewBindings.findChildViewById(rootView, id);
      if (favoritesGuest == null) {
        break missingId;
      }

      id = R.id.favorites_guest_history;
      Button favoritesGuestHistory = ViewBindings.findChildViewById(rootView, id);
      if (favoritesGuestHistory == null) {
        break missingId;
      }

      id = R.id.favorites_guest_title;
      TextView favoritesGuestTitle = ViewBindings.findChildViewById(rootView, id);
      if (favoritesGuestTitle == null) {
        break missingId;
      }

      id = R.id.favorites_heading;
      TextView favoritesHeading = ViewBindings.findChildViewById(rootView, id);
      if (favoritesHeading == null) {
        break missingId;
      }

      id = R.id.favorites_history_disabled;
      TextView favoritesHistoryDisabled = ViewBindings.findChildViewById(rootView, id);
      if (favoritesHistoryDisabled == null) {
        break missingId;
      }

      id = R.id.favorites_home_tab;
      LinearLayout favoritesHomeTab = ViewBindings.findChildViewById(rootView, id);
      if (favoritesHomeTab == null) {
        break missingId;
      }

      id = R.id.favorites_library_label;
      TextView favoritesLibraryLabel = ViewBindings.findChildViewById(rootView, id);
      if (favoritesLibraryLabel == null) {
        break missingId;
      }

      id = R.id.favorites_market;
      // Assigned to EditText, so the layout must declare an EditText, or a subclass of it, for
      // favorites_market; a plain TextView here would fail the assignment.
      EditText favoritesMarket = ViewBindings.findChildViewById(rootView, id);
      if (favoritesMarket == null) {
        break missingId;
      }

      id = R.id.favorites_me_tab;
      LinearLayout favoritesMeTab = ViewBindings.findChildViewById(rootView, id);
      if (favoritesMeTab == null) {
        break missingId;
      }

      id = R.id.favorites_more;
      Button favoritesMore = ViewBindings.findChildViewById(rootView, id);
      if (favoritesMore == null) {
        break missingId;
      }

      id = R.id.favorites_read;
      Button favoritesRead = ViewBindings.findChildViewById(rootView, id);
      if (favoritesRead == null) {
        break missingId;
      }

      id = R.id.favorites_rewards_disabled;
      LinearLayout favoritesRewardsDisabled = ViewBindings.findChildViewById(rootView, id);
      if (favoritesRewardsDisabled == null) {
        break missingId;
      }

      // The cast sits between the rewards-disabled and rows lookups, so a root that is not a
      // FrameLayout throws ClassCastException as soon as the first nineteen lookups succeed,
      // before any later view is checked; e.g. a LinearLayout root that also lacks favorites_rows
      // reports the cast failure, not the missing rows.
      FrameLayout favoritesRoot = (FrameLayout) rootView;

      // From here the order matters for error reports: a missing view is named only if every view
      // looked up before it was found, so several absent ids surface one per run.
      id = R.id.favorites_rows;
      LinearLayout favoritesRows = ViewBindings.findChildViewById(rootView, id);
      if (favoritesRows == null) {
        break missingId;
      }

      id = R.id.favorites_scope;
      LinearLayout favoritesScope = ViewBindings.findChildViewById(rootView, id);
      if (favoritesScope == null) {
        break missingId;
      }

      id = R.id.favorites_selected;
      TextView favoritesSelected = ViewBindings.findChildViewById(rootView, id);
      if (favoritesSelected == null) {
        break missingId;
      }

      id = R.id.favorites_sign_in_disabled;
      TextView favoritesSignInDisabled = ViewBindings.findChildViewById(rootView, id);
      if (favoritesSignInDisabled == null) {
        break missingId;
      }

      id = R.id.favorites_status;
      TextView favoritesStatus = ViewBindings.findChildViewById(rootView, id);
      if (favoritesStatus == null) {
        break missingId;
      }

      // The word-label lookups come last, so a missing label is reported only when every
      // favorites_ view above was present.
      id = R.id.live_favorites_word_discover_tab_label;
      TextView liveFavoritesWordDiscoverTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveFavoritesWordDiscoverTabLabel == null) {
        break missingId;
      }

      id = R.id.live_favorites_word_favorites_guest_body;
      TextView liveFavoritesWordFavoritesGuestBody = ViewBindings.findChildViewById(rootView, id);
      if (liveFavoritesWordFavoritesGuestBody == null) {
        break missingId;
      }

      id = R.id.live_favorites_word_favorites_login_notice;
      TextView liveFavoritesWordFavoritesLoginNotice = ViewBindings.findChildViewById(rootView, id);
      if (liveFavoritesWordFavoritesLoginNotice == null) {
        break missingId;
      }

      id = R.id.live_favorites_word_favorites_market_label;
      TextView liveFavoritesWordFavoritesMarketLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveFavoritesWordFavoritesMarketLabel == null) {
        break missingId;
      }

      id = R.id.live_favorites_word_favorites_scope_notice;
      TextView liveFavoritesWordFavoritesScopeNotice = ViewBindings.findChildViewById(rootView, id);
      if (liveFavoritesWordFavoritesScopeNotice == null) {
        break missingId;
      }

      id = R.id.live_favorites_word_home_tab_label;
      TextView liveFavoritesWordHomeTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveFavoritesWordHomeTabLabel == null) {
        break missingId;
      }

      id = R.id.live_favorites_word_library_tab_label;
      // Assigned to LinearLayout, matching the field's type; a TextView under this id would fail
      // the assignment even though the other word labels are TextViews.
      LinearLayout liveFavoritesWordLibraryTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveFavoritesWordLibraryTabLabel == null) {
        break missingId;
      }

      id = R.id.live_favorites_word_me_tab_label;
      TextView liveFavoritesWordMeTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveFavoritesWordMeTabLabel == null) {
        break missingId;
      }

      id = R.id.live_favorites_word_rewards_tab_label;
      TextView liveFavoritesWordRewardsTabLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveFavoritesWordRewardsTabLabel == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; this second cast of rootView cannot fail,
      // because the same object already passed the cast stored in favoritesRoot.
      return new ActivityLiveFavoritesBinding((FrameLayout) rootView, favoritesChangeMarket,
          favoritesChips, favoritesChooseMarket, favoritesContinueDisabled, favoritesDiscoverAction,
          favoritesDiscoverTab, favoritesFooter, favoritesGuest, favoritesGuestHistory,
          favoritesGuestTitle, favoritesHeading, favoritesHistoryDisabled, favoritesHomeTab,
          favoritesLibraryLabel, favoritesMarket, favoritesMeTab, favoritesMore, favoritesRead,
          favoritesRewardsDisabled, favoritesRoot, favoritesRows, favoritesScope, favoritesSelected,
          favoritesSignInDisabled, favoritesStatus, liveFavoritesWordDiscoverTabLabel,
          liveFavoritesWordFavoritesGuestBody, liveFavoritesWordFavoritesLoginNotice,
          liveFavoritesWordFavoritesMarketLabel, liveFavoritesWordFavoritesScopeNotice,
          liveFavoritesWordHomeTabLabel, liveFavoritesWordLibraryTabLabel,
          liveFavoritesWordMeTabLabel, liveFavoritesWordRewardsTabLabel);
    }
    // getResourceName returns "package:type/entry", e.g.
    // "com.drabedex.viewer:id/favorites_rows" when the rows container is missing. The id
    // always comes from R here, so the name lookup resolves.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is NullPointerException, not a resource error, so callers that catch
    // around bind must catch that type to handle a layout missing a required id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
