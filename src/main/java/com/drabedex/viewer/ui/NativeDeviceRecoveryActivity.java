/*
 * Drives a device recovery form with one page per recovery step. The step spinner picks which
 * inputs and which single submit button are shown, and each button sends the typed fields to
 * ViewerNativeRecoveryRuntime. A shared generation counter, guarded by the lifecycle lock, ties
 * each pending request and each background language load to the screen state that started it.
 * Resuming, stopping, finishing, a session pair change or a finished request bumps the counter, so
 * late results are dropped. Typed text outlives a configuration change only through the retained
 * Draft object, because saved view state and autofill are switched off for every field.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerNativeRecoveryRuntime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class NativeDeviceRecoveryActivity extends Activity {
    /**
     * Position in this array is also the ordinal of the runtime Action that the button sends, and
     * the spinner index that shows it, so the order must match Action.values() and the first eight
     * spinner labels.
     */
    private static final int[] BUTTONS = {
        R.id.native_recovery_send_open,
        R.id.native_recovery_open,
        R.id.native_recovery_send_access,
        R.id.native_recovery_register,
        R.id.native_recovery_receipt,
        R.id.native_recovery_activate,
        R.id.native_recovery_send_withdraw,
        R.id.native_recovery_withdraw,
    };
    /**
     * Lock for visible, closing, busy, active and generation, which the runtime may read through
     * Permit.isCurrent off the UI thread.
     */
    private final Object lifecycle = new Object();
    /**
     * One background thread reads the saved page language choice so the UI thread never waits on
     * that read.
     */
    private final ExecutorService languageWorker = Executors.newSingleThreadExecutor();
    private EditText email;
    private EditText proof;
    private EditText factor;
    private EditText material;
    private EditText withdrawal;
    private Spinner factorType;
    private Spinner actionChoice;
    private AutoCloseable pairObserver;
    private ViewerNativeRecoveryRuntime runtime;
    private Future<?> languageRead;
    /**
     * Resources for the chosen page language, or null until the first load lands, in which case
     * the default resources are used.
     */
    private Resources words;
    /**
     * Holds a string resource id, not text, so render can show it again in whichever language is
     * loaded.
     */
    private int status = R.string.native_recovery_ready;
    private String caseID = "";
    private String deviceID = "";
    /**
     * Bumped by every resume, submit, settled request and leave, so a Permit or language load that
     * captured an older value sees it is stale.
     */
    private long generation;
    /**
     * The Permit of the one request in flight, or null when none is running.
     */
    private Permit active;
    private boolean visible;
    private boolean closing;
    private boolean busy;
    private boolean languageReady;

    /**
     * Builds the page, restores any draft kept across a configuration change, wires every control,
     * and draws the page once before the spinner selections are restored.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps this window out of screenshots and screen recording while secrets are
        // on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_native_device_recovery);
        runtime = new ViewerNativeRecoveryRuntime(getApplicationContext());
        email = findViewById(R.id.native_recovery_email);
        proof = findViewById(R.id.native_recovery_proof);
        factor = findViewById(R.id.native_recovery_factor);
        material = findViewById(R.id.native_recovery_material);
        withdrawal = findViewById(R.id.native_recovery_withdraw_proof);
        factorType = findViewById(R.id.native_recovery_factor_type);
        actionChoice = findViewById(R.id.native_recovery_action);
        stylePage();
        // Non-null only when this instance replaces one destroyed by a configuration change. The
        // draft then carries the typed text, the case identity and the last status.
        Draft old = (Draft) getLastNonConfigurationInstance();
        int action = 0;
        int kind = 0;
        if (old != null) {
            email.setText(old.email);
            proof.setText(old.proof);
            factor.setText(old.factor);
            material.setText(old.material);
            withdrawal.setText(old.withdrawal);
            caseID = old.caseID;
            deviceID = old.deviceID;
            status = old.status;
            action = old.action;
            kind = old.factorType;
        }
        // Keep entered secrets out of saved view state and autofill.
        EditText[] texts = {email, proof, factor, material, withdrawal};
        for (EditText field : texts) {
            field.setSaveEnabled(false);
            field.setFreezesText(false);
            if (Build.VERSION.SDK_INT >= 26) {
                field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            }
        }
        if (Build.VERSION.SDK_INT >= 26) {
            findViewById(R.id.native_recovery_page).setImportantForAutofill(
                View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            );
        }
        // Each listener captures its own Action. Index 0 sends the first enum constant, index 7
        // the eighth.
        for (int index = 0; index < BUTTONS.length; index++) {
            final ViewerNativeRecoveryRuntime.Action value =
                ViewerNativeRecoveryRuntime.Action.values()[index];
            findViewById(BUTTONS[index]).setOnClickListener(view -> submit(value));
        }
        findViewById(R.id.native_recovery_back).setOnClickListener(view -> finish());
        // Both toggles flip their group by hand, but showAction later hides the toggles and sets
        // the groups from the chosen step.
        bindGroup(R.id.native_recovery_continue_toggle,
            R.id.native_recovery_continue_group,
            R.string.recovery_ux_continue);
        bindGroup(R.id.native_recovery_withdraw_toggle,
            R.id.native_recovery_withdraw_group,
            R.string.recovery_ux_withdraw);
        actionChoice.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(
                    AdapterView<?> parent, View view, int index, long id
                ) { showAction(index); }
                @Override public void onNothingSelected(AdapterView<?> parent) { }
            }
        );
        // Uses the same gate as submit, so the login page can't be opened while a request runs or
        // before the language has loaded.
        findViewById(R.id.native_recovery_login).setOnClickListener(
            view -> {
                synchronized (lifecycle) {
                    if (!visible || closing || busy || !languageReady) return;
                }
                Intent login = new Intent(
                    NativeDeviceRecoveryActivity.this,
                    NativeEmailLoginActivity.class
                );
                login.putExtra("native_recovery_key", true);
                startActivity(login);
            }
        );
        // On a session pair change, everything typed and the case identity are wiped. Visible
        // becomes false, so render leaves the controls disabled until the next onResume.
        pairObserver = SessionPairChanges.observe(
            () -> runOnUiThread(() -> {
                leave(false, false);
                render();
            })
        );
        // On API 35 and later, edge to edge applies, so system bar and keyboard insets are turned
        // into margins on the page root.
        if (Build.VERSION.SDK_INT >= 35) Api35Insets.install(findViewById(R.id.native_recovery_page));
        render();
        // Selections are restored only after render, because render installs fresh adapters and
        // reapplies the current selection.
        if (old != null) {
            actionChoice.setSelection(action);
            factorType.setSelection(kind);
            showAction(action);
        }
    }

    /**
     * Copies the typed text into a plain object handed to the next instance. This is the only way
     * the text survives a rotation, since field state saving is off.
     */
    @Override public Object onRetainNonConfigurationInstance() {
        Draft old = new Draft();
        old.email = email.getText().toString();
        old.proof = proof.getText().toString();
        old.factor = factor.getText().toString();
        old.material = material.getText().toString();
        old.withdrawal = withdrawal.getText().toString();
        old.caseID = caseID;
        old.deviceID = deviceID;
        old.status = status;
        // getSelectedItemPosition returns -1 when nothing is selected, so this clamps it to the
        // first item.
        old.action = Math.max(0, actionChoice.getSelectedItemPosition());
        old.factorType = Math.max(0, factorType.getSelectedItemPosition());
        return old;
    }

    /**
     * Prefers the loaded language resources and falls back to the default ones before the first
     * load completes.
     */
    private String resourceText(int id) {
        Resources source = words == null ? getResources() : words;
        return source.getString(id);
    }

    /**
     * Converts dp to pixels with the screen density. For example, 16 at density 2.75 gives 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable surface(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Applies the bundled fonts and colours in code to the title, intro, all five fields and every
     * button. The eight step buttons and login are styled primary, and back is styled plain.
     */
    private void stylePage() {
        Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf");
        Typeface strong = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
        TextView heading = findViewById(R.id.native_recovery_title);
        heading.setTypeface(strong);
        heading.setIncludeFontPadding(false);
        TextView intro = findViewById(R.id.native_recovery_intro);
        intro.setTypeface(regular);
        intro.setTextSize(14);
        intro.setTextColor(0xFF756D7C);
        EditText[] fields = {email, proof, factor, material, withdrawal};
        for (EditText field : fields) {
            field.setTypeface(regular);
            field.setTextSize(14);
            field.setTextColor(0xFF281D31);
            field.setHintTextColor(0xFF756D7C);
            field.setBackground(surface(0xFFFFFFFF, 12));
            field.setPadding(dp(16), dp(12), dp(16), dp(12));
        }
        for (int action : BUTTONS) {
            styleAction(findViewById(action), true, strong);
        }
        styleAction(findViewById(R.id.native_recovery_login), true, strong);
        styleAction(findViewById(R.id.native_recovery_back), false, strong);
    }

    /**
     * The disabled state is added first because a StateListDrawable uses the first entry that
     * matches. The empty state set matches every state, so placed first it would hide the disabled
     * look.
     */
    private void styleAction(Button button, boolean primary, Typeface strong) {
        StateListDrawable state = new StateListDrawable();
        state.addState(
            new int[] { -android.R.attr.state_enabled },
            surface(0xFFEDE7F2, 14)
        );
        state.addState(
            new int[] {},
            surface(primary ? 0xFFB92157 : 0xFFEDE7F2, 14)
        );
        // Clearing the tint list lets the custom state drawable show its own colours instead of
        // the theme tint.
        button.setBackgroundTintList(null);
        button.setBackground(state);
        button.setTypeface(strong);
        button.setTextSize(15);
        button.setAllCaps(false);
        button.setTextColor(new ColorStateList(
            new int[][] { new int[] { -android.R.attr.state_enabled }, new int[] {} },
            new int[] { 0xFF756D7C, primary ? 0xFFFFFFFF : 0xFF281D31 }
        ));
        button.setMinHeight(dp(52));
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
    }

    /**
     * Maps a step index to the inputs it needs. For example, step 1 shows proof, factor, factor
     * type and material, step 7 shows only the withdrawal proof, and step 8 shows the continue
     * group and the login button but no submit button, since BUTTONS has no ninth entry.
     */
    private void showAction(int action) {
        proof.setVisibility(action == 1 || action == 3 || action == 4
            || action == 5 || action == 6 ? View.VISIBLE : View.GONE);
        factor.setVisibility(action == 1 || action == 3 ? View.VISIBLE : View.GONE);
        factorType.setVisibility(action == 1 || action == 3
            ? View.VISIBLE : View.GONE);
        material.setVisibility(action == 1 ? View.VISIBLE : View.GONE);
        withdrawal.setVisibility(action == 7 ? View.VISIBLE : View.GONE);
        // The start heading and both toggles stay hidden whatever step is chosen, so group
        // visibility is set here only by the step.
        findViewById(R.id.native_recovery_start_heading).setVisibility(View.GONE);
        findViewById(R.id.native_recovery_continue_toggle).setVisibility(View.GONE);
        findViewById(R.id.native_recovery_withdraw_toggle).setVisibility(View.GONE);
        findViewById(R.id.native_recovery_continue_group).setVisibility(
            action >= 2 && action <= 5 || action == 8
                ? View.VISIBLE : View.GONE
        );
        findViewById(R.id.native_recovery_withdraw_group)
            .setVisibility(action >= 6 && action <= 7 ? View.VISIBLE : View.GONE);
        for (int index = 0; index < BUTTONS.length; index++) {
            findViewById(BUTTONS[index]).setVisibility(index == action
                ? View.VISIBLE : View.GONE);
        }
        findViewById(R.id.native_recovery_login).setVisibility(
            action == 8 ? View.VISIBLE : View.GONE
        );
    }

    /**
     * Ends any request left over from before, then starts a new language load tagged with a fresh
     * generation. Controls stay disabled until that load is applied.
     */
    @Override protected void onResume() {
        super.onResume();
        // A request still active at resume is ended here, as it would be on stop. If it was busy,
        // the status becomes unknown.
        if (active != null) leave(false, true);
        final long request;
        synchronized (lifecycle) {
            // After finish or destroy has set closing, resuming does nothing and the load is not
            // started.
            if (closing) return;
            visible = true;
            request = ++generation;
        }
        languageReady = false;
        render();
        languageRead = languageWorker.submit(
            () -> {
                PageUiLanguage.Choice choice =
                    PageUiLanguage.readOnWorker(getApplicationContext());
                runOnUiThread(
                    () -> {
                        synchronized (lifecycle) {
                            // Drops the loaded language if the page was left or resumed again
                            // meanwhile. For example, a load tagged 4 is ignored once a submit has
                            // moved generation to 5.
                            if (!visible || closing || request != generation) return;
                        }
                        words = PageUiLanguage.resources(
                            NativeDeviceRecoveryActivity.this, choice
                        );
                        languageReady = true;
                        render();
                    }
                );
            }
        );
    }

    /**
     * Sends the typed fields for one step. It returns early without a request when the email is
     * blank or the gate is closed, and otherwise marks the page busy until the callback or a
     * refusal settles it.
     */
    private void submit(ViewerNativeRecoveryRuntime.Action action) {
        // The trimmed email is used only for the blank check. The runtime receives the field text
        // as typed.
        String verified = email.getText().toString().trim();
        if (verified.isEmpty()) {
            status = R.string.native_recovery_ready;
            render();
            email.requestFocus();
            return;
        }
        final Permit permit;
        synchronized (lifecycle) {
            if (!visible || closing || busy || !languageReady) return;
            // The new generation value becomes the permit's identity, so any later bump from
            // leave, resume or another settle makes this permit stale.
            permit = new Permit(++generation);
            active = permit;
            busy = true;
        }
        status = R.string.native_recovery_busy;
        render();
        boolean accepted = runtime.submit(
            action,
            email.getText().toString(),
            proof.getText().toString(),
            factorType.getSelectedItemPosition() == 1
                ? ViewerNativeRecoveryRuntime.Factor.RECOVERY_CODE
                : ViewerNativeRecoveryRuntime.Factor.TOTP,
            factor.getText().toString(),
            material.getText().toString(),
            withdrawal.getText().toString(),
            permit,
            (result, recoveredCase, device, settles) -> {
                // Results for a permit that is no longer current are ignored, so a cancelled or
                // superseded request can't change the status or the identity.
                if (!permit.isCurrent()) return;
                synchronized (lifecycle) {
                    busy = false;
                    active = null;
                    ++generation;
                }
                caseID = recoveredCase;
                deviceID = device;
                // The proof, factor, withdrawal and material fields are cleared on every settled
                // result. The email is kept for the next step.
                proof.getText().clear();
                factor.getText().clear();
                withdrawal.getText().clear();
                material.getText().clear();
                status = resultText(result);
                render();
            }
        );
        // A refused request is reset only if its permit is still current. One already settled by
        // the callback, which bumps generation, or ended by leave, is not reset a second time.
        if (!accepted && permit.isCurrent()) {
            synchronized (lifecycle) {
                busy = false;
                active = null;
                ++generation;
            }
            status = R.string.native_recovery_unknown;
            render();
        }
    }

    /**
     * Returns null when onCreate has not created the runtime yet.
     */
    public ViewerNativeRecoveryRuntime.ReceiptDrain recoveryReceiptDrainSnapshot() {
        return runtime == null ? null : runtime.receiptDrainSnapshot();
    }

    /**
     * Redraws every label, hint, spinner and status from the current language and state. Calling
     * it before the views are bound does nothing.
     */
    private void render() {
        if (email == null) return;
        int[][] labels = {
            { R.id.native_recovery_title, R.string.native_recovery_title },
            { R.id.native_recovery_intro, R.string.recovery_ux_action_intro },
            { R.id.native_recovery_send_open, R.string.native_recovery_send_open },
            { R.id.native_recovery_open, R.string.native_recovery_open },
            { R.id.native_recovery_send_access, R.string.native_recovery_send_access },
            { R.id.native_recovery_register, R.string.native_recovery_register },
            { R.id.native_recovery_receipt, R.string.native_recovery_receipt },
            { R.id.native_recovery_activate, R.string.native_recovery_activate },
            { R.id.native_recovery_send_withdraw, R.string.native_recovery_send_withdraw },
            { R.id.native_recovery_withdraw, R.string.native_recovery_withdraw },
            { R.id.native_recovery_login, R.string.native_recovery_login },
            { R.id.native_recovery_back, R.string.native_recovery_back },
        };
        for (int[] label : labels) {
            ((TextView) findViewById(label[0])).setText(resourceText(label[1]));
        }
        ((TextView) findViewById(R.id.native_recovery_start_heading)).setText(
            resourceText(R.string.recovery_ux_start)
        );
        updateGroup(R.id.native_recovery_continue_toggle,
            R.id.native_recovery_continue_group,
            R.string.recovery_ux_continue);
        updateGroup(R.id.native_recovery_withdraw_toggle,
            R.id.native_recovery_withdraw_group,
            R.string.recovery_ux_withdraw);
        int[] hints = {
            R.string.native_recovery_email,
            R.string.native_recovery_proof,
            R.string.native_recovery_factor,
            R.string.native_recovery_material,
            R.string.native_recovery_withdraw_proof,
        };
        EditText[] fields = { email, proof, factor, material, withdrawal };
        // The controls are usable only while the page is visible, not closing, not busy and has
        // its language loaded.
        boolean enabled = visible && !closing && !busy && languageReady;
        for (int index = 0; index < fields.length; index++) {
            fields[index].setHint(resourceText(hints[index]));
            fields[index].setEnabled(enabled);
        }
        for (int button : BUTTONS) findViewById(button).setEnabled(enabled);
        findViewById(R.id.native_recovery_login).setEnabled(enabled);
        int selectedKind = factorType.getSelectedItemPosition();
        // The adapter is rebuilt so the labels follow the loaded language. Since a new adapter
        // drops the selection, the old position is read first and put back.
        factorType.setAdapter(new ArrayAdapter<>(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            new String[] {
                resourceText(R.string.native_recovery_factor_totp),
                resourceText(R.string.native_recovery_factor_recovery),
            }
        ));
        factorType.setSelection(Math.max(0, selectedKind));
        factorType.setEnabled(enabled);
        int selectedAction = Math.max(0, actionChoice.getSelectedItemPosition());
        // These are the nine step labels. Entries 0 to 7 match BUTTONS, and entry 8 is the login
        // step.
        int[] actionLabels = {
            R.string.native_recovery_send_open,
            R.string.native_recovery_open,
            R.string.native_recovery_send_access,
            R.string.native_recovery_register,
            R.string.native_recovery_receipt,
            R.string.native_recovery_activate,
            R.string.native_recovery_send_withdraw,
            R.string.native_recovery_withdraw,
            R.string.native_recovery_login,
        };
        String[] actions = new String[actionLabels.length];
        for (int index = 0; index < actions.length; index++) {
            actions[index] = resourceText(actionLabels[index]);
        }
        actionChoice.setAdapter(new ArrayAdapter<>(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            actions
        ));
        actionChoice.setSelection(selectedAction);
        actionChoice.setEnabled(enabled);
        actionChoice.setContentDescription(
            resourceText(R.string.recovery_ux_action_choice)
        );
        ((TextView) findViewById(R.id.native_recovery_status)).setText(
            resourceText(status)
        );
        ((TextView) findViewById(R.id.native_recovery_identity)).setText(
            caseID.isEmpty() ? "" : (words == null ? getResources() : words)
                .getString(R.string.native_recovery_identity, caseID, deviceID)
        );
        showAction(selectedAction);
    }

    /**
     * Maps each runtime result to its status text. Any result not listed shows the unknown status.
     */
    private int resultText(ViewerNativeRecoveryRuntime.Result result) {
        switch (result) {
            case COMPLETE: return R.string.native_recovery_complete;
            case WAITING: return R.string.native_recovery_waiting;
            case NEXT_PROOF: return R.string.native_recovery_next_proof;
            case ACTIVATED: return R.string.native_recovery_activated;
            case EXPIRED: return R.string.native_recovery_expired;
            case REJECTED: return R.string.native_recovery_rejected;
            case THROTTLED: return R.string.native_recovery_throttled;
            case CANCELLED: return R.string.native_recovery_cancelled;
            default: return R.string.native_recovery_unknown;
        }
    }

    private void bindGroup(int toggle, int group, int label) {
        findViewById(toggle).setOnClickListener(
            view -> {
                View target = findViewById(group);
                target.setVisibility(target.getVisibility() == View.VISIBLE
                    ? View.GONE : View.VISIBLE);
                updateGroup(toggle, group, label);
            }
        );
    }

    /**
     * Sets the toggle label with an up or down arrow to match the group, and reports expanded or
     * collapsed to accessibility services. This uses a state description on API 30 and later, and
     * folds the state into the content description on older versions.
     */
    private void updateGroup(int toggleId, int groupId, int labelId) {
        boolean open = findViewById(groupId).getVisibility() == View.VISIBLE;
        TextView toggle = findViewById(toggleId);
        toggle.setText(resourceText(labelId) + (open ? "  ▴" : "  ▾"));
        String state = resourceText(
            open ? R.string.recovery_ux_expanded : R.string.recovery_ux_collapsed
        );
        if (Build.VERSION.SDK_INT >= 30) {
            toggle.setStateDescription(state);
        } else {
            toggle.setContentDescription(resourceText(labelId) + ", " + state);
        }
    }

    /**
     * Ends all pending work and closes the gate. When terminal is true it also marks the page as
     * closing for good. When transient_ is true it keeps the typed text and identity, only noting
     * unknown if a request was cut off; when false it wipes the fields, the identity and the
     * status.
     */
    private void leave(boolean terminal, boolean transient_) {
        boolean clearDraft = !transient_;
        boolean hadRequest;
        synchronized (lifecycle) {
            hadRequest = busy;
            visible = false;
            closing |= terminal;
            // Bumping generation here makes both the active permit and any pending language load
            // stale at once.
            ++generation;
            active = null;
            busy = false;
        }
        if (runtime != null) runtime.cancel();
        // Interrupts the language read if it is still running. A result already posted to the UI
        // thread is dropped by the generation check.
        if (languageRead != null) languageRead.cancel(true);
        languageReady = false;
        if (clearDraft) {
            EditText[] fields = { email, proof, factor, material, withdrawal };
            for (EditText field : fields) if (field != null) field.getText().clear();
        }
        if (clearDraft) {
            caseID = "";
            deviceID = "";
            status = R.string.native_recovery_ready;
        } else if (hadRequest) {
            status = R.string.native_recovery_unknown;
        }
    }

    /**
     * Stopping keeps the draft, so a user switching apps briefly comes back to the typed text but
     * has to send again.
     */
    @Override protected void onStop() {
        leave(false, true);
        super.onStop();
    }

    /**
     * leave runs first so no callback acts on the page while the runtime, the pair observer and
     * the worker are shut down.
     */
    @Override protected void onDestroy() {
        leave(true, false);
        if (runtime != null) runtime.close();
        if (pairObserver != null) try { pairObserver.close(); } catch (Exception ignored) { }
        languageWorker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Finishing wipes the draft and marks the page as closing before the activity goes away, so a
     * resume that comes in late returns at once.
     */
    @Override public void finish() { leave(true, false); super.finish(); }
    /**
     * Makes every resource lookup, dp included, use the loaded language once it exists.
     */
    @Override public Resources getResources() {
        return words == null ? super.getResources() : words;
    }

    /**
     * Passed to the runtime with each request so it can ask whether the requesting page state
     * still holds, and reach this activity.
     */
    private final class Permit
        implements ViewerNativeRecoveryRuntime.Lifetime {
        private final long original;
        Permit(long value) { original = value; }
        @Override public boolean isCurrent() {
            synchronized (lifecycle) {
                // Stays current only while the page is visible and not closing, this is still the
                // active permit, and generation hasn't moved since the permit was made.
                return visible && !closing && active == this
                    && generation == original;
            }
        }
        @Override public Activity activity() { return NativeDeviceRecoveryActivity.this; }
    }

    /**
     * In-memory copy of the form that is handed between instances across a configuration change.
     * Spinner positions are stored already clamped to at least zero.
     */
    private static final class Draft {
        String email;
        String proof;
        String factor;
        String material;
        String withdrawal;
        String caseID;
        String deviceID;
        int status;
        int action;
        int factorType;
    }

    /**
     * Kept in its own class so the API 35 inset types are only touched on devices that have them.
     */
    private static final class Api35Insets {
        static void install(View root) {
            root.setOnApplyWindowInsetsListener(
                (view, incoming) -> {
                    Insets safe = incoming.getInsets(
                        WindowInsets.Type.systemBars()
                            | WindowInsets.Type.ime()
                    );
                    ViewGroup.MarginLayoutParams margins =
                        (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    // Layout params are set only when a margin changes, since setting them asks
                    // for a new layout and inset pass every time.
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
                    // The insets are returned unconsumed, so child views still receive them.
                    return incoming;
                }
            );
            root.requestApplyInsets();
        }
    }
}
