/*
 * Builds a consent-management page in code, loads the signed-in owner's consent snapshot and
 * pending journal intents on one worker thread, renders each purpose with grant, deny and withdraw
 * actions, and sends confirmed commands through a per-owner journal so unacknowledged intents can
 * be recovered later. Each request captures the epoch counter and the session revision, and every
 * callback posted back to the main thread re-checks them through current(), so results from a
 * retired request are dropped. The running flag lets only one load or dispatch run at a time.
 * load() sets client, owner and snapshot, and the confirm and dispatch paths act only while all
 * three are set. retire() clears them on resume, pause, destroy, session change and before each
 * load.
 */
package com.drabedex.viewer.consentmanagement;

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

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.attributionentryworkspace.UiObservations;
import com.drabedex.viewer.guestconsentmanagement.GuestConsentManagementActivity;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.ui.SafePageInsets;
import com.drabedex.viewer.ui.ViewerTopBar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class ConsentManagementActivity extends Activity {
    /**
     * Adds a button to parent that opens this page. Taps are ignored while the host is finishing,
     * destroyed or without window focus, so a tap that arrives while a dialog covers the host or
     * the host is closing starts nothing. The button is returned so the caller can adjust it.
     */
    public static Button addEntry(
        final Activity host,
        final LinearLayout parent,
        final Resources words) {
        Button entry = new Button(host);
        entry.setText(words.getString(R.string.consent_management_title));
        // The host does not save or restore this button's view state.
        entry.setSaveEnabled(false);
        entry.setOnClickListener(v -> {
            if (!host.isFinishing()
                && !host.isDestroyed()
                && host.hasWindowFocus()) {
            host.startActivity(
                new Intent(host, ConsentManagementActivity.class));
            }
        });
        parent.addView(entry);
        return entry;
    }

    /**
     * Worker results reach the views only through tasks posted to the main looper.
     */
    private final Handler ui =
        new Handler(Looper.getMainLooper());
    /**
     * A single thread runs loads and dispatches one after another in submission order. onDestroy
     * shuts it down.
     */
    private final ExecutorService worker =
        Executors.newSingleThreadExecutor();
    /**
     * True while a load or dispatch task is in flight. compareAndSet admits only one at a time,
     * and the worker's finally block clears it.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Generation counter that each retire() increments. A request stores the value it saw, and
     * current() rejects the request once the counter has moved on.
     */
    private final AtomicLong epoch = new AtomicLong();
    /**
     * True between onResume and onPause. It is read and written only on the main thread.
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
     * Source of all strings on the page. It is replaced by the resources for the chosen language
     * once a load reads that choice.
     */
    private Resources words;
    private AutoCloseable sessionObserver;
    /**
     * Key used to pick the localized title and description out of the policy JSON. It stays en-US
     * until a load succeeds.
     */
    private String language = "en-US";
    /**
     * Volatile because load() writes it on the worker and the main thread reads it.
     */
    private volatile ConsentManagementClient client;
    /**
     * owner and snapshot are set together only after a load has rendered. A null value means there
     * is nothing to act on yet.
     */
    private String owner;
    private JsonObject snapshot;

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the page out of screenshots and off non-secure displays.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SECURE);
        words = getResources();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xfff7f6fa);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(16), dp(24), dp(32));
        scroll.addView(root);
        // The bar's own title is empty because the page title is a separate view below it.
        topBar = ViewerTopBar.create(
            this,
            "",
            words.getString(R.string.catalog_back),
            v -> finish());
        root.addView(topBar);
        title = new TextView(this);
        title.setText(R.string.consent_management_title);
        title.setTextSize(24);
        title.setTextColor(0xff281d31);
        title.setTypeface(
            Typeface.createFromAsset(
                getAssets(),
                "fonts/Manrope-Bold.ttf"));
        root.addView(title);
        status = new TextView(this);
        status.setAccessibilityLiveRegion(
            View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setTextSize(15);
        status.setTextColor(0xff281d31);
        status.setPadding(dp(16), dp(16), dp(16), dp(16));
        status.setBackground(surface(0xffffffff));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        LinearLayout.LayoutParams notice =
            new LinearLayout.LayoutParams(
                -1, -2);
        notice.topMargin = dp(24);
        root.addView(status, notice);
        read = new Button(this);
        styleButton(read, true);
        read.setText(R.string.consent_management_read);
        read.setOnClickListener(v -> load());
        addAction(root, read);
        stop = new Button(this);
        styleButton(stop, false);
        stop.setText(R.string.consent_management_local_stop);
        // Denies optional SDKs locally at once, with no server call and no journal entry.
        stop.setOnClickListener(v -> {
            ConsentOptionalSdkGate.deny(this);
            status.setText(
                words.getString(R.string.consent_management_local_stopped));
        });
        addAction(root, stop);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content);
        setContentView(scroll);
        SafePageInsets.installSystemBars(scroll);
        // A change of session pair posts retire(), so the previous owner's data is dropped on the
        // main thread. The observer is closed in onDestroy.
        sessionObserver = SessionPairChanges.observe(() -> ui.post(this::retire));
    }

    /**
     * Converts density-independent pixels to pixels with rounding. For example, at density 2.75,
     * dp(24) gives round(66.0) = 66.
     */
    private int dp(final int value) {
        return Math.round(
            value
            * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable surface(final int color) {
        GradientDrawable drawable =
            new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(14));
        return drawable;
    }

    private void styleButton(
        final Button button,
        final boolean primary) {
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(
            Typeface.createFromAsset(
                getAssets(),
                "fonts/Manrope-Bold.ttf"));
        button.setMinHeight(dp(52));
        button.setPadding(
            dp(16), dp(12), dp(16), dp(12));
        // A StateListDrawable uses the first state that matches. The disabled entry is added
        // before the empty wildcard set, which matches every state and would otherwise always win.
        StateListDrawable background =
            new StateListDrawable();
        background.addState(
            new int[] {-android.R.attr.state_enabled}, surface(0xffede7f2));
        background.addState(
            new int[0],
            surface(primary
                ? 0xffb92157 : 0xffede7f2));
        // Clears the theme tint so it does not recolor the custom background.
        button.setBackgroundTintList(null);
        button.setBackground(background);
        // Uses the same first-match order as the background: disabled text is grey, and enabled
        // text is white on primary buttons or dark on secondary ones.
        button.setTextColor(new ColorStateList(
            new int[][] {
                new int[] {-android.R.attr.state_enabled}, new int[0]},
            new int[] {
                0xff756d7c,
                primary ? 0xffffffff : 0xff281d31}));
    }

    private void addAction(
        final LinearLayout parent,
        final Button button) {
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(
                -1, -2);
        params.topMargin = dp(12);
        parent.addView(button, params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Clears anything left from before the pause. The load is posted, so it runs after
        // onResume returns.
        retire();
        ui.post(this::load);
    }

    @Override
    protected void onPause() {
        visible = false;
        // Clearing visible and bumping the epoch here makes every in-flight worker result fail
        // current().
        retire();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The client is closed and the dialog dismissed first. After shutdown, queued tasks may
        // still finish, but their posts fail current() because the activity is destroyed.
        retire();
        if (sessionObserver != null) {
            try {
                sessionObserver.close();
            } catch (Exception ignored) {
                // The management page is being destroyed.
            }
        }
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * A request stays valid only while the page is visible and alive, the epoch is unchanged and
     * the session revision is unchanged. For example, a load that captured epoch 5 is ignored once
     * a pause has raised the epoch to 6.
     */
    private boolean current(
        final long request,
        final long revision) {
        return visible
            && !isFinishing()
            && !isDestroyed()
            && epoch.get() == request
            && SessionPairChanges.revision()
                == revision;
    }

    /**
     * Invalidates in-flight requests, retires the SDK gate, closes the client, clears owner,
     * snapshot and any dialog, and resets the rendered rows. The null guards let it run even when
     * the views were never built.
     */
    private void retire() {
        epoch.incrementAndGet();
        ConsentOptionalSdkGate.retire(this);
        // The volatile field is read once, so the null check and close() act on the same instance.
        ConsentManagementClient current =
            client;
        if (current != null) {
            current.close();
        }
        client = null;
        owner = null;
        snapshot = null;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (content != null) {
            content.removeAllViews();
        }
        if (status != null) {
            status.setText("");
        }
        if (read != null) {
            read.setVisibility(View.VISIBLE);
            read.setText(
                words.getString(R.string.consent_management_read));
        }
    }

    /**
     * Returns false when an owner pair is stored. Otherwise it posts a switch to the guest page,
     * which happens only if the request is still current. A failed store read propagates to the
     * caller's catch block.
     */
    private boolean openGuestChoicesIfSignedOut(
        final long request,
        final long revision)
        throws Exception {
        AndroidSessionStore sessions =
            new AndroidSessionStore(this);
        if (sessions.ownerPairStore().read() != null) {
            return false;
        }
        ui.post(() -> {
            if (!current(request, revision)) {
                return;
            }
            GuestConsentManagementActivity.open(this);
            finish();
        });
        return true;
    }

    private void load() {
        // Nothing starts while the page is hidden or another load or dispatch is running.
        if (!visible || !running.compareAndSet(false, true)) {
            return;
        }
        // retire() runs after running is claimed, so the epoch captured next is the value after
        // the bump.
        retire();
        long request = epoch.get();
        long revision = SessionPairChanges.revision();
        read.setEnabled(false);
        status.setText(
            words.getString(
                R.string.account_ui_privacy_loading));
        worker.execute(() -> {
            try {
                if (openGuestChoicesIfSignedOut(request, revision)) {
                    return;
                }
                ConsentOptionalSdkGate.loadLocalBarrierOnWorker(this);
                PageUiLanguage.Choice choice =
                    PageUiLanguage.readOnWorker(this);
                // An unreadable language choice goes to the catch block, which shows the
                // unavailable message.
                if (!choice.readable) {
                    throw new Exception();
                }
                Resources selected =
                    PageUiLanguage.resources(this, choice);
                // The language is applied in its own post ahead of the client work. Because the
                // handler runs posts in order, an error shown later already uses the new strings.
                ui.post(() -> {
                    if (!current(request, revision)) {
                        return;
                    }
                    words = selected;
                    language = choice.tag;
                    title.setText(
                        words.getString(R.string.consent_management_title));
                    topBar.setBackContentDescription(
                        words.getString(R.string.catalog_back));
                    stop.setText(
                        words.getString(R.string.consent_management_local_stop));
                    read.setText(
                        words.getString(R.string.consent_management_read));
                });
                // The client gets the validity check for this request so it can test current() on
                // its own.
                ConsentManagementClient created =
                    new ConsentManagementClient(
                        this,
                        BuildConfig.CATALOG_API_BASE_URL,
                        () -> current(request, revision));
                // The client is published before verify() so a retire() on the main thread can
                // close it while the network call is in progress.
                client = created;
                String verified = created.verify();
                JsonObject value = created.snapshot();
                // Copies the owner's journal rows under the journal lock, so rendering does not
                // share the journal's array.
                JsonArray pending =
                    new AndroidConsentJournal(this).locked(
                        verified, rows -> rows.deepCopy());
                ui.post(() -> {
                    // The rendered state is kept only if this request is current and its client
                    // has not been replaced.
                    if (current(request, revision)
                        && client == created) {
                        owner = verified;
                        snapshot = value;
                        render(value, pending);
                    }
                });
            } catch (Exception ignored) {
                ui.post(() -> {
                    if (current(request, revision)) {
                        ConsentOptionalSdkGate.retire(this);
                        status.setText(
                            words.getString(
                                R.string.consent_management_unavailable));
                    }
                });
            } finally {
                // Another task may already have started when this post runs, so the button reads
                // running again instead of simply turning on.
                running.set(false);
                ui.post(() -> {
                    if (visible && !isFinishing() && !isDestroyed()) {
                        read.setEnabled(!running.get());
                    }
                });
            }
        });
    }

    private void text(final String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(15);
        view.setTextColor(0xff281d31);
        view.setPadding(0, dp(8), 0, dp(8));
        content.addView(view);
    }

    /**
     * The label is resolved from the current words at render time.
     */
    private void button(
        final int label,
        final Runnable action) {
        Button button = new Button(this);
        styleButton(button, false);
        button.setText(words.getString(label));
        button.setOnClickListener(v -> action.run());
        addAction(content, button);
    }

    /**
     * Malformed snapshot or journal JSON, such as a missing field or a wrong type, throws. The
     * catch block at the end then retires the page and shows the unavailable message.
     */
    private void render(
        final JsonObject value,
        final JsonArray pending) {
        try {
        content.removeAllViews();
        read.setVisibility(View.VISIBLE);
        status.setText(
            words.getString(R.string.consent_management_current));
        text(
            words.getString(R.string.consent_management_necessary));
        // An unacknowledged intent that is not a GRANT, such as a deny or withdrawal, may already
        // have reached the server. Optional SDKs are therefore denied before the gate is
        // installed. One such intent is enough, so the loop stops there.
        for (JsonElement row : pending) {
            JsonObject intent =
                ConsentManagementClient.obj(row);
            JsonObject command =
                ConsentManagementClient.obj(intent.get("command"));
            if (intent.get("ack").isJsonNull()
                && !"GRANT".equals(
                    ConsentManagementClient.str(command, "operation"))) {
                ConsentOptionalSdkGate.deny(this);
                break;
            }
        }
        // The gate's check is tied to this render. activeRevision holds the epoch and
        // active_revision holds the session revision, in the order current() expects.
        ConsentManagementClient active = client;
        long activeRevision = epoch.get();
        long active_revision =
            SessionPairChanges.revision();
        String activeOwner = owner;
        ConsentOptionalSdkGate.install(
            this, activeOwner, value, () ->
            current(activeRevision, active_revision)
                && client == active
                && active.localCurrent(),
            active.remaining(value));
        // Each unacknowledged intent gets an unknown notice and a recover button. Recovery replays
        // the same command with recovery set to true, which asks for a receipt instead of
        // executing again.
        boolean unknown = false;
        for (JsonElement row : pending) {
            JsonObject intent =
                ConsentManagementClient.obj(row);
            JsonObject command =
                ConsentManagementClient.obj(intent.get("command"));
            if (intent.get("ack").isJsonNull()) {
                unknown = true;
                text(words.getString(
                    R.string.consent_management_unknown));
                button(
                    R.string.consent_management_recover,
                    () -> dispatch(command, true));
            }
        }
        // While any intent is unresolved, only withdraw-all is offered beside the recover buttons.
        // The purpose list and historical rows are skipped.
        if (unknown) {
            button(
                R.string.consent_management_withdraw_all,
                () -> confirm(
                    "*",
                    "WITHDRAW_ALL",
                    words.getString(
                        R.string.consent_management_necessary)));
            return;
        }
        // Without a policy, the unconfigured notice is shown, but historical rows and withdraw-all
        // are still rendered below.
        if (value.get("policy").isJsonNull()) {
            text(words.getString(
                R.string.consent_management_unconfigured));
        } else {
            // value.policy is a publication holding publication_id and an inner policy whose
            // purposes are listed.
            JsonObject publication =
                ConsentManagementClient.obj(value.get("policy"));
            JsonObject policy =
                ConsentManagementClient.obj(publication.get("policy"));
            String publicationId =
                ConsentManagementClient.str(publication, "publication_id");
            for (JsonElement item : ConsentManagementClient.array(policy, "purposes")) {
                JsonObject purpose =
                    ConsentManagementClient.obj(item);
                String code =
                    ConsentManagementClient.str(purpose, "purpose_code");
                // Titles and descriptions are objects keyed by language tag.
                String purposeTitle =
                    ConsentManagementClient.str(ConsentManagementClient.obj(
                        purpose.get("title")), language);
                String purposeDescription =
                    ConsentManagementClient.str(ConsentManagementClient.obj(
                        purpose.get("description")), language);
                text(purposeTitle);
                text(purposeDescription);
                boolean enabled = false;
                boolean decided = false;
                // The last state whose purpose_code matches wins. decided is true only when that
                // state belongs to the current publication. For example, a state stored under p1
                // while p2 is current leaves decided false, so the deny button appears.
                for (JsonElement stateValue : ConsentManagementClient.array(value, "states")) {
                    JsonObject state =
                        ConsentManagementClient.obj(stateValue);
                    if (ConsentManagementClient.str(
                        state, "purpose_code").equals(code)) {
                        enabled =
                            state.get("optional_enabled")
                            .getAsBoolean();
                        decided =
                            publicationId.equals(
                                ConsentManagementClient.str(
                                    state, "publication_id"));
                    }
                }
                text(words.getString(enabled
                    ? R.string.consent_management_allowed
                    : R.string.consent_management_disabled));
                // An enabled purpose offers only withdrawal. Otherwise agree is shown with the
                // full text, and deny is added only if no decision exists under the current
                // publication.
                if (enabled) {
                    button(
                        R.string.consent_management_withdraw,
                        () -> confirm(
                            code, "WITHDRAW", purposeTitle));
                    continue;
                }
                button(
                    R.string.consent_management_agree,
                    () -> confirm(
                        code,
                        "GRANT",
                        purposeTitle
                            + "\n"
                            + purposeDescription));
                if (!decided) {
                    button(
                        R.string.consent_management_deny,
                        () -> confirm(
                            code, "DENY", purposeTitle));
                }
            }
        }
        // Lists states whose status is GRANTED but whose optional_enabled is false, skipping the
        // "*" row. Each gets a withdraw button that targets the state's own publication.
        for (JsonElement row : ConsentManagementClient.array(value, "states")) {
            JsonObject state = ConsentManagementClient.obj(row);
            String code = ConsentManagementClient.str(state, "purpose_code");
            if (code.equals("*")) {
                continue;
            }
            if (!"GRANTED".equals(
                ConsentManagementClient.str(state, "status")) || state.get("optional_enabled").getAsBoolean()) {
                continue;
            }
            text(code + " / "
                + ConsentManagementClient.str(state, "policy_version"));
            button(
                R.string.consent_management_withdraw,
                () -> confirmHistorical(state));
        }
        button(
            R.string.consent_management_withdraw_all,
            () -> confirm(
                "*",
                "WITHDRAW_ALL",
                words.getString(
                    R.string.consent_management_necessary)));
        } catch (Exception ignored) {
            // A render failure drops all state so no action can run on a half-built page.
            retire();
            status.setText(
                words.getString(
                    R.string.consent_management_unavailable));
        }
    }

    /**
     * Does nothing unless a load has rendered, no task is running and the client reports itself
     * locally current. The snapshot is copied now, so the command is built from the state the user
     * saw even after snapshot is cleared.
     */
    private void confirm(
        final String purpose,
        final String operation,
        final String text) {
        ConsentManagementClient current = client;
        if (current == null
            || owner == null
            || snapshot == null
            || running.get()
            || !current.localCurrent()) {
            return;
        }
        long request = epoch.get();
        long revision = SessionPairChanges.revision();
        JsonObject captured = snapshot.deepCopy();
        dialog = new AlertDialog.Builder(this)
            .setTitle(
                words.getString(
                    R.string.consent_management_confirm))
            .setMessage(text)
            .setNegativeButton(
                android.R.string.cancel,
                (d, w) -> {})
            .setPositiveButton(
                words.getString(
                    R.string.consent_management_confirm),
                (d, w) -> {
                    // The dialog can outlive its request, so the check is repeated at the moment
                    // of confirmation. A command that fails to build shows the unavailable
                    // message.
                    if (!current(request, revision)
                        || client != current) {
                        return;
                    }
                    try {
                        dispatch(
                            ConsentManagementClient.command(
                                captured, purpose, operation),
                            false);
                    } catch (Exception ignored) {
                        status.setText(
                            words.getString(
                                R.string.consent_management_unavailable));
                    }
                })
            .create();
        dialog.show();
    }

    /**
     * Builds a copy of the snapshot whose policy carries only this state's publication_id and
     * policy_version, so the WITHDRAW command targets the historical grant instead of the current
     * publication.
     */
    private void confirmHistorical(JsonObject state) {
        ConsentManagementClient current = client;
        if (current == null
            || owner == null
            || snapshot == null
            || running.get()
            || !current.localCurrent()) {
            return;
        }
        try {
            String purpose = ConsentManagementClient.str(state, "purpose_code");
            String version = ConsentManagementClient.str(state, "policy_version");
            String publication = ConsentManagementClient.str(state, "publication_id");
            JsonObject captured = snapshot.deepCopy();
            JsonObject policy = new JsonObject();
            JsonObject signed = new JsonObject();
            signed.addProperty("policy_version", version);
            policy.addProperty("publication_id", publication);
            policy.add("policy", signed);
            captured.add("policy", policy);
            long request = epoch.get();
            long revision = SessionPairChanges.revision();
            dialog = new AlertDialog.Builder(this)
                .setTitle(words.getString(R.string.consent_management_confirm))
                .setMessage(purpose + " / " + version)
                .setNegativeButton(android.R.string.cancel, (d, w) -> {})
                .setPositiveButton(
                    words.getString(R.string.consent_management_confirm),
                    (d, w) -> {
                        if (!current(request, revision) || client != current) {
                            return;
                        }
                        try {
                            dispatch(ConsentManagementClient.command(captured, purpose, "WITHDRAW"), false);
                        } catch (Exception ignored) {
                            status.setText(words.getString(R.string.consent_management_unavailable));
                        }
                    })
                .create();
            dialog.show();
        } catch (Exception ignored) {
            status.setText(words.getString(R.string.consent_management_unavailable));
        }
    }

    /**
     * Runs on the main thread and claims running. A non-recovery, non-GRANT command denies
     * optional SDKs locally before any network work, so they stop even if the request fails. The
     * gate's local revision is captured for a later grantAcknowledged call.
     */
    private void dispatch(
        final JsonObject command,
        final boolean recovery) {
        ConsentManagementClient current = client;
        String activeOwner = owner;
        if (current == null
            || activeOwner == null
            || !current.localCurrent()
            || !running.compareAndSet(false, true)) {
            return;
        }
        long request = epoch.get();
        long revision = SessionPairChanges.revision();
        if (!recovery
            && !ConsentManagementClientSafe.isGrant(command)) {
            ConsentOptionalSdkGate.deny(this);
        }
        long optionalRevision =
            ConsentOptionalSdkGate.localRevision();
        // Clearing snapshot and the rows stops a second command from being confirmed while this
        // one saves, because confirm returns when snapshot is null.
        snapshot = null;
        content.removeAllViews();
        read.setVisibility(View.VISIBLE);
        read.setEnabled(false);
        status.setText(
            words.getString(
                R.string.account_ui_privacy_saving));
        worker.execute(() -> {
            try {
                // For a non-GRANT command, the denial is persisted on the worker before the
                // journal is touched.
                if (!ConsentManagementClientSafe.isGrant(command)) {
                    ConsentOptionalSdkGate.persistDenialOnWorker(this);
                }
                AndroidConsentJournal journal =
                    new AndroidConsentJournal(this);
                // This work runs while the owner's journal is held through locked(), and its
                // return value becomes locked()'s result.
                AndroidConsentJournal.Work work = intents -> {
                    JsonObject intent = null;
                    if (recovery) {
                        // Finds the journal intent whose command equals the replayed one. If
                        // several match, the last one is kept.
                        for (JsonElement row : intents) {
                            JsonObject item =
                                ConsentManagementClient.obj(row);
                            if (ConsentManagementClient.obj(item.get("command"))
                                .equals(command)) {
                                intent = item;
                            }
                        }
                        ConsentManagementClient.valid(intent != null);
                    } else {
                        // The journal must hold fewer than 32 intents. Apart from WITHDRAW_ALL,
                        // every earlier intent must be acknowledged. The new intent is saved with
                        // a null ack before the network call, so an interrupted request shows up
                        // as unknown with a recover button on the next load.
                        ConsentManagementClient.valid(intents.size() < 32);
                        if (!ConsentManagementClient.str(command, "operation").equals("WITHDRAW_ALL")) {
                            for (JsonElement row : intents) {
                                ConsentManagementClient.valid(!ConsentManagementClient.obj(row)
                                    .get("ack").isJsonNull());
                            }
                        }
                        intent = new JsonObject();
                        intent.add("command", command.deepCopy());
                        intent.add("ack", JsonNull.INSTANCE);
                        intents.add(intent);
                        journal.save(activeOwner, intents);
                    }
                    // Validity is checked again just before the network call.
                    ConsentManagementClient.valid(
                        current(request, revision)
                        && client == current);
                    JsonObject acknowledgement = recovery
                        ? current.receipt(command)
                        : current.execute(command);
                    // A received acknowledgement is written into the intent and saved. The gate is
                    // told only for a fresh GRANT whose request is still current, using the
                    // revision captured before the call.
                    if (acknowledgement != null) {
                        intent.add(
                            "ack",
                            acknowledgement.deepCopy());
                        journal.save(activeOwner, intents);
                        if (!recovery
                            && ConsentManagementClientSafe.isGrant(command)
                            && current(request, revision)) {
                            ConsentOptionalSdkGate.grantAcknowledged(this,
                                optionalRevision);
                        }
                    }
                    return acknowledgement;
                };
                JsonObject acknowledged =
                    (JsonObject) journal.locked(activeOwner, work);
                ui.post(() -> {
                    if (!current(request, revision)
                        || client != current) {
                        return;
                    }
                    if (acknowledged != null) {
                        UiObservations.simple(
                            this,
                            "consent_change");
                    }
                    // A success does not re-render. The status shows the acknowledgement or the
                    // unknown notice, and the read button reloads the page.
                    snapshot = null;
                    content.removeAllViews();
                    status.setText(
                        words.getString(
                            acknowledged == null
                                ? R.string.consent_management_unknown
                                : R.string.consent_management_ack));
                });
            } catch (Exception ignored) {
                // A failure shows unknown rather than unavailable, because the command may already
                // have reached the server and its intent stays in the journal.
                ui.post(() -> {
                    if (current(request, revision)) {
                        status.setText(
                            words.getString(
                                R.string.consent_management_unknown));
                    }
                });
            } finally {
                running.set(false);
                ui.post(() -> {
                    if (visible && !isFinishing() && !isDestroyed()) {
                        read.setEnabled(!running.get());
                    }
                });
            }
        });
    }

    /**
     * Returns true only when the command's operation is exactly GRANT. A missing operation counts
     * as not a grant.
     */
    private static final class ConsentManagementClientSafe {
        static boolean isGrant(final JsonObject command) {
            return command.has("operation")
                && "GRANT".equals(
                    command.get("operation").getAsString());
        }
    }
}
