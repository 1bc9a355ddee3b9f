/*
 * A panel view that lets the user check the current playback restriction through
 * PlaybackRiskClient and end a playback session, or re-check an earlier end, showing localized
 * status text. Each action takes a fresh stamp from epoch, does its work on the worker executor,
 * and posts the result back to the view. The result is applied only if the stamp, the stored
 * client, page visibility and the SessionPairChanges revision still match. Ending writes a PENDING
 * entry to a PlaybackRetirementJournal before the server call and marks it complete afterwards.
 * bindPlayback must run before the end controls work, and close() permanently disables the panel.
 */
package com.drabedex.viewer.playbackrisk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabedex.viewer.security.SessionPairChanges;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public final class PlaybackRiskPanel extends LinearLayout implements AutoCloseable {
  private final Activity activity;
  private final String base;
  private final String locale;
  private final Executor worker;
  private final TextView status;
  private final Button read;
  private final Button help;
  private final Button end;
  private final Button receipt;
  private final AutoCloseable observation;
  /**
   * Incremented by every action, retire() and pair change; a worker result carrying an older stamp
   * is discarded.
   */
  private final AtomicLong epoch = new AtomicLong();
  /**
   * Revision captured at construction; currentPage() treats any later revision as a different
   * page.
   */
  private final long pairRevision = SessionPairChanges.revision();
  /**
   * Client of the newest action, or null; retire() swaps it out under the panel's lock.
   */
  private volatile PlaybackRiskClient client;
  /**
   * Last applied query result; the expiry poll watches it until it stops being current.
   */
  private PlaybackRiskClient.Status shown;
  private Supplier<String> playback;
  private Runnable stopMedia;
  private Runnable didRetire;
  private volatile boolean pageVisible;
  private volatile boolean closed;

  public PlaybackRiskPanel(Activity activity, String base, String locale,
      Executor worker) {
    super(activity);
    // Only four locales are accepted, although words() itself falls back to column 0 for any other
    // value; base is not checked here.
    if (activity == null || worker == null
        || !("en-US".equals(locale) || "zh-CN".equals(locale) || "es".equals(locale)
            || "pt-BR".equals(locale)))
      throw new IllegalArgumentException("current page scope required");
    this.activity = activity;
    this.base = base;
    this.locale = locale;
    this.worker = worker;
    setOrientation(VERTICAL);
    ScrollView scroll = new ScrollView(activity);
    scroll.setFillViewport(true);
    addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(VERTICAL);
    content.setPadding(dp(24), dp(8), dp(24), dp(24));
    scroll.addView(content);
    status = new TextView(activity);
    status.setText(words(0));
    status.setTextSize(15);
    status.setTextColor(0xFF281D31);
    status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
    content.addView(status);
    read = button(content, words(1), true);
    read.setOnClickListener(v -> query());
    help = button(content, words(2), false);
    help.setOnClickListener(v -> {
      retire();
      activity.startActivity(new Intent().setClassName(
          activity, "com.drabedex.viewer.ui.RestrictedAppealActivity"));
    });
    end = button(content, words(8), false);
    end.setEnabled(false);
    end.setOnClickListener(v -> end(false));
    receipt = button(content, words(9), false);
    receipt.setEnabled(false);
    receipt.setOnClickListener(v -> end(true));
    // The epoch bump and client close happen directly in the callback, while the view changes are
    // posted to the view's queue.
    observation = SessionPairChanges.observe(() -> {
      epoch.incrementAndGet();
      PlaybackRiskClient c = client;
      if (c != null) c.close();
      post(() -> {
        close();
        // Set after close(), whose retire() would otherwise leave the idle text showing.
        status.setText(words(4));
      });
    });
    // Covers a pair change between capturing pairRevision and registering the observer, which the
    // observer would not report.
    if (SessionPairChanges.revision() != pairRevision) close();
  }

  /**
   * Converts dp to pixels, e.g. dp(14) at density 2.625 gives round(36.75) = 37.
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

  private Button button(LinearLayout parent, String label, boolean primary) {
    Button b = new Button(activity);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextSize(15);
    b.setMinHeight(dp(52));
    b.setPadding(dp(16), dp(12), dp(16), dp(12));
    b.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/Manrope-Bold.ttf"));
    StateListDrawable bg = new StateListDrawable();
    // The disabled state is added first because StateListDrawable uses the first matching entry,
    // and the empty state set matches everything.
    bg.addState(new int[] {-android.R.attr.state_enabled}, surface(0xFFEDE7F2));
    bg.addState(new int[0], surface(primary ? 0xFFB92157 : 0xFFEDE7F2));
    b.setBackgroundTintList(null);
    b.setBackground(bg);
    b.setTextColor(new ColorStateList(
        new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
        new int[] {0xFF756D7C, primary ? 0xFFFFFFFF : 0xFF281D31}));
    LayoutParams params = new LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(12);
    parent.addView(b, params);
    return b;
  }

  /** Binds the real in-process playback identity to the explicit end controls. */
  public void bindPlayback(Supplier<String> playback, Runnable stopMedia, Runnable didRetire) {
    // Rejected after close(); enabling both end buttons here is what makes end() reachable.
    if (playback == null || stopMedia == null || didRetire == null || closed)
      throw new IllegalArgumentException("actual playback callbacks required");
    this.playback = playback;
    this.stopMedia = stopMedia;
    this.didRetire = didRetire;
    end.setEnabled(true);
    receipt.setEnabled(true);
  }

  private void end(boolean readOnly) {
    // Without bindPlayback the callbacks are null, so the click does nothing.
    if (!currentPage() || !isShown() || playback == null) return;
    String current = playback.get();
    // Any value not matching PBS- plus 32 lowercase hex digits, including null, becomes an empty
    // string.
    String installed = current != null && current.matches("PBS-[a-f0-9]{32}") ? current : "";
    // A read-only receipt check may go on with nothing installed, because its target can come from
    // the journal.
    if (!readOnly && installed.isEmpty()) {
      status.setText(words(7));
      return;
    }
    // Media is stopped before any server work; if stopping throws, nothing is retired or
    // journaled.
    try {
      stopMedia.run();
    } catch (RuntimeException e) {
      status.setText(words(7));
      return;
    }
    retire();
    // Taken after retire() so this action holds the newest stamp.
    final long stamp = epoch.incrementAndGet();
    setBusy(true);
    status.setText(words(3));
    try {
      worker.execute(() -> {
        PlaybackRiskClient c = null;
        try {
          c = new PlaybackRiskClient(activity.getApplicationContext(), base);
          // Pairs with retire()'s synchronized block: if a retire ran after the stamp was taken,
          // client stays null and later checks reject this result.
          synchronized (PlaybackRiskPanel.this) {
            if (epoch.get() == stamp) client = c;
          }
          String owner = c.ownerDigest();
          PlaybackRetirementJournal journal =
              new PlaybackRetirementJournal(activity.getApplicationContext(), owner);
          PlaybackRetirementJournal.Entry old = journal.read();
          // The journal read can be slow, so the page and stamp are checked again before acting.
          if (!currentPage() || epoch.get() != stamp) {
            c.close();
            return;
          }
          // Recovery is used for receipt checks and when an earlier end was left PENDING, e.g. a
          // crash after journal.pending().
          boolean recovery = readOnly || old != null && "PENDING".equals(old.state);
          // Uses the journaled id when it is pending or when a receipt check has nothing
          // installed; otherwise the id captured at click. Example: end with no journal entry
          // gives installed with recovery false.
          String target = old != null && ("PENDING".equals(old.state) || readOnly && installed.isEmpty())
              ? old.pbs : installed;
          // A failure here goes to the catch below and shows the unconfirmed message.
          if (!target.matches("PBS-[a-f0-9]{32}")) throw new IllegalStateException("original playback unavailable");
          if (!recovery) {
            // Recorded before the server call so an interrupted end is found as PENDING and
            // resumed in recovery mode next time.
            journal.pending(target);
            c.assertCurrent();
            // Throwing here leaves the entry PENDING for a later recovery.
            if (!currentPage() || epoch.get() != stamp) throw new IllegalStateException();
          }
          c.retire(target, recovery);
          c.assertCurrent();
          // Marked complete only after the server retire and a further assertCurrent both succeed.
          journal.complete(target);
          PlaybackRiskClient source = c;
          String targetPbs = target;
          post(() -> {
            // retire() nulls client, so any reset after the worker finished also makes this check
            // fail.
            if (!currentPage() || !isShown() || epoch.get() != stamp || client != source) return;
            try {
              source.assertCurrent();
              retire();
              status.setText(words(10));
              // The owner is told only when the session just ended is the one playing at click
              // time, not a journaled earlier one.
              if (installed.equals(targetPbs) && didRetire != null) didRetire.run();
            } catch (Exception applyFailure) {
              retire();
              status.setText(words(11));
            }
          });
        } catch (Exception failure) {
          // c may never have been stored in client, so the posted block closes it itself.
          PlaybackRiskClient source = c;
          post(() -> {
            // Skipped when a newer action or retire has bumped the epoch, so a stale failure never
            // overwrites newer text.
            if (closed || epoch.get() != stamp) return;
            if (source != null) source.close();
            retire();
            status.setText(words(11));
          });
        }
      });
    } catch (RuntimeException e) {
      retire();
      status.setText(words(11));
    }
  }

  /**
   * End controls stay disabled until bindPlayback has set playback, and all three stay disabled
   * after close().
   */
  private void setBusy(boolean busy) {
    read.setEnabled(!closed && !busy);
    end.setEnabled(!closed && !busy && playback != null);
    receipt.setEnabled(!closed && !busy && playback != null);
  }

  /**
   * True only while open, on the same session pair, and with the window and view visible.
   */
  private boolean currentPage() {
    return !closed && SessionPairChanges.revision() == pairRevision && pageVisible;
  }

  private void query() {
    if (!currentPage() || !isShown()) return;
    retire();
    final long stamp = epoch.incrementAndGet();
    setBusy(true);
    status.setText(words(3));
    try {
      worker.execute(() -> {
        PlaybackRiskClient c = null;
        try {
          c = new PlaybackRiskClient(activity.getApplicationContext(), base);
          synchronized (PlaybackRiskPanel.this) {
            if (epoch.get() == stamp) client = c;
          }
          // Stops before the network query if the page changed while the client was being built.
          if (!currentPage() || epoch.get() != stamp) {
            c.close();
            return;
          }
          PlaybackRiskClient.Status result = c.query();
          PlaybackRiskClient source = c;
          post(() -> {
            if (!currentPage() || !isShown() || epoch.get() != stamp || client != source) return;
            try {
              source.assertCurrent();
              // A result that is already stale is treated like a pair change.
              if (!result.current()) throw new IllegalStateException();
              shown = result;
              status.setText(statusMessage(result, locale));
              setBusy(false);
              // Removing first keeps a single 250 ms expiry poll running.
              removeCallbacks(expiry);
              postDelayed(expiry, 250);
            } catch (Exception applyFailure) {
              retire();
              status.setText(words(4));
            }
          });
        } catch (Exception failure) {
          PlaybackRiskClient source = c;
          post(() -> {
            if (closed || epoch.get() != stamp) return;
            if (source != null) source.close();
            retire();
            status.setText(words(7));
          });
        }
      });
    } catch (RuntimeException e) {
      retire();
      status.setText(words(7));
    }
  }

  /**
   * Polls every 250 ms while a result is shown; when shown is null it keeps rescheduling until
   * retire() removes it.
   */
  private final Runnable expiry = new Runnable() {
    @Override public void run() {
      if (closed) return;
      // Once the shown result stops being current, the panel resets and asks for an explicit
      // re-check.
      if (shown != null && !shown.current()) {
        retire();
        status.setText(words(4));
      } else postDelayed(this, 250);
    }
  };

  /**
   * Bumping the epoch makes every in-flight worker result and posted block ignore itself; the
   * client is closed outside the lock.
   */
  public void retire() {
    PlaybackRiskClient c;
    synchronized (this) {
      epoch.incrementAndGet();
      c = client;
      client = null;
    }
    shown = null;
    if (c != null) c.close();
    removeCallbacks(expiry);
    setBusy(false);
    status.setText(words(0));
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Captures visibility at attach, because the visibility callbacks may not have fired yet.
    pageVisible = getWindowVisibility() == VISIBLE && isShown();
  }

  @Override protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    pageVisible = visibility == VISIBLE;
    // status is null until the constructor assigns it, so the guard keeps retire() from running on
    // callbacks that arrive earlier.
    if (status != null && visibility != VISIBLE) retire();
  }

  @Override protected void onVisibilityChanged(View changed, int visibility) {
    super.onVisibilityChanged(changed, visibility);
    pageVisible = visibility == VISIBLE && getWindowVisibility() == VISIBLE && isShown();
    if (status != null && !pageVisible) retire();
  }

  /**
   * Detaching closes for good; reattaching does not revive the panel.
   */
  @Override protected void onDetachedFromWindow() {
    close();
    super.onDetachedFromWindow();
  }

  /**
   * Idempotent; retire() runs before the callbacks are cleared, and a failure to close the
   * observer is swallowed.
   */
  @Override public void close() {
    if (closed) return;
    closed = true;
    retire();
    playback = null;
    stopMedia = null;
    didRetire = null;
    try {
      observation.close();
    } catch (Exception ignored) {
    }
  }

  /**
   * Maps RISK_REVIEW to row 13 and every other code, including null, to the generic
   * unreadable-restriction row 7.
   */
  static int publicReasonMessageIndex(String code) {
    return "RISK_REVIEW".equals(code) ? 13 : 7;
  }

  /**
   * Restriction takes priority over the concurrency flag; otherwise row 5 when limited and row 6
   * when not.
   */
  static int statusMessageIndex(PlaybackRiskClient.Status result) {
    return result.riskRestricted ? publicReasonMessageIndex(result.publicReasonCode)
        : result.concurrencyLimited ? 5 : 6;
  }

  static String statusMessage(PlaybackRiskClient.Status result, String locale) {
    int index = statusMessageIndex(result);
    // The risk-review reason gets the Account Help guidance in row 12 appended on a new line.
    if (result.riskRestricted && index == 13)
      return words(index, locale) + "\n" + words(12, locale);
    return words(index, locale);
  }

  /** Localized copy for this panel's locale; unknown locales fall back to English. */
  private String words(int n) {
    return words(n, locale);
  }

  /**
   * Rows are indexed by message number and columns by locale; an n outside 0..13 throws
   * ArrayIndexOutOfBoundsException.
   */
  static String words(int n, String locale) {
    String[][] rows = {
        {"Check playback restrictions or manage this playback session.",
            "查看播放限制或管理本次播放。",
            "Consulta las restricciones o administra esta sesión de reproducción.",
            "Veja as restrições ou gerencie esta sessão de reprodução."},
        {"Check current playback limit", "查看当前播放限制",
            "Consultar límite actual", "Verificar limite atual"},
        {"Account Help / Appeal", "账户帮助 / 申诉",
            "Ayuda de cuenta / Apelación",
            "Ajuda da conta / Recurso"},
        {"Checking…", "正在核验…",
            "Consultando…", "Verificando…"},
        {"The original account or source window changed. Check again explicitly.",
            "原账户或来源时效已变化，请明确重新核验。",
            "La cuenta o el plazo cambió. Consulta de nuevo.",
            "A conta ou o prazo mudou. Verifique novamente."},
        {"The current concurrent-device limit is reached. Stop playback on another device or wait for its session to end, then try explicitly. Account Help remains available.",
            "当前同时播放设备已达限制。请在其他设备停止播放或等待其会话结束，再明确重试。仍可使用账户帮助。",
            "Se alcanzó el límite de dispositivos. Detén otra reproducción o espera a que termine su sesión y vuelve a intentarlo. Ayuda sigue disponible.",
            "O limite de dispositivos foi atingido. Pare outra reprodução ou espere a sessão terminar e tente novamente. A ajuda continua disponível."},
        {"No concurrency block was recorded at this check. Rights, entitlement, device risk and the original current session are still checked separately before playback.",
            "本次核验未发现并发阻断。开始播放前仍会独立核验版权、权益、设备风险和原当前会话。",
            "Esta consulta no detectó un bloqueo de concurrencia. Antes de reproducir se verifican derechos, acceso, riesgo y sesión.",
            "Esta consulta não detectou bloqueio de simultaneidade. Direitos, acesso, risco e sessão ainda serão verificados."},
        {"The current playback restriction could not be read. Playback stays under its original checks. Use Account Help for an account or device restriction; an appeal never removes it automatically.",
            "无法读取当前播放限制。播放仍遵循原核验；账户或设备受限可使用账户帮助，申诉不会自动解除限制。",
            "No se pudo consultar la restricción. Se mantienen las comprobaciones originales. Usa Ayuda para restricciones; apelar no las elimina automáticamente.",
            "Não foi possível consultar a restrição. As verificações originais permanecem. Use a Ajuda; um recurso não remove restrições automaticamente."},
        {"End this playback session", "结束本次播放会话",
            "Finalizar esta sesión", "Encerrar esta sessão"},
        {"Check previous session end", "查询原结束回执",
            "Consultar finalización anterior", "Consultar encerramento anterior"},
        {"The server confirmed the original session is ended. Playback stays stopped.",
            "服务器已确认原会话结束，播放保持停止。",
            "El servidor confirmó el fin de la sesión. La reproducción sigue detenida.",
            "O servidor confirmou o encerramento. A reprodução permanece parada."},
        {"Session end is unconfirmed. Keep playback stopped and explicitly check the original receipt. No command is resent automatically.",
            "会话结束结果未确认。保持停播，明确查询原回执；不会自动重发命令。",
            "El cierre no está confirmado. Mantén la reproducción detenida y consulta el recibo original. No se reenvía automáticamente.",
            "O encerramento não foi confirmado. Mantenha parado e consulte o recibo original. Nada é reenviado automaticamente."},
        {"Open Account Help to review this restriction or submit an appeal. An appeal does not automatically remove it.",
            "请打开账户帮助查看此限制或提交申诉；申诉不会自动解除限制。",
            "Abre Ayuda de cuenta para revisar esta restricción o presentar una apelación. La apelación no la elimina automáticamente.",
            "Abra a Ajuda da conta para revisar esta restrição ou enviar um recurso. O recurso não a remove automaticamente."},
        {"Public reason: risk review. Playback is restricted while this account or device is under review.",
            "公开原因：风险审核。审核期间，此账户或设备的播放受到限制。",
            "Motivo público: revisión de riesgo. La reproducción está restringida mientras se revisa esta cuenta o dispositivo.",
            "Motivo público: análise de risco. A reprodução está restrita enquanto esta conta ou dispositivo é analisado."}};
    // zh-CN gives column 1, es column 2, pt-BR column 3, and any other value, including null,
    // column 0.
    int col = "zh-CN".equals(locale) ? 1
        : "es".equals(locale) ? 2 : "pt-BR".equals(locale) ? 3 : 0;
    return rows[n][col];
  }
}
