/*
 * Runs a screen where the user reports a drama, and optionally one episode and one playback
 * session, then follows the report's state. onCreate checks the intent extras and builds the form.
 * Each onResume starts a new cycle from client.activate and prepares the client on the single
 * worker thread. Submit, recover and new-report actions follow the same pattern: set busy, disable
 * the buttons, capture the cycle, call the client on the worker, then post the result to publish,
 * which drops results from stale cycles. Stopping, finishing and session-pair changes stop the
 * client and wipe the entered text through hidePrivate.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.attributionentryworkspace.UiObservations;
import com.drabedex.viewer.contentinvestigation.ContentInvestigationOutcomeClient;
import com.drabedex.viewer.contentinvestigation.ContentInvestigationOutcomePresenter;
import com.drabedex.viewer.data.ContentReportLocalStore;
import com.drabedex.viewer.data.OwnerContentReportClient;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ContentReportActivity extends Activity {
  /**
   * Intent extra keys: open writes them and onCreate reads them back.
   */
  public static final String DRAMA = "drama_id", EPISODE = "episode_id", PLAYBACK = "playback_session_id";
  /**
   * Reason codes sent to the client. selectedReason indexes both this array and reasonWords, so
   * the two must stay in the same order; publish maps a pending code back with indexOf, which
   * gives -1 for an unknown code.
   */
  private static final String[] REASONS = {
      "COPYRIGHT", "ILLEGAL_HARMFUL", "SEXUAL_VIOLENCE", "FRAUD_MISLEADING", "OTHER"};
  private static final int INK = 0xff281d31, MUTED = 0xff756d7c, STROKE = 0xffe5dfe9,
      PRIMARY = 0xffb92157;
  /**
   * Every client call, and the outcome presenter's work, runs on this one thread in the order
   * submitted; onDestroy shuts it down.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler ui = new Handler(Looper.getMainLooper());
  private OwnerContentReportClient client;
  private AutoCloseable observation;
  private ContentInvestigationOutcomePresenter publicOutcome;
  private Resources words;
  /**
   * requestKey is set only in publish, either to the pending input's key or to a fresh
   * OwnerContentReportClient.newKey(), and goes into each new Input that submit builds.
   */
  private String drama, episode, playback, displayTitle, displayEpisode, requestKey;
  /**
   * visible is true from onResume until onStop or finish; busy is true while a worker call is
   * outstanding; editable mirrors the edit flag last passed to enable.
   */
  private boolean visible, busy, editable;
  /**
   * Value returned by client.activate on the latest resume. Async callbacks capture it and ignore
   * their result once it has changed.
   */
  private long cycle;
  /**
   * -1 means no reason has been chosen; otherwise it is an index into REASONS.
   */
  private int selectedReason = -1;
  /**
   * Last result passed through publish. It is cleared on stop, on cancellation and on a session
   * change, and recover and newReport require it.
   */
  private OwnerContentReportClient.Result shown;
  private Button reason, submit, query, newReport;
  private TextView status, caseText;
  private EditText note;
  private AlertDialog reasonDialog;

  public static void open(Activity from, String drama, String episode, String playback) {
    open(from, drama, episode, playback, "", "");
  }

  public static void open(Activity from, String drama, String episode,
      String playback, String dramaTitle, String episodeTitle) {
    // A missing activity or invalid drama id starts nothing. A null episode or playback becomes
    // "", and the titles pass through label.
    if (from == null || !isValidId(drama)) return;
    from.startActivity(new Intent(from, ContentReportActivity.class)
        .putExtra(DRAMA, drama)
        .putExtra(EPISODE, episode == null ? "" : episode)
        .putExtra(PLAYBACK, playback == null ? "" : playback)
        .putExtra("display_title", label(dramaTitle))
        .putExtra("display_episode", label(episodeTitle)));
  }

  /**
   * Trims the value and maps null to "". A title longer than 200 characters after trimming becomes
   * "" rather than being cut, so applyWords shows the placeholder text instead.
   */
  private static String label(String value) {
    if (value == null) return "";
    String clean = value.trim();
    return clean.length() <= 200 ? clean : "";
  }

  /**
   * Ids must be 1 to 48 ASCII letters, digits, underscores or hyphens: "ep-01" passes, while ""
   * and "ep 1" fail.
   */
  private static boolean isValidId(String value) {
    return value != null && value.matches("[A-Za-z0-9_-]{1,48}");
  }

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // FLAG_SECURE is set before any content is shown, so the report screen is kept out of
    // screenshots and non-secure displays.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    drama = getIntent().getStringExtra(DRAMA);
    episode = getIntent().getStringExtra(EPISODE);
    playback = getIntent().getStringExtra(PLAYBACK);
    // Titles go through label again here, so the 200-character rule holds whatever code built the
    // intent.
    displayTitle = label(getIntent().getStringExtra("display_title"));
    displayEpisode = label(getIntent().getStringExtra("display_episode"));
    if (episode == null) episode = "";
    if (playback == null) playback = "";
    // The drama id must be valid, the episode must be empty or valid, and a playback id is
    // accepted only if it is valid and an episode is present. For example, drama "d1" with episode
    // "" and playback "p1" finishes the activity.
    if (!isValidId(drama) || !(episode.isEmpty() || isValidId(episode))
        || !(playback.isEmpty() || (isValidId(playback) && !episode.isEmpty()))) {
      finish();
      return;
    }
    setContentView(R.layout.activity_content_report);
    words = getResources();
    // On API 30 and later the window draws edge to edge, and the root's padding absorbs system
    // bars, cutouts and the keyboard.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      getWindow().setStatusBarColor(0xfff7f6fa);
      getWindow().setNavigationBarColor(0xfff7f6fa);
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) controller.setSystemBarsAppearance(0x18, 0x18);
      View root = findViewById(R.id.content_report_root);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bars = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
        // Bottom padding takes the larger of the bar inset and the keyboard inset, so the keyboard
        // pushes the note up instead of covering it. For example, 48 px of bars and an 800 px
        // keyboard give 800.
        view.setPadding(bars.left, bars.top, bars.right,
            Math.max(bars.bottom, keyboard.bottom));
        return insets;
      });
      // Asks for an inset pass now, so the listener runs for the current insets and not only for
      // later changes.
      root.requestApplyInsets();
    }
    reason = findViewById(R.id.content_report_reason);
    note = findViewById(R.id.content_report_note);
    // The note is capped at 4000 characters while typing.
    note.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4000)});
    status = findViewById(R.id.content_report_status);
    caseText = findViewById(R.id.content_report_case);
    submit = findViewById(R.id.content_report_submit);
    query = findViewById(R.id.content_report_query);
    newReport = findViewById(R.id.content_report_new);
    ((ImageView) findViewById(R.id.content_report_check)).setImageDrawable(new LineIcon(true));
    // The presenter shares the worker, so its work queues behind any pending client calls.
    publicOutcome = new ContentInvestigationOutcomePresenter(
        (LinearLayout) findViewById(R.id.content_report_content), worker, words);
    style();
    // The spacing update is posted rather than run in the listener, so it reads the heights from
    // the finished layout pass.
    caseText.addOnLayoutChangeListener((view, left, top, right, bottom,
        beforeLeft, beforeTop, beforeRight, beforeBottom) -> ui.post(this::resultSpacing));
    status.addOnLayoutChangeListener((view, left, top, right, bottom,
        beforeLeft, beforeTop, beforeRight, beforeBottom) -> ui.post(this::resultSpacing));
    ((ViewerTopBar) findViewById(R.id.content_report_header)).setOnBackClickListener(view -> finish());
    reason.setOnClickListener(view -> chooseReason());
    submit.setOnClickListener(view -> submit());
    query.setOnClickListener(view -> recover());
    newReport.setOnClickListener(view -> newReport());
    // The client gets the owner session pair store, a local report store in the no-backup
    // directory, and SessionPairChanges::revision.
    client = new OwnerContentReportClient(BuildConfig.CATALOG_API_BASE_URL,
        new AndroidSessionStore(this).ownerPairStore(),
        new ContentReportLocalStore(getNoBackupFilesDir()),
        SessionPairChanges::revision);
    // On a session-pair change the client is stopped straight away on the notifying thread. The UI
    // is wiped and the session-changed message shown on the main thread, but only while the screen
    // is visible.
    observation = SessionPairChanges.observe(() -> { client.stop(); ui.post(() -> {
      if (visible) {
        shown = null;
        busy = false;
        hidePrivate();
      status.setText(words.getString(R.string.content_report_session_changed));
      }
    }); });
    // The first text comes from the default resources; onResume swaps in the chosen page language
    // once preparation returns.
    applyWords();
  }

  @Override protected void onResume() {
    super.onResume();
    // A null client means onCreate finished early on invalid extras, so there is nothing to
    // resume.
    if (client == null) return;
    visible = true;
    // Starting a new cycle makes callbacks from earlier cycles stale. busy stays true and the form
    // is cleared until prepare's result is published.
    cycle = client.activate();
    long started = cycle;
    busy = true;
    hidePrivate();
    worker.submit(() -> {
      // The language choice is read on the worker, but resources are swapped only on the main
      // thread and only if this cycle is still current.
      PageUiLanguage.Choice context = PageUiLanguage.readOnWorker(this);
      OwnerContentReportClient.Result result = client.prepare(started);
      ui.post(() -> {
        if (visible && cycle == started) {
          words = PageUiLanguage.resources(this, context);
          applyWords();
          publish(result);
        }
      });
    });
  }

  /**
   * Stopping the client and clearing shown and the form means nothing typed stays on screen in the
   * background; the next onResume prepares again.
   */
  @Override protected void onStop() {
    visible = false;
    if (client != null) client.stop();
    busy = false;
    shown = null;
    hidePrivate();
    super.onStop();
  }

  @Override protected void onDestroy() {
    // Close failures are ignored. shutdownNow interrupts queued work, and any callback already
    // posted finds visible false, so publish returns early.
    if (observation != null) try { observation.close(); } catch (Exception ignored) {}
    worker.shutdownNow();
    super.onDestroy();
  }

  /**
   * Also reached from onCreate's invalid-extras path, where client and note are still null;
   * hidePrivate then only retires the presenter.
   */
  @Override public void finish() {
    visible = false;
    if (client != null) client.stop();
    hidePrivate();
    super.finish();
  }

  /**
   * Clears the visible state but leaves busy and shown to the caller. The null check on note makes
   * it safe to call before the views are bound.
   */
  private void hidePrivate() {
    if (publicOutcome != null) publicOutcome.retire();
    if (note == null) return;
    dismissReasons();
    note.setText("");
    caseText.setText("");
    selectedReason = -1;
    reasonText();
    resultLayout(false);
    status.setVisibility(View.VISIBLE);
    enable(false, false, false);
  }

  /**
   * Every button also needs busy to be false, and disabled buttons are dimmed to 0.48 alpha.
   */
  private void enable(boolean edit, boolean recoverVisible, boolean again) {
    editable = edit;
    reason.setEnabled(edit);
    note.setEnabled(edit);
    // Submit is enabled when editable and not busy, and either a reason is chosen or a pending
    // result exists to resend. For example, edit true, selectedReason -1 and shown.pending
    // non-null gives enabled.
    submit.setEnabled(edit && !busy && (selectedReason >= 0 || shown != null && shown.pending != null));
    query.setEnabled(recoverVisible && !busy);
    newReport.setEnabled(again && !busy);
    for (Button button : new Button[] {submit, query, newReport})
      button.setAlpha(button.isEnabled() ? 1f : .48f);
  }

  private void chooseReason() {
    if (!visible || busy || !editable) return;
    // The cycle is captured so that a choice made after a new cycle has started is ignored.
    long started = cycle;
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, reasonWords()) {
      // Rows use the same type and padding as the form fields.
      @Override public View getView(int position, View convert, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convert, parent);
        type(row, 15, 21, "Regular", INK);
        row.setMinHeight(dp(54));
        row.setPadding(dp(16), dp(16), dp(16), dp(17));
        return row;
      }
    };
    reasonDialog = new AlertDialog.Builder(this).setTitle(words.getString(R.string.content_report_reason))
        .setAdapter(adapter, (dialog, which) -> {
          // The choice is applied only in the same cycle, while not busy and still editable; the
          // dialog reference is cleared either way.
          if (visible && cycle == started && !busy && editable) {
            selectedReason = which;
            reasonText();
            enable(true, false, false);
          }
          reasonDialog = null;
        }).create();
    // Dismissing by back or an outside tap also clears the reference, so dismissReasons never
    // touches a closed dialog.
    reasonDialog.setOnDismissListener(dialog -> reasonDialog = null);
    reasonDialog.show();
  }

  private void dismissReasons() {
    if (reasonDialog != null) {
      reasonDialog.dismiss();
      reasonDialog = null;
    }
  }

  /**
   * The order must match REASONS.
   */
  private String[] reasonWords() {
    return new String[] {words.getString(R.string.content_report_copyright), words.getString(R.string.content_report_harmful),
        words.getString(R.string.content_report_sexual), words.getString(R.string.content_report_fraud),
        words.getString(R.string.content_report_other)};
  }

  private void reasonText() {
    // Reads from the current words, so it is called again after a language swap.
    reason.setText(selectedReason < 0 ? words.getString(R.string.content_report_choose_reason) : reasonWords()[selectedReason]);
  }

  private void submit() {
    // A reason is required even when resending a pending input. publish sets it with indexOf, so a
    // pending code missing from REASONS leaves -1 and the tap does nothing.
    if (!visible || busy || !submit.isEnabled() || selectedReason < 0) return;
    // A pending input is resent unchanged, with the same key, reason and note. Otherwise a new
    // Input is built from the form and the key from the last publish.
    OwnerContentReportClient.Input input = shown != null && shown.pending != null
        ? shown.pending.input : new OwnerContentReportClient.Input(
            requestKey, drama, episode, playback, REASONS[selectedReason], note.getText().toString());
    // Invalid input leaves busy false and the form as it was, and shows only the message.
    if (!input.valid()) {
      status.setVisibility(View.VISIBLE);
      status.setText(words.getString(R.string.content_report_invalid));
      return;
    }
    busy = true;
    dismissReasons();
    enable(false, false, false);
    long started = cycle;
    worker.submit(() -> {
      OwnerContentReportClient.Result result = client.submit(started, input);
      ui.post(() -> {
        // The submit observation is recorded only for a confirmed result in the current cycle,
        // through presentIfCurrent. Every result still goes to publish, which drops stale ones.
        if (visible && cycle == started && result.status == OwnerContentReportClient.Status.CONFIRMED) {
          client.presentIfCurrent(result, () -> UiObservations.once(this,
              "content_report_submit", result.report.caseID, UiObservations.content(drama, episode, null, null)));
        }
        publish(result);
      });
    });
  }

  private void recover() {
    // With a pending report this asks the client to recover it; otherwise it prepares again to
    // refresh the state.
    if (!visible || busy || shown == null) return;
    boolean pending = shown.pending != null;
    busy = true;
    enable(false, false, false);
    long started = cycle;
    worker.submit(() -> {
      OwnerContentReportClient.Result result = pending ? client.recover(started) : client.prepare(started);
      ui.post(() -> publish(result));
    });
  }

  /**
   * Only a confirmed result can be cleared. clearConfirmed and prepare run in one worker task, so
   * prepare sees the cleared state.
   */
  private void newReport() {
    if (!visible || busy || shown == null || shown.status != OwnerContentReportClient.Status.CONFIRMED) return;
    OwnerContentReportClient.Result previous = shown;
    long started = cycle;
    busy = true;
    enable(false, false, false);
    worker.submit(() -> {
      try {
        client.clearConfirmed(started, previous);
        OwnerContentReportClient.Result result = client.prepare(started);
        ui.post(() -> publish(result));
      } catch (Exception e) {
        // On failure shown still holds the confirmed result, and only the query button is
        // re-enabled.
        ui.post(() -> { busy = false; enable(false, true, false); });
      }
    });
  }

  private void publish(OwnerContentReportClient.Result result) {
    // The public outcome is retired on every call, even when the result is then dropped as stale.
    if (publicOutcome != null) publicOutcome.retire();
    if (!visible || result == null || !result.belongsTo(cycle)) return;
    // Cancellation is handled like a session change: busy cleared, shown dropped, form wiped and
    // the message shown.
    if (result.status == OwnerContentReportClient.Status.CANCELLED) {
      busy = false;
      shown = null;
      hidePrivate();
      status.setText(words.getString(R.string.content_report_session_changed));
      return;
    }
    // The rest of the redraw runs only if presentIfCurrent runs this callback.
    client.presentIfCurrent(result, () -> {
      busy = false;
      shown = result;
      boolean pending = result.pending != null;
      // A pending result refills the form from its stored input. Otherwise the form is cleared and
      // a fresh request key is drawn on each publish.
      if (pending) {
        note.setText(result.pending.input.note);
        selectedReason = Arrays.asList(REASONS).indexOf(result.pending.input.reasonCode);
        requestKey = result.pending.input.requestKey;
        caseText.setText(words.getString(R.string.content_report_reference, result.pending.caseID));
      } else {
        note.setText("");
        selectedReason = -1;
        caseText.setText("");
        requestKey = OwnerContentReportClient.newKey();
      }
      reasonText();
      boolean confirmed = result.status == OwnerContentReportClient.Status.CONFIRMED;
      resultLayout(confirmed);
      status.setVisibility(View.VISIBLE);
      // Query shows when pending, confirmed or not READY. Submit hides when confirmed, or when
      // pending unless NOT_FOUND. For example, READY with no pending shows only submit.
      query.setVisibility(pending || confirmed || result.status != OwnerContentReportClient.Status.READY
          ? View.VISIBLE : View.GONE);
      submit.setVisibility(confirmed || pending && result.status != OwnerContentReportClient.Status.NOT_FOUND
          ? View.GONE : View.VISIBLE);
      newReport.setVisibility(confirmed ? View.VISIBLE : View.GONE);
      caseText.setVisibility(pending || confirmed ? View.VISIBLE : View.GONE);
      // RECEIVED and IN_REVIEW have their own text; any other report status shows the resolved
      // text.
      if (confirmed) {
        status.setText(words.getString("RECEIVED".equals(result.report.status) ? R.string.content_report_received
            : "IN_REVIEW".equals(result.report.status) ? R.string.content_report_in_review : R.string.content_report_resolved));
        caseText.setText(words.getString(R.string.content_report_confirmed_case, result.report.caseID, result.report.createdAt));
        enable(false, true, true);
      } else if (result.status == OwnerContentReportClient.Status.READY) {
        status.setText(words.getString(pending ? R.string.content_report_pending : R.string.content_report_ready));
        if (!pending) status.setVisibility(View.GONE);
        enable(!pending, pending, false);
      } else if (result.status == OwnerContentReportClient.Status.NOT_FOUND) {
        status.setText(words.getString(R.string.content_report_not_found));
        enable(true, pending, false);
        reason.setEnabled(!pending);
        note.setEnabled(!pending);
      } else {
        status.setText(words.getString(result.status == OwnerContentReportClient.Status.UNKNOWN
            ? R.string.content_report_unknown
            : result.status == OwnerContentReportClient.Status.REJECTED
                ? R.string.content_report_rejected : R.string.content_report_unavailable));
        enable(false, true, false);
      }
      // The outcome reader is fetched on the worker. It is bound only if the screen is still
      // visible in the same cycle with the same result object and presentIfCurrent runs the bind;
      // otherwise it is stopped. A fetch that throws just shows no outcome.
      if (confirmed && publicOutcome != null) {
        long capturedCycle = cycle;
        worker.submit(() -> {
          try {
            ContentInvestigationOutcomeClient outcome = client.outcomeReader(capturedCycle, result);
            ui.post(() -> {
              if (!visible || cycle != capturedCycle || shown != result
                  || !client.presentIfCurrent(result, () -> publicOutcome.bind(outcome, words))) {
                outcome.stop();
              }
            });
          } catch (Exception ignored) { }
        });
      }
      // Spacing is recomputed after the case text lays out, and the scroll to the top is skipped
      // if a new action has made the screen busy.
      caseText.post(this::resultSpacing);
      ((ScrollView) findViewById(R.id.content_report_root)).post(() -> {
        if (visible && !busy) ((ScrollView) findViewById(R.id.content_report_root)).smoothScrollTo(0, 0);
      });
    });
  }

  /**
   * Switches between the form and the confirmed layout and hides query, new-report and case text;
   * publish re-shows whichever it needs.
   */
  private void resultLayout(boolean confirmed) {
    findViewById(R.id.content_report_form).setVisibility(confirmed ? View.GONE : View.VISIBLE);
    findViewById(R.id.content_report_check).setVisibility(confirmed ? View.VISIBLE : View.GONE);
    ((TextView) findViewById(R.id.content_report_heading)).setText(words.getString(
        confirmed ? R.string.content_report_case_title : R.string.content_report_title));
    // Confirmed status text is 23sp ExtraBold ink on a 35sp line, centred with a 50dp top margin;
    // the form uses 14sp regular muted text on a 20sp line at the start.
    type(status, confirmed ? 23 : 14, confirmed ? 35 : 20,
        confirmed ? "ExtraBold" : "Regular", confirmed ? INK : MUTED);
    status.setGravity(confirmed ? android.view.Gravity.CENTER : android.view.Gravity.START);
    LinearLayout.LayoutParams statusParams = (LinearLayout.LayoutParams) status.getLayoutParams();
    statusParams.topMargin = dp(confirmed ? 50 : 16);
    status.setLayoutParams(statusParams);
    caseText.setGravity((confirmed ? android.view.Gravity.CENTER : android.view.Gravity.START));
    View actionSpace = findViewById(R.id.content_report_action_space);
    LinearLayout.LayoutParams spaceParams = (LinearLayout.LayoutParams) actionSpace.getLayoutParams();
    // In the form, weight 1 lets the space fill the gap and pushes the buttons down. In confirmed
    // mode it starts at a fixed 146dp that resultSpacing then shrinks.
    spaceParams.weight = confirmed ? 0f : 1f;
    spaceParams.height = confirmed ? dp(146) : dp(24);
    actionSpace.setLayoutParams(spaceParams);
    submit.setVisibility(confirmed ? View.GONE : View.VISIBLE);
    query.setVisibility(View.GONE);
    newReport.setVisibility(View.GONE);
    caseText.setVisibility(View.GONE);
  }

  // Shrinks the gap above the actions as the status and case texts grow taller.
  private void resultSpacing() {
    // Runs only while the confirmed layout is shown, which is when the check icon is visible.
    if (findViewById(R.id.content_report_check).getVisibility() != View.VISIBLE) return;
    View space = findViewById(R.id.content_report_action_space);
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) space.getLayoutParams();
    // Height goes down by the case text's height over 40dp and the status's height over 35dp, with
    // a 24dp floor. For example, a 60dp case and a 35dp status give 146 - 20 - 0 = 126dp.
    int height = Math.max(dp(24), dp(146)
        - Math.max(0, caseText.getHeight() - dp(40))
        - Math.max(0, status.getHeight() - dp(35)));
    // Setting layout params causes a new layout, which fires the listeners that post here again,
    // so an unchanged height must stop the loop.
    if (params.height == height) return;
    params.height = height;
    params.weight = 0f;
    space.setLayoutParams(params);
  }

  private void applyWords() {
    // Returns before the views are bound.
    if (reason == null) return;
    for (int[] id : new int[][] {
      {R.id.content_report_heading, R.string.content_report_title},
      {R.id.content_report_reason_label, R.string.content_report_reason},
      {R.id.content_report_target_label, R.string.content_report_context},
      {R.id.content_report_note_label, R.string.content_report_note},
      {R.id.content_report_submit, R.string.content_report_submit},
      {R.id.content_report_query, R.string.content_report_query},
      {R.id.content_report_new, R.string.content_report_new}
    }) ((TextView) findViewById(id[0])).setText(words.getString(id[1]));
    ((ViewerTopBar) findViewById(R.id.content_report_header))
        .setBackContentDescription(words.getString(R.string.content_report_back));
    note.setHint(words.getString(R.string.content_report_note_placeholder));
    ((TextView) findViewById(R.id.content_report_notice)).setText(words.getString(R.string.content_report_notice)
        + "\n" + words.getString(R.string.content_report_note_hint));
    // The drama title, or a placeholder, is followed by a middle dot and the episode title only
    // when an episode id is present; an empty episode title gets its own placeholder.
    String dramaName = displayTitle.isEmpty() ? words.getString(R.string.account_ui_report_current_drama) : displayTitle;
    String target = episode.isEmpty() ? dramaName : dramaName + " \u00b7 "
        + (displayEpisode.isEmpty() ? words.getString(R.string.account_ui_report_current_episode) : displayEpisode);
    ((TextView) findViewById(R.id.content_report_target)).setText(target);
    reasonText();
  }

  /**
   * Rounds density times value; for example, density 2.75 and 15.5 give 42.625, which rounds to
   * 43.
   */
  private int dp(float value) {
    return Math.round(getResources().getDisplayMetrics().density * value);
  }

  /**
   * Strokes a fixed path in a square view box, 68 units for the check and 22 otherwise, scaled to
   * the bounds. The stroke width is in view-box units, so it scales too.
   */
  private final class LineIcon extends Drawable {
    private final boolean check;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    LineIcon(boolean check) { this.check = check; paint.setColor(check ? 0xff25775b : 0xff140c1c);
      paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(check ? 1.7f : 2.4f);
      paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
    @Override public void draw(Canvas canvas) {
      // save and restore keep the translate and scale from leaking into later drawing on the same
      // canvas.
      canvas.save(); float vb = check ? 68f : 22f;
      canvas.translate(getBounds().left, getBounds().top);
      canvas.scale(getBounds().width()/vb, getBounds().height()/vb); Path p = new Path();
      if (check) { p.moveTo(34f/3f,34f); p.lineTo(25.5f,48.166664f); p.lineTo(56.666664f,17f); }
      else { p.moveTo(13.75f,4.583333f); p.lineTo(7.333333f,11f); p.lineTo(13.75f,17.416666f); }
      canvas.drawPath(p, paint); canvas.restore();
    }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * Reported as translucent because only strokes are drawn and the rest of the bounds stays
     * clear.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  }

  /**
   * The font is loaded from assets on every call, and the tag records which face was applied.
   */
  private void type(TextView view, int sp, int line, String style, int color) {
    view.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Manrope-" + style + ".ttf"));
    view.setTag("Manrope-" + style);
    view.setTextSize(sp); view.setTextColor(color); view.setIncludeFontPadding(false);
    // The line height is converted from sp to pixels. API 28 and later set it directly; older
    // versions add the difference from the font's natural line height as extra spacing.
    int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, line,
        getResources().getDisplayMetrics()));
    view.setLineSpacing(0f, 1f);
    if (Build.VERSION.SDK_INT >= 28) view.setLineHeight(height);
    else view.setLineSpacing(height - view.getPaint().getFontMetricsInt(null), 1f);
    // The minimum height of one line keeps empty text views from collapsing.
    view.setMinHeight(height); view.setLetterSpacing(0f); }
  /**
   * A rounded fill of radius dp, with a 1dp border in the STROKE colour when asked.
   */
  private GradientDrawable surface(int color, int radius, boolean stroke) {
    GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    if (stroke) drawable.setStroke(dp(1), STROKE);
    return drawable; }
  /**
   * Sets fonts, colours, field backgrounds and button shapes once in onCreate; later layout
   * switches change only the status text's type.
   */
  private void style() {
    type(findViewById(R.id.content_report_heading), 17, 24, "Bold", INK);
    for (int id : new int[] {R.id.content_report_reason_label, R.id.content_report_target_label,
        R.id.content_report_note_label}) type(findViewById(id), 13, 18, "Bold", INK);
    for (int id : new int[] {R.id.content_report_reason, R.id.content_report_target,
        R.id.content_report_note}) {
      TextView view = findViewById(id); type(view, 15, 21, "Regular", INK);
      view.setBackground(surface(0xffffffff, 12, true));
      view.setPadding(dp(16), dp(16), dp(16), dp(17));
      view.setMinimumHeight(dp(54)); }
    reason.setMinWidth(0); reason.setBackgroundTintList(null); reason.setStateListAnimator(null);
    note.setHintTextColor(MUTED);
    type(findViewById(R.id.content_report_notice), 12, 17, "Regular", MUTED);
    type(status, 14, 20, "Regular", MUTED); type(caseText, 14, 20, "Regular", MUTED);
    for (Button button : new Button[] {submit, query, newReport}) {
      // The new-report button is an outlined button with PRIMARY text, while submit and query are
      // PRIMARY fills with white text.
      type(button, 15, 21, "Bold", button == newReport ? PRIMARY : 0xffffffff);
      button.setBackground(surface(button == newReport ? 0 : PRIMARY, 14, button == newReport));
      button.setBackgroundTintList(null); button.setPadding(dp(16), dp(15.5f), dp(16), dp(15.5f));
      button.setMinimumHeight(dp(52)); button.setMinWidth(0); button.setStateListAnimator(null);
    } }
}
