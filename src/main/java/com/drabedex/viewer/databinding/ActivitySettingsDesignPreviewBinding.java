/*
 * Gives typed access to the views of the settings design preview layout. Either inflate path
 * builds the layout without attaching it, attaches the root itself when asked, and hands the root
 * to bind. bind looks up nine required children by id in a fixed order and builds the binding only
 * when all are found. The first missing one ends the lookup with a NullPointerException naming
 * that id.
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
 * Holds the views of R.layout.activity_settings_design_preview: the back control, the settings
 * rows and the version line. Every field is non-null once an instance exists.
 */
public final class ActivitySettingsDesignPreviewBinding implements ViewBinding {
  /**
   * The layout's root, exposed only through getRoot; bind casts the passed view to FrameLayout to
   * fill it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout settingsPreviewAccount;

  @NonNull
  public final ImageView settingsPreviewBack;

  @NonNull
  public final LinearLayout settingsPreviewDelete;

  @NonNull
  public final LinearLayout settingsPreviewHelp;

  @NonNull
  public final LinearLayout settingsPreviewLanguage;

  @NonNull
  public final LinearLayout settingsPreviewPlayback;

  @NonNull
  public final LinearLayout settingsPreviewSignOut;

  @NonNull
  public final LinearLayout settingsPreviewTerms;

  @NonNull
  public final TextView settingsPreviewVersion;

  /**
   * Private, so bind is the only way to get an instance, and it calls this only after every lookup
   * returned non-null.
   */
  private ActivitySettingsDesignPreviewBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout settingsPreviewAccount,
      @NonNull ImageView settingsPreviewBack,
      @NonNull LinearLayout settingsPreviewDelete,
      @NonNull LinearLayout settingsPreviewHelp,
      @NonNull LinearLayout settingsPreviewLanguage,
      @NonNull LinearLayout settingsPreviewPlayback,
      @NonNull LinearLayout settingsPreviewSignOut,
      @NonNull LinearLayout settingsPreviewTerms,
      @NonNull TextView settingsPreviewVersion) {
    this.rootView = rootView;
    this.settingsPreviewAccount = settingsPreviewAccount;
    this.settingsPreviewBack = settingsPreviewBack;
    this.settingsPreviewDelete = settingsPreviewDelete;
    this.settingsPreviewHelp = settingsPreviewHelp;
    this.settingsPreviewLanguage = settingsPreviewLanguage;
    this.settingsPreviewPlayback = settingsPreviewPlayback;
    this.settingsPreviewSignOut = settingsPreviewSignOut;
    this.settingsPreviewTerms = settingsPreviewTerms;
    this.settingsPreviewVersion = settingsPreviewVersion;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsDesignPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the returned root is not attached anywhere and gets no
    // layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsDesignPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and calling addView afterwards still lets the inflater build layout
    // params from the parent. When attachToParent is true the parent must be non-null, because
    // addView is called on it.
    View root = inflater.inflate(R.layout.activity_settings_design_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsDesignPreviewBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before searching, so when a break leaves the block, id holds the
    // first missing view. For example, if account is found but back is not, the error names
    // settings_preview_back and the later ids are never searched.
    missingId: {
      id = R.id.settings_preview_account;
      LinearLayout settingsPreviewAccount = ViewBindings.findChildViewById(rootView, id);
      if (settingsPreviewAccount == null) {
        break missingId;
      }

      id = R.id.settings_preview_back;
      ImageView settingsPreviewBack = ViewBindings.findChildViewById(rootView, id);
      if (settingsPreviewBack == null) {
        break missingId;
      }

      id = R.id.settings_preview_delete;
      LinearLayout settingsPreviewDelete = ViewBindings.findChildViewById(rootView, id);
      if (settingsPreviewDelete == null) {
        break missingId;
      }

      id = R.id.settings_preview_help;
      LinearLayout settingsPreviewHelp = ViewBindings.findChildViewById(rootView, id);
      if (settingsPreviewHelp == null) {
        break missingId;
      }

      id = R.id.settings_preview_language;
      LinearLayout settingsPreviewLanguage = ViewBindings.findChildViewById(rootView, id);
      if (settingsPreviewLanguage == null) {
        break missingId;
      }

      id = R.id.settings_preview_playback;
      LinearLayout settingsPreviewPlayback = ViewBindings.findChildViewById(rootView, id);
      if (settingsPreviewPlayback == null) {
        break missingId;
      }

      id = R.id.settings_preview_sign_out;
      LinearLayout settingsPreviewSignOut = ViewBindings.findChildViewById(rootView, id);
      if (settingsPreviewSignOut == null) {
        break missingId;
      }

      id = R.id.settings_preview_terms;
      LinearLayout settingsPreviewTerms = ViewBindings.findChildViewById(rootView, id);
      if (settingsPreviewTerms == null) {
        break missingId;
      }

      id = R.id.settings_preview_version;
      TextView settingsPreviewVersion = ViewBindings.findChildViewById(rootView, id);
      if (settingsPreviewVersion == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; a root that is not a FrameLayout fails this
      // cast with ClassCastException.
      return new ActivitySettingsDesignPreviewBinding((FrameLayout) rootView,
          settingsPreviewAccount, settingsPreviewBack, settingsPreviewDelete, settingsPreviewHelp,
          settingsPreviewLanguage, settingsPreviewPlayback, settingsPreviewSignOut,
          settingsPreviewTerms, settingsPreviewVersion);
    }
    // Only a break reaches here; getResourceName turns the numeric id into its resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
