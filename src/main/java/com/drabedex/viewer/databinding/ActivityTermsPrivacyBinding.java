/*
 * Binds the views of the activity_terms_privacy layout to typed fields, so callers get each view
 * without looking it up by id. Both inflate overloads build the layout and pass its root to bind.
 * bind looks up every required child by id in a fixed order and creates an instance only when all
 * of them are found. Otherwise it throws, naming the first id that was missing. Fields never
 * change after construction, and getRoot returns the same ScrollView that termsRoot holds.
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
import com.drabedex.viewer.ui.ViewerTopBar;

/**
 * One final reference per required view. The constructor is private and is called only from bind
 * after every null check has passed, so no field of a built instance is null.
 */
public final class ActivityTermsPrivacyBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout termsChoices;

  @NonNull
  public final TextView termsChoicesNote;

  @NonNull
  public final TextView termsChoicesTitle;

  @NonNull
  public final TextView termsLanguage;

  @NonNull
  public final TextView termsLanguageHeading;

  @NonNull
  public final TextView termsLanguageNote;

  @NonNull
  public final LinearLayout termsLanguagePanel;

  @NonNull
  public final LinearLayout termsPrivacy;

  @NonNull
  public final TextView termsPrivacyNote;

  @NonNull
  public final TextView termsPrivacyTitle;

  /**
   * This is the root view itself, not a child, so bind fills it by casting rather than by an id
   * lookup.
   */
  @NonNull
  public final ScrollView termsRoot;

  @NonNull
  public final TextView termsStatus;

  @NonNull
  public final LinearLayout termsTerms;

  @NonNull
  public final TextView termsTermsNote;

  @NonNull
  public final TextView termsTermsTitle;

  @NonNull
  public final ViewerTopBar termsTopBar;

  @NonNull
  public final Button termsUnavailable;

  /**
   * Private, so instances come only from bind, which has already rejected null for every argument.
   */
  private ActivityTermsPrivacyBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout termsChoices, @NonNull TextView termsChoicesNote,
      @NonNull TextView termsChoicesTitle, @NonNull TextView termsLanguage,
      @NonNull TextView termsLanguageHeading, @NonNull TextView termsLanguageNote,
      @NonNull LinearLayout termsLanguagePanel, @NonNull LinearLayout termsPrivacy,
      @NonNull TextView termsPrivacyNote, @NonNull TextView termsPrivacyTitle,
      @NonNull ScrollView termsRoot, @NonNull TextView termsStatus,
      @NonNull LinearLayout termsTerms, @NonNull TextView termsTermsNote,
      @NonNull TextView termsTermsTitle, @NonNull ViewerTopBar termsTopBar,
      @NonNull Button termsUnavailable) {
    this.rootView = rootView;
    this.termsChoices = termsChoices;
    this.termsChoicesNote = termsChoicesNote;
    this.termsChoicesTitle = termsChoicesTitle;
    this.termsLanguage = termsLanguage;
    this.termsLanguageHeading = termsLanguageHeading;
    this.termsLanguageNote = termsLanguageNote;
    this.termsLanguagePanel = termsLanguagePanel;
    this.termsPrivacy = termsPrivacy;
    this.termsPrivacyNote = termsPrivacyNote;
    this.termsPrivacyTitle = termsPrivacyTitle;
    this.termsRoot = termsRoot;
    this.termsStatus = termsStatus;
    this.termsTerms = termsTerms;
    this.termsTermsNote = termsTermsNote;
    this.termsTermsTitle = termsTermsTitle;
    this.termsTopBar = termsTopBar;
    this.termsUnavailable = termsUnavailable;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTermsPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the inflater cannot derive layout params for the root and
    // nothing is attached. The caller places getRoot wherever it needs.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTermsPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params from the parent while still
    // returning the layout root. With true it would return parent instead, and bind would search
    // the wrong tree.
    View root = inflater.inflate(R.layout.activity_terms_privacy, parent, false);
    if (attachToParent) {
      // Attaching happens by hand after inflation. If attachToParent is true while parent is null,
      // this call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTermsPrivacyBinding bind(@NonNull View rootView) {
    // Holds the last id tried, so when a lookup fails and control leaves the block, it names the
    // view that was missing.
    int id;
    // Each null lookup breaks out of this labelled block and skips the return inside it, so only a
    // tree with every required child reaches the constructor. Example: if terms_language_heading
    // is absent, the first four lookups succeed, id stays at R.id.terms_language_heading, and the
    // message reports that name.
    missingId: {
      id = R.id.terms_choices;
      // findChildViewById searches below the given root, not the root itself. Its generic result
      // is cast on assignment, so a view of the wrong type under this id throws ClassCastException
      // rather than yielding null.
      LinearLayout termsChoices = ViewBindings.findChildViewById(rootView, id);
      if (termsChoices == null) {
        break missingId;
      }

      id = R.id.terms_choices_note;
      TextView termsChoicesNote = ViewBindings.findChildViewById(rootView, id);
      if (termsChoicesNote == null) {
        break missingId;
      }

      id = R.id.terms_choices_title;
      TextView termsChoicesTitle = ViewBindings.findChildViewById(rootView, id);
      if (termsChoicesTitle == null) {
        break missingId;
      }

      id = R.id.terms_language;
      TextView termsLanguage = ViewBindings.findChildViewById(rootView, id);
      if (termsLanguage == null) {
        break missingId;
      }

      id = R.id.terms_language_heading;
      TextView termsLanguageHeading = ViewBindings.findChildViewById(rootView, id);
      if (termsLanguageHeading == null) {
        break missingId;
      }

      id = R.id.terms_language_note;
      TextView termsLanguageNote = ViewBindings.findChildViewById(rootView, id);
      if (termsLanguageNote == null) {
        break missingId;
      }

      id = R.id.terms_language_panel;
      LinearLayout termsLanguagePanel = ViewBindings.findChildViewById(rootView, id);
      if (termsLanguagePanel == null) {
        break missingId;
      }

      id = R.id.terms_privacy;
      LinearLayout termsPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (termsPrivacy == null) {
        break missingId;
      }

      id = R.id.terms_privacy_note;
      TextView termsPrivacyNote = ViewBindings.findChildViewById(rootView, id);
      if (termsPrivacyNote == null) {
        break missingId;
      }

      id = R.id.terms_privacy_title;
      TextView termsPrivacyTitle = ViewBindings.findChildViewById(rootView, id);
      if (termsPrivacyTitle == null) {
        break missingId;
      }

      // Cast instead of looked up, because the child search never examines the root view. A root
      // that is not a ScrollView throws ClassCastException here, before the remaining lookups run.
      ScrollView termsRoot = (ScrollView) rootView;

      id = R.id.terms_status;
      TextView termsStatus = ViewBindings.findChildViewById(rootView, id);
      if (termsStatus == null) {
        break missingId;
      }

      id = R.id.terms_terms;
      LinearLayout termsTerms = ViewBindings.findChildViewById(rootView, id);
      if (termsTerms == null) {
        break missingId;
      }

      id = R.id.terms_terms_note;
      TextView termsTermsNote = ViewBindings.findChildViewById(rootView, id);
      if (termsTermsNote == null) {
        break missingId;
      }

      id = R.id.terms_terms_title;
      TextView termsTermsTitle = ViewBindings.findChildViewById(rootView, id);
      if (termsTermsTitle == null) {
        break missingId;
      }

      id = R.id.terms_top_bar;
      // ViewerTopBar is a class in this project, so the layout must declare that type, or a
      // subclass, under terms_top_bar.
      ViewerTopBar termsTopBar = ViewBindings.findChildViewById(rootView, id);
      if (termsTopBar == null) {
        break missingId;
      }

      id = R.id.terms_unavailable;
      Button termsUnavailable = ViewBindings.findChildViewById(rootView, id);
      if (termsUnavailable == null) {
        break missingId;
      }

      // rootView is cast a second time for the private field, so one ScrollView object fills both
      // rootView and termsRoot.
      return new ActivityTermsPrivacyBinding((ScrollView) rootView, termsChoices,
          termsChoicesNote, termsChoicesTitle, termsLanguage, termsLanguageHeading, termsLanguageNote,
          termsLanguagePanel, termsPrivacy, termsPrivacyNote, termsPrivacyTitle, termsRoot,
          termsStatus, termsTerms, termsTermsNote, termsTermsTitle, termsTopBar, termsUnavailable);
    }
    // Turns the numeric id into its full name, in package:type/entry form, so the message is
    // readable. It throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, which keeps the @NonNull promise that bind makes to its
    // callers.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
