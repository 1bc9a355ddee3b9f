/*
 * Runs the account page: once a shared admission gate allows it, a verified account snapshot is
 * read on a one-thread worker and drawn as a guest, member or status view. For a ready member, a
 * follow-up task then reads the profile name and the VIP record. Each background result carries a
 * request number that is checked against `generation` on the UI thread, so results from an older
 * load, a paused page or a changed session are dropped. `clear()` resets every card to a disabled,
 * unknown state before each admission, and `render()` enables only the cards that fit the snapshot
 * status. A separate daemon thread checks an update manifest, then downloads, verifies and hands
 * the archive to the platform installer, holding it across a trip to the install-permission
 * settings.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.data.OwnerVIPClient;
import com.drabedex.viewer.data.VerifiedMeRead;
import com.drabedex.viewer.data.VerifiedMeVIPRead;
import com.drabedex.viewer.data.VerifiedOwnerProfileRead;
import com.drabedex.viewer.data.VerifiedWalletRead;
import com.drabedex.viewer.databinding.ActivityLiveMeBinding;
import com.drabedex.viewer.preferences.BrowseMarketPreference;
import com.drabedex.viewer.preferences.UiLanguageDraft;
import com.drabedex.viewer.preferences.ViewerCenterLink;
import com.drabedex.viewer.publicregistration.PublicAccountRegistrationActivity;
import com.drabedex.viewer.rewardwalletworkspace.LiveRewardWalletWorkspaceActivity;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerMeRuntime;
import com.drabedex.viewer.security.ViewerMeVIPRuntime;
import com.drabedex.viewer.security.ViewerProfileRuntime;
import com.drabedex.viewer.supporttickets.SupportTicketActivity;
import com.drabedex.viewer.update.AppUpdateClient;
import com.drabedex.viewer.update.AppUpdateInstaller;
import com.drabedex.viewer.update.AppUpdateManifest;
import com.drabedex.viewer.update.AppUpdateStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Verified native Me destination. Guest and member views are shown only after
 * the shared admission gate allows the page.
 */
public final class LiveMeFragment extends Fragment {

    /**
     * Host activities that implement this receive the footer tab ids 0 to 3 from `select`; any
     * other host ignores footer taps.
     */
    public interface Navigation {
        void selectTab(int tabId);
    }

    /**
     * One thread with a queue of capacity one, so at most one read runs and one waits. With the
     * default rejection policy, a third submit throws RejectedExecutionException, which `load`
     * catches to show the unavailable status.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1));

    private ActivityLiveMeBinding binding;
    private PageAdmissionGate admission;
    /**
     * Created lazily on the worker thread and reused across loads and view rebuilds. It is
     * volatile because the worker writes it while `cancelRead` reads it on the UI thread.
     */
    private volatile VerifiedMeRead reader;
    /**
     * Handle of the latest task submitted to `worker`. It is cancelled with interruption by
     * `cancelRead`.
     */
    private Future<?> pending;
    /**
     * Request counter that is touched only on the UI thread. `load` takes `++generation` as its
     * request id, and pause or a session change bump it again. Example: a load takes id 5, the
     * page pauses and the counter becomes 6, so `valid(5)` fails and the late result is dropped.
     */
    private long generation;
    private boolean visible;
    /**
     * Set when the VIP read failed, so that tapping the VIP card reruns admission instead of
     * opening the store. `clear` resets it.
     */
    private boolean vipRetry;
    /**
     * Subscription to session-pair changes. It is closed in `onDestroyView`.
     */
    private AutoCloseable sessionObservation;

    /**
     * Resources that every `word` lookup reads. They are either the host's localized resources or
     * a configuration context built for the snapshot's interface language.
     */
    private Resources pageWords;
    /**
     * Language tags of the system locale list, in order, handed to the account reader when it is
     * first created.
     */
    private List<String> systemTags = new ArrayList<>();

    // Version check / update state
    private boolean updateBusy;
    /**
     * The single dialog owned by the update flow. Every new dialog first dismisses the previous
     * one through `dismissUpdateDialog`.
     */
    private AlertDialog updateDialog;
    /**
     * Archive that was verified but is waiting for install permission. It is rechecked in
     * `onResume` and cleared whenever that path ends.
     */
    private File pendingInstallApk;
    private long pendingInstallVersionCode;
    /**
     * Cancel flag of the running download. It is shared with the download task and set by the
     * dialog's cancel button or by `onDestroyView`.
     */
    private AtomicBoolean activeDownloadCancelled;
    /**
     * Single daemon thread for manifest checks and downloads, kept apart from `worker` so that an
     * update never blocks or cancels the account read.
     */
    private final ExecutorService updateWorker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "viewer-app-update");
        thread.setDaemon(true);
        return thread;
    });

    public static LiveMeFragment newInstance() {
        return new LiveMeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        // Inside MainActivity the tab's own inflater is used, so the page inflates with that
        // activity's tab setup. Otherwise the plain inflater is used.
        binding = ActivityLiveMeBinding.inflate(
                getActivity() instanceof MainActivity
                        ? ((MainActivity) requireActivity()).tabInflater(inflater) : inflater,
                parent, false);
        // When the page stands alone outside MainActivity, it shows its own footer tab bar.
        boolean standalone = !(requireActivity() instanceof MainActivity);
        binding.meFooter.setVisibility(standalone ? View.VISIBLE : View.GONE);
        if (standalone) {
            // The first child of the root is assumed to be the scrolling content. It gets a 68dp
            // bottom margin so the footer does not cover its last card.
            View scroll = binding.getRoot().getChildAt(0);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) scroll.getLayoutParams();
            lp.bottomMargin = ViewerUi.dp(scroll, 68);
            scroll.setLayoutParams(lp);
        }
        ViewerUi.prepareTabPage(requireActivity(), binding.getRoot());
        stylePage();
        pageWords = hostWords();
        bindLabels();
        bindActions();
        ViewerUi.status(binding.meStatus, false);
        // The list is rebuilt on every view creation, because the reader created later reads these
        // tags.
        systemTags.clear();
        LocaleList tags = getResources().getConfiguration().getLocales();
        for (int index = 0; index < tags.size(); index++) {
            systemTags.add(tags.get(index).toLanguageTag());
        }
        // The callback may arrive off the main thread, so it is posted to the UI thread. There it
        // bumps `generation` to drop any read in flight and restarts admission, but only while the
        // page is visible.
        sessionObservation = SessionPairChanges.observe(() -> requireActivity().runOnUiThread(
                () -> {
                    if (visible) {
                        generation++;
                        beginAdmission();
                    }
                }));
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // `visible` is set before `beginAdmission`, which returns early while it is false. Labels
        // are rebound first so that a language changed elsewhere shows up at once.
        visible = true;
        pageWords = hostWords();
        bindLabels();
        beginAdmission();
        resumePendingInstallIfAllowed();
    }

    @Override
    public void onPause() {
        // The order matters. Clearing `visible` and bumping `generation` first makes every UI
        // callback that is already posted bail out. The read is then cancelled and the gate
        // stopped before `clear` wipes the shown data.
        visible = false;
        generation++;
        cancelRead();
        if (admission != null) admission.stop();
        clear();
        super.onPause();
    }

    /**
     * The regular face is applied to the whole tree and the footer is overridden with the bold
     * face. Headings and some labels get explicit faces afterwards, so the later calls win.
     */
    private void stylePage() {
        Typeface body = Typeface.createFromAsset(requireContext().getAssets(), "fonts/Manrope-Regular.ttf");
        Typeface medium = Typeface.createFromAsset(requireContext().getAssets(), "fonts/Manrope-Bold.ttf");
        Typeface extraBold = Typeface.createFromAsset(requireContext().getAssets(), "fonts/Manrope-ExtraBold.ttf");
        styleTree(binding.getRoot(), body);
        styleTree(binding.meFooter, medium);
        for (TextView heading : new TextView[] {binding.meHeading, binding.meGuestTitle,
                binding.meProfileName, binding.meCoinsValue, binding.mePointsValue}) {
            heading.setTypeface(extraBold);
        }
        for (TextView text : new TextView[] {binding.meSignInDisabled, binding.meVipTitle,
                binding.meCoinsAction, binding.mePointsAction, binding.meGuestLanguageTitle,
                binding.meMemberLanguageTitle, binding.meUnknownLanguageTitle,
                binding.meCreatorDisabledTitle, binding.mePromoterDisabledTitle,
                binding.meHelpDisabledTitle, binding.meMemberHelpTitle,
                binding.meAppVersionTitle, binding.meTabSelected}) {
            text.setTypeface(medium);
        }
        // Marks the Me tab as the selected one in the standalone footer.
        binding.meTabSelected.setSelected(true);
        rounded(binding.meAvatarUnavailable, 0xFFEDE7F2, 32);
        rounded(binding.meVipDisabled, 0xFF24152C, 20);
        rounded(binding.meBalances, Color.WHITE, 14);
        rounded(binding.meSignInDisabled, ViewerUi.ACTION, 14);
        // The background tint is removed so that it does not recolor the white rounded shape set
        // just before.
        for (View action : new View[] {binding.meCreateAccount, binding.meImportGuest}) {
            rounded(action, Color.WHITE, 12);
            action.setBackgroundTintList(null);
        }
        for (View card : new View[] {binding.meGuestLanguage,
                binding.meMemberLanguage, binding.meUnknownLanguage,
                binding.meCreatorDisabled, binding.mePromoterDisabled,
                binding.meHelpDisabled, binding.meMemberHelp, binding.meAppVersion}) {
            rounded(card, Color.WHITE, 12);
        }
        rounded(binding.meCentersToggle, Color.WHITE, 12);
        binding.meCentersToggle.setBackgroundTintList(null);
        binding.meSignInDisabled.setBackgroundTintList(null);
        binding.meVipDisabled.setBackgroundTintList(null);
        binding.meBalances.setBackgroundTintList(null);
    }

    /**
     * Turning off view state saving on every descendant stops the platform from restoring old text
     * or enabled flags over what `clear` and `render` set.
     */
    private void styleTree(View root, Typeface typeface) {
        root.setSaveEnabled(false);
        if (root instanceof TextView) ((TextView) root).setTypeface(typeface);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                styleTree(group.getChildAt(index), typeface);
            }
        }
    }

    /**
     * Builds a new solid rounded shape for each view. The corner radius is converted from dp
     * through `ViewerUi.dp`.
     */
    private void rounded(View view, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(ViewerUi.dp(view, radiusDp));
        view.setBackground(drawable);
    }

    /**
     * Inside MainActivity the page uses that activity's home resources, so labels follow the
     * app-wide language. Standalone, it uses the fragment's own resources.
     */
    private Resources hostWords() {
        return getActivity() instanceof MainActivity
                ? ((MainActivity) requireActivity()).homeWords() : getResources();
    }

    private void bindActions() {
        binding.meSettings.setOnClickListener(view -> {
            if (pageActive()) {
                startActivity(new Intent(requireContext(), LiveSettingsActivity.class));
            }
        });
        binding.meSignInDisabled.setOnClickListener(view -> {
            if (pageActive()) {
                startActivity(new Intent(requireContext(), NativeEmailLoginActivity.class));
            }
        });
        binding.meCreateAccount.setOnClickListener(view -> {
            if (pageActive()) {
                startActivity(new Intent(requireContext(), PublicAccountRegistrationActivity.class));
            }
        });
        // Needs a pending member import reported by the gate, in addition to the usual active-page
        // check.
        binding.meImportGuest.setOnClickListener(view -> {
            if (pageActive() && admission.hasPendingMemberImport()) {
                startActivity(new Intent(requireContext(), GuestIdentityMergeActivity.class)
                        .putExtra("com.drabedex.viewer.MERGE_FROM_ME", true));
            }
        });
        binding.meGuestLanguage.setOnClickListener(view -> openLanguage());
        binding.meMemberLanguage.setOnClickListener(view -> openLanguage());
        binding.meUnknownLanguage.setOnClickListener(view -> openLanguage());
        binding.meHelpDisabled.setOnClickListener(view -> openSupport());
        binding.meMemberHelp.setOnClickListener(view -> openSupport());
        binding.meAppVersion.setOnClickListener(view -> checkForUpdates());
        binding.meAppVersion.setFocusable(true);
        binding.meAppVersion.setEnabled(true);
        binding.meAppVersion.setClickable(true);
        binding.meCoinsWallet.setOnClickListener(view -> openWallet("WALLET"));
        binding.mePointsWallet.setOnClickListener(view -> openWallet("POINTS"));
        // After a VIP read error, a tap reruns admission, and `clear` then resets `vipRetry`.
        // Otherwise the tap opens the store on its VIP section.
        binding.meVipDisabled.setOnClickListener(view -> {
            if (!pageActive()) return;
            if (vipRetry) beginAdmission();
            else LiveStoreActivity.open(requireActivity(), "VIP");
        });
        // Toggles the group by its current visibility. For example, when the group is GONE,
        // `expand` is true, so the group is shown and the toggle's text and description switch to
        // the expanded label.
        binding.meCentersToggle.setOnClickListener(view -> {
            if (!pageActive()) return;
            boolean expand = binding.meCentersGroup.getVisibility() != View.VISIBLE;
            binding.meCentersGroup.setVisibility(expand ? View.VISIBLE : View.GONE);
            binding.meCentersToggle.setText(word(expand
                    ? R.string.me_centers_expanded : R.string.me_centers_collapsed));
            binding.meCentersToggle.setContentDescription(word(expand
                    ? R.string.me_centers_expanded : R.string.me_centers_collapsed));
        });
        binding.meCreatorDisabled.setOnClickListener(view -> openCenter(""));
        binding.mePromoterDisabled.setOnClickListener(view -> openCenter(""));
        // The footer taps pass ids 0 Home, 1 Discover, 2 Rewards and 3 Library to the host through
        // `select`, without any active-page check.
        binding.meHomeTab.setOnClickListener(view -> select(0));
        binding.meDiscoverTab.setOnClickListener(view -> select(1));
        binding.meRewardsDisabled.setEnabled(true);
        binding.meRewardsDisabled.setClickable(true);
        binding.meRewardsDisabled.setOnClickListener(view -> select(2));
        binding.meLibraryTab.setOnClickListener(view -> select(3));
        binding.meRetry.setOnClickListener(view -> beginAdmission());
        binding.meSignInDisabled.setFocusable(true);
        binding.meGuestLanguage.setFocusable(true);
        binding.meMemberLanguage.setFocusable(true);
        binding.meUnknownLanguage.setFocusable(true);
        binding.meHelpDisabled.setFocusable(true);
        binding.meMemberHelp.setFocusable(true);
        binding.meCoinsWallet.setFocusable(true);
        binding.mePointsWallet.setFocusable(true);
        binding.meVipDisabled.setFocusable(true);
        binding.meCentersToggle.setFocusable(true);
        binding.meCreatorDisabled.setFocusable(true);
        binding.mePromoterDisabled.setFocusable(true);
    }

    /**
     * Every action on the page needs all of these: the page is resumed, the fragment is attached,
     * the view exists, and the gate has admitted it.
     */
    private boolean pageActive() {
        return visible && isAdded() && binding != null && admission != null && admission.ready();
    }

    private void openLanguage() {
        if (pageActive()) startActivity(new Intent(requireContext(), InterfaceLanguageActivity.class));
    }

    private void openSupport() {
        if (pageActive()) SupportTicketActivity.open(requireActivity());
    }

    private void openWallet(String tab) {
        if (pageActive()) LiveRewardWalletWorkspaceActivity.open(requireActivity(), tab);
    }

    /**
     * The link must pass `ViewerCenterLink.valid`. It is opened as a browsable VIEW intent, and a
     * missing handler is ignored.
     */
    private void openCenter(String link) {
        if (!pageActive() || !ViewerCenterLink.valid(link)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No handler for the link; stay on the page.
        }
    }

    /**
     * Creates the gate lazily. Before starting it, the method cancels any read in flight and
     * resets the cards to the verifying state. The gate callback checks visibility again, because
     * the page may have paused while the gate was working.
     */
    private void beginAdmission() {
        if (!visible || binding == null) return;
        if (admission == null) admission = new PageAdmissionGate(requireActivity());
        cancelRead();
        clear();
        // When the gate allows the page, the callback loads the snapshot in the language the gate
        // returns. When it refuses, the callback shows the unverified status with a retry button.
        admission.start(true, (allowed, language) -> {
            if (!visible || !isAdded() || binding == null) return;
            if (allowed) load(language);
            else {
                binding.meStatus.setText(word(R.string.me_session_unverified));
                binding.meRetry.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Runs on the UI thread. It takes a new request id and captures the application context and
     * the host, so the worker never touches the fragment's own context. It cancels the previous
     * read before queuing a new one.
     */
    private void load(String requestedLanguage) {
        if (!visible || binding == null || admission == null || !admission.ready()) return;
        long request = ++generation;
        Activity host = getActivity();
        if (host == null) return;
        Context appContext = host.getApplicationContext();
        cancelRead();
        binding.meStatus.setText(word(R.string.me_verifying));
        try {
            // The snapshot is read on the worker. Each result returns to the UI thread through
            // `host.runOnUiThread` and is applied only if `valid(request)` still holds there.
            pending = worker.submit(() -> {
                VerifiedMeRead current = reader;
                if (current == null) {
                    try {
                        // If the reader cannot be created, the storage-unavailable status is shown
                        // and nothing is cached, so the next load tries to create it again.
                        current = ViewerMeRuntime.create(appContext, systemTags);
                    } catch (IOException | RuntimeException ignored) {
                        host.runOnUiThread(() -> {
                            if (valid(request)) {
                                binding.meStatus.setText(word(R.string.me_storage_unavailable));
                                binding.meRetry.setVisibility(View.VISIBLE);
                            }
                        });
                        return;
                    }
                    reader = current;
                }
                // The query takes the cycle number from `activate()`. The same reader later
                // decides through `presentIfCurrent` whether that snapshot may still be drawn.
                long cycle = current.activate();
                VerifiedMeRead.Snapshot result = current.query(cycle, requestedLanguage);
                String market;
                // A missing or unreadable browse-market preference counts as null, which `render`
                // treats as no market.
                try {
                    market = new BrowseMarketPreference(appContext).read();
                } catch (IOException | RuntimeException ignored) {
                    market = null;
                }
                String catalogMarket = market;
                VerifiedMeRead delivery = current;
                // `render` runs only through the reader's `presentIfCurrent`. Its boolean result
                // also decides whether the member details are read.
                host.runOnUiThread(() -> {
                    if (!valid(request) || result == null) return;
                    boolean currentOwner = delivery.presentIfCurrent(
                            result, () -> render(result, catalogMarket));
                    // The follow-up profile and VIP read runs only for a non-guest gate, a READY
                    // status and a present balance. `loadMemberDetails` relies on that balance to
                    // compare user ids.
                    if (currentOwner && !admission.guestOnly()
                            && result.status == VerifiedWalletRead.Status.READY
                            && result.balance != null) {
                        pending = worker.submit(() -> loadMemberDetails(
                                host, request, delivery, result));
                    }
                });
            });
        } catch (RuntimeException ignored) {
            // Reached when `worker` rejects the task because its one running slot and one queue
            // slot are taken, or because it was shut down.
            binding.meStatus.setText(word(R.string.me_unavailable));
            binding.meRetry.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The page language is applied before `clear` runs, so the reset labels and everything drawn
     * after them use the snapshot's language.
     */
    private void render(VerifiedMeRead.Snapshot result, String catalogMarket) {
        applyPageLanguage(result.interfaceLanguage);
        clear();
        // A READY member snapshot under a guest-only gate is not shown. The page shows the
        // unverified status instead.
        if (admission.guestOnly()
                && result.status == VerifiedWalletRead.Status.READY) {
            binding.meStatus.setText(word(R.string.me_session_unverified));
            binding.meRetry.setVisibility(View.VISIBLE);
            return;
        }
        if (result.status == VerifiedWalletRead.Status.SIGNED_OUT
                || result.status == VerifiedWalletRead.Status.READY) {
            binding.meSettings.setVisibility(View.VISIBLE);
            binding.meSettings.setEnabled(true);
            binding.meSettings.setClickable(true);
        }
        // Only the four listed market codes map to a label. Any other value, including null,
        // leaves `marketValue` at 0.
        int marketValue = 0;
        if ("US".equals(catalogMarket)) marketValue = R.string.browse_market_us;
        else if ("CN".equals(catalogMarket)) marketValue = R.string.browse_market_cn;
        else if ("ES".equals(catalogMarket)) marketValue = R.string.browse_market_es;
        else if ("BR".equals(catalogMarket)) marketValue = R.string.browse_market_br;
        String languageSummary;
        // Three cases: no market, market without a language, and both. For example, market "ES"
        // with a null language yields the catalog-only text filled with the ES market label.
        // Market null with language "es" yields the language text filled with the Spanish name.
        if (marketValue == 0) {
            languageSummary = result.interfaceLanguage == null
                    ? word(R.string.me_language_unknown)
                    : word(R.string.me_language_preference, languageName(result.interfaceLanguage));
        } else if (result.interfaceLanguage == null) {
            languageSummary = word(R.string.me_catalog_preference_only, word(marketValue));
        } else {
            languageSummary = word(R.string.me_language_catalog_preference,
                    languageName(result.interfaceLanguage), word(marketValue));
        }
        binding.meGuestLanguageSubtitle.setText(languageSummary);
        binding.meMemberLanguageSubtitle.setText(languageSummary);
        binding.meUnknownLanguageSubtitle.setText(languageSummary);
        // Signed-out shows the guest block and enables only the guest cards, with support reported
        // as open.
        if (result.status == VerifiedWalletRead.Status.SIGNED_OUT) {
            binding.meUnknown.setVisibility(View.GONE);
            binding.meGuest.setVisibility(View.VISIBLE);
            binding.meStatus.setVisibility(View.GONE);
            binding.meSignInDisabled.setEnabled(true);
            binding.meSignInDisabled.setClickable(true);
            binding.meCreateAccount.setEnabled(true);
            binding.meCreateAccount.setClickable(true);
            binding.meGuestLanguage.setEnabled(true);
            binding.meGuestLanguage.setClickable(true);
            binding.meHelpDisabled.setEnabled(true);
            binding.meHelpDisabled.setClickable(true);
            binding.meHelpDisabledSubtitle.setText(word(R.string.me_support_open));
            return;
        }
        // READY shows the member block. Import is offered only when the gate has a pending member
        // import. The profile name and VIP line keep their placeholders until `loadMemberDetails`
        // delivers.
        if (result.status == VerifiedWalletRead.Status.READY) {
            binding.meUnknown.setVisibility(View.GONE);
            binding.meMember.setVisibility(View.VISIBLE);
            binding.meStatus.setVisibility(View.GONE);
            binding.meImportGuest.setVisibility(admission.hasPendingMemberImport()
                    ? View.VISIBLE : View.GONE);
            binding.meMemberLanguage.setEnabled(true);
            binding.meMemberLanguage.setClickable(true);
            binding.meMemberHelp.setEnabled(true);
            binding.meMemberHelp.setClickable(true);
            binding.meMemberHelpSubtitle.setText(word(R.string.me_support_open));
            binding.meVipDisabled.setEnabled(true);
            binding.meVipDisabled.setClickable(true);
            binding.meCoinsWallet.setEnabled(true);
            binding.meCoinsWallet.setClickable(true);
            binding.mePointsWallet.setEnabled(true);
            binding.mePointsWallet.setClickable(true);
            binding.meCentersToggle.setEnabled(true);
            binding.meCentersToggle.setClickable(true);
            bindCenter(binding.meCreatorDisabled, binding.meCreatorDisabledSubtitle, "");
            bindCenter(binding.mePromoterDisabled, binding.mePromoterDisabledSubtitle, "");
            if (result.balance != null) {
                binding.meIdentity.setText(word(R.string.me_identity,
                        result.balance.publicUserID));
                binding.meCoinsValue.setText(word(R.string.me_coins,
                        result.balance.availableCoins.toString()));
                binding.mePointsValue.setText(word(R.string.me_points,
                        result.balance.points.toString()));
            }
            return;
        }
        // Any other status keeps the unknown block and shows a status with retry.
        // STORAGE_UNAVAILABLE gets its own text, and every other status gets the generic one.
        binding.meStatus.setText(word(
                result.status == VerifiedWalletRead.Status.STORAGE_UNAVAILABLE
                        ? R.string.me_storage_unavailable : R.string.me_unavailable));
        binding.meRetry.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the worker after a READY member render. It reads the profile and then the VIP
     * record, and each result is drawn only if the request id is still current and both the
     * account snapshot and the record's own reader report as current.
     */
    private void loadMemberDetails(
            Activity host, long request, VerifiedMeRead owner, VerifiedMeRead.Snapshot identity) {
        Context appContext = host.getApplicationContext();
        try {
            VerifiedOwnerProfileRead profile = ViewerProfileRuntime.create(appContext);
            VerifiedOwnerProfileRead.Snapshot result = profile.query(profile.activate());
            host.runOnUiThread(() -> {
                if (!valid(request)) return;
                // The name is shown only when the profile's public user id equals the snapshot
                // balance's id, so a profile from another account never fills the card. An empty
                // or null name shows the not-recorded text.
                owner.presentIfCurrent(identity, () -> profile.presentIfCurrent(result, () -> {
                    if (result.status == VerifiedOwnerProfileRead.Status.READY
                            && result.profile != null
                            && identity.balance.publicUserID.equals(result.profile.publicUserID)) {
                        String name = result.profile.displayName;
                        binding.meProfileName.setText(name != null && !name.isEmpty()
                                ? name : word(R.string.profile_name_not_recorded));
                        binding.meAvatarUnavailable.setContentDescription(
                                binding.meProfileName.getText());
                    }
                }));
            });
        } catch (RuntimeException ignored) {
            // The profile name keeps its placeholder.
        }
        // `cancelRead` cancels with interruption, so the flag is checked here to skip the VIP read
        // once the load has been abandoned.
        if (Thread.currentThread().isInterrupted()) return;
        try {
            VerifiedMeVIPRead vip = ViewerMeVIPRuntime.create(appContext);
            VerifiedMeVIPRead.Snapshot result = vip.query(vip.activate());
            host.runOnUiThread(() -> {
                if (!valid(request)) return;
                owner.presentIfCurrent(identity, () -> {
                    // When the VIP reader reports that its snapshot is not current, the error
                    // state is shown, so the card does not stay on its loading text.
                    if (!vip.presentIfCurrent(result, () -> renderVip(identity, result))) {
                        showVipReadError();
                    }
                });
            });
        } catch (IOException | RuntimeException ignored) {
            // A failed VIP read shows the error state only while the account snapshot is still
            // current.
            host.runOnUiThread(() -> {
                if (valid(request)) owner.presentIfCurrent(identity, this::showVipReadError);
            });
        }
    }

    /**
     * The error text doubles as the card's accessibility description, and the retry flag makes the
     * next tap reload instead of opening the store.
     */
    private void showVipReadError() {
        vipRetry = true;
        binding.meVipSubtitle.setText(word(R.string.me_vip_read_error));
        binding.meVipDisabled.setContentDescription(binding.meVipSubtitle.getText());
    }

    /**
     * The record must exist, belong to the same public user id as the account snapshot, and have
     * status RECORD or NO_CURRENT_PERIOD. Anything else shows the read error.
     */
    private void renderVip(
            VerifiedMeRead.Snapshot identity, VerifiedMeVIPRead.Snapshot result) {
        OwnerVIPClient.Record record = result.record;
        if (record == null || !identity.balance.publicUserID.equals(result.publicUserID)
                || (result.status != VerifiedMeVIPRead.Status.RECORD
                && result.status != VerifiedMeVIPRead.Status.NO_CURRENT_PERIOD)) {
            showVipReadError();
            return;
        }
        String storedRecord;
        String storedRecordDescription;
        // For a period, the visible line keeps the first ten characters of its start and end
        // strings, while the accessibility text keeps them whole. This expects both strings to
        // have at least ten characters.
        if (record.currentPeriod == null) {
            storedRecord = word(R.string.me_vip_no_current_period);
            storedRecordDescription = storedRecord;
        } else {
            OwnerVIPClient.Period period = record.currentPeriod;
            storedRecord = word(R.string.me_vip_stored_record, period.store,
                    period.recordedStatus, period.periodStart.substring(0, 10),
                    period.periodEnd.substring(0, 10));
            storedRecordDescription = word(R.string.me_vip_stored_record_a11y,
                    period.store, period.recordedStatus, period.periodStart, period.periodEnd);
        }
        String subtitle;
        String description;
        // The visible subtitle joins a current-subscription line and the stored-record line with a
        // newline. The spoken description joins them with ". ". Unknown and absent subscriptions
        // get their own fixed first line.
        if (!record.currentSubscriptionKnown) {
            subtitle = word(R.string.me_vip_current_unknown) + "\n" + storedRecord;
            description = word(R.string.me_vip_current_unknown) + ". "
                    + storedRecordDescription;
        } else if (record.currentSubscription == null) {
            subtitle = word(R.string.me_vip_no_current_subscription) + "\n" + storedRecord;
            description = word(R.string.me_vip_no_current_subscription) + ". "
                    + storedRecordDescription;
        } else {
            OwnerVIPClient.Subscription current = record.currentSubscription;
            // Recorded subscription details appear only in `description`.
            String provider = providerStateName(current.providerState);
            String renewing = current.autoRenew == null
                    ? word(R.string.me_vip_renew_unknown)
                    : word(current.autoRenew ? R.string.me_vip_renew_on : R.string.me_vip_renew_off);
            String grantState = word(current.entitled
                    ? R.string.me_vip_entitled : R.string.me_vip_not_entitled);
            String validity = current.currentEntitlementExpiresAt == null
                    ? word(R.string.me_vip_horizon_unknown)
                    : word(R.string.me_vip_horizon, current.currentEntitlementExpiresAt);
            // Visible line: provider state, renewal, grant state and validity.
            String businessLine = word(R.string.me_vip_current_facts, provider, renewing, grantState, validity);

            subtitle = businessLine + "\n" + storedRecord;
            // The spoken description adds the subscription id, store, recorded status, raw
            // provider state, observation time and the record's as-of time. Null provider and
            // observation values are replaced with their unknown texts.
            description = businessLine + ". " + storedRecordDescription + ". "
                    + word(R.string.me_vip_current_detail,
                    current.subscriptionID, current.store,
                    current.recordedStatus,
                    current.providerState == null
                            ? word(R.string.me_vip_provider_unknown) : current.providerState,
                    current.observedAt == null
                            ? word(R.string.me_vip_observation_unknown) : current.observedAt,
                    record.asOf);
        }
        binding.meVipSubtitle.setText(subtitle);
        binding.meVipDisabled.setEnabled(true);
        binding.meVipDisabled.setClickable(true);
        binding.meVipDisabled.setContentDescription(description);
    }

    /** User-facing name for a provider subscription state; unknown states throw. */
    private String providerStateName(String providerState) {
        // A null state maps to the unknown label. Each recognised state has a short form and a
        // prefixed form where both spellings share one label.
        if (providerState == null) {
            return word(R.string.me_vip_provider_unknown);
        }
        switch (providerState) {
            case "ACTIVE":
            case "SUBSCRIPTION_STATE_ACTIVE":
                return word(R.string.me_vip_provider_active);
            case "SUBSCRIPTION_STATE_PENDING":
                return word(R.string.me_vip_provider_pending);
            case "SUBSCRIPTION_STATE_PENDING_PURCHASE_CANCELED":
                return word(R.string.me_vip_provider_pending_canceled);
            case "SUBSCRIPTION_STATE_PAUSED":
                return word(R.string.me_vip_provider_paused);
            case "IN_GRACE_PERIOD":
            case "SUBSCRIPTION_STATE_IN_GRACE_PERIOD":
                return word(R.string.me_vip_provider_grace);
            case "SUBSCRIPTION_STATE_ON_HOLD":
                return word(R.string.me_vip_provider_hold);
            case "SUBSCRIPTION_STATE_CANCELED":
                return word(R.string.me_vip_provider_canceled);
            case "EXPIRED":
            case "SUBSCRIPTION_STATE_EXPIRED":
                return word(R.string.me_vip_provider_expired);
            case "REVOKED":
                return word(R.string.me_vip_provider_revoked);
            case "BILLING_RETRY":
                return word(R.string.me_vip_provider_retry);
            default:
                throw new IllegalStateException("unvalidated VIP state");
        }
    }

    /**
     * Returns every card to its unknown, disabled, verifying state and collapses the centers
     * group. Each path through `render` then enables only what applies, so no control stays live
     * from an earlier account.
     */
    private void clear() {
        if (binding == null) return;
        binding.meUnknownLanguageSubtitle.setText(word(R.string.me_language_unknown));
        vipRetry = false;
        binding.meSettings.setVisibility(View.GONE);
        binding.meSettings.setEnabled(false);
        binding.meSettings.setClickable(false);
        binding.meImportGuest.setVisibility(View.GONE);
        binding.meGuest.setVisibility(View.GONE);
        binding.meMember.setVisibility(View.GONE);
        binding.meUnknown.setVisibility(View.VISIBLE);
        binding.meStatus.setVisibility(View.VISIBLE);
        binding.meStatus.setText(word(R.string.me_verifying));
        binding.meRetry.setVisibility(View.GONE);
        binding.meIdentity.setText(word(R.string.me_identity_unknown));
        binding.meCoinsValue.setText(word(R.string.me_value_unknown));
        binding.mePointsValue.setText(word(R.string.me_value_unknown));
        for (View disabled : new View[] {binding.meSignInDisabled, binding.meCreateAccount,
                binding.meGuestLanguage, binding.meMemberLanguage,
                binding.meUnknownLanguage, binding.meHelpDisabled, binding.meMemberHelp,
                binding.meCoinsWallet, binding.mePointsWallet, binding.meVipDisabled,
                binding.meCentersToggle, binding.meCreatorDisabled,
                binding.mePromoterDisabled}) {
            disabled.setEnabled(false);
            disabled.setClickable(false);
        }
        binding.meCentersGroup.setVisibility(View.GONE);
        binding.meCentersToggle.setText(word(R.string.me_centers_title));
        binding.meCentersToggle.setContentDescription(word(R.string.me_centers_title));
    }

    /**
     * The card is enabled and clickable only when its link is valid, and its summary reads open or
     * unconfigured to match.
     */
    private void bindCenter(View view, TextView summary, String configuredLink) {
        boolean opens = ViewerCenterLink.valid(configuredLink);
        view.setEnabled(opens);
        view.setClickable(opens);
        summary.setText(word(opens
                ? R.string.me_center_open : R.string.me_center_unconfigured));
    }

    /**
     * Same conditions as `pageActive`, plus the request id must equal the current `generation`, so
     * that only the newest load may draw.
     */
    private boolean valid(long request) {
        return visible && isAdded() && binding != null && request == generation
                && admission != null && admission.ready();
    }

    /**
     * Cancels the current task with interruption, removes cancelled tasks still waiting in the
     * queue so a new one can fit, and stops the cached reader. Calling it with nothing pending is
     * harmless.
     */
    private void cancelRead() {
        if (pending != null) pending.cancel(true);
        pending = null;
        worker.purge();
        if (reader != null) reader.stop();
    }

    /**
     * Does nothing when the host does not implement Navigation.
     */
    private void select(int tabId) {
        if (getActivity() instanceof Navigation) {
            ((Navigation) getActivity()).selectTab(tabId);
        }
    }

    @Override
    public void onDestroyView() {
        visible = false;
        cancelRead();
        if (admission != null) admission.close();
        admission = null;
        if (sessionObservation != null) {
            try {
                sessionObservation.close();
            } catch (Exception ignored) {
            }
        }
        sessionObservation = null;
        // Signals a running download to stop. Its UI callbacks also check this flag before
        // touching the progress views.
        if (activeDownloadCancelled != null) {
            activeDownloadCancelled.set(true);
        }
        dismissUpdateDialog();
        binding = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Both executors are stopped only when the fragment itself is destroyed, because they are
        // final fields shared across view recreations. After this they accept no new tasks.
        worker.shutdownNow();
        updateWorker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Only a standalone page with a supported language builds resources for that language. Inside
     * MainActivity, or for an unsupported language, the host resources are used.
     */
    private void applyPageLanguage(String interfaceLanguage) {
        if (!isAdded()) return;
        if (!(getActivity() instanceof MainActivity) && UiLanguageDraft.supported(interfaceLanguage)) {
            Configuration configuration = new Configuration(getResources().getConfiguration());
            configuration.setLocales(new LocaleList(Locale.forLanguageTag(interfaceLanguage)));
            Context context = requireContext().createConfigurationContext(configuration);
            pageWords = context.getResources();
        } else {
            pageWords = hostWords();
        }
        bindLabels();
    }

    /**
     * Resets every label, placeholder and description from `pageWords`. This includes the profile
     * name and VIP placeholders, so it must run before a render, not after one.
     */
    private void bindLabels() {
        binding.meHeading.setText(word(R.string.me_heading));
        binding.meHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                pageWords.getDimension(R.dimen.me_heading_size));
        binding.meGuestTitle.setText(word(R.string.me_guest_title));
        binding.meGuestNotice.setText(word(R.string.native_auth_entry_notice));
        binding.meCreateAccount.setText(word(R.string.public_registration_title));
        binding.meImportGuest.setText(word(R.string.me_import_guest));
        binding.meSignInDisabled.setText(word(R.string.me_sign_in));
        binding.meGuestLanguageTitle.setText(word(R.string.me_language));
        binding.meGuestLanguageSubtitle.setText(word(R.string.me_language_unknown));
        binding.meHelpDisabledTitle.setText(word(R.string.me_help));
        binding.meMemberHelpTitle.setText(word(R.string.me_help));
        binding.meMemberHelpSubtitle.setText(word(R.string.core_ui_help_description));
        binding.meHelpDisabledSubtitle.setText(word(R.string.core_ui_help_description));
        binding.meProfileName.setText(word(R.string.me_profile_unavailable));
        binding.meIdentity.setText(word(R.string.me_identity_unknown));
        binding.meVipTitle.setText(word(R.string.me_vip_record_title));
        binding.meVipSubtitle.setText(word(R.string.me_vip_loading));
        binding.meCoinsValue.setText(word(R.string.me_value_unknown));
        binding.meCoinsAction.setText(word(R.string.me_wallet));
        binding.mePointsValue.setText(word(R.string.me_value_unknown));
        binding.mePointsAction.setText(word(R.string.me_points_wallet));
        binding.meMemberLanguageTitle.setText(word(R.string.me_language));
        binding.meMemberLanguageSubtitle.setText(word(R.string.me_language_unknown));
        binding.meCreatorDisabledTitle.setText(word(R.string.me_creator));
        binding.meCreatorDisabledSubtitle.setText(word(R.string.me_creator_unavailable));
        binding.mePromoterDisabledTitle.setText(word(R.string.me_promoter));
        binding.mePromoterDisabledSubtitle.setText(word(R.string.me_promoter_unavailable));
        binding.meStatus.setText(word(R.string.me_verifying));
        binding.meRetry.setText(word(R.string.me_retry));
        binding.meUnknownLanguageTitle.setText(word(R.string.me_language));
        binding.meUnknownLanguageSubtitle.setText(word(R.string.me_language_unknown));
        binding.meHomeLabel.setText(word(R.string.home_tab_label));
        binding.meDiscoverLabel.setText(word(R.string.discover_tab_label));
        binding.meRewardsLabel.setText(word(R.string.rewards_tab_label));
        binding.meLibraryLabel.setText(word(R.string.library_tab_label));
        binding.meTabSelected.setText(word(R.string.me_tab_label));
        binding.meSettings.setContentDescription(word(R.string.settings_heading));
        binding.meAvatarUnavailable.setContentDescription(word(R.string.me_profile_unavailable));
        binding.meHomeTab.setContentDescription(word(R.string.home_tab_label));
        binding.meDiscoverTab.setContentDescription(word(R.string.discover_tab_label));
        binding.meRewardsDisabled.setContentDescription(word(R.string.rewards_tab_label));
        binding.meLibraryTab.setContentDescription(word(R.string.library_tab_label));
        binding.meSelectedTab.setContentDescription(word(R.string.me_tab_label));
        binding.meSignInDisabled.setContentDescription(word(R.string.me_sign_in));
        binding.meGuestLanguage.setContentDescription(word(R.string.me_language));
        binding.meMemberLanguage.setContentDescription(word(R.string.me_language));
        binding.meUnknownLanguage.setContentDescription(word(R.string.me_language));
        binding.meHelpDisabled.setContentDescription(word(R.string.me_help));
        binding.meMemberHelp.setContentDescription(word(R.string.me_help));
        binding.meCoinsWallet.setContentDescription(word(R.string.me_wallet));
        binding.mePointsWallet.setContentDescription(word(R.string.me_points_wallet));
        binding.meVipDisabled.setContentDescription(word(R.string.me_vip_record_title));
        binding.meCreatorDisabled.setContentDescription(word(R.string.me_creator));
        binding.mePromoterDisabled.setContentDescription(word(R.string.me_promoter));
        renderVersionCard();
    }

    private Resources words() {
        return pageWords != null ? pageWords : getResources();
    }

    /**
     * Without arguments the string is read as is, so a `%` in it is never treated as a format
     * token.
     */
    private String word(int resource, Object... args) {
        return args.length == 0 ? words().getString(resource) : words().getString(resource, args);
    }

    /**
     * Maps only "zh-CN", "es" and "pt-BR" to their names. Any other tag falls back to the English
     * name.
     */
    private String languageName(String language) {
        return word("zh-CN".equals(language) ? R.string.interface_language_chinese
                : "es".equals(language) ? R.string.interface_language_spanish
                : "pt-BR".equals(language) ? R.string.interface_language_portuguese
                : R.string.interface_language_english);
    }

    // -----------------------------------------------------------------
    // Version / update (app distribution)
    // -----------------------------------------------------------------

    private void renderVersionCard() {
        // While a check or download is running, the subtitle reads checking instead of the version
        // summary.
        if (binding == null || !isAdded()) return;
        binding.meAppVersionTitle.setText(word(R.string.me_app_version));
        binding.meAppVersionSubtitle.setText(updateBusy
                ? word(R.string.me_update_checking)
                : word(R.string.me_app_version_summary, "0.1.163-debug"));
        binding.meAppVersion.setContentDescription(
                word(R.string.me_app_version) + " " + "0.1.163-debug");
    }

    /**
     * Guarded by `updateBusy`, so only one check or download runs at a time. A blank manifest URL
     * fails at once with the check-failed dialog, without going to the network.
     */
    private void checkForUpdates() {
        if (!visible || !isAdded() || binding == null) return;
        if (updateBusy) return;
        String manifestUrl = BuildConfig.APP_UPDATE_MANIFEST_URL;
        if (manifestUrl.trim().isEmpty()) {
            showInfoDialog(word(R.string.me_app_version), word(R.string.me_update_check_failed));
            return;
        }
        Activity host = getActivity();
        if (host == null) return;
        Context appContext = host.getApplicationContext();
        // The package name and the installed version code are captured on the UI thread, so the
        // worker compares the manifest against values fixed at tap time.
        final String myPackage = appContext.getPackageName();
        final long installed = AppUpdateStorage.currentVersionCode(appContext);
        updateBusy = true;
        renderVersionCard();
        updateWorker.execute(() -> {
            try {
                AppUpdateClient client = new AppUpdateClient();
                AppUpdateManifest manifest = client.check(manifestUrl);
                host.runOnUiThread(() -> {
                    // The busy flag is cleared before the visibility check, so the version card
                    // never stays stuck on checking after the page was left.
                    updateBusy = false;
                    renderVersionCard();
                    if (!visible || !isAdded() || binding == null) return;
                    // Only a manifest for this package with a strictly newer
                    // versionCode offers a download.
                    if (!manifest.matchesPackage(myPackage)) {
                        showInfoDialog(word(R.string.me_app_version),
                                word(R.string.me_update_check_failed));
                        return;
                    }
                    if (!manifest.isNewerThan(myPackage, installed)) {
                        showInfoDialog(word(R.string.me_app_version),
                                word(R.string.me_update_latest,
                                        "0.1.163-debug"));
                        return;
                    }
                    showUpdateAvailableDialog(manifest);
                });
            } catch (Exception ignored) {
                host.runOnUiThread(() -> {
                    updateBusy = false;
                    renderVersionCard();
                    if (!visible || !isAdded() || binding == null) return;
                    showInfoDialog(word(R.string.me_app_version),
                            word(R.string.me_update_check_failed));
                });
            }
        });
    }

    /**
     * The release notes are appended only when they are not empty. Choosing update now starts the
     * download with this same manifest.
     */
    private void showUpdateAvailableDialog(AppUpdateManifest manifest) {
        if (!isAdded() || getActivity() == null) return;
        dismissUpdateDialog();
        String base = word(R.string.me_update_available_message,
                "0.1.163-debug", manifest.versionName,
                formatBytes(manifest.sizeBytes));
        String message = manifest.releaseNotes.isEmpty()
                ? base : base + "\n\n" + manifest.releaseNotes;
        updateDialog = new AlertDialog.Builder(requireActivity())
                .setTitle(word(R.string.me_update_available_title, manifest.versionName))
                .setMessage(message)
                .setPositiveButton(word(R.string.me_update_now),
                        (dialog, which) -> startUpdateDownload(manifest))
                .setNegativeButton(word(R.string.me_update_later), null)
                .show();
    }

    /** Cancellable download with visible progress. */
    private void startUpdateDownload(AppUpdateManifest manifest) {
        // Refuses to start while another check or download is busy. Each download gets a new
        // cancel flag, so a cancelled earlier run cannot stop this one.
        if (!visible || !isAdded() || updateBusy) return;
        Activity host = getActivity();
        if (host == null) return;
        Context appContext = host.getApplicationContext();
        AtomicBoolean cancelled = new AtomicBoolean(false);
        activeDownloadCancelled = cancelled;
        updateBusy = true;
        LinearLayout container = new LinearLayout(host);
        container.setOrientation(LinearLayout.VERTICAL);
        int pad = ViewerUi.dp(host, 20);
        container.setPadding(pad, ViewerUi.dp(host, 12), pad, ViewerUi.dp(host, 8));
        final ProgressBar bar = new ProgressBar(host, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setIndeterminate(false);
        bar.setProgress(0);
        final TextView progressText = new TextView(host);
        progressText.setTextColor(0xFF756D7C);
        progressText.setTextSize(13);
        progressText.setPadding(0, ViewerUi.dp(host, 8), 0, 0);
        progressText.setText(word(R.string.me_update_downloading_progress,
                0, formatBytes(0), formatBytes(manifest.sizeBytes)));
        container.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(progressText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dismissUpdateDialog();
        // The dialog cannot be dismissed by back or by tapping outside it. Its only exit is the
        // cancel button, which sets the flag the download polls.
        updateDialog = new AlertDialog.Builder(host)
                .setTitle(word(R.string.me_update_downloading_title))
                .setView(container)
                .setCancelable(false)
                .setNegativeButton(word(R.string.me_update_cancel),
                        (dialog, which) -> cancelled.set(true))
                .show();
        updateWorker.execute(() -> {
            try {
                File updatesDir = AppUpdateStorage.updatesDir(appContext);
                // An archive already stored and verified for this manifest is reused, and only
                // otherwise is it downloaded.
                File apk = AppUpdateStorage.findVerifiedApk(updatesDir, manifest);
                if (apk == null) {
                    apk = new AppUpdateClient().download(manifest, updatesDir,
                            (downloaded, total) -> host.runOnUiThread(() -> {
                                if (!isAdded() || cancelled.get()) return;
                                // The percentage is capped at 100, and an unknown total of 0 shows
                                // 0. For example, 512 of 2048 bytes gives 25.
                                int pct = total > 0
                                        ? (int) Math.min(100, downloaded * 100 / total) : 0;
                                bar.setProgress(pct);
                                progressText.setText(word(R.string.me_update_downloading_progress,
                                        pct, formatBytes(downloaded), formatBytes(total)));
                            }), cancelled);
                }
                final File verifiedApk = apk;
                // The archive must match the expected upgrade before install is offered.
                boolean verifyOk = AppUpdateInstaller.verifyArchiveMatchesUpgrade(
                        appContext, verifiedApk, manifest.versionCode);
                host.runOnUiThread(() -> {
                    // Every exit resets the busy state, the cancel flag and the dialog before the
                    // visibility check. The archive is installed only after a positive upgrade
                    // check.
                    updateBusy = false;
                    activeDownloadCancelled = null;
                    dismissUpdateDialog();
                    renderVersionCard();
                    if (cancelled.get() || !visible || !isAdded()) return;
                    if (!verifyOk) {
                        showInfoDialog(word(R.string.me_app_version),
                                word(R.string.me_update_verify_failed));
                        return;
                    }
                    proceedToInstall(verifiedApk, manifest.versionCode);
                });
            } catch (AppUpdateClient.CancelledException ignored) {
                // A user cancel ends quietly, with no failure dialog.
                host.runOnUiThread(() -> {
                    updateBusy = false;
                    activeDownloadCancelled = null;
                    dismissUpdateDialog();
                    renderVersionCard();
                });
            } catch (Exception ignored) {
                host.runOnUiThread(() -> {
                    updateBusy = false;
                    activeDownloadCancelled = null;
                    dismissUpdateDialog();
                    renderVersionCard();
                    if (cancelled.get() || !visible || !isAdded()) return;
                    // The retry button starts a new download with the same manifest and a new
                    // cancel flag.
                    updateDialog = new AlertDialog.Builder(host)
                            .setTitle(word(R.string.me_app_version))
                            .setMessage(word(R.string.me_update_download_failed))
                            .setPositiveButton(word(R.string.me_update_retry),
                                    (dialog, which) -> startUpdateDownload(manifest))
                            .setNegativeButton(word(R.string.me_update_cancel), null)
                            .show();
                });
            }
        });
    }

    /** Hands the archive to the platform installer, asking for install permission first when needed. */
    private void proceedToInstall(File apkFile, long expectedVersionCode) {
        // Without install permission, the archive and its version code are parked and the settings
        // screen is offered. `onResume` then resumes the flow. Cancelling, or having no settings
        // screen, drops the parked archive.
        if (!isAdded() || getActivity() == null) return;
        Activity host = requireActivity();
        if (!AppUpdateInstaller.canRequestPackageInstalls(host)) {
            pendingInstallApk = apkFile;
            pendingInstallVersionCode = expectedVersionCode;
            dismissUpdateDialog();
            updateDialog = new AlertDialog.Builder(host)
                    .setTitle(word(R.string.me_update_permission_title))
                    .setMessage(word(R.string.me_update_permission_message))
                    .setPositiveButton(word(R.string.me_update_open_settings), (dialog, which) -> {
                        try {
                            startActivity(AppUpdateInstaller.unknownSourcesSettingsIntent(host));
                        } catch (ActivityNotFoundException ignored) {
                            pendingInstallApk = null;
                            showInfoDialog(word(R.string.me_app_version),
                                    word(R.string.me_update_installer_unavailable));
                        }
                    })
                    .setNegativeButton(word(R.string.me_update_cancel),
                            (dialog, which) -> pendingInstallApk = null)
                    .show();
            return;
        }
        pendingInstallApk = null;
        try {
            startActivity(AppUpdateInstaller.buildInstallIntent(host, apkFile));
        } catch (ActivityNotFoundException | IllegalArgumentException ignored) {
            showInfoDialog(word(R.string.me_app_version),
                    word(R.string.me_update_installer_unavailable));
        }
    }

    /**
     * Resumes a parked install after returning from settings. A missing file drops it. Without
     * permission it stays parked, and with permission the archive is verified again before being
     * handed to the installer.
     */
    private void resumePendingInstallIfAllowed() {
        if (!isAdded() || pendingInstallApk == null) return;
        File apk = pendingInstallApk;
        long expected = pendingInstallVersionCode;
        if (!apk.isFile()) {
            pendingInstallApk = null;
            return;
        }
        if (AppUpdateInstaller.canRequestPackageInstalls(requireContext())) {
            pendingInstallApk = null;
            // Re-check the staged package against the expected version
            // before handing it to the platform installer.
            if (AppUpdateInstaller.verifyArchiveMatchesUpgrade(
                    requireContext(), apk, expected)) {
                proceedToInstall(apk, expected);
            }
        }
    }

    private void showInfoDialog(String title, String message) {
        if (!isAdded() || getActivity() == null) return;
        dismissUpdateDialog();
        updateDialog = new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The field is cleared before dismissing, so a dismiss callback that opens a new dialog does
     * not lose it.
     */
    private void dismissUpdateDialog() {
        AlertDialog dialog = updateDialog;
        updateDialog = null;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Sizes below 1024 show in bytes, then in KB or MB with one decimal and a US locale. For
     * example, 1536 gives "1.5 KB" and 5242880 gives "5.0 MB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double kib = bytes / 1024.0;
        if (kib < 1024) return String.format(java.util.Locale.US, "%.1f KB", kib);
        double mib = kib / 1024.0;
        return String.format(java.util.Locale.US, "%.1f MB", mib);
    }
}
