/*
 * Shows the signed-in owner's notifications as cards with localized message text and read status,
 * and lets the owner mark them all as read. Network work runs on a single worker thread, and each
 * result is posted back to the main thread. The main paths are: load fetches a page, acceptPage
 * stores it, queryStatus fills in read state and copy, and renderRows draws the cards; sendMark
 * marks all as read and then runs queryStatus again. Every async step captures the generation
 * counter and the session revision, and current() drops its result once either has moved. leave,
 * fail and session changes close the bound clients and reset the screen.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.data.OwnerNotificationMessagesClient;
import com.drabedex.viewer.data.OwnerNotificationReadStateClient;
import com.drabedex.viewer.data.OwnerNotificationsPager;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LiveNotificationsActivity extends Activity {
  /**
   * Guards the handoff of visible, closing, generation, readState and pager between the main
   * thread, the worker and the session-change callback.
   */
  private final Object lifecycleLock = new Object();
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * One thread plus a queue of capacity one: one task can run and one can wait. Any further submit
   * throws RejectedExecutionException, which the catch blocks in load, queryStatus and sendMark
   * turn into fail.
   */
  private final ThreadPoolExecutor worker =
      new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1));

  private OwnerNotificationsPager pager;
  private volatile OwnerNotificationReadStateClient readState;
  private volatile OwnerNotificationMessagesClient messages;
  private AlertDialog confirmation;
  private AutoCloseable sessionObservation;
  private Future<?> pending;
  /**
   * Incremented by every load, leave and session change. Async callbacks compare their captured
   * value with it, so any later increment silently drops their results.
   */
  private volatile long generation;

  /**
   * Cycle token returned by pager.activate() and passed to query. Appended pages reuse it rather
   * than starting a new cycle.
   */
  private long cycle;
  private boolean visible;
  private boolean closing;
  private boolean busy;
  private boolean statusReady;
  /**
   * Set before a mark-all request is sent and cleared only when a later status query returns
   * READY. It is saved in the instance state, so a recreated activity shows the unknown state and
   * waits for a manual recheck instead of loading on its own.
   */
  private boolean recheckRequired;
  /**
   * Session revision under which the shown records were accepted. Appending more rows and marking
   * all as read are tied to it.
   */
  private long displayedRevision;
  private List<OwnerNotificationMessagesClient.Item> copy = new ArrayList<>();
  /**
   * Language tag sent with message queries. applyLanguage limits it to four supported tags.
   */
  private String locale = "en-US";
  private Typeface regular;
  private Typeface bold;
  private final List<OwnerNotificationsPager.Item> records = new ArrayList<>();
  private List<OwnerNotificationReadStateClient.Item> statuses = new ArrayList<>();
  private OwnerNotificationsPager.Snapshot metadata;

  private View back;
  private TextView heading;
  private TextView note;
  private TextView owner;
  private Button refresh;
  private Button mark;
  private TextView status;
  private TextView receipt;
  private LinearLayout rows;
  private Button more;
  private Resources pageWords;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // FLAG_SECURE keeps the notification contents out of screenshots and the recent-apps preview.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    recheckRequired = savedInstanceState != null
        && savedInstanceState.getBoolean("notifications_recheck_required", false);
    regular = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf");
    bold = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
    getWindow().setStatusBarColor(0xffffffff);
    getWindow().setNavigationBarColor(0xffffffff);
    int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
    getWindow().getDecorView().setSystemUiVisibility(lightBars);
    setContentView(R.layout.activity_live_notifications);
    ScrollView root = findViewById(R.id.notifications_root);
    View insets = findViewById(R.id.notifications_insets);
    // On API 30 and later the window draws edge to edge, and the insets view pads itself by the
    // system bars and display cutout.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      insets.setOnApplyWindowInsetsListener((view, value) -> {
        Insets bars = value.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return value;
      });
      insets.requestApplyInsets();
    }

    back = findViewById(R.id.notifications_back);
    heading = findViewById(R.id.notifications_heading);
    note = findViewById(R.id.notifications_note);
    owner = findViewById(R.id.notifications_owner);
    refresh = findViewById(R.id.notifications_recheck);
    mark = findViewById(R.id.notifications_mark_all);
    status = findViewById(R.id.notifications_status);
    receipt = findViewById(R.id.notifications_receipt);
    rows = findViewById(R.id.notifications_records);
    more = findViewById(R.id.notifications_more);
    type(heading, 26, 39, true);
    for (TextView view : new TextView[] { note, owner, receipt }) type(view, 13, 20, false);
    type(status, 14, 21, false);
    status.setPadding(dp(16), dp(16), dp(16), dp(16));
    // This local shadows the back field, which is why the click listener below uses this.back.
    GradientDrawable back = new GradientDrawable();
    back.setColor(0xffffffff);
    back.setCornerRadius(dp(16));
    status.setBackground(back);
    for (Button button : new Button[] { refresh, mark, more }) styleButton(button);

    this.back.setOnClickListener(view -> finish());
    refresh.setOnClickListener(view -> load(false));
    more.setOnClickListener(view -> load(true));
    mark.setOnClickListener(view -> prepareMark());
    // On a session change, bumps generation so in-flight results are dropped, closes the
    // read-state and message clients outside the lock, and tells the pager. The UI reset is posted
    // and applies only if no newer generation started in the meantime.
    sessionObservation = SessionPairChanges.observe(() -> {
      final long request;
      OwnerNotificationReadStateClient retired;
      OwnerNotificationsPager retiredPager;
      synchronized (lifecycleLock) {
        request = ++generation;
        retired = readState;
        readState = null;
        retiredPager = pager;
      }
      if (retired != null) retired.close();
      retireMessages();
      if (retiredPager != null) retiredPager.onSessionChanged();
      ui.post(() -> {
        synchronized (lifecycleLock) { if (request != generation || isDestroyed()) return; }
        clearAll(R.string.notifications_unverified);
      });
    });
    // A null choice is passed because the worker has not yet read a language choice; load later
    // reapplies the language it reads.
    applyLanguage(null);
    clearAll(R.string.notifications_unverified);
  }

  @Override protected void onResume() {
    super.onResume();
    synchronized (lifecycleLock) { visible = true; }
    // After a mark-all whose outcome was never confirmed, the screen shows the unknown state and
    // only enables recheck, so it does not quietly reload.
    if (recheckRequired) {
      clearAll(R.string.notifications_unknown);
      refresh.setEnabled(true);
    } else {
      load(false);
    }
  }

  @Override protected void onPause() {
    leave();
    super.onPause();
  }

  @Override protected void onDestroy() {
    leave();
    if (sessionObservation != null) {
      try { sessionObservation.close(); } catch (Exception ignored) { }
    }
    sessionObservation = null;
    // shutdownNow also interrupts a task that is still running. onDestroy calls leave first, so
    // any result it posts is already stale.
    worker.shutdownNow();
    super.onDestroy();
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("notifications_recheck_required", recheckRequired);
    super.onSaveInstanceState(outState);
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // leave invalidates work started under the old configuration. visible is then restored because
    // the activity stays on screen.
    leave();
    synchronized (lifecycleLock) { visible = true; }
    if (!recheckRequired) {
      load(false);
    } else {
      applyLanguage(null);
      clearAll(R.string.notifications_unknown);
    }
  }

  @Override public void finish() {
    // closing is set before leave, so clearAll leaves refresh disabled and current() rejects any
    // late result.
    synchronized (lifecycleLock) { closing = true; }
    leave();
    super.finish();
  }

  @Override public void finishAfterTransition() {
    synchronized (lifecycleLock) { closing = true; }
    leave();
    super.finishAfterTransition();
  }

  /**
   * Invalidates all in-flight work by bumping generation, then closes the read-state and message
   * clients outside the lock. The pager is stopped but kept in its field, so the next load calls
   * activate() on it again. Only the most recent future is cancelled; purge drops cancelled tasks
   * still in the queue.
   */
  private void leave() {
    final OwnerNotificationsPager retired;
    OwnerNotificationReadStateClient retiredReader;
    synchronized (lifecycleLock) {
      visible = false;
      generation++;
      retiredReader = readState;
      readState = null;
      retired = pager;
    }
    if (retiredReader != null) retiredReader.close();
    retireMessages();
    if (retired != null) retired.stop();
    if (pending != null) pending.cancel(true);
    pending = null;
    worker.purge();
    // rows is null if finish runs before onCreate has bound the views.
    if (rows != null) {
      clearAll(recheckRequired
          ? R.string.notifications_unknown : R.string.notifications_unverified);
    }
  }

  /**
   * The session-revision check rejects results from an old session even before the session
   * observer has bumped generation.
   */
  private boolean current(long request, long sessionRevision) {
    synchronized (lifecycleLock) {
      return visible && !closing && generation == request
          && sessionRevision == SessionPairChanges.revision()
          && !isFinishing() && !isDestroyed();
    }
  }

  /**
   * Resets the page data, busy and statusReady, and dismisses any open confirmation.
   * recheckRequired and displayedRevision are left unchanged. Refresh is enabled only while the
   * activity is visible and not closing.
   */
  private void clearAll(int state) {
    if (confirmation != null) { confirmation.dismiss(); confirmation = null; }
    records.clear();
    statuses = new ArrayList<>();
    copy = new ArrayList<>();
    metadata = null;
    busy = false;
    statusReady = false;
    rows.removeAllViews();
    owner.setText("");
    receipt.setText("");
    status.setText(words(state));
    mark.setEnabled(false);
    more.setVisibility(View.GONE);
    refresh.setEnabled(visible && !closing);
  }

  /**
   * With append false, starts a fresh first page. With append true, fetches the next page and
   * keeps the existing rows. Append is refused unless statuses are ready, a next cursor exists,
   * the shown rows belong to the current session revision and no mark outcome is pending.
   */
  private void load(boolean append) {
    final long sessionRevision = SessionPairChanges.revision();
    final long request;
    OwnerNotificationReadStateClient retired;
    final OwnerNotificationsPager selected;
    final List<OwnerNotificationsPager.Item> priorItems;
    synchronized (lifecycleLock) {
      if (!visible || closing || busy || (append && (!statusReady || metadata == null
          || metadata.nextCursor == null || displayedRevision != sessionRevision
          || recheckRequired))) {
        return;
      }
      request = ++generation;
      retired = readState;
      readState = null;
      selected = pager;
      // The existing rows are copied here because clearAll below empties records before the new
      // page arrives.
      priorItems = append ? new ArrayList<>(records) : new ArrayList<>();
    }
    if (retired != null) retired.close();
    retireMessages();
    final long activeCycle;
    // Append reuses the current cycle. A fresh load calls activate() on an existing pager to start
    // a new cycle. With no pager yet, 0 tells the worker to create one and use the cycle it opens.
    if (append) {
      activeCycle = cycle;
    } else if (selected == null) {
      activeCycle = 0;
    } else {
      activeCycle = selected.activate();
    }
    if (!append && activeCycle != 0) {
      synchronized (lifecycleLock) { if (current(request, sessionRevision)) cycle = activeCycle; }
    }
    // busy must be set after clearAll, because clearAll resets it to false.
    clearAll(R.string.notifications_loading);
    busy = true;
    refresh.setEnabled(false);
    try {
      pending = worker.submit(() -> {
        // The language choice is read on the worker, before the staleness check, and applied only
        // when the page is shown.
        PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(getApplicationContext());
        OwnerNotificationsPager local;
        synchronized (lifecycleLock) {
          if (!current(request, sessionRevision)) return;
          local = pager;
        }
        try {
          // The first load builds the pager on the worker. It checks current() again before and
          // inside the lock, and a pager that lost the race is stopped rather than kept.
          if (local == null) {
            local = new OwnerNotificationsPager(BuildConfig.CATALOG_API_BASE_URL,
                new AndroidSessionStore(getApplicationContext()).ownerPairStore());
            long opened = local.activate();
            if (!current(request, sessionRevision)) { local.stop(); return; }
            boolean retain;
            synchronized (lifecycleLock) {
              retain = current(request, sessionRevision);
              if (retain) {
                pager = local;
                cycle = opened;
              }
            }
            if (!retain) { local.stop(); return; }
          }
          // For example, with activeCycle 0 and a newly opened pager, cycle was just set to its
          // opened value, so query uses that value.
          long activeAttempt = activeCycle == 0 ? cycle : activeCycle;
          OwnerNotificationsPager.Snapshot result = local.query(activeAttempt);
          OwnerNotificationsPager resultPager = local;
          ui.post(() -> {
            if (!current(request, sessionRevision)) return;
            applyLanguage(choice);
            // If presentIfCurrent returns false, acceptPage is not treated as applied, and the
            // page is reported as unverified.
            if (!resultPager.presentIfCurrent(result,
                    () -> acceptPage(sessionRevision, result, priorItems))) {
              fail(request, sessionRevision, R.string.notifications_unverified);
              return;
            }
            // acceptPage sets metadata only for READY or EMPTY pages. For a guest or failed page
            // metadata stays null, so the chain stops here and the message from acceptPage remains
            // on screen.
            if (metadata != result || !current(request, sessionRevision)) return;
            OwnerNotificationReadStateClient sameCycle = resultPager.bindReadState(result);
            if (sameCycle == null) {
              fail(request, sessionRevision, R.string.notifications_unverified);
              return;
            }
            // The read-state client is stored only while this request is still current. Otherwise
            // it is closed right away so it cannot outlive its request.
            synchronized (lifecycleLock) {
              if (current(request, sessionRevision)) readState = sameCycle;
            }
            if (!current(request, sessionRevision) || readState != sameCycle) {
              sameCycle.close();
              return;
            }
            messages = resultPager.bindMessages(result);
            queryStatus(request, sessionRevision, sameCycle);
          });
        } catch (RuntimeException requestFailure) {
          // Any runtime failure while creating the pager or running the query reaches the UI as
          // the unavailable state.
          ui.post(() -> fail(request, sessionRevision, R.string.notifications_unavailable));
        }
      });
    } catch (RuntimeException overload) {
      fail(request, sessionRevision, R.string.notifications_unavailable);
    }
  }

  /**
   * Any status other than READY or EMPTY clears the page with the guest or unavailable message.
   * Otherwise the earlier rows come first, then the new page: 20 prior items plus 10 new ones give
   * 30 rows.
   */
  private void acceptPage(long sessionRevision, OwnerNotificationsPager.Snapshot result,
      List<OwnerNotificationsPager.Item> priorItems) {
    if (result.status != OwnerNotificationsPager.Status.READY
        && result.status != OwnerNotificationsPager.Status.EMPTY) {
      clearAll(result.status == OwnerNotificationsPager.Status.GUEST
          ? R.string.notifications_guest : R.string.notifications_unavailable);
      return;
    }
    metadata = result;
    records.addAll(priorItems);
    records.addAll(result.items);
    displayedRevision = sessionRevision;
    renderRows();
  }

  /**
   * Locks the controls while it re-queries read state, and message copy when a messages client is
   * bound, for every shown row, including rows from earlier pages.
   */
  private void queryStatus(long request, long sessionRevision,
      OwnerNotificationReadStateClient client) {
    statuses = new ArrayList<>();
    statusReady = false;
    busy = true;
    mark.setEnabled(false);
    more.setVisibility(View.GONE);
    refresh.setEnabled(false);
    renderRows();
    List<String> identifiers = new ArrayList<>();
    for (OwnerNotificationsPager.Item item : records) identifiers.add(item.notificationID);
    try {
      pending = worker.submit(() -> {
        OwnerNotificationMessagesClient contextClient = messages;
        OwnerNotificationMessagesClient.Result contextResult = contextClient == null ? null
            : contextClient.query(identifiers, locale);
        OwnerNotificationReadStateClient.Result result = client.query(identifiers);
        ui.post(() -> {
          // A stale result is discarded. discardOldRevision resets the screen only when the
          // session revision has changed.
          if (!current(request, sessionRevision) || readState != client) {
            discardOldRevision(request, sessionRevision);
            return;
          }
          // Copy is used only if the same messages client is still bound, it returned READY, and
          // its presentIfCurrent accepted the result. Otherwise rows fall back to the
          // message-unavailable text.
          boolean contextReady = contextClient != null && messages == contextClient
              && contextResult != null
              && contextResult.status == OwnerNotificationMessagesClient.Status.READY
              && contextClient.presentIfCurrent(contextResult,
                  () -> copy = contextResult.items);
          if (!contextReady) copy = new ArrayList<>();
          if (!client.presentIfCurrent(result, () -> {
            busy = false;
            refresh.setEnabled(true);
            // Only a READY status clears recheckRequired and enables mark-all and more. Any other
            // status leaves every row showing unknown status.
            if (result.status == OwnerNotificationReadStateClient.Status.READY) {
              statuses = result.items;
              statusReady = true;
              recheckRequired = false;
              status.setText(words(records.isEmpty()
                  ? R.string.notifications_empty
                  : (contextReady ? R.string.notifications_ready
                      : R.string.notifications_message_unavailable)));
              mark.setEnabled(!records.isEmpty());
              more.setVisibility(metadata.nextCursor == null ? View.GONE : View.VISIBLE);
            } else {
              statuses = new ArrayList<>();
              statusReady = false;
              status.setText(words(recheckRequired
                  ? R.string.notifications_unknown : R.string.notifications_status_unknown));
            }
            renderRows();
          })) fail(request, sessionRevision, R.string.notifications_unverified);
        });
      });
    } catch (RuntimeException overload) {
      fail(request, sessionRevision, R.string.notifications_unavailable);
    }
  }

  /**
   * Captures the generation, displayed revision and client at tap time. If any of them changes
   * before the user confirms, sendMark returns without sending.
   */
  private void prepareMark() {
    final long request = generation;
    final long sessionRevision = displayedRevision;
    final OwnerNotificationReadStateClient client = readState;
    if (!current(request, sessionRevision) || busy || !statusReady || recheckRequired
        || client == null || records.isEmpty()) return;
    confirmation = new AlertDialog.Builder(this)
        .setTitle(words(R.string.notifications_mark_all))
        .setMessage(words(R.string.notifications_mark_scope))
        .setNegativeButton(words(R.string.notifications_cancel), (dialog, value) -> { })
        .setPositiveButton(words(R.string.notifications_confirm),
            (dialog, value) -> sendMark(request, sessionRevision, client))
        .create();
    confirmation.show();
  }

  private void sendMark(long request, long sessionRevision,
      OwnerNotificationReadStateClient client) {
    if (!current(request, sessionRevision) || readState != client || busy || !statusReady
        || recheckRequired) return;
    // recheckRequired is set before the request is sent, because the outcome is unknown until a
    // status query confirms it. Because the flag is saved, this survives recreation.
    recheckRequired = true;
    busy = true;
    statusReady = false;
    statuses = new ArrayList<>();
    receipt.setText("");
    mark.setEnabled(false);
    more.setVisibility(View.GONE);
    refresh.setEnabled(false);
    status.setText(words(R.string.notifications_marking));
    renderRows();
    try {
      pending = worker.submit(() -> {
        OwnerNotificationReadStateClient.Result result = client.markAll();
        ui.post(() -> {
          if (!current(request, sessionRevision) || readState != client) {
            discardOldRevision(request, sessionRevision);
            return;
          }
          if (!client.presentIfCurrent(result, () -> {
            busy = false;
            refresh.setEnabled(true);
            // CONFIRMED shows how many notifications were newly read, then re-queries status
            // below. REJECTED and other outcomes leave recheckRequired set, so mark-all and more
            // stay off until a manual recheck.
            if (result.status == OwnerNotificationReadStateClient.Status.CONFIRMED) {
              receipt.setText(words(R.string.notifications_marked_count, result.newlyReadCount));
            } else {
              status.setText(words(result.status == OwnerNotificationReadStateClient.Status.REJECTED
                  ? R.string.notifications_rejected
                  : R.string.notifications_unknown));
            }
          })) {
            fail(request, sessionRevision, R.string.notifications_unverified);
            return;
          }
          if (result.status == OwnerNotificationReadStateClient.Status.CONFIRMED
              && current(request, sessionRevision) && readState == client) {
            queryStatus(request, sessionRevision, client);
          }
        });
      });
    } catch (RuntimeException overload) {
      // recheckRequired is already set here, so fail would show the unknown state whatever state
      // it is given.
      fail(request, sessionRevision, R.string.notifications_unknown);
    }
  }

  /**
   * Does nothing for a request that is no longer current. Otherwise it closes both clients, stops
   * the pager, and shows unknown instead of the given state while a mark outcome is pending.
   */
  private void fail(long request, long sessionRevision, int state) {
    if (!current(request, sessionRevision)) return;
    final OwnerNotificationReadStateClient retiredReader;
    final OwnerNotificationsPager retired;
    synchronized (lifecycleLock) {
      retiredReader = readState;
      readState = null;
      retired = pager;
    }
    if (retiredReader != null) retiredReader.close();
    retireMessages();
    if (retired != null) retired.stop();
    clearAll(recheckRequired ? R.string.notifications_unknown : state);
  }

  /**
   * Rebuilds every card from scratch. For each record it does a linear search for its copy and,
   * once statuses are ready, for its read-state item.
   */
  private void renderRows() {
    rows.removeAllViews();
    for (OwnerNotificationsPager.Item item : records) {
      LinearLayout card = column();
      card.setMinimumHeight(dp(68));
      card.setPadding(dp(16), dp(12), dp(16), dp(12));
      GradientDrawable shape = new GradientDrawable();
      shape.setColor(0xffffffff);
      shape.setCornerRadius(dp(12));
      card.setBackground(shape);
      LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      layout.topMargin = dp(16);
      rows.addView(card, layout);
      card.setTag("notification-row-" + item.notificationID);

      OwnerNotificationMessagesClient.Item copy = null;
      for (OwnerNotificationMessagesClient.Item candidate : this.copy) {
        if (item.notificationID.equals(candidate.notificationID)) {
          copy = candidate;
          break;
        }
      }
      TextView title = text(14, true);
      title.setTag("notification-title-" + item.notificationID);
      title.setText(copy != null && copy.title != null ? copy.title
          : words(R.string.notifications_message_unavailable));
      card.addView(title);
      TextView body = text(12, false);
      body.setTag("notification-body-" + item.notificationID);
      body.setText(copy != null && copy.body != null ? copy.body
          : words(R.string.notifications_message_unavailable));
      card.addView(body);
      TextView facts = text(12, false);
      facts.setText(words(R.string.notifications_created, displayTime(item.createdAt)));
      card.addView(facts);
      OwnerNotificationReadStateClient.Item result = null;
      if (statusReady) {
        for (OwnerNotificationReadStateClient.Item candidate : statuses) {
          if (item.notificationID.equals(candidate.notificationID)) {
            result = candidate;
            break;
          }
        }
      }
      TextView read = text(12, false);
      // Three cases: no status item found, found but unread (readAt is null), or read at a
      // formatted time.
      read.setText(result == null ? words(R.string.notifications_status_unknown)
          : result.readAt == null ? words(R.string.notifications_not_marked_read)
          : words(R.string.notifications_read, displayTime(result.readAt)));
      card.addView(read);
    }
  }

  /**
   * Parses an ISO-8601 instant and formats it in the page language and the device time zone. A
   * value that fails to parse is shown as is.
   */
  private String displayTime(String value) {
    try {
      Locale language = (pageWords == null ? getResources() : pageWords)
          .getConfiguration().getLocales().get(0);
      return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
          .withLocale(language)
          .withZone(ZoneId.systemDefault())
          .format(Instant.parse(value));
    } catch (RuntimeException malformed) {
      return value;
    }
  }

  /**
   * Loads the resources for the chosen language and relabels the static texts. An unsupported
   * locale such as fr-FR falls back to en-US for message queries.
   */
  private void applyLanguage(PageUiLanguage.Choice requestChoice) {
    pageWords = PageUiLanguage.resources(this, requestChoice);
    locale = pageWords.getConfiguration().getLocales().get(0).toLanguageTag();
    if (!Arrays.asList("en-US", "zh-CN", "es", "pt-BR").contains(locale)) locale = "en-US";
    heading.setText(words(R.string.notifications_heading));
    note.setText(words(R.string.notifications_note));
    back.setContentDescription(words(R.string.notifications_back));
    refresh.setText(words(R.string.notifications_recheck));
    more.setText(words(R.string.notifications_more));
    mark.setText(words(R.string.notifications_mark_all));
  }

  /**
   * Falls back to the activity's own resources until applyLanguage has set pageWords.
   */
  private String words(int id, Object... arguments) {
    return (pageWords == null ? getResources() : pageWords).getString(id, arguments);
  }

  /**
   * Rounds to whole pixels: at density 2.75, dp(16) gives 44.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private LinearLayout column() {
    LinearLayout output = new LinearLayout(this);
    output.setOrientation(LinearLayout.VERTICAL);
    output.setSaveEnabled(false);
    output.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return output;
  }

  /**
   * Line height follows the text size: 14 gives 20, 12 gives 17, and 17 gives 24.
   */
  private TextView text(int size, boolean strong) {
    TextView view = new TextView(this);
    type(view, size, size == 17 ? 24 : size == 14 ? 20 : 17, strong);
    return view;
  }

  /**
   * Reads and clears the volatile field first, so a client is closed at most once from this path.
   */
  private void retireMessages() {
    OwnerNotificationMessagesClient retired = messages;
    messages = null;
    if (retired != null) retired.close();
  }

  /**
   * Acts only when the session revision has changed since the request began. If the request went
   * stale only because generation moved or visibility changed, the newer owner of the screen
   * handles the UI. It bumps generation to invalidate any other in-flight work.
   */
  private void discardOldRevision(long request, long sessionRevision) {
    synchronized (lifecycleLock) {
      if (!visible || closing || request != generation
          || sessionRevision == SessionPairChanges.revision()) return;
      generation++;
    }
    OwnerNotificationReadStateClient retiredReader = readState;
    readState = null;
    if (retiredReader != null) retiredReader.close();
    retireMessages();
    if (pager != null) pager.stop();
    clearAll(recheckRequired ? R.string.notifications_unknown : R.string.notifications_unverified);
  }

  /**
   * Sets a fixed line height given in sp. Before API 28, extra spacing is added equal to the
   * target height minus the font's natural line spacing.
   */
  private void type(TextView view, int size, int line, boolean strong) {
    view.setTextSize(size);
    view.setTypeface(strong ? bold : regular);
    view.setTextColor(strong ? 0xff281d31 : 0xff756d7c);
    view.setIncludeFontPadding(false);
    view.setSaveEnabled(false);
    view.setLineSpacing(0, 1);
    int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, line,
        getResources().getDisplayMetrics()));
    if (Build.VERSION.SDK_INT >= 28) {
      view.setLineHeight(height);
    } else {
      view.setLineSpacing(height - view.getPaint().getFontMetricsInt(null), 1);
    }
  }

  private void styleButton(Button button) {
    type(button, 15, 21, true);
    button.setAllCaps(false);
    button.setMinHeight(dp(52));
    button.setMinimumHeight(dp(52));
    button.setPadding(dp(16), dp(15), dp(16), dp(16));
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(0xffede7f2);
    shape.setCornerRadius(dp(14));
    button.setBackground(shape);
  }

  private Button button(String tag) {
    Button view = new Button(this);
    view.setTag(tag);
    view.setAllCaps(false);
    view.setTypeface(bold);
    view.setTextSize(14);
    view.setTextColor(0xff281d31);
    view.setMinimumHeight(dp(48));
    view.setSaveEnabled(false);
    return view;
  }
}
