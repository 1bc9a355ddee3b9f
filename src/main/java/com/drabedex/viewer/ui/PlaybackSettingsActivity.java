/*
 * Builds a playback settings screen entirely in code and fills it from the speed, auto-next and
 * quality preferences, which are read on a single background thread each time the screen resumes.
 * Speed and auto-next changes are written back on that same thread. Every background task captures
 * the epoch counter, and its result is posted to the main thread and dropped unless live()
 * confirms the screen is still visible and the epoch is unchanged. A new load, onStop and
 * onDestroy each advance the epoch. The busy flag disables the chips, switch and quality row, and
 * the saving flag blocks both close buttons. render() is the one place that pushes state and
 * localized text from words into the views.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.playbackworkspace.PlaybackWorkspacePreferences;
import com.drabedex.viewer.preferences.PageUiLanguage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Screen for the playback speed, auto-next and quality preferences. */
public final class PlaybackSettingsActivity extends Activity {
    /**
     * Parallel to LABELS by index: chip i shows LABELS[i] and saves SPEEDS[i]. A loaded speed
     * highlights a chip only if it equals one of these floats exactly.
     */
    private static final float[] SPEEDS = { 1f, 1.25f, 1.5f, 2f };
    private static final String[] LABELS = { "1×", "1.25×", "1.5×", "2×" };

    /**
     * One thread runs loads and saves strictly in submission order, so a save queued after a load
     * never overtakes it. It is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final TextView[] speedChoices = new TextView[SPEEDS.length];

    private Typeface regular, bold, extraBold;
    private Resources words;
    private ImageButton back;
    private TextView title, heading, autoTitle, autoNote, qualityTitle, qualityNote;
    private TextView tracksTitle, tracksNote, safetyTitle, safetyNote, status;
    private Button retry, done;
    private LinearLayout body, quality;
    private Switch auto;

    /**
     * Generation counter compared by live() and by the save tasks. It is volatile because the
     * worker thread reads it, and visible is volatile for the same reason.
     */
    private volatile long epoch;
    private volatile boolean visible;
    /**
     * Main-thread state. loaded means preferences were read at least once since the last load
     * started, busy means a load or save is in flight, and saving means a write is in flight.
     */
    private boolean loaded, busy, saving;
    /**
     * Placeholder values shown by the first render() in onCreate, before any load finishes.
     */
    private float speed = 1f;
    private boolean automatic = true;
    private String qualityValue = "auto";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ViewerUi.configureWindow(this, true);
        regular = Typeface.createFromAsset(getAssets(),
                "fonts/Manrope-Regular.ttf");
        bold = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
        extraBold = Typeface.createFromAsset(getAssets(),
                "fonts/Manrope-ExtraBold.ttf");
        words = getResources();

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setBackgroundColor(ViewerUi.CANVAS);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(8), dp(24), dp(24));
        scroll.addView(body);

        ViewerTopBar top = new ViewerTopBar(this);
        top.setTranslationX(-dp(10));
        body.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        back = top.backButton();
        title = top.titleView();

        heading = label(18, extraBold, ViewerUi.INK);
        add(body, heading, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16);
        // Lays out two chips per row. Even indexes start a new row and odd indexes join it with a
        // start margin, so the four speeds make two rows. row is assigned at i = 0 before its
        // first use.
        LinearLayout row = null;
        for (int i = 0; i < SPEEDS.length; i++) {
            if (i % 2 == 0) {
                row = new LinearLayout(this);
                row.setBaselineAligned(false);
                add(body, row, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 8);
            }
            final int index = i;
            final TextView chip = speedChoices[i] = label(15, bold,
                    ViewerUi.INK);
            chip.setGravity(Gravity.CENTER);
            chip.setText(LABELS[i]);
            chip.setMinHeight(dp(48));
            chip.setFocusable(true);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i % 2 != 0) p.setMarginStart(dp(8));
            row.addView(chip, p);
            // index is a per-iteration final copy, so each chip saves its own speed rather than
            // the loop's final value.
            chip.setOnClickListener(v -> saveSpeed(SPEEDS[index]));
        }

        LinearLayout autoCard = card();
        autoCard.setMinimumHeight(dp(68));
        add(body, autoCard, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 24);
        LinearLayout autoText = column();
        autoCard.addView(autoText,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        autoTitle = label(14, bold, 0xFF281D31);
        autoNote = label(12, regular, 0xFF756D7C);
        autoText.addView(autoTitle);
        autoText.addView(autoNote);
        auto = new Switch(this);
        auto.setShowText(false);
        auto.setMinHeight(dp(48));
        autoCard.addView(auto);
        // A click listener is used rather than a checked-change listener, so render()'s setChecked
        // calls never trigger a save. By the time onClick runs the switch has already flipped, so
        // isChecked() is the requested value.
        auto.setOnClickListener(v -> saveAuto(auto.isChecked()));

        quality = card();
        quality.setMinimumHeight(dp(68));
        add(body, quality, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16);
        LinearLayout qualityText = column();
        quality.addView(qualityText,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        qualityTitle = label(14, bold, 0xFF281D31);
        qualityNote = label(12, regular, 0xFF756D7C);
        qualityText.addView(qualityTitle);
        qualityText.addView(qualityNote);
        TextView chevron = label(22, regular, 0xFF756D7C);
        chevron.setText("›");
        chevron.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        quality.addView(chevron);
        // Quality is edited on another screen. Returning runs onResume, which reloads preferences,
        // so the note reflects the new choice.
        quality.setOnClickListener(v -> {
            if (!loaded || busy) return;
            startActivity(new Intent(this, PlaybackQualityActivity.class));
        });

        LinearLayout trackInfo = column();
        add(body, trackInfo, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16);
        tracksTitle = label(15, bold, ViewerUi.INK);
        tracksNote = label(13, regular, 0xFF756D7C);
        trackInfo.addView(tracksTitle);
        add(trackInfo, tracksNote, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 8);

        LinearLayout safety = card();
        safety.setBackground(shape(0xFFEDE7F2, 14));
        safety.setMinimumHeight(dp(78));
        safety.setGravity(Gravity.TOP);
        safety.setPadding(dp(14), dp(12), dp(16), dp(12));
        add(body, safety, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_terms_info);
        icon.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(
                dp(20), dp(20));
        iconLayout.topMargin = dp(3);
        safety.addView(icon, iconLayout);
        LinearLayout safetyText = column();
        LinearLayout.LayoutParams safeLayout = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        safeLayout.setMarginStart(dp(10));
        safety.addView(safetyText, safeLayout);
        safetyTitle = label(14, bold, 0xFF281D31);
        safetyNote = label(12, regular, 0xFF756D7C);
        safetyText.addView(safetyTitle);
        LinearLayout.LayoutParams note = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        note.topMargin = dp(4);
        safetyText.addView(safetyNote, note);

        status = label(13, regular, 0xFF9E174B);
        add(body, status, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 12);
        status.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE);
        retry = new Button(this, null, android.R.attr.borderlessButtonStyle);
        retry.setMinHeight(dp(48));
        retry.setTextColor(ViewerUi.ACTION);
        retry.setAllCaps(false);
        // Retry repeats the whole load, including the language, rather than the failed save.
        retry.setOnClickListener(v -> loadPreferences());
        add(body, retry, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 8);

        done = new Button(this);
        done.setAllCaps(false);
        done.setTextColor(Color.WHITE);
        done.setTypeface(bold);
        done.setTextSize(15);
        done.setBackground(shape(0xFFB92157, 14));
        done.setMinHeight(dp(52));
        done.setPadding(dp(16), dp(12), dp(16), dp(12));
        add(body, done, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 16);

        setContentView(scroll);
        SafePageInsets.installSystemBars(scroll);
        back.setOnClickListener(v -> requestClose());
        done.setOnClickListener(v -> requestClose());
        // First render with the placeholder values. loaded is still false, so the controls stay
        // disabled until onResume's load completes.
        render();
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private LinearLayout card() {
        LinearLayout value = new LinearLayout(this);
        value.setGravity(Gravity.CENTER_VERTICAL);
        value.setPadding(dp(16), dp(10), dp(16), dp(10));
        value.setBackground(shape(Color.WHITE, 12));
        return value;
    }

    private TextView label(int size, Typeface face, int color) {
        TextView value = new TextView(this);
        value.setTextSize(size);
        value.setTypeface(face);
        value.setTextColor(color);
        value.setIncludeFontPadding(false);
        return value;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        return value;
    }

    /**
     * Converts dp to pixels with rounding; for example, 24 dp at density 2.75 gives round(66.0) =
     * 66 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void add(LinearLayout parent, View child, int w, int h, int margin) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.topMargin = dp(margin);
        parent.addView(child, p);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must be set before loading, because live() rejects every result while visible is false.
        visible = true;
        loadPreferences();
    }

    private void loadPreferences() {
        // Pre-incrementing invalidates any load or save still queued or running, so only this
        // load's result is applied.
        final long current = ++epoch;
        loaded = false;
        busy = true;
        status.setText(words.getString(R.string.ep11_playback_preferences_loading));
        render();
        worker.execute(() -> {
            // The language is read on the worker as well, and its resources are applied together
            // with the values in one main-thread post.
            final PageUiLanguage.Choice language = PageUiLanguage.readOnWorker(this);
            final float readSpeed;
            final boolean readAuto;
            final String readQuality;
            try {
                readSpeed = PlaybackWorkspacePreferences.speed(this);
                readAuto = PlaybackWorkspacePreferences.autoNext(this);
                readQuality = PlaybackWorkspacePreferences.quality(this);
            } catch (RuntimeException changed) {
                ui.post(() -> failed(current));
                return;
            }
            ui.post(() -> {
                if (!live(current)) return;
                // words is replaced before render(), so every label switches to the loaded
                // language in the same pass.
                words = PageUiLanguage.resources(this, language);
                speed = readSpeed;
                automatic = readAuto;
                qualityValue = readQuality;
                loaded = true;
                busy = false;
                status.setText("");
                render();
            });
        });
    }

    /**
     * A result applies only while the screen is started, not finishing or destroyed, and no newer
     * load, stop or destroy has advanced the epoch.
     */
    private boolean live(long current) {
        return visible && !isFinishing() && !isDestroyed() && epoch == current;
    }

    /**
     * Clears busy and saving but leaves loaded unchanged. After a failed load the controls stay
     * disabled, while the non-empty status with busy false shows the retry button.
     */
    private void failed(long current) {
        if (!live(current)) return;
        saving = false;
        busy = false;
        status.setText(words.getString(R.string.playback_settings_failed));
        render();
    }

    /**
     * A save does not advance the epoch, so a load started later still cancels it. The request
     * number is reserved on the main thread before queuing and is passed to the write.
     */
    private void saveSpeed(float next) {
        if (!visible || busy) return;
        final long current = epoch;
        final long request = PlaybackWorkspacePreferences.reserveSpeedUpdate();
        saving = true;
        busy = true;
        status.setText("");
        render();
        worker.execute(() -> {
            boolean saved = false;
            try {
                // The worker re-checks visible and the epoch, so a save queued before onStop is
                // skipped. Short-circuiting means saveSpeed is never called in that case and the
                // result counts as a failure.
                saved = visible && epoch == current
                        && PlaybackWorkspacePreferences.saveSpeed(this, next,
                        request);
            } catch (RuntimeException changed) {
                saved = false;
            }
            final boolean result = saved;
            ui.post(() -> {
                if (!live(current)) return;
                if (result) {
                    // The selected speed moves only after the write succeeded, so a failed write
                    // leaves the old chip highlighted.
                    speed = next;
                    saving = false;
                    busy = false;
                    render();
                } else failed(current);
            });
        });
    }

    private void saveAuto(boolean next) {
        if (!visible || busy) {
            // The click already flipped the switch, so a rejected toggle resets it to the last
            // stored value.
            auto.setChecked(automatic);
            return;
        }
        final long current = epoch;
        final long request = PlaybackWorkspacePreferences.reserveAutoNextUpdate();
        saving = true;
        busy = true;
        status.setText("");
        render();
        worker.execute(() -> {
            boolean saved = false;
            try {
                saved = visible && epoch == current
                        && PlaybackWorkspacePreferences.saveAutoNext(this, next,
                        request);
            } catch (RuntimeException changed) {
                saved = false;
            }
            final boolean result = saved;
            ui.post(() -> {
                if (!live(current)) return;
                if (result) {
                    automatic = next;
                    saving = false;
                    busy = false;
                    render();
                } else failed(current);
            });
        });
    }

    private void requestClose() {
        // Both back and done go through this check, so the screen cannot close while a write is in
        // flight.
        if (saving) return;
        finish();
    }

    @Override
    public void onBackPressed() {
        requestClose();
    }

    private void render() {
        // Returns until onCreate has created the views; title is assigned before any other view
        // render() touches.
        if (title == null) return;
        // Retry shows only when idle and the status has text. While loading, the loading text is
        // present but busy hides retry, and a successful load clears the status.
        retry.setVisibility(!busy && status.length() > 0
                ? View.VISIBLE : View.GONE);
        retry.setText(words.getString(R.string.catalog_retry));
        done.setEnabled(!saving);
        back.setEnabled(!saving);
        title.setText(words.getString(R.string.playback_settings_title));
        back.setContentDescription(words.getString(R.string.settings_back));
        heading.setText(words.getString(R.string.native_playback_speed));
        done.setText(words.getString(R.string.playback_settings_done));
        for (int i = 0; i < SPEEDS.length; i++) {
            TextView chip = speedChoices[i];
            boolean selected = SPEEDS[i] == speed;
            chip.setSelected(selected);
            chip.setEnabled(loaded && !busy);
            chip.setTextColor(selected
                    ? Color.WHITE : 0xFF281D31);
            chip.setBackground(shape(selected
                    ? 0xFF24152C : Color.WHITE, 13));
        }
        autoTitle.setText(words.getString(R.string.native_playback_auto_next));
        autoNote.setText(words.getString(automatic
                ? R.string.playback_settings_auto_on
                : R.string.playback_settings_auto_off));
        auto.setChecked(automatic);
        auto.setEnabled(loaded && !busy);
        auto.setContentDescription(autoTitle.getText());
        qualityTitle.setText(words.getString(
                R.string.playback_settings_quality));
        quality.setFocusable(true);
        quality.setContentDescription(qualityTitle.getText());
        // Any value other than the three matched here, including the initial "auto", shows the
        // generic quality note.
        int qualityMessage = R.string.playback_settings_quality_note;
        if ("high".equals(qualityValue)) {
            qualityMessage = R.string.quality_high;
        } else if ("medium".equals(
                qualityValue)) {
            qualityMessage = R.string.quality_medium;
        } else if ("data_saver".equals(
                qualityValue)) {
            qualityMessage = R.string.quality_saver;
        }
        qualityNote.setText(words.getString(qualityMessage));
        quality.setEnabled(loaded && !busy);
        tracksTitle.setText(words.getString(R.string.playback_settings_tracks));
        tracksNote.setText(words.getString(R.string.playback_settings_tracks_note));
        safetyTitle.setText(words.getString(R.string.playback_settings_safety));
        safetyNote.setText(words.getString(R.string.playback_settings_safety_note));
    }

    @Override
    protected void onStop() {
        // Advancing the epoch makes any load or save that returns after stopping be discarded.
        // Clearing saving lets the screen close even though that write's outcome is never applied
        // here.
        visible = false;
        epoch++;
        saving = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        visible = false;
        epoch++;
        // shutdownNow drops queued tasks and interrupts the running one. The epoch advanced just
        // before also stops any post that is still delivered.
        worker.shutdownNow();
        super.onDestroy();
    }
}
