/*
 * Runs an account-deletion flow on two screens built in code: an introduction, then a verification
 * screen made of an identity panel and four sections (factor proof, mail proof, request, status).
 * The sections are assembled by appending controls to whichever layout `form` currently points at.
 * Every network step runs on the single worker thread through work() or verifyKey(). Results come
 * back through post(), which drops them if the session revision or `generation` changed in the
 * meantime. retire() bumps `generation`, cancels the task, closes the client and key proof and
 * wipes the inputs; email edits, session changes, expiry, back navigation and leaving the page all
 * call it. The request section opens only after a proof has set `verifiedEmail`.
 */
package com.drabedex.viewer.accountdeletion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.R;
import com.drabedex.viewer.attributionentryworkspace.UiObservations;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.AccountDeletionNativeProof;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.ui.RestrictedAppealActivity;
import com.drabedex.viewer.ui.SafePageInsets;
import com.drabedex.viewer.ui.ViewerTopBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class AccountDeletionActivity extends Activity {
  private EditText email;
  /**
   * Single thread, so client creation, server calls and the key-proof continuation run one after
   * another and share `client` without overlapping.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private EditText password, code, statusCode;
  private CheckBox confirm;
  private TextView message, facts;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Polls every 250 ms while the page is visible and retires everything once the current client
   * reports its display expired. It reschedules itself only while visible, and onStop removes it,
   * so onResume has to restart it.
   */
  private final Runnable expiry =
      new Runnable() {
        @Override
        public void run() {
          if (visible && client != null && client.displayExpired()) {
            retire();
          }
          if (visible) {
            ui.postDelayed(this, 250);
          }
        }
      };
  private LinearLayout form;
  private LinearLayout sectionNav;
  private TextView sectionHeading;
  private LinearLayout identityPanel;
  private ScrollView verificationScroll;
  /**
   * Task started by work() or verifyKey(); retire() cancels it with interruption.
   */
  private Future<?> flight;
  /**
   * Subscription to session changes; onDestroy closes it through ResourceCloser.
   */
  private AutoCloseable observation;
  private AccountDeletionClient client;
  /**
   * busy blocks new actions and section switches while a task runs; changingEmail stops the email
   * watcher from retiring when the code itself rewrites the field.
   */
  private boolean busy, visible, changingEmail;
  /**
   * generation is bumped by every retire(); tasks capture it, and their results are dropped once
   * it has moved on.
   */
  private long revision, generation;
  /**
   * Email that passed the last factor, key or mail proof; empty means unverified, which keeps the
   * request section closed and makes submit refuse.
   */
  private String verifiedEmail = "";
  private Spinner factorMethod;
  private EditText emailToken;
  private AccountDeletionNativeProof nativeProof;
  /**
   * Body of the key proof in progress, kept so the failure and retire paths can blank its secrets
   * from outside the worker.
   */
  private JsonObject activeProofBody;
  /**
   * Owner for whom the receipt lookup found no receipt; only for this owner may submit(true)
   * resend the journaled key.
   */
  private String retryOwner = "";
  private final List<LinearLayout> sections = new ArrayList<>();
  private final List<Button> sectionButtons = new ArrayList<>();
  /**
   * Index of the shown section; 1, the mail section, is the default that back navigation returns
   * to.
   */
  private int currentSection;
  /**
   * Resources in the chosen page language; word() falls back to the default resources while this
   * is null.
   */
  private Resources words;
  /**
   * True while the introduction is shown; it decides what render() builds and what back does.
   */
  private boolean introduction = true;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // The secure flag keeps passwords, codes and status tokens out of screenshots and off
    // non-secure displays.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    words = getResources();
    // A session change retires the whole flow on the UI thread, so no proof outlives the session
    // it was made under.
    observation = SessionPairChanges.observe(() -> runOnUiThread(this::retire));
    // The language choice is read off the main thread, and the first render waits for it, so
    // nothing is drawn until it arrives.
    worker.execute(
        () -> {
          PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(this);
          runOnUiThread(
              () -> {
                words = PageUiLanguage.resources(this, choice);
                render();
              });
        });
  }

  /**
   * Builds either the introduction or the verification screen from scratch. Because it runs again
   * after backStep, the section lists are cleared and the default section reset before rebuilding.
   */
  private void render() {
    if (isFinishing() || isDestroyed()) {
      return;
    }
    if (introduction) {
      renderIntroduction();
      return;
    }
    sections.clear();
    sectionButtons.clear();
    currentSection = 1;
    ScrollView scroll = new ScrollView(this);
    verificationScroll = scroll;
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(0xfff7f6fa);
    LinearLayout container = new LinearLayout(this);
    container.setOrientation(LinearLayout.VERTICAL);
    container.setPadding(dp(24), dp(24), dp(24), dp(32));
    scroll.addView(container);
    setContentView(scroll);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    SafePageInsets.install(scroll);

    // input(), button() and text() append to `form`, so the order of the assignments below decides
    // where each control lands.
    form = container;
    ViewerTopBar header =
        ViewerTopBar.create(this, word(R.string.deletion_verify), word(R.string.deletion_back), v -> backStep());
    LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, dp(48));
    headerParams.setMarginStart(-dp(10));
    container.addView(header, headerParams);
    TextView heading = introText(R.string.deletion_verify_heading, 29, 0xff281d31,
        Typeface.createFromAsset(getAssets(), "fonts/Manrope-ExtraBold.ttf"));
    introAdd(container, heading, ViewGroup.LayoutParams.WRAP_CONTENT, 32);
    TextView summary = introText(R.string.deletion_verify_summary, 12, 0xff756d7c,
        Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf"));
    introAdd(container, summary, ViewGroup.LayoutParams.WRAP_CONTENT, 18);
    // Both status lines sit above the sections, so they stay visible whichever section is open;
    // the live regions announce changes to screen readers.
    message = text(R.string.deletion_empty);
    facts = text(R.string.deletion_empty);
    facts.setText("");
    message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    facts.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    sectionHeading = new TextView(this);
    sectionHeading.setTextColor(0xff281d31);
    sectionHeading.setTextSize(18);
    sectionHeading.setPadding(0, dp(18), 0, dp(8));
    container.addView(sectionHeading);
    sectionNav = new LinearLayout(this);
    sectionNav.setOrientation(LinearLayout.VERTICAL);
    container.addView(sectionNav);
    identityPanel = new LinearLayout(this);
    identityPanel.setOrientation(LinearLayout.VERTICAL);
    container.addView(identityPanel);
    // Email and password go into the identity panel, which the factor and mail sections share.
    form = identityPanel;
    email = input(R.string.deletion_email, false);
    password = input(R.string.deletion_password, true);
    form = section(container, R.string.deletion_factor_section, true);
    factorMethod = new Spinner(this);
    // Spinner position 0 is sent as TOTP; any other position is sent as RECOVERY_CODE.
    factorMethod.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
        new String[] {word(R.string.deletion_totp), word(R.string.deletion_recovery)}));
    form.addView(factorMethod);
    code = input(R.string.deletion_factor, true);
    button(R.string.deletion_key, this::verifyKey);
    button(
        R.string.deletion_verify,
        () -> {
          // The inputs are read before the secret fields are cleared, so the worker still gets the
          // values after the screen stops showing them.
          final String e = email.getText().toString();
          final String p = password.getText().toString();
          final String f = code.getText().toString();
          final String m = factorMethod.getSelectedItemPosition() == 0 ? "TOTP" : "RECOVERY_CODE";
          password.setText("");
          code.setText("");
          work(
              (c, gen, rev) -> {
                c.factor(AccountDeletionActivity.this, e, p, f, m);
                String who = c.owner();
                post(
                    gen,
                    rev,
                    () -> {
                      // Storing the email that passed the proof unlocks the request section, which
                      // showSectionNow(2) then opens.
                      verifiedEmail = e;
                      message.setText(
                          words.getString(R.string.deletion_verified_account, e, who));
                      showSectionNow(2);
                    });
              });
        });
    // The two recovery buttons created next are placed inside the collapsed options area.
    showRecoveryOptions();
    button(
        R.string.deletion_recover_proof,
        () -> {
          final String e = email.getText().toString();
          final String p = password.getText().toString();
          password.setText("");
          code.setText("");
          work(
              (c, gen, rev) -> {
                c.recoverFactor(AccountDeletionActivity.this, e, p);
                String who = c.owner();
                post(gen, rev, () -> {
                  verifiedEmail = e;
                  message.setText(
                      words.getString(R.string.deletion_verified_account, e, who));
                  showSectionNow(2);
                });
              });
        });
    button(
        R.string.deletion_abandon_proof,
        () -> {
          final String e = email.getText().toString();
          // Abandoning needs a confirmation; on success the verified email is cleared, so the
          // request section locks again.
          new AlertDialog.Builder(this)
              .setMessage(word(R.string.deletion_abandon_proof_warning))
              .setNegativeButton(android.R.string.cancel, null)
              .setPositiveButton(word(R.string.deletion_abandon_proof), (d, n) -> work(
                  (c, gen, rev) -> {
                    c.abandonFactorRecovery(AccountDeletionActivity.this, e);
                    post(gen, rev, () -> {
                      verifiedEmail = "";
                      message.setText(word(R.string.deletion_abandon_proof_done));
                    });
                  }))
          .show();
        });
    // Mail section (index 1): an emailed token used with the shared email and password, plus three
    // actions that all go through mailAction.
    form = section(container, R.string.deletion_mail_section, false);
    text(R.string.deletion_mail_notice);
    emailToken = input(R.string.deletion_email_token, true);
    button(R.string.deletion_email_send, () -> mailAction("ISSUE"));
    button(R.string.deletion_email_complete, () -> mailAction("COMPLETE"));
    button(R.string.deletion_email_read, () -> mailAction("STATUS"));
    // Request section (index 2), reachable only once an email is verified.
    form = section(container, R.string.deletion_request_section, false);
    TextView warning = text(R.string.deletion_bindings);
    warning.setBackground(surface(0xfffcecee, 14));
    warning.setPadding(dp(14), dp(14), dp(14), dp(14));
    confirm = new CheckBox(this);
    confirm.setText(word(R.string.deletion_confirm));
    form.addView(confirm);
    button(R.string.deletion_submit, () -> submit(false));
    button(R.string.deletion_retry_original, () -> submit(true));
    // Status section (index 3), which show() also switches to.
    form = section(container, R.string.deletion_status_section, false);
    button(
        R.string.deletion_read,
        () -> work((c, gen, rev) -> {
          JsonObject v = c.read();
          post(gen, rev, () -> show(v));
        }));
    button(
        R.string.deletion_recover,
        () -> work((c, gen, rev) -> {
          // The owner may not be known yet, so read() is called first; if the owner is still
          // unknown, that is a generic failure.
          if (c.owner() == null) {
            c.read();
          }
          String who = c.owner();
          if (who == null) {
            throw new AccountDeletionClient.Failure(false);
          }
          // The journal keeps one key per owner; without a key there is nothing to look up.
          String key = new AccountDeletionJournal(this).read(who);
          if (key == null) {
            throw new AccountDeletionClient.Failure(false);
          }
          JsonObject v = c.receipt(key);
          // When found is true, the status token is filled in. When it is false, the owner goes
          // into retryOwner, which is the only way submit(true) may resend the stored key.
          if (v.get("found").getAsBoolean()) {
            String code = AccountDeletionClient.string(v, "status_token");
            post(gen, rev, () -> {
              retryOwner = "";
              statusCode.setText(code);
              message.setText(word(R.string.deletion_received));
            });
          } else {
            post(gen, rev, () -> {
              retryOwner = who;
              message.setText(word(R.string.deletion_absent));
            });
          }
        }));
    statusCode = input(R.string.deletion_status_code, true);
    button(
        R.string.deletion_copy,
        () -> {
          String code = statusCode.getText().toString();
          // Only text shaped like a status token is copied: ads_ followed by 43 letters, digits,
          // underscores or hyphens. Anything else is ignored silently.
          if (!code.matches("ads_[A-Za-z0-9_-]{43}")) {
            return;
          }
          ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          if (clipboard != null) {
            clipboard.setPrimaryClip(
                ClipData.newPlainText(word(R.string.deletion_status_code), code));
          }
        });
    button(
        R.string.deletion_read_final,
        () -> {
          final String code = statusCode.getText().toString();
          work((c, gen, rev) -> {
            JsonObject v = c.statusOnly(code);
            // A completed deletion revokes the session. retireRevokedSession supplies the new
            // revision, and postCompleted checks against that value instead of the captured one.
            if ("COMPLETED".equals(AccountDeletionClient.string(v, "status"))) {
              long completedRevision = c.retireRevokedSession(v);
              postCompleted(gen, rev, completedRevision, v);
            } else {
              post(gen, rev, () -> show(v));
            }
          });
        });
    button(
        R.string.deletion_help,
        () -> {
          // Retires before opening the appeal screen so that no proof or secret stays live behind
          // it.
          retire();
          startActivity(new Intent(this, RestrictedAppealActivity.class));
        });
    // Opens on the mail section with the identity panel visible.
    showSection(1);
    // Any edit to the email invalidates all proofs, since a proof belongs to the address it was
    // made for.
    email.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence value, int start, int before, int count) {}

          @Override
          public void afterTextChanged(Editable value) {
            // retire() clears this field, which would re-enter the watcher; the flag stops that
            // recursion. Because the flag is still set during retire, the user's own edit is not
            // wiped.
            if (changingEmail) {
              return;
            }
            changingEmail = true;
            try {
              retire();
            } finally {
              changingEmail = false;
            }
          }
        });
  }

  /**
   * Adds a toggle and a hidden options layout to the current form, then points `form` at that
   * layout so the next controls go inside it. The toggle does nothing while busy.
   */
  private void showRecoveryOptions() {
    LinearLayout parent = form;
    Button toggle = new Button(this);
    toggle.setAllCaps(false);
    toggle.setText(word(R.string.deletion_recovery_options_show));
    toggle.setTextColor(0xff281d31);
    toggle.setTextSize(14);
    toggle.setMinHeight(dp(48));
    toggle.setBackground(surface(0xffede7f2, 14));
    toggle.setBackgroundTintList(null);
    toggle.setStateListAnimator(null);
    LinearLayout options = new LinearLayout(this);
    options.setOrientation(LinearLayout.VERTICAL);
    options.setVisibility(android.view.View.GONE);
    toggle.setOnClickListener(
        v -> {
          if (busy) {
            return;
          }
          boolean open = options.getVisibility() != View.VISIBLE;
          options.setVisibility(open ? View.VISIBLE : View.GONE);
          toggle.setText(
              word(
                  open
                      ? R.string.deletion_recovery_options_hide
                      : R.string.deletion_recovery_options_show));
        });
    parent.addView(toggle);
    parent.addView(options);
    form = options;
  }

  /**
   * Creates a hidden panel and its navigation button. The index is the list size at creation, so
   * sections are numbered in the order render() creates them.
   */
  private LinearLayout section(LinearLayout container, int label, boolean expanded) {
    int index = sections.size();
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    Button toggle = new Button(this);
    toggle.setAllCaps(false);
    toggle.setText(word(label));
    toggle.setTextSize(14);
    toggle.setMinHeight(dp(48));
    toggle.setOnClickListener(v -> showSection(index));
    sectionNav.addView(toggle);
    sectionButtons.add(toggle);
    sections.add(panel);
    container.addView(panel);
    panel.setVisibility(android.view.View.GONE);
    return panel;
  }

  private void showSection(int index) {
    if (busy) {
      return;
    }
    showSectionNow(index);
  }

  /**
   * Switches sections without the busy check, so task results can call it. Index 2 is refused with
   * a prompt while no email is verified. A nav button is hidden while its own section is shown,
   * and the request button is also hidden while unverified. For example, when verified and on
   * section 1, buttons 0, 2 and 3 show. The identity panel shows only for sections 0 and 1.
   */
  private void showSectionNow(int index) {
    if (index < 0 || index >= sections.size()) {
      return;
    }
    if (index == 2 && verifiedEmail.isEmpty()) {
      message.setText(word(R.string.deletion_verify_required));
      return;
    }
    currentSection = index;
    sectionHeading.setText(sectionButtons.get(index).getText());
    for (int i = 0; i < sections.size(); i++) {
      sections.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
      Button button = sectionButtons.get(i);
      button.setVisibility(i == index || (i == 2 && verifiedEmail.isEmpty())
          ? View.GONE : View.VISIBLE);
    }
    identityPanel.setVisibility(index < 2 ? View.VISIBLE : View.GONE);
    if (verificationScroll != null) {
      verificationScroll.smoothScrollTo(0, 0);
    }
  }

  /**
   * Back from any section other than 1 returns to section 1. From section 1 it retires and
   * rebuilds the introduction, so pressing continue later builds a fresh verification screen.
   */
  private void backStep() {
    if (busy) {
      return;
    }
    if (currentSection != 1) {
      showSection(1);
      return;
    }
    introduction = true;
    retire();
    renderIntroduction();
  }

  @Override
  public void onBackPressed() {
    if (introduction) {
      super.onBackPressed();
    } else {
      backStep();
    }
  }

  /**
   * Adds a button to the current form whose action runs only while the page is visible and no task
   * is busy. Verify, complete-mail and submit get the primary colors.
   */
  private void button(int id, Runnable action) {
    Button v = new Button(this);
    v.setText(word(id));
    v.setMinHeight(dp(52));
    v.setAllCaps(false);
    v.setTextSize(15);
    boolean primary = id == R.string.deletion_verify
        || id == R.string.deletion_email_complete
        || id == R.string.deletion_submit;
    v.setTextColor(primary ? 0xffffffff : 0xff281d31);
    v.setBackground(surface(primary ? 0xffb92157 : 0xffede7f2, 14));
    v.setBackgroundTintList(null);
    v.setStateListAnimator(null);
    v.setOnClickListener(
        x -> {
          if (visible && !busy) {
            action.run();
          }
        });
    form.addView(v);
  }

  /**
   * Adds a label and a field to the current form. State saving is off so typed secrets are not
   * restored, and on API 26 and later autofill is excluded. Secret fields use password input; the
   * others use email input. The label is linked to the field through a newly generated id.
   */
  private EditText input(int id, boolean secret) {
    TextView label = text(id);
    EditText v = new EditText(this);
    v.setHint(word(id));
    v.setContentDescription(word(id));
    v.setSaveEnabled(false);
    if (Build.VERSION.SDK_INT >= 26) {
      v.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }
    v.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    GradientDrawable field = surface(0xffffffff, 12);
    field.setStroke(dp(1), 0xffe5dfe9);
    v.setBackground(field);
    v.setTextColor(0xff281d31);
    v.setTextSize(15);
    v.setPadding(dp(16), 0, dp(16), 0);
    v.setMinHeight(dp(54));
    form.addView(v);
    label.setLabelFor(View.generateViewId());
    v.setId(label.getLabelFor());
    return v;
  }

  private TextView text(int id) {
    TextView v = new TextView(this);
    v.setText(word(id));
    v.setTextSize(13);
    v.setTextColor(0xff281d31);
    v.setPadding(0, dp(10), 0, dp(8));
    v.setTextIsSelectable(true);
    form.addView(v);
    return v;
  }

  /**
   * Falls back to the default resources until the language choice has arrived.
   */
  private String word(int id) {
    return (words == null ? getResources() : words).getString(id);
  }

  /**
   * Runs one job on the worker, unless the page is hidden, busy, or has no form yet. The
   * generation and session revision are captured at the start. A missing or no longer current
   * client is closed and replaced before the job runs. An error shows one message: a Failure with
   * proofUnknown takes precedence over one with unknown, and anything else shows the generic
   * failure.
   */
  private void work(Work job) {
    if (!visible || busy || form == null) {
      return;
    }
    busy = true;
    long gen = generation;
    long rev = SessionPairChanges.revision();
    revision = rev;
    message.setText(word(R.string.deletion_loading));
    flight =
        worker.submit(
            () -> {
              try {
                if (client == null || !client.current()) {
                  if (client != null) {
                    client.close();
                  }
                  client = new AccountDeletionClient(this);
                }
                job.run(client, gen, rev);
              } catch (Exception x) {
                post(
                    gen,
                    rev,
                    () -> {
                      facts.setText("");
                      message.setText(
                          word(
                              x instanceof AccountDeletionClient.Failure
                                      && ((AccountDeletionClient.Failure) x).proofUnknown
                                  ? R.string.deletion_proof_unknown
                                  : (x instanceof AccountDeletionClient.Failure
                                          && ((AccountDeletionClient.Failure) x).unknown
                                      ? R.string.deletion_unknown
                                      : R.string.deletion_failed)));
                    });
              } finally {
                // busy is cleared through post, so a stale task cannot unlock the page; in that
                // case retire() has already reset busy.
                post(gen, rev, () -> busy = false);
              }
            });
  }

  /**
   * Runs a result on the UI thread only if the page is visible and not finishing, and both
   * generation and session revision still match the task's values; otherwise the result is
   * dropped. After running it, the page scrolls to the message line.
   */
  private void post(long gen, long rev, Runnable action) {
    runOnUiThread(
        () -> {
          if (visible
              && generation == gen
              && SessionPairChanges.revision() == rev
              && !isFinishing()
              && !isDestroyed()) {
            action.run();
            if (verificationScroll != null && message != null) {
              verificationScroll.smoothScrollTo(0, message.getTop());
            }
          }
        });
  }

  /**
   * Variant of post for a completed deletion. If the completed revision equals the captured one,
   * the generation must be unchanged; otherwise exactly one intervening retire() is expected. For
   * example, gen 4, rev 7 and completed 8 accept generation 5 with revision 8; the page then
   * retires again and shows the final status.
   */
  private void postCompleted(long gen, long rev, long completedRevision, JsonObject status) {
    runOnUiThread(
        () -> {
          long expectedGeneration = completedRevision == rev ? gen : gen + 1;
          if (visible
              && generation == expectedGeneration
              && SessionPairChanges.revision() == completedRevision
              && !isFinishing()
              && !isDestroyed()) {
            retire();
            show(status);
            if (verificationScroll != null && message != null) {
              verificationScroll.smoothScrollTo(0, message.getTop());
            }
          }
        });
  }

  /**
   * Converts dp to pixels; for example, at density 2.75 a value of 24 becomes 66.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private GradientDrawable surface(int color, int radius) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(dp(radius));
    return d;
  }

  private TextView introText(int id, int size, int color, Typeface face) {
    TextView v = new TextView(this);
    v.setText(word(id));
    v.setTextSize(size);
    v.setTextColor(color);
    v.setTypeface(face);
    v.setIncludeFontPadding(false);
    return v;
  }

  /**
   * Negative heights are layout constants such as WRAP_CONTENT and pass through unchanged;
   * positive heights are taken as dp.
   */
  private void introAdd(LinearLayout parent, View child, int height, int top) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        -1, height < 0 ? height : dp(height));
    p.topMargin = dp(top);
    parent.addView(child, p);
  }

  /**
   * Builds the introduction. Back and keep finish the activity. Manage retires, then opens the
   * store's subscriptions page, showing a toast if nothing can open it. Continue clears the flag
   * and renders the verification screen.
   */
  private void renderIntroduction() {
    getWindow().setStatusBarColor(0xfff7f6fa);
    getWindow().setNavigationBarColor(0xfff7f6fa);
    getWindow().getDecorView().setSystemUiVisibility(
        (Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0)
            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf");
    Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
    Typeface extra = Typeface.createFromAsset(getAssets(), "fonts/Manrope-ExtraBold.ttf");

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(0xfff7f6fa);
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(24), 0, dp(24), dp(32));
    scroll.addView(body);

    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    ImageButton back = new ImageButton(this);
    back.setImageResource(R.drawable.profile_back);
    back.setBackgroundResource(android.R.color.transparent);
    back.setContentDescription(word(R.string.deletion_back));
    back.setOnClickListener(v -> finish());
    header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
    TextView title = introText(R.string.deletion_title, 17, 0xff281d31, bold);
    LinearLayout.LayoutParams titleParams =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    titleParams.leftMargin = dp(6);
    header.addView(title, titleParams);
    LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, dp(48));
    headerParams.leftMargin = dp(-10);
    headerParams.topMargin = dp(27);
    body.addView(header, headerParams);

    ImageView icon = new ImageView(this);
    icon.setImageResource(R.drawable.ic_me_guest_user);
    icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(40), dp(40));
    iconParams.topMargin = dp(43);
    body.addView(icon, iconParams);
    introAdd(body, introText(R.string.deletion_intro_heading, 28, 0xff281d31, extra),
        ViewGroup.LayoutParams.WRAP_CONTENT, 32);
    TextView loss = introText(R.string.deletion_intro_loss, 14, 0xff756d7c, regular);
    loss.append("\n" + word(R.string.deletion_notice));
    introAdd(body, loss, ViewGroup.LayoutParams.WRAP_CONTENT, 20);
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(16), dp(12), dp(16), dp(12));
    card.setBackground(surface(0xfffcecee, 14));
    card.addView(introText(R.string.deletion_intro_subscription, 14, 0xff281d31, bold));
    TextView note = introText(R.string.deletion_bindings, 12, 0xff756d7c, regular);
    LinearLayout.LayoutParams noteParams =
        new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
    noteParams.topMargin = dp(4);
    card.addView(note, noteParams);
    introAdd(body, card, ViewGroup.LayoutParams.WRAP_CONTENT, 44);
    Button manage = new Button(this);
    manage.setText(word(R.string.deletion_store));
    manage.setAllCaps(false);
    manage.setTextSize(15);
    manage.setTypeface(bold);
    manage.setTextColor(0xff281d31);
    manage.setBackground(surface(0xffede7f2, 14));
    manage.setBackgroundTintList(null);
    manage.setStateListAnimator(null);
    manage.setOnClickListener(v -> {
      try {
        retire();
        startActivity(new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/account/subscriptions")));
      } catch (ActivityNotFoundException | SecurityException ignored) {
        Toast.makeText(
            this, word(R.string.deletion_intro_store_unavailable), Toast.LENGTH_LONG)
            .show();
      }
    });
    introAdd(body, manage, 52, 28);
    introAdd(body, introText(R.string.deletion_intro_identity, 12, 0xff756d7c, regular),
        ViewGroup.LayoutParams.WRAP_CONTENT, 32);
    Button proceed = new Button(this);
    proceed.setText(word(R.string.deletion_intro_continue));
    proceed.setAllCaps(false);
    proceed.setTextSize(15);
    proceed.setTypeface(bold);
    proceed.setTextColor(0xffffffff);
    proceed.setBackground(surface(0xffb92157, 14));
    proceed.setBackgroundTintList(null);
    proceed.setStateListAnimator(null);
    proceed.setOnClickListener(v -> {
      introduction = false;
      render();
    });
    introAdd(body, proceed, 52, 92);
    Button keep = new Button(this);
    keep.setText(word(R.string.deletion_intro_keep));
    keep.setAllCaps(false);
    keep.setTextSize(15);
    keep.setTypeface(bold);
    keep.setTextColor(0xff281d31);
    keep.setBackground(surface(0xffede7f2, 14));
    keep.setBackgroundTintList(null);
    keep.setStateListAnimator(null);
    keep.setOnClickListener(v -> finish());
    introAdd(body, keep, 52, 14);
    setContentView(scroll);
    SafePageInsets.install(scroll);
  }

  /**
   * Writes a status object into facts and switches to the status section. A null status shows the
   * none text. Any parse problem, including a missing field, clears facts and shows the generic
   * failure.
   */
  private void show(JsonObject s) {
    showSectionNow(3);
    if (s == null) {
      facts.setText(word(R.string.deletion_none));
      return;
    }
    try {
      // The return value is unused; if this throws, the catch below handles it.
      AccountDeletionClient.status(s);
      String state = AccountDeletionClient.string(s, "status");
      StringBuilder b =
          new StringBuilder(word(R.string.deletion_case))
              .append(": ")
              .append(AccountDeletionClient.string(s, "request_id"))
              .append("\n")
              .append(
                  word(
                      "COMPLETED".equals(state)
                          ? R.string.deletion_completed
                          : ("WAITING".equals(state)
                              ? R.string.deletion_waiting
                              : R.string.deletion_received)))
              .append("\n")
              .append(word(R.string.deletion_time))
              .append(": ")
              .append(AccountDeletionClient.string(s, "requested_at"));
      for (JsonElement e : s.getAsJsonArray("blocks")) {
        String code = AccountDeletionClient.string(e.getAsJsonObject(), "code");
        int label;
        // Block codes are grouped under a few labels; any unlisted code falls to the review label.
        switch (code) {
          case "EARNINGS_UNSETTLED": case "PAYOUT_PENDING":
          case "RECOVERABLE_BALANCE": case "COIN_DEBT":
            label = R.string.deletion_finance; break;
          case "LEGAL_HOLD": case "LEGAL_RETENTION_PERIOD":
            label = R.string.deletion_retention; break;
          case "ORGANIZATION_RESPONSIBILITY":
            label = R.string.deletion_organization; break;
          case "RETENTION_POLICY_UNCONFIGURED":
            label = R.string.deletion_unconfigured; break;
          default: label = R.string.deletion_review; break;
        }
        b.append("\n• ").append(word(label));
        // until is appended only when it is not JSON null.
        if (!e.getAsJsonObject().get("until").isJsonNull()) {
          b.append(" · ").append(AccountDeletionClient.string(e.getAsJsonObject(), "until"));
        }
      }
      if (!s.get("completed_at").isJsonNull()) {
        b.append("\n").append(AccountDeletionClient.string(s, "completed_at"));
      }
      facts.setText(b.toString());
      message.setText("");
    } catch (Exception e) {
      facts.setText("");
      message.setText(word(R.string.deletion_failed));
    }
  }

  /**
   * Requires the confirmation box to be ticked and the email field to still equal the verified
   * email. A retry reuses the journaled key only for the owner recorded by the receipt lookup. A
   * fresh request reserves a new key, and a null reservation shows the unknown message without
   * sending anything.
   */
  private void submit(boolean retry) {
    if (!confirm.isChecked()) {
      message.setText(word(R.string.deletion_confirm_required));
      if (verificationScroll != null) {
        verificationScroll.smoothScrollTo(0, message.getTop());
      }
      return;
    }
    String intended = email.getText().toString();
    if (verifiedEmail.isEmpty() || !verifiedEmail.equals(intended)) {
      message.setText(word(R.string.deletion_verify_required));
      if (verificationScroll != null) {
        verificationScroll.smoothScrollTo(0, message.getTop());
      }
      return;
    }
    final String permitted = retryOwner;
    work(
        (c, gen, rev) -> {
          // The client must hold a deletion grant and a bound owner before anything is journaled
          // or sent.
          if (!c.hasDeletionGrant()) {
            throw new AccountDeletionClient.Failure(false);
          }
          c.requireBoundOwner();
          String who = c.owner();
          if (who == null) {
            throw new AccountDeletionClient.Failure(false);
          }
          AccountDeletionJournal journal = new AccountDeletionJournal(this);
          String key;
          if (retry) {
            key = who.equals(permitted) ? journal.read(who) : null;
            if (key == null) {
              throw new AccountDeletionClient.Failure(false);
            }
          } else {
            key = journal.reserve(who);
            if (key == null) {
              post(gen, rev, () -> message.setText(word(R.string.deletion_unknown)));
              return;
            }
          }
          JsonObject v = c.submit(key);
          // On success, retryOwner is cleared, the request is logged, and the returned status and
          // token are shown. Confirmation is unchecked, so another submit needs a new tick.
          post(
              gen,
              rev,
              () -> {
                retryOwner = "";
                UiObservations.simple(this, "account_delete_request");
                show(v.getAsJsonObject("status"));
                try {
                  statusCode.setText(AccountDeletionClient.string(v, "status_token"));
                } catch (Exception ignored) {
                  statusCode.setText("");
                }
                confirm.setChecked(false);
              });
        });
  }

  /**
   * Sends one email-proof step. The inputs are captured before retire() wipes everything, and the
   * email is then restored with the watcher suppressed. The locale tag maps zh to zh-CN, es to es,
   * pt to pt-BR and anything else to en-US; for example, pt-PT becomes pt-BR. ISSUE and COMPLETE
   * call their own methods; any other action calls recoverEmail.
   */
  private void mailAction(String action) {
    final String e = email.getText().toString();
    final String p = password.getText().toString();
    final String token = emailToken.getText().toString();
    password.setText("");
    emailToken.setText("");
    String tag = words.getConfiguration().getLocales().get(0).toLanguageTag();
    final String locale =
        tag.startsWith("zh")
            ? "zh-CN"
            : (tag.startsWith("es") ? "es" : (tag.startsWith("pt") ? "pt-BR" : "en-US"));
    retire();
    changingEmail = true;
    try {
      email.setText(e);
    } finally {
      changingEmail = false;
    }
    work((c, gen, rev) -> {
      String state =
          "ISSUE".equals(action)
              ? c.issueEmail(e, p, locale)
              : ("COMPLETE".equals(action)
                  ? c.completeEmail(e, p, token, locale)
                  : c.recoverEmail(e, p, token, locale));
      String who = c.owner();
      post(gen, rev, () -> {
        // Only READY counts as verified. EMAIL_ACCEPTED, EXPIRED or SOURCE_CHANGED, and any other
        // state each show a message without unlocking anything.
        if ("READY".equals(state)) {
          verifiedEmail = e;
          message.setText(words.getString(R.string.deletion_verified_account, e, who));
          showSectionNow(2);
        } else {
          message.setText(word(
              "EMAIL_ACCEPTED".equals(state) ? R.string.deletion_email_accepted
                  : ("EXPIRED".equals(state) || "SOURCE_CHANGED".equals(state)
                      ? R.string.deletion_email_expired : R.string.deletion_email_pending)));
        }
      });
    });
  }

  /**
   * Job run on the worker with the client, plus the generation and revision that work() captured.
   */
  private interface Work {
    void run(AccountDeletionClient client, long gen, long rev) throws Exception;
  }

  /**
   * Device-key proof. Like work(), it captures generation and revision and marks busy, but busy is
   * cleared only by the success post or by failedKey. The worker requests a challenge using the
   * device id, prepares the native proof, then posts authenticate to the UI thread. The signature
   * comes back to the worker, which finishes the proof.
   */
  private void verifyKey() {
    if (!visible || busy) {
      return;
    }
    busy = true;
    final long gen = generation;
    final long rev = SessionPairChanges.revision();
    final String e = email.getText().toString();
    final String p = password.getText().toString();
    password.setText("");
    code.setText("");
    message.setText(word(R.string.deletion_loading));
    flight = worker.submit(() -> {
      try {
        if (client == null || !client.current()) {
          if (client != null) {
            client.close();
          }
          client = new AccountDeletionClient(this);
        }
        AccountDeletionClient current = client;
        // Kept in fields so that failedKey and retire can close the proof and blank the body from
        // outside this task.
        AccountDeletionNativeProof proof = new AccountDeletionNativeProof(this);
        nativeProof = proof;
        JsonObject body = AccountDeletionClient.proof(e, p, "KEY");
        activeProofBody = body;
        String device = proof.deviceID();
        if (device == null) {
          throw new AccountDeletionClient.Failure(false);
        }
        body.addProperty("device_id", device);
        JsonObject issue = current.challengeKey(body);
        JsonObject options = issue.getAsJsonObject("proof_options");
        body.addProperty("attempt_id", AccountDeletionClient.string(issue, "attempt_id"));
        String challenge = AccountDeletionClient.string(options, "challenge");
        body.addProperty("challenge", challenge);
        proof.prepare(
            challenge,
            AccountDeletionClient.string(options, "message"),
            AccountDeletionClient.string(issue, "expires_at"),
            new AccountDeletionNativeProof.Listener() {
              @Override
              public void onSigned(String signature) {
                // Back on the worker, the proof must still be current both before and after
                // finishing. The finally step blanks the password and signature and closes the
                // proof whatever the outcome.
                worker.submit(() -> {
                  try {
                    proof.requireCurrent();
                    body.addProperty("signature", signature);
                    current.finishProof(body);
                    proof.requireCurrent();
                    String who = current.owner();
                    post(gen, rev, () -> {
                      busy = false;
                      verifiedEmail = e;
                      message.setText(words.getString(R.string.deletion_verified_account, e, who));
                      showSectionNow(2);
                    });
                  } catch (Exception x) {
                    failedKey(gen, rev, x);
                  } finally {
                    body.addProperty("password", "");
                    body.addProperty("signature", "");
                    proof.close();
                  }
                });
              }

              @Override
              public void onTerminated() {
                // A cancelled or failed authentication blanks the password, closes the proof and
                // reports a generic failure.
                body.addProperty("password", "");
                proof.close();
                failedKey(gen, rev, new AccountDeletionClient.Failure(false));
              }
            });
        // authenticate is given the activity and runs on the UI thread; an exception there is
        // reported the same way.
        post(gen, rev, () -> {
          try {
            proof.authenticate(AccountDeletionActivity.this);
          } catch (Exception x) {
            failedKey(gen, rev, x);
          }
        });
      } catch (Exception x) {
        failedKey(gen, rev, x);
      }
    });
  }

  /**
   * Closes the stored key proof, blanks the stored body, then posts the error message and the busy
   * reset; post drops stale failures.
   */
  private void failedKey(long gen, long rev, Exception x) {
    if (nativeProof != null) {
      nativeProof.close();
    }
    if (activeProofBody != null) {
      activeProofBody.addProperty("password", "");
      activeProofBody.addProperty("signature", "");
    }
    post(gen, rev, () -> {
      busy = false;
      facts.setText("");
      message.setText(word(
          x instanceof AccountDeletionClient.Failure
              && ((AccountDeletionClient.Failure) x).proofUnknown
              ? R.string.deletion_proof_unknown
              : x instanceof AccountDeletionClient.Failure
                  && ((AccountDeletionClient.Failure) x).unknown
                  ? R.string.deletion_unknown : R.string.deletion_failed));
    });
  }

  /**
   * Invalidates the whole flow. It bumps generation so pending results are dropped, clears busy,
   * cancels the task, closes and forgets the client and key proof, blanks secrets and empties
   * every field. Fields are null-checked because this can run before render() has built them. The
   * email is left alone when the email watcher is the caller.
   */
  private void retire() {
    retryOwner = "";
    verifiedEmail = "";
    generation++;
    busy = false;
    if (flight != null) {
      flight.cancel(true);
    }
    if (client != null) {
      client.close();
    }
    client = null;
    if (nativeProof != null) {
      nativeProof.close();
    }
    nativeProof = null;
    if (activeProofBody != null) {
      activeProofBody.addProperty("password", "");
      activeProofBody.addProperty("factor", "");
      activeProofBody = null;
    }
    if (password != null) {
      password.setText("");
    }
    if (code != null) {
      code.setText("");
    }
    if (emailToken != null) {
      emailToken.setText("");
    }
    if (email != null && !changingEmail) {
      changingEmail = true;
      try {
        email.setText("");
      } finally {
        changingEmail = false;
      }
    }
    if (statusCode != null) {
      statusCode.setText("");
    }
    if (facts != null) {
      facts.setText("");
    }
    if (confirm != null) {
      confirm.setChecked(false);
    }
    if (message != null) {
      message.setText(word(R.string.deletion_cleared));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    visible = true;
    revision = SessionPairChanges.revision();
    // Restarts the expiry poll, which stopped when the page last left view.
    ui.post(expiry);
  }

  @Override
  protected void onStop() {
    // Leaving view retires everything but keeps the typed address, restored with the watcher off.
    // The page then returns to the mail section and asks for verification again.
    visible = false;
    ui.removeCallbacks(expiry);
    String address = email == null ? "" : email.getText().toString();
    retire();
    if (email != null) {
      changingEmail = true;
      try {
        email.setText(address);
      } finally {
        changingEmail = false;
      }
      if (!introduction && sections.size() > 1) {
        showSection(1);
      }
      if (message != null) {
        message.setText(word(R.string.deletion_reverify_after_return));
      }
    }
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    visible = false;
    retire();
    if (observation != null) {
      try {
        // Closes the session-change subscription; any error is ignored so teardown continues.
        ResourceCloser.close(observation);
      } catch (Exception ignored) {
      }
    }
    // Interrupts any running task; later post callbacks are dropped because visible is already
    // false.
    worker.shutdownNow();
    ui.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  public void finish() {
    // Retires before finishing so secrets and proofs are cleared whichever path closes the page.
    visible = false;
    retire();
    super.finish();
  }
}
