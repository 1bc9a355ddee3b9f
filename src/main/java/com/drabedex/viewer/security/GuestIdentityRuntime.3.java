package com.drabedex.viewer.security;

import static com.drabedex.viewer.data.GuestIdentityProtocol.nullable;
import static com.drabedex.viewer.data.GuestIdentityProtocol.text;
import static com.drabedex.viewer.data.GuestIdentityProtocol.time;

import android.content.Context;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityClient;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import java.io.IOException;
import java.util.Objects;

// Coordinates guest identity state: recording age confirmations, admitting a guest session,
// and settling commands whose outcome was not confirmed.
public final class GuestIdentityRuntime implements AutoCloseable {
    /**
     * admitted is true only when a fact exists with decision 18_PLUS. The policy and fact are
     * deep-copied.
     */
    public static final class Age {
        public final JsonObject policy;
        public final JsonObject fact;
        public final boolean admitted;

        Age(JsonObject policy, JsonObject fact) {
            this(policy, fact, fact != null && "18_PLUS".equals(text(fact, "decision")));
        }

        private Age(JsonObject policy, JsonObject fact, boolean admitted) {
            this.policy = policy.deepCopy();
            this.fact = fact == null ? null : fact.deepCopy();
            this.admitted = admitted;
        }
    }

    public static final class Pending extends Exception {
        public Pending() {
            super("Original guest operation requires explicit recovery");
        }
    }

    private final Context app;
    private volatile GuestIdentityJournal.Snapshot snapshot;

    private static final class GuestAdmission {
        final long observedAt;
        final Age age;
        final JsonObject session;

        /**
         * latest_age_fact and session must both be present, possibly as JSON null. Gson returns
         * null for an absent key, which fails here.
         */
        GuestAdmission(JsonObject policy, JsonObject current) {
            observedAt = time(text(current, "as_of"));
            JsonElement fact = current.get("latest_age_fact");
            age = new Age(policy, fact.isJsonNull() ? null : fact.getAsJsonObject());
            session = current.get("session").isJsonNull() ? null : current.getAsJsonObject("session");
        }
    }

    /**
     * Replays a journaled command before anything is resent. A stored command for the label is
     * settled through its receipt first. The request is sent again only when the receipt reports
     * PENDING_REDIS, or when it is rejected with code 11304 or 10390 and acceptExpiredReceipt is
     * set.
     */
    private JsonObject command(
            String cluster,
            String action,
            JsonObject body,
            String receiptAction,
            JsonObject receiptBody,
            String playbackSession,
            boolean acceptExpiredReceipt
    ) throws Exception {
        String label = label(cluster);
        JsonObject command = pending(label);
        JsonObject handoffCommand = pending(label("HANDOFF"));
        boolean renewalRecovery = command != null
                && handoffCommand != null
                && matchesHandoffRenewal(command, handoffCommand);
        JsonObject pendingRenewal = null;
        if (command == null) {
            String key = body.has("idempotency_key")
                    ? text(body, "idempotency_key")
                    : body.has("handoff")
                    ? text(body.getAsJsonObject("handoff"), "idempotency_key")
                    : body.has("merge")
                    ? text(body.getAsJsonObject("merge"), "idempotency_key")
                    : body.has("request_id") ? text(body, "request_id") : GuestIdentityProtocol.random("GCK");
            command = GuestIdentityProtocol.object("key", key, "label", label, "action", action,
                    "body", body, "receipt", receiptAction, "receipt_body", receiptBody,
                    "state", "PENDING");
            if ("SESSION_RENEW".equals(action) && handoffCommand != null) {
                if (!matchesHandoffRenewal(command, handoffCommand)
                        || nullable(identity(), "capability") == null) {
                    throw new Pending();
                }
                command.addProperty("locator_capability", text(identity(), "capability"));
            }
            // The command is journaled as PENDING before any network call, so an interrupted call
            // leaves a record that the next attempt settles by receipt.
            commandSave(command);
        } else {
            // A stored command wins over the caller's arguments, so a retry always repeats the
            // original action and body.
            action = text(command, "action");
            receiptAction = text(command, "receipt");
            body = command.getAsJsonObject("body");
            receiptBody = command.getAsJsonObject("receipt_body");
            try {
                JsonObject receipt = call(receiptAction, receiptBody, playbackSession);
                String state = nullable(receipt, "state");
                // The effective state is derived in order: a PENDING_REDIS retirement_state
                // overrides state, and a merge object's state overrides both.
                if (receipt.has("retirement_state")
                        && "PENDING_REDIS".equals(text(receipt, "retirement_state"))) {
                    state = "PENDING_REDIS";
                }
                if (receipt.has("merge")) state = nullable(receipt.getAsJsonObject("merge"), "state");
                // Any other receipt state means the original operation took effect, so it is
                // confirmed without sending again.
                if (!"PENDING_REDIS".equals(state)) {
                    command.addProperty("state", "CONFIRMED");
                    command.add("result", receipt);
                    commandSave(command);
                    return receipt;
                }
                // A renewal resumes through the pending handoff only under explicit recovery while
                // a handoff is still journaled.
                if (acceptExpiredReceipt && "SESSION_RENEW".equals(action)
                        && pending(label("HANDOFF")) != null) {
                    pendingRenewal = receipt;
                }
            } catch (GuestIdentityClient.Failure failure) {
                // Other failures propagate and leave the command as it was stored.
                if (failure.kind != GuestIdentityClient.Kind.REJECTED
                        || (failure.code != 11304 && failure.code != 10390)) {
                    throw failure;
                }
                if (!acceptExpiredReceipt) {
                    throw new Pending();
                }
            }
        }
        try {
            JsonObject result = pendingRenewal != null
                    ? resumePendingHandoffRenewal(body, pendingRenewal)
                    : call(action, body, playbackSession);
            String state = nullable(result, "state");
            if (result.has("retirement_state")
                    && "PENDING_REDIS".equals(text(result, "retirement_state"))) {
                state = "PENDING_REDIS";
            }
            if (result.has("merge")) state = nullable(result.getAsJsonObject("merge"), "state");
            // A PENDING_REDIS outcome is kept as UNKNOWN rather than CONFIRMED, so it is settled
            // again later.
            command.addProperty("state", "PENDING_REDIS".equals(state) ? "UNKNOWN" : "CONFIRMED");
            command.add("result", result);
            commandSave(command);
            return result;
        } catch (Exception e) {
            try {
                current();
                // Only a REJECTED failure outside handoff renewal recovery is final. Every other
                // failure is recorded as UNKNOWN. Bookkeeping errors are swallowed so the original
                // exception is what the caller sees.
                boolean rejected = !renewalRecovery
                        && e instanceof GuestIdentityClient.Failure
                        && ((GuestIdentityClient.Failure) e).kind == GuestIdentityClient.Kind.REJECTED;
                command.addProperty("state", rejected ? "REJECTED" : "UNKNOWN");
                if (rejected) command.remove("locator_capability");
                commandSave(command);
            } catch (Exception ignored) {
            }
            throw e;
        }
    }

    private void settleAgeReceipt(JsonObject saved, Age remote) throws Exception {
        JsonObject command = pending(label("AGE"));
        if (command == null) return;
        JsonObject agePayload = command.getAsJsonObject("body");
        try {
            JsonObject receipt = call("AGE_RECEIPT", command.getAsJsonObject("receipt_body"), null);
            // A retirement still pending is reissued through the AGE command and still reported as
            // Pending.
            if ("PENDING_REDIS".equals(nullable(receipt, "retirement_state"))) {
                command("AGE", "AGE_CONFIRM", agePayload,
                        "AGE_RECEIPT", command.getAsJsonObject("receipt_body"), null);
                throw new Pending();
            }
            command.add("result", receipt);
            command.addProperty("state", "CONFIRMED");
        } catch (GuestIdentityClient.Failure f) {
            if (f.kind != GuestIdentityClient.Kind.REJECTED
                    || (f.code != 11304 && f.code != 10390)) {
                throw f;
            }
            // If the rejected receipt's decision still needs writing and the server holds the
            // expected fact, this returns without saving, leaving the command pending.
            String observed = remote.fact == null ? null : text(remote.fact, "age_fact_id");
            if (needsAgeWrite(saved, remote)
                    && text(saved, "decision").equals(text(agePayload, "decision"))
                    && Objects.equals(observed, nullable(agePayload, "expected_fact_id"))) {
                return;
            }
            command.addProperty("state", "REJECTED");
        }
        commandSave(command);
    }

    /**
     * Returns false without a saved choice. Returns true when the server has no fact. Otherwise it
     * returns true only when the saved choice replaced exactly the server's current fact with a
     * different decision.
     */
    static boolean needsAgeWrite(JsonObject saved, Age remote) {
        if (saved == null) return false;
        if (remote.fact == null) return true;
        if (text(saved, "decision").equals(text(remote.fact, "decision"))) return false;
        JsonObject previous = saved.getAsJsonObject("previous_fact");
        return previous != null
                && text(previous, "age_fact_id").equals(text(remote.fact, "age_fact_id"))
                && !text(previous, "decision").equals(text(saved, "decision"));
    }

    static JsonObject explicitInstallationChoice(Age age, boolean confirmed, JsonObject previous) {
        JsonObject chosen = record(age, confirmed);
        // previous_fact is carried forward only for a confirmed choice with no server fact, not
        // admitted, after an UNDER_18 choice that itself acknowledged an UNDER_18 fact.
        if (previous == null || age.fact != null || age.admitted || !confirmed) return chosen;
        if (!"UNDER_18".equals(text(previous, "decision"))) return chosen;
        JsonObject acknowledged = previous.getAsJsonObject("previous_fact");
        if (acknowledged != null && "UNDER_18".equals(text(acknowledged, "decision"))) {
            chosen.add("previous_fact", acknowledged.deepCopy());
        }
        return chosen;
    }

    public synchronized Age confirmAge(String locale, boolean confirmed, Age displayed) throws Exception {
        current();
        if (usesInstallationAge()) {
            if (displayed == null) throw new IOException("Displayed guest age policy required");
            GuestInstallationAge installation = new GuestInstallationAge(app);
            JsonObject previous = installation.read();
            JsonObject saved = explicitInstallationChoice(displayed, confirmed, previous);
            installation.replace(previous, saved);
            return installationAge(saved);
        }
        Age age = age(locale);
        // The decision must match what was displayed: same policy revision, content hash and age
        // fact id. Otherwise nothing is submitted.
        if (displayed == null || !text(displayed.policy, "policy_revision").equals(text(age.policy, "policy_revision"))
                || !text(displayed.policy, "content_sha256").equals(text(age.policy, "content_sha256"))
                || !Objects.equals(displayed.fact == null ? null : text(displayed.fact, "age_fact_id"),
                age.fact != null ? text(age.fact, "age_fact_id") : null)) {
            throw new IOException("Displayed age policy or subject changed; review explicitly");
        }
        return submitAgeDecision(confirmed, age);
    }

    private Age submitAgeDecision(boolean confirmed, Age age)
            throws Exception {
        JsonObject policy = age.policy;
        String key = GuestIdentityProtocol.random("GCK");
        String entry = "FIRST_USE";
        if (age.fact != null) {
            // A fact without a policy_revision counts as a changed policy. For example, an 18_PLUS
            // fact under an older revision gives POLICY_RECONFIRM, while an UNDER_18 fact always
            // gives EXPLICIT_REENTRY.
            boolean policyChanged = !Objects.equals(
                    nullable(age.fact, "policy_revision"),
                    text(policy, "policy_revision"));
            entry = policyChanged && !"UNDER_18".equals(text(age.fact, "decision"))
                    ? "POLICY_RECONFIRM"
                    : "EXPLICIT_REENTRY";
        }
        JsonObject body = GuestIdentityProtocol.object("idempotency_key", key,
                "policy_version", text(policy, "policy_version"),
                "policy_revision", text(policy, "policy_revision"),
                "content_sha256", text(policy, "content_sha256"),
                "decision", confirmed ? "18_PLUS" : "UNDER_18",
                "entry", entry,
                "expected_fact_id", age.fact == null ? null : text(age.fact, "age_fact_id"));
        // The body and the receipt share one idempotency key, so the receipt looks up this exact
        // submission.
        JsonObject out = command("AGE", isUser() ? "/v1/viewer/age/confirm" : "AGE_CONFIRM",
                body, isUser() ? "/v1/viewer/age/receipt" : "AGE_RECEIPT",
                GuestIdentityProtocol.object("idempotency_key", key), null);
        // A decline whose retirement is still pending is not reported as a settled age.
        if (!confirmed && "PENDING_REDIS".equals(nullable(out, "retirement_state"))) throw new Pending();
        return new Age(policy, out.getAsJsonObject("age_fact"));
    }

    public synchronized void admit(String locale) throws Exception {
        admit(locale, false);
    }

    /**
     * Expired playback is retired before admission, so admission may then accept expired receipts.
     */
    public synchronized void recoverAdmissionExplicit(String locale) throws Exception {
        recoverExpiredPlaybackRetirement(null);
        admit(locale, true);
    }

    private void admit(String locale, boolean acceptExpiredReceipt) throws Exception {
        if (isUser()) {
            if (!age(locale).admitted) throw new IOException("Current explicit age confirmation required");
            return;
        }
        GuestAdmission observed;
        // A changed installation age is retried once after refreshing. A second change propagates.
        try {
            observed = guestAdmission(locale);
        } catch (GuestInstallationAge.Changed changed) {
            current();
            observed = guestAdmission(locale);
        }
        if (!observed.age.admitted) throw new IOException("Current explicit age confirmation required");
        admitGuest(observed, acceptExpiredReceipt);
    }

    /**
     * The margin is 600000 ms for a full episode and 30000 ms otherwise. A session expiring 300000
     * ms from now therefore needs renewal only for a full episode. A null or non-ACTIVE session
     * never does.
     */
    static boolean playbackStartNeedsRenewal(JsonObject session, long serverNow, boolean fullEpisode) {
        long margin = fullEpisode ? 10L * 60L * 1000L : 30L * 1000L;
        return session != null && "ACTIVE".equals(text(session, "state"))
                && time(text(session, "expires_at")) - serverNow <= margin;
    }

    public synchronized void prepareFreshPlaybackAdmission(
            String locale, boolean fullEpisode) throws Exception {
        current();
        JsonObject local = identity();
        if (isUser() || local == null
                || !playbackStartNeedsRenewal(local.getAsJsonObject("session"),
                System.currentTimeMillis(), fullEpisode)) {
            return;
        }
        // Renewal is refused while any handoff, merge, freeze or unconfirmed command could still
        // change the session.
        if (local.has("frozen") || local.has("handoff_result")
                || local.has("merge_result") || unconfirmedCommands()) {
            throw new Pending();
        }
        GuestAdmission observed = guestAdmission(locale);
        if (!observed.age.admitted) {
            throw new IOException("Current explicit age confirmation required");
        }
        // The server must report the same session id that is held locally, and the local identity
        // must hold a capability.
        if (observed.session == null
                || !text(local.getAsJsonObject("session"), "session_id")
                .equals(text(observed.session, "session_id"))
                || nullable(local, "capability") == null) {
            throw new Pending();
        }
        if ("EXPIRED".equals(text(observed.session, "state"))) {
            admitGuest(observed, false);
            return;
        }
        if (!observed.session.equals(local.get("session"))) throw new Pending();
        // This second check uses the server's as_of time instead of the device clock used above.
        if (playbackStartNeedsRenewal(observed.session, observed.observedAt, fullEpisode)) {
            changeGuestSession(observed);
        }
    }

    private void admitGuest(GuestAdmission observed, boolean acceptExpiredReceipt) throws Exception {
        JsonObject session = observed.session;
        JsonObject local = identity();
        // Nothing is done when the active server session equals the local one and a capability is
        // held.
        if (session != null && "ACTIVE".equals(text(session, "state"))) {
            if (local.has("session") && session.equals(local.get("session"))
                    && nullable(local, "capability") != null) return;
        }
        if (local.has("playback_retirement")) throw new Pending();
        if (pending(label("HANDOFF")) != null) throw new Pending();
        JsonObject pending = pending(label("SESSION"));
        // A journaled session command is replayed rather than replaced. Its receipt may be taken
        // as expired when it is the very command behind this admission.
        if (pending != null) {
            JsonObject out = command("SESSION", text(pending, "action"),
                    pending.getAsJsonObject("body"),
                    text(pending, "receipt"), pending.getAsJsonObject("receipt_body"),
                    null, acceptExpiredReceipt
                            || matchesAdmissionCommand(pending, observed.age.fact, session));
            installSession(out);
            return;
        }
        // The server shows an active session that is not held locally. Its receipt must echo the
        // same key and an identical session before it is installed.
        if (session != null && "ACTIVE".equals(text(session, "state"))) {
            // Replay the receipt of the stored command behind the observed active session.
            JsonObject receiptBody = activeSessionReceipt(
                    snapshot.value().getAsJsonObject("commands"), label("SESSION"), session);
            JsonObject receipt = call("SESSION_RECEIPT", receiptBody, null);
            if (!text(receiptBody, "idempotency_key")
                    .equals(text(receipt, "idempotency_key"))
                    || !session.equals(receipt.getAsJsonObject("session"))) {
                throw new Pending();
            }
            installSession(receipt);
            return;
        }
        // Under explicit recovery, an expired session other than the local one gets its locator
        // restored first.
        if (acceptExpiredReceipt && session != null
                && "EXPIRED".equals(text(session, "state"))
                && local.has("session")
                && !text(session, "session_id").equals(text(local.getAsJsonObject("session"), "session_id"))) {
            restoreExpiredSessionLocator(session);
            local = identity();
        }
        // From here on, only no session at all, or the local expired session with a capability,
        // may start a new session command.
        if (session != null && (!"EXPIRED".equals(text(session, "state"))
                || !local.has("session")
                || !text(session, "session_id").equals(text(local.getAsJsonObject("session"), "session_id"))
                || nullable(local, "capability") == null)) {
            throw new Pending();
        }
        changeGuestSession(observed);
    }

    /**
     * ageFact must be non-null. Callers reach this only after admission, which requires a fact.
     */
    static boolean matchesAdmissionCommand(
            JsonObject command, JsonObject ageFact, JsonObject session) {
        JsonObject body = command.getAsJsonObject("body");
        JsonObject receipt = command.getAsJsonObject("receipt_body");
        String action = text(command, "action");
        String key = text(command, "key");
        if (!"SESSION_RECEIPT".equals(text(command, "receipt"))
                || !key.equals(text(body, "idempotency_key"))
                || !key.equals(text(receipt, "idempotency_key"))
                || !action.equals(text(receipt, "operation"))
                || !text(ageFact, "age_fact_id").equals(text(body, "age_fact_id"))) {
            return false;
        }
        // Without a server session, only an activation that expects no prior session matches.
        if (session == null) {
            return "SESSION_ACTIVATE".equals(action)
                    && !body.has("expected_session_id")
                    && !body.has("expected_session_revision");
        }
        // With a session, only a renewal expecting exactly that id and revision matches, whether
        // the session is ACTIVE or EXPIRED.
        return "SESSION_RENEW".equals(action)
                && ("EXPIRED".equals(text(session, "state"))
                || "ACTIVE".equals(text(session, "state")))
                && text(session, "session_id").equals(nullable(body, "expected_session_id"))
                && text(session, "session_revision").equals(nullable(body, "expected_session_revision"));
    }

    private void changeGuestSession(GuestAdmission observed) throws Exception {
        JsonObject session = observed.session;
        String action = session == null ? "SESSION_ACTIVATE" : "SESSION_RENEW";
        // Each attempt gets a fresh key. The expected id and revision make a renewal apply only to
        // the session that was observed.
        JsonObject body = GuestIdentityProtocol.object("idempotency_key",
                GuestIdentityProtocol.random("GCK"), "age_fact_id", text(observed.age.fact, "age_fact_id"));
        if (session != null) {
            body.addProperty("expected_session_id", text(session, "session_id"));
            body.addProperty("expected_session_revision", text(session, "session_revision"));
        }
        JsonObject out = command("SESSION", action, body, "SESSION_RECEIPT",
                GuestIdentityProtocol.object("idempotency_key", text(body, "idempotency_key"),
                        "operation", action), null);
        installSession(out);
    }

    private void restoreExpiredSessionLocator(JsonObject expired) throws Exception {
        // The expired session is projected as ACTIVE to find the stored command that created it.
        JsonObject activeProjection = expired.deepCopy();
        activeProjection.addProperty("state", "ACTIVE");
        JsonObject commands = snapshot.value().getAsJsonObject("commands");
        JsonObject receiptBody = activeSessionReceipt(commands, label("SESSION"), activeProjection);
        String key = text(receiptBody, "idempotency_key");
        JsonObject expectedCommand = commands.getAsJsonObject(key);
        JsonObject expectedResult = expectedCommand.getAsJsonObject("result");
        GuestIdentityProtocol.validate("SessionCommandResult", expectedResult);
        JsonObject receipt = call("SESSION_RECEIPT", receiptBody, null);
        // The receipt must show this key, the same session now EXPIRED, and no capability. Only
        // then is the stored capability reused.
        if (!key.equals(text(receipt, "idempotency_key"))
                || !"EXPIRED".equals(text(receipt, "state"))
                || !expired.equals(receipt.getAsJsonObject("session"))
                || !receipt.get("capability").isJsonNull()) {
            throw new Pending();
        }
        // The snapshot is re-read after the network call before it is saved.
        JsonObject next = snapshot.value();
        JsonObject nextIdentity = next.getAsJsonObject("identity");
        nextIdentity.add("session", expired.deepCopy());
        nextIdentity.add("capability", expectedResult.get("capability").deepCopy());
        save(next);
    }

}
