/*
 * Shows four market rows and loads the stored choice on a single worker thread. The user picks a
 * row, confirms it in a full-screen dialog, and the choice is saved on the same worker before the
 * screen finishes with RESULT_OK. A generation counter is bumped on every load, stop, destroy and
 * finish, so a stale load result is dropped on the UI thread. The flags visible, closing, loading
 * and saving gate every click. render redraws all text and enabled state from the fields and is
 * called after each change. While saving, back and finish are ignored so that the save result is
 * always applied.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.drabedex.viewer.R;
import com.drabedex.viewer.attributionentryworkspace.UiObservations;
import com.drabedex.viewer.databinding.ActivityBrowseMarketBinding;
import com.drabedex.viewer.preferences.BrowseMarketDraft;
import com.drabedex.viewer.preferences.BrowseMarketPreference;
import com.drabedex.viewer.preferences.PageUiLanguage;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Owns the browse-market screen and its worker-thread state store. */
@SuppressWarnings("deprecation")
public final class BrowseMarketActivity extends Activity {
    /**
     * Same order as rows() and as the title, detail and check arrays in render; index i ties a
     * code to its views.
     */
    private static final String[] MARKETS = {"US", "CN", "ES", "BR"};

    private ActivityBrowseMarketBinding binding;
    /**
     * The pool has one thread and a queue of one, so at most one task runs and one waits. A
     * further submit is rejected with a RuntimeException, which load and save catch.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1));
    /**
     * Only the load task is kept, so lifecycle methods can cancel it; the save task is never
     * stored or cancelled.
     */
    private Future<?> read;
    private AlertDialog confirmation;
    private BrowseMarketPreference store;
    private BrowseMarketDraft draft;
    /**
     * Resources in the page language, set when a load is applied; word uses the activity's
     * resources while this is null.
     */
    private Resources words;
    /**
     * Holds an OnBackInvokedCallback as Object; only Back33 casts it, and only on API 33 and
     * above.
     */
    private Object backCallback;
    /**
     * Market code saved before recreation. It is applied once to the loaded draft and then
     * cleared.
     */
    private String restored;
    /**
     * Selection stored when the load was applied. render marks its row as current, and confirm
     * picks the dialog's status bar styling from whether it is null.
     */
    private String savedMarket;
    private boolean visible;
    private boolean closing;
    /**
     * Set by a successful save. If that happens while the screen is stopped, the next onResume
     * finishes with RESULT_OK.
     */
    private boolean saved;
    private boolean saving;
    private boolean loading;
    private long generation;
    /**
     * String id of the status line; render shows it through word.
     */
    private int message = R.string.browse_market_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.WHITE);
        // Lays out edge to edge with dark status bar icons; dark navigation icons are requested
        // only from API 26, where the flag exists.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | (Build.VERSION.SDK_INT >= 26
                        ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        : 0));
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setNavigationBarContrastEnforced(false);
        }
        binding = ActivityBrowseMarketBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Typeface regular = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
        style(binding.getRoot(), regular, bold);
        // Margins for the navigation bar are applied only on API 35 and above.
        if (Build.VERSION.SDK_INT >= 35) protectInsets();
        restored = savedInstanceState == null ? null
                : savedInstanceState.getString("browse_market_draft");
        // Each lambda captures its own market code. Clicks are ignored while the screen is hidden,
        // closing, loading or saving, when there is no draft, or while the dialog is open.
        for (int i = 0; i < rows().length; i++) {
            String market = MARKETS[i];
            rows()[i].setOnClickListener(view -> {
                if (!visible || closing || loading || saving || draft == null
                        || confirmation != null) return;
                draft.select(market);
                message = R.string.browse_market_draft;
                render();
            });
        }
        // finish itself returns without closing while a save is running.
        binding.browseMarketTopBar.setOnBackClickListener(view -> finish());
        binding.browseMarketDone.setOnClickListener(view -> confirm());
        binding.browseMarketRetry.setOnClickListener(view -> load());
        // This first render runs with visible false and no draft, so every row and Done are
        // disabled and the loading message shows.
        render();
    }

    /** Applies the app font to every text view and turns off view state saving. */
    private void style(View root, Typeface regular, Typeface bold) {
        // With view state saving off, the framework restores no widget state; the selection
        // survives recreation only through the key written in onSaveInstanceState.
        root.setSaveEnabled(false);
        if (root instanceof TextView) {
            TextView text = (TextView) root;
            Typeface current = text.getTypeface();
            // A view whose current typeface is bold gets the bold face; every other view gets the
            // regular one.
            text.setTypeface(current != null && current.isBold() ? bold : regular);
            text.setIncludeFontPadding(false);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                style(group.getChildAt(i), regular, bold);
            }
        }
    }

    /** Keeps the content clear of the navigation bar insets. */
    private void protectInsets() {
        // The layout margins are captured once, so each inset pass sets base plus inset instead of
        // adding up. For example, a base bottom of 16 with an inset of 48 gives 64, and a later
        // inset of 0 gives 16 again.
        ViewGroup.MarginLayoutParams original =
                (ViewGroup.MarginLayoutParams) binding.getRoot().getLayoutParams();
        int left = original.leftMargin;
        int right = original.rightMargin;
        int bottom = original.bottomMargin;
        binding.getRoot().setOnApplyWindowInsetsListener((view, insets) -> {
            Insets gestures = insets.getInsets(WindowInsets.Type.navigationBars());
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Params are replaced only when a value differs, so repeated inset passes with the
            // same values cause no new layout.
            if (params.leftMargin != left + gestures.left
                    || params.rightMargin != right + gestures.right
                    || params.bottomMargin != bottom + gestures.bottom) {
                params.leftMargin = left + gestures.left;
                params.rightMargin = right + gestures.right;
                params.bottomMargin = bottom + gestures.bottom;
                view.setLayoutParams(params);
            }
            return insets;
        });
        // Asks for an inset pass now so the listener runs against the current insets.
        binding.getRoot().requestApplyInsets();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // A save that succeeded while the screen was stopped is completed here.
        if (saved) {
            setResult(RESULT_OK);
            finish();
        } else if (draft == null && !saving) {
            load();
        } else {
            render();
        }
    }

    @Override
    protected void onStop() {
        visible = false;
        // The bump makes any pending load result fail the generation check and be dropped.
        generation++;
        dismissConfirmation();
        // A running save is left alone so it can finish. Otherwise the load is cancelled and
        // loading is cleared so the next onResume can start a new load; purge drops cancelled
        // tasks still in the queue.
        if (!saving) {
            if (read != null) read.cancel(true);
            read = null;
            loading = false;
            worker.purge();
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the selected market code is kept, under the key read back in onCreate.
        if (draft != null && draft.selected() != null) {
            outState.putString("browse_market_draft", draft.selected());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        closing = true;
        visible = false;
        generation++;
        dismissConfirmation();
        unregisterSavingBack();
        // A running save is not cancelled. shutdown still lets submitted tasks run; the save's UI
        // callback then sees closing and returns after clearing its flags.
        if (!saving && read != null) read.cancel(true);
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The save's UI callback clears saving before it calls finish, so that call goes through.
        if (saving) return;
        closing = true;
        generation++;
        dismissConfirmation();
        if (read != null) read.cancel(true);
        super.finish();
    }

    @Override
    public void finishAfterTransition() {
        if (saving) return;
        closing = true;
        generation++;
        dismissConfirmation();
        if (read != null) read.cancel(true);
        super.finishAfterTransition();
    }

    @Override
    public void onBackPressed() {
        // Covers the older back path; on API 33 and above the callback from registerSavingBack
        // also takes back while saving.
        if (!saving) super.onBackPressed();
    }

    private void load() {
        if (!visible || closing || loading || saving || isFinishing() || isDestroyed()) return;
        loading = true;
        message = R.string.browse_market_loading;
        render();
        // The id captured here must still equal generation when the result reaches the UI thread.
        long request = ++generation;
        try {
            read = worker.submit(() -> {
                PageUiLanguage.Choice page = PageUiLanguage.readOnWorker(getApplicationContext());
                BrowseMarketDraft result = null;
                BrowseMarketPreference preference = null;
                // If a default market is configured and the stored selection is missing or
                // unsupported, the default is selected and written back.
                try {
                    preference = new BrowseMarketPreference(getApplicationContext());
                    result = BrowseMarketDraft.load(preference);
                    String configured = BrowseMarketDraft.defaultMarket();
                    if (configured != null && (result.selected() == null
                            || !BrowseMarketDraft.supported(result.selected()))) {
                        result.select(configured);
                        result.saveDefault(preference);
                    }
                } catch (IOException | RuntimeException ignored) {
                    // Whatever was read before the failure is still delivered.
                }
                // Effectively final copies let the UI lambda read whatever was assigned before any
                // failure.
                BrowseMarketPreference source = preference;
                BrowseMarketDraft loaded = result;
                runOnUiThread(() -> {
                    // Dropped if the screen was stopped, is finishing, or a newer load or
                    // lifecycle step bumped generation.
                    if (!visible || closing || request != generation
                            || isFinishing() || isDestroyed()) return;
                    words = PageUiLanguage.resources(this, page);
                    store = source;
                    draft = loaded;
                    // savedMarket is taken before the restored selection is applied, so the
                    // current label stays on the stored market.
                    savedMarket = draft == null ? null : draft.selected();
                    read = null;
                    loading = false;
                    if (draft != null && BrowseMarketDraft.supported(restored)) {
                        draft.select(restored);
                    }
                    restored = null;
                    // A null draft means the load failed before a draft was built; render then
                    // shows the retry button.
                    message = draft == null ? R.string.browse_market_unavailable
                            : R.string.browse_market_draft;
                    render();
                });
            });
        } catch (RuntimeException error) {
            loading = false;
            message = R.string.browse_market_unavailable;
            render();
        }
    }

    private void confirm() {
        if (!visible || closing || loading || saving || draft == null
                || draft.selected() == null || confirmation != null) return;
        // The confirmation is taken when the dialog opens and passed unchanged to save on accept.
        BrowseMarketDraft.Confirmation intent = draft.confirmation();
        confirmation = new AlertDialog.Builder(this).create();
        // Runs on back or on the dialog's own back and cancel buttons, and undoes the draft's
        // pending confirmation.
        confirmation.setOnCancelListener(value -> {
            draft.cancelConfirmation();
            confirmation = null;
        });
        // show comes first because the AlertDialog installs its own content when shown;
        // setContentView afterwards replaces that content with the custom layout.
        confirmation.show();
        AlertDialog locator = confirmation;
        locator.setContentView(R.layout.dialog_browse_market_confirmation);
        Window window = locator.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0xfff7f6fa));
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            // With no stored market, the dialog draws an opaque status bar in its own background
            // color and drops the dim. Otherwise the status bar stays transparent.
            if (savedMarket == null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setStatusBarColor(0xfff7f6fa);
            } else {
                window.setStatusBarColor(Color.TRANSPARENT);
            }
            window.setNavigationBarColor(0xfff7f6fa);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | (Build.VERSION.SDK_INT >= 26
                    ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
        // Styles the whole dialog tree from its root view, not just the inflated layout.
        View decor = locator.findViewById(R.id.market_confirmation_header).getRootView();
        style(decor,
                Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf"),
                Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf"));
        TextView title = locator.findViewById(R.id.market_confirmation_title);
        title.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Manrope-ExtraBold.ttf"));
        title.setText(word(R.string.browse_market_confirm_title, name(intent.market)));
        ((TextView) locator.findViewById(R.id.market_confirmation_header))
                .setText(word(R.string.browse_market_title));
        ((TextView) locator.findViewById(R.id.market_confirmation_intro))
                .setText(word(R.string.browse_market_intro));
        ((TextView) locator.findViewById(R.id.market_confirmation_store))
                .setText(word(R.string.browse_market_store_title));
        ((TextView) locator.findViewById(R.id.market_confirmation_scope))
                .setText(word(R.string.browse_market_scope));
        ((TextView) locator.findViewById(R.id.market_confirmation_accept))
                .setText(word(R.string.browse_market_confirm));
        ((TextView) locator.findViewById(R.id.market_confirmation_cancel))
                .setText(word(R.string.browse_market_cancel));
        locator.findViewById(R.id.market_confirmation_back)
                .setContentDescription(word(R.string.browse_market_back));
        locator.findViewById(R.id.market_confirmation_back)
                .setOnClickListener(value -> locator.cancel());
        locator.findViewById(R.id.market_confirmation_cancel)
                .setOnClickListener(value -> locator.cancel());
        locator.findViewById(R.id.market_confirmation_accept).setOnClickListener(value -> {
            // confirmation is cleared before dismiss so a later dismissConfirmation does not undo
            // the draft's confirmation that is about to be saved.
            confirmation = null;
            locator.dismiss();
            save(intent);
        });
    }

    /**
     * Called from stop, destroy and finish. dismiss does not fire the cancel listener, so the
     * draft's confirmation is cancelled here instead.
     */
    private void dismissConfirmation() {
        if (confirmation != null) {
            confirmation.dismiss();
            confirmation = null;
            if (draft != null) draft.cancelConfirmation();
        }
    }

    private void save(BrowseMarketDraft.Confirmation intent) {
        if (!visible || closing || saving || draft == null
                || isFinishing() || isDestroyed()) return;
        // The worker uses these copies even if the fields change before it runs.
        BrowseMarketDraft toSave = draft;
        BrowseMarketPreference target = store;
        saving = true;
        message = R.string.browse_market_saving;
        registerSavingBack();
        render();
        try {
        // The task is not stored in read, so onStop and finish never cancel it.
        worker.submit(() -> {
            boolean ok;
            try {
                toSave.save(target, intent);
                ok = true;
            } catch (IOException | RuntimeException failed) {
                ok = false;
            }
            boolean result = ok;
            runOnUiThread(() -> {
                // The flags are updated even when closing, so saved is in place for the next
                // onResume check.
                saving = false;
                saved = result;
                unregisterSavingBack();
                if (closing || isDestroyed()) return;
                // On success while visible, the choice is recorded and the screen finishes. A
                // success while hidden only sets the saved message, and onResume finishes later.
                if (result && visible) {
                    UiObservations.choice(this, "region_change", "selected_market",
                            intent.market);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    message = result
                            ? R.string.browse_market_saved
                            : R.string.browse_market_save_failed;
                    if (visible) render();
                }
            });
        });
        } catch (RuntimeException error) {
            // submit was rejected, so nothing will clear saving later; it is undone here.
            saving = false;
            unregisterSavingBack();
            message = R.string.browse_market_save_failed;
            render();
        }
    }

    private void registerSavingBack() {
        // At most one callback is registered at a time.
        if (Build.VERSION.SDK_INT >= 33 && backCallback == null) {
            backCallback = Back33.create();
            try {
                Back33.register(this, backCallback);
            } catch (RuntimeException ignored) {
                // onBackPressed still ignores back while saving.
            }
        }
    }

    private void unregisterSavingBack() {
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            try {
                Back33.unregister(this, backCallback);
                backCallback = null;
            } catch (RuntimeException ignored) {
                // The callback is kept so a later call can retry.
            }
        }
    }

    /**
     * Uses the page-language resources once a load has been applied, and the activity's resources
     * before that.
     */
    private String word(int id, Object... arguments) {
        return (words == null ? getResources() : words).getString(id, arguments);
    }

    private String name(String market) {
        // Any code other than CN, ES or BR gets the US label.
        return word(
                "CN".equals(market) ? R.string.browse_market_cn
                        : "ES".equals(market) ? R.string.browse_market_es
                        : "BR".equals(market) ? R.string.browse_market_br
                        : R.string.browse_market_us);
    }

    /**
     * Builds a new array on each call; the order matches MARKETS.
     */
    private View[] rows() {
        return new View[]{binding.browseMarketUs, binding.browseMarketCn,
                binding.browseMarketEs, binding.browseMarketBr};
    }

    private void render() {
        binding.browseMarketTopBar.setBackContentDescription(
                word(R.string.browse_market_back));
        binding.browseMarketTopBar.setTitle(word(R.string.browse_market_title));
        binding.browseMarketIntro.setText(word(R.string.browse_market_intro));
        binding.browseMarketStoreTitle.setText(word(R.string.browse_market_store_title));
        binding.browseMarketScope.setText(word(R.string.browse_market_scope));
        binding.browseMarketDone.setText(word(R.string.browse_market_done));
        binding.browseMarketStatus.setText(word(message));
        binding.browseMarketRetry.setText(word(R.string.browse_market_retry));
        // Back is disabled while saving, matching finish and onBackPressed.
        binding.browseMarketTopBar.setBackEnabled(!saving);
        binding.browseMarketDone.setEnabled(visible && draft != null
                && draft.selected() != null && !loading && !saving && !closing);
        binding.browseMarketDone.setAlpha(binding.browseMarketDone.isEnabled() ? 1f : 0.55f);
        // Retry shows only when no draft exists and no load is running.
        binding.browseMarketRetry.setVisibility(draft == null && !loading
                ? View.VISIBLE : View.GONE);
        TextView[] titles = {
                binding.browseMarketUsTitle, binding.browseMarketCnTitle,
                binding.browseMarketEsTitle, binding.browseMarketBrTitle};
        TextView[] details = {
                binding.browseMarketUsDetail, binding.browseMarketCnDetail,
                binding.browseMarketEsDetail, binding.browseMarketBrDetail};
        ImageView[] checks = {
                binding.browseMarketUsCheck, binding.browseMarketCnCheck,
                binding.browseMarketEsCheck, binding.browseMarketBrCheck};
        for (int i = 0; i < MARKETS.length; i++) {
            boolean supported = BrowseMarketDraft.supported(MARKETS[i]);
            boolean selected = draft != null && MARKETS[i].equals(draft.selected());
            // The stored market shows current even when it is also selected. For example, with US
            // stored and CN picked, the US row reads current and the CN row reads selected with
            // the check.
            int detail = MARKETS[i].equals(savedMarket) ? R.string.browse_market_current
                    : selected ? R.string.browse_market_selected
                    : R.string.browse_market_select;
            titles[i].setText(name(MARKETS[i]));
            details[i].setText(word(detail));
            checks[i].setImageResource(selected
                    ? R.drawable.ic_browse_market_check
                    : R.drawable.ic_me_chevron);
            // Unsupported markets are hidden, and they are also disabled.
            rows()[i].setVisibility(supported ? View.VISIBLE : View.GONE);
            rows()[i].setSelected(selected);
            rows()[i].setEnabled(supported && visible && draft != null
                    && !loading && !saving && !closing);
            rows()[i].setBackgroundResource(R.drawable.interface_language_card);
            rows()[i].setContentDescription(name(MARKETS[i]) + ". " + word(detail));
        }
    }

    /**
     * Holds the API 33 back dispatcher calls; callers reach it only after an SDK version check.
     */
    private static final class Back33 {
        static Object create() {
            // While registered, this no-op callback receives back gestures, so they do nothing.
            return (OnBackInvokedCallback) () -> {
                // Swallows back while the save is in flight.
            };
        }

        static void register(Activity activity, Object callback) {
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    (OnBackInvokedCallback) callback);
        }

        static void unregister(Activity activity, Object callback) {
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) callback);
        }
    }
}
