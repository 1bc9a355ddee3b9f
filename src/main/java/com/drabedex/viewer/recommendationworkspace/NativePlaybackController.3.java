package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.TextView;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.data.ViewerPlaybackClient;
import com.drabedex.viewer.data.ViewerProgressClient;
import com.drabedex.viewer.mediafaultcontainment.MediaFaultContainment;
import com.drabedex.viewer.playback.HlsStartupWarmup;
import com.drabedex.viewer.playback.ProtectedMediaSource;
import com.drabedex.viewer.playback.ViewerPlaybackSeekController;
import com.drabedex.viewer.playback.ViewerPlaybackTrackState;
import com.drabedex.viewer.playback.ViewerProgressCoordinator;
import com.drabedex.viewer.playback.ViewerRewardCoordinator;
import com.drabedex.viewer.playback.ViewerRewardJournal;
import com.drabedex.viewer.playback.WidevinePlaybackCallback;
import com.drabedex.viewer.playbackoutput.PlaybackOutputClient;
import com.drabedex.viewer.playbackoutput.PlaybackOutputGuard;
import com.drabedex.viewer.playbackrisk.PlaybackRiskPanel;
import com.drabedex.viewer.playbackworkspace.PlaybackTelemetry;
import com.drabedex.viewer.security.SessionPairChanges;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class NativePlaybackController extends ContextWrapper {
  private static final long FINAL_RESPONSE_DEADLINE_MS = 4_000L;
  private static final long FINAL_POLL_MS = 20L;
  private static final String STATE_UNKNOWN = "unconfirmed";
  private static final String STATE_EPISODE = "selected_episode";
  private static final String STATE_COIN_PANEL = "coin_panel_open";
  private static final String STATE_COIN_STORE = "coin_store_return";
  private static final String STATE_UNLOCK_OPTIONS = "show_unlock_options_on_denial";
  private static final String STATE_PLAYBACK = "playback_view";
  private static final String LOG = "PlaybackRelease";
  /**
   * This is shared by every controller and has one thread and a queue of one. A third visit close
   * that arrives while one runs and one waits is rejected, and retire() drops it.
   */
  private static final ThreadPoolExecutor FINAL_SAVES =
      new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1));
  private String binding;
  private boolean busy;
  private volatile WidevinePlaybackCallback callback;
  private CaptioningManager captions;
  private volatile ViewerPlaybackClient client;
  private volatile boolean closing;
  private volatile View coinPanel;
  private boolean coinPanelBeforePause;
  private Format decodedVideo;
  private boolean detached;
  private AlertDialog dialog;
  private String episodeID;
  private volatile ViewerProgressCoordinator.FinalSave finalSave;
  private volatile ProtectedMediaSource.Grant grant;
  private volatile boolean hlsKeyConfirmed;
  private Runnable hostVideoFrame;
  private Runnable hostWorkspaceReady;
  private LockedUnlockSummary lockedUnlockSummary;
  private boolean manualQuality;
  private MediaFaultContainment mediaFault;
  private PlaybackOutputGuard outputGuard;
  private volatile PlaybackOutputClient outputNetwork;
  private AutoCloseable pairObservation;
  private Future<?> pending;
  private String pendingSavedQuality;
  private PlaybackTelemetry playbackTelemetry;
  private volatile ExoPlayer player;
  private long position;
  private PlaybackPoster poster;
  private volatile ViewerProgressCoordinator progressOwner;
  private volatile ViewerProgressClient progressReader;
  private PlaybackRecreationState recreationState;
  private boolean restartAttempted;
  private boolean restoreCoinAfterStore;
  private boolean restoreCoinPanel;
  private boolean restoreConfirmedOnResume;
  private ViewerRewardCoordinator.FirstPlayback rewardFirst;
  private boolean rewardFrameRendered;
  private volatile ViewerRewardJournal rewardPlaybackJournal;
  private boolean rewardPlaybackObserved;
  private String rewardPlaybackOwner;
  private String rewardPlaybackPBS;
  private PlaybackRiskPanel riskPanel;
  private ViewerPlayback.Session session;
  private boolean showUnlockOptionsOnDenial;
  private volatile HlsStartupWarmup startupWarmup;
  private TextView status;
  private boolean trackChoicePending;
  private volatile long trackRevision;
  private boolean unknown;
  private PlayerView video;
  private boolean videoProtected;
  private volatile boolean visible;
  private TextView watermark;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * There is one thread and at most two queued tasks. retire() clears this queue, so tasks still
   * waiting there never run.
   */
  private final ThreadPoolExecutor worker =
      new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2));
  private final AtomicLong generation = new AtomicLong();
  private final Object publicationLock = new Object();
  private final ExecutorService catalogWorker = Executors.newSingleThreadExecutor();
  private ViewerPlaybackSeekController seekControls = new ViewerPlaybackSeekController(this::captureSeekTarget);
  private boolean wantsPlay = true;
  private final ViewerPlaybackTrackState trackState = new ViewerPlaybackTrackState();
  private List<TrackGroup> preferenceGroups = new ArrayList<>();
  private List<Boolean> preferenceSupport = new ArrayList<>();
  private final List<CatalogEpisode> catalog = new ArrayList<>();
  private Integer nextAfter = 0;
  private final Activity host;
  private final Runnable closeAction;

  /** Waits for the previous final progress save to settle, failing if it stays unconfirmed. */
  public CompletableFuture<Void> originalRetirement() {
    // The final save is read once, so a save that replaces it after this call is never awaited
    // here.
    ViewerProgressCoordinator.FinalSave original = finalSave;
    return CompletableFuture.runAsync(() -> {
      // The deadline is fixed once, so the total wait is about 4,000 ms whatever the number of 20
      // ms polls, roughly 200 of them.
      long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(FINAL_RESPONSE_DEADLINE_MS);
      try {
        while (true) {
          if (original != null) {
            // The save is checked while holding its own monitor, so finished() and outcome() come
            // from one consistent state.
            synchronized (original) {
              if (original.finished()) {
                // A save that has finished but still reports UNKNOWN or PENDING counts as
                // unconfirmed and fails the future instead of settling it.
                if (original.outcome() == ViewerProgressCoordinator.FinalSave.Outcome.UNKNOWN
                    || original.outcome() == ViewerProgressCoordinator.FinalSave.Outcome.PENDING) {
                  throw new IllegalStateException("Original final progress is unconfirmed");
                }
                return;
              }
            }
          }
          // With no captured save, this waits only while the coordinator still reports a final
          // save pending.
          if (original == null && !ViewerProgressCoordinator.finalPending()) return;
          if (Thread.currentThread().isInterrupted() || System.nanoTime() >= deadline) {
            throw new IllegalStateException("Original final progress is pending");
          }
          Thread.sleep(FINAL_POLL_MS);
        }
      } catch (InterruptedException interrupted) {
        // The interrupt flag is set again before wrapping, so whoever runs this task can still see
        // the interruption.
        Thread.currentThread().interrupt();
        throw new CompletionException(interrupted);
      }
    });
  }

  public void onStop() {
    retire();
  }

  public void onDestroy() {
    hostWorkspaceReady = null;
    hostVideoFrame = null;
    detached = true;
    retire();
    if (poster != null) {
      poster.close();
    }
    if (captions != null) {
      captions.removeCaptioningChangeListener(captionChanges);
    }
    if (pairObservation != null) {
      try { pairObservation.close(); }
      catch (Exception ignored) { }
    }
    worker.shutdownNow();
    catalogWorker.shutdownNow();
  }

  public void finish() {
    retire();
    // Setting closing makes current() reject any late callback after the close action runs.
    closing = true;
    closeAction.run();
  }

  public void finishAfterTransition() {
    retire();
    closing = true;
    closeAction.run();
  }

  public void onSaveInstanceState(Bundle state) {
    state.putBoolean(STATE_UNKNOWN, unknown); state.putString(STATE_EPISODE, episodeID);
    // The panel is saved as open if it is showing now, is waiting to be restored, or was open
    // before a pause.
    state.putBoolean(STATE_COIN_PANEL, coinPanel != null || restoreCoinPanel || coinPanelBeforePause);
    state.putBoolean(STATE_COIN_STORE, restoreCoinAfterStore);
    state.putBoolean(STATE_UNLOCK_OPTIONS, showUnlockOptionsOnDenial);
    PlaybackRecreationState snapshot = captureRecreationState();
    // Once the player is gone there may be nothing to capture, so the last remembered snapshot is
    // saved instead. The playback bundle is left out only when both are null.
    if (snapshot == null) {
      snapshot = recreationState;
    }
    if (snapshot != null) {
      state.putBundle(STATE_PLAYBACK, snapshot.save());
    }
  }

  /**
   * Every retire or stop bumps generation, so async work started under an older epoch or
   * session-pair revision fails this check.
   */
  private boolean current(long epoch, long revision) {
    return visible && !closing && !isDestroyed() && generation.get() == epoch
        && SessionPairChanges.revision() == revision;
  }

  private void cancelNetwork() {
    ProtectedMediaSource.Grant g; WidevinePlaybackCallback c; ViewerPlaybackClient p;
    // References are copied under the lock and closed outside it, so no close() call runs while
    // publicationLock is held.
    ViewerProgressClient read; ViewerProgressCoordinator owner; synchronized (publicationLock) {
      g = grant; c = callback; p = client; read = progressReader; owner = progressOwner;
    }
    PlaybackOutputClient output = outputNetwork;
    if (output != null) output.close();
    if (g != null) g.close(); if (c != null) c.close();
    if (read != null) read.close(); if (owner != null) owner.close(); if (p != null) p.close();
  }

  private void retire() {
    if (poster != null) poster.clear();
    // The reward fields are copied first because releasePlayer(), later in this method, sets them
    // to null.
    ViewerRewardJournal visits = rewardPlaybackJournal;
    String visitPair = binding;
    String visitOwner = rewardPlaybackOwner;
    String visitPBS = rewardPlaybackPBS;
    if (visits != null && visitPair != null && visitOwner != null && visitPBS != null) {
      try {
        FINAL_SAVES.execute(() -> {
          try { visits.closeVisit(visitPair, visitOwner, visitPBS); }
          catch (Exception ignored) { }
        });
      } catch (RejectedExecutionException ignored) { }
    }
    captureFinal(false); visible = false;
    dismissEpisodeDialog();
    restoreConfirmedOnResume = false;
    // The epoch is bumped before network and pending work are cancelled, so their late callbacks
    // already fail current().
    generation.incrementAndGet(); retireCatalog();
    retireCoin(); cancelNetwork(); if (pending != null) pending.cancel(true);
    // clear() and purge() drop queued tasks that cancelling the running one does not reach.
    pending = null; worker.getQueue().clear(); worker.purge(); releasePlayer(); busy = false;
    lockedUnlockSummary = null;
    session = null; binding = null; catalog.clear(); nextAfter = 0;
    if (status != null) render(unknown ? R.string.native_playback_unknown : R.string.native_playback_grant_required);
  }

  private void releasePlayer() {
    if (outputGuard != null) { outputGuard.close(); outputGuard = null; }
    if (riskPanel != null) { riskPanel.close(); riskPanel = null; }
    ui.removeCallbacks(tick); ui.removeCallbacks(heartbeat);
    if (dialog != null) { dialog.dismiss(); dialog = null; }
    seekControls.cancel(); if (startupWarmup != null) { startupWarmup.close(); startupWarmup = null; }
    if (player != null) {
      if (BuildConfig.DEBUG) Log.i(LOG, "Releasing player", new Throwable("release caller"));
      // The position is kept between 0 and 4,294,967,295 ms, the unsigned 32-bit maximum. The
      // media-fault position is used when one exists.
      position = Math.max(0, Math.min(4_294_967_295L,
          mediaFault == null ? player.getCurrentPosition() : mediaFault.currentPositionMs()));
      // The media fault is closed only after its position has been read. The later check closes
      // one that exists without a player.
      if (mediaFault != null) { mediaFault.close(); mediaFault = null; }
      player.pause(); video.setPlayer(null); player.release(); player = null;
    }
    if (mediaFault != null) { mediaFault.close(); mediaFault = null; }
    playbackTelemetry = null; manualQuality = false; decodedVideo = null;
    // Bumping trackRevision makes stale track-selection work tell it belongs to a released player.
    pendingSavedQuality = null; trackState.retire(); trackChoicePending = false; trackRevision++;
    preferenceGroups.clear(); preferenceSupport.clear(); grant = null; callback = null; hlsKeyConfirmed = false;
    rewardFirst = null; rewardPlaybackObserved = false; rewardFrameRendered = false;
    rewardPlaybackJournal = null; rewardPlaybackOwner = null; rewardPlaybackPBS = null;
    videoProtected = false;
    if (video != null) video.setKeepScreenOn(false); if (watermark != null) watermark.setText("");
  }

  private void stopped(int message, boolean unconfirmed) {
    PlaybackRecreationState interrupted = null;
    if (player != null && playbackTelemetry != null && session != null) {
      // A resume point is kept only for an unconfirmed stop after a first frame was rendered and
      // while output is allowed.
      if (unconfirmed && playbackTelemetry.firstFrameMs() >= 0 && outputGuard != null
          && outputGuard.allowed()) {
        // A media-fault checkpoint takes priority. The live position is used only while the grant
        // is active and playback has not ended.
        MediaFaultContainment.InterruptedView checkpoint = mediaFault == null
            ? null : mediaFault.checkpoint();
        if (checkpoint != null) {
          interrupted = capturePlaybackPosition(checkpoint.positionMs, wantsPlay);
        } else if (grant != null && grant.active()
            && player.getPlaybackState() != Player.STATE_ENDED) {
          interrupted = capturePlaybackPosition(player.getCurrentPosition(), wantsPlay);
        }
        if (interrupted != null) {
          recreationState = interrupted;
          rememberPosition(interrupted.positionMs);
        }
      }
      // The heartbeat is sent here because the player and telemetry are released a few steps
      // later.
      observePlayback("video_heartbeat", playbackTelemetry.errorStage());
    }
    if (BuildConfig.DEBUG) {
      Log.i(LOG, "stop reason=" + host.getResources().getResourceEntryName(message)
          + " unconfirmed=" + unconfirmed
          + " checkpoint_ms=" + (interrupted == null ? -1L : interrupted.positionMs));
    }
    generation.incrementAndGet(); retireCatalog(); cancelNetwork(); releasePlayer(); busy = false;
    // Once unknown is set it stays set, even after a confirmed stop.
    unknown = unknown || unconfirmed; render(message);
    // Recovery is offered at most once, and only while the screen is visible and not closing.
    if (interrupted != null
        && !restartAttempted
        && visible
        && !closing) {
      schedulePlaybackRecovery();
    }
  }

  private void begin(boolean explicitRecovery, boolean newSession) {
    begin(explicitRecovery, newSession, false);
  }
}
