/*
 * Runs the in-app store screen. A background worker reads the display language and the session
 * binding, then builds a coordinator whose listener callbacks render offers, open purchase records
 * and grant facts. Each worker task and callback captures the generation counter and the session
 * pair revision, and drops its result through current() once either has moved. retire() moves the
 * generation and releases the coordinator on every pause, stop or navigation away. A read intent,
 * made of a binding and a revision, is kept in saved state so a recreated screen resumes the same
 * read. A 500 ms loop advances automatic purchase steps, and the membership, manage, restore and
 * pending screens are panels in one layout switched by visibility.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.attributionentryworkspace.UiObservations;
import com.drabedex.viewer.billing.GooglePlayBillingGateway;
import com.drabedex.viewer.billing.ViewerStoreCoordinator;
import com.drabedex.viewer.billing.ViewerStoreJournal;
import com.drabedex.viewer.data.ViewerStore;
import com.drabedex.viewer.data.ViewerStoreClient;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.rewardwalletworkspace.LiveRewardWalletWorkspaceActivity;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.supporttickets.SupportTicketActivity;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Must be created and used on the main thread, apart from the worker task in load(). Fields
 * written by the worker are volatile or are set under this activity's monitor.
 */
public final class LiveStoreActivity extends Activity {
  /**
   * Generated once per class load, so it differs in each new process. onCreate compares it with
   * the saved value to decide whether the saved session revision can still be compared with the
   * live one.
   */
  private static final String PROCESS = UUID.randomUUID().toString();
  /**
   * Saved-state keys written by onSaveInstanceState and read back in onCreate. They are written
   * only together, and only while a read intent matches the current session revision.
   */
  private static final String READ_BINDING = "store.read.binding";
  private static final String READ_REVISION = "store.read.revision";
  private static final String READ_PROCESS = "store.read.process";
  private static final String READ_PRODUCT = "store.read.product";
  private static final String EPISODE_PURCHASE = "store.episode_purchase";
  /**
   * Also put in the result Intent by finishEpisodePurchase, so the caller can tell which episode
   * the grant belongs to.
   */
  public static final String EXTRA_EPISODE_ID = "store.episode_id";
  /**
   * Request code used by open and openFromEpisode. openHelp starts the screen without asking for a
   * result.
   */
  public static final int REQUEST = 6101;
  /**
   * Only these two product codes are offered as cards. Any other code in a record is labelled as a
   * drama by productName.
   */
  private static final String VIP_PRODUCT = "vd.vip.monthly.usd20";
  private static final String COINS_PRODUCT = "vd.coins.usd20";

  /**
   * Every worker and coordinator callback posts here, so view and field updates run on the main
   * thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Incremented by each load, retire, identity failure and session change. Callbacks carrying an
   * older value fail current() and do nothing.
   */
  private final AtomicLong generation = new AtomicLong();
  /**
   * A single thread, so store reads run one after another in submission order. onDestroy shuts it
   * down.
   */
  private final ExecutorService preferences = Executors.newSingleThreadExecutor();
  /**
   * Begins as the activity's own resources. After the worker reads the page language it is
   * replaced with language-specific resources, and every text is then set again through copy().
   */
  private Resources words;
  private TextView heading, intro, status, facts, vip, manageDetail, membershipStore, membershipExpiry, restoreStatus, episodeContext;
  private LinearLayout products, history;
  private Button buy, verify, receipt, restore, restoreLoad, restoreCheck, finishPurchase, manage, wallet, discard, recover, membershipManage, manageOpen, returnToEpisode, checkGooglePayment;
  private ImageButton back;
  private View storeMain, membershipScreen, manageScreen, restoreScreen, pendingScreen;
  /**
   * The live coordinator, or null while none is published or after retireOwner. The worker assigns
   * it and retireOwner clears it, both under this activity's monitor.
   */
  private ViewerStoreCoordinator owner;
  /**
   * The state last passed to render. clear() sets it to null, and controls() then treats the page
   * as empty and relies on emptyMessage.
   */
  private ViewerStoreCoordinator.State displayed;
  /**
   * productCode is the offer being shown or bought and defaults to coins. episodeProductCode is
   * set only in episode mode. episodePurchaseKey tracks the record started for that episode.
   */
  private String productCode = COINS_PRODUCT, episodeId, episodeProductCode, episodePurchaseKey, helpDestination;
  /**
   * autoLoad makes the first onResume start one read. The navigation handlers set it again so the
   * read runs after returning.
   */
  private boolean autoLoad = true, openMembershipAfterRead, manageFromMembership, helpScreen;
  private boolean restoreFromMembership;
  private boolean pendingFromRestore;
  /**
   * String resource of the last non-identity failure, or 0 for none. load() and each changed state
   * reset it. controls() reads it to decide whether the read action and a prepared purchase stay
   * available.
   */
  private int storeFailure;
  /**
   * Binding and revision of the last read that published a coordinator. It is written from the
   * worker, hence volatile, and saved for recreation.
   */
  private volatile ReadIntent readIntent;
  /**
   * A read waiting for resumeRead to repeat it. onPause clears it and onResume fills it again from
   * readIntent.
   */
  private volatile ReadIntent recoveredRead;
  /**
   * Returned by the old coordinator's retireAndDrain. While it reports true, new reads wait with a
   * processing message. It is handed over through configuration changes.
   */
  private BooleanSupplier previousDrain;
  /**
   * 0 means manual. 1 follows prepare, 2 follows launch, 3 follows verifyPayment and 4 follows
   * finishPurchase. advancePurchase moves it forward or resets it to 0.
   */
  private int automaticStep;
  private String automaticKey;
  /**
   * The stateRevision at which the last automatic step was issued. advancePurchase waits until
   * render has counted past it, so a step never acts on the state that existed before its own
   * call.
   */
  private long automaticAfterRevision;
  /**
   * Resource id of the message shown when no state is displayed. controls() also compares it with
   * login-required, loading and session-changed to choose which recovery buttons appear.
   */
  private int emptyMessage = R.string.store_unknown;
  private long stateRevision;
  /**
   * Both are read by current() from the worker and the coordinator, hence volatile. closing is set
   * once, in finish().
   */
  private volatile boolean visible, closing;
  private AutoCloseable observation;

  /**
   * Starts the store in episode mode and returns its result to the parent under REQUEST. It does
   * nothing when the episode id fails validEpisode or the kind is not exactly "COINS" or "VIP".
   */
  public static void openFromEpisode(Activity parent, String episodeId, String productKind) {
    if (!validEpisode(episodeId) || (!"COINS".equals(productKind) && !"VIP".equals(productKind))) return;
    Intent requested = new Intent(parent, LiveStoreActivity.class)
        .putExtra(EXTRA_EPISODE_ID, episodeId)
        .putExtra("product", productKind);
    parent.startActivityForResult(requested, REQUEST);
  }

  /**
   * Accepts 1 to 48 characters of ASCII letters, digits, underscore or hyphen. For example
   * "ep_07-b" passes, while null, the empty string and "ep 07" fail.
   */
  private static boolean validEpisode(String value) {
    return value != null && value.matches("[A-Za-z0-9_-]{1,48}");
  }

  /**
   * The product string is passed on unchecked. onCreate reacts only to "VIP", and to "COINS" when
   * an episode id is also present, so any other value leaves the coins default.
   */
  public static void open(Activity parent, String product) {
    Intent intent = new Intent(parent, LiveStoreActivity.class);
    // The extra key "product" must match the getStringExtra call in onCreate.
    intent.putExtra("product", product);
    parent.startActivityForResult(intent, REQUEST);
  }

  /** Opens directly to the restore or pending-purchase screen. */
  public static void openHelp(Activity parent, boolean restore) {
    Intent intent = new Intent(parent, LiveStoreActivity.class);
    intent.putExtra("help_destination", restore ? "restore" : "pending");
    parent.startActivity(intent);
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Captured before any other work, so a session change during setup makes the revision test on
    // the saved read fail and the saved read is dropped.
    long pair = SessionPairChanges.revision();
    // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.WHITE);
    setContentView(R.layout.activity_live_store);
    // The first child of the content frame is the inflated layout root, which receives page
    // styling and inset handling.
    View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    ViewerUi.preparePage(this, root);
    SafePageInsets.install(root);
    words = getResources();
    heading = findViewById(R.id.store_heading);
    intro = findViewById(R.id.store_intro);
    status = findViewById(R.id.store_status);
    facts = findViewById(R.id.store_facts);
    vip = findViewById(R.id.store_vip);
    products = findViewById(R.id.store_products);
    history = findViewById(R.id.store_history);
    discard = findViewById(R.id.store_discard);
    // Dropping a prepared purchase is passed to the coordinator. controls() runs at once so
    // buttons reflect the request before the next state arrives.
    discard.setOnClickListener(v -> {
      ViewerStoreCoordinator current = owner;
      if (current != null) current.discardPrepared();
      controls();
    });
    Button reload = findViewById(R.id.store_read);
    buy = findViewById(R.id.store_buy);
    verify = findViewById(R.id.store_verify);
    receipt = findViewById(R.id.store_receipt);
    restore = findViewById(R.id.store_restore);
    finishPurchase = findViewById(R.id.store_finish);
    manage = findViewById(R.id.store_manage);
    wallet = findViewById(R.id.store_wallet);
    back = findViewById(R.id.store_back);
    Button more = findViewById(R.id.store_more);
    View moreOptions = findViewById(R.id.store_more_options);
    // Toggles the extra options panel. copy() later reads the same visibility to keep this label
    // right after a language change.
    more.setOnClickListener(v -> {
      boolean show = moreOptions.getVisibility() != View.VISIBLE;
      moreOptions.setVisibility(show ? View.VISIBLE : View.GONE);
      more.setText(words.getString(show ? R.string.store_less : R.string.store_more));
    });
    String requestedProduct = getIntent().getStringExtra("product");
    String requestedEpisode = getIntent().getStringExtra(EXTRA_EPISODE_ID);
    // Episode mode needs both a valid id and a kind of exactly COINS or VIP. Otherwise the product
    // extra is still used by the block below.
    if (validEpisode(requestedEpisode) && ("COINS".equals(requestedProduct) || "VIP".equals(requestedProduct))) {
      episodeId = requestedEpisode;
      episodeProductCode = "VIP".equals(requestedProduct) ? VIP_PRODUCT : COINS_PRODUCT;
    }
    if ("VIP".equals(requestedProduct)) {
      productCode = VIP_PRODUCT;
      // The membership panel opens automatically after a read only outside episode mode.
      openMembershipAfterRead = episodeId == null;
    }
    returnToEpisode = findViewById(R.id.store_return_to_episode);
    returnToEpisode.setOnClickListener(v -> finishEpisodePurchase());
    episodeContext = findViewById(R.id.store_episode_context);
    episodeContext.setVisibility(episodeId == null ? View.GONE : View.VISIBLE);
    checkGooglePayment = findViewById(R.id.store_check_google_payment);
    checkGooglePayment.setOnClickListener(v -> {
      ViewerStoreCoordinator current = owner;
      // The isEnabled test ignores a click that arrives after controls() has disabled the button.
      if (current != null && checkGooglePayment.isEnabled()) current.checkOriginalPayment();
      controls();
    });
    String requested = getIntent().getStringExtra("help_destination");
    // Any other value is ignored, so helpDestination stays null and no help panel opens.
    if ("pending".equals(requested) || "restore".equals(requested)) helpDestination = requested;
    recover = findViewById(R.id.store_recover);
    // Before leaving for device recovery, any automatic purchase step and stored reads are dropped
    // and autoLoad is set. The returning onResume then starts a fresh read instead of resuming the
    // old binding.
    recover.setOnClickListener(v -> {
      automaticStep = 0;
      automaticKey = null;
      readIntent = null;
      recoveredRead = null;
      autoLoad = true;
      retire();
      startActivity(new Intent(this, NativeDeviceRecoveryActivity.class));
    });
    findViewById(R.id.store_sign_in).setOnClickListener(v -> {
      automaticStep = 0;
      automaticKey = null;
      readIntent = null;
      recoveredRead = null;
      autoLoad = true;
      retire();
      startActivity(new Intent(this, NativeEmailLoginActivity.class));
    });
    storeMain = findViewById(R.id.store_main);
    membershipScreen = findViewById(R.id.membership_screen);
    manageScreen = findViewById(R.id.manage_screen);
    membershipStore = findViewById(R.id.membership_store);
    membershipExpiry = findViewById(R.id.membership_expiry);
    manageDetail = findViewById(R.id.manage_detail);
    membershipManage = findViewById(R.id.membership_manage);
    manageOpen = findViewById(R.id.manage_open);
    findViewById(R.id.membership_back).setOnClickListener(v -> hideMembership());
    membershipManage.setOnClickListener(v -> showManage());
    findViewById(R.id.membership_restore).setOnClickListener(v -> {
      // Ignored while hidden, closing or while the coordinator is busy. The flag makes hideRestore
      // return to the membership panel.
      if (!visible || closing || owner != null && owner.busy()) return;
      restoreFromMembership = true;
      showRestore();
    });
    findViewById(R.id.manage_back).setOnClickListener(v -> hideManage());
    findViewById(R.id.manage_return).setOnClickListener(v -> hideManage());
    manageOpen.setOnClickListener(v -> manage());
    restoreScreen = findViewById(R.id.restore_screen);
    restoreStatus = findViewById(R.id.restore_status);
    restoreLoad = findViewById(R.id.restore_load);
    restoreCheck = findViewById(R.id.restore_check);
    pendingScreen = findViewById(R.id.store_pending_screen);
    findViewById(R.id.store_pending_open).setOnClickListener(v -> showPending(false));
    findViewById(R.id.store_pending_back).setOnClickListener(v -> hidePending());
    // Clearing the automatic state first keeps advancePurchase from acting on the new state.
    findViewById(R.id.store_pending_reload).setOnClickListener(v -> { automaticStep = 0; automaticKey = null; load(); });
    // The fonts are loaded before any styling below uses them. regular and bold are fields,
    // because offer cards and history buttons built later reuse them.
    regular = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf");
    bold = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
    Typeface extra = Typeface.createFromAsset(getAssets(), "fonts/Manrope-ExtraBold.ttf");
    ViewerUi.status(status, false);
    ViewerUi.status(restoreStatus, false);
    // The status line is prepared on the main, restore and pending screens, since the watchers
    // below copy one line to the others.
    ViewerUi.status((TextView) findViewById(R.id.store_pending_status), false);
    for (int id : new int[] { R.id.store_buy, R.id.store_return_to_episode, R.id.store_sign_in, R.id.store_read, R.id.store_pending_open,
        R.id.store_verify, R.id.store_receipt, R.id.store_finish, R.id.store_check_google_payment }) {
      Button button = findViewById(id); button.setTypeface(bold); button.setTextSize(15);
    }
    heading.setTypeface(bold);
    ((TextView) findViewById(R.id.membership_title)).setTypeface(bold);
    ((TextView) findViewById(R.id.membership_active)).setTypeface(extra);
    membershipStore.setTypeface(regular);
    membershipExpiry.setTypeface(regular);
    ((TextView) findViewById(R.id.membership_expiry_label)).setTypeface(bold);
    ((TextView) findViewById(R.id.membership_note)).setTypeface(regular);
    membershipManage.setTypeface(bold);
    ((Button) findViewById(R.id.membership_restore)).setTypeface(bold);
    ((TextView) findViewById(R.id.manage_title)).setTypeface(bold);
    ((TextView) findViewById(R.id.manage_heading)).setTypeface(extra);
    ((TextView) findViewById(R.id.manage_description)).setTypeface(regular);
    manageDetail.setTypeface(regular);
    manageOpen.setTypeface(bold);
    ((Button) findViewById(R.id.manage_return)).setTypeface(bold);
    ((TextView) findViewById(R.id.restore_title)).setTypeface(bold);
    ((TextView) findViewById(R.id.restore_heading)).setTypeface(extra);
    ((TextView) findViewById(R.id.restore_description)).setTypeface(regular);
    ((TextView) findViewById(R.id.restore_info_title)).setTypeface(bold);
    ((TextView) findViewById(R.id.restore_info_body)).setTypeface(regular);
    restoreStatus.setTypeface(regular);
    restoreLoad.setTypeface(bold);
    restoreCheck.setTypeface(bold);
    ((Button) findViewById(R.id.restore_return)).setTypeface(bold);
    findViewById(R.id.restore_back).setOnClickListener(v -> hideRestore());
    findViewById(R.id.restore_return).setOnClickListener(v -> showPending(true));
    restoreLoad.setOnClickListener(v -> { automaticStep = 0; automaticKey = null; load(); });
    restoreCheck.setOnClickListener(v -> {
      ViewerStoreCoordinator current = owner;
      if (current != null && restoreCheck.isEnabled()) current.restore();
      controls();
    });
    // Every status change on the main screen is copied to the restore and pending screens, so
    // callers only ever set status.
    status.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int removed, int added) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int added) {
        restoreStatus.setText(value);
        ((TextView) findViewById(R.id.store_pending_status)).setText(value);
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    // Copies purchase facts to the pending screen in the same way.
    facts.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int removed, int added) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int added) {
        ((TextView) findViewById(R.id.store_pending_facts)).setText(value);
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    findViewById(R.id.store_support).setOnClickListener(v -> {
      // Leaving for support is refused while the coordinator is busy, so a running request is not
      // abandoned by retire().
      if (!visible || closing || owner != null && owner.busy()) return;
      automaticStep = 0; automaticKey = null; readIntent = null; recoveredRead = null; autoLoad = true;
      retire();
      SupportTicketActivity.open(this);
    });

    reload.setOnClickListener(v -> { automaticStep = 0; automaticKey = null; load(); });
    buy.setOnClickListener(v -> beginPurchase());
    verify.setOnClickListener(v -> {
      ViewerStoreCoordinator current = owner;
      if (current != null && verify.isEnabled()) current.verifyPayment();
      controls();
    });
    receipt.setOnClickListener(v -> { ViewerStoreCoordinator current = owner; if (current != null) current.receipt(); controls(); });
    restore.setOnClickListener(v -> showRestore());
    finishPurchase.setOnClickListener(v -> { ViewerStoreCoordinator current = owner; if (current != null) current.finishPurchase(); controls(); });
    manage.setOnClickListener(v -> showManage());
    wallet.setOnClickListener(v -> {
      automaticStep = 0; automaticKey = null; readIntent = null; recoveredRead = null; autoLoad = true;
      retire();
      LiveRewardWalletWorkspaceActivity.open(this, "WALLET");
    });
    back.setOnClickListener(v -> finish());
    // On a session change, stored reads and automatic steps are dropped and the coordinator is
    // retired at once. The view reset is posted at the front of the queue so it runs before other
    // queued UI work, and is skipped if the activity is destroyed.
    observation = SessionPairChanges.observe(() -> {
      readIntent = null; recoveredRead = null; automaticKey = null; automaticStep = 0;
      generation.incrementAndGet(); retireOwner(); ui.postAtFrontOfQueue(() -> {
        if (!isDestroyed()) { episodePurchaseKey = null; helpDestination = null; clear(R.string.store_session_changed); }
      });
    });
    // Sets every static text and shows the unknown state. clear() also runs controls(), so buttons
    // start out disabled until a state arrives.
    copy(); clear(R.string.store_unknown);
    // A saved read is reused only when the binding is 64 lowercase hex characters and the session
    // has not moved since onCreate began. When saved in this same process, its revision must also
    // equal that value. In a new process the revision test is skipped, because PROCESS differs.
    if (state != null) {
      String binding = state.getString(READ_BINDING);
      boolean sameProcess = PROCESS.equals(state.getString(READ_PROCESS));
      if (binding != null && binding.matches("[a-f0-9]{64}")
          && (!sameProcess || state.getLong(READ_REVISION, -1) == pair)
          && pair == SessionPairChanges.revision() && generation.get() == 0) {
        ReadIntent restored = new ReadIntent(binding, pair);
        recoveredRead = restored;
        readIntent = restored;
        // Outside episode mode the product chosen before recreation comes back if it is one of the
        // two known codes. In episode mode the product comes from the intent.
        String savedProduct = state.getString(READ_PRODUCT);
        if (episodeId == null && (COINS_PRODUCT.equals(savedProduct) || VIP_PRODUCT.equals(savedProduct))) {
          productCode = savedProduct;
        }
        String savedPurchase = state.getString(EPISODE_PURCHASE);
        // The episode purchase key is restored only in episode mode and only in the "SIK-" plus 32
        // lowercase hex form.
        if (episodeId != null && savedPurchase != null && savedPurchase.matches("SIK-[a-f0-9]{32}")) episodePurchaseKey = savedPurchase;
      }
    }
    // A drain handed over from the previous instance makes this instance wait before reading.
    Object retained = getLastNonConfigurationInstance();
    if (retained instanceof BooleanSupplier) previousDrain = (BooleanSupplier) retained;
  }

  /**
   * Nothing is saved when closing, when no read exists or when the session has changed since the
   * read. Stale bindings therefore never reach a recreated screen.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    ReadIntent current = readIntent;
    if (!closing && current != null && current.revision == SessionPairChanges.revision()) {
      state.putString(READ_BINDING, current.binding);
      state.putString(READ_PRODUCT, productCode);
      state.putString(READ_PROCESS, PROCESS);
      state.putLong(READ_REVISION, current.revision);
      if (episodePurchaseKey != null) state.putString(EPISODE_PURCHASE, episodePurchaseKey);
    }
    super.onSaveInstanceState(state);
  }

  @Override public Object onRetainNonConfigurationInstance() {
    // Keeps the previous coordinator's drain across a configuration change, where onCreate picks
    // it up again.
    return previousDrain;
  }

  /**
   * The order matters. Texts and buttons are refreshed first, then the 500 ms loop starts, then at
   * most one read is posted: a pending recovered read first, otherwise the last read intent,
   * otherwise the one-time first load.
   */
  @Override protected void onResume() {
    super.onResume();
    visible = true;
    copy();
    controls();
    ui.post(expiry);
    if (recoveredRead != null) ui.post(resumeRead);
    else if (readIntent != null) {
      recoveredRead = readIntent;
      ui.post(resumeRead);
    } else if (autoLoad) {
      autoLoad = false;
      // Posted so the read starts after resume completes, and rechecked in case the activity was
      // paused in between.
      ui.post(() -> { if (visible && !closing) load(); });
    }
  }

  /**
   * The pending read is dropped, since onResume recreates it from readIntent. Steps 1, 3 and 4 are
   * abandoned, but step 2 is kept so the step after launch can continue when the activity resumes.
   */
  @Override protected void onPause() {
    recoveredRead = null;
    if (automaticStep == 1 || automaticStep >= 3) {
      automaticStep = 0;
      automaticKey = null;
    }
    // retire() releases the coordinator on every pause, so each resume reads again.
    retire();
    super.onPause();
  }

  @Override protected void onStop() { retire(); super.onStop(); }

  /**
   * Closes the session observation and interrupts any worker task. The task's results are already
   * stale, because retire() moved the generation.
   */
  @Override protected void onDestroy() {
    retire();
    if (observation != null) try { observation.close(); } catch (Exception ignored) {}
    preferences.shutdownNow();
    super.onDestroy();
  }

  /**
   * closing is set before retire(), so onSaveInstanceState saves nothing and no queued callback
   * passes current() afterwards.
   */
  @Override public void finish() { readIntent = null; recoveredRead = null; closing = true; retire(); super.finish(); }

  /**
   * Synchronized on the same monitor the worker uses to publish owner. A coordinator is therefore
   * either published and then retired here, or refused by the worker's current() check.
   */
  private synchronized void retireOwner() {
    ViewerStoreCoordinator old = owner;
    owner = null;
    if (old != null) previousDrain = old.retireAndDrain();
  }

  /**
   * Stops both repeating runnables, marks the page hidden and moves the generation before
   * releasing the coordinator, so its late callbacks are dropped.
   */
  private void retire() {
    ui.removeCallbacks(resumeRead);
    ui.removeCallbacks(expiry);
    visible = false;
    generation.incrementAndGet();
    retireOwner();
    // facts is null only before onCreate has found the views.
    if (facts != null) clear(R.string.store_unknown);
  }

  /**
   * True only while the page is shown, not closing, not destroyed, no retire or reload has
   * happened since epoch was taken, and the session revision still equals pair.
   */
  private boolean current(long epoch, long pair) {
    return visible && !closing && !isDestroyed() && generation.get() == epoch
        && SessionPairChanges.revision() == pair;
  }

  private void load() { load(null); }

  /**
   * With expected set, the read is accepted only if the fresh binding and revision equal the saved
   * ones. Otherwise the page shows a session change and starts no coordinator.
   */
  private void load(ReadIntent expected) {
    // Cleared before the early returns, so a refused reload also hides an old failure.
    storeFailure = 0;
    if (!visible || closing || owner != null && owner.busy()) return;
    // While the old coordinator is still draining, the read is refused with a wait message.
    // resumeRead retries every 500 ms, but a plain load does not retry by itself.
    if (previousDrain != null && previousDrain.getAsBoolean()) {
      emptyMessage = R.string.store_processing_wait;
      status.setText(words.getString(emptyMessage));
      controls();
      return;
    }
    // The old coordinator is retired before the generation moves, and epoch and pair are captured
    // for every closure the worker creates.
    retireOwner(); long epoch = generation.incrementAndGet();
    long pair = SessionPairChanges.revision();
    clear(R.string.store_loading);
    preferences.execute(() -> {
      try {
        PageUiLanguage.Choice language = PageUiLanguage.readOnWorker(getApplicationContext());
        // The language is applied on the main thread, and the text currently held in emptyMessage
        // is shown again in that language.
        ui.post(() -> {
          if (current(epoch, pair)) {
            words = PageUiLanguage.resources(this, language);
            copy();
            status.setText(words.getString(emptyMessage));
            controls();
          }
        });
        String binding;
        // The probe client is closed by try-with-resources. Its supplier lets it stop once the
        // read is stale.
        try (ViewerStoreClient probe = new ViewerStoreClient(
            BuildConfig.CATALOG_API_BASE_URL, new AndroidSessionStore(this).favoriteSessionProvider(),
            () -> current(epoch, pair))) {
          binding = probe.binding();
        } catch (Exception bindingFailure) {
          // A binding failure resets automatic state and the read intent, then maps the error to
          // login required, session changed or unavailable.
          ui.post(() -> {
            if (!current(epoch, pair)) return;
            automaticStep = 0;
            automaticKey = null;
            readIntent = null;
            clear(storeIdentityFailure(bindingFailure));
          });
          return;
        }
        if (expected != null) {
          if (expected.revision != pair || !expected.binding.equals(binding)) {
            ui.post(() -> {
              if (!current(epoch, pair)) return;
              episodePurchaseKey = null;
              automaticStep = 0;
              automaticKey = null;
              readIntent = null;
              clear(R.string.store_session_changed);
            });
            return;
          }
        }
        // The read intent is published under the monitor and after a fresh current() check, so a
        // retire running at the same time cannot be overwritten by a stale binding.
        synchronized (LiveStoreActivity.this) {
          if (!current(epoch, pair)) return;
          readIntent = new ReadIntent(binding, pair);
        }
        ViewerStoreCoordinator made = new ViewerStoreCoordinator(this, BuildConfig.CATALOG_API_BASE_URL,
            new AndroidSessionStore(this).favoriteSessionProvider(), () -> current(epoch, pair),
            new ViewerStoreCoordinator.Listener() {
          // Each state posts to the main thread and is rendered only while still current. A new
          // state also clears the last failure.
          @Override public void changed(ViewerStoreCoordinator.State value) {
            ui.post(() -> { if (current(epoch, pair)) { storeFailure = 0; render(value); controls(); } });
          }
          @Override public void failed(Exception error) {
            ui.post(() -> {
              if (!current(epoch, pair)) return;
              automaticStep = 0;
              automaticKey = null;
              // Unauthenticated and session-changed failures end this read entirely: the
              // generation moves, the coordinator is retired and the page is cleared.
              boolean identity = error instanceof ViewerStoreClient.Failure
                  && (((ViewerStoreClient.Failure) error).kind == ViewerStoreClient.Kind.UNAUTHENTICATED
                      || ((ViewerStoreClient.Failure) error).kind == ViewerStoreClient.Kind.SESSION_CHANGED);
              if (identity) {
                episodePurchaseKey = null;
                readIntent = null;
                generation.incrementAndGet();
                retireOwner();
                clear(storeIdentityFailure(error));
              } else {
                ViewerStoreJournal.Record cached = displayed == null ? null : displayed.selected;
                // When the shown record is in FINISH_UNKNOWN, that message is shown in place of
                // the mapped failure.
                storeFailure = cached != null && "FINISH_UNKNOWN".equals(cached.state)
                    ? R.string.store_finish_unknown : failure(error);
                showStatus(storeFailure);
              }
              controls();
            });
          }
        });
        synchronized (LiveStoreActivity.this) {
          // If the page went stale while the coordinator was built, it is closed and never
          // published.
          if (!current(epoch, pair)) { made.close(); return; }
          owner = made;
        }
        // load() runs outside the lock. Its results arrive only through the listener above.
        made.load();
      } catch (RuntimeException ignored) { ui.post(() -> {
        if (!current(epoch, pair)) return;
        automaticStep = 0;
        automaticKey = null;
        retireOwner();
        clear(R.string.store_unavailable);
      }); }
    });
    // Runs at once on the main thread, so buttons reflect the loading state before the worker
    // finishes.
    controls();
  }

  /**
   * Reuses the selected PREPARED record of the same product by launching it (step 2). Otherwise it
   * prepares a new one (step 1). In both cases advancePurchase waits for a state newer than
   * stateRevision before acting.
   */
  private void beginPurchase() {
    ViewerStoreCoordinator current = owner;
    if (current == null || !buy.isEnabled()) return;
    ViewerStoreJournal.Record selected = displayed.selected;
    automaticAfterRevision = stateRevision;
    // displayed cannot be null here, because buy is enabled only after a state has been rendered.
    if (selected != null && "PREPARED".equals(selected.state) && productCode.equals(selected.productCode)) {
      automaticKey = selected.key(); if (episodeId != null) episodePurchaseKey = automaticKey; automaticStep = 2; current.launch(this);
    } else {
      automaticKey = null; if (episodeId != null) episodePurchaseKey = null; automaticStep = 1; current.prepare(productCode);
    }
    controls();
  }

  /**
   * Rebuilds the offer cards and open-record buttons from one state, sets the status message and
   * purchase facts, and may open the membership panel once.
   */
  private void render(ViewerStoreCoordinator.State value) {
    stateRevision++;
    displayed = value;
    ViewerStoreJournal.Record selectedRecord = value.selected;
    // In episode mode, right after prepare, the first open record of the episode product becomes
    // the episode purchase key.
    if (episodeId != null && automaticStep == 1
        && selectedRecord != null && episodeProductCode.equals(selectedRecord.productCode) && !selectedRecord.closed()) {
      episodePurchaseKey = selectedRecord.key();
    }
    updateIntro();
    int message = notice(value.notice);
    // READY with no usable quote for the current product reads as unavailable, unless VIP is
    // selected and a membership is already active.
    if ("READY".equals(value.notice) && freshQuote(value, productCode) == null
        && (value.catalog == null || !VIP_PRODUCT.equals(productCode) || value.catalog.activeVIP == null)) {
      message = R.string.ep11_commerce_offer_unavailable;
    }
    ViewerStoreJournal.Record selected = selectedRecord;
    // In episode mode, when the coordinator has nothing selected, the record under the episode key
    // supplies the facts and the message.
    if (selected == null && episodeId != null) {
      selected = findRecord(value, episodePurchaseKey);
      if (selected != null) message = notice(selected.state);
    }
    showStatus(message);
    products.removeAllViews();
    history.removeAllViews();
    // Only coin and VIP quotes get cards, and in episode mode only the episode's product.
    for (GooglePlayBillingGateway.Quote quote : value.quotes) {
      String code = quote.product.productCode;
      boolean coins = COINS_PRODUCT.equals(code);
      if ((coins || VIP_PRODUCT.equals(code)) && (episodeId == null || episodeProductCode.equals(code))) products.addView(offerCard(value, quote, coins));
    }
    if (episodeId == null && value.catalog != null) {
      for (ViewerStore.Product owned : value.catalog.products) {
        if ("DRAMA".equals(owned.productType) && owned.owned) {
          products.addView(storeText(words.getString(R.string.store_drama_owned, owned.dramaTitle), 15, ViewerUi.INK, regular));
        }
      }
    }
    // Closed records are skipped, and in episode mode so are other products. Each button selects
    // its record through the coordinator.
    for (ViewerStoreJournal.Record record : value.records) {
      if (record.closed()) continue;
      if (episodeId != null && !episodeProductCode.equals(record.productCode)) continue;
      Button button = new Button(this); styleSecondary(button);
      button.setText(words.getString(R.string.store_record, words.getString(productName(record.productCode)), words.getString(notice(record.state))));
      button.setOnClickListener(v -> {
        // A button from an earlier render, or one clicked while busy, does nothing.
        if (displayed != value || owner == null || owner.busy()) return;
        automaticStep = 0; automaticKey = null; productCode = record.productCode; if (episodeId != null) episodePurchaseKey = record.key(); owner.selectRecord(record.key());
      });
      addWithTopMargin(history, button, 8);
    }
    ViewerStore.ActiveVIP active = value.catalog == null ? null : value.catalog.activeVIP;
    vip.setText(active == null ? "" : words.getString(R.string.store_current_vip, active.store, active.expiresAt));
    vip.setVisibility(active == null ? View.GONE : View.VISIBLE);
    if (active != null) {
      membershipStore.setText(active.store);
      membershipExpiry.setText(active.expiresAt + " (UTC)");
      // The membership panel opens automatically only once, and only if the main screen is
      // showing.
      if (openMembershipAfterRead && storeMain.getVisibility() == View.VISIBLE) {
        openMembershipAfterRead = false;
        showMembership();
      }
    }
    renderPurchaseFacts(selected);
  }

  /**
   * Outside episode mode the title is a radio that switches productCode. In episode mode it is a
   * plain heading.
   */
  private LinearLayout offerCard(ViewerStoreCoordinator.State value, GooglePlayBillingGateway.Quote quote, boolean coins) {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(16);
    card.setPadding(pad, pad, pad, pad);
    LinearLayout.LayoutParams cardLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    cardLayout.bottomMargin = dp(16);
    card.setLayoutParams(cardLayout);
    card.setBackground(ViewerUi.surface(this, coins ? Color.WHITE : ViewerUi.CINEMA, 16));
    String title = coins
        ? words.getString(R.string.store_coin_count, quote.product.totalCoins)
        : words.getString(R.string.ep11_commerce_vip_plan);
    if (episodeId == null) {
      RadioButton radio = new RadioButton(this);
      radio.setText(title); radio.setTextColor(coins ? ViewerUi.INK : Color.WHITE); radio.setTextSize(18); radio.setTypeface(bold); radio.setMinHeight(dp(48));
      radio.setButtonTintList(ColorStateList.valueOf(coins ? ViewerUi.ACTION : ViewerUi.VIP));
      radio.setChecked(productCode.equals(quote.product.productCode));
      // A stale or busy click puts the radio back to its old checked state. Otherwise the first
      // open record of the new product is selected; if none exists, the same state is rendered
      // again for the new product.
      radio.setOnClickListener(v -> { if (displayed != value || owner == null || owner.busy()) { radio.setChecked(productCode.equals(quote.product.productCode)); return; } productCode = quote.product.productCode;
        for (ViewerStoreJournal.Record record : value.records) if (!record.closed() && productCode.equals(record.productCode)) { owner.selectRecord(record.key()); return; }
        render(value); controls();
      });
      card.addView(radio);
    } else {
      TextView cardTitle = storeText(title, 18, coins ? ViewerUi.INK : ViewerUi.VIP, bold);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cardTitle.setAccessibilityHeading(true);
      card.addView(cardTitle);
    }
    addWithTopMargin(card, storeText(words.getString(coins ? R.string.store_price : R.string.store_monthly_price, quote.displayPrice, quote.currency), 18, coins ? ViewerUi.INK : Color.WHITE, bold), 8);
    addWithTopMargin(card, storeText(words.getString(coins ? R.string.ep11_commerce_coins_detail : R.string.ep11_commerce_vip_detail), 15, coins ? ViewerUi.INK : Color.WHITE, regular), 8);
    // A VIP card built for the selected product reports a VIP page view, which happens on each
    // render.
    if (productCode.equals(quote.product.productCode) && !coins) UiObservations.screen(this, "vip_page_view");
    return card;
  }

  /**
   * Builds the price, checkout expiry and grant lines for the chosen record. trim() removes the
   * leading newline when no price line was written first.
   */
  private void renderPurchaseFacts(ViewerStoreJournal.Record selected) {
    String text = "";
    if (selected != null) {
      if (selected.displayPrice != null) text = words.getString(R.string.store_review, selected.displayPrice, selected.currency);
      if (selected.checkout != null && "PREPARED".equals(selected.state)) {
        text += "\n" + words.getString(R.string.store_checkout_expiry, selected.checkout.expiresAt);
      }
      if (selected.grant != null && "GRANTED".equals(selected.grant.grantStatus)) {
        ViewerStore.Grant grant = selected.grant;
        if (episodeId == null) {
          text += "\n" + words.getString(R.string.store_grant, grant.productCode, grant.coinsGranted, grant.grantedAt);
          if (grant.dramaID != null) text += "\n" + words.getString(R.string.store_drama_owned, grant.dramaID);
          // Outside episode mode any granted record sets an OK result carrying the grant type,
          // while the screen stays open.
          setResult(RESULT_OK, new Intent().putExtra("grant_type", grant.grantType));
        } else if (COINS_PRODUCT.equals(selected.productCode)) {
          text += "\n" + words.getString(R.string.ep11_commerce_coins_added, grant.coinsGranted);
        }
        if (grant.vipPeriodEnd != null) text += "\n" + words.getString(R.string.store_period, grant.vipPeriodStart, grant.vipPeriodEnd);
        // Recorded through UiObservations.once, keyed by the grant id.
        if ("VIP".equals(grant.grantType)) UiObservations.once(this, "vip_purchase", grant.grantID, new JsonObject());
      }
    }
    facts.setText(text.trim());
    facts.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * True only in episode mode, with a state shown and a read still matching the session, when the
   * episode key's record is for the episode product and its grant is GRANTED.
   */
  private boolean episodeGrantConfirmed() {
    if (episodeId == null || displayed == null || readIntent == null
        || readIntent.revision != SessionPairChanges.revision()) return false;
    ViewerStoreJournal.Record record = findRecord(displayed, episodePurchaseKey);
    return record != null && episodeProductCode.equals(record.productCode)
        && record.grant != null && "GRANTED".equals(record.grant.grantStatus);
  }

  private void finishEpisodePurchase() {
    if (!visible || closing || owner == null || owner.busy() || !episodeGrantConfirmed()) return;
    // episodeGrantConfirmed() has just found this record, so findRecord returns it here.
    ViewerStore.Grant grant = findRecord(displayed, episodePurchaseKey).grant;
    setResult(RESULT_OK, new Intent().putExtra(EXTRA_EPISODE_ID, episodeId)
        .putExtra("grant_type", grant.grantType));
    finish();
  }

  /**
   * Returns the first record whose key equals key, or null for a null key or no match.
   */
  private ViewerStoreJournal.Record findRecord(
      ViewerStoreCoordinator.State value, String key) {
    if (key == null) return null;
    for (ViewerStoreJournal.Record record : value.records) {
      if (key.equals(record.key())) return record;
    }
    return null;
  }

  /**
   * Returns a quote only when exactly one quote for the code is purchasable and fresh. For
   * example, two such coin quotes give null, just as none does.
   */
  private GooglePlayBillingGateway.Quote freshQuote(
      ViewerStoreCoordinator.State value, String code) {
    if (value == null) return null;
    GooglePlayBillingGateway.Quote found = null;
    for (GooglePlayBillingGateway.Quote quote : value.quotes) {
      if (code.equals(quote.product.productCode) && quote.product.purchaseAllowed && quote.fresh()) {
        if (found != null) return null;
        found = quote;
      }
    }
    return found;
  }

  /**
   * Any code other than the two known products is labelled as a drama.
   */
  private int productName(String code) { return COINS_PRODUCT.equals(code) ? R.string.store_coins : VIP_PRODUCT.equals(code) ? R.string.store_vip : R.string.store_drama; }
  private TextView storeText(String value, int sp, int color, Typeface face) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setTypeface(face); ViewerUi.applyTypography(view); return view; }
  private Typeface regular, bold;

  private void addWithTopMargin(LinearLayout parent, View child, int top) {
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.topMargin = dp(top);
    parent.addView(child, layout);
  }

  private void styleSecondary(Button button) {
    button.setAllCaps(false); button.setTypeface(bold); button.setMinHeight(dp(48)); button.setTextColor(ViewerUi.INK); button.setTextSize(15); button.setPadding(dp(16), dp(8), dp(16), dp(8));
    button.setBackground(ViewerUi.surface(this, Color.WHITE, 14));
  }

  /**
   * Storing the id lets load() show the same message again once the language resources change.
   */
  private void showStatus(int message) { emptyMessage = message; status.setText(words.getString(message)); }

  /**
   * Opens only when a membership is active, hiding the other panels.
   */
  private void showMembership() {
    if (!visible || closing || displayed == null || displayed.catalog == null || displayed.catalog.activeVIP == null) return;
    storeMain.setVisibility(View.GONE);
    restoreScreen.setVisibility(View.GONE);
    manageScreen.setVisibility(View.GONE);
    membershipScreen.setVisibility(View.VISIBLE);
    membershipScreen.requestFocus();
  }

  private void hideMembership() {
    membershipScreen.setVisibility(View.GONE); storeMain.setVisibility(View.VISIBLE); manage.requestFocus();
  }

  /**
   * Remembers whether it came from the membership panel, so hideManage and the return label send
   * the user back there.
   */
  private void showManage() {
    ViewerStore.ActiveVIP active = displayed == null || displayed.catalog == null ? null : displayed.catalog.activeVIP;
    if (!visible || closing || owner == null || owner.busy() || active == null) return;
    manageFromMembership = membershipScreen.getVisibility() == View.VISIBLE;
    updateManageReturn();
    storeMain.setVisibility(View.GONE);
    membershipScreen.setVisibility(View.GONE);
    manageScreen.setVisibility(View.VISIBLE);
    boolean google = "GOOGLE".equals(active.store);
    manageDetail.setText(google
        ? words.getString(R.string.store_current_vip, active.store, active.expiresAt)
        : words.getString(R.string.store_original_apple));
    // Managing is possible only for a membership of the GOOGLE store with both its product id and
    // app namespace present.
    manageOpen.setEnabled(google && active.storeProductID != null
        && active.providerAppNamespace != null);
    if (google && !manageOpen.isEnabled()) {
      manageDetail.setText(words.getString(R.string.store_manage_unknown));
    }
    manageScreen.requestFocus();
  }

  /**
   * Returns to membership only when it came from there and a membership is still active. Otherwise
   * it returns to the main screen.
   */
  private void hideManage() {
    manageScreen.setVisibility(View.GONE);
    boolean returnToMembership = manageFromMembership;
    manageFromMembership = false;
    if (!returnToMembership || displayed == null || displayed.catalog == null
        || displayed.catalog.activeVIP == null) {
      storeMain.setVisibility(View.VISIBLE);
      manage.requestFocus();
      return;
    }
    showMembership();
  }

  private void updateManageReturn() {
    ((Button) findViewById(R.id.manage_return)).setText(words.getString(
        manageFromMembership ? R.string.store_manage_return : R.string.store_back));
  }

  /**
   * Refused during an automatic purchase step, so the user cannot leave the main flow in the
   * middle of a step.
   */
  private void showRestore() {
    if (!visible || closing || automaticStep != 0 || owner != null && owner.busy()) return;
    storeMain.setVisibility(View.GONE);
    membershipScreen.setVisibility(View.GONE);
    restoreScreen.setVisibility(View.VISIBLE);
    restoreScreen.requestFocus();
    controls();
  }

  private void hideRestore() {
    // When opened as a help destination, leaving the panel closes the activity.
    if (helpScreen) { helpScreen = false; finish(); return; }
    restoreScreen.setVisibility(View.GONE);
    if (restoreFromMembership && displayed != null && displayed.catalog != null
        && displayed.catalog.activeVIP != null) {
      showMembership();
    } else {
      storeMain.setVisibility(View.VISIBLE);
      restore.requestFocus();
    }
    restoreFromMembership = false;
  }

  /**
   * fromRestore makes hidePending go back to the restore panel rather than the main screen.
   */
  private void showPending(boolean fromRestore) {
    if (!visible || closing || automaticStep != 0 || owner != null && owner.busy()) return;
    pendingFromRestore = fromRestore;
    storeMain.setVisibility(View.GONE);
    restoreScreen.setVisibility(View.GONE);
    membershipScreen.setVisibility(View.GONE);
    pendingScreen.setVisibility(View.VISIBLE);
    pendingScreen.requestFocus();
    controls();
  }

  private void hidePending() {
    // Leaving for the restore panel waits while a purchase step or coordinator call runs.
    if (pendingFromRestore && (automaticStep != 0 || owner != null && owner.busy())) return;
    if (helpScreen && !pendingFromRestore) { helpScreen = false; finish(); return; }
    pendingScreen.setVisibility(View.GONE);
    // When sign-in is required, the user goes back to the main screen with the sign-in button
    // focused, not to restore.
    if (pendingFromRestore && emptyMessage != R.string.store_login_required) {
      pendingFromRestore = false;
      showRestore();
    } else {
      pendingFromRestore = false;
      restoreFromMembership = false;
      storeMain.setVisibility(View.VISIBLE);
      findViewById(emptyMessage == R.string.store_login_required ? R.id.store_sign_in : R.id.store_pending_open).requestFocus();
    }
  }

  /**
   * The innermost visible panel closes first, in order: pending, restore, manage, membership. Only
   * then does back leave the activity.
   */
  @Override public void onBackPressed() {
    if (pendingScreen != null && pendingScreen.getVisibility() == View.VISIBLE) {
      hidePending();
    } else if (restoreScreen != null && restoreScreen.getVisibility() == View.VISIBLE) {
      hideRestore();
    } else if (manageScreen != null && manageScreen.getVisibility() == View.VISIBLE) {
      hideManage();
    } else if (membershipScreen != null && membershipScreen.getVisibility() == View.VISIBLE) {
      hideMembership();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * Opens the subscriptions page on play.google.com for the active product and app namespace. If
   * no app can handle the link, the error shows on both the status line and the manage panel.
   */
  private void manage() {
    ViewerStore.ActiveVIP active = displayed == null || displayed.catalog == null ? null : displayed.catalog.activeVIP;
    if (active == null) return;
    if (!"GOOGLE".equals(active.store)) { new AlertDialog.Builder(this).setMessage(words.getString(R.string.store_original_apple)).setPositiveButton(android.R.string.ok, null).show(); return; }
    if (active.storeProductID == null || active.providerAppNamespace == null) { status.setText(words.getString(R.string.store_manage_unknown)); return; }
    Uri uri = new Uri.Builder().scheme("https").authority("play.google.com").path("/store/account/subscriptions")
        .appendQueryParameter("sku", active.storeProductID).appendQueryParameter("package", active.providerAppNamespace).build();
    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ignored) { status.setText(words.getString(R.string.store_unavailable)); manageDetail.setText(words.getString(R.string.store_unavailable)); }
  }

  /**
   * Reposts itself every 500 ms until the page is hidden or closing, and retire() also removes it.
   * The work runs in a separate later message that checks the page again.
   */
  private final Runnable expiry = new Runnable() { @Override public void run() {
    if (!visible || closing) return;
    ui.post(() -> {
      if (!visible || closing) return;
      advancePurchase();
      restoreEpisodeSelection();
      controls();
      // A requested help panel opens once, after the first state is shown and the coordinator is
      // idle on the main screen.
      if (helpDestination != null && displayed != null && owner != null && !owner.busy()
          && storeMain.getVisibility() == View.VISIBLE) {
        String destination = helpDestination;
        helpDestination = null;
        helpScreen = true;
        if ("restore".equals(destination)) showRestore(); else showPending(false);
      }
    });
    ui.postDelayed(this, 500);
  }};

  /**
   * Moves an automatic purchase forward by one call per new state. For example, after prepare at
   * step 1, a PREPARED record of the product is adopted and launched (step 2). A later PURCHASED
   * with no payment command is verified (step 3), and a GRANTED grant is finished (step 4).
   */
  private void advancePurchase() {
    ViewerStoreCoordinator current = owner;
    ViewerStoreCoordinator.State value = displayed;
    if (automaticStep == 0 || current == null || current.busy() || value == null || stateRevision <= automaticAfterRevision) return;
    ViewerStoreJournal.Record selected = value.selected;
    // At step 1 the key is adopted from the selected open record of the same product once it
    // reaches PREPARED or CHECKOUT_UNKNOWN.
    if (automaticKey == null && automaticStep == 1 && selected != null && !selected.closed() && productCode.equals(selected.productCode)
        && ("CHECKOUT_UNKNOWN".equals(selected.state) || "PREPARED".equals(selected.state))) automaticKey = selected.key();
    if (automaticKey == null) return;
    if (automaticKey == null || selected == null || !automaticKey.equals(selected.key())) {
      // If another record is selected, the tracked one is selected again while it still exists.
      // Otherwise the automatic purchase is abandoned.
      for (ViewerStoreJournal.Record record : value.records) if (automaticKey.equals(record.key())) { current.selectRecord(automaticKey); return; }
      automaticStep = 0; automaticKey = null; return;
    }
    if (selected == null) return;
    if (automaticStep == 1 && "PREPARED".equals(selected.state)) { automaticStep = 2; automaticAfterRevision = stateRevision; current.launch(this); }
    else if (automaticStep == 2 && "PURCHASED".equals(selected.state) && selected.paymentCommand == null) { automaticStep = 3; automaticAfterRevision = stateRevision; current.verifyPayment(); }
    else if ((automaticStep == 2 || automaticStep == 3) && selected.grant != null && "GRANTED".equals(selected.grant.grantStatus) && !selected.closed()) { automaticStep = 4; automaticAfterRevision = stateRevision; current.finishPurchase(); }
    else if (selected.closed() || (automaticStep == 2 && ("PREPARED".equals(selected.state) || "SDK_PENDING".equals(selected.state) || "SDK_DISPATCHED".equals(selected.state)))
        || (automaticStep == 3 && "PAYMENT_CONFLICT".equals(selected.state))
        || (automaticStep == 4 && "FINISH_UNKNOWN".equals(selected.state))) { automaticStep = 0; automaticKey = null; }
  }

  /**
   * While idle with nothing selected, it selects the episode's purchase record again so its facts
   * and finish action come back.
   */
  private void restoreEpisodeSelection() {
    if (automaticStep != 0 || episodePurchaseKey == null || displayed == null || displayed.selected != null
        || owner == null || owner.busy()) return;
    if (findRecord(displayed, episodePurchaseKey) != null) owner.selectRecord(episodePurchaseKey);
  }

  /**
   * Sets enabled state and visibility for every control from the current fields. It is called
   * after each state, click and clear.
   */
  private void controls() {
    boolean visibleAndStable = visible && !closing;
    boolean enabled = visibleAndStable && owner != null && !owner.busy();
    // Unlike enabled, reading again is allowed while no coordinator exists.
    boolean reloadEnabled = visibleAndStable && (owner == null || !owner.busy());
    for (int index = 0; index < products.getChildCount(); index++) {
      View child = products.getChildAt(index);
      if (child instanceof LinearLayout && ((LinearLayout) child).getChildCount() > 0) {
        View first = ((LinearLayout) child).getChildAt(0);
        if (first instanceof RadioButton) first.setEnabled(enabled && automaticStep == 0);
      }
    }
    findViewById(R.id.store_read).setEnabled(reloadEnabled);
    restore.setEnabled(reloadEnabled); restoreLoad.setEnabled(reloadEnabled);
    restoreCheck.setEnabled(enabled && displayed != null); restoreCheck.setAlpha(restoreCheck.isEnabled() ? 1f : 0.45f);
    boolean activeMembership = displayed != null && displayed.catalog != null && displayed.catalog.activeVIP != null;
    manage.setEnabled(enabled && activeMembership);
    ViewerStoreJournal.Record selected = displayed == null ? null : displayed.selected;
    GooglePlayBillingGateway.Quote quote = freshQuote(displayed, productCode);
    // Any other open record of the same product than the selected one blocks buying and hides the
    // read action.
    boolean preparedConflict = false;
    if (displayed != null) {
      for (ViewerStoreJournal.Record record : displayed.records) {
        if (productCode.equals(record.productCode) && !record.closed()
            && (selected == null || !selected.key().equals(record.key()))) preparedConflict = true;
      }
    }
    boolean selectedPrepared = selected != null && "PREPARED".equals(selected.state)
        && selected.checkout != null;
    // Buying is allowed when no conflict exists and the selection is absent, for another product,
    // closed, or a usable prepared checkout that has not failed as expired.
    boolean selectedCanBuy = !preparedConflict
        && (selected == null || !productCode.equals(selected.productCode)
        || selected.closed()
        || selectedPrepared && storeFailure != R.string.store_expired);
    boolean episodeComplete = episodeGrantConfirmed();
    buy.setText(words.getString(R.string.store_buy));
    buy.setEnabled(automaticStep == 0 && enabled && quote != null && selectedCanBuy && !episodeComplete);
    buy.setVisibility(quote != null && selectedCanBuy && !episodeComplete ? View.VISIBLE : View.GONE);
    buy.setAlpha(buy.isEnabled() ? 1f : 0.45f);
    returnToEpisode.setVisibility(episodeComplete ? View.VISIBLE : View.GONE);
    returnToEpisode.setEnabled(enabled && automaticStep == 0);
    discard.setEnabled(enabled && selectedPrepared && selected.purchaseToken == null && selected.paymentCommand == null);
    ReadIntent read = readIntent;
    // Verification needs the record's pair binding to equal the current read's binding, and is not
    // offered while the state's notice is PENDING.
    boolean canVerify = selected != null && read != null && read.binding.equals(selected.pairBinding)
        && selected.canVerifyPayment() && !"PENDING".equals(displayed.notice);
    verify.setEnabled(enabled && canVerify);
    receipt.setEnabled(enabled && selected != null && (selected.paymentCommand != null
        || selected.checkoutCommand != null && !"VERIFY_UNKNOWN".equals(selected.state)));
    finishPurchase.setEnabled(enabled && selected != null && selected.grant != null
        && "GRANTED".equals(selected.grant.grantStatus) && !selected.closed());
    checkGooglePayment.setEnabled(enabled && selected != null
        && ("SDK_PENDING".equals(selected.state) || "SDK_DISPATCHED".equals(selected.state)));
    wallet.setEnabled(visibleAndStable);
    boolean manual = automaticStep == 0;
    findViewById(R.id.store_sign_in).setVisibility(
        displayed == null && emptyMessage == R.string.store_login_required ? View.VISIBLE : View.GONE);
    // With no state, the read action appears except while loading or signed out. With a state, it
    // appears only without conflicts or episode completion, and when no usable quote exists or a
    // failure is shown.
    boolean canReadAgain = displayed == null
        ? emptyMessage != R.string.store_loading && emptyMessage != R.string.store_login_required
        : !preparedConflict && !episodeComplete && (quote == null || storeFailure != 0);
    // An active membership hides the read action while VIP is selected.
    findViewById(R.id.store_read).setVisibility(canReadAgain
        && !(activeMembership && VIP_PRODUCT.equals(productCode))
        ? View.VISIBLE : View.GONE);
    // Manual-only actions are hidden during an automatic purchase step, even when they would be
    // enabled.
    discard.setVisibility(manual && discard.isEnabled() ? View.VISIBLE : View.GONE);
    verify.setVisibility(manual && verify.isEnabled() ? View.VISIBLE : View.GONE);
    receipt.setVisibility(manual && receipt.isEnabled() ? View.VISIBLE : View.GONE);
    finishPurchase.setVisibility(manual && finishPurchase.isEnabled() ? View.VISIBLE : View.GONE);
    checkGooglePayment.setVisibility(manual && checkGooglePayment.isEnabled() ? View.VISIBLE : View.GONE);
    findViewById(R.id.store_pending_open).setVisibility(
        history.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    findViewById(R.id.store_pending_open).setEnabled(visibleAndStable && manual && reloadEnabled);
    findViewById(R.id.store_pending_empty).setVisibility(
        displayed != null && history.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    findViewById(R.id.store_pending_reload).setVisibility(
        displayed == null && emptyMessage != R.string.store_loading
            ? View.VISIBLE : View.GONE);
    findViewById(R.id.store_pending_reload).setEnabled(reloadEnabled);
    // When signed out, the pending screen shows the sign-in warning. The check avoids resetting
    // equal text.
    if (displayed == null && emptyMessage == R.string.store_login_required) {
      TextView lockedStatus = findViewById(R.id.store_pending_status);
      String warning = words.getString(R.string.store_pending_sign_in);
      if (!TextUtils.equals(lockedStatus.getText(), warning)) lockedStatus.setText(warning);
    }
    manage.setVisibility(activeMembership ? View.VISIBLE : View.GONE);
    recover.setVisibility(displayed == null
        && emptyMessage == R.string.store_session_changed ? View.VISIBLE : View.GONE);
  }

  /**
   * Resets to an empty page showing message. The main screen comes back unless the restore or
   * pending panel is open. controls() then derives buttons from emptyMessage.
   */
  private void clear(int message) { emptyMessage = message; if (membershipScreen != null) membershipScreen.setVisibility(View.GONE); if (manageScreen != null) manageScreen.setVisibility(View.GONE); if (storeMain != null && restoreScreen != null && restoreScreen.getVisibility() != View.VISIBLE && pendingScreen.getVisibility() != View.VISIBLE) storeMain.setVisibility(View.VISIBLE); displayed = null; products.removeAllViews(); history.removeAllViews(); facts.setText(""); facts.setVisibility(View.GONE); vip.setText(""); vip.setVisibility(View.GONE); status.setText(words.getString(message)); controls(); }

  /**
   * The title follows the selected product, VIP or coins. The bold null check covers any call made
   * before the fonts are loaded.
   */
  private void updateIntro() {
    boolean vipDisplay = VIP_PRODUCT.equals(productCode);
    intro.setText(words.getString(vipDisplay ? R.string.ep11_commerce_vip_title : R.string.ep11_commerce_coins_title));
    intro.setTextSize(24);
    intro.setTextColor(ViewerUi.INK);
    if (bold != null) intro.setTypeface(bold);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) intro.setAccessibilityHeading(true);
  }

  /**
   * Sets every fixed label and content description from words. It runs in onCreate, on each resume
   * and after the language loads.
   */
  private void copy() { ((Button) findViewById(R.id.store_more)).setText(words.getString(findViewById(R.id.store_more_options).getVisibility() == View.VISIBLE ? R.string.store_less : R.string.store_more)); ((TextView) findViewById(R.id.store_pending_title)).setText(words.getString(R.string.store_pending_title)); ((Button) findViewById(R.id.store_pending_open)).setText(words.getString(R.string.store_pending_title)); ((TextView) findViewById(R.id.store_pending_empty)).setText(words.getString(R.string.store_pending_empty)); ((Button) findViewById(R.id.store_pending_reload)).setText(words.getString(R.string.store_read)); findViewById(R.id.store_pending_back).setContentDescription(words.getString(R.string.store_back)); recover.setText(words.getString(R.string.store_recover)); discard.setText(words.getString(R.string.store_discard)); heading.setText(words.getString(R.string.store_heading)); updateIntro(); returnToEpisode.setText(words.getString(R.string.ep11_commerce_return_to_episode)); checkGooglePayment.setText(words.getString(R.string.ep11_commerce_check_google)); episodeContext.setText(words.getString(VIP_PRODUCT.equals(episodeProductCode) ? R.string.ep11_commerce_episode_vip : R.string.ep11_commerce_episode_coins)); ((Button) findViewById(R.id.store_read)).setText(words.getString(R.string.store_read)); buy.setText(words.getString(R.string.store_prepare)); verify.setText(words.getString(R.string.store_verify)); receipt.setText(words.getString(R.string.store_receipt)); restore.setText(words.getString(R.string.store_restore)); finishPurchase.setText(words.getString(R.string.store_finish)); manage.setText(words.getString(R.string.store_manage)); wallet.setText(words.getString(R.string.store_wallet)); back.setContentDescription(words.getString(R.string.store_back)); ((TextView) findViewById(R.id.store_terms)).setText(words.getString(R.string.store_terms)); ((TextView) findViewById(R.id.restore_title)).setText(words.getString(R.string.store_restore_title)); ((TextView) findViewById(R.id.restore_heading)).setText(words.getString(R.string.store_restore_heading)); ((TextView) findViewById(R.id.restore_description)).setText(words.getString(R.string.store_restore_description)); ((TextView) findViewById(R.id.restore_info_title)).setText(words.getString(R.string.store_restore_info_title)); ((TextView) findViewById(R.id.restore_info_body)).setText(words.getString(R.string.store_restore_info_body)); restoreLoad.setText(words.getString(R.string.store_read)); restoreCheck.setText(words.getString(R.string.store_restore_check)); ((Button) findViewById(R.id.restore_return)).setText(words.getString(R.string.store_restore_records)); findViewById(R.id.restore_back).setContentDescription(words.getString(R.string.store_back)); ((TextView) findViewById(R.id.membership_title)).setText(words.getString(R.string.store_membership_title)); ((TextView) findViewById(R.id.membership_active)).setText(words.getString(R.string.store_membership_active)); ((TextView) findViewById(R.id.membership_expiry_label)).setText(words.getString(R.string.store_membership_expiry)); ((TextView) findViewById(R.id.membership_note)).setText(words.getString(R.string.store_membership_note)); membershipManage.setText(words.getString(R.string.store_manage)); ((Button) findViewById(R.id.membership_restore)).setText(words.getString(R.string.store_restore)); ((TextView) findViewById(R.id.manage_title)).setText(words.getString(R.string.store_manage_title)); ((TextView) findViewById(R.id.manage_heading)).setText(words.getString(R.string.store_manage_heading)); ((TextView) findViewById(R.id.manage_description)).setText(words.getString(R.string.store_manage_description)); manageOpen.setText(words.getString(R.string.store_manage_open)); updateManageReturn(); findViewById(R.id.membership_back).setContentDescription(words.getString(R.string.store_back)); findViewById(R.id.manage_back).setContentDescription(words.getString(R.string.store_back)); }
  /**
   * Maps a record state or notice to a message. Null and any unlisted value give the unknown
   * pending message.
   */
  private static int notice(String state) {
    if ("REFUNDED".equals(state)) return R.string.store_refunded;
    if ("OWNER_CONFLICT".equals(state)) return R.string.store_owner_conflict;
    if ("READY".equals(state)) return R.string.store_ready;
    if ("PLAY_UNAVAILABLE".equals(state)) return R.string.ep11_commerce_offer_unavailable;
    if ("SDK_DISPATCHED".equals(state)) return R.string.ep11_commerce_google_pending;
    if ("PREPARED".equals(state)) return R.string.store_prepared;
    if ("REVIEW_REQUIRED".equals(state)) return R.string.ep11_commerce_review_checkout;
    if ("CANCELLED".equals(state)) return R.string.store_cancelled;
    if ("REJECTED".equals(state)) return R.string.store_not_eligible;
    if ("SDK_PENDING".equals(state)) return R.string.store_pending;
    if ("PURCHASED".equals(state) || "RESTORED".equals(state)) return R.string.store_purchased;
    if ("VERIFY_READY".equals(state)) return R.string.store_verify_ready;
    if ("PENDING".equals(state)) return R.string.store_verify_pending;
    if ("GRANTED".equals(state)) return R.string.store_granted;
    if ("COMPLETE".equals(state)) return R.string.store_complete;
    if ("PAYMENT_CONFLICT".equals(state)) return R.string.store_payment_conflict;
    if ("FINISH_UNKNOWN".equals(state)) return R.string.store_finish_unknown;
    if ("RESTORE_EMPTY".equals(state)) return R.string.store_restore_empty;
    return R.string.store_pending_unknown;
  }

  /**
   * Only unauthenticated and session-changed failures get their own messages. Everything else,
   * including non-client exceptions, reads as unavailable.
   */
  private static int storeIdentityFailure(Exception error) {
    if (error instanceof ViewerStoreClient.Failure) {
      ViewerStoreClient.Kind kind = ((ViewerStoreClient.Failure) error).kind;
      if (kind == ViewerStoreClient.Kind.UNAUTHENTICATED) return R.string.store_login_required;
      if (kind == ViewerStoreClient.Kind.SESSION_CHANGED) return R.string.store_session_changed;
    }
    return R.string.store_unavailable;
  }

  /**
   * Maps a non-identity client failure to a message. Unmatched kinds and other exceptions read as
   * unavailable.
   */
  private static int failure(Exception error) {
    if (error instanceof ViewerStoreClient.Failure) {
      ViewerStoreClient.Kind kind = ((ViewerStoreClient.Failure) error).kind;
      if (kind == ViewerStoreClient.Kind.BOUND_OTHER_OWNER) return R.string.store_owner_conflict;
      if (kind == ViewerStoreClient.Kind.OTHER_STORE) return R.string.store_other_store;
      if (kind == ViewerStoreClient.Kind.NOT_FOUND) return R.string.store_receipt_missing;
      if (kind == ViewerStoreClient.Kind.PRODUCT_UNAVAILABLE) return R.string.store_product_unavailable;
      if (kind == ViewerStoreClient.Kind.EXPIRED || kind == ViewerStoreClient.Kind.CHANGED) return R.string.store_expired;
      if (kind == ViewerStoreClient.Kind.NOT_ELIGIBLE) return R.string.store_not_eligible;
      if (kind == ViewerStoreClient.Kind.UNAUTHENTICATED) return R.string.store_login_required;
      if (kind == ViewerStoreClient.Kind.UNKNOWN) return R.string.store_pending_unknown;
    }
    return R.string.store_unavailable;
  }

  /**
   * Immutable pair of the binding read from the store client and the session revision it was read
   * under.
   */
  private static final class ReadIntent { final String binding; final long revision; ReadIntent(String binding, long revision) { this.binding = binding; this.revision = revision; } }

  /**
   * Waits for the old coordinator's drain by reposting every 500 ms, then consumes the pending
   * read. It loads with that read as expected only while the session revision is unchanged, and
   * otherwise drops the read without loading.
   */
  private final Runnable resumeRead = new Runnable() { @Override public void run() { ReadIntent intent = recoveredRead; if (!visible || closing || intent == null) return; if (previousDrain != null && previousDrain.getAsBoolean()) { emptyMessage = R.string.store_processing_wait; status.setText(words.getString(emptyMessage)); controls(); ui.postDelayed(this, 500); return; } previousDrain = null; recoveredRead = null; if (intent.revision == SessionPairChanges.revision()) load(intent); } };
  /**
   * Converts dp to pixels with the current density, rounded. For example 16 at density 2.75 gives
   * 44.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
