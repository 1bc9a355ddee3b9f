/*
 * Wraps the activity_interface_language layout. Its ScrollView root holds thirty required child
 * views: a top bar, heading, scope and status texts, four language rows of five views each, a
 * region card with three texts, and Done and Retry buttons. The inflate methods build the tree
 * from the layout resource and hand it to bind, and bind can also be called on a tree inflated
 * elsewhere. bind resolves every child by id in a fixed order and either returns an instance whose
 * public fields are all non-null or throws on the first id it cannot find. The instance only holds
 * references; nothing here sets text, visibility or listeners on any view.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ui.ViewerTopBar;

/**
 * Instances are immutable holders: all thirty-one references are final and assigned exactly once,
 * in the private constructor.
 */
public final class ActivityInterfaceLanguageBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Chinese language row: the LinearLayout container, then its arrow ImageView and its check,
   * detail and title TextViews. The English, Portuguese and Spanish rows below repeat this
   * five-view shape with the same types.
   */
  @NonNull
  public final LinearLayout interfaceLanguageChinese;

  @NonNull
  public final ImageView interfaceLanguageChineseArrow;

  @NonNull
  public final TextView interfaceLanguageChineseCheck;

  @NonNull
  public final TextView interfaceLanguageChineseDetail;

  @NonNull
  public final TextView interfaceLanguageChineseTitle;

  /**
   * Done and Retry are the only two Button fields in the binding.
   */
  @NonNull
  public final Button interfaceLanguageDone;

  @NonNull
  public final LinearLayout interfaceLanguageEnglish;

  @NonNull
  public final ImageView interfaceLanguageEnglishArrow;

  @NonNull
  public final TextView interfaceLanguageEnglishCheck;

  @NonNull
  public final TextView interfaceLanguageEnglishDetail;

  @NonNull
  public final TextView interfaceLanguageEnglishTitle;

  @NonNull
  public final TextView interfaceLanguageHeading;

  @NonNull
  public final LinearLayout interfaceLanguagePortuguese;

  @NonNull
  public final ImageView interfaceLanguagePortugueseArrow;

  @NonNull
  public final TextView interfaceLanguagePortugueseCheck;

  @NonNull
  public final TextView interfaceLanguagePortugueseDetail;

  @NonNull
  public final TextView interfaceLanguagePortugueseTitle;

  /**
   * Region card group: a LinearLayout container plus heading, note and value TextViews, held
   * separately from the four language rows.
   */
  @NonNull
  public final LinearLayout interfaceLanguageRegionCard;

  @NonNull
  public final TextView interfaceLanguageRegionHeading;

  @NonNull
  public final TextView interfaceLanguageRegionNote;

  @NonNull
  public final TextView interfaceLanguageRegionValue;

  @NonNull
  public final Button interfaceLanguageRetry;

  @NonNull
  public final TextView interfaceLanguageScope;

  @NonNull
  public final LinearLayout interfaceLanguageSpanish;

  @NonNull
  public final ImageView interfaceLanguageSpanishArrow;

  @NonNull
  public final TextView interfaceLanguageSpanishCheck;

  @NonNull
  public final TextView interfaceLanguageSpanishDetail;

  @NonNull
  public final TextView interfaceLanguageSpanishTitle;

  @NonNull
  public final TextView interfaceLanguageStatus;

  /**
   * The only field whose type comes from com.drabedex.viewer.ui rather than android.widget.
   */
  @NonNull
  public final ViewerTopBar interfaceLanguageTopBar;

  private ActivityInterfaceLanguageBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout interfaceLanguageChinese,
      @NonNull ImageView interfaceLanguageChineseArrow,
      @NonNull TextView interfaceLanguageChineseCheck,
      @NonNull TextView interfaceLanguageChineseDetail,
      @NonNull TextView interfaceLanguageChineseTitle, @NonNull Button interfaceLanguageDone,
      @NonNull LinearLayout interfaceLanguageEnglish,
      @NonNull ImageView interfaceLanguageEnglishArrow,
      @NonNull TextView interfaceLanguageEnglishCheck,
      @NonNull TextView interfaceLanguageEnglishDetail,
      @NonNull TextView interfaceLanguageEnglishTitle, @NonNull TextView interfaceLanguageHeading,
      @NonNull LinearLayout interfaceLanguagePortuguese,
      @NonNull ImageView interfaceLanguagePortugueseArrow,
      @NonNull TextView interfaceLanguagePortugueseCheck,
      @NonNull TextView interfaceLanguagePortugueseDetail,
      @NonNull TextView interfaceLanguagePortugueseTitle,
      @NonNull LinearLayout interfaceLanguageRegionCard,
      @NonNull TextView interfaceLanguageRegionHeading,
      @NonNull TextView interfaceLanguageRegionNote, @NonNull TextView interfaceLanguageRegionValue,
      @NonNull Button interfaceLanguageRetry, @NonNull TextView interfaceLanguageScope,
      @NonNull LinearLayout interfaceLanguageSpanish,
      @NonNull ImageView interfaceLanguageSpanishArrow,
      @NonNull TextView interfaceLanguageSpanishCheck,
      @NonNull TextView interfaceLanguageSpanishDetail, @NonNull TextView interfaceLanguageSpanishTitle,
      @NonNull TextView interfaceLanguageStatus, @NonNull ViewerTopBar interfaceLanguageTopBar) {
    // Each argument is stored in the matching field as given, with no further checks, so the
    // argument order must match the parameter list exactly.
    this.rootView = rootView;
    this.interfaceLanguageChinese = interfaceLanguageChinese;
    this.interfaceLanguageChineseArrow = interfaceLanguageChineseArrow;
    this.interfaceLanguageChineseCheck = interfaceLanguageChineseCheck;
    this.interfaceLanguageChineseDetail = interfaceLanguageChineseDetail;
    this.interfaceLanguageChineseTitle = interfaceLanguageChineseTitle;
    this.interfaceLanguageDone = interfaceLanguageDone;
    this.interfaceLanguageEnglish = interfaceLanguageEnglish;
    this.interfaceLanguageEnglishArrow = interfaceLanguageEnglishArrow;
    this.interfaceLanguageEnglishCheck = interfaceLanguageEnglishCheck;
    this.interfaceLanguageEnglishDetail = interfaceLanguageEnglishDetail;
    this.interfaceLanguageEnglishTitle = interfaceLanguageEnglishTitle;
    this.interfaceLanguageHeading = interfaceLanguageHeading;
    this.interfaceLanguagePortuguese = interfaceLanguagePortuguese;
    this.interfaceLanguagePortugueseArrow = interfaceLanguagePortugueseArrow;
    this.interfaceLanguagePortugueseCheck = interfaceLanguagePortugueseCheck;
    this.interfaceLanguagePortugueseDetail = interfaceLanguagePortugueseDetail;
    this.interfaceLanguagePortugueseTitle = interfaceLanguagePortugueseTitle;
    this.interfaceLanguageRegionCard = interfaceLanguageRegionCard;
    this.interfaceLanguageRegionHeading = interfaceLanguageRegionHeading;
    this.interfaceLanguageRegionNote = interfaceLanguageRegionNote;
    this.interfaceLanguageRegionValue = interfaceLanguageRegionValue;
    this.interfaceLanguageRetry = interfaceLanguageRetry;
    this.interfaceLanguageScope = interfaceLanguageScope;
    this.interfaceLanguageSpanish = interfaceLanguageSpanish;
    this.interfaceLanguageSpanishArrow = interfaceLanguageSpanishArrow;
    this.interfaceLanguageSpanishCheck = interfaceLanguageSpanishCheck;
    this.interfaceLanguageSpanishDetail = interfaceLanguageSpanishDetail;
    this.interfaceLanguageSpanishTitle = interfaceLanguageSpanishTitle;
    this.interfaceLanguageStatus = interfaceLanguageStatus;
    this.interfaceLanguageTopBar = interfaceLanguageTopBar;
  }

  /**
   * Returns the ScrollView itself, narrowing the ViewBinding return type so callers can use
   * ScrollView methods without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInterfaceLanguageBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent: the root is left detached and gets no layout
    // params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInterfaceLanguageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here for every call. parent, when given, only supplies layout params
    // for the root, and the attach happens on the following lines under attachToParent. A non-null
    // parent is required whenever attachToParent is true, since addView is called on it directly.
    View root = inflater.inflate(R.layout.activity_interface_language, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView. If a view is missing, the exception is thrown after the root
    // has already been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityInterfaceLanguageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // The thirty lookups follow the ids in alphabetical order, not their order on screen.
      // Suppose interface_language_done and interface_language_status are both missing. The block
      // exits at done, because it comes first, and the message names only that id; once done is
      // present, the next run would report status.
      id = R.id.interface_language_chinese;
      LinearLayout interfaceLanguageChinese = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageChinese == null) {
        break missingId;
      }

      // id is reassigned before every lookup, so at any break it holds the resource id of the view
      // just found missing. Any added lookup must follow the same assign, find, check-null
      // pattern, or the error would name the wrong view.
      id = R.id.interface_language_chinese_arrow;
      ImageView interfaceLanguageChineseArrow = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageChineseArrow == null) {
        break missingId;
      }

      id = R.id.interface_language_chinese_check;
      TextView interfaceLanguageChineseCheck = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageChineseCheck == null) {
        break missingId;
      }

      id = R.id.interface_language_chinese_detail;
      TextView interfaceLanguageChineseDetail = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageChineseDetail == null) {
        break missingId;
      }

      id = R.id.interface_language_chinese_title;
      TextView interfaceLanguageChineseTitle = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageChineseTitle == null) {
        break missingId;
      }

      // The found view must also match the declared type. A view at interface_language_done that
      // is not a Button fails with ClassCastException at this assignment, not with the
      // missing-view message.
      id = R.id.interface_language_done;
      Button interfaceLanguageDone = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageDone == null) {
        break missingId;
      }

      // The English row begins here; its five lookups mirror the Chinese block in the same
      // container, arrow, check, detail, title order.
      id = R.id.interface_language_english;
      LinearLayout interfaceLanguageEnglish = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageEnglish == null) {
        break missingId;
      }

      id = R.id.interface_language_english_arrow;
      ImageView interfaceLanguageEnglishArrow = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageEnglishArrow == null) {
        break missingId;
      }

      id = R.id.interface_language_english_check;
      TextView interfaceLanguageEnglishCheck = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageEnglishCheck == null) {
        break missingId;
      }

      id = R.id.interface_language_english_detail;
      TextView interfaceLanguageEnglishDetail = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageEnglishDetail == null) {
        break missingId;
      }

      id = R.id.interface_language_english_title;
      TextView interfaceLanguageEnglishTitle = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageEnglishTitle == null) {
        break missingId;
      }

      id = R.id.interface_language_heading;
      TextView interfaceLanguageHeading = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageHeading == null) {
        break missingId;
      }

      id = R.id.interface_language_portuguese;
      LinearLayout interfaceLanguagePortuguese = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguagePortuguese == null) {
        break missingId;
      }

      id = R.id.interface_language_portuguese_arrow;
      ImageView interfaceLanguagePortugueseArrow = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguagePortugueseArrow == null) {
        break missingId;
      }

      id = R.id.interface_language_portuguese_check;
      TextView interfaceLanguagePortugueseCheck = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguagePortugueseCheck == null) {
        break missingId;
      }

      id = R.id.interface_language_portuguese_detail;
      TextView interfaceLanguagePortugueseDetail = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguagePortugueseDetail == null) {
        break missingId;
      }

      id = R.id.interface_language_portuguese_title;
      TextView interfaceLanguagePortugueseTitle = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguagePortugueseTitle == null) {
        break missingId;
      }

      // Region card lookups start here. Because every field is required, any one of these missing
      // fails the whole bind, even if all four language rows were found.
      id = R.id.interface_language_region_card;
      LinearLayout interfaceLanguageRegionCard = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageRegionCard == null) {
        break missingId;
      }

      id = R.id.interface_language_region_heading;
      TextView interfaceLanguageRegionHeading = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageRegionHeading == null) {
        break missingId;
      }

      id = R.id.interface_language_region_note;
      TextView interfaceLanguageRegionNote = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageRegionNote == null) {
        break missingId;
      }

      id = R.id.interface_language_region_value;
      TextView interfaceLanguageRegionValue = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageRegionValue == null) {
        break missingId;
      }

      // Retry sits between region_value and scope only because of alphabetical id order; its place
      // in this sequence says nothing about where it appears in the layout.
      id = R.id.interface_language_retry;
      Button interfaceLanguageRetry = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageRetry == null) {
        break missingId;
      }

      id = R.id.interface_language_scope;
      TextView interfaceLanguageScope = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageScope == null) {
        break missingId;
      }

      id = R.id.interface_language_spanish;
      LinearLayout interfaceLanguageSpanish = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageSpanish == null) {
        break missingId;
      }

      id = R.id.interface_language_spanish_arrow;
      ImageView interfaceLanguageSpanishArrow = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageSpanishArrow == null) {
        break missingId;
      }

      id = R.id.interface_language_spanish_check;
      TextView interfaceLanguageSpanishCheck = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageSpanishCheck == null) {
        break missingId;
      }

      id = R.id.interface_language_spanish_detail;
      TextView interfaceLanguageSpanishDetail = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageSpanishDetail == null) {
        break missingId;
      }

      id = R.id.interface_language_spanish_title;
      TextView interfaceLanguageSpanishTitle = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageSpanishTitle == null) {
        break missingId;
      }

      id = R.id.interface_language_status;
      TextView interfaceLanguageStatus = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageStatus == null) {
        break missingId;
      }

      // Last lookup. Reaching the return below means all thirty child views were found with their
      // declared types.
      id = R.id.interface_language_top_bar;
      ViewerTopBar interfaceLanguageTopBar = ViewBindings.findChildViewById(rootView, id);
      if (interfaceLanguageTopBar == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a ScrollView. This cast is the only check
      // on the root, which is never looked up by id.
      return new ActivityInterfaceLanguageBinding((ScrollView) rootView, interfaceLanguageChinese,
          interfaceLanguageChineseArrow, interfaceLanguageChineseCheck, interfaceLanguageChineseDetail,
          interfaceLanguageChineseTitle, interfaceLanguageDone, interfaceLanguageEnglish,
          interfaceLanguageEnglishArrow, interfaceLanguageEnglishCheck, interfaceLanguageEnglishDetail,
          interfaceLanguageEnglishTitle, interfaceLanguageHeading, interfaceLanguagePortuguese,
          interfaceLanguagePortugueseArrow, interfaceLanguagePortugueseCheck, interfaceLanguagePortugueseDetail,
          interfaceLanguagePortugueseTitle, interfaceLanguageRegionCard, interfaceLanguageRegionHeading,
          interfaceLanguageRegionNote, interfaceLanguageRegionValue, interfaceLanguageRetry,
          interfaceLanguageScope, interfaceLanguageSpanish, interfaceLanguageSpanishArrow,
          interfaceLanguageSpanishCheck, interfaceLanguageSpanishDetail, interfaceLanguageSpanishTitle,
          interfaceLanguageStatus, interfaceLanguageTopBar);
    }
    // Reached only through a break, with id holding the lookup that failed. getResourceName gives
    // the package:type/name string used in the message, and the failure is raised as a
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
