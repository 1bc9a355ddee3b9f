/*
 * Gives typed access to the views of the activity_content_report layout. inflate builds the tree
 * from that layout and hands it to bind. bind looks up 17 descendant views by ID, uses the root
 * itself as an eighteenth view, and throws on the first ID it cannot find. The private constructor
 * then stores them in final fields, and getRoot returns the ScrollView root.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ui.ViewerTopBar;

public final class ActivityContentReportBinding implements ViewBinding {
  /**
   * Refers to the same object as contentReportRoot, because bind passes the root view into both
   * constructor slots.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Space contentReportActionSpace;

  @NonNull
  public final TextView contentReportCase;

  @NonNull
  public final ImageView contentReportCheck;

  @NonNull
  public final LinearLayout contentReportContent;

  @NonNull
  public final LinearLayout contentReportForm;

  @NonNull
  public final ViewerTopBar contentReportHeader;

  @NonNull
  public final Button contentReportNew;

  @NonNull
  public final EditText contentReportNote;

  @NonNull
  public final TextView contentReportNoteLabel;

  @NonNull
  public final TextView contentReportNotice;

  @NonNull
  public final Button contentReportQuery;

  @NonNull
  public final Button contentReportReason;

  @NonNull
  public final TextView contentReportReasonLabel;

  /**
   * Not found by an ID lookup; bind sets it to the root view itself, so it can never be the view
   * reported as missing.
   */
  @NonNull
  public final ScrollView contentReportRoot;

  @NonNull
  public final TextView contentReportStatus;

  @NonNull
  public final Button contentReportSubmit;

  @NonNull
  public final TextView contentReportTarget;

  @NonNull
  public final TextView contentReportTargetLabel;

  /**
   * Stores the given references without creating views; bind is its only caller, so each instance
   * holds all 18 views.
   */
  private ActivityContentReportBinding(@NonNull ScrollView rootView,
      @NonNull Space contentReportActionSpace, @NonNull TextView contentReportCase,
      @NonNull ImageView contentReportCheck, @NonNull LinearLayout contentReportContent,
      @NonNull LinearLayout contentReportForm, @NonNull ViewerTopBar contentReportHeader,
      @NonNull Button contentReportNew, @NonNull EditText contentReportNote,
      @NonNull TextView contentReportNoteLabel, @NonNull TextView contentReportNotice,
      @NonNull Button contentReportQuery, @NonNull Button contentReportReason,
      @NonNull TextView contentReportReasonLabel, @NonNull ScrollView contentReportRoot,
      @NonNull TextView contentReportStatus, @NonNull Button contentReportSubmit,
      @NonNull TextView contentReportTarget, @NonNull TextView contentReportTargetLabel) {
    this.rootView = rootView;
    this.contentReportActionSpace = contentReportActionSpace;
    this.contentReportCase = contentReportCase;
    this.contentReportCheck = contentReportCheck;
    this.contentReportContent = contentReportContent;
    this.contentReportForm = contentReportForm;
    this.contentReportHeader = contentReportHeader;
    this.contentReportNew = contentReportNew;
    this.contentReportNote = contentReportNote;
    this.contentReportNoteLabel = contentReportNoteLabel;
    this.contentReportNotice = contentReportNotice;
    this.contentReportQuery = contentReportQuery;
    this.contentReportReason = contentReportReason;
    this.contentReportReasonLabel = contentReportReasonLabel;
    this.contentReportRoot = contentReportRoot;
    this.contentReportStatus = contentReportStatus;
    this.contentReportSubmit = contentReportSubmit;
    this.contentReportTarget = contentReportTarget;
    this.contentReportTargetLabel = contentReportTargetLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContentReportBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the result is unattached and the root's layout parameters
    // are not resolved against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContentReportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only guides how layout parameters are built, because attachToRoot is always
    // false; attaching happens below, and bind runs after it, so a failed lookup leaves the root
    // already added.
    View root = inflater.inflate(R.layout.activity_content_report, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Runs 17 lookups in alphabetical ID order, takes the root itself for contentReportRoot, and
   * returns a new binding on each call.
   */
  @NonNull
  public static ActivityContentReportBinding bind(@NonNull View rootView) {
    // Each lookup records its ID so that a missing view can be named in the exception below.
    int id;
    // Breaking out of this labeled block skips the return and falls through to the throw, with id
    // left at the lookup that failed. For example, if content_report_note is absent, the seven
    // lookups before it succeed and the message names content_report_note.
    missingId: {
      id = R.id.content_report_action_space;
      Space contentReportActionSpace = ViewBindings.findChildViewById(rootView, id);
      if (contentReportActionSpace == null) {
        break missingId;
      }

      id = R.id.content_report_case;
      TextView contentReportCase = ViewBindings.findChildViewById(rootView, id);
      if (contentReportCase == null) {
        break missingId;
      }

      id = R.id.content_report_check;
      ImageView contentReportCheck = ViewBindings.findChildViewById(rootView, id);
      if (contentReportCheck == null) {
        break missingId;
      }

      id = R.id.content_report_content;
      LinearLayout contentReportContent = ViewBindings.findChildViewById(rootView, id);
      if (contentReportContent == null) {
        break missingId;
      }

      id = R.id.content_report_form;
      LinearLayout contentReportForm = ViewBindings.findChildViewById(rootView, id);
      if (contentReportForm == null) {
        break missingId;
      }

      id = R.id.content_report_header;
      ViewerTopBar contentReportHeader = ViewBindings.findChildViewById(rootView, id);
      if (contentReportHeader == null) {
        break missingId;
      }

      id = R.id.content_report_new;
      Button contentReportNew = ViewBindings.findChildViewById(rootView, id);
      if (contentReportNew == null) {
        break missingId;
      }

      id = R.id.content_report_note;
      EditText contentReportNote = ViewBindings.findChildViewById(rootView, id);
      if (contentReportNote == null) {
        break missingId;
      }

      id = R.id.content_report_note_label;
      TextView contentReportNoteLabel = ViewBindings.findChildViewById(rootView, id);
      if (contentReportNoteLabel == null) {
        break missingId;
      }

      id = R.id.content_report_notice;
      TextView contentReportNotice = ViewBindings.findChildViewById(rootView, id);
      if (contentReportNotice == null) {
        break missingId;
      }

      id = R.id.content_report_query;
      Button contentReportQuery = ViewBindings.findChildViewById(rootView, id);
      if (contentReportQuery == null) {
        break missingId;
      }

      id = R.id.content_report_reason;
      Button contentReportReason = ViewBindings.findChildViewById(rootView, id);
      if (contentReportReason == null) {
        break missingId;
      }

      id = R.id.content_report_reason_label;
      TextView contentReportReasonLabel = ViewBindings.findChildViewById(rootView, id);
      if (contentReportReasonLabel == null) {
        break missingId;
      }

      // The cast runs before the last four lookups, so a root that is not a ScrollView throws
      // ClassCastException here, even if a later view is also missing.
      ScrollView contentReportRoot = (ScrollView) rootView;

      id = R.id.content_report_status;
      TextView contentReportStatus = ViewBindings.findChildViewById(rootView, id);
      if (contentReportStatus == null) {
        break missingId;
      }

      id = R.id.content_report_submit;
      Button contentReportSubmit = ViewBindings.findChildViewById(rootView, id);
      if (contentReportSubmit == null) {
        break missingId;
      }

      id = R.id.content_report_target;
      TextView contentReportTarget = ViewBindings.findChildViewById(rootView, id);
      if (contentReportTarget == null) {
        break missingId;
      }

      id = R.id.content_report_target_label;
      TextView contentReportTargetLabel = ViewBindings.findChildViewById(rootView, id);
      if (contentReportTargetLabel == null) {
        break missingId;
      }

      // This cast repeats the one made for contentReportRoot, which has already succeeded by this
      // point, so it cannot fail here.
      return new ActivityContentReportBinding((ScrollView) rootView, contentReportActionSpace,
          contentReportCase, contentReportCheck, contentReportContent, contentReportForm,
          contentReportHeader, contentReportNew, contentReportNote, contentReportNoteLabel,
          contentReportNotice, contentReportQuery, contentReportReason, contentReportReasonLabel,
          contentReportRoot, contentReportStatus, contentReportSubmit, contentReportTarget,
          contentReportTargetLabel);
    }
    // Turns the failing numeric ID into its full package:type/entry resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Names only the first missing view in lookup order, however many are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
