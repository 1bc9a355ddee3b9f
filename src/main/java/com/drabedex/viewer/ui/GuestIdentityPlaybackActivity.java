/*
 * Hosts guest playback of an episode and hands the viewer over to member playback once they sign
 * in. The static open overloads all end in one launcher that checks the ids, market and language,
 * then starts this activity with intent extras. onCreate restores the flow flags from saved state
 * and builds a GuestPlaybackController whose sign-in hook is signInForEpisode. After a successful
 * sign-in, onResume runs the member check instead of guest playback: age admission first, then a
 * read on the worker thread that either opens the progress-import screen or hands off to
 * NativePlaybackActivity. Async results are dropped once handoffGeneration or the session revision
 * changes. Back waits for the controller to retire, up to BACK_WAIT_MS.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.R;
import com.drabedex.viewer.recommendationworkspace.GuestPlaybackController;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;

/** Play-before-account video host. */
public final class GuestIdentityPlaybackActivity extends Activity {
  /**
   * Request code for GuestIdentityMergeActivity; its result only clears importInFlight, whatever
   * the result code.
   */
  private static final int IMPORT_REQUEST = 6121;
  /**
   * Upper bound on waiting for retireForNavigation; after it, backDeadline finishes anyway and
   * marks the exit as unconfirmed.
   */
  private static final long BACK_WAIT_MS = 6000L;
  private GuestPlaybackController playback;
  /**
   * Set while the email sign-in screen is open; it blocks a second sign-in and holds back the
   * member check in onResume.
   */
  private boolean loginInFlight;
  /**
   * Once a sign-in returns RESULT_OK, this stays true, and each onResume runs the member check
   * instead of guest playback.
   */
  private boolean signedIn;
  /**
   * Reset to true in onCreate, onPause and after a sign-in result, so the next guest onResume
   * restarts the visible card.
   */
  private boolean resumeEpisode;
  /**
   * Once set, the activity is leaving; the sign-in, member-check and handoff paths return early.
   */
  private boolean backPending;
  /**
   * After the merge screen has been offered once, an allowed member check opens the member episode
   * without reading the handoff again.
   */
  private boolean importOffered;
  private boolean importInFlight;
  /**
   * Restored when back was pending at save time; onResume then reissues returnToCatalog.
   */
  private boolean restoreBackRequested;
  /**
   * Read by currentHandoff, which is also passed as a callback to the admission and identity
   * objects.
   */
  private volatile boolean visible;
  private GuestIdentityAgeController memberAdmission;
  /**
   * Raised by each member check, by onPause and by back; async work compares the value it captured
   * so that stale results are ignored.
   */
  private volatile long handoffGeneration;
  private final Handler backUi = new Handler(Looper.getMainLooper());
  /**
   * The timeout path passes true, so finishBack treats the exit as unconfirmed.
   */
  private final Runnable backDeadline = () -> finishBack(true);
  /**
   * Single thread, so handoff reads run one at a time; onDestroy shuts it down.
   */
  private final ExecutorService memberWorker = java.util.concurrent.Executors.newSingleThreadExecutor();

  public static void open(android.app.Activity activity, String drama,
      String episode, String contentMarket, String languageTag) {
    open(activity, drama, episode, contentMarket, languageTag, false, null);
  }

  public static void open(android.app.Activity activity, String drama,
      String episode, String contentMarket, String languageTag, String dramaTitle) {
    open(activity, drama, episode, contentMarket, languageTag, false, dramaTitle);
  }

  public static void openFromRecommendation(android.app.Activity activity,
      String drama, String episode, String contentMarket, String languageTag) {
    openFromRecommendation(activity, drama, episode, contentMarket, languageTag, null);
  }

  public static void openFromRecommendation(android.app.Activity activity,
      String drama, String episode, String contentMarket, String languageTag,
      String dramaTitle) {
    open(activity, drama, episode, contentMarket, languageTag, true, dramaTitle);
  }

  public static void openFromRecommendation(android.app.Activity activity,
      String drama, String episode, String contentMarket, String languageTag,
      String dramaTitle, String firstEpisode, boolean fromZero) {
    open(activity, drama, episode, contentMarket, languageTag, true, dramaTitle,
        0, null, firstEpisode, fromZero);
  }

  private static void open(android.app.Activity activity, String drama,
      String episode, String market, String language, boolean autoStart) {
    open(activity, drama, episode, market, language, autoStart, null);
  }

  private static void open(android.app.Activity activity, String drama,
      String episode, String market, String language, boolean autoStart,
      String title) {
    open(activity, drama, episode, market, language, autoStart, title, 0, null);
  }

  static void openFromCatalog(android.app.Activity activity, String drama,
      String episode, String market, String language, String dramaTitle,
      int episodeNumber, String episodeTitle, String releaseLanguage) {
    open(activity, drama, episode, market, language, false, dramaTitle,
        episodeNumber, episodeTitle, null, false, releaseLanguage);
  }

  private static void open(android.app.Activity activity, String drama,
      String episode, String market, String language, boolean autoStart,
      String dramaTitle, int episodeNumber, String episodeTitle) {
    open(activity, drama, episode, market, language, autoStart, dramaTitle,
        episodeNumber, episodeTitle, null, false);
  }

  private static void open(android.app.Activity activity, String drama,
      String episode, String market, String language, boolean autoStart,
      String dramaTitle, int episodeNumber, String episodeTitle,
      String firstEpisode, boolean fromZero) {
    open(activity, drama, episode, market, language, autoStart, dramaTitle,
        episodeNumber, episodeTitle, firstEpisode, fromZero, null);
  }

  private static void open(android.app.Activity activity, String drama,
      String episode, String market, String language, boolean autoStart,
      String dramaTitle, int episodeNumber, String episodeTitle,
      String firstEpisode, boolean fromZero, String releaseLanguage) {
    // Invalid input does nothing: drama and episode must be 1 to 48 letters, digits, underscores
    // or hyphens, the market must be two uppercase letters, and the language must be one of four
    // tags. For example, market "us" is rejected, and a null language fails the contains check.
    if (activity == null || drama == null || !drama.matches("[A-Za-z0-9_-]{1,48}") ||
        episode == null || !episode.matches("[A-Za-z0-9_-]{1,48}") ||
        market == null || !market.matches("[A-Z]{2}") ||
        !Arrays.asList("en-US", "zh-CN", "es", "pt-BR").contains(language)) return;
    // The release language and first episode can be null extras; only the overloads reached from
    // openFromCatalog and the eight-argument openFromRecommendation supply them.
    Intent intent = new Intent(activity, GuestIdentityPlaybackActivity.class)
        .putExtra("drama", drama)
        .putExtra("episode", episode)
        .putExtra("market", market)
        .putExtra("locale", language)
        .putExtra("release_language", releaseLanguage)
        .putExtra("recommendation.auto_start", autoStart)
        .putExtra("recommendation.first_episode", firstEpisode)
        .putExtra("recommendation.from_zero", fromZero);
    // A blank or whitespace-only title is left out of the intent entirely.
    if (dramaTitle != null && !dramaTitle.trim().isEmpty()) {
      intent.putExtra("drama_title", dramaTitle);
    }
    EpisodePlaybackEntry.putLabel(intent, episode, episodeNumber, episodeTitle);
    activity.startActivity(intent);
  }

  @Override protected void onCreate(Bundle instanceState) {
    super.onCreate(instanceState);
    ViewerUi.configureWindow(this, false);
    resumeEpisode = true;
    // On a fresh start every restored flag is false.
    restoreBackRequested = instanceState != null && instanceState.getBoolean("episode_exit_requested");
    loginInFlight = instanceState != null && instanceState.getBoolean("episode_login_in_flight");
    signedIn = instanceState != null && instanceState.getBoolean("episode_login_returned");
    importOffered = instanceState != null && instanceState.getBoolean("episode_import_offered");
    importInFlight = instanceState != null && instanceState.getBoolean("episode_import_in_flight");
    playback = new GuestPlaybackController(this, null, getIntent(), this::finish);
    playback.useEpisodeSignIn(this::signInForEpisode);
    playback.onCreate(instanceState);
    applyCinemaStatusBar();
    // On API 33 and later, the back gesture is routed to returnToCatalog; older versions reach it
    // through onBackPressed.
    if (!isFinishing() && Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::returnToCatalog);
    }
  }

  /**
   * Paints the window in the cinema colour and clears the light-status-bar flag, and on API 30 and
   * later also the light appearance, so the status-bar icons draw light on the dark background.
   */
  private void applyCinemaStatusBar() {
    Window window = getWindow();
    window.setStatusBarColor(ViewerUi.CINEMA);
    View root = window.getDecorView();
    root.setBackgroundColor(ViewerUi.CINEMA);
    root.setSystemUiVisibility(root.getSystemUiVisibility() &
        ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        window.getInsetsController() != null) {
      window.getInsetsController().setSystemBarsAppearance(0,
          WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    if (playback == null || isFinishing()) return;
    visible = true;
    // Back was pending before recreation, so the exit is resumed instead of playback.
    if (restoreBackRequested) {
      restoreBackRequested = false;
      returnToCatalog();
      return;
    }
    if (backPending) return;
    if (signedIn) {
      // While the sign-in or import screen still owes a result, nothing happens; the check runs on
      // a later resume.
      if (!loginInFlight && !importInFlight) checkMemberPlayback();
      return;
    }
    playback.onResume();
    // Starts the card once per creation or pause, and never while sign-in is pending.
    if (resumeEpisode && !loginInFlight) {
      resumeEpisode = false;
      playback.startVisibleCard();
    }
  }

  private void signInForEpisode(String label) {
    // Ignores taps during exit or while a sign-in screen is already open, so only one is launched.
    if (backPending || loginInFlight || isFinishing()) return;
    loginInFlight = true;
    NativeEmailLoginActivity.openForEpisode(this, label);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Any import result, cancel included, just clears the flag; because importOffered stays true,
    // the next check goes straight to openMemberEpisode.
    if (request == IMPORT_REQUEST) {
      importInFlight = false;
      return;
    }
    if (request != NativeEmailLoginActivity.EPISODE_REQUEST) return;
    loginInFlight = false;
    // The compound OR keeps signedIn true even if a later sign-in attempt is cancelled.
    signedIn |= result == android.app.Activity.RESULT_OK;
    resumeEpisode = true;
  }

  private void checkMemberPlayback() {
    if (backPending) return;
    // Closes any earlier admission so only one check is live.
    if (memberAdmission != null) memberAdmission.close();
    // Captures the generation and the session revision; a later check, a pause, back or a session
    // change makes this check stale.
    long generation = ++handoffGeneration;
    long revision = com.drabedex.viewer.security.SessionPairChanges.revision();
    playback.showMemberHandoffState(R.string.ep11_playback_checking_options, null);
    memberAdmission = new GuestIdentityAgeController(this,
        () -> currentHandoff(generation, revision));
    // When admitted, the check opens the member episode if import was already offered and
    // otherwise reads the handoff; when refused, it shows unavailable with a retry. The second
    // callback shows sign-in required, with an action that re-enters signInForEpisode.
    memberAdmission.check(
        allowed -> {
          if (!allowed) {
            playback.showMemberHandoffState(R.string.native_playback_unavailable,
                this::checkMemberPlayback);
          } else if (importOffered) {
            openMemberEpisode();
          } else {
            readEpisodeHandoff(generation, revision);
          }
        },
        () -> playback.showMemberHandoffState(R.string.native_playback_sign_in_required,
            () -> signInForEpisode(playback.selectedEpisodeLabel())));
  }

  private void readEpisodeHandoff(long generation, long revision) {
    // The episode id is read on the main thread before the work moves to the worker.
    String episodeId = getIntent().getStringExtra("episode");
    memberWorker.execute(() -> {
      try (com.drabedex.viewer.security.GuestIdentityRuntime identity =
                new com.drabedex.viewer.security.GuestIdentityRuntime(this,
                    () -> currentHandoff(generation, revision))) {
        // Import is offered only to a user with a pending handoff and restorable local progress
        // for this same episode.
        boolean importEpisode = identity.isUser() && identity.hasPendingHandoff() &&
            hasRestorableProgress(identity.local(), episodeId);
        identity.current();
        runOnUiThread(() -> {
          // Stale results are dropped, for example when the screen was paused while the worker
          // ran.
          if (!currentHandoff(generation, revision)) return;
          if (!importEpisode) {
            openMemberEpisode();
            return;
          }
          // Both flags are set before launching, so the resume after the merge screen waits for
          // its result instead of rechecking.
          importOffered = true;
          importInFlight = true;
          GuestIdentityMergeActivity.openFromEpisode(this,
              playback.selectedEpisodeLabel(), IMPORT_REQUEST);
        });
      } catch (Exception ignored) {
        runOnUiThread(() -> {
          if (currentHandoff(generation, revision)) {
            playback.showMemberHandoffState(R.string.native_playback_unavailable,
                this::checkMemberPlayback);
          }
        });
      }
    });
  }

  /**
   * Returns true for an entry matching the episode that is completed or at least 5,000 ms in;
   * 4,999 ms does not count, 5,000 does. A missing progress array or field throws instead of
   * returning false.
   */
  static boolean hasRestorableProgress(JsonObject local, String episodeId) {
    for (JsonElement value : local.getAsJsonArray("progress")) {
      JsonObject entry = value.getAsJsonObject();
      if (episodeId.equals(entry.get("episode_id").getAsString()) && (
          entry.get("completed").getAsBoolean() ||
          entry.get("position_ms").getAsLong() >= 5_000L)) return true;
    }
    return false;
  }

  /**
   * A handoff result is applied only while the screen is visible, no newer check, pause or back
   * has happened, the session revision is unchanged, and the activity is alive.
   */
  private boolean currentHandoff(long generation, long revision) {
    return visible && handoffGeneration == generation &&
        com.drabedex.viewer.security.SessionPairChanges.revision() == revision &&
        !isFinishing() && !isDestroyed();
  }

  /**
   * Passes the original launch intent on to member playback and closes this guest host.
   */
  private void openMemberEpisode() {
    if (backPending) return;
    NativePlaybackActivity.resumeAfterGuestSignIn(this, getIntent());
    finish();
  }

  @Override protected void onPause() {
    visible = false;
    // Invalidates any in-flight handoff and closes the admission, so nothing navigates while the
    // screen is hidden.
    handoffGeneration++;
    if (memberAdmission != null) {
      memberAdmission.close();
      memberAdmission = null;
    }
    resumeEpisode = true;
    if (playback != null) playback.onPause();
    super.onPause();
  }

  @Override protected void onStop() {
    if (playback != null) playback.onStop();
    super.onStop();
  }

  @Override protected void onDestroy() {
    backUi.removeCallbacks(backDeadline);
    if (playback != null) playback.onDestroy();
    // Interrupts any pending handoff read on the worker.
    memberWorker.shutdownNow();
    super.onDestroy();
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    if (playback != null) playback.onSaveInstanceState(outState);
    outState.putBoolean("episode_login_in_flight", loginInFlight);
    outState.putBoolean("episode_login_returned", signedIn);
    outState.putBoolean("episode_import_offered", importOffered);
    outState.putBoolean("episode_import_in_flight", importInFlight);
    // Saved as exit-requested when back was pending, so a recreated instance restarts the exit.
    outState.putBoolean("episode_exit_requested", backPending || restoreBackRequested);
    super.onSaveInstanceState(outState);
  }

  @Override public void onBackPressed() { returnToCatalog(); }

  private void returnToCatalog() {
    // Runs at most once; backPending stops repeats.
    if (backPending || isFinishing() || isDestroyed()) return;
    // Finish once playback has retired, or after BACK_WAIT_MS at the latest.
    backPending = true;
    // Makes any in-flight handoff stale, so it cannot open member playback during the exit.
    handoffGeneration++;
    if (memberAdmission != null) {
      memberAdmission.close();
      memberAdmission = null;
    }
    // The deadline is armed before retiring starts, and whichever comes first calls finishBack;
    // after finish, the other call returns early because isFinishing is true.
    backUi.postDelayed(backDeadline, BACK_WAIT_MS);
    // The completion is posted to the main looper before finishBack runs, and an error counts as
    // an unconfirmed exit.
    playback.retireForNavigation().whenComplete((ignored, error) ->
        backUi.post(() -> finishBack(error != null)));
  }

  private void finishBack(boolean incomplete) {
    // Skipped during a configuration change; the saved exit-requested flag lets the new instance
    // restart the exit.
    if (!backPending || isFinishing() || isDestroyed() || isChangingConfigurations()) return;
    backUi.removeCallbacks(backDeadline);
    // The unconfirmed-exit notice is shown only after a timeout or an error, and only while the
    // screen is visible.
    if (incomplete && visible) playback.showUnconfirmedExit();
    finish();
  }

  /**
   * Every finish path, including the controller's own finish callback, retires playback from this
   * host first.
   */
  @Override public void finish() {
    if (playback != null) playback.retireFromHost();
    super.finish();
  }

  @Override public void finishAfterTransition() {
    if (playback != null) playback.retireFromHost();
    super.finishAfterTransition();
  }
}
