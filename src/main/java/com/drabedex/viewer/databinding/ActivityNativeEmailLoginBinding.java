/*
 * Inflates or wraps the activity_native_email_login layout and exposes its views as typed final
 * fields under a ScrollView root, including a ViewerTopBar from this app's ui package. Both
 * inflate overloads end in bind. bind looks up each required child by R.id in a fixed order and
 * passes all of them to the private constructor. A null lookup stops bind with a
 * NullPointerException naming that id, so a returned binding always has every field set. Nothing
 * else is stored, and each instance belongs to the one view tree it was bound from.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ui.ViewerTopBar;

public final class ActivityNativeEmailLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Fields are final and set once from bind. The two ep11-prefixed fields are looked up and
   * null-checked exactly like the nativeAuth ones, so ids with either prefix must exist in this
   * layout or bind fails.
   */
  @NonNull
  public final TextView ep11PlaybackLoginContext;

  @NonNull
  public final Button ep11PlaybackPasswordVisibility;

  @NonNull
  public final LinearLayout nativeAuthCredentials;

  @NonNull
  public final EditText nativeAuthEmail;

  @NonNull
  public final TextView nativeAuthEmailLabel;

  @NonNull
  public final LinearLayout nativeAuthFactor;

  @NonNull
  public final Button nativeAuthGuest;

  /**
   * Same object as rootView, taken from the root by a cast rather than by a child lookup.
   */
  @NonNull
  public final ScrollView nativeAuthPage;

  @NonNull
  public final EditText nativeAuthPassword;

  @NonNull
  public final TextView nativeAuthPasswordLabel;

  @NonNull
  public final ProgressBar nativeAuthProgress;

  @NonNull
  public final Button nativeAuthRetryEmail;

  @NonNull
  public final TextView nativeAuthStatus;

  @NonNull
  public final Button nativeAuthSubmit;

  /**
   * Declared as the app's own ViewerTopBar type, so the view under native_auth_top_bar must be
   * that class or a subclass. Any other class fails bind with a ClassCastException at its
   * assignment.
   */
  @NonNull
  public final ViewerTopBar nativeAuthTopBar;

  @NonNull
  public final EditText nativeAuthTotp;

  @NonNull
  public final TextView nativeAuthTotpLabel;

  @NonNull
  public final TextView nativeAuthTotpNote;

  /**
   * Private, so only bind calls it, passing the views in field order after all null checks have
   * passed.
   */
  private ActivityNativeEmailLoginBinding(@NonNull ScrollView rootView,
      @NonNull TextView ep11PlaybackLoginContext,
      @NonNull Button ep11PlaybackPasswordVisibility,
      @NonNull LinearLayout nativeAuthCredentials, @NonNull EditText nativeAuthEmail,
      @NonNull TextView nativeAuthEmailLabel, @NonNull LinearLayout nativeAuthFactor,
      @NonNull Button nativeAuthGuest, @NonNull ScrollView nativeAuthPage,
      @NonNull EditText nativeAuthPassword, @NonNull TextView nativeAuthPasswordLabel,
      @NonNull ProgressBar nativeAuthProgress, @NonNull Button nativeAuthRetryEmail,
      @NonNull TextView nativeAuthStatus, @NonNull Button nativeAuthSubmit,
      @NonNull ViewerTopBar nativeAuthTopBar, @NonNull EditText nativeAuthTotp,
      @NonNull TextView nativeAuthTotpLabel, @NonNull TextView nativeAuthTotpNote) {
    this.rootView = rootView;
    this.ep11PlaybackLoginContext = ep11PlaybackLoginContext;
    this.ep11PlaybackPasswordVisibility = ep11PlaybackPasswordVisibility;
    this.nativeAuthCredentials = nativeAuthCredentials;
    this.nativeAuthEmail = nativeAuthEmail;
    this.nativeAuthEmailLabel = nativeAuthEmailLabel;
    this.nativeAuthFactor = nativeAuthFactor;
    this.nativeAuthGuest = nativeAuthGuest;
    this.nativeAuthPage = nativeAuthPage;
    this.nativeAuthPassword = nativeAuthPassword;
    this.nativeAuthPasswordLabel = nativeAuthPasswordLabel;
    this.nativeAuthProgress = nativeAuthProgress;
    this.nativeAuthRetryEmail = nativeAuthRetryEmail;
    this.nativeAuthStatus = nativeAuthStatus;
    this.nativeAuthSubmit = nativeAuthSubmit;
    this.nativeAuthTopBar = nativeAuthTopBar;
    this.nativeAuthTotp = nativeAuthTotp;
    this.nativeAuthTotpLabel = nativeAuthTotpLabel;
    this.nativeAuthTotpNote = nativeAuthTotpNote;
  }

  /**
   * Returns the ScrollView captured by bind, the same object as nativeAuthPage.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with a null parent and false, leaving the tree detached with no parent-derived layout
   * params. The caller then attaches getRoot wherever it is needed.
   */
  @NonNull
  public static ActivityNativeEmailLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNativeEmailLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params for the root. Attaching is done by hand
    // below, so the returned View is the layout root itself.
    View root = inflater.inflate(R.layout.activity_native_email_login, parent, false);
    // A true flag with a null parent throws a NullPointerException from addView before bind runs.
    // Because bind runs after addView, a missing-view error can leave the tree already attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNativeEmailLoginBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id` for the error message.
    int id;
    // The ids are checked in listed order. For example, if native_auth_password and
    // native_auth_totp are both absent, id holds native_auth_password at the break, because it is
    // looked up first.
    missingId: {
      id = R.id.ep11_playback_login_context;
      TextView ep11PlaybackLoginContext = ViewBindings.findChildViewById(rootView, id);
      if (ep11PlaybackLoginContext == null) {
        break missingId;
      }

      id = R.id.ep11_playback_password_visibility;
      Button ep11PlaybackPasswordVisibility = ViewBindings.findChildViewById(rootView, id);
      if (ep11PlaybackPasswordVisibility == null) {
        break missingId;
      }

      id = R.id.native_auth_credentials;
      LinearLayout nativeAuthCredentials = ViewBindings.findChildViewById(rootView, id);
      if (nativeAuthCredentials == null) {
        break missingId;
      }

      id = R.id.native_auth_email;
      EditText nativeAuthEmail = ViewBindings.findChildViewById(rootView, id);
      if (nativeAuthEmail == null) {
        break missingId;
      }

      id = R.id.native_auth_email_label;
      TextView nativeAuthEmailLabel = ViewBindings.findChildViewById(rootView, id);
      if (nativeAuthEmailLabel == null) {
        break missingId;
      }

      id = R.id.native_auth_factor;
      LinearLayout nativeAuthFactor = ViewBindings.findChildViewById(rootView, id);
      if (nativeAuthFactor == null) {
        break missingId;
      }

      id = R.id.native_auth_guest;
      Button nativeAuthGuest = ViewBindings.findChildViewById(rootView, id);
      if (nativeAuthGuest == null) {
        break missingId;
      }

      // The root is cast before the remaining lookups, so a non-ScrollView root throws a
      // ClassCastException here once the seven earlier lookups have passed.
      ScrollView nativeAuthPage = (ScrollView) rootView;

      id = R.id.native_auth_password;
      EditText nativeAuthPassword = ViewBindings.findChildViewById(rootView, id);
      if (nativeAuthPassword == null) {
        break missingId;
      }

      id = R.id.native_auth_password_label;
      TextView nativeAuthPasswordLabel = ViewBindings.findChildViewById(rootView, id);
      if (nativeAuthPasswordLabel == null) {
        break missingId;
      }

      id = R.id.native_auth_progress;
      ProgressBar nativeAuthProgress = ViewBindings.findChildViewById(rootView, id);
      if (nativeAuthProgress == null) {
        break missingId;
      }

      id = R.id.native_auth_retry_email;
      Button nativeAuthRetryEmail = ViewBindings.findChildViewById(rootView, id);
      if (nativeAuthRetryEmail == null) {
        break missingId;
      }

      id = R.id.native_auth_status;
      TextView nativeAuthStatus = ViewBindings.findChildViewById(rootView, id);
      if (nativeAuthStatus == null) {
        break missingId;
      }

      id = R.id.native_auth_submit;
      Button nativeAuthSubmit = ViewBindings.findChildViewById(rootView, id);
      if (nativeAuthSubmit == null) {
        break missingId;
      }

      id = R.id.native_auth_top_bar;
      ViewerTopBar nativeAuthTopBar = ViewBindings.findChildViewById(rootView, id);
      if (nativeAuthTopBar == null) {
        break missingId;
      }

      id = R.id.native_auth_totp;
      EditText nativeAuthTotp = ViewBindings.findChildViewById(rootView, id);
      if (nativeAuthTotp == null) {
        break missingId;
      }

      id = R.id.native_auth_totp_label;
      TextView nativeAuthTotpLabel = ViewBindings.findChildViewById(rootView, id);
      if (nativeAuthTotpLabel == null) {
        break missingId;
      }

      id = R.id.native_auth_totp_note;
      TextView nativeAuthTotpNote = ViewBindings.findChildViewById(rootView, id);
      if (nativeAuthTotpNote == null) {
        break missingId;
      }

      // Reached only when all 17 child lookups returned non-null. The root is cast again, so
      // rootView and nativeAuthPage are the same ScrollView.
      return new ActivityNativeEmailLoginBinding((ScrollView) rootView,
          ep11PlaybackLoginContext, ep11PlaybackPasswordVisibility, nativeAuthCredentials,
          nativeAuthEmail, nativeAuthEmailLabel, nativeAuthFactor, nativeAuthGuest, nativeAuthPage,
          nativeAuthPassword, nativeAuthPasswordLabel, nativeAuthProgress, nativeAuthRetryEmail,
          nativeAuthStatus, nativeAuthSubmit, nativeAuthTopBar, nativeAuthTotp, nativeAuthTotpLabel,
          nativeAuthTotpNote);
    }
    // Only reached by a break, so id is the first missing one. getResourceName gives its
    // package:type/entry name, or throws Resources.NotFoundException if the id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull promise of bind and both inflate
    // overloads.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
