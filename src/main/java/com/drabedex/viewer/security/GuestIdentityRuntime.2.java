package com.drabedex.viewer.security;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.drabedex.viewer.data.GuestIdentityClient;
import com.drabedex.viewer.data.GuestIdentityProtocol;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Owns the persisted guest identity snapshot and the client of the call in flight.
 */
public final class GuestIdentityRuntime implements AutoCloseable {
    private volatile GuestIdentityClient active;
    private final Object stateLock = new Object();
    private final Context app;
    private volatile GuestIdentityJournal.Snapshot snapshot;

    public static final class Age {
        public final JsonObject policy;
        public final JsonObject fact;
        public final boolean admitted;

        /**
         * A fact counts as admitted only when its decision is exactly "18_PLUS"; a null fact is
         * never admitted.
         */
        Age(JsonObject policy, JsonObject fact) {
            this(policy, fact, fact != null && "18_PLUS".equals(GuestIdentityProtocol.text(fact, "decision")));
        }

        /**
         * Policy and fact are deep-copied so later edits to the source JSON do not change this
         * value; policy must not be null.
         */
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

    private static final class GuestAdmission {
        final JsonObject session;
        final long observedAt;
        final Age age;

        /**
         * latest_age_fact and session must be present as members, though either may be JSON null.
         */
        GuestAdmission(JsonObject policy, JsonObject observation) {
            observedAt = GuestIdentityProtocol.time(
                    GuestIdentityProtocol.text(observation, "as_of"));
            JsonElement fact = observation.get("latest_age_fact");
            age = new Age(
                    policy,
                    fact.isJsonNull() ? null : fact.getAsJsonObject()
            );
            session = !observation.get("session").isJsonNull()
                    ? observation.getAsJsonObject("session")
                    : null;
        }
    }

    private JsonObject call(String action, JsonObject body, String userLabel,
                            GuestIdentityClient.Guard observed,
                            LongSupplier capabilityRemaining) throws Exception {
        try (GuestIdentityClient http = client(userLabel, observed)) {
            // The in-flight client is published while the call runs and cleared in finally, even
            // when the call throws.
            active = http;
            JsonObject result;
            if (capabilityRemaining != null) {
                result = http.executePlaybackRenewal(
                        action, body, capabilityRemaining);
            } else {
                result = action.startsWith("/")
                        ? http.execute(action, body)
                        : http.executeAction(action, body);
            }
            // The owner guard is checked again after the response, so a result is never returned
            // once the owner has changed during the call.
            observed.current();
            return result;
        } finally {
            active = null;
        }
    }

    private JsonObject resumePendingHandoffRenewal(JsonObject renew,
                                                   JsonObject session) throws Exception {
        JsonObject handoff = pending(label("HANDOFF"));
        JsonObject receipt = pending(label("SESSION"));
        // Resuming is allowed only when the handoff and session receipts are both pending, the
        // saved body matches this renew exactly, and the session is PENDING_REDIS with the same
        // idempotency key and no capability yet.
        if (handoff == null || receipt == null
                || !matchesHandoffRenewal(receipt, handoff)
                || !renew.equals(receipt.getAsJsonObject("body"))
                || !"PENDING_REDIS".equals(
                GuestIdentityProtocol.text(session, "state"))
                || !GuestIdentityProtocol.text(renew, "idempotency_key").equals(
                GuestIdentityProtocol.text(session, "idempotency_key"))
                || !session.get("capability").isJsonNull()) {
            throw new Pending();
        }
        JsonObject pending = session.getAsJsonObject("session");
        JsonObject current = call("SESSION_CURRENT", new JsonObject(), null);
        // The server's pending session must equal the local one, have no handoff recorded and
        // belong to the registered guest, while the renew must still name an earlier session id
        // and revision; otherwise recovery is left to the caller.
        if (!"PENDING_REDIS".equals(GuestIdentityProtocol.text(pending, "state"))
                || current.get("session").isJsonNull()
                || !pending.equals(current.getAsJsonObject("session"))
                || GuestIdentityProtocol.nullable(current, "last_handoff_id") != null
                || !GuestIdentityProtocol.text(registration(), "guest_id").equals(
                        GuestIdentityProtocol.text(pending, "guest_id"))
                || GuestIdentityProtocol.text(renew, "expected_session_id").equals(
                        GuestIdentityProtocol.text(pending, "session_id"))
                || GuestIdentityProtocol.text(renew, "expected_session_revision").equals(
                        GuestIdentityProtocol.text(pending, "session_revision"))) {
            throw new Pending();
        }

        try (GuestIdentityClient http = client(null, this::current, pending)) {
            active = http;
            JsonObject result = http.executeAction("SESSION_RENEW", renew);
            current();
            return result;
        } finally {
            active = null;
        }
    }

    public synchronized void register() throws Exception {
        if (isUser()) {
            throw new IOException("Native USER never becomes a guest");
        }
        current();
        JsonObject identity = identity();
        // A merged identity is archived with its local context and replaced by an empty one, so a
        // new guest is registered from scratch.
        if (identity != null && identity.has("merge_result")) {
            JsonObject next = snapshot.value();
            next.getAsJsonArray("archives").add(
                    GuestIdentityProtocol.object(
                            "identity", identity,
                            "local", next.get("local")));
            next.add("identity", JsonNull.INSTANCE);
            next.add("local", GuestLocalContext.empty());
            save(next);
            identity = null;
        }
        // Alias and random keys are saved before any key is created, so a retry after a crash
        // reuses the same alias and idempotency key.
        if (identity == null) {
            JsonObject next = snapshot.value();
            next.add("identity", GuestIdentityProtocol.object(
                    "alias", GuestIdentityKeyStore.newAlias(),
                    "registration_key", GuestIdentityProtocol.random("GIK"),
                    "install_id", GuestIdentityProtocol.random("VGI")));
            save(next);
            identity = identity();
        }
        if (registration() != null
                && "REGISTERED".equals(GuestIdentityProtocol.text(registration(), "state"))) {
            return;
        }
        GuestIdentityKeyStore key = new GuestIdentityKeyStore(
                GuestIdentityProtocol.text(identity, "alias"));
        key.create();
        current();
        // The body is saved before issue is called, so retries replay the same idempotency key,
        // key and age carry rather than building a new one.
        if (!identity.has("registration_body")) {
            JsonObject body = GuestIdentityProtocol.object(
                    "idempotency_key", GuestIdentityProtocol.text(identity, "registration_key"),
                    "public_key_spki_base64", key.spki(),
                    "install_id", GuestIdentityProtocol.text(identity, "install_id"),
                    "app_version", "0.1.163-debug");
            JsonObject source = snapshot.value().getAsJsonObject("install_age_source");
            if (source != null) {
                GuestIdentityKeyStore sourceKey = new GuestIdentityKeyStore(
                        GuestIdentityProtocol.text(source, "alias"));
                String sourceGuest = GuestIdentityProtocol.text(source, "guest_id");
                String sourceFact = GuestIdentityProtocol.text(source, "age_fact_id");
                String signature = sourceKey.signAgeCarry(
                        "production", sourceGuest, sourceFact,
                        key.digest(), GuestIdentityProtocol.text(identity, "registration_key"));
                body.add("age_carry", GuestIdentityProtocol.object(
                        "guest_id", sourceGuest,
                        "age_fact_id", sourceFact,
                        "signature", signature));
            }
            putIdentity("registration_body", body);
            identity = identity();
        }
        JsonObject issue = call("/v1/viewer/guest/registration/issue",
                identity.getAsJsonObject("registration_body"), null);
        putIdentity("registration_id", issue.get("registration_id"));
        identity = identity();
        JsonObject body = GuestIdentityProtocol.object(
                "registration_id", GuestIdentityProtocol.text(issue, "registration_id"),
                "idempotency_key", GuestIdentityProtocol.text(identity, "registration_key"));
        JsonObject result;
        if (!identity.has("finish_dispatched")) {
            // The flag is saved before the ticket is sent, so a crash mid-send is retried through
            // REGISTER_RECEIPT instead of a second ticketed finish.
            putIdentity("finish_dispatched", new JsonPrimitive(true));
            try (GuestIdentityClient http = client(null)) {
                active = http;
                result = http.executeWithTicket(
                        "REGISTER_FINISH", body, issue.getAsJsonObject("proof"));
                current();
            } finally {
                active = null;
            }
        } else {
            try {
                result = call("REGISTER_RECEIPT", body, null);
            } catch (GuestIdentityClient.Failure failure) {
                // Only a REJECTED failure with code 11304 falls through to a plain
                // REGISTER_FINISH; any other failure from the receipt call propagates unchanged.
                if (failure.kind != GuestIdentityClient.Kind.REJECTED
                        || failure.code != 11304) {
                    throw failure;
                }
                result = call("REGISTER_FINISH", body, null);
            }
            // A PENDING_PROOF receipt gets one more finish attempt; anything still not REGISTERED
            // after that leaves the registration to explicit recovery.
            if ("PENDING_PROOF".equals(GuestIdentityProtocol.text(result, "state"))) {
                result = call("REGISTER_FINISH", body, null);
            }
            if (!"REGISTERED".equals(GuestIdentityProtocol.text(result, "state"))) {
                throw new Pending();
            }
        }
        // The result must bind to this install's key digest and to the registration id issued
        // above, otherwise it is not taken as this registration.
        if (!key.digest().equals(GuestIdentityProtocol.text(result, "key_sha256"))
                || !GuestIdentityProtocol.text(issue, "registration_id").equals(
                        GuestIdentityProtocol.text(result, "registration_id"))
                || !"REGISTERED".equals(
                        GuestIdentityProtocol.text(result, "state"))) {
            throw new IOException("Original registration not confirmed");
        }
        putIdentity("registration", result);
    }

    public synchronized boolean homeSessionNeedsRecovery(long now) throws Exception {
        currentHomeOwner();
        JsonObject read = identity();
        JsonObject owner = read == null ? null : read.getAsJsonObject("session");
        // An expiry equal to now already counts as needing recovery.
        return !isUser()
                && owner != null
                && GuestIdentityProtocol.time(
                        GuestIdentityProtocol.text(owner, "expires_at")) <= now;
    }

    public synchronized Age localGuestHomeAge() throws Exception {
        currentHomeOwner();
        if (!usesInstallationAge()) {
            return null;
        }
        GuestInstallationAge ageStore = new GuestInstallationAge(app);
        JsonObject cached = ageStore.read();
        // A cached installation age takes precedence; a derived home age is cached only when one
        // is confirmed, which confirmedHomeAge limits to admitted ones.
        if (cached != null) {
            return installationAge(cached);
        }
        Age age = confirmedHomeAge(
                identity(),
                snapshot.value().getAsJsonObject("commands"));
        if (age != null) {
            ageStore.replace(null, record(age, true));
        }
        return age;
    }

    /**
     * The installation age is used only by a guest whose identity is absent or neither frozen nor
     * handed off, with no handoff pending.
     */
    private boolean usesInstallationAge() {
        JsonObject current = identity();
        return !isUser()
                && (current == null
                || (!current.has("frozen") && !current.has("handoff_result")))
                && pending(label("HANDOFF")) == null;
    }

    public String guestIdForNotice() {
        JsonObject registration = registration();
        return registration == null
                ? null : GuestIdentityProtocol.text(registration, "guest_id");
    }

    private static JsonObject record(Age age, boolean admitted) {
        JsonObject record = new JsonObject();
        record.add("policy", age.policy.deepCopy());
        // previous_fact is left out when there is no fact, and it reads back as null in
        // installationAge.
        if (age.fact != null) {
            record.add("previous_fact", age.fact.deepCopy());
        }
        record.addProperty("decision", admitted ? "18_PLUS" : "UNDER_18");
        return record;
    }

    /**
     * The admitted flag comes from the stored decision rather than from the fact's own decision.
     */
    private static Age installationAge(JsonObject record) {
        return new Age(
                record.getAsJsonObject("policy"),
                record.getAsJsonObject("previous_fact"),
                "18_PLUS".equals(GuestIdentityProtocol.text(record, "decision")));
    }

    static Age confirmedHomeAge(JsonObject identity,
                                JsonObject commands) {
        if (identity == null || commands == null
                || identity.has("home_age_rejected")
                || identity.has("frozen")
                || identity.has("handoff_result")
                || identity.has("merge_result")
                || GuestIdentityProtocol.nullable(identity, "capability") == null) {
            return null;
        }
        JsonObject registration = identity.getAsJsonObject("registration");
        JsonObject session = identity.getAsJsonObject("session");
        if (registration == null || session == null
                || !"REGISTERED".equals(GuestIdentityProtocol.text(registration, "state"))
                || !"ACTIVE".equals(GuestIdentityProtocol.text(session, "state"))) {
            return null;
        }
        String guestId = GuestIdentityProtocol.text(registration, "guest_id");
        if (!guestId.equals(GuestIdentityProtocol.text(session, "guest_id"))
                || !GuestIdentityProtocol.text(registration, "device_id").equals(
                        GuestIdentityProtocol.text(session, "device_id"))
                || !GuestIdentityProtocol.text(registration, "credential_revision").equals(
                        GuestIdentityProtocol.text(session, "credential_revision"))) {
            return null;
        }
        String factId = GuestIdentityProtocol.text(session, "age_fact_id");
        String ageLabel = "GUEST:" + guestId + ":AGE";
        Age surviving = null;
        // Commands are scanned in stored order, and the last confirmed match for the session's
        // fact wins.
        for (Map.Entry<String, JsonElement> entry : commands.entrySet()) {
            JsonObject command = entry.getValue().getAsJsonObject();
            if (!ageLabel.equals(GuestIdentityProtocol.text(command, "label"))) {
                continue;
            }
            String state = GuestIdentityProtocol.text(command, "state");
            // Rejected age commands are ignored, but any other unfinished or non AGE_CONFIRM
            // command with this label blocks the result.
            if ("REJECTED".equals(state)) {
                continue;
            }
            if (!"CONFIRMED".equals(state)
                    || !"AGE_CONFIRM".equals(
                            GuestIdentityProtocol.text(command, "action"))) {
                return null;
            }
            JsonObject body = command.getAsJsonObject("body");
            // A confirmed command that still expected the session's current fact id yields no home
            // age.
            if (factId.equals(GuestIdentityProtocol.nullable(body, "expected_fact_id"))) {
                return null;
            }
            JsonObject result = command.getAsJsonObject("result");
            JsonObject fact = result.getAsJsonObject("age_fact");
            // Confirmations for other facts are skipped rather than treated as failures.
            if (!factId.equals(GuestIdentityProtocol.text(fact, "age_fact_id"))) {
                continue;
            }
            if (!GuestIdentityProtocol.text(body, "idempotency_key").equals(
                            GuestIdentityProtocol.text(result, "idempotency_key"))
                    || !"18_PLUS".equals(GuestIdentityProtocol.text(body, "decision"))
                    || !GuestIdentityProtocol.text(body, "policy_version").equals(
                            GuestIdentityProtocol.text(fact, "policy_version"))
                    || !Objects.equals(
                            GuestIdentityProtocol.nullable(body, "policy_revision"),
                            GuestIdentityProtocol.nullable(fact, "policy_revision"))) {
                return null;
            }
            surviving = new Age(body, fact);
        }
        // Only an admitted age is returned; an under-18 confirmation gives null, just like no
        // confirmation at all.
        return surviving != null && surviving.admitted ? surviving : null;
    }

    public synchronized Age age(String locale) throws Exception {
        if (isUser()) {
            JsonObject result = call("/v1/viewer/age/policy",
                    GuestIdentityProtocol.object(), null);
            return new Age(result.getAsJsonObject("policy"),
                    result.get("latest_age_fact").isJsonNull()
                            ? null : result.getAsJsonObject("latest_age_fact"));
        }
        return guestAdmission(locale).age;
    }

    private GuestAdmission guestAdmission(String locale) throws Exception {
        register();
        GuestInstallationAge ageStore =
                usesInstallationAge() ? new GuestInstallationAge(app) : null;
        JsonObject baseline = ageStore == null ? null : ageStore.read();
        GuestAdmission admission = guestAdmission(this::current);
        if (ageStore != null) {
            // The installation record is read before and after the server calls; if another writer
            // changed it in between, the admission is abandoned with Changed.
            if (!Objects.equals(baseline, ageStore.read())) {
                throw new GuestInstallationAge.Changed();
            }
            if (baseline != null) {
                settleAgeReceipt(baseline, admission.age);
            }
            // After an age write the session is read again, while the policy fetched earlier is
            // kept for the rebuilt admission.
            if (needsAgeWrite(baseline, admission.age)) {
                submitAgeDecision(
                        "18_PLUS".equals(GuestIdentityProtocol.text(baseline, "decision")),
                        admission.age);
                JsonObject reread = call("SESSION_CURRENT", GuestIdentityProtocol.object(
                        "age_scope", "INSTALL"), null);
                admission = new GuestAdmission(admission.age.policy, reread);
            }
            // Only an admission that has an age fact is cached, and the write is made against the
            // baseline that was read first.
            if (admission.age.fact != null) {
                ageStore.replace(baseline, record(admission.age, admission.age.admitted));
            }
        }
        JsonObject state = identity();
        // The home_age_rejected flag mirrors the latest admission and is written only when it
        // actually changes.
        if (!admission.age.admitted && !state.has("home_age_rejected")) {
            putIdentity("home_age_rejected", new JsonPrimitive(true));
        } else if (admission.age.admitted && state.has("home_age_rejected")) {
            state.remove("home_age_rejected");
            JsonObject next = snapshot.value();
            next.add("identity", state);
            save(next);
        }
        return admission;
    }

    private GuestAdmission guestAdmission(GuestIdentityClient.Guard owner) throws Exception {
        JsonObject policy = call("/v1/viewer/guest/age/policy",
                GuestIdentityProtocol.object(), null, owner);
        JsonObject session = call("SESSION_CURRENT", GuestIdentityProtocol.object(
                "age_scope", "INSTALL"), null, owner);
        return new GuestAdmission(policy, session);
    }

    public synchronized void admitCatalogPage(String locale) throws Exception {
        if (!isUser()) {
            try {
                if (readAdmittedCatalogGuest()) {
                    return;
                }
            } catch (GuestInstallationAge.Changed ignored) {
                // After a concurrent change the owner is refreshed and the fast path is tried once
                // more; a second Changed propagates to the caller.
                currentReadOnlyQuery();
                if (readAdmittedCatalogGuest()) {
                    return;
                }
            }
        }
        admit(locale);
        current();
    }

    private boolean readAdmittedCatalogGuest() throws Exception {
        JsonObject state = identity();
        if (!canReadCatalogEpisodes(state, System.currentTimeMillis())
                || state.has("home_age_rejected")
                || !usesInstallationAge()
                || pending(label("AGE")) != null
                || pending(label("SESSION")) != null) {
            return false;
        }
        GuestInstallationAge ageStore = new GuestInstallationAge(app);
        JsonObject baseline = ageStore.read();
        if (baseline == null
                || !"18_PLUS".equals(GuestIdentityProtocol.text(baseline, "decision"))) {
            return false;
        }
        GuestAdmission admission = guestAdmission(this::currentReadOnlyQuery);
        // The server session must equal the stored one and carry the same fact id, and the cached
        // record must match apart from its as_of, before the catalog read is allowed without a
        // full admission.
        if (!admission.age.admitted
                || !Objects.equals(admission.session, state.get("session"))
                || !GuestIdentityProtocol.text(admission.age.fact, "age_fact_id").equals(
                        GuestIdentityProtocol.text(admission.session, "age_fact_id"))
                || !matchesCatalogInstallationAge(baseline, admission.age)) {
            return false;
        }
        ageStore.replace(baseline, baseline);
        currentCatalogRead("/v1/viewer/dramas/query");
        return true;
    }

    private static boolean matchesCatalogInstallationAge(JsonObject cached,
                                                         Age current) {
        if (!Objects.equals(cached.get("previous_fact"), current.fact)) {
            return false;
        }
        JsonObject cachedPolicy = cached.getAsJsonObject("policy").deepCopy();
        JsonObject currentPolicy = current.policy.deepCopy();
        // as_of differs on every fetch, so it is dropped from both copies; the copies keep the
        // cached record and the live policy unchanged.
        cachedPolicy.remove("as_of");
        currentPolicy.remove("as_of");
        return cachedPolicy.equals(currentPolicy);
    }

    public synchronized Age ageAndAdmitIfConfirmed(String locale) throws Exception {
        if (isUser()) {
            Age age = age(locale);
            if (age.admitted) {
                admit(locale);
            }
            return age;
        }
        GuestAdmission admission = guestAdmission(locale);
        if (admission.age.admitted) {
            admitGuest(admission, false);
        }
        return admission.age;
    }

    /**
     * Before registration guest labels use BOOTSTRAP, for example "GUEST:BOOTSTRAP:AGE";
     * afterwards "GUEST:<guest_id>:AGE", so bootstrap commands are no longer matched once
     * registered.
     */
    private String label(String action) {
        return (isUser()
                ? "USER:" + nativeUser()
                : "GUEST:" + (registration() == null
                ? "BOOTSTRAP" : GuestIdentityProtocol.text(registration(), "guest_id")))
                + ":" + action;
    }

    /**
     * Returns the first command with this label that is neither CONFIRMED nor REJECTED, or null
     * when none is outstanding.
     */
    private JsonObject pending(String label) {
        for (Map.Entry<String, JsonElement> entry :
                snapshot.value().getAsJsonObject("commands").entrySet()) {
            JsonObject command = entry.getValue().getAsJsonObject();
            if (label.equals(GuestIdentityProtocol.text(command, "label"))
                    && !"CONFIRMED".equals(GuestIdentityProtocol.text(command, "state"))
                    && !"REJECTED".equals(GuestIdentityProtocol.text(command, "state"))) {
                return command;
            }
        }
        return null;
    }

    /**
     * The lock keeps the read, apply and save of the snapshot from interleaving with another
     * receipt.
     */
    private void commandSave(JsonObject command) throws Exception {
        synchronized (stateLock) {
            JsonObject next = snapshot.value();
            applyCommandReceipt(next, command);
            save(next);
        }
    }

    /**
     * A receipt replaces any earlier one under the same key; a confirmed PLAYBACK_AUTHORIZE is
     * also indexed by playback_session_id under the identity, which must already exist.
     */
    static void applyCommandReceipt(JsonObject next, JsonObject command) {
        next.getAsJsonObject("commands").add(GuestIdentityProtocol.text(command, "key"),
                command.deepCopy());
        if ("PLAYBACK_AUTHORIZE".equals(GuestIdentityProtocol.text(command, "action"))
                && "CONFIRMED".equals(
                GuestIdentityProtocol.text(command, "state"))) {
            JsonObject result = command.getAsJsonObject("result");
            JsonObject owner = next.getAsJsonObject("identity");
            if (!owner.has("playbacks")) {
                owner.add("playbacks", new JsonObject());
            }
            owner.getAsJsonObject("playbacks").add(
                    GuestIdentityProtocol.text(result, "playback_session_id"),
                    result.deepCopy());
        }
    }

    private JsonObject command(String purpose, String action, JsonObject body,
                               String receipt, JsonObject receiptBody, String playback) throws Exception {
        return command(purpose, action, body, receipt, receiptBody, playback, true);
    }

}
