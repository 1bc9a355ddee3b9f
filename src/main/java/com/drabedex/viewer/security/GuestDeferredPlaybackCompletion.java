/*
 * Deduplicates deferred guest playback completion requests by key and checks stored completion
 * records against the playbacks they finish. dispatch keeps one future per key in an
 * insertion-ordered map and runs the request on a two-thread daemon pool. It returns the same
 * future to later callers, even after that future has finished. A failed call is dropped through
 * forget so its key can be retried, and trimResults prunes finished entries after each call; all
 * map access uses synchronized static methods on the class monitor.
 */
package com.drabedex.viewer.security;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs deferred guest playback completion calls once per key and checks stored completions. */
public final class GuestDeferredPlaybackCompletion {
  static final String FIELD = "deferred_playback_completions";
  private static final int MAX_CACHED_RESULTS = 100;
  /**
   * Insertion order makes iteration oldest-first, which trimResults relies on.
   */
  private static final Map<String, CompletableFuture<JsonObject>> calls = new LinkedHashMap<>();
  /**
   * Daemon threads keep pending calls from holding the JVM open, and at most two requests run at
   * once.
   */
  private static final ExecutorService network = Executors.newFixedThreadPool(2, task -> {
    Thread thread = new Thread(task, "guest-playback-completion");
    thread.setDaemon(true);
    return thread;
  });

  private GuestDeferredPlaybackCompletion() {
  }

  /** Returns the call already running or finished for the key, or starts a new one. */
  static synchronized CompletableFuture<JsonObject> dispatch(String key, Callable<JsonObject> request) {
    // A successfully finished future stays in the map, so repeating a key returns the cached
    // result without another request until trimming drops it.
    CompletableFuture<JsonObject> existing = calls.get(key);
    if (existing != null) {
      return existing;
    }
    // The future is stored before the task is submitted; the task's forget and trimResults need
    // the same monitor, so they wait until dispatch returns.
    CompletableFuture<JsonObject> result = new CompletableFuture<>();
    calls.put(key, result);
    network.execute(() -> {
      try {
        result.complete(request.call());
      } catch (Exception failure) {
        // Removing before failing the future lets a caller that reacts to the failure dispatch the
        // key again and get a fresh call.
        forget(key, result);
        result.completeExceptionally(failure);
      } finally {
        // Runs after success and failure alike, so the map is pruned once per finished call.
        trimResults();
      }
    });
    return result;
  }

  /** Drops the oldest finished calls while more than the cache limit are kept. */
  private static synchronized void trimResults() {
    Iterator<CompletableFuture<JsonObject>> outcomes = calls.values().iterator();
    // Stops as soon as the size is back at the limit and skips running futures, so many pending
    // calls can keep the map above 100. Example: 103 entries whose oldest four are done lose only
    // the first three.
    while (calls.size() > MAX_CACHED_RESULTS && outcomes.hasNext()) {
      if (outcomes.next().isDone()) {
        outcomes.remove();
      }
    }
  }

  /** Removes a failed call so the same key can be dispatched again. */
  static synchronized void forget(String key, CompletableFuture<JsonObject> result) {
    // The two-argument remove drops the mapping only if it still points at this future, so a newer
    // call under the same key stays.
    calls.remove(key, result);
  }

  /**
   * A null identity or a missing field yields an empty detached object, so adding to it never
   * changes the identity.
   */
  static JsonObject entries(JsonObject identity) {
    JsonObject entries = identity == null ? null : identity.getAsJsonObject(FIELD);
    return entries == null ? new JsonObject() : entries;
  }

  /** Throws when a stored completion does not match its original playback, then drops the field. */
  public static void omitFromAdmission(JsonObject identity, JsonObject projected) {
    // Every stored completion is checked before the field is removed, so any failure throws and
    // leaves projected untouched.
    for (Map.Entry<String, JsonElement> entry : entries(identity).entrySet()) {
      JsonObject job = entry.getValue().getAsJsonObject();
      GuestIdentityProtocol.exact(job, "session_id", "body");
      if (!GuestIdentityProtocol.text(job, "session_id").matches("GSS-[0-9a-f]{32}")) {
        throw new IllegalArgumentException("Completion guest session");
      }
      JsonObject body = job.getAsJsonObject("body");
      GuestIdentityProtocol.validate(GuestIdentityProtocol.action("PLAYBACK_HEARTBEAT").request, body);
      String pbs = GuestIdentityProtocol.text(body, "playback_session_id");
      // Reached only when at least one completion exists, so identity is non-null here.
      JsonObject original =
          identity.getAsJsonObject("playbacks").getAsJsonObject(pbs);
      // The map key, the body and the original playback must name the same session, the original
      // must be HLS_AES_128, and the completion must sit exactly at the end: with duration_ms
      // 600000, only position_ms 600000 passes.
      if (!entry.getKey().equals(pbs) || !pbs.equals(GuestIdentityProtocol.text(original, "playback_session_id"))
          || !"HLS_AES_128".equals(GuestIdentityProtocol.text(original, "drm_type"))
          || GuestIdentityProtocol.uint(body, "position_ms") != GuestIdentityProtocol.uint(original, "duration_ms")) {
        throw new IllegalArgumentException("Completion original source");
      }
    }
    // Only the projected object loses the field; identity keeps its completions.
    projected.remove(FIELD);
  }

  static JsonObject receiptRequest(JsonObject body) {
    return GuestIdentityProtocol.object(
        "playback_session_id", GuestIdentityProtocol.text(body, "playback_session_id"),
        "sequence_no", GuestIdentityProtocol.uint(body, "sequence_no"),
        "position_ms", GuestIdentityProtocol.uint(body, "position_ms"),
        "body_sha256", GuestIdentityProtocol.hash(body));
  }

  /**
   * A COMMITTED status selects the GuestPulseResultRead schema and any other status
   * GuestPulseResult; then session, sequence and position must equal the body's as JSON values.
   */
  static void verifyResult(JsonObject body, JsonObject result) {
    GuestIdentityProtocol.validate(
        "COMMITTED".equals(GuestIdentityProtocol.text(result, "status")) ? "GuestPulseResultRead"
            : "GuestPulseResult",
        result);
    for (String field : new String[] {"playback_session_id", "sequence_no", "position_ms"}) {
      if (!body.get(field).equals(result.get(field))) {
        throw new IllegalArgumentException("Completion receipt changed");
      }
    }
  }
}
