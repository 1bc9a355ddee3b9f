/*
 * Shows the signed-in owner's profile and lets them change the display name, in three modes: a
 * read-only view that load() fills from a VerifiedOwnerProfileRead, an edit view that beginEdit()
 * or restoreDraft() fills from a fresh VerifiedOwnerProfileEdit, and a submit started from a
 * confirmation dialog. All slow work runs on a one-thread worker and posts its result back to the
 * main thread. There a result is shown only if the request token it captured still equals
 * generation and the page is visible and not closing; leave(), session changes, cancelEditing()
 * and every new request bump generation and stop the reader and editor, so late results are
 * dropped. onStop() can park an unsent name, which onResume() or Retry restores only while the
 * session revision it was read under is still current. clearFacts() is the shared reset that every
 * render starts from.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.data.OwnerProfileEditClient;
import com.drabedex.viewer.data.VerifiedOwnerProfileEdit;
import com.drabedex.viewer.data.VerifiedOwnerProfileRead;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.preferences.UiLanguageDraft;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerProfileEditRuntime;
import com.drabedex.viewer.security.ViewerProfileRuntime;

import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LiveProfileActivity extends Activity {
  /**
   * Guards visible, closing, generation, reader and editor, which both the main thread and the
   * worker read and assign.
   */
  private final Object lifecycleLock = new Object();
  /**
   * Main-thread handler: worker tasks post their results through it, and it schedules the delayed
   * hide of the saved banner.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * One thread and a one-slot queue, so at most one task runs and one waits. A further submit
   * throws RejectedExecutionException under the default abort policy, which is why every submit
   * sits in a catch that shows profile_unavailable. Callers cancel pending and purge the queue
   * first to free the slot.
   */
  private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
      1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1));
  /**
   * Created lazily on the worker by load() and kept afterwards; leave() stops it but does not
   * clear it, so the next load() reuses it.
   */
  private VerifiedOwnerProfileRead reader;
  /**
   * A new instance is created for each beginEdit() or restoreDraft(). submitEdit() checks that
   * this is still the same object the dialog was built against.
   */
  private VerifiedOwnerProfileEdit editor;
  /**
   * Future of the most recent task; it is cancelled with interruption before the next task is
   * submitted and on leave().
   */
  private Future<?> pending;
  // Bumped whenever in-flight work must be ignored when it completes.
  private long generation;
  /**
   * True from onResume() until leave(); load() and restoreDraft() refuse to start while it is
   * false.
   */
  private boolean visible;
  /**
   * Set by finish() and finishAfterTransition() and never reset. Once it is set, current() fails,
   * and leave() resets the page instead of freezing a parked draft.
   */
  private boolean closing;
  private TextView name;
  private TextView user;
  private TextView updatedAt;
  private TextView status;
  private TextView retry;
  private TextView save;
  private TextView nameNote;
  /**
   * Serves as Edit name, Cancel and Read current; its click handler chooses cancel or edit by
   * whether nameInput exists.
   */
  private TextView editAction;
  /**
   * Non-null only while the edit field occupies the name label's slot in the layout.
   */
  private EditText nameInput;
  private LinearLayout savedFeedback;
  private TextView savedFeedbackText;
  /**
   * Handle returned by SessionPairChanges.observe; onDestroy() closes it.
   */
  private AutoCloseable sessionChanges;
  /**
   * Resources for the page language chosen by applyLanguage(); words() falls back to the app
   * resources while this is null.
   */
  private Resources pageWords;
  private Typeface nameFont;
  /**
   * Intent prepared for the open confirmation dialog. While it is non-null, Save stays off and
   * requestConfirmation() will not open a second dialog.
   */
  private VerifiedOwnerProfileEdit.Intent confirmation;
  /**
   * Last edit snapshot shown. beginEdit() re-presents it to check it is still current, and
   * onStop() parks it together with the draft.
   */
  private VerifiedOwnerProfileEdit.Snapshot editObservation;
  /**
   * Last read snapshot shown; beginEdit() re-presents it before it switches to editing.
   */
  private VerifiedOwnerProfileRead.Snapshot readObservation;
  /**
   * suspendedName, suspendedObservation and suspendedRevision form the parked draft; it is
   * restored only while suspendedRevision equals SessionPairChanges.revision().
   */
  private String suspendedName;
  private VerifiedOwnerProfileEdit.Snapshot suspendedObservation;
  private long suspendedRevision;
  private AlertDialog confirmDialog;

  /**
   * A single shared Runnable, so removeCallbacks can cancel the 4-second hide that renderEdit()
   * schedules.
   */
  private final Runnable hideSavedFeedback =
      () -> {
        if (savedFeedback != null) {
          savedFeedback.setVisibility(View.GONE);
        }
      };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_live_profile);
    // Resizes the window when the keyboard opens, so the swapped-in name field stays on screen.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    SafePageInsets.install(findViewById(R.id.profile_root));
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.WHITE);
    name = findViewById(R.id.profile_name);
    user = findViewById(R.id.profile_user);
    updatedAt = findViewById(R.id.profile_as_of);
    status = findViewById(R.id.profile_status);
    retry = findViewById(R.id.profile_retry);
    save = findViewById(R.id.profile_save);
    nameNote = findViewById(R.id.profile_name_note);
    Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf");
    // Besides setting the font, styleTree turns off saved state on every view, so the system does
    // not bring back old text after recreation; drafts come back only through the suspended
    // fields.
    styleTree(findViewById(R.id.profile_root), regular);
    nameFont = regular;
    Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
    for (int id :
        new int[] {
          R.id.profile_heading,
          R.id.profile_name_label,
          R.id.profile_email_label,
          R.id.profile_user_label,
          R.id.profile_save
        }) {
      ((TextView) findViewById(id)).setTypeface(bold);
    }
    for (int id : new int[] {R.id.profile_name, R.id.profile_email_card, R.id.profile_user_card}) {
      rounded(findViewById(id), 12, Color.WHITE);
    }
    rounded(save, 14, 0xffEDE7F2);
    createSavedFeedback(bold);
    // Save stays inert until updateSave() finds a valid name in an open edit view.
    save.setEnabled(false);
    save.setClickable(false);
    save.setFocusable(false);
    editAction = findViewById(R.id.profile_edit_action);
    editAction.setOnClickListener(
        view -> {
          if (nameInput != null) {
            cancelEditing();
          } else {
            beginEdit();
          }
        });
    save.setOnClickListener(view -> requestConfirmation());
    ((ViewerTopBar) findViewById(R.id.profile_top_bar))
        .setOnBackClickListener(view -> finish());
    // Retry makes the same choice as onResume(): restore a parked draft whose revision still
    // matches, otherwise drop it and reload.
    retry.setOnClickListener(
        view -> {
          if (suspendedObservation != null
              && suspendedRevision == SessionPairChanges.revision()) {
            restoreDraft();
          } else {
            discardDraft();
            load();
          }
        });
    // On a session change the observer posts to the main thread. If the page is showing, it
    // invalidates in-flight work the same way leave() does, drops the parked draft and shows
    // session-unverified. A hidden page ignores the change, because onResume() compares revisions
    // before it restores anything.
    sessionChanges =
        SessionPairChanges.observe(
            () ->
                ui.post(
                    () -> {
                      synchronized (lifecycleLock) {
                        if (!visible || closing || isDestroyed()) {
                          return;
                        }
                        generation++;
                        if (reader != null) {
                          reader.stop();
                        }
                        if (editor != null) {
                          editor.stop();
                        }
                      }
                      if (pending != null) {
                        pending.cancel(true);
                      }
                      pending = null;
                      worker.purge();
                      discardDraft();
                      clearFacts(R.string.profile_session_unverified);
                    }));
    // Null selects the app resources until a worker task reads the saved page language.
    applyLanguage(null);
    clearFacts(R.string.profile_verifying);
  }

  /**
   * Recursive walk: it disables saved state on every view and sets the font on every TextView in
   * the tree.
   */
  private void styleTree(View view, Typeface font) {
    view.setSaveEnabled(false);
    if (view instanceof TextView) {
      ((TextView) view).setTypeface(font);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        styleTree(((ViewGroup) view).getChildAt(i), font);
      }
    }
  }

  /**
   * Converts the radius from dp to pixels; for example, 12 dp at density 2.0 gives a 24 px corner.
   */
  private void rounded(View view, int radiusDp, int color) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(radiusDp * getResources().getDisplayMetrics().density);
    view.setBackground(drawable);
  }

  /**
   * Rounds to whole pixels; for example, 14 dp at density 2.625 is 36.75, which becomes 37.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Builds the saved banner in code and adds it as an extra content view above the layout, 110 dp
   * from the top with 24 dp side margins. A polite live region makes accessibility services
   * announce its text, and the check icon is hidden from them because the text carries the
   * meaning.
   */
  private void createSavedFeedback(Typeface bold) {
    savedFeedback = new LinearLayout(this);
    savedFeedback.setOrientation(LinearLayout.HORIZONTAL);
    savedFeedback.setGravity(Gravity.CENTER_VERTICAL);
    savedFeedback.setPadding(dp(14), dp(8), dp(14), dp(8));
    savedFeedback.setMinimumHeight(dp(54));
    rounded(savedFeedback, 14, Color.WHITE);
    savedFeedback.setVisibility(View.GONE);
    savedFeedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    ImageView check = new ImageView(this);
    check.setImageResource(R.drawable.ic_support_received_check);
    check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    savedFeedback.addView(check, new LinearLayout.LayoutParams(dp(20), dp(20)));
    savedFeedbackText = new TextView(this);
    savedFeedbackText.setTextSize(13);
    savedFeedbackText.setTextColor(0xff281D31);
    savedFeedbackText.setTypeface(bold);
    savedFeedbackText.setIncludeFontPadding(false);
    LinearLayout.LayoutParams words =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    words.leftMargin = dp(12);
    savedFeedback.addView(savedFeedbackText, words);
    FrameLayout.LayoutParams floating =
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP);
    floating.leftMargin = dp(24);
    floating.rightMargin = dp(24);
    floating.topMargin = dp(110);
    addContentView(savedFeedback, floating);
  }

  @Override
  protected void onResume() {
    super.onResume();
    synchronized (lifecycleLock) {
      // visible must be set before restore or load, because both return at once while it is false.
      visible = true;
    }
    if (suspendedObservation != null
        && suspendedRevision == SessionPairChanges.revision()) {
      restoreDraft();
    } else {
      discardDraft();
      load();
    }
  }

  @Override
  protected void onStop() {
    // Keep an unsent name so it can be restored when the page comes back.
    if (!closing
        && nameInput != null
        && nameInput.isEnabled()
        && editObservation != null
        && editObservation.status == VerifiedOwnerProfileEdit.Status.READY
        && editObservation.sourceRevision == SessionPairChanges.revision()) {
      suspendedName = nameInput.getText().toString();
      suspendedObservation = editObservation;
      suspendedRevision = editObservation.sourceRevision;
    }
    leave();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    leave();
    if (sessionChanges != null) {
      try {
        sessionChanges.close();
      } catch (Exception ignored) {
      }
    }
    sessionChanges = null;
    discardDraft();
    worker.shutdownNow();
    super.onDestroy();
  }

  @Override
  public void finish() {
    synchronized (lifecycleLock) {
      // closing is set before leave() so that leave() resets the page instead of freezing a parked
      // draft.
      closing = true;
    }
    leave();
    super.finish();
  }

  @Override
  public void finishAfterTransition() {
    synchronized (lifecycleLock) {
      // Same order as finish(): mark closing first, so leave() takes the reset branch.
      closing = true;
    }
    leave();
    super.finishAfterTransition();
  }

  /**
   * Bumps generation and stops the reader and editor under the lock, then cancels the pending task
   * and purges the queue, so nothing already started can render.
   */
  private void leave() {
    synchronized (lifecycleLock) {
      visible = false;
      generation++;
      if (reader != null) {
        reader.stop();
      }
      if (editor != null) {
        editor.stop();
      }
    }
    if (pending != null) {
      pending.cancel(true);
    }
    pending = null;
    worker.purge();
    // The outer check skips view work when onCreate never bound the views.
    if (name != null) {
      // When onStop() has just parked a draft, this branch freezes the edit field with its text
      // instead of clearing it: the dialog is dropped and the field, edit action and Save are
      // disabled until restoreDraft() replaces them.
      if (!closing && suspendedObservation != null && nameInput != null) {
        confirmation = null;
        if (confirmDialog != null) {
          confirmDialog.dismiss();
          confirmDialog = null;
        }
        nameInput.setEnabled(false);
        editAction.setEnabled(false);
        setSaveAvailable(false);
        // Dropping both snapshots keeps beginEdit() and updateSave() from acting on the frozen
        // view.
        readObservation = null;
        editObservation = null;
      } else {
        clearFacts(R.string.profile_verifying);
      }
    }
  }

  /**
   * Token check for posted work. For example, load() captures 5; a session change then makes
   * generation 6, so the posted result fails current(5) and is ignored.
   */
  private boolean current(long request) {
    synchronized (lifecycleLock) {
      return visible
          && !closing
          && request == generation
          && !isFinishing()
          && !isDestroyed();
    }
  }

  /**
   * suspendedRevision is left in place, but every restore path tests suspendedObservation first,
   * so it is never read on its own.
   */
  private void discardDraft() {
    suspendedName = null;
    suspendedObservation = null;
  }

  /**
   * The parked values are copied into locals first, because discardDraft() on the main thread may
   * clear the fields before the worker runs. Unlike load(), this does not call clearFacts(), so
   * the frozen field stays visible until the result arrives.
   */
  private void restoreDraft() {
    VerifiedOwnerProfileEdit.Snapshot previous = suspendedObservation;
    String draft = suspendedName;
    long sourceRevision = suspendedRevision;
    long request;
    synchronized (lifecycleLock) {
      if (!visible || closing || isFinishing() || isDestroyed()) {
        return;
      }
      request = ++generation;
      if (reader != null) {
        reader.stop();
      }
      if (editor != null) {
        editor.stop();
      }
    }
    if (pending != null) {
      pending.cancel(true);
    }
    worker.purge();
    retry.setVisibility(View.GONE);
    try {
      pending =
          worker.submit(
              () -> {
                if (!current(request)) {
                  return;
                }
                // If reading the language fails, it stays null and the app resources are used.
                String language = null;
                try {
                  language = PageUiLanguage.readOnWorker(getApplicationContext()).tag;
                } catch (RuntimeException ignored) {
                }
                // Checked again after the language read, so a request dropped in the meantime
                // never creates an editor.
                if (!current(request)) {
                  return;
                }
                final String selectedLanguage = language;
                final VerifiedOwnerProfileEdit delivery;
                try {
                  delivery =
                      ViewerProfileEditRuntime.create(getApplicationContext());
                } catch (RuntimeException ignored) {
                  ui.post(() -> failure(request, R.string.profile_storage_unavailable));
                  return;
                }
                final long cycle;
                // The check and the assignment share one lock hold. Either leave() sees this
                // editor and stops it, or this task sees the bumped generation and stops the
                // editor itself.
                synchronized (lifecycleLock) {
                  if (!current(request)) {
                    delivery.stop();
                    return;
                  }
                  editor = delivery;
                  cycle = delivery.activate();
                }
                // The read runs outside the lock, with the cycle value that activate() returned.
                final VerifiedOwnerProfileEdit.Snapshot result = delivery.read(cycle);
                ui.post(
                    () -> {
                      if (!current(request)) {
                        return;
                      }
                      // The order of checks is: session revision, READY status, same owner, then
                      // same source. A changed owner gives unverified, and a changed source gives
                      // conflict; both drop the draft.
                      if (sourceRevision != SessionPairChanges.revision()) {
                        discardDraft();
                        failure(request, R.string.profile_session_unverified);
                        return;
                      }
                      if (result.status
                          != VerifiedOwnerProfileEdit.Status.READY) {
                        failure(
                            request,
                            result.status
                                    == VerifiedOwnerProfileEdit.Status.STORAGE_UNAVAILABLE
                                ? R.string.profile_storage_unavailable
                                : R.string.profile_unavailable);
                        return;
                      }
                      if (!VerifiedOwnerProfileEdit.sameDraftOwner(previous, result)) {
                        discardDraft();
                        failure(request, R.string.profile_session_unverified);
                        return;
                      }
                      if (!VerifiedOwnerProfileEdit.sameDraftSource(previous, result)) {
                        discardDraft();
                        failure(request, R.string.profile_edit_conflict);
                        return;
                      }
                      // presentIfCurrent receives the render as a callback; a false return is
                      // shown as session-unverified.
                      if (!delivery.presentIfCurrent(
                          result,
                          () -> {
                            // The draft is cleared only inside the accepted callback. After a
                            // rejection it stays parked, so Retry can try again.
                            discardDraft();
                            applyLanguage(selectedLanguage);
                            renderEdit(result);
                            if (nameInput != null) {
                              // setText fires the TextWatcher, so updateSave() re-checks the
                              // restored text; the cursor then moves to the end.
                              nameInput.setText(draft);
                              nameInput.setSelection(nameInput.length());
                            }
                          })) {
                        failure(request, R.string.profile_session_unverified);
                      }
                    });
              });
    } catch (RuntimeException ignored) {
      // The submit was rejected, for example because the worker is shut down.
      failure(request, R.string.profile_unavailable);
    }
  }

  /**
   * Resets to the verifying state, then on the worker creates the reader if needed, activates it,
   * queries it and posts the snapshot for rendering.
   */
  private void load() {
    long request;
    synchronized (lifecycleLock) {
      if (!visible || closing || isFinishing() || isDestroyed()) {
        return;
      }
      request = ++generation;
      if (reader != null) {
        reader.stop();
      }
      if (editor != null) {
        editor.stop();
      }
    }
    if (pending != null) {
      pending.cancel(true);
    }
    worker.purge();
    clearFacts(R.string.profile_verifying);
    retry.setVisibility(View.GONE);
    try {
      pending =
          worker.submit(
              () -> {
                if (!current(request)) {
                  return;
                }
                String language = null;
                try {
                  language = PageUiLanguage.readOnWorker(getApplicationContext()).tag;
                } catch (RuntimeException ignored) {
                }
                if (!current(request)) {
                  return;
                }
                boolean needsReader;
                synchronized (lifecycleLock) {
                  if (!current(request)) {
                    return;
                  }
                  // The reader is tested under the lock but created outside it. The result is then
                  // either stored under the lock or stopped when the request has gone stale.
                  needsReader = reader == null;
                }
                if (needsReader) {
                  final VerifiedOwnerProfileRead created;
                  try {
                    created = ViewerProfileRuntime.create(getApplicationContext());
                  } catch (RuntimeException ignored) {
                    ui.post(() -> failure(request, R.string.profile_storage_unavailable));
                    return;
                  }
                  synchronized (lifecycleLock) {
                    if (!current(request)) {
                      created.stop();
                      return;
                    }
                    reader = created;
                  }
                }
                final VerifiedOwnerProfileRead delivery;
                final long cycle;
                synchronized (lifecycleLock) {
                  if (!current(request)) {
                    return;
                  }
                  delivery = reader;
                  // The cycle value from activate() is taken under the same lock hold that
                  // re-checks the token, then passed to query().
                  cycle = delivery.activate();
                }
                final VerifiedOwnerProfileRead.Snapshot result = delivery.query(cycle);
                final String selectedLanguage = language;
                ui.post(
                    () -> {
                      if (!current(request)) {
                        return;
                      }
                      // The language is applied before render() so that render's words() calls use
                      // the chosen locale.
                      applyLanguage(selectedLanguage);
                      if (!delivery.presentIfCurrent(result, () -> render(result))) {
                        failure(request, R.string.profile_session_unverified);
                      }
                    });
              });
    } catch (RuntimeException ignored) {
      failure(request, R.string.profile_unavailable);
    }
  }

  /**
   * Failures from stale requests are dropped, just like stale results.
   */
  private void failure(long request, int message) {
    if (current(request)) {
      clearFacts(message);
    }
  }

  /**
   * Shared reset: it cancels the banner's pending hide and hides it now, removes the edit UI,
   * drops both snapshots, blanks the facts and shows the message with Retry. Renderers call it
   * first and then hide Retry when they succeed.
   */
  private void clearFacts(int message) {
    ui.removeCallbacks(hideSavedFeedback);
    hideSavedFeedback.run();
    clearEditingUI();
    readObservation = null;
    editObservation = null;
    name.setText(words(R.string.profile_unknown));
    user.setText(words(R.string.profile_unknown));
    updatedAt.setText("");
    nameNote.setVisibility(View.GONE);
    status.setText(words(message));
    retry.setVisibility(View.VISIBLE);
  }

  /**
   * Starts from clearFacts(profile_unavailable) and fills the facts only for READY. A null name
   * shows "not recorded"; an empty name shows blank with an extra note.
   */
  private void render(VerifiedOwnerProfileRead.Snapshot result) {
    clearFacts(R.string.profile_unavailable);
    if (result.status == VerifiedOwnerProfileRead.Status.READY) {
      name.setText(result.profile.displayName == null ? words(R.string.profile_name_not_recorded) : result.profile.displayName);
      if (result.profile.displayName != null && result.profile.displayName.isEmpty()) {
        nameNote.setText(words(R.string.profile_name_empty));
        nameNote.setVisibility(View.VISIBLE);
      }
      user.setText(result.profile.publicUserID);
      updatedAt.setText(words(R.string.profile_recorded_at, result.profile.asOf));
      // Kept so that beginEdit() can re-present it before opening the editor.
      readObservation = result;
      status.setText(words(R.string.profile_read_only));
      retry.setVisibility(View.GONE);
      editAction.setText(words(R.string.profile_edit_name));
      editAction.setVisibility(View.VISIBLE);
      editAction.setEnabled(true);
      editAction.setClickable(true);
      editAction.setFocusable(true);
      ((TextView) findViewById(R.id.profile_write_notice)).setText(words(R.string.profile_edit_scope));
    } else {
      // Maps GUEST, STORAGE_UNAVAILABLE and SESSION_UNVERIFIED to their own messages and any other
      // status to profile_unavailable. A guest gets no Retry.
      status.setText(
          words(
              result.status == VerifiedOwnerProfileRead.Status.GUEST
                  ? R.string.profile_guest
                  : result.status == VerifiedOwnerProfileRead.Status.STORAGE_UNAVAILABLE
                      ? R.string.profile_storage_unavailable
                      : result.status == VerifiedOwnerProfileRead.Status.SESSION_UNVERIFIED
                              ? R.string.profile_session_unverified
                              : R.string.profile_unavailable));
      if (result.status == VerifiedOwnerProfileRead.Status.GUEST) {
        retry.setVisibility(View.GONE);
      }
    }
  }

  /**
   * A supported tag builds Resources from a configuration context for that locale; null or
   * unsupported tags use the app resources. It then relabels the fixed texts and resets the edit
   * action to "edit name", so callers that need another label set it afterwards.
   */
  private void applyLanguage(String choice) {
    if (UiLanguageDraft.supported(choice)) {
      Configuration configuration = new Configuration(getResources().getConfiguration());
      configuration.setLocales(new LocaleList(Locale.forLanguageTag(choice)));
      pageWords = createConfigurationContext(configuration).getResources();
    } else {
      pageWords = getResources();
    }
    for (int[] item :
        new int[][] {
          {R.id.profile_heading, R.string.profile_heading},
          {R.id.profile_name_label, R.string.profile_display_name},
          {R.id.profile_email_label, R.string.profile_email},
          {R.id.profile_email, R.string.profile_email_unknown},
          {R.id.profile_user_label, R.string.profile_user_id},
          {R.id.profile_save, R.string.profile_save},
          {R.id.profile_write_notice, R.string.profile_write_unavailable},
          {R.id.profile_retry, R.string.profile_retry}
        }) {
      ((TextView) findViewById(item[0])).setText(words(item[1]));
    }
    findViewById(R.id.profile_back).setContentDescription(words(R.string.profile_back));
    // Save's description names writing as unavailable until renderEdit() opens an edit field.
    save.setContentDescription(words(R.string.profile_write_unavailable));
    editAction.setText(words(R.string.profile_edit_name));
  }

  /**
   * The null checks let it run before the views and pageWords exist. The write notice is reset
   * only after applyLanguage() has run.
   */
  private void clearEditingUI() {
    confirmation = null;
    if (confirmDialog != null) {
      confirmDialog.dismiss();
      confirmDialog = null;
    }
    removeNameInput();
    if (editAction != null) {
      editAction.setVisibility(View.GONE);
      editAction.setEnabled(false);
      editAction.setClickable(false);
      editAction.setFocusable(false);
    }
    if (save != null) {
      setSaveAvailable(false);
    }
    if (pageWords != null) {
      ((TextView) findViewById(R.id.profile_write_notice))
          .setText(words(R.string.profile_write_unavailable));
    }
  }

  /**
   * Puts the name label back at the index the input held, so the layout order is kept.
   */
  private void removeNameInput() {
    if (nameInput == null) {
      return;
    }
    ViewGroup parent = (ViewGroup) nameInput.getParent();
    if (parent != null) {
      int index = parent.indexOfChild(nameInput);
      parent.removeView(nameInput);
      parent.addView(name, index);
    }
    nameInput = null;
  }

  /**
   * Invalidates outstanding work and stops only the editor, then resets to the cancelled message;
   * Retry then reloads the read view.
   */
  private void cancelEditing() {
    synchronized (lifecycleLock) {
      generation++;
      if (editor != null) {
        editor.stop();
      }
    }
    if (pending != null) {
      pending.cancel(true);
    }
    pending = null;
    worker.purge();
    clearFacts(R.string.profile_edit_cancelled);
  }

  /**
   * First re-presents the snapshot on screen, read or edit, and accepts only if the callback ran
   * before presentIfCurrent returned. With no snapshot, or if it is not accepted, the page shows
   * session-unverified. Only then does it start a new request that creates an editor and reads an
   * edit snapshot.
   */
  private void beginEdit() {
    final boolean[] accepted = {false};
    final long prior;
    synchronized (lifecycleLock) {
      prior = generation;
    }
    // The edit action is disabled while submitting and while a parked draft is frozen.
    if (!current(prior) || !editAction.isEnabled()) {
      return;
    }
    if (readObservation != null && reader != null) {
      reader.presentIfCurrent(readObservation, () -> accepted[0] = true);
    } else if (editObservation != null && editor != null) {
      editor.presentIfCurrent(editObservation, () -> accepted[0] = true);
    }
    if (!accepted[0]) {
      clearFacts(R.string.profile_session_unverified);
      return;
    }
    final long request;
    synchronized (lifecycleLock) {
      // Checked again because the presentIfCurrent call above ran in between.
      if (!current(prior)) {
        return;
      }
      request = ++generation;
      if (reader != null) {
        reader.stop();
      }
      if (editor != null) {
        editor.stop();
      }
    }
    clearFacts(R.string.profile_edit_reading);
    retry.setVisibility(View.GONE);
    if (pending != null) {
      pending.cancel(true);
    }
    worker.purge();
    try {
      pending =
          worker.submit(
              () -> {
                if (!current(request)) {
                  return;
                }
                final VerifiedOwnerProfileEdit delivery;
                try {
                  delivery =
                      ViewerProfileEditRuntime.create(getApplicationContext());
                } catch (RuntimeException ignored) {
                  ui.post(() -> failure(request, R.string.profile_storage_unavailable));
                  return;
                }
                final long cycle;
                // Same store-or-stop pattern as restoreDraft(): leave() either stops this editor
                // or the task stops it.
                synchronized (lifecycleLock) {
                  if (!current(request)) {
                    delivery.stop();
                    return;
                  }
                  editor = delivery;
                  cycle = delivery.activate();
                }
                final VerifiedOwnerProfileEdit.Snapshot result = delivery.read(cycle);
                ui.post(
                    () -> {
                      if (!current(request)) {
                        return;
                      }
                      if (!delivery.presentIfCurrent(result, () -> renderEdit(result))) {
                        failure(request, R.string.profile_session_unverified);
                      }
                    });
              });
    } catch (RuntimeException ignored) {
      failure(request, R.string.profile_unavailable);
    }
  }

  /**
   * READY opens the edit field, SAVED shows the record with a result message, UNKNOWN and CONFLICT
   * offer to read the current value, and every other status maps to a message as in render().
   */
  private void renderEdit(VerifiedOwnerProfileEdit.Snapshot result) {
    clearFacts(R.string.profile_unavailable);
    editObservation = result;
    if (result.status != VerifiedOwnerProfileEdit.Status.READY
        && result.status != VerifiedOwnerProfileEdit.Status.SAVED) {
      if (result.status == VerifiedOwnerProfileEdit.Status.UNKNOWN
          || result.status == VerifiedOwnerProfileEdit.Status.CONFLICT) {
        status.setText(
            words(
                result.status == VerifiedOwnerProfileEdit.Status.UNKNOWN
                    ? R.string.profile_edit_unknown
                    : R.string.profile_edit_conflict));
        // With no nameInput, tapping the action goes to beginEdit(), which re-presents this
        // snapshot and then reads a fresh one.
        editAction.setText(words(R.string.profile_edit_read_current));
        editAction.setVisibility(View.VISIBLE);
        editAction.setEnabled(true);
        editAction.setClickable(true);
        editAction.setFocusable(true);
        retry.setVisibility(View.GONE);
        return;
      }
      status.setText(
          words(
              result.status == VerifiedOwnerProfileEdit.Status.GUEST
                  ? R.string.profile_guest
                  : result.status == VerifiedOwnerProfileEdit.Status.STORAGE_UNAVAILABLE
                      ? R.string.profile_storage_unavailable
                      : result.status == VerifiedOwnerProfileEdit.Status.SESSION_UNVERIFIED
                              ? R.string.profile_session_unverified
                              : R.string.profile_unavailable));
      if (result.status == VerifiedOwnerProfileEdit.Status.GUEST) {
        retry.setVisibility(View.GONE);
      }
      return;
    }
    OwnerProfileEditClient.Record record = result.record;
    name.setText(
        record.displayName == null ? words(R.string.profile_name_not_recorded) : record.displayName);
    user.setText(record.userID);
    updatedAt.setText(words(R.string.profile_recorded_at, record.asOf));
    retry.setVisibility(View.GONE);
    editAction.setVisibility(View.VISIBLE);
    editAction.setEnabled(true);
    editAction.setClickable(true);
    editAction.setFocusable(true);
    ((TextView) findViewById(R.id.profile_write_notice)).setText(words(R.string.profile_edit_scope));
    // Boolean.TRUE.equals treats a null changed as false, so only an explicit true shows "saved"
    // and the banner, which hides after 4000 ms.
    if (result.status == VerifiedOwnerProfileEdit.Status.SAVED) {
      status.setText(
          words(
              Boolean.TRUE.equals(record.changed)
                  ? R.string.profile_edit_saved
                  : R.string.profile_edit_unchanged));
      if (Boolean.TRUE.equals(record.changed)) {
        savedFeedbackText.setText(words(R.string.profile_edit_saved));
        savedFeedback.setVisibility(View.VISIBLE);
        ui.removeCallbacks(hideSavedFeedback);
        ui.postDelayed(hideSavedFeedback, 4000);
      }
      editAction.setText(words(R.string.profile_edit_name));
      return;
    }
    // Swap the name label for an input styled like it, in the same slot.
    ViewGroup parent = (ViewGroup) name.getParent();
    // The input copies the label's layout params, padding, gravity, pixel text size and colour so
    // that it fills the same slot, and it takes over the label's id.
    int index = parent.indexOfChild(name);
    nameInput = new EditText(this);
    nameInput.setId(R.id.profile_name);
    nameInput.setLayoutParams(name.getLayoutParams());
    nameInput.setMinHeight(name.getMinHeight());
    nameInput.setPadding(
        name.getPaddingLeft(),
        name.getPaddingTop(),
        name.getPaddingRight(),
        name.getPaddingBottom());
    nameInput.setGravity(name.getGravity());
    nameInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, name.getTextSize());
    nameInput.setTextColor(name.getCurrentTextColor());
    nameInput.setTypeface(nameFont);
    nameInput.setIncludeFontPadding(false);
    // Saved state is disabled to match styleTree(); drafts survive only through the suspended
    // fields.
    nameInput.setSaveEnabled(false);
    nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The autofill setting exists only from API 26, hence the version check.
      nameInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }
    rounded(nameInput, 12, Color.WHITE);
    // A null name starts the field empty.
    nameInput.setText(record.displayName == null ? "" : record.displayName);
    parent.removeView(name);
    parent.addView(nameInput, index);
    nameInput.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke re-evaluates Save and the status line.
            updateSave();
          }

          @Override
          public void afterTextChanged(Editable value) {}
        });
    editAction.setText(words(R.string.profile_edit_cancel));
    status.setText(words(R.string.profile_edit_ready));
    save.setContentDescription(words(R.string.profile_save));
    updateSave();
  }

  /**
   * Save is ready only with an open field, no pending confirmation, a READY snapshot and a name
   * that OwnerProfileEditClient.validTarget accepts. The status line changes only when no
   * confirmation is pending.
   */
  private void updateSave() {
    boolean ready =
        nameInput != null
            && confirmation == null
            && editObservation != null
            && editObservation.status == VerifiedOwnerProfileEdit.Status.READY
            && OwnerProfileEditClient.validTarget(nameInput.getText().toString());
    setSaveAvailable(ready);
    if (nameInput != null && confirmation == null) {
      status.setText(words(ready ? R.string.profile_edit_ready : R.string.profile_edit_invalid));
    }
  }

  /**
   * Toggles enabled, clickable and focusable together and repaints the button in the active or
   * inactive colours.
   */
  private void setSaveAvailable(boolean ready) {
    save.setEnabled(ready);
    save.setClickable(ready);
    save.setFocusable(ready);
    rounded(save, 14, ready ? 0xffB92157 : 0xffEDE7F2);
    save.setTextColor(ready ? Color.WHITE : 0xff7E7785);
  }

  /**
   * The guard blocks a disabled Save, missing state or a second dialog. The current generation is
   * taken as this edit's token, and the dialog's callbacks and the submit use that token and
   * editor.
   */
  private void requestConfirmation() {
    if (!save.isEnabled()
        || nameInput == null
        || editObservation == null
        || editor == null
        || confirmation != null) {
      return;
    }
    final long request;
    synchronized (lifecycleLock) {
      request = generation;
    }
    if (!current(request)) {
      return;
    }
    final VerifiedOwnerProfileEdit delivery = editor;
    final VerifiedOwnerProfileEdit.Intent intent;
    try {
      // An EditException from prepare() leaves the field open with the invalid message; a null
      // intent resets to session-unverified.
      intent = delivery.prepare(editObservation, nameInput.getText().toString());
    } catch (OwnerProfileEditClient.EditException ignored) {
      status.setText(words(R.string.profile_edit_invalid));
      return;
    }
    if (intent == null) {
      clearFacts(R.string.profile_session_unverified);
      return;
    }
    // Setting confirmation before updateSave() turns Save off while the dialog is open.
    confirmation = intent;
    updateSave();
    final AlertDialog dialog =
        new AlertDialog.Builder(this)
            .setTitle(words(R.string.profile_edit_confirm_title))
            .setMessage(
                words(
                    R.string.profile_edit_confirm_message,
                    nameInput.getText().length() == 0
                        ? words(R.string.profile_name_not_recorded)
                        : nameInput.getText().toString()))
            .setNegativeButton(
                words(R.string.profile_edit_cancel),
                (d, which) -> {
                  delivery.cancel(intent);
                  // Save is re-enabled only if this intent is still the pending one, so a later
                  // dialog's state is not touched.
                  if (confirmation == intent) {
                    confirmation = null;
                    updateSave();
                  }
                })
            .setPositiveButton(words(R.string.profile_save), (d, which) -> submitEdit(request, delivery, intent))
            .create();
    confirmDialog = dialog;
    // Back or tapping outside the dialog cancels the intent the same way the negative button does.
    dialog.setOnCancelListener(
        d -> {
          delivery.cancel(intent);
          if (confirmation == intent) {
            confirmation = null;
            updateSave();
          }
        });
    dialog.setOnDismissListener(
        d -> {
          // Clears the reference only if it still points to this dialog.
          if (confirmDialog == dialog) {
            confirmDialog = null;
          }
        });
    dialog.show();
  }

  /**
   * Proceeds only if the token, the editor and the pending intent all still match what the dialog
   * captured; otherwise the intent is cancelled. This does not bump generation, so any
   * invalidation during the submit drops its result.
   */
  private void submitEdit(
      long request, VerifiedOwnerProfileEdit delivery, VerifiedOwnerProfileEdit.Intent intent) {
    if (!current(request)
        || editor != delivery
        || confirmation != intent) {
      delivery.cancel(intent);
      return;
    }
    confirmation = null;
    // The field, edit action and Save are locked while submitting; renderEdit() rebuilds them from
    // the result.
    nameInput.setEnabled(false);
    editAction.setEnabled(false);
    setSaveAvailable(false);
    status.setText(words(R.string.profile_edit_submitting));
    try {
      pending =
          worker.submit(
              () -> {
                // A dropped request cancels the intent instead of submitting it.
                if (!current(request)) {
                  delivery.cancel(intent);
                  return;
                }
                final VerifiedOwnerProfileEdit.Snapshot result = delivery.submit(intent);
                ui.post(
                    () -> {
                      if (!current(request)) {
                        return;
                      }
                      // The submit result goes through renderEdit(), where SAVED shows the record
                      // and the saved message.
                      if (!delivery.presentIfCurrent(result, () -> renderEdit(result))) {
                        failure(request, R.string.profile_session_unverified);
                      }
                    });
              });
    } catch (RuntimeException ignored) {
      // A rejected submit cancels the intent before showing the failure.
      delivery.cancel(intent);
      failure(request, R.string.profile_unavailable);
    }
  }

  /**
   * Uses pageWords when set, otherwise the app resources, and formats the string with the given
   * arguments.
   */
  private String words(int id, Object... arguments) {
    Resources resources = pageWords == null ? getResources() : pageWords;
    return resources.getString(id, arguments);
  }
}
