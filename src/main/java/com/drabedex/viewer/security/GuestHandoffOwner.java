/*
 * Moves frozen guest identities that have a handoff result between the journal's current slot and
 * its archives list. select binds an unbound identity to its handoff target. It archives the
 * identity with its local context and commands when it is merged, legacy-retired or bound to a
 * different user. If the slot is then empty, it restores the first unmerged archive bound to the
 * given user. continueAsGuest binds the target first and calls select with no user, which archives
 * any bound identity; both paths may record the install age source.
 */
package com.drabedex.viewer.security;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;

/** Archives frozen handoff identities and restores the archive bound to a user. */
final class GuestHandoffOwner {
  private GuestHandoffOwner() {
  }

  /**
   * Returns true when the journal changed: the current identity was bound or archived, or an
   * archived identity bound to the user was restored.
   */
  static boolean select(JsonObject journal, String user) {
    JsonObject owner = journal.get("identity").isJsonNull()
        ? null : journal.getAsJsonObject("identity");
    boolean changed = false;
    if (owner != null && owner.has("handoff_result") && owner.has("frozen")) {
      String bound = GuestIdentityProtocol.nullable(owner, "handoff_user");
      String target = GuestIdentityProtocol.nullable(owner, "handoff_target");
      // Legacy retired means neither user nor target is recorded but the handoff state is RETIRED.
      boolean legacyRetired = bound == null && target == null
          && "RETIRED".equals(GuestIdentityProtocol.nullable(
          owner.getAsJsonObject("handoff_result").getAsJsonObject("handoff"), "state"));
      // Binding needs a user; with user null a target is not bound here, which is why
      // continueAsGuest binds it itself.
      if (bound == null && target != null && user != null && !owner.has("merge_result")) {
        bound = target;
        owner.addProperty("handoff_user", bound);
        // Here the age source is written even if one is already recorded.
        rememberAgeSource(journal, owner);
        changed = true;
      }
      // A null user never equals a bound one, so any bound identity is archived when no user is
      // given. Example: target u1 with user u2 binds u1 and then archives it in the same call.
      if (legacyRetired || owner.has("merge_result") || bound != null && !bound.equals(user)) {
        if (!journal.has("install_age_source")) {
          rememberAgeSource(journal, owner);
        }
        // Identity, local and commands are archived together, so a restore brings back all three.
        journal.getAsJsonArray("archives").add(GuestIdentityProtocol.object(
            "identity", owner, "local", journal.get("local"),
            "commands", journal.get("commands")));
        journal.add("identity", JsonNull.INSTANCE);
        journal.add("local", GuestLocalContext.empty());
        journal.add("commands", new JsonObject());
        changed = true;
      }
    }
    // Only an empty slot takes a restored identity; the first matching archive wins and is removed
    // from the list.
    if (user != null && journal.get("identity").isJsonNull()) {
      JsonArray archives = journal.getAsJsonArray("archives");
      for (int i = 0; i < archives.size(); i++) {
        JsonObject record = archives.get(i).getAsJsonObject();
        JsonObject archived = record.getAsJsonObject("identity");
        if (!archived.has("merge_result") && user.equals(GuestIdentityProtocol.nullable(
            archived, "handoff_user"))) {
          journal.add("identity", archived);
          journal.add("local", record.get("local"));
          journal.add("commands", record.get("commands"));
          archives.remove(i);
          return true;
        }
      }
    }
    return changed;
  }

  /** Binds a frozen handoff identity to its target and archives it so a fresh guest can start. */
  static boolean continueAsGuest(JsonObject journal) {
    if (journal.get("identity").isJsonNull()) return false;
    JsonObject owner = journal.getAsJsonObject("identity");
    if (!owner.has("frozen") || !owner.has("handoff_result")) return false;
    String target = GuestIdentityProtocol.nullable(owner, "handoff_target");
    if (GuestIdentityProtocol.nullable(owner, "handoff_user") == null && target != null) {
      owner.addProperty("handoff_user", target);
    }
    // Passing no user means select archives the now-bound identity and skips the restore loop.
    return select(journal, null);
  }

  private static void rememberAgeSource(JsonObject journal, JsonObject owner) {
    JsonObject registration = owner.getAsJsonObject("registration");
    JsonObject session = owner.getAsJsonObject("session");
    // Nothing is recorded without both registration and session, or once home_age_rejected is
    // present.
    if (registration == null || session == null || owner.has("home_age_rejected")) {
      return;
    }
    // Registration and session must agree on both guest and device ids.
    if (!GuestIdentityProtocol.text(registration, "guest_id")
        .equals(GuestIdentityProtocol.text(session, "guest_id"))
        || !GuestIdentityProtocol.text(registration, "device_id")
        .equals(GuestIdentityProtocol.text(session, "device_id"))) {
      return;
    }
    journal.add("install_age_source", GuestIdentityProtocol.object(
        "alias", GuestIdentityProtocol.text(owner, "alias"),
        "guest_id", GuestIdentityProtocol.text(registration, "guest_id"),
        "age_fact_id", GuestIdentityProtocol.text(session, "age_fact_id")));
  }
}
