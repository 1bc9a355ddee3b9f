/*
 * Runs a security hub screen with a menu of three entries and a form that enrolls a time-based
 * one-time-password authenticator in two steps. The form sends email and password through
 * SecurityCenterTotpClient.begin on one background thread, turns the returned secret into an
 * otpauth URI and a QR bitmap, then sends a six-digit code through confirm; each result comes back
 * through runOnUiThread. Every callback compares the SessionPairChanges revision captured in
 * onCreate with the current one and checks the closed flag, so work that finishes after a session
 * change or after destruction is dropped. The QR can be copied as text or written to a user-chosen
 * PNG through the system document picker. A launch extra can open the form directly, and leaving
 * the form then finishes the activity.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.drabedex.viewer.R;
import com.drabedex.viewer.security.SecurityCenterTotpClient;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.sessionworkspace.SessionWorkspaceActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Dedicated Android Security Center using QR Authenticator enrollment. */
public final class SecurityCenterActivity extends Activity {
    /**
     * Request code passed to startActivityForResult in saveQr; onActivityResult ignores any other
     * code.
     */
    private static final int EXPORT_QR = 8124;
    /**
     * One thread runs the network calls, QR rendering and PNG writes in submission order;
     * onDestroy stops it with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SecurityCenterTotpClient client;
    private EditText email, password, code;
    private TextView status, secret;
    private Button back, begin, confirm, done, pageBack;
    private Button authenticatorEntry, deviceApproval, sessionEntry;
    private LinearLayout menu, form;
    private TextView qrInstructions;
    private TextView menuStatus;
    private LinearLayout qrActions;
    private Button copySecret, saveQr, later;
    private Bitmap requestedExport;
    private ImageView qr;
    private Bitmap qrBitmap;
    private TextView heading, intro;
    /**
     * Result of a successful begin. Non-null means step two (code entry) is active, and confirm
     * reads its token. It is cleared on reset, on success, on a session change and on destroy.
     */
    private SecurityCenterTotpClient.Setup setup;
    /**
     * Session-pair revision read once at creation. Any later mismatch with
     * SessionPairChanges.revision() marks every pending result and click as stale.
     */
    private long revision;
    /**
     * Resources used for every visible string, possibly localized to the launch extra's language
     * rather than the device locale.
     */
    private Resources words;
    /**
     * True while a begin or confirm request is in flight; showForm and onBackPressed do nothing
     * while it is set.
     */
    private boolean working;

    /**
     * Registration returned by SessionPairChanges.observe; onDestroy closes it so the callback
     * stops firing.
     */
    private AutoCloseable sessionChanges;

    /**
     * Holds the otpauth URI of the QR currently shown; clearQr empties it.
     */
    private String setupUri = "";

    @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            // Optional language tag extra. When the helper accepts it, a copy of the configuration
            // with that single locale yields a separate Resources, and the activity's own
            // configuration is left unchanged.
            String language = getIntent().getStringExtra("interface_language");
            if (com.drabedex.viewer.preferences.UiLanguageDraft.supported(language)) {
                android.content.res.Configuration configuration = new android.content.res.Configuration(getResources().getConfiguration());
                configuration.setLocales(new android.os.LocaleList(java.util.Locale.forLanguageTag(language)));
                words = createConfigurationContext(configuration).getResources();
            } else words = getResources();
            // FLAG_SECURE keeps this window out of screenshots, recents thumbnails and non-secure
            // displays, because the secret and QR are shown here.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            revision = SessionPairChanges.revision();
            client = new SecurityCenterTotpClient(this);
            float density = getResources().getDisplayMetrics().density;
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            // Padding is 24dp converted to pixels; at density 2.0 that is 48 px on each side.
            int s = Math.round(24 * density); root.setPadding(s,s,s,s); root.setBackgroundColor(0xFFF7F6FA);
            // The top back button returns from the form to the menu unless the launch came from
            // the registration prompt, in which case it finishes. It is also reached through the
            // back alias below, so busy() locks it during requests.
            pageBack = new Button(this); pageBack.setText(words.getString(R.string.security_back)); styleBack(pageBack); pageBack.setOnClickListener(v -> {
                if (form != null && form.getVisibility() == android.view.View.VISIBLE && !getIntent().getBooleanExtra("registration_setup_prompt", false)) showForm(false); else finish(); });
            root.addView(pageBack);
            heading = new TextView(this); heading.setText(words.getString(R.string.security_center_title)); heading.setTextColor(0xFF281D31); heading.setTextSize(24); heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD); addSpaced(root, heading, 12);
            menu = new LinearLayout(this); menu.setOrientation(LinearLayout.VERTICAL); addSpaced(root, menu, 20);
            form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setVisibility(android.view.View.GONE); addSpaced(root, form, 20);
            authenticatorEntry = new Button(this); authenticatorEntry.setText(words.getString(R.string.security_totp_begin));
            addEntry(menu, authenticatorEntry, R.string.security_totp_intro);
            deviceApproval = new Button(this); deviceApproval.setText(words.getString(R.string.native_approval_title));
            addEntry(menu, deviceApproval, R.string.security_device_approval_note);
            sessionEntry = new Button(this); sessionEntry.setText(words.getString(R.string.sw_title));
            // Passing 0 as the hint makes addEntry skip the caption for the workspace entry.
            addEntry(menu, sessionEntry, 0);
            menuStatus = new TextView(this); menuStatus.setTextColor(0xFF756D7C);
            menuStatus.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
            menuStatus.setVisibility(android.view.View.GONE); addSpaced(menu, menuStatus, 16);
            // Entry clicks are ignored once the activity is closed or the session revision has
            // moved on; the other two entries also refuse while the activity is finishing or
            // destroyed.
            authenticatorEntry.setOnClickListener(v -> {
                if (!closed && revision == SessionPairChanges.revision()) showForm(true);
            });
            deviceApproval.setOnClickListener(v -> {
                if (closed || revision != SessionPairChanges.revision() || isFinishing() || isDestroyed()) return;
                startActivity(new Intent(this, NativeDeviceApprovalActivity.class));
            });
            sessionEntry.setOnClickListener(v -> {
                if (closed || revision != SessionPairChanges.revision() || isFinishing() || isDestroyed()) return;
                SessionWorkspaceActivity.open(this);
            });
            // back aliases pageBack, so busy() disables the page's back button while a request
            // runs.
            back = pageBack;
            intro = new TextView(this); intro.setText(words.getString(R.string.security_totp_intro)); intro.setTextSize(15); intro.setTextColor(0xFF756D7C); addSpaced(form, intro, 12);
        email = field(R.string.security_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); addSpaced(form, email, 20);
        password = field(R.string.security_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); addSpaced(form, password, 12);
        begin = new Button(this); begin.setText(words.getString(R.string.security_totp_begin)); styleAction(begin); addSpaced(form, begin, 20);
        // The secret text stays selectable, so it can be copied by hand as well as through
        // copySecret.
        secret = new TextView(this); secret.setTextIsSelectable(true); secret.setTextSize(16); secret.setTextColor(0xFF281D31); secret.setVisibility(android.view.View.GONE); addSpaced(form, secret, 20);
        qrInstructions = new TextView(this); qrInstructions.setText(words.getString(R.string.security_totp_qr_note)); qrInstructions.setTextSize(13); qrInstructions.setTextColor(0xFF756D7C); qrInstructions.setVisibility(android.view.View.GONE); addSpaced(form, qrInstructions, 12);
        qr = new ImageView(this); qr.setAdjustViewBounds(true); qr.setScaleType(ImageView.ScaleType.CENTER_INSIDE); qr.setBackgroundColor(0xFFFFFFFF); qr.setPadding(dp(16), dp(16), dp(16), dp(16)); qr.setVisibility(android.view.View.GONE); addSpaced(form, qr, 12);
        qrActions = new LinearLayout(this); qrActions.setOrientation(LinearLayout.HORIZONTAL); qrActions.setGravity(Gravity.CENTER); qrActions.setVisibility(android.view.View.GONE); addSpaced(form, qrActions, 12);
        copySecret = new Button(this); copySecret.setText(words.getString(R.string.security_totp_copy)); copySecret.setAllCaps(false); qrActions.addView(copySecret, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        saveQr = new Button(this); saveQr.setText(words.getString(R.string.security_totp_save_qr)); saveQr.setAllCaps(false); qrActions.addView(saveQr, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The code field stays hidden until begin succeeds; confirm accepts exactly six digits.
        code = field(R.string.security_totp_code, InputType.TYPE_CLASS_NUMBER); code.setVisibility(android.view.View.GONE); addSpaced(form, code, 16);
        confirm = new Button(this); confirm.setText(words.getString(R.string.security_totp_confirm)); styleAction(confirm); confirm.setVisibility(android.view.View.GONE); addSpaced(form, confirm, 20);
        status = new TextView(this); status.setGravity(Gravity.START); status.setTextColor(0xFF756D7C); status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE); addSpaced(form, status, 16);
        later = new Button(this); later.setText(words.getString(R.string.security_totp_later)); later.setAllCaps(false); later.setVisibility(android.view.View.GONE); addSpaced(form, later, 12);
        done = new Button(this); done.setText(words.getString(R.string.security_done)); styleAction(done); done.setVisibility(android.view.View.GONE); addSpaced(form, done, 20);
        // done and later both go through leaveSetup, which finishes or returns to the menu
        // depending on the launch extra.
        done.setOnClickListener(v -> leaveSetup());
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(root); setContentView(scroll);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        SafePageInsets.install(scroll);
        begin.setOnClickListener(v -> begin()); confirm.setOnClickListener(v -> confirm());
        copySecret.setOnClickListener(v -> copySetup());
        saveQr.setOnClickListener(v -> saveQr());
        later.setOnClickListener(v -> leaveSetup());
        // A session-pair change is handled on the UI thread. It drops the setup, wipes the
        // password, code, secret and QR, clears working, and disables begin and all three entries.
        // Because revision is never re-read, they stay disabled for the rest of this activity's
        // life, even after showForm calls busy(false).
        sessionChanges = SessionPairChanges.observe(() -> runOnUiThread(() -> {
            if (closed) return;
            setup = null;
            password.setText(""); code.setText(""); secret.setText(""); clearQr();
            secret.setVisibility(android.view.View.GONE); code.setVisibility(android.view.View.GONE);
            confirm.setVisibility(android.view.View.GONE); working = false; back.setEnabled(true);
            begin.setEnabled(false); deviceApproval.setEnabled(false);
            authenticatorEntry.setEnabled(false); sessionEntry.setEnabled(false);
            status.setText(words.getString(R.string.security_session_changed));
            menuStatus.setText(words.getString(R.string.security_session_changed));
            menuStatus.setVisibility(android.view.View.VISIBLE);
        }));
        // The registration flow opens straight into the form; back, later and done then finish the
        // activity instead of showing the menu.
        if (getIntent().getBooleanExtra("registration_setup_prompt", false)) showForm(true);
    }

    /**
     * Resets the form to its first step (email, password, begin) and switches between menu and
     * form; the heading follows the mode. It returns early while a request is running, so a result
     * never lands on a form that was just reset.
     */
    private void showForm(boolean visible) {
        if (working) return;
        setup = null; email.setText(""); password.setText(""); code.setText(""); secret.setText(""); clearQr();
        email.setVisibility(android.view.View.VISIBLE); password.setVisibility(android.view.View.VISIBLE);
        begin.setVisibility(android.view.View.VISIBLE); secret.setVisibility(android.view.View.GONE);
        qrInstructions.setVisibility(android.view.View.GONE); qrActions.setVisibility(android.view.View.GONE);
        code.setVisibility(android.view.View.GONE); confirm.setVisibility(android.view.View.GONE);
        intro.setVisibility(android.view.View.VISIBLE);
        done.setVisibility(android.view.View.GONE); later.setVisibility(android.view.View.GONE);
        // busy(false) re-enables the inputs, and email becomes editable again because setup was
        // just cleared.
        status.setText(""); busy(false);
        heading.setText(words.getString(visible ? R.string.security_totp_begin
            : R.string.security_center_title));
        menu.setVisibility(visible ? android.view.View.GONE : android.view.View.VISIBLE);
        form.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    private void leaveSetup() {
        if (getIntent().getBooleanExtra("registration_setup_prompt", false)) finish();
        else showForm(false);
    }

    /**
     * Hardware back is swallowed while a request is running; otherwise it behaves like the top
     * back button.
     */
    @Override public void onBackPressed() {
        if (working) return;
        if (form != null && form.getVisibility() == android.view.View.VISIBLE
            && !getIntent().getBooleanExtra("registration_setup_prompt", false)) showForm(false);
        else super.onBackPressed();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(16) is 44 and dp(240) is 660.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    private GradientDrawable rounded(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(radius)); return drawable;
    }
    /**
     * Adds a view at full width with a top margin given in dp.
     */
    private void addSpaced(LinearLayout parent, android.view.View view, int top) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(top); parent.addView(view, layout);
    }
    private void styleBack(Button button) {
        button.setAllCaps(false); button.setTextColor(0xFF281D31); button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        button.setElevation(0f); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); button.setPadding(0, 0, 0, 0); button.setMinimumHeight(dp(48));
    }
    private void styleAction(Button button) {
        button.setAllCaps(false); button.setTextColor(0xFFFFFFFF); button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setBackground(rounded(0xFFB92157, 14));
        button.setElevation(0f); button.setMinimumHeight(dp(52));
    }
    /**
     * Wraps a menu button in a white rounded panel with an optional caption. When hint is
     * non-zero, the caption is hidden from accessibility and folded into the button's content
     * description, so screen readers announce "title. caption" once. A tap on the panel reaches
     * the button only while the button is enabled, so a disabled entry does nothing from either
     * target. The first panel in a parent gets no top margin; later ones get 12dp.
     */
    private void addEntry(LinearLayout parent, Button button, int hint) {
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(16), dp(12), dp(16), dp(16)); panel.setBackground(rounded(0xFFFFFFFF, 12));
        button.setAllCaps(false); button.setTextColor(0xFF281D31); button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        button.setElevation(0f); button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); button.setPadding(0, 0, 0, 0); button.setMinimumHeight(dp(48));
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_me_chevron, 0);
        panel.addView(button, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (hint != 0) {
            TextView caption = new TextView(this); caption.setText(words.getString(hint));
            caption.setTextColor(0xFF756D7C); caption.setTextSize(13);
            caption.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO); panel.addView(caption);
            button.setContentDescription(button.getText() + ". " + caption.getText());
        }
        panel.setOnClickListener(v -> { if (button.isEnabled()) button.performClick(); });
        addSpaced(parent, panel, parent.getChildCount() == 0 ? 0 : 12);
    }

    /**
     * setSaveEnabled(false) keeps typed text out of saved instance state, so the password and code
     * are not restored after the activity is recreated.
     */
    private EditText field(int hint, int type) {
        EditText view = new EditText(this); view.setHint(words.getString(hint)); view.setInputType(type); view.setSingleLine(true);
        view.setSaveEnabled(false); view.setTextColor(0xFF281D31); view.setHintTextColor(0xFF756D7C); view.setPadding(dp(16), dp(12), dp(16), dp(12));
        view.setMinimumHeight(dp(52)); view.setBackground(rounded(0xFFFFFFFF, 12));
        return view;
    }

    /**
     * Sets working and enables controls only when idle, not closed and still on the captured
     * revision. Email also needs setup to be null, so the address cannot change between begin and
     * confirm, which sends it again.
     */
    private void busy(boolean value) {
        working = value; back.setEnabled(!value); begin.setEnabled(!value && !closed && revision == SessionPairChanges.revision());
        confirm.setEnabled(!value && !closed && revision == SessionPairChanges.revision());
        code.setEnabled(!value && !closed && revision == SessionPairChanges.revision());
        password.setEnabled(!value && !closed && revision == SessionPairChanges.revision());
        email.setEnabled(!value && setup == null && !closed && revision == SessionPairChanges.revision());
    }

    /**
     * Step one checks that the trimmed email and the untrimmed password are non-empty. On the
     * worker it then calls client.begin, builds the setup URI and renders the QR. The UI step
     * shows the secret, QR, code field and buttons, and hides the credential inputs.
     */
    private void begin() {
        String address = email.getText().toString().trim();
        String value = password.getText().toString();
        if (address.isEmpty() || value.isEmpty()) {
            status.setText(words.getString(R.string.security_fill_credentials)); return;
        }
        busy(true); status.setText(words.getString(R.string.security_working));
        worker.execute(() -> {
            try {
                SecurityCenterTotpClient.Setup result = client.begin(address, value);
                String uri = setupUri(address, result.secret);
                Bitmap image = qrBitmap(uri);
                runOnUiThread(() -> {
                    // A result that arrives after destroy or after a session change recycles its
                    // bitmap and is discarded.
                    if (closed || revision != SessionPairChanges.revision()) {
                        if (image != null) image.recycle(); return;
                    }
                    setup = result; setupUri = uri; qrBitmap = image;
                    secret.setText(words.getString(R.string.security_totp_secret, result.secret));
                    secret.setVisibility(android.view.View.VISIBLE);
                    qrInstructions.setVisibility(android.view.View.VISIBLE);
                    // A null image hides both the QR view and its copy/save row, while the secret
                    // text stays visible.
                    qr.setImageBitmap(image); qr.setVisibility(image == null ? android.view.View.GONE : android.view.View.VISIBLE);
                    qrActions.setVisibility(image == null ? android.view.View.GONE : android.view.View.VISIBLE);
                    code.setVisibility(android.view.View.VISIBLE); confirm.setVisibility(android.view.View.VISIBLE);
                    later.setVisibility(android.view.View.VISIBLE);
                    email.setVisibility(android.view.View.GONE); password.setVisibility(android.view.View.GONE);
                    begin.setVisibility(android.view.View.GONE); status.setText(words.getString(R.string.security_totp_enter_code));
                    busy(false); code.requestFocus();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (closed || revision != SessionPairChanges.revision()) return;
                    status.setText(words.getString(R.string.security_totp_unavailable)); busy(false);
                });
            }
        });
    }

    /**
     * Step two needs an active setup, the password still held in its hidden field, and exactly six
     * digits after trimming: " 123456 " passes, while "12345" or "12a456" fails. The worker sends
     * email, password, the setup token and the code; on success every field and the QR are cleared
     * and done is shown.
     */
    private void confirm() {
        SecurityCenterTotpClient.Setup current = setup;
        String address = email.getText().toString().trim(); String value = password.getText().toString();
        String digits = code.getText().toString().trim();
        if (current == null || value.isEmpty() || !digits.matches("[0-9]{6}")) {
            status.setText(words.getString(R.string.security_totp_enter_code)); return;
        }
        busy(true); status.setText(words.getString(R.string.security_working));
        worker.execute(() -> {
            try {
                client.confirm(address, value, current.token, digits);
                runOnUiThread(() -> {
                    if (closed || revision != SessionPairChanges.revision()) return;
                    // Credentials and the QR are wiped before done appears, leaving only the
                    // status message.
                    setup = null; email.setText(""); password.setText(""); code.setText(""); secret.setText(""); clearQr();
                    secret.setVisibility(android.view.View.GONE); qrInstructions.setVisibility(android.view.View.GONE);
                    qrActions.setVisibility(android.view.View.GONE);
                    code.setVisibility(android.view.View.GONE); confirm.setVisibility(android.view.View.GONE); later.setVisibility(android.view.View.GONE);
                    intro.setVisibility(android.view.View.GONE);
                    status.setText(words.getString(R.string.security_totp_done)); busy(false);
                    done.setVisibility(android.view.View.VISIBLE); done.requestFocus();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (closed || revision != SessionPairChanges.revision()) return;
                    status.setText(words.getString(R.string.security_totp_unavailable)); busy(false);
                });
            }
        });
    }

    /**
     * Encodes the URI as a QR matrix requested at dp(240) square with a one-module quiet zone. It
     * then copies the matrix into an ARGB bitmap pixel by pixel, black for set modules and white
     * for the rest. Encoding failures propagate to begin's catch.
     */
    private Bitmap qrBitmap(String value) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new MultiFormatWriter().encode(value, BarcodeFormat.QR_CODE, dp(240), dp(240), hints);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++) for (int y = 0; y < matrix.getHeight(); y++)
            bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        return bitmap;
    }

    private String setupUri(String address, String secret) {
        return "otpauth://totp/DramaAI:" + Uri.encode(address) + "?secret=" + secret
            + "&issuer=DramaAI&algorithm=SHA1&digits=6&period=30";
    }

    /**
     * Copies the raw secret, not the URI, and does nothing when there is no active setup.
     */
    private void copySetup() {
        String value = setup == null ? "" : setup.secret;
        if (value.isEmpty()) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("Authenticator setup key", value));
            Toast.makeText(this, words.getString(R.string.security_totp_copied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the system create-document picker for a PNG. requestedExport records which bitmap was
     * requested and blocks a second picker while one is open. If no picker app exists, it is reset
     * and a failure toast is shown.
     */
    private void saveQr() {
        if (requestedExport != null || qrBitmap == null || closed || revision != SessionPairChanges.revision()) return;
        requestedExport = qrBitmap;
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("image/png")
            .putExtra(Intent.EXTRA_TITLE, "drabedex-authenticator.png");
        try { startActivityForResult(request, EXPORT_QR); }
        catch (ActivityNotFoundException unavailable) { requestedExport = null; showExportResult(false); }
    }

    /**
     * Handles the picker result. The bitmap is used only if it is still the one on screen (a reset
     * in between replaces or clears qrBitmap), the activity is open, the revision is unchanged and
     * the destination uses the content scheme.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != EXPORT_QR) return;
        Bitmap image = requestedExport;
        requestedExport = null;
        if (result != RESULT_OK || image == null || image != qrBitmap || closed
            || revision != SessionPairChanges.revision() || isFinishing()) return;
        Uri destination = data == null ? null : data.getData();
        if (destination == null || !"content".equals(destination.getScheme())) { showExportResult(false); return; }
        // The write runs on the worker, and mode "wt" truncates any existing content. A null
        // stream or a failed compress becomes an IOException, so every failure leaves saved false.
        // The early return inside the try skips the toast entirely.
        worker.execute(() -> {
            boolean saved = false;
            try { if (closed || revision != SessionPairChanges.revision()) return;
                try (OutputStream output =
                getContentResolver().openOutputStream(destination, "wt")) {
                    if (output == null || !image.compress(Bitmap.CompressFormat.PNG, 100, output))
                        throw new IOException("PNG export failed"); saved = true; } } catch (IOException | RuntimeException failed) { saved = false; }
            boolean ok = saved;
            runOnUiThread(() -> {
                // The outcome toast appears only if the same QR is still displayed.
                if (!closed && !isFinishing() && revision == SessionPairChanges.revision() && qrBitmap == image)
                    showExportResult(ok); });
        });
    }

    private void showExportResult(boolean saved) {
        Toast.makeText(this, words.getString(saved ? R.string.security_totp_saved
            : R.string.security_totp_save_unavailable), Toast.LENGTH_SHORT).show();
    }

    /**
     * Drops the export request, bitmap and URI references and empties the image view; the null
     * check covers the case where the view was never created.
     */
    private void clearQr() {
        requestedExport = null; qrBitmap = null; setupUri = "";
        if (qr != null) qr.setImageDrawable(null);
    }

    /**
     * Declared volatile because worker threads read it; onDestroy sets it first so every later
     * callback returns early.
     */
    private volatile boolean closed;

    /**
     * Sets closed before clearing state, so queued UI callbacks return early. It then unregisters
     * the observer, ignoring any close error, and interrupts worker tasks with shutdownNow.
     */
    @Override protected void onDestroy() {
        closed = true; setup = null; clearQr();
        if (password != null) password.setText(""); if (secret != null) secret.setText("");
        if (sessionChanges != null) try { sessionChanges.close(); } catch (Exception ignored) { }
        worker.shutdownNow();
        super.onDestroy();
    }
}
