/*
 * Turns a request to move away from one episode into a decision to play a neighbouring online
 * episode, fetch another catalog page, wait, report the end or report a failure. advance or rewind
 * records the pending move, and each later step call reads the current selection and the catalog
 * loaded so far. Page loading is a single in-flight Request token: beginPage hands it out, and
 * accept or fail act only when given that same object, so responses to a superseded request are
 * ignored. accept checks the whole accumulated catalog plus the new page before recording success,
 * and the static helpers reuse the same offline-skipping neighbour search without touching state.
 */
package com.drabedex.viewer.playback;

import com.drabedex.viewer.data.CatalogEpisode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Turns one finished or skipped episode into one paging, play, wait, or terminal decision. */
public final class ViewerNextEpisodeCoordinator {
  /**
   * WAIT leaves nothing to do now, LOAD asks the caller to fetch the page after nextAfter, NEXT
   * carries the episode to play, END means the selection is the last loaded episode with no
   * further page, and FAILED covers a failed page or a selection missing from the catalog.
   */
  public enum Kind { WAIT, LOAD, NEXT, END, FAILED }

  /**
   * Compared by identity in current; after is the cursor, which validate requires to equal the
   * number of the last episode already accumulated.
   */
  public static final class Request {
    public final int after;

    private Request(int after) {
      this.after = after;
    }
  }

  public static final class Decision {
    public final Kind kind;
    public final CatalogEpisode episode;
    public final boolean automatic;

    private Decision(Kind kind, CatalogEpisode episode, boolean automatic) {
      this.kind = kind;
      this.episode = episode;
      this.automatic = automatic;
    }
  }

  /**
   * The episode the pending move starts from; null means no move is pending and step always
   * answers WAIT.
   */
  private String advanceFrom;
  private boolean automatic;
  private boolean backwards;
  private boolean failed;
  private Request active;

  public boolean loading() {
    return active != null;
  }

  public void advance(String episodeID, boolean automatically) {
    if (episodeID == null || !episodeID.matches("[A-Za-z0-9_-]{1,48}")) {
      throw new IllegalArgumentException("Invalid episode");
    }
    advanceFrom = episodeID;
    automatic = automatically;
    backwards = false;
    // An automatic advance keeps an earlier page failure so step keeps reporting FAILED, while a
    // manual one clears it so paging can be retried.
    if (!automatically) {
      failed = false;
    }
  }

  public boolean manualSelectionPending() {
    return advanceFrom != null && !automatic;
  }

  public void rewind(String episodeID) {
    advance(episodeID, false);
    // Set after advance because advance always resets the direction to forward.
    backwards = true;
  }

  public Request beginPage(int after) {
    // Only one page request may be in flight, so a second call returns null until accept, fail or
    // retire clears the active one.
    if (active != null || after < 0) {
      return null;
    }
    failed = false;
    active = new Request(after);
    return active;
  }

  public boolean current(Request request) {
    return request != null && request == active;
  }

  public boolean accept(
      Request request,
      List<CatalogEpisode> previous,
      List<CatalogEpisode> page,
      Integer next) {
    if (!current(request)) {
      return false;
    }
    // Cleared before validation so even a rejected page ends the request; the failure flag is set
    // and the exception is rethrown to the caller.
    active = null;
    try {
      validate(request.after, previous, page, next);
    } catch (IllegalArgumentException invalid) {
      failed = true;
      throw invalid;
    }
    failed = false;
    return true;
  }

  public boolean fail(Request request) {
    if (!current(request)) {
      return false;
    }
    active = null;
    failed = true;
    return true;
  }

  public void clearPageFailure() {
    failed = false;
  }

  public void retire() {
    active = null;
    advanceFrom = null;
    failed = false;
  }

  public Decision step(
      String selected,
      List<CatalogEpisode> episodes,
      Integer nextAfter,
      boolean blocked,
      boolean autoNextEnabled) {
    if (advanceFrom == null) {
      return decision(Kind.WAIT, false);
    }
    boolean wasAutomatic = automatic;
    // A changed selection, or an automatic move once auto-next is switched off, drops the pending
    // move instead of acting on it.
    if (!advanceFrom.equals(selected) || (automatic && !autoNextEnabled)) {
      advanceFrom = null;
      return decision(Kind.WAIT, wasAutomatic);
    }
    // Waits without clearing advanceFrom, so a later step retries once the block lifts or the page
    // arrives.
    if (blocked || active != null) {
      return decision(Kind.WAIT, wasAutomatic);
    }

    int index = indexOf(selected, episodes);
    CatalogEpisode adjacent = adjacent(index, episodes, backwards);
    if (adjacent != null) {
      advanceFrom = null;
      return new Decision(Kind.NEXT, adjacent, wasAutomatic);
    }
    // Rewinding past the first online episode has no earlier page to load, so the move is dropped.
    if (backwards && index >= 0) {
      advanceFrom = null;
      return decision(Kind.WAIT, wasAutomatic);
    }
    // FAILED and LOAD keep advanceFrom, so the step after a retry or an accepted page can find the
    // neighbour.
    if (failed) {
      return decision(Kind.FAILED, wasAutomatic);
    }
    if (nextAfter != null) {
      return decision(Kind.LOAD, wasAutomatic);
    }
    advanceFrom = null;
    // An index of -1 means the selection is not in the catalog, which is reported as FAILED rather
    // than END.
    return decision(index >= 0 ? Kind.END : Kind.FAILED, wasAutomatic);
  }

  /**
   * True only when no further page exists, the selection is present and online, and no later
   * online episode follows it.
   */
  public static boolean isLastEpisode(
      String selected, List<CatalogEpisode> episodes, Integer nextAfter) {
    return nextAfter == null
        && selected != null && episodes != null
        && indexOf(selected, episodes) >= 0
        && !episodes.get(indexOf(selected, episodes)).offline
        && adjacent(indexOf(selected, episodes), episodes, false) == null;
  }

  public static CatalogEpisode following(String selected, List<CatalogEpisode> episodes) {
    return adjacent(indexOf(selected, episodes), episodes, false);
  }

  private static CatalogEpisode adjacent(
      int index, List<CatalogEpisode> episodes, boolean backwards) {
    if (index < 0) {
      return null;
    }
    // Offline entries are skipped: for episodes [A, B offline, C], moving forward from index 0
    // returns C.
    int step = backwards ? -1 : 1;
    for (int candidate = index + step; candidate >= 0 && candidate < episodes.size();
        candidate += step) {
      CatalogEpisode value = episodes.get(candidate);
      if (!value.offline) {
        return value;
      }
    }
    return null;
  }

  private static int indexOf(String selected, List<CatalogEpisode> episodes) {
    for (int index = 0; index < episodes.size(); index++) {
      if (selected.equals(episodes.get(index).id)) {
        return index;
      }
    }
    return -1;
  }

  private static Decision decision(Kind kind, boolean automatic) {
    return new Decision(kind, null, automatic);
  }

  private static void validate(
      int after, List<CatalogEpisode> previous, List<CatalogEpisode> page, Integer next) {
    // A page holds at most 20 episodes; a null list is rejected as well.
    if (previous == null || page == null || page.size() > 20) {
      throw new IllegalArgumentException("Invalid page");
    }
    Set<String> ids = new HashSet<>();
    int last = 0;
    for (CatalogEpisode value : previous) {
      // Episode numbers must strictly increase and IDs must be unique across previous and page
      // together, because both loops share last and ids.
      if (!valid(value) || value.number <= last || !ids.add(value.id)) {
        throw new IllegalArgumentException("Invalid accumulated catalog");
      }
      last = value.number;
    }
    // Example: previous numbers 3 and 5 leave last at 5, so only a request with after 5 is current
    // against this catalog.
    if (last != after) {
      throw new IllegalArgumentException("Stale catalog cursor");
    }
    for (CatalogEpisode value : page) {
      if (!valid(value) || value.number <= last || !ids.add(value.id)) {
        throw new IllegalArgumentException("Invalid episode page");
      }
      last = value.number;
    }
    // A non-null next must equal the new page's last number; continuing the example, page 7 and 9
    // requires next to be 9, while null means no more pages.
    if (next != null && (page.isEmpty() || next != last || next <= after)) {
      throw new IllegalArgumentException("Invalid next cursor");
    }
  }

  private static boolean valid(CatalogEpisode value) {
    return value != null && value.id != null && value.id.matches("[A-Za-z0-9_-]{1,48}")
        && value.number > 0;
  }
}
