package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import com.drabedex.viewer.R;
import com.drabedex.viewer.ads.AdMobRewardPresenter;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.playback.ProtectedMediaSource;
import com.drabedex.viewer.playback.TestClearPlayback;
import com.drabedex.viewer.playback.ViewerCoinUnlockCoordinator;
import com.drabedex.viewer.playback.ViewerPlaybackJournal;
import com.drabedex.viewer.playback.ViewerPlaybackSeekController;
import com.drabedex.viewer.playback.ViewerPlaybackTrackState;
import com.drabedex.viewer.playback.ViewerProgressCoordinator;
import com.drabedex.viewer.playback.ViewerRewardCoordinator;
import com.drabedex.viewer.playback.ViewerSelectedTrackBinding;
import com.drabedex.viewer.playback.WidevinePlaybackCallback;
import com.drabedex.viewer.playbackoutput.PlaybackOutputGuard;
import com.drabedex.viewer.playbackworkspace.PlaybackTelemetry;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.ui.ViewerUi;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class NativePlaybackController extends ContextWrapper {
    private static final String EXTRA_DRAMA = "native.drama";
    private static final String EXTRA_EPISODE = "native.episode";
    private static final String EXTRA_MARKET = "native.market";
    private static final String EXTRA_LOCALE = "native.locale";
    /**
     * 2 × 60 × 1000 = 120,000 ms, so a hidden home tab gets two minutes of pause renewal.
     */
    private static final long PAUSE_RENEWAL_GRACE_MS = 2L * 60L * 1000L;

    private Button authorize;
    private View back;
    private String binding;
    private boolean busy;
    private volatile WidevinePlaybackCallback callback;
    private CaptioningManager captions;
    private volatile boolean closing;
    private Button coinEntry;
    private volatile ViewerCoinUnlockCoordinator coinOwner;
    private volatile View coinPanel;
    private boolean coinPanelBeforePause;
    private String dramaID;
    private RecommendationPresentation.NativeEmbedded embeddedPresentation;
    private TextView episode;
    private String episodeID;
    private Button episodes;
    private volatile ViewerProgressCoordinator.FinalSave finalSave;
    private ViewerPlaybackJournal.Authorization foregroundAuthorization;
    private volatile ProtectedMediaSource.Grant grant;
    private volatile boolean hlsKeyConfirmed;
    private PlaybackRecreationState homeTabPosition;
    private Runnable hostWorkspaceReady;
    private String locale;
    private LockedUnlockSummary lockedUnlockSummary;
    private String market;
    private Button more;
    private Button next;
    private PlaybackOutputGuard outputGuard;
    private View ownedRoot;
    private AutoCloseable pairObservation;
    private Button pause;
    private long pauseRenewalUntil;
    private PlaybackTelemetry playbackTelemetry;
    private volatile ExoPlayer player;
    private PlaybackPoster poster;
    private SeekBar progress;
    private Button quality;
    private Button recover;
    private PlaybackRecreationState recreationState;
    private String releaseLanguage;
    private boolean restoreCoinAfterStore;
    private boolean restoreCoinPanel;
    private boolean restoreConfirmedOnResume;
    private boolean resumeStandaloneEpisode;
    private ViewerRewardCoordinator.FirstPlayback rewardFirst;
    private volatile ViewerRewardCoordinator rewardOwner;
    private AdMobRewardPresenter rewardPresenter;
    private Button rewardWalletWorkspace;
    private View rightRail;
    private ViewerPlayback.Session session;
    private View settings;
    private boolean showUnlockOptionsOnDenial;
    private boolean startAtBeginning;
    private TextView status;
    private Button subtitles;
    private TextView time;
    private TextView title;
    private Button tracks;
    private boolean unknown;
    private Button unlockButton;
    private Button unlockSecondaryButton;
    private PlayerView video;
    private View videoGesture;
    private boolean videoProtected;
    private volatile boolean visible;
    private TextView watermark;
    private Resources words;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final AtomicLong generation = new AtomicLong();
    private ViewerPlaybackSeekController seekControls = new ViewerPlaybackSeekController(this::captureSeekTarget);
    private boolean firstResume = true;
    private boolean wantsPlay = true;
    private final ViewerPlaybackTrackState trackState = new ViewerPlaybackTrackState();
    private float captionScale = 1.0F;
    private final List<CatalogEpisode> catalog = new ArrayList<>();
    private Integer nextAfter = 0;
    private final AtomicLong coinGeneration = new AtomicLong();
    private boolean homeTabVisible = true;
    private final Activity host;
    private final ViewGroup container;

    /**
     * Registering also checks at once, so a listener added after playback is already ready still
     * runs.
     */
    void whenHostWorkspaceReady(Runnable listener) {
        hostWorkspaceReady = listener;
        publishHostWorkspaceReady();
    }

    /**
     * Every condition must hold before the listener runs, and a failed check leaves the listener
     * stored, so any later call can still fire it. Because && binds tighter than ||, the last term
     * blocks only when a first-playback reward exists and is not yet armed.
     */
    private void publishHostWorkspaceReady() {
        if (hostWorkspaceReady == null
                || !visible
                || closing
                || isDestroyed()
                || busy
                || unknown
                || player == null
                || session == null
                || binding == null
                || grant == null
                || !grant.active()
                || !playbackKeysReady()
                || !trackState.bound()
                || !videoProtected
                || outputGuard == null
                || !outputGuard.allowed()
                || player.getPlaybackState() != Player.STATE_READY
                || !originalAudioSafe(player.getCurrentTracks())
                || !ViewerSelectedTrackBinding.selectedSafe(
                        session.delivery,
                        player.getCurrentTracks())
                || ViewerCoinUnlockCoordinator.physicalPending()
                || rewardFirst != null && !rewardFirst.isArmed()) {
            return;
        }
        hostWorkspaceReady.run();
    }

    /**
     * Clear playback counts only when the episode is also allowed by TestClearPlayback, never from
     * the DRM type alone.
     */
    private boolean clearSession() {
        return session != null
                && "CLEAR".equals(session.drmType)
                && TestClearPlayback.allows(session.episodeID);
    }

    private boolean hlsSession() {
        return session != null
                && "HLS_AES_128".equals(session.drmType);
    }

    /**
     * Clear test sessions need no key, HLS AES-128 needs its key confirmation, and any other type
     * depends on the Widevine callback having confirmed.
     */
    private boolean playbackKeysReady() {
        return clearSession()
                || hlsSession() && hlsKeyConfirmed
                || callback != null && callback.confirmed();
    }

    /**
     * Between 1 and 48 characters from letters, digits, underscore and hyphen. "ep_12-a" passes;
     * null, an empty string or 49 characters fail.
     */
    private static boolean publicID(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,48}");
    }

    /**
     * Exact, case-sensitive match: "en-US" passes, "en-us" and "en" do not.
     */
    private static boolean catalogLocale(String value) {
        return "en-US".equals(value)
                || "zh-CN".equals(value)
                || "es".equals(value)
                || "pt-BR".equals(value);
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before any validation, so the window is already secure if an early exit or a later
        // step draws content.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dramaID = getIntent().getStringExtra(EXTRA_DRAMA);
        episodeID = getIntent().getStringExtra(EXTRA_EPISODE);
        // A saved selection wins over the launch extra only if it passes the same ID check. It is
        // written back into the intent so later reads of the extras see the same episode.
        if (savedInstanceState != null && publicID(
                savedInstanceState.getString("selected_episode"))) {
            episodeID = savedInstanceState.getString("selected_episode");
            getIntent().putExtra(EXTRA_EPISODE, episodeID);
        }
        market = getIntent().getStringExtra(EXTRA_MARKET);
        locale = getIntent().getStringExtra(EXTRA_LOCALE);
        releaseLanguage = getIntent().getStringExtra("release_language");
        // All identity extras are checked before any view is built. Market must be exactly two
        // uppercase letters, such as "US"; "us" or "USA" closes the page.
        if (!publicID(dramaID) || !publicID(episodeID)
                || market == null || !market.matches("[A-Z]{2}")
                || !catalogLocale(locale)) {
            finish();
            return;
        }
        unknown = savedInstanceState != null
                && savedInstanceState.getBoolean("unconfirmed", false);
        restoreCoinPanel = savedInstanceState != null
                && savedInstanceState.getBoolean("coin_panel_open", false);
        restoreCoinAfterStore = savedInstanceState != null
                && savedInstanceState.getBoolean("coin_store_return", false);
        // A fresh launch reads the intent flag; a recreated page keeps the value it saved.
        showUnlockOptionsOnDenial = savedInstanceState == null
                ? getIntent().getBooleanExtra(
                "native.open_unlock_options",
                false)
                : savedInstanceState.getBoolean("show_unlock_options_on_denial");
        // Only standalone pages restore a playback checkpoint from saved state.
        if (container == null && savedInstanceState != null) {
            recreationState = PlaybackRecreationState.restore(
                    savedInstanceState.getBundle("playback_view"));
        }
        setContentView(R.layout.activity_native_playback);
        words = getResources();
        if (container == null) ViewerUi.configureWindow(host, false);
        video = findViewById(R.id.native_playback_video);
        if (container == null) {
            poster = new PlaybackPoster((ImageView) findViewById(R.id.native_playback_poster));
        }
        videoGesture = findViewById(R.id.native_playback_gesture_layer);
        if (container != null) {
            video.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            if (videoGesture != null) videoGesture.setVisibility(View.GONE);
        } else if (videoGesture != null) {
            videoGesture.setOnClickListener(button -> togglePause());
            // Standalone playback pages through episodes by swiping the video.
            EpisodeSwipe.install(videoGesture, this::swipeEpisode);
        }
        // FLAG_SECURE and setSecure together keep frames out of screenshots and non-secure
        // displays. setSecure exists only on SurfaceView, so a page whose player surface is
        // anything else closes instead of playing.
        View videoView = video.getVideoSurfaceView();
        if (!(videoView instanceof SurfaceView)) {
            finish();
            return;
        }
        ((SurfaceView) videoView).setSecure(true);
        captions = (CaptioningManager) getSystemService(CAPTIONING_SERVICE);
        if (captions != null) {
            captionScale = captions.getFontScale();
            captions.addCaptioningChangeListener(captionChanges);
        }
        title = findViewById(R.id.native_playback_title);
        episode = findViewById(R.id.native_playback_episode);
        status = findViewById(R.id.native_playback_status);
        time = findViewById(R.id.native_playback_time);
        watermark = findViewById(R.id.native_playback_watermark);
        progress = findViewById(R.id.native_playback_progress);
        back = findViewById(R.id.native_playback_back);
        rightRail = findViewById(R.id.native_playback_rail);
        pause = findViewById(R.id.native_playback_pause);
        tracks = findViewById(R.id.native_playback_tracks);
        subtitles = findViewById(R.id.native_playback_subtitles);
        if (container != null) {
            // Embedded cards offer no manual subtitle selection.
            subtitles.setVisibility(View.GONE);
        }
        settings = findViewById(R.id.native_playback_settings);
        quality = findViewById(R.id.native_playback_quality);
        episodes = findViewById(R.id.native_playback_episodes);
        more = findViewById(R.id.native_playback_more);
        next = findViewById(R.id.native_playback_next);
        authorize = findViewById(R.id.native_playback_authorize);
        recover = findViewById(R.id.native_playback_recover);
        coinEntry = findViewById(R.id.native_playback_coin_entry);
        unlockButton = findViewById(R.id.native_playback_unlock);
        unlockSecondaryButton = findViewById(R.id.native_playback_unlock_secondary);
        rewardWalletWorkspace = findViewById(R.id.native_playback_reward_wallet);
        // Buttons absent from the layout are skipped.
        for (Button button : new Button[]{pause, tracks, subtitles, quality,
                episodes, more, next, authorize, recover, coinEntry,
                unlockButton, unlockSecondaryButton, rewardWalletWorkspace}) {
            if (button != null) {
                button.setAllCaps(false);
                ViewerUi.ensureTouchTarget(button);
            }
        }
        StandalonePlaybackStage.styleRailIcons(
                host,
                episodes,
                tracks,
                // Embedded cards get no subtitle rail icon.
                container == null ? subtitles : null,
                quality);
        back.setOnClickListener(button -> finish());
        pause.setOnClickListener(button -> togglePause());
        tracks.setOnClickListener(button -> showTracks(
                container == null ? C.TRACK_TYPE_AUDIO : -1));
        subtitles.setOnClickListener(button -> showTracks(C.TRACK_TYPE_TEXT));
        quality.setOnClickListener(button -> showQuality());
        settings.setOnClickListener(button -> showSettings());
        episodes.setOnClickListener(button -> showEpisodes());
        more.setOnClickListener(button -> showSettings());
        next.setOnClickListener(button -> advance());
        // Starts fresh only when there is no checkpoint to resume from.
        authorize.setOnClickListener(button -> begin(false, recreationState == null));
        recover.setOnClickListener(button -> begin(true, false));
        if (coinEntry != null) {
            coinEntry.setOnClickListener(button -> showCoinPaywall(false));
        }
        if (unlockButton != null) {
            unlockButton.setOnClickListener(button -> handlePrimaryUnlockClick());
        }
        if (unlockSecondaryButton != null) {
            unlockSecondaryButton.setOnClickListener(button -> handleSecondaryUnlockClick());
        }
        if (rewardWalletWorkspace != null) {
            rewardWalletWorkspace.setOnClickListener(button -> openRewardWalletWorkspace());
        }
        progress.setKeyProgressIncrement(10);
        // Key and accessibility input is reported as non-touch seeking.
        progress.setOnKeyListener((view, keyCode, event) -> {
            seekControls.nonTouchInput();
            return false;
        });
        progress.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                seekControls.nonTouchInput();
                return super.performAccessibilityAction(host, action, args);
            }
        });
        // The controller is captured at event time. Posted follow-ups then settle that same
        // controller even if seekControls is replaced, and they only resync the UI if it is still
        // current. Returning false lets the SeekBar handle the touch as usual.
        progress.setOnTouchListener((view, event) -> {
            ViewerPlaybackSeekController seekScope = seekControls;
            long inputScope = seekScope.pointerEvent();
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                seekControls.pointerDown(progress.getProgress());
            } else if (action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN
                    || event.getPointerCount() > 1) {
                seekControls.cancel();
            }
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                // Settle untracked taps once this event's seek callbacks have run.
                view.post(() -> {
                    seekScope.finishUntrackedTouch(inputScope);
                    if (seekControls == seekScope) syncSeekControls();
                });
            }
            // End the pointer event after its queued follow-up callbacks.
            view.post(() -> seekScope.endPointerEvent(inputScope));
            return false;
        });
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                seekControls.start(seekBar.getProgress());
            }

            @Override public void onProgressChanged(
                    SeekBar seekBar, int value, boolean trusted) {
                seekControls.changed(value, trusted);
                // Programmatic progress is also delivered through SeekBar's
                // listener; only user changes are previewed or synced.
                if (trusted) {
                    if (seekControls.touching()) {
                        showSeekPosition(
                                seekControls.previewMs(),
                                seekControls.previewDurationMs());
                    } else {
                        syncSeekControls();
                    }
                }
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                seekControls.stop(seekBar.getProgress());
                syncSeekControls();
            }
        });
        if (container != null) {
            embeddedPresentation = new RecommendationPresentation.NativeEmbedded(
                    this,
                    (FrameLayout) ownedRoot,
                    (ScrollView) findViewById(R.id.native_playback_controls),
                    findViewById(R.id.native_playback_top),
                    recover,
                    this::syncSubtitleSafety);
            View.OnLayoutChangeListener subtitleSafetyLayout = (view,
                                                                left, top, right, bottom,
                                                                oldLeft, oldTop, oldRight, oldBottom) -> syncSubtitleSafety();
            for (View view : new View[]{video, video.getSubtitleView(),
                    findViewById(R.id.native_playback_controls),
                    findViewById(R.id.native_playback_top),
                    rightRail}) {
                if (view != null) view.addOnLayoutChangeListener(subtitleSafetyLayout);
            }
        } else {
            StandalonePlaybackStage.installResponsiveLayout(
                    host,
                    (FrameLayout) ownedRoot,
                    video,
                    findViewById(R.id.native_playback_top),
                    (ScrollView) findViewById(R.id.native_playback_controls),
                    (LinearLayout) findViewById(R.id.native_playback_controls_content),
                    rightRail,
                    this::syncSubtitleSafety);
        }
        // A session pair change retires everything tied to the old pairing. Each volatile owner is
        // read once into a local, so the null check and the close always act on the same object
        // even if the field is swapped meanwhile.
        pairObservation = SessionPairChanges.observe(() -> {
            coinGeneration.incrementAndGet();
            ViewerRewardCoordinator advertisement = rewardOwner;
            if (advertisement != null) {
                advertisement.close();
            }
            AdMobRewardPresenter presenter = rewardPresenter;
            if (presenter != null) presenter.close();
            ViewerCoinUnlockCoordinator purchase = coinOwner;
            if (purchase != null) purchase.close();
            ViewerProgressCoordinator.FinalSave save = finalSave;
            if (save != null) save.close();
            // The new generation makes any posted work from the old session see a mismatch and
            // stop. The UI cleanup below also checks it, so only the latest of several rapid
            // changes resets the page.
            long sessionGeneration = generation.incrementAndGet();
            cancelNetwork();
            // Front of queue, so the reset runs before UI work already queued for the old session
            // can render it.
            ui.postAtFrontOfQueue(() -> {
                // Skip if a newer session change arrived or the page is gone.
                if (generation.get() != sessionGeneration || isDestroyed()) return;
                if (poster != null) poster.clear();
                dismissEpisodeDialog();
                retireCatalog();
                retireCoin();
                releasePlayer();
                recreationState = null;
                busy = false;
                lockedUnlockSummary = null;
                session = null;
                binding = null;
                catalog.clear();
                nextAfter = 0;
                // After a session change the page stays unconfirmed: resumes render the unknown
                // state and do not start playback on their own.
                unknown = true;
                render(R.string.native_playback_session_changed);
            });
        });
        render(unknown
                ? R.string.native_playback_unknown
                : R.string.native_playback_loading);
    }

    /**
     * A confirmed restore is requested only for an embedded card past its first resume that had a
     * foreground authorization, with no unknown state, store return or physical purchase pending.
     */
    public void resumeVisibleCard() {
        restoreConfirmedOnResume = container != null
                && !firstResume
                && foregroundAuthorization != null
                && !unknown
                && !restoreCoinAfterStore
                && !ViewerCoinUnlockCoordinator.physicalPending();
        onResume();
    }

    void setHomeTabVisible(boolean visible) {
        if (container == null || homeTabVisible == visible) return;
        homeTabVisible = visible;
        if (!visible) {
            // Start the hidden-tab pause renewal window once.
            if (pauseRenewalUntil == 0L) {
                pauseRenewalUntil = SystemClock.elapsedRealtime()
                        + PAUSE_RENEWAL_GRACE_MS;
            }
            if (player != null) {
                long at = player.getCurrentPosition();
                // A checkpoint is taken only once the first frame has rendered with an active
                // grant and allowed output, and only for a position in [0, duration).
                if (session != null && binding != null
                        && playbackTelemetry != null
                        && playbackTelemetry.firstFrameMs() >= 0L
                        && grant != null
                        && grant.active()
                        && outputGuard != null
                        && outputGuard.allowed()
                        && at >= 0L
                        && at < session.durationMs) {
                    homeTabPosition = PlaybackRecreationState.capture(
                            binding, session, at, wantsPlay);
                }
                player.pause();
                video.setKeepScreenOn(false);
            }
            // Keep the heartbeat running while the tab is hidden.
            scheduleHeartbeat();
            return;
        }
        // A user who paused before hiding keeps the renewal deadline; only a playing tab clears
        // it.
        if (wantsPlay) pauseRenewalUntil = 0L;
        PlaybackRecreationState recoveryState = homeTabPosition;
        homeTabPosition = null;
        if (player != null
                && grant != null
                && grant.active()
                && outputGuard != null
                && outputGuard.allowed()) {
            maybePlay();
            if (!busy) {
                // Remove first so showing the tab never leaves two heartbeats queued.
                ui.removeCallbacks(heartbeat);
                ui.post(heartbeat);
            }
        } else if (recoveryState != null && !busy) {
            // Without a usable player, rebind from the hidden-tab checkpoint.
            recreationState = recoveryState;
            begin(false, false);
        }
    }

    public void onResume() {
        visible = true;
        coinPanelBeforePause = false;
        // Nothing to resume before the views have been created.
        if (video == null) return;
        if (poster != null) poster.show(dramaID, market, locale);
        // A pending purchase, then a pending final progress save, take precedence over starting
        // any episode, so playback never races them.
        if (ViewerCoinUnlockCoordinator.physicalPending()) {
            waitForPurchase(generation.get());
            return;
        }
        if (finalSave != null || ViewerProgressCoordinator.finalPending()) {
            waitForFinal(generation.get(), false);
            return;
        }
        if (!resumeEpisodeFlow()) {
            render(unknown
                    ? R.string.native_playback_unknown
                    : R.string.native_playback_grant_required);
        }
    }

    /**
     * The branches are tried in priority order: store return, coin panel, first start, confirmed
     * restore, then the standalone resume. Returns false when none applies, so the caller renders
     * a prompt instead.
     */
    private boolean resumeEpisodeFlow() {
        if (restoreCoinAfterStore) {
            restoreCoinAfterStore = false;
            restoreCoinPanel = false;
            firstResume = false;
            // Returning from the store shows the unlock options again on denial.
            showUnlockOptionsOnDenial = true;
            // Rebinds in recovery mode when the state is unconfirmed.
            begin(unknown, false);
        } else if (restoreCoinPanel) {
            restoreCoinPanel = false;
            firstResume = false;
            showCoinPaywall(true);
        } else if (firstResume) {
            startFirstPlayback();
        } else if (restoreConfirmedOnResume) {
            restoreConfirmedOnResume = false;
            begin(false, false, true);
        } else if (resumeStandaloneEpisode && !unknown) {
            resumeStandaloneEpisode = false;
            begin(false, false);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The launch flags are removed once read, so a later recreation of the page does not restart
     * fresh or from zero again. startAtBeginning is only ever set here, never cleared.
     */
    private void startFirstPlayback() {
        firstResume = false;
        boolean freshStart = getIntent().getBooleanExtra(
                "recommendation.fresh_start",
                false);
        getIntent().removeExtra("recommendation.fresh_start");
        if (getIntent().getBooleanExtra(
                "recommendation.from_zero",
                false)) {
            startAtBeginning = true;
        }
        getIntent().removeExtra("recommendation.from_zero");
        if (!unknown) begin(false, freshStart);
        else render(R.string.native_playback_unknown);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 6101) {
            // Rebind on the next resume after returning from the coin store.
            restoreCoinAfterStore = true;
        }
    }

    String selectedEpisode() {
        return episodeID;
    }

    /**
     * The home-tab checkpoint and renewal window are dropped, since the pause flow below takes
     * over.
     */
    public void onPause() {
        homeTabPosition = null;
        pauseRenewalUntil = 0L;
        coinPanelBeforePause = coinPanel != null;
        // OR-assigned so a restore already pending is not lost when the panel is closed at this
        // pause.
        restoreCoinPanel |= coinPanelBeforePause;
        PlaybackRecreationState snapshot = captureRecreationState();
        // A null snapshot keeps the previous checkpoint, so pausing in an unusable state does not
        // erase a good restore point.
        if (snapshot != null) recreationState = snapshot;
        // Only standalone playback with something to restore resumes its episode.
        resumeStandaloneEpisode = container == null && (player != null || recreationState != null)
                && !coinPanelBeforePause;
        retire();
    }

    /**
     * Returns null unless the player is confirmed, idle, protected, keyed and granted, so a pause
     * never checkpoints an unverified position.
     */
    private PlaybackRecreationState captureRecreationState() {
        if (player == null
                || unknown
                || busy
                || !videoProtected
                || !playbackKeysReady()
                || grant == null
                || !grant.active()) return null;
        return capturePlaybackPosition(player.getCurrentPosition(), wantsPlay);
    }

    private PlaybackRecreationState capturePlaybackPosition(
            long position,
            boolean shouldPlay) {
        // Only standalone playback is checkpointed here.
        if (container != null) return null;
        if (session == null
                || binding == null
                // Reward-ad playback is never checkpointed.
                || "REWARD_AD".equals(session.entitlementType)) {
            return null;
        }
        // For a 60,000 ms episode, positions 0 to 59,999 are kept; 60,000 or any negative position
        // gives no checkpoint.
        if (position < 0L || position >= session.durationMs) return null;
        return PlaybackRecreationState.capture(
                binding, session, position, shouldPlay);
    }
}
