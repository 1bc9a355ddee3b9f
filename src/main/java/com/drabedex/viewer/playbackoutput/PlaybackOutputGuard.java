/*
 * Guards protected video playback for one activity: the constructor marks the window and the
 * player's SurfaceView secure, watches display changes and, on newer platform levels, screen
 * capture and visible screen recording. bind installs a parsed policy, and a main-thread tick
 * re-checks every 250 ms that the session is still current, the lease has time left and external
 * displays are secure, while drawing a trace marker over the video. The first failed check calls
 * block, which pauses the player and reports the reason to the listener; after that bind always
 * throws. Public entry points must run on the main thread.
 */
package com.drabedex.viewer.playbackoutput;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class PlaybackOutputGuard implements AutoCloseable {

    /**
     * check maps a false session supplier to SESSION_RETIRED, an exhausted lease to
     * POLICY_UNAVAILABLE and an insecure external display to UNSAFE_EXTERNAL_OUTPUT; the capture
     * callbacks supply CAPTURE_DETECTED.
     */
    public enum Reason {
        POLICY_UNAVAILABLE,
        SESSION_RETIRED,
        UNSAFE_EXTERNAL_OUTPUT,
        CAPTURE_DETECTED
    }

    /**
     * Receives blocked=true once, from block, or blocked=false when capture is seen under a
     * non-PAUSE policy while playback is not yet blocked.
     */
    public interface Listener {
        void changed(Reason reason, boolean blocked);
    }

    private final Activity activity;
    private final PlayerView video;
    private final TextView marker;
    /**
     * Queried on every bind, allowed and check; once it returns false, playback for this guard is
     * treated as retired.
     */
    private final BooleanSupplier current;
    private final Listener listener;
    private final DisplayManager displays;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Both hooks stay null when the platform level is too low or registration threw
     * SecurityException, so close skips them.
     */
    private AutoCloseable capture;
    private AutoCloseable recording;
    private PlaybackOutputPolicy policy;
    /**
     * Receipt time of the policy, not the bind time, so any delay between parsing and bind already
     * counts against the lease.
     */
    private long boundAt;
    /**
     * Set on the first capture or visible recording and never cleared; it makes the marker opaque
     * white and makes a later bind with a PAUSE policy block at once.
     */
    private boolean intensified;
    /**
     * One-way: no shown code resets it, so a blocked guard cannot resume.
     */
    private boolean blocked;
    private boolean closed;

    public PlaybackOutputGuard(Activity activity, PlayerView video, TextView marker, BooleanSupplier current, Listener listener) {
        requireMainThread();
        if (activity == null || video == null || marker == null || current == null || listener == null) {
            throw new IllegalArgumentException();
        }
        this.activity = activity;
        this.video = video;
        this.marker = marker;
        this.current = current;
        this.listener = listener;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        marker.setText("");
        marker.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // setSecure exists only on SurfaceView, so a PlayerView that renders through another
        // surface type is rejected here.
        if (!(video.getVideoSurfaceView() instanceof SurfaceView)) {
            throw new IllegalStateException("Protected SurfaceView required");
        }
        ((SurfaceView) video.getVideoSurfaceView()).setSecure(true);
        displays = (DisplayManager) activity.getSystemService(Activity.DISPLAY_SERVICE);
        if (displays == null) {
            throw new IllegalStateException("Output source unavailable");
        }
        // Display callbacks are delivered through the main-looper handler, so check always runs on
        // the same thread as the rest of the guard.
        displays.registerDisplayListener(displayListener, ui);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                capture = new Capture34(activity, this::captureDetected);
            } catch (SecurityException error) {
                capture = null;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                Recording35 source = new Recording35(activity, this::captureDetected);
                recording = source;
                // A recording already visible at construction only raises intensified; the
                // listener is not called, and the effect appears when a policy is bound.
                if (source.initialVisible) {
                    intensified = true;
                }
            } catch (SecurityException error) {
                recording = null;
            }
        }
    }

    public void bind(PlaybackOutputPolicy next) {
        requireMainThread();
        if (closed || blocked || next == null || !current.getAsBoolean()) {
            throw new IllegalStateException("Output owner retired");
        }
        policy = next;
        boundAt = next.receivedElapsed;
        // Capture seen before binding a PAUSE policy blocks immediately, without starting the
        // tick.
        if (intensified && "PAUSE".equals(next.captureAction)) {
            block(Reason.CAPTURE_DETECTED);
            return;
        }
        check();
        // Removing any pending tick before posting keeps a single tick chain when bind is called
        // again with a newer policy.
        ui.removeCallbacks(tick);
        if (!blocked) {
            ui.post(tick);
        }
    }

    public boolean allowed() {
        requireMainThread();
        // Recomputes the lease and display safety on every call instead of trusting blocked, so it
        // can turn false between ticks before check has blocked.
        return !closed && !blocked && policy != null && current.getAsBoolean() && remaining() > 0L && safe();
    }

    public long remainingMs() {
        requireMainThread();
        return allowed() ? remaining() : 0L;
    }

    private long remaining() {
        // Can go negative. Example: leaseMillis 300000 received at elapsed 1000000; at elapsed
        // 1120000 this gives 300000 - 120000 = 180000.
        return policy == null ? 0L : policy.leaseMillis - (SystemClock.elapsedRealtime() - boundAt);
    }

    // When the policy demands it, every non-default display must be flagged secure.
    private boolean safe() {
        if (policy == null || !policy.blockInsecureExternal) {
            return true;
        }
        try {
            for (Display display : displays.getDisplays()) {
                // The built-in screen is exempt; only added displays must carry the secure flag.
                if (display.getDisplayId() != Display.DEFAULT_DISPLAY
                        && (display.getFlags() & Display.FLAG_SECURE) == 0) {
                    return false;
                }
            }
            return true;
        } catch (RuntimeException error) {
            // Failing to enumerate displays is treated as unsafe output.
            return false;
        }
    }

    private void check() {
        if (closed || policy == null) {
            return;
        }
        // A retired session takes precedence over an expired lease, and both are reported before
        // display safety is considered.
        Reason next = !current.getAsBoolean() ? Reason.SESSION_RETIRED
                : remaining() <= 0L ? Reason.POLICY_UNAVAILABLE : null;
        if (next != null) {
            block(next);
            return;
        }
        if (!safe()) {
            block(Reason.UNSAFE_EXTERNAL_OUTPUT);
        }
    }

    private void captureDetected() {
        if (closed) {
            return;
        }
        intensified = true;
        // Under a WATERMARK policy capture only brightens the marker and notifies without pausing.
        if (policy != null && "PAUSE".equals(policy.captureAction)) {
            block(Reason.CAPTURE_DETECTED);
        } else if (!blocked) {
            listener.changed(Reason.CAPTURE_DETECTED, false);
        }
    }

    private void block(Reason reason) {
        // Makes blocking idempotent, so only the first reason reaches the listener.
        if (closed || blocked) {
            return;
        }
        blocked = true;
        ui.removeCallbacks(tick);
        marker.setText("");
        if (video.getPlayer() != null) {
            video.getPlayer().pause();
        }
        video.setKeepScreenOn(false);
        listener.changed(reason, true);
    }

    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int id) {
            check();
        }

        @Override
        public void onDisplayRemoved(int id) {
            check();
        }

        @Override
        public void onDisplayChanged(int id) {
            check();
        }
    };

    // Re-checks the output state and moves the trace watermark to a slot derived from the current time slice.
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            check();
            if (closed || blocked || policy == null) {
                return;
            }
            // Estimates the server clock as serverAt plus elapsed time since receipt. Example:
            // serverAt 120000, 7000 ms later, sliceMillis 10000 gives server 127000, slice 12,
            // shown in base 36 as "c".
            long server = policy.serverAt + SystemClock.elapsedRealtime() - boundAt;
            long slice = server / policy.sliceMillis;
            String visible = policy.traceID + " · " + Long.toString(slice, 36);
            if (!TextUtils.equals(marker.getText(), visible)) {
                marker.setText(visible);
            }
            if (marker.getAlpha() != 1f) {
                marker.setAlpha(1f);
            }
            int color = intensified ? 0xffffffff : 0x99ffffff;
            if (marker.getCurrentTextColor() != color) {
                marker.setTextColor(color);
            }
            // Deferred to a later main-thread message, and re-checks closed and blocked because
            // either may have changed by then.
            marker.post(() -> {
                if (closed || blocked || !(marker.getParent() instanceof ViewGroup)) {
                    return;
                }
                int[] videoOrigin = new int[2];
                int[] markerOrigin = new int[2];
                video.getLocationInWindow(videoOrigin);
                ((View) marker.getParent()).getLocationInWindow(markerOrigin);
                // slice % 3 cycles the marker through offsets 0, 0.5 and 1, moving it left, centre
                // and right with an 8 px minimum, and down to 12%, 24% or 36% of the video height
                // with a 16 px minimum.
                float offset = (slice % 3L) / 2f;
                // Subtracting the parent's window origin converts the video's position into the
                // coordinates setX and setY use.
                float x = videoOrigin[0] - markerOrigin[0]
                        + Math.max(8f, (video.getWidth() - marker.getWidth() - 16f) * offset);
                float y = videoOrigin[1] - markerOrigin[1]
                        + Math.max(16f, video.getHeight() * (0.12f + 0.12f * (float) (slice % 3L)));
                marker.setX(x);
                // Clamps the marker so its bottom stays 16 px inside the parent, and never above
                // 0.
                marker.setY(Math.min(y, Math.max(0,
                        ((View) marker.getParent()).getHeight() - marker.getHeight() - 16)));
            });
            // The chain stops through block's removeCallbacks, close's removeCallbacksAndMessages,
            // or the early return above.
            ui.postDelayed(this, 250L);
        }
    };

    @Override
    public void close() {
        requireMainThread();
        if (closed) {
            return;
        }
        // Set first so capture, display and posted callbacks arriving during teardown return
        // early.
        closed = true;
        // Clearing the policy makes allowed and remainingMs report nothing playable.
        policy = null;
        ui.removeCallbacksAndMessages(null);
        marker.setText("");
        try {
            // Unregister and close failures are swallowed so one failing hook does not stop the
            // rest of teardown.
            displays.unregisterDisplayListener(displayListener);
        } catch (RuntimeException ignored) {
        }
        if (capture != null) {
            try {
                capture.close();
            } catch (Exception ignored) {
            }
            capture = null;
        }
        if (recording != null) {
            try {
                recording.close();
            } catch (Exception ignored) {
            }
            recording = null;
        }
    }

    /**
     * Locale must match exactly; anything else, such as "zh-TW" or "pt", falls back to English in
     * slot 0. SESSION_RETIRED and POLICY_UNAVAILABLE share the default text, and a null reason
     * throws NullPointerException at the switch.
     */
    public static String message(Reason reason, String locale) {
        boolean chinese = "zh-CN".equals(locale);
        boolean spanish = "es".equals(locale);
        boolean portuguese = "pt-BR".equals(locale);
        int slot = chinese ? 1 : spanish ? 2 : portuguese ? 3 : 0;
        switch (reason) {
            case UNSAFE_EXTERNAL_OUTPUT:
                return new String[]{
                        "Protected playback paused. Disconnect the insecure external display. Use Account Help if needed.",
                        "受保护播放已暂停。请断开不安全的外接显示器，必要时前往账户帮助。",
                        "Reproducción protegida pausada. Desconecta la pantalla externa no segura. Puedes consultar Ayuda de cuenta.",
                        "Reprodução protegida pausada. Desconecte a tela externa insegura. Consulte a Ajuda da conta."
                }[slot];
            case CAPTURE_DETECTED:
                return new String[]{
                        "Screen capture was detected. Playback protection is active; use Account Help if needed.",
                        "检测到屏幕采集，已应用播放保护；必要时前往账户帮助。",
                        "Se detectó captura de pantalla. La protección está activa; consulta Ayuda de cuenta.",
                        "Captura de tela detectada. A proteção está ativa; consulte a Ajuda da conta."
                }[slot];
            default:
                return new String[]{
                        "Playback protection is unavailable or this session ended. Retry explicitly or use Account Help.",
                        "播放保护不可用或当前会话已结束，请明确重试或前往账户帮助。",
                        "La protección no está disponible o la sesión terminó. Reintenta o consulta Ayuda de cuenta.",
                        "A proteção não está disponível ou a sessão terminou. Tente novamente ou consulte a Ajuda da conta."
                }[slot];
        }
    }

    private static void requireMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Output lifecycle requires main thread");
        }
    }

    private static final class Capture34 implements AutoCloseable {
        private final Activity owner;
        private final Activity.ScreenCaptureCallback callback;

        Capture34(Activity owner, Runnable event) {
            this.owner = owner;
            // Adapts the Runnable to the platform callback, which runs on the activity's main
            // executor.
            callback = event::run;
            owner.registerScreenCaptureCallback(owner.getMainExecutor(), callback);
        }

        @Override
        public void close() {
            owner.unregisterScreenCaptureCallback(callback);
        }
    }

    private static final class Recording35 implements AutoCloseable {
        private final WindowManager owner;
        private final Consumer<Integer> callback;
        final boolean initialVisible;

        Recording35(Activity activity, Runnable event) {
            owner = activity.getWindowManager();
            // Only a transition to visible counts as capture; a recording that stops is ignored.
            callback = state -> {
                if (state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE) {
                    event.run();
                }
            };
            // The registration call returns the current recording state, giving the initial
            // visibility.
            initialVisible = owner.addScreenRecordingCallback(
                    activity.getMainExecutor(), callback) == WindowManager.SCREEN_RECORDING_STATE_VISIBLE;
        }

        @Override
        public void close() {
            owner.removeScreenRecordingCallback(callback);
        }
    }
}
