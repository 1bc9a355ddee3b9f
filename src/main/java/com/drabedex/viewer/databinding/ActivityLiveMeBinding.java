/*
 * Holds typed references to the views of the activity_live_me layout so callers can reach each one
 * without looking it up by id. Either inflate overload builds the view tree from
 * R.layout.activity_live_me and passes its root to bind. bind looks up every required child by id
 * in a fixed order, assigns each to a variable of its declared type and passes them all to the
 * private constructor. If any lookup returns null, bind stops at that id and throws a
 * NullPointerException naming it, so no instance ever holds a null field. Once built, an instance
 * only stores references and changes nothing in the views.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

/**
 * Implements ViewBinding so code written against any binding can reach the root through getRoot.
 * Every field is final and set once in the private constructor, which only bind calls, so
 * instances come only from bind or from the inflate overloads that end in bind.
 */
public final class ActivityLiveMeBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to FrameLayout; the same object is also exposed publicly as
   * meRoot, because both come from the one rootView argument.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field below is filled by bind from a descendant of the root whose id is the
   * snake_case form of the field name, e.g. meAppVersion from R.id.me_app_version. The field type
   * is the type the lookup result is assigned to, so a view of another class under that id makes
   * bind fail with a ClassCastException.
   */
  @NonNull
  public final FrameLayout meAppVersion;

  @NonNull
  public final TextView meAppVersionSubtitle;

  @NonNull
  public final TextView meAppVersionTitle;

  /**
   * Typed only as View, so callers get no widget-specific methods through this field and must cast
   * it themselves if they need them.
   */
  @NonNull
  public final View meAvatarUnavailable;

  @NonNull
  public final LinearLayout meBalances;

  @NonNull
  public final LinearLayout meCentersGroup;

  /**
   * One of four Button fields, with meCreateAccount, meImportGuest and meRetry; each is found by
   * its own id, so the layout must give all four distinct ids.
   */
  @NonNull
  public final Button meCentersToggle;

  @NonNull
  public final TextView meCoinsAction;

  @NonNull
  public final TextView meCoinsValue;

  @NonNull
  public final LinearLayout meCoinsWallet;

  @NonNull
  public final Button meCreateAccount;

  @NonNull
  public final FrameLayout meCreatorDisabled;

  @NonNull
  public final TextView meCreatorDisabledSubtitle;

  @NonNull
  public final TextView meCreatorDisabledTitle;

  @NonNull
  public final TextView meDiscoverLabel;

  @NonNull
  public final LinearLayout meDiscoverTab;

  @NonNull
  public final LinearLayout meFooter;

  @NonNull
  public final LinearLayout meGuest;

  /**
   * meGuestLanguage, meMemberLanguage and meUnknownLanguage are each a FrameLayout with a Title
   * and a Subtitle TextView field beside it. bind looks up all nine separately, so each needs its
   * own id in the layout even where the three groups look alike.
   */
  @NonNull
  public final FrameLayout meGuestLanguage;

  @NonNull
  public final TextView meGuestLanguageSubtitle;

  @NonNull
  public final TextView meGuestLanguageTitle;

  @NonNull
  public final TextView meGuestNotice;

  @NonNull
  public final TextView meGuestTitle;

  @NonNull
  public final TextView meHeading;

  @NonNull
  public final FrameLayout meHelpDisabled;

  @NonNull
  public final TextView meHelpDisabledSubtitle;

  @NonNull
  public final TextView meHelpDisabledTitle;

  @NonNull
  public final TextView meHomeLabel;

  @NonNull
  public final LinearLayout meHomeTab;

  @NonNull
  public final TextView meIdentity;

  @NonNull
  public final Button meImportGuest;

  @NonNull
  public final TextView meLibraryLabel;

  @NonNull
  public final LinearLayout meLibraryTab;

  @NonNull
  public final LinearLayout meMember;

  @NonNull
  public final FrameLayout meMemberHelp;

  @NonNull
  public final TextView meMemberHelpSubtitle;

  @NonNull
  public final TextView meMemberHelpTitle;

  @NonNull
  public final FrameLayout meMemberLanguage;

  @NonNull
  public final TextView meMemberLanguageSubtitle;

  @NonNull
  public final TextView meMemberLanguageTitle;

  @NonNull
  public final TextView mePointsAction;

  @NonNull
  public final TextView mePointsValue;

  @NonNull
  public final LinearLayout mePointsWallet;

  @NonNull
  public final TextView meProfileName;

  @NonNull
  public final FrameLayout mePromoterDisabled;

  @NonNull
  public final TextView mePromoterDisabledSubtitle;

  @NonNull
  public final TextView mePromoterDisabledTitle;

  @NonNull
  public final Button meRetry;

  @NonNull
  public final LinearLayout meRewardsDisabled;

  @NonNull
  public final TextView meRewardsLabel;

  /**
   * Not a child lookup: bind sets this to the root view itself, so meRoot and getRoot() return the
   * same FrameLayout for every instance, and changes made through either name affect that one
   * view.
   */
  @NonNull
  public final FrameLayout meRoot;

  /**
   * A LinearLayout found under R.id.me_selected_tab; it is a different view from meTabSelected
   * below, a TextView under R.id.me_tab_selected, despite the near-identical names.
   */
  @NonNull
  public final LinearLayout meSelectedTab;

  /**
   * The only ImageView field; bind assigns the result of the R.id.me_settings lookup to it.
   */
  @NonNull
  public final ImageView meSettings;

  @NonNull
  public final TextView meSignInDisabled;

  @NonNull
  public final TextView meStatus;

  @NonNull
  public final TextView meTabSelected;

  @NonNull
  public final LinearLayout meUnknown;

  @NonNull
  public final FrameLayout meUnknownLanguage;

  @NonNull
  public final TextView meUnknownLanguageSubtitle;

  @NonNull
  public final TextView meUnknownLanguageTitle;

  @NonNull
  public final FrameLayout meVipDisabled;

  @NonNull
  public final TextView meVipSubtitle;

  @NonNull
  public final TextView meVipTitle;

  /**
   * Private so that instances come only from bind, which has already checked that every argument
   * is non-null. The parameter order must match the argument list at the end of bind exactly: many
   * neighbouring parameters share a type, so a swap would still compile but would put the wrong
   * view in a field.
   */
  private ActivityLiveMeBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout meAppVersion,
      @NonNull TextView meAppVersionSubtitle, @NonNull TextView meAppVersionTitle,
      @NonNull View meAvatarUnavailable, @NonNull LinearLayout meBalances,
      @NonNull LinearLayout meCentersGroup, @NonNull Button meCentersToggle,
      @NonNull TextView meCoinsAction, @NonNull TextView meCoinsValue,
      @NonNull LinearLayout meCoinsWallet, @NonNull Button meCreateAccount,
      @NonNull FrameLayout meCreatorDisabled, @NonNull TextView meCreatorDisabledSubtitle,
      @NonNull TextView meCreatorDisabledTitle, @NonNull TextView meDiscoverLabel,
      @NonNull LinearLayout meDiscoverTab, @NonNull LinearLayout meFooter,
      @NonNull LinearLayout meGuest, @NonNull FrameLayout meGuestLanguage,
      @NonNull TextView meGuestLanguageSubtitle, @NonNull TextView meGuestLanguageTitle,
      @NonNull TextView meGuestNotice, @NonNull TextView meGuestTitle, @NonNull TextView meHeading,
      @NonNull FrameLayout meHelpDisabled, @NonNull TextView meHelpDisabledSubtitle,
      @NonNull TextView meHelpDisabledTitle, @NonNull TextView meHomeLabel,
      @NonNull LinearLayout meHomeTab, @NonNull TextView meIdentity, @NonNull Button meImportGuest,
      @NonNull TextView meLibraryLabel, @NonNull LinearLayout meLibraryTab,
      @NonNull LinearLayout meMember, @NonNull FrameLayout meMemberHelp,
      @NonNull TextView meMemberHelpSubtitle, @NonNull TextView meMemberHelpTitle,
      @NonNull FrameLayout meMemberLanguage, @NonNull TextView meMemberLanguageSubtitle,
      @NonNull TextView meMemberLanguageTitle, @NonNull TextView mePointsAction,
      @NonNull TextView mePointsValue, @NonNull LinearLayout mePointsWallet,
      @NonNull TextView meProfileName, @NonNull FrameLayout mePromoterDisabled,
      @NonNull TextView mePromoterDisabledSubtitle, @NonNull TextView mePromoterDisabledTitle,
      @NonNull Button meRetry, @NonNull LinearLayout meRewardsDisabled,
      @NonNull TextView meRewardsLabel, @NonNull FrameLayout meRoot,
      @NonNull LinearLayout meSelectedTab, @NonNull ImageView meSettings,
      @NonNull TextView meSignInDisabled, @NonNull TextView meStatus,
      @NonNull TextView meTabSelected, @NonNull LinearLayout meUnknown,
      @NonNull FrameLayout meUnknownLanguage, @NonNull TextView meUnknownLanguageSubtitle,
      @NonNull TextView meUnknownLanguageTitle, @NonNull FrameLayout meVipDisabled,
      @NonNull TextView meVipSubtitle, @NonNull TextView meVipTitle) {
    // Plain assignments with no checks; the NonNull annotations record what bind has already
    // ensured rather than enforcing it at run time.
    this.rootView = rootView;
    this.meAppVersion = meAppVersion;
    this.meAppVersionSubtitle = meAppVersionSubtitle;
    this.meAppVersionTitle = meAppVersionTitle;
    this.meAvatarUnavailable = meAvatarUnavailable;
    this.meBalances = meBalances;
    this.meCentersGroup = meCentersGroup;
    this.meCentersToggle = meCentersToggle;
    this.meCoinsAction = meCoinsAction;
    this.meCoinsValue = meCoinsValue;
    this.meCoinsWallet = meCoinsWallet;
    this.meCreateAccount = meCreateAccount;
    this.meCreatorDisabled = meCreatorDisabled;
    this.meCreatorDisabledSubtitle = meCreatorDisabledSubtitle;
    this.meCreatorDisabledTitle = meCreatorDisabledTitle;
    this.meDiscoverLabel = meDiscoverLabel;
    this.meDiscoverTab = meDiscoverTab;
    this.meFooter = meFooter;
    this.meGuest = meGuest;
    this.meGuestLanguage = meGuestLanguage;
    this.meGuestLanguageSubtitle = meGuestLanguageSubtitle;
    this.meGuestLanguageTitle = meGuestLanguageTitle;
    this.meGuestNotice = meGuestNotice;
    this.meGuestTitle = meGuestTitle;
    this.meHeading = meHeading;
    this.meHelpDisabled = meHelpDisabled;
    this.meHelpDisabledSubtitle = meHelpDisabledSubtitle;
    this.meHelpDisabledTitle = meHelpDisabledTitle;
    this.meHomeLabel = meHomeLabel;
    this.meHomeTab = meHomeTab;
    this.meIdentity = meIdentity;
    this.meImportGuest = meImportGuest;
    this.meLibraryLabel = meLibraryLabel;
    this.meLibraryTab = meLibraryTab;
    this.meMember = meMember;
    this.meMemberHelp = meMemberHelp;
    this.meMemberHelpSubtitle = meMemberHelpSubtitle;
    this.meMemberHelpTitle = meMemberHelpTitle;
    this.meMemberLanguage = meMemberLanguage;
    this.meMemberLanguageSubtitle = meMemberLanguageSubtitle;
    this.meMemberLanguageTitle = meMemberLanguageTitle;
    this.mePointsAction = mePointsAction;
    this.mePointsValue = mePointsValue;
    this.mePointsWallet = mePointsWallet;
    this.meProfileName = meProfileName;
    this.mePromoterDisabled = mePromoterDisabled;
    this.mePromoterDisabledSubtitle = mePromoterDisabledSubtitle;
    this.mePromoterDisabledTitle = mePromoterDisabledTitle;
    this.meRetry = meRetry;
    this.meRewardsDisabled = meRewardsDisabled;
    this.meRewardsLabel = meRewardsLabel;
    this.meRoot = meRoot;
    this.meSelectedTab = meSelectedTab;
    this.meSettings = meSettings;
    this.meSignInDisabled = meSignInDisabled;
    this.meStatus = meStatus;
    this.meTabSelected = meTabSelected;
    this.meUnknown = meUnknown;
    this.meUnknownLanguage = meUnknownLanguage;
    this.meUnknownLanguageSubtitle = meUnknownLanguageSubtitle;
    this.meUnknownLanguageTitle = meUnknownLanguageTitle;
    this.meVipDisabled = meVipDisabled;
    this.meVipSubtitle = meVipSubtitle;
    this.meVipTitle = meVipTitle;
  }

  /**
   * Returns the stored root typed as FrameLayout, which narrows the View return type declared by
   * ViewBinding.getRoot, so callers need no cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with a null parent and no attachment. Without a parent the inflater has nothing to
   * build layout params from, so the root's parent-dependent layout attributes from the XML are
   * not applied.
   */
  @NonNull
  public static ActivityLiveMeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, because that parent reaches parent.addView.
   * With attachToParent false, a parent is used only so the inflater can build layout params for
   * the root, and the root is not added to it.
   */
  @NonNull
  public static ActivityLiveMeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, because LayoutInflater.inflate with attachToRoot true
    // returns the parent rather than the inflated root, and bind needs the root itself.
    View root = inflater.inflate(R.layout.activity_live_me, parent, false);
    if (attachToParent) {
      // Appends the root as the last child of parent; it keeps the layout params the inflater
      // generated from parent in the call above.
      parent.addView(root);
    }
    // Inflation is complete here, so bind sees the whole tree. If a required id is missing, bind
    // throws after the root has already been added to parent when attachToParent was true.
    return bind(root);
  }

  /**
   * Also binds a view inflated elsewhere, as long as it is a FrameLayout holding every id below. A
   * non-ViewGroup root yields null from the first lookup and so a NullPointerException. Any other
   * ViewGroup root fails with ClassCastException at the meRoot cast, unless a missing id stops
   * bind first.
   */
  @NonNull
  public static ActivityLiveMeBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id for the error below.
    int id;
    // Labeled block: on success the return inside leaves bind, so the code after the block runs
    // only when a break has carried a missing id out of it. id always holds the last id tried,
    // which is the one that failed.
    missingId: {
      id = R.id.me_app_version;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when none has the id. Its result type is inferred from the variable, so the cast to
      // FrameLayout happens at this assignment.
      FrameLayout meAppVersion = ViewBindings.findChildViewById(rootView, id);
      // Checks run in declaration order and stop at the first null. If both me_app_version and
      // me_vip_title are missing, only me_app_version appears in the error; a later run after
      // adding it would then report me_vip_title.
      if (meAppVersion == null) {
        break missingId;
      }

      id = R.id.me_app_version_subtitle;
      TextView meAppVersionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (meAppVersionSubtitle == null) {
        break missingId;
      }

      id = R.id.me_app_version_title;
      TextView meAppVersionTitle = ViewBindings.findChildViewById(rootView, id);
      if (meAppVersionTitle == null) {
        break missingId;
      }

      id = R.id.me_avatar_unavailable;
      // Assigned as a plain View, so any view class under this id passes; this lookup alone cannot
      // fail with ClassCastException.
      View meAvatarUnavailable = ViewBindings.findChildViewById(rootView, id);
      if (meAvatarUnavailable == null) {
        break missingId;
      }

      id = R.id.me_balances;
      LinearLayout meBalances = ViewBindings.findChildViewById(rootView, id);
      if (meBalances == null) {
        break missingId;
      }

      id = R.id.me_centers_group;
      LinearLayout meCentersGroup = ViewBindings.findChildViewById(rootView, id);
      if (meCentersGroup == null) {
        break missingId;
      }

      id = R.id.me_centers_toggle;
      Button meCentersToggle = ViewBindings.findChildViewById(rootView, id);
      if (meCentersToggle == null) {
        break missingId;
      }

      id = R.id.me_coins_action;
      TextView meCoinsAction = ViewBindings.findChildViewById(rootView, id);
      if (meCoinsAction == null) {
        break missingId;
      }

      id = R.id.me_coins_value;
      TextView meCoinsValue = ViewBindings.findChildViewById(rootView, id);
      if (meCoinsValue == null) {
        break missingId;
      }

      id = R.id.me_coins_wallet;
      LinearLayout meCoinsWallet = ViewBindings.findChildViewById(rootView, id);
      if (meCoinsWallet == null) {
        break missingId;
      }

      id = R.id.me_create_account;
      Button meCreateAccount = ViewBindings.findChildViewById(rootView, id);
      if (meCreateAccount == null) {
        break missingId;
      }

      id = R.id.me_creator_disabled;
      FrameLayout meCreatorDisabled = ViewBindings.findChildViewById(rootView, id);
      if (meCreatorDisabled == null) {
        break missingId;
      }

      id = R.id.me_creator_disabled_subtitle;
      TextView meCreatorDisabledSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (meCreatorDisabledSubtitle == null) {
        break missingId;
      }

      id = R.id.me_creator_disabled_title;
      TextView meCreatorDisabledTitle = ViewBindings.findChildViewById(rootView, id);
      if (meCreatorDisabledTitle == null) {
        break missingId;
      }

      id = R.id.me_discover_label;
      TextView meDiscoverLabel = ViewBindings.findChildViewById(rootView, id);
      if (meDiscoverLabel == null) {
        break missingId;
      }

      id = R.id.me_discover_tab;
      LinearLayout meDiscoverTab = ViewBindings.findChildViewById(rootView, id);
      if (meDiscoverTab == null) {
        break missingId;
      }

      id = R.id.me_footer;
      LinearLayout meFooter = ViewBindings.findChildViewById(rootView, id);
      if (meFooter == null) {
        break missingId;
      }

      id = R.id.me_guest;
      LinearLayout meGuest = ViewBindings.findChildViewById(rootView, id);
      if (meGuest == null) {
        break missingId;
      }

      id = R.id.me_guest_language;
      FrameLayout meGuestLanguage = ViewBindings.findChildViewById(rootView, id);
      if (meGuestLanguage == null) {
        break missingId;
      }

      id = R.id.me_guest_language_subtitle;
      TextView meGuestLanguageSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (meGuestLanguageSubtitle == null) {
        break missingId;
      }

      id = R.id.me_guest_language_title;
      TextView meGuestLanguageTitle = ViewBindings.findChildViewById(rootView, id);
      if (meGuestLanguageTitle == null) {
        break missingId;
      }

      id = R.id.me_guest_notice;
      TextView meGuestNotice = ViewBindings.findChildViewById(rootView, id);
      if (meGuestNotice == null) {
        break missingId;
      }

      id = R.id.me_guest_title;
      TextView meGuestTitle = ViewBindings.findChildViewById(rootView, id);
      if (meGuestTitle == null) {
        break missingId;
      }

      id = R.id.me_heading;
      TextView meHeading = ViewBindings.findChildViewById(rootView, id);
      if (meHeading == null) {
        break missingId;
      }

      id = R.id.me_help_disabled;
      FrameLayout meHelpDisabled = ViewBindings.findChildViewById(rootView, id);
      if (meHelpDisabled == null) {
        break missingId;
      }

      id = R.id.me_help_disabled_subtitle;
      TextView meHelpDisabledSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (meHelpDisabledSubtitle == null) {
        break missingId;
      }

      id = R.id.me_help_disabled_title;
      TextView meHelpDisabledTitle = ViewBindings.findChildViewById(rootView, id);
      if (meHelpDisabledTitle == null) {
        break missingId;
      }

      id = R.id.me_home_label;
      TextView meHomeLabel = ViewBindings.findChildViewById(rootView, id);
      if (meHomeLabel == null) {
        break missingId;
      }

      id = R.id.me_home_tab;
      LinearLayout meHomeTab = ViewBindings.findChildViewById(rootView, id);
      if (meHomeTab == null) {
        break missingId;
      }

      id = R.id.me_identity;
      TextView meIdentity = ViewBindings.findChildViewById(rootView, id);
      if (meIdentity == null) {
        break missingId;
      }

      id = R.id.me_import_guest;
      Button meImportGuest = ViewBindings.findChildViewById(rootView, id);
      if (meImportGuest == null) {
        break missingId;
      }

      id = R.id.me_library_label;
      TextView meLibraryLabel = ViewBindings.findChildViewById(rootView, id);
      if (meLibraryLabel == null) {
        break missingId;
      }

      id = R.id.me_library_tab;
      LinearLayout meLibraryTab = ViewBindings.findChildViewById(rootView, id);
      if (meLibraryTab == null) {
        break missingId;
      }

      id = R.id.me_member;
      LinearLayout meMember = ViewBindings.findChildViewById(rootView, id);
      if (meMember == null) {
        break missingId;
      }

      id = R.id.me_member_help;
      FrameLayout meMemberHelp = ViewBindings.findChildViewById(rootView, id);
      if (meMemberHelp == null) {
        break missingId;
      }

      id = R.id.me_member_help_subtitle;
      TextView meMemberHelpSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (meMemberHelpSubtitle == null) {
        break missingId;
      }

      id = R.id.me_member_help_title;
      TextView meMemberHelpTitle = ViewBindings.findChildViewById(rootView, id);
      if (meMemberHelpTitle == null) {
        break missingId;
      }

      id = R.id.me_member_language;
      FrameLayout meMemberLanguage = ViewBindings.findChildViewById(rootView, id);
      if (meMemberLanguage == null) {
        break missingId;
      }

      id = R.id.me_member_language_subtitle;
      TextView meMemberLanguageSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (meMemberLanguageSubtitle == null) {
        break missingId;
      }

      id = R.id.me_member_language_title;
      TextView meMemberLanguageTitle = ViewBindings.findChildViewById(rootView, id);
      if (meMemberLanguageTitle == null) {
        break missingId;
      }

      id = R.id.me_points_action;
      TextView mePointsAction = ViewBindings.findChildViewById(rootView, id);
      if (mePointsAction == null) {
        break missingId;
      }

      id = R.id.me_points_value;
      TextView mePointsValue = ViewBindings.findChildViewById(rootView, id);
      if (mePointsValue == null) {
        break missingId;
      }

      id = R.id.me_points_wallet;
      LinearLayout mePointsWallet = ViewBindings.findChildViewById(rootView, id);
      if (mePointsWallet == null) {
        break missingId;
      }

      id = R.id.me_profile_name;
      TextView meProfileName = ViewBindings.findChildViewById(rootView, id);
      if (meProfileName == null) {
        break missingId;
      }

      id = R.id.me_promoter_disabled;
      FrameLayout mePromoterDisabled = ViewBindings.findChildViewById(rootView, id);
      if (mePromoterDisabled == null) {
        break missingId;
      }

      id = R.id.me_promoter_disabled_subtitle;
      TextView mePromoterDisabledSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (mePromoterDisabledSubtitle == null) {
        break missingId;
      }

      id = R.id.me_promoter_disabled_title;
      TextView mePromoterDisabledTitle = ViewBindings.findChildViewById(rootView, id);
      if (mePromoterDisabledTitle == null) {
        break missingId;
      }

      id = R.id.me_retry;
      Button meRetry = ViewBindings.findChildViewById(rootView, id);
      if (meRetry == null) {
        break missingId;
      }

      id = R.id.me_rewards_disabled;
      LinearLayout meRewardsDisabled = ViewBindings.findChildViewById(rootView, id);
      if (meRewardsDisabled == null) {
        break missingId;
      }

      id = R.id.me_rewards_label;
      TextView meRewardsLabel = ViewBindings.findChildViewById(rootView, id);
      if (meRewardsLabel == null) {
        break missingId;
      }

      // Takes the root itself, since a descendant search would never return it. The cast runs
      // after the me_rewards_label check, so a root that is not a FrameLayout fails here, before
      // the ids that follow are checked.
      FrameLayout meRoot = (FrameLayout) rootView;

      // Lookups resume after the root cast and follow the same break-on-null rule as those above
      // it.
      id = R.id.me_selected_tab;
      LinearLayout meSelectedTab = ViewBindings.findChildViewById(rootView, id);
      if (meSelectedTab == null) {
        break missingId;
      }

      id = R.id.me_settings;
      ImageView meSettings = ViewBindings.findChildViewById(rootView, id);
      if (meSettings == null) {
        break missingId;
      }

      id = R.id.me_sign_in_disabled;
      TextView meSignInDisabled = ViewBindings.findChildViewById(rootView, id);
      if (meSignInDisabled == null) {
        break missingId;
      }

      id = R.id.me_status;
      TextView meStatus = ViewBindings.findChildViewById(rootView, id);
      if (meStatus == null) {
        break missingId;
      }

      id = R.id.me_tab_selected;
      TextView meTabSelected = ViewBindings.findChildViewById(rootView, id);
      if (meTabSelected == null) {
        break missingId;
      }

      id = R.id.me_unknown;
      LinearLayout meUnknown = ViewBindings.findChildViewById(rootView, id);
      if (meUnknown == null) {
        break missingId;
      }

      id = R.id.me_unknown_language;
      FrameLayout meUnknownLanguage = ViewBindings.findChildViewById(rootView, id);
      if (meUnknownLanguage == null) {
        break missingId;
      }

      id = R.id.me_unknown_language_subtitle;
      TextView meUnknownLanguageSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (meUnknownLanguageSubtitle == null) {
        break missingId;
      }

      id = R.id.me_unknown_language_title;
      TextView meUnknownLanguageTitle = ViewBindings.findChildViewById(rootView, id);
      if (meUnknownLanguageTitle == null) {
        break missingId;
      }

      id = R.id.me_vip_disabled;
      FrameLayout meVipDisabled = ViewBindings.findChildViewById(rootView, id);
      if (meVipDisabled == null) {
        break missingId;
      }

      id = R.id.me_vip_subtitle;
      TextView meVipSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (meVipSubtitle == null) {
        break missingId;
      }

      // Last lookup: reaching the return below means every required view was found and assigned
      // without a ClassCastException.
      id = R.id.me_vip_title;
      TextView meVipTitle = ViewBindings.findChildViewById(rootView, id);
      if (meVipTitle == null) {
        break missingId;
      }

      // Argument order mirrors the constructor's parameter order one for one. rootView is cast
      // again here, which cannot fail because the same cast already succeeded when meRoot was
      // assigned.
      return new ActivityLiveMeBinding((FrameLayout) rootView, meAppVersion, meAppVersionSubtitle,
          meAppVersionTitle, meAvatarUnavailable, meBalances, meCentersGroup, meCentersToggle,
          meCoinsAction, meCoinsValue, meCoinsWallet, meCreateAccount, meCreatorDisabled,
          meCreatorDisabledSubtitle, meCreatorDisabledTitle, meDiscoverLabel, meDiscoverTab,
          meFooter, meGuest, meGuestLanguage, meGuestLanguageSubtitle, meGuestLanguageTitle,
          meGuestNotice, meGuestTitle, meHeading, meHelpDisabled, meHelpDisabledSubtitle,
          meHelpDisabledTitle, meHomeLabel, meHomeTab, meIdentity, meImportGuest, meLibraryLabel,
          meLibraryTab, meMember, meMemberHelp, meMemberHelpSubtitle, meMemberHelpTitle,
          meMemberLanguage, meMemberLanguageSubtitle, meMemberLanguageTitle, mePointsAction,
          mePointsValue, mePointsWallet, meProfileName, mePromoterDisabled,
          mePromoterDisabledSubtitle, mePromoterDisabledTitle, meRetry, meRewardsDisabled,
          meRewardsLabel, meRoot, meSelectedTab, meSettings, meSignInDisabled, meStatus,
          meTabSelected, meUnknown, meUnknownLanguage, meUnknownLanguageSubtitle,
          meUnknownLanguageTitle, meVipDisabled, meVipSubtitle, meVipTitle);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:type/entry name, e.g. com.drabedex.viewer:id/me_retry, so the message shows the
    // layout id rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers of bind and of both inflate overloads need no
    // catch clause; the views found before the failure are discarded and no binding is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
