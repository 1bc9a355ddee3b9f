/*
 * Builds a full-screen recommendation player view tree in code and switches its overlays as
 * playback and loading state changes. The root frame stacks these views in order: the supplied
 * media frame, a poster, top and bottom gradients, a header with search and actions buttons, a
 * share rail, the source, title and status text, a watch button, and two full-screen panels for
 * errors and actions. Callers attach click handlers to the exposed buttons, then call words(),
 * fonts(), actionInsets() and layout() as strings, fonts, window insets or size change. While
 * either panel shows, the other root children are hidden from accessibility and the status bar
 * switches to light mode. Two nested helpers rebuild an existing player layout so a toggle button
 * opens a controls panel, and they raise the media container while that panel shows.
 */
package com.drabedex.viewer.recommendationworkspace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.ui.LiveCatalogDetailActivity;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Consistent Home-based visual system for the Recommendation player. */
final class RecommendationPresentation {
    /**
     * Children draw in the order they are added, so the action panel, added last, covers the error
     * panel and every other overlay.
     */
    final FrameLayout root;
    final PlaybackPoster poster;
    private final Button actions;
    final Button share;
    final Button find;
    final TextView heading;
    final TextView language;
    final TextView source;
    final TextView status;
    final TextView title;
    final Button watch;
    /**
     * Holds the importantForAccessibility value each root child had before an overlay appeared,
     * keyed by view identity, so the values can be restored once no overlay is visible.
     */
    private final IdentityHashMap<View, Integer> actionAccessibility = new IdentityHashMap<>();
    /**
     * Starts as a no-op so showActions can always call it, and onActionsChanged replaces it.
     */
    private Consumer<Boolean> actionsChanged = shown -> {};
    final Button errorRegion;
    final Button errorRetry;
    final Button errorSearch;
    final Button balance;
    final Button chooseMarket;
    final Button retry;

    private final Context context;
    private final FrameLayout media;
    private final View topSurface;
    private final View bottomSurface;
    private final LinearLayout topOverlay;
    private final LinearLayout railOverlay;
    private final LinearLayout copyOverlay;
    private final TextView brand;
    private final TextView shareCaption;
    private final Button actionBack;
    private final Button actionClose;
    private final TextView actionTitle;
    private final TextView actionHint;
    private final ScrollView actionPanel;
    private final LinearLayout actionList;
    private final Button errorActions;
    private final TextView errorTitle;
    private final TextView errorMessage;
    private final LinearLayout errorList;
    private final ScrollView errorPanel;
    /**
     * Supplies every string this class looks up later. It starts as the context resources and is
     * replaced by words(Resources), so showActions picks up the newest set.
     */
    private Resources words;
    /**
     * Top system inset in raw pixels, clamped to zero or more by actionInsets.
     */
    private int topInsetPx;

    /**
     * Rebuilds the given LinearLayout into one FrameLayout stage that stacks the video, a controls
     * panel, a status caption and a toggle button, in that drawing order.
     */
    static final class Embedded {
        private final Context context;
        private final LinearLayout ownerRoot;
        private final FrameLayout stage;
        private final ScrollView controls;
        private final TextView status;
        private final Button toggle;

        Embedded(
                Context context,
                LinearLayout root,
                View video,
                ScrollView controls,
                TextView status
        ) {
            this.context = context;
            ownerRoot = root;
            this.controls = controls;
            this.status = status;
            // The status view is detached from its old parent first, because a view can have only
            // one parent and addView throws IllegalStateException otherwise.
            root.removeAllViews();
            ViewGroup originalParent = (ViewGroup) status.getParent();
            if (originalParent != null) originalParent.removeView(status);
            stage = new FrameLayout(context);
            root.addView(stage, new LinearLayout.LayoutParams(-1, -1));
            stage.addView(video, new FrameLayout.LayoutParams(-1, -1));
            // The controls start GONE, so nothing covers the video until failure() or the toggle
            // opens them.
            controls.setBackground(round(context, 0xEE24152C, 20));
            controls.setVisibility(View.GONE);
            stage.addView(controls);
            status.setTextColor(0xFFFFFFFF);
            status.setTextSize(13);
            status.setVisibility(View.GONE);
            status.setBackground(round(context, 0xCC24152C, 12));
            status.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8));
            stage.addView(status);
            toggle = new Button(context);
            toggle.setText("\u22EF");
            toggle.setTextColor(0xFFFFFFFF);
            toggle.setTextSize(18);
            toggle.setAllCaps(false);
            toggle.setMinWidth(0);
            toggle.setMinHeight(0);
            toggle.setMinimumWidth(0);
            toggle.setMinimumHeight(0);
            toggle.setPadding(0, 0, 0, 0);
            toggle.setStateListAnimator(null);
            toggle.setBackgroundTintList(null);
            toggle.setBackgroundResource(R.drawable.player_control_circle);
            toggle.setTag("viewer.recommendation.player_controls");
            toggle.setVisibility(View.GONE);
            // Each tap flips the controls between shown and hidden, whatever state was last set.
            toggle.setOnClickListener(view -> showControls(controls.getVisibility() != View.VISIBLE));
            FrameLayout.LayoutParams toggleParams = new FrameLayout.LayoutParams(
                    dp(context, 40), dp(context, 40), Gravity.END | Gravity.TOP
            );
            toggleParams.setMarginEnd(dp(context, 20));
            // Places the toggle as a 40dp square at the top end, 20dp in from the end edge and
            // 120dp down from the top.
            toggleParams.topMargin = dp(context, 120);
            stage.addView(toggle, toggleParams);
            // Panel and caption sizes depend on the stage size, so they are recomputed on every
            // layout pass.
            stage.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, orr, ob) -> layout());
            words(context.getResources());
        }

        void words(Resources words) {
            toggle.setContentDescription(words.getString(R.string.recommendation_player_controls));
        }

        /**
         * Has the same effect as ready(): the status caption and toggle are hidden and the
         * controls close.
         */
        void loading() {
            status.setVisibility(View.GONE);
            toggle.setVisibility(View.GONE);
            showControls(false);
        }

        void ready() {
            status.setVisibility(View.GONE);
            toggle.setVisibility(View.GONE);
            showControls(false);
        }

        /**
         * The only state that shows the status caption and toggle, and it opens the controls at
         * once.
         */
        void failure() {
            status.setVisibility(View.VISIBLE);
            toggle.setVisibility(View.VISIBLE);
            showControls(true);
        }

        /**
         * Hidden controls become GONE. The parent's elevation changes only when the parent carries
         * the media tag, so that container draws above lower siblings while the panel is open.
         */
        private void showControls(boolean shown) {
            controls.setVisibility(shown ? View.VISIBLE : View.GONE);
            ViewParent parent = ownerRoot.getParent();
            if (parent instanceof View
                    && "viewer.recommendation.media".equals(((View) parent).getTag())) {
                ((View) parent).setElevation(shown ? dp(context, 20) : 0);
            }
            layout();
        }

        /**
         * Does nothing until the stage has a size. For example, at density 2 on a 1080x1600 stage,
         * the panel is min(640, 800) = 640 px tall and 1000 px wide with a 168 px bottom margin.
         * The caption is 984 px wide and sits 184 px from the bottom, or 824 px while the controls
         * show, so it stays above the panel.
         */
        private void layout() {
            int width = stage.getWidth();
            int height = stage.getHeight();
            if (width <= 0 || height <= 0) return;
            int maxHeight = Math.min(dp(context, 320), height / 2);
            FrameLayout.LayoutParams panel = new FrameLayout.LayoutParams(
                    width - dp(context, 40), maxHeight, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM
            );
            panel.bottomMargin = dp(context, 84);
            controls.setLayoutParams(panel);
            FrameLayout.LayoutParams caption = new FrameLayout.LayoutParams(
                    width - dp(context, 48), FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM
            );
            caption.bottomMargin = controls.getVisibility() == View.VISIBLE
                    ? dp(context, 92) + maxHeight
                    : dp(context, 92);
            status.setLayoutParams(caption);
        }
    }

    /**
     * Adapts a root that holds the native PlayerView: it moves the subtitle view and the control
     * header, hides the rail, pause button, gradients and gesture layer, and shows the controls in
     * a rounded panel opened by a toggle.
     */
    static final class NativeEmbedded {
        private final Context context;
        private final FrameLayout root;
        private final ScrollView controls;
        private final Button toggle;
        private final View recovery;
        private final Runnable subtitleSafety;
        /**
         * Stays 0 until the constructor calls loading(). After that it is 1 for loading, 2 for
         * ready and 3 for a message, and it lets present() and message() skip repeat calls.
         */
        private int state;

        NativeEmbedded(
                Context context,
                FrameLayout root,
                ScrollView controls,
                View controlHeader,
                View recovery,
                Runnable subtitleSafety
        ) {
            this.context = context;
            this.root = root;
            this.controls = controls;
            this.recovery = recovery;
            this.subtitleSafety = subtitleSafety;
            PlayerView video = root.findViewById(R.id.native_playback_video);
            // getSubtitleView can return null, in which case the subtitle step is skipped.
            // Otherwise the subtitle is moved to fill the PlayerView directly.
            SubtitleView subtitle = video.getSubtitleView();
            if (subtitle != null) {
                ViewGroup originalParent = (ViewGroup) subtitle.getParent();
                if (originalParent != null) originalParent.removeView(subtitle);
                video.addView(subtitle, new FrameLayout.LayoutParams(-1, -1));
            }
            ViewGroup headerParent = (ViewGroup) controlHeader.getParent();
            if (headerParent != null) headerParent.removeView(controlHeader);
            ((LinearLayout) controls.getChildAt(0)).addView(
                    controlHeader, 0, new LinearLayout.LayoutParams(-1, -2)
            );
            View rail = root.findViewById(R.id.native_playback_rail);
            if (rail != null) rail.setVisibility(View.GONE);
            View pause = root.findViewById(R.id.native_playback_pause);
            if (pause != null) pause.setVisibility(View.GONE);
            // Each of these views is optional: findViewById returns null when an id is absent, and
            // that view is skipped.
            for (int id : new int[] {
                    R.id.native_playback_top_gradient,
                    R.id.native_playback_bottom_gradient,
                    R.id.native_playback_gesture_layer
            }) {
                View view = root.findViewById(id);
                if (view != null) view.setVisibility(View.GONE);
            }
            controls.setBackground(round(context, 0xEE24152C, 20));
            // Unlike Embedded, hidden controls are INVISIBLE rather than GONE, so they still take
            // part in measure and layout.
            controls.setVisibility(View.INVISIBLE);
            toggle = new Button(context);
            toggle.setText("\u22EF");
            toggle.setTextColor(0xFFFFFFFF);
            toggle.setTextSize(18);
            toggle.setAllCaps(false);
            toggle.setMinWidth(0);
            toggle.setMinHeight(0);
            toggle.setMinimumWidth(0);
            toggle.setMinimumHeight(0);
            toggle.setPadding(0, 0, 0, 0);
            toggle.setStateListAnimator(null);
            toggle.setBackgroundTintList(null);
            toggle.setBackgroundResource(R.drawable.player_control_circle);
            toggle.setTag("viewer.recommendation.player_controls");
            toggle.setOnClickListener(view -> showControls(controls.getVisibility() != View.VISIBLE));
            FrameLayout.LayoutParams toggleParams = new FrameLayout.LayoutParams(
                    dp(context, 40), dp(context, 40), Gravity.END | Gravity.TOP
            );
            toggleParams.setMarginEnd(dp(context, 20));
            toggleParams.topMargin = dp(context, 120);
            root.addView(toggle, toggleParams);
            root.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, orr, ob) -> layout());
            words(context.getResources());
            // Moves the state from 0 to 1, which hides the controls and posts the subtitle safety
            // runnable for the first time.
            loading();
        }

        void words(Resources words) {
            toggle.setContentDescription(words.getString(R.string.recommendation_player_controls));
        }

        void loading() {
            present(1);
        }

        void ready() {
            present(2);
        }

        /**
         * Only the first call in state 3 opens the controls. If the user closes them with the
         * toggle, later message calls leave them closed.
         */
        void message(boolean recover) {
            if (state != 3) {
                state = 3;
                showControls(true);
            }
            // The scroll waits for a later frame so that recovery has a measured size. It is
            // dropped if the controls were hidden in the meantime or recovery still has zero width
            // or height. Passing true asks the scrolling parents to jump without animation.
            if (recover && controls.getVisibility() == View.VISIBLE) {
                controls.post(() -> {
                    if (controls.getVisibility() != View.VISIBLE
                            || recovery.getWidth() <= 0
                            || recovery.getHeight() <= 0) return;
                    recovery.requestRectangleOnScreen(
                            new Rect(0, 0, recovery.getWidth(), recovery.getHeight()), true);
                });
            }
        }

        /**
         * Leaving state 3 for loading or ready always closes the controls, and a call that repeats
         * the current state changes nothing.
         */
        private void present(int nextState) {
            if (state == nextState) return;
            state = nextState;
            showControls(false);
        }

        /**
         * The subtitle safety runnable is posted after each change, so it runs only after the new
         * visibility and layout params have been applied.
         */
        private void showControls(boolean shown) {
            controls.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
            ViewParent parent = root.getParent();
            if (parent instanceof View
                    && "viewer.recommendation.media".equals(((View) parent).getTag())) {
                ((View) parent).setElevation(shown ? dp(context, 20) : 0);
            }
            layout();
            controls.post(subtitleSafety);
        }

        /**
         * At density 3 on a 1080x1920 root, 360dp is 1080 px and half the height is 960, so the
         * panel is 960 px tall and 960 px wide with a 252 px bottom margin.
         */
        private void layout() {
            int width = root.getWidth();
            int height = root.getHeight();
            if (width <= 0 || height <= 0) return;
            int maximumHeight = Math.min(dp(context, 360), height / 2);
            FrameLayout.LayoutParams panel = new FrameLayout.LayoutParams(
                    width - dp(context, 40),
                    maximumHeight,
                    Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM
            );
            panel.bottomMargin = dp(context, 84);
            controls.setLayoutParams(panel);
        }
    }

    /**
     * media must have no parent before this call, since addView throws otherwise. The order of the
     * addView calls below sets the drawing order from the video up to the panels.
     */
    RecommendationPresentation(Context context, FrameLayout media) {
        this.context = context;
        this.media = media;
        words = context.getResources();
        root = new FrameLayout(context);
        root.setTag("viewer.recommendation.workspace");
        root.setBackgroundColor(0xFF24152C);
        root.addView(media, new FrameLayout.LayoutParams(-1, -1));
        ImageView posterView = new ImageView(context);
        posterView.setId(R.id.native_playback_poster);
        posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        posterView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        posterView.setVisibility(View.GONE);
        root.addView(posterView, new FrameLayout.LayoutParams(-1, -1));
        // The poster starts hidden and is never read by accessibility services.
        poster = new PlaybackPoster(posterView);

        topSurface = new View(context);
        topSurface.setBackgroundResource(R.drawable.home_top_gradient);
        // Top gradient 188dp tall, bottom gradient 380dp tall, both full width.
        root.addView(topSurface, new FrameLayout.LayoutParams(-1, dp(context, 188), Gravity.TOP));
        bottomSurface = new View(context);
        bottomSurface.setBackgroundResource(R.drawable.home_bottom_gradient);
        root.addView(bottomSurface, new FrameLayout.LayoutParams(-1, dp(context, 380), Gravity.BOTTOM));

        topOverlay = new LinearLayout(context);
        topOverlay.setOrientation(LinearLayout.VERTICAL);
        topOverlay.setPadding(dp(context, 20), dp(context, 16), dp(context, 20), 0);
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        brand = textView(null, 20, 0xFFFFFFFF);
        brand.setText(R.string.app_name);
        brand.setTypeface(Typeface.DEFAULT_BOLD);
        brand.setShadowLayer(4, 0, 1.5F, 0x80000000);
        // Weight 1 gives the brand all remaining width, which pushes the search and actions
        // buttons to the end.
        header.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
        find = iconButton(R.drawable.ic_search);
        header.addView(find, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
        actions = button();
        actions.setTag("viewer.recommendation.actions");
        actions.setText("\u22EF");
        actions.setTextSize(20);
        actions.setTextColor(0xFFFFFFFF);
        actions.setGravity(Gravity.CENTER);
        actions.setBackgroundResource(R.drawable.player_control_circle);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                dp(context, 48), dp(context, 48)
        );
        actionParams.setMarginStart(dp(context, 8));
        header.addView(actions, actionParams);
        topOverlay.addView(header, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout chips = new LinearLayout(context);
        chips.setOrientation(LinearLayout.HORIZONTAL);
        chips.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-1, -2);
        chipParams.topMargin = dp(context, 12);
        // The heading and language chips are single-line pills with a 28dp fixed height.
        heading = textView(null, 12, 0xFF24152C);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setGravity(Gravity.CENTER);
        heading.setBackgroundResource(R.drawable.home_light_chip);
        heading.setPadding(dp(context, 14), 0, dp(context, 14), 0);
        heading.setMinHeight(dp(context, 28));
        chips.addView(heading, new LinearLayout.LayoutParams(-2, dp(context, 28)));
        language = textView("viewer.recommendation.language", 12, 0xFFFFFFFF);
        language.setGravity(Gravity.CENTER);
        language.setBackgroundResource(R.drawable.home_glass_chip);
        language.setPadding(dp(context, 14), 0, dp(context, 14), 0);
        language.setMinHeight(dp(context, 28));
        LinearLayout.LayoutParams languageParams = new LinearLayout.LayoutParams(
                -2, dp(context, 28)
        );
        languageParams.setMarginStart(dp(context, 8));
        chips.addView(language, languageParams);
        topOverlay.addView(chips, chipParams);
        // This overlay's top padding is rewritten by actionInsets so the header clears the status
        // bar.
        root.addView(topOverlay, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        railOverlay = new LinearLayout(context);
        railOverlay.setOrientation(LinearLayout.VERTICAL);
        railOverlay.setGravity(Gravity.CENTER_HORIZONTAL);

        share = iconButton(R.drawable.ic_share);
        shareCaption = railCaption();
        // The rail holds one item, share, and its topDp of 0 adds no extra top margin.
        addRailItem(railOverlay, share, shareCaption, 0);
        FrameLayout.LayoutParams railParams = new FrameLayout.LayoutParams(
                dp(context, 62), -2, Gravity.END | Gravity.BOTTOM
        );
        railParams.setMarginEnd(dp(context, 14));
        // 92dp from the bottom clears the watch button, whose top edge sits at 18 + 52 = 70dp.
        railParams.bottomMargin = dp(context, 92);
        root.addView(railOverlay, railParams);

        copyOverlay = new LinearLayout(context);
        copyOverlay.setOrientation(LinearLayout.VERTICAL);
        source = textView("viewer.recommendation.source", 11, 0xFFE0D8E6);
        source.setShadowLayer(3, 0, 1, 0x80000000);
        copyOverlay.addView(source, new LinearLayout.LayoutParams(-1, -2));
        title = textView("viewer.recommendation.title", 28, 0xFFFFFFFF);
        title.setMaxLines(2);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        title.setShadowLayer(6, 0, 2, 0xA6000000);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(context, 4);
        copyOverlay.addView(title, titleParams);
        status = textView("viewer.recommendation.status", 13, 0xFFF2EAF8);
        status.setMaxLines(2);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        // setText also reaches onTextChanged, so non-empty status text shows the status and hides
        // the source, while empty or null text does the reverse. The two are never visible
        // together.
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                boolean message = text != null && text.length() > 0;
                status.setVisibility(message ? View.VISIBLE : View.GONE);
                source.setVisibility(message ? View.GONE : View.VISIBLE);
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = dp(context, 6);
        copyOverlay.addView(status, statusParams);
        FrameLayout.LayoutParams copyParams = new FrameLayout.LayoutParams(
                -1, -2, Gravity.BOTTOM | Gravity.START
        );
        copyParams.setMarginStart(dp(context, 20));
        // An end margin of 88dp leaves room for the 62dp rail plus its 14dp margin. A bottom
        // margin of 86dp keeps the text 16dp above the watch button.
        copyParams.setMarginEnd(dp(context, 88));
        copyParams.bottomMargin = dp(context, 86);
        root.addView(copyOverlay, copyParams);

        watch = button();
        watch.setTextSize(15);
        watch.setTextColor(0xFFFFFFFF);
        watch.setTypeface(Typeface.DEFAULT_BOLD);
        watch.setGravity(Gravity.CENTER);
        watch.setBackgroundResource(R.drawable.home_cta_selector);
        FrameLayout.LayoutParams watchParams = new FrameLayout.LayoutParams(
                -1, dp(context, 52), Gravity.BOTTOM
        );
        watchParams.setMarginStart(dp(context, 20));
        watchParams.setMarginEnd(dp(context, 20));
        watchParams.bottomMargin = dp(context, 18);
        root.addView(watch, watchParams);

        errorPanel = new ScrollView(context);
        errorPanel.setTag("viewer.recommendation.error_panel");
        errorPanel.setBackgroundColor(0xFFF7F6FA);
        errorPanel.setFillViewport(true);
        errorList = new LinearLayout(context);
        errorList.setOrientation(LinearLayout.VERTICAL);
        errorPanel.addView(errorList);
        errorTitle = new TextView(context);
        errorTitle.setTextColor(0xFF281D31);
        errorTitle.setTextSize(26);
        errorTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        ViewCompat.setAccessibilityHeading(errorTitle, true);
        errorList.addView(errorTitle, new LinearLayout.LayoutParams(-1, -2));
        errorMessage = new TextView(context);
        errorMessage.setTextColor(0xFF281D31);
        errorMessage.setTextSize(14);
        errorMessage.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
        errorMessage.setBackground(round(context, 0xFFFFF0F1, 16));
        errorMessage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams errorMessageParams =
                new LinearLayout.LayoutParams(-1, -2);
        errorMessageParams.topMargin = dp(context, 24);
        errorList.addView(errorMessage, errorMessageParams);
        // Buttons appear in the order they are created, and only the region button starts with
        // primary styling.
        errorRegion = menuButton(errorList, true);
        errorRetry = menuButton(errorList, false);
        errorSearch = menuButton(errorList, false);
        errorActions = menuButton(errorList, false);
        // The action panel opens over the error panel because it was added to root later.
        errorActions.setOnClickListener(view -> showActions(true));
        root.addView(errorPanel, new FrameLayout.LayoutParams(-1, -1));
        errorPanel.setVisibility(View.GONE);

        actionPanel = new ScrollView(context);
        actionPanel.setTag("viewer.recommendation.action_panel");
        actionPanel.setBackgroundColor(0xFFF7F6FA);
        actionPanel.setFillViewport(true);
        // The elevation makes the action panel draw over every root child without elevation.
        actionPanel.setElevation(dp(context, 12));
        actionList = new LinearLayout(context);
        actionList.setOrientation(LinearLayout.VERTICAL);
        actionPanel.addView(actionList);
        // Called here only to set the starting paddings, before any action list rows exist.
        actionInsets(0, 0);
        actionBack = button();
        actionBack.setTextColor(0xFFB92157);
        actionBack.setTextSize(14);
        actionBack.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        actionBack.setOnClickListener(view -> dismissActions());
        actionList.addView(actionBack, new LinearLayout.LayoutParams(-1, dp(context, 48)));
        actionTitle = new TextView(context);
        actionTitle.setTextColor(0xFF281D31);
        actionTitle.setTextSize(26);
        actionTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        ViewCompat.setAccessibilityHeading(actionTitle, true);
        addActionView(actionTitle, 24);
        actionHint = new TextView(context);
        actionHint.setTextColor(0xFF281D31);
        actionHint.setTextSize(14);
        actionHint.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
        actionHint.setBackground(round(context, 0xFFEEF0FF, 14));
        addActionView(actionHint, 24);
        balance = menuButton(actionList, true);
        balance.setId(R.id.recommendation_balance);
        chooseMarket = menuButton(actionList, false);
        retry = menuButton(actionList, false);
        actionClose = menuButton(actionList, false);
        actionClose.setOnClickListener(view -> dismissActions());
        root.addView(actionPanel, new FrameLayout.LayoutParams(-1, -1));
        actionPanel.setVisibility(View.GONE);

        actions.setOnClickListener(view -> showActions(actionPanel.getVisibility() != View.VISIBLE));
        // The listener is attached to the actions button and every focusable row of the panel, so
        // back reaches it wherever focus is while the panel is open. It does nothing otherwise.
        View.OnKeyListener dismiss = (view, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK || actionPanel.getVisibility() != View.VISIBLE) {
                return false;
            }
            // Consume the whole back press; the panel closes once the key is released.
            if (event.getAction() == KeyEvent.ACTION_UP) dismissActions();
            return true;
        };
        for (View view : new View[] {actions, actionBack, balance, chooseMarket, retry, actionClose}) {
            view.setOnKeyListener(dismiss);
        }
    }

    /**
     * Returns a single-line view that ends in an ellipsis. A null tag leaves the view untagged.
     */
    private TextView textView(String tag, float size, int color) {
        TextView view = new TextView(context);
        view.setTag(tag);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setIncludeFontPadding(false);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    private TextView railCaption() {
        TextView caption = textView(null, 11, 0xFFFFFFFF);
        caption.setGravity(Gravity.CENTER);
        caption.setMaxLines(2);
        caption.setShadowLayer(3, 0, 1, 0x80000000);
        return caption;
    }

    private void addRailItem(
            LinearLayout rail,
            Button button,
            TextView caption,
            int topDp
    ) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-1, -2);
        if (topDp > 0) itemParams.topMargin = dp(context, topDp);
        item.addView(button, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
        LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(-1, -2);
        captionParams.topMargin = dp(context, 4);
        item.addView(caption, captionParams);
        rail.addView(item, itemParams);
    }

    private Button button() {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        return button;
    }

    /**
     * Stacks the circle background under the tinted icon, which is inset 13dp on each side, so a
     * 48dp button shows a 22dp icon. mutate() keeps the tint off other users of the same drawable.
     * A text colour of 0 is fully transparent, so only the icon shows.
     */
    private Button iconButton(int drawable) {
        Button button = button();
        Drawable background = context.getDrawable(R.drawable.player_control_circle);
        Drawable icon = context.getDrawable(drawable).mutate();
        icon.setTint(0xFFFFFFFF);
        button.setBackground(new LayerDrawable(new Drawable[]{
                background,
                new InsetDrawable(icon, dp(context, 13))
        }));
        button.setTextColor(0);
        return button;
    }

    private void addActionView(View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(context, topDp);
        actionList.addView(view, params);
    }

    /**
     * Adds the button to parent with a 12dp top margin and a 52dp minimum height. primary picks
     * the filled colour and white text, otherwise a white background with dark text.
     */
    private Button menuButton(LinearLayout parent, boolean primary) {
        Button button = button();
        button.setTextSize(15);
        button.setTextColor(primary ? 0xFFFFFFFF : 0xFF281D31);
        button.setGravity(Gravity.CENTER);
        button.setPadding(
                dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8)
        );
        button.setMinimumHeight(dp(context, 52));
        button.setBackground(round(context, primary ? 0xFFB92157 : 0xFFFFFFFF, 14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(context, 12);
        parent.addView(button, params);
        return button;
    }

    /**
     * Negative insets become 0. For example, at density 2 with top 80 and bottom -5, the header's
     * top padding is 80 + 24 = 104, the action list's is 80, the error list's is 80 + 112 = 192,
     * and both lists get 64 px bottom padding. Insets are raw pixels, while the added amounts are
     * converted from dp.
     */
    void actionInsets(int top, int bottom) {
        topInsetPx = Math.max(0, top);
        topOverlay.setPadding(dp(context, 20), topInsetPx + dp(context, 12), dp(context, 20), 0);
        actionList.setPadding(
                dp(context, 24), topInsetPx, dp(context, 24),
                dp(context, 32) + Math.max(0, bottom)
        );
        errorList.setPadding(
                dp(context, 24), topInsetPx + dp(context, 56),
                dp(context, 24), dp(context, 32) + Math.max(0, bottom)
        );
    }

    /**
     * Keeps a single listener, so each call replaces the previous one.
     */
    void onActionsChanged(Consumer<Boolean> listener) {
        actionsChanged = listener;
    }

    boolean actionsShown() {
        return actionPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * The listener hears only real changes. Accessibility is updated before it runs, and the
     * scroll reset and focus on the back row happen only when the panel opens.
     */
    void showActions(boolean shown) {
        boolean wasShown = actionPanel.getVisibility() == View.VISIBLE;
        actionPanel.setVisibility(shown ? View.VISIBLE : View.GONE);
        updateOverlayAccessibility();
        if (shown != wasShown) actionsChanged.accept(shown);
        actions.setSelected(shown);
        actions.setContentDescription(words.getString(shown
                ? R.string.recommendation_actions_close
                : R.string.recommendation_actions
        ));
        if (shown && !wasShown) {
            actionPanel.scrollTo(0, 0);
            actionBack.requestFocus();
        }
    }

    /**
     * The action panel takes priority over the error panel. The snapshot is taken only while the
     * map is empty, so moving from the error panel to the action panel keeps the original values,
     * not the hidden ones. The status bar flag is set on a later frame from the visibility at that
     * moment. It is skipped when root is not on screen or the context is not an Activity.
     */
    private void updateOverlayAccessibility() {
        View visibleOverlay = actionsShown()
                ? actionPanel
                : errorPanel.getVisibility() == View.VISIBLE ? errorPanel : null;
        if (visibleOverlay != null && actionAccessibility.isEmpty()) {
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                actionAccessibility.put(child, child.getImportantForAccessibility());
            }
        }
        for (Map.Entry<View, Integer> item : actionAccessibility.entrySet()) {
            item.getKey().setImportantForAccessibility(visibleOverlay == null
                    ? item.getValue()
                    : item.getKey() == visibleOverlay
                            ? item.getValue()
                            : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            );
        }
        if (visibleOverlay == null) actionAccessibility.clear();
        root.post(() -> {
            if (!root.isShown() || !(context instanceof Activity)) return;
            View decor = ((Activity) context).getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            boolean lightSystemBars = actionsShown() || errorPanel.getVisibility() == View.VISIBLE;
            decor.setSystemUiVisibility(lightSystemBars
                    ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        });
    }

    /**
     * The empty and unconfigured messages count as a market problem: the region button is hidden
     * and the search button takes the primary colours. Any other message restores both. The text
     * is set even when shown is false.
     */
    void showRecommendationError(boolean shown, int message) {
        boolean marketRequired = message == R.string.recommendation_empty
                || message == R.string.recommendation_unconfigured;
        errorMessage.setText(words.getString(message));
        errorRegion.setVisibility(marketRequired ? View.GONE : View.VISIBLE);
        errorSearch.setBackground(round(context, marketRequired ? 0xFFB92157 : 0xFFFFFFFF, 14));
        errorSearch.setTextColor(marketRequired ? 0xFFFFFFFF : 0xFF281D31);
        errorPanel.setVisibility(shown ? View.VISIBLE : View.GONE);
        updateOverlayAccessibility();
    }

    /**
     * Returns false when the panel is already hidden, so a caller can treat back as not handled.
     * Focus then returns to the button that opened the panel, which is errorActions if the error
     * panel is up and the header actions button otherwise.
     */
    boolean dismissActions() {
        if (actionPanel.getVisibility() != View.VISIBLE) return false;
        showActions(false);
        (errorPanel.getVisibility() == View.VISIBLE ? errorActions : actions).requestFocus();
        return true;
    }

    /**
     * Hides the share rail while a market must be chosen.
     */
    void marketRequired(boolean required) {
        railOverlay.setVisibility(required ? View.GONE : View.VISIBLE);
    }

    /**
     * A null item clears the title and makes it neither focusable nor clickable. The first
     * accepted tap disables the title, so further taps start nothing until bindTitle runs again.
     * Taps are ignored when current reports false, and the activity start runs through dispatch
     * with the item id, market and language as extras.
     */
    void bindTitle(
            Activity host,
            RecommendationPage.Item item,
            String market,
            String language,
            BooleanSupplier current,
            Consumer<Runnable> dispatch
    ) {
        title.setText(item == null ? "" : item.title);
        title.setFocusable(item != null);
        title.setOnClickListener(item == null ? null : view -> {
            if (!title.isEnabled() || !current.getAsBoolean()) return;
            title.setEnabled(false);
            dispatch.accept(() -> host.startActivity(
                    new Intent(host, LiveCatalogDetailActivity.class)
                            .putExtra("drama_id", item.id)
                            .putExtra("market_code", market)
                            .putExtra("locale", language)));
        });
        title.setClickable(item != null);
        title.setEnabled(item != null);
    }

    /**
     * Every label is reloaded from the new resources, and the error message goes back to the
     * generic unavailable text, which replaces any text set by showRecommendationError. Call
     * showRecommendationError again afterwards to restore a specific message.
     */
    void words(Resources words) {
        this.words = words;
        // The title's click action gets a spoken label that names opening the details, while
        // performing it still runs the same click handler.
        ViewCompat.replaceAccessibilityAction(
                title,
                AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                words.getString(R.string.recommendation_open_details),
                (view, arguments) -> view.performClick()
        );
        find.setContentDescription(words.getString(R.string.catalog_search_action));
        share.setContentDescription(words.getString(R.string.recommendation_share));
        shareCaption.setText(words.getString(R.string.recommendation_share));
        actionBack.setText(words.getString(R.string.recommendation_actions_back));
        actionTitle.setText(words.getString(R.string.recommendation_actions));
        actionHint.setText(words.getString(R.string.recommendation_actions_hint));
        actionClose.setText(words.getString(R.string.recommendation_actions_done));
        errorTitle.setText(words.getString(R.string.recommendation_error_title));
        errorMessage.setText(words.getString(R.string.recommendation_unavailable));
        errorRegion.setText(words.getString(R.string.browse_market_open));
        errorRetry.setText(words.getString(R.string.recommendation_retry));
        errorSearch.setText(words.getString(R.string.catalog_search_action));
        errorActions.setText(words.getString(R.string.recommendation_actions));
        actions.setContentDescription(words.getString(actionPanel.getVisibility() == View.VISIBLE
                ? R.string.recommendation_actions_close
                : R.string.recommendation_actions));
    }

    /**
     * Returns all four typefaces in the index order that fonts() expects, or null if loading any
     * one of them throws.
     */
    static Typeface[] readFonts(Context context) {
        try {
            return new Typeface[] {
                    Typeface.createFromAsset(context.getAssets(), "fonts/Manrope-ExtraBold.ttf"),
                    Typeface.createFromAsset(context.getAssets(), "fonts/Manrope-Bold.ttf"),
                    Typeface.createFromAsset(context.getAssets(), "fonts/Manrope-Medium.ttf"),
                    Typeface.createFromAsset(context.getAssets(), "fonts/Manrope-Regular.ttf")
            };
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * A null array leaves the current typefaces as they are. The title and error panel text are
     * not changed here.
     */
    void fonts(Typeface[] typefaces) {
        if (typefaces == null) return;
        brand.setTypeface(typefaces[0]);
        for (TextView view : new TextView[] {heading, language, shareCaption, watch}) {
            view.setTypeface(typefaces[1]);
        }
        status.setTypeface(typefaces[2]);
        source.setTypeface(typefaces[3]);
        for (Button button : new Button[] {balance, chooseMarket, retry}) {
            button.setTypeface(typefaces[2]);
        }
    }

    /**
     * Width and height only gate the call. A font scale above 1.3 switches the title to 22sp,
     * allows three status lines and widens the end margin to 96dp. The margin is reassigned only
     * when it differs, because setLayoutParams requests a new layout.
     */
    void layout(int width, int height) {
        if (width <= 0 || height <= 0) return;
        boolean largeText = context.getResources().getConfiguration().fontScale > 1.3F;
        title.setTextSize(largeText ? 22 : 28);
        status.setMaxLines(largeText ? 3 : 2);
        FrameLayout.LayoutParams copyParams =
                (FrameLayout.LayoutParams) copyOverlay.getLayoutParams();
        int expectedEnd = dp(context, largeText ? 96 : 88);
        if (copyParams.getMarginEnd() != expectedEnd) {
            copyParams.setMarginEnd(expectedEnd);
            copyOverlay.setLayoutParams(copyParams);
        }
    }

    /**
     * Rounds density times value, so at density 2.625 a value of 13 gives 34.125 and becomes 34
     * px.
     */
    static int dp(Context context, float value) {
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }

    /**
     * Returns a new solid rounded rectangle each call, with the radius given in dp.
     */
    static GradientDrawable round(Context context, int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }
}
