/*
 * Computes subtitle text size and the screen band in which a PlayerView's subtitles may draw.
 * isEnglishTrackSelected feeds textSizeSp, which apply converts to pixels, and bandHeightPx sets
 * the height of the band that apply places between the bottom limit and the top bar. apply returns
 * the pixel size it last set, so the caller can pass it back as previousTextPx and skip redundant
 * resizing.
 */
package com.drabedex.viewer.recommendationworkspace;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.util.Locale;

/** Subtitle size and placement for the player. */
public final class PlaybackSubtitleSizer {
    public static final float ENGLISH_SIZE_FACTOR = 0.60f;
    public static final float BASE_TEXT_SIZE_SP = 18f;
    public static final float ENGLISH_SIZE_INCREASE_SP = 2f;
    public static final int HORIZONTAL_MARGIN_DP = 16;

    private PlaybackSubtitleSizer() {}

    public static boolean isEnglishLanguage(String language) {
        if (language == null) return false;
        // Tags are trimmed and lower-cased, so "EN-US" and "en_gb" count as English while
        // "english" does not.
        var normalized = language.trim().toLowerCase(Locale.ROOT);
        return "en".equals(normalized) || "eng".equals(normalized) ||
                normalized.startsWith("en-") || normalized.startsWith("en_");
    }

    public static boolean isEnglishTrackSelected(Tracks tracks) {
        if (tracks == null) return false;
        for (var group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSelected(i) &&
                        isEnglishLanguage(group.getTrackFormat(i).language)) return true;
            }
        }
        return false;
    }

    /**
     * Scales the base size by the caption scale; English captions are scaled down by
     * a factor and then increased by a fixed amount.
     */
    public static float textSizeSp(float captionScale, boolean englishSelected) {
        // Example: scale 1 with English gives 18 × 1 × 0.6 + 2 = 12.8 sp, without English 18 sp; a
        // scale of 0 or below is clamped to 0.1.
        var safeScale = Math.max(0.1f, captionScale);
        var scaled = BASE_TEXT_SIZE_SP * safeScale *
                (englishSelected ? ENGLISH_SIZE_FACTOR : 1f);
        return englishSelected ? scaled + ENGLISH_SIZE_INCREASE_SP : scaled;
    }

    /** Height of the caption band, scaled by caption and system font scale, at least 56dp. */
    static int bandHeightPx(View view, float captionScale) {
        // Example at density 2 with font scale 1: caption scale 1 gives 144 px, while caption
        // scale 0.5 gives 0.5, raised to 0.75 for 108 px and then to the 112 px minimum.
        var systemScale = Math.max(0.1f, captionScale) *
                view.getResources().getConfiguration().fontScale;
        return Math.max(dp(view, 56), Math.round(
                dp(view, 72) * Math.max(0.75f, systemScale)));
    }

    static int verticalReservePx(View view, float captionScale) {
        return dp(view, 10) + bandHeightPx(view, captionScale);
    }

    /**
     * Clips subtitles to a band above the bottom bar and below the top bar, hiding them
     * when the band does not fit, then applies the text size.
     */
    public static float apply(PlayerView video, View topBar, View bottomBar,
                              View rightActionRail, float captionScale,
                              boolean englishSelected, boolean immersive,
                              float previousTextPx) {
        // Without a laid-out subtitle view nothing is changed and the caller's previous size is
        // handed back.
        if (video == null) return previousTextPx;
        var subtitles = video.getSubtitleView();
        if (subtitles == null || subtitles.getWidth() == 0 || subtitles.getHeight() == 0) {
            return previousTextPx;
        }
        var start = new int[2];
        var videoStart = new int[2];
        subtitles.getLocationOnScreen(start);
        video.getLocationOnScreen(videoStart);
        var side = dp(video, HORIZONTAL_MARGIN_DP);
        // The band never reaches below 760/844 of the video height.
        var downloadCeilingY = start[1] + subtitles.getHeight() - dp(video, 10);
        var bottomLaneLimit = videoStart[1] + Math.round(video.getHeight() * 760f / 844f);
        // bottom is the lowest screen Y the band may reach: the smaller of 10dp above the subtitle
        // view's bottom and the video height limit.
        var bottom = Math.min(downloadCeilingY, bottomLaneLimit);
        if (bottomBar != null && bottomBar.getVisibility() == View.VISIBLE &&
                bottomBar.getHeight() > 0) {
            var barStart = new int[2];
            bottomBar.getLocationOnScreen(barStart);
            bottom = Math.min(bottom, barStart[1] - dp(video, 10));
        }
        var topLimit = start[1];
        // In immersive mode the top bar is ignored, so the band may rise to the top of the
        // subtitle view.
        if (!immersive && topBar != null && topBar.getVisibility() == View.VISIBLE &&
                topBar.getHeight() > 0) {
            var barStart = new int[2];
            topBar.getLocationOnScreen(barStart);
            topLimit = Math.max(start[1], barStart[1] + topBar.getHeight() + dp(video, 8));
        }
        var band = bandHeightPx(video, captionScale);
        // The band sits band pixels above bottom but is cut at topLimit, so it shrinks, and
        // vanishes when the bars leave no room.
        var top = Math.max(topLimit, bottom - band);
        // Width must exceed both side margins plus 20dp; at density 2 that means more than 104 px.
        var reserved = top < bottom && subtitles.getWidth() > side * 2 + dp(video, 20);

        Rect clip;
        if (reserved) {
            clip = new Rect(side, top - start[1], subtitles.getWidth() - side,
                bottom - start[1]);
        } else {
            clip = new Rect();
        }

        // An empty clip hides the cues when the band or side margins do not fit.
        subtitles.setClipBounds(clip);
        subtitles.setVisibility(reserved ? View.VISIBLE : View.INVISIBLE);
        if (!reserved) return previousTextPx;
        subtitles.setApplyEmbeddedFontSizes(false);
        // Padding follows the clip edges plus a 6dp inset so cues lay out inside the visible band.
        subtitles.setPadding(side, clip.top + dp(video, 6), side,
            subtitles.getHeight() - clip.bottom + dp(video, 6));
        subtitles.setBottomPaddingFraction(0f);

        var targetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            textSizeSp(captionScale, englishSelected),
            video.getResources().getDisplayMetrics());
        // Text size is set only when it differs from previousTextPx, and the returned value is
        // what the caller should pass next time.
        if (previousTextPx != targetPx) subtitles.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX,
            targetPx);
        return targetPx;
    }

    private static int dp(View view, int value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }
}
