/*
 * Lets the user pick one of four interface languages, shows the page text in the pending choice
 * before it is committed, and saves it either through an account client or as the guest setting.
 * load() runs on a one-thread worker that reads the browse market, the stored preference and the
 * account's locale, then hands the results to the UI thread, where they are kept only if the
 * generation counter still matches the request. save() follows the same pattern and also checks
 * the session revision, then finishes with RESULT_OK once the save is confirmed. Lifecycle events,
 * a session change and the region card all bump the generation, so results that arrive late are
 * dropped.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import com.drabedex.viewer.R;
import com.drabedex.viewer.attributionentryworkspace.UiObservations;
import com.drabedex.viewer.data.ViewerAccountLanguageClient;
import com.drabedex.viewer.databinding.ActivityInterfaceLanguageBinding;
import com.drabedex.viewer.preferences.BrowseMarketPreference;
import com.drabedex.viewer.preferences.UiLanguageDraft;
import com.drabedex.viewer.preferences.UiLanguagePreference;
import com.drabedex.viewer.preferences.ViewerLanguageState;
import com.drabedex.viewer.security.SessionPairChanges;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class InterfaceLanguageActivity extends Activity {
    /**
     * Bundle key for the unsaved selection, so a recreated activity can reapply it after its next
     * load.
     */
    private static final String STATE_DRAFT = "interface_language_draft";
    /**
     * Language tags in row order: index 0 is the English row, 1 Chinese, 2 Spanish, 3 Portuguese.
     * rows(), the arrays in render() and the click listeners all rely on this order.
     */
    private static final String[] CHOICES = {"en-US", "zh-CN", "es", "pt-BR"};

    /**
     * One thread and a queue of one: a task submitted while one runs and another waits is rejected
     * with a RuntimeException, which load() and save() catch and turn into an error message.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1));
    private ActivityInterfaceLanguageBinding binding;
    private UiLanguagePreference preference;
    private UiLanguageDraft draft;
    private AutoCloseable sessionObserver;
    /**
     * Pending load task. It is cancelled with interrupt when the page stops or finishes or the
     * session changes, but left alone while a save is running.
     */
    private Future<?> read;
    private List<String> systemTags;
    /**
     * Account-side client from the last applied load, or null for a guest or after
     * retireAccount(), which closes it.
     */
    private volatile ViewerAccountLanguageClient account;
    private ViewerAccountLanguageClient.Snapshot accountSnapshot;
    private String browseMarket;
    /**
     * Bumped by every event that should invalidate work in flight. Background tasks capture its
     * value and compare it on return, and the worker thread reads it, hence volatile.
     */
    private volatile long generation;
    private volatile boolean visible;
    private volatile boolean closing;
    private boolean loading;
    private boolean saving;
    /**
     * Set when a save was confirmed while the page was not visible; onResume() then finishes with
     * RESULT_OK instead of reloading.
     */
    private boolean saved;
    private boolean savingBackRegistered;
    /**
     * Back callback registered during a save on API 33+. It is typed as Object so the
     * OnBackInvokedCallback type is only touched inside Api33Back.
     */
    private Object savingBackCallback;
    /**
     * Selection to reapply after the next successful load. It comes from the saved bundle or from
     * the draft when the page stops, and is cleared once used or when the session changes.
     */
    private String restoredDraft;
    /**
     * String resource for the status line; render() resolves it in the selected language.
     */
    private int message = R.string.interface_language_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws edge to edge with a transparent status bar and dark system-bar icons. On API 29+
        // the system is told not to add its own contrast scrim behind the white navigation bar.
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.WHITE);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        binding = ActivityInterfaceLanguageBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Typeface regular = Typeface.createFromAsset(
                getAssets(), "fonts/Manrope-Regular.ttf");
        Typeface semiBold = Typeface.createFromAsset(
                getAssets(), "fonts/Manrope-Bold.ttf");
        Typeface bold = Typeface.createFromAsset(
                getAssets(), "fonts/Manrope-ExtraBold.ttf");
        // The regular face goes on every TextView in the tree first, and the titles and headings
        // below then override it, so the order of these calls matters.
        styleLanguageText(binding.getRoot(), regular);
        TextView[] titles = {
                binding.interfaceLanguageTopBar.titleView(),
                binding.interfaceLanguageEnglishTitle,
                binding.interfaceLanguageChineseTitle,
                binding.interfaceLanguageSpanishTitle,
                binding.interfaceLanguagePortugueseTitle,
                binding.interfaceLanguageRegionValue,
                binding.interfaceLanguageDone
        };
        for (TextView title : titles) {
            title.setTypeface(semiBold);
        }
        binding.interfaceLanguageHeading.setTypeface(bold);
        binding.interfaceLanguageRegionHeading.setTypeface(bold);
        // On API 35 and up only, the navigation bar insets are added to the root margins so
        // content is not laid out under the bar.
        if (Build.VERSION.SDK_INT >= 35) {
            protectNavigationBarTouches();
        }
        // The restored selection waits in restoredDraft until load() has produced a fresh draft to
        // apply it to.
        restoredDraft = savedInstanceState == null
                ? null
                : savedInstanceState.getString(STATE_DRAFT);
        // Captured once; load() and render() both use this list to work out the default choice.
        systemTags = systemTags();
        // When the session changes, everything tied to the old one is dropped: the account is
        // closed, the generation is bumped so pending results are ignored, and the draft is
        // cleared. A running save is left to finish; otherwise the pending read is cancelled and
        // purged so the next load can be queued. The page reloads at once if visible, or else
        // redraws with the unavailable message and waits for onResume().
        sessionObserver = SessionPairChanges.observe(() -> runOnUiThread(() -> {
            retireAccount();
            generation++;
            restoredDraft = null;
            draft = null;
            preference = null;
            saved = false;
            if (!saving) {
                if (read != null) {
                    read.cancel(true);
                }
                read = null;
                loading = false;
                worker.purge();
            }
            message = R.string.interface_language_unavailable;
            if (visible && !saving) {
                load();
            } else {
                render();
            }
        }));
        // Each row selects its CHOICES entry in the draft only; nothing is stored until Done. Taps
        // are ignored while there is no draft or while work is in flight.
        for (int index = 0; index < rows().length; index++) {
            final int selected = index;
            rows()[index].setOnClickListener(view -> {
                if (draft == null || loading || saving || closing) {
                    return;
                }
                draft.select(CHOICES[selected]);
                message = R.string.interface_language_draft_note;
                render();
            });
        }
        // Back is blocked while a save is running; finish() also refuses then.
        binding.interfaceLanguageTopBar.setOnBackClickListener(view -> {
            if (!saving) {
                finish();
            }
        });
        binding.interfaceLanguageDone.setOnClickListener(view -> save());
        binding.interfaceLanguageRetry.setOnClickListener(view -> load());
        binding.interfaceLanguageRegionCard.setEnabled(true);
        binding.interfaceLanguageRegionCard.setClickable(true);
        binding.interfaceLanguageRegionCard.setOnClickListener(view -> {
            if (!visible || closing || saving || loading || isFinishing() || isDestroyed()) {
                return;
            }
            // Bumping the generation before opening the market picker means a load still in flight
            // cannot apply a stale market; onResume() reloads when the user returns.
            generation++;
            startActivity(new Intent(this, BrowseMarketActivity.class));
        });
        render();
    }

    /**
     * Walks the view tree depth first. A view is styled if it is a TextView and is also recursed
     * into if it is a ViewGroup.
     */
    private void styleLanguageText(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                styleLanguageText(group.getChildAt(index), typeface);
            }
        }
    }

    /**
     * Remembers the root's layout margins once, so each inset pass adds the navigation bar insets
     * to that base instead of to the last result. For example, a base bottom margin of 16 px and a
     * 48 px bar inset give 64 on every pass, not 64 and then 112. Layout params are reset only
     * when a margin changes, which avoids a new layout request on passes that change nothing. The
     * root's layout params must be MarginLayoutParams.
     */
    private void protectNavigationBarTouches() {
        ViewGroup.MarginLayoutParams rootMargins =
                (ViewGroup.MarginLayoutParams) binding.getRoot().getLayoutParams();
        int left = rootMargins.leftMargin;
        int right = rootMargins.rightMargin;
        int bottom = rootMargins.bottomMargin;
        binding.getRoot().setOnApplyWindowInsetsListener((view, insets) -> {
            Insets safe = insets.getInsets(WindowInsets.Type.navigationBars());
            ViewGroup.MarginLayoutParams margins =
                    (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            int nextLeft = left + safe.left;
            int nextRight = right + safe.right;
            int nextBottom = bottom + safe.bottom;
            if (margins.leftMargin != nextLeft
                    || margins.rightMargin != nextRight
                    || margins.bottomMargin != nextBottom) {
                margins.leftMargin = nextLeft;
                margins.rightMargin = nextRight;
                margins.bottomMargin = nextBottom;
                view.setLayoutParams(margins);
            }
            return insets;
        });
        // Requests a first inset dispatch now that the listener is in place.
        binding.getRoot().requestApplyInsets();
    }

    /**
     * A save confirmed while the page was hidden is completed here, and a load or save already
     * running is only redrawn. Otherwise every return to the page reloads from storage and the
     * account.
     */
    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        if (saved) {
            finishSaved();
            return;
        }
        if (loading || saving) {
            render();
            return;
        }
        load();
    }

    /**
     * Keeps the unsaved pick in restoredDraft so the reload on resume can reapply it, then
     * invalidates pending work. A running save is not cancelled. A pending read is cancelled and
     * purged from the queue so the next load() can submit.
     */
    @Override
    protected void onStop() {
        visible = false;
        if (draft != null) {
            restoredDraft = draft.selected();
        }
        generation++;
        retireAccount();
        if (!saving) {
            if (read != null) {
                read.cancel(true);
            }
            read = null;
            loading = false;
            worker.purge();
        }
        super.onStop();
    }

    /**
     * Prefers the live draft. If no load has finished yet, the earlier restored value is passed
     * on, so it survives repeated recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (draft != null) {
            outState.putString(STATE_DRAFT, draft.selected());
        } else if (restoredDraft != null) {
            outState.putString(STATE_DRAFT, restoredDraft);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Closes the account and the session observer, drops any back callback (closing makes
     * syncSavingBackCallback unregister it) and shuts down the worker. A running save is not
     * interrupted; its UI-thread result returns early because closing is set.
     */
    @Override
    protected void onDestroy() {
        closing = true;
        retireAccount();
        if (sessionObserver != null) {
            try {
                sessionObserver.close();
            } catch (Exception ignored) {
            }
        }
        syncSavingBackCallback();
        generation++;
        if (!saving && read != null) {
            read.cancel(true);
        }
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!saving) {
            super.onBackPressed();
        }
    }

    /**
     * Ignored while saving, so the page stays until the save result arrives. Otherwise the page is
     * marked closing and anything in flight is cancelled.
     */
    @Override
    public void finish() {
        if (saving) {
            return;
        }
        closing = true;
        generation++;
        retireAccount();
        if (read != null) {
            read.cancel(true);
        }
        super.finish();
    }

    /**
     * Same guard and cleanup as finish().
     */
    @Override
    public void finishAfterTransition() {
        if (saving) {
            return;
        }
        closing = true;
        generation++;
        retireAccount();
        if (read != null) {
            read.cancel(true);
        }
        super.finishAfterTransition();
    }

    /**
     * Does nothing while the page is hidden, closing or busy. The loading message is shown and the
     * old market cleared first; then a new generation is taken and the previous account client is
     * closed before the worker starts.
     */
    private void load() {
        if (!visible || closing || loading || saving || isFinishing() || isDestroyed()) {
            return;
        }
        loading = true;
        browseMarket = null;
        message = R.string.interface_language_loading;
        render();
        // request identifies this load; the worker's result is applied only if no later event has
        // bumped generation.
        final long request = ++generation;
        retireAccount();
        try {
            read = worker.submit(() -> {
                String browse = null;
                // Each part fails on its own: a failed market read leaves browse null, and a
                // failed preference read leaves the draft null.
                try {
                    browse = new BrowseMarketPreference(getApplicationContext()).read();
                } catch (Exception ignored) {
                }
                UiLanguagePreference loadedPreference = null;
                UiLanguageDraft loadedDraft = null;
                ViewerAccountLanguageClient client = null;
                ViewerAccountLanguageClient.Snapshot snapshot = null;
                try {
                    loadedPreference = new UiLanguagePreference(getApplicationContext());
                    loadedDraft = UiLanguageDraft.load(loadedPreference, systemTags);
                } catch (Exception ignored) {
                }
                try {
                    // The client gets a check that stays true only while this request is current
                    // and the page is shown. A null client means guest mode, whose stored language
                    // replaces the local draft's choice.
                    client = ViewerAccountLanguageClient.configured(
                            getApplicationContext(),
                            () -> visible && !closing && request == generation);
                    if (client == null && loadedDraft != null) {
                        try {
                            loadedDraft.select(
                                    ViewerLanguageState.guest(getApplicationContext(), loadedDraft.selected()));
                        } catch (Exception ignored) {
                        }
                    }
                    // With an account, its locale overrides the local draft when present; a null
                    // locale keeps the draft as loaded.
                    if (client != null) {
                        snapshot = client.query();
                        if (snapshot.locale != null && loadedDraft != null) {
                            loadedDraft.select(snapshot.locale);
                        }
                    }
                } catch (Exception ignored) {
                    if (client != null) {
                        client.close();
                    }
                    client = null;
                    snapshot = null;
                    loadedDraft = null;
                }
                UiLanguagePreference finalPreference = loadedPreference;
                UiLanguageDraft finalDraft = loadedDraft;
                ViewerAccountLanguageClient finalClient = client;
                ViewerAccountLanguageClient.Snapshot finalSnapshot = snapshot;
                String finalBrowse = browse;
                // On the UI thread, a stale or hidden result is dropped and its client closed,
                // since nothing else references that client.
                runOnUiThread(() -> {
                    if (!visible || closing || isFinishing() || isDestroyed() || request != generation) {
                        if (finalClient != null) {
                            finalClient.close();
                        }
                        return;
                    }
                    loading = false;
                    read = null;
                    preference = finalPreference;
                    draft = finalDraft;
                    account = finalClient;
                    accountSnapshot = finalSnapshot;
                    browseMarket = finalBrowse;
                    // A restored pick wins over the loaded choice, but only when
                    // UiLanguageDraft.supported accepts it. For example, a restored "es" replaces
                    // a stored "en-US". restoredDraft is cleared either way.
                    if (draft != null && UiLanguageDraft.supported(restoredDraft)) {
                        draft.select(restoredDraft);
                    }
                    restoredDraft = null;
                    message = draft == null
                            ? R.string.interface_language_unavailable
                            : R.string.interface_language_draft_note;
                    render();
                });
            });
        } catch (RuntimeException ignored) {
            loading = false;
            message = R.string.interface_language_unavailable;
            render();
        }
    }

    /**
     * Requires a loaded draft and preference and an idle, visible page. The back-blocking callback
     * is registered before anything else, and if that fails the save is abandoned.
     */
    private void save() {
        if (draft == null || preference == null || saving || loading || !visible || closing) {
            return;
        }
        saving = true;
        message = R.string.interface_language_saving;
        try {
            syncSavingBackCallback();
        } catch (RuntimeException ignored) {
            saving = false;
            message = R.string.interface_language_save_failed;
            render();
            return;
        }
        render();
        // Captures the draft, client, snapshot, generation and session revision now. The worker
        // compares them before and after the write, so a page that was hidden, finished or
        // switched sessions in the meantime counts as a failed save.
        UiLanguageDraft selected = draft;
        ViewerAccountLanguageClient owner = account;
        ViewerAccountLanguageClient.Snapshot before = accountSnapshot;
        final long request = generation;
        long observedSession = SessionPairChanges.revision();
        try {
            worker.execute(() -> {
                boolean confirmed = false;
                try {
                    if (!visible || closing || request != generation
                            || observedSession != SessionPairChanges.revision()) {
                        throw new IOException("Language page retired");
                    }
                    // With an account, the choice is written together with the snapshot read at
                    // load time and then verified. Without one, the guest setting is written only
                    // after the second check passes.
                    if (owner != null) {
                        owner.save(selected.selected(), before);
                        owner.verify();
                    }
                    if (!visible || closing || request != generation
                            || observedSession != SessionPairChanges.revision()) {
                        throw new IOException("Language owner retired");
                    }
                    if (owner == null) {
                        ViewerLanguageState.syncGuest(
                                getApplicationContext(), selected.selected(), true);
                    }
                    confirmed = true;
                } catch (Exception ignored) {
                }
                boolean finalConfirmed = confirmed;
                // If the page is closing, the result is dropped. Otherwise saving ends and the
                // back callback is released. A failure closes the account and clears the draft so
                // that Retry reloads everything. A confirmed save records the choice and finishes
                // now if visible, or later in onResume() through saved.
                runOnUiThread(() -> {
                    if (closing || isFinishing() || isDestroyed()) {
                        return;
                    }
                    saving = false;
                    syncSavingBackCallback();
                    saved = finalConfirmed;
                    if (!finalConfirmed) {
                        retireAccount();
                        draft = null;
                        preference = null;
                    }
                    message = finalConfirmed
                            ? R.string.interface_language_draft_note
                            : R.string.interface_language_save_failed;
                    if (visible) {
                        if (finalConfirmed) {
                            UiObservations.choice(
                                    this, "ui_language_change", "selected_locale", selected.selected());
                            finishSaved();
                        } else {
                            render();
                        }
                    }
                });
            });
        } catch (RuntimeException ignored) {
            // When the worker rejects the task, saving is cleared and render() releases the back
            // callback.
            saving = false;
            message = R.string.interface_language_save_failed;
            render();
        }
    }

    /**
     * Reports success to the caller before closing; saving is already false at this point, so
     * finish() goes ahead.
     */
    private void finishSaved() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Clears the fields before closing, so repeated calls close a client at most once.
     */
    private void retireAccount() {
        ViewerAccountLanguageClient closeAccount = account;
        account = null;
        accountSnapshot = null;
        if (closeAccount != null) {
            closeAccount.close();
        }
    }

    /**
     * Rebuilds all page text from a copy of the configuration whose locale is the pending choice,
     * so the page previews the language before it is saved; without a draft the system choice is
     * used. For example, tapping the "zh-CN" row redraws every label from the Chinese resources.
     */
    private void render() {
        syncSavingBackCallback();
        String selected = draft == null ? UiLanguageDraft.systemChoice(systemTags) : draft.selected();
        Configuration configuration =
                new Configuration(getResources().getConfiguration());
        configuration.setLocales(new LocaleList(Locale.forLanguageTag(selected)));
        Resources resources = createConfigurationContext(configuration).getResources();
        binding.interfaceLanguageTopBar.setTitle(resources.getString(R.string.interface_language_title));
        binding.interfaceLanguageHeading.setText(resources.getString(R.string.interface_language_heading));
        binding.interfaceLanguageTopBar.setBackContentDescription(
                resources.getString(R.string.interface_language_back));
        binding.interfaceLanguageDone.setText(resources.getString(R.string.interface_language_done));
        binding.interfaceLanguageRetry.setText(resources.getString(R.string.interface_language_retry));
        binding.interfaceLanguageRegionHeading.setText(resources.getString(R.string.interface_language_region_heading));
        // Maps the stored browse market to its label; null or any other value shows the
        // open-market label.
        int market = "US".equals(browseMarket) ? R.string.browse_market_us
                : "CN".equals(browseMarket) ? R.string.browse_market_cn
                : "ES".equals(browseMarket) ? R.string.browse_market_es
                : "BR".equals(browseMarket) ? R.string.browse_market_br
                : R.string.browse_market_open;
        binding.interfaceLanguageRegionValue.setText(resources.getString(market));
        binding.interfaceLanguageRegionNote.setText(
                resources.getString(R.string.interface_language_region_note));
        binding.interfaceLanguageScope.setText(resources.getString(R.string.interface_language_scope));
        binding.interfaceLanguageStatus.setText(resources.getString(message));
        TextView[] titles = {
                binding.interfaceLanguageEnglishTitle,
                binding.interfaceLanguageChineseTitle,
                binding.interfaceLanguageSpanishTitle,
                binding.interfaceLanguagePortugueseTitle
        };
        TextView[] details = {
                binding.interfaceLanguageEnglishDetail,
                binding.interfaceLanguageChineseDetail,
                binding.interfaceLanguageSpanishDetail,
                binding.interfaceLanguagePortugueseDetail
        };
        TextView[] checks = {
                binding.interfaceLanguageEnglishCheck,
                binding.interfaceLanguageChineseCheck,
                binding.interfaceLanguageSpanishCheck,
                binding.interfaceLanguagePortugueseCheck
        };
        View[] arrows = {
                binding.interfaceLanguageEnglishArrow,
                binding.interfaceLanguageChineseArrow,
                binding.interfaceLanguageSpanishArrow,
                binding.interfaceLanguagePortugueseArrow
        };
        int[] labels = {
                R.string.interface_language_english,
                R.string.interface_language_chinese,
                R.string.interface_language_spanish,
                R.string.interface_language_portuguese
        };
        int[] subtitles = {
                R.string.interface_language_english_detail,
                R.string.interface_language_chinese_detail,
                R.string.interface_language_spanish_detail,
                R.string.interface_language_portuguese_detail
        };
        View[] row = rows();
        // Rows and Done are usable only with a draft and no work in flight, and the back arrow is
        // disabled only during a save.
        boolean enabled = draft != null && !loading && !saving && !closing;
        for (int index = 0; index < row.length; index++) {
            // No row is marked before a draft exists, even though the system choice is used for
            // the text.
            boolean current = draft != null && CHOICES[index].equals(selected);
            titles[index].setText(resources.getString(labels[index]));
            details[index].setText(resources.getString(
                    current ? R.string.interface_language_selected : subtitles[index]));
            checks[index].setVisibility(current ? View.VISIBLE : View.GONE);
            arrows[index].setVisibility(current ? View.GONE : View.VISIBLE);
            row[index].setSelected(current);
            row[index].setEnabled(enabled);
            row[index].setBackgroundResource(current
                    ? R.drawable.interface_language_selected
                    : R.drawable.interface_language_card);
            row[index].setContentDescription(resources.getString(current
                    ? R.string.interface_language_selected_description
                    : R.string.interface_language_choice_description, resources.getString(labels[index])));
        }
        binding.interfaceLanguageDone.setEnabled(enabled);
        binding.interfaceLanguageTopBar.setBackEnabled(!saving);
        // Retry appears only when there is no draft and nothing is running, for example after a
        // failed load or save.
        binding.interfaceLanguageRetry.setVisibility(draft == null && !loading && !saving
                ? View.VISIBLE : View.GONE);
        binding.interfaceLanguageRegionCard.setEnabled(!loading && !saving && !closing);
        // For a specific market, the spoken description is that market's label, then ". ", then
        // the open-market label.
        binding.interfaceLanguageRegionCard.setContentDescription(
                market == R.string.browse_market_open
                        ? resources.getString(market)
                        : resources.getString(market) + ". "
                                + resources.getString(R.string.browse_market_open));
    }

    /**
     * Holds the API 33 back-dispatcher calls; the activity reaches it only after the SDK check in
     * syncSavingBackCallback().
     */
    private static final class Api33Back {
        static Object createCallback() {
            // An empty callback that, while registered, consumes back gestures and does nothing.
            return (OnBackInvokedCallback) () -> { };
        }

        static void register(Activity activity, Object callback) {
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    (OnBackInvokedCallback) callback);
        }

        static void unregister(Activity activity, Object callback) {
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) callback);
        }
    }

    /**
     * While a save runs and the page is not closing, registers the empty callback once; in every
     * other state it unregisters it. A failed unregister keeps the callback object but still
     * clears the registered flag. Below API 33, onBackPressed() does the blocking instead.
     */
    private void syncSavingBackCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (saving && !closing) {
            if (!savingBackRegistered) {
                if (savingBackCallback == null) {
                    savingBackCallback = Api33Back.createCallback();
                }
                Api33Back.register(this, savingBackCallback);
                savingBackRegistered = true;
            }
            return;
        }
        if (savingBackCallback != null) {
            try {
                Api33Back.unregister(this, savingBackCallback);
                savingBackCallback = null;
            } catch (RuntimeException ignored) {
            } finally {
                savingBackRegistered = false;
            }
        }
    }

    /**
     * Builds a fresh array on each call, in CHOICES order.
     */
    private View[] rows() {
        return new View[]{
                binding.interfaceLanguageEnglish,
                binding.interfaceLanguageChinese,
                binding.interfaceLanguageSpanish,
                binding.interfaceLanguagePortuguese
        };
    }

    /**
     * Reads the device's locale list from the system resources rather than this activity's, as
     * language tags in preference order.
     */
    private static List<String> systemTags() {
        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
        List<String> tags = new ArrayList<>();
        for (int index = 0; index < locales.size(); index++) {
            tags.add(locales.get(index).toLanguageTag());
        }
        return tags;
    }
}
