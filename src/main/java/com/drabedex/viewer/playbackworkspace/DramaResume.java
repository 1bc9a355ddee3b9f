/*
 * Stores and restores one resume bookmark per owner and drama in SharedPreferences, and turns that
 * bookmark into the episode and position playback should start from. Point.observed builds a
 * bookmark from playback progress. encode and decode serialize it as a slash-separated string
 * under the key built in the constructor, and resolve pages through the catalog's episode list to
 * find the episode to open. positionFor and changedSource compare the bookmark with the active
 * session to pick a start offset or detect that the content behind it changed. forMember scopes
 * the store to the restored signed-in member and returns null when no session can be restored.
 */
package com.drabedex.viewer.playbackworkspace;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.CatalogClient;
import com.drabedex.viewer.data.CatalogEpisode;
import com.drabedex.viewer.data.CurrentSessionRestoreClient;
import com.drabedex.viewer.data.ViewerPlayback;
import com.drabedex.viewer.security.AndroidSessionStore;

import java.util.List;

public final class DramaResume {

    public static final String FROM_ZERO = "recommendation.from_zero";
    public static final String FIRST_EPISODE = "recommendation.first_episode";
    private static final String PREFERENCES = "viewer.drama.resume.v1";

    public static final class Point {
        public final String episode;
        public final String version;
        public final long position;
        public final long duration;
        /**
         * True when the bookmarked episode finished and playback should continue with whatever
         * follows it; such points always have an empty version and zero position and duration.
         */
        final boolean afterEpisode;

        private Point(@NonNull String episode, @NonNull String version, long position, long duration,
                      boolean afterEpisode) {
            this.episode = episode;
            this.version = version;
            this.position = position;
            this.duration = duration;
            this.afterEpisode = afterEpisode;
        }

        @NonNull public static Point atStart(@NonNull String episode) {
            // An empty version and zero duration mark a point with no known source, so positionFor
            // returns 0 and changedSource returns false for it.
            return new Point(episode, "", 0L, 0L, false);
        }

        @NonNull public static Point observed(@NonNull String episode, @NonNull String version,
                                              long position, long duration, String nextEpisode,
                                              boolean last) {
            // A position equal to the duration is allowed and means the episode was watched to its
            // end.
            if (position < 0 || duration <= 0 || position > duration) {
                throw new IllegalArgumentException("Invalid playback position");
            }
            if (position < duration) return new Point(episode, version, position, duration, false);
            // Example: position 1000 of duration 1000 with next 'e2' bookmarks 'e2' from its
            // start; with no known next and last false it keeps the same episode flagged as
            // after-episode so resolve can look up the successor, and with last true it bookmarks
            // that episode from the start.
            if (nextEpisode != null) return atStart(nextEpisode);
            return new Point(episode, "", 0L, 0L, !last);
        }

        public boolean changedSource(@NonNull ViewerPlayback.Session active) {
            // Only a bookmark with a recorded version for the active episode can detect a change;
            // a different version or duration means the stored offset no longer describes this
            // source.
            return episode.equals(active.episodeID) && !version.isEmpty()
                    && (!version.equals(active.contentVersionID)
                    || duration != active.durationMs);
        }

        public long positionFor(@NonNull ViewerPlayback.Session active) {
            boolean sameSource = !afterEpisode && episode.equals(active.episodeID)
                    && version.equals(active.contentVersionID) && duration == active.durationMs;
            // Any mismatch in episode, version or duration, or an after-episode bookmark, restarts
            // at 0 rather than seeking into different content.
            return sameSource ? position : 0L;
        }

        // Format: episode/version/position/duration/afterEpisode flag.
        @NonNull String encode() {
            return episode + "/" + version + "/" + position + "/" + duration + "/"
                    + (afterEpisode ? "1" : "0");
        }

        @Nullable static Point decode(@Nullable String value) {
            if (value == null) return null;
            // The -1 limit keeps trailing empty fields, so an empty version still yields five
            // parts.
            String[] parts = value.split("/", -1);
            if (parts.length != 5 || !parts[0].matches("[A-Za-z0-9_-]{1,48}")
                    || !parts[1].matches("[A-Za-z0-9_-]{0,48}")) return null;
            try {
                long position = Long.parseLong(parts[2]);
                long duration = Long.parseLong(parts[3]);
                boolean afterEpisode = "1".equals(parts[4]);
                // Requires the flag to be '0' or '1', an empty version exactly when the duration
                // is 0, position 0 when the duration is 0 and otherwise strictly below the
                // duration, and no after-episode flag alongside a duration. For example
                // 'e1/v2/500/1000/0' decodes, while 'e1/v2/1000/1000/0' and 'e1//0/0/2' return
                // null.
                if ((!afterEpisode && !"0".equals(parts[4]))
                        || position < 0 || duration < 0
                        || (duration == 0 ? position != 0 : position >= duration)
                        || parts[1].isEmpty() != (duration == 0)
                        || afterEpisode && duration != 0) return null;
                return new Point(parts[0], parts[1], position, duration, afterEpisode);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        @Nullable String resolvePage(@NonNull List<CatalogEpisode> episodes, boolean hasMore,
                                     boolean nextPage) {
            // On the page after the one where the bookmarked episode ended, its successor is the
            // first item; an empty page falls back to the bookmarked episode.
            if (nextPage) return episodes.isEmpty() ? episode : episodes.get(0).id;
            for (int index = 0; index < episodes.size(); index++) {
                CatalogEpisode candidate = episodes.get(index);
                if (!episode.equals(candidate.id)) continue;
                // A known duration that differs from the catalog's means the bookmark no longer
                // matches this episode, so nothing is resolved.
                if (duration > 0 && candidate.durationMs != null
                        && candidate.durationMs.longValue() != duration) return null;
                if (!afterEpisode) return episode;
                if (index + 1 < episodes.size()) return episodes.get(index + 1).id;
                // The finished episode ends this page: null lets resolve fetch the next page if
                // there is one; otherwise it is the final episode and is returned itself.
                return hasMore ? null : episode;
            }
            return null;
        }

        @Nullable public String resolve(@NonNull CatalogClient client, @NonNull String drama,
                                        @NonNull String market, @NonNull String locale)
                throws CatalogClient.CatalogException {
            int cursor = 0;
            boolean nextPage = false;
            while (true) {
                CatalogClient.EpisodePage page = client.episodes(
                        drama, market, locale, cursor, 30);
                String resolved = resolvePage(page.items, page.nextAfterEpisodeNumber != null,
                        nextPage);
                // Stops on the first match or on the last page, where null means the bookmark
                // could not be placed in the catalog.
                if (resolved != null || page.nextAfterEpisodeNumber == null) return resolved;
                // When the bookmarked episode ends this page, its successor starts the next one.
                nextPage = afterEpisode && !page.items.isEmpty()
                        && episode.equals(page.items.get(page.items.size() - 1).id);
                cursor = page.nextAfterEpisodeNumber;
            }
        }
    }

    @NonNull private final SharedPreferences store;
    @NonNull private final String key;

    public DramaResume(@NonNull Context context, String owner, String drama) {
        if (owner == null || owner.isEmpty() || drama == null || drama.isEmpty()) {
            throw new IllegalArgumentException("Missing bookmark scope");
        }
        store = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Including the catalog base URL keeps bookmarks for different backends apart, alongside
        // owner and drama.
        key = BuildConfig.CATALOG_API_BASE_URL + "/" + owner + "/" + drama;
    }

    @Nullable public static DramaResume forMember(@NonNull Context context, @NonNull String drama) {
        // Returns null when no signed-in identity can be restored, so callers must handle a
        // missing bookmark store.
        try {
            CurrentSessionRestoreClient.Identity identity = new CurrentSessionRestoreClient(
                    BuildConfig.CATALOG_API_BASE_URL,
                    new AndroidSessionStore(context).favoriteSessionProvider()).restore();
            return new DramaResume(
                    context, "member:" + identity.publicUserID, drama);
        } catch (CurrentSessionRestoreClient.RestoreException unavailable) {
            return null;
        }
    }

    @Nullable public Point read() {
        try {
            // Returns null both when nothing is stored and when the stored string fails decode's
            // checks; getString throws ClassCastException if the key holds a non-string value,
            // which is treated like a missing bookmark.
            return Point.decode(store.getString(key, null));
        } catch (ClassCastException malformed) {
            return null;
        }
    }

    public void save(@NonNull Point point) {
        // apply writes asynchronously and replaces any earlier bookmark for the same owner and
        // drama.
        store.edit().putString(key, point.encode()).apply();
    }
}
