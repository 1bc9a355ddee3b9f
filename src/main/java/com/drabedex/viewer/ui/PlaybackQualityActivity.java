/*
 * Shows four playback quality cards, loads the saved quality and UI language on one background
 * thread, and writes a tapped choice back through PlaybackWorkspacePreferences. Worker results are
 * posted to the main thread and applied only while live() holds, so a result from a stopped
 * activity or an older request is dropped. The epoch counter marks requests: loadPreferences,
 * onStop and onDestroy each increase it, and a result is applied only if the epoch is still the
 * one its request recorded. The busy, saving and loaded flags decide which actions are allowed.
 * render() rebuilds every text and enabled state from those fields.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.res.Resources;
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.playbackworkspace.PlaybackWorkspacePreferences;
import com.drabedex.viewer.preferences.PageUiLanguage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlaybackQualityActivity extends Activity {
  /**
   * VALUES, TITLES and NOTES are parallel by index, and the four-element view arrays below must
   * match VALUES.length.
   */
  private static final String[] VALUES = {"auto", "data_saver", "medium", "high"};
  private static final int[] TITLES = {R.string.quality_auto, R.string.quality_saver, R.string.quality_medium, R.string.quality_high};
  private static final int[] NOTES = {R.string.quality_auto_note, R.string.quality_saver_note, R.string.quality_medium_note, R.string.quality_high_note};
  /**
   * A single thread runs loads and saves one at a time, in the order they were submitted.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final LinearLayout[] cards = new LinearLayout[4];
  private final TextView[] titles = new TextView[4];
  private final TextView[] notes = new TextView[4];
  private final TextView[] checks = new TextView[4];
  private Typeface regular;
  private Typeface bold;
  /**
   * Volatile because the save task reads it on the worker thread.
   */
  private volatile boolean visible;
  private boolean busy;
  private boolean saving;
  private boolean loaded;
  private String selected = "auto";
  /**
   * Starts as the app resources and is replaced by the resources for the chosen language once a
   * load succeeds.
   */
  private Resources words;
  private volatile long epoch;
  private ImageButton back;
  private TextView title;
  private TextView footer;
  private TextView status;
  private Button retry;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    ViewerUi.configureWindow(this, true);
    regular = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf");
    bold = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
    words = getResources();
    ScrollView root = new ScrollView(this); root.setFillViewport(true); root.setBackgroundColor(ViewerUi.CANVAS);
    LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); int pad = dp(24);
    body.setPadding(pad, dp(8), pad, pad); root.addView(body);
    ViewerTopBar header = new ViewerTopBar(this);
    header.setTranslationX(-dp(10));
    body.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    back = header.backButton();
    back.setOnClickListener(view -> requestClose());
    title = header.titleView();
    for (int index = 0; index < VALUES.length; index++) {
      final int option = index;
      LinearLayout card = new LinearLayout(this); cards[index] = card; card.setGravity(Gravity.CENTER_VERTICAL);
      card.setPadding(dp(16), dp(10), dp(16), dp(10)); card.setMinimumHeight(dp(68)); card.setBackground(shape(-1, 16));
      // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(16); body.addView(card, params);
      LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
      titles[index] = label(14, bold, -14148303); notes[index] = label(12, regular, -9081476);
      text.addView(titles[index]); text.addView(notes[index]); checks[index] = label(20, bold, -4644521);
      // The mark is hidden from accessibility because the card's content description already says
      // whether it is selected.
      checks[index].setGravity(Gravity.CENTER); checks[index].setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      card.addView(checks[index], new LinearLayout.LayoutParams(dp(22), dp(32))); card.setFocusable(true);
      card.setOnClickListener(view -> save(VALUES[option]));
    }
    footer = label(12, regular, -9081476); LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(-1, -2);
    footerParams.topMargin = dp(24); body.addView(footer, footerParams);
    status = label(13, regular, -6416565); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2); statusParams.topMargin = dp(12);
    body.addView(status, statusParams);
    retry = new Button(this, null, android.R.attr.borderlessButtonStyle); retry.setMinHeight(dp(48));
    retry.setTextColor(ViewerUi.ACTION); retry.setAllCaps(false); retry.setOnClickListener(view -> loadPreferences());
    body.addView(retry, new LinearLayout.LayoutParams(-1, -2)); setContentView(root);
    // The first render runs while loaded is false, so the cards stay disabled until onResume's
    // load finishes.
    SafePageInsets.installSystemBars(root); render();
  }
  /**
   * For example, 24dp at density 2.75 rounds to 66px.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private TextView label(int size, Typeface face, int color) { TextView view = new TextView(this); view.setTextSize(size); view.setTypeface(face); view.setTextColor(color); view.setIncludeFontPadding(false); return view; }
  private GradientDrawable shape(int color, int radius) { GradientDrawable value = new GradientDrawable(); value.setColor(color); value.setCornerRadius(dp(radius)); return value; }
  /**
   * The app reloads on every resume, and the new epoch drops any result still pending from before
   * the stop.
   */
  @Override protected void onResume() { super.onResume(); visible = true; loadPreferences(); }

  private void loadPreferences() {
    // Increasing the epoch cancels any pending load or save.
    long requestEpoch = ++epoch;
    loaded = false;
    busy = true;
    status.setText(words.getString(R.string.ep11_playback_preferences_loading));
    render();
    worker.execute(() -> {
      try {
        PageUiLanguage.Choice language = PageUiLanguage.readOnWorker(this);
        String current = PlaybackWorkspacePreferences.quality(this);
        ui.post(() -> {
          // The result is dropped if the activity is hidden, finishing or destroyed, or if a newer
          // load or a stop happened after this request.
          if (!live(requestEpoch)) return;
          words = PageUiLanguage.resources(this, language);
          selected = current;
          loaded = true;
          busy = false;
          saving = false;
          status.setText("");
          render();
        });
      } catch (RuntimeException ignored) {
        ui.post(() -> failed(requestEpoch));
      }
    });
  }

  private boolean live(long requestEpoch) { return visible && !isFinishing() && !isDestroyed() && epoch == requestEpoch; }

  private void save(String value) {
    // Taps are ignored while hidden, busy, before the first load, or when they pick the value
    // already selected.
    if (!visible || busy || !loaded || selected.equals(value)) return;
    // The save keeps the current epoch instead of increasing it, so a later reload or onStop makes
    // this save stale.
    long requestEpoch = epoch;
    // The reservation is taken on the main thread when the user taps and is passed to saveQuality
    // on the worker.
    long reservation = PlaybackWorkspacePreferences.reserveQualityUpdate();
    busy = true;
    saving = true;
    status.setText("");
    render();
    worker.execute(() -> {
      boolean saved;
      // The worker checks visibility and the epoch again before writing, so a save queued before
      // onStop is not written. A thrown exception counts as a failed save.
      try { saved = visible && epoch == requestEpoch && PlaybackWorkspacePreferences.saveQuality(this, value, reservation); }
      catch (RuntimeException ignored) { saved = false; }
      boolean ok = saved;
      ui.post(() -> {
        if (!live(requestEpoch)) return;
        // On failure, selected keeps its old value and the error text is shown.
        if (!ok) failed(requestEpoch);
        else {
          selected = value;
          busy = false;
          saving = false;
          render();
        }
      });
    });
  }

  private void failed(long requestEpoch) {
    if (!live(requestEpoch)) return;
    busy = false;
    saving = false;
    status.setText(words.getString(R.string.playback_settings_failed));
    render();
  }

  private void render() {
    if (title == null) return;
    // Retry appears only when the screen is idle and status has text. In practice that is the
    // error message, because the loading text is set while busy and success clears it.
    boolean showRetry = !busy && status.length() > 0;
    retry.setVisibility(showRetry ? View.VISIBLE : View.GONE);
    retry.setText(words.getString(R.string.catalog_retry));
    // The back button is disabled during a save, and requestClose also refuses to close then.
    title.setText(words.getString(R.string.playback_settings_quality)); back.setContentDescription(words.getString(R.string.settings_back)); back.setEnabled(!saving); footer.setText(words.getString(R.string.quality_availability));
    for (int index = 0; index < VALUES.length; index++) {
      boolean active = VALUES[index].equals(selected);
      titles[index].setText(words.getString(TITLES[index])); notes[index].setText(words.getString(NOTES[index])); checks[index].setText(active ? "✓" : "›");
      cards[index].setSelected(active); cards[index].setEnabled(loaded && !busy);
      // For example, the active card reads as title, note and then the selected word, joined by
      // commas.
      cards[index].setContentDescription(words.getString(TITLES[index]) + ", " + words.getString(NOTES[index]) + (active ? ", " + words.getString(R.string.quality_selected) : ""));
    }
  }
  private void requestClose() { if (!saving) finish(); }
  @Override public void onBackPressed() { requestClose(); }
  /**
   * Raising the epoch drops callbacks still in flight. Clearing saving re-enables closing; busy
   * stays set until the load in onResume resets it.
   */
  @Override protected void onStop() { visible = false; epoch++; saving = false; super.onStop(); }
  /**
   * shutdownNow interrupts the worker task, and the raised epoch makes any result it already
   * posted be ignored.
   */
  @Override protected void onDestroy() { visible = false; epoch++; worker.shutdownNow(); super.onDestroy(); }
}
