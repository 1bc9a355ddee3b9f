/*
 * Builds a support-ticket screen entirely in code: it lists and reads tickets, opens new tickets,
 * replies, reopens and attaches images, and offers appeal and restricted-account entry paths.
 * render() rebuilds the whole view tree from the state fields (openReceipt, appealMenu, owner,
 * restrictedEntry, proof, intent, composing, selected, page), and every user action goes through
 * run(), which does its work on a single worker thread and posts a result Runnable back to the
 * main thread. A generation counter, bumped by pause, stop, focus loss and retire(), makes any
 * in-flight result be dropped. retire() discards the client, proof, loaded ticket data, typed
 * input and images. Writes are wrapped in journal entries (begin before the write, settle after),
 * so an unsettled entry blocks new writes and offers recovery. After resume or refocus, actions
 * stay disabled until verifyAfterResume() confirms the session, and the probe keeps rechecking it.
 */
package com.drabedex.viewer.supporttickets;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.drabedex.viewer.R;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.ui.SafePageInsets;
import com.drabedex.viewer.ui.ViewerTopBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds no saved state across recreation: the window is marked secure, extras are rejected, and
 * views opt out of state saving.
 */
public final class SupportTicketActivity extends Activity {
    /**
     * Request code passed to startActivityForResult in choose(); onActivityResult ignores results
     * that carry any other code.
     */
    private static final int PICK = 4913;
    /**
     * Wire values sent as case_type. create() indexes this array by the spinner position, so its
     * order must match the localized label array support_ticket_case_type_labels; a position
     * outside its range aborts the submit.
     */
    private static final String[] CASE_TYPES = {"PURCHASE_CREDIT_MISSING", "RESTORE_ACCOUNT_CONFLICT",
        "VIP_DUPLICATE_STORE", "REWARD_DELAYED", "PLAYBACK_AVAILABILITY", "ACCOUNT_ACCESS", "OTHER"};
    /**
     * All state fields are changed on the main thread; worker code hands results back through
     * posts to this handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread, so language reads, verification checks, probe checks and actions run one at a
     * time in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Every EditText made by input(); wipeInputs() blanks them and render() drops the list before
     * building new ones.
     */
    private final List<EditText> inputs = new ArrayList<>();
    /**
     * Views that show ticket content; retire() blanks them before forgetting them.
     */
    private final List<View> privateViews = new ArrayList<>();
    /**
     * -1 outside the ticket form; inside it, counts labels so fieldLabel() can give the first one
     * a different gap.
     */
    private int primaryFormField = -1;
    /**
     * Buttons whose enabled state showShield() recomputes from verified, busy and the lifecycle
     * flags.
     */
    private final List<Button> actions = new ArrayList<>();
    /**
     * Subscription to session pair changes; closed in onDestroy().
     */
    private AutoCloseable observer;
    /**
     * Epoch for async work: callbacks capture the value when they start and apply their result
     * only if it is unchanged (see alive). Volatile because worker code reads it.
     */
    private volatile long generation;
    /**
     * True between onStart and onStop; volatile because alive() is also called on the worker.
     */
    private volatile boolean visible;
    private boolean windowFocused;
    /**
     * Set only by a successful verification or when there is no client to check; cleared on pause,
     * focus loss and retire. Actions need it.
     */
    private boolean verified;
    private boolean resumed;
    /**
     * True while a verification or probe check is in flight, so a second check is never started on
     * top of it.
     */
    private boolean checking;
    private boolean restrictedEntry;
    private boolean appealMenu = false;
    /**
     * True while a run() task is in flight; a second action is refused until it finishes or the
     * screen is retired.
     */
    private boolean busy;
    /**
     * Current UI language tag, or null when the stored choice could not be read and default
     * resources are in use.
     */
    private String language;
    /**
     * Source of every localized string; swapped when onStart reads a different language.
     */
    private Resources words;

    private LinearLayout body, privacyShield;
    private TextView notice, shieldNotice;
    private EditText order, claim, email, password, factor;
    private EditText subject, message, ticket;
    private Spinner type, factorType;
    private CheckBox confirmation;
    private Button attachButton, shieldRetry;
    /**
     * Created lazily on the worker in run() and read on the main thread, hence volatile; set back
     * to null and closed by retire().
     */
    private volatile SupportTicketClient client;
    /**
     * Result of the email and password step; complete() needs it, and once it expires the screen
     * is retired.
     */
    private SupportTicketClient.Proof proof;
    private SupportTicketClient.Detail selected;
    private JsonObject page;
    /**
     * Unsettled journal entry for the owner; while it is set, create, reply and attach are refused
     * and render() offers recovery instead.
     */
    private SupportTicketJournal.Intent intent;
    /**
     * Receipt of a newly opened ticket; while it is set, render() shows only the confirmation
     * page.
     */
    private SupportTicketClient.Receipt openReceipt;
    private boolean composing;
    /**
     * User id of the account whose tickets were loaded; null means the entry screens are shown.
     */
    private String owner;
    private Bitmap bitmap;
    private Uri chosen;
    /**
     * pickerTarget is captured when the picker is launched and consumed by its result;
     * chosenTarget is kept with an accepted URI so attach() can check the context is unchanged.
     */
    private AttachmentTarget pickerTarget, chosenTarget;
    /**
     * Image decoded on the worker and handed to the main thread under the activity lock, so that
     * retire() can recycle it if the handoff never happens.
     */
    private Bitmap stagedBitmap;
    private SupportTicketJournal journal;

    /**
     * Does nothing if the parent is already finishing or destroyed.
     */
    public static void open(Activity parent) {
        if (parent == null || parent.isFinishing() || parent.isDestroyed()) return;
        parent.startActivity(new Intent(parent, SupportTicketActivity.class));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The screen only accepts the empty intent that open() builds; any extras make it finish
        // at once.
        Bundle intentState = getIntent().getExtras();
        if (intentState != null && !intentState.isEmpty()) {
            finish();
            return;
        }
        // Default resources until the language read in onStart finishes.
        words = super.getResources();
        // A change of session pair clears every piece of ticket state; the callback may fire off
        // the main thread, so the work is posted.
        observer = SessionPairChanges.observe(() -> ui.post(() -> retire(true)));
        render();
    }

    @Override protected void onStart() {
        super.onStart();
        visible = true;
        // New generation for the language read; a pause or stop before it returns drops the
        // result.
        long e = ++generation;
        worker.execute(() -> {
            PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(SupportTicketActivity.this);
            ui.post(() -> {
                if (!alive(e)) return;
                // An unreadable choice maps to null, meaning default strings.
                String next = choice.readable ? choice.tag : null;
                // When the language is unchanged nothing is rebuilt. When it differs,
                // retire(false) drops loaded tickets and typed input before the single redraw
                // below.
                if (Objects.equals(language, next)) return;
                retire(false);
                language = next;
                words = PageUiLanguage.resources(SupportTicketActivity.this, choice);
                render();
            });
        });
        // Starts the periodic probe; onStop removes it.
        ui.postDelayed(probe, 250);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        verifyAfterResume();
    }

    /**
     * Disables every action, because verified is now false. If an action is in flight, the whole
     * screen is retired so its result and client are discarded. Otherwise only the generation is
     * bumped, which drops a pending verification result and lets a fresh check run on resume.
     */
    @Override protected void onPause() {
        resumed = false;
        verified = false;
        showShield(true, false);
        if (busy) retire(true);
        else {
            generation++;
            checking = false;
        }
        super.onPause();
    }

    @Override protected void onStop() {
        // Setting visible false makes alive() fail for every pending callback, and the probe stops
        // rescheduling itself.
        visible = false;
        generation++;
        ui.removeCallbacks(probe);
        super.onStop();
    }

    /**
     * Losing focus is handled like a pause; regaining it while resumed starts a new verification.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        if (!hasFocus) {
            verified = false;
            showShield(true, false);
            if (busy) retire(true);
            else {
                generation++;
                checking = false;
            }
        } else if (resumed) verifyAfterResume();
    }

    /**
     * Skips super, so the framework's default saving of window and view state into the bundle does
     * not run.
     */
    @Override protected void onSaveInstanceState(Bundle state) {}

    @Override protected void onDestroy() {
        // retire(false) because no redraw is wanted while the activity is being destroyed.
        visible = false;
        retire(false);
        try {
            if (observer != null) observer.close();
        } catch (Exception ignored) {}
        // A null token removes every pending post, including the probe and any queued results.
        ui.removeCallbacksAndMessages(null);
        // Interrupts the worker and discards tasks that have not started.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Example: a task captures e = 5, then onPause bumps generation to 6, so alive(5) is false and
     * the task's result is dropped.
     */
    private boolean alive(long e) {
        return visible && generation == e && !isFinishing() && !isDestroyed();
    }

    /**
     * Also requires that the client was not replaced or closed and still passes its fast session
     * check.
     */
    private boolean alive(long e, SupportTicketClient c) {
        return alive(e) && client == c && c.fastCurrent();
    }

    /**
     * Goes through words, so strings follow the language chosen in onStart.
     */
    private String localized(int id) {
        return words.getString(id);
    }

    /**
     * Maps a server status code to a label; codes not listed get the unknown label.
     */
    private String ticketStatus(String value) {
        int id;
        switch (value) {
            case "OPEN": id = R.string.account_ui_support_status_open; break;
            case "IN_REVIEW": id = R.string.account_ui_support_status_review; break;
            case "ESCALATED": id = R.string.account_ui_support_status_escalated; break;
            case "RESOLVED": id = R.string.account_ui_support_status_resolved; break;
            default: id = R.string.account_ui_support_status_unknown;
        }
        return localized(id);
    }

    /**
     * Maps an event action code to a label; codes not listed get the generic update label.
     */
    private String ticketAction(String value) {
        int id;
        switch (value) {
            case "OPEN": id = R.string.account_ui_support_action_open; break;
            case "REPLY": id = R.string.account_ui_support_action_reply; break;
            case "NOTE": id = R.string.account_ui_support_action_note; break;
            case "ASSIGN": id = R.string.account_ui_support_action_assign; break;
            case "ESCALATE": id = R.string.account_ui_support_action_escalate; break;
            case "RESOLVE": id = R.string.account_ui_support_action_resolve; break;
            case "REOPEN": id = R.string.account_ui_support_action_reopen; break;
            case "ATTACH": id = R.string.account_ui_support_action_attach; break;
            default: id = R.string.account_ui_support_action_update;
        }
        return localized(id);
    }

    /**
     * Only "USER" is shown as the current user; every other actor kind is shown as the team.
     */
    private String ticketActor(String value) {
        return localized("USER".equals(value)
            ? R.string.account_ui_support_actor_you
            : R.string.account_ui_support_actor_team);
    }

    /**
     * Does nothing until a notice view exists.
     */
    private void status(int id) { if (notice != null) notice.setText(localized(id)); }

    /**
     * Called right after input values are read, so typed text, including passwords and factors,
     * does not stay on screen while a request runs.
     */
    private void wipeInputs() {
        for (EditText input : inputs) input.setText("");
        if (confirmation != null) confirmation.setChecked(false);
    }

    /**
     * Dropping pickerTarget also makes a picker result still pending be ignored in
     * onActivityResult.
     */
    private void clearAttachment() {
        chosen = null;
        pickerTarget = null;
        chosenTarget = null;
        if (attachButton != null) attachButton.setVisibility(View.GONE);
    }

    /**
     * Synchronized because image() stages its bitmap under the same lock on the worker; this lets
     * a staged image be recycled here instead of being shown after the screen was cleared. Returns
     * the screen to its entry state with owner null and no client.
     */
    private synchronized void retire(boolean redraw) {
        // Bumped first, so any result already posted fails alive() before it can touch the cleared
        // state.
        generation++;
        verified = false;
        if (stagedBitmap != null) {
            stagedBitmap.recycle();
            stagedBitmap = null;
        }
        SupportTicketClient old = client;
        client = null;
        // The old client is closed; the next run() creates a fresh one.
        if (old != null) old.close();
        proof = null; selected = null; page = null; intent = null; openReceipt = null; owner = null;
        clearAttachment(); composing = false; restrictedEntry = false; appealMenu = false;
        busy = false; checking = false; wipeInputs();
        // Blanks views that may still be attached until render() replaces the content.
        for (View secret : privateViews) {
            if (secret instanceof TextView) ((TextView) secret).setText("");
            if (secret instanceof ImageView) ((ImageView) secret).setImageDrawable(null);
        }
        privateViews.clear();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        // Redraws only while the activity is alive; the status lands on the notice created by that
        // render.
        if (redraw && !isFinishing() && !isDestroyed()) {
            render();
            status(R.string.support_ticket_management_cleared);
        }
    }

    /**
     * Does nothing unless the screen is visible, resumed and focused, with no action or check in
     * flight.
     */
    private void verifyAfterResume() {
        if (!visible || !resumed || !windowFocused || busy || checking) return;
        SupportTicketClient c = client;
        // Expired proof or a client that fails its fast check is handled at once, without a
        // network round trip.
        if ((proof != null && proof.expired()) || (c != null && !c.fastCurrent())) {
            retire(true);
            return;
        }
        // With no client there is no session to confirm, so actions are enabled directly.
        if (c == null) {
            verified = true;
            showShield(false, false);
            return;
        }
        // Actions stay disabled while the background check runs.
        showShield(true, false);
        checking = true;
        long e = generation;
        worker.execute(() -> {
            try {
                // Full session check on the worker; a false result goes to the failure path below.
                if (!c.current()) throw new IOException("Session changed");
                // Once tickets are loaded, the context is reloaded and its user must still be the
                // owner; a mismatch is thrown as IllegalStateException, which marks an identity
                // change.
                if (owner != null) {
                    c.context();
                    if (!Objects.equals(owner, c.user())) throw new IllegalStateException("Support owner changed");
                }
                ui.post(() -> {
                    // The result counts only for the same generation and client, and only if the
                    // screen is still resumed and focused.
                    if (!alive(e, c) || !resumed || !windowFocused) return;
                    checking = false;
                    verified = true;
                    showShield(false, false);
                });
            } catch (Exception unavailable) {
                // current() is called on the worker before posting so the main thread only needs
                // the fast check.
                boolean current = c.current();
                boolean identityInvalid = unavailable instanceof IllegalStateException;
                ui.post(() -> {
                    if (!alive(e) || !resumed || !windowFocused) return;
                    checking = false;
                    // Identity change, a lost session or an expired proof clears everything; any
                    // other failure keeps the state but disables actions and shows the retry
                    // panel.
                    if (identityInvalid || !current || !c.fastCurrent()
                            || (proof != null && proof.expired())) {
                        retire(true);
                    } else {
                        verified = false;
                        showShield(true, true);
                    }
                });
            }
        });
    }

    /**
     * Runs on the worker with the current client and generation, and returns the Runnable that
     * applies the result on the main thread.
     */
    private interface Task {
        Runnable run(SupportTicketClient client, long generation) throws Exception;
    }

    // Rechecks the session and the ticket owner every 250 ms while visible.
    private final Runnable probe = new Runnable() {
        // Expiry or a stale client retires the screen at once. The owner check runs only when
        // tickets are loaded, the screen is verified and no action or check is in flight, and it
        // shares the checking flag with verifyAfterResume() so the two never overlap.
        @Override public void run() {
            // Returning here skips the repost at the end, so the probe stops until onStart
            // schedules it again.
            if (!visible || isFinishing() || isDestroyed()) return;
            SupportTicketClient c = client;
            if ((proof != null && proof.expired()) || (c != null && !c.fastCurrent())) retire(true);
            else if (resumed && verified && c != null && owner != null && !busy && !checking) {
                checking = true;
                long e = generation;
                worker.execute(() -> {
                    try {
                        c.context();
                        if (!Objects.equals(owner, c.user())) {
                            throw new IllegalStateException("Support owner changed");
                        }
                        ui.post(() -> {
                            // checking is cleared only when still current; otherwise a pause or
                            // retire has already reset it.
                            if (alive(e, c)) checking = false;
                        });
                    } catch (Exception x) {
                        ui.post(() -> {
                            if (!alive(e)) return;
                            checking = false;
                            // An owner mismatch or a lost session clears everything; other
                            // failures disable actions and offer a retry.
                            if (x instanceof IllegalStateException || !c.fastCurrent()) retire(true);
                            else {
                                verified = false;
                                showShield(true, true);
                            }
                        });
                    }
                });
            }
            ui.postDelayed(this, 250);
        }
    };

    /**
     * Write actions; a failure shows the generic unavailable message.
     */
    private void run(Task task) {
        run(task, false);
    }

    /**
     * Read-only actions; a failure shows the read-unavailable message.
     */
    private void runRead(Task task) {
        run(task, true);
    }

    /**
     * Taps while hidden, paused, unfocused or busy are ignored; while unverified, a verification
     * starts instead of the task.
     */
    private void run(Task task, boolean readOnly) {
        if (!visible || !resumed || !windowFocused || busy) return;
        if (!verified) {
            verifyAfterResume();
            return;
        }
        // busy blocks other actions; checking is reset because the new generation below makes any
        // running check's result be dropped.
        busy = true; checking = false; status(R.string.support_ticket_management_checking);
        // Incremented, not just read, so in-flight verification or probe results are discarded.
        long e = ++generation;
        worker.execute(() -> {
            try {
                SupportTicketClient c = client;
                // The client is created lazily on the worker; if the screen was invalidated
                // meanwhile, it is closed instead of being stored.
                if (c == null) {
                    c = new SupportTicketClient(this);
                    if (!alive(e)) {
                        c.close();
                        return;
                    }
                    client = c;
                }
                SupportTicketClient actual = c;
                Runnable done = task.run(actual, e);
                // Checked on the worker and again on the main thread, because the screen can be
                // invalidated between the two.
                if (!alive(e, actual)) return;
                ui.post(() -> {
                    if (!alive(e, actual)) return;
                    // busy is cleared only on this path; on the other paths a retire or pause has
                    // already reset it.
                    busy = false;
                    done.run();
                });
            } catch (Exception failure) {
                ui.post(() -> {
                    if (!alive(e)) return;
                    retire(true);
                    status(readOnly ? R.string.account_ui_support_read_unavailable
                        : R.string.support_ticket_management_unavailable);
                });
            }
        });
    }

    /**
     * Created on first use; only worker tasks call it.
     */
    private SupportTicketJournal journal() throws Exception {
        if (journal == null) journal = new SupportTicketJournal(this);
        return journal;
    }

    /**
     * after is the page cursor, empty for the first page. When the client needs authorization, the
     * task opens the login screen instead. Otherwise it stores the user as owner with the page and
     * any unsettled journal entry, which switches the screen to the signed-in list.
     */
    private void load(String after) {
        runRead((c, e) -> {
            if (c.needsAuthorization()) {
                return () -> startActivity(new Intent().setClassName(this,
                    "com.drabedex.viewer.ui.NativeEmailLoginActivity"));
            }
            c.context();
            String user = c.user();
            JsonObject p = c.query(after);
            SupportTicketJournal.Intent original = journal().unresolved(user);
            return () -> {
                owner = user;
                page = p; selected = null; intent = original; render();
                status(R.string.support_ticket_management_loaded);
            };
        });
    }

    private void read(String id, String before) {
        // Malformed ids are dropped before any request.
        if (!SupportTicketClient.id(id)) return;
        // A chosen image belongs to the previous detail, so it is discarded.
        clearAttachment();
        runRead((c, e) -> {
            c.context();
            SupportTicketClient.Detail d = c.detail(id, before);
            SupportTicketJournal.Intent original = journal().unresolved(c.user());
            String user = c.user();
            // page is cleared and composing reset so render() shows the detail; before is the
            // cursor for earlier events, taken from selected.next.
            return () -> { owner = user; selected = d; page = null; intent = original; composing = false; render();
                status(R.string.support_ticket_management_loaded); };
        });
    }

    /**
     * Both fields must be non-empty. They are wiped before the request goes out, and the returned
     * proof leads render() to the factor step.
     */
    private void challenge() {
        if (busy || email == null) return;
        String em = email.getText().toString(), pw = password.getText().toString();
        if (em.isEmpty() || pw.isEmpty()) return;
        wipeInputs();
        run((c, e) -> { SupportTicketClient.Proof p = c.challenge(em, pw); return () -> {
            proof = p; render(); status(R.string.support_ticket_management_proof_ready); }; });
    }

    /**
     * kind is the spinner text, "TOTP" or "RECOVERY_CODE". Success drops the proof and the
     * restricted path and sets owner, which shows the signed-in view.
     */
    private void complete() {
        if (proof == null || factor == null) return;
        SupportTicketClient.Proof p = proof;
        String f = factor.getText().toString(), kind = factorType.getSelectedItem().toString();
        if (f.isEmpty()) return;
        wipeInputs();
        run((c, e) -> { c.complete(p, kind, f); String user = c.user();
            SupportTicketJournal.Intent original = journal().unresolved(user); return () -> {
            proof = null; restrictedEntry = false; owner = user; intent = original;
            render(); status(R.string.support_ticket_management_verified); }; });
    }

    /**
     * Example: claimed "" gives {"subject":"t","message":"m","claimed_transaction_id":null}; the
     * key is always present.
     */
    private JsonObject originalBody(String title, String text, String claimed) {
        JsonObject b = new JsonObject();
        b.addProperty("subject", title); b.addProperty("message", text);
        if (claimed != null && !claimed.isEmpty()) b.addProperty("claimed_transaction_id", claimed);
        else b.add("claimed_transaction_id", JsonNull.INSTANCE);
        return b;
    }

    /**
     * Needs a loaded owner, no unsettled journal entry, a ticked confirmation and no action in
     * flight.
     */
    private void create() {
        if (owner == null || intent != null || !confirmation.isChecked() || busy) return;
        int selectedType = type.getSelectedItemPosition();
        if (selectedType < 0 || selectedType >= CASE_TYPES.length) return;
        String s = subject.getText().toString(), m = message.getText().toString(),
            o = order.getText().toString(), cl = claim.getText().toString(), kind = CASE_TYPES[selectedType];
        // Subject, message and claim must pass SupportTicketClient.text with limits 240, 8192 and
        // 256. An order id is optional but must pass id() when given; an empty claim is allowed
        // and becomes null.
        if (!SupportTicketClient.text(s, 240, false) || !SupportTicketClient.text(m, 8192, false)
                || (!o.isEmpty() && !SupportTicketClient.id(o))
                || (!cl.isEmpty() && !SupportTicketClient.text(cl, 256, false))) return;
        JsonObject q = new JsonObject(); q.addProperty("channel", "VIEWER"); q.addProperty("case_type", kind);
        // Example: an empty order field sends "order_id": null rather than leaving the key out.
        if (o.isEmpty()) q.add("order_id", JsonNull.INSTANCE); else q.addProperty("order_id", o);
        q.add("body", originalBody(s, m, cl)); wipeInputs(); submit("OPEN", null, q);
    }

    private void reply(boolean reopen) {
        if (owner == null || selected == null || intent != null || busy || !confirmation.isChecked()) return;
        SupportTicketClient.Detail d = selected; String text = message.getText().toString();
        // Reopen is accepted only for a RESOLVED ticket and a plain reply only for one that is
        // not, so a stale button cannot send the wrong action.
        if (!SupportTicketClient.text(text, 8192, false) || reopen != d.status.equals("RESOLVED")) return;
        // Sends the revision that was on screen along with the ticket id.
        JsonObject q = new JsonObject(); q.addProperty("ticket_id", d.ticket); q.addProperty("expected_revision", d.revision);
        q.addProperty("action", reopen ? "REOPEN" : "REPLY"); q.add("queue", JsonNull.INSTANCE); q.add("assignee", JsonNull.INSTANCE);
        q.addProperty("reason_code", reopen ? "USER_REOPENED" : "USER_REPLIED"); q.add("body", originalBody("", text, null));
        q.addProperty("public_reply", true); q.add("resolution_code", JsonNull.INSTANCE); wipeInputs();
        submit(reopen ? "REOPEN" : "REPLY", d.ticket, q);
    }

    /**
     * Receipts for new tickets go to the confirmation page; other actions return to the list view
     * with the ticket id put in the lookup field and the receipt shown in the notice.
     */
    private void showReceipt(SupportTicketClient.Receipt receipt) {
        intent = null; selected = null; page = null;
        if ("OPEN".equals(receipt.action)) { openReceipt = receipt; render(); }
        else {
            render();
            ticket.setText(receipt.ticket);
            notice.setText(words.getString(R.string.support_ticket_management_receipt,
                receipt.id, ticketStatus(receipt.status)));
        }
    }

    /**
     * The journal entry is written before the request. If the screen was invalidated after that,
     * the entry is settled and nothing is sent. If the write fails, the entry is settled only when
     * the failure says nothing was committed; otherwise it stays open, and the next load finds it
     * through unresolved() and offers recover().
     */
    private void submit(String action, String target, JsonObject q) {
        run((c, e) -> {
            c.context();
            SupportTicketJournal.Intent i = journal().begin(c.user(), target, action);
            if (!alive(e, c)) {
                journal().settle(i);
                return () -> {};
            }
            SupportTicketClient.Receipt receipt;
            try { receipt = c.write(action, q, i); }
            catch (SupportTicketClient.Failure fail) {
                if (fail.noCommit) journal().settle(i);
                throw fail;
            }
            // The context is reloaded before settling, so a lost session fails the task and leaves
            // the entry open.
            c.context(); journal().settle(i);
            return () -> showReceipt(receipt);
        });
    }

    /**
     * With no open entry, only the recovery prompt is cleared. Otherwise the receipt for the entry
     * is fetched, the entry settled and the receipt shown as if the write had just returned.
     */
    private void recover() {
        run((c, e) -> { c.context(); SupportTicketJournal.Intent original = journal().unresolved(c.user());
            if (original == null) return () -> { intent = null; render(); };
            SupportTicketClient.Receipt receipt = c.receipt(original);
            c.context(); journal().settle(original); String user = c.user(); return () -> {
            owner = user; showReceipt(receipt); }; });
    }

    /**
     * Needs an idle screen, a live client whose user is still the owner, and an open ticket
     * detail. The captured target lets the picker result be checked against the same session,
     * owner, ticket and revision.
     */
    private void choose() {
        if (busy || client == null || owner == null || selected == null
                || !client.fastCurrent() || !Objects.equals(owner, client.user())) return;
        clearAttachment();
        pickerTarget = new AttachmentTarget(client, owner, selected);
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT); pick.setType("image/*");
        pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/png", "image/jpeg" });
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        // If no picker can handle the intent, the pending target is dropped and the unavailable
        // message shown.
        try { startActivityForResult(pick, PICK); }
        catch (Exception e) { clearAttachment(); status(R.string.support_ticket_management_unavailable); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // pickerTarget is consumed once, so a repeated or late result finds null and is ignored.
        if (request != PICK) return; AttachmentTarget expected = pickerTarget; pickerTarget = null;
        // Accepts only a successful result while visible, for the same client, owner and ticket
        // revision as when the picker opened, with a content URI.
        if (result == RESULT_OK && visible && expected != null
                && expected.matches(client, owner, selected) && data != null
                && data.getData() != null
                && "content".equals(data.getData().getScheme())) {
            chosen = data.getData();
            chosenTarget = expected;
            if (attachButton != null) attachButton.setVisibility(View.VISIBLE);
            status(R.string.support_ticket_management_chosen);
        }
    }

    /**
     * Rechecks the captured target and every write precondition; resolved tickets take no
     * attachments.
     */
    private void attach() {
        if (selected == null || chosen == null || chosenTarget == null
                || !chosenTarget.matches(client, owner, selected) || owner == null
                || intent != null || busy || !confirmation.isChecked()
                || selected.status.equals("RESOLVED")) return;
        // Values are copied and the attachment cleared before the task starts, so a second tap
        // cannot send the same image again.
        SupportTicketClient.Detail d = selected; Uri uri = chosen; clearAttachment(); wipeInputs();
        run((c, e) -> {
            c.context();
            // The ticket is fetched again and must still be at the revision the image was chosen
            // for.
            SupportTicketClient.Detail fresh = c.detail(d.ticket, null);
            SupportTicketClient.require(fresh.revision.equals(d.revision));
            // The resolver's reported type is checked here too, and must be PNG or JPEG.
            String mime = getContentResolver().getType(uri);
            SupportTicketClient.require("image/png".equals(mime) || "image/jpeg".equals(mime));
            byte[] bytes;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                SupportTicketClient.require(in != null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked before each write, so the total never exceeds 8 * 1024 * 1024 =
                    // 8,388,608 bytes. Example: 8,388,000 bytes held plus a full 8,192-byte read
                    // would give 8,396,192 and stop. Also stops if the screen is invalidated
                    // mid-read.
                    SupportTicketClient.require(alive(e, c) && out.size() + n <= 8 * 1024 * 1024);
                    out.write(buffer, 0, n);
                }
                // The scratch buffer is zeroed; the copied bytes are zeroed in the finally block
                // once they are encoded.
                Arrays.fill(buffer, (byte) 0);
                bytes = out.toByteArray();
            }
            try {
                SupportTicketClient.require(bytes.length > 0);
                JsonObject q = new JsonObject(); q.addProperty("ticket_id", d.ticket);
                q.addProperty("expected_revision", d.revision);
                q.addProperty("content_base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
                // Same journal bracketing as submit(): begin before the write, settle unless the
                // failure leaves a possible commit.
                SupportTicketJournal.Intent i = journal().begin(c.user(), d.ticket, "ATTACH");
                if (!alive(e, c)) {
                    journal().settle(i);
                    return () -> {};
                }
                SupportTicketClient.Receipt receipt;
                try { receipt = c.write("ATTACH", q, i); }
                catch (SupportTicketClient.Failure f) {
                    if (f.noCommit) journal().settle(i);
                    throw f;
                }
                c.context(); journal().settle(i);
                // Returns to the list view with the receipt in the notice and the ticket id in the
                // lookup field.
                return () -> {
                    intent = null; selected = null; page = null; render();
                    ticket.setText(receipt.ticket);
                    notice.setText(words.getString(
                        R.string.support_ticket_management_receipt, receipt.id,
                        ticketStatus(receipt.status)));
                };
            } finally {
                Arrays.fill(bytes, (byte) 0);
            }
        });
    }

    /**
     * receipt names the evidence item on the selected ticket; the decoded image is added below the
     * current content.
     */
    private void image(String receipt) {
        if (selected == null) return;
        String target = selected.ticket;
        run((c, e) -> {
            byte[] bytes = c.evidence(target, receipt);
            Bitmap image;
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // Decodes the size first so oversized images are rejected before pixels are
                // allocated. Example: 4000 x 4000 = 16,000,000 passes, 4001 x 4000 = 16,004,000
                // fails; the long cast keeps the product from overflowing int.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
                SupportTicketClient.require(opt.outWidth > 0 && opt.outHeight > 0
                    && (long) opt.outWidth * opt.outHeight <= 16_000_000L);
                opt.inJustDecodeBounds = false;
                image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
                SupportTicketClient.require(image != null);
                c.context();
                // Same lock as retire(): either retire already ran and the image is recycled here,
                // or the image is staged where a later retire() will find and recycle it.
                synchronized (this) {
                    if (!alive(e, c)) {
                        image.recycle();
                        throw new IOException("Support view retired");
                    }
                    stagedBitmap = image;
                }
            } finally {
                // The downloaded bytes are zeroed whether or not decoding worked.
                Arrays.fill(bytes, (byte) 0);
            }
            return () -> {
                // If the staged image is no longer this one, retire() has recycled it, so nothing
                // is shown.
                synchronized (this) {
                    if (stagedBitmap != image) return;
                    stagedBitmap = null;
                }
                // Only one evidence image is kept: the old ImageViews are detached and the old
                // bitmap recycled before the new one is added.
                if (bitmap != null) {
                    for (View old : privateViews) {
                        if (old instanceof ImageView) {
                            ((ImageView) old).setImageDrawable(null);
                            body.removeView(old);
                        }
                    }
                    bitmap.recycle();
                }
                bitmap = image;
                ImageView v = new ImageView(this); v.setAdjustViewBounds(true); v.setImageBitmap(bitmap);
                v.setContentDescription(localized(R.string.support_ticket_management_view_image));
                v.setSaveEnabled(false);
                privateViews.add(v);
                body.addView(v);
            };
        });
    }

    /**
     * Rounds to the nearest pixel. Example: 20 dp at density 1.5 gives 30 + 0.5, which truncates
     * to 30.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Every action button is enabled only when verified, idle, visible, resumed and focused. The
     * panel appears only when both shown and retry are true, so shown alone just disables actions.
     */
    private void showShield(boolean shown, boolean retry) {
        for (Button action : actions) action.setEnabled(verified && !busy && visible && resumed
            && windowFocused);
        if (privacyShield == null) return;
        privacyShield.setVisibility(shown && retry ? View.VISIBLE : View.GONE);
        shieldNotice.setText(localized(R.string.support_ticket_management_unavailable));
        shieldRetry.setVisibility(retry ? View.VISIBLE : View.GONE);
    }

    /**
     * Stacks the retry panel above the scroll view, which takes all remaining height through
     * weight 1. After replacing the content, it resyncs the buttons and starts a check if one is
     * due.
     */
    private void installContent(ScrollView scroll) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        privacyShield = new LinearLayout(this);
        privacyShield.setOrientation(LinearLayout.HORIZONTAL);
        privacyShield.setGravity(Gravity.CENTER_VERTICAL);
        privacyShield.setPadding(dp(24), dp(8), dp(24), dp(8));
        privacyShield.setBackgroundColor(0xfff7f6fa);
        shieldNotice = new TextView(this);
        shieldNotice.setTextColor(0xff281d31);
        privacyShield.addView(shieldNotice, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        shieldRetry = new Button(this);
        shieldRetry.setText(localized(R.string.support_ticket_management_read));
        shieldRetry.setAllCaps(false);
        shieldRetry.setOnClickListener(v -> verifyAfterResume());
        privacyShield.addView(shieldRetry);
        root.addView(privacyShield, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        SafePageInsets.install(root);
        showShield(!resumed || !windowFocused || !verified, false);
        if (resumed && windowFocused && !verified) verifyAfterResume();
    }

    private GradientDrawable surface(int color, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d;
    }

    /**
     * When secret is true the view is tracked in privateViews so retire() blanks it; text cannot
     * be selected and is not saved.
     */
    private TextView text(String value, boolean secret) {
        TextView v = new TextView(this); v.setText(value); v.setTextSize(13);
        v.setTextColor(0xff281d31); v.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf"));
        v.setTextIsSelectable(false); v.setPadding(0, dp(6), 0, dp(6)); v.setSaveEnabled(false);
        body.addView(v); if (secret) privateViews.add(v); return v;
    }

    /**
     * Repeats run()'s gates on each tap, so a tap while unverified starts verification instead of
     * the action; the button joins actions for showShield().
     */
    private Button button(int id, Runnable action) {
        Button v = new Button(this); v.setText(localized(id)); v.setMinHeight(dp(52));
        v.setTextColor(0xff281d31); v.setTextSize(14); v.setAllCaps(false);
        v.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf"));
        v.setBackground(surface(0xffede7f2, 14)); v.setSaveEnabled(false);
        v.setOnClickListener(x -> {
            if (!visible || !resumed || !windowFocused || busy) return;
            if (!verified) { verifyAfterResume(); return; }
            action.run();
        });
        actions.add(v); body.addView(v); return v;
    }

    private void label(int id) { text(localized(id), false); }

    /**
     * Disabled buttons get the neutral surface and grey text, enabled ones the accent colours.
     * Must be called after button(), because it edits the layout params that body.addView
     * attached.
     */
    private void verificationAction(Button button) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { -android.R.attr.state_enabled }, surface(0xffede7f2, 14));
        background.addState(new int[0], surface(0xffb92157, 14));
        button.setBackgroundTintList(null);
        button.setBackground(background);
        button.setTextSize(15);
        button.setTextColor(new ColorStateList(
            new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] },
            new int[] { 0xff756d7c, Color.WHITE }));
        LinearLayout.LayoutParams params =
            (LinearLayout.LayoutParams) button.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.topMargin = dp(24);
        button.setLayoutParams(params);
    }

    /**
     * Example: outside the form the gap is 20 dp; in the form the first label reads 0, gets 42 dp
     * and moves the counter to 1, so later labels get 31 dp.
     */
    private void fieldLabel(int id) {
        TextView v = text(localized(id), false);
        v.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf"));
        v.setTextSize(13);
        // Inside the ticket form the first label gets a larger top gap than the following ones.
        v.setPadding(0, dp(primaryFormField < 0 ? 20 : primaryFormField++ == 0 ? 42 : 31),
            0, dp(8));
    }

    /**
     * Kept out of autofill on API 26 and later and never saved or frozen; registering in inputs
     * lets wipeInputs() clear it.
     */
    private EditText input(int label, int inputType) {
        fieldLabel(label);
        EditText v = new EditText(this); v.setInputType(inputType); v.setTextSize(15); v.setTextColor(0xff281d31);
        v.setPadding(dp(16), dp(12), dp(16), dp(12)); v.setMinHeight(dp(54));
        v.setBackground(surface(Color.WHITE, 12)); v.setSaveEnabled(false);
        v.setFreezesText(false);
        if (Build.VERSION.SDK_INT >= 26) {
            v.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            v.setAutofillHints((String[]) null);
        }
        body.addView(v);
        inputs.add(v);
        return v;
    }

    /**
     * Spinners are not registered in inputs, so wipeInputs() leaves their selection alone.
     */
    private Spinner choices(int label, String[] values) {
        fieldLabel(label);
        Spinner v = new Spinner(this); v.setSaveEnabled(false); v.setMinimumHeight(dp(54));
        v.setPadding(dp(16), 0, dp(16), 0); v.setBackground(surface(Color.WHITE, 12));
        ArrayAdapter<String> a = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, values);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); v.setAdapter(a);
        body.addView(v);
        return v;
    }

    /**
     * primaryFormField is 0 only for the three primary fields and -1 again before the optional
     * ones.
     */
    private void renderTicketForm() {
        primaryFormField = 0;
        type = choices(R.string.support_ticket_management_case_type,
            words.getStringArray(R.array.support_ticket_case_type_labels));
        subject = input(R.string.support_ticket_management_subject, InputType.TYPE_CLASS_TEXT);
        message = input(R.string.support_ticket_management_message,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        primaryFormField = -1;
        TextView safety = new TextView(this);
        safety.setText(localized(R.string.support_ticket_form_safety));
        safety.setTextSize(12);
        safety.setTextColor(0xff756d7c);
        safety.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf"));
        safety.setIncludeFontPadding(false);
        safety.setSaveEnabled(false);
        LinearLayout.LayoutParams safetyLayout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        safetyLayout.topMargin = dp(34);
        body.addView(safety, safetyLayout);
        // render() detached the notice for this branch; it is reinserted here below the safety
        // text.
        body.addView(notice);
        // The empty action is a placeholder; the click listener set below replaces the one
        // button() installed, so that listener repeats the gates itself.
        Button orderDetails = button(R.string.support_ticket_optional_order_show, () -> {});
        // Children from here to orderFieldsEnd are the label and field pairs for order and claim,
        // four views, hidden until the toggle is tapped.
        int orderFieldsStart = body.getChildCount();
        order = input(R.string.support_ticket_management_order,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        claim = input(R.string.support_ticket_management_claim,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        int orderFieldsEnd = body.getChildCount();
        for (int i = orderFieldsStart; i < orderFieldsEnd; i++) {
            body.getChildAt(i).setVisibility(View.GONE);
        }
        orderDetails.setOnClickListener(v -> {
            if (!visible || !resumed || !windowFocused || busy) return;
            if (!verified) {
                verifyAfterResume();
                return;
            }
            boolean show = body.getChildAt(orderFieldsStart).getVisibility() != View.VISIBLE;
            for (int i = orderFieldsStart; i < orderFieldsEnd; i++) {
                body.getChildAt(i).setVisibility(show ? View.VISIBLE : View.GONE);
            }
            orderDetails.setText(localized(show
                ? R.string.support_ticket_optional_order_hide
                : R.string.support_ticket_optional_order_show));
        });
        confirmation = new CheckBox(this); confirmation.setText(localized(R.string.support_ticket_management_confirm));
        confirmation.setSaveEnabled(false); body.addView(confirmation);
        // The create button is added only when no journal entry is open; create() checks this
        // again.
        if (intent == null) {
            Button create = button(R.string.support_ticket_management_create, this::create);
            create.setTextSize(15);
            create.setTextColor(Color.WHITE);
            create.setBackground(surface(0xffb92157, 14));
        }
    }

    /**
     * Back first clears a running action, then steps out of the appeal menu, then out of the
     * factor step to the restricted form and from there to entry, then out of a receipt, form or
     * detail, and only then finishes.
     */
    private void goBack() {
        if (busy) {
            retire(true);
            return;
        }
        if (owner == null && appealMenu) {
            appealMenu = false;
            render();
            return;
        }
        if (owner == null && restrictedEntry) {
            if (proof != null) proof = null;
            else restrictedEntry = false;
            render();
            return;
        }
        if (openReceipt != null || composing || selected != null) {
            clearAttachment();
            openReceipt = null; composing = false; selected = null; render();
            return;
        }
        finish();
    }

    @Override public void onBackPressed() { goBack(); }

    /**
     * Rebuilds the whole screen from state. Typed text is wiped and any shown evidence image
     * recycled on every call, and branches are tried in order: receipt, appeal menu, entry and
     * restricted steps, open journal entry, form, detail, list.
     */
    private void render() {
        wipeInputs(); inputs.clear(); privateViews.clear(); actions.clear(); attachButton = null;
        if (bitmap != null) { bitmap.recycle(); bitmap = null; }
        ScrollView scroll = new ScrollView(this); scroll.setSaveEnabled(false); scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xfff7f6fa);
        body = new LinearLayout(this); body.setSaveEnabled(false); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(51), dp(24), dp(48));
        scroll.addView(body);
        ViewerTopBar header = ViewerTopBar.create(this,
            localized(openReceipt != null ? R.string.support_ticket_received_title
                : appealMenu ? R.string.support_entry_appeals
                : R.string.support_ticket_contact_heading),
            localized(R.string.support_ticket_management_back),
            view -> goBack());
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        headerParams.setMarginStart(-dp(10));
        body.addView(header, headerParams);
        TextView title = header.titleView();
        // On the restricted entry path the bar title is hidden and a large page title shown
        // instead.
        if (owner == null && restrictedEntry && !appealMenu) {
            title.setVisibility(View.GONE);
            TextView pageTitle = new TextView(this);
            pageTitle.setText(localized(R.string.support_ticket_contact_heading));
            pageTitle.setTextSize(26);
            pageTitle.setTextColor(0xff281d31);
            pageTitle.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/Manrope-Bold.ttf"));
            pageTitle.setIncludeFontPadding(false);
            pageTitle.setSaveEnabled(false);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleParams.topMargin = dp(16);
            body.addView(pageTitle, titleParams);
        }
        if (openReceipt != null) {
            renderOpenReceipt(scroll);
            return;
        } else if (owner == null && !restrictedEntry && !appealMenu) {
            label(R.string.support_ticket_auth_guidance);
        }
        // Created for every branch after the receipt check; status() writes into it.
        notice = text("", false);
        if (owner == null && appealMenu) {
            // Both appeal destinations clear the screen before leaving it.
            button(R.string.support_entry_restrictions_status, () -> {
                retire(true);
                startActivity(new Intent().setClassName(this,
                    "com.drabedex.viewer.ui.RestrictedAppealActivity"));
            });
            button(R.string.support_entry_formal_appeal, () -> {
                retire(true);
                startActivity(new Intent().setClassName(this,
                    "com.drabedex.viewer.appealmanagement.AppealManagementActivity"));
            });
        } else if (owner == null) {
            if (!restrictedEntry) {
                button(R.string.support_entry_continue, () -> load(""));
                button(R.string.support_entry_restricted, () -> {
                    restrictedEntry = true;
                    render();
                });
            } else if (proof == null) {
                label(R.string.support_ticket_management_restricted);
                email = input(R.string.support_ticket_management_email, InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                password = input(R.string.support_ticket_management_password,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                verificationAction(button(R.string.support_ticket_management_challenge, this::challenge));
            } else {
                factorType = choices(R.string.support_ticket_management_factor_type,
                    new String[] { "TOTP", "RECOVERY_CODE" });
                factor = input(R.string.support_ticket_management_factor, InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                verificationAction(button(R.string.support_ticket_management_complete, this::complete));
            }
        } else if (intent != null) {
            label(R.string.support_ticket_management_unknown);
            button(R.string.support_ticket_management_recover, this::recover);
        } else if (composing) {
            body.removeView(notice); renderTicketForm();
        } else if (selected != null) {
            text(words.getString(R.string.account_ui_support_case,
                selected.ticket, ticketStatus(selected.status)), true);
            // One block per event: action, actor and time, then an optional body with subject,
            // message and claim, then an evidence button when the event carries a receipt.
            for (JsonElement raw : selected.value.getAsJsonArray("events")) {
                JsonObject event = raw.getAsJsonObject();
                text(ticketAction(SupportTicketClient.str(event, "action")) + " \u00b7 "
                    + ticketActor(SupportTicketClient.str(event, "actor_kind")) + " \u00b7 "
                    + SupportTicketClient.str(event, "recorded_at"), true);
                if (!event.get("body").isJsonNull()) {
                    JsonObject content = event.getAsJsonObject("body");
                    text(SupportTicketClient.str(content, "subject"), true);
                    text(SupportTicketClient.str(content, "message"), true);
                    String claimed = SupportTicketClient.nullable(content, "claimed_transaction_id");
                    if (claimed != null) text(localized(R.string.support_ticket_management_claim)
                        + ": " + claimed, true);
                }
                String evidence = SupportTicketClient.nullable(event, "evidence_receipt");
                if (evidence != null) button(R.string.support_ticket_management_view_image,
                    () -> image(evidence));
            }
            // Copied into locals so the tap uses the values shown, not whatever selected holds
            // later.
            if (selected.next != null) { String s = selected.ticket, n = selected.next;
                button(R.string.support_ticket_management_earlier, () -> read(s, n)); }
            message = input(R.string.support_ticket_management_message,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            confirmation = new CheckBox(this);
            confirmation.setText(localized(R.string.support_ticket_management_confirm));
            confirmation.setSaveEnabled(false); body.addView(confirmation);
            // Resolved tickets offer only reopen; open ones offer reply, choose and attach, with
            // attach visible only once an image is chosen.
            if (selected.status.equals("RESOLVED")) button(R.string.support_ticket_management_reopen, () -> reply(true));
            else { button(R.string.support_ticket_management_reply, () -> reply(false));
                button(R.string.support_ticket_management_choose, this::choose);
                attachButton = button(R.string.support_ticket_management_attach, this::attach);
                attachButton.setVisibility(chosen == null ? View.GONE : View.VISIBLE); }
        } else {
            label(R.string.support_ticket_management_intro);
            button(R.string.support_ticket_management_read, () -> load(""));
            button(R.string.support_ticket_management_create, () -> { composing = true; render(); });
            // Ticket buttons are built directly, without button()'s gating wrapper; they still
            // join actions and privateViews so they are disabled and blanked with the rest.
            if (page != null) for (JsonElement x : page.getAsJsonArray("items")) {
                JsonObject v = x.getAsJsonObject();
                String id = SupportTicketClient.str(v, "ticket_id");
                Button b = new Button(this);
                b.setSaveEnabled(false);
                b.setAllCaps(false);
                b.setText(words.getString(R.string.account_ui_support_case,
                    id,
                    ticketStatus(SupportTicketClient.str(
                        SupportTicketClient.obj(v.get("state")), "status"))));
                b.setOnClickListener(view -> read(id, null));
                actions.add(b);
                body.addView(b);
                privateViews.add(b);
            }
            if (page != null) {
                String cursor = SupportTicketClient.nullable(page, "next_cursor");
                if (cursor != null) button(R.string.support_ticket_management_next,
                    () -> load(cursor));
            }
            // Same hide-and-toggle pattern as the order fields, covering the ticket id label,
            // field and lookup button.
            Button findTicket = button(R.string.support_ticket_find_show, () -> {});
            int ticketFieldsStart = body.getChildCount();
            ticket = input(R.string.support_ticket_management_ticket,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            button(R.string.support_ticket_management_detail, () -> read(ticket.getText().toString(), null));
            int ticketFieldsEnd = body.getChildCount();
            for (int i = ticketFieldsStart; i < ticketFieldsEnd; i++) {
                body.getChildAt(i).setVisibility(View.GONE);
            }
            findTicket.setOnClickListener(v -> {
                if (!visible || !resumed || !windowFocused || busy) return;
                if (!verified) {
                    verifyAfterResume();
                    return;
                }
                boolean show = body.getChildAt(ticketFieldsStart).getVisibility()
                    != View.VISIBLE;
                for (int i = ticketFieldsStart; i < ticketFieldsEnd; i++) {
                    body.getChildAt(i).setVisibility(show ? View.VISIBLE : View.GONE);
                }
                findTicket.setText(localized(show
                    ? R.string.support_ticket_find_hide : R.string.support_ticket_find_show));
            });
        }
        // Appeal entries appear only on top-level screens: the entry screen or the loaded list.
        if (!composing && selected == null && intent == null && proof == null
                && !restrictedEntry && !appealMenu) {
            if (owner == null) {
                button(R.string.support_entry_appeals, () -> {
                    appealMenu = true;
                    render();
                });
            } else {
                button(R.string.notifications_case_entry, () -> {
                    retire(true);
                    startActivity(new Intent().setClassName(this,
                        "com.drabedex.viewer.ui.RestrictedAppealActivity"));
                });
                button(R.string.support_entry_formal_appeal, () -> {
                    retire(true);
                    startActivity(new Intent().setClassName(this,
                        "com.drabedex.viewer.appealmanagement.AppealManagementActivity"));
                });
            }
        }
        installContent(scroll);
    }

    /**
     * Confirmation page for a new ticket; close finishes the activity and view opens the new
     * ticket's detail.
     */
    private void renderOpenReceipt(ScrollView scroll) {
        SupportTicketClient.Receipt receipt = openReceipt;
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_support_received_check);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        icon.setSaveEnabled(false);
        LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(dp(68), dp(68));
        iconLayout.gravity = Gravity.CENTER_HORIZONTAL;
        iconLayout.topMargin = dp(99);
        body.addView(icon, iconLayout);

        TextView heading = text(localized(R.string.support_ticket_received_heading), false);
        heading.setTextSize(23);
        heading.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf"));
        heading.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams headingLayout = (LinearLayout.LayoutParams) heading.getLayoutParams();
        headingLayout.topMargin = dp(50);
        heading.setLayoutParams(headingLayout);

        TextView description = text(localized(R.string.support_ticket_received_description), false);
        description.setTextSize(14);
        description.setTextColor(0xff756d7c);
        description.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams descriptionLayout =
            (LinearLayout.LayoutParams) description.getLayoutParams();
        descriptionLayout.topMargin = dp(30);
        description.setLayoutParams(descriptionLayout);

        TextView reference = text(words.getString(R.string.support_ticket_management_receipt,
            receipt.id, ticketStatus(receipt.status)), true);
        reference.setTextSize(12);
        reference.setTextColor(0xff756d7c);

        Button close = button(R.string.support_ticket_received_back, this::finish);
        close.setTextColor(Color.WHITE);
        close.setBackground(surface(0xffb92157, 14));
        LinearLayout.LayoutParams closeLayout = (LinearLayout.LayoutParams) close.getLayoutParams();
        closeLayout.topMargin = dp(120);
        close.setLayoutParams(closeLayout);

        button(R.string.support_ticket_received_view, () -> {
            // Ignores a tap if the receipt on screen has already changed.
            if (openReceipt != receipt) return;
            openReceipt = null;
            read(receipt.ticket, null);
        });
        installContent(scroll);
    }

    /**
     * Snapshot of the client, owner, ticket revision and session pair revision at the time the
     * picker opened.
     */
    private static final class AttachmentTarget {
        final SupportTicketClient client;
        final String owner;
        final String ticket;
        final String revision;
        final long pairRevision;

        AttachmentTarget(SupportTicketClient client, String owner,
                SupportTicketClient.Detail detail) {
            this.client = client;
            this.owner = owner;
            ticket = detail.ticket;
            revision = detail.revision;
            pairRevision = SessionPairChanges.revision();
        }

        /**
         * All must still hold: the same live client instance, an unchanged pair revision, an owner
         * equal to both the remembered one and the client's user, and the same ticket at the same
         * revision. Example: a reply made between picking and attaching changes the revision, so
         * the image is refused.
         */
        boolean matches(SupportTicketClient current, String currentOwner,
                SupportTicketClient.Detail detail) {
            return current == client && current != null && current.fastCurrent()
                && pairRevision == SessionPairChanges.revision()
                && Objects.equals(owner, currentOwner)
                && Objects.equals(owner, current.user()) && detail != null
                && Objects.equals(ticket, detail.ticket)
                && Objects.equals(revision, detail.revision);
        }
    }
}
