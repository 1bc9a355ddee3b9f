/*
 * An Android screen for someone whose account is restricted. They prove who they are with a device
 * key, TOTP or recovery code, then see their restrictions and appeal cases, write an appeal with
 * up to four PNG or JPEG evidence uploads, submit it and read the case detail. Blocking work runs
 * on a single-thread executor and comes back through a main-thread Handler, where a result is
 * dropped unless the generation counter, the client instance and visibility still match. leave()
 * and clearPrivate() tear down the client, the proof, the password buffer and the private views,
 * and openPublic() then builds a fresh session; expiry, session pair changes and focus or pause
 * changes all go through these. buttons() sets every view's visibility and enabled state from
 * screen, busy, restoring and the client's owner. A command-key hint is committed to
 * SharedPreferences before a submit, so a submission with an unknown outcome can be looked up by
 * receipt after a restart.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.R;
import com.drabedex.viewer.attributionentryworkspace.UiObservations;
import com.drabedex.viewer.data.RestrictedAppealClient;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.RestrictedAppealNativeProof;
import com.drabedex.viewer.security.SessionPairChanges;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class RestrictedAppealActivity extends Activity {
    private final Object lock = new Object();
    /**
     * Every worker result is posted here, so field and view updates happen on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread with a one-slot queue: one task runs, one waits, and a third submission (or any
     * submission after shutdownNow) throws RejectedExecutionException. Each call site catches that
     * and clears busy or shows the unavailable status.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1));
    /**
     * Receipt strings from completed uploads, passed in order to submit; buttons() disables upload
     * once four are held.
     */
    private final List<String> evidence = new ArrayList<>();
    private AutoCloseable sessionObserver;
    /**
     * Fires once the verified session's remaining time has passed. It reads visible before leave()
     * clears it, so a screen that was showing is reopened as a fresh public session instead of
     * staying blank.
     */
    private final Runnable expire = () -> {
        boolean reopen = this.visible;
        leave(R.string.appeal_required);
        if (reopen) {
            visible = true;
            openPublic();
        }
    };
    /**
     * Decides, together with unknown and uploadUnknown, whether submit is allowed; reset for each
     * new draft and by clearPrivate, marked accepted when a receipt is shown.
     */
    private final AppealReceiptState receiptState = new AppealReceiptState();

    /**
     * Read from worker threads and from the session observer callback; null means no session. Each
     * task captures the instance it started with, and its result is discarded if client has been
     * replaced since.
     */
    private volatile RestrictedAppealClient client;
    private volatile RestrictedAppealNativeProof nativeProof;
    /**
     * Snapshot taken in choose() and compared in onActivityResult, so a picked file is only used
     * for the same client, owner, session revision and target.
     */
    private RestrictedAppealClient pickerClient;
    private String pickerOwner;
    private long pickerRevision;
    private JsonObject pickerTarget;
    /**
     * False while paused or after leave(); live() rejects any result that arrives in that state.
     */
    private volatile boolean visible;
    private volatile boolean closing;
    /**
     * True while the window is paused or unfocused; buttons() then hides every control until
     * restoreSession has re-checked the session.
     */
    private volatile boolean restoring;
    /**
     * Set while a run, restoreProof, beginKey or openPublic task is outstanding; run and
     * restoreProof refuse to start while it is set, and buttons disables most actions.
     */
    private boolean busy;
    private boolean proofInFlight;
    /**
     * Keeps the password array handed to beginKey, so leave() can zero it even if the key flow
     * never finishes.
     */
    private char[] proofPassword;
    /**
     * Incremented by openPublic, restoreSession, leave and session pair changes; tasks record it
     * at start, and live() drops their results once it has moved on.
     */
    private volatile long generation;
    /**
     * Each increment makes older key-flow callbacks and keyFailed posts do nothing, because they
     * compare against the attempt number they captured.
     */
    private volatile long proofAttempt;
    /**
     * String resource id of a key failure that arrived while hidden or restoring; reveal in
     * restoreSession shows it later, and 0 means none.
     */
    private int pendingProofFailure;
    private Screen screen = Screen.VERIFY;
    /**
     * Owner and whether the user was past the verify screen, captured on pause or focus loss and
     * checked by restoreSession.
     */
    private String resumeOwner;
    private boolean resumeHadVerified;

    private TextView heading, intro, status, owner, targetLabel, fileNote;
    private EditText email, password, factor, statement, command;
    private RadioGroup method;
    private LinearLayout restrictions, compose, evidenceViews, cases, detail;
    private Button verify, recheck, restrictionMore, choose, upload, uploadReceipt, submit, receipt, caseMore;
    private Button end, back;
    private Uri selectedFile;
    private Typeface regular;
    private Typeface bold;
    /**
     * Localized resources chosen by PageUiLanguage; the getResources override returns them once
     * they are set.
     */
    private Resources words;
    private String locale = "en-US";
    private JsonObject target;
    private JsonObject restrictionPage;
    private JsonObject casePage;
    /**
     * Key sent with the latest upload; uploadReceipt reuses it to ask whether that upload arrived.
     */
    private String uploadKey = "";
    /**
     * True while a submission's outcome is not known, set just before submit and by restoreHint.
     * It blocks prepare and shows the receipt button.
     */
    private boolean unknown;
    /**
     * Same as unknown but for an upload; while set it blocks further uploads and back navigation
     * and shows the upload receipt button.
     */
    private boolean uploadUnknown;
    /**
     * User id that the current command key belongs to; when a different user verifies, the key and
     * unknown are cleared so a lookup never runs under the wrong account.
     */
    private String originalOwner = "";

    /**
     * Before words is set this falls through to the platform resources; after openPublic every
     * word() and getResources() call uses the chosen language.
     */
    @Override public Resources getResources() { return words != null ? words : super.getResources(); }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // Any launch extras make the activity finish at once, so it never acts on data passed in
        // by the caller.
        if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()) { finish(); return; }
        setContentView(R.layout.activity_restricted_appeal);
        regular = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf");
        bold = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
        // Stores the base resources here because words is still null; openPublic replaces them
        // with the chosen language.
        words = getResources();
        heading = findViewById(R.id.appeal_heading); intro = findViewById(R.id.appeal_intro); status = findViewById(R.id.appeal_status);
        owner = findViewById(R.id.appeal_owner); targetLabel = findViewById(R.id.appeal_target); fileNote = findViewById(R.id.appeal_file_note);
        email = findViewById(R.id.appeal_email); password = findViewById(R.id.appeal_password); factor = findViewById(R.id.appeal_factor);
        statement = findViewById(R.id.appeal_statement); command = findViewById(R.id.appeal_command);
        // The layout's spinner is swapped for a RadioGroup added at the same child index with the
        // same layout params, and the spinner is hidden.
        Spinner oldMethod = findViewById(R.id.appeal_method); ViewGroup parent = (ViewGroup) oldMethod.getParent();
        int at = parent.indexOfChild(oldMethod); method = new RadioGroup(this); method.setOrientation(RadioGroup.VERTICAL);
        parent.addView(method, at, oldMethod.getLayoutParams()); oldMethod.setVisibility(View.GONE);
        restrictions = findViewById(R.id.appeal_restrictions); compose = findViewById(R.id.appeal_compose);
        evidenceViews = findViewById(R.id.appeal_evidence); cases = findViewById(R.id.appeal_cases); detail = findViewById(R.id.appeal_detail);
        verify = findViewById(R.id.appeal_verify); recheck = findViewById(R.id.appeal_recheck); restrictionMore = findViewById(R.id.appeal_restriction_more);
        choose = findViewById(R.id.appeal_choose); upload = findViewById(R.id.appeal_upload); uploadReceipt = findViewById(R.id.appeal_upload_receipt);
        submit = findViewById(R.id.appeal_submit); receipt = findViewById(R.id.appeal_receipt); caseMore = findViewById(R.id.appeal_case_more);
        end = findViewById(R.id.appeal_end); back = findViewById(R.id.appeal_back);
        final View inset = findViewById(R.id.appeal_insets);
        // On API 30 and later the content draws edge to edge, and the padding follows the system
        // bars, cutout and keyboard insets so inputs are not covered.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            inset.setOnApplyWindowInsetsListener((v, window) -> {
                Insets i = window.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(i.left, i.top, i.right, i.bottom); return window;
            });
            inset.requestApplyInsets();
        }
        getWindow().setStatusBarColor(Color.WHITE); getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | (Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
        for (TextView value : new TextView[]{intro, status, owner, targetLabel, fileNote, email, password, factor, statement, command}) style(value, 14, 20, false);
        style(heading, 26, 39, true); walkButtons(findViewById(R.id.appeal_content)); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        back.setOnClickListener(v -> navigateBack()); end.setOnClickListener(v -> { leave(R.string.appeal_required); visible = true; openPublic(); });
        verify.setOnClickListener(v -> verify()); recheck.setOnClickListener(v -> readFresh());
        restrictionMore.setOnClickListener(v -> readRestrictions(true)); caseMore.setOnClickListener(v -> readCases(true));
        submit.setOnClickListener(v -> submit()); receipt.setOnClickListener(v -> receipt()); choose.setOnClickListener(v -> choose());
        upload.setOnClickListener(v -> upload()); uploadReceipt.setOnClickListener(v -> uploadReceipt());
        // Switching method clears the second factor and shows its field only on the verify screen
        // for a non-key method (index 1 or 2).
        method.setOnCheckedChangeListener((g, c) -> { factor.setText(""); factor.setVisibility(!restoring && screen == Screen.VERIFY && selectedMethod() != 0 ? View.VISIBLE : View.GONE); buttons(); });
        // A changed session pair invalidates everything shown here.
        sessionObserver = SessionPairChanges.observe(() -> {
            // Bumping generation and closing the client right here, on the observer's thread,
            // makes any in-flight result fail its generation or client check before the posted
            // cleanup below runs.
            generation++;
            RestrictedAppealClient stale = client;
            client = null;
            if (stale != null) stale.close();
            ui.post(() -> {
                if (closing) return;
                boolean reopen = visible;
                leave(R.string.appeal_required);
                // Unlike a plain leave, this also wipes the command key, unknown and
                // originalOwner, so a hint from the old session pair is not carried into the new
                // one.
                command.setText("");
                unknown = false;
                originalOwner = "";
                if (reopen) {
                    visible = true;
                    openPublic();
                }
            });
        });
        // Starts on the verify screen with no client; onResume then reaches openPublic through
        // restoreSession to create one.
        applyWords(); clearPrivate(R.string.appeal_required);
    }

    private void style(TextView view, int px, int line, boolean strong) {
        view.setTypeface(strong ? bold : regular); view.setTextSize(px); view.setTextColor(0xFF281D31); view.setIncludeFontPadding(false);
        if (Build.VERSION.SDK_INT >= 28) view.setLineHeight(Math.round(line * getResources().getDisplayMetrics().scaledDensity));
    }

    /**
     * Walks the view tree depth first and restyles every Button it finds with a white background,
     * a 12dp corner radius and a 1-pixel border; the padding is in raw pixels.
     */
    private void walkButtons(View view) {
        if (view instanceof Button) {
            Button button = (Button) view; style(button, 15, 21, true); button.setAllCaps(false);
            GradientDrawable drawable = new GradientDrawable(); drawable.setColor(Color.WHITE); drawable.setCornerRadius(12 * getResources().getDisplayMetrics().density);
            drawable.setStroke(1, 0xFFD9D3E0); button.setBackground(drawable);
            button.setPadding(16, 12, 16, 12);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) walkButtons(group.getChildAt(i));
        }
    }

    private String word(int id) { return words.getString(id); }

    /**
     * Returns the position of the checked radio, which applyWords adds in the order key (0), TOTP
     * (1), recovery code (2).
     */
    private int selectedMethod() {
        return method.indexOfChild(method.findViewById(method.getCheckedRadioButtonId()));
    }

    /**
     * Rebuilds the radio buttons, not just their labels, so a language change relabels them; this
     * also resets the method to the key option.
     */
    private void applyWords() {
        heading.setText(word(R.string.appeal_account)); intro.setText(word(R.string.appeal_intro)); email.setHint(word(R.string.appeal_email));
        password.setHint(word(R.string.appeal_password)); factor.setHint(word(R.string.appeal_factor)); statement.setHint(word(R.string.appeal_statement));
        command.setHint(word(R.string.appeal_command_key)); fileNote.setText(word(R.string.appeal_file_note));
        method.removeAllViews();
        for (int id : new int[]{R.string.appeal_key, R.string.appeal_totp, R.string.appeal_recovery}) {
            RadioButton radio = new RadioButton(this); radio.setId(View.generateViewId()); radio.setText(word(id));
            style(radio, 14, 20, false); radio.setMinHeight(Math.round(48 * getResources().getDisplayMetrics().density)); method.addView(radio);
        }
        method.check(method.getChildAt(0).getId());
        // labelled and labels are parallel arrays and must keep the same length and order.
        Button[] labelled = {verify, recheck, restrictionMore, choose, upload, uploadReceipt, submit, receipt, caseMore, end, back};
        int[] labels = {R.string.appeal_verify, R.string.appeal_refresh, R.string.appeal_more, R.string.appeal_choose,
                R.string.appeal_upload, R.string.appeal_upload_receipt, R.string.appeal_submit, R.string.appeal_receipt,
                R.string.appeal_more, R.string.appeal_end, R.string.appeal_back};
        for (int i = 0; i < labelled.length; i++) labelled[i].setText(word(labels[i]));
    }

    /**
     * Without window focus the screen is only hidden; onWindowFocusChanged calls restoreSession
     * once focus returns.
     */
    @Override protected void onResume() {
        super.onResume();
        if (closing) return;
        visible = true;
        if (!hasWindowFocus()) { restoring = true; buttons(); return; }
        restoreSession();
    }

    /**
     * Losing focus snapshots the owner and hides everything; regaining it while still restoring
     * re-checks the session before anything is shown again.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (closing || !visible) return;
        if (!focused) { rememberOwner(); restoring = true; buttons(); }
        else if (restoring) restoreSession();
    }

    /**
     * resumeHadVerified is true whenever the screen had moved past VERIFY, which means an owner is
     * expected on return.
     */
    private void rememberOwner() {
        RestrictedAppealClient current = client;
        resumeOwner = current == null ? null : current.owner();
        resumeHadVerified = screen != Screen.VERIFY;
    }

    /**
     * Cases: with no client a new public session is opened. If the user was verified but no owner
     * was recorded, the session is dropped and reopened. Otherwise the worker checks the session
     * and that the owner still equals the snapshot, and the main thread shows the screen again.
     */
    private void restoreSession() {
        RestrictedAppealClient current = client;
        if (current == null) { restoring = false; openPublic(); return; }
        String expected = resumeOwner;
        if (resumeHadVerified && expected == null) {
            restoring = false;
            leave(R.string.appeal_required);
            visible = true;
            openPublic();
            return;
        }
        // The incremented generation also cancels any task started before the pause.
        long started = ++generation;
        restoring = true;
        busy = true;
        buttons();
        status.setText(word(R.string.appeal_busy));
        try {
            worker.execute(() -> {
                try {
                    current.requireCurrent();
                    String actualOwner = current.owner();
                    // An owner that differs from the one seen before the pause is thrown into the
                    // catch below, which discards the session.
                    if (expected != null && !expected.equals(actualOwner)) {
                        throw new IllegalStateException("appeal owner changed or expired");
                    }
                    ui.post(() -> {
                        // Nothing is shown if the screen was hidden again, a newer operation
                        // started, the client was replaced or focus was lost while the check ran.
                        if (!visible || closing || generation != started || client != current ||
                                !hasWindowFocus()) return;
                        // Restores the status line from a parked key failure or an in-flight
                        // proof; only when an owner now exists but the screen is still VERIFY (a
                        // key proof finished meanwhile) does it move on to the list.
                        Runnable reveal = () -> {
                            restoring = false;
                            busy = proofInFlight;
                            status.setText(pendingProofFailure != 0
                                    ? word(pendingProofFailure)
                                    : proofInFlight
                                    ? word(R.string.appeal_busy) : "");
                            pendingProofFailure = 0;
                            // Unverified, or already past verify: the current screen is simply
                            // shown again.
                            if (actualOwner == null || screen != Screen.VERIFY) {
                                buttons();
                                return;
                            }
                            proofInFlight = false;
                            proofAttempt++;
                            proofInFlight = false;
                            busy = false;
                            // A different user than the one who owns the stored command key clears
                            // that key and the unknown flag.
                            if (!originalOwner.isEmpty() &&
                                    !originalOwner.equals(actualOwner)) {
                                command.setText("");
                                unknown = false;
                            }
                            originalOwner = actualOwner;
                            screen = Screen.LIST;
                            // The expiry timer is scheduled for the session's remaining time,
                            // after which expire resets the screen.
                            ui.postDelayed(expire, current.remainingMillis());
                            buttons();
                            readFresh();
                        };
                        if (actualOwner == null) {
                            reveal.run();
                            return;
                        }
                        // A true result ends here; false is treated like a changed session and
                        // leads to a fresh public session.
                        if (current.presentIfCurrent(actualOwner, reveal)) {
                            return;
                        }
                        restoring = false;
                        leave(R.string.appeal_required);
                        visible = true;
                        openPublic();
                    });
                } catch (Exception ignored) {
                    ui.post(() -> {
                        if (visible && !closing && generation == started) {
                            restoring = false;
                            leave(R.string.appeal_required);
                            visible = true;
                            openPublic();
                        }
                    });
                }
            });
        } catch (RejectedExecutionException ignored) {
            restoring = false;
            leave(R.string.appeal_unavailable);
            visible = true;
        }
    }

    /**
     * Creates a new public session on the worker: it reads the language choice, builds the client,
     * tries to build the native proof and reads any stored hint. It installs them on the main
     * thread only if still live; otherwise both objects are closed.
     */
    private void openPublic() {
        long started = ++generation;
        busy = true;
        buttons();
        try {
            worker.execute(() -> {
                PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(getApplicationContext());
                try {
                    RestrictedAppealClient created = new RestrictedAppealClient(this);
                    RestrictedAppealNativeProof proof = null;
                    // A proof that fails to build leaves nativeProof null; choosing the key method
                    // then goes through restoreProof instead of beginKey.
                    try { proof = new RestrictedAppealNativeProof(this); } catch (Exception ignored) {}
                    RestrictedAppealNativeProof verifier = proof;
                    Hint hint = readHintOnWorker();
                    ui.post(() -> {
                        if (!live(started)) { created.close(); if (verifier != null) verifier.close(); return; }
                        client = created; nativeProof = verifier; locale = choice.tag;
                        // The language is applied before restoreHint and the status text, so both
                        // appear in the chosen locale.
                        words = PageUiLanguage.resources(this, choice); applyWords();
                        busy = false; restoreHint(hint); status.setText(word(R.string.appeal_required)); buttons();
                    });
                } catch (Exception unavailable) {
                    ui.post(() -> {
                        if (!live(started)) return;
                        busy = false; status.setText(word(R.string.appeal_unavailable)); buttons();
                    });
                }
            });
        } catch (RejectedExecutionException ignored) {
            busy = false; status.setText(word(R.string.appeal_unavailable)); buttons();
        }
    }

    /**
     * Snapshot the owner first, then hide; visible false makes live() drop results that land while
     * paused.
     */
    @Override protected void onPause() {
        rememberOwner();
        visible = false;
        restoring = true;
        buttons();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // closing is set first so posted callbacks return early; back is null only when onCreate
        // finished early, before any views were looked up.
        closing = true; if (back != null) leave(R.string.appeal_required);
        try { if (sessionObserver != null) sessionObserver.close(); } catch (Exception ignored) {}
        // shutdownNow interrupts the running task, and later submissions are rejected and handled
        // by the RejectedExecutionException catches.
        worker.shutdownNow(); super.onDestroy();
    }

    /**
     * The saved state is emptied after the superclass fills it, so no view text survives a
     * recreation.
     */
    @Override protected void onSaveInstanceState(Bundle saved) { super.onSaveInstanceState(saved); saved.clear(); }
    /**
     * A result counts only while visible, not closing or restoring, not finishing or destroyed,
     * and still in the generation it started in.
     */
    private boolean live(long started) { return visible && !closing && !restoring && !isFinishing() && !isDestroyed() && generation == started; }

    /**
     * Clears drafts, lists, the password and the proof state, and cancels the expiry timer; it
     * leaves command, unknown and originalOwner alone so an unresolved submission can still be
     * looked up.
     */
    private void clearPrivate(int message) {
        receiptState.reset();
        // Incrementing proofAttempt turns any pending key callbacks and keyFailed posts into
        // no-ops.
        proofAttempt++; proofInFlight = false; pendingProofFailure = 0; screen = Screen.VERIFY; resumeOwner = null; resumeHadVerified = false;
        restoring = false;
        password.setText(""); factor.setText(""); statement.setText(""); selectedFile = null; pickerClient = null;
        pickerTarget = null; pickerOwner = null; target = null; restrictionPage = null; casePage = null;
        evidence.clear(); uploadKey = ""; uploadUnknown = false;
        restrictions.removeAllViews(); cases.removeAllViews(); detail.removeAllViews(); evidenceViews.removeAllViews();
        targetLabel.setText(""); owner.setText(""); busy = false; ui.removeCallbacks(expire);
        // The status is skipped when words is null.
        if (words != null) status.setText(word(message)); buttons();
    }

    /**
     * visible and generation change before anything is closed, so results already queued are
     * dropped when they run; then the proof, the password buffer and the client are released.
     */
    private void leave(int message) {
        visible = false; generation++;
        RestrictedAppealNativeProof verifier = nativeProof; nativeProof = null;
        if (verifier != null) verifier.close();
        if (proofPassword != null) { Arrays.fill(proofPassword, '\0'); proofPassword = null; }
        RestrictedAppealClient current = client; client = null; if (current != null) current.close();
        clearPrivate(message);
    }

    /**
     * While restoring, every control including back is hidden. Otherwise verified means the client
     * has an owner, and screen picks the section: for example verified with COMPOSE shows the
     * draft fields, and submit is enabled only if not busy, a target is set and receiptState
     * allows it.
     */
    private void buttons() {
        if (restoring) {
            for (View view : new View[]{email, password, method, factor, verify, recheck, owner,
                    restrictions, restrictionMore, targetLabel, statement, fileNote, choose,
                    upload, evidenceViews, uploadReceipt, submit, command, receipt, cases,
                    caseMore, detail, end, back})
                view.setVisibility(View.GONE);
            return;
        }
        back.setVisibility(View.VISIBLE);
        // Shows the refresh label when there is no client, or when the key method has no proof;
        // pressing verify in those cases opens a session or restores the proof instead.
        verify.setText(word(client != null && (selectedMethod() != 0 || nativeProof != null) ? R.string.appeal_verify : R.string.appeal_refresh));
        boolean verified = client != null && client.owner() != null;
        boolean access = !verified || screen == Screen.VERIFY;
        boolean list = verified && screen == Screen.LIST;
        boolean composing = verified && screen == Screen.COMPOSE;
        boolean reading = verified && screen == Screen.DETAIL;
        for (View view : new View[]{email, password, method, verify}) view.setVisibility(access ? View.VISIBLE : View.GONE);
        factor.setVisibility(access && selectedMethod() != 0 ? View.VISIBLE : View.GONE);
        for (View view : new View[]{recheck, restrictions, cases}) view.setVisibility(list ? View.VISIBLE : View.GONE);
        // A JSON null next_cursor marks the last page, so the more button is hidden.
        restrictionMore.setVisibility(list && restrictionPage != null && !restrictionPage.get("next_cursor").isJsonNull() ? View.VISIBLE : View.GONE);
        caseMore.setVisibility(list && casePage != null && !casePage.get("next_cursor").isJsonNull() ? View.VISIBLE : View.GONE);
        for (View view : new View[]{targetLabel, statement, fileNote, choose, upload, evidenceViews, submit}) view.setVisibility(composing ? View.VISIBLE : View.GONE);
        uploadReceipt.setVisibility(composing && uploadUnknown ? View.VISIBLE : View.GONE);
        // The command key and owner fields are never shown; they only carry state.
        command.setVisibility(View.GONE);
        receipt.setVisibility(verified && unknown ? View.VISIBLE : View.GONE);
        detail.setVisibility(reading ? View.VISIBLE : View.GONE);
        owner.setVisibility(View.GONE);
        end.setVisibility(verified ? View.VISIBLE : View.GONE);
        verify.setEnabled(!busy && !verified); recheck.setEnabled(!busy && verified);
        receipt.setEnabled(!busy && verified && command.length() > 0);
        restrictionMore.setEnabled(!busy && verified && restrictionPage != null && !restrictionPage.get("next_cursor").isJsonNull());
        caseMore.setEnabled(!busy && verified && casePage != null && !casePage.get("next_cursor").isJsonNull());
        // Upload needs a target and a picked file, no submission or upload with an unknown
        // outcome, and fewer than four evidence items.
        upload.setEnabled(!busy && verified && target != null && selectedFile != null && !unknown && !uploadUnknown && evidence.size() < 4);
        uploadReceipt.setEnabled(!busy && verified && uploadUnknown);
        submit.setEnabled(!busy && verified && target != null && receiptState.canSubmit(unknown, uploadUnknown));
        choose.setEnabled(!busy);
    }

    /**
     * Back does nothing while an upload's outcome is unknown, so its key is not lost. From compose
     * or detail it returns to the list and drops the draft; otherwise it finishes the activity
     * when idle.
     */
    private void navigateBack() {
        if (uploadUnknown) return;
        if (!busy && (screen == Screen.COMPOSE || screen == Screen.DETAIL)) {
            screen = Screen.LIST; target = null; selectedFile = null; statement.setText(""); buttons();
            ((ScrollView) findViewById(R.id.appeal_scroll)).smoothScrollTo(0, 0);
        } else if (!busy) finish();
    }

    @Override public void onBackPressed() { navigateBack(); }

    private interface Work { JsonObject run(RestrictedAppealClient value) throws Exception; }
    private interface Delivery { void accept(JsonObject value); }

    private void run(Work work, Delivery deliver) { run(work, deliver, false); }
    /**
     * Shared request path. It refuses to start without a client, while busy or while hidden. On
     * success the result is delivered only if still live, the client is unchanged and, when an
     * owner was read after the work, that owner still matches. Failures map to the
     * detail-unavailable, unknown-outcome or unavailable message.
     */
    private void run(Work work, Delivery deliver, boolean detailRead) {
        RestrictedAppealClient current = client; if (current == null || busy || !visible) return;
        busy = true; buttons(); status.setText(word(R.string.appeal_busy));
        long started = generation;
        try {
            worker.execute(() -> {
                try {
                    JsonObject result = work.run(current);
                    // The session is checked after the work as well, so a response from a session
                    // that ended during the call takes the failure path.
                    current.requireCurrent(); String owner = current.owner();
                    ui.post(() -> {
                        if (!live(started) || client != current ||
                                (owner != null && !Objects.equals(owner, current.owner()))) return;
                        busy = false; status.setText(""); deliver.accept(result); buttons();
                    });
                } catch (Exception failure) {
                    ui.post(() -> {
                        if (!live(started) || client != current) return;
                        busy = false;
                        status.setText(word(AppealReceiptState.isDetailReadFailure(
                                detailRead, screen == Screen.DETAIL, unknown)
                                ? R.string.appeal_detail_unavailable
                                : failure instanceof RestrictedAppealClient.Failure
                                && ((RestrictedAppealClient.Failure) failure).outcome == RestrictedAppealClient.Outcome.UNKNOWN
                                ? R.string.appeal_unknown : R.string.appeal_unavailable));
                        buttons();
                    });
                }
            });
        } catch (RejectedExecutionException ignored) { busy = false; buttons(); }
    }

    /**
     * Three paths: no client opens one, the key method without a proof restores it, and otherwise
     * credentials are sent. The password and factor fields are cleared before any request starts.
     */
    private void verify() {
        if (client == null) { openPublic(); return; }
        if (selectedMethod() == 0 && nativeProof == null) { restoreProof(); return; }
        String login = email.getText().toString();
        String pass = password.getText().toString();
        String second = factor.getText().toString();
        int choice = selectedMethod(); password.setText(""); factor.setText("");
        if (choice == 0) { beginKey(login, pass.toCharArray()); return; }
        // Method index 1 sends TOTP, and any other non-key index sends RECOVERY_CODE.
        run(c -> RestrictedAppealClient.obj("user_id", c.recover(login, pass,
                choice == 1 ? "TOTP" : "RECOVERY_CODE", second)), value -> {
                    String user = RestrictedAppealClient.text(value, "user_id");
                    if (!originalOwner.isEmpty() && !originalOwner.equals(user)) { command.setText(""); unknown = false; }
                    originalOwner = user; owner.setText(user); screen = Screen.LIST;
                    // The expiry delay falls back to 0 if the client is gone by the time this
                    // runs.
                    ui.postDelayed(expire, client == null ? 0 : client.remainingMillis()); readFresh();
                });
    }

    /**
     * Rebuilds the native proof after checking the session; a failure tells the user that no key
     * is available rather than that the service is unavailable.
     */
    private void restoreProof() {
        RestrictedAppealClient current = client; if (current == null || busy || !visible) return;
        long started = generation; busy = true; buttons(); status.setText(word(R.string.appeal_busy));
        try {
            worker.execute(() -> {
                try {
                    current.requireCurrent();
                    RestrictedAppealNativeProof restored = new RestrictedAppealNativeProof(this);
                    ui.post(() -> {
                        if (!live(started) || client != current) { restored.close(); return; }
                        nativeProof = restored; busy = false; status.setText(word(R.string.appeal_required)); buttons();
                    });
                } catch (Exception ignored) {
                    ui.post(() -> {
                        if (!live(started) || client != current) return;
                        busy = false; status.setText(word(R.string.appeal_no_key)); buttons();
                    });
                }
            });
        } catch (RejectedExecutionException ignored) {
            busy = false; status.setText(word(R.string.appeal_unavailable)); buttons();
        }
    }

    /**
     * Key sign-in: read the device id, issue a challenge with the password, prepare the proof with
     * a listener, authenticate on the main thread, then complete the sign-in on the worker after
     * signing. The password array is zeroed on every exit path, and proofPassword keeps it so
     * leave() can zero it too.
     */
    private void beginKey(String login, char[] pass) {
        RestrictedAppealClient current = client; RestrictedAppealNativeProof proof = nativeProof; long started = generation;
        if (current == null || proof == null || busy || !visible) {
            Arrays.fill(pass, '\0'); status.setText(word(R.string.appeal_no_key)); return;
        }
        // The attempt number ties every later callback to this try; keyFailed and onSigned ignore
        // it once proofAttempt has moved on.
        final long attempt = ++proofAttempt;
        pendingProofFailure = 0;
        proofInFlight = true;
        proofPassword = pass;
        char[] never = pass; busy = true; buttons(); status.setText(word(R.string.appeal_busy));
        try {
            worker.execute(() -> {
                try {
                    // Without a device id, the key flow stops with the no-key message.
                    proof.requireCurrent(); String device = proof.deviceID();
                    if (device == null) { Arrays.fill(never, '\0'); keyFailed(attempt, current, R.string.appeal_no_key); return; }
                    RestrictedAppealClient.KeyChallenge challenge = current.issueKey(login, new String(never), device);
                    proof.requireCurrent();
                    proof.prepare(challenge.challenge, challenge.message, challenge.expiresAt, new RestrictedAppealNativeProof.Listener() {
                        @Override public void onSigned(String signature) {
                            // A signature is ignored once the activity is closing, the client or
                            // proof has changed, or a newer attempt has started.
                            if (closing || client != current || nativeProof != proof || proofAttempt != attempt) { Arrays.fill(never, '\0'); return; }
                            try {
                                worker.execute(() -> {
                                    try {
                                        proof.requireCurrent();
                                        String user = current.completeKey(login, new String(never), device, challenge, signature);
                                        proof.requireCurrent();
                                        current.requireCurrent();
                                        ui.post(() -> {
                                            // An attempt that has been superseded is dropped with
                                            // no further effect.
                                            if (client != current || closing || proofAttempt != attempt)
                                                return;
                                            // If the screen went stale or the owner does not match
                                            // the user who just signed in, the owner snapshot is
                                            // cleared and restoreSession re-checks the session
                                            // instead of showing the list.
                                            if (!live(started) || !Objects.equals(
                                                    current.owner(), user)) {
                                                if (visible && hasWindowFocus()) {
                                                    rememberOwner();
                                                    resumeOwner = null;
                                                    resumeHadVerified = false;
                                                    restoreSession();
                                                }
                                                return;
                                            }
                                            // Success ends the attempt, so a late onTerminated or
                                            // keyFailed for it does nothing.
                                            proofAttempt++; proofInFlight = false;
                                            busy = false;
                                            if (!originalOwner.isEmpty() &&
                                                    !originalOwner.equals(user)) {
                                                command.setText("");
                                                unknown = false;
                                            }
                                            originalOwner = user; owner.setText(user);
                                            screen = Screen.LIST;
                                            ui.postDelayed(expire, current.remainingMillis()); buttons(); readFresh();
                                        });
                                    } catch (Exception ignored) { keyFailed(attempt, current, R.string.appeal_unavailable); }
                                    finally { Arrays.fill(never, '\0'); }
                                });
                            } catch (RejectedExecutionException ignored) {
                                Arrays.fill(never, '\0'); keyFailed(attempt, current, R.string.appeal_unavailable);
                            }
                        }
                        @Override public void onTerminated() { Arrays.fill(never, '\0'); keyFailed(attempt, current, R.string.appeal_unavailable); }
                    });
                    // authenticate needs the activity and runs on the main thread, but only if the
                    // screen is still live with the same client; otherwise the proof is closed and
                    // the attempt fails.
                    ui.post(() -> {
                        if (!live(started) || client != current) {
                            if (nativeProof == proof) nativeProof = null;
                            proof.close();
                            Arrays.fill(never, '\0');
                            keyFailed(attempt, current, R.string.appeal_unavailable);
                            return;
                        }
                        try {
                            proof.authenticate(this);
                        } catch (Exception failure) {
                            // nativeProof is cleared only if it still points to this proof, so a
                            // newer proof is left untouched.
                            if (nativeProof == proof) nativeProof = null;
                            proof.close();
                            Arrays.fill(never, '\0');
                            keyFailed(attempt, current, R.string.appeal_unavailable);
                        }
                    });
                } catch (Exception ignored) {
                    if (nativeProof == proof) nativeProof = null;
                    proof.close();
                    Arrays.fill(never, '\0');
                    keyFailed(attempt, current, R.string.appeal_unavailable);
                }
            });
        } catch (RejectedExecutionException ignored) {
            Arrays.fill(never, '\0'); keyFailed(attempt, current, R.string.appeal_unavailable);
        }
    }

    /**
     * Posted to the main thread. It is ignored when closing, when the client changed, when the
     * attempt was superseded or when the user is already verified. Otherwise it ends the attempt
     * and shows the message now, or parks it in pendingProofFailure until the screen is shown
     * again.
     */
    private void keyFailed(long attempt, RestrictedAppealClient current, int message) {
        ui.post(() -> {
            if (closing || client != current || proofAttempt != attempt ||
                    current.owner() != null) return;
            proofAttempt++;
            proofInFlight = false;
            busy = false;
            if (visible && !restoring && hasWindowFocus()) {
                status.setText(word(message));
                buttons();
            } else pendingProofFailure = message;
        });
    }

    /**
     * Loads the first pages of restrictions and cases in one task and returns to the list screen.
     */
    private void readFresh() {
        run(c -> RestrictedAppealClient.obj("restrictions", c.restrictions(null), "cases", c.cases(null)), value -> {
            restrictionPage = value.getAsJsonObject("restrictions"); casePage = value.getAsJsonObject("cases"); screen = Screen.LIST; renderRestrictions(); renderCases();
        });
    }

    /**
     * With next it asks for the page after the stored cursor and merges it in; without next a null
     * cursor reloads the first page.
     */
    private void readRestrictions(boolean next) {
        if (restrictionPage == null) return; JsonObject source = restrictionPage;
        String cursor = next ? nullable(source, "next_cursor") : null;
        run(c -> c.restrictions(cursor), value -> {
            // A page that cannot be merged keeps the old list and only shows the unavailable
            // status.
            if (next && !append(source, value, "restrictions", "restriction_id")) { status.setText(word(R.string.appeal_unavailable)); return; }
            restrictionPage = value; renderRestrictions();
        });
    }

    private void readCases(boolean next) {
        if (casePage == null) return; JsonObject source = casePage;
        String cursor = next ? nullable(source, "next_cursor") : null;
        run(c -> c.cases(cursor), value -> {
            if (next && !append(source, value, "items", "case_id")) { status.setText(word(R.string.appeal_unavailable)); return; }
            casePage = value; renderCases();
        });
    }

    /**
     * Merges only if both pages share the same as_of and the cursor moved, and none of the new
     * rows repeats an id already seen. For example, rows [a, b] plus [c] become [a, b, c] inside
     * next, while a repeated b returns false. previous is copied first, so it is never changed.
     */
    private static boolean append(JsonObject previous, JsonObject next, String field, String id) {
        if (!previous.get("as_of").equals(next.get("as_of")) || previous.get("next_cursor").equals(next.get("next_cursor"))) return false;
        JsonArray merged = previous.getAsJsonArray(field); Set<String> seen = new HashSet<>();
        for (JsonElement item : merged) seen.add(RestrictedAppealClient.text(item.getAsJsonObject(), id));
        for (JsonElement item : next.getAsJsonArray(field)) if (!seen.add(RestrictedAppealClient.text(item.getAsJsonObject(), id))) return false;
        JsonArray replacement = merged.deepCopy(); replacement.addAll(next.getAsJsonArray(field)); next.add(field, replacement); return true;
    }

    /**
     * Turns a JSON null into a Java null and otherwise reads the member as text.
     */
    private static String nullable(JsonObject object, String name) { return object.get(name).isJsonNull() ? null : RestrictedAppealClient.text(object, name); }

    private TextView text(String value) { TextView view = new TextView(this); style(view, 14, 20, false); view.setText(value); view.setPadding(0, 12, 0, 12); return view; }
    /**
     * Clicks on these dynamic buttons are ignored while busy or hidden, matching the guards on the
     * fixed buttons.
     */
    private Button button(String value, Runnable action) { Button button = new Button(this); button.setText(value); button.setMinHeight(Math.round(52 * getResources().getDisplayMetrics().density)); walkButtons(button); button.setOnClickListener(v -> { if (!busy && visible) action.run(); }); return button; }
    /**
     * Any code other than RISK_REVIEW, including null, shows the neutral reason.
     */
    private String publicReason(JsonObject row) { return word("RISK_REVIEW".equals(nullable(row, "public_reason_code")) ? R.string.appeal_risk : R.string.appeal_neutral); }
    /**
     * Status targets come first and carry their own target object; restriction records get a
     * target built from their restriction_id with kind RESTRICTION.
     */
    private void renderRestrictions() {
        restrictions.removeAllViews(); restrictions.addView(text(word(R.string.appeal_restrictions)));
        JsonArray targets = restrictionPage.getAsJsonArray("status_targets"); JsonArray records = restrictionPage.getAsJsonArray("restrictions");
        if (targets.size() + records.size() == 0) restrictions.addView(text(word(R.string.appeal_none)));
        for (JsonElement item : targets) {
            JsonObject row = item.getAsJsonObject(); JsonObject selected = row.getAsJsonObject("target");
            restrictions.addView(text(targetCaption(selected) + " \u00b7 " + word("FROZEN".equals(RestrictedAppealClient.text(row, "source_status")) ? R.string.appeal_frozen : R.string.appeal_suspended) + " \u00b7 " + publicReason(row))); renderEffects(row); restrictions.addView(text(word(R.string.appeal_help)));
            restrictions.addView(button(word(R.string.appeal_prepare), () -> prepare(selected)));
        }
        for (JsonElement item : records) {
            JsonObject row = item.getAsJsonObject(); restrictions.addView(text(RestrictedAppealClient.text(row, "restriction_id") + " \u00b7 " + publicReason(row)));
            // A missing or unrecognized public_type shows the neutral label.
            String type = nullable(row, "public_type"); int label = "ACCOUNT_ACCESS_LIMITED".equals(type) ? R.string.appeal_type_account : "CREATOR_ACTIVITY_LIMITED".equals(type) ? R.string.appeal_type_creator : "PROMOTER_ACTIVITY_LIMITED".equals(type) ? R.string.appeal_type_promoter : "FINANCIAL_ACTIVITY_LIMITED".equals(type) ? R.string.appeal_type_financial : R.string.appeal_neutral;
            restrictions.addView(text(word(label))); renderEffects(row);
            restrictions.addView(button(word(R.string.appeal_prepare), () -> prepare(RestrictedAppealClient.obj("kind", "RESTRICTION", "restriction_id", RestrictedAppealClient.text(row, "restriction_id")))));
        }
    }
    private String targetCaption(JsonObject selected) { String kind = RestrictedAppealClient.text(selected, "kind"); return "ACCOUNT_STATUS".equals(kind) ? word(R.string.appeal_account) : "PROFILE_STATUS".equals(kind) ? word("CREATOR".equals(RestrictedAppealClient.text(selected, "subject_type")) ? R.string.appeal_profile_creator : R.string.appeal_profile_promoter) : RestrictedAppealClient.text(selected, "restriction_id"); }
    /**
     * When impact_known is false, only the unknown-impact line is shown. Otherwise each blocked
     * capability is listed, and any kind other than the first three shows the payout label.
     */
    private void renderEffects(JsonObject row) {
        if (!row.get("impact_known").getAsBoolean()) { restrictions.addView(text(word(R.string.appeal_unknown_impact))); return; }
        JsonArray effects = row.getAsJsonArray("blocked_capabilities"); restrictions.addView(text(word(R.string.appeal_effects)));
        if (effects.size() == 0) restrictions.addView(text(word(R.string.appeal_no_effect)));
        for (JsonElement item : effects) { String kind = item.getAsString(); int label = "ORDINARY_SIGN_IN".equals(kind) ? R.string.appeal_signin_blocked : "NEW_CONTENT_SUBMISSION".equals(kind) ? R.string.appeal_content_blocked : "NEW_CAMPAIGN_ACTIVITY".equals(kind) ? R.string.appeal_campaign_blocked : R.string.appeal_payout_blocked; restrictions.addView(text(word(label))); }
    }

    /**
     * No new draft starts while a submission's outcome is unknown. Otherwise the draft, evidence
     * and upload state are reset and a new command key is generated; submit and receipt lookup
     * both reuse that key.
     */
    private void prepare(JsonObject next) {
        if (unknown) { status.setText(word(R.string.appeal_unknown)); return; }
        receiptState.reset();
        selectedFile = null; target = next.deepCopy(); targetLabel.setText(targetCaption(target)); statement.setText("");
        command.setText(RestrictedAppealClient.key("APR-"));
        evidence.clear(); evidenceViews.removeAllViews(); uploadUnknown = false;
        uploadKey = "";
        screen = Screen.COMPOSE; buttons(); ((ScrollView) findViewById(R.id.appeal_scroll)).smoothScrollTo(0, 0);
    }
    /**
     * unknown is set before the request, so if the result is lost the receipt button can look the
     * case up with the same key. The hint is committed before sending, so the key survives the
     * process ending, and it is cleared once the server answers.
     */
    private void submit() {
        if (target == null || !receiptState.canSubmit(unknown, uploadUnknown)
                || !RestrictedAppealClient.validStatement(statement.getText().toString())) return;
        JsonObject selected = target.deepCopy(); String reason = statement.getText().toString();
        String reuse = command.getText().toString();
        List<String> copied = new ArrayList<>(evidence); unknown = true; statement.setText("");
        // The session is checked around the hint write, so a hint is never saved for one owner and
        // then sent under another.
        run(c -> { c.requireCurrent(); saveHintOnWorker(reuse, c.owner()); c.requireCurrent(); JsonObject sent = c.submit(selected, reason, copied, reuse);
            getSharedPreferences("restricted_appeal_hint", 0).edit().clear().apply(); return sent; }, value -> {
            // The receipt is shown at once, and showDetail then loads the full case.
            unknown = false; String caseId = RestrictedAppealClient.text(value, "case_id"); showReceived(caseId); UiObservations.simple(this, "account_appeal_submit"); showDetail(caseId);
        });
    }
    /**
     * Looks up the last submission by its command key; a found receipt clears the stored hint and
     * unknown and opens the case.
     */
    private void receipt() {
        String reuse = command.getText().toString();
        run(c -> { JsonObject found = c.receipt(reuse);
            if (found.get("found").getAsBoolean()) getSharedPreferences("restricted_appeal_hint", 0).edit().clear().apply(); return found; }, value -> {
            if (value.get("found").getAsBoolean()) { unknown = false; String id = RestrictedAppealClient.text(value.getAsJsonObject("receipt"), "case_id"); showReceived(id); showDetail(id); }
            else status.setText(word(R.string.appeal_no_receipt));
        });
    }

    private void renderCases() {
        cases.removeAllViews(); cases.addView(text(word(R.string.appeal_cases)));
        for (JsonElement item : casePage.getAsJsonArray("items")) { JsonObject row = item.getAsJsonObject(); String id = RestrictedAppealClient.text(row, "case_id"); cases.addView(text(id + " \u00b7 " + statusWord(RestrictedAppealClient.text(row, "status")) + " \u00b7 " + RestrictedAppealClient.text(row, "submitted_at"))); cases.addView(button(word(R.string.appeal_detail), () -> showDetail(id))); }
    }
    /**
     * Any status other than RECEIVED or IN_REVIEW is shown as resolved.
     */
    private String statusWord(String value) { return word(value.equals("RECEIVED") ? R.string.appeal_received : value.equals("IN_REVIEW") ? R.string.appeal_in_review : R.string.appeal_resolved); }
    private void showReceived(String id) { receiptState.accepted(); detail.removeAllViews(); detail.addView(text(word(R.string.appeal_received) + " \u00b7 " + id)); screen = Screen.DETAIL; buttons(); ((ScrollView) findViewById(R.id.appeal_scroll)).smoothScrollTo(0, 0); }
    /**
     * Posted, so the detail request starts after the current delivery's buttons() call. It passes
     * detailRead true, so a failure here shows the detail-unavailable message.
     */
    private void showDetail(String id) {
        ui.post(() -> run(c -> c.detail(id), value -> {
            detail.removeAllViews(); JsonObject outer = value.getAsJsonObject("case");
            detail.addView(text(statusWord(RestrictedAppealClient.text(outer, "status")) + " \u00b7 " + id)); detail.addView(text(RestrictedAppealClient.text(value, "statement")));
            detail.addView(text(word(R.string.appeal_timeline))); for (JsonElement raw : value.getAsJsonArray("public_events")) { JsonObject row = raw.getAsJsonObject(); detail.addView(text(statusWord(RestrictedAppealClient.text(row, "status")) + " \u00b7 " + RestrictedAppealClient.text(row, "occurred_at"))); }
            // Any resolution code other than UPHELD shows the recommended label.
            String result = nullable(outer, "public_resolution_code"); if (result != null) detail.addView(text(word(result.equals("UPHELD") ? R.string.appeal_upheld : R.string.appeal_recommended)));
            // The notice is only shown as present; its contents are not shown.
            if (!value.get("notice").isJsonNull()) detail.addView(text(word(R.string.appeal_notice))); screen = Screen.DETAIL; ((ScrollView) findViewById(R.id.appeal_scroll)).smoothScrollTo(0, 0);
        }, true));
    }

    /**
     * Needs an owner and a draft target; it snapshots the session, owner, target and revision that
     * the result must match, and the picker offers PNG or JPEG only.
     */
    private void choose() {
        RestrictedAppealClient current = client; String user = current == null ? null : current.owner();
        if (busy || target == null || user == null) return;
        pickerClient = current; pickerOwner = user; pickerTarget = target.deepCopy(); pickerRevision = SessionPairChanges.revision();
        Intent selected = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpeg"});
        // onActivityResult ignores results carrying any other request code.
        startActivityForResult(selected, 7204);
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data); if (request != 7204) return;
        RestrictedAppealClient current = client;
        // Only accept the picked file if nothing about the session or target changed meanwhile.
        boolean valid = current != null && current == pickerClient && Objects.equals(pickerOwner, current.owner())
                && pickerRevision == SessionPairChanges.revision() && screen == Screen.COMPOSE
                && Objects.equals(pickerTarget, target);
        // The snapshot is cleared whether or not the result is used, so a second result cannot
        // reuse it.
        pickerClient = null; pickerOwner = null; pickerTarget = null;
        // Only a content URI from a successful pick is kept; anything else silently leaves the
        // previous selection.
        if (!valid || result != RESULT_OK || data == null || data.getData() == null || !"content".equals(data.getData().getScheme())) return;
        selectedFile = data.getData(); status.setText(word(R.string.appeal_picker_note)); buttons();
    }
    /**
     * A new upload key is made for each upload and uploadUnknown is set before sending; a failure
     * leaves the key in place so uploadReceipt can ask whether the file arrived. The picked file
     * is used only once.
     */
    private void upload() {
        if (target == null || selectedFile == null || uploadUnknown || evidence.size() >= 4) return;
        JsonObject selected = target.deepCopy(); String key = command.getText().toString(); Uri file = selectedFile; selectedFile = null;
        uploadKey = RestrictedAppealClient.key("AUP-"); String upload = uploadKey; uploadUnknown = true;
        run(c -> c.upload(selected, key, upload, file), value -> { evidence.add(RestrictedAppealClient.text(value, "receipt")); evidenceViews.addView(text(RestrictedAppealClient.text(value, "evidence_id"))); uploadUnknown = false; });
    }
    /**
     * Resolves the last upload by its key; a found receipt adds the evidence exactly as a
     * successful upload would.
     */
    private void uploadReceipt() {
        String key = uploadKey;
        run(c -> c.uploadReceipt(key), value -> {
            if (value.get("found").getAsBoolean()) {
                JsonObject receipt = value.getAsJsonObject("receipt");
                evidence.add(RestrictedAppealClient.text(receipt, "receipt"));
                evidenceViews.addView(text(RestrictedAppealClient.text(receipt, "evidence_id")));
                uploadUnknown = false;
            } else status.setText(word(R.string.appeal_no_receipt));
        });
    }

    /**
     * Must run off the main thread. A hint is returned only when the user id passes the client's
     * id check, the key is APR- followed by 43 characters from letters, digits, underscore and
     * hyphen, and the scope is USER; anything else, or a read error, gives null.
     */
    private Hint readHintOnWorker() {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("hint read requires worker");
        try {
            SharedPreferences prefs = getSharedPreferences("restricted_appeal_hint", 0);
            String user = prefs.getString("user_id", ""); String key = prefs.getString("command_key", "");
            return RestrictedAppealClient.id(user) && key.matches("APR-[A-Za-z0-9_-]{43}")
                    && "USER".equals(prefs.getString("scope", "")) ? new Hint(user, key) : null;
        } catch (RuntimeException unreadable) { return null; }
    }
    /**
     * commit writes synchronously and reports success; a failed write, or a missing owner, throws
     * and makes the submit task fail before anything is sent.
     */
    private void saveHintOnWorker(String key, String user) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper() || user == null) throw new IOException("original hint owner unavailable");
        if (!getSharedPreferences("restricted_appeal_hint", 0).edit().clear().putString("user_id", user)
                .putString("scope", "USER").putString("command_key", key).commit())
            throw new IOException("original command hint not confirmed");
    }
    /**
     * Marks the outcome as unknown, so the receipt lookup is offered and no new draft can start
     * until it is resolved.
     */
    private void restoreHint(Hint hint) {
        if (hint == null) return;
        originalOwner = hint.user; command.setText(hint.key); unknown = true;
    }

    /**
     * Which section buttons() shows once verified; VERIFY also covers the unverified state.
     */
    private enum Screen { VERIFY, LIST, COMPOSE, DETAIL }

    private static final class Hint {
        final String user; final String key;
        Hint(String user, String key) { this.user = user; this.key = key; }
    }
}
