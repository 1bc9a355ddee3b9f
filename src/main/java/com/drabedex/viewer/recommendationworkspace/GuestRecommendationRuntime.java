/*
 * Serves recommendations, first-episode navigation, resume lookup and share links for a guest
 * identity, and refuses to run when a signed-in user is present. Callers obtain a request number
 * from activate; current accepts it only while the runtime is open, no newer activate has
 * happened, the session-pair revision still equals the one seen at construction, and the anchor
 * identity reports in-memory admission. Each networked call opens a fresh GuestIdentityRuntime
 * bound to current(request), checks again after the call returns, and closes that identity. The
 * public calls are synchronized, but close is not, so close can run during a call, invalidate it
 * and close its identity.
 */
package com.drabedex.viewer.recommendationworkspace;

import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.data.CatalogClient;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.playbackworkspace.DramaResume;
import com.drabedex.viewer.security.GuestIdentityRuntime;
import com.drabedex.viewer.security.SessionPairChanges;

import java.util.HashMap;

public final class GuestRecommendationRuntime implements RecommendationReader {
  private final android.content.Context app;
  private final GuestIdentityRuntime anchor;

  /**
   * Set only in the constructor, so any later change of SessionPairChanges.revision makes every
   * request fail current for the rest of this runtime's life.
   */
  private volatile long memberRevision;
  private volatile boolean active = true;
  private volatile long generation;
  /**
   * The identity of the query or share call in progress, which close can read and shut down
   * without taking the lock.
   */
  private volatile GuestIdentityRuntime activeCall;

  public GuestRecommendationRuntime(android.content.Context context)
      throws Exception {
    app = context.getApplicationContext();
    memberRevision = SessionPairChanges.revision();
    // The anchor's liveness depends only on active, not on any request number.
    anchor = new GuestIdentityRuntime(app, () -> active);
    if (anchor.isUser() || !anchor.hasGuest()) {
      anchor.close();
      throw new ViewerRecommendationRuntime.Unavailable();
    }
  }

  @Override
  public long activate() {
    if (!active) {
      return -1;
    }
    return ++generation;
  }

  @Override
  public boolean current(long request) {
    return active && request == generation && memberRevision == SessionPairChanges.revision()
        && anchor.currentAdmissionInMemory();
  }

  /**
   * Opens a per-call identity that stays valid only while this request is current; it throws
   * Unavailable if the request is already stale, the thread is interrupted, or the identity is not
   * a plain guest.
   */
  private GuestIdentityRuntime capture(long request)
      throws Exception {
    if (!current(request) || Thread.currentThread().isInterrupted()) {
      throw new ViewerRecommendationRuntime.Unavailable();
    }
    var identity = new GuestIdentityRuntime(app, () -> current(request));
    if (identity.isUser() || !identity.hasGuest()) {
      identity.close();
      throw new ViewerRecommendationRuntime.Unavailable();
    }
    return identity;
  }

  @Override
  public synchronized RecommendationPage query(long request, String market, String locale,
      String cursor, String experiment) throws Exception {
    // Only an empty experiment is accepted; null or any non-empty value throws Unavailable.
    if (experiment == null || !experiment.isEmpty()) {
      throw new ViewerRecommendationRuntime.Unavailable();
    }
    try (var identity = capture(request)) {
      activeCall = identity;
      // Requests pages of 20 items, and the result is discarded if the request went stale while
      // the call was in flight.
      var response = identity.recommendations(market, locale, 20, cursor);
      if (!current(request)) {
        throw new ViewerRecommendationRuntime.Unavailable();
      }
      return RecommendationPage.parseGuest(response, market, locale, cursor);
    } finally {
      activeCall = null;
    }
  }

  @Override
  public synchronized ViewerRecommendationRuntime.Navigation navigation(
      long request, RecommendationPage.Item item, String market, String locale)
      throws Exception {
    if (!current(request)) {
      throw new ViewerRecommendationRuntime.Unavailable();
    }
    // No identity is captured here; validity is checked before and after the catalog lookup
    // instead.
    var catalog = new CatalogClient(BuildConfig.CATALOG_API_BASE_URL, app);
    var navigation = ViewerRecommendationRuntime.firstEpisode(catalog, item, market, locale);
    if (!current(request)) {
      throw new ViewerRecommendationRuntime.Unavailable();
    }
    return navigation;
  }

  @Override
  public synchronized String watchEpisode(long request, ViewerRecommendationRuntime.Navigation first)
      throws Exception {
    try (var identity = capture(request)) {
      var guest = identity.guestIdForNotice();
      if (guest == null) {
        return first.episode;
      }
      var resume = new DramaResume(app, "guest:" + guest, first.drama);
      var catalog = new CatalogClient(BuildConfig.CATALOG_API_BASE_URL, app);
      var point = resume.read();
      if (point == null) {
        point = previousGuestPoint(identity, catalog, first);
        if (point != null && current(request)) {
          resume.save(point);
        }
      }
      var episode = point == null
          ? null : point.resolve(catalog, first.drama, first.market, first.locale);
      identity.current();
      return episode;
    }
  }

  /**
   * Returns the most recent progress entry among this drama's episodes, excluding the first
   * episode itself, or null when there is none or the newest time is tied.
   */
  private DramaResume.Point previousGuestPoint(
      GuestIdentityRuntime identity, CatalogClient catalog,
      ViewerRecommendationRuntime.Navigation first) throws Exception {
    var progress = new HashMap<String, JsonObject>();
    for (var item : identity.local().getAsJsonArray("progress")) {
      var value = item.getAsJsonObject();
      var episode = GuestIdentityProtocol.text(value, "episode_id");
      if (!episode.equals(first.episode)) {
        progress.put(episode, value);
      }
    }
    if (progress.isEmpty()) {
      return null;
    }
    // Boxed because nextAfterEpisodeNumber uses null to end the paging; pages of 30 are walked
    // starting from 0.
    Integer page = 0;
    long latest = -1;
    DramaResume.Point result = null;
    do {
      var list = catalog.episodes(first.drama, first.market, first.locale, page.intValue(), 30);
      for (var episode : list.items) {
        var value = progress.get(episode.id);
        if (value == null) {
          continue;
        }
        var playback = identity.installedPlayback(
            GuestIdentityProtocol.text(value, "source_playback_session_id"));
        // Recency comes from the created_at time of the installed playback session that recorded
        // the progress.
        var occurred = GuestIdentityProtocol.time(GuestIdentityProtocol.text(playback, "created_at"));
        if (occurred < latest) {
          continue;
        }
        // Equally recent points are ambiguous, so none of them is chosen.
        if (occurred == latest) {
          // The tie clears the result but keeps latest, so only a strictly newer entry can win
          // afterwards. For example, times 100, 200, 200 give null, and a later 300 would still be
          // chosen.
          result = null;
          continue;
        }
        latest = occurred;
        result = DramaResume.Point.observed(
            episode.id, GuestIdentityProtocol.text(value, "content_version_id"),
            GuestIdentityProtocol.uint(value, "position_ms"),
            GuestIdentityProtocol.uint(playback, "duration_ms"),
            null, false);
      }
      page = list.nextAfterEpisodeNumber;
    } while (page != null);
    return result;
  }

  @Override
  public synchronized JsonObject share(
      long request, String drama, String market, String locale) throws Exception {
    try (var identity = capture(request)) {
      activeCall = identity;
      var response = identity.contentShare(drama, market, locale);
      if (!current(request)) {
        throw new ViewerRecommendationRuntime.Unavailable();
      }
      return response;
    } finally {
      activeCall = null;
    }
  }

  @Override
  public synchronized JsonObject share(
      long request, String drama, String market, String locale, String episode)
      throws Exception {
    try (var identity = capture(request)) {
      activeCall = identity;
      var response = identity.contentShare(drama, market, locale, episode);
      if (!current(request)) {
        throw new ViewerRecommendationRuntime.Unavailable();
      }
      return response;
    } finally {
      activeCall = null;
    }
  }

  @Override
  public void close() {
    active = false;
    ++generation;
    var call = activeCall;
    if (call != null) {
      call.close();
    }
    anchor.close();
  }
}
