/*
 * Runs a guest video player either inside a caller-supplied container (embedded) or as the host
 * activity's whole content (standalone), and guards every start attempt with a generation counter.
 * The public onCreate, onResume, onPause, onStop and onDestroy methods mirror activity lifecycle
 * calls. onCreate checks the intent extras and builds the views. begin closes the previous media
 * session, then waits on a single-thread executor for that session to drain and settle and
 * re-checks the session pair revision. It then hands off to member playback, runs an age check, or
 * mounts a new GuestIdentityMediaSession through mountMedia. The flags activating, unconfirmed,
 * playingReady and retryAvailable are shared by every path and drive updatePrimaryActions and
 * canNavigate.
 */
package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.ui.PlayerView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.playback.GuestIdentityMediaSession;
import com.drabedex.viewer.playback.HlsEpisodeWarmup;
import com.drabedex.viewer.playbackworkspace.GuestPlaybackFinalProgress;
import com.drabedex.viewer.playbackworkspace.GuestPlaybackWorkspace;
import com.drabedex.viewer.playbackworkspace.PlaybackListSheet;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.GuestIdentityRuntime;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.ui.ContentReportActivity;
import com.drabedex.viewer.ui.EpisodePlaybackEntry;
import com.drabedex.viewer.ui.GuestIdentityAgeController;
import com.drabedex.viewer.ui.GuestSignInSheet;
import com.drabedex.viewer.ui.NativeEmailLoginActivity;
import com.drabedex.viewer.ui.NativePlaybackActivity;
import com.drabedex.viewer.ui.RestrictedAppealActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Extends ContextWrapper around the host activity, so getResources, getSystemService,
 * startActivity and every view built with this resolve against the host.
 */
public final class GuestPlaybackController extends ContextWrapper {
    private final Activity host;
    private final ViewGroup container;
    private final Intent sourceIntent;
    private final Runnable closeAction;

    /**
     * A null container selects standalone mode. In that mode the host activity's content is
     * replaced, and the intent is used and changed in place.
     */
    public GuestPlaybackController(
            Activity host,
            ViewGroup container,
            Intent sourceIntent,
            Runnable closeAction) {
        super(host);
        // Host, intent and close action are required. Only the container may be null.
        if (host == null || sourceIntent == null || closeAction == null) {
            throw new IllegalArgumentException("Missing original Guest player host");
        }
        this.host = host;
        this.container = container;
        // Embedded mode works on a copy of the intent, so the removeExtra and putExtra calls made
        // later never change the caller's intent.
        this.sourceIntent = container == null ? sourceIntent : new Intent(sourceIntent);
        this.closeAction = closeAction;
    }

    private Window getWindow() {
        return host.getWindow();
    }

    private Intent getIntent() {
        return sourceIntent;
    }

    private boolean isFinishing() {
        return host.isFinishing();
    }

    /**
     * Also reports destroyed once onDestroy has set detached, so callbacks stop acting even while
     * an embedded host activity is still alive.
     */
    private boolean isDestroyed() {
        return detached || host.isDestroyed();
    }

    private void runOnUiThread(Runnable action) {
        host.runOnUiThread(action);
    }

    /**
     * Records the mounted view for root(). Embedded mode adds it to the container at full size
     * instead of replacing the activity content.
     */
    private void setContentView(View view) {
        ownedRoot = view;
        if (container == null) {
            host.setContentView(view);
        } else {
            container.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * leave runs before the close action, so media is closed and the generation bumped before the
     * host tears anything down.
     */
    public void finish() {
        leave();
        closeAction.run();
    }

    /**
     * Same teardown as finish, without running the close action.
     */
    public void retireFromHost() {
        leave();
    }

    public View root() {
        return ownedRoot;
    }

    public void useEpisodeSignIn(Consumer<String> signIn) {
        episodeSignIn = signIn;
    }

    String selectedEpisode() {
        return episode;
    }

    /**
     * Reads the from_zero extra and then consumes it, so only the first start can request a
     * restart from zero. A surviving recovery position suppresses the automatic start. Embedded
     * mode starts as a home preview, which skips the age check in begin.
     */
    public void startVisibleCard() {
        recoveryPosition = currentRecoveryPosition();
        boolean fromZero = getIntent().getBooleanExtra(
                "recommendation.from_zero", false);
        getIntent().removeExtra("recommendation.from_zero");
        if (recoveryPosition == null) {
            begin(false, null, container != null, fromZero);
        }
    }

    /**
     * Restarts only an embedded controller that has no live media but still holds a retired
     * session. It clears unconfirmed first because begin refuses non-forced starts while
     * unconfirmed is set.
     */
    public void resumeVisibleCard() {
        onResume();
        GuestIdentityMediaSession original = retiredMedia;
        if (container == null || media != null || original == null) {
            return;
        }
        unconfirmed = false;
        begin(false, null, true);
    }

    /**
     * Hiding captures a preview checkpoint and tells the media session. Showing first lets the
     * media session resume itself. Only if it cannot, or there is no media, does the controller
     * restart from the checkpoint, and only when the checkpoint still matches the current drama
     * and episode and no start is in flight.
     */
    void setHomeTabVisible(boolean shown) {
        if (container == null || homeTabVisible == shown) {
            return;
        }
        homeTabVisible = shown;
        if (!shown) {
            if (media != null) {
                homeTabPosition = media.captureHomePreviewPosition();
                media.setHomeTabVisible(false);
            }
            return;
        }
        // The checkpoint is taken and cleared, so each hide can lead to at most one restart from
        // it.
        GuestIdentityMediaSession.RecoveryPosition checkpoint = homeTabPosition;
        homeTabPosition = null;
        if (media != null && media.setHomeTabVisible(true)) {
            return;
        }
        if (checkpoint != null
                && checkpoint.belongsToCurrentView(drama, episode)
                && !activating) {
            unconfirmed = false;
            begin(false, null, true, false, null, checkpoint);
        }
    }

    /**
     * In embedded mode, replaces the login button's action so that a confirmed sign-in sheet opens
     * NativeEmailLoginActivity.
     */
    public void useOriginalNativeLoginEntry() {
        if (container == null || loginButton == null) {
            return;
        }
        loginButton.setOnClickListener(v -> showSignIn(() ->
                host.startActivity(new Intent(host, NativeEmailLoginActivity.class))));
    }

    /**
     * Uses the live session, or the retired one if there is no live session. The future completes
     * after that session drains, then after its final progress, then after the shared
     * final-progress settlement. A failure in any stage propagates, because thenCompose skips
     * later stages on exceptional completion.
     */
    public java.util.concurrent.CompletableFuture<Void> originalRetirement() {
        GuestIdentityMediaSession old = media == null ? retiredMedia : media;
        if (old == null) {
            return GuestPlaybackFinalProgress.settled();
        }
        return old.drained()
                .thenCompose(ignored -> old.finalProgress())
                .thenCompose(ignored -> GuestPlaybackFinalProgress.settled());
    }

    /**
     * Only standalone mode marks itself exiting. When there is no media, or the media is
     * login-locked or allows a fresh start, the controller leaves at once. Standalone returns
     * retirement failures, while embedded mode swallows them through handle.
     */
    public java.util.concurrent.CompletableFuture<Void> retireForNavigation() {
        exiting = container == null;
        GuestIdentityMediaSession original = media;
        if (original == null
                || original.workspaceLoginRequired()
                || original.workspaceFreshAllowed()) {
            leave();
            return exiting
                    ? originalRetirement()
                    : originalRetirement().handle((ignored, failure) -> null);
        }
        // The leaving message appears only in standalone mode, while navigation preparation is
        // pending.
        if (exiting) {
            status.setText(resources.getString(R.string.ep11_playback_leaving));
            status.setVisibility(View.VISIBLE);
        }
        java.util.concurrent.CompletableFuture<Void> retired =
                new java.util.concurrent.CompletableFuture<>();
        // Preparation may finish on another thread, so the decision is posted to the UI thread.
        original.prepareForNavigation().whenComplete((ignored, unresolved) -> runOnUiThread(() -> {
            // If the controller was hidden or the session was replaced meanwhile, navigation is
            // refused with Pending instead of closing a session this call no longer owns.
            if (!visible || media != original || isFinishing() || isDestroyed()) {
                retired.completeExceptionally(new GuestIdentityRuntime.Pending());
                return;
            }
            // When preparation failed, the session gets a plain close. Otherwise it gets the
            // navigation-specific close.
            if (unresolved != null) {
                original.close();
            } else {
                original.closeForNavigation();
            }
            leave();
            // leave has already moved the session into retiredMedia, so the originalRetirement
            // call below awaits this same session.
            original.drained().whenComplete((ignoredDrain, drainFailure) -> {
                if (drainFailure != null) {
                    retired.completeExceptionally(drainFailure);
                    return;
                }
                originalRetirement().whenComplete((selection, failure) -> {
                    // A retirement failure takes precedence over a preparation failure. Only
                    // standalone callers see either one; embedded mode always completes normally
                    // after a successful drain.
                    Throwable cause = failure == null ? unresolved : failure;
                    if (exiting && cause != null) {
                        retired.completeExceptionally(cause);
                    } else {
                        retired.complete(null);
                    }
                });
            });
        }));
        return retired;
    }

    /**
     * Uses resources, so the toast follows the page language once onResume has loaded it.
     */
    public void showUnconfirmedExit() {
        Toast.makeText(host, resources.getString(
                R.string.ep11_playback_progress_unconfirmed), Toast.LENGTH_LONG).show();
    }
    /**
     * Starts as the context resources and is replaced in onResume by resources for the chosen page
     * language. Visible text is read from here.
     */
    private Resources resources;
    private Dialog guestSignInSheet;
    private AlertDialog actionsDialog;
    private PlayerView player;
    private TextView status;
    private Button startButton;
    private Button recoverButton;
    private Button loginButton;
    private Button help;
    private Button report;
    private Button moreActions;
    private GuestPlaybackWorkspace workspace;
    private GuestIdentityAgeController age;
    /**
     * media is the live session. retiredMedia keeps the last closed session so its drain and final
     * progress can be awaited and its fault message shown, until a newer session reports ready.
     */
    private GuestIdentityMediaSession media;
    private GuestIdentityMediaSession retiredMedia;
    /**
     * Passed to the next mounted session and then cleared. Any other path closes it through
     * discardOpeningWarmup.
     */
    private HlsEpisodeWarmup openingWarmup;
    /**
     * A single worker thread runs begin's blocking waits and the page-language reads in submission
     * order, off the UI thread.
     */
    private final ExecutorService presentation = Executors.newSingleThreadExecutor();
    private View ownedRoot;
    private String drama;
    private String episode;
    private String locale;
    private String market;
    private String releaseLanguage;
    /**
     * Incremented by begin, onResume, leave and media failures. Each async callback captures the
     * value and acts only while current() still matches it.
     */
    private volatile long generation;
    /**
     * Incremented on each resume and leave, so only the newest language load applies its texts.
     */
    private long presentationEpoch;
    private volatile boolean visible;
    /**
     * Volatile because the begin worker writes it. It is also saved and restored across instance
     * state.
     */
    private volatile boolean retirementConfirmed;
    /**
     * activating marks a start in flight, unconfirmed a start whose outcome is unknown,
     * playingReady a ready workspace, and retryAvailable a failed start that may be tried again.
     * Each change is followed by updatePrimaryActions.
     */
    private boolean activating;
    private boolean exiting;
    private boolean playingReady;
    private boolean retryAvailable;
    private boolean unconfirmed;
    /**
     * Set only by onDestroy. isDestroyed reads it.
     */
    private boolean detached;
    private boolean restarting;
    /**
     * Limits automatic standalone retries to one. The next first video frame or episode change
     * resets it.
     */
    private boolean restartAttempted;
    /**
     * Starts true. While it is false, new media sessions are told the home tab is hidden as soon
     * as they are created.
     */
    private boolean homeTabVisible = true;
    private Consumer<String> episodeSignIn;
    private String episodeLabel;
    /**
     * The position to resume from after a failed or interrupted playback. currentRecoveryPosition
     * drops it when it no longer fits the current view.
     */
    private GuestIdentityMediaSession.RecoveryPosition recoveryPosition;
    private GuestIdentityMediaSession.RecoveryPosition homeTabPosition;

    /**
     * Example: in standalone mode after a plain failure, activating, unconfirmed and playingReady
     * are false, nothing needs login and retryAvailable is true, so only start is shown. Embedded
     * mode ignores retryAvailable and shows start on any idle, unready state.
     */
    private void updatePrimaryActions() {
        if (startButton == null || recoverButton == null || loginButton == null) {
            return;
        }
        boolean loginNeeded = media != null && media.workspaceLoginRequired();
        boolean showStart;
        if (container == null) {
            showStart = !activating && !unconfirmed && !playingReady
                    && !loginNeeded && retryAvailable;
        } else {
            showStart = !activating && !unconfirmed && !playingReady
                    && !loginNeeded;
        }
        startButton.setVisibility(showStart ? View.VISIBLE : View.GONE);
        recoverButton.setVisibility(!activating && unconfirmed
                ? View.VISIBLE : View.GONE);
        // Standalone shows login only when the media session demands it. Embedded shows it
        // whenever playback is not ready.
        loginButton.setVisibility((container == null ? loginNeeded : !playingReady)
                ? View.VISIBLE : View.GONE);
        if (container == null) {
            status.setVisibility(playingReady ? View.GONE : View.VISIBLE);
        }
        startButton.setEnabled(!activating && !unconfirmed);
        recoverButton.setEnabled(!activating);
    }

    /**
     * Options and handlers are built as parallel lists, so a tapped index runs the matching
     * action. Speed appears only when the workspace is ready, and auto-next only in standalone
     * mode.
     */
    private void showMoreActions() {
        if (!visible || exiting || isFinishing() || isDestroyed()) {
            return;
        }
        if (actionsDialog != null && actionsDialog.isShowing()) {
            return;
        }

        // Any resume, leave or new start before the tap changes the generation, and the chosen
        // item then does nothing.
        final long originalGeneration = generation;
        ArrayList<String> options = new ArrayList<>();
        ArrayList<Runnable> handlers = new ArrayList<>();
        if (media != null && media.workspaceReady()) {
            options.add(resources.getString(R.string.native_playback_speed));
            handlers.add(() -> {
                if (media != null) {
                    media.workspaceSpeed();
                }
            });
        }
        if (container == null && workspace != null) {
            // The ON/OFF suffix shows the state at the time the dialog is built.
            options.add(resources.getString(R.string.native_playback_auto_next)
                    + (workspace.autoNextEnabled() ? " · ON" : " · OFF"));
            handlers.add(() -> workspace.toggleAutoNext());
        }
        // Login, help and report reuse the click handlers already wired on those buttons.
        options.add(resources.getString(R.string.guest_identity_login));
        handlers.add(() -> loginButton.performClick());
        options.add(resources.getString(R.string.media_fault_containment_help));
        handlers.add(() -> help.performClick());
        options.add(resources.getString(R.string.media_fault_containment_report));
        handlers.add(() -> report.performClick());

        actionsDialog = new AlertDialog.Builder(host)
                .setTitle(resources.getString(R.string.guest_playback_more_actions))
                .setItems(options.toArray(new String[0]), (dialog, index) -> {
                    if (!exiting && current(originalGeneration)
                            && index >= 0 && index < handlers.size()) {
                        handlers.get(index).run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        PlaybackListSheet.show(host, actionsDialog);
    }

    /**
     * The sheet's confirm action runs only if the generation is unchanged since the sheet opened,
     * and a sheet that is already showing is not opened twice.
     */
    private void showSignIn(Runnable action) {
        final long originalGeneration = generation;
        if (exiting || !current(originalGeneration)) {
            return;
        }
        if (guestSignInSheet != null && guestSignInSheet.isShowing()) {
            return;
        }
        // The episode label is only passed when an episode sign-in handler is set.
        guestSignInSheet = GuestSignInSheet.show(
                host, resources, episodeSignIn == null ? null : selectedEpisodeLabel(),
                () -> {
                    if (!exiting && current(originalGeneration)) {
                        action.run();
                    }
                });
    }

    /**
     * Prefers the label pushed by the workspace. Otherwise it builds one from the intent's number
     * and title for the current episode, and openEpisode clears the pushed label.
     */
    public String selectedEpisodeLabel() {
        return episodeLabel != null ? episodeLabel : EpisodePlaybackEntry.label(
                resources, EpisodePlaybackEntry.number(getIntent(), episode),
                EpisodePlaybackEntry.title(getIntent(), episode));
    }
    /**
     * Shows a member handoff message with only the start button left as retry. Its label becomes
     * login when the message is the sign-in-required one. The new click listener replaces the
     * start button's earlier one.
     */
    public void showMemberHandoffState(int message, Runnable retry) {
        this.status.setText(resources.getString(message));
        status.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.GONE);
        recoverButton.setVisibility(View.GONE);
        startButton.setVisibility(retry == null ? View.GONE : View.VISIBLE);
        if (retry != null) {
            startButton.setText(resources.getString(message
                            == R.string.native_playback_sign_in_required
                    ? R.string.guest_identity_login
                    : R.string.ep11_playback_playback_retry));
            startButton.setEnabled(true);
            startButton.setOnClickListener(v -> retry.run());
        }
    }
    /**
     * Host listeners. hostVideoFrame runs on each first video frame of a mounted session. Both are
     * cleared in onDestroy.
     */
    private Runnable hostVideoFrame;
    private Runnable hostWorkspaceReady;

    void whenHostVideoFrame(Runnable listener) {
        hostVideoFrame = listener;
    }

    /**
     * Publishes right after registration, so a listener added after the workspace became ready is
     * still called.
     */
    void whenHostWorkspaceReady(Runnable listener) {
        hostWorkspaceReady = listener;
        publishHostWorkspaceReady();
    }

    /**
     * Runs only while visible, idle, confirmed, alive, and with live media that reports it can
     * navigate.
     */
    private void publishHostWorkspaceReady() {
        if (hostWorkspaceReady != null && visible && !activating && !unconfirmed
                && !isFinishing() && !isDestroyed()
                && media != null && media.workspaceCanNavigate()) {
            hostWorkspaceReady.run();
        }
    }

    /**
     * Navigation is allowed while visible, idle and confirmed, and either there is no media or the
     * media is locked, allows a fresh start, or can navigate.
     */
    boolean canNavigate() {
        return visible && !exiting && !activating && !unconfirmed && (media == null
                || media.workspaceLoginRequired()
                || media.workspaceFreshAllowed()
                || media.workspaceCanNavigate());
    }

    /**
     * Returns whether the selection was taken. Embedded mode never takes it, and standalone mode
     * consumes any pending first-episode request.
     */
    private boolean chooseEpisode(String selected) {
        if (container != null) {
            return false;
        }
        getIntent().removeExtra("recommendation.first_episode");
        if (!visible || exiting || isFinishing() || isDestroyed()) {
            return false;
        }
        // A failed, restarting or still-starting playback is abandoned and the selected episode
        // restarts from the beginning. activating is cleared because begin returns early while it
        // is set.
        if (unconfirmed || restarting || !playingReady && (retryAvailable || activating)) {
            activating = false;
            openEpisode(selected, true);
            return true;
        }
        // Selecting the current episode, or selecting while navigation is blocked, is refused.
        if (!canNavigate() || selected.equals(episode)) {
            return false;
        }
        GuestIdentityMediaSession original = media;
        // Sessions that can be dropped freely are replaced at once, with the workspace's warmup
        // for the selected episode.
        if (original == null
                || original.workspaceLoginRequired()
                || original.workspaceFreshAllowed()) {
            discardOpeningWarmup();
            openingWarmup = workspace.takeNextWarmup(selected);
            openEpisode(selected);
            return true;
        }
        long originalGeneration = generation;
        // Blocks other starts and hides the actions while the session prepares for navigation.
        activating = true;
        updatePrimaryActions();
        original.prepareForNavigation().whenComplete((ignored, unresolved) ->
                status.post(() -> {
                    // The result is ignored if the controller moved on or the session was replaced
                    // meanwhile.
                    if (!current(originalGeneration) || media != original) {
                        return;
                    }
                    activating = false;
                    if (unresolved != null) {
                        original.close();
                        openEpisode(selected, true);
                    } else {
                        discardOpeningWarmup();
                        openingWarmup = workspace.takeNextWarmup(selected);
                        // The previous guest owner is passed only when the selection is the
                        // episode that follows the current one.
                        String previousOwner = workspace.isFollowingEpisode(selected)
                                ? original.playedGuestOwner()
                                : null;
                        original.closeForNavigation();
                        openEpisode(selected, false, previousOwner);
                    }
                }));
        return true;
    }

    private void openEpisode(String selected) {
        openEpisode(selected, false);
    }

    private void openEpisode(String selected, boolean fromBeginning) {
        openEpisode(selected, fromBeginning, null);
    }

    /**
     * Resets the recovery position and pushed label, and writes the episode into the intent for
     * later reads. restartAttempted is reset so the new episode gets its own single automatic
     * retry.
     */
    private void openEpisode(String selected, boolean fromBeginning, String previousOwner) {
        recoveryPosition = null;
        episode = selected;
        episodeLabel = null;
        getIntent().putExtra("episode", selected);
        if (standaloneSubtitle != null) {
            standaloneSubtitle.setText(selectedEpisodeLabel());
        }
        workspace.selected(selected);
        restartAttempted = false;
        if (fromBeginning) {
            restartSelectedEpisode();
        } else {
            begin(false, null, false, false, previousOwner);
        }
    }

    /**
     * A loop restart makes begin's standaloneReset true in standalone mode and marks the retry as
     * spent.
     */
    private void restartSelectedEpisode() {
        restartAttempted = true;
        unconfirmed = false;
        begin(false, null, false, true);
    }

    /**
     * Embedded recovery forces a fresh start. Standalone recovery retries from the current
     * recovery position.
     */
    private void recoverStandalonePlayback() {
        if (container != null) {
            begin(true);
        } else {
            retryStandalonePlayback();
        }
    }

    /**
     * The recovery position becomes begin's explicit position. restartAttempted stops the failure
     * handler from retrying again.
     */
    private void retryStandalonePlayback() {
        recoveryPosition = currentRecoveryPosition();
        unconfirmed = false;
        restartAttempted = true;
        begin(false, null, false, false, null, recoveryPosition);
    }

    /**
     * Keeps a null position as null. A checkpoint is kept only if it belongs to the current drama
     * and episode and any live media has not rejected it; otherwise the result is null.
     */
    private GuestIdentityMediaSession.RecoveryPosition currentRecoveryPosition() {
        GuestIdentityMediaSession.RecoveryPosition checkpoint = recoveryPosition;
        return checkpoint == null
                || checkpoint.belongsToCurrentView(drama, episode)
                        && (media == null || !media.rejectedRecoveryPosition(checkpoint))
                ? checkpoint : null;
    }

    /**
     * Offered to the workspace only while visible, not exiting and alive. Otherwise the result is
     * null.
     */
    private GuestIdentityMediaSession.RecoveryPosition retainedRecoveryPosition() {
        return visible && !exiting && !isFinishing() && !isDestroyed()
                ? currentRecoveryPosition()
                : null;
    }

    private void discardOpeningWarmup() {
        if (openingWarmup != null) {
            openingWarmup.close();
        }
        openingWarmup = null;
    }
    private LinearLayout standaloneTopBar;
    private LinearLayout standaloneRightRail;
    private ScrollView standaloneBottomBar;
    private TextView standaloneTitle;
    private TextView standaloneSubtitle;
    private ImageButton standaloneBack;
    private ImageButton standaloneMore;
    /**
     * A font scale change stores the new scale. A style change resets the subtitle view to the
     * user default style. Both then resize the subtitles.
     */
    private final CaptioningManager.CaptioningChangeListener captionChanges =
            new CaptioningManager.CaptioningChangeListener() {
                @Override
                public void onFontScaleChanged(float scale) {
                    captionScale = scale;
                    syncSubtitleSafety();
                }

                @Override
                public void onUserStyleChanged(CaptioningManager.CaptionStyle style) {
                    if (player != null && player.getSubtitleView() != null) {
                        player.getSubtitleView().setUserDefaultStyle();
                    }
                    syncSubtitleSafety();
                }
            };
    private CaptioningManager captions;
    /**
     * Stays 1 until the captioning service is read in onCreate.
     */
    private float captionScale = 1f;
    private boolean englishSubtitleActive;
    /**
     * -1 until the first sizing. Each later call hands the previous size back to the sizer.
     */
    private float subtitleTextPx = -1f;
    private PlaybackPoster poster;
    private RecommendationPresentation.Embedded embeddedPresentation;

    public void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        drama = getIntent().getStringExtra("drama");
        episode = getIntent().getStringExtra("episode");
        locale = getIntent().getStringExtra("locale");
        market = getIntent().getStringExtra("market");
        releaseLanguage = getIntent().getStringExtra("release_language");
        // A restored state overrides the intent's episode and restores the unconfirmed and
        // retirement flags.
        if (savedInstanceState != null) {
            episode = savedInstanceState.getString("selected_episode", episode);
            unconfirmed = savedInstanceState.getBoolean("unconfirmed", false);
            retirementConfirmed = savedInstanceState.getBoolean(
                    "guest_retirement_confirmed", false);
        }
        // Drama and episode must be 1 to 48 letters, digits, underscores or hyphens, market must
        // be two capital letters, and locale must be one of four values. For example, market "us"
        // fails, and finish then runs leave and the close action.
        if (drama == null || !drama.matches("[A-Za-z0-9_-]{1,48}")
                || episode == null || !episode.matches("[A-Za-z0-9_-]{1,48}")
                || market == null || !market.matches("[A-Z]{2}")
                || !Arrays.asList("en-US", "zh-CN", "es", "pt-BR").contains(locale)) {
            finish();
            return;
        }
        // Writes the possibly restored episode back, so later intent reads see it.
        getIntent().putExtra("episode", episode);
        resources = getResources();
        help = new Button(this);
        help.setText(resources.getString(R.string.media_fault_containment_help));
        report = new Button(this);
        report.setText(resources.getString(R.string.media_fault_containment_report));
        help.setOnClickListener(v -> {
            if (visible) {
                startActivity(new Intent(this, RestrictedAppealActivity.class));
            }
        });
        report.setOnClickListener(v -> {
            if (visible) {
                // The report gets an empty session ID when no media is live.
                ContentReportActivity.open(host, drama, episode,
                        media == null ? "" : media.originalPlaybackSessionID(),
                        getIntent().getStringExtra("drama_title"),
                        selectedEpisodeLabel());
            }
        });
        // The service may be absent, in which case captionScale stays 1 and no listener is added.
        captions = (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
        if (captions != null) {
            captionScale = captions.getFontScale();
            captions.addCaptioningChangeListener(captionChanges);
        }
        if (container != null) {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            player = new PlayerView(this);
            // Resize mode 4 zooms the video to fill the view, cropping as needed.
            player.setResizeMode(4);
            player.setUseController(false);
            // -1 is MATCH_PARENT. With height 0 and weight 1, the player and the scrolling
            // controls split the height equally.
            root.addView(player, new LinearLayout.LayoutParams(-1, 0, 1f));
            ScrollView scroller = new ScrollView(this);
            LinearLayout controls = new LinearLayout(this);
            controls.setOrientation(LinearLayout.VERTICAL);
            scroller.addView(controls);
            root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1f));
            status = new TextView(this);
            status.setText(R.string.guest_identity_free);
            controls.addView(status);
            Button begin = new Button(this);
            startButton = begin;
            begin.setEnabled(!unconfirmed);
            begin.setText(R.string.playback_workspace_start);
            controls.addView(begin);
            Button recover = new Button(this);
            recoverButton = recover;
                    recover.setText(word("Resume original playback",
                            "恢复原播放", "Reanudar la reproducción original",
                            "Retomar a reprodução original"));
            controls.addView(recover);
            Button signin = loginButton = new Button(this);
            signin.setText(R.string.guest_identity_login);
            controls.addView(signin);
            // Start tries a normal start. Recover forces a fresh start, which begin allows even
            // while unconfirmed.
            begin.setOnClickListener(v -> begin(false));
            recover.setOnClickListener(v -> begin(true));
            signin.setOnClickListener(v -> showSignIn(this::login));
            moreActions = new Button(this);
            moreActions.setAllCaps(false);
            moreActions.setText(resources.getString(
                    R.string.guest_playback_more_actions));
            controls.addView(moreActions);
            moreActions.setOnClickListener(v -> showMoreActions());
            updatePrimaryActions();
            // The workspace reads visibility, live media and navigation permission through
            // callbacks. Its episode choices go to chooseEpisode, which always refuses in embedded
            // mode.
            workspace = new GuestPlaybackWorkspace(host, drama, episode,
                    market, locale,
                    () -> visible && !isFinishing() && !isDestroyed(),
                    () -> media,
                    this::canNavigate,
                    this::chooseEpisode,
                    null,
                    releaseLanguage);
            controls.addView(workspace.view());
            // Removing and re-adding the more-actions button moves it below the workspace view.
            controls.removeView(moreActions);
            controls.addView(moreActions);
            embeddedPresentation = new RecommendationPresentation.Embedded(
                    this, root, player, scroller, status);
            setContentView(root);
        } else {
            // Standalone mode inflates the full player layout and wires the workspace to its
            // views.
            FrameLayout stage = (FrameLayout) host.getLayoutInflater()
                    .inflate(R.layout.activity_native_playback, null, false);
            player = stage.findViewById(R.id.native_playback_video);
            poster = new PlaybackPoster(stage.findViewById(
                    R.id.native_playback_poster));
            status = stage.findViewById(R.id.native_playback_status);
            status.setText(R.string.native_playback_loading);
            startButton = stage.findViewById(R.id.native_playback_authorize);
            startButton.setEnabled(!unconfirmed);
            startButton.setText(R.string.playback_workspace_start);
            // The standalone start button retries from the current recovery position.
            startButton.setOnClickListener(v -> retryStandalonePlayback());
            recoverButton = stage.findViewById(R.id.native_playback_recover);
            recoverButton.setText(word("Resume original playback", "恢复原播放",
                    "Reanudar la reproducción original",
                    "Retomar a reprodução original"));
            recoverButton.setOnClickListener(v -> recoverStandalonePlayback());
            loginButton = stage.findViewById(R.id.native_playback_login);
            loginButton.setText(R.string.guest_identity_login);
            loginButton.setOnClickListener(v -> showSignIn(this::login));
            standaloneTopBar = stage.findViewById(R.id.native_playback_top);
            standaloneBack = stage.findViewById(R.id.native_playback_back);
            standaloneBack.setContentDescription(
                    resources.getString(R.string.native_playback_back));
            // Back is routed through the host activity's back handling.
            standaloneBack.setOnClickListener(v -> host.onBackPressed());
            standaloneTitle = stage.findViewById(R.id.native_playback_title);
            String dramaTitle = getIntent().getStringExtra("drama_title");
            // Falls back to the app name when the drama title is missing or blank.
            standaloneTitle.setText(dramaTitle == null || dramaTitle.trim().isEmpty()
                    ? getString(R.string.app_name) : dramaTitle);
            standaloneSubtitle = stage.findViewById(R.id.native_playback_episode);
            standaloneSubtitle.setText(selectedEpisodeLabel());
            standaloneMore = stage.findViewById(R.id.native_playback_settings);
            standaloneMore.setContentDescription(resources.getString(
                    R.string.guest_playback_more_actions));
            standaloneMore.setOnClickListener(v -> showMoreActions());
            standaloneRightRail = stage.findViewById(R.id.native_playback_rail);
            standaloneBottomBar = stage.findViewById(R.id.native_playback_controls);
            LinearLayout controlsContent = stage.findViewById(
                    R.id.native_playback_controls_content);
            Button standaloneEpisodes = stage.findViewById(R.id.native_playback_episodes);
            Button standaloneTracks = stage.findViewById(R.id.native_playback_tracks);
            Button standaloneQuality = stage.findViewById(R.id.native_playback_quality);
            Button standaloneSubtitles = stage.findViewById(R.id.native_playback_subtitles);
            View gestureLayer = stage.findViewById(R.id.native_playback_gesture_layer);
            StandalonePlaybackStage.styleRailIcons(this, standaloneEpisodes,
                    standaloneTracks, standaloneSubtitles, standaloneQuality);
            GuestPlaybackWorkspace.StandaloneViews views =
                    new GuestPlaybackWorkspace.StandaloneViews(
                    stage,
                    gestureLayer,
                    status,
                    stage.findViewById(R.id.native_playback_time),
                    stage.findViewById(R.id.native_playback_progress),
                    stage.findViewById(R.id.native_playback_pause),
                    standaloneEpisodes,
                    standaloneTracks,
                    standaloneSubtitles,
                    standaloneQuality,
                    stage.findViewById(R.id.native_playback_next));
            workspace = new GuestPlaybackWorkspace(
                    host, drama, episode, market, locale,
                    () -> visible && !isFinishing() && !isDestroyed(),
                    () -> media,
                    this::canNavigate,
                    this::chooseEpisode, views, releaseLanguage);
            // The workspace can query the retained position, replay the last episode as a loop
            // restart, and push subtitle labels, which selectedEpisodeLabel then prefers.
            workspace.onRetainedRecoveryPosition(
                    this::retainedRecoveryPosition);
            workspace.onReplayLastEpisode(
                    () -> begin(false, null, false, true));
            workspace.onEpisodeSubtitle(label -> {
                episodeLabel = label;
                if (standaloneSubtitle != null) {
                    standaloneSubtitle.setText(label);
                }
            });
            // A tap toggles playback, and a swipe asks the workspace to change episode.
            gestureLayer.setOnClickListener(v -> workspace.togglePlayback());
            EpisodeSwipe.install(gestureLayer, workspace::swipeEpisode);
            // Subtitle sizing is passed in as the layout callback, so bar changes resize
            // subtitles.
            StandalonePlaybackStage.installResponsiveLayout(
                    this, stage, player, standaloneTopBar,
                    standaloneBottomBar, controlsContent, standaloneRightRail,
                    this::syncSubtitleSafety);
            updatePrimaryActions();
            setContentView(stage);
        }
    }
    // Keeps subtitles clear of the overlay bars, sized for caption scale and English tracks.
    private void syncSubtitleSafety() {
        // Skips sizing before the player exists or after teardown. The returned size is kept for
        // the next call.
        if (player == null || isDestroyed()) {
            return;
        }
        subtitleTextPx = PlaybackSubtitleSizer.apply(player, standaloneTopBar,
                standaloneBottomBar, standaloneRightRail, captionScale,
                englishSubtitleActive, container != null, subtitleTextPx);
    }

    /**
     * Chooses by the primary locale's language and falls back to English. It reads the context
     * resources, not the page-language resources.
     */
    private String word(String en, String zh, String es, String pt) {
        String language = getResources().getConfiguration().getLocales().get(0)
                .getLanguage();
        return "zh".equals(language) ? zh : "es".equals(language) ? es
                : "pt".equals(language) ? pt : en;
    }

    /**
     * Example: begin captures generation 7, then onPause bumps it to 8 through leave. The worker's
     * callback sees 7 ≠ 8 and drops its result.
     */
    private boolean current(long value) {
        return visible && value == generation && !isFinishing() && !isDestroyed();
    }

    /**
     * Each shorter overload fills the remaining arguments with false or null.
     */
    private void begin(boolean forceFresh) {
        begin(forceFresh, null);
    }

    private void begin(boolean forceFresh, String explicitPlaybackSession) {
        begin(forceFresh, explicitPlaybackSession, false, false);
    }

    private void begin(
            boolean forceFresh,
            String explicitPlaybackSession,
            boolean automaticHomePreview) {
        begin(forceFresh, explicitPlaybackSession, automaticHomePreview, false);
    }

    private void begin(
            boolean forceFresh,
            String explicitPlaybackSession,
            boolean automaticHomePreview,
            boolean loopRestart) {
        begin(forceFresh, explicitPlaybackSession, automaticHomePreview, loopRestart, null);
    }

    private void begin(
            boolean forceFresh,
            String explicitPlaybackSession,
            boolean automaticHomePreview,
            boolean loopRestart,
            String originalOwner) {
        begin(forceFresh, explicitPlaybackSession, automaticHomePreview, loopRestart,
                originalOwner, null);
    }

    private void begin(
            boolean forceFresh,
            String explicitPlaybackSession,
            boolean automaticHomePreview,
            boolean loopRestart,
            String originalOwner,
            GuestIdentityMediaSession.RecoveryPosition explicitPosition) {
        // Refuses while hidden, exiting or already starting. While unconfirmed, only a forced
        // fresh start may proceed.
        if (!visible || exiting || activating
                || unconfirmed && !forceFresh) {
            return;
        }
        // The poster covers the player until the first video frame clears it.
        if (poster != null) {
            poster.show(drama, market, locale);
        }
        restarting = loopRestart;
        // Standalone restarts settle the replaced playback before a new start.
        boolean standaloneReset = container == null && (loopRestart
                || explicitPosition != null
                || restartAttempted && !forceFresh
                        && explicitPlaybackSession == null);
        // The previous session, live or retired, is closed but kept as retiredMedia, so the worker
        // can await it and failures can fall back to its episode.
        GuestIdentityMediaSession oldMedia = media == null ? retiredMedia : media;
        if (oldMedia != null) {
            oldMedia.close();
        }
        media = null;
        retiredMedia = oldMedia;
        // Snapshot of the session pair revision. Any change seen later aborts with Pending and
        // ends in the unconfirmed state.
        long pairRevision = SessionPairChanges.revision();
        // The new generation invalidates callbacks from every earlier attempt.
        long gen = ++generation;
        activating = true;
        playingReady = false;
        retryAvailable = false;
        updatePrimaryActions();
        if (age != null) {
            age.close();
        }
        status.setText(R.string.native_playback_loading);
        if (embeddedPresentation != null) {
            embeddedPresentation.loading();
        }
        // The blocking waits run on the presentation thread, and results return to the UI thread.
        presentation.execute(() -> {
            boolean ordinaryPresent;
            try {
                CompletableFuture<Void> pendingMedia =
                        GuestIdentityMediaSession.closingMediaDrained();
                if (oldMedia != null) {
                    pendingMedia = CompletableFuture.allOf(oldMedia.drained(), pendingMedia);
                }
                // Waits up to 6 seconds for the old session and all closing media to drain. A
                // timeout throws and lands in the catch below.
                pendingMedia.get(6, TimeUnit.SECONDS);
                if (pairRevision != SessionPairChanges.revision()) {
                    throw new GuestIdentityRuntime.Pending();
                }
                // A stored owner pair means member playback takes over, and the guest path is
                // skipped.
                ordinaryPresent = new AndroidSessionStore(this)
                                .ownerPairStore().read() != null;
                if (pairRevision != SessionPairChanges.revision()) {
                    throw new GuestIdentityRuntime.Pending();
                }
                if (!ordinaryPresent) {
                    // A deferred completion must finish its final progress: a failure there aborts
                    // the start. A non-deferred failure is ignored.
                    if (oldMedia != null && oldMedia.completionDeferred()) {
                        oldMedia.finalProgress().get();
                    } else if (oldMedia != null) {
                        try {
                            oldMedia.finalProgress().get();
                        } catch (ExecutionException ignored) {
                            // A failed final progress of non-deferred media does not block this start.
                        }
                    }
                    try {
                        GuestPlaybackFinalProgress.settled().get();
                    } catch (ExecutionException ignored) {
                        // Only settlement is awaited here; its failure does not block this start.
                    }
                }
                if (pairRevision != SessionPairChanges.revision()) {
                    throw new GuestIdentityRuntime.Pending();
                }
                // Standalone resets reconcile the replaced playback, using the prior episode or,
                // if that is empty, the current one.
                if (!ordinaryPresent && standaloneReset) {
                    try (GuestIdentityRuntime original = new GuestIdentityRuntime(
                            host, () -> current(gen)
                                    && pairRevision == SessionPairChanges.revision())) {
                        String priorEpisode = oldMedia == null ? "" : oldMedia.originalEpisodeID();
                        original.reconcilePlaybackForRestart(
                                priorEpisode.isEmpty() ? episode : priorEpisode,
                                oldMedia == null ? "" : oldMedia.originalPlaybackSessionID());
                    }
                }
                if (forceFresh && !ordinaryPresent) {
                    // A confirmed or recovered retirement frees the guest for a manual start.
                    try (GuestIdentityRuntime original = new GuestIdentityRuntime(
                            host, () -> current(gen)
                                    && pairRevision == SessionPairChanges.revision())) {
                        // The flag is set before posting to the UI, so a lifecycle interruption
                        // still saves it. The attempt then ends idle with retry available and no
                        // media mounted.
                        if (retirementConfirmed
                                || original.recoverExpiredPlaybackRetirement(episode)) {
                            retirementConfirmed = true;
                            original.recoverAdmissionExplicit(locale);
                            runOnUiThread(() -> {
                                if (!current(gen)
                                        || pairRevision != SessionPairChanges.revision()) {
                                    return;
                                }
                                retiredMedia = null;
                                retirementConfirmed = false;
                                activating = false;
                                unconfirmed = false;
                                retryAvailable = true;
                                status.setText(R.string.guest_identity_free);
                                updatePrimaryActions();
                                if (embeddedPresentation != null) {
                                    embeddedPresentation.failure();
                                }
                            });
                            // Ends the worker task without mounting media. The user must start
                            // again.
                            return;
                        }
                    }
                }
            } catch (Exception failure) {
                runOnUiThread(() -> {
                    if (!current(gen)) {
                        return;
                    }
                    discardOpeningWarmup();
                    // Embedded playback falls back to the episode of the replaced media.
                    if (container != null && oldMedia != null
                            && !oldMedia.originalEpisodeID().isEmpty()) {
                        episode = oldMedia.originalEpisodeID();
                        getIntent().putExtra("episode", episode);
                        workspace.selected(episode);
                    }
                    // Marks the outcome unknown, so only a forced fresh start or the recover
                    // button can proceed.
                    activating = false;
                    playingReady = false;
                    unconfirmed = true;
                    retryAvailable = true;
                    updatePrimaryActions();
                    status.setText(R.string.guest_identity_unknown);
                    if (embeddedPresentation != null) {
                        embeddedPresentation.failure();
                    }
                });
                return;
            }
            runOnUiThread(() -> {
                if (!current(gen)
                        || pairRevision != SessionPairChanges.revision()) {
                    return;
                }
                // With a member present, standalone mode opens NativePlaybackActivity, and both
                // modes then finish this controller.
                if (ordinaryPresent) {
                    activating = false;
                    if (container == null) {
                        NativePlaybackActivity.open(host, drama, episode, market,
                                        locale,
                                        getIntent().getStringExtra("drama_title"),
                                        EpisodePlaybackEntry.number(getIntent(),
                                                episode),
                                        EpisodePlaybackEntry.title(getIntent(),
                                                episode));
                    }
                    finish();
                    return;
                }
                // Home previews and handed-over owners skip the age check.
                if (automaticHomePreview || originalOwner != null) {
                    mountMedia(gen, pairRevision, forceFresh,
                            explicitPlaybackSession, loopRestart, originalOwner,
                            explicitPosition);
                    return;
                }
                age = new GuestIdentityAgeController(host,
                        () -> current(gen)
                                && pairRevision == SessionPairChanges.revision());
                age.check(admitted -> {
                    if (!current(gen) || pairRevision
                            != SessionPairChanges.revision()) {
                        return;
                    }
                    // A refused age check leaves the controller idle with retry available.
                    if (!admitted) {
                        discardOpeningWarmup();
                        activating = false;
                        retryAvailable = true;
                        updatePrimaryActions();
                        status.setText(R.string.guest_identity_unavailable);
                        if (embeddedPresentation != null) {
                            embeddedPresentation.failure();
                        }
                        return;
                    }
                    age.close();
                    age = null;
                    mountMedia(gen, pairRevision, forceFresh,
                            explicitPlaybackSession, loopRestart, null,
                            explicitPosition);
                });
            });
        });
    }

    /**
     * Creates the session with a validity check and a failure callback. The home tab state,
     * warmup, bookmarks and listeners are attached before media.begin is called.
     */
    private void mountMedia(
            long gen,
            long pairRevision,
            boolean forceFresh,
            String explicitPlaybackSession,
            boolean loopRestart,
            String originalOwner,
            GuestIdentityMediaSession.RecoveryPosition explicitPosition) {
        unconfirmed = false;
        media = new GuestIdentityMediaSession(host, player, container != null,
                () -> current(gen)
                        && pairRevision == SessionPairChanges.revision(),
                () -> {
                    // Failure callback. It runs only while this attempt's generation is current.
                    if (!current(gen)) {
                        return;
                    }
                    boolean locked = media != null && media.workspaceLoginRequired();
                    String firstSelection = getIntent().getStringExtra(
                            "recommendation.first_episode");
                    if (firstSelection != null && media != null
                            && (media.bookmarkSourceChanged()
                                    || !firstSelection.equals(episode) && (locked
                                            || media.workspaceFreshAllowed()))) {
                        // The first requested episode is reopened from the beginning.
                        getIntent().removeExtra("recommendation.first_episode");
                        // Clearing activating lets begin run for the reopened first episode.
                        activating = false;
                        openEpisode(firstSelection, true);
                        return;
                    }
                    GuestIdentityMediaSession.RecoveryPosition interrupted =
                            media == null ? null : media.recoveryPosition();
                    // Login-locked media drops the position. A position reported by the media
                    // replaces the stored one, and a rejected one is dropped before the final
                    // check.
                    if (locked) {
                        recoveryPosition = null;
                    } else if (interrupted != null) {
                        recoveryPosition = interrupted;
                    } else if (media != null
                            && media.rejectedRecoveryPosition(recoveryPosition)) {
                        recoveryPosition = null;
                    }
                    recoveryPosition = currentRecoveryPosition();
                    String message = locked
                            ? resources.getString(R.string.ep11_playback_sign_in_to_unlock)
                            : media == null ? resources.getString(R.string.media_fault_containment_error)
                                   : media.faultMessage();
                    workspace.selected(episode);
                    activating = false;
                    playingReady = false;
                    // Example: a failure with no recovery position and no fresh start allowed
                    // gives unconfirmed true and retryAvailable false, so only the recover button
                    // remains.
                    unconfirmed = !locked && recoveryPosition == null
                            && (media == null || !media.workspaceFreshAllowed());
                    retryAvailable = !locked && !unconfirmed;
                    updatePrimaryActions();
                    // Bumping the generation makes any further callbacks from this failed session
                    // ignore themselves.
                    ++generation;
                    status.setText(message);
                    if (embeddedPresentation != null) {
                        embeddedPresentation.failure();
                    }
                    // Standalone mode retries automatically once. With a position, it does so only
                    // if the media can auto-recover. Without one, it does so only if nothing has
                    // rendered and a restart is possible.
                    if (container == null && !locked && !restartAttempted
                            && media != null && (recoveryPosition != null
                                    ? media.workspaceCanAutoRecover()
                                    : !media.workspaceHasRendered()
                                            && media.workspaceCanRestart())) {
                        retryStandalonePlayback();
                    }
                });
        if (!homeTabVisible) {
            media.setHomeTabVisible(false);
        }
        // Ownership of the warmup passes to the session. Clearing the field keeps
        // discardOpeningWarmup from closing it.
        media.openingWarmup(openingWarmup);
        if (container == null) {
            // The second argument is true while a first-episode request is still pending.
            media.bookmarkPosition(workspace::bookmark,
                    getIntent().getStringExtra(
                            "recommendation.first_episode") != null);
            media.onAdvanceAfterNaturalEnd(workspace::advanceAfterNaturalEnd);
        }
        openingWarmup = null;
        // The first video frame consumes the first-episode request and re-arms the automatic
        // retry. It clears the recovery position only when that is the same object this start
        // resumed from.
        media.whenVideoFrame(() -> {
            if (!current(gen)) {
                return;
            }
            getIntent().removeExtra("recommendation.first_episode");
            restartAttempted = false;
            if (recoveryPosition == explicitPosition) {
                recoveryPosition = null;
            }
            if (poster != null) {
                poster.clear();
            }
            if (hostVideoFrame != null) {
                hostVideoFrame.run();
            }
        });
        media.whenTracksChanged(tracks -> {
            if (!current(gen)) {
                return;
            }
            // English subtitles change the sizing, so the active tracks are checked on every
            // change.
            englishSubtitleActive = PlaybackSubtitleSizer.isEnglishTrackSelected(tracks);
            syncSubtitleSafety();
        });
        media.whenWorkspaceReady(() -> {
            if (!current(gen)) {
                return;
            }
            // A restore that completed leaves nothing to recover.
            if (media.workspaceRestoredComplete()) {
                recoveryPosition = null;
            }
            activating = false;
            playingReady = true;
            restarting = false;
            retryAvailable = false;
            // A ready session means the retired one no longer has to be awaited.
            retiredMedia = null;
            englishSubtitleActive = media != null
                    && PlaybackSubtitleSizer.isEnglishTrackSelected(
                            media.workspaceCurrentTracks());
            syncSubtitleSafety();
            updatePrimaryActions();
            if (embeddedPresentation != null) {
                embeddedPresentation.ready();
            }
            publishHostWorkspaceReady();
        });
        media.begin(drama, episode, locale, forceFresh, explicitPlaybackSession,
                loopRestart, originalOwner, explicitPosition, releaseLanguage);
    }

    /**
     * A start still in flight is saved as unconfirmed, so a recreated controller does not
     * auto-start without a forced or retried start.
     */
    public void onSaveInstanceState(Bundle state) {
        state.putString("selected_episode", episode);
        state.putBoolean("unconfirmed", unconfirmed || activating);
        state.putBoolean("guest_retirement_confirmed", retirementConfirmed);
    }

    /**
     * Clears the recovery position so a later start does not resume the pre-login playback. A
     * registered episode sign-in handler receives the episode label.
     */
    private void login() {
        if (!current(generation)) {
            return;
        }
        recoveryPosition = null;
        if (episodeSignIn != null) {
            episodeSignIn.accept(selectedEpisodeLabel());
        } else {
            startActivity(new Intent(this, NativeEmailLoginActivity.class));
        }
    }

    private void showRetirementRecovery() {
        // Standalone playback retries once when the last media's final progress failed.
        GuestIdentityMediaSession original = media == null ? retiredMedia : media;
        // The retry is skipped when a recovery position exists or the single retry is already
        // spent.
        if (container == null && recoveryPosition == null && !restartAttempted
                && original != null && original.finalProgress()
                        .isCompletedExceptionally()) {
            retryStandalonePlayback();
        }
    }

    /**
     * Marks the controller visible and bumps the generation, so work queued before the pause is
     * ignored.
     */
    public void onResume() {
        visible = true;
        ++generation;
        if (poster != null) {
            poster.show(drama, market, locale);
        }
        // A surviving position offers a retry with the fault message. A stale one shows
        // unavailable.
        if (recoveryPosition != null) {
            recoveryPosition = currentRecoveryPosition();
            if (recoveryPosition != null) {
                retryAvailable = true;
                GuestIdentityMediaSession original = media == null
                        ? retiredMedia : media;
                status.setText(original == null ? resources.getString(
                        R.string.media_fault_containment_error)
                        : original.faultMessage());
            } else {
                status.setText(R.string.native_playback_unavailable);
            }
        }
        updatePrimaryActions();
        if (workspace != null) {
            workspace.resume();
        }
        showRetirementRecovery();
        // A standalone start left unconfirmed, with no recovery position, is retried once
        // automatically.
        if (container == null && recoveryPosition == null && unconfirmed
                && !activating && !restartAttempted) {
            retryStandalonePlayback();
        }
        long shown = ++presentationEpoch;
        // Reading the language runs on the presentation thread, behind any begin work already
        // queued there.
        presentation.execute(() -> {
            PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(this);
            runOnUiThread(() -> {
                if (!visible || shown != presentationEpoch || isFinishing()
                        || isDestroyed()) {
                    return;
                }
                resources = PageUiLanguage.resources(this, choice);
                // The status is relabeled only while it still shows the free text from the context
                // resources.
                if (status.getText().toString().equals(
                        getResources().getString(R.string.guest_identity_free))) {
                    status.setText(resources.getString(container == null
                            ? R.string.native_playback_loading
                            : R.string.guest_identity_free));
                }
                if (embeddedPresentation != null) {
                    embeddedPresentation.words(resources);
                }
                startButton.setText(resources.getString(
                        R.string.playback_workspace_start));
                recoverButton.setText(resources.getString(container == null
                        ? R.string.native_playback_retry_current
                        : R.string.playback_workspace_recover));
                loginButton.setText(resources.getString(R.string.guest_identity_login));
                help.setText(resources.getString(R.string.media_fault_containment_help));
                report.setText(resources.getString(R.string.media_fault_containment_report));
                if (container == null) {
                    if (standaloneMore != null) {
                        standaloneMore.setContentDescription(
                                resources.getString(R.string.guest_playback_more_actions));
                    }
                    if (standaloneBack != null) {
                        standaloneBack.setContentDescription(
                                resources.getString(R.string.native_playback_back));
                    }
                } else {
                    moreActions.setText(resources.getString(
                            R.string.guest_playback_more_actions));
                }
            });
        });
    }

    /**
     * Dismisses dialogs and moves live media into retiredMedia after closing it. Bumping both
     * counters makes pending work drop itself. A second call finds no live media and only repeats
     * the resets.
     */
    private void leave() {
        if (poster != null) {
            poster.clear();
        }
        discardOpeningWarmup();
        if (actionsDialog != null) {
            actionsDialog.dismiss();
            actionsDialog = null;
        }
        if (guestSignInSheet != null) {
            guestSignInSheet.dismiss();
            guestSignInSheet = null;
        }
        if (media != null) {
            media.close();
            retiredMedia = media;
            media = null;
        }
        // After this, current() and canNavigate are false until onResume.
        visible = false;
        activating = false;
        playingReady = false;
        ++presentationEpoch;
        ++generation;
        if (workspace != null) {
            workspace.suspend();
        }
        if (age != null) {
            age.close();
            age = null;
        }
    }

    /**
     * Host listeners are dropped, and detached makes isDestroyed true, before anything else runs.
     * shutdown still runs queued tasks, but their UI callbacks fail the checks in current().
     */
    public void onDestroy() {
        hostWorkspaceReady = null;
        hostVideoFrame = null;
        detached = true;
        if (captions != null) {
            captions.removeCaptioningChangeListener(captionChanges);
        }
        leave();
        if (poster != null) {
            poster.close();
        }
        if (workspace != null) {
            workspace.close();
        }
        presentation.shutdown();
    }

    public void onPause() {
        // Dropping the checkpoint means a later setHomeTabVisible(true) will not restart from a
        // position taken before the pause.
        homeTabPosition = null;
        leave();
    }

    /**
     * Same teardown as onPause, but the home tab checkpoint is kept.
     */
    public void onStop() {
        leave();
    }
}
