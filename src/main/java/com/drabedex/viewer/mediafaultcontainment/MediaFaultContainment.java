/*
 * Guards playback of one protected media item on a PlayerView. It keeps a full-size cover view
 * over the player until rendering is proven, and re-checks the session, grant, output and render
 * conditions after every player event, attach change, animation frame and grant expiry. The first
 * failed check tears playback down. The constructor registers the listeners and runs the first
 * check. inspect either schedules the next check or ends ownership through contain (which reports
 * a Reason) or close (which is silent). Both set retired, so teardown runs at most once. Every
 * entry point must run on the main looper. Static helpers turn a Reason into localized text.
 */
package com.drabedex.viewer.mediafaultcontainment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.playback.ProtectedMediaSource;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class MediaFaultContainment implements AutoCloseable {
    /**
     * Passed to the failure consumer and used by message to pick the string resource.
     */
    public enum Reason {
        SESSION_CHANGED, DELIVERY_EXPIRED, OUTPUT_UNAVAILABLE, MEDIA_UNPROVEN, MEDIA_ERROR
    }

    /**
     * Built only by contain, and only when the view had been presented, session and output still
     * held, and the reason was MEDIA_ERROR or a DELIVERY_EXPIRED with render proof still true. It
     * records where playback stood and whether it was meant to play.
     */
    public static final class InterruptedView {
        public final long positionMs;
        public final boolean wantsPlay;

        private InterruptedView(long positionMs, boolean wantsPlay) {
            this.positionMs = positionMs;
            this.wantsPlay = wantsPlay;
        }
    }

    /**
     * Covers are recognized by this tag's identity, compared by reference, so a new owner can
     * remove covers that earlier instances left in the same PlayerView.
     */
    private static final Object COVER_TAG = new Object();

    private final PlayerView view;
    private final ExoPlayer player;
    private final ProtectedMediaSource.Grant grant;
    private final BooleanSupplier originalCurrent;
    private final BooleanSupplier outputCurrent;
    private final BooleanSupplier renderProof;
    private final Runnable cancelOriginal;
    private final Consumer<Reason> failure;
    private final View cover;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Play-intent, state, playing and track changes all re-run the full check; a player error
     * skips the checks and contains at once with MEDIA_ERROR.
     */
    private final Player.Listener events = new Player.Listener() {
        @Override
        public void onPlayWhenReadyChanged(boolean ignored, int reason) {
            inspect();
        }

        @Override
        public void onPlaybackStateChanged(int ignored) {
            inspect();
        }

        @Override
        public void onIsPlayingChanged(boolean ignored) {
            inspect();
        }

        @Override
        public void onTracksChanged(Tracks ignored) {
            inspect();
        }

        @Override
        public void onPlayerError(PlaybackException ignored) {
            contain(Reason.MEDIA_ERROR);
        }
    };
    /**
     * Re-attaching re-checks; detaching from the window ends ownership with SESSION_CHANGED.
     */
    private final View.OnAttachStateChangeListener attachment = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View ignored) {
            inspect();
        }

        @Override
        public void onViewDetachedFromWindow(View ignored) {
            contain(Reason.SESSION_CHANGED);
        }
    };
    /**
     * Two separate Runnable instances let view.removeCallbacks(frame) and
     * ui.removeCallbacks(expiry) each cancel only their own pending post.
     */
    private final Runnable frame = this::inspect;
    private final Runnable expiry = this::inspect;
    /**
     * Set once render proof holds in READY or ENDED and never cleared, so a later BUFFERING state
     * with proof keeps the cover hidden.
     */
    private boolean presented;
    /**
     * Position frozen at the first stopActual, clamped to zero, and reported by currentPositionMs
     * from then on.
     */
    private long stoppedPositionMs;
    private boolean stoppedActual;
    /**
     * Set by contain or close; afterwards inspect, contain and close all return at once.
     */
    private boolean retired;
    private InterruptedView checkpoint;

    /**
     * Requires the main thread, non-null arguments, and a view already bound to this player. The
     * final inspect can fail and call failure before the constructor returns.
     */
    public MediaFaultContainment(PlayerView view, ExoPlayer player,
                                 ProtectedMediaSource.Grant grant,
                                 BooleanSupplier originalCurrent, BooleanSupplier outputCurrent,
                                 BooleanSupplier renderProof, Runnable cancelOriginal,
                                 Consumer<Reason> failure) {
        main();
        if (view == null || player == null || grant == null || originalCurrent == null ||
                outputCurrent == null || renderProof == null || cancelOriginal == null ||
                failure == null || view.getPlayer() != player) {
            throw new IllegalArgumentException("An actual captured media owner is required");
        }
        this.view = view;
        this.player = player;
        this.grant = grant;
        this.originalCurrent = originalCurrent;
        this.outputCurrent = outputCurrent;
        this.renderProof = renderProof;
        this.cancelOriginal = cancelOriginal;
        this.failure = failure;
        cover = new View(view.getContext());
        cover.setBackgroundColor(0xFF24152C);
        cover.setTag(COVER_TAG);
        // Being clickable makes the cover consume touches, so the player controls beneath it
        // cannot be used while it shows.
        cover.setClickable(true);
        cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.addView(cover, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Remove covers left in this view by earlier owners, keeping only this one.
        for (int index = view.getChildCount() - 1; index >= 0; index--) {
            View child = view.getChildAt(index);
            if (child != cover && child.getTag() == COVER_TAG) {
                view.removeView(child);
            }
        }
        player.addListener(events);
        view.addOnAttachStateChangeListener(attachment);
        inspect();
    }

    /**
     * Throws unless called on the main looper; every public method and callback path goes through
     * it.
     */
    private static void main() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Actual media teardown requires the UI thread");
        }
    }

    /**
     * A supplier that throws counts as failed proof, so a broken check leads to containment rather
     * than a crash.
     */
    private boolean proof(BooleanSupplier source) {
        try {
            return source.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Checks run in a fixed order and the first failure picks the reason. For example, if both the
     * grant and the output are gone, DELIVERY_EXPIRED is reported. A view rebound to another
     * player ends ownership silently through close.
     */
    private void inspect() {
        main();
        if (retired) return;
        // Clearing both pending checks first means each pass leaves at most one frame and one
        // expiry callback queued.
        view.removeCallbacks(frame);
        ui.removeCallbacks(expiry);
        if (view.getPlayer() != player) {
            close();
            return;
        }
        if (!proof(originalCurrent)) {
            contain(Reason.SESSION_CHANGED);
            return;
        }
        if (!proof(grant::active)) {
            contain(Reason.DELIVERY_EXPIRED);
            return;
        }
        if (!proof(outputCurrent)) {
            contain(Reason.OUTPUT_UNAVAILABLE);
            return;
        }
        boolean proven = proof(renderProof);
        // Playing without render proof is a fault; paused without proof only covers the view and
        // keeps playback paused.
        if (player.isPlaying() && !proven) {
            contain(Reason.MEDIA_UNPROVEN);
            return;
        }
        if (!proven) {
            cover.setVisibility(View.VISIBLE);
            cover.bringToFront();
            if (player.getPlayWhenReady()) player.pause();
        } else {
            int state = player.getPlaybackState();
            // The cover hides only after proof has held in READY or ENDED at least once.
            if (state == Player.STATE_READY || state == Player.STATE_ENDED) presented = true;
            cover.setVisibility(presented ? View.GONE : View.VISIBLE);
        }
        // Player calls above can trigger callbacks that retire this owner; schedule
        // nothing further in that case.
        if (retired) return;
        // The expiry check is posted to fire when the grant runs out, while the frame check
        // repeats on each animation frame. A remainingMs of zero or less contains immediately.
        long remaining = grant.remainingMs();
        if (remaining <= 0L) {
            contain(Reason.DELIVERY_EXPIRED);
            return;
        }
        ui.postDelayed(expiry, remaining);
        view.postOnAnimation(frame);
    }

    /**
     * Only the first call records the position, so repeated teardown keeps the earliest one. The
     * cover is shown only if the view still shows this player or none. Each player call is guarded
     * on its own so the later steps still run.
     */
    private void stopActual() {
        if (!stoppedActual) {
            stoppedActual = true;
            try {
                stoppedPositionMs = Math.max(0L, player.getCurrentPosition());
            } catch (RuntimeException ignored) {
                stoppedPositionMs = 0L;
            }
        }
        if (view.getPlayer() == player || view.getPlayer() == null) {
            cover.setVisibility(View.VISIBLE);
            cover.bringToFront();
        }
        try {
            player.pause();
        } catch (RuntimeException ignored) {}
        try {
            player.stop();
        } catch (RuntimeException ignored) {}
        try {
            player.clearMediaItems();
        } catch (RuntimeException ignored) {}
        if (view.getPlayer() == player) {
            try {
                view.setPlayer(null);
            } catch (RuntimeException ignored) {}
        }
        if (view.getPlayer() == null) {
            view.setKeepScreenOn(false);
        }
    }

    private void detachObservers() {
        view.removeCallbacks(frame);
        ui.removeCallbacks(expiry);
        player.removeListener(events);
        view.removeOnAttachStateChangeListener(attachment);
    }

    /**
     * retired is set before anything else, so callbacks fired during teardown return early. The
     * checkpoint is taken before stopActual, which stops and clears the player. The grant, the
     * player and the original are released in turn, and failure is always called last.
     */
    private void contain(Reason reason) {
        main();
        if (retired) return;
        retired = true;
        if (presented && proof(originalCurrent) && proof(outputCurrent) &&
                (reason == Reason.MEDIA_ERROR || (reason == Reason.DELIVERY_EXPIRED &&
                        proof(renderProof)))) {
            try {
                // Ended playback leaves checkpoint null.
                if (player.getPlaybackState() != Player.STATE_ENDED) {
                    checkpoint = new InterruptedView(player.getCurrentPosition(),
                            player.getPlayWhenReady());
                }
            } catch (RuntimeException ignored) {}
        }
        detachObservers();
        // Teardown steps are guarded individually so one failing step does not
        // skip the rest or the failure callback.
        try {
            grant.close();
        } catch (RuntimeException ignored) {}
        stopActual();
        try {
            cancelOriginal.run();
        } catch (RuntimeException ignored) {}
        failure.accept(reason);
    }

    /**
     * Same release as contain but without a checkpoint, cancelOriginal or failure callback.
     * inspect uses it when the view has been bound to a different player.
     */
    @Override
    public void close() {
        main();
        if (retired) return;
        retired = true;
        detachObservers();
        // As in contain(), a failing grant must not skip stopping playback.
        try {
            grant.close();
        } catch (RuntimeException ignored) {}
        stopActual();
    }

    /**
     * Before teardown this reads the live player position; after it, the frozen value.
     */
    public long currentPositionMs() {
        main();
        return stoppedActual ? stoppedPositionMs : Math.max(0L, player.getCurrentPosition());
    }

    public InterruptedView checkpoint() {
        main();
        return checkpoint;
    }

    /**
     * Lets a caller force an immediate full check, for instance after the state behind a supplier
     * changes.
     */
    public void enforceCurrentProof() {
        inspect();
    }

    /**
     * Only the four listed tags get locale-specific Resources; any other value, including null,
     * returns the context's own. The configuration is copied so the context's configuration is
     * left unchanged.
     */
    public static Resources words(Context context, String locale) {
        if (!Arrays.asList("en-US", "zh-CN", "es", "pt-BR").contains(locale)) {
            return context.getResources();
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocales(new LocaleList(Locale.forLanguageTag(locale)));
        return context.createConfigurationContext(configuration).getResources();
    }

    /**
     * MEDIA_ERROR shares the default branch; a null reason makes the switch throw
     * NullPointerException.
     */
    public static String message(Context context, String locale, Reason reason) {
        int resource;
        switch (reason) {
            case SESSION_CHANGED:
                resource = R.string.media_fault_containment_session;
                break;
            case DELIVERY_EXPIRED:
                resource = R.string.media_fault_containment_expired;
                break;
            case OUTPUT_UNAVAILABLE:
                resource = R.string.media_fault_containment_output;
                break;
            case MEDIA_UNPROVEN:
                resource = R.string.media_fault_containment_unproven;
                break;
            default:
                resource = R.string.media_fault_containment_error;
                break;
        }
        return words(context, locale).getString(resource);
    }
}
