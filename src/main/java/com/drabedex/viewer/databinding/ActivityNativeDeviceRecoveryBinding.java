/*
 * Inflates or wraps the activity_native_device_recovery layout and exposes its views as typed
 * final fields, with the root ScrollView returned by getRoot. Both inflate overloads end in bind.
 * bind looks up each required child by its R.id in one fixed order and hands every found view to
 * the private constructor. If any lookup returns null, bind throws a NullPointerException naming
 * that id instead of returning a partly filled binding. An instance holds only the references
 * captured at bind time and no other state, so each binding belongs to the one view tree it was
 * bound from.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

public final class ActivityNativeDeviceRecoveryBinding implements ViewBinding {
  /**
   * The view bind received, kept as a ScrollView. bind casts it first, so a layout whose root is
   * not a ScrollView fails with a ClassCastException and never reaches the constructor.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field is final and set once from bind, so it keeps pointing at the view found
   * under its id even if the tree changes later. A view that has the right id but a different
   * class makes bind fail with a ClassCastException at its assignment, because the generic result
   * of findChildViewById is cast to the local's declared type.
   */
  @NonNull
  public final Spinner nativeRecoveryAction;

  @NonNull
  public final Button nativeRecoveryActivate;

  @NonNull
  public final Button nativeRecoveryBack;

  @NonNull
  public final LinearLayout nativeRecoveryContinueGroup;

  @NonNull
  public final Button nativeRecoveryContinueToggle;

  @NonNull
  public final EditText nativeRecoveryEmail;

  @NonNull
  public final EditText nativeRecoveryFactor;

  @NonNull
  public final Spinner nativeRecoveryFactorType;

  @NonNull
  public final TextView nativeRecoveryIdentity;

  @NonNull
  public final TextView nativeRecoveryIntro;

  @NonNull
  public final Button nativeRecoveryLogin;

  @NonNull
  public final EditText nativeRecoveryMaterial;

  @NonNull
  public final Button nativeRecoveryOpen;

  /**
   * Same object as rootView. bind takes it from the root itself rather than by a child lookup, so
   * it can never be the view named in the missing-view error.
   */
  @NonNull
  public final ScrollView nativeRecoveryPage;

  @NonNull
  public final EditText nativeRecoveryProof;

  @NonNull
  public final Button nativeRecoveryReceipt;

  @NonNull
  public final Button nativeRecoveryRegister;

  @NonNull
  public final Button nativeRecoverySendAccess;

  @NonNull
  public final Button nativeRecoverySendOpen;

  @NonNull
  public final Button nativeRecoverySendWithdraw;

  @NonNull
  public final TextView nativeRecoveryStartHeading;

  @NonNull
  public final TextView nativeRecoveryStatus;

  @NonNull
  public final TextView nativeRecoveryTitle;

  @NonNull
  public final Button nativeRecoveryWithdraw;

  @NonNull
  public final LinearLayout nativeRecoveryWithdrawGroup;

  @NonNull
  public final EditText nativeRecoveryWithdrawProof;

  @NonNull
  public final Button nativeRecoveryWithdrawToggle;

  /**
   * Private, so bind is the only way to build an instance. It receives every view already checked
   * non-null, in the same order as the fields are declared.
   */
  private ActivityNativeDeviceRecoveryBinding(@NonNull ScrollView rootView,
      @NonNull Spinner nativeRecoveryAction, @NonNull Button nativeRecoveryActivate,
      @NonNull Button nativeRecoveryBack, @NonNull LinearLayout nativeRecoveryContinueGroup,
      @NonNull Button nativeRecoveryContinueToggle, @NonNull EditText nativeRecoveryEmail,
      @NonNull EditText nativeRecoveryFactor, @NonNull Spinner nativeRecoveryFactorType,
      @NonNull TextView nativeRecoveryIdentity, @NonNull TextView nativeRecoveryIntro,
      @NonNull Button nativeRecoveryLogin, @NonNull EditText nativeRecoveryMaterial,
      @NonNull Button nativeRecoveryOpen, @NonNull ScrollView nativeRecoveryPage,
      @NonNull EditText nativeRecoveryProof, @NonNull Button nativeRecoveryReceipt,
      @NonNull Button nativeRecoveryRegister, @NonNull Button nativeRecoverySendAccess,
      @NonNull Button nativeRecoverySendOpen, @NonNull Button nativeRecoverySendWithdraw,
      @NonNull TextView nativeRecoveryStartHeading, @NonNull TextView nativeRecoveryStatus,
      @NonNull TextView nativeRecoveryTitle, @NonNull Button nativeRecoveryWithdraw,
      @NonNull LinearLayout nativeRecoveryWithdrawGroup,
      @NonNull EditText nativeRecoveryWithdrawProof, @NonNull Button nativeRecoveryWithdrawToggle) {
    this.rootView = rootView;
    this.nativeRecoveryAction = nativeRecoveryAction;
    this.nativeRecoveryActivate = nativeRecoveryActivate;
    this.nativeRecoveryBack = nativeRecoveryBack;
    this.nativeRecoveryContinueGroup = nativeRecoveryContinueGroup;
    this.nativeRecoveryContinueToggle = nativeRecoveryContinueToggle;
    this.nativeRecoveryEmail = nativeRecoveryEmail;
    this.nativeRecoveryFactor = nativeRecoveryFactor;
    this.nativeRecoveryFactorType = nativeRecoveryFactorType;
    this.nativeRecoveryIdentity = nativeRecoveryIdentity;
    this.nativeRecoveryIntro = nativeRecoveryIntro;
    this.nativeRecoveryLogin = nativeRecoveryLogin;
    this.nativeRecoveryMaterial = nativeRecoveryMaterial;
    this.nativeRecoveryOpen = nativeRecoveryOpen;
    this.nativeRecoveryPage = nativeRecoveryPage;
    this.nativeRecoveryProof = nativeRecoveryProof;
    this.nativeRecoveryReceipt = nativeRecoveryReceipt;
    this.nativeRecoveryRegister = nativeRecoveryRegister;
    this.nativeRecoverySendAccess = nativeRecoverySendAccess;
    this.nativeRecoverySendOpen = nativeRecoverySendOpen;
    this.nativeRecoverySendWithdraw = nativeRecoverySendWithdraw;
    this.nativeRecoveryStartHeading = nativeRecoveryStartHeading;
    this.nativeRecoveryStatus = nativeRecoveryStatus;
    this.nativeRecoveryTitle = nativeRecoveryTitle;
    this.nativeRecoveryWithdraw = nativeRecoveryWithdraw;
    this.nativeRecoveryWithdrawGroup = nativeRecoveryWithdrawGroup;
    this.nativeRecoveryWithdrawProof = nativeRecoveryWithdrawProof;
    this.nativeRecoveryWithdrawToggle = nativeRecoveryWithdrawToggle;
  }

  /**
   * Returns the ScrollView captured by bind, which is the top of the bound tree and the same
   * object as nativeRecoveryPage.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the new tree is detached and its root gets no layout params
   * from a parent. The caller adds the tree where it is needed, for example through getRoot.
   */
  @NonNull
  public static ActivityNativeDeviceRecoveryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNativeDeviceRecoveryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root from its XML
    // attributes. Attaching is always false here and done by hand below, so the View returned is
    // the layout root itself rather than the parent.
    View root = inflater.inflate(R.layout.activity_native_device_recovery, parent, false);
    // When attachToParent is true the parent must be non-null; with a null parent, addView throws
    // a NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a missing view is reported even though the tree may already
    // be attached to the parent.
    return bind(root);
  }

  /**
   * rootView must be the layout's own root ScrollView, not a view above it. Children are searched
   * beneath rootView, and rootView itself is cast to ScrollView.
   */
  @NonNull
  public static ActivityNativeDeviceRecoveryBinding bind(@NonNull View rootView) {
    // On the first missing view, break out with its id left in `id` for the error message.
    int id;
    // The ids are checked in the order listed, so when several views are missing the error names
    // the earliest in this sequence. For example, if both native_recovery_email and
    // native_recovery_status are absent, id still holds native_recovery_email when the break runs.
    missingId: {
      id = R.id.native_recovery_action;
      Spinner nativeRecoveryAction = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryAction == null) {
        break missingId;
      }

      id = R.id.native_recovery_activate;
      Button nativeRecoveryActivate = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryActivate == null) {
        break missingId;
      }

      id = R.id.native_recovery_back;
      Button nativeRecoveryBack = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryBack == null) {
        break missingId;
      }

      id = R.id.native_recovery_continue_group;
      LinearLayout nativeRecoveryContinueGroup = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryContinueGroup == null) {
        break missingId;
      }

      id = R.id.native_recovery_continue_toggle;
      Button nativeRecoveryContinueToggle = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryContinueToggle == null) {
        break missingId;
      }

      id = R.id.native_recovery_email;
      EditText nativeRecoveryEmail = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryEmail == null) {
        break missingId;
      }

      id = R.id.native_recovery_factor;
      EditText nativeRecoveryFactor = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryFactor == null) {
        break missingId;
      }

      id = R.id.native_recovery_factor_type;
      Spinner nativeRecoveryFactorType = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryFactorType == null) {
        break missingId;
      }

      id = R.id.native_recovery_identity;
      TextView nativeRecoveryIdentity = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryIdentity == null) {
        break missingId;
      }

      id = R.id.native_recovery_intro;
      TextView nativeRecoveryIntro = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryIntro == null) {
        break missingId;
      }

      id = R.id.native_recovery_login;
      Button nativeRecoveryLogin = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryLogin == null) {
        break missingId;
      }

      id = R.id.native_recovery_material;
      EditText nativeRecoveryMaterial = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryMaterial == null) {
        break missingId;
      }

      id = R.id.native_recovery_open;
      Button nativeRecoveryOpen = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryOpen == null) {
        break missingId;
      }

      // No lookup here: the root is reused and cast. A non-ScrollView root therefore throws a
      // ClassCastException at this point, but only once the thirteen earlier lookups have all
      // succeeded; otherwise the missing-view error comes first.
      ScrollView nativeRecoveryPage = (ScrollView) rootView;

      id = R.id.native_recovery_proof;
      EditText nativeRecoveryProof = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryProof == null) {
        break missingId;
      }

      id = R.id.native_recovery_receipt;
      Button nativeRecoveryReceipt = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryReceipt == null) {
        break missingId;
      }

      id = R.id.native_recovery_register;
      Button nativeRecoveryRegister = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryRegister == null) {
        break missingId;
      }

      id = R.id.native_recovery_send_access;
      Button nativeRecoverySendAccess = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoverySendAccess == null) {
        break missingId;
      }

      id = R.id.native_recovery_send_open;
      Button nativeRecoverySendOpen = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoverySendOpen == null) {
        break missingId;
      }

      id = R.id.native_recovery_send_withdraw;
      Button nativeRecoverySendWithdraw = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoverySendWithdraw == null) {
        break missingId;
      }

      id = R.id.native_recovery_start_heading;
      TextView nativeRecoveryStartHeading = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryStartHeading == null) {
        break missingId;
      }

      id = R.id.native_recovery_status;
      TextView nativeRecoveryStatus = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryStatus == null) {
        break missingId;
      }

      id = R.id.native_recovery_title;
      TextView nativeRecoveryTitle = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryTitle == null) {
        break missingId;
      }

      id = R.id.native_recovery_withdraw;
      Button nativeRecoveryWithdraw = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryWithdraw == null) {
        break missingId;
      }

      id = R.id.native_recovery_withdraw_group;
      LinearLayout nativeRecoveryWithdrawGroup = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryWithdrawGroup == null) {
        break missingId;
      }

      id = R.id.native_recovery_withdraw_proof;
      EditText nativeRecoveryWithdrawProof = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryWithdrawProof == null) {
        break missingId;
      }

      id = R.id.native_recovery_withdraw_toggle;
      Button nativeRecoveryWithdrawToggle = ViewBindings.findChildViewById(rootView, id);
      if (nativeRecoveryWithdrawToggle == null) {
        break missingId;
      }

      // Reached only when all 26 child lookups returned non-null. The root is cast again for the
      // rootView argument, so rootView and nativeRecoveryPage refer to the same ScrollView.
      return new ActivityNativeDeviceRecoveryBinding((ScrollView) rootView, nativeRecoveryAction,
          nativeRecoveryActivate, nativeRecoveryBack, nativeRecoveryContinueGroup,
          nativeRecoveryContinueToggle, nativeRecoveryEmail, nativeRecoveryFactor,
          nativeRecoveryFactorType, nativeRecoveryIdentity, nativeRecoveryIntro,
          nativeRecoveryLogin, nativeRecoveryMaterial, nativeRecoveryOpen, nativeRecoveryPage,
          nativeRecoveryProof, nativeRecoveryReceipt, nativeRecoveryRegister,
          nativeRecoverySendAccess, nativeRecoverySendOpen, nativeRecoverySendWithdraw,
          nativeRecoveryStartHeading, nativeRecoveryStatus, nativeRecoveryTitle,
          nativeRecoveryWithdraw, nativeRecoveryWithdrawGroup, nativeRecoveryWithdrawProof,
          nativeRecoveryWithdrawToggle);
    }
    // Reached only through a break, so id is the first missing one. getResourceName turns it into
    // the package:type/entry name for the message, and it throws Resources.NotFoundException if
    // the id is absent from the resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null is what lets bind and both inflate overloads promise
    // a @NonNull binding with every field filled.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
