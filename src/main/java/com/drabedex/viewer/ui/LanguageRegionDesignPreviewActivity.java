/*
 * Shows the language page as a mock the user cannot change: every row is disabled, and the row
 * matching the locale code in the app's resources is marked as in use. Back and Done both just
 * close the screen. A caller can pass EXTRA_FROM_SETTINGS_PREVIEW to change what the back button
 * announces.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.viewer.R;
import com.drabedex.viewer.databinding.ActivityLanguageRegionDesignPreviewBinding;

/** Static preview of the language and region page. */
public final class LanguageRegionDesignPreviewActivity extends Activity {
    /**
     * Boolean extra; when it is true, the back button is announced as returning to settings.
     */
    public static final String EXTRA_FROM_SETTINGS_PREVIEW =
            "com.drabedex.viewer.design.FROM_SETTINGS_PREVIEW";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same edge-to-edge window setup as the interactive language page.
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

        ActivityLanguageRegionDesignPreviewBinding binding =
                ActivityLanguageRegionDesignPreviewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        if (getIntent().getBooleanExtra(EXTRA_FROM_SETTINGS_PREVIEW, false)) {
            binding.languageRegionBack.setContentDescription(
                    getString(R.string.settings_preview_back_to_settings));
        }
        binding.languageRegionBack.setOnClickListener(view -> finish());
        binding.languageRegionDone.setOnClickListener(view -> finish());
        showEffectiveLanguage(binding);
    }

    /**
     * The current row comes from guest_ui_locale_code, which the resource system resolves for the
     * app's locale. "zh-CN" maps to row 1, "es" to 2 and "pt-BR" to 3; anything else, including
     * "en-US", maps to the English row 0. For example, a value of "es" marks only the Spanish row.
     */
    private void showEffectiveLanguage(ActivityLanguageRegionDesignPreviewBinding binding) {
        String locale = getString(R.string.guest_ui_locale_code);
        int selected = "zh-CN".equals(locale)
                ? 1 : "es".equals(locale) ? 2 : "pt-BR".equals(locale) ? 3 : 0;
        // All six arrays follow the same row order, so one index addresses a row's view, status,
        // check, arrow and strings.
        LinearLayout[] rows = {
                binding.languageEnglish,
                binding.languageChinese,
                binding.languageSpanish,
                binding.languagePortuguese
        };
        TextView[] statuses = {
                binding.languageEnglishDetail,
                binding.languageChineseDetail,
                binding.languageSpanishDetail,
                binding.languagePortugueseDetail
        };
        ImageView[] checks = {
                binding.languageEnglishCheck,
                binding.languageChineseCheck,
                binding.languageSpanishCheck,
                binding.languagePortugueseCheck
        };
        ImageView[] arrows = {
                binding.languageEnglishArrow,
                binding.languageChineseArrow,
                binding.languageSpanishArrow,
                binding.languagePortugueseArrow
        };
        int[] names = {
                R.string.guest_language_english,
                R.string.guest_language_chinese,
                R.string.guest_language_spanish,
                R.string.guest_language_portuguese
        };
        int[] states = {
                R.string.guest_language_english_detail,
                R.string.guest_language_chinese_detail,
                R.string.guest_language_spanish_detail,
                R.string.guest_language_portuguese_detail
        };
        // Every row is disabled. The current one gets the highlighted card, the in-use status and
        // a check; the others get an arrow and the unavailable description.
        for (int index = 0; index < rows.length; index++) {
            boolean current = index == selected;
            rows[index].setBackgroundResource(current
                    ? R.drawable.guest_language_selected_card
                    : R.drawable.guest_profile_card);
            rows[index].setEnabled(false);
            rows[index].setContentDescription(getString(
                    current ? R.string.guest_language_current_description
                            : R.string.guest_language_unavailable_description,
                    getString(names[index])));
            statuses[index].setText(current
                    ? R.string.guest_language_in_use : states[index]);
            checks[index].setVisibility(current ? View.VISIBLE : View.GONE);
            arrows[index].setVisibility(current ? View.GONE : View.VISIBLE);
        }
    }
}
