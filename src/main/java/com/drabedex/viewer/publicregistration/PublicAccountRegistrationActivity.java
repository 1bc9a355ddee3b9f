/*
 * Drives an account sign-up screen built entirely in code. It loads the page language and fonts,
 * fetches the policy documents, issues and checks an email challenge, then completes the account
 * and hands the credentials to the email login screen. Every controller step runs on one
 * single-thread worker through act(), and its result is posted back and applied only if current()
 * still matches the generation captured when the step started. Boolean flags such as policyReady,
 * pending, emailAccepted and accountCreated hold the flow's state, and render() recomputes all
 * visibility and enabled states from them after each change. retire(), suspendPending() and
 * closeController() bump the generation so that late results from an abandoned session are
 * dropped.
 */
package com.drabedex.viewer.publicregistration;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.ui.NativeEmailLoginActivity;
import com.drabedex.viewer.ui.SafePageInsets;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class PublicAccountRegistrationActivity extends Activity {
    /**
     * Packed ARGB color ints shared by the drawable and text styling helpers below.
     */
    private static final int CANVAS = -526598, BORDER = -1712151, INK = -14148303;
    private static final int MUTED = -9081476, ACCENT = -4644521, SECONDARY = -1185806;
    /**
     * One thread runs every language load and controller call in submission order; onDestroy
     * interrupts it with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Guards creating and clearing controller together with the generation bump in
     * closeController(); controller is volatile because the worker thread reads it outside the
     * lock.
     */
    private final Object controllerLock = new Object();
    private volatile RegistrationController controller;
    
    /**
     * Most recent worker task, cancelled with interruption by closeController() and by onPause()
     * during a language load.
     */
    private Future<?> job;
    /**
     * Session token: each task captures it at submission, and its result is ignored once
     * closeController() has incremented it.
     */
    private volatile long generation;
    /**
     * Written on the UI thread in onResume, onPause and onDestroy and read by current() on the
     * worker, hence volatile.
     */
    private volatile boolean visible, closing;
    /**
     * busy rejects a second act() or loadLanguage() while one task is in flight; the other flags
     * mirror registration progress, which render() turns into visibility.
     */
    private boolean busy, initialized, policyReady, pending, submitted, emailAccepted;
    private boolean accountCreated, canAcknowledge, issueRetry, completionRetry, challengeExhausted;
    /**
     * Token for language loads: a load's callback applies only if no later load, retire() or
     * onPause() has incremented it since.
     */
    private long languageGeneration;
    private boolean languageLoading;
    private boolean languageReadFailed;
    /**
     * locale is the language the policy was fetched in and uiLocale is the page language; they
     * differ when the policy language is pinned or was set by the policy response.
     */
    private String locale = "en-US";
    private String uiLocale = "en-US";
    private boolean policyLoading, policyLocalePinned;
    /**
     * Lower bound for the password's UTF-8 byte count, taken from the policy within 1 to 72; zero
     * until a policy arrives.
     */
    private int minimumPasswordBytes;
    /**
     * Status message id kept so that translate() can re-render it in a new language;
     * languagePreviousStatus restores it after a reload.
     */
    private int statusId = R.string.public_registration_ready;
    private int languagePreviousStatus = R.string.public_registration_ready;
    /**
     * Credentials kept only to prefill the login screen after a created account; retire() clears
     * them.
     */
    private String completedEmail = "", completedPassword = "";
    /**
     * Resources that every text lookup goes through; replaced with localized resources once the
     * page language has been read.
     */
    private Resources words;
    private Typeface regular, bold, extraBold;
    private Button back, read, issue, checkMail, create, restart, receipt, ack, login;
    private EditText email, code, password, name;
    private CheckBox terms, privacy, age;
    private TextView status, actionStatus, policyHint, legal;
    private ScrollView pageScroll, policyBox;
    private LinearLayout content;
    private LinearLayout formCard;
    private AutoCloseable pairObserver;
    /**
     * Maps each input field to its caption, used to hide both together and to refresh the field's
     * content description after translation; keys are compared by instance.
     */
    private final IdentityHashMap<EditText, TextView> captions = new IdentityHashMap<>();
    /**
     * Every view whose text came from bind(), with its string id, so that translate() can set it
     * again in the new language.
     */
    private final IdentityHashMap<TextView, Integer> translated = new IdentityHashMap<>();
    @Override
    protected void onCreate(Bundle saved) {
        // Saved state is ignored so no entered input is restored; the window is kept secure.
        super.onCreate(null);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        words = getResources();
        // The observer callback resets the whole flow on the UI thread. build() draws a first page
        // with default resources and no custom typefaces, which loadLanguage() later rebuilds.
        pairObserver = SessionPairChanges.observe(() -> runOnUiThread(() -> retire(R.string.public_registration_ended)));  build(); }

    /**
     * Converts dp to pixels with rounding, e.g. 52 dp at density 2.625 gives 136.5, which rounds
     * to 137.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private String text(int id) {
        return words.getString(id);
    }

    private void bind(TextView view, int id) {
        translated.put(view, id);
        view.setText(text(id));
    }

    /**
     * Zero maps to an empty message. The password requirement is formatted with the current
     * minimumPasswordBytes each time it is shown; other ids are plain lookups.
     */
    private String statusText(int state) {
        return state == 0 ? "" : state == R.string.public_registration_require_password
                ? words.getString(state, minimumPasswordBytes) : text(state);
    }

    /**
     * The card status and the action status mirror the same message; actionStatus is still null
     * when the first build() sets the status.
     */
    private void setStatus(int state) {
        statusId = state;
        status.setText(statusText(state));
        if (actionStatus != null) actionStatus.setText(statusText(state));
    }

    /**
     * Shows the message beside the action buttons, announces it to accessibility services and
     * scrolls to it; the scroll is posted because the view's top is only known after the next
     * layout pass.
     */
    private void showActionStatus(int state) {
        setStatus(state);
        actionStatus.setVisibility(View.VISIBLE);
        actionStatus.announceForAccessibility(actionStatus.getText());
        pageScroll.post(() -> pageScroll.smoothScrollTo(0, actionStatus.getTop()));
    }

    /**
     * Re-applies every bound string after a language change. The back label is set separately
     * because it carries a prefix. Field descriptions are copied from their captions, so that loop
     * must run after the captions are retranslated.
     */
    private void translate() {
        for (Map.Entry<TextView, Integer> entry : translated.entrySet())
            entry.getKey().setText(text(entry.getValue()));
        back.setText("‹  " + text(R.string.public_registration_back));
        for (Map.Entry<EditText, TextView> entry : captions.entrySet())
            entry.getKey().setContentDescription(entry.getValue().getText());
        if (policyBox != null)
            policyBox.setContentDescription(text(R.string.public_registration_policy_scroll_hint));
        status.setText(statusText(statusId));
        if (actionStatus != null) actionStatus.setText(statusText(statusId));
    }

    /**
     * Rounded solid background with an optional 1 dp border; the radius is given in dp.
     */
    private GradientDrawable surface(int color, int radius, boolean stroke) {
        GradientDrawable value = new GradientDrawable(); value.setColor(color); value.setCornerRadius(dp(radius));
        if (stroke) value.setStroke(dp(1), BORDER); return value;
    }

    /**
     * Adds a bound caption to whichever layout content currently points at, which build() switches
     * to the form card for the form section.
     */
    private TextView label(int id) {
        TextView value = new TextView(this); bind(value, id); value.setTextSize(13f); value.setTextColor(INK);
        if (bold != null) value.setTypeface(bold); value.setPadding(0, dp(12), 0, dp(8));
        content.addView(value, new LinearLayout.LayoutParams(-1, -2)); return value;
    }

    /**
     * Creates a caption with a single-line input below it, linked by a generated id so
     * accessibility reads the caption for the field. Saving, frozen text and autofill are turned
     * off, so typed values, passwords included, are not kept in saved state.
     */
    private EditText field(int labelId, int type) {
        TextView caption = label(labelId); caption.setTextSize(12f); caption.setTextColor(-9082244);
        EditText value = new EditText(this); caption.setLabelFor(View.generateViewId());
        value.setId(caption.getLabelFor());
        value.setContentDescription(text(labelId));
        value.setSingleLine(true); value.setInputType(type); value.setSaveEnabled(false);
        value.setFreezesText(false); value.setTextSize(15f); value.setTextColor(INK); value.setHintTextColor(MUTED);
        if (regular != null) value.setTypeface(regular); value.setBackgroundTintList(null);
        value.setBackground(surface(0xffffffff, 14, true)); value.setPadding(dp(16), dp(12), dp(16), dp(12));
        // Builds a fresh background on each focus change, with a 2 dp accent border only while
        // focused.
        value.setOnFocusChangeListener((view, focused) -> { GradientDrawable item = surface(0xffffffff, 14, true);
            if (focused) item.setStroke(dp(2), ACCENT); view.setBackground(item); });
        if (Build.VERSION.SDK_INT >= 26) value.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        content.addView(value, new LinearLayout.LayoutParams(-1, dp(52)));
        captions.put(value, caption);
        return value;
    }

    private Button button(int labelId, Runnable action) {
        // The listed ids are the primary actions and get white text on the accent color.
        Button value = new Button(this); boolean primary = labelId == R.string.public_registration_read
                || labelId == R.string.public_registration_issue
                || labelId == R.string.public_registration_create
                || labelId == R.string.public_registration_confirm_totp;
        bind(value, labelId); value.setAllCaps(false); value.setTextSize(15f); value.setTextColor(primary ? 0xffffffff : INK);
        if (bold != null) value.setTypeface(bold); value.setMinHeight(dp(52)); value.setBackgroundTintList(null);
        StateListDrawable state = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so the disabled state must come before
        // the empty set, which matches every state.
        state.addState(new int[] { -android.R.attr.state_enabled }, surface(-3620404, 14, false));
        state.addState(new int[] { }, surface(primary ? ACCENT : SECONDARY, 14, false));
        value.setBackground(state); value.setStateListAnimator(null);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2); layout.topMargin = dp(12);
        content.addView(value, layout); value.setOnClickListener(ignored -> action.run()); return value;
    }

    private CheckBox checkbox(int id) {
        CheckBox value = new CheckBox(this);
        bind(value, id);
        value.setTextSize(13f); value.setTextColor(INK);
        if (regular != null) value.setTypeface(regular); value.setButtonTintList(ColorStateList.valueOf(ACCENT));
        value.setSaveEnabled(false);
        content.addView(value, new LinearLayout.LayoutParams(-1, -2));
        // Any consent toggle triggers a full render().
        value.setOnCheckedChangeListener((ignored, checked) -> render()); return value;
    }

    /**
     * Builds the entire view tree and replaces the content view. Because it runs again after the
     * first language load, the caption and translation maps are cleared first so they hold only
     * the new views.
     */
    private void build() {
        captions.clear();
        translated.clear();
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(CANVAS);
        back = new Button(this); back.setText("‹  " + text(R.string.public_registration_back)); back.setAllCaps(false); back.setTextColor(INK);
        back.setTextSize(14f); back.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); back.setPadding(dp(24), 0, dp(24), 0);
        back.setBackgroundColor(Color.TRANSPARENT); back.setStateListAnimator(null); back.setOnClickListener(ignored -> finish());
        root.addView(back, new LinearLayout.LayoutParams(dp(160), dp(64)));
        // The page scroll takes all the height left under the back button through its weight of 1.
        ScrollView scroll = new ScrollView(this); pageScroll = scroll; scroll.setFillViewport(true);
        scroll.setBackgroundColor(CANVAS);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(24), dp(24), dp(24), dp(32));
        scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
        SafePageInsets.installSystemBars(root);
        getWindow().setStatusBarColor(CANVAS); getWindow().setNavigationBarColor(CANVAS);
        View decor = getWindow().getDecorView(); int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | (Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
        decor.setSystemUiVisibility(flags);
        // Excludes the whole page from autofill, not only the individual fields.
        if (Build.VERSION.SDK_INT >= 26) content.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        TextView title = label(R.string.public_registration_title); title.setTextSize(26f); if (bold != null) title.setTypeface(bold);
        LinearLayout privacyCard = new LinearLayout(this); privacyCard.setOrientation(LinearLayout.VERTICAL); privacyCard.setPadding(dp(16), dp(12), dp(16), dp(12)); privacyCard.setBackground(surface(-1117953, 16, false)); LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(-1, -2); cardLayout.topMargin = dp(16); content.addView(privacyCard, cardLayout);
        TextView privacyCopy = new TextView(this); bind(privacyCopy, R.string.public_registration_intro); privacyCopy.setTextSize(13f); privacyCopy.setTextColor(INK); if (regular != null) privacyCopy.setTypeface(regular); privacyCard.addView(privacyCopy);
        status = new TextView(this); setStatus(R.string.public_registration_ready); status.setTextSize(13f); status.setTextColor(INK); status.setPadding(0, dp(4), 0, 0); if (regular != null) status.setTypeface(regular); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); privacyCard.addView(status);

        // Retries the language read while it has failed or has never completed; otherwise
        // refetches the policy in the current policy locale.
        read = button(R.string.public_registration_read, () -> {
            if (languageReadFailed || !initialized) loadLanguage();
            else act("policy", controller -> controller.policy(locale)); });

        // Temporarily points content at the form card so that the helper calls below add their
        // views into it; content goes back to the page layout after the consent boxes.
        LinearLayout pageContent = content;
        content = formCard = new LinearLayout(this);
        formCard.setOrientation(LinearLayout.VERTICAL);
        formCard.setPadding(dp(16), dp(8), dp(16), dp(16));
        formCard.setBackground(surface(0xffffffff, 16, false));
        LinearLayout.LayoutParams formLayout = new LinearLayout.LayoutParams(-1, -2);
        formLayout.topMargin = dp(24);
        pageContent.addView(formCard, formLayout);

        policyHint = label(R.string.public_registration_policy_scroll_hint);
        policyBox = new ScrollView(this); policyBox.setSaveEnabled(false);
        policyBox.setFocusable(true); policyBox.setContentDescription(text(R.string.public_registration_policy_scroll_hint));
        policyBox.setVerticalScrollBarEnabled(true); policyBox.setFillViewport(false); policyBox.setBackground(surface(0xffffffff, 12, true));
        content.addView(policyBox, new LinearLayout.LayoutParams(-1, dp(220))); legal = new TextView(this); legal.setTextSize(13f); legal.setTextColor(INK);
        legal.setPadding(dp(16), dp(12), dp(16), dp(12)); legal.setSaveEnabled(false);
        if (regular != null) legal.setTypeface(regular);
        legal.setMovementMethod(LinkMovementMethod.getInstance());
        policyBox.addView(legal, new FrameLayout.LayoutParams(-1, -2));
        // While a gesture is in progress, the outer page is told not to intercept it, so the
        // nested policy box can scroll; returning false leaves normal handling to the ScrollView.
        policyBox.setOnTouchListener((view, event) -> {
            int action = event.getActionMasked(); view.getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL); return false; });

        email = field(R.string.public_registration_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The address is read on the UI thread before submission because the worker must not touch
        // views.
        issue = button(R.string.public_registration_issue, () -> { String address = email.getText().toString(); act("challenge", controller -> controller.issue(address)); });
        // Checks on the challenge already sent instead of issuing a new one.
        checkMail = button(R.string.public_registration_check_email, () -> act("challenge", RegistrationController::challengeReceipt));
        code = field(R.string.public_registration_code, InputType.TYPE_CLASS_NUMBER);
        // Asks the keyboard not to learn from the typed code.
        code.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_NEXT);
        password = field(R.string.public_registration_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        name = field(R.string.public_registration_name, InputType.TYPE_CLASS_TEXT);
        terms = checkbox(R.string.public_registration_terms); privacy = checkbox(R.string.public_registration_privacy); age = checkbox(R.string.public_registration_age);
        content = pageContent;
        actionStatus = new TextView(this); actionStatus.setTextSize(13f); actionStatus.setTextColor(INK);
        actionStatus.setPadding(dp(16), dp(12), dp(16), dp(12)); actionStatus.setBackground(surface(SECONDARY, 14, false));
        if (regular != null) actionStatus.setTypeface(regular);
        actionStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        actionStatus.setVisibility(View.GONE); LinearLayout.LayoutParams actionStatusLayout = new LinearLayout.LayoutParams(-1, -2);
        actionStatusLayout.topMargin = dp(12); content.addView(actionStatus, actionStatusLayout);
        create = button(R.string.public_registration_create, () -> {
            // Checks run in the order consent, code, password, and each failure stops with its own
            // message. The code must be exactly six ASCII digits after trimming. The password
            // limit counts UTF-8 bytes, not characters: an eight-character password containing one
            // 'ä' is nine bytes.
            if (!terms.isChecked() || !privacy.isChecked() || !age.isChecked()) { showActionStatus(R.string.public_registration_require_consent); return; }
            String typed = code.getText().toString().trim(), secret = password.getText().toString(), legalName = name.getText().toString();
            if (!typed.matches("[0-9]{6}")) { showActionStatus(R.string.public_registration_require_code); return; }
            int secretBytes = secret.getBytes(StandardCharsets.UTF_8).length;
            if (secretBytes < minimumPasswordBytes || secretBytes > 72) { showActionStatus(R.string.public_registration_require_password); return; }
            // The trimmed email and the raw password are kept for the login handoff in accept().
            completedEmail = email.getText().toString().trim(); completedPassword = secret;
            actionStatus.setVisibility(View.VISIBLE);
            act("complete", owner -> owner.complete(typed, secret, legalName)); });
        // Clears the accepted state and the typed code, then on the worker resets the exhausted
        // challenge before issuing a new one to the same address.
        restart = button(R.string.public_registration_restart_code, () -> {
            String address = email.getText().toString(); emailAccepted = false; code.setText("");
            act("restart", owner -> { owner.resetExhaustedChallenge(); return owner.issue(address); }); });
        receipt = button(R.string.public_registration_receipt, () -> act("receipt", RegistrationController::receipt));
        // Ack and sign-in send the same acknowledgement; accept() is what tells them apart.
        ack = button(R.string.public_registration_ack, () -> act("ack", controller -> { controller.acknowledge(); return null; }));
        login = button(R.string.public_registration_sign_in, () -> act("signin", controller -> { controller.acknowledge(); return null; }));
        render();
    }

    /**
     * Reads the page language again on every resume.
     */
    @Override protected void onResume() { super.onResume(); visible = true; loadLanguage(); }

    /**
     * Does nothing while another task runs, while the screen is hidden or while it is closing.
     */
    private void loadLanguage() {
        if (busy || !visible || closing) return;
        // Keeps the status to restore after the reload; after a failed read the status shown is
        // the failure, so the one from before it is kept instead.
        if (!languageReadFailed) languagePreviousStatus = statusId;
        // owner ties the callback to the current session, and translation ties it to this
        // particular load.
        long owner = generation, translation = ++languageGeneration;
        languageLoading = busy = true; render();
        job = worker.submit(() -> {
            PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(getApplicationContext());
            Typeface regularFace = null, boldFace = null, extraBoldFace = null;
            // Fonts are loaded only before the first successful build. If loading throws, the
            // remaining faces stay null and the views keep the default typeface through the null
            // checks.
            if (!initialized) try {
                regularFace = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf");
                boldFace = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
                extraBoldFace = Typeface.createFromAsset(getAssets(), "fonts/Manrope-ExtraBold.ttf");
            } catch (RuntimeException ignored) { }
            Typeface safeRegular = regularFace, safeBold = boldFace, safeExtraBold = extraBoldFace;
            runOnUiThread(() -> {
                // Drops the result if the session ended or if a newer load, retire() or onPause()
                // superseded this one.
                if (!current(owner) || languageGeneration != translation) return;
                languageLoading = false;
                busy = false;
                // An unreadable language leaves the page in the retry state, with the read button
                // offering another attempt.
                if (!choice.readable) {
                    languageReadFailed = true;
                    setStatus(R.string.public_registration_unavailable); render(); return; }
                languageReadFailed = false; words = PageUiLanguage.resources(this, choice); uiLocale = choice.tag;
                // The policy follows the page language only while no policy is shown, no challenge
                // is pending and the policy language is not pinned.
                if (!policyReady && !pending && !policyLocalePinned) locale = uiLocale;
                int status;
                // The first success rebuilds the page with the loaded fonts and resources; later
                // ones only retranslate the existing views and restore the earlier status.
                if (!initialized) {
                    regular = safeRegular; bold = safeBold; extraBold = safeExtraBold; build();
                    initialized = true; status = R.string.public_registration_ready;
                } else {
                    translate(); status = languagePreviousStatus;
                }
                setStatus(status); render();
                // busy was cleared above, so this act() is not rejected. The policy is fetched
                // only when none is shown, no challenge is pending and no account was created.
                if (!policyReady && !pending && !accountCreated)
                    act("policy", policyController -> policyController.policy(locale)); });
        });
    }

    /**
     * True only while the screen is visible, not closing, not finishing or destroyed, and still on
     * the generation the caller captured; it is called from both threads.
     */
    private boolean current(long expected) {
        return visible && !closing && generation == expected && !isFinishing() && !isDestroyed();
    }

    /**
     * Creates the controller lazily under the same lock that closeController() uses to bump the
     * generation. It passes current() to RegistrationWire.require before creating the controller
     * and again before returning it. The new controller receives a check bound to that generation.
     */
    private RegistrationController controllerFor(long expected) throws Exception {
        synchronized (controllerLock) {
            RegistrationWire.require(current(expected));
            if (controller == null) {
                controller = new RegistrationController(getApplicationContext(), () -> current(expected));
            }
            RegistrationWire.require(current(expected));
            return controller;
        }
    }

    /**
     * A controller call that runs on the worker and returns the map that accept() reads, which may
     * be null.
     */
    interface Action { Map<String, Object> run(RegistrationController controller) throws Exception; }
    /**
     * Runs one controller call on the worker and applies its result on the UI thread. Only one
     * task runs at a time: busy rejects new calls until the result is applied, and the captured
     * generation discards results from a session that has since been retired, suspended or
     * replaced.
     */
    private void act(String operation, Action action) {
        if (busy || !visible || closing) return;
        long expected = generation; busy = true; policyLoading = operation.equals("policy");
        if (policyLoading) legal.setText(text(R.string.public_registration_policy_loading));
        setStatus(R.string.public_registration_busy); render();
        job = worker.submit(() -> {
            Map<String, Object> value = null; boolean hasPending = false, hasSubmitted = false, retry = false, retryCreate = false, restartable = false; int error = 0;
            // After the call, current() and the identity of controller are checked again, so a
            // result from a controller that was swapped out in the meantime is not applied.
            try { RegistrationController owner = controllerFor(expected); RegistrationWire.require(current(expected)); value = action.run(owner); RegistrationWire.require(current(expected) && controller == owner);
                hasPending = owner.pending(); hasSubmitted = owner.submitted(); }
            catch (RegistrationWire.Rejected exception) { error = (exception instanceof RegistrationWire.ChallengeExhausted) ? R.string.public_registration_exhausted : R.string.public_registration_rejected;
                try { RegistrationController owner = controller; if (owner != null) { hasPending = owner.pending(); hasSubmitted = owner.submitted(); } }
                catch (Exception ignored) { error = R.string.public_registration_unavailable; } }
            catch (Exception exception) { error = R.string.public_registration_unknown;
                try { RegistrationController owner = controller; if (owner != null) { hasPending = owner.pending(); hasSubmitted = owner.submitted(); } } catch (Exception ignored) { } }
            // Retry and exhaustion flags are read after every outcome, success or failure; a
            // failure to read them overrides any earlier message with unavailable.
            try {
                RegistrationController owner = controller;
                if (owner != null) { retry = owner.issueRetryAllowed(); retryCreate = owner.completionRetryAllowed(); restartable = owner.challengeExhausted(); }
            } catch (Exception exception) { error = R.string.public_registration_unavailable; }
            // Copies the results into effectively final locals so that the UI lambda can capture
            // them.
            Map<String, Object> completed = value; boolean created = hasPending, sent = hasSubmitted, reissue = retry, recreate = retryCreate, reset = restartable; int failure = error;
            runOnUiThread(() -> {
                // busy is cleared only when the result still applies; the paths that make a result
                // stale, retire(), suspendPending() and onPause(), reset busy themselves.
                if (!current(expected)) return; busy = false; policyLoading = false; pending = created; submitted = sent; issueRetry = reissue; completionRetry = recreate; challengeExhausted = reset;
                if (failure != 0) {
                    // A failed policy fetch always shows policy_unavailable. An exhausted
                    // rejection while the controller does not report an exhausted challenge shows
                    // unknown instead, because without challengeExhausted no restart button would
                    // be offered.
                    int ambiguous = operation.equals("policy") ? R.string.public_registration_policy_unavailable
                            : failure == R.string.public_registration_exhausted && !reset ? R.string.public_registration_unknown : failure;
                    setStatus(ambiguous);
                    render();
                    // The outcomes of complete, receipt and restart are also shown beside the
                    // action buttons.
                    if (operation.equals("complete") || operation.equals("receipt") || operation.equals("restart")) showActionStatus(statusId);
                    return; }
                // A response that accept() fails to apply becomes a generic failure message
                // instead of an exception on the UI thread.
                try { accept(operation, completed); } catch (Exception invalid) {
                    setStatus(operation.equals("policy") ? R.string.public_registration_policy_unavailable : R.string.public_registration_unknown); }
                render();
                if (operation.equals("complete") || operation.equals("receipt") || operation.equals("restart")) showActionStatus(statusId);
            }); });
    }

    /**
     * Applies a successful response to the screen state, with the operation name choosing the
     * branch; any exception thrown while reading the response goes back to act(), which shows a
     * failure status.
     */
    private void accept(String operation, Map<String, Object> value) throws Exception {
        if (operation.equals("policy")) {
            // The policy's own locale and password minimum replace the local values;
            // RegistrationWire.integer is given the bounds 1 and 72.
            locale = RegistrationWire.text(value, "ui_locale");
            minimumPasswordBytes = RegistrationWire.integer(value.get("minimum_password_bytes"), 1, 72);
            // A policy fetched while a challenge is pending pins its language, so a later language
            // change does not switch the policy under that challenge.
            policyLocalePinned = pending;
            Map<String, Object> terms = RegistrationWire.object(value.get("terms"), "version,content_utf8,sha256");
            Map<String, Object> privacy = RegistrationWire.object(value.get("privacy"), "version,content_utf8,sha256");
            legal.setText(policyText((String) terms.get("content_utf8"), (String) privacy.get("content_utf8")));
            // A new policy text clears all consents and any accepted email, so agreement always
            // refers to the text currently shown.
            policyReady = true; emailAccepted = false; this.terms.setChecked(false); this.privacy.setChecked(false);
            age.setChecked(false); setStatus(R.string.public_registration_ready);
        } else if (operation.equals("challenge") || operation.equals("restart")) {
            // Only the EMAIL_ACCEPTED state unlocks the code, password and name fields; EXPIRED or
            // POLICY_CHANGED before any submission offers acknowledgement instead.
            emailAccepted = value != null && "EMAIL_ACCEPTED".equals(value.get("state"));
            canAcknowledge = value != null && !submitted && Arrays.asList("EXPIRED", "POLICY_CHANGED").contains(value.get("state"));
            // The state picks the message, e.g. EXPIRED with nothing submitted gives the expired
            // message. A null response gives the retry message when reissuing is allowed and the
            // none message otherwise.
            setStatus(value == null && issueRetry ? R.string.public_registration_retry_original : value == null ?
                    R.string.public_registration_none : emailAccepted ? R.string.public_registration_accepted
                    : canAcknowledge ? R.string.public_registration_expired : R.string.public_registration_mail_unknown);
        } else if (operation.equals("complete") || operation.equals("receipt")) {
            // Any non-null response means an account exists: the outcome ACCOUNT_CREATED marks a
            // new account, and any other outcome an existing one.
            accountCreated = value != null;
            boolean created = value != null && "ACCOUNT_CREATED".equals(value.get("outcome"));
            // The code and password fields are emptied once an account exists.
            if (accountCreated) { code.setText(""); password.setText(""); }
            canAcknowledge = value != null; emailAccepted = false;
            setStatus(value == null && completionRetry ? R.string.public_registration_retry_complete : value == null ? R.string.public_registration_none
                    : created ? R.string.public_registration_created : R.string.public_registration_existing);
            // Only a newly created account from complete hands off to login. The controller
            // reference is taken before retire(), which clears it, and the credentials are copied
            // into locals before retire() clears the stored ones.
            if (operation.equals("complete") && created && completedEmail.length() > 0 && completedPassword.length() > 0) {
                String prefillEmail = completedEmail, prefillPassword = completedPassword; RegistrationController handoff = controller;
                startActivity(new Intent(this, NativeEmailLoginActivity.class).putExtra("prefill_email", prefillEmail).putExtra("prefill_password", prefillPassword).putExtra("auto_submit", true)); handoff.acknowledgeDeliveredLogin(value); retire(R.string.public_registration_ended); finish(); }
        } else if (operation.equals("ack")) {
            // retire() clears busy, so the following policy fetch is accepted; the policy returns
            // to the page language.
            retire(R.string.public_registration_ready); locale = uiLocale; act("policy", owner -> owner.policy(locale));
        } else if (operation.equals("signin")) {
            // Sign-in opens the login screen without prefilled values.
            retire(R.string.public_registration_ended); startActivity(new Intent(this, NativeEmailLoginActivity.class)); finish();
        }
    }

    /**
     * Joins both documents under bold translated headings, with each body rendered in the same
     * markup subset as formatPolicyDocument().
     */
    private CharSequence policyText(String terms, String privacy) {
        SpannableStringBuilder value = new SpannableStringBuilder();
        appendHeading(value, text(R.string.public_registration_terms_heading));
        value.append("\n");
        appendPolicy(value, terms, 0, terms.length(), 0);
        value.append("\n\n");
        appendHeading(value, text(R.string.public_registration_privacy_heading));
        value.append("\n");
        appendPolicy(value, privacy, 0, privacy.length(), 0);
        return value;
    }

    private static void appendHeading(SpannableStringBuilder target, String heading) {
        int start = target.length();
        target.append(heading);
        target.setSpan(new StyleSpan(Typeface.BOLD), start, target.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Renders a small Markdown subset (bold text and links) as spans. */
    public static CharSequence formatPolicyDocument(String source) {
        SpannableStringBuilder value = new SpannableStringBuilder();
        appendPolicy(value, source, 0, source.length(), 0); return value;
    }

    /**
     * Copies source[start, end) into target and turns **bold** pairs and [label](target) links
     * into spans. Bold text and labels are rendered recursively, and from depth 32 on the
     * remaining range is copied as plain text. Example: '**a**b' yields a bold 'a' followed by a
     * plain 'b'.
     */
    private static void appendPolicy(SpannableStringBuilder target, String source,
            int start, int end, int depth) {
        if (depth >= 32) { target.append(source, start, end); return; }
        int index = start;
        while (index < end) {
            if (index + 1 < end && source.startsWith("**", index)) {
                int close = source.indexOf("**", index + 2);
                // The closing marker must leave non-empty text between the pairs and lie inside
                // the range, so '****' or an unclosed '**' stays literal.
                if (close > index + 2 && close + 2 <= end) {
                    int spanStart = target.length();
                    appendPolicy(target, source, index + 2, close, depth + 1);
                    target.setSpan(new StyleSpan(Typeface.BOLD), spanStart, target.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = close + 2; continue;
                }
            }
            if (source.charAt(index) == '[') {
                int labelEnd = source.indexOf("](", index + 1);
                // The target ends at the first ')' after '](', so a ')' inside the target cuts it
                // short; the label and target must both be non-empty and end before the range
                // does.
                int targetEnd = labelEnd < 0 ? -1 : source.indexOf(')', labelEnd + 2);
                if (labelEnd > index + 1 && targetEnd > labelEnd + 2 && targetEnd < end) {
                    String url = source.substring(labelEnd + 2, targetEnd);
                    Uri parsed = Uri.parse(url);
                    String scheme = parsed.getScheme();
                    int spanStart = target.length();
                    appendPolicy(target, source, index + 1, labelEnd, depth + 1);
                    if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                            && parsed.isHierarchical() && parsed.getHost() != null
                            && parsed.getUserInfo() == null && !url.matches(".*[\\s\\p{Cntrl}].*")) {
                        target.setSpan(new URLSpan(url), spanStart, target.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        // Never synthesize a clickable scheme from untrusted policy data.
                        target.append(" (").append(url).append(")");
                    }
                    index = targetEnd + 1; continue;
                }
            }
            // Any other character, including a '*' or '[' that did not form valid markup, is
            // copied as is.
            target.append(source.charAt(index++));
        }
    }

    /**
     * Hides or shows a field together with its caption.
     */
    private void fieldVisible(EditText field, boolean visible) {
        field.setVisibility(visible ? View.VISIBLE : View.GONE); captions.get(field).setVisibility(visible ? View.VISIBLE : View.GONE); }
    /**
     * Recomputes every visibility and enabled state from the flags. It does nothing until build()
     * has created the buttons, and nothing can be pressed while the screen is busy or hidden.
     */
    private void render() {
        if (issue == null) return;
        boolean live = !busy && visible;
        // The whole form disappears once an account exists, leaving the acknowledgement and
        // sign-in buttons.
        boolean unfinished = !accountCreated; formCard.setVisibility(unfinished ? View.VISIBLE : View.GONE);
        read.setText(text(languageReadFailed || !initialized ? R.string.public_registration_retry_language
                : R.string.public_registration_read));
        // The read button appears only while the screen is idle and something is still missing:
        // the language or a policy.
        read.setVisibility(unfinished && visible && !busy && (languageReadFailed || !initialized || !policyReady)
                ? View.VISIBLE : View.GONE);
        read.setEnabled(live);
        // Code, password and name appear only after the email was accepted.
        fieldVisible(email, unfinished); fieldVisible(password, unfinished && emailAccepted);
        fieldVisible(code, unfinished && emailAccepted); fieldVisible(name, unfinished && emailAccepted);
        // A pending challenge hides the issue button unless the controller allows reissuing;
        // checking mail is offered while a challenge is pending and not yet accepted.
        issue.setVisibility(unfinished && !emailAccepted && (!pending || issueRetry) ? View.VISIBLE : View.GONE);
        checkMail.setVisibility(unfinished && pending && !emailAccepted && (!submitted || completionRetry) ? View.VISIBLE : View.GONE);
        // When the policy language differs from the page language, the hint appends the
        // retained-language note.
        policyHint.setText(text(R.string.public_registration_policy_scroll_hint)
                + (policyReady && !locale.equals(uiLocale) ? "\n"
                + text(R.string.public_registration_policy_language_retained) : ""));
        policyHint.setVisibility(unfinished && (policyReady || policyLoading) ? View.VISIBLE : View.GONE);
        policyBox.setVisibility(unfinished && (policyReady || policyLoading) ? View.VISIBLE : View.GONE);
        for (CheckBox consent : new CheckBox[] { terms, privacy, age }) consent.setVisibility(unfinished && policyReady ? View.VISIBLE : View.GONE);
        // challengeExhausted makes create and restart mutually exclusive, and receipt appears once
        // a completion was submitted.
        create.setVisibility(unfinished && emailAccepted && !challengeExhausted ? View.VISIBLE : View.GONE); restart.setVisibility(unfinished && challengeExhausted ? View.VISIBLE : View.GONE); receipt.setVisibility(unfinished && submitted ? View.VISIBLE : View.GONE);
        ack.setVisibility(canAcknowledge ? View.VISIBLE : View.GONE); login.setVisibility(accountCreated ? View.VISIBLE : View.GONE);
        issue.setEnabled(live && policyReady && (!pending || issueRetry)); checkMail.setEnabled(live); create.setEnabled(live && policyReady && emailAccepted && (!submitted || completionRetry)); restart.setEnabled(live && challengeExhausted); receipt.setEnabled(live); ack.setEnabled(live && canAcknowledge);
        login.setEnabled(live);
        for (EditText field : new EditText[] { email, password, code, name }) field.setEnabled(live);
        // Overrides the loop above: while a challenge is pending, the email stays locked unless it
        // is empty, which keeps the pending challenge's address fixed.
        email.setEnabled(live && (!pending || email.getText().length() == 0));
        terms.setEnabled(live && policyReady); privacy.setEnabled(live && policyReady); age.setEnabled(live && policyReady);
    }

    /**
     * Increments the generation and detaches the controller under the lock, so no worker can
     * obtain it afterwards; it then closes the controller outside the lock and interrupts any
     * running task.
     */
    private void closeController() {
        RegistrationController previous;
        synchronized (controllerLock) { generation++; previous = controller; controller = null; }
        if (previous != null) previous.close();
        if (job != null) job.cancel(true);
    }
    /**
     * Ends the session completely: invalidates language loads and controller work, clears every
     * progress flag, the typed fields, the stored credentials and the consents, then shows
     * message.
     */
    private void retire(int message) {
        languageGeneration++; languageLoading = false; policyLocalePinned = false; completedEmail = ""; completedPassword = "";
        closeController(); busy = false; policyLoading = false; pending = false; submitted = false; policyReady = false;
        emailAccepted = false; accountCreated = false; canAcknowledge = false; issueRetry = false;
        completionRetry = false; challengeExhausted = false;
        if (email != null) {
            for (EditText field : new EditText[] { email, password, code, name }) field.setText("");
            legal.setText(""); terms.setChecked(false); privacy.setChecked(false); age.setChecked(false);
            setStatus(message);
        }
        render();
    }

    /**
     * Abandons a controller call interrupted by a pause without clearing the typed text. The
     * outcome of that call is unknown, and the status says so. A policy that was shown pins its
     * language for the next fetch.
     */
    private void suspendPending() {
        if (policyReady) policyLocalePinned = true;
        closeController(); busy = false; policyLoading = false; pending = false; submitted = false;
        policyReady = false; emailAccepted = false; accountCreated = false; canAcknowledge = false;
        issueRetry = false; completionRetry = false; challengeExhausted = false;
        if (email != null) {
            legal.setText(""); terms.setChecked(false); privacy.setChecked(false); age.setChecked(false);
            setStatus(R.string.public_registration_unknown);
        }
        render();
    }

    /**
     * visible is cleared first, so current() rejects any result posted after this point. An
     * in-flight language load is only cancelled, while an in-flight controller call suspends the
     * session.
     */
    @Override protected void onPause() {
        visible = false;
        if (languageLoading) {
            languageGeneration++; languageLoading = false; busy = false;
            if (job != null) job.cancel(true); render();
        } else if (busy) suspendPending();
        else render();
        super.onPause();
    }

    /**
     * closing is set before retire(), so no further task can start or apply its result;
     * shutdownNow then interrupts the worker.
     */
    @Override protected void onDestroy() {
        closing = true; retire(R.string.public_registration_ended);
        if (pairObserver != null) try { pairObserver.close(); } catch (Exception ignored) { }
        worker.shutdownNow(); super.onDestroy();
    }
}
