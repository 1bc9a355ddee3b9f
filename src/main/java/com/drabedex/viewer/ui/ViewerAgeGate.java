/*
 * Builds and drives an age-confirmation screen inflated from a layout, switching it between a
 * loading state, a prompt and a detailed policy view. A caller builds it with an Activity and an
 * Actions callback, adds root() to a window, then calls show() on each state change. show() resets
 * text, visibility and listeners, so policyText(), policy(), resumeLogin() and exitLabel() only
 * last when called after it. Each show() records a generation number that is handed back to
 * Actions on every click, so the caller can tell which render a click came from.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.drabedex.viewer.R;
import com.drabedex.viewer.preferences.ViewerAgeConfirmation;

import java.util.Locale;

public final class ViewerAgeGate {
    /**
     * Callbacks for the buttons. Confirm, decline and language receive the generation captured by
     * the show() call that installed them. Back receives renderedGeneration as read at click time.
     */
    public interface Actions {
        void confirm(long generation);

        void decline(long generation);

        void language(long generation);

        void back(long generation);
    }

    private final Actions actions;
    private final View root;
    private final TextView title;
    private final TextView body;
    private final TextView status;
    private final TextView loadingSubtitle;
    private final View loadingSkeleton;
    private final View policyCard;
    private final View policyFacts;
    private final TextView detailsHeading;
    private final TextView localeLabel;
    private final TextView minimumLabel;
    private final TextView policyLabel;
    private final TextView localeValue;
    private final TextView minimumValue;
    private final TextView policyValue;
    private final Button confirm;
    private final Button decline;
    private final Button language;
    /**
     * Source of all localized text. Swapped by language() and read by show() and by the fallback
     * path in policy().
     */
    private Resources words;
    /**
     * Generation of the latest show(). The back listener set in policy() reads it lazily rather
     * than capturing it.
     */
    private long renderedGeneration;
    /**
     * Together with policyAvailable, this gates policy(). Details are only accepted after a
     * non-pending show() whose state was not UNAVAILABLE.
     */
    private boolean loading;
    private boolean policyAvailable;

    public ViewerAgeGate(Activity activity, Actions actions) {
        this.actions = actions;
        this.words = activity.getResources();
        root = activity.getLayoutInflater().inflate(R.layout.view_age_gate, null);
        title = root.findViewById(R.id.age_gate_title);
        body = root.findViewById(R.id.age_gate_body);
        status = root.findViewById(R.id.age_gate_status);
        loadingSubtitle = root.findViewById(R.id.age_gate_loading_subtitle);
        loadingSkeleton = root.findViewById(R.id.age_gate_loading_skeleton);
        policyCard = root.findViewById(R.id.age_gate_policy_card);
        policyFacts = root.findViewById(R.id.age_gate_policy_facts);
        detailsHeading = root.findViewById(R.id.age_gate_details_heading);
        localeLabel = root.findViewById(R.id.age_gate_locale_label);
        minimumLabel = root.findViewById(R.id.age_gate_minimum_label);
        policyLabel = root.findViewById(R.id.age_gate_policy_label);
        localeValue = root.findViewById(R.id.age_gate_locale_value);
        minimumValue = root.findViewById(R.id.age_gate_minimum_value);
        policyValue = root.findViewById(R.id.age_gate_policy_value);
        confirm = root.findViewById(R.id.age_gate_confirm);
        decline = root.findViewById(R.id.age_gate_decline);
        language = root.findViewById(R.id.age_gate_language);
        // A polite live region makes accessibility services announce status text changes without
        // interrupting current speech.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        int padding = dp(24);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            // From API 30, typed insets cover both the system bars and the display cutout. Older
            // releases fall back to the system window insets.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = safe.left;
                top = safe.top;
                right = safe.right;
                bottom = safe.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            // Sides and bottom get 24dp plus the inset, but the top takes the larger of the inset
            // and 36dp. For example, at density 2 with a 48px status bar the top is max(48, 72) =
            // 72. The insets are returned unconsumed.
            view.setPadding(padding + left, Math.max(top, dp(36)), padding + right, padding + bottom);
            return insets;
        });
    }

    public View root() {
        return root;
    }

    public void exitLabel(String text) {
        decline.setText(text);
    }

    /**
     * Overwrites the status and confirm texts that show() sets, so it must follow show() to stay
     * visible.
     */
    public void resumeLogin(String progress, String loginButton) {
        status.setText(progress);
        confirm.setText(loginButton);
    }

    /**
     * Only stores the resources; visible text changes on the next show() call.
     */
    public void language(Resources resources) {
        words = resources;
    }

    /**
     * A null typeface leaves its group of views unchanged.
     */
    public void fonts(Typeface body, Typeface display) {
        if (body != null) {
            this.body.setTypeface(body);
            status.setTypeface(body);
            loadingSubtitle.setTypeface(body);
            localeValue.setTypeface(body);
            minimumValue.setTypeface(body);
            policyValue.setTypeface(body);
        }
        if (display != null) {
            title.setTypeface(display);
            confirm.setTypeface(display);
            decline.setTypeface(display);
            language.setTypeface(display);
            detailsHeading.setTypeface(display);
            localeLabel.setTypeface(display);
            minimumLabel.setTypeface(display);
            policyLabel.setTypeface(display);
        }
        // Pads each button toward a 21sp line height by adding the gap between 21 × scaledDensity
        // and the font's own height (descent minus the negative ascent), floored at 0. For
        // example, 63px target minus a 50px font gives 13px. This runs after the typefaces are
        // set, so the metrics reflect the new font.
        for (Button button : new Button[]{confirm, decline, language}) {
            int extra = Math.round(21 * root.getResources().getDisplayMetrics().scaledDensity);
            Paint.FontMetricsInt metrics = button.getPaint().getFontMetricsInt();
            button.setLineSpacing(Math.max(0, extra - (metrics.descent - metrics.ascent)), 1f);
        }
    }

    public void show(ViewerAgeConfirmation.State state, boolean pending, long generation) {
        renderedGeneration = generation;
        loading = pending;
        // Policy details are possible only when not loading and the state is not UNAVAILABLE.
        policyAvailable = !pending && state != ViewerAgeConfirmation.State.UNAVAILABLE;
        title.setText(words.getString(pending ? R.string.age_gate_loading_title : R.string.age_gate_title));
        // Both the TextView and View minimum heights are set so neither constraint keeps an old
        // value.
        title.setMinHeight(dp(pending ? 39 : 74));
        title.setMinimumHeight(dp(pending ? 39 : 74));
        loadingSubtitle.setText(words.getString(R.string.age_gate_preparing));
        loadingSubtitle.setVisibility(pending ? View.VISIBLE : View.GONE);
        loadingSkeleton.setVisibility(pending ? View.VISIBLE : View.GONE);
        policyCard.setVisibility(policyAvailable ? View.VISIBLE : View.GONE);
        // Always hidden here; only a successful policy() call reveals the facts and the heading.
        policyFacts.setVisibility(View.GONE);
        detailsHeading.setVisibility(View.GONE);
        detailsHeading.setText(words.getString(R.string.age_gate_details_heading));
        localeLabel.setText(words.getString(R.string.age_gate_policy_language));
        minimumLabel.setText(words.getString(R.string.age_gate_minimum_age));
        policyLabel.setText(words.getString(R.string.age_gate_policy_content));
        confirm.setVisibility(pending ? View.GONE : View.VISIBLE);
        status.setMinHeight(dp(pending ? 53 : 90));
        status.setMinimumHeight(dp(pending ? 53 : 90));
        // The local name shadows the status field, hence this.status below. The cast requires the
        // parent to be a LinearLayout.
        LinearLayout.LayoutParams status = (LinearLayout.LayoutParams) this.status.getLayoutParams();
        status.topMargin = dp(pending ? 24 : 20);
        this.status.setLayoutParams(status);
        LinearLayout.LayoutParams exit = (LinearLayout.LayoutParams) decline.getLayoutParams();
        exit.topMargin = dp(pending ? 24 : 12);
        decline.setLayoutParams(exit);
        // The loading notice uses a code-built rounded background; otherwise the drawable resource
        // is restored.
        if (pending) {
            GradientDrawable notice = new GradientDrawable();
            notice.setColor(Color.parseColor("#EEF0FF"));
            notice.setCornerRadius(dp(16));
            this.status.setBackground(notice);
        } else {
            this.status.setBackgroundResource(R.drawable.age_gate_notice);
        }
        body.setVisibility(View.VISIBLE);
        body.setText(words.getString(R.string.age_gate_body));
        // In the UNAVAILABLE state the confirm button becomes a retry button.
        confirm.setText(words.getString(state == ViewerAgeConfirmation.State.UNAVAILABLE
                ? R.string.me_retry : R.string.age_gate_confirm));
        decline.setText(words.getString(R.string.age_gate_decline));
        language.setText(words.getString(R.string.age_gate_language));
        language.setContentDescription(words.getString(R.string.age_gate_language_description));
        this.status.setText(words.getString(pending
                ? R.string.age_gate_checking
                : state == ViewerAgeConfirmation.State.UNAVAILABLE
                        ? R.string.age_gate_unavailable : R.string.age_gate_local_note));
        // While pending, confirm is both hidden and disabled; decline and language stay usable.
        confirm.setEnabled(!pending);
        decline.setEnabled(true);
        language.setEnabled(true);
        buttonStyle(confirm, pending ? "#E5DFE9" : "#B92157", pending ? "#756D7C" : "#FFFFFF");
        buttonStyle(decline, "#FFFFFF", "#281D31");
        // The listeners replace earlier ones and capture this call's generation.
        confirm.setOnClickListener(view -> actions.confirm(generation));
        decline.setOnClickListener(view -> actions.decline(generation));
        language.setOnClickListener(view -> actions.language(generation));
    }

    /**
     * Null or empty text is ignored, so the default body from show() remains.
     */
    public void policyText(String policy) {
        if (policy != null && !policy.isEmpty()) {
            body.setText(policy);
        }
    }

    /**
     * Fills the facts card from a policy object or, on any failure, falls back to an unavailable
     * message.
     */
    public void policy(JsonObject policy) {
        if (loading || !policyAvailable) {
            return;
        }
        // Missing members, wrong JSON types and the explicit incomplete check all land in the
        // RuntimeException handler. All parsing happens before any view changes.
        try {
            JsonObject text = policy.getAsJsonObject("text");
            String localeText = policy.get("locale").getAsString();
            String version = policy.get("policy_version").getAsString();
            String policyBody = text.get("body").getAsString();
            String policyTitle = text.get("title").getAsString();
            String acceptText = text.get("confirm").getAsString();
            String declineText = text.get("decline").getAsString();
            long minimum = policy.get("minimum_age").getAsLong();
            // Blank or whitespace-only strings, or a minimum age of zero or below, count as
            // incomplete.
            if (localeText.trim().isEmpty()
                    || version.trim().isEmpty()
                    || policyBody.trim().isEmpty()
                    || policyTitle.trim().isEmpty()
                    || acceptText.trim().isEmpty()
                    || declineText.trim().isEmpty()
                    || minimum <= 0) {
                throw new IllegalArgumentException("Incomplete age policy");
            }
            // Shows the locale's name in its own language; for example, the tag "de-DE" gives
            // "Deutsch (Deutschland)".
            Locale locale = Locale.forLanguageTag(localeText);
            title.setText(policyTitle);
            confirm.setText(acceptText);
            decline.setText(declineText);
            localeValue.setText(locale.getDisplayName(locale));
            // A minimum of 18 is shown as "18+".
            minimumValue.setText(Long.toString(minimum) + "+");
            policyValue.setText(policyBody);
            // The body is hidden because policyValue in the facts card now carries the policy
            // text.
            body.setVisibility(View.GONE);
            detailsHeading.setVisibility(View.VISIBLE);
            policyFacts.setVisibility(View.VISIBLE);
        } catch (RuntimeException ex) {
            // Clearing this flag makes later policy() calls no-ops until the next show(). Confirm
            // is disabled and decline becomes a back button.
            policyAvailable = false;
            title.setText(words.getString(R.string.age_gate_title));
            policyValue.setText("");
            localeValue.setText("");
            minimumValue.setText("");
            policyFacts.setVisibility(View.GONE);
            detailsHeading.setVisibility(View.GONE);
            body.setText(words.getString(R.string.age_gate_policy_unavailable));
            body.setVisibility(View.VISIBLE);
            status.setText(words.getString(R.string.age_gate_policy_unavailable));
            confirm.setEnabled(false);
            decline.setText(words.getString(R.string.first_consent_workspace_exit));
            decline.setOnClickListener(view -> actions.back(renderedGeneration));
        }
    }

    /**
     * Creates a fresh rounded background for each call, with fill and text colors parsed from hex
     * strings.
     */
    private void buttonStyle(Button button, String fill, String text) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor(fill));
        background.setCornerRadius(dp(14));
        button.setBackground(background);
        button.setTextColor(Color.parseColor(text));
    }

    /**
     * Converts dp to pixels with rounding; for example, 24dp at density 2.625 gives 63px.
     */
    private int dp(int value) {
        return Math.round(value * root.getResources().getDisplayMetrics().density);
    }
}
