/*
 * Stores an episode's number and title as intent extras tagged with its id, and reads them back
 * only when the caller passes that same id, so a label left over from another episode reads as
 * number 0 and a null title. label() turns those values into display text, falling back to a
 * generic current-episode string when there is no number.
 */
package com.drabedex.viewer.ui;

import android.content.Intent;
import android.content.res.Resources;

import com.drabedex.viewer.R;

/** Episode label extras carried on playback intents. */
public final class EpisodePlaybackEntry {

    private static final String ID = "viewer.episode_label_id";
    private static final String NUMBER = "viewer.episode_label_number";
    private static final String TITLE = "viewer.episode_label_title";

    private EpisodePlaybackEntry() {
    }

    static void putLabel(Intent intent, String episodeId, int episodeNumber, String title) {
        // A number of zero or below writes nothing, so copyLabel copies nothing when the source's
        // id did not match, because number() then returns 0.
        if (episodeNumber <= 0) {
            return;
        }
        intent.putExtra(ID, episodeId)
                .putExtra(NUMBER, episodeNumber)
                .putExtra(TITLE, title);
    }

    static void copyLabel(Intent source, Intent target, String episodeId) {
        putLabel(target, episodeId, number(source, episodeId), title(source, episodeId));
    }

    public static int number(Intent intent, String episodeId) {
        return episodeId.equals(intent.getStringExtra(ID))
                ? intent.getIntExtra(NUMBER, 0)
                : 0;
    }

    public static String title(Intent intent, String episodeId) {
        return episodeId.equals(intent.getStringExtra(ID))
                ? intent.getStringExtra(TITLE)
                : null;
    }

    public static String label(Resources resources, int number, String title) {
        String base = number > 0
                ? resources.getString(R.string.catalog_episode_number_format, number)
                : resources.getString(R.string.ep11_playback_current_episode);
        // A null, empty or whitespace-only title leaves only the base text; otherwise the title is
        // appended after " · ".
        return title == null || title.trim().isEmpty() ? base : base + " · " + title;
    }
}
