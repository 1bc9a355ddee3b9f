/*
 * Shows the account settings page: it adds rows to the inflated layout in code and enables the
 * owner-only rows only after a background read reports a ready owner for the current session pair.
 * onResume calls load, which submits one read to a single worker thread. The result is posted back
 * to the main thread and rendered only if the page generation and the session pair revision still
 * match the values captured for that read. Leaving or finishing bumps the generation so late
 * results are dropped, and a session pair change clears the facts on screen. Sign-out runs in two
 * worker steps, prepare and then confirm, with a full-screen confirmation dialog between them.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.accountdeletion.AccountDeletionActivity;
import com.drabedex.viewer.consentmanagement.ConsentManagementActivity;
import com.drabedex.viewer.data.VerifiedMeRead;
import com.drabedex.viewer.data.VerifiedWalletRead;
import com.drabedex.viewer.databinding.ActivityLiveSettingsBinding;
import com.drabedex.viewer.preferences.BrowseMarketPreference;
import com.drabedex.viewer.preferences.UiLanguageDraft;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.VerifiedOwnerLogoutCommand;
import com.drabedex.viewer.security.ViewerLogoutRuntime;
import com.drabedex.viewer.security.ViewerMeRuntime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class LiveSettingsActivity extends Activity {
    /**
     * Guards visible, closing, generation and reader, which both the worker thread and the main
     * thread read; every async step takes it to compare its captured generation.
     */
    private final Object lifecycleLock = new Object();
    /**
     * Main-thread handler; worker results and the session observer post through it, so views are
     * only touched on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One worker thread with a one-slot queue: at most one task runs and one waits. A further
     * submit throws RejectedExecutionException, which load, prepareLogout and confirmLogout catch
     * as RuntimeException and show as me_unavailable.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1));

    private ActivityLiveSettingsBinding binding;
    private VerifiedMeRead reader;
    /**
     * The latest future from load, prepareLogout or confirmLogout; leave and load cancel it with
     * interruption.
     */
    private Future<?> pending;
    private VerifiedOwnerLogoutCommand logout;
    private AlertDialog logoutDialog;
    /**
     * Handle from SessionPairChanges.observe, closed in onDestroy to stop the callback.
     */
    private AutoCloseable sessionChanges;
    /**
     * Resources that words formats through: localized to the snapshot's interface language when
     * that tag is supported, otherwise the activity's own resources.
     */
    private android.content.res.Resources pageWords;
    /**
     * Language tags of the system locale list in priority order, handed to ViewerMeRuntime.create.
     */
    private List<String> systemTags;
    private Button privacyEntry;
    private TextView securityCenterEntry;
    private LinearLayout notificationsEntry;
    private TextView notificationsTitle;
    private TextView notificationsNote;
    private TextView accountSection;
    private TextView preferencesSection;
    private TextView helpSection;
    /**
     * The snapshot's interface language tag if supported, else null; it is passed to the security
     * center as its interface_language extra.
     */
    private String securityLanguage;
    /**
     * Page token: load and leave increment it, and each async step captures it and compares it
     * before showing anything, so work started for an earlier visit is dropped.
     */
    private long generation;
    /**
     * Session pair revision read just before the accepted snapshot's query; owner-only actions
     * compare it with the current revision.
     */
    private long readyRevision;
    private boolean visible;
    private boolean closing;
    private boolean ownerReady;
    /**
     * True while a logout prepare or confirm is in flight; it blocks the owner actions and the
     * legal entry and keeps retry disabled.
     */
    private boolean logoutPending;

    /**
     * Registered on the reader as its invalidation listener, so it may run on any thread. It
     * captures the generation at call time, and on the main thread it clears the facts to
     * session-unverified only if no load or leave ran in between.
     */
    private final Runnable invalidated = () -> {
        long request;
        synchronized (lifecycleLock) {
            request = generation;
        }
        Runnable hide = () -> {
            synchronized (lifecycleLock) {
                if (!visible || closing || request != generation) {
                    return;
                }
            }
            clearFacts(R.string.me_session_unverified);
            // clearFacts always enables retry, so retry is switched off again while a logout step
            // is in flight.
            if (logoutPending) {
                binding.settingsRetry.setEnabled(false);
            }
        };
        // Runs at once when already on the main thread, so the views change before the caller
        // returns; otherwise it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hide.run();
        } else {
            ui.post(hide);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Transparent status bar and white navigation bar; the visibility flags ORed below add
        // light navigation bar icons on API 26 and later.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(0x00002500
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        binding = ActivityLiveSettingsBinding.inflate(getLayoutInflater());
        // The root, and through styleTree every inflated view, has state saving turned off. After
        // recreation no saved text or state is restored into them, and the page shows only what
        // load produces.
        binding.getRoot().setSaveFromParentEnabled(false);
        setContentView(binding.getRoot());
        // styleTree first gives every inflated text view the regular face; the headings listed
        // next are then switched to the bold one.
        Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf");
        Typeface medium = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
        styleTree(binding.getRoot(), regular);
        TextView[] headings = {
            binding.settingsTopBar.titleView(), binding.settingsAccountTitle, binding.settingsPlaybackTitle,
            binding.settingsLanguageTitle, binding.settingsHelpTitle, binding.settingsLegalTitle,
            binding.settingsDeleteTitle, binding.settingsSignOut
        };
        for (TextView heading : headings) {
            heading.setTypeface(medium);
        }
        // Each card gets a white rounded background with a 12 dp radius; sign-out gets a tinted
        // one with 14 dp.
        View[] cards = {
            binding.settingsAccount, binding.settingsPlayback, binding.settingsLanguage,
            binding.settingsHelp, binding.settingsLegal, binding.settingsDelete
        };
        for (View card : cards) {
            rounded(card, Color.WHITE, 12);
        }
        rounded(binding.settingsSignOut, 0xffede7f2, 14);
        binding.settingsPlayback.setEnabled(true);
        binding.settingsPlayback.setClickable(true);
        binding.settingsPlayback.setFocusable(true);
        // Playback, help and language only need the page to be visible and not closing; they do
        // not depend on a verified owner.
        binding.settingsPlayback.setOnClickListener(v -> {
            synchronized (lifecycleLock) {
                if (!visible || closing || isFinishing() || isDestroyed()) {
                    return;
                }
            }
            // leave runs before the next activity starts, so reads stop, the generation is bumped
            // and the page falls back to its verifying look.
            leave();
            startActivity(new Intent(this, PlaybackSettingsActivity.class));
        });
        binding.settingsAccount.setOnClickListener(v -> openProfile());
        binding.settingsDelete.setOnClickListener(v -> openDeletion());
        binding.settingsHelp.setEnabled(true);
        binding.settingsHelp.setOnClickListener(v -> {
            synchronized (lifecycleLock) {
                if (!visible || closing || isFinishing() || isDestroyed()) {
                    return;
                }
            }
            leave();
            startActivity(new Intent(this, ViewerHelpActivity.class));
        });
        // The notifications row is built in code: a vertical title and note that take the
        // remaining width (weight 1), followed by an 18 dp chevron that accessibility services
        // skip.
        notificationsEntry = new LinearLayout(this);
        notificationsEntry.setOrientation(LinearLayout.HORIZONTAL);
        notificationsEntry.setGravity(Gravity.CENTER_VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        notificationsEntry.setMinimumHeight(Math.round(68.0f * density));
        notificationsEntry.setPadding(Math.round(16.0f * density), Math.round(16.0f * density), Math.round(16.0f * density), Math.round(16.0f * density));
        notificationsEntry.setSaveEnabled(false);
        notificationsEntry.setTag("settings-notifications-entry");
        notificationsTitle = new TextView(this);
        notificationsTitle.setTextSize(14.0f);
        notificationsTitle.setTextColor(0xff281d31);
        notificationsTitle.setTypeface(medium);
        notificationsTitle.setIncludeFontPadding(false);
        notificationsNote = new TextView(this);
        notificationsNote.setTextSize(12.0f);
        notificationsNote.setTextColor(0xff756d7c);
        notificationsNote.setTypeface(regular);
        notificationsNote.setIncludeFontPadding(false);
        notificationsTitle.setSaveEnabled(false);
        notificationsNote.setSaveEnabled(false);
        LinearLayout notificationText = new LinearLayout(this);
        notificationText.setOrientation(LinearLayout.VERTICAL);
        notificationText.addView(notificationsTitle);
        LinearLayout.LayoutParams noteLayout = new LinearLayout.LayoutParams(-1, -2);
        noteLayout.topMargin = Math.round(3.0f * density);
        notificationText.addView(notificationsNote, noteLayout);
        notificationsEntry.addView(notificationText, new LinearLayout.LayoutParams(0, -2, 1.0f));
        ImageView notificationIndicator = new ImageView(this);
        notificationIndicator.setImageResource(R.drawable.ic_me_chevron);
        notificationIndicator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams indicatorLayout = new LinearLayout.LayoutParams(Math.round(18.0f * density), Math.round(18.0f * density));
        indicatorLayout.setMarginStart(Math.round(10.0f * density));
        notificationsEntry.addView(notificationIndicator, indicatorLayout);
        // All cards share this parent column. New rows are placed by the index of an existing
        // card, so the order of the inserts and moves below decides the final order.
        LinearLayout settingsCards = (LinearLayout) binding.settingsAccount.getParent();
        securityCenterEntry = new TextView(this);
        securityCenterEntry.setSaveEnabled(false);
        securityCenterEntry.setTextColor(0xff281d31);
        securityCenterEntry.setTextSize(14.0f);
        securityCenterEntry.setPadding(Math.round(16.0f * density), Math.round(20.0f * density),
            Math.round(16.0f * density), Math.round(20.0f * density));
        securityCenterEntry.setTypeface(medium);
        securityCenterEntry.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_me_chevron, 0);
        rounded(securityCenterEntry, Color.WHITE, 12);
        LinearLayout.LayoutParams securityEntryLayout = new LinearLayout.LayoutParams(-1, -2);
        securityEntryLayout.topMargin = Math.round(16.0f * density);
        // Inserted directly after the account card.
        settingsCards.addView(securityCenterEntry,
            settingsCards.indexOfChild(binding.settingsAccount) + 1, securityEntryLayout);
        // Opens the security center only for an owner verified under the session pair that is
        // still current, with no logout running; the extra it passes is securityLanguage, which
        // may be null.
        securityCenterEntry.setOnClickListener(v -> {
            synchronized (lifecycleLock) {
                if (!visible || closing || logoutPending || !ownerReady
                    || readyRevision != SessionPairChanges.revision()
                    || isFinishing() || isDestroyed()) {
                    return;
                }
            }
            leave();
            startActivity(new Intent(this, SecurityCenterActivity.class)
                .putExtra("interface_language", securityLanguage));
        });
        LinearLayout.LayoutParams notificationsLayout = new LinearLayout.LayoutParams(-1, -2);
        notificationsLayout.topMargin = Math.round(16.0f * density);
        // Inserted directly after the language card.
        settingsCards.addView(notificationsEntry,
            settingsCards.indexOfChild(binding.settingsLanguage) + 1, notificationsLayout);
        rounded(notificationsEntry, Color.WHITE, 12);
        notificationsEntry.setOnClickListener(v -> openNotifications());
        binding.settingsSignOut.setOnClickListener(v -> prepareLogout());
        // A session pair change may arrive off the main thread, so it is posted. If the page is
        // visible, it dismisses any logout confirmation and shows session-unverified. It does not
        // bump generation, so a read already in flight can still deliver; load's revision check
        // then turns that result into session-unverified.
        sessionChanges = SessionPairChanges.observe(() -> ui.post(() -> {
            if (binding == null || !visible || closing || isDestroyed()) {
                return;
            }
            dismissLogoutDialog();
            clearFacts(R.string.me_session_unverified);
            if (logoutPending) {
                binding.settingsRetry.setEnabled(false);
            }
        }));
        binding.settingsTopBar.setOnBackClickListener(v -> finish());
        binding.settingsLanguage.setOnClickListener(v -> openLanguage());
        binding.settingsLegal.setOnClickListener(v -> openTerms());
        binding.settingsRetry.setOnClickListener(v -> load());
        // Collects the configured locales in order; for example, a device set to pt-BR and then
        // en-US gives ["pt-BR", "en-US"].
        systemTags = new ArrayList<>();
        LocaleList locales = getResources().getConfiguration().getLocales();
        for (int index = 0; index < locales.size(); index++) {
            systemTags.add(locales.get(index).toLanguageTag());
        }
        // The first applyLanguage sets pageWords, which addEntry below takes for its label.
        applyLanguage(null);
        // addEntry adds the privacy row to the column. It is removed at once, restyled as a flat
        // row like the others and re-inserted directly after the legal card.
        privacyEntry = ConsentManagementActivity.addEntry(this, settingsCards, pageWords);
        settingsCards.removeView(privacyEntry);
        privacyEntry.setAllCaps(false);
        privacyEntry.setTextColor(0xff281d31);
        privacyEntry.setTextSize(14.0f);
        privacyEntry.setTypeface(medium);
        privacyEntry.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        privacyEntry.setPadding(Math.round(16.0f * density), 0, Math.round(16.0f * density), 0);
        privacyEntry.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_me_chevron, 0);
        privacyEntry.setBackgroundTintList(null);
        privacyEntry.setStateListAnimator(null);
        privacyEntry.setElevation(0.0f);
        rounded(privacyEntry, Color.WHITE, 12);
        privacyEntry.setMinimumHeight(Math.round(68.0f * density));
        LinearLayout.LayoutParams privacyLayout = new LinearLayout.LayoutParams(-1, -2);
        privacyLayout.topMargin = Math.round(16.0f * density);
        settingsCards.addView(privacyEntry, settingsCards.indexOfChild(binding.settingsLegal) + 1, privacyLayout);
        // The delete card moves from its inflated place to directly after the security center
        // entry.
        settingsCards.removeView(binding.settingsDelete);
        LinearLayout.LayoutParams deleteLayout = new LinearLayout.LayoutParams(-1, -2);
        deleteLayout.topMargin = Math.round(16.0f * density);
        settingsCards.addView(binding.settingsDelete, settingsCards.indexOfChild(securityCenterEntry) + 1, deleteLayout);
        // Each heading is inserted at its card's current index, so it lands directly above that
        // card.
        accountSection = addSectionHeading(settingsCards, binding.settingsAccount, medium);
        preferencesSection = addSectionHeading(settingsCards, binding.settingsPlayback, medium);
        helpSection = addSectionHeading(settingsCards, binding.settingsHelp, medium);
        // The second applyLanguage fills in the section headings and the privacy row, which were
        // still null during the first call.
        applyLanguage(null);
        // The page starts in the verifying look until onResume's load reports.
        clearFacts(R.string.me_verifying);
        // Only on API 35 and later are the root's margins kept clear of the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            protectNavigationBarTouches();
        }
    }
    /**
     * Builds a 13 sp grey bold heading, marked as an accessibility heading on API 28 and later. It
     * is inserted at the card's current index with a 20 dp top margin, which places it directly
     * above the card.
     */
    private TextView addSectionHeading(LinearLayout settingsColumn, View headingCard, Typeface medium) {
        TextView heading = new TextView(this);
        heading.setSaveEnabled(false);
        heading.setTextColor(0xff756d7c);
        heading.setTextSize(13.0f);
        heading.setTypeface(medium);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            heading.setAccessibilityHeading(true);
        }
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = Math.round(20.0f * getResources().getDisplayMetrics().density);
        settingsColumn.addView(heading, settingsColumn.indexOfChild(headingCard), layout);
        return heading;
    }

    /**
     * Visits the tree depth first, turning off state saving on every view and setting the face on
     * every TextView, which also covers Buttons.
     */
    private void styleTree(View view, Typeface face) {
        view.setSaveEnabled(false);
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(face);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                styleTree(((ViewGroup) view).getChildAt(i), face);
            }
        }
    }

    /**
     * The radius is given in dp and scaled by density; for example, 12 at density 2.75 gives a 33
     * px corner.
     */
    private void rounded(View view, int color, int radius) {
        GradientDrawable card = new GradientDrawable();
        card.setColor(color);
        card.setCornerRadius(radius * getResources().getDisplayMetrics().density);
        view.setBackground(card);
    }

    /**
     * Captures the root's starting margins once. On each insets dispatch it sets each side to its
     * starting margin plus the navigation bar inset; for example, a starting bottom margin of 0
     * and a 48 px bar give 48, which returns to 0 when the bar is gone.
     */
    private void protectNavigationBarTouches() {
        ViewGroup.MarginLayoutParams initial = (ViewGroup.MarginLayoutParams) binding.getRoot().getLayoutParams();
        int left = initial.leftMargin;
        int right = initial.rightMargin;
        int bottom = initial.bottomMargin;
        binding.getRoot().setOnApplyWindowInsetsListener((root, insets) -> {
            Insets navigation = insets.getInsets(WindowInsets.Type.navigationBars());
            ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
            // setLayoutParams requests a new layout, so the params are reassigned only when a
            // margin actually differs.
            if (layout.leftMargin != left + navigation.left
                || layout.rightMargin != right + navigation.right
                || layout.bottomMargin != bottom + navigation.bottom) {
                layout.leftMargin = left + navigation.left;
                layout.rightMargin = right + navigation.right;
                layout.bottomMargin = bottom + navigation.bottom;
                root.setLayoutParams(layout);
            }
            return insets;
        });
        // Asks for a first dispatch, so the margins apply without waiting for an insets change.
        binding.getRoot().requestApplyInsets();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // visible is set under the lock before load, which returns early unless visible is true.
        synchronized (lifecycleLock) {
            visible = true;
        }
        load();
    }

    @Override
    protected void onStop() {
        // leave stops reads and logout work and invalidates pending results while the page is
        // hidden; onResume later starts a fresh load.
        leave();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // After leave, the reader's listener and the session observer are detached, and close
        // failures are ignored. shutdownNow interrupts any running task, and later submits are
        // rejected.
        leave();
        if (reader != null) {
            reader.removeInvalidationListener(invalidated);
        }
        if (sessionChanges != null) {
            try {
                sessionChanges.close();
            } catch (Exception ignored) {
            }
        }
        sessionChanges = null;
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // closing is set under the lock first, so every guarded callback and click handler after
        // this point bails out; leave then releases the work.
        synchronized (lifecycleLock) {
            closing = true;
        }
        leave();
        super.finish();
    }

    @Override
    public void finishAfterTransition() {
        // Same order as finish, for exits that run a transition.
        synchronized (lifecycleLock) {
            closing = true;
        }
        leave();
        super.finishAfterTransition();
    }
    private void leave() {
        VerifiedMeRead old;
        // Bumping generation makes every queued worker step and posted result see a mismatch and
        // return; the reader is stopped inside the same locked block.
        synchronized (lifecycleLock) {
            visible = false;
            generation++;
            old = reader;
            if (old != null) {
                old.stop();
            }
        }
        // cancel(true) interrupts a running task. purge then removes cancelled tasks still waiting
        // in the queue, which frees the single slot for the next submit.
        if (pending != null) {
            pending.cancel(true);
        }
        pending = null;
        worker.purge();
        // Stops the logout command and drops the confirmation with dismiss. Unlike cancel, dismiss
        // does not fire the dialog's cancel listener, so no reload starts here.
        if (logout != null) {
            logout.stop();
        }
        dismissLogoutDialog();
        logoutPending = false;
        // clearFacts needs the views, so it runs only once binding exists.
        if (binding != null) {
            clearFacts(R.string.me_verifying);
        }
    }

    /**
     * Starts a read for a new generation. When a reader exists, activate is called under the lock
     * and its returned cycle is passed to query; on first use the worker creates the reader and
     * takes the cycle from that reader's activate instead.
     */
    private void load() {
        long request;
        long cycle;
        synchronized (lifecycleLock) {
            if (!visible || closing || isFinishing() || isDestroyed()) {
                return;
            }
            request = ++generation;
            cycle = reader == null ? 0L : reader.activate();
        }
        // Any earlier future, logout command and confirmation dialog are dropped first, since the
        // new generation already makes their results stale.
        if (pending != null) {
            pending.cancel(true);
        }
        if (logout != null) {
            logout.stop();
        }
        dismissLogoutDialog();
        logoutPending = false;
        worker.purge();
        clearFacts(R.string.me_verifying);
        binding.settingsRetry.setVisibility(View.GONE);
        // The cycle is held in an AtomicLong because the worker lambda may replace it after
        // creating the reader, and a lambda can only capture effectively final locals.
        AtomicLong selectedCycle = new AtomicLong(cycle);
        try {
            pending = worker.submit(() -> {
                VerifiedMeRead current;
                synchronized (lifecycleLock) {
                    // Checked again on the worker, because leave or another load may have run
                    // while the task waited in the queue.
                    if (!visible || closing || request != generation) {
                        return;
                    }
                    current = reader;
                }
                if (current == null) {
                    VerifiedMeRead created;
                    try {
                        created = ViewerMeRuntime.create(getApplicationContext(), systemTags);
                    } catch (IOException | RuntimeException failure) {
                        // A creation failure, IO or runtime, posts storage-unavailable; failure
                        // drops it if the generation has moved on.
                        ui.post(() -> failure(request, R.string.me_storage_unavailable));
                        return;
                    }
                    synchronized (lifecycleLock) {
                        // If the page moved on during creation, the new reader is stopped and not
                        // kept. Otherwise it becomes the shared reader, gets the invalidation
                        // listener and is activated for this query.
                        if (!visible || closing || request != generation) {
                            created.stop();
                            return;
                        }
                        current = created;
                        reader = created;
                        current.addInvalidationListener(invalidated);
                        selectedCycle.set(current.activate());
                    }
                }
                // The revision is read before the query. If the session pair changes during the
                // query, the main-thread check below fails and the result shows as
                // session-unverified instead of being rendered.
                long ownerRevision = SessionPairChanges.revision();
                VerifiedMeRead.Snapshot result = current.query(selectedCycle.get());
                VerifiedMeRead delivery = current;
                String selectedMarket = null;
                try {
                    selectedMarket = new BrowseMarketPreference(
                        getApplicationContext()).read();
                } catch (IOException | RuntimeException ignored) {
                    // The market preference is optional; without it no catalog name is shown.
                }
                String catalogMarket = selectedMarket;
                // On the main thread the generation is checked again, then the revision.
                // readyRevision is set inside the callback given to presentIfCurrent, just before
                // render, which compares it. A false return from presentIfCurrent shows
                // session-unverified.
                ui.post(() -> {
                    synchronized (lifecycleLock) {
                        if (!visible || closing || request != generation || isFinishing() || isDestroyed()) {
                            return;
                        }
                    }
                    if (ownerRevision != SessionPairChanges.revision()
                        || !delivery.presentIfCurrent(result, () -> {
                        readyRevision = ownerRevision;
                        render(result, catalogMarket);
                    })) {
                        failure(request, R.string.me_session_unverified);
                    }
                });
            });
        } catch (RuntimeException rejected) {
            // A rejected submit, because the queue slot is taken or the executor is shut down,
            // shows me_unavailable.
            failure(request, R.string.me_unavailable);
        }
    }

    /**
     * Error states are shown only for the generation that asked; a stale failure is dropped
     * without a trace.
     */
    private void failure(long request, int message) {
        synchronized (lifecycleLock) {
            if (!visible || closing || request != generation) {
                return;
            }
        }
        clearFacts(message);
    }

    /**
     * The parameter shadows the visible field and here means the requested state. The whole
     * account group changes together: its heading, profile, security center, delete, notifications
     * and sign-out.
     */
    private void accountEntriesVisible(boolean visible) {
        int value = visible ? View.VISIBLE : View.GONE;
        accountSection.setVisibility(value);
        binding.settingsAccount.setVisibility(value);
        securityCenterEntry.setVisibility(value);
        binding.settingsDelete.setVisibility(value);
        notificationsEntry.setVisibility(value);
        binding.settingsSignOut.setVisibility(value);
    }

    /**
     * Resets the page to a non-owner state that shows the given status. All owner actions are
     * disabled. What stays on screen depends on confirmedLayout from the last render and on
     * whether the session pair revision is unchanged since then.
     */
    private void clearFacts(int status) {
        ownerReady = false;
        boolean verifying = status == R.string.me_verifying;
        boolean samePairAsLastReady = confirmedLayoutRevision == SessionPairChanges.revision();
        // For a verifying status under the same session pair, the last confirmed layout is kept: a
        // signed-out guest keeps the guest notice, a ready owner keeps the disabled account group
        // and the sign-out label, and both hide the status line. For example, after READY at
        // revision 5, leave at revision 5 keeps the owner layout; at revision 6 every field falls
        // back.
        boolean knownGuestPendingReverification = verifying && samePairAsLastReady
            && confirmedLayout == 1;
        boolean knownReadyPendingReverification = verifying && samePairAsLastReady
            && confirmedLayout != 0;
        // Any non-verifying status shows the account group, disabled. A verifying status shows it
        // only for an owner confirmed ready under the same pair.
        accountEntriesVisible(!verifying || (samePairAsLastReady && confirmedLayout == 2));
        securityCenterEntry.setEnabled(false);
        securityCenterEntry.setClickable(false);
        notificationsEntry.setEnabled(false);
        notificationsEntry.setClickable(false);
        notificationsEntry.setFocusable(false);
        binding.settingsAccount.setEnabled(false);
        binding.settingsAccount.setClickable(false);
        binding.settingsAccount.setFocusable(false);
        binding.settingsDelete.setEnabled(false);
        binding.settingsDelete.setClickable(false);
        binding.settingsDelete.setFocusable(false);
        // The legal entry stays usable while verifying or after an error, except during a logout
        // or when the page is not active.
        boolean canUseLegal = visible && !closing && !logoutPending
            && !isFinishing() && !isDestroyed();
        binding.settingsLegal.setEnabled(canUseLegal);
        binding.settingsLegal.setClickable(canUseLegal);
        binding.settingsLegal.setFocusable(canUseLegal);
        binding.settingsSignOut.setEnabled(false);
        binding.settingsSignOut.setClickable(false);
        binding.settingsSignOut.setFocusable(false);
        if (!knownReadyPendingReverification) {
            binding.settingsSignOut.setText(words(R.string.settings_sign_out_unavailable));
        }
        // Retry is always re-enabled here; logout callers switch it off again right after.
        binding.settingsRetry.setEnabled(true);
        binding.settingsGuest.setVisibility(knownGuestPendingReverification ? View.VISIBLE : View.GONE);
        binding.settingsStatus.setVisibility(knownReadyPendingReverification ? View.GONE : View.VISIBLE);
        binding.settingsAccountValue.setText(words(R.string.settings_identity_unavailable));
        // The language line is kept only while re-verifying a layout confirmed under the same
        // pair; otherwise it shows the unknown text.
        if (!verifying || confirmedLayout == 0 || !samePairAsLastReady) {
            binding.settingsLanguageValue.setText(words(R.string.me_language_unknown));
        }
        binding.settingsStatus.setText(words(status));
        // Retry is hidden while verifying and shown for every other status, including the logout
        // progress texts, where callers leave it disabled.
        binding.settingsRetry.setVisibility(verifying ? View.GONE : View.VISIBLE);
    }
    /**
     * Only the presentIfCurrent callback in load calls this. It first re-localizes and resets to
     * the verifying look, then builds the language line and lays out the page by status.
     */
    private void render(VerifiedMeRead.Snapshot snapshot, String selectedMarket) {
        applyLanguage(snapshot.interfaceLanguage);
        clearFacts(R.string.me_verifying);
        int catalogNameResource = 0;
        // Only the four market codes US, CN, ES and BR map to a catalog name. Any other value, or
        // null, leaves 0, which means no catalog part.
        if ("US".equals(selectedMarket)) {
            catalogNameResource = R.string.browse_market_us;
        } else if ("CN".equals(selectedMarket)) {
            catalogNameResource = R.string.browse_market_cn;
        } else if ("ES".equals(selectedMarket)) {
            catalogNameResource = R.string.browse_market_es;
        } else if ("BR".equals(selectedMarket)) {
            catalogNameResource = R.string.browse_market_br;
        }
        // Four forms: neither, language only, catalog only, or both. For example, market ES with
        // interface language pt-BR gives me_language_catalog_preference with the Portuguese name
        // and browse_market_es; no market and no language gives me_language_unknown.
        String language = catalogNameResource == 0
            ? (snapshot.interfaceLanguage == null ? words(R.string.me_language_unknown)
                : words(R.string.me_language_preference, languageName(snapshot.interfaceLanguage)))
            : (snapshot.interfaceLanguage == null
                ? words(R.string.me_catalog_preference_only, words(catalogNameResource))
                : words(R.string.me_language_catalog_preference,
                    languageName(snapshot.interfaceLanguage), words(catalogNameResource)));
        binding.settingsLanguageValue.setText(language);
        if (snapshot.status == VerifiedWalletRead.Status.READY) {
            // ownerReady is true only if the session pair has not changed since the revision
            // captured before the query; otherwise the ready result is discarded as
            // session-unverified.
            ownerReady = readyRevision == SessionPairChanges.revision();
            if (!ownerReady) {
                clearFacts(R.string.me_session_unverified);
                return;
            }
            // confirmedLayout records the last accepted state (2 for a ready owner, 1 for signed
            // out, 0 for none yet) together with the revision it was read under. clearFacts uses
            // both to keep this layout while re-verifying.
            confirmedLayout = 2;
            confirmedLayoutRevision = readyRevision;
            accountEntriesVisible(true);
            securityCenterEntry.setEnabled(true);
            securityCenterEntry.setClickable(true);
            // ownerReady is true on this path, so all these rows end up enabled.
            notificationsEntry.setEnabled(ownerReady);
            notificationsEntry.setClickable(ownerReady);
            notificationsEntry.setFocusable(ownerReady);
            binding.settingsAccount.setEnabled(ownerReady);
            binding.settingsAccount.setClickable(ownerReady);
            binding.settingsAccount.setFocusable(ownerReady);
            binding.settingsDelete.setEnabled(ownerReady);
            binding.settingsDelete.setClickable(ownerReady);
            binding.settingsDelete.setFocusable(ownerReady);
            binding.settingsSignOut.setEnabled(ownerReady);
            binding.settingsSignOut.setClickable(ownerReady);
            binding.settingsSignOut.setFocusable(ownerReady);
            binding.settingsSignOut.setText(words(R.string.settings_sign_out));
            binding.settingsAccountValue.setText(words(R.string.settings_recorded_account,
                snapshot.balance.publicUserID));
            binding.settingsStatus.setVisibility(View.GONE);
            binding.settingsRetry.setVisibility(View.GONE);
        } else if (snapshot.status == VerifiedWalletRead.Status.SIGNED_OUT) {
            // A signed-out result shows the guest notice and hides the whole account group.
            confirmedLayout = 1;
            confirmedLayoutRevision = readyRevision;
            binding.settingsGuest.setText(words(R.string.me_login_notice));
            binding.settingsGuest.setVisibility(View.VISIBLE);
            binding.settingsStatus.setVisibility(View.GONE);
            binding.settingsRetry.setVisibility(View.GONE);
            accountEntriesVisible(false);
        } else {
            // Any other status maps to one of three messages, falling back to me_unavailable for
            // statuses not listed.
            clearFacts(snapshot.status
                == VerifiedWalletRead.Status.STORAGE_UNAVAILABLE
                ? R.string.me_storage_unavailable
                : snapshot.status
                    == VerifiedWalletRead.Status.SESSION_UNVERIFIED
                    ? R.string.me_session_unverified
                    : R.string.me_unavailable);
        }
    }

    /**
     * Chooses the resources for page text. A supported tag gets a configuration context with that
     * single locale, so for example "es" gives Spanish strings even on an English device; null or
     * unsupported tags use the activity's resources. It then rewrites every static label and
     * resets the sign-out label to its unavailable text, which render replaces for a ready owner.
     */
    private void applyLanguage(String tag) {
        securityLanguage = UiLanguageDraft.supported(tag) ? tag : null;
        if (UiLanguageDraft.supported(tag)) {
            Configuration configuration = new Configuration(getResources().getConfiguration());
            configuration.setLocales(new LocaleList(Locale.forLanguageTag(tag)));
            pageWords = createConfigurationContext(configuration).getResources();
        } else {
            pageWords = getResources();
        }
        // These rows are created after the first call in onCreate, so they are null-checked.
        if (privacyEntry != null) {
            privacyEntry.setText(words(R.string.consent_management_title));
        }
        if (securityCenterEntry != null) {
            securityCenterEntry.setText(words(R.string.security_center_title));
        }
        if (accountSection != null) {
            accountSection.setText(words(R.string.settings_group_account));
        }
        if (preferencesSection != null) {
            preferencesSection.setText(words(R.string.settings_group_preferences));
        }
        if (helpSection != null) {
            helpSection.setText(words(R.string.settings_group_help));
        }
        binding.settingsTopBar.setTitle(words(R.string.settings_heading));
        notificationsTitle.setText(words(R.string.notifications_heading));
        notificationsNote.setText(words(R.string.notifications_entry_note));
        binding.settingsTopBar.setBackContentDescription(words(R.string.settings_back));
        binding.settingsAccountTitle.setText(words(R.string.settings_account));
        binding.settingsPlaybackTitle.setText(words(R.string.settings_playback));
        binding.settingsLanguageTitle.setText(words(R.string.settings_language_region));
        binding.settingsHelpTitle.setText(words(R.string.settings_help));
        binding.settingsLegalTitle.setText(words(R.string.settings_legal));
        binding.settingsDeleteTitle.setText(words(R.string.settings_delete));
        binding.settingsSignOut.setText(words(R.string.settings_sign_out_unavailable));
        binding.settingsVersion.setText(words(R.string.settings_version, "0.1.163-debug"));
        String maxMindAttribution = words(R.string.settings_ip_data_maxmind_attribution);
        String dbIpAttribution = words(R.string.settings_ip_data_attribution);
        // The attribution is two lines joined by a newline, each with its own URLSpan. The second
        // span starts one past the first line's length to skip the newline, and LinkMovementMethod
        // makes both spans tappable.
        android.text.SpannableString ipAttribution = new android.text.SpannableString(
            maxMindAttribution + "\n" + dbIpAttribution);
        ipAttribution.setSpan(new android.text.style.URLSpan("https://www.maxmind.com/"),
            0, maxMindAttribution.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ipAttribution.setSpan(new android.text.style.URLSpan("https://db-ip.com/"),
            maxMindAttribution.length() + 1, ipAttribution.length(),
            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        binding.settingsIpDataAttribution.setText(ipAttribution);
        binding.settingsIpDataAttribution.setMovementMethod(
            android.text.method.LinkMovementMethod.getInstance());
        binding.settingsRetry.setText(words(R.string.me_retry));
        binding.settingsHelpValue.setText(words(R.string.settings_help_summary));
        binding.settingsPlaybackValue.setText(words(R.string.playback_settings_entry));
        binding.settingsDeleteValue.setText(words(R.string.deletion_intro_identity));
        binding.settingsLegalValue.setText(words(R.string.terms_entry_note));
    }

    /**
     * Formats through pageWords, or through the activity resources before the first applyLanguage
     * has set it.
     */
    private String words(int message, Object... values) {
        return (pageWords == null ? getResources() : pageWords).getString(message, values);
    }

    /**
     * Maps the three tags zh-CN, es and pt-BR to their names; any other tag, including en
     * variants, shows the English name.
     */
    private String languageName(String language) {
        int resource = "zh-CN".equals(language) ? R.string.interface_language_chinese
            : "es".equals(language) ? R.string.interface_language_spanish
            : "pt-BR".equals(language) ? R.string.interface_language_portuguese
            : R.string.interface_language_english;
        return words(resource);
    }

    private void openProfile() {
        // Owner actions share one guard: the page is visible and not closing, no logout is in
        // flight, the owner is ready, and the ready revision still equals the current session pair
        // revision. Profile, deletion, notifications and sign-out all use it.
        synchronized (lifecycleLock) {
            if (!visible || closing || logoutPending || !ownerReady
                || readyRevision != SessionPairChanges.revision()
                || isFinishing() || isDestroyed()) {
                return;
            }
        }
        leave();
        startActivity(new Intent(this, LiveProfileActivity.class));
    }

    private void openDeletion() {
        // Same owner guard as openProfile; deletion is reachable only for an owner verified under
        // the current pair.
        synchronized (lifecycleLock) {
            if (!visible || closing || logoutPending || !ownerReady
                || readyRevision != SessionPairChanges.revision()
                || isFinishing() || isDestroyed()) {
                return;
            }
        }
        leave();
        startActivity(new Intent(this, AccountDeletionActivity.class));
    }

    private void openNotifications() {
        // Same owner guard; notifications open only for a verified owner.
        synchronized (lifecycleLock) {
            if (!visible || closing || logoutPending || !ownerReady
                || readyRevision != SessionPairChanges.revision()
                || isFinishing() || isDestroyed()) {
                return;
            }
        }
        leave();
        startActivity(new Intent(this, LiveNotificationsActivity.class));
    }

    private void openLanguage() {
        // Language is available without a verified owner.
        synchronized (lifecycleLock) {
            if (!visible || closing || isFinishing() || isDestroyed()) {
                return;
            }
        }
        leave();
        startActivity(new Intent(this, InterfaceLanguageActivity.class));
    }

    private void openTerms() {
        // Terms are allowed without an owner, but not while a logout is in flight.
        synchronized (lifecycleLock) {
            if (!visible || closing || logoutPending || isFinishing() || isDestroyed()) {
                return;
            }
        }
        leave();
        startActivity(new Intent(this, TermsPrivacyActivity.class));
    }

    /**
     * Last layout confirmed by render and the revision it was confirmed under; clearFacts reads
     * both.
     */
    private int confirmedLayout;
    private long confirmedLayoutRevision;
    /**
     * Uses dismiss rather than cancel, so the dialog's cancel listener (stop and reload) does not
     * run; callers handle their own state.
     */
    private void dismissLogoutDialog() {
        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }
    }

    /**
     * First of the two logout steps. request is the current generation rather than a new one, so
     * any leave or load during the logout invalidates it. logoutPending is set under the same lock
     * as the guard, so a second tap returns early.
     */
    private void prepareLogout() {
        long request;
        synchronized (lifecycleLock) {
            if (!visible || closing || logoutPending || !ownerReady
                || readyRevision != SessionPairChanges.revision()
                || isFinishing() || isDestroyed()) {
                return;
            }
            request = generation;
            logoutPending = true;
        }
        // Shows logout progress; clearFacts re-enabled retry, so it is switched off again.
        clearFacts(R.string.settings_logout_verifying);
        binding.settingsRetry.setEnabled(false);
        try {
            pending = worker.submit(() -> {
                // The logout command is created on the worker on first use and then reused; a
                // creation failure shows storage-unavailable.
                if (logout == null) {
                    try {
                        logout = ViewerLogoutRuntime.create(getApplicationContext());
                    } catch (RuntimeException failure) {
                        ui.post(() -> logoutFailure(request, R.string.me_storage_unavailable));
                        return;
                    }
                }
                long commandCycle;
                // activate runs only after the generation check under the lock, and its cycle is
                // handed to prepare.
                synchronized (lifecycleLock) {
                    if (!visible || closing || request != generation) {
                        return;
                    }
                    commandCycle = logout.activate();
                }
                VerifiedOwnerLogoutCommand command = logout;
                VerifiedOwnerLogoutCommand.Intent result = command.prepare(commandCycle);
                // Back on the main thread, a stale generation drops the result. Otherwise
                // logoutPending clears and retry is re-enabled before branching: PREPARED opens
                // the confirmation, OUTCOME_UNKNOWN shows settings_logout_unknown, and any other
                // status, or a false return from present, shows session-unverified.
                ui.post(() -> {
                    if (!pageCurrent(request)) {
                        return;
                    }
                    logoutPending = false;
                    binding.settingsRetry.setEnabled(true);
                    if (!command.present(result, () -> {
                        if (result.status != VerifiedOwnerLogoutCommand.Status.PREPARED) {
                            logoutFailure(request, result.status
                                == VerifiedOwnerLogoutCommand.Status.OUTCOME_UNKNOWN
                                ? R.string.settings_logout_unknown
                                : R.string.me_session_unverified);
                            return;
                        }
                        showLogoutConfirmation(request, command, result);
                    })) {
                        logoutFailure(request, R.string.me_session_unverified);
                    }
                });
            });
        } catch (RuntimeException rejected) {
            logoutFailure(request, R.string.me_unavailable);
        }
    }
    /**
     * Builds a full-screen confirmation in code inside an AlertDialog. Back, cancel and any system
     * cancel all go through the cancel listener. Confirm dismisses instead and passes the same
     * request and prepared intent to confirmLogout.
     */
    private void showLogoutConfirmation(long request, VerifiedOwnerLogoutCommand command,
                                        VerifiedOwnerLogoutCommand.Intent result) {
        float density = getResources().getDisplayMetrics().density;
        // dp scales a dp value by density and rounds it; for example, 52 at density 3 gives 156
        // px.
        java.util.function.IntUnaryOperator dp = value -> Math.round(value * density);
        Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf");
        Typeface medium = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setSaveEnabled(false);
        scroll.setBackgroundColor(0xfff7f6fa);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setSaveEnabled(false);
        content.setPadding(dp.applyAsInt(24), dp.applyAsInt(27),
            dp.applyAsInt(24), dp.applyAsInt(24));
        scroll.addView(content, new android.widget.FrameLayout.LayoutParams(-1, -2));
        ViewerTopBar bar = ViewerTopBar.create(this, words(R.string.settings_sign_out),
            words(R.string.settings_back), null);
        LinearLayout.LayoutParams barLayout = new LinearLayout.LayoutParams(-1, dp.applyAsInt(44));
        barLayout.setMarginStart(-dp.applyAsInt(10));
        content.addView(bar, barLayout);
        TextView title = new TextView(this);
        title.setText(words(R.string.settings_logout_confirm_title));
        title.setTextColor(0xff281d31);
        title.setTextSize(30.0f);
        title.setTypeface(medium);
        title.setIncludeFontPadding(false);
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(-1, -2);
        titleLayout.topMargin = dp.applyAsInt(104);
        content.addView(title, titleLayout);
        TextView body = new TextView(this);
        body.setText(words(R.string.settings_logout_confirm_message));
        body.setTextColor(0xff756d7c);
        body.setTextSize(14.0f);
        body.setTypeface(regular);
        body.setIncludeFontPadding(false);
        LinearLayout.LayoutParams bodyLayout = new LinearLayout.LayoutParams(-1, -2);
        bodyLayout.topMargin = dp.applyAsInt(36);
        content.addView(body, bodyLayout);
        Button confirm = new Button(this);
        confirm.setText(words(R.string.settings_sign_out));
        confirm.setTextSize(15.0f);
        confirm.setTextColor(0xffffffff);
        confirm.setTypeface(medium);
        confirm.setAllCaps(false);
        rounded(confirm, 0xffb92159, 14);
        LinearLayout.LayoutParams confirmLayout = new LinearLayout.LayoutParams(-1, dp.applyAsInt(52));
        confirmLayout.topMargin = dp.applyAsInt(173);
        content.addView(confirm, confirmLayout);
        Button cancelButton = new Button(this);
        cancelButton.setText(words(R.string.settings_logout_cancel));
        cancelButton.setTextSize(15.0f);
        cancelButton.setTextColor(0xff281d31);
        cancelButton.setTypeface(medium);
        cancelButton.setAllCaps(false);
        rounded(cancelButton, 0xffede7f2, 14);
        LinearLayout.LayoutParams cancelLayout = new LinearLayout.LayoutParams(-1, dp.applyAsInt(52));
        cancelLayout.topMargin = dp.applyAsInt(15);
        content.addView(cancelButton, cancelLayout);
        logoutDialog = new AlertDialog.Builder(this).create();
        logoutDialog.setView(scroll, 0, 0, 0, 0);
        logoutDialog.setCanceledOnTouchOutside(false);
        // Cancel stops the prepared command, forgets the dialog and starts a fresh load, which
        // returns early if the page is no longer visible.
        logoutDialog.setOnCancelListener(dialog -> {
            command.stop();
            logoutDialog = null;
            load();
        });
        bar.setOnBackClickListener(v -> logoutDialog.cancel());
        cancelButton.setOnClickListener(v -> logoutDialog.cancel());
        // The field is cleared before dismiss, so dismissLogoutDialog no longer reaches this
        // dialog. dismiss does not fire the cancel listener, so no reload starts.
        confirm.setOnClickListener(v -> {
            AlertDialog current = logoutDialog;
            logoutDialog = null;
            if (current != null) {
                current.dismiss();
            }
            confirmLogout(request, command, result);
        });
        // Window changes follow show: no background and no dim, the page colour on both system
        // bars, and match-parent size so the content fills the screen.
        logoutDialog.show();
        Window window = logoutDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setStatusBarColor(0xfff7f6fa);
            window.setNavigationBarColor(0xfff7f6fa);
            window.getDecorView().setSystemUiVisibility(
                0x00002000 | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
            window.setLayout(-1, -1);
        }
    }

    /**
     * The click guards' lifecycle checks plus a generation match, without owner state; the logout
     * callbacks use it.
     */
    private boolean pageCurrent(long request) {
        synchronized (lifecycleLock) {
            return visible && !closing && generation == request && !isFinishing() && !isDestroyed();
        }
    }

    /**
     * Second logout step. The page must be current, no step in flight, and the prepared intent
     * still confirmable; otherwise session-unverified is shown and confirm is not called.
     */
    private void confirmLogout(long request, VerifiedOwnerLogoutCommand command,
                               VerifiedOwnerLogoutCommand.Intent result) {
        if (!pageCurrent(request) || logoutPending || !command.canConfirm(result)) {
            logoutFailure(request, R.string.me_session_unverified);
            return;
        }
        logoutPending = true;
        clearFacts(R.string.settings_logout_working);
        binding.settingsRetry.setEnabled(false);
        try {
            pending = worker.submit(() -> {
                // confirm runs on the worker; its result is shown only if the generation is
                // unchanged.
                VerifiedOwnerLogoutCommand.Result completed = command.confirm(result);
                ui.post(() -> {
                    if (!pageCurrent(request)) {
                        return;
                    }
                    logoutPending = false;
                    binding.settingsRetry.setEnabled(true);
                    if (!command.present(completed, () -> {
                        // The page leaves for the main screen only when the command is CONFIRMED
                        // and reports both a server revoke and a local clear. The intent asks for
                        // tab 0 and forced admission; CLEAR_TOP with SINGLE_TOP reuses an existing
                        // MainActivity in the task and drops the activities above it, and this
                        // page then finishes.
                        if (completed.status == VerifiedOwnerLogoutCommand.Status.CONFIRMED
                                && completed.serverRevoked && completed.localCleared) {
                            Intent home = new Intent(this, MainActivity.class);
                            home.putExtra("com.drabedex.viewer.NAV_TAB", 0);
                            home.putExtra("com.drabedex.viewer.FORCE_ADMISSION", true);
                            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(home);
                            finish();
                        } else {
                            // Otherwise a server revoke with a failed local clear shows
                            // local_unavailable, and no confirmed revoke shows logout_unknown.
                            logoutFailure(request, completed.serverRevoked
                                ? R.string.settings_logout_local_unavailable
                                : R.string.settings_logout_unknown);
                        }
                    })) {
                        logoutFailure(request, R.string.me_session_unverified);
                    }
                });
            });
        } catch (RuntimeException rejected) {
            logoutFailure(request, R.string.me_unavailable);
        }
    }

    /**
     * Clears logoutPending and shows the message only for the current generation; clearFacts then
     * re-enables retry.
     */
    private void logoutFailure(long request, int message) {
        if (!pageCurrent(request)) {
            return;
        }
        logoutPending = false;
        clearFacts(message);
    }
}
