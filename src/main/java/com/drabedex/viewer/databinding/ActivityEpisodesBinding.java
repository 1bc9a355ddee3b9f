/*
 * Binds the children of the activity_episodes layout to typed public fields, with the same
 * structure as the discover binding. inflate creates the tree and passes it to bind, which
 * searches the root for each of 19 required ids in a fixed order. bind constructs the binding only
 * when all are found, so no field is ever null on a returned instance. The first missing id is
 * turned into its resource name and thrown as a NullPointerException. The root must be a
 * FrameLayout; it is kept in rootView and returned by getRoot, and unlike the discover binding it
 * has no public field of its own.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

public final class ActivityEpisodesBinding implements ViewBinding {
  /**
   * Reachable only through getRoot. bind casts the root to FrameLayout for this field, so a root
   * of another class fails with ClassCastException at the constructor call.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView episodesBack;

  @NonNull
  public final TextView episodesContinue;

  @NonNull
  public final LinearLayout episodesGrid;

  @NonNull
  public final LinearLayout episodesInfo;

  @NonNull
  public final TextView episodesInfoBody;

  @NonNull
  public final TextView episodesLegend;

  @NonNull
  public final TextView episodesRange1;

  @NonNull
  public final TextView episodesRange2;

  @NonNull
  public final TextView episodesRange3;

  @NonNull
  public final LinearLayout episodesRangeRow;

  @NonNull
  public final TextView episodesSampleTitle;

  @NonNull
  public final TextView episodesStateBody;

  @NonNull
  public final LinearLayout episodesStatePanel;

  /**
   * The only ProgressBar here. The lookup assigns to this type, so a view of another class
   * carrying this id throws ClassCastException in bind instead of returning null.
   */
  @NonNull
  public final ProgressBar episodesStateSpinner;

  @NonNull
  public final TextView episodesStateSwitch;

  @NonNull
  public final TextView episodesStateTitle;

  @NonNull
  public final TextView episodesWordInfoTitle;

  @NonNull
  public final TextView episodesWordProgress;

  @NonNull
  public final TextView episodesWordTitle;

  /**
   * Private; bind is the only caller and passes only non-null views, one per id, in the field
   * order above.
   */
  private ActivityEpisodesBinding(@NonNull FrameLayout rootView, @NonNull TextView episodesBack,
      @NonNull TextView episodesContinue, @NonNull LinearLayout episodesGrid,
      @NonNull LinearLayout episodesInfo, @NonNull TextView episodesInfoBody,
      @NonNull TextView episodesLegend, @NonNull TextView episodesRange1,
      @NonNull TextView episodesRange2, @NonNull TextView episodesRange3,
      @NonNull LinearLayout episodesRangeRow, @NonNull TextView episodesSampleTitle,
      @NonNull TextView episodesStateBody, @NonNull LinearLayout episodesStatePanel,
      @NonNull ProgressBar episodesStateSpinner, @NonNull TextView episodesStateSwitch,
      @NonNull TextView episodesStateTitle, @NonNull TextView episodesWordInfoTitle,
      @NonNull TextView episodesWordProgress, @NonNull TextView episodesWordTitle) {
    this.rootView = rootView;
    this.episodesBack = episodesBack;
    this.episodesContinue = episodesContinue;
    this.episodesGrid = episodesGrid;
    this.episodesInfo = episodesInfo;
    this.episodesInfoBody = episodesInfoBody;
    this.episodesLegend = episodesLegend;
    this.episodesRange1 = episodesRange1;
    this.episodesRange2 = episodesRange2;
    this.episodesRange3 = episodesRange3;
    this.episodesRangeRow = episodesRangeRow;
    this.episodesSampleTitle = episodesSampleTitle;
    this.episodesStateBody = episodesStateBody;
    this.episodesStatePanel = episodesStatePanel;
    this.episodesStateSpinner = episodesStateSpinner;
    this.episodesStateSwitch = episodesStateSwitch;
    this.episodesStateTitle = episodesStateTitle;
    this.episodesWordInfoTitle = episodesWordInfoTitle;
    this.episodesWordProgress = episodesWordProgress;
    this.episodesWordTitle = episodesWordTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Produces a standalone root with no parent; the caller adds getRoot() to a hierarchy itself.
   */
  @NonNull
  public static ActivityEpisodesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEpisodesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed so the inflater returns the layout root, not the parent; the parent,
    // if given, only supplies LayoutParams for the root.
    View root = inflater.inflate(R.layout.activity_episodes, parent, false);
    // attachToParent true needs a non-null parent, or addView throws NullPointerException. The
    // view is added before bind checks its children, so it stays attached if bind throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Runs the 19 lookups in declared-field order and stops at the first failure; with
   * episodes_legend and episodes_word_title both absent, the message names only episodes_legend.
   */
  @NonNull
  public static ActivityEpisodesBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported.
    int id;
    // A break jumps past the return to the error code, and id keeps the value set just before the
    // failed lookup.
    missingId: {
      // Each id is stored before its lookup so the error path can name it.
      id = R.id.episodes_back;
      TextView episodesBack = ViewBindings.findChildViewById(rootView, id);
      if (episodesBack == null) {
        break missingId;
      }

      id = R.id.episodes_continue;
      TextView episodesContinue = ViewBindings.findChildViewById(rootView, id);
      if (episodesContinue == null) {
        break missingId;
      }

      id = R.id.episodes_grid;
      LinearLayout episodesGrid = ViewBindings.findChildViewById(rootView, id);
      if (episodesGrid == null) {
        break missingId;
      }

      id = R.id.episodes_info;
      LinearLayout episodesInfo = ViewBindings.findChildViewById(rootView, id);
      if (episodesInfo == null) {
        break missingId;
      }

      id = R.id.episodes_info_body;
      TextView episodesInfoBody = ViewBindings.findChildViewById(rootView, id);
      if (episodesInfoBody == null) {
        break missingId;
      }

      id = R.id.episodes_legend;
      TextView episodesLegend = ViewBindings.findChildViewById(rootView, id);
      if (episodesLegend == null) {
        break missingId;
      }

      id = R.id.episodes_range_1;
      TextView episodesRange1 = ViewBindings.findChildViewById(rootView, id);
      if (episodesRange1 == null) {
        break missingId;
      }

      id = R.id.episodes_range_2;
      TextView episodesRange2 = ViewBindings.findChildViewById(rootView, id);
      if (episodesRange2 == null) {
        break missingId;
      }

      id = R.id.episodes_range_3;
      TextView episodesRange3 = ViewBindings.findChildViewById(rootView, id);
      if (episodesRange3 == null) {
        break missingId;
      }

      id = R.id.episodes_range_row;
      LinearLayout episodesRangeRow = ViewBindings.findChildViewById(rootView, id);
      if (episodesRangeRow == null) {
        break missingId;
      }

      id = R.id.episodes_sample_title;
      TextView episodesSampleTitle = ViewBindings.findChildViewById(rootView, id);
      if (episodesSampleTitle == null) {
        break missingId;
      }

      id = R.id.episodes_state_body;
      TextView episodesStateBody = ViewBindings.findChildViewById(rootView, id);
      if (episodesStateBody == null) {
        break missingId;
      }

      id = R.id.episodes_state_panel;
      LinearLayout episodesStatePanel = ViewBindings.findChildViewById(rootView, id);
      if (episodesStatePanel == null) {
        break missingId;
      }

      id = R.id.episodes_state_spinner;
      ProgressBar episodesStateSpinner = ViewBindings.findChildViewById(rootView, id);
      if (episodesStateSpinner == null) {
        break missingId;
      }

      id = R.id.episodes_state_switch;
      TextView episodesStateSwitch = ViewBindings.findChildViewById(rootView, id);
      if (episodesStateSwitch == null) {
        break missingId;
      }

      id = R.id.episodes_state_title;
      TextView episodesStateTitle = ViewBindings.findChildViewById(rootView, id);
      if (episodesStateTitle == null) {
        break missingId;
      }

      id = R.id.episodes_word_info_title;
      TextView episodesWordInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (episodesWordInfoTitle == null) {
        break missingId;
      }

      id = R.id.episodes_word_progress;
      TextView episodesWordProgress = ViewBindings.findChildViewById(rootView, id);
      if (episodesWordProgress == null) {
        break missingId;
      }

      id = R.id.episodes_word_title;
      TextView episodesWordTitle = ViewBindings.findChildViewById(rootView, id);
      if (episodesWordTitle == null) {
        break missingId;
      }

      // Reached only when all 19 views were found. The root cast happens here, after the lookups,
      // so a wrong root class shows up only once every id has been found.
      return new ActivityEpisodesBinding((FrameLayout) rootView, episodesBack, episodesContinue,
          episodesGrid, episodesInfo, episodesInfoBody, episodesLegend, episodesRange1,
          episodesRange2, episodesRange3, episodesRangeRow, episodesSampleTitle, episodesStateBody,
          episodesStatePanel, episodesStateSpinner, episodesStateSwitch, episodesStateTitle,
          episodesWordInfoTitle, episodesWordProgress, episodesWordTitle);
    }
    // getResourceName yields the full package:id/entry name, for example one ending in
    // id/episodes_grid when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the entry name, so the absent view can be located in the layout file.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
