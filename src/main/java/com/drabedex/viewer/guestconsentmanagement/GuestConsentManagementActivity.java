/*
 * Runs the guest consent page: a single worker thread reads the guest's identity, language and
 * current consent snapshot, and the main thread renders per-purpose controls from it. Every
 * background result is accepted only if current() still holds, which ties it to the epoch and
 * session revision captured when the work began. Any retire makes older results stale, and retire
 * also closes the client and runtime. The running flag lets only one read or command be in flight
 * at a time. A command goes from confirm, which copies the snapshot, to dispatch, which journals
 * it before sending and then clears the snapshot so the next command needs a fresh read.
 */
package com.drabedex.viewer.guestconsentmanagement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.consentmanagement.ConsentManagementActivity;
import com.drabedex.viewer.consentmanagement.ConsentManagementClient;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.GuestIdentityRuntime;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.ui.SafePageInsets;
import com.drabedex.viewer.ui.ViewerTopBar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The guest's consent page, in the manner of ConsentManagementActivity: it reads the guest's
 * current choices, offers grant, deny and withdraw per purpose, and journals each command before
 * it is sent, so a command of unknown outcome is recovered through its receipt instead of being
 * guessed. A withdraw-all sent while a grant is still unknown is journaled as a fence.
 */
public final class GuestConsentManagementActivity extends Activity {
    public static void open(Activity activity) {
        activity.startActivity(new Intent(activity, GuestConsentManagementActivity.class));
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Loads, command sends and stop persistence all run one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Claimed by load and dispatch through compareAndSet and released in their finally blocks, so
     * a second read or command started meanwhile is dropped.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Bumped by every retire; each task captures the value at its start, and anything it posts is
     * discarded once the value has moved on.
     */
    private final AtomicLong epoch = new AtomicLong();
    /**
     * True between onResume and onPause; load will not start and current() fails while it is
     * false.
     */
    private boolean visible;
    private ViewerTopBar topBar;
    private TextView title;
    private TextView status;
    private Button read;
    private Button stop;
    private LinearLayout content;
    private AlertDialog dialog;
    /**
     * Starts as the activity's resources and is replaced by the language-specific resources once a
     * read's language post is accepted.
     */
    private Resources words;
    private AutoCloseable sessionObserver;
    /**
     * Key used to pick the localized title and description out of each purpose's JSON objects.
     */
    private String language = "en-US";
    /**
     * Volatile because the worker writes these and retire on the main thread reads and closes
     * them.
     */
    private volatile GuestIdentityRuntime runtime;
    private volatile GuestConsentManagementClient client;
    /**
     * Main-thread only; set together after a read is rendered and cleared by retire, and the
     * snapshot is also cleared after every command outcome.
     */
    private GuestConsentManagementClient.GuestCapture capture;
    private GuestConsentManagementClient.Snapshot snapshot;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the page out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        words = getResources();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xfff7f6fa);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(16), dp(24), dp(32));
        scroll.addView(root);
        topBar = ViewerTopBar.create(this, "", words.getString(R.string.catalog_back), v -> finish());
        root.addView(topBar);
        title = new TextView(this);
        title.setText(R.string.guest_consent_title);
        title.setTextSize(24);
        title.setTextColor(0xff281d31);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf"));
        root.addView(title);
        status = new TextView(this);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setTextSize(15);
        status.setTextColor(0xff281d31);
        status.setPadding(dp(16), dp(16), dp(16), dp(16));
        status.setBackground(surface(0xffffffff));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams notice = new LinearLayout.LayoutParams(-1, -2);
        notice.topMargin = dp(24);
        root.addView(status, notice);
        read = new Button(this);
        styleButton(read, true);
        read.setText(R.string.guest_consent_read);
        read.setOnClickListener(v -> load());
        addAction(root, read);
        stop = new Button(this);
        styleButton(stop, false);
        stop.setText(R.string.guest_consent_stop);
        stop.setOnClickListener(v -> stopLocally());
        addAction(root, stop);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content);
        setContentView(scroll);
        SafePageInsets.installSystemBars(scroll);
        // The callback may arrive off the main thread, so retire is posted because it touches
        // views; the observer is closed in onDestroy.
        sessionObserver = SessionPairChanges.observe(() -> ui.post(this::retire));
    }

    /**
     * Converts density-independent units to pixels; at density 2.75, dp(24) is 66 and dp(14)
     * rounds 38.5 up to 39.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable surface(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(14));
        return drawable;
    }

    private void styleButton(Button button, boolean primary) {
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf"));
        button.setMinHeight(dp(52));
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        StateListDrawable background = new StateListDrawable();
        // The disabled state comes first: StateListDrawable takes the first matching entry.
        background.addState(new int[] {-android.R.attr.state_enabled}, surface(0xffede7f2));
        // The empty state set matches every state, so it is the enabled fallback; only primary
        // buttons get the accent color.
        background.addState(new int[0], surface(primary ? 0xffb92157 : 0xffede7f2));
        // Clears any theme tint so the custom background colors show as set.
        button.setBackgroundTintList(null);
        button.setBackground(background);
        // Text colors follow the same order as the backgrounds: disabled first, then the default.
        button.setTextColor(new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
                new int[] {0xff756d7c, primary ? 0xffffffff : 0xff281d31}));
    }

    private void addAction(LinearLayout parent, Button button) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        parent.addView(button, params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Resume starts from a cleared page; the read is posted so it runs after resume returns.
        retire();
        ui.post(this::load);
    }

    @Override
    protected void onPause() {
        // Cleared before retire so results already posted to the queue also fail current().
        visible = false;
        retire();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        retire();
        if (sessionObserver != null) {
            try {
                sessionObserver.close();
            } catch (Exception ignored) {
                // The page is being destroyed.
            }
        }
        // Stops accepting new tasks, but queued ones still run; their posts are filtered by the
        // isDestroyed checks.
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * A result counts only if the page is still shown and not finishing, no retire has bumped the
     * epoch since the request began, and the session pair has not changed revision.
     */
    private boolean current(long request, long revision) {
        return visible && !isFinishing() && !isDestroyed() && epoch.get() == request
                && SessionPairChanges.revision() == revision;
    }

    /**
     * Invalidates in-flight work, retires the guest gate, closes the client and runtime, and
     * clears everything shown. Main thread only.
     */
    private void retire() {
        // The epoch moves first, so a worker that checks current() while the client and runtime
        // are being closed already sees its request as stale.
        epoch.incrementAndGet();
        GuestConsentSdkGate.retire(this);
        GuestConsentManagementClient currentClient = client;
        if (currentClient != null) currentClient.close();
        GuestIdentityRuntime currentRuntime = runtime;
        if (currentRuntime != null) currentRuntime.close();
        client = null;
        runtime = null;
        capture = null;
        snapshot = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (content != null) content.removeAllViews();
        if (status != null) status.setText(words.getString(R.string.guest_consent_not_read));
        if (read != null) read.setText(words.getString(R.string.guest_consent_read));
    }

    private void load() {
        // Refuses while hidden, and claims the running flag so a read cannot overlap another read
        // or a command.
        if (!visible || !running.compareAndSet(false, true)) return;
        // Clears the previous client and snapshot; the epoch read right after is the one this read
        // owns.
        retire();
        long request = epoch.get();
        long revision = SessionPairChanges.revision();
        read.setEnabled(false);
        status.setText(words.getString(R.string.guest_consent_loading));
        worker.execute(() -> {
            try {
                GuestConsentSdkGate.loadOnWorker(this);
                PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(this);
                // An unreadable language choice is thrown into the catch below and ends as the
                // unavailable status.
                if (!choice.readable) throw new Exception();
                Resources selected = PageUiLanguage.resources(this, choice);
                ui.post(() -> {
                    if (!current(request, revision)) return;
                    words = selected;
                    language = choice.tag;
                    title.setText(words.getString(R.string.guest_consent_title));
                    topBar.setBackContentDescription(words.getString(R.string.catalog_back));
                    read.setText(words.getString(R.string.guest_consent_read));
                    stop.setText(words.getString(R.string.guest_consent_stop));
                });
                // The runtime gets this read's liveness check, so it can tell when its request has
                // gone stale.
                GuestIdentityRuntime owner = new GuestIdentityRuntime(this, () -> current(request, revision));
                // Published at once, so a retire during the reads below closes it.
                runtime = owner;
                // Checked after publishing: a retire that ran before the field was set could not
                // see this runtime, but it has moved the epoch, so the runtime is closed here
                // instead.
                if (!current(request, revision)) {
                    owner.close();
                    return;
                }
                // A signed-in viewer has the account's consent page instead.
                if (owner.isUser()) {
                    ui.post(() -> {
                        if (!current(request, revision)) return;
                        startActivity(new Intent(this, ConsentManagementActivity.class));
                        finish();
                    });
                    return;
                }
                GuestConsentManagementClient.GuestCapture captured = owner.guestConsentCapture();
                // Published before the network read so a retire during that read closes it as
                // well.
                GuestConsentManagementClient created = new GuestConsentManagementClient(
                        BuildConfig.CATALOG_API_BASE_URL, owner::current);
                client = created;
                GuestConsentManagementClient.Snapshot value = created.current(captured);
                // The journal is scoped to the snapshot's owner, so pending commands and fences
                // belong to this guest.
                GuestConsentCommandJournal journal = new GuestConsentCommandJournal(this, value.owner);
                JsonObject pending = journal.pending();
                JsonObject fence = journal.fence();
                // The gate lives only while this page shows this read; any retire ends it. The
                // page keeps the runtime for its commands, so the gate gets a lifetime of its own
                // (install closes it when nothing is installed, as under a local stop).
                GuestConsentSdkGate.install(this, value,
                        () -> current(request, revision) && client == created, () -> { }, () -> {
                            // Any failure of the runtime's own check is turned into an
                            // IllegalStateException with a fixed message.
                            try {
                                owner.current();
                            } catch (Exception exception) {
                                throw new IllegalStateException("Guest optional source retired");
                            }
                        });
                // Capture and snapshot are stored only if this client is still the page's client,
                // so confirm never pairs a snapshot with a different client.
                ui.post(() -> {
                    if (current(request, revision) && client == created) {
                        capture = captured;
                        snapshot = value;
                        render(value, pending, fence);
                    }
                });
            } catch (Exception ignored) {
                // Every failure ends here, whether from language, runtime, network or journal. The
                // gate is retired only if this read is still current, so a newer read's gate is
                // left alone.
                ui.post(() -> {
                    if (current(request, revision)) {
                        GuestConsentSdkGate.retire(this);
                        status.setText(words.getString(R.string.guest_consent_unavailable));
                    }
                });
            } finally {
                // Released before the post, so the Read button is re-enabled unless another task
                // has claimed the flag in the meantime.
                running.set(false);
                ui.post(() -> {
                    if (visible && !isFinishing() && !isDestroyed()) read.setEnabled(!running.get());
                });
            }
        });
    }

    private void text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(15);
        view.setTextColor(0xff281d31);
        view.setPadding(0, dp(8), 0, dp(8));
        content.addView(view);
    }

    /**
     * Labels are resolved through words, so added buttons follow the chosen language.
     */
    private void button(int label, Runnable action) {
        Button button = new Button(this);
        styleButton(button, false);
        button.setText(words.getString(label));
        button.setOnClickListener(v -> action.run());
        addAction(content, button);
    }

    /**
     * Shown in priority order: the local stop notice, then an unfinished fence, then a pending
     * command, and only then the policy's purposes and withdraw-all.
     */
    private void render(GuestConsentManagementClient.Snapshot value, JsonObject pending, JsonObject fence) {
        try {
            content.removeAllViews();
            status.setText(words.getString(R.string.guest_consent_current));
            text(words.getString(R.string.guest_consent_necessary));
            if (GuestConsentSdkGate.locallyStopped()) {
                text(words.getString(R.string.guest_consent_local_stopped));
                button(R.string.guest_consent_resume, this::resumeLocally);
            }
            // An unfinished withdraw-all fence is completed before anything else is offered.
            if (fence != null) {
                text(words.getString(R.string.guest_consent_unknown));
                // The original is the unknown grant that the fence overrides; passing it back as
                // fenced sends recovery down dispatch's fence path.
                JsonObject original = fence.getAsJsonObject("original");
                JsonObject body = fence.getAsJsonObject("body");
                button(R.string.guest_consent_recover, () -> dispatch(body, original, true));
                return;
            }
            // While a command's outcome is unknown only its recovery is offered, and withdraw-all
            // when that command was a grant; per-purpose choices could conflict with it.
            if (pending != null) {
                JsonObject body = pending.getAsJsonObject("body");
                text(words.getString(R.string.guest_consent_unknown));
                // Recovery with no fence asks dispatch for this command's receipt.
                button(R.string.guest_consent_recover, () -> dispatch(body, null, true));
                if ("GRANT".equals(GuestIdentityProtocol.text(body, "operation"))) {
                    // The pending grant's body goes in as fenced, so this withdraw-all is
                    // journaled as a fence over it.
                    button(R.string.guest_consent_withdraw_all, () -> confirm("*", "WITHDRAW_ALL",
                            words.getString(R.string.guest_consent_necessary), body));
                }
                return;
            }
            JsonObject source = value.value;
            // A JSON null policy means none is configured, and the page then offers withdraw-all
            // only.
            if (source.get("policy").isJsonNull()) {
                text(words.getString(R.string.guest_consent_unconfigured));
            } else {
                JsonObject publication = ConsentManagementClient.obj(source.get("policy"));
                JsonObject policy = ConsentManagementClient.obj(publication.get("policy"));
                String publicationId = ConsentManagementClient.str(publication, "publication_id");
                for (JsonElement item : ConsentManagementClient.array(policy, "purposes")) {
                    JsonObject purpose = ConsentManagementClient.obj(item);
                    String code = ConsentManagementClient.str(purpose, "purpose_code");
                    String purposeTitle = ConsentManagementClient.str(
                            ConsentManagementClient.obj(purpose.get("title")), language);
                    String purposeDescription = ConsentManagementClient.str(
                            ConsentManagementClient.obj(purpose.get("description")), language);
                    text(purposeTitle);
                    text(purposeDescription);
                    boolean enabled = false;
                    boolean decided = false;
                    // Every state row is scanned, and if a purpose appears more than once the last
                    // matching row wins.
                    for (JsonElement row : ConsentManagementClient.array(source, "states")) {
                        JsonObject stateRow = ConsentManagementClient.obj(row);
                        if (ConsentManagementClient.str(stateRow, "purpose_code").equals(code)) {
                            enabled = stateRow.get("optional_enabled").getAsBoolean();
                            // Only a state under the current publication counts as a decision.
                            decided = publicationId.equals(
                                    ConsentManagementClient.str(stateRow, "publication_id"));
                        }
                    }
                    text(words.getString(enabled
                            ? R.string.guest_consent_enabled : R.string.guest_consent_disabled));
                    // An enabled purpose offers withdraw only; continue skips grant and deny.
                    if (enabled) {
                        button(R.string.guest_consent_withdraw,
                                () -> confirm(code, "WITHDRAW", purposeTitle, null));
                        continue;
                    }
                    // The grant dialog shows the description as well, so the viewer sees what is
                    // being granted.
                    button(R.string.guest_consent_grant, () -> confirm(code, "GRANT",
                            purposeTitle + "\n" + purposeDescription, null));
                    // Deny is offered only while there is no decision under the current
                    // publication.
                    if (!decided) {
                        button(R.string.guest_consent_deny,
                                () -> confirm(code, "DENY", purposeTitle, null));
                    }
                }
            }
            // Offered on every normal render, even without a configured policy; "*" stands for all
            // purposes.
            button(R.string.guest_consent_withdraw_all, () -> confirm("*", "WITHDRAW_ALL",
                    words.getString(R.string.guest_consent_necessary), null));
        } catch (Exception ignored) {
            // Any parse failure wipes the page through retire; the status set after it replaces
            // retire's not-read text.
            retire();
            status.setText(words.getString(R.string.guest_consent_unavailable));
        }
    }

    /**
     * Asks before a command. The command is built from a copy of the snapshot the viewer saw, so
     * a later read cannot change what is sent. fenced is the unknown grant a withdraw-all overrides.
     */
    private void confirm(String purpose, String operation, String message, JsonObject fenced) {
        // Returns when no read has finished or when a read or command is running.
        if (client == null || snapshot == null || capture == null || running.get()) return;
        long request = epoch.get();
        long revision = SessionPairChanges.revision();
        GuestConsentManagementClient current = client;
        JsonObject captured = snapshot.value.deepCopy();
        // Kept in a field so retire can dismiss an open dialog.
        dialog = new AlertDialog.Builder(this)
                .setTitle(words.getString(R.string.guest_consent_confirm))
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, (d, w) -> {})
                .setPositiveButton(words.getString(R.string.guest_consent_confirm), (d, w) -> {
                    // Rechecked on confirm because a retire or session change may have happened
                    // while the dialog was open.
                    if (!current(request, revision) || client != current) return;
                    try {
                        // If the command cannot be built from the copy, nothing is sent and only
                        // the status changes.
                        dispatch(ConsentManagementClient.command(captured, purpose, operation), fenced, false);
                    } catch (Exception ignored) {
                        status.setText(words.getString(R.string.guest_consent_unavailable));
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Sends a command, or recovers a journaled one. A plain command is journaled PENDING before it
     * is sent and settles CONFIRMED, REJECTED or UNKNOWN; a recovered one asks for its receipt. A
     * withdraw-all over an unknown grant (fenced) is journaled as a fence, which is completed by
     * sending it again, with the same key, until it is confirmed.
     */
    private void dispatch(JsonObject command, JsonObject fenced, boolean recovery) {
        // Main-thread fields are copied to locals because retire may null them while the worker
        // runs.
        GuestConsentManagementClient current = client;
        GuestConsentManagementClient.GuestCapture captured = capture;
        GuestConsentManagementClient.Snapshot source = snapshot;
        // Claims the running flag; a dispatch that arrives while a read or another command runs is
        // dropped.
        if (current == null || captured == null || source == null
                || !running.compareAndSet(false, true)) {
            return;
        }
        long request = epoch.get();
        long revision = SessionPairChanges.revision();
        boolean grant = "GRANT".equals(command.get("operation").getAsString());
        // Anything but a grant stops optional SDKs on this device before any network work.
        if (!recovery && !grant) GuestConsentSdkGate.stopImmediately(this);
        // Read on the main thread before the worker starts and handed to acknowledgeOnWorker after
        // a confirmed grant.
        long optionalRevision = GuestConsentSdkGate.localRevision();
        // The controls are cleared so no second command can be chosen while this one runs.
        content.removeAllViews();
        read.setEnabled(false);
        status.setText(words.getString(R.string.account_ui_privacy_saving));
        worker.execute(() -> {
            // Defaults to unknown, so every path that leaves by an exception reports unknown.
            int outcome = R.string.guest_consent_unknown;
            try {
                // If persisting the stop throws, nothing is journaled or sent and the outcome
                // stays unknown.
                if (!recovery && !grant) GuestConsentSdkGate.persistStopOnWorker(this);
                GuestConsentCommandJournal journal = new GuestConsentCommandJournal(this, source.owner);
                if (fenced != null) {
                    // The fence is written as PENDING before the liveness recheck and before any
                    // send.
                    journal.saveFence(fenced, command, "PENDING");
                    ConsentManagementClient.valid(current(request, revision) && client == current);
                    // On a first fenced send the receipt is null, so the command goes out. On
                    // recovery it is sent again, with the same key, only if no receipt is found.
                    JsonObject receipt = recovery ? current.receipt(captured, command) : null;
                    if (receipt == null || !GuestIdentityProtocol.bool(receipt, "found")) {
                        try {
                            current.command(captured, command);
                        } catch (Exception unknown) {
                            // Marked UNKNOWN and rethrown, so the fence stays for recovery and the
                            // outcome shows unknown.
                            journal.saveFence(fenced, command, "UNKNOWN");
                            throw unknown;
                        }
                    }
                    // Reached either after a found receipt or after a send that returned.
                    journal.saveFence(fenced, command, "DONE");
                    outcome = R.string.guest_consent_ack;
                } else if (recovery) {
                    ConsentManagementClient.valid(current(request, revision) && client == current);
                    JsonObject receipt = current.receipt(captured, command);
                    // Not found means the command never took effect: it is settled as rejected
                    // and the viewer chooses again from a fresh read.
                    boolean found = GuestIdentityProtocol.bool(receipt, "found");
                    // For example, a receipt with found false saves REJECTED with no ack and shows
                    // the conflict message.
                    journal.save(command, found ? "CONFIRMED" : "REJECTED",
                            found ? receipt.getAsJsonObject("ack") : null);
                    outcome = found ? R.string.guest_consent_ack : R.string.guest_consent_conflict;
                } else {
                    // Worker-side guard: a new command is not journaled while another is pending,
                    // matching render, which hides choices in that case.
                    ConsentManagementClient.valid(journal.pending() == null);
                    journal.save(command, "PENDING", null);
                    // Rechecked after the write-ahead save: a retired page sends nothing and
                    // leaves only the journaled command to recover.
                    ConsentManagementClient.valid(current(request, revision) && client == current);
                    try {
                        JsonObject ack = current.command(captured, command);
                        journal.save(command, "CONFIRMED", ack);
                        outcome = R.string.guest_consent_ack;
                        // Optional SDKs come back only after the server confirmed a grant.
                        if (grant && current(request, revision)) {
                            GuestConsentSdkGate.acknowledgeOnWorker(this, optionalRevision);
                        }
                    } catch (GuestConsentManagementClient.Rejected rejected) {
                        journal.save(command, "REJECTED", null);
                        outcome = R.string.guest_consent_conflict;
                    } catch (Exception unknown) {
                        // Any other failure leaves the outcome open; it is journaled UNKNOWN so
                        // the next read offers recovery.
                        journal.save(command, "UNKNOWN", null);
                        throw unknown;
                    }
                }
            } catch (Exception ignored) {
                outcome = R.string.guest_consent_unknown;
            } finally {
                int shown = outcome;
                // Released before the post so a new read can start once the outcome is shown.
                running.set(false);
                ui.post(() -> {
                    if (visible && !isFinishing() && !isDestroyed()) read.setEnabled(!running.get());
                    // A stale result shows nothing, because the page has been retired or is
                    // reading again.
                    if (!current(request, revision) || client != current) return;
                    // After any outcome the viewer must read again; no stale snapshot remains to
                    // build the next command from.
                    snapshot = null;
                    content.removeAllViews();
                    status.setText(words.getString(shown));
                    read.setEnabled(true);
                });
            }
        });
    }

    /** Stops optional SDKs on this device at once, and keeps them stopped across restarts. */
    private void stopLocally() {
        // Stops in memory on the main thread first, so the SDKs halt before the disk write.
        GuestConsentSdkGate.stopImmediately(this);
        status.setText(words.getString(R.string.guest_consent_local_stopped));
        // Queued behind any running task on the single worker.
        worker.execute(() -> {
            try {
                GuestConsentSdkGate.persistStopOnWorker(this);
            } catch (Exception ignored) {
                // The in-memory stop still holds for this process.
            }
        });
    }

    /** Lifts the local stop; the server's current choices then apply after the next read. */
    private void resumeLocally() {
        // Read on the main thread before the acknowledge runs on the worker.
        long revision = GuestConsentSdkGate.localRevision();
        worker.execute(() -> {
            try {
                GuestConsentSdkGate.acknowledgeOnWorker(this, revision);
            } catch (Exception ignored) {
                // The stop stays in place.
            }
            // Reloads whether or not the acknowledge succeeded; load returns at once if another
            // task holds the running flag.
            ui.post(() -> {
                if (visible && !isFinishing() && !isDestroyed()) load();
            });
        });
    }
}
