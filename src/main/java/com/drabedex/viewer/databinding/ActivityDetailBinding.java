/*
 * Holds typed references to every view the detail screen's layout needs, so callers use fields
 * instead of repeated id lookups. Either inflate overload inflates the layout and hands its root
 * to bind. bind looks up each required child by id in a fixed order and, only if all are found,
 * passes them with the root to the private constructor. Every field is final and set once, and a
 * missing view stops construction with a NullPointerException naming the first absent id, so no
 * instance can hold a null field.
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
 * Implements ViewBinding so code written against that interface can get the root through getRoot
 * without knowing this concrete layout.
 */
public final class ActivityDetailBinding implements ViewBinding {
  /**
   * This is the root itself, not a child; bind stores it only after casting it to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView detailAllEpisodes;

  @NonNull
  public final FrameLayout detailBack;

  @NonNull
  public final FrameLayout detailBookmark;

  @NonNull
  public final ImageView detailBookmarkIcon;

  @NonNull
  public final TextView detailContinue;

  /**
   * The five episode rows are separate fields, one per id, not a collection, so code that treats
   * them alike has to name all five itself.
   */
  @NonNull
  public final LinearLayout detailEpisode10;

  @NonNull
  public final LinearLayout detailEpisode11;

  @NonNull
  public final LinearLayout detailEpisode12;

  @NonNull
  public final LinearLayout detailEpisode13;

  @NonNull
  public final LinearLayout detailEpisode14;

  @NonNull
  public final TextView detailSampleSummary;

  @NonNull
  public final TextView detailSampleTitle;

  @NonNull
  public final FrameLayout detailShare;

  @NonNull
  public final TextView detailWordCc;

  @NonNull
  public final TextView detailWordEpisodes;

  @NonNull
  public final TextView detailWordFree13;

  @NonNull
  public final TextView detailWordMeta;

  @NonNull
  public final TextView detailWordOriginal;

  @NonNull
  public final TextView detailWordPlaying12;

  @NonNull
  public final TextView detailWordRevenge;

  @NonNull
  public final TextView detailWordRomance;

  @NonNull
  public final TextView detailWordUnlockNote;

  @NonNull
  public final TextView detailWordViewed10;

  @NonNull
  public final TextView detailWordViewed11;

  /**
   * Private so instances come only from bind, which has already checked every argument. The
   * parameter order must match the argument order in bind's return statement: many neighbouring
   * parameters share a type, so a swap would still compile and silently bind the wrong view.
   */
  private ActivityDetailBinding(@NonNull FrameLayout rootView, @NonNull TextView detailAllEpisodes,
      @NonNull FrameLayout detailBack, @NonNull FrameLayout detailBookmark,
      @NonNull ImageView detailBookmarkIcon, @NonNull TextView detailContinue,
      @NonNull LinearLayout detailEpisode10, @NonNull LinearLayout detailEpisode11,
      @NonNull LinearLayout detailEpisode12, @NonNull LinearLayout detailEpisode13,
      @NonNull LinearLayout detailEpisode14, @NonNull TextView detailSampleSummary,
      @NonNull TextView detailSampleTitle, @NonNull FrameLayout detailShare,
      @NonNull TextView detailWordCc, @NonNull TextView detailWordEpisodes,
      @NonNull TextView detailWordFree13, @NonNull TextView detailWordMeta,
      @NonNull TextView detailWordOriginal, @NonNull TextView detailWordPlaying12,
      @NonNull TextView detailWordRevenge, @NonNull TextView detailWordRomance,
      @NonNull TextView detailWordUnlockNote, @NonNull TextView detailWordViewed10,
      @NonNull TextView detailWordViewed11) {
    this.rootView = rootView;
    this.detailAllEpisodes = detailAllEpisodes;
    this.detailBack = detailBack;
    this.detailBookmark = detailBookmark;
    this.detailBookmarkIcon = detailBookmarkIcon;
    this.detailContinue = detailContinue;
    this.detailEpisode10 = detailEpisode10;
    this.detailEpisode11 = detailEpisode11;
    this.detailEpisode12 = detailEpisode12;
    this.detailEpisode13 = detailEpisode13;
    this.detailEpisode14 = detailEpisode14;
    this.detailSampleSummary = detailSampleSummary;
    this.detailSampleTitle = detailSampleTitle;
    this.detailShare = detailShare;
    this.detailWordCc = detailWordCc;
    this.detailWordEpisodes = detailWordEpisodes;
    this.detailWordFree13 = detailWordFree13;
    this.detailWordMeta = detailWordMeta;
    this.detailWordOriginal = detailWordOriginal;
    this.detailWordPlaying12 = detailWordPlaying12;
    this.detailWordRevenge = detailWordRevenge;
    this.detailWordRomance = detailWordRomance;
    this.detailWordUnlockNote = detailWordUnlockNote;
    this.detailWordViewed10 = detailWordViewed10;
    this.detailWordViewed11 = detailWordViewed11;
  }

  /**
   * Returns the same root that was passed to bind, typed as FrameLayout, ready to be set as
   * content or added to a container.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached and the layout's root gets no layout params
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false because LayoutInflater would otherwise return the parent
    // instead of the inflated root. The parent is still passed so that it can supply layout params
    // for the root, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_detail, parent, false);
    // With attachToParent true the parent must be non-null, or addView is called on null and
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Views inflated here go through the same required-view check as any other tree.
    return bind(root);
  }

  /**
   * Works on a view tree from any source and inflates nothing itself; it only looks up children
   * and checks them.
   */
  @NonNull
  public static ActivityDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each step stores its id before the lookup, so after a break, id holds exactly the id that
    // failed. Lookups run in field order, so if both detail_back and detail_share are absent, the
    // message names detail_back because it is checked first.
    missingId: {
      id = R.id.detail_all_episodes;
      // findChildViewById searches below rootView and returns null when no view has the id. The
      // result is assigned to a typed local, so a view with the right id but the wrong class
      // throws ClassCastException here rather than yielding null.
      TextView detailAllEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (detailAllEpisodes == null) {
        break missingId;
      }

      id = R.id.detail_back;
      FrameLayout detailBack = ViewBindings.findChildViewById(rootView, id);
      if (detailBack == null) {
        break missingId;
      }

      id = R.id.detail_bookmark;
      FrameLayout detailBookmark = ViewBindings.findChildViewById(rootView, id);
      if (detailBookmark == null) {
        break missingId;
      }

      id = R.id.detail_bookmark_icon;
      ImageView detailBookmarkIcon = ViewBindings.findChildViewById(rootView, id);
      if (detailBookmarkIcon == null) {
        break missingId;
      }

      id = R.id.detail_continue;
      TextView detailContinue = ViewBindings.findChildViewById(rootView, id);
      if (detailContinue == null) {
        break missingId;
      }

      // Each episode row is checked on its own; if only detail_episode_12 is missing, the whole
      // bind fails even though the other four rows exist.
      id = R.id.detail_episode_10;
      LinearLayout detailEpisode10 = ViewBindings.findChildViewById(rootView, id);
      if (detailEpisode10 == null) {
        break missingId;
      }

      id = R.id.detail_episode_11;
      LinearLayout detailEpisode11 = ViewBindings.findChildViewById(rootView, id);
      if (detailEpisode11 == null) {
        break missingId;
      }

      id = R.id.detail_episode_12;
      LinearLayout detailEpisode12 = ViewBindings.findChildViewById(rootView, id);
      if (detailEpisode12 == null) {
        break missingId;
      }

      id = R.id.detail_episode_13;
      LinearLayout detailEpisode13 = ViewBindings.findChildViewById(rootView, id);
      if (detailEpisode13 == null) {
        break missingId;
      }

      id = R.id.detail_episode_14;
      LinearLayout detailEpisode14 = ViewBindings.findChildViewById(rootView, id);
      if (detailEpisode14 == null) {
        break missingId;
      }

      id = R.id.detail_sample_summary;
      TextView detailSampleSummary = ViewBindings.findChildViewById(rootView, id);
      if (detailSampleSummary == null) {
        break missingId;
      }

      id = R.id.detail_sample_title;
      TextView detailSampleTitle = ViewBindings.findChildViewById(rootView, id);
      if (detailSampleTitle == null) {
        break missingId;
      }

      id = R.id.detail_share;
      FrameLayout detailShare = ViewBindings.findChildViewById(rootView, id);
      if (detailShare == null) {
        break missingId;
      }

      id = R.id.detail_word_cc;
      TextView detailWordCc = ViewBindings.findChildViewById(rootView, id);
      if (detailWordCc == null) {
        break missingId;
      }

      id = R.id.detail_word_episodes;
      TextView detailWordEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (detailWordEpisodes == null) {
        break missingId;
      }

      id = R.id.detail_word_free_13;
      TextView detailWordFree13 = ViewBindings.findChildViewById(rootView, id);
      if (detailWordFree13 == null) {
        break missingId;
      }

      id = R.id.detail_word_meta;
      TextView detailWordMeta = ViewBindings.findChildViewById(rootView, id);
      if (detailWordMeta == null) {
        break missingId;
      }

      id = R.id.detail_word_original;
      TextView detailWordOriginal = ViewBindings.findChildViewById(rootView, id);
      if (detailWordOriginal == null) {
        break missingId;
      }

      id = R.id.detail_word_playing_12;
      TextView detailWordPlaying12 = ViewBindings.findChildViewById(rootView, id);
      if (detailWordPlaying12 == null) {
        break missingId;
      }

      id = R.id.detail_word_revenge;
      TextView detailWordRevenge = ViewBindings.findChildViewById(rootView, id);
      if (detailWordRevenge == null) {
        break missingId;
      }

      id = R.id.detail_word_romance;
      TextView detailWordRomance = ViewBindings.findChildViewById(rootView, id);
      if (detailWordRomance == null) {
        break missingId;
      }

      id = R.id.detail_word_unlock_note;
      TextView detailWordUnlockNote = ViewBindings.findChildViewById(rootView, id);
      if (detailWordUnlockNote == null) {
        break missingId;
      }

      id = R.id.detail_word_viewed_10;
      TextView detailWordViewed10 = ViewBindings.findChildViewById(rootView, id);
      if (detailWordViewed10 == null) {
        break missingId;
      }

      // This is the last lookup; getting past it means all 24 child views were found.
      id = R.id.detail_word_viewed_11;
      TextView detailWordViewed11 = ViewBindings.findChildViewById(rootView, id);
      if (detailWordViewed11 == null) {
        break missingId;
      }

      // The cast to FrameLayout is applied only after every lookup has succeeded, so a tree with a
      // missing child reports that id before any wrong root type is noticed.
      return new ActivityDetailBinding((FrameLayout) rootView, detailAllEpisodes, detailBack,
          detailBookmark, detailBookmarkIcon, detailContinue, detailEpisode10, detailEpisode11,
          detailEpisode12, detailEpisode13, detailEpisode14, detailSampleSummary, detailSampleTitle,
          detailShare, detailWordCc, detailWordEpisodes, detailWordFree13, detailWordMeta,
          detailWordOriginal, detailWordPlaying12, detailWordRevenge, detailWordRomance,
          detailWordUnlockNote, detailWordViewed10, detailWordViewed11);
    }
    // This is reached only through a break. The message carries the full resource name, in the
    // form package:type/entry, e.g. "com.drabedex.viewer:id/detail_back". If the id is not in
    // the app's resources, getResourceName throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so bind declares no throws clause and callers need no try
    // block.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
