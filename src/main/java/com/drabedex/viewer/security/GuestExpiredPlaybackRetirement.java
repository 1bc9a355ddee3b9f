/*
 * Chooses which pulse of an expired playback must be read back before retirement, then applies
 * that read. select scans the root's commands for the playback's pulses and requires a gap-free
 * sequence from 0 in which only the last pulse may be unconfirmed. It throws Pending whenever the
 * commands or the marker state are not consistent. The returned object carries the query to read,
 * the command key of the chosen pulse and whether that pulse still needs confirming. settle checks
 * a read result against the query, records the playback point in the local context, marks an
 * uncertain pulse confirmed and clears the identity's playback_retirement field.
 */
package com.drabedex.viewer.security;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;

import java.util.Map;
import java.util.TreeMap;

/** Picks the last playback pulse of an expired playback and settles it before retirement. */
final class GuestExpiredPlaybackRetirement {
  /**
   * Null when there is no pulse to read, in which case settle only clears the retirement field.
   */
  final JsonObject query;
  private final String key;
  /**
   * True only when the chosen pulse exists but is not CONFIRMED, so key is non-null whenever this
   * is set.
   */
  private final boolean uncertain;

  private GuestExpiredPlaybackRetirement(JsonObject body, String key, boolean uncertain) {
    this.key = key;
    this.uncertain = uncertain;
    // A body without sequence_no is queried as sequence 0; the hash covers the whole body passed
    // in.
    this.query = body == null ? null : GuestIdentityProtocol.object(
        "playback_session_id", GuestIdentityProtocol.text(body, "playback_session_id"),
        "sequence_no", body.has("sequence_no") ? GuestIdentityProtocol.uint(body, "sequence_no") : 0L,
        "position_ms", GuestIdentityProtocol.uint(body, "position_ms"),
        "body_sha256", GuestIdentityProtocol.hash(body));
  }

  static GuestExpiredPlaybackRetirement select(JsonObject root, JsonObject marker,
      JsonObject original, String ownerLabel) throws GuestIdentityRuntime.Pending {
    String pbs = GuestIdentityProtocol.text(original, "playback_session_id");
    long duration = GuestIdentityProtocol.uint(original, "duration_ms");
    TreeMap<Long, JsonObject> pulses = new TreeMap<>();
    for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("commands").entrySet()) {
      JsonObject pulse = entry.getValue().getAsJsonObject();
      String action = GuestIdentityProtocol.text(pulse, "action");
      boolean pulseAction = "PLAYBACK_START".equals(action) || "PLAYBACK_HEARTBEAT".equals(action);
      JsonObject body = pulse.getAsJsonObject("body");
      // A command belongs to this playback if its key has this session's GPULSE prefix or it is a
      // start or heartbeat naming the session. Any other command is skipped, unless it is the
      // owner's unsettled command naming this session, which blocks selection.
      if (!entry.getKey().startsWith("GPULSE:" + pbs + ":")
          && !(pulseAction && pbs.equals(GuestIdentityProtocol.text(body, "playback_session_id")))) {
        String state = GuestIdentityProtocol.text(pulse, "state");
        boolean mayOwnSession = GuestIdentityProtocol.text(pulse, "label")
            .startsWith(ownerLabel);
        if (mayOwnSession && pbs.equals(GuestIdentityProtocol.nullable(
            body, "playback_session_id")) && !"CONFIRMED".equals(state)
            && !"REJECTED".equals(state)) {
          throw new GuestIdentityRuntime.Pending();
        }
        continue;
      }
      String key = GuestIdentityProtocol.text(pulse, "key");
      // A claimed pulse must be a start or heartbeat whose stored key equals its map key and whose
      // label is the owner label followed by that key.
      if (!pulseAction || !entry.getKey().equals(key)
          || !(ownerLabel + key).equals(GuestIdentityProtocol.text(pulse, "label"))) {
        throw new GuestIdentityRuntime.Pending();
      }
      GuestIdentityProtocol.validate(GuestIdentityProtocol.action(action).request, body);
      // A body without sequence_no takes sequence 0, so its key must end in :0.
      long sequence = body.has("sequence_no") ? GuestIdentityProtocol.uint(body, "sequence_no") : 0L;
      // Positions past the duration are rejected, and a repeated sequence is caught by put
      // returning an earlier pulse.
      if (!pbs.equals(GuestIdentityProtocol.text(body, "playback_session_id"))
          || GuestIdentityProtocol.uint(body, "position_ms") > duration
          || !key.equals("GPULSE:" + pbs + ":" + sequence)
          || pulses.put(sequence, pulse) != null) {
        throw new GuestIdentityRuntime.Pending();
      }
    }
    // Sequences must run 0, 1, 2 without gaps; afterwards next equals the pulse count, one past
    // the last sequence.
    long next = 0;
    for (Map.Entry<Long, JsonObject> entry : pulses.entrySet()) {
      if (entry.getKey() != next++) {
        throw new GuestIdentityRuntime.Pending();
      }
      JsonObject pulse = entry.getValue();
      String state = GuestIdentityProtocol.text(pulse, "state");
      // A confirmed pulse needs a result that echoes its session, sequence and position.
      if ("CONFIRMED".equals(state)) {
        JsonObject result = pulse.getAsJsonObject("result");
        GuestIdentityProtocol.validate(
            "COMMITTED".equals(GuestIdentityProtocol.nullable(result, "status"))
                ? "GuestPulseResultRead" : "GuestPulseResult", result);
        if (!pbs.equals(GuestIdentityProtocol.text(result, "playback_session_id"))
            || GuestIdentityProtocol.uint(result, "sequence_no") != entry.getKey()
            || GuestIdentityProtocol.uint(result, "position_ms")
            != GuestIdentityProtocol.uint(pulse.getAsJsonObject("body"), "position_ms")) {
          throw new GuestIdentityRuntime.Pending();
        }
      } else if (!entry.getKey().equals(pulses.lastKey()) || pulse.has("result")
          || (!"PENDING".equals(state) && !"UNKNOWN".equals(state))) {
        throw new GuestIdentityRuntime.Pending();
      }
    }
    String state = GuestIdentityProtocol.text(marker, "state");
    if ("FINAL_PENDING".equals(state)) {
      long sequence = GuestIdentityProtocol.uint(marker, "sequence_no");
      long position = GuestIdentityProtocol.uint(marker, "position_ms");
      // The marker's sequence must be at least 1 and equal either the last pulse's sequence or the
      // one after it: with next 3, only 2 or 3 pass.
      if (sequence == 0 || sequence > next || sequence + 1 < next || position > duration) {
        throw new GuestIdentityRuntime.Pending();
      }
      JsonObject body = GuestIdentityProtocol.object("playback_session_id", pbs, "sequence_no", sequence,
          "position_ms", position);
      JsonObject pulse = pulses.get(sequence);
      // An existing pulse at that sequence must carry exactly the rebuilt three-field body.
      if (pulse != null && !body.equals(pulse.getAsJsonObject("body"))) {
        throw new GuestIdentityRuntime.Pending();
      }
      // A sequence past the last pulse is allowed only after a confirmed last pulse; the result
      // then has no key and is not uncertain, so commands stay unchanged.
      if (pulse == null && (pulses.isEmpty() || !"CONFIRMED".equals(GuestIdentityProtocol.text(
          pulses.lastEntry().getValue(), "state")))) {
        throw new GuestIdentityRuntime.Pending();
      }
      return new GuestExpiredPlaybackRetirement(body, pulse == null ? null :
          GuestIdentityProtocol.text(pulse, "key"),
          pulse != null && !"CONFIRMED".equals(GuestIdentityProtocol.text(pulse, "state")));
    }
    // Outside FINAL_PENDING, only MAY_PLAY and PREPARED are settled.
    if (!"MAY_PLAY".equals(state) && !"PREPARED".equals(state)) {
      throw new GuestIdentityRuntime.Pending();
    }
    if (pulses.isEmpty()) {
      return new GuestExpiredPlaybackRetirement(null, null, false);
    }
    // A PREPARED playback that already has pulses is not settled.
    if ("PREPARED".equals(state)) {
      throw new GuestIdentityRuntime.Pending();
    }
    // MAY_PLAY reads back the last pulse, which is flagged uncertain unless already confirmed.
    JsonObject last = pulses.lastEntry().getValue();
    return new GuestExpiredPlaybackRetirement(last.getAsJsonObject("body"),
        GuestIdentityProtocol.text(last, "key"),
        !"CONFIRMED".equals(GuestIdentityProtocol.text(last, "state")));
  }

  void settle(JsonObject root, JsonObject marker, JsonObject original, JsonObject result)
      throws GuestIdentityRuntime.Pending {
    // Every check comes before any change to root, so a Pending leaves the journal as it was.
    if (query != null) {
      GuestIdentityProtocol.validate("GuestPulseResultRead", result);
      String pbs = GuestIdentityProtocol.text(query, "playback_session_id");
      long position = GuestIdentityProtocol.uint(query, "position_ms");
      long duration = GuestIdentityProtocol.uint(original, "duration_ms");
      if (!pbs.equals(GuestIdentityProtocol.text(result, "playback_session_id"))
          || GuestIdentityProtocol.uint(result, "position_ms") != position
          || GuestIdentityProtocol.uint(result, "sequence_no")
          != GuestIdentityProtocol.uint(query, "sequence_no")) {
        throw new GuestIdentityRuntime.Pending();
      }
      // The last argument is true only when the read position equals the duration.
      JsonObject local = GuestLocalContext.point(root.getAsJsonObject("local"), pbs,
          GuestIdentityProtocol.text(marker, "episode_id"),
          GuestIdentityProtocol.text(marker, "content_version_id"), position, duration,
          position == duration);
      // The result is stored as a deep copy, so later changes to the caller's object do not reach
      // the journal.
      if (uncertain) {
        JsonObject pulse = root.getAsJsonObject("commands").getAsJsonObject(key);
        pulse.addProperty("state", "CONFIRMED");
        pulse.add("result", result.deepCopy());
      }
      root.add("local", local);
    }
    // Runs with or without a query, so a playback without pulses is retired by this line alone.
    root.getAsJsonObject("identity").remove("playback_retirement");
  }
}
