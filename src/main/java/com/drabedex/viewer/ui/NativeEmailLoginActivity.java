/*
 * Shows an email-and-password sign-in page with a second-factor step, a resend button for emailed
 * codes, a guest option, and three exits after success: back to a calling episode, a page saved by
 * AttributionLoginReturn, or home. Slow work runs on a one-thread worker, and results come back
 * through runOnUiThread. Each submit or guest choice holds a Permit, and its results are applied
 * only while that Permit is still current. onResume loads the page language and fonts before input
 * is enabled. onStop, finish and onDestroy all go through leave, which invalidates pending work
 * and wipes typed credentials, and render rebuilds every label and enable state from the fields
 * after each change.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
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
import com.drabedex.viewer.attribution.AttributionLoginReturn;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.GuestIdentityRuntime;
import com.drabedex.viewer.security.GuestLoginMergeCoordinator;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerNativeAuthRuntime;
import com.drabedex.viewer.security.ViewerPasswordLogin;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * visible, closing, busy, active, generation and languageRequest are written only inside the
 * lifecycle lock, because Permit checks read them from worker threads; the remaining fields are
 * used on the UI thread.
 */
public final class NativeEmailLoginActivity extends Activity {
    /**
     * Prefill extras are read once in onCreate; the password extra is then removed from the
     * intent.
     */
    public static final String EXTRA_PREFILL_EMAIL = "prefill_email";
    public static final String EXTRA_PREFILL_PASSWORD = "prefill_password";
    /**
     * When true, the form submits itself once after the language load, provided both fields are
     * non-empty.
     */
    public static final String EXTRA_AUTO_SUBMIT = "auto_submit";
    /**
     * Request code used by openForEpisode; a successful sign-in answers it with RESULT_OK.
     */
    static final int EPISODE_REQUEST = 6120;
    /**
     * With this extra set, success calls setResult and finish instead of opening another page, and
     * render switches the back label and submit text to episode wording.
     */
    private static final String RETURN_TO_EPISODE = "viewer.return_to_episode";
    /**
     * Shown above the form in episode mode; when it is null, a generic current-episode string is
     * shown instead.
     */
    private static final String EPISODE_LABEL = "viewer.login_episode_label";
    /** Set by NativeDeviceRecoveryActivity: sign in with the device key that recovery registered. */
    private static final String RECOVERY_KEY = "native_recovery_key";
    /**
     * One thread with a queue of one, so at most one task runs and one waits. A further submit
     * throws RejectedExecutionException, and every caller treats that as a failed step.
     */
    private final ThreadPoolExecutor pageWorker = new ThreadPoolExecutor(1, 1, 0,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1));
    /**
     * Lock for state that worker threads read through Permit.
     */
    private final Object lifecycle = new Object();
    private EditText email;
    private EditText password;
    private EditText totp;
    private Button submit;
    private Button guestAction;
    private ViewerTopBar topBar;
    /**
     * True while the code field replaces the email and password fields.
     */
    private boolean mfaRequired;
    /**
     * True when the code is sent by email: it is then passed as emailOTP, and the resend button is
     * shown.
     */
    private boolean emailMfaRequired;
    /**
     * Set in onResume and cleared in leave; no Permit counts as current while this is false.
     */
    private boolean visible;
    /**
     * Sticky: leave sets it on finish or destroy and nothing clears it, so resume, submit and
     * guest are refused afterwards.
     */
    private boolean closing;
    /**
     * Bumped by every submit, finish, failure and leave. Any Permit holding an older value is
     * stale.
     */
    private long generation;
    /** The generation at which the current language read started; older reads are stale. */
    private long languageRequest;
    /**
     * Permit of the submit or guest step in flight; null when the page is idle.
     */
    private Permit active;
    /**
     * Permit of the latest guest attempt; the guest button stays disabled while it is current.
     */
    private Permit guestChoice;
    /**
     * Handle used to cancel a language read that has not finished.
     */
    private Future<?> languageRead;
    /**
     * True while an attempt is in flight; render disables input and shows progress.
     */
    private boolean busy;
    /**
     * True from the start of a language read until its result is applied or the submit is
     * rejected; submitEmail refuses to run meanwhile.
     */
    private boolean languageLoading;
    private boolean passwordVisible;
    /**
     * Limits auto-submit to one run per activity instance.
     */
    private boolean prefillSubmitted;
    /**
     * Resources in the chosen page language; null until the first read finishes, after which
     * getResources returns them.
     */
    private Resources pageWords;
    /**
     * String id shown in the status line; render also uses it to pick error or plain styling.
     */
    private int status = R.string.native_auth_ready;
    /** The device ID that native_auth_new_waiting shows: this device, waiting for approval. */
    private String approvalDevice;
    /**
     * A password attempt whose first step signed in, held until the guest merge is prepared; it is
     * discarded if the page leaves or the user picks guest.
     */
    private ViewerPasswordLogin.Attempt pendingAttempt;
    /**
     * Handle returned by beforeNativeLogin; it is closed on failure, on leaving, on picking guest,
     * or once the merge is ready.
     */
    private AutoCloseable guestBefore;
    /**
     * Subscription to session pair changes, closed in onDestroy.
     */
    private AutoCloseable pairObserver;
    /**
     * Created on the first device-key sign-in and closed in onDestroy.
     */
    private ViewerNativeAuthRuntime nativeAuth;

    /**
     * Starts the page for a result, so success returns RESULT_OK to parent under EPISODE_REQUEST
     * instead of opening home.
     */
    static void openForEpisode(Activity parent, String episodeLabel) {
        Intent intent = new Intent(parent, NativeEmailLoginActivity.class)
                .putExtra(RETURN_TO_EPISODE, true)
                .putExtra(EPISODE_LABEL, episodeLabel);
        parent.startActivityForResult(intent, EPISODE_REQUEST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays. Adjust-resize
        // lets the keyboard shrink the layout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Bar colors match the page background; the light flags give dark bar icons, and the light
        // navigation flag only exists from API 26.
        getWindow().setStatusBarColor(Color.rgb(247, 246, 250));
        getWindow().setNavigationBarColor(Color.rgb(247, 246, 250));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | (Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
        setContentView(R.layout.activity_native_email_login);
        ViewerUi.configureWindow(this, true);

        email = findViewById(R.id.native_auth_email);
        password = findViewById(R.id.native_auth_password);
        totp = findViewById(R.id.native_auth_totp);
        submit = findViewById(R.id.native_auth_submit);
        guestAction = findViewById(R.id.native_auth_guest);
        topBar = findViewById(R.id.native_auth_top_bar);
        String prefillEmail = getIntent().getStringExtra(EXTRA_PREFILL_EMAIL);
        String prefillPassword = getIntent().getStringExtra(EXTRA_PREFILL_PASSWORD);
        if (prefillEmail != null) {
            email.setText(prefillEmail);
        }
        if (prefillPassword != null) {
            password.setText(prefillPassword);
        }
        getIntent().removeExtra(EXTRA_PREFILL_PASSWORD);
        // A session change reported with replaced false, while the page is not closing, fails any
        // uncommitted submit and wipes all three fields. A submit that already committed is left
        // to finish.
        pairObserver = SessionPairChanges.observeMutations((revision, replaced) -> runOnUiThread(() -> {
            if (replaced || closing) {
                return;
            }
            if (active != null && !active.committed) {
                failSubmit(active);
            }
            clearCredentials();
            render();
        }));
        // Editing email or password during the code step returns to the credentials step and drops
        // the code. Programmatic clears, such as clearCredentials, fire it too.
        TextWatcher credentialsChanged = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable ignored) {
                if (!mfaRequired) {
                    return;
                }
                mfaRequired = false;
                emailMfaRequired = false;
                totp.setText("");
                status = R.string.native_auth_ready;
                render();
            }
        };
        email.addTextChangedListener(credentialsChanged);
        password.addTextChangedListener(credentialsChanged);
        // No saved instance state, frozen text or autofill for any field, so typed credentials are
        // not kept in saved state or offered to autofill.
        for (EditText field : new EditText[] { email, password, totp }) {
            field.setSaveEnabled(false);
            field.setFreezesText(false);
            if (Build.VERSION.SDK_INT >= 26) {
                field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            }
            field.setBackgroundTintList(null);
            field.setBackground(surface(Color.WHITE, 14, true));
            field.setPadding(dp(16), dp(12), dp(16), dp(12));
            // Focus swaps in a fresh drawable; only the focused field gets the 2dp accent stroke.
            field.setOnFocusChangeListener((changed, focused) -> {
                GradientDrawable surface = surface(Color.WHITE, 14, true);
                if (focused) {
                    surface.setStroke(dp(2), Color.rgb(185, 33, 87));
                }
                changed.setBackground(surface);
            });
        }
        // From API 26, the whole page and its descendants are excluded from autofill.
        if (Build.VERSION.SDK_INT >= 26) {
            findViewById(R.id.native_auth_page).setImportantForAutofill(
                    View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        submit.setBackground(surface(Color.rgb(185, 33, 87), 14, false));
        submit.setBackgroundTintList(null);
        guestAction.setBackgroundTintList(null);
        topBar.backButton().setOnClickListener(v -> onBackPressed());
        ViewerUi.ensureTouchTarget(topBar.backButton());
        ViewerUi.ensureTouchTarget(submit);
        ViewerUi.ensureTouchTarget(guestAction);
        submit.setMinHeight(dp(52));
        // With no content description, accessibility reads the button's current text, which render
        // keeps translated.
        submit.setContentDescription(null);
        guestAction.setMinHeight(dp(52));
        guestAction.setContentDescription(null);
        // Toggles between plain and masked password and keeps the cursor at the end; render then
        // updates the toggle's label.
        findViewById(R.id.ep11_playback_password_visibility).setOnClickListener(v -> {
            passwordVisible = !passwordVisible;
            password.setTransformationMethod(passwordVisible
                    ? null
                    : PasswordTransformationMethod.getInstance());
            password.setSelection(password.length());
            render();
        });
        submit.setOnClickListener(v -> submitEmail());
        guestAction.setOnClickListener(v -> continueAsGuest());
        // Resend calls submitEmail(true), which returns at once unless the email-code step is
        // shown.
        findViewById(R.id.native_auth_retry_email).setOnClickListener(v -> submitEmail(true));
        // Done on the password field submits only on the credentials step; on the code field it
        // always submits.
        password.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE && !mfaRequired) {
                submitEmail();
                return true;
            }
            return false;
        });
        totp.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                submitEmail();
                return true;
            }
            return false;
        });
        // On API 35 and later, the page's margins follow the system bar and keyboard insets.
        if (Build.VERSION.SDK_INT >= 35) {
            Api35Insets.install(findViewById(R.id.native_auth_page));
        }
        applyLineHeights();
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A Permit still active at resume is invalidated by leave(false), which also resets the
        // form before the new language read starts.
        boolean restored;
        synchronized (lifecycle) {
            restored = active != null;
        }
        if (restored) {
            leave(false);
        }
        // Cancels the previous read and purges cancelled tasks, freeing the one-slot queue for the
        // new read.
        if (languageRead != null) {
            languageRead.cancel(true);
        }
        pageWorker.purge();
        final long request;
        synchronized (lifecycle) {
            if (closing) {
                return;
            }
            visible = true;
            // The language result is applied only if no later resume started another read.
            request = ++generation;
            languageRequest = request;
        }
        // Input stays disabled until this read's result is applied.
        languageLoading = true;
        render();
        try {
            // The worker reads the language choice and loads both bundled fonts. A font that fails
            // to load stays null, and applyFonts skips it.
            languageRead = pageWorker.submit(() -> {
                PageUiLanguage.Choice words = PageUiLanguage.readOnWorker(getApplicationContext());
                Typeface[] typefaces = new Typeface[2];
                try {
                    typefaces[0] = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf");
                    typefaces[1] = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
                } catch (RuntimeException ignored) {
                }
                // On the UI thread, the result is dropped if the page left, is closing, or a later
                // resume started another read.
                runOnUiThread(() -> {
                    synchronized (lifecycle) {
                        if (!visible || closing || request != languageRequest) {
                            return;
                        }
                    }
                    pageWords = PageUiLanguage.resources(this, words);
                    languageLoading = false;
                    applyFonts(typefaces);
                    render();
                    // Auto-submit waits for the language so that its messages use the page's
                    // words.
                    maybeAutoSubmit();
                });
            });
        } catch (RuntimeException ignored) {
            languageLoading = false;
            render();
            maybeAutoSubmit();
        }
    }

    /**
     * Fires at most once: the flag is set and the extra removed. If either field is empty, nothing
     * changes, so a later language load checks again.
     */
    private void maybeAutoSubmit() {
        if (!prefillSubmitted
                && getIntent().getBooleanExtra(EXTRA_AUTO_SUBMIT, false)
                && email.length() != 0
                && password.length() != 0) {
            prefillSubmitted = true;
            getIntent().removeExtra(EXTRA_AUTO_SUBMIT);
            submitEmail();
        }
    }

    private void submitEmail() {
        submitEmail(false);
    }

    /**
     * Routes the code by step. Email-code step with "123456": factor "123456", otp "", emailOTP
     * "123456", so the password path is used. Authenticator step: otp "123456", so the device-key
     * path is used. Resend or credentials step: factor is "", so both are empty and the
     * credentials are sent again.
     */
    private void submitEmail(boolean resendEmail) {
        if (resendEmail && !emailMfaRequired) {
            return;
        }
        boolean submitTotp = mfaRequired && !resendEmail;
        String address = email.getText().toString().trim();
        String login = password.getText().toString();
        String factor = submitTotp ? totp.getText().toString().trim() : "";
        String otp = emailMfaRequired ? "" : factor;
        String emailOTP = emailMfaRequired ? factor : "";
        final Permit permit;
        synchronized (lifecycle) {
            // Checks and permit creation share one lock, so a second tap while busy returns here
            // without starting a second attempt.
            if (!visible || closing || busy || languageLoading) {
                return;
            }
            // The first empty field, email before password, gets the error and focus.
            if (address.isEmpty() || login.isEmpty()) {
                status = R.string.native_auth_credentials_required;
                (address.isEmpty() ? email : password).setError(words(status));
                (address.isEmpty() ? email : password).requestFocus();
                render();
                return;
            }
            // Requires exactly six digits; "12345" or "12a456" is refused, with a message that
            // matches the kind of code asked for.
            if (submitTotp && !factor.matches("[0-9]{6}")) {
                status = emailMfaRequired
                        ? R.string.native_auth_email_code_required
                        : R.string.native_auth_code_required;
                totp.setError(words(status));
                totp.requestFocus();
                render();
                return;
            }
            // The new generation makes every older Permit stale.
            permit = new Permit(++generation);
            active = permit;
            busy = true;
        }
        hideKeyboard();
        status = R.string.native_auth_starting;
        render();
        // The recovery flag or an authenticator code goes to the device-key runtime; everything
        // else goes to the password login on the worker.
        if (getIntent().getBooleanExtra(RECOVERY_KEY, false) || !otp.isEmpty()) {
            signInWithDeviceKey(permit, address, login, otp, false);
            return;
        }
        try {
            // begin receives permit::isCurrent as its cancel check. Staleness is tested again on
            // both threads because the Permit can lapse between them, and a stale attempt is
            // discarded.
            pageWorker.submit(() -> {
                ViewerPasswordLogin.Attempt attempt = ViewerPasswordLogin.begin(
                        getApplicationContext(),
                        address,
                        login,
                        otp,
                        emailOTP,
                        permit::isCurrent);
                if (!permit.isCurrent()) {
                    attempt.discardAsync();
                    return;
                }
                runOnUiThread(() -> {
                    if (!permit.isCurrent()) {
                        attempt.discardAsync();
                        return;
                    }
                    // Outcomes other than SIGNED_IN end here with the attempt's mfaMethod. A
                    // signed-in attempt is held until the guest merge is prepared.
                    if (attempt.outcome != ViewerPasswordLogin.Outcome.SIGNED_IN) {
                        finishPasswordAttempt(permit, attempt.outcome, attempt.mfaMethod);
                        return;
                    }
                    pendingAttempt = attempt;
                    prepareGuestAfterPassword(permit, attempt);
                });
            });
        } catch (RuntimeException ignored) {
            failSubmit(permit);
        }
    }

    /**
     * Signs in with a device key through the native runtime: a device that recovered access
     * (NativeDeviceRecoveryActivity sets RECOVERY_KEY) with the key it registered there, and a
     * sign-in with an authenticator code with this device's key, which the runtime first enrolls
     * and activates. When the account's first device is enrolled elsewhere (the runtime answers
     * RECOVERY_REQUIRED), this device enrolls as a new device and waits for the approval of the
     * account's active device, showing its device ID; a later submit goes on with that stored
     * enrollment. The outcomes end the attempt as a password sign-in's do.
     */
    private void signInWithDeviceKey(Permit permit, String address, String login, String code, boolean newDevice) {
        // Created once and reused by later submits, including the new-device retry.
        if (nativeAuth == null) {
            nativeAuth = new ViewerNativeAuthRuntime(this);
        }
        boolean recovered = getIntent().getBooleanExtra(RECOVERY_KEY, false);
        // Ties the runtime to this Permit: it may continue only while the Permit is current, and
        // may commit only once through acquireCommit.
        ViewerNativeAuthRuntime.Lifetime lifetime = new ViewerNativeAuthRuntime.Lifetime() {
            @Override public boolean isCurrent() { return permit.isCurrent(); }
            @Override public boolean acquireCommit() { return permit.acquireCommit(); }
            @Override public Activity activity() { return NativeEmailLoginActivity.this; }
        };
        ViewerNativeAuthRuntime.Listener listener = new ViewerNativeAuthRuntime.Listener() {
            // Last device ID reported before the result, shown while waiting for approval.
            private String candidate;
            @Override public void onState(ViewerNativeAuthRuntime.State state) {}
            @Override public void onApprovalCandidate(String deviceId) { candidate = deviceId; }
            @Override public void onTerminal(ViewerNativeAuthRuntime.Result result) {
                // The retry reuses this Permit with newDevice true, so a second RECOVERY_REQUIRED
                // falls through and is reported as UNAVAILABLE.
                if (result == ViewerNativeAuthRuntime.Result.RECOVERY_REQUIRED && !recovered && !newDevice) {
                    signInWithDeviceKey(permit, address, login, code, true);
                    return;
                }
                // Ends the attempt like finishPasswordAttempt does, but keeps email and password,
                // clears only the code, and shows the waiting device's ID.
                if (result == ViewerNativeAuthRuntime.Result.APPROVAL_REQUIRED && candidate != null
                        && permit.isCurrent()) {
                    synchronized (lifecycle) {
                        busy = false;
                        active = null;
                        ++generation;
                    }
                    totp.setText("");
                    approvalDevice = candidate;
                    status = R.string.native_auth_new_waiting;
                    render();
                    return;
                }
                // SIGNED_IN and REJECTED map straight across, and every other result becomes
                // UNAVAILABLE. The factor is always "", so no MFA step can start from here.
                finishPasswordAttempt(permit,
                        result == ViewerNativeAuthRuntime.Result.SIGNED_IN
                                ? ViewerPasswordLogin.Outcome.SIGNED_IN
                                : result == ViewerNativeAuthRuntime.Result.REJECTED
                                ? ViewerPasswordLogin.Outcome.REJECTED
                                : ViewerPasswordLogin.Outcome.UNAVAILABLE, "");
            }
        };
        // The runtime entry is chosen by mode: recovered first, then new device, then plain; false
        // means nothing started, and the submit fails.
        boolean started = recovered
                ? nativeAuth.startRecoveredEmail(address, login, code, lifetime, listener)
                : newDevice
                ? nativeAuth.startNewDeviceEmail(address, login, code, lifetime, listener)
                : nativeAuth.startEmail(address, login, code, lifetime, listener);
        if (!started) {
            failSubmit(permit);
        }
    }

    /**
     * After the password step signs in: ask GuestLoginMergeCoordinator to prepare, then, if the
     * result is READY or NOT_GUEST, complete the login on the worker with a one-time commit gate.
     * Any other result, a stale Permit or a refused task discards the attempt.
     */
    private void prepareGuestAfterPassword(Permit permit, ViewerPasswordLogin.Attempt attempt) {
        try {
            AutoCloseable before = GuestLoginMergeCoordinator.beforeNativeLogin(
                    this,
                    permit::isCurrent,
                    attempt.verifiedUser(),
                    result -> runOnUiThread(() -> {
                        if (!permit.isCurrent()) {
                            attempt.discardAsync();
                            return;
                        }
                        if (result != GuestLoginMergeCoordinator.BeforeResult.READY
                                && result != GuestLoginMergeCoordinator.BeforeResult.NOT_GUEST) {
                            attempt.discardAsync();
                            pendingAttempt = null;
                            failSubmit(permit);
                            return;
                        }
                        // The before-login handle is closed once preparation succeeds, before
                        // completion runs.
                        closeGuest(guestBefore);
                        guestBefore = null;
                        try {
                            pageWorker.submit(() -> {
                                ViewerPasswordLogin.Outcome completed = ViewerPasswordLogin.complete(
                                        attempt,
                                        permit::isCurrent,
                                        permit::acquireCommit);
                                runOnUiThread(() -> {
                                    // Cleared only when the field still holds this attempt, since
                                    // a newer attempt may have replaced it.
                                    if (pendingAttempt == attempt) {
                                        pendingAttempt = null;
                                    }
                                    if (permit.isCurrent()) {
                                        finishPasswordAttempt(permit, completed, "");
                                    }
                                });
                            });
                        } catch (RuntimeException ignored) {
                            attempt.discardAsync();
                            pendingAttempt = null;
                            failSubmit(permit);
                        }
                    }));
            // The returned handle is kept only while the Permit is current; otherwise it is closed
            // at once and the attempt discarded.
            if (permit.isCurrent()) {
                guestBefore = before;
            } else {
                closeGuest(before);
                attempt.discardAsync();
            }
        } catch (RuntimeException ignored) {
            attempt.discardAsync();
            pendingAttempt = null;
            failSubmit(permit);
        }
    }

    /**
     * Ends a current attempt and applies its outcome: MFA_REQUIRED opens the code step, SIGNED_IN
     * wipes the form and leaves the page. REJECTED or any other outcome clears only the code,
     * keeps email and password, and shows rejected or unavailable.
     */
    private void finishPasswordAttempt(
            Permit permit,
            ViewerPasswordLogin.Outcome outcome,
            String factor) {
        if (!permit.isCurrent()) {
            return;
        }
        synchronized (lifecycle) {
            busy = false;
            active = null;
            ++generation;
        }
        if (outcome == ViewerPasswordLogin.Outcome.MFA_REQUIRED) {
            requireLoginFactor(factor);
            return;
        }
        if (outcome == ViewerPasswordLogin.Outcome.SIGNED_IN) {
            mfaRequired = false;
            emailMfaRequired = false;
            clearCredentials();
            status = R.string.native_auth_signed_in;
            render();
            finishSignIn();
            return;
        }
        totp.setText("");
        status = outcome == ViewerPasswordLogin.Outcome.REJECTED
                ? R.string.native_auth_rejected
                : R.string.native_auth_unavailable;
        render();
    }

    /**
     * Only "EMAIL_CODE" selects an emailed code; any other method, including "" or null, means an
     * authenticator code.
     */
    void requireLoginFactor(String method) {
        mfaRequired = true;
        emailMfaRequired = "EMAIL_CODE".equals(method);
        totp.setText("");
        status = R.string.native_auth_ready;
        render();
        totp.requestFocus();
    }

    /**
     * Stale permits are ignored. Unlike a rejection, a failure also closes the guest handle and
     * wipes all three fields before showing unavailable.
     */
    private void failSubmit(Permit permit) {
        if (!permit.isCurrent()) {
            return;
        }
        closeGuest(guestBefore);
        guestBefore = null;
        synchronized (lifecycle) {
            busy = false;
            active = null;
            ++generation;
        }
        clearCredentials();
        status = R.string.native_auth_unavailable;
        render();
    }

    /**
     * Ignored while hidden, closing or already choosing guest. A held password attempt and guest
     * handle are dropped first, so the guest path replaces any sign-in in progress.
     */
    private void continueAsGuest() {
        if (!visible || closing || (guestChoice != null && guestChoice.isCurrent())) {
            return;
        }
        closeGuest(guestBefore);
        guestBefore = null;
        if (pendingAttempt != null) {
            pendingAttempt.discardAsync();
            pendingAttempt = null;
        }
        // The session revision is read on the UI thread before the worker runs and is passed to
        // leaveForGuest.
        long observedRevision = SessionPairChanges.revision();
        final Permit permit;
        synchronized (lifecycle) {
            permit = new Permit(++generation);
            active = permit;
            busy = true;
        }
        render();
        guestChoice = permit;
        // Disabled directly because render ran before guestChoice was set; render keeps it
        // disabled until this Permit goes stale.
        guestAction.setEnabled(false);
        try {
            // leaveForGuest must return true, or the step throws. The guest runtime closes through
            // try-with-resources, and home opens only if the Permit is still current; any
            // exception fails the step.
            pageWorker.execute(() -> {
                try {
                    if (!new AndroidSessionStore(this)
                            .leaveForGuest(observedRevision, permit::acquireCommit)) {
                        throw new IllegalStateException();
                    }
                    try (GuestIdentityRuntime guest = GuestIdentityRuntime.forHome(
                            this, permit::isCurrent)) {
                        guest.continueAsGuest();
                    }
                    runOnUiThread(() -> {
                        if (permit.isCurrent()) {
                            openHome();
                        }
                    });
                } catch (Exception ignored) {
                    runOnUiThread(() -> {
                        if (permit.isCurrent()) {
                            failSubmit(permit);
                        }
                    });
                }
            });
        } catch (RejectedExecutionException ignored) {
            failSubmit(permit);
        }
    }

    private void finishSignIn() {
        // In episode mode, the caller gets RESULT_OK and this page closes.
        if (getIntent().getBooleanExtra(RETURN_TO_EPISODE, false)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // A sign-in begun on a promotion page opens what that page saved; home is the fallback.
        if (!AttributionLoginReturn.openAfterSignedIn(this, () -> {
            synchronized (lifecycle) {
                return !closing;
            }
        }, this::openHome)) {
            openHome();
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and removes the activities above it.
     * The extras select tab 0 and set the admission flag, and this page then finishes.
     */
    private void openHome() {
        Intent restart = new Intent(this, MainActivity.class)
                .putExtra("com.drabedex.viewer.NAV_TAB", 0)
                .putExtra("com.drabedex.viewer.FORCE_ADMISSION", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(restart);
        finish();
    }

    /**
     * Accepts null and swallows close failures, so teardown always goes on.
     */
    private static void closeGuest(AutoCloseable guest) {
        if (guest != null) {
            try {
                guest.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Shared teardown: onStop and a restored resume pass false; finish, finishAfterTransition and
     * onDestroy pass true. Handles are nulled after use, so repeated calls do not close or discard
     * anything twice.
     */
    private void leave(boolean destroyed) {
        boolean keepText;
        synchronized (lifecycle) {
            // Typed text survives only when stopping on the code step with nothing in flight; a
            // destroy or an in-flight attempt wipes it.
            keepText = mfaRequired && !destroyed && active == null && !busy;
            visible = false;
            // Once set by a destroy, closing stays true, even across later leave(false) calls.
            closing |= destroyed;
            ++generation;
            active = null;
            busy = false;
        }
        closeGuest(guestBefore);
        guestBefore = null;
        if (pendingAttempt != null) {
            pendingAttempt.discardAsync();
            pendingAttempt = null;
        }
        if (languageRead != null) {
            languageRead.cancel(true);
        }
        languageRead = null;
        languageLoading = false;
        // Cancelled futures are purged so they do not occupy the one-slot queue.
        pageWorker.purge();
        if (!keepText) {
            clearCredentials();
        }
        status = R.string.native_auth_ready;
        // submit is null when finish runs before onCreate has bound the views, so render is
        // skipped.
        if (submit != null) {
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
        // Beyond leave, destroy closes the session observer and device runtime, then stops the
        // worker, interrupting any running task.
        leave(true);
        if (pairObserver != null) {
            try {
                pairObserver.close();
            } catch (Exception ignored) {
            }
            pairObserver = null;
        }
        if (nativeAuth != null) {
            nativeAuth.close();
        }
        pageWorker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Runs leave before finishing, so results still in flight are dropped at once rather than
        // at onStop.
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
        // On the code step with nothing in flight, Back returns to the credentials step, clearing
        // password and code but keeping the email; otherwise it closes the page.
        if (mfaRequired && !busy) {
            mfaRequired = false;
            emailMfaRequired = false;
            totp.setText("");
            password.setText("");
            status = R.string.native_auth_ready;
            render();
            password.requestFocus();
            return;
        }
        finish();
    }

    /**
     * Once the language read lands, every lookup through getResources, including dp and line
     * heights, uses the page-language resources.
     */
    @Override
    public Resources getResources() {
        return pageWords == null ? super.getResources() : pageWords;
    }

    /**
     * Masks the password again and empties all three fields; the null checks allow calls from
     * leave before onCreate has bound the views.
     */
    private void clearCredentials() {
        passwordVisible = false;
        if (password != null) {
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        for (EditText field : new EditText[] { email, password, totp }) {
            if (field != null) {
                field.getText().clear();
            }
        }
    }

    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager input = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            if (input != null) {
                input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
            focused.clearFocus();
        }
    }

    /**
     * Rebuilds the whole page from the current fields; it returns early until onCreate has bound
     * the views.
     */
    private void render() {
        if (submit == null) {
            return;
        }
        boolean episode = getIntent().getBooleanExtra(RETURN_TO_EPISODE, false);
        topBar.setBackContentDescription(words(episode && !mfaRequired
                ? R.string.ep11_playback_back_to_episode
                : R.string.native_auth_back));
        TextView episodeContext = findViewById(R.id.ep11_playback_login_context);
        episodeContext.setVisibility(episode ? View.VISIBLE : View.GONE);
        if (episode) {
            String episodeLabel = getIntent().getStringExtra(EPISODE_LABEL);
            episodeContext.setText(episodeLabel != null
                    ? episodeLabel
                    : words(R.string.ep11_playback_current_episode));
        }
        int factorLabel = emailMfaRequired
                ? R.string.native_auth_email_code_label
                : R.string.native_auth_totp_label;
        topBar.setTitle(words(mfaRequired
                ? factorLabel
                : R.string.native_auth_submit));
        ((TextView) findViewById(R.id.native_auth_email_label)).setText(
                words(R.string.native_auth_email_label));
        ((TextView) findViewById(R.id.native_auth_password_label)).setText(
                words(R.string.native_auth_password_label));
        ((TextView) findViewById(R.id.native_auth_totp_label)).setText(
                words(factorLabel));
        ((TextView) findViewById(R.id.native_auth_totp_note)).setText(
                words(emailMfaRequired
                        ? R.string.native_auth_email_code_note
                        : R.string.native_auth_totp_note));
        email.setHint(words(R.string.native_auth_email_hint));
        password.setHint(words(R.string.native_auth_password_hint));
        totp.setHint(words(emailMfaRequired
                ? R.string.native_auth_email_code_hint
                : R.string.native_auth_totp_hint));
        findViewById(R.id.native_auth_credentials).setVisibility(
                mfaRequired ? View.GONE : View.VISIBLE);
        findViewById(R.id.native_auth_factor).setVisibility(
                mfaRequired ? View.VISIBLE : View.GONE);
        submit.setText(words(mfaRequired
                ? R.string.native_auth_verify
                : episode
                ? R.string.ep11_playback_sign_in_email
                : R.string.native_auth_next));
        guestAction.setText(words(R.string.native_auth_guest));
        guestAction.setEnabled(guestChoice == null || !guestChoice.isCurrent());
        guestAction.setAlpha(1f);

        TextView statusView = findViewById(R.id.native_auth_status);
        // The waiting message is a format string filled with approvalDevice; every other status is
        // a plain string.
        statusView.setText(status == R.string.native_auth_new_waiting
                ? (pageWords == null ? getResources() : pageWords).getString(status, approvalDevice)
                : words(status));
        statusView.setVisibility(status == R.string.native_auth_ready ? View.GONE : View.VISIBLE);
        boolean error = status == R.string.native_auth_credentials_required
                || status == R.string.native_auth_code_required
                || status == R.string.native_auth_email_code_required
                || status == R.string.native_auth_rejected
                || status == R.string.native_auth_unavailable;
        if (error) {
            GradientDrawable surface = new GradientDrawable();
            surface.setColor(0xfffff0f1);
            surface.setCornerRadius(dp(16));
            statusView.setBackground(surface);
            statusView.setPadding(dp(16), dp(16), dp(16), dp(16));
            statusView.setTextColor(0xff281d31);
            statusView.setTextSize(14);
            statusView.setMinHeight(dp(53));
        } else {
            statusView.setBackground(null);
            statusView.setPadding(0, 0, 0, 0);
            statusView.setTextColor(0xff756d7c);
            statusView.setTextSize(13);
            statusView.setMinHeight(0);
        }
        // Line spacing adds the target height minus the font's own spacing: for an error at
        // scaledDensity 2.0, 21 gives 42px, and a font spacing of 36 adds 6px.
        int lineHeight = Math.round((error ? 21 : 18)
                * getResources().getDisplayMetrics().scaledDensity);
        statusView.setLineSpacing(lineHeight
                - statusView.getPaint().getFontMetricsInt(null), 1f);
        boolean interactive;
        synchronized (lifecycle) {
            // Input is enabled only while visible, not closing, not busy and the language is
            // loaded.
            interactive = visible && !closing && !busy && !languageLoading;
        }
        email.setEnabled(interactive);
        password.setEnabled(interactive);
        totp.setEnabled(interactive);
        submit.setEnabled(interactive);
        Button passwordVisibility = findViewById(R.id.ep11_playback_password_visibility);
        passwordVisibility.setEnabled(interactive);
        passwordVisibility.setText(words(passwordVisible
                ? R.string.ep11_playback_hide_password
                : R.string.ep11_playback_show_password));
        Button retryEmail = findViewById(R.id.native_auth_retry_email);
        retryEmail.setText(words(R.string.native_auth_retry_email));
        retryEmail.setVisibility(emailMfaRequired ? View.VISIBLE : View.GONE);
        retryEmail.setEnabled(interactive);
        submit.setAlpha(interactive ? 1f : .55f);
        findViewById(R.id.native_auth_progress).setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up a string in the page language when it is loaded, and in the default resources
     * otherwise.
     */
    private String words(int label) {
        Resources activeWords = pageWords == null ? getResources() : pageWords;
        return activeWords.getString(label);
    }

    /**
     * Regular face for fields and body text, bold for labels and buttons; a face that failed to
     * load leaves those views unchanged. Line heights are reapplied because spacing depends on
     * font metrics.
     */
    private void applyFonts(Typeface[] typefaces) {
        for (int id : new int[] {
                R.id.native_auth_email,
                R.id.native_auth_password,
                R.id.native_auth_totp,
                R.id.native_auth_totp_note,
                R.id.native_auth_status
        }) {
            if (typefaces[0] != null) {
                ((TextView) findViewById(id)).setTypeface(typefaces[0]);
            }
        }
        for (int id : new int[] {
                R.id.native_auth_title,
                R.id.native_auth_email_label,
                R.id.native_auth_password_label,
                R.id.native_auth_totp_label,
                R.id.native_auth_submit,
                R.id.native_auth_guest
        }) {
            if (typefaces[1] != null) {
                ((TextView) findViewById(id)).setTypeface(typefaces[1]);
            }
        }
        applyLineHeights();
    }

    /**
     * Each pair is a view id and a line height in sp. For example, 34 at scaledDensity 3.0 gives
     * 102px, and the added spacing is 102 minus the font's own spacing.
     */
    private void applyLineHeights() {
        int[][] lines = {
                {R.id.native_auth_title, 34},
                {R.id.native_auth_email_label, 18},
                {R.id.native_auth_password_label, 18},
                {R.id.native_auth_totp_label, 18},
                {R.id.native_auth_totp_note, 17},
                {R.id.native_auth_status, 18},
                {R.id.native_auth_submit, 21},
                {R.id.native_auth_guest, 21}
        };
        for (int[] line : lines) {
            TextView text = findViewById(line[0]);
            text.setIncludeFontPadding(false);
            int lineHeight = Math.round(line[1] * getResources().getDisplayMetrics().scaledDensity);
            text.setLineSpacing(lineHeight - text.getPaint().getFontMetricsInt(null), 1f);
        }
    }

    /**
     * Rounds to the nearest pixel: 14 at density 2.75 is 38.5, which becomes 39.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded fill, with an optional 1dp border in a light outline color.
     */
    private GradientDrawable surface(int color, int radiusDp, boolean hairline) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (hairline) {
            drawable.setStroke(dp(1), Color.rgb(229, 223, 233));
        }
        return drawable;
    }

    /**
     * Token for one attempt: current while the page is visible, not closing, this Permit is active
     * and the generation is unchanged.
     */
    private final class Permit {
        private final long originalGeneration;
        /**
         * Volatile because the session observer reads it without the lock.
         */
        private volatile boolean committed;

        Permit(long originalGeneration) {
            this.originalGeneration = originalGeneration;
        }

        boolean isCurrent() {
            synchronized (lifecycle) {
                return visible
                        && !closing
                        && active == this
                        && originalGeneration == generation;
            }
        }

        /**
         * One-time commit gate: true only on the first call made while the Permit is current;
         * later calls return false.
         */
        boolean acquireCommit() {
            synchronized (lifecycle) {
                if (visible
                        && !closing
                        && active == this
                        && originalGeneration == generation
                        && !committed) {
                    committed = true;
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Applies system bar and keyboard insets as margins on the root, whose layout params must be
     * MarginLayoutParams.
     */
    private static final class Api35Insets {
        static void install(View root) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                        view.getLayoutParams();
                // Params are reassigned only when a margin differs, so unchanged insets do not
                // cause another layout pass.
                if (params.leftMargin != bars.left
                        || params.topMargin != bars.top
                        || params.rightMargin != bars.right
                        || params.bottomMargin != bars.bottom) {
                    params.leftMargin = bars.left;
                    params.topMargin = bars.top;
                    params.rightMargin = bars.right;
                    params.bottomMargin = bars.bottom;
                    view.setLayoutParams(params);
                }
                // Insets are returned unconsumed, so child views still receive them.
                return insets;
            });
            // Asks for a first inset dispatch right after installing the listener.
            root.requestApplyInsets();
        }
    }
}
