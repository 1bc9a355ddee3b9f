/*
 * Binds the view_age_gate layout, whose root is a ScrollView, to seventeen child views: eleven
 * text views, three buttons and three LinearLayout containers. It also binds the root itself.
 * inflate builds the tree and passes it to bind, which checks the children by ID one after
 * another. The first absent ID aborts with an exception naming it; otherwise the constructor
 * stores every reference once. The root is exposed twice, through getRoot and through ageGateRoot,
 * and both point at the same ScrollView object.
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

public final class ViewAgeGateBinding implements ViewBinding {
  /**
   * Backing field for getRoot; holds the same object as ageGateRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView ageGateBody;

  @NonNull
  public final Button ageGateConfirm;

  @NonNull
  public final Button ageGateDecline;

  @NonNull
  public final TextView ageGateDetailsHeading;

  @NonNull
  public final Button ageGateLanguage;

  /**
   * Typed as LinearLayout, so the layout element with this ID must be a LinearLayout or bind fails
   * with ClassCastException.
   */
  @NonNull
  public final LinearLayout ageGateLoadingSkeleton;

  @NonNull
  public final TextView ageGateLoadingSubtitle;

  @NonNull
  public final TextView ageGateLocaleLabel;

  @NonNull
  public final TextView ageGateLocaleValue;

  @NonNull
  public final TextView ageGateMinimumLabel;

  @NonNull
  public final TextView ageGateMinimumValue;

  @NonNull
  public final LinearLayout ageGatePolicyCard;

  @NonNull
  public final LinearLayout ageGatePolicyFacts;

  @NonNull
  public final TextView ageGatePolicyLabel;

  @NonNull
  public final TextView ageGatePolicyValue;

  /**
   * Not looked up as a child: bind stores the cast root here, so this is the same object as
   * rootView.
   */
  @NonNull
  public final ScrollView ageGateRoot;

  @NonNull
  public final TextView ageGateStatus;

  @NonNull
  public final TextView ageGateTitle;

  /**
   * Private; bind is the only caller and passes rootView twice, once as the root and once as
   * ageGateRoot.
   */
  private ViewAgeGateBinding(@NonNull ScrollView rootView, @NonNull TextView ageGateBody,
      @NonNull Button ageGateConfirm, @NonNull Button ageGateDecline,
      @NonNull TextView ageGateDetailsHeading, @NonNull Button ageGateLanguage,
      @NonNull LinearLayout ageGateLoadingSkeleton, @NonNull TextView ageGateLoadingSubtitle,
      @NonNull TextView ageGateLocaleLabel, @NonNull TextView ageGateLocaleValue,
      @NonNull TextView ageGateMinimumLabel, @NonNull TextView ageGateMinimumValue,
      @NonNull LinearLayout ageGatePolicyCard, @NonNull LinearLayout ageGatePolicyFacts,
      @NonNull TextView ageGatePolicyLabel, @NonNull TextView ageGatePolicyValue,
      @NonNull ScrollView ageGateRoot, @NonNull TextView ageGateStatus,
      @NonNull TextView ageGateTitle) {
    this.rootView = rootView;
    this.ageGateBody = ageGateBody;
    this.ageGateConfirm = ageGateConfirm;
    this.ageGateDecline = ageGateDecline;
    this.ageGateDetailsHeading = ageGateDetailsHeading;
    this.ageGateLanguage = ageGateLanguage;
    this.ageGateLoadingSkeleton = ageGateLoadingSkeleton;
    this.ageGateLoadingSubtitle = ageGateLoadingSubtitle;
    this.ageGateLocaleLabel = ageGateLocaleLabel;
    this.ageGateLocaleValue = ageGateLocaleValue;
    this.ageGateMinimumLabel = ageGateMinimumLabel;
    this.ageGateMinimumValue = ageGateMinimumValue;
    this.ageGatePolicyCard = ageGatePolicyCard;
    this.ageGatePolicyFacts = ageGatePolicyFacts;
    this.ageGatePolicyLabel = ageGatePolicyLabel;
    this.ageGatePolicyValue = ageGatePolicyValue;
    this.ageGateRoot = ageGateRoot;
    this.ageGateStatus = ageGateStatus;
    this.ageGateTitle = ageGateTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAgeGateBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent layout parameters and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAgeGateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. Attachment, when requested, happens through addView
    // below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_age_gate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAgeGateBinding bind(@NonNull View rootView) {
    // The first view that cannot be found leaves the block and is reported by its ID.
    int id;
    // Each step sets id before its lookup, so a break leaves id holding the failed ID, and every
    // later lookup is skipped.
    missingId: {
      id = R.id.age_gate_body;
      TextView ageGateBody = ViewBindings.findChildViewById(rootView, id);
      if (ageGateBody == null) {
        break missingId;
      }

      id = R.id.age_gate_confirm;
      Button ageGateConfirm = ViewBindings.findChildViewById(rootView, id);
      if (ageGateConfirm == null) {
        break missingId;
      }

      id = R.id.age_gate_decline;
      Button ageGateDecline = ViewBindings.findChildViewById(rootView, id);
      if (ageGateDecline == null) {
        break missingId;
      }

      id = R.id.age_gate_details_heading;
      TextView ageGateDetailsHeading = ViewBindings.findChildViewById(rootView, id);
      if (ageGateDetailsHeading == null) {
        break missingId;
      }

      id = R.id.age_gate_language;
      Button ageGateLanguage = ViewBindings.findChildViewById(rootView, id);
      if (ageGateLanguage == null) {
        break missingId;
      }

      // The assignment casts to the declared type, so a view with this ID of another class throws
      // ClassCastException instead of reaching the missing-view path.
      id = R.id.age_gate_loading_skeleton;
      LinearLayout ageGateLoadingSkeleton = ViewBindings.findChildViewById(rootView, id);
      if (ageGateLoadingSkeleton == null) {
        break missingId;
      }

      id = R.id.age_gate_loading_subtitle;
      TextView ageGateLoadingSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (ageGateLoadingSubtitle == null) {
        break missingId;
      }

      id = R.id.age_gate_locale_label;
      TextView ageGateLocaleLabel = ViewBindings.findChildViewById(rootView, id);
      if (ageGateLocaleLabel == null) {
        break missingId;
      }

      id = R.id.age_gate_locale_value;
      TextView ageGateLocaleValue = ViewBindings.findChildViewById(rootView, id);
      if (ageGateLocaleValue == null) {
        break missingId;
      }

      id = R.id.age_gate_minimum_label;
      TextView ageGateMinimumLabel = ViewBindings.findChildViewById(rootView, id);
      if (ageGateMinimumLabel == null) {
        break missingId;
      }

      id = R.id.age_gate_minimum_value;
      TextView ageGateMinimumValue = ViewBindings.findChildViewById(rootView, id);
      if (ageGateMinimumValue == null) {
        break missingId;
      }

      id = R.id.age_gate_policy_card;
      LinearLayout ageGatePolicyCard = ViewBindings.findChildViewById(rootView, id);
      if (ageGatePolicyCard == null) {
        break missingId;
      }

      id = R.id.age_gate_policy_facts;
      LinearLayout ageGatePolicyFacts = ViewBindings.findChildViewById(rootView, id);
      if (ageGatePolicyFacts == null) {
        break missingId;
      }

      id = R.id.age_gate_policy_label;
      TextView ageGatePolicyLabel = ViewBindings.findChildViewById(rootView, id);
      if (ageGatePolicyLabel == null) {
        break missingId;
      }

      id = R.id.age_gate_policy_value;
      TextView ageGatePolicyValue = ViewBindings.findChildViewById(rootView, id);
      if (ageGatePolicyValue == null) {
        break missingId;
      }

      // Taken from rootView by cast, not found by ID, and id is not reassigned here. Because the
      // cast runs after fifteen lookups, a root that is not a ScrollView throws ClassCastException
      // only when those fifteen children exist.
      ScrollView ageGateRoot = (ScrollView) rootView;

      id = R.id.age_gate_status;
      TextView ageGateStatus = ViewBindings.findChildViewById(rootView, id);
      if (ageGateStatus == null) {
        break missingId;
      }

      id = R.id.age_gate_title;
      TextView ageGateTitle = ViewBindings.findChildViewById(rootView, id);
      if (ageGateTitle == null) {
        break missingId;
      }

      // Reached only when all seventeen child lookups returned non-null.
      return new ViewAgeGateBinding((ScrollView) rootView, ageGateBody, ageGateConfirm,
          ageGateDecline, ageGateDetailsHeading, ageGateLanguage, ageGateLoadingSkeleton,
          ageGateLoadingSubtitle, ageGateLocaleLabel, ageGateLocaleValue, ageGateMinimumLabel,
          ageGateMinimumValue, ageGatePolicyCard, ageGatePolicyFacts, ageGatePolicyLabel,
          ageGatePolicyValue, ageGateRoot, ageGateStatus, ageGateTitle);
    }
    // For example, if age_gate_status is missing, the root cast succeeded and id was set to
    // age_gate_status, so the message ends with that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
