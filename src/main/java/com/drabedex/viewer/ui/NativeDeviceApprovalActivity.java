/*
 * Runs a secured page where the user types a candidate value and grants or denies it through
 * ViewerNativeApprovalRuntime, showing each progress state and the final result. The fields
 * visible, closing, busy, generation and active are shared with runtime callbacks and guarded by
 * the lifecycle lock. Each attempt gets a Permit that captures the current generation and session
 * revision. Any later change to either one makes that attempt's callbacks stale. onResume loads
 * the page language and fonts on a one-thread worker and applies them on the UI thread. leave()
 * runs on stop, finish, destroy and session change, cancelling work and invalidating outstanding
 * permits.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerNativeApprovalRuntime;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class NativeDeviceApprovalActivity extends Activity {
    /**
     * Monitor guarding visible, closing, busy, generation, active and every Permit's delivered
     * flag, so UI-thread code and runtime callbacks see one consistent snapshot.
     */
    private final Object lifecycle = new Object();
    /**
     * One thread plus a queue of one allows at most one running and one waiting task. A further
     * submit is rejected with a RuntimeException, which onResume catches.
     */
    private final ThreadPoolExecutor pageWorker = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1)
    );
    /**
     * Holds a string resource id, not text, so render() can re-resolve it through the current page
     * resources after a language change.
     */
    private int status = R.string.native_approval_ready;
    private EditText candidate;
    private Button grant;
    private Button deny;
    private Button signIn;
    private AutoCloseable sessionObservation;
    private ViewerNativeApprovalRuntime runtime;
    /**
     * Last session revision this page has handled; reconcileSession compares it with
     * SessionPairChanges and each Permit records it at creation.
     */
    private long sessionRevision;
    private boolean visible;
    private boolean closing;
    private boolean busy;
    private boolean signInNeeded;
    private boolean languageLoading;
    /**
     * Bumped by every new attempt, terminal result, leave() and resume; any captured value that no
     * longer matches marks stale work. Example: submit creates a permit at 5, onStop makes it 6,
     * so that permit's later onState calls are ignored.
     */
    private long generation;
    /**
     * Permit of the attempt in flight, or null; isCurrent also requires identity with this field,
     * not just a matching generation.
     */
    private Permit active;
    /**
     * Localised resources chosen on resume; once set, getResources() returns them for all strings
     * and display metrics.
     */
    private Resources pageWords;
    private Future<?> languageRead;

    @Override
    protected void onCreate(Bundle ignoredState) {
        super.onCreate(ignoredState);
        // FLAG_SECURE keeps the window content out of screenshots and the recents thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().setStatusBarColor(Color.rgb(247, 246, 250));
        getWindow().setNavigationBarColor(Color.rgb(247, 246, 250));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        : 0)
        );
        setContentView(R.layout.activity_native_device_approval);

        runtime = new ViewerNativeApprovalRuntime(getApplicationContext());
        candidate = findViewById(R.id.native_approval_candidate);
        // The baseline revision is taken before observing, so a change arriving later is detected
        // when reconcileSession compares revisions on the UI thread.
        sessionRevision = SessionPairChanges.revision();
        sessionObservation = SessionPairChanges.observe(
                () -> runOnUiThread(this::reconcileSession));
        grant = findViewById(R.id.native_approval_grant);
        deny = findViewById(R.id.native_approval_deny);
        signIn = findViewById(R.id.native_approval_sign_in);
        // Disabling save and freeze means the typed value is not restored after the activity is
        // recreated.
        candidate.setSaveEnabled(false);
        candidate.setFreezesText(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            candidate.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            findViewById(R.id.native_approval_page)
                    .setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        candidate.setBackgroundTintList(null);
        candidate.setBackground(surface(Color.WHITE, 12, true));
        candidate.setPadding(dp(16), dp(12), dp(16), dp(12));
        // The focused field swaps its 1dp grey border for a 2dp accent border; a new drawable is
        // built each time instead of mutating the shared one.
        candidate.setOnFocusChangeListener((view, focused) -> {
            GradientDrawable shape = surface(Color.WHITE, 12, true);
            if (focused) {
                shape.setStroke(dp(2), Color.rgb(185, 33, 87));
            }
            view.setBackground(shape);
        });
        grant.setBackground(surface(Color.rgb(185, 33, 87), 14, false));
        deny.setBackground(surface(Color.rgb(237, 231, 242), 14, false));
        grant.setBackgroundTintList(null);
        deny.setBackgroundTintList(null);
        signIn.setBackground(surface(Color.rgb(185, 33, 87), 14, false));
        signIn.setBackgroundTintList(null);
        grant.setOnClickListener(
                view -> submit(ViewerNativeApprovalRuntime.Decision.GRANT));
        deny.setOnClickListener(
                view -> submit(ViewerNativeApprovalRuntime.Decision.DENY));
        signIn.setOnClickListener(view -> signInAgain());
        findViewById(R.id.native_approval_back).setOnClickListener(view -> finish());
        // Only the Done action is consumed, and it merely hides the keyboard; it never submits.
        candidate.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            hideKeyboard();
            return true;
        });
        // From API 35 onward the page root's margins follow the system bars and keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Api35Insets.install(findViewById(R.id.native_approval_page));
        }
        // Applied once with default faces so spacing is right before fonts load, then again from
        // applyFonts.
        applyLineHeights();
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handles any session change that happened while paused before deciding on the previous
        // attempt.
        reconcileSession();
        boolean previousAttempt;
        synchronized (lifecycle) {
            previousAttempt = active != null;
        }
        // An attempt still active on resume is abandoned: leave(false) cancels the runtime and
        // clears the draft because busy is still set.
        if (previousAttempt) {
            leave(false);
        }
        if (languageRead != null) {
            languageRead.cancel(true);
        }
        // Removes cancelled tasks from the worker queue so its single slot is free for the read
        // submitted below.
        pageWorker.purge();
        signInNeeded = false;
        status = R.string.native_approval_ready;
        final long request;
        synchronized (lifecycle) {
            if (closing) {
                return;
            }
            visible = true;
            // The read's result is applied only if this request is still current. Example: resume
            // takes 3, the user stops (4) and resumes (5) before the first read finishes, so its
            // callback sees 3 != 5 and discards it.
            request = ++generation;
        }
        // While true, the form stays disabled so nothing is submitted before the chosen language
        // is shown.
        languageLoading = true;
        render();
        try {
            languageRead = pageWorker.submit(() -> {
                PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(
                        getApplicationContext());
                Typeface regular = null;
                Typeface bold = null;
                Typeface display = null;
                // Faces load in order, so one failure leaves it and every later face null.
                // applyFonts skips null entries and keeps the default typeface for them.
                try {
                    regular = Typeface.createFromAsset(
                            getAssets(), "fonts/Manrope-Regular.ttf");
                    bold = Typeface.createFromAsset(
                            getAssets(), "fonts/Manrope-Bold.ttf");
                    display = Typeface.createFromAsset(
                            getAssets(), "fonts/Manrope-ExtraBold.ttf");
                } catch (RuntimeException ignored) {
                    // Faces loaded before the failure are still used.
                }
                Typeface[] faces = new Typeface[]{regular, bold, display};
                long requestAtStart = request;
                runOnUiThread(() -> {
                    synchronized (lifecycle) {
                        if (!visible || closing || requestAtStart != generation) {
                            return;
                        }
                    }
                    pageWords = PageUiLanguage.resources(this, choice);
                    languageLoading = false;
                    applyFonts(faces);
                    render();
                });
            });
        } catch (RuntimeException ignored) {
            // When the worker rejects the task, the page stays usable with its default resources
            // and fonts.
            languageLoading = false;
            render();
        }
    }

    private void submit(ViewerNativeApprovalRuntime.Decision decision) {
        // A session change during submit cancels everything, and the user must press again.
        if (reconcileSession()) {
            return;
        }
        // An empty field resets the status and moves focus to the field without starting an
        // attempt.
        if (candidate.getText().length() == 0) {
            status = R.string.native_approval_ready;
            render();
            candidate.requestFocus();
            return;
        }
        final Permit permit;
        synchronized (lifecycle) {
            // Checked and claimed under one lock so a double tap cannot start two attempts. The
            // ++generation makes any older permit stale.
            if (!visible || closing || busy || languageLoading || signInNeeded) {
                return;
            }
            permit = new Permit(++generation);
            active = permit;
            busy = true;
        }
        hideKeyboard();
        signInNeeded = false;
        status = R.string.native_approval_starting;
        render();
        boolean accepted;
        try {
            accepted = runtime.start(
                    candidate.getText().toString(),
                    decision,
                    permit,
                    new ViewerNativeApprovalRuntime.Listener() {
                        @Override
                        public void onState(ViewerNativeApprovalRuntime.State state) {
                            // Progress from a stale permit is dropped so it cannot overwrite a
                            // newer attempt's status.
                            if (!permit.isCurrent()) {
                                return;
                            }
                            status = stateText(state);
                            render();
                        }

                        @Override
                        public void onTerminal(ViewerNativeApprovalRuntime.Result result) {
                            if (!permit.isCurrent()) {
                                return;
                            }
                            // Clearing active and bumping generation makes this permit stale, so a
                            // repeated terminal call for the same attempt is ignored.
                            synchronized (lifecycle) {
                                busy = false;
                                active = null;
                                ++generation;
                            }
                            clearCandidate();
                            status = resultText(result);
                            // Granted, denied and sign-in-required results lock the form and show
                            // the sign-in button. Every other result leaves the form editable for
                            // another try.
                            signInNeeded = result
                                    == ViewerNativeApprovalRuntime.Result.GRANTED
                                    || result == ViewerNativeApprovalRuntime.Result.DENIED
                                    || result
                                    == ViewerNativeApprovalRuntime.Result.SIGN_IN_REQUIRED;
                            render();
                        }
                    }
            );
        } catch (RuntimeException ignored) {
            // An exception from start is handled like a refused start; cancel releases whatever
            // the runtime began.
            runtime.cancel();
            accepted = false;
        }
        // The isCurrent check keeps a terminal result or leave() that already ran inside start
        // from being overwritten by the unavailable message.
        if (!accepted && permit.isCurrent()) {
            synchronized (lifecycle) {
                busy = false;
                active = null;
                ++generation;
            }
            clearCandidate();
            status = R.string.native_approval_unavailable;
            render();
        }
    }

    private void signInAgain() {
        synchronized (lifecycle) {
            // Re-sign-in is offered only after a result that required it and while no attempt is
            // running.
            if (!visible || closing || busy || !signInNeeded) {
                return;
            }
        }
        // leave(true) marks the page closing before the login page starts, so no callback can
        // re-enable this form.
        leave(true);
        startActivity(new Intent(this, NativeEmailLoginActivity.class));
        finish();
    }

    /**
     * Invalidates all in-flight work. closePage makes closing permanent through |=, so later
     * resumes return early and submits are refused.
     */
    private void leave(boolean closePage) {
        final boolean clearDraft;
        synchronized (lifecycle) {
            // Stopping an idle page keeps the typed draft; closing the page or interrupting an
            // attempt clears it.
            clearDraft = closePage || busy;
            visible = false;
            closing |= closePage;
            ++generation;
            active = null;
            busy = false;
        }
        if (runtime != null) {
            runtime.cancel();
        }
        if (languageRead != null) {
            languageRead.cancel(true);
        }
        languageRead = null;
        languageLoading = false;
        signInNeeded = false;
        pageWorker.purge();
        if (clearDraft) {
            clearCandidate();
        }
        status = R.string.native_approval_ready;
        // render() needs bound views; grant is null when leave runs before onCreate reached
        // findViewById.
        if (grant != null) {
            render();
        }
    }

    @Override
    protected void onStop() {
        leave(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: invalidate and cancel first, then detach the session observer, close the
        // runtime and interrupt the worker thread.
        leave(true);
        try {
            if (sessionObservation != null) {
                sessionObservation.close();
            }
        } catch (Exception ignored) {
            // Best-effort observer teardown cannot affect the page lifecycle.
        }
        if (runtime != null) {
            runtime.close();
        }
        pageWorker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void finish() {
        leave(true);
        super.finish();
    }

    @Override
    public void finishAfterTransition() {
        leave(true);
        super.finishAfterTransition();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public Resources getResources() {
        // Read once into a local so the null check and the return use the same value.
        Resources preferred = pageWords;
        return preferred == null ? super.getResources() : preferred;
    }

    /**
     * Returns true when the session revision changed since last seen. leave(false) then cancels
     * and invalidates, and a page that was showing is made visible again with an empty, editable
     * form.
     */
    private boolean reconcileSession() {
        long revision = SessionPairChanges.revision();
        if (sessionRevision == revision) {
            return false;
        }
        sessionRevision = revision;
        boolean wasVisible = visible;
        leave(false);
        clearCandidate();
        // closing is read after leave(false), which only sets it if it was already set, so a
        // finishing page stays hidden.
        if (wasVisible && !closing) {
            synchronized (lifecycle) {
                visible = true;
            }
            render();
        }
        return true;
    }

    private void clearCandidate() {
        if (candidate != null) {
            candidate.getText().clear();
        }
    }

    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager keyboard = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            if (keyboard != null) {
                keyboard.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
            focus.clearFocus();
        }
    }

    /**
     * Every label is re-resolved on each call, so switching pageWords takes effect on the next
     * render. Enabled state is computed from one locked snapshot.
     */
    private void render() {
        if (grant == null) {
            return;
        }
        int[][] labels = {
                {R.id.native_approval_back, R.string.native_approval_back},
                {R.id.native_approval_title, R.string.native_approval_title},
                {R.id.native_approval_heading, R.string.native_approval_heading},
                {R.id.native_approval_intro, R.string.native_approval_intro},
                {R.id.native_approval_candidate_label,
                        R.string.native_approval_candidate_label},
                {R.id.native_approval_candidate_note,
                        R.string.native_approval_candidate_note},
                {R.id.native_approval_grant, R.string.native_approval_grant},
                {R.id.native_approval_deny, R.string.native_approval_deny},
                {R.id.native_approval_sign_in, R.string.native_approval_sign_in},
                {R.id.native_approval_note, R.string.native_approval_note}
        };
        for (int[] word : labels) {
            ((TextView) findViewById(word[0])).setText(words(word[1]));
        }
        candidate.setHint(words(R.string.native_approval_candidate_hint));
        ((TextView) findViewById(R.id.native_approval_status)).setText(words(status));
        final boolean editable;
        final boolean signInEnabled;
        synchronized (lifecycle) {
            // Editing needs a visible, idle page with language loaded and no pending sign-in; the
            // sign-in button needs the opposite sign-in state.
            editable = visible && !closing && !busy && !languageLoading && !signInNeeded;
            signInEnabled = visible && !closing && !busy && signInNeeded;
        }
        candidate.setEnabled(editable);
        grant.setEnabled(editable);
        deny.setEnabled(editable);
        grant.setAlpha(editable ? 1.0F : 0.55F);
        deny.setAlpha(editable ? 1.0F : 0.55F);
        // Visibility follows signInNeeded alone, so during closing the button can show but stay
        // disabled.
        signIn.setVisibility(signInNeeded ? View.VISIBLE : View.GONE);
        signIn.setEnabled(signInEnabled);
        findViewById(R.id.native_approval_progress).setVisibility(
                busy ? View.VISIBLE : View.GONE);
    }

    private String words(int id) {
        return getResources().getString(id);
    }

    /**
     * faces holds regular, bold and display in slots 0, 1 and 2, as built in onResume.
     */
    private void applyFonts(Typeface[] faces) {
        int[] regularIds = {
                R.id.native_approval_intro,
                R.id.native_approval_candidate,
                R.id.native_approval_candidate_note,
                R.id.native_approval_status,
                R.id.native_approval_note
        };
        for (int id : regularIds) {
            if (faces[0] != null) {
                ((TextView) findViewById(id)).setTypeface(faces[0]);
            }
        }
        int[] boldIds = {
                R.id.native_approval_back,
                R.id.native_approval_title,
                R.id.native_approval_candidate_label,
                R.id.native_approval_grant,
                R.id.native_approval_deny
        };
        for (int id : boldIds) {
            if (faces[1] != null) {
                ((TextView) findViewById(id)).setTypeface(faces[1]);
            }
        }
        if (faces[1] != null) {
            signIn.setTypeface(faces[1]);
        }
        if (faces[2] != null) {
            ((TextView) findViewById(R.id.native_approval_heading)).setTypeface(faces[2]);
        }
        // Typeface changes alter font metrics, so line spacing is recomputed.
        applyLineHeights();
    }

    /**
     * Each entry pairs a view with a target line height in sp.
     */
    private void applyLineHeights() {
        int[][] lines = {
                {R.id.native_approval_title, 24},
                {R.id.native_approval_heading, 38},
                {R.id.native_approval_candidate_label, 18},
                {R.id.native_approval_intro, 17},
                {R.id.native_approval_candidate_note, 17},
                {R.id.native_approval_note, 17},
                {R.id.native_approval_status, 18},
                {R.id.native_approval_grant, 21},
                {R.id.native_approval_deny, 21},
                {R.id.native_approval_sign_in, 21}
        };
        for (int[] line : lines) {
            TextView text = findViewById(line[0]);
            text.setIncludeFontPadding(false);
            // Extra spacing is the target height minus the font's natural line height. Example: 24
            // sp at scaledDensity 2.0 is 48 px; with natural metrics of 40 px, 8 px is added.
            int pixels = Math.round(line[1]
                    * getResources().getDisplayMetrics().scaledDensity);
            text.setLineSpacing(pixels - text.getPaint().getFontMetricsInt(null), 1.0F);
        }
    }

    /**
     * Converts dp to pixels with rounding; for example 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable surface(int color, int radius, boolean stroke) {
        GradientDrawable result = new GradientDrawable();
        result.setColor(color);
        result.setCornerRadius(dp(radius));
        if (stroke) {
            result.setStroke(dp(1), Color.rgb(229, 223, 233));
        }
        return result;
    }

    /**
     * Any state without its own string, including the first one, shows the starting text.
     */
    private static int stateText(ViewerNativeApprovalRuntime.State state) {
        switch (state) {
            case RESOLVING:
                return R.string.native_approval_resolving;
            case SIGNING:
                return R.string.native_approval_signing;
            case RECORDING:
                return R.string.native_approval_recording;
            case VERIFYING:
                return R.string.native_approval_verifying;
            default:
                return R.string.native_approval_starting;
        }
    }

    /**
     * Results without a specific string fall back to the unavailable message.
     */
    private static int resultText(ViewerNativeApprovalRuntime.Result result) {
        switch (result) {
            case GRANTED:
                return R.string.native_approval_granted;
            case DENIED:
                return R.string.native_approval_denied;
            case REJECTED:
                return R.string.native_approval_rejected;
            case THROTTLED:
                return R.string.native_approval_throttled;
            case SIGN_IN_REQUIRED:
                return R.string.native_approval_sign_in_required;
            case UNSUPPORTED_DEVICE:
                return R.string.native_approval_unsupported;
            case EXPIRED:
                return R.string.native_approval_expired;
            case CANCELLED:
                return R.string.native_approval_cancelled;
            default:
                return R.string.native_approval_unavailable;
        }
    }

    /**
     * Lifetime token handed to the runtime. It captures the generation and session revision at
     * creation and reports whether its attempt may still touch the page.
     */
    private final class Permit implements ViewerNativeApprovalRuntime.Lifetime {
        private final long originalGeneration;
        private final long originalSessionRevision;
        private boolean delivered;

        Permit(long value) {
            originalGeneration = value;
            originalSessionRevision = sessionRevision;
        }

        @Override
        public boolean isCurrent() {
            synchronized (lifecycle) {
                return visible
                        && !closing
                        && active == this
                        && originalGeneration == generation
                        && originalSessionRevision == SessionPairChanges.revision();
            }
        }

        @Override
        public boolean acquireDelivery() {
            synchronized (lifecycle) {
                if (visible
                        && !closing
                        && active == this
                        && originalGeneration == generation
                        && !delivered
                        && originalSessionRevision == SessionPairChanges.revision()) {
                    delivered = true;
                    return true;
                }
                return false;
            }
        }

        @Override
        public Activity activity() {
            return NativeDeviceApprovalActivity.this;
        }
    }

    private static final class Api35Insets {
        static void install(View root) {
            // Margins take the combined system bar and keyboard insets, so content sits above the
            // keyboard.
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets safe = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                ViewGroup.MarginLayoutParams margins =
                        (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // setLayoutParams triggers a new layout pass, so it runs only when a margin
                // actually differs.
                if (margins.leftMargin != safe.left
                        || margins.topMargin != safe.top
                        || margins.rightMargin != safe.right
                        || margins.bottomMargin != safe.bottom) {
                    margins.leftMargin = safe.left;
                    margins.topMargin = safe.top;
                    margins.rightMargin = safe.right;
                    margins.bottomMargin = safe.bottom;
                    view.setLayoutParams(margins);
                }
                // Insets are returned unconsumed so child views still receive them.
                return insets;
            });
            // Requests a first dispatch so margins are set without waiting for an inset change.
            root.requestApplyInsets();
        }
    }
}
