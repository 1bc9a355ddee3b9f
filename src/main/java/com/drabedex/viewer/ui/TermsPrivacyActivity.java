/*
 * Shows the terms, privacy and consent-choices screen in the user's chosen interface language.
 * Each resume starts a load on a one-thread worker: first the language choice, then, if that was
 * readable, the policy documents. Every load and every leave() bumps a shared generation counter,
 * and worker results reach the screen only if current() still matches their token, so stale or
 * post-exit results are dropped. render() rebuilds all text and enable states from the fields
 * after each change. The activity monitor guards the handoff of the policy reader between the
 * worker and leave().
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.R;
import com.drabedex.viewer.consentmanagement.ConsentManagementActivity;
import com.drabedex.viewer.databinding.ActivityTermsPrivacyBinding;
import com.drabedex.viewer.preferences.PageUiLanguage;
import com.drabedex.viewer.publicregistration.PublicAccountRegistrationActivity;
import com.drabedex.viewer.publicregistration.PublicViewerPolicy;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TermsPrivacyActivity extends Activity {
    /**
     * Single thread with room for one queued task; purge() drops cancelled tasks so a new submit
     * finds space, and a rejected submit is handled in loadLanguage().
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(1));
    private ActivityTermsPrivacyBinding binding;
    private Resources words;
    private Future<?> pending;
    /**
     * Volatile because the worker thread reads these flags through current().
     */
    private volatile long generation;
    private volatile boolean visible;
    private volatile boolean closing;
    /**
     * loading covers the language read; policyLoading covers the later policy fetch.
     */
    private boolean loading;
    private boolean languageReadable;
    private boolean policyLoading;
    private PublicViewerPolicy.Documents policy;
    private PublicViewerPolicy policyReader;
    private AlertDialog documentDialog;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.WHITE);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= 29) getWindow().setNavigationBarContrastEnforced(false);

        binding = ActivityTermsPrivacyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Applies the regular font to every text view and turns off view state saving, so text
        // after recreation comes from render().
        style(binding.getRoot(), Typeface.createFromAsset(getAssets(), "fonts/Manrope-Regular.ttf"));
        Typeface semibold = Typeface.createFromAsset(getAssets(), "fonts/Manrope-Bold.ttf");
        for (TextView title : new TextView[] {binding.termsTopBar.titleView(), binding.termsTermsTitle,
                binding.termsPrivacyTitle, binding.termsChoicesTitle, binding.termsLanguageHeading,
                binding.termsLanguage}) title.setTypeface(semibold);
        for (View item : new View[] {binding.termsTerms, binding.termsPrivacy, binding.termsChoices}) rounded(item, Color.WHITE, 12);
        rounded(binding.termsLanguagePanel, 0xFFEDE7F2, 14);
        rounded(binding.termsLanguage, 0xFFEDE7F2, 14);

        binding.termsTopBar.setOnBackClickListener(view -> {
            // Back is ignored once the screen has left or is closing.
            if (current(generation)) finish();
        });
        binding.termsTerms.setOnClickListener(view -> showDocument(true));
        binding.termsPrivacy.setOnClickListener(view -> showDocument(false));
        binding.termsUnavailable.setOnClickListener(view -> {
            // Retry works only when no language or policy load is running.
            if (canNavigate() && !policyLoading) loadLanguage();
        });
        binding.termsChoices.setOnClickListener(view -> {
            if (!canNavigate()) return;
            // Leaving first cancels pending work and disables the rows before the next screen
            // opens; onResume reloads afterwards.
            leave();
            startActivity(new Intent(this, ConsentManagementActivity.class));
        });
        binding.termsLanguage.setOnClickListener(view -> {
            if (!canNavigate()) return;
            leave();
            startActivity(new Intent(this, InterfaceLanguageActivity.class));
        });
        // On API 35 and above the window is edge-to-edge, so margins must grow by the navigation
        // bar size.
        if (Build.VERSION.SDK_INT >= 35) protectInsets();
        render();
    }

    private void style(View view, Typeface regular) {
        view.setSaveEnabled(false);
        if (view instanceof TextView) ((TextView) view).setTypeface(regular);
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
            style(((ViewGroup) view).getChildAt(index), regular);
    }

    private void rounded(View view, int paint, int radiusDp) {
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(paint);
        // Converts dp to pixels, e.g. 12 dp at density 2.0 gives a 24 px radius.
        fill.setCornerRadius(radiusDp * getResources().getDisplayMetrics().density);
        view.setBackground(fill);
    }

    private void protectInsets() {
        // The root's margins are captured once so insets are added to the originals rather than
        // piling up on each dispatch; the cast needs MarginLayoutParams.
        ViewGroup.MarginLayoutParams initial = (ViewGroup.MarginLayoutParams) binding.getRoot().getLayoutParams();
        int left = initial.leftMargin;
        int right = initial.rightMargin;
        int bottom = initial.bottomMargin;
        binding.getRoot().setOnApplyWindowInsetsListener((view, insets) -> {
            Insets safe = insets.getInsets(WindowInsets.Type.navigationBars());
            ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Layout params are set only when a margin changes; e.g. base bottom 0 with a 48 px
            // bar gives 48, and a repeat dispatch of 48 triggers no new layout.
            if (layout.leftMargin != left + safe.left || layout.rightMargin != right + safe.right
                    || layout.bottomMargin != bottom + safe.bottom) {
                layout.leftMargin = left + safe.left;
                layout.rightMargin = right + safe.right;
                layout.bottomMargin = bottom + safe.bottom;
                view.setLayoutParams(layout);
            }
            return insets;
        });
        // Asks for a dispatch now so the listener runs without waiting for an inset change.
        binding.getRoot().requestApplyInsets();
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        // leave() in onStop discarded all state, so each resume loads the language again.
        loadLanguage();
    }

    @Override protected void onStop() {
        leave();
        super.onStop();
    }

    @Override protected void onDestroy() {
        leave();
        // Interrupts any running task; later submits are rejected.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override public void finish() {
        // closing is set before leave() so the render inside it already disables back.
        closing = true;
        leave();
        super.finish();
    }

    @Override public void finishAfterTransition() {
        closing = true;
        leave();
        super.finishAfterTransition();
    }

    private boolean current(long expected) {
        return visible && !closing && expected == generation && !isFinishing() && !isDestroyed();
    }

    private boolean canNavigate() {
        return current(generation) && !loading;
    }

    /**
     * Bumping the generation invalidates every in-flight callback at once. The method is
     * synchronized against the worker's reader handoff, and render() is guarded because this can
     * run before binding exists.
     */
    private synchronized void leave() {
        visible = false;
        generation++;
        loading = false;
        policyLoading = false;
        policy = null;
        if (policyReader != null) {
            policyReader.close();
            policyReader = null;
        }
        if (documentDialog != null) {
            documentDialog.dismiss();
            documentDialog = null;
        }
        if (pending != null) pending.cancel(true);
        pending = null;
        worker.purge();
        if (binding != null) render();
    }

    private synchronized void loadLanguage() {
        if (!visible || closing) return;
        // Each load gets its own token; e.g. generation 4 gives expected 5, and a leave() raising
        // it to 6 makes load 5's results be ignored.
        long expected = ++generation;
        if (policyReader != null) {
            policyReader.close();
            policyReader = null;
        }
        if (pending != null) pending.cancel(true);
        worker.purge();
        loading = true;
        policyLoading = false;
        policy = null;
        render();
        try {
            pending = worker.submit(() -> {
                PageUiLanguage.Choice choice = PageUiLanguage.readOnWorker(getApplicationContext());
                // The language is applied on the UI thread, and policyLoading turns on only when
                // the policy fetch will follow.
                runOnUiThread(() -> {
                    if (!current(expected)) return;
                    words = PageUiLanguage.resources(this, choice);
                    languageReadable = choice.readable;
                    loading = false;
                    policyLoading = choice.readable;
                    render();
                });
                // Checked again on the worker so nothing is fetched for a stale load or an
                // unreadable language.
                if (!choice.readable || !current(expected)) return;
                PublicViewerPolicy reader = null;
                try {
                    reader = new PublicViewerPolicy(BuildConfig.CATALOG_API_BASE_URL);
                    // A reader is registered under the lock only while this load is current.
                    // Either leave() later sees and closes it, or this check sees the bumped
                    // generation and closes it here.
                    synchronized (TermsPrivacyActivity.this) {
                        if (!current(expected)) {
                            reader.close();
                            return;
                        }
                        policyReader = reader;
                    }
                    // Passes a check of whether this load is still current into the read.
                    PublicViewerPolicy.Documents loaded = reader.read(getApplicationContext(),
                            () -> current(expected));
                    runOnUiThread(() -> {
                        if (!current(expected)) return;
                        policy = loaded;
                        policyLoading = false;
                        render();
                    });
                } catch (Exception unavailable) {
                    // Any failure during the fetch clears the policy, which brings back the
                    // unavailable note and the retry button.
                    runOnUiThread(() -> {
                        if (!current(expected)) return;
                        policy = null;
                        policyLoading = false;
                        render();
                    });
                } finally {
                    // The worker always closes its own reader, but clears the field only if a
                    // newer load has not replaced it.
                    if (reader != null) {
                        reader.close();
                        synchronized (TermsPrivacyActivity.this) {
                            if (policyReader == reader) policyReader = null;
                        }
                    }
                }
            });
        } catch (RuntimeException unavailable) {
            // Reached when submit is rejected, e.g. after shutdownNow in onDestroy; the status
            // then reports that the language was not read.
            if (current(expected)) {
                loading = false;
                languageReadable = false;
                render();
            }
        }
    }

    private String text(int id) {
        // Until the first language load finishes, the app's default resources supply the text.
        return (words == null ? getResources() : words).getString(id);
    }

    private void showDocument(boolean terms) {
        // Documents open only after the policy has loaded and while navigation is allowed.
        if (!canNavigate() || policy == null) return;
        PublicViewerPolicy.Documents loaded = policy;
        PublicViewerPolicy.Document document = terms ? loaded.terms : loaded.privacy;
        TextView body = new TextView(this);
        body.setText(PublicAccountRegistrationActivity.formatPolicyDocument(document.content));
        body.setTextSize(15);
        body.setTextColor(0xFF281D31);
        body.setTextIsSelectable(true);
        body.setMovementMethod(LinkMovementMethod.getInstance());
        // 24 dp padding, e.g. 72 px at density 3.0.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        body.setPadding(padding, padding, padding, padding);
        ScrollView content = new ScrollView(this);
        content.addView(body);
        documentDialog = new AlertDialog.Builder(this)
                .setTitle(text(terms ? R.string.terms_terms : R.string.terms_privacy))
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // The field is cleared on dismissal so leave() does not dismiss a dialog that is already
        // gone.
        documentDialog.setOnDismissListener(dialog -> documentDialog = null);
        documentDialog.show();
    }

    private void render() {
        if (binding == null) return;
        binding.termsTopBar.setTitle(text(R.string.terms_heading));
        binding.termsTopBar.setBackContentDescription(text(R.string.settings_back));
        binding.termsTermsTitle.setText(text(R.string.terms_terms));
        binding.termsPrivacyTitle.setText(text(R.string.terms_privacy));
        binding.termsChoicesTitle.setText(text(R.string.terms_choices));
        // The note shows the loaded document's version, otherwise a loading or unavailable
        // message.
        binding.termsTermsNote.setText(policy != null ? policy.terms.version
                : text(policyLoading ? R.string.terms_policy_loading : R.string.terms_policy_unavailable));
        binding.termsPrivacyNote.setText(policy != null ? policy.privacy.version
                : text(policyLoading ? R.string.terms_policy_loading : R.string.terms_policy_unavailable));
        binding.termsChoicesNote.setText(text(R.string.consent_management_title));
        binding.termsLanguageHeading.setText(text(R.string.terms_language_heading));
        binding.termsLanguageNote.setText(text(R.string.terms_language_note));
        binding.termsLanguage.setText(text(R.string.settings_language_region));
        binding.termsUnavailable.setText(text(R.string.terms_policy_retry));
        // Retry appears only once all loading has stopped and no policy is present.
        binding.termsUnavailable.setVisibility(!loading && !policyLoading && policy == null
                ? View.VISIBLE : View.GONE);
        binding.termsUnavailable.setEnabled(canNavigate() && !policyLoading);
        // Priority is language loading, then unreadable language, then policy loading; e.g.
        // loading false, readable true and policyLoading true shows the policy loading text.
        binding.termsStatus.setText(loading ? text(R.string.interface_language_loading)
                : (!languageReadable ? text(R.string.terms_language_not_read)
                : (policyLoading ? text(R.string.terms_policy_loading) : "")));
        binding.termsStatus.setVisibility(loading || !languageReadable || policyLoading
                ? View.VISIBLE : View.GONE);
        for (View item : new View[] {binding.termsTerms, binding.termsPrivacy}) {
            boolean ready = canNavigate() && policy != null;
            item.setEnabled(ready);
            item.setClickable(ready);
            item.setFocusable(ready);
        }
        binding.termsChoices.setEnabled(canNavigate());
        binding.termsChoices.setClickable(canNavigate());
        binding.termsChoices.setFocusable(canNavigate());
        binding.termsLanguage.setEnabled(canNavigate());
        binding.termsLanguage.setClickable(canNavigate());
        // Back depends only on visibility and closing, so it still works during loading.
        binding.termsTopBar.setBackEnabled(visible && !closing);
    }
}
