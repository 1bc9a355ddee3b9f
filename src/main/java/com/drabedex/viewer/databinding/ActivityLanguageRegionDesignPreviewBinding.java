/*
 * Holds typed references to the views of the activity_language_region_design_preview layout, so
 * callers resolve them once instead of looking up ids again and again. Either inflate method turns
 * the layout resource into a view tree and hands its root to bind. bind looks up 18 child views by
 * id and wraps them, with the FrameLayout root, in a binding whose fields never change. The
 * constructor is private, so bind is the only way to get an instance, and it throws rather than
 * return a binding with any view missing.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Every field is final and set once by the constructor, so a binding stays tied to the one view
 * tree it was built from; re-inflating the layout needs a new binding.
 */
public final class ActivityLanguageRegionDesignPreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * The four language rows (Chinese, English, Portuguese, Spanish) share one shape: a LinearLayout
   * container, two ImageViews named arrow and check, and a TextView named detail.
   */
  @NonNull
  public final LinearLayout languageChinese;

  @NonNull
  public final ImageView languageChineseArrow;

  @NonNull
  public final ImageView languageChineseCheck;

  @NonNull
  public final TextView languageChineseDetail;

  @NonNull
  public final LinearLayout languageEnglish;

  @NonNull
  public final ImageView languageEnglishArrow;

  @NonNull
  public final ImageView languageEnglishCheck;

  @NonNull
  public final TextView languageEnglishDetail;

  @NonNull
  public final LinearLayout languagePortuguese;

  @NonNull
  public final ImageView languagePortugueseArrow;

  @NonNull
  public final ImageView languagePortugueseCheck;

  @NonNull
  public final TextView languagePortugueseDetail;

  @NonNull
  public final ImageView languageRegionBack;

  @NonNull
  public final TextView languageRegionDone;

  @NonNull
  public final LinearLayout languageSpanish;

  @NonNull
  public final ImageView languageSpanishArrow;

  @NonNull
  public final ImageView languageSpanishCheck;

  @NonNull
  public final TextView languageSpanishDetail;

  private ActivityLanguageRegionDesignPreviewBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout languageChinese, @NonNull ImageView languageChineseArrow,
      @NonNull ImageView languageChineseCheck, @NonNull TextView languageChineseDetail,
      @NonNull LinearLayout languageEnglish, @NonNull ImageView languageEnglishArrow,
      @NonNull ImageView languageEnglishCheck, @NonNull TextView languageEnglishDetail,
      @NonNull LinearLayout languagePortuguese, @NonNull ImageView languagePortugueseArrow,
      @NonNull ImageView languagePortugueseCheck, @NonNull TextView languagePortugueseDetail,
      @NonNull ImageView languageRegionBack, @NonNull TextView languageRegionDone,
      @NonNull LinearLayout languageSpanish, @NonNull ImageView languageSpanishArrow,
      @NonNull ImageView languageSpanishCheck, @NonNull TextView languageSpanishDetail) {
    this.rootView = rootView;
    this.languageChinese = languageChinese;
    this.languageChineseArrow = languageChineseArrow;
    this.languageChineseCheck = languageChineseCheck;
    this.languageChineseDetail = languageChineseDetail;
    this.languageEnglish = languageEnglish;
    this.languageEnglishArrow = languageEnglishArrow;
    this.languageEnglishCheck = languageEnglishCheck;
    this.languageEnglishDetail = languageEnglishDetail;
    this.languagePortuguese = languagePortuguese;
    this.languagePortugueseArrow = languagePortugueseArrow;
    this.languagePortugueseCheck = languagePortugueseCheck;
    this.languagePortugueseDetail = languagePortugueseDetail;
    this.languageRegionBack = languageRegionBack;
    this.languageRegionDone = languageRegionDone;
    this.languageSpanish = languageSpanish;
    this.languageSpanishArrow = languageSpanishArrow;
    this.languageSpanishCheck = languageSpanishCheck;
    this.languageSpanishDetail = languageSpanishDetail;
  }

  /**
   * Returns the object that bind cast from its argument, so this is the root of the inflated tree,
   * narrowed from ViewBinding's View return type to FrameLayout.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the root's layout_ attributes are not resolved against any container and
   * nothing is attached, so the caller must place getRoot() itself, for example via
   * setContentView.
   */
  @NonNull
  public static ActivityLanguageRegionDesignPreviewBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLanguageRegionDesignPreviewBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so parent only supplies layout params and the returned
    // view is the layout's own root rather than the parent; attaching, when asked for, is done by
    // hand below.
    View root = inflater.inflate(R.layout.activity_language_region_design_preview, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups run after attachment, so if an id is missing the exception is thrown with the view
    // already added to parent.
    return bind(root);
  }

  /**
   * Throws a NullPointerException naming the first id, in the order below, whose view is absent
   * under rootView.
   */
  @NonNull
  public static ActivityLanguageRegionDesignPreviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break out of this labeled block skips the return and lands on the throw, while id still
    // holds the last id tried. Example: if language_chinese and language_chinese_arrow resolve but
    // language_chinese_check does not, id equals R.id.language_chinese_check at the break, and the
    // message names that resource.
    missingId: {
      // ViewBindings.findChildViewById searches the descendants of rootView, not rootView itself,
      // and returns null when nothing matches. The lookups follow the field names alphabetically,
      // and that order decides which missing id gets reported.
      id = R.id.language_chinese;
      LinearLayout languageChinese = ViewBindings.findChildViewById(rootView, id);
      if (languageChinese == null) {
        break missingId;
      }

      id = R.id.language_chinese_arrow;
      ImageView languageChineseArrow = ViewBindings.findChildViewById(rootView, id);
      if (languageChineseArrow == null) {
        break missingId;
      }

      id = R.id.language_chinese_check;
      ImageView languageChineseCheck = ViewBindings.findChildViewById(rootView, id);
      if (languageChineseCheck == null) {
        break missingId;
      }

      id = R.id.language_chinese_detail;
      TextView languageChineseDetail = ViewBindings.findChildViewById(rootView, id);
      if (languageChineseDetail == null) {
        break missingId;
      }

      id = R.id.language_english;
      LinearLayout languageEnglish = ViewBindings.findChildViewById(rootView, id);
      if (languageEnglish == null) {
        break missingId;
      }

      id = R.id.language_english_arrow;
      ImageView languageEnglishArrow = ViewBindings.findChildViewById(rootView, id);
      if (languageEnglishArrow == null) {
        break missingId;
      }

      id = R.id.language_english_check;
      ImageView languageEnglishCheck = ViewBindings.findChildViewById(rootView, id);
      if (languageEnglishCheck == null) {
        break missingId;
      }

      id = R.id.language_english_detail;
      TextView languageEnglishDetail = ViewBindings.findChildViewById(rootView, id);
      if (languageEnglishDetail == null) {
        break missingId;
      }

      id = R.id.language_portuguese;
      LinearLayout languagePortuguese = ViewBindings.findChildViewById(rootView, id);
      if (languagePortuguese == null) {
        break missingId;
      }

      id = R.id.language_portuguese_arrow;
      ImageView languagePortugueseArrow = ViewBindings.findChildViewById(rootView, id);
      if (languagePortugueseArrow == null) {
        break missingId;
      }

      id = R.id.language_portuguese_check;
      ImageView languagePortugueseCheck = ViewBindings.findChildViewById(rootView, id);
      if (languagePortugueseCheck == null) {
        break missingId;
      }

      id = R.id.language_portuguese_detail;
      TextView languagePortugueseDetail = ViewBindings.findChildViewById(rootView, id);
      if (languagePortugueseDetail == null) {
        break missingId;
      }

      id = R.id.language_region_back;
      ImageView languageRegionBack = ViewBindings.findChildViewById(rootView, id);
      if (languageRegionBack == null) {
        break missingId;
      }

      id = R.id.language_region_done;
      TextView languageRegionDone = ViewBindings.findChildViewById(rootView, id);
      if (languageRegionDone == null) {
        break missingId;
      }

      id = R.id.language_spanish;
      LinearLayout languageSpanish = ViewBindings.findChildViewById(rootView, id);
      if (languageSpanish == null) {
        break missingId;
      }

      id = R.id.language_spanish_arrow;
      ImageView languageSpanishArrow = ViewBindings.findChildViewById(rootView, id);
      if (languageSpanishArrow == null) {
        break missingId;
      }

      id = R.id.language_spanish_check;
      ImageView languageSpanishCheck = ViewBindings.findChildViewById(rootView, id);
      if (languageSpanishCheck == null) {
        break missingId;
      }

      id = R.id.language_spanish_detail;
      TextView languageSpanishDetail = ViewBindings.findChildViewById(rootView, id);
      if (languageSpanishDetail == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a FrameLayout; because it runs after
      // all 18 lookups, a missing view is reported before a wrong root type.
      return new ActivityLanguageRegionDesignPreviewBinding((FrameLayout) rootView, languageChinese,
          languageChineseArrow, languageChineseCheck, languageChineseDetail, languageEnglish,
          languageEnglishArrow, languageEnglishCheck, languageEnglishDetail, languagePortuguese,
          languagePortugueseArrow, languagePortugueseCheck, languagePortugueseDetail,
          languageRegionBack, languageRegionDone, languageSpanish, languageSpanishArrow,
          languageSpanishCheck, languageSpanishDetail);
    }
    // getResourceName gives the id in package:type/entry form, so the message points at the exact
    // layout entry that could not be found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
