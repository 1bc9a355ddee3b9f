/*
 * Binds the views of the activity_native_playback layout to typed final fields, so callers reach
 * them without their own lookups. A caller gets an instance from one of the inflate overloads,
 * which inflate the layout and pass its root to bind, or calls bind directly on a root it already
 * holds. bind checks 31 child ids in turn and builds the instance only when every one resolves.
 * The first id that does not resolve ends the walk and is reported by its resource name in a
 * NullPointerException. The root is held both as rootView and as nativePlaybackRoot, so getRoot
 * and that field return the same FrameLayout.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ui.PlaybackControlsScrollView;

/**
 * Holds one reference per required view. All fields are final and set once by the private
 * constructor, so a binding keeps pointing at the same views even if the hierarchy is changed
 * later.
 */
public final class ActivityNativePlaybackBinding implements ViewBinding {
  /**
   * Top of the inflated hierarchy. bind casts the root to FrameLayout, so a layout whose root is
   * another type fails with ClassCastException rather than with the missing-view error.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button nativePlaybackAuthorize;

  @NonNull
  public final ImageButton nativePlaybackBack;

  @NonNull
  public final View nativePlaybackBottomGradient;

  @NonNull
  public final Button nativePlaybackCoinEntry;

  /**
   * Declared with the app's own scroll view type, so the view under native_playback_controls must
   * be that class or a subclass. Any other type fails with ClassCastException when bind assigns
   * the lookup result.
   */
  @NonNull
  public final PlaybackControlsScrollView nativePlaybackControls;

  @NonNull
  public final LinearLayout nativePlaybackControlsContent;

  @NonNull
  public final TextView nativePlaybackEpisode;

  @NonNull
  public final Button nativePlaybackEpisodes;

  @NonNull
  public final View nativePlaybackGestureLayer;

  @NonNull
  public final Button nativePlaybackLogin;

  @NonNull
  public final Button nativePlaybackMore;

  @NonNull
  public final Button nativePlaybackNext;

  @NonNull
  public final Button nativePlaybackPause;

  @NonNull
  public final ImageView nativePlaybackPoster;

  @NonNull
  public final SeekBar nativePlaybackProgress;

  @NonNull
  public final Button nativePlaybackQuality;

  @NonNull
  public final LinearLayout nativePlaybackRail;

  @NonNull
  public final Button nativePlaybackRecover;

  @NonNull
  public final Button nativePlaybackRewardWallet;

  /**
   * Not looked up by id: bind stores the root view itself here, so this is the same object that
   * getRoot returns.
   */
  @NonNull
  public final FrameLayout nativePlaybackRoot;

  @NonNull
  public final ImageButton nativePlaybackSettings;

  @NonNull
  public final TextView nativePlaybackStatus;

  @NonNull
  public final Button nativePlaybackSubtitles;

  @NonNull
  public final TextView nativePlaybackTime;

  @NonNull
  public final TextView nativePlaybackTitle;

  @NonNull
  public final LinearLayout nativePlaybackTop;

  @NonNull
  public final View nativePlaybackTopGradient;

  @NonNull
  public final Button nativePlaybackTracks;

  @NonNull
  public final Button nativePlaybackUnlock;

  @NonNull
  public final Button nativePlaybackUnlockSecondary;

  @NonNull
  public final PlayerView nativePlaybackVideo;

  @NonNull
  public final TextView nativePlaybackWatermark;

  private ActivityNativePlaybackBinding(@NonNull FrameLayout rootView,
      @NonNull Button nativePlaybackAuthorize, @NonNull ImageButton nativePlaybackBack,
      @NonNull View nativePlaybackBottomGradient, @NonNull Button nativePlaybackCoinEntry,
      @NonNull PlaybackControlsScrollView nativePlaybackControls,
      @NonNull LinearLayout nativePlaybackControlsContent, @NonNull TextView nativePlaybackEpisode,
      @NonNull Button nativePlaybackEpisodes, @NonNull View nativePlaybackGestureLayer,
      @NonNull Button nativePlaybackLogin, @NonNull Button nativePlaybackMore,
      @NonNull Button nativePlaybackNext, @NonNull Button nativePlaybackPause,
      @NonNull ImageView nativePlaybackPoster, @NonNull SeekBar nativePlaybackProgress,
      @NonNull Button nativePlaybackQuality, @NonNull LinearLayout nativePlaybackRail,
      @NonNull Button nativePlaybackRecover, @NonNull Button nativePlaybackRewardWallet,
      @NonNull FrameLayout nativePlaybackRoot, @NonNull ImageButton nativePlaybackSettings,
      @NonNull TextView nativePlaybackStatus, @NonNull Button nativePlaybackSubtitles,
      @NonNull TextView nativePlaybackTime, @NonNull TextView nativePlaybackTitle,
      @NonNull LinearLayout nativePlaybackTop, @NonNull View nativePlaybackTopGradient,
      @NonNull Button nativePlaybackTracks, @NonNull Button nativePlaybackUnlock,
      @NonNull Button nativePlaybackUnlockSecondary, @NonNull PlayerView nativePlaybackVideo,
      @NonNull TextView nativePlaybackWatermark) {
    this.rootView = rootView;
    this.nativePlaybackAuthorize = nativePlaybackAuthorize;
    this.nativePlaybackBack = nativePlaybackBack;
    this.nativePlaybackBottomGradient = nativePlaybackBottomGradient;
    this.nativePlaybackCoinEntry = nativePlaybackCoinEntry;
    this.nativePlaybackControls = nativePlaybackControls;
    this.nativePlaybackControlsContent = nativePlaybackControlsContent;
    this.nativePlaybackEpisode = nativePlaybackEpisode;
    this.nativePlaybackEpisodes = nativePlaybackEpisodes;
    this.nativePlaybackGestureLayer = nativePlaybackGestureLayer;
    this.nativePlaybackLogin = nativePlaybackLogin;
    this.nativePlaybackMore = nativePlaybackMore;
    this.nativePlaybackNext = nativePlaybackNext;
    this.nativePlaybackPause = nativePlaybackPause;
    this.nativePlaybackPoster = nativePlaybackPoster;
    this.nativePlaybackProgress = nativePlaybackProgress;
    this.nativePlaybackQuality = nativePlaybackQuality;
    this.nativePlaybackRail = nativePlaybackRail;
    this.nativePlaybackRecover = nativePlaybackRecover;
    this.nativePlaybackRewardWallet = nativePlaybackRewardWallet;
    this.nativePlaybackRoot = nativePlaybackRoot;
    this.nativePlaybackSettings = nativePlaybackSettings;
    this.nativePlaybackStatus = nativePlaybackStatus;
    this.nativePlaybackSubtitles = nativePlaybackSubtitles;
    this.nativePlaybackTime = nativePlaybackTime;
    this.nativePlaybackTitle = nativePlaybackTitle;
    this.nativePlaybackTop = nativePlaybackTop;
    this.nativePlaybackTopGradient = nativePlaybackTopGradient;
    this.nativePlaybackTracks = nativePlaybackTracks;
    this.nativePlaybackUnlock = nativePlaybackUnlock;
    this.nativePlaybackUnlockSecondary = nativePlaybackUnlockSecondary;
    this.nativePlaybackVideo = nativePlaybackVideo;
    this.nativePlaybackWatermark = nativePlaybackWatermark;
  }

  /**
   * Returns the layout root as FrameLayout, narrowing the View type that ViewBinding declares, so
   * callers can use FrameLayout methods without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflate with no parent and no attach. With a null parent the inflater has no
   * parent to build layout params from, so the layout_ attributes on the root element are dropped.
   */
  @NonNull
  public static ActivityNativePlaybackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent is passed to the inflater only so the root gets layout params that fit that
   * parent. attachToParent true needs a non-null parent, because the root is then added with
   * parent.addView, and a null parent there throws NullPointerException.
   */
  @NonNull
  public static ActivityNativePlaybackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the layout root itself rather than
    // the parent, which is the view bind has to receive.
    View root = inflater.inflate(R.layout.activity_native_playback, parent, false);
    // Attaching happens after inflation and before binding, so a missing view still throws after
    // the root has already been added to the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind performs every lookup; inflation alone does not check that the required ids exist.
    return bind(root);
  }

  /**
   * Works on any view, not only one inflated here, as long as it is a FrameLayout that holds every
   * required id among its descendants. It returns a new binding on each call and keeps no cache.
   */
  @NonNull
  public static ActivityNativePlaybackBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block with its id kept for the error message.
    int id;
    // Each id is stored before its lookup, so when a break leaves the block the variable names the
    // view that failed. Code after the block is reached only through a break, because a complete
    // walk returns from inside it.
    missingId: {
      id = R.id.native_playback_authorize;
      // findChildViewById looks through the root's children and their descendants, not the root
      // itself, which is why the root is handled separately by a cast below.
      Button nativePlaybackAuthorize = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackAuthorize == null) {
        break missingId;
      }

      id = R.id.native_playback_back;
      ImageButton nativePlaybackBack = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackBack == null) {
        break missingId;
      }

      id = R.id.native_playback_bottom_gradient;
      View nativePlaybackBottomGradient = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackBottomGradient == null) {
        break missingId;
      }

      id = R.id.native_playback_coin_entry;
      Button nativePlaybackCoinEntry = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackCoinEntry == null) {
        break missingId;
      }

      id = R.id.native_playback_controls;
      PlaybackControlsScrollView nativePlaybackControls = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackControls == null) {
        break missingId;
      }

      id = R.id.native_playback_controls_content;
      LinearLayout nativePlaybackControlsContent = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackControlsContent == null) {
        break missingId;
      }

      id = R.id.native_playback_episode;
      TextView nativePlaybackEpisode = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackEpisode == null) {
        break missingId;
      }

      id = R.id.native_playback_episodes;
      Button nativePlaybackEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackEpisodes == null) {
        break missingId;
      }

      id = R.id.native_playback_gesture_layer;
      View nativePlaybackGestureLayer = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackGestureLayer == null) {
        break missingId;
      }

      id = R.id.native_playback_login;
      Button nativePlaybackLogin = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackLogin == null) {
        break missingId;
      }

      id = R.id.native_playback_more;
      Button nativePlaybackMore = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackMore == null) {
        break missingId;
      }

      id = R.id.native_playback_next;
      Button nativePlaybackNext = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackNext == null) {
        break missingId;
      }

      id = R.id.native_playback_pause;
      Button nativePlaybackPause = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackPause == null) {
        break missingId;
      }

      // Worked case: if the layout lacks native_playback_poster, the 13 lookups above succeed and
      // id is left at R.id.native_playback_poster. The method then throws with a message ending in
      // a name of the form package:id/native_playback_poster.
      id = R.id.native_playback_poster;
      ImageView nativePlaybackPoster = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackPoster == null) {
        break missingId;
      }

      id = R.id.native_playback_progress;
      SeekBar nativePlaybackProgress = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackProgress == null) {
        break missingId;
      }

      id = R.id.native_playback_quality;
      Button nativePlaybackQuality = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackQuality == null) {
        break missingId;
      }

      id = R.id.native_playback_rail;
      LinearLayout nativePlaybackRail = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackRail == null) {
        break missingId;
      }

      id = R.id.native_playback_recover;
      Button nativePlaybackRecover = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackRecover == null) {
        break missingId;
      }

      id = R.id.native_playback_reward_wallet;
      Button nativePlaybackRewardWallet = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackRewardWallet == null) {
        break missingId;
      }

      // The root needs no null check because it is the argument itself. The cast sits between
      // lookups but has no id of its own, so a wrong root type shows up here as ClassCastException
      // and not through the missing-id path.
      FrameLayout nativePlaybackRoot = (FrameLayout) rootView;

      id = R.id.native_playback_settings;
      ImageButton nativePlaybackSettings = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackSettings == null) {
        break missingId;
      }

      id = R.id.native_playback_status;
      TextView nativePlaybackStatus = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackStatus == null) {
        break missingId;
      }

      id = R.id.native_playback_subtitles;
      Button nativePlaybackSubtitles = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackSubtitles == null) {
        break missingId;
      }

      id = R.id.native_playback_time;
      TextView nativePlaybackTime = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackTime == null) {
        break missingId;
      }

      id = R.id.native_playback_title;
      TextView nativePlaybackTitle = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackTitle == null) {
        break missingId;
      }

      id = R.id.native_playback_top;
      LinearLayout nativePlaybackTop = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackTop == null) {
        break missingId;
      }

      id = R.id.native_playback_top_gradient;
      View nativePlaybackTopGradient = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackTopGradient == null) {
        break missingId;
      }

      id = R.id.native_playback_tracks;
      Button nativePlaybackTracks = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackTracks == null) {
        break missingId;
      }

      id = R.id.native_playback_unlock;
      Button nativePlaybackUnlock = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackUnlock == null) {
        break missingId;
      }

      id = R.id.native_playback_unlock_secondary;
      Button nativePlaybackUnlockSecondary = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackUnlockSecondary == null) {
        break missingId;
      }

      id = R.id.native_playback_video;
      PlayerView nativePlaybackVideo = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackVideo == null) {
        break missingId;
      }

      id = R.id.native_playback_watermark;
      TextView nativePlaybackWatermark = ViewBindings.findChildViewById(rootView, id);
      if (nativePlaybackWatermark == null) {
        break missingId;
      }

      // Reached only when all 31 lookups returned views. The argument order must match the
      // constructor's parameter order, and because many neighbours share the type Button, a swap
      // would still compile while wiring a field to the wrong view.
      return new ActivityNativePlaybackBinding((FrameLayout) rootView, nativePlaybackAuthorize,
          nativePlaybackBack, nativePlaybackBottomGradient, nativePlaybackCoinEntry,
          nativePlaybackControls, nativePlaybackControlsContent, nativePlaybackEpisode,
          nativePlaybackEpisodes, nativePlaybackGestureLayer, nativePlaybackLogin,
          nativePlaybackMore, nativePlaybackNext, nativePlaybackPause, nativePlaybackPoster,
          nativePlaybackProgress, nativePlaybackQuality, nativePlaybackRail, nativePlaybackRecover,
          nativePlaybackRewardWallet, nativePlaybackRoot, nativePlaybackSettings,
          nativePlaybackStatus, nativePlaybackSubtitles, nativePlaybackTime, nativePlaybackTitle,
          nativePlaybackTop, nativePlaybackTopGradient, nativePlaybackTracks, nativePlaybackUnlock,
          nativePlaybackUnlockSecondary, nativePlaybackVideo, nativePlaybackWatermark);
    }
    // getResourceName turns the numeric id into a readable package:type/entry name. It throws
    // Resources.NotFoundException instead if the id does not exist in the app's resources.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is the type this method uses for any missing required view, so callers
    // that want to survive a layout mismatch must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
