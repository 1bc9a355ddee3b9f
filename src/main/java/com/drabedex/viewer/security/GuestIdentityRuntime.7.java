package com.drabedex.viewer.security;

import android.content.Context;
import android.util.Base64;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import com.drabedex.viewer.preferences.PageUiLanguage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/**
 * Guest identity operations kept in a journal snapshot; the public entry points are synchronized
 * so journal reads and commands on one instance do not interleave.
 */
public final class GuestIdentityRuntime implements AutoCloseable {
    private final Context app;
    private volatile GuestIdentityJournal.Snapshot snapshot;

    public static final class Age {
        public final JsonObject policy; public final JsonObject fact; public final boolean admitted;
        /**
         * Only a fact whose decision is exactly "18_PLUS" admits; a null fact or any other
         * decision does not.
         */
        Age(JsonObject p, JsonObject f) { this(p, f, f != null && "18_PLUS".equals(GuestIdentityProtocol.text(f, "decision"))); }
        /**
         * Both objects are deep-copied, so later changes to the caller's JSON do not alter this
         * result; fact may be null, which leaves admitted false.
         */
        private Age(JsonObject p, JsonObject f, boolean confirmed) { policy = p.deepCopy(); fact = f == null ? null : f.deepCopy(); admitted = confirmed; }
    }

    public static final class Pending extends Exception {
        public Pending() { super("Original guest operation requires explicit recovery"); }
    }

    public synchronized JsonObject license(JsonObject original, byte[] challenge) throws Exception {
        JsonObject body = GuestIdentityProtocol.object(
                "playback_session_id", GuestIdentityProtocol.text(original, "playback_session_id"),
                "request_id", GuestIdentityProtocol.random("PLK"), "drm_type", "WIDEVINE",
                "challenge_base64", Base64.encodeToString(challenge, Base64.NO_WRAP));
        JsonObject pendingLicense = pending(label("LICENSE:" + GuestIdentityProtocol.text(original, "playback_session_id")));
        // A pending license for the same playback session with a different challenge stops here
        // with Pending instead of replacing it; the same challenge goes on through command.
        if (pendingLicense != null && !GuestIdentityProtocol.text(pendingLicense.getAsJsonObject("body"), "challenge_base64")
                .equals(GuestIdentityProtocol.text(body, "challenge_base64"))) throw new Pending();
        return command("LICENSE:" + GuestIdentityProtocol.text(original, "playback_session_id"), "LICENSE", body,
                "LICENSE_RECEIPT", GuestIdentityProtocol.object("playback_session_id",
                        GuestIdentityProtocol.text(original, "playback_session_id"), "request_id", GuestIdentityProtocol.text(body, "request_id")),
                GuestIdentityProtocol.text(original.getAsJsonObject("playback_access"), "token"));
    }

    public synchronized boolean pendingPlaybackAuthorization(String episode) throws Exception {
        current();
        // Episode ids must be 1 to 48 characters from letters, digits, '_' or '-'; null or
        // anything else is Pending, not false.
        if (episode == null || !episode.matches("[A-Za-z0-9_-]{1,48}")) throw new Pending();
        boolean found = pending(label("AUTHORIZE:" + episode)) != null; current(); return found;
    }

    public synchronized boolean unconfirmedCommands() throws Exception {
        current();
        // && binds tighter than ||, so this is (identity has playback_retirement) or (any retained
        // unconfirmed command).
        boolean pending = identity() != null && identity().has("playback_retirement") || retainedUnconfirmedCommands();
        current();
        return pending;
    }

    public synchronized boolean hasNonPlaybackUnconfirmedCommands() throws Exception {
        current();
        JsonObject owner = identity();
        // These identity markers count as pending non-playback work even when no journal row does.
        if (owner != null && (owner.has("frozen") || owner.has("handoff_result") || owner.has("merge_result"))) {
            return true;
        }
        JsonObject root = snapshot.value();
        String prefix = label("");
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("commands").entrySet()) {
            JsonObject row = entry.getValue().getAsJsonObject();
            // A row stored under a key other than its own "key" counts as unconfirmed here, while
            // the other scans throw Pending for it.
            if (!entry.getKey().equals(GuestIdentityProtocol.text(row, "key"))) return true;
            String state = GuestIdentityProtocol.text(row, "state");
            if (!"CONFIRMED".equals(state) && !"REJECTED".equals(state)
                    && retainedForOwner(root, row, prefix)
                    && !isLocalPlaybackAction(GuestIdentityProtocol.text(row, "action"))) {
                return true;
            }
        }
        current();
        return false;
    }

    private boolean retainedUnconfirmedCommands() throws Pending {
        JsonObject root = snapshot.value();
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("commands").entrySet()) {
            JsonObject row = entry.getValue().getAsJsonObject();
            if (!entry.getKey().equals(GuestIdentityProtocol.text(row, "key"))) {
                throw new Pending();
            }
            String state = GuestIdentityProtocol.text(row, "state");
            if (!"CONFIRMED".equals(state) && !"REJECTED".equals(state)
                    && retainedForOwner(root, row, label(""))) {
                return true;
            }
        }
        return false;
    }

    /** True if any retained unconfirmed command exists besides the original handoff and its single renewal/recovery. */
    private boolean unconfirmedExceptHandoff() throws Pending {
        JsonObject root = snapshot.value();
        JsonObject original = pending(label("HANDOFF"));
        String handoff = label("HANDOFF");
        int handoffCount = 0, renewalCount = 0, recoveryCount = 0;
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("commands").entrySet()) {
            JsonObject row = entry.getValue().getAsJsonObject();
            // A renewal or recovery counts as accounted for only while original is non-null; with
            // no pending handoff every such row returns true.
            if (!entry.getKey().equals(GuestIdentityProtocol.text(row, "key"))) throw new Pending();
            String state = GuestIdentityProtocol.text(row, "state");
            if ("CONFIRMED".equals(state) || "REJECTED".equals(state)
                    || !retainedForOwner(root, row, label(""))) {
                continue;
            }
            if (handoff.equals(GuestIdentityProtocol.text(row, "label"))) {
                // A second handoff row, or one that fails matchesOriginalHandoff, counts as other
                // work.
                if (++handoffCount > 1 || !matchesOriginalHandoff(row)) return true;
            } else if (original != null && label("SESSION").equals(GuestIdentityProtocol.text(row, "label"))
                    && ++renewalCount == 1 && matchesHandoffRenewal(row, original)) {
                continue;
            } else if (original != null && label("SESSION_RECOVERY").equals(GuestIdentityProtocol.text(row, "label"))
                    && ++recoveryCount == 1 && matchesHandoffRecovery(row, original)) {
                continue;
            } else return true;
        }
        return false;
    }

    private boolean matchesHandoffRenewal(JsonObject renewal, JsonObject handoff) {
        try {
            boolean matched = false;
            if (!validHandoffShape(handoff)
                    || !label("SESSION").equals(GuestIdentityProtocol.text(renewal, "label"))
                    || !"SESSION_RENEW".equals(GuestIdentityProtocol.text(renewal, "action"))
                    || !"SESSION_RECEIPT".equals(GuestIdentityProtocol.text(renewal, "receipt"))) {
                return false;
            }
            // Any field outside this set rejects the row, so unexpected journal fields are never
            // accepted as a renewal.
            if (!new HashSet<>(Arrays.asList("key", "label", "action", "body", "receipt", "receipt_body",
                    "state", "result", "locator_capability")).containsAll(renewal.keySet())) {
                return false;
            }
            JsonObject body = renewal.getAsJsonObject("body");
            JsonObject old = handoff.getAsJsonObject("body").getAsJsonObject("handoff");
            JsonObject receipt = renewal.getAsJsonObject("receipt_body");
            GuestIdentityProtocol.validate(GuestIdentityProtocol.action("SESSION_RENEW").request, body);
            GuestIdentityProtocol.validate(GuestIdentityProtocol.action("SESSION_RECEIPT").request, receipt);
            // Row key, body key and receipt key must be the same value, and the body must repeat
            // the handoff's expected session id and revision.
            if (GuestIdentityProtocol.text(renewal, "key").equals(GuestIdentityProtocol.text(body, "idempotency_key"))
                    && GuestIdentityProtocol.text(body, "idempotency_key").equals(
                    GuestIdentityProtocol.text(receipt, "idempotency_key"))
                    && "SESSION_RENEW".equals(GuestIdentityProtocol.text(receipt, "operation"))
                    && GuestIdentityProtocol.text(old, "expected_session_id")
                    .equals(GuestIdentityProtocol.text(body, "expected_session_id"))
                    && GuestIdentityProtocol.text(old, "expected_session_revision")
                    .equals(GuestIdentityProtocol.text(body, "expected_session_revision"))) matched = true;
            return matched;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void recoverExpiredHandoffSession(JsonObject handoff) throws Exception {
        if (!matchesOriginalHandoff(handoff)) throw new Pending();
        JsonObject renewal = null;
        for (Map.Entry<String, JsonElement> entry : snapshot.value().getAsJsonObject("commands").entrySet()) {
            JsonObject row = entry.getValue().getAsJsonObject();
            if (!"REJECTED".equals(GuestIdentityProtocol.text(row, "state")) && matchesHandoffRenewal(row, handoff)) {
                // More than one non-rejected row matching this handoff's renewal is ambiguous and
                // stops with Pending.
                if (renewal != null) throw new Pending();
                renewal = row;
            }
        }
        JsonObject before = call("SESSION_CURRENT", new JsonObject(), null);
        JsonObject session = before.get("session").isJsonNull() ? null : before.getAsJsonObject("session");
        JsonObject old = handoff.getAsJsonObject("body").getAsJsonObject("handoff");
        if (renewal == null) {
            // A fresh renewal is sent only when the server session is EXPIRED, no last_handoff_id
            // is set, and the id and revision are still the ones the handoff expected; otherwise
            // nothing is done.
            if (session == null || !"EXPIRED".equals(GuestIdentityProtocol.text(session, "state"))
                    || GuestIdentityProtocol.nullable(before, "last_handoff_id") != null
                    || !GuestIdentityProtocol.text(old, "expected_session_id")
                    .equals(GuestIdentityProtocol.text(session, "session_id"))
                    || !GuestIdentityProtocol.text(old, "expected_session_revision")
                    .equals(GuestIdentityProtocol.text(session, "session_revision"))) return;
            PageUiLanguage.Choice language = PageUiLanguage.readOnWorker(app);
            // Falls back to "en-US" when the stored UI language cannot be read.
            Age admission = age(language.readable ? language.tag : "en-US");
            if (!admission.admitted) throw new Pending();
            JsonObject body = GuestIdentityProtocol.object("idempotency_key",
                    GuestIdentityProtocol.random("GCK"), "age_fact_id",
                    GuestIdentityProtocol.text(admission.fact, "age_fact_id"), "expected_session_id",
                    GuestIdentityProtocol.text(old, "expected_session_id"), "expected_session_revision",
                    GuestIdentityProtocol.text(old, "expected_session_revision"));
            JsonObject result = command("SESSION", "SESSION_RENEW", body, "SESSION_RECEIPT",
                    GuestIdentityProtocol.object("idempotency_key", GuestIdentityProtocol.text(body, "idempotency_key"),
                            "operation", "SESSION_RENEW"), null, true);
            // The receipt must echo the idempotency key just sent; anything else is Pending.
            if (!GuestIdentityProtocol.text(body, "idempotency_key").equals(GuestIdentityProtocol.text(result, "idempotency_key"))) {
                throw new Pending();
            }
            // The renewal itself can report EXPIRED; recovery then starts from the journal row
            // that command saved.
            if ("EXPIRED".equals(GuestIdentityProtocol.text(result, "state"))) {
                JsonObject saved = snapshot.value().getAsJsonObject("commands").getAsJsonObject(
                        GuestIdentityProtocol.text(body, "idempotency_key"));
                result = recoverReplacementSession(handoff, saved, result);
            }
            finishHandoffRenewal(handoff, result);
            return;
        }
        // A confirmed renewal is not resent; only its receipt is fetched again, while an
        // unconfirmed one replays its saved body and receipt.
        JsonObject result = "CONFIRMED".equals(GuestIdentityProtocol.text(renewal, "state"))
                ? call("SESSION_RECEIPT", renewal.getAsJsonObject("receipt_body"), null)
                : command("SESSION", "SESSION_RENEW", renewal.getAsJsonObject("body"), "SESSION_RECEIPT",
                renewal.getAsJsonObject("receipt_body"), null, true);
        String renewalKey = GuestIdentityProtocol.text(renewal, "key");
        if (!renewalKey.equals(GuestIdentityProtocol.text(result, "idempotency_key"))) {
            throw new Pending();
        }
        // The row is read again from the snapshot after the call, and must still exist under the
        // same key and still match the handoff.
        JsonObject currentRenewal = snapshot.value().getAsJsonObject("commands").getAsJsonObject(renewalKey);
        if (currentRenewal == null || !renewalKey.equals(GuestIdentityProtocol.text(currentRenewal, "key"))
                || !matchesHandoffRenewal(currentRenewal, handoff)) {
            throw new Pending();
        }
        boolean recoveryExists = false;
        for (Map.Entry<String, JsonElement> entry : snapshot.value().getAsJsonObject("commands").entrySet()) {
            JsonObject row = entry.getValue().getAsJsonObject();
            if (!"REJECTED".equals(GuestIdentityProtocol.text(row, "state"))
                    && matchesHandoffRecovery(row, handoff)) {
                recoveryExists = true;
                break;
            }
        }
        // An existing non-rejected recovery row sends this through recovery even when the renewal
        // result is not EXPIRED.
        if ("EXPIRED".equals(GuestIdentityProtocol.text(result, "state")) || recoveryExists) {
            result = recoverReplacementSession(handoff, currentRenewal, result);
        }
        finishHandoffRenewal(handoff, result);
    }

    private boolean matchesHandoffRecovery(JsonObject recovery, JsonObject handoff) {
        try {
            boolean matched = false;
            if (!validHandoffShape(handoff) || !label("SESSION_RECOVERY").equals(
                    GuestIdentityProtocol.text(recovery, "label"))
                    || !"SESSION_RECOVER".equals(GuestIdentityProtocol.text(recovery, "action"))
                    || !"SESSION_RECEIPT".equals(GuestIdentityProtocol.text(recovery, "receipt"))
                    || !new HashSet<>(Arrays.asList("key", "label", "action", "body", "receipt", "receipt_body",
                    "state", "result")).containsAll(recovery.keySet())) return false;
            JsonObject body = recovery.getAsJsonObject("body");
            JsonObject receipt = recovery.getAsJsonObject("receipt_body");
            GuestIdentityProtocol.validate(GuestIdentityProtocol.action("SESSION_RECOVER").request, body);
            GuestIdentityProtocol.validate(GuestIdentityProtocol.action("SESSION_RECEIPT").request, receipt);
            if (!GuestIdentityProtocol.text(recovery, "key").equals(GuestIdentityProtocol.text(body, "idempotency_key"))
                    || !GuestIdentityProtocol.text(recovery, "key").equals(
                    GuestIdentityProtocol.text(receipt, "idempotency_key")) || !"SESSION_RECOVER".equals(
                    GuestIdentityProtocol.text(receipt, "operation"))) return false;
            // A recovery matches only if exactly one confirmed renewal for this handoff has a body
            // equal to its original_renewal; zero or two is no match.
            int count = 0;
            for (Map.Entry<String, JsonElement> entry : snapshot.value().getAsJsonObject("commands").entrySet()) {
                JsonObject row = entry.getValue().getAsJsonObject();
                if ("CONFIRMED".equals(GuestIdentityProtocol.text(row, "state")) && matchesHandoffRenewal(row, handoff)
                        && row.getAsJsonObject("body").equals(body.getAsJsonObject("original_renewal"))) ++count;
            }
            if (count == 1) matched = true;
            return matched;
        } catch (Exception ignored) { return false; }
    }

}
