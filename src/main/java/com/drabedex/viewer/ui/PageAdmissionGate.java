package com.drabedex.viewer.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.GuestIdentityRuntime;
import com.drabedex.viewer.security.SessionPairChanges;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Runs one screen's identity admission on a worker and reports the result on
 * the main thread. Results of a superseded request, a changed identity
 * revision or a finishing activity are dropped. */
final class PageAdmissionGate implements AutoCloseable {
  private final Activity activity;
  // Catalog pages are admitted through the catalog read runtime.
  private final boolean catalog;
  private final ExecutorService worker =
      Executors.newSingleThreadExecutor();
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Written on the worker and read by stop() on another thread, so stop() can close a runtime that
   * is still admitting.
   */
  private volatile GuestIdentityRuntime runtime;
  private volatile boolean ready;
  private volatile boolean closed;
  // Set when a guest hosted by Home was admitted without a worker run.
  private boolean hostedGuest;
  private boolean pendingMemberImport;
  private volatile long sequence;
  /**
   * -1L means no admission has been granted.
   */
  private volatile long revision = -1L;

  private PageAdmissionGate(Activity activity, boolean catalog) {
    this.activity = activity;
    this.catalog = catalog;
  }

  PageAdmissionGate(Activity activity) {
    this(activity, false);
  }

  /** Builds a gate that admits catalog pages. */
  static PageAdmissionGate forCatalog(Activity activity) {
    return new PageAdmissionGate(activity, true);
  }

  private boolean currentHostedGuest() {
    return activity instanceof MainActivity main
        && main.currentAdmission() && !main.isHomeUser();
  }

  boolean ready() {
    // Admission is valid only for the identity revision it was granted under
    // and while the hosting Home is still admitted.
    return ready && !closed && revision == SessionPairChanges.revision()
        && (!(activity instanceof MainActivity main) || main.currentAdmission())
        && (!hostedGuest || currentHostedGuest());
  }

  boolean guestOnly() {
    return hostedGuest;
  }

  boolean hasPendingMemberImport() {
    return ready() && pendingMemberImport;
  }

  void start(Result result) {
    // Reports only the allowed flag, ignores the language and never takes the hosted-guest
    // shortcut.
    start(false, (allowed, preferenceLanguage) -> result.complete(allowed));
  }

  void start(boolean allowPendingHandoff, ResultWithLanguage result) {
    // stop() bumps sequence first, so the earlier request no longer matches and its result is
    // dropped.
    stop();
    final long request = sequence;
    final long expectedRevision = SessionPairChanges.revision();
    // A guest whose hosting Home is already admitted completes synchronously, with no worker run
    // or runtime.
    if (allowPendingHandoff && currentHostedGuest()) {
      // The hosting Home already admitted this guest; no runtime is created.
      hostedGuest = true;
      revision = expectedRevision;
      ready = true;
      result.complete(true, null);
      return;
    }
    worker.execute(() -> {
      GuestIdentityRuntime next = null;
      boolean allowed = false;
      boolean checkPendingHandoff = false;
      String preferenceLanguage = null;
      try {
        final PageUiLanguage.Choice choice =
            PageUiLanguage.readOnWorker(activity);
        // The runtime is given this check so it can abandon work once the request is superseded,
        // the revision changes or the activity ends.
        final BooleanSupplier current = () -> !closed
            && request == sequence
            && expectedRevision == SessionPairChanges.revision()
            && !activity.isFinishing()
            && !activity.isDestroyed();
        next = catalog
            ? GuestIdentityRuntime.forCatalogRead(activity, current)
            : new GuestIdentityRuntime(activity, current);
        // Published so stop() or close() can close this runtime while it is still admitting.
        runtime = next;
        // An unreadable language choice falls back to en-US.
        final String exposedLanguage = choice.readable
            ? choice.tag
            : "en-US";
        if (catalog) next.admitCatalogPage(exposedLanguage);
        else next.admit(exposedLanguage);
        checkPendingHandoff = allowPendingHandoff && next.isUser()
            && next.hasPendingHandoff();
        if (!catalog) next.current();
        // Only a checked account preference is reported to the caller.
        if (choice.accountPreferenceChecked) {
          preferenceLanguage = choice.tag;
        }
        allowed = true;
      } catch (Exception rejected) {
        if (BuildConfig.DEBUG) {
          // The debug log records only the exception class and its top frame.
          final StackTraceElement[] frames = rejected.getStackTrace();
          final String origin = frames.length == 0 ? "unknown"
              : frames[0].getClassName() + "."
                  + frames[0].getMethodName() + ":"
                  + frames[0].getLineNumber();
          Log.w(
              "ViewerAdmission",
              "admission failed: "
                  + rejected.getClass().getSimpleName()
                  + " at " + origin);
        }
        allowed = false;
      } finally {
        // The field is cleared only if it still holds this run's runtime. The runtime itself is
        // always closed, so no runtime stays open after a run.
        if (runtime == next) runtime = null;
        if (next != null) next.close();
      }
      final boolean passed = allowed;
      final String finishedLanguage = preferenceLanguage;
      final boolean finishedPendingHandoff = checkPendingHandoff;
      ui.post(() -> {
        // The same checks are repeated on the main thread, because state can change between the
        // worker's finish and this post.
        if (closed || request != sequence
            || expectedRevision != SessionPairChanges.revision()
            || activity.isFinishing() || activity.isDestroyed()) return;
        revision = expectedRevision;
        pendingMemberImport = finishedPendingHandoff;
        ready = passed;
        result.complete(passed, finishedLanguage);
      });
    });
  }

  void stop() {
    sequence++;
    hostedGuest = false;
    pendingMemberImport = false;
    ready = false;
    revision = -1L;
    final GuestIdentityRuntime current = runtime;
    runtime = null;
    if (current != null) current.close();
  }

  @Override public void close() {
    // closed is set before stop(), so a running admission sees itself as stale. shutdown() still
    // lets a queued task run, but that task's result is dropped.
    closed = true;
    stop();
    worker.shutdown();
  }

  interface Result {
    void complete(boolean ready);
  }

  interface ResultWithLanguage {
    void complete(boolean ready, String remoteSaveLanguage);
  }
}
