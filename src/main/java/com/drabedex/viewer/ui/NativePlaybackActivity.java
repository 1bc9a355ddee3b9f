/*
 * Launches and hosts native episode playback. The static open overloads check the ids, a
 * two-capital-letter market and one of four catalog locales. They then send the caller to guest
 * playback when no signed-in session pair is stored, and otherwise build a member intent with
 * memberIntent and start this activity. openForMember skips the session check and marks the intent
 * as a recommendation start, while resumeAfterGuestSignIn rebuilds a member intent from a guest
 * screen's extras and asks for unlock options. Once created, the activity hands its intent to a
 * NativePlaybackController and forwards lifecycle callbacks and finishing to it.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import com.drabedex.viewer.recommendationworkspace.NativePlaybackController;
import com.drabedex.viewer.security.AndroidSessionStore;

public final class NativePlaybackActivity extends Activity {
  /**
   * Extra keys under which memberIntent stores the checked drama id, episode id, market and
   * locale.
   */
  private static final String DRAMA = "native.drama";
  private static final String EPISODE = "native.episode";
  private static final String MARKET = "native.market";
  private static final String LOCALE = "native.locale";
  /**
   * Null until onCreate runs, so each forwarding callback checks it before use.
   */
  private NativePlaybackController playback;
  public static void open(
      Activity parent,
      String dramaId,
      String episodeId,
      String region,
      String language) {
    // The shorter overloads fill the missing drama title, release language and episode title with
    // null and the episode number with 0, then reach the nine-argument open.
    open(parent, dramaId, episodeId, region, language, null);
  }

  public static void open(
      Activity parent,
      String dramaId,
      String episodeId,
      String region,
      String language,
      String drama) {
    open(parent, dramaId, episodeId, region, language, drama, 0, null);
  }

  public static void open(
      Activity parent,
      String dramaId,
      String episodeId,
      String region,
      String language,
      String drama,
      int episodeNumber,
      String episodeTitle) {
    open(parent, dramaId, episodeId, region, language, drama, episodeNumber,
        episodeTitle, null);
  }

  public static void open(
      Activity parent,
      String dramaId,
      String episodeId,
      String region,
      String language,
      String drama,
      int episodeNumber,
      String episodeTitle,
      String releaseLanguage) {
    // Bad input returns without starting anything. Ids must be 1 to 48 letters, digits,
    // underscores or hyphens, so "ep_12" passes and "ep 12" fails on the space. The market "US"
    // passes and "us" fails.
    if (parent == null || !publicID(dramaId) || !publicID(episodeId)
        || region == null || !region.matches("[A-Z]{2}")
        || !catalogLocale(language)) return;
    // Without a saved signed-in session the guest playback screen is used.
    try {
      // A null read means no stored pair. Because an exception skips this branch, a failed read
      // starts member playback instead of guest playback.
      if (new AndroidSessionStore(parent).ownerPairStore().read() == null) {
        GuestIdentityPlaybackActivity.openFromCatalog(
            parent, dramaId, episodeId, region, language, drama,
            episodeNumber, episodeTitle, releaseLanguage);
        return;
      }
    } catch (Exception ignored) {
      // A failed session read falls through to member playback.
    }
    // Member intents from open carry recommendation.fresh_start false, and release_language is put
    // even when it is null.
    Intent intent = memberIntent(parent, dramaId, episodeId, region,
        language, false, drama).putExtra("release_language", releaseLanguage);
    EpisodePlaybackEntry.putLabel(intent, episodeId, episodeNumber,
        episodeTitle);
    parent.startActivity(intent);
  }
  public static void openForMember(
      Activity parent,
      String dramaId,
      String episodeId,
      String region,
      String language) {
    openForMember(parent, dramaId, episodeId, region, language, null);
  }

  public static void openForMember(
      Activity parent,
      String dramaId,
      String episodeId,
      String region,
      String language,
      String drama) {
    openForMember(parent, dramaId, episodeId, region, language, drama,
        null, false);
  }

  // Opens member playback started from a recommendation.
  public static void openForMember(
      Activity parent,
      String dramaId,
      String episodeId,
      String region,
      String language,
      String drama,
      String firstEpisodeId,
      boolean beginAtSourceStart) {
    // The same input checks as open, but with no session check, so this path always builds member
    // playback for valid input.
    if (parent == null || !publicID(dramaId) || !publicID(episodeId)
        || region == null || !region.matches("[A-Z]{2}")
        || !catalogLocale(language)) return;
    // Only this path sets recommendation.fresh_start to true; firstEpisodeId may be null and is
    // put as given.
    parent.startActivity(
            memberIntent(parent, dramaId, episodeId, region, language, true,
                drama)
                .putExtra("recommendation.first_episode", firstEpisodeId)
                .putExtra("recommendation.from_zero", beginAtSourceStart));
  }

  /**
   * Reads the guest screen's extras under the keys drama, episode, market and locale, not this
   * class's native.* keys, and returns silently if any fails the usual checks.
   */
  static void resumeAfterGuestSignIn(Activity parent, Intent source) {
    final String dramaId = source.getStringExtra("drama");
    final String episodeId = source.getStringExtra("episode");
    final String region = source.getStringExtra("market");
    final String language = source.getStringExtra("locale");
    if (!publicID(dramaId) || !publicID(episodeId) || region == null
        || !region.matches("[A-Z]{2}") || !catalogLocale(language)) return;
    // Adds native.open_unlock_options so the rebuilt member screen is asked to show unlock
    // options.
    final Intent intent = memberIntent(parent, dramaId, episodeId, region,
            language, false, source.getStringExtra("drama_title"))
        .putExtra("native.open_unlock_options", true)
        .putExtra("release_language", source.getStringExtra("release_language"));
    EpisodePlaybackEntry.copyLabel(source, intent, episodeId);
    parent.startActivity(intent);
  }

  private static Intent memberIntent(
      Activity parent,
      String dramaId,
      String episodeId,
      String region,
      String language,
      boolean recommendationCommissionKnown,
      String drama) {
    // The recommendation.fresh_start extra carries recommendationCommissionKnown as given by the
    // caller.
    final Intent intent = new Intent(parent, NativePlaybackActivity.class)
        .putExtra(DRAMA, dramaId)
        .putExtra(EPISODE, episodeId)
        .putExtra(MARKET, region)
        .putExtra(LOCALE, language)
        .putExtra("recommendation.fresh_start", recommendationCommissionKnown);
    // A blank title such as "  " leaves drama_title unset instead of storing whitespace.
    if (drama != null && !drama.trim().isEmpty()) intent.putExtra("drama_title", drama);
    return intent;
  }

  private static boolean publicID(String value) {
    return value != null && value.matches("[A-Za-z0-9_-]{1,48}");
  }

  private static boolean catalogLocale(String value) {
    // Exact, case-sensitive matches only, so "en" or "en-us" is rejected.
    return "en-US".equals(value) || "zh-CN".equals(value)
        || "es".equals(value) || "pt-BR".equals(value);
  }
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // The controller receives this activity, a null second argument, the launching intent and
    // finish as the callback it can use to close the screen.
    playback = new NativePlaybackController(
        this,
        null,
        getIntent(),
        this::finish);
    playback.onCreate(state);
    applyCinemaStatusBar();
  }

  /** Paints the status bar and window background with the cinema colour and
   * keeps the status-bar icons light. */
  private void applyCinemaStatusBar() {
    final Window window = getWindow();
    window.setStatusBarColor(ViewerUi.CINEMA);
    final View decor = window.getDecorView();
    decor.setBackgroundColor(ViewerUi.CINEMA);
    int flags = decor.getSystemUiVisibility();
    // Clearing the legacy flag covers versions before R; the block below clears the same light
    // appearance through the insets controller when one exists.
    flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    decor.setSystemUiVisibility(flags);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        && window.getInsetsController() != null) {
      window.getInsetsController().setSystemBarsAppearance(
          0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
  }
  @Override protected void onResume() {
    super.onResume();
    // Resume is forwarded after super, while pause, stop, destroy and state saving below are
    // forwarded before super.
    if (playback != null) playback.onResume();
  }
  @Override protected void onPause() {
    if (playback != null) playback.onPause();
    super.onPause();
  }
  @Override protected void onStop() {
    if (playback != null) playback.onStop();
    super.onStop();
  }
  @Override protected void onDestroy() {
    if (playback != null) playback.onDestroy();
    super.onDestroy();
  }
  @Override protected void onSaveInstanceState(Bundle outState) {
    if (playback != null) playback.onSaveInstanceState(outState);
    super.onSaveInstanceState(outState);
  }

  @Override protected void onActivityResult(
      int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The result is forwarded after super has handled it.
    if (playback != null) playback.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void finish() {
    // Both finish paths retire the controller from this host before the activity finishes.
    if (playback != null) playback.retireFromHost();
    super.finish();
  }

  @Override public void finishAfterTransition() {
    if (playback != null) playback.retireFromHost();
    super.finishAfterTransition();
  }
}
