/*
 * Drives the guest player's controls and episode navigation on top of a supplied media session,
 * using either a vertical layout it builds itself or externally supplied standalone views. A
 * per-frame clock runnable runs on the animation anchor from resume until suspend. It mirrors
 * session readiness and position into the controls, reports completion, pages the catalog when the
 * end of the known list is reached, and warms up the following episode. Catalog pages and
 * preference reads and writes run on one single-thread worker and post back to a main-thread
 * handler, where the epoch captured at request time discards results that outlive a suspend or
 * resume. Navigation goes through the next-episode coordinator, whose decisions continueAdvance
 * turns into page loads, episode choices or end messages.
 */
package com.drabedex.viewer.playbackworkspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.data.CatalogClient;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.playback.GuestIdentityMediaSession;
import com.drabedex.viewer.playback.HlsEpisodeWarmup;
import com.drabedex.viewer.playback.ViewerNextEpisodeCoordinator;
import com.drabedex.viewer.playback.ViewerPlaybackSeekController;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.ui.EpisodePlaybackEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class GuestPlaybackWorkspace implements AutoCloseable {
    /**
     * Delay before a failed silent boundary prefetch may be tried again; pageFailed sets
     * catalogRetryAt to now plus this, and the clock starts no new prefetch before then.
     */
    private static final long CATALOG_PREFETCH_RETRY_MS = 2000;
    private final Activity activity;
    private final String drama;
    private final String market;
    private final String locale;
    private final String releaseLanguage;
    /**
     * Feeds current(); while it returns false, clicks, clock ticks and posted worker results are
     * ignored.
     */
    private final BooleanSupplier visible;
    private final Supplier<GuestIdentityMediaSession> media;
    private final BooleanSupplier canNavigate;
    /**
     * select receives the chosen episode id, and a false return clears the selecting flag in
     * choose. Because the worker has one thread, page fetches and preference reads and saves run
     * one at a time, in submission order.
     */
    private final Predicate<String> select; private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ViewerNextEpisodeCoordinator navigation = new ViewerNextEpisodeCoordinator();
    /**
     * Filled page by page with the items the coordinator accepted; entries are only appended here,
     * never removed.
     */
    private final List<CatalogEpisode> episodes = new ArrayList<>();
    private final Handler ui = new Handler(Looper.getMainLooper()); private final LinearLayout root; private final View animationAnchor; private final View videoGesture; private final TextView state; private final TextView time; private final SeekBar progress;
    private final Button play; private final Button episodeButton; private final Button tracks; private final Button subtitles;
    private final Button quality; private final Button next; private final CheckBox automatic;
    private final ViewerPlaybackSeekController seek;
    /**
     * after is the episode number that the next catalog page starts after. It begins at 0 for the
     * first page and becomes null once a page reports no more; null stops all loading and hides
     * the More button. lastPublishedEpisodeLabel suppresses repeated subtitle callbacks.
     */
    private String selected; private Integer after = 0; private String lastPublishedEpisodeLabel;
    /**
     * retired starts true, so nothing runs until resume. epoch increases on every resume and
     * suspend, and worker tasks capture it when they start. The worker thread reads these fields
     * when deciding whether to save.
     */
    private volatile boolean retired = true; private volatile boolean closed; private volatile long epoch;
    /**
     * catalogPrefetchFor records which selected episode already triggered a boundary load, so the
     * clock does not ask again every frame. completionSeen holds the playback session id whose end
     * was already reported. nextPrefetchAt throttles warm-up checks to one every 250 ms.
     */
    private boolean selecting, showEpisodesAfterPage, standaloneMode; private String catalogPrefetchFor; private long catalogRetryAt, nextPrefetchAt; private HlsEpisodeWarmup nextWarmup; private Resources words; private String completionSeen; private Supplier<GuestIdentityMediaSession.RecoveryPosition> retainedRecoveryPosition = () -> null;
    /**
     * dialog holds the episode sheet or message currently open; both dialog paths refuse to open
     * another while it is showing.
     */
    private AlertDialog dialog; private Consumer<String> episodeSubtitleListener; private Runnable replayLastEpisode;

    /**
     * True while a silent boundary page loads; it keeps Next enabled even though the coordinator
     * reports loading.
     */
    private boolean catalogPrefetchInFlight;

    // Per-frame tick: refreshes controls, detects completion and drives catalog/media prefetch.
    private final Runnable clock = new Runnable() { @Override public void run() {
        // Returning before the repost ends the loop, so resume must post the runnable again.
        if (!current()) return;
        GuestIdentityMediaSession m = media.get();
        boolean ready = m != null && m.workspaceReady();
        play.setEnabled(ready); tracks.setEnabled(ready); quality.setEnabled(ready); progress.setEnabled(ready);
        if (!ready) seek.cancel();
        if (!seek.touching()) {
            long duration = m != null ? m.workspaceDuration() : 0, position = m != null ? m.workspacePosition() : 0;
            // While the session is not ready, the bar shows a retained recovery position if the
            // supplier has one, instead of the session's own values.
            GuestIdentityMediaSession.RecoveryPosition retained = ready ? null : retainedRecoveryPosition.get();
            if (retained != null) { duration = retained.durationMs(); position = retained.positionMs(); }
            progress.setProgress(ViewerPlaybackSeekController.progress(position, duration));
            String clock = clock(position) + " / " + clock(duration);
            // The text is set only when it changes, so an unchanged time does not cause a text
            // update every frame.
            if (!TextUtils.equals(time.getText(), clock)) time.setText(clock);
        }
        // In standalone mode the play button is a glyph overlay, shown only when the session is
        // ready and not playing, with the localized label as its content description. In the
        // embedded layout the button text switches between Play and Pause.
        if (m != null) { boolean shown = m.workspaceWantsPlay(); String label = words.getString(shown
                ? R.string.native_playback_pause : R.string.native_playback_play);
            if (standaloneMode) { if (!TextUtils.equals(play.getText(), "▶")) play.setText("▶");
                play.setContentDescription(label); play.setVisibility(ready && !shown ? View.VISIBLE : View.GONE); }
            else if (!TextUtils.equals(play.getText(), label)) play.setText(label); }
        else if (standaloneMode) play.setVisibility(View.GONE);
        if (standaloneMode) {
            // m cannot be null here when ready is true, because ready requires a session. The
            // gesture view is announced as Pause, and is important for accessibility, only while
            // playing.
            boolean playing = ready && m.workspaceWantsPlay();
            videoGesture.setImportantForAccessibility(playing ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            videoGesture.setContentDescription(playing ? words.getString(R.string.native_playback_pause) : null);
            // Disabled controls dim to 45% alpha in standalone mode.
            episodeButton.setAlpha(episodeButton.isEnabled() ? 1f : 0.45f);
            subtitles.setEnabled(ready); subtitles.setAlpha(ready ? 1f : 0.45f);
            tracks.setAlpha(tracks.isEnabled() ? 1f : 0.45f); quality.setAlpha(quality.isEnabled() ? 1f : 0.45f);
            syncLastEpisodeLoop();
        }
        // Completion is reported once per playback session. The session must be on the selected
        // episode, be finished or restored as complete, and carry a session id not already in
        // completionSeen. Only a real completion, not a restored one, auto-advances, and only
        // while auto-next is checked.
        if (m != null && selected.equals(m.originalEpisodeID())
                && (m.workspaceCompleted() || m.workspaceRestoredComplete())
                && !m.originalPlaybackSessionID().equals(completionSeen)) {
            completionSeen = m.originalPlaybackSessionID(); message(R.string.native_playback_ended);
            if (m.workspaceCompleted() && automatic.isChecked()) advance(true);
        }
        // Next stays enabled during a silent boundary prefetch, so the background page load does
        // not block the tap.
        episodeButton.setEnabled(!selecting); next.setEnabled(canNavigate.getAsBoolean() && !selecting
                && (!navigation.loading() || catalogPrefetchInFlight));
        // A boundary prefetch requires all of these: no selection or seek in progress, more pages
        // available, the coordinator idle, no earlier attempt for this episode, the retry delay
        // elapsed, and the session playing the selected episode and allowing catalog prefetch.
        if (m != null && !selecting && !seek.touching() && after != null
                && !navigation.loading() && !selected.equals(catalogPrefetchFor)
                && SystemClock.elapsedRealtime() >= catalogRetryAt
                && selected.equals(m.originalEpisodeID())
                && m.workspaceCanPrefetchCatalog()) {
            // The mark is set before the list check so the check runs once per selected episode. A
            // page is requested only when the list is empty or the selected episode is its last
            // entry.
            catalogPrefetchFor = selected;
            if (episodes.isEmpty() || selected.equals(episodes.get(episodes.size() - 1).id)) load(false, true);
        }
        prefetchNextMedia(m);
        continueAdvance();
        // Reposts itself for the next frame; suspend removes it.
        animationAnchor.postOnAnimation(this); }
    };

    /**
     * Embedded-layout constructor; it delegates with no standalone views and no release language.
     */
    public GuestPlaybackWorkspace(Activity activity, String dramaID, String first, String market,
                                  String uiLocale, BooleanSupplier visible, Supplier<GuestIdentityMediaSession> media,
                                  BooleanSupplier canAdvance, Predicate<String> selectEpisode) {
        this(activity, dramaID, first, market, uiLocale, visible, media, canAdvance, selectEpisode, null);
    }

    public GuestPlaybackWorkspace(Activity activity, String dramaID, String first, String market,
                                  String uiLocale, BooleanSupplier visible, Supplier<GuestIdentityMediaSession> media,
                                  BooleanSupplier canAdvance, Predicate<String> selectEpisode,
                                  StandaloneViews standaloneViews) {
        this(activity, dramaID, first, market, uiLocale, visible, media, canAdvance, selectEpisode,
                standaloneViews, null);
    }

    /**
     * With standaloneViews, the given views are used and Next is hidden. Without them, it builds a
     * vertical layout of status, time, bar, two button rows and an auto-next checkbox. Listeners
     * go on whichever set is in use, and copy() sets the first texts; the clock only starts at
     * resume.
     */
    public GuestPlaybackWorkspace(Activity activity, String dramaID, String first, String market,
                                  String uiLocale, BooleanSupplier visible, Supplier<GuestIdentityMediaSession> media,
                                  BooleanSupplier canAdvance, Predicate<String> selectEpisode,
                                  StandaloneViews standaloneViews, String releaseLanguage) {
        this.activity = activity; drama = dramaID; selected = first; this.market = market; locale = uiLocale;
        this.releaseLanguage = releaseLanguage;
        this.visible = visible; this.media = media;
        this.canNavigate = canAdvance; this.select = selectEpisode;
        words = activity.getResources();
        if (standaloneViews != null) {
            standaloneMode = true; root = null; animationAnchor = standaloneViews.anchor;
            videoGesture = standaloneViews.videoGesture; state = standaloneViews.status;
            time = standaloneViews.time; progress = standaloneViews.progress; play = standaloneViews.play;
            episodeButton = standaloneViews.episodes; tracks = standaloneViews.tracks;
            subtitles = standaloneViews.subtitles; quality = standaloneViews.quality;
            next = standaloneViews.next; next.setVisibility(View.GONE);
            // Standalone layouts get a hidden, checked checkbox that only stores the auto-next
            // state.
            automatic = new CheckBox(activity); automatic.setChecked(true); automatic.setVisibility(View.GONE);
        } else {
            root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); animationAnchor = root;
            videoGesture = null;
            state = new TextView(activity); state.setTextColor(Color.WHITE); root.addView(state);
            time = new TextView(activity); time.setTextColor(Color.WHITE); root.addView(time);
            // This bar uses a 0..1000 scale, as the player layout's standalone SeekBar does.
            progress = new SeekBar(activity); progress.setMax(1000); root.addView(progress);
            LinearLayout first_row = row(); play = button(first_row); tracks = button(first_row); quality = button(first_row);
            // The embedded layout has no separate subtitles button, so subtitles is null and code
            // reached outside standalone mode checks it for null.
            subtitles = null;
            LinearLayout second_row = row(); episodeButton = button(second_row); next = button(second_row);
            automatic = new CheckBox(activity); automatic.setChecked(true); automatic.setTextColor(Color.WHITE); root.addView(automatic);
        }
        // The controller asks this supplier for a target, and none is given unless the workspace
        // is current with a ready session. The target captures that session and stops seeking once
        // the supplier returns a different session or the captured one is no longer ready.
        seek = new ViewerPlaybackSeekController(() -> {
            GuestIdentityMediaSession captured = media.get();
            if (!current() || captured == null || !captured.workspaceReady()) return null;
            return new ViewerPlaybackSeekController.Target() {
                @Override public long durationMs() { return captured.workspaceDuration(); }
                @Override public long positionMs() { return captured.workspacePosition(); }
                @Override public boolean current() {
                    return GuestPlaybackWorkspace.this.current() && media.get() == captured
                            && captured.workspaceReady();
                }
                @Override public void seekTo(long positionMs) {
                    if (current()) captured.workspaceSeek(positionMs);
                }
            };
        });
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar bar) { seek.start(bar.getProgress()); }
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                seek.changed(value, fromUser);
                // While the user drags, the time text previews the drag position; the clock skips
                // its own time update while touching.
                if (fromUser && seek.touching()) time.setText(clock(seek.previewMs()) + " / "
                        + clock(seek.previewDurationMs()));
            }
            @Override public void onStopTrackingTouch(SeekBar bar) { seek.stop(bar.getProgress()); }
        });
        // Events reach the seek controller but are not consumed, so the SeekBar still handles
        // them. A cancel or a multi-pointer event aborts the seek. The pointer-event token is
        // ended in a post, after the event has been dispatched, and an UP then lets the controller
        // finish a touch the bar did not track.
        progress.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) seek.pointerDown(progress.getProgress());
            if (action == MotionEvent.ACTION_CANCEL || event.getPointerCount() != 1) seek.cancel();
            long dispatch = seek.pointerEvent();
            view.post(() -> {
                seek.endPointerEvent(dispatch);
                if (action == MotionEvent.ACTION_UP) seek.finishUntrackedTouch(dispatch);
            });
            return false;
        });
        play.setOnClickListener(v -> { GuestIdentityMediaSession m = media.get(); if (current() && m != null) m.workspaceToggle(); });
        // Standalone mode opens the track picker with 1 and the embedded layout with -1; the
        // subtitles button passes 3.
        tracks.setOnClickListener(v -> { GuestIdentityMediaSession m = media.get(); if (current() && m != null) m.workspaceTracks(standaloneMode ? 1 : -1); });
        if (subtitles != null) subtitles.setOnClickListener(v -> { GuestIdentityMediaSession m = media.get(); if (current() && m != null) m.workspaceTracks(3); });
        quality.setOnClickListener(v -> { GuestIdentityMediaSession m = media.get(); if (current() && m != null) m.workspaceQuality(); });
        // With no episodes loaded, a null after shows the empty message; otherwise the first page
        // is loaded and the list opens when it arrives.
        episodeButton.setOnClickListener(v -> {
            if (!current()) return;
            if (!episodes.isEmpty()) showEpisodes();
            else if (after == null) showEpisodeMessage(R.string.catalog_episode_empty, false); else load(true);
        });
        next.setOnClickListener(v -> advance(false));
        automatic.setOnClickListener(v -> {
            if (!current()) return;
            saveAutoNextChoice(automatic.isChecked());
        });
        copy();
    }

    private LinearLayout row() { LinearLayout value = new LinearLayout(activity); root.addView(value); return value; }
    private Button button(LinearLayout row) { Button value = new Button(activity); value.setAllCaps(false);
        row.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); return value; }
    public LinearLayout view() { return root; }
    /**
     * Publishes at once, but only if the label differs from the last one sent to any listener.
     */
    public void onEpisodeSubtitle(Consumer<String> listener) { episodeSubtitleListener = listener; publishEpisodeSubtitle(); }
    public void onReplayLastEpisode(Runnable listener) { replayLastEpisode = listener; }

    public void togglePlayback() {
        GuestIdentityMediaSession value = media.get(); if (current() && value != null && value.workspaceReady()) value.workspaceToggle();
    }

    public boolean autoNextEnabled() { return automatic.isChecked(); }
    /**
     * Does nothing while a save is pending, because the checkbox stays disabled until the worker
     * answers.
     */
    public void toggleAutoNext() {
        if (!current() || !automatic.isEnabled()) return;
        automatic.setChecked(!automatic.isChecked()); syncLastEpisodeLoop();
        saveAutoNextChoice(automatic.isChecked());
    }

    // In standalone mode the last known episode loops while auto-next is on.
    private void syncLastEpisodeLoop() {
        if (!standaloneMode) return;
        GuestIdentityMediaSession value = media.get();
        if (value == null) return;
        // Loops only when auto-next is on and the coordinator reports the selected episode as the
        // last, given the loaded list and after.
        value.workspaceSetLooping(automatic.isChecked()
                && ViewerNextEpisodeCoordinator.isLastEpisode(selected, episodes, after));
    }

    // Persists the choice off the main thread and reverts the checkbox if saving fails.
    private void saveAutoNextChoice(boolean requested) {
        // The epoch and an update token are taken on the main thread. The save itself runs only
        // if, when the worker reaches it, the workspace is still open, resumed and in the same
        // epoch.
        long scope = epoch, update = PlaybackWorkspacePreferences.reserveAutoNextUpdate();
        // Disabled until the result is posted, so a second toggle cannot overlap a save.
        automatic.setEnabled(false);
        worker.execute(() -> {
            boolean saved = false;
            try { saved = !closed && !retired && epoch == scope
                    && PlaybackWorkspacePreferences.saveAutoNext(activity, requested, update); }
            catch (RuntimeException ignored) { }
            boolean accepted = saved;
            ui.post(() -> {
                // A result that arrives after a suspend or resume is dropped, and the checkbox
                // stays disabled until resume enables it again.
                if (!current(scope)) return;
                automatic.setEnabled(true);
                if (!accepted) {
                    // A refused or failed save restores the previous state, the opposite of the
                    // requested one.
                    automatic.setChecked(!requested);
                    message(R.string.native_playback_preference_failed);
                }
                syncLastEpisodeLoop();
            });
        });
    }

    /**
     * Builds "Episode N · title", using the localized title when metadata localization is present;
     * a blank title leaves only the episode part. Nothing is sent while the selected episode is
     * not in the loaded list.
     */
    private void publishEpisodeSubtitle() {
        if (episodeSubtitleListener == null) return; String label = null;
        for (CatalogEpisode episode : episodes) { if (selected.equals(episode.id)) {
            label = words.getString(R.string.native_playback_episode, Integer.toString(episode.number));
            String title = episode.metadataLocalization == null ? episode.title
                    : episode.metadataLocalization.titleLabel(episode.title);
            if (title != null && !title.trim().isEmpty()) label += " · " + title;
            break; } }
        if (label != null && !label.equals(lastPublishedEpisodeLabel)) {
            lastPublishedEpisodeLabel = label; episodeSubtitleListener.accept(label);
        }
    }

    /**
     * current() requires open, resumed and visible; current(long) also requires that no resume or
     * suspend happened since the epoch was captured.
     */
    private boolean current() { return !closed && !retired && visible.getAsBoolean(); }
    private boolean current(long captured) { return current() && epoch == captured; }
    /**
     * Creates a resume point for the session, with the following loaded episode, if any, and
     * whether the coordinator treats this episode as the last.
     */
    public DramaResume.Point bookmark(ViewerPlayback.Session value, long position) {
        CatalogEpisode following =
                ViewerNextEpisodeCoordinator.following(value.episodeID, episodes);
        return DramaResume.Point.observed(value.episodeID, value.contentVersionID, position,
                value.durationMs, following == null ? null : following.id,
                ViewerNextEpisodeCoordinator.isLastEpisode(value.episodeID, episodes, after)); }

    /**
     * Resets completion tracking, the status text, any in-flight page and the warm-up, and clears
     * selecting so navigation can continue.
     */
    public void selected(String episodeID) {
        selected = episodeID; completionSeen = null; state.setText(null);
        if (standaloneMode) state.setVisibility(View.GONE);
        seek.cancel(); retirePage(); discardNextWarmup();
        selecting = false; publishEpisodeSubtitle(); syncLastEpisodeLoop();
    }

    public void resume() {
        // A fresh epoch invalidates results from before the last suspend. Language and auto-next
        // are read on the worker and applied only in that same epoch, while the clock is posted at
        // once without waiting for them.
        if (closed) return; retired = false; long value = epoch + 1; epoch = value;
        worker.execute(() -> {
            PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(activity);
            boolean save = PlaybackWorkspacePreferences.autoNext(activity);
            ui.post(() -> {
                if (!current(value)) return;
                // Swaps resources to the chosen UI language; copy() then relabels every control.
                words = PageUiLanguage.resources(activity, choice); automatic.setChecked(save); automatic.setEnabled(true); copy();
                syncLastEpisodeLoop();
            });
        }); animationAnchor.postOnAnimation(clock);
    }

    public void suspend() {
        // Bumping the epoch drops all pending worker results. The page is retired, the clock
        // stopped, the warm-up closed and any dialog dismissed.
        retired = true; epoch++; selecting = false; seek.cancel(); retirePage();
        animationAnchor.removeCallbacks(clock); discardNextWarmup();
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        progress.setEnabled(false); play.setEnabled(false); tracks.setEnabled(false); quality.setEnabled(false);
    }

    private void message(int id) { state.setText(words.getString(id)); if (standaloneMode) state.setVisibility(View.VISIBLE); }
    private void copy() { episodeButton.setText(words.getString(R.string.native_playback_episodes)); quality.setText(words.getString(R.string.native_playback_quality));
        next.setText(words.getString(R.string.native_playback_next));
        if (standaloneMode) { play.setText("▶"); play.setContentDescription(words.getString(R.string.native_playback_play)); }
        else play.setText(words.getString(R.string.native_playback_pause));
        tracks.setText(words.getString(standaloneMode ? R.string.native_playback_audio_section
                : R.string.native_playback_tracks));
        if (subtitles != null) subtitles.setText(words.getString(R.string.native_playback_subtitle_section));
        automatic.setText(words.getString(R.string.native_playback_auto_next));
        publishEpisodeSubtitle(); }
    /**
     * Converts milliseconds to m:ss, treating negatives as zero; 75_500 becomes "1:15", and
     * 3_725_000 becomes "62:05" because hours are not split out.
     */
    private static String clock(long value) { value = Math.max(0, value) / 1000; return String.format(Locale.ROOT, "%d:%02d", value / 60, value % 60); }

    public void onRetainedRecoveryPosition(
            Supplier<GuestIdentityMediaSession.RecoveryPosition> value) {
        retainedRecoveryPosition = value;
    }

    // Warms up the following episode once enough of the current one is buffered or its end is near.
    private void prefetchNextMedia(GuestIdentityMediaSession value) {
        // Checks run at most every 250 ms, and an expired warm-up is dropped before any other
        // check.
        long now = SystemClock.elapsedRealtime(); if (now < nextPrefetchAt) return;
        nextPrefetchAt = now + 250;
        if (nextWarmup != null && nextWarmup.expired(now)) discardNextWarmup();
        if (value == null) return;
        // Turning auto-next off discards any warm-up.
        if (!automatic.isChecked()) { discardNextWarmup(); return; }
        CatalogEpisode next = ViewerNextEpisodeCoordinator.following(selected, episodes);
        if (selecting || seek.touching() || next == null || !selected.equals(value.originalEpisodeID())
                || !value.workspaceCanPrefetchCatalog()) return;
        // A warm-up made for a different episode than the current following one is closed.
        if (nextWarmup != null && !next.id.equals(nextWarmup.episode)) discardNextWarmup();
        long remaining = value.workspaceTimeToEndMs();
        // Within 16 s of the end, the buffer rules are skipped. Otherwise warm-up waits until the
        // session is not buffering and holds at least 12 s. For example, 40 s remaining with 8 s
        // buffered returns early, while 10 s remaining goes ahead. A negative remaining time
        // counts as not near the end.
        boolean boundary = remaining >= 0 && remaining <= 16_000;
        if (!boundary && (value.workspaceBuffering()
                || value.workspaceBufferedMs() < 12_000)) return;
        // An existing warm-up is pushed again only when it reports that more work is needed.
        if (nextWarmup != null && !nextWarmup.needsWork(now, remaining, value.workspaceWantsPlay())) return;
        if (!validatedInternet()) return;
        if (nextWarmup == null) nextWarmup = new HlsEpisodeWarmup(next.id, activity.getCacheDir());
        value.workspacePrefetchNext(nextWarmup, remaining);
    }

    /**
     * True only when the active network advertises internet capability. A missing service, no
     * active network or a runtime exception gives false.
     */
    private boolean validatedInternet() {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return false;
            NetworkCapabilities capabilities =
                    manager.getNetworkCapabilities(manager.getActiveNetwork());
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Looks only at the loaded list, so it returns false while the following episode is not loaded
     * yet.
     */
    public boolean isFollowingEpisode(String episodeID) {
        CatalogEpisode next = ViewerNextEpisodeCoordinator.following(selected, episodes);
        return next != null && next.id.equals(episodeID);
    }

    /**
     * Standalone path for the player's own end event. It returns true after choosing the following
     * loaded episode or asking the coordinator to advance past the loaded list. It returns false
     * when blocked, including by pending final-progress writes, or when no more pages exist.
     */
    public boolean advanceAfterNaturalEnd() {
        if (!standaloneMode || !current() || selecting || !automatic.isChecked()
                || !canNavigate.getAsBoolean()
                || !GuestPlaybackFinalProgress.pending().isEmpty()) return false;
        CatalogEpisode next = ViewerNextEpisodeCoordinator.following(selected, episodes);
        if (next != null) return choose(next);
        if (after == null) return false;
        navigation.advance(selected, true);
        return true;
    }

    /**
     * Hands over the warm-up only if it was made for the expected episode, and the field is
     * cleared before sealing. A seal that reports a miss returns null.
     */
    public HlsEpisodeWarmup takeNextWarmup(String expectedEpisode) {
        if (nextWarmup == null || !expectedEpisode.equals(nextWarmup.episode)) return null;
        HlsEpisodeWarmup value = nextWarmup; nextWarmup = null;
        boolean hit = value.seal(SystemClock.elapsedRealtime());
        if (BuildConfig.DEBUG) Log.i("GuestPlaybackQoE", "next_prefetch_handoff=" + hit);
        return hit ? value : null;
    }

    private void discardNextWarmup() {
        if (nextWarmup != null) nextWarmup.close(); nextWarmup = null;
    }

    /**
     * Labels and the click handler use a snapshot, so pages that arrive while the sheet is open do
     * not shift indexes. Offline episodes show an offline label in place of the title.
     */
    private void showEpisodes() {
        if (!current() || (dialog != null && dialog.isShowing())) return;
        if (episodes.isEmpty()) { showEpisodeMessage(R.string.catalog_episode_empty, false); return; }
        long scope = epoch; List<CatalogEpisode> snapshot = new ArrayList<>(episodes);
        String[] labels = new String[snapshot.size()]; int checked = -1;
        for (int index = 0; index < snapshot.size(); index++) {
            CatalogEpisode episode = snapshot.get(index);
            String displayTitle = episode.metadataLocalization == null ? episode.title
                    : episode.metadataLocalization.titleLabel(episode.title);
            labels[index] = EpisodePlaybackEntry.label(words, episode.number, episode.offline
                    ? words.getString(R.string.catalog_episode_offline) : displayTitle);
            if (selected.equals(episode.id)) checked = index;
        }
        dialog = new AlertDialog.Builder(activity).setTitle(words.getString(R.string.native_playback_episodes))
                .setSingleChoiceItems(labels, checked, (dialogInterface, which) -> {
                    // Picking the current episode, or picking after the epoch has changed, only
                    // closes the sheet.
                    dialogInterface.dismiss(); if (current(scope) && !selected.equals(snapshot.get(which).id)) choose(snapshot.get(which)); })
                .setNeutralButton(after == null ? null : words.getString(R.string.native_playback_more_episodes),
                        (dialogInterface, button) -> load(true))
                .setNegativeButton(words.getString(R.string.native_playback_close), null).create();
        PlaybackListSheet.show(activity, dialog);
    }
    /**
     * retry adds a button that reloads and then shows the list.
     */
    private void showEpisodeMessage(int message, boolean retry) {
        if (!current() || (dialog != null && dialog.isShowing())) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(words.getString(R.string.native_playback_episodes)).setMessage(words.getString(message))
                .setNegativeButton(words.getString(R.string.native_playback_close), null);
        if (retry) builder.setPositiveButton(words.getString(R.string.catalog_retry), (d, i) -> load(true));
        dialog = builder.create(); PlaybackListSheet.show(activity, dialog);
    }
    private void load(boolean showDialog) {
        // If a page is already loading, the request only marks that the list should open when that
        // page finishes.
        if (showDialog && navigation.loading()) { showEpisodesAfterPage = true; return; }
        load(showDialog, false);
    }

    // Fetches the next catalog page; a boundary prefetch stays silent unless the list was requested.
    private void load(boolean showDialog, boolean boundaryPrefetch) {
        // Nothing starts once after is null or the coordinator is busy; beginPage may also decline
        // with null.
        if (!current() || after == null || navigation.loading()) return;
        long scope = epoch; int nextAfter = after;
        ViewerNextEpisodeCoordinator.Request request = navigation.beginPage(nextAfter);
        if (request == null) return;
        // Both flags belong to this one request; finishPage reads and clears them.
        catalogPrefetchInFlight = boundaryPrefetch; showEpisodesAfterPage = showDialog;
        if (!boundaryPrefetch) message(R.string.native_playback_loading);
        worker.execute(() -> {
            try { CatalogClient.EpisodePage value = new CatalogClient(BuildConfig.CATALOG_API_BASE_URL,
                    activity).episodes(drama, market, locale, releaseLanguage, nextAfter, 20);
                ui.post(() -> {
                    // The page is dropped if the epoch changed or the coordinator no longer holds
                    // this request. finishPage runs before acceptance, so the flags reset even
                    // when the page is rejected.
                    if (!current(scope) || !navigation.current(request)) return;
                    boolean shouldShow = finishPage();
                    try {
                        if (!navigation.accept(request, episodes, value.items,
                                value.nextAfterEpisodeNumber)) return;
                    } catch (IllegalArgumentException invalid) {
                        pageFailed(boundaryPrefetch, shouldShow); return;
                    }
                    // The list and after change only after the coordinator accepts the page; a
                    // null nextAfterEpisodeNumber ends paging.
                    episodes.addAll(value.items); after = value.nextAfterEpisodeNumber;
                    publishEpisodeSubtitle(); syncLastEpisodeLoop();
                    if (shouldShow) showEpisodes();
                    // Lets an advance that was waiting for this page go on.
                    continueAdvance();
                });
            } catch (Exception error) { ui.post(() -> { if (current(scope) && navigation.fail(request))
                pageFailed(boundaryPrefetch, finishPage()); }); }
        });
    }

    /**
     * Returns whether the list should open, and clears both per-request flags.
     */
    private boolean finishPage() {
        boolean show = showEpisodesAfterPage;
        catalogPrefetchInFlight = false;
        showEpisodesAfterPage = false;
        return show;
    }

    private void pageFailed(boolean boundaryPrefetch, boolean shouldShow) {
        // A silent boundary failure clears the coordinator's failure and catalogPrefetchFor, so
        // the clock retries after the delay; a failure at 10_000 ms elapsed allows the next try at
        // 12_000 ms. The status message appears only for user-requested loads or when the list was
        // waiting to open.
        if (boundaryPrefetch) {
            navigation.clearPageFailure(); catalogPrefetchFor = null;
            catalogRetryAt = SystemClock.elapsedRealtime() + CATALOG_PREFETCH_RETRY_MS;
        }
        if (!boundaryPrefetch || shouldShow) message(R.string.native_playback_unavailable);
        if (shouldShow) showEpisodeMessage(R.string.catalog_episode_error, true);
    }

    /**
     * Retires the coordinator's page and resets the per-request flags.
     */
    private void retirePage() { navigation.retire(); finishPage(); }
    /**
     * A positive direction advances and anything else rewinds; continueAdvance then acts on
     * either.
     */
    public void swipeEpisode(int direction) {
        if (!current() || selecting) return;
        if (BuildConfig.DEBUG) Log.i("SwipePlaybackQoE", "event=episode_swipe identity=guest source=" + selected
                + " direction=" + direction + " auto=" + automatic.isChecked()
                + " first=" + (direction > 0 && nextWarmup != null
                ? nextWarmup.firstSegmentState(SystemClock.elapsedRealtime()) : "missing"));
        if (direction > 0) navigation.advance(selected, false); else navigation.rewind(selected);
        continueAdvance();
    }

    private void advance(boolean automaticRequest) { if (current() && !selecting) { navigation.advance(selected, automaticRequest); continueAdvance(); } }
    /**
     * The third argument holds the coordinator back in these cases: when not current, while
     * selecting, or, unless a standalone manual selection is pending, while navigation is
     * disallowed or final-progress writes are pending.
     */
    private void continueAdvance() {
        ViewerNextEpisodeCoordinator.Decision decision = navigation.step(selected, episodes,
                after, !current() || selecting || (!standaloneMode || !navigation.manualSelectionPending())
                && (!canNavigate.getAsBoolean()
                || !GuestPlaybackFinalProgress.pending().isEmpty()), automatic.isChecked());
        switch (decision.kind) {
            case LOAD -> load(false);
            case NEXT -> choose(decision.episode);
            // At the end of the list, an automatic advance replays the last episode when auto-next
            // is on and a replay listener is set; otherwise a no-more-episodes message appears.
            case END -> { if (decision.automatic && automatic.isChecked()
                    && replayLastEpisode != null) replayLastEpisode.run();
                else message(R.string.native_playback_no_more_episodes); }
            case FAILED -> message(R.string.native_playback_unavailable);
            default -> { }
        }
    }
    /**
     * Rejects offline episodes and episodes not in the loaded list, and, outside standalone mode,
     * any choice while navigation is disallowed. On success, selecting stays true until selected()
     * resets it; a predicate that returns false clears it, and choose returns false.
     */
    private boolean choose(CatalogEpisode episode) {
        if (!current() || selecting || episode.offline
                || !(standaloneMode || canNavigate.getAsBoolean()) || !episodes.contains(episode)) return false;
        selecting = true; seek.cancel(); retirePage(); if (!select.test(episode.id)) selecting = false;
        return selecting;
    }
    /**
     * Repeated calls do nothing. suspend() runs first so callbacks stop, then the workspace is
     * marked closed and the worker shut down; tasks already queued still run, but their posted
     * results fail current().
     */
    @Override public void close() { if (closed) return; suspend(); closed = true; worker.shutdown(); }

    /**
     * External views for standalone mode: anchor carries the frame clock, and videoGesture gets
     * accessibility text while playing.
     */
    public static final class StandaloneViews {
        public final View anchor;
        public final TextView status;
        public final TextView time;
        public final SeekBar progress;
        public final View videoGesture;
        public final Button play;
        public final Button episodes;
        public final Button tracks;
        public final Button subtitles;
        public final Button quality;
        public final Button next;

        public StandaloneViews(View anchor, View videoGesture, TextView status, TextView time,
                               SeekBar progress, Button play, Button episodes, Button tracks,
                               Button subtitles, Button quality, Button next) {
            this.anchor = anchor;
            this.status = status;
            this.time = time;
            this.progress = progress;
            this.videoGesture = videoGesture;
            this.play = play;
            this.episodes = episodes;
            this.tracks = tracks;
            this.subtitles = subtitles;
            this.quality = quality;
            this.next = next;
        }
    }

}
