/*
 * Shows the signed-in account's sessions and devices, lets the user page through them and revoke
 * one, and offers login, device recovery and owner logout. Every network or storage step runs on a
 * single background worker, and its result is posted back to the main thread. There it is applied
 * only if the page epoch it captured is still current, so results that arrive after the screen was
 * retired are dropped. Visibility is driven by activate, on resume or focus gain, and retire, on
 * pause, stop, focus loss or destroy. While the screen is visible, a timer and a session-pair
 * observer clear anything the runtime no longer vouches for.
 */
package com.drabedex.viewer.sessionworkspace;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.VerifiedOwnerLogoutCommand;
import com.drabedex.viewer.security.ViewerLogoutRuntime;
import com.drabedex.viewer.ui.NativeDeviceRecoveryActivity;
import com.drabedex.viewer.ui.NativeEmailLoginActivity;
import com.drabedex.viewer.ui.SafePageInsets;
import com.drabedex.viewer.ui.ViewerTopBar;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SessionWorkspaceActivity extends Activity {
    /**
     * Request code for the login screen launched by reauthenticate; onActivityResult ignores
     * results for any other code.
     */
    private static final int REAUTHENTICATE = 701;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread plus a queue of one, so at most one task runs and one waits; a third submission
     * is rejected and handled in execute.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1));
    private SessionWorkspaceRuntime runtime;
    private VerifiedOwnerLogoutCommand logout;
    private VerifiedOwnerLogoutCommand.Intent logoutIntent;
    private AutoCloseable changes;
    private Resources words;
    /**
     * Bumped by every activate and retire; background callbacks capture it and apply their result
     * only while it is unchanged.
     */
    private long epoch;
    /**
     * Token returned by runtime.activate for this activation and passed as the cycle to load,
     * refresh, nextPage and prepareRevoke.
     */
    private long request;
    /**
     * Token from logout.activate, passed to logout.prepare the same way request is passed to the
     * session runtime.
     */
    private long logoutRequest;
    /**
     * True from activate until retire; gates every button click, the timer, the observer and
     * whether worker results are applied.
     */
    private boolean visible;
    private boolean resumed;
    /**
     * True while the runtime is being built on the worker, so a second activate does not start
     * another build and the Read button stays disabled.
     */
    private boolean initializing;
    /**
     * Set just before the login screen is launched so that retire shows the login-required message
     * instead of the neutral one.
     */
    private boolean reauthPending;
    private boolean reloadAfterLogin;
    /**
     * Lets only the first read in an activation happen; the automatic read that activate posts is
     * skipped if the user or reloadAfterLogin already started one.
     */
    private boolean activationReadStarted;
    /**
     * Set by every read and cleared only after a fully confirmed logout; it is the one value saved
     * across recreation, and it triggers a read when the screen comes back.
     */
    private boolean restoreReadRequested;
    /**
     * True while a worker task is in flight; button clicks are ignored and most controls are
     * disabled until the result is applied.
     */
    private boolean busy;
    private boolean revokedCurrentDevice;
    private SessionWorkspaceRuntime.View presented;
    private SessionWorkspaceRuntime.RevokeIntent selected;
    /**
     * Cursor of the page currently shown, null for the first page; prepareRevoke receives it to
     * locate the target.
     */
    private String pageCursor;
    /**
     * Resource id of the last message passed to clear; controls checks it to decide whether the
     * login button is shown.
     */
    private int displayMessage;
    private boolean detailsExpanded;
    private ViewerTopBar topBar;
    private TextView title;
    private TextView intro;
    private TextView status;
    private TextView facts;
    private TextView recoveryHint;
    private Button read;
    private Button refresh;
    private Button details;
    private Button exit;
    private Button login;
    private Button recovery;
    private Button back;
    private LinearLayout root;
    private LinearLayout rows;
    private LinearLayout confirmation;

    // Periodically drops anything on screen that the runtime no longer considers current.
    private final Runnable timer = new Runnable() {
        @Override public void run() {
            if (!visible) return;
            // Clears if the shown view, the pending revoke intent or the pending logout intent has
            // stopped being current or confirmable.
            if ((presented != null && (runtime == null || !runtime.current(presented)))
                || (selected != null && !runtime.canConfirm(selected))
                || (logoutIntent != null && !logout.canConfirm(logoutIntent))) clear(R.string.sw_cleared);
            // Re-arms every 250 ms; once visible is false the chain stops, and activate restarts
            // it.
            ui.postDelayed(this, 250);
        }
    };

    /**
     * Starts this screen from another activity; no extras are passed.
     */
    public static void open(Activity parent) {
        parent.startActivity(new Intent(parent, SessionWorkspaceActivity.class));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A restored instance remembers whether a read had been made and asks for a fresh read
        // once the window is back in focus.
        restoreReadRequested = state != null && state.getBoolean("restore_read");
        reloadAfterLogin = restoreReadRequested;
        // FLAG_SECURE keeps screenshots and non-secure displays from capturing the session
        // details.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // words must be set before build because button() and clear read strings from it; it is
        // later replaced by the page-language resources.
        words = getResources();
        build();
        // The observer callback is posted to the main thread and only clears while visible; the
        // returned handle is closed in onDestroy.
        changes = SessionPairChanges.observe(() -> ui.post(() -> {
            if (visible) clear(R.string.sw_cleared);
        }));
    }

    /**
     * Views built here have state saving disabled, so shown session data is not written to saved
     * state on recreation.
     */
    private TextView text() {
        TextView view = new TextView(this);
        view.setTextColor(0xff281d31);
        view.setTextSize(15);
        view.setPadding(0, dp(8), 0, dp(8));
        view.setSaveEnabled(false);
        return view;
    }

    private int dp(int n) {
        // Converts density-independent pixels to pixels, for example dp(14) at density 2.625 gives
        // round(36.75) = 37.
        return Math.round(n * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable surface(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(14));
        return d;
    }

    /**
     * The click guard means every button built here does nothing while the screen is retired or a
     * task is in flight.
     */
    private Button button(int id, Runnable action) {
        Button button = new Button(this);
        button.setText(words.getString(id));
        button.setSaveEnabled(false);
        button.setAllCaps(false);
        button.setMinHeight(dp(52));
        button.setTextSize(15);
        button.setTextColor(0xff281d31);
        button.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf"));
        // Clearing the tint list keeps the theme from tinting over the rounded surface drawable
        // set next.
        button.setBackgroundTintList(null);
        button.setBackground(surface(0xffede7f2));
        button.setOnClickListener(v -> {
            if (visible && !busy) action.run();
        });
        return button;
    }

    /**
     * Builds the whole view tree once; all views must exist before language and clear run, because
     * controls dereferences them.
     */
    private void build() {
        ScrollView scroll = new ScrollView(this);
        scroll.setSaveEnabled(false);
        root = new LinearLayout(this);
        root.setSaveEnabled(false);
        root.setSaveFromParentEnabled(false);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = dp(24);
        root.setPadding(p, dp(16), p, dp(32));
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xfff7f6fa);
        scroll.addView(root);
        setContentView(scroll);
        SafePageInsets.installSystemBars(scroll);

        topBar = ViewerTopBar.create(
            this,
            words.getString(R.string.sw_title),
            words.getString(R.string.sw_back),
            v -> { retire(); finish(); });
        root.addView(topBar);

        title = text();
        title.setVisibility(View.GONE);
        root.addView(title);
        intro = text();
        root.addView(intro);
        status = text();
        // A polite live region makes accessibility services announce each new status text.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(dp(16), dp(16), dp(16), dp(16));
        status.setBackground(surface(0xffffffff));
        root.addView(status);
        details = button(R.string.sw_show_details, () -> {
            detailsExpanded = !detailsExpanded;
            controls();
        });
        root.addView(details);
        facts = text();
        root.addView(facts);
        read = button(R.string.sw_read, () -> {
            // Without a runtime, as when building it failed, the Read button resets visible so
            // activate runs again and retries construction.
            if (runtime == null) {
                visible = false;
                activate();
                return;
            }
            read(false);
        });
        refresh = button(R.string.sw_refresh, () -> read(true));
        exit = button(R.string.sw_logout, this::prepareLogout);
        root.addView(read);
        root.addView(refresh);
        root.addView(exit);
        confirmation = new LinearLayout(this);
        confirmation.setOrientation(LinearLayout.VERTICAL);
        confirmation.setSaveEnabled(false);
        root.addView(confirmation);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setSaveEnabled(false);
        root.addView(rows);
        login = button(R.string.sw_login, () -> navigate(NativeEmailLoginActivity.class));
        recovery = button(R.string.sw_recovery, () -> navigate(NativeDeviceRecoveryActivity.class));
        back = button(R.string.sw_back, () -> { retire(); finish(); });
        root.addView(login);
        root.addView(recovery);
        recoveryHint = text();
        root.addView(recoveryHint);
        root.addView(back);
        // Applies strings and then sets the initial neutral status with all controls in their idle
        // state.
        language();
        clear(R.string.sw_cleared);
    }

    /**
     * Reapplies every label from the current words, which change after the page-language choice is
     * read; controls then refreshes the details label.
     */
    private void language() {
        topBar.setTitle(words.getString(R.string.sw_title));
        topBar.setBackContentDescription(words.getString(R.string.sw_back));
        title.setText(words.getString(R.string.sw_title));
        intro.setText(words.getString(R.string.sw_intro));
        read.setText(words.getString(R.string.sw_read));
        refresh.setText(words.getString(R.string.sw_refresh));
        exit.setText(words.getString(R.string.sw_logout));
        login.setText(words.getString(R.string.sw_login));
        recovery.setText(words.getString(R.string.sw_recovery));
        recoveryHint.setText(words.getString(R.string.account_ui_device_recovery_hint));
        back.setText(words.getString(R.string.sw_back));
        controls();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed records that focus regains may reactivate; onPause clears it.
        resumed = true;
        activate();
        // Runs after activate so a pending post-login reload can start its read synchronously
        // before the automatic read, which then sees activationReadStarted and is skipped.
        reloadAfterLogin();
    }

    /**
     * Does nothing while already visible; otherwise it starts a new epoch and either reactivates
     * the existing runtime or builds one on the worker, and in both cases reads the page language
     * off the main thread before the first read.
     */
    private void activate() {
        if (visible) return;
        visible = true;
        activationReadStarted = false;
        long page = ++epoch;
        clear(R.string.sw_cleared);
        Runnable runnable;
        if (runtime != null) {
            request = runtime.activate();
            logoutRequest = logout.activate();
            runnable = () -> {
                    PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(getApplicationContext());
                    ui.post(() -> {
                        if (!current(page)) return;
                        words = PageUiLanguage.resources(this, choice);
                        language();
                        if (!activationReadStarted) read(false);
                    });
                };
            // With a runtime already present, only the language choice is read on the worker; the
            // tokens are renewed synchronously above.
            execute(runnable);
        } else if (!initializing) {
            initializing = true;
            runnable = () -> {
            SessionWorkspaceRuntime next = null;
            VerifiedOwnerLogoutCommand nextLogout = null;
                PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(getApplicationContext());
            // If either construction throws, a half-built runtime is stopped and both end up null,
            // so ready and readyLogout are either both set or both null.
            try {
                    next = new SessionWorkspaceRuntime(getApplicationContext());
                    nextLogout = ViewerLogoutRuntime.create(getApplicationContext());
            } catch (Exception ignored) {
                if (next != null) next.stop();
                next = null;
            }
            SessionWorkspaceRuntime ready = next;
                VerifiedOwnerLogoutCommand readyLogout = nextLogout;
                ui.post(() -> {
                    initializing = false;
                    // A stale build is discarded, for example an activate at epoch 1, then retire
                    // at 2 and activate at 3 while building: the result carries 1, so both objects
                    // are stopped, visible is reset and activate runs again at epoch 4, now free
                    // to build.
                    if (!visible || page != epoch || isDestroyed()) {
                        if (ready != null) ready.stop();
                        if (readyLogout != null) readyLogout.stop();
                        if (visible) {
                            visible = false;
                            activate();
                        }
                        return;
                    }
                    words = PageUiLanguage.resources(this, choice);
                    language();
                    runtime = ready;
                    logout = readyLogout;
                    if (runtime != null) {
                        request = runtime.activate();
                        logoutRequest = logout.activate();
                    }
                    // A failed build leaves runtime null and shows the unavailable message; the
                    // Read button can retry.
                    clear(runtime == null ? R.string.sw_unavailable : R.string.sw_cleared);
                    if (runtime != null && !activationReadStarted) read(false);
                });
            };
            execute(runnable);
        }
        // Removing before posting keeps exactly one timer chain running.
        ui.removeCallbacks(timer);
        ui.post(timer);
    }

    /**
     * Advancing the epoch makes every in-flight worker result a no-op; the runtime objects are
     * stopped but kept, and activate calls their activate to resume.
     */
    private void retire() {
        visible = false;
        epoch++;
        busy = false;
        if (runtime != null) runtime.stop();
        if (logout != null) logout.stop();
        ui.removeCallbacks(timer);
        clear(reauthPending ? R.string.sw_login_required : R.string.sw_cleared);
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Losing focus, for example to a dialog or the notification shade, retires the screen;
        // regaining it reactivates only while resumed.
        if (!focus) retire();
        else if (resumed) {
            activate();
            reloadAfterLogin();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        retire();
        super.onPause();
    }

    @Override
    protected void onStop() {
        retire();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        retire();
        // After shutdown, later execute calls are rejected and end in the unavailable message
        // while visible.
        worker.shutdown();
        try {
            if (changes != null) changes.close();
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Drops everything the framework saved, including view state, keeping only the restore
        // flag.
        out.clear();
        out.putBoolean("restore_read", restoreReadRequested);
    }

    /**
     * Recomputes visibility and enablement from visible, busy, runtime, the presented view and the
     * last message; details, facts and the logout button are set hidden and disabled here in every
     * state.
     */
    private void controls() {
        boolean idle = visible && !busy && runtime != null;
        boolean needsLogin = presented != null && (presented.status == SessionWorkspaceRuntime.Status.GUEST
            || presented.status == SessionWorkspaceRuntime.Status.FENCED
            || presented.status == SessionWorkspaceRuntime.Status.LOGIN_REQUIRED);
        // The login button appears when the view says the user is a guest, fenced or must log in,
        // after revoking this device, after logout or when login is required.
        boolean finishedLogin = needsLogin || revokedCurrentDevice
            || displayMessage == R.string.sw_logout_done
            || displayMessage == R.string.sw_login_required;
        read.setVisibility(View.VISIBLE);
        read.setEnabled(visible && !busy && !initializing);
        details.setVisibility(View.GONE);
        details.setEnabled(false);
        details.setText(words.getString(detailsExpanded ? R.string.sw_hide_details : R.string.sw_show_details));
        facts.setVisibility(View.GONE);
        refresh.setVisibility(presented != null && presented.refreshAvailable && !busy ? View.VISIBLE : View.GONE);
        refresh.setEnabled(idle && presented != null && presented.refreshAvailable);
        exit.setVisibility(View.GONE);
        exit.setEnabled(false);
        login.setVisibility(finishedLogin ? View.VISIBLE : View.GONE);
        login.setEnabled(visible && !busy);
        recovery.setVisibility(View.VISIBLE);
        recovery.setEnabled(visible && !busy);
        back.setEnabled(visible && !busy);
    }

    /**
     * Resets every piece of per-view state, including pending revoke and logout intents, so
     * nothing stale stays confirmable; the null checks allow calls before build has created the
     * views.
     */
    private void clear(int message) {
        displayMessage = message;
        revokedCurrentDevice = false;
        presented = null;
        detailsExpanded = false;
        selected = null;
        logoutIntent = null;
        if (rows != null) rows.removeAllViews();
        if (confirmation != null) confirmation.removeAllViews();
        if (facts != null) facts.setText("");
        if (status != null) status.setText(words.getString(message));
        if (read != null) controls();
    }

    private void begin() {
        // clear runs first and resets the controls while busy is still false, so controls is
        // called again after busy is set.
        clear(R.string.sw_busy);
        busy = true;
        controls();
    }

    private boolean current(long page) {
        // A captured epoch is current only while visible, unchanged and the activity is neither
        // finishing nor destroyed.
        return visible && page == epoch && !isFinishing() && !isDestroyed();
    }

    private void execute(Runnable task) {
        try {
            worker.execute(task);
        } catch (RejectedExecutionException rejected) {
            // A rejected task would never post its result, so busy is reset here or the screen
            // would stay locked.
            if (visible) {
                busy = false;
                clear(R.string.sw_unavailable);
            }
        }
    }

    /**
     * Loads the first page, or refreshes the session when rotate is true, with the epoch and
     * request token captured now; the runtime decides through present whether the result may be
     * shown.
     */
    private void read(boolean rotate) {
        if (runtime == null || busy) return;
        activationReadStarted = true;
        pageCursor = null;
        restoreReadRequested = true;
        long page = epoch;
        long cycle = request;
        begin();
        boolean refreshNow = rotate;
        execute(() -> {
            SessionWorkspaceRuntime.View view = refreshNow ? runtime.refresh(cycle) : runtime.load(cycle);
            ui.post(() -> {
                if (!current(page)) return;
                busy = false;
                if (!runtime.present(view, () -> {
                    // A rejected refresh sends the user to log in; any other result is rendered.
                    if (view.status == SessionWorkspaceRuntime.Status.REFRESH_REJECTED) reauthenticate();
                    else render(view);
                })) clear(R.string.sw_cleared);
                controls();
            });
        });
    }

    /**
     * Retires before leaving so the screen is cleared and shows the login-required message while
     * the login screen is up.
     */
    private void reauthenticate() {
        reauthPending = true;
        retire();
        startActivityForResult(new Intent(this, NativeEmailLoginActivity.class), REAUTHENTICATE);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != REAUTHENTICATE) return;
        reauthPending = false;
        reloadAfterLogin = result == RESULT_OK;
        reloadAfterLogin();
    }

    private void reloadAfterLogin() {
        // Waits for visibility and window focus; while the runtime is still building it retries
        // every 100 ms, and the flag is cleared only when the read is actually issued.
        if (!reloadAfterLogin || !visible || !hasWindowFocus()) return;
        if (runtime == null) {
            if (initializing) ui.postDelayed(this::reloadAfterLogin, 100L);
            return;
        }
        reloadAfterLogin = false;
        read(false);
    }

    private int message(SessionWorkspaceRuntime.Status status) {
        switch (status) {
            case READY: return R.string.sw_ready;
            case GUEST: return R.string.sw_guest;
            case FENCED: return R.string.sw_fenced;
            case LOGIN_REQUIRED: return R.string.sw_login_required;
            case UNKNOWN: return R.string.sw_unknown;
            case REVOKED: return R.string.sw_revoked;
            // Any other status, such as a rejected refresh reaching render, shows the unavailable
            // message.
            default: return R.string.sw_unavailable;
        }
    }

    private String fact(String value) {
        return value == null ? words.getString(R.string.sw_unknown_fact) : value;
    }

    /**
     * Clears the screen before drawing a view, then lists notes, each device row with its revoke
     * button, and a Next button when more pages exist.
     */
    private void render(SessionWorkspaceRuntime.View view) {
        clear(message(view.status));
        presented = view;
        if (view.info != null) {
            facts.setText(words.getString(R.string.sw_facts,
                view.info.userID, view.info.sessionID, view.info.deviceID,
                view.info.asOf, view.info.accessEnd, view.info.refreshEnd));
            if (!view.refreshAvailable) {
                TextView note = text();
                note.setText(words.getString(R.string.sw_refresh_end));
                rows.addView(note);
            }
        }
        if (view.unresolvedTarget != null) {
            TextView unknown = text();
            unknown.setText(words.getString(R.string.account_ui_device_unresolved));
            rows.addView(unknown);
        }
        if (view.page == null) return;
        // The empty-list note appears only when this page has no items and the server reports no
        // further pages.
        if (view.page.items.isEmpty() && !view.page.hasMore) {
            TextView empty = text();
            empty.setText(words.getString(R.string.account_ui_devices_empty));
            rows.addView(empty);
        }
        for (SessionWorkspaceClient.Item item : view.page.items) {
            TextView label = text();
            String name = item.name == null ? words.getString(R.string.sw_unknown_name) : item.name;
            label.setText(words.getString(R.string.account_ui_device_row, name,
                item.current ? words.getString(R.string.sw_current) : item.platform,
                item.login, fact(item.lastActive), fact(item.region)));
            rows.addView(label);
            Button revoke = button(R.string.sw_revoke, () -> prepare(item.sessionID,
                name + " · " + (item.current ? words.getString(R.string.sw_current) : item.platform) + "\n" + item.login,
                item.current));
            // Revoke buttons are disabled while the view reports an unresolved target.
            revoke.setEnabled(view.unresolvedTarget == null);
            rows.addView(revoke);
        }
        if (view.page.hasMore) rows.addView(button(R.string.sw_next, () -> nextPage(view)));
    }

    private void nextPage(SessionWorkspaceRuntime.View previous) {
        // A Next button from an earlier render does nothing unless its view is still the one shown
        // and the runtime still treats it as current.
        if (runtime == null || previous != presented || !runtime.current(previous)) return;
        String next = previous.page.nextCursor;
        long page = epoch;
        long cycle = request;
        begin();
        execute(() -> {
            SessionWorkspaceRuntime.View view = runtime.nextPage(cycle, previous);
            ui.post(() -> {
                if (!current(page)) return;
                busy = false;
                if (!runtime.present(view, () -> {
                    // The cursor is updated only when the next page is actually shown, so it
                    // always describes the visible page.
                    pageCursor = next;
                    render(view);
                })) clear(R.string.sw_cleared);
                controls();
            });
        });
    }

    /**
     * Asks the runtime for a revoke intent; a failure or an intent that cannot be confirmed leaves
     * only the unavailable message.
     */
    private void prepare(String target, String deviceLabel, boolean currentDevice) {
        if (runtime == null || presented == null || !runtime.current(presented)) return;
        long page = epoch;
        long cycle = request;
        begin();
        execute(() -> {
            SessionWorkspaceRuntime.RevokeIntent intent;
            try { intent = runtime.prepareRevoke(cycle, target, pageCursor); }
            catch (Exception error) { intent = null; }
            SessionWorkspaceRuntime.RevokeIntent captured = intent;
            ui.post(() -> {
                if (!current(page)) return;
                busy = false;
                // clear resets selected, so the new intent is stored after it; the timer clears it
                // again once canConfirm turns false.
                clear(R.string.sw_unavailable);
                if (captured != null && runtime.canConfirm(captured)) {
                    selected = captured;
                    showConfirm(words.getString(R.string.sw_revoke_warning) + "\n"
                        + words.getString(R.string.sw_confirm_target, deviceLabel), () -> confirm(captured, currentDevice));
                }
                controls();
            });
        });
    }

    /**
     * Cancel clears the whole screen, which also drops the pending intent so the old Confirm
     * button becomes a no-op.
     */
    private void showConfirm(String warning, Runnable confirm) {
        confirmation.removeAllViews();
        TextView note = text();
        note.setText(warning);
        confirmation.addView(note);
        confirmation.addView(button(R.string.sw_confirm, confirm));
        confirmation.addView(button(R.string.sw_cancel, () -> clear(R.string.sw_cleared)));
    }

    private void confirm(SessionWorkspaceRuntime.RevokeIntent intent, boolean currentDevice) {
        // The identity check rejects Confirm buttons left from an intent that was cleared or
        // replaced.
        if (intent != selected || !runtime.canConfirm(intent)) return;
        long page = epoch;
        begin();
        execute(() -> {
            SessionWorkspaceRuntime.View result = runtime.confirmRevoke(intent);
            ui.post(() -> {
                if (!current(page)) return;
                busy = false;
                if (!runtime.present(result, () -> {
                    render(result);
                    // Set after render because render calls clear, which resets this flag to
                    // false.
                    revokedCurrentDevice = currentDevice
                        && result.status == SessionWorkspaceRuntime.Status.REVOKED;
                })) clear(R.string.sw_cleared);
                controls();
            });
        });
    }

    /**
     * Prepares an owner logout with the logout token; only a PREPARED intent shows a confirmation,
     * and other results change only the status text.
     */
    private void prepareLogout() {
        if (logout == null) return;
        long page = epoch;
        long cycle = logoutRequest;
        begin();
        execute(() -> {
            VerifiedOwnerLogoutCommand.Intent intent = logout.prepare(cycle);
            ui.post(() -> {
                if (!current(page)) return;
                busy = false;
                clear(R.string.sw_unavailable);
                if (!logout.present(intent, () -> {
                    if (intent.status == VerifiedOwnerLogoutCommand.Status.PREPARED) {
                        logoutIntent = intent;
                        showConfirm(words.getString(R.string.sw_logout_warning), () -> confirmLogout(intent));
                    } else {
                        status.setText(words.getString(intent.status == VerifiedOwnerLogoutCommand.Status.OUTCOME_UNKNOWN
                            ? R.string.sw_unknown : R.string.sw_login_required));
                    }
                })) clear(R.string.sw_cleared);
                controls();
            });
        });
    }

    private void confirmLogout(VerifiedOwnerLogoutCommand.Intent intent) {
        if (intent != logoutIntent || !logout.canConfirm(intent)) return;
        long page = epoch;
        begin();
        execute(() -> {
            VerifiedOwnerLogoutCommand.Result result = logout.confirm(intent);
            ui.post(() -> {
                if (!current(page)) return;
                busy = false;
                if (!logout.present(result, () -> {
                    // Only a confirmed result with both the server revocation and the local
                    // clearing done counts as a completed logout and stops a recreated screen from
                    // reading again.
                    if (result.status == VerifiedOwnerLogoutCommand.Status.CONFIRMED
                        && result.serverRevoked && result.localCleared) restoreReadRequested = false;
                    // Completed logout shows the done message; an unknown outcome shows the
                    // unknown message; anything else shows the unavailable message.
                    clear(result.status == VerifiedOwnerLogoutCommand.Status.CONFIRMED
                        && result.serverRevoked && result.localCleared ? R.string.sw_logout_done
                        : result.status == VerifiedOwnerLogoutCommand.Status.OUTCOME_UNKNOWN
                        ? R.string.sw_unknown : R.string.sw_unavailable);
                })) clear(R.string.sw_cleared);
                controls();
            });
        });
    }

    private void navigate(Class<?> target) {
        // Retires before starting the target screen; returning triggers onResume, which
        // reactivates.
        retire();
        startActivity(new Intent(this, target));
    }
}
