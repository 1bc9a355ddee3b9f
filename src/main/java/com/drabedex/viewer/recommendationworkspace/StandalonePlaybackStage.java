/*
 * Styles and lays out the standalone playback stage. styleRailIcons and syncRailAlpha set icon
 * tint, size and enabled alpha on the non-null rail buttons. installResponsiveLayout registers an
 * insets listener that pads the header and sets the control scroller's margins. It also registers
 * a layout listener that sizes the scroller from the panel's measured height and places the rail
 * above the controls and the subtitle reserve. The two listeners share the latest left, right and
 * bottom insets through an array, and each pass runs the optional subtitle-safety callback.
 */
package com.drabedex.viewer.recommendationworkspace;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.CaptioningManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.media3.ui.PlayerView;

import com.drabedex.viewer.R;

/**
 * Presentation of the standalone playback stage: the right rail's icon styling and enabled-state
 * alpha, and the inset + responsive layout (panel sizing, rail clearance, subtitle-safety dispatch).
 */
final class StandalonePlaybackStage {
    private StandalonePlaybackStage() {}

    /**
     * Tints each right-rail tool control's icon white at a fixed icon size and places it above
     * the Button's text.
     */
    static void styleRailIcons(Context context, Button episodes,
            Button tracks, Button subtitles, Button quality) {
        int toolIconPx = RecommendationPresentation.dp(context, 22);
        // The tracks button shows the globe icon when there is no subtitles button and the audio
        // icon otherwise. A null button in any pair is skipped.
        Object[][] pairs = {
                {episodes, R.drawable.player_grid},
                {tracks, subtitles == null
                        ? R.drawable.player_globe
                        : R.drawable.ic_player_audio},
                {subtitles, R.drawable.ic_player_subtitles},
                {quality, R.drawable.player_settings},
                        };
        for (Object[] pair : pairs) {
            Button button = (Button) pair[0];
            if (button == null) continue;
            Drawable icon = context.getDrawable((Integer) pair[1]);
            if (icon == null) continue;
            // mutate gives this button its own drawable state, so the white tint does not change
            // other users of the same resource.
            icon = icon.mutate();
            icon.setTint(Color.WHITE);
            // setCompoundDrawables draws with the drawable's own bounds, so without these bounds
            // the icon would not be sized.
            icon.setBounds(0, 0, toolIconPx, toolIconPx);
            button.setCompoundDrawables(null, icon, null, null);
        }
    }

    /** Dims disabled rail controls and shows enabled ones fully opaque. */
    static void syncRailAlpha(Button... buttons) {
        for (Button button : buttons) {
            if (button == null) continue;
            button.setAlpha(button.isEnabled() ? 1f : .45f);
        }
    }

    /**
     * Applies the standalone playback stage's inset + responsive layout. The control panel's
     * natural height is measured for the current stage width and clamped to a fraction of the
     * stage height; the right rail keeps clearance above the panel and subtitles, and its
     * orientation follows the live stage aspect.
     */
    static void installResponsiveLayout(Context context,
            FrameLayout stage, PlayerView player, View header,
            ScrollView scroller, LinearLayout playbackPanel,
            View railViews,
            Runnable publishSubtitleSafety) {
        int pad = RecommendationPresentation.dp(context, 10);
        int top = RecommendationPresentation.dp(context, 10);
        int bottom = RecommendationPresentation.dp(context, 6);
        int side = RecommendationPresentation.dp(context, 16);
        int edge = RecommendationPresentation.dp(context, 10);
        // Slots 0, 1 and 2 hold the left, right and bottom insets written by the insets listener
        // and read by the layout listener. They stay zero until the first insets dispatch.
        int[] systemInsets = new int[3];
        stage.setOnApplyWindowInsetsListener((view, insets) -> {
            int topInset = insets.getSystemWindowInsetTop();
            int bottomInset = insets.getSystemWindowInsetBottom();
            int leftInset = insets.getSystemWindowInsetLeft();
            int rightInset = insets.getSystemWindowInsetRight();
            // On API 30 and later, the visible system-bar and display-cutout insets replace the
            // older system-window values.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets visible = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                topInset = visible.top;
                bottomInset = visible.bottom;
                leftInset = visible.left;
                rightInset = visible.right;
            }
            systemInsets[0] = leftInset;
            systemInsets[1] = rightInset;
            systemInsets[2] = bottomInset;
            if (header != null) {
                header.setPadding(pad + leftInset, top + topInset, pad + rightInset,
                        bottom);
            }
            if (scroller != null) {
                FrameLayout.LayoutParams controlsParams = (FrameLayout.LayoutParams)
                        scroller.getLayoutParams();
                // Layout params are reassigned only when a margin differs, since setLayoutParams
                // requests another layout.
                if (controlsParams != null
                        && (controlsParams.getMarginStart() != side + leftInset
                        || controlsParams.getMarginEnd() != side + rightInset
                        || controlsParams.bottomMargin != edge + bottomInset)) {
                    controlsParams.setMarginStart(side + leftInset);
                    controlsParams.setMarginEnd(side + rightInset);
                    controlsParams.bottomMargin = edge + bottomInset;
                    scroller.setLayoutParams(controlsParams);
                }
            }
            // Posted rather than run directly, so the callback executes after the current insets
            // dispatch.
            if (publishSubtitleSafety != null) stage.post(publishSubtitleSafety);
            return insets;
        });
        // Requests an insets pass so the listener runs once after installation.
        stage.requestApplyInsets();
        stage.addOnLayoutChangeListener((view, left, uiTop, right, bottomEdge, oldLeft, oldTop,
                oldRight, oldBottom) -> {
            int stageHeight = bottomEdge - uiTop;
            int stageWidth = right - left;
            if (stageHeight <= 0 || stageWidth <= 0
                    || scroller == null || playbackPanel == null) return;
            int gap = RecommendationPresentation.dp(context, 10);
            int bottomMargin = edge + systemInsets[2];
            int headHeight = header != null ? header.getBottom() : 0;
            // Example: a 1000 px stage with a 40 px bottom margin, a header ending at 120 and a 30
            // px gap leaves 1000-40-120-60 = 780. If dp(240) is 720, the target is min(720, 500) =
            // 500 and finalHeight is 500.
            int available = Math.max(0, stageHeight - bottomMargin - headHeight - gap * 2);
            int target = Math.min(RecommendationPresentation.dp(context, 240),
                    stageHeight / 2);
            int finalHeight = Math.min(target, available);
            // The width matches the scroller's margins from the insets listener: side margins plus
            // the left and right insets.
            int panelWidth = Math.max(0, stageWidth - side * 2 - systemInsets[0] - systemInsets[1]);
            // Measures at the exact panel width with an unbounded height to get the panel's
            // natural height.
            playbackPanel.measure(View.MeasureSpec.makeMeasureSpec(panelWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int naturalHeight = playbackPanel.getMeasuredHeight();
            // The height is at least dp(48) and at most finalHeight. In the example above, a
            // natural height of 300 yields 300.
            int controlHeight = Math.min(finalHeight, Math.max(
                    RecommendationPresentation.dp(context, 48), naturalHeight));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scroller.getLayoutParams();
            if (params != null && params.height != controlHeight) {
                params.height = controlHeight;
                scroller.setLayoutParams(params);
            }
            if (railViews != null) {
                // A wider-than-tall stage lays the rail out horizontally, and a taller one
                // vertically.
                if (railViews instanceof LinearLayout) {
                    ((LinearLayout) railViews).setOrientation(stageWidth > stageHeight
                            ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                }
                CaptioningManager captioning = context.getSystemService(CaptioningManager.class);
                float captionScale = captioning != null ? captioning.getFontScale() : 1f;
                int subtitleReserve = PlaybackSubtitleSizer.verticalReservePx(stage, captionScale);
                int preferredBottom = bottomMargin + controlHeight + subtitleReserve
                        + RecommendationPresentation.dp(context, 8);
                // Uses the measured height when there is one, or else the last laid-out height.
                int railHeight = railViews.getMeasuredHeight() > 0 ? railViews.getMeasuredHeight()
                        : railViews.getHeight();
                // Keeps the rail top below the header by stageHeight minus header, gap and rail
                // height, while never letting the rail sit lower than dp(12) above the controls.
                // railBottom then takes the lower of that and the preferred position above the
                // subtitles.
                int maximumBottom = Math.max(bottomMargin + controlHeight
                        + RecommendationPresentation.dp(context, 12),
                        stageHeight - headHeight - gap - railHeight);
                int railBottom = Math.min(preferredBottom, maximumBottom);
                int rightMargin = RecommendationPresentation.dp(context, 8) + systemInsets[1];
                FrameLayout.LayoutParams rail = (FrameLayout.LayoutParams) railViews.getLayoutParams();
                if (rail != null && (rail.bottomMargin != railBottom
                        || rail.getMarginEnd() != rightMargin)) {
                    rail.bottomMargin = railBottom;
                    rail.setMarginEnd(rightMargin);
                    railViews.setLayoutParams(rail);
                }
            }
            if (publishSubtitleSafety != null) publishSubtitleSafety.run();
        });
        // Without a callback, there is nothing for the extra layout listeners to publish.
        if (publishSubtitleSafety == null) return;
        View.OnLayoutChangeListener safetyChanged = (view, left, uiTop, right, bottomEdge, oldLeft, oldTop,
                oldRight, oldBottom) -> publishSubtitleSafety.run();
        View subtitleOverlay = player != null ? player.getSubtitleView() : null;
        // A layout change in the player, its subtitle view, header, scroller or rail republishes
        // subtitle safety, since each can move the free area.
        View[] safetyOwners = {player, subtitleOverlay, header, scroller, railViews};
        for (View view : safetyOwners) {
            if (view != null) view.addOnLayoutChangeListener(safetyChanged);
        }
    }
}
