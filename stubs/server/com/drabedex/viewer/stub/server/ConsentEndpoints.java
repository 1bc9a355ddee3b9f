/*
 * Part of the viewer backend stand-in (see ViewerStubServer): consent choices of a signed-in
 * member (consentmanagement.ConsentManagementClient, Bearer) and of a guest
 * (guestconsentmanagement.GuestConsentManagementClient, guest capability plus a proof ticket of
 * its own: action GUEST_CONSENT_<ACTION>_V1, proof IDs "GPN-..."). One published consent policy
 * with three optional purposes; per owner a state per purpose with a revision, and the "*" row
 * that WITHDRAW_ALL writes. Commands are idempotent by request key and refused with 409 10971
 * when the revisions they expect are no longer current.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class ConsentEndpoints {
    private ConsentEndpoints() {}

    private static final Gson PLAIN = new GsonBuilder().disableHtmlEscaping().create();
    private static final String VERSION = "consent-2025-01", PUBLICATION = "cpub_2025_01";
    private static final long EFFECTIVE_FROM = java.time.Instant.parse("2025-01-01T00:00:00Z").toEpochMilli();
    private static final long EFFECTIVE_TO = java.time.Instant.parse("2099-01-01T00:00:00Z").toEpochMilli();
    private static final long SOURCE_TTL_MS = 5L * 60L * 1000L;
    /** purpose code, category, English title, English description (ascending by code). */
    private static final String[][] PURPOSES = {
        {"ADS", "PERSONALIZED_ADVERTISING", "Personalized ads", "Ads chosen from what you watch."},
        {"ATTRIBUTION", "MARKETING_ATTRIBUTION", "Promotion measurement", "Tells partners which promotion brought you here."},
        {"RECOMMENDATIONS", "PERSONALIZED_RECOMMENDATIONS", "Personalized recommendations", "Dramas picked from your history."},
    };

    /** Each owner's states (by purpose, "*" included), history and acknowledged commands. */
    public static final class Consents {
        final Map<String, Owner> owners = new ConcurrentHashMap<>();
        final Map<String, JsonObject> proofs = new ConcurrentHashMap<>();

        /** A member's ("user:<id>") or guest's ("guest:<id>") current status of one purpose, or null. */
        public String status(String owner, String purpose) {
            Owner known = owners.get(owner);
            JsonObject state = known == null ? null : known.states.get(purpose);
            return state == null ? null : state.get("status").getAsString();
        }
    }

    static final class Owner {
        final TreeMap<String, JsonObject> states = new TreeMap<>();
        final JsonArray facts = new JsonArray();
        final Map<String, JsonObject[]> byKey = new ConcurrentHashMap<>();
    }

    public static Consents consents(StubState state) {
        return state.area(Consents.class, Consents::new);
    }

    static void register(Routes routes) {
        routes.post("/v1/account/consent/current", call -> {
            StubState.Account account = call.account();
            JsonObject data = new JsonObject();
            data.addProperty("user_id", account.userId);
            snapshot(consents(call.state), "user:" + account.userId, data, System.currentTimeMillis() + SOURCE_TTL_MS, true);
            return StubReply.ok(data);
        });
        routes.post("/v1/account/consent/command", call -> {
            StubState.Account account = call.account();
            JsonObject head = new JsonObject();
            head.addProperty("receipt_id", StubState.id("crc"));
            head.addProperty("user_id", account.userId);
            return StubReply.ok(command(consents(call.state), "user:" + account.userId, call.json(), call.body, head));
        });
        routes.post("/v1/account/consent/receipt", call -> {
            StubState.Account account = call.account();
            return StubReply.ok(receipt(consents(call.state), "user:" + account.userId, call.json()));
        });
        routes.post("/v1/viewer/guest/consent/proof", ConsentEndpoints::issue);
        routes.post("/v1/viewer/guest/consent/current", call -> {
            GuestState.Session session = guest(call, "CURRENT");
            GuestState.Guest guest = session.guest;
            JsonObject data = new JsonObject();
            data.addProperty("guest_id", guest.guestId);
            data.addProperty("device_id", guest.deviceId);
            data.addProperty("credential_revision", guest.credentialRevision);
            data.addProperty("session_id", session.sessionId);
            data.addProperty("session_revision", session.revision);
            snapshot(consents(call.state), "guest:" + guest.guestId, data,
                    Math.min(session.expiresAt, System.currentTimeMillis() + SOURCE_TTL_MS), false);
            return StubReply.ok(data);
        });
        routes.post("/v1/viewer/guest/consent/command", call -> {
            GuestState.Guest guest = guest(call, "COMMAND").guest;
            JsonObject head = new JsonObject();
            head.addProperty("receipt_id", "GCN-" + StubState.token());
            head.addProperty("guest_id", guest.guestId);
            head.addProperty("device_id", guest.deviceId);
            head.addProperty("credential_revision", guest.credentialRevision);
            return StubReply.ok(command(consents(call.state), "guest:" + guest.guestId, call.json(), call.body, head));
        });
        routes.post("/v1/viewer/guest/consent/receipt", call -> {
            GuestState.Guest guest = guest(call, "RECEIPT").guest;
            return StubReply.ok(receipt(consents(call.state), "guest:" + guest.guestId, call.json()));
        });
    }

    /** The published policy, its hash the tuple hash both clients compute. */
    static JsonObject publication() {
        JsonArray purposes = new JsonArray();
        for (String[] row : PURPOSES) {
            JsonObject purpose = new JsonObject();
            purpose.addProperty("purpose_code", row[0]);
            purpose.addProperty("category", row[1]);
            purpose.add("title", words(row[2]));
            purpose.add("description", words(row[3]));
            purposes.add(purpose);
        }
        JsonObject policy = new JsonObject();
        policy.addProperty("schema_version", "CONSENT_POLICY_V1");
        policy.addProperty("policy_version", VERSION);
        policy.add("purposes", purposes);
        JsonObject publication = new JsonObject();
        publication.addProperty("publication_id", PUBLICATION);
        publication.addProperty("payload_sha256", ContentReportEndpoints.hex(StubState.sha256(PLAIN.toJson(policy))));
        publication.addProperty("effective_from", StubReply.time(EFFECTIVE_FROM));
        publication.addProperty("effective_to", StubReply.time(EFFECTIVE_TO));
        publication.add("policy", policy);
        return publication;
    }

    private static JsonObject words(String english) {
        JsonObject words = new JsonObject();
        for (String locale : new String[] {"en-US", "zh-CN", "es", "pt-BR"}) words.addProperty(locale, english);
        return words;
    }

    private static String category(String purpose) {
        for (String[] row : PURPOSES) if (row[0].equals(purpose)) return row[1];
        return null;
    }

    /** Fills the snapshot's common members (the account's has its history; the guest's has none). */
    private static void snapshot(Consents consents, String ownerKey, JsonObject data, long validUntil, boolean facts) {
        Owner owner = consents.owners.computeIfAbsent(ownerKey, ignored -> new Owner());
        long now = System.currentTimeMillis();
        data.addProperty("as_of", StubReply.time(now));
        data.addProperty("source_valid_until", StubReply.time(validUntil));
        data.add("policy", publication());
        JsonArray states = new JsonArray();
        synchronized (owner) {
            if (facts) data.add("facts", owner.facts.deepCopy());
            owner.states.values().forEach(state -> states.add(state.deepCopy()));
        }
        data.add("states", states);
        data.addProperty("source_sha256", ContentReportEndpoints.hex(StubState.sha256(PLAIN.toJson(states))));
    }

    /**
     * Applies one command and returns its acknowledgement: head's members, then purpose_code ...
     * command_sha256. The same request key again returns the acknowledgement it had.
     */
    private static JsonObject command(Consents consents, String ownerKey, JsonObject in, byte[] body, JsonObject ack) {
        Owner owner = consents.owners.computeIfAbsent(ownerKey, ignored -> new Owner());
        synchronized (owner) {
            String key = SupportEndpoints.string(in, "request_key");
            JsonObject[] earlier = owner.byKey.get(key);
            if (earlier != null) {
                if (!earlier[0].equals(in)) throw StubReply.refuse(409, 10003, "IDEMPOTENCY_PAYLOAD_CONFLICT");
                return earlier[1];
            }
            String purpose = SupportEndpoints.string(in, "purpose_code"), operation = SupportEndpoints.string(in, "operation");
            boolean all = "WITHDRAW_ALL".equals(operation);
            if (in.size() != 8 || !in.get("confirm").getAsBoolean()
                    || (all ? !"*".equals(purpose) : category(purpose) == null
                    || !java.util.Arrays.asList("GRANT", "DENY", "WITHDRAW").contains(operation))) {
                throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
            }
            String version = SupportEndpoints.string(in, "policy_version"), publication = SupportEndpoints.string(in, "publication_id");
            JsonObject state = owner.states.get(purpose), global = owner.states.get("*");
            if (!SupportEndpoints.string(in, "expected_revision").equals(state == null ? "0" : state.get("revision").getAsString())
                    || !SupportEndpoints.string(in, "expected_global_revision").equals(global == null ? "0" : global.get("revision").getAsString())
                    || !all && "GRANT".equals(operation) && (!VERSION.equals(version) || !PUBLICATION.equals(publication))) {
                throw StubReply.refuse(409, 10971, "CONSENT_SOURCE_CHANGED");
            }
            String status = "GRANT".equals(operation) ? "GRANTED" : "DENY".equals(operation) ? "DENIED" : "WITHDRAWN";
            long now = System.currentTimeMillis();
            JsonObject next = put(owner, purpose, all ? "ALL_OPTIONAL" : category(purpose), status,
                    all ? "" : version, all ? "" : publication, now);
            if (all) {
                for (String[] row : PURPOSES) {
                    JsonObject known = owner.states.get(row[0]);
                    if (known != null && !"WITHDRAWN".equals(known.get("status").getAsString())) {
                        put(owner, row[0], row[1], "WITHDRAWN", known.get("policy_version").getAsString(),
                                known.get("publication_id").getAsString(), now);
                    }
                }
            }
            for (String field : new String[] {"purpose_code", "operation", "policy_version", "publication_id"}) {
                ack.add(field, in.get(field));
            }
            ack.add("revision", next.get("revision"));
            ack.addProperty("status", status);
            ack.addProperty("recorded_at", StubReply.time(now));
            ack.addProperty("command_sha256", ContentReportEndpoints.hex(StubState.sha256(body)));
            owner.byKey.put(key, new JsonObject[] {in.deepCopy(), ack});
            return ack;
        }
    }

    /** Writes a purpose's next state (revision + 1) and its history fact. */
    private static JsonObject put(Owner owner, String purpose, String category, String status, String version,
                                  String publication, long now) {
        JsonObject before = owner.states.get(purpose);
        JsonObject state = new JsonObject();
        state.addProperty("purpose_code", purpose);
        state.addProperty("category", category);
        state.addProperty("revision", Long.toString(before == null ? 1 : before.get("revision").getAsLong() + 1));
        state.addProperty("status", status);
        state.addProperty("policy_version", version);
        state.addProperty("publication_id", publication);
        state.addProperty("optional_enabled", "GRANTED".equals(status) && VERSION.equals(version) && PUBLICATION.equals(publication));
        state.addProperty("recorded_at", StubReply.time(now));
        owner.states.put(purpose, state);
        if (!"*".equals(purpose)) {
            JsonObject fact = new JsonObject();
            fact.addProperty("purpose_code", purpose);
            fact.addProperty("policy_version", version);
            fact.addProperty("status", status);
            String time = StubReply.time(now);
            fact.add("granted_at", "GRANTED".equals(status) ? new com.google.gson.JsonPrimitive(time) : JsonNull.INSTANCE);
            fact.add("denied_at", "DENIED".equals(status) ? new com.google.gson.JsonPrimitive(time) : JsonNull.INSTANCE);
            fact.add("withdrawn_at", "WITHDRAWN".equals(status) ? new com.google.gson.JsonPrimitive(time) : JsonNull.INSTANCE);
            fact.addProperty("updated_at", time);
            owner.facts.add(fact);
        }
        return state;
    }

    private static JsonObject receipt(Consents consents, String ownerKey, JsonObject in) {
        String key = SupportEndpoints.string(in, "request_key");
        Owner owner = consents.owners.get(ownerKey);
        JsonObject[] known = owner == null ? null : owner.byKey.get(key);
        JsonObject data = new JsonObject();
        data.addProperty("found", known != null);
        data.addProperty("request_key", key);
        data.add("ack", known == null ? JsonNull.INSTANCE : known[1]);
        return data;
    }

    /** The guest's live session whose capability is the bearer; else 401 11301. */
    private static GuestState.Session session(StubCall call, String guestId) {
        GuestState.Guest guest = call.state.guests.guest(guestId);
        GuestState.Session session = guest == null ? null : guest.session();
        if (session == null || !session.capability.equals(call.bearer()) || !session.active(System.currentTimeMillis())) {
            throw StubReply.refuse(401, 11301, "GUEST_CAPABILITY_INVALID");
        }
        return session;
    }

    /** A proof ticket for one consent call: the context names the session, capability and body. */
    private static StubReply issue(StubCall call) {
        JsonObject in = call.json();
        String action = SupportEndpoints.string(in, "action");
        if (!java.util.Arrays.asList("CURRENT", "COMMAND", "RECEIPT").contains(action)) throw StubReply.refuse(400, 10201, "INVALID_REQUEST");
        GuestState.Session session = session(call, SupportEndpoints.string(in, "guest_id"));
        GuestState.Guest guest = session.guest;
        JsonObject context = GuestEndpoints.object("environment", "production", "action", "GUEST_CONSENT_" + action + "_V1",
                "method", "POST", "path", "/v1/viewer/guest/consent/" + action.toLowerCase(java.util.Locale.ROOT),
                "request_id", SupportEndpoints.string(in, "request_id"), "body_sha256", GuestState.hash(in.get("payload")),
                "key_sha256", guest.registration.keySha256, "command_key", null, "registration_id", null,
                "guest_id", guest.guestId, "device_id", guest.deviceId, "credential_revision", guest.credentialRevision,
                "session_id", session.sessionId, "session_revision", session.revision,
                "capability_sha256", GuestState.hex(StubState.sha256(session.capability)));
        for (String name : new String[] {"playback_session_id", "playback_access_sha256", "source_sha256",
                "license_request_id", "license_challenge_sha256", "handoff_id", "user_id", "user_session_id",
                "user_device_id", "user_access_sha256"}) {
            context.add(name, JsonNull.INSTANCE);
        }
        long now = System.currentTimeMillis();
        JsonObject ticket = new JsonObject();
        String proofId = "GPN-" + GuestState.hex(java.util.Arrays.copyOf(StubState.sha256(StubState.token()), 16));
        ticket.addProperty("proof_id", proofId);
        ticket.addProperty("nonce", StubState.token());
        ticket.add("context", context);
        ticket.addProperty("issued_at", StubReply.time(now));
        ticket.addProperty("expires_at", StubReply.time(now + GuestState.PROOF_TTL_MS));
        consents(call.state).proofs.put(proofId, ticket);
        return StubReply.ok(ticket);
    }

    /**
     * The session a consent call's proof binds: an unused, unexpired ticket of this action whose
     * request ID, body hash and capability match the request; the signature is taken when well formed.
     */
    private static GuestState.Session guest(StubCall call, String action) {
        String signature = call.header("X-Guest-Proof");
        JsonObject ticket = signature != null && signature.matches("[A-Za-z0-9_-]{86}")
                ? consents(call.state).proofs.remove(String.valueOf(call.header("X-Guest-Proof-ID"))) : null;
        JsonObject context = ticket == null ? null : ticket.getAsJsonObject("context");
        if (context == null || !("GUEST_CONSENT_" + action + "_V1").equals(context.get("action").getAsString())
                || !call.requestId.equals(context.get("request_id").getAsString())
                || !GuestState.hex(StubState.sha256(call.body)).equals(context.get("body_sha256").getAsString())
                || java.time.Instant.parse(ticket.get("expires_at").getAsString()).toEpochMilli() <= System.currentTimeMillis()) {
            throw StubReply.refuse(401, 11302, "GUEST_PROOF_INVALID");
        }
        GuestState.Session session = session(call, context.get("guest_id").getAsString());
        if (!session.sessionId.equals(context.get("session_id").getAsString())) {
            throw StubReply.refuse(401, 11301, "GUEST_CAPABILITY_INVALID");
        }
        return session;
    }
}
