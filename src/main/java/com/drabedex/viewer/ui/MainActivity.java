package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.attribution.AttributionEntry;
import com.drabedex.viewer.consentmanagement.ConsentManagementActivity;
import com.drabedex.viewer.data.CurrentSessionRestoreClient;
import com.drabedex.viewer.data.GuestIdentityClient;
import com.drabedex.viewer.databinding.ActivityMainBinding;
import com.drabedex.viewer.firstconsentworkspace.ViewerFirstConsentOwner;
import com.drabedex.viewer.firstconsentworkspace.ViewerFirstConsentWorkspace;
import com.drabedex.viewer.firstconsentworkspace.ViewerFirstNoticeAcknowledgement;
import com.drabedex.viewer.guestconsentmanagement.GuestConsentManagementActivity;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.preferences.ViewerAgeConfirmation;
import com.drabedex.viewer.recommendationworkspace.RecommendationWorkspace;
import com.drabedex.viewer.recommendationworkspace.ViewerShareEntry;
import com.drabedex.viewer.recommendationworkspace.ViewerShareLink;
import com.drabedex.viewer.security.AndroidSessionStore;
import com.drabedex.viewer.security.GuestAgeSyncJob;
import com.drabedex.viewer.security.GuestIdentityRuntime;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerSessionOwner;
import com.drabedex.viewer.sessionworkspace.SessionWorkspaceRuntime;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class MainActivity extends FragmentActivity
        implements ViewerRewardsFragment.Host, LiveFavoritesFragment.Navigation,
        LiveMeFragment.Navigation, ViewerHomeFragment.Host {
    static final String EXTRA_NAV_TAB = "com.drabedex.viewer.NAV_TAB";
    static final String EXTRA_FORCE_ADMISSION = "com.drabedex.viewer.FORCE_ADMISSION";
    private static final String STATE_TAB = "viewer.selectedTab";
    private static final String STATE_SEARCH = "viewer.search";
    private static final String STATE_CATALOG = "viewer.catalogPresentation";

    /** Shared single-thread worker for age and session checks. */
    private static final ThreadPoolExecutor ageWorker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    private final Map<Long, Long> ageRefreshRevisions = new HashMap<>();
    private int wantedTab;
    private boolean wantedSearch;
    private Bundle restoredCatalog;
    private volatile boolean visible;
    private volatile boolean closing;
    private boolean ageBusy;
    private volatile boolean ageWriteBusy;
    private volatile boolean ageRefreshInProgress;
    private volatile long ageSessionRevision = -1L;
    private volatile long generation;
    private volatile boolean resumeRetiredLogin;
    private volatile boolean resumeExpiredSession;
    private volatile GuestIdentityRuntime.Age displayedAge;
    private volatile String ageLocale = "en-US";
    private volatile GuestIdentityRuntime ageRuntime;
    private volatile GuestIdentityRuntime admittedRuntime;
    private GuestIdentityRuntime navigationRuntime;
    private final Object navigationLock = new Object();
    private final ThreadPoolExecutor navigationWorker = new ThreadPoolExecutor(
            2, 2, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1));
    private volatile long navigationSequence;
    private ViewerFirstConsentOwner ageObservation;
    private ViewerFirstConsentWorkspace firstConsent;
    private ActivityMainBinding binding;
    private boolean navigationBusy;
    private Future<?> navigationPending;
    private View navigationProgress;
    private ViewerAgeConfirmation.State ageState = ViewerAgeConfirmation.State.REQUIRED;
    private ViewerAgeGate ageGate;
    private Future<?> pending;
    private Future<?> agePending;
    private boolean syncGuestOnEntry;
    private boolean readLocalHomeAge;
    private volatile String noticeScope;
    private volatile boolean noticeAcknowledged;
    private long noticeRevision = Long.MIN_VALUE;
    private volatile long noticeRequest = Long.MIN_VALUE;
    private final ThreadPoolExecutor noticeWorker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2));
    private volatile String admittedGuestID;
    private long pageLanguageRevision = Long.MIN_VALUE;
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1));
    private final RecommendationWorkspace.GuestAdmissionRecovery guestHomeRecovery =
            new RecommendationWorkspace.GuestAdmissionRecovery();
    private boolean homeSuspended;
    private volatile long homeCheckSequence;
    private Future<?> homeCheckPending;
    private volatile GuestIdentityRuntime homeCheckRuntime;
    private ViewerShareEntry shareEntry;
    private String handledShare;
    private long homeSeenRevision = Long.MIN_VALUE;
    private AutoCloseable sessionObserver;
    private Resources pageWords;
    private int selectedViewerTab = -1;

    @Override
    public void onBackPressed() {
        ViewerHomeFragment home = homeFragment();
        if (selectedViewerTab == 0 && home != null && home.dismissActions()) return;
        Fragment current = getSupportFragmentManager().getPrimaryNavigationFragment();
        if (current instanceof LiveCatalogFragment && ((LiveCatalogFragment) current).closeInlineSearch()) {
            return;
        }
        if (selectedViewerTab > 0 && binding != null) {
            selectViewerTab(0);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            wantedTab = savedInstanceState.getInt(STATE_TAB);
            wantedSearch = savedInstanceState.getBoolean(STATE_SEARCH);
            restoredCatalog = savedInstanceState.getBundle(STATE_CATALOG);
        }
        consumeTabIntent();
        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.WHITE);
        setHomeNavigationLayout(false);
        if (Build.VERSION.SDK_INT >= 29) {
            window.setNavigationBarContrastEnforced(false);
        }
        showPendingNavigationShell();
        sessionObserver = SessionPairChanges.observe(() -> runOnUiThread(() -> {
            noticeRevision = Long.MIN_VALUE;
            if (visible && !closing && !ageWriteBusy && !ageRefreshInProgress
                    && !isFinishing() && !isDestroyed()) {
                startAgeCheck();
            }
        }));
    }

    private void applyTabNavigationStyle(boolean home) {
        Window window = getWindow();
        window.setNavigationBarColor(home ? Color.TRANSPARENT : Color.WHITE);
        if (Build.VERSION.SDK_INT >= 28) {
            window.setNavigationBarDividerColor(home ? Color.TRANSPARENT : Color.WHITE);
        }
    }

    private void setHomeNavigationLayout(boolean home) {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | (home ? View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        if (Build.VERSION.SDK_INT >= 26) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
        applyTabNavigationStyle(home && wantedTab == 0);
    }

    private void showAgeGate() {
        setHomeNavigationLayout(false);
        clearViewerTabs();
        binding = null;
        ageGate = new ViewerAgeGate(this, new ViewerAgeGate.Actions() {
            @Override public void confirm(long rendered) { confirmAge(rendered); }
            @Override public void decline(long rendered) { declineAge(rendered); }
            @Override public void language(long rendered) { openAgeLanguage(rendered); }
            @Override public void back(long rendered) {
                if (currentAgeAction(rendered)) finish();
            }
        });
        ageGate.show(ageState, ageBusy, generation);
        setContentView(ageGate.root());
        ageGate.root().requestApplyInsets();
    }

    private void clearViewerTabs() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        boolean removed = false;
        for (Fragment fragment : manager.getFragments()) {
            if (fragment.getId() != R.id.viewer_tab_fragment_container) continue;
            transaction.remove(fragment);
            removed = true;
        }
        if (removed) transaction.commitNowAllowingStateLoss();
        selectedViewerTab = -1;
    }

    private void consumeTabIntent() {
        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra(EXTRA_NAV_TAB)) return;
        int tab = intent.getIntExtra(EXTRA_NAV_TAB, 0);
        wantedTab = tab >= 0 && tab < ViewerTabBar.LABELS.length ? tab : 0;
        wantedSearch = false;
        intent.removeExtra(EXTRA_NAV_TAB);
    }

    private void startAgeCheck() {
        startAgeCheck(false);
    }

    private void startAgeCheck(boolean guestAdmissionRecovery) {
        cancelPreferenceRead();
        cancelAgeRead();
        ageState = ViewerAgeConfirmation.State.REQUIRED;
        displayedAge = null;
        ageBusy = true;
        resumeRetiredLogin = false;
        resumeExpiredSession = false;
        ageSessionRevision = SessionPairChanges.revision();
        long request = ++generation;
        showAgeGate();
        if (readLocalHomeAge || homeSeenRevision == ageSessionRevision) {
            showPendingNavigationShell();
        }
        readAgeOnWorker(request, guestAdmissionRecovery);
    }

    private void showPendingNavigationShell() {
        setHomeNavigationLayout(true);
        View shell = NavigationLoadingShell.create(this, words(ViewerTabBar.LABELS[wantedTab]),
                wantedTab, tab -> {
                    wantedTab = tab;
                    wantedSearch = false;
                    showPendingNavigationShell();
                }, homeWords());
        setContentView(shell);
        installTabInsets(shell, null);
    }

    @Override
    public boolean recoverExpiredGuestAdmission() {
        if (!currentAdmission() || isHomeUser()
                || !guestHomeRecovery.begin(admittedGuestID)) return false;
        syncGuestOnEntry = false;
        startAgeCheck(true);
        return true;
    }

    @Override
    public void allowNextGuestRecovery() {
        guestHomeRecovery.reset();
    }

    @Override
    public boolean currentAdmission() {
        GuestIdentityRuntime owner = admittedRuntime;
        return visible && !closing && !isFinishing() && !isDestroyed()
                && ageState == ViewerAgeConfirmation.State.CONFIRMED
                && ageSessionRevision == SessionPairChanges.revision()
                && owner != null && owner.currentAdmissionInMemory();
    }

    private void observeAdmission(long request) {
        if (ageObservation != null) ageObservation.close();
        ageObservation = new ViewerFirstConsentOwner(() -> {
            return request == generation && currentAdmission();
        }, () -> {
            if (visible && !closing && !isFinishing() && !isDestroyed()) {
                startAgeCheck();
            }
        });
    }

    private void enterFirstConsentOrHome(long request) {
        if (request != generation || !currentAdmission()) return;
        observeAdmission(request);
        String scope = noticeRequest == request ? noticeScope : null;
        if (admittedRuntime.isUser() || admittedRuntime.returningGuestAfterLogin()
                || noticeRevision == ageSessionRevision || (scope != null && noticeAcknowledged)) {
            noticeRevision = ageSessionRevision;
            enterHome();
            readHomeLanguage(request);
            return;
        }
        GuestIdentityRuntime source = admittedRuntime;
        boolean user = source.isUser();
        String completedScope = scope;
        firstConsent = new ViewerFirstConsentWorkspace();
        firstConsent.show(this, pageWords == null ? getResources() : pageWords, () -> {
            return request == generation && admittedRuntime == source && currentAdmission();
        }, () -> {
            firstConsent = null;
            noticeRevision = ageSessionRevision;
            rememberNotice(completedScope);
            syncGuestIfNeeded();
            readLocalHomeAge = true;
            startAgeCheck();
        }, () -> {
            firstConsent = null;
            noticeRevision = ageSessionRevision;
            rememberNotice(completedScope);
            syncGuestIfNeeded();
            leave();
            startActivity(new Intent(this, user
                    ? ConsentManagementActivity.class
                    : GuestConsentManagementActivity.class));
        });
    }

    private void observeNotice(GuestIdentityRuntime source, GuestIdentityRuntime.Age age,
                               long request) {
        noticeRequest = Long.MIN_VALUE;
        noticeScope = null;
        noticeAcknowledged = false;
        admittedGuestID = null;
        try {
            String[] notice = source.isUser()
                    ? source.firstNoticeScope(age)
                    : new String[]{"GUEST", source.guestIdForNotice()};
            String scope = ViewerFirstNoticeAcknowledgement.scope(
                    BuildConfig.CATALOG_API_BASE_URL + '\u0000' + getPackageName(),
                    notice[0], "first-privacy-explanation");
            boolean acknowledged;
            try {
                acknowledged = notices().acknowledged(scope);
            } catch (Exception local) {
                acknowledged = false;
            }
            source.currentHomeOwner();
            admittedGuestID = "GUEST".equals(notice[0]) ? notice[1] : null;
            noticeScope = scope;
            noticeAcknowledged = acknowledged;
            noticeRequest = request;
        } catch (Exception ignored) {
            noticeRequest = Long.MIN_VALUE;
            noticeScope = null;
            noticeAcknowledged = false;
        }
    }

    private ViewerFirstNoticeAcknowledgement notices() {
        return new ViewerFirstNoticeAcknowledgement(getApplicationContext().getNoBackupFilesDir());
    }

    private void rememberNotice(String scope) {
        if (scope == null) return;
        try {
            noticeWorker.execute(() -> {
                try {
                    notices().acknowledge(scope);
                } catch (Exception ignored) {
                }
            });
        } catch (RuntimeException ignored) {
        }
    }

    private void enterHome() {
        if (!currentAdmission()) return;
        if (binding == null) {
            setHomeNavigationLayout(true);
            binding = ActivityMainBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());
            homeSeenRevision = ageSessionRevision;
            ageGate = null;
            installTabInsets(binding.getRoot(), binding.viewerTabFragmentContainer);
            ViewerTabBar.bind(tabBar(), homeWords(), -1, this::selectViewerTab);
            showWantedTab();
            resumeAttribution();
        }
    }

    private LinearLayout tabBar() {
        return binding.viewerTabBar.getRoot();
    }


    private ViewerHomeFragment homeFragment() {
        return (ViewerHomeFragment) getSupportFragmentManager()
                .findFragmentByTag("viewer-tab-0");
    }

    @Override public boolean isHomeUser() {
        return admittedRuntime != null && admittedRuntime.isUser();
    }

    @Override public Resources homeWords() {
        return pageWords == null ? getResources() : pageWords;
    }

    /** Returns an inflater bound to the page language when it differs from the activity's own. */
    LayoutInflater tabInflater(LayoutInflater base) {
        LocaleList locales = homeWords().getConfiguration().getLocales();
        if (locales.equals(getResources().getConfiguration().getLocales())) return base;
        Configuration configuration = new Configuration();
        configuration.setLocales(locales);
        ContextThemeWrapper localized = new ContextThemeWrapper(this, getTheme());
        localized.applyOverrideConfiguration(configuration);
        return base.cloneInContext(localized);
    }

    @Override public void openHomeSearch() {
        wantedTab = 1;
        wantedSearch = true;
        showWantedTab();
    }

    @Override public void openHomeChild(Class<? extends Activity> target) {
        openChild(target);
    }

    @Override public void selectViewerTab(int tab) {
        if (tab < 0 || tab >= ViewerTabBar.LABELS.length) return;
        wantedTab = tab;
        wantedSearch = false;
        if (binding == null || !visible || closing) return;
        if (!currentAdmission()) {
            startAgeCheck();
            return;
        }
        showWantedTab();
    }

    private void showWantedTab() {
        FragmentManager manager = getSupportFragmentManager();
        if (binding == null || manager.isStateSaved() || !currentAdmission()) return;
        String tag = "viewer-tab-" + wantedTab;
        Fragment found = manager.findFragmentByTag(tag);
        if (found instanceof LiveCatalogFragment && wantedSearch) {
            ((LiveCatalogFragment) found).setSearchPage(true);
        }
        if (navigationBusy) {
            cancelNavigationRead();
            clearNavigationProgress();
        }
        if (wantedTab == selectedViewerTab && found != null) {
            wantedSearch = false;
            return;
        }
        Fragment previous = manager.getPrimaryNavigationFragment();
        FragmentTransaction transaction = manager.beginTransaction()
                .setReorderingAllowed(true);
        if (previous != null) {
            if (previous instanceof LiveCatalogFragment) {
                InputMethodManager methods = getSystemService(InputMethodManager.class);
                if (methods != null) {
                    methods.hideSoftInputFromWindow(binding.getRoot().getWindowToken(), 0);
                }
                View focus = previous.requireView().findFocus();
                if (focus != null) focus.clearFocus();
            }
            transaction.hide(previous);
        }
        if (found == null) {
            switch (wantedTab) {
                case 0:
                    found = new ViewerHomeFragment();
                    break;
                case 1:
                    found = LiveCatalogFragment.create(wantedSearch, restoredCatalog);
                    restoredCatalog = null;
                    break;
                case 2:
                    found = ViewerRewardsFragment.newInstance();
                    break;
                case 3:
                    found = LiveFavoritesFragment.newInstance();
                    break;
                case 4:
                    found = LiveMeFragment.newInstance();
                    break;
                default:
                    throw new IllegalArgumentException("Unknown viewer tab " + wantedTab);
            }
            transaction.add(R.id.viewer_tab_fragment_container, found, tag);
        } else {
            transaction.show(found);
        }
        transaction
                .setMaxLifecycle(found, Lifecycle.State.RESUMED)
                .setPrimaryNavigationFragment(found)
                .commitNow();
        selectedViewerTab = wantedTab;
        wantedSearch = false;
        ViewerTabBar.select(tabBar(), wantedTab);
        View decor = getWindow().getDecorView();
        int decorFlags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(wantedTab == 0
                ? decorFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : decorFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        applyTabNavigationStyle(wantedTab == 0);
        binding.getRoot().requestApplyInsets();
    }

    @Override public void selectTab(int tab) {
        selectViewerTab(tab);
    }

    @Override public void openViewerActivity(Class<? extends Activity> target) {
        if (target == MainActivity.class) {
            selectViewerTab(0);
        } else {
            startActivity(new Intent(this, target));
        }
    }

    private void installTabInsets(View root, FrameLayout pages) {
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left;
            int right;
            int bottom;
            int top;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets values = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                left = values.left;
                right = values.right;
                bottom = values.bottom;
                top = values.top;
            } else {
                left = insets.getSystemWindowInsetLeft();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
                top = insets.getSystemWindowInsetTop();
            }
            view.setPadding(left, 0, right, bottom);
            if (pages != null) {
                pages.setPadding(0, selectedViewerTab > 0 ? top : 0, 0, 0);
            }
            return insets;
        });
        root.requestApplyInsets();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt(STATE_TAB, wantedTab);
        state.putBoolean(STATE_SEARCH, wantedSearch);
        LiveCatalogFragment catalog = (LiveCatalogFragment) getSupportFragmentManager()
                .findFragmentByTag("viewer-tab-1");
        Bundle presentation = catalog == null ? restoredCatalog : catalog.capturePresentation();
        state.putBundle(STATE_CATALOG, presentation);
    }

    @Override protected void onResumeFragments() {
        super.onResumeFragments();
        showWantedTab();
    }

    @Override protected void onResume() {
        super.onResume();
        if (closing || isFinishing() || isDestroyed()) return;
        visible = true;
        syncGuestOnEntry = true;
        consumeTabIntent();
        Intent pending = getIntent();
        if (pending != null
                && pending.getBooleanExtra(EXTRA_FORCE_ADMISSION, false)) {
            pending.removeExtra(EXTRA_FORCE_ADMISSION);
            homeSuspended = false;
            startAgeCheck();
            return;
        }
        if (!homeSuspended || binding == null || !currentAdmission()) {
            homeSuspended = false;
            readLocalHomeAge = true;
            startAgeCheck();
            return;
        }
        homeSuspended = false;
        observeAdmission(generation);
        resumeAttribution();
        readHomeLanguage(generation);
        if (admittedRuntime.isUser()) {
            recheckHomeAdmission();
        } else {
            syncGuestIfNeeded();
        }
        showWantedTab();
    }

    private void recheckHomeAdmission() {
        cancelHomeRecheck();
        long check = homeCheckSequence;
        long request = generation;
        long revision = ageSessionRevision;
        GuestIdentityRuntime original = admittedRuntime;
        try {
            homeCheckPending = ageWorker.submit(() -> {
                GuestIdentityRuntime fresh = null;
                boolean allowed = false;
                try {
                    fresh = new GuestIdentityRuntime(this, () -> visible && !closing
                            && check == homeCheckSequence && request == generation
                            && revision == SessionPairChanges.revision()
                            && admittedRuntime == original);
                    homeCheckRuntime = fresh;
                    if (fresh.isUser() != original.isUser()) {
                        throw new IllegalStateException("Original owner changed");
                    }
                    fresh.admit(ageLocale);
                    fresh.current();
                    allowed = true;
                } catch (Exception rejected) {
                    allowed = false;
                } finally {
                    if (homeCheckRuntime == fresh) homeCheckRuntime = null;
                    if (fresh != null) fresh.close();
                }
                boolean confirmed = allowed;
                runOnUiThread(() -> {
                    if (!visible || closing || check != homeCheckSequence
                            || request != generation
                            || revision != SessionPairChanges.revision()
                            || admittedRuntime != original) return;
                    if (!confirmed || !currentAdmission()) startAgeCheck();
                });
            });
        } catch (RuntimeException busy) {
            startAgeCheck();
        }
    }

    private void cancelHomeRecheck() {
        homeCheckSequence += 1L;
        GuestIdentityRuntime owner = homeCheckRuntime;
        homeCheckRuntime = null;
        if (owner != null) owner.close();
        if (homeCheckPending != null) homeCheckPending.cancel(false);
        homeCheckPending = null;
        ageWorker.purge();
    }

    private void readHomeLanguage(long request) {
        try {
            pending = worker.submit(() -> {
                PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(
                        getApplicationContext());
                runOnUiThread(() -> {
                    if (visible && !closing && !isFinishing() && !isDestroyed()
                            && request == generation) {
                        applyLanguage(choice);
                    }
                });
            });
        } catch (RuntimeException busy) {
            applyLanguage(null);
        }
    }

    private void readAgeOnWorker(long request, boolean guestAdmissionRecovery) {
        readLocalHomeAge = false;
        ageBusy = true;
        renderAge();
        try {
            agePending = ageWorker.submit(() -> {
                PageUiLanguage.Choice language = PageUiLanguage.readOnWorker(
                        getApplicationContext());
                ageLocale = language.readable ? language.tag : "en-US";
                ViewerAgeConfirmation.State state = readAge(request, guestAdmissionRecovery);
                Typeface[] fonts = readAgeFonts();
                runOnUiThread(() -> {
                    if (!currentAgeAction(request)) return;
                    ageState = state;
                    ageBusy = ageRefreshInProgress;
                    if (state == ViewerAgeConfirmation.State.CONFIRMED) {
                        applyLanguage(language);
                        enterFirstConsentOrHome(request);
                        syncGuestIfNeeded();
                    } else {
                        showAgeGate();
                        if (state == ViewerAgeConfirmation.State.REQUIRED) {
                            syncGuestIfNeeded();
                        }
                        applyLanguage(language);
                        if (ageGate != null && fonts != null) {
                            ageGate.fonts(fonts[0], fonts[1]);
                        }
                    }
                });
            });
        } catch (RuntimeException busy) {
            ageState = ViewerAgeConfirmation.State.UNAVAILABLE;
            ageBusy = false;
            showAgeGate();
            applyLanguage(null);
        }
    }

    private ViewerAgeConfirmation.State readAge(long request, boolean guestAdmissionRecovery) {
        GuestIdentityRuntime owner = null;
        long expectedRevision = ageSessionRevision;
        resumeExpiredSession = false;
        boolean retained = false;
        try {
            owner = GuestIdentityRuntime.forHome(this, () -> visible && !closing
                    && request == generation
                    && expectedRevision == SessionPairChanges.revision());
            ageRuntime = owner;
            displayedAge = guestAdmissionRecovery
                    ? null : owner.localGuestHomeAge();
            boolean explicitGuestRecovery = guestAdmissionRecovery
                    || displayedAge != null && displayedAge.admitted
                    && owner.homeSessionNeedsRecovery(System.currentTimeMillis());
            if (displayedAge != null && !explicitGuestRecovery) {
                if (!displayedAge.admitted) return ViewerAgeConfirmation.State.REQUIRED;
                observeNotice(owner, displayedAge, request);
                owner.currentHomeOwner();
                admittedRuntime = owner;
                retained = true;
                return ViewerAgeConfirmation.State.CONFIRMED;
            }
            displayedAge = owner.age(ageLocale);
            if (!displayedAge.admitted) return ViewerAgeConfirmation.State.REQUIRED;
            if (owner.canResumeRetiredLogin(ageLocale)) {
                resumeRetiredLogin = true;
                return ViewerAgeConfirmation.State.UNAVAILABLE;
            }
            if (explicitGuestRecovery) {
                if (!owner.isUser()) owner.reconcileInterruptedPlayback();
                owner.recoverAdmissionExplicit(ageLocale);
            } else {
                if (owner.isUser() || owner.localGuestHomeAge() == null) {
                    owner.admit(ageLocale);
                }
            }
            owner.current();
            if (owner.isUser()) {
                SessionWorkspaceRuntime.rememberCurrentIfMissing(this, () -> visible
                        && !closing && generation == request
                        && SessionPairChanges.revision() == expectedRevision);
            }
            admittedRuntime = owner;
            if (!owner.currentInMemory()) {
                throw new IllegalStateException("Age owner retired");
            }
            retained = true;
            observeNotice(owner, displayedAge, request);
            return ViewerAgeConfirmation.State.CONFIRMED;
        } catch (GuestIdentityRuntime.FencedMemberSession fenced) {
            resumeExpiredSession = true;
            return ViewerAgeConfirmation.State.UNAVAILABLE;
        } catch (CurrentSessionRestoreClient.RestoreException error) {
            if (error.failure == CurrentSessionRestoreClient.Failure.UNAUTHENTICATED) {
                resumeExpiredSession = true;
                refreshExpiredAgeSession(request, expectedRevision);
            }
            return ViewerAgeConfirmation.State.UNAVAILABLE;
        } catch (GuestIdentityClient.Failure error) {
            if (owner != null && owner.isUser()
                    && error.kind == GuestIdentityClient.Kind.REJECTED
                    && error.code == 10101) {
                resumeExpiredSession = true;
                refreshExpiredAgeSession(request, expectedRevision);
            }
            return ViewerAgeConfirmation.State.UNAVAILABLE;
        } catch (Exception ignored) {
            return ViewerAgeConfirmation.State.UNAVAILABLE;
        } finally {
            if (ageRuntime == owner) ageRuntime = null;
            if (!retained && owner != null) {
                if (admittedRuntime == owner) admittedRuntime = null;
                owner.close();
            }
        }
    }

    private void refreshExpiredAgeSession(long request, long expectedRevision) {
        try {
            if (!visible || closing || request != generation
                    || expectedRevision != SessionPairChanges.revision()) return;
            Context appContext = getApplicationContext();
            ViewerSessionOwner.Record stored = new AndroidSessionStore(appContext)
                    .ownerPairStore().read();
            if (stored == null || stored.pair == null || stored.refreshFenced
                    || expectedRevision != SessionPairChanges.revision()) return;
            synchronized (ageRefreshRevisions) {
                if (ageRefreshRevisions.containsKey(expectedRevision)) {
                    ageRefreshRevisions.put(expectedRevision, request);
                    return;
                }
                ageRefreshRevisions.put(expectedRevision, null);
                ageRefreshInProgress = true;
            }
            ViewerSessionOwner.Pair pair = stored.pair;
            Context activityContext = getApplicationContext();
            try {
                new Thread(() -> {
                    boolean refreshed = false;
                    try {
                        if (!visible || closing || request != generation
                                || expectedRevision != SessionPairChanges.revision()) return;
                        refreshed = SessionWorkspaceRuntime.refreshRead(
                                activityContext, pair) != null;
                    } catch (Exception ignored) {
                        refreshed = false;
                    } finally {
                        finishAgeRefresh(expectedRevision, refreshed);
                    }
                }, "viewer-age-session-refresh").start();
            } catch (RuntimeException scheduling) {
                finishAgeRefresh(expectedRevision, false);
            }
        } catch (Exception ignored) {
        }
    }

    private void finishAgeRefresh(long expectedRevision, boolean refreshed) {
        Long queuedRequest;
        synchronized (ageRefreshRevisions) {
            queuedRequest = ageRefreshRevisions.remove(expectedRevision);
        }
        if (queuedRequest != null) {
            refreshExpiredAgeSession(queuedRequest, expectedRevision);
        }
        runOnUiThread(() -> {
            synchronized (ageRefreshRevisions) {
                if (!ageRefreshRevisions.isEmpty()) return;
                ageRefreshInProgress = false;
            }
            boolean restarted = (refreshed
                    || ageSessionRevision != SessionPairChanges.revision())
                    && visible
                    && !closing && !isFinishing() && !isDestroyed() && binding == null;
            if (restarted) {
                startAgeCheck();
            } else if (visible && !closing && binding == null
                    && ageSessionRevision == expectedRevision) {
                resumeExpiredSession = false;
                ageBusy = false;
                renderAge();
            }
        });
    }

    private Typeface[] readAgeFonts() {
        try {
            return new Typeface[]{
                    Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf"),
                    Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf")
            };
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    private boolean currentAgeAction(long request) {
        return visible && !closing && !isFinishing() && !isDestroyed()
                && binding == null && ageGate != null
                && request == generation
                && ageSessionRevision == SessionPairChanges.revision();
    }

    private void renderAge() {
        if (ageGate == null) return;
        ageGate.language(pageWords == null ? getResources() : pageWords);
        ageGate.show(ageState, ageBusy, generation);
        if (displayedAge != null) ageGate.policy(displayedAge.policy);
        if (!ageBusy && resumeRetiredLogin) {
            ageGate.resumeLogin(words(R.string.age_gate_resume_login),
                    words(R.string.native_auth_submit));
        } else if (!ageBusy && resumeExpiredSession) {
            ageGate.resumeLogin(words(R.string.age_gate_session_sign_in),
                    words(R.string.native_auth_submit));
        }
        if (ageBusy || displayedAge == null
                || ageState == ViewerAgeConfirmation.State.UNAVAILABLE) {
            ageGate.exitLabel(words(R.string.first_consent_workspace_exit));
        }
    }

    private void confirmAge(long rendered) {
        writeAge(rendered, true);
    }

    private void declineAge(long rendered) {
        if (!currentAgeAction(rendered)) return;
        if (ageBusy || displayedAge == null
                || ageState == ViewerAgeConfirmation.State.UNAVAILABLE) {
            finish();
            return;
        }
        writeAge(rendered, false);
    }

    private void writeAge(long rendered, boolean admitted) {
        if (!currentAgeAction(rendered) || ageBusy) return;
        if (resumeRetiredLogin || resumeExpiredSession) {
            leave();
            startActivity(new Intent(this, NativeEmailLoginActivity.class));
            return;
        }
        if (displayedAge == null || ageState == ViewerAgeConfirmation.State.UNAVAILABLE) {
            ageBusy = true;
            renderAge();
            readAgeOnWorker(++generation, true);
            return;
        }
        GuestIdentityRuntime.Age expected = displayedAge;
        long expectedRevision = ageSessionRevision;
        cancelAgeRead();
        long request = ++generation;
        ageWriteBusy = true;
        ageBusy = true;
        renderAge();
        try {
            agePending = ageWorker.submit(() -> {
                ViewerAgeConfirmation.State result = ViewerAgeConfirmation.State.UNAVAILABLE;
                boolean denied = false;
                GuestIdentityRuntime owner = null;
                boolean retained = false;
                try {
                    owner = new GuestIdentityRuntime(this,
                            () -> visible && !closing && request == generation
                            && expectedRevision == SessionPairChanges.revision());
                    ageRuntime = owner;
                    GuestIdentityRuntime.Age age = owner.confirmAge(ageLocale, admitted, expected);
                    displayedAge = age;
                    if (admitted && age.admitted) {
                        if (owner.isUser()) owner.admit(ageLocale);
                        result = ViewerAgeConfirmation.State.CONFIRMED;
                    } else if (!admitted && !age.admitted) {
                        // A saved decline closes the activity.
                        denied = true;
                    }
                    owner.current();
                    if (result == ViewerAgeConfirmation.State.CONFIRMED) {
                        admittedRuntime = owner;
                        if (!owner.currentInMemory()) {
                            throw new IllegalStateException("Age owner retired");
                        }
                        retained = true;
                        observeNotice(owner, age, request);
                    }
                } catch (Exception writeFailed) {
                    result = ViewerAgeConfirmation.State.UNAVAILABLE;
                } finally {
                    if (ageRuntime == owner) ageRuntime = null;
                    if (!retained && owner != null) {
                        if (admittedRuntime == owner) admittedRuntime = null;
                        owner.close();
                    }
                }
                ViewerAgeConfirmation.State observed = result;
                boolean exit = denied;
                runOnUiThread(() -> {
                    ageWriteBusy = false;
                    if (!currentAgeAction(request)) return;
                    ageBusy = false;
                    ageState = observed;
                    syncGuestOnEntry = true;
                    if (exit) {
                        syncGuestIfNeeded();
                        finish();
                        return;
                    }
                    if (observed == ViewerAgeConfirmation.State.CONFIRMED) {
                        enterFirstConsentOrHome(request);
                    } else {
                        renderAge();
                    }
                    syncGuestIfNeeded();
                });
            });
        } catch (RuntimeException busy) {
            ageWriteBusy = false;
            ageBusy = false;
            ageState = ViewerAgeConfirmation.State.UNAVAILABLE;
            renderAge();
        }
    }

    private void syncGuestIfNeeded() {
        if (!syncGuestOnEntry || isHomeUser() || firstConsent != null) return;
        syncGuestOnEntry = false;
        long revision = ageSessionRevision;
        String locale = ageLocale;
        Context appContext = getApplicationContext();
        ageWorker.execute(() -> {
            try {
                if (new AndroidSessionStore(appContext).ownerPairStore().read() != null) return;
                try (GuestIdentityRuntime owner = new GuestIdentityRuntime(appContext,
                        () -> revision == SessionPairChanges.revision())) {
                    if (owner.isUser() || owner.localGuestHomeAge() == null) return;
                    GuestIdentityRuntime.Age remote = owner.ageAndAdmitIfConfirmed(locale);
                    runOnUiThread(() -> {
                        if (visible && !closing && revision == ageSessionRevision
                                && !remote.admitted
                                && currentAdmission()) {
                            startAgeCheck();
                        }
                    });
                }
            } catch (Exception unavailable) {
                if (revision == SessionPairChanges.revision()) {
                    GuestAgeSyncJob.schedule(appContext);
                }
            }
        });
    }

    private void openAgeLanguage(long expectedGeneration) {
        if (!currentAgeAction(expectedGeneration)) return;
        leave();
        startActivity(new Intent(this, InterfaceLanguageActivity.class));
    }

    private void cancelPreferenceRead() {
        if (pending != null) pending.cancel(true);
        pending = null;
        worker.purge();
    }

    private void cancelAgeRead() {
        clearNavigationProgress();
        GuestIdentityRuntime runtime = ageRuntime;
        ageRuntime = null;
        if (runtime != null) runtime.close();
        GuestIdentityRuntime admitted = admittedRuntime;
        admittedRuntime = null;
        if (admitted != null && admitted != runtime) admitted.close();
        cancelNavigationRead();
        if (ageObservation != null) {
            ageObservation.close();
            ageObservation = null;
        }
        if (firstConsent != null) {
            firstConsent.close();
            firstConsent = null;
        }
        if (agePending != null) agePending.cancel(true);
        agePending = null;
        ageWorker.purge();
    }

    private void cancelNavigationRead() {
        navigationSequence += 1L;
        synchronized (navigationLock) {
            if (navigationRuntime != null) navigationRuntime.close();
            navigationRuntime = null;
        }
        if (navigationPending != null) navigationPending.cancel(false);
        navigationPending = null;
        navigationWorker.purge();
        navigationBusy = false;
    }

    private void leave() {
        homeSuspended = false;
        cancelHomeRecheck();
        if (shareEntry != null) {
            shareEntry.close();
            shareEntry = null;
        }
        ViewerHomeFragment home = homeFragment();
        if (home != null) home.pauseRecommendations();
        boolean syncGuest = firstConsent != null;
        visible = false;
        generation += 1L;
        cancelPreferenceRead();
        cancelAgeRead();
        ageBusy = false;
        if (syncGuest) syncGuestIfNeeded();
        if (binding != null) {
            binding.getRoot().setVisibility(View.INVISIBLE);
            binding = null;
        }
    }

    private void suspendHome() {
        if (homeSuspended) return;
        if (binding == null || !currentAdmission()) {
            leave();
            return;
        }
        cancelHomeRecheck();
        if (shareEntry != null) {
            shareEntry.close();
            shareEntry = null;
        }
        ViewerHomeFragment home = homeFragment();
        if (home != null) home.pauseRecommendations();
        cancelPreferenceRead();
        cancelNavigationRead();
        clearNavigationProgress();
        if (ageObservation != null) {
            ageObservation.close();
            ageObservation = null;
        }
        visible = false;
        homeSuspended = true;
    }

    private void openChild(Class<? extends Activity> target) {
        if (binding == null || !visible || closing) return;
        if (navigationBusy) {
            cancelNavigationRead();
            clearNavigationProgress();
        }
        if (!currentAdmission()) {
            startAgeCheck();
            return;
        }
        GuestIdentityRuntime expectedOwner = admittedRuntime;
        long requestGeneration = generation;
        long requestSequence = ++navigationSequence;
        navigationBusy = true;
        showNavigationProgress();
        try {
            navigationPending = navigationWorker.submit(() -> {
                boolean allowed = false;
                try (GuestIdentityRuntime candidate = new GuestIdentityRuntime(this,
                        () -> requestGeneration == generation
                        && requestSequence == navigationSequence && visible
                        && admittedRuntime == expectedOwner && currentAdmission())) {
                    synchronized (navigationLock) {
                        if (requestSequence != navigationSequence) return;
                        navigationRuntime = candidate;
                    }
                    if (candidate.isUser() != expectedOwner.isUser()) {
                        throw new IllegalStateException("Original owner changed");
                    }
                    candidate.admit(ageLocale);
                    candidate.current();
                    allowed = true;
                } catch (Exception denied) {
                    allowed = false;
                } finally {
                    synchronized (navigationLock) {
                        if (requestSequence == navigationSequence) navigationRuntime = null;
                    }
                }
                boolean confirmed = allowed;
                runOnUiThread(() -> {
                    if (requestGeneration != generation
                            || requestSequence != navigationSequence || !visible
                            || admittedRuntime != expectedOwner) return;
                    navigationBusy = false;
                    clearNavigationProgress();
                    if (confirmed && currentAdmission()) {
                        Intent intent = new Intent(this, target);
                        suspendHome();
                        startActivity(intent);
                    } else {
                        startAgeCheck();
                    }
                });
            });
        } catch (RuntimeException busy) {
            navigationBusy = false;
            clearNavigationProgress();
            startAgeCheck();
        }
    }

    private void showNavigationProgress() {
        if (binding == null || navigationProgress != null) return;
        View shell = NavigationLoadingShell.create(this,
                words(R.string.account_balance_entry), -1);
        binding.viewerTabFragmentContainer.addView(shell,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        navigationProgress = shell;
    }

    private void clearNavigationProgress() {
        if (navigationProgress != null && navigationProgress.getParent() instanceof ViewGroup) {
            ((ViewGroup) navigationProgress.getParent()).removeView(navigationProgress);
        }
        navigationProgress = null;
    }

    @Override protected void onStop() {
        suspendHome();
        super.onStop();
    }

    private void resumeAttribution() {
        if (binding == null || !currentAdmission()) return;
        Intent intent = getIntent();
        String raw = intent != null && intent.getData() != null
                ? intent.getData().toString() : null;
        if (ViewerShareLink.parse(raw) != null) {
            if (!Objects.equals(raw, handledShare)) {
                handledShare = raw;
                if (shareEntry != null) shareEntry.close();
                shareEntry = ViewerShareEntry.open(this, getIntent(),
                        this::currentAdmission, admittedRuntime.isUser());
            }
            return;
        }
        AttributionEntry.onAgeAdmitted(this, intent);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handledShare = null;
        setIntent(intent);
        consumeTabIntent();
        if (!visible || closing) return;
        startAgeCheck();
    }

    @Override protected void onPause() {
        AttributionEntry.onPause(this);
        suspendHome();
        super.onPause();
    }

    @Override protected void onDestroy() {
        leave();
        if (sessionObserver != null) {
            try {
                sessionObserver.close();
            } catch (Exception ignored) {
            }
        }
        worker.shutdownNow();
        navigationWorker.shutdownNow();
        noticeWorker.shutdown();
        super.onDestroy();
    }

    @Override public void finish() {
        closing = true;
        leave();
        super.finish();
    }

    @Override public void finishAfterTransition() {
        closing = true;
        leave();
        super.finishAfterTransition();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        ViewerHomeFragment home = homeFragment();
        if (home != null) home.forwardActivityResult(request, result, data);
    }

    /** Switches page resources to the chosen language and re-renders the visible screen. */
    private void applyLanguage(PageUiLanguage.Choice choice) {
        if (choice != null && choice.readable
                || pageLanguageRevision != ageSessionRevision) {
            LocaleList previous = homeWords().getConfiguration().getLocales();
            pageWords = PageUiLanguage.resources(this, choice);
            if (choice != null && choice.readable) {
                pageLanguageRevision = ageSessionRevision;
            }
            if (ageGate != null) {
                renderAge();
                return;
            }
            if (binding != null && !previous.equals(
                    pageWords.getConfiguration().getLocales())) {
                LiveCatalogFragment current = (LiveCatalogFragment) getSupportFragmentManager()
                        .findFragmentByTag("viewer-tab-1");
                if (current != null) restoredCatalog = current.capturePresentation();
                clearViewerTabs();
                showWantedTab();
            }
            applyHomeLanguage();
        } else if (ageGate != null) {
            renderAge();
        }
    }

    private void applyHomeLanguage() {
        if (binding == null) return;
        ViewerTabBar.bind(tabBar(), homeWords(), selectedViewerTab,
                this::selectViewerTab);
        ViewerHomeFragment home = homeFragment();
        if (home != null) home.applyLanguage();
    }

    private String words(int resource, Object... arguments) {
        return (pageWords == null ? getResources() : pageWords).getString(resource, arguments);
    }
}
