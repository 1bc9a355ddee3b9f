/*
 * A promotion link opens this screen. The screen lets the user verify the promotion with a server,
 * check a saved receipt, open the drama, or sign in. Disk and network work runs on one worker
 * thread. Results return to the UI thread and are applied only if current(began) shows the same
 * resume generation is still on screen. Each verification is kept as a command entry in the
 * attribution journal. Its state and delivery fields are saved before and after every post, so an
 * interrupted attempt can be found again and rechecked through the receipt path. The busy flag
 * blocks a second action, and render disables the buttons while one runs.
 */
package com.drabedex.viewer.attribution;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.attributionentryworkspace.AttributionEntryWorkspace;
import com.drabedex.viewer.consentmanagement.ConsentMarketingEntry;
import com.drabedex.viewer.consentmanagement.ConsentOptionalSdkGate;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.GuestIdentityRuntime;
import com.drabedex.viewer.ui.LiveCatalogDetailActivity;
import com.drabedex.viewer.ui.SafePageInsets;
import com.drabedex.viewer.ui.ViewerTopBar;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The activity holds the validated link values, the page locale and the widgets. It guards its
 * work with two counters: busy blocks overlapping actions on the UI thread, and generation
 * discards results that arrive after a pause.
 */
public final class AttributionActivity extends Activity {
    /**
     * The single thread runs the resume, attempt and navigate tasks, and the SDK success write,
     * one after another. Journal reads and saves from this activity therefore never overlap. After
     * onDestroy shuts the executor down, new execute calls are rejected.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean visible;
    /**
     * onResume and onPause both increment generation, and every task captures the value it started
     * with. For example, an attempt starts at 3; a pause makes it 4 and a resume makes it 5. The
     * attempt's final render is then dropped, because 3 no longer equals 5.
     */
    private volatile long generation;
    private String activation;
    private String drama;
    private String campaign;
    private String creative;
    private String tracking;
    private String market;
    /**
     * The locale stays "en-US" until the resume task reads the page language. word() treats every
     * tag other than zh-CN, es and pt-BR as English.
     */
    private String locale = "en-US";
    /**
     * client is the client of the running attempt, so onPause can close it from the UI thread. The
     * worker clears the field in finally, but only when it still points at its own instance.
     */
    private volatile AttributionClient client;
    private TextView heading;
    private TextView status;
    private Button submit;
    private Button recover;
    private Button watch;
    private Button login;
    /**
     * command is written on the worker: either a newly built command, or a copy of the one stored
     * in the journal.
     */
    private JsonObject command;
    private ViewerTopBar topBar;
    /**
     * busy is set when attempt or navigate starts. It is cleared when a current result is
     * rendered, or by onPause.
     */
    private boolean busy;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        activation = getIntent().getStringExtra("activation_id");
        drama = getIntent().getStringExtra("drama_id");
        campaign = getIntent().getStringExtra("campaign_id");
        creative = getIntent().getStringExtra("creative_id");
        tracking = getIntent().getStringExtra("tracking_code");
        market = getIntent().getStringExtra("market_code");
        // Every extra is checked before any view is built. activation must be 36 characters of
        // lowercase hex and dashes. The three ids use the rule in id(). tracking is 1–128
        // characters, which may include '.', ':', '_' and '-'. market is exactly two uppercase
        // letters. A failure finishes the activity with no content, so later code can assume all
        // six fields are non-null and match these patterns.
        if (activation == null || !activation.matches("[0-9a-f-]{36}") || !id(drama)
            || !id(campaign) || !id(creative) || tracking == null
            || !tracking.matches("[A-Za-z0-9_.:-]{1,128}")
            || market == null || !market.matches("[A-Z]{2}")) {
            finish();
            return;
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xFFF7F6FA);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(16), dp(24), dp(32));
        scroll.addView(root);
        topBar = ViewerTopBar.create(this, "Promotion link", "Back",
            view -> finish());
        root.addView(topBar);
        heading = new TextView(this);
        heading.setTextSize(26);
        heading.setTextColor(0xFF281D31);
        heading.setTypeface(Typeface.createFromAsset(getAssets(),
            "fonts/Manrope-Bold.ttf"));
        heading.setIncludeFontPadding(false);
        // The heading is never shown; render uses its text only to set the top bar title.
        heading.setVisibility(View.GONE);
        root.addView(heading);
        status = new TextView(this);
        status.setTextSize(14);
        status.setTextColor(0xFF281D31);
        status.setTypeface(Typeface.createFromAsset(getAssets(),
            "fonts/Manrope-Regular.ttf"));
        status.setPadding(dp(16), dp(16), dp(16), dp(16));
        status.setBackground(surface(0xFFFFFFFF));
        // With a polite live region, accessibility services announce each new status text, such as
        // "Checking…" followed by the result.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.topMargin = dp(24);
        root.addView(status, sp);
        // The buttons are added in this order below the status card, and only submit uses the
        // primary style. They have no text until the first render call.
        submit = button(root, () -> attempt(false), true);
        recover = button(root, () -> attempt(true), false);
        watch = button(root, () -> navigate(false), false);
        login = button(root, () -> navigate(true), false);
        setContentView(scroll);
        SafePageInsets.installSystemBars(scroll);
    }

    /**
     * Density-independent units are converted to pixels and rounded. For example, 24 at density
     * 2.75 gives 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable surface(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(14));
        return shape;
    }

    /**
     * Each button gets a rounded background that changes with enabled state, along with matching
     * text colors. Clearing the background tint keeps the theme from recoloring the custom
     * drawable.
     */
    private Button button(LinearLayout root, Runnable action, boolean primary) {
        Button button = new Button(this);
        button.setOnClickListener(view -> action.run());
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.createFromAsset(getAssets(),
            "fonts/Manrope-Bold.ttf"));
        button.setMinHeight(dp(52));
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match. The disabled entry must
        // therefore come before the empty state set, which matches every state.
        background.addState(new int[]{-android.R.attr.state_enabled},
            surface(0xFFEDE7F2));
        background.addState(new int[0],
            surface(primary ? 0xFFB92157 : 0xFFEDE7F2));
        button.setBackgroundTintList(null);
        button.setBackground(background);
        button.setTextColor(new ColorStateList(
            new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
            new int[]{0xFF756D7C, primary ? 0xFFFFFFFF : 0xFF281D31}));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // The primary button gets 24dp of space below the status card; the others get 12dp between
        // buttons.
        lp.topMargin = dp(primary ? 24 : 12);
        root.addView(button, lp);
        return button;
    }

    /**
     * An id is 1–48 letters, digits, underscores or dashes. A null value fails the check.
     */
    private static boolean id(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,48}");
    }

    /**
     * Each resume marks the screen visible, starts a new generation and reads the UI language on
     * the worker. Success renders the default text; failure resets busy and shows the unconfirmed
     * text.
     */
    @Override protected void onResume() {
        super.onResume();
        visible = true;
        long began = ++generation;
        worker.execute(() -> {
            try {
                String language = PageUiLanguage.readOnWorker(
                    getApplicationContext()).tag;
                if (language == null) {
                    // A null tag is treated as a failed read, so the catch branch renders UNKNOWN
                    // instead.
                    throw new IOException("Language unavailable");
                }
                runOnUiThread(() -> {
                    if (current(began)) {
                        locale = language == null ? "en-US" : language;
                        // "PENDING" matches none of the named states in render, so it shows the
                        // default "Open the drama" text.
                        render("PENDING");
                    }
                });
            } catch (IOException ignored) {
                runOnUiThread(() -> {
                    if (current(began)) {
                        busy = false;
                        render("UNKNOWN");
                    }
                });
            }
        });
    }

    /**
     * The generation is bumped before the client is closed. An attempt that fails because of the
     * close then sees a stale generation and skips its UNKNOWN render. Resetting busy leaves the
     * buttons enabled when render next runs after resume.
     */
    @Override protected void onPause() {
        ConsentMarketingEntry.retire(this);
        visible = false;
        ++generation;
        AttributionClient current = client;
        if (current != null) {
            current.close();
        }
        busy = false;
        super.onPause();
    }

    @Override protected void onDestroy() {
        // shutdown lets queued tasks run but rejects new ones. The onSuccess callback below
        // catches that rejection.
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * This check is true only while the activity is visible, the generation is unchanged, and the
     * activity is not finishing or destroyed. Worker helpers receive it as a supplier, so they can
     * test the same condition.
     */
    private boolean current(long value) {
        return visible && generation == value && !isFinishing() && !isDestroyed();
    }

    /**
     * The four strings are picked by exact locale tag. Any other tag, such as "fr", falls back to
     * the English string.
     */
    private String word(String en, String zh, String es, String ptBr) {
        return locale.equals("zh-CN") ? zh
            : locale.equals("es") ? es
                : locale.equals("pt-BR") ? ptBr : en;
    }

    /**
     * Only LOADING, ACCEPTED and UNKNOWN have their own status text. Every other state, for
     * example PENDING, ISSUED or PENDING_PROOF, gets the default text. All four buttons are
     * disabled while busy, and submit also stays disabled after ACCEPTED.
     */
    private void render(String state) {
        heading.setText(word("Promotion link", "推广链接", "Enlace promocional",
            "Link promocional"));
        topBar.setTitle(heading.getText());
        topBar.setBackContentDescription(word("Back", "返回", "Volver", "Voltar"));
        status.setText(word(
            state.equals("LOADING") ? "Checking…"
                : state.equals("ACCEPTED")
                ? "Promotion verified. Your previous purchases are unchanged."
                    : state.equals("UNKNOWN")
                    ? "Verification is unconfirmed. Check the original receipt or continue watching."
                        : "Open the drama. Promotion verification does not unlock paid episodes.",
            state.equals("LOADING") ? "正在查询…"
                : state.equals("ACCEPTED")
                ? "推广来源已核验，历史购买保持不变。"
                    : state.equals("UNKNOWN")
                    ? "核验结果待确认。可查询原回执或继续观看。"
                        : "打开剧集。推广核验不会解锁付费内容。",
            state.equals("LOADING") ? "Consultando…"
                : state.equals("ACCEPTED")
                ? "Promoción verificada. Tus compras anteriores se mantienen."
                    : state.equals("UNKNOWN")
                    ? "Verificación sin confirmar. Consulta el recibo o sigue viendo."
                        : "Abre la serie. La verificación no desbloquea episodios de pago.",
            state.equals("LOADING") ? "Consultando…"
                : state.equals("ACCEPTED")
                ? "Promoção verificada. Suas compras anteriores permanecem."
                    : state.equals("UNKNOWN")
                    ? "Verificação não confirmada. Consulte o recibo ou continue assistindo."
                        : "Abra a série. A verificação não libera episódios pagos."));
        submit.setText(word("Verify promotion", "核验推广来源", "Verificar promoción",
            "Verificar promoção"));
        recover.setText(word("Check original receipt", "查询原回执",
            "Consultar recibo original", "Consultar recibo original"));
        watch.setText(word("Continue to drama", "继续查看剧集", "Continuar a la serie",
            "Continuar para a série"));
        login.setText(word("Sign in and keep this drama", "登录并保留此剧集",
            "Iniciar sesión y conservar esta serie", "Entrar e manter esta série"));
        submit.setEnabled(!busy && !state.equals("ACCEPTED"));
        recover.setEnabled(!busy);
        watch.setEnabled(!busy);
        login.setEnabled(!busy);
    }

    /**
     * The scan covers every journal command and keeps the last entry that matches activation,
     * subject, tracking code and SDK id. It returns null when none match. Each entry is expected
     * to contain a command object.
     */
    private JsonObject find(JsonObject state, String subject, String sdkID) {
        JsonObject found = null;
        for (JsonElement value : state.getAsJsonArray("commands")) {
            JsonObject entry = value.getAsJsonObject();
            if (activation.equals(GuestIdentityProtocol.text(entry, "activation"))
                && subject.equals(GuestIdentityProtocol.text(entry, "subject"))
                && tracking.equals(GuestIdentityProtocol.text(
                    entry.getAsJsonObject("command"), "tracking_code"))
                && sdkID.equals(GuestIdentityProtocol.text(
                    entry.getAsJsonObject("command"), "appsflyer_id"))) {
                found = entry;
            }
        }
        return found;
    }

    /**
     * The receipt path does not ask the SDK for an id. Instead it takes the id stored with earlier
     * commands for this activation, subject and tracking code. If matches carry ids A and A, the
     * result is A. If they carry A and B, the call throws. If there are no matches, it also
     * throws.
     */
    private String originalSDKIdentifier(JsonObject state, String subject)
        throws Exception {
        String sdkID = null;
        for (JsonElement value : state.getAsJsonArray("commands")) {
            JsonObject entry = value.getAsJsonObject();
            if (activation.equals(GuestIdentityProtocol.text(entry, "activation"))
                && subject.equals(GuestIdentityProtocol.text(entry, "subject"))
                && tracking.equals(GuestIdentityProtocol.text(
                    entry.getAsJsonObject("command"), "tracking_code"))) {
                String candidate = GuestIdentityProtocol.text(
                    entry.getAsJsonObject("command"), "appsflyer_id");
                if (sdkID != null && !sdkID.equals(candidate)) {
                    throw new IOException("Ambiguous original SDK source");
                }
                sdkID = candidate;
            }
        }
        if (sdkID == null) {
            throw new IOException("No original receipt context");
        }
        return sdkID;
    }

    /**
     * One verification runs on the worker. A fresh attempt reuses or creates a journal command,
     * then posts a challenge, and a confirm if the server asks for proof. A receipt-only attempt
     * posts only a receipt query. Any failure shows UNKNOWN.
     */
    private void attempt(boolean receiptOnly) {
        if (busy) {
            return;
        }
        busy = true;
        // Reading generation without incrementing it ties this attempt to the current resume.
        long began = generation;
        render("LOADING");
        worker.execute(() -> {
            AttributionClient current = null;
            try {
                AttributionCapture capture = new AttributionCapture(
                    getApplicationContext(), () -> current(began));
                // The owner check runs only when the launching intent carries entry_owner_sha256.
                if (getIntent().hasExtra("entry_owner_sha256")) {
                    AttributionEntryWorkspace.verifyOriginalOwnerOnWorker(
                        getApplicationContext(),
                        getIntent().getStringExtra("entry_owner_sha256"),
                        () -> current(began));
                }
                // Both consent checks apply only to fresh verification. A receipt check needs
                // neither, because it uses an SDK id already in the journal.
                if (!receiptOnly && !ConsentMarketingEntry.allowOnWorker(
                    AttributionActivity.this, () -> current(began))) {
                    throw new IOException("Optional marketing is off");
                }
                if (!receiptOnly && !ConsentOptionalSdkGate.currentlyAllowed(
                    "MARKETING_ATTRIBUTION")) {
                    throw new IOException("Optional marketing retired");
                }
                String sdkID;
                if (receiptOnly) {
                    sdkID = originalSDKIdentifier(new AttributionJournal(
                        getApplicationContext()).read(), capture.subject);
                } else {
                    sdkID = AppsFlyerLib.getInstance().getAppsFlyerUID(
                        getApplicationContext());
                }
                // The SDK id must match the same character pattern as the tracking code. A null id
                // also fails.
                if (sdkID == null || !sdkID.matches("[A-Za-z0-9_.:-]{1,128}")) {
                    throw new IOException();
                }
                capture.current();
                AttributionJournal journal = new AttributionJournal(
                    getApplicationContext());
                JsonObject state = journal.read();
                JsonObject stored = find(state, capture.subject, sdkID);
                if (stored == null) {
                    // A new command is created only for fresh verification. A receipt check with
                    // no stored entry fails. The journal holds at most 32 commands, so a new entry
                    // beyond that limit ends in UNKNOWN.
                    if (receiptOnly || state.getAsJsonArray("commands").size() >= 32) {
                        throw new IOException();
                    }
                    // Reusing a stored command keeps the same idempotency_key across retries. Only
                    // a brand-new entry gets a fresh "MMK-" key.
                    command = GuestIdentityProtocol.object(
                        "idempotency_key", "MMK-" + GuestIdentityProtocol.random("KEY").substring(4),
                        "tracking_code", tracking,
                        "appsflyer_id", sdkID);
                    stored = GuestIdentityProtocol.object(
                        "activation", activation,
                        "subject", capture.subject,
                        "command", command,
                        "state", "PENDING",
                        "delivery", "NOT_SENT",
                        "response", null);
                    state.getAsJsonArray("commands").add(stored);
                    // The new entry is saved before any network call. A later attempt can then
                    // find it again even if this one is cut short.
                    journal.save(state);
                } else {
                    // The copy keeps the command field separate from the journal entry.
                    command = stored.getAsJsonObject("command").deepCopy();
                }
                capture.current();
                // The client is published so onPause can close it while a post is in flight.
                current = new AttributionClient(capture);
                client = current;
                String storedState = GuestIdentityProtocol.text(stored, "state");
                // Older entries kept the SDK delivery progress in "state"
                String delivery = stored.has("delivery")
                    ? GuestIdentityProtocol.text(stored, "delivery")
                    : storedState.equals("SDK_UNKNOWN")
                    || storedState.equals("SDK_SENT")
                    ? storedState : "NOT_SENT";
                // The delivery value must be one of the three known values, otherwise the attempt
                // stops. The resolved value is written back on the entry and persisted at the next
                // save.
                if (!Arrays.asList("NOT_SENT", "SDK_UNKNOWN", "SDK_SENT")
                    .contains(delivery)) {
                    throw new IOException("Original SDK delivery state");
                }
                stored.addProperty("delivery", delivery);
                JsonObject response;
                // The challenge is sent only for a fresh entry still marked PENDING. Saving
                // UNKNOWN first means an interrupted request leaves an UNKNOWN entry. A second
                // press then takes the receipt branch and does not send another challenge.
                if (!receiptOnly && storedState.equals("PENDING")) {
                    stored.addProperty("state", "UNKNOWN");
                    journal.save(state);
                    response = current.post("challenge", command, null);
                } else {
                    response = current.post("receipt", command, null);
                }
                // After every post, the journal keeps a copy of the whole response and the
                // response's state, so a receipt check can later be compared with them.
                stored.add("response", response.deepCopy());
                stored.addProperty("state", GuestIdentityProtocol.text(response, "state"));
                capture.current();
                journal.save(state);
                // PENDING_PROOF means the server wants a signature. A signature is never produced
                // on the receipt path.
                if (!receiptOnly && GuestIdentityProtocol.text(response, "state")
                    .equals("PENDING_PROOF")) {
                    JsonObject challenge = response;
                    String message = GuestIdentityProtocol.text(
                        response, "signing_message");
                    // Only sign a message bound to this binding, command and key
                    String expectedFields = "drabeDex:mmp-install-binding:v1\nproduction\n"
                        + GuestIdentityProtocol.text(challenge, "binding_id")
                        + "\n" + GuestIdentityProtocol.hash(
                            GuestIdentityProtocol.canonical(command))
                        + "\n" + (capture.keySHA == null ? "" : capture.keySHA) + "\n";
                    // The message must start with a fixed prefix, then the binding_id, the hash of
                    // the canonical command and the key SHA (empty when absent), each followed by
                    // a newline. It must also be at most 2048 characters. Otherwise nothing is
                    // signed.
                    if (!message.startsWith(expectedFields)
                        || message.length() > 2048) {
                        throw new IOException("Different original signing context");
                    }
                    JsonObject proof = GuestIdentityProtocol.object(
                        "binding_id", GuestIdentityProtocol.text(challenge, "binding_id"),
                        "signature", capture.sign(message));
                    // UNKNOWN is saved before the confirm post, for the same interruption reason
                    // as the challenge.
                    stored.addProperty("state", "UNKNOWN");
                    journal.save(state);
                    response = current.post("confirm", command, proof);
                    stored.add("response", response.deepCopy());
                    stored.addProperty("state", GuestIdentityProtocol.text(response, "state"));
                    capture.current();
                    journal.save(state);
                }
                // The response must name the same drama, campaign, creative and market as the
                // link. A mismatch shows UNKNOWN, although the response is already saved in the
                // journal.
                if (!drama.equals(GuestIdentityProtocol.text(response, "drama_id"))
                    || !campaign.equals(GuestIdentityProtocol.text(response, "campaign_id"))
                    || !creative.equals(GuestIdentityProtocol.text(response, "creative_id"))
                    || !market.equals(GuestIdentityProtocol.text(response, "market_code"))) {
                    throw new IOException("Different authoritative target");
                }
                // The SDK event is logged at most once per entry: only on fresh verification,
                // state ISSUED and delivery NOT_SENT. Saving SDK_UNKNOWN before logging keeps a
                // later attempt from sending it again, even if the success callback never arrives.
                if (!receiptOnly && GuestIdentityProtocol.text(response, "state")
                    .equals("ISSUED") && GuestIdentityProtocol.text(stored, "delivery")
                    .equals("NOT_SENT")) {
                    String token = GuestIdentityProtocol.text(response, "sdk_token");
                    stored.addProperty("delivery", "SDK_UNKNOWN");
                    capture.current();
                    journal.save(state);
                    // The event is logged on the UI thread only if the attempt is still current
                    // and marketing consent still allows it at that moment.
                    runOnUiThread(() -> {
                        if (current(began)
                            && ConsentOptionalSdkGate.currentlyAllowed(
                                "MARKETING_ATTRIBUTION")) {
                        try {
                            Map<String, Object> values = new HashMap<>();
                            values.put("vd_binding", token);
                            AppsFlyerLib.getInstance().logEvent(
                            getApplicationContext(), "vd_attribution_binding",
                            values, new AppsFlyerRequestListener() {
                                @Override public void onSuccess() {
                                    try {
                                        // SDK_SENT is written on the worker, so this save stays in
                                        // order with other journal writes. If the executor is
                                        // already shut down, the entry keeps SDK_UNKNOWN.
                                        worker.execute(() -> {
                                            try {
                                                capture.current();
                                                JsonObject latest = journal.read();
                                                JsonObject entry = find(latest,
                                                    capture.subject, sdkID);
                                                if (entry != null) {
                                                    entry.addProperty(
                                                        "delivery", "SDK_SENT");
                                                    journal.save(latest);
                                                }
                                            } catch (Exception ignored) {
                                            }
                                        });
                                    } catch (RejectedExecutionException ignored) {
                                    }
                                }
                                @Override public void onError(int code, String text) {
                                }
                            });
                        } catch (RuntimeException ignored) {
                        }
                        }
                    });
                }
                // The response state is captured before the hop to the UI thread. An ACCEPTED
                // state then disables submit in render.
                String finalState = GuestIdentityProtocol.text(response, "state");
                runOnUiThread(() -> {
                    if (current(began)) {
                        busy = false;
                        render(finalState);
                    }
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (current(began)) {
                        busy = false;
                        render("UNKNOWN");
                    }
                });
            } finally {
                // The client is always closed here. The shared field is cleared only if it still
                // holds this attempt's client, so a newer attempt's client is left alone.
                if (current != null) {
                    current.close();
                }
                if (client == current) {
                    client = null;
                }
            }
        });
    }

    /**
     * This prepares either the drama page or the sign-in flow on the worker, after the same owner
     * check as attempt. It then starts the activity only if the screen is still current.
     */
    private void navigate(boolean login) {
        if (busy) {
            return;
        }
        busy = true;
        long began = generation;
        render("LOADING");
        worker.execute(() -> {
            try {
                if (getIntent().hasExtra("entry_owner_sha256")) {
                    AttributionEntryWorkspace.verifyOriginalOwnerOnWorker(
                        getApplicationContext(),
                        getIntent().getStringExtra("entry_owner_sha256"),
                        () -> current(began));
                }
                // The identity runtime is closed when the block ends. A drama page is recorded
                // only for a guest who is not signed in.
                try (GuestIdentityRuntime identity = new GuestIdentityRuntime(
                    getApplicationContext(), () -> current(began))) {
                    if (!identity.isUser() && identity.hasGuest()) {
                        identity.page("DRAMA", drama, null, null);
                    }
                } catch (Exception contextUnknown) {
                    // Watching goes on without the guest context; sign-in needs it
                    if (login) {
                        throw contextUnknown;
                    }
                }
                // A link that carries an episode id, on the watch path, is handed to the restore
                // helper. That helper's failure callback renders UNKNOWN, and the return skips the
                // plain detail intent.
                if (!login && getIntent().getStringExtra("entry_episode_id") != null) {
                    AttributionEntryWorkspace.openRestoredTarget(
                        AttributionActivity.this, drama,
                        getIntent().getStringExtra("entry_episode_id"), market,
                        locale, () -> current(began), () -> {
                            if (current(began)) {
                                busy = false;
                                render("UNKNOWN");
                            }
                        });
                    return;
                }
                // Sign-in uses the intent prepared by AttributionLoginReturn with the episode id.
                // Watching opens the catalog detail page with the drama, market and locale extras
                // added below.
                Intent intent = login
                    ? AttributionLoginReturn.prepare(getApplicationContext(), drama,
                    market, locale, getIntent().getStringExtra("entry_episode_id"),
                    () -> current(began))
                    : new Intent(AttributionActivity.this,
                    LiveCatalogDetailActivity.class);
                if (!login) {
                    intent.putExtra("drama_id", drama);
                    intent.putExtra("market_code", market);
                    intent.putExtra("locale", locale);
                }
                runOnUiThread(() -> {
                    if (!current(began)) {
                        return;
                    }
                    startActivity(intent);
                    // Only watching finishes this screen. After sign-in starts, the activity
                    // stays, and busy stays set until onPause clears it.
                    if (!login) {
                        finish();
                    }
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (current(began)) {
                        busy = false;
                        render("UNKNOWN");
                    }
                });
            }
        });
    }
}
