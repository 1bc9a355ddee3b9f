/*
 * Inflates one episode row into a container and fills its number, title, duration and
 * accessibility description from the given resources. The row becomes clickable only when a
 * listener is given and the episode is not offline. Titles go through metadataLocalization only
 * when it is set and the title is non-empty; displayTitle follows the same rule.
 */
package com.drabedex.viewer.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.drabedex.viewer.R;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.databinding.ItemCatalogEpisodeBinding;

/** Renders one episode row from shared catalog data. */
final class CatalogEpisodeViews {
    private CatalogEpisodeViews() {
    }

    static String displayTitle(CatalogEpisode episode) {
        return episode.metadataLocalization != null && !episode.title.isEmpty()
                ? episode.metadataLocalization.titleLabel(episode.title) : episode.title;
    }

    static void add(Activity activity, Resources words, LinearLayout container, CatalogEpisode episode) {
        add(activity, words, container, episode, null);
    }

    static void add(Activity activity, Resources words, LinearLayout container,
            CatalogEpisode episode, View.OnClickListener listener) {
        View item = LayoutInflater.from(activity).inflate(
                R.layout.item_catalog_episode, container, false);
        ItemCatalogEpisodeBinding binding = ItemCatalogEpisodeBinding.bind(item);
        String title = episode.title.isEmpty()
                ? words.getString(R.string.catalog_episode_untitled) : episode.title;
        // Offline takes precedence over an unknown duration. For example, 125000 ms gives minutes
        // 125000 / 60000 = 2 and seconds 125000 / 1000 % 60 = 5.
        String duration = episode.offline
                ? words.getString(R.string.catalog_episode_offline)
                : episode.durationMs == null
                ? words.getString(R.string.catalog_episode_duration_unknown)
                : words.getString(R.string.catalog_episode_duration_format,
                episode.durationMs / 60_000L, episode.durationMs / 1_000L % 60L);
        binding.catalogEpisodeNumber.setText(words.getString(
                R.string.catalog_episode_number_format, episode.number));
        // The title's text locale is the first locale of the given resources, not of the activity.
        binding.catalogEpisodeName.setTextLocale(
                words.getConfiguration().getLocales().get(0));
        binding.catalogEpisodeName.setText(title);
        // Empty titles keep the untitled string and skip the localization helper.
        if (episode.metadataLocalization != null && !episode.title.isEmpty()) {
            episode.metadataLocalization.titleView(binding.catalogEpisodeName, title);
        }
        binding.catalogEpisodeDuration.setText(duration);
        // The description uses the localized label when it applies, otherwise the displayed title.
        item.setContentDescription(words.getString(R.string.catalog_episode_a11y,
                episode.number, episode.metadataLocalization != null
                        && !episode.title.isEmpty()
                        ? episode.metadataLocalization.titleLabel(title) : title,
                duration));
        if (listener != null && !episode.offline) {
            item.setOnClickListener(listener);
            item.setFocusable(true);
            // The minimum height gives clickable rows a 48 dp touch target.
            item.setMinimumHeight(ViewerUi.dp(activity, 48));
        }
        container.addView(item);
    }
}
