/*
 * Binds the device-approval screen's layout to typed fields: buttons, an editable text field,
 * labels, a progress bar and the scrolling page. The scrolling page is the layout root itself, so
 * it is exposed twice, through getRoot and as a field. Every other field is looked up by id among
 * the root's descendants. inflate builds the tree from the approval layout and passes its root to
 * bind, which throws naming the first missing id.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

public final class ActivityNativeDeviceApprovalBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button nativeApprovalBack;

  @NonNull
  public final EditText nativeApprovalCandidate;

  @NonNull
  public final TextView nativeApprovalCandidateLabel;

  @NonNull
  public final TextView nativeApprovalCandidateNote;

  @NonNull
  public final Button nativeApprovalDeny;

  @NonNull
  public final Button nativeApprovalGrant;

  @NonNull
  public final TextView nativeApprovalHeading;

  @NonNull
  public final TextView nativeApprovalIntro;

  @NonNull
  public final TextView nativeApprovalNote;

  /**
   * Refers to the same object as rootView; bind fills both from the root it receives.
   */
  @NonNull
  public final ScrollView nativeApprovalPage;

  @NonNull
  public final ProgressBar nativeApprovalProgress;

  @NonNull
  public final Button nativeApprovalSignIn;

  @NonNull
  public final TextView nativeApprovalStatus;

  @NonNull
  public final TextView nativeApprovalTitle;

  /**
   * Private, so only bind constructs instances, after checking each looked-up view against null.
   */
  private ActivityNativeDeviceApprovalBinding(@NonNull ScrollView rootView,
      @NonNull Button nativeApprovalBack, @NonNull EditText nativeApprovalCandidate,
      @NonNull TextView nativeApprovalCandidateLabel,
      @NonNull TextView nativeApprovalCandidateNote, @NonNull Button nativeApprovalDeny,
      @NonNull Button nativeApprovalGrant, @NonNull TextView nativeApprovalHeading,
      @NonNull TextView nativeApprovalIntro, @NonNull TextView nativeApprovalNote,
      @NonNull ScrollView nativeApprovalPage, @NonNull ProgressBar nativeApprovalProgress,
      @NonNull Button nativeApprovalSignIn, @NonNull TextView nativeApprovalStatus,
      @NonNull TextView nativeApprovalTitle) {
    this.rootView = rootView;
    this.nativeApprovalBack = nativeApprovalBack;
    this.nativeApprovalCandidate = nativeApprovalCandidate;
    this.nativeApprovalCandidateLabel = nativeApprovalCandidateLabel;
    this.nativeApprovalCandidateNote = nativeApprovalCandidateNote;
    this.nativeApprovalDeny = nativeApprovalDeny;
    this.nativeApprovalGrant = nativeApprovalGrant;
    this.nativeApprovalHeading = nativeApprovalHeading;
    this.nativeApprovalIntro = nativeApprovalIntro;
    this.nativeApprovalNote = nativeApprovalNote;
    this.nativeApprovalPage = nativeApprovalPage;
    this.nativeApprovalProgress = nativeApprovalProgress;
    this.nativeApprovalSignIn = nativeApprovalSignIn;
    this.nativeApprovalStatus = nativeApprovalStatus;
    this.nativeApprovalTitle = nativeApprovalTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView that nativeApprovalPage holds.
    return rootView;
  }

  @NonNull
  public static ActivityNativeDeviceApprovalBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNativeDeviceApprovalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here and is done by hand below, so bind receives the layout's own
    // root, not the parent.
    View root = inflater.inflate(R.layout.activity_native_device_approval, parent, false);
    // parent must be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNativeDeviceApprovalBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // A failed lookup breaks out with id holding the id that was not found.
    missingId: {
      // id is set before each lookup. For example, if native_approval_back exists but
      // native_approval_candidate does not, the exception names native_approval_candidate.
      id = R.id.native_approval_back;
      Button nativeApprovalBack = ViewBindings.findChildViewById(rootView, id);
      if (nativeApprovalBack == null) {
        break missingId;
      }

      id = R.id.native_approval_candidate;
      // The view under this id must be an EditText, or the assignment fails with a cast error.
      EditText nativeApprovalCandidate = ViewBindings.findChildViewById(rootView, id);
      if (nativeApprovalCandidate == null) {
        break missingId;
      }

      id = R.id.native_approval_candidate_label;
      TextView nativeApprovalCandidateLabel = ViewBindings.findChildViewById(rootView, id);
      if (nativeApprovalCandidateLabel == null) {
        break missingId;
      }

      id = R.id.native_approval_candidate_note;
      TextView nativeApprovalCandidateNote = ViewBindings.findChildViewById(rootView, id);
      if (nativeApprovalCandidateNote == null) {
        break missingId;
      }

      id = R.id.native_approval_deny;
      Button nativeApprovalDeny = ViewBindings.findChildViewById(rootView, id);
      if (nativeApprovalDeny == null) {
        break missingId;
      }

      id = R.id.native_approval_grant;
      Button nativeApprovalGrant = ViewBindings.findChildViewById(rootView, id);
      if (nativeApprovalGrant == null) {
        break missingId;
      }

      id = R.id.native_approval_heading;
      TextView nativeApprovalHeading = ViewBindings.findChildViewById(rootView, id);
      if (nativeApprovalHeading == null) {
        break missingId;
      }

      id = R.id.native_approval_intro;
      TextView nativeApprovalIntro = ViewBindings.findChildViewById(rootView, id);
      if (nativeApprovalIntro == null) {
        break missingId;
      }

      id = R.id.native_approval_note;
      TextView nativeApprovalNote = ViewBindings.findChildViewById(rootView, id);
      if (nativeApprovalNote == null) {
        break missingId;
      }

      // The page has no lookup because findChildViewById searches only below the root and would
      // not find the root's own id. The root is taken directly. id keeps its previous value
      // because this step cannot break out.
      ScrollView nativeApprovalPage = (ScrollView) rootView;

      // Lookups resume after the page, updating id again.
      id = R.id.native_approval_progress;
      ProgressBar nativeApprovalProgress = ViewBindings.findChildViewById(rootView, id);
      if (nativeApprovalProgress == null) {
        break missingId;
      }

      id = R.id.native_approval_sign_in;
      Button nativeApprovalSignIn = ViewBindings.findChildViewById(rootView, id);
      if (nativeApprovalSignIn == null) {
        break missingId;
      }

      id = R.id.native_approval_status;
      TextView nativeApprovalStatus = ViewBindings.findChildViewById(rootView, id);
      if (nativeApprovalStatus == null) {
        break missingId;
      }

      id = R.id.native_approval_title;
      TextView nativeApprovalTitle = ViewBindings.findChildViewById(rootView, id);
      if (nativeApprovalTitle == null) {
        break missingId;
      }

      // The page argument and the root argument are the same object.
      return new ActivityNativeDeviceApprovalBinding((ScrollView) rootView, nativeApprovalBack,
          nativeApprovalCandidate, nativeApprovalCandidateLabel, nativeApprovalCandidateNote,
          nativeApprovalDeny, nativeApprovalGrant, nativeApprovalHeading, nativeApprovalIntro,
          nativeApprovalNote, nativeApprovalPage, nativeApprovalProgress, nativeApprovalSignIn,
          nativeApprovalStatus, nativeApprovalTitle);
    }
    // Only reached through a break, so id always names a view that was looked up and not found.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException at bind time rather than on a later field
    // access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
