/*
 * Binds the activity_library_preview layout to typed fields. inflate turns the resource into a
 * view tree, and bind resolves 14 child views by id and wraps them, with the FrameLayout root, in
 * a binding whose fields never change. The private constructor leaves bind as the only source of
 * instances, so any binding a caller holds has all 14 views present. A layout whose root is not a
 * FrameLayout, or that lacks any of these ids, cannot be bound.
 */
package com.drabedex.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabedex.viewer.R;

/**
 * Field types are fixed here: if the layout changes a view with one of these ids to an
 * incompatible class, the assignment from findChildViewById in bind throws ClassCastException at
 * runtime.
 */
public final class ActivityLibraryPreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout libraryCards;

  @NonNull
  public final TextView libraryContinueChip;

  @NonNull
  public final TextView libraryDiscoverAction;

  @NonNull
  public final LinearLayout libraryDiscoverTab;

  @NonNull
  public final LinearLayout libraryEmpty;

  @NonNull
  public final TextView libraryFavoritesChip;

  @NonNull
  public final TextView libraryHeading;

  @NonNull
  public final TextView libraryHistoryChip;

  @NonNull
  public final LinearLayout libraryHomeTab;

  @NonNull
  public final LinearLayout libraryMeTab;

  @NonNull
  public final LinearLayout librarySamples;

  @NonNull
  public final TextView libraryScopeNote;

  @NonNull
  public final TextView librarySignInUnavailable;

  @NonNull
  public final TextView libraryToggle;

  /**
   * Stores exactly what bind passes, with no checks of its own; the non-null guarantees come from
   * bind.
   */
  private ActivityLibraryPreviewBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout libraryCards, @NonNull TextView libraryContinueChip,
      @NonNull TextView libraryDiscoverAction, @NonNull LinearLayout libraryDiscoverTab,
      @NonNull LinearLayout libraryEmpty, @NonNull TextView libraryFavoritesChip,
      @NonNull TextView libraryHeading, @NonNull TextView libraryHistoryChip,
      @NonNull LinearLayout libraryHomeTab, @NonNull LinearLayout libraryMeTab,
      @NonNull LinearLayout librarySamples, @NonNull TextView libraryScopeNote,
      @NonNull TextView librarySignInUnavailable, @NonNull TextView libraryToggle) {
    this.rootView = rootView;
    this.libraryCards = libraryCards;
    this.libraryContinueChip = libraryContinueChip;
    this.libraryDiscoverAction = libraryDiscoverAction;
    this.libraryDiscoverTab = libraryDiscoverTab;
    this.libraryEmpty = libraryEmpty;
    this.libraryFavoritesChip = libraryFavoritesChip;
    this.libraryHeading = libraryHeading;
    this.libraryHistoryChip = libraryHistoryChip;
    this.libraryHomeTab = libraryHomeTab;
    this.libraryMeTab = libraryMeTab;
    this.librarySamples = librarySamples;
    this.libraryScopeNote = libraryScopeNote;
    this.librarySignInUnavailable = librarySignInUnavailable;
    this.libraryToggle = libraryToggle;
  }

  /**
   * Returns the FrameLayout root; callers that inflate without attaching use this to place the
   * tree.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLibraryPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means nothing is attached and the root's layout_ attributes are not resolved
    // against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLibraryPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the layout's own root as the return value even when
    // a parent is given; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_library_preview, parent, false);
    // Requires a non-null parent when attachToParent is true, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves the ids in alphabetical field order and throws a NullPointerException naming the
   * first one absent from rootView's descendants.
   */
  @NonNull
  public static ActivityLibraryPreviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break skips the return and falls through to the throw with id still holding the id that
    // failed. Example: if library_cards resolves but library_continue_chip does not, the break
    // leaves id as R.id.library_continue_chip and the message names it.
    missingId: {
      id = R.id.library_cards;
      LinearLayout libraryCards = ViewBindings.findChildViewById(rootView, id);
      if (libraryCards == null) {
        break missingId;
      }

      id = R.id.library_continue_chip;
      TextView libraryContinueChip = ViewBindings.findChildViewById(rootView, id);
      if (libraryContinueChip == null) {
        break missingId;
      }

      id = R.id.library_discover_action;
      TextView libraryDiscoverAction = ViewBindings.findChildViewById(rootView, id);
      if (libraryDiscoverAction == null) {
        break missingId;
      }

      id = R.id.library_discover_tab;
      LinearLayout libraryDiscoverTab = ViewBindings.findChildViewById(rootView, id);
      if (libraryDiscoverTab == null) {
        break missingId;
      }

      id = R.id.library_empty;
      LinearLayout libraryEmpty = ViewBindings.findChildViewById(rootView, id);
      if (libraryEmpty == null) {
        break missingId;
      }

      id = R.id.library_favorites_chip;
      TextView libraryFavoritesChip = ViewBindings.findChildViewById(rootView, id);
      if (libraryFavoritesChip == null) {
        break missingId;
      }

      id = R.id.library_heading;
      TextView libraryHeading = ViewBindings.findChildViewById(rootView, id);
      if (libraryHeading == null) {
        break missingId;
      }

      id = R.id.library_history_chip;
      TextView libraryHistoryChip = ViewBindings.findChildViewById(rootView, id);
      if (libraryHistoryChip == null) {
        break missingId;
      }

      id = R.id.library_home_tab;
      LinearLayout libraryHomeTab = ViewBindings.findChildViewById(rootView, id);
      if (libraryHomeTab == null) {
        break missingId;
      }

      id = R.id.library_me_tab;
      LinearLayout libraryMeTab = ViewBindings.findChildViewById(rootView, id);
      if (libraryMeTab == null) {
        break missingId;
      }

      id = R.id.library_samples;
      LinearLayout librarySamples = ViewBindings.findChildViewById(rootView, id);
      if (librarySamples == null) {
        break missingId;
      }

      id = R.id.library_scope_note;
      TextView libraryScopeNote = ViewBindings.findChildViewById(rootView, id);
      if (libraryScopeNote == null) {
        break missingId;
      }

      id = R.id.library_sign_in_unavailable;
      TextView librarySignInUnavailable = ViewBindings.findChildViewById(rootView, id);
      if (librarySignInUnavailable == null) {
        break missingId;
      }

      // library_toggle is the last lookup, so it is reported missing only when every earlier id
      // resolved.
      id = R.id.library_toggle;
      TextView libraryToggle = ViewBindings.findChildViewById(rootView, id);
      if (libraryToggle == null) {
        break missingId;
      }

      // The FrameLayout cast runs only after all 14 lookups succeed, so a missing view is reported
      // before a wrong root type.
      return new ActivityLibraryPreviewBinding((FrameLayout) rootView, libraryCards,
          libraryContinueChip, libraryDiscoverAction, libraryDiscoverTab, libraryEmpty,
          libraryFavoritesChip, libraryHeading, libraryHistoryChip, libraryHomeTab, libraryMeTab,
          librarySamples, libraryScopeNote, librarySignInUnavailable, libraryToggle);
    }
    // The resource name turns the numeric id into a readable package:type/entry string for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
